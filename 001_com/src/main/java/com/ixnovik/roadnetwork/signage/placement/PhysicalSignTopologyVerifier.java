/*
 * Checks a set of physical sign placement plans against the sparse road graph, its engineered
 * routes, the junction plans, the logical sign plan and, when supplied, a route alignment and
 * road-function sign bindings. On success it issues a VerifiedPhysicalSignTopology that carries
 * the hash roots of every input it was bound to. verifyInternal runs budget and root-digest checks
 * first, then indexes the graph, routes and junctions. It then flattens and sorts the
 * authorizations, validates chunk slices, pairs each authorization with its logical sign and
 * function binding, and proves each one's approach path and junction leg, before replaying the
 * logical sign planner. One MutableReceipt gathers counters throughout and is frozen into either
 * the rejection or the success result, and the first failed check returns at once.
 */
package com.ixnovik.roadnetwork.signage.placement;

import com.ixnovik.roadnetwork.alignment.VerifiedRouteAlignment;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.junction.JunctionLeg;
import com.ixnovik.roadnetwork.junction.JunctionPlan;
import com.ixnovik.roadnetwork.junction.JunctionWritePlacement;
import com.ixnovik.roadnetwork.junction.JunctionWriteRole;
import com.ixnovik.roadnetwork.junction.PlannedJunction;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.RouteSegment;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.planning.EngineeredRoadNetwork;
import com.ixnovik.roadnetwork.planning.EngineeredRoute;
import com.ixnovik.roadnetwork.routing.RoadFunction;
import com.ixnovik.roadnetwork.signage.NamedDestination;
import com.ixnovik.roadnetwork.signage.PlannedSign;
import com.ixnovik.roadnetwork.signage.SignMount;
import com.ixnovik.roadnetwork.signage.SignPlan;
import com.ixnovik.roadnetwork.signage.SignPlanner;
import com.ixnovik.roadnetwork.signage.SignPlanningLimits;
import com.ixnovik.roadnetwork.signage.SignPlanningResult;
import com.ixnovik.roadnetwork.signage.SignSite;
import com.ixnovik.roadnetwork.signage.SignTarget;
import com.ixnovik.roadnetwork.signage.function.DirectionalSignVariant;
import com.ixnovik.roadnetwork.signage.function.RoadFunctionSignBinding;
import com.ixnovik.roadnetwork.signage.function.RoadFunctionSignBindingSet;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** Proof that physical placement plans are bound to one logical sign plan. */
public final class PhysicalSignTopologyVerifier {
    /**
     * Single shared issue token passed to VerifiedPhysicalSignTopology.issue; the shown code
     * creates no other instance.
     */
    private static final TopologyIssueProof TOPOLOGY_ISSUE_PROOF = new TopologyIssueProof();

    /** Token that lets this verifier issue verified topologies. */
    static final class TopologyIssueProof implements VerifiedPhysicalSignTopology.IssueProof {
        /**
         * Private, so instances can be constructed only within this class.
         */
        private TopologyIssueProof() {}
    }

    /**
     * Verifies with neither a route alignment nor function bindings: paths are proven by graph
     * endpoints, and any highway-gantry purpose or overhead-gantry mount is refused because it
     * needs a function binding.
     */
    public PhysicalSignTopologyVerificationResult verify(Collection<PhysicalSignPlacementPlan> inputPhysicalPlans,
                                                         SparseRoadGraph graph,
                                                         EngineeredRoadNetwork engineering,
                                                         Collection<JunctionPlan> inputJunctionPlans,
                                                         SignPlan logicalSignPlan,
                                                         PhysicalSignTopologyLimits limits) {
        return verifyInternal(inputPhysicalPlans, graph, engineering, inputJunctionPlans, logicalSignPlan,
                limits, null, null);
    }

    /**
     * Verifies with road-function sign bindings but no route alignment; the binding set must be
     * non-null and must match the authorizations one-to-one.
     */
    public PhysicalSignTopologyVerificationResult verify(Collection<PhysicalSignPlacementPlan> inputPhysicalPlans,
                                                         SparseRoadGraph graph,
                                                         EngineeredRoadNetwork engineering,
                                                         Collection<JunctionPlan> inputJunctionPlans,
                                                         SignPlan logicalSignPlan,
                                                         RoadFunctionSignBindingSet functionBindings,
                                                         PhysicalSignTopologyLimits limits) {
        Objects.requireNonNull(functionBindings, "functionBindings");
        return verifyInternal(inputPhysicalPlans, graph, engineering, inputJunctionPlans, logicalSignPlan,
                limits, null, functionBindings);
    }

    /**
     * Verifies against a route alignment, so every approach lead is proven station by station;
     * without function bindings, gantry signs are refused.
     */
    public PhysicalSignTopologyVerificationResult verify(Collection<PhysicalSignPlacementPlan> inputPhysicalPlans,
                                                         SparseRoadGraph graph,
                                                         EngineeredRoadNetwork engineering,
                                                         Collection<JunctionPlan> inputJunctionPlans,
                                                         SignPlan logicalSignPlan,
                                                         VerifiedRouteAlignment routeAlignment,
                                                         PhysicalSignTopologyLimits limits) {
        Objects.requireNonNull(routeAlignment, "routeAlignment");
        return verifyInternal(inputPhysicalPlans, graph, engineering, inputJunctionPlans, logicalSignPlan,
                limits, routeAlignment, null);
    }

    /**
     * Verifies with both a route alignment and function bindings; the final replay then plans from
     * the bindings rather than from the sign sites.
     */
    public PhysicalSignTopologyVerificationResult verify(Collection<PhysicalSignPlacementPlan> inputPhysicalPlans,
                                                         SparseRoadGraph graph,
                                                         EngineeredRoadNetwork engineering,
                                                         Collection<JunctionPlan> inputJunctionPlans,
                                                         SignPlan logicalSignPlan,
                                                         RoadFunctionSignBindingSet functionBindings,
                                                         VerifiedRouteAlignment routeAlignment,
                                                         PhysicalSignTopologyLimits limits) {
        Objects.requireNonNull(functionBindings, "functionBindings");
        Objects.requireNonNull(routeAlignment, "routeAlignment");
        return verifyInternal(inputPhysicalPlans, graph, engineering, inputJunctionPlans, logicalSignPlan,
                limits, routeAlignment, functionBindings);
    }

