/*
 * Assembles road plan revisions from a city backbone candidate for the server level, in
 * time-bounded slices. Each call to attempt checks that its inputs are current and runs the
 * assembly with a fresh diagnostics holder. It wraps the outcome, a slice yield or an exception
 * into a ProductionAssemblyAttempt. visitProfileLanes runs several profile lanes against one
 * shared budget built from the static tick allowance. The city-pair stage and topology-retry
 * methods build new continuations that carry completed decisions, reuse and pair surfaces forward,
 * but only after the new graph has been checked against the state it came from.
 */
package com.ixnovik.roadnetwork.materialization.runtime;
import com.ixnovik.roadnetwork.gateway.backbone.GatewayBackbonePlanner;
import com.ixnovik.roadnetwork.materialization.RouteSurfaceGeometryPolicy;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.planning.corridor.CorridorGenerationBinding;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePolicy;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.mojang.logging.LogUtils;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

/**
 * Single shared instance; the private constructor keeps INSTANCE the only one, so any per-run
 * state lives in the continuation and diagnostics objects passed in, not in fields.
 */
public final class ProductionCurrentRoadPlanRevisionAssembler implements CurrentRoadPlanRevisionAssembler {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final ProductionCurrentRoadPlanRevisionAssembler INSTANCE = new ProductionCurrentRoadPlanRevisionAssembler();
    private static final long INITIAL_REVISION = 1L;
    private static final int MAX_COARSE_SPACING_BLOCKS = 256;
    private static final int MAX_COARSE_PATH_CELLS = 8192;
    private static final int ENGINEERING_EVIDENCE_SAMPLE_SPACING_BLOCKS = 8;
    private static final int PREFERRED_PROFILE_SPACING_BLOCKS = 32;
    private static final int PROFILE_GRADE_QUANTUM_BLOCKS = 8;
    private static final int MAX_PROFILE_ROUTE_LENGTH_BLOCKS = 250000;
    private static final int MAX_PROFILE_INTERVENTION_CELLS = 1000000;
    private static final long MAX_PROFILE_STATIONS_PER_GRAPH = 4194304L;
    private static final int MAX_PROFILE_SURFACE_CACHE_ENTRIES = 32768;
    private static final int MAX_PROFILE_GENERATOR_QUERIES = 8192;
    private static final int MAX_PROFILE_SLICE_PROVIDER_ATTEMPTS = 16;
    private static final long MAX_PROFILE_SLICE_NANOS = 8_000_000L;
    static final long MAX_ADAPTIVE_SLICE_NANOS = 30_000_000L;
    /**
     * Process-wide and volatile, so a new allowance set from one thread is seen by the next slice
     * built in attemptSlice on another; slices already running keep the budget they were built
     * with.
     */
    private static volatile TickAllowance tickAllowance = TickAllowance.DEFAULT;
    private static final long PREPARED_AWAIT_NANOS_PER_SLICE = 6_000_000L;
    private static final int BRIDGE_MINIMUM_CLEARANCE_BLOCKS = 5;
    /**
     * Evaluated once at class load; addExact throws on int overflow instead of wrapping, which
     * would fail class initialisation.
     */
    private static final int BRIDGE_FLOW_MINIMUM_DECK_RISE_BLOCKS =
            Math.addExact(PhysicalEvidencePolicy.defaults().bridgeFlowDepthBlocks(), 1);
    private static final int TUNNEL_MINIMUM_COVER_BLOCKS = 6;
    /**
     * One block above the main-road headroom that the route surface policy reports.
     */
    private static final int TUNNEL_ENVELOPE_ABOVE_ROUTE_BLOCKS =
            Math.addExact(RouteSurfaceGeometryPolicy.v4ThreeSevenThree()
                    .headroomBlocks(RoadClass.MAIN), 1);
    private static final int ENGINEERED_CROSS_SECTION_RADIUS_BLOCKS = 7;
    private static final int BRIDGE_MAX_UNSUPPORTED_SPAN_BLOCKS = 64;
    private static final int MAX_DRY_BRIDGE_APPROACH_REFINEMENTS = 16;
    private static final int MAX_SINGLETON_TUNNEL_BOUNDARY_STATIONS = 64;
    private static final int BRIDGE_MAX_TOTAL_LENGTH_BLOCKS = 4096;
    private static final int TUNNEL_MAX_TOTAL_LENGTH_BLOCKS = 4096;
    private static final int ROAD_PROFILE_WIDTH_BLOCKS = 13;
    private static final int ROAD_GRADE_PERMILLE = 1000;
    private static final int MAX_PROFILE_RANK_SAMPLES = 64;
    private static final int DETOUR_GRID_SPACING_BLOCKS = 32;
    private static final int DETOUR_PREFLIGHT_SAMPLE_SPACING_BLOCKS = 32;
    private static final int DETOUR_MAX_EXPANDED_STATES = 8192;
    private static final int DETOUR_COST_ORDER_EXPANDED_STATES = 128;
    /**
     * 8192 expanded states times 4 neighbour directions plus one gives a cap of 32769 labels.
     */
    private static final int DETOUR_MAX_ADMITTED_LABELS = DETOUR_MAX_EXPANDED_STATES * 4 + 1;
    private static final int DETOUR_MAX_TERMINAL_PROOFS = 4;
    private static final int DETOUR_MAX_TERMINAL_DIAGNOSTICS = 16;
    private static final int DETOUR_MAX_GENERATOR_QUERIES = 2048;
    private static final int PROFILE_FINAL_PROOF_QUERY_RESERVE = 3072;
    private static final int DETOUR_DISTANCE_COST = 1000;
    private static final int DETOUR_TURN_COST = 16_000;
    private static final int DETOUR_WATER_COST_PER_BLOCK = 4_000;
    private static final int DETOUR_FEASIBILITY_HEURISTIC_WEIGHT = 4;
    private static final int DETOUR_RECOVERY_HEURISTIC_WEIGHT = 3;
    /**
     * 32 × 1000 = 32000; the turn bias below is then 32000 − 16000 = 16000, so changing either
     * cost constant moves the bias with it.
     */
    private static final int DETOUR_RECOVERY_TURN_TARGET_COST = Math.multiplyExact(32, DETOUR_DISTANCE_COST);
    private static final int DETOUR_RECOVERY_TURN_BIAS =
            Math.subtractExact(DETOUR_RECOVERY_TURN_TARGET_COST, DETOUR_TURN_COST);
    private static final int DETOUR_HEIGHT_COST_PER_BLOCK = 750;
    private static final int DETOUR_UNPROVEN_ENGINEERING_COST = 512_000;
    private static final int DETOUR_MAX_GRID_EDGE_BLOCKS = 256;
    private static final int[] BOUNDED_OFFSET_PROFILE_BLOCKS = {64, 128, 192, 256};
    private static final int[] BOUNDED_LOCAL_OFFSET_BLOCKS = {64, 128};
    private static final int[][] BOUNDED_LOCAL_WINDOWS = {
            {1, 4, 3, 4},
            {1, 8, 7, 8},
            {3, 8, 5, 8}
    };
    private static final int VEHICLE_TURN_RADIUS_BLOCKS = 6;
    private static final int[][] DETOUR_DIRECTIONS = {
            {-1, 0},
            {0, -1},
            {0, 1},
            {1, 0}
    };
    /**
     * Lexicographic ranking where lower is better: footprint hits decide first, then abrupt
     * intervals and their excess, water runs and samples, role changes, total variation and extra
     * length, with the attempt sequence as the final tie-break so that equal risks still sort in a
     * stable order.
     */
    private static final Comparator<RankedProfileAttempt> PROFILE_RISK_ORDER =
            Comparator.comparingInt((RankedProfileAttempt attempt) -> attempt.risk().footprintHits())
                    .thenComparingInt(attempt -> attempt.risk().abruptIntervals())
                    .thenComparingLong(attempt -> attempt.risk().abruptExcess())
                    .thenComparingInt(attempt -> attempt.risk().waterRuns())
                    .thenComparingInt(attempt -> attempt.risk().waterSamples())
                    .thenComparingInt(attempt -> attempt.risk().roleChanges())
                    .thenComparingLong(attempt -> attempt.risk().totalVariation())
                    .thenComparingLong(attempt -> attempt.risk().extraLength())
                    .thenComparingInt(attempt -> attempt.risk().sequence());
    private static final int FRONTIER_PREFETCH_LABELS = 6;
    private static final int MAX_REFUTED_TURN_SEQUENCE_TURNS = 4;
    private static final int MAX_REFUTED_TURN_SEQUENCES = 32;

