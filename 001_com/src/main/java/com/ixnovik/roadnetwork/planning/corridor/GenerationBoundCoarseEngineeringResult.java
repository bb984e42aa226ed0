/*
 * Pairs an optional verified payload with a failure code, a detail string and the attempt receipt,
 * and rejects any combination that disagrees. A payload must be present exactly when the failure
 * is NONE, and the receipt's outcome must equal the failure. A present payload must carry this
 * very receipt instance: the check uses reference identity, not equals.
 */
package com.ixnovik.roadnetwork.planning.corridor;

import java.util.Objects;
import java.util.Optional;

/** Either a verified payload or a failure reason, plus the attempt receipt. */
public record GenerationBoundCoarseEngineeringResult(
        Optional<VerifiedGenerationBoundCoarseEngineering> engineering,
        GenerationBoundCoarseEngineeringFailure failure,
        String detail,
        GenerationBoundCoarseEngineeringReceipt receipt) {
    public GenerationBoundCoarseEngineeringResult {
        engineering = Objects.requireNonNull(engineering, "engineering");
        failure = Objects.requireNonNull(failure, "failure");
        detail = Objects.requireNonNull(detail, "detail");
        receipt = Objects.requireNonNull(receipt, "receipt");
        if (engineering.isPresent() != (failure == GenerationBoundCoarseEngineeringFailure.NONE)
                || receipt.outcome() != failure
                || (engineering.isPresent() && engineering.orElseThrow().receipt() != receipt)) {
            throw new IllegalArgumentException("INCONSISTENT_BOUND_COARSE_ENGINEERING_RESULT");
        }
    }

    /**
     * Derived from payload presence, which the constructor ties to failure == NONE.
     */
    public boolean accepted() { return engineering.isPresent(); }
}
