/*
 * Turns a sparse road graph and a terrain view into the inputs for profiled road engineering, and
 * reports rejected stages. For each edge, compileTerrainInputs samples terrain cells on the
 * perimeter of a coarse grid rectangle spanned by the edge's endpoints. endpointTangentConstraints
 * checks the gateway stubs against the graph, then derives start and end tangents and flat-run
 * lengths for each edge, with construction sections taking priority. The
 * compileProfiledEngineeringAttempt overloads form a chain, each filling in one default and
 * passing on to the next. The rejection helpers write a stage-prefixed detail into a shared,
 * mutable AssemblyDiagnostics, log a warning and return an empty Optional.
 */
package com.ixnovik.roadnetwork.materialization.runtime;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.roadnetwork.alignment.VerifiedRouteAlignment;
import com.ixnovik.roadnetwork.gateway.GatewayDirection;
import com.ixnovik.roadnetwork.gateway.backbone.GatewayStub;
import com.ixnovik.roadnetwork.junction.DecodedJunctionPlanSet;
import com.ixnovik.roadnetwork.junction.JunctionPlanSetCodec;
import com.ixnovik.roadnetwork.junction.topology.JunctionTopologyArtifactRoots;
import com.ixnovik.roadnetwork.junction.topology.JunctionTopologyVerificationResult;
import com.ixnovik.roadnetwork.junction.topology.JunctionTopologyVerifier;
import com.ixnovik.roadnetwork.materialization.RouteSurfaceCompilationResult;
import com.ixnovik.roadnetwork.materialization.RouteSurfaceGeometryPolicy;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.planning.ConstructionSectionDescriptor;
import com.ixnovik.roadnetwork.planning.EngineeredRoadNetwork;
import com.ixnovik.roadnetwork.planning.EngineeringDecision;
import com.ixnovik.roadnetwork.planning.EngineeringSelector;
import com.ixnovik.roadnetwork.planning.corridor.CoarseCellKey;
import com.ixnovik.roadnetwork.planning.corridor.CoarseTerrainCell;
import com.ixnovik.roadnetwork.planning.corridor.CoarseTerrainSnapshot;
import com.ixnovik.roadnetwork.planning.corridor.CorridorGenerationBinding;
import com.ixnovik.roadnetwork.planning.corridor.GenerationBoundCoarseCorridorInput;
import com.ixnovik.roadnetwork.signage.SignPlan;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;

/**
 * Production assembler; every helper shown here is static and keeps no instance state, so the only
 * state shared between calls is the AssemblyDiagnostics object a caller passes in.
 */
public final class ProductionCurrentRoadPlanRevisionAssembler implements CurrentRoadPlanRevisionAssembler {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Mutable per-assembly record filled in while a revision is assembled; rejectAssembly
     * overwrites detail, so after a rejection it holds only the last failing stage.
     */
    static final class AssemblyDiagnostics {
        private TopologyRetryHint retryHint;
        private ProfiledEngineeringReuse reuse;
        /**
         * Starting detail, kept when no stage-specific rejection replaces it.
         */
        private String detail = "TERRAIN_OR_SAFETY_BOUND_ROAD_INPUT_INCOMPLETE";
        private boolean cacheableFailure = true;

        String detail() {
            return detail;
        }
    }

    /**
     * Search strategy passed down the compile chain; the chain defaults to COMPOSITE when a caller
     * does not choose one.
     */
    enum ProfileSearchMode {
        COMPOSITE,
        CONSTRUCTIVE_ONLY
    }

    record StageJunctionAndSignArtifacts(DecodedJunctionPlanSet junctions, JunctionTopologyVerificationResult topology,
            SignPlan signs) {}