    /**
     * Rejects null; the record constructor has already enforced the allowed ranges.
     */
    static void setTickAllowance(TickAllowance allowance) {
        tickAllowance = Objects.requireNonNull(allowance, "allowance");
    }

    static TickAllowance tickAllowance() {
        return tickAllowance;
    }

    /**
     * Mutable out-parameter that the assembly fills while it runs; attempt reads retryHint, reuse,
     * detail and cacheableFailure afterwards to build its result. The defaults describe an
     * incomplete-input failure that may be cached if nothing overwrites them.
     */
    static final class AssemblyDiagnostics {
        private TopologyRetryHint retryHint;
        private ProfiledEngineeringReuse reuse;
        private String detail = "TERRAIN_OR_SAFETY_BOUND_ROAD_INPUT_INCOMPLETE";
        private boolean cacheableFailure = true;

        String detail() {
            return detail;
        }
    }

    /**
     * Pairs a city-pair stage candidate with the continuation prepared for it and the id of its
     * crossing edge; all three are required.
     */
    record CityPairStagePreparation(CurrentCityBackboneCandidate candidate,
                                    ProductionAssemblyContinuation continuation,
                                    String crossingEdgeId) {
        CityPairStagePreparation {
            Objects.requireNonNull(candidate, "stage candidate");
            Objects.requireNonNull(continuation, "stage continuation");
            Objects.requireNonNull(crossingEdgeId, "stage crossing");
        }
    }