    /**
     * Shared body of every verify overload. routeAlignment and functionBindings are null when the
     * chosen overload did not take them, and that null selects the graph-endpoint path proof and
     * the site-based replay. Each check returns at once on failure, with a frozen receipt of what
     * was counted so far.
     */
    private PhysicalSignTopologyVerificationResult verifyInternal(Collection<PhysicalSignPlacementPlan> inputPhysicalPlans,
                                                                  SparseRoadGraph graph,
                                                                  EngineeredRoadNetwork engineering,
                                                                  Collection<JunctionPlan> inputJunctionPlans,
                                                                  SignPlan logicalSignPlan,
                                                                  PhysicalSignTopologyLimits limits,
                                                                  VerifiedRouteAlignment routeAlignment,
                                                                  RoadFunctionSignBindingSet functionBindings) {
        Objects.requireNonNull(inputPhysicalPlans, "inputPhysicalPlans");
        Objects.requireNonNull(graph, "graph");
        Objects.requireNonNull(engineering, "engineering");
        Objects.requireNonNull(inputJunctionPlans, "inputJunctionPlans");
        Objects.requireNonNull(logicalSignPlan, "logicalSignPlan");
        Objects.requireNonNull(limits, "limits");
        MutableReceipt receipt = new MutableReceipt();
        // The literal NONE marks an absent alignment or binding set in the receipt, the aggregate
        // hash and the issued capability, so runs with and without them produce different roots.
        receipt.routeAlignmentBinding = routeAlignment == null ? "NONE" : routeAlignment.rootSha256();
        receipt.roadFunctionSignBinding = functionBindings == null ? "NONE" : functionBindings.rootSha256();
        // boundedPlans returns null for oversized input, or else a copy sorted by root hash, so
        // every later step sees one fixed order whatever the caller's collection order was.
        List<PhysicalSignPlacementPlan> physicalPlans = boundedPlans(inputPhysicalPlans, limits.maxPhysicalPlans());
        if (physicalPlans == null) return reject(PhysicalSignTopologyFailure.PHYSICAL_PLAN_BUDGET_EXCEEDED,
                "physical plan collection exceeded its declared or configured bound", receipt);
        receipt.physicalPlans = physicalPlans.size();
        // Because the snapshot is sorted by root hash, equal roots sit next to each other, and one
        // adjacent comparison finds any duplicate: roots [a, b, b] fail at i = 2 with detail b.
        for (int i = 1; i < physicalPlans.size(); i++) if (
                physicalPlans.get(i - 1).rootSha256().equals(physicalPlans.get(i).rootSha256()))
            return reject(PhysicalSignTopologyFailure.DUPLICATE_PHYSICAL_PLAN,
                    physicalPlans.get(i).rootSha256(), receipt);
        // Junction plans get the same bounded, root-sorted snapshot. Repeated plans are not
        // refused here, but two junctions with the same center make proveAuthorization report
        // JUNCTION_AMBIGUOUS for signs at that point.
        List<JunctionPlan> junctionPlans = boundedJunctionPlans(inputJunctionPlans, limits.maxJunctionPlans());
        if (junctionPlans == null) return reject(PhysicalSignTopologyFailure.JUNCTION_BUDGET_EXCEEDED,
                "junction plan collection exceeded its declared or configured bound", receipt);
        receipt.junctionPlans = junctionPlans.size();
        // Graph size is checked before any indexing, so an oversized graph is refused without
        // building the node and edge maps.
        if (graph.nodes().size() > limits.maxGraphNodes() || graph.edges().size() > limits.maxGraphEdges()) {
            return reject(PhysicalSignTopologyFailure.GRAPH_BUDGET_EXCEEDED,
                    "graph nodes or edges exceed the configured bound", receipt);
        }
        // The sparse graph must be the engineering result's own graph, compared by deterministic
        // digest; later root checks all use graph.deterministicDigest() as the reference.
        if (!graph.deterministicDigest().equals(engineering.graph().deterministicDigest())) {
            return reject(PhysicalSignTopologyFailure.ENGINEERING_GRAPH_MISMATCH,
                    "the supplied sparse graph is not the engineered final graph", receipt);
        }
        // The binding set's graph and engineering roots are checked once here;
        // exactFunctionBinding repeats the same comparison for each single binding.
        if (functionBindings != null && (
                !functionBindings.graphRootSha256().equals(graph.deterministicDigest())
                        || !functionBindings.engineeringRootSha256().equals(engineering.engineeringRoot()))) {
            return reject(PhysicalSignTopologyFailure.ROAD_FUNCTION_SIGN_BINDING_MISMATCH,
                    "road-function sign bindings belong to another graph or engineering root", receipt);
        }
        if (routeAlignment != null) {
            // Recorded before the budget checks, so a rejection still shows how many stations the
            // alignment offered.
            receipt.alignmentStationsAvailable = routeAlignment.stationCount();
            // Route count is capped by maxGraphEdges because routes are keyed by edge id; the
            // exact count is compared only after the engineered routes are indexed.
            if (routeAlignment.routeCount() > limits.maxGraphEdges()
                    || routeAlignment.stationCount() > limits.maxAlignmentStations()) {
                return reject(PhysicalSignTopologyFailure.ROUTE_ALIGNMENT_BUDGET_EXCEEDED,
                        "route alignment exceeds a configured topology bound", receipt);
            }
            if (!routeAlignment.graphRootSha256().equals(graph.deterministicDigest())
                    || !routeAlignment.engineeringRootSha256().equals(engineering.engineeringRoot())) {
                return reject(PhysicalSignTopologyFailure.ROUTE_ALIGNMENT_MISMATCH,
                        "route alignment belongs to another graph or engineering root", receipt);
            }
        }
        // The logical plan must be built on this same graph digest, or its signs could not be
        // replayed against it.
        if (!logicalSignPlan.graphDigest().equals(graph.deterministicDigest())) {
            return reject(PhysicalSignTopologyFailure.SIGN_PLAN_GRAPH_MISMATCH,
                    "logical sign plan references another graph", receipt);
        }

        // Id-keyed lookups used by the function-binding check, the per-authorization proofs and
        // the target replay.
        Map<String, RoadNode> nodes = new HashMap<>();
        for (RoadNode node : graph.nodes()) {
            nodes.put(node.id(), node);
            receipt.graphNodesIndexed++;
        }
        Map<String, RoadEdge> edges = new HashMap<>();
        for (RoadEdge edge : graph.edges()) {
            edges.put(edge.id(), edge);
            receipt.graphEdgesIndexed++;
        }
        // Checked before indexing, so an oversized route list is refused without iterating it.
        if (engineering.routes().size() > limits.maxGraphEdges()) {
            return reject(PhysicalSignTopologyFailure.ENGINEERING_BUDGET_EXCEEDED,
                    "engineered route count exceeds the configured bound", receipt);
        }
        Map<String, EngineeredRoute> routes = new HashMap<>();
        for (EngineeredRoute route : engineering.routes()) {
            // Map.put returns the earlier route for a repeated edge id; that counts as a graph
            // mismatch because each approach edge must resolve to exactly one engineered route.
            if (routes.put(route.edgeId(), route) != null) {
                return reject(PhysicalSignTopologyFailure.ENGINEERING_GRAPH_MISMATCH,
                        "duplicate engineered route " + route.edgeId(), receipt);
            }
            receipt.engineeredRoutesIndexed++;
            // addWithin runs before the counter is raised, so the receipt never records more route
            // segments than the configured bound.
            if (!addWithin(receipt.routeSegmentsIndexed, route.segments().size(), limits.maxRouteSegments())) {
                return reject(PhysicalSignTopologyFailure.ENGINEERING_BUDGET_EXCEEDED,
                        "engineered route segment count exceeds the configured bound", receipt);
            }
            receipt.routeSegmentsIndexed += route.segments().size();
        }
        // With edge ids unique, equal counts mean the alignment covers as many routes as were
        // engineered; each route is matched individually later through preparedRouteRootSha256.
        if (routeAlignment != null && routeAlignment.routeCount() != routes.size()) {
            return reject(PhysicalSignTopologyFailure.ROUTE_ALIGNMENT_MISMATCH,
                    "route alignment does not cover the engineered route set", receipt);
        }
        // Created once and shared by all authorizations, so its per-chunk station sets and
        // per-route segment end tables are built at most once per verification.
        AlignmentEvidenceContext alignmentContext = routeAlignment == null ? null
                : new AlignmentEvidenceContext(routeAlignment, limits, receipt);
        // Junctions are grouped by center position; a list rather than a single value lets
        // proveAuthorization tell a missing junction from an ambiguous one.
        Map<RoadPosition, List<JunctionReference>> junctions = new HashMap<>();
        for (JunctionPlan plan : junctionPlans) {
            // A plan's whole junction count is budgeted before its junctions are indexed, while
            // legs and writes are budgeted junction by junction below.
            if (!addWithin(receipt.junctionsIndexed, plan.junctions().size(), limits.maxJunctions())) {
                return reject(PhysicalSignTopologyFailure.JUNCTION_BUDGET_EXCEEDED,
                        "junction count exceeds the configured bound", receipt);
            }
            for (PlannedJunction junction : plan.junctions()) {
                receipt.junctionsIndexed++;
                if (!addWithin(receipt.junctionLegsIndexed, junction.legs().size(), limits.maxJunctionLegs())
                        || !addWithin(receipt.junctionWritesIndexed, junction.writes().size(),
                                limits.maxJunctionWrites())) {
                    return reject(PhysicalSignTopologyFailure.JUNCTION_BUDGET_EXCEEDED,
                            "junction legs or writes exceed the configured bound", receipt);
                }
                receipt.junctionLegsIndexed += junction.legs().size();
                receipt.junctionWritesIndexed += junction.writes().size();
                // The owning plan is kept with the junction because hasJunctionSurface looks up
                // surface writes in that plan's chunk slices.
                junctions.computeIfAbsent(junction.center(), ignored -> new ArrayList<>())
                        .add(new JunctionReference(plan, junction));
            }
        }

        // Authorizations from all plans are flattened into one list, and submittedTargets sums
        // their targets across plans.
        List<PhysicalSignPlacementAuthorization> authorizations = new ArrayList<>();
        int submittedTargets = 0;
        for (PhysicalSignPlacementPlan plan : physicalPlans) {
            // Budgeted per plan before any of its authorizations are added. On failure the receipt
            // records the total that would have resulted: 95 collected plus a plan of 10 against a
            // limit of 100 records 105.
            if (!addWithin(authorizations.size(), plan.authorizations().size(),
                    limits.maxAuthorizations())) {
                receipt.submittedAuthorizations = Math.addExact(
                        authorizations.size(), plan.authorizations().size());
                return reject(PhysicalSignTopologyFailure.AUTHORIZATION_BUDGET_EXCEEDED,
                        "authorization count exceeds the configured bound", receipt);
            }
            for (PhysicalSignPlacementAuthorization authorization : plan.authorizations()) {
                authorizations.add(authorization);
                // The authorization is added before its targets are budgeted, so after a target
                // overflow the receipt count includes the authorization that broke the bound.
                if (!addWithin(submittedTargets, authorization.sign().targets().size(),
                        limits.maxTargets())) {
                    receipt.submittedAuthorizations = authorizations.size();
                    return reject(PhysicalSignTopologyFailure.TARGET_BUDGET_EXCEEDED,
                            authorization.sign().id(), receipt);
                }
                submittedTargets += authorization.sign().targets().size();
            }
        }
        receipt.submittedAuthorizations = authorizations.size();
        // Deterministic order by dimension, site id, sign id and authorization root. Proofs and
        // the aggregate hash follow this order, so reordering the input plans or their
        // authorizations leaves the issued roots unchanged.
        authorizations.sort(Comparator
                .comparing((PhysicalSignPlacementAuthorization authorization)
                        -> authorization.sign().dimension())
                .thenComparing(authorization -> authorization.sign().siteId())
                .thenComparing(authorization -> authorization.sign().id())
                .thenComparing(PhysicalSignPlacementAuthorization::rootSha256));
        final PhysicalSignPlanSetBinding physicalSetBinding;
        try {
            // A codec failure of any runtime exception type becomes
            // INVALID_PHYSICAL_PLAN_CAPABILITY, with only the exception's simple class name as
            // detail.
            physicalSetBinding = PhysicalSignPlanSetCodec.bindingOf(physicalPlans);
        } catch (RuntimeException e) {
            return reject(PhysicalSignTopologyFailure.INVALID_PHYSICAL_PLAN_CAPABILITY,
                    e.getClass().getSimpleName(), receipt);
        }
        // Chunk validation runs before any sign matching; its root and the receipt's chunksBound
        // go into the issued capability.
        ChunkValidation chunks = validatePhysicalChunks(physicalPlans, limits, receipt);
        if (chunks.failure() != PhysicalSignTopologyFailure.NONE) {
            return reject(chunks.failure(), chunks.detail(), receipt);
        }
        // Recorded before the comparison, so a count mismatch still shows both sizes in the
        // receipt.
        receipt.logicalSigns = logicalSignPlan.signs().size();
        // Equal counts, together with the checks below (distinct sites, each equal to the logical
        // sign at its site), pair authorizations and logical signs one-to-one.
        if (logicalSignPlan.signs().size() != authorizations.size()) {
            return reject(PhysicalSignTopologyFailure.LOGICAL_SIGN_SET_MISMATCH,
                    "logical signs and physical authorizations are not one-to-one", receipt);
        }
        // Same one-to-one rule for function bindings; each authorization is then matched to the
        // binding at its own site.
        if (functionBindings != null && functionBindings.bindings().size() != authorizations.size()) {
            return reject(PhysicalSignTopologyFailure.ROAD_FUNCTION_SIGN_BINDING_SET_MISMATCH,
                    "function bindings and physical authorizations are not one-to-one", receipt);
        }
        Set<String> authorizedSigns = new HashSet<>();
        Set<String> authorizedSites = new HashSet<>();
        for (PhysicalSignPlacementAuthorization authorization : authorizations) {
            PlannedSign sign = authorization.sign();
            // Sign ids and site ids must both be unique across all plans; thanks to the
            // short-circuit, a repeated sign id is reported before its site is recorded.
            if (!authorizedSigns.add(sign.id()) || !authorizedSites.add(sign.siteId())) {
                return reject(PhysicalSignTopologyFailure.DUPLICATE_AUTHORIZATION,
                        sign.id(), receipt);
            }
            // A site with no logical sign maps to null, which never equals the authorized sign, so
            // absent and differing signs both fail here.
            if (!sign.equals(logicalSignPlan.signAtSite(sign.siteId()).orElse(null))) {
                return reject(PhysicalSignTopologyFailure.LOGICAL_SIGN_SET_MISMATCH,
                        sign.id(), receipt);
            }
            RoadFunctionSignBinding functionBinding = functionBindings == null ? null
                    : functionBindings.bindingAtSite(sign.siteId()).orElse(null);
            // Without a binding set, gantry purposes and overhead mounts cannot be checked and are
            // refused; other signs pass without a binding.
            if (functionBindings == null && requiresFunctionBinding(authorization)) {
                return reject(PhysicalSignTopologyFailure.ROAD_FUNCTION_SIGN_BINDING_REQUIRED,
                        sign.id(), receipt);
            }
            // Once a binding set is supplied, every authorization, gantry or not, needs an exactly
            // matching binding at its site.
            if (functionBindings != null && !exactFunctionBinding(functionBinding, authorization,
                    edges, graph, engineering, functionBindings)) {
                return reject(PhysicalSignTopologyFailure.ROAD_FUNCTION_SIGN_BINDING_MISMATCH,
                        sign.id(), receipt);
            }
        }

        // The aggregate covers the alignment and binding roots and the authorization count,
        // followed by each authorization's proof root in sorted order.
        CanonicalSha256 aggregate = new CanonicalSha256(
                "dtc-road-network:physical-sign-authorization-topology-bindings:v3")
                .put(receipt.routeAlignmentBinding)
                .put(receipt.roadFunctionSignBinding)
                .put(authorizations.size());
        for (PhysicalSignPlacementAuthorization authorization : authorizations) {
            // The binding is looked up again by site so its root goes into this authorization's
            // proof; it is null when no binding set was supplied.
            AuthorizationProof authorizationProof = proveAuthorization(authorization, nodes, edges,
                    routes, junctions, alignmentContext,
                    functionBindings == null ? null : functionBindings.bindingAtSite(
                                    authorization.sign().siteId()).orElse(null),
                    limits, receipt);
            if (authorizationProof.failure() != PhysicalSignTopologyFailure.NONE) {
                return reject(authorizationProof.failure(), authorizationProof.detail(), receipt);
            }
            // Only proof roots enter the aggregate, so any input that changes one proof changes
            // the aggregate root.
            aggregate.put(authorizationProof.rootSha256());
            receipt.verifiedAuthorizations++;
        }

        // Returns null on success and a rejection result otherwise. It runs after all physical
        // proofs, so replay work is spent only on input that passed everything else.
        PhysicalSignTopologyVerificationResult routeProof = validateTargetsAndReplay(
                authorizations, logicalSignPlan, graph, nodes, edges, functionBindings, limits, receipt);
        if (routeProof != null) return routeProof;
        // Every target was examined during the replay checks, so the submitted total is recorded
        // as verified.
        receipt.targetsVerified = submittedTargets;
        PhysicalSignTopologyReceipt frozenReceipt = receipt.freeze();
        // Hashed over the root-sorted junction plans, so the root does not depend on the order in
        // which they were supplied.
        String junctionPlanSetRootSha256 = junctionPlanSetRoot(junctionPlans);
        // The capability binds together the physical set roots, the graph and engineering roots,
        // the function-binding root, the junction plan set root, the logical plan digest, the
        // chunk root and the authorization aggregate, along with counts, limits and the frozen
        // receipt.
        VerifiedPhysicalSignTopology capability = VerifiedPhysicalSignTopology.issue(
                TOPOLOGY_ISSUE_PROOF, physicalSetBinding.setRootSha256(),
                physicalSetBinding.topologyReferenceSetRootSha256(),
                graph.deterministicDigest(), engineering.engineeringRoot(),
                receipt.roadFunctionSignBinding, junctionPlanSetRootSha256,
                logicalSignPlan.deterministicDigest(), chunks.rootSha256(), aggregate.finish(),
                authorizations.size(), submittedTargets, receipt.chunksBound, limits, frozenReceipt);
        return new PhysicalSignTopologyVerificationResult(Optional.of(capability),
                PhysicalSignTopologyFailure.NONE, "", frozenReceipt);
    }

