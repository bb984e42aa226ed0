/*
 * Checks that each selected viewpoint in a decoded viewpoint plan set is bound one-to-one to a
 * caller-supplied topology reference, a pedestrian access plan, an optional vehicle access plan,
 * and a node, edge and engineered route of the road graph. On success it issues a
 * VerifiedViewpointTopology carrying digests of the reference set, the per-selection bindings and
 * the bound chunks. verifyInternal first compares pinned artifact digests and size budgets, then
 * builds access and graph indexes, then runs proveBinding for each selection in candidate-id
 * order. One MutableReceipt counts the work done across all steps and is frozen into the result
 * whether it is a rejection or a success.
 */
package com.ixnovik.roadnetwork.viewpoint;

import com.ixnovik.roadnetwork.access.AccessAuthorization;
import com.ixnovik.roadnetwork.access.AccessAuthorization.BlockPosition;
import com.ixnovik.roadnetwork.access.DecodedAccessPlanSet;
import com.ixnovik.roadnetwork.access.RampPlanner;
import com.ixnovik.roadnetwork.access.StairPlanner;
import com.ixnovik.roadnetwork.alignment.VerifiedRouteAlignment;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.planning.EngineeredRoadNetwork;
import com.ixnovik.roadnetwork.planning.EngineeredRoute;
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
import java.util.TreeSet;

/**
 * Holds no instance fields; all per-call state lives in locals and the MutableReceipt, so one
 * instance can serve repeated calls.
 */
public final class ViewpointTopologyVerifier {
    /**
     * Token handed to VerifiedViewpointTopology.issue; TopologyIssueProof has a private
     * constructor, so only code inside this class can create one.
     */
    private static final TopologyIssueProof TOPOLOGY_ISSUE_PROOF = new TopologyIssueProof();
    /**
     * Orders positions by x, then y, then z, for example (1,9,0) before (2,0,0). Every digest over
     * a position set sorts with it first, so hashes do not depend on HashSet iteration order.
     */
    private static final Comparator<AccessAuthorization.BlockPosition> POSITION_ORDER =
            Comparator.comparingInt(AccessAuthorization.BlockPosition::x)
            .thenComparingInt(AccessAuthorization.BlockPosition::y)
            .thenComparingInt(AccessAuthorization.BlockPosition::z);

    /**
     * Passes a null alignment, so any binding whose road end is not an exact graph node later
     * fails in proveAlignedEndpoint with INTERIOR_STATION_UNPROVABLE.
     */
    public ViewpointTopologyVerificationResult verify(
            DecodedViewpointPlanSet viewpoints,
            DecodedAccessPlanSet accesses,
            SparseRoadGraph graph,
            EngineeredRoadNetwork engineering,
            Collection<ViewpointTopologyReference> inputReferences,
            ViewpointTopologyArtifactRoots expectedArtifacts,
            ViewpointTopologyLimits limits
    ) {
        return verifyInternal(viewpoints, accesses, graph, engineering, inputReferences,
                expectedArtifacts, limits, null);
    }

    /**
     * Same checks, but bindings may also attach at interior roadside stations proven by the
     * alignment, which must be non-null here.
     */
    public ViewpointTopologyVerificationResult verify(
            DecodedViewpointPlanSet viewpoints,
            DecodedAccessPlanSet accesses,
            SparseRoadGraph graph,
            EngineeredRoadNetwork engineering,
            Collection<ViewpointTopologyReference> inputReferences,
            ViewpointTopologyArtifactRoots expectedArtifacts,
            VerifiedRouteAlignment routeAlignment,
            ViewpointTopologyLimits limits
    ) {
        Objects.requireNonNull(routeAlignment, "routeAlignment");
        return verifyInternal(viewpoints, accesses, graph, engineering, inputReferences,
                expectedArtifacts, limits, routeAlignment);
    }

