/*
 * Checks caller-supplied road-function assignments against an engineered road network and, when
 * every check passes, issues a RoadFunctionPlan with one assignment per edge. Every public
 * overload funnels into compileInternal, which first runs cheap count and budget checks, then
 * copies the assignments into a snapshot, sorts it by edge id and checks identifiers and
 * duplicates. It then checks each assignment against its graph edge, its engineered route and
 * destination reachability. Reachability comes from a ReachabilityIndex built from either the road
 * graph or a junction-routing topology. A MutableReceipt gathers counters across all steps and is
 * frozen into each returned result, whether success or rejection.
 */
package com.ixnovik.roadnetwork.routing;

import com.ixnovik.roadnetwork.junction.routing.JunctionRoutingArc;
import com.ixnovik.roadnetwork.junction.routing.JunctionRoutingNode;
import com.ixnovik.roadnetwork.junction.routing.JunctionRoutingTopology;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.planning.EngineeredRoadNetwork;
import com.ixnovik.roadnetwork.planning.EngineeredRoute;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayDeque;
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

/**
 * Stateless compiler that binds caller-classified road functions to an already
 * engineered graph. Output assignments are declared in stable edge-id order.
 */
public final class RoadFunctionPlanCompiler {
    /**
     * The one proof token this compiler hands to RoadFunctionPlan.issue; the token's constructor
     * is private, so only code inside this class can create one.
     */
    private static final PlanIssueProof PLAN_ISSUE_PROOF = new PlanIssueProof();

    /**
     * Marker type that satisfies RoadFunctionPlan.IssueProof; it carries no state and only its
     * type and origin matter.
     */
    static final class PlanIssueProof implements RoadFunctionPlan.IssueProof {
        private PlanIssueProof() {
        }
    }

    /** Compiles an edge-coverage plan without topology destination validation. */
    public RoadFunctionPlanningResult compile(
            EngineeredRoadNetwork engineering,
            long routeRevision,
            Collection<PreparedRoadFunctionAssignment> suppliedAssignments) {
        return compile(engineering, routeRevision, suppliedAssignments,
                RoadFunctionPlanLimits.defaults());
    }

    /**
     * Topology-free mode: compileInternal gets a null topology, so the limits are digested with
     * rootSha256() and reachability is computed over the road graph's own edges.
     */
    public RoadFunctionPlanningResult compile(
            EngineeredRoadNetwork engineering,
            long routeRevision,
            Collection<PreparedRoadFunctionAssignment> suppliedAssignments,
            RoadFunctionPlanLimits limits) {
        return compileInternal(engineering, null, routeRevision,
                suppliedAssignments, limits);
    }

    /** Compiles an edge-coverage plan with exact junction-routing topology checks. */
    public RoadFunctionPlanningResult compile(
            EngineeredRoadNetwork engineering,
            JunctionRoutingTopology topology,
            long routeRevision,
            Collection<PreparedRoadFunctionAssignment> suppliedAssignments) {
        return compile(engineering, topology, routeRevision, suppliedAssignments,
                RoadFunctionPlanLimits.defaults());
    }

    /**
     * A null topology is refused here with an exception instead of falling back to topology-free
     * mode, so callers of this overload always get topology checks.
     */
    public RoadFunctionPlanningResult compile(
            EngineeredRoadNetwork engineering,
            JunctionRoutingTopology topology,
            long routeRevision,
            Collection<PreparedRoadFunctionAssignment> suppliedAssignments,
            RoadFunctionPlanLimits limits) {
        Objects.requireNonNull(topology, "topology");
        return compileInternal(engineering, topology, routeRevision,
                suppliedAssignments, limits);
    }

