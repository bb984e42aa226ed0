/*
 * Bundles an optional evaluation, a failure code, a detail text and a work receipt, and the
 * constructor rejects any combination where these disagree.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.junction;

import java.util.Objects;
import java.util.Optional;

/** Either complete clearance-rule evidence or a no-evidence failure with a work receipt. */
public record OverpassClearanceRulesResult(
        Optional<EvaluatedOverpassClearanceRules> evaluation,
        OverpassClearanceRulesFailure failure,
        String detail,
        OverpassClearanceRulesReceipt receipt) {

    public OverpassClearanceRulesResult {
        Objects.requireNonNull(evaluation, "evaluation");
        Objects.requireNonNull(failure, "failure");
        String safeDetail = Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        boolean succeeded = failure == OverpassClearanceRulesFailure.NONE;
        // Success is exactly the NONE failure: then the evaluation is present and the detail is
        // empty. On any other failure the evaluation is absent and the detail is non-empty. The
        // receipt's outcome must match the failure in both cases.
        if (evaluation.isPresent() != succeeded || succeeded != safeDetail.isEmpty()
                || receipt.outcome() != failure) {
            throw new IllegalArgumentException(
                    "contradictory overpass clearance rules result");
        }
        // On success, the evaluation's own receipt must equal this one in every component.
        if (succeeded && !evaluation.orElseThrow().receipt().equals(receipt)) {
            throw new IllegalArgumentException("overpass clearance rules receipt mismatch");
        }
    }

    /**
     * Because of the constructor checks, this is true exactly when the failure is NONE.
     */
    public boolean rulesSatisfied() {
        return evaluation.isPresent();
    }
}
