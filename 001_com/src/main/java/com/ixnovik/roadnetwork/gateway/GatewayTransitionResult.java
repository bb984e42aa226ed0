/*
 * Outcome of a transition planning attempt: either a verified plan with failure NONE, or no plan
 * with a specific failure, always with a detail text and a receipt.
 */
package com.ixnovik.roadnetwork.gateway;

import java.util.Objects;
import java.util.Optional;

public record GatewayTransitionResult(
        Optional<VerifiedGatewayTransitionPlan> plan,
        GatewayTransitionFailure failure,
        String detail,
        GatewayTransitionReceipt receipt) {
    public GatewayTransitionResult {
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(failure, "failure");
        detail = Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        // accepted() relies on this pairing to report success from the presence of a plan alone.
        if (plan.isPresent() != (failure == GatewayTransitionFailure.NONE)) {
            throw new IllegalArgumentException("contradictory gateway transition result");
        }
    }

    public boolean accepted() {
        return plan.isPresent();
    }
}
