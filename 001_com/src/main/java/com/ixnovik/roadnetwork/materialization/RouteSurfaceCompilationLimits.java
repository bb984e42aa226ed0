/*
 * Holds budgets for compiling route surfaces, each bounded above by a fixed hard maximum. The
 * budget version is hashed together with the values so the root changes if the budget scheme is
 * versioned.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record RouteSurfaceCompilationLimits(
        int maxRoutes,
        int maxStations,
        long maxWriteAttempts,
        int maxUniqueWrites,
        int maxChunks
) {
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_ROUTES = 4096;
    public static final int HARD_MAX_STATIONS = 262_144;
    public static final long HARD_MAX_WRITE_ATTEMPTS = 8_000_000L;
    public static final int HARD_MAX_UNIQUE_WRITES = 4_000_000;
    public static final int HARD_MAX_CHUNKS = 262_144;
    /**
     * Zero and negative values are rejected for every budget, as are values above the matching
     * hard maximum.
     */
    public RouteSurfaceCompilationLimits {
        require(maxRoutes, HARD_MAX_ROUTES, "maxRoutes");
        require(maxStations, HARD_MAX_STATIONS, "maxStations");
        // The write-attempt budget is a long, so it is checked inline rather than with the int
        // helper.
        if (maxWriteAttempts <= 0L || maxWriteAttempts > HARD_MAX_WRITE_ATTEMPTS)
            throw new IllegalArgumentException("invalid maxWriteAttempts");
        require(maxUniqueWrites, HARD_MAX_UNIQUE_WRITES, "maxUniqueWrites");
        require(maxChunks, HARD_MAX_CHUNKS, "maxChunks");
    }
    public static RouteSurfaceCompilationLimits defaults() {
        // Defaults equal the hard maxima in every field.
        return new RouteSurfaceCompilationLimits(HARD_MAX_ROUTES, HARD_MAX_STATIONS,
                HARD_MAX_WRITE_ATTEMPTS, HARD_MAX_UNIQUE_WRITES, HARD_MAX_CHUNKS);
    }
    public String rootSha256() {
        // The version is cast to long. The other values go in as declared, so maxWriteAttempts is
        // the only other long in the sequence.
        return new CanonicalSha256("dtc-road-network:route-surface-compilation-budgets:v1")
                .put((long) BUDGET_VERSION).put(maxRoutes).put(maxStations).put(maxWriteAttempts)
                .put(maxUniqueWrites).put(maxChunks).finish();
    }
    private static void require(int value,int max,String name) {
        if (value <= 0 || value > max) throw new IllegalArgumentException("invalid " + name);
    }
}
