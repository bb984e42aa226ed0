/*
 * Generates coarse placement candidates for building and public-space tasks on a surveyed terrain
 * mesh, and decides whether a pruned search state may stay in the beam. Origins are enumerated on
 * a stride grid inside the search bounds, filtered by survey halo, by spatial domain and by cached
 * pad facts, then sorted by distance to the search centre chunk. A lane-based pad selection
 * narrows that pool, and each kept origin is expanded into placements over its terrain assessments
 * and public-access variants, keeping only those whose road access surface fits. The shared
 * MutableWork counts enumerated origins and records every rejection reason along the way.
 */
package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.materialization.TerracedFootprintReadEnvelope;
import com.ixnovik.cities.city.terrace.model.TerracedCityPlanningBasis;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Stateless holder of static solver steps; the only mutable data passed between them is the
 * MutableWork tally and the caller-owned collections handed in as arguments.
 */
public final class TerracedCoarseLayoutSolver {

    /**
     * Chooses the enumeration stride, 8 blocks for PUBLIC_SPACE and 16 otherwise, and whether pads
     * are selected by exact block corner or by chunk cell.
     */
    private enum TaskKind {
        BUILDING,
        PUBLIC_SPACE,
    }

    /**
     * Enumeration uses widthBlocks and depthBlocks to size the origin rectangle and to pull back
     * the last origin so the rectangle stays inside the search bounds.
     */
    private record Shape(int widthBlocks, int depthBlocks, int widthTiles, int depthTiles,
            CityBuildingMetadataAdapter.Direction rotation, String variantKey) {}

    /**
     * The tieBreaker comes from tie over the selection seed, task id, origin corner and variant
     * key, and it is the last key when origins are sorted.
     */
    private record OriginShape(BlockRect bounds, Shape shape, long tieBreaker) {}

    /**
     * assess returns a list of these per origin, and each one becomes its own placement candidate,
     * so one origin can yield several candidates.
     */
    private record TerrainAssessment(
            int surfaceY,
            long cutVolume,
            long fillVolume,
            long grossForm,
            long wallArea,
            long wallLength,
            long changedArea,
            long weightedScore) {}

    /**
     * One candidate for an external trader, consumed by the remaining-option and binding checks in
     * admitPrunedState.
     */
    private record UnboundTraderCandidate(
            Task task,
            OriginShape origin,
            TerrainAssessment terrain,
            PadAccess access,
            BlockRect accessBox) {}

    /**
     * cityMask is the mask the remaining external trader candidates are tested against once a
     * state's network has been built.
     */
    private record PreliminaryNetwork(
            NavigableSet<TerracedCityRequirementSet.ChunkCell> cityMask,
            NavigableSet<TerracedCityRequirementSet.ChunkCell> workMask,
            List<CorridorHint> corridors) {}

    /**
     * Keyed by State identity, so two equal but distinct State objects take separate entries; the
     * cache is capped at maximumNetworks.
     */
    private static final class CheckedExternalBases {
        private final TerminalFinalization terminal;
        private final int maximumNetworks;
        private final Map<State, PreliminaryNetwork> networks = new IdentityHashMap<>();

        private CheckedExternalBases(TerminalFinalization terminal, int maximumNetworks) {
            this.terminal = Objects.requireNonNull(terminal, "external base terminal finalization");
            // A zero limit would make full() true from the start, so every remember call would
            // fail.
            require(maximumNetworks > 0, "External checked-base limit must be positive");
            this.maximumNetworks = maximumNetworks;
        }

        private boolean full() {
            return networks.size() >= maximumNetworks;
        }

        private void remember(State state, PreliminaryNetwork network) {
            // Throws once the cap is reached, so the caller must size maximumNetworks to at least
            // the number of states it admits.
            require(!full(), "Checked network cache exceeds beam width");
            // put returns the earlier network for the same State instance; a non-null result means
            // this state was checked twice, and the call fails.
            require(networks.put(Objects.requireNonNull(state, "checked external base"),
                    Objects.requireNonNull(network, "checked external network")) == null,
                    "External base network was checked more than once");
        }
    }

