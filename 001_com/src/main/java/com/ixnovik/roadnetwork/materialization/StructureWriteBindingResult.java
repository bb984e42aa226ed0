/*
 * Models a binding outcome as one of two records: Accepted carries the verified slice set and
 * Rejected carries a failure reason and detail, while both carry the receipt. Their constructors
 * require an acceptance to be complete and a rejection to name a real failure.
 */
package com.ixnovik.roadnetwork.materialization;

import java.util.Objects;

/**
 * Only these two records are permitted, so a switch over results can be exhaustive without a
 * default branch.
 */
public sealed interface StructureWriteBindingResult
    permits StructureWriteBindingResult.Accepted,
        StructureWriteBindingResult.Rejected {
    StructureWriteBindingReceipt receipt();

    record Accepted(VerifiedStructureSliceSet proof,
        StructureWriteBindingReceipt receipt) implements StructureWriteBindingResult {
        public Accepted {
            Objects.requireNonNull(proof, "proof");
            Objects.requireNonNull(receipt, "receipt");
            // Construction throws unless the proof reports full write coverage.
            if (!proof.hasCompleteWriteCoverage()) {
                throw new IllegalArgumentException(
                    "INCOMPLETE_ACCEPTED_STRUCTURE_PROOF");
            }
        }
    }

    record Rejected(StructureWriteBindingFailure failure, String detail,
        StructureWriteBindingReceipt receipt)
        implements StructureWriteBindingResult {
        public Rejected {
            Objects.requireNonNull(failure, "failure");
            Objects.requireNonNull(detail, "detail");
            Objects.requireNonNull(receipt, "receipt");
            if (failure == StructureWriteBindingFailure.NONE) {
                throw new IllegalArgumentException("rejection requires a failure");
            }
        }
    }
}
