/*
 * Decides whether a buy or sell may go ahead and, if not, the first thing the player must fix. It
 * returns one reason with a number for the message. Each check returns early, so a later reason is
 * reported only once the earlier checks pass.
 */
package de.quavero.settlements.runtime.client;

/** Why the trader's buy or sell button is enabled or not, checked in the order the player fixes them. */
final class TraderActionAvailability {
    enum Reason { AVAILABLE, SELECT_ITEM, INVALID_QUANTITY, UNAVAILABLE, STOCK, MONEY }

    /** The reason and its number: the allowed maximum, the stock left, or the money missing. */
    record Result(Reason reason, int amount) {
        boolean allowed() {
            return reason == Reason.AVAILABLE;
        }
    }

    private TraderActionAvailability() {
    }

    static Result buy(boolean selected, int unitPrice, int available, int money, int maxQuantity, int quantity,
            int discountBasisPoints) {
        if (!selected) {
            return new Result(Reason.SELECT_ITEM, 0);
        }
        if (unitPrice <= 0 || discountBasisPoints < 0) {
            return new Result(Reason.UNAVAILABLE, 0);
        }
        if (quantity < 1 || quantity > maxQuantity) {
            return new Result(Reason.INVALID_QUANTITY, maxQuantity);
        }
        if (quantity > available) {
            return new Result(Reason.STOCK, Math.max(0, available));
        }
        long total = TraderPurchaseMath.total(unitPrice, quantity, discountBasisPoints);
        if (total > money) {
            // The money missing is the total minus the money, with negative money counted as zero.
            // For example, a total of 150 against 100 gives 50. The cap keeps a total above int
            // range from wrapping.
            return new Result(Reason.MONEY, (int) Math.min(Integer.MAX_VALUE, total - Math.max(0, money)));
        }
        return new Result(Reason.AVAILABLE, 0);
    }

    static Result sell(boolean selected, int value, int held, int quantity, int maxQuantity) {
        if (!selected) {
            return new Result(Reason.SELECT_ITEM, 0);
        }
        if (quantity < 1 || quantity > maxQuantity) {
            return new Result(Reason.INVALID_QUANTITY, maxQuantity);
        }
        if (quantity > held) {
            return new Result(Reason.STOCK, held);
        }
        // Unlike in buy, the price check here comes after the quantity and stock checks.
        if (value <= 0) {
            return new Result(Reason.UNAVAILABLE, 0);
        }
        return new Result(Reason.AVAILABLE, 0);
    }
}