    private record RankedProfileAttempt(ProfileAttempt profile, ProfileRisk risk) {
        private RankedProfileAttempt {
            Objects.requireNonNull(profile, "profile");
            Objects.requireNonNull(risk, "risk");
        }
    }

    /**
     * Per-slice provider-attempt and time budget; the limits here are written as literals that
     * match the profile-slice and adaptive-slice constants, so changing those constants does not
     * change these bounds.
     */
    record TickAllowance(int providerAttempts, long nanos) {
        static final TickAllowance DEFAULT = new TickAllowance(16, 8_000_000L);

        TickAllowance {
            // At least 16 attempts and between 8 and 30 milliseconds; anything else throws.
            if (providerAttempts < 16 || nanos < 8_000_000L || nanos > 30_000_000L) {
                throw new IllegalArgumentException("INVALID_TICK_ALLOWANCE");
            }
        }

        /** Clamps the slice length and scales provider attempts with it. */
        static TickAllowance forNanos(long nanos) {
            // Example: 20 ms stays 20 ms and gives 16 × 20 / 8 = 40 attempts; 5 ms clamps to 8 ms
            // and 16 attempts; 100 ms clamps to 30 ms and 60 attempts.
            long clamped = Math.max(8_000_000L, Math.min(30_000_000L, nanos));
            int attempts = Math.toIntExact(Math.max(16L, 16L * clamped / 8_000_000L));
            return new TickAllowance(attempts, clamped);
        }
    }

