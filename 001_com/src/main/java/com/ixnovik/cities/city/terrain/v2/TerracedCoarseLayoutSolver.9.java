/*
 * Plans a chunk-level road layout for a terraced city and groups building pads into zone clusters.
 * Candidate hub cells in the search envelope are ranked by distance from the search center.
 * Breadth-first searches find which free network cells a road-access anchor can reach, and bounded
 * routes between two chunk cells, while keeping clear of occupied building pads. The searches
 * share one OpenRoadChecks object that counts work and caches results under record keys, so a
 * repeated query with the same survey bounds, pads and anchor reuses the earlier answer. Every
 * search is capped by the policy's maxColumns limit.
 */
package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.terrace.model.TerracedCityPlanningBasis;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class TerracedCoarseLayoutSolver {

    /**
     * One zone pool's building chunks, kept in sorted order with duplicates removed so equal
     * inputs always give equal clusters.
     */
    public record ZoneCluster(String zonePoolId, List<TerracedCityRequirementSet.ChunkCell> chunks) {
        public ZoneCluster {
            // The ID must carry the namespace prefix checked here, so a malformed pool ID fails
            // when the cluster is built.
            require(zonePoolId != null && zonePoolId.startsWith("b7_cities:"), "Zone cluster has an invalid ID");
            // Passing the chunks through a TreeSet sorts them by ChunkCell's natural order and
            // drops repeats before the immutable copy is taken.
            chunks = List.copyOf(new TreeSet<>(Objects.requireNonNull(chunks, "zone chunks")));
            require(!chunks.isEmpty(), "Zone cluster has no building chunks");
        }
    }

    /**
     * Cache key for one anchor's full reachable-cell set. It is shared by reachesFreeNetworkCell
     * and reachableFreeNetworkCells, so an answer from either one serves the other.
     */
    private record HorizontalReachabilityKey(CoarseSurfaceSurveyor.Bounds surveyBounds,
            List<BlockRect> occupiedPads, HorizontalHubAnchor anchor) {
        /**
         * Copies the pad list so a later change to the caller's list cannot alter a key already
         * stored. The anchor is reduced to its HorizontalHubAnchor form, so anchors that map to
         * the same form share one cache entry.
         */
        private static HorizontalReachabilityKey of(CoarseSurfaceSurveyor.Bounds surveyBounds,
                List<BlockRect> occupiedPads, RoadAccessAnchor anchor) {
            return new HorizontalReachabilityKey(Objects.requireNonNull(surveyBounds, "reachability survey bounds"),
                    List.copyOf(Objects.requireNonNull(occupiedPads, "reachability occupied pads")),
                    HorizontalHubAnchor.of(anchor));
        }
    }

    /**
     * Caches a yes or no for one target, used when a search stopped early at that target and so
     * never finished the full reachable set.
     */
    private record TargetReachabilityKey(HorizontalReachabilityKey reachability,
            TerracedCityRequirementSet.ChunkCell target) {}

    /**
     * Holds the route-shaping inputs of boundedRouteUncached (bounds, endpoints, anchor, width,
     * neighbor order and pads), so equal requests return the cached route.
     */
    private record BoundedRouteKey(CoarseSurfaceSurveyor.Bounds surveyBounds,
            CoarseSurfaceSurveyor.Bounds routeDomain, TerracedCityRequirementSet.ChunkCell start,
            TerracedCityRequirementSet.ChunkCell end, HorizontalHubAnchor roadAccess, int readWidth,
            int neighborOrder, List<BlockRect> occupiedPads) {
        private static BoundedRouteKey of(CoarseSurfaceSurveyor.Bounds surveyBounds,
                CoarseSurfaceSurveyor.Bounds routeDomain, TerracedCityRequirementSet.ChunkCell start,
                TerracedCityRequirementSet.ChunkCell end, RoadAccessAnchor anchor, int readWidth,
                int neighborOrder, List<BlockRect> occupiedPads) {
            return new BoundedRouteKey(surveyBounds, routeDomain, start, end, HorizontalHubAnchor.of(anchor),
                    readWidth, neighborOrder, List.copyOf(occupiedPads));
        }
    }

    /**
     * Returns the closest ranked core cell that passes the hub candidate test, or empty when no
     * cell in the envelope qualifies.
     */
    private static Optional<TerracedCityRequirementSet.ChunkCell> highestRankedIntrinsicHub(TerracedCityPlanningBasis basis,
            CoarseSurfaceSurveyor.Result survey, List<BlockRect> occupiedPads, OpenRoadChecks checks) {
        return rankedCoreCells(basis).stream().filter(cell -> intrinsicHubCandidate(basis, survey, occupiedPads, cell, checks)).findFirst();
    }

    /**
     * Lists every cell of the search envelope, both bounds included, sorted by hubRanking.
     */
    private static List<TerracedCityRequirementSet.ChunkCell> rankedCoreCells(TerracedCityPlanningBasis basis) {
        ArrayList<TerracedCityRequirementSet.ChunkCell> cells = new ArrayList<>();
        var envelope = basis.searchEnvelope();
        // The loop counters are long, and Math.toIntExact throws if a coordinate does not fit in
        // an int, rather than letting it wrap.
        for (long x = envelope.minimum().x(); x <= envelope.maximum().x(); x++) {
            for (long z = envelope.minimum().z(); z <= envelope.maximum().z(); z++) {
                cells.add(new TerracedCityRequirementSet.ChunkCell(Math.toIntExact(x), Math.toIntExact(z)));
                // The size is checked after each add, so an oversized envelope fails as soon as it
                // passes maxColumns instead of after the whole grid is built.
                require(cells.size() <= basis.terrainOptimizationPolicy().limits().maxColumns(),
                        "Intrinsic hub candidates exceed the pinned column bound");
            }
        }
        cells.sort(hubRanking(basis));
        return List.copyOf(cells);
    }

    /**
     * Counts one unit of work, then accepts the cell only if a corridor box of travel-surface
     * width centered on it misses every occupied pad, lies inside the survey bounds, and passes
     * checks.node. Because of short-circuiting, the node check only runs when the first two tests
     * pass.
     */
    private static boolean intrinsicHubCandidate(TerracedCityPlanningBasis basis,
            CoarseSurfaceSurveyor.Result survey, List<BlockRect> occupiedPads,
            TerracedCityRequirementSet.ChunkCell cell, OpenRoadChecks checks) {
        int width = travelSurfaceWidth(basis);
        checks.work.visit();
        BlockRect box = centeredCorridorBox(cell, width);
        return !intersectsAny(box, occupiedPads, checks.work)
                && survey.plan().surveyBounds().contains(box.asSurveyBounds())
                && checks.node(cell);
    }

    /**
     * Orders cells by Manhattan distance to the search center chunk, then by natural order. With
     * the center at (0,0), cell (0,1) at distance 1 comes first, and (1,1) and (2,0), both at
     * distance 2, follow in natural order.
     */
    private static Comparator<TerracedCityRequirementSet.ChunkCell> hubRanking(TerracedCityPlanningBasis basis) {
        // The subtraction is done in long so that coordinates near the int limits cannot overflow.
        return Comparator.comparingLong((TerracedCityRequirementSet.ChunkCell cell) -> Math.abs(
                        (long) cell.x() - basis.searchCenterChunk().x())
                + Math.abs((long) cell.z() - basis.searchCenterChunk().z()))
                .thenComparing(Comparator.naturalOrder());
    }

    /**
     * Answers whether the target is a free network cell reachable from the anchor. It checks the
     * full-set cache, then the per-target cache, and only then runs the breadth-first search.
     */
    private static boolean reachesFreeNetworkCell(TerracedCityPlanningBasis basis,
            CoarseSurfaceSurveyor.Result survey, List<BlockRect> occupiedPads, RoadAccessAnchor anchor,
            TerracedCityRequirementSet.ChunkCell target, OpenRoadChecks checks) {
        HorizontalReachabilityKey key = HorizontalReachabilityKey.of(survey.plan().surveyBounds(), occupiedPads, anchor);
        Set<TerracedCityRequirementSet.ChunkCell> cached = checks.cachedReachability(key);
        if (cached != null) return cached.contains(target);
        TargetReachabilityKey targetKey = new TargetReachabilityKey(key, target);
        Boolean cachedTarget = checks.cachedTargetReachability(targetKey);
        if (cachedTarget != null) return cachedTarget;
        // The search is confined to chunks whose centers lie inside the core bounds of the search
        // envelope.
        CoarseSurfaceSurveyor.Bounds coreBounds = coreBounds(basis.searchEnvelope());
        int width = travelSurfaceWidth(basis);
        MutableWork work = checks.work;
        TerracedCityRequirementSet.ChunkCell start = anchor.chunk();
        // An anchor chunk outside the core bounds can reach nothing. Both caches record that, so
        // later queries for any target on this key return at once.
        if (!chunkCenterInside(start, coreBounds)) {
            checks.rememberReachability(key, Set.of());
            return checks.rememberTargetReachability(targetKey, false);
        }
        // If any lot access strip hits a pad, leaves the survey bounds or fails the corridor
        // facts, no cell is reachable, and the empty result is cached for every target.
        for (BlockRect stripBox : lotAccessStripBoxes(anchor, width, false)) {
            work.visit();
            if (intersectsAny(stripBox, occupiedPads, work)
                    || !survey.plan().surveyBounds().contains(stripBox.asSurveyBounds())
                    || !checks.hubCorridorFacts(basis, survey.mesh(), stripBox)) {
                checks.rememberReachability(key, Set.of());
                return checks.rememberTargetReachability(targetKey, false);
            }
        }
        ArrayDeque<TerracedCityRequirementSet.ChunkCell> queue = new ArrayDeque<>();
        Set<TerracedCityRequirementSet.ChunkCell> visited = new HashSet<>();
        TreeSet<TerracedCityRequirementSet.ChunkCell> free = new TreeSet<>();
        queue.add(start);
        visited.add(start);
        while (!queue.isEmpty()) {
            work.visit();
            TerracedCityRequirementSet.ChunkCell cell = queue.removeFirst();
            // Exceeding the column bound throws here, whereas boundedRouteUncached quietly returns
            // an empty route in the same case.
            require(visited.size() <= basis.terrainOptimizationPolicy().limits().maxColumns(),
                    "Coarse target reachability exceeded the pinned column bound");
            BlockRect box = centeredCorridorBox(cell, width);
            // Only the start cell must also pass the anchor's own gate geometry. Other cells were
            // already cleared by the route step that reached them.
            boolean startTerrainSafe = !cell.equals(start)
                    || checks.hubGeometryClear(basis, survey.mesh(), survey.plan().surveyBounds(),
                    routeGeometryBoxes(anchor, List.of(start), width, width, false), occupiedPads);
            if (startTerrainSafe && !intersectsAny(box, occupiedPads, work)
                    && survey.plan().surveyBounds().contains(box.asSurveyBounds()) && checks.node(cell)) {
                // An early hit only stores the per-target answer, because the free set is
                // incomplete at this point and must not enter the full reachability cache.
                if (cell.equals(target)) return checks.rememberTargetReachability(targetKey, true);
                free.add(cell);
            }
            // The search expands from every dequeued cell, even one that is not free, so paths may
            // pass through non-node cells. Only cells that pass the node test are collected as
            // free.
            for (int[] offset : neighborOffsets(0)) {
                TerracedCityRequirementSet.ChunkCell next = new TerracedCityRequirementSet.ChunkCell(
                        Math.addExact(cell.x(), offset[0]), Math.addExact(cell.z(), offset[1]));
                if (!chunkCenterInside(next, coreBounds) || visited.contains(next)) continue;
                work.visit();
                List<BlockRect> routeBoxes = routeStepBoxes(anchor, start, cell, next, width, width, false);
                if (!checks.hubGeometryClear(basis, survey.mesh(), survey.plan().surveyBounds(),
                        routeBoxes, occupiedPads)) {
                    continue;
                }
                // A cell is marked visited only when it is queued after its route step clears, so
                // a step blocked from one side can still be reached later from another neighbor.
                visited.add(next);
                queue.addLast(next);
            }
        }
        // The full free set is cached only after the search runs to completion, and the target was
        // then not found.
        checks.rememberReachability(key, Collections.unmodifiableNavigableSet(free));
        return checks.rememberTargetReachability(targetKey, false);
    }

    /**
     * Runs the same search as reachesFreeNetworkCell without a target and returns every reachable
     * free network cell in sorted order. Failures give an empty set.
     */
    private static Set<TerracedCityRequirementSet.ChunkCell> reachableFreeNetworkCells(TerracedCityPlanningBasis basis,
            CoarseSurfaceSurveyor.Result survey, List<BlockRect> occupiedPads, RoadAccessAnchor anchor,
            OpenRoadChecks checks) {
        HorizontalReachabilityKey reachabilityKey = HorizontalReachabilityKey.of(
                survey.plan().surveyBounds(), occupiedPads, anchor);
        Set<TerracedCityRequirementSet.ChunkCell> cached = checks.cachedReachability(reachabilityKey);
        if (cached != null) return cached;
        CoarseSurfaceSurveyor.Bounds coreBounds = coreBounds(basis.searchEnvelope());
        int width = travelSurfaceWidth(basis);
        MutableWork work = checks.work;
        TerracedCityRequirementSet.ChunkCell start = anchor.chunk();
        if (!chunkCenterInside(start, coreBounds)) {
            return checks.rememberReachability(reachabilityKey, Set.of());
        }
        for (BlockRect stripBox : lotAccessStripBoxes(anchor, width, false)) {
            work.visit();
            if (intersectsAny(stripBox, occupiedPads, work)
                    || !survey.plan().surveyBounds().contains(stripBox.asSurveyBounds())
                    || !checks.hubCorridorFacts(basis, survey.mesh(), stripBox)) {
                return checks.rememberReachability(reachabilityKey, Set.of());
            }
        }
        ArrayDeque<TerracedCityRequirementSet.ChunkCell> queue = new ArrayDeque<>();
        Set<TerracedCityRequirementSet.ChunkCell> visited = new HashSet<>();
        TreeSet<TerracedCityRequirementSet.ChunkCell> free = new TreeSet<>();
        queue.add(start);
        visited.add(start);
        while (!queue.isEmpty()) {
            work.visit();
            TerracedCityRequirementSet.ChunkCell cell = queue.removeFirst();
            require(visited.size() <= basis.terrainOptimizationPolicy().limits().maxColumns(),
                    "Coarse hub reachability exceeded the pinned column bound");
            BlockRect box = centeredCorridorBox(cell, width);
            boolean startTerrainSafe = !cell.equals(start)
                    || checks.hubGeometryClear(basis, survey.mesh(), survey.plan().surveyBounds(),
                    routeGeometryBoxes(anchor, List.of(start), width, width, false), occupiedPads);
            if (startTerrainSafe && !intersectsAny(box, occupiedPads, work)
                    && survey.plan().surveyBounds().contains(box.asSurveyBounds()) && checks.node(cell)) {
                free.add(cell);
            }
            for (int[] offset : neighborOffsets(0)) {
                TerracedCityRequirementSet.ChunkCell next = new TerracedCityRequirementSet.ChunkCell(
                        Math.addExact(cell.x(), offset[0]), Math.addExact(cell.z(), offset[1]));
                if (!chunkCenterInside(next, coreBounds) || visited.contains(next)) continue;
                work.visit();
                List<BlockRect> routeBoxes = routeStepBoxes(anchor, start, cell, next, width, width, false);
                if (!checks.hubGeometryClear(basis, survey.mesh(), survey.plan().surveyBounds(),
                        routeBoxes, occupiedPads)) {
                    continue;
                }
                visited.add(next);
                queue.addLast(next);
            }
        }
        // The stored set is an unmodifiable, sorted view, and the same object is returned to later
        // callers through the shared cache.
        return checks.rememberReachability(reachabilityKey, Collections.unmodifiableNavigableSet(free));
    }

    /**
     * Caching wrapper: returns the stored route for an equal BoundedRouteKey, or computes the
     * route and stores it. An empty route is stored as well.
     */
    private static List<TerracedCityRequirementSet.ChunkCell> boundedRoute(TerracedCityPlanningBasis basis,
            SurfaceMesh mesh, CoarseSurfaceSurveyor.Bounds surveyBounds, CoarseSurfaceSurveyor.Bounds routeDomain,
            TerracedCityRequirementSet.ChunkCell start, TerracedCityRequirementSet.ChunkCell end,
            RoadAccessAnchor anchor, int readWidth, int neighborOrder, List<BlockRect> occupiedPads,
            OpenRoadChecks checks) {
        BoundedRouteKey key = BoundedRouteKey.of(surveyBounds, routeDomain, start, end, anchor, readWidth,
                neighborOrder, occupiedPads);
        List<TerracedCityRequirementSet.ChunkCell> cached = checks.cachedBoundedRoute(key);
        if (cached != null) return cached;
        return checks.rememberBoundedRoute(key, boundedRouteUncached(basis, mesh, surveyBounds, routeDomain,
                start, end, anchor, readWidth, neighborOrder, occupiedPads, checks));
    }

    /**
     * Finds a route from start to end inside the route domain by breadth-first search. It returns
     * the cells in order from start to end, or an empty list when there is no valid route or the
     * search exceeds maxColumns. The anchor's chunk must be the start cell.
     */
    private static List<TerracedCityRequirementSet.ChunkCell> boundedRouteUncached(TerracedCityPlanningBasis basis,
            SurfaceMesh mesh, CoarseSurfaceSurveyor.Bounds surveyBounds, CoarseSurfaceSurveyor.Bounds routeDomain,
            TerracedCityRequirementSet.ChunkCell start, TerracedCityRequirementSet.ChunkCell end,
            RoadAccessAnchor anchor, int readWidth, int neighborOrder, List<BlockRect> occupiedPads,
            OpenRoadChecks checks) {
        require(anchor.chunk().equals(start), "Road-access anchor differs from the bounded route start");
        if (!chunkCenterInside(start, routeDomain) || !chunkCenterInside(end, routeDomain) || !checks.node(end)) return List.of();
        BlockRect endBox = centeredCorridorBox(end, readWidth);
        // A read width wider than the travel surface marks the end as an alternate branch, which
        // changes the geometry boxes built for the access strip and each route step.
        boolean endIsAlternateBranch = readWidth > travelSurfaceWidth(basis);
        if (intersectsAny(endBox, occupiedPads)
                || !surveyBounds.contains(expand(endBox, basis.featurePolicy().cardinalRadiusBlocks()))
                || !corridorFactsClear(basis, mesh, endBox)) return List.of();
        // When start and end are the same cell, an anchor already at the chunk center needs no
        // route and gets an empty list. Otherwise the single-cell route is valid only if the gate
        // junction geometry is clear.
        if (start.equals(end)) {
            if (roadAccessAtChunkCenter(anchor, start)) return List.of();
            List<BlockRect> gateJunction = routeGeometryBoxes(anchor, List.of(start), readWidth,
                    travelSurfaceWidth(basis), endIsAlternateBranch);
            return geometryClear(basis, mesh, surveyBounds, gateJunction, occupiedPads) ? List.of(start) : List.of();
        }
        if (!geometryClear(basis, mesh, surveyBounds,
                lotAccessStripBoxes(anchor, readWidth, endIsAlternateBranch), occupiedPads)) return List.of();
        ArrayDeque<TerracedCityRequirementSet.ChunkCell> queue = new ArrayDeque<>();
        Map<TerracedCityRequirementSet.ChunkCell, TerracedCityRequirementSet.ChunkCell> parents = new HashMap<>();
        queue.add(start);
        // The start maps to itself as a sentinel, which is how reconstructRoute knows where to
        // stop.
        parents.put(start, start);
        long visitedNodes = 0L;
        while (!queue.isEmpty()) {
            TerracedCityRequirementSet.ChunkCell cell = queue.removeFirst();
            visitedNodes = Math.incrementExact(visitedNodes);
            // Only dequeued cells are counted, and running past the column bound gives up with an
            // empty route rather than throwing.
            if (visitedNodes > basis.terrainOptimizationPolicy().limits().maxColumns()) return List.of();
            if (cell.equals(end)) return reconstructRoute(parents, end);
            for (int[] offset : neighborOffsets(neighborOrder)) {
                TerracedCityRequirementSet.ChunkCell next = new TerracedCityRequirementSet.ChunkCell(
                        Math.addExact(cell.x(), offset[0]), Math.addExact(cell.z(), offset[1]));
                // A cell is claimed by the first parent that reaches it. Since the turn rule
                // depends on that parent, the neighbor order decides which route is found when
                // several exist.
                if (parents.containsKey(next) || !chunkCenterInside(next, routeDomain)) continue;
                TerracedCityRequirementSet.ChunkCell parent = parents.get(cell);
                // Turns are only allowed on cells that are valid network nodes.
                if (!cell.equals(start) && isTurn(parent, cell, next) && !checks.node(cell)) continue;
                List<BlockRect> segment = routeStepBoxes(anchor, start, cell, next, readWidth,
                        travelSurfaceWidth(basis), endIsAlternateBranch);
                if (!geometryClear(basis, mesh, surveyBounds, segment, occupiedPads)) continue;
                parents.put(next, cell);
                queue.addLast(next);
            }
        }
        return List.of();
    }

    /**
     * Follows parent links back from end until it reaches the self-mapped start, then reverses the
     * list. For example, parents {S→S, A→S, E→A} give [S, A, E].
     */
    private static List<TerracedCityRequirementSet.ChunkCell> reconstructRoute(
            Map<TerracedCityRequirementSet.ChunkCell, TerracedCityRequirementSet.ChunkCell> parents,
            TerracedCityRequirementSet.ChunkCell end) {
        ArrayList<TerracedCityRequirementSet.ChunkCell> reversed = new ArrayList<>();
        TerracedCityRequirementSet.ChunkCell cursor = end;
        while (true) {
            reversed.add(cursor);
            TerracedCityRequirementSet.ChunkCell parent = parents.get(cursor);
            // A missing parent means the map is not a closed chain back to the start, and the
            // method throws rather than return a partial route.
            require(parent != null, "Bounded route parent closure is incomplete");
            if (parent.equals(cursor)) break;
            cursor = parent;
        }
        Collections.reverse(reversed);
        return List.copyOf(reversed);
    }

    // Cardinal offsets rotated by the given order, so the search order varies deterministically.
    private static int[][] neighborOffsets(int order) {
        int[][] base = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
        int[][] rotated = new int[base.length][2];
        for (int index = 0; index < base.length; index++) {
            // floorMod keeps negative orders valid. Order 1 gives (0,1), (-1,0), (0,-1), (1,0),
            // and order -1 starts from (0,-1).
            rotated[index] = base[Math.floorMod(index + order, base.length)];
        }
        return rotated;
    }

    /**
     * Collects the chunks of all pads by zone pool ID. The TreeMap returns clusters sorted by ID,
     * and chunks shared by pads in the same zone appear only once.
     */
    private static List<ZoneCluster> zoneClusters(List<BuildingPad> buildingPads) {
        TreeMap<String, TreeSet<TerracedCityRequirementSet.ChunkCell>> byZone = new TreeMap<>();
        for (BuildingPad pad : buildingPads) {
            // Each cluster is built from the union of its pads' chunks. The ZoneCluster
            // constructor throws if a pool ID lacks the required prefix or if a zone ends up with
            // no chunks.
            byZone.computeIfAbsent(pad.zonePoolId(), ignored -> new TreeSet<>()).addAll(chunks(pad.bounds()));
        }
        return byZone.entrySet().stream()
                .map(entry -> new ZoneCluster(entry.getKey(), List.copyOf(entry.getValue())))
                .toList();
    }
}