    /**
     * Builds an empty junction set by encoding an empty list and decoding it again, so the set
     * carries the binding root hash and artifact hash the codec produces. The topology is then
     * verified against the engineered graph using those same roots. The returned sign plan has no
     * signs and is keyed to the graph's deterministic digest.
     */
    static StageJunctionAndSignArtifacts stageJunctionAndSignArtifacts(EngineeredRoadNetwork engineered,
            VerifiedRouteAlignment alignment) {
        DecodedJunctionPlanSet junctions = JunctionPlanSetCodec
                .decode(JunctionPlanSetCodec.encode(List.of()));
        SparseRoadGraph graph = engineered.graph();
        JunctionTopologyVerificationResult topology = new JunctionTopologyVerifier().verify(junctions, graph,
                engineered, alignment, new JunctionTopologyArtifactRoots(
                        junctions.binding().setRootSha256(), junctions.artifactSha256()));
        return new StageJunctionAndSignArtifacts(junctions, topology,
                SignPlan.create(graph.deterministicDigest(), List.of()));
    }

    /**
     * Only valid for a failed compilation, because an accepted result throws
     * IllegalArgumentException. The text has the form FAILURE;detail=...;receipt=..., the same
     * layout rejectCompilation builds.
     */
    static String surfaceCompilationFailureDetail(RouteSurfaceCompilationResult surfaces) {
        Objects.requireNonNull(surfaces, "surface result");
        if (surfaces.accepted()) {
            throw new IllegalArgumentException("surface compilation has not failed");
        }
        return surfaces.failure().name() + ";detail=" + surfaces.detail() + ";receipt="
                + surfaces.receipt();
    }

    /**
     * Null failure, detail or receipt throw NullPointerException before anything is recorded;
     * stage is not checked here and is copied into the detail text as given.
     */
    static Optional<PreparedRevision> rejectCompilation(AssemblyDiagnostics diagnostics, String stage,
            Enum<?> failure, String detail, Object receipt) {
        Objects.requireNonNull(failure, "failure");
        Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        return rejectAssembly(diagnostics, stage, failure.name() + ";detail=" + detail + ";receipt="
                + receipt);
    }

    /**
     * Records the combined text, for example stage "terrain" with detail "X" becomes "terrain:X",
     * then logs and returns empty so callers can return the result directly.
     */
    private static Optional<PreparedRevision> rejectAssembly(AssemblyDiagnostics diagnostics, String stage,
            String detail) {
        diagnostics.detail = stage + ":" + detail;
        return rejectAssembly(stage, detail);
    }

    /**
     * The empty Optional is the only rejection signal callers get; the reason is kept only in the
     * log and, through the overload above, in the diagnostics.
     */
    private static Optional<PreparedRevision> rejectAssembly(String stage, String detail) {
        LOGGER.warn("DTC Road production assembler rejected stage={} detail={}", stage, detail);
        return Optional.empty();
    }

    /**
     * Passes no known footprints, so no sampled cell is marked as a structure conflict.
     */
    static Optional<List<GenerationBoundCoarseCorridorInput>> compileTerrainInputs(
            DtcV4TerrainView terrain, SparseRoadGraph graph, CorridorGenerationBinding binding) {
        return compileTerrainInputs(terrain, graph, binding, List.of());
    }

