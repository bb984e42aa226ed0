/*
 * Builds an immutable index of route stations from per-route data and answers lookups by route and
 * ordinal, by route and position, and by dimension and chunk. The constructor checks every route
 * and station before storing anything it exposes: route ids must be unique, each station must
 * belong to its route, its ordinal must equal its list index, and no position may repeat within a
 * route. Instances can only be made through issue, whose proof parameter has a sealed type that
 * only the verifier's proof type may implement. Lookups reject null arguments but return an empty
 * Optional or empty list for unknown routes, chunks or ordinals. One digest sums up the input
 * roots, route and station counts, the limits root and the receipt root.
 */
package com.ixnovik.roadnetwork.alignment;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Immutable verified index of aligned route stations, indexed by route and
 * by chunk.
 */
public final class VerifiedRouteAlignment {
    private final String graphRootSha256;
    private final String engineeringRootSha256;
    private final String alignmentSetRootSha256;
    private final String chunkIndexRootSha256;
    private final RouteAlignmentLimits limits;
    private final RouteAlignmentReceipt receipt;
    private final Map<String, List<AlignedStation>> stationsByRoute;
    /**
     * Per-route map from position to station; a position is unique within a route but may recur
     * across routes.
     */
    private final Map<String, Map<RoadPosition, AlignedStation>> positionsByRoute;
    private final Map<String, String> preparedRootsByRoute;
    /**
     * Keyed by dimension then chunk, so equal chunk coordinates in different dimensions stay
     * apart; each list is sorted by station order.
     */
    private final NavigableMap<ChunkAddress, List<AlignedStation>> stationsByChunk;
    /**
     * Sum of all routes' station counts, checked for int overflow while summing.
     */
    private final int stationCount;
    private final String rootSha256;

    /** Only the verifier's proof type may issue an alignment. */
    sealed interface IssueProof permits RouteAlignmentVerifier.AlignmentIssueProof {
    }

