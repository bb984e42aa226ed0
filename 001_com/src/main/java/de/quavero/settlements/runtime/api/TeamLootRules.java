package de.quavero.settlements.runtime.api;

/**
 * The ratio by which each loot tier's weight shrinks against the tier below. A higher biome
 * minimum, the searcher's own Search Method rank and, at half strength, the best rank among
 * teammates flatten the curve towards higher tiers; the ratio never reaches 1.
 */
final class TeamLootRules {
    private TeamLootRules() {
    }

    static double step(int minimumTier, int searchRank, int otherTeamRank) {
        if (minimumTier < 1 || minimumTier > 6 || searchRank < 0 || searchRank > 5
                || otherTeamRank < 0 || otherTeamRank > 5) {
            throw new IllegalArgumentException("loot tier or search rank is out of range");
        }
        double ratio = 0.5D + 0.05D * (minimumTier - 1) + 0.04D * searchRank + 0.02D * otherTeamRank;
        return Math.min(0.95D, ratio);
    }
}
