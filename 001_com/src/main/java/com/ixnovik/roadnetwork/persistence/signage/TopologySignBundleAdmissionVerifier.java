/*
 * Decides whether a topology-sign bundle manifest artifact can be admitted on top of an already
 * verified road-plan bundle, and returns either an issued VerifiedTopologySignBundle or a typed
 * rejection. The public verify decodes the artifact against caller-supplied hashes, then enforces
 * gateway-evidence and work budgets. It next checks every fixed cross-artifact binding in
 * validateFixedBindings and walks each gateway endpoint against the reopened city identity index.
 * A single MutableReceipt is shared by all these steps and accumulates counters and work units.
 * Each return path freezes it into an immutable receipt, so a rejection still reports how far
 * admission got.
 */
package com.ixnovik.roadnetwork.persistence.signage;

import com.ixnovik.roadnetwork.gateway.CityGatewayEndpoint;
import com.ixnovik.roadnetwork.gateway.VerifiedGatewayPublication;
import com.ixnovik.roadnetwork.junction.JunctionPlanSetBinding;
import com.ixnovik.roadnetwork.junction.routing.JunctionRoutingTopology;
import com.ixnovik.roadnetwork.naming.gateway.GatewayCityIdentityEvidence;
import com.ixnovik.roadnetwork.naming.gateway.GatewayCityIdentityIndex;
import com.ixnovik.roadnetwork.persistence.RoadPlanManifest;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import com.ixnovik.roadnetwork.persistence.localized.LocalizedPhysicalSignManifest;
import com.ixnovik.roadnetwork.persistence.localized.LocalizedPhysicalSignManifestCodec;
import com.ixnovik.roadnetwork.persistence.localized.LocalizedPresentationManifest;
import com.ixnovik.roadnetwork.persistence.localized.LocalizedPresentationManifestCodec;
import com.ixnovik.roadnetwork.persistence.localized.ReopenedLocalizedPresentationBundle;
import com.ixnovik.roadnetwork.signage.junction.TopologyBoundSignPlan;
import com.ixnovik.roadnetwork.signage.junction.physical.TopologyBoundPhysicalSignProjection;
import com.ixnovik.roadnetwork.signage.placement.DecodedTopologyBoundPhysicalSignPlanSet;
import com.ixnovik.roadnetwork.signage.placement.VerifiedTopologyBoundPhysicalSigns;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Stateless apart from the proof constant, so one instance can serve concurrent verify calls; each
 * call builds its own receipt.
 */
public final class TopologySignBundleAdmissionVerifier {
    /**
     * The only AdmissionIssueProof this class creates; passing it to
     * VerifiedTopologySignBundle.issue marks the bundle as produced by this admission path,
     * because the private constructor keeps other code from making one.
     */
    private static final AdmissionIssueProof ADMISSION_ISSUE_PROOF = new AdmissionIssueProof();

    static final class AdmissionIssueProof implements VerifiedTopologySignBundle.IssueProof {
        private AdmissionIssueProof() {
        }
    }

    /**
     * Convenience overload that applies TopologySignBundleAdmissionLimits.defaults() and otherwise
     * behaves exactly like the full verify.
     */
    public TopologySignBundleAdmissionResult verify(VerifiedRoadPlanBundle baseBundle, byte[] manifestArtifact,
            String manifestArtifactSha256, String expectedManifestRootSha256,
            ReopenedLocalizedPresentationBundle reopenedPresentation,
            LocalizedPhysicalSignManifest physicalSignManifest, TopologyBoundPhysicalSignProjection projection,
            DecodedTopologyBoundPhysicalSignPlanSet decodedPhysicalPlans,
            VerifiedTopologyBoundPhysicalSigns physicalVerification, JunctionRoutingTopology routingTopology) {
        return verify(baseBundle, manifestArtifact, manifestArtifactSha256, expectedManifestRootSha256,
                reopenedPresentation, physicalSignManifest, projection, decodedPhysicalPlans, physicalVerification,
                routingTopology, TopologySignBundleAdmissionLimits.defaults());
    }

