/*
 * Holds caps for one gateway transition merge plan, checks them on construction, and hashes them
 * into a canonical SHA-256 digest.
 */
package com.ixnovik.roadnetwork.gateway;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Caps for one gateway transition merge plan. */
public record GatewayTransitionMergeLimits(
        int maxSources,
        int maxMutations,
        int maxChunks,
        int maxMutationsPerChunk,
        long maxOwnershipIndexVisits,
        long maxOwnershipChecks
) {
    /**
     * Hashed ahead of the fields, so digests differ across format versions.
     */
    public static final int FORMAT_VERSION = 1;

    public GatewayTransitionMergeLimits {
        // Requires at least two sources and at least one of everything else, each under its
        // ceiling, for example at most 262,144 mutations per chunk.
        if (maxSources < 2 || maxSources > 4096
                || maxMutations < 1 || maxMutations > GatewayTransitionLimits.HARD_MAX_CELLS
                || maxChunks < 1 || maxChunks > GatewayTransitionLimits.HARD_MAX_CHUNKS
                || maxMutationsPerChunk < 1 || maxMutationsPerChunk > 256 * 256 * 4
                || maxOwnershipIndexVisits < 1L || maxOwnershipIndexVisits > 32_000_000L
                || maxOwnershipChecks < 1L || maxOwnershipChecks > 32_000_000L) {
            throw new IllegalArgumentException("INVALID_GATEWAY_TRANSITION_MERGE_LIMITS");
        }
    }

    /**
     * Takes a quarter of the hard cell and chunk ceilings and sets maxOwnershipChecks to the full
     * cell ceiling.
     */
    public static GatewayTransitionMergeLimits defaults() {
        return new GatewayTransitionMergeLimits(
                64,
                GatewayTransitionLimits.HARD_MAX_CELLS / 4,
                GatewayTransitionLimits.HARD_MAX_CHUNKS / 4,
                256 * 256 * 4,
                8_000_000L,
                GatewayTransitionLimits.HARD_MAX_CELLS);
    }

    public String rootSha256() {
        // The digest depends on this exact put order.
        return new CanonicalSha256("dtc-road-network:gateway-transition-merge-limits:v1")
                .put((long) FORMAT_VERSION)
                .put(maxSources)
                .put(maxMutations)
                .put(maxChunks)
                .put(maxMutationsPerChunk)
                .put(maxOwnershipIndexVisits)
                .put(maxOwnershipChecks)
                .finish();
    }
}
