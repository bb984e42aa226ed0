/*
 * Carries either a verified topology or a failure code with detail text, always with a receipt.
 * The constructor enforces the pairing, so a failed result never holds a partial topology.
 */
package com.ixnovik.roadnetwork.access.topology;

import java.util.Objects;
import java.util.Optional;

/** Verdict plus receipt without a partial topology. */
public record AccessTopologyVerificationResult(
        Optional<VerifiedAccessTopology> topology,
        AccessTopologyFailure failure, String detail,
        AccessTopologyReceipt receipt) {
    public AccessTopologyVerificationResult {
        topology = Objects.requireNonNull(topology, "topology");
        Objects.requireNonNull(failure, "failure");
        Objects.requireNonNull(receipt, "receipt");
        if (detail == null || detail.length() > 1024
                || detail.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("invalid verification detail");
        }
        // The == operators group left to right. Success with no topology, or failure with one,
        // throws. Success must have empty detail, and failure needs non-empty detail.
        if (failure == AccessTopologyFailure.NONE == topology.isEmpty()
                || failure == AccessTopologyFailure.NONE != detail.isEmpty()) {
            throw new IllegalArgumentException("inconsistent access topology result");
        }
    }

    /**
     * Equivalent to failure being NONE, given the constructor's checks.
     */
    public boolean verified() {
        return topology.isPresent();
    }
}
