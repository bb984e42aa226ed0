/*
 * Assembles the final, hashed record of a successful catalog compilation: the sorted dispositions,
 * the road nodes of targeted starts, the receipt, and the registry, limits, scope and enumeration
 * roots they were compiled against. Construction goes through issue, which needs an IssueProof
 * whose sealed type admits only the compiler's proof type. The constructor cross-checks the
 * receipt against the supplied roots and the disposition list before computing two roots. The
 * catalog root covers the inputs, the receipt and every disposition root, and the provenance root
 * chains it with the optional enumeration provenance root.
 */
package com.ixnovik.roadnetwork.foreign.catalog;

import com.ixnovik.roadnetwork.foreign.ForeignStructureWorldScope;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Final dispositions for every start in the submitted set, plus proposal nodes
 * for targeted starts. Success does not authenticate the catalog and, by itself,
 * proves neither enumeration completeness nor absence of structures elsewhere
 * in the declared scope.
 */
public final class VerifiedSubmittedStructureTargetCatalog {
    private final String profileRegistryRootSha256;
    private final String startVerificationLimitsRootSha256;
    private final ForeignStructureWorldScope worldScope;
    private final StructureTargetCatalogLimits limits;
    private final StructureEnumerationBindingKind enumerationBindingKind;
    /**
     * The two enumeration roots are either both present or both absent, and they are absent
     * exactly when the binding kind is RAW_SUBMISSION.
     */
    private final Optional<String> enumerationRootSha256;
    private final Optional<String> enumerationProvenanceRootSha256;
    private final List<StructureTargetDisposition> dispositions;
    private final List<RoadNode> targetNodes;
    private final StructureTargetCatalogReceipt receipt;
    private final String rootSha256;
    private final String provenanceRootSha256;

