/*
 * Holds a closed, successful runtime epoch together with its world scope, dimension, start limits,
 * verified capture set, successful callback ledger and sorted callback provenance roots. The
 * constructor accepts them only if they all agree with the receipt and with each other.
 * Construction needs an IssueProof, a sealed interface whose only permitted implementation is the
 * coordinator's EpochIssueProof. The static ledgerRoot and provenanceRoot hash the lists in the
 * form the constructor compares against the receipt's recorded roots. The boolean accessors return
 * constants: the bookkeeping properties the constructor enforces report true, while
 * authentication, census and authorization report false.
 */
package com.ixnovik.roadnetwork.foreign.epoch;

import com.ixnovik.roadnetwork.foreign.ForeignStructureStartLimits;
import com.ixnovik.roadnetwork.foreign.ForeignStructureWorldScope;
import com.ixnovik.roadnetwork.foreign.VerifiedNaturalChunkStructureCaptureSet;
import com.ixnovik.roadnetwork.profile.ResourceId;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Immutable runtime epoch capability, checked against its receipt and capture
 * set. None of the authority flags it reports are granted.
 */
public final class VerifiedNaturalChunkRuntimeEpoch {
    private final ForeignStructureWorldScope worldScope;
    private final ResourceId dimension;
    private final ForeignStructureStartLimits startLimits;
    private final VerifiedNaturalChunkStructureCaptureSet captureSet;
    /**
     * Holds only successful entries, with strictly increasing callback ordinals and pairwise
     * distinct identity roots.
     */
    private final List<NaturalChunkRuntimeCallbackLedgerEntry> callbackLedger;
    /**
     * Sorted in ascending String.compareTo order. Equal neighbours are allowed, so repeated
     * provenance roots are kept rather than merged.
     */
    private final List<String> callbackProvenanceRoots;
    private final NaturalChunkRuntimeEpochReceipt receipt;
    private final String rootSha256;

    private VerifiedNaturalChunkRuntimeEpoch(
            IssueProof proof,
            ForeignStructureWorldScope worldScope,
            ResourceId dimension,
            ForeignStructureStartLimits startLimits,
            VerifiedNaturalChunkStructureCaptureSet captureSet,
            List<NaturalChunkRuntimeCallbackLedgerEntry> callbackLedger,
            List<String> callbackProvenanceRoots,
            NaturalChunkRuntimeEpochReceipt receipt) {
        // The proof is null-checked and not used otherwise.
        Objects.requireNonNull(proof, "proof");
        this.worldScope = Objects.requireNonNull(worldScope, "worldScope");
        this.dimension = Objects.requireNonNull(dimension, "dimension");
        this.startLimits = Objects.requireNonNull(startLimits, "startLimits");
        this.captureSet = Objects.requireNonNull(captureSet, "captureSet");
        // List.copyOf detaches both lists from the caller's, so the checks below cannot be undone
        // by later changes to the caller's lists. It also throws on a null list or a null element.
        this.callbackLedger = List.copyOf(callbackLedger);
        this.callbackProvenanceRoots = List.copyOf(callbackProvenanceRoots);
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        // previous starts at -1, so the first ordinal must be at least 0. Ordinals 0, 2, 5 pass,
        // while 0, 2, 2 fails, as does any repeated identity root or any unsuccessful entry.
        long previous = -1L;
        Set<String> established = new HashSet<>();
        for (NaturalChunkRuntimeCallbackLedgerEntry entry : this.callbackLedger) {
            if (!entry.success() || entry.callbackOrdinal() <= previous
                    || !established.add(entry.callbackIdentityRootSha256())) {
                throw new IllegalArgumentException(
                        "INVALID_SUCCESSFUL_RUNTIME_CALLBACK_LEDGER");
            }
            previous = entry.callbackOrdinal();
        }
        // Requires non-decreasing order: "a", "a", "b" passes, while "b", "a" fails.
        String previousProvenance = null;
        for (String provenance : this.callbackProvenanceRoots) {
            requireRoot(provenance);
            if (previousProvenance != null
                    && previousProvenance.compareTo(provenance) > 0) {
                throw new IllegalArgumentException(
                        "NON_CANONICAL_RUNTIME_CALLBACK_PROVENANCE");
            }
            previousProvenance = provenance;
        }
        // Ties the receipt to the supplied objects. Ledger and provenance counts must match list
        // sizes, and the scope, dimension, start limits, ledger and provenance roots must match
        // recomputed values. The capture set must share the same scope, dimension and start
        // limits, and its provenance count must equal the receipt's successful result count.
        if (receipt.outcome() != NaturalChunkRuntimeEpochFailure.NONE
                || !receipt.explicitlyClosed()
                || receipt.uniqueCallbacks() != this.callbackLedger.size()
                || receipt.provenanceCallbacks()
                        != this.callbackProvenanceRoots.size()
                || !receipt.worldScopeRootSha256()
                        .equals(worldScope.rootSha256())
                || !receipt.dimension().equals(dimension.toString())
                || !receipt.startLimitsRootSha256()
                        .equals(startLimits.canonicalSha256())
                || !receipt.callbackLedgerRootSha256()
                        .equals(ledgerRoot(this.callbackLedger))
                || !receipt.callbackProvenanceRootSha256()
                        .equals(provenanceRoot(this.callbackProvenanceRoots))
                || !captureSet.worldScope().equals(worldScope)
                || !captureSet.dimension().equals(dimension)
                || !captureSet.startLimitsRootSha256()
                        .equals(startLimits.canonicalSha256())
                || !receipt.captureSetSemanticRootSha256()
                        .equals(captureSet.semanticRootSha256())
                || !receipt.captureSetProvenanceRootSha256()
                        .equals(captureSet.provenanceRootSha256())
                || captureSet.callbackProvenanceRoots().size()
                        != receipt.successfulResultCallbacks()) {
            throw new IllegalArgumentException("INVALID_VERIFIED_NATURAL_CHUNK_RUNTIME_EPOCH");
        }
        // Combines the epoch, capture-set semantic, capture-set provenance and receipt roots, so a
        // change in any of them changes this root.
        this.rootSha256 = new CanonicalSha256(
                "dtc-road-network:verified-natural-chunk-runtime-epoch:v1")
                .put(receipt.epochRootSha256())
                .put(captureSet.semanticRootSha256())
                .put(captureSet.provenanceRootSha256())
                .put(receipt.receiptRootSha256())
                .finish();
    }

