/*
 * Holds the state types for compiling road profiles in resumable slices and for reporting each
 * assembly attempt. ProductionAssemblyContinuation owns one shared ProfileCompilationContinuation
 * and a set of per-lane ones. All of them write into the same completed and failed maps keyed by
 * edge id, and nextProfiles picks which of them the next pass resumes. Each
 * ProfileCompilationContinuation is tied to the thread that created it and to the first Input it
 * accepts, and it rejects later calls whose input differs, so resumed work never mixes inputs.
 * ProductionAssemblyAttempt carries one outcome and checks in its constructor that only consistent
 * combinations of fields are built.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.roadnetwork.gateway.backbone.GatewayBackbonePlanner;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.planning.corridor.CorridorGenerationBinding;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/**
 * The nested types below carry the per-pass continuation state, profile geometry, band data and
 * attempt results that this CurrentRoadPlanRevisionAssembler implementation works with.
 */
public final class ProductionCurrentRoadPlanRevisionAssembler implements CurrentRoadPlanRevisionAssembler {

    /**
     * Stored in a continuation's localEarthwork map. It pairs a non-null result with the reads
     * that produced it.
     */
    private record CompletedLocalEarthwork(
            Object result,
            List<LocalEarthworkRead> reads
    ) {
        private CompletedLocalEarthwork {
            Objects.requireNonNull(result, "completed local earthwork");
            // The reads are copied, so later changes to the caller's list cannot alter a stored
            // entry; List.copyOf also rejects a null list or null elements.
            reads = List.copyOf(reads);
        }
    }

    /**
     * A point on a horizontal profile. runFromPrevious must lie in 0..256 inclusive, so 256 is
     * accepted and 257 or -1 throws INVALID_PROFILE_STATION_RUN; x and z are not range-checked.
     */
    record HorizontalProfileStation(int x, int z, int runFromPrevious) {
        HorizontalProfileStation {
            if (runFromPrevious < 0 || runFromPrevious > 256) {
                throw new IllegalArgumentException(
                        "INVALID_PROFILE_STATION_RUN");
            }
        }
    }

    /**
     * The search mode is part of a continuation's Input, so a continuation started in one mode
     * rejects a later call in the other. The overloads of requireSameInput that take no mode pass
     * COMPOSITE.
     */
    enum ProfileSearchMode {
        COMPOSITE,
        CONSTRUCTIVE_ONLY
    }

    /**
     * Parallel arrays indexed by station. The record holds the arrays by reference, and record
     * equality compares array references rather than contents. copyBands clones every array when
     * an independent copy is needed.
     */
    record ProfileStationBands(
            int[] groundY,
            int[] minimumY,
            int[] maximumY,
            long[] distanceFromStart,
            DtcV4TerrainView.PlannedSurface[] surfaces,
            ProfileStationKind[] kinds
    ) {
    }

    enum ProfileStationKind {
        SURFACE,
        BRIDGE_APPROACH,
        WATER,
        RAVINE,
        MOUNTAIN;

        /**
         * Every kind except SURFACE counts as engineered.
         */
        private boolean engineered() {
            return this != SURFACE;
        }
    }

    /**
     * WORK_BUDGET_EXCEEDED is the value budgetUnproven looks for among reused failures; NONE marks
     * the absence of a failure.
     */
    enum ProfiledEngineeringFailure {
        NONE,
        BINDING_MISMATCH,
        RETAINED_PROFILE_CONSTRAINT_UNPROVEN,
        ENDPOINT_MISSING,
        NO_SAFE_DRY_PROFILE,
        ENGINEERING_REJECTED,
        WORK_BUDGET_EXCEEDED
    }

