// Stand-in for b7_core (de.ixvenia.dtccore.tier.TierDistribution): relative weights of tool tiers 1..6, falling with the tier.
package de.ixvenia.dtccore.tier;

public final class TierDistribution {
    private static final int[] WEIGHTS = {40, 25, 16, 10, 6, 3};

    private TierDistribution() {}

    public static int[] weights() {
        return WEIGHTS.clone();
    }
}
