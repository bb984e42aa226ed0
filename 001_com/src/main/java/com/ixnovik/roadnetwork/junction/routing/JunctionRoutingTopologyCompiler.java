package com.ixnovik.roadnetwork.junction.routing;

import com.ixnovik.roadnetwork.alignment.VerifiedRouteAlignment;
import com.ixnovik.roadnetwork.alignment.VerifiedRouteAlignment.AlignedStation;
import com.ixnovik.roadnetwork.junction.DecodedJunctionPlanSet;
import com.ixnovik.roadnetwork.junction.JunctionLeg;
import com.ixnovik.roadnetwork.junction.JunctionPlan;
import com.ixnovik.roadnetwork.junction.JunctionPlanSetBinding;
import com.ixnovik.roadnetwork.junction.PlannedJunction;
import com.ixnovik.roadnetwork.junction.topology.VerifiedJunctionTopology;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.planning.EngineeredRoadNetwork;
import com.ixnovik.roadnetwork.planning.EngineeredRoute;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Compiles every verified junction into a physical routing topology.
 */
public final class JunctionRoutingTopologyCompiler {
    private static final TopologyIssueProof TOPOLOGY_ISSUE_PROOF = new TopologyIssueProof();

    static final class TopologyIssueProof implements JunctionRoutingTopology.IssueProof {
        private TopologyIssueProof() {}
    }

    /** Compiles using the default budgets. */
    public JunctionRoutingCompilationResult compile(
            DecodedJunctionPlanSet junctions,
            VerifiedJunctionTopology verifiedJunctions,
            SparseRoadGraph graph,
            EngineeredRoadNetwork engineering,
            VerifiedRouteAlignment alignment) {
        return compile(
                junctions,
                verifiedJunctions,
                graph,
                engineering,
                alignment,
                JunctionRoutingLimits.defaults());
    }

