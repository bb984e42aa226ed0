/*
 * Builds and filters the options for placing an external trader pad, and spreads ranked candidate
 * origins across tasks for the layout search. prepareExternalTrader pairs each origin with each
 * terrain height. It keeps the options whose road access box fits on open surface, ranks them, and
 * caps them. hasRemainingTraderOption, hasExternalOptionForActualMask and
 * hasCompleteExternalBinding then test those prepared options against the placed city pads, the
 * city mask or the terminal finalization precheck. The selection helpers either pick X/Z-diverse
 * origins or split origins into per-task lanes aimed at grid targets held in doubled coordinates.
 */
package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.materialization.TerracedFootprintReadEnvelope;
import com.ixnovik.cities.city.terrace.model.TerracedCityPlanningBasis;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.ToLongFunction;

/** Searches coarse terrace city layouts. */
public final class TerracedCoarseLayoutSolver {

    /**
     * candidateOrigins takes one of these domains; the trader preparation below always passes
     * UNBOUND_EXTERNAL.
     */
    private enum OriginDomain { INTERNAL, BOUND_EXTERNAL, UNBOUND_EXTERNAL }
    /**
     * PUBLIC_SPACE tasks are expanded into one variant per access side in publicAccessVariants;
     * every other kind keeps a single shape.
     */
    private enum TaskKind { BUILDING, PUBLIC_SPACE }

    /** Exterior dimensions of a pad with its rotation and variant key. */
    private record Shape(
            int widthBlocks,
            int depthBlocks,
            int widthTiles,
            int depthTiles,
            CityBuildingMetadataAdapter.Direction rotation,
            String variantKey) {}

    /** A candidate pad position with its shape and deterministic tie-breaker. */
    private record OriginShape(BlockRect bounds, Shape shape, long tieBreaker) {}

    /**
     * One height option for a pad; assess can return several per origin. weightedScore plus the
     * distance to the search center is the main ranking key for trader options, and surfaceY sets
     * the height of the road access anchor.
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

    /** An external trader option that passed the terrain and open-access checks. */
    private record UnboundTraderCandidate(
            Task task,
            OriginShape origin,
            TerrainAssessment terrain,
            PadAccess access,
            BlockRect accessBox) {}

    /**
     * The access point and facing of a pad; primaryRoadFrontage is null when the pad has none.
     */
    private record PadAccess(
            int x,
            int z,
            CityBuildingMetadataAdapter.Direction facing,
            PrimaryRoadFrontage primaryRoadFrontage) {
        /** Uses the primary road frontage when present, otherwise the pad's own access point. */
        private RoadAccessAnchor roadAccessAnchor(BlockRect lotBounds, int padSurfaceY, int travelSurfaceWidth) {
            // When a frontage exists, its side replaces the pad's facing as well as its
            // coordinates.
            return primaryRoadFrontage == null
                    ? lotRoadAccessAnchor(lotBounds, padSurfaceY, x, z, facing, travelSurfaceWidth)
                    : lotRoadAccessAnchor(lotBounds, padSurfaceY, primaryRoadFrontage.x(), primaryRoadFrontage.z(), primaryRoadFrontage.side(), travelSurfaceWidth);
        }
    }

    /**
     * Of this network, hasCompleteExternalBinding reads only cityMask, which it uses to measure
     * the trader's border distance.
     */
    private record PreliminaryNetwork(
            NavigableSet<TerracedCityRequirementSet.ChunkCell> cityMask,
            NavigableSet<TerracedCityRequirementSet.ChunkCell> workMask,
            List<CorridorHint> corridors) {}