    /**
     * Caller errors throw instead of returning a result: null arguments give NullPointerException,
     * and malformed expected hashes give IllegalArgumentException. All later failures become a
     * rejection result carrying a frozen receipt. Budget and cheap binding checks run before the
     * per-endpoint identity walk.
     */
    public TopologySignBundleAdmissionResult verify(VerifiedRoadPlanBundle baseBundle, byte[] manifestArtifact,
            String manifestArtifactSha256, String expectedManifestRootSha256,
            ReopenedLocalizedPresentationBundle reopenedPresentation,
            LocalizedPhysicalSignManifest physicalSignManifest, TopologyBoundPhysicalSignProjection projection,
            DecodedTopologyBoundPhysicalSignPlanSet decodedPhysicalPlans,
            VerifiedTopologyBoundPhysicalSigns physicalVerification, JunctionRoutingTopology routingTopology,
            TopologySignBundleAdmissionLimits limits) {
        // manifestArtifact is not null-checked here; whatever decode does with it is caught below
        // and reported as INVALID_MANIFEST_ARTIFACT.
        Objects.requireNonNull(baseBundle, "baseBundle");
        Objects.requireNonNull(reopenedPresentation, "presentation");
        Objects.requireNonNull(physicalSignManifest, "physicalSignManifest");
        Objects.requireNonNull(projection, "projection");
        Objects.requireNonNull(decodedPhysicalPlans, "physicalPlans");
        Objects.requireNonNull(physicalVerification, "physicalVerification");
        Objects.requireNonNull(routingTopology, "routingTopology");
        Objects.requireNonNull(limits, "limits");
        // Both expected hashes must be canonical SHA-256 strings before decoding, because they are
        // used as the decode expectations and are copied into every receipt.
        requireRoot(manifestArtifactSha256, "expected manifest artifact");
        requireRoot(expectedManifestRootSha256, "expected manifest");

        RoadPlanManifest baseManifest = baseBundle.manifest();
        List<VerifiedGatewayPublication> publications = baseBundle.verifiedGatewayPublications();
        GatewayCityIdentityIndex cityIdentities = reopenedPresentation.cityIdentities();
        // The submitted counts are fixed once here and later serve both as budget inputs and as
        // the exact totals the coverage check demands.
        MutableReceipt receipt = new MutableReceipt(publications.size(), cityIdentities.identities().size());

        TopologySignBundleManifest manifest;
        try {
            // Any IOException or RuntimeException from decoding counts as a bad artifact; no
            // decoded root exists yet, so the rejection records the caller's expected root
            // instead.
            manifest = TopologySignBundleManifestCodec.decode(manifestArtifact, manifestArtifactSha256,
                    expectedManifestRootSha256);
        } catch (IOException | RuntimeException exception) {
            return reject(TopologySignBundleAdmissionFailure.INVALID_MANIFEST_ARTIFACT, detail(exception), receipt,
                    baseManifest, expectedManifestRootSha256, manifestArtifactSha256, limits);
        }
        // Checked against submitted sizes before any iteration, so oversized evidence is refused
        // without charging any work units.
        if (receipt.submittedGatewayPublications > limits.maxGatewayPublications()
                || receipt.submittedGatewayIdentities > limits.maxGatewayIdentities()) {
            return reject(TopologySignBundleAdmissionFailure.GATEWAY_IDENTITY_BUDGET_EXCEEDED,
                    "submitted productive gateway evidence exceeds limits", receipt, baseManifest,
                    manifest.rootSha256(), manifestArtifactSha256, limits);
        }
        // The fixed binding checks cost 48 units up front; with maxWorkUnits of 40 this rejects
        // while workUnits is still 0.
        if (!charge(receipt, 48L, limits)) {
            return reject(TopologySignBundleAdmissionFailure.WORK_BUDGET_EXCEEDED,
                    "fixed binding work exceeds limit", receipt, baseManifest, manifest.rootSha256(),
                    manifestArtifactSha256, limits);
        }
        // Set only after the charge succeeds, so a receipt from the rejection above reports zero
        // fixed binding work.
        receipt.fixedBindingWork = 48L;

        // A non-null result is the first failed binding and is returned unchanged; null means
        // every binding held.
        TopologySignBundleAdmissionResult binding = validateFixedBindings(baseBundle, manifest,
                manifestArtifactSha256, reopenedPresentation, physicalSignManifest, projection, decodedPhysicalPlans,
                physicalVerification, routingTopology, receipt, limits);
        if (binding != null) {
            return binding;
        }

        // ArithmeticException can only come from Math.addExact in charge; it must be caught before
        // RuntimeException, its supertype, to be reported as COUNTER_OVERFLOW.
        try {
            for (VerifiedGatewayPublication publication : publications) {
                // Each publication costs one unit, charged before it is examined so the examined
                // count never includes an unpaid publication.
                if (!charge(receipt, 1L, limits)) {
                    return reject(TopologySignBundleAdmissionFailure.WORK_BUDGET_EXCEEDED,
                            "gateway publication capture", receipt, baseManifest, manifest.rootSha256(),
                            manifestArtifactSha256, limits);
                }
                receipt.examinedGatewayPublications++;
                // Every publication must belong to the same world as the base manifest: equal
                // seed, world identity root and dimension.
                if (publication.worldSeed() != baseManifest.worldSeed()
                        || !publication.worldIdentityRootSha256().equals(baseManifest.worldIdentityRootSha256())
                        || !publication.dimension().equals(baseManifest.dimension())) {
                    return reject(TopologySignBundleAdmissionFailure.GATEWAY_IDENTITY_COVERAGE_MISMATCH,
                            "productive gateway world binding mismatch", receipt, baseManifest,
                            manifest.rootSha256(), manifestArtifactSha256, limits);
                }
                for (CityGatewayEndpoint endpoint : publication.endpoints()) {
                    // The endpoint cap reuses maxGatewayIdentities and counts endpoints across all
                    // publications. With a cap of 3, the fourth endpoint is refused before any
                    // work is charged for it.
                    if (receipt.examinedGatewayEndpoints >= limits.maxGatewayIdentities()) {
                        return reject(TopologySignBundleAdmissionFailure.GATEWAY_IDENTITY_BUDGET_EXCEEDED,
                                "gateway endpoint evidence exceeds limit", receipt, baseManifest,
                                manifest.rootSha256(), manifestArtifactSha256, limits);
                    }
                    // Two units per endpoint, one for each index lookup below.
                    if (!charge(receipt, 2L, limits)) {
                        return reject(TopologySignBundleAdmissionFailure.WORK_BUDGET_EXCEEDED,
                                "gateway identity lookup", receipt, baseManifest, manifest.rootSha256(),
                                manifestArtifactSha256, limits);
                    }
                    receipt.examinedGatewayEndpoints++;
                    // The evidence the endpoint itself implies is the reference that both index
                    // lookups must reproduce.
                    GatewayCityIdentityEvidence expected = GatewayCityIdentityEvidence.from(endpoint);
                    // A missing entry becomes null, and expected.equals(null) is false, so an
                    // endpoint absent from either index view is rejected.
                    GatewayCityIdentityEvidence byNode = cityIdentities.identityForNode(endpoint.node().id())
                            .orElse(null);
                    GatewayCityIdentityEvidence byGateway = cityIdentities.identityForGateway(endpoint.gatewayId())
                            .orElse(null);
                    // The node-keyed and gateway-keyed entries must both equal the endpoint's
                    // evidence. The rejection detail is the offending gateway id.
                    if (!expected.equals(byNode) || !expected.equals(byGateway)) {
                        return reject(TopologySignBundleAdmissionFailure.GATEWAY_IDENTITY_COVERAGE_MISMATCH,
                                endpoint.gatewayId(), receipt, baseManifest, manifest.rootSha256(),
                                manifestArtifactSha256, limits);
                    }
                    receipt.matchedGatewayIdentities++;
                }
            }
        } catch (ArithmeticException exception) {
            return reject(TopologySignBundleAdmissionFailure.COUNTER_OVERFLOW,
                    "gateway admission counter overflow", receipt, baseManifest, manifest.rootSha256(),
                    manifestArtifactSha256, limits);
        } catch (RuntimeException exception) {
            return reject(TopologySignBundleAdmissionFailure.GENERATED_ADMISSION_REJECTED,
                    detail(exception), receipt, baseManifest, manifest.rootSha256(), manifestArtifactSha256,
                    limits);
        }
        // Every identity in the index must be accounted for by an examined and matched endpoint.
        // For example, an index of 3 identities with only 2 endpoints gives 2 != 3 and is rejected
        // as having extras.
        if (receipt.examinedGatewayEndpoints != receipt.submittedGatewayIdentities
                || receipt.matchedGatewayIdentities != receipt.submittedGatewayIdentities) {
            return reject(TopologySignBundleAdmissionFailure.GATEWAY_IDENTITY_COVERAGE_MISMATCH,
                    "gateway identity index has omissions or extras", receipt, baseManifest, manifest.rootSha256(),
                    manifestArtifactSha256, limits);
        }
        // Frozen with NONE before issuing. If issue throws, the rejection below freezes a fresh
        // receipt from the same counters.
        TopologySignBundleAdmissionReceipt final_ = receipt.freeze(TopologySignBundleAdmissionFailure.NONE,
                baseManifest, manifest.rootSha256(), manifestArtifactSha256,
                limits);
        try {
            // Issue receives the same inputs that were checked, together with the success receipt,
            // so the bundle carries its own admission record.
            VerifiedTopologySignBundle bundle = VerifiedTopologySignBundle.issue(ADMISSION_ISSUE_PROOF, baseBundle,
                    manifest, manifestArtifactSha256, reopenedPresentation, physicalSignManifest, projection,
                    decodedPhysicalPlans, physicalVerification, routingTopology, final_);
            return new TopologySignBundleAdmissionResult(Optional.of(bundle),
                    TopologySignBundleAdmissionFailure.NONE, "admitted", final_);
        } catch (RuntimeException exception) {
            return reject(TopologySignBundleAdmissionFailure.GENERATED_ADMISSION_REJECTED, detail(exception),
                    receipt, baseManifest, manifest.rootSha256(), manifestArtifactSha256, limits);
        }
    }

