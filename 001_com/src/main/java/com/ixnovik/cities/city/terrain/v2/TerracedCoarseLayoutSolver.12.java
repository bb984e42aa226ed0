/*
 * Caches terrain and route checks for coarse open-road layout solving so that repeated queries
 * over the same rectangles, paths, anchors and pad sets are answered once per solve. The private
 * key records turn their inputs into immutable, comparable lists so they can act as map keys.
 * OpenRoadChecks is tied to one planning basis and one survey mesh by reference identity, and each
 * query first checks that identity. It also feeds a shared MutableWork counter on hits and misses
 * alike. Plain hash caches stop accepting entries once a policy limit is reached. Access-ordered
 * caches instead evict their least recently used entry. Hit and size counters are read back
 * through small accessors.
 */
package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.materialization.TerracedFootprintReadEnvelope;
import com.ixnovik.cities.city.terrace.model.TerracedCityPlanningBasis;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet.ChunkCell;
import com.ixnovik.cities.city.terrain.v2.CoarseSurfaceSurveyor.Bounds;
import com.ixnovik.cities.city.terrain.v2.SurfaceMesh.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/**
 * Holds the nested cache keys, the route observation record and the per-solve OpenRoadChecks
 * cache.
 */
public final class TerracedCoarseLayoutSolver {

    /// Cache key for a common hub: survey bounds plus sorted occupied pads and internal anchors.
    private record HorizontalHubKey(Bounds surveyBounds, List<BlockRect> occupiedPads,
            List<HorizontalHubAnchor> internalAnchors) {
        /**
         * Sorts both lists so two callers passing the same pads and anchors in different orders
         * share one hub entry; sorting needs BlockRect and HorizontalHubAnchor to be naturally
         * comparable.
         */
        private static HorizontalHubKey of(Bounds bounds, List<BlockRect> occupied,
                List<RoadAccessAnchor> anchors) {
            // Null lists and null pads are rejected with named messages instead of failing later
            // inside a map lookup.
            Objects.requireNonNull(occupied, "common-hub occupied pads");
            Objects.requireNonNull(anchors, "common-hub internal anchors");
            List<BlockRect> sortedPads = occupied.stream()
                    .map(rect -> Objects.requireNonNull(rect, "common-hub occupied pad"))
                    .sorted()
                    .toList();
            List<HorizontalHubAnchor> sortedAnchors = anchors.stream()
                    .map(HorizontalHubAnchor::of)
                    .sorted()
                    .toList();
            return new HorizontalHubKey(
                    Objects.requireNonNull(bounds, "common-hub survey bounds"), sortedPads, sortedAnchors);
        }
    }

    /**
     * Unlike the hub key, the occupied pads are copied in caller order, so the same pads listed in
     * another order form a different key.
     */
    private record HorizontalReachabilityKey(Bounds surveyBounds, List<BlockRect> occupiedPads,
            HorizontalHubAnchor anchor) {
        private static HorizontalReachabilityKey of(Bounds bounds, List<BlockRect> occupied,
                RoadAccessAnchor anchor) {
            return new HorizontalReachabilityKey(
                    Objects.requireNonNull(bounds, "reachability survey bounds"),
                    List.copyOf(Objects.requireNonNull(occupied, "reachability occupied pads")),
                    HorizontalHubAnchor.of(anchor));
        }
    }

    /**
     * Pairs a whole reachability query with one target chunk, so a yes-or-no answer per target can
     * be kept without storing the full reachable set.
     */
    private record TargetReachabilityKey(HorizontalReachabilityKey reachability, ChunkCell target) {}

    private record HorizontalGeometryKey(Bounds surveyBounds, List<BlockRect> boxes) {
        private static HorizontalGeometryKey of(Bounds bounds, List<BlockRect> boxes) {
            return new HorizontalGeometryKey(
                    Objects.requireNonNull(bounds, "geometry survey bounds"),
                    List.copyOf(Objects.requireNonNull(boxes, "route geometry boxes")));
        }
    }

