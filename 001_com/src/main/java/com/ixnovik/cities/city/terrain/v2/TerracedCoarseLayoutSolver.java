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
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.ToLongBiFunction;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.function.ToLongFunction;
import java.util.function.Predicate;
import com.ixnovik.cities.city.materialization.TerracedCoreReadDemand;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet.ChunkCell;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.BitSet;
import com.ixnovik.cities.city.terrain.v2.CoarseSurfaceSurveyor.Bounds;
import com.ixnovik.cities.city.terrain.v2.SurfaceMesh.Point;
import com.ixnovik.cities.city.terrain.v2.ExactTerrainDerivationIntent.CandidateZone;
import java.util.function.Consumer;
import java.util.HexFormat;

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

/*
 * Searches for a coarse pad layout by beam search: each task in turn is placed into every kept
 * partial State, and the expanded states are then pruned back to the beam width. Pruning ranks
 * states by network deficit, placement score, tie-breaker and signature, then fills the beam tier
 * by tier, spreading slots over distinct building lineages and picking spatially distant states.
 * The external-trader path first beams over buildings, keeps one prefix per building lineage,
 * completes each prefix with public spaces into at most one base, and records each checked base's
 * network in a cache. Every trader candidate is then tried against every cached base before a
 * final prune. All steps share one MutableWork, which counts overlap checks, rejections, generated
 * states and pruned states.
 */

    /**
     * Splits the non-trader tasks so that, on the external-trader path, buildings are beamed first
     * and public spaces are placed afterwards.
     */
    private enum TaskKind {
        BUILDING,
        PUBLIC_SPACE
    }

    /**
     * A trader option prepared before any base exists; its origin bounds are later measured
     * against a base's city mask, and its task, origin, terrain and access feed Placement.of.
     */
    private record UnboundTraderCandidate(
            Task task,
            OriginShape origin,
            TerrainAssessment terrain,
            PadAccess access,
            BlockRect accessBox
    ) {}

    /**
     * Network recorded for a checked base; the trader pass reads its cityMask to measure each
     * trader candidate's distance from the city border.
     */
    private record PreliminaryNetwork(
            NavigableSet<TerracedCityRequirementSet.ChunkCell> cityMask,
            NavigableSet<TerracedCityRequirementSet.ChunkCell> workMask,
            List<CorridorHint> corridors
    ) {}

    /** Bounded cache of the actual networks checked for external-trader base states. */
    private static final class CheckedExternalBases {
        private final TerminalFinalization terminal;
        /**
         * Set to the beam width at the only construction shown, so the whole external path caches
         * at most beamWidth bases across all building prefixes.
         */
        private final int maximumNetworks;
        /**
         * Keyed by identity, so two distinct State objects that compare equal still get separate
         * entries; the caller later requires the map size to equal the number of selected bases.
         */
        private final Map<State, PreliminaryNetwork> networks = new IdentityHashMap<>();

        private CheckedExternalBases(TerminalFinalization finalization, int maximumNetworks) {
            terminal = Objects.requireNonNull(finalization, "external base terminal finalization");
            TerracedCoarseLayoutSolver.require(maximumNetworks > 0, "External checked-base limit must be positive");
            this.maximumNetworks = maximumNetworks;
        }

        private boolean full() {
            return networks.size() >= maximumNetworks;
        }

        /**
         * Fails if the cache is already full or if the same state object is stored twice, so each
         * base's network is recorded exactly once.
         */
        private void remember(State state, PreliminaryNetwork network) {
            TerracedCoarseLayoutSolver.require(!full(), "Checked network cache exceeds beam width");
            TerracedCoarseLayoutSolver.require(networks.put(Objects.requireNonNull(state, "checked external base"),
                    Objects.requireNonNull(network, "checked external network")) == null,
                    "External base network was checked more than once");
        }
    }

    private static List<State> solveWithExternalTrader(
            TerracedCityPlanningBasis basis,
            CoarseSurfaceSurveyor.Result terrain,
            List<Task> tasks,
            Optional<TerracedFootprintReadEnvelope> readEnvelope,
            MutableWork work,
            OpenRoadChecks roadChecks,
            TerminalFinalization finalization,
            Map<String, List<Placement>> preparedCandidates
    ) {
        // Throws if no task is marked primaryTrader; the first marked task is the one placed
        // outside the core.
        Task trader = tasks.stream().filter(Task::primaryTrader).findFirst().orElseThrow();
        List<Task> others = tasks.stream().filter(task -> !task.primaryTrader()).toList();
        List<Task> buildings = others.stream().filter(task -> task.kind() == TaskKind.BUILDING).toList();
        List<Task> publicSpaces = others.stream().filter(task -> task.kind() == TaskKind.PUBLIC_SPACE).toList();
        // addExact guards the sum; the check ensures every non-trader task fell into exactly one
        // of the two kinds before the beams run.
        require(Math.addExact(buildings.size(), publicSpaces.size()) == others.size(),
                "External-trader base contains an unknown task kind");
        // The snapshot is taken before preparation so the failure record can attribute the
        // rejections counted during it to the trader.
        EnumMap<RejectionReason, Long> traderRejections = work.rejectionSnapshot();
        List<UnboundTraderCandidate> traderCandidates =
                prepareExternalTrader(basis, terrain, trader, readEnvelope, work);
        if (traderCandidates.isEmpty()) {
            work.recordCandidatePreparationFailure(trader, OriginDomain.UNBOUND_EXTERNAL, false, traderRejections);
            work.reject(RejectionReason.NO_CANDIDATE_FOR_REQUIRED_PAD);
            return List.of();
        }
        // TreeMap keeps task ids sorted; any task with no candidates ends the whole search with an
        // empty result.
        Map<String, List<Placement>> candidatesById = new TreeMap<>();
        CoarseSurfaceSurveyor.Bounds core = coreBounds(basis.searchEnvelope());
        for (Task task : others) {
            List<Placement> taskCandidates = preparedCandidates.get(task.id());
            boolean reused = taskCandidates != null;
            EnumMap<RejectionReason, Long> taskRejections = work.rejectionSnapshot();
            // Candidates prepared earlier by the caller are reused; otherwise they are generated
            // inside the core bounds of the search envelope.
            if (taskCandidates == null) {
                taskCandidates = candidates(basis, terrain, task, core, false, null, work);
            }
            if (taskCandidates.isEmpty()) {
                work.recordCandidatePreparationFailure(task, OriginDomain.INTERNAL, reused, taskRejections);
                work.reject(RejectionReason.NO_CANDIDATE_FOR_REQUIRED_PAD);
                return List.of();
            }
            candidatesById.put(task.id(), taskCandidates);
        }
        int beamWidth = basis.terrainOptimizationPolicy().limits().beamWidth();
        // With no buildings the single empty state is the only prefix. Otherwise the building beam
        // keeps all lanes and sees the trader candidates, but gets no cache, so its final prune
        // admits without recording networks.
        List<State> prefixes = distinctBuildingPrefixes(buildings.isEmpty() ? List.of(State.empty())
                : beam(basis, terrain, buildings, candidatesById, List.of(State.empty()), work, roadChecks,
                traderCandidates, null, null, true, beamWidth), beamWidth, work);
        if (prefixes.isEmpty()) {
            return List.of();
        }
        // The cache is created only after prefixes exist; its limit caps the total number of
        // completed bases, not the number per prefix.
        CheckedExternalBases externalBases = new CheckedExternalBases(finalization, beamWidth);
        boolean readEnvelopePresent = readEnvelope.isPresent();
        List<State> selectedBases = new ArrayList<>(beamWidth);
        for (State prefix : prefixes) {
            // Stops taking prefixes once beamWidth bases are cached, so later and lower-ranked
            // prefixes are never completed.
            if (externalBases.full()) {
                break;
            }
            // Each building prefix contributes at most one completed base.
            List<State> completed;
            if (publicSpaces.isEmpty()) {
                // Without public spaces the prefix is the base, provided admitPrunedState accepts
                // it with the cache supplied.
                completed = admitPrunedState(prefix, work, basis, terrain, roadChecks, traderCandidates, externalBases)
                        ? List.of(prefix) : List.of();
            } else {
                // The public-space suffix runs with final width 1 and with the cache, so its last
                // prune can admit at most one completed base for this prefix.
                completed = beam(basis, terrain, publicSpaces, candidatesById, List.of(prefix), work, roadChecks,
                        traderCandidates, externalBases, null, readEnvelopePresent, 1);
            }
            require(completed.size() <= 1,
                    "External public-space suffix retained more than one base per building prefix");
            selectedBases.addAll(completed);
        }
        // Every selected base must have exactly one cached network; the lookup below relies on
        // this.
        require(selectedBases.size() == externalBases.networks.size(),
                "External selected bases differ from the global checked-base cache");
        if (selectedBases.isEmpty()) {
            return List.of();
        }
        List<State> withTrader = new ArrayList<>();
        for (State base : selectedBases) {
            PreliminaryNetwork network = Objects.requireNonNull(externalBases.networks.get(base),
                    "Selected external-trader base has no checked actual network");
            // Every trader candidate is paired with every base, so withTrader can grow to bases
            // times candidates before the final prune.
            for (UnboundTraderCandidate candidate : traderCandidates) {
                int borderDistance = externalTraderBorderDistance(candidate.origin().bounds(),
                        network.cityMask(), work);
                // A negative distance means the trader's bounds cross the city mask.
                if (borderDistance < 0) {
                    work.reject(RejectionReason.EXTERNAL_TRADER_STRADDLES_CITY);
                    continue;
                }
                // Accepted distances run from 1 up to the hard maximum inclusive. For example,
                // with a maximum of 8, a distance of 0 or 9 is rejected as TRADER_BORDER_DISTANCE,
                // while 5 leads to a placement.
                if (borderDistance >= 1
                        && borderDistance <= basis.primaryTrader().hardMaximumDistanceFromBorderBlocks()) {
                    Placement placement = Placement.of(candidate.task(), candidate.origin(), candidate.terrain(), false,
                            borderDistance, basis, candidate.access());
                    work.overlapCheck();
                    if (overlapsAny(placement.bounds(), base.placements())) {
                        work.reject(RejectionReason.PAD_OVERLAP);
                        continue;
                    }
                    // Access blocking is checked only for a production spawn terrace, matching the
                    // rule inside beam.
                    if (usesProductionSpawnTerrace(basis)
                            && blocksRequiredPadAccess(basis, placement, base.placements(), work)) {
                        work.reject(RejectionReason.NO_SAFE_PAD_ACCESS_CORRIDOR);
                        continue;
                    }
                    withTrader.add(base.add(placement));
                    work.stateGenerated();
                    continue;
                }
                work.reject(RejectionReason.TRADER_BORDER_DISTANCE);
            }
        }
        // The final prune gets no trader candidates and no cache but does get the finalization, so
        // admission goes through finalization.admit.
        return prune(withTrader, basis.terrainOptimizationPolicy().limits().beamWidth(), work, basis, terrain,
                roadChecks, List.of(), null, finalization, readEnvelopePresent);
    }

    /**
     * Plain overload: no trader candidates, no cache, no finalization, lanes capped, and the last
     * step pruned to the full beam width.
     */
    private static List<State> beam(
            TerracedCityPlanningBasis basis,
            CoarseSurfaceSurveyor.Result terrain,
            List<Task> tasks,
            Map<String, List<Placement>> candidatesById,
            List<State> initialStates,
            MutableWork work,
            OpenRoadChecks roadChecks
    ) {
        return beam(basis, terrain, tasks, candidatesById, initialStates, work, roadChecks, List.of(), null, null,
                false, basis.terrainOptimizationPolicy().limits().beamWidth());
    }

    private static List<State> beam(
            TerracedCityPlanningBasis basis,
            CoarseSurfaceSurveyor.Result terrain,
            List<Task> tasks,
            Map<String, List<Placement>> candidatesById,
            List<State> initialStates,
            MutableWork work,
            OpenRoadChecks roadChecks,
            List<UnboundTraderCandidate> unboundTraders,
            CheckedExternalBases externalBases,
            TerminalFinalization finalization,
            boolean keepAllLanes,
            int finalWidth
    ) {
        List<State> states = initialStates;
        int beamWidth = basis.terrainOptimizationPolicy().limits().beamWidth();
        boolean productionSpawnTerrace = usesProductionSpawnTerrace(basis);
        // The last step may be pruned narrower than the beam but never wider, and never to zero.
        require(finalWidth >= 1 && finalWidth <= beamWidth,
                "Final coarse prune width is outside the pinned beam width");
        for (int taskIndex = 0; taskIndex < tasks.size(); taskIndex++) {
            Task task = tasks.get(taskIndex);
            // The tasks after this one, used by the look-ahead to check that pads can still be
            // completed.
            List<Task> remaining = tasks.subList(taskIndex + 1, tasks.size());
            int inputStates = states.size();
            // Taken per task so that an exhausted beam reports only the rejections counted during
            // this step.
            EnumMap<RejectionReason, Long> rejections = work.rejectionSnapshot();
            List<State> expanded = new ArrayList<>();
            for (State state : states) {
                // Every task must already have a candidate list in the map; a missing id would
                // fail with a null list here.
                for (Placement placement : candidatesById.get(task.id())) {
                    work.overlapCheck();
                    // Cheap rejections come first; the earthwork limit is checked on the combined
                    // state, and the costly look-ahead runs last.
                    if (overlapsAny(placement.bounds(), state.placements())) {
                        work.reject(RejectionReason.PAD_OVERLAP);
                        continue;
                    }
                    if (productionSpawnTerrace
                            && blocksRequiredPadAccess(basis, placement, state.placements(), work)) {
                        work.reject(RejectionReason.NO_SAFE_PAD_ACCESS_CORRIDOR);
                        continue;
                    }
                    State next = state.add(placement);
                    if (!withinGlobalEarthworkLimits(next, basis.terrainOptimizationPolicy().limits())) {
                        work.reject(RejectionReason.GLOBAL_EARTHWORK_LIMIT);
                        continue;
                    }
                    // The look-ahead runs only for a production spawn terrace and stops searching
                    // after 4096 nodes.
                    if (productionSpawnTerrace && !hasPotentialPadCompletion(next, remaining, candidatesById, 4096)) {
                        work.reject(RejectionReason.NO_REMAINING_REQUIRED_PAD_SPACE);
                        continue;
                    }
                    work.stateGenerated();
                    expanded.add(next);
                }
            }
            boolean lastTask = task.equals(tasks.getLast());
            int acceptedCandidates = expanded.size();
            // Only the last step uses finalWidth and the finalization, and only the last step
            // receives the cache, and only when trader candidates exist.
            states = prune(expanded, lastTask ? finalWidth : beamWidth, work, basis, terrain, roadChecks,
                    unboundTraders, !unboundTraders.isEmpty() && lastTask ? externalBases : null,
                    lastTask ? finalization : null, keepAllLanes);
            // One empty step ends the whole beam: the exhaustion is recorded with this step's
            // counts and no partial states are returned.
            if (states.isEmpty()) {
                work.recordBeamExhaustion(task, taskIndex, tasks.size(), inputStates, candidatesById.get(task.id()),
                        acceptedCandidates, rejections);
                return List.of();
            }
        }
        return states;
    }

    /**
     * Placements of a remaining task that share identical bounds collapse into one option, because
     * only the rectangles matter for overlap.
     */
    private static boolean hasPotentialPadCompletion(
            State state,
            List<Task> remaining,
            Map<String, List<Placement>> candidatesById,
            int nodeLimit
    ) {
        if (remaining.isEmpty()) {
            return true;
        }
        List<List<BlockRect>> options = new ArrayList<>(remaining.size());
        for (Task task : remaining) {
            TreeSet<BlockRect> bounds = new TreeSet<>();
            for (Placement placement : Objects.requireNonNull(candidatesById.get(task.id()),
                    "remaining coarse task candidates")) {
                bounds.add(placement.bounds());
            }
            options.add(List.copyOf(bounds));
        }
        return hasBoundedNonOverlappingCompletion(
                state.placements().stream().map(Placement::bounds).toList(), options, nodeLimit);
    }

    /**
     * Validates its inputs first: the occupied pads must not overlap each other, and duplicate
     * options are removed per task in BlockRect order.
     */
    static boolean hasBoundedNonOverlappingCompletion(
            List<BlockRect> occupied,
            List<List<BlockRect>> remainingOptions,
            int nodeLimit
    ) {
        Objects.requireNonNull(occupied, "occupied coarse pads");
        Objects.requireNonNull(remainingOptions, "remaining coarse pad options");
        require(nodeLimit >= 1, "Partial pad-completion node limit must be positive");
        ArrayList<BlockRect> placed = new ArrayList<>(occupied.size() + remainingOptions.size());
        for (BlockRect rect : occupied) {
            BlockRect pad = Objects.requireNonNull(rect, "occupied coarse pad");
            require(!intersectsAny(pad, placed), "Occupied coarse pads overlap before look-ahead");
            placed.add(pad);
        }
        List<List<BlockRect>> options = new ArrayList<>(remainingOptions.size());
        for (List<BlockRect> taskOptions : remainingOptions) {
            TreeSet<BlockRect> distinct = new TreeSet<>();
            for (BlockRect rect : Objects.requireNonNull(taskOptions, "remaining task option list")) {
                distinct.add(Objects.requireNonNull(rect, "remaining coarse pad option"));
            }
            options.add(List.copyOf(distinct));
        }
        // A one-element array gives every recursive call the same node counter.
        return completionSearch(options, placed, new int[]{0}, nodeLimit);
    }

    /**
     * Depth-first search that places the most constrained task first; once the node limit is
     * exceeded the search gives up optimistically and reports a possible completion.
     */
    private static boolean completionSearch(
            List<List<BlockRect>> options,
            ArrayList<BlockRect> placed,
            int[] visitedNodes,
            int nodeLimit
    ) {
        if (options.isEmpty()) {
            return true;
        }
        // incrementExact makes counter overflow throw; the counter counts calls that still had
        // tasks left to place.
        visitedNodes[0] = Math.incrementExact(visitedNodes[0]);
        if (visitedNodes[0] > nodeLimit) {
            return true;
        }
        int chosenIndex = -1;
        List<BlockRect> chosenOptions = List.of();
        // Any task with no free option makes this branch fail at once. Otherwise the task with the
        // fewest free options is chosen, keeping the earlier index on a tie; free counts of 3, 1
        // and 2 choose index 1.
        for (int index = 0; index < options.size(); index++) {
            List<BlockRect> free = options.get(index).stream().filter(rect -> !intersectsAny(rect, placed)).toList();
            if (free.isEmpty()) {
                return false;
            }
            if (chosenIndex < 0 || free.size() < chosenOptions.size()) {
                chosenIndex = index;
                chosenOptions = free;
            }
        }
        // The chosen task is removed from a copy, while placed is changed in place and restored
        // with removeLast after each failed option.
        List<List<BlockRect>> rest = new ArrayList<>(options);
        rest.remove(chosenIndex);
        for (BlockRect rect : chosenOptions) {
            placed.add(rect);
            if (completionSearch(rest, placed, visitedNodes, nodeLimit)) {
                return true;
            }
            placed.removeLast();
        }
        return false;
    }

    /**
     * Keeps the first prefix of each non-primary building lineage and counts the dropped ones as
     * pruned states.
     */
    private static List<State> distinctBuildingPrefixes(List<State> prefixes, int beamWidth, MutableWork work) {
        List<State> distinct = distinctLineagePrefixes(prefixes, beamWidth, State::nonPrimaryBuildingLineage);
        for (State state : distinct) {
            // An empty lineage is allowed only for a state with no placements, such as the empty
            // prefix used when there are no buildings.
            require(!state.nonPrimaryBuildingLineage().isEmpty() || state.placements().isEmpty(),
                    "External building prefix has no non-primary building lineage");
        }
        work.statesPruned(prefixes.size() - distinct.size());
        return distinct;
    }

    /**
     * Keeps input order and the first item per key, so with a ranked input the best item of each
     * lineage survives; a null key throws.
     */
    static <T, K> List<T> distinctLineagePrefixes(List<T> prefixes, int beamWidth, Function<T, K> lineage) {
        Objects.requireNonNull(prefixes, "external building prefixes");
        Objects.requireNonNull(lineage, "external building lineage key");
        require(beamWidth > 0 && prefixes.size() <= beamWidth,
                "External building prefix exceeds the pinned beam width");
        Map<K, T> firstByLineage = new LinkedHashMap<>();
        for (T candidate : prefixes) {
            T prefix = Objects.requireNonNull(candidate, "external building prefix");
            firstByLineage.putIfAbsent(Objects.requireNonNull(lineage.apply(prefix), "external building lineage"),
                    prefix);
        }
        return List.copyOf(firstByLineage.values());
    }

    private static List<State> prune(
            List<State> states,
            int width,
            MutableWork work,
            TerracedCityPlanningBasis basis,
            CoarseSurfaceSurveyor.Result terrain,
            OpenRoadChecks roadChecks
    ) {
        return prune(states, width, work, basis, terrain, roadChecks, List.of(), null, null, false);
    }

    private static List<State> prune(
            List<State> states,
            int width,
            MutableWork work,
            TerracedCityPlanningBasis basis,
            CoarseSurfaceSurveyor.Result terrain,
            OpenRoadChecks roadChecks,
            List<UnboundTraderCandidate> unboundTraders,
            CheckedExternalBases externalBases,
            TerminalFinalization finalization,
            boolean keepAllLanes
    ) {
        // Sorts the caller's list in place, so the list passed in must be mutable. States with a
        // lower deficit come first, then a lower placement score.
        states.sort(Comparator.comparingInt((State state) -> state.geometricNetworkDeficit(basis))
                .thenComparingLong(State::placementScore).thenComparingLong(State::tieBreaker)
                .thenComparing(State::signature));
        List<State> kept = new ArrayList<>(width);
        // Identity set of states already tried in the lane phase, including rejected ones, so the
        // fill phase never tries them again.
        Set<State> considered = Collections.newSetFromMap(new IdentityHashMap<>());
        int tierEnd;
        // States are taken tier by tier, each tier sharing one network deficit.
        for (int tierStart = 0; kept.size() < width && tierStart < states.size(); tierStart = tierEnd) {
            int deficit = states.get(tierStart).geometricNetworkDeficit(basis);
            tierEnd = tierStart + 1;
            while (tierEnd < states.size() && states.get(tierEnd).geometricNetworkDeficit(basis) == deficit) {
                tierEnd++;
            }
            List<State> tier = new ArrayList<>(states.subList(tierStart, tierEnd));
            int remaining = width - kept.size();
            // With keepAllLanes a lane can be opened for every remaining slot; otherwise lanes are
            // capped at half the width, so width 6 allows at most 3 lanes.
            List<List<State>> lanes = buildingLineageLanes(tier,
                    keepAllLanes ? remaining : Math.min(remaining, lineageLaneCount(width)));
            if (lanes.size() > 1) {
                // Each lane fills up to its quota in spatially diverse order, without
                // building-distance preference; a state that fails admission still uses up the
                // lane's candidates but not its quota.
                List<Integer> quotas = lineageLaneQuotas(remaining, lanes.size(), lineageLaneCount(width));
                for (int lane = 0; lane < lanes.size() && kept.size() < width; lane++) {
                    int quota = quotas.get(lane);
                    List<State> laneStates = new ArrayList<>(lanes.get(lane));
                    List<State> laneKept = new ArrayList<>(quota);
                    while (laneKept.size() < quota && !laneStates.isEmpty()) {
                        State state = spatiallyDiverseCandidate(laneStates, laneKept, basis, false);
                        laneStates.remove(state);
                        considered.add(state);
                        // When a finalization is given it decides alone; otherwise
                        // admitPrunedState decides with the trader candidates and cache.
                        boolean admitted = finalization != null
                                ? finalization.admit(state, width)
                                : admitPrunedState(state, work, basis, terrain, roadChecks, unboundTraders,
                                externalBases);
                        if (!admitted) {
                            continue;
                        }
                        kept.add(state);
                        laneKept.add(state);
                    }
                }
            }
            // Slots left by small or rejected lanes are filled from the rest of the same tier
            // before the next tier is opened.
            tier.removeIf(considered::contains);
            while (kept.size() < width && !tier.isEmpty()) {
                State state = spatiallyDiverseCandidate(tier, kept, basis,
                        externalBases != null && unboundTraders.isEmpty());
                considered.add(state);
                tier.remove(state);
                boolean admitted = finalization != null
                        ? finalization.admit(state, width)
                        : admitPrunedState(state, work, basis, terrain, roadChecks, unboundTraders, externalBases);
                if (!admitted) {
                    continue;
                }
                kept.add(state);
            }
        }
        // The pruned count includes states that were never reached as well as states that failed
        // admission.
        work.statesPruned(states.size() - kept.size());
        return List.copyOf(kept);
    }

    /**
     * Half the beam width, at least 1: width 5 gives 2 lanes, and width 1 gives 1.
     */
    private static int lineageLaneCount(int beamWidth) {
        require(beamWidth > 0, "Coarse beam width must be positive");
        return Math.max(1, beamWidth / 2);
    }

    /**
     * Capacity is split as evenly as possible, with the earlier lanes taking the remainder, so
     * capacity 7 over 3 lineages gives 3, 2 and 2. If the lineages exceed the lane limit, as can
     * happen with keepAllLanes, each gets 1, and lineages not exceeding capacity keeps the total
     * within capacity.
     */
    static List<Integer> lineageLaneQuotas(int capacity, int lineages, int laneLimit) {
        require(capacity > 0, "Coarse remaining beam capacity must be positive");
        require(lineages > 0 && lineages <= capacity, "Coarse lineage count exceeds remaining beam capacity");
        require(laneLimit > 0, "Coarse standard lineage lane limit must be positive");
        // Beyond the standard lane limit every lineage gets a single slot.
        boolean singleSlots = lineages > laneLimit;
        int baseQuota = singleSlots ? 1 : capacity / lineages;
        int extraSlots = singleSlots ? 0 : capacity % lineages;
        List<Integer> quotas = new ArrayList<>(lineages);
        for (int lane = 0; lane < lineages; lane++) {
            quotas.add(baseQuota + (lane < extraSlots ? 1 : 0));
        }
        return List.copyOf(quotas);
    }

    private static List<List<State>> buildingLineageLanes(List<State> states, int laneLimit) {
        return buildingLineageLanes(states, laneLimit, State::nonPrimaryBuildingLineage,
                State::nonPrimaryBuildingSpatialDistance);
    }

    /**
     * Groups states by lineage and picks lanes farthest-first, measuring each lineage by the
     * distance between the first states of the lineages.
     */
    static <T, K> List<List<T>> buildingLineageLanes(
            List<T> states,
            int laneLimit,
            Function<T, K> lineage,
            ToLongBiFunction<T, T> distance
    ) {
        // Groups keep first-appearance order; with a sorted tier the first lineage is that of the
        // best-ranked state, and it is always selected first.
        require(!states.isEmpty(), "Cannot partition an empty coarse beam tier");
        require(laneLimit > 0, "Coarse lineage lane limit must be positive");
        Objects.requireNonNull(lineage, "coarse lineage key");
        Objects.requireNonNull(distance, "coarse lineage distance");
        Map<K, List<T>> groups = new LinkedHashMap<>();
        List<K> lineageOrder = new ArrayList<>();
        for (T state : states) {
            Objects.requireNonNull(state, "coarse lineage state");
            K key = Objects.requireNonNull(lineage.apply(state), "coarse building lineage");
            List<T> group = groups.get(key);
            if (group == null) {
                group = new ArrayList<>();
                groups.put(key, group);
                lineageOrder.add(key);
            }
            group.add(state);
        }
        int laneCount = Math.min(laneLimit, lineageOrder.size());
        // If there is one lineage, or a limit of 1, the whole input is returned as a single lane,
        // which prune treats as having no lanes.
        if (laneCount <= 1) {
            return List.of(states);
        }
        List<K> selected = new ArrayList<>(laneCount);
        selected.add(lineageOrder.getFirst());
        while (selected.size() < laneCount) {
            K farthest = null;
            long farthestDistance = Long.MIN_VALUE;
            for (K key : lineageOrder) {
                if (selected.contains(key)) {
                    continue;
                }
                T first = groups.get(key).getFirst();
                // Each unselected lineage is scored by its distance to the nearest selected one,
                // and the highest score wins; because the comparison is strict, a tie keeps the
                // lineage that appeared first.
                long nearest = Long.MAX_VALUE;
                for (K chosen : selected) {
                    nearest = Math.min(nearest, distance.applyAsLong(first, groups.get(chosen).getFirst()));
                }
                if (nearest > farthestDistance) {
                    farthest = key;
                    farthestDistance = nearest;
                }
            }
            selected.add(Objects.requireNonNull(farthest, "No deterministic building lineage lane"));
        }
        // Lanes are returned in selection order, so the extra quota slots go to the best lineage
        // and to those picked first for distance.
        List<List<T>> lanes = new ArrayList<>(selected.size());
        for (K key : selected) {
            lanes.add(List.copyOf(groups.get(key)));
        }
        return List.copyOf(lanes);
    }

    private static State spatiallyDiverseCandidate(
            List<State> candidates,
            List<State> selected,
            TerracedCityPlanningBasis basis,
            boolean preferBuildingDistance
    ) {
        require(!candidates.isEmpty(), "Cannot select from an empty coarse candidate lane");
        // With nothing selected yet, the best-ranked candidate is returned.
        if (selected.isEmpty()) {
            return candidates.getFirst();
        }
        Comparator<State> comparator = Comparator.comparingLong(state -> state.minimumSpatialDistance(selected));
        if (preferBuildingDistance) {
            comparator = Comparator
                    .comparingLong((State state) -> state.minimumNonPrimaryBuildingSpatialDistance(selected))
                    .thenComparingLong(state -> state.minimumSpatialDistance(selected));
        }
        // Picks the candidate farthest from its nearest selected state. Ties go to a larger access
        // distance, then to a lower placement score, tie-breaker and signature, since the reversed
        // orders under max favour the smaller value.
        return candidates.stream()
                .max(comparator.thenComparingLong(state -> state.minimumAccessDistance(selected, basis))
                .thenComparing(Comparator.comparingLong(State::placementScore).reversed())
                .thenComparing(Comparator.comparingLong(State::tieBreaker).reversed())
                .thenComparing(Comparator.comparing(State::signature).reversed())).orElseThrow();
    }

/*
 * Generates coarse placement candidates for building and public-space tasks on a surveyed terrain
 * mesh, and decides whether a pruned search state may stay in the beam. Origins are enumerated on
 * a stride grid inside the search bounds, filtered by survey halo, by spatial domain and by cached
 * pad facts, then sorted by distance to the search centre chunk. A lane-based pad selection
 * narrows that pool, and each kept origin is expanded into placements over its terrain assessments
 * and public-access variants, keeping only those whose road access surface fits. The shared
 * MutableWork counts enumerated origins and records every rejection reason along the way.
 */
/*
 * Stateless holder of static solver steps; the only mutable data passed between them is the
 * MutableWork tally and the caller-owned collections handed in as arguments.
 */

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

/*
 * Builds and filters the options for placing an external trader pad, and spreads ranked candidate
 * origins across tasks for the layout search. prepareExternalTrader pairs each origin with each
 * terrain height. It keeps the options whose road access box fits on open surface, ranks them, and
 * caps them. hasRemainingTraderOption, hasExternalOptionForActualMask and
 * hasCompleteExternalBinding then test those prepared options against the placed city pads, the
 * city mask or the terminal finalization precheck. The selection helpers either pick X/Z-diverse
 * origins or split origins into per-task lanes aimed at grid targets held in doubled coordinates.
 */
/* Searches coarse terrace city layouts. */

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

