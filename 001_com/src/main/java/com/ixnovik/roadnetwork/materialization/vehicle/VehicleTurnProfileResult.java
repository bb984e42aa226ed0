/*
 * Pairs an optional verified turn profile with its failure code, detail text and receipt, and
 * rejects any pairing in which these disagree.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import java.util.Objects;
import java.util.Optional;

public record VehicleTurnProfileResult(
        Optional<VerifiedVehicleTurnProfile> profile,
        VehicleTurnProfileFailure failure,
        String detail,
        VehicleTurnProfileReceipt receipt
) {
    public VehicleTurnProfileResult {
        Objects.requireNonNull(profile, "profile");
        Objects.requireNonNull(failure, "failure");
        detail = Objects.requireNonNullElse(detail, "");
        Objects.requireNonNull(receipt, "receipt");
        // Parsed as (failure == NONE) == profile.isEmpty(), so a profile must be present exactly
        // when failure is NONE. The receipt must also record the same outcome, and a null detail
        // has already become empty.
        if (failure == VehicleTurnProfileFailure.NONE == profile.isEmpty()
                || receipt.outcome() != failure) {
            throw new IllegalArgumentException("invalid vehicle turn result");
        }
    }

    public boolean accepted() {
        return failure == VehicleTurnProfileFailure.NONE;
    }
}
