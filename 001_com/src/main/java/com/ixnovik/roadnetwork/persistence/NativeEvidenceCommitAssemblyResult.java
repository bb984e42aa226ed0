/*
 * Records the outcome of one assembly: an optional store result, a failure code, a detail string
 * and a receipt. The compact constructor rejects any combination in which these disagree about
 * acceptance.
 */
package com.ixnovik.roadnetwork.persistence;

import java.util.Objects;
import java.util.Optional;

public record NativeEvidenceCommitAssemblyResult(
        Optional<NativeEvidenceCommitResult> storeResult,
        NativeEvidenceCommitAssemblyFailure failure,
        String detail,
        NativeEvidenceCommitAssemblyReceipt receipt) {
    public NativeEvidenceCommitAssemblyResult {
        storeResult = Objects.requireNonNull(storeResult, "storeResult");
        failure = Objects.requireNonNull(failure, "failure");
        detail = Objects.requireNonNull(detail, "detail");
        receipt = Objects.requireNonNull(receipt, "receipt");
        // Acceptance is derived from the store result. failure must be NONE exactly when the store
        // accepted, the receipt outcome must equal failure, and detail must be empty exactly when
        // accepted. An accepted store result paired with STORE_REJECTED therefore throws.
        boolean accepted = storeResult.map(NativeEvidenceCommitResult::accepted)
                .orElse(false);
        if (accepted != (failure == NativeEvidenceCommitAssemblyFailure.NONE)
                || receipt.outcome() != failure
                || (accepted && !detail.isEmpty())
                || (!accepted && detail.isEmpty())) {
            throw new IllegalArgumentException("CONTRADICTORY_NATIVE_EVIDENCE_ASSEMBLY_RESULT");
        }
        // STORE_REJECTED needs a present, non-accepted store result, and every other non-NONE
        // failure must carry no store result at all.
        if (failure == NativeEvidenceCommitAssemblyFailure.STORE_REJECTED) {
            if (storeResult.isEmpty() || storeResult.orElseThrow().accepted()) {
                throw new IllegalArgumentException(
                        "INVALID_NATIVE_EVIDENCE_STORE_REJECTION");
            }
        } else if (failure != NativeEvidenceCommitAssemblyFailure.NONE
                && storeResult.isPresent()) {
            throw new IllegalArgumentException("PRESTORE_REJECTION_EXPOSED_STORE_RESULT");
        }
    }

    public boolean accepted() {
        // Reads only failure; the constructor guarantees this agrees with the store result's
        // acceptance.
        return failure == NativeEvidenceCommitAssemblyFailure.NONE;
    }

    public Optional<VerifiedNativeEvidenceCommitCertificate> certificate() {
        // Empty when there is no store result, or when the store result itself supplies no
        // certificate.
        return storeResult.flatMap(NativeEvidenceCommitResult::certificate);
    }
}
