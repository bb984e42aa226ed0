/*
 * Carries the outcome of a merge that first merges Core junctions and then binds physical
 * structures, together with the receipts from both stages. The constructor enforces that a plan is
 * present exactly when neither stage failed, and that a present plan carries the very receipts
 * reported alongside it.
 */
package com.ixnovik.roadnetwork.materialization.core;

import java.util.Objects;
import java.util.Optional;

/** Combined Core/physical junction merge outcome. */
public record CoreJunctionPhysicalMergeResult(
    Optional<PhysicalStructureBoundCoreJunctionPlan> plan,
    CoreJunctionMergeFailure junctionFailure,
    CoreJunctionPhysicalMergeFailure physicalFailure,
    String detail,
    CoreJunctionMergeReceipt junctionReceipt,
    CoreJunctionPhysicalMergeReceipt physicalReceipt
) {
  public CoreJunctionPhysicalMergeResult {
    Objects.requireNonNull(plan, "plan");
    Objects.requireNonNull(junctionFailure, "junctionFailure");
    Objects.requireNonNull(physicalFailure, "physicalFailure");
    Objects.requireNonNull(detail, "detail");
    Objects.requireNonNull(junctionReceipt, "junctionReceipt");
    Objects.requireNonNull(physicalReceipt, "physicalReceipt");
    // Acceptance requires both failure codes to be NONE.
    boolean accepted =
        junctionFailure == CoreJunctionMergeFailure.NONE
            && physicalFailure == CoreJunctionPhysicalMergeFailure.NONE;
    // Rejects a plan without acceptance, acceptance with a non-empty detail, a rejection with an
    // empty detail, and two failures reported at once. At most one stage can therefore be blamed.
    if (plan.isPresent() != accepted
        || accepted != detail.isEmpty()
        || (junctionFailure != CoreJunctionMergeFailure.NONE
            && physicalFailure != CoreJunctionPhysicalMergeFailure.NONE)) {
      throw new IllegalArgumentException("contradictory physical junction merge result");
    }
    // An accepted plan must embed receipts equal to the junction and physical receipts reported in
    // this result.
    if (plan.isPresent()) {
      PhysicalStructureBoundCoreJunctionPlan bound = plan.orElseThrow();
      if (!bound.junctionPlan().receipt().equals(junctionReceipt)
          || !bound.receipt().equals(physicalReceipt)) {
        throw new IllegalArgumentException("physical junction result does not bind its receipts");
      }
    }
  }

  public boolean accepted() {
    return plan.isPresent();
  }
}
