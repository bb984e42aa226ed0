/*
 * Builds an immutable, validated index over routing nodes, arcs and routes, with its own root
 * hash. Construction sorts each input, then fills lookup maps in a fixed order. Nodes come first,
 * because arcs must point at known nodes, and arcs come before routes, because routes must reuse
 * the exact arc instances. The receipt counts are checked against the sizes. The maps are frozen,
 * then set hashes and a combined topology root are computed. Instances come only from issue, which
 * requires an IssueProof. The query methods only read the frozen maps, returning empty results
 * rather than null for unknown keys.
 */
package com.ixnovik.roadnetwork.junction.routing;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/**
 * An immutable index of routing nodes, route-local arcs and routes.
 */
public final class JunctionRoutingTopology {
    private final String junctionSetRootSha256;
    private final String junctionArtifactSha256;
    private final String verifiedJunctionTopologyRootSha256;
    private final String graphRootSha256;
    private final String engineeringRootSha256;
    private final String alignmentRootSha256;
    private final String limitsRootSha256;
    private final List<JunctionRoutingNode> nodes;
    private final List<JunctionRoutingArc> arcs;
    private final List<JunctionRoutingRoute> routes;
    private final Map<String, JunctionRoutingNode> nodesById;
    private final Map<String, JunctionRoutingArc> arcsById;
    private final Map<String, JunctionRoutingRoute> routesById;
    private final Map<String, List<JunctionRoutingArc>> arcsByNode;
    private final Map<JunctionRoutingNode.RouteStation, JunctionRoutingNode> nodesByStation;
    /**
     * Kept in a sorted map so lookups by (dimension, junction ID) are ordered by dimension, then
     * ID; each value list holds every node tagged with that junction.
     */
    private final NavigableMap<JunctionKey, List<JunctionRoutingNode>> nodesByJunction;
    private final String nodeSetRootSha256;
    private final String arcSetRootSha256;
    private final String routeSetRootSha256;
    private final JunctionRoutingReceipt receipt;
    private final String rootSha256;

    /**
     * Sealed so that the compiler's TopologyIssueProof is the only permitted type, which limits
     * who can call issue with a real proof.
     */
    sealed interface IssueProof
        permits JunctionRoutingTopologyCompiler.TopologyIssueProof {
    }

