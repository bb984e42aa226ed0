/*
 * Models the outcome of verifying a foreign structure start as a closed choice between an accepted
 * result that wraps a verified capability and a rejected result that carries a failure, detail
 * text and receipt. Both variants expose a receipt, so callers can read it without first checking
 * which variant they hold.
 */
package com.ixnovik.roadnetwork.foreign;

import java.util.Objects;

/**
 * Exactly one accepted or rejected owner; rejections name their stable reason.
 */
public sealed interface ForeignStructureStartVerificationResult
        permits ForeignStructureStartVerificationResult.Accepted, ForeignStructureStartVerificationResult.Rejected {
    ForeignStructureStartReceipt receipt();

    record Accepted(VerifiedForeignStructureStart capability)
            implements ForeignStructureStartVerificationResult {
        public Accepted {
            Objects.requireNonNull(capability, "capability");
        }

        @Override
        public ForeignStructureStartReceipt receipt() {
            // Accepted stores no receipt of its own and reads it from the capability, so the two
            // cannot disagree.
            return capability.receipt();
        }
    }

    /** @param detail diagnostic detail; never null. */
    record Rejected(ForeignStructureStartFailure failure,
                    String detail,
                    ForeignStructureStartReceipt receipt) implements ForeignStructureStartVerificationResult {
        public Rejected {
            Objects.requireNonNull(failure, "failure");
            Objects.requireNonNull(detail, "detail");
            Objects.requireNonNull(receipt, "receipt");
            // A rejection must name a real failure rather than NONE, and its receipt's outcome
            // must be that same failure, so a receipt with outcome NONE can never back a
            // rejection.
            if (failure == ForeignStructureStartFailure.NONE || receipt.outcome() != failure) {
                throw new IllegalArgumentException("INVALID_FOREIGN_STRUCTURE_REJECTION");
            }
        }
    }
}