    /**
     * Private so that issue, and with it the proof type, is the only way to construct an
     * alignment.
     */
    private VerifiedRouteAlignment(String graphRootSha256,
            String engineeringRootSha256, String alignmentSetRootSha256,
            String chunkIndexRootSha256, List<RouteData> routes,
            RouteAlignmentLimits limits, RouteAlignmentReceipt receipt) {
        this.graphRootSha256 = requireRoot(
                graphRootSha256, "graphRootSha256");
        this.engineeringRootSha256 = requireRoot(
                engineeringRootSha256, "engineeringRootSha256");
        this.alignmentSetRootSha256 = requireRoot(
                alignmentSetRootSha256, "alignmentSetRootSha256");
        this.chunkIndexRootSha256 = requireRoot(
                chunkIndexRootSha256, "chunkIndexRootSha256");
        this.limits = Objects.requireNonNull(limits, "limits");
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        Map<String, List<AlignedStation>> stations = new HashMap<>();
        Map<String, Map<RoadPosition, AlignedStation>> positions = new HashMap<>();
        Map<String, String> prepared = new HashMap<>();
        TreeMap<ChunkAddress, List<AlignedStation>> chunks = new TreeMap<>();
        int count = 0;
        for (RouteData route : routes) {
            Objects.requireNonNull(route, "route");
            // List.copyOf rejects null elements, and the copy cannot be changed through the
            // caller's list.
            List<AlignedStation> routeStations = List.copyOf(route.stations());
            // A non-null result from put means the route id was already stored. The short-circuit
            // skips the prepared-root put when the station map already shows a duplicate, and the
            // prepared root is validated as a digest before it is stored.
            if (stations.put(route.routeId(), routeStations) != null
                    || prepared.put(route.routeId(),
                    requireRoot(route.preparedRootSha256(),
                            "preparedRootSha256")) != null) {
                throw new IllegalArgumentException(
                        "duplicate verified alignment route");
            }
            Map<RoadPosition, AlignedStation> positionIndex = new HashMap<>();
            for (int i = 0; i < routeStations.size(); i++) {
                AlignedStation station = routeStations.get(i);
                // Example: the station at index 1 must carry ordinal 1 and this route's id, and
                // its position must not already be in positionIndex; otherwise the whole alignment
                // is rejected.
                if (!route.routeId().equals(station.routeId())
                        || station.ordinal() != i
                        || positionIndex.put(station.position(),
                        station) != null) {
                    throw new IllegalArgumentException(
                            "invalid verified station index");
                }
                // The chunk comes from the station's x and z, and the dimension is added so chunks
                // in different dimensions are kept apart.
                chunks.computeIfAbsent(new ChunkAddress(
                        station.position().dimension(), station.chunk()),
                        ignored -> new ArrayList<>()).add(station);
            }
            positions.put(route.routeId(), Map.copyOf(positionIndex));
            // Math.addExact throws ArithmeticException instead of wrapping if the total passes
            // Integer.MAX_VALUE.
            count = Math.addExact(count, routeStations.size());
        }
        // Chunk lists are filled in route iteration order, so they are re-sorted by route id,
        // ordinal and position; toList also makes each list unmodifiable.
        chunks.replaceAll((ignored, chunkStations) -> chunkStations.stream()
                .sorted().toList());
        this.stationsByRoute = Map.copyOf(stations);
        this.positionsByRoute = Map.copyOf(positions);
        this.preparedRootsByRoute = Map.copyOf(prepared);
        // Only this unmodifiable view is kept, and the TreeMap behind it is not exposed anywhere
        // else.
        this.stationsByChunk = Collections.unmodifiableNavigableMap(chunks);
        this.stationCount = count;
        // The tag and the order of the put calls set the digest, so changing either changes every
        // root. Because duplicates were rejected above, routes.size() equals routeCount().
        CanonicalSha256 canonical = new CanonicalSha256(
                "dtc-road-network:verified-route-alignment:v1")
                .put(graphRootSha256).put(engineeringRootSha256)
                .put(alignmentSetRootSha256).put(chunkIndexRootSha256)
                .put(routes.size()).put(count).put(limits.rootSha256())
                .put(receipt.rootSha256());
        this.rootSha256 = canonical.finish();
    }

    /**
     * The proof is only null-checked; the restriction comes from its sealed type.
     */
    static VerifiedRouteAlignment issue(IssueProof proof,
            String graphRootSha256, String engineeringRootSha256,
            String alignmentSetRootSha256, String chunkIndexRootSha256,
            List<RouteData> routes, RouteAlignmentLimits limits,
            RouteAlignmentReceipt receipt) {
        Objects.requireNonNull(proof, "proof");
        return new VerifiedRouteAlignment(graphRootSha256,
                engineeringRootSha256, alignmentSetRootSha256,
                chunkIndexRootSha256, routes, limits, receipt);
    }

    /**
     * An unknown route or an out-of-range ordinal gives empty; for example, a route with three
     * stations yields empty for ordinal 3 or -1.
     */
    public Optional<AlignedStation> station(String routeId, int ordinal) {
        Objects.requireNonNull(routeId, "routeId");
        List<AlignedStation> stations = stationsByRoute.get(routeId);
        if (stations == null || ordinal < 0 || ordinal >= stations.size()) {
            return Optional.empty();
        }
        return Optional.of(stations.get(ordinal));
    }

    /**
     * An unknown route falls back to an empty map, so the result is empty rather than an
     * exception.
     */
    public Optional<AlignedStation> stationAt(String routeId,
            RoadPosition position) {
        Objects.requireNonNull(routeId, "routeId");
        Objects.requireNonNull(position, "position");
        return Optional.ofNullable(positionsByRoute
                .getOrDefault(routeId, Map.of()).get(position));
    }

    public List<AlignedStation> stationsForRoute(String routeId) {
        Objects.requireNonNull(routeId, "routeId");
        return stationsByRoute.getOrDefault(routeId, List.of());
    }

