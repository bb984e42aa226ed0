/*
 * Carries the outcome of one route-surface compilation: an optional plan, a failure code, a detail
 * string and a receipt. The constructor ensures a plan is present exactly when the failure is
 * NONE.
 */
package com.ixnovik.roadnetwork.materialization;

import java.util.Objects;
import java.util.Optional;

public record RouteSurfaceCompilationResult(
        Optional<CompiledRouteSurfacePlan> plan,
        RouteSurfaceCompilationFailure failure,
        String detail,
        RouteSurfaceCompilationReceipt receipt
) {
    public RouteSurfaceCompilationResult {
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(failure, "failure");
        detail = Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        // Both a plan with a failure, and no plan with NONE, are rejected.
        if (plan.isPresent() != (failure == RouteSurfaceCompilationFailure.NONE)) {
            throw new IllegalArgumentException("contradictory route surface compilation result");
        }
    }
    /**
     * Equivalent to failure == NONE, given the constructor check.
     */
    public boolean accepted() { return plan.isPresent(); }
}