    /** Bounded, fail-closed compilation. */
    public JunctionRoutingCompilationResult compile(
            DecodedJunctionPlanSet junctions,
            VerifiedJunctionTopology verifiedJunctions,
            SparseRoadGraph graph,
            EngineeredRoadNetwork engineering,
            VerifiedRouteAlignment alignment,
            JunctionRoutingLimits limits) {
        Objects.requireNonNull(junctions, "junctions");
        Objects.requireNonNull(verifiedJunctions, "verifiedJunctions");
        Objects.requireNonNull(graph, "graph");
        Objects.requireNonNull(engineering, "engineering");
        Objects.requireNonNull(alignment, "alignment");
        Objects.requireNonNull(limits, "limits");
        JunctionPlanSetBinding binding = junctions.binding();
        MutableReceipt receipt = new MutableReceipt(binding.planCount(), binding.junctionCount(), alignment.stationCount());

        if (!binding.setRootSha256().equals(verifiedJunctions.junctionSetRootSha256())
                || !junctions.artifactSha256().equals(verifiedJunctions.junctionArtifactSha256())
                || !graph.deterministicDigest().equals(verifiedJunctions.graphRootSha256())
                || !engineering.engineeringRoot().equals(verifiedJunctions.engineeringRootSha256())
                || !alignment.rootSha256().equals(verifiedJunctions.alignmentRootSha256())) {
            return reject(JunctionRoutingFailure.INPUT_ROOT_MISMATCH, "inputs differ from the verified junction topology", receipt);
        }
        if (!engineering.graph().deterministicDigest().equals(graph.deterministicDigest())
                || !alignment.graphRootSha256().equals(graph.deterministicDigest())
                || !alignment.engineeringRootSha256().equals(engineering.engineeringRoot())) {
            return reject(JunctionRoutingFailure.GRAPH_ENGINEERING_MISMATCH, "graph, engineering and alignment roots are not identical", receipt);
        }
        if (binding.planCount() != junctions.plans().size()
                || binding.planCount() != verifiedJunctions.planCount()
                || binding.junctionCount() != verifiedJunctions.junctionCount()
                || graph.nodes().size() != verifiedJunctions.graphNodeCount()
                || graph.edges().size() != verifiedJunctions.graphEdgeCount()
                || engineering.routes().size() != verifiedJunctions.engineeredRouteCount()
                || alignment.routeCount() != verifiedJunctions.alignmentRouteCount()
                || alignment.stationCount() != verifiedJunctions.alignmentStationCount()) {
            return reject(JunctionRoutingFailure.INPUT_COUNT_MISMATCH, "verified aggregate counts differ from current inputs", receipt);
        }

        if (binding.planCount() > limits.maxPlans()) {
            return reject(JunctionRoutingFailure.PLAN_BUDGET_EXCEEDED, "junction plan count", receipt);
        }
        if (binding.junctionCount() > limits.maxJunctions()) {
            return reject(JunctionRoutingFailure.JUNCTION_BUDGET_EXCEEDED, "junction count", receipt);
        }
        if (graph.nodes().size() > limits.maxGraphNodes()) {
            return reject(JunctionRoutingFailure.GRAPH_BUDGET_EXCEEDED, "graph node count", receipt);
        }
        if (graph.edges().size() > limits.maxRoutes() || engineering.routes().size() > limits.maxRoutes()) {
            return reject(JunctionRoutingFailure.ROUTE_BUDGET_EXCEEDED, "route count", receipt);
        }
        if (alignment.stationCount() > limits.maxAlignmentStations()) {
            return reject(JunctionRoutingFailure.ALIGNMENT_BUDGET_EXCEEDED, "alignment station count", receipt);
        }

        List<JunctionPlan> orderedPlans = junctions.plans().stream()
                .sorted((left, right) -> left.rootSha256().compareTo(right.rootSha256()))
                .toList();
        long actualJunctions = 0, actualLegs = 0, junctionStationPreincrement = 0;
        for (JunctionPlan plan : orderedPlans) {
            actualJunctions = add(actualJunctions, plan.junctions().size());
            for (PlannedJunction junction : plan.junctions()) {
                actualLegs = add(actualLegs, junction.legs().size());
                junctionStationPreincrement = add(junctionStationPreincrement,
                        junction.kind().isGradeSeparated() ? 2L : 1L);
            }
        }
        if (actualJunctions != binding.junctionCount() || actualLegs != verifiedJunctions.legCount()) {
            return reject(JunctionRoutingFailure.INPUT_COUNT_MISMATCH,
                    "decoded junction or leg count differs from its proof", receipt);
        }
        if (actualLegs > limits.maxLegs()) {
            return reject(JunctionRoutingFailure.LEG_BUDGET_EXCEEDED, "junction leg count", receipt);
        }

        long maximumNodes = add(graph.nodes().size(), junctionStationPreincrement);
        long maximumCutPoints = add(multiply(graph.edges().size(), 2L), multiply(actualJunctions, 2L));
        long maximumArcs = add(graph.edges().size(), multiply(actualJunctions, 2L));
        if (maximumNodes > limits.maxRoutingNodes()) {
            return reject(JunctionRoutingFailure.NODE_BUDGET_EXCEEDED, "routing node upper bound", receipt);
        }
        if (maximumCutPoints > limits.maxCutPoints()) {
            return reject(JunctionRoutingFailure.CUT_BUDGET_EXCEEDED, "route cut upper bound", receipt);
        }
        if (maximumArcs > limits.maxArcs()) {
            return reject(JunctionRoutingFailure.ARC_BUDGET_EXCEEDED, "routing arc upper bound", receipt);
        }
        long totalRouteLength = 0;
        for (EngineeredRoute engineeredRoute : engineering.routes()) {
            totalRouteLength = add(totalRouteLength, engineeredRoute.actualLengthBlocks());
        }
        if (totalRouteLength > limits.maxArcStationSteps()) {
            return reject(JunctionRoutingFailure.ARC_STEP_BUDGET_EXCEEDED, "total route station steps", receipt);
        }
        long preallocatedWork = add(
                add(add(add(multiply(graph.nodes().size(), 2L), multiply(engineering.routes().size(), 8L)),
                        multiply(alignment.stationCount(), 4L)),
                        multiply(actualLegs, 10L)),
                add(multiply(multiply(actualJunctions, 2L), 4L), multiply(totalRouteLength, 2L)));
        if (preallocatedWork > limits.maxWorkUnits()) {
            return reject(JunctionRoutingFailure.WORK_BUDGET_EXCEEDED, "preallocated compilation work", receipt);
        }

        String inputBindingSha256 = new CanonicalSha256("dtc-road-network:junction-routing-input-binding:v1")
                .put(binding.setRootSha256()).put(junctions.artifactSha256()).put(verifiedJunctions.rootSha256())
                .put(graph.deterministicDigest()).put(engineering.engineeringRoot())
                .put(alignment.rootSha256()).finish();

        TreeMap<String, NodeBuilder> nodeBuilders = new TreeMap<>();
        Map<RoadPosition, String> originalNodeByPosition = new HashMap<>();
        for (RoadNode node : graph.nodes()) {
            if (!receipt.consume(1, limits.maxWorkUnits())) {
                return reject(JunctionRoutingFailure.WORK_BUDGET_EXCEEDED, "graph node indexing", receipt);
            }
            if (originalNodeByPosition.put(node.position(), node.id()) != null) {
                return reject(JunctionRoutingFailure.DUPLICATE_ORIGINAL_NODE_POSITION, node.position().canonicalToken(), receipt);
            }
            if (nodeBuilders.put(node.id(), new NodeBuilder(node.id(), node.position(), node.id())) != null) {
                return reject(JunctionRoutingFailure.DERIVED_ID_COLLISION, node.id(), receipt);
            }
            receipt.graphNodesIndexed++;
        }

        Map<String, RoadEdge> edgesById = new HashMap<>();
        for (RoadEdge edge : graph.edges()) {
            edgesById.put(edge.id(), edge);
        }
        Map<String, EngineeredRoute> engineeredByEdgeId = new HashMap<>();
        engineering.routes().forEach(route -> engineeredByEdgeId.put(route.edgeId(), route));

        TreeMap<String, RouteContext> contextsByEdgeId = new TreeMap<>();
        for (RoadEdge edge : graph.edges()) {
            if (!receipt.consume(4, limits.maxWorkUnits())) {
                return reject(JunctionRoutingFailure.WORK_BUDGET_EXCEEDED, "route indexing", receipt);
            }
            EngineeredRoute engineered = engineeredByEdgeId.get(edge.id());
            if (engineered == null) return reject(JunctionRoutingFailure.ENGINEERED_ROUTE_MISSING, edge.id(), receipt);
            if (!edge.id().equals(engineered.edgeId()) || edge.roadClass() != engineered.roadClass()) {
                return reject(JunctionRoutingFailure.ROAD_CLASS_MISMATCH, edge.id(), receipt);
            }
            RoadNode source = graph.node(edge.firstNodeId());
            RoadNode target = graph.node(edge.secondNodeId());
            if (source == null || target == null) return reject(JunctionRoutingFailure.GRAPH_NODE_MISSING, edge.id(), receipt);
            List<AlignedStation> stations = alignment.stationsForRoute(edge.id());
            if (stations.isEmpty()) return reject(JunctionRoutingFailure.ROUTE_ALIGNMENT_MISSING, edge.id(), receipt);
            if ((long) stations.size() - 1 != engineered.actualLengthBlocks()) {
                return reject(JunctionRoutingFailure.ROUTE_LENGTH_MISMATCH, edge.id(), receipt);
            }
            for (int ordinal = 0; ordinal < stations.size(); ordinal++) {
                AlignedStation station = stations.get(ordinal);
                if (!edge.id().equals(station.routeId()) || station.ordinal() != ordinal
                        || alignment.station(edge.id(), ordinal).filter(station::equals).isEmpty()) {
                    return reject(JunctionRoutingFailure.ROUTE_ALIGNMENT_INDEX_MISMATCH, edge.id() + ":" + ordinal, receipt);
                }
            }
            RoadPosition firstPosition = stations.getFirst().position();
            RoadPosition lastPosition = stations.getLast().position();
            String start, end;
            if (firstPosition.equals(source.position()) && lastPosition.equals(target.position())) {
                start = source.id();
                end = target.id();
            } else if (firstPosition.equals(target.position()) && lastPosition.equals(source.position())) {
                start = target.id();
                end = source.id();
            } else {
                return reject(JunctionRoutingFailure.ROUTE_ENDPOINT_MISMATCH, edge.id(), receipt);
            }
            RouteContext context = new RouteContext(edge, engineered, stations, start, end);
            context.cuts.put(0, start);
            context.cuts.put(stations.size() - 1, end);
            if (!nodeBuilders.get(start).addStation(edge.id(), 0)
                    || !nodeBuilders.get(end).addStation(edge.id(), stations.size() - 1)) {
                return reject(JunctionRoutingFailure.DUPLICATE_ROUTE_CUT, edge.id(), receipt);
            }
            contextsByEdgeId.put(edge.id(), context);
            receipt.routesIndexed++;
        }
        if (contextsByEdgeId.size() != alignment.routeCount()) {
            return reject(JunctionRoutingFailure.INPUT_COUNT_MISMATCH, "alignment contains an unexpected route set", receipt);
        }

        Set<String> seenEncounters = new HashSet<>();
        for (JunctionPlan plan : orderedPlans) {
            List<PlannedJunction> ordered = plan.junctions().stream().sorted().toList();
            for (PlannedJunction junction : ordered) {
                if (!receipt.consume(2, limits.maxWorkUnits())) {
                    return reject(JunctionRoutingFailure.WORK_BUDGET_EXCEEDED, "junction binding", receipt);
                }
                String encounterKey = junction.dimension() + "\u0000" + junction.encounterId();
                if (!seenEncounters.add(encounterKey)) {
                    return reject(JunctionRoutingFailure.DUPLICATE_JUNCTION, encounterKey, receipt);
                }
                GroupResult grouping = group(junction, contextsByEdgeId, alignment, limits, receipt);
                if (grouping.failure != JunctionRoutingFailure.NONE) return reject(grouping.failure, grouping.detail, receipt);
                List<RouteGroup> groups = grouping.groups;
                if (junction.kind().isGradeSeparated()) {
                    if (groups.get(0).center.equals(groups.get(1).center)) {
                        return reject(JunctionRoutingFailure.ROUTE_GROUP_CENTER_MISMATCH, junction.encounterId(), receipt);
                    }
                    for (RouteGroup group : groups) {
                        BindResult center = bindCenter(junction, List.of(group), "GRADE_SEPARATED", inputBindingSha256,
                                nodeBuilders, originalNodeByPosition);
                        if (center.failure != JunctionRoutingFailure.NONE) return reject(center.failure, center.detail, receipt);
                        JunctionRoutingCompilationResult cutFailure = bindCuts(junction, List.of(group), center.nodeId,
                                contextsByEdgeId, nodeBuilders, limits, receipt);
                        if (cutFailure != null) return cutFailure;
                        receipt.centersBound++;
                        receipt.gradeSeparatedJunctionNodes++;
                    }
                } else {
                    if (!groups.get(0).center.equals(groups.get(1).center)) {
                        return reject(JunctionRoutingFailure.ROUTE_GROUP_CENTER_MISMATCH, junction.encounterId(), receipt);
                    }
                    BindResult center = bindCenter(junction, groups, "AT_GRADE", inputBindingSha256,
                            nodeBuilders, originalNodeByPosition);
                    if (center.failure != JunctionRoutingFailure.NONE) return reject(center.failure, center.detail, receipt);
                    JunctionRoutingCompilationResult cutFailure = bindCuts(junction, groups, center.nodeId,
                            contextsByEdgeId, nodeBuilders, limits, receipt);
                    if (cutFailure != null) return cutFailure;
                    receipt.centersBound += groups.size();
                    receipt.atGradeJunctionNodes++;
                }
                for (RouteGroup group : groups) {
                    for (int boundary : group.boundaryOrdinals) {
                        group.route.intervals.add(new LegInterval(junction.encounterId(),
                                Math.min(group.centerOrdinal, boundary), Math.max(group.centerOrdinal, boundary)));
                    }
                }
                receipt.verifiedJunctions++;
            }
        }
        for (RouteContext context : contextsByEdgeId.values()) {
            for (LegInterval interval : context.intervals) {
                for (Map.Entry<Integer, String> centerClaim : context.centerClaims.subMap(
                        interval.lowOrdinal, true, interval.highOrdinal, true).entrySet()) {
                    if (!receipt.consume(1, limits.maxWorkUnits())) {
                        return reject(JunctionRoutingFailure.WORK_BUDGET_EXCEEDED, "junction interval center check", receipt);
                    }
                    if (!interval.encounterId.equals(centerClaim.getValue())) {
                        return reject(JunctionRoutingFailure.JUNCTION_CENTER_INSIDE_ANOTHER_LEG,
                                context.edge.id() + ":" + centerClaim.getKey(), receipt);
                    }
                }
            }
        }

        int cutPointCount = contextsByEdgeId.values().stream().mapToInt(route -> route.cuts.size()).sum();
        int arcCount = contextsByEdgeId.values().stream().mapToInt(route -> route.cuts.size() - 1).sum();
        if (nodeBuilders.size() > limits.maxRoutingNodes()) {
            return reject(JunctionRoutingFailure.NODE_BUDGET_EXCEEDED, "routing node count", receipt);
        }
        if (cutPointCount > limits.maxCutPoints()) {
            return reject(JunctionRoutingFailure.CUT_BUDGET_EXCEEDED, "route cut count", receipt);
        }
        if (arcCount > limits.maxArcs()) {
            return reject(JunctionRoutingFailure.ARC_BUDGET_EXCEEDED, "routing arc count", receipt);
        }
        List<JunctionRoutingNode> nodes = nodeBuilders.values().stream().map(NodeBuilder::build).sorted().toList();
        receipt.routingNodesBuilt = nodes.size();
        receipt.cutPointsBound = cutPointCount;

        List<JunctionRoutingArc> arcs = new ArrayList<>(arcCount);
        List<JunctionRoutingRoute> routes = new ArrayList<>(contextsByEdgeId.size());
        for (RouteContext context : contextsByEdgeId.values()) {
            List<Map.Entry<Integer, String>> cuts = new ArrayList<>(context.cuts.entrySet());
            List<JunctionRoutingArc> routeArcs = new ArrayList<>(cuts.size() - 1);
            long coveredLength = 0;
            for (int index = 1; index < cuts.size(); index++) {
                Map.Entry<Integer, String> start = cuts.get(index - 1);
                Map.Entry<Integer, String> end = cuts.get(index);
                if (start.getValue().equals(end.getValue())) {
                    return reject(JunctionRoutingFailure.ZERO_LENGTH_ARC, context.edge.id() + ":" + start.getKey(), receipt);
                }
                PathResult path = verifyPath(context, start.getKey(), end.getKey(), alignment, limits, receipt);
                if (path.failure != JunctionRoutingFailure.NONE) return reject(path.failure, path.detail, receipt);
                JunctionRoutingArc arc = new JunctionRoutingArc(context.edge.id(), context.edge.dimension(),
                        start.getValue(), end.getValue(), start.getKey(), end.getKey(), path.length,
                        context.engineered.effectiveRoadClass(), path.rootSha256, inputBindingSha256);
                routeArcs.add(arc);
                arcs.add(arc);
                coveredLength = add(coveredLength, path.length);
                receipt.arcsBuilt++;
                receipt.arcStationSteps = add(receipt.arcStationSteps, path.length);
            }
            if (coveredLength != context.engineered.actualLengthBlocks()) {
                return reject(JunctionRoutingFailure.ROUTE_ARC_COVERAGE_MISMATCH, context.edge.id(), receipt);
            }
            try {
                routes.add(new JunctionRoutingRoute(context.edge.id(), context.edge.dimension(),
                        context.edge.firstNodeId(), context.edge.secondNodeId(), context.alignmentStartNode,
                        context.alignmentEndNode, context.engineered.requestedRoadClass(),
                        context.engineered.effectiveRoadClass(), context.stations.size(), routeArcs));
            } catch (IllegalArgumentException exception) {
                return reject(JunctionRoutingFailure.ROUTE_ARC_COVERAGE_MISMATCH, context.edge.id(), receipt);
            }
        }
        if (receipt.arcStationSteps > limits.maxArcStationSteps()) {
            return reject(JunctionRoutingFailure.ARC_STEP_BUDGET_EXCEEDED, "compiled arc station steps", receipt);
        }

        JunctionRoutingReceipt frozenReceipt = receipt.freeze();
        JunctionRoutingTopology topology = JunctionRoutingTopology.issue(
                TOPOLOGY_ISSUE_PROOF, binding.setRootSha256(), junctions.artifactSha256(),
                verifiedJunctions.rootSha256(), graph.deterministicDigest(), engineering.engineeringRoot(),
                alignment.rootSha256(), limits, nodes, arcs, routes, frozenReceipt);
        return new JunctionRoutingCompilationResult(Optional.of(topology), JunctionRoutingFailure.NONE, "", frozenReceipt);
    }

