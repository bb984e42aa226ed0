/*
 * Decides whether a sparse road graph is acceptable for the verified gateway publications of the
 * first capital chain. accepts returns true with no further checks when the publications do not
 * cover exactly the chain's cities, or when the stage binding reports a later-stage scope.
 * Otherwise it requires the following: each endpoint present in the graph is a degree-one node
 * whose only edge leads to the anchor rebuilt by exactAnchor; each city is anchored all-or-none;
 * at least two cities are anchored; and the anchored cities are linked through anchor-to-anchor
 * edges. Bad input, and any IllegalArgumentException or ArithmeticException raised by the checks,
 * yields false.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.gateway.CityGatewayEndpoint;
import com.ixnovik.roadnetwork.gateway.GatewayDirection;
import com.ixnovik.roadnetwork.gateway.VerifiedGatewayPublication;
import com.ixnovik.roadnetwork.gateway.backbone.GatewayBackbonePlanner;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.persistence.CityConnectionStageBinding;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class CurrentCapitalChainGraphPolicy {

    private CurrentCapitalChainGraphPolicy() {}

    /**
     * Returns false for null input or any null publication, and also for any structural rule
     * broken by the graph. It returns true both when the graph passes every check and when the
     * input falls outside this policy's scope.
     */
    static boolean accepts(
            SparseRoadGraph graph,
            List<VerifiedGatewayPublication> publications) {
        if (graph == null || publications == null || publications.stream().anyMatch(Objects::isNull)) {
            return false;
        }
        List<String> order = GatewayBackbonePlanner.firstCapitalChainCityIds();
        Set<String> publicationCities = new HashSet<>();
        for (VerifiedGatewayPublication publication : publications) {
            publicationCities.add(publication.cityId());
        }
        // Both size and set equality must match, so a repeated city (for example A, A, B against a
        // three-city chain) also lands here. Passing this check guarantees that every
        // publication's cityId has an index in order.
        if (publications.size() != order.size() || !publicationCities.equals(Set.copyOf(order))) {
            // A publication set that is not exactly the capital chain is outside this policy.
            return true;
        }
        try {
            // assess may throw IllegalArgumentException for an inconsistent pairing; that counts
            // as a rejection, not as out of scope.
            CityConnectionStageBinding.Assessment binding =
                    CityConnectionStageBinding.assess(publications, graph);
            if (binding.selectedEndpointScope() || binding.constructionSectionScope()) {
                // Later-stage scopes are outside this policy.
                return true;
            }
        } catch (IllegalArgumentException rejected) {
            return false;
        }

        // Maps each anchor node id to the chain index of the city it belongs to. The edge scan and
        // the stray-node check below both read this map.
        Map<Object, Integer> cityByGateway = new HashMap<>();
        // Despite its name, this set collects endpoint node ids. Every endpoint across all
        // publications must be distinct, and every gateway root must be distinct as well.
        Set<Object> anchors = new HashSet<>();
        Set<String> gatewayRoots = new HashSet<>();
        boolean[] citySeen = new boolean[order.size()];
        try {
            for (VerifiedGatewayPublication publication : publications) {
                if (publication.endpoints().size() != 4) {
                    return false; // each city must publish exactly four endpoints
                }
                // The set check above ensures the city is in order, so the index is never -1.
                int cityOrder = order.indexOf(publication.cityId());
                int anchoredEndpoints = 0;
                for (CityGatewayEndpoint endpoint : publication.endpoints()) {
                    if (!anchors.add(endpoint.node().id())
                            || !gatewayRoots.add(endpoint.gatewayRootSha256())) {
                        return false;
                    }
                    RoadNode currentNode = graph.node(endpoint.node().id());
                    // An endpoint not yet materialized in the graph counts as unanchored and is
                    // not checked further.
                    if (currentNode == null) {
                        continue;
                    }
                    if (!currentNode.equals(endpoint.node())
                            || graph.degree(currentNode.id()) != 1) {
                        return false;
                    }
                    // Degree 1 was just checked, so this is the endpoint's sole stub edge.
                    RoadEdge stub = graph.edgesAt(currentNode.id()).getFirst();
                    RoadNode anchor = graph.node(stub.otherNode(currentNode.id()));
                    if (!exactAnchor(endpoint, anchor, stub)
                            || cityByGateway.putIfAbsent(anchor.id(), cityOrder) != null) {
                        return false;
                    }
                    anchoredEndpoints++;
                }
                if (anchoredEndpoints != 0 && anchoredEndpoints != publication.endpoints().size()) {
                    return false; // a city's endpoints are anchored all-or-none
                }
                // A city counts as authorized only if all four of its endpoints are anchored.
                citySeen[cityOrder] = anchoredEndpoints != 0;
            }
            int authorizedCities = 0;
            int firstAuthorizedCity = -1;
            for (int index = 0; index < citySeen.length; index++) {
                if (citySeen[index]) {
                    authorizedCities++;
                    if (firstAuthorizedCity < 0) {
                        firstAuthorizedCity = index;
                    }
                }
            }
            // At least two anchored cities are needed before adjacency between cities means
            // anything.
            if (authorizedCities < 2 || !graph.isConnectedWithinEachDimension()) {
                return false;
            }
            // Any node carrying a gateway root as its source snapshot must be one of the anchors
            // recorded above; any other such node fails the graph.
            for (RoadNode node : graph.nodes()) {
                if (gatewayRoots.contains(node.sourceSnapshot())
                        && !cityByGateway.containsKey(node.id())) {
                    return false;
                }
            }
            // City-level adjacency uses only edges whose both ends are anchors of different
            // cities. Edges through ordinary road nodes do not count.
            boolean[][] adjacent = new boolean[order.size()][order.size()];
            for (RoadEdge edge : graph.edges()) {
                Integer first = cityByGateway.get(edge.firstNodeId());
                Integer second = cityByGateway.get(edge.secondNodeId());
                if (first != null && second != null && !first.equals(second)) {
                    adjacent[first][second] = true;
                    adjacent[second][first] = true;
                }
            }
            boolean[] reached = new boolean[order.size()];
            reached[firstAuthorizedCity] = true;
            // The relaxation runs order.size() passes, which is at least the n-1 hops that the
            // longest simple path between n cities can need.
            for (int pass = 0; pass < order.size(); pass++) {
                for (int from = 0; from < order.size(); from++) {
                    if (!reached[from]) {
                        continue;
                    }
                    for (int to = 0; to < order.size(); to++) {
                        if (adjacent[from][to]) {
                            reached[to] = true;
                        }
                    }
                }
            }
            // Every anchored city must be reachable from the lowest-indexed anchored one.
            // Unanchored cities are ignored.
            for (int index = 0; index < order.size(); index++) {
                if (citySeen[index] && !reached[index]) {
                    return false;
                }
            }
            return true;
        } catch (IllegalArgumentException | ArithmeticException invalid) {
            return false;
        }
    }

    /**
     * Rebuilds the anchor expected for this endpoint and compares it with the graph's node and
     * stub. The anchor lies lengthBlocks along the outward direction at the endpoint's Y, and its
     * id hashes the gateway id, gateway root, direction name and length. For example, an endpoint
     * at x=100, z=-20 with stepX 1, stepZ 0 and an 8-block stub expects its anchor at x=108,
     * z=-20.
     */
    private static boolean exactAnchor(
            CityGatewayEndpoint endpoint,
            RoadNode anchor,
            RoadEdge stub) {
        long length = stub.lengthBlocks();
        // Stubs must be 1 to 64 blocks long; the range check also makes the toIntExact below
        // unable to fail.
        if (anchor == null || length < 1L || length > 64L) {
            return false;
        }
        int blocks = Math.toIntExact(length);
        RoadNode endpointNode = endpoint.node();
        RoadPosition endpointPosition = endpointNode.position();
        GatewayDirection direction = endpoint.outwardDirection();
        RoadNode expectedAnchor = RoadNode.create(
                new RoadPosition(
                        endpointPosition.dimension(),
                        Math.toIntExact(endpointPosition.x()
                                + (long) direction.stepX() * blocks),
                        endpointPosition.y(),
                        Math.toIntExact(endpointPosition.z()
                                + (long) direction.stepZ() * blocks)),
                "b7_roads:gateway_anchor/" + new CanonicalSha256(
                        "dtc-road-network:gateway-backbone-anchor-id:v1")
                        .put(endpoint.gatewayId())
                        .put(endpoint.gatewayRootSha256())
                        .put(direction.name())
                        .put(blocks)
                        .finish(),
                endpoint.gatewayRootSha256(),
                endpoint.roadClass());
        // The stub must equal a freshly created edge from endpoint to anchor with the same class
        // and length and a false final flag; any other edge shape is rejected.
        return expectedAnchor.equals(anchor)
                && stub.equals(RoadEdge.create(
                endpointNode.dimension(),
                endpointNode.id(),
                expectedAnchor.id(),
                endpoint.roadClass(),
                length,
                false));
    }
}