    /**
     * Checks run in a fixed order and the first failure returns a rejection at once, so cheaper
     * bound checks always come before any per-edge or graph traversal work.
     */
    private RoadFunctionPlanningResult compileInternal(
            EngineeredRoadNetwork engineering,
            JunctionRoutingTopology topology,
            long routeRevision,
            Collection<PreparedRoadFunctionAssignment> suppliedAssignments,
            RoadFunctionPlanLimits limits) {
        Objects.requireNonNull(engineering, "engineering");
        Objects.requireNonNull(suppliedAssignments, "suppliedAssignments");
        Objects.requireNonNull(limits, "limits");
        String graphRootSha256 = engineering.graph().deterministicDigest();
        String engineeringRootSha256 = engineering.engineeringRoot();
        boolean topologyAware = topology != null;
        String topologyRootSha256 = topologyAware ? topology.rootSha256() : null;
        // The two modes digest the limits differently, so a receipt or plan records which set of
        // limit rules it was compiled under.
        String limitsRootSha256 = topologyAware
                ? limits.topologyAwareRootSha256()
                : limits.rootSha256();
        int submittedAssignments = suppliedAssignments.size();
        // The receipt is built before any check, so even the earliest rejection reports the input
        // digests and the submitted count.
        MutableReceipt receipt = new MutableReceipt(routeRevision, submittedAssignments,
                graphRootSha256, engineeringRootSha256, limitsRootSha256,
                topologyRootSha256);
        // The topology must have been derived from exactly this graph and engineering result; if
        // either digest differs, its nodes and arcs cannot be trusted for reachability.
        if (topologyAware
                && (!topology.graphRootSha256().equals(graphRootSha256)
                || !topology.engineeringRootSha256().equals(engineeringRootSha256))) {
            return reject(RoadFunctionPlanningFailure.TOPOLOGY_BINDING_MISMATCH,
                    "junction routing topology does not bind the engineering input", receipt);
        }
        // Revisions start at 1; a zero or negative revision is rejected, and the receipt
        // constructor clamps it to 0.
        if (routeRevision < 1L) {
            return reject(RoadFunctionPlanningFailure.INVALID_ROUTE_REVISION,
                    "route revision must be positive", receipt);
        }
        int edgeCount = engineering.graph().edges().size();
        // Both sizes are bounded before anything is copied, so a very large caller collection is
        // refused without allocating a snapshot for it.
        if (edgeCount > limits.maxEdges() || submittedAssignments > limits.maxEdges()) {
            return reject(RoadFunctionPlanningFailure.EDGE_BUDGET_EXCEEDED,
                    "edge count exceeds configured bound", receipt);
        }
        // Counts must match exactly. Together with the duplicate and unknown-edge checks below,
        // this gives one assignment per edge; for example, 3 edges with ids a, a, b passes here
        // but fails as a duplicate.
        if (submittedAssignments < edgeCount) {
            return reject(RoadFunctionPlanningFailure.MISSING_EDGE_ASSIGNMENT,
                    "every engineered edge needs one assignment", receipt);
        }
        if (submittedAssignments > edgeCount) {
            return reject(RoadFunctionPlanningFailure.EXTRA_EDGE_ASSIGNMENT,
                    "assignment set contains more entries than the graph", receipt);
        }

        List<PreparedRoadFunctionAssignment> snapshot;
        int destinationCount;
        try {
            // Assignments are copied once into a fixed-capacity list, and all later steps read
            // only this snapshot, never the caller's collection.
            snapshot = new ArrayList<>(submittedAssignments);
            long totalDestinations = 0L;
            for (PreparedRoadFunctionAssignment assignment : suppliedAssignments) {
                // A collection that yields more elements than its reported size is caught before
                // the extra element is stored.
                if (snapshot.size() >= submittedAssignments) {
                    return reject(RoadFunctionPlanningFailure.UNSTABLE_ASSIGNMENT_COLLECTION,
                            "assignment collection grew during capture", receipt);
                }
                PreparedRoadFunctionAssignment value = Objects.requireNonNull(
                        assignment, "assignment");
                int first = value.firstToSecondDestinations().size();
                int second = value.secondToFirstDestinations().size();
                // Each direction of travel needs at least one destination; an empty list in either
                // direction rejects the whole plan.
                if (first == 0 || second == 0) {
                    return reject(RoadFunctionPlanningFailure.EMPTY_DIRECTION_DESTINATIONS,
                            safeEdgeId(value.edgeId()), receipt);
                }
                if (first > limits.maxDestinationsPerDirection()
                        || second > limits.maxDestinationsPerDirection()) {
                    return reject(RoadFunctionPlanningFailure.DESTINATION_DIRECTION_BUDGET_EXCEEDED,
                            safeEdgeId(value.edgeId()), receipt);
                }
                // Totals are summed in long with exact arithmetic; for example, with a limit of
                // 100, assignments carrying 2+3 and 50+50 destinations reach 5 and then 105, and
                // the second one is rejected.
                totalDestinations = Math.addExact(totalDestinations,
                        Math.addExact((long) first, (long) second));
                if (totalDestinations > limits.maxTotalDestinations()) {
                    return reject(RoadFunctionPlanningFailure.DESTINATION_BUDGET_EXCEEDED,
                            "destination count exceeds configured bound", receipt);
                }
                snapshot.add(value);
            }
            // A collection that shrank or reported a different size after iteration is treated as
            // unstable, even if every element looked valid.
            if (snapshot.size() != submittedAssignments
                    || suppliedAssignments.size() != submittedAssignments) {
                return reject(RoadFunctionPlanningFailure.UNSTABLE_ASSIGNMENT_COLLECTION,
                        "assignment collection changed during capture", receipt);
            }
            destinationCount = Math.toIntExact(totalDestinations);
            receipt.destinationsSubmitted = destinationCount;
            // A preflight cost estimate; topology mode adds one unit per topology node and two per
            // arc, matching the traversal the reachability index will do.
            long workUnits = requiredWork(edgeCount, engineering.graph().nodes().size(),
                    destinationCount);
            if (topologyAware) {
                workUnits = Math.addExact(workUnits, Math.addExact(
                        topology.nodeCount(), Math.multiplyExact(topology.arcCount(), 2L)));
            }
            receipt.workUnits = workUnits;
            if (workUnits > limits.maxWorkUnits()) {
                return reject(RoadFunctionPlanningFailure.WORK_BUDGET_EXCEEDED,
                        "preflight work exceeds configured bound", receipt);
            }
        } catch (ArithmeticException e) {
            return reject(RoadFunctionPlanningFailure.COUNTER_OVERFLOW,
                    "road-function counters overflowed", receipt);
        } catch (NullPointerException e) {
            return reject(RoadFunctionPlanningFailure.UNSTABLE_ASSIGNMENT_COLLECTION,
                    "assignment collection contains null state", receipt);
        }

        for (PreparedRoadFunctionAssignment assignment : snapshot) {
            // Every edge id is checked for SHA-256 form before sorting, so the sort and the
            // duplicate scan compare only well-formed ids.
            if (!CanonicalSha256.isSha256(assignment.edgeId())) {
                return reject(RoadFunctionPlanningFailure.INVALID_EDGE_IDENTIFIER,
                        safeEdgeId(assignment.edgeId()), receipt);
            }
        }
        // Sorting gives the issued plan a stable edge-id order and makes duplicates adjacent; for
        // example, a, b, a becomes a, a, b and the check at index 1 finds it.
        snapshot.sort(Comparator.comparing(
                PreparedRoadFunctionAssignment::edgeId));
        for (int index = 1; index < snapshot.size(); index++) {
            if (snapshot.get(index - 1).edgeId().equals(snapshot.get(index).edgeId())) {
                return reject(RoadFunctionPlanningFailure.DUPLICATE_EDGE_ASSIGNMENT,
                        snapshot.get(index).edgeId(), receipt);
            }
        }

        // Lookup tables keyed by edge id let each assignment find its edge and engineered route in
        // constant time.
        Map<String, RoadEdge> currentEdges = new HashMap<>();
        engineering.graph().edges().forEach(edge ->
                currentEdges.put(edge.id(), edge));
        Map<String, EngineeredRoute> routesByEdge = new HashMap<>();
        engineering.routes().forEach(route -> routesByEdge.put(route.edgeId(), route));
        // The index is built before the topology node check, but it is only queried after that
        // check passes.
        ReachabilityIndex reachability = new ReachabilityIndex(engineering, topology);
        if (topologyAware) {
            // In topology mode every graph node must appear in the topology as an original graph
            // node at the same position; otherwise graph-based destinations could not be looked up
            // in the topology components.
            for (RoadNode node : engineering.graph().nodes()) {
                JunctionRoutingNode topologyNode = topology.node(node.id()).orElse(null);
                if (topologyNode == null
                        || !topologyNode.isOriginalGraphNode()
                        || !topologyNode.position().equals(node.position())) {
                    return reject(RoadFunctionPlanningFailure.TOPOLOGY_NODE_MISSING,
                            node.id(), receipt);
                }
            }
        }
        // Node and edge examination counts are recorded only after the graph-level checks succeed.
        receipt.graphNodesExamined = engineering.graph().nodes().size();
        receipt.graphEdgesExamined = edgeCount;

        List<RoadFunctionAssignment> issued = new ArrayList<>(edgeCount);
        // Each assignment is counted as examined before its checks, so a rejection receipt
        // includes the assignment that failed.
        for (PreparedRoadFunctionAssignment supplied : snapshot) {
            receipt.assignmentsExamined++;
            RoadEdge edge = currentEdges.get(supplied.edgeId());
            if (edge == null) {
                return reject(RoadFunctionPlanningFailure.UNKNOWN_EDGE,
                        supplied.edgeId(), receipt);
            }
            EngineeredRoute route = routesByEdge.get(supplied.edgeId());
            if (route == null) {
                return reject(RoadFunctionPlanningFailure.MISSING_ENGINEERED_ROUTE,
                        supplied.edgeId(), receipt);
            }
            // Compatibility is judged against the route's effective road class, not the requested
            // one; both are carried into the issued assignment.
            RoadClass effectiveRoadClass = route.effectiveRoadClass();
            if (!supplied.function().supports(effectiveRoadClass)) {
                return reject(RoadFunctionPlanningFailure.ROAD_CLASS_INCOMPATIBLE,
                        supplied.edgeId() + ":" + supplied.function().name()
                                + ":" + effectiveRoadClass.name(), receipt);
            }
            // The vehicle capability must equal the function's required capability exactly; a
            // different capability is rejected even if it might seem broader.
            if (supplied.vehicleCapability() != supplied.function()
                    .requiredVehicleCapability()) {
                return reject(RoadFunctionPlanningFailure.VEHICLE_CAPABILITY_INCOMPATIBLE,
                        supplied.edgeId(), receipt);
            }
            // The designation reference is optional and is only validated when present.
            if (supplied.designationReference().isPresent()
                    && !isResourceId(supplied.designationReference().orElseThrow())) {
                return reject(RoadFunctionPlanningFailure.INVALID_DESIGNATION_REFERENCE,
                        supplied.edgeId(), receipt);
            }
            // First-to-second destinations are tested from the edge's second node, where that
            // direction of travel arrives; validateDestinations writes the failure detail into the
            // receipt and reject reads it back.
            RoadFunctionPlanningFailure destinationFailure = validateDestinations(
                    supplied.firstToSecondDestinations(), edge.secondNodeId(), edge,
                    reachability, receipt);
            if (destinationFailure != RoadFunctionPlanningFailure.NONE) {
                return reject(destinationFailure, receipt.detail, receipt);
            }
            destinationFailure = validateDestinations(
                    supplied.secondToFirstDestinations(), edge.firstNodeId(), edge,
                    reachability, receipt);
            if (destinationFailure != RoadFunctionPlanningFailure.NONE) {
                return reject(destinationFailure, receipt.detail, receipt);
            }
            // The assignment constructor may apply its own checks; an IllegalArgumentException
            // from it is reported against this edge rather than thrown to the caller.
            try {
                issued.add(new RoadFunctionAssignment(
                        edge.id(),
                        edge.dimension(),
                        edge.firstNodeId(),
                        edge.secondNodeId(),
                        route.requestedRoadClass(),
                        effectiveRoadClass,
                        supplied.function(),
                        supplied.vehicleCapability(),
                        supplied.firstToSecondDestinations(),
                        supplied.secondToFirstDestinations(),
                        supplied.designationReference(),
                        routeRevision,
                        graphRootSha256,
                        engineeringRootSha256));
            } catch (IllegalArgumentException invalidDecision) {
                return reject(RoadFunctionPlanningFailure.GENERATED_PLAN_REJECTED,
                        supplied.edgeId(), receipt);
            }
            receipt.assignmentsIssued++;
        }
        // A final guard that the issued list has exactly one entry per engineered edge before a
        // plan is built.
        if (issued.size() != edgeCount) {
            return reject(RoadFunctionPlanningFailure.MISSING_EDGE_ASSIGNMENT,
                    "not every engineered edge was assigned", receipt);
        }
        // The outcome is set to NONE before freezing, so the successful receipt records success.
        receipt.outcome = RoadFunctionPlanningFailure.NONE;
        RoadFunctionPlanningReceipt finalReceipt = receipt.freeze();
        try {
            // Topology mode builds version-2 plan data carrying the topology digest; the other
            // mode uses the shorter constructor without it.
            RoadFunctionPlanData data = topologyAware
                    ? new RoadFunctionPlanData(
                            2,
                            routeRevision, graphRootSha256,
                            engineeringRootSha256, limitsRootSha256,
                            Optional.of(topologyRootSha256), finalReceipt,
                            issued, destinationCount, null)
                    : new RoadFunctionPlanData(routeRevision, graphRootSha256,
                            engineeringRootSha256, limitsRootSha256, finalReceipt,
                            issued, destinationCount, null);
            return new RoadFunctionPlanningResult(Optional.of(RoadFunctionPlan.issue(
                    RoadFunctionPlanCompiler.PLAN_ISSUE_PROOF, data)),
                    RoadFunctionPlanningFailure.NONE, "", finalReceipt);
        } catch (ArithmeticException | IllegalArgumentException invalidPlan) {
            receipt.outcome = RoadFunctionPlanningFailure.GENERATED_PLAN_REJECTED;
            receipt.assignmentsIssued = 0;
            return reject(RoadFunctionPlanningFailure.GENERATED_PLAN_REJECTED,
                    invalidPlan.getMessage() == null
                            ? "invalid generated plan"
                            : invalidPlan.getMessage(), receipt);
        }
    }

