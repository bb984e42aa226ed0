/*
 * Holds the size and work caps for deriving bridge-support extensions, and checks each cap against
 * a fixed hard maximum when a record is built. The compact constructor rejects any value outside
 * its range, so every live instance is within bounds. rootSha256 gives a hash of the whole policy
 * that receipts and plans compare against.
 */
package com.ixnovik.roadnetwork.structure.physical.support;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Explicit capacity policy for pure bridge-support extension derivation. */
public record BridgeSupportExtensionLimits(
        int maxPlanChunks,
        int maxPlanClaims,
        int maxProfiles,
        int maxDemandCells,
        int maxExtensionClaims,
        int maxOutputChunks,
        int maxClaimsPerChunk,
        long maxWorkUnits
) {
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_PROFILES = 1_048_576;
    public static final int HARD_MAX_DEMAND_CELLS = 16_777_216;
    /**
     * The product is 1,048,576 × 16 = 16,777,216, which is the same as HARD_MAX_DEMAND_CELLS.
     */
    public static final int HARD_MAX_EXTENSION_CLAIMS = HARD_MAX_PROFILES * 16;
    /**
     * The quotient is 1,048,576 / 4 = 262,144 output chunks.
     */
    public static final int HARD_MAX_OUTPUT_CHUNKS = HARD_MAX_PROFILES / 4;
    public static final int HARD_MAX_CLAIMS_PER_CHUNK = 262_144;
    public static final long HARD_MAX_WORK_UNITS = 134_217_728L;

    /**
     * Each int cap may be zero, which allows nothing of that kind. maxWorkUnits must be at least 1
     * because any submission costs some work.
     */
    public BridgeSupportExtensionLimits {
        require(maxPlanChunks, 262_144, "maxPlanChunks");
        require(maxPlanClaims, 67_108_864, "maxPlanClaims");
        require(maxProfiles, HARD_MAX_PROFILES, "maxProfiles");
        require(maxDemandCells, HARD_MAX_DEMAND_CELLS, "maxDemandCells");
        require(maxExtensionClaims, HARD_MAX_EXTENSION_CLAIMS, "maxExtensionClaims");
        require(maxOutputChunks, HARD_MAX_OUTPUT_CHUNKS, "maxOutputChunks");
        require(maxClaimsPerChunk, HARD_MAX_CLAIMS_PER_CHUNK, "maxClaimsPerChunk");
        if (maxWorkUnits < 1 || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("invalid maxWorkUnits");
        }
    }

    /**
     * Every default sits within its hard cap; for example, 65,536 output chunks is below the
     * 262,144 limit.
     */
    public static BridgeSupportExtensionLimits defaults() {
        return new BridgeSupportExtensionLimits(65_536, 8_388_608, 65_536,
                16_777_216, 16_777_216, 65_536, 262_144, 67_108_864L);
    }

    /**
     * The hash covers the budget version and then all eight caps in declaration order. Reordering
     * these puts, or changing a cap, yields a different root, so receipts that hold the old root
     * stop matching.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:bridge-support-extension-limits:v1")
                .put((long) BUDGET_VERSION)
                .put(maxPlanChunks).put(maxPlanClaims).put(maxProfiles).put(maxDemandCells)
                .put(maxExtensionClaims).put(maxOutputChunks).put(maxClaimsPerChunk)
                .put(maxWorkUnits).finish();
    }

    private static void require(int value, int max, String name) {
        if (value < 0 || value > max) throw new IllegalArgumentException("invalid " + name);
    }
}
