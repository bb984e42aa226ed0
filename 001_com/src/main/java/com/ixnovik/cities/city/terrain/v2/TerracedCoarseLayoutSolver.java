/*
 * Builds ranked coarse terraced-city layouts from a planning basis, a catalog demand receipt and a
 * coarse surface survey, optionally bound to a material footprint read envelope. The private solve
 * first checks that the inputs agree with each other and with the world pin, then expands demands
 * into pad tasks. It then runs two searches in turn: an internal beam over candidates in the core
 * bounds, then a pass with an external trader. Both searches share one work tracker, one open-road
 * checker and one per-task candidate cache. Each search's complete states become receipts through
 * its own finalization, and those receipts are merged, sorted and numbered into a Result.
 */
package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.materialization.TerracedFootprintReadEnvelope;
import com.ixnovik.cities.city.terrace.TerracedCityPolicy;
import com.ixnovik.cities.city.terrace.model.TerracedCatalogDemandReceipt;
import com.ixnovik.cities.city.terrace.model.TerracedCityPlanningBasis;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;
import com.ixnovik.cities.city.terrace.runtime.publication.TerracedWorldPinIdentity;
import com.ixnovik.cities.city.terrain.TerrainOptimizationPolicy;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Static-only entry point; the private constructor keeps it from being instantiated.
 */
public final class TerracedCoarseLayoutSolver {
    private static final int MAX_PARTIAL_NETWORK_PROOF_PADS = 4;
    /**
     * A PUBLIC_TERRACE minimum whose minimum and maximum width and depth all equal this block
     * count is what usesProductionSpawnTerrace treats as the production spawn terrace.
     */
    private static final int PRODUCTION_SPAWN_TERRACE_EXTENT_BLOCKS = 29;
    /**
     * Receipt identity that restoreLegacyPublicCityExitHint accepts; schema text and revision must
     * both match.
     */
    public static final String LEGACY_NO_PUBLIC_CITY_EXIT_SCHEMA =
            "dtc-cities:terraced-coarse-layout-receipt:v13";
    public static final int LEGACY_NO_PUBLIC_CITY_EXIT_REVISION = 13;

    /**
     * Current receipt schema and revision, paired the same way as the legacy pair above.
     */
    public static final String SCHEMA = "dtc-cities:terraced-coarse-layout-receipt:v14";
    public static final int REVISION = 14;
    private static final String RESULT_SCHEMA = "dtc-cities:terraced-coarse-layout-result:v14";
    static final int MAX_READ_RESERVE_BOXES = 8192;
    static final long MAX_READ_RESERVE_SUBTRACTIONS = 1_000_000L;
    private static final int CHUNK_SIZE = 16;
    private static final int MAX_DIMENSION_VARIANTS = 4;
    private static final int ROUTE_NEIGHBOR_ORDERS = 4;
    private static final int MAX_PARTIAL_PAD_COMPLETION_NODES = 4096;

    private TerracedCoarseLayoutSolver() {
    }

    /**
     * Accepts only the exact legacy schema and revision pair, and then always returns an empty
     * hint. Any other identity, including the current v14 pair, fails the require instead of
     * returning empty.
     */
    public static Optional<PublicCityExitHint> restoreLegacyPublicCityExitHint(
            String schema,
            int revision) {
        require(
                LEGACY_NO_PUBLIC_CITY_EXIT_SCHEMA.equals(schema)
                        && revision == LEGACY_NO_PUBLIC_CITY_EXIT_REVISION,
                "Legacy public-exit restoration requires the exact S2-v13 identity");
        return Optional.empty();
    }

    /**
     * One beam per placement domain, so the ceiling is twice the beam width; for example, a beam
     * width of 64 allows at most 128 complete candidates. The range check keeps the doubling
     * inside int, so multiplyExact cannot throw for accepted widths. Null limits fail with a named
     * null-pointer message.
     */
    public static int maximumCompleteCandidates(TerrainOptimizationPolicy.Limits limits) {
        int beams = Objects.requireNonNull(limits, "coarse candidate limits").beamWidth();
        require(
                beams > 0 && beams <= Integer.MAX_VALUE / 2,
                "Two coarse placement-domain beams exceed the candidate count range");
        return Math.multiplyExact(beams, 2);
    }

