/*
 * Pairs an optional snapshot with its failure code, detail text and receipt, requiring a snapshot
 * exactly when the failure is NONE and a receipt outcome equal to the failure.
 */
package com.ixnovik.roadnetwork.profile;

import java.util.Objects;
import java.util.Optional;

public record StructureProfileResourceBatchResult(
    Optional<VerifiedStructureProfileSnapshot> snapshot,
    StructureProfileResourceBatchFailure failure,
    String detail,
    StructureProfileResourceBatchReceipt receipt
) {
    public StructureProfileResourceBatchResult {
        Optional<VerifiedStructureProfileSnapshot> safeSnapshot =
            Objects.requireNonNull(snapshot, "snapshot");
        Objects.requireNonNull(failure, "failure");
        Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        // Detail is capped at 512 chars and may hold no control characters; the success path
        // passes an empty string.
        if (detail.length() > 512
            || detail.codePoints().anyMatch(Character::isISOControl)
            || safeSnapshot.isPresent() != (failure == StructureProfileResourceBatchFailure.NONE)
            || receipt.outcome() != failure) {
            throw new IllegalArgumentException("INVALID_STRUCTURE_PROFILE_RESOURCE_BATCH_RESULT");
        }
    }

    public boolean accepted() {
        return snapshot.isPresent();
    }
}