    /**
     * Private; issue is the only entry point. Any validation failure throws
     * IllegalArgumentException, or NullPointerException for null limits or receipt.
     */
    private JunctionRoutingTopology(
        String junctionSetRootSha256,
        String junctionArtifactSha256,
        String verifiedJunctionTopologyRootSha256,
        String graphRootSha256,
        String engineeringRootSha256,
        String alignmentRootSha256,
        JunctionRoutingLimits limits,
        Collection<JunctionRoutingNode> nodesInput,
        Collection<JunctionRoutingArc> arcsInput,
        Collection<JunctionRoutingRoute> routesInput,
        JunctionRoutingReceipt receipt
    ) {
        this.junctionSetRootSha256 = requireRoot(junctionSetRootSha256, "junctionSetRootSha256");
        this.junctionArtifactSha256 = requireRoot(junctionArtifactSha256, "junctionArtifactSha256");
        this.verifiedJunctionTopologyRootSha256 = requireRoot(
            verifiedJunctionTopologyRootSha256,
            "verifiedJunctionTopologyRootSha256"
        );
        this.graphRootSha256 = requireRoot(graphRootSha256, "graphRootSha256");
        this.engineeringRootSha256 = requireRoot(engineeringRootSha256, "engineeringRootSha256");
        this.alignmentRootSha256 = requireRoot(alignmentRootSha256, "alignmentRootSha256");
        // Only the limits' root hash is kept; the limits object itself is not stored.
        this.limitsRootSha256 = Objects.requireNonNull(limits, "limits").rootSha256();
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        // The sorted order fixed here decides both iteration order for callers and the order of
        // roots fed into the set hashes below.
        this.nodes = nodesInput.stream().sorted().toList();
        this.arcs = arcsInput.stream().sorted().toList();
        this.routes = routesInput.stream().sorted().toList();

        Map<String, JunctionRoutingNode> nodeMap = new HashMap<>();
        Map<JunctionRoutingNode.RouteStation, JunctionRoutingNode> stationMap = new HashMap<>();
        TreeMap<JunctionKey, List<JunctionRoutingNode>> junctionMap = new TreeMap<>();
        // Each node ID must be unique, and each route station may belong to only one node, so
        // nodeAt always resolves to at most one node.
        for (JunctionRoutingNode node : nodes) {
            if (nodeMap.put(node.id(), node) != null) throw new IllegalArgumentException("duplicate routing node ID");
            for (JunctionRoutingNode.RouteStation station : node.routeStations()) {
                if (stationMap.put(station, node) != null) {
                    throw new IllegalArgumentException("duplicate route cut station");
                }
            }
            // A node can sit in several junctions, so it may be added under more than one key.
            for (String junctionId : node.junctionIds()) {
                junctionMap.computeIfAbsent(
                    new JunctionKey(node.position().dimension(), junctionId), ignored -> new ArrayList<>()
                ).add(node);
            }
        }
        // Sorting each junction's list gives junctionNodes and junctionNodeForRoute a stable
        // order; toList makes each list unmodifiable.
        junctionMap.replaceAll((ignored, value) -> value.stream().sorted().toList());

        Map<String, JunctionRoutingArc> arcMap = new HashMap<>();
        Map<String, List<JunctionRoutingArc>> adjacency = new HashMap<>();
        // Arc IDs must be unique and both endpoints must already be indexed nodes, which is why
        // nodes are processed first.
        for (JunctionRoutingArc arc : arcs) {
            if (arcMap.put(arc.id(), arc) != null || !nodeMap.containsKey(arc.startNodeId())
                || !nodeMap.containsKey(arc.endNodeId())) {
                throw new IllegalArgumentException("invalid routing arc index");
            }
            // Each arc is listed under both endpoint nodes, so arcsAt returns arcs leaving and
            // arriving at a node alike.
            adjacency.computeIfAbsent(arc.startNodeId(), ignored -> new ArrayList<>()).add(arc);
            adjacency.computeIfAbsent(arc.endNodeId(), ignored -> new ArrayList<>()).add(arc);
        }
        adjacency.replaceAll((ignored, value) -> value.stream().sorted().toList());

        Map<String, JunctionRoutingRoute> routeMap = new HashMap<>();
        for (JunctionRoutingRoute route : routes) {
            if (routeMap.put(route.routeId(), route) != null) {
                throw new IllegalArgumentException("duplicate routing route ID");
            }
            // This is a reference comparison: a route's arc must be the same instance held in the
            // arc set, not just an equal one with the same ID.
            for (JunctionRoutingArc arc : route.arcs()) {
                if (arcMap.get(arc.id()) != arc) throw new IllegalArgumentException("route refers outside arc set");
            }
        }
        // The receipt must report exactly the built counts; for example, 10 nodes with
        // routingNodesBuilt 9 is rejected.
        if (receipt.routingNodesBuilt() != nodes.size() || receipt.arcsBuilt() != arcs.size()
            || receipt.routesIndexed() != routes.size()) {
            throw new IllegalArgumentException("incomplete routing topology receipt");
        }
        // Map.copyOf gives unmodifiable maps; the lists stored as values were already made
        // unmodifiable by toList.
        this.nodesById = Map.copyOf(nodeMap);
        this.arcsById = Map.copyOf(arcMap);
        this.routesById = Map.copyOf(routeMap);
        this.arcsByNode = Map.copyOf(adjacency);
        this.nodesByStation = Map.copyOf(stationMap);
        this.nodesByJunction = Collections.unmodifiableNavigableMap(junctionMap);

        // Each set hash covers the element count and then every element root in sorted order, so
        // adding, removing or reordering an element changes it.
        CanonicalSha256 nodeHash = new CanonicalSha256("dtc-road-network:junction-routing-node-set:v1")
            .put(nodes.size());
        nodes.forEach(node -> nodeHash.put(node.rootSha256()));
        this.nodeSetRootSha256 = nodeHash.finish();
        CanonicalSha256 arcHash = new CanonicalSha256("dtc-road-network:junction-routing-arc-set:v1")
            .put(arcs.size());
        arcs.forEach(arc -> arcHash.put(arc.rootSha256()));
        this.arcSetRootSha256 = arcHash.finish();
        CanonicalSha256 routeHash = new CanonicalSha256("dtc-road-network:junction-routing-route-set:v1")
            .put(routes.size());
        routes.forEach(route -> routeHash.put(route.rootSha256()));
        this.routeSetRootSha256 = routeHash.finish();
        // The topology root chains every input root, the limits root, the three set roots and the
        // receipt root in this fixed order.
        this.rootSha256 = new CanonicalSha256("dtc-road-network:junction-routing-topology:v1")
            .put(this.junctionSetRootSha256)
            .put(this.junctionArtifactSha256)
            .put(this.verifiedJunctionTopologyRootSha256)
            .put(this.graphRootSha256)
            .put(this.engineeringRootSha256)
            .put(this.alignmentRootSha256)
            .put(this.limitsRootSha256)
            .put(nodeSetRootSha256)
            .put(arcSetRootSha256)
            .put(routeSetRootSha256)
            .put(this.receipt.rootSha256())
            .finish();
    }

