/*
 * Public compile budgets are checked on construction: every count must be positive and at most its
 * hard maximum. defaults() gives the largest budget the record allows, and rootSha256 commits the
 * version and all four values to one digest, in a fixed order.
 */
package com.ixnovik.roadnetwork.alignment;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Public compile budgets, committed through a SHA-256 root. */
public record RouteAlignmentCompilationLimits(
        int maxRoutes,
        int maxSegments,
        int maxStations,
        long maxSteps) {
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_ROUTES = 262_144;
    public static final int HARD_MAX_SEGMENTS = 2_097_152;
    public static final int HARD_MAX_STATIONS = 8_388_608;
    public static final long HARD_MAX_STEPS = 8_388_608L;

    public RouteAlignmentCompilationLimits {
        require(maxRoutes, HARD_MAX_ROUTES, "maxRoutes");
        require(maxSegments, HARD_MAX_SEGMENTS, "maxSegments");
        require(maxStations, HARD_MAX_STATIONS, "maxStations");
        // The long step budget has the same positive, capped range as the int budgets checked by
        // require.
        if (maxSteps <= 0L || maxSteps > HARD_MAX_STEPS) throw new IllegalArgumentException("invalid maxSteps");
    }

    public static RouteAlignmentCompilationLimits defaults() {
        return new RouteAlignmentCompilationLimits(HARD_MAX_ROUTES, HARD_MAX_SEGMENTS,
                HARD_MAX_STATIONS, HARD_MAX_STEPS);
    }

    public String rootSha256() {
        // The version is hashed before the values, so a change to BUDGET_VERSION changes the root
        // even when every budget value stays the same.
        return new CanonicalSha256("dtc-road-network:route-alignment-compilation-budgets:v1")
                .put((long) BUDGET_VERSION).put(maxRoutes).put(maxSegments).put(maxStations)
                .put(maxSteps).finish();
    }

    private static void require(int value, int hardMaximum, String name) {
        if (value <= 0 || value > hardMaximum) throw new IllegalArgumentException("invalid " + name);
    }
}