    /** Lists terrain-valid external trader options, best first, capped by the origin and height limits. */
    private static List<UnboundTraderCandidate> prepareExternalTrader(
            TerracedCityPlanningBasis basis,
            CoarseSurfaceSurveyor.Result terrain,
            Task trader,
            Optional<TerracedFootprintReadEnvelope> coreReadFootprint,
            MutableWork work) {
        // Only a null Optional is rejected; an empty one is allowed and means no bound read
        // footprint, so the material-based selection below is skipped.
        var readBinding = Objects.requireNonNull(coreReadFootprint, "external core read footprint binding");
        // Origins are drawn from the whole survey bounds.
        var origins = candidateOrigins(basis, terrain, trader, terrain.plan().surveyBounds(), OriginDomain.UNBOUND_EXTERNAL, null, readBinding, work);
        var valid = new ArrayList<UnboundTraderCandidate>();
        var roadWidth = travelSurfaceWidth(basis);
        // Every origin is combined with every height assessment, so one origin can give several
        // candidates that differ only in surfaceY.
        for (var origin : origins) {
            var access = Placement.accessGeometry(trader, origin);
            for (var assessment : assess(basis, terrain.mesh(), origin.bounds(), work)) {
                // The anchor depends on the assessed surface height, so the open-surface check is
                // repeated for each height.
                var anchor = access.roadAccessAnchor(origin.bounds(), assessment.surfaceY(), roadWidth);
                var travelBox = centeredBlockBox(anchor.blockX(), anchor.blockZ(), roadWidth);
                // A failure records the rejection and drops only this height option; other heights
                // of the same origin are still tried.
                if (!coarseOpenRoadSurfaceFits(basis, terrain.mesh(), travelBox, work)) {
                    work.reject(RejectionReason.NO_SAFE_OPEN_ACCESS_SURFACE);
                    continue;
                }
                valid.add(new UnboundTraderCandidate(trader, origin, assessment, access, travelBox));
            }
        }
        // Ranks by terrain score plus distance to the search center; for example, score 40 at
        // distance 10 (total 50) beats score 20 at distance 35 (total 55). addExact throws on
        // overflow instead of wrapping. The tie-breaker, bounds, variant key and surface height
        // then make the order fully deterministic.
        valid.sort(Comparator
                .comparingLong((UnboundTraderCandidate choice) -> Math.addExact(
                        choice.terrain().weightedScore(),
                        distanceToCenter(choice.origin().bounds(), basis.searchCenterChunk())))
                .thenComparingLong(choice -> choice.origin().tieBreaker())
                .thenComparing(choice -> choice.origin().bounds())
                .thenComparing(choice -> choice.origin().shape().variantKey())
                .thenComparingInt(choice -> choice.terrain().surfaceY()));
        // The cap equals the per-pad origin limit times the per-origin height limit, for example 4
        // × 3 = 12 options; multiplyExact throws if the product overflows an int.
        int externalCap = Math.multiplyExact(
                basis.terrainOptimizationPolicy().limits().maxOriginsPerPad(),
                basis.terrainOptimizationPolicy().limits().maxHeightsPerOrigin());
        // With a bound read footprint, pick the capped options by the standalone material check.
        if (readBinding.isPresent() && valid.size() > externalCap) {
            var readFootprint = readBinding.orElseThrow();
            // The predicate tests each option's own pad bounds against the bound read footprint
            // within the survey bounds.
            var diverse = selectMaterialBoundExternalOptions(
                    valid,
                    choice -> standaloneExternalMaterialFits(basis, terrain.plan().surveyBounds(), choice.origin().bounds(), readFootprint),
                    externalCap);
            // The result replaces the ranked list; the trim below still applies if the selection
            // returned more than the cap.
            valid = new ArrayList<>(diverse);
        }
        // Keeps the best-ranked options; for example, 20 valid options with a cap of 12 lose the
        // last 8.
        if (valid.size() > externalCap) valid.subList(externalCap, valid.size()).clear();
        return List.copyOf(valid);
    }

