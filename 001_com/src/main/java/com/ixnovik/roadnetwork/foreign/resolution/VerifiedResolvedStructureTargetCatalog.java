/*
 * Builds a tamper-evident root for a resolved structure target catalog by tying an already
 * verified submitted catalog to a list of profile selections and the receipt that the resolution
 * step produced. Instances come only from issue, which needs an IssueProof; because that interface
 * is sealed to the compiler's proof type, only code holding such a proof can create one. The
 * constructor checks the receipt's outcome, count and digests against the catalog. It then
 * requires exactly one selection per catalog capture in ascending order, recomputes the
 * selection-set root, and hashes the catalog, provenance, receipt and selection roots into
 * rootSha256. The boolean accessors return fixed answers rather than checking anything.
 */
package com.ixnovik.roadnetwork.foreign.resolution;

import com.ixnovik.roadnetwork.foreign.catalog.StructureEnumerationBindingKind;
import com.ixnovik.roadnetwork.foreign.catalog.VerifiedSubmittedStructureTargetCatalog;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Compound root binding a verified submitted catalog to its resolved profile selections; issued only through {@link IssueProof}. */
public final class VerifiedResolvedStructureTargetCatalog {
    sealed interface IssueProof permits ResolvedStructureTargetCatalogCompiler.ResolutionIssueProof {}

    private final VerifiedSubmittedStructureTargetCatalog catalog;
    private final List<StructureProfileSelectionDisposition> selections;
    private final ResolvedStructureTargetCatalogReceipt receipt;
    private final String rootSha256;

    private VerifiedResolvedStructureTargetCatalog(
        final IssueProof proof,
        final VerifiedSubmittedStructureTargetCatalog catalog,
        final List<StructureProfileSelectionDisposition> selections,
        final ResolvedStructureTargetCatalogReceipt receipt) {
        // The proof is only checked for presence; its value takes no further part in construction.
        Objects.requireNonNull(proof, "proof");
        this.catalog = Objects.requireNonNull(catalog, "catalog");
        // All later checks and the root hash use this immutable copy, so later changes to the
        // caller's list cannot alter an issued instance.
        this.selections = List.copyOf(selections);
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        // The receipt must report no failure and count exactly as many selections as were passed.
        // It must also name the same registry, delegated receipt, delegated catalog and
        // enumeration roots as the catalog. An empty Optional on either side counts as a mismatch,
        // because filter(...).isEmpty() is then true.
        if (receipt.outcome() != ResolvedStructureTargetCatalogFailure.NONE
            || receipt.selections() != this.selections.size()
            || receipt.effectiveRegistryRootSha256().filter(catalog.profileRegistryRootSha256()::equals).isEmpty()
            || receipt.delegatedCatalogReceiptRootSha256()
                .filter(catalog.receipt().receiptRootSha256()::equals).isEmpty()
            || receipt.delegatedCatalogRootSha256().filter(catalog.rootSha256()::equals).isEmpty()
            || receipt.enumerationBindingKind() != catalog.enumerationBindingKind()
            || catalog.enumerationRootSha256().filter(receipt.enumerationSemanticRootSha256()::equals).isEmpty()
            || catalog.enumerationProvenanceRootSha256()
                .filter(receipt.enumerationProvenanceRootSha256()::equals).isEmpty()) {
            throw new IllegalArgumentException("INVALID_VERIFIED_RESOLVED_STRUCTURE_TARGET_CATALOG");
        }
        // Even a fully consistent receipt cannot issue a resolved catalog from a catalog bound
        // only as a raw submission.
        if (catalog.enumerationBindingKind() == StructureEnumerationBindingKind.RAW_SUBMISSION) {
            throw new IllegalArgumentException("RAW_SUBMISSION_CANNOT_ISSUE_RESOLVED_CATALOG");
        }
        final var captures = new ArrayList<String>(this.selections.size());
        String previous = null;
        // Only neighbouring captures are compared; the list must also equal the sorted capture
        // list below, so any duplicates would sit side by side. For captures a, b, b the second b
        // is rejected here.
        for (final var selection : this.selections) {
            if (selection.captureRootSha256().equals(previous)) {
                throw new IllegalArgumentException("DUPLICATE_RESOLVED_CATALOG_SELECTION");
            }
            previous = selection.captureRootSha256();
            captures.add(previous);
        }
        // Selections must mirror the catalog's dispositions capture for capture, in ascending
        // string order, so a missing, extra or out-of-order selection fails; for dispositions with
        // captures c2, c1 the selections must be ordered c1, c2.
        if (!captures.equals(catalog.dispositions().stream()
            .map(disposition -> disposition.captureRootSha256()).sorted().toList())) {
            throw new IllegalArgumentException("RESOLVED_CATALOG_CAPTURE_COVERAGE_MISMATCH");
        }
        // Recomputing the root here, rather than taking the receipt's value, also enforces the
        // strict ordering rule of selectionSetRoot.
        final String ownSelectionRoot = selectionSetRoot(this.selections);
        if (!receipt.selectionSetRootSha256().equals(ownSelectionRoot)) {
            throw new IllegalArgumentException("RESOLVED_CATALOG_SELECTION_ROOT_MISMATCH");
        }
        // The domain label keeps this digest apart from the other CanonicalSha256 roots, and a
        // change to any of the four inputs changes the result.
        rootSha256 = new CanonicalSha256(
                "dtc-road-network:verified-resolved-structure-target-catalog:v1")
            .put(catalog.rootSha256()).put(catalog.provenanceRootSha256())
            .put(receipt.rootSha256()).put(ownSelectionRoot).finish();
    }

