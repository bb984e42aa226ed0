/*
 * Holds one access endpoint's link to a single route station and rejects a missing endpoint,
 * unusable route text or a negative station ordinal at construction. It also supplies a fixed sort
 * order and a domain-tagged SHA-256 digest over the same three fields.
 */
package com.ixnovik.roadnetwork.access.topology;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;

/** Endpoint attachment to exactly one engineered route station. */
public record AccessRouteAttachment(AccessEndpoint endpoint, String routeId, int stationOrdinal)
        implements Comparable<AccessRouteAttachment> {
    /**
     * Sorts by the endpoint constant's name, then route ID, then station ordinal; compareTo
     * delegates here, so sorting and hashing see the same field order.
     */
    public static final Comparator<AccessRouteAttachment> CANONICAL_ORDER =
            Comparator.comparing((AccessRouteAttachment attachment) -> attachment.endpoint().name())
                    .thenComparing(AccessRouteAttachment::routeId)
                    .thenComparingInt(AccessRouteAttachment::stationOrdinal);

    public AccessRouteAttachment {
        Objects.requireNonNull(endpoint, "endpoint");
        routeId = requireText(routeId, "routeId");
        if (stationOrdinal < 0) {
            throw new IllegalArgumentException("stationOrdinal must not be negative");
        }
    }

    /**
     * The digest covers endpoint name, route ID and ordinal in that order, so any field change
     * alters the root.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:access-route-attachment:v1")
                .put(endpoint.name())
                .put(routeId)
                .put(stationOrdinal)
                .finish();
    }

    @Override
    public int compareTo(AccessRouteAttachment attachment) {
        return CANONICAL_ORDER.compare(this, attachment);
    }

    /**
     * Rejects null, blank, longer than 512 chars, or any ISO control code point; the text is
     * returned unchanged, not trimmed.
     */
    private static String requireText(String text, String name) {
        if (text == null || text.isBlank() || text.length() > 512
                || text.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException(name + " must be bounded printable text");
        }
        return text;
    }
}
