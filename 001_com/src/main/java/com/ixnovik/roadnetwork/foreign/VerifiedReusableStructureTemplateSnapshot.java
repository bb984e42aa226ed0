/*
 * Holds the checked result of running a batch of template resources through validation, one
 * disposition per submitted resource. The constructor requires dispositions in strictly ascending
 * resource-id order. It totals their byte lengths and collects the template roots of the accepted
 * ones. It then requires the receipt's counts, sizes and set roots to equal values recomputed from
 * the dispositions. The registry must hold exactly the accepted templates. A single root then
 * hashes the limits, the disposition set, the registry and the receipt together. The static root
 * helpers let the batch compiler produce receipt roots that the constructor can rebuild.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.profile.ResourceId;
import com.ixnovik.roadnetwork.profile.StructureProfileResource;
import com.ixnovik.roadnetwork.profile.StructureProfileResourceBatchLimits;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Evidence-bearing, immutable output of ordered reusable-template resource validation. */
public final class VerifiedReusableStructureTemplateSnapshot {
    private final StructureProfileResourceBatchLimits limits;
    private final List<ReusableStructureTemplateResourceDisposition> dispositions;
    private final ReusableStructureTemplateRegistry registry;
    private final ReusableStructureTemplateResourceBatchReceipt receipt;
    private final String rootSha256;

    private VerifiedReusableStructureTemplateSnapshot(
        IssueProof proof,
        StructureProfileResourceBatchLimits limits,
        List<ReusableStructureTemplateResourceDisposition> dispositions,
        ReusableStructureTemplateRegistry registry,
        ReusableStructureTemplateResourceBatchReceipt receipt
    ) {
        Objects.requireNonNull(proof, "proof");
        this.limits = Objects.requireNonNull(limits, "limits");
        // The list is copied, so the caller cannot alter it afterwards; a null list or element
        // throws here.
        this.dispositions = List.copyOf(dispositions);
        this.registry = Objects.requireNonNull(registry, "registry");
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        ResourceId previous = null;
        int accepted = 0;
        long totalBytes = 0L;
        int largestBytes = 0;
        Set<String> roots = new HashSet<>();
        for (ReusableStructureTemplateResourceDisposition disposition : this.dispositions) {
            // Resource ids must strictly increase, which rejects duplicate ids and any other
            // order.
            if (previous != null && previous.compareTo(disposition.resourceId()) >= 0) {
                throw new IllegalArgumentException("NON_CANONICAL_REUSABLE_TEMPLATE_DISPOSITIONS");
            }
            previous = disposition.resourceId();
            // addExact throws ArithmeticException if the running byte total overflows a long,
            // instead of wrapping.
            totalBytes = Math.addExact(totalBytes, disposition.byteLength());
            largestBytes = Math.max(largestBytes, disposition.byteLength());
            if (disposition.accepted()) {
                accepted++;
                // An accepted disposition must carry a template, or orElseThrow throws. Two
                // accepted dispositions with the same template root collapse in this set, which
                // the later roots.size() == accepted check turns into a rejection.
                roots.add(disposition.template().orElseThrow().rootSha256());
            }
        }
        Set<String> registryRoots = new HashSet<>();
        registry.templates().forEach(template -> registryRoots.add(template.rootSha256()));
        // workUnits is only checked against the limit, not recomputed. Every other receipt figure
        // is rebuilt from the dispositions. The registry must contain exactly the accepted
        // template roots, and as many templates as were accepted.
        boolean valid = receipt.outcome() == ReusableStructureTemplateResourceBatchFailure.NONE
            && receipt.resourcesSubmitted() == this.dispositions.size()
            && receipt.resourcesAccepted() == accepted
            && receipt.resourcesSkipped() == this.dispositions.size() - accepted
            && receipt.totalBytes() == totalBytes
            && receipt.largestResourceBytes() == largestBytes
            && receipt.workUnits() <= limits.maxWorkUnits()
            && receipt.limitsRootSha256().equals(limits.rootSha256())
            && receipt.resourceSetRootSha256().equals(
                resourceSetRootFromDispositions(this.dispositions))
            && receipt.dispositionSetRootSha256().equals(dispositionSetRoot(this.dispositions))
            && receipt.acceptedTemplateSetRootSha256().equals(acceptedTemplateSetRoot(roots))
            && roots.size() == accepted
            && roots.equals(registryRoots)
            && registry.templates().size() == accepted;
        if (!valid) {
            throw new IllegalArgumentException("INVALID_VERIFIED_REUSABLE_TEMPLATE_SNAPSHOT");
        }
        // The snapshot root hashes the limits root, the recomputed disposition root, the registry
        // root and the receipt root, in that order.
        this.rootSha256 = new CanonicalSha256(
            "dtc-road-network:verified-reusable-template-snapshot:v1")
            .put(limits.rootSha256())
            .put(dispositionSetRoot(this.dispositions))
            .put(registry.rootSha256())
            .put(receipt.rootSha256())
            .finish();
    }

