/*
 * Holds one route's arcs as a single unbroken chain and validates it on construction. The route's
 * hash identity, the supplied arcs and the station count must agree. The constructor sorts the
 * arcs and walks them from station ordinal 0 and the alignment start node. Each arc must begin
 * where the previous one ended. The walk must finish exactly at the last station and the alignment
 * end node. Only after that check passes is a root hash computed over the identity fields and
 * every arc's root, so an instance that exists is always contiguous and fully covered.
 */
package com.ixnovik.roadnetwork.junction.routing;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/** One route-local contiguous partition of a compiled topology route. */
public final class JunctionRoutingRoute implements Comparable<JunctionRoutingRoute> {
    /**
     * Orders routes by routeId alone, so two routes with the same ID compare as equal; the
     * topology index rejects such duplicates.
     */
    public static final Comparator<JunctionRoutingRoute> CANONICAL_ORDER = Comparator.comparing(JunctionRoutingRoute::routeId);
    private final String routeId;
    private final String dimension;
    private final String graphFirstNodeId;
    private final String graphSecondNodeId;
    private final String alignmentStartNodeId;
    private final String alignmentEndNodeId;
    private final RoadClass requestedRoadClass;
    private final RoadClass effectiveRoadClass;
    private final int stationCount;
    private final List<JunctionRoutingArc> arcs;
    private final long totalLengthBlocks;
    private final String rootSha256;

    /**
     * Package-private, so routes are only built inside this package; every argument is checked
     * here and a failure throws rather than producing a partial route.
     */
    JunctionRoutingRoute(String routeId, String dimension, String graphFirstNodeId, String graphSecondNodeId,
                         String alignmentStartNodeId, String alignmentEndNodeId, RoadClass requestedRoadClass, RoadClass effectiveRoadClass,
                         int stationCount, List<JunctionRoutingArc> arcs) {
        this.routeId = requireRoot(routeId, "routeId");
        this.dimension = requireDimension(dimension);
        this.graphFirstNodeId = requireRoot(graphFirstNodeId, "graphFirstNodeId");
        this.graphSecondNodeId = requireRoot(graphSecondNodeId, "graphSecondNodeId");
        this.alignmentStartNodeId = requireRoot(alignmentStartNodeId, "alignmentStartNodeId");
        this.alignmentEndNodeId = requireRoot(alignmentEndNodeId, "alignmentEndNodeId");
        this.requestedRoadClass = Objects.requireNonNull(requestedRoadClass, "requestedRoadClass");
        this.effectiveRoadClass = Objects.requireNonNull(effectiveRoadClass, "effectiveRoadClass");
        // A route needs at least two stations to span one arc, and a class of NONE is rejected for
        // both the requested and effective class.
        if (requestedRoadClass == RoadClass.NONE || effectiveRoadClass == RoadClass.NONE
            || stationCount < 2 || graphFirstNodeId.equals(graphSecondNodeId)
            || alignmentStartNodeId.equals(alignmentEndNodeId)) {
            throw new IllegalArgumentException("invalid routing route identity");
        }
        this.stationCount = stationCount;
        // Arcs are walked in their natural sort order, so that order must run from station 0
        // upward or the contiguity check below fails.
        this.arcs = arcs.stream().sorted().toList();
        if (this.arcs.isEmpty()) throw new IllegalArgumentException("routing route has no arcs");
        int expectedOrdinal = 0;
        String expectedNode = alignmentStartNodeId;
        long length = 0;
        // Example: with 4 stations, arcs 0→2 and 2→3 pass; a second arc starting at ordinal 1, or
        // at a node other than the first arc's end node, is rejected as non-contiguous.
        for (JunctionRoutingArc arc : this.arcs) {
            if (!routeId.equals(arc.routeId()) || !dimension.equals(arc.dimension())
                || effectiveRoadClass != arc.effectiveRoadClass() || arc.startStationOrdinal() != expectedOrdinal
                || !arc.startNodeId().equals(expectedNode)) {
                throw new IllegalArgumentException("non-contiguous routing route arcs");
            }
            expectedOrdinal = arc.endStationOrdinal();
            expectedNode = arc.endNodeId();
            // addExact throws ArithmeticException on long overflow instead of wrapping to a
            // misleading total.
            length = Math.addExact(length, arc.lengthBlocks());
        }
        // The last arc must end at ordinal stationCount - 1 and at the alignment end node, and the
        // summed lengths must equal stationCount - 1. For example, 4 stations need a total of 3
        // blocks.
        if (expectedOrdinal != stationCount - 1 || !expectedNode.equals(alignmentEndNodeId)
            || length != stationCount - 1L) {
            throw new IllegalArgumentException("incomplete routing route arc coverage");
        }
        this.totalLengthBlocks = length;
        // The order of put calls is part of the hash, so reordering fields or arcs changes
        // rootSha256; arcs are fed in the sorted order fixed above, after their count.
        CanonicalSha256 hash = new CanonicalSha256("dtc-road-network:junction-routing-route:v1").put(routeId).put(dimension)
            .put(graphFirstNodeId).put(graphSecondNodeId)
            .put(alignmentStartNodeId).put(alignmentEndNodeId).put(requestedRoadClass.name()).put(effectiveRoadClass.name())
            .put(stationCount).put(totalLengthBlocks).put(this.arcs.size());
        this.arcs.forEach(arc -> hash.put(arc.rootSha256()));
        this.rootSha256 = hash.finish();
    }

    public String routeId() { return routeId; }
    public String dimension() { return dimension; }
    public String graphFirstNodeId() { return graphFirstNodeId; }
    public String graphSecondNodeId() { return graphSecondNodeId; }
    public String alignmentStartNodeId() { return alignmentStartNodeId; }
    public String alignmentEndNodeId() { return alignmentEndNodeId; }
    public RoadClass requestedRoadClass() { return requestedRoadClass; }
    public RoadClass effectiveRoadClass() { return effectiveRoadClass; }
    public int stationCount() { return stationCount; }
    public List<JunctionRoutingArc> arcs() { return arcs; }
    public long totalLengthBlocks() { return totalLengthBlocks; }
    public String rootSha256() { return rootSha256; }
    /**
     * Always false; a route never grants materialization.
     */
    public boolean materializationAuthorized() { return false; }

    @Override public int compareTo(JunctionRoutingRoute other) { return CANONICAL_ORDER.compare(this, other); }

    private static String requireDimension(String value) {
        // Accepts at most 512 characters of the form namespace:path, using lowercase letters,
        // digits, and _ . - (plus / in the path), such as a:b/c.
        if (value == null || value.length() > 512 || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("invalid dimension");
        }
        return value;
    }

    private static String requireRoot(String value, String name) {
        // Every ID field must pass CanonicalSha256.isSha256; otherwise the error names the
        // offending field.
        if (!CanonicalSha256.isSha256(value)) throw new IllegalArgumentException("invalid " + name);
        return value;
    }
}