    /**
     * Order matters: identity and budget checks run before any indexing or iteration, so oversized
     * or mismatched input is rejected before the costly work. Each failure returns at once through
     * reject with the receipt as filled so far.
     */
    private ViewpointTopologyVerificationResult verifyInternal(
            DecodedViewpointPlanSet viewpoints,
            DecodedAccessPlanSet accesses,
            SparseRoadGraph graph,
            EngineeredRoadNetwork engineering,
            Collection<ViewpointTopologyReference> inputReferences,
            ViewpointTopologyArtifactRoots expectedArtifacts,
            ViewpointTopologyLimits limits,
            VerifiedRouteAlignment routeAlignment
    ) {
        Objects.requireNonNull(viewpoints, "viewpoints");
        Objects.requireNonNull(accesses, "accesses");
        Objects.requireNonNull(graph, "graph");
        Objects.requireNonNull(engineering, "engineering");
        Objects.requireNonNull(inputReferences, "inputReferences");
        Objects.requireNonNull(expectedArtifacts, "expectedArtifacts");
        Objects.requireNonNull(limits, "limits");
        // The declared counts are copied into the receipt before any check, so even the earliest
        // rejection reports how large the submitted set was.
        MutableReceipt receipt = new MutableReceipt();
        receipt.viewpointPlans = viewpoints.planCount();
        receipt.candidates = viewpoints.totalCandidateCount();
        receipt.submittedSelections = viewpoints.totalSelectionCount();

        // All four pinned identities must match: the logical set root and the artifact byte
        // digest, for both viewpoints and accesses.
        if (!expectedArtifacts.viewpointSetRootSha256().equals(viewpoints.setRootSha256())
                || !expectedArtifacts.viewpointArtifactSha256().equals(viewpoints.artifactSha256())
                || !expectedArtifacts.accessSetRootSha256().equals(accesses.setRootSha256())
                || !expectedArtifacts.accessArtifactSha256().equals(accesses.artifactSha256())) {
            return reject(ViewpointTopologyFailure.ARTIFACT_ROOT_MISMATCH,
                    "decoded logical or byte identity differs from the pinned identity", receipt);
        }
        // Bounds are checked against the decoded totals before anything is iterated.
        if (viewpoints.planCount() > limits.maxViewpointPlans()
                || viewpoints.totalCandidateCount() > limits.maxCandidates()
                || viewpoints.totalSelectionCount() > limits.maxSelections()
                || viewpoints.totalPlatformCellCount() > limits.maxPlatformCells()
                || viewpoints.totalPlatformChunkCount() > limits.maxChunks()) {
            return reject(ViewpointTopologyFailure.VIEWPOINT_BUDGET_EXCEEDED,
                    "decoded viewpoint set exceeds a configured bound", receipt);
        }
        if (accesses.planCount() > limits.maxAccessPlans()
                || accesses.totalCellCount() > limits.maxAccessCells()) {
            return reject(ViewpointTopologyFailure.ACCESS_BUDGET_EXCEEDED,
                    "decoded access set exceeds a configured bound", receipt);
        }
        if (graph.nodes().size() > limits.maxGraphNodes()
                || graph.edges().size() > limits.maxGraphEdges()) {
            return reject(ViewpointTopologyFailure.GRAPH_BUDGET_EXCEEDED,
                    "sparse graph exceeds a configured bound", receipt);
        }
        // The sparse graph must be the exact graph held by the engineering result, compared by
        // deterministic digest.
        if (!graph.deterministicDigest().equals(engineering.graph().deterministicDigest())) {
            return reject(ViewpointTopologyFailure.ENGINEERING_GRAPH_MISMATCH,
                    "the supplied sparse graph is not the engineered final graph", receipt);
        }
        // When an alignment is supplied, it must name this graph digest and this engineering root,
        // or its stations could belong to different roads.
        if (routeAlignment != null
                && (!routeAlignment.graphRootSha256().equals(graph.deterministicDigest())
                || !routeAlignment.engineeringRootSha256().equals(engineering.engineeringRoot()))) {
            return reject(ViewpointTopologyFailure.ROUTE_ALIGNMENT_MISMATCH,
                    "route alignment belongs to another graph or engineering root", receipt);
        }

        // A null return means the collection broke the bound, either by its declared size or by
        // the number of elements actually iterated.
        List<ViewpointTopologyReference> references =
                boundedReferences(inputReferences, limits.maxReferences());
        if (references == null) {
            return reject(ViewpointTopologyFailure.REFERENCE_BUDGET_EXCEEDED,
                    "reference collection exceeded its declared or configured bound", receipt);
        }
        receipt.references = references.size();
        // HashMap.put returns the previous mapping, so a second reference with the same viewpoint
        // id is rejected by name.
        Map<String, ViewpointTopologyReference> referencesById = new HashMap<>();
        for (ViewpointTopologyReference reference : references) {
            if (referencesById.put(reference.viewpointId(), reference) != null) {
                return reject(ViewpointTopologyFailure.DUPLICATE_REFERENCE,
                        reference.viewpointId(), receipt);
            }
        }

        // Selections from all plans are merged and sorted by candidate id, so the binding digest
        // and the first reported failure do not depend on plan order.
        List<ViewpointPlanner.Selection> selections = new ArrayList<>(viewpoints.totalSelectionCount());
        for (ViewpointPlanner.Plan plan : viewpoints.plans()) {
            selections.addAll(plan.selections());
        }
        selections.sort(Comparator.comparing(selection -> selection.candidate().id()));
        Set<String> selectedViewpointIds = new HashSet<>();
        Set<String> selectedPlatformRoots = new HashSet<>();
        for (ViewpointPlanner.Selection selection : selections) {
            ViewpointPlanner.Candidate candidate = selection.candidate();
            // A candidate id may be selected only once across all plans.
            if (!selectedViewpointIds.add(candidate.id())) {
                return reject(ViewpointTopologyFailure.DUPLICATE_SELECTED_VIEWPOINT,
                        candidate.id(), receipt);
            }
            // Two candidates whose platforms share one authorization root describe the same
            // physical platform and are rejected.
            if (!selectedPlatformRoots.add(
                    candidate.platformAuthorization().rootSha256())) {
                return reject(ViewpointTopologyFailure.PLATFORM_REFERENCE_MISMATCH,
                        "one physical platform was selected more than once", receipt);
            }
        }
        // Equal counts, distinct selection ids, distinct reference ids, and the per-selection
        // lookup below together make the pairing a bijection: 3 selections and 3 references with
        // every id found leave no reference unused.
        if (references.size() != selections.size()) {
            return reject(ViewpointTopologyFailure.REFERENCE_COUNT_MISMATCH,
                    "selected viewpoints and topology references are not one-to-one", receipt);
        }

        // The access index is built only after the cheap checks pass; its failure and detail are
        // passed straight through.
        AccessIndex accessIndex = indexAccess(accesses, limits, receipt);
        if (accessIndex.failure() != ViewpointTopologyFailure.NONE) {
            return reject(accessIndex.failure(), accessIndex.detail(), receipt);
        }
        // The graph index maps nodes, edges and routes by id, and nodes by position, for
        // proveBinding.
        GraphIndex graphIndex = indexGraph(graph, engineering, limits, receipt);
        if (graphIndex.failure() != ViewpointTopologyFailure.NONE) {
            return reject(graphIndex.failure(), graphIndex.detail(), receipt);
        }

        // Hashes the reference count and then each reference root in the canonical order that
        // boundedReferences imposed.
        CanonicalSha256 referenceSet = new CanonicalSha256(
                "dtc-road-network:viewpoint-topology-reference-set:v1")
                .put(references.size());
        references.forEach(reference -> referenceSet.put(reference.rootSha256()));
        // Filled inside the loop with each binding root in candidate-id order, so it commits to
        // the whole pairing.
        CanonicalSha256 bindingSet = new CanonicalSha256(
                "dtc-road-network:viewpoint-topology-binding-set:v1")
                .put(selections.size());
        // A TreeSet keeps chunk keys sorted, so the chunk-set digest below is deterministic.
        TreeSet<String> boundChunks = new TreeSet<>();
        // Shared across all selections: each access plan hash may be bound to only one viewpoint.
        Set<String> boundAccessPlans = new HashSet<>();
        for (ViewpointPlanner.Selection selection : selections) {
            ViewpointPlanner.Candidate candidate = selection.candidate();
            ViewpointTopologyReference reference =
                    referencesById.get(candidate.id());
            if (reference == null) {
                return reject(ViewpointTopologyFailure.VIEWPOINT_REFERENCE_MISMATCH,
                        candidate.id(), receipt);
            }
            BindingProof binding = proveBinding(
                    selection, reference, accessIndex.byId(), graphIndex, limits,
                    receipt, boundChunks, boundAccessPlans, routeAlignment);
            // Updated before the failure check, so a rejection still reports the chunks bound so
            // far.
            receipt.chunksBound = boundChunks.size();
            if (binding.failure() != ViewpointTopologyFailure.NONE) {
                return reject(binding.failure(), binding.detail(), receipt);
            }
            bindingSet.put(binding.rootSha256());
            receipt.verifiedSelections++;
        }
        // Hashes the chunk count and then every dimension-qualified chunk key in sorted order.
        CanonicalSha256 chunkSet = new CanonicalSha256(
                "dtc-road-network:viewpoint-topology-chunk-set:v1").put(boundChunks.size());
        boundChunks.forEach(chunkSet::put);
        // The same frozen receipt is stored in the topology and in the result, so both report
        // identical counts.
        ViewpointTopologyReceipt frozenReceipt = receipt.freeze();
        VerifiedViewpointTopology topology = VerifiedViewpointTopology.issue(
                TOPOLOGY_ISSUE_PROOF,
                expectedArtifacts,
                graph.deterministicDigest(),
                engineering.engineeringRoot(),
                referenceSet.finish(),
                bindingSet.finish(),
                chunkSet.finish(),
                selections.size(),
                limits,
                frozenReceipt);
        return new ViewpointTopologyVerificationResult(
                Optional.of(topology), ViewpointTopologyFailure.NONE, "", frozenReceipt);
    }

