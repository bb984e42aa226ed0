package com.ixnovik.roadnetwork.foreign.epoch;

import com.ixnovik.roadnetwork.foreign.NaturalChunkStructureCaptureSetFailure;
import com.ixnovik.roadnetwork.foreign.NaturalChunkStructureCaptureSetReceipt;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Outcome of closing a callback epoch. A canonical
 * {@link NaturalChunkRuntimeEpochReceipt} is always present.
 *
 * @param callbackLedger ledger entries, one per unique callback counted by the receipt
 * @param callbackProvenanceRoots callback provenance roots, one per provenance callback counted
 *                                by the receipt
 * @param captureSetReceipt capture set receipt; required when the epoch is accepted
 */
public record NaturalChunkRuntimeEpochCloseResult(
        Optional<VerifiedNaturalChunkRuntimeEpoch> epoch,
        NaturalChunkRuntimeEpochFailure failure,
        String detail,
        NaturalChunkRuntimeEpochReceipt receipt,
        List<NaturalChunkRuntimeCallbackLedgerEntry> callbackLedger,
        List<String> callbackProvenanceRoots,
        Optional<NaturalChunkStructureCaptureSetReceipt> captureSetReceipt
) {
    /**
     * List.copyOf stores unmodifiable copies and throws on null lists or null elements, so later
     * changes to the caller's lists cannot break the count checks below.
     */
    public NaturalChunkRuntimeEpochCloseResult {
        epoch = Objects.requireNonNull(epoch, "epoch");
        Objects.requireNonNull(failure, "failure");
        Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        callbackLedger = List.copyOf(callbackLedger);
        callbackProvenanceRoots = List.copyOf(callbackProvenanceRoots);
        captureSetReceipt = Objects.requireNonNull(captureSetReceipt, "captureSetReceipt");
        // detail is capped at 512 UTF-16 chars with no control characters. An epoch is present
        // exactly when failure is NONE. The receipt must agree with the outcome, ledger size and
        // provenance count. An accepted epoch needs a capture set receipt whose outcome matches,
        // and without one the receipt's capture set outcome must be NONE.
        if ((detail.length() > 512)
                || detail.codePoints().anyMatch(Character::isISOControl)
                || epoch.isPresent() != (failure == NaturalChunkRuntimeEpochFailure.NONE)
                || receipt.outcome() != failure
                || receipt.uniqueCallbacks() != callbackLedger.size()
                || receipt.provenanceCallbacks() != callbackProvenanceRoots.size()
                || (epoch.isPresent() && captureSetReceipt.isEmpty())
                || (captureSetReceipt.isPresent()
                && captureSetReceipt.orElseThrow().outcome() != receipt.captureSetOutcome())
                || (captureSetReceipt.isEmpty()
                && receipt.captureSetOutcome() != NaturalChunkStructureCaptureSetFailure.NONE)) {
            throw new IllegalArgumentException("INVALID_NATURAL_CHUNK_RUNTIME_EPOCH_CLOSE_RESULT");
        }
    }

    /**
     * Equivalent to failure() == NONE, as the constructor enforces.
     */
    public boolean accepted() {
        return epoch.isPresent();
    }
}