    static VerifiedReusableStructureTemplateSnapshot issue(
        IssueProof proof,
        StructureProfileResourceBatchLimits limits,
        List<ReusableStructureTemplateResourceDisposition> dispositions,
        ReusableStructureTemplateRegistry registry,
        ReusableStructureTemplateResourceBatchReceipt receipt
    ) {
        return new VerifiedReusableStructureTemplateSnapshot(
            proof,
            limits,
            dispositions,
            registry,
            receipt);
    }

    /**
     * Uses the same domain and layout as resourceSetRootFromDispositions. So resources and their
     * dispositions give the same root when ids, byte lengths and content hashes match in the same
     * order.
     */
    static String resourceSetRoot(List<StructureProfileResource> resources) {
        CanonicalSha256 sha = new CanonicalSha256(
            "dtc-road-network:reusable-template-resource-set:v1").put(resources.size());
        resources.forEach(resource -> sha.put(resource.resourceId().toString())
            .put(resource.byteLength()).put(resource.contentSha256()));
        return sha.finish();
    }

    static String resourceSetRootFromDispositions(
        List<ReusableStructureTemplateResourceDisposition> dispositions
    ) {
        CanonicalSha256 sha = new CanonicalSha256(
            "dtc-road-network:reusable-template-resource-set:v1").put(dispositions.size());
        dispositions.forEach(disposition -> sha.put(disposition.resourceId().toString())
            .put(disposition.byteLength()).put(disposition.contentSha256()));
        return sha.finish();
    }

    static String dispositionSetRoot(
        List<ReusableStructureTemplateResourceDisposition> dispositions
    ) {
        CanonicalSha256 sha = new CanonicalSha256(
            "dtc-road-network:reusable-template-disposition-set:v1").put(dispositions.size());
        // Each disposition adds only its own root, in list order after the count. Any detail that
        // root does not cover does not affect this value.
        dispositions.forEach(disposition -> sha.put(disposition.rootSha256()));
        return sha.finish();
    }

    /**
     * The roots are sorted before hashing, so the input's iteration order does not matter.
     * Duplicates in the input are kept and counted.
     */
    static String acceptedTemplateSetRoot(Iterable<String> roots) {
        List<String> ordered = new ArrayList<>();
        roots.forEach(ordered::add);
        ordered.sort(String::compareTo);
        CanonicalSha256 sha = new CanonicalSha256(
            "dtc-road-network:accepted-reusable-template-set:v1").put(ordered.size());
        ordered.forEach(sha::put);
        return sha.finish();
    }

    /**
     * Each empty root hashes only a count of zero under its own domain, so the three empty roots
     * differ.
     */
    static String emptyResourceSetRoot() { return resourceSetRoot(List.of()); }
    static String emptyDispositionSetRoot() { return dispositionSetRoot(List.of()); }
    static String emptyAcceptedTemplateSetRoot() { return acceptedTemplateSetRoot(List.of()); }

    public StructureProfileResourceBatchLimits limits() { return limits; }
    public List<ReusableStructureTemplateResourceDisposition> dispositions() {
        return dispositions;
    }
    public ReusableStructureTemplateRegistry registry() { return registry; }
    /**
     * Returns the registry's templates directly; no copy is made here.
     */
    public List<ReusableStructureConnectionTemplate> templates() { return registry.templates(); }
    public ReusableStructureTemplateResourceBatchReceipt receipt() { return receipt; }
    public String rootSha256() { return rootSha256; }
    /**
     * Constants that do not depend on the snapshot's contents.
     */
    public boolean everySubmittedResourceAccountedFor() { return true; }
    public boolean fileAccessAuthorized() { return false; }
    public boolean resourceManagerAccessAuthorized() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean catalogPublicationAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }

    /**
     * The sealed interface permits only
     * ReusableStructureTemplateResourceBatchCompiler.SnapshotIssueProof, which is therefore the
     * only way to construct a snapshot.
     */
    sealed interface IssueProof
        permits ReusableStructureTemplateResourceBatchCompiler.SnapshotIssueProof {}
}
