/*
 * Turns a road graph, a set of named destinations and a list of sign sites into a SignPlan, or
 * into one failure result at the first problem found; no partial plan is ever returned. Both
 * public entry points lead into planInternal, which validates the inputs and indexes edges and
 * destinations once. It then walks the sites in canonical order. For each site it runs route, a
 * bounded shortest-path search from the junction, and rebuilds each destination's path with
 * recoverPath. It picks a turn arrow from the approach geometry and hashes the path with
 * pathDigest. The running target count is shared across all sites and capped by the limits.
 */
package com.ixnovik.roadnetwork.signage;

import com.ixnovik.roadnetwork.model.DeterministicDigest;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.routing.RoadFunction;
import com.ixnovik.roadnetwork.signage.function.DirectionalSignVariant;
import com.ixnovik.roadnetwork.signage.function.RoadFunctionSignBinding;
import com.ixnovik.roadnetwork.signage.function.RoadFunctionSignBindingSet;
import com.ixnovik.roadnetwork.signage.placement.PhysicalSignPurpose;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Plans directional signs at graph nodes. Each site only records the next
 * directed edge toward each of its destinations.
 */
public final class SignPlanner {
    /**
     * Plans without function bindings, so binding is null for every site. The road class then
     * comes from the approach edge, and any site that requests an overhead gantry fails.
     */
    public SignPlanningResult plan(SparseRoadGraph graph,
                                   Collection<NamedDestination> namedDestinations,
                                   Collection<SignSite> sites,
                                   SignPlanningLimits limits) {
        return planInternal(graph, namedDestinations, sites, limits, null);
    }

    /**
     * Plans directional content from a function/sign binding set, which
     * must belong to the same graph.
     */
    public SignPlanningResult plan(SparseRoadGraph graph,
                                   Collection<NamedDestination> namedDestinations,
                                   RoadFunctionSignBindingSet functionBindings,
                                   SignPlanningLimits limits) {
        Objects.requireNonNull(graph, "graph");
        Objects.requireNonNull(functionBindings, "functionBindings");
        // The binding set is checked against the graph's digest before the other arguments are
        // validated; their null checks happen in planInternal.
        if (!functionBindings.graphRootSha256().equals(graph.deterministicDigest())) {
            return failure(SignPlanningFailure.ROAD_FUNCTION_BINDING_MISMATCH,
                    "function/sign binding belongs to another graph");
        }
        return planInternal(graph, namedDestinations,
                functionBindings.sites(), limits, functionBindings);
    }