    /**
     * Runs in fixed stages: reference identity, pedestrian access, road node, edge and route,
     * platform geometry, then a vehicle branch or a foot-only branch that proves where the road is
     * met, then chunk binding and the binding digest. The first failing check returns;
     * boundAccessPlans, boundChunks and the receipt are shared with the caller and are modified as
     * checks pass.
     */
    private static BindingProof proveBinding(
            ViewpointPlanner.Selection selection,
            ViewpointTopologyReference reference,
            Map<String, AccessGeometry> accesses,
            GraphIndex graphIndex,
            ViewpointTopologyLimits limits,
            MutableReceipt receipt,
            Set<String> boundChunks,
            Set<String> boundAccessPlans,
            VerifiedRouteAlignment routeAlignment
    ) {
        ViewpointPlanner.Candidate candidate = selection.candidate();
        ViewpointPlatformAuthorization platform = candidate.platformAuthorization();
        ViewpointPlanner.AccessProof proof = candidate.accessProof();
        // The caller looked the reference up by this id, but the id is compared again so the
        // method holds on its own.
        if (!candidate.id().equals(reference.viewpointId())) {
            return BindingProof.failure(ViewpointTopologyFailure.VIEWPOINT_REFERENCE_MISMATCH,
                    candidate.id());
        }
        if (!candidate.roadId().equals(reference.roadId())) {
            return BindingProof.failure(ViewpointTopologyFailure.ROAD_ID_MISMATCH,
                    candidate.id());
        }
        if (!platform.platformId().equals(reference.platformId())) {
            return BindingProof.failure(ViewpointTopologyFailure.PLATFORM_REFERENCE_MISMATCH,
                    candidate.id());
        }
        // The reference position must match both the candidate position and the position recorded
        // in the platform authorization; the first comparison spans two position types.
        if (!samePosition(candidate.position(), reference.viewpointPosition())
                || !platform.viewpointPosition().equals(reference.viewpointPosition())) {
            return BindingProof.failure(ViewpointTopologyFailure.PLATFORM_POSITION_MISMATCH,
                    candidate.id());
        }
        if (!platform.accessEndpoint().equals(reference.platformAccessEndpoint())) {
            return BindingProof.failure(ViewpointTopologyFailure.PLATFORM_ACCESS_ENDPOINT_MISMATCH,
                    candidate.id());
        }
        if (!Objects.equals(candidate.presentationRequest().requestedName(), reference.viewpointName())) {
            return BindingProof.failure(ViewpointTopologyFailure.PRESENTATION_NAME_MISMATCH,
                    candidate.id());
        }
        // The platform and the candidate's access proof must name the same pedestrian
        // authorization.
        if (!platform.accessAuthorization().equals(proof.pedestrianAccess())) {
            return BindingProof.failure(ViewpointTopologyFailure.ACCESS_AUTHORIZATION_MISMATCH,
                    candidate.id());
        }
        // Looks up the pedestrian plan by the reference's access id in the index built from stair
        // and ramp plans.
        AccessGeometry footGeometry = accesses.get(reference.pedestrianAccessId());
        if (footGeometry == null) {
            return BindingProof.failure(ViewpointTopologyFailure.ACCESS_PLAN_MISSING,
                    reference.pedestrianAccessId());
        }
        // The indexed plan must carry the very authorization the proof names, not merely share its
        // id.
        if (!footGeometry.authorization().equals(proof.pedestrianAccess())) {
            return BindingProof.failure(ViewpointTopologyFailure.ACCESS_AUTHORIZATION_MISMATCH,
                    reference.pedestrianAccessId());
        }
        // The pedestrian leg must use the declared mode, and that mode must not be
        // vehicle-capable.
        if (footGeometry.authorization().mode() != reference.pedestrianMode()
                || reference.pedestrianMode().vehicleCapable()) {
            return BindingProof.failure(ViewpointTopologyFailure.ACCESS_MODE_MISMATCH,
                    reference.pedestrianAccessId());
        }
        // The plan hash joins the shared set here, so a later viewpoint naming the same pedestrian
        // plan is rejected.
        if (!boundAccessPlans.add(footGeometry.authorization().planSha256())) {
            return BindingProof.failure(ViewpointTopologyFailure.ACCESS_AUTHORIZATION_MISMATCH,
                    "an access plan was bound to more than one viewpoint");
        }
        // The platform end must be exactly one of the pedestrian plan's two connections; the other
        // one becomes the far end, where the path meets a road or a vehicle leg.
        BlockPosition platformConnection = blockPosition(reference.platformAccessEndpoint());
        BlockPosition footFarEnd = otherEndpoint(footGeometry.authorization(), platformConnection);
        if (footFarEnd == null) {
            return BindingProof.failure(ViewpointTopologyFailure.ACCESS_ENDPOINT_MISMATCH,
                    reference.pedestrianAccessId());
        }
        // The proof must assert a safe junction and a separate footpath, with zero roadside
        // geometry cells.
        if (!proof.safeRoadJunction() || !proof.separateFootpathProvided()
                || proof.roadsideGeometryCells() != 0) {
            return BindingProof.failure(ViewpointTopologyFailure.UNSAFE_ROAD_FOOTPATH_SEPARATION,
                    "safe junction/separation evidence is absent or opaque");
        }
        // The node and edge must both exist in the indexed graph, the edge must touch the node,
        // and all three must share the reference dimension.
        RoadNode node = graphIndex.nodes().get(reference.roadNodeId());
        if (node == null) {
            return BindingProof.failure(ViewpointTopologyFailure.ROAD_NODE_MISSING,
                    reference.roadNodeId());
        }
        RoadEdge edge = graphIndex.edges().get(reference.roadEdgeId());
        if (edge == null) {
            return BindingProof.failure(ViewpointTopologyFailure.ROAD_EDGE_MISSING,
                    reference.roadEdgeId());
        }
        if (!incident(edge, node.id())) {
            return BindingProof.failure(ViewpointTopologyFailure.ROAD_EDGE_NOT_INCIDENT,
                    reference.roadEdgeId());
        }
        if (!reference.dimension().equals(node.dimension())
                || !reference.dimension().equals(edge.dimension())) {
            return BindingProof.failure(ViewpointTopologyFailure.ROAD_DIMENSION_MISMATCH,
                    candidate.id());
        }
        // Routes are keyed by edge id, so each graph edge has at most one engineered route.
        EngineeredRoute route = graphIndex.routes().get(edge.id());
        if (route == null) {
            return BindingProof.failure(ViewpointTopologyFailure.ENGINEERED_ROUTE_MISSING,
                    edge.id());
        }
        // The edge must carry the class the route requested, and the route's effective class must
        // be the class the reference claims.
        if (edge.roadClass() != route.requestedRoadClass()
                || route.effectiveRoadClass() != reference.roadClass()) {
            return BindingProof.failure(ViewpointTopologyFailure.ROAD_CLASS_MISMATCH,
                    candidate.id());
        }
        // The node must sit at the route's first segment start or last segment end, so it is a
        // true end of the engineered route.
        if (!exactEngineeredEnd(route, node.position())) {
            return BindingProof.failure(ViewpointTopologyFailure.INTERIOR_STATION_UNPROVABLE,
                    node.id());
        }
        // Every platform cell adds to the receipt, but only SURFACE cells enter the set. Duplicate
        // positions collapse, so 10 surface cells with one repeated position yield 9 and fail the
        // count check below.
        Set<BlockPosition> surface = new HashSet<>();
        for (ViewpointPlatformPlanner.Cell cell : platform.cells()) {
            receipt.platformCellsChecked++;
            if (cell.role() == ViewpointPlatformPlanner.Role.SURFACE) {
                surface.add(blockPosition(cell.position()));
            }
        }
        if (surface.size() != platform.surfaceCellCount()) {
            return BindingProof.failure(ViewpointTopologyFailure.VIEWPOINT_CHUNK_BINDING_MISMATCH,
                    platform.platformId());
        }
        // The platform surface must share no cell with the walkable cells of the pedestrian plan.
        Intersection platformFootpath = intersect(
                surface, footGeometry.traversable(), limits, receipt);
        if (platformFootpath.budgetExceeded()) {
            return BindingProof.failure(ViewpointTopologyFailure.GEOMETRY_CHECK_BUDGET_EXCEEDED,
                    candidate.id());
        }
        if (!platformFootpath.positions().isEmpty()) {
            return BindingProof.failure(ViewpointTopologyFailure.UNSAFE_ROAD_FOOTPATH_SEPARATION,
                    "platform and pedestrian access surfaces overlap");
        }

        // Each branch sets both roots; vehicleGeometry stays null in the foot-only branch, which
        // later selects the NONE marker in the digest and skips vehicle chunk binding.
        AccessGeometry vehicleGeometry = null;
        String connectionRoot;
        String separationRoot;
        // Vehicle branch: road, then vehicle leg, then a handoff cell, then pedestrian leg, then
        // platform.
        if (proof.connectedToVehicleRoad()) {
            // A vehicle connection needs a vehicle access id, a vehicle mode, a vehicle
            // authorization in the proof, and a pullout or parking claim; a missing one fails the
            // chain.
            if (reference.vehicleAccessId() == null || reference.vehicleMode() == null
                    || proof.vehicleAccess() == null || !proof.pulloutOrParkingProvided()) {
                return BindingProof.failure(ViewpointTopologyFailure.VEHICLE_ACCESS_CHAIN_MISMATCH,
                        candidate.id());
            }
            vehicleGeometry = accesses.get(reference.vehicleAccessId());
            if (vehicleGeometry == null) {
                return BindingProof.failure(ViewpointTopologyFailure.ACCESS_PLAN_MISSING,
                        reference.vehicleAccessId());
            }
            if (!vehicleGeometry.authorization().equals(proof.vehicleAccess())) {
                return BindingProof.failure(ViewpointTopologyFailure.ACCESS_AUTHORIZATION_MISMATCH,
                        reference.vehicleAccessId());
            }
            // The vehicle leg must use its declared mode, and that mode must be vehicle-capable.
            if (vehicleGeometry.authorization().mode() != reference.vehicleMode()
                    || !reference.vehicleMode().vehicleCapable()) {
                return BindingProof.failure(ViewpointTopologyFailure.ACCESS_MODE_MISMATCH,
                        reference.vehicleAccessId());
            }
            // A trail may not carry a vehicle access leg.
            if (reference.roadClass() == RoadClass.TRAIL) {
                return BindingProof.failure(ViewpointTopologyFailure.VEHICLE_ROAD_CLASS_MISMATCH,
                        candidate.id());
            }
            // The vehicle plan hash is also claimed in the shared set, so it cannot serve two
            // viewpoints or double as a pedestrian plan.
            if (!boundAccessPlans.add(vehicleGeometry.authorization().planSha256())) {
                return BindingProof.failure(ViewpointTopologyFailure.ACCESS_AUTHORIZATION_MISMATCH,
                        "an access plan was bound to more than one viewpoint");
            }
            // Collects each vehicle plan end that coincides with a graph node in the reference
            // dimension. Two results mean both ends sit on nodes, or one end is shared by several
            // nodes, and the attachment is ambiguous.
            List<EndpointNodeBinding> vehicleEndpointBindings = graphEndpointBindings(
                    vehicleGeometry.authorization(), reference.dimension(),
                    graphIndex.nodesByPosition());
            if (vehicleEndpointBindings.size() > 1) {
                return BindingProof.failure(
                        ViewpointTopologyFailure.ROAD_ENDPOINT_BINDING_COUNT_MISMATCH,
                        reference.vehicleAccessId());
            }
            BlockPosition connection;
            // One binding: the road end is a graph node, which must be the reference node, and the
            // reference may not also claim an interior station ordinal.
            if (vehicleEndpointBindings.size() == 1) {
                EndpointNodeBinding endpoint = vehicleEndpointBindings.getFirst();
                connection = endpoint.endpoint();
                if (!endpoint.node().equals(node)) {
                    return BindingProof.failure(
                            ViewpointTopologyFailure.ROAD_ENDPOINT_NOT_EXACT_GRAPH_NODE,
                            reference.vehicleAccessId());
                }
                if (reference.roadsideStationOrdinal() != null) {
                    return BindingProof.failure(
                            ViewpointTopologyFailure.ROUTE_ALIGNMENT_MISMATCH,
                            "graph endpoints must not claim an interior roadside station");
                }
                connectionRoot = graphConnectionRoot(node, connection, route.decisionDigest());
            } else {
                AlignedEndpointProof aligned = proveAlignedEndpoint(
                        vehicleGeometry.authorization(), reference, routeAlignment, route);
                if (aligned.failure() != ViewpointTopologyFailure.NONE) {
                    return BindingProof.failure(aligned.failure(), aligned.detail());
                }
                connection = aligned.endpoint();
                connectionRoot = aligned.rootSha256();
            }
            // The pedestrian plan must touch no graph node at all, so walkers reach the road only
            // through the vehicle leg.
            if (!graphEndpointBindings(footGeometry.authorization(), reference.dimension(),
                    graphIndex.nodesByPosition()).isEmpty()) {
                return BindingProof.failure(ViewpointTopologyFailure.VEHICLE_ACCESS_CHAIN_MISMATCH,
                        "the pedestrian leg bypasses the vehicle-to-foot handoff");
            }
            // The vehicle leg's far end must be the very cell where the pedestrian leg ends,
            // joining the chain at one handoff.
            BlockPosition vehicleFarEnd = otherEndpoint(vehicleGeometry.authorization(), connection);
            if (vehicleFarEnd == null || !vehicleFarEnd.equals(footFarEnd)) {
                return BindingProof.failure(ViewpointTopologyFailure.VEHICLE_ACCESS_CHAIN_MISMATCH,
                        candidate.id());
            }
            // The platform surface must not overlap vehicle-traversable cells.
            Intersection platformVehicle = intersect(
                    surface, vehicleGeometry.traversable(), limits, receipt);
            if (platformVehicle.budgetExceeded()) {
                return BindingProof.failure(ViewpointTopologyFailure.GEOMETRY_CHECK_BUDGET_EXCEEDED,
                        candidate.id());
            }
            if (!platformVehicle.positions().isEmpty()) {
                return BindingProof.failure(ViewpointTopologyFailure.UNSAFE_ROAD_FOOTPATH_SEPARATION,
                        "platform and vehicle access surfaces overlap");
            }
            // Cells shared by the vehicle and pedestrian legs must pass safeHandoff around the far
            // end.
            Intersection vehicleFoot = intersect(
                    footGeometry.traversable(), vehicleGeometry.traversable(), limits, receipt);
            if (vehicleFoot.budgetExceeded()) {
                return BindingProof.failure(ViewpointTopologyFailure.GEOMETRY_CHECK_BUDGET_EXCEEDED,
                        candidate.id());
            }
            if (!safeHandoff(vehicleFoot.positions(), vehicleFarEnd)) {
                return BindingProof.failure(ViewpointTopologyFailure.UNSAFE_ROAD_FOOTPATH_SEPARATION,
                        "vehicle and foot access do not meet only at a bounded handoff");
            }
            // The separation root commits to the handoff cell and every shared cell in sorted
            // order.
            separationRoot = separationRoot(vehicleFarEnd, vehicleFoot.positions());
        } else {
            // Foot-only branch: each vehicle field must be absent, and no pullout or parking may
            // be claimed.
            if (reference.vehicleAccessId() != null || reference.vehicleMode() != null
                    || proof.vehicleAccess() != null || proof.pulloutOrParkingProvided()) {
                return BindingProof.failure(ViewpointTopologyFailure.VEHICLE_ACCESS_CHAIN_MISMATCH,
                        candidate.id());
            }
            // Same endpoint lookup as the vehicle branch, applied to the pedestrian plan, which
            // here meets the road directly.
            List<EndpointNodeBinding> footEndpointBindings = graphEndpointBindings(
                    footGeometry.authorization(), reference.dimension(),
                    graphIndex.nodesByPosition());
            if (footEndpointBindings.size() > 1) {
                return BindingProof.failure(
                        ViewpointTopologyFailure.ROAD_ENDPOINT_BINDING_COUNT_MISMATCH,
                        reference.pedestrianAccessId());
            }
            BlockPosition handoff;
            // A node binding must be the reference node and must lie at the pedestrian far end,
            // not at the platform end.
            if (footEndpointBindings.size() == 1) {
                EndpointNodeBinding endpoint = footEndpointBindings.getFirst();
                handoff = endpoint.endpoint();
                if (!endpoint.node().equals(node) || !handoff.equals(footFarEnd)) {
                    return BindingProof.failure(
                            ViewpointTopologyFailure.ROAD_ENDPOINT_NOT_EXACT_GRAPH_NODE,
                            reference.pedestrianAccessId());
                }
                if (reference.roadsideStationOrdinal() != null) {
                    return BindingProof.failure(
                            ViewpointTopologyFailure.ROUTE_ALIGNMENT_MISMATCH,
                            "graph endpoints must not claim an interior roadside station");
                }
                connectionRoot = graphConnectionRoot(node, handoff, route.decisionDigest());
            } else {
                AlignedEndpointProof aligned = proveAlignedEndpoint(
                        footGeometry.authorization(), reference, routeAlignment, route);
                if (aligned.failure() != ViewpointTopologyFailure.NONE) {
                    return BindingProof.failure(aligned.failure(), aligned.detail());
                }
                handoff = aligned.endpoint();
                if (!handoff.equals(footFarEnd)) {
                    return BindingProof.failure(
                            ViewpointTopologyFailure.ROADSIDE_STATION_MISMATCH,
                            reference.pedestrianAccessId());
                }
                connectionRoot = aligned.rootSha256();
            }
            // With no vehicle leg, the handoff is the only shared cell recorded.
            separationRoot = separationRoot(handoff, Set.of(handoff));
        }
        // Platform, pedestrian and, when present, vehicle chunks are added in that order; && binds
        // tighter than ||, so vehicle chunks are skipped when vehicleGeometry is null. Chunks
        // already bound by earlier viewpoints are not counted twice.
        if (!bindChunks(reference.dimension(), platform.chunks(), limits, boundChunks)
                || !bindChunks(reference.dimension(), footGeometry.chunks(), limits, boundChunks)
                || vehicleGeometry != null && !bindChunks(
                reference.dimension(), vehicleGeometry.chunks(), limits, boundChunks)) {
            return BindingProof.failure(ViewpointTopologyFailure.VIEWPOINT_BUDGET_EXCEEDED,
                    "bound chunk count exceeds the configured limit");
        }
        // The binding digest commits to the reference, candidate, score, publication flags,
        // platform, both access geometries, node, edge, route decision, road connection,
        // separation and platform surface, so any change to one of them changes the root.
        return BindingProof.success(new CanonicalSha256(
                "dtc-road-network:viewpoint-topology-binding:v1")
                .put(reference.rootSha256())
                .put(ViewpointPlanner.candidateRoot(candidate))
                .put(selection.score())
                .put(selection.publicationAuthorization().nameReleased())
                .put(selection.publicationAuthorization().signageReleased())
                .put(selection.publicationAuthorization().accessPlanSha256())
                .put(platform.rootSha256())
                .put(footGeometry.rootSha256())
                .put(vehicleGeometry == null ? "NONE" : vehicleGeometry.rootSha256())
                .put(node.canonicalToken())
                .put(edge.canonicalToken())
                .put(route.decisionDigest())
                .put(connectionRoot)
                .put(separationRoot)
                .put(platformSurfaceRoot(surface))
                .finish());
    }

