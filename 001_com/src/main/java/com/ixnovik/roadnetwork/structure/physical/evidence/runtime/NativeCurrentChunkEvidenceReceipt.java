/*
 * Records counters and hash roots for one native capture or revalidation, and makes every instance
 * check itself. The compact constructor enforces versions, counter ranges, the tick floor of -1,
 * phase rules, dimension syntax and SHA-256 shape for every root. Its last check is that
 * rootSha256 equals the hash recomputed from all the other components. create clamps each counter
 * into the range zero to one past its hard limit, computes the root from the clamped values, and
 * then runs the constructor. Both paths call calculateRoot, so they hash the same fields in the
 * same order.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

// Counter-only provenance for one native capture or revalidation.
// Totals saturate one above their hard limit.
public record NativeCurrentChunkEvidenceReceipt(
        int formatVersion,
        int budgetVersion,
        Phase phase,
        long epochOrdinal,
        int captureTick,
        int useTick,
        int columnsDemanded,
        int intervalsDemanded,
        int cellsDemanded,
        int cellsObserved,
        int uniqueBlockStates,
        int uniqueFluidStates,
        long stateCharacters,
        long workUnits,
        boolean callbackEntered,
        boolean callbackCompleted,
        NativeCurrentChunkEvidenceFailure outcome,
        String dimension,
        ChunkKey chunk,
        String worldAuthorityRootSha256,
        String demandRootSha256,
        String sliceRootSha256,
        String captureFactsRootSha256,
        String observedFactsRootSha256,
        String pendingRootSha256,
        String limitsRootSha256,
        String rootSha256) {

    public static final int FORMAT_VERSION = 1;
    /**
     * This value matches requireDimension's namespace:path pattern.
     */
    static final String UNKNOWN_DIMENSION = "b7_roads:unknown";
    static final String UNAVAILABLE_ROOT = new CanonicalSha256(
            "dtc-road-network:unavailable-native-current-chunk-evidence:v1").finish();

    /**
     * The name, not the ordinal, goes into the root hash.
     */
    public enum Phase {
        CAPTURE,
        REVALIDATION
    }

    /**
     * The counter checks come first. Each counter may reach its hard limit plus one, so
     * cellsDemanded can go up to 4,097. Ticks may be -1 but no lower.
     */
    public NativeCurrentChunkEvidenceReceipt {
        if (formatVersion != FORMAT_VERSION || budgetVersion != NativeCurrentChunkEvidenceLimits.BUDGET_VERSION
                || epochOrdinal < 0L
                || captureTick < -1 || useTick < -1
                || !isBounded(columnsDemanded, NativeCurrentChunkEvidenceLimits.HARD_MAX_COLUMNS)
                || !isBounded(intervalsDemanded, NativeCurrentChunkEvidenceLimits.HARD_MAX_INTERVALS)
                || !isBounded(cellsDemanded, NativeCurrentChunkEvidenceLimits.HARD_MAX_CELLS)
                || !isBounded(cellsObserved, NativeCurrentChunkEvidenceLimits.HARD_MAX_CELLS)
                || !isBounded(uniqueBlockStates, NativeCurrentChunkEvidenceLimits.HARD_MAX_UNIQUE_BLOCK_STATES)
                || !isBounded(uniqueFluidStates, NativeCurrentChunkEvidenceLimits.HARD_MAX_UNIQUE_FLUID_STATES)
                || !isBounded(stateCharacters, NativeCurrentChunkEvidenceLimits.HARD_MAX_AGGREGATE_STATE_CHARACTERS)
                || !isBounded(workUnits, NativeCurrentChunkEvidenceLimits.HARD_MAX_WORK_UNITS)
                || callbackCompleted && !callbackEntered) {
            throw new IllegalArgumentException("INVALID_NATIVE_CURRENT_CHUNK_EVIDENCE_RECEIPT_COUNTS");
        }
        Objects.requireNonNull(phase, "phase");
        // The null checks follow the numeric checks, so a record with bad counts and a null phase
        // reports the count error first.
        Objects.requireNonNull(outcome, "outcome");
        dimension = requireDimension(dimension);
        Objects.requireNonNull(chunk, "chunk");
        // rootSha256 itself is in this list, so a malformed root fails here, before the recomputed
        // comparison.
        for (String root : new String[]{worldAuthorityRootSha256, demandRootSha256, sliceRootSha256,
                captureFactsRootSha256, observedFactsRootSha256, pendingRootSha256, limitsRootSha256, rootSha256}) {
            if (!CanonicalSha256.isSha256(root)) {
                throw new IllegalArgumentException("INVALID_NATIVE_CURRENT_CHUNK_EVIDENCE_RECEIPT_ROOT");
            }
        }
        // && binds tighter than ||, so this reads as three cases. A CAPTURE receipt must have
        // useTick -1 and neither callback flag. A REVALIDATION whose callback was entered needs a
        // useTick of zero or more. Outcome NONE needs cellsObserved equal to cellsDemanded, and a
        // REVALIDATION also needs a useTick of zero or more and a completed callback. Example:
        // REVALIDATION, NONE, cells 10 and 10, useTick 5, callbackCompleted false throws.
        if (phase == Phase.CAPTURE
                && (useTick != -1 || callbackEntered || callbackCompleted)
                || phase == Phase.REVALIDATION && callbackEntered && useTick < 0
                || outcome == NativeCurrentChunkEvidenceFailure.NONE
                && (cellsObserved != cellsDemanded
                || phase == Phase.REVALIDATION
                && (useTick < 0 || !callbackCompleted))) {
            throw new IllegalArgumentException("INCOMPLETE_NATIVE_CURRENT_CHUNK_EVIDENCE_RECEIPT");
        }
        // The root is recomputed from the components as stored. A receipt built directly with any
        // changed field, or with a root made from other values, is rejected.
        if (!calculateRoot(phase, epochOrdinal, captureTick, useTick, columnsDemanded, intervalsDemanded,
                cellsDemanded, cellsObserved, uniqueBlockStates, uniqueFluidStates, stateCharacters, workUnits,
                callbackEntered, callbackCompleted, outcome, dimension, chunk, worldAuthorityRootSha256,
                demandRootSha256, sliceRootSha256, captureFactsRootSha256, observedFactsRootSha256,
                pendingRootSha256, limitsRootSha256).equals(rootSha256)) {
            throw new IllegalArgumentException("NATIVE_CURRENT_CHUNK_EVIDENCE_RECEIPT_ROOT_MISMATCH");
        }
    }

    /**
     * Unlike the constructor, create accepts counters of any size and clamps them instead of
     * rejecting them, so oversized totals saturate rather than fail.
     */
    static NativeCurrentChunkEvidenceReceipt create(
            Phase phase,
            long epochOrdinal,
            int captureTick,
            int useTick,
            int columnsDemanded,
            int intervalsDemanded,
            int cellsDemanded,
            int cellsObserved,
            int uniqueBlockStates,
            int uniqueFluidStates,
            long stateCharacters,
            long workUnits,
            boolean callbackEntered,
            boolean callbackCompleted,
            NativeCurrentChunkEvidenceFailure outcome,
            String dimension,
            ChunkKey chunk,
            String worldAuthorityRootSha256,
            String demandRootSha256,
            String sliceRootSha256,
            String captureFactsRootSha256,
            String observedFactsRootSha256,
            String pendingRootSha256,
            String limitsRootSha256) {
        // Each counter is clamped to [0, max + 1]. cellsDemanded 10,000 becomes 4,097, -3 becomes
        // 0, and 200 stays 200, so 4,097 covers every demand above the 4,096 limit.
        int boundedColumns = bounded(columnsDemanded, NativeCurrentChunkEvidenceLimits.HARD_MAX_COLUMNS);
        int boundedIntervals = bounded(intervalsDemanded, NativeCurrentChunkEvidenceLimits.HARD_MAX_INTERVALS);
        int boundedCells = bounded(cellsDemanded, NativeCurrentChunkEvidenceLimits.HARD_MAX_CELLS);
        int boundedObserved = bounded(cellsObserved, NativeCurrentChunkEvidenceLimits.HARD_MAX_CELLS);
        int boundedBlockStates = bounded(uniqueBlockStates, NativeCurrentChunkEvidenceLimits.HARD_MAX_UNIQUE_BLOCK_STATES);
        int boundedFluidStates = bounded(uniqueFluidStates, NativeCurrentChunkEvidenceLimits.HARD_MAX_UNIQUE_FLUID_STATES);
        long boundedStateCharacters = bounded(stateCharacters, NativeCurrentChunkEvidenceLimits.HARD_MAX_AGGREGATE_STATE_CHARACTERS);
        long boundedWorkUnits = bounded(workUnits, NativeCurrentChunkEvidenceLimits.HARD_MAX_WORK_UNITS);
        // The root is computed from the clamped values, the same ones that get stored, so the
        // constructor's recomputation gives an equal string.
        String rootSha256 = calculateRoot(phase, epochOrdinal, captureTick, useTick, boundedColumns,
                boundedIntervals, boundedCells, boundedObserved, boundedBlockStates, boundedFluidStates,
                boundedStateCharacters, boundedWorkUnits, callbackEntered, callbackCompleted, outcome, dimension,
                chunk, worldAuthorityRootSha256, demandRootSha256, sliceRootSha256, captureFactsRootSha256,
                observedFactsRootSha256, pendingRootSha256, limitsRootSha256);
        // The version components come from the constants, which the constructor requires.
        return new NativeCurrentChunkEvidenceReceipt(FORMAT_VERSION,
                NativeCurrentChunkEvidenceLimits.BUDGET_VERSION, phase, epochOrdinal, captureTick, useTick,
                boundedColumns, boundedIntervals, boundedCells, boundedObserved, boundedBlockStates,
                boundedFluidStates, boundedStateCharacters, boundedWorkUnits, callbackEntered, callbackCompleted,
                outcome, dimension, chunk, worldAuthorityRootSha256, demandRootSha256, sliceRootSha256,
                captureFactsRootSha256, observedFactsRootSha256, pendingRootSha256, limitsRootSha256, rootSha256);
    }

    private static String calculateRoot(
            Phase phase,
            long epochOrdinal,
            int captureTick,
            int useTick,
            int columnsDemanded,
            int intervalsDemanded,
            int cellsDemanded,
            int cellsObserved,
            int uniqueBlockStates,
            int uniqueFluidStates,
            long stateCharacters,
            long workUnits,
            boolean callbackEntered,
            boolean callbackCompleted,
            NativeCurrentChunkEvidenceFailure outcome,
            String dimension,
            ChunkKey chunk,
            String worldAuthorityRootSha256,
            String demandRootSha256,
            String sliceRootSha256,
            String captureFactsRootSha256,
            String observedFactsRootSha256,
            String pendingRootSha256,
            String limitsRootSha256) {
        // The feed order is fixed: versions, phase name, epoch, ticks, counters, callback flags,
        // outcome name, dimension, chunk x then z, then the seven input roots. Reordering these
        // puts, or renaming a Phase or failure constant, changes the roots of the receipts that
        // use it.
        return new CanonicalSha256(
                "dtc-road-network:native-current-chunk-evidence-receipt:v1")
                .put((long) FORMAT_VERSION)
                .put((long) NativeCurrentChunkEvidenceLimits.BUDGET_VERSION)
                .put(phase.name())
                .put(epochOrdinal)
                .put(captureTick)
                .put(useTick)
                .put(columnsDemanded)
                .put(intervalsDemanded)
                .put(cellsDemanded)
                .put(cellsObserved)
                .put(uniqueBlockStates)
                .put(uniqueFluidStates)
                .put(stateCharacters)
                .put(workUnits)
                .put(callbackEntered)
                .put(callbackCompleted)
                .put(outcome.name())
                .put(dimension)
                .put(chunk.x())
                .put(chunk.z())
                .put(worldAuthorityRootSha256)
                .put(demandRootSha256)
                .put(sliceRootSha256)
                .put(captureFactsRootSha256)
                .put(observedFactsRootSha256)
                .put(pendingRootSha256)
                .put(limitsRootSha256)
                .finish();
    }

    /**
     * Math.addExact would throw only for a maximum of Integer.MAX_VALUE, and the hard limits
     * passed here are far smaller.
     */
    private static int bounded(int value, int maximum) {
        return Math.min(Math.max(value, 0), Math.addExact(maximum, 1));
    }

    private static long bounded(long value, long maximum) {
        return Math.min(Math.max(value, 0L), Math.addExact(maximum, 1L));
    }

    /**
     * This uses the same max + 1 ceiling as bounded, so every clamped value passes.
     */
    private static boolean isBounded(int value, int maximum) {
        return value >= 0 && value <= Math.addExact(maximum, 1);
    }

    private static boolean isBounded(long value, long maximum) {
        return value >= 0L && value <= Math.addExact(maximum, 1L);
    }

    private static String requireDimension(String dimension) {
        // The dimension must be lowercase namespace:path made of letters, digits, _ . and -, with
        // / also allowed after the colon, and at most 256 characters. For example,
        // b7_roads:unknown passes, but B7:Roads or a name without a colon fails.
        if (dimension == null || dimension.length() > 256 || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("INVALID_NATIVE_CURRENT_CHUNK_EVIDENCE_DIMENSION");
        }
        return dimension;
    }
}
