/*
 * Carries the outcome of one verification. It holds either a present VerifiedJunctionTopology with
 * failure NONE, or an empty Optional with some other failure, and always a non-null detail string
 * and receipt.
 */
package com.ixnovik.roadnetwork.junction.topology;

import java.util.Objects;
import java.util.Optional;

/** Either a verified topology or a single failure, never both and never neither. */
public record JunctionTopologyVerificationResult(
        Optional<VerifiedJunctionTopology> verification,
        JunctionTopologyFailure failure, String detail,
        JunctionTopologyReceipt receipt) {

    public JunctionTopologyVerificationResult {
        Objects.requireNonNull(verification, "verification");
        Objects.requireNonNull(failure, "failure");
        detail = Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        // Presence and NONE must agree. A topology paired with a failure throws, and so does NONE
        // with no topology.
        if (verification.isPresent() != (failure == JunctionTopologyFailure.NONE)) {
            throw new IllegalArgumentException("junction topology result invariant violated");
        }
    }

    public boolean verified() {
        return verification.isPresent();
    }
}