    /** Highway Gantry purposes and overhead-gantry mounts must carry an exact road-function binding. */
    private static boolean requiresFunctionBinding(
            PhysicalSignPlacementAuthorization authorization) {
        // Either condition alone is enough, so a gantry-purpose sign on another mount still needs
        // a binding.
        return authorization.purpose() == PhysicalSignPurpose.HIGHWAY_GANTRY
                || authorization.sign().mount() == SignMount.OVERHEAD_GANTRY;
    }

    /** A lier ne choisit rien : la classe de sortie et le type de panneau sont recalcules. */
    private static boolean exactFunctionBinding(
            RoadFunctionSignBinding binding,
            PhysicalSignPlacementAuthorization authorization,
            Map<String, RoadEdge> edges,
            SparseRoadGraph graph,
            EngineeredRoadNetwork engineering,
            RoadFunctionSignBindingSet bindingSet) {
        // A missing binding at the site fails, since a binding set exists and every authorization
        // must be covered.
        if (binding == null) {
            return false;
        }
        PlannedSign sign = authorization.sign();
        // The approach edge is taken from the graph index, so the binding's requested class is
        // compared with the graph's own edge class.
        RoadEdge approach = edges.get(sign.approachEdgeId());
        // Each provenance root must match the verified graph, the engineering and the binding set,
        // and the classes and purpose must match the approach edge, the sign and the
        // authorization.
        if (approach == null || !binding.graphRootSha256().equals(graph.deterministicDigest())
                || !binding.engineeringRootSha256().equals(engineering.engineeringRoot())
                || !binding.roadFunctionPlanRootSha256().equals(
                        bindingSet.roadFunctionPlanRootSha256())
                || binding.routeRevision() != bindingSet.routeRevision()
                || binding.requestedRoadClass() != approach.roadClass()
                || binding.effectiveRoadClass() != sign.roadClass()
                || binding.purpose() != authorization.purpose()) {
            return false;
        }
        // Destination ids are sorted before the expected site is built, so the binding's site must
        // list them in sorted order whatever the sign's target order is.
        List<String> destinationIds = sign.targets().stream()
                .map(SignTarget::destinationNodeId).sorted().toList();
        SignSite expectedSite;
        try {
            // A sign whose fields SignSite rejects with IllegalArgumentException cannot have a
            // matching binding, so the check answers false instead of throwing.
            expectedSite = new SignSite(sign.siteId(), sign.junctionNodeId(), sign.approachEdgeId(),
                    sign.mount(), destinationIds);
        } catch (IllegalArgumentException e) {
            return false;
        }
        // The site must match exactly as recomputed, and the BRIDGE_APPROACH variant is never
        // accepted for an authorization.
        if (!binding.site().equals(expectedSite)
                || binding.variant() == DirectionalSignVariant.BRIDGE_APPROACH) {
            return false;
        }
        // Biome labels decide the variant. DESTINATION_BIOME needs every target to carry one, so
        // two targets with only one biome name fail; any other variant needs no target to carry
        // one.
        boolean biomes = sign.targets().stream()
                .anyMatch(target -> target.biomeDisplayName().isPresent());
        if (binding.variant() == DirectionalSignVariant.DESTINATION_BIOME) {
            if (!biomes || sign.targets().stream().anyMatch(
                    target -> target.biomeDisplayName().isEmpty())) {
                return false;
            }
        } else if (biomes) {
            return false;
        }
        // For gantries the binding must be interregional highway with gantry purpose and the sign
        // must hang on an overhead gantry. Purposes were already matched, so an overhead mount
        // with a non-gantry purpose fails, as does a gantry purpose on another mount.
        boolean gantry = sign.mount() == SignMount.OVERHEAD_GANTRY
                || authorization.purpose() == PhysicalSignPurpose.HIGHWAY_GANTRY;
        return !gantry || binding.function() == RoadFunction.INTERREGIONAL_HIGHWAY
                && binding.purpose() == PhysicalSignPurpose.HIGHWAY_GANTRY
                && sign.mount() == SignMount.OVERHEAD_GANTRY;
    }