    /** Whether any prepared trader option still fits beside the placed city pads and their road access boxes. */
    private static boolean hasRemainingTraderOption(
            TerracedCityPlanningBasis basis, State state, List<UnboundTraderCandidate> preparedChoices, MutableWork work) {
        // Only pads inside the city count as fixed; placements outside it are ignored here.
        var fixedBounds = state.placements().stream().filter(Placement::insideCity).map(Placement::bounds).toList();
        int roadWidth = travelSurfaceWidth(basis);
        // Road boxes are built the same way as the trader's own access box in
        // prepareExternalTrader: from each inner pad's road access anchor and the road width.
        var reservedRoadsGeometry = state.placements().stream()
                .filter(Placement::insideCity)
                .map(placement -> placement.roadAccessAnchor(roadWidth))
                .map(anchor -> centeredBlockBox(anchor.blockX(), anchor.blockZ(), roadWidth))
                .toList();
        // The check below reads only the option's bounds and access box, so repeated pairs would
        // give the same answer and are skipped.
        var seen = new HashSet<List<BlockRect>>();
        for (var choice : preparedChoices) {
            if (!seen.add(List.of(choice.origin().bounds(), choice.accessBox()))) continue;
            // Stops at the first option that still fits.
            if (externalTraderSpaceRemains(choice.origin().bounds(), choice.accessBox(), basis.searchCenterChunk(), fixedBounds, reservedRoadsGeometry, work)) return true;
        }
        return false;
    }

    /** Whether some prepared option lies within the allowed border distance of the given city mask. */
    private static boolean hasExternalOptionForActualMask(
            TerracedCityPlanningBasis basis,
            List<UnboundTraderCandidate> preparedChoices,
            Set<TerracedCityRequirementSet.ChunkCell> cityMask,
            MutableWork work) {
        // The border distance depends only on the bounds and the mask, so bounds already tested
        // are skipped.
        var seen = new HashSet<BlockRect>();
        for (var choice : preparedChoices) {
            if (!seen.add(choice.origin().bounds())) continue;
            var span = externalTraderBorderDistance(choice.origin().bounds(), cityMask, work);
            // The span must be at least 1 and at most the hard maximum; with a maximum of 48, a
            // span of 30 passes while 0 or 49 fails.
            if (span > 0 && span <= basis.primaryTrader().hardMaximumDistanceFromBorderBlocks()) return true;
        }
        return false;
    }

    /** Whether some prepared option can be placed outside the city and passes the terminal finalization precheck. */
    private static boolean hasCompleteExternalBinding(
            TerracedCityPlanningBasis basis,
            CoarseSurfaceSurveyor.Result terrain,
            State interiorState,
            PreliminaryNetwork network,
            List<UnboundTraderCandidate> preparedChoices,
            MutableWork work,
            OpenRoadChecks roadChecks,
            TerminalFinalization finalization) {
        // Finalization must be non-null even when there are no prepared choices.
        Objects.requireNonNull(finalization, "external binding terminal finalization");
        for (var choice : preparedChoices) {
            // Uses the same border-distance window as hasExternalOptionForActualMask, measured
            // against the preliminary network's city mask.
            var span = externalTraderBorderDistance(choice.origin().bounds(), network.cityMask(), work);
            if (span < 1 || span > basis.primaryTrader().hardMaximumDistanceFromBorderBlocks()) continue;
            var placement = Placement.of(choice.task(), choice.origin(), choice.terrain(), false, span, basis, choice.access());
            // Counts the overlap check in the work budget before it runs.
            work.overlapCheck();
            // && binds tighter than ||, so an overlap always rejects, while blocked pad access is
            // checked only when the production spawn terrace is in use.
            if (overlapsAny(placement.bounds(), interiorState.placements())
                    || usesProductionSpawnTerrace(basis)
                            && blocksRequiredPadAccess(basis, placement, interiorState.placements(), work)) continue;
            // The precheck receives the interior state with this placement added; the first option
            // that passes ends the search with true.
            if (finalization.precheck(interiorState.add(placement))) {
                return true;
            }
        }
        return false;
    }

