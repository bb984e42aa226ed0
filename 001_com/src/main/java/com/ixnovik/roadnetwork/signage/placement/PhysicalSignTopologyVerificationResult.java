/*
 * Holds the outcome of a topology verification: an optional verified topology, a failure code,
 * detail text and a receipt. None of these may be null. A result counts as successful exactly when
 * the verification is present and the failure is NONE.
 */
package com.ixnovik.roadnetwork.signage.placement;

import java.util.Objects;
import java.util.Optional;

public record PhysicalSignTopologyVerificationResult(
        Optional<VerifiedPhysicalSignTopology> verification,
        PhysicalSignTopologyFailure failure,
        String detail,
        PhysicalSignTopologyReceipt receipt
) {
    public PhysicalSignTopologyVerificationResult {
        Objects.requireNonNull(verification, "verification");
        Objects.requireNonNull(failure, "failure");
        Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        // A verification paired with a real failure, or a missing verification with NONE, is
        // rejected.
        if (verification.isPresent() != (failure == PhysicalSignTopologyFailure.NONE)) {
            throw new IllegalArgumentException("physical sign topology result invariant violated");
        }
    }

    public boolean verified() {
        return verification.isPresent();
    }
}
