/*
 * Holds six positive count limits: surface claims, gateway mutations, physical claims, final
 * claims, chunks and claims per chunk. The compact constructor checks each against a fixed hard
 * maximum. defaults() builds the largest allowed limits, and rootSha256 hashes the version and
 * limits into an identifying root on each call.
 */
package com.ixnovik.roadnetwork.materialization.core;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record CoreRoadWriteLimits(
        int maxSurfaceClaims,
        int maxGatewayMutations,
        int maxPhysicalClaims,
        int maxFinalClaims,
        int maxChunks,
        int maxClaimsPerChunk) {
    /**
     * Hashed first in rootSha256, so changing it changes the root even when every limit stays the
     * same.
     */
    public static final int BUDGET_VERSION = 1;
    /**
     * Each hard maximum is the highest value the compact constructor accepts for its component.
     */
    public static final int HARD_MAX_SURFACE_CLAIMS = 32_000_000;
    public static final int HARD_MAX_GATEWAY_MUTATIONS = 32_000_000;
    public static final int HARD_MAX_PHYSICAL_CLAIMS = 32_000_000;
    public static final int HARD_MAX_FINAL_CLAIMS = 32_000_000;
    public static final int HARD_MAX_CHUNKS = 262_144;
    public static final int HARD_MAX_CLAIMS_PER_CHUNK = 262_144;

    /**
     * Rejects any value outside 1 to its hard maximum. For example, maxChunks 262_144 is accepted,
     * while 262_145 and 0 throw IllegalArgumentException.
     */
    public CoreRoadWriteLimits {
        require(maxSurfaceClaims, HARD_MAX_SURFACE_CLAIMS, "maxSurfaceClaims");
        require(maxGatewayMutations, HARD_MAX_GATEWAY_MUTATIONS,
                "maxGatewayMutations");
        require(maxPhysicalClaims, HARD_MAX_PHYSICAL_CLAIMS,
                "maxPhysicalClaims");
        require(maxFinalClaims, HARD_MAX_FINAL_CLAIMS, "maxFinalClaims");
        require(maxChunks, HARD_MAX_CHUNKS, "maxChunks");
        require(maxClaimsPerChunk, HARD_MAX_CLAIMS_PER_CHUNK,
                "maxClaimsPerChunk");
    }

    public static CoreRoadWriteLimits defaults() {
        return new CoreRoadWriteLimits(
                HARD_MAX_SURFACE_CLAIMS, HARD_MAX_GATEWAY_MUTATIONS,
                HARD_MAX_PHYSICAL_CLAIMS, HARD_MAX_FINAL_CLAIMS,
                HARD_MAX_CHUNKS, HARD_MAX_CLAIMS_PER_CHUNK);
    }

    /**
     * The version is written as a long and the limits as ints, in component order; reordering the
     * puts changes the root.
     */
    public String rootSha256() {
        return new CanonicalSha256(
                        "dtc-road-network:core-road-write-limits:v1")
                .put((long) BUDGET_VERSION)
                .put(maxSurfaceClaims)
                .put(maxGatewayMutations)
                .put(maxPhysicalClaims)
                .put(maxFinalClaims)
                .put(maxChunks)
                .put(maxClaimsPerChunk)
                .finish();
    }

    private static void require(
            final int value, final int max, final String name) {
        if (value <= 0 || value > max) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }
}
