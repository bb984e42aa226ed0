/*
 * Bundles the outcome of an alignment verification: an optional verified alignment, a failure
 * code, detail text and a receipt, all required non-null.
 */
package com.ixnovik.roadnetwork.alignment;

import java.util.Objects;
import java.util.Optional;

public record RouteAlignmentVerificationResult(
        Optional<VerifiedRouteAlignment> alignment,
        RouteAlignmentFailure failure,
        String detail,
        RouteAlignmentReceipt receipt) {
    public RouteAlignmentVerificationResult {
        alignment = Objects.requireNonNull(alignment, "alignment");
        failure = Objects.requireNonNull(failure, "failure");
        detail = Objects.requireNonNull(detail, "detail");
        receipt = Objects.requireNonNull(receipt, "receipt");
        // An alignment must be present exactly when the failure is NONE, so an empty alignment
        // with NONE, or a present one with any other failure, throws.
        if (alignment.isPresent() != (failure == RouteAlignmentFailure.NONE)) {
            throw new IllegalArgumentException("route alignment result invariant violated");
        }
    }

    public boolean verified() {
        return this.alignment.isPresent();
    }
}