    /**
     * All or nothing: if any edge has a missing endpoint node, an endpoint that fails dryAt, no
     * usable spacing or too few or too many perimeter cells, the whole result is empty rather than
     * partial. Overflow in coordinate arithmetic throws ArithmeticException instead of returning
     * empty.
     */
    static Optional<List<GenerationBoundCoarseCorridorInput>> compileTerrainInputs(
            DtcV4TerrainView terrain, SparseRoadGraph graph, CorridorGenerationBinding binding,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> knownFootprints) {
        Objects.requireNonNull(terrain, "terrain");
        Objects.requireNonNull(graph, "graph");
        Objects.requireNonNull(binding, "binding");
        // The footprints are copied into an immutable list before they are read for each cell.
        List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints = List
                .copyOf(Objects.requireNonNull(knownFootprints, "footprints"));
        ArrayList<GenerationBoundCoarseCorridorInput> output = new ArrayList<>(graph.edges().size());
        for (RoadEdge edge : graph.edges()) {
            RoadNode first = graph.node(edge.firstNodeId());
            RoadNode second = graph.node(edge.secondNodeId());
            if (first == null || second == null) {
                return Optional.empty();
            }
            RoadPosition from = first.position();
            RoadPosition to = second.position();
            DtcV4TerrainView.PlannedSurface startSurface = terrain.plannedSurface(from.x(), from.z());
            DtcV4TerrainView.PlannedSurface endSurface = terrain.plannedSurface(to.x(), to.z());
            // Both endpoints are checked against the planned surface at their own columns before
            // any cells are sampled.
            if (!dryAt(from, startSurface) || !dryAt(to, endSurface)) {
                return Optional.empty();
            }
            // Signed deltas, so the grid rectangle can extend in negative directions from the
            // start node.
            int horizontalX = Math.subtractExact(to.x(), from.x());
            int horizontalZ = Math.subtractExact(to.z(), from.z());
            // An empty spacing is mapped to -1, so the single check below rejects both a missing
            // spacing and one below 1.
            int spacing = coarseSpacing(horizontalX, horizontalZ).orElse(-1);
            if (spacing < 1) {
                return Optional.empty();
            }
            // Integer division truncates toward zero, so the far corner only lands exactly on the
            // end node when spacing divides both deltas. For example, with a spacing of 16, dx=64
            // and dz=-32 give a corner key of (4,-2), which maps back to (from.x+64, from.z-32).
            int maxX = horizontalX / spacing;
            int maxZ = horizontalZ / spacing;
            TreeSet<CoarseCellKey> keys = rectanglePerimeter(maxX, maxZ);
            // Fewer than two keys means the rectangle does not separate start from end; the upper
            // bound caps the number of cells sampled for one edge.
            if (keys.size() < 2 || keys.size() > 262144) {
                return Optional.empty();
            }
            ArrayList<CoarseTerrainCell> cells = new ArrayList<>(keys.size());
            for (CoarseCellKey key : keys) {
                // The long multiply, the exact add and toIntExact make an out-of-range world
                // coordinate throw instead of wrapping.
                int x = Math
                        .toIntExact(Math.addExact(from.x(), Math.multiplyExact((long) key.x(), spacing)));
                int z = Math
                        .toIntExact(Math.addExact(from.z(), Math.multiplyExact((long) key.z(), spacing)));
                DtcV4TerrainView.PlannedSurface surface = terrain.plannedSurface(x, z);
                // A cell conflicts only when some footprint covers its column and that column is
                // not an authored entry column of the same footprint.
                boolean structureConflict = footprints.stream().anyMatch(
                        footprint -> footprint.containsHorizontal(x, z) && !footprint.authoredEntryColumn(x, z));
                // Each cell gets a profile height interpolated by perimeterProfileY from the two
                // endpoint heights and its position on the perimeter.
                cells.add(profileCell(key, perimeterProfileY(from.y(), to.y(), key, maxX, maxZ), surface,
                        structureConflict));
            }
            // The snapshot origin is the start node's column, which matches key (0,0) in the
            // corridor input below.
            CoarseTerrainSnapshot snapshot = new CoarseTerrainSnapshot(
                    edge.dimension(), from.x(), from.z(), spacing, cells);
            // The start key (0,0) and end key (maxX,maxZ) are the corners of the sampled
            // rectangle; both trailing lists are passed empty.
            output.add(new GenerationBoundCoarseCorridorInput(binding, edge, from, to,
                    new CoarseCellKey(0, 0),
                    new CoarseCellKey(maxX, maxZ), snapshot, List.of(),
                    List.of()));
        }
        // The result holds exactly one input per graph edge, in graph edge order.
        if (output.size() != graph.edges().size()) {
            return Optional.empty();
        }
        return Optional.of(List.copyOf(output));
    }