    /**
     * functionBindings may be null; when it is present, every site must have its own matching
     * binding.
     */
    private SignPlanningResult planInternal(SparseRoadGraph graph,
                                            Collection<NamedDestination> namedDestinations,
                                            Collection<SignSite> sites,
                                            SignPlanningLimits limits,
                                            RoadFunctionSignBindingSet functionBindings) {
        Objects.requireNonNull(graph, "graph");
        Objects.requireNonNull(namedDestinations, "namedDestinations");
        Objects.requireNonNull(sites, "sites");
        Objects.requireNonNull(limits, "limits");
        // Collection sizes are checked before any element is inspected, so null entries still
        // count toward maxSites and maxNamedDestinations.
        if (sites.size() > limits.maxSites()
                || namedDestinations.size() > limits.maxNamedDestinations()) {
            return failure(SignPlanningFailure.LIMIT_EXCEEDED,
                    "top-level sign input budget");
        }

        Map<String, RoadEdge> edgesById = new HashMap<>();
        // Exceptions thrown while the graph is read become GRAPH_INCONSISTENT, with the
        // exception's simple class name as the detail.
        try {
            // Index edges by id; each id must be unique and both endpoints must exist.
            for (RoadEdge edge : graph.edges()) {
                // put returns the earlier edge when an id repeats, which flags the duplicate.
                if (edgesById.put(edge.id(), edge) != null
                        || graph.node(edge.firstNodeId()) == null
                        || graph.node(edge.secondNodeId()) == null) {
                    return failure(SignPlanningFailure.GRAPH_INCONSISTENT, "edge index");
                }
            }
        } catch (RuntimeException cause) {
            return failure(SignPlanningFailure.GRAPH_INCONSISTENT, cause.getClass().getSimpleName());
        }

        // Keyed by node id, so each graph node can carry at most one name; a null entry is
        // reported as a missing name.
        Map<String, NamedDestination> destinationsByNode = new HashMap<>();
        for (NamedDestination destination : namedDestinations) {
            if (destination == null) {
                return failure(SignPlanningFailure.MISSING_DESTINATION_NAME, "null destination");
            }
            if (destinationsByNode.put(destination.nodeId(), destination) != null) {
                return failure(SignPlanningFailure.DUPLICATE_DESTINATION_NODE, destination.nodeId());
            }
            if (graph.node(destination.nodeId()) == null) {
                return failure(SignPlanningFailure.UNKNOWN_DESTINATION_NODE, destination.nodeId());
            }
        }

        // Copied so the caller's collection is never reordered. Nulls are rejected before sorting
        // because CANONICAL_ORDER reads each site's id.
        List<SignSite> sortedSites = new ArrayList<>(sites);
        if (sortedSites.stream().anyMatch(Objects::isNull)) {
            return failure(SignPlanningFailure.GRAPH_INCONSISTENT, "null sign site");
        }
        // Canonical order fixes the order of planned signs, and which failure is reported first,
        // whatever the input order.
        sortedSites.sort(SignSite.CANONICAL_ORDER);
        Set<String> seenSiteIds = new HashSet<>();
        List<PlannedSign> plannedSigns = new ArrayList<>();
        // Running total across all sites, compared with maxTotalTargets after each site's targets
        // are built.
        int totalTargets = 0;

        for (SignSite site : sortedSites) {
            if (!seenSiteIds.add(site.id())) {
                return failure(SignPlanningFailure.DUPLICATE_SITE_ID, site.id());
            }
            if (site.destinationNodeIds().size() > limits.maxDestinationsPerSite()) {
                return failure(SignPlanningFailure.LIMIT_EXCEEDED,
                        "destination count at site " + site.id());
            }
            RoadNode node = graph.node(site.junctionNodeId());
            if (node == null) {
                return failure(SignPlanningFailure.UNKNOWN_SITE_NODE, site.junctionNodeId());
            }
            RoadEdge approach = edgesById.get(site.approachEdgeId());
            if (approach == null) {
                return failure(SignPlanningFailure.UNKNOWN_APPROACH_EDGE, site.approachEdgeId());
            }
            // The approach edge must end at the junction, because its other end is used as the
            // point the traveller comes from.
            if (!approach.firstNodeId().equals(node.id())
                    && !approach.secondNodeId().equals(node.id())) {
                return failure(SignPlanningFailure.APPROACH_EDGE_NOT_AT_SITE, site.id());
            }
            RoadFunctionSignBinding binding = functionBindings == null
                    ? null
                    : functionBindings.bindingAtSite(site.id()).orElse(null);
            // With bindings, each site needs its own binding. That binding must equal the site,
            // ask for the approach edge's road class and belong to this graph's digest.
            if (functionBindings != null && (binding == null
                    || !binding.site().equals(site)
                    || binding.requestedRoadClass() != approach.roadClass()
                    || !binding.graphRootSha256().equals(graph.deterministicDigest()))) {
                return failure(SignPlanningFailure.ROAD_FUNCTION_BINDING_MISMATCH, site.id());
            }
            // Gantry checks run in this order: main-road approach, binding present, then highway
            // function and gantry purpose. So a gantry on a non-main road reports
            // GANTRY_REQUIRES_MAIN_ROAD even when no bindings were given.
            if (site.requestedMount() == SignMount.OVERHEAD_GANTRY
                    && approach.roadClass() != RoadClass.MAIN) {
                return failure(SignPlanningFailure.GANTRY_REQUIRES_MAIN_ROAD, site.id());
            }
            // A gantry is only planned with an explicit function binding.
            if (site.requestedMount() == SignMount.OVERHEAD_GANTRY && binding == null) {
                return failure(SignPlanningFailure.ROAD_FUNCTION_BINDING_REQUIRED, site.id());
            }
            // binding is non-null here because the previous check returned for a gantry without
            // one.
            if (site.requestedMount() == SignMount.OVERHEAD_GANTRY
                    && (binding.function() != RoadFunction.INTERREGIONAL_HIGHWAY
                    || binding.purpose() != PhysicalSignPurpose.HIGHWAY_GANTRY)) {
                return failure(SignPlanningFailure.ROAD_FUNCTION_BINDING_MISMATCH, site.id());
            }
            // The far end of the approach edge serves as the previous point for the turn arrow and
            // must share the junction's dimension.
            RoadNode farNode = graph.node(approach.otherNode(node.id()));
            if (farNode == null || !farNode.dimension().equals(node.dimension())) {
                return failure(SignPlanningFailure.GRAPH_INCONSISTENT, site.approachEdgeId());
            }

            // Only destinations other than the junction are searched for. If all of them are the
            // junction, the set is empty and route returns without expanding anything.
            Set<String> searchTargets = new HashSet<>();
            for (String destinationId : site.destinationNodeIds()) {
                NamedDestination named = destinationsByNode.get(destinationId);
                if (named == null) {
                    return failure(SignPlanningFailure.MISSING_DESTINATION_NAME, destinationId);
                }
                RoadNode destinationNode = graph.node(destinationId);
                if (destinationNode == null) {
                    return failure(SignPlanningFailure.UNKNOWN_DESTINATION_NODE, destinationId);
                }
                // A destination in another dimension than the junction fails the whole plan
                // instead of being skipped as unreachable.
                if (!destinationNode.dimension().equals(node.dimension())) {
                    return failure(SignPlanningFailure.DESTINATION_DIMENSION_MISMATCH, destinationId);
                }
                if (!destinationNode.id().equals(node.id())) {
                    searchTargets.add(destinationNode.id());
                }
            }

            // One search per site covers all of its destinations; any routing failure aborts the
            // whole plan, with the site id as detail.
            RoutingResult routing = route(graph, node.id(), searchTargets, limits);
            if (routing.failure() != SignPlanningFailure.NONE) {
                return failure(routing.failure(), site.id());
            }
            List<SignTarget> targets = new ArrayList<>();
            // SignSite stores destinationNodeIds sorted, so targets are built in node-id order.
            for (String destinationId : site.destinationNodeIds()) {
                if (destinationId.equals(node.id())) {
                    // A node can be its own named destination; it has no
                    // traversable next edge and would introduce a fake heading.
                    continue;
                }
                // route records a distance only for nodes it reached, so a destination it never
                // reached has none.
                Long distance = routing.distances().get(destinationId);
                if (distance == null) {
                    // An unreachable destination is skipped, not fatal.
                    continue;
                }
                // The path runs from the junction to the destination; its first edge becomes the
                // target's next edge.
                Path path = recoverPath(node.id(), destinationId, routing);
                if (path == null || path.edgeIds().isEmpty()) {
                    return failure(SignPlanningFailure.GRAPH_INCONSISTENT, destinationId);
                }
                if (path.edgeIds().size() > limits.maxPathEdges()) {
                    return failure(SignPlanningFailure.PATH_BUDGET_EXCEEDED, destinationId);
                }
                // Index 1 is the node just past the junction; it exists because the path has at
                // least one edge.
                RoadNode next = graph.node(path.nodeIds().get(1));
                // Example: far node (0,0), junction (10,0) and next (10,5) give incoming (10,0)
                // and outgoing (0,5), so dot is 0, cross is 50 and the arrow is RIGHT.
                TurnArrow arrow = arrow(farNode.position(), node.position(), next.position());
                if (arrow == null) {
                    return failure(SignPlanningFailure.UNDEFINED_TURN, site.id());
                }
                NamedDestination name = destinationsByNode.get(destinationId);
                // The biome label depends on the mount and on the binding's variant; every other
                // sign shows no biome.
                Optional<String> biome;
                if (site.requestedMount() == SignMount.BRIDGE_APPROACH) {
                    // Bridge approaches show the destination biome when it has one.
                    biome = name.biomeDisplayName();
                } else if (binding != null
                        && binding.variant() == DirectionalSignVariant.DESTINATION_BIOME) {
                    // This variant requires a biome label on every destination.
                    if (name.biomeDisplayName().isEmpty()) {
                        return failure(SignPlanningFailure.MISSING_DESTINATION_BIOME,
                                destinationId);
                    }
                    biome = name.biomeDisplayName();
                } else {
                    biome = Optional.empty();
                }
                // The digest covers the graph, site, destination and the exact ordered edge list,
                // so any change to the chosen route changes it.
                String digest = pathDigest(graph.deterministicDigest(), site.id(), destinationId, path.edgeIds());
                targets.add(new SignTarget(destinationId, name.destinationDisplayName(),
                        biome, distance, arrow, path.edgeIds().getFirst(), digest));
            }
            if (targets.isEmpty()) {
                // Every declared destination was self or unreachable; no
                // empty panel is emitted.
                continue;
            }
            // Checked after each site, so the site that crosses the cap has its targets already
            // counted when the failure is returned.
            totalTargets += targets.size();
            if (totalTargets > limits.maxTotalTargets()) {
                return failure(SignPlanningFailure.LIMIT_EXCEEDED, "total rendered targets");
            }
            // When a binding is present, its effective road class replaces the approach edge's
            // class on the planned sign.
            RoadClass policyRoadClass = binding == null
                    ? approach.roadClass()
                    : binding.effectiveRoadClass();
            plannedSigns.add(PlannedSign.create(site.id(), node.dimension(), node.id(),
                    approach.id(), policyRoadClass,
                    site.requestedMount(), targets));
        }
        // plannedSigns may be empty here when every site was skipped for having no reachable
        // destination.
        return SignPlanningResult.success(SignPlan.create(graph.deterministicDigest(), plannedSigns));
    }

