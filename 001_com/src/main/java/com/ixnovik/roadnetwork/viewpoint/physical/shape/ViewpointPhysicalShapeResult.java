/*
 * Outcome of a shape compilation or reopen, pairing an optional plan with a failure kind, detail
 * text and receipt.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.shape;

import java.util.Objects;
import java.util.Optional;

public record ViewpointPhysicalShapeResult(
        Optional<ViewpointPhysicalShapePlan> plan,
        ViewpointPhysicalShapeFailure failure,
        String detail,
        ViewpointPhysicalShapeReceipt receipt
) {
    /**
     * After rejecting null components, enforces that NONE means success: a plan is present exactly
     * when failure is NONE, success has an empty detail, and any failure needs a non-blank detail.
     */
    public ViewpointPhysicalShapeResult {
        plan = Objects.requireNonNull(plan, "plan");
        failure = Objects.requireNonNull(failure, "failure");
        detail = Objects.requireNonNull(detail, "detail");
        receipt = Objects.requireNonNull(receipt, "receipt");
        boolean successHasPlan = failure == ViewpointPhysicalShapeFailure.NONE;
        if (successHasPlan != plan.isPresent()
                || (failure == ViewpointPhysicalShapeFailure.NONE
                && !detail.isEmpty())
                || (failure != ViewpointPhysicalShapeFailure.NONE
                && detail.isBlank())) {
            throw new IllegalArgumentException(
                    "invalid viewpoint physical shape result"
            );
        }
    }
}