    /**
     * Builds one map from access id to geometry over both stair and ramp plans, so an id repeated
     * within or across the two kinds is rejected. Only stair treads and landings and ramp surfaces
     * and turning landings count as walkable cells; every cell counts toward the budget.
     */
    private static AccessIndex indexAccess(
            DecodedAccessPlanSet accesses, ViewpointTopologyLimits limits, MutableReceipt receipt) {
        Map<String, AccessGeometry> byId = new HashMap<>();
        for (StairPlanner.Plan plan : accesses.stairPlans()) {
            Set<BlockPosition> traversable = new HashSet<>();
            for (StairPlanner.Cell cell : plan.cells()) {
                if (cell.role() == StairPlanner.Role.TREAD
                        || cell.role() == StairPlanner.Role.LANDING) {
                    traversable.add(blockPosition(cell.position()));
                }
            }
            // Both sets are copied, so the indexed geometry cannot change through the loop's
            // working set.
            AccessGeometry geometry = new AccessGeometry(plan.authorization(),
                    Set.copyOf(traversable), Set.copyOf(plan.chunks()),
                    accessGeometryRoot(plan.authorization(), traversable, plan.chunks(), "STAIR"));
            if (byId.put(plan.accessId(), geometry) != null) {
                return AccessIndex.failure(ViewpointTopologyFailure.ACCESS_AUTHORIZATION_MISMATCH,
                        "duplicate access id " + plan.accessId());
            }
            // Counters grow per plan and are compared to the limits only after both loops.
            receipt.accessPlansIndexed++;
            receipt.accessCellsIndexed += plan.cells().size();
        }
        for (RampPlanner.Plan plan : accesses.rampPlans()) {
            Set<BlockPosition> traversable = new HashSet<>();
            for (RampPlanner.Cell cell : plan.cells()) {
                if (cell.role() == RampPlanner.CellRole.SURFACE
                        || cell.role() == RampPlanner.CellRole.TURNING_LANDING) {
                    traversable.add(blockPosition(cell.position()));
                }
            }
            AccessGeometry geometry = new AccessGeometry(plan.authorization(),
                    Set.copyOf(traversable), Set.copyOf(plan.chunks()),
                    accessGeometryRoot(plan.authorization(), traversable, plan.chunks(), "RAMP"));
            if (byId.put(plan.accessId(), geometry) != null) {
                return AccessIndex.failure(ViewpointTopologyFailure.ACCESS_AUTHORIZATION_MISMATCH,
                        "duplicate access id " + plan.accessId());
            }
            receipt.accessPlansIndexed++;
            receipt.accessCellsIndexed += plan.cells().size();
        }
        if (receipt.accessPlansIndexed > limits.maxAccessPlans()
                || receipt.accessCellsIndexed > limits.maxAccessCells()) {
            return AccessIndex.failure(ViewpointTopologyFailure.ACCESS_BUDGET_EXCEEDED,
                    "indexed access evidence exceeds a configured bound");
        }
        // The returned map is an immutable copy.
        return AccessIndex.success(Map.copyOf(byId));
    }

