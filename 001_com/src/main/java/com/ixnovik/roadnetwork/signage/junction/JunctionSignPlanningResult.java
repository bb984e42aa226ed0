/*
 * Pairs an optional sign plan with its failure code, detail text and planning receipt, and the
 * constructor rejects any pairing in which these disagree.
 */
package com.ixnovik.roadnetwork.signage.junction;

import java.util.Objects;
import java.util.Optional;

/** Either a plan on success or no output on failure, plus the planning receipt. */
public record JunctionSignPlanningResult(
    Optional<TopologyBoundSignPlan> plan,
    JunctionSignPlanningFailure failure,
    String detail,
    JunctionSignPlanningReceipt receipt) {
  public JunctionSignPlanningResult {
    Objects.requireNonNull(plan, "plan");
    Objects.requireNonNull(failure, "failure");
    Objects.requireNonNull(detail, "detail");
    Objects.requireNonNull(receipt, "receipt");
    // A plan is present exactly when the failure is NONE, and the receipt's outcome must equal the
    // failure, so a failed result never carries a plan.
    if ((failure == JunctionSignPlanningFailure.NONE) != plan.isPresent()
        || receipt.outcome() != failure) {
      throw new IllegalArgumentException("contradictory junction sign result");
    }
    // The plan carries its own receipt, which must equal this one so both describe the same
    // attempt.
    if (plan.isPresent() && !plan.orElseThrow().receipt().equals(receipt)) {
      throw new IllegalArgumentException("junction sign plan receipt mismatch");
    }
  }

  public boolean planned() {
    return plan.isPresent();
  }
}
