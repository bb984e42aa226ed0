package com.ixnovik.cities.city.corridor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.LongConsumer;

public final class RoadCorridorPlanner {

    /**
     * Both coordinates that place a corridor point on the map must be finite and within 3E07 in
     * magnitude; surfaceY only has to be finite.
     */
    public record Point(double x, double surfaceY, double z) {
        public Point {
            if (!Double.isFinite(x) || !Double.isFinite(surfaceY) || !Double.isFinite(z)
                    || Math.abs(x) > 3E07
                    || Math.abs(z) > 3E07) {
                throw new IllegalArgumentException("Invalid corridor coordinate");
            }
            // The three assignments turn -0.0 into 0.0. Record equality compares double components
            // with Double.compare, so without them a point at -0.0 would not equal the same point
            // at 0.0.
            if (x == 0.0) x = 0.0;
            if (surfaceY == 0.0) surfaceY = 0.0;
            if (z == 0.0) z = 0.0;
        }
    }

    public enum Segment {SURFACE, OPEN_CUT, PORTAL, TUNNEL, BRIDGE, DEEP_CUT}
    public enum BridgeSide {LEFT, RIGHT}

    public record Span(Segment segment, int firstStation, int lastStation, int entryConnection,
                        int exitConnection, double length) {}

    /**
     * Orders by x, then z. The TreeMap and TreeSet instances keyed by Xz therefore iterate in a
     * fixed order, which keeps component numbering and join selection reproducible.
     */
    private record Xz(int x, int z) implements Comparable<Xz> {
        @Override
        public int compareTo(Xz other) {
            int compare = Integer.compare(x, other.x);
            return compare == 0 ? Integer.compare(z, other.z) : compare;
        }
    }

    /**
     * A candidate cell and the column projected into it, linking two edge components. rawRing
     * joins sort first when joins are applied.
     */
    private record BridgeEdgeJoin(Xz position, BridgeEdgeColumn edge, int firstComponent,
                                   int secondComponent, boolean rawRing) {}

    private record BridgeTerminalRebound(Xz position, BridgeEdgeColumn terminal, Xz connectorPosition,
                                         BridgeEdgeColumn connector) {
        private BridgeTerminalRebound {
            // The connector position and column are either both present or both absent.
            if ((connectorPosition == null) != (connector == null)) {
                throw new IllegalArgumentException("Incomplete bridge terminal connector");
            }
        }

        private boolean usesConnector() {
            return connector != null;
        }
    }

    record BridgeEdgeProjectionWork(int projections, int maximumSpanStations,
                                    int twoCandidateProjections, int threeCandidateProjections,
                                    long candidateStationVisits) {}

    private static final class BridgeEdgeProjectionCounter {
        private final LongConsumer work;
        private int projections;
        private int maximumSpanStations;
        private int twoCandidateProjections;
        private int threeCandidateProjections;
        private long candidateStationVisits;

        private BridgeEdgeProjectionCounter() {
            this(null);
        }

        private BridgeEdgeProjectionCounter(LongConsumer work) {
            this.work = work;
        }

        /**
         * The consumer sees the raw candidate count before it is checked. Only 2 or 3 candidate
         * stations are counted; any other count goes to reject. Math.addExact makes counter
         * overflow throw ArithmeticException instead of wrapping.
         */
        private void record(Span span, int candidateStations) {
            if (work != null) work.accept(candidateStations);
            projections = Math.addExact(projections, 1);
            if (candidateStations == 2) {
                twoCandidateProjections = Math.addExact(twoCandidateProjections, 1);
            } else if (candidateStations == 3) {
                threeCandidateProjections = Math.addExact(threeCandidateProjections, 1);
            } else {
                reject("BRIDGE_EDGE_BUDGET");
            }
            candidateStationVisits = Math.addExact(candidateStationVisits, candidateStations);
            // Inclusive connection range. Entry connection 4 and exit connection 9 give 9 - 4 + 1
            // = 6 stations.
            int spanStations = Math.addExact(Math.subtractExact(
                    span.exitConnection(), span.entryConnection()), 1);
            maximumSpanStations = Math.max(maximumSpanStations, spanStations);
        }