    // Returns a rejection for the first mismatched fixed binding, or null when all bindings hold.
    private static TopologySignBundleAdmissionResult validateFixedBindings(VerifiedRoadPlanBundle baseBundle,
            TopologySignBundleManifest manifest, String manifestArtifactSha256,
            ReopenedLocalizedPresentationBundle presentation,
            LocalizedPhysicalSignManifest physicalSignManifestValue,
            TopologyBoundPhysicalSignProjection projectionValue,
            DecodedTopologyBoundPhysicalSignPlanSet physicalPlansValue,
            VerifiedTopologyBoundPhysicalSigns physicalVerificationValue,
            JunctionRoutingTopology routingTopology, MutableReceipt receipt,
            TopologySignBundleAdmissionLimits limits) {
        RoadPlanManifest baseManifest = baseBundle.manifest();
        LocalizedPresentationManifest presentationManifest = presentation.manifest();
        TopologyBoundSignPlan localizedPlan = presentation.signPlan();
        // The presentation and physical manifests are re-encoded and hashed here, so the bindings
        // compare against their canonical encodings rather than any bytes the caller supplied.
        String presentationArtifactSha256 = LocalizedPresentationManifestCodec
                .artifactSha256(LocalizedPresentationManifestCodec.encode(presentationManifest));
        String physicalArtifactSha256 = LocalizedPhysicalSignManifestCodec
                .artifactSha256(LocalizedPhysicalSignManifestCodec.encode(physicalSignManifestValue));
        // The order of these checks decides which failure is reported when several bindings are
        // wrong at once.
        if (!manifest.baseRoadPlanManifestRootSha256().equals(baseManifest.rootSha256())) {
            return reject(TopologySignBundleAdmissionFailure.BASE_MANIFEST_ROOT_MISMATCH,
                    "base road-plan manifest root", receipt, baseManifest, manifest.rootSha256(),
                    manifestArtifactSha256, limits);
        }
        // Admission is only additive: the base bundle's own sign plan must hold no signs.
        if (!baseBundle.signPlan().signs().isEmpty()) {
            return reject(TopologySignBundleAdmissionFailure.LEGACY_SIGN_PLAN_NOT_EMPTY,
                    "v1 sign plan must remain empty for additive admission", receipt, baseManifest,
                    manifest.rootSha256(), manifestArtifactSha256, limits);
        }
        if (!manifest.presentationManifestRootSha256().equals(presentationManifest.rootSha256())
                || !manifest.presentationManifestArtifactSha256().equals(presentationArtifactSha256)) {
            return reject(TopologySignBundleAdmissionFailure.PRESENTATION_MANIFEST_MISMATCH,
                    "localized presentation manifest", receipt, baseManifest, manifest.rootSha256(),
                    manifestArtifactSha256, limits);
        }
        if (!manifest.physicalSignManifestRootSha256().equals(physicalSignManifestValue.rootSha256())
                || !manifest.physicalSignManifestArtifactSha256().equals(physicalArtifactSha256)) {
            return reject(TopologySignBundleAdmissionFailure.PHYSICAL_MANIFEST_MISMATCH,
                    "localized physical-sign manifest", receipt, baseManifest, manifest.rootSha256(),
                    manifestArtifactSha256, limits);
        }
        // Only the presentation manifest's seed is compared; the gateway loop later checks seeds
        // per publication.
        if (presentationManifest.worldSeed() != baseManifest.worldSeed()) {
            return reject(TopologySignBundleAdmissionFailure.WORLD_SEED_MISMATCH,
                    "localized presentation world seed", receipt, baseManifest, manifest.rootSha256(),
                    manifestArtifactSha256, limits);
        }
        // The presentation manifest, the localized plan and the physical verification must all
        // carry the base manifest's revision.
        if (presentationManifest.routeRevision() != baseManifest.revision()
                || localizedPlan.routeRevision() != baseManifest.revision()
                || physicalVerificationValue.routeRevision() != baseManifest.revision()) {
            return reject(TopologySignBundleAdmissionFailure.ROUTE_REVISION_MISMATCH,
                    "topology-sign route revision", receipt, baseManifest, manifest.rootSha256(),
                    manifestArtifactSha256, limits);
        }
        // The base manifest's engineered graph root is the reference that all seven other graph
        // roots, including the city identity index's, must equal.
        if (!same(baseManifest.engineeredGraphRootSha256(), presentationManifest.graphRootSha256(),
                routingTopology.graphRootSha256(), localizedPlan.graphRootSha256(),
                projectionValue.graphRootSha256(), physicalVerificationValue.graphRootSha256(),
                physicalSignManifestValue.graphRootSha256(), presentation.cityIdentities().graphRootSha256())) {
            return reject(TopologySignBundleAdmissionFailure.GRAPH_BINDING_MISMATCH,
                    "topology-sign graph binding", receipt, baseManifest, manifest.rootSha256(),
                    manifestArtifactSha256, limits);
        }
        // Same rule for engineering roots, with the base manifest as reference; the projection and
        // city identities are not part of this check.
        if (!same(baseManifest.engineeringRootSha256(), presentationManifest.engineeringRootSha256(),
                routingTopology.engineeringRootSha256(), localizedPlan.engineeringRootSha256(),
                physicalVerificationValue.engineeringRootSha256(), physicalSignManifestValue.engineeringRootSha256())) {
            return reject(TopologySignBundleAdmissionFailure.ENGINEERING_BINDING_MISMATCH,
                    "topology-sign engineering binding", receipt, baseManifest, manifest.rootSha256(),
                    manifestArtifactSha256, limits);
        }
        JunctionPlanSetBinding junctionBinding = baseBundle.junctionPlanSet().binding();
        // Both the base manifest and the routing topology must point at the junction plan set that
        // the base bundle actually holds, by set root and by artifact hash.
        if (!baseManifest.junctionSetRootSha256().equals(junctionBinding.setRootSha256())
                || !baseManifest.junctionArtifactSha256().equals(baseBundle.junctionPlanSet().artifactSha256())
                || !routingTopology.junctionSetRootSha256().equals(junctionBinding.setRootSha256())
                || !routingTopology.junctionArtifactSha256().equals(baseBundle.junctionPlanSet().artifactSha256())) {
            return reject(TopologySignBundleAdmissionFailure.JUNCTION_BINDING_MISMATCH,
                    "topology-sign junction artifact", receipt, baseManifest, manifest.rootSha256(),
                    manifestArtifactSha256, limits);
        }
        // The base manifest is not compared here; the presentation manifest's alignment root is
        // the reference.
        if (!same(presentationManifest.alignmentRootSha256(), routingTopology.alignmentRootSha256(),
                localizedPlan.alignmentRootSha256(), physicalVerificationValue.alignmentRootSha256(),
                physicalSignManifestValue.alignmentRootSha256())) {
            return reject(TopologySignBundleAdmissionFailure.ALIGNMENT_BINDING_MISMATCH,
                    "topology-sign alignment binding", receipt, baseManifest, manifest.rootSha256(),
                    manifestArtifactSha256, limits);
        }
        // The routing topology's own root is the reference, and every artifact built on it must
        // name that root.
        if (!same(routingTopology.rootSha256(), presentationManifest.junctionRoutingTopologyRootSha256(),
                localizedPlan.junctionRoutingTopologyRootSha256(),
                physicalVerificationValue.routingTopologyRootSha256(),
                physicalSignManifestValue.routingTopologyRootSha256())) {
            return reject(TopologySignBundleAdmissionFailure.ROUTING_TOPOLOGY_BINDING_MISMATCH,
                    "junction routing topology", receipt, baseManifest, manifest.rootSha256(),
                    manifestArtifactSha256, limits);
        }
        // The localized plan's root is the reference, and the projection, verification and both
        // manifests must all name it.
        if (!same(localizedPlan.rootSha256(), presentationManifest.topologyBoundSignPlanRootSha256(),
                projectionValue.topologySignPlanRootSha256(),
                physicalVerificationValue.topologySignPlanRootSha256(),
                physicalSignManifestValue.topologySignPlanRootSha256())) {
            return reject(TopologySignBundleAdmissionFailure.LOGICAL_SIGN_BINDING_MISMATCH,
                    "topology-bound logical sign plan", receipt, baseManifest, manifest.rootSha256(),
                    manifestArtifactSha256, limits);
        }
        // Physical signs are accepted only when verification reports that they came from a
        // persisted artifact and it has a physical artifact hash.
        if (!physicalVerificationValue.persistedArtifactBound()
                || physicalVerificationValue.physicalArtifactSha256().isEmpty()) {
            return reject(TopologySignBundleAdmissionFailure.PHYSICAL_ARTIFACT_REQUIRED,
                    "physical signs must come from canonical persisted replay", receipt, baseManifest,
                    manifest.rootSha256(), manifestArtifactSha256, limits);
        }
        try {
            // The physical manifest and the bundle manifest are rebuilt from the inputs, and their
            // roots must equal the supplied and decoded ones. A mismatch and any exception thrown
            // during rebuilding report the same failure.
            LocalizedPhysicalSignManifest expectedPhysical = LocalizedPhysicalSignManifest.create(presentationManifest,
                    presentationArtifactSha256, projectionValue, physicalPlansValue, physicalVerificationValue);
            TopologySignBundleManifest expectedManifest = TopologySignBundleManifest.create(baseManifest,
                    presentationManifest, physicalSignManifestValue);
            if (!expectedPhysical.rootSha256().equals(physicalSignManifestValue.rootSha256())
                    || !expectedManifest.rootSha256().equals(manifest.rootSha256())) {
                return reject(TopologySignBundleAdmissionFailure.PHYSICAL_ARTIFACT_BINDING_MISMATCH,
                        "physical sign artifact chain", receipt, baseManifest, manifest.rootSha256(),
                        manifestArtifactSha256, limits);
            }
        } catch (RuntimeException exception) {
            return reject(TopologySignBundleAdmissionFailure.PHYSICAL_ARTIFACT_BINDING_MISMATCH,
                    detail(exception), receipt, baseManifest, manifest.rootSha256(), manifestArtifactSha256,
                    limits);
        }
        // Null tells verify that every binding held; no work is charged here beyond the fixed 48.
        return null;
    }

