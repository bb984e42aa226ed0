/*
 * Records the counters, work figures and evidence roots of one closed natural-chunk runtime epoch,
 * and seals them with a receipt root computed over those fields. The compact constructor rejects
 * any combination of counts that breaks the callback accounting rules. It checks every root string
 * with CanonicalSha256.isSha256 and recomputes the receipt root through calculateRoot, so a record
 * only exists if its root matches its other fields. The package-private create computes that root
 * first, then passes fixed values for the budget version, the closed flag and the six world-access
 * counters, and the constructor requires those to be 1, true and zero.
 */
package com.ixnovik.roadnetwork.foreign.epoch;

import com.ixnovik.roadnetwork.foreign.NaturalChunkStructureCaptureSetFailure;
import com.ixnovik.roadnetwork.profile.ResourceId;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * Aggregate receipt for a bounded natural-chunk runtime epoch. Counts are
 * validated and the receipt root is recomputed on construction.
 */
public record NaturalChunkRuntimeEpochReceipt(
        int budgetVersion,
        NaturalChunkRuntimeEpochFailure outcome,
        NaturalChunkStructureCaptureSetFailure captureSetOutcome,
        boolean explicitlyClosed,
        int submittedCallbacks,
        int provenanceCallbacks,
        int uniqueCallbacks,
        int identicalReplays,
        int conflictingReplays,
        int rejectedCallbacks,
        int successfulResultCallbacks,
        int failedResultCallbacks,
        int successfulUniqueCallbacks,
        int failedUniqueCallbacks,
        long recordWorkUnits,
        long captureSetWorkReservation,
        long captureSetActualWorkUnits,
        long workUnits,
        int worldReads,
        int neighbourChunkAccesses,
        int chunkTickets,
        int locateCalls,
        int registryLookups,
        int worldWrites,
        long epochOrdinal,
        String dimension,
        String runtimeSessionLabelRootSha256,
        String worldScopeRootSha256,
        String startLimitsRootSha256,
        String limitsRootSha256,
        String captureSetLimitsRootSha256,
        String epochRootSha256,
        String callbackLedgerRootSha256,
        String callbackProvenanceRootSha256,
        String captureSetSemanticRootSha256,
        String captureSetProvenanceRootSha256,
        String terminalEvidenceRootSha256,
        String receiptRootSha256) {
    public NaturalChunkRuntimeEpochReceipt {
        Objects.requireNonNull(outcome, "outcome");
        Objects.requireNonNull(captureSetOutcome, "captureSetOutcome");
        // The result is discarded; the call is made only so that any exception ResourceId.of
        // raises for the dimension string aborts construction.
        ResourceId.of(dimension);
        // Every submitted callback must fall into exactly one of four groups: unique, identical
        // replay, conflicting replay or rejected. For example, 10 submitted can be 6 unique, 3
        // identical, 0 conflicting and 1 rejected. Successful plus failed results may be fewer
        // than submitted, but the successful and failed unique counts must add up to exactly
        // uniqueCallbacks. workUnits must cover the record work plus the whole capture-set
        // reservation, not just the actual work. With record 40, reservation 100 and actual 70, at
        // least 140 is required. All six world-access counters must be zero.
        if (budgetVersion != 1 || !explicitlyClosed || epochOrdinal < 0L
                || submittedCallbacks < 0 || provenanceCallbacks < 0
                || provenanceCallbacks > submittedCallbacks
                || uniqueCallbacks < 0 || uniqueCallbacks > provenanceCallbacks
                || identicalReplays < 0 || conflictingReplays < 0
                || rejectedCallbacks < 0 || uniqueCallbacks + identicalReplays
                        + conflictingReplays + rejectedCallbacks != submittedCallbacks
                || successfulResultCallbacks < 0 || failedResultCallbacks < 0
                || successfulResultCallbacks + failedResultCallbacks > submittedCallbacks
                || successfulUniqueCallbacks < 0 || failedUniqueCallbacks < 0
                || successfulUniqueCallbacks + failedUniqueCallbacks != uniqueCallbacks
                || recordWorkUnits < 0L || captureSetWorkReservation < 0L
                || captureSetActualWorkUnits < 0L
                || captureSetActualWorkUnits > captureSetWorkReservation
                || workUnits < recordWorkUnits + captureSetWorkReservation
                || worldReads != 0 || neighbourChunkAccesses != 0
                || chunkTickets != 0 || locateCalls != 0 || registryLookups != 0
                || worldWrites != 0) {
            throw new IllegalArgumentException("INVALID_NATURAL_CHUNK_RUNTIME_EPOCH_RECEIPT_COUNTS");
        }
        // A NONE outcome also needs a NONE capture-set outcome and provenance for every
        // submission. Submissions may split only into unique callbacks and identical replays, and
        // every result and every unique callback must be successful. For example, 10 submitted, 7
        // unique, 3 identical and 10 successful results is accepted, while any failed or rejected
        // callback is not.
        if (outcome == NaturalChunkRuntimeEpochFailure.NONE
                && (captureSetOutcome != NaturalChunkStructureCaptureSetFailure.NONE
                || provenanceCallbacks != submittedCallbacks
                || uniqueCallbacks + identicalReplays != submittedCallbacks
                || conflictingReplays != 0
                || rejectedCallbacks != 0
                || successfulResultCallbacks != submittedCallbacks
                || failedResultCallbacks != 0
                || successfulUniqueCallbacks != uniqueCallbacks
                || failedUniqueCallbacks != 0)) {
            throw new IllegalArgumentException("INCOMPLETE_SUCCESSFUL_NATURAL_CHUNK_RUNTIME_EPOCH");
        }
        // The receipt root is format-checked here as well. A malformed value therefore fails with
        // the root-format error before the mismatch comparison is reached.
        requireRoot(runtimeSessionLabelRootSha256);
        requireRoot(worldScopeRootSha256);
        requireRoot(startLimitsRootSha256);
        requireRoot(limitsRootSha256);
        requireRoot(captureSetLimitsRootSha256);
        requireRoot(epochRootSha256);
        requireRoot(callbackLedgerRootSha256);
        requireRoot(callbackProvenanceRootSha256);
        requireRoot(captureSetSemanticRootSha256);
        requireRoot(captureSetProvenanceRootSha256);
        requireRoot(terminalEvidenceRootSha256);
        requireRoot(receiptRootSha256);
        // The receipt root is not an input to its own hash. Changing any hashed field without
        // recomputing the root makes construction fail with ROOT_MISMATCH.
        String expected = calculateRoot(
                outcome, captureSetOutcome, submittedCallbacks, provenanceCallbacks,
                uniqueCallbacks, identicalReplays, conflictingReplays, rejectedCallbacks,
                successfulResultCallbacks, failedResultCallbacks,
                successfulUniqueCallbacks, failedUniqueCallbacks,
                recordWorkUnits, captureSetWorkReservation,
                captureSetActualWorkUnits, workUnits, epochOrdinal, dimension,
                runtimeSessionLabelRootSha256, worldScopeRootSha256,
                startLimitsRootSha256, limitsRootSha256,
                captureSetLimitsRootSha256, epochRootSha256,
                callbackLedgerRootSha256, callbackProvenanceRootSha256,
                captureSetSemanticRootSha256, captureSetProvenanceRootSha256,
                terminalEvidenceRootSha256);
        if (!expected.equals(receiptRootSha256)) {
            throw new IllegalArgumentException("NATURAL_CHUNK_RUNTIME_EPOCH_RECEIPT_ROOT_MISMATCH");
        }
    }

    /**
     * Computes the root from the given fields and leaves every validation to the constructor.
     * Inconsistent counts or malformed roots therefore still throw, from the constructor.
     */
    static NaturalChunkRuntimeEpochReceipt create(
            NaturalChunkRuntimeEpochFailure outcome,
            NaturalChunkStructureCaptureSetFailure captureSetOutcome,
            int submittedCallbacks,
            int provenanceCallbacks,
            int uniqueCallbacks,
            int identicalReplays,
            int conflictingReplays,
            int rejectedCallbacks,
            int successfulResultCallbacks,
            int failedResultCallbacks,
            int successfulUniqueCallbacks,
            int failedUniqueCallbacks,
            long recordWorkUnits,
            long captureSetWorkReservation,
            long captureSetActualWorkUnits,
            long workUnits,
            long epochOrdinal,
            String dimension,
            String runtimeSessionLabelRootSha256,
            String worldScopeRootSha256,
            String startLimitsRootSha256,
            String limitsRootSha256,
            String captureSetLimitsRootSha256,
            String epochRootSha256,
            String callbackLedgerRootSha256,
            String callbackProvenanceRootSha256,
            String captureSetSemanticRootSha256,
            String captureSetProvenanceRootSha256,
            String terminalEvidenceRootSha256) {
        String root = calculateRoot(outcome, captureSetOutcome, submittedCallbacks,
                provenanceCallbacks, uniqueCallbacks, identicalReplays,
                conflictingReplays, rejectedCallbacks, successfulResultCallbacks,
                failedResultCallbacks, successfulUniqueCallbacks, failedUniqueCallbacks,
                recordWorkUnits, captureSetWorkReservation, captureSetActualWorkUnits,
                workUnits, epochOrdinal, dimension, runtimeSessionLabelRootSha256,
                worldScopeRootSha256, startLimitsRootSha256, limitsRootSha256,
                captureSetLimitsRootSha256, epochRootSha256,
                callbackLedgerRootSha256, callbackProvenanceRootSha256,
                captureSetSemanticRootSha256, captureSetProvenanceRootSha256,
                terminalEvidenceRootSha256);
        // The six zeros fill worldReads, neighbourChunkAccesses, chunkTickets, locateCalls,
        // registryLookups and worldWrites, in that order.
        return new NaturalChunkRuntimeEpochReceipt(1, outcome, captureSetOutcome, true,
                submittedCallbacks, provenanceCallbacks, uniqueCallbacks, identicalReplays,
                conflictingReplays, rejectedCallbacks, successfulResultCallbacks,
                failedResultCallbacks, successfulUniqueCallbacks, failedUniqueCallbacks,
                recordWorkUnits, captureSetWorkReservation,
                captureSetActualWorkUnits, workUnits, 0, 0, 0, 0, 0, 0, epochOrdinal,
                dimension, runtimeSessionLabelRootSha256, worldScopeRootSha256,
                startLimitsRootSha256, limitsRootSha256, captureSetLimitsRootSha256,
                epochRootSha256, callbackLedgerRootSha256,
                callbackProvenanceRootSha256, captureSetSemanticRootSha256,
                captureSetProvenanceRootSha256, terminalEvidenceRootSha256, root);
    }

    /**
     * Hashes a domain tag, then each field in a fixed order. The budget version, the closed flag
     * and the six access counters are hashed as the constants 1L, true and 0L rather than read
     * from parameters; this matches stored fields only because the constructor forces those
     * values. Enums contribute their name(), so renaming a constant, reordering the puts or adding
     * a field changes every root. Roots computed before and after such a change would then no
     * longer match.
     */
    private static String calculateRoot(
            NaturalChunkRuntimeEpochFailure outcome,
            NaturalChunkStructureCaptureSetFailure captureSetOutcome,
            int submittedCallbacks,
            int provenanceCallbacks,
            int uniqueCallbacks,
            int identicalReplays,
            int conflictingReplays,
            int rejectedCallbacks,
            int successfulResultCallbacks,
            int failedResultCallbacks,
            int successfulUniqueCallbacks,
            int failedUniqueCallbacks,
            long recordWorkUnits,
            long captureSetWorkReservation,
            long captureSetActualWorkUnits,
            long workUnits,
            long epochOrdinal,
            String dimension,
            String runtimeSessionLabelRootSha256,
            String worldScopeRootSha256,
            String startLimitsRootSha256,
            String limitsRootSha256,
            String captureSetLimitsRootSha256,
            String epochRootSha256,
            String callbackLedgerRootSha256,
            String callbackProvenanceRootSha256,
            String captureSetSemanticRootSha256,
            String captureSetProvenanceRootSha256,
            String terminalEvidenceRootSha256) {
        return new CanonicalSha256("dtc-road-network:natural-chunk-runtime-epoch-receipt:v1")
                .put(1L).put(outcome.name()).put(captureSetOutcome.name()).put(true)
                .put(submittedCallbacks).put(provenanceCallbacks)
                .put(uniqueCallbacks).put(identicalReplays).put(conflictingReplays)
                .put(rejectedCallbacks).put(successfulResultCallbacks)
                .put(failedResultCallbacks).put(successfulUniqueCallbacks)
                .put(failedUniqueCallbacks).put(recordWorkUnits)
                .put(captureSetWorkReservation).put(captureSetActualWorkUnits)
                .put(workUnits).put(0L).put(0L).put(0L).put(0L).put(0L).put(0L)
                .put(epochOrdinal).put(dimension)
                .put(runtimeSessionLabelRootSha256).put(worldScopeRootSha256)
                .put(startLimitsRootSha256).put(limitsRootSha256)
                .put(captureSetLimitsRootSha256).put(epochRootSha256)
                .put(callbackLedgerRootSha256).put(callbackProvenanceRootSha256)
                .put(captureSetSemanticRootSha256).put(captureSetProvenanceRootSha256)
                .put(terminalEvidenceRootSha256).finish();
    }

    /**
     * All twelve root fields share this one error code, so the message does not say which root was
     * malformed.
     */
    private static void requireRoot(String root) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException("INVALID_NATURAL_CHUNK_RUNTIME_EPOCH_ROOT");
        }
    }
}
