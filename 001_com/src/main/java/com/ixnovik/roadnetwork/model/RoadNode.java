package com.ixnovik.roadnetwork.model;

import java.util.Comparator;
import java.util.Objects;

/** A topological road point pinned to a source snapshot. */
public record RoadNode(
        String id,
        RoadPosition position,
        String sourceReference,
        String sourceSnapshot,
        RoadClass roadClass) {
    public static final Comparator<RoadNode> CANONICAL_ORDER =
            Comparator.comparing(RoadNode::position, RoadPosition.CANONICAL_ORDER)
                    .thenComparing(RoadNode::sourceReference)
                    .thenComparing(RoadNode::sourceSnapshot)
                    .thenComparing(RoadNode::id);

    public RoadNode {
        id = RoadPosition.requireText(id, "id");
        Objects.requireNonNull(position, "position");
        sourceReference = RoadPosition.requireText(sourceReference, "sourceReference");
        sourceSnapshot = RoadPosition.requireText(sourceSnapshot, "sourceSnapshot");
        Objects.requireNonNull(roadClass, "roadClass");
        if (!id.equals(derivedId(position, sourceReference, sourceSnapshot))) {
            throw new IllegalArgumentException("road node id does not match canonical content");
        }
    }

    /** Builds a node whose id is derived from its canonical content. */
    public static RoadNode create(RoadPosition position, String sourceReference,
            String sourceSnapshot, RoadClass roadClass) {
        Objects.requireNonNull(position, "position");
        String id = derivedId(position, sourceReference, sourceSnapshot);
        return new RoadNode(id, position, sourceReference, sourceSnapshot, roadClass);
    }

    private static String derivedId(RoadPosition position, String sourceReference,
            String sourceSnapshot) {
        return DeterministicDigest.sha256Tokens("road-node-v1", position.dimension(),
                Integer.toString(position.x()), Integer.toString(position.y()),
                Integer.toString(position.z()), sourceReference, sourceSnapshot);
    }

    public String dimension() {
        return position.dimension();
    }

    public String canonicalToken() {
        return id + "\u0000" + position.canonicalToken() + "\u0000" + sourceReference
                + "\u0000" + sourceSnapshot + "\u0000" + roadClass.name();
    }
}
