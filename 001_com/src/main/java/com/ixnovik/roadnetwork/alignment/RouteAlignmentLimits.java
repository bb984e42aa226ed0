/*
 * Public budgets for turning an engineering model into alignments are checked on construction
 * against hard maxima. PreparedRouteAlignment uses the station and segment-range hard maxima as
 * bounds on each alignment's lists. defaults() returns the largest allowed budgets, and rootSha256
 * commits the version and all five values in a fixed order.
 */
package com.ixnovik.roadnetwork.alignment;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Public, committed budgets for converting an engineering model into alignment. */
public record RouteAlignmentLimits(
        int maxRoutes,
        int maxStations,
        int maxSegmentRanges,
        int maxChunks,
        long maxGeometrySteps) {
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_ROUTES = 262_144;
    public static final int HARD_MAX_STATIONS = 8_388_608;
    public static final int HARD_MAX_SEGMENT_RANGES = 2_097_152;
    public static final int HARD_MAX_CHUNKS = 1_048_576;
    public static final long HARD_MAX_GEOMETRY_STEPS = 8_388_608L;

    /**
     * Each budget must be at least 1 and at most its hard maximum; a zero or negative budget is
     * rejected, not treated as unlimited.
     */
    public RouteAlignmentLimits {
        require(maxRoutes, HARD_MAX_ROUTES, "maxRoutes");
        require(maxStations, HARD_MAX_STATIONS, "maxStations");
        require(maxSegmentRanges, HARD_MAX_SEGMENT_RANGES, "maxSegmentRanges");
        require(maxChunks, HARD_MAX_CHUNKS, "maxChunks");
        if (maxGeometrySteps <= 0L || maxGeometrySteps > HARD_MAX_GEOMETRY_STEPS) {
            throw new IllegalArgumentException("invalid maxGeometrySteps");
        }
    }

    public static RouteAlignmentLimits defaults() {
        return new RouteAlignmentLimits(HARD_MAX_ROUTES, HARD_MAX_STATIONS,
                HARD_MAX_SEGMENT_RANGES, HARD_MAX_CHUNKS, HARD_MAX_GEOMETRY_STEPS);
    }

    public String rootSha256() {
        // The field order here fixes the digest: the same values hashed in another order would
        // give a different root.
        return new CanonicalSha256("dtc-road-network:route-alignment-budgets:v1")
                .put((long) BUDGET_VERSION).put(maxRoutes).put(maxStations)
                .put(maxSegmentRanges).put(maxChunks).put(maxGeometrySteps).finish();
    }

    /**
     * Shared check for the four int budgets; the long step budget is checked inline with the same
     * rule.
     */
    private static void require(int value, int hardMaximum, String name) {
        if (value <= 0 || value > hardMaximum) throw new IllegalArgumentException("invalid " + name);
    }
}