    /**
     * Shortcut that uses the default selector and no endpoint constraints, and keeps only the
     * decision map from the attempt.
     */
    static Optional<Map<String, EngineeringDecision>> compileProfiledEngineeringDecisions(
            DtcV4TerrainView terrain, SparseRoadGraph graph, CorridorGenerationBinding binding,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> knownFootprints) {
        return compileProfiledEngineeringAttempt(terrain, graph, binding, knownFootprints,
                engineeringSelector(), Map.of()).decisions();
    }

    /**
     * Full attempt with the default selector and no endpoint tangent constraints.
     */
    static ProfiledEngineeringAttempt compileProfiledEngineeringAttempt(DtcV4TerrainView terrain,
            SparseRoadGraph graph, CorridorGenerationBinding binding,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> knownFootprints) {
        return compileProfiledEngineeringAttempt(terrain, graph, binding, knownFootprints,
                engineeringSelector(), Map.of());
    }

    /**
     * Same as above, but with caller-supplied endpoint constraints, usually from
     * endpointTangentConstraints.
     */
    static ProfiledEngineeringAttempt compileProfiledEngineeringAttempt(DtcV4TerrainView terrain,
            SparseRoadGraph graph, CorridorGenerationBinding binding,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> knownFootprints,
            Map<String, EndpointTangentConstraint> endpointConstraints) {
        return compileProfiledEngineeringAttempt(terrain, graph, binding, knownFootprints,
                engineeringSelector(), endpointConstraints);
    }

    /**
     * Uses the same fixed height bounds as the default chain, but carries earlier resources into
     * the attempt; Optional.of makes a null reuse throw NullPointerException.
     */
    static ProfiledEngineeringAttempt retryProfiledEngineeringAttempt(DtcV4TerrainView terrain,
            SparseRoadGraph graph, CorridorGenerationBinding binding,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> knownFootprints,
            Map<String, EndpointTangentConstraint> endpointConstraints,
            ProfiledEngineeringReuse reuse) {
        return compileProfiledEngineeringAttempt(terrain, graph, binding, knownFootprints,
                engineeringSelector(), endpointConstraints, -2147482624, 2147482623,
                Optional.of(reuse));
    }

    /**
     * Derives per-edge endpoint tangent constraints from the gateway stubs and the graph's construction
     * sections. Empty when a stub does not match the graph or the edge ids are not unique.
     */
    static Optional<Map<String, EndpointTangentConstraint>> endpointTangentConstraints(
            SparseRoadGraph graph, List<GatewayStub> backboneStubs) {
        // Uses the current graph as the complete topology too, so node degrees come from this
        // graph alone.
        return endpointTangentConstraints(graph, backboneStubs, graph);
    }

