/*
 * Runs coarse geometry checks for laying out a terraced city on a grid of 16-block chunk cells,
 * using half-open block rectangles and one overlap predicate. Two spatial indexes put rectangles
 * and candidate zones in buckets by the chunks they cover. When the total bucketed cell count
 * would pass a caller-given limit, they scan linearly instead, and the answers are the same either
 * way. A network check groups open corridor cells into connected components and counts how many
 * inside-city placements can reach the best-served one. Helper methods turn road policy into block
 * widths and measure how far a rectangle lies from a chunk mask.
 */
package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.terrace.model.TerracedCityPlanningBasis;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet.ChunkCell;
import com.ixnovik.cities.city.terrain.v2.CoarseSurfaceSurveyor.Bounds;
import com.ixnovik.cities.city.terrain.v2.ExactTerrainDerivationIntent.CandidateZone;
import java.util.ArrayDeque;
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
import java.util.function.Consumer;

public final class TerracedCoarseLayoutSolver {
    /** Kinds of road corridor. */
    public enum CorridorKind {CONTOUR, SWITCHBACK, TUNNEL_REVIEW_REQUIRED, BRIDGE_REVIEW_REQUIRED}

    /** True when every mesh sample under the rectangle exists and has usable corridor facts. */
    static boolean corridorFactsClear(
            TerracedCityPlanningBasis basis,
            SurfaceMesh mesh,
            BlockRect rect) {
        // Passes a null work object, so the private overload makes no per-sample visit calls.
        return corridorFactsClear(basis, mesh, rect, null);
    }

    private static boolean corridorFactsClear(
            TerracedCityPlanningBasis basis,
            SurfaceMesh mesh,
            BlockRect rect,
            MutableWork work) {
        // Samples lie on an 8-block lattice. The upper limits come from the last block inside the
        // rectangle (the exclusive edge minus 1), not from the exclusive edge itself.
        int minX = alignDown(rect.minX(), 8);
        int minZ = alignDown(rect.minZ(), 8);
        int maxX = alignDown(rect.maxXExclusive() - 1, 8);
        int maxZ = alignDown(rect.maxZExclusive() - 1, 8);
        // The counters are long, so stepping by 8 near Integer.MAX_VALUE cannot wrap and loop
        // forever. They are cast back to int for the mesh lookup.
        for (long x = minX; x <= maxX; x += 8L) {
            for (long z = minZ; z <= maxZ; z += 8L) {
                // The visit is reported before the sample is read, so a failing sample is still
                // counted.
                if (work != null) {
                    work.visit();
                }
                SurfaceMesh.Sample sample = mesh.exactSample((int) x, (int) z).orElse(null);
                // A missing sample fails the same way as unusable facts, and the first failure
                // ends the scan.
                if (sample == null || !usableCorridorFacts(basis, sample.facts())) {
                    return false;
                }
            }
        }
        return true;
    }

    /** True when the candidate overlaps any of the given rectangles. */
    private static boolean intersectsAny(BlockRect candidate, List<BlockRect> bounds) {
        // With no work object, the linear loop in the overload below is used.
        return intersectsAny(candidate, bounds, null);
    }