    /**
     * Copying the path in the compact constructor means later edits to the caller's list cannot
     * change a key already stored in a map.
     */
    private record RouteObservationKey(RoadAccessAnchor roadAccess, List<ChunkCell> path, int travelWidth) {
        private RouteObservationKey {
            Objects.requireNonNull(roadAccess, "route-observation access");
            path = List.copyOf(Objects.requireNonNull(path, "route-observation path"));
            // A travel width of zero or less is rejected when the key is built, before any terrain
            // is observed.
            require(travelWidth >= 1, "Route-observation width must be positive");
        }
    }

    private record BoundedRouteKey(Bounds surveyBounds, Bounds routeDomain, ChunkCell start, ChunkCell end,
            HorizontalHubAnchor roadAccess, int readWidth, int neighborOrder, List<BlockRect> occupiedPads) {
        /**
         * There are no explicit null checks here; List.copyOf still throws on a null pad list or a
         * null pad.
         */
        private static BoundedRouteKey of(Bounds surveyBounds, Bounds routeDomain, ChunkCell start,
                ChunkCell end, RoadAccessAnchor access, int readWidth, int neighborOrder,
                List<BlockRect> occupied) {
            return new BoundedRouteKey(surveyBounds, routeDomain, start, end, HorizontalHubAnchor.of(access),
                    readWidth, neighborOrder, List.copyOf(occupied));
        }
    }

    /// Observed terrain profile of a coarse route; an invalid observation carries maximal risk.
    record RouteObservation(CorridorKind kind, int minimumY, int maximumY, int maximumStepBlocks, int waterCells,
            int risk, boolean valid) {
        /**
         * A valid observation needs an ordered Y range and non-negative step, water and risk
         * values. An invalid one must carry exactly Integer.MAX_VALUE risk, so any risk comparison
         * ranks it last.
         */
        RouteObservation {
            Objects.requireNonNull(kind, "observed corridor kind");
            require(valid && minimumY <= maximumY && maximumStepBlocks >= 0
                    && waterCells >= 0 && risk >= 0 || !valid && risk == Integer.MAX_VALUE,
                    "Coarse route observation is invalid");
        }

        private static RouteObservation invalid() {
            // Uses the tunnel-review kind with zeroed heights and counts; only the risk value and
            // the flag mark it as unusable.
            return new RouteObservation(CorridorKind.TUNNEL_REVIEW_REQUIRED, 0, 0, 0, 0, Integer.MAX_VALUE, false);
        }
    }

    /**
     * Per-solve memo of open-road terrain facts, hubs, reachability, geometry and routes, bounded
     * by the basis's terrain optimization limits.
     */
    static final class OpenRoadChecks {
        private final TerracedCityPlanningBasis basis;
        private final SurfaceMesh mesh;
        private final MutableWork work;
        /**
         * Remembers whether a chunk-centred travel surface fits; unlike the other caches,
         * overflowing it throws instead of skipping the store.
         */
        private final Map<ChunkCell, Boolean> nodes = new HashMap<>();
        private final Map<HorizontalHubKey, Optional<ChunkCell>> hubs = new HashMap<>();
        /**
         * The access-order flag makes iteration start at the least recently read entry, which the
         * eviction loops remove first.
         */
        private final LinkedHashMap<HorizontalReachabilityKey, Set<ChunkCell>> reachabilities =
                new LinkedHashMap<>(16, 0.75f, true);
        private final LinkedHashMap<TargetReachabilityKey, Boolean> targetReachabilities =
                new LinkedHashMap<>(16, 0.75f, true);
        private final Map<BlockRect, Boolean> corridorFacts = new HashMap<>();
        private final Map<BlockRect, Boolean> hubCorridorFacts = new HashMap<>();
        private final Map<BlockRect, Boolean> publicCityExitFacts = new HashMap<>();
        private final Map<List<ExactTerrainDerivationIntent.CandidateZone>,
                        Optional<ExactTerrainDerivationIntent.PublicCityExitBaseBudget>>
                publicCityExitBaseBudgets = new HashMap<>();
        private final Map<List<ExactTerrainDerivationIntent.CandidateZone>, String>
                publicCityExitBaseBudgetFailures = new HashMap<>();
        /**
         * Built lazily on first use and then kept as an unmodifiable map for the rest of the
         * solve.
         */
        private Map<ChunkCell, List<Map.Entry<Point, SurfaceMesh.Sample>>>
                publicCityExitRefinementsByChunk;
        private long corridorFactQueries;
        private long corridorFactCacheHits;
        private long corridorFactCellVisits;
        private long reachabilityCacheHits;
        private long targetReachabilityCacheHits;
        private long fastHubSelections;
        /**
         * Running total of set sizes held in reachabilities, kept in step by rememberReachability.
         */
        private long cachedReachabilityCells;
        /**
         * The occupied-pad list that all geometry entries were computed against; a different list
         * clears the geometry cache.
         */
        private List<BlockRect> geometryPadContext;
        private final Map<HorizontalGeometryKey, Boolean> geometry = new HashMap<>();
        private final Map<List<ChunkCell>, Boolean> turnsAndEnds = new HashMap<>();
        private final Map<RouteObservationKey, RouteObservation> routeObservations = new HashMap<>();
        private final LinkedHashMap<BoundedRouteKey, List<ChunkCell>> boundedRoutes =
                new LinkedHashMap<>(16, 0.75f, true);
        private long geometryCacheHits;
        private long hubCorridorFactCacheHits;