    /**
     * Indexes the graph by node id, node position, edge id and route edge id. Position buckets are
     * sorted by RoadNode.CANONICAL_ORDER, so endpoint bindings come back in a fixed order.
     */
    private static GraphIndex indexGraph(
            SparseRoadGraph graph, EngineeredRoadNetwork engineering,
            ViewpointTopologyLimits limits, MutableReceipt receipt) {
        Map<String, RoadNode> nodes = new HashMap<>();
        Map<RoadPosition, List<RoadNode>> nodesByPosition = new HashMap<>();
        for (RoadNode node : graph.nodes()) {
            nodes.put(node.id(), node);
            nodesByPosition
                    .computeIfAbsent(node.position(), ignored -> new ArrayList<>())
                    .add(node);
            receipt.graphNodesIndexed++;
        }
        // Sorting happens in a second pass, after every node of a position has joined its bucket.
        Map<RoadPosition, List<RoadNode>> sortedNodesByPosition = new HashMap<>();
        nodesByPosition.forEach((position, bucket) -> sortedNodesByPosition.put(
                position, bucket.stream().sorted(RoadNode.CANONICAL_ORDER).toList()));
        Map<String, RoadEdge> edges = new HashMap<>();
        for (RoadEdge edge : graph.edges()) {
            edges.put(edge.id(), edge);
            receipt.graphEdgesIndexed++;
        }
        // The route count is bounded before any route is iterated.
        if (engineering.routes().size() > limits.maxGraphEdges()) {
            return GraphIndex.failure(ViewpointTopologyFailure.ENGINEERING_BUDGET_EXCEEDED,
                    "engineered route count exceeds the graph-edge bound");
        }
        Map<String, EngineeredRoute> routes = new HashMap<>();
        for (EngineeredRoute route : engineering.routes()) {
            if (routes.put(route.edgeId(), route) != null) {
                return GraphIndex.failure(ViewpointTopologyFailure.ENGINEERING_GRAPH_MISMATCH,
                        "duplicate engineered route " + route.edgeId());
            }
            receipt.routesIndexed++;
            // addWithin tests the sum without adding first, so the running total cannot overflow
            // int before it is compared with the limit.
            if (!addWithin(receipt.routeSegmentsIndexed,
                    route.segments().size(), limits.maxRouteSegments())) {
                return GraphIndex.failure(ViewpointTopologyFailure.ENGINEERING_BUDGET_EXCEEDED,
                        "engineered segment count exceeds the configured bound");
            }
            receipt.routeSegmentsIndexed += route.segments().size();
        }
        return GraphIndex.success(Map.copyOf(nodes), Map.copyOf(sortedNodesByPosition),
                Map.copyOf(edges), Map.copyOf(routes));
    }

