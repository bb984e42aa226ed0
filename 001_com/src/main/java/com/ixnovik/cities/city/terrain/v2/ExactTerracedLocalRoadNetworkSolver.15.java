package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.routing.RouterPolicy;
import com.ixnovik.cities.city.terrace.TerraceTerrainSnapshot;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class ExactTerracedLocalRoadNetworkSolver {

    private static final Comparator<TerracedCityRequirementSet.ChunkCell> CELL_ORDER = Comparator.naturalOrder();


    private record SegmentPath(
            String firstId,
            String secondId,
            List<TerracedCityRequirementSet.ChunkCell> path) {
    }

    private record CellEdge(
            TerracedCityRequirementSet.ChunkCell first,
            TerracedCityRequirementSet.ChunkCell second)
            implements Comparable<CellEdge> {

        private static CellEdge of(
                TerracedCityRequirementSet.ChunkCell a,
                TerracedCityRequirementSet.ChunkCell b) {
            // Edges are stored with the smaller cell first, so a→b and b→a share one map key.
            return a.compareTo(b) <= 0 ? new CellEdge(a, b) : new CellEdge(b, a);
        }

        @Override
        public int compareTo(CellEdge other) {
            int cmp = first.compareTo(other.first);
            return cmp == 0 ? second.compareTo(other.second) : cmp;
        }
    }

    /**
     * Selects a connected-component anchor that minimizes summed Manhattan
     * distance to all pad attachments; ties use {@link #CELL_ORDER}.
     */
    private static TerracedCityRequirementSet.ChunkCell selectAnchor(
            Set<TerracedCityRequirementSet.ChunkCell> cells,
            Map<TerracedCityRequirementSet.ChunkCell, TreeSet<TerracedCityRequirementSet.ChunkCell>> adjacency,
            Collection<TerracedCityRequirementSet.ChunkCell> attachments,
            MutableWork budget) {

        // The anchor must be reachable from every attachment, so the reachable sets are
        // intersected.
        TreeSet<TerracedCityRequirementSet.ChunkCell> shared = null;
        for (TerracedCityRequirementSet.ChunkCell attachment : attachments) {
            budget.addGraph("Local anchor connectivity budget exceeded");
            TreeSet<TerracedCityRequirementSet.ChunkCell> reached = reachable(attachment, adjacency, budget);
            if (shared == null) {
                shared = reached;
            } else {
                shared.retainAll(reached);
            }
        }
        // This also fails when there are no attachments, because shared stays null.
        require(
                shared != null && !shared.isEmpty(),
                "No connected exact local corridor component reaches all pads");

        TerracedCityRequirementSet.ChunkCell best = null;
        long bestScore = Long.MAX_VALUE;
        for (TerracedCityRequirementSet.ChunkCell candidate : shared) {
            long score = 0L;
            for (TerracedCityRequirementSet.ChunkCell attachment : attachments) {
                budget.addGraph("Local anchor-selection work budget exceeded");
                score = Math.addExact(score, Math.abs((long) candidate.x() - attachment.x())
                        + Math.abs((long) candidate.z() - attachment.z()));
            }
            // Candidates come in ascending order from the TreeSet; a tie keeps the smaller cell.
            if (best == null || score < bestScore
                    || (score == bestScore && CELL_ORDER.compare(candidate, best) < 0)) {
                best = candidate;
                bestScore = score;
            }
        }
        // shared may hold cells outside cells, so a winner from there is rejected.
        require(cells.contains(best), "Selected local anchor escaped its corridor graph");
        return best;
    }

    private static TreeSet<TerracedCityRequirementSet.ChunkCell> reachable(
            TerracedCityRequirementSet.ChunkCell start,
            Map<TerracedCityRequirementSet.ChunkCell, TreeSet<TerracedCityRequirementSet.ChunkCell>> adjacency,
            MutableWork budget) {
        // Each node and each edge inspected charges the budget. Neighbours missing from the map
        // are treated as having none.
        require(adjacency.containsKey(start), "Local corridor attachment is absent from graph");
        TreeSet<TerracedCityRequirementSet.ChunkCell> visited = new TreeSet<>();
        ArrayDeque<TerracedCityRequirementSet.ChunkCell> queue = new ArrayDeque<>();
        visited.add(start);
        queue.add(start);
        while (!queue.isEmpty()) {
            budget.addGraph("Local connectivity work budget exceeded");
            TerracedCityRequirementSet.ChunkCell current = queue.removeFirst();
            for (TerracedCityRequirementSet.ChunkCell next
                    : adjacency.getOrDefault(current, new TreeSet<>())) {
                budget.addGraph("Local connectivity work budget exceeded");
                if (visited.add(next)) {
                    queue.addLast(next);
                }
            }
        }
        return visited;
    }

    private static Map<CellEdge, EdgeTerrainRisk> topologyEdgeRisks(
            Map<TerracedCityRequirementSet.ChunkCell, TreeSet<TerracedCityRequirementSet.ChunkCell>> adjacency,
            Map<CellEdge, EdgeDomain> edgeDomains,
            CorridorDomain corridorDomain,
            TerraceTerrainSnapshot topology,
            List<PadRect> reservations,
            RouterPolicy policy,
            MutableWork budget) {
        // In a forest the path between two cells is unique, so terrain scores cannot change the
        // tree. Only cyclic graphs pay for terrain sampling; forests get one uniform unit cost per
        // edge.
        if (hasTopologyCycle(adjacency, budget)) {
            return edgeTerrainRisks(adjacency, edgeDomains, corridorDomain, topology, reservations, policy, budget);
        }
        TreeMap<CellEdge, EdgeTerrainRisk> risks = new TreeMap<>();
        EdgeTerrainRisk uniform = new EdgeTerrainRisk(0, 0, 0, 0, 0, 1);
        for (Map.Entry<TerracedCityRequirementSet.ChunkCell, TreeSet<TerracedCityRequirementSet.ChunkCell>> entry
                : adjacency.entrySet()) {
            budget.addGraph("Forest preference node budget exceeded");
            for (TerracedCityRequirementSet.ChunkCell neighbor : entry.getValue()) {
                budget.addGraph("Forest preference edge budget exceeded");
                CellEdge edge = CellEdge.of(entry.getKey(), neighbor);
                if (!risks.containsKey(edge)) {
                    // No more than 8192 distinct undirected edges are allowed.
                    require(risks.size() < 8192, "Forest exceeds link budget");
                    risks.put(edge, uniform);
                }
            }
        }
        return Collections.unmodifiableMap(risks);
    }

    /** Detects whether any connected component of the adjacency graph contains a cycle. */
    private static boolean hasTopologyCycle(
            Map<TerracedCityRequirementSet.ChunkCell, TreeSet<TerracedCityRequirementSet.ChunkCell>> adjacency,
            MutableWork budget) {
        Map<TerracedCityRequirementSet.ChunkCell, TerracedCityRequirementSet.ChunkCell> parents =
                new HashMap<>();
        ArrayDeque<TerracedCityRequirementSet.ChunkCell> queue = new ArrayDeque<>();
        for (TerracedCityRequirementSet.ChunkCell root : adjacency.keySet()) {
            budget.addGraph("Topology-cycle component budget exceeded");
            if (parents.containsKey(root)) {
                continue;
            }
            parents.put(root, null);
            queue.add(root);
            while (!queue.isEmpty()) {
                budget.addGraph("Topology-cycle node budget exceeded");
                TerracedCityRequirementSet.ChunkCell current = queue.removeFirst();
                // Every neighbour must itself be a key in adjacency, or get returns null here.
                for (TerracedCityRequirementSet.ChunkCell neighbor : adjacency.get(current)) {
                    budget.addGraph("Topology-cycle edge budget exceeded");
                    if (!parents.containsKey(neighbor)) {
                        parents.put(neighbor, current);
                        queue.addLast(neighbor);
                    } else if (!neighbor.equals(parents.get(current))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Scores the terrain swept by each cardinal hint edge once. */
    private static Map<CellEdge, EdgeTerrainRisk> edgeTerrainRisks(
            Map<TerracedCityRequirementSet.ChunkCell, TreeSet<TerracedCityRequirementSet.ChunkCell>> adjacency,
            Map<CellEdge, EdgeDomain> edgeDomains,
            CorridorDomain corridorDomain,
            TerraceTerrainSnapshot topology,
            List<PadRect> reservations,
            RouterPolicy policy,
            MutableWork budget) {
        TreeMap<CellEdge, EdgeTerrainRisk> risks = new TreeMap<>();
        for (Map.Entry<TerracedCityRequirementSet.ChunkCell, TreeSet<TerracedCityRequirementSet.ChunkCell>> cellAdjacency
                : adjacency.entrySet()) {
            budget.addGraph("Edge-terrain node budget exceeded");
            for (TerracedCityRequirementSet.ChunkCell neighbor : cellAdjacency.getValue()) {
                budget.addGraph("Edge-terrain enumeration budget exceeded");
                CellEdge edge = CellEdge.of(cellAdjacency.getKey(), neighbor);
                // Each undirected edge is scored once, although it appears under both endpoints.
                if (risks.containsKey(edge)) {
                    continue;
                }
                require(risks.size() < 8192, "Edge-terrain index exceeds link budget");
                EdgeDomain domain = Objects.requireNonNull(edgeDomains.get(edge), "Hint edge domain");
                int startX = chunkCenter(edge.first().x());
                int startZ = chunkCenter(edge.first().z());
                int endX = chunkCenter(edge.second().x());
                int endZ = chunkCenter(edge.second().z());
                // Chunk centres of neighbouring cells must differ by exactly 16 on one axis, so
                // the direction below is a unit step.
                require(Math.abs((long) endX - startX)
                        + Math.abs((long) endZ - startZ) == 16L,
                        "Edge-terrain preference requires a cardinal hint edge");
                int directionX = Integer.compare(endX, startX);
                int directionZ = Integer.compare(endZ, startZ);
                budget.addGraph("Edge-terrain endpoint budget exceeded");
                RoadCorridorPlanner.Column startProbe = edgeTerrainColumn(
                        startX, startZ, domain, corridorDomain, topology, reservations, budget);
                RoadCorridorPlanner.Column endProbe = edgeTerrainColumn(
                        endX, endZ, domain, corridorDomain, topology, reservations, budget);
                if (startProbe == null || endProbe == null) {
                    // An unusable endpoint counts every possible swept cell as unknown, plus one.
                    long unknownPenalty = Math.addExact(
                            1L,
                            Math.multiplyExact(
                                    17L,
                                    RoadCorridorPlanner.maximumEndpointCrossSectionCells(
                                            policy.corridorLimits().totalWidth())));
                    risks.put(edge, new EdgeTerrainRisk(unknownPenalty, 0, 0, 0, 0, 1));
                    continue;
                }
                int startY = startProbe.groundY();
                int endY = endProbe.groundY();
                long unknown = 0;
                long fluid = 0;
                long unsafeDepth = 0;
                long cutFill = 0;
                int lowest = Integer.MAX_VALUE;
                int highest = Integer.MIN_VALUE;
                // Stations 0 through 16 inclusive cover both chunk centres, which gives 17 samples
                // per edge.
                for (int step = 0; step <= 16; step++) {
                    budget.addGraph("Edge-terrain station budget exceeded");
                    int x = Math.addExact(startX, directionX * step);
                    int z = Math.addExact(startZ, directionZ * step);
                    // The road height runs linearly between the endpoint ground heights. For
                    // example, startY 64 and endY 72 give 66.0 at step 4. Casting to double first
                    // avoids int overflow in the subtraction.
                    double interpolatedY = startY + ((double) endY - startY)
                            * step / 16.0;
                    RoadCorridorPlanner.Point sample = new RoadCorridorPlanner.Point(x, interpolatedY, z);
                    RoadCorridorPlanner.Surface plannerSurface = new RoadCorridorPlanner.Surface(
                            0, 0, interpolatedY, RoadCorridorPlanner.Segment.SURFACE);
                    // The second point lies one block further along the edge, so the cross-section
                    // is laid across the travel direction. Cells are counted per station, so a
                    // cell swept by several stations counts each time.
                    for (RoadCorridorPlanner.CrossSectionCell cell
                            : RoadCorridorPlanner.rasterizedEndpointCrossSection(
                                    sample,
                                    new RoadCorridorPlanner.Point(
                                            Math.addExact(x, directionX),
                                            interpolatedY,
                                            Math.addExact(z, directionZ)),
                                    policy.corridorLimits().totalWidth())) {
                        budget.addGraph("Edge-terrain swept-cell budget exceeded");
                        RoadCorridorPlanner.Column column = edgeTerrainColumn(
                                cell.x(), cell.z(), domain, corridorDomain, topology, reservations, budget);
                        if (column == null) {
                            unknown = Math.addExact(unknown, 1);
                            continue;
                        }
                        budget.addGraph("Edge-terrain body-write check budget exceeded");
                        // An unwritable body cell counts as unknown but is still scored for fluid
                        // and depth below.
                        if (!topology.mayWriteCell(
                                cell.x(),
                                plannerSurface.bodyY(),
                                cell.z())) {
                            unknown = Math.addExact(unknown, 1);
                        }
                        // A fluidTopY of Integer.MIN_VALUE means the column has no fluid.
                        if (column.fluidTopY() != Integer.MIN_VALUE) {
                            fluid = Math.addExact(fluid, 1);
                        }
                        // Cut is ground above the road body, with one more for a lower slab. Fill
                        // is the body above ground. Only the positive parts add to cutFill.
                        long cut = (long) column.groundY() - plannerSurface.bodyY()
                                + (plannerSurface.isLowerSlab() ? 1L : 0L);
                        long fill = (long) plannerSurface.bodyY() - column.groundY();
                        if (cut > policy.corridorLimits().maxOpenCutDepth()
                                || fill > policy.corridorLimits().maximumSurfaceFillDepth()) {
                            unsafeDepth = Math.addExact(unsafeDepth, 1);
                        }
                        cutFill = Math.addExact(cutFill, Math.addExact(Math.max(0L, cut), Math.max(0L, fill)));
                        lowest = Math.min(lowest, column.groundY());
                        highest = Math.max(highest, column.groundY());
                    }
                }
                // Relief is zero when no swept column was readable.
                risks.put(edge, new EdgeTerrainRisk(
                        unknown, fluid, unsafeDepth,
                        lowest == Integer.MAX_VALUE ? 0L : (long) highest - lowest,
                        cutFill, 1L));
            }
        }
        return Collections.unmodifiableMap(risks);
    }

    private static RoadCorridorPlanner.Column edgeTerrainColumn(
            int x,
            int z,
            EdgeDomain domain,
            CorridorDomain corridor,
            TerraceTerrainSnapshot topology,
            List<PadRect> reservations,
            MutableWork budget) {
        boolean inDomain = false;
        for (CoarseSurfaceSurveyor.Bounds bounds : domain.bounds()) {
            budget.addGraph("Edge-terrain scope budget exceeded");
            if (x >= bounds.minX() && x < bounds.maxXExclusive()
                    && z >= bounds.minZ() && z < bounds.maxZExclusive()) {
                inDomain = true;
                break;
            }
        }
        // A column is unusable when it lies outside every half-open domain bound or outside the
        // corridor, when it touches a pad reservation, or when it cannot be read.
        if (!inDomain || !corridor.containsHorizontal(x, z, budget)
                || intersectsAnyPad(reservations, x, z, 1, budget)
                || !topology.mayReadColumn(x, z)) {
            return null;
        }
        budget.addGraph("Edge-terrain column budget exceeded");
        RoadCorridorPlanner.Column column = topology.column(x, z);
        // Unknown terrain is reported as null, the same as an out-of-scope column.
        return column.feature() == RoadCorridorPlanner.Feature.UNKNOWN ? null : column;
    }

    private static TreeMap<
            TerracedCityRequirementSet.ChunkCell,
            TerracedCityRequirementSet.ChunkCell> spanningTree(
            TerracedCityRequirementSet.ChunkCell anchor,
            Map<TerracedCityRequirementSet.ChunkCell, TreeSet<TerracedCityRequirementSet.ChunkCell>> adjacency,
            Map<CellEdge, EdgeTerrainRisk> edgeTerrainRisks,
            MutableWork budget) {

        TreeMap<
                TerracedCityRequirementSet.ChunkCell,
                TerracedCityRequirementSet.ChunkCell> parents = new TreeMap<>();
        // Cells never reached from the anchor get no entry in parents or cost.
        Map<TerracedCityRequirementSet.ChunkCell, EdgeTerrainRisk> cost = new HashMap<>();
        PriorityQueue<WeightedCell> frontier = new PriorityQueue<>(
                Comparator.comparing(WeightedCell::cost)
                        .thenComparing(WeightedCell::cell));
        EdgeTerrainRisk start = new EdgeTerrainRisk(0, 0, 0, 0, 0, 0);
        parents.put(anchor, null);
        cost.put(anchor, start);
        frontier.add(new WeightedCell(anchor, start));
        while (!frontier.isEmpty()) {
            budget.addGraph("Local spanning-tree work budget exceeded");
            WeightedCell best = frontier.remove();
            TerracedCityRequirementSet.ChunkCell current = best.cell();
            // Stale queue entries are skipped rather than removed. Only the entry matching the
            // recorded best cost is expanded.
            if (!best.cost().equals(cost.get(current))) {
                continue;
            }
            for (TerracedCityRequirementSet.ChunkCell neighbor
                    : adjacency.getOrDefault(current, new TreeSet<>())) {
                budget.addGraph("Local spanning-tree work budget exceeded");
                EdgeTerrainRisk edgeCost = Objects.requireNonNull(
                        edgeTerrainRisks.get(CellEdge.of(current, neighbor)),
                        "Missing edge-terrain preference");
                // Every hint edge adds exactly one to edgeCount, so a tree parent's cost is always
                // strictly below its child's. This keeps Dijkstra's ordering sound and stops the
                // equal-cost re-parenting below from ever forming a cycle.
                require(edgeCost.edgeCount() == 1L,
                        "Hint edge must have positive unit length");
                EdgeTerrainRisk candidate = best.cost().plus(edgeCost);
                EdgeTerrainRisk known = cost.get(neighbor);
                int order = known == null ? -1 : candidate.compareTo(known);
                // An unseen neighbour always takes this branch (order -1).
                if (order < 0) {
                    parents.put(neighbor, current);
                    cost.put(neighbor, candidate);
                    budget.addGraph("Local spanning-tree queue budget exceeded");
                    frontier.add(new WeightedCell(neighbor, candidate));
                } else if (order == 0 && !neighbor.equals(anchor)
                        && CELL_ORDER.compare(current, parents.get(neighbor)) < 0) {
                    // Equal-cost ties prefer the smaller parent cell so the tree is deterministic.
                    parents.put(neighbor, current);
                }
            }
        }
        // Keys are exactly the cells reachable from the anchor. The anchor maps to null.
        return parents;
    }

    /**
     * Components are listed in comparison priority.
     */
    private record EdgeTerrainRisk(
            long scopeOrUnknown,
            long fluid,
            long depthViolations,
            long relief,
            long cutFill,
            long edgeCount)
            implements Comparable<EdgeTerrainRisk> {

        /**
         * Dijkstra needs non-negative costs, so a negative component is rejected here.
         */
        private EdgeTerrainRisk {
            require(scopeOrUnknown >= 0L && fluid >= 0L && depthViolations >= 0L
                    && relief >= 0L && cutFill >= 0L && edgeCount >= 0L,
                    "Negative edge-terrain preference");
        }

        /**
         * An overflow in any component throws instead of wrapping.
         */
        private EdgeTerrainRisk plus(EdgeTerrainRisk other) {
            return new EdgeTerrainRisk(
                    Math.addExact(scopeOrUnknown, other.scopeOrUnknown),
                    Math.addExact(fluid, other.fluid),
                    Math.addExact(depthViolations, other.depthViolations),
                    Math.addExact(relief, other.relief),
                    Math.addExact(cutFill, other.cutFill),
                    Math.addExact(edgeCount, other.edgeCount));
        }

        /** Orders lexicographically: unknown scope, fluid, depth violations, relief, cut/fill, edge count. */
        @Override
        public int compareTo(EdgeTerrainRisk other) {
            int cmp = Long.compare(scopeOrUnknown, other.scopeOrUnknown);
            if (cmp == 0) {
                cmp = Long.compare(fluid, other.fluid);
            }
            if (cmp == 0) {
                cmp = Long.compare(depthViolations, other.depthViolations);
            }
            if (cmp == 0) {
                cmp = Long.compare(relief, other.relief);
            }
            if (cmp == 0) {
                cmp = Long.compare(cutFill, other.cutFill);
            }
            return cmp == 0 ? Long.compare(edgeCount, other.edgeCount) : cmp;
        }
    }

    private record WeightedCell(
            TerracedCityRequirementSet.ChunkCell cell,
            EdgeTerrainRisk cost) {
    }

    /**
     * Compresses degree-two corridor cells into links between named cells,
     * sorted by their ids.
     */
    private static ArrayList<SegmentPath> compressedSegments(
            Map<TerracedCityRequirementSet.ChunkCell, TreeSet<TerracedCityRequirementSet.ChunkCell>> adjacency,
            Set<TerracedCityRequirementSet.ChunkCell> cells,
            Map<TerracedCityRequirementSet.ChunkCell, String> names,
            MutableWork budget) {

        TreeSet<CellEdge> visitedEdges = new TreeSet<>();
        ArrayList<SegmentPath> segments = new ArrayList<>();
        for (TerracedCityRequirementSet.ChunkCell cell : cells) {
            budget.addGraph("Compressed-corridor work budget exceeded");
            for (TerracedCityRequirementSet.ChunkCell initial
                    : adjacency.get(cell)) {
                budget.addGraph("Compressed-corridor work budget exceeded");
                CellEdge initialEdge = CellEdge.of(cell, initial);
                // This skips the start edge of a segment already walked from its other named end.
                // The walk below marks its final edge, so each segment is emitted once.
                if (!visitedEdges.add(initialEdge)) {
                    continue;
                }
                ArrayList<TerracedCityRequirementSet.ChunkCell> path = new ArrayList<>();
                path.add(cell);
                TerracedCityRequirementSet.ChunkCell previous = cell;
                TerracedCityRequirementSet.ChunkCell current = initial;
                while (true) {
                    budget.addGraph("Compressed-corridor work budget exceeded");
                    path.add(current);
                    // The walk stops at the first named cell. A walk can return to its own start
                    // and give a segment whose two ids match.
                    if (cells.contains(current)) {
                        break;
                    }
                    TreeSet<TerracedCityRequirementSet.ChunkCell> neighbors
                            = adjacency.get(current);
                    // An unnamed cell between named ones must have degree two.
                    require(neighbors.size() == 2,
                            "Compressed corridor contains an unnamed junction");
                    // Continue through the neighbour that is not the one just left.
                    TerracedCityRequirementSet.ChunkCell next = neighbors.first().equals(previous)
                            ? neighbors.last()
                            : neighbors.first();
                    // Re-entering a marked edge means an unnamed loop. Without this check, the
                    // walk would never end.
                    require(visitedEdges.add(CellEdge.of(current, next)),
                            "Compressed corridor repeats a tree edge");
                    previous = current;
                    current = next;
                }
                // Every cell in cells must have a name, or the comparison below fails.
                String first = names.get(path.getFirst());
                String second = names.get(path.getLast());
                // Ids are ordered so that firstId <= secondId, and the path is reversed to match.
                if (first.compareTo(second) > 0) {
                    Collections.reverse(path);
                    String swap = first;
                    first = second;
                    second = swap;
                }
                segments.add(new SegmentPath(
                        first, second, List.copyOf(path)));
            }
        }
        // List.sort is stable, so segments with the same id pair keep their discovery order.
        segments.sort(Comparator.comparing(SegmentPath::firstId)
                .thenComparing(SegmentPath::secondId));
        require(segments.size() <= 8192,
                "Compressed local graph exceeds link budget");
        return segments;
    }

    private static boolean turnsAt(
            TerracedCityRequirementSet.ChunkCell cell,
            Set<TerracedCityRequirementSet.ChunkCell> neighbors) {
        // Ends and junctions always count as turns. A degree-two cell counts only when its
        // neighbours are not opposite. For example, (5,5) with (4,5) and (6,5) is straight.
        if (neighbors.size() != 2) {
            return true;
        }
        Iterator<TerracedCityRequirementSet.ChunkCell> iterator = neighbors.iterator();
        TerracedCityRequirementSet.ChunkCell first = iterator.next();
        TerracedCityRequirementSet.ChunkCell second = iterator.next();
        return (first.x() - cell.x() != cell.x() - second.x())
                || (first.z() - cell.z() != cell.z() - second.z());
    }

    private static RoadCorridorPlanner.Point roadNode(
            TerraceTerrainSnapshot topology,
            TerracedCityRequirementSet.ChunkCell cell) {
        int x = chunkCenter(cell.x());
        int z = chunkCenter(cell.z());
        RoadCorridorPlanner.Column column = topology.column(x, z);
        // Road nodes sit at the chunk-centre ground height, and unknown terrain there is rejected.
        require(column.feature() != RoadCorridorPlanner.Feature.UNKNOWN,
                "Exact local road node has unknown terrain");
        return new RoadCorridorPlanner.Point(x, column.groundY(), z);
    }

}
