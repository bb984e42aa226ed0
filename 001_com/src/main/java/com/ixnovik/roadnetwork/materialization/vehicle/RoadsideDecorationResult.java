/*
 * Carries the outcome of one planning run as an optional plan, a failure code, a detail text and a
 * receipt, and the constructor keeps these parts consistent.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import java.util.Objects;
import java.util.Optional;

public record RoadsideDecorationResult(
        Optional<RoadsideDecorationPlan> plan,
        RoadsideDecorationFailure failure,
        String detail,
        RoadsideDecorationReceipt receipt) {
    /**
     * A null detail becomes an empty string. The failure must equal the receipt outcome, and a
     * plan must be present exactly when the failure is NONE.
     */
    public RoadsideDecorationResult {
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(failure, "failure");
        detail = Objects.requireNonNullElse(detail, "");
        Objects.requireNonNull(receipt, "receipt");
        if (failure != receipt.outcome()
                || (failure == RoadsideDecorationFailure.NONE) != plan.isPresent()) {
            throw new IllegalArgumentException("inconsistent roadside decoration result");
        }
    }

    /**
     * True only for the NONE outcome, which by the constructor rule also means a plan is present.
     */
    public boolean accepted() {
        return failure == RoadsideDecorationFailure.NONE;
    }
}