    /**
     * Names the graph root that failed and the failed edge ids, so a retry can require a different
     * graph that avoids every one of them.
     */
    record TopologyRetryHint(String originalGraphRootSha256, List<String> failedEdgeIds) {
        TopologyRetryHint {
            // The root and every edge id must pass the SHA-256 form check, the list must be
            // non-empty, and duplicates are rejected by comparing the set size with the list size.
            if (!CanonicalSha256.isSha256(originalGraphRootSha256) || failedEdgeIds == null || failedEdgeIds.isEmpty()
                    || failedEdgeIds.stream().anyMatch(edgeId -> !CanonicalSha256.isSha256(edgeId))
                    || new HashSet<>(failedEdgeIds).size() != failedEdgeIds.size()) {
                throw new IllegalArgumentException("INVALID_TOPOLOGY_RETRY_HINT");
            }
            // Stores an unmodifiable copy, so later changes to the caller's list cannot alter the
            // hint.
            failedEdgeIds = List.copyOf(failedEdgeIds);
        }

        TopologyRetryHint(String originalGraphRootSha256, String failedEdgeId) {
            this(originalGraphRootSha256, List.of(failedEdgeId));
        }

        /**
         * Returns the first failed edge; this never fails, because the constructor guarantees at
         * least one.
         */
        String edgeId() {
            return failedEdgeIds.get(0);
        }
    }

    private ProductionCurrentRoadPlanRevisionAssembler() {
    }

    /**
     * Looks for the first city-pair stage built from crossings already completed in the
     * continuation, minus the excluded ones, and prepares a stage continuation for it; returns
     * empty when the candidate is already a stage, when no input is established, or when no stage
     * qualifies.
     */
    Optional<CityPairStagePreparation> firstAcceptedCityPairStage(CurrentCityBackboneCandidate candidate,
            ProductionAssemblyContinuation continuation, Set<String> excludedCrossings) {
        Objects.requireNonNull(candidate, "backbone");
        Objects.requireNonNull(continuation, "full continuation");
        // Copies the exclusions up front, so a caller changing its set later does not affect this
        // call; null elements make the copy throw.
        Set<String> excluded = Set.copyOf(Objects.requireNonNull(excludedCrossings, "excluded crossings"));
        if (!candidate.isCityStage() && continuation.establishedInput() != null) {
            Set<String> acceptedCrossings = new HashSet<>(continuation.completed.keySet());
            acceptedCrossings.removeAll(excluded);
            CurrentCityBackboneCandidate stage = candidate.firstAcceptedCityPairStage(acceptedCrossings).orElse(null);
            if (stage == null) {
                return Optional.empty();
            }
            // Lookup keyed by node id, used to tell which city each endpoint of a stage edge
            // anchors.
            Map<String, String> cityByAnchor = officialAnchorCities(candidate.topology().stubs());
            // The crossing is the stage edge whose endpoints anchor two different cities.
            RoadEdge crossing = stage.graph().edges().stream().filter(edge -> {
                String firstCity = cityByAnchor.get(edge.firstNodeId());
                String secondCity = cityByAnchor.get(edge.secondNodeId());
                return firstCity != null && secondCity != null && !firstCity.equals(secondCity);
            }).findFirst().orElseThrow();
            // A stage that contains the edge currently being profiled is not prepared, so that
            // in-progress lane is not split across two continuations.
            if (continuation.profiles.currentEdge != null && stage.graph().edges().stream()
                    .anyMatch(edge -> edge.id().equals(continuation.profiles.currentEdge))) {
                return Optional.empty();
            }
            ProductionAssemblyContinuation stageContinuation = cityPairStageContinuation(candidate.graph(),
                    stage.graph(),
                    GatewayBackbonePlanner.firstCapitalChainEvaluationOrder(stage.graph(), stage.activeStubs()),
                    crossing.id(), continuation);
            return Optional.of(new CityPairStagePreparation(stage, stageContinuation, crossing.id()));
        }
        return Optional.empty();
    }

