// Stand-in for b7_core (de.ixvenia.dtccore.api.TierPaletteApi): the ARGB colour of each tool tier 1..6.
package de.ixvenia.dtccore.api;

public final class TierPaletteApi {
    private static final int[] COLORS = {0xFF9D9D9D, 0xFF4CAF50, 0xFF2196F3, 0xFF9C27B0, 0xFFFF9800, 0xFFF44336};

    private TierPaletteApi() {}

    public static int argbColor(int tier) {
        if (tier < 1 || tier > COLORS.length) throw new IllegalArgumentException("tier " + tier);
        return COLORS[tier - 1];
    }
}
