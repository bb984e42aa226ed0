/*
 * Models the outcome of physical archive coverage verification as exactly two cases, each exposing
 * a receipt. Accepted wraps the verified coverage and reads its receipt from it. Rejected carries
 * a failure code, a non-empty detail and a receipt whose outcome equals that failure. verified and
 * proof let callers branch without pattern matching.
 */
package com.ixnovik.roadnetwork.materialization.integration;

import java.util.Objects;
import java.util.Optional;

/** Closed outcome of physical archive coverage verification. */
public sealed interface CorePhysicalStructureArchiveCoverageResult
        permits CorePhysicalStructureArchiveCoverageResult.Accepted,
        CorePhysicalStructureArchiveCoverageResult.Rejected {
    CorePhysicalStructureArchiveCoverageReceipt receipt();

    default boolean verified() {
        return this instanceof Accepted;
    }

    default Optional<VerifiedCorePhysicalStructureArchiveCoverage> proof() {
        // Present exactly when the result is Accepted; a Rejected result yields an empty Optional.
        return this instanceof Accepted accepted
                ? Optional.of(accepted.verifiedCoverage())
                : Optional.empty();
    }

    record Accepted(
            VerifiedCorePhysicalStructureArchiveCoverage verifiedCoverage)
            implements CorePhysicalStructureArchiveCoverageResult {
        public Accepted {
            Objects.requireNonNull(verifiedCoverage, "verifiedCoverage");
        }

        @Override
        public CorePhysicalStructureArchiveCoverageReceipt receipt() {
            return verifiedCoverage.receipt();
        }
    }

    record Rejected(
            CorePhysicalStructureArchiveCoverageFailure failure,
            String detail,
            CorePhysicalStructureArchiveCoverageReceipt receipt)
            implements CorePhysicalStructureArchiveCoverageResult {
        public Rejected {
            Objects.requireNonNull(failure, "failure");
            String detailText = Objects.requireNonNull(detail, "detail");
            Objects.requireNonNull(receipt, "receipt");
            // NONE denotes acceptance, so a rejection must name a real failure. Its receipt must
            // record that same failure code, which keeps the receipt's completeness checks for
            // NONE out of rejections.
            if (failure == CorePhysicalStructureArchiveCoverageFailure.NONE
                    || receipt.outcome() != failure || detailText.isEmpty()) {
                throw new IllegalArgumentException(
                        "invalid physical archive coverage rejection");
            }
        }
    }
}