    /** Checks that a trader pad stays clear of the spawn chunk, the chunks of fixed pads and their road boxes. */
    static boolean externalTraderSpaceRemains(
            BlockRect candidateBounds,
            BlockRect candidateAccessBox,
            TerracedCityRequirementSet.ChunkCell spawn,
            List<BlockRect> fixedCityBlocks,
            List<BlockRect> reservedRoadBlocks,
            MutableWork work) {
        // The spawn chunk is tested first, with the same one-block gap rule as the fixed pads.
        if (!separatedFromFixedCity(candidateBounds, chunkBounds(spawn), work)) return false;
        for (var building : fixedCityBlocks) {
            // Each fixed pad is widened to whole 16-block chunks; a pad spanning X 20 to 37
            // (exclusive) becomes 16 to 48, and floorDiv keeps negatives correct, so minX -5
            // becomes -16.
            if (!separatedFromFixedCity(
                    candidateBounds,
                    new BlockRect(
                            Math.multiplyExact(Math.floorDiv(building.minX(), 16), 16),
                            Math.multiplyExact(Math.floorDiv(building.minZ(), 16), 16),
                            Math.multiplyExact(Math.addExact(Math.floorDiv(building.maxXExclusive() - 1, 16), 1), 16),
                            Math.multiplyExact(Math.addExact(Math.floorDiv(building.maxZExclusive() - 1, 16), 1), 16)),
                    work)) {
                return false;
            }
            work.overlapCheck();
            // The access box is tested against the pad's exact bounds, not the chunk-rounded ones.
            if (intersects(candidateAccessBox, building)) return false;
        }
        // The trader pad itself must not cover any road box reserved for an inner pad.
        for (var road : reservedRoadBlocks) {
            work.overlapCheck();
            if (intersects(road, candidateBounds)) return false;
        }
        return true;
    }

    // True when at least one free block lies between the two rectangles on the X or Z axis.
    private static boolean separatedFromFixedCity(
            BlockRect candidate,
            BlockRect fixedCityChunk,
            MutableWork work) {
        work.overlapCheck();
        // The comparisons are strict, so touching is not enough. For a chunk spanning 16 to 32, a
        // candidate ending (exclusive) at 15 passes but one ending at 16 fails; a candidate
        // starting at 33 passes but one starting at 32 fails.
        return candidate.maxXExclusive() < fixedCityChunk.minX()
                || candidate.minX() > fixedCityChunk.maxXExclusive()
                || candidate.maxZExclusive() < fixedCityChunk.minZ()
                || candidate.minZ() > fixedCityChunk.maxZExclusive();
    }

    /** Expands a public-space origin into one variant per access side; other tasks keep their single shape. */
    private static List<OriginShape> publicAccessVariants(
            TerracedCityPlanningBasis basis, Task task, OriginShape shape) {
        // Non-public tasks are returned unchanged as a single-element list.
        if (task.kind() != TaskKind.PUBLIC_SPACE) return List.of(shape);
        // Sides are ordered by name, so the variant order (EAST, NORTH, SOUTH, WEST) does not
        // depend on the enum's declaration order.
        return Arrays.stream(CityBuildingMetadataAdapter.Direction.values())
                .sorted(Comparator.comparing(Enum::name))
                .map(rotation -> {
                    var normalized = shape.shape();
                    // The side suffix gives each variant its own key and so its own tie-breaker.
                    var variant = normalized.variantKey() + ":access_" + rotation.name();
                    // Block width and depth are kept, the tile sizes are set to zero, and the
                    // rotation field now holds the access side.
                    return new OriginShape(
                            shape.bounds(),
                            new Shape(
                                    normalized.widthBlocks(),
                                    normalized.depthBlocks(),
                                    0,
                                    0,
                                    rotation,
                                    variant),
                            tie(
                                    basis.selectionSeed(),
                                    task.id(),
                                    shape.bounds().minX(),
                                    shape.bounds().minZ(),
                                    variant));
                })
                .toList();
    }