    private static PhysicalSignTopologyVerificationResult validateTargetsAndReplay(
            List<PhysicalSignPlacementAuthorization> authorizations, SignPlan logicalSignPlan,
            SparseRoadGraph graph, Map<String, RoadNode> nodes, Map<String, RoadEdge> edges,
            RoadFunctionSignBindingSet functionBindings,
            PhysicalSignTopologyLimits limits, MutableReceipt receipt) {
        // Destinations are keyed by node id in a sorted map, so the replay receives them in
        // node-id order with one description per node.
        TreeMap<String, NamedDestination> namedDestinations = new TreeMap<>();
        List<SignSite> replaySites = new ArrayList<>();
        // Starts at 1, so the replay limit stays positive even if every sign has no targets.
        int maxTargetsPerSign = 1;
        int totalTargets = 0;
        for (PhysicalSignPlacementAuthorization authorization : authorizations) {
            PlannedSign sign = authorization.sign();
            // addExact makes an int overflow of the total throw rather than wrap.
            totalTargets = Math.addExact(totalTargets, sign.targets().size());
            // proveAuthorization has already refused signs whose junction node is missing, so the
            // null check below only guards this lookup.
            RoadNode junction = nodes.get(sign.junctionNodeId());
            for (SignTarget target : sign.targets()) {
                RoadNode destination = nodes.get(target.destinationNodeId());
                if (destination == null) {
                    return reject(PhysicalSignTopologyFailure.TARGET_NODE_MISSING,
                            target.destinationNodeId(), receipt);
                }
                // Targets must lie in the sign's own dimension.
                if (!sign.dimension().equals(destination.dimension())) {
                    return reject(PhysicalSignTopologyFailure.TARGET_DIMENSION_MISMATCH,
                            target.destinationNodeId(), receipt);
                }
                RoadEdge next = edges.get(target.nextEdgeId());
                if (next == null) {
                    return reject(PhysicalSignTopologyFailure.TARGET_NEXT_EDGE_MISSING,
                            target.nextEdgeId(), receipt);
                }
                // The next edge must touch the sign's junction node, as either its first or its
                // second node.
                if (junction == null || !incident(next, junction.id())) {
                    return reject(PhysicalSignTopologyFailure.TARGET_NEXT_EDGE_NOT_AT_JUNCTION,
                            target.nextEdgeId(), receipt);
                }
                NamedDestination candidate = new NamedDestination(target.destinationNodeId(),
                        target.destinationDisplayName(), target.biomeDisplayName());
                // Signs naming the same destination node must agree on its display name and biome;
                // the first description takes the map slot, and any different later one is
                // refused.
                NamedDestination previous = namedDestinations.putIfAbsent(candidate.nodeId(), candidate);
                if (previous != null && !previous.equals(candidate)) {
                    return reject(PhysicalSignTopologyFailure.LOGICAL_SIGN_ROUTE_MISMATCH,
                            "conflicting destination name " + candidate.nodeId(), receipt);
                }
            }
            maxTargetsPerSign = Math.max(maxTargetsPerSign, sign.targets().size());
            // Replay sites keep destination ids in the sign's own target order.
            replaySites.add(new SignSite(sign.siteId(), sign.junctionNodeId(), sign.approachEdgeId(),
                    sign.mount(), sign.targets().stream().map(SignTarget::destinationNodeId).toList()));
        }
        // With no authorizations there is nothing to replay; the earlier count check already
        // required the logical plan to hold no signs.
        if (authorizations.isEmpty()) return null;
        // Fixed caps on the replay input apply regardless of the configured limits.
        if (namedDestinations.size() > 16384 || maxTargetsPerSign > 8) {
            return reject(PhysicalSignTopologyFailure.TARGET_BUDGET_EXCEEDED,
                    "logical routing replay input exceeds a hard bound", receipt);
        }
        // Limits are sized to the submitted input, each at least 1: the sign count, the distinct
        // destinations, the widest sign and the total targets, while the search bounds come from
        // the topology limits. Three signs with 2, 4 and 1 targets over 5 distinct destinations
        // give 3, 5, 4 and 7.
        SignPlanningLimits replayLimits = new SignPlanningLimits(
                Math.max(1, authorizations.size()), Math.max(1, namedDestinations.size()),
                maxTargetsPerSign, limits.maxVisitedNodesPerSign(), limits.maxPathEdgesPerTarget(),
                Math.max(1, totalTargets));
        // Whenever bindings exist, the planner's binding overload is used, so the replay plans
        // from the same bindings matched above.
        SignPlanningResult replay = functionBindings == null
                ? new SignPlanner().plan(graph, namedDestinations.values(), replaySites, replayLimits)
                : new SignPlanner().plan(graph, namedDestinations.values(), functionBindings, replayLimits);
        // The replayed plan must equal the logical plan in both its signs and its digest; the
        // detail is the planner's failure name or a content mismatch.
        if (!replay.successful() || !replay.plan().orElseThrow().signs().equals(logicalSignPlan.signs())
                || !replay.plan().orElseThrow().deterministicDigest().equals(
                logicalSignPlan.deterministicDigest())) {
            return reject(PhysicalSignTopologyFailure.LOGICAL_SIGN_ROUTE_MISMATCH,
                    replay.successful() ? "logical sign content mismatch" : replay.failure().name(), receipt);
        }
        return null;
    }

    /**
     * Proves one authorization and returns its proof root or the first failure. Checks run on the
     * graph first (junction node, approach edge, incidence, dimension, engineered route, classes),
     * then on the request geometry, then on the unique junction, the anchor-to-decision path and
     * the unique junction leg on that path.
     */
    private static AuthorizationProof proveAuthorization(
            PhysicalSignPlacementAuthorization authorization,
            Map<String, RoadNode> nodes, Map<String, RoadEdge> edges,
            Map<String, EngineeredRoute> routes,
            Map<RoadPosition, List<JunctionReference>> junctions,
            AlignmentEvidenceContext alignment, RoadFunctionSignBinding functionBinding,
            PhysicalSignTopologyLimits limits, MutableReceipt receipt) {
        PlannedSign sign = authorization.sign();
        RoadNode junction = nodes.get(sign.junctionNodeId());
        if (junction == null) {
            return AuthorizationProof.failure(PhysicalSignTopologyFailure.DECISION_POINT_MISMATCH,
                    "missing graph junction " + sign.junctionNodeId());
        }
        RoadEdge approach = edges.get(sign.approachEdgeId());
        if (approach == null) {
            return AuthorizationProof.failure(PhysicalSignTopologyFailure.APPROACH_EDGE_MISSING,
                    sign.approachEdgeId());
        }
        if (!incident(approach, junction.id())) {
            return AuthorizationProof.failure(
                    PhysicalSignTopologyFailure.APPROACH_EDGE_NOT_INCIDENT, sign.id());
        }
        if (!approach.dimension().equals(sign.dimension()) || !junction.dimension().equals(sign.dimension())) {
            return AuthorizationProof.failure(PhysicalSignTopologyFailure.DIMENSION_MISMATCH, sign.id());
        }
        // Engineered routes are keyed by edge id, so the approach edge's own route is used.
        EngineeredRoute route = routes.get(approach.id());
        if (route == null) {
            return AuthorizationProof.failure(
                    PhysicalSignTopologyFailure.ENGINEERED_ROUTE_MISSING, approach.id());
        }
        // Class chain: the graph edge carries the route's requested class, and the sign must carry
        // the effective class the route was engineered to.
        if (approach.roadClass() != route.requestedRoadClass()
                || route.effectiveRoadClass() != sign.roadClass()) {
            return AuthorizationProof.failure(PhysicalSignTopologyFailure.ROAD_CLASS_MISMATCH, sign.id());
        }
        PhysicalSignPlacementRequest request = authorization.sourceRequest();
        // The request's decision point must be the junction node's exact position.
        if (!request.decisionPoint().equals(junction.position())) {
            return AuthorizationProof.failure(PhysicalSignTopologyFailure.DECISION_POINT_MISMATCH, sign.id());
        }
        // A pure geometric check, run before any junction or alignment lookup.
        if (!directLeadMatches(request)) {
            return AuthorizationProof.failure(PhysicalSignTopologyFailure.DIRECTION_OR_LEAD_MISMATCH, sign.id());
        }
        // Junctions are looked up by the decision point, which was just shown to equal the
        // junction node's position.
        List<JunctionReference> matchingJunctions = junctions.getOrDefault(request.decisionPoint(), List.of());
        if (matchingJunctions.isEmpty()) {
            return AuthorizationProof.failure(PhysicalSignTopologyFailure.JUNCTION_MISSING, sign.id());
        }
        if (matchingJunctions.size() != 1) {
            return AuthorizationProof.failure(PhysicalSignTopologyFailure.JUNCTION_AMBIGUOUS, sign.id());
        }
        JunctionReference junctionReference = matchingJunctions.getFirst();
        PlannedJunction plannedJunction = junctionReference.junction();
        if (!plannedJunction.dimension().equals(sign.dimension())) {
            return AuthorizationProof.failure(PhysicalSignTopologyFailure.DIMENSION_MISMATCH, sign.id());
        }
        // The path proof depends only on whether an alignment was supplied; without one, the
        // engineered route must span exactly from the anchor to the decision point.
        StationPathProof pathProof = alignment == null
                ? proveGraphEndpointPath(request, approach, junction, nodes, route)
                : proveAlignedPath(request, route, alignment, limits, receipt);
        if (pathProof.failure() != PhysicalSignTopologyFailure.NONE) {
            return AuthorizationProof.failure(pathProof.failure(), pathProof.detail());
        }

        List<LegPathProof> matchingLegs = new ArrayList<>();
        for (JunctionLeg leg : plannedJunction.legs()) {
            // Only legs that belong to the approach route are considered.
            if (!leg.routeId().equals(approach.id())) continue;
            // A leg of the approach route with a wrong class or dimension, or without continuous
            // geometry and verified clearances, fails the sign even when that leg is off the lead.
            if (leg.roadClass() != sign.roadClass()
                    || !leg.boundary().dimension().equals(sign.dimension())) {
                return AuthorizationProof.failure(PhysicalSignTopologyFailure.JUNCTION_ROUTE_MISMATCH,
                        sign.id());
            }
            if (!leg.geometryContinuous() || !leg.vehicleClearanceVerified()
                    || !leg.pedestrianClearanceVerified()) {
                return AuthorizationProof.failure(PhysicalSignTopologyFailure.JUNCTION_ROUTE_MISMATCH,
                        sign.id());
            }
            // Legs off the straight lead are skipped rather than refused.
            if (!positionOnDirectLead(request, leg.boundary())) continue;
            int approachSegmentOrdinal = -1;
            String legStationRootSha256 = "NONE";
            // With an alignment, the leg boundary must also be a station on the proven path;
            // without one, the segment ordinal stays -1 and the leg root NONE.
            if (alignment != null) {
                LegAlignmentProof legAlignment = proveAlignedLeg(leg, route, pathProof, alignment);
                if (legAlignment.failure() != PhysicalSignTopologyFailure.NONE) {
                    return AuthorizationProof.failure(
                            legAlignment.failure(), legAlignment.detail());
                }
                approachSegmentOrdinal = legAlignment.approachSegmentOrdinal();
                legStationRootSha256 = legAlignment.rootSha256();
            }
            matchingLegs.add(new LegPathProof(pathProof.anchorOrdinal(), pathProof.decisionOrdinal(),
                    leg, approachSegmentOrdinal, legStationRootSha256));
        }
        if (matchingLegs.isEmpty()) {
            return AuthorizationProof.failure(PhysicalSignTopologyFailure.JUNCTION_LEG_MISSING,
                    sign.id());
        }
        // At most one leg of the approach route may lie on the lead; with two, the sign's leg
        // would be undetermined.
        if (matchingLegs.size() != 1) {
            return AuthorizationProof.failure(PhysicalSignTopologyFailure.JUNCTION_LEG_AMBIGUOUS,
                    sign.id());
        }
        LegPathProof legPath = matchingLegs.getFirst();
        JunctionLeg leg = legPath.leg();
        // Both the decision point and the leg boundary need a ROAD_SURFACE write by this very
        // junction in its owning plan.
        if (!hasJunctionSurface(junctionReference, request.decisionPoint(), JunctionWriteRole.ROAD_SURFACE)
                || !hasJunctionSurface(junctionReference, leg.boundary(), JunctionWriteRole.ROAD_SURFACE)) {
            return AuthorizationProof.failure(
                    PhysicalSignTopologyFailure.JUNCTION_CHUNK_BINDING_MISMATCH, sign.id());
        }

        // Targets are hashed in the sign's own order, with their count first.
        CanonicalSha256 targetSha = new CanonicalSha256(
                "dtc-road-network:physical-sign-bound-targets:v1").put(sign.targets().size());
        sign.targets().forEach(target -> targetSha.put(target.canonicalToken()));
        CanonicalSha256 chunkSha = new CanonicalSha256(
                "dtc-road-network:physical-sign-authorization-chunks:v1");
        // The TreeSet removes repeats and sorts the structure cells' chunks, so cells in chunks A,
        // B, A hash as count 2 followed by each distinct chunk once in ChunkKey order, whatever
        // the cell order.
        TreeSet<ChunkKey> chunks = new TreeSet<>();
        authorization.geometry().structureCells().forEach(cell -> chunks.add(cell.chunk()));
        chunkSha.put(chunks.size());
        chunks.forEach(chunk -> chunkSha.put(chunk.x()).put(chunk.z()));

        // Binds the authorization's own and cross-binding roots, the function binding root, the
        // sign, purpose, approach edge, route decision digest, junction, leg and path roots, the
        // aligned segment ordinal, the leg station root, the anchor, the decision point, the
        // direction, the targets and the chunks, so changing any of them changes the root
        // aggregated by verifyInternal.
        String root = new CanonicalSha256(
                "dtc-road-network:physical-sign-authorization-topology-binding:v3")
                .put(authorization.rootSha256())
                .put(authorization.requiredTopologyCrossBindingRootSha256())
                .put(functionBinding == null ? "NONE" : functionBinding.rootSha256())
                .put(sign.canonicalToken())
                .put(request.purpose().name()).put(approach.canonicalToken())
                .put(route.decisionDigest()).put(plannedJunction.rootSha256())
                .put(leg.rootSha256()).put(pathProof.rootSha256())
                .put(legPath.approachSegmentOrdinal()).put(legPath.legStationRootSha256())
                .put(request.anchor().canonicalToken())
                .put(request.decisionPoint().canonicalToken())
                .put(request.travelDirection().name()).put(targetSha.finish())
                .put(chunkSha.finish()).finish();
        return AuthorizationProof.success(root);
    }