    /**
     * Dijkstra search from start, ordered by block distance, then edge count, then node id. It
     * stops once every destination is settled or the queue empties, and outdated queue entries are
     * skipped when popped. It fails on too many settled nodes, on distance overflow or on a graph
     * inconsistency. It also fails when the hop budget cut the search and some destination stayed
     * unreached. Otherwise it returns the distance and back-pointer maps.
     */
    private static RoutingResult route(SparseRoadGraph graph, String start,
                                       Set<String> destinations,
                                       SignPlanningLimits limits) {
        Map<String, Long> distances = new HashMap<>();
        Map<String, Integer> hops = new HashMap<>();
        Map<String, String> previousNode = new HashMap<>();
        Map<String, String> previousEdge = new HashMap<>();
        PriorityQueue<QueueEntry> queue = new PriorityQueue<>(QueueEntry.ORDER);
        Set<String> settled = new HashSet<>();
        Set<String> remaining = new HashSet<>(destinations);
        // Set only when an edge is actually dropped for exceeding maxPathEdges, so a destination
        // that is merely unreachable is not a budget error.
        boolean hopBudgetActuallyCut = false;

        distances.put(start, 0L);
        hops.put(start, 0);
        queue.add(new QueueEntry(start, 0L, 0));
        int settledCount = 0;
        // The loop can stop early with nodes still queued at tentative distances. A destination's
        // recorded distance is final when the loop ends normally, because destinations leave
        // remaining only when settled.
        while (!queue.isEmpty() && !remaining.isEmpty()) {
            QueueEntry current = queue.remove();
            long knownDistance = distances.getOrDefault(current.nodeId(), Long.MAX_VALUE);
            int knownHops = hops.getOrDefault(current.nodeId(), Integer.MAX_VALUE);
            // An entry is stale when a better distance or hop count was recorded after it was
            // queued, or when its node is already settled. Stale entries are dropped here instead
            // of being removed from the queue.
            if (current.distance() != knownDistance || current.hops() != knownHops
                    || !settled.add(current.nodeId())) {
                continue;
            }
            settledCount++;
            // The start node counts, so a limit of 1 settles only the start and fails as soon as a
            // second node is popped.
            if (settledCount > limits.maxVisitedNodesPerSite()) {
                return RoutingResult.failure(SignPlanningFailure.ROUTING_BUDGET_EXCEEDED);
            }
            remaining.remove(current.nodeId());
            for (RoadEdge edge : graph.edgesAt(current.nodeId())) {
                String next;
                try {
                    // An exception from otherNode is reported as GRAPH_INCONSISTENT instead of
                    // escaping.
                    next = edge.otherNode(current.nodeId());
                } catch (RuntimeException cause) {
                    return RoutingResult.failure(SignPlanningFailure.GRAPH_INCONSISTENT);
                }
                if (graph.node(next) == null) {
                    return RoutingResult.failure(SignPlanningFailure.GRAPH_INCONSISTENT);
                }
                int nextHops = current.hops() + 1;
                // Edges that would make the path longer than maxPathEdges are skipped, not fatal.
                if (nextHops > limits.maxPathEdges()) {
                    hopBudgetActuallyCut = true;
                    // Keep scanning: another edge may still stay within the hop budget.
                    continue;
                }
                long nextDistance;
                try {
                    // addExact turns long overflow into DISTANCE_OVERFLOW instead of wrapping to a
                    // negative distance.
                    nextDistance = Math.addExact(current.distance(), edge.lengthBlocks());
                } catch (ArithmeticException overflow) {
                    return RoutingResult.failure(SignPlanningFailure.DISTANCE_OVERFLOW);
                }
                Long best = distances.get(next);
                int bestHops = hops.getOrDefault(next, Integer.MAX_VALUE);
                // Minimum blocks first; equal distances also prefer fewer edges.
                if (best == null || nextDistance < best
                        || (nextDistance == best.longValue() && nextHops < bestHops)) {
                    // Example: a node already reached at 10 blocks via 3 edges is replaced by a
                    // 10-block route of 2 edges, but not by one of 11 blocks.
                    distances.put(next, nextDistance);
                    hops.put(next, nextHops);
                    previousNode.put(next, current.nodeId());
                    previousEdge.put(next, edge.id());
                    // The older entry for next stays queued and is skipped as stale when popped.
                    queue.add(new QueueEntry(next, nextDistance, nextHops));
                }
            }
        }
        // Destinations left unreached while the hop budget cut the search
        // are a budget error, not a successful partial plan.
        if (!remaining.isEmpty() && hopBudgetActuallyCut) {
            return RoutingResult.failure(SignPlanningFailure.PATH_BUDGET_EXCEEDED);
        }
        // Destinations left unreached without a hop cut simply have no distance, and the caller
        // skips them.
        return new RoutingResult(distances, previousNode, previousEdge,
                SignPlanningFailure.NONE);
    }

