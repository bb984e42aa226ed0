/*
 * Bundles the outcome, optional authorized work, gate failure, reason code and receipt of one hot
 * path call. Work must be present exactly when the outcome is AUTHORIZED.
 */
package com.ixnovik.roadnetwork.materialization;

import java.util.Objects;
import java.util.Optional;

/** A result is either authorized work or a terminal, receipt-bearing rejection. */
public record ChunkHotPathResult(
        ChunkHotPathOutcome outcome,
        Optional<AuthorizedChunkWork> authorizedWork,
        MaterializationFailure materializationFailure,
        String reasonCode,
        ChunkHotPathReceipt receipt) {
    public ChunkHotPathResult {
        Objects.requireNonNull(outcome, "outcome");
        Objects.requireNonNull(authorizedWork, "authorizedWork");
        Objects.requireNonNull(materializationFailure, "materializationFailure");
        // The reason code may be empty; only null is refused here.
        Objects.requireNonNull(reasonCode, "reasonCode");
        Objects.requireNonNull(receipt, "receipt");
        if (authorizedWork.isPresent() != (outcome == ChunkHotPathOutcome.AUTHORIZED)) {
            throw new IllegalArgumentException("CONTRADICTORY_HOTPATH_RESULT");
        }
    }
}