    private static GroupResult group(PlannedJunction junction, Map<String, RouteContext> contextsByEdgeId,
            VerifiedRouteAlignment alignment, JunctionRoutingLimits limits, MutableReceipt receipt) {
        TreeMap<String, List<JunctionLeg>> byRoute = new TreeMap<>();
        junction.legs().stream().sorted(JunctionLeg.CANONICAL_ORDER)
                .forEach(leg -> byRoute.computeIfAbsent(leg.routeId(), unused -> new ArrayList<>()).add(leg));
        if (byRoute.size() != 2 || !byRoute.containsKey(junction.primaryRouteId())) {
            return GroupResult.failure(JunctionRoutingFailure.INVALID_ROUTE_GROUPS, junction.encounterId());
        }
        int crossLegCount = switch (junction.kind()) {
            case T_JUNCTION, MERGE -> 1;
            case CROSSING, OVERPASS, UNDERPASS -> 2;
        };
        if (byRoute.get(junction.primaryRouteId()).size() != 2) {
            return GroupResult.failure(JunctionRoutingFailure.PRIMARY_ROUTE_MISMATCH, junction.encounterId());
        }
        for (Map.Entry<String, List<JunctionLeg>> access : byRoute.entrySet()) {
            if (!access.getKey().equals(junction.primaryRouteId()) && access.getValue().size() != crossLegCount) {
                return GroupResult.failure(JunctionRoutingFailure.INVALID_ROUTE_GROUPS, junction.encounterId());
            }
        }
        List<RouteGroup> groups = new ArrayList<>(2);
        for (Map.Entry<String, List<JunctionLeg>> access : byRoute.entrySet()) {
            RouteContext context = contextsByEdgeId.get(access.getKey());
            if (context == null) return GroupResult.failure(JunctionRoutingFailure.GRAPH_EDGE_MISSING, access.getKey());
            if (!context.edge.dimension().equals(junction.dimension())) {
                return GroupResult.failure(JunctionRoutingFailure.DIMENSION_MISMATCH, junction.encounterId() + ":" + access.getKey());
            }
            Integer center = null;
            RoadPosition centerPosition = null;
            List<Integer> boundaries = new ArrayList<>(access.getValue().size());
            for (JunctionLeg leg : access.getValue()) {
                if (!receipt.consume(4, limits.maxWorkUnits())) {
                    return GroupResult.failure(JunctionRoutingFailure.WORK_BUDGET_EXCEEDED, "junction leg binding");
                }
                if (leg.roadClass() != context.engineered.effectiveRoadClass()) {
                    return GroupResult.failure(JunctionRoutingFailure.ROAD_CLASS_MISMATCH, junction.encounterId() + ":" + access.getKey());
                }
                RoadPosition expectedCenter = new RoadPosition(junction.dimension(), junction.center().x(),
                        leg.levelY(), junction.center().z());
                AlignedStation centerStation = alignment.stationAt(access.getKey(), expectedCenter).orElse(null);
                if (centerStation == null) {
                    return GroupResult.failure(JunctionRoutingFailure.CENTER_STATION_MISSING, junction.encounterId() + ":" + access.getKey());
                }
                AlignedStation boundaryStation = alignment.stationAt(access.getKey(), leg.boundary()).orElse(null);
                if (boundaryStation == null) {
                    return GroupResult.failure(JunctionRoutingFailure.BOUNDARY_STATION_MISSING, junction.encounterId() + ":" + access.getKey());
                }
                if (alignment.station(access.getKey(), centerStation.ordinal()).filter(centerStation::equals).isEmpty()
                        || alignment.station(access.getKey(), boundaryStation.ordinal()).filter(boundaryStation::equals).isEmpty()) {
                    return GroupResult.failure(JunctionRoutingFailure.ROUTE_ALIGNMENT_INDEX_MISMATCH,
                            junction.encounterId() + ":" + access.getKey());
                }
                if (center != null && center != centerStation.ordinal()) {
                    return GroupResult.failure(JunctionRoutingFailure.ROUTE_GROUP_CENTER_MISMATCH,
                            junction.encounterId() + ":" + access.getKey());
                }
                center = centerStation.ordinal();
                centerPosition = expectedCenter;
                boundaries.add(boundaryStation.ordinal());
                receipt.legsChecked++;
            }
            int resolvedCenter = Objects.requireNonNull(center);
            if (boundaries.size() == 2) {
                int first = Math.min(boundaries.get(0), boundaries.get(1));
                int second = Math.max(boundaries.get(0), boundaries.get(1));
                if (first >= resolvedCenter || second <= resolvedCenter) {
                    return GroupResult.failure(JunctionRoutingFailure.ROUTE_GROUP_DOES_NOT_BRACKET_CENTER,
                            junction.encounterId() + ":" + access.getKey());
                }
            } else if (boundaries.size() == 1) {
                int terminalOrdinal = context.stations.size() - 1;
                int boundary = boundaries.getFirst();
                if (resolvedCenter != 0 && resolvedCenter != terminalOrdinal) {
                    return GroupResult.failure(JunctionRoutingFailure.TERMINAL_ROUTE_CENTER_NOT_ENDPOINT,
                            junction.encounterId() + ":" + access.getKey());
                }
                if ((resolvedCenter == 0 && boundary <= resolvedCenter)
                        || (resolvedCenter == terminalOrdinal && boundary >= resolvedCenter)) {
                    return GroupResult.failure(JunctionRoutingFailure.TERMINAL_BOUNDARY_DIRECTION_MISMATCH,
                            junction.encounterId() + ":" + access.getKey());
                }
            } else {
                return GroupResult.failure(JunctionRoutingFailure.INVALID_ROUTE_GROUPS,
                        junction.encounterId() + ":" + access.getKey());
            }
            groups.add(new RouteGroup(context, resolvedCenter, centerPosition, boundaries));
        }
        return GroupResult.success(groups);
    }

