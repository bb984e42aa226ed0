/*
 * Holds the outcome of a viewpoint topology check: an optional verified topology, a failure kind,
 * detail text and a receipt, all required non-null.
 */
package com.ixnovik.roadnetwork.viewpoint;

import java.util.Objects;
import java.util.Optional;

/** Result of a viewpoint topology verification; a verification is present exactly when failure is NONE. */
public record ViewpointTopologyVerificationResult(
        Optional<VerifiedViewpointTopology> verification,
        ViewpointTopologyFailure failure,
        String detail,
        ViewpointTopologyReceipt receipt) {

    public ViewpointTopologyVerificationResult {
        Objects.requireNonNull(verification, "verification");
        Objects.requireNonNull(failure, "failure");
        Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        // Rejects both mismatches: a verification paired with any failure other than NONE, or NONE
        // with no verification.
        if (verification.isPresent() != (failure == ViewpointTopologyFailure.NONE)) {
            throw new IllegalArgumentException("viewpoint topology result invariant violated");
        }
    }

    /**
     * Equals failure == NONE, which the constructor check guarantees.
     */
    public boolean verified() { return verification.isPresent(); }
}