    /**
     * Walks back-pointers from the destination to the start, collecting nodes and edges, then
     * reverses both so the path starts at the junction; nodeIds ends up one longer than edgeIds.
     * Returns null when a back-pointer is missing or a node repeats, which stops a cycle in the
     * maps.
     */
    private static Path recoverPath(String start, String destination, RoutingResult routing) {
        List<String> nodes = new ArrayList<>();
        List<String> edges = new ArrayList<>();
        String current = destination;
        nodes.add(current);
        Set<String> seen = new HashSet<>();
        while (!current.equals(start)) {
            if (!seen.add(current)) {
                return null;
            }
            String previous = routing.previousNode().get(current);
            String edge = routing.previousEdge().get(current);
            if (previous == null || edge == null) {
                return null;
            }
            edges.add(edge);
            current = previous;
            nodes.add(current);
        }
        return new Path(reversed(nodes), reversed(edges));
    }

    /**
     * Returns an unmodifiable reversed copy; the input list is left as it is.
     */
    private static <T> List<T> reversed(List<T> values) {
        List<T> result = new ArrayList<>(values);
        Collections.reverse(result);
        return List.copyOf(result);
    }

    /**
     * Classifies the turn from the incoming vector previous to current against the outgoing vector
     * current to next, on the X/Z plane. It returns null when either vector has zero length, and
     * the caller reports that as UNDEFINED_TURN.
     */
    private static TurnArrow arrow(RoadPosition previous, RoadPosition current, RoadPosition next) {
        // Coordinates are widened to long before subtracting, so the differences cannot overflow
        // int.
        long ax = (long) current.x() - previous.x();
        long az = (long) current.z() - previous.z();
        long bx = (long) next.x() - current.x();
        long bz = (long) next.z() - current.z();
        if ((ax == 0 && az == 0) || (bx == 0 && bz == 0)) {
            return null;
        }
        long dot = ax * bx + az * bz;
        // |cross| <= |dot| means within 45 degrees of straight ahead or back.
        long cross = ax * bz - az * bx;
        long crossAbs = Math.abs(cross);
        // Example: incoming (1,0) and outgoing (1,1) give dot 1 and cross 1, exactly 45 degrees,
        // which still counts as STRAIGHT.
        if (dot > 0 && crossAbs <= dot) {
            return TurnArrow.STRAIGHT;
        }
        // Example: incoming (1,0) and outgoing (-1,0) give dot -1 and cross 0, so U_TURN.
        if (dot < 0 && crossAbs <= -dot) {
            return TurnArrow.U_TURN;
        }
        // Minecraft's +Z axis is visually downward in a top-down map, so
        // negative cross is a left turn on a map.
        return cross < 0 ? TurnArrow.LEFT : TurnArrow.RIGHT;
    }

