/*
 * Holds the budgets for one evaluation of physical evidence rules, each checked to lie between
 * zero and a fixed hard ceiling. defaults sets every budget to its ceiling. rootSha256 hashes the
 * budget version, all six ceilings and all six chosen budgets. A change to either a ceiling or a
 * budget therefore gives a different root.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record PhysicalEvidenceRulesLimits(int maxPlanWrites, int maxChunks, int maxColumns, int maxCells,
        long maxPurposeAssignments, long maxWork) {
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_PLAN_WRITES = 4_000_000;
    public static final int HARD_MAX_CHUNKS = 512;
    public static final int HARD_MAX_COLUMNS = 131_072;
    public static final int HARD_MAX_CELLS = 4_000_000;
    /**
     * 4,000,000 writes times 14 gives 56,000,000. multiplyExact would throw during class
     * initialisation instead of wrapping if these factors ever grew past the long range.
     */
    public static final long HARD_MAX_PURPOSE_ASSIGNMENTS =
            Math.multiplyExact((long) HARD_MAX_PLAN_WRITES, 14L);
    /**
     * 20 times 4,000,000 gives 80,000,000.
     */
    public static final long HARD_MAX_WORK = 20L * HARD_MAX_PLAN_WRITES;

    public PhysicalEvidenceRulesLimits {
        require(maxPlanWrites, HARD_MAX_PLAN_WRITES, "maxPlanWrites");
        require(maxChunks, HARD_MAX_CHUNKS, "maxChunks");
        require(maxColumns, HARD_MAX_COLUMNS, "maxColumns");
        require(maxCells, HARD_MAX_CELLS, "maxCells");
        require(maxPurposeAssignments, HARD_MAX_PURPOSE_ASSIGNMENTS, "maxPurposeAssignments");
        require(maxWork, HARD_MAX_WORK, "maxWork");
    }

    public static PhysicalEvidenceRulesLimits defaults() {
        return new PhysicalEvidenceRulesLimits(HARD_MAX_PLAN_WRITES, HARD_MAX_CHUNKS, HARD_MAX_COLUMNS,
                HARD_MAX_CELLS, HARD_MAX_PURPOSE_ASSIGNMENTS, HARD_MAX_WORK);
    }

    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:physical-evidence-rules-limits:v1")
                .put((long) BUDGET_VERSION).put((long) HARD_MAX_PLAN_WRITES).put((long) HARD_MAX_CHUNKS)
                .put((long) HARD_MAX_COLUMNS).put((long) HARD_MAX_CELLS).put(HARD_MAX_PURPOSE_ASSIGNMENTS)
                .put(HARD_MAX_WORK)
                .put(maxPlanWrites).put(maxChunks).put(maxColumns).put(maxCells)
                .put(maxPurposeAssignments).put(maxWork).finish();
    }

    /**
     * Ints widen to long, so one check serves all six fields. Zero is allowed, and a negative or
     * above-ceiling value throws with the field's name.
     */
    private static void require(long value, long ceiling, String name) {
        if (value < 0 || value > ceiling)
            throw new IllegalArgumentException("PHYSICAL_EVIDENCE_RULES_LIMIT_OUT_OF_RANGE: " + name);
    }
}
