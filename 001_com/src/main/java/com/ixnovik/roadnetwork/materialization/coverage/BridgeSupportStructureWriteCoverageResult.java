/*
 * Carries the outcome of a bridge-support coverage check as one of exactly two permitted records,
 * Accepted or Rejected. Accepted wraps a verified slice and takes its receipt from that slice.
 * Rejected holds a failure code, a detail text and a receipt. verified() and proof() derive their
 * answers from which record is present.
 */
package com.ixnovik.roadnetwork.materialization.coverage;

import java.util.Objects;
import java.util.Optional;

public sealed interface BridgeSupportStructureWriteCoverageResult
        permits BridgeSupportStructureWriteCoverageResult.Accepted,
                BridgeSupportStructureWriteCoverageResult.Rejected {
    BridgeSupportStructureWriteCoverageReceipt receipt();

    /**
     * True only for Accepted, so a Rejected result never reports as verified.
     */
    default boolean verified() {
        return this instanceof Accepted;
    }

    /**
     * Gives callers the verified slice without a cast: present for Accepted, empty for Rejected.
     */
    default Optional<VerifiedBridgeSupportStructureSlice> proof() {
        return this instanceof Accepted accepted
                ? Optional.of(accepted.verifiedSlice())
                : Optional.empty();
    }

    record Accepted(VerifiedBridgeSupportStructureSlice verifiedSlice)
            implements BridgeSupportStructureWriteCoverageResult {
        public Accepted {
            Objects.requireNonNull(verifiedSlice, "verifiedSlice");
        }

        @Override
        public BridgeSupportStructureWriteCoverageReceipt receipt() {
            // The receipt is not stored separately but read from the slice, so the two cannot
            // disagree.
            return verifiedSlice.receipt();
        }
    }

    record Rejected(
            BridgeSupportStructureWriteCoverageFailure failure,
            String detail,
            BridgeSupportStructureWriteCoverageReceipt receipt)
            implements BridgeSupportStructureWriteCoverageResult {
        public Rejected {
            Objects.requireNonNull(failure, "failure");
            Objects.requireNonNull(detail, "detail");
            Objects.requireNonNull(receipt, "receipt");
            // A rejection must name a real failure, and its receipt must record that same failure
            // as its outcome. For example, failure X with a receipt whose outcome is NONE throws.
            if (failure == BridgeSupportStructureWriteCoverageFailure.NONE
                    || receipt.outcome() != failure) {
                throw new IllegalArgumentException("invalid bridge-support coverage rejection");
            }
        }
    }
}
