/*
 * Represents one validated span of a route between two distinct routing nodes, whose station
 * ordinals must differ by exactly the length. It carries two SHA-256 digests. The id binds the
 * span to a topology-binding root that is checked but not stored. rootSha256 hashes that id
 * together with the stored fields, so it also changes with the topology. CANONICAL_ORDER and
 * compareTo sort arcs by route, then station span, then id, and otherNode lets a traversal step
 * across from either end.
 */
package com.ixnovik.roadnetwork.junction.routing;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;

/** Span between two routing nodes along one route alignment. */
public final class JunctionRoutingArc implements Comparable<JunctionRoutingArc> {
    /**
     * The id is the final key, so arcs over the same route span but with different ids still get a
     * fixed, total order.
     */
    public static final Comparator<JunctionRoutingArc> CANONICAL_ORDER =
            Comparator.comparing(JunctionRoutingArc::routeId)
                    .thenComparingInt(JunctionRoutingArc::startStationOrdinal)
                    .thenComparingInt(JunctionRoutingArc::endStationOrdinal)
                    .thenComparing(JunctionRoutingArc::id);

    private final String id;
    private final String routeId;
    private final String dimension;
    private final String startNodeId;
    private final String endNodeId;
    private final int startStationOrdinal;
    private final int endStationOrdinal;
    private final long lengthBlocks;
    private final RoadClass effectiveRoadClass;
    private final String stationPathRootSha256;
    private final String rootSha256;

    /**
     * Package-private, so arcs are built only within this package; route and node ids must be
     * SHA-256 strings, not free text.
     */
    JunctionRoutingArc(String routeId, String dimension, String startNodeId,
            String endNodeId, int startStationOrdinal, int endStationOrdinal,
            long lengthBlocks, RoadClass effectiveRoadClass,
            String stationPathRootSha256, String topologyBindingRootSha256) {
        this.routeId = requireRoot(routeId, "routeId");
        this.dimension = requireDimension(dimension);
        this.startNodeId = requireRoot(startNodeId, "startNodeId");
        this.endNodeId = requireRoot(endNodeId, "endNodeId");
        // Worked case: start 3 and end 10 need lengthBlocks 7; length 6, equal ordinals, a
        // negative start or matching node ids all throw, so self-loops and empty spans cannot
        // exist.
        if (startNodeId.equals(endNodeId) || startStationOrdinal < 0
                || endStationOrdinal <= startStationOrdinal || lengthBlocks <= 0L
                || lengthBlocks != (long) endStationOrdinal - startStationOrdinal) {
            throw new IllegalArgumentException("invalid junction routing arc span");
        }
        this.startStationOrdinal = startStationOrdinal;
        this.endStationOrdinal = endStationOrdinal;
        this.lengthBlocks = lengthBlocks;
        this.effectiveRoadClass = Objects.requireNonNull(effectiveRoadClass,
                "effectiveRoadClass");
        // NONE is refused after the null check, so every arc carries a real road class.
        if (effectiveRoadClass == RoadClass.NONE) {
            throw new IllegalArgumentException("NONE cannot form a routing arc");
        }
        this.stationPathRootSha256 = requireRoot(stationPathRootSha256,
                "stationPathRootSha256");
        // Validated but not kept; it affects only the id and, through the id, rootSha256.
        requireRoot(topologyBindingRootSha256, "topologyBindingRootSha256");
        this.id = new CanonicalSha256("dtc-road-network:junction-routing-arc-id:v1")
                .put(topologyBindingRootSha256).put(routeId).put(startStationOrdinal)
                .put(endStationOrdinal).put(startNodeId).put(endNodeId)
                .put(stationPathRootSha256).finish();
        this.rootSha256 = new CanonicalSha256("dtc-road-network:junction-routing-arc:v1")
                .put(id).put(routeId).put(dimension).put(startNodeId).put(endNodeId)
                .put(startStationOrdinal).put(endStationOrdinal).put(lengthBlocks)
                .put(effectiveRoadClass.name()).put(stationPathRootSha256).finish();
    }

    public String id() {
        return id;
    }

    public String routeId() {
        return routeId;
    }

    public String dimension() {
        return dimension;
    }

    public String startNodeId() {
        return startNodeId;
    }

    public String endNodeId() {
        return endNodeId;
    }

    public int startStationOrdinal() {
        return startStationOrdinal;
    }

    public int endStationOrdinal() {
        return endStationOrdinal;
    }

    public long lengthBlocks() {
        return lengthBlocks;
    }

    public RoadClass effectiveRoadClass() {
        return effectiveRoadClass;
    }

    public String stationPathRootSha256() {
        return stationPathRootSha256;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * Works from either end; a node that is neither end throws rather than returning a value.
     */
    public String otherNode(String nodeId) {
        Objects.requireNonNull(nodeId, "nodeId");
        if (startNodeId.equals(nodeId)) {
            return endNodeId;
        }
        if (endNodeId.equals(nodeId)) {
            return startNodeId;
        }
        throw new IllegalArgumentException("node is not incident to this routing arc");
    }

    /**
     * Returns false for every arc, whatever its fields.
     */
    public boolean materializationAuthorized() {
        return false;
    }

    @Override
    public int compareTo(JunctionRoutingArc other) {
        return CANONICAL_ORDER.compare(this, other);
    }

    /**
     * Needs two colon-separated parts made of lowercase letters, digits, underscore, dot and
     * hyphen, with slashes also allowed after the colon, at most 512 characters in total; null
     * fails the same way.
     */
    private static String requireDimension(String value) {
        if (value == null || value.length() > 512
                || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("invalid dimension");
        }
        return value;
    }

    private static String requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + name);
        }
        return value;
    }
}
