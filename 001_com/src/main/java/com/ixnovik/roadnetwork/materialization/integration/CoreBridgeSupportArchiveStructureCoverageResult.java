/*
 * Represents a coverage closure's outcome as one of two records: Accepted wraps a verified
 * coverage proof and takes its receipt from it, while Rejected carries a failure code, a non-empty
 * detail message and its own receipt. Callers test verified() or unwrap proof(), which is empty
 * for Rejected.
 */
package com.ixnovik.roadnetwork.materialization.integration;

import java.util.Objects;
import java.util.Optional;

/** Accepted support-coverage proof or a stable rejection receipt. */
public sealed interface CoreBridgeSupportArchiveStructureCoverageResult
        permits CoreBridgeSupportArchiveStructureCoverageResult.Accepted,
        CoreBridgeSupportArchiveStructureCoverageResult.Rejected {
    CoreBridgeSupportArchiveStructureCoverageReceipt receipt();

    default boolean verified() {
        return this instanceof Accepted;
    }

    default Optional<VerifiedCoreBridgeSupportArchiveStructureCoverage> proof() {
        return this instanceof Accepted accepted
                ? Optional.of(accepted.verifiedCoverage()) : Optional.empty();
    }

    record Accepted(VerifiedCoreBridgeSupportArchiveStructureCoverage verifiedCoverage)
            implements CoreBridgeSupportArchiveStructureCoverageResult {
        public Accepted {
            Objects.requireNonNull(verifiedCoverage, "verifiedCoverage");
        }

        @Override
        public CoreBridgeSupportArchiveStructureCoverageReceipt receipt() {
            return verifiedCoverage.receipt();
        }
    }

    record Rejected(
            CoreBridgeSupportArchiveStructureCoverageFailure failure,
            String detail,
            CoreBridgeSupportArchiveStructureCoverageReceipt receipt)
            implements CoreBridgeSupportArchiveStructureCoverageResult {
        public Rejected {
            Objects.requireNonNull(failure, "failure");
            detail = Objects.requireNonNull(detail, "detail");
            Objects.requireNonNull(receipt, "receipt");
            // A rejection may not use NONE, its receipt must report the same outcome as failure,
            // and detail must be non-empty; because the interface is sealed to these two records,
            // every non-Accepted result has passed this check.
            if (failure == CoreBridgeSupportArchiveStructureCoverageFailure.NONE
                    || receipt.outcome() != failure || detail.isEmpty()) {
                throw new IllegalArgumentException(
                        "invalid archive support coverage rejection");
            }
        }
    }
}
