/*
 * Carries the per-capture budgets for native chunk evidence and fixes their allowed ranges. The
 * constructor accepts each int limit and the aggregate character budget from zero up to its hard
 * maximum, and the work budget from one up to its maximum; anything else throws. defaults() sets
 * every limit to its hard maximum. rootSha256 hashes the budget version and all nine limits, so
 * limits that differ in any value get different roots.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.runtime;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

// Bounds native current-chunk evidence collection.
public record NativeCurrentChunkEvidenceLimits(
        int maxColumns,
        int maxIntervals,
        int maxCells,
        int maxUniqueBlockStates,
        int maxUniqueFluidStates,
        int maxPropertiesPerState,
        int maxStateCharacters,
        long maxAggregateStateCharacters,
        long maxWorkUnits) {

    /**
     * The receipt constructor also checks this value and rejects any other budget version.
     */
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_COLUMNS = 256;
    public static final int HARD_MAX_INTERVALS = 4_096;
    public static final int HARD_MAX_CELLS = 4_096;
    public static final int HARD_MAX_UNIQUE_BLOCK_STATES = 256;
    public static final int HARD_MAX_UNIQUE_FLUID_STATES = 64;
    public static final int HARD_MAX_PROPERTIES_PER_STATE = 32;
    public static final int HARD_MAX_STATE_CHARACTERS = 2_048;
    /**
     * 256 × 1,024 = 262,144 characters across all states.
     */
    public static final long HARD_MAX_AGGREGATE_STATE_CHARACTERS = 256L * 1_024L;
    public static final long HARD_MAX_WORK_UNITS = 500_000L;

    public NativeCurrentChunkEvidenceLimits(
            int maxColumns,
            int maxIntervals,
            int maxCells,
            int maxUniqueBlockStates,
            int maxUniqueFluidStates,
            int maxPropertiesPerState,
            int maxStateCharacters,
            long maxAggregateStateCharacters,
            long maxWorkUnits) {
        // Zero is allowed for every limit except maxWorkUnits, which needs at least one unit. For
        // example, maxCells 4,097 or maxWorkUnits 0 throws.
        if (!within(maxColumns, HARD_MAX_COLUMNS)
                || !within(maxIntervals, HARD_MAX_INTERVALS)
                || !within(maxCells, HARD_MAX_CELLS)
                || !within(maxUniqueBlockStates, HARD_MAX_UNIQUE_BLOCK_STATES)
                || !within(maxUniqueFluidStates, HARD_MAX_UNIQUE_FLUID_STATES)
                || !within(maxPropertiesPerState, HARD_MAX_PROPERTIES_PER_STATE)
                || !within(maxStateCharacters, HARD_MAX_STATE_CHARACTERS)
                || maxAggregateStateCharacters < 0L
                || maxAggregateStateCharacters > HARD_MAX_AGGREGATE_STATE_CHARACTERS
                || maxWorkUnits < 1L
                || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("INVALID_NATIVE_CURRENT_CHUNK_EVIDENCE_LIMITS");
        }
        // Each component is assigned explicitly because this is a full canonical constructor,
        // which must set every one.
        this.maxColumns = maxColumns;
        this.maxIntervals = maxIntervals;
        this.maxCells = maxCells;
        this.maxUniqueBlockStates = maxUniqueBlockStates;
        this.maxUniqueFluidStates = maxUniqueFluidStates;
        this.maxPropertiesPerState = maxPropertiesPerState;
        this.maxStateCharacters = maxStateCharacters;
        this.maxAggregateStateCharacters = maxAggregateStateCharacters;
        this.maxWorkUnits = maxWorkUnits;
    }

    /**
     * Every value sits at its upper bound, so this always passes validation.
     */
    public static NativeCurrentChunkEvidenceLimits defaults() {
        return new NativeCurrentChunkEvidenceLimits(
                HARD_MAX_COLUMNS,
                HARD_MAX_INTERVALS,
                HARD_MAX_CELLS,
                HARD_MAX_UNIQUE_BLOCK_STATES,
                HARD_MAX_UNIQUE_FLUID_STATES,
                HARD_MAX_PROPERTIES_PER_STATE,
                HARD_MAX_STATE_CHARACTERS,
                HARD_MAX_AGGREGATE_STATE_CHARACTERS,
                HARD_MAX_WORK_UNITS);
    }

    public String rootSha256() {
        // The version is hashed first, and the limits follow in component order under a fixed
        // domain label. Changing BUDGET_VERSION therefore also changes every root.
        return new CanonicalSha256(
                "dtc-road-network:native-current-chunk-evidence-limits:v1")
                .put((long) BUDGET_VERSION)
                .put(maxColumns)
                .put(maxIntervals)
                .put(maxCells)
                .put(maxUniqueBlockStates)
                .put(maxUniqueFluidStates)
                .put(maxPropertiesPerState)
                .put(maxStateCharacters)
                .put(maxAggregateStateCharacters)
                .put(maxWorkUnits)
                .finish();
    }

    /**
     * The check is inclusive at both ends, so negative values fail.
     */
    private static boolean within(int value, int upperBound) {
        return value >= 0 && value <= upperBound;
    }
}