        private BridgeEdgeProjectionWork snapshot() {
            return new BridgeEdgeProjectionWork(projections, maximumSpanStations,
                    twoCandidateProjections, threeCandidateProjections, candidateStationVisits);
        }
    }

    /**
     * A null counter, or a counter built without a consumer, reports no work.
     */
    private static void projectionWork(BridgeEdgeProjectionCounter counter, long amount) {
        if (counter != null && counter.work != null) counter.work.accept(amount);
    }

    // Cross-section at a bridge terminal, built from the terminal and its adjacent deck station.
    private static List<Xz> bridgeTerminalCrossSection(List<Point> segmentPoints, Span span, int station,
                                                       int outerWidth, int innerWidth,
                                                       BridgeEdgeProjectionCounter counter) {
        // Only the entry or exit connection of the span may be passed here.
        requireBridgeTerminal(span, station);
        boolean entry = station == span.entryConnection();
        int deckStation = entry ? span.firstStation() : span.lastStation();
        // The two points are always ordered in travel direction, and the index picks the terminal.
        // Entry gives [terminal, first deck] at index 0; exit gives [last deck, terminal] at index
        // 1.
        return crossSection(entry
                        ? List.of(segmentPoints.get(station), segmentPoints.get(deckStation))
                        : List.of(segmentPoints.get(deckStation), segmentPoints.get(station)),
                entry ? 0 : 1, outerWidth, innerWidth, counter);
    }

    private static void requireBridgeTerminal(Span span, int station) {
        if (station != span.entryConnection() && station != span.exitConnection()) {
            reject("BRIDGE_EDGE_SPAN");
        }
    }

    /**
     * Returns an unnormalised direction; callers only use its sign against an offset. Terminals
     * use their adjacent deck station. Other stations use the difference between neighbours,
     * clamped at the list ends, so station 0 falls back to next minus itself.
     */
    private static double[] bridgeStationDirection(List<Point> segmentPoints,
                                                    Span span, int station) {
        Point point = segmentPoints.get(station);
        if (station == span.entryConnection()) {
            Point next = segmentPoints.get(span.firstStation());
            return new double[] {next.x() - point.x(), next.z() - point.z()};
        }
        if (station == span.exitConnection()) {
            Point previous = segmentPoints.get(span.lastStation());
            return new double[] {point.x() - previous.x(), point.z() - previous.z()};
        }
        Point previous = segmentPoints.get(Math.max(0, station - 1));
        Point next = segmentPoints.get(Math.min(segmentPoints.size() - 1, station + 1));
        return new double[] {next.x() - previous.x(), next.z() - previous.z()};
    }

    private static BridgeEdgeColumn projectBridgeEdgeColumnAtStation(
            List<Point> segmentPoints, Span span, BridgeSide side, Xz target,
            int station, CorridorLimits limits) {
        Point point = segmentPoints.get(station);
        double[] direction = bridgeStationDirection(segmentPoints, span, station);
        // Offsets are measured from the block centre, hence the +0.5.
        double offsetX = target.x + 0.5D - point.x();
        double offsetZ = target.z + 0.5D - point.z();
        // 2D cross product of the direction and the offset. Direction (1, 0) with offset (0, 1)
        // gives 1, which is LEFT. A zero result lies on the centreline, belongs to neither side
        // and yields null.
        double cross = -direction[1] * offsetX + direction[0] * offsetZ;
        if (cross == 0.0) {
            return null;
        }
        BridgeSide candidateSide = cross > 0.0 ? BridgeSide.LEFT : BridgeSide.RIGHT;
        if (candidateSide != side) {
            return null;
        }
        // Only the height fields of this Surface are read, so its x and z are left at 0.
        Surface surface = new Surface(0, 0, point.surfaceY(), Segment.BRIDGE);
        // The column spans minimumY..bodyY inclusive, one block lower on a lower slab. bodyY 70
        // with deck thickness 3 gives 68, or 67 on a lower slab.
        int minimumY = surface.bodyY() - limits.bridgeDeckThickness() + 1
                - (surface.isLowerSlab() ? 1 : 0);
        boolean abutment = station == span.entryConnection()
                || station == span.exitConnection();
        return new BridgeEdgeColumn(span, side, station, target.x, target.z,
                minimumY, surface.bodyY(), abutment);
    }

