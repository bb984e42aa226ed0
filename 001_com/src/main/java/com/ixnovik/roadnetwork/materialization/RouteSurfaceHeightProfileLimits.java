/*
 * Holds four budgets that bound one height-profile compilation. Each must be positive and at most
 * its hard maximum. The budgets are digested together with a version number into a root that the
 * issued profile carries.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Canonical, root-bound admission budgets for one height-profile transaction. */
public record RouteSurfaceHeightProfileLimits(
        int maxRoutes,
        int maxSegments,
        int maxStations,
        int maxChunks) {
    /**
     * Written into the digest, so changing it changes every budget root.
     */
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_ROUTES = 262_144;
    public static final int HARD_MAX_SEGMENTS = 2_097_152;
    public static final int HARD_MAX_STATIONS = 8_388_608;
    public static final int HARD_MAX_CHUNKS = 1_048_576;

    public RouteSurfaceHeightProfileLimits {
        require(maxRoutes, HARD_MAX_ROUTES, "maxRoutes");
        require(maxSegments, HARD_MAX_SEGMENTS, "maxSegments");
        require(maxStations, HARD_MAX_STATIONS, "maxStations");
        require(maxChunks, HARD_MAX_CHUNKS, "maxChunks");
    }

    /** Default budgets, equal to the hard maxima. */
    public static RouteSurfaceHeightProfileLimits defaults() {
        return new RouteSurfaceHeightProfileLimits(
                HARD_MAX_ROUTES, HARD_MAX_SEGMENTS, HARD_MAX_STATIONS, HARD_MAX_CHUNKS);
    }

    /** Stable digest of the exact bounded height-profile execution contract. */
    public String rootSha256() {
        // Fields are written in a fixed order after a domain string, so the same four values
        // always give the same digest.
        return new CanonicalSha256("dtc-road-network:route-surface-height-profile-budgets:v1")
                .put((long) BUDGET_VERSION).put(maxRoutes).put(maxSegments).put(maxStations)
                .put(maxChunks).finish();
    }

    private static void require(int value, int upperBound, String name) {
        // Rejects zero and negatives as well as values over the cap; e.g. maxChunks 0 throws.
        if (value <= 0 || value > upperBound) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }
}
