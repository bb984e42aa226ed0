/*
 * Carries the outcome of one coverage-set verification as one of two sealed variants, each
 * exposing a receipt. Accepted wraps a verified coverage set and reads its receipt from it.
 * Rejected holds a non-NONE failure, a non-empty detail and a receipt whose outcome equals that
 * failure. verified() and proof() branch on the runtime variant, so a proof is available only from
 * Accepted.
 */
package com.ixnovik.roadnetwork.materialization.core.coverage;

import java.util.Objects;
import java.util.Optional;

/**
 * Sealed result of a Core/prepared coverage-set verification.
 */
public sealed interface CorePreparedChunkWriteCoverageSetResult
        permits CorePreparedChunkWriteCoverageSetResult.Accepted,
        CorePreparedChunkWriteCoverageSetResult.Rejected {

    CorePreparedChunkWriteCoverageSetReceipt receipt();

    default boolean verified() {
        return this instanceof Accepted;
    }

    /**
     * Returns empty for Rejected, so callers cannot get a verified set from a failed check.
     */
    default Optional<VerifiedCorePreparedChunkWriteCoverageSet> proof() {
        return this instanceof Accepted accepted
                ? Optional.of(accepted.verifiedCoverageSet()) : Optional.empty();
    }

    record Accepted(
            VerifiedCorePreparedChunkWriteCoverageSet verifiedCoverageSet
    ) implements CorePreparedChunkWriteCoverageSetResult {
        public Accepted {
            Objects.requireNonNull(verifiedCoverageSet, "verifiedCoverageSet");
        }

        @Override
        public CorePreparedChunkWriteCoverageSetReceipt receipt() {
            // The receipt is read from the wrapped set rather than stored separately, so the two
            // cannot disagree.
            return verifiedCoverageSet.receipt();
        }
    }

    record Rejected(
            CorePreparedChunkWriteCoverageSetFailure failure,
            String detail,
            CorePreparedChunkWriteCoverageSetReceipt receipt
    ) implements CorePreparedChunkWriteCoverageSetResult {
        public Rejected {
            Objects.requireNonNull(failure, "failure");
            String checkedDetail = Objects.requireNonNull(detail, "detail");
            Objects.requireNonNull(receipt, "receipt");
            // A rejection cannot report NONE, its receipt must record the same failure, and the
            // detail must say something.
            if (failure == CorePreparedChunkWriteCoverageSetFailure.NONE
                    || receipt.outcome() != failure || checkedDetail.isEmpty()) {
                throw new IllegalArgumentException("invalid Core/prepared coverage-set rejection");
            }
        }
    }
}