    /**
     * Carries the reason out of selectNetworkHub and preliminaryNetwork; admitPrunedState turns it
     * into a recorded rejection.
     */
    private static final class RejectedLayout extends RuntimeException {
        private final RejectionReason reason;

        private RejectedLayout(RejectionReason reason) {
            this.reason = reason;
        }
    }

    /**
     * Returns false after recording exactly one rejection reason on work. Cheap checks run first,
     * and the network is built only when a checked-base cache is supplied.
     */
    private static boolean admitPrunedState(
            State state,
            MutableWork work,
            TerracedCityPlanningBasis basis,
            CoarseSurfaceSurveyor.Result surface,
            OpenRoadChecks browser,
            List<UnboundTraderCandidate> externalCandidates,
            CheckedExternalBases checkedExternalBases) {
        // The quick feasibility test comes before any network work, so states with no external
        // trader option left are dropped early.
        if (!externalCandidates.isEmpty()
                && !hasRemainingTraderOption(basis, state, externalCandidates, work)) {
            work.reject(RejectionReason.NO_REMAINING_EXTERNAL_TRADER_SPACE);
            return false;
        }
        boolean productionSpawnTerrace = usesProductionSpawnTerrace(basis);
        // The hub probe runs only without a cache and when some placement lies inside the city. On
        // a production spawn terrace it runs only with no external candidates and at most four
        // placements, so a five-placement spawn state skips it.
        if (checkedExternalBases == null
                && (!productionSpawnTerrace
                || (externalCandidates.isEmpty() && state.placements().size() <= 4))
                && state.placements().stream().anyMatch(Placement::insideCity)) {
            try {
                selectNetworkHub(basis, surface,
                        state.placements().stream().map(Placement::bounds).sorted().toList(),
                        state.placements(), browser);
            } catch (RejectedLayout rejected) {
                // Only NO_SAFE_COARSE_HUB prunes the state; any other rejection escapes to the
                // caller.
                if (rejected.reason != RejectionReason.NO_SAFE_COARSE_HUB) {
                    throw rejected;
                }
                work.reject(rejected.reason);
                return false;
            }
        }
        // Without a cache the state is admitted here; the network-based checks below need the
        // cache.
        if (checkedExternalBases == null) {return true;}
        final PreliminaryNetwork network;
        try {
            // Unlike the hub probe, every RejectedLayout reason from building the network prunes
            // the state.
            network = preliminaryNetwork(basis, surface, state.placements(), browser);
        } catch (RejectedLayout rejected) {
            work.reject(rejected.reason);
            return false;
        }
        // Some remaining external trader must still fit against the actual city mask.
        if (!externalCandidates.isEmpty()
                && !hasExternalOptionForActualMask(
                        basis, externalCandidates, network.cityMask(), work)) {
            work.reject(RejectionReason.NO_REMAINING_EXTERNAL_TRADER_SPACE);
            return false;
        }
        // The full binding check uses the cache's terminal finalization and reports the same
        // reason as the mask check.
        if (!externalCandidates.isEmpty()
                && !hasCompleteExternalBinding(basis, surface, state, network,
                        externalCandidates, work, browser, checkedExternalBases.terminal)) {
            work.reject(RejectionReason.NO_REMAINING_EXTERNAL_TRADER_SPACE);
            return false;
        }
        // Recorded only after every check passes, so the cache holds admitted states alone.
        checkedExternalBases.remember(state, network);
        return true;
    }