    /**
     * Chooses and keeps the profile continuations for one assembly across passes. The shared
     * continuation and every lane continuation record results into the same completed and failed
     * maps, so an edge settled by any of them is seen by all.
     */
    static final class ProductionAssemblyContinuation {
        /**
         * Any edge with a decision or failure in this reuse is skipped when choosing an intercity
         * lane.
         */
        private final Optional<ProfiledEngineeringReuse> priorReuse;
        private final PairSurfaceMemo pairSurfaces;
        private final Map<String, ReusableProfiledDecision> completed;
        private final Map<String, ReusableProfiledFailure> failed;
        /**
         * Lane continuations keyed by their scheduled edge id. Keeping them here lets a partly
         * compiled lane resume on a later pass.
         */
        private final Map<String, ProfileCompilationContinuation>
                intercityLanes = new HashMap<>();
        private final ProfileCompilationContinuation profiles;
        /**
         * A lane set aside by deferProfileLane. It is handed back once, ahead of the rotation, by
         * the next nextProfiles call.
         */
        private ProfileCompilationContinuation deferredIntercityLane;
        /**
         * Index into the current lane list where the next rotation starts.
         */
        private int nextIntercityLane;
        /**
         * The graph digest, edge order and anchor cities pinned by the first nextProfiles call;
         * any later call must match them.
         */
        private String laneGraphRoot;
        private List<String> laneEvaluationOrder;
        private Map<String, String> laneAnchorCities;

        ProductionAssemblyContinuation() {
            this(Optional.empty(), new PairSurfaceMemo());
        }

        private ProductionAssemblyContinuation(
                Optional<ProfiledEngineeringReuse> priorReuse,
                PairSurfaceMemo pairSurfaces) {
            // Fresh TreeMaps keep receipt keys in sorted order.
            this(priorReuse, pairSurfaces, new TreeMap<>(), new TreeMap<>());
        }

        private ProductionAssemblyContinuation(
                Optional<ProfiledEngineeringReuse> priorReuse,
                PairSurfaceMemo pairSurfaces,
                Map<String, ReusableProfiledDecision> completed,
                Map<String, ReusableProfiledFailure> failed
        ) {
            this.priorReuse = priorReuse;
            this.pairSurfaces = Objects.requireNonNull(
                    pairSurfaces, "pair surfaces");
            this.completed = Objects.requireNonNull(
                    completed, "completed");
            this.failed = Objects.requireNonNull(
                    failed, "failed");
            // The shared continuation has no scheduled edge and passes the memo through the
            // private constructor, which sets requirePreparedRoutingCells and the default
            // 16-query, 8 ms slice limits.
            this.profiles = new ProfileCompilationContinuation(
                    pairSurfaces, this.completed, this.failed, null);
        }

        /**
         * Returns the single Input pinned across the shared and all lane continuations, or null if
         * none has started. A lane whose input differs from one already seen throws
         * CITY_PAIR_STAGE_SOURCE_INPUT_CHANGED. The thread check uses the shared continuation's
         * owner.
         */
        private ProfileCompilationContinuation.Input establishedInput() {
            if (Thread.currentThread() != profiles.owner) {
                throw new IllegalStateException(
                        "PROFILE_CONTINUATION_THREAD_CHANGED");
            }
            ProfileCompilationContinuation.Input accepted =
                    profiles.input;
            for (ProfileCompilationContinuation lane
                    : intercityLanes.values()) {
                if (lane.input == null) {
                    continue;
                }
                if (accepted == null) {
                    accepted = lane.input;
                } else if (!accepted.equals(lane.input)) {
                    throw new IllegalStateException(
                            "CITY_PAIR_STAGE_SOURCE_INPUT_CHANGED");
                }
            }
            return accepted;
        }

        private ProfileCompilationContinuation nextProfiles(
                CurrentCityBackboneCandidate backbone
        ) {
            // Derives the official anchor cities from the topology stubs and the edge order from
            // GatewayBackbonePlanner.firstCapitalChainEvaluationOrder, then defers to the general
            // overload.
            Objects.requireNonNull(backbone, "backbone");
            SparseRoadGraph graph = backbone.graph();
            Map<String, String> anchors =
                    officialAnchorCities(
                            backbone.topology().stubs());
            return nextProfiles(
                    graph,
                    GatewayBackbonePlanner
                            .firstCapitalChainEvaluationOrder(
                                    graph,
                                    backbone.activeStubs()),
                    anchors,
                    backbone.isCityStage());
        }