    private static BindResult bindCenter(PlannedJunction junction, List<RouteGroup> groups, String kind,
            String inputBindingSha256, TreeMap<String, NodeBuilder> nodeBuilders,
            Map<RoadPosition, String> originalNodeByPosition) {
        RoadPosition position = groups.getFirst().center;
        Set<String> existingBoundaryNodeIds = new TreeSet<>();
        for (RouteGroup group : groups) {
            if (group.centerOrdinal == 0) existingBoundaryNodeIds.add(group.route.alignmentStartNode);
            else if (group.centerOrdinal == group.route.stations.size() - 1) {
                existingBoundaryNodeIds.add(group.route.alignmentEndNode);
            }
        }
        if (existingBoundaryNodeIds.size() > 1) {
            return BindResult.failure(JunctionRoutingFailure.JUNCTION_NODE_POSITION_CONFLICT, junction.encounterId());
        }

        String nodeId = originalNodeByPosition.get(position);
        if (nodeId == null) {
            if (!existingBoundaryNodeIds.isEmpty()) {
                return BindResult.failure(JunctionRoutingFailure.JUNCTION_NODE_POSITION_CONFLICT, junction.encounterId());
            }
            CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:junction-routing-node-id:v1")
                    .put(inputBindingSha256).put(junction.dimension()).put(junction.encounterId())
                    .put(kind).put(position.canonicalToken());
            if (!"AT_GRADE".equals(kind)) {
                RouteGroup grade = groups.getFirst();
                sha.put(grade.route.edge.id()).put(grade.centerOrdinal);
            }
            nodeId = sha.finish();
            if (nodeBuilders.containsKey(nodeId)) return BindResult.failure(JunctionRoutingFailure.DERIVED_ID_COLLISION, nodeId);
            nodeBuilders.put(nodeId, new NodeBuilder(nodeId, position, null));
            originalNodeByPosition.put(position, nodeId);
        } else if (!existingBoundaryNodeIds.contains(nodeId)) {
            return BindResult.failure(JunctionRoutingFailure.JUNCTION_NODE_POSITION_CONFLICT, position.canonicalToken());
        }

        NodeBuilder node = nodeBuilders.get(nodeId);
        if (node == null || !node.position.equals(position)) {
            return BindResult.failure(JunctionRoutingFailure.JUNCTION_NODE_POSITION_CONFLICT, junction.encounterId());
        }
        node.junctionIds.add(junction.encounterId());
        return BindResult.success(nodeId);
    }

