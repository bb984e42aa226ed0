/*
 * Holds chunk, cell and work-unit budgets bounded by hard maxima; defaults() uses the maxima, and
 * rootSha256() digests them along with the version.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.junction;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record OverpassClearanceRulesLimits(int maxChunks, int maxCells, long maxWorkUnits) {
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_CHUNKS = 262_144;
    public static final int HARD_MAX_CELLS = 1_048_576;
    /**
     * Allows two work units per cell and two per chunk: 2 × 1,048,576 + 2 × 262,144 = 2,621,440;
     * the exact arithmetic throws on overflow.
     */
    public static final long HARD_MAX_WORK_UNITS = Math.addExact(
            Math.multiplyExact(2L, HARD_MAX_CELLS),
            Math.multiplyExact(2L, HARD_MAX_CHUNKS));

    public OverpassClearanceRulesLimits {
        // Bounds are inclusive, so zero and each hard maximum are accepted.
        if (maxChunks < 0 || maxChunks > HARD_MAX_CHUNKS
                || maxCells < 0 || maxCells > HARD_MAX_CELLS
                || maxWorkUnits < 0 || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("OVERPASS_CLEARANCE_RULES_LIMIT_OUT_OF_RANGE");
        }
    }

    public static OverpassClearanceRulesLimits defaults() {
        return new OverpassClearanceRulesLimits(HARD_MAX_CHUNKS, HARD_MAX_CELLS, HARD_MAX_WORK_UNITS);
    }

    /**
     * Hashing the version and hard maxima makes the digest change when those constants change, not
     * only when the budgets do.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:overpass-clearance-rules-limits:v1")
                .put((long) BUDGET_VERSION).put((long) HARD_MAX_CHUNKS).put((long) HARD_MAX_CELLS)
                .put(HARD_MAX_WORK_UNITS)
                .put(maxChunks).put(maxCells).put(maxWorkUnits).finish();
    }
}