    /**
     * True when every actual equals expected, and trivially true with no actuals. A null actual
     * yields false, while a null expected throws NullPointerException.
     */
    private static boolean same(String expected, String... actuals) {
        for (String actual : actuals) if (!expected.equals(actual)) return false;
        return true;
    }

    /**
     * On refusal workUnits is left as it was, so the receipt shows only work actually performed.
     * For example, at 49 units with a limit of 50, charging 2 gives 51 and returns false, leaving
     * 49.
     */
    private static boolean charge(MutableReceipt receipt, long units, TopologySignBundleAdmissionLimits limits) {
        // Math.addExact throws ArithmeticException on long overflow instead of wrapping past the
        // limit.
        long next = Math.addExact(receipt.workUnits, units);
        if (next > limits.maxWorkUnits()) return false;
        receipt.workUnits = next;
        return true;
    }

    /**
     * Each rejection freezes the receipt at its current counters and returns an empty bundle with
     * the failure and detail.
     */
    private static TopologySignBundleAdmissionResult reject(TopologySignBundleAdmissionFailure failure,
            String detail, MutableReceipt receipt, RoadPlanManifest baseManifest, String expectedRoot,
            String artifactSha256, TopologySignBundleAdmissionLimits limits) {
        TopologySignBundleAdmissionReceipt final_ = receipt.freeze(failure, baseManifest, expectedRoot, artifactSha256,
                limits);
        return new TopologySignBundleAdmissionResult(Optional.empty(), failure, detail, final_);
    }