    private static JunctionRoutingCompilationResult bindCuts(PlannedJunction junction, List<RouteGroup> groups,
            String nodeId, Map<String, RouteContext> contextsByEdgeId, TreeMap<String, NodeBuilder> nodeBuilders,
            JunctionRoutingLimits limits, MutableReceipt receipt) {
        NodeBuilder node = nodeBuilders.get(nodeId);
        for (RouteGroup group : groups) {
            if (!receipt.consume(2, limits.maxWorkUnits())) {
                return reject(JunctionRoutingFailure.WORK_BUDGET_EXCEEDED, "junction cut binding", receipt);
            }
            RouteContext context = contextsByEdgeId.get(group.route.edge.id());
            String previousNode = context.cuts.putIfAbsent(group.centerOrdinal, nodeId);
            String centerClaim = context.centerClaims.putIfAbsent(group.centerOrdinal, junction.encounterId());
            if (centerClaim != null && !centerClaim.equals(junction.encounterId())
                    || previousNode != null && !previousNode.equals(nodeId)) {
                return reject(JunctionRoutingFailure.DUPLICATE_ROUTE_CUT, context.edge.id() + ":" + group.centerOrdinal, receipt);
            }
            if (!node.addStation(context.edge.id(), group.centerOrdinal)) {
                return reject(JunctionRoutingFailure.DUPLICATE_ROUTE_CUT, context.edge.id() + ":" + group.centerOrdinal, receipt);
            }
        }
        return null;
    }

