/*
 * Holds the five budget values for a chunk archive preflight, each of which must lie between 1 and
 * a fixed ceiling. The constructor rejects any out-of-range value with one shared error code, so
 * every instance that exists is within bounds. A factory sets every value to its ceiling, and a
 * digest method hashes the five values under a fixed label.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Caller-configured preflight budget, bounded by hard ceilings. */
public record ChunkArchivePreflightLimits(
        int maxChunks,
        long maxTotalSliceBytes,
        long maxTotalWrites,
        long maxTotalStructureBindings,
        long maxOwnershipGuardChecks) {

    /**
     * 128 * 1024 * 1024 = 134,217,728 bytes (128 MiB), the same number used as the write and
     * structure-binding ceilings.
     */
    public static final long HARD_MAX_TOTAL_SLICE_BYTES = 128L * 1024L * 1024L;
    public static final long HARD_MAX_TOTAL_WRITES = 134_217_728L;
    public static final long HARD_MAX_TOTAL_STRUCTURE_BINDINGS = 134_217_728L;
    public static final long HARD_MAX_OWNERSHIP_GUARD_CHECKS = 16_777_216L;

    public ChunkArchivePreflightLimits {
        // Every lower bound is 1, so a zero budget is rejected rather than read as unlimited. The
        // chunk ceiling of 262144 is written inline here and in defaults(), so both places must
        // change together.
        if (maxChunks < 1
                || maxChunks > 262144
                || maxTotalSliceBytes < 1
                || maxTotalSliceBytes > HARD_MAX_TOTAL_SLICE_BYTES
                || maxTotalWrites < 1
                || maxTotalWrites > HARD_MAX_TOTAL_WRITES
                || maxTotalStructureBindings < 1
                || maxTotalStructureBindings > HARD_MAX_TOTAL_STRUCTURE_BINDINGS
                || maxOwnershipGuardChecks < 1
                || maxOwnershipGuardChecks > HARD_MAX_OWNERSHIP_GUARD_CHECKS) {
            throw new IllegalArgumentException("INVALID_CHUNK_ARCHIVE_PREFLIGHT_LIMITS");
        }
    }

    /**
     * Sets every limit to its ceiling, which is the loosest budget the constructor accepts.
     */
    public static ChunkArchivePreflightLimits defaults() {
        return new ChunkArchivePreflightLimits(
                262144,
                HARD_MAX_TOTAL_SLICE_BYTES,
                HARD_MAX_TOTAL_WRITES,
                HARD_MAX_TOTAL_STRUCTURE_BINDINGS,
                HARD_MAX_OWNERSHIP_GUARD_CHECKS);
    }

    /**
     * The fields are fed in declaration order after a fixed label, so the digest depends on both
     * that order and the label text.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:chunk-archive-preflight-limits:v1")
                .put(maxChunks)
                .put(maxTotalSliceBytes)
                .put(maxTotalWrites)
                .put(maxTotalStructureBindings)
                .put(maxOwnershipGuardChecks)
                .finish();
    }
}
