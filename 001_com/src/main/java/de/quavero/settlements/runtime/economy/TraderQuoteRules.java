package de.quavero.settlements.runtime.economy;

/**
 * Whole-dollar price rules of trader quotes. A buy costs the unit price per item, less 2% per rank of the quote.
 * A sale is paid per complete package; a damaged item pays in proportion to its remaining durability, and each
 * quote rank adds 2%. Results round down and never overflow silently.
 */
public final class TraderQuoteRules {
    public static final int MAX_RANK = 5;
    private static final int RANK_BASIS_POINTS = 200;

    private TraderQuoteRules() {}

    /**
     * The quote terms of one catalog item: unit buy price, the catalog's sell multiplier in basis points, and the
     * sale package (size and price; price 0 disables selling).
     */
    public record Terms(int buyUnitPrice, int legacySellBasisPoints, int salePackageSize, int salePackagePrice) {
        public Terms {
            if (buyUnitPrice < 1) throw new IllegalArgumentException("buy price must be positive");
            if (legacySellBasisPoints < 0 || legacySellBasisPoints > 10_000) {
                throw new IllegalArgumentException("sell multiplier must lie in 0..1");
            }
            if (salePackageSize < 1 || salePackageSize > 64) throw new IllegalArgumentException("invalid sale package size");
            if (salePackagePrice < 0) throw new IllegalArgumentException("sale package price must not be negative");
        }

        public boolean saleEnabled() {
            return salePackagePrice > 0;
        }
    }

    /** Without package fields an item sells singly at its buy price times the sell multiplier. */
    public static Terms terms(int buyBasePrice, double sellMultiplier, Integer packageSize, Integer packagePrice) {
        if (!Double.isFinite(sellMultiplier)) throw new IllegalArgumentException("sell multiplier must be finite");
        int basisPoints = (int) Math.round(sellMultiplier * 10_000D);
        int size = packageSize == null ? 1 : packageSize;
        int price = packagePrice == null ? (int) Math.floor(buyBasePrice * sellMultiplier * size) : packagePrice;
        return new Terms(buyBasePrice, basisPoints, size, price);
    }

    public static int buy(int unitPrice, int quantity, int rank) {
        if (unitPrice < 1) throw new IllegalArgumentException("buy price must be positive");
        if (quantity < 1) throw new IllegalArgumentException("quantity must be positive");
        long total = Math.multiplyExact((long) unitPrice, quantity);
        long discounted = total - total * RANK_BASIS_POINTS * requireRank(rank) / 10_000L;
        return Math.toIntExact(Math.max(1L, discounted));
    }

    public static int sell(Terms terms, int quantity, int maxDurability, int damage, int rank) {
        if (!terms.saleEnabled()) throw new IllegalArgumentException("this item cannot be sold");
        if (quantity < 1 || quantity % terms.salePackageSize() != 0) {
            throw new IllegalArgumentException("quantity must be whole packages");
        }
        if (maxDurability < 0 || damage < 0 || maxDurability > 0 && damage > maxDurability) {
            throw new IllegalArgumentException("invalid durability");
        }
        long payout = Math.multiplyExact((long) quantity / terms.salePackageSize(), terms.salePackagePrice());
        if (maxDurability > 0) payout = payout * (maxDurability - damage) / maxDurability;
        payout += payout * RANK_BASIS_POINTS * requireRank(rank) / 10_000L;
        return Math.toIntExact(payout);
    }

    /** The largest whole number of packages within both the request and the limit, as an item count. */
    public static int completeQuantity(int requested, int packageSize, int limit) {
        if (packageSize < 1) throw new IllegalArgumentException("invalid package size");
        int bounded = Math.min(requested, limit);
        return bounded < packageSize ? 0 : bounded - bounded % packageSize;
    }

    /** Vending machines sell at the trader's unit buy price. */
    public static int vendingUnitPrice(Terms terms) {
        return terms.buyUnitPrice();
    }

    private static int requireRank(int rank) {
        if (rank < 0 || rank > MAX_RANK) throw new IllegalArgumentException("quote rank must lie in 0.." + MAX_RANK);
        return rank;
    }
}