    /**
     * Entry point without a material footprint binding; the envelope checks against the world pin
     * are skipped.
     */
    public static Result solve(
            TerracedCityPlanningBasis basis,
            TerracedCatalogDemandReceipt catalogReceipt,
            CoarseSurfaceSurveyor.Result surface) {
        return solve(basis, catalogReceipt, surface, Optional.empty());
    }

    /**
     * Binds a read envelope; a null envelope is rejected here rather than being turned into an
     * empty Optional.
     */
    public static Result solve(
            TerracedCityPlanningBasis basis,
            TerracedCatalogDemandReceipt catalogReceipt,
            CoarseSurfaceSurveyor.Result surface,
            TerracedFootprintReadEnvelope readEnvelope) {
        return solve(
                basis,
                catalogReceipt,
                surface,
                Optional.of(Objects.requireNonNull(readEnvelope, "material footprint read envelope")));
    }

    private static Result solve(
            TerracedCityPlanningBasis basis,
            TerracedCatalogDemandReceipt catalogReceipt,
            CoarseSurfaceSurveyor.Result surface,
            Optional<TerracedFootprintReadEnvelope> materialReadEnvelope) {
        TerracedCityPlanningBasis basisValue = Objects.requireNonNull(basis, "planning basis");
        TerracedCatalogDemandReceipt catalog = Objects.requireNonNull(catalogReceipt, "catalog demand receipt");
        CoarseSurfaceSurveyor.Result surfaceValue = Objects.requireNonNull(surface, "coarse surface survey");
        // The Optional itself must be non-null; an empty Optional means no footprint binding.
        Optional<TerracedFootprintReadEnvelope> readEnvelope = Objects.requireNonNull(
                materialReadEnvelope,
                "core read footprint binding");
        validateInputs(basisValue, catalog, surfaceValue);
        // A bound envelope must carry the same active registry root and material palette root as
        // the planning world pin, or solving stops before any search.
        if (readEnvelope.isPresent()) {
            TerracedFootprintReadEnvelope envelope = readEnvelope.orElseThrow();
            require(
                    envelope.registryRootSha256().equals(
                            basisValue.worldPinIdentity().activeRegistryRootSha256()),
                    "Core read footprint active registry differs from the planning world pin");
            require(
                    envelope.materialPaletteRootSha256().equals(
                            basisValue.worldPinIdentity().materialPaletteRootSha256()),
                    "Core read footprint palette differs from the planning world pin");
        }
        // Taken from the same limits the searches use, so the final receipt-count check matches
        // the beams actually run.
        int maximumComplete = maximumCompleteCandidates(
                basisValue.terrainOptimizationPolicy().limits());
        // A single work tracker spans both passes, so counters, rejections and diagnostics from
        // the internal and the external search accumulate together.
        MutableWork work = new MutableWork(
                basisValue.terrainOptimizationPolicy().limits());
        OpenRoadChecks openRoadChecks = new OpenRoadChecks(
                basisValue,
                surfaceValue.mesh(),
                work);
        List<Task> taskList = tasks(basisValue, catalog);
        // An empty task list or one larger than maxPads is rejected before any candidate is
        // prepared.
        require(!taskList.isEmpty(), "Coarse layout has no mandatory pad tasks");
        require(
                taskList.size() <= basisValue.terrainOptimizationPolicy().limits().maxPads(),
                "Mandatory coarse pads exceed the pinned pad budget");
        // Each pass gets its own finalization object, but both share the same work tracker and
        // open-road checker.
        TerminalFinalization internalFinalization = new TerminalFinalization(
                basisValue,
                catalog,
                surfaceValue,
                readEnvelope,
                work,
                openRoadChecks);
        // Keyed by task id; it is filled by the internal pass and handed unchanged to
        // solveWithExternalTrader.
        TreeMap<String, List<Placement>> candidateCache = new TreeMap<>();
        List<State> internalComplete = solveInternal(
                basisValue,
                surfaceValue,
                taskList,
                work,
                openRoadChecks,
                internalFinalization,
                candidateCache);
        List<UnrankedReceipt> unrankedReceipts = new ArrayList<>();
        // Receipts are only requested when a pass produced at least one complete state.
        if (!internalComplete.isEmpty()) {
            unrankedReceipts.addAll(internalFinalization.receipts(internalComplete));
        }
        TerminalFinalization externalFinalization = new TerminalFinalization(
                basisValue,
                catalog,
                surfaceValue,
                readEnvelope,
                work,
                openRoadChecks);
        List<State> externalComplete = solveWithExternalTrader(
                basisValue,
                surfaceValue,
                taskList,
                readEnvelope,
                work,
                openRoadChecks,
                externalFinalization,
                candidateCache);
        if (!externalComplete.isEmpty()) {
            unrankedReceipts.addAll(externalFinalization.receipts(externalComplete));
        }
        // Fails only when neither pass completed a layout; the message carries the accumulated
        // rejection counts, beam exhaustions and failure diagnostics.
        requireFeasible(
                !internalComplete.isEmpty() || !externalComplete.isEmpty(),
                "No bounded coarse layout satisfies every building, public-space and trader demand: "
                        + work.rejections()
                        + "; beam_exhaustions=" + work.beamExhaustions()
                        + "; failure_diagnostics=" + work.failureDiagnostics());
        // Separate failure for the case where searches completed but finalization turned every
        // complete state into no receipt.
        requireFeasible(
                !unrankedReceipts.isEmpty(),
                "Every bounded coarse candidate failed city-mask or access closure validation: "
                        + work.rejections());
        // More receipts than twice the beam width is treated as a broken bound, not as a
        // feasibility problem.
        require(
                unrankedReceipts.size() <= maximumComplete,
                "Complete coarse candidates exceed the two placement-domain beams");
        // Snapshot taken after both passes, so every Receipt carries the same combined counters.
        WorkCounters counters = work.snapshot();
        NavigableMap<RejectionReason, Long> rejections = work.rejections();
        // Inside-city primary traders rank first regardless of score, then lower score total, then
        // tieBreaker, then candidate id. For example, an inside-city receipt scoring 500 ranks
        // ahead of an outside one scoring 100.
        unrankedReceipts.sort(Comparator
                .<UnrankedReceipt>comparingInt(receipt ->
                        receipt.primaryTrader().insideCity() ? 0 : 1)
                .thenComparingLong(receipt -> receipt.score().total())
                .thenComparingLong(UnrankedReceipt::tieBreaker)
                .thenComparing(UnrankedReceipt::candidateId));
        int receiptCount = unrankedReceipts.size();
        List<Receipt> receipts = new ArrayList<>(receiptCount);
        // Ranks are 1-based and follow the sorted order.
        for (int index = 0; index < receiptCount; index++) {
            receipts.add(new Receipt(
                    index + 1,
                    unrankedReceipts.get(index),
                    counters,
                    basisValue,
                    catalog,
                    surfaceValue,
                    readEnvelope));
        }
        return new Result(basisValue, catalog, surfaceValue, receipts, counters, rejections);
    }

