/*
 * Reports a coverage check either as Accepted, which wraps a verified coverage proof and exposes
 * its receipt, or as Rejected, which carries a failure, a non-empty detail and the receipt. The
 * sealed permits list restricts implementations to these two, so verified() and proof() can decide
 * by type alone.
 */
package com.ixnovik.roadnetwork.materialization.core.coverage;

import java.util.Objects;
import java.util.Optional;

public sealed interface CorePreparedChunkWriteCoverageResult permits
        CorePreparedChunkWriteCoverageResult.Accepted,
        CorePreparedChunkWriteCoverageResult.Rejected {
    CorePreparedChunkWriteCoverageReceipt receipt();

    /**
     * True only for Accepted, since Rejected is the sole other permitted type.
     */
    default boolean verified() { return this instanceof Accepted; }

    /**
     * Empty for Rejected, so callers get a proof only from an accepted check.
     */
    default Optional<VerifiedCorePreparedChunkWriteCoverage> proof() {
        return this instanceof Accepted accepted
                ? Optional.of(accepted.verifiedCoverage()) : Optional.empty();
    }

    record Accepted(VerifiedCorePreparedChunkWriteCoverage verifiedCoverage)
            implements CorePreparedChunkWriteCoverageResult {
        public Accepted {
            Objects.requireNonNull(verifiedCoverage, "verifiedCoverage");
        }

        /**
         * Delegates to the wrapped proof, so this receipt cannot differ from the one the proof
         * holds.
         */
        @Override
        public CorePreparedChunkWriteCoverageReceipt receipt() {
            return verifiedCoverage.receipt();
        }
    }

    record Rejected(CorePreparedChunkWriteCoverageFailure failure, String detail,
                    CorePreparedChunkWriteCoverageReceipt receipt)
            implements CorePreparedChunkWriteCoverageResult {
        public Rejected {
            Objects.requireNonNull(failure, "failure");
            detail = Objects.requireNonNull(detail, "detail");
            Objects.requireNonNull(receipt, "receipt");
            // A rejection must name a real failure that matches the receipt's own outcome. NONE is
            // reserved for accepted receipts, and an empty detail is refused.
            if (failure == CorePreparedChunkWriteCoverageFailure.NONE
                    || receipt.outcome() != failure || detail.isEmpty()) {
                throw new IllegalArgumentException("invalid Core/prepared coverage rejection");
            }
        }
    }
}
