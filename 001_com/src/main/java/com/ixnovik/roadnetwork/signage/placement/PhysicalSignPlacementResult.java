/*
 * Pairs an optional plan with a failure code, detail text and receipt, and the constructor
 * requires a plan to be present exactly when the failure is NONE.
 */
package com.ixnovik.roadnetwork.signage.placement;

import java.util.Objects;
import java.util.Optional;

/** All-or-nothing command verdict. */
public record PhysicalSignPlacementResult(
        Optional<PhysicalSignPlacementPlan> plan,
        PhysicalSignPlacementFailure failure,
        String detail,
        PhysicalSignPlacementReceipt receipt
) {
    public PhysicalSignPlacementResult {
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(failure, "failure");
        Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        // A plan with any failure other than NONE throws, and so does an empty plan with NONE.
        if (plan.isPresent() != (failure == PhysicalSignPlacementFailure.NONE)) {
            throw new IllegalArgumentException("physical sign result invariant violated");
        }
    }

    public boolean accepted() {
        return plan.isPresent();
    }
}