    /**
     * Every input must be a non-runtime planning artifact, and all of them must describe the same
     * basis, envelope, halo, world, vertical range and terrain classifier. Any mismatch stops
     * solving through require.
     */
    private static void validateInputs(
            TerracedCityPlanningBasis basis,
            TerracedCatalogDemandReceipt catalogReceipt,
            CoarseSurfaceSurveyor.Result surface) {
        require(!basis.runtimeEligible() && !basis.authorizesMaterialization(),
                "Planning basis unexpectedly authorizes runtime work");
        require(!catalogReceipt.runtimeEligible() && !catalogReceipt.authorizesMaterialization(),
                "Catalog demand receipt unexpectedly authorizes runtime work");
        require(!surface.runtimeEligible() && !surface.authorizesMaterialization(),
                "Coarse survey unexpectedly authorizes runtime work");
        // Reference identity short-circuits; otherwise the catalog's basis must have the same root
        // hash.
        require(catalogReceipt.planningBasis() == basis
                        || catalogReceipt.planningBasis().rootSha256().equals(basis.rootSha256()),
                "Catalog demand receipt belongs to a different planning basis");
        CoarseSurfaceSurveyor.Bounds core = coreBounds(basis.searchEnvelope());
        require(surface.receipt().request().coreBounds().equals(core),
                "Coarse survey core differs from the planning envelope");
        require(surface.receipt().request().haloBlocks() == basis.cityPolicy().terrain().surveyHaloBlocks(),
                "Coarse survey halo differs from the pinned city policy");
        require(surface.receipt().plan().equals(surface.plan()),
                "Coarse survey plan differs from its receipt");
        // The survey may extend past the core but must fully contain it.
        require(surface.plan().surveyBounds().contains(core),
                "Coarse survey does not cover the complete planning envelope");
        TerracedCityPolicy.RoadLimits road = basis.cityPolicy().secondaryRoad();
        // Road and terrain policy values are checked for exact equality; a policy with any other
        // value is rejected, not adapted.
        require(road.roadWidth() == 6
                        && road.sidewalkWidth() == 3
                        && basis.cityPolicy().terrain().transitionBlocks() == 32
                        && road.clearance() == 5
                        && road.foundationDepth() == 2
                        && road.bridgeDeckThickness() == 2,
                "S2 public city-exit policy must be exactly 3 + 6 + 3, transition 32, clearance 5, foundation 2 and bridge deck 2");
        TerracedWorldPinIdentity world = basis.worldPinIdentity();
        SourceDescriptor source = surface.mesh().sourceDescriptor();
        require(source.worldSeed() == world.worldSeed()
                        && source.dimensionId().equals(world.dimensionId()),
                "Coarse terrain source belongs to a different world");
        require(source.minimumY() == world.minimumY()
                        && source.maximumYExclusive() == world.maximumYExclusive(),
                "Coarse terrain source has a different vertical domain");
        require(source.classifierRootSha256().equals(world.terrainClassifierRootSha256()),
                "Coarse terrain classifier differs from the world pin");
        // Ties the survey receipt to the mesh actually supplied, by root hash.
        require(surface.receipt().surfaceMeshRootSha256().equals(surface.mesh().rootSha256()),
                "Coarse receipt differs from its terrain mesh");
    }

