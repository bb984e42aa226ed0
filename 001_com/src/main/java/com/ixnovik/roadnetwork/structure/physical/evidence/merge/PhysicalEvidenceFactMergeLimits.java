/*
 * Bounds a merge with caps on cells, total state-text characters and work units, checks each
 * against a fixed hard ceiling, and derives a SHA-256 root from the caps together with those
 * ceilings.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.merge;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Cell, state-text and work budgets for a merge. */
public record PhysicalEvidenceFactMergeLimits(
        int maxCells,
        long maxAggregateStateCharacters,
        long maxWorkUnits
) {
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_CELLS = 4096;
    /**
     * 1L << 18 is 262,144 characters.
     */
    public static final long HARD_MAX_AGGREGATE_STATE_CHARACTERS = 1L << 18;
    public static final long HARD_MAX_WORK_UNITS = 8000000L;

    /**
     * Zero is accepted for cells and state characters, but work units must be at least 1; any
     * value above its ceiling is rejected with the same error code.
     */
    public PhysicalEvidenceFactMergeLimits {
        if (maxCells < 0 || maxCells > HARD_MAX_CELLS) {
            throw new IllegalArgumentException("PHYSICAL_EVIDENCE_FACT_MERGE_LIMIT_OUT_OF_RANGE");
        }
        if (maxAggregateStateCharacters < 0 || maxAggregateStateCharacters > HARD_MAX_AGGREGATE_STATE_CHARACTERS) {
            throw new IllegalArgumentException("PHYSICAL_EVIDENCE_FACT_MERGE_LIMIT_OUT_OF_RANGE");
        }
        if (maxWorkUnits < 1 || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("PHYSICAL_EVIDENCE_FACT_MERGE_LIMIT_OUT_OF_RANGE");
        }
    }

    /**
     * Every cap at its ceiling, the most permissive limits the constructor allows.
     */
    public static PhysicalEvidenceFactMergeLimits defaults() {
        return new PhysicalEvidenceFactMergeLimits(
                HARD_MAX_CELLS,
                HARD_MAX_AGGREGATE_STATE_CHARACTERS,
                HARD_MAX_WORK_UNITS);
    }

    public String rootSha256() {
        // The budget version and ceilings are hashed ahead of the chosen caps, so the root also
        // depends on them.
        return new CanonicalSha256("dtc-road-network:physical-evidence-fact-merge-limits:v1")
                .put((long) BUDGET_VERSION).put((long) HARD_MAX_CELLS)
                .put(HARD_MAX_AGGREGATE_STATE_CHARACTERS).put(HARD_MAX_WORK_UNITS)
                .put(maxCells).put(maxAggregateStateCharacters).put(maxWorkUnits)
                .finish();
    }
}