    private static PathResult verifyPath(RouteContext context, int startOrdinal, int endOrdinal,
            VerifiedRouteAlignment alignment, JunctionRoutingLimits limits, MutableReceipt receipt) {
        if (startOrdinal < 0 || endOrdinal <= startOrdinal || endOrdinal >= context.stations.size()) {
            return PathResult.failure(JunctionRoutingFailure.ARC_LENGTH_MISMATCH, context.edge.id());
        }
        CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:junction-routing-station-path:v1")
                .put(context.edge.id()).put(startOrdinal).put(endOrdinal).put(endOrdinal - startOrdinal + 1);
        RoadPosition previous = null;
        long length = 0;
        for (int ordinal = startOrdinal; ordinal <= endOrdinal; ordinal++) {
            if (!receipt.consume(1, limits.maxWorkUnits())) {
                return PathResult.failure(JunctionRoutingFailure.WORK_BUDGET_EXCEEDED, "arc station traversal");
            }
            AlignedStation station = context.stations.get(ordinal);
            if (station.ordinal() != ordinal || alignment.station(context.edge.id(), ordinal)
                    .filter(station::equals).isEmpty()) {
                return PathResult.failure(JunctionRoutingFailure.ROUTE_ALIGNMENT_INDEX_MISMATCH, context.edge.id() + ":" + ordinal);
            }
            RoadPosition position = station.position();
            sha.put(station.canonicalToken());
            if (previous != null) {
                long horizontal = Math.abs((long) position.x() - previous.x()) + Math.abs((long) position.z() - previous.z());
                long vertical = Math.abs((long) position.y() - previous.y());
                if (!position.dimension().equals(previous.dimension()) || horizontal != 1 || vertical > 1) {
                    return PathResult.failure(JunctionRoutingFailure.ARC_GEOMETRY_MISMATCH, context.edge.id() + ":" + ordinal);
                }
                length++;
            }
            previous = position;
        }
        if (length != (long) endOrdinal - startOrdinal) {
            return PathResult.failure(JunctionRoutingFailure.ARC_LENGTH_MISMATCH, context.edge.id() + ":" + startOrdinal + ":" + endOrdinal);
        }
        return PathResult.success(length, sha.finish());
    }