        OpenRoadChecks(TerracedCityPlanningBasis basis, SurfaceMesh mesh, MutableWork work) {
            this.basis = basis;
            this.mesh = mesh;
            this.work = work;
        }

        /**
         * Answers from cache when possible; otherwise runs the full terrain scan and records how
         * many terrain cells that scan visited, by diffing the shared work counter before and
         * after.
         */
        boolean corridorFacts(TerracedCityPlanningBasis basis, SurfaceMesh mesh, BlockRect corridor) {
            require(
                    this.basis == basis && this.mesh == mesh,
                    "Coarse corridor-fact cache differs from its solve-local basis or survey mesh");
            // Counted before the cache lookup, so hits also add to the work total.
            work.visit();
            corridorFactQueries = Math.incrementExact(corridorFactQueries);
            Boolean cached = corridorFacts.get(corridor);
            if (cached != null) {
                corridorFactCacheHits = Math.incrementExact(corridorFactCacheHits);
                return cached;
            }
            long previousVisits = work.terrainCellVisits;
            boolean fits = corridorFactsClear(this.basis, this.mesh, corridor, work);
            corridorFactCellVisits = Math.addExact(
                    corridorFactCellVisits, work.terrainCellVisits - previousVisits);
            // Once the cache holds maxColumns rectangles, new results are still returned but no
            // longer stored, and nothing is evicted.
            if (corridorFacts.size()
                    < this.basis.terrainOptimizationPolicy().limits().maxColumns()) {
                corridorFacts.put(corridor, fits);
            }
            return fits;
        }

        /**
         * Passes a corridor only when the coarse facts pass and, if the mesh has refinement-only
         * samples, every such sample inside the rectangle is also usable.
         */
        boolean publicCityExitFacts(
                TerracedCityPlanningBasis basis, SurfaceMesh mesh, BlockRect corridor) {
            require(
                    this.basis == basis && this.mesh == mesh,
                    "Public city-exit cache differs from its solve-local basis or survey mesh");
            work.visit();
            Boolean cached = publicCityExitFacts.get(corridor);
            // Hits here are not counted in any hit counter.
            if (cached != null) return cached;
            boolean fits = corridorFacts(basis, mesh, corridor);
            // Refinement samples are only checked when the coarse facts pass, because a failing
            // corridor is already failing.
            if (fits && this.mesh.dimensions().refinementOnlySampleCount() > 0) {
                checkLoop:
                for (ChunkCell chunk : chunks(corridor)) {
                    for (Map.Entry<Point, SurfaceMesh.Sample> sample :
                            publicCityExitRefinementsByChunk()
                                    .getOrDefault(chunk, List.of())) {
                        Point point = sample.getKey();
                        // Bounds are half-open: a sample at maxXExclusive or maxZExclusive lies
                        // outside and is skipped.
                        if (point.x() < corridor.minX()
                                || point.x() >= corridor.maxXExclusive()
                                || point.z() < corridor.minZ()
                                || point.z() >= corridor.maxZExclusive()) {
                            continue;
                        }
                        work.probePublicCityExitRefinement();
                        if (!usableCorridorFacts(this.basis, sample.getValue().facts())) {
                            fits = false;
                            // One unusable refinement sample is enough, so both loops stop at
                            // once.
                            break checkLoop;
                        }
                    }
                }
            }
            if (publicCityExitFacts.size()
                    < this.basis.terrainOptimizationPolicy().limits().maxColumns()) {
                publicCityExitFacts.put(corridor, fits);
            }
            return fits;
        }