    /**
     * Size is checked before, during and after iteration, so a collection whose size() disagrees
     * with its contents is rejected rather than trusted. A null element throws; the result is
     * sorted canonically and immutable.
     */
    private static List<ViewpointTopologyReference> boundedReferences(
            Collection<ViewpointTopologyReference> source, int max) {
        int size = source.size();
        if (size > max) {
            return null;
        }
        // Capacity is capped by max, so a large declared size cannot force a large allocation.
        List<ViewpointTopologyReference> values = new ArrayList<>(Math.min(size, max));
        for (ViewpointTopologyReference value : source) {
            if (values.size() >= max) {
                return null;
            }
            values.add(Objects.requireNonNull(value, "reference"));
        }
        if (values.size() != size) {
            return null;
        }
        values.sort(ViewpointTopologyReference.CANONICAL_ORDER);
        return List.copyOf(values);
    }

    /**
     * Walks the smaller set and probes the larger, so 4 cells against 100 cost 4 checks. The check
     * budget is cumulative over the whole verification; once reached, the call returns overBudget
     * with no positions.
     */
    private static Intersection intersect(
            Set<BlockPosition> first, Set<BlockPosition> second,
            ViewpointTopologyLimits limits, MutableReceipt receipt) {
        Set<BlockPosition> smaller = first.size() <= second.size() ? first : second;
        Set<BlockPosition> larger = first.size() <= second.size() ? second : first;
        List<BlockPosition> shared = new ArrayList<>();
        for (BlockPosition position : smaller) {
            if (receipt.geometryChecks >= limits.maxGeometryChecks()) {
                return Intersection.overBudget();
            }
            receipt.geometryChecks++;
            if (larger.contains(position)) {
                shared.add(position);
            }
        }
        // Shared cells are sorted so the separation digest and the safeHandoff input are
        // deterministic.
        shared.sort(POSITION_ORDER);
        return Intersection.success(List.copyOf(shared));
    }

    // Shared cells must include the handoff and stay on its level within two blocks of it.
    private static boolean safeHandoff(
            List<BlockPosition> shared, BlockPosition handoff) {
        // At most three shared cells are allowed, and the handoff itself must be among them.
        if (shared.isEmpty() || shared.size() > 3 || !shared.contains(handoff)) {
            return false;
        }
        for (BlockPosition position : shared) {
            // The distance is Manhattan distance in x and z, computed in long so subtracting
            // extreme ints cannot overflow. With the handoff at (0,64,0), (1,64,1) gives 2 and
            // passes, (2,64,1) gives 3 and fails, and any other y fails.
            long horizontal = Math.abs((long) position.x() - handoff.x())
                    + Math.abs((long) position.z() - handoff.z());
            if (position.y() != handoff.y() || horizontal > 2L) {
                return false;
            }
        }
        return true;
    }

