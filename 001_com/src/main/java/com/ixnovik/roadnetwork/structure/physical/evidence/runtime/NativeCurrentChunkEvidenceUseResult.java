/*
 * Holds the outcome of one revalidation of captured evidence: a failure code, a short detail and a
 * REVALIDATION receipt, with no evidence payload. As with capture results, only issue builds
 * instances, and it needs an IssueProof that only the captor's ResultIssueProof can implement. The
 * detail follows the capture result's rule of at most 256 characters and no control characters.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.runtime;

import java.util.Objects;

// Captor-issued revalidation outcome for one use of captured evidence.
public final class NativeCurrentChunkEvidenceUseResult {

    private final NativeCurrentChunkEvidenceFailure failure;
    private final String detail;
    private final NativeCurrentChunkEvidenceReceipt receipt;

    private NativeCurrentChunkEvidenceUseResult(
            IssueProof proof,
            NativeCurrentChunkEvidenceFailure failure,
            String detail,
            NativeCurrentChunkEvidenceReceipt receipt) {
        // Only presence is checked; the proof is not stored.
        Objects.requireNonNull(proof, "proof");
        this.failure = Objects.requireNonNull(failure, "failure");
        this.detail = NativeCurrentChunkEvidenceCaptureResult.boundedDetail(detail);
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        // Success also needs a completed callback, which the receipt constructor already requires
        // of a NONE revalidation receipt.
        if (receipt.phase() != NativeCurrentChunkEvidenceReceipt.Phase.REVALIDATION
                || receipt.outcome() != failure
                || failure == NativeCurrentChunkEvidenceFailure.NONE && !receipt.callbackCompleted()) {
            throw new IllegalArgumentException("CONTRADICTORY_NATIVE_CURRENT_CHUNK_USE_RESULT");
        }
    }

    static NativeCurrentChunkEvidenceUseResult issue(
            IssueProof proof,
            NativeCurrentChunkEvidenceFailure failure,
            String detail,
            NativeCurrentChunkEvidenceReceipt receipt) {
        return new NativeCurrentChunkEvidenceUseResult(proof, failure, detail, receipt);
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
     * There is no payload here, unlike the capture result, so acceptance is read from the failure
     * code.
     */
    public boolean accepted() {
        return failure == NativeCurrentChunkEvidenceFailure.NONE;
    }

    sealed interface IssueProof
            permits NativeCurrentChunkEvidenceCaptor.ResultIssueProof {
    }
}