        // Outside the city stage, a graph of four lanes joining five distinct anchor cities
        // is compiled lane by lane in rotation; any other graph uses the shared continuation.
        ProfileCompilationContinuation nextProfiles(
                SparseRoadGraph graph,
                List<RoadEdge> evaluationOrder,
                Map<String, String> anchorCities,
                boolean cityStage
        ) {
            Objects.requireNonNull(graph, "graph");
            // The order must be a permutation of the graph's edges, checked by equal size and
            // equal sets. For example, order [a, a, b] against edges [a, b, c] has size 3 but set
            // {a, b}, so it throws INTERCITY_LANE_GRAPH_ORDER_MISMATCH.
            List<RoadEdge> order = List.copyOf(Objects.requireNonNull(
                    evaluationOrder, "evaluation order"));
            Map<String, String> anchors = Map.copyOf(Objects.requireNonNull(
                    anchorCities, "official anchor cities"));
            if (order.size() != graph.edges().size()
                    || !new HashSet<>(order).equals(
                            new HashSet<>(graph.edges()))) {
                throw new IllegalArgumentException(
                        "INTERCITY_LANE_GRAPH_ORDER_MISMATCH");
            }
            // The first call pins the digest, the edge-id order and the anchors, even in the city
            // stage. A later call with a different graph, order or anchor map throws instead of
            // mixing lane state from two inputs.
            String root = graph.deterministicDigest();
            List<String> orderIds = order.stream()
                    .map(RoadEdge::id).toList();
            if (laneGraphRoot == null) {
                laneGraphRoot = root;
                laneEvaluationOrder = orderIds;
                laneAnchorCities = anchors;
            } else if (!laneGraphRoot.equals(root)
                    || !laneEvaluationOrder.equals(orderIds)
                    || !laneAnchorCities.equals(anchors)) {
                throw new IllegalStateException(
                        "INTERCITY_LANE_INPUT_CHANGED");
            }
            // A lane is an edge whose two endpoints are both anchor nodes of different cities.
            // Lanes keep their evaluation order, which the rotation indexes into.
            List<RoadEdge> lanes = order.stream()
                    .filter(edge -> {
                        String first = anchors.get(edge.firstNodeId());
                        String second = anchors.get(edge.secondNodeId());
                        return first != null && second != null
                                && !first.equals(second);
                    })
                    .toList();
            // Each city pair is keyed in sorted order, so lanes B–A and A–B both give "A<->B". Two
            // lanes joining the same cities collapse to one key, so pairs.size() below counts
            // distinct city pairs.
            Set<String> pairs = new HashSet<>();
            for (RoadEdge edge : lanes) {
                String first = anchors.get(edge.firstNodeId());
                String second = anchors.get(edge.secondNodeId());
                pairs.add(first.compareTo(second) < 0
                        ? first + "<->" + second
                        : second + "<->" + first);
            }
            // Rotation applies only outside the city stage and only with exactly four lanes, four
            // distinct city pairs and five distinct cities across the whole anchor map, not just
            // the lanes. Every other case returns the shared continuation.
            if (cityStage || lanes.size() != 4
                    || pairs.size() != 4
                    || new HashSet<>(anchors.values()).size() != 5) {
                return profiles;
            }
            // A deferred lane is returned before any rotation. It must still be the registered
            // continuation for its edge, and its edge must not have settled in the meantime.
            if (deferredIntercityLane != null) {
                ProfileCompilationContinuation deferred =
                        deferredIntercityLane;
                if (intercityLanes.get(deferred.scheduledEdgeId)
                        != deferred
                        || completed.containsKey(
                                deferred.scheduledEdgeId)
                        || failed.containsKey(
                                deferred.scheduledEdgeId)) {
                    throw new IllegalStateException(
                            "DEFERRED_INTERCITY_LANE_CHANGED");
                }
                deferredIntercityLane = null;
                return deferred;
            }
            // Drops lane continuations whose edge now has a completed or failed receipt, so the
            // map holds only unsettled work.
            intercityLanes.entrySet().removeIf(entry ->
                    completed.containsKey(entry.getKey())
                            || failed.containsKey(entry.getKey()));
            // Tries each lane once, starting at nextIntercityLane and wrapping around. For
            // example, with four lanes and nextIntercityLane 3, it tries indices 3, 0, 1, 2; if
            // index 0 is chosen, the next rotation starts at 1.
            for (int offset = 0; offset < lanes.size(); offset++) {
                int index = (nextIntercityLane + offset)
                        % lanes.size();
                String edgeId = lanes.get(index).id();
                // Skips lanes already settled in this assembly or carried in the prior reuse.
                if (completed.containsKey(edgeId)
                        || failed.containsKey(edgeId)
                        || priorReuse.map(reuse ->
                                reuse.decisions()
                                        .containsKey(edgeId)
                                        || reuse.failures()
                                                .containsKey(edgeId))
                                .orElse(false)) {
                    continue;
                }
                nextIntercityLane = (index + 1) % lanes.size();
                // computeIfAbsent returns an existing lane continuation, so partial progress on
                // that edge resumes rather than restarting.
                return intercityLanes.computeIfAbsent(edgeId,
                        id -> new ProfileCompilationContinuation(
                                pairSurfaces, completed, failed, id));
            }
            // When every lane is settled or reused, the lane continuations are discarded and the
            // shared continuation takes over.
            intercityLanes.clear();
            return profiles;
        }