        /**
         * Prepares the base budget once per distinct zone list; a preparation that throws
         * IllegalArgumentException or ArithmeticException is cached as empty, so the same failure
         * is not recomputed.
         */
        Optional<ExactTerrainDerivationIntent.PublicCityExitBaseBudget>
                publicCityExitBaseBudget(
                        TerracedCityPlanningBasis basis,
                        CoarseSurfaceSurveyor.Result surfaceResult,
                        List<ExactTerrainDerivationIntent.CandidateZone> zones,
                        Optional<TerracedFootprintReadEnvelope> exactDraftReadEnvelope) {
            require(
                    this.basis == basis && mesh == surfaceResult.mesh(),
                    "Public city-exit budget cache differs from its solve-local inputs");
            // The copied list is both the cache key and the argument passed on, so the stored key
            // cannot drift from what was evaluated.
            List<ExactTerrainDerivationIntent.CandidateZone> key = List.copyOf(zones);
            Optional<ExactTerrainDerivationIntent.PublicCityExitBaseBudget> cached =
                    publicCityExitBaseBudgets.get(key);
            if (cached == null) {
                try {
                    cached = Optional.of(
                            ExactTerrainDerivationIntent.preparePublicCityExitBaseBudget(
                                    this.basis, surfaceResult, key, exactDraftReadEnvelope));
                } catch (IllegalArgumentException | ArithmeticException e) {
                    cached = Optional.empty();
                    // The failure text is recorded even when the budget cache is full, so
                    // publicCityExitBaseBudgetFailure can still report it.
                    publicCityExitBaseBudgetFailures.put(
                            key, e.getClass().getSimpleName() + ":" + e.getMessage());
                }
                if (publicCityExitBaseBudgets.size()
                        < this.basis.terrainOptimizationPolicy()
                                .limits()
                                .maxEvaluations()) {
                    publicCityExitBaseBudgets.put(key, cached);
                }
            }
            return cached;
        }

        /**
         * Returns the recorded exception class and message for a zone list, or the fixed unknown
         * marker when no failure was recorded for it, including after a success.
         */
        String publicCityExitBaseBudgetFailure(
                List<ExactTerrainDerivationIntent.CandidateZone> zones) {
            return publicCityExitBaseBudgetFailures.getOrDefault(
                    List.copyOf(zones),
                    "UNKNOWN_BASE_BUDGET_FAILURE");
        }

        /**
         * Groups every refinement sample by the 16-block chunk containing it. For example, point
         * (-3, 20) is kept, because -3 is not a multiple of 8, and falls in chunk (-1, 1) through
         * floor division. Point (16, 8) is skipped.
         */
        private Map<ChunkCell, List<Map.Entry<Point, SurfaceMesh.Sample>>>
                publicCityExitRefinementsByChunk() {
            if (publicCityExitRefinementsByChunk != null) return publicCityExitRefinementsByChunk;
            Map<ChunkCell, List<Map.Entry<Point, SurfaceMesh.Sample>>> indexed =
                    new TreeMap<>();
            for (Map.Entry<Point, SurfaceMesh.Sample> entry : mesh.samples().entrySet()) {
                // Charged once per mesh sample, grid points included, and only on the first build.
                work.probePublicCityExitRefinement();
                Point point = entry.getKey();
                if (Math.floorMod(point.x(), 8) == 0
                        && Math.floorMod(point.z(), 8) == 0) {
                    continue;  // Only refinement samples off the coarse 8-block grid are indexed.
                }
                ChunkCell chunk = new ChunkCell(
                        Math.floorDiv(point.x(), 16),
                        Math.floorDiv(point.z(), 16));
                indexed.computeIfAbsent(chunk, ignored -> new ArrayList<>())
                        .add(Map.entry(point, entry.getValue()));
            }
            // Each chunk's list is copied into an immutable list and the map is wrapped as
            // read-only, so callers cannot alter the shared index.
            TreeMap<ChunkCell, List<Map.Entry<Point, SurfaceMesh.Sample>>> frozen =
                    new TreeMap<>();
            indexed.forEach((chunk, entries) -> frozen.put(chunk, List.copyOf(entries)));
            publicCityExitRefinementsByChunk = Collections.unmodifiableMap(frozen);
            return publicCityExitRefinementsByChunk;
        }

