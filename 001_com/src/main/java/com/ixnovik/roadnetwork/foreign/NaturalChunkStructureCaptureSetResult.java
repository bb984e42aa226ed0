/*
 * Pairs an optional verified capture set with its failure code, a short detail text and its
 * receipt, and rejects any combination in which these disagree.
 */
package com.ixnovik.roadnetwork.foreign;

import java.util.Objects;
import java.util.Optional;

public record NaturalChunkStructureCaptureSetResult(
        Optional<VerifiedNaturalChunkStructureCaptureSet> captureSet,
        NaturalChunkStructureCaptureSetFailure failure, String detail,
        NaturalChunkStructureCaptureSetReceipt receipt) {

    public NaturalChunkStructureCaptureSetResult {
        Optional<VerifiedNaturalChunkStructureCaptureSet> value =
                Objects.requireNonNull(captureSet, "captureSet");
        Objects.requireNonNull(failure, "failure");
        Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        // Detail is capped at 512 UTF-16 units with no control characters. A set must be present
        // exactly when the failure is NONE, and the receipt's outcome must equal the failure.
        if (detail.length() > 512 || detail.codePoints().anyMatch(Character::isISOControl)
                || value.isPresent() != (failure == NaturalChunkStructureCaptureSetFailure.NONE)
                || receipt.outcome() != failure) {
            throw new IllegalArgumentException("INVALID_NATURAL_CHUNK_STRUCTURE_CAPTURE_SET_RESULT");
        }
    }

    /**
     * Because of the constructor's check, this is true exactly when the failure is NONE.
     */
    public boolean accepted() {
        return captureSet.isPresent();
    }
}
