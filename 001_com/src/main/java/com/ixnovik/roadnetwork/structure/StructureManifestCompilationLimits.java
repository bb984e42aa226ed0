/*
 * Holds caps on routes, segments, crossing runs, stations, parts and chunks for one compilation,
 * each checked against a fixed hard maximum, and hashes them together with a budget version into
 * rootSha256.
 */
package com.ixnovik.roadnetwork.structure;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record StructureManifestCompilationLimits(
        int maxRoutes,
        int maxSegments,
        int maxCrossingRuns,
        int maxStations,
        int maxParts,
        int maxChunks) {
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_ROUTES = 4_096;
    public static final int HARD_MAX_SEGMENTS = 262_144;
    public static final int HARD_MAX_CROSSING_RUNS = 4_096;
    public static final int HARD_MAX_STATIONS = 262_144;
    public static final int HARD_MAX_PARTS = 1_048_576;
    public static final int HARD_MAX_CHUNKS = 65_536;

    /**
     * Every cap must lie from 1 to its hard maximum; 0, a negative value or, say, a maxChunks of
     * 65,537 throws IllegalArgumentException naming the field.
     */
    public StructureManifestCompilationLimits {
        require(maxRoutes, HARD_MAX_ROUTES, "maxRoutes");
        require(maxSegments, HARD_MAX_SEGMENTS, "maxSegments");
        require(maxCrossingRuns, HARD_MAX_CROSSING_RUNS, "maxCrossingRuns");
        require(maxStations, HARD_MAX_STATIONS, "maxStations");
        require(maxParts, HARD_MAX_PARTS, "maxParts");
        require(maxChunks, HARD_MAX_CHUNKS, "maxChunks");
    }

    /**
     * The largest budget the constructor allows, with each cap set to its hard maximum.
     */
    public static StructureManifestCompilationLimits defaults() {
        return new StructureManifestCompilationLimits(
                HARD_MAX_ROUTES,
                HARD_MAX_SEGMENTS,
                HARD_MAX_CROSSING_RUNS,
                HARD_MAX_STATIONS,
                HARD_MAX_PARTS,
                HARD_MAX_CHUNKS);
    }

    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:structure-manifest-compilation-budgets:v1")
                .put((long) BUDGET_VERSION)
                .put(maxRoutes)
                .put(maxSegments)
                .put(maxCrossingRuns)
                .put(maxStations)
                .put(maxParts)
                .put(maxChunks)
                .finish();
    }

    private static void require(int value, int hardMaximum, String label) {
        if (value <= 0 || value > hardMaximum) {
            throw new IllegalArgumentException("invalid " + label);
        }
    }
}