    /**
     * Checks that each plan's declared chunk keys and per-chunk slices are exactly what its
     * authorizations' structure cells imply, and that no cell is written twice across all plans.
     * Returns a hash over every plan's chunk slices.
     */
    private static ChunkValidation validatePhysicalChunks(List<PhysicalSignPlacementPlan> plans,
                                                          PhysicalSignTopologyLimits limits,
                                                          MutableReceipt receipt) {
        // Shared across plans, so two plans writing the same cell fail, not only two signs within
        // one plan.
        Set<RoadPosition> globalCells = new HashSet<>();
        TreeSet<String> uniqueChunks = new TreeSet<>();
        List<PhysicalChunkReference> chunkReferences = new ArrayList<>();
        for (PhysicalSignPlacementPlan plan : plans) {
            // Within each plan, cells are grouped by chunk in a sorted map whose key set is
            // compared with the plan's declared chunk keys.
            TreeMap<ChunkKey, List<PhysicalSignCellPlacement>> expectedChunks = new TreeMap<>();
            for (PhysicalSignPlacementAuthorization authorization : plan.authorizations()) for (
                    SignStructureCell cell : authorization.geometry().structureCells()) {
                if (!globalCells.add(cell.position())) return ChunkValidation.failure(
                        PhysicalSignTopologyFailure.OVERLAPPING_PHYSICAL_WRITE,
                        cell.position().canonicalToken());
                expectedChunks.computeIfAbsent(cell.chunk(), ignored -> new ArrayList<>())
                        .add(new PhysicalSignCellPlacement(authorization.sign().id(),
                                authorization.purpose(), cell));
            }
            // Set equality, so a declared chunk with no cells and a cell chunk that is not
            // declared both fail.
            if (!plan.chunkKeys().equals(expectedChunks.navigableKeySet())) {
                return ChunkValidation.failure(PhysicalSignTopologyFailure.PHYSICAL_CHUNK_BINDING_MISMATCH,
                        plan.rootSha256());
            }
            for (Map.Entry<ChunkKey, List<PhysicalSignCellPlacement>> expected : expectedChunks.entrySet()) {
                // Slice placements are compared with the sorted expected list, so a slice must
                // hold its placements in sorted order.
                List<PhysicalSignCellPlacement> placements = expected.getValue().stream().sorted().toList();
                PhysicalSignChunkSlice slice = plan.sliceForChunk(expected.getKey()).orElse(null);
                if (slice == null || !slice.placements().equals(placements)) {
                    return ChunkValidation.failure(
                            PhysicalSignTopologyFailure.PHYSICAL_CHUNK_BINDING_MISMATCH,
                            plan.rootSha256());
                }
                // Budgeted across all plans, before the counter grows.
                if (!addWithin(receipt.chunkPlacementsChecked, placements.size(),
                        limits.maxChunkPlacements())) return ChunkValidation.failure(
                        PhysicalSignTopologyFailure.CHUNK_BUDGET_EXCEEDED,
                        "physical chunk placement count");
                receipt.chunkPlacementsChecked += placements.size();
                // Distinct chunks across all plans, keyed by dimension and coordinates with a NUL
                // separator; a chunk used by two plans counts once in chunksBound but yields two
                // references.
                uniqueChunks.add(slice.dimension() + '\0' + expected.getKey().x() + '\0'
                        + expected.getKey().z());
                chunkReferences.add(new PhysicalChunkReference(slice.dimension(), expected.getKey(),
                        slice.rootSha256()));
            }
        }
        receipt.chunksBound = uniqueChunks.size();
        // Sorted by dimension, chunk and slice root, so the chunk-set hash does not depend on plan
        // order.
        chunkReferences.sort(PhysicalChunkReference.ORDER);
        CanonicalSha256 sha = new CanonicalSha256(
                "dtc-road-network:physical-sign-bound-chunk-set:v1").put(chunkReferences.size());
        chunkReferences.forEach(reference -> sha.put(reference.dimension())
                .put(reference.chunk().x()).put(reference.chunk().z()).put(reference.sliceRootSha256()));
        return ChunkValidation.success(sha.finish());
    }

    /** Graph-endpoint proof used without a route alignment: the anchor must be the approach edge's other node. */
    private static StationPathProof proveGraphEndpointPath(
            PhysicalSignPlacementRequest request, RoadEdge approach, RoadNode junction,
            Map<String, RoadNode> nodes, EngineeredRoute route) {
        // The anchor must be the exact position of the approach edge's far node.
        RoadNode opposite = nodes.get(approach.otherNode(junction.id()));
        if (opposite == null || !opposite.position().equals(request.anchor())) {
            return StationPathProof.failure(PhysicalSignTopologyFailure.ANCHOR_NOT_EXACT_GRAPH_ENDPOINT,
                    request.sign().id());
        }
        // The engineered route may run either way, so both orientations of its first start and
        // last end are accepted.
        RoadPosition routeStart = route.segments().getFirst().start();
        RoadPosition routeEnd = route.segments().getLast().end();
        if (!(routeStart.equals(request.anchor()) && routeEnd.equals(request.decisionPoint()))
                && !(routeEnd.equals(request.anchor()) && routeStart.equals(request.decisionPoint()))) {
            return StationPathProof.failure(PhysicalSignTopologyFailure.INTERIOR_STATION_UNPROVABLE,
                    "engineered route endpoints do not match the graph endpoint pair");
        }
        // The literal NONE goes first, ahead of the endpoint nodes, edge and route decision
        // digest.
        String root = new CanonicalSha256("dtc-road-network:physical-sign-graph-endpoint-path:v1")
                .put("NONE").put(opposite.canonicalToken()).put(junction.canonicalToken())
                .put(approach.canonicalToken()).put(route.decisionDigest()).finish();
        // No stations are returned, hence ordinals of -1; proveAlignedLeg runs only when an
        // alignment exists and never sees this empty list.
        return StationPathProof.success(-1, -1, List.of(), root);
    }