    static VerifiedResolvedStructureTargetCatalog issue(
        final IssueProof proof,
        final VerifiedSubmittedStructureTargetCatalog catalog,
        final List<StructureProfileSelectionDisposition> selections,
        final ResolvedStructureTargetCatalogReceipt receipt) {
        return new VerifiedResolvedStructureTargetCatalog(proof, catalog, selections, receipt);
    }

    /**
     * Requires strictly ascending order under the selections' own compareTo, so equal neighbours
     * and unsorted lists are rejected. The count is hashed ahead of the per-selection roots, and
     * an empty list hashes the count zero alone.
     */
    static String selectionSetRoot(final List<StructureProfileSelectionDisposition> values) {
        final var selections = List.copyOf(values);
        for (int index = 1; index < selections.size(); ++index) {
            if (selections.get(index - 1).compareTo(selections.get(index)) >= 0) {
                throw new IllegalArgumentException("NON_CANONICAL_STRUCTURE_PROFILE_SELECTION_SET");
            }
        }
        final var sha = new CanonicalSha256(
                "dtc-road-network:structure-profile-selection-set:v1").put(selections.size());
        selections.forEach(value -> sha.put(value.rootSha256()));
        return sha.finish();
    }

    public VerifiedSubmittedStructureTargetCatalog catalog() { return catalog; }
    public List<StructureProfileSelectionDisposition> selections() { return selections; }
    public ResolvedStructureTargetCatalogReceipt receipt() { return receipt; }
    public String rootSha256() { return rootSha256; }

    /**
     * True only when the receipt carries a resource snapshot pair root.
     */
    public boolean resourceSnapshotPairBound() {
        return receipt.resourceSnapshotPairRootSha256().isPresent();
    }
    public long resourceReloadRevision() { return receipt.resourceReloadRevision(); }
    /**
     * These flags are constants. The object vouches for the exact submitted enumeration binding
     * and for none of the authentications or authorizations that follow, so none of them can be
     * obtained from it.
     */
    public boolean exactSubmittedEnumerationBound() { return true; }
    public boolean globalWorldCensusVerified() { return false; }
    public boolean enumerationAuthenticated() { return false; }
    public boolean worldScopeAuthenticated() { return false; }
    public boolean worldScopeVerified() { return false; }
    public boolean runtimeSessionAuthenticated() { return false; }
    public boolean eventOriginCryptographicallyAuthenticated() { return false; }
    public boolean chunkLoadCauseAuthenticated() { return false; }
    public boolean terrainAuthenticated() { return false; }
    public boolean clusterAuthenticated() { return false; }
    public boolean protectionAuthenticated() { return false; }
    public boolean catalogPublicationAuthorized() { return false; }
    public boolean graphInsertionAuthorized() { return false; }
    public boolean persistenceAuthorized() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }
}
