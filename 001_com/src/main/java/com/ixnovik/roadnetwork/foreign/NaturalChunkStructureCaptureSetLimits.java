/*
 * Bundles four capture-set budgets, each checked on construction against a fixed hard cap. Two
 * presets build valid instances, and rootSha256 fingerprints the values.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record NaturalChunkStructureCaptureSetLimits(
    int maxSubmittedCallbacks,
    int maxUniqueChunks,
    int maxTotalStarts,
    long maxWorkUnits
) {
    /**
     * Hashed first in rootSha256, so changing it changes every limits root.
     */
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_SUBMITTED_CALLBACKS = 8192;
    public static final int HARD_MAX_UNIQUE_CHUNKS = 8192;
    public static final int HARD_MAX_TOTAL_STARTS = 4096;
    public static final long HARD_MAX_WORK_UNITS = 1_000_000L;

    /**
     * Three limits may be zero, but work units must be at least 1. Any value outside its range
     * throws the same fixed code string.
     */
    public NaturalChunkStructureCaptureSetLimits {
        if (maxSubmittedCallbacks < 0
            || maxSubmittedCallbacks > HARD_MAX_SUBMITTED_CALLBACKS
            || maxUniqueChunks < 0
            || maxUniqueChunks > HARD_MAX_UNIQUE_CHUNKS
            || maxTotalStarts < 0
            || maxTotalStarts > HARD_MAX_TOTAL_STARTS
            || maxWorkUnits < 1
            || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException(
                "INVALID_NATURAL_CHUNK_STRUCTURE_CAPTURE_SET_LIMITS");
        }
    }

    /**
     * Starts sit at their hard cap of 4096, while callbacks and chunks are a quarter of 8192 and
     * work is a fifth of 1,000,000.
     */
    public static NaturalChunkStructureCaptureSetLimits defaults() {
        return new NaturalChunkStructureCaptureSetLimits(2048, 2048, 4096,
            200_000L);
    }

    public static NaturalChunkStructureCaptureSetLimits hardLimits() {
        return new NaturalChunkStructureCaptureSetLimits(
            HARD_MAX_SUBMITTED_CALLBACKS, HARD_MAX_UNIQUE_CHUNKS,
            HARD_MAX_TOTAL_STARTS, HARD_MAX_WORK_UNITS);
    }

    /**
     * Hash input order is fixed: label, version, then the four fields as declared. Reordering them
     * changes the digest.
     */
    public String rootSha256() {
        return new CanonicalSha256(
            "dtc-road-network:natural-chunk-structure-capture-set-limits:v1")
            .put((long) BUDGET_VERSION)
            .put(maxSubmittedCallbacks)
            .put(maxUniqueChunks)
            .put(maxTotalStarts)
            .put(maxWorkUnits)
            .finish();
    }
}
