package com.ixnovik.cities.city.corridor;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Evaluates road corridor candidates against raster terrain columns and builds checked plans.
 */
public final class RoadCorridorPlanner {
    public enum Variant {CONTOUR, SWITCHBACK, TUNNEL, BRIDGE}
    public enum Feature {LAND, RIVER, RAVINE, DEPRESSION, UNKNOWN}
    public enum Cell {AIR, SOLID, BEARING, FLUID, UNKNOWN}
    public enum Segment {SURFACE, OPEN_CUT, PORTAL, TUNNEL, BRIDGE, DEEP_CUT}

    public record Point(double x, double surfaceY, double z) {
        public Point {
            if (!Double.isFinite(x) || !Double.isFinite(surfaceY) || !Double.isFinite(z)
                    || Math.abs(x) > 3.0E7D || Math.abs(z) > 3.0E7D) {
                throw new IllegalArgumentException("Invalid corridor coordinate");
            }
            // The test x == 0.0D also matches -0.0, so this stores +0.0. Record equality compares
            // doubles bitwise, so otherwise -0.0 and 0.0 would make unequal points.
            if (x == 0.0D) {
                x = 0.0D;
            }
            if (surfaceY == 0.0D) {
                surfaceY = 0.0D;
            }
            if (z == 0.0D) {
                z = 0.0D;
            }
        }
    }

    public record CrossSectionCell(int x, int z) implements Comparable<CrossSectionCell> {
        public CrossSectionCell {
            // The cast to long comes before abs, because Math.abs(Integer.MIN_VALUE) stays
            // negative as an int and would pass the range check.
            if (Math.abs((long) x) > 30_000_000L || Math.abs((long) z) > 30_000_000L) {
                throw new IllegalArgumentException("Invalid cross-section coordinate");
            }
        }

        @Override
        public int compareTo(CrossSectionCell other) {
            int xComparison = Integer.compare(x, other.x);
            return xComparison == 0 ? Integer.compare(z, other.z) : xComparison;
        }
    }

    private static List<CrossSectionCell> canonicalCrossSectionCells(
            List<CrossSectionCell> cells,
            String required) {
        Objects.requireNonNull(cells, required);
        // The TreeSet sorts cells by x then z and drops duplicates. Null cells fail with the given
        // message.
        Set<CrossSectionCell> canonical = new TreeSet<>();
        for (CrossSectionCell cell : cells) {
            canonical.add(Objects.requireNonNull(cell, required));
        }
        return List.copyOf(canonical);
    }

    /**
     * The smaller of the water freeboard and the foundation depth.
     */
    public static int minimumLocalDeckClearance(CorridorLimits limits) {
        Objects.requireNonNull(limits, "corridor limits");
        return Math.min(limits.waterFreeboard(), limits.foundationDepth());
    }

    public record Connection(Point start, Point end) {
        public Connection {
            Objects.requireNonNull(start);
            Objects.requireNonNull(end);
        }
    }

    public record Candidate(String id, Variant variant, List<Point> centerline) {
        public Candidate(String id, Variant variant, List<Point> centerline) {
            // IDs must be non-blank and at most 256 characters.
            if (id == null || id.isBlank() || id.length() > 256) {
                throw new IllegalArgumentException("Missing candidate ID");
            }
            Objects.requireNonNull(variant);
            // List.copyOf makes the centerline immutable and rejects nulls.
            centerline = List.copyOf(centerline);
            this.id = id;
            this.variant = variant;
            this.centerline = centerline;
        }
        public Stage stage() { return Stage.PLANNED_CANDIDATE; }
    }

    public record Column(int groundY, int fluidTopY, Feature feature) {
        /** Marks a column without fluid. */
        public static final int NO_FLUID = Integer.MIN_VALUE;
        public Column {
            Objects.requireNonNull(feature);
            // Fluid must lie strictly above ground unless the column is marked NO_FLUID.
            if (fluidTopY != NO_FLUID && fluidTopY <= groundY) throw new IllegalArgumentException("Fluid below ground");
        }
    }

