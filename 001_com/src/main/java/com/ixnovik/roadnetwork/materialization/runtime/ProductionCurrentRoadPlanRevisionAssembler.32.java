/*
 * Keeps resumable checkpoints so that compiling a road edge's profile can stop at a pass boundary
 * and continue later without redoing finished work. There are three kinds of checkpoint: a cursor
 * inside the running auto-search, a checkpoint for the finished search, and, inside each ranked
 * proof, a cursor for the audit in progress plus the audits already finished. Each retain call
 * checks that the edge, terrain query slice and proof frame still match, then captures the query
 * context. Each restore writes that captured state back into a ProfileQueryContext. Any mismatch
 * throws IllegalStateException with a coded message. The small records at the end check profile
 * geometry when they are built.
 */
package com.ixnovik.roadnetwork.materialization.runtime;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.model.RoadPosition;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Besides the continuation, the class holds value records whose compact constructors reject
 * geometry that is out of range.
 */
public final class ProductionCurrentRoadPlanRevisionAssembler
        implements CurrentRoadPlanRevisionAssembler {

    // Keeps auto-search and audit checkpoints between cooperative profile passes and reports profile work.
    static final class ProfileCompilationContinuation {
        /**
         * input, currentEdge and querySlice bind the continuation to one edge and one terrain
         * slice; each retain compares the live context against them by identity or equality.
         */
        private Input input;
        private String currentEdge;
        private CurrentRoadTerrainQuerySlice querySlice;
        /**
         * Holds the auto-search cursor while the search is under way; retaining a completed search
         * sets it back to null.
         */
        private AutoSearchCursor autoSearch;
        /**
         * Set at most once. It must be non-null before beginRankedProof, retainAuditCursor or a
         * retained completed audit can succeed.
         */
        private CompletedSearchCheckpoint completedSearch;
        /**
         * Holds the audit position within the current ranked proof that a later pass resumes from;
         * it is null when there is nothing to resume.
         */
        private AuditCursor auditCursor;
        /**
         * Maps an audit invocation number within the current proof to its finished result, so a
         * replayed pass reuses it instead of auditing again; completeRankedProof clears it.
         */
        private final Map<Integer, CompletedAudit> completedAudits = new HashMap<>();
        private RankedProofFrame activeRankedProof;
        /**
         * Counts beginAuditInvocation calls since beginRankedProof. The count is incremented
         * before the lookup, so the first audit is number 1.
         */
        private int auditInvocation;
        /**
         * Set by restoreAuditCursor. The proof, and the cursor's own invocation, cannot complete
         * until auditResumeEntered shows the resumed invocation was actually reached.
         */
        private boolean auditResumeRequired;
        private boolean auditResumeEntered;
        /**
         * The counters from here down only feed recordPass and the log line in logWork.
         */
        private long autoSearchCaptures;
        private long auditCursorCaptures;
        private long auditCursorRestores;
        private long completedAuditRestores;
        private long completedSearchCaptures;
        private long completedSearchRestores;
        private long replayLogicalQueries;
        private long profilePassNanos;
        private long profilePasses;
        private long maximumProfilePassNanos;

        /**
         * The fields encode three cases: partial set means resume mid-audit, completed set means
         * reuse a finished audit, and both null means audit from scratch.
         */
        private record AuditResume(AuditCursor partial, CompletedAudit completed) { }

        /**
         * Returns true when the search state is captured, false when the retained cursor is
         * already at least as far along. It throws when the context is bound elsewhere or a
         * completed search already exists.
         */
        private boolean retainAutoSearch(RoadEdge edge, RoadNode startNode, RoadNode endNode,
                EndpointTangentConstraint endpointTangent, RoadPosition from, RoadPosition to, int gridSpacing,
                List<ProfileAttempt> attempts, int nextSequence, int queriesBefore, List<String> rejectedProfiles,
                List<Integer> xAxis, List<Integer> zAxis,
                PriorityQueue<DetourSearchNode> open, Map<DetourKey, List<DetourLabel>> labels,
                Map<Long, DetourSearchNode> nodes, Map<Long, Integer> cellCosts, Map<Long, Boolean> cellPassable,
                Set<Long> visitedCells, Map<Long, Integer> cellHeights, Set<Long> blockedCells,
                WaterGradeApproachAnchor waterAnchor, Set<List<HorizontalProfileStation>> triedGeometries,
                List<PrePhysicalTerminalFailure> terminalFailures, List<List<TurnFailureWitness>> turnFailures,
                long nextNodeSequence, int expandedNodes, int prunedNodes, int failedPrefixes, String stopReason,
                boolean exhausted, boolean waterTried, boolean turnsTried,
                AutoSearchDiagnostics diagnostics, ProfileQueryContext context) {
            // In COMPOSITE mode an auto-search may only be captured once a completed direct result
            // exists for the same endpoints.
            if (context.terrain == querySlice && currentEdge.equals(edge.id()) && (input.searchMode()
                    != ProfileSearchMode.COMPOSITE || completedDirectFor(edge, startNode, endNode, endpointTangent) != null)
                    && completedSearch == null) {
                if (autoSearch != null) {
                    autoSearchFor(edge, from, to, gridSpacing, xAxis, zAxis);
                    // Only a cursor that has advanced past the retained one replaces it.
                    if (diagnostics.queuePops() <= autoSearch.diagnostics().queuePops()) {
                        // Returning false keeps the older cursor. For example, with 40 queue pops
                        // retained, another 40 returns false, while 41 replaces it.
                        return false;
                    }
                }
                // The priority queue is snapshotted into a list by List.copyOf, so the queue's
                // later polls do not change the cursor's open set.
                autoSearch = new AutoSearchCursor(edge, startNode, endNode, endpointTangent, from, to, gridSpacing,
                        attempts, nextSequence, queriesBefore, rejectedProfiles, xAxis, zAxis, List.copyOf(open),
                        labels, nodes, cellCosts, cellPassable, visitedCells, cellHeights, blockedCells, waterAnchor,
                        triedGeometries, terminalFailures, turnFailures, nextNodeSequence, expandedNodes, prunedNodes,
                        failedPrefixes, stopReason, exhausted, waterTried, turnsTried, diagnostics,
                        CompletedProfileQueryState.capture(context));
                autoSearchCaptures += 1L;
                return true;
            }
            throw new IllegalStateException("PROFILE_AUTO_SEARCH_NOT_BOUND");
        }

        /**
         * Returns null when no search has completed. Otherwise every endpoint must match by
         * equals, so swapping the start and end nodes counts as a changed edge.
         */
        private CompletedSearchCheckpoint completedSearchFor(RoadEdge edge, RoadNode startNode, RoadNode endNode,
                EndpointTangentConstraint endpointTangent) {
            if (completedSearch != null && (!completedSearch.edge().equals(edge)
                    || !completedSearch.firstNode().equals(startNode) || !completedSearch.secondNode().equals(endNode)
                    || !completedSearch.endpointTangent().equals(endpointTangent))) {
                throw new IllegalStateException("PROFILE_COMPLETED_SEARCH_EDGE_CHANGED");
            }
            return completedSearch;
        }

        private void retainCompletedSearch(RoadEdge edge, RoadNode startNode, RoadNode endNode,
                EndpointTangentConstraint endpointTangent, List<ProfileAttempt> attempts, int nextSequence,
                List<String> rejectedProfiles, ProfileQueryContext context) {
            // The boundary counts as reached only when a direct ranking exists and the newest
            // rejected profile entry starts with the AUTO_TERRAIN_GUIDED= prefix. A second call
            // throws because completedSearch is no longer null.
            if (completedSearch == null && directRankingFor(edge, startNode, endNode, endpointTangent) != null
                    && !rejectedProfiles.isEmpty()
                    && rejectedProfiles.getLast().startsWith("AUTO_TERRAIN_GUIDED=")) {
                completedSearch = new CompletedSearchCheckpoint(edge, startNode, endNode, endpointTangent, attempts,
                        nextSequence, rejectedProfiles, CompletedProfileQueryState.capture(context));
                // Once the search has finished, its partial cursor is no longer needed.
                autoSearch = null;
                completedSearchCaptures += 1L;
                return;
            }
            throw new IllegalStateException("PROFILE_COMPLETED_SEARCH_NOT_AT_BOUNDARY");
        }

        private void restoreCompletedSearch(CompletedSearchCheckpoint checkpoint, ProfileQueryContext context) {
            // The check is by reference identity, so an equal checkpoint object that is not the
            // retained one is still rejected.
            if (checkpoint != completedSearch) {
                throw new IllegalStateException("PROFILE_COMPLETED_SEARCH_NOT_CURRENT");
            }
            checkpoint.queries().restoreInto(context);
            completedSearchRestores += 1L;
        }

        private AuditCursor auditCursorFor(RoadEdge edge, RoadNode startNode, RoadNode endNode,
                EndpointTangentConstraint endpointTangent) {
            // An audit cursor is only meaningful on top of a completed search for the same
            // endpoints. A mismatch on either throws rather than handing back a cursor from
            // another edge.
            if (auditCursor != null && (completedSearchFor(edge, startNode, endNode, endpointTangent) == null
                    || !auditCursor.edge().equals(edge) || !auditCursor.firstNode().equals(startNode)
                    || !auditCursor.secondNode().equals(endNode)
                    || !auditCursor.endpointTangent().equals(endpointTangent))) {
                throw new IllegalStateException("PROFILE_AUDIT_CURSOR_EDGE_CHANGED");
            }
            return auditCursor;
        }

        private void restoreAuditCursor(AuditCursor cursor, ProfileQueryContext context) {
            // Only allowed outside a ranked proof. It sets replay mode so the context replays
            // recorded queries until beginAuditInvocation reaches the cursor's invocation and
            // turns replay off.
            if (cursor == auditCursor && activeRankedProof == null) {
                cursor.queries().restoreInto(context);
                context.replayingAuditPrefix = true;
                auditResumeRequired = true;
                auditResumeEntered = false;
                auditCursorRestores += 1L;
                return;
            }
            throw new IllegalStateException("PROFILE_AUDIT_CURSOR_NOT_CURRENT");
        }

        private void beginRankedProof(ProfileAttempt attempt, List<RankedProfileAttempt> rankedProfiles,
                int rankedIndex, List<ProfileAttempt> rankedAttempts, int sequence, List<String> rejectedProfiles,
                int queriesBefore) {
            // A proof may start only after the search has completed and while no other proof is
            // active.
            if (activeRankedProof == null && completedSearch != null) {
                RankedProofFrame frame = new RankedProofFrame(attempt, rankedProfiles, rankedIndex, rankedAttempts,
                        sequence, rejectedProfiles, queriesBefore);
                // A cursor left by an earlier pass must belong to exactly this frame, down to
                // sequence and queriesBefore; otherwise resuming would continue an audit of a
                // different proof.
                if (auditCursor != null && (!auditCursor.profile().equals(attempt)
                        || !auditCursor.rankedProfiles().equals(frame.rankedProfiles())
                        || auditCursor.rankedIndex() != frame.rankedIndex()
                        || !auditCursor.rankedAttempts().equals(frame.rankedAttempts())
                        || auditCursor.sequence() != frame.sequence()
                        || !auditCursor.rejectedProfiles().equals(frame.rejectedProfiles())
                        || auditCursor.queriesBefore() != frame.queriesBefore())) {
                    throw new IllegalStateException("PROFILE_AUDIT_CURSOR_FRAME_CHANGED");
                }
                activeRankedProof = frame;
                // Resets numbering so replayed audits get the same invocation numbers they had
                // when first run.
                auditInvocation = 0;
                return;
            }
            throw new IllegalStateException("PROFILE_RANKED_PROOF_NOT_AT_BOUNDARY");
        }

        private void completeRankedProof(ProfileAttempt attempt) {
            // Completion is refused if a restored cursor was never resumed, because that means the
            // replay took a different path than the captured one.
            if (activeRankedProof != null && activeRankedProof.profile().equals(attempt)
                    && (!auditResumeRequired || auditResumeEntered)) {
                // Clears the per-proof audit state so the next proof starts fresh.
                // activeRankedProof itself stays set until endRankedProof.
                auditCursor = null;
                completedAudits.clear();
                auditResumeRequired = false;
                auditResumeEntered = false;
                return;
            }
            throw new IllegalStateException("PROFILE_AUDIT_CURSOR_PATH_CHANGED");
        }

        /**
         * Ends the frame but leaves auditCursor and completedAudits in place, so a proof that
         * yields can be resumed in a later pass.
         */
        private void endRankedProof() {
            if (activeRankedProof == null) {
                throw new IllegalStateException("PROFILE_RANKED_PROOF_NOT_ACTIVE");
            }
            activeRankedProof = null;
            auditInvocation = 0;
        }

        private AuditResume beginAuditInvocation(List<HorizontalProfileStation> stations, int[] routeY,
                ProfileStationKind[] kinds, int constructiveExit, ProfileQueryContext context) {
            // Outside a ranked proof, null means no checkpointing at all, which differs from an
            // AuditResume with both fields null.
            if (activeRankedProof == null) {
                return null;
            }
            // Math.addExact throws ArithmeticException on overflow instead of wrapping back onto
            // an earlier invocation number.
            auditInvocation = Math.addExact(auditInvocation, 1);
            CompletedAudit audit = completedAudits.get(auditInvocation);
            if (audit != null) {
                // A cached audit is reused only for identical stations, heights, kinds and exit on
                // the same slice. If it is also the cursor's invocation, replay ends here.
                if (audit.matches(stations, routeY, kinds, constructiveExit) && context.terrain == querySlice) {
                    if (auditCursor != null && auditCursor.auditInvocation() == auditInvocation) {
                        context.replayingAuditPrefix = false;
                        auditResumeEntered = true;
                    }
                    completedAuditRestores += 1L;
                    return new AuditResume(null, audit);
                }
                throw new IllegalStateException("PROFILE_COMPLETED_AUDIT_GEOMETRY_CHANGED");
            }
            if (auditCursor == null) {
                return new AuditResume(null, null);
            }
            // The cursor's invocation has already finished and this one is past it, so it runs
            // fresh. Example: cursor at 3, audits {1,2,3} stored; invocation 4 returns both-null.
            if (auditInvocation > auditCursor.auditInvocation()
                    && completedAudits.containsKey(auditCursor.auditInvocation())) {
                return new AuditResume(null, null);
            }
            // Reaching the cursor's invocation with matching geometry ends the replay and resumes
            // the partial audit. Every other combination, such as an earlier invocation with
            // nothing stored, throws.
            if (auditInvocation == auditCursor.auditInvocation()
                    && auditCursor.matchesAudit(stations, routeY, kinds, constructiveExit)
                    && context.terrain == querySlice) {
                context.replayingAuditPrefix = false;
                auditResumeEntered = true;
                return new AuditResume(auditCursor, null);
            }
            throw new IllegalStateException("PROFILE_AUDIT_CURSOR_GEOMETRY_CHANGED");
        }

        /**
         * Returns false outside a proof or when the existing cursor should be kept. It throws when
         * the continuation is not bound to the completed search's edge and slice.
         */
        private boolean retainAuditCursor(List<HorizontalProfileStation> stations, int[] routeY,
                ProfileStationKind[] kinds, int constructiveExit, List<HorizontalProfileStation> audited,
                int nextIndex, int nextOffset, int auditState, long auditCost, ProfileQueryContext context) {
            if (activeRankedProof == null) {
                return false;
            }
            if (completedSearch != null && context.terrain == querySlice
                    && currentEdge.equals(completedSearch.edge().id())) {
                if (auditCursor != null) {
                    if (auditCursor.auditInvocation() != auditInvocation) {
                        // A cursor belonging to a later invocation, or to an earlier one not yet
                        // finished, is kept, so the furthest unfinished point is never lost.
                        if (auditInvocation < auditCursor.auditInvocation()
                                || !completedAudits.containsKey(auditCursor.auditInvocation())) {
                            return false;
                        }
                    } else {
                        if (!auditCursor.matchesAudit(stations, routeY, kinds, constructiveExit)) {
                            return false;
                        }
                        // Only a position past the retained cursor replaces it.
                        if (nextIndex < auditCursor.nextIndex()
                                || nextIndex == auditCursor.nextIndex() && nextOffset <= auditCursor.nextOffset()) {
                            return false;
                        }
                    }
                }
                // Endpoint fields come from completedSearch and frame fields from
                // activeRankedProof, so the cursor always matches what auditCursorFor and
                // beginRankedProof check later.
                auditCursor = new AuditCursor(completedSearch.edge(), completedSearch.firstNode(),
                        completedSearch.secondNode(), completedSearch.endpointTangent(), activeRankedProof.profile(),
                        activeRankedProof.rankedProfiles(), activeRankedProof.rankedIndex(),
                        activeRankedProof.rankedAttempts(), activeRankedProof.sequence(),
                        activeRankedProof.rejectedProfiles(), activeRankedProof.queriesBefore(), auditInvocation,
                        stations, routeY, kinds, constructiveExit, audited, nextIndex, nextOffset, auditState,
                        auditCost, CompletedProfileQueryState.capture(context));
                auditCursorCaptures += 1L;
                return true;
            }
            throw new IllegalStateException("PROFILE_AUDIT_CURSOR_NOT_BOUND");
        }

        private void completeAuditInvocation() {
            // Clears the cursor only when it belongs to the invocation that just finished; a
            // cursor for another invocation survives.
            if (activeRankedProof != null && auditCursor != null && auditCursor.auditInvocation() == auditInvocation) {
                // Finishing the cursor's invocation while a restored resume was never entered
                // means the replay diverged from the captured path.
                if (auditResumeRequired && !auditResumeEntered) {
                    throw new IllegalStateException("PROFILE_AUDIT_CURSOR_PATH_CHANGED");
                }
                auditCursor = null;
            }
        }

        /**
         * Stores a finished audit under the current invocation number so a later replay can return
         * it through beginAuditInvocation.
         */
        private boolean retainCompletedAudit(List<HorizontalProfileStation> stations, int[] routeY,
                ProfileStationKind[] kinds, int constructiveExit, List<HorizontalProfileStation> audited,
                long auditCost, ProfileQueryContext context) {
            if (activeRankedProof == null) {
                return false;
            }
            if (completedAudits.containsKey(auditInvocation)) {
                throw new IllegalStateException("PROFILE_COMPLETED_AUDIT_DUPLICATE");
            }
            // Records a cursor at index stations.size(), offset -1 and state 0 to mark the end of
            // the audit. If a further-along cursor blocks it, the method throws rather than
            // storing a result that no cursor points to.
            if (!retainAuditCursor(stations, routeY, kinds, constructiveExit, audited, stations.size(), -1, 0,
                    auditCost, context)) {
                throw new IllegalStateException("PROFILE_COMPLETED_AUDIT_NOT_RETAINED");
            }
            completedAudits.put(auditInvocation,
                    new CompletedAudit(auditInvocation, stations, routeY, kinds, constructiveExit, audited));
            return true;
        }

        private void recordPass(int logicalQueries, long nanos, boolean logProgress,
                long rankingSampleVisits) {
            // Each total uses addExact, so overflow throws instead of wrapping.
            replayLogicalQueries = Math.addExact(replayLogicalQueries, logicalQueries);
            profilePassNanos = Math.addExact(profilePassNanos, nanos);
            maximumProfilePassNanos = Math.max(maximumProfilePassNanos, nanos);
            directRankingSampleVisits = Math.addExact(directRankingSampleVisits, rankingSampleVisits);
            profilePasses += 1L;
            // With logProgress set, a line is written on passes 100, 200, 300 and so on.
            if (logProgress && profilePasses % 100L == 0L) {
                logWork("progress");
            }
        }

        private void recordYieldReason(boolean preparedCellYield) {
            if (preparedCellYield) {
                preparedCellYields += 1L;
            } else {
                otherSliceYields += 1L;
            }
        }

        /**
         * Nanosecond totals are divided down to milliseconds with integer division, so 1,999,999
         * ns logs as 1. The arguments fill the {} placeholders in order, so adding a key means
         * adding its argument at the same position.
         */
        private void logWork(String outcome) {
            LOGGER.info(
                    "DTC Road cooperative profile work outcome={} edge={} passes={}"
                            + " logical_query_visits={} pass_ms={}"
                            + " current_edge_provider_calls={} current_edge_replay_hits={}"
                            + " current_edge_provider_ms={}"
                            + " slowest_provider_call={}"
                            + " direct_ranking_passes={} direct_ranking_sample_visits={}"
                            + " direct_ranking_restores={}"
                            + " initial_bands_captures={}"
                            + " initial_bands_restores={}"
                            + " direct_initial_forward_captures={}"
                            + " direct_initial_forward_restores={}"
                            + " profile_candidate_calls={}"
                            + " profile_candidate_yields={}"
                            + " profile_candidate_ms={}"
                            + " prepared_cell_yields={} other_slice_yields={}"
                            + " prefetch_issued={} prefetch_hits={} prefetch_open={}"
                            + " prepared_awaits={} prepared_await_hits={}"
                            + " tick_allowance_ms={}"
                            + " max_pass_ms={}"
                            + " automatic_search_calls={}"
                            + " completed_direct_captures={}"
                            + " completed_direct_restores={}"
                            + " auto_search_captures={}"
                            + " auto_search_restores={}"
                            + " completed_search_captures={}"
                            + " completed_search_restores={}"
                            + " local_proof_compile_attempts={}"
                            + " local_proof_replays={}"
                            + " local_proof_retained_weight={}",
                    outcome, currentEdge, profilePasses, replayLogicalQueries,
                    profilePassNanos / 1_000_000L, querySlice.lifetimeProviderCalls(),
                    querySlice.replayHits(), querySlice.providerNanos() / 1_000_000L,
                    querySlice.slowestProviderCall().orElse(null), directRankingPasses,
                    directRankingSampleVisits, directRankingRestores,
                    initialBandsCaptures, initialBandsRestores,
                    directInitialForwardCaptures, directInitialForwardRestores,
                    profileCandidateCalls, profileCandidateYields,
                    profileCandidateNanos / 1_000_000L,
                    preparedCellYields, otherSliceYields, querySlice.prefetchIssued(),
                    querySlice.prefetchHits(), querySlice.prefetchedSurfaceCount(),
                    querySlice.preparedAwaits(), querySlice.preparedAwaitHits(),
                    tickAllowance.nanos() / 1_000_000L,
                    maximumProfilePassNanos / 1_000_000L,
                    automaticSearchCalls, completedDirectCaptures, completedDirectRestores,
                    autoSearchCaptures, autoSearchRestores,
                    completedSearchCaptures, completedSearchRestores,
                    localProofCompileAttempts, localProofReplays, localEarthworkWeight
            );
        }
    }

    /**
     * An attempt is a labelled, ordered path of at least two stations; sequence is its position
     * among attempts.
     */
    private record ProfileAttempt(
            String label,
            List<HorizontalProfileStation> stations,
            int sequence
    ) {
        private ProfileAttempt {
            if (label == null || label.isBlank() || sequence < 0) {
                throw new IllegalArgumentException("INVALID_PROFILE_ATTEMPT");
            }
            // List.copyOf makes the stations immutable and throws NullPointerException on a null
            // list or element. It runs before the size check, so that check sees the copy.
            stations = List.copyOf(stations);
            if (stations.size() < 2) {
                throw new IllegalArgumentException("PROFILE_ATTEMPT_GEOMETRY_REQUIRED");
            }
        }
    }

    /**
     * In COMPOSITE mode, retainAutoSearch requires a completed direct result first;
     * CONSTRUCTIVE_ONLY skips that requirement.
     */
    enum ProfileSearchMode { COMPOSITE, CONSTRUCTIVE_ONLY }

    enum ProfileStationKind {
        SURFACE,
        BRIDGE_APPROACH,
        WATER,
        RAVINE,
        MOUNTAIN;

        /**
         * Every kind except SURFACE counts as engineered.
         */
        private boolean engineered() { return this != SURFACE; }
    }

    private record RankedProfileAttempt(ProfileAttempt profile, ProfileRisk risk) {
        /**
         * Both parts are required, and a null one fails with a NullPointerException carrying the
         * part's name.
         */
        private RankedProfileAttempt {
            Objects.requireNonNull(profile, "profile");
            Objects.requireNonNull(risk, "risk");
        }
    }

    private record TurnFailureWitness(
            int x,
            int z,
            int incomingX,
            int incomingZ,
            int outgoingX,
            int outgoingZ
    ) {
        /**
         * Both directions must be single axis steps with Manhattan length 1. Example: (1,0) to
         * (0,1) passes; (1,0) to (1,0) fails. A reversal such as (-1,0) to (1,0) passes this
         * check.
         */
        TurnFailureWitness {
            boolean incomingUnit = Math.abs(incomingX) + Math.abs(incomingZ) == 1;
            boolean outgoingUnit = Math.abs(outgoingX) + Math.abs(outgoingZ) == 1;
            if (!incomingUnit || !outgoingUnit || (incomingX == outgoingX && incomingZ == outgoingZ)) {
                throw new IllegalArgumentException("INVALID_TURN_FAILURE_WITNESS");
            }
        }
    }

    record WaterGradeApproachAnchor(
            int fromXIndex,
            int fromZIndex,
            int toXIndex,
            int toZIndex,
            int failedRunBlocks
    ) {
        /**
         * failedRunBlocks must lie in 1..4096 inclusive; the grid indices are not range-checked
         * here.
         */
        WaterGradeApproachAnchor {
            if (failedRunBlocks <= 0
                    || failedRunBlocks > 4096) {
                throw new IllegalArgumentException("INVALID_WATER_APPROACH_ANCHOR");
            }
        }
    }

    record HorizontalProfileStation(int x, int z, int runFromPrevious) {
        /**
         * The run from the previous station must lie in 0..256 inclusive, so a zero run is
         * accepted.
         */
        HorizontalProfileStation {
            if (runFromPrevious < 0 || runFromPrevious > 256) {
                throw new IllegalArgumentException("INVALID_PROFILE_STATION_RUN");
            }
        }
    }

    record PrePhysicalTerminalFailure(
            int x,
            int z,
            List<HorizontalProfileStation> prefix,
            List<HorizontalProfileStation> terminalStations,
            String reason
    ) {
        PrePhysicalTerminalFailure {
            // Both lists are copied first, so a null list throws NullPointerException before the
            // size checks.
            prefix = List.copyOf(prefix);
            terminalStations = List.copyOf(terminalStations);
            // The prefix needs at least two stations, the terminal path must be at least as long
            // as the prefix, and the reason must be non-blank.
            if (prefix.size() < 2
                    || terminalStations.size() < prefix.size()
                    || reason == null || reason.isBlank()) {
                throw new IllegalArgumentException("INVALID_PREPHYSICAL_TERMINAL_FAILURE");
            }
        }
    }

}
