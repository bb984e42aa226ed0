package com.ixnovik.roadnetwork.materialization.vehicle;

import java.util.Objects;
import java.util.Optional;

/**
 * Closed-domain result of objective decoration-site evidence qualification.
 *
 * @param evaluation captured evaluation when qualification succeeds
 * @param failure closed rejection reason
 * @param detail rejection detail
 * @param receipt exact evaluation receipt for either outcome
 */
public
record RoadsideDecorationSiteEvidenceRulesResult(
      Optional<EvaluatedRoadsideDecorationSiteEvidenceRules> evaluation,
      RoadsideDecorationSiteEvidenceRulesFailure failure,
      String detail,
      RoadsideDecorationSiteEvidenceRulesReceipt receipt) {

   /**
    * Rejects any combination in which the outcome, the evaluation and the receipt disagree.
    */
   public
   RoadsideDecorationSiteEvidenceRulesResult(
         Optional<EvaluatedRoadsideDecorationSiteEvidenceRules> evaluation,
         RoadsideDecorationSiteEvidenceRulesFailure failure,
         String detail,
         RoadsideDecorationSiteEvidenceRulesReceipt receipt) {
      evaluation = Objects.requireNonNull(evaluation, "evaluation");
      failure = Objects.requireNonNull(failure, "failure");
      detail = Objects.requireNonNull(detail, "detail");
      receipt = Objects.requireNonNull(receipt, "receipt");
      // Three rules. An evaluation is present exactly when failure is NONE. The receipt's outcome
      // equals failure. An evaluation's receipt is this same receipt instance, compared by
      // reference, not equals.
      if (evaluation.isPresent()
            != (failure == RoadsideDecorationSiteEvidenceRulesFailure.NONE)
            || receipt.outcome() != failure
            || (evaluation.isPresent()
                  && evaluation.orElseThrow().receipt() != receipt)) {
         throw new IllegalArgumentException(
               "contradictory decoration-site rules result");
      }
      this.evaluation = evaluation;
      this.failure = failure;
      this.detail = detail;
      this.receipt = receipt;
   }

   /** Returns whether qualification succeeded. */
   public
   boolean accepted() {
      return this.evaluation.isPresent();
   }
}
