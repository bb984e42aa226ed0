/*
 * Holds the outcome of one capture: optional pending evidence, a failure code, a short detail text
 * and the capture receipt. Only issue creates instances, and it needs an IssueProof; that sealed
 * interface permits only the captor's ResultIssueProof. The constructor ties the parts together.
 * The receipt must come from the CAPTURE phase and report the same failure. Pending evidence is
 * present exactly when the failure is NONE, and it must then hold this very receipt.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.runtime;

import java.util.Objects;
import java.util.Optional;

// Captor-issued capture outcome ensures rejected extraction cannot carry evidence.
public final class NativeCurrentChunkEvidenceCaptureResult {

    private final Optional<PendingNativeChunkEvidence> pending;
    private final NativeCurrentChunkEvidenceFailure failure;
    private final String detail;
    private final NativeCurrentChunkEvidenceReceipt receipt;

    private NativeCurrentChunkEvidenceCaptureResult(
            IssueProof proof,
            Optional<PendingNativeChunkEvidence> pending,
            NativeCurrentChunkEvidenceFailure failure,
            String detail,
            NativeCurrentChunkEvidenceReceipt receipt) {
        // The proof is only checked for presence and is not kept.
        Objects.requireNonNull(proof, "proof");
        this.pending = Objects.requireNonNull(pending, "pending");
        this.failure = Objects.requireNonNull(failure, "failure");
        this.detail = boundedDetail(detail);
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        // Example: failure NONE with an empty pending throws. So does a pending whose receipt is
        // an equal but different object.
        if (receipt.phase() != NativeCurrentChunkEvidenceReceipt.Phase.CAPTURE
                || receipt.outcome() != failure
                || pending.isPresent() != (failure == NativeCurrentChunkEvidenceFailure.NONE)
                || pending.isPresent() && pending.orElseThrow().receipt() != receipt) {
            throw new IllegalArgumentException("CONTRADICTORY_NATIVE_CURRENT_CHUNK_CAPTURE_RESULT");
        }
    }

    static NativeCurrentChunkEvidenceCaptureResult issue(
            IssueProof proof,
            Optional<PendingNativeChunkEvidence> pending,
            NativeCurrentChunkEvidenceFailure failure,
            String detail,
            NativeCurrentChunkEvidenceReceipt receipt) {
        return new NativeCurrentChunkEvidenceCaptureResult(proof, pending, failure, detail, receipt);
    }

    public Optional<PendingNativeChunkEvidence> pending() {
        return pending;
    }

    public NativeCurrentChunkEvidenceFailure failure() {
        return failure;
    }

    public String detail() {
        return detail;
    }

    public NativeCurrentChunkEvidenceReceipt receipt() {
        return receipt;
    }

    /**
     * By the constructor's rule, this matches failure() == NONE.
     */
    public boolean accepted() {
        return pending.isPresent();
    }

    static String boundedDetail(String detail) {
        Objects.requireNonNull(detail, "detail");
        // length() counts UTF-16 units, so 256 is the cap. An empty string passes, but any ISO
        // control code point, such as a newline or tab, is rejected.
        if (detail.length() > 256 || detail.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("INVALID_NATIVE_CURRENT_CHUNK_EVIDENCE_DETAIL");
        }
        return detail;
    }

    sealed interface IssueProof
            permits NativeCurrentChunkEvidenceCaptor.ResultIssueProof {
    }
}
