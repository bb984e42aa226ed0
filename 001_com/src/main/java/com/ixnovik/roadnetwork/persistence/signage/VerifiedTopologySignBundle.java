/*
 * Holds the result of a successful topology-sign bundle admission. It keeps the verified base
 * road-plan bundle, the sign-bundle manifest and its artifact hash, the reopened presentation, the
 * physical-sign manifest, the projection, the decoded plans, the physical-sign verification, the
 * routing topology and the admission receipt. Instances come only through issue, which needs a
 * non-null IssueProof, and only the verifier's AdmissionIssueProof may implement that sealed
 * interface. The constructor checks the receipt against the base manifest root, sign-bundle
 * manifest root and artifact hash, then hashes ten roots into one.
 */
package com.ixnovik.roadnetwork.persistence.signage;

import com.ixnovik.roadnetwork.junction.routing.JunctionRoutingTopology;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import com.ixnovik.roadnetwork.persistence.localized.LocalizedPhysicalSignManifest;
import com.ixnovik.roadnetwork.persistence.localized.ReopenedLocalizedPresentationBundle;
import com.ixnovik.roadnetwork.signage.junction.physical.TopologyBoundPhysicalSignProjection;
import com.ixnovik.roadnetwork.signage.placement.DecodedTopologyBoundPhysicalSignPlanSet;
import com.ixnovik.roadnetwork.signage.placement.VerifiedTopologyBoundPhysicalSigns;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * Admitted bundle composed of one verified base road-plan bundle, its
 * presentation, one physical-sign manifest and the decoded physical plans,
 * issued only with a successful admission receipt. It grants no persistence,
 * materialization, world-access or chunk-loading authority.
 */
public final class VerifiedTopologySignBundle {
    /**
     * Being sealed, only the permitted verifier type can implement this, so only holders of its
     * instances can build bundles.
     */
    sealed interface IssueProof
            permits TopologySignBundleAdmissionVerifier.AdmissionIssueProof {}

    private final VerifiedRoadPlanBundle baseBundle;
    private final TopologySignBundleManifest manifest;
    private final String manifestArtifactSha256;
    private final ReopenedLocalizedPresentationBundle presentation;
    private final LocalizedPhysicalSignManifest physicalSignManifest;
    private final TopologyBoundPhysicalSignProjection projection;
    private final DecodedTopologyBoundPhysicalSignPlanSet physicalPlans;
    private final VerifiedTopologyBoundPhysicalSigns physicalVerification;
    private final JunctionRoutingTopology routingTopology;
    private final TopologySignBundleAdmissionReceipt receipt;
    private final String rootSha256;

