package com.ixnovik.roadnetwork.materialization.integration;

import java.util.Objects;
import java.util.Optional;

/**
 * Closed result of deterministic archive-to-coverage replay.
 */
public sealed interface CorePreparedChunkWorkArchiveCoverageResult
        permits CorePreparedChunkWorkArchiveCoverageResult.Accepted,
                CorePreparedChunkWorkArchiveCoverageResult.Rejected {

    /** Returns the accepted or rejection receipt. */
    CorePreparedChunkWorkArchiveCoverageReceipt receipt();

    /** Returns true only for accepted results. */
    default boolean verified() {
        // An Accepted result is the only way to be verified. A Rejected result can never report
        // true.
        return this instanceof Accepted;
    }

    /** Returns the verified coverage only for accepted results. */
    default Optional<VerifiedCorePreparedChunkWorkArchiveCoverage> proof() {
        // The proof is present exactly for Accepted results, so callers can use it without
        // checking verified() first.
        return this instanceof Accepted accepted
                ? Optional.of(accepted.verifiedCoverage())
                : Optional.empty();
    }

    /** Accepted archive replay carrying the verified coverage. */
    record Accepted(VerifiedCorePreparedChunkWorkArchiveCoverage verifiedCoverage)
            implements CorePreparedChunkWorkArchiveCoverageResult {

        public Accepted {
            Objects.requireNonNull(verifiedCoverage, "verifiedCoverage");
        }

        @Override
        public CorePreparedChunkWorkArchiveCoverageReceipt receipt() {
            // The accepted receipt always comes from the verified coverage, so the two cannot
            // disagree.
            return verifiedCoverage.receipt();
        }
    }

    /** Rejected archive replay with its failure, detail and matching receipt. */
    record Rejected(
            CorePreparedChunkWorkArchiveCoverageFailure failure,
            String detail,
            CorePreparedChunkWorkArchiveCoverageReceipt receipt)
            implements CorePreparedChunkWorkArchiveCoverageResult {

        public Rejected {
            Objects.requireNonNull(failure, "failure");
            String secureDetail = Objects.requireNonNull(detail, "detail");
            Objects.requireNonNull(receipt, "receipt");
            // A rejection must name a real failure that matches its receipt's outcome and must
            // carry a non-empty detail. NONE is reserved for acceptance.
            if (failure == CorePreparedChunkWorkArchiveCoverageFailure.NONE
                    || receipt.outcome() != failure || secureDetail.isEmpty())
            {
                throw new IllegalArgumentException(
                        "invalid prepared-work archive coverage rejection");
            }
        }
    }
}
