/*
 * Records one compile call: input counts, how many items were examined, the expanded output
 * totals, reserved and spent work, the outcome and three SHA-256 roots. The constructor enforces
 * that counts are non-negative, examined counts and prepared attempts never exceed the inputs,
 * work never exceeds the reservation, and each root is a valid SHA-256. A rejected outcome must
 * carry zero outputs and the empty attempt-index root. rootSha256 digests every component in
 * declaration order under a fixed domain label.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.blockstate.schedule;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * Digest-bound exhaustive accounting for one schedule-compiler invocation.
 *
 * <p>The record carries no registry/resolution/write counters; the matching accessors always
 * report zero for pure scheduling.</p>
 */
public record ViewpointBlockStateProbeScheduleReceipt(
    int inputRequirements,
    int inputPaletteKeys,
    int inputCandidateReferences,
    int requirementsExamined,
    int paletteKeysExamined,
    int candidateReferencesExamined,
    int groupAttemptsPrepared,
    long expandedFormCandidateProbes,
    long stateCharacters,
    long reservedWorkUnits,
    long workUnits,
    ViewpointBlockStateProbeScheduleFailure outcome,
    String sourceDemandRootSha256,
    String limitsRootSha256,
    String attemptIndexRootSha256
) {
    /**
     * Bounds apply in every outcome; the rejected-output rule follows once the roots are confirmed
     * well formed.
     */
    public ViewpointBlockStateProbeScheduleReceipt {
        if (
            inputRequirements < 0
            || inputPaletteKeys < 0
            || inputCandidateReferences < 0
            || requirementsExamined < 0
            || paletteKeysExamined < 0
            || candidateReferencesExamined < 0
            || groupAttemptsPrepared < 0
            || expandedFormCandidateProbes < 0L
            || stateCharacters < 0L
            || reservedWorkUnits < 0L
            || workUnits < 0L
            || workUnits > reservedWorkUnits
            || requirementsExamined > inputRequirements
            || paletteKeysExamined > inputPaletteKeys
            || candidateReferencesExamined > inputCandidateReferences
            || groupAttemptsPrepared > inputCandidateReferences
        ) {
            throw new IllegalArgumentException(
                "INVALID_VIEWPOINT_BLOCK_STATE_PROBE_SCHEDULE_RECEIPT"
            );
        }
        Objects.requireNonNull(outcome, "outcome");
        requireRoot(sourceDemandRootSha256);
        requireRoot(limitsRootSha256);
        requireRoot(attemptIndexRootSha256);
        // Any failure outcome must look like an empty schedule, which is why the compiler's reject
        // zeroes these fields before freezing.
        if (
            outcome != ViewpointBlockStateProbeScheduleFailure.NONE
            && (groupAttemptsPrepared != 0
                || expandedFormCandidateProbes != 0L
                || stateCharacters != 0L
                || !attemptIndexRootSha256.equals(
                    PreparedViewpointBlockStateProbeSchedule.emptyAttemptIndexRoot()
                ))
        ) {
            throw new IllegalArgumentException(
                "PARTIAL_VIEWPOINT_BLOCK_STATE_PROBE_SCHEDULE_RECEIPT"
            );
        }
    }

    /**
     * Component order and the domain label are both part of the digest, so reordering puts or
     * renaming an outcome constant yields a different root for the same counts.
     */
    public String rootSha256() {
        return new CanonicalSha256(
            "dtc-road-network:viewpoint-block-state-probe-schedule-receipt:v1"
        )
            .put(inputRequirements)
            .put(inputPaletteKeys)
            .put(inputCandidateReferences)
            .put(requirementsExamined)
            .put(paletteKeysExamined)
            .put(candidateReferencesExamined)
            .put(groupAttemptsPrepared)
            .put(expandedFormCandidateProbes)
            .put(stateCharacters)
            .put(reservedWorkUnits)
            .put(workUnits)
            .put(outcome.name())
            .put(sourceDemandRootSha256)
            .put(limitsRootSha256)
            .put(attemptIndexRootSha256)
            .finish();
    }

    /** Pure compilation never performs a registry probe, resolves an exact state, or writes. */
    public int registryProbesCompleted() {
        return 0;
    }

    /**
     * Constant zero, for the same reason registryProbesCompleted is.
     */
    public int exactBlockStatesResolved() {
        return 0;
    }

    public int blockWritesPrepared() {
        return 0;
    }

    /**
     * Format check only; CanonicalSha256.isSha256 decides what counts as a valid root string.
     */
    private static void requireRoot(String root) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException(
                "INVALID_VIEWPOINT_BLOCK_STATE_PROBE_SCHEDULE_RECEIPT_ROOT"
            );
        }
    }
}