    /**
     * Builds scored placements for one task: pools origins, keeps its own lane's pads, optionally
     * tops up from other lanes on a spawn terrace, then sorts and caps the list.
     */
    private static List<Placement> candidates(
            TerracedCityPlanningBasis basis,
            CoarseSurfaceSurveyor.Result surface,
            Task task,
            CoarseSurfaceSurveyor.Bounds searchBounds,
            boolean external,
            Set<TerracedCityRequirementSet.ChunkCell> cityMask,
            MutableWork work) {
        // External searches need the city mask for border distance; internal ones keep only
        // origins inside the core bounds.
        OriginDomain originDomain =
                external ? OriginDomain.BOUND_EXTERNAL : OriginDomain.INTERNAL;
        // No footprint binding is passed here, so this set stays empty and only satisfies the
        // pool's contract.
        Set<BlockRect> materialSafeExternals = new HashSet<>();
        List<OriginShape> prefixOrigins = candidateOriginPool(
                basis, surface, task, searchBounds, originDomain, cityMask, Optional.empty(),
                materialSafeExternals, work);
        List<OriginShape> laneOrigins = selectCandidateOrigins(
                basis, task, prefixOrigins, materialSafeExternals, Optional.empty(),
                task.originLane());
        // Counts pads, not placements; the placement cap is derived from it below.
        int requestedOrigins = basis.terrainOptimizationPolicy().limits().maxOriginsPerPad();
        var result = new ArrayList<Placement>();
        var selectedPads = new HashSet<SurfaceMesh.Point>();
        // selectedPads is shared by every append call, so a pad claimed in the own lane is never
        // appended again from another lane.
        int selectedOrigins = appendCandidatePlacements(
                basis, surface, task, laneOrigins, external, cityMask, selectedPads, result, work);
        // The fallback top-up is possible only when there are more lanes than requested pads.
        boolean spawn = usesProductionSpawnTerrace(basis)
                && requestedOrigins < task.originLaneCount();
        if (selectedOrigins < requestedOrigins && spawn) {
            var laneGroups = new ArrayList<List<List<OriginShape>>>();
            // Offsets 1 through count-1 visit every other lane once; with lane 2 of 4 they give
            // lanes 3, 0 and 1, and floorMod keeps the index non-negative.
            for (int offset = 1; offset < task.originLaneCount(); offset++) {
                int lane = Math.floorMod(Math.addExact(task.originLane(), offset),
                        task.originLaneCount());
                laneGroups.add(candidateOriginGroups(selectCandidateOrigins(
                        basis, task, prefixOrigins, materialSafeExternals, Optional.empty(), lane)));
            }
            groupLoop:
            for (int groupIndex = 0; groupIndex < requestedOrigins; groupIndex++) {
                for (var groups : laneGroups) {
                    // Lanes with fewer pads than the current index are skipped.
                    if (groupIndex >= groups.size()) {continue;}
                    selectedOrigins = Math.addExact(selectedOrigins, appendCandidatePlacements(
                            basis, surface, task, groups.get(groupIndex), external, cityMask,
                            selectedPads, result, work));
                    if (selectedOrigins >= requestedOrigins) {break groupLoop;}
                }
            }
        }
        // Lowest base score first; the tie breaker, bounds, variant key and surface Y make the
        // order total, so results are repeatable for a given seed.
        result.sort(Comparator.comparingLong(Placement::baseScore)
                .thenComparingLong(Placement::tieBreaker).thenComparing(Placement::bounds)
                .thenComparing(Placement::variantKey)
                .thenComparingInt(Placement::surfaceY));
        // Placement cap, for example 3 pads times 2 heights gives 6; multiplyExact throws instead
        // of wrapping.
        int heightLimit = Math.multiplyExact(requestedOrigins,
                basis.terrainOptimizationPolicy().limits().maxHeightsPerOrigin());
        // The spawn path keeps one candidate per pad before filling, so the cap cannot be eaten by
        // a single strong pad.
        if (spawn) {return retainFallbackOriginDiversity(result, requestedOrigins, heightLimit);}
        // Outside the spawn path, plain truncation keeps the best heightLimit candidates even if
        // whole pads are dropped.
        if (result.size() > heightLimit) {
            result.subList(heightLimit, result.size()).clear();
        }
        return List.copyOf(result);
    }

    /**
     * Groups origins by minimum corner in first-seen order, so each group is non-empty and keeps
     * the input's order.
     */
    private static List<List<OriginShape>> candidateOriginGroups(
            List<OriginShape> origins) {
        var pads = new LinkedHashMap<SurfaceMesh.Point, ArrayList<OriginShape>>();
        for (var origin : origins) {
            pads.computeIfAbsent(new SurfaceMesh.Point(
                    origin.bounds().minX(), origin.bounds().minZ()),
                    ignored -> new ArrayList<>()).add(origin);
        }
        return pads.values().stream().map(List::copyOf).toList();
    }

