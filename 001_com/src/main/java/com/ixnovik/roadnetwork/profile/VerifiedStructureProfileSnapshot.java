/*
 * Pairs batch limits, per-resource dispositions, a profile registry and a batch receipt into one
 * immutable value, and refuses to exist unless all four agree. The constructor walks the
 * dispositions once to check strict resource-ID order and to tally the accepted count, byte totals
 * and accepted profile digests. It then recomputes the resource, disposition and accepted-profile
 * set roots with the static helpers and compares every tally and root against the receipt. Only a
 * holder of the sealed issue proof can reach the constructor, through issue. The snapshot's own
 * root hashes the format version, limits root, disposition set root, registry digest and receipt
 * root.
 */
package com.ixnovik.roadnetwork.profile;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Capability-created immutable profile registry paired with its complete resource receipt. */
public final class VerifiedStructureProfileSnapshot {
    /**
     * Hashed first into the snapshot root, so changing it changes every snapshot root for the same
     * inputs.
     */
    public static final int FORMAT_VERSION = 1;
    private final StructureProfileResourceBatchLimits limits;
    private final List<StructureProfileResourceDisposition> dispositions;
    private final StructureProfileRegistry registry;
    private final StructureProfileResourceBatchReceipt receipt;
    private final String rootSha256;

    private VerifiedStructureProfileSnapshot(IssueProof proof,
                                             StructureProfileResourceBatchLimits limits,
                                             List<StructureProfileResourceDisposition> dispositions,
                                             StructureProfileRegistry registry,
                                             StructureProfileResourceBatchReceipt receipt) {
        // The proof is only checked for null; its sealed type, not its value, restricts who can
        // construct a snapshot.
        Objects.requireNonNull(proof, "proof");
        this.limits = Objects.requireNonNull(limits, "limits");
        // Checks and stores an unmodifiable copy, so later changes to the caller's list cannot
        // drift from the tallies and roots computed below.
        this.dispositions = List.copyOf(dispositions);
        this.registry = Objects.requireNonNull(registry, "registry");
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        ResourceId previous = null;
        Set<String> profileDigests = new HashSet<>();
        ArrayList<String> acceptedProfileDigests = new ArrayList<>();
        int accepted = 0;
        long totalBytes = 0;
        int largest = 0;
        for (StructureProfileResourceDisposition disposition : this.dispositions) {
            // Each resource ID must be strictly greater than the one before. This enforces
            // canonical order and also rejects duplicate IDs, since an equal pair throws here.
            if (previous != null && previous.compareTo(disposition.resourceId()) >= 0)
                throw new IllegalArgumentException("NON_CANONICAL_STRUCTURE_PROFILE_RESOURCE_DISPOSITIONS");
            previous = disposition.resourceId();
            // addExact throws ArithmeticException instead of wrapping if the byte lengths overflow
            // a long. Example: lengths 10, 30 and 20 give a total of 60 and a largest of 30.
            totalBytes = Math.addExact(totalBytes, disposition.byteLength());
            largest = Math.max(largest, disposition.byteLength());
            if (disposition.accepted()) {
                accepted++;
                // An accepted disposition must carry a profile, or orElseThrow fails. The set
                // drops repeated digests while the list keeps them, so the later size check
                // exposes duplicate accepted profiles.
                String profileDigest = disposition.profile().orElseThrow().digest();
                profileDigests.add(profileDigest);
                acceptedProfileDigests.add(profileDigest);
            }
        }
        HashSet<String> registeredDigests = new HashSet<>();
        this.registry.profiles().forEach(profile -> registeredDigests.add(profile.digest()));
        // Every tally must match the receipt exactly: with three dispositions of which one is
        // accepted, the receipt must show 3 submitted, 1 accepted and 2 skipped. The registry must
        // hold exactly the accepted digests, one profile each, and the receipt's work units may
        // not exceed the limit.
        if (receipt.outcome() != StructureProfileResourceBatchFailure.NONE
                || receipt.resourcesSubmitted() != this.dispositions.size()
                || receipt.resourcesAccepted() != accepted
                || receipt.resourcesSkipped() != this.dispositions.size() - accepted
                || receipt.totalBytes() != totalBytes
                || receipt.largestResourceBytes() != largest
                || receipt.workUnits() > limits.maxWorkUnits()
                || !receipt.limitsRootSha256().equals(limits.rootSha256())
                || !receipt.resourceSetRootSha256().equals(resourceSetRootFromDispositions(this.dispositions))
                || !receipt.dispositionSetRootSha256().equals(dispositionSetRoot(this.dispositions))
                || !receipt.acceptedProfileSetRootSha256().equals(acceptedProfileSetRoot(acceptedProfileDigests))
                || profileDigests.size() != accepted
                || !profileDigests.equals(registeredDigests)
                || this.registry.profiles().size() != accepted)
            throw new IllegalArgumentException("INVALID_VERIFIED_STRUCTURE_PROFILE_SNAPSHOT");
        // Computed only after every check passes, so rejected input never yields a root.
        this.rootSha256 = calculateRoot(limits, this.dispositions, this.registry, receipt);
    }

