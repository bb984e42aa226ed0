/*
 * Holds the outcome of a gateway transition write: a verified plan when accepted, a failure code
 * otherwise, plus detail text and a receipt that are required in both cases.
 */
package com.ixnovik.roadnetwork.gateway;

import java.util.Objects;
import java.util.Optional;

public record GatewayTransitionWriteResult(
    Optional<VerifiedGatewayTransitionWritePlan> plan,
    GatewayTransitionWriteFailure failure,
    String detail,
    GatewayTransitionWriteReceipt receipt) {

  public GatewayTransitionWriteResult {
    Objects.requireNonNull(plan, "plan");
    Objects.requireNonNull(failure, "failure");
    detail = Objects.requireNonNull(detail, "detail");
    Objects.requireNonNull(receipt, "receipt");
    // A plan must be present exactly when the failure is NONE, so accepted() and the failure code
    // can never disagree.
    if (plan.isPresent() != (failure == GatewayTransitionWriteFailure.NONE)) {
      throw new IllegalArgumentException("contradictory gateway transition write result");
    }
  }

  public boolean accepted() {
    return plan.isPresent();
  }
}
