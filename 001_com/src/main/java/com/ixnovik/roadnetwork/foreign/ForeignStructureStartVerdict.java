/*
 * Wraps a receipt in one of two verdict records: Accepted carries the matched start, while
 * Rejected carries a failure code and detail text. Each constructor checks the receipt against the
 * rest of the verdict, so a verdict cannot contradict its own accounting.
 */
package com.ixnovik.roadnetwork.foreign;

import java.util.Objects;

/** Mutually exclusive proof result plus exact accounting for a runtime structure start. */
public sealed interface ForeignStructureStartVerdict {

    ForeignStructureStartReceipt receipt();

    record Accepted(
            ForeignStructureStartMatch match,
            ForeignStructureStartReceipt receipt) implements ForeignStructureStartVerdict {
        public Accepted {
            Objects.requireNonNull(match, "match");
            Objects.requireNonNull(receipt, "receipt");
            // An accepted verdict needs receipt outcome NONE, a receipt piece count equal to the
            // match's piece count, and the same observation root; for example, 12 submitted pieces
            // must meet a match with a pieceCount of 12.
            if (receipt.outcome() != ForeignStructureStartFailure.NONE
                    || receipt.submittedPieces() != match.pieceCount()
                    || !receipt.observationRootSha256().equals(match.observationRootSha256())) {
                throw new IllegalArgumentException("INVALID_ACCEPTED_FOREIGN_STRUCTURE_VERDICT");
            }
        }
    }

    record Rejected(
            ForeignStructureStartFailure failure,
            String detail,
            ForeignStructureStartReceipt receipt) implements ForeignStructureStartVerdict {
        public Rejected {
            Objects.requireNonNull(failure, "failure");
            Objects.requireNonNull(detail, "detail");
            Objects.requireNonNull(receipt, "receipt");
            // NONE is kept for acceptance, and the receipt outcome must be this same failure code.
            if (failure == ForeignStructureStartFailure.NONE
                    || receipt.outcome() != failure) {
                throw new IllegalArgumentException("INVALID_REJECTED_FOREIGN_STRUCTURE_VERDICT");
            }
        }
    }
}