    private static boolean validBridgeEdgeConnector(BridgeEdgeColumn candidate,
                                                     BridgeEdgeColumn first, BridgeEdgeColumn second,
                                                     List<Point> segmentPoints,
                                                     Map<Xz, Surface> deckSurfaces,
                                                     CorridorLimits limits,
                                                     BridgeEdgeProjectionCounter counter) {
        // A connector must join both columns it bridges and also sit next to a deck cell at a
        // compatible height.
        return candidate != null
                && bridgeEdgeColumnsConnect(candidate, first)
                && bridgeEdgeColumnsConnect(candidate, second)
                && hasNearbyBridgeDeckAnchor(
                        candidate, segmentPoints, deckSurfaces, limits, counter);
    }

    private static double squaredDistance(Point point, Xz column) {
        double x = column.x + 0.5D - point.x();
        double z = column.z + 0.5D - point.z();
        return x * x + z * z;
    }

    /**
     * Both columns must belong to this span and side. A single deck station between the two
     * abutments always owns the cell. Otherwise the station nearer to the cell centre owns it, and
     * a tie goes to the lower station index so the result never depends on argument order.
     */
    private static int bridgeEdgeOwnerStation(List<Point> segmentPoints, Span span,
                                              BridgeSide side, Xz target,
                                              BridgeEdgeColumn first, BridgeEdgeColumn second,
                                              BridgeEdgeProjectionCounter counter) {
        if (!span.equals(first.span()) || !span.equals(second.span())
                || first.side() != side || second.side() != side) {
            reject("BRIDGE_EDGE_OWNER_OR_HEIGHT_CONFLICT");
        }
        boolean soleDeckBetweenAbutments = soleDeckBetweenAbutments(span, first, second);
        if (counter != null) {
            counter.record(span, soleDeckBetweenAbutments ? 3 : 2);
        }
        if (soleDeckBetweenAbutments) {
            return span.firstStation();
        }
        double firstDistance = squaredDistance(segmentPoints.get(first.station()), target);
        double secondDistance = squaredDistance(segmentPoints.get(second.station()), target);
        if (firstDistance < secondDistance) return first.station();
        if (secondDistance < firstDistance) return second.station();
        return Math.min(first.station(), second.station());
    }

    /**
     * True only when the span has exactly one deck station, directly between its connections, and
     * the two columns are the two abutments in either order.
     */
    private static boolean soleDeckBetweenAbutments(Span span, BridgeEdgeColumn first,
                                                    BridgeEdgeColumn second) {
        return span.firstStation() == span.lastStation()
                && span.firstStation() == span.entryConnection() + 1
                && span.lastStation() == span.exitConnection() - 1
                && first.abutment() && second.abutment()
                && ((first.station() == span.entryConnection()
                        && second.station() == span.exitConnection())
                        || (first.station() == span.exitConnection()
                        && second.station() == span.entryConnection()));
    }

    /**
     * Test entry points report rejections as IllegalArgumentException.
     */
    static int bridgeEdgeOwnerStationForTest(List<Point> segmentPoints, Span span,
                                             BridgeSide side, int x, int z,
                                             BridgeEdgeColumn first,
                                             BridgeEdgeColumn second) {
        try {
            return bridgeEdgeOwnerStation(segmentPoints, span, side,
                    new Xz(x, z), first, second, null);
        } catch (Rejected rejected) {
            throw new IllegalArgumentException(rejected.getMessage(), rejected);
        }
    }

