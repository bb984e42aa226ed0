package com.ixnovik.roadnetwork.alignment;

import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/** Canonical, finite, sealed render evidence for one already engineered route. */
public final class PreparedRouteAlignment implements Comparable<PreparedRouteAlignment> {
    public static final Comparator<PreparedRouteAlignment> CANONICAL_ORDER = Comparator
            .comparing(PreparedRouteAlignment::routeId)
            .thenComparing(PreparedRouteAlignment::rootSha256);

    private static final Comparator<Station> STATION_ORDER = Comparator
            .comparingInt(Station::ordinal)
            .thenComparing(Station::position, RoadPosition.CANONICAL_ORDER);
    private static final Comparator<SegmentRange> RANGE_ORDER = Comparator
            .comparingInt(SegmentRange::segmentOrdinal)
            .thenComparingInt(SegmentRange::firstStationOrdinal)
            .thenComparingInt(SegmentRange::lastStationOrdinal);

    public record Station(int ordinal, RoadPosition position) {
        public Station {
            if (ordinal < 0) throw new IllegalArgumentException("negative station ordinal");
            Objects.requireNonNull(position, "position");
        }
        public String canonicalToken() { return ordinal + "\u0000" + position.canonicalToken(); }
    }

    public record SegmentRange(int segmentOrdinal, int firstStationOrdinal, int lastStationOrdinal) {
        public SegmentRange(int segmentOrdinal, int firstStationOrdinal, int lastStationOrdinal) {
            if (segmentOrdinal < 0 || firstStationOrdinal < 0 || lastStationOrdinal <= firstStationOrdinal) {
                throw new IllegalArgumentException("invalid alignment segment range");
            }
            this.segmentOrdinal = segmentOrdinal;
            this.firstStationOrdinal = firstStationOrdinal;
            this.lastStationOrdinal = lastStationOrdinal;
        }
        public String canonicalToken() { return segmentOrdinal + "\u0000" + firstStationOrdinal + "\u0000" + lastStationOrdinal; }
    }

    private final String routeId;
    private final String dimension;
    private final String decisionDigest;
    private final String candidateSetDigest;
    private final List<Station> stations;
    private final List<SegmentRange> segmentRanges;
    private final String rootSha256;

    public PreparedRouteAlignment(String routeId, String dimension, String decisionDigest,
            String candidateSetDigest, Collection<Station> stations, Collection<SegmentRange> segmentRanges,
            String rootSha256) {
        this.routeId = requireText(routeId, "routeId");
        this.dimension = requireDimension(dimension);
        this.decisionDigest = requireRoot(decisionDigest, "decisionDigest");
        this.candidateSetDigest = requireRoot(candidateSetDigest, "candidateSetDigest");
        this.stations = stableCopy(stations, RouteAlignmentLimits.HARD_MAX_STATIONS, STATION_ORDER, "stations");
        this.segmentRanges = stableCopy(segmentRanges, RouteAlignmentLimits.HARD_MAX_SEGMENT_RANGES,
                RANGE_ORDER, "segmentRanges");
        final String root = requireRoot(rootSha256, "rootSha256");
        if (!root.equals(calculateRoot(this.routeId, this.dimension, this.decisionDigest,
                this.candidateSetDigest, this.stations, this.segmentRanges))) {
            throw new IllegalArgumentException("rootSha256 does not match the alignment contents");
        }
        this.rootSha256 = root;
    }

    public static PreparedRouteAlignment create(String routeId, String dimension,
            String decisionDigest, String candidateSetDigest, Collection<Station> stations,
            Collection<SegmentRange> segmentRanges) {
        final String id = requireText(routeId, "routeId");
        final String world = requireDimension(dimension);
        final String decision = requireRoot(decisionDigest, "decisionDigest");
        final String candidates = requireRoot(candidateSetDigest, "candidateSetDigest");
        final List<Station> copiedStations = stableCopy(stations, RouteAlignmentLimits.HARD_MAX_STATIONS,
                STATION_ORDER, "stations");
        final List<SegmentRange> copiedRanges = stableCopy(segmentRanges,
                RouteAlignmentLimits.HARD_MAX_SEGMENT_RANGES, RANGE_ORDER, "segmentRanges");
        final String root = calculateRoot(id, world, decision, candidates, copiedStations, copiedRanges);
        return new PreparedRouteAlignment(id, world, decision, candidates, copiedStations, copiedRanges, root);
    }

    static String calculateRoot(String routeId, String dimension, String decisionDigest,
            String candidateSetDigest, List<Station> stations, List<SegmentRange> segmentRanges) {
        final CanonicalSha256 digest = new CanonicalSha256(
                "dtc-road-network:prepared-route-alignment:v1")
                .put(routeId).put(dimension).put(decisionDigest).put(candidateSetDigest)
                .put(stations.size());
        // Ordinals make every station token distinct, even for repeated positions.
        stations.forEach(station -> digest.put(station.canonicalToken()));
        digest.put(segmentRanges.size());
        segmentRanges.forEach(range -> digest.put(range.canonicalToken()));
        return digest.finish();
    }

    public String routeId() { return routeId; }
    public String dimension() { return dimension; }
    public String decisionDigest() { return decisionDigest; }
    public String candidateSetDigest() { return candidateSetDigest; }
    public List<Station> stations() { return stations; }
    public List<SegmentRange> segmentRanges() { return segmentRanges; }
    public String rootSha256() { return rootSha256; }

    @Override public int compareTo(PreparedRouteAlignment other) {
        return CANONICAL_ORDER.compare(this, other);
    }

    private static <T> List<T> stableCopy(Collection<T> source, int hardMaximum,
            Comparator<? super T> comparator, String name) {
        Objects.requireNonNull(source, name);
        final int size = source.size();
        if (size < 0 || size > hardMaximum) throw new IllegalArgumentException(name + " exceed the hard bound");
        final ArrayList<T> copy = new ArrayList<>(size);
        for (final T element : source) {
            if (copy.size() >= size) throw new IllegalArgumentException("unstable " + name);
            copy.add(Objects.requireNonNull(element, name + " element"));
        }
        if (copy.size() != size || source.size() != size)
            throw new IllegalArgumentException("unstable " + name);
        copy.sort(comparator);
        return List.copyOf(copy);
    }

    private static String requireDimension(String value) {
        final String dimension = requireText(value, "dimension");
        if (!dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
            throw new IllegalArgumentException("dimension must be a canonical resource ID");
        return dimension;
    }

    private static String requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value))
            throw new IllegalArgumentException(name + " must be a lowercase SHA-256 root");
        return value;
    }

    private static String requireText(String value, String name) {
        if (value == null || value.isBlank() || value.length() > 512
                || value.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException(name + " must be bounded printable text");
        }
        return value;
    }
}