    /**
     * All references must be non-null and the artifact hash must be well-formed; the other
     * components are only null-checked, not compared with the receipt.
     */
    private VerifiedTopologySignBundle(
            IssueProof proof,
            VerifiedRoadPlanBundle baseBundle,
            TopologySignBundleManifest manifest,
            String manifestArtifactSha256,
            ReopenedLocalizedPresentationBundle presentation,
            LocalizedPhysicalSignManifest physicalSignManifest,
            TopologyBoundPhysicalSignProjection projection,
            DecodedTopologyBoundPhysicalSignPlanSet physicalPlans,
            VerifiedTopologyBoundPhysicalSigns physicalVerification,
            JunctionRoutingTopology routingTopology,
            TopologySignBundleAdmissionReceipt receipt
    ) {
        Objects.requireNonNull(proof, "proof");
        this.baseBundle = Objects.requireNonNull(baseBundle, "baseBundle");
        this.manifest = Objects.requireNonNull(manifest, "manifest");
        if (!CanonicalSha256.isSha256(manifestArtifactSha256)) {
            throw new IllegalArgumentException("invalid sign-bundle artifact root");
        }
        this.manifestArtifactSha256 = manifestArtifactSha256;
        this.presentation = Objects.requireNonNull(presentation, "presentation");
        this.physicalSignManifest = Objects.requireNonNull(
                physicalSignManifest, "physicalSignManifest");
        this.projection = Objects.requireNonNull(projection, "projection");
        this.physicalPlans = Objects.requireNonNull(physicalPlans, "physicalPlans");
        this.physicalVerification = Objects.requireNonNull(
                physicalVerification, "physicalVerification");
        this.routingTopology = Objects.requireNonNull(routingTopology, "routingTopology");
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        final boolean complete;
        // The receipt must report the NONE outcome and name the same base manifest root,
        // sign-bundle manifest root and artifact hash held here; otherwise construction fails.
        if (receipt.outcome() != TopologySignBundleAdmissionFailure.NONE
                || !receipt.baseManifestRootSha256().equals(
                        baseBundle.manifest().rootSha256())
                || !receipt.signBundleManifestRootSha256().equals(manifest.rootSha256())
                || !receipt.signBundleManifestArtifactSha256().equals(
                        manifestArtifactSha256)) {
            complete = false;
        } else {
            complete = true;
        }
        if (!complete) {
            throw new IllegalArgumentException("INVALID_VERIFIED_TOPOLOGY_SIGN_BUNDLE_RECEIPT");
        }
        // Root over ten values in this fixed order, the receipt's own root included; reordering or
        // adding inputs changes every bundle root.
        this.rootSha256 = new CanonicalSha256(
                "dtc-road-network:verified-topology-sign-bundle:v1")
                .put(baseBundle.manifest().rootSha256())
                .put(manifest.rootSha256())
                .put(manifestArtifactSha256)
                .put(presentation.manifest().rootSha256())
                .put(physicalSignManifest.rootSha256())
                .put(projection.rootSha256())
                .put(physicalPlans.artifactSha256())
                .put(physicalVerification.rootSha256())
                .put(routingTopology.rootSha256())
                .put(receipt.rootSha256())
                .finish();
    }

    /**
     * Package-private factory that forwards its arguments unchanged to the checking constructor.
     */
    static VerifiedTopologySignBundle issue(
            IssueProof proof,
            VerifiedRoadPlanBundle baseBundle,
            TopologySignBundleManifest manifest,
            String manifestArtifactSha256,
            ReopenedLocalizedPresentationBundle presentation,
            LocalizedPhysicalSignManifest physicalSignManifest,
            TopologyBoundPhysicalSignProjection projection,
            DecodedTopologyBoundPhysicalSignPlanSet physicalPlans,
            VerifiedTopologyBoundPhysicalSigns physicalVerification,
            JunctionRoutingTopology routingTopology,
            TopologySignBundleAdmissionReceipt receipt
    ) {
        return new VerifiedTopologySignBundle(
                proof, baseBundle, manifest, manifestArtifactSha256, presentation,
                physicalSignManifest, projection, physicalPlans, physicalVerification,
                routingTopology, receipt
        );
    }

    public VerifiedRoadPlanBundle baseBundle() { return baseBundle; }
    public TopologySignBundleManifest manifest() { return manifest; }
    public String manifestArtifactSha256() { return manifestArtifactSha256; }
    public ReopenedLocalizedPresentationBundle presentation() { return presentation; }
    public LocalizedPhysicalSignManifest physicalSignManifest() {
        return physicalSignManifest;
    }
    public TopologyBoundPhysicalSignProjection projection() { return projection; }
    public DecodedTopologyBoundPhysicalSignPlanSet physicalPlans() {
        return physicalPlans;
    }
    public VerifiedTopologyBoundPhysicalSigns physicalVerification() {
        return physicalVerification;
    }
    public JunctionRoutingTopology routingTopology() { return routingTopology; }
    public TopologySignBundleAdmissionReceipt receipt() { return receipt; }
    public String rootSha256() { return rootSha256; }

    /**
     * These three are constant true, since an instance exists only after the receipt checks
     * passed.
     */
    public boolean bundleAdmissionVerified() { return true; }
    public boolean persistedArtifactsBound() { return true; }
    public boolean physicalPlacementVerified() { return true; }
    /**
     * The remaining authority flags are constant false, whatever the components contain.
     */
    public boolean persistenceAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }
}