    /**
     * First picks the best candidate of each of the first requestedOrigins distinct pads, then
     * fills up to requestedTotal in score order.
     */
    private static List<Placement> retainFallbackOriginDiversity(
            List<Placement> orderedCandidates, int requestedOrigins, int requestedTotal) {
        var representatives = new LinkedHashMap<SurfaceMesh.Point, Placement>();
        for (var candidate : orderedCandidates) {
            var pad = new SurfaceMesh.Point(candidate.bounds().minX(), candidate.bounds().minZ());
            // Later pads are ignored once the quota of pads is met, and putIfAbsent keeps only the
            // first, best-ordered candidate of a pad.
            if (representatives.size() < requestedOrigins || representatives.containsKey(pad)) {
                representatives.putIfAbsent(pad, candidate);
            }
        }
        var retained = new ArrayList<Placement>(requestedTotal);
        retained.addAll(representatives.values());
        // With 2 pads and a total of 4, candidates A(p1), B(p1), C(p2), D(p3) give A and C as
        // representatives, then B and D as fill.
        for (var candidate : orderedCandidates) {
            if (retained.size() >= requestedTotal) {break;}
            if (!retained.contains(candidate)) {retained.add(candidate);}
        }
        // Re-sorting stops the representatives from staying ahead of better-scored fill
        // candidates.
        retained.sort(Comparator.comparingLong(Placement::baseScore)
                .thenComparingLong(Placement::tieBreaker).thenComparing(Placement::bounds)
                .thenComparing(Placement::variantKey).thenComparingInt(Placement::surfaceY));
        return List.copyOf(retained);
    }

    /**
     * Returns the number of newly claimed pads that produced at least one placement, not the
     * number of placements.
     */
    private static int appendCandidatePlacements(
            TerracedCityPlanningBasis basis,
            CoarseSurfaceSurveyor.Result surface,
            Task task,
            List<OriginShape> groupOrigins,
            boolean external,
            Set<TerracedCityRequirementSet.ChunkCell> cityMask,
            Set<SurfaceMesh.Point> selectedPads,
            List<Placement> result,
            MutableWork work) {
        var groups = candidateOriginGroups(groupOrigins);
        int added = 0;
        int travelSurfaceWidth = travelSurfaceWidth(basis);
        for (var originGroup : groups) {
            var representative = originGroup.getFirst();
            var pad = new SurfaceMesh.Point(
                    representative.bounds().minX(), representative.bounds().minZ());
            // A pad is claimed even if it yields no placement, so it is not retried from another
            // lane.
            if (!selectedPads.add(pad)) {continue;}
            int beforeSize = result.size();
            for (var origin : originGroup) {
                var terrainAssessments = assess(
                        basis, surface.mesh(), origin.bounds(), work);
                var padAccesses = publicAccessVariants(basis, task, origin);
                for (var terrain : terrainAssessments) {
                    // Border distance matters only for external candidates; internal ones pass 0.
                    int traderBorderDistanceBlocks = external
                            ? distanceFromMask(origin.bounds(), cityMask) : 0;
                    for (var padAccess : padAccesses) {
                        var candidate = Placement.of(task, padAccess, terrain,
                                !external, traderBorderDistanceBlocks, basis);
                        // Each candidate is checked on a box of travelSurfaceWidth centred on its
                        // road access anchor; a failure drops only that terrain and access pair.
                        var access = candidate.roadAccessAnchor(travelSurfaceWidth);
                        if (!coarseOpenRoadSurfaceFits(
                                basis, surface.mesh(), centeredBlockBox(
                                        access.blockX(), access.blockZ(), travelSurfaceWidth),
                                work)) {
                            work.reject(RejectionReason.NO_SAFE_OPEN_ACCESS_SURFACE);
                            continue;
                        }
                        result.add(candidate);
                    }
                }
            }
            // Counted only if this pad added something, which lets the caller stop its top-up loop
            // accurately.
            if (result.size() > beforeSize) {added++;}
        }
        return added;
    }