        /**
         * Only one lane may be deferred at a time. It must have a scheduled edge and must be the
         * continuation registered for that edge, otherwise INVALID_DEFERRED_INTERCITY_LANE is
         * thrown.
         */
        void deferProfileLane(
                ProfileCompilationContinuation lane
        ) {
            if (deferredIntercityLane != null
                    || lane.scheduledEdgeId == null
                    || intercityLanes.get(lane.scheduledEdgeId)
                    != lane) {
                throw new IllegalStateException(
                        "INVALID_DEFERRED_INTERCITY_LANE");
            }
            deferredIntercityLane = lane;
        }
    }

    /**
     * Names the graph root and the edges whose failure calls for a topology retry. The root and
     * every id must pass CanonicalSha256.isSha256, and the id list must be non-null, non-empty and
     * free of duplicates.
     */
    record TopologyRetryHint(
            String originalGraphRootSha256,
            List<String> failedEdgeIds
    ) {

        TopologyRetryHint {
            if (!CanonicalSha256.isSha256(originalGraphRootSha256)
                    || failedEdgeIds == null
                    || failedEdgeIds.isEmpty()
                    || failedEdgeIds.stream()
                            .anyMatch(id -> !CanonicalSha256.isSha256(id))
                    || new HashSet<>(failedEdgeIds).size()
                            != failedEdgeIds.size()) {
                throw new IllegalArgumentException(
                        "INVALID_TOPOLOGY_RETRY_HINT");
            }
            // Copied, so the hint stays unchanged if the caller's list changes.
            failedEdgeIds = List.copyOf(failedEdgeIds);
        }

        TopologyRetryHint(
                String originalGraphRootSha256,
                String failedEdgeId
        ) {
            // Single-edge form; it goes through the same validation as the list form.
            this(originalGraphRootSha256, List.of(failedEdgeId));
        }

        /**
         * The first failed id. The constructor guarantees the list is non-empty.
         */
        String edgeId() {
            return failedEdgeIds.get(0);
        }
    }

    /**
     * One outcome of an assembly pass: a prepared revision, a retry hint with its reuse, a pending
     * pass, or a failure that may be cached. The shorter constructors fill in pending false, no
     * accepted ids and no pair-surface memo.
     */
    static final class ProductionAssemblyAttempt {
        private final Optional<PreparedRevision> prepared;
        private final Optional<TopologyRetryHint> retryHint;
        private final Optional<ProfiledEngineeringReuse> reuse;
        private final List<String> acceptedEdgeIds;
        private final String detail;
        private final boolean cacheableFailure;
        private final boolean pending;
        private final PairSurfaceMemo pairSurfaces;

        private ProductionAssemblyAttempt(
                Optional<PreparedRevision> prepared,
                Optional<TopologyRetryHint> retryHint,
                Optional<ProfiledEngineeringReuse> reuse,
                String detail,
                boolean cacheableFailure
        ) {
            this(prepared, retryHint, reuse,
                    detail, cacheableFailure, false);
        }

        private ProductionAssemblyAttempt(
                Optional<PreparedRevision> prepared,
                Optional<TopologyRetryHint> retryHint,
                Optional<ProfiledEngineeringReuse> reuse,
                String detail,
                boolean cacheableFailure,
                boolean pending
        ) {
            this(prepared, retryHint, reuse, detail,
                    cacheableFailure, pending, List.of());
        }