    private VerifiedSubmittedStructureTargetCatalog(IssueProof proof,
            String profileRegistryRootSha256, String startVerificationLimitsRootSha256,
            ForeignStructureWorldScope scope, StructureTargetCatalogLimits limits,
            StructureEnumerationBindingKind kind,
            Optional<String> enumerationRootSha256, Optional<String> enumerationProvenanceRootSha256,
            List<StructureTargetDisposition> submittedDispositions,
            StructureTargetCatalogReceipt receipt) {
        Objects.requireNonNull(proof, "proof");
        requireRoot(profileRegistryRootSha256);
        requireRoot(startVerificationLimitsRootSha256);
        this.profileRegistryRootSha256 = profileRegistryRootSha256;
        this.startVerificationLimitsRootSha256 = startVerificationLimitsRootSha256;
        this.worldScope = Objects.requireNonNull(scope, "worldScope");
        this.limits = Objects.requireNonNull(limits, "limits");
        this.enumerationBindingKind = Objects.requireNonNull(kind, "enumerationBindingKind");
        this.enumerationRootSha256 = Objects.requireNonNull(enumerationRootSha256, "enumerationRootSha256");
        this.enumerationProvenanceRootSha256 =
                Objects.requireNonNull(enumerationProvenanceRootSha256, "enumerationProvenanceRootSha256");
        enumerationRootSha256.ifPresent(VerifiedSubmittedStructureTargetCatalog::requireRoot);
        enumerationProvenanceRootSha256.ifPresent(VerifiedSubmittedStructureTargetCatalog::requireRoot);
        // Encodes two rules: the kind is RAW_SUBMISSION if and only if both enumeration roots are
        // absent, and the two roots are present or absent together. For example, CHUNK_SET with
        // both roots passes, RAW_SUBMISSION with an enumeration root fails, and CHUNK_SET with
        // neither root fails.
        if (kind == StructureEnumerationBindingKind.RAW_SUBMISSION
                != (enumerationRootSha256.isEmpty() && enumerationProvenanceRootSha256.isEmpty())
                || enumerationRootSha256.isPresent() != enumerationProvenanceRootSha256.isPresent()) {
            throw new IllegalArgumentException("INVALID_STRUCTURE_ENUMERATION_BINDING");
        }
        // Sorting by sourceId makes the stored order, and therefore the catalog root, independent
        // of the order in which the caller passed the dispositions.
        this.dispositions = submittedDispositions.stream().sorted().toList();
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        // Accepts only a successful receipt issued against these exact registry,
        // verification-limits, scope and limits roots, whose submitted count equals the number of
        // dispositions.
        if (receipt.outcome() != StructureTargetCatalogFailure.NONE
                || !receipt.profileRegistryRootSha256().equals(profileRegistryRootSha256)
                || !receipt.startVerificationLimitsRootSha256().equals(startVerificationLimitsRootSha256)
                || !receipt.worldScopeRootSha256().equals(scope.rootSha256())
                || !receipt.limitsRootSha256().equals(limits.rootSha256())
                || receipt.submittedStarts() != dispositions.size()) {
            throw new IllegalArgumentException("INVALID_VERIFIED_STRUCTURE_TARGET_CATALOG");
        }
        // Duplicates are checked after sorting. A repeated source id would compare equal and leave
        // the order ambiguous, and a repeated node id would put one node in the target list twice.
        final Set<String> sourceIds = new HashSet<>();
        final Set<Object> targetNodeIds = new HashSet<>();
        for (StructureTargetDisposition disposition : dispositions) {
            if (!sourceIds.add(disposition.sourceId())) {
                throw new IllegalArgumentException("DUPLICATE_STRUCTURE_TARGET_SOURCE");
            }
            disposition.targetNode().ifPresent(node -> {
                if (!targetNodeIds.add(node.id())) {
                    throw new IllegalArgumentException("DUPLICATE_STRUCTURE_TARGET_NODE");
                }
            });
        }
        // Target nodes are re-sorted by the node's own canonical order, which need not follow
        // source order.
        this.targetNodes = dispositions.stream()
                .flatMap(disposition -> disposition.targetNode().stream())
                .sorted(RoadNode.CANONICAL_ORDER)
                .toList();
        // Ties the receipt's tallies to the list: with 5 dispositions of which 2 carry nodes, the
        // receipt must report 2 targeted and 3 skipped.
        if (receipt.targetedStarts() != this.targetNodes.size()
                || receipt.skippedStarts() != submittedDispositions.size() - this.targetNodes.size()) {
            throw new IllegalArgumentException("STRUCTURE_TARGET_CATALOG_COUNT_MISMATCH");
        }

        // The presence flag is hashed beside the placeholder so that an absent root is told apart
        // from any string value. The enumeration provenance root is not part of this root; it
        // enters only the provenance root below.
        final CanonicalSha256 sha =
                new CanonicalSha256("dtc-road-network:verified-submitted-structure-target-catalog:v3")
                        .put(profileRegistryRootSha256)
                        .put(startVerificationLimitsRootSha256)
                        .put(scope.rootSha256())
                        .put(limits.rootSha256())
                        .put(kind.name())
                        .put(enumerationRootSha256.isPresent())
                        .put(enumerationRootSha256.orElse("<raw-submission>"))
                        .put(receipt.receiptRootSha256())
                        .put(dispositions.size());
        // Disposition roots are appended in sorted order after the count, so changing any field of
        // any disposition changes the catalog root.
        dispositions.forEach(disposition -> sha.put(disposition.rootSha256()));
        this.rootSha256 = sha.finish();
        // Built from the finished catalog root, so it must be computed last. Two catalogs with
        // equal roots but different enumeration provenance roots get different provenance roots.
        this.provenanceRootSha256 = new CanonicalSha256(
                "dtc-road-network:verified-submitted-structure-target-catalog:provenance:v1")
                .put(rootSha256)
                .put(enumerationProvenanceRootSha256.isPresent())
                .put(enumerationProvenanceRootSha256.orElse("<raw-submission>"))
                .finish();
    }

    /**
     * Package-level entry point that only forwards to the private constructor, so all of its
     * checks apply.
     */
    static VerifiedSubmittedStructureTargetCatalog issue(IssueProof proof,
            String registryRoot, String verificationLimitsRoot,
            ForeignStructureWorldScope scope, StructureTargetCatalogLimits limits,
            StructureEnumerationBindingKind kind,
            Optional<String> enumerationRoot, Optional<String> enumerationProvenanceRoot,
            List<StructureTargetDisposition> dispositions,
            StructureTargetCatalogReceipt receipt) {
        return new VerifiedSubmittedStructureTargetCatalog(proof, registryRoot,
                verificationLimitsRoot, scope, limits, kind, enumerationRoot,
                enumerationProvenanceRoot, dispositions, receipt);
    }

