/*
 * Holds six per-compile ceilings and fingerprints them with a versioned SHA-256 root. The compact
 * constructor checks that each ceiling is between 1 and its hard maximum. defaults() sets every
 * ceiling to that maximum.
 */
package com.ixnovik.roadnetwork.gateway;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/**
 * Explicit maximum resource budgets for compiling Cities gateway transitions.
 */
public record GatewayTransitionWriteLimits(
        int maxTransitions,
        int maxCells,
        int maxClaimsExamined,
        int maxMutations,
        int maxChunks,
        int maxMutationsPerChunk) {
    /**
     * BUDGET_VERSION is hashed first in rootSha256, so changing it changes every root, even for
     * identical limits.
     */
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_TRANSITIONS = 4 * 1024;
    public static final int HARD_MAX_CELLS = 4_000_000;
    public static final int HARD_MAX_CLAIMS_EXAMINED = 32_000_000;
    public static final int HARD_MAX_MUTATIONS = 32_000_000;
    public static final int HARD_MAX_CHUNKS = 256 * 1024;
    public static final int HARD_MAX_MUTATIONS_PER_CHUNK = 256 * 1024;

    /**
     * A value of zero, a negative value or a value above its HARD_MAX constant throws
     * IllegalArgumentException naming the field; for example, maxChunks 262144 passes and 262145
     * fails.
     */
    public GatewayTransitionWriteLimits {
        require(maxTransitions, HARD_MAX_TRANSITIONS, "maxTransitions");
        require(maxCells, HARD_MAX_CELLS, "maxCells");
        require(maxClaimsExamined, HARD_MAX_CLAIMS_EXAMINED, "maxClaimsExamined");
        require(maxMutations, HARD_MAX_MUTATIONS, "maxMutations");
        require(maxChunks, HARD_MAX_CHUNKS, "maxChunks");
        require(maxMutationsPerChunk, HARD_MAX_MUTATIONS_PER_CHUNK, "maxMutationsPerChunk");
    }

    public static GatewayTransitionWriteLimits defaults() {
        return new GatewayTransitionWriteLimits(
                HARD_MAX_TRANSITIONS,
                HARD_MAX_CELLS,
                HARD_MAX_CLAIMS_EXAMINED,
                HARD_MAX_MUTATIONS,
                HARD_MAX_CHUNKS,
                HARD_MAX_MUTATIONS_PER_CHUNK);
    }

    /**
     * The order of put calls is part of the digest, so reordering them gives a different root for
     * the same limits.
     */
    public String rootSha256() {
        return new CanonicalSha256(
                "dtc-road-network:gateway-transition-write-limits:v1")
                .put((long) BUDGET_VERSION).put(maxTransitions).put(maxCells)
                .put(maxClaimsExamined).put(maxMutations)
                .put(maxChunks).put(maxMutationsPerChunk).finish();
    }

    private static void require(int value, int ceiling, String name) {
        if (value <= 0 || value > ceiling) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }
}