    /**
     * Each building demand becomes minimumPlacements tasks, numbered by ordinal, and each
     * public-space minimum becomes minimumCount tasks. Only ordinal 0 of the demand whose id
     * matches the primary trader demand is marked primary.
     */
    private static List<Task> tasks(
            TerracedCityPlanningBasis basis,
            TerracedCatalogDemandReceipt catalogReceipt) {
        ArrayList<Task> tasks = new ArrayList<>();
        String primaryTraderDemandId = basis.primaryTrader().buildingDemandId();
        for (TerracedCatalogDemandReceipt.DemandBinding binding : catalogReceipt.demandBindings()) {
            TerracedCityPlanningBasis.BuildingDemand demand = binding.demand();
            for (int ordinal = 0; ordinal < demand.minimumPlacements(); ordinal++) {
                boolean primary = demand.id().equals(primaryTraderDemandId) && ordinal == 0;
                tasks.add(Task.building(binding, ordinal, primary));
            }
        }
        for (TerracedCityPlanningBasis.PublicSpaceMinimum minimum
                : basis.publicSpaceMinimums()) {
            for (int ordinal = 0; ordinal < minimum.minimumCount(); ordinal++) {
                tasks.add(Task.publicSpace(minimum, ordinal));
            }
        }
        // Fails if the primary trader demand is absent or has zero minimum placements.
        require(tasks.stream().filter(Task::primaryTrader).count() == 1,
                "Coarse task closure does not contain exactly one PRIMARY_TRADER pad");
        // Largest maximum area first; equal areas are ordered by task id, so the order is
        // deterministic.
        tasks.sort(Comparator.comparingLong(Task::maximumArea)
                .reversed()
                .thenComparing(Task::id));
        // With fewer origins per pad than tasks, the spawn terrace and the primary trader get the last origin lanes.
        if (tasks.stream().anyMatch(Task::productionSpawnTerrace)
                && basis.terrainOptimizationPolicy().limits().maxOriginsPerPad() < tasks.size()) {
            // The spawn task is the first one in the area-sorted order that reports
            // productionSpawnTerrace.
            Task spawn = tasks.stream().filter(Task::productionSpawnTerrace).findFirst().orElseThrow();
            Task primaryTrader = tasks.stream().filter(Task::primaryTrader).findFirst().orElseThrow();
            // Spawn and primary trader are moved to the end, in that order, so they receive lanes
            // size-2 and size-1.
            ArrayList<Task> ordered = tasks.stream()
                    .filter(task -> task != spawn && task != primaryTrader)
                    .collect(Collectors.toCollection(ArrayList::new));
            ordered.add(spawn);
            ordered.add(primaryTrader);
            int size = ordered.size();
            // Each task is stamped with its position in this reordered list.
            for (int index = 0; index < size; index++) {
                ordered.set(index, ordered.get(index).withOriginLane(index, size));
            }
            // The spawn task then moves to the front while the primary trader stays last, keeping
            // the lane stamps. For example, A, B, spawn S and primary P are stamped 0, 1, 2 and 3
            // and returned as S(2), A(0), B(1), P(3).
            Task penultimate = ordered.get(size - 2);
            Task last = ordered.getLast();
            ArrayList<Task> lanes = new ArrayList<>(size);
            lanes.add(penultimate);
            ordered.stream()
                    .filter(task -> task != penultimate && task != last)
                    .forEach(lanes::add);
            lanes.add(last);
            // Returned lists are unmodifiable copies in both branches.
            return List.copyOf(lanes);
        }
        return List.copyOf(tasks);
    }