    /**
     * Hashes a fixed leading label, the graph digest, site id, destination id and the ordered edge
     * ids, each as a separate token.
     */
    private static String pathDigest(String graphRoot, String siteId,
                                     String destinationId, List<String> edgeIds) {
        List<String> tokens = new ArrayList<>(4 + edgeIds.size());
        tokens.add("sign-route-v1");
        tokens.add(graphRoot);
        tokens.add(siteId);
        tokens.add(destinationId);
        tokens.addAll(edgeIds);
        return DeterministicDigest.sha256Tokens(tokens);
    }

    private static SignPlanningResult failure(SignPlanningFailure failure,
                                              String detail) {
        return SignPlanningResult.failure(failure, detail);
    }

    private record QueueEntry(String nodeId, long distance, int hops) {
        /**
         * The node-id tie-break makes the pop order among equal distances and hop counts
         * independent of insertion order.
         */
        private static final Comparator<QueueEntry> ORDER =
                Comparator.<QueueEntry>comparingLong(QueueEntry::distance)
                        .thenComparingInt(QueueEntry::hops)
                        .thenComparing(QueueEntry::nodeId);
    }

    private record Path(List<String> nodeIds, List<String> edgeIds) {}

    private record RoutingResult(Map<String, Long> distances,
                                 Map<String, String> previousNode,
                                 Map<String, String> previousEdge,
                                 SignPlanningFailure failure) {
        /**
         * Map.copyOf stores immutable copies, so later changes to route's working maps cannot
         * reach the result.
         */
        private RoutingResult {
            distances = Map.copyOf(distances);
            previousNode = Map.copyOf(previousNode);
            previousEdge = Map.copyOf(previousEdge);
            Objects.requireNonNull(failure, "failure");
        }

        /**
         * Failures carry empty maps; planInternal reads only the failure field from them.
         */
        private static RoutingResult failure(SignPlanningFailure failure) {
            return new RoutingResult(Map.of(), Map.of(), Map.of(), failure);
        }
    }
}