    static VerifiedNaturalChunkRuntimeEpoch issue(
            IssueProof proof,
            ForeignStructureWorldScope worldScope,
            ResourceId dimension,
            ForeignStructureStartLimits startLimits,
            VerifiedNaturalChunkStructureCaptureSet captureSet,
            List<NaturalChunkRuntimeCallbackLedgerEntry> callbackLedger,
            List<String> callbackProvenanceRoots,
            NaturalChunkRuntimeEpochReceipt receipt) {
        return new VerifiedNaturalChunkRuntimeEpoch(proof, worldScope, dimension,
                startLimits, captureSet, callbackLedger, callbackProvenanceRoots,
                receipt);
    }

    /**
     * Hashes the entry count, then each entry's root in list order. Only ordinal order is checked
     * here; the constructor adds the success and identity checks.
     */
    static String ledgerRoot(List<NaturalChunkRuntimeCallbackLedgerEntry> entries) {
        long previous = -1L;
        CanonicalSha256 sha = new CanonicalSha256(
                "dtc-road-network:natural-chunk-runtime-callback-ledger:v1")
                .put(entries.size());
        for (NaturalChunkRuntimeCallbackLedgerEntry entry : entries) {
            if (entry.callbackOrdinal() <= previous) {
                throw new IllegalArgumentException("NON_CANONICAL_RUNTIME_CALLBACK_LEDGER");
            }
            sha.put(entry.rootSha256());
            previous = entry.callbackOrdinal();
        }
        return sha.finish();
    }

    /**
     * Hashes the count, then each root in order, after the same format and ordering checks the
     * constructor makes.
     */
    static String provenanceRoot(List<String> roots) {
        String previous = null;
        CanonicalSha256 sha = new CanonicalSha256(
                "dtc-road-network:natural-chunk-runtime-callback-provenance:v1")
                .put(roots.size());
        for (String root : roots) {
            requireRoot(root);
            if (previous != null && previous.compareTo(root) > 0) {
                throw new IllegalArgumentException("NON_CANONICAL_RUNTIME_CALLBACK_PROVENANCE");
            }
            sha.put(root);
            previous = root;
        }
        return sha.finish();
    }

    public ForeignStructureWorldScope worldScope() {
        return worldScope;
    }

    public ResourceId dimension() {
        return dimension;
    }

    public ForeignStructureStartLimits startLimits() {
        return startLimits;
    }

    public VerifiedNaturalChunkStructureCaptureSet captureSet() {
        return captureSet;
    }

    public List<NaturalChunkRuntimeCallbackLedgerEntry> callbackLedger() {
        return callbackLedger;
    }

    public List<String> callbackProvenanceRoots() {
        return callbackProvenanceRoots;
    }

    public NaturalChunkRuntimeEpochReceipt receipt() {
        return receipt;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * These true constants restate what construction already enforced: a NONE outcome, a closed
     * receipt and a fully successful ledger.
     */
    public boolean runtimeEpochComplete() {
        return true;
    }

    public boolean explicitlyClosed() {
        return true;
    }

    public boolean allSubmittedCallbackOutcomesAccountedFor() {
        return true;
    }

    public boolean identicalCallbackReplaysDeduplicated() {
        return true;
    }

    public boolean callbackProvenanceMultiplicityRetained() {
        return true;
    }

    public boolean failedCallbackLedgerEmpty() {
        return true;
    }

    /** An epoch does not prove that every runtime callback was observed. */
    public boolean allRuntimeCallbacksObserved() {
        return false;
    }

    /**
     * These stay false whatever the epoch holds; nothing in this class authenticates or
     * authorizes.
     */
    public boolean runtimeSessionAuthenticated() {
        return false;
    }

    public boolean worldScopeAuthenticated() {
        return false;
    }

    public boolean eventOriginAuthenticated() {
        return false;
    }

    public boolean globalWorldCensusVerified() {
        return false;
    }

    public boolean worldAccessAuthorized() {
        return false;
    }

    public boolean chunkLoadingAuthorized() {
        return false;
    }

    public boolean persistenceAuthorized() {
        return false;
    }

    public boolean materializationAuthorized() {
        return false;
    }

    /**
     * Uses an error code distinct from the receipt's own root check.
     */
    private static void requireRoot(String root) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException("INVALID_RUNTIME_EPOCH_ROOT");
        }
    }

    /**
     * Being sealed to EpochIssueProof keeps issue callable only by code that can obtain that proof
     * type.
     */
    sealed interface IssueProof
            permits NaturalChunkRuntimeEpochCoordinator.EpochIssueProof {
    }
}
