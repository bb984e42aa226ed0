package com.ixnovik.roadnetwork.model;

import java.util.Comparator;
import java.util.Objects;

/** One undirected highway segment between two distinct canonical graph nodes. */
public record RoadEdge(
        String id,
        String dimension,
        String firstNodeId,
        String secondNodeId,
        RoadClass roadClass,
        long lengthBlocks,
        boolean usefulLoop) {
    public static final Comparator<RoadEdge> CANONICAL_ORDER =
            Comparator.comparing(RoadEdge::dimension)
                    .thenComparing(RoadEdge::firstNodeId)
                    .thenComparing(RoadEdge::secondNodeId)
                    .thenComparing(RoadEdge::id);

    public RoadEdge {
        id = RoadPosition.requireText(id, "id");
        dimension = RoadPosition.requireText(dimension, "dimension");
        firstNodeId = RoadPosition.requireText(firstNodeId, "firstNodeId");
        secondNodeId = RoadPosition.requireText(secondNodeId, "secondNodeId");
        Objects.requireNonNull(roadClass, "roadClass");
        if (firstNodeId.equals(secondNodeId)) {
            throw new IllegalArgumentException("a road edge needs two distinct nodes");
        }
        if (roadClass == RoadClass.NONE) {
            throw new IllegalArgumentException("NONE cannot be materialized as a graph edge");
        }
        if (lengthBlocks <= 0L) {
            throw new IllegalArgumentException("lengthBlocks must be positive");
        }
        String canonicalFirst = firstNodeId.compareTo(secondNodeId) <= 0
                ? firstNodeId : secondNodeId;
        String canonicalSecond = firstNodeId.compareTo(secondNodeId) <= 0
                ? secondNodeId : firstNodeId;
        if (!firstNodeId.equals(canonicalFirst) || !secondNodeId.equals(canonicalSecond)) {
            throw new IllegalArgumentException("road edge endpoints are not canonical");
        }
        if (!id.equals(derivedId(dimension, firstNodeId, secondNodeId, roadClass))) {
            throw new IllegalArgumentException("road edge id does not match canonical content");
        }
    }

    /** Orders the endpoints once so logically identical edges have one value. */
    public static RoadEdge create(String dimension, String firstNode, String secondNode,
            RoadClass roadClass, long lengthBlocks, boolean usefulLoop) {
        String canonicalFirst = firstNode.compareTo(secondNode) <= 0
                ? firstNode : secondNode;
        String canonicalSecond = firstNode.compareTo(secondNode) <= 0
                ? secondNode : firstNode;
        String id = derivedId(dimension, canonicalFirst, canonicalSecond, roadClass);
        return new RoadEdge(id, dimension, canonicalFirst, canonicalSecond, roadClass,
                lengthBlocks, usefulLoop);
    }

    private static String derivedId(String dimension, String firstNodeId, String secondNodeId,
            RoadClass roadClass) {
        return DeterministicDigest.sha256Tokens("road-edge-v1", dimension, firstNodeId,
                secondNodeId, roadClass.name());
    }

    public String otherNode(String nodeId) {
        if (firstNodeId.equals(nodeId)) {
            return secondNodeId;
        }
        if (secondNodeId.equals(nodeId)) {
            return firstNodeId;
        }
        throw new IllegalArgumentException("node is not an endpoint of this edge: " + nodeId);
    }

    public String canonicalToken() {
        return id + "\u0000" + dimension + "\u0000" + firstNodeId + "\u0000"
                + secondNodeId + "\u0000" + roadClass.name() + "\u0000"
                + lengthBlocks + "\u0000" + usefulLoop;
    }
}