    public record Intervention(int x, int minY, int maxY, int z, Action action) {}
    public record Protection(int x, int minY, int maxY, int z, ProtectionKind kind) {
        public Protection {
            // minY may equal maxY, which protects a single block.
            if (minY > maxY) throw new IllegalArgumentException("Empty protection interval");
            Objects.requireNonNull(kind, "protection kind");
        }
    }
    public record Span(Segment segment, int firstStation, int lastStation,
                       int entryConnection, int exitConnection, double length) {}

    public record Plan(String candidateId, Variant variant, List<Point> centerline,
                       List<Surface> surfaces, List<Intervention> interventions,
                       List<Protection> protections, List<Span> spans, double cost) {
        public Plan {
            centerline = List.copyOf(centerline);
            surfaces = List.copyOf(surfaces);
            interventions = List.copyOf(interventions);
            protections = List.copyOf(protections);
            spans = List.copyOf(spans);
        }
        public Stage stage() { return Stage.GEOMETRY_CHECKED; }
        public Set<OpenGate> openGates() { return Set.of(OpenGate.values()); }
    }

    private record Xz(int x, int z) implements Comparable<Xz> {
        @Override
        public int compareTo(Xz other) {
            int xComparison = Integer.compare(x, other.x);
            return xComparison == 0 ? Integer.compare(z, other.z) : xComparison;
        }
    }

