/*
 * Holds the outcome of a successful reusable-profile resolution: an exact per-instance connection
 * profile, plus the template, captured structure start, submitted instance facts, template
 * registry root and receipt that produced it. Instances can only be built through issue with an
 * IssueProof. The only permitted proof type is the resolver's nested class, and the resolver keeps
 * its single instance privately. The constructor cross-checks every digest and geometric field
 * against the receipt and the inputs, then derives a root hash over all of them.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.profile.Footprint;
import com.ixnovik.roadnetwork.profile.StructureConnectionProfile;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

public final class ResolvedReusableStructureProfile {
    /**
     * Sealed so that only the resolver's proof class can implement it; a proof value must be
     * supplied but carries no data.
     */
    sealed interface IssueProof permits ReusableStructureProfileResolver.ResolutionIssueProof {}

    private final StructureConnectionProfile profile;
    private final ReusableStructureConnectionTemplate template;
    private final CapturedForeignStructureStart capture;
    private final SubmittedStructureInstanceFacts instanceFacts;
    private final String templateRegistryRootSha256;
    private final ReusableProfileResolutionReceipt receipt;
    private final String rootSha256;

    /**
     * Private, so every instance passes through issue; a null proof is rejected before any field
     * is stored.
     */
    private ResolvedReusableStructureProfile(
            IssueProof proof,
            StructureConnectionProfile profile,
            ReusableStructureConnectionTemplate template,
            CapturedForeignStructureStart capture,
            SubmittedStructureInstanceFacts instanceFacts,
            String templateRegistryRootSha256,
            ReusableProfileResolutionReceipt receipt) {
        Objects.requireNonNull(proof, "proof");
        this.profile = Objects.requireNonNull(profile, "profile");
        this.template = Objects.requireNonNull(template, "template");
        this.capture = Objects.requireNonNull(capture, "capture");
        this.instanceFacts = Objects.requireNonNull(instanceFacts, "instanceFacts");
        // Checked before the comparisons below so that the registry root compared with the receipt
        // and fed into the hash is a well-formed SHA-256 string.
        if (!CanonicalSha256.isSha256(templateRegistryRootSha256)) {
            throw new IllegalArgumentException("INVALID_TEMPLATE_REGISTRY_ROOT");
        }
        this.templateRegistryRootSha256 = templateRegistryRootSha256;
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        ForeignStructureStartObservation observation = capture.observation();
        // Accepts only a successful receipt whose recorded roots equal the actual inputs. The
        // profile's identity must come from the template, and its geometry, cluster and terrain
        // from the observation and the submitted facts. The footprint must equal the observed
        // box's width, height and depth; for example, a 9x5x11 box requires Footprint(9, 5, 11).
        // If the earlier tests pass but the observation has no bounding box, orElseThrow throws
        // NoSuchElementException instead of IllegalArgumentException.
        if (receipt.outcome() != ReusableProfileResolutionFailure.NONE
                || !receipt.captureRootSha256().equals(capture.rootSha256())
                || !receipt.observationRootSha256().equals(observation.observationRootSha256())
                || !receipt.submittedFactsRootSha256().equals(instanceFacts.rootSha256())
                || !receipt.templateRegistryRootSha256().equals(templateRegistryRootSha256)
                || receipt.templateRootSha256().filter(template.rootSha256()::equals).isEmpty()
                || receipt.resolvedProfileRootSha256().filter(profile.digest()::equals).isEmpty()
                || !instanceFacts.captureRootSha256().equals(capture.rootSha256())
                || !profile.structureId().equals(template.identity().structureId())
                || !profile.dimension().equals(template.identity().dimension())
                || !profile.footprint().equals(new Footprint(
                        observation.boundingBox().orElseThrow().width(),
                        observation.boundingBox().orElseThrow().height(),
                        observation.boundingBox().orElseThrow().depth()))
                || !profile.boundingBox().equals(observation.boundingBox().orElse(null))
                || !profile.cluster().equals(instanceFacts.cluster())
                || !profile.terrain().equals(instanceFacts.terrain())) {
            throw new IllegalArgumentException("INVALID_RESOLVED_REUSABLE_PROFILE");
        }
        // The root covers the profile digest and the template, capture, facts, registry and
        // receipt roots, in this fixed order under a versioned domain tag; reordering the puts
        // changes every root.
        this.rootSha256 = new CanonicalSha256("dtc-road-network:resolved-reusable-structure-profile:v1")
                .put(profile.digest()).put(template.rootSha256()).put(capture.rootSha256())
                .put(instanceFacts.rootSha256()).put(templateRegistryRootSha256)
                .put(receipt.rootSha256()).finish();
    }

    /**
     * Package-private; code outside the resolver cannot obtain the proof instance it needs.
     */
    static ResolvedReusableStructureProfile issue(
            IssueProof proof,
            StructureConnectionProfile profile,
            ReusableStructureConnectionTemplate template,
            CapturedForeignStructureStart capture,
            SubmittedStructureInstanceFacts instanceFacts,
            String templateRegistryRootSha256,
            ReusableProfileResolutionReceipt receipt) {
        return new ResolvedReusableStructureProfile(
                proof, profile, template, capture, instanceFacts, templateRegistryRootSha256, receipt);
    }

    public StructureConnectionProfile profile() {
        return profile;
    }

    public ReusableStructureConnectionTemplate template() {
        return template;
    }

    public CapturedForeignStructureStart capture() {
        return capture;
    }

    public SubmittedStructureInstanceFacts instanceFacts() {
        return instanceFacts;
    }

    public String templateRegistryRootSha256() {
        return templateRegistryRootSha256;
    }

    public ReusableProfileResolutionReceipt receipt() {
        return receipt;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * Every instance returns true, since the constructor only admits a receipt with outcome NONE
     * whose template and profile roots match the stored objects.
     */
    public boolean normalizedTemplateMatched() {
        return true;
    }

    public boolean exactInstanceProfileResolved() {
        return true;
    }

    /**
     * Fixed false for every instance; terrain and cluster are only compared for equality with the
     * submitted facts here, not authenticated.
     */
    public boolean terrainAuthenticated() {
        return false;
    }

    public boolean clusterAuthenticated() {
        return false;
    }

    /**
     * This and the two methods below return false for every instance, whatever the inputs were.
     */
    public boolean protectionAuthenticated() {
        return false;
    }

    public boolean catalogPublicationAuthorized() {
        return false;
    }

    public boolean materializationAuthorized() {
        return false;
    }
}
