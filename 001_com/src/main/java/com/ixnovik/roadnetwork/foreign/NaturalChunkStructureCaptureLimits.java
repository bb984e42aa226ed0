/*
 * Holds a per-chunk capture budget of start count, aggregate pieces and work units, checks each
 * against a fixed hard ceiling, and hashes the budget with its version into a root digest.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Hard-bounded capture budget for one chunk. */
public record NaturalChunkStructureCaptureLimits(int maxStarts,
                                                 long maxAggregatePieces,
                                                 long maxWorkUnits) {
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_STARTS = 512;
    public static final long HARD_MAX_AGGREGATE_PIECES = 16_384;
    public static final long HARD_MAX_WORK_UNITS = 100_000;

    public NaturalChunkStructureCaptureLimits {
        // Starts and pieces may be zero, but work units must be at least one, and each value must
        // stay at or below its ceiling, so maxStarts of 513 is rejected.
        if (maxStarts < 0 || maxStarts > HARD_MAX_STARTS
                || maxAggregatePieces < 0 || maxAggregatePieces > HARD_MAX_AGGREGATE_PIECES
                || maxWorkUnits < 1 || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("INVALID_NATURAL_CHUNK_STRUCTURE_CAPTURE_LIMITS");
        }
    }

    public static NaturalChunkStructureCaptureLimits defaults() {
        // The defaults sit inside the ceilings: 64 of 512 starts, 2,048 of 16,384 pieces and
        // 10,000 of 100,000 work units.
        return new NaturalChunkStructureCaptureLimits(64, 2_048, 10_000);
    }

    public String rootSha256() {
        return new CanonicalSha256(
                        "dtc-road-network:natural-chunk-structure-capture-limits:v1")
                .put((long) BUDGET_VERSION)
                .put(maxStarts)
                .put(maxAggregatePieces)
                .put(maxWorkUnits)
                .finish();
    }
}
