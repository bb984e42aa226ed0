/*
 * Represents the outcome of a physical-structure write coverage check: either an accepted verified
 * slice, or a rejection carrying a failure kind, detail text and receipt. Callers can read
 * receipt() from either case and use verified() or proof() to branch.
 */
package com.ixnovik.roadnetwork.materialization.coverage;

import java.util.Objects;
import java.util.Optional;

public sealed interface PhysicalStructureWriteCoverageResult
        permits PhysicalStructureWriteCoverageResult.Accepted,
        PhysicalStructureWriteCoverageResult.Rejected {
    PhysicalStructureWriteCoverageReceipt receipt();

    default boolean verified() {
        return this instanceof Accepted;
    }

    /**
     * Only an Accepted result yields a slice, so a rejection can never be used as proof.
     */
    default Optional<VerifiedPhysicalStructureSlice> proof() {
        return this instanceof Accepted accepted
                ? Optional.of(accepted.verifiedSlice())
                : Optional.empty();
    }

    record Accepted(VerifiedPhysicalStructureSlice verifiedSlice)
            implements PhysicalStructureWriteCoverageResult {
        public Accepted {
            Objects.requireNonNull(verifiedSlice, "verifiedSlice");
        }

        @Override
        public PhysicalStructureWriteCoverageReceipt receipt() {
            // Taken from the slice rather than stored separately, so the receipt always matches
            // the verified slice.
            return verifiedSlice.receipt();
        }
    }

    record Rejected(
            PhysicalStructureWriteCoverageFailure failure,
            String detail,
            PhysicalStructureWriteCoverageReceipt receipt)
            implements PhysicalStructureWriteCoverageResult {
        public Rejected {
            Objects.requireNonNull(failure, "failure");
            Objects.requireNonNull(detail, "detail");
            Objects.requireNonNull(receipt, "receipt");
            // A rejection must name a real failure other than NONE, and that failure must equal
            // the receipt's recorded outcome.
            if (failure == PhysicalStructureWriteCoverageFailure.NONE
                    || receipt.outcome() != failure) {
                throw new IllegalArgumentException("invalid physical coverage rejection");
            }
        }
    }
}
