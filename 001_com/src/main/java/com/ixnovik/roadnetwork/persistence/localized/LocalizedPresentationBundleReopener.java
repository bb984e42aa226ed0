/*
 * Rebuilds a localized presentation bundle from serialized artifacts and checks that it matches
 * the graph, bindings, limits and policy the caller supplies. `reopen` first decodes the manifest
 * against the expected digests. It then compares seven root digests recorded in the manifest with
 * the digests of the supplied objects. Next it decodes the gateway index, name plan, road function
 * plan and sign plan, each pinned to digests from the manifest, and recompiles road designations
 * and destination names. It binds both into the sign plan and compiles the layout. The result is
 * issued through a proof token that only this class can create.
 */
package com.ixnovik.roadnetwork.persistence.localized;

import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.naming.LocalizedNamePlanCodec;
import com.ixnovik.roadnetwork.naming.LocalizedNamePlanner;
import com.ixnovik.roadnetwork.naming.gateway.GatewayCityIdentityIndex;
import com.ixnovik.roadnetwork.naming.gateway.GatewayCityIdentityIndexCodec;
import com.ixnovik.roadnetwork.routing.DecodedRoadFunctionPlan;
import com.ixnovik.roadnetwork.routing.RoadFunctionPlanCodec;
import com.ixnovik.roadnetwork.routing.localized.LocalizedRoadDesignationCompiler;
import com.ixnovik.roadnetwork.routing.localized.LocalizedRoadDesignationLimits;
import com.ixnovik.roadnetwork.routing.localized.LocalizedRoadDesignationSet;
import com.ixnovik.roadnetwork.signage.junction.JunctionSignPlanningLimits;
import com.ixnovik.roadnetwork.signage.junction.TopologyBoundSignPlan;
import com.ixnovik.roadnetwork.signage.junction.TopologyBoundSignPlanCodec;
import com.ixnovik.roadnetwork.signage.junction.function.JunctionRoadFunctionSignBindingSet;
import com.ixnovik.roadnetwork.signage.junction.localized.FullyLocalizedTopologyBoundSignPlan;
import com.ixnovik.roadnetwork.signage.junction.localized.LocalizedJunctionSignBinder;
import com.ixnovik.roadnetwork.signage.junction.localized.LocalizedJunctionSignNameCompiler;
import com.ixnovik.roadnetwork.signage.junction.localized.LocalizedJunctionSignNameLimits;
import com.ixnovik.roadnetwork.signage.junction.localized.LocalizedJunctionSignNameSet;
import com.ixnovik.roadnetwork.signage.junction.localized.LocalizedSignLayoutCompiler;
import com.ixnovik.roadnetwork.signage.junction.localized.LocalizedSignLayoutLimits;
import com.ixnovik.roadnetwork.signage.junction.localized.LocalizedSignLayoutPlan;
import com.ixnovik.roadnetwork.signage.junction.localized.LocalizedTopologyBoundSignPlan;
import com.ixnovik.roadnetwork.signage.placement.PhysicalSignPlacementPolicy;

import java.io.IOException;
import java.util.Objects;

/** Reopens and verifies all localized presentation artefacts against the supplied graph, bindings, limits and policy. */
public final class LocalizedPresentationBundleReopener {
    /**
     * One shared proof instance, passed as the first argument to `issue`. Because
     * `ReopenIssueProof` has a private constructor, only code inside this class can create one.
     */
    private static final ReopenIssueProof REOPEN_ISSUE_PROOF = new ReopenIssueProof();

    /**
     * Marker type with no members. It exists only to implement
     * `ReopenedLocalizedPresentationBundle.IssueProof`.
     */
    static final class ReopenIssueProof implements ReopenedLocalizedPresentationBundle.IssueProof {
        private ReopenIssueProof() {
        }
    }