    /**
     * Checks one direction's destinations in order: SHA-256 form, no repeat within this list,
     * known graph node, same dimension as the edge, and same component as currentNode. It stops at
     * the first failure and returns NONE only when all pass. Repeats are tracked per call, so the
     * same node may appear in both directions; for example, [n1, n1] fails as a duplicate on the
     * second n1.
     */
    private static RoadFunctionPlanningFailure validateDestinations(
            List<String> destinations,
            String currentNode,
            RoadEdge edge,
            ReachabilityIndex reachability,
            MutableReceipt receipt) {
        Set<String> seen = new HashSet<>();
        for (String destination : destinations) {
            // The examined count includes the destination that fails, so receipts show how far
            // validation got.
            receipt.destinationsExamined++;
            if (!CanonicalSha256.isSha256(destination)) {
                // A malformed destination is not echoed into the detail; only the truncated edge
                // id and a fixed marker are recorded.
                receipt.detail = safeEdgeId(edge.id()) + ":invalid-destination";
                return RoadFunctionPlanningFailure.UNKNOWN_DESTINATION;
            }
            if (!seen.add(destination)) {
                receipt.detail = edge.id() + ":" + destination;
                return RoadFunctionPlanningFailure.DUPLICATE_DESTINATION;
            }
            // Only original graph nodes count as destinations; topology-only nodes are absent from
            // this map even in topology mode.
            RoadNode node = reachability.node(destination);
            if (node == null) {
                receipt.detail = edge.id() + ":" + destination;
                return RoadFunctionPlanningFailure.UNKNOWN_DESTINATION;
            }
            if (!edge.dimension().equals(node.dimension())) {
                receipt.detail = edge.id() + ":" + destination;
                return RoadFunctionPlanningFailure.DESTINATION_DIMENSION_MISMATCH;
            }
            // Reachability is component membership from the index, not a directed path search.
            if (!reachability.connected(currentNode, destination)) {
                receipt.detail = edge.id() + ":" + destination;
                return RoadFunctionPlanningFailure.UNREACHABLE_DESTINATION;
            }
        }
        return RoadFunctionPlanningFailure.NONE;
    }