        long corridorFactQueries() {
            return corridorFactQueries;
        }

        long corridorFactCacheHits() {
            return corridorFactCacheHits;
        }

        long corridorFactCellVisits() {
            return corridorFactCellVisits;
        }

        int cachedCorridorFactRectangles() {
            return corridorFacts.size();
        }

        int cachedPublicCityExitFactRectangles() {
            return publicCityExitFacts.size();
        }

        int cachedPublicCityExitBaseBudgets() {
            return publicCityExitBaseBudgets.size();
        }

        long reachabilityCacheHits() {
            return reachabilityCacheHits;
        }

        long targetReachabilityCacheHits() {
            return targetReachabilityCacheHits;
        }

        long fastHubSelections() {
            return fastHubSelections;
        }

        int cachedReachabilities() {
            return reachabilities.size();
        }

        long cachedReachabilityCells() {
            return cachedReachabilityCells;
        }

        long geometryCacheHits() {
            return geometryCacheHits;
        }

        int cachedGeometryDecisions() {
            return geometry.size();
        }

        long hubCorridorFactCacheHits() {
            return hubCorridorFactCacheHits;
        }

        int cachedHubCorridorFacts() {
            return hubCorridorFacts.size();
        }

        /**
         * Returns null on a miss; a hit counts and, through access ordering, also marks the entry
         * as recently used.
         */
        private Set<ChunkCell> cachedReachability(HorizontalReachabilityKey key) {
            Set<ChunkCell> cell = reachabilities.get(key);
            if (cell != null) reachabilityCacheHits = Math.incrementExact(reachabilityCacheHits);
            return cell;
        }

        private Boolean cachedTargetReachability(TargetReachabilityKey key) {
            Boolean reachable = targetReachabilities.get(key);
            if (reachable != null) targetReachabilityCacheHits = Math.incrementExact(targetReachabilityCacheHits);
            return reachable;
        }

        /**
         * Budget is the smaller of maxEvaluations and maxPads times beamWidth, computed in long
         * with overflow checks. With 12 pads, beam width 8 and 500 evaluations the cap is 96
         * entries. Least recently used entries are evicted until the new one fits.
         */
        private boolean rememberTargetReachability(TargetReachabilityKey key, boolean reachable) {
            long reachabilityBudget = Math.min(
                    basis.terrainOptimizationPolicy().limits().maxEvaluations(),
                    Math.multiplyExact(
                            (long) basis.terrainOptimizationPolicy().limits().maxPads(),
                            basis.terrainOptimizationPolicy().limits().beamWidth()));
            while (targetReachabilities.size() >= reachabilityBudget) {
                targetReachabilities.remove(targetReachabilities.keySet().iterator().next());
            }
            targetReachabilities.put(key, reachable);
            return reachable;
        }

        private void fastHubSelection() {
            fastHubSelections = Math.incrementExact(fastHubSelections);
        }