    /** The middle block on the given side of the pad. */
    static SurfaceMesh.Point publicAccessPoint(
            BlockRect bounds,
            CityBuildingMetadataAdapter.Direction side) {
        Objects.requireNonNull(bounds, "public pad bounds");
        Objects.requireNonNull(side, "public access side");
        // Integer division picks the middle block, or the right-hand block of the middle pair; a
        // pad at minX 10 has centerX 12 whether its width is 5 or 4.
        var centerX = Math.addExact(bounds.minX(), bounds.widthBlocks() / 2);
        var centerZ = Math.addExact(bounds.minZ(), bounds.depthBlocks() / 2);
        return switch (side) {
            case NORTH -> new SurfaceMesh.Point(centerX, bounds.minZ());
            // The exclusive maximum minus one is the last block row still inside the pad.
            case SOUTH -> new SurfaceMesh.Point(centerX, Math.subtractExact(bounds.maxZExclusive(), 1));
            case WEST -> new SurfaceMesh.Point(bounds.minX(), centerZ);
            case EAST -> new SurfaceMesh.Point(Math.subtractExact(bounds.maxXExclusive(), 1), centerZ);
        };
    }

    /** Picks up to the limit of origins spread across X/Z. */
    static List<TerracedCityRequirementSet.ChunkCell> selectDiverseOrigins(
            List<TerracedCityRequirementSet.ChunkCell> rankedOrigins, int limit) {
        // Delegates to the generic diverse selection, supplying the chunk coordinates as X and Z.
        return selectDiverseOrigins(rankedOrigins, limit, TerracedCityRequirementSet.ChunkCell::x,
                TerracedCityRequirementSet.ChunkCell::z);
    }

    /** The same X/Z diversity selection for public-space points. */
    static List<SurfaceMesh.Point> selectDiversePublicOrigins(
            List<SurfaceMesh.Point> rankedOrigins, int limit) {
        return selectDiverseOrigins(rankedOrigins, limit, SurfaceMesh.Point::x, SurfaceMesh.Point::z);
    }

    /** Picks origins from the lane of the given task. */
    static List<TerracedCityRequirementSet.ChunkCell> selectTaskLaneOrigins(
            List<TerracedCityRequirementSet.ChunkCell> rankedParcels, int maxOrigins, int taskIndex, int taskCount) {
        return selectTaskLaneOrigins(rankedParcels, maxOrigins, taskIndex, taskCount,
                TerracedCityRequirementSet.ChunkCell::x, TerracedCityRequirementSet.ChunkCell::z);
    }

    /** The same task-lane selection for public-space points. */
    static List<SurfaceMesh.Point> selectTaskLanePublicOrigins(
            List<SurfaceMesh.Point> rankedParcels, int maxOrigins, int taskIndex, int taskCount) {
        return selectTaskLaneOrigins(rankedParcels, maxOrigins, taskIndex, taskCount,
                SurfaceMesh.Point::x, SurfaceMesh.Point::z);
    }

    /** Uses diverse selection when the limit covers every task, task lanes otherwise. */
    static List<TerracedCityRequirementSet.ChunkCell> selectTaskAwareOrigins(
            List<TerracedCityRequirementSet.ChunkCell> rankedParcels,
            int maxOrigins,
            int taskIndex,
            int taskCount) {
        // The taskIndex is ignored on the diverse branch; for example, 6 origins for 4 tasks uses
        // diverse selection, while 2 origins for 5 tasks takes the lane of taskIndex.
        return maxOrigins >= taskCount
                ? selectDiverseOrigins(rankedParcels, maxOrigins)
                : selectTaskLaneOrigins(rankedParcels, maxOrigins, taskIndex, taskCount);
    }

