/*
 * Holds the caps on routes, turns, sweep cells, source lookups and work units for a vehicle turn
 * profile set. Construction rejects values outside fixed hard ceilings, and the record also offers
 * a default set and a SHA-256 fingerprint of the chosen caps.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record VehicleTurnProfileSetLimits(
        int maxRoutes,
        int maxTurns,
        int maxSweepCells,
        long maxSourceLookups,
        long maxWorkUnits) {
    public static final int HARD_MAX_ROUTES = 262144;
    public static final int HARD_MAX_TURNS = 65536;
    public static final int HARD_MAX_SWEEP_CELLS = 1000000;
    public static final long HARD_MAX_SOURCE_LOOKUPS = 12000000L;
    public static final long HARD_MAX_WORK_UNITS = 16000000L;

    public VehicleTurnProfileSetLimits {
        // Every cap may be zero except work units, which must be at least one, and each must stay
        // within its HARD_MAX ceiling.
        if (maxRoutes < 0 || maxRoutes > HARD_MAX_ROUTES
                || maxTurns < 0 || maxTurns > HARD_MAX_TURNS
                || maxSweepCells < 0 || maxSweepCells > HARD_MAX_SWEEP_CELLS
                || maxSourceLookups < 0L
                || maxSourceLookups > HARD_MAX_SOURCE_LOOKUPS
                || maxWorkUnits < 1L || maxWorkUnits > HARD_MAX_WORK_UNITS)
            throw new IllegalArgumentException("invalid vehicle turn profile set limits");
    }

    public static VehicleTurnProfileSetLimits defaults() {
        // Routes and turns get smaller defaults of 16384 and 4096, while the other three caps take
        // their hard maximums.
        return new VehicleTurnProfileSetLimits(16384, 4096,
                HARD_MAX_SWEEP_CELLS, HARD_MAX_SOURCE_LOOKUPS, HARD_MAX_WORK_UNITS);
    }

    public String rootSha256() {
        // Feeds the five caps in declaration order after a fixed domain tag and returns the
        // finished digest.
        return new CanonicalSha256("dtc-road-network:vehicle-turn-profile-set-limits:v1")
                .put(maxRoutes).put(maxTurns).put(maxSweepCells).put(maxSourceLookups)
                .put(maxWorkUnits).finish();
    }
}
