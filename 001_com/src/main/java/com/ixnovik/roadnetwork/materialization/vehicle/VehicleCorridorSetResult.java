/*
 * Pairs an optional verified corridor set with its failure code, detail text and receipt, and
 * rejects combinations that disagree.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import java.util.Objects;
import java.util.Optional;

public record VehicleCorridorSetResult(Optional<VerifiedVehicleCorridorSet> corridorSet,
        VehicleCorridorSetFailure failure, String detail, VehicleCorridorSetReceipt receipt) {
    public VehicleCorridorSetResult {
        Objects.requireNonNull(corridorSet, "corridorSet");
        Objects.requireNonNull(failure, "failure");
        String bounded = Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        // A set is present exactly when failure is NONE, the receipt's outcome must equal failure,
        // and detail is at most 512 chars with no control characters.
        if (bounded.length() > 512 || bounded.codePoints().anyMatch(Character::isISOControl)
                || corridorSet.isPresent() != (failure == VehicleCorridorSetFailure.NONE)
                || receipt.outcome() != failure) {
            throw new IllegalArgumentException("contradictory vehicle corridor set result");
        }
    }

    public boolean accepted() { return corridorSet.isPresent(); }
}
