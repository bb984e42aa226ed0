package com.ixnovik.cities.city.corridor;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class RoadCorridorPlanner {

    /**
     * The four orthogonal offsets in x-then-z order; diagonals never count as adjacent.
     */
    private static final int[][] CARDINAL_NEIGHBORS = {
        {-1, 0}, {0, -1}, {0, 1}, {1, 0}
    };

    public enum Segment { SURFACE, OPEN_CUT, PORTAL, TUNNEL, BRIDGE, DEEP_CUT }
    public enum Cell { AIR, SOLID, BEARING, FLUID, UNKNOWN }
    public enum Action {
        SURFACE, CLEARANCE, EXCAVATION, FILL, FOUNDATION, BRIDGE_DECK, ABUTMENT,
        BRIDGE_EDGE_DECK, BRIDGE_EDGE_ABUTMENT, BRIDGE_EDGE_GUARD, LOCAL_DECK
    }

    /**
     * Rejections carry no stack trace or suppressed exceptions. Public entry points rethrow them
     * as IllegalArgumentException with the same message.
     */
    private static final class Rejected extends RuntimeException {
        private Rejected(String message) { super(message, null, false, false); }
    }

    /**
     * Ordering by x, then z, makes TreeMap and TreeSet iteration over columns deterministic.
     */
    private record Xz(int x, int z) implements Comparable<Xz> {
        @Override public int compareTo(Xz o) {
            int c = Integer.compare(x, o.x);
            return c == 0 ? Integer.compare(z, o.z) : c;
        }
    }

    public record Point(double x, double surfaceY, double z) {
        public Point {
            // Coordinates must be finite with |x| and |z| at most 3e7; surfaceY has only the
            // finiteness check.
            if (!Double.isFinite(x) || !Double.isFinite(surfaceY) || !Double.isFinite(z)
                    || Math.abs(x) > 3e7 || Math.abs(z) > 3e7) {
                throw new IllegalArgumentException("Invalid corridor coordinate");
            }
            // Record equality compares doubles with Double.compare, so -0.0 and 0.0 would differ;
            // folding negative zero here keeps equal routes equal in the centerline comparison of
            // shared-endpoint checks.
            if (x == 0.0) x = 0.0;
            if (surfaceY == 0.0) surfaceY = 0.0;
            if (z == 0.0) z = 0.0;
        }
    }

    public record Column(int groundY, int fluidTopY, Feature feature) {
        public static final int NO_FLUID = Integer.MIN_VALUE;
        public Column {
            Objects.requireNonNull(feature);
            // A fluid top is either NO_FLUID or strictly above the ground; fluid at or below
            // groundY is rejected.
            if (fluidTopY != NO_FLUID && fluidTopY <= groundY) {
                throw new IllegalArgumentException("Fluid below ground");
            }
        }
    }

    /** One planned action on a vertical interval of a single column. */
    public record Intervention(int x, int minY, int maxY, int z, Action action) {}

    /** One protected vertical interval of a single column. */
    public record Protection(int x, int minY, int maxY, int z, ProtectionKind kind) {
        public Protection {
            // An interval with minY == maxY covers a single cell and is accepted.
            if (minY > maxY) throw new IllegalArgumentException("Empty protection interval");
            Objects.requireNonNull(kind, "protection kind");
        }
    }

    /** A connected inclusive station interval of one segment kind. */
    public record Span(
            Segment segment,
            int firstStation,
            int lastStation,
            int entryConnection,
            int exitConnection,
            double length) {}

    /** A side of the bridge centerline. */
    public enum BridgeSide {
        LEFT,
        RIGHT
    }

    /** Projection work counted during one bridge-edge validation. */
    record BridgeEdgeProjectionWork(
            int projections,
            int maximumSpanStations,
            int twoCandidateProjections,
            int threeCandidateProjections,
            long candidateStationVisits) {}

    public record Plan(
            String candidateId,
            Variant variant,
            List<Point> centerline,
            List<Surface> surfaces,
            List<Intervention> interventions,
            List<Protection> protections,
            List<Span> spans,
            double cost) {
        public Plan {
            // Each list is copied into an immutable list, so callers cannot alter a plan after
            // construction.
            centerline = List.copyOf(centerline);
            surfaces = List.copyOf(surfaces);
            interventions = List.copyOf(interventions);
            protections = List.copyOf(protections);
            spans = List.copyOf(spans);
        }

        /**
         * Every plan reports the same stage and all gates open, whatever its contents.
         */
        public Stage stage() {
            return Stage.GEOMETRY_CHECKED;
        }

        public Set<OpenGate> openGates() {
            return Set.of(OpenGate.values());
        }
    }

    private static final class Row {
        final int index;
        final int floor;
        final int minGround;
        final int maxCut;
        final Point point;
        final List<Xz> width;
        final List<Xz> sides;
        Segment segment;

        Row(int index, Point point, List<Xz> width, List<Xz> sides, int floor, int minGround, int maxCut,
                Segment segment) {
            this.index = index;
            this.point = point;
            this.width = width;
            this.sides = sides;
            this.floor = floor;
            this.minGround = minGround;
            this.maxCut = maxCut;
            this.segment = segment;
        }
    }

    /** Counts the projection work of one bridge-edge validation. */
    static BridgeEdgeProjectionWork bridgeEdgeProjectionWork(
            ValidatedPlan plan, CorridorLimits limits) {
        BridgeEdgeProjectionCounter counter = new BridgeEdgeProjectionCounter();
        validatedBridgeEdgeColumns(plan, limits, counter);
        return counter.snapshot();
    }

    private static List<BridgeEdgeColumn> validatedBridgeEdgeColumns(
            ValidatedPlan candidatePlan,
            CorridorLimits limits,
            BridgeEdgeProjectionCounter counter) {
        Objects.requireNonNull(candidatePlan);
        Objects.requireNonNull(limits);
        Plan plan = candidatePlan.plan();
        try {
            verifySharedEndpointGeometry(plan, candidatePlan.sharedEndpointConstruction(), limits);
            // The route is projected from the original bridge plan because the shared-endpoint
            // plan has terminal surfaces and writes removed. Terminal columns are then subtracted,
            // and the rest are bound against the candidate's own interventions.
            Plan original = candidatePlan.sharedEndpointConstruction().active()
                    ? candidatePlan.sharedEndpointConstruction().originalBridge().plan()
                    : plan;
            // The budget is checked on the candidate's surfaces before the original surfaces are
            // indexed.
            if (plan.surfaces().size() > limits.maxColumns()) {
                reject("BRIDGE_EDGE_BUDGET");
            }
            TreeMap<Xz, Surface> surfaces = new TreeMap<>();
            for (Surface surface : original.surfaces()) {
                projectionWork(counter, 1L);
                Surface previous = surfaces.putIfAbsent(
                        new Xz(surface.x(), surface.z()), surface);
                // The same column may be listed twice only with an identical surface.
                if (previous != null && !previous.equals(surface)) {
                    reject("BRIDGE_EDGE_AMBIGUOUS_SURFACE");
                }
            }
            List<BridgeEdgeColumn> edges = projectBridgeEdges(
                    original.centerline(), original.spans(),
                    surfaces, limits, counter);
            return bindBridgeEdgeActions(
                    exteriorBridgeEdges(edges, candidatePlan.sharedEndpointConstruction()),
                    plan.interventions(), limits, counter);
        } catch (Rejected e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static List<BridgeEdgeColumn> exteriorBridgeEdges(
            List<BridgeEdgeColumn> edges, SharedEndpointConstruction construction) {
        return exteriorBridgeEdges(edges, construction, true);
    }

    private static List<BridgeEdgeColumn> exteriorBridgeEdges(
            List<BridgeEdgeColumn> edges,
            SharedEndpointConstruction construction,
            boolean includePatchColumns) {
        TreeMap<Xz, BridgeEdgeColumn> terminals = new TreeMap<>();
        for (SharedEndpointTerminal terminal : construction.terminals()) {
            terminals.put(new Xz(terminal.edge().x(), terminal.edge().z()), terminal.edge());
        }
        if (includePatchColumns) {
            for (SharedEndpointPatchColumn column : construction.physicalPatchColumns) {
                BridgeEdgeColumn edge = column.originalEdge();
                if (edge != null && terminals.put(new Xz(edge.x(), edge.z()), edge) != null) {
                    reject("SHARED_ENDPOINT_DUPLICATE_EDGE");
                }
            }
        }
        // With no terminals, the input list is returned as is, without copying.
        if (terminals.isEmpty()) {
            return edges;
        }
        TreeSet<Xz> matched = new TreeSet<>();
        ArrayList<BridgeEdgeColumn> exterior = new ArrayList<>();
        for (BridgeEdgeColumn edge : edges) {
            Xz key = new Xz(edge.x(), edge.z());
            BridgeEdgeColumn terminal = terminals.get(key);
            if (terminal == null) {
                exterior.add(edge);
            } else if (edge.abutment() != terminal.abutment()
                    || !edge.span().equals(terminal.span())
                    || edge.side() != terminal.side()
                    || edge.station() != terminal.station()
                    || edge.bodyY() != terminal.bodyY()
                    || edge.minimumY() < terminal.minimumY()
                    || !matched.add(key)) {
                reject("SHARED_ENDPOINT_EDGE_DRIFT");
            }
        }
        // Every terminal and patch edge must reappear in the projection; the returned list holds
        // only the columns not taken over by them.
        if (matched.size() != terminals.size()) {
            reject("SHARED_ENDPOINT_EDGE_MISSING");
        }
        return List.copyOf(exterior);
    }

    /**
     * The provider column must be dry and have bearing ground exactly at providerBearing.maxY.
     * Every cell from providerFill.minY through providerClearance.maxY must be air; if that range
     * is empty, nothing is checked.
     */
    private static void validateSharedPatchColumn(
            SharedEndpointPatchColumn patch, Probe probe) {
        Xz target = new Xz(patch.providerSurface().x(), patch.providerSurface().z());
        Column proven = probe.column(target);
        if (proven.fluidTopY() != Column.NO_FLUID
                || proven.groundY() != patch.providerBearing().maxY()
                || probe.cell(target, proven.groundY()) != Cell.BEARING) {
            reject("SHARED_ENDPOINT_PATCH_BEARING_REQUIRED");
        }
        for (int y = patch.providerFill().minY();
                y <= patch.providerClearance().maxY(); y++) {
            if (probe.cell(target, y) != Cell.AIR) {
                reject("SHARED_ENDPOINT_PATCH_OBSTRUCTION");
            }
        }
    }

    /** Checks a plan's shared-endpoint construction against its original bridge plan. */
    public static void requireSharedEndpointGeometry(
            ValidatedPlan candidatePlan, CorridorLimits limits) {
        Objects.requireNonNull(candidatePlan);
        Objects.requireNonNull(limits);
        try {
            verifySharedEndpointGeometry(
                    candidatePlan.plan(), candidatePlan.sharedEndpointConstruction(), limits);
        } catch (Rejected e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Inactive constructions pass unchanged. Otherwise the route must be identical to the original
     * bridge plan, and the plan must be exactly the original minus the listed removals, in the
     * original order.
     */
    private static void verifySharedEndpointGeometry(
            Plan plan, SharedEndpointConstruction construction, CorridorLimits limits) {
        if (!construction.active()) {
            return;
        }
        Plan original = construction.originalBridge().plan();
        if (!plan.candidateId().equals(original.candidateId())
                || plan.variant() != original.variant()
                || !plan.centerline().equals(original.centerline())
                || !plan.spans().equals(original.spans())) {
            reject("SHARED_ENDPOINT_ROUTE_DRIFT");
        }
        HashSet<Intervention> removed = new HashSet<>();
        HashSet<Surface> removedSurfaces = new HashSet<>();
        HashSet<Protection> transferred = new HashSet<>();
        TreeSet<Xz> protectedEndpoints = new TreeSet<>();
        for (SharedEndpointTerminal terminal : construction.terminals()) {
            BridgeEdgeColumn edge = terminal.edge();
            removed.add(edge.base());
            removed.add(edge.guard());
            // Each terminal's clearance write spans bodyY+2 to bodyY+clearance; for bodyY 70 and
            // clearance 5 that is 72..75, and it must match the original intervention exactly to
            // be removed.
            removed.add(new Intervention(
                    edge.x(), edge.bodyY() + 2, edge.bodyY()
                            + limits.clearance(), edge.z(), Action.CLEARANCE));
            protectedEndpoints.add(new Xz(edge.x(), edge.z()));
        }
        construction.supports().forEach(support -> removed.add(support.originalAbutment()));
        for (SharedEndpointPatchColumn patch : construction.physicalPatchColumns) {
            removed.addAll(patch.originalWrites());
            if (patch.originalSurface() != null) {
                removedSurfaces.add(patch.originalSurface());
            }
            for (Protection protection : patch.transferredProtections()) {
                if (!transferred.add(protection)) {
                    reject("SHARED_ENDPOINT_DUPLICATE_PROTECTION_TRANSFER");
                }
            }
        }
        // Every removal must exist in the original, and the plan lists must equal the original
        // lists filtered in order. Any extra, missing or reordered entry rejects. Protections are
        // also dropped at every terminal column, not only the transferred ones.
        if (!new HashSet<>(original.interventions()).containsAll(removed)
                || !new HashSet<>(original.surfaces()).containsAll(removedSurfaces)
                || !new HashSet<>(original.protections()).containsAll(transferred)
                || !plan.interventions().equals(original.interventions().stream()
                        .filter(intervention -> !removed.contains(intervention)).toList())
                || !plan.surfaces().equals(original.surfaces().stream()
                        .filter(surface -> !removedSurfaces.contains(surface)).toList())
                || !plan.protections().equals(original.protections().stream()
                        .filter(protection -> !protectedEndpoints.contains(
                                new Xz(protection.x(), protection.z())))
                        .filter(protection -> !transferred.contains(protection)).toList())) {
            reject("SHARED_ENDPOINT_EXACT_PARTITION_DRIFT");
        }
    }

    /**
     * The terminal column must be dry and have its bearing ground top exactly one below the edge's
     * minimum Y. Everything from there up to the provider clearance top must be air.
     */
    private static void validateSharedEndpointTerminal(
            SharedEndpointTerminal terminal, Probe probe) {
        BridgeEdgeColumn edge = terminal.edge();
        Xz target = new Xz(edge.x(), edge.z());
        Column column = probe.column(target);
        if (column.fluidTopY() != Column.NO_FLUID
                || column.groundY() != edge.minimumY() - 1
                || probe.cell(target, column.groundY()) != Cell.BEARING) {
            reject("SHARED_ENDPOINT_BEARING_REQUIRED");
        }
        for (int y = edge.minimumY(); y <= terminal.providerClearance().maxY(); y++) {
            if (probe.cell(target, y) != Cell.AIR) {
                reject("SHARED_ENDPOINT_OBSTRUCTION");
            }
        }
    }

    private static List<BridgeEdgeColumn> projectBridgeEdges(
            List<Point> centerline, List<Span> spans,
            Map<Xz, Surface> surfaces, CorridorLimits limits,
            BridgeEdgeProjectionCounter counter) {
        if (centerline.size() > limits.maxStations()
                || spans.size() > limits.maxStations()
                || surfaces.size() > limits.maxColumns()) {
            reject("BRIDGE_EDGE_BUDGET");
        }
        TreeMap<Xz, List<BridgeEdgeColumn>> owners = new TreeMap<>();
        ArrayList<BridgeEdgeColumn> projected = new ArrayList<>();
        long columnVisits = 0L;
        for (Span span : spans) {
            projectionWork(counter, 1L);
            if (span.segment() != Segment.BRIDGE) {
                continue;
            }
            // A bridge span must be framed by connection stations one beyond each end. For
            // example, entry 4, stations 5..9 and exit 10. firstStation <= lastStation guarantees
            // at least one interior station.
            if (span.entryConnection() < 0
                    || span.exitConnection() >= centerline.size()
                    || span.firstStation() > span.lastStation()
                    || span.firstStation() != span.entryConnection() + 1
                    || span.lastStation() != span.exitConnection() - 1) {
                reject("BRIDGE_EDGE_SPAN");
            }
            EnumMap<BridgeSide, TreeMap<Xz, BridgeEdgeColumn>> sides = new EnumMap<>(BridgeSide.class);
            for (BridgeSide side : BridgeSide.values()) {
                sides.put(side, new TreeMap<>());
            }
            TreeSet<Xz> travel = new TreeSet<>();
            ArrayList<Row> rows = new ArrayList<>();
            for (int index = span.entryConnection(); index <= span.exitConnection(); index++) {
                projectionWork(counter, 1L);
                Point point = centerline.get(index);
                // This surface is used only for its bodyY and lower-slab flag; its column position
                // does not matter.
                Surface deck = new Surface(0, 0, point.surfaceY(), Segment.BRIDGE);
                // For bodyY 64 and deck thickness 2, baseY is 63, or 62 for a lower slab.
                int baseY = deck.bodyY() - limits.bridgeDeckThickness() + 1
                        - (deck.isLowerSlab() ? 1 : 0);
                boolean terminal = index == span.entryConnection() || index == span.exitConnection();
                List<Xz> footprint = terminal
                        ? bridgeTerminalCrossSection(centerline, span, index, limits.totalWidth() + 2, limits.totalWidth(), counter)
                        : crossSection(centerline, index, limits.totalWidth() + 2, limits.totalWidth(), counter);
                rows.add(new Row(
                        index, point,
                        terminal ? bridgeTerminalCrossSection(
                                centerline, span, index, limits.totalWidth() + 2, 0, counter)
                                : crossSection(centerline, index, limits.totalWidth() + 2, 0, counter),
                        List.of(), deck.bodyY(), 0, 0, Segment.BRIDGE));
                double[] direction = bridgeStationDirection(centerline, span, index);
                double dx = direction[0];
                double dz = direction[1];
                for (Xz cell : footprint) {
                    projectionWork(counter, 1L);
                    // The limit is computed in long so that four times maxColumns cannot overflow.
                    // The visit count runs across all spans of the route.
                    if (++columnVisits > (long) limits.maxColumns() * 4L) {
                        reject("BRIDGE_EDGE_BUDGET");
                    }
                    travel.add(cell);
                    if (surfaces.containsKey(cell)) {
                        reject("BRIDGE_EDGE_TRAVEL_OVERLAP");
                    }
                    // This is the cross product of the travel direction with the offset from the
                    // centerline point to the cell centre. Heading +x, a cell centre 0.5 toward +z
                    // gives 0.5, so LEFT.
                    double side = -dz * (cell.x + 0.5 - point.x())
                            + dx * (cell.z + 0.5 - point.z());
                    // A cell centre exactly on the centerline has no side, so the span is rejected
                    // rather than assigning one arbitrarily.
                    if (side == 0.0) {
                        reject("BRIDGE_EDGE_SIDE");
                    }
                    BridgeSide bridgeSide = side > 0.0 ? BridgeSide.LEFT : BridgeSide.RIGHT;
                    BridgeEdgeColumn edge = new BridgeEdgeColumn(
                            span, bridgeSide, index, cell.x, cell.z, baseY, deck.bodyY(), terminal);
                    if (hasCardinalBridgeDeckAnchor(edge, centerline, surfaces, limits, counter)) {
                        // The first station to claim a cell on a side keeps it. Later stations
                        // must agree on base height, body height and abutment, or the span is
                        // rejected.
                        BridgeEdgeColumn conflict = sides.get(bridgeSide).putIfAbsent(cell, edge);
                        if (conflict != null
                                && (conflict.minimumY() != baseY
                                || conflict.bodyY() != edge.bodyY()
                                || conflict.abutment() != terminal)) {
                            reject("BRIDGE_EDGE_OWNER_OR_HEIGHT_CONFLICT");
                        }
                    }
                }
            }
            double[] centrelineDistance = new double[rows.size()];
            for (int rowIndex = 1; rowIndex < rows.size(); rowIndex++) {
                projectionWork(counter, 1L);
                // This is the cumulative horizontal distance from the entry connection station,
                // which is 0.
                centrelineDistance[rowIndex] = centrelineDistance[rowIndex - 1]
                        + horizontal(rows.get(rowIndex - 1).point, rows.get(rowIndex).point);
            }
            // Rows 1..size-2 skip the two connection rows, so only interior stations count toward
            // the unsupported run.
            if (runLength(rows, centrelineDistance, 1, rows.size() - 2, counter)
                    > limits.maxUnsupportedBridgeSpan()) {
                reject("BRIDGE_EDGE_UNSUPPORTED_SPAN");
            }
            for (BridgeSide side : BridgeSide.values()) {
                TreeMap<Xz, BridgeEdgeColumn> edges = sides.get(side);
                // Each side needs at least one anchored edge column before terminals are bound.
                if (edges.isEmpty()) {
                    reject("BRIDGE_EDGE_DECK_ADJACENCY");
                }
                TreeSet<Xz> bindingSupportAnchors = new TreeSet<>();
                // Bind a terminal edge column at either span end that still has
                // none on this side.
                bindingSupportAnchors.addAll(bindMissingBridgeEdgeTerminal(
                        centerline, span, side, span.entryConnection(),
                        edges, surfaces, limits, counter));
                bindingSupportAnchors.addAll(bindMissingBridgeEdgeTerminal(
                        centerline, span, side, span.exitConnection(),
                        edges, surfaces, limits, counter));
                // Anchors come from terminal binding and corner orthogonalization. Both are
                // gathered before anchor and chain validation, which therefore see the columns
                // those steps added.
                Set<Xz> endpointSupportAnchors = orthogonalizeBridgeEdgeCorners(
                        centerline, span, side, edges, travel, surfaces, limits, counter);

                TreeSet<Xz> supportAnchors = new TreeSet<>(endpointSupportAnchors);
                supportAnchors.addAll(bindingSupportAnchors);
                validateBridgeEdgeAnchors(
                        edges, supportAnchors, centerline, surfaces, limits, counter);
                validateBridgeEdgeChain(edges, span, side, limits, counter);
                for (Map.Entry<Xz, BridgeEdgeColumn> entry : edges.entrySet()) {
                    projectionWork(counter, 1L);
                    Xz cell = entry.getKey();
                    BridgeEdgeColumn edge = entry.getValue();
                    claimPhysicalBridgeEdge(owners, cell, edge, limits);
                    projected.add(edge);
                    // Projected columns from all bridge spans are capped at twice maxColumns,
                    // counted in long.
                    if (projected.size() > limits.maxColumns() * 2L) {
                        reject("BRIDGE_EDGE_BUDGET");
                    }
                }
            }
        }
        return List.copyOf(projected);
    }

    private static Set<Xz> bindMissingBridgeEdgeTerminal(
            List<Point> centerline,
            Span span,
            BridgeSide side,
            int station,
            Map<Xz, BridgeEdgeColumn> edges,
            Map<Xz, Surface> surfaces,
            CorridorLimits limits,
            BridgeEdgeProjectionCounter counter) {
        // A side that already has an edge column at this station needs no binding and contributes
        // no anchors.
        if (edges.values().stream().anyMatch(edge -> edge.station() == station)) {
            return Set.of();
        }
        List<BridgeTerminalRebound> rebounds = new ArrayList<>();
        for (Xz candidate : bridgeTerminalCrossSection(
                centerline, span, station, limits.totalWidth() + 2, limits.totalWidth(), counter)) {
            projectionWork(counter, 1L);
            // Columns that already carry a surface cannot hold a terminal edge.
            if (surfaces.containsKey(candidate)) {
                continue;
            }
            BridgeEdgeColumn projected =
                    projectBridgeEdgeColumnAtStation(
                            centerline, span, side, candidate, station, limits);
            boolean isAbutment = projected != null && projected.abutment()
                    && hasNearbyBridgeDeckAnchor(projected, centerline, surfaces, limits, counter);
            if (!isAbutment) {
                continue;
            }
            int occupiedNeighbors = 0;
            for (int[] neighbour : CARDINAL_NEIGHBORS) {
                projectionWork(counter, 1L);
                BridgeEdgeColumn neighbor = edges.get(
                        new Xz(candidate.x + neighbour[0], candidate.z + neighbour[1]));
                if (neighbor != null && bridgeEdgeColumnsConnect(projected, neighbor)) {
                    occupiedNeighbors++;
                }
            }
            // A candidate with a connected cardinal neighbour needs no connector.
            if (occupiedNeighbors > 0) {
                rebounds.add(new BridgeTerminalRebound(
                        candidate, projected, null, null));
                continue;
            }
            // Without a direct neighbour, try a connector column at the midpoint
            // of a two-cell gap to a connected edge column.
            for (int[] gap : BRIDGE_TERMINAL_CONNECTOR_GAPS) {
                projectionWork(counter, 1L);
                BridgeEdgeColumn neighbor = edges.get(new Xz(
                        candidate.x + gap[0], candidate.z + gap[1]));
                if (neighbor == null || !bridgeEdgeColumnsConnect(projected, neighbor)) {
                    continue;
                }
                // The gaps are two cells along one axis, so halving gives the single cell between
                // candidate and neighbour.
                Xz connectorPosition = new Xz(
                        candidate.x + gap[0] / 2, candidate.z + gap[1] / 2);
                if (edges.containsKey(connectorPosition)
                        || surfaces.containsKey(connectorPosition)) {
                    continue;
                }
                BridgeEdgeColumn connector = projectBridgeEdgeColumn(
                        centerline, span, side, connectorPosition,
                        projected, neighbor, surfaces, limits, counter);
                if (connector != null) {
                    rebounds.add(new BridgeTerminalRebound(
                            candidate, projected, connectorPosition, connector));
                }
            }
        }
        if (rebounds.isEmpty()) {
            return Set.of();
        }
        Point anchor = centerline.get(station);
        // Direct rebounds sort before connector rebounds, since false orders first. Ties are
        // broken by squared distance to the station's centerline point, then by position, then by
        // connector position with null first, so the choice is deterministic.
        rebounds.sort(Comparator.comparing(BridgeTerminalRebound::usesConnector)
                .thenComparingDouble(candidate -> squaredDistance(anchor, candidate.position()))
                .thenComparing(BridgeTerminalRebound::position)
                .thenComparing(BridgeTerminalRebound::connectorPosition,
                        Comparator.nullsFirst(Comparator.naturalOrder())));
        BridgeTerminalRebound selected = rebounds.getFirst();
        // This mutates the caller's edge map. A connector may coincide only with an identical
        // existing column.
        edges.put(selected.position(), selected.terminal());
        TreeSet<Xz> rebound = new TreeSet<>();
        rebound.add(selected.position());
        if (selected.usesConnector()) {
            BridgeEdgeColumn conflict = edges.putIfAbsent(
                    selected.connectorPosition(), selected.connector());
            if (conflict != null && !conflict.equals(selected.connector())) {
                reject("BRIDGE_EDGE_OWNER_OR_HEIGHT_CONFLICT");
            }
            rebound.add(selected.connectorPosition());
        }
        // The returned positions are treated as support anchors by the caller.
        return Set.copyOf(rebound);
    }

    /**
     * Offsets of two cells along each axis, in x-then-z order, used to find an edge column that
     * one connector column can join.
     */
    private static final int[][] BRIDGE_TERMINAL_CONNECTOR_GAPS = {
        {-2, 0}, {0, -2}, {0, 2}, {2, 0},
    };
}