    /** The spatial domain from which a coarse origin may be enumerated. */
    private enum OriginDomain {
        /** Origins whose bounds lie inside the search core. */
        INTERNAL,

        /** Origins outside a known city mask, within the trader's border distance. */
        BOUND_EXTERNAL,

        /** Primary-trader origins kept separated from the fixed city centre chunk. */
        UNBOUND_EXTERNAL,
    }

    /**
     * Overload without a footprint binding.
     */
    private static List<OriginShape> candidateOrigins(
            TerracedCityPlanningBasis basis, CoarseSurfaceSurveyor.Result surface,
            Task task, CoarseSurfaceSurveyor.Bounds searchBounds,
            OriginDomain originDomain,
            Set<TerracedCityRequirementSet.ChunkCell> actualCityMask, MutableWork work) {
        return candidateOrigins(basis, surface, task, searchBounds, originDomain,
                actualCityMask, Optional.empty(), work);
    }

    /**
     * Builds the full pool, then keeps the pads chosen for the task's own lane.
     */
    private static List<OriginShape> candidateOrigins(
            TerracedCityPlanningBasis basis, CoarseSurfaceSurveyor.Result surface,
            Task task, CoarseSurfaceSurveyor.Bounds searchBounds,
            OriginDomain originDomain,
            Set<TerracedCityRequirementSet.ChunkCell> actualCityMask,
            Optional<TerracedFootprintReadEnvelope> externalCoreReadFootprint,
            MutableWork work) {
        Set<BlockRect> materialSafeExternals = new HashSet<>();
        // The material-safe set is filled by the pool and then read by the lane selection.
        List<OriginShape> candidates = candidateOriginPool(
                basis, surface, task, searchBounds, originDomain, actualCityMask,
                externalCoreReadFootprint, materialSafeExternals, work);
        return selectCandidateOrigins(basis, task, candidates, materialSafeExternals,
                externalCoreReadFootprint, task.originLane());
    }

