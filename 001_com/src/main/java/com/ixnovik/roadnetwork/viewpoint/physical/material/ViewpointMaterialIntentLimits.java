/*
 * Bounds the compiler's inputs, per-chunk size and work price. Each int limit must lie between 1
 * and its hard ceiling, and the work limit between 1 and 2^28. rootSha256 hashes the budget
 * version and every limit under a fixed domain tag, so any change to a limit yields a different
 * root, which the compiler records in its receipt.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.material;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Explicit bounded-input, bounded-cost, bounded-output policy. */
public record ViewpointMaterialIntentLimits(
        int maxInputIntents,
        int maxSourceMaterials,
        int maxActiveSourceMaterials,
        int maxTransitions,
        int maxChunks,
        int maxIntentsPerChunk,
        long maxWorkUnits) {

    /**
     * Hashed first in rootSha256, so changing it changes the root even when the limits are the
     * same.
     */
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_INPUT_INTENTS = 1_048_576;
    public static final int HARD_MAX_SOURCE_MATERIALS = 1_048_576;
    public static final int HARD_MAX_ACTIVE_SOURCE_MATERIALS = 1_048_576;
    public static final int HARD_MAX_TRANSITIONS = 1_048_576;
    public static final int HARD_MAX_CHUNKS = 262_144;
    public static final int HARD_MAX_INTENTS_PER_CHUNK = 1_048_576;
    /**
     * 1L << 28 is 268,435,456 work units.
     */
    public static final long HARD_MAX_WORK_UNITS = 1L << 28;

    /**
     * Zero and negative values are refused along with values above the ceiling, so no limit can be
     * set to a value that switches its check off.
     */
    public ViewpointMaterialIntentLimits {
        require(
                maxInputIntents, HARD_MAX_INPUT_INTENTS, "maxInputIntents");
        require(
                maxSourceMaterials, HARD_MAX_SOURCE_MATERIALS,
                "maxSourceMaterials");
        require(
                maxActiveSourceMaterials,
                HARD_MAX_ACTIVE_SOURCE_MATERIALS,
                "maxActiveSourceMaterials");
        require(maxTransitions, HARD_MAX_TRANSITIONS, "maxTransitions");
        require(maxChunks, HARD_MAX_CHUNKS, "maxChunks");
        require(
                maxIntentsPerChunk, HARD_MAX_INTENTS_PER_CHUNK,
                "maxIntentsPerChunk");
        if (maxWorkUnits <= 0
                || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("invalid maxWorkUnits");
        }
    }

    /** Canonical defaults equal the hard ceilings. */
    public static ViewpointMaterialIntentLimits defaults() {
        return new ViewpointMaterialIntentLimits(
                HARD_MAX_INPUT_INTENTS,
                HARD_MAX_SOURCE_MATERIALS,
                HARD_MAX_ACTIVE_SOURCE_MATERIALS,
                HARD_MAX_TRANSITIONS,
                HARD_MAX_CHUNKS,
                HARD_MAX_INTENTS_PER_CHUNK,
                HARD_MAX_WORK_UNITS);
    }

    /**
     * The order of put calls defines the hash; reordering them changes every root. The version is
     * cast to long, so it is hashed through the long overload.
     */
    public String rootSha256() {
        return new CanonicalSha256(
                "dtc-road-network:viewpoint-material-intent-limits:v1")
                .put((long) BUDGET_VERSION)
                .put(maxInputIntents)
                .put(maxSourceMaterials)
                .put(maxActiveSourceMaterials)
                .put(maxTransitions)
                .put(maxChunks)
                .put(maxIntentsPerChunk)
                .put(maxWorkUnits)
                .finish();
    }

    /**
     * A shared range check for the int limits; each failure names the offending component.
     */
    private static void require(
            int value, int hard, String name) {
        if (value <= 0 || value > hard) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }
}
