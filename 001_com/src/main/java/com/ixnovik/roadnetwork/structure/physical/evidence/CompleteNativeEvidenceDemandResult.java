/*
 * Pairs an optional accepted demand with its failure code, a non-null detail text and the
 * attempt's receipt, rejecting any mismatch. A demand must exist exactly when failure is NONE, the
 * receipt's outcome must equal the failure, and the receipt's output demand root must match.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import java.util.Objects;
import java.util.Optional;

/** A receipt is present even when no demand is accepted. */
public record CompleteNativeEvidenceDemandResult(
        Optional<CompleteNativeEvidenceDemand> demand,
        CompleteNativeEvidenceDemandFailure failure,
        String detail,
        CompleteNativeEvidenceDemandReceipt receipt) {

    public CompleteNativeEvidenceDemandResult {
        Objects.requireNonNull(demand, "demand");
        Objects.requireNonNull(failure, "failure");
        detail = Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        // Because && binds tighter than ||, each presence test pairs only with its own root
        // comparison: a present demand must match the receipt's root, and an empty result needs
        // the unavailable sentinel.
        if (demand.isPresent() != (failure == CompleteNativeEvidenceDemandFailure.NONE)
                || receipt.outcome() != failure
                || demand.isPresent()
                && !demand.orElseThrow().rootSha256().equals(receipt.outputDemandRootSha256())
                || demand.isEmpty()
                && !receipt.outputDemandRootSha256().equals(CompleteNativeEvidenceDemandReceipt.UNAVAILABLE_ROOT)) {
            throw new IllegalArgumentException("CONTRADICTORY_COMPLETE_NATIVE_DEMAND_RESULT");
        }
    }

    public boolean accepted() {
        return demand.isPresent();
    }
}
