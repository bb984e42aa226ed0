/*
 * Bounds the sizes allowed in one route/manifest comparison. The compact constructor checks each
 * of the five counts against its own ceiling, and hardLimits builds the widest instance that check
 * accepts.
 */
package com.ixnovik.roadnetwork.structure;

/** Hard ceilings for one route/manifest comparison. */
public record StructureRouteGeometryLimits(
        int maxRoutes,
        int maxManifests,
        int maxSegments,
        int maxParts,
        int maxAlignmentStations
) {
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_ROUTES = 262_144;
    public static final int HARD_MAX_MANIFESTS = 16_384;
    public static final int HARD_MAX_SEGMENTS = 2_097_152;
    public static final int HARD_MAX_PARTS = 2_097_152;
    public static final int HARD_MAX_ALIGNMENT_STATIONS = 2_097_152;

    public StructureRouteGeometryLimits {
        // Each count must lie in 0 to its HARD_MAX constant inclusive, so zero is allowed; for
        // example maxRoutes 262_144 passes and 262_145 throws.
        if (maxRoutes < 0 || maxRoutes > HARD_MAX_ROUTES || maxManifests < 0
                || maxManifests > HARD_MAX_MANIFESTS || maxSegments < 0
                || maxSegments > HARD_MAX_SEGMENTS || maxParts < 0 || maxParts > HARD_MAX_PARTS
                || maxAlignmentStations < 0
                || maxAlignmentStations > HARD_MAX_ALIGNMENT_STATIONS) {
            // One error code covers every field, so the message does not say which count was out
            // of range.
            throw new IllegalArgumentException("STRUCTURE_ROUTE_GEOMETRY_LIMIT_OUT_OF_RANGE");
        }
    }

    /**
     * Always passes the constructor check, since each argument equals its own ceiling.
     */
    public static StructureRouteGeometryLimits hardLimits() {
        return new StructureRouteGeometryLimits(HARD_MAX_ROUTES, HARD_MAX_MANIFESTS,
                HARD_MAX_SEGMENTS, HARD_MAX_PARTS, HARD_MAX_ALIGNMENT_STATIONS);
    }
}
