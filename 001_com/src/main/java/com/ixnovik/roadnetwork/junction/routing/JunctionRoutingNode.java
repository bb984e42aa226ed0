/*
 * Represents a vertex of the junction routing graph. It is an original graph node whose id must
 * equal its originalNodeId, a junction center listing junction ids, or both. The constructor sorts
 * junction ids and route stations and rejects duplicates in either. It then hashes the id, the
 * position, the original id and both lists into rootSha256, putting each list's size before its
 * elements. Nodes order by id alone.
 */
package com.ixnovik.roadnetwork.junction.routing;

import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class JunctionRoutingNode implements Comparable<JunctionRoutingNode> {
    /**
     * Marks where a route passes this node: a SHA-256 route id and a non-negative station ordinal,
     * ordered by route, then ordinal.
     */
    public record RouteStation(String routeId, int ordinal)
            implements Comparable<RouteStation> {
        public static final Comparator<RouteStation> CANONICAL_ORDER =
                Comparator.comparing(RouteStation::routeId)
                        .thenComparingInt(RouteStation::ordinal);

        public RouteStation {
            if (!CanonicalSha256.isSha256(routeId) || ordinal < 0) {
                throw new IllegalArgumentException(
                        "invalid routing-node route station");
            }
        }

        /**
         * The node hash uses this digest for each station rather than the raw pair.
         */
        public String rootSha256() {
            return new CanonicalSha256("dtc-road-network:junction-routing-station:v1")
                    .put(routeId).put(ordinal).finish();
        }

        @Override
        public int compareTo(RouteStation other) {
            return CANONICAL_ORDER.compare(this, other);
        }
    }

    private final String id;
    private final RoadPosition position;
    private final String originalNodeId;
    private final List<String> junctionIds;
    private final List<RouteStation> routeStations;
    private final String rootSha256;

    JunctionRoutingNode(String id, RoadPosition position, String originalNodeId,
            Collection<String> junctionIds, Collection<RouteStation> routeStations) {
        this.id = requireRoot(id, "id");
        this.position = Objects.requireNonNull(position, "position");
        // A null originalNodeId is stored as an empty string, and the checks and accessors below
        // treat empty as absent.
        this.originalNodeId = originalNodeId == null
                ? "" : requireRoot(originalNodeId, "originalNodeId");
        this.junctionIds = canonicalIds(junctionIds);
        this.routeStations = routeStations
                .stream()
                .sorted()
                .toList();
        // Record equality makes two stations with the same route and ordinal equal, so the set
        // shrinks only when a duplicate exists.
        if (new HashSet<>(this.routeStations).size() != this.routeStations.size()) {
            throw new IllegalArgumentException("duplicate routing-node route station");
        }
        // Each node needs at least one source: an original graph id, a junction id, or both.
        if (this.originalNodeId.isEmpty() && this.junctionIds.isEmpty()) {
            throw new IllegalArgumentException("routing node has no source identity");
        }
        // An original node keeps its graph identity, so originalNodeId must match id exactly.
        if (!this.originalNodeId.isEmpty() && !this.originalNodeId.equals(id)) {
            throw new IllegalArgumentException(
                    "original routing node must retain its graph ID");
        }
        CanonicalSha256 hash = new CanonicalSha256("dtc-road-network:junction-routing-node:v1")
                .put(id)
                .put(position.canonicalToken())
                .put(this.originalNodeId)
                .put(this.junctionIds.size());
        this.junctionIds.forEach(hash::put);
        hash.put(this.routeStations.size());
        this.routeStations.forEach(station -> hash.put(station.rootSha256()));
        this.rootSha256 = hash.finish();
    }

    public String id() {
        return id;
    }

    public RoadPosition position() {
        return position;
    }

    public Optional<String> originalNodeId() {
        return originalNodeId.isEmpty() ? Optional.empty() : Optional.of(originalNodeId);
    }

    public List<String> junctionIds() {
        return junctionIds;
    }

    public List<RouteStation> routeStations() {
        return routeStations;
    }

    public boolean isOriginalGraphNode() {
        return !originalNodeId.isEmpty();
    }

    public boolean isJunctionCenter() {
        return !junctionIds.isEmpty();
    }

    public String rootSha256() {
        return rootSha256;
    }

    public boolean materializationAuthorized() {
        return false;
    }

    /**
     * Compares by id only, so two distinct nodes with equal ids sort as equal.
     */
    @Override
    public int compareTo(JunctionRoutingNode other) {
        return id.compareTo(other.id);
    }

    /**
     * Validates each id, removes repeats and sorts; a drop in size exposes duplicates. Worked
     * case: b, a, b becomes a, b, so size 2 against 3 throws.
     */
    private static List<String> canonicalIds(Collection<String> junctionIds) {
        Objects.requireNonNull(junctionIds, "junctionIds");
        List<String> result = junctionIds.stream()
                .map(id -> requireText(id, "junctionId"))
                .distinct()
                .sorted()
                .toList();
        if (result.size() != junctionIds.size()) {
            throw new IllegalArgumentException("duplicate routing-node junction ID");
        }
        return result;
    }

    /**
     * Rejects null, blank text, more than 512 characters, or any ISO control code point.
     */
    private static String requireText(String value, String name) {
        if (value == null || value.isBlank() || value.length() > 512
                || value.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("invalid " + name);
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