    /**
     * Package-private and requires a non-null proof; a null proof throws NullPointerException
     * before any validation runs.
     */
    static JunctionRoutingTopology issue(
        IssueProof proof,
        String junctionSetRootSha256,
        String junctionArtifactSha256,
        String verifiedJunctionTopologyRootSha256,
        String graphRootSha256,
        String engineeringRootSha256,
        String alignmentRootSha256,
        JunctionRoutingLimits limits,
        Collection<JunctionRoutingNode> nodes,
        Collection<JunctionRoutingArc> arcs,
        Collection<JunctionRoutingRoute> routes,
        JunctionRoutingReceipt receipt
    ) {
        Objects.requireNonNull(proof, "proof");
        return new JunctionRoutingTopology(
            junctionSetRootSha256,
            junctionArtifactSha256,
            verifiedJunctionTopologyRootSha256,
            graphRootSha256,
            engineeringRootSha256,
            alignmentRootSha256,
            limits,
            nodes,
            arcs,
            routes,
            receipt
        );
    }

    public Optional<JunctionRoutingNode> node(String id) {
        return Optional.ofNullable(nodesById.get(Objects.requireNonNull(id, "nodeId")));
    }

    public Optional<JunctionRoutingArc> arc(String id) {
        return Optional.ofNullable(arcsById.get(Objects.requireNonNull(id, "arcId")));
    }

    public Optional<JunctionRoutingRoute> route(String routeId) {
        return Optional.ofNullable(routesById.get(Objects.requireNonNull(routeId, "routeId")));
    }

    /**
     * Negative ordinals return empty immediately; otherwise the route and ordinal pair is looked
     * up among the indexed route stations.
     */
    public Optional<JunctionRoutingNode> nodeAt(String routeId, int stationOrdinal) {
        if (stationOrdinal < 0) return Optional.empty();
        return Optional.ofNullable(nodesByStation.get(new JunctionRoutingNode.RouteStation(routeId, stationOrdinal)));
    }

    /**
     * Returns an empty list for a node with no arcs or an unknown ID, never null.
     */
    public List<JunctionRoutingArc> arcsAt(String nodeId) {
        return arcsByNode.getOrDefault(Objects.requireNonNull(nodeId, "nodeId"), List.of());
    }

    /**
     * The key is built from dimension and encounterId, matched against the junction IDs the nodes
     * were indexed under; unknown keys give an empty list.
     */
    public List<JunctionRoutingNode> junctionNodes(String dimension, String encounterId) {
        return nodesByJunction.getOrDefault(
            new JunctionKey(Objects.requireNonNull(dimension, "dimension"), Objects.requireNonNull(encounterId, "encounterId")),
            List.of()
        );
    }

    /**
     * Returns a node only when exactly one node in the junction lists a station on the given
     * route. Zero matches, or two (for example, nodes A and B both on route R), give empty.
     */
    public Optional<JunctionRoutingNode> junctionNodeForRoute(String dimension, String encounterId, String routeId) {
        String expectedRoute = Objects.requireNonNull(routeId, "routeId");
        JunctionRoutingNode match = null;
        for (JunctionRoutingNode node : junctionNodes(dimension, encounterId)) {
            if (node.routeStations().stream().anyMatch(station -> station.routeId().equals(expectedRoute))) {
                if (match != null) return Optional.empty();
                match = node;
            }
        }
        return Optional.ofNullable(match);
    }

    public List<JunctionRoutingNode> nodes() { return nodes; }
    public List<JunctionRoutingArc> arcs() { return arcs; }
    public List<JunctionRoutingRoute> routes() { return routes; }
    public int nodeCount() { return nodes.size(); }
    public int arcCount() { return arcs.size(); }
    public int routeCount() { return routes.size(); }
    public String junctionSetRootSha256() { return junctionSetRootSha256; }
    public String junctionArtifactSha256() { return junctionArtifactSha256; }
    public String verifiedJunctionTopologyRootSha256() { return verifiedJunctionTopologyRootSha256; }
    public String graphRootSha256() { return graphRootSha256; }
    public String engineeringRootSha256() { return engineeringRootSha256; }
    public String alignmentRootSha256() { return alignmentRootSha256; }
    public String limitsRootSha256() { return limitsRootSha256; }
    public String nodeSetRootSha256() { return nodeSetRootSha256; }
    public String arcSetRootSha256() { return arcSetRootSha256; }
    public String routeSetRootSha256() { return routeSetRootSha256; }
    public JunctionRoutingReceipt receipt() { return receipt; }
    public String rootSha256() { return rootSha256; }
    /**
     * These flags always return false; the topology grants no persistence, world access, chunk
     * loading or materialization.
     */
    public boolean persistenceAuthorized() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }

    /**
     * Rejects any value that CanonicalSha256.isSha256 does not accept, including null, naming the
     * field in the message.
     */
    private static String requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) throw new IllegalArgumentException(name + " must be a lowercase SHA-256 root");
        return value;
    }

    /**
     * Orders keys by dimension first, then by ID, which sets the iteration order of
     * nodesByJunction.
     */
    private record JunctionKey(String dimension, String encounterId) implements Comparable<JunctionKey> {
        @Override
        public int compareTo(JunctionKey other) {
            int dimensions = dimension.compareTo(other.dimension);
            return dimensions != 0 ? dimensions : encounterId.compareTo(other.encounterId);
        }
    }
}