    private static void putLimits(MessageDigest digest, CorridorLimits limits) {
        for (String value : List.of(Integer.toString(limits.roadWidth()),
                Integer.toString(limits.sidewalkWidth()), Integer.toString(limits.clearance()),
                Integer.toString(limits.foundationDepth()), Integer.toString(limits.bridgeDeckThickness()),
                Double.toHexString(limits.maxGrade()), Double.toHexString(limits.maxGradeChange()),
                Double.toHexString(limits.minCurveRadius()), Double.toHexString(limits.maxCurveChange()),
                Double.toHexString(limits.maxSampleGap()), Integer.toString(limits.maxOpenCutDepth()),
                Double.toHexString(limits.maxOpenCutLength()), Integer.toString(limits.maxFillDepth()),
                Integer.toString(limits.minTunnelCover()), Integer.toString(limits.tunnelSideMass()),
                Double.toHexString(limits.minTunnelLength()), Double.toHexString(limits.maxTunnelLength()),
                Integer.toString(limits.maxPortalCutDepth()), Double.toHexString(limits.maxPortalLength()),
                Double.toHexString(limits.maxUnsupportedBridgeSpan()), Integer.toString(limits.minBridgeDrop()),
                Integer.toString(limits.waterFreeboard()), Integer.toString(limits.maxCandidates()),
                Integer.toString(limits.maxStations()), Integer.toString(limits.maxColumns()),
                Integer.toString(limits.maxCells()), Integer.toString(limits.minY()),
                Integer.toString(limits.maxY()))) {
            // Each value ends with a zero byte so adjacent values cannot run together ("1","23" vs
            // "12","3"). Doubles go through toHexString to keep their exact bits. Reordering,
            // adding or renaming any value or tag changes the digest.
            digest.update(value.getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
        }
        // Fill values and rule tags are hashed only when fill limits are enabled, so a disabled
        // configuration digests the same whatever those values hold.
        if (limits.fillLimits().enabled()) {
            digest.update("finite-fill-v1".getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            for (Integer value : List.of(limits.fillLimits().maxDepth(),
                    limits.fillLimits().sectionSpanBlocks(), limits.fillLimits().maxSectionArea(),
                    limits.fillLimits().maxSectionVolume(), limits.fillLimits().maxTotalVolume(),
                    limits.fillLimits().maxExposedHeight())) {
                digest.update(value.toString().getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 0);
            }
            digest.update("finite-full-width-bridge-v1".getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            digest.update(
                    "bounded-local-deck:v4-visible-bank-height".getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            digest.update(
                    "bounded-local-deck:v5-route-budget".getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            for (Integer value : List.of(
                    limits.maximumLocalDeckComponentSpan(),
                    limits.maximumLocalDeckComponentCells(),
                    limits.maximumLocalDeckComponents(),
                    limits.maximumLocalDeckCells())) {
                digest.update(value.toString().getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 0);
            }
        }
        if (limits.maxRetainingHeight() > 0) {
            digest.update("finite-retaining-edge-v1".getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            digest.update(Integer.toString(limits.maxRetainingHeight())
                    .getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
        }
    }

    private static Plan evaluate(Connection connection, Candidate candidate, Probe probe) {
        CorridorLimits limits = probe.limits;
        List<Point> points = candidate.centerline();
        double[] station = geometry(connection, points, limits);
        double length = station[station.length - 1];
        List<Row> rows = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            Point point = points.get(i);
            List<Xz> cross = crossSection(points, i, limits.totalWidth(), 0);
            // The expanded section adds tunnelSideMass on each side of the road width.
            List<Xz> expandedCross = crossSection(points, i,
                    limits.totalWidth() + 2 * limits.tunnelSideMass(), limits.totalWidth());
            // This surface is built only to derive the floor and slab kind for this height, so its
            // coordinates are unused.
            Surface surface = new Surface(0, 0, point.surfaceY(), Segment.SURFACE);
            int floor = surface.bodyY();
            int minGround = Integer.MAX_VALUE;
            int maxCut = Integer.MIN_VALUE;
            for (Xz xz : cross) {
                Column column = probe.column(xz);
                minGround = Math.min(minGround, column.groundY());
                // maxCut is how far ground rises above the road floor. A lower slab adds one
                // block.
                maxCut = Math.max(maxCut, column.groundY() - floor + (surface.isLowerSlab() ? 1 : 0));
            }
            rows.add(new Row(i, point, cross, expandedCross, floor, minGround, maxCut,
                    Segment.SURFACE));
        }
        // Local deck cells are chosen once from the unclassified rows, before any segment is
        // assigned.
        Set<Xz> localDeckCells = boundedLocalDeckCells(rows, probe);

        for (Row row : rows) {
            // The endpoint run counts only when it is positive. Rows within startRun of the start
            // or endRun of the end are landings.
            boolean endpointLanding = (probe.endpointLanding.startRun() > 0.0D
                    && station[row.index] <= probe.endpointLanding.startRun())
                    || (probe.endpointLanding.endRun() > 0.0D
                    && length - station[row.index] <= probe.endpointLanding.endRun());
            boolean anyFluid = false;
            boolean largeFill = false;
            boolean anyUnbridgableFluid = false;
            boolean anyUnboundedFill = false;
            for (Xz xz : row.width) {
                Column column = probe.column(xz);
                int fillDepth = row.floor - column.groundY();
                // With fill limits, fluid outside the bounded local deck or dry fill beyond
                // maximumSurfaceFillDepth forces a bridge. Without them, any fluid or fill beyond
                // maxFillDepth does.
                if (limits.fillLimits().enabled()) {
                    boolean crossesFluid = column.fluidTopY() != Column.NO_FLUID;
                    boolean localDeckCell = crossesFluid
                            && localDeckCells.contains(xz);
                    boolean majorRavine = (column.feature() == Feature.RAVINE ||
                            column.feature() == Feature.DEPRESSION) &&
                            fillDepth >= limits.minBridgeDrop();
                    // These flags accumulate across the row, so one failing column marks the whole
                    // row.
                    anyUnbridgableFluid |= crossesFluid && !localDeckCell;
                    anyUnboundedFill |= !crossesFluid && !localDeckCell
                            && fillDepth > limits.maximumSurfaceFillDepth();
                    largeFill |= anyUnbridgableFluid || anyUnboundedFill
                            || (candidate.variant() == Variant.BRIDGE
                            && majorRavine && !endpointLanding);
                    // && binds tighter than ||, so a major ravine counts as a crossing even when
                    // the cell has no fluid.
                    anyFluid |= crossesFluid && !localDeckCell || majorRavine;
                } else {
                    largeFill |= column.fluidTopY() != Column.NO_FLUID
                            || fillDepth > limits.maxFillDepth();
                }
            }
            Segment segment;
            if (largeFill) {
                if (candidate.variant() != Variant.BRIDGE) {
                    // The reasons are checked in this order so that open fluid is reported before
                    // fill depth. The last call covers rows flagged only by a ravine or by the
                    // disabled-fill rule.
                    if (anyUnbridgableFluid) reject("BRIDGE_REQUIRED");
                    if (anyUnboundedFill) reject("FILL_DEPTH_LIMIT");
                    reject("BRIDGE_REQUIRED");
                }
                Column crossing = probe.column(new Xz(floor(row.point.x()), floor(row.point.z())));
                // With fill limits, a bridge row needs open fluid or a major ravine and a cut
                // within the open-cut limit. Without them, the centerline column must not be LAND,
                // the cut must stay within the limit, and a dry centerline needs at least
                // minBridgeDrop below the floor.
                boolean unjustified = limits.fillLimits().enabled()
                        ? !anyFluid || row.maxCut > limits.maxOpenCutDepth()
                        : crossing.feature() == Feature.LAND
                        || row.maxCut > limits.maxOpenCutDepth()
                        || crossing.fluidTopY() == Column.NO_FLUID
                        && row.floor - crossing.groundY() < limits.minBridgeDrop();
                if (unjustified) {
                    reject("UNJUSTIFIED_VIADUCT");
                }
                segment = Segment.BRIDGE;
            } else if (row.minGround >= row.floor + limits.clearance() + limits.minTunnelCover()
                    && candidate.variant().ordinal() >= Variant.TUNNEL.ordinal()) {
                segment = Segment.TUNNEL;
            } else if (row.maxCut <= limits.maxOpenCutDepth()) {
                // A positive cut up to maxOpenCutDepth is OPEN_CUT; zero or negative means no cut.
                segment = row.maxCut > 0 ? Segment.OPEN_CUT : Segment.SURFACE;
            } else {
                segment = Segment.DEEP_CUT;
            }
            row.segment = segment;
        }

        // Portals need every row classified first, and spans are validated only after portals are
        // set.
        resolvePortals(rows, station, candidate.variant(), limits);
        List<Span> spans = validateSpans(rows, station, limits);

        // Entry and exit connection indices of bridge spans are compared with row indices when
        // columns are written.
        Set<Integer> bridgedConnections = new HashSet<>();
        for (Span span : spans) {
            if (span.segment() == Segment.BRIDGE) {
                bridgedConnections.add(span.entryConnection());
                bridgedConnections.add(span.exitConnection());
            }
        }
        Map<Xz, Surface> surfaces = new TreeMap<>();
        Map<Xz, Integer> firstStation = new HashMap<>();
        Set<Intervention> interventions = new HashSet<>();
        Set<Protection> protections = new HashSet<>();
        FillLedger fillLedger = new FillLedger(limits);
        Set<Xz> acceptedLocalDecks = new HashSet<>();
        double cost = station[station.length - 1];
        for (Row row : rows) {
            if (row.segment == Segment.TUNNEL) validateTunnel(row, probe, protections);
            for (Xz xz : row.width) {
                Surface surface = new Surface(xz.x, xz.z, row.point.surfaceY(), row.segment);
                // A cell covered by several rows must keep the same top height and segment. It may
                // only be revisited within 2 * totalWidth stations of its first row; with
                // totalWidth 5, a repeat 11 stations later means the road folds back onto itself.
                Surface previous = surfaces.putIfAbsent(xz, surface);
                if (previous != null && (previous.topHalfY() != surface.topHalfY()
                        || previous.segment() != row.segment
                        || row.index - firstStation.get(xz) > 2 * limits.totalWidth())) {
                    reject("CORRIDOR_SELF_OVERLAP");
                }
                firstStation.putIfAbsent(xz, row.index);
                boolean localDeck = surface(row.segment)
                        && localDeckCells.contains(xz);
                writeColumn(row, xz, bridgedConnections.contains(row.index), localDeck,
                        probe, interventions, protections, fillLedger);
                if (localDeck) acceptedLocalDecks.add(xz);
            }
            // Negative cuts add nothing. For example, a tunnel row with maxCut 4 costs 4 * 0.3 + 8
            // = 9.2 on top of the route length.
            cost += Math.max(0, row.maxCut) * 0.3D + switch (row.segment) {
                case PORTAL -> 4.0D;
                case TUNNEL -> 8.0D;
                case BRIDGE -> 12.0D;
                default -> 0.0D;
            };
        }
        validateSurfaceSteps(surfaces);
        for (SharedEndpointSupport support : probe.construction.supports()) {
            Xz cell = new Xz(support.surface().x(), support.surface().z());
            Column column = probe.column(cell);
            // A support must stand on dry ground whose top equals the provider's bearing top and
            // is a BEARING cell.
            if (column.fluidTopY() != Column.NO_FLUID
                    || column.groundY() != support.providerBearing().maxY()
                    || probe.cell(cell, column.groundY()) != Cell.BEARING) {
                reject("SHARED_ENDPOINT_SUPPORT_BEARING_REQUIRED");
            }
            // Everything from the provider's fill bottom to its clearance top must be air.
            for (int y = support.providerFill().minY(); y <= support.providerClearance().maxY();
                 y++) {
                if (probe.cell(cell, y) != Cell.AIR) {
                    reject("SHARED_ENDPOINT_SUPPORT_OBSTRUCTION");
                }
            }
            // The original abutment must be one of this plan's own interventions. Removing it
            // keeps the shared support from being written twice.
            if (!interventions.remove(support.originalAbutment())) {
                reject("SHARED_ENDPOINT_SUPPORT_DRIFT");
            }
        }

        List<BridgeEdgeColumn> provisionalExteriorBridgeEdges =
                projectBridgeEdges(points, spans, surfaces, limits, null);
        List<BridgeEdgeColumn> acceptedExteriorBridgeEdges = exteriorBridgeEdges(
                provisionalExteriorBridgeEdges, probe.construction, false);
        for (SharedEndpointTerminal terminal : probe.construction.terminals()) {
            validateSharedEndpointTerminal(terminal, probe);
        }
        List<BridgeEdgeColumn> acceptedBridgeEdges =
                physicalBridgeEdgeColumns(acceptedExteriorBridgeEdges, limits);
        Map<Xz, BridgeEdgeColumn> physicalBridgeEdges = new TreeMap<>();
        for (BridgeEdgeColumn provisional : acceptedBridgeEdges) {
            BridgeEdgeColumn physical = writeBridgeEdge(
                    provisional, probe, interventions, protections, fillLedger);
            physicalBridgeEdges.put(new Xz(provisional.x(), provisional.z()), physical);
        }
        // Each exterior edge takes the floor and abutment of the physical edge written at its cell.
        bindBridgeEdgeActions(acceptedExteriorBridgeEdges.stream()
                .map(provisional -> {
                    // Every exterior edge must have a physical edge written at the same cell.
                    BridgeEdgeColumn physical = Objects.requireNonNull(physicalBridgeEdges.get(
                            new Xz(provisional.x(), provisional.z())),
                            "missing actual physical bridge edge");
                    return new BridgeEdgeColumn(provisional.span(), provisional.side(),
                            provisional.station(), provisional.x(), provisional.z(),
                            physical.minimumY(), provisional.bodyY(), physical.abutment());
                })
                .toList(), interventions, limits);
        // Fill edges are checked only after bridge edges have added their fill to the ledger.
        fillLedger.validateEdges(surfaces, points, probe);
        // Fill adds 0.3 per unit of volume, each accepted local deck cell adds 1, and each bridge
        // edge column adds 0.25.
        cost = cost + fillLedger.volume * 0.3D + acceptedLocalDecks.size()
                + acceptedBridgeEdges.size() * 0.25D;
        for (SharedEndpointPatch patch : probe.construction.patches()) {
            for (SharedEndpointPatchColumn anchor : patch.anchorEvidence) {
                validateSharedPatchColumn(anchor, probe);
            }
            for (SharedEndpointPatchColumn patchColumn : patch.columns()) {
                validateSharedPatchColumn(patchColumn, probe);
            }
        }
        // Patch columns replace earlier writes. Each original write, protection and surface must
        // still be present exactly as recorded, or the plan has drifted.
        for (SharedEndpointPatchColumn patchColumn : probe.construction.physicalPatchColumns) {
            for (Intervention intervention : patchColumn.originalWrites()) {
                if (!interventions.remove(intervention)) reject("SHARED_ENDPOINT_PATCH_WRITE_DRIFT");
            }
            for (Protection protection : patchColumn.transferredProtections()) {
                if (!protections.remove(protection)) reject("SHARED_ENDPOINT_PATCH_PROTECTION_DRIFT");
            }
            // The two-argument remove only succeeds when the cell still maps to exactly that
            // surface.
            if (patchColumn.originalSurface() != null && !surfaces.remove(
                    new Xz(patchColumn.originalSurface().x(), patchColumn.originalSurface().z()),
                    patchColumn.originalSurface())) {
                reject("SHARED_ENDPOINT_PATCH_SURFACE_DRIFT");
            }
        }
        // Interventions and protections were gathered in hash sets. Sorting gives the plan a fixed
        // order.
        List<Intervention> sortedInterventions = interventions.stream()
                .sorted(Comparator.comparingInt(Intervention::x).thenComparingInt(Intervention::z)
                        .thenComparingInt(Intervention::minY).thenComparingInt(Intervention::maxY)
                        .thenComparing(Intervention::action)).toList();
        List<Protection> sortedProtections = protections.stream()
                .sorted(Comparator.comparingInt(Protection::x).thenComparingInt(Protection::z)
                        .thenComparingInt(Protection::minY).thenComparingInt(Protection::maxY)
                        .thenComparing(Protection::kind)).toList();
        Map<Xz, List<Protection>> protectionsByCell = new HashMap<>();
        for (Protection protection : sortedProtections) {
            protectionsByCell.computeIfAbsent(new Xz(protection.x(), protection.z()),
                    ignored -> new ArrayList<>()).add(protection);
        }
        for (Intervention intervention : sortedInterventions) {
            for (Protection protection : protectionsByCell.getOrDefault(
                    new Xz(intervention.x(), intervention.z()), List.of())) {
                // Closed intervals are used, so an intervention that shares even one y with a
                // protection at the same cell conflicts.
                if (intervention.minY() <= protection.maxY()
                        && intervention.maxY() >= protection.minY()) {
                    reject("SELF_PROTECTION_CONFLICT");
                }
            }
        }
        validateVariant(candidate.variant(), spans);
        // Surfaces come out in the map's x-then-z order.
        Plan plan = new Plan(candidate.id(), candidate.variant(), points, new ArrayList<>(surfaces.values()),
                sortedInterventions, sortedProtections, spans, cost);
        verifySharedEndpointGeometry(plan, probe.construction, limits);
        return plan;
    }

    private static void validateVariant(Variant variant, List<Span> spans) {
        boolean tunnel = spans.stream().anyMatch(span -> span.segment() == Segment.TUNNEL);
        boolean bridge = spans.stream().anyMatch(span -> span.segment() == Segment.BRIDGE);
        switch (variant) {
            // Surface variants allow neither tunnels nor bridges. TUNNEL needs a tunnel and no
            // bridge. BRIDGE needs a bridge and may also tunnel.
            case CONTOUR, SWITCHBACK -> {
                if (tunnel || bridge) reject("ENGINEERED_SPAN_FOR_SURFACE_VARIANT");
            }
            case TUNNEL -> {
                if (!tunnel || bridge) reject("TUNNEL_SPAN_REQUIRED");
            }
            case BRIDGE -> {
                if (!bridge) reject("BRIDGE_SPAN_REQUIRED");
            }
        }
    }

    private static void validateSurfaceSteps(Map<Xz, Surface> surfaces) {
        for (Map.Entry<Xz, Surface> entry : surfaces.entrySet()) {
            Xz cell = entry.getKey();
            for (int[] neighbor : SURFACE_NEIGHBORS) {
                Surface other = surfaces.get(new Xz(cell.x + neighbor[0], cell.z + neighbor[1]));
                // Neighbouring surfaces may differ by at most 1 in topHalfY.
                if (other != null && Math.abs(other.topHalfY() - entry.getValue().topHalfY()) > 1) {
                    reject("RASTER_SURFACE_STEP");
                }
            }
        }
    }

    /**
     * Only four of the eight offsets are listed. Each cell is visited, so every adjacent pair,
     * diagonals included, is still compared once.
     */
    private static final int[][] SURFACE_NEIGHBORS = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};

    /**
     * Returns the bridge edge columns of a validated plan.
     */
    public static List<BridgeEdgeColumn> bridgeEdgeColumns(ValidatedPlan validated,
                                                           CorridorLimits limits) {
        return validatedBridgeEdgeColumns(validated, limits, null);
    }

}
