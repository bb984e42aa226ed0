/*
 * Holds one validated, immutable route option: a chain of route segments, its measured totals, and
 * the bridge or tunnel evidence runs that cover its structural segments. The compact constructor
 * copies both lists and sorts them into canonical order. It then checks limits and measurements,
 * and that the segments share one route and dimension, carry ordinals 0..n-1, join end to start
 * and sum to lengthBlocks. validateGeometry then matches the runs and segment types to the
 * strategy. The factories build the id with DeterministicDigest.sha256Tokens over canonical
 * tokens, and the overloads that take single bridge or tunnel evidence turn it into runs through
 * legacyRuns first.
 */
package com.ixnovik.roadnetwork.planning;

import com.ixnovik.roadnetwork.model.DeterministicDigest;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.RouteSegment;
import com.ixnovik.roadnetwork.model.SegmentType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

/**
 * The constructor enforces these measurement rules: lengthBlocks must be positive and equal the
 * segment sum, sampledStations must lie in 1..8192, and the intervention and protected counts must
 * not be negative; riseBlocks and accessible are not checked.
 */
@SuppressWarnings("java:S4277")
public record EngineeringCandidate(
        String id,
        EngineeringStrategy strategy,
        List<RouteSegment> segments,
        long lengthBlocks,
        int riseBlocks,
        int interventionCells,
        int protectedCells,
        int sampledStations,
        boolean accessible,
        List<EngineeringCrossingRun> crossingRuns) {
    /**
     * These caps are checked before any copying, so oversized input fails before the per-element
     * work starts.
     */
    public static final int HARD_MAX_SEGMENTS = 8192;
    public static final int HARD_MAX_CROSSING_RUNS = 4096;
    public static final int HARD_MAX_SAMPLED_STATIONS = 8192;
    /**
     * An id must fit within 512 code points and also within 1024 UTF-16 chars, which are checked
     * separately.
     */
    public static final int MAX_ID_CODE_POINTS = 512;
    /**
     * Orders by strategy evaluationPriority, then the start of the first segment, then the end of
     * the last segment, with the id as the final tiebreak; getFirst and getLast cannot throw
     * because construction rejects an empty segment list.
     */
    public static final Comparator<EngineeringCandidate> CANONICAL_ORDER = Comparator
            .comparingInt((EngineeringCandidate candidate) -> candidate.strategy().evaluationPriority())
            .thenComparing(candidate -> candidate.segments().getFirst().start(), RoadPosition.CANONICAL_ORDER)
            .thenComparing(candidate -> candidate.segments().getLast().end(), RoadPosition.CANONICAL_ORDER)
            .thenComparing(EngineeringCandidate::id);

    @SuppressWarnings("java:S107")
    public EngineeringCandidate {
        // Rejects null, over-long, blank or control-character ids under one message; with no ISO
        // control character allowed, an id cannot contain the NUL that canonicalToken uses as a
        // separator.
        if (id == null || id.length() > 1024 || id.isBlank()
                || id.codePointCount(0, id.length()) > MAX_ID_CODE_POINTS || id.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("id must not be blank");
        }
        Objects.requireNonNull(strategy, "strategy");
        Objects.requireNonNull(segments, "segments");
        int segmentCount = segments.size();
        if (segmentCount > HARD_MAX_SEGMENTS) {
            throw new IllegalArgumentException("engineering candidate segment limit exceeded");
        }
        // The list is copied against its size as read once: the in-loop check stops it from
        // yielding more elements than it reported, the check after the loop catches it yielding
        // fewer, and null elements are rejected.
        var copiedSegments = new ArrayList<RouteSegment>(segmentCount);
        for (RouteSegment segment : segments) {
            if (copiedSegments.size() >= segmentCount) {
                throw new IllegalArgumentException("unstable engineering candidate segments");
            }
            copiedSegments.add(Objects.requireNonNull(segment, "segment"));
        }
        if (copiedSegments.size() != segmentCount) {
            throw new IllegalArgumentException("unstable engineering candidate segments");
        }
        // Sorting makes the result independent of input order; the ordinal check below then
        // requires canonical order to put ordinal i at index i.
        copiedSegments.sort(RouteSegment.CANONICAL_ORDER);
        segments = List.copyOf(copiedSegments);
        // This runs after copying, so an empty list gets this message here; createWithCrossingRuns
        // rejects it earlier under its limit message.
        if (segments.isEmpty()) {
            throw new IllegalArgumentException("an engineering candidate needs at least one segment");
        }
        Objects.requireNonNull(crossingRuns, "crossingRuns");
        int crossingCount = crossingRuns.size();
        if (crossingCount > HARD_MAX_CROSSING_RUNS) {
            throw new IllegalArgumentException("engineering crossing run limit exceeded");
        }
        var copiedRuns = new ArrayList<EngineeringCrossingRun>(crossingCount);
        for (EngineeringCrossingRun run : crossingRuns) {
            if (copiedRuns.size() >= crossingCount) {
                throw new IllegalArgumentException("unstable engineering crossing runs");
            }
            copiedRuns.add(Objects.requireNonNull(run, "crossing run"));
        }
        if (copiedRuns.size() != crossingCount) {
            throw new IllegalArgumentException("unstable engineering crossing runs");
        }
        // validateGeometry walks the runs in this order and rejects any run that starts at or
        // before the previous run's last ordinal.
        copiedRuns.sort(EngineeringCrossingRun.CANONICAL_ORDER);
        crossingRuns = List.copyOf(copiedRuns);
        if (lengthBlocks <= 0
                || interventionCells < 0
                || protectedCells < 0
                || sampledStations <= 0
                || sampledStations > HARD_MAX_SAMPLED_STATIONS) {
            throw new IllegalArgumentException("invalid candidate measurements");
        }
        // Example: two segments with ordinals 0 and 1, lengths 5 and 3, where the first ends at
        // the second's start, give computedLength 8, so lengthBlocks must be 8.
        var first = segments.getFirst();
        var routeId = first.routeId();
        var dimension = first.start().dimension();
        long computedLength = 0;
        for (int index = 0; index < segments.size(); index++) {
            var segment = segments.get(index);
            if (!routeId.equals(segment.routeId()) || !dimension.equals(segment.start().dimension())) {
                throw new IllegalArgumentException("candidate segments must share route and dimension");
            }
            if (segment.ordinal() != index) {
                throw new IllegalArgumentException("candidate segment ordinals must be contiguous from zero");
            }
            // addExact throws ArithmeticException on overflow instead of wrapping to a value that
            // could match lengthBlocks by accident.
            computedLength = Math.addExact(computedLength, segment.lengthBlocks());
            if (index > 0 && !segments.get(index - 1).end().equals(segment.start())) {
                throw new IllegalArgumentException("candidate segments must form one continuous route");
            }
        }
        if (computedLength != lengthBlocks) {
            throw new IllegalArgumentException("candidate length must equal the sum of segment lengths");
        }
        // Geometry is checked last because it indexes segments by ordinal, which is only sound
        // once ordinals are known to equal indices.
        validateGeometry(strategy, segments, crossingRuns);
    }

    /**
     * Legacy form: converts at most one bridge and one tunnel evidence into runs by scanning the
     * caller's unsorted list by ordinal, then delegates to the canonical constructor with the
     * given id.
     */
    public EngineeringCandidate(
            String id, EngineeringStrategy strategy, List<RouteSegment> segments, long lengthBlocks,
            int riseBlocks, int interventionCells, int protectedCells, int sampledStations, boolean accessible,
            BridgeEvidence bridgeEvidence, TunnelEvidence tunnelEvidence) {
        this(
                id, strategy, segments, lengthBlocks, riseBlocks, interventionCells, protectedCells,
                sampledStations, accessible, legacyRuns(segments, bridgeEvidence, tunnelEvidence));
    }

    /**
     * Same conversion as the legacy constructor, but the id is derived from the content rather
     * than supplied.
     */
    public static EngineeringCandidate create(
            EngineeringStrategy strategy, List<RouteSegment> segments, long lengthBlocks, int riseBlocks,
            int interventionCells, int protectedCells, int sampledStations, boolean accessible,
            BridgeEvidence bridgeEvidence, TunnelEvidence tunnelEvidence) {
        return createWithCrossingRuns(
                strategy, segments, lengthBlocks, riseBlocks, interventionCells, protectedCells,
                sampledStations, accessible, legacyRuns(segments, bridgeEvidence, tunnelEvidence));
    }

    /**
     * Copies and sorts both lists itself so the digest sees canonical order, and equal content
     * given in any order gets the same id. Measurements and geometry are not checked here; the
     * constructor called at the end repeats the copy and runs every check, so invalid input throws
     * there after the digest has been computed.
     */
    public static EngineeringCandidate createWithCrossingRuns(
            EngineeringStrategy strategy, List<RouteSegment> segments, long lengthBlocks, int riseBlocks,
            int interventionCells, int protectedCells, int sampledStations, boolean accessible,
            List<EngineeringCrossingRun> crossingRuns) {
        Objects.requireNonNull(segments, "segments");
        int segmentCount = segments.size();
        if (segmentCount == 0 || segmentCount > HARD_MAX_SEGMENTS) {
            throw new IllegalArgumentException("engineering candidate segment limit exceeded");
        }
        var copiedSegments = new ArrayList<RouteSegment>(segmentCount);
        for (RouteSegment segment : segments) {
            if (copiedSegments.size() >= segmentCount) {
                throw new IllegalArgumentException("unstable engineering candidate segments");
            }
            copiedSegments.add(Objects.requireNonNull(segment, "segment"));
        }
        if (copiedSegments.size() != segmentCount) {
            throw new IllegalArgumentException("unstable engineering candidate segments");
        }
        copiedSegments.sort(RouteSegment.CANONICAL_ORDER);
        Objects.requireNonNull(crossingRuns, "crossingRuns");
        int crossingCount = crossingRuns.size();
        if (crossingCount > HARD_MAX_CROSSING_RUNS) {
            throw new IllegalArgumentException("engineering crossing run limit exceeded");
        }
        var copiedRuns = new ArrayList<EngineeringCrossingRun>(crossingCount);
        for (EngineeringCrossingRun run : crossingRuns) {
            if (copiedRuns.size() >= crossingCount) {
                throw new IllegalArgumentException("unstable engineering crossing runs");
            }
            copiedRuns.add(Objects.requireNonNull(run, "crossing run"));
        }
        if (copiedRuns.size() != crossingCount) {
            throw new IllegalArgumentException("unstable engineering crossing runs");
        }
        copiedRuns.sort(EngineeringCrossingRun.CANONICAL_ORDER);
        // The digest input is a fixed leading token, the strategy name, segment tokens, the
        // measurements, then run tokens, in this order; changing the order or the leading token
        // changes every derived id.
        var tokens = new ArrayList<String>();
        tokens.add("engineering-candidate-v2");
        tokens.add(Objects.requireNonNull(strategy, "strategy").name());
        copiedSegments.stream().map(RouteSegment::canonicalToken).forEach(tokens::add);
        tokens.add(Long.toString(lengthBlocks));
        tokens.add(Integer.toString(riseBlocks));
        tokens.add(Integer.toString(interventionCells));
        tokens.add(Integer.toString(protectedCells));
        tokens.add(Integer.toString(sampledStations));
        tokens.add(Boolean.toString(accessible));
        copiedRuns.stream().map(EngineeringCrossingRun::canonicalToken).forEach(tokens::add);
        return new EngineeringCandidate(
                DeterministicDigest.sha256Tokens(tokens), strategy, copiedSegments, lengthBlocks, riseBlocks,
                interventionCells, protectedCells, sampledStations, accessible, copiedRuns);
    }

    /**
     * Every segment shares this route, because the constructor enforces it.
     */
    public String routeId() {
        return segments.getFirst().routeId();
    }

    /**
     * Returns evidence only when there is exactly one bridge run, and null for none or several;
     * callers handling several runs should use bridgeRuns.
     */
    public BridgeEvidence bridgeEvidence() {
        var runs = bridgeRuns();
        return runs.size() == 1 ? runs.getFirst().evidence() : null;
    }

    public TunnelEvidence tunnelEvidence() {
        var runs = tunnelRuns();
        return runs.size() == 1 ? runs.getFirst().evidence() : null;
    }

    /**
     * Keeps the canonical run order and returns an unmodifiable copy.
     */
    public List<BridgeRunEvidence> bridgeRuns() {
        var bridges = new ArrayList<BridgeRunEvidence>();
        for (EngineeringCrossingRun run : crossingRuns) {
            if (run instanceof BridgeRunEvidence bridge) bridges.add(bridge);
        }
        return List.copyOf(bridges);
    }

    public List<TunnelRunEvidence> tunnelRuns() {
        var tunnels = new ArrayList<TunnelRunEvidence>();
        for (EngineeringCrossingRun run : crossingRuns) {
            if (run instanceof TunnelRunEvidence tunnel) tunnels.add(tunnel);
        }
        return List.copyOf(tunnels);
    }

    /**
     * Sums segment lengths over the run's inclusive ordinal range, using ordinal as an index,
     * which the constructor makes valid. Example: a run 2..4 over lengths 3, 6 and 3 gives 12. A
     * range past the last segment throws IndexOutOfBoundsException.
     */
    long coveredLengthBlocks(EngineeringCrossingRun run) {
        Objects.requireNonNull(run, "run");
        long result = 0L;
        for (int ordinal = run.firstSegmentOrdinal(); ordinal <= run.lastSegmentOrdinal(); ordinal++) {
            result = Math.addExact(result, segments.get(ordinal).lengthBlocks());
        }
        return result;
    }

    /**
     * Unlike the digest input, this starts with the id and has no leading tag; fields are joined
     * with NUL characters.
     */
    public String canonicalToken() {
        var tokens = new ArrayList<String>();
        tokens.add(id);
        tokens.add(strategy.name());
        segments.forEach(segment -> tokens.add(segment.canonicalToken()));
        tokens.add(Long.toString(lengthBlocks));
        tokens.add(Integer.toString(riseBlocks));
        tokens.add(Integer.toString(interventionCells));
        tokens.add(Integer.toString(protectedCells));
        tokens.add(Integer.toString(sampledStations));
        tokens.add(Boolean.toString(accessible));
        crossingRuns.forEach(run -> tokens.add(run.canonicalToken()));
        return String.join("\0", tokens);
    }

    /**
     * The bridge segment type follows the obstacle: WATER maps to WATER_BRIDGE and anything else
     * to RAVINE_BRIDGE. Each run spans the first to the last ordinal of its type, so any other
     * segment lying between them lands inside the run and is rejected later by validateBridgeRun
     * or validateTunnelRun. Example: portals at ordinals 2 and 6 give tunnel run 2..6, while a
     * single portal gives first equal to last and is rejected.
     */
    private static List<EngineeringCrossingRun> legacyRuns(
            List<RouteSegment> segments, BridgeEvidence bridgeEvidence, TunnelEvidence tunnelEvidence) {
        Objects.requireNonNull(segments, "segments");
        if (segments.size() > HARD_MAX_SEGMENTS) {
            throw new IllegalArgumentException("engineering candidate segment limit exceeded");
        }
        var runs = new ArrayList<EngineeringCrossingRun>(2);
        if (bridgeEvidence != null) {
            var type = bridgeEvidence.obstacle() == BridgeObstacle.WATER
                    ? SegmentType.WATER_BRIDGE : SegmentType.RAVINE_BRIDGE;
            int first = firstOrdinal(segments, type);
            int last = lastOrdinal(segments, type);
            if (first < 0) {
                throw new IllegalArgumentException("bridge evidence has no bridge run");
            }
            runs.add(new BridgeRunEvidence(first, last, bridgeEvidence));
        }
        if (tunnelEvidence != null) {
            int first = firstOrdinal(segments, SegmentType.TUNNEL_PORTAL);
            int last = lastOrdinal(segments, SegmentType.TUNNEL_PORTAL);
            if (first < 0 || first == last) {
                throw new IllegalArgumentException("tunnel evidence has no complete portal run");
            }
            runs.add(new TunnelRunEvidence(first, last, tunnelEvidence));
        }
        return List.copyOf(runs);
    }

    /**
     * Returns the ordinal field of the first matching segment in iteration order, not its index,
     * or -1 if none match; it guards only against over-long iteration, since it may return early.
     */
    private static int firstOrdinal(List<RouteSegment> segments, SegmentType type) {
        int expectedSize = segments.size();
        int observed = 0;
        for (RouteSegment segment : segments) {
            if (observed++ >= expectedSize) {
                throw new IllegalArgumentException("unstable engineering candidate segments");
            }
            if (Objects.requireNonNull(segment, "segment").type() == type) return segment.ordinal();
        }
        return -1;
    }

    /**
     * Takes the maximum ordinal among matches, so the result does not depend on list order; a full
     * pass lets it check the element count in both directions.
     */
    private static int lastOrdinal(List<RouteSegment> segments, SegmentType type) {
        int expectedSize = segments.size();
        int observed = 0;
        int result = -1;
        for (RouteSegment segment : segments) {
            if (observed++ >= expectedSize) {
                throw new IllegalArgumentException("unstable engineering candidate segments");
            }
            if (Objects.requireNonNull(segment, "segment").type() == type) {
                result = Math.max(result, segment.ordinal());
            }
        }
        if (observed != expectedSize) {
            throw new IllegalArgumentException("unstable engineering candidate segments");
        }
        return result;
    }

    private static void validateGeometry(
            EngineeringStrategy strategy, List<RouteSegment> segments, List<EngineeringCrossingRun> runs) {
        var present = EnumSet.noneOf(SegmentType.class);
        segments.forEach(segment -> present.add(segment.type()));
        // covered[i] records whether any crossing run includes segment ordinal i.
        var covered = new boolean[segments.size()];
        int maximumCoveredOrdinal = -1;
        int bridgeRunCount = 0;
        int tunnelRunCount = 0;
        for (EngineeringCrossingRun run : runs) {
            // Runs must be disjoint, in increasing position and inside the route. Example: runs
            // 1..3 then 3..5 fail because 3 is not after 3, and a run ending at segments.size()
            // fails.
            if (run.firstSegmentOrdinal() <= maximumCoveredOrdinal || run.lastSegmentOrdinal() >= segments.size()) {
                throw new IllegalArgumentException("crossing runs overlap or exceed route geometry");
            }
            maximumCoveredOrdinal = run.lastSegmentOrdinal();
            for (int ordinal = run.firstSegmentOrdinal(); ordinal <= run.lastSegmentOrdinal(); ordinal++) {
                covered[ordinal] = true;
            }
            if (run instanceof BridgeRunEvidence bridge) {
                bridgeRunCount++;
                validateBridgeRun(segments, bridge);
            } else if (run instanceof TunnelRunEvidence tunnel) {
                tunnelRunCount++;
                validateTunnelRun(segments, tunnel);
            }
        }
        // Each segment must be covered exactly when it is a bridge, tunnel or portal type, so a
        // run over surface road fails, and so does an uncovered bridge segment.
        for (int ordinal = 0; ordinal < segments.size(); ordinal++) {
            var type = segments.get(ordinal).type();
            boolean structural = type == SegmentType.WATER_BRIDGE
                    || type == SegmentType.RAVINE_BRIDGE
                    || type == SegmentType.TUNNEL
                    || type == SegmentType.TUNNEL_PORTAL;
            if (structural != covered[ordinal]) {
                throw new IllegalArgumentException("engineered segments need one exact evidence run");
            }
        }
        // CUT_OR_FILL counts as surface; each engineered strategy widens the surface set with its
        // own structure types, and the composite set allows all of them.
        var surface = EnumSet.of(SegmentType.SURFACE_ROAD, SegmentType.CUT_OR_FILL);
        var bridgeAllowed = EnumSet.copyOf(surface);
        bridgeAllowed.add(SegmentType.WATER_BRIDGE);
        bridgeAllowed.add(SegmentType.RAVINE_BRIDGE);
        var tunnelAllowed = EnumSet.copyOf(surface);
        tunnelAllowed.add(SegmentType.TUNNEL);
        tunnelAllowed.add(SegmentType.TUNNEL_PORTAL);
        var compositeAllowed = EnumSet.copyOf(bridgeAllowed);
        compositeAllowed.add(SegmentType.TUNNEL);
        compositeAllowed.add(SegmentType.TUNNEL_PORTAL);
        switch (strategy) {
            // Surface strategies need at least one SURFACE_ROAD, only surface types, and no
            // crossing runs.
            case PRIMARY_SURFACE, ALTERNATIVE_SURFACE -> {
                if (!present.contains(SegmentType.SURFACE_ROAD)
                        || !surface.containsAll(present)
                        || !runs.isEmpty()) {
                    throw new IllegalArgumentException("surface strategy has incompatible geometry");
                }
            }
            // A bridge strategy needs at least one bridge run and no tunnel runs; a composite
            // strategy needs both kinds.
            case BRIDGE -> {
                if (bridgeRunCount == 0
                        || tunnelRunCount != 0
                        || !bridgeAllowed.containsAll(present)) {
                    throw new IllegalArgumentException("bridge strategy has incompatible geometry or evidence");
                }
            }
            case TUNNEL -> {
                if (tunnelRunCount == 0
                        || bridgeRunCount != 0
                        || !tunnelAllowed.containsAll(present)) {
                    throw new IllegalArgumentException("tunnel strategy has incompatible geometry or evidence");
                }
            }
            case COMPOSITE -> {
                if (bridgeRunCount == 0
                        || tunnelRunCount == 0
                        || !compositeAllowed.containsAll(present)) {
                    throw new IllegalArgumentException("composite strategy requires bridge and tunnel runs");
                }
            }
            // Trail geometry needs at least one SURFACE_TRAIL, allows only trail and cut-or-fill
            // segments (so SURFACE_ROAD is excluded), and permits no runs.
            case TRAIL -> {
                var trail = EnumSet.of(SegmentType.SURFACE_TRAIL, SegmentType.CUT_OR_FILL);
                if (!present.contains(SegmentType.SURFACE_TRAIL) || !trail.containsAll(present) || !runs.isEmpty()) {
                    throw new IllegalArgumentException("trail strategy has incompatible segment types");
                }
            }
        }
    }

    /**
     * Every segment in the run must match the obstacle's bridge type, and their lengths must sum
     * to the evidence crossing length. Example: a water run over lengths 4 and 6 needs
     * crossingLengthBlocks 10.
     */
    private static void validateBridgeRun(List<RouteSegment> segments, BridgeRunEvidence run) {
        var expected = run.evidence().obstacle() == BridgeObstacle.WATER
                ? SegmentType.WATER_BRIDGE : SegmentType.RAVINE_BRIDGE;
        long length = 0L;
        for (int ordinal = run.firstSegmentOrdinal(); ordinal <= run.lastSegmentOrdinal(); ordinal++) {
            var segment = segments.get(ordinal);
            if (segment.type() != expected) {
                throw new IllegalArgumentException("bridge run contains incompatible segments");
            }
            length = Math.addExact(length, segment.lengthBlocks());
        }
        if (length != run.evidence().crossingLengthBlocks()) {
            throw new IllegalArgumentException("bridge evidence length does not match its run");
        }
    }

    /**
     * A tunnel run needs at least three segments, with a portal at each end and only TUNNEL
     * segments between them. Example: 2..4 as portal, tunnel, portal passes, while 2..3 fails
     * because 3 - 2 < 2.
     */
    private static void validateTunnelRun(List<RouteSegment> segments, TunnelRunEvidence run) {
        if (run.lastSegmentOrdinal() - run.firstSegmentOrdinal() < 2
                || segments.get(run.firstSegmentOrdinal()).type() != SegmentType.TUNNEL_PORTAL
                || segments.get(run.lastSegmentOrdinal()).type() != SegmentType.TUNNEL_PORTAL) {
            throw new IllegalArgumentException("tunnel run requires two distinct endpoint portals");
        }
        for (int ordinal = run.firstSegmentOrdinal() + 1; ordinal < run.lastSegmentOrdinal(); ordinal++) {
            if (segments.get(ordinal).type() != SegmentType.TUNNEL) {
                throw new IllegalArgumentException("tunnel run interior must be tunnel only");
            }
        }
    }
}
