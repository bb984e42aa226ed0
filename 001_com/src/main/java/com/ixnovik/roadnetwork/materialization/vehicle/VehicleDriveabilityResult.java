package com.ixnovik.roadnetwork.materialization.vehicle;

import java.util.Objects;
import java.util.Optional;

/** Outcome of one checked driveability proof request. */
public record VehicleDriveabilityResult(
        Optional<VerifiedVehicleDriveabilityProof> proof,
        VehicleDriveabilityFailure failure,
        String detail,
        VehicleDriveabilityReceipt receipt) {

    /** Stores an outcome and rejects contradictory success/detail combinations. */
    public VehicleDriveabilityResult {
        Objects.requireNonNull(proof, "proof");
        Objects.requireNonNull(failure, "failure");
        detail = Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        // A proof is present exactly when failure is NONE. The detail is capped at 512 characters
        // and may hold no control characters such as newlines.
        if (detail.length() > 512
                || detail.codePoints().anyMatch(Character::isISOControl)
                || proof.isPresent() != (failure == VehicleDriveabilityFailure.NONE)) {
            throw new IllegalArgumentException("contradictory driveability result");
        }
    }

    /** Returns true only when a verified proof is present. */
    public boolean accepted() {
        return proof.isPresent();
    }
}
