/*
 * Carries the outcome of one planning attempt: a plan exactly when the failure is NONE and no plan
 * otherwise, plus a detail text and a receipt that must always be present.
 */
package com.ixnovik.roadnetwork.junction;

import java.util.Objects;
import java.util.Optional;

public record JunctionPlanningResult(Optional<JunctionPlan> plan,
                                     JunctionPlanFailure failure, String detail,
                                     JunctionPlanningReceipt receipt) {
    public JunctionPlanningResult {
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(failure, "failure");
        Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        // For example, a failure of NONE with an empty plan is rejected, and so is any other
        // failure that carries a plan.
        if ((failure == JunctionPlanFailure.NONE) != plan.isPresent()) {
            throw new IllegalArgumentException("junction success must contain exactly one plan");
        }
    }

    public boolean accepted() { return failure == JunctionPlanFailure.NONE; }
}
