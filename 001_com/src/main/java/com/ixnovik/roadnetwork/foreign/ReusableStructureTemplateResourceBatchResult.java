/*
 * Pairs an optional snapshot, a failure code, a detail string and a receipt. The constructor
 * requires that a snapshot is present exactly for NONE, that the receipt's outcome equals the
 * failure, and that the detail is at most 512 chars with no ISO control characters.
 */
package com.ixnovik.roadnetwork.foreign;

import java.util.Objects;
import java.util.Optional;

/** Either an accepted snapshot or one batch failure, plus its receipt. */
public record ReusableStructureTemplateResourceBatchResult(
        Optional<VerifiedReusableStructureTemplateSnapshot> snapshot,
        ReusableStructureTemplateResourceBatchFailure failure, String detail,
        ReusableStructureTemplateResourceBatchReceipt receipt) {
    public ReusableStructureTemplateResourceBatchResult {
        Objects.requireNonNull(snapshot, "snapshot");
        Objects.requireNonNull(failure, "failure");
        Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        // length() counts UTF-16 chars; the success path passes an empty detail.
        if (detail.length() > 512
                || detail.codePoints().anyMatch(Character::isISOControl)
                || snapshot.isPresent()
                != (failure == ReusableStructureTemplateResourceBatchFailure.NONE)
                || receipt.outcome() != failure) {
            throw new IllegalArgumentException("INVALID_REUSABLE_TEMPLATE_BATCH_RESULT");
        }
    }

    /**
     * Equivalent to failure being NONE, given the constructor's check.
     */
    public boolean accepted() {
        return snapshot.isPresent();
    }
}
