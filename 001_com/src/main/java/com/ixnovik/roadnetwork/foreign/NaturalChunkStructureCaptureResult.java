/*
 * Pairs a capture outcome with its receipt and an optional verified capture, and rejects any
 * combination in which those three disagree.
 */
package com.ixnovik.roadnetwork.foreign;

import java.util.Objects;
import java.util.Optional;

public record NaturalChunkStructureCaptureResult(
        Optional<VerifiedNaturalChunkStructureCapture> capture,
        NaturalChunkStructureCaptureFailure failure,
        String detail,
        NaturalChunkStructureCaptureReceipt receipt
) {

    public NaturalChunkStructureCaptureResult {
        Optional<VerifiedNaturalChunkStructureCapture> nonnullCapture =
                Objects.requireNonNull(capture, "capture");
        Objects.requireNonNull(failure, "failure");
        Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        // A capture must be present exactly when failure is NONE, and the receipt must record the
        // same outcome. Because && binds tighter than ||, the receipt-equality test only runs when
        // a capture is present.
        if (nonnullCapture.isPresent()
                != (failure == NaturalChunkStructureCaptureFailure.NONE)
                || receipt.outcome() != failure
                || nonnullCapture.isPresent()
                && !nonnullCapture.orElseThrow().receipt().equals(receipt)) {
            throw new IllegalArgumentException("CONTRADICTORY_NATURAL_CHUNK_CAPTURE_RESULT");
        }
    }

    public boolean captured() {
        return capture.isPresent();
    }
}
