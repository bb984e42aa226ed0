/*
 * Reports the outcome of a native evidence commit: an optional verified certificate, a status, a
 * failure code, detail text and a receipt.
 */
package com.ixnovik.roadnetwork.persistence;

import java.util.Objects;
import java.util.Optional;

/** Outcome of a native evidence commit; a certificate is present exactly when the status is not REJECTED. */
public record NativeEvidenceCommitResult(
        Optional<VerifiedNativeEvidenceCommitCertificate> certificate,
        Status status,
        NativeEvidenceCommitFailure failure,
        String detail,
        NativeEvidenceCommitReceipt receipt) {

    public enum Status {
        CREATED,
        ALREADY_PRESENT,
        REOPENED,
        REJECTED
    }

    public NativeEvidenceCommitResult {
        Optional<VerifiedNativeEvidenceCommitCertificate> verifiedCertificate =
                Objects.requireNonNull(certificate, "certificate");
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(failure, "failure");
        Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        // Every non-REJECTED status (CREATED, ALREADY_PRESENT, REOPENED) requires a certificate,
        // failure NONE and empty detail. REJECTED requires no certificate and a failure other than
        // NONE, and its detail may be any non-null text.
        boolean success = status != Status.REJECTED;
        if (success != verifiedCertificate.isPresent()
                || success != (failure == NativeEvidenceCommitFailure.NONE)
                || (success && !detail.isEmpty())) {
            throw new IllegalArgumentException("INVALID_NATIVE_EVIDENCE_COMMIT_RESULT");
        }
    }

    /**
     * Because of the constructor's invariant, this is equivalent to the status not being REJECTED.
     */
    public boolean accepted() {
        return certificate.isPresent();
    }
}
