/*
 * Holds the outcome of an overpass junction attempt as either an accepted plan or a failure. The
 * canonical constructor checks that the failure code, the plan's presence, the receipt's outcome
 * and the detail text all agree before the record exists.
 */
package com.ixnovik.roadnetwork.materialization.core;

import java.util.Objects;
import java.util.Optional;

/** Result accepted only with a plan bound to the same receipt and an empty detail. */
public record CoreOverpassJunctionResult(
        Optional<CoreOverpassJunctionPlan> plan,
        CoreOverpassJunctionFailure failure,
        String detail,
        CoreOverpassJunctionReceipt receipt) {

    public CoreOverpassJunctionResult(
            Optional<CoreOverpassJunctionPlan> plan,
            CoreOverpassJunctionFailure failure,
            String detail,
            CoreOverpassJunctionReceipt receipt) {
        Optional<CoreOverpassJunctionPlan> checkedPlan = Objects.requireNonNull(plan, "plan");
        CoreOverpassJunctionFailure checkedFailure = Objects.requireNonNull(failure, "failure");
        String checkedDetail = Objects.requireNonNull(detail, "detail");
        CoreOverpassJunctionReceipt checkedReceipt = Objects.requireNonNull(receipt, "receipt");
        // Everything hinges on NONE. With failure NONE there must be a present plan whose receipt
        // is this very receipt instance (compared with !=, so by identity), a receipt outcome of
        // NONE and an empty detail. Any other failure needs an empty plan and a receipt outcome
        // other than NONE, and the detail may then hold any text.
        boolean accepted = checkedFailure == CoreOverpassJunctionFailure.NONE;
        if (accepted != checkedPlan.isPresent()
                || accepted != (checkedReceipt.outcome() == CoreOverpassJunctionFailure.NONE)
                || (accepted && checkedPlan.orElseThrow().receipt() != checkedReceipt)
                || (accepted && !checkedDetail.isEmpty())) {
            throw new IllegalArgumentException("invalid Core OVERPASS result");
        }
        this.plan = checkedPlan;
        this.failure = checkedFailure;
        this.detail = checkedDetail;
        this.receipt = checkedReceipt;
    }

    public boolean accepted() {
        return failure == CoreOverpassJunctionFailure.NONE;
    }
}
