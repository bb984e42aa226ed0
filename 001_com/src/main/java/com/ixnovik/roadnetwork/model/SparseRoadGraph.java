package com.ixnovik.roadnetwork.model;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/** Order-independent topology whose stored collections always use canonical ordering. */
public final class SparseRoadGraph {
    public static final int FORMAT_VERSION = 1;

    private final List<RoadNode> nodes;
    private final List<RoadEdge> edges;
    private final Map<String, RoadNode> nodesById;
    private final Map<String, List<RoadEdge>> edgesByNode;
    private final String deterministicDigest;

    public SparseRoadGraph(Collection<RoadNode> nodeInput, Collection<RoadEdge> edgeInput) {
        Objects.requireNonNull(nodeInput, "nodes");
        Objects.requireNonNull(edgeInput, "edges");
        this.nodes = nodeInput.stream().sorted(RoadNode.CANONICAL_ORDER).toList();
        this.edges = edgeInput.stream().sorted(RoadEdge.CANONICAL_ORDER).toList();

        HashMap<String, RoadNode> nodesBuilder = new HashMap<>();
        for (RoadNode node : nodes) {
            if (nodesBuilder.put(node.id(), node) != null) {
                throw new IllegalArgumentException("duplicate road node id: " + node.id());
            }
        }

        HashMap<String, List<RoadEdge>> edgesBuilder = new HashMap<>();
        Set<String> edgeIds = new HashSet<>();
        for (RoadEdge edge : edges) {
            if (!edgeIds.add(edge.id())) {
                throw new IllegalArgumentException("duplicate road edge id: " + edge.id());
            }
            RoadNode first = nodesBuilder.get(edge.firstNodeId());
            RoadNode second = nodesBuilder.get(edge.secondNodeId());
            if (first == null || second == null) {
                throw new IllegalArgumentException("edge references an unknown node: " + edge.id());
            }
            if (!edge.dimension().equals(first.dimension()) || !edge.dimension().equals(second.dimension())) {
                throw new IllegalArgumentException("edge crosses dimensions: " + edge.id());
            }
            edgesBuilder.computeIfAbsent(first.id(), ignored -> new ArrayList<>()).add(edge);
            edgesBuilder.computeIfAbsent(second.id(), ignored -> new ArrayList<>()).add(edge);
        }
        edgesBuilder.replaceAll((ignored, value) -> value.stream()
                .sorted(RoadEdge.CANONICAL_ORDER)
                .toList());
        this.nodesById = Map.copyOf(nodesBuilder);
        this.edgesByNode = Map.copyOf(edgesBuilder);
        this.deterministicDigest = calculateDigest();
    }

    public List<RoadNode> nodes() {
        return nodes;
    }

    public List<RoadEdge> edges() {
        return edges;
    }

    public String deterministicDigest() {
        return deterministicDigest;
    }

    public RoadNode node(String id) {
        return nodesById.get(id);
    }

    public List<RoadEdge> edgesAt(String nodeId) {
        return edgesByNode.getOrDefault(nodeId, List.of());
    }

    public int degree(String nodeId) {
        return edgesAt(nodeId).size();
    }

    public List<RoadNode> nodesInDimension(String dimension) {
        return nodes.stream().filter(node -> node.dimension().equals(dimension)).toList();
    }

    public List<RoadEdge> edgesInDimension(String dimension) {
        return edges.stream().filter(edge -> edge.dimension().equals(dimension)).toList();
    }

    /** Checks connectivity separately for each dimension. */
    public boolean isConnectedWithinEachDimension() {
        Map<String, List<RoadNode>> byDimension = new TreeMap<>();
        for (RoadNode node : nodes) {
            byDimension.computeIfAbsent(node.dimension(), ignored -> new ArrayList<>()).add(node);
        }
        for (List<RoadNode> dimensionNodes : byDimension.values()) {
            if (!isConnected(dimensionNodes)) {
                return false;
            }
        }
        return true;
    }

    private boolean isConnected(List<RoadNode> dimensionNodes) {
        if (dimensionNodes.size() < 2) {
            return true;
        }
        Set<String> allIds = new HashSet<>();
        dimensionNodes.forEach(node -> allIds.add(node.id()));
        Set<String> visited = new HashSet<>();
        ArrayDeque<String> pending = new ArrayDeque<>();
        pending.add(dimensionNodes.getFirst().id());
        while (!pending.isEmpty()) {
            String nodeId = pending.removeFirst();
            if (!visited.add(nodeId)) {
                continue;
            }
            for (RoadEdge edge : edgesAt(nodeId)) {
                String other = edge.otherNode(nodeId);
                if (allIds.contains(other) && !visited.contains(other)) {
                    pending.addLast(other);
                }
            }
        }
        return visited.size() == allIds.size();
    }

    private String calculateDigest() {
        List<String> tokens = new ArrayList<>(2 + nodes.size() + edges.size());
        tokens.add("sparse-road-graph-v1");
        tokens.add(Integer.toString(nodes.size()));
        nodes.forEach(node -> tokens.add("N\u0000" + node.canonicalToken()));
        tokens.add(Integer.toString(edges.size()));
        edges.forEach(edge -> tokens.add("E\u0000" + edge.canonicalToken()));
        return DeterministicDigest.sha256Tokens(tokens);
    }
}