    /**
     * Validates that the stage graph is a strict, node-identical subset of the source graph the
     * established input was bound to, and that the crossing's completed decision still matches the
     * stage. It then returns a continuation whose input is rebound to the stage. Any mismatch
     * throws instead of returning empty.
     */
    static ProductionAssemblyContinuation cityPairStageContinuation(SparseRoadGraph sourceGraph,
            SparseRoadGraph stageGraph, List<RoadEdge> evaluationOrder, String crossingEdgeId,
            ProductionAssemblyContinuation continuation) {
        ProfileCompilationContinuation.Input input = continuation.establishedInput();
        ReusableProfiledDecision decision = continuation.completed.get(crossingEdgeId);
        // Requires all of the following: the input was bound to this source graph's digest and
        // covers exactly its edges; the stage digest differs from the source; a decision exists
        // for the crossing and its edge is in the stage; stage edges and nodes are unchanged from
        // the source; the evaluation order lists each stage edge exactly once; and no stage edge
        // is the source's in-progress edge.
        if (input != null && input.binding().topologyRootSha256().equals(sourceGraph.deterministicDigest())
                && new HashSet<>(input.evaluationEdgeIds())
                .equals(sourceGraph.edges().stream().map(RoadEdge::id).collect(Collectors.toSet()))
                && !sourceGraph.deterministicDigest().equals(stageGraph.deterministicDigest()) && decision != null
                && stageGraph.edges().contains(decision.edge()) && sourceGraph.edges().containsAll(stageGraph.edges())
                && stageGraph.nodes().stream().allMatch(node -> node.equals(sourceGraph.node(node.id())))
                && evaluationOrder.size() == stageGraph.edges().size()
                && new HashSet<>(evaluationOrder).equals(new HashSet<>(stageGraph.edges()))
                && (continuation.profiles.currentEdge == null || stageGraph.edges().stream()
                .noneMatch(edge -> edge.id().equals(continuation.profiles.currentEdge)))) {
            String firstCity = input.cityByAnchorNodeId().get(decision.edge().firstNodeId());
            String secondCity = input.cityByAnchorNodeId().get(decision.edge().secondNodeId());
            // The crossing must still join two different cities, its recorded endpoint nodes must
            // equal the stage's nodes, and its tangent must equal the input's tangent for that
            // edge, with none standing in when the input has no entry.
            if (firstCity != null && secondCity != null && !firstCity.equals(secondCity)
                    && decision.firstNode().equals(stageGraph.node(decision.edge().firstNodeId()))
                    && decision.secondNode().equals(stageGraph.node(decision.edge().secondNodeId()))
                    && decision.endpointTangent()
                    .equals(input.tangents().getOrDefault(crossingEdgeId, EndpointTangentConstraint.none()))) {
                Set<String> stageEdgeIds = stageGraph.edges().stream().map(RoadEdge::id)
                        .collect(Collectors.toUnmodifiableSet());
                // Only tangents for edges in the stage carry over.
                Map<String, EndpointTangentConstraint> stageTangents = input.tangents().entrySet().stream()
                        .filter(entry -> stageEdgeIds.contains(entry.getKey()))
                        .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, Map.Entry::getValue));
                CorridorGenerationBinding binding = input.binding();
                // Passes on the source's prior reuse, pair surfaces, completed and failed maps, so
                // decisions already made stay available to the stage.
                ProductionAssemblyContinuation stageContinuation = new ProductionAssemblyContinuation(
                        continuation.priorReuse, continuation.pairSurfaces, continuation.completed,
                        continuation.failed);
                // The stage keeps the source input but is bound to the stage graph's topology root.
                stageContinuation.profiles.input = new ProfileCompilationContinuation.Input(
                        new CorridorGenerationBinding(binding.worldSeed(), binding.worldIdentityRootSha256(),
                                binding.generationRootSha256(), binding.dimension(),
                                stageGraph.deterministicDigest()),
                        input.terrainRoot(), input.footprints(), input.policyRoot(), stageTangents,
                        input.minimumY(), input.maximumY(), input.priorReuse(), input.exactLiveCitiesSurfaceFacts(),
                        input.searchMode(), input.cityByAnchorNodeId(),
                        evaluationOrder.stream().map(RoadEdge::id).toList());
                // Terrain, footprints, policy, height bounds and search mode stay as they were;
                // only the topology root, the tangents and the evaluation edge ids change.
                return stageContinuation;
            }
            throw new IllegalStateException("CITY_PAIR_STAGE_CROSSING_MISMATCH");
        }
        throw new IllegalStateException("CITY_PAIR_STAGE_SOURCE_MISMATCH");
    }

    /**
     * Builds a fresh continuation for a retry on an alternative topology. The initial attempt must
     * carry a retry hint, reuse and pair surfaces, and the candidate graph must differ from the
     * failed root and contain none of the failed edges. A missing hint or reuse throws
     * NoSuchElementException; a failed topology check throws IllegalArgumentException.
     */
    ProductionAssemblyContinuation alternativeContinuation(CurrentCityBackboneCandidate candidate,
            ProductionAssemblyAttempt initial) {
        TopologyRetryHint hint = initial.retryHint.orElseThrow();
        if (candidate != null && !hint.originalGraphRootSha256().equals(candidate.graph().deterministicDigest())
                && candidate.graph().edges().stream().noneMatch(edge -> hint.failedEdgeIds().contains(edge.id()))) {
            return new ProductionAssemblyContinuation(Optional.of(initial.reuse.orElseThrow()),
                    Objects.requireNonNull(initial.pairSurfaces, "initial pair surfaces"));
        }
        throw new IllegalArgumentException("INVALID_INITIAL_TOPOLOGY_ALTERNATIVE");
    }

    /**
     * Runs one slice. The budget is built fresh from the tick allowance current at call time,
     * lanes come from the continuation, lanes that cannot run are handed back to it, and the
     * continuation's pair surfaces are attached to whatever result comes back.
     */
    ProductionAssemblyAttempt attemptSlice(ServerLevel level, CurrentCityGatewaySet gateways,
            CurrentCityBackboneCandidate candidate, CurrentV4GatewayTerminalAuthority authority,
            ProductionAssemblyContinuation continuation) {
        Objects.requireNonNull(authority, "terminalAuthority");
        Objects.requireNonNull(continuation, "continuation");
        return visitProfileLanes(() -> continuation.nextProfiles(candidate),
                lane -> attempt(level, gateways, candidate, continuation.priorReuse, lane, authority),
                new CurrentRoadTerrainQuerySlice.SharedSliceBudget(tickAllowance.providerAttempts(),
                        tickAllowance.nanos(), System::nanoTime),
                continuation::deferProfileLane)
                .withPairSurfaces(continuation.pairSurfaces);
    }

    /** Runs up to four distinct profile lanes against one shared slice budget. */
    static ProductionAssemblyAttempt visitProfileLanes(Supplier<ProfileCompilationContinuation> lanes,
            Function<ProfileCompilationContinuation, ProductionAssemblyAttempt> runLane,
            CurrentRoadTerrainQuerySlice.SharedSliceBudget sharedSliceBudget,
            Consumer<ProfileCompilationContinuation> deferLane) {
        Set<ProfileCompilationContinuation> visited = new HashSet<>();
        // Returned unchanged when the budget allows no lane at all, so the caller sees a pending,
        // non-failed slice.
        ProductionAssemblyAttempt attempt = new ProductionAssemblyAttempt(Optional.empty(), Optional.empty(),
                Optional.empty(), "CURRENT_PROFILE_QUERY_SLICE_PENDING", false, true);
        while (visited.size() < 4 && sharedSliceBudget.mayVisitLane()) {
            ProfileCompilationContinuation lane = Objects.requireNonNull(lanes.get(), "lane");
            // A lane seen before, or a later lane with no scheduled edge, ends the slice.
            if (visited.contains(lane) || !visited.isEmpty() && lane.scheduledEdgeId == null) {
                break;
            }
            // The budget is checked again after a later lane has been fetched; if it now refuses,
            // the lane is deferred rather than dropped. The first lane always runs once fetched.
            if (!visited.isEmpty() && !sharedSliceBudget.mayVisitLane()) {
                deferLane.accept(lane);
                break;
            }
            visited.add(lane);
            // A lane must not already hold a budget; this catches a lane entered twice or nested
            // in another slice.
            if (lane.sharedSliceBudget != null) {
                throw new IllegalStateException("PROFILE_LANE_ALREADY_IN_SLICE");
            }
            lane.sharedSliceBudget = sharedSliceBudget;
            // The finally block clears the budget even when the lane throws, for example on a
            // slice yield, so the same lane can be visited again in a later slice.
            try {
                attempt = Objects.requireNonNull(runLane.apply(lane), "lane result");
            } finally {
                lane.sharedSliceBudget = null;
            }
            // Continues to the next lane only while results stay pending and the lane still has a
            // scheduled edge.
            if (!attempt.pending() || lane.scheduledEdgeId == null) {
                break;
            }
        }
        return attempt;
    }

    /**
     * Public entry: assembles without prior reuse or a continuation and exposes only the prepared
     * revision, dropping the retry hint and diagnostics.
     */
    @Override
    public Optional<CurrentRoadPlanRevisionAssembler.PreparedRevision> assemble(ServerLevel level,
            CurrentCityGatewaySet gateways, CurrentCityBackboneCandidate candidate) {
        return attempt(level, gateways, candidate).prepared();
    }

    ProductionAssemblyAttempt attempt(ServerLevel level, CurrentCityGatewaySet gateways,
            CurrentCityBackboneCandidate candidate) {
        return attempt(level, gateways, candidate, Optional.empty());
    }

    /**
     * Retries on an alternative candidate with the initial attempt's reuse, under the same
     * topology checks as alternativeContinuation. Here a failed check returns a failed attempt
     * instead of throwing.
     */
    ProductionAssemblyAttempt retryAlternative(ServerLevel level, CurrentCityGatewaySet gateways,
            CurrentCityBackboneCandidate candidate, ProductionAssemblyAttempt initial) {
        Objects.requireNonNull(initial, "initial");
        TopologyRetryHint hint = initial.retryHint.orElse(null);
        ProfiledEngineeringReuse reuse = initial.reuse.orElse(null);
        return hint != null && reuse != null && candidate != null
                && !hint.originalGraphRootSha256().equals(candidate.graph().deterministicDigest())
                && candidate.graph().edges().stream().noneMatch(edge -> hint.failedEdgeIds().contains(edge.id()))
                ? attempt(level, gateways, candidate, Optional.of(reuse))
                : new ProductionAssemblyAttempt(Optional.empty(), Optional.empty(), Optional.empty(),
                "INVALID_INITIAL_TOPOLOGY_ALTERNATIVE", true);
    }

    private ProductionAssemblyAttempt attempt(ServerLevel level, CurrentCityGatewaySet gateways,
            CurrentCityBackboneCandidate candidate, Optional<ProfiledEngineeringReuse> priorReuse) {
        return attempt(level, gateways, candidate, priorReuse, null, null);
    }

    /**
     * Core assembly step. With a null continuation and a null authority, the authority is resolved
     * from the level and gateways and may still be absent.
     */
    private ProductionAssemblyAttempt attempt(ServerLevel level, CurrentCityGatewaySet gateways,
            CurrentCityBackboneCandidate candidate, Optional<ProfiledEngineeringReuse> priorReuse,
            ProfileCompilationContinuation continuation, CurrentV4GatewayTerminalAuthority authority) {
        // Runs only when all inputs are non-null, the candidate was issued for these gateways and
        // both are still current for the level; otherwise it logs a rejection and returns a
        // non-pending failure.
        if (level != null && gateways != null && candidate != null && candidate.issuedFor(gateways)
                && gateways.requireCurrent(level) && candidate.requireCurrent(level)) {
            AssemblyDiagnostics diagnostics = new AssemblyDiagnostics();
            try {
                Optional<CurrentRoadPlanRevisionAssembler.PreparedRevision> prepared = assembleCurrent(level,
                        gateways, candidate, priorReuse, diagnostics, continuation,
                        authority != null ? authority
                                : CurrentV4GatewayTerminalAuthority.resolve(level, gateways).orElse(null));
                Set<String> currentEdgeIds = candidate.graph().edges().stream().map(RoadEdge::id)
                        .collect(Collectors.toSet());
                Set<String> stubEdgeIds = candidate.topology().stubs().stream().map(stub -> stub.leafEdge().id())
                        .collect(Collectors.toSet());
                // The accepted backbone edges come from the decisions that the assembly left in
                // diagnostics.reuse, and are empty when no reuse was recorded.
                List<String> acceptedBackboneEdgeIds = diagnostics.reuse == null ? List.of()
                        : retryAcceptedBackboneEdgeIds(currentEdgeIds, stubEdgeIds,
                        diagnostics.reuse.decisions().keySet());
                // A failure counts as cacheable only if nothing was prepared and the diagnostics
                // did not clear cacheableFailure.
                return new ProductionAssemblyAttempt(prepared, Optional.ofNullable(diagnostics.retryHint),
                        Optional.ofNullable(diagnostics.reuse), diagnostics.detail,
                        prepared.isEmpty() && diagnostics.cacheableFailure, false, acceptedBackboneEdgeIds);
            } catch (CurrentRoadTerrainQuerySlice.Yield yield) {
                return new ProductionAssemblyAttempt(Optional.empty(), Optional.empty(), Optional.empty(),
                        "CURRENT_PROFILE_QUERY_SLICE_PENDING", false, true);
            } catch (RuntimeException e) {
                // An unexpected exception is logged with its stack trace and reported with its
                // simple class name in the detail.
                LOGGER.warn("DTC Road production assembler rejected stage=EXCEPTION detail={}", e.toString(), e);
                return new ProductionAssemblyAttempt(Optional.empty(), Optional.empty(), Optional.empty(),
                        "EXCEPTION:" + e.getClass().getSimpleName(), false);
            }
        }
        rejectAssembly("CURRENT_INPUT", "gateway_or_backbone_not_current");
        return new ProductionAssemblyAttempt(Optional.empty(), Optional.empty(), Optional.empty(),
                "CURRENT_INPUT:gateway_or_backbone_not_current", false);
    }

    /** Accepted decision edges that are still in the current graph and are not stub leaves, sorted. */
    static List<String> retryAcceptedBackboneEdgeIds(Set<String> currentEdgeIds, Set<String> stubEdgeIds,
            Set<String> acceptedDecisionEdgeIds) {
        Objects.requireNonNull(currentEdgeIds, "currentEdgeIds");
        Objects.requireNonNull(stubEdgeIds, "stubEdgeIds");
        Objects.requireNonNull(acceptedDecisionEdgeIds, "acceptedDecisionEdgeIds");
        // Example: current {a,b,c}, stubs {c} and accepted {b,c,d} give [b]: d is no longer in the
        // graph and c is a stub leaf. Sorting gives the same list for any set iteration order.
        return acceptedDecisionEdgeIds.stream().filter(currentEdgeIds::contains)
                .filter(edgeId -> !stubEdgeIds.contains(edgeId)).sorted().toList();
    }
}
