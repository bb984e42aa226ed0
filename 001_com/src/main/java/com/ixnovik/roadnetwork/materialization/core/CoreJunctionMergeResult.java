/*
 * Either an accepted plan or a named failure with detail, always with a receipt; the constructor
 * rejects any other mix.
 */
package com.ixnovik.roadnetwork.materialization.core;

import java.util.Objects;
import java.util.Optional;

/** Outcome of direct regional-junction merge. No partial success is representable. */
public record CoreJunctionMergeResult(
    Optional<JunctionBoundCoreRoadWritePlan> plan,
    CoreJunctionMergeFailure failure,
    String detail,
    CoreJunctionMergeReceipt receipt) {

  public CoreJunctionMergeResult {
    Objects.requireNonNull(plan, "plan");
    failure = Objects.requireNonNull(failure, "failure");
    detail = Objects.requireNonNull(detail, "detail");
    Objects.requireNonNull(receipt, "receipt");
    // A plan with a failure, NONE without a plan, a failure with empty detail, or NONE with
    // non-empty detail all throw.
    if (plan.isPresent() == (failure != CoreJunctionMergeFailure.NONE)
        || (failure == CoreJunctionMergeFailure.NONE) != detail.isEmpty()) {
      throw new IllegalArgumentException("contradictory core junction merge result");
    }
    // An accepted plan must carry a receipt equal to this one.
    if (plan.isPresent() && !plan.orElseThrow().receipt().equals(receipt)) {
      throw new IllegalArgumentException("core junction result does not bind its receipt");
    }
  }

  public boolean accepted() {
    return plan.isPresent();
  }
}