        private ProductionAssemblyAttempt(
                Optional<PreparedRevision> prepared,
                Optional<TopologyRetryHint> retryHint,
                Optional<ProfiledEngineeringReuse> reuse,
                String detail,
                boolean cacheableFailure,
                boolean pending,
                List<String> acceptedEdgeIds
        ) {
            this(prepared, retryHint, reuse, detail,
                    cacheableFailure, pending, acceptedEdgeIds, null);
        }

        private ProductionAssemblyAttempt(
                Optional<PreparedRevision> prepared,
                Optional<TopologyRetryHint> retryHint,
                Optional<ProfiledEngineeringReuse> reuse,
                String detail,
                boolean cacheableFailure,
                boolean pending,
                List<String> acceptedEdgeIds,
                PairSurfaceMemo pairSurfaces
        ) {
            this.prepared = Objects.requireNonNull(prepared, "prepared");
            this.retryHint = Objects.requireNonNull(
                    retryHint, "retryHint");
            this.reuse = Objects.requireNonNull(reuse, "reuse");
            this.acceptedEdgeIds = List.copyOf(Objects.requireNonNull(
                    acceptedEdgeIds, "acceptedEdgeIds"));
            this.detail = Objects.requireNonNull(detail, "detail");
            this.cacheableFailure = cacheableFailure;
            this.pending = pending;
            this.pairSurfaces = pairSurfaces;
            // Allowed combinations are: a prepared revision alone; a retry hint together with
            // reuse; neither of these, as a failure that may be cacheable; or pending alone. For
            // example, a retry hint without reuse, or pending with cacheableFailure, throws
            // INCONSISTENT_PRODUCTION_ASSEMBLY_ATTEMPT.
            if (prepared.isPresent() && retryHint.isPresent()
                    || retryHint.isPresent() != reuse.isPresent()
                    || prepared.isPresent() && cacheableFailure
                    || pending && (prepared.isPresent()
                            || retryHint.isPresent() || cacheableFailure)) {
                throw new IllegalArgumentException(
                        "INCONSISTENT_PRODUCTION_ASSEMBLY_ATTEMPT");
            }
        }

        Optional<PreparedRevision> prepared() {
            return prepared;
        }

        Optional<TopologyRetryHint> retryHint() {
            return retryHint;
        }

        /**
         * True only when a reuse is present and at least one of its failures is
         * WORK_BUDGET_EXCEEDED; without a reuse it returns false.
         */
        boolean budgetUnproven() {
            return reuse.map(value ->
                            value.failures().values().stream().anyMatch(failure ->
                                    failure.failure()
                                            == ProfiledEngineeringFailure
                                                    .WORK_BUDGET_EXCEEDED))
                    .orElse(false);
        }

        /**
         * Returns a copy that differs only in the memo. Unlike the constructor, which accepts
         * null, this requires a non-null memo.
         */
        private ProductionAssemblyAttempt withPairSurfaces(
                PairSurfaceMemo pairSurfaces
        ) {
            return new ProductionAssemblyAttempt(
                    prepared, retryHint, reuse, detail,
                    cacheableFailure, pending, acceptedEdgeIds,
                    Objects.requireNonNull(
                            pairSurfaces, "pair surface memo"));
        }

        /**
         * Empty when there is no retry hint.
         */
        List<String> failedEdgeIds() {
            return retryHint
                    .map(TopologyRetryHint::failedEdgeIds)
                    .orElse(List.of());
        }

        /**
         * With a reuse, returns the ids passed to the constructor as given. Otherwise it returns
         * the sorted edge ids of the prepared revision's engineered graph, or an empty list when
         * nothing was prepared.
         */
        List<String> acceptedEdgeIds() {
            if (reuse.isPresent()) {
                return acceptedEdgeIds;
            }
            return prepared
                    .map(value -> value.publicationInput()
                            .engineeredNetwork().graph().edges()
                            .stream()
                            .map(RoadEdge::id)
                            .sorted()
                            .toList())
                    .orElse(List.of());
        }

        String detail() {
            return detail;
        }

        boolean cacheableFailure() {
            return cacheableFailure;
        }

        boolean pending() {
            return pending;
        }
    }

