/*
 * Outcome of compiling or reopening: a plan with failure NONE and an empty detail, or no plan with
 * a failure and a non-blank detail, always carrying a receipt.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.material;

import java.util.Objects;
import java.util.Optional;

public record ViewpointMaterialIntentResult(Optional<ViewpointMaterialIntentPlan> plan, ViewpointMaterialIntentFailure failure, String detail, ViewpointMaterialIntentReceipt receipt) {
   public ViewpointMaterialIntentResult(Optional<ViewpointMaterialIntentPlan> plan, ViewpointMaterialIntentFailure failure, String detail, ViewpointMaterialIntentReceipt receipt) {
      plan = Objects.requireNonNull(plan, "plan");
      failure = Objects.requireNonNull(failure, "failure");
      detail = Objects.requireNonNull(detail, "detail");
      receipt = Objects.requireNonNull(receipt, "receipt");
      // Rejects a plan present with a failure, a plan absent with NONE, NONE with any detail text,
      // or a failure with a blank detail. A present plan must also hold this exact receipt
      // instance, compared with !=, so an equal copy of the receipt still fails.
      if ((failure == ViewpointMaterialIntentFailure.NONE) != plan.isPresent()
            || failure == ViewpointMaterialIntentFailure.NONE && !detail.isEmpty()
            || failure != ViewpointMaterialIntentFailure.NONE && detail.isBlank()
            || plan.isPresent()
               && plan.orElseThrow().receipt() != receipt) {
         throw new IllegalArgumentException("invalid viewpoint material intent result");
      }
      this.plan = plan;
      this.failure = failure;
      this.detail = detail;
      this.receipt = receipt;
   }
}
