package com.ixnovik.cities.city.corridor;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class RoadCorridorPlanner {

    public enum Segment {SURFACE, OPEN_CUT, PORTAL, TUNNEL, BRIDGE, DEEP_CUT}
    public enum Cell {AIR, SOLID, BEARING, FLUID, UNKNOWN}

    public enum Action {
        SURFACE, CLEARANCE, EXCAVATION, FILL, FOUNDATION,
        BRIDGE_DECK, ABUTMENT,
        BRIDGE_EDGE_DECK, BRIDGE_EDGE_ABUTMENT, BRIDGE_EDGE_GUARD, LOCAL_DECK
    }

    public record Column(int groundY, int fluidTopY, Feature feature) {
        public static final int NO_FLUID = Integer.MIN_VALUE;

        public Column {
            Objects.requireNonNull(feature);
            // NO_FLUID is the sentinel for a dry column; otherwise the fluid top must be above the
            // ground.
            if (fluidTopY != NO_FLUID && fluidTopY <= groundY) {
                throw new IllegalArgumentException("Fluid below ground");
            }
        }
    }

    public record Intervention(int x, int minY, int maxY, int z, Action action) {
    }

    public enum ProtectionKind {ROOF, SIDE_MASS, ABUTMENT_SUPPORT, FLOW, FOUNDATION_SUPPORT}
    public record Protection(int x, int minY, int maxY, int z, ProtectionKind kind) {
        public Protection {
            if (minY > maxY) throw new IllegalArgumentException("Empty protection interval");
            Objects.requireNonNull(kind, "protection kind");
        }
    }

    /**
     * Orders by x, then z, so tree sets and maps iterate in a fixed order.
     */
    private record Xz(int x, int z) implements Comparable<Xz> {
        @Override
        public int compareTo(Xz other) {
            int result = Integer.compare(x, other.x);
            return result == 0 ? Integer.compare(z, other.z) : result;
        }
    }

    private static final class Row {
        final int index;
        final Point point;
        final List<Xz> width;
        final List<Xz> sides;
        final int floor;
        final int minGround;
        final int maxCut;
        Segment segment;

        Row(int index, Point point, List<Xz> width, List<Xz> sides,
            int floor, int minGround, int maxCut, Segment segment) {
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

    /*
     * Groups fluid cells under the road into connected components and keeps those that are small,
     * share one even paved top with enough clearance over the fluid, and rest on bearing banks on
     * two opposite sides.
     */
    private static Set<Xz> boundedLocalDeckCells(List<Row> rows, Probe probe) {
        // Local decks are only planned when fill is enabled.
        if (!probe.limits.fillLimits().enabled()) return Set.of();
        TreeMap<Xz, Integer> plan = new TreeMap<>();
        Set<Xz> ambiguous = new HashSet<>();
        TreeSet<Xz> fluid = new TreeSet<>();
        for (Row row : rows) {
            int top = new Surface(0, 0, row.point.surfaceY(), Segment.SURFACE).topHalfY();
            for (Xz cell : row.width) {
                Integer prior = plan.putIfAbsent(cell, top);
                // A cell covered by rows with different tops is marked ambiguous, and any
                // component containing it is refused.
                if (prior != null && prior != top) ambiguous.add(cell);
                if (probe.column(cell).fluidTopY() != Column.NO_FLUID) fluid.add(cell);
            }
        }
        // No fluid under the road means there is nothing to deck.
        if (fluid.isEmpty()) return Set.of();

        TreeSet<Xz> accepted = new TreeSet<>();
        TreeSet<Xz> unknown = new TreeSet<>(fluid);
        int maxSpan = probe.limits.maximumLocalDeckComponentSpan();
        int maxCells = probe.limits.maximumLocalDeckComponentCells();
        int maxComponents = probe.limits.maximumLocalDeckComponents();
        int maxTotalCells = probe.limits.maximumLocalDeckCells();
        int componentCount = 0;
        int acceptedCells = 0;
        int requiredAir = minimumLocalDeckClearance(probe.limits);
        // A bank may sit at most this far below the deck. With an exposed height of 2 and a
        // retaining height of 4 this is max(3, 5) = 5; a retaining height of 0 leaves only the
        // exposed-height term.
        int shelfAllowance = Math.max(Math.addExact(probe.limits.fillLimits().maxExposedHeight(), 1),
                probe.limits.maxRetainingHeight() == 0 ? 0 : Math.addExact(probe.limits.maxRetainingHeight(), 1));

        while (!unknown.isEmpty()) {
            // TreeSet order (x, then z) makes the seed order and the accepted result
            // deterministic.
            Xz seed = unknown.first();
            unknown.remove(seed);
            TreeSet<Xz> component = new TreeSet<>();
            ArrayDeque<Xz> stack = new ArrayDeque<>();
            stack.add(seed);
            while (!stack.isEmpty()) {
                Xz cell = stack.removeFirst();
                if (!component.add(cell)) continue;
                for (Xz neighbour : cardinalNeighbors(cell)) {
                    // Removing from unknown when pushing keeps each cell from being stacked twice
                    // and keeps it from seeding another component.
                    if (unknown.remove(neighbour)) stack.addLast(neighbour);
                }
            }
            int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
            int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
            for (Xz cell : component) {
                minX = Math.min(minX, cell.x);
                maxX = Math.max(maxX, cell.x);
                minZ = Math.min(minZ, cell.z);
                maxZ = Math.max(maxZ, cell.z);
            }
            // Spans are inclusive, so cells at x = 3 and x = 5 span 3.
            if (component.size() > maxCells
                    || Math.addExact(Math.subtractExact(maxX, minX), 1) > maxSpan
                    || Math.addExact(Math.subtractExact(maxZ, minZ), 1) > maxSpan) {
                // Oversized components are skipped without touching the component or cell budgets.
                continue;
            }
            Integer expectedTop = null;
            boolean valid = true;
            boolean west = false, east = false, north = false, south = false;
            for (Xz cell : component) {
                if (ambiguous.contains(cell)) {
                    valid = false;
                    break;
                }
                int top = plan.get(cell);
                if (expectedTop == null) expectedTop = top;
                if (expectedTop != top || Math.floorMod(top, 2) != 0) {
                    valid = false;
                    break;
                }
                // The planned top must be even, and the deck sits at floorDiv(top - 1, 2): a top
                // of 130 puts the deck at 64.
                int deckY = Math.floorDiv(top - 1, 2);
                Column column = probe.column(cell);
                // Counts cells strictly between the fluid top and the deck. A fluid top of 61
                // under a deck at 64 leaves 2 air cells (62 and 63).
                if (column.fluidTopY() >= deckY
                        || deckY - column.fluidTopY() - 1 < requiredAir) {
                    valid = false;
                    break;
                }
                // Between the ground and the deck, the column must be exactly fluid up to the
                // fluid top and air above it.
                for (int y = column.groundY() + 1; y < deckY; y++) {
                    Cell expected = y <= column.fluidTopY() ? Cell.FLUID : Cell.AIR;
                    if (probe.cell(cell, y) != expected) {
                        valid = false;
                        break;
                    }
                }
                if (!valid) break;
                for (Xz neighbour : cardinalNeighbors(cell)) {
                    if (component.contains(neighbour)) continue;
                    Column outside = probe.column(neighbour);
                    if (outside.fluidTopY() != Column.NO_FLUID
                            || deckY - outside.groundY() > shelfAllowance
                            || probe.cell(neighbour, outside.groundY()) != Cell.BEARING) {
                        valid = false;
                        break;
                    }
                    // A neighbour with a different or ambiguous top must still be dry bearing
                    // ground, but it does not count as a carrying bank.
                    if (!samePavedTop(plan, ambiguous, neighbour, top)) continue;
                    west |= neighbour.x < cell.x;
                    east |= neighbour.x > cell.x;
                    north |= neighbour.z < cell.z;
                    south |= neighbour.z > cell.z;
                }
                if (!valid) break;
            }
            // The deck must be carried by paved banks on two opposite sides.
            if (valid && ((west && east) || (north && south))) {
                // Only accepted components count toward the budgets.
                componentCount = Math.addExact(componentCount, 1);
                acceptedCells = Math.addExact(acceptedCells, component.size());
                if (componentCount > maxComponents) reject("LOCAL_DECK_COMPONENT_BUDGET");
                if (acceptedCells > maxTotalCells) reject("LOCAL_DECK_CELL_BUDGET");
                accepted.addAll(component);
            }
        }
        // Returns an unmodifiable copy.
        return Set.copyOf(accepted);
    }

    private static boolean samePavedTop(Map<Xz, Integer> plan, Set<Xz> ambiguous, Xz cell, int expected) {
        return !ambiguous.contains(cell) && Objects.equals(plan.get(cell), expected);
    }

    private static List<Xz> cardinalNeighbors(Xz cell) {
        return List.of(new Xz(cell.x - 1, cell.z), new Xz(cell.x + 1, cell.z),
                new Xz(cell.x, cell.z - 1), new Xz(cell.x, cell.z + 1));
    }

    private static void writeColumn(Row row, Xz cell, boolean abutment,
            boolean localDeck, Probe probe, Set<Intervention> work,
            Set<Protection> keepouts, FillLedger fills) {
        CorridorLimits limits = probe.limits;
        Column column = probe.column(cell);
        int clearanceTop = row.floor + limits.clearance();
        if (row.segment == Segment.BRIDGE) {
            boolean slab = new Surface(cell.x, cell.z, row.point.surfaceY(), row.segment).isLowerSlab();
            // With floor 70 and deck thickness 2, the deck base is 69, or 68 for a lower slab.
            int deckBase = row.floor - limits.bridgeDeckThickness() + 1 - (slab ? 1 : 0);
            if (column.groundY() >= deckBase) reject("BRIDGE_TERRAIN_COLLISION");
            if (column.fluidTopY() != Column.NO_FLUID
                    && deckBase - column.fluidTopY() - 1 < limits.waterFreeboard()) {
                reject("WATER_FREEBOARD");
            }
            // Below the deck, the column must hold only the expected fluid then air, so flow is
            // not blocked.
            for (int y = column.groundY() + 1; y < deckBase; y++) {
                Cell expected = y <= column.fluidTopY() ? Cell.FLUID : Cell.AIR;
                if (probe.cell(cell, y) != expected) reject("BRIDGE_FLOW_OR_CAVITY_OBSTRUCTION");
            }
            protectBridgeVoidOrDirectBearing(probe, column, cell, deckBase, keepouts,
                    "BRIDGE_DIRECT_BEARING_REQUIRED");
            for (int y = deckBase; y <= clearanceTop; y++) {
                if (probe.cell(cell, y) != Cell.AIR) reject("BRIDGE_DECK_OBSTRUCTION");
            }
            add(work, probe, cell, deckBase, row.floor, Action.BRIDGE_DECK, false);
        } else if (localDeck) {
            writeLocalDeck(row, cell, probe, work, keepouts);
        } else if (limits.fillLimits().enabled() && abutment
                && (row.segment == Segment.SURFACE || row.segment == Segment.OPEN_CUT)
                && (column.groundY() < row.floor - 1
                || (column.groundY() == row.floor - 1 && limits.maxRetainingHeight() > 0))) {
            // Finite abutment applies when the gap is more than one cell, or exactly one cell when
            // retaining is allowed.
            writeFiniteBridgeAbutment(row, cell, probe, work, keepouts, fills);
        } else if (limits.fillLimits().enabled() && !abutment
                && (row.segment == Segment.SURFACE || row.segment == Segment.OPEN_CUT)) {
            writeFiniteSurface(row, cell, probe, work, keepouts, fills);
        } else {
            if (column.fluidTopY() != Column.NO_FLUID) reject("FLUID_FILL_FORBIDDEN");
            // Footing stands on the ground or just below the floor, whichever is lower. Ground 65,
            // floor 70, depth 3 requires bearing at 63..65.
            int footingTop = Math.min(column.groundY(), row.floor - 1);
            bearing(probe, cell, footingTop - limits.foundationDepth() + 1,
                    footingTop, "UNSUPPORTED_FOUNDATION");
            int keepBottom = footingTop - limits.foundationDepth() + 1;
            // The keepout stops at floor - depth so it never overlaps the FOUNDATION or ABUTMENT
            // cells written below the floor. Floor 70, depth 3, ground 72 gives bearing 67..69, a
            // keepout at 67 and foundation work at 68..69.
            int keepTop = Math.min(footingTop, row.floor - limits.foundationDepth());
            if (keepTop >= keepBottom) {
                keepouts.add(new Protection(cell.x, keepBottom, keepTop, cell.z,
                        abutment ? ProtectionKind.ABUTMENT_SUPPORT
                                : ProtectionKind.FOUNDATION_SUPPORT));
            }
            // Ground below floor - 1 is filled up to the floor; otherwise the top cells below the
            // floor are replaced by foundation or abutment.
            if (column.groundY() < row.floor - 1) {
                add(work, probe, cell, column.groundY() + 1, row.floor - 1, Action.FILL, false);
            } else {
                add(work, probe, cell, row.floor - limits.foundationDepth() + 1,
                        row.floor - 1, abutment ? Action.ABUTMENT : Action.FOUNDATION, true);
            }
            if (abutment && column.groundY() < row.floor - 1) {
                reject("UNSUPPORTED_ABUTMENT");
            }
            add(work, probe, cell, row.floor, row.floor, Action.SURFACE, false);
            if (row.segment == Segment.PORTAL) {
                // Portals also excavate everything up to the terrain surface.
                clearanceTop = Math.max(clearanceTop, column.groundY());
            }
        }
        // Every branch ends here, so clearance or excavation above the floor is always written.
        add(work, probe, cell, row.floor + 1, clearanceTop,
                row.segment == Segment.TUNNEL || row.segment == Segment.PORTAL
                        ? Action.EXCAVATION : Action.CLEARANCE,
                row.segment == Segment.TUNNEL);
    }

    private static void protectBridgeVoidOrDirectBearing(Probe probe, Column column,
            Xz cell, int deckBase, Set<Protection> keepouts, String rejection) {
        // Exact arithmetic keeps extreme heights from wrapping.
        int voidMin = Math.addExact(column.groundY(), 1);
        int voidMax = Math.subtractExact(deckBase, 1);
        if (voidMin <= voidMax) {
            keepouts.add(new Protection(cell.x, voidMin, voidMax, cell.z,
                    ProtectionKind.FLOW));
        } else {
            // No gap under the deck: the block right below must bear it directly.
            if (probe.cell(cell, voidMax) != Cell.BEARING) reject(rejection);
            keepouts.add(new Protection(cell.x, voidMax, voidMax, cell.z,
                    ProtectionKind.FOUNDATION_SUPPORT));
        }
    }

    private static void writeLocalDeck(Row row, Xz cell, Probe probe,
            Set<Intervention> work, Set<Protection> keepouts) {
        Column column = probe.column(cell);
        // Re-checks, against the row floor, the geometry that boundedLocalDeckCells accepted from
        // the planned top.
        if (new Surface(cell.x, cell.z, row.point.surfaceY(), row.segment).isLowerSlab()
                || column.fluidTopY() == Column.NO_FLUID
                || column.fluidTopY() >= row.floor
                || row.floor - column.fluidTopY() - 1 < minimumLocalDeckClearance(probe.limits)) {
            reject("LOCAL_DECK_GEOMETRY_DRIFT");
        }
        for (int y = column.groundY() + 1; y < row.floor; y++) {
            Cell expected = y <= column.fluidTopY() ? Cell.FLUID : Cell.AIR;
            if (probe.cell(cell, y) != expected) reject("LOCAL_DECK_VOID_OBSTRUCTION");
        }
        keepouts.add(new Protection(cell.x, column.groundY() + 1, row.floor - 1, cell.z,
                ProtectionKind.FLOW));
        add(work, probe, cell, row.floor, row.floor, Action.LOCAL_DECK, false);
    }

    private static void writeFiniteBridgeAbutment(Row row, Xz cell, Probe probe,
            Set<Intervention> work, Set<Protection> keepouts, FillLedger fills) {
        Column column = probe.column(cell);
        if (column.fluidTopY() != Column.NO_FLUID) reject("FLUID_FILL_FORBIDDEN");
        // Counts the air cells between ground and floor. Ground 66 under floor 70 gives 3
        // (67..69).
        int height = Math.subtractExact(row.floor, column.groundY() + 1);
        // A retaining height of 0 disables finite abutments entirely.
        if (probe.limits.maxRetainingHeight() == 0 || height > probe.limits.maxRetainingHeight()) {
            reject("UNSUPPORTED_ABUTMENT");
        }
        if (probe.cell(cell, column.groundY()) != Cell.BEARING) {
            reject("NON_BEARING_BRIDGE_ABUTMENT_ROOF");
        }
        for (int y = column.groundY() + 1; y < row.floor; y++) {
            if (probe.cell(cell, y) != Cell.AIR) reject("BRIDGE_ABUTMENT_GAP_NOT_DRY_AIR");
        }
        keepouts.add(new Protection(cell.x, column.groundY(), column.groundY(), cell.z,
                ProtectionKind.ABUTMENT_SUPPORT));
        fills.record(cell, row.floor, height, false);
        add(work, probe, cell, column.groundY() + 1, row.floor - 1, Action.ABUTMENT, false);
        add(work, probe, cell, row.floor, row.floor, Action.SURFACE, false);
    }

    private static void writeFiniteSurface(Row row, Xz cell, Probe probe,
            Set<Intervention> work, Set<Protection> keepouts, FillLedger fills) {
        Column column = probe.column(cell);
        if (column.fluidTopY() != Column.NO_FLUID) reject("FLUID_FILL_FORBIDDEN");
        // When the ground is above the floor this probes the floor cell. Air there means a cavity
        // under the road rather than solid roof.
        Cell roof = probe.cell(cell, Math.min(column.groundY(), row.floor));
        boolean cavityUnder = column.groundY() > row.floor && roof == Cell.AIR;
        if (cavityUnder) {
            if (probe.cell(cell, column.groundY()) != Cell.BEARING) {
                reject("NON_BEARING_ROAD_ROOF");
            }
            if (new Surface(cell.x, cell.z, row.point.surfaceY(), row.segment).isLowerSlab()) {
                reject("SLAB_REQUIRES_FULL_SUBBASE");
            }
            writeCutCavitySubbase(row, cell, probe, work, keepouts, fills);
        } else if (roof != Cell.BEARING) {
            reject("NON_BEARING_ROAD_ROOF");
        }
        int height = Math.max(0, row.floor - column.groundY() - 1);
        if (height > probe.limits.fillLimits().maxDepth()) reject("FILL_DEPTH_LIMIT");
        if (cavityUnder) {
            add(work, probe, cell, row.floor, row.floor, Action.SURFACE, false);
            return;
        }
        // Fill at most the foundation depth below the floor. Ground 60, floor 70, depth 3 gives
        // subbase 67..69 and a fill height of 3, and cells 61..66 are left as they are.
        int subbaseMin = Math.max(column.groundY() + 1,
                row.floor - probe.limits.foundationDepth());
        int fillHeight = Math.max(0, row.floor - subbaseMin);
        fills.record(cell, row.floor, fillHeight, true);
        if (column.groundY() < row.floor) {
            keepouts.add(new Protection(cell.x, column.groundY(), column.groundY(), cell.z,
                    ProtectionKind.FOUNDATION_SUPPORT));
            for (int y = subbaseMin; y < row.floor; y++) {
                if (probe.cell(cell, y) != Cell.AIR) reject("FILL_GAP_NOT_DRY_AIR");
            }
            Cell underside = probe.cell(cell, Math.min(subbaseMin, row.floor) - 1);
            // The cell just below the subbase must carry it or be open air; solid non-bearing or
            // fluid material is refused.
            if (underside != Cell.BEARING && underside != Cell.AIR) {
                reject("UNSUITABLE_SUBBASE_UNDERSIDE");
            }
            add(work, probe, cell, subbaseMin, row.floor - 1, Action.FILL, false);
        } else {
            Cell underside = probe.cell(cell, row.floor - 1);
            if (underside != Cell.BEARING && underside != Cell.AIR) {
                reject("UNSUITABLE_SUBBASE_UNDERSIDE");
            }
            // A lower slab may not rest on air.
            if (underside == Cell.AIR && new Surface(cell.x, cell.z,
                    row.point.surfaceY(), row.segment).isLowerSlab()) {
                reject("SLAB_REQUIRES_FULL_SUBBASE");
            }
            if (underside == Cell.BEARING) {
                keepouts.add(new Protection(cell.x, row.floor - 1, row.floor - 1, cell.z,
                        ProtectionKind.FOUNDATION_SUPPORT));
            }
        }
        add(work, probe, cell, row.floor, row.floor, Action.SURFACE, false);
    }

    private static void writeCutCavitySubbase(Row row, Xz cell, Probe probe,
            Set<Intervention> work, Set<Protection> keepouts, FillLedger fills) {
        int subbaseMin = row.floor - probe.limits.foundationDepth(), subbaseMax = row.floor;
        boolean bearing = false;
        // Fill downward from the road until a bearing block or the foundation depth is reached.
        for (int y = row.floor - 1; y >= subbaseMin; y--) {
            Cell cell0 = probe.cell(cell, y);
            if (cell0 == Cell.BEARING) {
                keepouts.add(new Protection(cell.x, y, y, cell.z,
                        ProtectionKind.FOUNDATION_SUPPORT));
                bearing = true;
                break;
            }
            if (cell0 != Cell.AIR) reject("FILL_GAP_NOT_DRY_AIR");
            subbaseMax = y;
        }
        // When no bearing cell lies within the foundation depth, the cell below the subbase
        // decides.
        if (!bearing) {
            Cell underside = probe.cell(cell, subbaseMin - 1);
            if (underside != Cell.BEARING && underside != Cell.AIR) {
                reject("UNSUITABLE_SUBBASE_UNDERSIDE");
            }
            if (underside == Cell.BEARING) {
                keepouts.add(new Protection(cell.x, subbaseMin - 1, subbaseMin - 1,
                        cell.z, ProtectionKind.FOUNDATION_SUPPORT));
            }
        }
        int fillHeight = row.floor - subbaseMax;
        fills.record(cell, row.floor, fillHeight, true);
        add(work, probe, cell, subbaseMax, row.floor - 1, Action.FILL, false);
    }
}