    /** The same task-aware selection for public-space points. */
    static List<SurfaceMesh.Point> selectTaskAwarePublicOrigins(
            List<SurfaceMesh.Point> rankedParcels,
            int maxOrigins,
            int taskIndex,
            int taskCount) {
        return maxOrigins >= taskCount
                ? selectDiversePublicOrigins(rankedParcels, maxOrigins)
                : selectTaskLanePublicOrigins(rankedParcels, maxOrigins, taskIndex, taskCount);
    }

    /**
     * Like the task-aware selection, but within a lane prefers origins with a smaller observed
     * coarse height span. Every origin must have a non-negative span.
     */
    static List<TerracedCityRequirementSet.ChunkCell> selectTerrainAwareOrigins(
            List<TerracedCityRequirementSet.ChunkCell> rankedParcels,
            int maxOrigins,
            int taskIndex,
            int taskCount,
            Map<TerracedCityRequirementSet.ChunkCell, Long> observedCoarseHeightSpans) {
        Objects.requireNonNull(observedCoarseHeightSpans, "observed coarse height spans");
        // Spans are validated before the branch is chosen, even though the diverse branch does not
        // use them.
        rankedParcels.forEach(parcel -> require(
                observedCoarseHeightSpans.containsKey(parcel)
                        && observedCoarseHeightSpans.get(parcel) >= 0L,
                "Missing or invalid observed coarse height span"));
        return maxOrigins >= taskCount
                ? selectDiverseOrigins(rankedParcels, maxOrigins)
                : selectTaskLaneOrigins(
                        rankedParcels,
                        maxOrigins,
                        taskIndex,
                        taskCount,
                        TerracedCityRequirementSet.ChunkCell::x,
                        TerracedCityRequirementSet.ChunkCell::z,
                        observedCoarseHeightSpans::get,
                        true);
    }

    /** The same terrain-aware selection for public-space points. */
    private static List<SurfaceMesh.Point> selectTerrainAwarePublicOrigins(
            List<SurfaceMesh.Point> rankedParcels,
            int maxOrigins,
            int taskIndex,
            int taskCount,
            Map<SurfaceMesh.Point, Long> observedCoarseHeightSpans) {
        // Spans are not validated here, so every point must already have a span in the map when
        // the lane branch runs; the unboxed get needs a present value.
        return maxOrigins >= taskCount
                ? selectDiversePublicOrigins(rankedParcels, maxOrigins)
                : selectTaskLaneOrigins(
                        rankedParcels,
                        maxOrigins,
                        taskIndex,
                        taskCount,
                        SurfaceMesh.Point::x,
                        SurfaceMesh.Point::z,
                        observedCoarseHeightSpans::get,
                        true);
    }

    /**
     * Plain lane selection: terrain awareness is off, and every span reads as 0.
     */
    private static <T> List<T> selectTaskLaneOrigins(
            List<T> rankedParcels,
            int maxOrigins,
            int taskIndex,
            int taskCount,
            ToLongFunction<T> x,
            ToLongFunction<T> z) {
        return selectTaskLaneOrigins(rankedParcels, maxOrigins, taskIndex, taskCount, x, z, parcel -> 0L, false);
    }

