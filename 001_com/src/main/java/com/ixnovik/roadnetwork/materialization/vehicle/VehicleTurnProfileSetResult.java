/*
 * Pairs the batch compiler's optional profile set with a failure code, a bounded detail string and
 * the receipt, and rejects any contradictory combination when it is built.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import java.util.Objects;
import java.util.Optional;

/// Exact output of the batch route-turn compiler.
public record VehicleTurnProfileSetResult(
        Optional<VerifiedVehicleTurnProfileSet> profileSet,
        VehicleTurnProfileSetFailure failure,
        String detail,
        VehicleTurnProfileSetReceipt receipt) {
    public VehicleTurnProfileSetResult {
        Objects.requireNonNull(profileSet, "profileSet");
        Objects.requireNonNull(failure, "failure");
        // A null detail is stored as the empty string, so the checks below always have a string to
        // test.
        detail = Objects.requireNonNullElse(detail, "");
        Objects.requireNonNull(receipt, "receipt");
        // The detail may be at most 512 characters with no control characters. A set must be
        // present exactly when failure is NONE, and the receipt must report that same failure.
        if (detail.length() > 512
                || detail.codePoints().anyMatch(Character::isISOControl)
                || profileSet.isPresent() != (failure == VehicleTurnProfileSetFailure.NONE)
                || receipt.outcome() != failure) {
            throw new IllegalArgumentException("contradictory vehicle turn profile set result");
        }
    }

    /**
     * This equals failure == NONE, because the constructor ties the two together.
     */
    public boolean accepted() {
        return profileSet.isPresent();
    }
}
