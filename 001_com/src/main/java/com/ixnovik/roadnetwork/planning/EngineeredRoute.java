/*
 * Holds one edge's engineered route together with the decision it came from, and will not
 * construct unless the two agree and the segments form one chain whose lengths add up to the
 * actual length. canonicalToken turns the route into a NUL-separated string, and CANONICAL_ORDER
 * sorts routes by edge id.
 */
package com.ixnovik.roadnetwork.planning;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RouteSegment;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public record EngineeredRoute(
    String edgeId,
    RoadClass roadClass,
    long directLengthBlocks,
    long actualLengthBlocks,
    List<RouteSegment> segments,
    String candidateSetDigest,
    String decisionDigest,
    EngineeringDecision decision
) {
    /**
     * Orders by edge id alone, so two routes with the same id compare as equal.
     */
    public static final Comparator<EngineeredRoute> CANONICAL_ORDER =
        Comparator.comparing(EngineeredRoute::edgeId);

    public EngineeredRoute {
        edgeId = requireText(edgeId, "edgeId");
        Objects.requireNonNull(roadClass, "roadClass");
        if (
            roadClass == RoadClass.NONE
            || directLengthBlocks <= 0
            || actualLengthBlocks <= 0
        ) {
            throw new IllegalArgumentException("invalid engineered route class or length");
        }
        // List.copyOf makes an unmodifiable copy and rejects null elements, so the later checks
        // and the decision comparison see a fixed list.
        segments = List.copyOf(segments);
        if (segments.isEmpty()) {
            throw new IllegalArgumentException("an engineered route needs segments");
        }
        candidateSetDigest = requireDigest(candidateSetDigest, "candidateSetDigest");
        decisionDigest = requireDigest(decisionDigest, "decisionDigest");
        Objects.requireNonNull(decision, "decision");
        // actualLengthBlocks is not compared with the decision; it is checked only against the
        // summed segment lengths below.
        if (
            !decision.accepted()
            || decision.roadClass() != roadClass
            || decision.directLengthBlocks() != directLengthBlocks
            || !decision.segments().equals(segments)
            || !decision.candidateSetDigest().equals(candidateSetDigest)
            || !decision.deterministicDigest().equals(decisionDigest)
        ) {
            throw new IllegalArgumentException(
                "engineered route does not match its decision evidence"
            );
        }
        long calculated = 0L;
        for (int index = 0; index < segments.size(); index++) {
            RouteSegment segment = Objects.requireNonNull(segments.get(index), "segment");
            // Ordinals must run 0, 1, 2 in list order, and each segment must start where the
            // previous one ended; for segments of 10 and 15 blocks the actual length must be 25,
            // and addExact throws ArithmeticException if the sum overflows.
            if (
                !edgeId.equals(segment.routeId())
                || segment.ordinal() != index
            ) {
                throw new IllegalArgumentException(
                    "route segments do not belong to the topology edge"
                );
            }
            if (
                index > 0
                && !segments.get(index - 1).end().equals(segment.start())
            ) {
                throw new IllegalArgumentException("route segments are not continuous");
            }
            calculated = Math.addExact(calculated, segment.lengthBlocks());
        }
        if (calculated != actualLengthBlocks) {
            throw new IllegalArgumentException(
                "actual route length does not match its segments"
            );
        }
    }

    /**
     * requireText bans control characters, so edgeId cannot contain the NUL separator, and the
     * segment count comes before the segment tokens so each boundary is fixed.
     */
    public String canonicalToken() {
        StringBuilder token = new StringBuilder()
            .append(edgeId).append('\0')
            .append(roadClass.name()).append('\0')
            .append(directLengthBlocks).append('\0')
            .append(actualLengthBlocks).append('\0')
            .append(candidateSetDigest).append('\0')
            .append(decisionDigest).append('\0')
            .append(segments.size());
        for (RouteSegment segment : segments) {
            token.append('\0').append(segment.canonicalToken());
        }
        return token.toString();
    }

    public RoadClass requestedRoadClass() {
        return decision.requestedRoadClass();
    }

    public RoadClass effectiveRoadClass() {
        return decision.effectiveRoadClass();
    }

    private static String requireText(final String value, final String name) {
        Objects.requireNonNull(value, name);
        // Allows at most 512 UTF-16 chars, rejects blank text and rejects any ISO control
        // character.
        if (
            value.isBlank()
            || value.length() > 512
            || value.codePoints().anyMatch(Character::isISOControl)
        ) {
            throw new IllegalArgumentException(name + " must be bounded printable text");
        }
        return value;
    }

    private static String requireDigest(final String value, final String name) {
        Objects.requireNonNull(value, name);
        if (!value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(name + " must be a lowercase SHA-256 digest");
        }
        return value;
    }
}
