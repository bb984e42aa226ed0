/*
 * Holds the outcome of a viewpoint/access structure compile: either a plan with failure NONE and
 * empty detail, or a failure code with non-empty detail and no plan. A receipt is required in both
 * cases.
 */
package com.ixnovik.roadnetwork.viewpoint.structure;

import java.util.Objects;
import java.util.Optional;

public record ViewpointAccessStructureResult(
        Optional<ViewpointAccessStructurePlan> plan,
        ViewpointAccessStructureFailure failure,
        String detail,
        ViewpointAccessStructureReceipt receipt) {
    public ViewpointAccessStructureResult {
        plan = Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(failure, "failure");
        detail = Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        boolean failureAbsent = failure == ViewpointAccessStructureFailure.NONE;
        // A NONE failure without a plan, or a real failure with empty detail, throws here.
        if (plan.isPresent() != failureAbsent || detail.isEmpty() != failureAbsent) {
            throw new IllegalArgumentException("invalid viewpoint/access structure result");
        }
    }
}
