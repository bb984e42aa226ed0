package com.ixnovik.roadnetwork.foreign.epoch;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * Immediate status for one submitted runtime callback.
 *
 * <p>A result is accepted exactly when it carries no failure; an identical replay is always an
 * accepted result.</p>
 */
public record NaturalChunkRuntimeEpochRecordResult(
        boolean accepted,
        boolean identicalReplay,
        NaturalChunkRuntimeEpochFailure failure,
        String callbackIdentityRootSha256,
        int submittedCallbacks,
        int uniqueCallbacks,
        long workUnits) {
    /**
     * accepted holds exactly when failure is NONE, an identical replay must be accepted, and
     * uniqueCallbacks never exceeds submittedCallbacks.
     */
    public NaturalChunkRuntimeEpochRecordResult {
        Objects.requireNonNull(failure, "failure");
        if (!CanonicalSha256.isSha256(callbackIdentityRootSha256)
                || submittedCallbacks < 0
                || uniqueCallbacks < 0
                || uniqueCallbacks > submittedCallbacks
                || workUnits < 0
                || accepted != (failure == NaturalChunkRuntimeEpochFailure.NONE)
                || identicalReplay && !accepted) {
            throw new IllegalArgumentException("INVALID_NATURAL_CHUNK_RUNTIME_EPOCH_RECORD_RESULT");
        }
    }
}
