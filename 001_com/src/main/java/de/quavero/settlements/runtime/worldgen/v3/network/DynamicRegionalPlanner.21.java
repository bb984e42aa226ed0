package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    enum RequiredNonTraderFallbackStatus {
        SUCCESS,
        SPATIAL_EXHAUSTED,
        SEARCH_EXHAUSTED,
        WORK_BUDGET_EXHAUSTED,
        MEMORY_BOUND_EXCEEDED
    }

    enum RequiredNonTraderFallbackLimit {
        NONE,
        STATES,
        WORK,
        EXACT_CACHE_ENTRIES,
        ORDER_ENTRIES
    }

    @FunctionalInterface
    interface RequiredNonTraderCandidateOrder {
        /**
         * Must return candidateCount indexes, each in 0 to candidateCount - 1, for the given
         * depth.
         */
        int[] order(int depth, int[] selectedCandidateIndexes, RequiredNonTraderFallbackWorkBudget budget);
    }

    @FunctionalInterface
    interface RequiredNonTraderConflictEvaluator {
        /**
         * Returns 0 when there is no conflict, a mask of earlier depths to blame, or
         * Long.MIN_VALUE for a spatial rejection that no earlier choice can cure.
         */
        long conflictMask(
                int depth,
                int candidateIndex,
                int[] selectedCandidateIndexes,
                RequiredNonTraderFallbackWorkBudget budget
        );
    }

    @FunctionalInterface
    interface RequiredNonTraderIntrinsicEvaluator {
        boolean accepted(
                int depth,
                int candidateIndex,
                int[] selectedCandidateIndexes,
                RequiredNonTraderFallbackWorkBudget budget
        );
    }

    @FunctionalInterface
    interface RequiredNonTraderTerminalValidator {
        /**
         * A rejection here blames every depth.
         */
        boolean accepted(int[] selectedCandidateIndexes, RequiredNonTraderFallbackWorkBudget budget);
    }

    static boolean requiredNonTraderFallbackTriggered(
            PlanningException failure,
            int ordinalLimit
    ) {
        Objects.requireNonNull(failure, "ordinary C3 greedy failure");
        return requiredNonTraderFallbackTriggered(
                failure.code(),
                failure.exactNonTraderFailureEvidence(),
                ordinalLimit
        );
    }

    static boolean requiredNonTraderFallbackTriggered(
            DynamicRegionalPlanner.FailureCode code,
            ExactNonTraderFailureEvidence evidence,
            int ordinalLimit
    ) {
        Objects.requireNonNull(code, "ordinary C3 greedy failure code");
        // The fallback runs only for a greedy failure at LOCAL_ENVELOPE_CERTIFICATION whose
        // evidence concerns an ordinal below the limit. In that evidence every domain candidate
        // must have been removed by the spatial filter for envelope separation, with no exact
        // attempt made. Null evidence never triggers it.
        return code == DynamicRegionalPlanner.FailureCode.LOCAL_ENVELOPE_CERTIFICATION
                && evidence != null
                && evidence.ordinal() < ordinalLimit
                && evidence.exactAttempts() == 0
                && evidence.spatiallyFilteredCandidates() == evidence.domainCandidates()
                && evidence.stageCount(ExactPlacementFailureStage.SPATIAL_FILTER)
                == evidence.domainCandidates()
                && evidence.reasonCount(ExactPlacementFailureReason.ENVELOPE_SEPARATION)
                == evidence.domainCandidates();
    }

    /**
     * Backtracking search that assigns one candidate index per depth. It jumps back to the depths
     * that caused a conflict instead of always retrying the previous depth.
     */
    private static final class RequiredNonTraderFallbackSearch {
        // Search results: the top bits carry the failure kinds, the low bits the depths whose choices conflicted.
        private static final long SEARCH_SUCCESS = Long.MIN_VALUE;
        private static final long SPATIAL_FAILURE = 1L << 62;
        private static final long INTRINSIC_FAILURE = 1L << 61;
        private static final long TERMINAL_FAILURE = 1L << 60;
        private static final long FAILURE_FLAGS =
                SPATIAL_FAILURE | INTRINSIC_FAILURE | TERMINAL_FAILURE;

        private final int depthCount;
        private final int candidateCount;
        private final long allDepthsMask;
        private final RequiredNonTraderFallbackWorkBudget budget;
        private final RequiredNonTraderCandidateOrder candidateOrder;
        private final RequiredNonTraderConflictEvaluator conflictEvaluator;
        private final RequiredNonTraderIntrinsicEvaluator intrinsicEvaluator;
        private final RequiredNonTraderTerminalValidator terminalValidator;
        private final int[] selectedCandidateIndexes;
        private int deepestFailureDepth = -1;

        private RequiredNonTraderFallbackSearch(
                int depthCount,
                int candidateCount,
                RequiredNonTraderFallbackWorkBudget budget,
                RequiredNonTraderCandidateOrder candidateOrder,
                RequiredNonTraderConflictEvaluator conflictEvaluator,
                RequiredNonTraderIntrinsicEvaluator intrinsicEvaluator,
                RequiredNonTraderTerminalValidator terminalValidator
        ) {
            this.depthCount = depthCount;
            this.candidateCount = candidateCount;
            // For depthCount 3 this is 0b111. depthCount must be 60 or less so that depth bits
            // stay below the flag bits in 60 to 63.
            this.allDepthsMask = (1L << depthCount) - 1L;
            this.budget = budget;
            this.candidateOrder = candidateOrder;
            this.conflictEvaluator = conflictEvaluator;
            this.intrinsicEvaluator = intrinsicEvaluator;
            this.terminalValidator = terminalValidator;
            this.selectedCandidateIndexes = new int[depthCount];
            Arrays.fill(selectedCandidateIndexes, -1);
        }

        private RequiredNonTraderFallbackOutcome search() {
            try {
                long result = visit(0);
                if (result == SEARCH_SUCCESS) {
                    // The search's own selection array is passed to the outcome as it stands.
                    return outcome(
                            RequiredNonTraderFallbackStatus.SUCCESS,
                            selectedCandidateIndexes,
                            RequiredNonTraderFallbackLimit.NONE
                    );
                }
                // SPATIAL_EXHAUSTED is reported only when spatial conflict was the sole failure
                // kind. An intrinsic or terminal rejection, or an empty candidate domain (result
                // 0), reports SEARCH_EXHAUSTED. Failed searches return an empty selection.
                return outcome(
                        (result & FAILURE_FLAGS) == SPATIAL_FAILURE
                                ? RequiredNonTraderFallbackStatus.SPATIAL_EXHAUSTED
                                : RequiredNonTraderFallbackStatus.SEARCH_EXHAUSTED,
                        new int[0],
                        RequiredNonTraderFallbackLimit.NONE
                );
            } catch (RequiredNonTraderFallbackBudgetExceeded failure) {
                return outcome(
                        RequiredNonTraderFallbackStatus.WORK_BUDGET_EXHAUSTED,
                        new int[0],
                        failure.limit
                );
            }
        }

        private long visit(int depth) {
            // Every state, the terminal one included, is charged before any work. An overrun
            // thrown from anywhere in the search ends as WORK_BUDGET_EXHAUSTED with the limit it
            // carried.
            budget.enterState();
            // With depthCount 0, the empty selection goes straight to the terminal validator.
            if (depth == depthCount) {
                if (terminalValidator.accepted(selectedCandidateIndexes, budget)) {
                    return SEARCH_SUCCESS;
                }
                // A rejected complete selection blames every depth. Backtracking from here is
                // therefore chronological: the last depth tries its next candidate first.
                deepestFailureDepth = Math.max(deepestFailureDepth, depth);
                return TERMINAL_FAILURE | allDepthsMask;
            }

            int[] candidateIndexes = Objects.requireNonNull(
                    candidateOrder.order(depth, selectedCandidateIndexes, budget),
                    "required nontrader candidate order"
            );
            // The order must list exactly candidateCount indexes. Each is range-checked in the
            // loop, but duplicates are not detected.
            if (candidateIndexes.length != candidateCount) {
                throw new IllegalArgumentException("required nontrader order does not cover its candidate domain");
            }

            long failure = 0L;
            // For depth 3, earlierDepths is 0b0111 and currentDepth is 0b1000.
            long earlierDepths = (1L << depth) - 1L;
            long currentDepth = 1L << depth;
            for (int candidateIndex : candidateIndexes) {
                if (candidateIndex < 0 || candidateIndex >= candidateCount) {
                    throw new IllegalArgumentException("required nontrader candidate escaped its domain");
                }
                long conflicts = conflictEvaluator.conflictMask(
                        depth,
                        candidateIndex,
                        selectedCandidateIndexes,
                        budget
                );
                // A mask of Long.MIN_VALUE rejects the candidate spatially without blaming any
                // earlier depth. It adds no depth bit, so if every candidate here fails this way,
                // no parent's bit is set and the failure passes straight up to the root.
                if (conflicts == SEARCH_SUCCESS) {
                    failure |= SPATIAL_FAILURE;
                    continue;
                }
                // Any other mask must be non-negative and name only depths below this one. A bit
                // at or above this depth would confuse the parents' backjump test and could
                // overlap the flag bits.
                if (conflicts < 0L || (conflicts & ~earlierDepths) != 0L) {
                    throw new IllegalArgumentException("required nontrader conflict mask escaped earlier depths");
                }
                if (conflicts != 0L) {
                    // The blamed depths are kept so that, once this depth is exhausted, the
                    // parents know which earlier choices are worth changing.
                    failure |= SPATIAL_FAILURE | conflicts;
                    continue;
                }
                if (!intrinsicEvaluator.accepted(
                        depth,
                        candidateIndex,
                        selectedCandidateIndexes,
                        budget
                )) {
                    // An intrinsic rejection adds no depth bit, so changing an earlier choice is
                    // never taken to help it.
                    failure |= INTRINSIC_FAILURE;
                    continue;
                }

                selectedCandidateIndexes[depth] = candidateIndex;
                long childResult = visit(depth + 1);
                if (childResult == SEARCH_SUCCESS) {
                    return SEARCH_SUCCESS;
                }
                // A failure that does not involve this depth jumps straight back to an earlier one.
                if ((childResult & allDepthsMask & currentDepth) == 0L) {
                    return childResult;
                }
                // Only this depth's own bit is dropped. Other blamed depths and all failure flags
                // are merged in, so a SPATIAL_FAILURE found deeper still reaches search().
                failure |= childResult & ~currentDepth;
            }

            // The slot is reset only after every candidate has been tried. A backjump returns
            // above and leaves the last tried index here, and a later descent overwrites it before
            // this depth runs again.
            selectedCandidateIndexes[depth] = -1;
            // Exhausted depths and terminal rejections (recorded as depthCount) raise this value.
            // It stays -1 only if no failure was ever recorded.
            deepestFailureDepth = Math.max(deepestFailureDepth, depth);
            return failure;
        }

        private RequiredNonTraderFallbackOutcome outcome(
                RequiredNonTraderFallbackStatus status,
                int[] selectedCandidateIndexes,
                RequiredNonTraderFallbackLimit belowDepthLimit
        ) {
            return new RequiredNonTraderFallbackOutcome(
                    status,
                    selectedCandidateIndexes,
                    budget.visitedStates(),
                    budget.work(),
                    budget.exactCacheEntries(),
                    deepestFailureDepth,
                    belowDepthLimit
            );
        }
    }

    public enum FailureCode {
        DENSITY_CAP_INSUFFICIENT,
        INSUFFICIENT_USABLE_SITE_CANDIDATES,
        TRADER_ENVELOPE_SEPARATION,
        LOCAL_ENVELOPE_CERTIFICATION,
        REGIONAL_GRAPH_DISCONNECTED,
        REGIONAL_ROUTE_BUDGET_EXCEEDED
    }

    public record UsableCell(
            RegionalSettlementPlan.Point point,
            int surfaceY,
            int inlandClearanceBlocks,
            int suitabilityScore
    ) {
        public UsableCell {
            point = Objects.requireNonNull(point, "analytical cell point");
            // The cast to long comes before abs, because Math.abs(Integer.MIN_VALUE) stays
            // negative and would pass the border check.
            if (Math.abs((long) point.x()) > 30_000_000L || Math.abs((long) point.z()) > 30_000_000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    record C3Coverage(int maximumDistanceBlocks, RegionalSettlementPlan.Point farthest) {
    }

    private record C3Placement(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Location location
    ) {
    }

    private record C3BandPlacement(
            List<C3Placement> ordered,
            C3Coverage coverage
    ) {
        private C3BandPlacement {
            // List.copyOf rejects null elements and keeps later changes to the caller's list out.
            ordered = List.copyOf(ordered);
            Objects.requireNonNull(coverage, "C3 band coverage");
            // A complete band holds 7 to 15 placements. An ordinalLimit below 7 would make the
            // greedy early return fail here.
            if (ordered.size() < 7 || ordered.size() > 15) {
                throw new IllegalArgumentException("invalid complete C3 band placement");
            }
        }
    }

    enum ExactPlacementFailureStage {
        NONE("none"),
        SPATIAL_FILTER("spatial_filter"),
        PREVIOUS_ACCEPTANCE_REJECTION("previous_acceptance_rejection"),
        EXACT_LOCATION("exact_location"),
        SURFACE_PREFLIGHT("surface_preflight"),
        GATEWAY("gateway"),
        FINAL_ENVELOPE("final_envelope"),
        FLEET_TRADER("fleet_trader"),
        WORLD_COORDINATE("world_coordinate"),
        COVERAGE("coverage"),
        UNKNOWN("unknown");

        private final String serializedName;

        ExactPlacementFailureStage(String serializedName) {
            this.serializedName = serializedName;
        }

        String serializedName() {
            return serializedName;
        }
    }

    private static boolean fineTraderSeparated(
            PlacementContext context,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate candidateTemplate,
            int x,
            int z,
            C3Placement[] selected,
            int selectedCount
    ) {
        LocalPlaceEnvelope.PlacedEnvelope candidate =
                candidateTemplate.envelope().at(x, z);
        RegionalSettlementPlan.Point candidateCenter =
                new RegionalSettlementPlan.Point(x, z);
        for (int index = 0; index < selectedCount; index++) {
            C3Placement placed = selected[index];
            RegionalSettlementPlan.Point center = placed.location().center();
            // Trader pairs need both an allowed route pair and hasMinimumGap at 1_000, against 96
            // for ordinary locations. With nothing selected yet, the candidate passes.
            if (!context.routePairAllowed(
                    candidateTemplate,
                    candidateCenter,
                    placed.template(),
                    center
            ) || !candidate.hasMinimumGap(
                    placed.template().envelope().at(center.x(), center.z()),
                    1_000
            )) {
                return false;
            }
        }
        return true;
    }

    private static boolean fineLocationSeparated(
            PlacementContext context,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate candidateTemplate,
            int x,
            int z,
            List<C3Placement> selected
    ) {
        LocalPlaceEnvelope.PlacedEnvelope candidate =
                candidateTemplate.envelope().at(x, z);
        RegionalSettlementPlan.Point candidateCenter =
                new RegionalSettlementPlan.Point(x, z);
        for (C3Placement placed : selected) {
            RegionalSettlementPlan.Point center = placed.location().center();
            // Ordinary locations use a gap of 96 where traders use 1_000. An empty selection
            // always passes.
            if (!context.routePairAllowed(
                    candidateTemplate,
                    candidateCenter,
                    placed.template(),
                    center
            ) || !candidate.hasMinimumGap(
                    placed.template().envelope().at(center.x(), center.z()),
                    96
            )) {
                return false;
            }
        }
        return true;
    }

    private static int[] bitIndexes(BitSet bits) {
        int[] indexes = new int[bits.cardinality()];
        int count = 0;
        // The indexes come out in ascending order. For set bits {1, 4, 5} the result is [1, 4, 5].
        for (int index = bits.nextSetBit(0); index >= 0; index = bits.nextSetBit(index + 1)) {
            indexes[count++] = index;
        }
        return indexes;
    }

    private static long squaredDistance(int x, int z, RegionalSettlementPlan.Point point) {
        long dx = (long) x - point.x();
        long dz = (long) z - point.z();
        // The long math and exact operations keep coordinate differences from wrapping. For x 3
        // and z 4 against the origin the result is 25. Points within the world border stay far
        // below the long limit.
        return Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz));
    }

    private static LocationSelection c3LocationSelection(
            ZoneGrid grid,
            List<UsableCell> cells,
            long usableAreaBlocks,
            List<C3Placement> ranks,
            C3Coverage coverage,
            PlacementContext context
    ) {
        return new LocationSelection(
                ranks.stream().map(C3Placement::location).toList(),
                usableAreaBlocks,
                coverage.maximumDistanceBlocks(),
                grid.cells().size(),
                cells.size(),
                context.sealAttempts(),
                context.targetedReplans(),
                context.exactDistanceChecks(),
                context.proposalCount(),
                context.acceptedSeals(),
                context.exactLocationRejects(),
                context.gatewayRejects(),
                context.nativeEnvelopeRejects()
        );
    }

    private static String densityFailureDetail(
            ZoneGrid grid,
            int targetCount,
            int selectedCount,
            RegionalSettlementPlan.Point witness,
            long pocketAreaBlocks,
            int activeUsableCells
    ) {
        // coverage_radius matches the 1_500 threshold used by the greedy completion.
        return "C3_DENSITY_CAP:seed=" + grid.worldSeed()
                + ";zone=" + grid.zone().serializedName()
                + ";expected_locations=" + targetCount
                + ";reached_locations=" + selectedCount
                + ";witness=" + witness.x() + "," + witness.z()
                + ";pocket_area_blocks=" + pocketAreaBlocks
                + ";farthest=" + witness.x() + "," + witness.z()
                + ";usable_area_blocks=" + pocketAreaBlocks
                + ";candidate_budget=" + activeUsableCells
                + ";coverage_radius=1500";
    }

    private static C3TraderCombinationSearch.Outcome<C3BandPlacement> selectC3TraderPlacements(
            ZoneGrid grid,
            List<UsableCell> cells,
            long usableAreaBlocks,
            C3LocalPlaceCatalog catalog,
            PlacementContext context,
            int ordinalLimit,
            int targetCount
    ) {
        List<Integer> traderOrdinals =
                C3RegionalRoleSchedule.traderOrdinals(targetCount);
        List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> traderTemplates =
                traderOrdinals.stream().map(catalog::template).toList();
        int[] traderRadii = traderTemplates.stream()
                .mapToInt(DynamicRegionalPlanner::maximumTemplateRadius)
                .toArray();
        List<List<UsableCell>> traderCandidates = traderTemplates.stream()
                .map(template -> exactTraderCandidates(
                        grid,
                        cells,
                        template,
                        catalog,
                        context
                ))
                .toList();

        // One-element arrays let the validator lambda update shared state across combinations.
        // lastCacheHits starts at the current count, so only hits from this search are counted.
        long[] lastCacheHits = {context.cacheHits()};
        PlanningException[] lastFailure = {null};
        // Starts true and is folded with each rejected combination's non-trader failure.
        boolean[] completeNonTraderAuthorityExhausted = {true};
        ExactTraderCombinationFailureAccumulator traderFailures =
                new ExactTraderCombinationFailureAccumulator();
        C3TraderCombinationSearch.ExactValidator<UsableCell, C3BandPlacement> validator =
                combination -> validateExactTraderCombination(
                        grid,
                        cells,
                        usableAreaBlocks,
                        catalog,
                        context,
                        traderOrdinals,
                        traderTemplates,
                        combination,
                        ordinalLimit,
                        targetCount,
                        lastCacheHits,
                        lastFailure,
                        traderFailures,
                        completeNonTraderAuthorityExhausted
                );
        C3TraderCombinationSearch.Outcome<C3BandPlacement> outcome;
        // Trader arity comes from the role schedule, and only 1 to 3 traders have a search
        // primitive.
        switch (traderOrdinals.size()) {
            case 1 -> outcome = C3TraderCombinationSearch.searchSinglePrimitive(
                    traderCandidates.get(0),
                    DynamicRegionalPlanner::exactSingleTraderCombinationRank,
                    validator
            );
            case 2 -> outcome = C3TraderCombinationSearch.searchPairPrimitive(
                    traderCandidates.get(0),
                    traderCandidates.get(1),
                    (left, right) -> exactTraderCompatible(
                            context,
                            traderTemplates.get(0),
                            left.value(),
                            traderTemplates.get(1),
                            right.value()
                    ),
                    (left, right, bound) -> exactTraderCombinationRank(
                            left,
                            traderRadii[0],
                            right,
                            traderRadii[1],
                            bound
                    ),
                    validator
            );
            case 3 -> outcome = C3TraderCombinationSearch.searchTriplePrimitivePairCached(
                    traderCandidates.get(0),
                    traderCandidates.get(1),
                    traderCandidates.get(2),
                    (left, right) -> exactTraderCompatible(
                            context,
                            traderTemplates.get(0),
                            left.value(),
                            traderTemplates.get(1),
                            right.value()
                    ),
                    (left, right) -> exactTraderCompatible(
                            context,
                            traderTemplates.get(0),
                            left.value(),
                            traderTemplates.get(2),
                            right.value()
                    ),
                    (left, right) -> exactTraderCompatible(
                            context,
                            traderTemplates.get(1),
                            left.value(),
                            traderTemplates.get(2),
                            right.value()
                    ),
                    (firstIndex, secondIndex, left, right, output) -> exactTraderPairFeatures(
                            left,
                            traderRadii[firstIndex],
                            right,
                            traderRadii[secondIndex],
                            output
                    ),
                    DynamicRegionalPlanner::exactTraderCombinationRankPairCached,
                    validator
            );
            default -> throw new IllegalStateException("unsupported C3 trader arity");
        }
        if (!outcome.accepted()) {
            String message = traderCombinationFailureDetail(grid, outcome, traderFailures);
            boolean exhausted = completeOrdinaryAuthorityExhausted(
                    outcome.accepted(),
                    outcome.diagnostics(),
                    completeNonTraderAuthorityExhausted[0]
            );
            // If any non-trader completion failed, the most recent such failure supplies the code,
            // distances and evidence. The combined detail is extended with its message.
            if (lastFailure[0] != null) {
                PlanningException failure = lastFailure[0];
                throw new PlanningException(
                        failure.code(),
                        failure.maximumUnservedDistanceBlocks(),
                        failure.farthestUnservedPoint().orElse(null),
                        failure.usableAreaBlocks(),
                        message + ";last_exact_failure=" + failure.getMessage(),
                        failure.exactNonTraderFailureEvidence(),
                        exhausted,
                        failure.completeRequiredNonTraderAuthorityExhausted()
                );
            }
            // Without a non-trader failure, only NO_COMPATIBLE_TRADER_COMBINATION maps to trader
            // separation. Every other reason maps to local envelope certification.
            FailureCode code = outcome.failureReason()
                    .equals("NO_COMPATIBLE_TRADER_COMBINATION")
                    ? FailureCode.TRADER_ENVELOPE_SEPARATION
                    : FailureCode.LOCAL_ENVELOPE_CERTIFICATION;
            throw new PlanningException(code, -1, null, -1L, message, null, exhausted);
        }
        return outcome;
    }

    private static C3TraderCombinationSearch.Validation<C3BandPlacement>
            validateExactTraderCombination(
                    ZoneGrid grid,
                    List<UsableCell> cells,
                    long usableAreaBlocks,
                    C3LocalPlaceCatalog catalog,
                    PlacementContext context,
                    List<Integer> traderOrdinals,
                    List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> traderTemplates,
                    C3TraderCombinationSearch.Combination<UsableCell> traders,
                    int ordinalLimit,
                    int targetCount,
                    long[] lastCacheHits,
                    PlanningException[] lastFailure,
                    ExactTraderCombinationFailureAccumulator traderFailures,
                    boolean[] completeNonTraderAuthorityExhausted
    ) {
        ArrayList<C3Placement> acceptedTraders = new ArrayList<>(traders.arity());
        for (int index = 0; index < traders.arity(); index++) {
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = traderTemplates.get(index);
            UsableCell cell = traders.candidate(index).value();
            PlacementAttempt acceptedTrader = context.attemptForCombinationSearch(
                    template,
                    cell
            );
            // Traders are placed in order, and the first one that fails rejects the whole
            // combination.
            if (acceptedTrader.placement() == null) {
                traderFailures.recordTraderPlacementFailure(
                        template.identity().ordinal(),
                        cell.point(),
                        template.evidence().templateHash(),
                        acceptedTrader
                );
                return rejectedTraderCombinationValidation(
                        context,
                        lastCacheHits,
                        acceptedTrader.failure()
                );
            }
            acceptedTraders.add(acceptedTrader.placement());
        }
        C3BandPlacement selectedBand;
        try {
            selectedBand = completeC3BandPlacement(
                    grid,
                    cells,
                    usableAreaBlocks,
                    catalog,
                    context,
                    traderOrdinals,
                    acceptedTraders,
                    ordinalLimit,
                    targetCount
            );
        } catch (PlanningException failure) {
            // Performance blockers abort the whole search rather than rejecting just this
            // combination.
            if (isPerformanceBlocker(failure.getMessage())) {
                throw failure;
            }
            completeNonTraderAuthorityExhausted[0] =
                    accumulateClassifiedTupleAuthorityExhaustion(
                            completeNonTraderAuthorityExhausted[0],
                            failure
                    );
            lastFailure[0] = failure;
            traderFailures.recordNonTraderPrefixFailure(failure);
            return rejectedTraderCombinationValidation(
                    context,
                    lastCacheHits,
                    failure.code() + ":" + failure.getMessage()
            );
        }
        long currentCacheHits = context.cacheHits();
        // The count is the cache hits since the previous recorded count. Going from 40 to 52
        // reports 12, and the baseline then advances to 52.
        long requestedSealSolutions = currentCacheHits - lastCacheHits[0];
        lastCacheHits[0] = currentCacheHits;
        return C3TraderCombinationSearch.Validation.accepted(selectedBand, requestedSealSolutions);
    }

    private static C3BandPlacement completeC3BandPlacement(
            ZoneGrid grid,
            List<UsableCell> cells,
            long usableAreaBlocks,
            C3LocalPlaceCatalog catalog,
            PlacementContext context,
            List<Integer> traderOrdinals,
            List<C3Placement> acceptedTraders,
            int ordinalLimit,
            int targetCount
    ) {
        try {
            return completeC3BandPlacementGreedy(
                    grid,
                    cells,
                    usableAreaBlocks,
                    catalog,
                    context,
                    traderOrdinals,
                    acceptedTraders,
                    ordinalLimit,
                    targetCount
            );
        } catch (PlanningException ordinaryFailure) {
            // Any other greedy failure is rethrown unchanged. The fallback also receives the
            // greedy failure.
            if (!requiredNonTraderFallbackTriggered(ordinaryFailure, ordinalLimit)) {
                throw ordinaryFailure;
            }
            return completeC3BandPlacementWithRequiredFallback(
                    grid,
                    cells,
                    usableAreaBlocks,
                    catalog,
                    context,
                    traderOrdinals,
                    acceptedTraders,
                    ordinalLimit,
                    targetCount,
                    ordinaryFailure
            );
        }
    }

    private static C3BandPlacement completeC3BandPlacementGreedy(
            ZoneGrid grid,
            List<UsableCell> cells,
            long usableAreaBlocks,
            C3LocalPlaceCatalog catalog,
            PlacementContext context,
            List<Integer> traderOrdinals,
            List<C3Placement> acceptedTraders,
            int ordinalLimit,
            int targetCount
    ) {
        LinkedHashMap<Integer, C3Placement> placementsByOrdinal =
                new LinkedHashMap<>();
        for (int index = 0; index < traderOrdinals.size(); index++) {
            placementsByOrdinal.put(traderOrdinals.get(index), acceptedTraders.get(index));
        }
        // Traders of every ordinal are in selected from the start, so each non-trader site is
        // chosen against all traders, including those at later ordinals.
        ArrayList<C3Placement> selected = new ArrayList<>(placementsByOrdinal.values());
        ArrayList<C3Placement> orderedPlacements =
                new ArrayList<>(targetCount);
        C3Coverage coverage = null;

        // Ordinals are filled in ascending order. A trader keeps its accepted placement, and any
        // other ordinal gets the farthest site for its template.
        for (int ordinal = 0; ordinal < targetCount; ordinal++) {
            C3Placement placement = placementsByOrdinal.get(ordinal);
            if (placement != null) {
                orderedPlacements.add(placement);
            } else {
                C3Placement placement0 = chooseC3FarthestSite(
                    grid,
                    cells,
                    selected,
                    catalog.template(ordinal),
                    context
            );
            orderedPlacements.add(placement0);
            selected.add(placement0);
            }
            // Coverage is first checked once the prefix reaches ordinalLimit. The first prefix
            // whose farthest usable cell lies within 1_500 of a placement ends the band early.
            if (orderedPlacements.size() >= ordinalLimit) {
                coverage = c3Coverage(cells, orderedPlacements);
                if (coverage.maximumDistanceBlocks() <= 1_500) {
                    return new C3BandPlacement(List.copyOf(orderedPlacements), coverage);
                }
            }
        }

        // coverage stays null only when targetCount is below ordinalLimit. The failure reports the
        // coverage of the last, longest prefix.
        C3Coverage finalCoverage = Objects.requireNonNull(coverage, "C3 target band never reached its minimum");
        throw new PlanningException(
                FailureCode.DENSITY_CAP_INSUFFICIENT,
                finalCoverage.maximumDistanceBlocks(),
                finalCoverage.farthest(),
                usableAreaBlocks,
                densityFailureDetail(
                        grid,
                        targetCount,
                        orderedPlacements.size(),
                        finalCoverage.farthest(),
                        usableAreaBlocks,
                        15
                )
        );
    }

    private static final class RequiredNonTraderFallbackBudgetExceeded extends RuntimeException {
        private final RequiredNonTraderFallbackLimit limit;

        private RequiredNonTraderFallbackBudgetExceeded(
                RequiredNonTraderFallbackLimit limit
        ) {
            // There is no message, no suppression and no stack trace. The exception only carries
            // the limit out of deep recursion, so each overrun skips the cost of filling a trace.
            super(null, null, false, false);
            this.limit = Objects.requireNonNull(limit, "required nontrader fallback limit");
        }
    }

}
