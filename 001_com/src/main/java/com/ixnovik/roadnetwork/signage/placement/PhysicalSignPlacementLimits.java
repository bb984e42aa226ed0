/*
 * Fixes the resource ceilings for one placement planning run and gives them a digest. The compact
 * constructor requires each limit to be positive and no greater than its matching HARD_MAX
 * constant. defaults() returns those caps themselves. The root hashes a budget version followed by
 * all nine limits in declaration order.
 */
package com.ixnovik.roadnetwork.signage.placement;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Explicit complete resource budgets for one planning transaction. */
public record PhysicalSignPlacementLimits(int maxRequests,
        int maxTargets,
        int maxPanels,
        int maxLines,
        int maxTextCodePoints,
        int maxStructureCells,
        int maxProbeCells,
        int maxChunks,
        long maxProbeChecks) {
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_REQUESTS = 4_096;
    public static final int HARD_MAX_TARGETS = 32_768;
    public static final int HARD_MAX_PANELS = 16_384;
    public static final int HARD_MAX_LINES = 65_536;
    /**
     * This cap is 8,388,608 code points. The shift constants below come to 1,048,576 structure
     * cells, 2,097,152 probe cells, 262,144 chunks and 2,097,152 probe checks.
     */
    public static final int HARD_MAX_TEXT_CODE_POINTS = 8 * 1024 * 1024;
    public static final int HARD_MAX_STRUCTURE_CELLS = 1 << 20;
    public static final int HARD_MAX_PROBE_CELLS = 1 << 21;
    public static final int HARD_MAX_CHUNKS = 1 << 18;
    public static final long HARD_MAX_PROBE_CHECKS = 1L << 21;

    public PhysicalSignPlacementLimits {
        require(maxRequests, HARD_MAX_REQUESTS, "maxRequests");
        require(maxTargets, HARD_MAX_TARGETS, "maxTargets");
        require(maxPanels, HARD_MAX_PANELS, "maxPanels");
        require(maxLines, HARD_MAX_LINES, "maxLines");
        require(maxTextCodePoints, HARD_MAX_TEXT_CODE_POINTS, "maxTextCodePoints");
        require(maxStructureCells, HARD_MAX_STRUCTURE_CELLS, "maxStructureCells");
        require(maxProbeCells, HARD_MAX_PROBE_CELLS, "maxProbeCells");
        require(maxChunks, HARD_MAX_CHUNKS, "maxChunks");
        // maxProbeChecks is a long, so it gets its own check instead of the int-only require, with
        // the same positive, inclusive-maximum rule.
        if (maxProbeChecks <= 0 || maxProbeChecks > HARD_MAX_PROBE_CHECKS) {
            throw new IllegalArgumentException("invalid maxProbeChecks");
        }
    }

    public static PhysicalSignPlacementLimits defaults() {
        return new PhysicalSignPlacementLimits(HARD_MAX_REQUESTS, HARD_MAX_TARGETS,
                HARD_MAX_PANELS, HARD_MAX_LINES, HARD_MAX_TEXT_CODE_POINTS,
                HARD_MAX_STRUCTURE_CELLS, HARD_MAX_PROBE_CELLS, HARD_MAX_CHUNKS,
                HARD_MAX_PROBE_CHECKS);
    }

    public String rootSha256() {
        // The version is cast to long, so it goes through the long overload of put. Plans embed
        // this root, so changing the version or any limit changes plan roots.
        return new CanonicalSha256("dtc-road-network:physical-sign-budgets:v1")
                .put((long) BUDGET_VERSION).put(maxRequests).put(maxTargets).put(maxPanels)
                .put(maxLines).put(maxTextCodePoints).put(maxStructureCells)
                .put(maxProbeCells).put(maxChunks).put(maxProbeChecks).finish();
    }

    /**
     * The valid range is 1 to maximum inclusive; e.g. maxRequests of 4,096 passes, while 0 or
     * 4,097 throws.
     */
    private static void require(int value, int maximum, String name) {
        if (value <= 0 || value > maximum) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }
}