    /** Exact path from the local anchor to the approved decision point, checked entirely on the aligned lead. */
    private static StationPathProof proveAlignedPath(PhysicalSignPlacementRequest request,
                                                     EngineeredRoute route,
                                                     AlignmentEvidenceContext alignment,
                                                     PhysicalSignTopologyLimits limits,
                                                     MutableReceipt receipt) {
        // The route must be one the alignment prepared; its root goes into the path hash.
        String routeRootSha256 = alignment.alignment().preparedRouteRootSha256(route.edgeId()).orElse(null);
        if (routeRootSha256 == null) {
            return StationPathProof.failure(PhysicalSignTopologyFailure.ROUTE_ALIGNMENT_MISMATCH,
                    route.edgeId());
        }
        VerifiedRouteAlignment.AlignedStation anchor = alignment.alignment().stationAt(
                route.edgeId(), request.anchor()).orElse(null);
        if (anchor == null) return StationPathProof.failure(
                PhysicalSignTopologyFailure.ALIGNMENT_STATION_MISMATCH,
                "missing aligned anchor " + request.anchor().canonicalToken());
        VerifiedRouteAlignment.AlignedStation decision = alignment.alignment().stationAt(
                route.edgeId(), request.decisionPoint()).orElse(null);
        if (decision == null) return StationPathProof.failure(
                PhysicalSignTopologyFailure.ALIGNMENT_STATION_MISMATCH,
                "missing aligned decision point " + request.decisionPoint().canonicalToken());

        // Station ordinals may run either way relative to travel, so direction is their sign.
        // Anchor ordinal 40 and decision ordinal 32 give direction -1 and 8 steps, which must
        // equal the purpose's reaction lead.
        int direction = Integer.signum(decision.ordinal() - anchor.ordinal());
        int stepCount;
        try {
            // subtractExact throws on int overflow of the ordinal gap, which is turned into a
            // station mismatch.
            stepCount = Math.abs(Math.subtractExact(decision.ordinal(), anchor.ordinal()));
        } catch (ArithmeticException e) {
            return StationPathProof.failure(PhysicalSignTopologyFailure.ALIGNMENT_STATION_MISMATCH,
                    "aligned station ordinal distance overflow");
        }
        // Zero steps would make the anchor the decision point, and a lead of any length other than
        // the purpose's is refused.
        if (direction == 0 || stepCount != request.purpose().reactionLeadBlocks()) {
            return StationPathProof.failure(PhysicalSignTopologyFailure.ALIGNMENT_STATION_MISMATCH,
                    "aligned lead does not match the requested reaction lead");
        }
        // The path hash is prefixed with the alignment root, the prepared route root, the route
        // id, the decision digest and the station count.
        List<VerifiedRouteAlignment.AlignedStation> stations = new ArrayList<>(stepCount + 1);
        CanonicalSha256 pathSha = new CanonicalSha256(
                "dtc-road-network:physical-sign-aligned-station-path:v1")
                .put(alignment.alignment().rootSha256()).put(routeRootSha256)
                .put(route.edgeId()).put(route.decisionDigest()).put(stepCount + 1);
        VerifiedRouteAlignment.AlignedStation previous = null;
        // Walks every station from anchor to decision point inclusive. Index i must have ordinal
        // anchor + direction*i and lie i blocks from the anchor along the travel direction: in the
        // 40-to-32 example, travelling with stepX = 1 from x=100, index 3 expects ordinal 37 at
        // x=103.
        for (int index = 0; index <= stepCount; index++) {
            int expectedOrdinal = Math.addExact(anchor.ordinal(),
                    Math.multiplyExact(direction, index));
            RoadPosition expectedPosition;
            try {
                expectedPosition = new RoadPosition(request.anchor().dimension(),
                        Math.addExact(request.anchor().x(), request.travelDirection().stepX() * index),
                        request.anchor().y(),
                        Math.addExact(request.anchor().z(), request.travelDirection().stepZ() * index));
            } catch (ArithmeticException e) {
                return StationPathProof.failure(PhysicalSignTopologyFailure.ALIGNMENT_STATION_MISMATCH,
                        "aligned lead coordinate overflow");
            }
            // The two ends reuse the stations found by position, the interior ones are fetched by
            // ordinal, and all go through the same validation.
            VerifiedRouteAlignment.AlignedStation station = index == 0 ? anchor
                    : index == stepCount ? decision
                    : alignment.alignment().station(route.edgeId(), expectedOrdinal).orElse(null);
            StationEvidence evidence = alignment.validateStation(route, station, expectedOrdinal,
                    expectedPosition);
            if (evidence.failure() != PhysicalSignTopologyFailure.NONE) {
                return StationPathProof.failure(evidence.failure(), evidence.detail());
            }
            if (previous != null) {
                // Le budget de verifications geometriques est controle avant chaque paire de stations.
                if (receipt.geometryChecks >= limits.maxGeometryChecks()) {
                    return StationPathProof.failure(
                            PhysicalSignTopologyFailure.GEOMETRY_CHECK_BUDGET_EXCEEDED,
                            request.sign().id());
                }
                receipt.geometryChecks += 1L;
                // sharedSegmentOrdinal returns -1 when the pair shares no segment or more than
                // one, so each step must stay on exactly one common segment.
                if (sharedSegmentOrdinal(previous, station) < 0) {
                    return StationPathProof.failure(
                            PhysicalSignTopologyFailure.ALIGNMENT_SEGMENT_BINDING_MISMATCH,
                            route.edgeId() + ':' + expectedOrdinal);
                }
            }
            stations.add(station);
            pathSha.put(station.canonicalToken());
            previous = station;
        }
        // The returned stations are an immutable list in anchor-to-decision order, which
        // proveAlignedLeg searches for the leg boundary.
        return StationPathProof.success(anchor.ordinal(), decision.ordinal(), List.copyOf(stations),
                pathSha.finish());
    }

    /**
     * Finds the leg boundary on the proven station path and binds the leg to the single segment
     * shared by the boundary and the next station toward the decision point.
     */
    private static LegAlignmentProof proveAlignedLeg(JunctionLeg leg,
                                                     EngineeredRoute route,
                                                     StationPathProof path,
                                                     AlignmentEvidenceContext alignment) {
        int boundaryIndex = -1;
        for (int index = 0; index < path.stations().size(); index++) {
            if (path.stations().get(index).position().equals(leg.boundary())) {
                boundaryIndex = index;
                break;
            }
        }
        // The boundary cannot be the last station, because a following station is needed to name
        // the segment leaving it; in a 9-station lead, indexes 0 to 7 qualify.
        if (boundaryIndex < 0 || boundaryIndex >= path.stations().size() - 1) {
            return LegAlignmentProof.failure(PhysicalSignTopologyFailure.ALIGNMENT_STATION_MISMATCH,
                    "junction leg is not an exact station on the aligned lead");
        }
        VerifiedRouteAlignment.AlignedStation boundary = path.stations().get(boundaryIndex);
        VerifiedRouteAlignment.AlignedStation next = path.stations().get(boundaryIndex + 1);
        int segmentOrdinal = sharedSegmentOrdinal(boundary, next);
        // The ordinal must also index a real segment of this route whose route id is the route's
        // edge id.
        if (segmentOrdinal < 0 || !boundary.segmentOrdinals().contains(segmentOrdinal)
                || segmentOrdinal >= route.segments().size()
                || !route.edgeId().equals(route.segments().get(segmentOrdinal).routeId())) {
            return LegAlignmentProof.failure(
                    PhysicalSignTopologyFailure.ALIGNMENT_SEGMENT_BINDING_MISMATCH,
                    leg.routeId());
        }
        String legRoot = new CanonicalSha256(
                "dtc-road-network:physical-sign-aligned-junction-leg:v1")
                .put(alignment.alignment().rootSha256())
                .put(boundary.canonicalToken()).put(next.canonicalToken())
                .put(segmentOrdinal).put(leg.rootSha256()).finish();
        return LegAlignmentProof.success(segmentOrdinal, legRoot);
    }

    /**
     * Returns the only segment ordinal both stations list, or -1 when they share none or several:
     * {3,4} with {4,5} gives 4, {3} with {5} gives -1, and {3,4} with {3,4} gives -1.
     */
    private static int sharedSegmentOrdinal(VerifiedRouteAlignment.AlignedStation first,
                                            VerifiedRouteAlignment.AlignedStation second) {
        int shared = -1;
        for (int ordinal : first.segmentOrdinals()) {
            if (second.segmentOrdinals().contains(ordinal)) {
                if (shared >= 0) return -1;
                shared = ordinal;
            }
        }
        return shared;
    }

    private static boolean directLeadMatches(PhysicalSignPlacementRequest request) {
        // The anchor must be level with the decision point, lie exactly in the travel direction
        // from it, and be exactly reaction-lead blocks away: with stepZ = 1 and lead 8, anchor
        // z=10 needs the decision point at z=18 with the same x and y.
        return request.anchor().y() == request.decisionPoint().y()
                && directTravelMatches(request.anchor(), request.decisionPoint(), request.travelDirection())
                && horizontalDistance(request.anchor(), request.decisionPoint())
                == request.purpose().reactionLeadBlocks();
    }