    /**
     * True when any public-space minimum is a PUBLIC_TERRACE fixed at the spawn extent in both
     * dimensions; a null basis fails with a named message.
     */
    private static boolean usesProductionSpawnTerrace(TerracedCityPlanningBasis basis) {
        return Objects.requireNonNull(basis, "coarse planning basis").publicSpaceMinimums()
                .stream()
                .anyMatch(minimum ->
                        minimum.kind() == TerracedCityRequirementSet.PublicSpaceKind.PUBLIC_TERRACE
                                && minimum.minimumWidthBlocks()
                                == PRODUCTION_SPAWN_TERRACE_EXTENT_BLOCKS
                                && minimum.maximumWidthBlocks()
                                == PRODUCTION_SPAWN_TERRACE_EXTENT_BLOCKS
                                && minimum.minimumDepthBlocks()
                                == PRODUCTION_SPAWN_TERRACE_EXTENT_BLOCKS
                                && minimum.maximumDepthBlocks()
                                == PRODUCTION_SPAWN_TERRACE_EXTENT_BLOCKS);
    }

    /**
     * Overload that runs without terminal finalization and with a fresh cache, so prepared
     * candidates are discarded after the call.
     */
    private static List<State> solveInternal(
            TerracedCityPlanningBasis basis,
            CoarseSurfaceSurveyor.Result surface,
            List<Task> tasks,
            MutableWork work,
            OpenRoadChecks openRoadChecks) {
        return solveInternal(
                basis,
                surface,
                tasks,
                work,
                openRoadChecks,
                null,
                new TreeMap<>());
    }

