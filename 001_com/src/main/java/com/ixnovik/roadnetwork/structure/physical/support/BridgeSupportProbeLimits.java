/*
 * A validated budget of ceilings that the compiler checks before each kind of growth. Every int
 * field must lie between 0 and its hard maximum, and maxWork between 1 and HARD_MAX_WORK.
 * rootSha256 hashes the values together with BUDGET_VERSION, so a receipt is tied to the exact
 * budget used.
 */
package com.ixnovik.roadnetwork.structure.physical.support;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/**
 * Ceilings for bridge-support demand preparation.
 *
 * <p>The planning bounds cap the plan chunks and claims inspected and the piers derived;
 * the output bounds cap the probe columns, cells and chunks produced; the work bound caps
 * the total counted operations.</p>
 */
public record BridgeSupportProbeLimits(
        int maxPlanChunks,
        int maxPlanClaims,
        int maxPiers,
        int maxColumns,
        int maxCells,
        int maxChunks,
        long maxWork
) {
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_PIERS = 262_144;
    public static final int HARD_MAX_COLUMNS = 1_048_576;
    public static final int HARD_MAX_CELLS = 16_777_216;
    public static final int HARD_MAX_CHUNKS = 262_144;
    public static final long HARD_MAX_WORK = 67_108_864L;

    public BridgeSupportProbeLimits {
        // Zero is allowed for these fields. For example, maxPiers 0 makes any pier claim abort
        // with PIER_LIMIT_EXCEEDED.
        require(maxPlanChunks, 262_144, "maxPlanChunks");
        require(maxPlanClaims, 67_108_864, "maxPlanClaims");
        require(maxPiers, HARD_MAX_PIERS, "maxPiers");
        require(maxColumns, HARD_MAX_COLUMNS, "maxColumns");
        require(maxCells, HARD_MAX_CELLS, "maxCells");
        require(maxChunks, HARD_MAX_CHUNKS, "maxChunks");
        // maxWork must be at least 1, unlike the int ceilings.
        if (maxWork < 1L || maxWork > HARD_MAX_WORK) {
            throw new IllegalArgumentException("invalid maxWork");
        }
    }

    /**
     * The defaults sit below the hard maxima except for maxCells and maxWork, which use their hard
     * maxima.
     */
    public static BridgeSupportProbeLimits defaults() {
        return new BridgeSupportProbeLimits(65_536, 8_388_608, 65_536, 65_536,
                16_777_216, 65_536, HARD_MAX_WORK);
    }

    public String rootSha256() {
        // BUDGET_VERSION is hashed first, then every field in declaration order.
        return new CanonicalSha256("dtc-road-network:bridge-support-probe-limits:v1")
                .put((long) BUDGET_VERSION)
                .put(maxPlanChunks).put(maxPlanClaims)
                .put(maxPiers).put(maxColumns).put(maxCells).put(maxChunks).put(maxWork)
                .finish();
    }

    private static void require(int value, int hard, String name) {
        // Rejects negative values and values above the given hard maximum.
        if (value < 0 || value > hard) throw new IllegalArgumentException("invalid " + name);
    }
}
