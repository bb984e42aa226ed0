/*
 * Holds nine positive ceilings for physical intent compilation and derives a digest that
 * identifies one particular set of limits. The compact constructor checks each value against its
 * fixed hard maximum and rejects any value that is zero, negative or above it, so every instance
 * stays within the hard ceilings. defaults() returns the hard maxima themselves.
 * ViewpointPhysicalIntentPlan compares rootSha256() against the limits digest recorded in its
 * receipt.
 */
package com.ixnovik.roadnetwork.viewpoint.physical;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Validated hard ceilings for physical intent compilation. */
public record ViewpointPhysicalIntentLimits(int maxUnits, int maxSourceClaims, int maxActiveClaims,
        int maxUniqueCells, int maxTransitions, int maxChunks, int maxActiveClaimsPerChunk,
        int maxIntentsPerChunk, long maxWorkUnits) {
    /**
     * rootSha256 hashes this first, so changing it changes the digest of every limits value even
     * when the nine fields are unchanged.
     */
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_UNITS = 32_768;
    public static final int HARD_MAX_SOURCE_CLAIMS = 1_048_576;
    public static final int HARD_MAX_ACTIVE_CLAIMS = 1_048_576;
    public static final int HARD_MAX_UNIQUE_CELLS = 1_048_576;
    public static final int HARD_MAX_TRANSITIONS = 1_048_576;
    public static final int HARD_MAX_CHUNKS = 262_144;
    public static final int HARD_MAX_ACTIVE_CLAIMS_PER_CHUNK = 1_048_576;
    public static final int HARD_MAX_INTENTS_PER_CHUNK = 1_048_576;
    public static final long HARD_MAX_WORK_UNITS = 268_435_456L;

    public ViewpointPhysicalIntentLimits {
        require(maxUnits, HARD_MAX_UNITS, "maxUnits");
        require(maxSourceClaims, HARD_MAX_SOURCE_CLAIMS, "maxSourceClaims");
        require(maxActiveClaims, HARD_MAX_ACTIVE_CLAIMS, "maxActiveClaims");
        require(maxUniqueCells, HARD_MAX_UNIQUE_CELLS, "maxUniqueCells");
        require(maxTransitions, HARD_MAX_TRANSITIONS, "maxTransitions");
        require(maxChunks, HARD_MAX_CHUNKS, "maxChunks");
        require(maxActiveClaimsPerChunk, HARD_MAX_ACTIVE_CLAIMS_PER_CHUNK,
                "maxActiveClaimsPerChunk");
        require(maxIntentsPerChunk, HARD_MAX_INTENTS_PER_CHUNK, "maxIntentsPerChunk");
        // maxWorkUnits is a long, so it needs its own check instead of require; the accepted range
        // is 1 to 268_435_456 inclusive.
        if (maxWorkUnits <= 0L || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("invalid maxWorkUnits");
        }
    }

    public static ViewpointPhysicalIntentLimits defaults() {
        return new ViewpointPhysicalIntentLimits(HARD_MAX_UNITS, HARD_MAX_SOURCE_CLAIMS,
                HARD_MAX_ACTIVE_CLAIMS, HARD_MAX_UNIQUE_CELLS, HARD_MAX_TRANSITIONS,
                HARD_MAX_CHUNKS, HARD_MAX_ACTIVE_CLAIMS_PER_CHUNK,
                HARD_MAX_INTENTS_PER_CHUNK, HARD_MAX_WORK_UNITS);
    }

    /**
     * Feeds a fixed domain tag, then the version widened to long, then all nine fields in
     * declaration order; reordering these calls changes the digest, and the plan's receipt check
     * would then fail.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:viewpoint-physical-intent-limits:v1")
                .put((long) BUDGET_VERSION).put(maxUnits).put(maxSourceClaims).put(maxActiveClaims)
                .put(maxUniqueCells).put(maxTransitions).put(maxChunks)
                .put(maxActiveClaimsPerChunk).put(maxIntentsPerChunk).put(maxWorkUnits)
                .finish();
    }

    /**
     * Accepts 1 through maximum inclusive; for example, a maxChunks of 262_145 fails with "invalid
     * maxChunks", and so does 0.
     */
    private static void require(int value, int maximum, String field) {
        if (value <= 0 || value > maximum) throw new IllegalArgumentException("invalid " + field);
    }
}