    /**
     * Estimates work as nodes + edges + 3 per edge + 2 per destination; for example, 4 nodes, 3
     * edges and 10 destinations give 4 + 3 + 9 + 20 = 36 units. Exact arithmetic throws on
     * overflow, and the caller turns that into a counter-overflow rejection.
     */
    private static long requiredWork(int edgeCount, int nodeCount, int destinationCount) {
        return Math.addExact(Math.addExact(Math.addExact(nodeCount, edgeCount),
                Math.multiplyExact(edgeCount, 3L)),
                Math.multiplyExact(destinationCount, 2L));
    }

    /**
     * Accepts namespace:path ids of at most 512 characters using lowercase letters, digits and the
     * listed punctuation; for example, "roads:main/a1" passes and "Roads:a1" fails on the
     * uppercase R.
     */
    private static boolean isResourceId(String value) {
        return value != null && value.length() <= 512
                && value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+");
    }

    /**
     * Keeps failure details bounded: null becomes "<null>" and anything longer than 128 characters
     * is cut to its first 128.
     */
    private static String safeEdgeId(String value) {
        return value == null ? "<null>" : (value.length() > 128 ? value.substring(0, 128)
                : value);
    }

    /**
     * Records the failure and its detail on the receipt and returns a result with no plan and a
     * frozen copy of the receipt.
     */
    private static RoadFunctionPlanningResult reject(
            RoadFunctionPlanningFailure failure,
            String detail,
            MutableReceipt receipt) {
        receipt.outcome = failure;
        receipt.detail = Objects.requireNonNull(detail, "detail");
        return new RoadFunctionPlanningResult(Optional.empty(), failure, detail,
                receipt.freeze());
    }

