/*
 * Combines per-chunk captures that share one world scope, dimension and start limits into one
 * checked set. It also holds the provenance roots of the callbacks copied into it. The constructor
 * requires the captures in strict CAPTURE_ORDER, with unique chunks and no structure instance
 * repeated across chunks. It collects every start, ordered by instance identity, and requires the
 * callback roots to be well formed and non-decreasing. The receipt must then agree with the counts
 * and with the roots that semanticRoot and callbackProvenanceSetRoot recompute. A provenance root
 * finally binds the semantic root, the callback set root and the receipt root.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.profile.ResourceId;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Verified set of natural chunk captures sharing one world scope, dimension and start limits.
 *
 * <p>The set grants no runtime authority and no permission to access the world.</p>
 */
public final class VerifiedNaturalChunkStructureCaptureSet {
    /**
     * Orders by chunk first, then semantic root, then provenance root; comparing by chunk needs
     * ChunkKey to be Comparable. A set must be strictly increasing under this order, which fixes
     * one listing for any set of captures.
     */
    static final Comparator<VerifiedNaturalChunkStructureCapture> CAPTURE_ORDER =
        Comparator.comparing(VerifiedNaturalChunkStructureCapture::chunk)
            .thenComparing(VerifiedNaturalChunkStructureCapture::semanticRootSha256)
            .thenComparing(VerifiedNaturalChunkStructureCapture::provenanceRootSha256);

    private final ForeignStructureWorldScope worldScope;
    private final ResourceId dimension;
    private final ForeignStructureStartLimits startLimits;
    private final NaturalChunkStructureCaptureSetLimits limits;
    private final List<VerifiedNaturalChunkStructureCapture> chunkCaptures;
    private final List<String> callbackProvenanceRoots;
    private final List<CapturedForeignStructureStart> starts;
    private final NaturalChunkStructureCaptureSetReceipt receipt;
    private final String semanticRootSha256;
    private final String provenanceRootSha256;

