package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    record FineCspShellCursor(int shellIndex, int skippedShells, int stagedCount) {
        FineCspShellCursor(int shellIndex, int skippedShells) {
            this(shellIndex, skippedShells, -1);
        }

        FineCspShellCursor {
            // A shellIndex of -1 marks an exhausted shell. Such a cursor may only carry the
            // unstaged count -1, so an exhausted cursor can never claim staged rows. skippedShells
            // counts the groups or positions passed over before the cursor stopped.
            if (shellIndex < -1 || skippedShells < 0 || stagedCount < -1 || shellIndex < 0 && stagedCount >= 0) {
                throw new IllegalArgumentException("invalid C3 fine physical-shell cursor");
            }
        }
    }
    interface FineCspShellStage {
        void append(int rawStart, int rowCount, int startAttemptSerial);
        int size();
        int candidate(int index);
        void rank(int index, int ceilingRankingKey, long tieBreakKey);
    }

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long work, String component);
    }
    /**
     * An accepted check always carries an empty mask, and a rejected one carries a non-negative
     * mask. Acceptances share a single instance.
     */
    record FineCspValueCheck(boolean accepted, long conflictMask) {
        private static final FineCspValueCheck ACCEPTED =
                new FineCspValueCheck(true, 0L);

        FineCspValueCheck {
            if (conflictMask < 0L) {
                throw new IllegalArgumentException("negative C3 fine CSP value conflict");
            }
            if (accepted && conflictMask != 0L) {
                throw new IllegalArgumentException(
                        "accepted C3 fine CSP value cannot carry a conflict");
            }
        }

        static FineCspValueCheck acceptedValue() {
            return ACCEPTED;
        }

        static FineCspValueCheck rejected(long conflictMask) {
            return new FineCspValueCheck(false, conflictMask);
        }
    }
    interface FineSparseCoverageAuthority {
        List<UsableCell> coverageCells();
        LocalPlaceEnvelope envelopeAtDepth(int depth);
        int candidateX(int candidate);
        int candidateZ(int candidate);
        void requireExactPlacement(int[] candidates, int targetCount);
        long selectedPrefixRevision(int[] selectedCandidates, int selectedCount);
    }
    /**
     * The ordered list is copied. A complete band holds between 7 and 15 placements inclusive.
     */
    private record C3BandPlacement(List<C3Placement> ordered, C3Coverage coverage) {
        private C3BandPlacement {
            ordered = List.copyOf(ordered);
            Objects.requireNonNull(coverage, "C3 band coverage");
            if (ordered.size() < 7 || ordered.size() > 15) {
                throw new IllegalArgumentException("invalid complete C3 band placement");
            }
        }
    }
    private static final class FineCspProductionSearch implements FineSparseCoverageAuthority {
        private final ZoneGrid input;
        private final List<UsableCell> coverageCells;
        private final C3LocalPlaceCatalog catalog;
        private final PlacementContext placements;
        private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
        private int activeMaximumTargetCount;
        private final int[][] traderCandidateOrders;
        private final int[] ordinalByDepth;
        private final int[] traderIndexByDepth;
        private final FineCspArena arena;
        private final FineCspSolver solver;
        private final FineStaticGeometryDomains geometryDomains;
        private final FineGeometryEmptyGroupMemo geometryEmptyGroups;
        private final FineStagedGroupSink stagedGroupSink = new FineStagedGroupSink();
        private int[] coverageFailureCandidates;
        private final LocalPlaceEnvelope.PlacedEnvelope[] rankingPrefixEnvelopes;
        private final long[] stagedReachabilityKeys;
        private C3BandPlacement pendingResult;
        private int[] winningCandidates;
        private PlanningException lastExactFailure;
        private String lastFailure = "none";
        private boolean coverageFailureWasLast;

        /**
         * Finds the first supported shell at or after start and stages its rows into output,
         * already ranked. For trader depths a shell is one position of the fixed candidate order
         * and stages at most one row. For other depths a shell is a physical distance group of the
         * primary directory.
         */
        private FineCspShellCursor stageNextSupportedShellAfterGeometryPreparation(int depth, int start,
                int[] selected, int count, int secondaryGroupLimit, FineCspShellStage output,
                FineCspWorkCharger work, boolean traderShell) {
            int reachabilityGeneration = placements.routeReachabilityGeneration();
            int componentLabel = selectedReachabilityComponentLabel(selected, count,
                    reachabilityGeneration);
            boolean reachabilityFiltered = componentLabel >= 0;
            int skipped = 0;
            int fixedOrdinal = traderIndexByDepth[depth];
            if (fixedOrdinal >= 0) {
                int[] candidates = traderCandidateOrders[fixedOrdinal];
                for (int position = start; position < candidates.length; position++) {
                    int candidate = candidates[position];
                    if (reachabilityFiltered
                            && !placements.fineReachabilityComponentOrUnknown(catalog.template(
                            ordinalByDepth[depth]), candidate, reachabilityGeneration,
                            componentLabel)) {
                        // A candidate outside the prefix's reachability component is charged to
                        // depth zero and skipped.
                        arena.addConflict(depth, 1L);
                        skipped = Math.incrementExact(skipped);
                        continue;
                    }
                    // Trader shells take their conflict from the static geometry domains.
                    // Non-trader shells check pairwise against the selected prefix.
                    long conflictMask = traderShell
                            ? geometryDomains.conflictCauseForTraderStage(depth, candidate, work)
                            : fineGeometryConflictMask(depth, candidate, selected, count, work);
                    if (conflictMask == 0L) {
                        output.append(position, 1, candidate);
                        // A single staged row needs no ranking key, so it gets rank 0 and tie 0.
                        output.rank(0, 0, 0L);
                        if (reachabilityFiltered) {
                            // The reachability key is recorded only when rows were staged through
                            // the filter, so it matches the staged rows.
                            stagedReachabilityKeys[depth] = reachabilityComponentKey(
                                    reachabilityGeneration, componentLabel);
                        }
                        return new FineCspShellCursor(position, skipped, 1);
                    }
                    arena.addConflict(depth, conflictMask);
                    skipped = Math.incrementExact(skipped);
                }
                return new FineCspShellCursor(-1, skipped);
            }

            int ordinal = ordinalByDepth[depth];
            FineNonTraderWorkBudget budget = placements.fineNonTraderWorkBudget();
            FinePrimaryDistanceDirectory directory = placements.finePrimaryDistanceCache()
                    .directory(authority, ordinal, catalog.coarseAnchor(ordinal), budget);
            // A missing directory is thrown as a performance blocker instead of being treated as
            // an empty shell. Otherwise the depth would look unsatisfiable.
            if (directory == null) {
                throw FineCspArena.performanceBlocker("persistent_directory_preflight",
                        arena.work(), 64000000L, ";ordinal=" + ordinal
                                + ";modeled_bytes=uncacheable");
            }
            int physicalGroup = start;
            while (true) {
                long preparedGroup = directory.prepareGroupForProductionVisitAndReplay(physicalGroup,
                        secondaryGroupLimit, budget, geometryEmptyGroups, depth, arena, selected,
                        count, work);
                // The low 32 bits hold the row count. -2L truncates to -2, which means skip this
                // group. Any other negative low word ends the shell. For example, -1L gives -1 and
                // returns an exhausted cursor.
                int rowCount = (int) preparedGroup;
                if (rowCount < 0) {
                    // -2 skips this group; any other negative result ends the shell
                    if (preparedGroup == -2L) {
                        skipped = Math.incrementExact(skipped);
                        physicalGroup = Math.incrementExact(physicalGroup);
                        continue;
                    }
                    return new FineCspShellCursor(-1, skipped);
                }
                int visited;
                long scannedTruthMask;
                // A non-negative row count with a negative whole value means the upper word is
                // negative. That selects the already-prepared visit paths instead of a fresh
                // visit.
                if (preparedGroup < 0L) {
                    stagedGroupSink.begin(depth, physicalGroup, rowCount, selected, count,
                            traderShell, output, work);
                    try {
                        visited = reachabilityFiltered
                                ? directory.visitPreparedComponentProductionGroup(physicalGroup,
                                rowCount, budget, placements.fineReachabilityLabels,
                                reachabilityGeneration, componentLabel, stagedGroupSink)
                                : directory.visitPreparedPublishedRawProductionGroup(physicalGroup,
                                rowCount, budget, stagedGroupSink);
                        scannedTruthMask = stagedGroupSink.finish();
                    } catch (RuntimeException failure) {
                        stagedGroupSink.abort();
                        throw failure;
                    }
                } else if (reachabilityFiltered) {
                    stagedGroupSink.begin(depth, physicalGroup, rowCount, selected, count,
                            traderShell, output, work);
                    try {
                        visited = directory.visitPreparedComponentProductionGroup(physicalGroup,
                                rowCount, budget, placements.fineReachabilityLabels,
                                reachabilityGeneration, componentLabel, stagedGroupSink);
                        scannedTruthMask = stagedGroupSink.finish();
                    } catch (RuntimeException failure) {
                        stagedGroupSink.abort();
                        throw failure;
                    }
                } else {
                    stagedGroupSink.begin(depth, physicalGroup, rowCount, selected, count,
                            traderShell, output, work);
                    try {
                        // A non-negative prepared value carries an extra int in its upper 32 bits,
                        // and it is passed on unchanged to the fresh visit.
                        visited = directory.visitFreshProductionGroup(physicalGroup, rowCount,
                                (int) (preparedGroup >> Integer.SIZE), budget, stagedGroupSink);
                        scannedTruthMask = stagedGroupSink.finish();
                    } catch (RuntimeException failure) {
                        stagedGroupSink.abort();
                        throw failure;
                    }
                }
                // The visit may report at most rowCount rows. Anything outside 0..rowCount is an
                // internal error.
                if (visited < 0 || visited > rowCount) {
                    throw new IllegalStateException("invalid C3 fine primary-group visit");
                }
                // Rows dropped by the reachability filter are charged to bit 0 (1L), the bit of
                // depth zero. The component label comes from the depth-zero candidate.
                if (reachabilityFiltered && visited < rowCount) {
                    arena.addConflict(depth, 1L);
                }
                if (output.size() != 0) {
                    int staged = output.size();
                    if (staged == 1) {
                        output.rank(0, 0, 0L);
                        if (reachabilityFiltered) {
                            stagedReachabilityKeys[depth] = reachabilityComponentKey(
                                    reachabilityGeneration, componentLabel);
                        }
                        return new FineCspShellCursor(physicalGroup, skipped, staged);
                    }
                    // Several staged rows are ranked by the ceiling of their distance to the
                    // nearest placed envelope, with the tie key breaking equal ranks.
                    FineBranchDistanceMemo rankingMemo = prepareRankingPrefix(selected, count);
                    for (int index = 0; index < staged; index++) {
                        int candidate = output.candidate(index);
                        int x = authority.x(candidate);
                        int z = authority.z(candidate);
                        long squaredDistance;
                        // Without a memo, every candidate scans all count prefix envelopes, and
                        // that cost is recorded per candidate.
                        if (rankingMemo == null) {
                            budget.recordGroupRankingKeyEvaluations(count);
                            squaredDistance = c3SquaredDistanceToNearestEnvelope(x, z,
                                    rankingPrefixEnvelopes, count);
                        } else {
                            squaredDistance = rankingMemo.nearestSquaredForGroupKey(candidate, x, z, budget);
                        }
                        output.rank(index, ceilDistance(squaredDistance), tie(input, x, z, ordinal));
                    }
                    if (reachabilityFiltered) {
                        stagedReachabilityKeys[depth] = reachabilityComponentKey(
                                reachabilityGeneration, componentLabel);
                    }
                    return new FineCspShellCursor(physicalGroup, skipped, staged);
                }
                // Only unfiltered scans are published, because a filtered group may be empty
                // because of reachability and not because of geometry alone.
                if (!reachabilityFiltered && geometryEmptyGroups != null) {
                    geometryEmptyGroups.publishProductionGroup(depth, physicalGroup, scannedTruthMask,
                            arena, selected, work);
                }
                // Skips go through incrementExact, so overflow throws instead of wrapping to a
                // negative group.
                skipped = Math.incrementExact(skipped);
                physicalGroup = Math.incrementExact(physicalGroup);
            }
        }
        /**
         * Returns the first group at or after group that has at least one supported candidate,
         * without staging anything. A trader depth returns the first supported position instead.
         */
        private FineCspShellCursor nextSupportedShell(int depth, int group, int[] selected, int count,
                int secondaryGroupLimit, FineCspWorkCharger work) {
            // The prefix must be prepared before conflictCause is used. If preparation is
            // unavailable, the pairwise geometry check is used instead.
            boolean geometryDomainsReady = geometryDomains != null
                    && geometryDomains.preparePrefix(selected, count,
                    arena.selectedPrefixRevision(selected, count), work);
            int reachabilityGeneration = placements.routeReachabilityGeneration();
            int componentLabel = selectedReachabilityComponentLabel(selected, count,
                    reachabilityGeneration);
            boolean reachabilityFiltered = componentLabel >= 0;
            int skipped = 0;
            int fixedOrdinal = traderIndexByDepth[depth];
            if (fixedOrdinal >= 0) {
                int[] candidates = traderCandidateOrders[fixedOrdinal];
                for (int position = group; position < candidates.length; position++) {
                    int candidate = candidates[position];
                    if (reachabilityFiltered
                            && !placements.fineReachabilityComponentOrUnknown(catalog.template(
                            ordinalByDepth[depth]), candidate, reachabilityGeneration,
                            componentLabel)) {
                        arena.addConflict(depth, 1L);
                        skipped = Math.incrementExact(skipped);
                        continue;
                    }
                    long conflictMask = geometryDomainsReady
                            ? geometryDomainConflict(depth, candidate, work)
                            : fineGeometryConflictMask(depth, candidate, selected, count, work);
                    if (conflictMask == 0L) {
                        return new FineCspShellCursor(position, skipped);
                    }
                    arena.addConflict(depth, conflictMask);
                    skipped = Math.incrementExact(skipped);
                }
                return new FineCspShellCursor(-1, skipped);
            }
            int ordinal = ordinalByDepth[depth];
            FineNonTraderWorkBudget budget = placements.fineNonTraderWorkBudget();
            FinePrimaryDistanceDirectory directory = placements.finePrimaryDistanceCache()
                    .directory(authority, ordinal, catalog.coarseAnchor(ordinal), budget);
            if (directory == null) {
                throw FineCspArena.performanceBlocker("persistent_directory_preflight",
                        arena.work(), 64000000L, ";ordinal=" + ordinal
                                + ";modeled_bytes=uncacheable");
            }
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = catalog.template(ordinal);
            while (true) {
                int rowCount = directory.groupSize(group, budget);
                if (rowCount < 0) {
                    return new FineCspShellCursor(-1, skipped);
                }
                // A group larger than the limit breaks the row bound that callers size their
                // buffers by.
                if (rowCount > secondaryGroupLimit) {
                    throw new IllegalStateException(
                            "C3 fine primary shell exceeds its proven row bound");
                }
                // A group already memoized as empty for this prefix is skipped without reading its
                // rows.
                if (geometryEmptyGroups != null && geometryEmptyGroups.replay(depth, group,
                        arena, selected, count, work)) {
                    skipped = Math.incrementExact(skipped);
                    group = Math.incrementExact(group);
                    continue;
                }

                int rowStart = directory.groupStart(group);
                int rowEnd = directory.groupEnd(group);
                boolean supported = false;
                long scannedTruthMask = 0L;
                for (int row = rowStart; row < rowEnd; row++) {
                    budget.recordDirectoryCacheRead();
                    int candidate = directory.candidate(row);
                    if (reachabilityFiltered && !placements.fineReachabilityComponentOrUnknown(template,
                            candidate, reachabilityGeneration, componentLabel)) {
                        arena.addConflict(depth, 1L);
                        continue;
                    }
                    long conflictMask = geometryDomainsReady
                            ? geometryDomainConflict(depth, candidate, work)
                            : fineGeometryConflictMask(depth, candidate, selected, count, work);
                    if (conflictMask == 0L) {
                        supported = true;
                        break;
                    }
                    arena.addConflict(depth, conflictMask);
                    // The union of the rejecting causes is what gets published when the group
                    // turns out empty. Rows dropped by reachability add nothing to it.
                    scannedTruthMask |= conflictMask;
                }
                if (supported) {
                    return new FineCspShellCursor(group, skipped);
                }
                if (!reachabilityFiltered && geometryEmptyGroups != null) {
                    geometryEmptyGroups.publish(depth, group, scannedTruthMask, arena, selected,
                            count, work);
                }
                skipped = Math.incrementExact(skipped);
                group = Math.incrementExact(group);
            }
        }
        /**
         * Returns the row count of a shell, or a negative value past the end. A trader shell
         * always holds exactly one row.
         */
        private int productionShellSize(int depth, int group, int secondaryGroupLimit) {
            int fixedOrdinal = traderIndexByDepth[depth];
            if (fixedOrdinal >= 0) {
                return group < traderCandidateOrders[fixedOrdinal].length ? 1 : -1;
            }
            int ordinal = ordinalByDepth[depth];
            FineNonTraderWorkBudget budget = placements.fineNonTraderWorkBudget();
            FinePrimaryDistanceDirectory directory = placements.finePrimaryDistanceCache()
                    .directory(authority, ordinal, catalog.coarseAnchor(ordinal), budget);
            if (directory == null) {
                throw FineCspArena.performanceBlocker("persistent_directory_preflight",
                        arena.work(), 64000000L, ";ordinal=" + ordinal
                                + ";modeled_bytes=uncacheable");
            }
            int physicalSize = directory.groupSize(group, budget);
            if (physicalSize > secondaryGroupLimit) {
                throw new IllegalStateException(
                        "C3 fine primary shell exceeds its proven row bound");
            }
            return physicalSize;
        }

        private C3BandPlacement search() {
            // This is cleared first so that a result left over from an earlier call can never be
            // returned for this solution.
            pendingResult = null;
            int[] candidates = solver.nextSolution();
            if (candidates == null) {
                finalizeRememberedCoverageFailure();
                return null;
            }
            // nextSolution must have set pendingResult with the same length as the solution. An
            // accepted solution without it is an internal error, not a miss.
            if (pendingResult == null || candidates.length != pendingResult.ordered().size()) {
                throw new IllegalStateException("C3 fine CSP accepted without its exact band result");
            }
            // winningCandidates keeps its own copy, separate from the array the solver returned.
            winningCandidates = Arrays.copyOf(candidates, candidates.length);
            return pendingResult;
        }
        private void finalizeRememberedCoverageFailure() {
            // A null array, or a negative first entry, means no coverage failure was remembered,
            // so there is nothing to finalize.
            if (coverageFailureCandidates == null || coverageFailureCandidates[0] < 0) {
                return;
            }
            int target = activeMaximumTargetCount;
            // Work is charged as cells times target, computed in long with an overflow check. For
            // example, 200 coverage cells with a target of 15 charge 3000.
            placements.fineNonTraderWorkBudget().recordCspWork(Math.multiplyExact((long) coverageCells.size(), target),
                    "csp_coverage_failure_finalize");
            lastExactFailure = coverageFailure(target,
                    c3CoverageByDecision(coverageCells, coverageFailureCandidates, target));
            // lastFailure is replaced only when the coverage failure was the most recent failure
            // recorded. Otherwise a later, different failure message would be hidden.
            if (coverageFailureWasLast) {
                lastFailure = lastExactFailure.code() + ":" + lastExactFailure.getMessage();
            }
        }

        /**
         * Writes the supported candidates of one shell, with their ranks and ties, starting at
         * offset, and returns how many were written. It returns -1 past the end of the shell list,
         * and 0 when the single trader candidate is rejected.
         */
        private int loadShell(int depth, int group, int[] selected, int count, int[] candidates,
                int[] ranks, long[] ties, int offset, int secondaryGroupLimit, FineCspWorkCharger work) {
            boolean geometryDomainsReady = geometryDomains != null
                    && geometryDomains.preparePrefix(selected, count,
                    arena.selectedPrefixRevision(selected, count), work);
            int reachabilityGeneration = placements.routeReachabilityGeneration();
            int componentLabel = selectedReachabilityComponentLabel(selected, count,
                    reachabilityGeneration);
            boolean reachabilityFiltered = componentLabel >= 0;
            int fixedOrdinal = traderIndexByDepth[depth];
            if (fixedOrdinal >= 0) {
                int[] candidateList = traderCandidateOrders[fixedOrdinal];
                // Past the end of the trader order, -1 ends the depth. A rejected position returns
                // 0 so that the next position can still be tried.
                if (group >= candidateList.length) {
                    return -1;
                }
                int candidate = candidateList[group];
                if (reachabilityFiltered
                        && !placements.fineReachabilityComponentOrUnknown(
                        catalog.template(ordinalByDepth[depth]), candidate,
                        reachabilityGeneration, componentLabel)) {
                    arena.addConflict(depth, 1L);
                    return 0;
                }
                long conflictMask = geometryDomainsReady
                        ? geometryDomainConflict(depth, candidate, work)
                        : fineGeometryConflictMask(depth, candidate, selected, count, work);
                if (conflictMask != 0L) {
                    arena.addConflict(depth, conflictMask);
                    return 0;
                }
                candidates[offset] = candidate;
                ranks[offset] = 0;
                ties[offset] = 0L;
                return 1;
            }

            int ordinal = ordinalByDepth[depth];
            FineNonTraderWorkBudget budget = placements.fineNonTraderWorkBudget();
            FinePrimaryDistanceDirectory directory = placements.finePrimaryDistanceCache()
                    .directory(authority, ordinal, catalog.coarseAnchor(ordinal), budget);
            if (directory == null) {
                throw FineCspArena.performanceBlocker("persistent_directory_preflight",
                        arena.work(), 64000000L, ";ordinal=" + ordinal
                                + ";modeled_bytes=uncacheable");
            }
            int physicalRows = reachabilityFiltered ? directory.groupSize(group, budget) : -1;
            // In filtered mode the caller's limit must equal the exact physical row count found by
            // preflight. Any other size means the shell changed between sizing and loading.
            if (reachabilityFiltered && physicalRows != secondaryGroupLimit) {
                throw new IllegalStateException(
                        "C3 fine filtered shell changed after its exact preflight");
            }
            int loaded = reachabilityFiltered
                    ? directory.loadGroup(group, candidates, offset, secondaryGroupLimit, budget,
                    placements.fineReachabilityLabels, reachabilityGeneration, componentLabel)
                    : directory.loadGroup(group, candidates, offset, secondaryGroupLimit, budget);
            if (loaded < 0) {
                return -1;
            }
            // As in staging, rows lost to the reachability filter are charged to the depth-zero
            // bit.
            if (reachabilityFiltered && loaded < physicalRows) {
                arena.addConflict(depth, 1L);
            }
            int retained = 0;
            for (int rowOffset = 0; rowOffset < loaded; rowOffset++) {
                int candidate = candidates[offset + rowOffset];
                long conflictMask = geometryDomainsReady
                        ? geometryDomainConflict(depth, candidate, work)
                        : fineGeometryConflictMask(depth, candidate, selected, count, work);
                if (conflictMask != 0L) {
                    arena.addConflict(depth, conflictMask);
                    continue;
                }
                // Compaction is done in place. retained never exceeds rowOffset, so a write never
                // overtakes a row that has not been read yet.
                candidates[offset + retained++] = candidate;
            }
            int scanned = retained;
            FineBranchDistanceMemo rankingPrefix = prepareRankingPrefix(selected, count);
            for (int index = 0; index < scanned; index++) {
                int candidate = candidates[offset + index];
                int x = authority.x(candidate);
                int z = authority.z(candidate);
                long squaredDistance;
                if (rankingPrefix == null) {
                    budget.recordGroupRankingKeyEvaluations(count);
                    squaredDistance = c3SquaredDistanceToNearestEnvelope(x, z, rankingPrefixEnvelopes,
                            count);
                } else {
                    squaredDistance = rankingPrefix.nearestSquaredForGroupKey(candidate, x, z, budget);
                }
                ranks[offset + index] = ceilDistance(squaredDistance);
                ties[offset + index] = tie(input, x, z, ordinal);
            }
            return scanned;
        }
        private long geometryDomainConflict(int depth, int candidate, FineCspWorkCharger work) {
            return Objects.requireNonNull(geometryDomains, "fine static-geometry domain is absent")
                    .conflictCause(depth, candidate, work);
        }

        private int selectedReachabilityComponentLabel(int[] selected, int count, int generation) {
            // With generation 0 or an empty prefix there is no filtering, which is signalled by
            // -1. A label of 0 or more turns filtering on for every caller.
            if (generation == 0 || count == 0) {
                return -1;
            }
            // The component is taken from the depth-zero choice, so a non-empty prefix must have
            // depth zero assigned.
            int rootCandidate = selected[0];
            if (rootCandidate < 0) {
                throw new IllegalStateException("C3 fine reachability filter has no depth-zero representative");
            }
            return placements.fineReachabilityLabelCached(catalog.template(ordinalByDepth[0]),
                    rootCandidate, generation);
        }

        private long fineGeometryConflictMask(int depth, int candidate, int[] selected, int count,
                FineCspWorkCharger work) {
            // An empty prefix has nothing to conflict with.
            if (count == 0) {
                return 0L;
            }
            int ordinal = ordinalByDepth[depth];
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = catalog.template(ordinal);
            int x = authority.x(candidate);
            int z = authority.z(candidate);
            // The limit depends only on the trader role of the candidate's own template, not on
            // the chosen template.
            int secondaryGroupLimit = template.identity().traderRole() == RegionalSettlementPlan.TraderRole.NONE
                    ? 96 : 1000;
            long mask = 0L;
            for (int chosenDepth = 0; chosenDepth < count; chosenDepth++) {
                int chosen = selected[chosenDepth];
                // Unassigned depths inside the prefix are skipped and set no bit.
                if (chosen < 0) {
                    continue;
                }
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate chosenTemplate =
                        catalog.template(ordinalByDepth[chosenDepth]);
                if (!placements.fineGeometryAllowedPure(template, x, z, chosenTemplate,
                        authority.x(chosen), authority.z(chosen), secondaryGroupLimit, work)) {
                    // Bit i marks a conflict with the choice at depth i. For example, conflicts
                    // with depths 0 and 2 give 0b101, which is 5.
                    mask |= 1L << chosenDepth;
                }
            }
            return mask;
        }

        /**
         * Delegates to the full check, passing false and 0L.
         */
        private FineCspValueCheck pureValueCheck(int depth, int candidate, int[] selected, int count,
                FineCspWorkCharger work) {
            return pureValueCheck(depth, candidate, selected, count, false, 0L, work);
        }
    }
}
