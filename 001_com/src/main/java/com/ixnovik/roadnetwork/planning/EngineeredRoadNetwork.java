/*
 * Pairs a final sparse road graph with one engineered route per edge and three digests. The
 * constructor requires routes and edges to correspond one to one, each route to run between its
 * edge's endpoints in the edge's dimension, and engineeringRoot to equal the digest recomputed
 * from the graph, routes, topology and policy roots. calculateRoot is reachable within the
 * package, so that expected root can be computed from the same inputs.
 */
package com.ixnovik.roadnetwork.planning;

import com.ixnovik.roadnetwork.model.DeterministicDigest;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.RouteSegment;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public record EngineeredRoadNetwork(
        SparseRoadGraph graph,
        List<EngineeredRoute> routes,
        String topologyRoot,
        String policyRoot,
        String engineeringRoot
) {
    /**
     * Routes are sorted into canonical order before any check, so the caller's ordering does not
     * affect the stored list or the root. A null route list throws at stream().
     */
    public EngineeredRoadNetwork(
            SparseRoadGraph graph,
            List<EngineeredRoute> routes,
            String topologyRoot,
            String policyRoot,
            String engineeringRoot
    ) {
        graph = Objects.requireNonNull(graph, "graph");
        routes = routes.stream().sorted(EngineeredRoute.CANONICAL_ORDER).toList();
        topologyRoot = requireDigest(topologyRoot, "topologyRoot");
        policyRoot = requireDigest(policyRoot, "policyRoot");
        engineeringRoot = requireDigest(engineeringRoot, "engineeringRoot");
        // Equal counts plus no duplicates plus every route matching an edge give a one-to-one
        // mapping.
        if (routes.size() != graph.edges().size()) {
            throw new IllegalArgumentException("every final graph edge needs exactly one engineered route");
        }
        var edgesById = new HashMap<String, RoadEdge>();
        graph.edges().forEach(edge -> edgesById.put(edge.id(), edge));
        var routedEdgeIds = new HashSet<String>();
        for (var route : routes) {
            if (!routedEdgeIds.add(route.edgeId())) {
                throw new IllegalArgumentException("duplicate engineered route: " + route.edgeId());
            }
            var edge = edgesById.get(route.edgeId());
            // Road class and length must match the edge exactly.
            if (edge == null || edge.roadClass() != route.roadClass()
                    || edge.lengthBlocks() != route.actualLengthBlocks()) {
                throw new IllegalArgumentException("engineered route does not match the final graph");
            }
            var first = graph.node(edge.firstNodeId());
            var second = graph.node(edge.secondNodeId());
            // The route may run from either edge endpoint to the other.
            validateEndpointsAndDimension(route.segments(), edge.dimension(),
                    first.position(), second.position());
        }
        var calculatedRoot = calculateRoot(graph, routes, topologyRoot, policyRoot);
        if (!calculatedRoot.equals(engineeringRoot)) {
            throw new IllegalArgumentException("engineering root mismatch");
        }
        this.graph = graph;
        this.routes = routes;
        this.topologyRoot = topologyRoot;
        this.policyRoot = policyRoot;
        this.engineeringRoot = engineeringRoot;
    }

    public EngineeringArtifactBinding artifactBinding() {
        // Math::addExact throws ArithmeticException if the total segment count overflows an int.
        var segmentCount = routes.stream()
                .mapToInt(route -> route.segments().size())
                .reduce(0, Math::addExact);
        return new EngineeringArtifactBinding(topologyRoot, graph.deterministicDigest(), policyRoot,
                engineeringRoot, routes.size(), segmentCount);
    }

    /**
     * The token order is fixed: a version label, topology root, graph digest, policy root, route
     * count, then each route's token. Routes are sorted again here, so the result does not depend
     * on the order passed in.
     */
    static String calculateRoot(
            SparseRoadGraph graph,
            List<EngineeredRoute> routes,
            String topologyRoot,
            String policyRoot
    ) {
        var tokens = new ArrayList<String>();
        tokens.add("engineered-road-network-v1");
        tokens.add(topologyRoot);
        tokens.add(graph.deterministicDigest());
        tokens.add(policyRoot);
        tokens.add(Integer.toString(routes.size()));
        routes.stream().sorted(EngineeredRoute.CANONICAL_ORDER)
                .map(EngineeredRoute::canonicalToken).forEach(tokens::add);
        return DeterministicDigest.sha256Tokens(tokens);
    }

    private static void validateEndpointsAndDimension(
            List<RouteSegment> segments,
            String dimension,
            RoadPosition first,
            RoadPosition second
    ) {
        // getFirst on an empty segment list throws NoSuchElementException before the endpoint
        // comparison.
        if (segments.stream().anyMatch(segment ->
                !dimension.equals(segment.start().dimension())
                        || !dimension.equals(segment.end().dimension()))) {
            throw new IllegalArgumentException("engineered route has the wrong dimension");
        }
        var forward = segments.getFirst().start().equals(first)
                && segments.getLast().end().equals(second);
        var reverse = segments.getFirst().start().equals(second)
                && segments.getLast().end().equals(first);
        if (!forward && !reverse) {
            throw new IllegalArgumentException("engineered route has the wrong endpoints");
        }
    }

    private static String requireDigest(String value, String name) {
        Objects.requireNonNull(value, name);
        // Only 64 lowercase hex characters are accepted; uppercase is rejected, not normalised.
        if (!value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(name + " must be a lowercase SHA-256 digest");
        }
        return value;
    }
}
