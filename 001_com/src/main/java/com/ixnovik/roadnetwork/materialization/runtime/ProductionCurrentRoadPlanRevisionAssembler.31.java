/*
 * Lets road-edge profile compilation stop partway and resume on a later call, one edge at a time.
 * ProfileCompilationContinuation binds an edge to a terrain query slice in beginEdge and sets that
 * slice's per-call budget from its own limits, the static tick allowance and an optional shared
 * budget. It then holds checkpoints in a fixed order: direct ranking, then an initial-bands cursor
 * and a direct initial-forward cursor while the top-ranked direct profile is being proven, then
 * the completed direct pass, then an auto-search cursor. Each lookup throws when a held checkpoint
 * was built for a different edge, node pair, tangent or frame. finishEdge or retainFailure clears
 * all of this before the next edge can begin.
 */
package com.ixnovik.roadnetwork.materialization.runtime;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.model.RoadPosition;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class ProductionCurrentRoadPlanRevisionAssembler implements CurrentRoadPlanRevisionAssembler {
    /**
     * Static, so every continuation shares it; beginEdge reads it once into a local, so both
     * budgets of one slice come from the same allowance.
     */
    private static volatile TickAllowance tickAllowance = TickAllowance.DEFAULT;

    /**
     * runFromPrevious must lie in 0..256 inclusive, so 256 is accepted and 257 or -1 throws.
     */
    record HorizontalProfileStation(int x, int z, int runFromPrevious) {
        HorizontalProfileStation {
            if (runFromPrevious < 0 || runFromPrevious > 256) {
                throw new IllegalArgumentException("INVALID_PROFILE_STATION_RUN");
            }
        }
    }

    /**
     * Label and sequence are checked before the station list is copied, and the size check runs on
     * the copy, so later changes to the caller's list cannot shrink an attempt below two stations;
     * List.copyOf also rejects a null list or null elements.
     */
    private record ProfileAttempt(String label, List<HorizontalProfileStation> stations, int sequence) {
        private ProfileAttempt {
            if (label == null || label.isBlank() || sequence < 0) {
                throw new IllegalArgumentException("INVALID_PROFILE_ATTEMPT");
            }
            stations = List.copyOf(stations);
            if (stations.size() < 2) throw new IllegalArgumentException("PROFILE_ATTEMPT_GEOMETRY_REQUIRED");
        }
    }

    /**
     * Under COMPOSITE an auto-search cursor is only valid once a completed direct checkpoint
     * exists; CONSTRUCTIVE_ONLY drops that requirement.
     */
    enum ProfileSearchMode {
        COMPOSITE,
        CONSTRUCTIVE_ONLY
    }

    /**
     * A record with no compact constructor keeps the array references it is given, so later writes
     * to these arrays show through any checkpoint that holds the bands; it does not check that the
     * arrays have equal lengths.
     */
    record ProfileStationBands(
        int[] groundY,
        int[] minimumY,
        int[] maximumY,
        long[] distanceFromStart,
        DtcV4TerrainView.PlannedSurface[] surfaces,
        ProfileStationKind[] kinds) {}

    /**
     * retainUnstartedFailure accepts only WORK_BUDGET_EXCEEDED; every other value is recorded
     * through retainFailure on a bound edge.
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
     * The first entry of the retained direct ranking decides which profile beginDirectProof will
     * accept.
     */
    private record RankedProfileAttempt(ProfileAttempt profile, ProfileRisk risk) {
        private RankedProfileAttempt {
            Objects.requireNonNull(profile, "profile");
            Objects.requireNonNull(risk, "risk");
        }
    }

    /**
     * Provider attempts and time one profiling slice may spend in a tick. The time lies
     * between 8 ms and 30 ms and the attempts are at least 16.
     */
    record TickAllowance(int providerAttempts, long nanos) {
        /**
         * The default is the smallest allowance the constructor accepts.
         */
        static final TickAllowance DEFAULT = new TickAllowance(
            16,
            8_000_000L
        );

        /**
         * For example, (16, 30_000_001) throws and (15, 8_000_000) throws.
         */
        TickAllowance {
            if (providerAttempts < 16
                || nanos < 8_000_000L
                || nanos > 30_000_000L) {
                throw new IllegalArgumentException("INVALID_TICK_ALLOWANCE");
            }
        }

        /**
         * Clamps the requested time to 8–30 ms and scales the provider attempts with it,
         * 16 attempts per 8 ms.
         */
        static TickAllowance forNanos(long requestedNanos) {
            // Worked cases: 20 ms stays 20_000_000 and gives 16 * 20_000_000 / 8_000_000 = 40
            // attempts; 3 ms is raised to 8 ms and gives 16; 100 ms is cut to 30 ms and gives 60.
            long clamped = Math.max(8_000_000L, Math.min(30_000_000L, requestedNanos));
            // Multiplying before dividing keeps the exact ratio, and because the result is at most
            // 60, toIntExact cannot overflow.
            int slots = Math.toIntExact(Math.max(
                16L,
                16L * clamped / 8_000_000L
            ));
            return new TickAllowance(slots, clamped);
        }
    }

    /**
     * Holds one bound edge at a time; the completed and failed maps and the counters outlive
     * finishEdge, while every other checkpoint field is per edge.
     */
    static final class ProfileCompilationContinuation {
        /**
         * Used as the whole slice budget without a shared budget; with one, used as a floor
         * together with the tick allowance.
         */
        private final int maximumNewQueries;
        private final long maximumNanos;
        private final PairSurfaceMemo pairSurfaces;
        private final boolean requirePreparedRoutingCells;
        /**
         * Not final, and may be null; when null, beginEdge takes the budgets only from
         * maximumNewQueries and maximumNanos.
         */
        private CurrentRoadTerrainQuerySlice.SharedSliceBudget sharedSliceBudget;
        /**
         * Keyed by edge id; retainFailure refuses an edge already present here.
         */
        private final Map<String, ReusableProfiledDecision> completed;
        /**
         * Keyed by edge id; putIfAbsent in both retain methods makes a second failure for the same
         * id throw.
         */
        private final Map<String, ReusableProfiledFailure> failed;
        private Input input;
        /**
         * Non-null exactly while an edge is bound; beginEdge and retainFailure compare ids against
         * it.
         */
        private String currentEdge;
        /**
         * Fixed for the bound edge; resuming with another limit throws.
         */
        private int currentEdgeQueryLimit;
        private CurrentRoadTerrainQuerySlice querySlice;
        private DirectRankingCheckpoint directRanking;
        private InitialBandsCursor initialBands;
        private DirectInitialForwardCursor directInitialForward;
        private ProfileAttempt activeDirectProof;
        private AuditCursor auditCursor;
        /**
         * Cleared in finishEdge and must be empty before a new edge begins.
         */
        private final Map<Integer, CompletedAudit> completedAudits = new HashMap<>();
        private RankedProofFrame activeRankedProof;
        private CompletedDirectCheckpoint completedDirect;
        private AutoSearchCursor autoSearch;
        private CompletedSearchCheckpoint completedSearch;
        /**
         * localEarthwork and its weight must be empty and zero before a new edge begins;
         * finishEdge resets both.
         */
        private final Map<Object, CompletedLocalEarthwork> localEarthwork = new HashMap<>();
        private int localEarthworkWeight;
        /**
         * These counters only increase and finishEdge does not reset them, so they total captures
         * and restores across all edges.
         */
        private long completedDirectCaptures;
        private long completedDirectRestores;
        private long autoSearchRestores;
        private long initialBandsCaptures;
        private long initialBandsRestores;
        private long directInitialForwardCaptures;
        private long directInitialForwardRestores;
        /**
         * directInitialForwardRestores is counted when the stations lookup returns a cursor, not
         * in restoreDirectInitialForward.
         */
        private long directRankingRestores;

        /**
         * The first call for an edge creates the query slice; later calls with the same id and
         * limit reuse it and only open a new budget window, so queries already paid stay with the
         * edge.
         */
        private DtcV4TerrainView beginEdge(DtcV4TerrainView view, RoadEdge edge, int currentEdgeQueryLimit) {
            String edgeId = edge.id();
            // The limit is checked before any state changes, so 0 or 8193 throws without binding
            // anything.
            if (currentEdgeQueryLimit < 1 || currentEdgeQueryLimit > 8192) {
                throw new IllegalArgumentException("INVALID_EDGE_PAIR_QUERY_LIMIT");
            }
            if (currentEdge == null) {
                // A new edge may only start once every checkpoint of the previous one is gone.
                if (directRanking != null || initialBands != null || directInitialForward != null
                    || activeDirectProof != null || auditCursor != null || activeRankedProof != null
                    || !completedAudits.isEmpty() || completedDirect != null || autoSearch != null
                    || completedSearch != null || !localEarthwork.isEmpty() || localEarthworkWeight != 0) {
                    throw new IllegalStateException("PROFILE_RANKING_CHECKPOINT_EDGE_CHANGED");
                }
                currentEdge = edgeId;
                this.currentEdgeQueryLimit = currentEdgeQueryLimit;
                // The slice times itself with System::nanoTime and gets pair surfaces scoped to
                // this edge only when a memo exists.
                querySlice = new CurrentRoadTerrainQuerySlice(
                    view,
                    currentEdgeQueryLimit,
                    System::nanoTime,
                    pairSurfaces == null ? null : pairSurfaces.forEdge(edge),
                    requirePreparedRoutingCells
                );
                // The 6 ms prepared-await budget is set only when prepared cells are required and
                // the view can bound the wait.
                if (requirePreparedRoutingCells && view.supportsBoundedPreparedAwait()) {
                    querySlice.setPreparedAwaitBudget(6_000_000L);
                }
            } else if (!currentEdge.equals(edgeId) || this.currentEdgeQueryLimit != currentEdgeQueryLimit) {
                throw new IllegalStateException("PROFILE_CONTINUATION_EDGE_ORDER_CHANGED");
            }
            // With no provider slot left, Yield is thrown before beginSlice, so nothing is spent;
            // the edge stays bound and a later call with the same edge resumes it.
            if (sharedSliceBudget != null && !sharedSliceBudget.hasProviderSlot()) {
                throw new CurrentRoadTerrainQuerySlice.Yield();
            }
            // Under a shared budget the slice gets at least the tick allowance, capped by
            // what the shared budget still has left.
            TickAllowance allowance = tickAllowance;
            // Example: with maximumNewQueries 4, an allowance of 16 attempts and 10 left in the
            // shared budget, the slice gets max(4, 16) = 16, then min(16, 10) = 10 attempts.
            int providerAttempts = sharedSliceBudget == null
                ? maximumNewQueries
                : Math.max(maximumNewQueries, allowance.providerAttempts());
            // Time follows the same rule, and the outer Math.max keeps at least 1 ns even when the
            // shared budget reports nothing left.
            long nanos = sharedSliceBudget == null
                ? maximumNanos
                : Math.max(maximumNanos, allowance.nanos());
            querySlice.beginSlice(
                sharedSliceBudget == null
                    ? providerAttempts
                    : Math.min(providerAttempts, sharedSliceBudget.remainingProviderAttempts()),
                sharedSliceBudget == null
                    ? nanos
                    : Math.max(1L, Math.min(nanos, sharedSliceBudget.remainingNanos())),
                sharedSliceBudget
            );
            return querySlice;
        }

        /**
         * Clears every per-edge checkpoint so the next beginEdge passes its emptiness check; the
         * completed and failed maps, sharedSliceBudget and the counters are kept. Throws when no
         * edge is bound.
         */
        private void finishEdge() {
            if (currentEdge == null || querySlice == null) {
                throw new IllegalStateException("PROFILE_FINISHED_EDGE_NOT_ACTIVE");
            }
            currentEdge = null;
            currentEdgeQueryLimit = 0;
            querySlice = null;
            directRanking = null;
            initialBands = null;
            directInitialForward = null;
            activeDirectProof = null;
            auditCursor = null;
            completedAudits.clear();
            activeRankedProof = null;
            completedDirect = null;
            autoSearch = null;
            completedSearch = null;
            localEarthwork.clear();
            localEarthworkWeight = 0;
        }

        /**
         * Records a budget failure for an edge that never started: input must be set, no edge may
         * be bound, no terrain query may have been paid and the id must be new. Because of
         * short-circuiting, putIfAbsent runs only after every other check passes, and a duplicate
         * id leaves the map unchanged and throws.
         */
        private void retainUnstartedFailure(ReusableProfiledFailure failure) {
            Objects.requireNonNull(failure, "failure");
            if (input != null && currentEdge == null && querySlice == null && failure.terrainQueries() == 0
                && failure.failure() == ProfiledEngineeringFailure.WORK_BUDGET_EXCEEDED
                && failed.putIfAbsent(failure.edge().id(), failure) == null) {
                return;
            }
            throw new IllegalStateException("PROFILE_UNSTARTED_PAIR_BUDGET_FAILURE_CHANGED");
        }

        /**
         * The failure must belong to the bound edge, which must not already be completed or
         * failed; it is then recorded and the edge is finished. With no bound edge, equals(null)
         * is false, so the call throws.
         */
        private void retainFailure(ReusableProfiledFailure failure) {
            Objects.requireNonNull(failure, "failure");
            if (failure.edge().id().equals(currentEdge) && !completed.containsKey(currentEdge)
                && failed.putIfAbsent(currentEdge, failure) == null) {
                finishEdge();
                return;
            }
            throw new IllegalStateException("PROFILE_FAILED_EDGE_CHECKPOINT_CHANGED");
        }

        /**
         * Returns the held ranking or null, where null means ranking starts afresh; a ranking held
         * for a different edge, node pair or tangent throws instead of being reused.
         */
        private DirectRankingCheckpoint directRankingFor(
            RoadEdge edge,
            RoadNode firstNode,
            RoadNode secondNode,
            EndpointTangentConstraint endpointTangent
        ) {
            if (directRanking != null && (!directRanking.edge().equals(edge)
                || !directRanking.firstNode().equals(firstNode)
                || !directRanking.secondNode().equals(secondNode)
                || !directRanking.endpointTangent().equals(endpointTangent))) {
                throw new IllegalStateException("PROFILE_RANKING_CHECKPOINT_EDGE_CHANGED");
            }
            return directRanking;
        }

        /**
         * May be called once per edge and only before any proof work has been paid into the
         * context, so the checkpoint holds nothing but ranked attempts, plain surfaces and the
         * query count.
         */
        private void retainDirectRanking(
            RoadEdge edge,
            RoadNode firstNode,
            RoadNode secondNode,
            EndpointTangentConstraint endpointTangent,
            List<ProfileAttempt> directAttempts,
            List<RankedProfileAttempt> rankedDirectAttempts,
            Set<List<HorizontalProfileStation>> seenGeometries,
            int nextSequence,
            List<String> rejectedProfiles,
            ProfileQueryContext context
        ) {
            // Only a context that has paid nothing beyond plain surfaces may be checkpointed.
            if (directRanking != null || context.directRankingActive || !context.engineering.isEmpty()
                || !context.vertical.isEmpty() || !context.paidBearingFacts.isEmpty()
                || !context.bearingFromEngineering.isEmpty() || !context.paidVerticalIntervals.isEmpty()
                || !context.verticalFromPaidIntervals.isEmpty() || !context.bridgeBanks.isEmpty()
                || !context.bridgeTurnBanks.isEmpty() || !context.cutCover.isEmpty()
                || !context.curveCutCover.isEmpty() || context.surfacesFromEngineering != 0
                || context.pendingBridgeApproachIntrusion != null) {
                throw new IllegalStateException("PROFILE_RANKING_CHECKPOINT_NOT_PRE_PROOF");
            }
            directRanking = new DirectRankingCheckpoint(
                edge,
                firstNode,
                secondNode,
                endpointTangent,
                directAttempts,
                rankedDirectAttempts,
                seenGeometries,
                nextSequence,
                rejectedProfiles,
                context.surfaces,
                context.usedQueries()
            );
        }

        /**
         * The checkpoint must be the held one, compared by identity, and the context must be
         * fresh, with zero queries and no surfaces. Copying the surfaces and setting queries to
         * the paid count makes the resumed context count earlier work once.
         */
        private void restoreDirectRanking(DirectRankingCheckpoint checkpoint, ProfileQueryContext context) {
            if (checkpoint != directRanking || context.usedQueries() != 0 || !context.surfaces.isEmpty()) {
                throw new IllegalStateException("PROFILE_RANKING_CHECKPOINT_RESTORE_NOT_FRESH");
            }
            context.surfaces.putAll(checkpoint.surfaces());
            context.queries = checkpoint.paidQueries();
            directRankingRestores += 1L;
        }

        /**
         * Only the top-ranked direct attempt may start a proof, only one proof at a time, and only
         * before a completed direct or search checkpoint exists.
         */
        private void beginDirectProof(ProfileAttempt profile) {
            if (this.activeDirectProof != null || directRanking == null
                || directRanking.rankedDirectAttempts().isEmpty()
                || !directRanking.rankedDirectAttempts().getFirst().profile().equals(profile)
                || completedDirect != null || completedSearch != null) {
                throw new IllegalStateException("PROFILE_INITIAL_BANDS_NOT_FIRST_DIRECT");
            }
            this.activeDirectProof = profile;
        }

        /**
         * Ending a proof that was never begun throws, which keeps begin and end paired.
         */
        private void endDirectProof() {
            if (activeDirectProof == null) {
                throw new IllegalStateException("PROFILE_INITIAL_BANDS_NOT_ACTIVE");
            }
            activeDirectProof = null;
        }

        /**
         * Lookup by edge key; a held cursor must also sit on a direct ranking for the same key,
         * since directRankingFor throws on a mismatch and a null result throws here.
         */
        private InitialBandsCursor initialBandsFor(
            RoadEdge edge,
            RoadNode firstNode,
            RoadNode secondNode,
            EndpointTangentConstraint endpointTangent
        ) {
            if (initialBands != null && (!initialBands.edge().equals(edge)
                || !initialBands.firstNode().equals(firstNode)
                || !initialBands.secondNode().equals(secondNode)
                || !initialBands.endpointTangent().equals(endpointTangent)
                || directRankingFor(edge, firstNode, secondNode, endpointTangent) == null)) {
                throw new IllegalStateException("PROFILE_INITIAL_BANDS_EDGE_CHANGED");
            }
            return initialBands;
        }

        /**
         * Returns the cursor only while a direct proof is active and the cursor matches that
         * profile, the stations and probeY; otherwise null, and the bands are built from scratch.
         */
        private InitialBandsCursor initialBandsFor(List<HorizontalProfileStation> stations, int probeY) {
            if (activeDirectProof == null || initialBands == null) {
                return null;
            }
            return initialBands.profile().equals(activeDirectProof)
                && initialBands.stations().equals(stations)
                && initialBands.probeY() == probeY ? initialBands : null;
        }

        /**
         * Returns false when no proof is active or when the held cursor belongs to another frame,
         * which is then kept; throws when the proof is not bound to the current edge's slice and
         * ranking; returns true once a newer cursor is stored.
         */
        private boolean retainInitialBands(
            List<HorizontalProfileStation> stations,
            int probeY,
            int nextIndex,
            ProfileStationBands bands,
            ProfileQueryContext context
        ) {
            if (activeDirectProof == null) {
                return false;
            }
            if (directRanking == null || completedDirect != null || completedSearch != null
                || context.terrain != querySlice || !currentEdge.equals(directRanking.edge().id())) {
                throw new IllegalStateException("PROFILE_INITIAL_BANDS_NOT_BOUND");
            }
            if (initialBands != null && (!initialBands.profile().equals(activeDirectProof)
                || !initialBands.stations().equals(stations) || initialBands.probeY() != probeY)) {
                return false;
            }
            // Only a cursor that got further than the retained one replaces it.
            if (initialBands != null && nextIndex <= initialBands.nextIndex()) {
                return false;
            }
            // The edge key is copied from the held ranking, not from arguments, so the cursor
            // always matches directRankingFor.
            initialBands = new InitialBandsCursor(
                directRanking.edge(),
                directRanking.firstNode(),
                directRanking.secondNode(),
                directRanking.endpointTangent(),
                activeDirectProof,
                stations,
                probeY,
                nextIndex,
                bands,
                CompletedProfileQueryState.capture(context)
            );
            initialBandsCaptures += 1L;
            return true;
        }

        /**
         * Restore is allowed only for the held cursor and only while no direct proof is active.
         */
        private void restoreInitialBands(InitialBandsCursor cursor, ProfileQueryContext context) {
            if (cursor != initialBands || activeDirectProof != null) {
                throw new IllegalStateException("PROFILE_INITIAL_BANDS_NOT_CURRENT");
            }
            cursor.queries().restoreInto(context);
            initialBandsRestores += 1L;
        }

        /**
         * Eligible when the initial bands for the active profile have covered every station, for
         * example nextIndex 5 for five stations, and no completed direct or search checkpoint
         * exists yet.
         */
        private boolean directInitialForwardEligible(List<HorizontalProfileStation> stations) {
            return activeDirectProof != null && initialBands != null
                && initialBands.profile().equals(activeDirectProof)
                && initialBands.stations().equals(stations) && initialBands.nextIndex() == stations.size()
                && completedDirect == null && completedSearch == null;
        }

        /**
         * Besides the edge key, a held cursor must have been built on the same initialBands
         * object, and it becomes invalid once a completed checkpoint exists.
         */
        private DirectInitialForwardCursor directInitialForwardFor(
            RoadEdge edge,
            RoadNode firstNode,
            RoadNode secondNode,
            EndpointTangentConstraint endpointTangent
        ) {
            if (directInitialForward != null && (!directInitialForward.edge().equals(edge)
                || !directInitialForward.firstNode().equals(firstNode)
                || !directInitialForward.secondNode().equals(secondNode)
                || !directInitialForward.endpointTangent().equals(endpointTangent)
                || directInitialForward.initialBands() != initialBands || completedDirect != null
                || completedSearch != null)) {
                throw new IllegalStateException("PROFILE_DIRECT_FORWARD_EDGE_CHANGED");
            }
            return directInitialForward;
        }

        /**
         * Returns null when not eligible or when none is held, but a held cursor for another frame
         * throws rather than being discarded.
         */
        private DirectInitialForwardCursor directInitialForwardFor(
            List<HorizontalProfileStation> stations,
            int endY,
            RoadClass roadClass
        ) {
            if (!directInitialForwardEligible(stations)) {
                return null;
            }
            if (directInitialForward == null) {
                return null;
            }
            if (!directInitialForward.profile().equals(activeDirectProof)
                || !directInitialForward.stations().equals(stations)
                || directInitialForward.endY() != endY || directInitialForward.roadClass() != roadClass
                || directInitialForward.initialBands() != initialBands) {
                throw new IllegalStateException("PROFILE_DIRECT_FORWARD_FRAME_CHANGED");
            }
            directInitialForwardRestores += 1L;
            return directInitialForward;
        }

        /**
         * Restore needs the held cursor over the same initial bands, no active proof and a context
         * on the bound slice.
         */
        private void restoreDirectInitialForward(DirectInitialForwardCursor cursor, ProfileQueryContext context) {
            if (cursor != directInitialForward || cursor.initialBands() != initialBands
                || activeDirectProof != null || context.terrain != querySlice) {
                throw new IllegalStateException("PROFILE_DIRECT_FORWARD_NOT_CURRENT");
            }
            cursor.queries().restoreInto(context);
        }

        /**
         * Unlike retainInitialBands, this throws when the frame is ineligible or unbound; it
         * returns false only when the new cursor has not got past the held one.
         */
        private boolean retainDirectInitialForward(
            List<HorizontalProfileStation> stations,
            int endY,
            RoadClass roadClass,
            int nextIndex,
            ProfileStationBands bands,
            int[] minimumY,
            int[] maximumY,
            String[] notes,
            boolean[] overbuildAllowed,
            boolean roadBounded,
            int roadFirstRun,
            int roadLastRun,
            ProfileQueryContext context
        ) {
            if (!directInitialForwardEligible(stations) || context.terrain != querySlice || directRanking == null
                || !currentEdge.equals(directRanking.edge().id())) {
                throw new IllegalStateException("PROFILE_DIRECT_FORWARD_NOT_BOUND");
            }
            if (directInitialForward != null) {
                if (!directInitialForward.profile().equals(activeDirectProof)
                    || !directInitialForward.stations().equals(stations) || directInitialForward.endY() != endY
                    || directInitialForward.roadClass() != roadClass
                    || directInitialForward.initialBands() != initialBands) {
                    throw new IllegalStateException("PROFILE_DIRECT_FORWARD_FRAME_CHANGED");
                }
                // Only a cursor that got further than the retained one replaces it.
                if (nextIndex <= directInitialForward.nextIndex()) {
                    return false;
                }
            }
            directInitialForward = new DirectInitialForwardCursor(
                directRanking.edge(),
                directRanking.firstNode(),
                directRanking.secondNode(),
                directRanking.endpointTangent(),
                activeDirectProof,
                initialBands,
                stations,
                endY,
                roadClass,
                nextIndex,
                bands,
                minimumY,
                maximumY,
                notes,
                overbuildAllowed,
                roadBounded,
                roadFirstRun,
                roadLastRun,
                CompletedProfileQueryState.capture(context)
            );
            directInitialForwardCaptures += 1L;
            return true;
        }

        /**
         * Lookup by edge key; null means the direct pass has not finished for this edge.
         */
        private CompletedDirectCheckpoint completedDirectFor(
            RoadEdge edge,
            RoadNode firstNode,
            RoadNode secondNode,
            EndpointTangentConstraint endpointTangent
        ) {
            if (completedDirect != null && (!completedDirect.edge().equals(edge)
                || !completedDirect.firstNode().equals(firstNode)
                || !completedDirect.secondNode().equals(secondNode)
                || !completedDirect.endpointTangent().equals(endpointTangent))) {
                throw new IllegalStateException("PROFILE_COMPLETED_DIRECT_EDGE_CHANGED");
            }
            return completedDirect;
        }

        private void retainCompletedDirect(
            RoadEdge edge,
            RoadNode firstNode,
            RoadNode secondNode,
            EndpointTangentConstraint endpointTangent,
            List<ProfileAttempt> rankedAttempts,
            int rankedIndex,
            List<String> rejectedProfiles,
            boolean exhausted,
            ProfileQueryContext context
        ) {
            // Retained once per edge, and only after a direct ranking exists for the same key.
            if (completedDirect != null || directRankingFor(edge, firstNode, secondNode, endpointTangent) == null) {
                throw new IllegalStateException("PROFILE_COMPLETED_DIRECT_NOT_AT_BOUNDARY");
            }
            completedDirect = new CompletedDirectCheckpoint(
                edge,
                firstNode,
                secondNode,
                endpointTangent,
                rankedAttempts,
                rankedIndex,
                rejectedProfiles,
                exhausted,
                CompletedProfileQueryState.capture(context)
            );
            // The completed direct pass supersedes its in-progress cursors.
            initialBands = null;
            directInitialForward = null;
            completedDirectCaptures += 1L;
        }

        /**
         * Restore is allowed only for the held checkpoint, compared by identity.
         */
        private void restoreCompletedDirect(CompletedDirectCheckpoint checkpoint, ProfileQueryContext context) {
            if (checkpoint != completedDirect) {
                throw new IllegalStateException("PROFILE_COMPLETED_DIRECT_NOT_CURRENT");
            }
            checkpoint.queries().restoreInto(context);
            completedDirectRestores += 1L;
        }

        /**
         * && binds tighter than ||, so this throws under COMPOSITE when no completed direct
         * checkpoint exists, whenever a completed search exists, or on a key mismatch; input is
         * read only when a cursor is held.
         */
        private AutoSearchCursor autoSearchFor(
            RoadEdge edge,
            RoadNode firstNode,
            RoadNode secondNode,
            EndpointTangentConstraint endpointTangent
        ) {
            if (autoSearch != null && (input.searchMode() == ProfileSearchMode.COMPOSITE
                && completedDirectFor(edge, firstNode, secondNode, endpointTangent) == null
                || completedSearch != null
                || !autoSearch.edge().equals(edge) || !autoSearch.firstNode().equals(firstNode)
                || !autoSearch.secondNode().equals(secondNode)
                || !autoSearch.endpointTangent().equals(endpointTangent))) {
                throw new IllegalStateException("PROFILE_AUTO_SEARCH_EDGE_CHANGED");
            }
            return autoSearch;
        }

        /**
         * The same guard keyed on the search geometry: start, end, station budget and both
         * position lists must all equal the held cursor's.
         */
        private AutoSearchCursor autoSearchFor(
            RoadEdge edge,
            RoadPosition start,
            RoadPosition end,
            int stationBudget,
            List<Integer> xPositions,
            List<Integer> zPositions
        ) {
            if (autoSearch != null && (!autoSearch.edge().equals(edge) || !autoSearch.start().equals(start)
                || !autoSearch.end().equals(end) || autoSearch.stationBudget() != stationBudget
                || !autoSearch.xPositions().equals(xPositions) || !autoSearch.zPositions().equals(zPositions)
                || input.searchMode() == ProfileSearchMode.COMPOSITE && completedDirect == null
                || completedSearch != null)) {
                throw new IllegalStateException("PROFILE_AUTO_SEARCH_GEOMETRY_CHANGED");
            }
            return autoSearch;
        }

        /**
         * Restore needs the held cursor, a completed direct checkpoint under COMPOSITE, a context
         * on the bound slice and no active direct proof.
         */
        private void restoreAutoSearch(AutoSearchCursor cursor, ProfileQueryContext context) {
            if (cursor != autoSearch
                || input.searchMode() == ProfileSearchMode.COMPOSITE && completedDirect == null
                || context.terrain != querySlice || activeDirectProof != null) {
                throw new IllegalStateException("PROFILE_AUTO_SEARCH_NOT_CURRENT");
            }
            cursor.queries().restoreInto(context);
            autoSearchRestores += 1L;
        }
    }
}
