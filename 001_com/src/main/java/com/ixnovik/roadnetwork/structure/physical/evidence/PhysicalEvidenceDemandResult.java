/*
 * Bundles the outcome of a physical evidence demand: an optional prepared demand, a failure code,
 * detail text and a receipt. The constructor rejects a demand that is present when the failure is
 * not NONE, or absent when it is NONE. It also rejects a receipt whose outcome differs from the
 * failure.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import java.util.Objects;
import java.util.Optional;

public record PhysicalEvidenceDemandResult(Optional<PreparedPhysicalEvidenceDemand> demand,
        PhysicalEvidenceDemandFailure failure, String detail, PhysicalEvidenceDemandReceipt receipt) {
    public PhysicalEvidenceDemandResult {
        Objects.requireNonNull(demand, "demand");
        Objects.requireNonNull(failure, "failure");
        detail = Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        if (demand.isPresent() != (failure == PhysicalEvidenceDemandFailure.NONE) ||
                receipt.outcome() != failure) {
            throw new IllegalArgumentException("contradictory physical evidence demand result");
        }
    }

    public boolean accepted() {
        return demand.isPresent();
    }
}