    /**
     * Sealed to the compiler's proof type, so a caller without such a proof value can pass only
     * null, which the constructor rejects.
     */
    sealed interface IssueProof permits StructureTargetCatalogCompiler.CatalogIssueProof {}

    public String profileRegistryRootSha256() {
        return profileRegistryRootSha256;
    }

    public String startVerificationLimitsRootSha256() {
        return startVerificationLimitsRootSha256;
    }

    public ForeignStructureWorldScope worldScope() {
        return worldScope;
    }

    public String limitsRootSha256() {
        return limits.rootSha256();
    }

    /** Structural shape of the supplied source reference, not proof of a complete census. */
    public StructureEnumerationBindingKind enumerationBindingKind() {
        return enumerationBindingKind;
    }

    public Optional<String> enumerationRootSha256() {
        return enumerationRootSha256;
    }

    public Optional<String> enumerationProvenanceRootSha256() {
        return enumerationProvenanceRootSha256;
    }

    /** Returns a defensive, source-ordered list of dispositions. */
    public List<StructureTargetDisposition> dispositions() {
        return dispositions;
    }

    /** Proposal-only nodes for successful TARGETED dispositions, ordered canonically. */
    public List<RoadNode> targetNodes() {
        return targetNodes;
    }

    public StructureTargetCatalogReceipt receipt() {
        return receipt;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /** Provenance adds the enumeration provenance root when present; the catalog root omits it. */
    public String provenanceRootSha256() {
        return provenanceRootSha256;
    }

    /**
     * Returns true without checking, because construction already required the receipt's submitted
     * count to equal the number of dispositions and a NONE outcome to place every submitted start
     * in targeted or skipped.
     */
    public boolean allSubmittedStartsDispositioned() {
        return true;
    }

    /** The submitted source reference is bound; it is not authenticated. */
    public boolean enumerationBoundaryBound() {
        return enumerationRootSha256.isPresent();
    }

    public boolean enumerationAuthenticated() {
        return false;
    }

    /** Present only for submitted single-chunk evidence; it is not a membership proof. */
    public boolean exactSubmittedChunkMapBound() {
        return enumerationBindingKind == StructureEnumerationBindingKind.SINGLE_CHUNK;
    }

    /** Present only for a submitted exact-set chunk root; it is not authenticated census evidence. */
    public boolean exactSubmittedChunkSetBound() {
        return enumerationBindingKind == StructureEnumerationBindingKind.CHUNK_SET;
    }

    public boolean globalWorldCensusVerified() {
        return false;
    }

    /**
     * Returns true without checking, because the constructor required the receipt's world scope
     * root to match this scope's root.
     */
    public boolean worldScopeBound() {
        return true;
    }

    /**
     * Same test as enumerationBoundaryBound: true whenever an enumeration root was supplied, which
     * the binding rule allows only for a kind other than RAW_SUBMISSION.
     */
    public boolean worldScopePublicationBound() {
        return enumerationRootSha256.isPresent();
    }

    public boolean worldScopeAuthenticated() {
        return false;
    }

    public boolean worldScopeVerified() {
        return false;
    }

    public boolean runtimeSessionAuthenticated() {
        return false;
    }

    public boolean eventOriginCryptographicallyAuthenticated() {
        return false;
    }

    /**
     * This accessor and the authorization accessors after it return false whatever the catalog
     * holds, reporting no permission for graph insertion, persistence, world access, chunk loading
     * or materialization.
     */
    public boolean graphInsertionAuthorized() {
        return false;
    }

    public boolean persistenceAuthorized() {
        return false;
    }

    public boolean worldAccessAuthorized() {
        return false;
    }

    public boolean chunkLoadingAuthorized() {
        return false;
    }

    public boolean materializationAuthorized() {
        return false;
    }

    private static void requireRoot(String value) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("INVALID_STRUCTURE_TARGET_CATALOG_ROOT");
        }
    }
}
