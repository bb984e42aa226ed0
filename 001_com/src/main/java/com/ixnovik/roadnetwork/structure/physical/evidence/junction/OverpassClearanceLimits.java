/*
 * Caps for an overpass clearance run: eleven non-negative budgets, each bounded by a fixed hard
 * maximum, with defaults() giving the widest allowed set. The compact constructor rejects any
 * value below zero or above its cap, so every instance stays in range. rootSha256() hashes the
 * version and all budgets in a fixed order into one digest for the budget set.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.junction;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record OverpassClearanceLimits(
        int maxPlans,
        int maxJunctions,
        int maxWriteOccurrences,
        int maxPhysicalPlanChunks,
        int maxPhysicalPlanClaims,
        int maxAffectedPhysicalChunks,
        int maxAffectedPhysicalClaims,
        int maxOutputChunks,
        int maxOutputCells,
        int maxCellsPerChunk,
        long maxWorkUnits
) {
    /**
     * Hashed first by rootSha256, so raising it changes every limits digest even when the budgets
     * stay the same.
     */
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_PLANS = 4096;
    public static final int HARD_MAX_JUNCTIONS = 16384;
    public static final int HARD_MAX_WRITE_OCCURRENCES = 1_048_576;
    public static final int HARD_MAX_PHYSICAL_PLAN_CHUNKS = 262_144;
    public static final int HARD_MAX_PHYSICAL_PLAN_CLAIMS = 67_108_864;
    public static final int HARD_MAX_AFFECTED_PHYSICAL_CHUNKS = 262_144;
    public static final int HARD_MAX_AFFECTED_PHYSICAL_CLAIMS = 67_108_864;
    public static final int HARD_MAX_OUTPUT_CHUNKS = 262_144;
    public static final int HARD_MAX_OUTPUT_CELLS = 1_048_576;
    public static final int HARD_MAX_CELLS_PER_CHUNK = 262_144;
    /**
     * Sum of the hard caps for plans, junctions, write occurrences, a 262,144 chunk count,
     * physical claims and output cells: 4,096 + 16,384 + 1,048,576 + 262,144 + 67,108,864 +
     * 1,048,576 = 69,488,640. These are the same six terms the receipt adds up as its workUnits,
     * and addExact throws during class initialization instead of wrapping.
     */
    public static final long HARD_MAX_WORK_UNITS = Math.addExact(
            Math.addExact(Math.addExact(4096L, 16_384L), Math.addExact(1_048_576, 262_144)),
            Math.addExact(67_108_864, 1_048_576));

    public OverpassClearanceLimits {
        require(maxPlans, HARD_MAX_PLANS, "maxPlans");
        require(maxJunctions, HARD_MAX_JUNCTIONS, "maxJunctions");
        require(maxWriteOccurrences, HARD_MAX_WRITE_OCCURRENCES, "maxWriteOccurrences");
        require(maxPhysicalPlanChunks, HARD_MAX_PHYSICAL_PLAN_CHUNKS, "maxPhysicalPlanChunks");
        require(maxPhysicalPlanClaims, HARD_MAX_PHYSICAL_PLAN_CLAIMS, "maxPhysicalPlanClaims");
        require(maxAffectedPhysicalChunks, HARD_MAX_AFFECTED_PHYSICAL_CHUNKS, "maxAffectedPhysicalChunks");
        require(maxAffectedPhysicalClaims, HARD_MAX_AFFECTED_PHYSICAL_CLAIMS, "maxAffectedPhysicalClaims");
        require(maxOutputChunks, HARD_MAX_OUTPUT_CHUNKS, "maxOutputChunks");
        require(maxOutputCells, HARD_MAX_OUTPUT_CELLS, "maxOutputCells");
        require(maxCellsPerChunk, HARD_MAX_CELLS_PER_CHUNK, "maxCellsPerChunk");
        // maxWorkUnits is a long, so it is checked here rather than through require; zero is
        // allowed, as for every other budget.
        if (maxWorkUnits < 0 || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("invalid maxWorkUnits");
        }
    }

    public static OverpassClearanceLimits defaults() {
        return new OverpassClearanceLimits(
                HARD_MAX_PLANS,
                HARD_MAX_JUNCTIONS,
                HARD_MAX_WRITE_OCCURRENCES,
                HARD_MAX_PHYSICAL_PLAN_CHUNKS,
                HARD_MAX_PHYSICAL_PLAN_CLAIMS,
                HARD_MAX_AFFECTED_PHYSICAL_CHUNKS,
                HARD_MAX_AFFECTED_PHYSICAL_CLAIMS,
                HARD_MAX_OUTPUT_CHUNKS,
                HARD_MAX_OUTPUT_CELLS,
                HARD_MAX_CELLS_PER_CHUNK,
                HARD_MAX_WORK_UNITS);
    }

    /**
     * Inputs go in a fixed order after the domain label and version, so reordering or adding a put
     * changes the digest for the same values.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:overpass-clearance-limits:v1").put((long) BUDGET_VERSION)
                .put(maxPlans).put(maxJunctions).put(maxWriteOccurrences)
                .put(maxPhysicalPlanChunks).put(maxPhysicalPlanClaims)
                .put(maxAffectedPhysicalChunks).put(maxAffectedPhysicalClaims)
                .put(maxOutputChunks).put(maxOutputCells).put(maxCellsPerChunk)
                .put(maxWorkUnits).finish();
    }

    /**
     * Shared bound check: accepts 0 through hardLimit inclusive, and names the offending component
     * in the exception message.
     */
    private static void require(int value, int hardLimit, String name) {
        if (value < 0 || value > hardLimit) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }
}