    /**
     * Gives node lookup by id plus undirected connectivity: each node is labelled with the id of
     * the seed node whose breadth-first search first reached it, and two nodes are connected when
     * their labels match.
     */
    private static final class ReachabilityIndex {
        private final Map<String, RoadNode> nodes = new HashMap<>();
        private final Map<String, String> components = new HashMap<>();

        private ReachabilityIndex(EngineeredRoadNetwork network,
                                  JunctionRoutingTopology topology) {
            for (RoadNode node : network.graph().nodes()) {
                nodes.put(node.id(), node);
            }
            if (topology != null) {
                buildTopologyComponents(topology);
                return;
            }
            // Without a topology, components come from a breadth-first search over the road
            // graph's edges, seeded from each node that is not yet labelled.
            ArrayDeque<String> queue = new ArrayDeque<>();
            for (RoadNode seed : network.graph().nodes()) {
                if (components.containsKey(seed.id())) {
                    continue;
                }
                String component = seed.id();
                queue.addLast(seed.id());
                while (!queue.isEmpty()) {
                    String current = queue.removeFirst();
                    // A node can be queued more than once before it is labelled; putIfAbsent makes
                    // later copies no-ops, so each node keeps its first label and is expanded
                    // once.
                    if (components.putIfAbsent(current, component) != null) {
                        continue;
                    }
                    for (RoadEdge edge : network.graph().edgesAt(current)) {
                        String next = edge.otherNode(current);
                        if (!components.containsKey(next)) {
                            queue.addLast(next);
                        }
                    }
                }
            }
        }

