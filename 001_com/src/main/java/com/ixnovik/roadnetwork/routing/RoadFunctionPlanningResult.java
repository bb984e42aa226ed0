/*
 * Pairs an optional plan with a failure code, a detail text and the receipt, rejecting nulls and
 * any contradiction between them.
 */
package com.ixnovik.roadnetwork.routing;

import java.util.Objects;
import java.util.Optional;

public record RoadFunctionPlanningResult(
        Optional<RoadFunctionPlan> plan,
        RoadFunctionPlanningFailure failure,
        String detail,
        RoadFunctionPlanningReceipt receipt) {
    public RoadFunctionPlanningResult {
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(failure, "failure");
        Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        // A plan must be present exactly when failure is NONE, and the receipt's outcome must
        // equal the failure code.
        if (plan.isPresent() != (failure == RoadFunctionPlanningFailure.NONE)
                || receipt.outcome() != failure) {
            throw new IllegalArgumentException("contradictory road-function result");
        }
    }

    public boolean accepted() {
        return plan.isPresent();
    }
}
