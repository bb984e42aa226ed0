/*
 * Outcome of a flat gateway profile check: either a verified profile or a failure code with
 * detail, always alongside a scan receipt, built through package-private factories.
 */
package com.ixnovik.roadnetwork.gateway;

import java.util.Objects;
import java.util.Optional;

public record FlatGatewayProfileResult(
        Optional<VerifiedFlatGatewayProfile> verified,
        FlatGatewayProfileFailure failure,
        String detail,
        FlatGatewayProfileReceipt receipt
) {
    public FlatGatewayProfileResult {
        verified = Objects.requireNonNull(verified, "verified");
        failure = Objects.requireNonNull(failure, "failure");
        detail = Objects.requireNonNull(detail, "detail");
        receipt = Objects.requireNonNull(receipt, "receipt");
        boolean hasVerified = verified.isPresent();
        // A verified profile must be present exactly when failure is NONE and exactly when the
        // receipt reports verified geometry; any other mix throws.
        if (hasVerified == (failure != FlatGatewayProfileFailure.NONE)
                || hasVerified != receipt.persistedGeometryVerified()) {
            throw new IllegalArgumentException("contradictory flat gateway profile result");
        }
    }

    public boolean accepted() {
        return verified.isPresent();
    }

    static FlatGatewayProfileResult accepted(
            VerifiedFlatGatewayProfile profile,
            FlatGatewayProfileReceipt receipt
    ) {
        // Accepted results always carry an empty detail string.
        return new FlatGatewayProfileResult(
                Optional.of(profile),
                FlatGatewayProfileFailure.NONE,
                "",
                receipt
        );
    }

    static FlatGatewayProfileResult rejected(
            FlatGatewayProfileFailure failure,
            String detail,
            FlatGatewayProfileReceipt receipt
    ) {
        // NONE is reserved for accepted results, and this guard reports the misuse with a clearer
        // message than the compact constructor would.
        if (failure == FlatGatewayProfileFailure.NONE) {
            throw new IllegalArgumentException("NONE cannot reject a flat gateway profile");
        }
        return new FlatGatewayProfileResult(
                Optional.empty(),
                failure,
                detail,
                receipt
        );
    }
}
