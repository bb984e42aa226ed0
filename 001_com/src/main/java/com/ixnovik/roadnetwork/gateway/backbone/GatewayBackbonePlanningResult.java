/*
 * Carries the outcome of one gateway-backbone planning run. It holds either a verified plan, or a
 * failure code with an optional graph-level cause, and it always carries a detail text and a
 * receipt.
 */
package com.ixnovik.roadnetwork.gateway.backbone;

import com.ixnovik.roadnetwork.planning.GraphPlanningFailure;

import java.util.Objects;
import java.util.Optional;

/** Either a complete trusted plan or a typed closed failure. */
public record GatewayBackbonePlanningResult(
        Optional<VerifiedGatewayBackbonePlan> plan,
        GatewayBackboneFailure failure,
        GraphPlanningFailure graphFailure,
        String detail,
        GatewayBackboneReceipt receipt) {

    public GatewayBackbonePlanningResult {
        plan = Objects.requireNonNull(plan, "plan");
        failure = Objects.requireNonNull(failure, "failure");
        graphFailure = Objects.requireNonNull(graphFailure, "graphFailure");
        detail = Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        // A plan is present exactly when failure is NONE, so a success never carries a failure
        // code and a failure never carries a plan.
        if (plan.isPresent() != (failure == GatewayBackboneFailure.NONE)) {
            throw new IllegalArgumentException("contradictory gateway-backbone result");
        }
        // graphFailure may be set only alongside BACKBONE_PLANNING_REJECTED. Any other failure,
        // and any success, must carry GraphPlanningFailure.NONE.
        if ((failure == GatewayBackboneFailure.BACKBONE_PLANNING_REJECTED)
                != (graphFailure != GraphPlanningFailure.NONE)) {
            throw new IllegalArgumentException("contradictory sparse-graph failure");
        }
    }

    public boolean planned() {
        return plan.isPresent();
    }
}
