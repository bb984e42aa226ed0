package de.quavero.settlements.runtime.economy;

/** Counting rules of the trader ledgers: quotas, pending money and the player's trader tier. */
public final class TraderLedgerRules {
    public static final int MAX_TIER = 6;

    private TraderLedgerRules() {}

    public record TierProgress(int tier, int progress) {}

    public static int remaining(int used, int baseline) {
        return Math.max(0, baseline - used);
    }

    /** The new count, or -1 when the quantity does not fit the quota. */
    public static int nextWithinQuota(int existing, int quantity, int baseline) {
        if (quantity <= 0) throw new IllegalArgumentException("quantity must be positive");
        long next = (long) existing + quantity;
        return next > baseline ? -1 : (int) next;
    }

    /** Takes back an amount that was counted before; more than was counted is a fault. */
    public static int subtractKnown(int current, int amount) {
        if (amount < 0 || amount > current) {
            throw new IllegalStateException("cannot subtract " + amount + " from a ledger count of " + current);
        }
        return current - amount;
    }

    public static int addPending(int current, int amount) {
        return Math.addExact(current, amount);
    }

    /** Progress needed to leave a tier: 100 per tier level; the top tier needs none. */
    public static int requiredProgress(int tier) {
        if (tier < 1 || tier > MAX_TIER) throw new IllegalArgumentException("trader tier " + tier);
        return tier == MAX_TIER ? 0 : 100 * tier;
    }

    /** Adds progress and rises through every tier it completes; progress never drops below zero. */
    public static TierProgress addTierProgress(int tier, int progress, int delta) {
        int currentTier = tier;
        long current = Math.max(0L, (long) progress + delta);
        while (currentTier < MAX_TIER && current >= requiredProgress(currentTier)) {
            current -= requiredProgress(currentTier);
            currentTier++;
        }
        return new TierProgress(currentTier, currentTier == MAX_TIER ? 0 : (int) current);
    }
}