    private static List<OriginShape> candidateOriginPool(
            TerracedCityPlanningBasis basis, CoarseSurfaceSurveyor.Result surface,
            Task task, CoarseSurfaceSurveyor.Bounds searchBounds,
            OriginDomain originDomain,
            Set<TerracedCityRequirementSet.ChunkCell> actualCityMask,
            Optional<TerracedFootprintReadEnvelope> externalCoreReadFootprint,
            Set<BlockRect> materialSafeExternals, MutableWork work) {
        // Bound external origins are measured against the actual city mask, so it must be present.
        if (originDomain == OriginDomain.BOUND_EXTERNAL) {
            Objects.requireNonNull(actualCityMask, "actual city mask");
        }
        if (originDomain == OriginDomain.UNBOUND_EXTERNAL) {
            require(task.primaryTrader(),
                    "Unbound option is not PRIMARY_TRADER");
        }
        var externalBinding = Objects.requireNonNull(
                externalCoreReadFootprint, "external core read footprint binding");
        // A footprint binding is accepted only for the unbound primary-trader domain.
        require(externalBinding.isEmpty()
                || originDomain == OriginDomain.UNBOUND_EXTERNAL,
                "Material-bound coarse origin preference is only valid for an unbound PRIMARY_TRADER");
        var shapes = task.shapes();
        var result = new ArrayList<OriginShape>();
        Objects.requireNonNull(materialSafeExternals, "material-safe coarse origins");
        var surfaceFacts = new HashMap<BlockRect, Boolean>();
        // Bounded cache of coarse pad facts per rectangle.
        long factBudget = Math.multiplyExact(
                (long) basis.terrainOptimizationPolicy().limits().maxColumns(), 4);
        // Public spaces use a finer 8-block grid; other tasks step by a chunk-sized 16.
        int stride = task.kind() == TaskKind.PUBLIC_SPACE ? 8 : 16;
        for (Shape shape : shapes) {
            int minX = alignUp(searchBounds.minX(), stride);
            int minZ = alignUp(searchBounds.minZ(), stride);
            // The last origin must leave room for the shape's width or depth before the exclusive
            // maximum.
            int maxX = alignDown(searchBounds.maxXExclusive() - shape.widthBlocks(), stride);
            int maxZ = alignDown(searchBounds.maxZExclusive() - shape.depthBlocks(), stride);
            // Long counters keep ox += stride from overflowing int near the top of the range; the
            // cast is sound because the values never exceed maxX.
            for (long ox = minX; ox <= maxX; ox += stride) {
                for (long oz = minZ; oz <= maxZ; oz += stride) {
                    // Counted before any filter, so the tally includes rejected origins.
                    work.enumerateOrigin();
                    var bounds = new BlockRect(
                            (int) ox, (int) oz,
                            Math.addExact((int) ox, shape.widthBlocks()),
                            Math.addExact((int) oz, shape.depthBlocks()));
                    // The expanded rectangle must lie in the survey, or the feature and retaining
                    // checks would read beyond surveyed data.
                    int requiredSurveyHalo = Math.addExact(
                            basis.featurePolicy().cardinalRadiusBlocks(),
                            retainingEngineeringRadius(basis.cityPolicy().terrain()));
                    if (!surface.plan().surveyBounds().contains(
                            expand(bounds, requiredSurveyHalo))) {
                        work.reject(RejectionReason.MISSING_FEATURE_HALO);
                        continue;
                    }
                    // INTERNAL origins outside the core are skipped without a rejection reason.
                    boolean replayCore = coreBounds(basis.searchEnvelope()).contains(bounds.asSurveyBounds());
                    if (originDomain == OriginDomain.BOUND_EXTERNAL) {
                        // A negative distance means the rectangle straddles the mask; otherwise it
                        // must be 1 to the hard maximum, so with a maximum of 48, distances 0 and
                        // 60 are both rejected.
                        int traderBorderDistance = externalTraderBorderDistance(bounds, actualCityMask);
                        if (traderBorderDistance < 0) {
                            work.reject(RejectionReason.EXTERNAL_TRADER_STRADDLES_CITY);
                            continue;
                        }
                        if (traderBorderDistance < 1
                                || traderBorderDistance
                                        > basis.primaryTrader().hardMaximumDistanceFromBorderBlocks()) {
                            work.reject(RejectionReason.TRADER_BORDER_DISTANCE);
                            continue;
                        }
                    } else if (originDomain == OriginDomain.INTERNAL && !replayCore) {
                        continue;
                    }
                    // Unbound traders must keep clear of the search centre chunk's bounds.
                    if (originDomain == OriginDomain.UNBOUND_EXTERNAL
                            && !separatedFromFixedCity(bounds,
                            chunkBounds(basis.searchCenterChunk()), work)) {
                        work.reject(RejectionReason.EXTERNAL_TRADER_STRADDLES_CITY);
                        continue;
                    }
                    // Rotated or variant shapes with equal block dimensions produce the same
                    // bounds, so their pad facts are reused.
                    Boolean usableFacts = surfaceFacts.get(bounds);
                    if (usableFacts == null) {
                        usableFacts = coarsePadFactsUsable(basis, surface.mesh(), bounds, work);
                        // factBudget is maxColumns times 4, so 1000 columns allow 4000 entries;
                        // bounds past the budget are recomputed each time.
                        if (surfaceFacts.size() < factBudget) {
                            surfaceFacts.put(bounds, usableFacts);
                        }
                    }
                    if (!usableFacts) {continue;}
                    result.add(new OriginShape(bounds, shape,
                            tie(basis.selectionSeed(), task.id(),
                            (int) ox, (int) oz, shape.variantKey())));
                    // Only usable origins are recorded as material-safe, and only when a binding
                    // is present.
                    if (externalBinding.isPresent() && standaloneExternalMaterialFits(
                            basis, surface.plan().surveyBounds(), bounds,
                            externalBinding.orElseThrow())) {
                        materialSafeExternals.add(bounds);
                    }
                }
            }
        }
        // Origins closest to the search centre chunk come first, with bounds, variant key and tie
        // breaker making the order total.
        result.sort(Comparator.comparingLong((OriginShape origin) -> distanceToCenter(
                        origin.bounds(), basis.searchCenterChunk()))
                .thenComparing(origin -> origin.bounds()).thenComparing(origin -> origin.shape().variantKey())
                .thenComparingLong(OriginShape::tieBreaker));
        return List.copyOf(result);
    }