    private static <T> List<T> selectTaskLaneOrigins(
            List<T> rankedParcels,
            int maxOrigins,
            int taskIndex,
            int taskCount,
            ToLongFunction<T> x,
            ToLongFunction<T> z,
            ToLongFunction<T> observedCoarseHeightSpan,
            boolean terrainAware) {
        Objects.requireNonNull(rankedParcels, "ranked task-lane origins");
        require(maxOrigins >= 1, "Task-lane origin limit must be positive");
        require(taskCount >= 1 && taskIndex >= 0 && taskIndex < taskCount,
                "Task-lane coordinate is outside the mandatory task closure");
        // Removes duplicates while keeping the first-seen rank order.
        var exactInput = List.copyOf(new LinkedHashSet<>(rankedParcels));
        // When there are few enough origins, all of them are returned, whatever the task index.
        if (exactInput.size() <= maxOrigins) return exactInput;
        // One doubled-coordinate target per task, sorted from the center outward.
        var columns = originLaneTargets(exactInput, taskCount, x, z);
        // The slack is used only in terrain mode; otherwise only the closest origin can win.
        long sameColumnSlack = terrainAware
                ? localTerrainLaneSlack(exactInput, taskCount, x, z)
                : 0L;
        var buckets = new ArrayList<List<T>>(taskCount);
        for (int i = 0; i < taskCount; i++) buckets.add(new ArrayList<>());
        // The available list is shared by all lanes, so each origin ends up in at most one bucket.
        var available = new ArrayList<>(exactInput);
        // Round-robin: each task lane in turn takes the remaining origin closest to its target.
        outer:
        for (int round = 0; round < maxOrigins && !available.isEmpty(); round++) {
            for (int task = 0; task < taskCount; task++) {
                if (available.isEmpty()) break outer;
                var chosen = available.getFirst();
                long bestDistance = originLaneDistance(chosen, columns.get(task), x, z);
                // Finds the nearest origin by Manhattan distance in doubled coordinates; the
                // strict comparison keeps the earlier-ranked origin on ties.
                for (int i = 1; i < available.size(); i++) {
                    var parcel = available.get(i);
                    long distance = originLaneDistance(parcel, columns.get(task), x, z);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        chosen = parcel;
                    }
                }
                if (terrainAware) {
                    // Within the slack of the closest distance, prefer a smaller height span, then a shorter distance.
                    long acceptedDistance = Math.addExact(bestDistance, sameColumnSlack);
                    long bestTerrainSpan = observedCoarseHeightSpan.applyAsLong(chosen);
                    // For example, with a best distance of 4 and a slack of 6, any origin within
                    // 10 qualifies; one with span 2 at distance 9 replaces the chosen origin with
                    // span 5.
                    for (var candidate : available) {
                        long candidateDistance = originLaneDistance(candidate, columns.get(task), x, z);
                        if (candidateDistance > acceptedDistance) continue;
                        long candidateTerrainSpan = observedCoarseHeightSpan.applyAsLong(candidate);
                        if (candidateTerrainSpan < bestTerrainSpan
                                || (candidateTerrainSpan == bestTerrainSpan
                                && candidateDistance < bestDistance)) {
                            chosen = candidate;
                            bestDistance = candidateDistance;
                            bestTerrainSpan = candidateTerrainSpan;
                        }
                    }
                }
                buckets.get(task).add(chosen);
                available.remove(chosen);
            }
        }
        // Only this task's bucket is kept; the other lanes served only to claim their share of
        // origins.
        var selected = buckets.get(taskIndex);
        // Tops the lane up to maxOrigins in rank order with origins not already in it, which may
        // include origins that other lanes took.
        appendDistinct(selected, exactInput, maxOrigins);
        return List.copyOf(selected);
    }

    private static <T> long localTerrainLaneSlack(
            List<T> parcels,
            int taskCount,
            ToLongFunction<T> x,
            ToLongFunction<T> z) {
        // rows is the ceiling of the square root of taskCount, and columns is the ceiling of
        // taskCount divided by rows; 5 tasks give 3 rows and 2 columns.
        int rows = 1;
        while (Math.multiplyExact(rows, rows) < taskCount) rows++;
        int columns = Math.floorDiv(Math.addExact(taskCount, rows - 1), rows);
        long xRange = Math.subtractExact(
                parcels.stream().mapToLong(x).max().orElseThrow(),
                parcels.stream().mapToLong(x).min().orElseThrow());
        long zRange = Math.subtractExact(
                parcels.stream().mapToLong(z).max().orElseThrow(),
                parcels.stream().mapToLong(z).min().orElseThrow());
        // Takes the smaller slice width; with an X range of 30 over 3 rows (10) and a Z range of
        // 12 over 2 columns (6), the slack is 6. It is added to doubled distances, so 6 equals 3
        // undoubled blocks.
        return Math.min(xRange / rows, zRange / columns);
    }

    private static <T> List<OriginLaneTarget> originLaneTargets(
            List<T> parcels,
            int taskCount,
            ToLongFunction<T> x,
            ToLongFunction<T> z) {
        // These lists are never empty here, because they are used only after the size check above
        // exceeds maxOrigins, which is at least 1.
        long minX = parcels.stream().mapToLong(x).min().orElseThrow();
        long maxX = parcels.stream().mapToLong(x).max().orElseThrow();
        long minZ = parcels.stream().mapToLong(z).min().orElseThrow();
        long maxZ = parcels.stream().mapToLong(z).max().orElseThrow();
        int rows = 1;
        while (Math.multiplyExact(rows, rows) < taskCount) rows++;
        int columns = Math.floorDiv(Math.addExact(taskCount, rows - 1), rows);
        var targets = new ArrayList<OriginLaneTarget>(taskCount);
        for (int task = 0; task < taskCount; task++) {
            // Task indices fill the grid row by row within a column; rows split the X range and
            // columns split the Z range.
            int row = Math.floorMod(task, rows);
            int column = Math.floorDiv(task, rows);
            // The doubled center of the row's X slice, which avoids fractions; with minX 0, maxX
            // 30, 3 rows and row 1, this gives 0 + floor(3×30/3) = 30, that is, X 15.
            long targetX = Math.addExact(
                    Math.multiplyExact(minX, 2L),
                    Math.floorDiv(Math.multiplyExact(
                            Math.addExact(Math.multiplyExact(2L, row), 1L),
                            Math.subtractExact(maxX, minX)),
                            rows));
            long targetZ = Math.addExact(
                    Math.multiplyExact(minZ, 2L),
                    Math.floorDiv(Math.multiplyExact(
                            Math.addExact(Math.multiplyExact(2L, column), 1L),
                            Math.subtractExact(maxZ, minZ)),
                            columns));
            targets.add(new OriginLaneTarget(targetX, targetZ));
        }
        // The sum of minimum and maximum is the doubled midpoint, on the same scale as the
        // targets.
        long centroidX = Math.addExact(minX, maxX);
        long centroidZ = Math.addExact(minZ, maxZ);
        // Sorting puts the most central target first, with ties broken by X and then Z; lane
        // indices follow this order, not the grid order.
        targets.sort(Comparator
                .comparingLong((OriginLaneTarget target) -> Math.addExact(
                        Math.abs(Math.subtractExact(target.doubledX(), centroidX)),
                        Math.abs(Math.subtractExact(target.doubledZ(), centroidZ))))
                .thenComparingLong(OriginLaneTarget::doubledX)
                .thenComparingLong(OriginLaneTarget::doubledZ));
        return List.copyOf(targets);
    }

    private static <T> long originLaneDistance(
            T parcel,
            OriginLaneTarget target,
            ToLongFunction<T> x,
            ToLongFunction<T> z) {
        // Parcel coordinates are doubled to match the targets' scale before taking the Manhattan
        // distance.
        return Math.addExact(
                Math.abs(Math.subtractExact(Math.multiplyExact(x.applyAsLong(parcel), 2L), target.doubledX())),
                Math.abs(Math.subtractExact(Math.multiplyExact(z.applyAsLong(parcel), 2L), target.doubledZ())));
    }

    /**
     * Doubled coordinates keep half-block slice centers as exact integers.
     */
    private record OriginLaneTarget(long doubledX, long doubledZ) {}

    /**
     * Keeps the source order, skips items already present with a linear contains, and stops once
     * the target reaches the limit.
     */
    private static <T> void appendDistinct(List<T> target, List<T> source, int limit) {
        for (var item : source) {
            if (target.size() >= limit) return;
            if (!target.contains(item)) target.add(item);
        }
    }
}
