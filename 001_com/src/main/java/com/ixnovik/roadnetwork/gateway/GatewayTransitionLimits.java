/*
 * Holds caller-chosen caps for transition planning, each required to lie between 1 and a fixed
 * hard ceiling, and hashes them together with a budget version.
 */
package com.ixnovik.roadnetwork.gateway;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record GatewayTransitionLimits(
        int maxTransitions,
        int maxTaperLengthBlocks,
        int maxSections,
        int maxCells,
        int maxChunks,
        int maxSurfaceWritesExamined) {
    public static final int BUDGET_VERSION = 2;
    public static final int HARD_MAX_TRANSITIONS = 4_096;
    public static final int HARD_MAX_TAPER_LENGTH_BLOCKS = 64;
    /**
     * A 64-block taper has 65 sections, so the ceiling is 4,096 × 65 = 266,240 sections.
     */
    public static final int HARD_MAX_SECTIONS = HARD_MAX_TRANSITIONS * (HARD_MAX_TAPER_LENGTH_BLOCKS + 1);
    public static final int HARD_MAX_CELLS = 4_000_000;
    public static final int HARD_MAX_CHUNKS = 262_144;
    /**
     * Surface writes examined share the ceiling of the cell count.
     */
    public static final int HARD_MAX_SURFACE_WRITES_EXAMINED = HARD_MAX_CELLS;

    public GatewayTransitionLimits {
        require(maxTransitions, HARD_MAX_TRANSITIONS, "maxTransitions");
        require(maxTaperLengthBlocks, HARD_MAX_TAPER_LENGTH_BLOCKS, "maxTaperLengthBlocks");
        require(maxSections, HARD_MAX_SECTIONS, "maxSections");
        require(maxCells, HARD_MAX_CELLS, "maxCells");
        require(maxChunks, HARD_MAX_CHUNKS, "maxChunks");
        require(maxSurfaceWritesExamined, HARD_MAX_SURFACE_WRITES_EXAMINED, "maxSurfaceWritesExamined");
    }

    /**
     * Uses every hard ceiling, so the defaults are the most permissive limits the constructor
     * accepts.
     */
    public static GatewayTransitionLimits defaults() {
        return new GatewayTransitionLimits(
                HARD_MAX_TRANSITIONS,
                HARD_MAX_TAPER_LENGTH_BLOCKS,
                HARD_MAX_SECTIONS,
                HARD_MAX_CELLS,
                HARD_MAX_CHUNKS,
                HARD_MAX_SURFACE_WRITES_EXAMINED);
    }

    /**
     * BUDGET_VERSION is hashed ahead of the caps, so the root changes with the version even when
     * every cap is the same.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:gateway-transition-budgets:v2")
                .put((long) BUDGET_VERSION)
                .put(maxTransitions)
                .put(maxTaperLengthBlocks)
                .put(maxSections)
                .put(maxCells)
                .put(maxChunks)
                .put(maxSurfaceWritesExamined)
                .finish();
    }

    /**
     * Zero and negative values are rejected, as is anything above the ceiling.
     */
    private static void require(int value, int hardMax, String name) {
        if (value <= 0 || value > hardMax) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }
}