    static boolean intersectsAny(
            BlockRect candidate,
            List<BlockRect> bounds,
            MutableWork work) {
        // Both arguments are null-checked first, even when the work object will decide the answer.
        Objects.requireNonNull(candidate, "coarse intersection candidate");
        Objects.requireNonNull(bounds, "coarse intersection bounds");
        // When a work object is given, the answer comes entirely from it and the loop below is
        // skipped.
        if (work != null) {
            return work.intersectsAny(candidate, bounds);
        }
        // Returns on the first overlap. An empty list gives false.
        for (BlockRect other : bounds) {
            if (intersects(candidate, other)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Buckets rectangles under every chunk they touch, so a query only compares rectangles that
     * share a chunk with the candidate. Nothing is missed, because overlapping half-open
     * rectangles always share at least one block and therefore a chunk.
     */
    private static final class BlockRectSpatialIndex {
        private final List<BlockRect> all;
        private final Map<ChunkCell, List<BlockRect>> byChunk;
        /**
         * Limits both the summed chunk count of all stored rectangles and the chunk count of a
         * single query. Past either limit, lookups scan the full list.
         */
        private final long maximumIndexedCells;

        private BlockRectSpatialIndex(
                List<BlockRect> bounds,
                long maximumIndexedCells) {
            require(maximumIndexedCells >= 1L, "Coarse rectangle-index cell limit must be positive");
            this.all = List.copyOf(bounds);
            this.maximumIndexedCells = maximumIndexedCells;
            long covered = 0L;
            for (BlockRect rectangle : all) {
                Objects.requireNonNull(rectangle, "coarse indexed rectangle");
                // The sum uses addExact, so overflow throws instead of wrapping to a value under
                // the limit. Example: with a limit of 10, rectangles covering 6 and 5 chunks reach
                // 11, and the map is left empty.
                covered = Math.addExact(covered, coveredChunkCount(rectangle));
                if (covered > maximumIndexedCells) {
                    byChunk = Map.of();
                    return;
                }
            }
            // A rectangle is added to every chunk it covers, so one spanning 6 chunks appears in 6
            // buckets.
            var indexed = new HashMap<ChunkCell, ArrayList<BlockRect>>();
            for (BlockRect rectangle : all) {
                forEachCoveredChunk(rectangle,
                        cell -> indexed.computeIfAbsent(cell, ignored -> new ArrayList<>()).add(rectangle));
            }
            var copy = new HashMap<ChunkCell, List<BlockRect>>();
            indexed.forEach((cell, rectangles) -> copy.put(cell, List.copyOf(rectangles)));
            this.byChunk = Map.copyOf(copy);
        }

        private boolean intersectsAny(BlockRect candidate, MutableWork work) {
            // An empty map with a non-empty list means the constructor skipped indexing. If the
            // list is also empty, the lookup below finds nothing and returns false.
            if (byChunk.isEmpty() && !all.isEmpty()) {
                return linear(candidate, work);
            }
            long covered = coveredChunkCount(candidate);
            // A very large candidate would enumerate more cells than the limit allows, so it is
            // scanned linearly.
            if (covered > maximumIndexedCells) {
                return linear(candidate, work);
            }
            // The TreeSet keeps one copy of a rectangle found in several chunks, using BlockRect's
            // natural order. Each rectangle is therefore tested once, in a fixed order.
            var nearby = new TreeSet<BlockRect>();
            forEachCoveredChunk(
                    candidate,
                    cell -> nearby.addAll(byChunk.getOrDefault(cell, List.of())));
            for (BlockRect other : nearby) {
                work.overlapCheck();
                if (intersects(candidate, other)) {
                    return true;
                }
            }
            return false;
        }

        private boolean linear(BlockRect candidate, MutableWork work) {
            for (BlockRect other : all) {
                work.overlapCheck();
                if (intersects(candidate, other)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Counts chunk columns and rows with floorDiv, which rounds toward negative infinity.
         * Example: minX 10 and maxXExclusive 40 give 2 - 0 + 1 = 3 columns. minZ -5 and
         * maxZExclusive 16 give 0 - (-1) + 1 = 2 rows, so 6 chunks in all.
         */
        private static long coveredChunkCount(BlockRect rectangle) {
            long x = Math.addExact(
                    (long) Math.floorDiv(rectangle.maxXExclusive() - 1, 16)
                            - Math.floorDiv(rectangle.minX(), 16),
                    1L);
            long z = Math.addExact(
                    (long) Math.floorDiv(rectangle.maxZExclusive() - 1, 16)
                            - Math.floorDiv(rectangle.minZ(), 16),
                    1L);
            return Math.multiplyExact(x, z);
        }

        private static void forEachCoveredChunk(
                BlockRect rectangle,
                Consumer<ChunkCell> visitor) {
            // Uses the same inclusive chunk range that coveredChunkCount counts, and visits every
            // z for each x.
            int minX = Math.floorDiv(rectangle.minX(), 16);
            int maxX = Math.floorDiv(rectangle.maxXExclusive() - 1, 16);
            int minZ = Math.floorDiv(rectangle.minZ(), 16);
            int maxZ = Math.floorDiv(rectangle.maxZExclusive() - 1, 16);
            for (long x = minX; x <= maxX; x++) {
                for (long z = minZ; z <= maxZ; z++) {
                    visitor.accept(new ChunkCell(Math.toIntExact(x), Math.toIntExact(z)));
                }
            }
        }
    }

    /**
     * Conservative spatial index over candidate zones.
     *
     * <p>Returned zones keep the input order.
     */
    static final class CandidateZoneSpatialIndex {
        /**
         * Holds every zone paired with its input position. This full list is returned whenever the
         * index is bypassed.
         */
        private final List<IndexedCandidateZone> all;
        private final Map<ChunkCell, List<IndexedCandidateZone>> byChunk;
        private final long maximumIndexedCells;

        CandidateZoneSpatialIndex(
                List<CandidateZone> zones,
                long maximumIndexedCells) {
            require(maximumIndexedCells >= 1L, "Candidate-zone index cell limit must be positive");
            Objects.requireNonNull(zones, "candidate zones");
            this.maximumIndexedCells = maximumIndexedCells;
            var indexed = new ArrayList<IndexedCandidateZone>(zones.size());
            long covered = 0L;
            for (int i = 0; i < zones.size(); i++) {
                CandidateZone zone = Objects.requireNonNull(zones.get(i), "indexed candidate zone");
                // The ordinal i is the zone's position in the input list, and it later restores
                // input order.
                indexed.add(new IndexedCandidateZone(i, zone));
                covered = Math.addExact(
                        covered,
                        BlockRectSpatialIndex.coveredChunkCount(asBlockRect(zone.bounds())));
            }
            // The full list is stored before the limit check, so the bypass path still has every
            // zone.
            this.all = List.copyOf(indexed);
            // Unlike the rectangle index, this constructor adds up the counts of all zones before
            // deciding, so a null zone anywhere is still rejected.
            if (covered > maximumIndexedCells) {
                this.byChunk = Map.of();
                return;
            }
            var grouped = new HashMap<ChunkCell, ArrayList<IndexedCandidateZone>>();
            for (IndexedCandidateZone zone : all) {
                BlockRectSpatialIndex.forEachCoveredChunk(
                        asBlockRect(zone.zone().bounds()),
                        cell -> grouped.computeIfAbsent(cell, ignored -> new ArrayList<>())
                                .add(zone));
            }
            var copy = new HashMap<ChunkCell, List<IndexedCandidateZone>>();
            grouped.forEach((cell, group) -> copy.put(cell, List.copyOf(group)));
            this.byChunk = Map.copyOf(copy);
        }

        List<CandidateZone> intersections(BlockRect rectangle, MutableWork work) {
            var result = new ArrayList<CandidateZone>();
            // nearby returns zones in input order, so the result keeps that order. One overlap
            // check is reported per zone examined.
            for (IndexedCandidateZone zone : nearby(rectangle)) {
                work.overlapCheck();
                if (intersects(rectangle, zone.zone().bounds())) {
                    result.add(zone.zone());
                }
            }
            return List.copyOf(result);
        }

        boolean intersectsAny(BlockRect rectangle, MutableWork work) {
            // Uses the same scan as intersections but stops at the first overlap.
            for (IndexedCandidateZone zone : nearby(rectangle)) {
                work.overlapCheck();
                if (intersects(rectangle, zone.zone().bounds())) {
                    return true;
                }
            }
            return false;
        }

        private List<IndexedCandidateZone> nearby(BlockRect rectangle) {
            Objects.requireNonNull(rectangle, "candidate-zone intersection bounds");
            // Since && binds before ||, the whole list is returned when indexing was skipped or
            // when the query spans more chunks than the limit.
            if (byChunk.isEmpty() && !all.isEmpty()
                    || BlockRectSpatialIndex.coveredChunkCount(rectangle) > maximumIndexedCells) {
                return all;
            }
            // Keying by ordinal drops repeats found in several chunks and yields zones in input
            // order. Example: zone 3 found in two chunks and zone 1 in one come out as 1, 3.
            var nearby = new TreeMap<Integer, IndexedCandidateZone>();
            BlockRectSpatialIndex.forEachCoveredChunk(rectangle, cell -> {
                for (IndexedCandidateZone zone : byChunk.getOrDefault(cell, List.of())) {
                    nearby.put(zone.ordinal(), zone);
                }
            });
            return List.copyOf(nearby.values());
        }

        private record IndexedCandidateZone(int ordinal, CandidateZone zone) {}
    }

    /** True when the block at the centre of the chunk lies inside the bounds. */
    private static boolean chunkCenterInside(ChunkCell cell, Bounds bounds) {
        // Example: chunk (2,-1) has centre block (40,-8). Exact arithmetic throws on overflow, and
        // the maximum edges are exclusive.
        int x = Math.addExact(Math.multiplyExact(cell.x(), 16), 8);
        int z = Math.addExact(Math.multiplyExact(cell.z(), 16), 8);
        return x >= bounds.minX()
                && x < bounds.maxXExclusive()
                && z >= bounds.minZ()
                && z < bounds.maxZExclusive();
    }

    /** Buildings trapped beyond the largest road-connected interior component. */
    private static int geometricNetworkDeficit(TerracedCityPlanningBasis basis, List<Placement> placements) {
        // Only inside-city placements are counted, but every placement becomes an obstacle below.
        List<Placement> inside = placements.stream().filter(Placement::insideCity).toList();
        if (inside.isEmpty()) {
            return 0;
        }
        Bounds core = coreBounds(basis.searchEnvelope());
        int corridorWidth = travelSurfaceWidth(basis);
        List<BlockRect> obstacles = placements.stream().map(Placement::bounds).sorted().toList();
        // Open cells are chunks in the inclusive search envelope whose centred corridor box
        // touches no placement. The TreeSet gives a fixed iteration order, so component numbers
        // can be reproduced.
        TreeSet<ChunkCell> open = new TreeSet<>();
        for (int x = basis.searchEnvelope().minimum().x();
                x <= basis.searchEnvelope().maximum().x();
                x++) {
            for (int z = basis.searchEnvelope().minimum().z();
                    z <= basis.searchEnvelope().maximum().z();
                    z++) {
                ChunkCell cell = new ChunkCell(x, z);
                if (!intersectsAny(centeredCorridorBox(cell, corridorWidth), obstacles)) {
                    open.add(cell);
                }
            }
        }
        // With no open cell no road network exists, so every inside building counts as trapped.
        if (open.isEmpty()) {
            return inside.size();
        }
        Map<ChunkCell, Integer> components = new HashMap<>();
        int componentCount = 0;
        // Flood fill that numbers components from 0. Two open neighbours join only if the segment
        // box between them is also clear, so adjacent open cells can still fall into separate
        // components.
        for (ChunkCell cell : open) {
            if (components.containsKey(cell)) {
                continue;
            }
            int component = componentCount++;
            var frontier = new ArrayDeque<ChunkCell>();
            frontier.add(cell);
            components.put(cell, component);
            while (!frontier.isEmpty()) {
                ChunkCell current = frontier.removeFirst();
                for (int[] offset : neighborOffsets(0)) {
                    ChunkCell next = new ChunkCell(
                            Math.addExact(current.x(), offset[0]),
                            Math.addExact(current.z(), offset[1]));
                    if (open.contains(next)
                            && !components.containsKey(next)
                            && !intersectsAny(
                            corridorSegmentBox(current, next, corridorWidth),
                            obstacles)) {
                        components.put(next, component);
                        frontier.addLast(next);
                    }
                }
            }
        }
        // Records, for each component, how many inside placements reach it.
        int[] touchedComponentCounts = new int[componentCount];
        for (Placement placement : inside) {
            RoadAccessAnchor anchor = placement.roadAccessAnchor(corridorWidth);
            ChunkCell root = anchor.chunk();
            var touched = new TreeSet<Integer>();
            var queue = new ArrayDeque<ChunkCell>();
            var visited = new HashSet<ChunkCell>();
            // The search starts only if the anchor chunk's centre lies in the core bounds and the
            // lot access strip is clear. Otherwise the queue stays empty and the placement reaches
            // no component.
            boolean rootLotStripFree = lotAccessStripBoxes(anchor, corridorWidth, false).stream()
                    .noneMatch(box -> intersectsAny(box, obstacles));
            if (chunkCenterInside(root, core) && rootLotStripFree) {
                queue.add(root);
                visited.add(root);
            }
            while (!queue.isEmpty()) {
                ChunkCell current = queue.removeFirst();
                Integer component = components.get(current);
                // The root also needs clear route geometry from the anchor. Any other cell counts
                // as soon as it belongs to a component.
                boolean geometryFree = current.equals(root)
                        ? routeGeometryBoxes(
                        anchor,
                        List.of(root),
                        corridorWidth,
                        corridorWidth,
                        false).stream().noneMatch(box -> intersectsAny(box, obstacles))
                        : true;
                // Reaching a component records it and stops expansion from that cell, so the
                // search reaches a network without walking through it. A root inside a component
                // whose geometry is blocked keeps expanding instead.
                if (component != null && geometryFree) {
                    touched.add(component);
                    continue;
                }
                for (int[] offset : neighborOffsets(0)) {
                    ChunkCell next = new ChunkCell(
                            Math.addExact(current.x(), offset[0]),
                            Math.addExact(current.z(), offset[1]));
                    // A neighbour qualifies if it is unvisited, its centre lies in the core
                    // bounds, and the route step boxes from the current cell are clear.
                    if (!visited.contains(next)
                            && chunkCenterInside(next, core)
                            && routeStepBoxes(anchor, root, current, next, corridorWidth, corridorWidth, false).stream()
                            .noneMatch(box -> intersectsAny(box, obstacles))) {
                        visited.add(next);
                        queue.addLast(next);
                    }
                }
            }
            // A placement that reaches two components adds one to each.
            for (int component : touched) {
                touchedComponentCounts[component]++;
            }
        }
        int largest = 0;
        for (int count : touchedComponentCounts) {
            largest = Math.max(largest, count);
        }
        // Example: 10 inside buildings, with components reached by 7 and by 2, give a deficit of
        // 10 - 7 = 3.
        return Math.subtractExact(inside.size(), largest);
    }

    /** Secondary road width plus a sidewalk on each side. */
    private static int travelSurfaceWidth(TerracedCityPlanningBasis basis) {
        // Example: road width 5 and sidewalk width 2 give 5 + 2*2 = 9 blocks. Exact arithmetic
        // throws on overflow.
        return Math.addExact(
                basis.cityPolicy().secondaryRoad().roadWidth(),
                Math.multiplyExact(2, basis.cityPolicy().secondaryRoad().sidewalkWidth()));
    }

    /**
     * Travel surface width plus, on each side, the structural margin that the corridor kind needs.
     */
    static int engineeringReadWidth(
            TerracedCityPlanningBasis basis,
            CorridorKind kind) {
        var road = basis.cityPolicy().secondaryRoad();
        // Margin on one side for each kind. Contour adds 1 only when fill limits are enabled.
        // Switchback uses the rounded-up curve radius. Tunnel uses the largest of side mass,
        // portal cut depth and rounded-up portal length. Bridge uses the larger of deck thickness
        // and foundation depth.
        int structureRadius = switch (kind) {
            case CONTOUR -> road.fillLimits().enabled() ? 1 : 0;
            case SWITCHBACK ->
                    checkedCeil(road.minCurveRadius(), "switchback curve radius");
            case TUNNEL_REVIEW_REQUIRED -> Math.max(
                    road.tunnelSideMass(),
                    Math.max(
                            road.maxPortalCutDepth(),
                            checkedCeil(road.maxPortalLength(), "tunnel portal length")));
            case BRIDGE_REVIEW_REQUIRED -> Math.max(
                    road.bridgeDeckThickness(),
                    road.foundationDepth());
        };
        // The margin applies to both sides. Example: travel width 9 and a switchback radius of
        // 6.5, rounded up to 7, give 9 + 14 = 23.
        return Math.addExact(
                travelSurfaceWidth(basis),
                Math.multiplyExact(2, structureRadius));
    }

    /**
     * Rejects NaN, infinities, negative values and values above Integer.MAX_VALUE, putting the
     * name in the message, then rounds up. Example: 6.5 becomes 7 and 6.0 stays 6.
     */
    private static int checkedCeil(double value, String name) {
        require(
                Double.isFinite(value)
                        && value >= 0.0D
                        && value <= Integer.MAX_VALUE,
                name + " is outside the coarse geometry domain");
        return Math.toIntExact((long) StrictMath.ceil(value));
    }

    /** Chunk cells covered by the rectangle, in sorted order. */
    private static Set<ChunkCell> chunks(BlockRect rect) {
        // Covers the same inclusive chunk range as coveredChunkCount, sorted by ChunkCell's
        // natural order.
        TreeSet<ChunkCell> result = new TreeSet<>();
        int minX = Math.floorDiv(rect.minX(), 16);
        int minZ = Math.floorDiv(rect.minZ(), 16);
        int maxX = Math.floorDiv(rect.maxXExclusive() - 1, 16);
        int maxZ = Math.floorDiv(rect.maxZExclusive() - 1, 16);
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                result.add(new ChunkCell(x, z));
            }
        }
        return result;
    }

    /** True when the cells form a single 4-connected group on the chunk grid. */
    private static boolean connected(Set<ChunkCell> cells) {
        // An empty set counts as not connected.
        if (cells.isEmpty()) {
            return false;
        }
        Set<ChunkCell> pending = new HashSet<>(cells);
        ArrayList<ChunkCell> queue = new ArrayList<>();
        ChunkCell first = pending.iterator().next();
        pending.remove(first);
        queue.add(first);
        // The list grows while it is read by index, so it works as a breadth-first queue. A cell
        // leaves pending when it is first reached and is never queued twice. Any cells left in
        // pending were unreachable.
        for (int index = 0; index < queue.size(); index++) {
            ChunkCell current = queue.get(index);
            for (int[] offset : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                ChunkCell next = new ChunkCell(current.x() + offset[0], current.z() + offset[1]);
                if (pending.remove(next)) {
                    queue.add(next);
                }
            }
        }
        return pending.isEmpty();
    }

    /**
     * Chooses the smallest Manhattan distance, computed in long so it cannot overflow, and breaks
     * ties by natural order so the choice is deterministic. An empty set makes orElseThrow throw
     * NoSuchElementException.
     */
    private static ChunkCell nearest(ChunkCell origin, Set<ChunkCell> cells) {
        return cells.stream()
                .min(Comparator.comparingLong(
                        (ChunkCell cell) -> Math.abs((long) origin.x() - cell.x())
                        + Math.abs((long) origin.z() - cell.z()))
                        .thenComparing(Comparator.naturalOrder()))
                .orElseThrow();
    }

    /**
     * Finds the smallest Euclidean gap between the candidate and any mask chunk, rounded up.
     * Example: a candidate covering [0,10) on both axes and chunk (1,1) covering [16,32) give gaps
     * of 6 and 6, hypot 8.49, and a result of 9.
     */
    private static int distanceFromMask(
            BlockRect candidate,
            Set<ChunkCell> didTraderFindUsCityChunks) {
        Objects.requireNonNull(didTraderFindUsCityChunks, "actual city mask");
        require(!didTraderFindUsCityChunks.isEmpty(), "Actual city mask is empty");
        double minimum = Double.POSITIVE_INFINITY;
        for (ChunkCell chunk : didTraderFindUsCityChunks) {
            // Chunk x spans blocks 16x up to 16(x+1), exclusive.
            BlockRect chunkBox = new BlockRect(
                    Math.multiplyExact(chunk.x(), 16),
                    Math.multiplyExact(chunk.z(), 16),
                    Math.multiplyExact(Math.addExact(chunk.x(), 1), 16),
                    Math.multiplyExact(Math.addExact(chunk.z(), 1), 16));
            double deltaX = intervalDistance(
                    candidate.minX(),
                    candidate.maxXExclusive(),
                    chunkBox.minX(),
                    chunkBox.maxXExclusive());
            double deltaZ = intervalDistance(
                    candidate.minZ(),
                    candidate.maxZExclusive(),
                    chunkBox.minZ(),
                    chunkBox.maxZExclusive());
            minimum = Math.min(minimum, StrictMath.hypot(deltaX, deltaZ));
        }
        // Guards the narrowing cast to int after rounding up.
        require(Double.isFinite(minimum) && minimum <= Integer.MAX_VALUE,
                "Trader distance from actual city mask is not finite");
        return (int) StrictMath.ceil(minimum);
    }

    /**
     * Gap between two half-open intervals, 0 when they overlap or touch. Example: [0,10) and
     * [15,20) give 5, while [0,10) and [10,20) give 0. It is computed in long so subtracting
     * extreme ints cannot overflow.
     */
    private static long intervalDistance(
            int leftMin,
            int leftMaxExclusive,
            int rightMin,
            int rightMaxExclusive) {
        if (leftMaxExclusive <= rightMin) {
            return (long) rightMin - leftMaxExclusive;
        }
        if (rightMaxExclusive <= leftMin) {
            return (long) leftMin - rightMaxExclusive;
        }
        return 0L;
    }

    private static boolean intersects(
            BlockRect first,
            BlockRect second) {
        // Rectangles that only share an edge, such as x ranges [0,16) and [16,32), do not
        // intersect.
        return first.minX() < second.maxXExclusive()
                && first.maxXExclusive() > second.minX()
                && first.minZ() < second.maxZExclusive()
                && first.maxZExclusive() > second.minZ();
    }

    private static boolean intersectsMask(
            BlockRect rectangle,
            Set<ChunkCell> didTraderFindUsCityChunks) {
        Objects.requireNonNull(didTraderFindUsCityChunks, "actual city mask");
        // Checks mask chunks one by one and returns on the first overlap. An empty mask gives
        // false.
        for (ChunkCell chunk : didTraderFindUsCityChunks) {
            if (intersects(rectangle, chunkBounds(chunk))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Distance from the trader bounds to the city mask, or -1 when the bounds overlap the mask.
     */
    static int externalTraderBorderDistance(
            BlockRect traderBounds,
            Set<ChunkCell> didTraderFindUsCityChunks) {
        // Overlap returns -1. Otherwise the result comes from distanceFromMask, which gives 0 for
        // bounds that only touch the edge of a chunk box.
        Objects.requireNonNull(traderBounds, "external trader bounds");
        Objects.requireNonNull(didTraderFindUsCityChunks, "city mask");
        require(!didTraderFindUsCityChunks.isEmpty(), "External trader distance has no city mask");
        if (intersectsMask(traderBounds, didTraderFindUsCityChunks)) {
            return -1;
        }
        return distanceFromMask(traderBounds, didTraderFindUsCityChunks);
    }

}