        /**
         * Same breadth-first labelling over topology arcs, so junction-internal nodes can link
         * graph nodes that share no direct road edge.
         */
        private void buildTopologyComponents(JunctionRoutingTopology topology) {
            ArrayDeque<String> queue = new ArrayDeque<>();
            for (JunctionRoutingNode seed : topology.nodes()) {
                if (components.containsKey(seed.id())) {
                    continue;
                }
                String component = seed.id();
                queue.addLast(seed.id());
                while (!queue.isEmpty()) {
                    String current = queue.removeFirst();
                    if (components.putIfAbsent(current, component) != null) {
                        continue;
                    }
                    for (JunctionRoutingArc arc : topology.arcsAt(current)) {
                        String next = arc.otherNode(current);
                        if (!components.containsKey(next)) {
                            queue.addLast(next);
                        }
                    }
                }
            }
        }

        private RoadNode node(String id) {
            return nodes.get(id);
        }

        /**
         * Returns false when the first node has no label; when only the second is unlabelled,
         * equals(null) also yields false.
         */
        private boolean connected(String first, String second) {
            String firstComponent = components.get(first);
            return firstComponent != null && firstComponent.equals(components.get(second));
        }
    }

    /**
     * Collects counters and the current outcome during one compile call; freeze copies them into
     * an immutable receipt and may be called more than once.
     */
    private static final class MutableReceipt {
        private final long routeRevision;
        private final int assignmentsSubmitted;
        private final String graphRootSha256;
        private final String engineeringRootSha256;
        private final String limitsRootSha256;
        private final String topologyRootSha256;
        private int assignmentsExamined;
        private int assignmentsIssued;
        private int destinationsSubmitted;
        private int destinationsExamined;
        private int graphNodesExamined;
        private int graphEdgesExamined;
        private long workUnits;
        /**
         * This default is always overwritten before any freeze in compileInternal, by reject or by
         * the success path.
         */
        private RoadFunctionPlanningFailure outcome =
                RoadFunctionPlanningFailure.INVALID_ROUTE_REVISION;
        private String detail = "";

