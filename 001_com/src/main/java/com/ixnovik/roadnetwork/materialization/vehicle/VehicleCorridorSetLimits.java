/*
 * Holds six caps for compiling one vehicle-corridor set. The constructor rejects any value outside
 * fixed hard ceilings, `defaults()` supplies a standard profile, and `rootSha256()` hashes all six
 * caps into a digest string.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/**
 * Hard ceilings for one atomically compiled vehicle-corridor set.
 */
public record VehicleCorridorSetLimits(
        int maxRoutes,
        int maxVehicleRoutes,
        int maxStations,
        int maxClaims,
        long maxSourceLookups,
        long maxWorkUnits
) {
    public static final int HARD_MAX_ROUTES = 262_144;
    public static final int HARD_MAX_STATIONS = 1_000_000;
    public static final int HARD_MAX_CLAIMS = 4_000_000;
    /**
     * Multiplied as long, giving 12,000,000 lookups.
     */
    public static final long HARD_MAX_SOURCE_LOOKUPS = (long) HARD_MAX_STATIONS * 12L;
    public static final long HARD_MAX_WORK_UNITS = 16_000_000L;

    /**
     * Every cap may be zero except maxWorkUnits, which must be at least 1, and maxVehicleRoutes is
     * bounded by maxRoutes rather than a hard ceiling.
     */
    public VehicleCorridorSetLimits {
        if (maxRoutes < 0 || maxRoutes > HARD_MAX_ROUTES
                || maxVehicleRoutes < 0 || maxVehicleRoutes > maxRoutes
                || maxStations < 0 || maxStations > HARD_MAX_STATIONS
                || maxClaims < 0 || maxClaims > HARD_MAX_CLAIMS
                || maxSourceLookups < 0 || maxSourceLookups > HARD_MAX_SOURCE_LOOKUPS
                || maxWorkUnits < 1 || maxWorkUnits > HARD_MAX_WORK_UNITS)
            throw new IllegalArgumentException("invalid vehicle corridor set limits");
    }

    /**
     * Each value sits under its ceiling, such as 4,000,000 of 12,000,000 lookups.
     */
    public static VehicleCorridorSetLimits defaults() {
        return new VehicleCorridorSetLimits(16_384, 16_384, 65_536, 1_000_000, 4_000_000L, 8_000_000L);
    }

    /**
     * The tag string and put order both feed the digest, so changing either changes the result.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:vehicle-corridor-set-limits:v1")
                .put(maxRoutes).put(maxVehicleRoutes).put(maxStations).put(maxClaims)
                .put(maxSourceLookups).put(maxWorkUnits).finish();
    }
}
