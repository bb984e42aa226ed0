package com.ixnovik.roadnetwork.model;

import java.util.Comparator;
import java.util.Objects;

/** One ordered, labeled section of a materialized path. */
public record RouteSegment(
        String id,
        String routeId,
        int ordinal,
        SegmentType type,
        RoadPosition start,
        RoadPosition end,
        long lengthBlocks) {
    public static final Comparator<RouteSegment> CANONICAL_ORDER =
            Comparator.comparing(RouteSegment::routeId)
                    .thenComparingInt(RouteSegment::ordinal)
                    .thenComparing(RouteSegment::id);

    public RouteSegment {
        id = RoadPosition.requireText(id, "id");
        routeId = RoadPosition.requireText(routeId, "routeId");
        if (ordinal < 0) {
            throw new IllegalArgumentException("ordinal must not be negative");
        }
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(start, "start");
        Objects.requireNonNull(end, "end");
        if (type == SegmentType.NONE) {
            throw new IllegalArgumentException("NONE represents a rejected route, not a segment");
        }
        if (!start.dimension().equals(end.dimension())) {
            throw new IllegalArgumentException("a route segment cannot cross dimensions");
        }
        if (lengthBlocks <= 0L) {
            throw new IllegalArgumentException("lengthBlocks must be positive");
        }
        if (!id.equals(derivedId(routeId, ordinal, type, start, end, lengthBlocks))) {
            throw new IllegalArgumentException("route segment id does not match canonical content");
        }
    }

    public static RouteSegment create(String routeId, int ordinal, SegmentType type,
            RoadPosition start, RoadPosition end, long lengthBlocks) {
        String id = derivedId(routeId, ordinal, type, start, end, lengthBlocks);
        return new RouteSegment(id, routeId, ordinal, type, start, end, lengthBlocks);
    }

    private static String derivedId(String routeId, int ordinal, SegmentType type,
            RoadPosition start, RoadPosition end, long lengthBlocks) {
        return DeterministicDigest.sha256Tokens("route-segment-v1", routeId,
                Integer.toString(ordinal), type.name(), start.canonicalToken(),
                end.canonicalToken(), Long.toString(lengthBlocks));
    }

    public String canonicalToken() {
        return id + "\u0000" + routeId + "\u0000" + ordinal + "\u0000"
                + type.name() + "\u0000" + start.canonicalToken() + "\u0000"
                + end.canonicalToken() + "\u0000" + lengthBlocks;
    }
}