    private static boolean positionOnDirectLead(PhysicalSignPlacementRequest request,
                                                RoadPosition position) {
        // Accepts positions from the anchor up to, but not including, the decision point. With
        // anchor x=0, decision x=10, lead 10 and stepX = 1, x=4 passes (4 + 6 = 10), while x=10
        // fails because it is not before the decision point.
        if (position.y() != request.anchor().y()
                || !directTravelMatches(position, request.decisionPoint(), request.travelDirection())) return false;
        if (!position.equals(request.anchor())
                && !directTravelMatches(request.anchor(), position, request.travelDirection())) return false;
        return Math.addExact(horizontalDistance(request.anchor(), position),
                horizontalDistance(position, request.decisionPoint()))
                == request.purpose().reactionLeadBlocks();
    }

    /**
     * True when to is reached from from by moving only along the direction's axis and in its sign;
     * long differences keep extreme int coordinates from overflowing. A direction with stepX 0 is
     * treated as a move along z.
     */
    private static boolean directTravelMatches(RoadPosition from, RoadPosition to,
                                               CardinalDirection direction) {
        if (!from.dimension().equals(to.dimension())) return false;
        long dx = (long) to.x() - from.x();
        long dz = (long) to.z() - from.z();
        if (direction.stepX() == 0) return dx == 0L && dz != 0L && Long.signum(dz) == direction.stepZ();
        return dz == 0L && dx != 0L && Long.signum(dx) == direction.stepX();
    }

    /**
     * Manhattan distance in long; for two points on one axis it equals the straight distance.
     */
    private static long horizontalDistance(RoadPosition first, RoadPosition second) {
        return Math.addExact(Math.abs((long) second.x() - first.x()),
                Math.abs((long) second.z() - first.z()));
    }

    private static boolean hasJunctionSurface(JunctionReference reference,
                                              RoadPosition position,
                                              JunctionWriteRole role) {
        // Only the slice for the chunk containing the position is searched, and the placement must
        // also name that chunk.
        ChunkKey chunk = ChunkKey.containing(position.x(), position.z());
        return reference.plan().sliceForChunk(chunk).stream()
                .flatMap(slice -> slice.placements().stream())
                .anyMatch(placement -> exactJunctionPlacement(
                        placement, reference.junction().encounterId(), position, role, chunk));
    }

    private static boolean exactJunctionPlacement(JunctionWritePlacement placement,
                                                  String encounterId,
                                                  RoadPosition position,
                                                  JunctionWriteRole role,
                                                  ChunkKey chunk) {
        // Matching the encounter id ties the write to this junction rather than to another
        // junction in the same plan.
        return placement.encounterId().equals(encounterId)
                && placement.write().position().equals(position)
                && placement.write().role() == role
                && placement.write().chunk().equals(chunk);
    }

    private static boolean incident(RoadEdge edge, String nodeId) {
        return edge.firstNodeId().equals(nodeId) || edge.secondNodeId().equals(nodeId);
    }

    /**
     * Returns an immutable copy sorted by root hash, or null when the collection reports or yields
     * more than maximum plans or yields a different count than its size; a null element throws.
     */
    private static List<PhysicalSignPlacementPlan> boundedPlans(
            Collection<PhysicalSignPlacementPlan> plans, int maximum) {
        int suppliedSize = plans.size();
        if (suppliedSize > maximum) return null;
        List<PhysicalSignPlacementPlan> snapshot = new ArrayList<>(Math.min(suppliedSize, maximum));
        for (PhysicalSignPlacementPlan plan : plans) {
            // Stops a collection that iterates more elements than its size reported, so the
            // snapshot never grows past maximum.
            if (snapshot.size() >= maximum) return null;
            snapshot.add(Objects.requireNonNull(plan, "physicalPlan"));
        }
        if (snapshot.size() != suppliedSize) return null;
        snapshot.sort(Comparator.comparing(PhysicalSignPlacementPlan::rootSha256));
        return List.copyOf(snapshot);
    }

    /**
     * Same bounded, root-sorted snapshot as boundedPlans, for junction plans.
     */
    private static List<JunctionPlan> boundedJunctionPlans(
            Collection<JunctionPlan> plans, int maximum) {
        int suppliedSize = plans.size();
        if (suppliedSize > maximum) return null;
        List<JunctionPlan> snapshot = new ArrayList<>(Math.min(suppliedSize, maximum));
        for (JunctionPlan plan : plans) {
            if (snapshot.size() >= maximum) return null;
            snapshot.add(Objects.requireNonNull(plan, "junctionPlan"));
        }
        if (snapshot.size() != suppliedSize) return null;
        snapshot.sort(Comparator.comparing(JunctionPlan::rootSha256));
        return List.copyOf(snapshot);
    }

    /**
     * Count first, then each plan root in the sorted order that boundedJunctionPlans produced.
     */
    private static String junctionPlanSetRoot(List<JunctionPlan> plans) {
        CanonicalSha256 sha = new CanonicalSha256(
                "dtc-road-network:physical-sign-bound-junction-plan-set:v1")
                .put(plans.size());
        plans.forEach(plan -> sha.put(plan.rootSha256()));
        return sha.finish();
    }

    /**
     * Tests current + addition <= maximum by subtracting from maximum instead of adding. For
     * example, 90 + 15 against 100 tests 90 <= 85 and fails, and a negative addition always fails.
     */
    private static boolean addWithin(int current, int addition, int maximum) {
        return addition >= 0 && current <= maximum - addition;
    }

    /**
     * Each rejection freezes the receipt at that moment, so its counters show how far verification
     * got.
     */
    private static PhysicalSignTopologyVerificationResult reject(
            PhysicalSignTopologyFailure failure, String detail, MutableReceipt receipt) {
        return new PhysicalSignTopologyVerificationResult(Optional.empty(), failure, detail,
                receipt.freeze());
    }

    /**
     * A junction together with the plan it came from.
     */
    private record JunctionReference(JunctionPlan plan, PlannedJunction junction) {}
    /**
     * A leg matched on the lead, with the path ordinals plus its aligned segment ordinal and leg
     * station root, or -1 and NONE without an alignment.
     */
    private record LegPathProof(int anchorOrdinal, int decisionOrdinal, JunctionLeg leg,
                                int approachSegmentOrdinal, String legStationRootSha256) {}

    /**
     * Outcome of a path proof: a success has failure NONE, and a failure has -1 ordinals, an empty
     * station list and an empty root.
     */
    private record StationPathProof(PhysicalSignTopologyFailure failure, String detail,
                                    int anchorOrdinal, int decisionOrdinal,
                                    List<VerifiedRouteAlignment.AlignedStation> stations,
                                    String rootSha256) {
        private static StationPathProof success(int anchorOrdinal, int decisionOrdinal,
                                                List<VerifiedRouteAlignment.AlignedStation> stations,
                                                String rootSha256) {
            return new StationPathProof(PhysicalSignTopologyFailure.NONE, "",
                    anchorOrdinal, decisionOrdinal, stations, rootSha256);
        }

        private static StationPathProof failure(PhysicalSignTopologyFailure failure, String detail) {
            return new StationPathProof(failure, detail, -1, -1, List.of(), "");
        }
    }

    /**
     * Outcome of binding a leg to an aligned segment; a failure carries ordinal -1 and an empty
     * root.
     */
    private record LegAlignmentProof(PhysicalSignTopologyFailure failure, String detail,
                                     int approachSegmentOrdinal, String rootSha256) {
        private static LegAlignmentProof success(int approachSegmentOrdinal, String rootSha256) {
            return new LegAlignmentProof(PhysicalSignTopologyFailure.NONE, "",
                    approachSegmentOrdinal, rootSha256);
        }

        private static LegAlignmentProof failure(PhysicalSignTopologyFailure failure, String detail) {
            return new LegAlignmentProof(failure, detail, -1, "");
        }
    }

    /**
     * Outcome of one station check, carrying only a failure code and detail.
     */
    private record StationEvidence(PhysicalSignTopologyFailure failure, String detail) {
        private static StationEvidence success() {
            return new StationEvidence(PhysicalSignTopologyFailure.NONE, "");
        }

        private static StationEvidence failure(PhysicalSignTopologyFailure failure, String detail) {
            return new StationEvidence(failure, detail);
        }
    }

    /**
     * Cache key for the stations of one chunk in one dimension.
     */
    private record AlignmentChunkAddress(String dimension, ChunkKey chunk) {}

    /** Valide les stations alignees et garde en cache les entrees deja verifiees par chunk. */
    private static final class AlignmentEvidenceContext {
        private final VerifiedRouteAlignment alignment;
        private final PhysicalSignTopologyLimits limits;
        private final MutableReceipt receipt;
        /**
         * For each chunk address, the set of stations already loaded and checked, so each chunk's
         * entries are read and budgeted once per verification.
         */
        private final Map<AlignmentChunkAddress, Set<VerifiedRouteAlignment.AlignedStation>>
                chunkEntries = new HashMap<>();
        /**
         * For each route id, the cumulative segment end offsets, built on first use by
         * expectedSegmentMembership.
         */
        private final Map<String, long[]> segmentEndsByRoute = new HashMap<>();

        private AlignmentEvidenceContext(VerifiedRouteAlignment alignment,
                                         PhysicalSignTopologyLimits limits,
                                         MutableReceipt receipt) {
            this.alignment = alignment;
            this.limits = limits;
            this.receipt = receipt;
        }

        private VerifiedRouteAlignment alignment() { return alignment; }

