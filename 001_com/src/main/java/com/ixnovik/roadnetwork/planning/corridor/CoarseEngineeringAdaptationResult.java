/*
 * Holds the outcome of a coarse engineering adaptation as either a candidate or a failure code,
 * plus a receipt, and the constructor rejects results where the two disagree.
 */
package com.ixnovik.roadnetwork.planning.corridor;

import com.ixnovik.roadnetwork.planning.EngineeringCandidate;

import java.util.Objects;
import java.util.Optional;

/** Engineering candidate is absent on every rejection. */
public record CoarseEngineeringAdaptationResult(
        Optional<EngineeringCandidate> candidate,
        CoarseEngineeringAdaptationFailure failure,
        CoarseEngineeringAdaptationReceipt receipt
) {
    public CoarseEngineeringAdaptationResult {
        final Optional<EngineeringCandidate> safeCandidate = Objects.requireNonNull(candidate, "candidate");
        Objects.requireNonNull(failure, "failure");
        Objects.requireNonNull(receipt, "receipt");
        // This parses as (failure == NONE) != present, so it throws when they differ. For example,
        // failure NONE with an empty candidate is rejected, and so is a non-NONE failure with a
        // candidate.
        if (failure == CoarseEngineeringAdaptationFailure.NONE != safeCandidate.isPresent()) {
            throw new IllegalArgumentException("INVALID_COARSE_ENGINEERING_RESULT");
        }
    }

    /**
     * Reports acceptance from candidate presence, which matches failure NONE.
     */
    public boolean accepted() {
        return this.candidate.isPresent();
    }
}
