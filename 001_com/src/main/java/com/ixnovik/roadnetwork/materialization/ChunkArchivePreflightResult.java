/*
 * Reports an archive preflight outcome whose parts must agree: a verified preflight is present
 * exactly when the failure is NONE and the detail is empty. Any accepted result therefore has no
 * detail, and any failure carries text.
 */
package com.ixnovik.roadnetwork.materialization;

import java.util.Objects;
import java.util.Optional;

/** Either a verified preflight, or a failure with a non-empty detail. */
public record ChunkArchivePreflightResult(
        Optional<VerifiedChunkArchivePreflight> verified,
        ChunkArchivePreflightFailure failure,
        String detail,
        ChunkArchivePreflightReceipt receipt) {
    public ChunkArchivePreflightResult {
        Objects.requireNonNull(verified, "verified");
        Objects.requireNonNull(failure, "failure");
        Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        if (verified.isPresent() != (failure == ChunkArchivePreflightFailure.NONE)
                || verified.isPresent() != detail.isEmpty()) {
            throw new IllegalArgumentException("CONTRADICTORY_CHUNK_ARCHIVE_PREFLIGHT_RESULT");
        }
    }

    /**
     * The answer comes from the verified value alone, which the constructor has tied to the
     * failure and the detail.
     */
    public boolean accepted() {
        return verified.isPresent();
    }
}
