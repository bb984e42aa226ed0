package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class C3LocalPlaceCatalog {
    /**
     * Sentinel for cells that no envelope has witnessed yet. It can never pass the 1,500-block
     * squared radius test below, so such cells stay out of the available coverage.
     */
    private static final long UNWITNESSED_COVERAGE_DISTANCE_SQUARED = Long.MAX_VALUE;

    private record V8PrimaryOutpostCandidate(int variantOrdinal, int childIndex,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            PrimaryOutpostDomainEntry entry) {
        private V8PrimaryOutpostCandidate {
            Objects.requireNonNull(template, "v8 primary outpost template");
            Objects.requireNonNull(entry, "v8 primary outpost domain entry");
            // childIndex must lie in 0..255 and variantOrdinal must be non-negative.
            if (variantOrdinal < 0 || childIndex < 0 || childIndex >= 256) {
                throw new IllegalArgumentException("v8 primary outpost candidate identity is invalid");
            }
        }
    }

    private record V8BroadPrefixAttempt(List<BroadPlacement> placements,
            V8PrimaryOutpostCandidate primaryOutpost, int coverageWitnessFloor) {
        private V8BroadPrefixAttempt {
            placements = List.copyOf(Objects.requireNonNull(placements, "v8 broad prefix placements"));
            Objects.requireNonNull(primaryOutpost, "v8 broad prefix primary outpost");
            // A prefix needs at least the owner and outpost, and its floor must lie between 2 and
            // the number of placements.
            if (placements.size() < 2 || coverageWitnessFloor < 2
                    || coverageWitnessFloor > placements.size()) {
                throw new IllegalArgumentException("v8 broad prefix lacks a covered owner/outpost interval");
            }
        }
    }

    private static final int V8_BROAD_PREFIX_COVERAGE_REPAIR_LIMIT = 26;
    private static final long V8_BROAD_PREFIX_COVERAGE_WORK_LIMIT = 50_000_000L;

    private enum V8CoverageExactWorkKind {
        STRUCTURE, WITNESS, UNION, EXPANSION, PROPAGATION, GEOMETRY, MEMO
    }

    record BroadPlacement(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point anchor) {}

    /**
     * Returns null when no mask authority is given or the exact search finds no selection.
     * Otherwise it builds the owner, outpost and selected candidates into an attempt, and that
     * attempt must pass the exact-coverage check.
     */
    private static V8BroadPrefixAttempt v8CoverageExactFallbackAttempt(long observedWorldSalt,
            List<DynamicRegionalPlanner.UsableCell> usableCells,
            List<? extends List<MinimumPrefixCandidate>> candidateLists,
            MinimumPrefixCandidate n1, V8PrimaryOutpostCandidate primaryOutpost,
            V8CoverageGapIndex gapIndex, V8CoverageDistanceIndex distanceIndex,
            Optional<V8CoverageMaskIndex> coverageMaskAuthority) {
        Objects.requireNonNull(coverageMaskAuthority, "v8 exact-coverage mask authority");
        if (coverageMaskAuthority.isEmpty()) {
            return null;
        }
        // Only the owner and outpost envelopes seed the distances. A cell within 1,500 blocks of
        // either is marked as coverage that is already available.
        long[] distances = new long[usableCells.size()];
        Arrays.fill(distances, UNWITNESSED_COVERAGE_DISTANCE_SQUARED);
        distanceIndex.updateAndFindWitness(distances, n1.placedEnvelope());
        LocalPlaceEnvelope.PlacedEnvelope outpostEnvelope = primaryOutpost.template()
                .envelope().at(primaryOutpost.entry().anchor().x(),
                        primaryOutpost.entry().anchor().z());
        distanceIndex.updateAndFindWitness(distances, outpostEnvelope);
        // 1,500 squared is 2,250,000. The same bound appears as witnessLimit in the repair step,
        // so both paths use one coverage radius.
        long radiusSquared = Math.multiplyExact(1_500L, 1_500L);
        BitSet availableCoverage = new BitSet(usableCells.size());
        for (int index = 0; index < distances.length; index++) {
            if (distances[index] <= radiusSquared) {
                availableCoverage.set(index);
            }
        }
        List<C3PrimaryTraderGatewayPlanner.GatewayCandidate> roadCandidates =
                C3PrimaryTraderGatewayPlanner.rankedCandidates(observedWorldSalt,
                        primaryOutpost.entry().proposal().proposal());
        // The exact search reserves exactly one gateway road. Any other number of ranked
        // candidates is a broken invariant, not an exhausted search.
        if (roadCandidates.size() != 1) {
            throw new IllegalStateException("v8 exact-coverage fallback lost its singleton road reservation");
        }
        C3PrimaryTraderGatewayPlanner.GatewayCandidate roadCandidate = roadCandidates.getFirst();
        V8CoverageMaskIndex maskAuthority = coverageMaskAuthority.orElseThrow();
        LazyCumulativeWorkBudget exactWork =
                new LazyCumulativeWorkBudget("v8-broad-coverage-work",
                V8_BROAD_PREFIX_COVERAGE_WORK_LIMIT);
        // Both stay -1 until the geometry authority has been built, so a PlanningUnknownException
        // with rootWork still negative is logged as the "root" phase and anything later as
        // "search". The exception is always rethrown after logging.
        long rootWork = -1L;
        long rootGeometry = -1L;
        Optional<List<Integer>> exact;
        V8CoverageExactGeometryAuthority geometryAuthority = null;
        try {
            geometryAuthority = new V8CoverageExactGeometryAuthority(gapIndex,
                    maskAuthority, n1.placedEnvelope(), outpostEnvelope,
                    roadCandidate.gatewayRoadEnvelope(), exactWork);
            rootWork = exactWork.work();
            rootGeometry = exactWork.categorizedWork(V8CoverageExactWorkKind.GEOMETRY);
            exact = v8CoverageExactCandidateIndexes(maskAuthority, availableCoverage, exactWork,
                    geometryAuthority);
        } catch (LazyC3CandidateSearch.PlanningUnknownException exception) {
            logV8CoverageExactDiagnostics("unknown", rootWork < 0L ? "root" : "search", rootWork,
                    rootGeometry, exactWork, geometryAuthority);
            throw exception;
        }
        logV8CoverageExactDiagnostics(exact.isPresent() ? "success" : "exhausted", "search",
                rootWork, rootGeometry, exactWork, geometryAuthority);
        if (exact.isEmpty()) {
            return null;
        }
        // Placement order is fixed: the owner (n1) at position 0, the primary outpost at 1, then
        // one chosen candidate per list. Everywhere else, position p maps to candidateLists.get(p
        // - 2).
        ArrayList<BroadPlacement> attempt = new ArrayList<>(2 + candidateLists.size());
        attempt.add(new BroadPlacement(n1.template(), n1.anchor()));
        attempt.add(new BroadPlacement(primaryOutpost.template(),
                primaryOutpost.entry().anchor()));
        List<Integer> selected = exact.orElseThrow();
        // The selection holds one candidate index per position, starting with
        // candidateLists.get(0).
        for (int ordinal = 0; ordinal < selected.size(); ordinal++) {
            MinimumPrefixCandidate candidate = candidateLists.get(ordinal).get(selected.get(ordinal));
            attempt.add(new BroadPlacement(candidate.template(), candidate.anchor()));
        }
        // The floor returned here becomes the attempt's floor, and the record only accepts values
        // from 2 to the number of placements.
        int floor = requireV8ExactCoverageAttempt(attempt, distanceIndex, roadCandidate);
        return new V8BroadPrefixAttempt(attempt, primaryOutpost, floor);
    }

    /**
     * Prints one semicolon-separated line to stderr. When the geometry authority was never built,
     * its memo and cache counters print as 0.
     */
    private static void logV8CoverageExactDiagnostics(String result, String phase,
            long rootWork, long rootGeometry, LazyCumulativeWorkBudget exactWork,
            V8CoverageExactGeometryAuthority geometryAuthority) {
        System.err.println("DTC_V8_COVERAGE_EXACT result=" + result + ";phase=" + phase
                + ";root_work=" + rootWork
                + ";root_geometry=" + rootGeometry
                + ";work=" + exactWork.work()
                + ";structure=" + exactWork.categorizedWork(V8CoverageExactWorkKind.STRUCTURE)
                + ";witness=" + exactWork.categorizedWork(V8CoverageExactWorkKind.WITNESS)
                + ";union=" + exactWork.categorizedWork(V8CoverageExactWorkKind.UNION)
                + ";expansion=" + exactWork.categorizedWork(V8CoverageExactWorkKind.EXPANSION)
                + ";propagation=" + exactWork.categorizedWork(V8CoverageExactWorkKind.PROPAGATION)
                + ";geometry=" + exactWork.categorizedWork(V8CoverageExactWorkKind.GEOMETRY)
                + ";memo=" + exactWork.categorizedWork(V8CoverageExactWorkKind.MEMO)
                + ";conflict_memo_lookups=" + (geometryAuthority == null ? 0L
                        : geometryAuthority.conflictMemoLookups())
                + ";conflict_memo_hits=" + (geometryAuthority == null ? 0L
                        : geometryAuthority.conflictMemoHits())
                + ";conflict_memo_misses=" + (geometryAuthority == null ? 0L
                        : geometryAuthority.conflictMemoMisses())
                + ";conflict_memo_admissions=" + (geometryAuthority == null ? 0L
                        : geometryAuthority.conflictMemoAdmissions())
                + ";conflict_memo_bypasses=" + (geometryAuthority == null ? 0L
                        : geometryAuthority.conflictMemoBypasses())
                + ";conflict_memo_entries=" + (geometryAuthority == null ? 0
                        : geometryAuthority.retainedConflictMemoEntries())
                + ";conflict_memo_payload=" + (geometryAuthority == null ? 0L
                        : geometryAuthority.retainedConflictMemoPayloadBytes())
                + ";separation_cache_hits=" + (geometryAuthority == null ? 0L
                        : geometryAuthority.separationCacheHits())
                + ";separation_cache_misses=" + (geometryAuthority == null ? 0L
                        : geometryAuthority.separationCacheMisses())
                + ";separation_cache_admissions=" + (geometryAuthority == null ? 0L
                        : geometryAuthority.separationCacheAdmissions())
                + ";separation_cache_bypasses=" + (geometryAuthority == null ? 0L
                        : geometryAuthority.separationCacheBypasses())
                + ";separation_cache_evictions=" + (geometryAuthority == null ? 0L
                        : geometryAuthority.separationCacheEvictions())
                + ";separation_cache_entries=" + (geometryAuthority == null ? 0
                        : geometryAuthority.retainedSeparationCacheEntries())
                + ";separation_cache_shapes=" + (geometryAuthority == null ? 0
                        : geometryAuthority.retainedSeparationCacheShapes()));
    }

    /**
     * Returns the coverage witness floor once the 15-placement prefix reaches exact coverage, or
     * -1 when the move budget runs out or no strictly better move exists. It edits attempt in
     * place.
     */
    private static int v8RepairBroadPrefixCoverage(List<DynamicRegionalPlanner.UsableCell> usableCells,
            List<? extends List<MinimumPrefixCandidate>> candidateLists,
            V8CoverageGapIndex gapIndex, V8CoverageDistanceIndex distanceIndex,
            List<C3PrimaryTraderGatewayPlanner.GatewayCandidate> roadCandidates,
            ArrayList<BroadPlacement> attempt) {
        // 15 means the owner, the outpost and 13 repairable positions, so candidateLists needs at
        // least 13 lists.
        if (attempt.size() != 15) {
            throw new IllegalArgumentException("v8 broad-prefix repair requires the complete prefix");
        }
        if (v8CoverageRepairCandidateIndex(usableCells, candidateLists, gapIndex,
                roadCandidates, attempt)) {
            int coverageWitnessFloor = distanceIndex.coverageWitnessFloor(attempt.stream()
                    .map(placed -> placed.template().envelope()
                            .at(placed.anchor().x(), placed.anchor().z()))
                    .toList(), 2);
            if (coverageWitnessFloor == -1) {
                throw new IllegalStateException("v8 broad-prefix repair failed to publish exact coverage");
            }
            return coverageWitnessFloor;
        }
        // Starting at Long.MAX_VALUE lets the first move of either kind pass the strictness check.
        // Every later move must lower the maximum squared distance, or the loop throws.
        long currentMaximum = Long.MAX_VALUE;
        int coverageWitnessFloor = -1;
        int singleMoves = 0;
        // Greedy single moves first; a two-step move is tried only when no single move improves coverage.
        while (singleMoves < V8_BROAD_PREFIX_COVERAGE_REPAIR_LIMIT) {
            Optional<V8AppliedCoverageImprovement> improvement =
                    v8CoverageImprovementCandidate(usableCells, candidateLists, gapIndex,
                    roadCandidates, attempt);
            if (improvement.isEmpty()) {
                // A pair counts as two moves against the limit of 26. With only one move left, the
                // loop stops and returns the last floor instead of overshooting.
                if (singleMoves + 2 <= V8_BROAD_PREFIX_COVERAGE_REPAIR_LIMIT) {
                    Optional<V8AppliedCoveragePair> pair = v8CoverageTwoStepImprovementCandidate(
                            usableCells, candidateLists, gapIndex, roadCandidates, attempt);
                    if (pair.isEmpty()) {
                        return coverageWitnessFloor;
                    }
                    V8AppliedCoveragePair move = pair.orElseThrow();
                    if (move.maximumSquaredDistance() >= currentMaximum) {
                        throw new IllegalStateException("v8 broad-prefix two-step improvement is not strict");
                    }
                    // Subtracting 2 skips the fixed owner and outpost positions.
                    MinimumPrefixCandidate first = candidateLists.get(move.firstOrdinal() - 2)
                            .get(move.firstCandidateIndex());
                    MinimumPrefixCandidate second = candidateLists.get(move.secondOrdinal() - 2)
                            .get(move.secondCandidateIndex());
                    attempt.set(move.firstOrdinal(), new BroadPlacement(
                            first.template(), first.anchor()));
                    attempt.set(move.secondOrdinal(), new BroadPlacement(
                            second.template(), second.anchor()));
                    currentMaximum = move.maximumSquaredDistance();
                    singleMoves += 2;
                    System.err.println("DTC_V8_COVERAGE_PAIR first=" + move.firstOrdinal() + ":"
                            + move.firstCandidateIndex() + ";second=" + move.secondOrdinal()
                            + ":" + move.secondCandidateIndex()
                            + ";maximum_squared=" + move.maximumSquaredDistance());
                } else {
                    return coverageWitnessFloor;
                }
            } else {
                V8AppliedCoverageImprovement move = improvement.orElseThrow();
                if (move.maximumSquaredDistance() >= currentMaximum) {
                    throw new IllegalStateException("v8 broad-prefix coverage improvement is not strict");
                }
                currentMaximum = move.maximumSquaredDistance();
                MinimumPrefixCandidate candidate = candidateLists.get(move.ordinal() - 2)
                        .get(move.candidateIndex());
                attempt.set(move.ordinal(), new BroadPlacement(
                        candidate.template(), candidate.anchor()));
                singleMoves++;
                // Move numbers in the log are zero-based, so the first single move prints move=0.
                System.err.println("DTC_V8_COVERAGE_SINGLE move=" + (singleMoves - 1)
                        + ";ordinal=" + move.ordinal() + ";candidate=" + move.candidateIndex()
                        + ";maximum_squared=" + move.maximumSquaredDistance());
            }
            coverageWitnessFloor = distanceIndex.coverageWitnessFloor(attempt.stream()
                    .map(placed -> placed.template().envelope()
                            .at(placed.anchor().x(), placed.anchor().z()))
                    .toList(), 2);
            // Repair stops at the first move that yields a non-negative floor, not at the best
            // coverage reachable within the budget.
            if (coverageWitnessFloor >= 0) {
                return coverageWitnessFloor;
            }
        }
        return coverageWitnessFloor;
    }

    /**
     * True only when the candidate keeps a gap of at least 96 from every placed envelope. An empty
     * list gives true, and a null entry throws.
     */
    private static boolean v8PrefixGapClear(LocalPlaceEnvelope.PlacedEnvelope candidate,
            List<LocalPlaceEnvelope.PlacedEnvelope> placed) {
        Objects.requireNonNull(candidate, "C3 v8 proposed prefix envelope");
        for (LocalPlaceEnvelope.PlacedEnvelope previous : placed) {
            if (!candidate.hasMinimumGap(Objects.requireNonNull(previous,
                    "C3 v8 placed prefix envelope"), 96)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes the farthest uncovered witness and scans positions from the last down to 2. It
     * replaces the first position whose eligible candidates yield a replacement index of zero or
     * more. Returns false, with attempt untouched, when no witness is uncovered or no position has
     * a replacement.
     */
    private static boolean v8CoverageRepairCandidateIndex(List<DynamicRegionalPlanner.UsableCell> usableCells,
            List<? extends List<MinimumPrefixCandidate>> candidateLists,
            V8CoverageGapIndex gapIndex,
            List<C3PrimaryTraderGatewayPlanner.GatewayCandidate> roadCandidates,
            ArrayList<BroadPlacement> attempt) {
        List<LocalPlaceEnvelope.PlacedEnvelope> placed = attempt.stream()
                .map(candidate -> candidate.template().envelope()
                        .at(candidate.anchor().x(), candidate.anchor().z()))
                .toList();
        Optional<RegionalSettlementPlan.Point> worst =
                v8FarthestUncoveredWitness(usableCells, placed);
        if (worst.isEmpty()) {
            return false;
        }
        RegionalSettlementPlan.Point witness = worst.orElseThrow();
        long witnessLimit = 2_250_000L;
        for (int ordinal = attempt.size() - 1; ordinal >= 2; ordinal--) {
            List<MinimumPrefixCandidate> candidates = candidateLists.get(ordinal - 2);
            // These parallel arrays hold every candidate, eligible or not, so the indexes in
            // eligible point straight into them and into candidates.
            int[] variants = new int[candidates.size()];
            ArrayList<LocalPlaceEnvelope.PlacedEnvelope> envelopes = new ArrayList<>(candidates.size());
            ArrayList<RegionalSettlementPlan.Point> anchors = new ArrayList<>(candidates.size());
            ArrayList<Integer> eligible = new ArrayList<>();
            BitSet gapBlocked = gapIndex.blockedCandidateIndexes(ordinal - 2, placed,
                    ordinal, -1);
            for (int index = 0; index < candidates.size(); index++) {
                MinimumPrefixCandidate candidate = candidates.get(index);
                variants[index] = candidate.variantOrdinal();
                envelopes.add(candidate.placedEnvelope());
                anchors.add(candidate.anchor());
                // A candidate is eligible only if it is not gap-blocked, lies within 1,500 blocks
                // (squared 2,250,000) of the witness, and still leaves some gateway road clear.
                if (gapBlocked.get(index) || candidate.placedEnvelope().squaredDistanceTo(witness.x(), witness.z()) > witnessLimit
                        || !v8RepairKeepsGatewayRoad(roadCandidates, placed, ordinal,
                        candidate.placedEnvelope())) {
                    continue;
                }
                eligible.add(index);
            }
            int replacement = v8CoverageRepairCandidateIndex(usableCells, placed, ordinal,
                    envelopes, variants, anchors, eligible);
            if (replacement >= 0) {
                MinimumPrefixCandidate selected = candidates.get(replacement);
                attempt.set(ordinal, new BroadPlacement(selected.template(), selected.anchor()));
                return true;
            }
        }
        return false;
    }

    /**
     * True when at least one road's gateway envelope overlaps none of the placements from position
     * 2 on, with the replacement swapped in at replacedOrdinal. Positions 0 and 1 are never
     * checked against the road. An empty road list gives false.
     */
    private static boolean v8RepairKeepsGatewayRoad(List<C3PrimaryTraderGatewayPlanner.GatewayCandidate> roadCandidates,
            List<LocalPlaceEnvelope.PlacedEnvelope> current, int replacedOrdinal,
            LocalPlaceEnvelope.PlacedEnvelope replacement) {
        for (C3PrimaryTraderGatewayPlanner.GatewayCandidate road : roadCandidates) {
            boolean clear = true;
            for (int child = 2; child < current.size(); child++) {
                LocalPlaceEnvelope.PlacedEnvelope candidate = child == replacedOrdinal
                        ? replacement : current.get(child);
                if (road.gatewayRoadEnvelope().overlaps(candidate)) {
                    clear = false;
                    break;
                }
            }
            if (clear) {
                return true;
            }
        }
        return false;
    }

    private record V8AppliedCoverageImprovement(int ordinal, int candidateIndex,
            long maximumSquaredDistance, long witnessSquaredDistance) {
        private V8AppliedCoverageImprovement {
            // Position 0 or 1 would target the fixed owner or outpost, so such ordinals are
            // rejected.
            if (ordinal < 2 || candidateIndex < 0 || maximumSquaredDistance < 0L
                    || witnessSquaredDistance < 0L) {
                throw new IllegalArgumentException("invalid applied C3 v8 coverage improvement");
            }
        }
    }

    private record V8AppliedCoveragePair(int firstOrdinal, int firstCandidateIndex,
            int secondOrdinal, int secondCandidateIndex, long maximumSquaredDistance,
            long firstWitnessSquaredDistance) {
        private V8AppliedCoveragePair {
            if (firstOrdinal < 2 || secondOrdinal < 2 || firstCandidateIndex < 0
                    || secondCandidateIndex < 0 || maximumSquaredDistance < 0L
                    || firstWitnessSquaredDistance < 0L) {
                throw new IllegalArgumentException("invalid applied C3 v8 coverage pair");
            }
        }
    }

    private record V8CoverageFirstStep(int ordinal, int candidateIndex,
            long witnessSquaredDistance, MinimumPrefixCandidate candidate) {
        private V8CoverageFirstStep {
            if (ordinal < 2 || candidateIndex < 0 || witnessSquaredDistance < 0L) {
                throw new IllegalArgumentException("invalid C3 v8 coverage first step");
            }
            Objects.requireNonNull(candidate, "C3 v8 coverage first-step candidate");
        }
    }

    /**
     * Searches for a two-move improvement without touching attempt. The caller applies the
     * returned pair and counts it as two moves.
     */
    private static Optional<V8AppliedCoveragePair> v8CoverageTwoStepImprovementCandidate(
            List<DynamicRegionalPlanner.UsableCell> usableCells,
            List<? extends List<MinimumPrefixCandidate>> candidateLists,
            V8CoverageGapIndex gapIndex,
            List<C3PrimaryTraderGatewayPlanner.GatewayCandidate> roadCandidates,
            ArrayList<BroadPlacement> attempt) {
        List<LocalPlaceEnvelope.PlacedEnvelope> placed = attempt.stream()
                .map(candidate -> candidate.template().envelope()
                        .at(candidate.anchor().x(), candidate.anchor().z()))
                .toList();
        Optional<RegionalSettlementPlan.Point> worst =
                v8FarthestUncoveredWitness(usableCells, placed);
        if (worst.isEmpty()) {
            return Optional.empty();
        }
        RegionalSettlementPlan.Point witness = worst.orElseThrow();
        // The baseline is the worst witness's squared distance to its nearest current envelope. A
        // pair must end strictly below it to count.
        long currentMaximum = Long.MAX_VALUE;
        for (LocalPlaceEnvelope.PlacedEnvelope candidate : placed) {
            currentMaximum = Math.min(currentMaximum,
                    candidate.squaredDistanceTo(witness.x(), witness.z()));
        }
        ArrayList<V8CoverageFirstStep> closing = new ArrayList<>();
        for (int ordinal = 2; ordinal < attempt.size(); ordinal++) {
            List<MinimumPrefixCandidate> candidates = candidateLists.get(ordinal - 2);
            int[] variants = new int[candidates.size()];
            ArrayList<LocalPlaceEnvelope.PlacedEnvelope> envelopes = new ArrayList<>(candidates.size());
            ArrayList<RegionalSettlementPlan.Point> anchors = new ArrayList<>(candidates.size());
            ArrayList<Integer> eligible = new ArrayList<>();
            BitSet gapBlocked = gapIndex.blockedCandidateIndexes(ordinal - 2, placed,
                    ordinal, -1);
            BroadPlacement current = attempt.get(ordinal);
            for (int index = 0; index < candidates.size(); index++) {
                MinimumPrefixCandidate candidate = candidates.get(index);
                variants[index] = candidate.variantOrdinal();
                envelopes.add(candidate.placedEnvelope());
                anchors.add(candidate.anchor());
                // The current placement at a position is excluded, so every first step really
                // changes the prefix.
                if ((!candidate.template().equals(current.template()) || !candidate.anchor().equals(current.anchor()))
                        && !gapBlocked.get(index)
                        && v8RepairKeepsGatewayRoad(roadCandidates, placed, ordinal,
                        candidate.placedEnvelope())) {
                    eligible.add(index);
                }
            }
            // Positions with no eligible candidate are skipped, so the best-candidate lookup never
            // gets an empty list.
            if (eligible.isEmpty()) {
                continue;
            }
            // One first step per position: the eligible candidate that v8CoverageCandidateIndex
            // ranks best toward the witness.
            int best = v8CoverageCandidateIndex(witness, envelopes, variants, anchors, eligible);
            MinimumPrefixCandidate candidate = candidates.get(best);
            closing.add(new V8CoverageFirstStep(ordinal, best,
                    candidate.placedEnvelope().squaredDistanceTo(witness.x(), witness.z()),
                    candidate));
        }
        closing.sort((left, right) -> compareV8CoverageFirstSteps(left, right));
        // Only the four best-ranked first steps are expanded, so one call costs at most four
        // single-improvement searches.
        int firstAttempts = Math.min(4, closing.size());
        V8AppliedCoveragePair bestPair = null;
        for (int firstRank = 0; firstRank < firstAttempts; firstRank++) {
            V8CoverageFirstStep first = closing.get(firstRank);
            // The first step is applied to a copy so each trial starts from the unchanged attempt.
            ArrayList<BroadPlacement> stepped = new ArrayList<>(attempt);
            stepped.set(first.ordinal(), new BroadPlacement(
                    first.candidate().template(), first.candidate().anchor()));
            Optional<V8AppliedCoverageImprovement> second =
                    v8CoverageImprovementCandidate(usableCells, candidateLists, gapIndex,
                    roadCandidates, stepped);
            if (second.isEmpty()) {
                continue;
            }
            V8AppliedCoverageImprovement secondStep = second.orElseThrow();
            if (secondStep.maximumSquaredDistance() >= currentMaximum) {
                continue;
            }
            // The pair records the maximum after the second step, and the first step's distance to
            // the witness.
            V8AppliedCoveragePair pair = new V8AppliedCoveragePair(first.ordinal(),
                    first.candidateIndex(), secondStep.ordinal(), secondStep.candidateIndex(),
                    secondStep.maximumSquaredDistance(), first.witnessSquaredDistance());
            if (bestPair == null || betterV8AppliedCoveragePair(pair, bestPair)) {
                bestPair = pair;
            }
        }
        return Optional.ofNullable(bestPair);
    }

}
