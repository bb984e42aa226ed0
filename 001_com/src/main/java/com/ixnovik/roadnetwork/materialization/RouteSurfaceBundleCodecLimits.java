/*
 * Holds size and work ceilings for decoding a route-surface bundle. Each configurable ceiling is
 * range-checked in the constructor against a fixed hard maximum, and the chosen values are hashed
 * so a result can be tied to the limits that produced it.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record RouteSurfaceBundleCodecLimits(
        int maxBytes,
        int maxRoutes,
        int maxStations,
        int maxChunks,
        int maxClaims,
        int maxClaimRouteReferences,
        int maxClaimsPerChunk,
        int maxTextUtf8Bytes,
        long maxWorkUnits
) {
    /**
     * Hard maxima are fixed upper bounds; no instance may exceed them, whatever values are passed
     * in.
     */
    public static final int HARD_MAX_BYTES = 64 * 1024 * 1024;
    public static final int DEFAULT_MAX_BYTES = 32 * 1024 * 1024;
    public static final int HARD_MAX_ROUTES = 4096;
    public static final int HARD_MAX_STATIONS = 2_000_000;
    public static final int HARD_MAX_CHUNKS = 262_144;
    public static final int HARD_MAX_CLAIMS = 2_000_000;
    public static final int HARD_MAX_CLAIM_ROUTE_REFERENCES = 4_000_000;
    public static final int HARD_MAX_CLAIMS_PER_CHUNK = 262_144;
    public static final int HARD_MAX_TEXT_UTF8_BYTES = 2048;
    public static final long HARD_MAX_WORK_UNITS = 8_000_000L;
    /**
     * Each value must lie in its inclusive range. maxBytes has a 4096 floor, the other ints a
     * floor of 1. A violation throws IllegalArgumentException naming the field.
     */
    public RouteSurfaceBundleCodecLimits {
        require(maxBytes, 4096, HARD_MAX_BYTES, "maxBytes");
        require(maxRoutes, 1, HARD_MAX_ROUTES, "maxRoutes");
        require(maxStations, 1, HARD_MAX_STATIONS, "maxStations");
        require(maxChunks, 1, HARD_MAX_CHUNKS, "maxChunks");
        require(maxClaims, 1, HARD_MAX_CLAIMS, "maxClaims");
        require(maxClaimRouteReferences, 1, HARD_MAX_CLAIM_ROUTE_REFERENCES, "maxClaimRouteReferences");
        require(maxClaimsPerChunk, 1, HARD_MAX_CLAIMS_PER_CHUNK, "maxClaimsPerChunk");
        require(maxTextUtf8Bytes, 1, HARD_MAX_TEXT_UTF8_BYTES, "maxTextUtf8Bytes");
        // maxWorkUnits is a long, so the int-based require helper cannot check it.
        if (maxWorkUnits < 1L || maxWorkUnits > HARD_MAX_WORK_UNITS) throw new IllegalArgumentException("invalid maxWorkUnits");
    }
    public static RouteSurfaceBundleCodecLimits defaults() {
        // Defaults sit below the hard maxima for bytes (32 MiB of 64), stations, claims, claim
        // route references and work units (half each). Routes, chunks, claims per chunk and text
        // bytes take their hard maxima.
        return new RouteSurfaceBundleCodecLimits(DEFAULT_MAX_BYTES, HARD_MAX_ROUTES, 1_000_000,
                HARD_MAX_CHUNKS, 1_000_000, 2_000_000,
                HARD_MAX_CLAIMS_PER_CHUNK, HARD_MAX_TEXT_UTF8_BYTES, 4_000_000L);
    }
    public String rootSha256() {
        // All nine limits are hashed in declaration order, so any limit change alters the root.
        return new CanonicalSha256("dtc-road-network:route-surface-bundle-codec-limits:v1")
                .put(maxBytes).put(maxRoutes).put(maxStations).put(maxChunks).put(maxClaims)
                .put(maxClaimRouteReferences).put(maxClaimsPerChunk).put(maxTextUtf8Bytes)
                .put(maxWorkUnits).finish();
    }
    private static void require(int value,int min,int max,String name) {
        if (value < min || value > max) throw new IllegalArgumentException("invalid " + name);
    }
}
