/*
 * Pairs a receipt with either a prepared probe demand or a failure, and rejects any combination
 * that disagrees.
 */
package com.ixnovik.roadnetwork.structure.physical.support;

import java.util.Objects;
import java.util.Optional;

public record BridgeSupportProbeDemandResult(
    Optional<PreparedBridgeSupportProbeDemand> demand,
    BridgeSupportFailure failure,
    BridgeSupportProbeReceipt receipt
) {
    public BridgeSupportProbeDemandResult {
        Objects.requireNonNull(demand, "demand");
        Objects.requireNonNull(failure, "failure");
        Objects.requireNonNull(receipt, "receipt");
        // A demand must be present exactly when failure is NONE, the receipt outcome must equal
        // failure, and a present demand must hold this same receipt.
        if (
            demand.isPresent() != (failure == BridgeSupportFailure.NONE)
                || receipt.outcome() != failure
                || demand.isPresent()
                    && !demand.orElseThrow().receipt().equals(receipt)
        ) {
            throw new IllegalArgumentException(
                "BRIDGE_SUPPORT_DEMAND_RESULT_MISMATCH"
            );
        }
    }

    /**
     * True exactly when failure is NONE.
     */
    public boolean accepted() {
        return demand.isPresent();
    }
}
