/*
 * Holds the caps for one layout compile. Each cap must be positive and no larger than its hard
 * maximum, otherwise construction throws. defaults() supplies a standard set, and rootSha256
 * fingerprints the caps together with BUDGET_VERSION.
 */
package com.ixnovik.roadnetwork.signage.junction.localized;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record LocalizedSignLayoutLimits(int maxSigns, int maxTargets, int maxPanels,
        int maxLines, int maxBilingualCodePoints, long maxWorkUnits) {
    public static final int BUDGET_VERSION = 1;
    /**
     * These hard maximums bound any caps a caller passes in.
     */
    public static final int HARD_MAX_SIGNS = 4_096;
    public static final int HARD_MAX_TARGETS = 16_384;
    public static final int HARD_MAX_PANELS = 32_768;
    public static final int HARD_MAX_LINES = 262_144;
    public static final int HARD_MAX_BILINGUAL_CODE_POINTS = 33_554_432;
    public static final long HARD_MAX_WORK_UNITS = 67_108_864L;

    public LocalizedSignLayoutLimits {
        require(maxSigns, HARD_MAX_SIGNS, "maxSigns");
        require(maxTargets, HARD_MAX_TARGETS, "maxTargets");
        require(maxPanels, HARD_MAX_PANELS, "maxPanels");
        require(maxLines, HARD_MAX_LINES, "maxLines");
        require(maxBilingualCodePoints, HARD_MAX_BILINGUAL_CODE_POINTS, "maxBilingualCodePoints");
        if (maxWorkUnits <= 0 || maxWorkUnits > HARD_MAX_WORK_UNITS)
            throw new IllegalArgumentException("invalid maxWorkUnits");
    }
    public static LocalizedSignLayoutLimits defaults() {
        // The sign, target and panel defaults sit below their hard maximums. The line, code-point
        // and work defaults equal theirs.
        return new LocalizedSignLayoutLimits(1_024, 3_072, 8_192, 262_144, 33_554_432, 67_108_864L);
    }
    public String rootSha256() {
        // BUDGET_VERSION is hashed before the caps, so changing it, or any cap, changes the root.
        return new CanonicalSha256("dtc-road-network:localized-sign-layout-limits:v1")
                .put((long) BUDGET_VERSION).put(maxSigns).put(maxTargets).put(maxPanels)
                .put(maxLines).put(maxBilingualCodePoints).put(maxWorkUnits).finish();
    }
    private static void require(int value, int max, String name) {
        // Zero is rejected as well as negatives, so every cap allows at least one unit.
        if (value <= 0 || value > max) throw new IllegalArgumentException("invalid " + name);
    }
}
