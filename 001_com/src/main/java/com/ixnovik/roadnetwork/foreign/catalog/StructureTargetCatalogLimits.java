/*
 * Holds caps on submitted starts and work units, checking each against a hard maximum, and hashes
 * them with a version number into a SHA-256 root.
 */
package com.ixnovik.roadnetwork.foreign.catalog;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Immutable bounds for catalog compilation. */
public record StructureTargetCatalogLimits(int maxSubmittedStarts, long maxWorkUnits) {
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_SUBMITTED_STARTS = 4_096;
    /**
     * Allows six work units per submitted start; the long literal makes the product 4,096 × 6 =
     * 24,576 computed as a long.
     */
    public static final long HARD_MAX_WORK_UNITS = HARD_MAX_SUBMITTED_STARTS * 6L;

    public StructureTargetCatalogLimits {
        // Both bounds are inclusive, so zero and each hard maximum pass, while -1 or 4,097 starts
        // throw.
        if (maxSubmittedStarts < 0 || maxSubmittedStarts > HARD_MAX_SUBMITTED_STARTS
                || maxWorkUnits < 0 || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("STRUCTURE_TARGET_CATALOG_LIMIT_OUT_OF_RANGE");
        }
    }

    public static StructureTargetCatalogLimits hardLimits() {
        return new StructureTargetCatalogLimits(HARD_MAX_SUBMITTED_STARTS, HARD_MAX_WORK_UNITS);
    }

    public String rootSha256() {
        // Hashes the version first, then both limits in a fixed order, under a domain label.
        return new CanonicalSha256("dtc-road-network:structure-target-catalog-limits:v1")
                .put((long) BUDGET_VERSION).put(maxSubmittedStarts).put(maxWorkUnits).finish();
    }
}