/*
 * Chooses and scores coarse terrain options for a terraced city layout. It samples the surface
 * mesh on an 8-block grid to decide whether a rectangular pad can be levelled, then picks
 * candidate surface heights around an area-weighted median and ranks them by weighted earthwork
 * cost. It also thins ranked origin and option lists down to a limit: candidates are split into
 * standalone-safe and risky lanes, the safe lane gets the larger half of the slots, and picks are
 * spread by Manhattan distance or round-robin across origins. Every sampling routine reports
 * visits, evaluations and rejection reasons to the shared MutableWork counter and stops at the
 * first rejected sample.
 */

    /**
     * The part of one 8-block sample cell that lies inside a pad, with the sampled height applied
     * to the whole part; width and depth never exceed 8 because the part is clipped to the cell.
     */
    private record HeightCell(int height, int width, int depth) {
        private HeightCell {
            require(width >= 1 && width <= 8 && depth >= 1 && depth <= 8,
                    "Coarse height-cell dimensions are invalid");
        }

        private long area() {
            return Math.multiplyExact((long) width, depth);
        }
    }

    /**
     * Farthest-point sampling: the first pick is the top-ranked origin, and each later pick is the
     * unused origin whose Manhattan distance to its nearest picked origin is largest. For example,
     * after (0,0) is picked, a candidate at (0,16) beats one at (8,0).
     */
    private static <T> List<T> selectDiverseOrigins(List<T> rankedOrigins, int limit,
                                                    ToLongFunction<T> xCoordinate,
                                                    ToLongFunction<T> yCoordinate) {
        Objects.requireNonNull(rankedOrigins, "ranked coarse origins");
        require(limit >= 1, "Coarse origin-selection limit must be positive");
        // Duplicates are dropped, each keeping its first and best-ranked position.
        List<T> candidates = List.copyOf(new LinkedHashSet<>(rankedOrigins));
        if (candidates.size() <= limit) {
            return candidates;
        }
        ArrayList<T> selected = new ArrayList<>(limit);
        boolean[] used = new boolean[candidates.size()];
        // nearest[i] holds candidate i's distance to the closest selected origin and is lowered
        // after each pick, so each round needs only one pass over the list.
        long[] nearest = new long[candidates.size()];
        Arrays.fill(nearest, Long.MAX_VALUE);
        int next = 0;
        while (selected.size() < limit) {
            T chosen = candidates.get(next);
            selected.add(chosen);
            used[next] = true;
            // Stopping here skips a distance pass whose result would never be used.
            if (selected.size() == limit) {
                break;
            }
            // Starting below zero ensures that some unused candidate becomes next even when every
            // remaining distance is zero.
            long farthest = -1L;
            for (int index = 0; index < candidates.size(); index++) {
                if (used[index]) {
                    continue;
                }
                T candidate = candidates.get(index);
                long distance = Math.abs(xCoordinate.applyAsLong(candidate) - xCoordinate.applyAsLong(chosen))
                        + Math.abs(yCoordinate.applyAsLong(candidate) - yCoordinate.applyAsLong(chosen));
                nearest[index] = Math.min(nearest[index], distance);
                // A strict comparison keeps the earliest, better-ranked index when distances tie.
                if (nearest[index] > farthest) {
                    farthest = nearest[index];
                    next = index;
                }
            }
        }
        return List.copyOf(selected);
    }

    /**
     * Thins ranked external chunk origins to limit while keeping both standalone-safe and risky
     * origins represented, with each lane spread out by distance.
     */
    static List<TerracedCityRequirementSet.ChunkCell> selectMaterialBoundExternalOrigins(
            List<TerracedCityRequirementSet.ChunkCell> rankedExternalOrigins,
            Set<TerracedCityRequirementSet.ChunkCell> standaloneSafeOrigins,
            int limit) {
        Objects.requireNonNull(rankedExternalOrigins, "ranked material-bound external origins");
        Set<TerracedCityRequirementSet.ChunkCell> standaloneSafe =
                Set.copyOf(Objects.requireNonNull(standaloneSafeOrigins, "standalone-safe external origins"));
        require(limit >= 1, "Material-bound external origin-selection limit must be positive");
        List<TerracedCityRequirementSet.ChunkCell> candidates =
                List.copyOf(new LinkedHashSet<>(rankedExternalOrigins));
        // Every safe origin must also appear in the ranking, or it could never be selected.
        require(candidates.containsAll(standaloneSafe),
                "Standalone-safe origin is absent from ranked external origins");
        if (candidates.size() <= limit) {
            return candidates;
        }
        List<TerracedCityRequirementSet.ChunkCell> safeLane = candidates.stream()
                .filter(standaloneSafe::contains)
                .toList();
        List<TerracedCityRequirementSet.ChunkCell> riskLane = candidates.stream()
                .filter(origin -> !standaloneSafe.contains(origin))
                .toList();
        // With one lane empty or a single slot, no split is made: all candidates are spread when
        // none is safe, and otherwise only safe origins are used, so a single slot never goes to a
        // risky origin.
        if (safeLane.isEmpty() || riskLane.isEmpty() || limit == 1) {
            return safeLane.isEmpty()
                    ? selectDiverseOrigins(candidates, limit)
                    : selectDiverseOrigins(safeLane, limit);
        }
        // The safe lane gets the rounded-up half: limit 5 gives 3 safe and 2 risky slots, and
        // limit 2 gives 1 and 1.
        int safeQuota = Math.addExact(limit, 1) / 2;
        int riskQuota = limit - safeQuota;
        ArrayList<TerracedCityRequirementSet.ChunkCell> selected = new ArrayList<>(limit);
        selected.addAll(selectDiverseOrigins(safeLane, Math.min(safeQuota, safeLane.size())));
        selected.addAll(selectDiverseOrigins(riskLane, Math.min(riskQuota, riskLane.size())));
        // When a lane was shorter than its quota, the remaining slots are filled from any origin
        // not yet chosen.
        appendDiverseRemainder(candidates, selected, limit);
        return List.copyOf(selected);
    }

    /**
     * Adds unchosen candidates one at a time until limit is reached, each time taking the one
     * farthest, by Manhattan distance over x and z, from its nearest selected origin; ties keep
     * rank order.
     */
    private static void appendDiverseRemainder(List<TerracedCityRequirementSet.ChunkCell> candidates,
                                               List<TerracedCityRequirementSet.ChunkCell> selected,
                                               int limit) {
        ArrayList<TerracedCityRequirementSet.ChunkCell> remainder =
                new ArrayList<>(candidates.stream().filter(origin -> !selected.contains(origin)).toList());
        while (selected.size() < limit && !remainder.isEmpty()) {
            TerracedCityRequirementSet.ChunkCell next = remainder.getFirst();
            // With nothing selected, every distance is Long.MAX_VALUE, which never exceeds this
            // start, so the first remaining candidate is taken.
            long bestDistance = selected.isEmpty() ? Long.MAX_VALUE : -1L;
            for (TerracedCityRequirementSet.ChunkCell candidate : remainder) {
                // Widening to long keeps the coordinate differences from overflowing int.
                long distance = selected.stream().mapToLong(chosen ->
                        Math.abs((long) candidate.x() - chosen.x())
                                + Math.abs((long) candidate.z() - chosen.z())).min()
                        .orElse(Long.MAX_VALUE);
                if (distance > bestDistance) {
                    next = candidate;
                    bestDistance = distance;
                }
            }
            selected.add(next);
            remainder.remove(next);
        }
    }

    /**
     * Options that share the same origin bounds share a round-robin lane.
     */
    private static List<UnboundTraderCandidate> selectMaterialBoundExternalOptions(
            List<UnboundTraderCandidate> rankedOptions,
            Predicate<UnboundTraderCandidate> standaloneSafe,
            int limit) {
        return selectBoundedExternalOptionLanes(
                rankedOptions,
                standaloneSafe,
                candidate -> candidate.origin().bounds(),
                limit);
    }

    /**
     * Uses the same safe/risky split as for chunk origins, but without deduplication and with
     * round-robin across origin keys instead of distance. This way distinct origins are covered
     * before a second option from the same origin.
     */
    static <T, K> List<T> selectBoundedExternalOptionLanes(List<T> rankedOptions,
                                                            Predicate<T> standaloneSafe,
                                                            Function<T, K> originKey,
                                                            int limit) {
        Objects.requireNonNull(rankedOptions, "ranked material-bound external options");
        Objects.requireNonNull(standaloneSafe, "standalone material-fit classifier");
        Objects.requireNonNull(originKey, "material-bound external option origin key");
        require(limit >= 1, "Material-bound external option limit must be positive");
        // A list that already fits is returned unchanged, in rank order.
        if (rankedOptions.size() <= limit) {
            return List.copyOf(rankedOptions);
        }
        ArrayList<T> safeLane = new ArrayList<>();
        ArrayList<T> riskLane = new ArrayList<>();
        for (T candidate : rankedOptions) {
            (standaloneSafe.test(candidate) ? safeLane : riskLane).add(candidate);
        }
        if (limit == 1 && !safeLane.isEmpty()) {
            // A single slot always goes to the best standalone-safe option.
            return List.of(safeLane.getFirst());
        }
        // This branch also handles limit 1 when nothing is safe, taking the top risky option.
        if (safeLane.isEmpty() || riskLane.isEmpty()) {
            return roundRobinExternalOptions(safeLane.isEmpty() ? riskLane : safeLane, originKey, limit);
        }

        // Same rounded-up split as for chunk origins: limit 4 gives 2 safe and 2 risky slots.
        int safeQuota = Math.addExact(limit, 1) / 2;
        int riskQuota = limit - safeQuota;
        ArrayList<T> selected = new ArrayList<>(limit);
        selected.addAll(roundRobinExternalOptions(safeLane, originKey, Math.min(safeQuota, safeLane.size())));
        selected.addAll(roundRobinExternalOptions(riskLane, originKey, Math.min(riskQuota, riskLane.size())));
        // Any shortfall from a thin lane is filled with the best-ranked options not yet chosen,
        // whether safe or not.
        for (T candidate : rankedOptions) {
            if (selected.size() >= limit) {
                break;
            }
            if (!selected.contains(candidate)) {
                selected.add(candidate);
            }
        }
        return List.copyOf(selected);
    }

    /**
     * Groups options by origin key in the order each key first appears, then takes the depth-th
     * option of every group in turn. Ranked keys A, A, B with limit 3 give A's first, B's first,
     * then A's second.
     */
    private static <T, K> List<T> roundRobinExternalOptions(List<T> rankedOptions,
                                                             Function<T, K> originKey,
                                                             int limit) {
        // A zero quota yields nothing, without any grouping work.
        if (limit == 0) {
            return List.of();
        }
        LinkedHashMap<K, ArrayList<T>> lanes = new LinkedHashMap<>();
        for (T candidate : rankedOptions) {
            lanes.computeIfAbsent(originKey.apply(candidate), ignored -> new ArrayList<>()).add(candidate);
        }
        ArrayList<T> selected = new ArrayList<>(limit);
        int depth = 0;
        while (selected.size() < limit) {
            boolean selectedFromDepth = false;
            for (List<T> lane : lanes.values()) {
                if (depth >= lane.size()) {
                    continue;
                }
                selected.add(lane.get(depth));
                selectedFromDepth = true;
                if (selected.size() == limit) {
                    break;
                }
            }
            // A full pass that adds nothing means limit exceeds the number of options; callers cap
            // the limit at the lane size.
            require(selectedFromDepth, "Material-bound external option lane exhausted before its bounded quota");
            depth++;
        }
        return List.copyOf(selected);
    }

    /**
     * True when every coarse sample under the pad is present, fully known, of the basis biome,
     * unprotected and dry.
     */
    static boolean coarsePadFactsUsable(TerracedCityPlanningBasis basis, SurfaceMesh mesh, BlockRect bounds,
                                        MutableWork work) {
        return coarsePadHeightSpan(basis, mesh, bounds, work) >= 0L;
    }

    /**
     * Returns the difference between the highest and lowest sampled first free Y under the pad, or
     * -1 after recording the first rejection. The checks run in a fixed order, so a sample that is
     * both protected and wet is reported as protected.
     */
    static long coarsePadHeightSpan(TerracedCityPlanningBasis basis, SurfaceMesh mesh, BlockRect bounds,
                                    MutableWork work) {
        int step = 8;
        int minHeight = Integer.MAX_VALUE;
        int maxHeight = Integer.MIN_VALUE;
        // Both loops run from the aligned start to the aligned cell that holds the last block, so
        // a pad edge falling mid-cell still gets that cell's sample.
        for (long x = alignDown(bounds.minX(), step); x <= alignDown(bounds.maxXExclusive() - 1, step); x += step) {
            for (long z = alignDown(bounds.minZ(), step); z <= alignDown(bounds.maxZExclusive() - 1, step); z += step) {
                work.visit();
                SurfaceMesh.Sample sample = mesh.exactSample((int) x, (int) z).orElse(null);
                RejectionReason rejection = null;
                if (sample == null) {
                    rejection = RejectionReason.MISSING_COARSE_SAMPLE;
                } else {
                    SurfaceFacts facts = sample.facts();
                    if (!facts.firstFreeY().isKnown() || !facts.biomeId().isKnown()
                            || !facts.hydrology().isKnown() || !facts.protection().isKnown()) {
                        rejection = RejectionReason.UNKNOWN_TERRAIN_FACT;
                    } else if (!basis.biomeId().equals(facts.biomeId().requireKnown())) {
                        rejection = RejectionReason.BIOME_MISMATCH;
                    } else if (facts.protection().requireKnown() != SurfaceFacts.Protection.CLEAR) {
                        rejection = RejectionReason.PROTECTED_TERRAIN;
                    } else if (facts.hydrology().requireKnown() != SurfaceFacts.Hydrology.DRY) {
                        rejection = RejectionReason.WET_PAD;
                    }
                }
                if (rejection != null) {
                    work.reject(rejection);
                    return -1L;
                }
                // Reached only for a non-null sample, because every null sample sets a rejection
                // and returns.
                int height = sample.facts().firstFreeY().requireKnown();
                minHeight = Math.min(minHeight, height);
                maxHeight = Math.max(maxHeight, height);
            }
        }
        return Math.subtractExact((long) maxHeight, minHeight);
    }

    /**
     * Returns candidate levelling heights for the pad, cheapest first, or an empty list once a
     * sample, the rim or the height range is rejected; each rejection is recorded in work. Heights
     * come from a range limited by the cut and fill caps and by wall height against the rim,
     * starting at the area-weighted median.
     */
    private static List<TerrainAssessment> assess(TerracedCityPlanningBasis basis, SurfaceMesh mesh,
                                                  BlockRect bounds, MutableWork work) {
        ArrayList<HeightCell> cells = new ArrayList<>();
        long firstCellX = alignDown(bounds.minX(), 8);
        long firstCellZ = alignDown(bounds.minZ(), 8);
        long lastCellX = alignDown(bounds.maxXExclusive() - 1, 8);
        long lastCellZ = alignDown(bounds.maxZExclusive() - 1, 8);
        for (long x = firstCellX; x <= lastCellX; x += 8L) {
            for (long z = firstCellZ; z <= lastCellZ; z += 8L) {
                work.visit();
                SurfaceMesh.Sample sample = mesh.exactSample((int) x, (int) z).orElse(null);
                if (sample == null) {
                    work.reject(RejectionReason.MISSING_COARSE_SAMPLE);
                    return List.of();
                }
                SurfaceFacts facts = sample.facts();
                if (!facts.firstFreeY().isKnown() || !facts.biomeId().isKnown()
                        || !facts.hydrology().isKnown() || !facts.protection().isKnown()) {
                    work.reject(RejectionReason.UNKNOWN_TERRAIN_FACT);
                    return List.of();
                }
                if (!basis.biomeId().equals(facts.biomeId().requireKnown())) {
                    work.reject(RejectionReason.BIOME_MISMATCH);
                    return List.of();
                }
                if (facts.protection().requireKnown() != SurfaceFacts.Protection.CLEAR) {
                    work.reject(RejectionReason.PROTECTED_TERRAIN);
                    return List.of();
                }
                if (facts.hydrology().requireKnown() != SurfaceFacts.Hydrology.DRY) {
                    work.reject(RejectionReason.WET_PAD);
                    return List.of();
                }
                // The cell footprint is clipped to the pad, so edge cells that are only partly
                // covered count only their overlapping blocks.
                int cellMaxX = Math.addExact((int) x, 8);
                int cellMaxZ = Math.addExact((int) z, 8);
                int widthBlocks = Math.subtractExact(Math.min(bounds.maxXExclusive(), cellMaxX),
                        Math.max(bounds.minX(), (int) x));
                int depthBlocks = Math.subtractExact(Math.min(bounds.maxZExclusive(), cellMaxZ),
                        Math.max(bounds.minZ(), (int) z));
                require(widthBlocks > 0 && depthBlocks > 0, "Coarse sample cell does not intersect its assessed pad");
                cells.add(new HeightCell(facts.firstFreeY().requireKnown(), widthBlocks, depthBlocks));
            }
        }
        require(!cells.isEmpty(), "Coarse pad assessment has no sampled terrain");
        List<Integer> rimHeights = coarseRimHeights(mesh, bounds, work);
        if (rimHeights == null) {
            return List.of();
        }
        cells.sort(Comparator.comparingInt(HeightCell::height));
        long cellArea = 0L;
        for (HeightCell cell : cells) {
            cellArea = Math.addExact(cellArea, cell.area());
        }
        // The clipped cells must tile the pad exactly, because the weighted median and the volumes
        // rely on that.
        require(cellArea == Math.multiplyExact((long) bounds.widthBlocks(), bounds.depthBlocks()),
                "Coarse sample-cell area does not close over the pad");
        // Area-weighted median: walking cells in height order, it is the first cell whose running
        // area reaches half the total, rounded up. Areas 64, 64 and 32 at heights 10, 12 and 15
        // give a target of 80, which is reached at the second cell, so the median is 12.
        long weightedCenter = (cellArea + 1L) / 2L;
        long seen = 0L;
        int median = cells.getLast().height();
        for (HeightCell cell : cells) {
            seen = Math.addExact(seen, cell.area());
            if (seen >= weightedCenter) {
                median = cell.height();
                break;
            }
        }
        TerrainOptimizationPolicy.Limits terrain = basis.terrainOptimizationPolicy().limits();
        int lowerCap = Math.min(terrain.maxCutDepth(), basis.cityPolicy().terrain().maxCutDepth());
        int upperCap = Math.min(terrain.maxFillDepth(), basis.cityPolicy().terrain().maxFillDepth());
        int retainingHeight = terrain.maxWallHeight();
        // The lowest height that keeps the highest cell within the cut cap, and the highest that
        // keeps the lowest cell within the fill cap; cells from 10 to 15 with both caps at 3 give
        // 12 to 13.
        long minimumHeight = (long) cells.getLast().height() - lowerCap;
        long maximumHeight = (long) cells.getFirst().height() + upperCap;
        // The surface must also stay within one wall height of every rim sample: no lower than the
        // highest rim minus the wall, and no higher than the lowest rim plus the wall.
        long rimMinimum = (long) rimHeights.getLast() - retainingHeight;
        long rimMaximum = (long) rimHeights.getFirst() + retainingHeight;
        long feasibleMinimum = Math.max(minimumHeight, rimMinimum);
        long feasibleMaximum = Math.min(maximumHeight, rimMaximum);
        if (feasibleMinimum > feasibleMaximum) {
            // An empty cut/fill range is reported as such; otherwise it was the rim that emptied
            // the range.
            work.reject(minimumHeight > maximumHeight
                    ? RejectionReason.CUT_FILL_LIMIT
                    : RejectionReason.UNSTAGGERED_COARSE_PAD_RIM);
            return List.of();
        }
        // Clamps the median into the feasible range.
        int right = Math.toIntExact(Math.max(feasibleMinimum, Math.min(feasibleMaximum, median)));
        LinkedHashSet<Integer> candidates = new LinkedHashSet<>();
        candidates.add(right);
        int distance = 1;
        // Adds heights outward from the clamped median, lower before upper at each distance, until
        // the per-origin count is reached or both ends are passed. A median of 12 in the range 10
        // to 15 with a count of 4 gives 12, 11, 13, 10.
        while (candidates.size() < terrain.maxHeightsPerOrigin()
                && ((long) right - distance >= feasibleMinimum || (long) right + distance <= feasibleMaximum)) {
            long lower = (long) right - distance;
            if (lower >= feasibleMinimum) {
                candidates.add(Math.toIntExact(lower));
            }
            long upper = (long) right + distance;
            if (candidates.size() < terrain.maxHeightsPerOrigin() && upper <= feasibleMaximum) {
                candidates.add(Math.toIntExact(upper));
            }
            distance++;
        }

        ArrayList<TerrainAssessment> assessments = new ArrayList<>();
        for (int candidate : candidates) {
            work.evaluate();
            TerrainAssessment assessment = scoreTerrain(basis, cells, candidate);
            if (assessment == null) {
                // A height inside the per-cell caps can still exceed the total cut, fill or
                // gross-form limits.
                work.reject(RejectionReason.CUT_FILL_LIMIT);
            } else {
                assessments.add(assessment);
            }
        }
        // Equal scores prefer the lower surface.
        assessments.sort(Comparator.comparingLong(TerrainAssessment::weightedScore)
                .thenComparingInt(TerrainAssessment::surfaceY));
        return List.copyOf(assessments);
    }

    /**
     * Samples the grid points one cell beyond each pad edge, next to each sampled row and column,
     * and returns the lowest and highest first free Y among them, or null after recording a
     * rejection. Only the height must be known here; biome, water and protection are not checked
     * on the rim.
     */
    private static List<Integer> coarseRimHeights(SurfaceMesh mesh, BlockRect bounds, MutableWork work) {
        int step = 8;
        int firstX = alignDown(bounds.minX(), step);
        int lastX = alignDown(bounds.maxXExclusive() - 1, step);
        int firstZ = alignDown(bounds.minZ(), step);
        int lastZ = alignDown(bounds.maxZExclusive() - 1, step);
        // Subtracting one before aligning picks the cell just outside the west edge even when minX
        // lies on a cell boundary, whereas maxXExclusive already lies outside.
        int outsideWest = alignDown(Math.subtractExact(bounds.minX(), 1), step);
        int outsideEast = alignDown(bounds.maxXExclusive(), step);
        int outsideNorth = alignDown(Math.subtractExact(bounds.minZ(), 1), step);
        int outsideSouth = alignDown(bounds.maxZExclusive(), step);
        // Points are sampled in the TreeSet's sort order; the corner points diagonal to the pad
        // are never added.
        TreeSet<SurfaceMesh.Point> rimPoints = new TreeSet<>();
        for (long z = firstZ; z <= lastZ; z += step) {
            // Each rim point is counted as a visit once when collected and again when sampled.
            work.visit();
            rimPoints.add(new SurfaceMesh.Point(outsideWest, (int) z));
            work.visit();
            rimPoints.add(new SurfaceMesh.Point(outsideEast, (int) z));
        }
        for (long x = firstX; x <= lastX; x += step) {
            work.visit();
            rimPoints.add(new SurfaceMesh.Point((int) x, outsideNorth));
            work.visit();
            rimPoints.add(new SurfaceMesh.Point((int) x, outsideSouth));
        }
        int minimumHeight = Integer.MAX_VALUE;
        int maximumHeight = Integer.MIN_VALUE;
        for (SurfaceMesh.Point point : rimPoints) {
            work.visit();
            SurfaceMesh.Sample sample = mesh.exactSample(point.x(), point.z()).orElse(null);
            if (sample == null) {
                work.reject(RejectionReason.MISSING_COARSE_SAMPLE);
                return null;
            }
            if (!sample.facts().firstFreeY().isKnown()) {
                work.reject(RejectionReason.UNKNOWN_TERRAIN_FACT);
                return null;
            }
            int height = sample.facts().firstFreeY().requireKnown();
            minimumHeight = Math.min(minimumHeight, height);
            maximumHeight = Math.max(maximumHeight, height);
        }
        // Lowest and highest rim height, in that order.
        return List.of(minimumHeight, maximumHeight);
    }

    /**
     * Scores levelling the given cells to proposedHeight, or returns null when any cell exceeds
     * its cut or fill cap or the totals exceed the policy limits.
     */
    private static TerrainAssessment scoreTerrain(TerracedCityPlanningBasis basis,
                                                  List<HeightCell> cells,
                                                  int proposedHeight) {
        TerrainOptimizationPolicy.Limits limits = basis.terrainOptimizationPolicy().limits();
        int lowerCap = Math.min(limits.maxCutDepth(), basis.cityPolicy().terrain().maxCutDepth());
        int upperCap = Math.min(limits.maxFillDepth(), basis.cityPolicy().terrain().maxFillDepth());
        long cut = 0L;
        long fill = 0L;
        long grossForm = 0L;
        long wallArea = 0L;
        long wallLength = 0L;
        long changed = 0L;
        for (HeightCell cell : cells) {
            // A positive delta means ground above the surface is cut; a negative delta means fill.
            int delta = cell.height() - proposedHeight;
            if (delta > lowerCap) {
                return null;
            }
            if (-delta > upperCap) {
                return null;
            }
            long volume = Math.multiplyExact(Math.abs((long) delta), cell.area());
            if (delta > 0) {
                cut = Math.addExact(cut, volume);
            }
            if (delta < 0) {
                fill = Math.addExact(fill, volume);
            }
            // Squared depth times area, so deep changes weigh more than wide, shallow ones.
            grossForm = Math.addExact(grossForm, Math.multiplyExact(Math.multiplyExact((long) delta, delta), cell.area()));
            if (delta != 0) {
                changed = Math.addExact(changed, cell.area());
                // A full 8 by 8 cell counts 8 here; such a cell 2 above the surface adds 16 to
                // wall area, 8 to wall length, 128 to cut and 256 to gross form.
                int perimeter = (cell.width() + cell.depth()) / 2;
                wallArea = Math.addExact(wallArea, Math.multiplyExact(Math.abs((long) delta), perimeter));
                wallLength = Math.addExact(wallLength, perimeter);
            }
        }
        if (cut > limits.maxTotalCut() || fill > limits.maxTotalFill() || grossForm > limits.maxGrossForm()) {
            return null;
        }
        long earthwork = Math.addExact(cut, fill);
        // balance measures how far cut and fill fail to offset each other.
        long balance = Math.abs(cut - fill);
        TerrainOptimizationPolicy.Weights weights = basis.terrainOptimizationPolicy().weights();
        // The score is the weighted sum of earthwork, imbalance, gross form and the two wall
        // measures.
        long score = addProduct(0L, earthwork, weights.earthwork());
        score = addProduct(score, balance, weights.balance());
        score = addProduct(score, grossForm, weights.grossForm());
        score = addProduct(score, wallArea, weights.wallArea());
        score = addProduct(score, wallLength, weights.wallLength());
        return new TerrainAssessment(proposedHeight, cut, fill, grossForm, wallArea, wallLength, changed, score);
    }

    /**
     * Applies the same total cut, fill and gross-form limits used for a single pad to the
     * accumulated state.
     */
    private static boolean withinGlobalEarthworkLimits(State state, TerrainOptimizationPolicy.Limits limits) {
        return state.cutVolume() <= limits.maxTotalCut()
                && state.fillVolume() <= limits.maxTotalFill()
                && state.grossForm() <= limits.maxGrossForm();
    }

    /**
     * Builds the preliminary road network from the state's placements and passes it, with the same
     * open-road checks, to the overload that finalizes with a network.
     */
    private static UnrankedReceipt finalizeState(TerracedCityPlanningBasis basis,
                                                 TerracedCatalogDemandReceipt catalogDemand,
                                                 CoarseSurfaceSurveyor.Result surveyorResult,
                                                 Optional<TerracedFootprintReadEnvelope> readEnvelope,
                                                 State state, MutableWork work,
                                                 OpenRoadChecks openRoadChecks) {
        return finalizeState(basis, catalogDemand, surveyorResult, readEnvelope, state, work,
                preliminaryNetwork(basis, surveyorResult, state.placements(), openRoadChecks), openRoadChecks);
    }

/*
 * Turns a finished placement state into a coarse layout receipt, or rejects it by throwing
 * RejectedLayout with a reason. finalizeState checks the city mask and splits placements into
 * sorted building and public-space pads. It then confirms the primary trader's border distance,
 * builds candidate zones and checks them against an optional footprint envelope, then asks
 * publicCityExitHint for an exit. publicCityExitHint lists the city-mask chunks that corridors
 * pass through, pairs each with its outward neighbors and projects a runway for each pair. It
 * ranks the runways and keeps the first one that publicCityExitRunwayClear accepts. One
 * MutableWork is passed down the whole path, counting visits and recording a failure label for
 * each rejected exit candidate.
 */