    /**
     * Returns the sorted, unmodifiable chunk list, or an empty list when no station lies in that
     * chunk.
     */
    public List<AlignedStation> stationsInChunk(String dimension, ChunkKey chunk) {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(chunk, "chunk");
        return stationsByChunk.getOrDefault(new ChunkAddress(dimension, chunk),
                List.of());
    }

    public Optional<String> preparedRouteRootSha256(String routeId) {
        Objects.requireNonNull(routeId, "routeId");
        return Optional.ofNullable(preparedRootsByRoute.get(routeId));
    }

    public int routeCount() {
        return stationsByRoute.size();
    }

    public int stationCount() {
        return stationCount;
    }

    public String graphRootSha256() {
        return graphRootSha256;
    }

    public String engineeringRootSha256() {
        return engineeringRootSha256;
    }

    public String alignmentSetRootSha256() {
        return alignmentSetRootSha256;
    }

    public String chunkIndexRootSha256() {
        return chunkIndexRootSha256;
    }

    public String limitsRootSha256() {
        return limits.rootSha256();
    }

    public RouteAlignmentReceipt receipt() {
        return receipt;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * Returns the root unchanged so that it can be checked inline inside assignments and map puts.
     */
    private static String requireRoot(String root, String name) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException(
                    name + " must be a lowercase SHA-256 root");
        }
        return root;
    }

    /**
     * One station on a route, its ordinal along the route, and its strictly
     * ascending segment ordinals.
     */
    public record AlignedStation(String routeId, int ordinal,
            RoadPosition position, List<Integer> segmentOrdinals)
            implements Comparable<AlignedStation> {
        /**
         * Total order used to sort chunk lists: route id, then ordinal, then position by its
         * canonical order.
         */
        private static final Comparator<AlignedStation> ORDER =
                Comparator.comparing(AlignedStation::routeId)
                        .thenComparingInt(AlignedStation::ordinal)
                        .thenComparing(AlignedStation::position,
                                RoadPosition.CANONICAL_ORDER);

        /**
         * Segment ordinals must be non-empty, non-negative and strictly ascending; for example,
         * [0, 2, 5] passes, while [2, 2] and [3, 1] are rejected.
         */
        public AlignedStation {
            Objects.requireNonNull(routeId, "routeId");
            Objects.requireNonNull(position, "position");
            segmentOrdinals = List.copyOf(segmentOrdinals);
            if (routeId.isBlank() || ordinal < 0 || segmentOrdinals.isEmpty()) {
                throw new IllegalArgumentException("invalid aligned station");
            }
            int previous = -1;
            for (int value : segmentOrdinals) {
                if (value < 0 || value <= previous) {
                    throw new IllegalArgumentException(
                            "non-canonical station segment set");
                }
                previous = value;
            }
        }

        /**
         * Derived on each call from x and z, so a station never holds a chunk that disagrees with
         * its position.
         */
        public ChunkKey chunk() {
            return ChunkKey.containing(position.x(), position.z());
        }

        /**
         * The ordinal count is written before the ordinals themselves, which fixes how many values
         * follow in the digest.
         */
        public String canonicalToken() {
            CanonicalSha256 canonical = new CanonicalSha256(
                    "dtc-road-network:aligned-route-station:v1")
                    .put(routeId).put(ordinal).put(position.canonicalToken())
                    .put(segmentOrdinals.size());
            segmentOrdinals.forEach(canonical::put);
            return canonical.finish();
        }

        @Override
        public int compareTo(AlignedStation other) {
            return ORDER.compare(this, other);
        }
    }

    /** Stations and prepared root of one route, handed in by the issuer. */
    record RouteData(String routeId, String preparedRootSha256,
            List<AlignedStation> stations) {
    }

    /**
     * Orders first by dimension string, then by chunk x, then by chunk z, which gives
     * stationsByChunk a stable key order.
     */
    private record ChunkAddress(String dimension, ChunkKey chunk)
            implements Comparable<ChunkAddress> {
        @Override
        public int compareTo(ChunkAddress other) {
            int byDimension = dimension.compareTo(other.dimension);
            return byDimension != 0 ? byDimension : chunk.compareTo(other.chunk);
        }
    }
}