    /**
     * Returns empty when an edge id repeats or any stub fails validation. The completeGraph
     * argument is used only to check backbone anchors and to count node degrees for the flat-run
     * length.
     */
    static Optional<Map<String, EndpointTangentConstraint>> endpointTangentConstraints(
            SparseRoadGraph graph, List<GatewayStub> backboneStubs, SparseRoadGraph completeGraph) {
        Objects.requireNonNull(graph, "graph");
        Objects.requireNonNull(backboneStubs, "stubs");
        Objects.requireNonNull(completeGraph, "complete topology");
        Map<String, RoadEdge> currentEdges = new HashMap<>();
        for (RoadEdge edge : graph.edges()) {
            if (currentEdges.putIfAbsent(edge.id(), edge) != null) {
                return Optional.empty();
            }
        }
        Map<String, GatewayStub> stubsByLeaf = new HashMap<>();
        Map<String, GatewayDirection> gatewayByBackbone = new HashMap<>();
        Map<String, GatewayDirection> backboneByGateway = new HashMap<>();
        for (GatewayStub stub : backboneStubs) {
            // A stub is valid only when its gateway, anchor and leaf edge equal the graph's own
            // objects and the anchor also matches the complete graph. Its leaf edge, anchor and
            // gateway must each be unused by earlier stubs, and the gateway must have degree 1
            // with the leaf as its only edge. The putIfAbsent calls register the stub as they run,
            // so a stub that fails a later check may already be recorded, but the method then
            // returns empty anyway.
            if (stub == null
                    || !Objects.equals(graph.node(stub.gatewayNode().id()), stub.gatewayNode())
                    || !Objects.equals(graph.node(stub.backboneAnchor().id()), stub.backboneAnchor())
                    || !Objects.equals(completeGraph.node(stub.backboneAnchor().id()),
                            stub.backboneAnchor())
                    || !Objects.equals(currentEdges.get(stub.leafEdge().id()), stub.leafEdge())
                    || stubsByLeaf.putIfAbsent(stub.leafEdge().id(), stub) != null
                    || gatewayByBackbone.putIfAbsent(stub.backboneAnchor().id(),
                            stub.outwardDirection()) != null
                    || backboneByGateway.putIfAbsent(stub.gatewayNode().id(),
                            stub.outwardDirection()) != null
                    || graph.degree(stub.gatewayNode().id()) != 1
                    || !graph.edgesAt(stub.gatewayNode().id()).getFirst().id()
                            .equals(stub.leafEdge().id())) {
                return Optional.empty();
            }
        }
        // No node may be both a backbone anchor and a gateway, because the two roles set opposite
        // tangent rules below.
        if (gatewayByBackbone.keySet().stream().anyMatch(backboneByGateway::containsKey)) {
            return Optional.empty();
        }
        TreeMap<String, EndpointTangentConstraint> output = new TreeMap<>();
        for (RoadEdge edge : graph.edges()) {
            GatewayStub stub = stubsByLeaf.get(edge.id());
            EndpointTangentConstraint constraint;
            if (stub != null) {
                GatewayDirection outward = stub.outwardDirection();
                // On a leaf edge both ends take the stub's outward step. For outward (1,0), a
                // gateway-to-anchor edge gets (1,0,1,0) and an anchor-to-gateway edge gets the
                // negated (-1,0,-1,0). Any other orientation makes the whole result empty.
                if (edge.firstNodeId().equals(stub.gatewayNode().id())
                        && edge.secondNodeId().equals(stub.backboneAnchor().id())) {
                    constraint = new EndpointTangentConstraint(
                            outward.stepX(), outward.stepZ(), outward.stepX(), outward.stepZ());
                } else if (edge.firstNodeId().equals(stub.backboneAnchor().id())
                        && edge.secondNodeId().equals(stub.gatewayNode().id())) {
                    constraint = new EndpointTangentConstraint(
                            -outward.stepX(), -outward.stepZ(), -outward.stepX(), -outward.stepZ());
                } else {
                    return Optional.empty();
                }
            } else {
                // Apart from its own leaf, a gateway node must touch no edge.
                if (backboneByGateway.containsKey(edge.firstNodeId())
                        || backboneByGateway.containsKey(edge.secondNodeId())) {
                    return Optional.empty();
                }
                // An end touching a backbone anchor is constrained: the start takes the anchor's
                // outward step, the end takes it negated, and ends without an anchor get 0
                // tangents and 0 flat blocks.
                GatewayDirection start = gatewayByBackbone.get(edge.firstNodeId());
                GatewayDirection end = gatewayByBackbone.get(edge.secondNodeId());
                constraint = new EndpointTangentConstraint(
                        start == null ? 0 : start.stepX(),
                        start == null ? 0 : start.stepZ(),
                        end == null ? 0 : -end.stepX(),
                        end == null ? 0 : -end.stepZ(),
                        endpointFlatBlocks(start, edge.firstNodeId(), edge.roadClass(), graph,
                                completeGraph),
                        endpointFlatBlocks(end, edge.secondNodeId(), edge.roadClass(), graph,
                                completeGraph));
            }
            // Only constraints that report a required start or end are stored; the rest are
            // dropped.
            if (constraint.startRequired() || constraint.endRequired()) {
                output.put(edge.id(), constraint);
            }
        }
        // Construction sections are applied last, so their tangents replace any gateway-derived
        // ones for the same edge. NoSuchElementException is thrown if no edge joins a section's
        // two endpoints in either orientation.
        for (ConstructionSectionDescriptor ordinary : ConstructionSectionDescriptor.assessGraph(graph)) {
            RoadEdge edge = graph.edges().stream().filter(candidate ->
                    (candidate.firstNodeId().equals(ordinary.endpointNodeId(0))
                            && candidate.secondNodeId().equals(ordinary.endpointNodeId(1)))
                            || (candidate.firstNodeId().equals(ordinary.endpointNodeId(1))
                                    && candidate.secondNodeId().equals(ordinary.endpointNodeId(0))))
                    .findFirst().orElseThrow();
            // Index 0 or 1 picks the descriptor end matching the edge's first node, so the edge
            // direction decides which outward direction is negated for the start tangent.
            int start = edge.firstNodeId().equals(ordinary.endpointNodeId(0)) ? 0 : 1;
            ConstructionSectionDescriptor.EndDirection outward = ordinary.outwardDirections().get(start);
            ConstructionSectionDescriptor.EndDirection inward = ordinary.outwardDirections().get(1 - start);
            // Flat runs are at least 6 blocks, and larger values already set from gateway anchors
            // are kept.
            EndpointTangentConstraint existing = output.getOrDefault(edge.id(), EndpointTangentConstraint.none());
            output.put(edge.id(), new EndpointTangentConstraint(
                    -outward.x(), -outward.z(), inward.x(), inward.z(),
                    Math.max(6, existing.startFlatBlocks()),
                    Math.max(6, existing.endFlatBlocks())));
        }
        return Optional.of(Map.copyOf(output));
    }

