/*
 * Represents a merge outcome as exactly one of two records, each carrying the receipt. Accepted
 * holds the merged chunk and requires that chunk's own receipt instance and an outcome of NONE.
 * Rejected holds a failure other than NONE plus detail text, and requires the receipt's outcome to
 * equal that failure. accepted() is derived solely from whether mergedChunk is present.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.merge;

import java.util.Objects;
import java.util.Optional;

/**
 * Closed result of a fact merge: either accepted or rejected.
 */
public sealed interface PhysicalEvidenceFactMergeResult
        permits PhysicalEvidenceFactMergeResult.Accepted,
        PhysicalEvidenceFactMergeResult.Rejected {

    Optional<MergedDetachedPhysicalEvidenceChunk> mergedChunk();

    PhysicalEvidenceFactMergeFailure failure();

    String detail();

    PhysicalEvidenceFactMergeReceipt receipt();

    default boolean accepted() { return mergedChunk().isPresent(); }

    record Accepted(
            MergedDetachedPhysicalEvidenceChunk value,
            PhysicalEvidenceFactMergeReceipt receipt
    ) implements PhysicalEvidenceFactMergeResult {
        public Accepted {
            Objects.requireNonNull(value, "value");
            Objects.requireNonNull(receipt, "receipt");
            // An identity check: a receipt that is equal to the chunk's own receipt but is a
            // different instance is refused.
            if (value.receipt() != receipt
                    || receipt.outcome()
                    != PhysicalEvidenceFactMergeFailure.NONE) {
                throw new IllegalArgumentException(
                        "contradictory accepted physical evidence fact merge");
            }
        }

        @Override
        public Optional<MergedDetachedPhysicalEvidenceChunk> mergedChunk() {
            return Optional.of(value);
        }

        @Override
        public PhysicalEvidenceFactMergeFailure failure() {
            return PhysicalEvidenceFactMergeFailure.NONE;
        }

        @Override
        public String detail() { return ""; }
    }

    record Rejected(
            PhysicalEvidenceFactMergeFailure failure,
            String detail,
            PhysicalEvidenceFactMergeReceipt receipt
    ) implements PhysicalEvidenceFactMergeResult {
        public Rejected {
            Objects.requireNonNull(failure, "failure");
            // Null detail is refused, but empty detail is allowed.
            detail = Objects.requireNonNull(detail, "detail");
            Objects.requireNonNull(receipt, "receipt");
            // For example, a failure of NONE, or a receipt whose outcome differs from the failure,
            // throws here, so a rejection can never look successful.
            if (failure == PhysicalEvidenceFactMergeFailure.NONE
                    || receipt.outcome() != failure) {
                throw new IllegalArgumentException(
                        "contradictory rejected physical evidence fact merge");
            }
        }

        @Override
        public Optional<MergedDetachedPhysicalEvidenceChunk> mergedChunk() {
            return Optional.empty();
        }
    }
}
