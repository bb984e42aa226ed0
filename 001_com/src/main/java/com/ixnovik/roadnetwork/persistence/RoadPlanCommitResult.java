/*
 * Bundles a commit's status, optional certificate, failure code, detail text and receipt, and the
 * constructor enforces their consistency. Every status other than REJECTED must carry a
 * certificate, failure NONE and empty detail. REJECTED must carry no certificate and a failure
 * other than NONE, with detail left free. Because of that rule, accepted() can test certificate
 * presence alone.
 */
package com.ixnovik.roadnetwork.persistence;

import java.util.Objects;
import java.util.Optional;

/// Complete commit outcome plus its receipt.
public record RoadPlanCommitResult(
        Optional<VerifiedRoadPlanCommitCertificate> certificate,
        Status status,
        RoadPlanCommitFailure failure,
        String detail,
        RoadPlanCommitReceipt receipt) {
    public enum Status {
        CREATED,
        ALREADY_PRESENT,
        REOPENED,
        REJECTED
    }

    public RoadPlanCommitResult {
        Objects.requireNonNull(certificate, "certificate");
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(failure, "failure");
        Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");

        boolean accepted = status != Status.REJECTED;
        if (accepted != certificate.isPresent()
                || accepted != (failure == RoadPlanCommitFailure.NONE)
                || accepted && !detail.isEmpty()) {
            throw new IllegalArgumentException("INVALID_COMMIT_RESULT");
        }
    }

    public boolean accepted() {
        return certificate.isPresent();
    }
}