    /**
     * Length of the flat run at one end: 0 with no gateway direction, 6 in general, and 6 plus
     * half the road's total width (integer division) when the node has more than two edges in
     * either graph. For example, a total width of 7 would give 9.
     */
    private static int endpointFlatBlocks(GatewayDirection direction, String nodeId,
            RoadClass roadClass, SparseRoadGraph graph, SparseRoadGraph completeGraph) {
        if (direction == null) {
            return 0;
        }
        // Taking the larger degree of the two graphs counts a junction as a junction even if the
        // current graph shows fewer of its edges.
        int degree = Math.max(graph.degree(nodeId), completeGraph.degree(nodeId));
        return degree > 2
                ? Math.addExact(6,
                        RouteSurfaceGeometryPolicy.v4ThreeSevenThree().totalWidthBlocks(roadClass) / 2)
                : 6;
    }

    /**
     * Adds the default fixed height bounds.
     */
    private static ProfiledEngineeringAttempt compileProfiledEngineeringAttempt(
            DtcV4TerrainView terrain, SparseRoadGraph graph, CorridorGenerationBinding binding,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> knownFootprints,
            EngineeringSelector selector,
            Map<String, EndpointTangentConstraint> endpointConstraints) {
        return compileProfiledEngineeringAttempt(terrain, graph, binding, knownFootprints, selector,
                endpointConstraints, -2147482624, 2147482623);
    }

    /**
     * Adds the choice of no prior resources.
     */
    private static ProfiledEngineeringAttempt compileProfiledEngineeringAttempt(
            DtcV4TerrainView terrain, SparseRoadGraph graph, CorridorGenerationBinding binding,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> knownFootprints,
            EngineeringSelector selector,
            Map<String, EndpointTangentConstraint> endpointConstraints, int heightLowerBound,
            int heightUpperBound) {
        return compileProfiledEngineeringAttempt(terrain, graph, binding, knownFootprints, selector,
                endpointConstraints, heightLowerBound, heightUpperBound, Optional.empty());
    }

