package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long units, String label);
    }

    record FineCspResumeCause(int affectedDepth, long conflictMask) {
        FineCspResumeCause(int affectedDepth, long conflictMask) {
            // The depth must stay in 1..62 so that 1L << depth cannot overflow and the mask stays
            // positive. The mask may only name depths below affectedDepth: depth 3 allows masks
            // 1..7, and 0b1000 is rejected.
            if (affectedDepth < 1 || affectedDepth > 62 || conflictMask <= 0L
                    || (conflictMask & ~((1L << affectedDepth) - 1L)) != 0L) {
                throw new IllegalArgumentException("invalid C3 fine CSP resume cause");
            }
            this.affectedDepth = affectedDepth;
            this.conflictMask = conflictMask;
        }
    }

    interface FineSparseCoverageAuthority {
        List<UsableCell> coverageCells();
        LocalPlaceEnvelope envelopeAtDepth(int depth);
        int candidateX(int candidate);
        int candidateZ(int candidate);
        void requireExactPlacement(int[] candidates, int endExclusive);
        long selectedPrefixRevision(int[] candidates, int endExclusive);
    }

    public enum FailureCode {
        DENSITY_CAP_INSUFFICIENT,
        INSUFFICIENT_USABLE_SITE_CANDIDATES,
        TRADER_ENVELOPE_SEPARATION,
        LOCAL_ENVELOPE_CERTIFICATION,
        REGIONAL_GRAPH_DISCONNECTED,
        REGIONAL_ROUTE_BUDGET_EXCEEDED
    }

    private static final class FineCspProductionSearch implements FineSparseCoverageAuthority {
        private final ZoneGrid input;
        private final C3LocalPlaceCatalog catalog;
        private final PlacementContext placements;
        private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
        private final int minimumTargetCount;
        private final int maximumTargetCount;
        private int activeMinimumTargetCount;
        private int activeMaximumTargetCount;
        private final List<Integer> traderOrdinals;
        private final int[][] traderCandidateOrders;
        private final int[] ordinalByDepth;
        private final int[] depthByOrdinal;
        private final long possibleTraderCombinations;
        /**
         * This is set when the search object is built, so the elapsed time in the diagnostics
         * counts from construction, not from the first solve.
         */
        private final long startedNanos = System.nanoTime();
        private final long cacheHitsBeforeSearch;
        private final FineCspArena arena;
        private final FineCspSolver solver;
        private final FineStaticGeometryDomains geometryDomains;
        private final FinePairNogoodEndpointGuard pairNogoodEndpointGuard;
        private final FineCoveragePrefixMemo coverageMemo;
        private int[] coverageFailureCandidates;
        private final int[] rankingPrefixCandidates;
        private final LocalPlaceEnvelope.PlacedEnvelope[] rankingPrefixEnvelopes;
        private final int[] exactPlacementCandidates;
        private final C3Placement[] exactPlacements;
        private int rankingPrefixDepth;
        private long rankingPrefixBuilds;
        private C3BandPlacement pendingResult;
        private int[] winningCandidates;
        private PlanningException lastExactFailure;
        private String lastFailure = "none";
        private boolean coverageFailureWasLast;

        /**
         * This only works while an accepted solution is pending. Every resume and reset clears
         * winningCandidates and pendingResult, so evidence can never describe a vector that was
         * already given up.
         */
        private TraderCombinationSelectionEvidence selectionEvidence(int targetCount) {
            if (winningCandidates == null || pendingResult == null) {
                throw new IllegalStateException("fine CSP has no selection evidence");
            }
            ArrayList<String> templateIds = new ArrayList<>(traderOrdinals.size());
            ArrayList<Integer> sizes = new ArrayList<>(traderOrdinals.size());
            long combinationIndex = 0L;
            long combinationSpace = 0L;
            for (int traderIndex = 0; traderIndex < traderOrdinals.size(); traderIndex++) {
                int ordinal = traderOrdinals.get(traderIndex);
                int candidate = winningCandidates[depthByOrdinal[ordinal]];
                int[] order = traderCandidateOrders[traderIndex];
                int position = indexOf(order, candidate);
                if (position < 0) {
                    throw new IllegalStateException("C3 fine CSP trader escaped its canonical order");
                }
                // This is a mixed-radix index over each trader's canonical order. With order
                // lengths 3 and 4 and positions 2 and 1, the index is 2 * 4 + 1 = 9. The exact
                // arithmetic throws ArithmeticException instead of wrapping.
                combinationIndex = Math.addExact(Math.multiplyExact(combinationIndex, order.length),
                        position);
                // This is the sum of the order lengths (3 + 4 = 7), not their product.
                combinationSpace = Math.addExact(combinationSpace, order.length);
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = catalog.template(ordinal);
                templateIds.add(exactTraderCandidateId(input, template,
                        new RegionalSettlementPlan.Point(authority.x(candidate), authority.z(candidate))));
                sizes.add(order.length);
            }
            // The reported rank is one-based, so index 9 becomes rank 10.
            long combinationRank = Math.addExact(combinationIndex, 1L);
            // Only cache hits made since this search started are counted.
            long cacheHits = placements.cacheHits() - cacheHitsBeforeSearch;
            TraderCombinationSearchDiagnostics diagnostics = new TraderCombinationSearchDiagnostics(List.of(),
                    traderOrdinals.size(), sizes, combinationSpace, 0L, 0L, possibleTraderCombinations,
                    possibleTraderCombinations, 0L, combinationRank, cacheHits, false, true, false,
                    System.nanoTime() - startedNanos, -1L, "none");
            return new TraderCombinationSelectionEvidence(input.worldSeed(), input.zone(), targetCount,
                    traderOrdinals.size(), templateIds,
                    C3TraderCombinationSearch.selectionFingerprint(templateIds), diagnostics);
        }

        /**
         * This is a linear scan that returns the first match, or -1 when the candidate is not in
         * the order.
         */
        private static int indexOf(int[] order, int candidate) {
            for (int index = 0; index < order.length; index++) {
                if (order[index] == candidate) {
                    return index;
                }
            }
            return -1;
        }

        private PlanningException exhaustedFailure() {
            String message = "C3_FINE_CSP_EXHAUSTED:seed=" + input.worldSeed() + ";zone="
                    + input.zone().serializedName() + ";detail=" + lastFailure + ";rank_heap_work="
                    + placements.fineNonTraderWorkBudget().work() + ";csp_work=" + arena.work()
                    + ";shell_loads=" + arena.shellLoads() + ";candidate_pops=" + arena.candidatePops()
                    + ";backjumps=" + solver.backjumps() + ";prefix_builds=" + rankingPrefixBuilds
                    + ";arena_retained_bytes=" + arena.modeledBytes() + ";arena_peak_bytes="
                    + arena.maximumModeledPeakBytes() + ";arena_byte_cap="
                    + arena.maximumModeledBytes();
            // If no exact placement failure was recorded, the result falls back to envelope
            // certification with -1 as the unserved distance. Otherwise it keeps that failure's
            // code and measurements and appends its message.
            if (lastExactFailure == null) {
                return new PlanningException(FailureCode.LOCAL_ENVELOPE_CERTIFICATION, -1, message);
            }
            return new PlanningException(lastExactFailure.code(),
                    lastExactFailure.maximumUnservedDistanceBlocks(),
                    lastExactFailure.farthestUnservedPoint().orElse(null),
                    lastExactFailure.usableAreaBlocks(),
                    message + ";last_exact_failure=" + lastExactFailure.getMessage());
        }

        private void resumeUnaryOrdinal(int ordinal) {
            int decisionDepth = decisionDepth(ordinal);
            // The pending solution can only be resumed if it reaches the ordinal's depth. The
            // resume has an empty conflict mask because a unary restriction depends on no earlier
            // choice. In every other case the whole search is reset.
            if (solver.hasPendingSolution() && decisionDepth < solver.solutionLength()) {
                solver.resumeAfterMonotoneConstraint(decisionDepth, FineCspForwardCheck.wipedOut(0L));
                pendingResult = null;
                winningCandidates = null;
                return;
            }
            hardReset();
        }

        private void recordRoutePairNogood(int firstOrdinal, RegionalSettlementPlan.Point firstPoint,
                int secondOrdinal, RegionalSettlementPlan.Point secondPoint) {
            // When the guard is absent or disabled, nothing is recorded and the points are not
            // even null-checked.
            if (pairNogoodEndpointGuard == null || !pairNogoodEndpointGuard.enabled()) {
                return;
            }
            Objects.requireNonNull(firstPoint, "first fine route-nogood point");
            Objects.requireNonNull(secondPoint, "second fine route-nogood point");
            // Any mismatch poisons the guard instead of recording a pair. This covers a missing or
            // resized pending solution, out-of-range ordinals or depths, an arena selection that
            // differs from the winning vector, an unsupported candidate, or a point that differs
            // from the candidate's coordinates.
            if (winningCandidates == null || pendingResult == null || !solver.hasPendingSolution()
                    || solver.solutionLength() != winningCandidates.length) {
                pairNogoodEndpointGuard.poison();
                return;
            }
            if (firstOrdinal < 0 || firstOrdinal >= depthByOrdinal.length || secondOrdinal < 0
                    || secondOrdinal >= depthByOrdinal.length) {
                pairNogoodEndpointGuard.poison();
                return;
            }
            int firstDepth = decisionDepth(firstOrdinal);
            int secondDepth = decisionDepth(secondOrdinal);
            if (firstDepth >= winningCandidates.length || secondDepth >= winningCandidates.length) {
                pairNogoodEndpointGuard.poison();
                return;
            }
            int firstCandidate = winningCandidates[firstDepth];
            int secondCandidate = winningCandidates[secondDepth];
            if (firstCandidate < 0 || secondCandidate < 0
                    || firstCandidate >= authority.candidateCount()
                    || secondCandidate >= authority.candidateCount()
                    || arena.selectedCandidates[firstDepth] != firstCandidate
                    || arena.selectedCandidates[secondDepth] != secondCandidate
                    || !authority.supports(firstOrdinal, firstCandidate)
                    || !authority.supports(secondOrdinal, secondCandidate)
                    || authority.x(firstCandidate) != firstPoint.x()
                    || authority.z(firstCandidate) != firstPoint.z()
                    || authority.x(secondCandidate) != secondPoint.x()
                    || authority.z(secondCandidate) != secondPoint.z()) {
                pairNogoodEndpointGuard.poison();
                return;
            }
            pairNogoodEndpointGuard.recordPair(firstDepth, firstCandidate, secondDepth,
                    secondCandidate, arena);
        }

        private void resumeAfterRouteLearning(int firstOrdinal, int secondOrdinal, boolean routeCheck) {
            // Without a pending solution there is nothing to resume from, so the search restarts
            // from scratch.
            if (!solver.hasPendingSolution()) {
                hardReset();
                return;
            }
            int invalidDepth = -1;
            long conflictMask = 0L;
            // A route check scans every selected pair for the earliest invalid one. Otherwise the
            // named pair is the conflict: the deeper depth is invalidated and the shallower depth
            // is its cause. Depths 2 and 5 give invalidDepth 5 and mask 1 << 2 = 4.
            if (routeCheck) {
                int solutionLength = solver.solutionLength();
                int[] selectedCandidates = arena.selectedCandidates;
                FineCspWorkCharger charger = placements.fineNonTraderWorkBudget()::recordCspWork;
                FineCspResumeCause cause = earliestInvalidSelectedPair(solutionLength,
                        (leftDepth, rightDepth) -> {
                            int leftCandidate = selectedCandidates[leftDepth];
                            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template =
                                    catalog.template(ordinalByDepth[leftDepth]);
                            int rightCandidate = selectedCandidates[rightDepth];
                            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate rightTemplate =
                                    catalog.template(ordinalByDepth[rightDepth]);
                            return placements.routePairAllowedPure(template, authority.x(leftCandidate),
                                    authority.z(leftCandidate), rightTemplate,
                                    authority.x(rightCandidate), authority.z(rightCandidate), charger);
                        }, charger);
                if (cause != null) {
                    invalidDepth = cause.affectedDepth();
                    conflictMask = cause.conflictMask();
                }
            } else {
                int firstDepth = decisionDepth(firstOrdinal);
                int secondDepth = decisionDepth(secondOrdinal);
                invalidDepth = Math.max(firstDepth, secondDepth);
                conflictMask = 1L << Math.min(firstDepth, secondDepth);
            }
            // Callers must only ask for route learning when the selected vector is known to be
            // invalid. A route scan that finds no invalid pair is treated as a broken state.
            if (invalidDepth < 0) {
                throw new IllegalStateException(
                        "C3 fine route learning did not invalidate its selected vector");
            }
            solver.resumeAfterMonotoneConstraint(invalidDepth, FineCspForwardCheck.wipedOut(conflictMask));
            pendingResult = null;
            winningCandidates = null;
        }

        private int decisionDepth(int ordinal) {
            if (ordinal < 0 || ordinal >= depthByOrdinal.length) {
                throw new IllegalArgumentException("C3 fine CSP ordinal escaped its target prefix");
            }
            return depthByOrdinal[ordinal];
        }

        /**
         * This clears every piece of per-search state, including the ranking prefix, the exact
         * placements, the branch distance memo and the failure bookkeeping. The coverage memo is
         * only reset when coverage failure tracking was allocated.
         */
        private void hardReset() {
            solver.hardReset();
            if (geometryDomains != null) {
                geometryDomains.reset();
            }
            Arrays.fill(rankingPrefixCandidates, -1);
            Arrays.fill(rankingPrefixEnvelopes, null);
            rankingPrefixDepth = 0;
            Arrays.fill(exactPlacementCandidates, -1);
            Arrays.fill(exactPlacements, null);
            placements.resetFineBranchDistanceMemo();
            pendingResult = null;
            winningCandidates = null;
            lastExactFailure = null;
            lastFailure = "none";
            coverageFailureWasLast = false;
            if (coverageFailureCandidates != null) {
                coverageMemo.resetRevisions();
                Arrays.fill(coverageFailureCandidates, -1);
            }
        }

        /**
         * This pins the band to exactly the accepted count. The pending result is kept, but its
         * size and the solver's solution length must both equal that count. Only the failure
         * bookkeeping is cleared.
         */
        private void freezeAcceptedTarget(int activeMinimumTargetCount) {
            if (activeMinimumTargetCount < minimumTargetCount || activeMinimumTargetCount > maximumTargetCount
                    || pendingResult == null || !solver.hasPendingSolution()
                    || pendingResult.ordered().size() != activeMinimumTargetCount
                    || solver.solutionLength() != activeMinimumTargetCount) {
                throw new IllegalStateException("C3 fine target freeze requires its pending accepted prefix");
            }
            this.activeMinimumTargetCount = activeMinimumTargetCount;
            this.activeMaximumTargetCount = activeMinimumTargetCount;
            lastExactFailure = null;
            lastFailure = "none";
            coverageFailureWasLast = false;
            if (coverageFailureCandidates != null) {
                coverageMemo.resetRevisions();
                Arrays.fill(coverageFailureCandidates, -1);
            }
        }

        private boolean matchesBand(int minimumCount, int maximumCount) {
            return activeMinimumTargetCount == minimumCount
                    && activeMaximumTargetCount == maximumCount;
        }
    }

    /** Charges and reports a forward-domain-only proof when the flags allow it and no relevant pair scope remains. */
    static boolean fineForwardDomainOnlyProof(boolean forwardPruning, boolean routePairRelevant,
            boolean pairStatisticsMode, boolean selectedConflict, int continuations,
            FinePairNogoodEndpointGuard guard, int conflictDepth, int pairScopeDepth,
            FineCspWorkCharger charger) {
        // The work is charged only when the proof is accepted, at one unit. When continuations is
        // zero the guard is never consulted and may be null.
        Objects.requireNonNull(charger, "fine forward-domain proof work");
        if (conflictDepth < 0 || pairScopeDepth < 0 || pairScopeDepth > conflictDepth || continuations < 0) {
            throw new IllegalArgumentException("fine forward-domain proof escaped its authority");
        }
        // The proof is refused in these cases: forward pruning is off, a relevant route pair
        // exists outside pair-statistics mode, there is no selected conflict, or continuations
        // remain while the guard still sees a relevant scope.
        if (!forwardPruning || (routePairRelevant && !pairStatisticsMode) || !selectedConflict
                || (continuations != 0
                        && (guard == null || !guard.noRelevantScope(conflictDepth, pairScopeDepth)))) {
            return false;
        }
        charger.reserve(1L, "forward_domain_only_proof");
        return true;
    }

    /** Per-depth memo of empty geometry groups, replayed while the selected prefix that caused them is unchanged. */
    static final class FineGeometryEmptyGroupMemo {
        private static final long MODELED_BASE_BYTES = 512L;
        private final int depthCount;
        private final int groupCapacity;
        private final int wordsPerDepth;
        private final long[] prefixRevisions;
        private final long[] conflictMasks;
        private final long[] publishedGroups;
        private final int[] cachedPublishedWordIndexes;
        private final long[] cachedPublishedWords;

        /**
         * The whole allocation is charged before the arrays exist. With 4 depths and 100 groups
         * there are 400 entries and 2 words per depth, so the charge is 2 * 400 + 8 + 2 * 4 = 816
         * units.
         */
        FineGeometryEmptyGroupMemo(int depthCount, int groupCapacity, FineCspWorkCharger charger) {
            if (depthCount < 1 || depthCount > 62 || groupCapacity < 1) {
                throw new IllegalArgumentException("invalid fine geometry empty-group authority");
            }
            Objects.requireNonNull(charger, "fine geometry empty-group work");
            int entries = Math.multiplyExact(depthCount, groupCapacity);
            // This gives the number of 64-bit words needed per depth, rounded up. For example, 100
            // groups need (100 + 63) >>> 6 = 2 words.
            int wordsPerDepth = Math.addExact(groupCapacity, 63) >>> 6;
            int wordEntries = Math.multiplyExact(depthCount, wordsPerDepth);
            long units = Math.addExact(Math.addExact(Math.multiplyExact(2L, entries), wordEntries),
                    Math.multiplyExact(2L, depthCount));
            charger.reserve(units, "geometry_empty_group_allocation");
            this.depthCount = depthCount;
            this.groupCapacity = groupCapacity;
            this.wordsPerDepth = wordsPerDepth;
            this.prefixRevisions = new long[entries];
            this.conflictMasks = new long[entries];
            this.publishedGroups = new long[wordEntries];
            this.cachedPublishedWordIndexes = new int[depthCount];
            this.cachedPublishedWords = new long[depthCount];
            // A cached word index of -1 means that no published word is cached yet for that depth.
            Arrays.fill(cachedPublishedWordIndexes, -1);
        }

        boolean replay(int depth, int group, FineCspArena arena, int[] selectedCandidates,
                int currentDepth, FineCspWorkCharger charger) {
            Objects.requireNonNull(arena, "fine geometry empty-group arena");
            Objects.requireNonNull(charger, "fine geometry empty-group replay work");
            int entry = entry(depth, group);
            int wordIndex = group >>> 6;
            long groupWord;
            // Each depth caches the last published word it read. Looking up further groups in the
            // same word therefore costs no index-word charge.
            if (cachedPublishedWordIndexes[depth] == wordIndex) {
                groupWord = cachedPublishedWords[depth];
            } else {
                charger.reserve(1L, "geometry_empty_group_index_word");
                int wordEntry = wordEntry(depth, wordIndex);
                groupWord = publishedGroups[wordEntry];
                cachedPublishedWords[depth] = groupWord;
                cachedPublishedWordIndexes[depth] = wordIndex;
            }
            if ((groupWord & (1L << (group & 63))) == 0L) {
                return false;
            }
            charger.reserve(1L, "geometry_empty_group_probe");
            long revision = prefixRevisions[entry];
            // A zero revision is never accepted as a proof.
            if (revision == 0L) {
                return false;
            }
            long conflictMask = conflictMasks[entry];
            if (conflictMask <= 0L) {
                throw new IllegalStateException("fine geometry empty-group proof has no conflict cause");
            }
            // The conflict depth is one past the highest set bit: mask 0b101 gives 3. The proof is
            // replayed only if that prefix is already selected and its revision is unchanged.
            int conflictDepth = 64 - Long.numberOfLeadingZeros(conflictMask);
            if (conflictDepth > currentDepth
                    || arena.selectedPrefixRevision(selectedCandidates, conflictDepth) != revision) {
                return false;
            }
            arena.addConflict(depth, conflictMask);
            return true;
        }

        /**
         * Unlike replay, this indexes the arrays directly without range checks, so callers must
         * pass a depth and group inside the memo's capacity. It also reads the single-depth form
         * written by publishProductionGroup.
         */
        boolean replayPublishedProductionGroup(int depth, int group, FineCspArena arena,
                int[] selectedCandidates, int currentDepth, FineCspWorkCharger charger) {
            int wordIndex = group >>> 6;
            long groupWord;
            if (cachedPublishedWordIndexes[depth] == wordIndex) {
                groupWord = cachedPublishedWords[depth];
            } else {
                charger.reserve(1L, "geometry_empty_group_index_word");
                int wordEntry = depth * wordsPerDepth + wordIndex;
                groupWord = publishedGroups[wordEntry];
                cachedPublishedWords[depth] = groupWord;
                cachedPublishedWordIndexes[depth] = wordIndex;
            }
            if ((groupWord & (1L << (group & 63))) == 0L) {
                return false;
            }
            charger.reserve(1L, "geometry_empty_group_probe");
            int entry = depth * groupCapacity + group;
            long revision = prefixRevisions[entry];
            if (revision == 0L) {
                return false;
            }
            long conflictMask = conflictMasks[entry];
            // A negative revision is the single-depth form. Its low 32 bits hold the candidate
            // that must still be selected at the mask's only depth.
            if (revision < 0L) {
                if (selectedCandidates[Long.numberOfTrailingZeros(conflictMask)] != (int) revision) {
                    return false;
                }
            } else if (arena.selectedPrefixRevision(selectedCandidates,
                    64 - Long.numberOfLeadingZeros(conflictMask)) != revision) {
                return false;
            }
            arena.addConflict(depth, conflictMask);
            return true;
        }

        void publishProductionGroup(int depth, int group, long conflictMask,
                FineCspArena arena, int[] selectedCandidates, FineCspWorkCharger charger) {
            int entry = depth * groupCapacity + group;
            long revision;
            // A single-depth conflict stores the selected candidate with the sign bit set instead of a prefix revision.
            if ((conflictMask & (conflictMask - 1L)) == 0L) {
                revision = 0x8000_0000_0000_0000L
                        | Integer.toUnsignedLong(
                                selectedCandidates[Long.numberOfTrailingZeros(conflictMask)]);
            } else {
                revision = arena.selectedPrefixRevision(selectedCandidates,
                        64 - Long.numberOfLeadingZeros(conflictMask));
            }
            int wordIndex = group >>> 6;
            int wordEntry = depth * wordsPerDepth + wordIndex;
            long groupBit = 1L << (group & 63);
            boolean newGroup = (publishedGroups[wordEntry] & groupBit) == 0L;
            // A new group costs one extra unit because its published word is also written.
            charger.reserve(newGroup ? 3L : 2L, "geometry_empty_group_publish");
            conflictMasks[entry] = conflictMask;
            prefixRevisions[entry] = revision;
            if (newGroup) {
                long newWord = publishedGroups[wordEntry] | groupBit;
                publishedGroups[wordEntry] = newWord;
                // The cached word is kept equal to the stored word, or later replays would miss
                // the new group.
                if (cachedPublishedWordIndexes[depth] == wordIndex) {
                    cachedPublishedWords[depth] = newWord;
                }
            }
        }

        void publish(int depth, int group, long conflictMask, FineCspArena arena,
                int[] selectedCandidates, int currentDepth, FineCspWorkCharger charger) {
            // The conflict may only name depths below the published depth. For depth 3 the mask
            // must be within 1..7, so depth 0 can never publish.
            if (conflictMask <= 0L || (conflictMask & ~((1L << depth) - 1L)) != 0L) {
                throw new IllegalArgumentException("fine geometry empty-group conflict escaped earlier depths");
            }
            int prefixDepth = 64 - Long.numberOfLeadingZeros(conflictMask);
            // The prefix that caused the conflict must already be selected; otherwise its revision
            // would describe choices not yet made.
            if (prefixDepth > currentDepth) {
                throw new IllegalArgumentException("fine geometry empty-group prefix escaped selected depth");
            }
            int entry = entry(depth, group);
            long revision = arena.selectedPrefixRevision(selectedCandidates, prefixDepth);
            int wordIndex = group >>> 6;
            int wordEntry = wordEntry(depth, wordIndex);
            long groupBit = 1L << (group & 63);
            boolean newGroup = (publishedGroups[wordEntry] & groupBit) == 0L;
            charger.reserve(newGroup ? 3L : 2L, "geometry_empty_group_publish");
            conflictMasks[entry] = conflictMask;
            prefixRevisions[entry] = revision;
            if (newGroup) {
                long newWord = publishedGroups[wordEntry] | groupBit;
                publishedGroups[wordEntry] = newWord;
                if (cachedPublishedWordIndexes[depth] == wordIndex) {
                    cachedPublishedWords[depth] = newWord;
                }
            }
        }

        private int entry(int depth, int group) {
            if (depth < 0 || depth >= depthCount || group < 0 || group >= groupCapacity) {
                throw new IllegalArgumentException("fine geometry empty-group index escaped its authority");
            }
            return Math.addExact(Math.multiplyExact(depth, groupCapacity), group);
        }

        private int wordEntry(int depth, int wordIndex) {
            if (depth < 0 || depth >= depthCount || wordIndex < 0 || wordIndex >= wordsPerDepth) {
                throw new IllegalArgumentException("fine geometry empty-group word escaped its authority");
            }
            return Math.addExact(Math.multiplyExact(depth, wordsPerDepth), wordIndex);
        }

        /**
         * This uses the same dimension limits as the constructor, so any memo that can be built
         * also has a modeled size.
         */
        static long modeledBytes(int depthCount, int groupCapacity) {
            if (depthCount < 1 || depthCount > 62 || groupCapacity < 1) {
                throw new IllegalArgumentException("invalid fine geometry empty-group modeled authority");
            }
            int entries = Math.multiplyExact(depthCount, groupCapacity);
            // Base bytes, the revision and conflict arrays, the published-group words and the per-depth word cache.
            int wordEntries = Math.multiplyExact(depthCount,
                    Math.addExact(groupCapacity, 63) >>> 6);
            long total = MODELED_BASE_BYTES;
            total = Math.addExact(total, Math.multiplyExact(2L,
                    FinePrimaryDistanceCache.primitiveArrayBytes(entries, 8)));
            total = Math.addExact(total, FinePrimaryDistanceCache.primitiveArrayBytes(wordEntries, 8));
            total = Math.addExact(total, FinePrimaryDistanceCache.primitiveArrayBytes(depthCount, 4));
            return Math.addExact(total, FinePrimaryDistanceCache.primitiveArrayBytes(depthCount, 8));
        }
    }

}