    private VerifiedNaturalChunkStructureCaptureSet(
        IssueProof proof,
        ForeignStructureWorldScope worldScope,
        ResourceId dimension,
        ForeignStructureStartLimits startLimits,
        NaturalChunkStructureCaptureSetLimits limits,
        List<VerifiedNaturalChunkStructureCapture> chunkCaptures,
        List<String> callbackProvenanceRoots,
        NaturalChunkStructureCaptureSetReceipt receipt
    ) {
        // The proof is only null-checked; it restricts construction to holders of the sealed proof
        // type.
        Objects.requireNonNull(proof, "proof");
        this.worldScope = Objects.requireNonNull(worldScope, "worldScope");
        this.dimension = Objects.requireNonNull(dimension, "dimension");
        this.startLimits = Objects.requireNonNull(startLimits, "startLimits");
        // The start-limits root is computed once and reused for the member checks, the semantic
        // root and the receipt comparison.
        String startLimitsRoot = startLimits.canonicalSha256();
        this.limits = Objects.requireNonNull(limits, "limits");
        // Both lists are copied, so the caller's later changes do not reach this object.
        // List.copyOf also throws NullPointerException on a null list or a null element.
        this.chunkCaptures = List.copyOf(chunkCaptures);
        this.callbackProvenanceRoots = List.copyOf(callbackProvenanceRoots);
        this.receipt = Objects.requireNonNull(receipt, "receipt");

        Set<ChunkKey> chunks = new HashSet<>();
        Set<String> instances = new HashSet<>();
        ArrayList<CapturedForeignStructureStart> acceptedStarts = new ArrayList<>();
        VerifiedNaturalChunkStructureCapture previous = null;
        for (VerifiedNaturalChunkStructureCapture capture : this.chunkCaptures) {
            // A result of zero or more rejects both equal neighbours and a descending pair.
            if (previous != null && CAPTURE_ORDER.compare(previous, capture) >= 0) {
                throw new IllegalArgumentException("NON_CANONICAL_NATURAL_CHUNK_CAPTURE_SET");
            }
            // A second capture of the same chunk is rejected even if its roots differ. A member's
            // limits are matched through its receipt's start-limits root, the same value the
            // capture's own constructor tied to its limits.
            if (!chunks.add(capture.chunk()) || !capture.worldScope().equals(worldScope)
                || !capture.dimension().equals(dimension)
                || !capture.receipt().startLimitsRootSha256().equals(startLimitsRoot)) {
                throw new IllegalArgumentException("INVALID_NATURAL_CHUNK_STRUCTURE_CAPTURE_SET_MEMBER");
            }
            for (CapturedForeignStructureStart start : capture.starts()) {
                // Instance identity is checked across the whole set. The same structure instance
                // reported from two chunks is rejected.
                if (!instances.add(start.instanceIdentityRootSha256())) {
                    throw new IllegalArgumentException("DUPLICATE_NATURAL_STRUCTURE_INSTANCE");
                }
                acceptedStarts.add(start);
            }
            previous = capture;
        }
        String previousProvenance = null;
        for (String root : this.callbackProvenanceRoots) {
            requireRoot(root);
            // Only strictly descending neighbours fail here. Equal adjacent roots pass, so this
            // check accepts repeated callback roots.
            if (previousProvenance != null && previousProvenance.compareTo(root) > 0) {
                throw new IllegalArgumentException("NON_CANONICAL_CALLBACK_PROVENANCE_ROOTS");
            }
            previousProvenance = root;
        }
        // After the duplicate check above, instance identity roots are unique, so this sort gives
        // one fixed order.
        acceptedStarts.sort(Comparator.comparing(CapturedForeignStructureStart::instanceIdentityRootSha256));
        this.starts = List.copyOf(acceptedStarts);
        // semanticRoot checks the capture order again. It is needed so the static method stays
        // correct when called on its own.
        this.semanticRootSha256 = semanticRoot(worldScope, dimension, startLimitsRoot,
            this.chunkCaptures);

        // The receipt must report NONE. Its counts must equal the unique chunks, the collected
        // starts and the callback roots. Its roots must equal the ones just recomputed from this
        // object's own contents.
        if (receipt.outcome() != NaturalChunkStructureCaptureSetFailure.NONE
            || receipt.uniqueChunks() != this.chunkCaptures.size()
            || receipt.totalStarts() != this.starts.size()
            || receipt.copiedCallbacks() != this.callbackProvenanceRoots.size()
            || !receipt.dimension().equals(dimension.toString())
            || !receipt.worldScopeRootSha256().equals(worldScope.rootSha256())
            || !receipt.startLimitsRootSha256().equals(startLimitsRoot)
            || !receipt.limitsRootSha256().equals(limits.rootSha256())
            || !receipt.captureSetRootSha256().equals(semanticRootSha256)
            || !receipt.callbackProvenanceSetRootSha256().equals(
                callbackProvenanceSetRoot(this.callbackProvenanceRoots))) {
            throw new IllegalArgumentException("INVALID_VERIFIED_NATURAL_CHUNK_STRUCTURE_CAPTURE_SET");
        }
        // The provenance root uses the receipt's callback set root. The check above has already
        // shown it equals the root recomputed from the stored list.
        this.provenanceRootSha256 = new CanonicalSha256(
            "dtc-road-network:verified-natural-chunk-structure-capture-set:provenance:v1")
            .put(semanticRootSha256)
            .put(receipt.callbackProvenanceSetRootSha256())
            .put(receipt.receiptRootSha256())
            .finish();
    }

    static VerifiedNaturalChunkStructureCaptureSet issue(
        IssueProof proof,
        ForeignStructureWorldScope worldScope,
        ResourceId dimension,
        ForeignStructureStartLimits startLimits,
        NaturalChunkStructureCaptureSetLimits limits,
        List<VerifiedNaturalChunkStructureCapture> chunkCaptures,
        List<String> callbackProvenanceRoots,
        NaturalChunkStructureCaptureSetReceipt receipt
    ) {
        return new VerifiedNaturalChunkStructureCaptureSet(proof, worldScope, dimension,
            startLimits, limits, chunkCaptures, callbackProvenanceRoots, receipt);
    }