    /**
     * Adds a null continuation.
     */
    private static ProfiledEngineeringAttempt compileProfiledEngineeringAttempt(
            DtcV4TerrainView terrain, SparseRoadGraph graph, CorridorGenerationBinding binding,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> knownFootprints,
            EngineeringSelector selector,
            Map<String, EndpointTangentConstraint> endpointConstraints, int heightLowerBound,
            int heightUpperBound, Optional<ProfiledEngineeringReuse> priorResources) {
        return compileProfiledEngineeringAttempt(terrain, graph, binding, knownFootprints, selector,
                endpointConstraints, heightLowerBound, heightUpperBound, priorResources, null);
    }

    /**
     * Package-visible entry point that takes a continuation and turns full evaluation off.
     */
    static ProfiledEngineeringAttempt compileProfiledEngineeringAttempt(DtcV4TerrainView terrain,
            SparseRoadGraph graph, CorridorGenerationBinding binding,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> knownFootprints,
            EngineeringSelector selector, Map<String, EndpointTangentConstraint> endpointConstraints,
            int heightLowerBound, int heightUpperBound, Optional<ProfiledEngineeringReuse> priorResources,
            ProfileCompilationContinuation continuation) {
        return compileProfiledEngineeringAttempt(terrain, graph, binding, knownFootprints, selector,
                endpointConstraints, heightLowerBound, heightUpperBound, priorResources, continuation, false);
    }

    /**
     * Searches all graph edges by default.
     */
    private static ProfiledEngineeringAttempt compileProfiledEngineeringAttempt(DtcV4TerrainView terrain,
            SparseRoadGraph graph, CorridorGenerationBinding binding,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> knownFootprints,
            EngineeringSelector selector, Map<String, EndpointTangentConstraint> endpointConstraints,
            int heightLowerBound, int heightUpperBound, Optional<ProfiledEngineeringReuse> priorResources,
            ProfileCompilationContinuation continuation, boolean fullEvaluation) {
        return compileProfiledEngineeringAttempt(terrain, graph, binding, knownFootprints, selector,
                endpointConstraints, heightLowerBound, heightUpperBound, priorResources, continuation,
                fullEvaluation, graph.edges());
    }

    /**
     * Lets callers limit the search to a subset of edges; the mode defaults to COMPOSITE.
     */
    static ProfiledEngineeringAttempt compileProfiledEngineeringAttempt(DtcV4TerrainView terrain,
            SparseRoadGraph graph, CorridorGenerationBinding binding,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> knownFootprints,
            EngineeringSelector selector, Map<String, EndpointTangentConstraint> endpointConstraints,
            int heightLowerBound, int heightUpperBound, Optional<ProfiledEngineeringReuse> priorResources,
            ProfileCompilationContinuation continuation, boolean fullEvaluation,
            List<RoadEdge> searchEdges) {
        return compileProfiledEngineeringAttempt(terrain, graph, binding, knownFootprints, selector,
                endpointConstraints, heightLowerBound, heightUpperBound, priorResources, continuation,
                fullEvaluation, searchEdges, ProfileSearchMode.COMPOSITE);
    }

    /**
     * Adds an empty map as the last argument before the final overload does the work.
     */
    static ProfiledEngineeringAttempt compileProfiledEngineeringAttempt(DtcV4TerrainView terrain,
            SparseRoadGraph graph, CorridorGenerationBinding binding,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> knownFootprints,
            EngineeringSelector selector, Map<String, EndpointTangentConstraint> endpointConstraints,
            int heightLowerBound, int heightUpperBound, Optional<ProfiledEngineeringReuse> priorResources,
            ProfileCompilationContinuation continuation, boolean fullEvaluation,
            List<RoadEdge> searchEdges, ProfileSearchMode searchMode) {
        return compileProfiledEngineeringAttempt(terrain, graph, binding, knownFootprints, selector,
                endpointConstraints, heightLowerBound, heightUpperBound, priorResources, continuation,
                fullEvaluation, searchEdges, searchMode, Map.of());
    }

}