    /**
     * A labelled candidate station list. The label must be non-blank, the sequence non-negative,
     * and there must be at least two stations, counted after copying.
     */
    private record ProfileAttempt(
            String label,
            List<HorizontalProfileStation> stations,
            int sequence
    ) {
        private ProfileAttempt {
            if (label == null || label.isBlank() || sequence < 0) {
                throw new IllegalArgumentException(
                        "INVALID_PROFILE_ATTEMPT");
            }
            stations = List.copyOf(stations);
            if (stations.size() < 2) {
                throw new IllegalArgumentException(
                        "PROFILE_ATTEMPT_GEOMETRY_REQUIRED");
            }
        }
    }

    /**
     * Clones the three arrays at construction, so later writes to the working band arrays do not
     * change the snapshot.
     */
    record ProfileBandSnapshot(
            String phase,
            ProfileStationKind[] kinds,
            int[] minimumY,
            int[] maximumY
    ) {
        ProfileBandSnapshot {
            kinds = kinds.clone();
            minimumY = minimumY.clone();
            maximumY = maximumY.clone();
        }
    }

    /**
     * Resumable state for compiling profiles one edge at a time, within per-slice limits on new
     * queries and elapsed nanoseconds. It is bound to the thread that created it and to the first
     * Input it accepts, and it shares receipt maps with its ProductionAssemblyContinuation.
     */
    static final class ProfileCompilationContinuation {
        /**
         * Every value that must stay fixed while a continuation resumes. Record equality compares
         * each component with equals, and requireSameInput stores copies of the collections, so
         * comparison is by value.
         */
        private record Input(
                CorridorGenerationBinding binding,
                String terrainRoot,
                List<CurrentChunkStructureTargetRegistry
                .KnownFootprint> footprints,
                String policyRoot,
                Map<String, EndpointTangentConstraint>
                tangents,
                int minimumY,
                int maximumY,
                Optional<ProfiledEngineeringReuse> priorReuse,
                boolean exactLiveCitiesSurfaceFacts,
                ProfileSearchMode searchMode,
                Map<String, String> cityByAnchorNodeId,
                List<String> evaluationEdgeIds
        ) {
        }

        /**
         * Captured at construction; every entry check compares the calling thread to this one.
         */
        private final Thread owner = Thread.currentThread();
        /**
         * Defaults are 16 new queries and 8_000_000 ns (8 ms) per slice; both must be at least 1.
         */
        private final int maximumNewQueries;
        private final long maximumNanos;
        private final PairSurfaceMemo pairSurfaces;
        /**
         * True only through the constructors that receive a pair-surface memo from
         * ProductionAssemblyContinuation.
         */
        private final boolean requirePreparedRoutingCells;
        private CurrentRoadTerrainQuerySlice.SharedSliceBudget sharedSliceBudget;
        private final Map<String, ReusableProfiledDecision> completed;
        private final Map<String, ReusableProfiledFailure> failed;
        /**
         * Null for the shared continuation; for a lane continuation, the id of its edge.
         */
        private final String scheduledEdgeId;
        private Input input;
        private String currentEdge;
        private int currentEdgeQueryLimit;
        private CurrentRoadTerrainQuerySlice querySlice;
        private DirectRankingCheckpoint directRanking;
        private InitialBandsCursor initialBands;
        private DirectInitialForwardCursor directInitialForward;
        private ProfileAttempt activeDirectProof;
        private AuditCursor auditCursor;
        private final Map<Integer, CompletedAudit> completedAudits =
                new HashMap<>();
        private RankedProofFrame activeRankedProof;
        private int auditInvocation;
        private boolean auditResumeRequired;
        private boolean auditResumeEntered;
        private CompletedDirectCheckpoint completedDirect;
        private AutoSearchCursor autoSearch;
        private CompletedSearchCheckpoint completedSearch;
        /**
         * Completed local earthwork results, keyed by an arbitrary object.
         */
        private final Map<Object, CompletedLocalEarthwork>
                localEarthwork = new HashMap<>();
        private int localEarthworkWeight;
        private long localProofCompileAttempts;
        private long localProofReplays;
        private long automaticSearchCalls;
        private long completedDirectCaptures;
        private long completedDirectRestores;
        private long autoSearchCaptures;
        private long autoSearchRestores;
        private long initialBandsCaptures;
        private long initialBandsRestores;
        private long directInitialForwardCaptures;
        private long directInitialForwardRestores;
        private long auditCursorCaptures;
        private long auditCursorRestores;
        private long completedAuditRestores;
        private long completedSearchCaptures;
        private long completedSearchRestores;
        private long replayLogicalQueries;
        private long profilePassNanos;
        private long profilePasses;
        private long maximumProfilePassNanos;
        private long directRankingPasses;
        private long directRankingRestores;
        private long directRankingSampleVisits;
        private long profileCandidateCalls;
        private long profileCandidateYields;
        private long profileCandidateNanos;
        private long preparedCellYields;
        private long otherSliceYields;