    // Chunk keys are qualified by dimension; fails once the bound set exceeds the chunk limit.
    private static boolean bindChunks(
            String dimension, Set<ChunkKey> source,
            ViewpointTopologyLimits limits, Set<String> boundChunks) {
        for (ChunkKey key : source) {
            // The NUL separator keeps dimension, x and z from running together when joined; the
            // set ignores keys already bound.
            boundChunks.add(dimension + "\0" + key.x() + "\0" + key.z());
            if (boundChunks.size() > limits.maxChunks()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns bindings for the source connection first, then the destination, with one entry for
     * each graph node at that position.
     */
    private static List<EndpointNodeBinding> graphEndpointBindings(
            AccessAuthorization authorization, String dimension,
            Map<RoadPosition, List<RoadNode>> nodesByPosition
    ) {
        ArrayList<EndpointNodeBinding> bindings = new ArrayList<>();
        addEndpointBindings(authorization.sourceConnection(), dimension,
                nodesByPosition, bindings);
        addEndpointBindings(authorization.destinationConnection(), dimension,
                nodesByPosition, bindings);
        return List.copyOf(bindings);
    }

    private static void addEndpointBindings(
            BlockPosition connection, String dimension,
            Map<RoadPosition, List<RoadNode>> nodesByPosition,
            List<EndpointNodeBinding> bindings
    ) {
        // The position takes the reference dimension, so a node at the same coordinates in another
        // dimension does not match.
        RoadPosition position = new RoadPosition(dimension,
                connection.x(), connection.y(), connection.z());
        for (RoadNode node : nodesByPosition.getOrDefault(position, List.of())) {
            bindings.add(new EndpointNodeBinding(connection, node));
        }
    }

    /**
     * Proves that an access plan meets the edge's route at an interior station of the verified
     * alignment and returns that cell and a digest committing to the alignment, the prepared
     * route, the station, the authorization and the route decision.
     */
    private static AlignedEndpointProof proveAlignedEndpoint(
            AccessAuthorization authorization,
            ViewpointTopologyReference reference,
            VerifiedRouteAlignment routeAlignment,
            EngineeredRoute route
    ) {
        if (routeAlignment == null) {
            return AlignedEndpointProof.failure(
                    ViewpointTopologyFailure.INTERIOR_STATION_UNPROVABLE,
                    authorization.accessId());
        }
        // The reference must name both a station ordinal and the alignment root it was taken from.
        if (reference.roadsideStationOrdinal() == null
                || reference.routeAlignmentRootSha256() == null) {
            return AlignedEndpointProof.failure(
                    ViewpointTopologyFailure.ROADSIDE_STATION_REQUIRED,
                    authorization.accessId());
        }
        if (!reference.routeAlignmentRootSha256().equals(routeAlignment.rootSha256())) {
            return AlignedEndpointProof.failure(
                    ViewpointTopologyFailure.ROUTE_ALIGNMENT_MISMATCH,
                    authorization.accessId());
        }
        VerifiedRouteAlignment.AlignedStation station = routeAlignment.station(
                route.edgeId(), reference.roadsideStationOrdinal()).orElse(null);
        // The station must exist for this edge, must not be ordinal 0 or the ordinal equal to the
        // route length, must be in the reference dimension, and looking it up by position must
        // return the same station, so ordinal and position agree.
        if (station == null || station.ordinal() == 0
                || station.ordinal() == route.actualLengthBlocks()
                || !station.position().dimension().equals(reference.dimension())
                || routeAlignment.stationAt(route.edgeId(), station.position())
                .filter(station::equals).isEmpty()) {
            return AlignedEndpointProof.failure(
                    ViewpointTopologyFailure.ROADSIDE_STATION_MISMATCH,
                    authorization.accessId());
        }
        BlockPosition stationPosition = new BlockPosition(
                station.position().x(), station.position().y(), station.position().z());
        // The plan must touch the station at exactly one of its ends; touching at both or at
        // neither fails.
        boolean source = authorization.sourceConnection().equals(stationPosition);
        boolean destination = authorization.destinationConnection().equals(stationPosition);
        if (source == destination) {
            return AlignedEndpointProof.failure(
                    ViewpointTopologyFailure.ROADSIDE_STATION_MISMATCH,
                    authorization.accessId());
        }
        // The alignment must also hold a prepared route root for this edge, which enters the
        // digest.
        String preparedRoot = routeAlignment.preparedRouteRootSha256(route.edgeId())
                .orElse(null);
        if (preparedRoot == null) {
            return AlignedEndpointProof.failure(
                    ViewpointTopologyFailure.ROUTE_ALIGNMENT_MISMATCH,
                    route.edgeId());
        }
        return AlignedEndpointProof.success(stationPosition,
                new CanonicalSha256(
                        "dtc-road-network:viewpoint-aligned-road-connection:v1")
                        .put(routeAlignment.rootSha256())
                        .put(preparedRoot)
                        .put(station.canonicalToken())
                        .put(authorizationRoot(authorization))
                        .put(route.decisionDigest())
                        .finish());
    }

    /**
     * Digest for a road connection made at an exact graph node: the node, the connection cell and
     * the route decision.
     */
    private static String graphConnectionRoot(
            RoadNode node, BlockPosition connection, String routeDecisionDigest
    ) {
        return new CanonicalSha256(
                "dtc-road-network:viewpoint-graph-endpoint-connection:v1")
                .put(node.canonicalToken())
                .put(connection.x()).put(connection.y()).put(connection.z())
                .put(routeDecisionDigest)
                .finish();
    }

    /**
     * Returns the end of the plan opposite the given cell. It returns null when the cell is
     * neither end, or when both ends equal it; for source (0,0,0) and destination (3,1,0), passing
     * (0,0,0) returns (3,1,0).
     */
    private static BlockPosition otherEndpoint(
            AccessAuthorization authorization, BlockPosition connection) {
        boolean source = authorization.sourceConnection().equals(connection);
        boolean destination = authorization.destinationConnection().equals(connection);
        if (source == destination) {
            return null;
        }
        return source ? authorization.destinationConnection()
                : authorization.sourceConnection();
    }

    /**
     * Compares the node with the route's outer ends only; interior segment boundaries do not
     * count.
     */
    private static boolean exactEngineeredEnd(
            EngineeredRoute route, RoadPosition position) {
        return route.segments().getFirst().start().equals(position)
                || route.segments().getLast().end().equals(position);
    }

    /**
     * An edge is incident when either of its two node ids equals the given id.
     */
    private static boolean incident(RoadEdge edge, String nodeId) {
        return edge.firstNodeId().equals(nodeId) || edge.secondNodeId().equals(nodeId);
    }

    /**
     * Compares coordinates field by field, since the two position types are distinct classes and
     * cannot be compared with equals.
     */
    private static boolean samePosition(
            ViewpointPlanner.Position first, ViewpointPlatformPlanner.Position second) {
        return first.x() == second.x() && first.y() == second.y() && first.z() == second.z();
    }

    /**
     * Converts each planner's position type to the shared BlockPosition, so sets from platforms,
     * stairs and ramps can be intersected.
     */
    private static BlockPosition blockPosition(ViewpointPlatformPlanner.Position position) {
        return new BlockPosition(position.x(), position.y(), position.z());
    }

    private static BlockPosition blockPosition(StairPlanner.Position position) {
        return new BlockPosition(position.x(), position.y(), position.z());
    }

    private static BlockPosition blockPosition(RampPlanner.Position position) {
        return new BlockPosition(position.x(), position.y(), position.z());
    }

    /**
     * The source tag separates a stair from a ramp with identical cells. Positions are hashed in
     * POSITION_ORDER and chunks in their natural order via TreeSet, each preceded by its count.
     */
    private static String accessGeometryRoot(
            AccessAuthorization authorization, Set<BlockPosition> traversable,
            Set<ChunkKey> chunks, String source
    ) {
        CanonicalSha256 digest = new CanonicalSha256(
                "dtc-road-network:viewpoint-bound-access-geometry:v1")
                .put(source).put(authorizationRoot(authorization))
                .put(traversable.size());
        traversable.stream().sorted(POSITION_ORDER).forEach(position ->
                digest.put(position.x()).put(position.y()).put(position.z()));
        digest.put(chunks.size());
        new TreeSet<>(chunks).forEach(chunk -> digest.put(chunk.x()).put(chunk.z()));
        return digest.finish();
    }

    /**
     * Commits to every field of the authorization that the verifier compares: id, mode name, both
     * connection cells, geometry cell count and plan hash.
     */
    private static String authorizationRoot(AccessAuthorization authorization) {
        return new CanonicalSha256(
                "dtc-road-network:viewpoint-bound-access-authorization:v1")
                .put(authorization.accessId())
                .put(authorization.mode().name())
                .put(authorization.sourceConnection().x())
                .put(authorization.sourceConnection().y())
                .put(authorization.sourceConnection().z())
                .put(authorization.destinationConnection().x())
                .put(authorization.destinationConnection().y())
                .put(authorization.destinationConnection().z())
                .put(authorization.geometryCellCount())
                .put(authorization.planSha256())
                .finish();
    }

    /**
     * Hashes the deduplicated surface count and then each surface cell in POSITION_ORDER.
     */
    private static String platformSurfaceRoot(Set<BlockPosition> surface) {
        CanonicalSha256 digest = new CanonicalSha256(
                "dtc-road-network:viewpoint-platform-surface-set:v1").put(surface.size());
        surface.stream().sorted(POSITION_ORDER).forEach(position ->
                digest.put(position.x()).put(position.y()).put(position.z()));
        return digest.finish();
    }

    /**
     * Hashes the connection cell, then the count and sorted positions of the shared cells; the
     * foot-only branch passes the handoff as its only shared cell.
     */
    private static String separationRoot(
            BlockPosition connection, Collection<BlockPosition> shared) {
        List<BlockPosition> sorted = shared.stream().sorted(POSITION_ORDER).toList();
        CanonicalSha256 digest = new CanonicalSha256(
                "dtc-road-network:viewpoint-road-footpath-separation:v1")
                .put(connection.x()).put(connection.y()).put(connection.z())
                .put(sorted.size());
        sorted.forEach(position ->
                digest.put(position.x()).put(position.y()).put(position.z()));
        return digest.finish();
    }

    /**
     * Written as current <= maximum - addition so the sum is never formed; with current 90,
     * addition 20 and maximum 100, 90 <= 80 is false. A negative addition is refused.
     */
    private static boolean addWithin(int current, int addition, int maximum) {
        return addition >= 0 && current <= maximum - addition;
    }

    /**
     * Freezes the receipt at the point of failure and returns an empty topology with the failure
     * and its detail.
     */
    private static ViewpointTopologyVerificationResult reject(
            ViewpointTopologyFailure failure, String detail, MutableReceipt receipt) {
        return new ViewpointTopologyVerificationResult(
                Optional.empty(), failure, detail, receipt.freeze());
    }

    /**
     * The geometry of one indexed access plan: its authorization, walkable cells, chunks and a
     * digest over all three.
     */
    private record AccessGeometry(
            AccessAuthorization authorization, Set<BlockPosition> traversable,
            Set<ChunkKey> chunks, String rootSha256) {
    }

    /**
     * Carries either the access map with NONE, or a failure with an empty map.
     */
    private record AccessIndex(
            ViewpointTopologyFailure failure, String detail,
            Map<String, AccessGeometry> byId) {
        private static AccessIndex success(Map<String, AccessGeometry> byId) {
            return new AccessIndex(ViewpointTopologyFailure.NONE, "", byId);
        }
        private static AccessIndex failure(ViewpointTopologyFailure failure, String detail) {
            return new AccessIndex(failure, detail, Map.of());
        }
    }

    /**
     * Carries either the four lookup maps with NONE, or a failure with empty maps.
     */
    private record GraphIndex(
            ViewpointTopologyFailure failure, String detail,
            Map<String, RoadNode> nodes,
            Map<RoadPosition, List<RoadNode>> nodesByPosition,
            Map<String, RoadEdge> edges,
            Map<String, EngineeredRoute> routes
    ) {
        private static GraphIndex success(
                Map<String, RoadNode> nodes,
                Map<RoadPosition, List<RoadNode>> nodesByPosition,
                Map<String, RoadEdge> edges,
                Map<String, EngineeredRoute> routes) {
            return new GraphIndex(ViewpointTopologyFailure.NONE, "",
                    nodes, nodesByPosition, edges, routes);
        }
        private static GraphIndex failure(ViewpointTopologyFailure failure, String detail) {
            return new GraphIndex(failure, detail, Map.of(), Map.of(), Map.of(), Map.of());
        }
    }

    /**
     * Pairs an access plan end with one graph node found at the same position.
     */
    private record EndpointNodeBinding(BlockPosition endpoint, RoadNode node) {
    }

    /**
     * On failure, endpoint is null and the root is empty; callers check failure before reading
     * either.
     */
    private record AlignedEndpointProof(
            ViewpointTopologyFailure failure, String detail,
            BlockPosition endpoint, String rootSha256
    ) {
        private static AlignedEndpointProof success(
                BlockPosition endpoint, String rootSha256) {
            return new AlignedEndpointProof(
                    ViewpointTopologyFailure.NONE, "", endpoint, rootSha256);
        }
        private static AlignedEndpointProof failure(
                ViewpointTopologyFailure failure, String detail) {
            return new AlignedEndpointProof(failure, detail, null, "");
        }
    }

    /**
     * On failure the root is empty; verifyInternal adds a root to the binding set only after
     * checking failure.
     */
    private record BindingProof(
            ViewpointTopologyFailure failure, String detail, String rootSha256) {
        private static BindingProof success(String rootSha256) {
            return new BindingProof(ViewpointTopologyFailure.NONE, "", rootSha256);
        }
        private static BindingProof failure(ViewpointTopologyFailure failure, String detail) {
            return new BindingProof(failure, detail, "");
        }
    }

    /**
     * Positions is empty when budgetExceeded is true, so callers test the flag before the
     * positions.
     */
    private record Intersection(List<BlockPosition> positions, boolean budgetExceeded) {
        private static Intersection success(List<BlockPosition> positions) {
            return new Intersection(positions, false);
        }
        private static Intersection overBudget() {
            return new Intersection(List.of(), true);
        }
    }

    /**
     * Package-private type with a private constructor, so instances come only from the static
     * constant above.
     */
    static final class TopologyIssueProof implements VerifiedViewpointTopology.IssueProof {
        private TopologyIssueProof() {
        }
    }

    /**
     * Per-call counters written directly by the indexing and binding steps; geometryChecks is a
     * long because it accumulates across every intersection of the call.
     */
    private static final class MutableReceipt {
        private int viewpointPlans;
        private int candidates;
        private int submittedSelections;
        private int verifiedSelections;
        private int references;
        private int accessPlansIndexed;
        private int accessCellsIndexed;
        private int platformCellsChecked;
        private int graphNodesIndexed;
        private int graphEdgesIndexed;
        private int routesIndexed;
        private int routeSegmentsIndexed;
        private int chunksBound;
        private long geometryChecks;

        /**
         * Copies the counters into an immutable receipt; later increments do not alter a receipt
         * that was already frozen.
         */
        private ViewpointTopologyReceipt freeze() {
            return new ViewpointTopologyReceipt(viewpointPlans, candidates,
                    submittedSelections, verifiedSelections, references, accessPlansIndexed,
                    accessCellsIndexed, platformCellsChecked, graphNodesIndexed,
                    graphEdgesIndexed, routesIndexed, routeSegmentsIndexed,
                    chunksBound, geometryChecks);
        }
    }
}