    private static JunctionRoutingCompilationResult reject(
            JunctionRoutingFailure failure, String detail, MutableReceipt receipt) {
        return new JunctionRoutingCompilationResult(Optional.empty(), failure, detail, receipt.freeze());
    }

    private static long add(long left, long right) {
        return left < 0 || right < 0 || left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }

    private static long multiply(long left, long right) {
        return left < 0 || right < 0 || left != 0 && right > Long.MAX_VALUE / left
                ? Long.MAX_VALUE : left * right;
    }

    private static final class NodeBuilder {
        private final String id;
        private final RoadPosition position;
        private final String originalNodeId;
        private final Set<String> junctionIds = new TreeSet<>();
        private final TreeMap<String, Integer> routeStations = new TreeMap<>();

        private NodeBuilder(String id, RoadPosition position, String originalNodeId) {
            this.id = id;
            this.position = position;
            this.originalNodeId = originalNodeId;
        }

        private boolean addStation(String routeId, int ordinal) {
            Integer previous = routeStations.putIfAbsent(routeId, ordinal);
            return previous == null || previous == ordinal;
        }

        private JunctionRoutingNode build() {
            List<JunctionRoutingNode.RouteStation> stations = routeStations.entrySet().stream()
                    .map(entry -> new JunctionRoutingNode.RouteStation(entry.getKey(), entry.getValue()))
                    .toList();
            return new JunctionRoutingNode(id, position, originalNodeId, junctionIds, stations);
        }
    }

