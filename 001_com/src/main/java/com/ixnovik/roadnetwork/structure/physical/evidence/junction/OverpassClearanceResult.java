/*
 * Pairs an optional prepared demand with its failure code, detail text and receipt, and refuses
 * contradictory combinations.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.junction;

import java.util.Objects;
import java.util.Optional;

public record OverpassClearanceResult(
        Optional<PreparedOverpassClearanceDemand> demand,
        OverpassClearanceFailure failure,
        String detail,
        OverpassClearanceReceipt receipt
) {
    public OverpassClearanceResult {
        Objects.requireNonNull(demand, "demand");
        Objects.requireNonNull(failure, "failure");
        String detailText = Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        boolean succeeded = failure == OverpassClearanceFailure.NONE;
        // Success means failure NONE, a present demand and empty detail; failure means no demand
        // and non-empty detail. Either way the receipt must carry the same outcome, and on success
        // it must equal the demand's own receipt.
        if (demand.isPresent() != succeeded || succeeded != detailText.isEmpty()
                || receipt.outcome() != failure) {
            throw new IllegalArgumentException("contradictory overpass clearance result");
        }
        if (succeeded && !demand.orElseThrow().receipt().equals(receipt)) {
            throw new IllegalArgumentException("overpass clearance result receipt mismatch");
        }
    }

    public boolean accepted() {
        return demand.isPresent();
    }
}