    /**
     * Produces e.g. "IllegalStateException:bad root", or just the simple class name when the
     * message is null or blank.
     */
    private static String detail(Throwable throwable) {
        String message = throwable.getMessage();
        return throwable.getClass().getSimpleName() + (message == null || message.isBlank() ? "" : ":" + message);
    }

    private static void requireRoot(String value, String label) {
        // Thrown rather than returned, so verify does not catch it as a rejection.
        if (!CanonicalSha256.isSha256(value)) throw new IllegalArgumentException("invalid " + label + " root");
    }

    /**
     * Per-call counters that verify and its helpers update in place; freeze turns them into the
     * immutable receipt at whichever exit is taken.
     */
    private static final class MutableReceipt {
        /**
         * The two submitted counts are final because they are the totals that the budget and
         * coverage checks compare against.
         */
        private final int submittedGatewayPublications;
        private final int submittedGatewayIdentities;
        private int examinedGatewayPublications;
        private int examinedGatewayEndpoints;
        private int matchedGatewayIdentities;
        /**
         * Stays zero unless the fixed charge in verify succeeded.
         */
        private long fixedBindingWork;
        /**
         * Running total maintained only through charge, which keeps it within maxWorkUnits.
         */
        private long workUnits;

        private MutableReceipt(int publications, int identities) {
            submittedGatewayPublications = publications;
            submittedGatewayIdentities = identities;
        }

        private TopologySignBundleAdmissionReceipt freeze(TopologySignBundleAdmissionFailure failure,
                RoadPlanManifest baseManifest, String expectedRoot, String artifactSha256,
                TopologySignBundleAdmissionLimits limits) {
            // freeze does not change the counters, so it may run more than once; the receipt also
            // records the base manifest root, the given expected root, the artifact hash and the
            // limits root.
            return new TopologySignBundleAdmissionReceipt(1, submittedGatewayPublications,
                    examinedGatewayPublications, submittedGatewayIdentities, examinedGatewayEndpoints,
                    matchedGatewayIdentities, fixedBindingWork, workUnits, failure, baseManifest.rootSha256(),
                    expectedRoot, artifactSha256, limits.rootSha256());
        }
    }
}
