package de.quavero.settlements.runtime.client;

/**
 * The client's view of a purchase: the same discounted total as the server's Fair Terms price
 * (a negative discount means the price is unknown and nothing can be bought), and the quantity
 * field's text rules (up to three digits).
 */
final class TraderPurchaseMath {
    private static final int MAX_DIGITS = 3;

    private TraderPurchaseMath() {
    }

    /** The discounted total, at least 1; Long.MAX_VALUE when the price is unknown, 0 for no items. */
    static long total(int unitPrice, int quantity, int discountBasisPoints) {
        if (quantity <= 0) {
            return 0L;
        }
        if (discountBasisPoints < 0 || unitPrice <= 0) {
            return Long.MAX_VALUE;
        }
        long total = (long) unitPrice * quantity;
        return Math.max(1L, total - total * discountBasisPoints / 10_000L);
    }

    static boolean canBuy(int unitPrice, int available, int money, int maxQuantity, int quantity, int discountBasisPoints) {
        return quantity >= 1 && quantity <= maxQuantity && quantity <= available
                && total(unitPrice, quantity, discountBasisPoints) <= money;
    }

    /** The largest quantity that can be bought now, 0 if none. */
    static int maximum(int unitPrice, int available, int money, int maxQuantity, int discountBasisPoints) {
        for (int quantity = Math.min(available, maxQuantity); quantity >= 1; quantity--) {
            if (total(unitPrice, quantity, discountBasisPoints) <= money) {
                return quantity;
            }
        }
        return 0;
    }

    /** The typed quantity; 0 when the text is empty or not a number. */
    static int quantity(String text) {
        if (text == null || text.isEmpty() || !inputAllowed(text)) {
            return 0;
        }
        return Integer.parseInt(text);
    }

    static boolean inputAllowed(String text) {
        return text.length() <= MAX_DIGITS && text.chars().allMatch(c -> c >= '0' && c <= '9');
    }
}
