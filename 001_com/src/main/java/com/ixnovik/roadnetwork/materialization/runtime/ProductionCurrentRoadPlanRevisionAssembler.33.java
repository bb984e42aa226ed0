/*
 * Defines the value types that the road plan revision assembler uses to search for horizontal road
 * profiles, and the snapshots that let a profile audit or an automatic detour search stop and
 * resume later. Every record checks its own invariants in its compact constructor. Bad single
 * values throw IllegalArgumentException, and inconsistent resumable state throws
 * IllegalStateException. Collections are copied into unmodifiable form and arrays are cloned
 * before the checks run, so a stored cursor cannot change after it is built. The continuation
 * records hold ranked profile attempts, audit progress, search frontiers and a
 * CompletedProfileQueryState. Their paid-query count must never fall below the count recorded when
 * the step began.
 */
package com.ixnovik.roadnetwork.materialization.runtime;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.model.RoadPosition;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class ProductionCurrentRoadPlanRevisionAssembler implements CurrentRoadPlanRevisionAssembler {

    enum ProfileStationKind {
        SURFACE,
        BRIDGE_APPROACH,
        WATER,
        RAVINE,
        MOUNTAIN;

        /**
         * Every constant except SURFACE counts as engineered, so any constant added later is
         * treated as engineered unless this test changes.
         */
        private boolean engineered() {
            return this != SURFACE;
        }
    }

    /// A horizontal profile station; the run from the previous station must lie in [0, 256].
    record HorizontalProfileStation(int x, int z, int runFromPrevious) {
        /**
         * The run is not checked against x and z, so keeping it consistent with the previous
         * station's coordinates is up to the caller. A run of 0 passes; 257 or -1 throws.
         */
        HorizontalProfileStation {
            if (runFromPrevious < 0 || runFromPrevious > 256) {
                throw new IllegalArgumentException("INVALID_PROFILE_STATION_RUN");
            }
        }
    }

    /**
     * A terminal failure found before physical construction. The prefix holds at least two
     * stations, the terminal stations are at least as many as the prefix, and a reason is required.
     */
    record PrePhysicalTerminalFailure(int x, int z, List<HorizontalProfileStation> prefix,
                              List<HorizontalProfileStation> terminalStations, String reason) {
        PrePhysicalTerminalFailure {
            // The lists are copied before validation, so the sizes checked are those of the stored
            // copies. List.copyOf throws NullPointerException on a null list or a null element
            // before the IllegalArgumentException check is reached.
            prefix = List.copyOf(prefix);
            terminalStations = List.copyOf(terminalStations);
            // For example, a prefix of 3 stations with only 2 terminal stations is rejected, and
            // so is a reason made only of whitespace, because isBlank treats it as empty.
            if (prefix.size() < 2 || terminalStations.size() < prefix.size() || reason == null || reason.isBlank()) {
                throw new IllegalArgumentException("INVALID_PREPHYSICAL_TERMINAL_FAILURE");
            }
        }
    }

    private record ProfileAttempt(String label, List<HorizontalProfileStation> stations, int sequence) {
        private ProfileAttempt {
            // The label and sequence are checked before the stations are copied, and sequence 0 is
            // allowed. A null station list fails with NullPointerException from List.copyOf rather
            // than with this message.
            if (label == null || label.isBlank() || sequence < 0) throw new IllegalArgumentException("INVALID_PROFILE_ATTEMPT");
            stations = List.copyOf(stations);
            if (stations.size() < 2)
                throw new IllegalArgumentException("PROFILE_ATTEMPT_GEOMETRY_REQUIRED");
        }
    }

    private record RankedProfileAttempt(ProfileAttempt profile, ProfileRisk risk) {
        private RankedProfileAttempt {
            // Null checks only; the record does not check that the risk belongs to the profile.
            Objects.requireNonNull(profile, "profile");
            Objects.requireNonNull(risk, "risk");
        }
    }

    /// A failed turn at (x, z): both directions must be unit axis steps and must differ.
    private record TurnFailureWitness(int x, int z, int incomingX, int incomingZ, int outgoingX, int outgoingZ) {
        TurnFailureWitness {
            // The sum of absolute components is 1 only when one component is ±1 and the other is
            // 0. So (1,0) and (0,-1) pass, while (1,1) with sum 2 and (0,0) with sum 0 throw.
            boolean validIncoming = Math.abs(incomingX) + Math.abs(incomingZ) == 1;
            boolean validOutgoing = Math.abs(outgoingX) + Math.abs(outgoingZ) == 1;
            // Only identical directions are rejected, so a reversal such as incoming (1,0) with
            // outgoing (-1,0) is accepted.
            if (!validIncoming || !validOutgoing || (incomingX == outgoingX && incomingZ == outgoingZ)) {
                throw new IllegalArgumentException("INVALID_TURN_FAILURE_WITNESS");
            }
        }
    }

    /// A water approach between two grid indices whose failed run must lie in (0, 4096].
    record WaterGradeApproachAnchor(int fromXIndex, int fromZIndex,
                            int toXIndex, int toZIndex, int failedRunBlocks) {
        WaterGradeApproachAnchor {
            // Only the run is bounded: 4096 passes, while 0 and 4097 throw. The grid indices are
            // stored unchecked.
            if (failedRunBlocks <= 0 || failedRunBlocks > 4096) {
                throw new IllegalArgumentException("INVALID_WATER_APPROACH_ANCHOR");
            }
        }
    }

    static final class ProfileCompilationContinuation {
        private int auditInvocation;

        /// A partial audit of one ranked profile; the profile must be the one at the ranked index
        /// and the audited stations must start at the first profile station.
        private record AuditCursor(RoadEdge edge, RoadNode firstNode, RoadNode secondNode,
                                   EndpointTangentConstraint endpointTangent, ProfileAttempt profile,
                                   List<RankedProfileAttempt> rankedProfiles, int rankedIndex,
                                   List<ProfileAttempt> rankedAttempts, int sequence,
                                   List<String> rejectedProfiles, int queriesBefore, int auditInvocation,
                                   List<HorizontalProfileStation> stations, int[] routeY,
                                   ProfileStationKind[] kinds, int constructiveExit,
                                   List<HorizontalProfileStation> audited, int nextIndex,
                                   int nextOffset, int lastOffset, long distanceBefore,
                                   CompletedProfileQueryState queries) {
            /**
             * The copies at the top mean the cursor never shares mutable arrays or lists with the
             * caller. The rankedIndex check then ties the audited profile to its position in the
             * ranking.
             */
            private AuditCursor {
                rankedProfiles = List.copyOf(rankedProfiles);
                rankedAttempts = List.copyOf(rankedAttempts);
                rejectedProfiles = List.copyOf(rejectedProfiles);
                stations = List.copyOf(stations);
                routeY = routeY.clone();
                kinds = kinds.clone();
                audited = List.copyOf(audited);
                // The profile must equal, by record equality, the attempt at rankedIndex;
                // rankedAttempts itself is not checked against rankedProfiles. routeY and kinds
                // run parallel to stations. nextIndex equal to stations.size() marks an audit that
                // has passed the last station, and then the offsets must be -1 and 0. For example,
                // with 4 stations, nextIndex 4 requires nextOffset -1 and lastOffset 0, while
                // nextIndex 2 allows any nextOffset of at least -1.
                if (rankedIndex < 0 || rankedIndex >= rankedProfiles.size()
                        || !rankedProfiles.get(rankedIndex).profile().equals(profile)
                        || sequence < 0 || queriesBefore < 0 || auditInvocation < 1
                        || stations.size() < 2 || routeY.length != stations.size()
                        || kinds.length != stations.size() || audited.isEmpty()
                        || !audited.getFirst().equals(stations.getFirst())
                        || nextIndex < 1 || nextIndex > stations.size()
                        || nextOffset < -1 || lastOffset < 0
                        || distanceBefore < 0L
                        || (nextIndex == stations.size() && (nextOffset != -1 || lastOffset != 0))
                        || queries == null || queries.paidQueries() < queriesBefore) {
                    throw new IllegalStateException("PROFILE_AUDIT_CURSOR_INVALID");
                }
            }

            /**
             * Record equality compares array components by reference, so this compares the arrays
             * by content with Arrays.equals. A resume is accepted only when the stations, heights,
             * kinds and constructive exit are all identical in value.
             */
            private boolean matchesAudit(List<HorizontalProfileStation> stations, int[] routeY,
                                         ProfileStationKind[] kinds, int constructiveExit) {
                return this.stations.equals(stations)
                        && Arrays.equals(this.routeY, routeY)
                        && Arrays.equals(this.kinds, kinds)
                        && this.constructiveExit == constructiveExit;
            }
        }

        /**
         * Carries either a partial cursor or a completed audit; the record itself does not check
         * which one is set.
         */
        private record AuditResume(AuditCursor partial, CompletedAudit completed) {}

        /// Resumable state of the automatic profile search.
        private record AutoSearchCursor(RoadEdge edge, RoadNode firstNode, RoadNode secondNode,
                                        EndpointTangentConstraint endpointTangent, RoadPosition start,
                                        RoadPosition end, int stationBudget,
                                        List<ProfileAttempt> rankedAttempts, int outerSequence,
                                        int queriesBeforeSearch, List<String> rejectedProfiles,
                                        List<Integer> xPositions, List<Integer> zPositions,
                                        List<DetourSearchNode> open,
                                        Map<DetourKey, List<DetourLabel>> nondominated,
                                        Map<Long, DetourSearchNode> nodesBySequence,
                                        Map<Long, Integer> recoveryFailureCounts,
                                        Map<Long, Boolean> longerWaterApproachAnchors,
                                        Set<Long> longitudinalOrderNodes,
                                        Map<Long, Integer> longitudinalOrderCounts,
                                        Set<Long> failedPrefixNodes,
                                        WaterGradeApproachAnchor waterGradeApproachAnchor,
                                        Set<List<HorizontalProfileStation>> provedTerminals,
                                        List<PrePhysicalTerminalFailure> prePhysicalFailures,
                                        List<List<TurnFailureWitness>> refutedTurnSequences,
                                        long sequence, int expanded, int searchQueriesUsed,
                                        int terminalProofsUsed, String terminalFailure, boolean queryBudgetReached,
                                        boolean feasibilityOrderActive, boolean recoveryOrderActive,
                                        AutoSearchDiagnostics diagnostics,
                                        CompletedProfileQueryState queries) {
            // Nested collections are copied deeply: each nondominated label list and each proved
            // terminal list becomes unmodifiable. Map.copyOf, Set.copyOf and the toUnmodifiable
            // collectors reject null keys, values or elements with NullPointerException before the
            // invariant check runs.
            private AutoSearchCursor {
                rankedAttempts = List.copyOf(rankedAttempts);
                rejectedProfiles = List.copyOf(rejectedProfiles);
                xPositions = List.copyOf(xPositions);
                zPositions = List.copyOf(zPositions);
                open = List.copyOf(open);
                nondominated = nondominated.entrySet().stream()
                        .collect(Collectors.toUnmodifiableMap(
                                Map.Entry::getKey, entry -> List.copyOf(entry.getValue())));
                nodesBySequence = Map.copyOf(nodesBySequence);
                recoveryFailureCounts = Map.copyOf(recoveryFailureCounts);
                longerWaterApproachAnchors = Map.copyOf(longerWaterApproachAnchors);
                longitudinalOrderNodes = Set.copyOf(longitudinalOrderNodes);
                longitudinalOrderCounts = Map.copyOf(longitudinalOrderCounts);
                failedPrefixNodes = Set.copyOf(failedPrefixNodes);
                // The inner lists are copied before they go into the set, so set membership rests
                // on list equality of stations rather than on identity.
                provedTerminals = provedTerminals.stream()
                        .map(List::copyOf)
                        .collect(Collectors.toUnmodifiableSet());
                prePhysicalFailures = List.copyOf(prePhysicalFailures);
                refutedTurnSequences = refutedTurnSequences.stream()
                        .map(List::copyOf)
                        .collect(Collectors.toUnmodifiableList());
                // longitudinalOrderNodes is reassigned above and so is not effectively final. Its
                // size is captured here because the lambda below cannot read the parameter.
                int validLongitudinalTerminalProofs = longitudinalOrderNodes.size();
                // The hard caps are 8192 expansions, 2048 search queries and 4 terminal proofs.
                // Each longitudinal order node uses up one terminal proof and must be a known
                // node. When there is at least one such node, the counts must be keyed by exactly
                // the node set of nodesBySequence, with each count between 0 and the number of
                // longitudinal nodes. For example, with nodes {1,2,3} and longitudinal nodes
                // {1,2}, counts must hold keys 1, 2 and 3, each in [0,2]. terminalFailure may be
                // empty but not null.
                if (edge == null || firstNode == null || secondNode == null || endpointTangent == null
                        || start == null || end == null || stationBudget < 2 || outerSequence < 0
                        || queriesBeforeSearch < 0 || sequence < 1L || expanded < 0
                        || expanded > 8192 || searchQueriesUsed < 0
                        || searchQueriesUsed > 2048
                        || terminalProofsUsed < 0 || terminalProofsUsed > 4
                        || longitudinalOrderNodes.size() > terminalProofsUsed
                        || !nodesBySequence.keySet().containsAll(longitudinalOrderNodes)
                        || (longitudinalOrderNodes.isEmpty() ? !longitudinalOrderCounts.isEmpty()
                        : !longitudinalOrderCounts.keySet().equals(nodesBySequence.keySet()))
                        || longitudinalOrderCounts.values().stream().anyMatch(count -> count < 0 || count > validLongitudinalTerminalProofs)
                        || terminalFailure == null
                        || diagnostics == null
                        || queries == null || queriesBeforeSearch > queries.paidQueries()
                        || diagnostics.queuePops() < expanded
                        || diagnostics.terminalAttempts() < terminalProofsUsed) {
                    throw new IllegalStateException("PROFILE_AUTO_SEARCH_CURSOR_INVALID");
                }
            }
        }

        /**
         * A plain counter snapshot with no checks of its own. Only queuePops and terminalAttempts
         * are cross-checked, and that is done by AutoSearchCursor.
         */
        private record AutoSearchDiagnostics(
                int expansionAttempts, int deniedExpansionAttempts, int admittedLabels,
                int terminalAttempts, int terminalDiagnostics, int queuePops, int staleQueuePops,
                int recoveryExpandedAtSwitch, int recoveryQueriesAtSwitch,
                int recoveryQueueBefore, int recoveryQueueAfter, int recoveryStalePruned,
                long recoveryReheapNanos, int recoveryReheaps,
                int firstPrefixFailureExpanded, int firstPrefixFailureBudgetRemaining,
                int knownFailedPrefixExpansions, int unfailedAlternativeExpansions,
                int failedPrefixQueuedAtLastReheap, int failedPrefixSuccessorsAdmitted,
                int anchorExistingAdmissions, int anchorFutureAdmissions,
                int anchorQueuedAtLastReheap, int anchorStalePops,
                int anchorStalePrunedAtReheap, int anchorExpanded,
                int anchorTerminalAttempts, long anchorRefreshNanos,
                int memoizedTerminalRejects, int repeatedTerminalHits) {}

        /// Completed state of one audit invocation; the audited stations must start at the first
        /// profile station.
        private record CompletedAudit(int invocation, List<HorizontalProfileStation> stations, int[] routeY,
                                      ProfileStationKind[] kinds, int constructiveExit,
                                      List<HorizontalProfileStation> audited) {
            /**
             * Uses the same station, height and kind rules as AuditCursor, but without the ranking
             * or offset fields. audited may be shorter than stations as long as it starts at the
             * first station.
             */
            private CompletedAudit {
                stations = List.copyOf(stations);
                routeY = routeY.clone();
                kinds = kinds.clone();
                audited = List.copyOf(audited);
                if (invocation < 1 || stations.size() < 2 || routeY.length != stations.size()
                        || kinds.length != stations.size() || audited.isEmpty()
                        || !audited.getFirst().equals(stations.getFirst())) {
                    throw new IllegalStateException("PROFILE_COMPLETED_AUDIT_INVALID");
                }
            }

            /**
             * Compares the arrays by content for the same reason as AuditCursor.matchesAudit, so a
             * stored completed audit is reused only for an identical station, height, kind and
             * exit configuration.
             */
            private boolean matches(List<HorizontalProfileStation> stations, int[] routeY,
                                    ProfileStationKind[] kinds, int constructiveExit) {
                return this.stations.equals(stations)
                        && Arrays.equals(this.routeY, routeY)
                        && Arrays.equals(this.kinds, kinds)
                        && this.constructiveExit == constructiveExit;
            }
        }

        private record CompletedDirectCheckpoint(
                RoadEdge edge, RoadNode firstNode, RoadNode secondNode,
                EndpointTangentConstraint endpointTangent,
                List<ProfileAttempt> rankedAttempts, int sequence,
                List<String> rejectedProfiles, boolean deferAnchorAfterShortBridgeApproach,
                CompletedProfileQueryState queries) {
            /**
             * Only the query state is required; the other references are stored as given. The list
             * copies still throw NullPointerException on a null list or a null element.
             */
            private CompletedDirectCheckpoint {
                rankedAttempts = List.copyOf(rankedAttempts);
                rejectedProfiles = List.copyOf(rejectedProfiles);
                Objects.requireNonNull(queries, "completed direct query state");
            }
        }

        private record CompletedSearchCheckpoint(
                RoadEdge edge, RoadNode firstNode, RoadNode secondNode,
                EndpointTangentConstraint endpointTangent,
                List<ProfileAttempt> rankedAttempts, int sequence,
                List<String> rejectedProfiles, CompletedProfileQueryState queries) {
            /**
             * Same rules as the direct checkpoint, without the bridge-approach deferral flag.
             */
            private CompletedSearchCheckpoint {
                rankedAttempts = List.copyOf(rankedAttempts);
                rejectedProfiles = List.copyOf(rejectedProfiles);
                Objects.requireNonNull(queries, "completed query state");
            }
        }
    }
}
