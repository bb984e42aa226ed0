/*
 * Holds four caps on vehicle turn profile work. The compact constructor checks each cap against a
 * fixed ceiling, `defaults()` supplies a standard set, and `rootSha256()` hashes the four values
 * in declared order.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record VehicleTurnProfileLimits(
        int maxTurns,
        int maxSweepCells,
        long maxSourceLookups,
        long maxWorkUnits) {
    public static final int HARD_MAX_TURNS = 4096;
    public static final int HARD_MAX_SWEEP_CELLS = 1_000_000;
    public static final long HARD_MAX_SOURCE_LOOKUPS = 12_000_000L;
    public static final long HARD_MAX_WORK_UNITS = 16_000_000L;

    public VehicleTurnProfileLimits {
        // Each upper bound is inclusive. maxWorkUnits must be at least 1, but the other three may
        // be 0.
        if (maxTurns < 0 || maxTurns > HARD_MAX_TURNS
                || maxSweepCells < 0 || maxSweepCells > HARD_MAX_SWEEP_CELLS
                || maxSourceLookups < 0 || maxSourceLookups > HARD_MAX_SOURCE_LOOKUPS
                || maxWorkUnits < 1 || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("invalid vehicle turn profile limits");
        }
    }

    public static VehicleTurnProfileLimits defaults() {
        // Every default value sits below its ceiling, so the constructor check passes, for example
        // 512 ≤ 4096 turns.
        return new VehicleTurnProfileLimits(512, 131_072, 2_000_000, 4_000_000);
    }

    public String rootSha256() {
        // The values are fed after a versioned domain tag, so changing their order or the tag
        // yields a different root.
        return new CanonicalSha256("dtc-road-network:vehicle-turn-profile-limits:v1")
                .put(maxTurns).put(maxSweepCells).put(maxSourceLookups)
                .put(maxWorkUnits).finish();
    }
}