    static int projectedBridgeEdgeOwnerStationForTest(List<Point> segmentPoints, Span span,
                                                      BridgeSide side, int x, int z,
                                                      BridgeEdgeColumn first,
                                                      BridgeEdgeColumn second,
                                                      List<Surface> deckSurfaces,
                                                      CorridorLimits limits) {
        Map<Xz, Surface> index = new TreeMap<>();
        for (Surface surface : deckSurfaces) {
            // A duplicate position would silently overwrite the earlier surface in the index.
            if (index.put(new Xz(surface.x(), surface.z()), surface) != null) {
                throw new IllegalArgumentException("Duplicate test deck surface");
            }
        }
        try {
            BridgeEdgeColumn connector = projectBridgeEdgeColumn(segmentPoints, span, side,
                    new Xz(x, z), first, second, index, limits, null);
            // -1 signals that no connector could be projected.
            return connector == null ? -1 : connector.station();
        } catch (Rejected rejected) {
            throw new IllegalArgumentException(rejected.getMessage(), rejected);
        }
    }

    private static final int[][] CARDINAL_NEIGHBORS = {
            {-1, 0}, {0, -1}, {0, 1}, {1, 0}
    };

    /**
     * Flood fill over 4-connected cells whose columns connect. Ids are assigned from 0 upward in
     * the iteration order of edges, so ids always form the range 0..n-1. putIfAbsent enqueues each
     * cell at most once. The size check after every dequeue caps the work at limits.maxColumns()
     * cells.
     */
    private static Map<Xz, Integer> bridgeEdgeComponents(Map<Xz, BridgeEdgeColumn> edges,
                                                          CorridorLimits limits,
                                                          BridgeEdgeProjectionCounter counter) {
        Map<Xz, Integer> components = new TreeMap<>();
        int next = 0;
        for (Xz seed : edges.keySet()) {
            projectionWork(counter, 1L);
            if (components.containsKey(seed)) continue;
            ArrayDeque<Xz> pending = new ArrayDeque<>();
            components.put(seed, next);
            pending.add(seed);
            while (!pending.isEmpty()) {
                projectionWork(counter, 1L);
                Xz current = pending.removeFirst();
                BridgeEdgeColumn currentEdge = edges.get(current);
                for (int[] direction : CARDINAL_NEIGHBORS) {
                    projectionWork(counter, 1L);
                    Xz candidate = new Xz(
                            current.x + direction[0], current.z + direction[1]);
                    BridgeEdgeColumn candidateEdge = edges.get(candidate);
                    if (candidateEdge == null
                            || !bridgeEdgeColumnsConnect(currentEdge, candidateEdge)) continue;
                    if (components.putIfAbsent(candidate, next) == null) {
                        pending.addLast(candidate);
                    }
                }
                if (components.size() > limits.maxColumns()) {
                    reject("BRIDGE_EDGE_BUDGET");
                }
            }
            next++;
        }
        return components;
    }

    /**
     * Union-find lookup with path compression. parent must hold valid indices, and each root must
     * point to itself.
     */
    private static int bridgeEdgeComponentRoot(int[] parent, int value,
                                               BridgeEdgeProjectionCounter counter) {
        int root = value;
        while (parent[root] != root) {
            projectionWork(counter, 1L);
            root = parent[root];
        }
        while (parent[value] != value) {
            projectionWork(counter, 1L);
            int next = parent[value];
            parent[value] = root;
            value = next;
        }
        return root;
    }

    /**
     * Every offset at Manhattan distance 2. Diagonal pairs can be joined through either of the two
     * L-corner cells; straight pairs are joined through the single cell between them.
     */
    private static final int[][] BRIDGE_EDGE_CORNER_GAPS = {
            {-2, 0}, {-1, -1}, {-1, 1}, {0, -2},
            {0, 2}, {1, -1}, {1, 1}, {2, 0}
    };