    /**
     * Package-private factory; code outside the package, or without a proof instance, cannot
     * create snapshots.
     */
    static VerifiedStructureProfileSnapshot issue(
            IssueProof proof, StructureProfileResourceBatchLimits limits,
            List<StructureProfileResourceDisposition> dispositions,
            StructureProfileRegistry registry, StructureProfileResourceBatchReceipt receipt) {
        return new VerifiedStructureProfileSnapshot(
                proof, limits, dispositions, registry, receipt);
    }

    /**
     * Hashes the count, then the ID, length and content digest of each resource in list order, so
     * callers must pass resources in the same canonical order as the dispositions.
     */
    static String resourceSetRoot(List<StructureProfileResource> resources) {
        var sha = new CanonicalSha256(
                "dtc-road-network:structure-profile-resource-set:v1").put(resources.size());
        resources.forEach(resource -> sha.put(resource.resourceId().toString())
                .put(resource.byteLength()).put(resource.contentSha256()));
        return sha.finish();
    }

    static String dispositionSetRoot(
            List<StructureProfileResourceDisposition> dispositions) {
        var sha = new CanonicalSha256(
                "dtc-road-network:structure-profile-resource-disposition-set:v1")
                .put(dispositions.size());
        dispositions.forEach(disposition -> sha.put(disposition.rootSha256()));
        return sha.finish();
    }

    /**
     * Uses the same domain tag and field order as resourceSetRoot, so a resource list and its
     * matching dispositions hash to the same root. This is how the constructor ties the receipt
     * back to the submitted resources.
     */
    static String resourceSetRootFromDispositions(
            List<StructureProfileResourceDisposition> dispositions) {
        var sha = new CanonicalSha256(
                "dtc-road-network:structure-profile-resource-set:v1")
                .put(dispositions.size());
        dispositions.forEach(disposition -> sha.put(disposition.resourceId().toString())
                .put(disposition.byteLength()).put(disposition.contentSha256()));
        return sha.finish();
    }

    /**
     * Sorts a copy first, so the root depends only on which digests occur and how often, not on
     * disposition order or on the caller's list.
     */
    static String acceptedProfileSetRoot(List<String> profileDigests) {
        ArrayList<String> canonicalOrder = new ArrayList<>(profileDigests);
        canonicalOrder.sort(String::compareTo);
        var sha = new CanonicalSha256(
                "dtc-road-network:accepted-structure-profile-set:v1")
                .put(canonicalOrder.size());
        canonicalOrder.forEach(sha::put);
        return sha.finish();
    }

    /**
     * Roots of empty sets, for receipts that have no resources, no dispositions or no accepted
     * profiles.
     */
    static String emptyResourceSetRoot() {
        return resourceSetRoot(List.of());
    }

    static String emptyDispositionSetRoot() {
        return dispositionSetRoot(List.of());
    }

    static String emptyAcceptedProfileSetRoot() {
        return acceptedProfileSetRoot(List.of());
    }

    private static String calculateRoot(
            StructureProfileResourceBatchLimits limits,
            List<StructureProfileResourceDisposition> dispositions,
            StructureProfileRegistry registry,
            StructureProfileResourceBatchReceipt receipt) {
        // Combines sub-roots rather than raw data; the registry's own digest stands in for its
        // profiles.
        return new CanonicalSha256(
                "dtc-road-network:verified-structure-profile-snapshot:v1")
                .put((long) FORMAT_VERSION).put(limits.rootSha256())
                .put(dispositionSetRoot(dispositions))
                .put(registry.digest()).put(receipt.rootSha256()).finish();
    }

    public StructureProfileResourceBatchLimits limits() { return limits; }

    public List<StructureProfileResourceDisposition> dispositions() { return dispositions; }

    public StructureProfileRegistry registry() { return registry; }

    public StructureProfileResourceBatchReceipt receipt() { return receipt; }

    public List<StructureConnectionProfile> profiles() { return registry.profiles(); }

    public String rootSha256() { return rootSha256; }

    /**
     * Returns true unconditionally, because construction already required the submitted count to
     * equal the dispositions and accepted plus skipped to cover them.
     */
    public boolean everySubmittedResourceAccountedFor() { return true; }

    /**
     * Constant false: holding a snapshot grants no file, resource-manager, world or
     * materialization access.
     */
    public boolean fileAccessAuthorized() { return false; }

    public boolean resourceManagerAccessAuthorized() { return false; }

    public boolean worldAccessAuthorized() { return false; }

    public boolean materializationAuthorized() { return false; }

    /**
     * Sealed so that only the compiler's proof type can implement it, which limits issue to code
     * holding such a proof.
     */
    sealed interface IssueProof permits StructureProfileResourceBatchCompiler.SnapshotIssueProof {}
}