        /**
         * Clones all six arrays so the copy does not share array storage. The clones are shallow,
         * so the PlannedSurface elements are still shared.
         */
        private static ProfileStationBands copyBands(
                ProfileStationBands bands
        ) {
            return new ProfileStationBands(
                    bands.groundY().clone(),
                    bands.minimumY().clone(),
                    bands.maximumY().clone(),
                    bands.distanceFromStart().clone(),
                    bands.surfaces().clone(),
                    bands.kinds().clone());
        }

        /**
         * Standalone form with default limits, no memo, prepared routing cells not required, fresh
         * receipt maps and no scheduled edge.
         */
        ProfileCompilationContinuation() {
            this(16, 8_000_000L, null, false);
        }

        private ProfileCompilationContinuation(
                PairSurfaceMemo pairSurfaces
        ) {
            this(16, 8_000_000L, pairSurfaces, true);
        }

        private ProfileCompilationContinuation(
                PairSurfaceMemo pairSurfaces,
                Map<String, ReusableProfiledDecision> completed,
                Map<String, ReusableProfiledFailure> failed,
                String scheduledEdgeId
        ) {
            this(16, 8_000_000L, pairSurfaces, true,
                    completed, failed, scheduledEdgeId);
        }

        ProfileCompilationContinuation(
                int maximumNewQueries,
                long maximumNanos
        ) {
            this(maximumNewQueries, maximumNanos, null, false);
        }

        private ProfileCompilationContinuation(
                int maximumNewQueries,
                long maximumNanos,
                PairSurfaceMemo pairSurfaces,
                boolean requirePreparedRoutingCells
        ) {
            this(maximumNewQueries, maximumNanos, pairSurfaces,
                    requirePreparedRoutingCells, new TreeMap<>(),
                    new TreeMap<>(), null);
        }

        ProfileCompilationContinuation(
                int maximumNewQueries,
                long maximumNanos,
                Map<String, ReusableProfiledDecision> completed,
                Map<String, ReusableProfiledFailure> failed,
                String scheduledEdgeId
        ) {
            this(maximumNewQueries, maximumNanos, null,
                    false, completed, failed, scheduledEdgeId);
        }

        private ProfileCompilationContinuation(
                int maximumNewQueries,
                long maximumNanos,
                PairSurfaceMemo pairSurfaces,
                boolean requirePreparedRoutingCells,
                Map<String, ReusableProfiledDecision> completed,
                Map<String, ReusableProfiledFailure> failed,
                String scheduledEdgeId
        ) {
            // For example, a maximumNewQueries of 0 or a maximumNanos of 0 throws
            // INVALID_PROFILE_SLICE_LIMITS.
            if (maximumNewQueries < 1 || maximumNanos < 1L) {
                throw new IllegalArgumentException(
                        "INVALID_PROFILE_SLICE_LIMITS");
            }
            this.maximumNewQueries = maximumNewQueries;
            this.maximumNanos = maximumNanos;
            this.pairSurfaces = pairSurfaces;
            this.requirePreparedRoutingCells =
                    requirePreparedRoutingCells;
            // The maps are kept by reference rather than copied, so receipts recorded here are
            // visible to the owning ProductionAssemblyContinuation and its lane rotation.
            this.completed = Objects.requireNonNull(
                    completed, "completed profile receipts");
            this.failed = Objects.requireNonNull(
                    failed, "failed profile receipts");
            this.scheduledEdgeId = scheduledEdgeId;
        }