    /**
     * Tries the station nearer the target first, with ties keeping first. If neither fits and the
     * stations are exactly two apart, it tries the middle station. That attempt only happens when
     * the target lies in the middle cross-section widened by two. The counter records 2 or 3
     * candidates for the path taken.
     */
    private static BridgeEdgeColumn projectBridgeEdgeColumn(
            List<Point> segmentPoints, Span span, BridgeSide side, Xz target,
            BridgeEdgeColumn first, BridgeEdgeColumn second,
            Map<Xz, Surface> deckSurfaces, CorridorLimits limits,
            BridgeEdgeProjectionCounter counter) {
        if (!span.equals(first.span()) || !span.equals(second.span())
                || first.side() != side || second.side() != side) {
            reject("BRIDGE_EDGE_OWNER_OR_HEIGHT_CONFLICT");
        }
        if (soleDeckBetweenAbutments(span, first, second)) {
            BridgeEdgeColumn connector = projectBridgeEdgeColumnAtStation(
                    segmentPoints, span, side, target, span.firstStation(), limits);
            if (counter != null) counter.record(span, 3);
            return validBridgeEdgeConnector(
                    connector, first, second, segmentPoints, deckSurfaces, limits, counter)
                            ? connector : null;
        }
        int[] stations = squaredDistance(segmentPoints.get(first.station()), target)
                <= squaredDistance(segmentPoints.get(second.station()), target)
                ? new int[] {first.station(), second.station()}
                : new int[] {second.station(), first.station()};
        for (int station : stations) {
            BridgeEdgeColumn connector = projectBridgeEdgeColumnAtStation(
                    segmentPoints, span, side, target, station, limits);
            if (validBridgeEdgeConnector(
                    connector, first, second, segmentPoints, deckSurfaces, limits, counter)) {
                if (counter != null) counter.record(span, 2);
                return connector;
            }
        }
        // Stations 5 and 7 give gap 2 and midpoint 6. Math.addExact keeps the sum from wrapping.
        int gap = Math.abs(first.station() - second.station());
        int midpoint = Math.addExact(
                first.station(), second.station()) / 2;
        if (gap != 2 || !crossSection(
                segmentPoints, midpoint, limits.totalWidth() + 2,
                limits.totalWidth(), counter).contains(target)) {
            if (counter != null) counter.record(span, 2);
            return null;
        }
        BridgeEdgeColumn connector = projectBridgeEdgeColumnAtStation(
                segmentPoints, span, side, target, midpoint, limits);
        if (counter != null) counter.record(span, 3);
        return validBridgeEdgeConnector(
                connector, first, second, segmentPoints, deckSurfaces, limits, counter)
                        ? connector : null;
    }

    private static boolean hasCardinalBridgeDeckAnchor(BridgeEdgeColumn column,
                                                       List<Point> segmentPoints,
                                                       Map<Xz, Surface> deckSurfaces,
                                                       CorridorLimits limits,
                                                       BridgeEdgeProjectionCounter counter) {
        return hasBridgeDeckAnchor(column, segmentPoints, deckSurfaces, limits,
                CARDINAL_NEIGHBORS, counter);
    }

    private static boolean hasNearbyBridgeDeckAnchor(BridgeEdgeColumn column,
                                                     List<Point> segmentPoints,
                                                     Map<Xz, Surface> deckSurfaces,
                                                     CorridorLimits limits,
                                                     BridgeEdgeProjectionCounter counter) {
        return hasBridgeDeckAnchor(column, segmentPoints, deckSurfaces, limits,
                BRIDGE_EDGE_NEIGHBORS, counter);
    }

    private static final int[][] BRIDGE_EDGE_NEIGHBORS = {
            {-1, -1}, {-1, 0}, {-1, 1}, {0, -1},
            {0, 1}, {1, -1}, {1, 0}, {1, 1}
    };