    private static final class RouteContext {
        private final RoadEdge edge;
        private final EngineeredRoute engineered;
        private final List<AlignedStation> stations;
        private final String alignmentStartNode;
        private final String alignmentEndNode;
        private final TreeMap<Integer, String> cuts = new TreeMap<>();
        private final TreeMap<Integer, String> centerClaims = new TreeMap<>();
        private final List<LegInterval> intervals = new ArrayList<>();

        private RouteContext(
                RoadEdge edge,
                EngineeredRoute engineered,
                List<AlignedStation> stations,
                String alignmentStartNode,
                String alignmentEndNode) {
            this.edge = edge;
            this.engineered = engineered;
            this.stations = stations;
            this.alignmentStartNode = alignmentStartNode;
            this.alignmentEndNode = alignmentEndNode;
        }
    }

    private record RouteGroup(
            RouteContext route,
            int centerOrdinal,
            RoadPosition center,
            List<Integer> boundaryOrdinals) {
        private RouteGroup {
            boundaryOrdinals = List.copyOf(boundaryOrdinals);
        }
    }
    private record LegInterval(String encounterId, int lowOrdinal, int highOrdinal) {}
    private record GroupResult(
            List<RouteGroup> groups,
            JunctionRoutingFailure failure,
            String detail) {
        private static GroupResult success(List<RouteGroup> groups) {
            return new GroupResult(List.copyOf(groups), JunctionRoutingFailure.NONE, "");
        }

        private static GroupResult failure(JunctionRoutingFailure description, String detail) {
            return new GroupResult(List.of(), description, detail);
        }
    }

    private record BindResult(
            String nodeId,
            JunctionRoutingFailure failure,
            String detail) {
        private static BindResult success(String nodeId) {
            return new BindResult(nodeId, JunctionRoutingFailure.NONE, "");
        }

        private static BindResult failure(JunctionRoutingFailure description, String detail) {
            return new BindResult("", description, detail);
        }
    }

    private record PathResult(
            long length,
            String rootSha256,
            JunctionRoutingFailure failure,
            String detail) {
        private static PathResult success(long length, String rootSha256) {
            return new PathResult(length, rootSha256, JunctionRoutingFailure.NONE, "");
        }

        private static PathResult failure(JunctionRoutingFailure description, String detail) {
            return new PathResult(0, "", description, detail);
        }
    }

    private static final class MutableReceipt {
        private final int submittedPlans;
        private final int submittedJunctions;
        private final int alignmentStationsAvailable;
        private int verifiedJunctions;
        private int legsChecked;
        private int graphNodesIndexed;
        private int routesIndexed;
        private int centersBound;
        private int atGradeJunctionNodes;
        private int gradeSeparatedJunctionNodes;
        private int routingNodesBuilt;
        private int cutPointsBound;
        private int arcsBuilt;
        private long arcStationSteps;
        private long workUnits;

        private MutableReceipt(int submittedPlans, int submittedJunctions, int alignmentStationsAvailable) {
            this.submittedPlans = submittedPlans;
            this.submittedJunctions = submittedJunctions;
            this.alignmentStationsAvailable = alignmentStationsAvailable;
        }

        private boolean consume(long units, long maxWorkUnits) {
            if (units < 0 || workUnits > maxWorkUnits - units) return false;
            workUnits += units;
            return true;
        }

        private JunctionRoutingReceipt freeze() {
            return new JunctionRoutingReceipt(submittedPlans, submittedJunctions, verifiedJunctions,
                    legsChecked, graphNodesIndexed, routesIndexed, alignmentStationsAvailable, centersBound,
                    atGradeJunctionNodes, gradeSeparatedJunctionNodes, routingNodesBuilt, cutPointsBound,
                    arcsBuilt, arcStationSteps, workUnits);
        }
    }
}
