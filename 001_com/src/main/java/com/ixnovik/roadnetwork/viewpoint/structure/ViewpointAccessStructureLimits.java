/*
 * Holds budget limits for viewpoint access structure processing. The constructor rejects any value
 * below 1 or above its hard maximum, defaults() takes every maximum, and rootSha256 hashes the
 * version together with all limits.
 */
package com.ixnovik.roadnetwork.viewpoint.structure;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record ViewpointAccessStructureLimits(
        int maxSelections,
        int maxReferences,
        int maxDecodedAccessPlans,
        int maxSourceCells,
        int maxClaims,
        int maxChunks,
        int maxClaimsPerChunk,
        long maxWorkUnits) {

    /**
     * BUDGET_VERSION enters only the hash, not validation.
     */
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_SELECTIONS = 32_768;
    public static final int HARD_MAX_REFERENCES = 32_768;
    public static final int HARD_MAX_DECODED_ACCESS_PLANS = 4_096;
    public static final int HARD_MAX_SOURCE_CELLS = 1_048_576;
    public static final int HARD_MAX_CLAIMS = 1_048_576;
    public static final int HARD_MAX_CHUNKS = 262_144;
    public static final int HARD_MAX_CLAIMS_PER_CHUNK = 1_048_576;
    public static final long HARD_MAX_WORK_UNITS = 268_435_456L;

    public ViewpointAccessStructureLimits {
        require(maxSelections, HARD_MAX_SELECTIONS, "maxSelections");
        require(maxReferences, HARD_MAX_REFERENCES, "maxReferences");
        require(maxDecodedAccessPlans,
                HARD_MAX_DECODED_ACCESS_PLANS, "maxDecodedAccessPlans");
        require(maxSourceCells, HARD_MAX_SOURCE_CELLS, "maxSourceCells");
        require(maxClaims, HARD_MAX_CLAIMS, "maxClaims");
        require(maxChunks, HARD_MAX_CHUNKS, "maxChunks");
        require(maxClaimsPerChunk, HARD_MAX_CLAIMS_PER_CHUNK, "maxClaimsPerChunk");
        // maxWorkUnits is a long, so it gets its own check with the same inclusive range rule.
        if (maxWorkUnits <= 0L || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("invalid maxWorkUnits");
        }
    }

    /**
     * Always passes validation because every argument equals its own bound.
     */
    public static ViewpointAccessStructureLimits defaults() {
        return new ViewpointAccessStructureLimits(HARD_MAX_SELECTIONS,
                HARD_MAX_REFERENCES, HARD_MAX_DECODED_ACCESS_PLANS,
                HARD_MAX_SOURCE_CELLS, HARD_MAX_CLAIMS, HARD_MAX_CHUNKS,
                HARD_MAX_CLAIMS_PER_CHUNK, HARD_MAX_WORK_UNITS);
    }

    /**
     * The version is hashed first, cast to long, followed by every field in declaration order, so
     * changing BUDGET_VERSION alters every limits root.
     */
    public String rootSha256() {
        return new CanonicalSha256(
                "dtc-road-network:viewpoint-access-structure-limits:v1")
                .put((long) BUDGET_VERSION)
                .put(maxSelections)
                .put(maxReferences)
                .put(maxDecodedAccessPlans)
                .put(maxSourceCells)
                .put(maxClaims)
                .put(maxChunks)
                .put(maxClaimsPerChunk)
                .put(maxWorkUnits)
                .finish();
    }

    /**
     * Bounds are inclusive: for maxChunks, 262_144 is accepted while 0 and 262_145 are rejected.
     */
    private static void require(int value, int maximum, String name) {
        if (value <= 0 || value > maximum) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }
}