    /**
     * An anchor must have a topHalfY within 1 of the deck height at the column's station. It must
     * be a bridge deck unless the column is an abutment. Its vertical range must also overlap the
     * column's range: column 67..70 and anchor 68..71 overlap on 68..70.
     */
    private static boolean hasBridgeDeckAnchor(BridgeEdgeColumn column,
                                               List<Point> segmentPoints,
                                               Map<Xz, Surface> deckSurfaces,
                                               CorridorLimits limits, int[][] neighbors,
                                               BridgeEdgeProjectionCounter counter) {
        Surface edgeDeck = new Surface(0, 0, segmentPoints.get(column.station()).surfaceY(), Segment.BRIDGE);
        for (int[] neighbor : neighbors) {
            projectionWork(counter, 1L);
            Surface anchor = deckSurfaces.get(new Xz(
                    column.x() + neighbor[0], column.z() + neighbor[1]));
            if (anchor == null || Math.abs(anchor.topHalfY() - edgeDeck.topHalfY()) > 1
                    || (!column.abutment() && anchor.segment() != Segment.BRIDGE)) continue;
            int anchorMinimum = anchor.bodyY() - limits.bridgeDeckThickness() + 1
                    - (anchor.isLowerSlab() ? 1 : 0);
            int columnMaximum = column.bodyY();
            int overlapMinimum = Math.max(column.minimumY(), anchorMinimum);
            int overlapMaximum = Math.min(columnMaximum, anchor.bodyY());
            if (overlapMinimum <= overlapMaximum) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each edge column needs a cardinal deck anchor. Otherwise it must be a raw ring cell
     * connected to at least two edge neighbours, or one for an abutment. An abutment must also
     * have an anchor among its eight neighbours.
     */
    private static void validateBridgeEdgeAnchors(Map<Xz, BridgeEdgeColumn> edgeColumns,
                                                  Set<Xz> rawRingCells,
                                                  List<Point> segmentPoints,
                                                  Map<Xz, Surface> deckSurfaces,
                                                  CorridorLimits limits,
                                                  BridgeEdgeProjectionCounter counter) {
        for (Map.Entry<Xz, BridgeEdgeColumn> entry : edgeColumns.entrySet()) {
            projectionWork(counter, 1L);
            if (hasCardinalBridgeDeckAnchor(
                    entry.getValue(), segmentPoints, deckSurfaces, limits, counter)) {
                continue;
            }
            if (!rawRingCells.contains(entry.getKey())) {
                reject("BRIDGE_EDGE_DECK_ADJACENCY");
            }
            int connections = 0;
            for (int[] neighbor : CARDINAL_NEIGHBORS) {
                projectionWork(counter, 1L);
                BridgeEdgeColumn candidate = edgeColumns.get(new Xz(
                        entry.getKey().x + neighbor[0], entry.getKey().z + neighbor[1]));
                if (candidate != null && bridgeEdgeColumnsConnect(entry.getValue(), candidate)) {
                    connections++;
                }
            }
            int requiredConnections = entry.getValue().abutment() ? 1 : 2;
            if (connections < requiredConnections
                    || (entry.getValue().abutment()
                        && !hasNearbyBridgeDeckAnchor(
                                entry.getValue(), segmentPoints, deckSurfaces, limits, counter))) {
                reject("BRIDGE_EDGE_DECK_ADJACENCY");
            }
        }
    }

    /**
     * Joins edge components that touch only diagonally or across a one-cell gap by adding corner
     * cells, so the edge becomes 4-connected. Returns the positions added; edgeColumns is modified
     * in place.
     */
    private static Set<Xz> orthogonalizeBridgeEdgeCorners(List<Point> segmentPoints, Span span,
                                                          BridgeSide side,
                                                          Map<Xz, BridgeEdgeColumn> edgeColumns,
                                                          Set<Xz> rawRingCells,
                                                          Map<Xz, Surface> deckSurfaces,
                                                          CorridorLimits limits,
                                                          BridgeEdgeProjectionCounter counter) {
        Map<Xz, Integer> components = bridgeEdgeComponents(edgeColumns, limits, counter);
        projectionWork(counter, components.size());
        // Ids run from 0..n-1, so max + 1 is the count. An empty map gives -1 + 1 = 0.
        int componentCount = components.values().stream().mapToInt(Integer::intValue).max()
                .orElse(-1) + 1;
        if (componentCount <= 1) return Set.of();
        int[] parent = new int[componentCount];
        projectionWork(counter, parent.length);
        for (int i = 0; i < parent.length; i++) parent[i] = i;
        List<BridgeEdgeJoin> joins = new ArrayList<>();
        for (Map.Entry<Xz, BridgeEdgeColumn> edge : edgeColumns.entrySet()) {
            projectionWork(counter, 1L);
            Xz position = edge.getKey();
            for (int[] gap : BRIDGE_EDGE_CORNER_GAPS) {
                projectionWork(counter, 1L);
                int dx = gap[0];
                int dz = gap[1];
                Xz opposite = new Xz(position.x + dx, position.z + dz);
                BridgeEdgeColumn oppositeEdge = edgeColumns.get(opposite);
                // The compareTo test visits each unordered pair of cells once; pairs already in
                // one component need no join.
                if (oppositeEdge == null || position.compareTo(opposite) >= 0
                        || components.get(position).equals(components.get(opposite))) continue;
                List<Xz> candidates = Math.abs(dx) == 1 && Math.abs(dz) == 1
                        ? List.of(new Xz(position.x, opposite.z), new Xz(opposite.x, position.z))
                        : List.of(new Xz(position.x + dx / 2, position.z + dz / 2));
                for (Xz candidate : candidates) {
                    projectionWork(counter, 1L);
                    // A join cell must be free of both edge columns and deck surfaces.
                    if (edgeColumns.containsKey(candidate) || deckSurfaces.containsKey(candidate)) continue;
                    BridgeEdgeColumn joined = projectBridgeEdgeColumn(segmentPoints, span, side,
                            candidate, edge.getValue(), oppositeEdge, deckSurfaces, limits, counter);
                    if (joined == null
                            || !bridgeEdgeColumnsConnect(joined, edge.getValue())
                            || !bridgeEdgeColumnsConnect(joined, oppositeEdge)
                            || !hasNearbyBridgeDeckAnchor(
                                    joined, segmentPoints, deckSurfaces, limits, counter)) {
                        continue;
                    }
                    joins.add(new BridgeEdgeJoin(candidate, joined,
                            components.get(position), components.get(opposite),
                            rawRingCells.contains(candidate)));
                    // Computed as a long so the multiplication cannot overflow int.
                    if (joins.size() > limits.maxColumns() * 4L) {
                        reject("BRIDGE_EDGE_BUDGET");
                    }
                }
            }
        }
        // Raw ring joins come first, because false sorts before true. Position and component ids
        // then fix a total order.
        joins.sort(Comparator
                .comparing((BridgeEdgeJoin join) -> !join.rawRing())
                .thenComparing(BridgeEdgeJoin::position)
                .thenComparingInt(BridgeEdgeJoin::firstComponent)
                .thenComparingInt(BridgeEdgeJoin::secondComponent));
        Set<Xz> added = new TreeSet<>();
        for (BridgeEdgeJoin join : joins) {
            projectionWork(counter, 1L);
            int firstRoot = bridgeEdgeComponentRoot(parent, join.firstComponent(), counter);
            int secondRoot = bridgeEdgeComponentRoot(parent, join.secondComponent(), counter);
            // As in Kruskal's method, a join is applied only when it links different roots, so at
            // most componentCount - 1 cells are added.
            if (firstRoot == secondRoot) continue;
            // Several joins can target the same cell. An identical column there is accepted; a
            // different one is a conflict.
            BridgeEdgeColumn existing = edgeColumns.putIfAbsent(join.position(), join.edge());
            if (existing != null && !existing.equals(join.edge())) {
                reject("BRIDGE_EDGE_OWNER_OR_HEIGHT_CONFLICT");
            }
            added.add(join.position());
            parent[secondRoot] = firstRoot;
            if (edgeColumns.size() > limits.maxColumns()) reject("BRIDGE_EDGE_BUDGET");
        }
        return Set.copyOf(added);
    }

    /**
     * Symmetric: body heights differ by at most 1, and the inclusive vertical ranges overlap.
     */
    private static boolean bridgeEdgeColumnsConnect(BridgeEdgeColumn first,
                                                    BridgeEdgeColumn second) {
        return Math.abs(first.bodyY() - second.bodyY()) <= 1 && Math.max(first.minimumY(),
                second.minimumY()) <= Math.min(first.bodyY(), second.bodyY());
    }

    private static final class Rejected extends RuntimeException {
        /**
         * Suppression and stack trace capture are disabled, which keeps throwing cheap.
         */
        private Rejected(String message) {super(message, null, false, false);}
    }
}