    /** Keeps the pooled origins whose pads are picked for the given origin lane. */
    private static List<OriginShape> selectCandidateOrigins(
            TerracedCityPlanningBasis basis, Task task,
            List<OriginShape> prefixOrigins,
            Set<BlockRect> materialSafeExternals,
            Optional<TerracedFootprintReadEnvelope> externalCoreReadFootprint,
            int originLane) {
        Objects.requireNonNull(prefixOrigins, "coarse origin pool");
        Objects.requireNonNull(materialSafeExternals, "material-safe coarse origins");
        var externalBinding = Objects.requireNonNull(
                externalCoreReadFootprint, "candidate-origin footprint binding");
        // Number of pads a lane keeps.
        int representativePads =
                basis.terrainOptimizationPolicy().limits().maxOriginsPerPad();
        final Set<OriginShape> selectedOrigins;
        // Public-space pads are exact block corners; building pads are chunk cells.
        if (task.kind() == TaskKind.PUBLIC_SPACE) {
            var publicPads = prefixOrigins.stream()
                    .map(origin -> new SurfaceMesh.Point(
                            origin.bounds().minX(), origin.bounds().minZ()))
                    .toList();
            var selectedPads = new HashSet<>(selectTaskAwarePublicOrigins(
                    publicPads, representativePads, originLane, task.originLaneCount()));
            selectedOrigins = prefixOrigins.stream()
                    .filter(origin -> selectedPads.contains(new SurfaceMesh.Point(
                            origin.bounds().minX(), origin.bounds().minZ())))
                    .collect(Collectors.toSet());
        } else {
            // floorDiv maps negative coordinates to the right chunk, so block -1 falls in chunk
            // -1, not 0.
            var externalPads = prefixOrigins.stream()
                    .map(origin -> new TerracedCityRequirementSet.ChunkCell(
                            Math.floorDiv(origin.bounds().minX(), 16),
                            Math.floorDiv(origin.bounds().minZ(), 16)))
                    .toList();
            var materialSafeCells = materialSafeExternals.stream()
                    .map(bounds -> new TerracedCityRequirementSet.ChunkCell(
                            Math.floorDiv(bounds.minX(), 16), Math.floorDiv(bounds.minZ(), 16)))
                    .collect(Collectors.toSet());
            // With a binding, pads are chosen from material-safe cells regardless of lane;
            // otherwise the lane rotation decides.
            var selectedPads = new HashSet<>(externalBinding.isPresent()
                    ? selectMaterialBoundExternalOrigins(
                            externalPads, materialSafeCells, representativePads)
                    : selectTaskAwareOrigins(externalPads,
                            representativePads, originLane, task.originLaneCount()));
            selectedOrigins = prefixOrigins.stream()
                    .filter(origin -> selectedPads.contains(new TerracedCityRequirementSet.ChunkCell(
                            Math.floorDiv(origin.bounds().minX(), 16),
                            Math.floorDiv(origin.bounds().minZ(), 16))))
                    .collect(Collectors.toSet());
        }
        // Filtering the pool again keeps its distance order, which the unordered set loses.
        return prefixOrigins.stream().filter(selectedOrigins::contains).toList();
    }

    /**
     * Overload without a footprint binding.
     */
    private static List<UnboundTraderCandidate> prepareExternalTrader(
            TerracedCityPlanningBasis basis, CoarseSurfaceSurveyor.Result surface,
            Task task, MutableWork work) {
        return prepareExternalTrader(basis, surface, task, Optional.empty(), work);
    }
}