        /**
         * Caches a reachable set under two caps: the number of sets and the total cells across all
         * sets.
         */
        private Set<ChunkCell> rememberReachability(
                HorizontalReachabilityKey key,
                Set<ChunkCell> cells
        ) {
            Set<ChunkCell> frozen = Objects.requireNonNull(cells, "horizontal reachability");
            // A single set larger than the column limit is returned uncached and does not trigger
            // any eviction.
            if (frozen.size() > basis.terrainOptimizationPolicy().limits().maxColumns()) {
                return frozen;
            }
            long reachabilityBudget = Math.min(
                    basis.terrainOptimizationPolicy().limits().maxEvaluations(),
                    Math.multiplyExact(
                            (long) basis.terrainOptimizationPolicy().limits().maxPads(),
                            basis.terrainOptimizationPolicy().limits().beamWidth()));
            long cellBudget = basis.terrainOptimizationPolicy().limits().maxColumns();
            // Evicts least recently used sets until both caps allow the new one. With a 100-cell
            // budget, 90 cached cells and a 20-cell set, eviction continues until at most 80 cells
            // remain. Each removal subtracts its set size from the running total.
            while (!reachabilities.isEmpty()
                    && (reachabilities.size() >= reachabilityBudget
                    || cachedReachabilityCells + frozen.size() > cellBudget)) {
                Map.Entry<HorizontalReachabilityKey, Set<ChunkCell>> eldest =
                        reachabilities.entrySet().iterator().next();
                cachedReachabilityCells = Math.subtractExact(
                        cachedReachabilityCells, eldest.getValue().size());
                reachabilities.remove(eldest.getKey());
            }
            if (frozen.size() <= cellBudget) {
                reachabilities.put(key, frozen);
                cachedReachabilityCells = Math.addExact(cachedReachabilityCells, frozen.size());
            }
            return frozen;
        }

        /**
         * The occupied pads are not part of the geometry key; instead the whole cache is reset
         * whenever a different pad list (compared by order-sensitive equals) is passed.
         */
        private Boolean cachedGeometry(
                Bounds bounds,
                List<BlockRect> boxes,
                List<BlockRect> occupied
        ) {
            if (geometryPadContext == null || !geometryPadContext.equals(occupied)) {
                geometry.clear();
                geometryPadContext = List.copyOf(occupied);
            }
            Boolean cached = geometry.get(HorizontalGeometryKey.of(bounds, boxes));
            if (cached != null) geometryCacheHits = Math.incrementExact(geometryCacheHits);
            return cached;
        }

        /**
         * An empty box list never fits. Each box must lie in the survey bounds after growing by
         * the cardinal radius, avoid every occupied pad and have clear hub corridor facts. The
         * first failing box ends the scan.
         */
        private boolean hubGeometryClear(
                TerracedCityPlanningBasis basis,
                SurfaceMesh mesh,
                Bounds bounds,
                List<BlockRect> boxes,
                List<BlockRect> occupied
        ) {
            require(
                    this.basis == basis && this.mesh == mesh,
                    "Hub-geometry cache differs from its solve-local basis or survey mesh");
            Boolean cached = cachedGeometry(bounds, boxes, occupied);
            if (cached != null) return cached;
            boolean fits = !boxes.isEmpty();
            for (BlockRect box : boxes) {
                work.visit();
                if (!bounds.contains(expand(box, this.basis.featurePolicy().cardinalRadiusBlocks()))
                        || intersectsAny(box, occupied, work)
                        || !hubCorridorFacts(basis, mesh, box)) {
                    fits = false;
                    break;
                }
            }
            // Stored under the pad context set by cachedGeometry just above, which must run first
            // for the entry to match the right pads.
            rememberGeometry(bounds, boxes, fits);
            return fits;
        }

        /**
         * Second cache layer over corridorFacts with its own hit counter; a miss here may still be
         * a hit in the corridor-fact cache underneath.
         */
        private boolean hubCorridorFacts(
                TerracedCityPlanningBasis basis,
                SurfaceMesh mesh,
                BlockRect corridor
        ) {
            require(
                    this.basis == basis && this.mesh == mesh,
                    "Hub terrain-fact cache differs from its solve-local basis or survey mesh");
            Boolean cached = hubCorridorFacts.get(corridor);
            if (cached != null) {
                hubCorridorFactCacheHits = Math.incrementExact(hubCorridorFactCacheHits);
                return cached;
            }
            boolean fits = corridorFacts(basis, mesh, corridor);
            if (hubCorridorFacts.size()
                    < this.basis.terrainOptimizationPolicy().limits().maxColumns()) {
                hubCorridorFacts.put(corridor, fits);
            }
            return fits;
        }

        private void rememberGeometry(
                Bounds bounds,
                List<BlockRect> boxes,
                boolean fits
        ) {
            // Stops storing once maxColumns decisions are held; existing decisions stay.
            if (geometry.size() < basis.terrainOptimizationPolicy().limits().maxColumns()) {
                geometry.put(HorizontalGeometryKey.of(bounds, boxes), fits);
            }
        }