/*
 * Stateless holder of static solver steps and the value records they exchange; rejection travels
 * as an unchecked RejectedLayout rather than as a return value.
 */

    /**
     * Bounds are half-open, so with minX 0 and maxXExclusive 16 an accessX of 15 is accepted and
     * 16 is rejected; id and minimumId are not checked for null.
     */
    public record PublicSpacePad(
            String id,
            String minimumId,
            TerracedCityRequirementSet.PublicSpaceKind kind,
            BlockRect bounds,
            int surfaceY,
            int accessX,
            int accessZ
    ) {
        public PublicSpacePad {
            Objects.requireNonNull(kind, "public-space kind");
            Objects.requireNonNull(bounds, "public-space bounds");
            // The access column must lie inside the pad.
            TerracedCoarseLayoutSolver.require(
                    accessX >= bounds.minX()
                            && accessX < bounds.maxXExclusive()
                            && accessZ >= bounds.minZ()
                            && accessZ < bounds.maxZExclusive(),
                    "Public-space access escapes its pad"
            );
        }
    }

    /**
     * finalizeState fills siteId from the basis trader id and buildingPadId from the trader pad's
     * id; a negative distance fails the check whether the site is inside or outside.
     */
    public record TraderSite(
            String siteId,
            String buildingPadId,
            boolean insideCity,
            int distanceFromCityBorderBlocks,
            int accessX,
            int accessZ
    ) {
        public TraderSite {
            // Inside traders sit at distance zero; outside traders at least one block away.
            TerracedCoarseLayoutSolver.require(
                    insideCity ? distanceFromCityBorderBlocks == 0 : distanceFromCityBorderBlocks >= 1,
                    "Trader distance and city classification differ"
            );
        }
    }

    /**
     * Runs the checks in a fixed order and throws at the first failure, so later work such as exit
     * search and scoring happens only for states that pass the cheaper mask and trader checks.
     */
    private static UnrankedReceipt finalizeState(
        TerracedCityPlanningBasis basis,
        TerracedCatalogDemandReceipt receipt,
        CoarseSurfaceSurveyor.Result coarseSurvey,
        Optional<TerracedFootprintReadEnvelope> footprintEnvelope,
        State state,
        MutableWork work,
        PreliminaryNetwork preliminaryNetwork,
        OpenRoadChecks checks
    ) {
        PreliminaryNetwork network = Objects.requireNonNull(
                preliminaryNetwork,
                "prechecked preliminary network"
        );
        // checks is used only inside publicCityExitHint, but it is required here so a null fails
        // before any work is counted.
        Objects.requireNonNull(checks, "solve-local public city-exit checks");
        if (!connected(network.cityMask())) {
            throw new RejectedLayout(RejectionReason.DISCONNECTED_CITY_MASK);
        }
        // A mask with at least as many cells as maskBoundingCellCount reports fills its whole
        // bounding region, and such a mask is rejected as rectangular.
        if (network.cityMask().size() >= maskBoundingCellCount(network.cityMask())) {
            throw new RejectedLayout(RejectionReason.RECTANGULAR_CITY_MASK);
        }
        // Sorting by id makes the pad order independent of placement order, which keeps the
        // receipt deterministic.
        List<BuildingPad> buildings = state.placements().stream()
            .filter(placement -> placement.task().kind() == TaskKind.BUILDING)
            .map(Placement::asBuildingPad)
            .sorted(Comparator.comparing(BuildingPad::id))
            .toList();
        List<PublicSpacePad> publicSpaces = state.placements().stream()
            .filter(placement -> placement.task().kind() == TaskKind.PUBLIC_SPACE)
            .map(Placement::asPublicSpacePad)
            .sorted(Comparator.comparing(PublicSpacePad::id))
            .toList();
        // At least one building must be flagged primaryTrader; if none is, orElseThrow raises
        // NoSuchElementException rather than RejectedLayout, and if several are, the one with the
        // lowest id is taken.
        BuildingPad trader = buildings.stream()
            .filter(BuildingPad::primaryTrader)
            .findFirst()
            .orElseThrow();
        // An inside trader counts as distance zero; an outside one is measured again against the
        // final mask and must match the distance the pad declared, otherwise the layout is
        // rejected.
        int distance = trader.insideCity() ? 0 : distanceFromMask(trader.bounds(), network.cityMask());
        if (distance != trader.distanceFromCityBorderBlocks()) {
            throw new RejectedLayout(RejectionReason.TRADER_BORDER_DISTANCE);
        }
        // The TraderSite constructor also rejects an outside trader whose matching distance is
        // zero.
        TraderSite traderSite = new TraderSite(
                basis.primaryTrader().id(),
                trader.id(),
                trader.insideCity(),
                distance,
                trader.accessX(),
                trader.accessZ()
        );
        List<ZoneCluster> zoneClusters = zoneClusters(buildings);
        List<ExactTerrainDerivationIntent.CandidateZone> candidateZones = candidateZones(
                basis,
                coarseSurvey.plan().surveyBounds(),
                buildings,
                publicSpaces,
                network
        );
        // With an envelope, every candidate zone must fit the original survey; one failing zone
        // rejects the whole layout, and each zone tested counts one visit.
        if (footprintEnvelope.isPresent()) {
            TerracedFootprintReadEnvelope envelope = footprintEnvelope.orElseThrow();
            for (ExactTerrainDerivationIntent.CandidateZone zone : candidateZones) {
                work.visit();
                if (!TerracedCoreReadDemand.fitsOriginalSurvey(
                        zone.bounds(),
                        coarseSurvey.plan().surveyBounds(),
                        envelope
                )) {
                    throw new RejectedLayout(RejectionReason.MISSING_OWNER_MATERIAL_READ_HALO);
                }
            }
        }
        // Pad bounds are sorted by their natural order, so BlockRect must be Comparable for this
        // stream to work.
        PublicCityExitHint publicCityExitHint = publicCityExitHint(
                basis,
                coarseSurvey,
                network,
                state.placements().stream().map(Placement::bounds).sorted().toList(),
                candidateZones,
                footprintEnvelope,
                work,
                checks
        );
        Score score = score(basis, state, network, traderSite);
        // The identity depends only on the state digest, so equal states get equal candidate ids.
        String identity = "b7_cities:coarse_layout/" + stateDigest(state);
        // The exit hint is always present here, because publicCityExitHint either returns a hint
        // or throws.
        return new UnrankedReceipt(
                identity,
                state.tieBreaker(),
                buildings,
                publicSpaces,
                zoneClusters,
                List.copyOf(network.cityMask()),
                List.copyOf(network.workMask()),
                network.corridors(),
                Optional.of(publicCityExitHint),
                traderSite,
                candidateZones,
                score,
                work.snapshot()
        );
    }

    /**
     * Either returns the best clear exit or throws NO_COARSE_PUBLIC_CITY_EXIT, after first
     * recording a failure label that explains why.
     */
    private static PublicCityExitHint publicCityExitHint(
        TerracedCityPlanningBasis basis,
        CoarseSurfaceSurveyor.Result coarseSurvey,
        PreliminaryNetwork network,
        List<BlockRect> padBounds,
        List<ExactTerrainDerivationIntent.CandidateZone> staticZones,
        Optional<TerracedFootprintReadEnvelope> footprintEnvelope,
        MutableWork work,
        OpenRoadChecks checks
    ) {
        // Only corridor cells that lie inside the city mask can be exit sources; the TreeSet
        // removes cells shared by several corridors and fixes the enumeration order.
        TreeSet<TerracedCityRequirementSet.ChunkCell> lastCityStreetChunks = new TreeSet<>();
        for (CorridorHint corridor : network.corridors()) {
            for (TerracedCityRequirementSet.ChunkCell cell : corridor.path()) {
                if (network.cityMask().contains(cell)) {
                    lastCityStreetChunks.add(cell);
                }
            }
        }
        if (lastCityStreetChunks.isEmpty()) {
            work.recordPublicExitFailure("NO_CITY_STREET_CHUNKS");
            throw new RejectedLayout(RejectionReason.NO_COARSE_PUBLIC_CITY_EXIT);
        }
        // The base budget is computed once for all candidates; if it is empty, no exit can fit, so
        // the layout is rejected before any runway is projected.
        var exactPolicyBudget = checks.publicCityExitBaseBudget(
                basis,
                coarseSurvey,
                staticZones,
                footprintEnvelope
        );
        if (exactPolicyBudget.isEmpty()) {
            work.recordPublicExitFailure(
                    "BASE_EXACT_INTENT_BUDGET["
                            + checks.publicCityExitBaseBudgetFailure(staticZones)
                            + "]"
            );
            throw new RejectedLayout(RejectionReason.NO_COARSE_PUBLIC_CITY_EXIT);
        }
        Set<TerracedCityRequirementSet.ChunkCell> negativeSpace = exteriorComplement(
                basis.searchEnvelope(),
                network.cityMask()
        );
        // The secondary road's sidewalk width is passed as both shoulder arguments, both to the
        // hint id and to the hint.
        int surfaceWidth = basis.cityPolicy().secondaryRoad().roadWidth();
        int shoulder = basis.cityPolicy().secondaryRoad().sidewalkWidth();
        List<ProjectedPublicCityExit> projectedCandidates = new ArrayList<>();
        // Every source is paired with every Direction value, so a source on a corner of the mask
        // can produce exits in more than one direction.
        for (TerracedCityRequirementSet.ChunkCell source : lastCityStreetChunks) {
            for (CityBuildingMetadataAdapter.Direction direction : CityBuildingMetadataAdapter.Direction.values()) {
                TerracedCityRequirementSet.ChunkCell outside = outwardNeighbor(source, direction);
                // Only neighbors outside the search envelope or in the exterior complement can host an exit.
                if (basis.searchEnvelope().contains(outside) && !negativeSpace.contains(outside)) {
                    continue;
                }
                // Heights for both ends come from the coarse mesh and are part of the id, so the
                // same cells at different heights give different ids.
                int sourceSurfaceY = coarseSurfaceY(coarseSurvey.mesh(), source);
                int outsideSurfaceY = coarseSurfaceY(coarseSurvey.mesh(), outside);
                String id = publicCityExitHintId(
                        basis.cityId(),
                        network.cityMask(),
                        network.corridors(),
                        source,
                        outside,
                        direction,
                        sourceSurfaceY,
                        outsideSurfaceY,
                        surfaceWidth,
                        shoulder,
                        shoulder
                );
                PublicCityExitHint candidate = new PublicCityExitHint(
                        id,
                        source,
                        outside,
                        direction,
                        sourceSurfaceY,
                        outsideSurfaceY,
                        surfaceWidth,
                        shoulder,
                        shoulder
                );
                ExactTerrainDerivationIntent.PublicCityExitRunway runway;
                // A projection that fails skips just this candidate and records
                // INVALID_RUNWAY_PROJECTION; it does not reject the layout.
                try {
                    runway = ExactTerrainDerivationIntent.projectPublicCityExitRunway(candidate);
                } catch (IllegalArgumentException | ArithmeticException e) {
                    work.recordPublicExitFailure("INVALID_RUNWAY_PROJECTION");
                    continue;
                }
                projectedCandidates.add(new ProjectedPublicCityExit(candidate, runway));
            }
        }
        TerracedCityRequirementSet.ChunkCell center = basis.searchCenterChunk();
        // Lowest rise ranks first; among equal rises, a larger outward projection ranks first,
        // then a greater squared distance from the search center, then chunk order, then direction
        // ordinal. For example, two hints with equal rise and projections of 3 and 5 are ordered
        // with the 5 first.
        Comparator<PublicCityExitHint> ranking = Comparator
                .comparingLong(TerracedCoarseLayoutSolver::publicCityExitRise)
                .thenComparing(Comparator.comparingLong(
                        (PublicCityExitHint hint) -> outwardProjection(hint, center)
                ).reversed())
                .thenComparing(Comparator.comparingLong(
                        (PublicCityExitHint hint) -> squaredDistanceFromCenter(hint, center)
                ).reversed())
                .thenComparing(PublicCityExitHint::lastCityStreetChunk)
                .thenComparingInt(hint -> hint.outwardDirection().ordinal());
        // The index is built once over the static zones and is shared by every runway test below.
        CandidateZoneSpatialIndex index = new CandidateZoneSpatialIndex(
                staticZones,
                basis.terrainOptimizationPolicy().limits().maxColumns()
        );
        // The first projected exit in rank order whose runway is clear wins.
        var selected = firstAcceptedInRankOrder(
                projectedCandidates,
                Comparator.comparing(ProjectedPublicCityExit::hint, ranking),
                projected -> publicCityExitRunwayClear(
                        basis,
                        coarseSurvey,
                        network,
                        padBounds,
                        staticZones,
                        index,
                        footprintEnvelope,
                        exactPolicyBudget.orElseThrow(),
                        projected.hint(),
                        projected.runway(),
                        work,
                        checks
                )
        );
        // NO_PROJECTABLE_BOUNDARY_EDGE is recorded only when nothing could be projected; otherwise
        // each rejected runway has already recorded its own label.
        if (selected.isEmpty()) {
            if (projectedCandidates.isEmpty()) {
                work.recordPublicExitFailure("NO_PROJECTABLE_BOUNDARY_EDGE");
            }
            throw new RejectedLayout(RejectionReason.NO_COARSE_PUBLIC_CITY_EXIT);
        }
        return selected.orElseThrow().hint();
    }

    /**
     * Keeps each hint with its projected runway, so ranking sees the hint and the clearance test
     * sees both.
     */
    private record ProjectedPublicCityExit(
            PublicCityExitHint hint,
            ExactTerrainDerivationIntent.PublicCityExitRunway runway
    ) {
    }

    /**
     * Sorts a copy, so the caller's list is never reordered; List.sort is stable, so tied
     * candidates keep their input order. The predicate runs in rank order and stops at the first
     * acceptance, so candidates ranked lower are never tested and record nothing. Empty input
     * returns empty, and a null argument throws NullPointerException.
     */
    static <T> Optional<T> firstAcceptedInRankOrder(
            List<T> candidates,
            Comparator<? super T> ranking,
            Predicate<? super T> accepted
    ) {
        List<T> ranked = new ArrayList<>(
                Objects.requireNonNull(candidates, "ranked validation candidates")
        );
        ranked.sort(Objects.requireNonNull(ranking, "candidate ranking"));
        Predicate<? super T> validator = Objects.requireNonNull(
                accepted,
                "candidate acceptance predicate"
        );
        for (T candidate : ranked) {
            if (validator.test(candidate)) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    /**
     * Each failing check records exactly one label and returns false, so check order decides which
     * reason is reported when several would fail; counters passed to intersection helpers grow
     * with the number of tests made.
     */
    private static boolean publicCityExitRunwayClear(
            TerracedCityPlanningBasis basis,
            CoarseSurfaceSurveyor.Result coarseSurvey,
            PreliminaryNetwork network,
            List<BlockRect> padBounds,
            List<ExactTerrainDerivationIntent.CandidateZone> staticZones,
            CandidateZoneSpatialIndex zoneIndex,
            Optional<TerracedFootprintReadEnvelope> footprintEnvelope,
            ExactTerrainDerivationIntent.PublicCityExitBaseBudget policyBudget,
            PublicCityExitHint hint,
            ExactTerrainDerivationIntent.PublicCityExitRunway runway,
            MutableWork work,
            OpenRoadChecks checks
    ) {
        // The runway's bounds are converted to BlockRect once, for the rectangle intersection
        // helpers below.
        CoarseSurfaceSurveyor.Bounds travelBounds = runway.travelBounds();
        CoarseSurfaceSurveyor.Bounds constructionBounds = runway.constructionCandidateBounds();
        CoarseSurfaceSurveyor.Bounds ownershipBounds = runway.ownershipCandidateBounds();
        CoarseSurfaceSurveyor.Bounds takeoverBounds = runway.firstExternalTakeoverPlaneBounds();
        BlockRect travel = asBlockRect(travelBounds);
        BlockRect construction = asBlockRect(constructionBounds);
        BlockRect ownershipBlocks = asBlockRect(ownershipBounds);
        BlockRect takeover = asBlockRect(takeoverBounds);
        // A runway adds a zone, so a list that already holds 4096 zones leaves no room for it.
        if (staticZones.size() >= 4096) {
            work.recordPublicExitFailure("ZONE_COUNT_HEADROOM");
            return false;
        }
        if (!publicCityExitReferenceHeadroom(staticZones, constructionBounds)) {
            work.recordPublicExitFailure("ZONE_REFERENCE_HEADROOM");
            return false;
        }
        // Fails when the exit edge does not run from the city mask to outside it, or when the
        // construction area reaches work-mask chunks or existing corridor geometry.
        if (!publicCityExitDisjointFromExistingAccess(
                network,
                hint.lastCityStreetChunk(),
                hint.firstOutsideCityChunk(),
                construction
        )) {
            work.recordPublicExitFailure("EXISTING_ACCESS_CONFLICT");
            return false;
        }
        if (intersectsAny(construction, padBounds, work)) {
            work.recordPublicExitFailure("CONSTRUCTION_INTERSECTS_PAD");
            return false;
        }
        if (intersectsAny(takeover, padBounds, work)) {
            work.recordPublicExitFailure("TAKEOVER_INTERSECTS_PAD");
            return false;
        }
        // The boundary plane must lie wholly inside the city mask, while the ownership and
        // takeover areas must avoid the city mask and the work mask altogether.
        Set<TerracedCityRequirementSet.ChunkCell> boundaryRead = chunks(
                asBlockRect(runway.lastCityMaskPlaneBounds())
        );
        Set<TerracedCityRequirementSet.ChunkCell> ownerRead = chunks(ownershipBlocks);
        Set<TerracedCityRequirementSet.ChunkCell> takeoverRead = chunks(takeover);
        if (!boundaryRead.stream().allMatch(network.cityMask()::contains)) {
            work.recordPublicExitFailure("BOUNDARY_NOT_IN_CITY_MASK");
            return false;
        }
        if (ownerRead.stream().anyMatch(network.cityMask()::contains)) {
            work.recordPublicExitFailure("OWNERSHIP_INTERSECTS_CITY_MASK");
            return false;
        }
        if (takeoverRead.stream().anyMatch(network.cityMask()::contains)) {
            work.recordPublicExitFailure("TAKEOVER_INTERSECTS_CITY_MASK");
            return false;
        }
        if (ownerRead.stream().anyMatch(network.workMask()::contains)) {
            work.recordPublicExitFailure("OWNERSHIP_INTERSECTS_WORK_MASK");
            return false;
        }
        if (takeoverRead.stream().anyMatch(network.workMask()::contains)) {
            work.recordPublicExitFailure("TAKEOVER_INTERSECTS_WORK_MASK");
            return false;
        }
        // The exit's exact reads, alone and joined with the work mask, must stay within the chunk limit.
        TreeSet<TerracedCityRequirementSet.ChunkCell> exactAndWork =
                new TreeSet<>(chunks(asBlockRect(runway.exactReadBounds())));
        TreeSet<TerracedCityRequirementSet.ChunkCell> workUnion = new TreeSet<>(network.workMask());
        workUnion.addAll(exactAndWork);
        // Both limits apply: with 500 work chunks and 20 exit-read chunks, 5 of them already in
        // the work mask, the union is 515, so the exit fails here even though 20 alone is within
        // 512.
        if (exactAndWork.size() > 512) {
            work.recordPublicExitFailure("EXIT_READ_CHUNK_LIMIT");
            return false;
        }
        if (workUnion.size() > 512) {
            work.recordPublicExitFailure("PLANNING_WORK_CHUNK_LIMIT");
            return false;
        }
        // Every block column of the city connection plane must be covered by one of this city's
        // corridor zones.
        if (!coveredByCityCorridorCandidates(
                runway.cityConnectionPlaneBounds(),
                staticZones,
                basis.cityId(),
                work
        )) {
            work.recordPublicExitFailure("CITY_CONNECTION_NOT_COVERED");
            return false;
        }
        // Only this city's own corridor zones touching the city approach may overlap the construction area.
        for (ExactTerrainDerivationIntent.CandidateZone zone : zoneIndex.intersections(construction, work)) {
            if (zone.ownerKind() != ExactTerrainDerivationIntent.OwnerKind.CITY_CORRIDOR
                    || zone.semantic() != ExactTerraceTerrainSnapshotDerivation.Semantic.CORRIDOR
                    || !zone.ownerId().equals(basis.cityId())
                    || !intersects(asBlockRect(runway.cityApproachBounds()), zone.bounds())) {
                work.recordPublicExitFailure("CONSTRUCTION_ZONE_CONFLICT");
                return false;
            }
        }
        // Ownership and takeover areas may not touch any candidate zone at all, unlike the
        // construction area above.
        if (zoneIndex.intersectsAny(ownershipBlocks, work)) {
            work.recordPublicExitFailure("OWNERSHIP_ZONE_CONFLICT");
            return false;
        }
        if (zoneIndex.intersectsAny(takeover, work)) {
            work.recordPublicExitFailure("TAKEOVER_ZONE_CONFLICT");
            return false;
        }
        CoarseSurfaceSurveyor.Bounds survey = coarseSurvey.plan().surveyBounds();
        if (!survey.contains(runway.cityApproachBounds())) {
            work.recordPublicExitFailure("CITY_APPROACH_OUTSIDE_SURVEY");
            return false;
        }
        if (!survey.contains(takeoverBounds)) {
            work.recordPublicExitFailure("TAKEOVER_OUTSIDE_SURVEY");
            return false;
        }
        // The travel area grows by the cardinal radius plus one; for a radius of 4 the halo is 5
        // blocks on each side. addExact throws ArithmeticException on overflow, and this method
        // does not catch it.
        if (!survey.contains(expand(
                travel,
                Math.addExact(basis.featurePolicy().cardinalRadiusBlocks(), 1)
        ))) {
            work.recordPublicExitFailure("RUNWAY_HALO_OUTSIDE_SURVEY");
            return false;
        }
        if (footprintEnvelope.isPresent()
                && !TerracedCoreReadDemand.fitsOriginalSurvey(
                        constructionBounds,
                        survey,
                        footprintEnvelope.orElseThrow()
                )) {
            work.recordPublicExitFailure("OUTSIDE_CORE_READ_FOOTPRINT");
            return false;
        }
        // Terrain facts are checked over the travel area only, against the coarse mesh.
        if (!checks.publicCityExitFacts(basis, coarseSurvey.mesh(), travel)) {
            work.recordPublicExitFailure("UNSAFE_RUNWAY_TERRAIN");
            return false;
        }
        // This is the last check; its label is recorded only when it fails, and its result is the
        // method's result.
        boolean exactFits = ExactTerrainDerivationIntent.publicCityExitFitsIndividualExactBudgets(
                basis,
                coarseSurvey,
                staticZones,
                runway,
                footprintEnvelope,
                policyBudget
        );
        if (!exactFits) {
            work.recordPublicExitFailure("INDIVIDUAL_EXACT_INTENT_BUDGET");
        }
        return exactFits;
    }

    /** Checks that the construction area plus every candidate zone area stays within 1048576 blocks. */
    private static boolean publicCityExitReferenceHeadroom(
            List<ExactTerrainDerivationIntent.CandidateZone> staticZones,
            CoarseSurfaceSurveyor.Bounds construction
    ) {
        // The construction area counts toward the limit first. multiplyExact throws instead of
        // wrapping, and comparing each zone's area with the remaining headroom stops the running
        // total from overflowing. For example, with a 64 by 64 construction area, a 1024 by 1024
        // zone fails because 1048576 is more than 1048576 minus 4096.
        long reviewArea = Math.multiplyExact(
                construction.widthBlocks(),
                construction.depthBlocks()
        );
        long exactArea = reviewArea;
        for (ExactTerrainDerivationIntent.CandidateZone zone : staticZones) {
            long area = Math.multiplyExact(
                    zone.bounds().widthBlocks(),
                    zone.bounds().depthBlocks()
            );
            if (area > 1048576L - exactArea) {
                return false;
            }
            exactArea += area;
        }
        // Also applies when there are no zones, where only the construction area is checked.
        return exactArea <= 1048576L;
    }

    /**
     * Tests each block column separately and scans every zone for each one, so the cost is columns
     * times zones; each column counts one visit, and bounds with no columns count as covered.
     */
    private static boolean coveredByCityCorridorCandidates(
            CoarseSurfaceSurveyor.Bounds bounds,
            List<ExactTerrainDerivationIntent.CandidateZone> zones,
            String cityId,
            MutableWork work
    ) {
        for (int x = bounds.minX(); x < bounds.maxXExclusive(); x++) {
            for (int z = bounds.minZ(); z < bounds.maxZExclusive(); z++) {
                work.visit();
                // The loop variables are copied into final locals so the lambda can capture them.
                final int sampleX = x;
                final int sampleZ = z;
                if (zones.stream().noneMatch(zone ->
                        zone.ownerKind() == ExactTerrainDerivationIntent.OwnerKind.CITY_CORRIDOR
                                && zone.semantic()
                                == ExactTerraceTerrainSnapshotDerivation.Semantic.CORRIDOR
                                && zone.ownerId().equals(cityId)
                                && contains(zone.bounds(), sampleX, sampleZ)
                )) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Half-open on both axes, the same as the bounds themselves.
     */
    private static boolean contains(CoarseSurfaceSurveyor.Bounds bounds, int x, int z) {
        return x >= bounds.minX()
                && x < bounds.maxXExclusive()
                && z >= bounds.minZ()
                && z < bounds.maxZExclusive();
    }

    /**
     * BlockRect takes minX, minZ, maxX exclusive, maxZ exclusive, in that order.
     */
    private static BlockRect asBlockRect(CoarseSurfaceSurveyor.Bounds bounds) {
        return new BlockRect(
                bounds.minX(),
                bounds.minZ(),
                bounds.maxXExclusive(),
                bounds.maxZExclusive()
        );
    }

    /**
     * Returns false unless the exit runs from a city-mask chunk to a chunk outside the mask and
     * adds construction only where no existing access already is.
     */
    private static boolean publicCityExitDisjointFromExistingAccess(
            PreliminaryNetwork network,
            TerracedCityRequirementSet.ChunkCell lastCityStreetChunk,
            TerracedCityRequirementSet.ChunkCell firstOutsideCityChunk,
            BlockRect construction
    ) {
        if (!network.cityMask().contains(lastCityStreetChunk)
                || network.cityMask().contains(firstOutsideCityChunk)) {
            return false;
        }
        // Parts of the construction area inside the city mask are ignored, while any part in a
        // work-mask chunk fails at once; the rest is clipped to each chunk for the overlap test.
        List<BlockRect> cellRegions = new ArrayList<>();
        for (TerracedCityRequirementSet.ChunkCell cell : chunks(construction)) {
            if (network.cityMask().contains(cell)) {
                continue;
            }
            if (network.workMask().contains(cell)) {
                return false;
            }
            BlockRect cellRegion = intersectionOrNull(construction, chunkBounds(cell));
            if (cellRegion != null) {
                cellRegions.add(cellRegion);
            }
        }
        // A construction area that lies wholly inside the city mask leaves nothing outside for the
        // exit, so it is refused.
        if (cellRegions.isEmpty()) {
            return false;
        }
        for (CorridorHint corridor : network.corridors()) {
            List<TerracedCityRequirementSet.ChunkCell> path = corridor.path();
            // An exit along a step that a corridor already takes, in either direction, would
            // duplicate that corridor, so it is refused.
            for (int edge = 1; edge < path.size(); edge++) {
                if (sameUndirectedEdge(
                        lastCityStreetChunk,
                        firstOutsideCityChunk,
                        path.get(edge - 1),
                        path.get(edge)
                )) {
                    return false;
                }
            }
            // The exit's outside construction regions must not overlap any existing corridor geometry.
            for (BlockRect existing : routeGeometryBoxes(
                    corridor.roadAccessAnchor(),
                    path,
                    corridor.travelSurfaceWidthBlocks(),
                    corridor.travelSurfaceWidthBlocks(),
                    false
            )) {
                // Only outside regions are tested, so the exit may share city-side ground with a
                // corridor; the corridor's travel width is passed for both width arguments.
                for (BlockRect cellRegion : cellRegions) {
                    if (intersects(cellRegion, existing)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

/*
 * Builds the preliminary coarse road network for a terraced city and supplies helpers for public
 * city-exit hints. preliminaryNetwork visits lots in a fixed order, checks each lot's access
 * strips and routes its access anchor to the nearest node of a road-node set that grows as
 * corridors are added. chooseRoute and chooseAdjacentRoadNodeRoute create candidate paths, and
 * assessRoute grades each one through a shared OpenRoadChecks. Every search and assessment in one
 * run shares that checks object and its work state. exteriorComplement flood-fills the envelope
 * outside a mask, and the hint-id helpers hash the mask and corridor topology into stable
 * identifiers.
 */
/* Coarse layout solver for terraced cities; connects lot access ports to the city road network. */

	/**
	 * chooseRoute loops over every constant to collect engineering read widths, so a new kind can
	 * add one more width to search.
	 */
	public enum CorridorKind { CONTOUR, SWITCHBACK, TUNNEL_REVIEW_REQUIRED, BRIDGE_REVIEW_REQUIRED }

	/**
	 * Holds the outcome of grading one candidate path; the path is kept even when valid is false,
	 * so a caller can see what was tried.
	 */
	record Route(List<ChunkCell> path, CorridorKind kind, int minimumY, int maximumY, int maximumStepBlocks,
			int waterCells, int risk, boolean valid) {
		/**
		 * Matches the invalid shape that RouteObservation requires: a zeroed profile and risk
		 * Integer.MAX_VALUE, so no valid route can ever rank below it on risk.
		 */
		private static Route invalid(List<ChunkCell> path) {
			return new Route(path, CorridorKind.TUNNEL_REVIEW_REQUIRED, 0, 0, 0, 0, Integer.MAX_VALUE, false);
		}
	}

	/** Final-profile facts observed while traversing an otherwise valid candidate route. */
	record RouteObservation(CorridorKind kind, int minimumY, int maximumY, int maximumStepBlocks,
			int waterCells, int risk, boolean valid) {
		/**
		 * Accepts only two shapes: a valid observation with minimumY <= maximumY and non-negative
		 * step, water and risk, or an invalid one with risk exactly Integer.MAX_VALUE; for
		 * example, valid with minimumY 70 and maximumY 64 fails require.
		 */
		RouteObservation {
			Objects.requireNonNull(kind, "observed corridor kind");
			require((valid && minimumY <= maximumY && maximumStepBlocks >= 0 && waterCells >= 0
					&& risk >= 0) || (!valid && risk == Integer.MAX_VALUE), "Coarse route observation is invalid");
		}
		/**
		 * Built to pass the invalid branch of the constructor check.
		 */
		private static RouteObservation invalid() {
			return new RouteObservation(CorridorKind.TUNNEL_REVIEW_REQUIRED, 0, 0, 0, 0,
					Integer.MAX_VALUE, false);
		}
	}

	/**
	 * Treats A-B and B-A as the same edge; && binds tighter than ||, so each side of the || is one
	 * direction of the edge.
	 */
	private static boolean sameUndirectedEdge(ChunkCell firstFrom, ChunkCell firstTo, ChunkCell secondFrom,
			ChunkCell secondTo) {
		return firstFrom.equals(secondFrom) && firstTo.equals(secondTo)
				|| firstFrom.equals(secondTo) && firstTo.equals(secondFrom);
	}

	/**
	 * The rectangles are half-open, so touching rectangles do not overlap: [0,16) with [16,32)
	 * gives minX 16 = maxX 16 and null, while [0,16) with [8,24) gives [8,16).
	 */
	private static BlockRect intersectionOrNull(BlockRect first, BlockRect second) {
		int minX = Math.max(first.minX(), second.minX());
		int minZ = Math.max(first.minZ(), second.minZ());
		int maxX = Math.min(first.maxXExclusive(), second.maxXExclusive());
		int maxZ = Math.min(first.maxZExclusive(), second.maxZExclusive());
		return minX < maxX && minZ < maxZ ? new BlockRect(minX, minZ, maxX, maxZ) : null;
	}

	/** Envelope cells outside the mask that are reachable from the envelope border without crossing the mask. */
	static Set<ChunkCell> exteriorComplement(TerracedCityRequirementSet.PlanningEnvelope envelope,
			Set<ChunkCell> mask) {
		// exterior doubles as the visited set, so each cell is enqueued at most once.
		TreeSet<ChunkCell> exterior = new TreeSet<>();
		ArrayDeque<ChunkCell> queue = new ArrayDeque<>();
		// Seeds the full top and bottom rows, both ends included.
		for (int x = envelope.minimum().x(); x <= envelope.maximum().x(); x++) {
			addExteriorSeed(mask, exterior, queue, new ChunkCell(x, envelope.minimum().z()));
			addExteriorSeed(mask, exterior, queue, new ChunkCell(x, envelope.maximum().z()));
		}
		// Starts one row in and stops one row short, so the corner cells already seeded by the row
		// loop are not visited again here.
		for (int z = Math.addExact(envelope.minimum().z(), 1); z < envelope.maximum().z(); z++) {
			addExteriorSeed(mask, exterior, queue, new ChunkCell(envelope.minimum().x(), z));
			addExteriorSeed(mask, exterior, queue, new ChunkCell(envelope.maximum().x(), z));
		}
		// Breadth-first search in four directions; mask cells are never entered, so a pocket that
		// the mask fully encloses, such as the hole inside a ring, stays out of the result.
		while (!queue.isEmpty()) {
			ChunkCell current = queue.removeFirst();
			for (CityBuildingMetadataAdapter.Direction direction : CityBuildingMetadataAdapter.Direction.values()) {
				ChunkCell neighbor = neighborInsideEnvelope(envelope, current, direction);
				if (neighbor != null && !mask.contains(neighbor) && exterior.add(neighbor)) {
					queue.addLast(neighbor);
				}
			}
		}
		// A read-only view over a TreeSet, so callers iterate cells in ChunkCell order.
		return Collections.unmodifiableSet(exterior);
	}

	private static void addExteriorSeed(Set<ChunkCell> mask, Set<ChunkCell> exterior, ArrayDeque<ChunkCell> queue,
			ChunkCell seed) {
		// add returns false for a cell already present, which keeps a seed from being queued
		// twice.
		if (!mask.contains(seed) && exterior.add(seed)) {
			queue.addLast(seed);
		}
	}

	private static ChunkCell neighborInsideEnvelope(TerracedCityRequirementSet.PlanningEnvelope envelope,
			ChunkCell cell, CityBuildingMetadataAdapter.Direction direction) {
		// Envelope bounds are inclusive; a step that would leave them returns null instead of a
		// cell. For example, NORTH from z equal to the minimum z has no neighbour.
		boolean inside = switch (direction) {
			case NORTH -> cell.z() > envelope.minimum().z();
			case EAST -> cell.x() < envelope.maximum().x();
			case SOUTH -> cell.z() < envelope.maximum().z();
			case WEST -> cell.x() > envelope.minimum().x();
		};
		return inside ? outwardNeighbor(cell, direction) : null;
	}

	private static int coarseSurfaceY(SurfaceMesh mesh, ChunkCell cell) {
		// Samples the mesh at the chunk's centre coordinate; a missing sample or unknown height
		// throws, so no exit hint is ever built from a guessed height.
		SurfaceFacts facts = mesh.exactSample(chunkCenterCoordinate(cell.x()), chunkCenterCoordinate(cell.z()))
				.orElseThrow(() -> new IllegalArgumentException(
						"Public city-exit chunk center is absent from the coarse mesh"))
				.facts();
		require(facts.firstFreeY().isKnown(), "Public city-exit chunk center has no coarse surface height");
		// The surface block sits one below the first free Y.
		return Math.subtractExact(facts.firstFreeY().requireKnown(), 1);
	}

	/**
	 * Every input is hashed under its own label, so a change to any surface Y, width, direction or
	 * endpoint gives a different id.
	 */
	static String publicCityExitHintId(String cityId, Set<ChunkCell> cityMask, List<CorridorHint> corridors,
			ChunkCell lastCityStreetChunk, ChunkCell firstOutsideCityChunk,
			CityBuildingMetadataAdapter.Direction outwardDirection, int lastCityCoarseSurfaceY,
			int firstOutsideCoarseSurfaceY, int vehicleWidthBlocks, int leftFootpathWidthBlocks,
			int rightFootpathWidthBlocks) {
		MessageDigest digest = SourceDescriptor.sha256();
		put(digest, "schema", "dtc-cities:public-city-exit-hint-id:v1");
		put(digest, "city_id", cityId);
		// Copying into a TreeSet fixes the order, so the id does not depend on how the caller's
		// set iterates.
		hashChunks(digest, "city_mask_chunk", List.copyOf(new TreeSet<>(cityMask)));
		// Corridors enter only through their topology root, which ignores list order.
		put(digest, "corridor_topology_root_sha256", publicCityExitCorridorTopologyRoot(corridors));
		put(digest, "last_city_street_chunk_x", lastCityStreetChunk.x());
		put(digest, "last_city_street_chunk_z", lastCityStreetChunk.z());
		put(digest, "first_outside_city_chunk_x", firstOutsideCityChunk.x());
		put(digest, "first_outside_city_chunk_z", firstOutsideCityChunk.z());
		put(digest, "outward_direction", outwardDirection.name());
		put(digest, "last_city_coarse_surface_y", lastCityCoarseSurfaceY);
		put(digest, "first_outside_coarse_surface_y", firstOutsideCoarseSurfaceY);
		put(digest, "vehicle_width_blocks", vehicleWidthBlocks);
		put(digest, "left_footpath_width_blocks", leftFootpathWidthBlocks);
		put(digest, "right_footpath_width_blocks", rightFootpathWidthBlocks);
		return "b7_cities:public_city_exit_hint/" + finish(digest);
	}

	/** Order-independent digest over every corridor's id, owner, path and edges. */
	static String publicCityExitCorridorTopologyRoot(List<CorridorHint> corridors) {
		// Rejects a null list here and a null element at the loop below, before any hashing
		// starts.
		List<CorridorHint> copied = List.copyOf(Objects.requireNonNull(corridors, "public city-exit corridor topology"));
		ArrayList<String> entryRoots = new ArrayList<>(copied.size());
		for (CorridorHint entry : copied) {
			CorridorHint corridor = Objects.requireNonNull(entry, "public city-exit corridor");
			MessageDigest digest = SourceDescriptor.sha256();
			put(digest, "schema", "dtc-cities:public-city-exit-corridor-topology-entry:v1");
			put(digest, "corridor_id", corridor.id());
			put(digest, "corridor_owner_id", corridor.ownerId());
			hashChunks(digest, "corridor_path_chunk", corridor.path());
			// Clamped so that a single-cell or empty path records zero edges; a three-cell path
			// records 2, matching the loop over i = 1 and 2.
			put(digest, "corridor_edge_count", Math.max(0, corridor.path().size() - 1));
			for (int i = 1; i < corridor.path().size(); i++) {
				ChunkCell from = corridor.path().get(i - 1);
				ChunkCell to = corridor.path().get(i);
				put(digest, "corridor_edge_from_x", from.x());
				put(digest, "corridor_edge_from_z", from.z());
				put(digest, "corridor_edge_to_x", to.x());
				put(digest, "corridor_edge_to_z", to.z());
			}
			entryRoots.add(finish(digest));
		}
		// Sorting the per-corridor roots makes the final digest independent of list order;
		// duplicate corridors are kept and counted twice.
		entryRoots.sort(Comparator.naturalOrder());
		MessageDigest digest = SourceDescriptor.sha256();
		put(digest, "schema", "dtc-cities:public-city-exit-corridor-topology:v1");
		put(digest, "corridor_count", entryRoots.size());
		for (String entryRoot : entryRoots) {
			put(digest, "corridor_entry_root_sha256", entryRoot);
		}
		return finish(digest);
	}

	private static long publicCityExitRise(PublicCityExitHint hint) {
		// Widening to long before subtracting keeps extreme int heights from overflowing; surfaces
		// at 70 and 64 give 6.
		return Math.abs((long) hint.lastCityCoarseSurfaceY() - hint.firstOutsideCoarseSurfaceY());
	}

	/**
	 * Uses offsets from the hint's last city street chunk minus the cell: with EAST, last (10,0)
	 * and cell (12,0), dx is -2 and the result is -2; with WEST the same cells give 2.
	 */
	private static long outwardProjection(PublicCityExitHint hint, ChunkCell cell) {
		long dx = (long) hint.lastCityStreetChunk().x() - cell.x();
		long dz = (long) hint.lastCityStreetChunk().z() - cell.z();
		return switch (hint.outwardDirection()) {
			case NORTH -> -dz;
			case EAST -> dx;
			case SOUTH -> dz;
			case WEST -> -dx;
		};
	}

	/**
	 * Measured from the hint's last city street chunk; an offset of (3,4) gives 25, and exact
	 * arithmetic throws rather than wrapping.
	 */
	private static long squaredDistanceFromCenter(PublicCityExitHint hint, ChunkCell cell) {
		long dx = (long) hint.lastCityStreetChunk().x() - cell.x();
		long dz = (long) hint.lastCityStreetChunk().z() - cell.z();
		return Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz));
	}

	/** Routes every placement's access port to the growing road network, inside-city lots first. */
	private static PreliminaryNetwork preliminaryNetwork(TerracedCityPlanningBasis basis,
			CoarseSurfaceSurveyor.Result result, List<Placement> placements, OpenRoadChecks checks) {
		// Called on the shared work object once, before any routing in this run.
		checks.work.buildPreliminaryNetwork();
		TreeSet<ChunkCell> insideChunks = new TreeSet<>();
		Set<ChunkCell> outsideChunks = new TreeSet<>();
		// Chunks of outside lots never enter the city mask; they reach only the work mask.
		for (Placement placement : placements) {
			(placement.insideCity() ? insideChunks : outsideChunks).addAll(chunks(placement.bounds()));
		}
		TreeSet<ChunkCell> cityMask = new TreeSet<>(insideChunks);
		// The search centre chunk is always in the city mask, even when no inside lot covers it.
		cityMask.add(basis.searchCenterChunk());
		// Every lot's bounds act as an obstacle, including the lot being routed; the sort gives a
		// deterministic order.
		List<BlockRect> padBounds = placements.stream().map(Placement::bounds).sorted().toList();
		ChunkCell hub = selectNetworkHub(basis, result, padBounds, placements, checks);
		// The hub is both in the city mask and the first road node, so the first corridor routes
		// to it.
		cityMask.add(hub);
		TreeSet<ChunkCell> roadNodes = new TreeSet<>();
		roadNodes.add(hub);
		ArrayList<CorridorHint> corridors = new ArrayList<>();
		// The reversed Boolean comparator puts inside-city lots first, then orders by task id.
		// Order matters because later lots may join corridors laid by earlier ones.
		for (Placement placement : placements.stream()
				.sorted(Comparator.comparing(Placement::insideCity).reversed()
						.thenComparing(candidate -> candidate.task().id())).toList()) {
			RoadAccessAnchor anchor = placement.roadAccessAnchor(travelSurfaceWidth(basis));
			ChunkCell start = anchor.chunk();
			for (BlockRect strip : lotAccessStripBoxes(anchor, travelSurfaceWidth(basis), false)) {
				// Each access strip must miss every pad, lie inside the survey bounds and have
				// clear corridor facts; one failing strip rejects the whole layout.
				if (!(!intersectsAny(strip, padBounds)
						&& result.plan().surveyBounds().contains(strip.asSurveyBounds())
						&& corridorFactsClear(basis, result.mesh(), strip))) {
					throw new RejectedLayout(RejectionReason.NO_SAFE_PAD_ACCESS_CORRIDOR);
				}
			}
			// Inside-city routes are held to the envelope's core bounds, while outside lots may
			// use the full survey area.
			CoarseSurfaceSurveyor.Bounds routeBounds = placement.insideCity() ? coreBounds(basis.searchEnvelope())
					: result.plan().surveyBounds();
			ChunkCell goal = nearest(start, roadNodes);
			Route route;
			// When the lot's own chunk is already a road node and the port sits at the chunk
			// centre, a one-step route to a neighbour is used, and its end becomes the goal.
			if (goal.equals(start) && roadAccessAtChunkCenter(anchor, start)) {
				route = chooseAdjacentRoadNodeRoute(basis, result.mesh(), result.plan().surveyBounds(), routeBounds,
						start, anchor, padBounds, placement.bounds(), roadNodes, checks);
				goal = route.path().getLast();
			} else {
				route = chooseRoute(basis, result.mesh(), result.plan().surveyBounds(), routeBounds, start, goal,
						anchor, placement.task().id(), padBounds, placement.bounds(), checks);
			}
			// Any lot without a valid route rejects the whole layout; no partial network is
			// returned.
			if (!route.valid()) {
				throw new RejectedLayout(RejectionReason.NO_SAFE_PAD_ACCESS_CORRIDOR);
			}
			List<ChunkCell> path = route.path();
			if (placement.insideCity()) {
				// Only inside-city routes grow the city mask, and only with cells inside the
				// search envelope.
				for (ChunkCell cell : path) {
					if (basis.searchEnvelope().contains(cell)) {
						cityMask.add(cell);
					}
				}
			}
			corridors.add(new CorridorHint("b7_cities:corridor_hint/" + resourceSuffix(placement.task().id()),
					placement.task().id(), start, goal, anchor, route.kind(), path, route.minimumY(),
					route.maximumY(), route.maximumStepBlocks(), route.waterCells(), route.risk(),
					travelSurfaceWidth(basis), engineeringReadWidth(basis, route.kind())));
			// A path cell becomes a joinable node only if a travel-width box centred on it misses
			// every pad and checks.node accepts it, so cells beside pads carry traffic but take no
			// branches.
			for (ChunkCell cell : path) {
				if (!intersectsAny(centeredCorridorBox(cell, travelSurfaceWidth(basis)), padBounds)
						&& checks.node(cell)) {
					roadNodes.add(cell);
				}
			}
		}
		TreeSet<ChunkCell> workMask = new TreeSet<>(cityMask);
		workMask.addAll(outsideChunks);
		// Work mask = city mask plus outside lot chunks plus every corridor cell.
		corridors.forEach(corridor -> workMask.addAll(corridor.path()));
		return new PreliminaryNetwork(Collections.unmodifiableNavigableSet(cityMask),
				Collections.unmodifiableNavigableSet(workMask), List.copyOf(corridors));
	}

	/** Tries every distinct width and route variant and keeps the best valid, lowest-risk, shortest route. */
	private static Route chooseRoute(TerracedCityPlanningBasis basis, SurfaceMesh mesh,
			CoarseSurfaceSurveyor.Bounds surveyBounds, CoarseSurfaceSurveyor.Bounds routeBounds, ChunkCell start,
			ChunkCell goal, RoadAccessAnchor anchor, String ownerId, List<BlockRect> padBounds, BlockRect ownerPad,
			OpenRoadChecks checks) {
		// Both preconditions tie the anchor to this route's start and owner pad; a mismatch throws
		// instead of routing.
		require(anchor.chunk().equals(start), "Road-access anchor differs from the route start chunk");
		require(anchor.lotBounds().equals(ownerPad), "Road-access anchor differs from the route owner pad");
		// The TreeSet removes repeated widths; if the travel width and every read width are equal,
		// only four searches run.
		TreeSet<Integer> widths = new TreeSet<>();
		widths.add(travelSurfaceWidth(basis));
		for (CorridorKind kind : CorridorKind.values()) {
			widths.add(engineeringReadWidth(basis, kind));
		}
		ArrayList<Route> candidates = new ArrayList<>();
		Set<List<ChunkCell>> seenPaths = new HashSet<>();
		for (int width : widths) {
			for (int variant = 0; variant < 4; variant++) {
				List<ChunkCell> path = boundedRoute(basis, mesh, surveyBounds, routeBounds, start, goal, anchor,
						width, variant, padBounds, checks);
				// An empty path means no route was found; seenPaths compares paths element by
				// element, so the same path from another width or variant is graded only once.
				if (!path.isEmpty() && seenPaths.add(path)) {
					candidates.add(assessRoute(basis, mesh, surveyBounds, anchor, path, padBounds, ownerPad, checks));
				}
			}
		}
		if (candidates.isEmpty()) {
			// With no path at all, the invalid result holds just the start cell, and the caller
			// rejects the layout.
			return Route.invalid(List.of(start));
		}
		// Valid routes come first, then lower risk, then fewer cells, then a tie value seeded from
		// the basis; two valid risk-3 routes of 5 and 7 cells pick the 5-cell one.
		Comparator<Route> comparator = Comparator.comparing(Route::valid).reversed().thenComparingInt(Route::risk)
				.thenComparingInt(route -> route.path().size())
				.thenComparingLong(route -> tie(basis.selectionSeed(), ownerId, route.path().hashCode(),
						route.kind().ordinal(), "route"));
		return candidates.stream().min(comparator).orElseThrow();
	}

	/**
	 * Builds its own OpenRoadChecks over a new MutableWork from the policy limits, so this entry
	 * point shares no work state with a preliminaryNetwork run.
	 */
	static Route chooseAdjacentRoadNodeRoute(TerracedCityPlanningBasis basis, SurfaceMesh mesh,
			CoarseSurfaceSurveyor.Bounds surveyBounds, CoarseSurfaceSurveyor.Bounds routeBounds, ChunkCell start,
			RoadAccessAnchor anchor, List<BlockRect> padBounds, BlockRect ownerPad, Set<ChunkCell> roadNodes) {
		return chooseAdjacentRoadNodeRoute(basis, mesh, surveyBounds, routeBounds, start, anchor, padBounds,
				ownerPad, roadNodes,
				new OpenRoadChecks(basis, mesh, new MutableWork(basis.terrainOptimizationPolicy().limits())));
	}

	/** One-step route from a chunk-centred port, preferring existing road nodes and the facing neighbour. */
	private static Route chooseAdjacentRoadNodeRoute(TerracedCityPlanningBasis basis, SurfaceMesh mesh,
			CoarseSurfaceSurveyor.Bounds surveyBounds, CoarseSurfaceSurveyor.Bounds routeBounds, ChunkCell start,
			RoadAccessAnchor anchor, List<BlockRect> padBounds, BlockRect ownerPad, Set<ChunkCell> roadNodes,
			OpenRoadChecks checks) {
		require(roadAccessAtChunkCenter(anchor, start),
				"Adjacent road-node selection requires a chunk-centred outer port");
		// The facing neighbour is inserted first; if the offsets produce it again, the set keeps
		// one copy.
		LinkedHashSet<ChunkCell> neighbors = new LinkedHashSet<>();
		neighbors.add(outwardNeighbor(start, anchor.facing()));
		for (int[] offset : neighborOffsets(0)) {
			neighbors.add(new ChunkCell(Math.addExact(start.x(), offset[0]), Math.addExact(start.z(), offset[1])));
		}
		// Negated keys sort false first: existing road nodes come first, then the facing
		// neighbour, then natural order. The first valid two-cell route wins.
		for (ChunkCell neighbor : neighbors.stream()
				.sorted(Comparator.comparing((ChunkCell candidate) -> !roadNodes.contains(candidate))
						.thenComparing(candidate -> !candidate.equals(outwardNeighbor(start, anchor.facing())))
						.thenComparing(Comparator.naturalOrder())).toList()) {
			// Neighbours whose centre falls outside the route bounds are skipped without being
			// graded.
			if (!chunkCenterInside(neighbor, routeBounds)) {
				continue;
			}
			Route route = assessRoute(basis, mesh, surveyBounds, anchor, List.of(start, neighbor), padBounds,
					ownerPad, checks);
			if (route.valid()) {
				return route;
			}
		}
		return Route.invalid(List.of(start));
	}

	private static ChunkCell outwardNeighbor(ChunkCell cell, CityBuildingMetadataAdapter.Direction direction) {
		return switch (direction) {
			// NORTH lowers z and SOUTH raises it; exact arithmetic throws at the int limits
			// instead of wrapping.
			case NORTH -> new ChunkCell(cell.x(), Math.subtractExact(cell.z(), 1));
			case EAST -> new ChunkCell(Math.addExact(cell.x(), 1), cell.z());
			case SOUTH -> new ChunkCell(cell.x(), Math.addExact(cell.z(), 1));
			case WEST -> new ChunkCell(Math.subtractExact(cell.x(), 1), cell.z());
		};
	}

	private static Route assessRoute(TerracedCityPlanningBasis basis, SurfaceMesh mesh,
			CoarseSurfaceSurveyor.Bounds surveyBounds, RoadAccessAnchor anchor, List<ChunkCell> path,
			List<BlockRect> padBounds, BlockRect ownerPad, OpenRoadChecks checks) {
		// Path shape is checked first, then the profile; geometry comes last because its read
		// width depends on the corridor kind that the observation reports.
		if (!checks.turnsAndEnd(path)) {
			return Route.invalid(path);
		}
		RouteObservation observation = checks.routeObservation(basis, mesh, anchor, path, travelSurfaceWidth(basis));
		if (!observation.valid()) {
			return Route.invalid(path);
		}
		CorridorKind kind = observation.kind();
		if (!routeGeometryValid(basis, mesh, surveyBounds, anchor, path, travelSurfaceWidth(basis),
				engineeringReadWidth(basis, kind), padBounds, ownerPad)) {
			return Route.invalid(path);
		}
		return new Route(path, kind, observation.minimumY(), observation.maximumY(), observation.maximumStepBlocks(),
				observation.waterCells(), observation.risk(), true);
	}

/*
 * Checks coarse road corridors and picks a shared network hub for a terraced city layout, both
 * from samples of a surface mesh. observeRoute samples every mesh point under a corridor's
 * geometry and sorts the corridor into a kind with a risk score. commonNetworkHub looks for a
 * ranked core chunk cell that every inside-city road-access anchor can reach. It first tries the
 * best intrinsic hub directly, then falls back to breadth-first propagation of per-anchor bitsets
 * over the core cells. Hub results, including failures, are stored in the OpenRoadChecks cache
 * under an order-independent HorizontalHubKey, and the checks object must belong to the same basis
 * and mesh as the call.
 */

	/**
	 * Cache key for hub searches; both lists are sorted, so the same pads and anchors given in any
	 * order produce an equal key, while duplicates are kept.
	 */
	private record HorizontalHubKey(CoarseSurfaceSurveyor.Bounds surveyBounds,
			List<BlockRect> occupiedPads, List<HorizontalHubAnchor> internalAnchors) {
		private static HorizontalHubKey of(CoarseSurfaceSurveyor.Bounds surveyBounds,
				List<BlockRect> occupiedPads, List<RoadAccessAnchor> internalAnchors) {
			Objects.requireNonNull(occupiedPads, "common-hub occupied pads");
			Objects.requireNonNull(internalAnchors, "common-hub internal anchors");
			// Each pad is null-checked before sorting, so a null element fails with a named
			// message instead of inside the comparator.
			var pads = occupiedPads.stream()
					.map(pad -> Objects.requireNonNull(pad, "common-hub occupied pad"))
					.sorted().toList();
			// Only block position, facing and lot bounds enter the key, so anchors that differ
			// only in other fields share one cache entry.
			var anchors = internalAnchors
					.stream().map(HorizontalHubAnchor::of).sorted().toList();
			return new HorizontalHubKey(Objects.requireNonNull(surveyBounds, "common-hub survey bounds"),
					pads, anchors);
		}
	}

	/**
	 * Total ordering by block X, then block Z, then facing ordinal, then lot bounds; hub searches
	 * use it to visit anchors in a fixed order.
	 */
	private record HorizontalHubAnchor(int blockX, int blockZ, CityBuildingMetadataAdapter.Direction facing,
			BlockRect lotBounds) implements Comparable<HorizontalHubAnchor> {
		private static HorizontalHubAnchor of(RoadAccessAnchor anchor) {
			Objects.requireNonNull(anchor, "common-hub internal anchor");
			return new HorizontalHubAnchor(
					anchor.blockX(), anchor.blockZ(), anchor.facing(), anchor.lotBounds());
		}

		@Override
		public int compareTo(HorizontalHubAnchor other) {
			int compare = Integer.compare(this.blockX, other.blockX);
			if (compare == 0) {
				compare = Integer.compare(this.blockZ, other.blockZ);
			}
			if (compare == 0) {
				compare = Integer.compare(this.facing.ordinal(), other.facing.ordinal());
			}
			return compare == 0 ? this.lotBounds.compareTo(other.lotBounds) : compare;
		}
	}

	/**
	 * Samples the mesh at every point covered by the route boxes, tracks the Y range and water
	 * count, and measures the steepest step between neighbouring samples and along the access leg.
	 * It then classifies the corridor; any missing or unusable sample makes the whole observation
	 * invalid.
	 */
	static RouteObservation observeRoute(TerracedCityPlanningBasis basis, SurfaceMesh mesh,
			RoadAccessAnchor anchor, List<ChunkCell> chunkPath, int travelSurfaceWidth) {
		Objects.requireNonNull(basis, "planning basis");
		Objects.requireNonNull(mesh, "surface mesh");
		Objects.requireNonNull(anchor, "road-access anchor");
		require(chunkPath != null && !chunkPath.isEmpty(), "Coarse corridor path is empty");
		require(chunkPath.getFirst().equals(anchor.chunk()),
				"Coarse corridor does not start at its road-access anchor chunk");
		require(travelSurfaceWidth >= 1,
				"Road and both footpaths must have a positive configured width");
		var routeBoxes = routeGeometryBoxes(
				anchor, chunkPath, travelSurfaceWidth, travelSurfaceWidth, false);
		// The TreeMap drops points shared by overlapping boxes and gives a fixed iteration order.
		var observedByPoint = new TreeMap<SurfaceMesh.Point, SurfaceFacts>();
		for (var point : coarseSampleClosure(routeBoxes)) {
			var sample = mesh.exactSample(point.x(), point.z()).orElse(null);
			if (sample == null || !usableCorridorFacts(basis, sample.facts())) {
				return RouteObservation.invalid();
			}
			observedByPoint.put(point, sample.facts());
		}
		// A closure with no points yields no data, so the route is treated as invalid instead of
		// as flat.
		if (observedByPoint.isEmpty()) {
			return RouteObservation.invalid();
		}
		// The Y range is seeded with the level just above the road surface, so it always includes
		// the anchor's level; addExact throws on overflow.
		int roadY = Math.addExact(anchor.roadSurfaceY(), 1);
		int observedMinimumY = roadY;
		int observedMaximumY = roadY;
		int waterCells = 0;
		for (var facts : observedByPoint.values()) {
			int y = facts.firstFreeY().requireKnown();
			observedMinimumY = Math.min(observedMinimumY, y);
			observedMaximumY = Math.max(observedMaximumY, y);
			// Any hydrology other than DRY counts as water, rivers included.
			if (facts.hydrology().requireKnown() != SurfaceFacts.Hydrology.DRY) {
				waterCells = Math.incrementExact(waterCells);
			}
		}
		int maximumStepBlocks = 0;
		// East, south and both diagonals only: opposite directions are left out, so each
		// neighbouring pair is measured once from one end.
		int[][] neighbourOffsets = {{8, 0}, {0, 8}, {8, 8}, {8, -8}};
		for (var entry : observedByPoint.entrySet()) {
			var point = entry.getKey();
			int y = entry.getValue().firstFreeY().requireKnown();
			for (var offset : neighbourOffsets) {
				// Coordinates are added in long arithmetic, and points past the coordinate limit
				// are skipped rather than wrapping around.
				var neighbour = surfacePointOrNull(
						(long) point.x() + offset[0], (long) point.z() + offset[1]);
				if (neighbour == null) {
					continue;
				}
				var neighbourFacts = observedByPoint.get(neighbour);
				if (neighbourFacts != null) {
					int neighbourY = neighbourFacts.firstFreeY().requireKnown();
					maximumStepBlocks = Math.max(maximumStepBlocks, equivalentChunkRise(
							y, neighbourY, point.x(), point.z(), neighbour.x(), neighbour.z()));
				}
			}
		}
		// Access-leg steps are measured from the anchor's road level with a minimum run of 8.
		// Example: a rise of 2 at 2 blocks gives 2·16+7=39, divided by 8 is 4; with run 2 it would
		// be 16.
		for (var point : coarseSampleClosure(
				accessLegBoxes(anchor, chunkPath, travelSurfaceWidth, travelSurfaceWidth, false))) {
			var facts = observedByPoint.get(point);
			// Every access-leg point must also be in the sampled route closure, or the observation
			// is invalid.
			if (facts == null) {
				return RouteObservation.invalid();
			}
			int elevation = facts.firstFreeY().requireKnown();
			maximumStepBlocks = Math.max(maximumStepBlocks, equivalentChunkRise(
					roadY, elevation, anchor.blockX(), anchor.blockZ(), point.x(), point.z(), 8));
		}
		int centreX = chunkCenterCoordinate(chunkPath.getLast().x());
		int centreZ = chunkCenterCoordinate(chunkPath.getLast().z());
		var centre = observedByPoint.get(new SurfaceMesh.Point(centreX, centreZ));
		if (centre == null) {
			return RouteObservation.invalid();
		}
		int centreSurfaceY = centre.firstFreeY().requireKnown();
		// Cut depth is measured from the higher of the road level and the end chunk's centre
		// surface.
		int endpointForegroundY = Math.max(roadY, centreSurfaceY);
		CorridorKind kind;
		// Kinds are chosen in priority order: water gives BRIDGE, an over-deep cut gives TUNNEL, a
		// grade too steep gives SWITCHBACK, and otherwise CONTOUR.
		if (waterCells > 0) {
			kind = CorridorKind.BRIDGE_REVIEW_REQUIRED;
		} else if (observedMaximumY - endpointForegroundY
				> basis.cityPolicy().secondaryRoad().maxOpenCutDepth()) {
			kind = CorridorKind.TUNNEL_REVIEW_REQUIRED;
		} else if ((long) maximumStepBlocks * basis.cityPolicy().secondaryRoad()
				.maxGradeReciprocal() > 16L) {
			kind = CorridorKind.SWITCHBACK;
		} else {
			kind = CorridorKind.CONTOUR;
		}
		// Weighted sum: water·10000 + step·100 + Y spread. Example: no water, step 3 and spread 5
		// give 305. Exact arithmetic throws rather than wrapping.
		int risk = Math.addExact(Math.multiplyExact(waterCells, 10_000),
				Math.addExact(Math.multiplyExact(maximumStepBlocks, 100),
						observedMaximumY - observedMinimumY));
		return new RouteObservation(
				kind, observedMinimumY, observedMaximumY, maximumStepBlocks, waterCells, risk, true);
	}

	/**
	 * All four facts must be known before any requireKnown runs, which the short-circuit order
	 * ensures. The biome must equal the city's biome or be a river corridor, and protection must
	 * be CLEAR.
	 */
	static boolean usableCorridorFacts(TerracedCityPlanningBasis basis, SurfaceFacts facts) {
		return facts.firstFreeY().isKnown() && facts.biomeId().isKnown()
				&& facts.hydrology().isKnown() && facts.protection().isKnown()
				&& (basis.biomeId().equals(facts.biomeId().requireKnown())
						|| riverCorridorBiome(facts))
				&& facts.protection().requireKnown() == SurfaceFacts.Protection.CLEAR;
	}

	/**
	 * A river corridor needs RIVER hydrology together with one of the two listed river biome ids.
	 */
	private static boolean riverCorridorBiome(SurfaceFacts facts) {
		return facts.hydrology().requireKnown() == SurfaceFacts.Hydrology.RIVER
				&& ("minecraft:river".equals(facts.biomeId().requireKnown())
						|| "minecraft:frozen_river".equals(facts.biomeId().requireKnown()));
	}

	/**
	 * Returns null beyond ±30,000,000 on either axis, so the int casts below never truncate.
	 */
	private static SurfaceMesh.Point surfacePointOrNull(long x, long z) {
		if (Math.abs(x) > 30_000_000L || Math.abs(z) > 30_000_000L) {
			return null;
		}
		return new SurfaceMesh.Point((int) x, (int) z);
	}

	private static int equivalentChunkRise(int firstY, int secondY, int firstBlockX,
			int firstBlockZ, int secondBlockX, int secondBlockZ) {
		return equivalentChunkRise(firstY, secondY, firstBlockX, firstBlockZ, secondBlockX,
				secondBlockZ, 1);
	}

	/**
	 * Returns rise per 16 blocks of run, rounded up by adding run−1 before floorDiv. Run is the
	 * larger axis distance, but at least minimumRunBlocks. Example: rise 3 over run 8 gives
	 * (48+7)/8 = 6.
	 */
	private static int equivalentChunkRise(int firstY, int secondY, int firstBlockX,
			int firstBlockZ, int secondBlockX, int secondBlockZ, int minimumRunBlocks) {
		require(minimumRunBlocks >= 1, "Minimum grade-observation run must be positive");
		long rise = Math.abs((long) firstY - (long) secondY);
		long run = Math.max(minimumRunBlocks, Math.max(Math.abs((long) firstBlockX - secondBlockX),
				Math.abs((long) firstBlockZ - secondBlockZ)));
		long scaledRiseCeiling = Math.addExact(Math.multiplyExact(rise, 16L), run - 1L);
		return Math.toIntExact(Math.floorDiv(scaledRiseCeiling, run));
	}

	/**
	 * Only inside-city placements give anchors. With none, commonNetworkHub returns empty and this
	 * throws NO_SAFE_COARSE_HUB.
	 */
	private static ChunkCell selectNetworkHub(TerracedCityPlanningBasis basis,
			CoarseSurfaceSurveyor.Result survey, List<BlockRect> occupiedBounds,
			List<Placement> placements, OpenRoadChecks checks) {
		var internalAnchors = placements.stream().filter(Placement::insideCity)
				.map(placement -> placement.roadAccessAnchor(travelSurfaceWidth(basis)))
				.toList();
		return commonNetworkHub(basis, survey, occupiedBounds, internalAnchors, checks)
				.orElseThrow(() -> new RejectedLayout(RejectionReason.NO_SAFE_COARSE_HUB));
	}

	/**
	 * Checks identity, not equality, against the cache's basis and mesh. An empty anchor list
	 * returns before the cache is read or written.
	 */
	static Optional<ChunkCell> commonNetworkHub(TerracedCityPlanningBasis basis,
			CoarseSurfaceSurveyor.Result survey, List<BlockRect> occupiedBounds,
			List<RoadAccessAnchor> internalAnchors, OpenRoadChecks checks) {
		require(checks.basis == basis && checks.mesh == survey.mesh(),
				"Common-hub cache differs from its solve-local basis or survey mesh");
		var key = HorizontalHubKey.of(survey.plan().surveyBounds(),
				occupiedBounds, internalAnchors);
		if (key.internalAnchors().isEmpty()) {
			return Optional.empty();
		}
		var cached = checks.hubs.get(key);
		// Cached values are Optionals, so failed searches are cached too and are not repeated for
		// the same key.
		if (cached != null) {
			return cached;
		}
		// Sorting by the projected anchor makes the visit order, and so the first failure found,
		// independent of input order.
		var orderedAnchors = internalAnchors.stream()
				.sorted(Comparator.comparing(HorizontalHubAnchor::of))
				.toList();
		// If no intrinsic hub exists given the occupied pads, the failure is recorded and cached
		// without trying other cells.
		var intrinsicHub = highestRankedIntrinsicHub(
				basis, survey, key.occupiedPads(), checks);
		if (intrinsicHub.isEmpty()) {
			checks.work.recordHubFailure("NO_INTRINSIC_NODE", key);
			return checks.rememberHub(key, Optional.empty());
		}
		var intrinsicCell = intrinsicHub.orElseThrow();
		// Fast path: every anchor reaches the best-ranked intrinsic hub directly.
		boolean reachesIntrinsicHub = true;
		for (var anchor : orderedAnchors) {
			checks.work.visit();
			if (!reachesFreeNetworkCell(
					basis, survey, key.occupiedPads(), anchor, intrinsicCell, checks)) {
				reachesIntrinsicHub = false;
				break;
			}
		}
		if (reachesIntrinsicHub) {
			checks.fastHubSelection();
			return checks.rememberHub(key, Optional.of(intrinsicCell));
		}
		// Some anchor cannot reach the top intrinsic cell directly, so the search moves to the
		// component-propagation method.
		return componentIntersectionNetworkHub(basis, survey, key, orderedAnchors, checks);
	}

	/**
	 * Skips the cache lookup and the fast path, and intersects full per-anchor reachable sets; the
	 * result is still stored through rememberHub.
	 */
	static Optional<ChunkCell> commonNetworkHubFullScan(TerracedCityPlanningBasis basis,
			CoarseSurfaceSurveyor.Result survey, List<BlockRect> occupiedBounds,
			List<RoadAccessAnchor> internalAnchors, OpenRoadChecks checks) {
		require(checks.basis == basis && checks.mesh == survey.mesh(),
				"Full common-hub scan differs from its solve-local basis or survey mesh");
		var key = HorizontalHubKey.of(
				survey.plan().surveyBounds(), occupiedBounds, internalAnchors);
		if (key.internalAnchors().isEmpty()) {
			return Optional.empty();
		}
		return fullIntersectionNetworkHub(basis, survey, key,
				internalAnchors.stream().sorted(Comparator.comparing(HorizontalHubAnchor::of)).toList(),
				checks);
	}

	static Optional<ChunkCell> commonNetworkHubComponentScan(
			TerracedCityPlanningBasis basis, CoarseSurfaceSurveyor.Result survey,
			List<BlockRect> occupiedBounds, List<RoadAccessAnchor> internalAnchors,
			OpenRoadChecks checks) {
		require(checks.basis == basis && checks.mesh == survey.mesh(),
				"Component common-hub scan differs from its solve-local basis or survey mesh");
		var key = HorizontalHubKey.of(
				survey.plan().surveyBounds(), occupiedBounds, internalAnchors);
		if (key.internalAnchors().isEmpty()) {
			return Optional.empty();
		}
		return componentIntersectionNetworkHub(basis, survey, key,
				internalAnchors.stream().sorted(Comparator.comparing(HorizontalHubAnchor::of)).toList(),
				checks);
	}

	/**
	 * Keeps only the cells every anchor can reach and stops as soon as that set is empty.
	 * Survivors are sorted by hubRanking and the first one is returned, with no
	 * intrinsicHubCandidate test.
	 */
	private static Optional<ChunkCell> fullIntersectionNetworkHub(
			TerracedCityPlanningBasis basis, CoarseSurfaceSurveyor.Result survey,
			HorizontalHubKey key, List<RoadAccessAnchor> orderedAnchors, OpenRoadChecks checks) {
		TreeSet<ChunkCell> intersection = null;
		for (var anchor : orderedAnchors) {
			checks.work.visit();
			var reachable = reachableFreeNetworkCells(
					basis, survey, key.occupiedPads(), anchor, checks);
			if (intersection == null) {
				intersection = new TreeSet<>(reachable);
			} else {
				intersection.retainAll(reachable);
			}
			if (intersection.isEmpty()) {
				return checks.rememberHub(key, Optional.empty());
			}
		}
		if (intersection == null || intersection.isEmpty()) {
			return checks.rememberHub(key, Optional.empty());
		}
		var orderedCells = new ArrayList<>(intersection);
		orderedCells.sort(hubRanking(basis));
		return checks.rememberHub(key, Optional.of(orderedCells.getFirst()));
	}

	/**
	 * Builds per-cell anchor bitsets over the ranked core cells, checks each anchor's access
	 * strips, links neighbouring cells whose corridor segment is clear, and spreads reachability
	 * breadth-first. The first cell in rank order that covers every anchor and passes
	 * intrinsicHubCandidate becomes the hub.
	 */
	private static Optional<ChunkCell> componentIntersectionNetworkHub(
			TerracedCityPlanningBasis basis, CoarseSurfaceSurveyor.Result survey,
			HorizontalHubKey key, List<RoadAccessAnchor> orderedAnchors,
			OpenRoadChecks checks) {
		// List positions double as bitset and array indices, and their order is the ranking, so
		// the final scan by index returns the best-ranked match.
		var cells = rankedCoreCells(basis);
		var cellIndex = new HashMap<ChunkCell, Integer>();
		for (int index = 0; index < cells.size(); index++) {
			cellIndex.put(cells.get(index), index);
		}
		int anchorCount = orderedAnchors.size();
		// anchorAttachments marks the cell each anchor starts in; intrinsicAttachments marks a
		// start cell whose own single-chunk route is clear, so that anchor counts as covering it.
		var anchorAttachments = new BitSet[cells.size()];
		var intrinsicAttachments = new BitSet[cells.size()];
		for (int index = 0; index < cells.size(); index++) {
			anchorAttachments[index] = new BitSet(anchorCount);
			intrinsicAttachments[index] = new BitSet(anchorCount);
		}
		int travelSurfaceWidth = travelSurfaceWidth(basis);
		var work = checks.work;
		for (int anchorIndex = 0; anchorIndex < anchorCount; anchorIndex++) {
			var anchor = orderedAnchors.get(anchorIndex);
			// An anchor whose start chunk is not a core cell fails the whole search, and that
			// failure is cached.
			var cell = cellIndex.get(anchor.chunk());
			if (cell == null) {
				work.recordHubFailure("START_OUTSIDE_CORE", key);
				return checks.rememberHub(key, Optional.empty());
			}
			anchorAttachments[cell].set(anchorIndex);
			// Each access strip must miss every occupied pad, lie inside the survey bounds and
			// have usable terrain. The first violation rejects the key.
			for (var rectangle : lotAccessStripBoxes(anchor, travelSurfaceWidth, false)) {
				work.visit();
				if (intersectsAny(rectangle, key.occupiedPads(), work)) {
					work.recordHubFailure("ACCESS_INTERSECTS_PAD", key);
					return checks.rememberHub(key, Optional.empty());
				}
				if (!survey.plan().surveyBounds().contains(rectangle.asSurveyBounds())) {
					work.recordHubFailure("ACCESS_OUTSIDE_SURVEY", key);
					return checks.rememberHub(key, Optional.empty());
				}
				if (!checks.hubCorridorFacts(basis, survey.mesh(), rectangle)) {
					work.recordHubFailure("ACCESS_TERRAIN", key);
					return checks.rememberHub(key, Optional.empty());
				}
			}
			if (checks.hubGeometryClear(basis, survey.mesh(), survey.plan().surveyBounds(),
					routeGeometryBoxes(anchor, List.of(anchor.chunk()), travelSurfaceWidth,
							travelSurfaceWidth, false), key.occupiedPads())) {
				intrinsicAttachments[cell].set(anchorIndex);
			}
		}
		// Undirected adjacency between core cells joined by a clear corridor segment.
		List<List<Integer>> adjacency = new ArrayList<>(cells.size());
		int adjacentEdgeCount = 0;
		for (int i = 0; i < cells.size(); i++) {
			adjacency.add(new ArrayList<>(4));
		}
		// Only the +X and +Z neighbours are tested, so each undirected pair is checked once, and a
		// clear edge is added in both directions.
		for (int cell = 0; cell < cells.size(); cell++) {
			var chunk = cells.get(cell);
			for (var delta : new int[][] {{1, 0}, {0, 1}}) {
				var neighbour = new ChunkCell(
						Math.addExact(chunk.x(), delta[0]),
						Math.addExact(chunk.z(), delta[1]));
				var neighbourIndex = cellIndex.get(neighbour);
				if (neighbourIndex == null) {
					continue;
				}
				work.visit();
				if (checks.hubGeometryClear(
						basis, survey.mesh(), survey.plan().surveyBounds(), List.of(
								corridorSegmentBox(chunk, neighbour, travelSurfaceWidth)),
						key.occupiedPads())) {
					adjacentEdgeCount = Math.incrementExact(adjacentEdgeCount);
					adjacency.get(cell).add(neighbourIndex);
					adjacency.get(neighbourIndex).add(cell);
				}
			}
		}
		var reachableAnchors = new BitSet[cells.size()];
		var queued = new boolean[cells.size()];
		var queue = new ArrayDeque<Integer>();
		for (int i = 0; i < cells.size(); i++) {
			reachableAnchors[i] = new BitSet(anchorCount);
		}
		int firstHopEdgeCount = 0;
		// Seeds the search with each anchor's first hop from its start cell into neighbouring core
		// cells, using the anchor-specific step geometry rather than a plain segment box.
		for (int anchorIndex = 0; anchorIndex < anchorCount; anchorIndex++) {
			var anchor = orderedAnchors.get(anchorIndex);
			var start = anchor.chunk();
			for (var delta : neighborOffsets(0)) {
				var neighbour = new ChunkCell(
						Math.addExact(start.x(), delta[0]),
						Math.addExact(start.z(), delta[1]));
				var neighbourIndex = cellIndex.get(neighbour);
				if (neighbourIndex == null) {
					continue;
				}
				work.visit();
				if (checks.hubGeometryClear(basis, survey.mesh(), survey.plan().surveyBounds(),
						routeStepBoxes(anchor, start, start, neighbour,
								travelSurfaceWidth, travelSurfaceWidth, false),
						key.occupiedPads())) {
					firstHopEdgeCount = Math.incrementExact(firstHopEdgeCount);
					reachableAnchors[neighbourIndex].set(anchorIndex);
					if (!queued[neighbourIndex]) {
						queued[neighbourIndex] = true;
						queue.addLast(neighbourIndex);
					}
				}
			}
		}
		// Propagate anchor reachability along the adjacency, never through an anchor's own start cell.
		while (!queue.isEmpty()) {
			int current = queue.removeFirst();
			queued[current] = false;
			for (int neighbour : adjacency.get(current)) {
				// The clone is needed because andNot changes its receiver. Removing the
				// neighbour's own start anchors keeps an anchor from counting as reaching its
				// start cell through the graph.
				var delta = (BitSet) reachableAnchors[current].clone();
				delta.andNot(anchorAttachments[neighbour]);
				delta.andNot(reachableAnchors[neighbour]);
				if (delta.isEmpty()) {
					continue;
				}
				reachableAnchors[neighbour].or(delta);
				if (!queued[neighbour]) {
					queued[neighbour] = true;
					queue.addLast(neighbour);
				}
			}
		}
		int maximumAnchorCoverage = 0;
		int commonReachCellCount = 0;
		// Coverage joins graph reachability with intrinsic attachment. Example: with 3 anchors, a
		// cell reached by anchors 0 and 2 that is also anchor 1's clear start cell has coverage 3.
		for (int cell = 0; cell < cells.size(); cell++) {
			var incidentMask = (BitSet) reachableAnchors[cell].clone();
			incidentMask.or(intrinsicAttachments[cell]);
			int coverage = incidentMask.cardinality();
			maximumAnchorCoverage = Math.max(maximumAnchorCoverage, coverage);
			if (coverage != anchorCount) {
				continue;
			}
			commonReachCellCount = Math.incrementExact(commonReachCellCount);
			var candidate = cells.get(cell);
			// A fully covered cell that fails the intrinsic test is passed over, and the scan
			// continues down the ranking.
			if (intrinsicHubCandidate(basis, survey, key.occupiedPads(), candidate, checks)) {
				return checks.rememberHub(key, Optional.of(candidate));
			}
		}
		// The failure tag holds search counters: the best coverage reached, the fully covered
		// cells, and the edge counts.
		work.recordHubFailure("NO_COMMON_INTRINSIC_NODE[anchors=" + anchorCount
				+ ",max_coverage=" + maximumAnchorCoverage
				+ ",common_cells=" + commonReachCellCount
				+ ",normal_edges=" + adjacentEdgeCount
				+ ",first_edges=" + firstHopEdgeCount + "]", key);
		return checks.rememberHub(key, Optional.empty());
	}

/*
 * Plans a chunk-level road layout for a terraced city and groups building pads into zone clusters.
 * Candidate hub cells in the search envelope are ranked by distance from the search center.
 * Breadth-first searches find which free network cells a road-access anchor can reach, and bounded
 * routes between two chunk cells, while keeping clear of occupied building pads. The searches
 * share one OpenRoadChecks object that counts work and caches results under record keys, so a
 * repeated query with the same survey bounds, pads and anchor reuses the earlier answer. Every
 * search is capped by the policy's maxColumns limit.
 */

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

/*
 * Turns a chosen coarse terraced-city layout into a sorted list of exact-terrain candidate zones.
 * It makes one zone per building pad and per public-space pad, then corridor read-reserve boxes
 * with every pad cut out, then retaining-engineering strips around the pads with pads and corridor
 * boxes cut out. Corridor geometry comes from each hint's road-access anchor and chunk path: an
 * access leg from the anchor, then one box per later path edge, with the owner lot optionally
 * subtracted. Rectangle subtraction runs under fixed box and work budgets. Any failed check goes
 * through require instead of yielding a partial result.
 */

    /**
     * Builds zones in four passes that share one set of horizontal bounds, so no two zones get
     * equal bounds. The passes are building pads, public spaces, pad-free corridor boxes, then
     * retaining strips. Returns them sorted and unmodifiable.
     */
    private static List<ExactTerrainDerivationIntent.CandidateZone> candidateZones(
            TerracedCityPlanningBasis basis,
            CoarseSurfaceSurveyor.Bounds surveyBounds,
            List<BuildingPad> buildingPads,
            List<PublicSpacePad> publicSpacePads,
            PreliminaryNetwork network
    ) {
        ArrayList<ExactTerrainDerivationIntent.CandidateZone> zones = new ArrayList<>();
        // Shared by every pass; an add returning false marks a bounds collision.
        Set<CoarseSurfaceSurveyor.Bounds> bounds = new HashSet<>();
        for (BuildingPad pad : buildingPads) {
            CoarseSurfaceSurveyor.Bounds zone = pad.bounds().asSurveyBounds();
            require(bounds.add(zone), "Selected building pads duplicate horizontal bounds");
            zones.add(new ExactTerrainDerivationIntent.CandidateZone(
                    pad.id() + "/exact",
                    ExactTerrainDerivationIntent.OwnerKind.BUILDING_DEMAND,
                    pad.demandId(),
                    ExactTerraceTerrainSnapshotDerivation.Semantic.PAD,
                    zone));
        }
        for (PublicSpacePad publicSpace : publicSpacePads) {
            CoarseSurfaceSurveyor.Bounds zone = publicSpace.bounds().asSurveyBounds();
            // Public-space pads go into the same set as building pads, so one equal to a building
            // pad also fails here.
            require(bounds.add(zone), "Selected public-space pads duplicate horizontal bounds");
            zones.add(new ExactTerrainDerivationIntent.CandidateZone(
                    publicSpace.id() + "/exact",
                    ExactTerrainDerivationIntent.OwnerKind.PUBLIC_SPACE,
                    publicSpace.minimumId(),
                    ExactTerraceTerrainSnapshotDerivation.Semantic.PAD,
                    zone));
        }
        // Every pad of either kind becomes a corridor exclusion; sorting fixes the list order for
        // subtraction and for the later retaining pass.
        List<BlockRect> corridorPadExclusions = new ArrayList<>();
        buildingPads.forEach(pad -> corridorPadExclusions.add(pad.bounds()));
        publicSpacePads.forEach(pad -> corridorPadExclusions.add(pad.bounds()));
        corridorPadExclusions.sort(Comparator.naturalOrder());
        int index = 0;
        // A TreeSet, so identical boxes from different corridors collapse into one zone.
        TreeSet<BlockRect> corridorReadBoxes = new TreeSet<>();
        // Keep one candidate slot free for the public exit.
        for (CorridorHint hint : network.corridors()) {
            for (BlockRect box : padFreeReadReserveBoxes(
                    exactCorridorReadBoxes(hint),
                    corridorPadExclusions)) {
                corridorReadBoxes.add(box);
                // Checked after each insertion, with pads already counted. The strict less-than
                // caps the total at 4095; for example, 4000 pads leave room for 95 distinct
                // corridor boxes. Boxes are counted before the duplicate-bounds skip below, so
                // this check can fail slightly early.
                require((long) corridorReadBoxes.size() + zones.size() < 4096L,
                        "Selected coarse candidate zones leave no public-exit candidate slot");
            }
        }
        for (BlockRect corridorBox : corridorReadBoxes) {
            CoarseSurfaceSurveyor.Bounds zone = corridorBox.asSurveyBounds();
            // Each box, grown by the feature policy's cardinal radius, must lie inside the survey
            // bounds.
            require(
                    surveyBounds.contains(expand(
                            corridorBox,
                            basis.featurePolicy().cardinalRadiusBlocks())),
                    "Selected coarse corridor engineering reserve or its feature halo escapes its survey");
            // Keeping the reserve beside a pad is valid; intruding on a pad is not.
            require(!intersectsAny(corridorBox, corridorPadExclusions),
                    "Selected coarse corridor engineering reserve intersects a pad");
            // A box whose bounds already exist is skipped without consuming an index, so corridor
            // ids stay consecutive.
            if (!bounds.add(zone)) {
                continue;
            }
            zones.add(new ExactTerrainDerivationIntent.CandidateZone(
                    String.format("b7_cities:coarse_corridor/%04d", index++),
                    ExactTerrainDerivationIntent.OwnerKind.CITY_CORRIDOR,
                    basis.cityId(),
                    ExactTerraceTerrainSnapshotDerivation.Semantic.CORRIDOR,
                    zone));
        }
        // Fails when no corridor box survived pad subtraction and the duplicate skip.
        require(index > 0, "Selected coarse layout has no exact corridor candidates");
        // Every travel-width access strip must be covered by the lot-free engineering-width strips.
        for (CorridorHint hint : network.corridors()) {
            // The covering strips are engineering width with the owner lot cut out, so any part of
            // the travel-width strip lying inside the lot stays uncovered and fails the check.
            List<BlockRect> coarseLotStrips = lotAccessStripBoxes(
                    hint.roadAccessAnchor(),
                    hint.engineeringReadWidthBlocks(),
                    true);
            for (BlockRect coarseStrip : lotAccessStripBoxes(
                    hint.roadAccessAnchor(),
                    hint.travelSurfaceWidthBlocks(),
                    false)) {
                require(coveredByUnion(coarseStrip, coarseLotStrips),
                        "Coarse road-access strip is absent from exact candidate intent");
            }
        }
        // Retaining reserves treat pads and corridor read reserves as hard exclusions.
        List<BlockRect> engineeringExclusions = new ArrayList<>(corridorPadExclusions);
        // Copied from the pads, so adding corridor boxes leaves corridorPadExclusions unchanged.
        engineeringExclusions.addAll(corridorReadBoxes);
        int retainingIndex = 0;
        // Both pad kinds are passed as the pads to surround, so public-space pads get retaining
        // strips too.
        for (CoarseSurfaceSurveyor.Bounds retaining : retainingEngineeringBounds(
                basis,
                surveyBounds,
                corridorPadExclusions,
                engineeringExclusions)) {
            require(
                    bounds.add(retaining),
                    "Selected retaining-engineering reserve duplicates an existing candidate");
            // Checked before each add. With 4094 zones, 4095 < 4096 passes; with 4095 zones the
            // check fails, so one slot always stays free.
            require(
                    (long) zones.size() + 1L < 4096L,
                    "Selected coarse candidate zones leave no public-exit candidate slot");
            zones.add(new ExactTerrainDerivationIntent.CandidateZone(
                    String.format("b7_cities:coarse_retaining/%04d", retainingIndex++),
                    ExactTerrainDerivationIntent.OwnerKind.RETAINING_ENGINEERING,
                    basis.cityId(),
                    ExactTerraceTerrainSnapshotDerivation.Semantic.RETAINING,
                    retaining));
        }
        // The final order follows CandidateZone's natural ordering, not the order of the passes
        // above.
        zones.sort(Comparator.naturalOrder());
        return List.copyOf(zones);
    }

    /** Projection of the corridor's read reserve, in canonical order. */
    static List<CoarseSurfaceSurveyor.Bounds> exactCorridorReadBounds(CorridorHint hint) {
        Objects.requireNonNull(hint, "corridor hint");
        // Only the owner lot is removed here; other pads stay inside the returned boxes.
        List<BlockRect> boxes = exactCorridorReadBoxes(hint);
        return boxes.stream().map(BlockRect::asSurveyBounds).toList();
    }


    /** Travel-width geometry of one coarse hint. */
    static List<CoarseSurfaceSurveyor.Bounds> exactCorridorTravelBounds(CorridorHint hint) {
        Objects.requireNonNull(hint, "corridor hint");
        // Travel width is used for both widths and the lot is kept, giving the drivable surface
        // rather than an engineering reserve.
        return routeGeometryBoxes(
                hint.roadAccessAnchor(),
                hint.path(),
                hint.travelSurfaceWidthBlocks(),
                hint.travelSurfaceWidthBlocks(),
                false)
                .stream().map(BlockRect::asSurveyBounds).toList();
    }

    /** Corridor read reserve with the given pads subtracted; the owner lot must be among them. */
    static List<CoarseSurfaceSurveyor.Bounds> padFreeCorridorReadBounds(
            CorridorHint hint,
            List<BlockRect> padBounds
    ) {
        Objects.requireNonNull(hint, "corridor hint");
        // Guarantees the anchor's lot is among the subtracted boxes; the result is sorted and
        // deduplicated by padFreeReadReserveBoxes.
        require(padBounds.contains(hint.roadAccessAnchor().lotBounds()),
                "Engineering reserve projection lacks its original owner lot");
        return padFreeReadReserveBoxes(exactCorridorReadBoxes(hint), padBounds).stream()
                .map(BlockRect::asSurveyBounds)
                .toList();
    }

    static List<BlockRect> selectedPadBounds(Receipt layout) {
        Objects.requireNonNull(layout, "selected coarse layout");
        // The combined cap matches the 8192 exclusion budget of padFreeReadReserveBoxes. The
        // result mixes building and public pads in one sorted list.
        require((long) layout.buildingPads().size() + layout.publicSpaces().size()
                        <= 8192L,
                "Selected pad projection exceeds its box budget");
        ArrayList<BlockRect> bounds = new ArrayList<>();
        layout.buildingPads().forEach(pad -> bounds.add(pad.bounds()));
        layout.publicSpaces().forEach(pad -> bounds.add(pad.bounds()));
        return bounds.stream().sorted().toList();
    }

    /** One block plus a setback for every wall step beyond the first that the maximum wall height needs. */
    static int retainingEngineeringRadius(TerracedCityPolicy.TerrainLimits limits) {
        Objects.requireNonNull(limits, "terraced-city terrain limits");
        // Ceiling of max over preferred, computed as floorDiv(max + preferred - 1, preferred).
        // Example: max 9 and preferred 4 give 12 / 4 = 3 steps; with setback 2 the radius is 1 + 2
        // * 2 = 5. Exact arithmetic throws ArithmeticException on overflow, and a preferred height
        // of zero makes floorDiv throw as well.
        int wallSteps = Math.floorDiv(
                Math.addExact(limits.maxWallHeight(), limits.preferredWallHeight() - 1),
                limits.preferredWallHeight());
        return Math.addExact(1, Math.multiplyExact(
                Math.subtractExact(wallSteps, 1),
                limits.terraceSetbackMin()));
    }

    static boolean standaloneExternalMaterialFits(
            TerracedCityPlanningBasis basis,
            CoarseSurfaceSurveyor.Bounds coarse,
            BlockRect pad,
            TerracedFootprintReadEnvelope envelope
    ) {
        Objects.requireNonNull(basis, "planning basis");
        Objects.requireNonNull(coarse, "coarse survey bounds");
        Objects.requireNonNull(pad, "external pad bounds");
        Objects.requireNonNull(envelope, "material footprint read envelope");
        // The pad and every raw retaining-engineering strip must fit the original survey.
        if (!TerracedCoreReadDemand.fitsOriginalSurvey(pad.asSurveyBounds(), coarse, envelope)) {
            return false;
        }
        for (BlockRect support : rawRetainingEngineeringStrips(basis, pad)) {
            if (!TerracedCoreReadDemand.fitsOriginalSurvey(
                    support.asSurveyBounds(), coarse, envelope)) {
                return false;
            }
        }
        return true;
    }

    /** The four strips of retaining-engineering radius along a pad's sides. */
    private static List<BlockRect> rawRetainingEngineeringStrips(
            TerracedCityPlanningBasis basis,
            BlockRect pad
    ) {
        Objects.requireNonNull(basis, "planning basis");
        Objects.requireNonNull(pad, "retaining pad bounds");
        // The strips touch each side without overlapping the pad and leave out the corners.
        // Example: a pad spanning x 10..20 and z 0..5 (maxima exclusive) with radius 3 gives west
        // x 7..10 and east x 20..23 over z 0..5, plus north z -3..0 and south z 5..8 over x
        // 10..20.
        int radius = retainingEngineeringRadius(basis.cityPolicy().terrain());
        try {
            return List.of(
                    new BlockRect(Math.subtractExact(pad.minX(), radius), pad.minZ(),
                            pad.minX(), pad.maxZExclusive()),
                    new BlockRect(pad.maxXExclusive(), pad.minZ(),
                            Math.addExact(pad.maxXExclusive(), radius), pad.maxZExclusive()),
                    new BlockRect(pad.minX(), Math.subtractExact(pad.minZ(), radius),
                            pad.maxXExclusive(), pad.minZ()),
                    new BlockRect(pad.minX(), pad.maxZExclusive(),
                            pad.maxXExclusive(), Math.addExact(pad.maxZExclusive(), radius)));
        } catch (ArithmeticException failure) {
            throw new IllegalArgumentException(
                    "Retaining-engineering reserve overflows the world domain", failure);
        }
    }

    /**
     * Retaining-engineering strips of every selected pad, minus the occupied candidate bounds,
     * each required to fit the coarse survey together with its feature halo.
     */
    static List<CoarseSurfaceSurveyor.Bounds> retainingEngineeringBounds(
            TerracedCityPlanningBasis basis,
            CoarseSurfaceSurveyor.Bounds survey,
            List<BlockRect> selectedBuildingPads,
            List<BlockRect> ownedCandidateBounds
    ) {
        Objects.requireNonNull(basis, "planning basis");
        Objects.requireNonNull(survey, "coarse survey bounds");
        Objects.requireNonNull(selectedBuildingPads, "selected pads");
        Objects.requireNonNull(ownedCandidateBounds, "occupied candidate bounds");
        require(!selectedBuildingPads.isEmpty(),
                "Retaining-engineering projection has no selected pads");
        // Because every pad must be among the occupied bounds, each pad is cut out of every strip,
        // including the strips of neighbouring pads.
        require(ownedCandidateBounds.containsAll(selectedBuildingPads),
                "Retaining-engineering projection omits an existing pad candidate");
        TreeSet<BlockRect> raw = new TreeSet<>();
        // Iterating pads in sorted order into a TreeSet drops identical strips before any
        // subtraction.
        for (BlockRect pad : new TreeSet<>(selectedBuildingPads)) {
            raw.addAll(rawRetainingEngineeringStrips(basis, pad));
        }
        List<BlockRect> free = padFreeReadReserveBoxes(List.copyOf(raw), ownedCandidateBounds);
        int haloRadius = basis.featurePolicy().cardinalRadiusBlocks();
        List<CoarseSurfaceSurveyor.Bounds> bounds = new ArrayList<>(free.size());
        for (BlockRect box : free) {
            CoarseSurfaceSurveyor.Bounds strip = box.asSurveyBounds();
            // Only the fragments left after subtraction are checked, each grown by the feature
            // halo radius.
            require(survey.contains(expand(box, haloRadius)),
                    "Retaining-engineering reserve or its feature halo escapes the coarse survey");
            bounds.add(strip);
        }
        return List.copyOf(bounds);
    }

    /** Subtracts every exclusion from the read-reserve boxes; output is in canonical order. */
    static List<BlockRect> padFreeReadReserveBoxes(
            List<BlockRect> intendedCorridorBoxes,
            List<BlockRect> exclusions
    ) {
        Objects.requireNonNull(intendedCorridorBoxes, "read-reserve boxes");
        Objects.requireNonNull(exclusions, "original occupied pads");
        // Sizes are checked up front, then elements are counted during the copy; a count that
        // disagrees with size() means the collection changed while being traversed.
        require(intendedCorridorBoxes.size() <= 8192
                        && exclusions.size() <= 8192,
                "Read-reserve input box budget exceeded");
        TreeSet<BlockRect> input = new TreeSet<>();
        TreeSet<BlockRect> masks = new TreeSet<>();
        int inputCount = 0;
        for (BlockRect box : intendedCorridorBoxes) {
            require(++inputCount <= 8192,
                    "Read-reserve actual box budget exceeded");
            // Nulls are rejected, and equal boxes collapse in the TreeSets.
            input.add(Objects.requireNonNull(box, "read-reserve box"));
        }
        int exclusionCount = 0;
        for (BlockRect exclusion : exclusions) {
            require(++exclusionCount <= 8192,
                    "Read-reserve actual pad budget exceeded");
            masks.add(Objects.requireNonNull(exclusion, "original pad"));
        }
        require(inputCount == intendedCorridorBoxes.size()
                        && exclusionCount == exclusions.size(),
                "Read-reserve input collection changed during traversal");
        TreeSet<BlockRect> output = new TreeSet<>();
        // The subtraction work is bounded before each fragment is computed.
        long subtractionWork = 0L;
        // Each input box is cut by every exclusion in turn. An input that is fully covered drops
        // out. Equal fragments merge, but fragments of overlapping inputs can still overlap one
        // another.
        for (BlockRect read : input) {
            List<BlockRect> current = List.of(read);
            for (BlockRect exclusion : masks) {
                ArrayList<BlockRect> next = new ArrayList<>();
                for (BlockRect box : current) {
                    // One unit per subtract call across all inputs, so at most one million calls
                    // run before failing.
                    require(++subtractionWork <= 1_000_000L,
                            "Read-reserve subtraction work budget exceeded");
                    List<BlockRect> fragments = subtract(box, exclusion);
                    require((long) next.size() + fragments.size()
                                    <= 8192L,
                            "Read-reserve intermediate box budget exceeded");
                    next.addAll(fragments);
                }
                current = next;
                // Stops scanning the remaining exclusions once nothing of this input box is left.
                if (current.isEmpty()) {
                    break;
                }
            }
            for (BlockRect fragment : current) {
                output.add(fragment);
                require(output.size() <= 8192,
                        "Read-reserve output box budget exceeded");
            }
        }
        return List.copyOf(output);
    }


    /** Read reserve of a prefix of the hint path, with the owner lot subtracted. */
    static List<CoarseSurfaceSurveyor.Bounds> exactCorridorReadBounds(
            CorridorHint hint,
            List<TerracedCityRequirementSet.ChunkCell> hintPathPrefix
    ) {
        requireHintPathPrefix(hint, hintPathPrefix);
        // A one-cell prefix yields only the anchor-to-start-center leg, because accessLegBoxes
        // handles single-cell paths that way.
        return routeGeometryBoxes(
                hint.roadAccessAnchor(),
                hintPathPrefix,
                hint.engineeringReadWidthBlocks(),
                hint.travelSurfaceWidthBlocks(),
                true).stream().map(BlockRect::asSurveyBounds).toList();
    }

    /**
     * Read reserve of the single edge `path[i-1] -> path[i]`. The first edge has no reserve
     * unless the start chunk's center can be used without touching the owner lot.
     */
    static List<CoarseSurfaceSurveyor.Bounds> exactCorridorReadBounds(
            CorridorHint hint,
            int forwardActionIndex
    ) {
        Objects.requireNonNull(hint, "corridor hint");
        // Valid indices run from 1 to path size minus one, so each index names the edge ending at
        // that path cell.
        require(forwardActionIndex >= 1 && forwardActionIndex < hint.path().size(),
                "Coarse corridor edge index is outside its bound hint");
        TerracedCityRequirementSet.ChunkCell from = hint.path().get(forwardActionIndex - 1);
        TerracedCityRequirementSet.ChunkCell to = hint.path().get(forwardActionIndex);
        List<BlockRect> reserve;
        if (forwardActionIndex == 1) {
            if (!usesSafeStartCenter(
                    hint.roadAccessAnchor(), from, to, hint.travelSurfaceWidthBlocks())) {
                return List.of();
            }
            // Only the start-to-next segment with the lot cut out is returned; the
            // anchor-to-center leg belongs to no single edge.
            reserve = subtract(
                    corridorSegmentBox(from, to, hint.engineeringReadWidthBlocks()),
                    hint.roadAccessAnchor().lotBounds());
        } else {
            // Passing the path start lets routeStepBoxes give the access-leg geometry to an edge
            // that leaves the start again after a revisit.
            reserve = routeStepBoxes(
                    hint.roadAccessAnchor(),
                    hint.start(),
                    from,
                    to,
                    hint.engineeringReadWidthBlocks(),
                    hint.travelSurfaceWidthBlocks(),
                    true);
        }
        return reserve.stream().map(BlockRect::asSurveyBounds).toList();
    }

    static List<CoarseSurfaceSurveyor.Bounds> travelSurfaceBounds(CorridorHint hint) {
        Objects.requireNonNull(hint, "corridor hint");
        // Produces the same travel-width, lot-kept geometry as exactCorridorTravelBounds.
        return routeGeometryBoxes(
                hint.roadAccessAnchor(),
                hint.path(),
                hint.travelSurfaceWidthBlocks(),
                hint.travelSurfaceWidthBlocks(),
                false)
                .stream().map(BlockRect::asSurveyBounds).toList();
    }

    private static void requireHintPathPrefix(
            CorridorHint hint,
            List<TerracedCityRequirementSet.ChunkCell> prefix
    ) {
        Objects.requireNonNull(hint, "corridor hint");
        require(prefix != null && !prefix.isEmpty(), "Coarse corridor prefix is empty");
        require(prefix.size() <= hint.path().size(),
                "Coarse corridor prefix exceeds its bound hint");
        // The prefix must match the path's head element by element.
        for (int i = 0; i < prefix.size(); i++) {
            require(prefix.get(i).equals(hint.path().get(i)),
                    "Coarse corridor prefix differs from its bound hint");
        }
    }

    /** Read reserve of the whole hint path, with the owner lot subtracted. */
    private static List<BlockRect> exactCorridorReadBoxes(CorridorHint hint) {
        return routeGeometryBoxes(
                hint.roadAccessAnchor(),
                hint.path(),
                hint.engineeringReadWidthBlocks(),
                hint.travelSurfaceWidthBlocks(),
                true);
    }

    private static void addUnionBox(TreeSet<BlockRect> boxes, BlockRect box) {
        // Only equal boxes collapse; overlapping boxes stay as separate entries.
        boxes.add(box);
    }

    /**
     * Peels each owner off the still-uncovered pieces and returns true as soon as none remain.
     * With no owners the target itself is left over, so the result is false.
     */
    private static boolean coveredByUnion(BlockRect target, List<BlockRect> owners) {
        List<BlockRect> missing = List.of(target);
        for (BlockRect owner : owners) {
            ArrayList<BlockRect> next = new ArrayList<>();
            for (BlockRect box : missing) {
                next.addAll(subtract(box, owner));
            }
            if (next.isEmpty()) {
                return true;
            }
            missing = List.copyOf(next);
        }
        return missing.isEmpty();
    }

    private static List<BlockRect> lotAccessStripBoxes(
            RoadAccessAnchor anchor,
            int width,
            boolean subtractLot
    ) {
        Objects.requireNonNull(anchor, "road-access anchor");
        // Box of the given width centered on the anchor block.
        BlockRect strip = centeredBlockBox(
                anchor.blockX(), anchor.blockZ(), width);
        return subtractLot ? subtract(strip, anchor.lotBounds()) : List.of(strip);
    }

    private static List<BlockRect> routeGeometryBoxes(
            RoadAccessAnchor anchor,
            List<TerracedCityRequirementSet.ChunkCell> path,
            int engineeringWidth,
            int travelWidth,
            boolean subtractLot
    ) {
        // The path must start in the anchor's chunk, because the access leg is measured from the
        // anchor.
        require(path != null && !path.isEmpty(), "Coarse corridor path is empty");
        require(path.getFirst().equals(anchor.chunk()),
                "Coarse corridor path differs from its road-access start chunk");
        TreeSet<BlockRect> boxes = new TreeSet<>();
        for (BlockRect box : accessLegBoxes(anchor, path, engineeringWidth, travelWidth, subtractLot)) {
            addUnionBox(boxes, box);
        }
        // Starts at index 2 because accessLegBoxes already owns the edge from path[0] to path[1].
        for (int i = 2; i < path.size(); i++) {
            addGeometryBox(boxes, corridorSegmentBox(
                    path.get(i - 1),
                    path.get(i),
                    engineeringWidth), anchor, subtractLot);
        }
        return List.copyOf(boxes);
    }

    private static List<BlockRect> accessLegBoxes(
            RoadAccessAnchor anchor,
            List<TerracedCityRequirementSet.ChunkCell> path,
            int engineeringWidth,
            int travelWidth,
            boolean subtractLot
    ) {
        require(path != null && !path.isEmpty()
                        && path.getFirst().equals(anchor.chunk()),
                "Coarse access leg differs from its road-access start chunk");
        ArrayList<BlockRect> legs = new ArrayList<>(2);
        TerracedCityRequirementSet.ChunkCell start = path.getFirst();
        // A single-cell path has no edge, so its only geometry is the leg from the anchor to the
        // start chunk's center.
        if (path.size() == 1) {
            legs.add(anchorToChunkCenterBox(anchor, start, engineeringWidth));
        } else {
            TerracedCityRequirementSet.ChunkCell next = path.get(1);
            requireCardinallyAdjacent(start, next);
            // The safety test uses travel width, while the boxes added below use engineering
            // width.
            if (usesSafeStartCenter(anchor, start, next, travelWidth)) {
                // The start chunk's center is reachable without touching the lot.
                legs.add(anchorToChunkCenterBox(anchor, start, engineeringWidth));
                legs.add(corridorSegmentBox(start, next, engineeringWidth));
            } else {
                // Otherwise the anchor leads straight to the next chunk's center.
                legs.add(anchorToChunkCenterBox(anchor, next, engineeringWidth));
            }
        }
        // Each leg goes through addGeometryBox into a TreeSet, so lot subtraction is applied and
        // equal boxes merge.
        TreeSet<BlockRect> owned = new TreeSet<>();
        for (BlockRect leg : legs) {
            addGeometryBox(owned, leg, anchor, subtractLot);
        }
        return List.copyOf(owned);
    }

    private static List<BlockRect> routeStepBoxes(
            RoadAccessAnchor anchor,
            TerracedCityRequirementSet.ChunkCell routeStart,
            TerracedCityRequirementSet.ChunkCell from,
            TerracedCityRequirementSet.ChunkCell to,
            int engineeringWidth,
            int travelWidth,
            boolean subtractLot
    ) {
        requireCardinallyAdjacent(from, to);
        // An edge leaving the route start gets the full access-leg treatment instead of a plain
        // segment.
        if (from.equals(routeStart)) {
            return accessLegBoxes(anchor, List.of(routeStart, to), engineeringWidth, travelWidth, subtractLot);
        }
        BlockRect box = corridorSegmentBox(from, to, engineeringWidth);
        // For any other edge the lot is still subtracted, in case a later segment crosses it.
        return subtractLot ? subtract(box, anchor.lotBounds()) : List.of(box);
    }

    private static boolean usesSafeStartCenter(
            RoadAccessAnchor anchor,
            TerracedCityRequirementSet.ChunkCell traversedFrom,
            TerracedCityRequirementSet.ChunkCell traversedTo,
            int travelWidth
    ) {
        // Both the anchor-to-center box and the first segment at travel width must miss the lot;
        // an overlap in either one sends the anchor straight to the next chunk's center.
        return !intersects(
                anchorToChunkCenterBox(anchor, traversedFrom, travelWidth),
                anchor.lotBounds()) && !intersects(
                corridorSegmentBox(traversedFrom, traversedTo, travelWidth),
                anchor.lotBounds());
    }

    private static boolean roadAccessAtChunkCenter(
            RoadAccessAnchor anchor,
            TerracedCityRequirementSet.ChunkCell chunk
    ) {
        // True only when the anchor lies in this chunk and sits exactly on the chunk's center
        // block on both axes.
        return anchor.chunk().equals(chunk)
                && anchor.blockX() == chunkCenterCoordinate(chunk.x())
                && anchor.blockZ() == chunkCenterCoordinate(chunk.z());
    }

    /** Box from the anchor to the chunk's center at the given width. */
    private static BlockRect anchorToChunkCenterBox(
            RoadAccessAnchor anchor, TerracedCityRequirementSet.ChunkCell chunk, int width) {
        // The width applies across the segment from the anchor block to the chunk center.
        return blockSegmentBox(
                anchor.blockX(), anchor.blockZ(),
                chunkCenterCoordinate(chunk.x()), chunkCenterCoordinate(chunk.z()), width);
    }

/*
 * Checks candidate road and lot geometry for a terraced city against a surveyed surface, and
 * scores candidate terrain states as a single weighted cost. Box helpers build block-space
 * rectangles around points or around the chunk-centre segments of corridors, cut lot bounds out of
 * road boxes, and test each box against the survey bounds, blocking lots and surface facts.
 * routeGeometryValid runs two passes over a route: an exact road-width read that must pass
 * geometryClear, then a wider carrier read that has pads removed. score folds earthwork, wall,
 * corridor-hint and trader-distance terms into one total. The nested records are value keys for
 * hub, reachability, geometry and route lookups; their factories sort or copy list inputs so that
 * equal inputs give equal keys.
 */

    /**
     * When accessPerimeter is true, the anchor's lot bounds are first cut out of the full box, so
     * only the surrounding pieces reach addUnionBox; otherwise the whole box is added as one
     * piece.
     */
    private static void addGeometryBox(
            TreeSet<BlockRect> boxes,
            BlockRect fullBox,
            RoadAccessAnchor anchor,
            boolean accessPerimeter) {
        for (BlockRect piece : accessPerimeter ? subtract(fullBox, anchor.lotBounds()) : List.of(fullBox)) {
            addUnionBox(boxes, piece);
        }
    }

    /** Splits the part of the minuend outside the subtrahend into at most four boxes. */
    private static List<BlockRect> subtract(BlockRect minuend, BlockRect subtrahend) {
        // With no overlap, the minuend comes back whole as the only element.
        if (!intersects(minuend, subtrahend)) {
            return List.of(minuend);
        }
        // The cut is the overlap of the two boxes, clipped to the minuend.
        int cutMinX = Math.max(minuend.minX(), subtrahend.minX());
        int cutMinZ = Math.max(minuend.minZ(), subtrahend.minZ());
        int cutMaxX = Math.min(minuend.maxXExclusive(), subtrahend.maxXExclusive());
        int cutMaxZ = Math.min(minuend.maxZExclusive(), subtrahend.maxZExclusive());
        ArrayList<BlockRect> result = new ArrayList<>(4);
        // The Z-side strips span the full minuend width and the X-side strips span only the cut's
        // Z range, so no pieces overlap. Example: minuend [0,10)x[0,10) minus [4,6)x[4,6) gives
        // [0,10)x[0,4), [0,10)x[6,10), [0,4)x[4,6) and [6,10)x[4,6). A subtrahend that covers the
        // whole minuend leaves an empty list.
        addIfNonEmpty(result, minuend.minX(), minuend.minZ(), minuend.maxXExclusive(), cutMinZ);
        addIfNonEmpty(result, minuend.minX(), cutMaxZ, minuend.maxXExclusive(), minuend.maxZExclusive());
        addIfNonEmpty(result, minuend.minX(), cutMinZ, cutMinX, cutMaxZ);
        addIfNonEmpty(result, cutMaxX, cutMinZ, minuend.maxXExclusive(), cutMaxZ);
        // Sorting by BlockRect's natural order makes the piece order independent of the strip
        // order above.
        result.sort(Comparator.naturalOrder());
        return List.copyOf(result);
    }

    private static void addIfNonEmpty(
            List<BlockRect> result,
            int minX,
            int minZ,
            int maxXExclusive,
            int maxZExclusive) {
        // Drops zero-width strips, which occur when the cut touches a minuend edge, e.g.
        // subtrahend minX equal to minuend minX.
        if (minX < maxXExclusive && minZ < maxZExclusive) {
            result.add(new BlockRect(minX, minZ, maxXExclusive, maxZExclusive));
        }
    }

    /**
     * The uncached overload passes null, so corridor facts go straight to corridorFactsClear and
     * no work is counted.
     */
    private static boolean geometryClear(
            TerracedCityPlanningBasis basis,
            SurfaceMesh surface,
            CoarseSurfaceSurveyor.Bounds surfaceBounds,
            List<BlockRect> boxes,
            List<BlockRect> deferredBlockers) {
        return geometryClear(basis, surface, surfaceBounds, boxes, deferredBlockers, null);
    }

    private static boolean geometryClear(
            TerracedCityPlanningBasis basis,
            SurfaceMesh surface,
            CoarseSurfaceSurveyor.Bounds surfaceBounds,
            List<BlockRect> boxes,
            List<BlockRect> deferredBlockers,
            OpenRoadChecks cachedChecks) {
        // Work is counted only when a cache is supplied, because the counter belongs to it.
        MutableWork work = cachedChecks == null ? null : cachedChecks.work;
        // An empty box list is treated as failure rather than passing vacuously.
        if (boxes.isEmpty()) {
            return false;
        }
        for (BlockRect box : boxes) {
            if (work != null) {
                work.visit();
            }
            // Each box, grown by the feature policy's cardinal radius, must lie inside the survey
            // bounds, miss every deferred blocker and have clear corridor facts; the first box
            // that fails ends the check with false.
            if (!surfaceBounds.contains(expand(
                    box,
                    basis.featurePolicy().cardinalRadiusBlocks()))
                    || intersectsAny(box, deferredBlockers, work)
                    || !(cachedChecks == null
                    ? corridorFactsClear(basis, surface, box)
                    : cachedChecks.corridorFacts(basis, surface, box))) {
                return false;
            }
        }
        return true;
    }

    /** Aligned coarse sample points on the 8-block grid covering every read box. */
    private static List<SurfaceMesh.Point> coarseSampleClosure(List<BlockRect> passReads) {
        // The TreeSet merges points shared by overlapping reads and returns them in sorted order.
        TreeSet<SurfaceMesh.Point> points = new TreeSet<>();
        for (BlockRect read : passReads) {
            int minX = alignDown(read.minX(), 8);
            int minZ = alignDown(read.minZ(), 8);
            // Using maxExclusive - 1 aligns the last block inside the read, not the one past it; a
            // read [3,17) on the 8 grid gives x points 0, 8 and 16.
            int maxX = alignDown(read.maxXExclusive() - 1, 8);
            int maxZ = alignDown(read.maxZExclusive() - 1, 8);
            // The long counter lets the step past maxX run without int overflow near
            // Integer.MAX_VALUE.
            for (long x = minX; x <= maxX; x += 8L) {
                for (long z = minZ; z <= maxZ; z += 8L) {
                    // Grid positions with no surface point are skipped, not treated as failures.
                    SurfaceMesh.Point point = surfacePointOrNull(x, z);
                    if (point != null) {
                        points.add(point);
                    }
                }
            }
        }
        return List.copyOf(points);
    }

    /**
     * A zero-length segment gives a width-by-width box around one block.
     */
    private static BlockRect centeredBlockBox(int blockX, int blockZ, int width) {
        return blockSegmentBox(blockX, blockZ, blockX, blockZ, width);
    }

    private static BlockRect blockSegmentBox(
            int firstX,
            int firstZ,
            int secondX,
            int secondZ,
            int width) {
        require(width >= 1, "Coarse corridor read width must be positive");
        // Odd widths centre on the block and even widths put the extra block on the low side:
        // width 5 at x=10 gives [8,13), and width 4 gives [8,12).
        int lowerRadius = width / 2;
        // Exact arithmetic throws on overflow instead of producing a wrapped box.
        int upperRadius = Math.subtractExact(width, lowerRadius);
        return new BlockRect(
                Math.subtractExact(Math.min(firstX, secondX), lowerRadius),
                Math.subtractExact(Math.min(firstZ, secondZ), lowerRadius),
                Math.addExact(Math.max(firstX, secondX), upperRadius),
                Math.addExact(Math.max(firstZ, secondZ), upperRadius));
    }

    /**
     * Passing the same cell twice is accepted because the adjacency check allows a distance of 0.
     */
    private static BlockRect centeredCorridorBox(TerracedCityRequirementSet.ChunkCell cell, int width) {
        return corridorSegmentBox(cell, cell, width);
    }

    private static BlockRect corridorSegmentBox(
            TerracedCityRequirementSet.ChunkCell first,
            TerracedCityRequirementSet.ChunkCell second,
            int width) {
        require(width >= 1, "Coarse corridor read width must be positive");
        requireCardinallyAdjacent(first, second);
        // Cells map to their chunk-centre block. For chunks (2,0) to (3,0) at width 3, x runs over
        // [39,58) (centres 40 and 56) and z over [7,10).
        int firstX = chunkCenterCoordinate(first.x());
        int firstZ = chunkCenterCoordinate(first.z());
        int secondX = chunkCenterCoordinate(second.x());
        int secondZ = chunkCenterCoordinate(second.z());
        int lowerRadius = width / 2;
        int upperRadius = Math.subtractExact(width, lowerRadius);
        return new BlockRect(
                Math.subtractExact(Math.min(firstX, secondX), lowerRadius),
                Math.subtractExact(Math.min(firstZ, secondZ), lowerRadius),
                Math.addExact(Math.max(firstX, secondX), upperRadius),
                Math.addExact(Math.max(firstZ, secondZ), upperRadius));
    }

    /**
     * Chunk c has its centre at block 16c+8, e.g. chunk -1 gives -8. The call throws rather than
     * wrapping on extreme coordinates.
     */
    private static int chunkCenterCoordinate(int chunkCoordinate) {
        return Math.addExact(Math.multiplyExact(chunkCoordinate, 16), 8);
    }

    private static void requireCardinallyAdjacent(
            TerracedCityRequirementSet.ChunkCell first,
            TerracedCityRequirementSet.ChunkCell second) {
        // This passes when the Manhattan distance is at most 1, so both equal cells and one-step
        // cardinal neighbours are accepted, while diagonal steps are rejected.
        require(Math.abs(Math.subtractExact(first.x(), second.x()))
                        + Math.abs(Math.subtractExact(first.z(), second.z())) <= 1,
                "Coarse corridor segment is not cardinally adjacent");
    }

    private static Score score(
            TerracedCityPlanningBasis basis,
            State state,
            PreliminaryNetwork preliminary,
            TraderSite traderSite) {
        long cut = state.cutVolume();
        long fill = state.fillVolume();
        long card = Math.addExact(cut, fill);
        long imbalance = Math.abs(cut - fill);
        long grossForm = state.grossForm();
        long wall = state.wallArea();
        long wallLength = state.wallLength();
        long area = state.changedArea();
        long unusableRemainder = 0L;
        long length = 0L;
        long grade = 0L;
        int switchbacks = 0;
        int tunnels = 0;
        int bridges = 0;
        for (CorridorHint hint : preliminary.corridors()) {
            // Each step between consecutive path cells counts 16 blocks, so a 4-cell path adds 48;
            // a path of one cell or none adds 0.
            length = Math.addExact(length,
                    Math.multiplyExact(Math.max(0L, hint.path().size() - 1L), 16L));
            // Each hint adds its steepest step times the secondary road's grade reciprocal, so
            // steeper steps cost in proportion.
            grade = Math.addExact(grade,
                    Math.multiplyExact((long) hint.maximumStepBlocks(),
                            basis.cityPolicy().secondaryRoad().maxGradeReciprocal()));
            // Hints of any other kind still add length and grade, but count toward no crossing.
            switch (hint.kind()) {
                case SWITCHBACK -> switchbacks = Math.incrementExact(switchbacks);
                case TUNNEL_REVIEW_REQUIRED -> tunnels = Math.incrementExact(tunnels);
                case BRIDGE_REVIEW_REQUIRED -> bridges = Math.incrementExact(bridges);
                default -> {
                }
            }
        }
        int trader = traderPenalty(basis, traderSite);
        TerrainOptimizationPolicy.Weights weights =
                basis.terrainOptimizationPolicy().weights();
        long weightedExternal = 0L;
        // Each earthwork and wall measure is combined with its policy weight through addProduct
        // into one running sum.
        weightedExternal = addProduct(weightedExternal, card, weights.earthwork());
        weightedExternal = addProduct(weightedExternal, imbalance, weights.balance());
        weightedExternal = addProduct(weightedExternal, grossForm, weights.grossForm());
        weightedExternal = addProduct(weightedExternal, wall, weights.wallArea());
        weightedExternal = addProduct(weightedExternal, wallLength, weights.wallLength());
        weightedExternal = addProduct(weightedExternal, unusableRemainder, weights.unusableRemainder());
        // Every switchback, tunnel or bridge costs the main road width times 16; a width of 5 with
        // two such hints gives 160.
        long crossings = Math.multiplyExact(
                (long) basis.cityPolicy().mainRoad().roadWidth() * 16L,
                (long) switchbacks + tunnels + bridges);
        // Length, grade, crossings and the trader penalty are added without weights on top of the
        // weighted sum.
        long total = weightedExternal;
        total = Math.addExact(total, length);
        total = Math.addExact(total, grade);
        total = Math.addExact(total, crossings);
        total = Math.addExact(total, trader);
        return new Score(
                cut,
                fill,
                card,
                imbalance,
                grossForm,
                wall,
                wallLength,
                area,
                unusableRemainder,
                length,
                grade,
                crossings,
                switchbacks,
                tunnels,
                bridges,
                trader,
                total);
    }

    private static int traderPenalty(
            TerracedCityPlanningBasis basis,
            TraderSite traderSite) {
        // Sites inside the city never add a penalty.
        if (traderSite.insideCity()) {
            return 0;
        }
        int distance = traderSite.distanceFromCityBorderBlocks();
        // The penalty is the number of blocks outside the preferred band. With a band of 20 to 60,
        // a distance of 12 costs 8, a distance of 75 costs 15, and a distance of 40 costs 0.
        int tooNear = Math.max(
                0,
                basis.primaryTrader().preferredMinimumDistanceFromBorderBlocks()
                        - distance);
        int tooFar = Math.max(
                0,
                distance - basis.primaryTrader()
                        .preferredMaximumDistanceFromBorderBlocks());
        return Math.addExact(tooNear, tooFar);
    }

    /**
     * Linear scan that stops at the first placement whose bounds intersect the candidate.
     */
    private static boolean overlapsAny(BlockRect candidate, List<Placement> placements) {
        for (Placement placement : placements) {
            if (intersects(candidate, placement.bounds())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when any other placement's bounds cross the adjacent placement's access strips,
     * or the adjacent bounds cross another placement's strips. Both directions are checked, and
     * each strip test counts one overlap check.
     */
    private static boolean blocksRequiredPadAccess(
            TerracedCityPlanningBasis basis,
            Placement adjacent,
            List<Placement> others,
            MutableWork work) {
        // The same travel-surface width sizes both the access anchor and its strips.
        int road = travelSurfaceWidth(basis);
        List<BlockRect> adjacentStrips = lotAccessStripBoxes(
                adjacent.roadAccessAnchor(road), road, false);
        for (Placement other : others) {
            for (BlockRect adjacentStrip : adjacentStrips) {
                work.overlapCheck();
                if (intersects(adjacentStrip, other.bounds())) {
                    return true;
                }
            }
            for (BlockRect otherStrip : lotAccessStripBoxes(
                    other.roadAccessAnchor(road), road, false)) {
                work.overlapCheck();
                if (intersects(otherStrip, adjacent.bounds())) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean routeGeometryValid(
            TerracedCityPlanningBasis basis,
            SurfaceMesh surface,
            CoarseSurfaceSurveyor.Bounds surfaceBounds,
            RoadAccessAnchor anchor,
            List<TerracedCityRequirementSet.ChunkCell> path,
            int roadWidth,
            int carrierWidth,
            List<BlockRect> otherReservedLots,
            BlockRect selectedLot) {
        // The anchor must belong to the selected lot exactly; any other lot rejects the route
        // before geometry is read.
        if (!anchor.lotBounds().equals(selectedLot)) {
            return false;
        }
        // The first pass reads at road width for both widths with the flag off, and it must pass
        // the full geometryClear test, including corridor facts.
        List<BlockRect> exactLotRead = routeGeometryBoxes(anchor, path, roadWidth, roadWidth, false);
        if (!geometryClear(basis, surface, surfaceBounds, exactLotRead, otherReservedLots)) {
            return false;
        }
        // The second pass reads at carrier width with the flag on, then removes pad areas against
        // the other reserved lots; if nothing remains, the route fails.
        List<BlockRect> padFreeCarrierRead = padFreeReadReserveBoxes(
                routeGeometryBoxes(anchor, path, carrierWidth, roadWidth, true),
                otherReservedLots);
        if (padFreeCarrierRead.isEmpty()) {
            return false;
        }
        // Carrier pieces are checked only for survey bounds and lot overlap; surface facts are not
        // read in this pass.
        for (BlockRect carrierRead : padFreeCarrierRead) {
            if (!surfaceBounds.contains(expand(
                    carrierRead,
                    basis.featurePolicy().cardinalRadiusBlocks()))
                    || intersectsAny(carrierRead, otherReservedLots)) {
                return false;
            }
        }
        return true;
    }

    private static boolean coarseOpenRoadSurfaceFits(
            TerracedCityPlanningBasis basis,
            SurfaceMesh surface,
            BlockRect carrierBox,
            MutableWork work) {
        int interval = 8;
        // Alignment can place grid points before the box's low edge, so the loop may sample a few
        // points just outside the carrier.
        int minX = alignDown(carrierBox.minX(), interval);
        int maxX = alignDown(carrierBox.maxXExclusive() - 1, interval);
        int minZ = alignDown(carrierBox.minZ(), interval);
        int maxZ = alignDown(carrierBox.maxZExclusive() - 1, interval);
        int minimumSurfaceY = Integer.MAX_VALUE;
        int maximumSurfaceY = Integer.MIN_VALUE;
        boolean carrierSampleFound = false;
        for (long x = minX; x <= maxX; x += interval) {
            for (long z = minZ; z <= maxZ; z += interval) {
                work.visit();
                // A missing sample or unusable facts at any grid point fails the fit, even for
                // points outside the carrier.
                SurfaceMesh.Sample sample = surface.exactSample((int) x, (int) z).orElse(null);
                if (sample == null || !usableCorridorFacts(basis, sample.facts())) {
                    return false;
                }
                // Marks whether this grid point lies in the box itself or only in the aligned
                // margin.
                boolean insideCarrier = x >= carrierBox.minX()
                        && x < carrierBox.maxXExclusive()
                        && z >= carrierBox.minZ()
                        && z < carrierBox.maxZExclusive();
                // Non-dry points fail only inside the carrier; outside points are skipped and add
                // no height.
                if (sample.facts().hydrology().requireKnown() != SurfaceFacts.Hydrology.DRY) {
                    if (insideCarrier) {
                        return false;
                    }
                    continue;
                }
                // Only dry samples inside the carrier can make the fit succeed.
                carrierSampleFound |= insideCarrier;
                // The surface height is the block just below the first free Y.
                int surfaceY = Math.subtractExact(
                        sample.facts().firstFreeY().requireKnown(), 1);
                minimumSurfaceY = Math.min(minimumSurfaceY, surfaceY);
                maximumSurfaceY = Math.max(maximumSurfaceY, surfaceY);
            }
        }
        // Refined surfaces also carry samples between the coarse grid points.
        if (surface.dimensions().refinementOnlySampleCount() > 0) {
            // Visits each block inside the carrier except grid points, which were checked above.
            // Missing samples are skipped here, unlike in the coarse loop.
            for (long x = carrierBox.minX(); x < carrierBox.maxXExclusive(); x++) {
                for (long z = carrierBox.minZ(); z < carrierBox.maxZExclusive(); z++) {
                    if (Math.floorMod(x, interval) == 0 && Math.floorMod(z, interval) == 0) {
                        continue;
                    }
                    work.visit();
                    SurfaceMesh.Sample sample = surface.exactSample((int) x, (int) z).orElse(null);
                    if (sample == null) {
                        continue;
                    }
                    if (!usableCorridorFacts(basis, sample.facts())
                            || sample.facts().hydrology().requireKnown() != SurfaceFacts.Hydrology.DRY) {
                        return false;
                    }
                    carrierSampleFound = true;
                    int surfaceY = Math.subtractExact(
                            sample.facts().firstFreeY().requireKnown(), 1);
                    minimumSurfaceY = Math.min(minimumSurfaceY, surfaceY);
                    maximumSurfaceY = Math.max(maximumSurfaceY, surfaceY);
                }
            }
        }
        // The height spread must be covered by cut depth plus fill depth. With max 70, min 64, cut
        // 4 and fill 3, 66 ≤ 67 fits. Long arithmetic keeps large policy depths from overflowing.
        return carrierSampleFound
                && (long) maximumSurfaceY
                - basis.cityPolicy().secondaryRoad().maxOpenCutDepth()
                <= (long) minimumSurfaceY
                + basis.cityPolicy().secondaryRoad().maximumSurfaceFillDepth();
    }

    private static boolean isTurn(
            TerracedCityRequirementSet.ChunkCell previous,
            TerracedCityRequirementSet.ChunkCell current,
            TerracedCityRequirementSet.ChunkCell next) {
        // True when exactly one of the two steps changes x. For cardinal steps, (0,0)→(1,0)→(1,1)
        // is a turn and (0,0)→(1,0)→(2,0) is not.
        return (previous.x() != current.x()) != (next.x() != current.x());
    }

    private record HorizontalGeometryKey(
            CoarseSurfaceSurveyor.Bounds surveyBounds,
            List<BlockRect> boxes) {
        /**
         * Boxes are copied in order, so box order is part of geometry key equality.
         */
        private static HorizontalGeometryKey of(
                CoarseSurfaceSurveyor.Bounds surveyBounds,
                List<BlockRect> boxes) {
            return new HorizontalGeometryKey(
                    Objects.requireNonNull(surveyBounds, "geometry survey bounds"),
                    List.copyOf(Objects.requireNonNull(boxes, "route geometry boxes")));
        }
    }

    private record RouteObservationKey(
            RoadAccessAnchor roadAccess,
            List<TerracedCityRequirementSet.ChunkCell> path,
            int travelWidth) {
        /**
         * This key holds the full access anchor rather than a horizontal projection. The path is
         * copied, so later changes to the caller's list do not change the key.
         */
        private RouteObservationKey {
            Objects.requireNonNull(roadAccess, "route-observation access");
            path = List.copyOf(Objects.requireNonNull(path, "route-observation path"));
            // Rejects widths below 1, matching the box builders' rule.
            require(travelWidth >= 1, "Route-observation width must be positive");
        }
    }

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
/*
 * Holds the nested cache keys, the route observation record and the per-solve OpenRoadChecks
 * cache.
 */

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

/*
 * Runs coarse geometry checks for laying out a terraced city on a grid of 16-block chunk cells,
 * using half-open block rectangles and one overlap predicate. Two spatial indexes put rectangles
 * and candidate zones in buckets by the chunks they cover. When the total bucketed cell count
 * would pass a caller-given limit, they scan linearly instead, and the answers are the same either
 * way. A network check groups open corridor cells into connected components and counts how many
 * inside-city placements can reach the best-served one. Helper methods turn road policy into block
 * widths and measure how far a rectangle lies from a chunk mask.
 */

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

/*
 * Checks and scores candidate city layouts on a coarse chunk grid: building pads, public spaces,
 * zone clusters and corridor hints whose constructors reject inconsistent geometry. Rectangles are
 * half-open block ranges, and chunk cells turn into 16-block squares through chunkBounds and
 * coreBounds. Helpers measure a trader's distance to the city mask, align coordinates to grid
 * steps and fold a layout state into a SHA-256 hex digest, with a seeded mixing key for
 * deterministic tie-breaks. Checked arithmetic throughout makes overflow throw instead of
 * wrapping. RejectionReason lists why a candidate can fail, and Status marks every result as
 * provisional.
 */

    /** Returns -1 when the rectangle overlaps the city mask, else the rounded-up Euclidean gap in blocks. */
    private static int externalTraderBorderDistance(BlockRect rect, Set<TerracedCityRequirementSet.ChunkCell> cityMask,
            MutableWork work) {
        // An empty mask would leave nearest at infinity, and the cast and toIntExact at the end
        // would then throw ArithmeticException rather than return a distance.
        require(!cityMask.isEmpty(), "External trader distance has no actual city mask");
        double nearest = Double.POSITIVE_INFINITY;
        for (TerracedCityRequirementSet.ChunkCell cell : cityMask) {
            // The work counter gets one call per cell examined, including the cell that ends the
            // loop early.
            work.overlapCheck();
            BlockRect chunk = chunkBounds(cell);
            // The first overlapping chunk ends the search, so no later cell is measured.
            if (intersects(rect, chunk)) {
                return -1;
            }
            // The two per-axis gaps combine as a hypotenuse, so gaps of 3 and 4 blocks give 5.0; a
            // result of 4.2 would round up to 5.
            nearest = Math.min(nearest,
                    StrictMath.hypot(intervalDistance(rect.minX(), rect.maxXExclusive(), chunk.minX(),
                    chunk.maxXExclusive()),
                    intervalDistance(rect.minZ(), rect.maxZExclusive(), chunk.minZ(), chunk.maxZExclusive())));
        }
        return Math.toIntExact((long) StrictMath.ceil(nearest));
    }

    private static BlockRect chunkBounds(TerracedCityRequirementSet.ChunkCell cell) {
        // Cell (-2, 3) maps to x [-32, -16) and z [48, 64); multiplyExact throws for cells too far
        // out to scale.
        int minX = Math.multiplyExact(cell.x(), 16);
        int minZ = Math.multiplyExact(cell.z(), 16);
        return new BlockRect(minX, minZ, Math.addExact(minX, 16), Math.addExact(minZ, 16));
    }

    private static CoarseSurfaceSurveyor.Bounds expand(BlockRect rect, int halo) {
        try {
            // Widens every side by halo, so rect (0, 0, 32, 16) with halo 8 becomes (-8, -8, 40,
            // 24).
            return new CoarseSurfaceSurveyor.Bounds(Math.subtractExact(rect.minX(), halo),
                    Math.subtractExact(rect.minZ(), halo), Math.addExact(rect.maxXExclusive(), halo),
                    Math.addExact(rect.maxZExclusive(), halo));
        } catch (ArithmeticException e) {
            // Overflow is rethrown as IllegalArgumentException to match the validation errors
            // raised elsewhere.
            throw new IllegalArgumentException("Coarse candidate halo overflows", e);
        }
    }

    /**
     * Strict comparisons on half-open ranges mean touching edges do not count: maxXExclusive 16
     * against minX 16 is no overlap.
     */
    private static boolean intersects(BlockRect rect, CoarseSurfaceSurveyor.Bounds bounds) {
        return rect.minX() < bounds.maxXExclusive() && rect.maxXExclusive() > bounds.minX()
                && rect.minZ() < bounds.maxZExclusive() && rect.maxZExclusive() > bounds.minZ();
    }

    /** Manhattan distance between the chunk centre and the rectangle centre. */
    private static long distanceToCenter(BlockRect rect, TerracedCityRequirementSet.ChunkCell cell) {
        // Chunk centres sit 8 blocks into the cell, so cell (0, 0) has centre (8, 8).
        long cellCenterX = cell.x() * 16L + 8L;
        long cellCenterZ = cell.z() * 16L + 8L;
        // Widening to long before adding keeps the sum from overflowing; long division truncates
        // toward zero, so rect x [0, 32) has centre 16 and the distance to cell (0, 0) is 8 when z
        // agrees.
        long rectCenterX = ((long) rect.minX() + rect.maxXExclusive()) / 2L;
        long rectCenterZ = ((long) rect.minZ() + rect.maxZExclusive()) / 2L;
        return Math.abs(cellCenterX - rectCenterX) + Math.abs(cellCenterZ - rectCenterZ);
    }

    private static CoarseSurfaceSurveyor.Bounds coreBounds(TerracedCityRequirementSet.PlanningEnvelope envelope) {
        // Envelope corners are inclusive chunk coordinates, so the maximum gets one added before
        // scaling; min (-1, 0) and max (2, 1) give x [-16, 48) and z [0, 32).
        return new CoarseSurfaceSurveyor.Bounds(Math.multiplyExact(envelope.minimum().x(), 16),
                Math.multiplyExact(envelope.minimum().z(), 16),
                Math.multiplyExact(Math.addExact(envelope.maximum().x(), 1), 16),
                Math.multiplyExact(Math.addExact(envelope.maximum().z(), 1), 16));
    }

    private static CoarseSurfaceSurveyor.Bounds clippedBounds(int minX, int minZ, int maxXExclusive,
            int maxZExclusive, CoarseSurfaceSurveyor.Bounds bounds) {
        // Keeps the larger minimum and smaller maximum on each axis, yielding the overlap of the
        // given range and bounds.
        return new CoarseSurfaceSurveyor.Bounds(Math.max(minX, bounds.minX()), Math.max(minZ, bounds.minZ()),
                Math.min(maxXExclusive, bounds.maxXExclusive()), Math.min(maxZExclusive, bounds.maxZExclusive()));
    }

    private static int alignDown(int value, int step) {
        // floorDiv rounds toward negative infinity, so -5 with step 16 aligns down to -16, not 0.
        return Math.multiplyExact(Math.floorDiv(value, step), step);
    }

    private static int alignUp(int value, int step) {
        int aligned = alignDown(value, step);
        // Values already on the grid are returned unchanged: 16 stays 16, 17 becomes 32 and -5
        // becomes 0.
        return aligned == value ? value : Math.addExact(aligned, step);
    }

    private static long maskBoundingCellCount(Set<TerracedCityRequirementSet.ChunkCell> cells) {
        // Each orElseThrow throws NoSuchElementException for an empty set, so callers must supply
        // at least one cell.
        int minX = cells.stream().mapToInt(TerracedCityRequirementSet.ChunkCell::x).min().orElseThrow();
        int maxX = cells.stream().mapToInt(TerracedCityRequirementSet.ChunkCell::x).max().orElseThrow();
        int minZ = cells.stream().mapToInt(TerracedCityRequirementSet.ChunkCell::z).min().orElseThrow();
        // Widening to long before subtracting keeps spans between extreme coordinates from
        // overflowing; cells (0, 0) and (2, 1) give a 3 by 2 box of 6.
        return Math.multiplyExact((long) maxX - minX + 1L,
                (long) cells.stream().mapToInt(TerracedCityRequirementSet.ChunkCell::z).max().orElseThrow() - minZ
                + 1L);
    }

    /** Deterministic tie-break key: the inputs are combined and passed through a SplitMix64 finalizer. */
    private static long tie(long seed, String first, int x, int z, String second) {
        // Shift binds tighter than XOR, so only the first string's hash is moved into the upper 32
        // bits; the coordinates are widened to long before multiplying.
        long mixed = seed ^ (long) first.hashCode() << 32 ^ second.hashCode() ^ x * -7046029254386353131L
                ^ z * -4417276706812531889L;
        // Each stage XORs in high bits and multiplies, so a change to any input spreads across the
        // whole key; equal inputs always give equal keys.
        long stage1 = (mixed ^ mixed >>> 30) * -4658895280553007687L;
        long stage2 = (stage1 ^ stage1 >>> 27) * -7723592293110705685L;
        return stage2 ^ stage2 >>> 31;
    }

    private static String stateDigest(State state) {
        MessageDigest digest = SourceDescriptor.sha256();
        // A fixed domain label goes in first so this digest cannot match one built elsewhere from
        // the same values.
        SourceDescriptor.put(digest, "dtc-cities:coarse-layout-state:v1");
        // Hashing the count first keeps different placement lists from running together into the
        // same byte sequence.
        SourceDescriptor.put(digest, state.placements().size());
        // Placements are hashed in list order, so two states with the same placements in another
        // order give different digests.
        for (Placement placement : state.placements()) {
            SourceDescriptor.put(digest, placement.task().id());
            SourceDescriptor.put(digest, placement.bounds().minX());
            SourceDescriptor.put(digest, placement.bounds().minZ());
            SourceDescriptor.put(digest, placement.bounds().maxXExclusive());
            SourceDescriptor.put(digest, placement.bounds().maxZExclusive());
            SourceDescriptor.put(digest, placement.variantKey());
            SourceDescriptor.put(digest, placement.surfaceY());
            // The boolean is hashed as the int 1 or 0.
            SourceDescriptor.put(digest, placement.insideCity() ? 1 : 0);
            SourceDescriptor.put(digest, placement.distanceFromCityBorderBlocks());
        }
        return finish(digest);
    }

    private static long addProduct(long sum, long factor, long multiplier) {
        // Both steps throw ArithmeticException on overflow rather than wrapping.
        return Math.addExact(sum, Math.multiplyExact(factor, multiplier));
    }

    private static long sumExact(List<Placement> placements, ToLongFunction<Placement> function) {
        // An empty list sums to 0; any overflow throws instead of wrapping.
        long sum = 0L;
        for (Placement placement : placements) {
            sum = Math.addExact(sum, function.applyAsLong(placement));
        }
        return sum;
    }

    private static String resourceSuffix(String id) {
        // Drops the first ten characters without checking that they are the prefix, so
        // "b7_cities:house" gives "house"; an ID shorter than the prefix throws
        // StringIndexOutOfBoundsException.
        return id.substring("b7_cities:".length());
    }

    private static void put(MessageDigest digest, String key, String value) {
        // The key is hashed before its value, so each value in the digest carries its label.
        SourceDescriptor.put(digest, key);
        SourceDescriptor.put(digest, value);
    }

    private static void put(MessageDigest digest, String key, int value) {
        SourceDescriptor.put(digest, key);
        SourceDescriptor.put(digest, value);
    }

    private static void put(MessageDigest digest, String key, long value) {
        SourceDescriptor.put(digest, key);
        SourceDescriptor.put(digest, value);
    }

    private static String finish(MessageDigest digest) {
        // HexFormat.of() emits lowercase hex digits with no separators.
        return HexFormat.of().formatHex(digest.digest());
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    public enum Stage {
        COARSE_LAYOUT_SELECTION
    }

    public enum Status {
        /**
         * The only constant, so every result carries the same status.
         */
        PROVISIONAL_NON_AUTHORIZING
    }

    public enum RejectionReason {
        /**
         * The reasons cover sampling gaps, terrain and biome checks, earthwork limits, overlap and
         * space exhaustion, access and corridor failures, and city-mask shape.
         */
        MISSING_COARSE_SAMPLE,
        UNKNOWN_TERRAIN_FACT,
        BIOME_MISMATCH,
        PROTECTED_TERRAIN,
        WET_PAD,
        MISSING_FEATURE_HALO,
        CUT_FILL_LIMIT,
        UNSTAGGERED_COARSE_PAD_RIM,
        NO_SAFE_OPEN_ACCESS_SURFACE,
        PAD_OVERLAP,
        GLOBAL_EARTHWORK_LIMIT,
        EXTERNAL_TRADER_STRADDLES_CITY,
        TRADER_BORDER_DISTANCE,
        NO_CANDIDATE_FOR_REQUIRED_PAD,
        NO_REMAINING_REQUIRED_PAD_SPACE,
        NO_REMAINING_EXTERNAL_TRADER_SPACE,
        NO_SAFE_COARSE_CORRIDOR,
        NO_SAFE_COARSE_HUB,
        NO_SAFE_PAD_ACCESS_CORRIDOR,
        NO_COARSE_PUBLIC_CITY_EXIT,
        DISCONNECTED_CITY_MASK,
        FULL_ENVELOPE_CITY_MASK,
        RECTANGULAR_CITY_MASK,
        MISSING_OWNER_MATERIAL_READ_HALO
    }

    /**
     * Half-open on both axes, compared field by field; compareTo uses the same four fields as
     * record equality, so it agrees with equals.
     */
    public record BlockRect(int minX, int minZ, int maxXExclusive, int maxZExclusive)
            implements Comparable<BlockRect> {
        public BlockRect {
            // At least one block is required on each axis; equal min and max are rejected.
            require(minX < maxXExclusive && minZ < maxZExclusive,
                    "Coarse horizontal bounds are empty or inverted");
            // Exclusive maxima may reach one past the minima's limit, so a rectangle can end
            // exactly on the domain edge.
            require(Math.abs((long) minX) <= 30_000_000L
                    && Math.abs((long) minZ) <= 30_000_000L
                    && Math.abs((long) maxXExclusive) <= 30_000_001L
                    && Math.abs((long) maxZExclusive) <= 30_000_001L,
                    "Coarse horizontal bounds exceed the world domain");
        }

        public int widthBlocks() {
            return Math.subtractExact(maxXExclusive, minX);
        }

        public int depthBlocks() {
            return Math.subtractExact(maxZExclusive, minZ);
        }

        @Override
        public int compareTo(BlockRect other) {
            // Orders by minX, then minZ, then maxXExclusive, then maxZExclusive.
            int compared = Integer.compare(minX, other.minX);
            if (compared == 0) {
                compared = Integer.compare(minZ, other.minZ);
            }
            if (compared == 0) {
                compared = Integer.compare(maxXExclusive, other.maxXExclusive);
            }
            if (compared == 0) {
                compared = Integer.compare(maxZExclusive, other.maxZExclusive);
            }
            return compared;
        }

        CoarseSurfaceSurveyor.Bounds asSurveyBounds() {
            return new CoarseSurfaceSurveyor.Bounds(minX, minZ, maxXExclusive, maxZExclusive);
        }
    }

    /**
     * A placed building on a pad whose tile sizes, access point and road frontage must agree with
     * its block bounds.
     */
    public record BuildingPad(
            String id,
            String demandId,
            String zonePoolId,
            String buildingId,
            String multibuildingId,
            String catalogBuildingEvidenceRootSha256,
            CityBuildingMetadataAdapter.Direction rotation,
            int widthTiles,
            int depthTiles,
            BlockRect bounds,
            int surfaceY,
            int accessX,
            int accessZ,
            CityBuildingMetadataAdapter.Direction accessFacing,
            String primaryRoadFrontageId,
            int primaryRoadFrontageX,
            int primaryRoadFrontageZ,
            CityBuildingMetadataAdapter.Direction primaryRoadFrontageSide,
            boolean primaryTrader,
            boolean insideCity,
            int distanceFromCityBorderBlocks
    ) {
        public BuildingPad {
            Objects.requireNonNull(rotation, "building rotation");
            Objects.requireNonNull(bounds, "building pad bounds");
            Objects.requireNonNull(accessFacing, "building access facing");
            require(primaryRoadFrontageId != null && !primaryRoadFrontageId.isBlank(),
                    "Building primary road-frontage ID is empty");
            Objects.requireNonNull(primaryRoadFrontageSide, "building primary road-frontage side");
            // Tile counts are checked against bounds as given, so they must already be the rotated
            // sizes: widthTiles 2 needs a 32-block-wide pad.
            require(widthTiles >= 1 && depthTiles >= 1
                            && bounds.widthBlocks() == Math.multiplyExact(widthTiles, 16)
                            && bounds.depthBlocks() == Math.multiplyExact(depthTiles, 16),
                    "Building pad differs from its rotated catalog dimensions");
            // Both access points must lie inside the half-open pad, so x equal to maxXExclusive is
            // rejected.
            require(accessX >= bounds.minX() && accessX < bounds.maxXExclusive()
                            && accessZ >= bounds.minZ() && accessZ < bounds.maxZExclusive(),
                    "Building primary entrance escapes its rotated pad");
            require(primaryRoadFrontageX >= bounds.minX()
                            && primaryRoadFrontageX < bounds.maxXExclusive()
                            && primaryRoadFrontageZ >= bounds.minZ()
                            && primaryRoadFrontageZ < bounds.maxZExclusive(),
                    "Building primary road frontage escapes its rotated pad");
            // Only primary traders are checked: such a pad must be inside the city exactly when
            // its border distance is 0; other pads skip the check.
            require(!primaryTrader || insideCity == (distanceFromCityBorderBlocks == 0),
                    "PRIMARY_TRADER location classification is inconsistent");
        }
    }

    /** A road-access block just outside one side of its bound lot. */
    public record RoadAccessAnchor(
            int blockX,
            int roadSurfaceY,
            int blockZ,
            CityBuildingMetadataAdapter.Direction facing,
            BlockRect lotBounds
    ) {
        public RoadAccessAnchor {
            Objects.requireNonNull(facing, "road-access facing");
            Objects.requireNonNull(lotBounds, "road-access lot bounds");
            require(Math.abs((long) blockX) <= 30_000_000L
                            && Math.abs((long) blockZ) <= 30_000_000L,
                    "Road-access anchor exceeds the world domain");
            // The anchor must sit beyond the facing edge and within the lot's span on the other
            // axis: for lot (0, 0, 16, 16) facing NORTH, (5, -1) passes but (5, 0) or (16, -1)
            // fails.
            boolean outsideLot = switch (facing) {
                case NORTH -> blockZ < lotBounds.minZ()
                        && blockX >= lotBounds.minX()
                        && blockX < lotBounds.maxXExclusive();
                case EAST -> blockX >= lotBounds.maxXExclusive()
                        && blockZ >= lotBounds.minZ()
                        && blockZ < lotBounds.maxZExclusive();
                case SOUTH -> blockZ >= lotBounds.maxZExclusive()
                        && blockX >= lotBounds.minX()
                        && blockX < lotBounds.maxXExclusive();
                case WEST -> blockX < lotBounds.minX()
                        && blockZ >= lotBounds.minZ()
                        && blockZ < lotBounds.maxZExclusive();
            };
            require(outsideLot, "Road-access anchor is not outside its bound lot");
        }

        public TerracedCityRequirementSet.ChunkCell chunk() {
            // floorDiv keeps negative blocks in the right cell, so block -1 lies in chunk -1, not
            // chunk 0.
            return new TerracedCityRequirementSet.ChunkCell(
                    Math.floorDiv(blockX, 16),
                    Math.floorDiv(blockZ, 16));
        }
    }

    /** A coarse corridor hint; it never approves exact construction. */
    public record CorridorHint(
            String id,
            String ownerId,
            TerracedCityRequirementSet.ChunkCell start,
            TerracedCityRequirementSet.ChunkCell end,
            RoadAccessAnchor roadAccessAnchor,
            CorridorKind kind,
            List<TerracedCityRequirementSet.ChunkCell> path,
            int minimumSurfaceY,
            int maximumSurfaceY,
            int maximumStepBlocks,
            int waterCells,
            int riskScore,
            int travelSurfaceWidthBlocks,
            int engineeringReadWidthBlocks
    ) {
        /**
         * Several validations must pass; the path is stored only after all of them succeed.
         */
        public CorridorHint {
            Objects.requireNonNull(start, "corridor start");
            Objects.requireNonNull(end, "corridor end");
            Objects.requireNonNull(roadAccessAnchor, "corridor road-access anchor");
            Objects.requireNonNull(kind, "corridor kind");
            // The path is copied first so every check runs against the list the record keeps.
            var route = List.copyOf(Objects.requireNonNull(path, "corridor path"));
            require(!route.isEmpty() && route.getFirst().equals(start) && route.getLast().equals(end),
                    "Coarse corridor path endpoints differ");
            // The route must begin in the chunk that holds the anchor block.
            require(roadAccessAnchor.chunk().equals(start),
                    "Coarse corridor start differs from its lot-side road-access anchor");
            // A one-cell route is allowed only when roadAccessAtChunkCenter reports false for the
            // anchor and start.
            require(route.size() > 1 || !roadAccessAtChunkCenter(roadAccessAnchor, start),
                    "A chunk-centred outer port requires an adjacent road node");
            // The engineering read width may not be narrower than the travel surface width.
            require(minimumSurfaceY <= maximumSurfaceY && maximumStepBlocks >= 0
                            && waterCells >= 0 && riskScore >= 0
                            && travelSurfaceWidthBlocks >= 1
                            && engineeringReadWidthBlocks >= travelSurfaceWidthBlocks,
                    "Coarse corridor observations are invalid");
            var accessStrip = centeredBlockBox(
                    roadAccessAnchor.blockX(), roadAccessAnchor.blockZ(), travelSurfaceWidthBlocks);
            // The strip of travel width around the anchor may not enter the lot it serves.
            require(!intersects(accessStrip, roadAccessAnchor.lotBounds()),
                    "Coarse road/footpath access strip intersects its owner lot");
            // The strip's edge nearest the lot must equal the lot's facing edge: facing NORTH with
            // lot minZ 0 needs strip maxZExclusive 0.
            boolean flush = switch (roadAccessAnchor.facing()) {
                case NORTH -> accessStrip.maxZExclusive() == roadAccessAnchor.lotBounds().minZ();
                case EAST -> accessStrip.minX() == roadAccessAnchor.lotBounds().maxXExclusive();
                case SOUTH -> accessStrip.minZ() == roadAccessAnchor.lotBounds().maxZExclusive();
                case WEST -> accessStrip.maxXExclusive() == roadAccessAnchor.lotBounds().minX();
            };
            require(flush, "Coarse road/footpath access strip is not flush with its owner lot");
            path = route;
        }

        public boolean exactConstructionApproved() {
            // Always false, so no corridor hint can approve exact construction.
            return false;
        }
    }

/*
 * Defines the value types for one coarse terrace layout candidate and the Receipt that binds a
 * ranked candidate to its planning basis, catalog demand and coarse survey. Each record
 * constructor checks its own invariants through require, so a malformed pad, cluster, exit hint,
 * trader site, score or counter set is rejected when it is built. A Receipt is made from an
 * UnrankedReceipt plus a rank. It copies the candidate's lists, then feeds every field in a fixed,
 * labelled order into a SHA-256 root. Its stage, status and authorization flags are constants, so
 * a receipt is always provisional and never authorizes materialization or runtime use.
 */

    public record PublicCityExitHint(String id, TerracedCityRequirementSet.ChunkCell lastCityStreetChunk,
            TerracedCityRequirementSet.ChunkCell firstOutsideCityChunk,
            CityBuildingMetadataAdapter.Direction outwardDirection,
            int lastCityCoarseSurfaceY, int firstOutsideCoarseSurfaceY,
            int vehicleWidthBlocks, int leftFootpathWidthBlocks, int rightFootpathWidthBlocks) {
        public PublicCityExitHint {
            // The ID must be the fixed prefix followed by exactly 64 lowercase hex characters, the
            // length of a SHA-256 hex digest.
            require(id != null && id.matches("b7_cities:public_city_exit_hint/[0-9a-f]{64}"),
                    "Public city-exit hint ID is malformed");
            Objects.requireNonNull(lastCityStreetChunk, "last city street chunk");
            Objects.requireNonNull(firstOutsideCityChunk, "first outside-city chunk");
            Objects.requireNonNull(outwardDirection, "public city-exit outward direction");
            // The outside chunk must be exactly the neighbour that outwardNeighbor gives for the
            // last street chunk and the direction, so the coarse path always crosses one cardinal
            // chunk edge.
            require(firstOutsideCityChunk.equals(outwardNeighbor(lastCityStreetChunk, outwardDirection)),
                    "Public city-exit direction differs from its cardinal chunk edge");
            // addExact throws ArithmeticException on int overflow, so a huge width cannot wrap
            // around to a small total and pass the range check below.
            int totalTravelSurface = Math.addExact(vehicleWidthBlocks,
                    Math.addExact(leftFootpathWidthBlocks, rightFootpathWidthBlocks));
            // Each lane must be at least one block, and together they must fit 16 blocks: vehicle
            // 6 with footpaths 2 and 2 gives 10 and passes, while 12, 3 and 2 give 17 and fail.
            require(vehicleWidthBlocks >= 1
                            && leftFootpathWidthBlocks >= 1 && rightFootpathWidthBlocks >= 1
                            && totalTravelSurface <= 16,
                    "Public city-exit travel widths do not fit one cardinal chunk edge");
        }

        /**
         * Recomputes the same sum the constructor checked, so for any built hint it lies between 3
         * and 16.
         */
        public int travelSurfaceWidthBlocks() {
            return Math.addExact(vehicleWidthBlocks,
                    Math.addExact(leftFootpathWidthBlocks, rightFootpathWidthBlocks));
        }

        /**
         * The coarse path is always these two chunks in order: the last chunk inside the city,
         * then the first chunk outside it.
         */
        public List<TerracedCityRequirementSet.ChunkCell> coarsePath() {
            return List.of(lastCityStreetChunk, firstOutsideCityChunk);
        }

        /**
         * This flag and the three below always return false, so a hint is never evidence of
         * approval, publication or runtime eligibility.
         */
        public boolean exactConstructionApproved() { return false; }

        public boolean gatewayV1Published() { return false; }

        public boolean runtimeEligible() { return false; }

        public boolean authorizesMaterialization() { return false; }
    }

    /**
     * Rejects a null hint, projects its runway through ExactTerrainDerivationIntent, and returns
     * only the runway's travel bounds.
     */
    static CoarseSurfaceSurveyor.Bounds publicCityExitTravelBounds(
            PublicCityExitHint hint) {
        return ExactTerrainDerivationIntent.projectPublicCityExitRunway(
                Objects.requireNonNull(hint, "public city-exit hint")).travelBounds();
    }

    public record Score(long cutVolume, long fillVolume, long earthwork, long cutFillImbalance,
            long grossForm, long retainingWallArea, long retainingWallLength, long terrainImpactArea,
            long unusableRemainderArea, long corridorLengthBlocks, long corridorGradeRisk,
            long corridorReviewRisk, int switchbackHints, int tunnelReviewHints,
            int bridgeReviewHints, int traderDistancePenalty, long total) {
        /**
         * Earthwork and imbalance are checked as derived values. With cut 120 and fill 80,
         * earthwork must be 200 and imbalance 40. The other components and total are checked only
         * for sign.
         */
        public Score {
            require(cutVolume >= 0L && fillVolume >= 0L && earthwork == Math.addExact(cutVolume, fillVolume)
                            && cutFillImbalance == Math.abs(cutVolume - fillVolume)
                            && grossForm >= 0L && retainingWallArea >= 0L && retainingWallLength >= 0L
                            && terrainImpactArea >= 0L && unusableRemainderArea >= 0L
                            && corridorLengthBlocks >= 0L && corridorGradeRisk >= 0L
                            && corridorReviewRisk >= 0L && switchbackHints >= 0
                            && tunnelReviewHints >= 0 && bridgeReviewHints >= 0
                            && traderDistancePenalty >= 0 && total >= 0L,
                    "Coarse score components are inconsistent");
        }
    }

    public static final class Receipt {
        /**
         * The three input objects are kept along with their roots, which are read once in the
         * constructor so the hashed values cannot drift from the stored ones.
         */
        private final TerracedCityPlanningBasis planningBasis;
        private final TerracedCatalogDemandReceipt catalogDemandReceipt;
        private final CoarseSurfaceSurveyor.Result coarseSurvey;
        private final String planningBasisRootSha256;
        private final String catalogDemandReceiptRootSha256;
        private final String coarseSurveyReceiptRootSha256;
        private final int rank;
        private final String candidateId;
        private final long tieBreaker;
        private final List<BuildingPad> buildingPads;
        private final List<PublicSpacePad> publicSpaces;
        private final List<ZoneCluster> zoneClusters;
        private final List<TerracedCityRequirementSet.ChunkCell> cityMask;
        private final List<TerracedCityRequirementSet.ChunkCell> workMask;
        private final List<CorridorHint> corridorHints;
        private final Optional<PublicCityExitHint> publicCityExitHint;
        private final TraderSite primaryTrader;
        private final List<ExactTerrainDerivationIntent.CandidateZone> exactCandidateZones;
        private final Score score;
        private final WorkCounters workCounters;
        /**
         * Empty means no core read footprint is bound, and the root records that case with a
         * presence flag of 0.
         */
        private final Optional<TerracedFootprintReadEnvelope> coreReadFootprint;
        private final String rootSha256;

        private Receipt(int rank, UnrankedReceipt unranked, WorkCounters workCounters,
                TerracedCityPlanningBasis planningBasis, TerracedCatalogDemandReceipt catalogDemandReceipt,
                CoarseSurfaceSurveyor.Result coarseSurvey,
                Optional<TerracedFootprintReadEnvelope> coreReadFootprint) {
            // Ranks start at 1.
            require(rank >= 1, "Coarse candidate rank must be positive");
            this.planningBasis = Objects.requireNonNull(planningBasis, "planning basis");
            this.catalogDemandReceipt = Objects.requireNonNull(catalogDemandReceipt, "catalog demand receipt");
            this.coarseSurvey = Objects.requireNonNull(coarseSurvey, "coarse survey");
            this.planningBasisRootSha256 = planningBasis.rootSha256();
            this.catalogDemandReceiptRootSha256 = catalogDemandReceipt.rootSha256();
            this.coarseSurveyReceiptRootSha256 = coarseSurvey.receipt().rootSha256();
            this.rank = rank; candidateId = unranked.candidateId();
            tieBreaker = unranked.tieBreaker();
            // List.copyOf gives unmodifiable copies and throws on null elements, so later changes
            // to the unranked lists cannot alter a receipt or its root.
            buildingPads = List.copyOf(unranked.buildingPads());
            publicSpaces = List.copyOf(unranked.publicSpaces());
            zoneClusters = List.copyOf(unranked.zoneClusters());
            cityMask = List.copyOf(unranked.cityMask()); workMask = List.copyOf(unranked.workMask());
            corridorHints = List.copyOf(unranked.corridorHints());
            this.publicCityExitHint = Objects.requireNonNull(
                    unranked.publicCityExitHint(), "public city-exit hint");
            // The field's type is Optional, but a receipt is only built when an exit hint is
            // present, and an empty one is rejected here.
            require(this.publicCityExitHint.isPresent(),
                    "A current S2-v14 receipt requires public city-exit evidence");
            primaryTrader = unranked.primaryTrader();
            exactCandidateZones = List.copyOf(unranked.exactCandidateZones());
            // The workCounters parameter, not unranked.workCounters(), is stored and hashed.
            score = unranked.score(); this.workCounters = workCounters;
            this.coreReadFootprint = Objects.requireNonNull(coreReadFootprint, "core read footprint binding");
            // The root is computed last because root() reads every field above; moved earlier, it
            // would read unset fields.
            this.rootSha256 = root();
        }

        public TerracedCityPlanningBasis planningBasis() { return planningBasis; }

        public TerracedCatalogDemandReceipt catalogDemandReceipt() { return catalogDemandReceipt; }

        public CoarseSurfaceSurveyor.Result coarseSurvey() { return coarseSurvey; }

        public String planningBasisRootSha256() { return planningBasisRootSha256; }

        public String catalogDemandReceiptRootSha256() { return catalogDemandReceiptRootSha256; }

        public String coarseSurveyReceiptRootSha256() { return coarseSurveyReceiptRootSha256; }

        public int rank() { return rank; }
        public String candidateId() { return candidateId; }
        public long tieBreaker() { return tieBreaker; }
        public List<BuildingPad> buildingPads() { return buildingPads; }
        public List<PublicSpacePad> publicSpaces() { return publicSpaces; }
        public List<ZoneCluster> zoneClusters() { return zoneClusters; }
        public List<TerracedCityRequirementSet.ChunkCell> cityMask() { return cityMask; }
        public List<TerracedCityRequirementSet.ChunkCell> workMask() { return workMask; }
        public List<CorridorHint> corridorHints() { return corridorHints; }
        public Optional<PublicCityExitHint> publicCityExitHint() { return publicCityExitHint; }
        public TraderSite primaryTrader() { return primaryTrader; }
        public List<ExactTerrainDerivationIntent.CandidateZone> exactCandidateZones() { return exactCandidateZones; }
        public Score score() { return score; }
        public WorkCounters workCounters() { return workCounters; }
        public Optional<TerracedFootprintReadEnvelope> coreReadFootprint() { return coreReadFootprint; }

        public String rootSha256() { return rootSha256; }

        /**
         * Runs the digest again over the current fields instead of returning the value cached at
         * construction, so callers can compare the two.
         */
        public String canonicalRootSha256() { return root(); }

        public Stage stage() { return Stage.COARSE_LAYOUT_SELECTION; }

        public Status status() { return Status.PROVISIONAL_NON_AUTHORIZING; }

        /**
         * Like the hint's flags, this and authorizesMaterialization are constant false for every
         * receipt.
         */
        public boolean runtimeEligible() { return false; }

        public boolean authorizesMaterialization() { return false; }

        private String root() {
            MessageDigest digest = SourceDescriptor.sha256();
            // The schema label and revision come first, so receipts with another schema or
            // revision cannot share a root with this one.
            put(digest, "schema", "dtc-cities:terraced-coarse-layout-receipt:v14");
            put(digest, "revision", 14);
            put(digest, "stage", stage().name());
            put(digest, "status", status().name());
            put(digest, "basis_root_sha256", planningBasisRootSha256);
            put(digest, "catalog_demand_root_sha256", catalogDemandReceiptRootSha256);
            put(digest, "coarse_survey_root_sha256", coarseSurveyReceiptRootSha256);
            // Each optional value is preceded by a 0 or 1 presence flag, so a missing value cannot
            // be confused with the fields that follow it.
            put(digest, "core_read_footprint_present", coreReadFootprint.isPresent() ? 1 : 0);
            coreReadFootprint.ifPresent(envelope -> put(digest,
                    "core_read_footprint_root_sha256", envelope.rootSha256()));
            put(digest, "rank", rank); put(digest, "candidate_id", candidateId);
            put(digest, "tie_breaker", tieBreaker);
            // Each list's count is hashed before its elements, which fixes where one list ends and
            // the next begins in the stream. Reordering any put changes every root.
            put(digest, "building_pad_count", buildingPads.size());
            for (BuildingPad pad : buildingPads) {
                hash(digest, pad);
            }
            put(digest, "public_space_count", publicSpaces.size());
            for (PublicSpacePad pad : publicSpaces) {
                hash(digest, pad);
            }
            put(digest, "zone_cluster_count", zoneClusters.size());
            for (ZoneCluster cluster : zoneClusters) {
                put(digest, "zone_cluster_id", cluster.zonePoolId());
                hashChunks(digest, "zone_cluster_chunk", cluster.chunks());
            }
            // The masks are hashed in their stored order with no separate count put here, so
            // reordering a mask changes the root.
            hashChunks(digest, "city_mask_chunk", cityMask);
            hashChunks(digest, "work_mask_chunk", workMask);
            put(digest, "corridor_hint_count", corridorHints.size());
            for (CorridorHint hint : corridorHints) {
                hash(digest, hint);
            }
            put(digest, "public_city_exit_hint_present", publicCityExitHint.isPresent() ? 1 : 0);
            publicCityExitHint.ifPresent(hint -> hash(digest, hint));
            // The trader site is hashed field by field, with insideCity written as 1 or 0.
            put(digest, "trader_site_id", primaryTrader.siteId());
            put(digest, "trader_building_pad_id", primaryTrader.buildingPadId());
            put(digest, "trader_inside_city", primaryTrader.insideCity() ? 1 : 0);
            put(digest, "trader_distance_from_city_border", primaryTrader.distanceFromCityBorderBlocks());
            put(digest, "trader_access_x", primaryTrader.accessX());
            put(digest, "trader_access_z", primaryTrader.accessZ());
            put(digest, "exact_candidate_zone_count", exactCandidateZones.size());
            for (ExactTerrainDerivationIntent.CandidateZone zone : exactCandidateZones) {
                hash(digest, zone);
            }
            // The score and work counters are hashed last, so two candidates with the same layout
            // but different search effort get different roots.
            hash(digest, score);
            hash(digest, workCounters);
            return finish(digest);
        }
    }

/*
 * Defines the frozen result of coarse layout selection for a terraced city and the internal
 * records that the placement search works with. A Result takes the planning basis, catalog demand
 * receipt, coarse survey, ranked candidates, work counters and rejection tallies. It checks that
 * ranks run 1, 2, 3 with no gaps and that all in-city primary-trader candidates come before the
 * external ones. It also checks that each of these two domains stays within the pinned beam width
 * and that every candidate binds the same core read footprint. Only then does it fold everything
 * into one SHA-256 root through a family of hash overloads. Each overload writes labelled fields
 * in a fixed order, so the same inputs always give the same root.
 */
/*
 * Deterministic coarse placement for the terraced city.
 *
 * <p>Results of this stage are provisional and non-authorizing.</p>
 */

    /** Ranked coarse candidates together with the inputs they were derived from. */
    public static final class Result {
        private final TerracedCityPlanningBasis planningBasis;
        private final TerracedCatalogDemandReceipt catalogDemandReceipt;
        private final CoarseSurfaceSurveyor.Result coarseSurvey;
        /**
         * Unmodifiable and ordered by rank; index 0 is the selected candidate.
         */
        private final List<Receipt> rankedCandidates;
        private final WorkCounters workCounters;
        /**
         * Key-ordered rejection tallies, iterated in that order when hashing.
         */
        private final NavigableMap<RejectionReason, Long> rejectionCounts;
        /**
         * Computed once, at the end of construction, after every invariant holds.
         */
        private final String rootSha256;

        private Result(
                TerracedCityPlanningBasis planningBasis,
                TerracedCatalogDemandReceipt catalogDemandReceipt,
                CoarseSurfaceSurveyor.Result coarseSurvey,
                List<Receipt> candidates,
                WorkCounters workCounters,
                NavigableMap<RejectionReason, Long> rejections
        ) {
            this.planningBasis = planningBasis;
            this.catalogDemandReceipt = catalogDemandReceipt;
            this.coarseSurvey = coarseSurvey;
            // List.copyOf makes an unmodifiable snapshot, so later changes to the caller's list
            // cannot reorder candidates after the ranks and root are checked. It also throws on
            // null elements.
            this.rankedCandidates = List.copyOf(candidates);
            this.workCounters = workCounters;
            // Copying into a new TreeMap fixes the iteration order by key whatever map the caller
            // passed in. This keeps the rejection part of the digest deterministic.
            this.rejectionCounts = Collections.unmodifiableNavigableMap(new TreeMap<>(rejections));
            // At least one candidate is required because selected(), coreReadFootprint() and the
            // footprint check below all read the first element.
            require(!rankedCandidates.isEmpty(), "Coarse result has no ranked candidate");
            TerrainOptimizationPolicy.Limits limits = planningBasis.terrainOptimizationPolicy().limits();
            // This is the overall cap from the policy limits; the per-domain caps are checked
            // after the loop has counted each domain.
            require(rankedCandidates.size() <= maximumCompleteCandidates(limits),
                    "Coarse result exceeds the two placement-domain beams");
            int internalCount = 0;
            int externalCount = 0;
            for (int index = 0; index < rankedCandidates.size(); index++) {
                Receipt receipt = rankedCandidates.get(index);
                // Rank must equal the list position plus one: the third element must carry rank 3,
                // so gaps, duplicates and a zero rank all fail.
                require(receipt.rank() == index + 1, "Coarse candidate ranks are not consecutive");
                // Candidates with an in-city primary trader must all rank ahead of the external ones.
                if (receipt.primaryTrader().insideCity()) {
                    // Once any external candidate has been seen, a later internal one fails. For
                    // example, internal, external, internal is rejected at index 2.
                    require(externalCount == 0, "Internal coarse candidate follows the external domain");
                    internalCount++;
                } else {
                    externalCount++;
                }
            }
            // Each domain is capped on its own. With beamWidth 4 the list may hold up to 4
            // internal plus 4 external candidates, but 5 internal fails even when no external
            // candidate is present.
            require(internalCount <= limits.beamWidth() && externalCount <= limits.beamWidth(),
                    "Coarse placement domain exceeds its pinned beam width");
            // Taken from the first candidate and possibly empty. Optional.equals makes two empties
            // match, so either all candidates lack a footprint or all share the same footprint
            // root.
            Optional<String> footprintRoot = rankedCandidates.getFirst().coreReadFootprint()
                    .map(TerracedFootprintReadEnvelope::rootSha256);
            require(rankedCandidates.stream()
                            .allMatch(candidate -> candidate.coreReadFootprint()
                                    .map(TerracedFootprintReadEnvelope::rootSha256).equals(footprintRoot)),
                    "Ranked coarse candidates have different core read footprint bindings");
            // Must stay last: root() reads every field set above and should only hash a result
            // that passed all checks.
            this.rootSha256 = root();
        }

        public TerracedCityPlanningBasis planningBasis() { return planningBasis; }
        public TerracedCatalogDemandReceipt catalogDemandReceipt() { return catalogDemandReceipt; }
        public CoarseSurfaceSurveyor.Result coarseSurvey() { return coarseSurvey; }
        public List<Receipt> rankedCandidates() { return rankedCandidates; }
        /**
         * Rank 1, which is the first internal candidate whenever any exist, because of the
         * ordering rule in the constructor.
         */
        public Receipt selected() { return rankedCandidates.getFirst(); }

        public Optional<TerracedFootprintReadEnvelope> coreReadFootprint() {
            return selected().coreReadFootprint();
        }

        public WorkCounters workCounters() { return workCounters; }
        public NavigableMap<RejectionReason, Long> rejectionCounts() { return rejectionCounts; }
        public String rootSha256() { return rootSha256; }
        /**
         * Returns the same value as rootSha256(); there is no separate canonical computation.
         */
        public String canonicalRootSha256() { return rootSha256; }
        public Stage stage() { return Stage.COARSE_LAYOUT_SELECTION; }
        public Status status() { return Status.PROVISIONAL_NON_AUTHORIZING; }
        /**
         * Both flags are hard-coded false, matching the provisional status.
         */
        public boolean runtimeEligible() { return false; }
        public boolean authorizesMaterialization() { return false; }

        /**
         * The digest starts with the schema label and revision, then the roots of the three inputs
         * and the candidate count, then each candidate root in rank order. Counters come next,
         * then the rejection count followed by each reason/count pair. Writing each count before
         * its list keeps list boundaries unambiguous, so different splits of the same values hash
         * differently. Changing any label, value or order changes the root.
         */
        private String root() {
            var digest = SourceDescriptor.sha256();
            put(digest, "schema", "dtc-cities:terraced-coarse-layout-result:v14");
            put(digest, "revision", 14);
            put(digest, "basis_root_sha256", planningBasis.rootSha256());
            put(digest, "catalog_demand_root_sha256", catalogDemandReceipt.rootSha256());
            put(digest, "coarse_survey_root_sha256", coarseSurvey.rootSha256());
            put(digest, "ranked_candidate_count", rankedCandidates.size());
            for (var receipt : rankedCandidates) put(digest, "ranked_candidate_root_sha256", receipt.rootSha256());
            hash(digest, workCounters);
            put(digest, "rejection_reason_count", rejectionCounts.size());
            rejectionCounts.forEach((reason, count) -> {
                put(digest, "rejection_reason", reason.name());
                put(digest, "rejection_count", count.longValue());
            });
            return finish(digest);
        }
    }

    /**
     * Writes every building pad field under its own label in a fixed order. The two booleans
     * become 1 or 0, and the rotation, facing and frontage side are written by enum name.
     * Reordering or renaming any put changes every pad-bearing root.
     */
    private static void hash(MessageDigest digest, BuildingPad pad) {
        put(digest, "building_pad_id", pad.id());
        put(digest, "building_demand_id", pad.demandId());
        put(digest, "building_zone_pool_id", pad.zonePoolId());
        put(digest, "building_id", pad.buildingId());
        put(digest, "multibuilding_id", pad.multibuildingId());
        put(digest, "catalog_building_evidence_root_sha256", pad.catalogBuildingEvidenceRootSha256());
        put(digest, "building_rotation", pad.rotation().name());
        put(digest, "building_width_tiles", pad.widthTiles());
        put(digest, "building_depth_tiles", pad.depthTiles());
        hash(digest, "building_bounds", pad.bounds());
        put(digest, "building_surface_y", pad.surfaceY());
        put(digest, "building_access_x", pad.accessX());
        put(digest, "building_access_z", pad.accessZ());
        put(digest, "building_access_facing", pad.accessFacing().name());
        put(digest, "building_primary_road_frontage_id", pad.primaryRoadFrontageId());
        put(digest, "building_primary_road_frontage_x", pad.primaryRoadFrontageX());
        put(digest, "building_primary_road_frontage_z", pad.primaryRoadFrontageZ());
        put(digest, "building_primary_road_frontage_side", pad.primaryRoadFrontageSide().name());
        put(digest, "building_primary_trader", pad.primaryTrader() ? 1 : 0);
        put(digest, "building_inside_city", pad.insideCity() ? 1 : 0);
        put(digest, "building_distance_from_city_border", pad.distanceFromCityBorderBlocks());
    }

    /**
     * Public-space pads have no rotation or frontage, so only identity, kind, bounds, surface
     * height and access point go into the digest.
     */
    private static void hash(MessageDigest digest, PublicSpacePad pad) {
        put(digest, "public_space_id", pad.id());
        put(digest, "public_space_minimum_id", pad.minimumId());
        put(digest, "public_space_kind", pad.kind().name());
        hash(digest, "public_space_bounds", pad.bounds());
        put(digest, "public_space_surface_y", pad.surfaceY());
        put(digest, "public_space_access_x", pad.accessX());
        put(digest, "public_space_access_z", pad.accessZ());
    }

    /**
     * The road access anchor is expanded field by field, with its lot bounds prefixed through the
     * rectangle helper. The path is written as a count followed by coordinates. The
     * construction-approval flag is always written as 0.
     */
    private static void hash(MessageDigest digest, CorridorHint hint) {
        put(digest, "corridor_hint_id", hint.id());
        put(digest, "corridor_hint_owner_id", hint.ownerId());
        put(digest, "corridor_road_access_x", hint.roadAccessAnchor().blockX());
        put(digest, "corridor_road_access_surface_y", hint.roadAccessAnchor().roadSurfaceY());
        put(digest, "corridor_road_access_z", hint.roadAccessAnchor().blockZ());
        put(digest, "corridor_road_access_facing", hint.roadAccessAnchor().facing().name());
        hash(digest, "corridor_road_access_lot_bounds", hint.roadAccessAnchor().lotBounds());
        put(digest, "corridor_hint_kind", hint.kind().name());
        put(digest, "corridor_hint_minimum_y", hint.minimumSurfaceY());
        put(digest, "corridor_hint_maximum_y", hint.maximumSurfaceY());
        put(digest, "corridor_hint_maximum_step_blocks", hint.maximumStepBlocks());
        put(digest, "corridor_hint_water_cells", hint.waterCells());
        put(digest, "corridor_hint_risk_score", hint.riskScore());
        put(digest, "corridor_travel_surface_width_blocks", hint.travelSurfaceWidthBlocks());
        put(digest, "corridor_engineering_read_width_blocks", hint.engineeringReadWidthBlocks());
        hashChunks(digest, "corridor_hint_path", hint.path());
        put(digest, "corridor_exact_construction_approved", 0);
    }

    /**
     * Chunk coordinates and surface heights on both sides of the city border are written, along
     * with the three widths. The four approval and publication flags are always written as 0.
     */
    private static void hash(MessageDigest digest, PublicCityExitHint hint) {
        put(digest, "public_city_exit_hint_id", hint.id());
        put(digest, "public_city_exit_last_street_chunk_x", hint.lastCityStreetChunk().x());
        put(digest, "public_city_exit_last_street_chunk_z", hint.lastCityStreetChunk().z());
        put(digest, "public_city_exit_first_outside_chunk_x", hint.firstOutsideCityChunk().x());
        put(digest, "public_city_exit_first_outside_chunk_z", hint.firstOutsideCityChunk().z());
        put(digest, "public_city_exit_outward_direction", hint.outwardDirection().name());
        put(digest, "public_city_exit_last_coarse_surface_y", hint.lastCityCoarseSurfaceY());
        put(digest, "public_city_exit_first_outside_coarse_surface_y", hint.firstOutsideCoarseSurfaceY());
        put(digest, "public_city_exit_vehicle_width_blocks", hint.vehicleWidthBlocks());
        put(digest, "public_city_exit_left_footpath_width_blocks", hint.leftFootpathWidthBlocks());
        put(digest, "public_city_exit_right_footpath_width_blocks", hint.rightFootpathWidthBlocks());
        put(digest, "public_city_exit_exact_construction_approved", 0);
        put(digest, "public_city_exit_gateway_v1_published", 0);
        put(digest, "public_city_exit_runtime_eligible", 0);
        put(digest, "public_city_exit_authorizes_materialization", 0);
    }

    /**
     * Zone bounds are written as four puts under candidate_zone_ labels, not through the prefixed
     * rectangle helper, so the labels follow a different pattern from other bounds.
     */
    private static void hash(MessageDigest digest, ExactTerrainDerivationIntent.CandidateZone zone) {
        put(digest, "candidate_zone_id", zone.id());
        put(digest, "candidate_zone_owner_kind", zone.ownerKind().name());
        put(digest, "candidate_zone_owner_id", zone.ownerId());
        put(digest, "candidate_zone_semantic", zone.semantic().name());
        put(digest, "candidate_zone_min_x", zone.bounds().minX());
        put(digest, "candidate_zone_min_z", zone.bounds().minZ());
        put(digest, "candidate_zone_max_x_exclusive", zone.bounds().maxXExclusive());
        put(digest, "candidate_zone_max_z_exclusive", zone.bounds().maxZExclusive());
    }

    /**
     * Every score term is written before the total, so two scores with equal totals but different
     * terms still hash differently.
     */
    private static void hash(MessageDigest digest, Score score) {
        put(digest, "score_cut_volume", score.cutVolume());
        put(digest, "score_fill_volume", score.fillVolume());
        put(digest, "score_earthwork", score.earthwork());
        put(digest, "score_cut_fill_imbalance", score.cutFillImbalance());
        put(digest, "score_gross_form", score.grossForm());
        put(digest, "score_retaining_wall_area", score.retainingWallArea());
        put(digest, "score_retaining_wall_length", score.retainingWallLength());
        put(digest, "score_terrain_impact_area", score.terrainImpactArea());
        put(digest, "score_unusable_remainder_area", score.unusableRemainderArea());
        put(digest, "score_corridor_length_blocks", score.corridorLengthBlocks());
        put(digest, "score_corridor_grade_risk", score.corridorGradeRisk());
        put(digest, "score_corridor_review_risk", score.corridorReviewRisk());
        put(digest, "score_switchback_hints", score.switchbackHints());
        put(digest, "score_tunnel_review_hints", score.tunnelReviewHints());
        put(digest, "score_bridge_review_hints", score.bridgeReviewHints());
        put(digest, "score_trader_distance_penalty", score.traderDistancePenalty());
        put(digest, "score_total", score.total());
    }

    /**
     * Counters are written in the order the record declares them, each under a work_ label.
     */
    private static void hash(MessageDigest digest, WorkCounters counters) {
        put(digest, "work_origins_enumerated", counters.originsEnumerated());
        put(digest, "work_terrain_evaluations", counters.terrainEvaluations());
        put(digest, "work_terrain_cell_visits", counters.terrainCellVisits());
        put(digest, "work_public_city_exit_refinement_probes", counters.publicCityExitRefinementProbes());
        put(digest, "work_overlap_checks", counters.overlapChecks());
        put(digest, "work_beam_states_generated", counters.beamStatesGenerated());
        put(digest, "work_beam_states_pruned", counters.beamStatesPruned());
        put(digest, "work_preliminary_network_builds", counters.preliminaryNetworkBuilds());
        put(digest, "work_preliminary_network_cache_hits", counters.preliminaryNetworkCacheHits());
    }

    /**
     * The prefix is used as a label stem: "building_bounds" yields building_bounds_min_x and so
     * on, with the max edges exclusive.
     */
    private static void hash(MessageDigest digest, String prefix, BlockRect rect) {
        put(digest, prefix + "_min_x", rect.minX());
        put(digest, prefix + "_min_z", rect.minZ());
        put(digest, prefix + "_max_x_exclusive", rect.maxXExclusive());
        put(digest, prefix + "_max_z_exclusive", rect.maxZExclusive());
    }

    /**
     * The count comes first, then x and z for each cell in list order. Two paths with the same
     * cells in a different order hash differently.
     */
    private static void hashChunks(MessageDigest digest, String prefix, List<TerracedCityRequirementSet.ChunkCell> chunks) {
        put(digest, prefix + "_count", chunks.size());
        for (var cell : chunks) {
            put(digest, prefix + "_x", cell.x());
            put(digest, prefix + "_z", cell.z());
        }
    }

    /**
     * A unit of placement work. The factories set exactly one of building or publicSpace, chosen
     * by kind, and occurrence separates repeated copies of the same demand.
     */
    private record Task(
            String id,
            TaskKind kind,
            TerracedCatalogDemandReceipt.DemandBinding building,
            TerracedCityPlanningBasis.PublicSpaceMinimum publicSpace,
            int occurrence,
            boolean primaryTrader,
            int originLane,
            int originLaneCount
    ) {
        private Task {
            // The lane must lie in [0, laneCount): a count of 3 allows lanes 0, 1 and 2, and a
            // count of 0 is always rejected.
            require(originLaneCount >= 1 && originLane >= 0 && originLane < originLaneCount,
                    "Coarse task origin lane is invalid");
        }

        /**
         * The id is the demand id, a slash and the occurrence, so occurrence 2 ends in "/2". Tasks
         * start in lane 0 of 1 until withOriginLane reassigns them.
         */
        private static Task building(TerracedCatalogDemandReceipt.DemandBinding binding, int occurrence,
                boolean primaryTrader) {
            return new Task(binding.demandId() + "/" + occurrence, TaskKind.BUILDING, binding, null, occurrence,
                    primaryTrader, 0, 1);
        }

        /**
         * Public-space tasks are never primary traders and use the same id scheme as buildings.
         */
        private static Task publicSpace(TerracedCityPlanningBasis.PublicSpaceMinimum minimum, int occurrence) {
            return new Task(minimum.id() + "/" + occurrence, TaskKind.PUBLIC_SPACE, null, minimum, occurrence,
                    false, 0, 1);
        }

        /**
         * Returns a copy that differs only in lane and lane count; the constructor check runs
         * again on the new values.
         */
        private Task withOriginLane(int lane, int laneCount) {
            return new Task(id, kind, building, publicSpace, occurrence, primaryTrader, lane, laneCount);
        }

        private long maximumArea() {
            if (kind == TaskKind.BUILDING) {
                // Footprints are measured in tiles of 16 blocks per side. A 2 by 3 tile building
                // gives 32 by 48 = 1536 blocks. The long operand keeps the product in long
                // arithmetic, and multiplyExact throws rather than wrapping.
                return Math.multiplyExact(building.catalogBuilding().widthTiles() * 16L,
                        building.catalogBuilding().depthTiles() * 16);
            }
            // For public spaces this is the largest allowed rectangle, maximum width times maximum
            // depth, computed in long.
            return Math.multiplyExact((long) publicSpace.maximumWidthBlocks(), publicSpace.maximumDepthBlocks());
        }

        /** True only for a fixed 29x29 public terrace. */
        private boolean productionSpawnTerrace() {
            // Kind and all four bounds must match. A terrace allowed to range from 29 to 31 wide
            // returns false even though 29 by 29 is one of its shapes.
            return kind == TaskKind.PUBLIC_SPACE
                    && publicSpace.kind() == TerracedCityRequirementSet.PublicSpaceKind.PUBLIC_TERRACE
                    && publicSpace.minimumWidthBlocks() == 29 && publicSpace.maximumWidthBlocks() == 29
                    && publicSpace.minimumDepthBlocks() == 29 && publicSpace.maximumDepthBlocks() == 29;
        }

        private List<Shape> shapes() {
            if (kind == TaskKind.BUILDING) {
                // Allowed rotations are sorted by enum name so the shape order, and so the search
                // order, does not depend on the set's iteration order.
                return building.catalogBuilding().profile().roadFrontage().allowedRotations().stream()
                        .sorted(Comparator.comparing(Enum::name)).map(direction -> {
                            // East/west rotations swap the footprint's width and depth.
                            boolean quarterTurn = direction == CityBuildingMetadataAdapter.Direction.EAST
                                    || direction == CityBuildingMetadataAdapter.Direction.WEST;
                            // For example, a 2 by 3 tile building rotated EAST becomes 3 by 2
                            // tiles, which is 48 by 32 blocks.
                            int widthTiles = quarterTurn
                                    ? building.catalogBuilding().depthTiles()
                                    : building.catalogBuilding().widthTiles();
                            int depthTiles = quarterTurn
                                    ? building.catalogBuilding().widthTiles()
                                    : building.catalogBuilding().depthTiles();
                            // Blocks are tiles times 16, checked for int overflow. The rotation
                            // name doubles as the variant key.
                            return new Shape(Math.multiplyExact(widthTiles, 16), Math.multiplyExact(depthTiles, 16),
                                    widthTiles, depthTiles, direction, direction.name());
                        }).toList();
            }
            // The four min/max corner combinations are tried. The TreeSet removes duplicates and
            // sorts them by area. For example, min 10x10 and max 12x10 give just 10x10 and 12x10,
            // while a fixed 29x29 range gives a single shape.
            var pairs = new TreeSet<DimensionPair>();
            pairs.add(new DimensionPair(publicSpace.minimumWidthBlocks(), publicSpace.minimumDepthBlocks()));
            pairs.add(new DimensionPair(publicSpace.maximumWidthBlocks(), publicSpace.maximumDepthBlocks()));
            pairs.add(new DimensionPair(publicSpace.minimumWidthBlocks(), publicSpace.maximumDepthBlocks()));
            pairs.add(new DimensionPair(publicSpace.maximumWidthBlocks(), publicSpace.minimumDepthBlocks()));
            // There are never more than four pairs, so the limit drops nothing. Public-space
            // shapes carry zero tiles, a null rotation and a "WxD" variant key.
            return pairs.stream().limit(4L)
                    .map(pair -> new Shape(pair.width(), pair.depth(), 0, 0, null, pair.width() + "x" + pair.depth()))
                    .toList();
        }
    }

    /** Ordered by area, then width, then depth. */
    private record DimensionPair(int width, int depth) implements Comparable<DimensionPair> {
        @Override
        public int compareTo(DimensionPair other) {
            // The area is compared in long so large sides cannot overflow. Ties break on width and
            // then depth: 10x12 and 12x10 both cover 120, and 10x12 sorts first.
            int compare = Long.compare((long) width * depth, (long) other.width * other.depth);
            if (compare == 0) {
                compare = Integer.compare(width, other.width);
            }
            return compare == 0 ? Integer.compare(depth, other.depth) : compare;
        }
    }

/*
 * Holds the value types and geometry helpers of a coarse terraced layout search. It places
 * building or public-space tasks on pads and scores each placement from its terrain assessment,
 * its distance to the search center and, outside the city, its clearance from the city border.
 * Building access comes from the catalog entrance and road frontage, turned with the pad rotation;
 * public-space access comes from the chosen side. Immutable State values collect placements sorted
 * by task ID, so two states over the same tasks can be compared index by index for spatial,
 * building-diversity and road-access distance. Road access anchors sit just outside the facing pad
 * side, offset by the configured travel width.
 */

    /**
     * One task fixed to one pad, with its access geometry, terrain assessment and score; State
     * compares placements field by field.
     */
    private record Placement(Task task, BlockRect bounds, Shape shape, int surfaceY, int accessX, int accessZ,
                             CityBuildingMetadataAdapter.Direction accessFacing,
                             PrimaryRoadFrontage primaryRoadFrontage, boolean insideCity,
                             int distanceFromCityBorderBlocks, TerrainAssessment terrain, long baseScore, long tieBreaker,
                             String variantKey) {
        private Placement {
            Objects.requireNonNull(task, "placement task");
            // A building must carry a road frontage and a public space must not; asBuildingPad and
            // roadAccessAnchor dereference the frontage on that basis.
            require((task.kind() == TaskKind.BUILDING) == (primaryRoadFrontage != null),
                    "Placement primary road frontage differs from its task kind");
        }

        private static Placement of(Task task, OriginShape placed, TerrainAssessment terrain, boolean insideCity,
                                    int quantizedCityClearanceDistance, TerracedCityPlanningBasis basis) {
            return of(task, placed, terrain, insideCity, quantizedCityClearanceDistance, basis,
                    accessGeometry(task, placed));
        }

        /**
         * Derives the entrance point, its facing and, for buildings only, the road frontage, all
         * in world block coordinates of the placed pad.
         */
        private static PadAccess accessGeometry(Task task, OriginShape placed) {
            int accessX;
            int accessZ;
            CityBuildingMetadataAdapter.Direction facing;
            PrimaryRoadFrontage primaryRoadFrontage = null;
            if (task.kind() == TaskKind.BUILDING) {
                CityBuildingMetadataAdapter.Profile profile = task.building().catalogBuilding().profile();
                // Footprint dimensions are multiplied by 16 to get the native padded envelope in
                // blocks; for example dimX 2 and dimZ 3 give 32 by 48.
                int nativeWidth = Math.multiplyExact(profile.nativeFootprint().dimX(), 16);
                int nativeDepth = Math.multiplyExact(profile.nativeFootprint().dimZ(), 16);
                // A quarter turn to EAST or WEST swaps the extents, so a 32 by 48 native envelope
                // turned EAST needs a pad 48 wide and 32 deep; any mismatch fails.
                boolean swapped = placed.shape().rotation() == CityBuildingMetadataAdapter.Direction.EAST
                        || placed.shape().rotation() == CityBuildingMetadataAdapter.Direction.WEST;
                require((swapped ? nativeDepth : nativeWidth) == placed.bounds().widthBlocks()
                                && (swapped ? nativeWidth : nativeDepth) == placed.bounds().depthBlocks(),
                        "Rotated native tile envelope differs from its exact pad");
                // The entrance is first mapped to pad-local coordinates for the rotation, then
                // shifted by the pad minimum corner; addExact throws on int overflow.
                int[] access = transformNativePadded(profile, profile.primaryEntrance().position(), placed.shape().rotation());
                accessX = Math.addExact(placed.bounds().minX(), access[0]);
                accessZ = Math.addExact(placed.bounds().minZ(), access[1]);
                // The entrance facing turns by the same rotation as the footprint, so it keeps
                // pointing out of the same building side.
                facing = rotate(profile.primaryEntrance().facing(), placed.shape().rotation());
                require(accessX >= placed.bounds().minX() && accessX < placed.bounds().maxXExclusive()
                                && accessZ >= placed.bounds().minZ() && accessZ < placed.bounds().maxZExclusive(),
                        "Transformed catalog entrance escapes its rotated pad");
                // The road frontage goes through the same transform as the entrance, so frontage
                // and entrance agree on the rotated pad.
                CityBuildingMetadataAdapter.RoadFrontage frontage = profile.roadFrontage();
                int[] transformedFrontage = transformNativePadded(profile, frontage.position(), placed.shape().rotation());
                primaryRoadFrontage = new PrimaryRoadFrontage(frontage.connectorId(),
                        Math.addExact(placed.bounds().minX(), transformedFrontage[0]),
                        Math.addExact(placed.bounds().minZ(), transformedFrontage[1]),
                        rotate(frontage.side(), placed.shape().rotation()));
            } else {
                // For public spaces the shape's rotation field holds the selected access side, so
                // a null rotation is rejected here.
                facing = Objects.requireNonNull(placed.shape().rotation(), "selected public access side");
                SurfaceMesh.Point access = publicAccessPoint(placed.bounds(), facing);
                accessX = access.x();
                accessZ = access.z();
            }
            return new PadAccess(accessX, accessZ, facing, primaryRoadFrontage);
        }

        private static Placement of(Task task, OriginShape placed, TerrainAssessment terrain, boolean insideCity,
                                    int quantizedCityClearanceDistance, TerracedCityPlanningBasis basis,
                                    PadAccess access) {
            // Base score is terrain weight plus distance to the search center; for example weight
            // 120 and distance 30 give 150, and outside the city a clearance of 8 makes it 158.
            long score = Math.addExact(terrain.weightedScore(), distanceToCenter(placed.bounds(), basis.searchCenterChunk()));
            // Placements outside the city also pay their distance from the city border.
            if (!insideCity) {
                score = Math.addExact(score, quantizedCityClearanceDistance);
            }
            return new Placement(task, placed.bounds(), placed.shape(), terrain.surfaceY(), access.x(), access.z(),
                    access.facing(), access.primaryRoadFrontage(), insideCity, quantizedCityClearanceDistance,
                    terrain, score, placed.tieBreaker(), placed.shape().variantKey());
        }

        /**
         * Only valid for building tasks, because it reads the demand binding and the non-null
         * primary road frontage.
         */
        private BuildingPad asBuildingPad() {
            TerracedCatalogDemandReceipt.DemandBinding binding = task.building();
            // The pad ID is a fixed prefix plus the resource suffix of the task ID.
            return new BuildingPad("b7_cities:coarse_building/" + resourceSuffix(task.id()), binding.demandId(),
                    binding.demand().zonePoolId(), binding.catalogBuilding().buildingId(),
                    binding.catalogBuilding().multibuildingId(), binding.catalogBuilding().rootSha256(),
                    shape.rotation(), shape.widthTiles(), shape.depthTiles(), bounds, surfaceY, accessX, accessZ,
                    accessFacing, primaryRoadFrontage.id(), primaryRoadFrontage.x(), primaryRoadFrontage.z(),
                    primaryRoadFrontage.side(), task.primaryTrader(), insideCity, distanceFromCityBorderBlocks);
        }

        /**
         * Same anchor choice as PadAccess.roadAccessAnchor, but computed from the stored placement
         * fields.
         */
        private RoadAccessAnchor roadAccessAnchor(int surfaceWidth) {
            if (task.kind() == TaskKind.BUILDING) {
                return lotRoadAccessAnchor(bounds, surfaceY, primaryRoadFrontage.x(),
                        primaryRoadFrontage.z(), primaryRoadFrontage.side(), surfaceWidth);
            }
            return lotRoadAccessAnchor(bounds, surfaceY, accessX, accessZ, accessFacing, surfaceWidth);
        }

        /**
         * Only valid for public-space tasks, because it reads task.publicSpace().
         */
        private PublicSpacePad asPublicSpacePad() {
            return new PublicSpacePad("b7_cities:coarse_public/" + resourceSuffix(task.id()), task.publicSpace().id(),
                    task.publicSpace().kind(), bounds, surfaceY, accessX, accessZ);
        }
    }

    /**
     * A building's main road connection point in world blocks; the ID must be non-blank and the
     * side non-null.
     */
    private record PrimaryRoadFrontage(String id, int x, int z, CityBuildingMetadataAdapter.Direction side) {
        private PrimaryRoadFrontage {
            require(id != null && !id.isBlank(), "Primary road-frontage ID is empty");
            Objects.requireNonNull(side, "primary road-frontage side");
        }
    }

    /**
     * An immutable partial layout; every change returns a new State with a defensive copy of the
     * placement list.
     */
    private record State(List<Placement> placements) {
        private State {
            placements = List.copyOf(placements);
        }

        private static State empty() {
            return new State(List.of());
        }

        /**
         * Sorting by task ID after each add makes states that hold the same tasks line up index by
         * index, which the distance comparisons below require.
         */
        private State add(Placement placement) {
            List<Placement> next = new ArrayList<>(placements);
            next.add(placement);
            next.sort(Comparator.comparing(candidate -> candidate.task().id()));
            return new State(next);
        }

        private long cutVolume() {
            return sumExact(placements, placement -> placement.terrain().cutVolume());
        }

        private long fillVolume() {
            return sumExact(placements, placement -> placement.terrain().fillVolume());
        }

        private long grossForm() {
            return sumExact(placements, placement -> placement.terrain().grossForm());
        }

        private long wallArea() {
            return sumExact(placements, placement -> placement.terrain().wallArea());
        }

        private long wallLength() {
            return sumExact(placements, placement -> placement.terrain().wallLength());
        }

        private long changedArea() {
            return sumExact(placements, placement -> placement.terrain().changedArea());
        }

        private long placementScore() {
            return sumExact(placements, Placement::baseScore);
        }

        /** Network deficit of this state's placements against the planning basis. */
        private int geometricNetworkDeficit(TerracedCityPlanningBasis basis) {
            return TerracedCoarseLayoutSolver.geometricNetworkDeficit(basis, placements);
        }

        /**
         * XOR makes the result independent of placement order; an empty state yields 0, and two
         * equal tie breakers cancel each other.
         */
        private long tieBreaker() {
            long hash = 0L;
            for (Placement placement : placements) {
                hash ^= placement.tieBreaker();
            }
            return hash;
        }

        /**
         * Reducing from an empty string gives each entry a leading separator, for example
         * "|a@bounds:v:64|b@bounds:w:70"; an empty state yields "".
         */
        private String signature() {
            return placements.stream().map(placement -> placement.task().id() + "@" + placement.bounds()
                            + ":" + placement.variantKey() + ":" + placement.surfaceY())
                    .reduce("", (left, right) -> left + "|" + right);
        }

        /**
         * Returns Long.MAX_VALUE when there are no other states, so a state with nothing to
         * compare against ranks as maximally distant.
         */
        private long minimumSpatialDistance(List<State> others) {
            long minimum = Long.MAX_VALUE;
            for (State other : others) {
                minimum = Math.min(minimum, spatialDistance(other));
            }
            return minimum;
        }

        /**
         * Like minimumSpatialDistance, but counts only non-primary-trader buildings; also
         * Long.MAX_VALUE for an empty list.
         */
        private long minimumNonPrimaryBuildingSpatialDistance(List<State> others) {
            long minimum = Long.MAX_VALUE;
            for (State other : others) {
                minimum = Math.min(minimum, nonPrimaryBuildingSpatialDistance(other));
            }
            return minimum;
        }

        /**
         * A key built only from the IDs and bounds of non-primary buildings, so variants, heights,
         * public spaces and primary traders do not change it.
         */
        private String nonPrimaryBuildingLineage() {
            return placements.stream()
                    .filter(placement -> placement.task().kind() == TaskKind.BUILDING
                            && !placement.task().primaryTrader())
                    .map(placement -> placement.task().id() + '@' + placement.bounds())
                    .reduce("", (left, right) -> left + '|' + right);
        }

        /**
         * Both states must hold the same tasks in the same sorted order; the check throws
         * otherwise.
         */
        private long nonPrimaryBuildingSpatialDistance(State other) {
            require(placements.size() == other.placements.size(),
                    "Coarse building-diversity comparison has different task counts");
            long sum = 0L;
            int buildings = 0;
            for (int index = 0; index < placements.size(); index++) {
                Placement own = placements.get(index);
                Placement foreign = other.placements.get(index);
                require(own.task().id().equals(foreign.task().id()),
                        "Coarse building-diversity comparison has different tasks");
                if (own.task().kind() == TaskKind.BUILDING && !own.task().primaryTrader()) {
                    sum = Math.addExact(sum, boundsDistance(own.bounds(), foreign.bounds()));
                    buildings++;
                }
            }
            return buildings == 0 ? 0L : sum;
        }

        /**
         * Sums the bounds distance over all placements, buildings and public spaces alike.
         */
        private long spatialDistance(State other) {
            require(placements.size() == other.placements.size(),
                    "Coarse beam spatial comparison has different task counts");
            long sum = 0L;
            for (int index = 0; index < placements.size(); index++) {
                Placement own = placements.get(index);
                Placement foreign = other.placements.get(index);
                require(own.task().id().equals(foreign.task().id()),
                        "Coarse beam spatial comparison has different tasks");
                sum = Math.addExact(sum, boundsDistance(own.bounds(), foreign.bounds()));
            }
            return sum;
        }

        /**
         * Adds the absolute differences of the four rectangle edges in long arithmetic; a
         * same-size rectangle shifted 3 blocks east scores 6, because minX and maxXExclusive each
         * differ by 3.
         */
        private static long boundsDistance(BlockRect left, BlockRect right) {
            return Math.addExact(Math.addExact(Math.abs((long) left.minX() - right.minX()),
                            Math.abs((long) left.minZ() - right.minZ())),
                    Math.addExact(Math.abs((long) left.maxXExclusive() - right.maxXExclusive()),
                            Math.abs((long) left.maxZExclusive() - right.maxZExclusive())));
        }

        /**
         * For each other state, sums the horizontal distance between matching road access anchors,
         * then keeps the smallest sum, or Long.MAX_VALUE when the list is empty.
         */
        private long minimumAccessDistance(List<State> others, TerracedCityPlanningBasis basis) {
            long minimum = Long.MAX_VALUE;
            // Every anchor is built with the same travel surface width, so only pad position and
            // frontage side differ between the two states.
            int clearWidth = travelSurfaceWidth(basis);
            for (State other : others) {
                require(placements.size() == other.placements.size(), "Coarse access comparison task counts differ");
                long sum = 0L;
                for (int index = 0; index < placements.size(); index++) {
                    Placement own = placements.get(index);
                    Placement foreign = other.placements.get(index);
                    require(own.task().id().equals(foreign.task().id()), "Coarse access comparison tasks differ");
                    sum = Math.addExact(sum, horizontalAccessDistance(
                            own.roadAccessAnchor(clearWidth), foreign.roadAccessAnchor(clearWidth)));
                }
                minimum = Math.min(minimum, sum);
            }
            return minimum;
        }

    }

    /**
     * Manhattan distance on X and Z only; anchor height is ignored.
     */
    static long horizontalAccessDistance(RoadAccessAnchor left, TerracedCoarseLayoutSolver.RoadAccessAnchor right) {
        return Math.addExact(Math.abs((long) left.blockX() - right.blockX()),
                Math.abs((long) left.blockZ() - right.blockZ()));
    }

    /** Derives the road anchor just outside the pad side that the access faces, offset by the configured width. */
    static RoadAccessAnchor lotRoadAccessAnchor(BlockRect parcelLimits, int parcelSurfaceY,
                                                int walkwayElbowX, int walkwayElbowZ,
                                                CityBuildingMetadataAdapter.Direction sideUsedForRoadOrientation,
                                                int walkwayBlocks) {
        // The source point must lie inside the half-open pad and the width must be at least 1, or
        // the method throws.
        Objects.requireNonNull(parcelLimits, "road-access pad bounds");
        Objects.requireNonNull(sideUsedForRoadOrientation, "road-access outward side");
        require(walkwayElbowX >= parcelLimits.minX() && walkwayElbowX < parcelLimits.maxXExclusive()
                && walkwayElbowZ >= parcelLimits.minZ() && walkwayElbowZ < parcelLimits.maxZExclusive(),
                "Road-access source point lies outside its pad");
        require(walkwayBlocks >= 1, "Road and both footpaths must have a positive configured width");
        // The width splits into a continuation half and an elbow half; for width 5 both are 2, and
        // for width 4 they are 2 and 1.
        int continuationHalf = walkwayBlocks / 2;
        int elbowHalf = Math.subtractExact(Math.subtractExact(walkwayBlocks, continuationHalf), 1);
        int elbowX = walkwayElbowX;
        int elbowZ = walkwayElbowZ;
        switch (sideUsedForRoadOrientation) {
            // North of a pad with minZ 100 and width 5, the anchor Z is 100 - 1 - 2 = 97.
            case NORTH -> elbowZ = Math.subtractExact(Math.subtractExact(parcelLimits.minZ(), 1), elbowHalf);
            // South of a pad with maxZExclusive 116 and width 5, the anchor Z is 116 + 2 = 118.
            case SOUTH -> elbowZ = Math.addExact(parcelLimits.maxZExclusive(), continuationHalf);
            case EAST -> elbowX = Math.addExact(parcelLimits.maxXExclusive(), continuationHalf);
            case WEST -> elbowX = Math.subtractExact(Math.subtractExact(parcelLimits.minX(), 1), elbowHalf);
            default -> {
            }
        }
        // The anchor sits one block below the pad surface and keeps the source point's coordinate
        // along the pad side.
        RoadAccessAnchor anchor = new RoadAccessAnchor(elbowX,
                Math.subtractExact(parcelSurfaceY, 1), elbowZ, sideUsedForRoadOrientation, parcelLimits);
        // The result must lie strictly outside the facing side; together with width of at least 1,
        // the arithmetic above always satisfies this.
        require(switch (sideUsedForRoadOrientation) {
            case NORTH -> anchor.blockZ() < parcelLimits.minZ();
            case EAST -> anchor.blockX() >= parcelLimits.maxXExclusive();
            case SOUTH -> anchor.blockZ() >= parcelLimits.maxZExclusive();
            case WEST -> anchor.blockX() < parcelLimits.minX();
        }, "Road-access anchor is not outside its facing pad side");
        return anchor;
    }

    /** Maps a catalog-local position into the local coordinates of the rotated padded pad. */
    static int[] transformNativePadded(CityBuildingMetadataAdapter.Profile profile,
                                               CityBuildingMetadataAdapter.LocalPosition source,
                                               CityBuildingMetadataAdapter.Direction rotation) {
        Objects.requireNonNull(profile, "catalog building profile");
        Objects.requireNonNull(source, "catalog local position");
        Objects.requireNonNull(rotation, "catalog rotation");
        // The source footprint must fit inside the native padded envelope, and the position must
        // fall inside the source footprint.
        CityBuildingMetadataAdapter.LocalPosition sourceMinimum = profile.nativeFootprint().sourceMinimum();
        CityBuildingMetadataAdapter.LocalPosition sourceMaximum = profile.nativeFootprint().sourceMaximum();
        int nativeTileWidth = Math.multiplyExact(profile.nativeFootprint().dimX(), 16);
        int nativeTileDepth = Math.multiplyExact(profile.nativeFootprint().dimZ(), 16);
        require(sourceMinimum.x() >= 0 && sourceMinimum.z() >= 0
                        && sourceMaximum.x() >= sourceMinimum.x() && sourceMaximum.z() >= sourceMinimum.z()
                        && sourceMaximum.x() < nativeTileWidth && sourceMaximum.z() < nativeTileDepth,
                "Catalog source footprint escapes its native padded tile envelope");
        int x = source.x();
        int z = source.z();
        require(x >= sourceMinimum.x() && x <= sourceMaximum.x()
                        && z >= sourceMinimum.z() && z <= sourceMaximum.z(),
                "Catalog position is outside its source footprint");
        // With a 32 by 48 envelope, source (5, 10) maps to (5, 10) for NORTH, (37, 5) for EAST,
        // (26, 37) for SOUTH and (10, 26) for WEST.
        return switch (rotation) {
            case NORTH -> new int[]{x, z};
            case EAST -> new int[]{nativeTileDepth - 1 - z, x};
            case SOUTH -> new int[]{nativeTileWidth - 1 - x, nativeTileDepth - 1 - z};
            case WEST -> new int[]{z, nativeTileWidth - 1 - x};
        };
    }

    /**
     * Adds the two ordinals modulo the number of constants, so the result follows the declaration
     * order of Direction, and a rotation by the first constant returns the side unchanged.
     */
    private static CityBuildingMetadataAdapter.Direction rotate(CityBuildingMetadataAdapter.Direction side,
                                                      CityBuildingMetadataAdapter.Direction rotation) {
        CityBuildingMetadataAdapter.Direction[] directions = CityBuildingMetadataAdapter.Direction.values();
        return directions[Math.floorMod(side.ordinal() + rotation.ordinal(), directions.length)];
    }

/*
 * Holds the coarse layout search's result records and the bookkeeping that keeps the search within
 * its budgets. HorizontalHubKey puts common-hub inputs in a fixed order, so equal pad and anchor
 * sets give equal keys whatever order the beam produced them in. TerminalFinalization finalizes
 * each complete coarse state at most once and memoizes the outcome. precheck may run first, then
 * admit runs once per selected state, and receipts returns the results in the caller's selection
 * order. MutableWork is the shared ledger that every step charges. Its budget checks throw a
 * COARSE_WORK_LIMIT rejection, while a RejectedLayout only drops one state and is counted by
 * reason.
 */

    /**
     * Derives finalization-owned data once per checked state and retains completed
     * receipts only for the bounded selection beam.
     */
    private static final class TerminalFinalization {
        private final TerracedCityPlanningBasis basis;
        private final TerracedCatalogDemandReceipt catalog;
        private final CoarseSurfaceSurveyor.Result survey;
        private final Optional<TerracedFootprintReadEnvelope> coreReadFootprint;
        private final MutableWork work;
        private final OpenRoadChecks openRoads;
        /**
         * Identity-keyed so that only the exact state objects passed to admit are found again by
         * receipts(selectedStates).
         */
        private final Map<State, UnrankedReceipt> receipts = new IdentityHashMap<>();
        /**
         * Equality-keyed, unlike receipts. The digest stored with each entry is compared again on
         * lookup, so an equal state whose digest differs is refused rather than given a stale
         * outcome.
         */
        private final Map<State, PrecheckedFinalization> prechecked = new HashMap<>();
        private int precheckedSuccesses;
        private int precheckedFailures;

        private TerminalFinalization(TerracedCityPlanningBasis basis, TerracedCatalogDemandReceipt catalog,
                                     CoarseSurfaceSurveyor.Result survey,
                                     Optional<TerracedFootprintReadEnvelope> coreReadFootprint, MutableWork work,
                                     OpenRoadChecks openRoads) {
            this.basis = Objects.requireNonNull(basis, "terminal planning basis");
            this.catalog = Objects.requireNonNull(catalog, "terminal catalog demand");
            this.survey = Objects.requireNonNull(survey, "terminal coarse survey");
            this.coreReadFootprint = Objects.requireNonNull(coreReadFootprint, "terminal core read footprint");
            this.work = Objects.requireNonNull(work, "terminal work ledger");
            this.openRoads = Objects.requireNonNull(openRoads, "terminal open-road checks");
        }

        /**
         * Finalizes a state ahead of beam selection and remembers either the receipt or the
         * rejection reason. A repeat call returns the stored verdict and counts a network cache
         * hit instead of rebuilding.
         */
        private boolean precheck(State state) {
            Objects.requireNonNull(state, "external complete coarse state");
            String digest = stateDigest(state);
            PrecheckedFinalization checked = prechecked.get(state);
            if (checked != null) {
                require(checked.stateDigest().equals(digest),
                        "External finalization memo has a different state digest");
                work.reusePreliminaryNetwork();
                return checked.accepted();
            }
            try {
                // The network is built here explicitly and passed to finalization; admit's path
                // instead calls finalizeState without a network.
                PreliminaryNetwork network = preliminaryNetwork(basis, survey, state.placements(), openRoads);
                UnrankedReceipt receipt = finalizeState(basis, catalog, survey, coreReadFootprint, state, work, network,
                        openRoads);
                // Successes are capped at beamWidth and failures at maxEvaluations, which bounds
                // the memo's size. Going past either cap fails the whole search instead of
                // evicting entries.
                require(precheckedSuccesses < basis.terrainOptimizationPolicy().limits().beamWidth(),
                        "External successful finalization memo exceeds beam width");
                prechecked.put(state, PrecheckedFinalization.accepted(digest, receipt));
                precheckedSuccesses = Math.incrementExact(precheckedSuccesses);
                return true;
            } catch (RejectedLayout rejected) {
                require(precheckedFailures < basis.terrainOptimizationPolicy().limits().maxEvaluations(),
                        "External rejected network memo exceeds evaluation budget");
                // The rejection is stored as well as counted, so a later admit of the same state
                // returns false without finalizing again.
                prechecked.put(state, PrecheckedFinalization.rejected(digest, rejected.reason));
                precheckedFailures = Math.incrementExact(precheckedFailures);
                work.reject(rejected.reason);
                return false;
            }
        }

        /**
         * Finalizes a state chosen for the selection beam and stores its receipt. A stored
         * rejection returns false immediately. A stored success reuses the receipt and counts a
         * cache hit. With no memo entry, the state is finalized now, and a RejectedLayout is
         * counted and yields false.
         */
        private boolean admit(State state, int beamWidth) {
            Objects.requireNonNull(state, "terminal coarse state");
            // Each state object may be admitted only once, because receipts() expects exactly one
            // receipt per selected state.
            require(!receipts.containsKey(state), "Terminal coarse state was finalized more than once");
            String digest = stateDigest(state);
            PrecheckedFinalization checked = prechecked.get(state);
            if (checked != null) {
                require(checked.stateDigest().equals(digest),
                        "External finalization memo has a different state digest");
                if (!checked.accepted()) {
                    work.reusePreliminaryNetwork();
                    return false;
                }
            }
            try {
                UnrankedReceipt receipt = checked == null ? null : checked.receipt();
                if (receipt == null) {
                    receipt = finalizeState(basis, catalog, survey, coreReadFootprint, state, work, openRoads);
                } else {
                    work.reusePreliminaryNetwork();
                }
                // The check runs after finalization but before insertion, so a rejected state
                // never uses a slot. The cache therefore holds at most beamWidth receipts.
                require(receipts.size() < beamWidth, "Terminal receipt cache exceeds beam width");
                receipts.put(state, receipt);
                return true;
            } catch (RejectedLayout rejected) {
                work.reject(rejected.reason);
                return false;
            }
        }

        /**
         * Both sizes must match and every selected state must have a receipt. Only states that
         * admit accepted may be passed here, and all of them must be. The result follows
         * selectedStates' order, not the map's order.
         */
        private List<UnrankedReceipt> receipts(List<State> selectedStates) {
            require(selectedStates.size() == receipts.size(), "Terminal receipt cache differs from selected coarse states");
            ArrayList<UnrankedReceipt> ordered = new ArrayList<>(selectedStates.size());
            for (State state : selectedStates) {
                UnrankedReceipt receipt = receipts.get(state);
                require(receipt != null, "Selected coarse state has no terminal finalization receipt");
                ordered.add(receipt);
            }
            return List.copyOf(ordered);
        }

        private record PrecheckedFinalization(String stateDigest, UnrankedReceipt receipt,
                                              RejectionReason rejection) {
            private PrecheckedFinalization {
                Objects.requireNonNull(stateDigest, "prechecked state digest");
                // Exactly one of receipt and rejection is set. accepted() relies on this to tell
                // the two outcomes apart from the receipt alone.
                require((receipt == null) != (rejection == null),
                        "External finalization memo must contain exactly one outcome");
            }

            private static PrecheckedFinalization accepted(String stateDigest, UnrankedReceipt receipt) {
                return new PrecheckedFinalization(stateDigest, Objects.requireNonNull(receipt, "prechecked receipt"),
                        null);
            }

            private static PrecheckedFinalization rejected(String stateDigest, RejectionReason rejection) {
                return new PrecheckedFinalization(stateDigest, null, Objects.requireNonNull(rejection,
                        "prechecked rejection"));
            }

            private boolean accepted() {
                return receipt != null;
            }
        }
    }

    /**
     * Mutable counters for one search. Each charge method increments its counter and then compares
     * it to a limit derived from the policy. The first charge over the limit throws, so the
     * counter can end one above its bound.
     */
    static final class MutableWork {
        private final TerrainOptimizationPolicy.Limits limits;
        private long originsEnumerated;
        private long terrainEvaluations;
        private long terrainCellVisits;
        private long publicCityExitRefinementProbes;
        private long overlapChecks;
        private long beamStatesGenerated;
        private long beamStatesPruned;
        private long preliminaryNetworkBuilds;
        private long preliminaryNetworkCacheHits;
        /**
         * Least-recently-used list of spatial indexes, each keyed by the identity of the
         * accepted-pad list it was built from.
         */
        private final ArrayList<RectangleIndexEntry> rectangleIndexes = new ArrayList<>();
        private final EnumMap<RejectionReason, Long> rejectionCounts = new EnumMap<>(RejectionReason.class);
        private final ArrayList<String> beamExhaustions = new ArrayList<>();
        private final ArrayList<String> candidatePreparationFailures = new ArrayList<>();
        private final TreeMap<String, Long> publicExitFailures = new TreeMap<>();
        private final TreeMap<String, Long> hubFailures = new TreeMap<>();
        private String firstHubFailureWitness;

        MutableWork(TerrainOptimizationPolicy.Limits limits) {
            this.limits = limits;
        }

        private void enumerateOrigin() {
            originsEnumerated++;
            // The bound is maxPads × maxColumns × 4 × (beamWidth + 2), computed in long with exact
            // arithmetic. For example, 8 pads, 16 columns and beamWidth 4 give 8×16×4×6 = 3072
            // origins.
            long originBound = Math.multiplyExact(Math.multiplyExact(Math.multiplyExact(
                    (long) limits.maxPads(), limits.maxColumns()), 4),
                    Math.addExact(limits.beamWidth(), 2L));
            requireWorkBudget(originsEnumerated <= originBound, "Coarse origin-enumeration budget exceeded");
        }

        private void visit() {
            terrainCellVisits++;
            requireWorkBudget(terrainCellVisits <= limits.maxCellVisits(), "Coarse terrain cell-visit budget exceeded");
        }

        private void evaluate() {
            terrainEvaluations++;
            requireWorkBudget(terrainEvaluations <= limits.maxEvaluations(),
                    "Coarse terrain evaluation budget exceeded");
        }

        // Bounded by a fixed base plus the cell-visit budget.
        private void probePublicCityExitRefinement() {
            publicCityExitRefinementProbes = Math.incrementExact(publicCityExitRefinementProbes);
            // For example, with maxCellVisits = 50000 the search may make 66384 refinement probes
            // before failing.
            long limit = Math.addExact(16384L, limits.maxCellVisits());
            requireWorkBudget(publicCityExitRefinementProbes <= limit,
                    "Public city-exit refinement-probe budget exceeded");
        }

        private void overlapCheck() {
            overlapChecks++;
            // The limit is maxEvaluations × maxPads × beamWidth. For example, 1000 × 8 × 4 allows
            // 32000 pairwise overlap comparisons.
            long limit = Math.multiplyExact(Math.multiplyExact((long) limits.maxEvaluations(),
                    limits.maxPads()), limits.beamWidth());
            requireWorkBudget(overlapChecks <= limit, "Coarse overlap-comparison budget exceeded");
        }

        /**
         * Reuses a spatial index when the same list object was indexed before, matched with ==
         * rather than equals. A hit moves the entry to the end of the list, marking it most
         * recently used. A miss builds a new index and evicts the oldest entry once the list holds
         * max(2, beamWidth) entries. For example, beamWidth 1 still keeps two indexes.
         */
        private boolean intersectsAny(BlockRect candidate, List<BlockRect> accepted) {
            BlockRectSpatialIndex index = null;
            for (int i = 0; i < rectangleIndexes.size(); i++) {
                RectangleIndexEntry entry = rectangleIndexes.get(i);
                if (entry.source() == accepted) {
                    index = entry.index();
                    rectangleIndexes.remove(i);
                    rectangleIndexes.add(entry);
                    break;
                }
            }
            if (index == null) {
                index = new BlockRectSpatialIndex(accepted, limits.maxColumns());
                if (rectangleIndexes.size() >= Math.max(2, limits.beamWidth())) {
                    rectangleIndexes.removeFirst();
                }
                rectangleIndexes.add(new RectangleIndexEntry(accepted, index));
            }
            // The ledger is passed in, so the index can charge its own comparisons against this
            // search's budgets.
            return index.intersectsAny(candidate, this);
        }

        private void stateGenerated() {
            beamStatesGenerated++;
            // The limit is maxEvaluations × beamWidth generated states, for example 1000 × 4 =
            // 4000.
            long limit = Math.multiplyExact((long) limits.maxEvaluations(), limits.beamWidth());
            requireWorkBudget(beamStatesGenerated <= limit, "Coarse beam-state budget exceeded");
        }

        private void statesPruned(long count) {
            beamStatesPruned = Math.addExact(beamStatesPruned, count);
            // A consistency check rather than a budget, so exceeding it fails through require and
            // not as a work-limit rejection.
            require(beamStatesPruned <= beamStatesGenerated, "Coarse pruned-state counter exceeds generated states");
        }

        void buildPreliminaryNetwork() {
            preliminaryNetworkBuilds = Math.incrementExact(preliminaryNetworkBuilds);
            requireWorkBudget(preliminaryNetworkBuilds <= limits.maxEvaluations(),
                    "Coarse preliminary-network build budget exceeded");
        }

        private void reusePreliminaryNetwork() {
            preliminaryNetworkCacheHits = Math.incrementExact(preliminaryNetworkCacheHits);
            // This uses the same maxEvaluations × beamWidth ceiling as generated states, since
            // each memo lookup in precheck or admit charges one hit.
            long maximumUses = Math.multiplyExact((long) limits.maxEvaluations(), limits.beamWidth());
            requireWorkBudget(preliminaryNetworkCacheHits <= maximumUses,
                    "Coarse preliminary-network cache-hit budget exceeded");
        }

        private void reject(RejectionReason reason) {
            // Adds with overflow checking; a reason seen for the first time starts at 1.
            rejectionCounts.merge(reason, 1L, Math::addExact);
        }

        private void recordPublicExitFailure(String reason) {
            publicExitFailures.merge(Objects.requireNonNull(reason, "public-exit failure reason"), 1L, Math::addExact);
        }

        private void recordHubFailure(String reason, HorizontalHubKey key) {
            String normalized = Objects.requireNonNull(reason, "common-hub failure reason");
            // Keeps at most 32 distinct reasons. Once the map holds 32, new reasons are counted
            // under OTHER, while reasons already present keep counting under their own name.
            if (hubFailures.containsKey(normalized) || hubFailures.size() < 32) {
                hubFailures.merge(normalized, 1L, Math::addExact);
            } else {
                hubFailures.merge("OTHER", 1L, Math::addExact);
            }
            // Only the first failing hub's pads and anchors are kept as a witness, so the
            // diagnostic stays short however many hubs fail.
            if (firstHubFailureWitness == null) {
                HorizontalHubKey witnessKey = Objects.requireNonNull(key, "common-hub failure key");
                firstHubFailureWitness = "pads=" + witnessKey.occupiedPads()
                        + ",anchors=" + witnessKey.internalAnchors();
            }
        }

        /**
         * Concatenates the collected failure summaries. If no hub failed, the witness field prints
         * as null.
         */
        private String failureDiagnostics() {
            return "candidate_preparation=" + candidatePreparationFailures
                    + ",public_exit=" + publicExitFailures
                    + ",hub=" + hubFailures
                    + ",first_hub_witness=" + firstHubFailureWitness;
        }

        /**
         * A copy taken before a step, so that the record methods can later subtract it to find the
         * rejections that step added.
         */
        private EnumMap<RejectionReason, Long> rejectionSnapshot() {
            return new EnumMap<>(rejectionCounts);
        }

        private void recordCandidatePreparationFailure(Task task, OriginDomain domain, boolean cached,
                                                       EnumMap<RejectionReason, Long> before) {
            // Only reasons whose count grew are listed. For example, before {A=2} and now {A=5,
            // B=1} give the delta {A=3, B=1}.
            TreeMap<RejectionReason, Long> delta = new TreeMap<>();
            for (Map.Entry<RejectionReason, Long> entry : rejectionCounts.entrySet()) {
                long previous = before.getOrDefault(entry.getKey(), 0L);
                if (entry.getValue() > previous) delta.put(entry.getKey(), entry.getValue() - previous);
            }
            candidatePreparationFailures.add("task=" + task.id()
                    + ",kind=" + task.kind()
                    + ",domain=" + domain
                    + ",lane=" + task.originLane() + "/" + task.originLaneCount()
                    + ",reused=" + cached
                    + ",rejections=" + delta);
        }

        private void recordBeamExhaustion(Task task, int depth, int totalDepth, int inputStates,
                                          List<Placement> expanded, int evaluatedBeforeBudgetStop,
                                          EnumMap<RejectionReason, Long> before) {
            TreeMap<RejectionReason, Long> delta = new TreeMap<>();
            for (Map.Entry<RejectionReason, Long> entry : rejectionCounts.entrySet()) {
                long previous = before.getOrDefault(entry.getKey(), 0L);
                if (entry.getValue() > previous) delta.put(entry.getKey(), entry.getValue() - previous);
            }
            // Counts distinct bounds among the expanded placements, so placements that share the
            // same rectangle count once.
            long distinctCandidates = expanded.stream().map(Placement::bounds).distinct().count();
            beamExhaustions.add("task=" + task.id()
                    + ",index=" + depth + "/" + totalDepth
                    + ",lane=" + task.originLane() + "/" + task.originLaneCount()
                    + ",entering=" + inputStates
                    + ",candidates=" + expanded.size()
                    + ",distinct_bounds=" + distinctCandidates
                    + ",expanded_before_prune=" + evaluatedBeforeBudgetStop
                    + ",rejections=" + delta);
        }

        private List<String> beamExhaustions() {
            return List.copyOf(beamExhaustions);
        }

        WorkCounters snapshot() {
            return new WorkCounters(originsEnumerated, terrainEvaluations, terrainCellVisits,
                    publicCityExitRefinementProbes, overlapChecks, beamStatesGenerated, beamStatesPruned,
                    preliminaryNetworkBuilds, preliminaryNetworkCacheHits);
        }

        /**
         * Copies the counts into a TreeMap, which orders the enum keys by declaration order, and
         * returns a read-only view of that copy, so later rejections do not appear in it.
         */
        private NavigableMap<RejectionReason, Long> rejections() {
            var sorted = new TreeMap<RejectionReason, Long>();
            sorted.putAll(rejectionCounts);
            return Collections.unmodifiableNavigableMap(sorted);
        }

        private record RectangleIndexEntry(List<BlockRect> source, BlockRectSpatialIndex index) {
        }
    }

    /**
     * Failure is reported as COARSE_LAYOUT_INFEASIBLE, which callers can tell apart from a budget
     * stop.
     */
    private static void requireFeasible(boolean condition, String reason) {
        if (!condition) {
            throw new TerracedPlanningRejectedException(TerracedPlanningRejectedException.Kind.COARSE_LAYOUT_INFEASIBLE,
                    reason);
        }
    }

    /**
     * Every budget check in MutableWork goes through here, so exhausting any counter produces a
     * COARSE_WORK_LIMIT rejection carrying the message given for that counter.
     */
    private static void requireWorkBudget(boolean condition, String reason) {
        if (!condition) {
            throw new TerracedPlanningRejectedException(TerracedPlanningRejectedException.Kind.COARSE_WORK_LIMIT,
                    reason);
        }
    }
}