    /**
     * Hashes the world scope root, the dimension, the start-limits root and the count. It then
     * adds x, z and the semantic root for each capture in order. For example, one capture at chunk
     * (3, -1) with root R adds 1, then 3, -1, R. Per-capture provenance is not included.
     */
    static String semanticRoot(ForeignStructureWorldScope worldScope, ResourceId dimension,
        String startLimitsRootSha256, List<VerifiedNaturalChunkStructureCapture> captures) {
        List<VerifiedNaturalChunkStructureCapture> ordered = List.copyOf(captures);
        for (int i = 1; i < ordered.size(); i++) {
            if (CAPTURE_ORDER.compare(ordered.get(i - 1), ordered.get(i)) >= 0) {
                throw new IllegalArgumentException("NON_CANONICAL_NATURAL_CHUNK_CAPTURE_SET");
            }
        }
        CanonicalSha256 sha = new CanonicalSha256(
            "dtc-road-network:natural-chunk-structure-capture-set:semantic:v1")
            .put(worldScope.rootSha256()).put(dimension.toString()).put(startLimitsRootSha256)
            .put(ordered.size());
        ordered.forEach(capture -> sha.put(capture.chunk().x()).put(capture.chunk().z())
            .put(capture.semanticRootSha256()));
        return sha.finish();
    }

    /**
     * Every root is validated before hashing. The list is hashed as given, count first and without
     * sorting, so two orderings of the same roots give different results.
     */
    static String callbackProvenanceSetRoot(List<String> roots) {
        for (String root : roots) {
            requireRoot(root);
        }
        CanonicalSha256 sha = new CanonicalSha256(
            "dtc-road-network:natural-chunk-structure-callback-provenance-set:v1")
            .put(roots.size());
        roots.forEach(sha::put);
        return sha.finish();
    }

    public ForeignStructureWorldScope worldScope() { return worldScope; }
    public ResourceId dimension() { return dimension; }
    public ForeignStructureStartLimits startLimits() { return startLimits; }
    public String startLimitsRootSha256() { return startLimits.canonicalSha256(); }
    public String limitsRootSha256() { return limits.rootSha256(); }
    public List<VerifiedNaturalChunkStructureCapture> chunkCaptures() { return chunkCaptures; }
    public List<String> callbackProvenanceRoots() { return callbackProvenanceRoots; }
    public List<CapturedForeignStructureStart> starts() { return starts; }
    public NaturalChunkStructureCaptureSetReceipt receipt() { return receipt; }
    public String semanticRootSha256() { return semanticRootSha256; }
    public String provenanceRootSha256() { return provenanceRootSha256; }
    /** Alias for the set's semantic root; it does not cover provenance. */
    public String rootSha256() { return semanticRootSha256; }

    /**
     * These flags are constants independent of the set's contents.
     */
    public boolean allSubmittedSuccessfulCallbacksAccountedFor() { return true; }
    public boolean identicalCallbackReplaysDeduplicated() { return true; }
    public boolean failedCallbackCoverageVerified() { return false; }
    public boolean runtimeEpochComplete() { return false; }
    public boolean runtimeSessionAuthenticated() { return false; }
    public boolean allWorldChunksObserved() { return false; }
    public boolean globalWorldCensusVerified() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }
    public boolean persistenceAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }

    private static void requireRoot(String root) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException("INVALID_NATURAL_CHUNK_STRUCTURE_CAPTURE_SET_ROOT");
        }
    }

    /**
     * Only NaturalChunkStructureCaptureSetCompiler.CaptureSetIssueProof can supply the proof that
     * construction requires.
     */
    sealed interface IssueProof
        permits NaturalChunkStructureCaptureSetCompiler.CaptureSetIssueProof {}
}
