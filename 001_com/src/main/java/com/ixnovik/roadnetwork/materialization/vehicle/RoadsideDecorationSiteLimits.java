/*
 * Caller-chosen caps for decoration-site preparation, each checked on construction against a fixed
 * hard ceiling. The record also supplies default values and a digest that covers both the ceilings
 * and the chosen caps.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record RoadsideDecorationSiteLimits(
        int maxPlacements,
        int maxPlacementCells,
        int maxRequirements,
        int maxPurposeAssignments,
        int maxUniqueCells,
        int maxChunks,
        int maxRequirementsPerChunk,
        long maxWorkUnits
) {
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_PLACEMENTS = 50_000;
    public static final int HARD_MAX_PLACEMENT_CELLS = 1_000_000;
    /**
     * 1,000,000 × 2 = 2,000,000 requirements, and 1,000,000 × 8 = 8,000,000 purpose assignments
     * below. multiplyExact would throw during class initialisation rather than wrap if a product
     * overflowed an int.
     */
    public static final int HARD_MAX_REQUIREMENTS = Math.multiplyExact(
            HARD_MAX_PLACEMENT_CELLS,
            2
    );
    public static final int HARD_MAX_PURPOSE_ASSIGNMENTS = Math.multiplyExact(
            HARD_MAX_PLACEMENT_CELLS,
            8
    );
    /**
     * Unique cells and requirements per chunk share the 2,000,000 requirement ceiling.
     */
    public static final int HARD_MAX_UNIQUE_CELLS = HARD_MAX_REQUIREMENTS;
    public static final int HARD_MAX_CHUNKS = 250_000;
    public static final int HARD_MAX_REQUIREMENTS_PER_CHUNK = HARD_MAX_REQUIREMENTS;
    public static final long HARD_MAX_WORK_UNITS = 96_000_000L;

    /**
     * Each int component is reassigned to the value requireBetween returns, which is the input
     * unchanged once it passes. Zero is accepted for every cap.
     */
    public RoadsideDecorationSiteLimits {
        maxPlacements = requireBetween(maxPlacements, 0, HARD_MAX_PLACEMENTS, "maxPlacements");
        maxPlacementCells = requireBetween(maxPlacementCells, 0, HARD_MAX_PLACEMENT_CELLS, "maxPlacementCells");
        maxRequirements = requireBetween(maxRequirements, 0, HARD_MAX_REQUIREMENTS, "maxRequirements");
        maxPurposeAssignments = requireBetween(
                maxPurposeAssignments,
                0,
                HARD_MAX_PURPOSE_ASSIGNMENTS,
                "maxPurposeAssignments"
        );
        maxUniqueCells = requireBetween(maxUniqueCells, 0, HARD_MAX_UNIQUE_CELLS, "maxUniqueCells");
        maxChunks = requireBetween(maxChunks, 0, HARD_MAX_CHUNKS, "maxChunks");
        maxRequirementsPerChunk = requireBetween(
                maxRequirementsPerChunk,
                0,
                HARD_MAX_REQUIREMENTS_PER_CHUNK,
                "maxRequirementsPerChunk"
        );
        // The long work-unit cap is checked inline, inclusive from 0 to 96,000,000.
        if (maxWorkUnits < 0L || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("invalid maxWorkUnits");
        }
    }

    /**
     * Every default lies within its ceiling; for example, 24,000,000 work units is a quarter of
     * the 96,000,000 ceiling.
     */
    public static RoadsideDecorationSiteLimits defaults() {
        return new RoadsideDecorationSiteLimits(10_000, 250_000, 500_000, 2_000_000, 500_000, 50_000, 65_536, 24_000_000L);
    }

    /**
     * The hard ceilings and the budget version are hashed along with the instance values. Changing
     * any ceiling constant therefore changes the root even when every chosen cap stays the same.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:roadside-decoration-site-limits:v1")
                .put(BUDGET_VERSION)
                .put(HARD_MAX_PLACEMENTS)
                .put(HARD_MAX_PLACEMENT_CELLS)
                .put(HARD_MAX_REQUIREMENTS)
                .put(HARD_MAX_PURPOSE_ASSIGNMENTS)
                .put(HARD_MAX_UNIQUE_CELLS)
                .put(HARD_MAX_CHUNKS)
                .put(HARD_MAX_REQUIREMENTS_PER_CHUNK)
                .put(HARD_MAX_WORK_UNITS)
                .put(maxPlacements)
                .put(maxPlacementCells)
                .put(maxRequirements)
                .put(maxPurposeAssignments)
                .put(maxUniqueCells)
                .put(maxChunks)
                .put(maxRequirementsPerChunk)
                .put(maxWorkUnits)
                .finish();
    }

    /**
     * Both bounds are inclusive, so value == maximum passes.
     */
    private static int requireBetween(int value, int minimum, int maximum, String name) {
        if (value < minimum || value > maximum) {
            throw new IllegalArgumentException("invalid " + name);
        }
        return value;
    }
}
