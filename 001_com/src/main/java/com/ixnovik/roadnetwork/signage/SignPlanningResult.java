/*
 * Carries either a plan or a failure code, never both, plus detail text. The constructor requires
 * that a plan is present exactly when the failure is NONE.
 */
package com.ixnovik.roadnetwork.signage;

import java.util.Objects;
import java.util.Optional;

public record SignPlanningResult(Optional<SignPlan> plan,
                                         SignPlanningFailure failure,
                                         String detail) {
    public SignPlanningResult {
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(failure, "failure");
        detail = Objects.requireNonNull(detail, "detail");
        if ((failure == SignPlanningFailure.NONE) != plan.isPresent()) {
            throw new IllegalArgumentException(
                    "only a successful result may carry a plan");
        }
    }

    /**
     * A success always has an empty detail string.
     */
    public static SignPlanningResult success(SignPlan plan) {
        return new SignPlanningResult(Optional.of(plan),
                SignPlanningFailure.NONE, "");
    }

    public static SignPlanningResult failure(SignPlanningFailure failure,
                                             String detail) {
        // Rejects NONE up front; the constructor would also throw for NONE with no plan, but with
        // a less specific message.
        if (failure == SignPlanningFailure.NONE) {
            throw new IllegalArgumentException("NONE is not a failure");
        }
        return new SignPlanningResult(Optional.empty(), failure, detail);
    }

    public boolean successful() {
        return plan.isPresent();
    }
}
