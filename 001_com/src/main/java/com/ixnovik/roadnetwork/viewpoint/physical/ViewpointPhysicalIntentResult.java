/*
 * Holds the outcome of one compile attempt. Construction enforces that a plan is present exactly
 * when failure is NONE, that NONE comes with an empty detail, and that any other failure comes
 * with a non-blank detail.
 */
package com.ixnovik.roadnetwork.viewpoint.physical;

import java.util.Objects;
import java.util.Optional;

/** Either a plan with an empty detail, or a failure with a non-blank detail and no plan. */
public record ViewpointPhysicalIntentResult(
        Optional<ViewpointPhysicalIntentPlan> plan,
        ViewpointPhysicalIntentFailure failure,
        String detail,
        ViewpointPhysicalIntentReceipt receipt) {
    public ViewpointPhysicalIntentResult {
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(failure, "failure");
        detail = Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        // Parsed as (failure == NONE) != plan.isPresent(); for example, NONE with a detail of " "
        // is rejected because that detail is not empty.
        if (failure == ViewpointPhysicalIntentFailure.NONE != plan.isPresent()
                || (failure == ViewpointPhysicalIntentFailure.NONE
                        ? !detail.isEmpty()
                        : detail.isBlank())) {
            throw new IllegalArgumentException("invalid viewpoint physical intent result");
        }
    }
}