        /**
         * Validates one station: counts it against the station budget, requires it to be the
         * route's station at both the expected ordinal and the expected position, checks that it
         * lists exactly the expected segments, and checks that it appears in its chunk's verified
         * station set.
         */
        private StationEvidence validateStation(EngineeredRoute route,
                                                VerifiedRouteAlignment.AlignedStation station,
                                                int expectedOrdinal, RoadPosition expectedPosition) {
            // Checked before counting, so at most maxAlignmentStations stations are validated per
            // verification.
            if (receipt.alignmentStationsChecked >= limits.maxAlignmentStations()) {
                return StationEvidence.failure(
                        PhysicalSignTopologyFailure.ROUTE_ALIGNMENT_BUDGET_EXCEEDED,
                        "aligned station checks exceed the configured bound");
            }
            receipt.alignmentStationsChecked++;
            // The station must be the very record that the alignment returns both by ordinal and
            // by position, so the two lookups agree on it.
            if (station == null || !route.edgeId().equals(station.routeId())
                    || station.ordinal() != expectedOrdinal
                    || !expectedPosition.equals(station.position())
                    || alignment.station(route.edgeId(), expectedOrdinal)
                            .filter(station::equals).isEmpty()
                    || alignment.stationAt(route.edgeId(), expectedPosition)
                            .filter(station::equals).isEmpty()) {
                return StationEvidence.failure(
                        PhysicalSignTopologyFailure.ALIGNMENT_STATION_MISMATCH,
                        route.edgeId() + ':' + expectedOrdinal);
            }
            // Budget verifie avant la comparaison : au plus 2N appartenances de segment.
            List<Integer> expectedSegments = expectedSegmentMembership(route, expectedOrdinal);
            long membershipBudget = 2L * limits.maxAlignmentStations();
            if (receipt.alignmentSegmentMembershipsChecked + (long) station.segmentOrdinals().size()
                    > membershipBudget) {
                return StationEvidence.failure(
                        PhysicalSignTopologyFailure.ROUTE_ALIGNMENT_BUDGET_EXCEEDED,
                        "alignment segment-membership checks exceed the configured bound");
            }
            receipt.alignmentSegmentMembershipsChecked += station.segmentOrdinals().size();
            // A null membership (ordinal out of range or segment lengths inconsistent) fails in
            // the same way as a mismatching list.
            if (expectedSegments == null || !station.segmentOrdinals().equals(expectedSegments)) {
                return StationEvidence.failure(
                        PhysicalSignTopologyFailure.ALIGNMENT_SEGMENT_BINDING_MISMATCH,
                        route.edgeId() + ':' + expectedOrdinal);
            }
            return validateChunkBinding(station);
        }

        /** Segments attendus pour un ordinal : deux sur une frontiere de segment, sinon un seul. */
        private List<Integer> expectedSegmentMembership(EngineeredRoute route, int ordinal) {
            // Refuses negative ordinals and routes whose length does not fit below
            // Integer.MAX_VALUE, which keeps ordinals and offsets within int range.
            if (ordinal < 0 || route.actualLengthBlocks() >= Integer.MAX_VALUE) return null;
            long[] endpoints = segmentEndsByRoute.get(route.edgeId());
            if (endpoints == null) {
                // endpoints[i] is the running total of segment lengths through segment i; lengths
                // 5, 3, 4 give [5, 8, 12].
                endpoints = new long[route.segments().size()];
                long start = 0L;
                try {
                    for (int index = 0; index < route.segments().size(); index++) {
                        start = Math.addExact(start, route.segments().get(index).lengthBlocks());
                        endpoints[index] = start;
                    }
                } catch (ArithmeticException e) {
                    return null;
                }
                // Segment lengths must add up to the route's actual length, or no membership is
                // computed; only a consistent table is cached.
                if (start != route.actualLengthBlocks()) return null;
                segmentEndsByRoute.put(route.edgeId(), endpoints);
            }
            int low = 0;
            int high = endpoints.length;
            // Binary search for the first segment whose end offset is at least the ordinal. With
            // [5, 8, 12], ordinal 0 gives [0]; ordinal 5 is an end with a following segment and
            // gives [0, 1]; ordinal 6 gives [1]; ordinal 12 gives [2]; ordinal 13 reaches low 3
            // and gives null.
            while (low < high) {
                int center = (low + high) >>> 1;
                if (endpoints[center] < ordinal) low = center + 1;
                else high = center;
            }
            if (low >= endpoints.length) return null;
            if (endpoints[low] == ordinal && low + 1 < endpoints.length) {
                return List.of(low, low + 1);
            }
            return List.of(low);
        }

        /**
         * Checks that the station is listed among its chunk's alignment entries. The first use of
         * a chunk loads every entry there, budgets them, and checks that each lies in that chunk,
         * resolves to itself by ordinal and by position, and appears only once.
         */
        private StationEvidence validateChunkBinding(VerifiedRouteAlignment.AlignedStation station) {
            AlignmentChunkAddress address = new AlignmentChunkAddress(
                    station.position().dimension(), station.chunk());
            Set<VerifiedRouteAlignment.AlignedStation> bound = chunkEntries.get(address);
            if (bound == null) {
                List<VerifiedRouteAlignment.AlignedStation> entries =
                        alignment.stationsInChunk(address.dimension(), address.chunk());
                // The chunk's whole entry count is budgeted before any entry is examined.
                if (!addWithin(receipt.alignmentChunkEntriesChecked, entries.size(),
                        limits.maxAlignmentStations())) {
                    return StationEvidence.failure(
                            PhysicalSignTopologyFailure.ROUTE_ALIGNMENT_BUDGET_EXCEEDED,
                            "alignment chunk checks exceed the configured bound");
                }
                Set<VerifiedRouteAlignment.AlignedStation> seen = new HashSet<>();
                for (VerifiedRouteAlignment.AlignedStation entry : entries) {
                    receipt.alignmentChunkEntriesChecked++;
                    if (!entry.position().dimension().equals(address.dimension())
                            || !entry.chunk().equals(address.chunk())
                            || alignment.station(entry.routeId(), entry.ordinal())
                                    .filter(entry::equals).isEmpty()
                            || alignment.stationAt(entry.routeId(), entry.position())
                                    .filter(entry::equals).isEmpty()
                            || !seen.add(entry)) {
                        return StationEvidence.failure(
                                PhysicalSignTopologyFailure.ALIGNMENT_CHUNK_BINDING_MISMATCH,
                                entry.canonicalToken());
                    }
                }
                // A chunk is cached only after every one of its entries has passed.
                bound = Set.copyOf(seen);
                chunkEntries.put(address, bound);
            }
            if (!bound.contains(station)) {
                return StationEvidence.failure(
                        PhysicalSignTopologyFailure.ALIGNMENT_CHUNK_BINDING_MISMATCH,
                        station.canonicalToken());
            }
            return StationEvidence.success();
        }
    }

    /**
     * Outcome of one authorization proof; a failure carries an empty root.
     */
    private record AuthorizationProof(PhysicalSignTopologyFailure failure, String detail,
                                      String rootSha256) {
        private static AuthorizationProof success(String rootSha256) {
            return new AuthorizationProof(PhysicalSignTopologyFailure.NONE, "", rootSha256);
        }

        private static AuthorizationProof failure(PhysicalSignTopologyFailure failure, String detail) {
            return new AuthorizationProof(failure, detail, "");
        }
    }

    /**
     * Outcome of chunk validation; a failure carries an empty root.
     */
    private record ChunkValidation(PhysicalSignTopologyFailure failure, String detail,
                                   String rootSha256) {
        private static ChunkValidation success(String rootSha256) {
            return new ChunkValidation(PhysicalSignTopologyFailure.NONE, "", rootSha256);
        }

        private static ChunkValidation failure(PhysicalSignTopologyFailure failure, String detail) {
            return new ChunkValidation(failure, detail, "");
        }
    }

    /**
     * One chunk slice of one plan, ordered by dimension, chunk and slice root for the chunk-set
     * hash.
     */
    private record PhysicalChunkReference(String dimension, ChunkKey chunk,
                                          String sliceRootSha256) {
        private static final Comparator<PhysicalChunkReference> ORDER =
                Comparator.comparing(PhysicalChunkReference::dimension)
                        .thenComparing(PhysicalChunkReference::chunk)
                        .thenComparing(PhysicalChunkReference::sliceRootSha256);
    }

    /**
     * Counters filled in as verification proceeds; freeze copies them into a
     * PhysicalSignTopologyReceipt for rejections and for the issued capability alike.
     */
    private static final class MutableReceipt {
        private String routeAlignmentBinding = "NONE";
        private String roadFunctionSignBinding = "NONE";
        private int physicalPlans;
        private int submittedAuthorizations;
        private int verifiedAuthorizations;
        private int logicalSigns;
        private int targetsVerified;
        private int graphNodesIndexed;
        private int graphEdgesIndexed;
        private int engineeredRoutesIndexed;
        private int routeSegmentsIndexed;
        private int alignmentStationsAvailable;
        private int alignmentStationsChecked;
        private int alignmentSegmentMembershipsChecked;
        private int alignmentChunkEntriesChecked;
        private int junctionPlans;
        private int junctionsIndexed;
        private int junctionLegsIndexed;
        private int junctionWritesIndexed;
        private int chunkPlacementsChecked;
        private int chunksBound;
        private long geometryChecks;

        /**
         * Copies every counter at call time, so later changes to this receipt do not alter an
         * already returned result.
         */
        private PhysicalSignTopologyReceipt freeze() {
            return new PhysicalSignTopologyReceipt(routeAlignmentBinding,
                    roadFunctionSignBinding,
                    physicalPlans, submittedAuthorizations, verifiedAuthorizations, logicalSigns,
                    targetsVerified, graphNodesIndexed, graphEdgesIndexed, engineeredRoutesIndexed,
                    routeSegmentsIndexed, alignmentStationsAvailable, alignmentStationsChecked,
                    alignmentSegmentMembershipsChecked, alignmentChunkEntriesChecked,
                    junctionPlans,
                    junctionsIndexed, junctionLegsIndexed, junctionWritesIndexed,
                    chunkPlacementsChecked, chunksBound, geometryChecks);
        }
    }
}
