/*
 * Holds four independent compilation budgets, each checked on construction against a lower bound
 * and a fixed hard ceiling, so no instance exists with a budget out of range. defaults() supplies
 * one such set, and rootSha256 fingerprints the four values.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Independently bounded station, claim, source, and work budgets. */
public record VehicleCorridorCompilationLimits(
        int maxStations,
        int maxClaims,
        long maxSourceLookups,
        long maxWorkUnits
) {
    /**
     * Hard ceilings that any budget, including those passed by callers, may not exceed.
     */
    public static final int HARD_MAX_STATIONS = 65_536;
    public static final int HARD_MAX_CLAIMS = 4_000_000;
    public static final long HARD_MAX_SOURCE_LOOKUPS = 12_000_000L;
    public static final long HARD_MAX_WORK_UNITS = 16_000_000L;

    public VehicleCorridorCompilationLimits {
        // Two stations is the minimum accepted, so a budget of 1 throws.
        if (maxStations < 2 || maxStations > HARD_MAX_STATIONS) {
            throw new IllegalArgumentException("invalid corridor compilation station budget");
        }
        if (maxClaims < 1 || maxClaims > HARD_MAX_CLAIMS) {
            throw new IllegalArgumentException("invalid corridor compilation claim budget");
        }
        if (maxSourceLookups < 1L || maxSourceLookups > HARD_MAX_SOURCE_LOOKUPS) {
            throw new IllegalArgumentException("invalid corridor source lookup budget");
        }
        if (maxWorkUnits < 1L || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("invalid corridor compilation work budget");
        }
    }

    /**
     * Each default sits below its ceiling: 16,384 of 65,536 stations, 1,000,000 of 4,000,000
     * claims, 4,000,000 of 12,000,000 lookups, and 8,000,000 of 16,000,000 work units.
     */
    public static VehicleCorridorCompilationLimits defaults() {
        return new VehicleCorridorCompilationLimits(16_384, 1_000_000, 4_000_000L, 8_000_000L);
    }

    /**
     * The four budgets are hashed in declaration order under a versioned domain tag.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:vehicle-corridor-compilation-limits:v1")
                .put(maxStations)
                .put(maxClaims)
                .put(maxSourceLookups)
                .put(maxWorkUnits)
                .finish();
    }
}