        private MutableReceipt(
                long routeRevision,
                int assignmentsSubmitted,
                String graphRootSha256,
                String engineeringRootSha256,
                String limitsRootSha256,
                String topologyRootSha256) {
            // Negative inputs are clamped so the receipt never reports a negative revision or
            // count; for example, a revision of -5 is recorded as 0.
            this.routeRevision = Math.max(0L, routeRevision);
            this.assignmentsSubmitted = Math.max(0, assignmentsSubmitted);
            this.graphRootSha256 = graphRootSha256;
            this.engineeringRootSha256 = engineeringRootSha256;
            this.limitsRootSha256 = limitsRootSha256;
            this.topologyRootSha256 = topologyRootSha256;
        }

        /**
         * A receipt without a topology digest is version 1; with one it is version 2 and includes
         * that digest.
         */
        private RoadFunctionPlanningReceipt freeze() {
            return topologyRootSha256 == null
                    ? new RoadFunctionPlanningReceipt(
                    1,
                    routeRevision,
                    assignmentsSubmitted,
                    assignmentsExamined,
                    assignmentsIssued,
                    destinationsSubmitted,
                    destinationsExamined,
                    graphNodesExamined,
                    graphEdgesExamined,
                    workUnits,
                    outcome,
                    graphRootSha256,
                    engineeringRootSha256,
                    limitsRootSha256)
                    : new RoadFunctionPlanningReceipt(
                    2,
                    routeRevision,
                    assignmentsSubmitted,
                    assignmentsExamined,
                    assignmentsIssued,
                    destinationsSubmitted,
                    destinationsExamined,
                    graphNodesExamined,
                    graphEdgesExamined,
                    workUnits,
                    outcome,
                    graphRootSha256,
                    engineeringRootSha256,
                    limitsRootSha256,
                    Optional.of(topologyRootSha256));
        }
    }
}