        /**
         * Stores empty results too, so a search that found no hub is not repeated; stops storing
         * at maxEvaluations entries.
         */
        private Optional<ChunkCell> rememberHub(
                HorizontalHubKey key,
                Optional<ChunkCell> hub
        ) {
            if (hubs.size()
                    < basis.terrainOptimizationPolicy().limits().maxEvaluations()) {
                hubs.put(key, hub);
            }
            return hub;
        }

        private boolean node(ChunkCell chunk) {
            Boolean cached = nodes.get(chunk);
            if (cached != null) return cached;
            require(
                    nodes.size() < basis.terrainOptimizationPolicy().limits().maxColumns(),
                    "Coarse open-road node cache exceeds pinned column budget");
            // A chunk is a ready node when a corridor box centred on it, at the basis's travel
            // surface width, passes the coarse surface check.
            boolean ready = coarseOpenRoadSurfaceFits(
                    basis, mesh, centeredCorridorBox(
                            chunk,
                            travelSurfaceWidth(basis)), work);
            nodes.put(chunk, ready);
            return ready;
        }

        /**
         * Memoises the terrain profile for an access, path and width; the copied path from the key
         * is what gets observed.
         */
        private RouteObservation routeObservation(
                TerracedCityPlanningBasis basis,
                SurfaceMesh mesh,
                RoadAccessAnchor access,
                List<ChunkCell> chunks,
                int travelWidth
        ) {
            require(
                    this.basis == basis && this.mesh == mesh,
                    "Route-observation cache differs from its solve-local inputs");
            RouteObservationKey key = new RouteObservationKey(access, chunks, travelWidth);
            RouteObservation cached = routeObservations.get(key);
            if (cached != null) return cached;
            RouteObservation observation = observeRoute(
                    this.basis, this.mesh, access, key.path(), travelWidth);
            if (routeObservations.size()
                    < this.basis.terrainOptimizationPolicy().limits().maxEvaluations()) {
                routeObservations.put(key, observation);
            }
            return observation;
        }

        /**
         * Returns null on a miss; a hit refreshes the route's recency for eviction.
         */
        private List<ChunkCell> cachedBoundedRoute(BoundedRouteKey key) {
            return boundedRoutes.get(key);
        }

        private List<ChunkCell> rememberBoundedRoute(
                BoundedRouteKey key,
                List<ChunkCell> path
        ) {
            // Route capacity is maxPads times beamWidth only, without the maxEvaluations bound
            // used by the reachability caches.
            long routeBudget = Math.multiplyExact(
                    (long) basis.terrainOptimizationPolicy().limits().maxPads(),
                    basis.terrainOptimizationPolicy().limits().beamWidth());
            while (boundedRoutes.size() >= routeBudget) {
                boundedRoutes.remove(boundedRoutes.keySet().iterator().next());
            }
            // Both the cache and the caller get the same immutable copy, so callers cannot change
            // a cached route.
            List<ChunkCell> frozen = List.copyOf(path);
            boundedRoutes.put(key, frozen);
            return frozen;
        }

        /**
         * An empty path fails. Otherwise the last chunk and every interior chunk where the path
         * turns must be ready nodes; the first chunk and straight-through chunks are not checked.
         * For path A, B, C, D: D is checked first, then B if A-B-C turns and C if B-C-D turns.
         */
        private boolean turnsAndEnd(List<ChunkCell> path) {
            List<ChunkCell> key = List.copyOf(path);
            Boolean cached = turnsAndEnds.get(key);
            if (cached != null) return cached;
            // The end chunk is checked before the loop, and the loop runs only while the path is
            // still ready, so the first failing node stops further node checks.
            boolean ready = !key.isEmpty() && node(key.getLast());
            for (int index = 1; ready && index + 1 < key.size(); index++) {
                if (isTurn(key.get(index - 1), key.get(index), key.get(index + 1))) {
                    work.visit();
                    if (!node(key.get(index))) ready = false;
                }
            }
            if (turnsAndEnds.size()
                    < basis.terrainOptimizationPolicy().limits().maxEvaluations()) {
                turnsAndEnds.put(key, ready);
            }
            return ready;
        }
    }
}
