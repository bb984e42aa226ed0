/*
 * Holds the four budgets the designation compiler enforces, checks each against a fixed ceiling at
 * construction, and hashes them into a root that the designation set records.
 */
package com.ixnovik.roadnetwork.routing.localized;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record LocalizedRoadDesignationLimits(
        int maxAssignments,
        int maxUniqueDesignations,
        int maxCityContextNodeLookups,
        long maxWorkUnits) {
    public static final int BUDGET_VERSION = 1;
    /**
     * 65,536 × 18 = 1,179,648, the same value defaults() passes for maxCityContextNodeLookups.
     */
    public static final int HARD_MAX_CITY_CONTEXT_NODE_LOOKUPS = 65_536 * 18;
    public static final long HARD_MAX_WORK_UNITS = 8_388_608L;
    /**
     * Each int budget must be at least 1 and at most its ceiling, and unique designations may not
     * exceed assignments. maxWorkUnits must lie in 1..8,388,608.
     */
    public LocalizedRoadDesignationLimits(int maxAssignments, int maxUniqueDesignations,
            int maxCityContextNodeLookups, long maxWorkUnits) {
        require(maxAssignments, 65_536, "maxAssignments");
        require(maxUniqueDesignations, 16_384, "maxUniqueDesignations");
        require(maxCityContextNodeLookups, HARD_MAX_CITY_CONTEXT_NODE_LOOKUPS, "maxCityContextNodeLookups");
        if (maxUniqueDesignations > maxAssignments) {
            throw new IllegalArgumentException("unique designation limit exceeds assignment limit");
        }
        if (maxWorkUnits <= 0 || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("invalid maxWorkUnits");
        }
        this.maxAssignments = maxAssignments;
        this.maxUniqueDesignations = maxUniqueDesignations;
        this.maxCityContextNodeLookups = maxCityContextNodeLookups;
        this.maxWorkUnits = maxWorkUnits;
    }

    /**
     * Each default sits at its ceiling, so these are the loosest limits the constructor accepts.
     */
    public static LocalizedRoadDesignationLimits defaults() {
        return new LocalizedRoadDesignationLimits(65_536, 16_384, 65_536 * 18,
                HARD_MAX_WORK_UNITS);
    }

    public String rootSha256() {
        // The version constant is hashed first, so changing it changes the root even when all four
        // limits are the same.
        return new CanonicalSha256("dtc-road-network:localized-road-designation-limits:v1")
                .put((long) BUDGET_VERSION).put(maxAssignments).put(maxUniqueDesignations)
                .put(maxCityContextNodeLookups).put(maxWorkUnits).finish();
    }

    private static void require(int value, int maximum, String name) {
        if (value <= 0 || value > maximum) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }
}