    /**
     * Steps run in a fixed order: manifest, digest checks, decodes, compiles, binds, layout. Each
     * later step consumes values produced by an earlier one. Digest mismatches fail with their own
     * message codes. Any `IllegalArgumentException` raised while decoding or compiling becomes one
     * generic `IOException`.
     */
    public ReopenedLocalizedPresentationBundle reopen(
            byte[] manifestBytes,
            String expectedArtifactSha256,
            String expectedRootSha256,
            byte[] gatewayIndexBytes,
            byte[] namePlanBytes,
            byte[] roadFunctionPlanBytes,
            byte[] signPlanBytes,
            SparseRoadGraph graph,
            JunctionRoadFunctionSignBindingSet signBindings,
            JunctionSignPlanningLimits signPlanningLimits,
            LocalizedRoadDesignationLimits roadDesignationLimits,
            LocalizedJunctionSignNameLimits destinationNameLimits,
            PhysicalSignPlacementPolicy physicalSignPolicy,
            LocalizedSignLayoutLimits layoutLimits
    ) throws IOException {
        // Only the object arguments are null-checked here. The byte arrays and expected digest
        // strings are passed on to the codecs as given.
        Objects.requireNonNull(graph, "graph");
        Objects.requireNonNull(signBindings, "signBindings");
        Objects.requireNonNull(signPlanningLimits, "signPlanningLimits");
        Objects.requireNonNull(roadDesignationLimits, "roadDesignationLimits");
        Objects.requireNonNull(destinationNameLimits, "destinationNameLimits");
        Objects.requireNonNull(physicalSignPolicy, "physicalSignPolicy");
        Objects.requireNonNull(layoutLimits, "localizedLayoutLimits");
        // Decoding the manifest must come first, because every later check and decode reads a
        // digest, seed or revision from it.
        LocalizedPresentationManifest manifest = LocalizedPresentationManifestCodec.decode(
                manifestBytes,
                expectedArtifactSha256,
                expectedRootSha256
        );
        // Each `require` compares one manifest root digest with the supplied object's digest. The
        // first mismatch stops the method before any artifact bytes are decoded. These checks sit
        // outside the `try`, so they surface with their specific code rather than
        // `INVALID_LOCALIZED_PRESENTATION_BUNDLE`.
        require(manifest.graphRootSha256().equals(graph.deterministicDigest()),
                "LOCALIZED_PRESENTATION_GRAPH_MISMATCH");
        require(manifest.roadFunctionSignBindingSetRootSha256()
                        .equals(signBindings.rootSha256()),
                "LOCALIZED_PRESENTATION_SIGN_BINDING_MISMATCH");
        require(manifest.junctionSignPlanningLimitsRootSha256()
                        .equals(signPlanningLimits.rootSha256()),
                "LOCALIZED_PRESENTATION_SIGN_LIMIT_MISMATCH");
        require(manifest.roadDesignationLimitsRootSha256()
                        .equals(roadDesignationLimits.rootSha256()),
                "LOCALIZED_PRESENTATION_ROAD_NAME_LIMIT_MISMATCH");
        require(manifest.localizedDestinationNameLimitsRootSha256()
                        .equals(destinationNameLimits.rootSha256()),
                "LOCALIZED_PRESENTATION_DESTINATION_NAME_LIMIT_MISMATCH");
        require(manifest.physicalSignPlacementPolicyRootSha256()
                        .equals(physicalSignPolicy.rootSha256()),
                "LOCALIZED_PRESENTATION_PHYSICAL_SIGN_POLICY_MISMATCH");
        require(manifest.localizedSignLayoutLimitsRootSha256()
                        .equals(layoutLimits.rootSha256()),
                "LOCALIZED_PRESENTATION_LAYOUT_LIMIT_MISMATCH");
        // From here on, an `IllegalArgumentException` thrown by any decode, compile or bind is
        // rethrown as `IOException` with the original as its cause.
        try {
            // The gateway index is decoded with the graph as well as its own artifact and root
            // digests.
            GatewayCityIdentityIndex gatewayIndex = GatewayCityIdentityIndexCodec.decode(
                    gatewayIndexBytes,
                    manifest.gatewayCityIdentityArtifactSha256(),
                    manifest.gatewayCityIdentityIndexRootSha256(),
                    graph
            );
            // The name plan is decoded with the manifest's world seed along with its artifact and
            // root digests.
            LocalizedNamePlanner.Plan namePlan = LocalizedNamePlanCodec.decode(
                    namePlanBytes,
                    manifest.localizedNameArtifactSha256(),
                    manifest.worldSeed(),
                    manifest.localizedNamePlanRootSha256()
            );
            // The road function plan is checked against the manifest's graph root, which already
            // equals the supplied graph's digest. It is also checked against the engineering and
            // junction routing topology roots and the route revision.
            DecodedRoadFunctionPlan roadFunctionPlan = RoadFunctionPlanCodec.decode(
                    roadFunctionPlanBytes,
                    manifest.roadFunctionArtifactSha256(),
                    manifest.roadFunctionPlanRootSha256(),
                    manifest.graphRootSha256(),
                    manifest.engineeringRootSha256(),
                    manifest.junctionRoutingTopologyRootSha256(),
                    manifest.routeRevision()
            );
            // Road designations are compiled here rather than read from bytes. They need the
            // graph, road function plan, name plan and gateway index, so this step must follow
            // those decodes.
            LocalizedRoadDesignationSet roadDesignationSet =
                    new LocalizedRoadDesignationCompiler().compile(
                            graph,
                            roadFunctionPlan,
                            namePlan,
                            gatewayIndex,
                            roadDesignationLimits
                    );
            // Destination names are compiled from the sign bindings, not the road function plan.
            // They share the name plan and gateway index with the road designations.
            LocalizedJunctionSignNameSet destinationNameSet =
                    new LocalizedJunctionSignNameCompiler().compile(
                            graph,
                            signBindings,
                            namePlan,
                            gatewayIndex,
                            destinationNameLimits
                    );
            // The sign plan is decoded against its digests and the supplied bindings and planning
            // limits.
            TopologyBoundSignPlan signPlan = TopologyBoundSignPlanCodec.decode(
                    signPlanBytes,
                    manifest.topologyBoundSignArtifactSha256(),
                    manifest.topologyBoundSignPlanRootSha256(),
                    signBindings,
                    signPlanningLimits
            );
            // The first bind attaches destination names to the sign plan.
            LocalizedTopologyBoundSignPlan localizedSignPlan =
                    new LocalizedJunctionSignBinder().bind(
                            signPlan,
                            destinationNameSet
                    );
            // The second bind attaches road designations to the result of the first bind. The
            // two-step order follows from the argument types: this call takes the localized plan
            // produced just above.
            FullyLocalizedTopologyBoundSignPlan fullySignPlan =
                    new LocalizedJunctionSignBinder().bind(
                            localizedSignPlan,
                            roadDesignationSet
                    );
            // Layout is compiled last, from the fully localized plan. Its policy and limits were
            // both matched against manifest digests earlier.
            LocalizedSignLayoutPlan layoutPlan = new LocalizedSignLayoutCompiler().compile(
                    fullySignPlan,
                    physicalSignPolicy,
                    layoutLimits
            );
            // Both the decoded sign plan and the fully localized plan go into the bundle. The
            // intermediate `localizedSignPlan` does not.
            return ReopenedLocalizedPresentationBundle.issue(
                    REOPEN_ISSUE_PROOF,
                    manifest,
                    gatewayIndex,
                    namePlan,
                    roadFunctionPlan,
                    roadDesignationSet,
                    destinationNameSet,
                    signPlan,
                    fullySignPlan,
                    layoutPlan
            );
        } catch (IllegalArgumentException adversarialArtifact) {
            // Domain validation failures are normalized into a single I/O failure.
            throw new IOException(
                    "INVALID_LOCALIZED_PRESENTATION_BUNDLE",
                    adversarialArtifact
            );
        }
    }

    /**
     * Throws an `IOException` whose message is the given code, with no cause attached.
     */
    private static void require(
            boolean condition,
            String message
    ) throws IOException {
        if (!condition) {
            throw new IOException(message);
        }
    }
}
