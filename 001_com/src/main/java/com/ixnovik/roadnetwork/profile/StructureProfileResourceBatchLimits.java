/*
 * Bounds one batch by resource count, size of a single resource, total bytes and work units. The
 * compact constructor keeps each limit between zero and its hard cap, and rootSha256 turns the
 * budget version, the hard caps and the chosen limits into one digest.
 */
package com.ixnovik.roadnetwork.profile;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/**
 * Content-address-bound safety envelope for resource count, byte movement, and
 * deterministic hashing/sorting work.
 */
public record StructureProfileResourceBatchLimits(
        int maxResources,
        int maxSingleResourceBytes,
        long maxTotalBytes,
        long maxWorkUnits
) {
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_RESOURCES = 4096;
    public static final int HARD_MAX_SINGLE_RESOURCE_BYTES = 32768;
    /**
     * 128 shifted left by 20 is 134,217,728 bytes, that is 128 MiB.
     */
    public static final long HARD_MAX_TOTAL_BYTES = 128L << 20;
    public static final long HARD_MAX_WORK_UNITS = 140_000_000L;

    public StructureProfileResourceBatchLimits {
        // Zero is accepted for every limit; any negative value or value above its hard cap rejects
        // the whole record.
        if (maxResources < 0 || maxResources > HARD_MAX_RESOURCES
                || maxSingleResourceBytes < 0 || maxSingleResourceBytes > HARD_MAX_SINGLE_RESOURCE_BYTES
                || maxTotalBytes < 0L || maxTotalBytes > HARD_MAX_TOTAL_BYTES
                || maxWorkUnits < 0L || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("INVALID_STRUCTURE_PROFILE_RESOURCE_BATCH_LIMITS");
        }
    }

    public static StructureProfileResourceBatchLimits defaults() {
        // Keeps the hard caps for count and single size but lowers total bytes to 8 MiB
        // (8,388,608) and work to 10,000,000 units.
        return new StructureProfileResourceBatchLimits(HARD_MAX_RESOURCES,
                HARD_MAX_SINGLE_RESOURCE_BYTES, 8L << 20, 10_000_000L);
    }

    public static StructureProfileResourceBatchLimits hardLimits() {
        return new StructureProfileResourceBatchLimits(HARD_MAX_RESOURCES,
                HARD_MAX_SINGLE_RESOURCE_BYTES, HARD_MAX_TOTAL_BYTES, HARD_MAX_WORK_UNITS);
    }

    /** Digest of the budget version, the hard bounds and these limits. */
    public String rootSha256() {
        // Hashing the hard caps along with the limits means a change to any cap changes the digest
        // even when the four limit values stay the same.
        return new CanonicalSha256("dtc-road-network:structure-profile-resource-batch-limits:v1")
                .put((long) BUDGET_VERSION)
                .put((long) HARD_MAX_RESOURCES)
                .put((long) HARD_MAX_SINGLE_RESOURCE_BYTES)
                .put(HARD_MAX_TOTAL_BYTES)
                .put(HARD_MAX_WORK_UNITS)
                .put(maxResources)
                .put(maxSingleResourceBytes)
                .put(maxTotalBytes)
                .put(maxWorkUnits)
                .finish();
    }
}
