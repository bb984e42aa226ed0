// Stand-in for b7_core (de.ixvenia.dtccore.tier.ToolTier): the six tool tiers and how much each multiplies durability.
package de.ixvenia.dtccore.tier;

public enum ToolTier {
    T1(1, 1.0D), T2(2, 1.25D), T3(3, 1.5D), T4(4, 1.75D), T5(5, 2.0D), T6(6, 2.5D);

    private final int number;
    private final double durabilityMultiplier;

    ToolTier(int number, double durabilityMultiplier) {
        this.number = number;
        this.durabilityMultiplier = durabilityMultiplier;
    }

    public int number() {
        return number;
    }

    public double durabilityMultiplier() {
        return durabilityMultiplier;
    }

    public static ToolTier byNumber(int number) {
        if (number < 1 || number > 6) throw new IllegalArgumentException("tool tier must be 1..6");
        return values()[number - 1];
    }
}
