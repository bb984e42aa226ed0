package de.quavero.settlements.runtime.economy;

/**
 * Prices after the player's Fair Terms rank (0..5, 2% each) and the equipment trade bonus (0 or 500 basis points):
 * together one discount on buys and one bonus on sales. Ranks travel through menu data as rank + 1, so 0 means
 * "unknown" (-1) and blocks pricing.
 */
public final class FairTermsPricing {
    private static final int RANK_BASIS_POINTS = 200;

    private FairTermsPricing() {}

    public static int basisPoints(int rank, int equipmentBasisPoints) {
        if (rank < 0 || rank > TraderQuoteRules.MAX_RANK) throw new IllegalArgumentException("Fair Terms rank " + rank);
        if (equipmentBasisPoints != 0 && equipmentBasisPoints != 500) {
            throw new IllegalArgumentException("equipment trade basis points " + equipmentBasisPoints);
        }
        return rank * RANK_BASIS_POINTS + equipmentBasisPoints;
    }

    public static int buy(int unitPrice, int quantity, int rank, int equipmentBasisPoints) {
        long total = TraderQuoteRules.buy(unitPrice, quantity, 0);
        long discounted = total - total * basisPoints(rank, equipmentBasisPoints) / 10_000L;
        return Math.toIntExact(Math.max(1L, discounted));
    }

    public static int sell(TraderQuoteRules.Terms terms, int quantity, int maxDurability, int damage, int rank,
                           int equipmentBasisPoints) {
        long base = TraderQuoteRules.sell(terms, quantity, maxDurability, damage, 0);
        return Math.toIntExact(base + base * basisPoints(rank, equipmentBasisPoints) / 10_000L);
    }

    public static int encodedRank(int rank) {
        return rank < 0 || rank > TraderQuoteRules.MAX_RANK ? 0 : rank + 1;
    }

    public static int decodedRank(int encoded) {
        return encoded < 1 || encoded > TraderQuoteRules.MAX_RANK + 1 ? -1 : encoded - 1;
    }
}
