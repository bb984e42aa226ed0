/*
 * Pairs an optional issued proof set with its failure code, detail text and receipt, and the
 * constructor rejects any combination that disagrees.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import java.util.Objects;
import java.util.Optional;

/** Aggregate verifier outcome; every failure carries no proof set. */
public record VehicleDriveabilitySetResult(
    Optional<VerifiedVehicleDriveabilitySet> proofSet,
    VehicleDriveabilitySetFailure failure,
    String detail,
    VehicleDriveabilitySetReceipt receipt
) {
    public VehicleDriveabilitySetResult {
        Objects.requireNonNull(proofSet, "proofSet");
        Objects.requireNonNull(failure, "failure");
        String normalized = Objects.requireNonNullElse(detail, "");
        Objects.requireNonNull(receipt, "receipt");
        // A null detail becomes "", and the detail must be at most 512 characters with no ISO
        // control characters, so a line break fails.
        boolean singleLine = normalized.codePoints().noneMatch(Character::isISOControl);
        // A proof set must be present exactly when the failure is NONE, and the receipt's outcome
        // must equal this failure.
        if (normalized.length() > 512 || !singleLine
            || proofSet.isPresent() != (failure == VehicleDriveabilitySetFailure.NONE)
            || receipt.outcome() != failure) {
            throw new IllegalArgumentException("contradictory vehicle driveability set result");
        }
        detail = normalized;
    }

    public boolean accepted() { return proofSet.isPresent(); }
}