    private static List<State> solveInternal(
            TerracedCityPlanningBasis basis,
            CoarseSurfaceSurveyor.Result surface,
            List<Task> tasks,
            MutableWork work,
            OpenRoadChecks openRoadChecks,
            TerminalFinalization terminalFinalization,
            Map<String, List<Placement>> candidateCache) {
        // Every task must have candidates before the beam starts. The loop stops at the first task
        // whose candidate list is empty, so later tasks are not prepared.
        for (Task task : tasks) {
            List<Placement> cached = candidateCache.get(task.id());
            if (cached == null) {
                // Rejection counts taken before preparation are passed with the task, so the
                // failure record can relate to this task's preparation.
                EnumMap<RejectionReason, Long> preparationBefore =
                        work.rejectionSnapshot();
                // Internal candidates are searched only within the core bounds of the planning
                // envelope.
                cached = candidates(basis, surface, task,
                        coreBounds(basis.searchEnvelope()), false,
                        null, work);
                // Empty lists are cached too, so later lookups of that task id see the failure
                // without preparing again.
                candidateCache.put(task.id(), cached);
                if (cached.isEmpty()) {
                    work.recordCandidatePreparationFailure(
                            task,
                            OriginDomain.INTERNAL,
                            false,
                            preparationBefore);
                }
            }
            // Also reached for an empty list cached by an earlier call; it adds a rejection and
            // yields no states.
            if (cached.isEmpty()) {
                work.reject(RejectionReason.NO_CANDIDATE_FOR_REQUIRED_PAD);
                return List.of();
            }
        }
        // The beam starts from one empty state and is bounded by the pinned beam width.
        return beam(basis, surface, tasks, candidateCache, List.of(State.empty()),
                work, openRoadChecks, List.of(), null,
                terminalFinalization,
                false,
                basis.terrainOptimizationPolicy().limits().beamWidth());
    }

    /**
     * Labels where a candidate-preparation failure arose; the internal pass records INTERNAL.
     */
    private enum OriginDomain {
        INTERNAL,

        BOUND_EXTERNAL,

        UNBOUND_EXTERNAL
    }

    /**
     * Finalized candidate before ranking; solve sorts these by primary trader placement, score
     * total, tieBreaker and candidate id.
     */
    private record UnrankedReceipt(
            String candidateId,
            long tieBreaker,
            List<BuildingPad> buildingPads,
            List<PublicSpacePad> publicSpaces,
            List<ZoneCluster> zoneClusters,
            List<TerracedCityRequirementSet.ChunkCell> cityMask,
            List<TerracedCityRequirementSet.ChunkCell> workMask,
            List<CorridorHint> corridorHints,
            Optional<PublicCityExitHint> publicCityExitHint,
            TraderSite primaryTrader,
            List<ExactTerrainDerivationIntent.CandidateZone> exactCandidateZones,
            Score score,
            WorkCounters workCounters) {
    }

    /**
     * Snapshot of the search effort that every Receipt and the Result share.
     */
    public record WorkCounters(
            long originsEnumerated,
            long terrainEvaluations,
            long terrainCellVisits,
            long publicCityExitRefinementProbes,
            long overlapChecks,
            long beamStatesGenerated,
            long beamStatesPruned,
            long preliminaryNetworkBuilds,
            long preliminaryNetworkCacheHits) {
        /**
         * All nine counts must be zero or more; any negative count makes construction fail.
         */
        public WorkCounters {
            require(originsEnumerated >= 0
                            && terrainEvaluations >= 0
                            && terrainCellVisits >= 0
                            && publicCityExitRefinementProbes >= 0
                            && overlapChecks >= 0
                            && beamStatesGenerated >= 0
                            && beamStatesPruned >= 0
                            && preliminaryNetworkBuilds >= 0
                            && preliminaryNetworkCacheHits >= 0,
                    "Coarse work counters cannot be negative");
        }
    }
}
