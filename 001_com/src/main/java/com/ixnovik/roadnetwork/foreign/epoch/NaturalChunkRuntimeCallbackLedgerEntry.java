/*
 * Turns one natural-chunk structure capture result into a fixed ledger record and checks that its
 * parts agree. The constructor copies the receipt's dimension, chunk and roots, and keeps the
 * detail text only as its length and a SHA-256 root. When a capture is present it also keeps the
 * capture's semantic and provenance roots. All these fields are hashed into an outcome root, and a
 * second hash binds that outcome root to the callback ordinal and identity root. Any input that
 * breaks these rules makes the constructor throw IllegalArgumentException.
 */
package com.ixnovik.roadnetwork.foreign.epoch;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.foreign.NaturalChunkStructureCaptureFailure;
import com.ixnovik.roadnetwork.foreign.NaturalChunkStructureCaptureResult;
import com.ixnovik.roadnetwork.profile.ResourceId;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;
import java.util.Optional;

/**
 * Canonical outcome of one runtime callback.
 */
public final class NaturalChunkRuntimeCallbackLedgerEntry {
    private final long callbackOrdinal;
    private final String callbackIdentityRootSha256;
    private final NaturalChunkStructureCaptureFailure captureFailure;
    private final String observedDimension;
    private final ChunkKey observedChunk;
    private final String observedWorldScopeRootSha256;
    private final String captureReceiptRootSha256;
    private final int detailChars;
    private final String detailRootSha256;
    private final Optional<String> captureSemanticRootSha256;
    private final Optional<String> captureProvenanceRootSha256;
    private final String outcomeRootSha256;
    private final String rootSha256;

    private NaturalChunkRuntimeCallbackLedgerEntry(
            long callbackOrdinal,
            String callbackIdentityRootSha256,
            NaturalChunkStructureCaptureResult result
    ) {
        // Ordinal zero is accepted; only negative ordinals or a malformed identity root are
        // rejected, before anything is read from the result.
        if (callbackOrdinal < 0L || !CanonicalSha256.isSha256(callbackIdentityRootSha256)) {
            throw new IllegalArgumentException("INVALID_RUNTIME_CALLBACK_IDENTITY");
        }
        this.callbackOrdinal = callbackOrdinal;
        this.callbackIdentityRootSha256 = callbackIdentityRootSha256;
        Objects.requireNonNull(result, "result");
        this.captureFailure = Objects.requireNonNull(result.failure(), "failure");
        this.observedDimension = result.receipt().dimension();
        // The returned ResourceId is discarded; the call is made only for whatever checking
        // ResourceId.of performs on the dimension.
        ResourceId.of(observedDimension);
        this.observedChunk = Objects.requireNonNull(result.receipt().chunk(), "observedChunk");
        this.observedWorldScopeRootSha256 = result.receipt().worldScopeRootSha256();
        this.captureReceiptRootSha256 = result.receipt().receiptRootSha256();
        requireRoot(observedWorldScopeRootSha256);
        requireRoot(captureReceiptRootSha256);
        // Only the length and hash of the detail are kept, so the raw text cannot be recovered
        // from the entry.
        this.detailChars = result.detail().length();
        this.detailRootSha256 = new CanonicalSha256(
                "dtc-road-network:natural-chunk-runtime-callback-detail:v1"
        ).put(result.detail()).finish();
        this.captureSemanticRootSha256 = result.capture().map(capture -> capture.semanticRootSha256());
        this.captureProvenanceRootSha256 = result.capture().map(capture -> capture.provenanceRootSha256());
        // A NONE failure must come with a capture and any other failure must come without one, and
        // the semantic and provenance roots must be present or absent together.
        if (success() != captureSemanticRootSha256.isPresent()
                || captureSemanticRootSha256.isPresent() != captureProvenanceRootSha256.isPresent()) {
            throw new IllegalArgumentException("CONTRADICTORY_RUNTIME_CALLBACK_LEDGER_ENTRY");
        }
        captureSemanticRootSha256.ifPresent(NaturalChunkRuntimeCallbackLedgerEntry::requireRoot);
        captureProvenanceRootSha256.ifPresent(NaturalChunkRuntimeCallbackLedgerEntry::requireRoot);
        // Absent capture roots are hashed as empty strings, and the capture failure enum is hashed
        // by name. Renaming a constant or reordering these put calls changes every outcome root.
        this.outcomeRootSha256 = new CanonicalSha256(
                "dtc-road-network:natural-chunk-runtime-callback-outcome:v1"
        ).put(captureFailure.name()).put(observedDimension).put(observedChunk.x())
                .put(observedChunk.z()).put(observedWorldScopeRootSha256)
                .put(captureReceiptRootSha256).put(detailChars).put(detailRootSha256)
                .put(captureSemanticRootSha256.orElse(""))
                .put(captureProvenanceRootSha256.orElse("")).finish();
        // Binds the callback ordinal and identity to the outcome. Two callbacks with identical
        // outcomes share an outcomeRootSha256 but get different rootSha256 values.
        this.rootSha256 = new CanonicalSha256(
                "dtc-road-network:natural-chunk-runtime-callback-ledger-entry:v1"
        ).put(callbackOrdinal).put(callbackIdentityRootSha256)
                .put(outcomeRootSha256).finish();
    }

    /**
     * Package-private, so only code in this package can create entries; it adds nothing beyond the
     * constructor.
     */
    static NaturalChunkRuntimeCallbackLedgerEntry create(
            long callbackOrdinal,
            String callbackIdentityRootSha256,
            NaturalChunkStructureCaptureResult result
    ) {
        return new NaturalChunkRuntimeCallbackLedgerEntry(
                callbackOrdinal, callbackIdentityRootSha256, result);
    }

    public long callbackOrdinal() {
        return callbackOrdinal;
    }

    public String callbackIdentityRootSha256() {
        return callbackIdentityRootSha256;
    }

    public NaturalChunkStructureCaptureFailure captureFailure() {
        return captureFailure;
    }

    /**
     * True only for NaturalChunkStructureCaptureFailure.NONE, which the constructor ties to a
     * present capture.
     */
    public boolean success() {
        return captureFailure == NaturalChunkStructureCaptureFailure.NONE;
    }

    public String observedDimension() {
        return observedDimension;
    }

    public ChunkKey observedChunk() {
        return observedChunk;
    }

    public String observedWorldScopeRootSha256() {
        return observedWorldScopeRootSha256;
    }

    public String captureReceiptRootSha256() {
        return captureReceiptRootSha256;
    }

    public int detailChars() {
        return detailChars;
    }

    public String detailRootSha256() {
        return detailRootSha256;
    }

    public Optional<String> captureSemanticRootSha256() {
        return captureSemanticRootSha256;
    }

    public Optional<String> captureProvenanceRootSha256() {
        return captureProvenanceRootSha256;
    }

    public String outcomeRootSha256() {
        return outcomeRootSha256;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * Shared format check for every root read from the receipt or capture.
     */
    private static void requireRoot(String root) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException("INVALID_RUNTIME_CALLBACK_ROOT");
        }
    }
}