        private void requireSameInput(
                DtcV4TerrainView terrain,
                CorridorGenerationBinding binding,
                List<CurrentChunkStructureTargetRegistry
                        .KnownFootprint> footprints,
                String policyRoot,
                Map<String, EndpointTangentConstraint> endpointTangents,
                int minimumY,
                int maximumY,
                Optional<ProfiledEngineeringReuse> priorReuse,
                boolean exactLiveCitiesSurfaceFacts) {
            // Older form: COMPOSITE mode, no anchor-city map and no evaluation order.
            requireSameInput(terrain, binding, footprints,
                    policyRoot, endpointTangents, minimumY, maximumY,
                    priorReuse, exactLiveCitiesSurfaceFacts,
                    ProfileSearchMode.COMPOSITE, Map.of(), List.of());
        }

        private void requireSameInput(
                DtcV4TerrainView terrain,
                CorridorGenerationBinding binding,
                List<CurrentChunkStructureTargetRegistry
                        .KnownFootprint> footprints,
                String policyRoot,
                Map<String, EndpointTangentConstraint> endpointTangents,
                int minimumY,
                int maximumY,
                Optional<ProfiledEngineeringReuse> priorReuse,
                boolean exactLiveCitiesSurfaceFacts,
                List<String> evaluationEdgeIds
        ) {
            // Same defaults as above, but with the evaluation order supplied.
            requireSameInput(terrain, binding, footprints,
                    policyRoot, endpointTangents, minimumY, maximumY,
                    priorReuse, exactLiveCitiesSurfaceFacts,
                    ProfileSearchMode.COMPOSITE, Map.of(),
                    evaluationEdgeIds);
        }

        private void requireSameInput(
                DtcV4TerrainView terrain,
                CorridorGenerationBinding binding,
                List<CurrentChunkStructureTargetRegistry
                        .KnownFootprint> footprints,
                String policyRoot,
                Map<String, EndpointTangentConstraint> endpointTangents,
                int minimumY,
                int maximumY,
                Optional<ProfiledEngineeringReuse> priorReuse,
                boolean exactLiveCitiesSurfaceFacts,
                ProfileSearchMode searchMode,
                Map<String, String> cityByAnchorNodeId,
                List<String> evaluationEdgeIds
        ) {
            // The thread check comes first, so a call from another thread fails before any input
            // is built or pinned.
            if (Thread.currentThread() != owner) {
                throw new IllegalStateException(
                        "PROFILE_CONTINUATION_THREAD_CHANGED");
            }
            // The terrain is captured only as terrain.regionalPlan().canonicalRootSha256(). The
            // collections are copied, so the pinned input cannot change through the caller's
            // objects.
            Input candidate = new Input(
                    binding,
                    terrain.regionalPlan().canonicalRootSha256(),
                    List.copyOf(footprints),
                    policyRoot,
                    Map.copyOf(endpointTangents),
                    minimumY,
                    maximumY,
                    priorReuse,
                    exactLiveCitiesSurfaceFacts,
                    searchMode,
                    Map.copyOf(cityByAnchorNodeId),
                    List.copyOf(evaluationEdgeIds));
            // The first call pins the input. Any later call with a different value throws
            // PROFILE_CONTINUATION_INPUT_CHANGED instead of resuming state built for other data.
            if (input == null) {
                input = candidate;
            } else if (!input.equals(candidate)) {
                throw new IllegalStateException(
                        "PROFILE_CONTINUATION_INPUT_CHANGED");
            }
        }

        /**
         * Checks, before local earthwork is reused or stored, that the call comes from the owning
         * thread with a pinned input and an edge in progress. The query's terrain must be this
         * continuation's querySlice by identity, and its footprints, build range and surface-facts
         * flag must match the input. maximumBuildYExclusive is compared with the pinned maximumY,
         * so that bound is exclusive.
         */
        private void requireLocalEarthworkContext(
                ProfileQueryContext query,
                List<CurrentChunkStructureTargetRegistry
                        .KnownFootprint> footprints
        ) {
            if (Thread.currentThread() != owner
                    || input == null
                    || currentEdge == null
                    || query.terrain != querySlice
                    || !input.footprints().equals(footprints)
                    || query.minimumBuildY != input.minimumY()
                    || query.maximumBuildYExclusive
                            != input.maximumY()
                    || query.exactLiveCitiesSurfaceFacts
                            != input.exactLiveCitiesSurfaceFacts()) {
                throw new IllegalStateException(
                        "LOCAL_EARTHWORK_CONTINUATION_BINDING_CHANGED");
            }
        }
    }

}
