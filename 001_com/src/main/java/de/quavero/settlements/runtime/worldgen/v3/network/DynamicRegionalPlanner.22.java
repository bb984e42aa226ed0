package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class DynamicRegionalPlanner {
    /**
     * WORK_BUDGET_EXHAUSTED and MEMORY_BOUND_EXCEEDED are treated as performance limits when
     * failure codes and messages are built.
     */
    enum RequiredNonTraderFallbackStatus {
        SUCCESS,
        SPATIAL_EXHAUSTED,
        SEARCH_EXHAUSTED,
        WORK_BUDGET_EXHAUSTED,
        MEMORY_BOUND_EXCEEDED
    }

    /** Thread-confined probe counting required C3 nontrader fallback invocations and visited states. */
    static final class RequiredNonTraderFallbackProbe implements AutoCloseable {
        private final Thread owner = Thread.currentThread();
        private long invocations;
        private long states;
        private boolean closed;

        private void begin() {
            // Exact arithmetic makes counter overflow throw instead of wrapping.
            invocations = Math.incrementExact(invocations);
        }

        private void complete(long visitedStates) {
            states = Math.addExact(states, visitedStates);
        }

        long invocations() {
            return invocations;
        }

        long states() {
            return states;
        }

        @Override
        public void close() {
            // A probe closes once, on its owning thread, and only while it is still the thread's
            // installed probe. Closing removes it, so later fallback runs on this thread go
            // uncounted.
            if (closed || Thread.currentThread() != owner
                    || REQUIRED_NONTRADER_FALLBACK_PROBE.get() != this) {
                throw new IllegalStateException("invalid required nontrader fallback probe close");
            }
            REQUIRED_NONTRADER_FALLBACK_PROBE.remove();
            closed = true;
        }
    }
    private static final ThreadLocal<RequiredNonTraderFallbackProbe>
            REQUIRED_NONTRADER_FALLBACK_PROBE = new ThreadLocal<>();


    /** Stable, machine readable generation failures. */
    public enum FailureCode {
        DENSITY_CAP_INSUFFICIENT,
        INSUFFICIENT_USABLE_SITE_CANDIDATES,
        TRADER_ENVELOPE_SEPARATION,
        LOCAL_ENVELOPE_CERTIFICATION,
        REGIONAL_GRAPH_DISCONNECTED,
        REGIONAL_ROUTE_BUDGET_EXCEEDED
    }

    /** A block-exact accepted site with its suitability evidence. */
    public record UsableCell(
            RegionalSettlementPlan.Point point,
            int surfaceY,
            int inlandClearanceBlocks,
            int suitabilityScore) {
        public UsableCell {
            point = Objects.requireNonNull(point, "analytical cell point");
            // The values are widened to long before Math.abs, because Math.abs(Integer.MIN_VALUE)
            // stays negative as an int and would pass the check.
            if (Math.abs((long) point.x()) > 30_000_000L
                    || Math.abs((long) point.z()) > 30_000_000L) {
                throw new IllegalArgumentException(
                        "analytical cell lies outside the world border");
            }
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }


    /** C3 coverage summary: the largest unserved distance and the point where it occurs. */
    record C3Coverage(int maximumDistanceBlocks, RegionalSettlementPlan.Point farthest) {}

    private record C3Placement(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Location location) {}

    /** A complete C3 band of 7 to 15 ordered placements with its coverage. */
    private record C3BandPlacement(List<C3Placement> ordered, C3Coverage coverage) {
        private C3BandPlacement {
            // The copy is unmodifiable and throws on null elements.
            ordered = List.copyOf(ordered);
            Objects.requireNonNull(coverage, "C3 band coverage");
            if (ordered.size() < 7 || ordered.size() > 15) {
                throw new IllegalArgumentException("invalid complete C3 band placement");
            }
        }
    }

    /**
     * Maps a non-successful fallback status to a failure code. A density failure seen during the
     * search wins unless the search stopped on a work or memory limit. For example,
     * SEARCH_EXHAUSTED with a density failure gives DENSITY_CAP_INSUFFICIENT, while
     * WORK_BUDGET_EXHAUSTED with one gives LOCAL_ENVELOPE_CERTIFICATION.
     */
    static FailureCode requiredNonTraderFallbackFailureCode(
            RequiredNonTraderFallbackStatus status,
            boolean densityFailureSeen) {
        Objects.requireNonNull(status, "required nontrader fallback status");
        if (status == RequiredNonTraderFallbackStatus.SUCCESS) {
            throw new IllegalArgumentException("successful required fallback has no failure code");
        }
        boolean performanceLimited = status == RequiredNonTraderFallbackStatus.WORK_BUDGET_EXHAUSTED
                || status == RequiredNonTraderFallbackStatus.MEMORY_BOUND_EXCEEDED;
        return densityFailureSeen && !performanceLimited
                ? FailureCode.DENSITY_CAP_INSUFFICIENT : FailureCode.LOCAL_ENVELOPE_CERTIFICATION;
    }

/**
 * Fills the unfilled catalog indices below requiredMinimum by backtracking, keeping every greedy
 * placement fixed. The greedy indices and placements are parallel lists. The fallback is only
 * valid when at least one required index is missing; otherwise the prefix check below throws. For
 * example, with requiredMinimum 7 and greedy indices 0,1,2,4,5, the search fills indices 3 and 6
 * in that order.
 */
private static C3BandPlacement completeC3BandPlacementWithRequiredFallback(
            ZoneGrid grid,
            List<UsableCell> cells,
            long usableAreaBlocks,
            C3LocalPlaceCatalog catalog,
            PlacementContext context,
            List<Integer> greedyIndices,
            List<C3Placement> greedyPlacements,
            int requiredMinimum,
            int requestedMaximum,
            PlanningException greedyFailure) {
        LinkedHashMap<Integer, C3Placement> selected = new LinkedHashMap<>();
        for (int index = 0; index < greedyIndices.size(); index++) {
            selected.put(greedyIndices.get(index), greedyPlacements.get(index));
        }
        int missingCount = requiredMinimum - selected.size();
        int[] requiredIndices = new int[missingCount];
        C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate[] requiredTemplates =
                new C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate[missingCount];
        int resolved = 0;
        for (int index = 0; index < requiredMinimum; index++) {
            if (!selected.containsKey(index)) {
                requiredIndices[resolved] = index;
                requiredTemplates[resolved] = catalog.template(index);
                resolved++;
            }
        }
        // Every greedy index must lie below requiredMinimum for resolved to match missingCount. A
        // prefix the greedy pass already filled completely has no reason to reach this fallback.
        if (resolved != missingCount || missingCount < 1) {
            throw new IllegalStateException("invalid required C3 nontrader prefix");
        }
        RequiredNonTraderFallbackWorkBudget budget =
                context.requiredNonTraderFallbackWorkBudget();
        C3Placement[] chosenRequired = new C3Placement[missingCount];
        LocalPlaceEnvelope.PlacedEnvelope[] envelopes =
                new LocalPlaceEnvelope.PlacedEnvelope[Math.addExact(
                        greedyPlacements.size(), missingCount)];
        C3Placement[] byIndex = new C3Placement[requiredMinimum];
        for (Map.Entry<Integer, C3Placement> selectedEntry : selected.entrySet()) {
            if (selectedEntry.getKey() < requiredMinimum) {
                byIndex[selectedEntry.getKey()] = selectedEntry.getValue();
            }
        }
        // Single-element arrays let the search callbacks write results that the lambdas could not
        // assign to captured locals.
        C3BandPlacement[] completeBand = new C3BandPlacement[1];
        PlanningException[] lastBandFailure = new PlanningException[1];
        PlanningException[] firstDensityFailure = new PlanningException[1];
        RequiredNonTraderFallbackProbe probe = REQUIRED_NONTRADER_FALLBACK_PROBE.get();
        // Visited states are recorded as a difference because the budget comes from the context
        // and may already hold counts from earlier work.
        long initialVisitedStates = budget.visitedStates();
        if (probe != null) {
            probe.begin();
        }
        final RequiredNonTraderFallbackOutcome outcome;
        try {
            outcome = searchRequiredNonTraderFallback(
                    missingCount,
                    cells.size(),
                    262144L,
                    budget,
                    (depth, assigned, searchBudget) -> {
                        int count = 0;
                        for (C3Placement greedyPlacement : greedyPlacements) {
                            envelopes[count++] = c3PlacedEnvelope(greedyPlacement);
                        }
                        for (int selectedIndex = 0; selectedIndex < depth; selectedIndex++) {
                            envelopes[count++] = c3PlacedEnvelope(Objects.requireNonNull(
                                    chosenRequired[selectedIndex], "selected required C3 nontrader"));
                        }
                        // Ranking work is charged before candidates are ordered, so an exhausted
                        // budget stops the search before the cost is paid.
                        searchBudget.chargeRanking(cells.size(), count);
                        return c3FarthestCandidateOrder(
                                grid,
                                cells,
                                envelopes,
                                count,
                                context.coarseAnchor(requiredIndices[depth]),
                                requiredIndices[depth]);
                    },
                    (depth, candidate, assigned, searchBudget) ->
                            requiredNonTraderConflictMask(
                                    cells.get(candidate).point(),
                                    requiredTemplates[depth],
                                    greedyPlacements,
                                    chosenRequired,
                                    depth,
                                    context,
                                    searchBudget),
                    (depth, candidate, assigned, searchBudget) -> {
                        PlacementAttempt attempt =
                                context.attemptForRequiredNonTraderFallback(
                                        requiredTemplates[depth], cells.get(candidate), searchBudget);
                        // A failed attempt stores null at this depth. Later depths and the
                        // terminal callback require non-null values, so they only run after a
                        // successful attempt here.
                        chosenRequired[depth] = attempt.placement();
                        return attempt.placement() != null;
                    },
                    (assigned, searchBudget) -> {
                        for (int resolvedIndex = 0; resolvedIndex < missingCount; resolvedIndex++) {
                            byIndex[requiredIndices[resolvedIndex]] = Objects.requireNonNull(
                                    chosenRequired[resolvedIndex], "required C3 nontrader terminal");
                        }
                        try {
                            completeBand[0] = completeC3BandPlacementFromRequiredPrefix(
                                    grid, cells, usableAreaBlocks, catalog, context, selected,
                                    greedyPlacements, byIndex, requiredMinimum, requestedMaximum,
                                    searchBudget);
                            return true;
                        } catch (PlanningException bandFailure) {
                            // Performance blockers abort the whole search. Any other band failure
                            // is recorded, and returning false lets the search try other
                            // assignments.
                            if (isPerformanceBlocker(bandFailure.getMessage())) {
                                throw bandFailure;
                            }
                            // The last failure is overwritten on each terminal attempt, but only
                            // the first density failure is kept.
                            lastBandFailure[0] = bandFailure;
                            if (bandFailure.code() == FailureCode.DENSITY_CAP_INSUFFICIENT
                                    && firstDensityFailure[0] == null) {
                                firstDensityFailure[0] = bandFailure;
                            }
                            return false;
                        }
                    });
        } finally {
            if (probe != null) {
                probe.complete(Math.subtractExact(
                        budget.visitedStates(), initialVisitedStates));
            }
        }
        // A successful search must have passed through a terminal callback that stored a band.
        if (outcome.status() == RequiredNonTraderFallbackStatus.SUCCESS) {
            return Objects.requireNonNull(
                    completeBand[0], "successful required C3 fallback has no terminal result");
        }
        boolean performanceLimited = outcome.status()
                == RequiredNonTraderFallbackStatus.WORK_BUDGET_EXHAUSTED
                || outcome.status() == RequiredNonTraderFallbackStatus.MEMORY_BOUND_EXCEEDED;
        // Only work-budget and memory-bound exhaustion carry the PERFORMANCE_BLOCKER prefix.
        String performancePrefix = performanceLimited ? "PERFORMANCE_BLOCKER:" : "";
        String detail = performancePrefix
                + "C3_REQUIRED_NONTRADER_FALLBACK_" + outcome.status().name()
                + ":seed=" + grid.worldSeed()
                + ";zone=" + grid.zone().serializedName()
                + ";minimum=" + requiredMinimum
                + ";candidates=" + cells.size()
                + ";stats=" + outcome.detail()
                + ";greedy_failure=" + greedyFailure.getMessage()
                + (lastBandFailure[0] == null
                ? "" : ";last_terminal_failure=" + lastBandFailure[0].getMessage());
        FailureCode failureCode = requiredNonTraderFallbackFailureCode(
                outcome.status(), firstDensityFailure[0] != null);
        // The density failure reuses the first density failure's distance, farthest point and
        // area, so it reports the earliest complete prefix that fell short.
        if (failureCode == FailureCode.DENSITY_CAP_INSUFFICIENT) {
            PlanningException firstDensity = firstDensityFailure[0];
            throw new PlanningException(
                    FailureCode.DENSITY_CAP_INSUFFICIENT,
                    firstDensity.maximumUnservedDistanceBlocks(),
                    firstDensity.farthestUnservedPoint().orElse(null),
                    firstDensity.usableAreaBlocks(),
                    detail + ";first_density_failure=" + firstDensity.getMessage());
        }
        boolean exhaustedAuthority = completeRequiredNonTraderAuthorityExhausted(
                outcome.status(), lastBandFailure[0] != null);
        // Non-density failures carry -1 for distance and area and no farthest point.
        throw new PlanningException(
                failureCode, -1, null, -1L, detail, null, false, exhaustedAuthority);
    }


    // Long.MIN_VALUE marks a conflict with a greedy placement; otherwise bit i marks a conflict
    // with the i-th earlier required placement.
    private static long requiredNonTraderConflictMask(
            RegionalSettlementPlan.Point point,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate placeTemplate,
            List<C3Placement> greedyPlacements,
            C3Placement[] chosenRequired,
            int requiredIndex,
            PlacementContext context,
            RequiredNonTraderFallbackWorkBudget budget) {
        // Greedy placements are fixed, so one conflict with them rejects the candidate outright.
        // Each separation check against a 96-block minimum charges one unit of work.
        for (C3Placement greedyPlacement : greedyPlacements) {
            budget.chargeWork(1L);
            if (!context.separatedAtLeast(
                    placeTemplate,
                    point,
                    greedyPlacement.template(),
                    greedyPlacement.location().center(),
                    96)) {
                return Long.MIN_VALUE;
            }
        }
        long mask = 0L;
        for (int index = 0; index < requiredIndex; index++) {
            C3Placement placement = Objects.requireNonNull(
                    chosenRequired[index], "earlier required C3 nontrader");
            budget.chargeWork(1L);
            if (!context.separatedAtLeast(
                    placeTemplate,
                    point,
                    placement.template(),
                    placement.location().center(),
                    96)) {
                mask |= 1L << index;
            }
        }
        return mask;
    }


    /**
     * Builds the band from a complete required prefix, then appends indices up to requestedMaximum
     * until the maximum unserved distance is at most 1500 blocks. The coverage list holds the
     * greedy placements plus the newly placed required ones; greedy picks already in it are not
     * added twice. The list steers site choice, while the distance is measured over the ordered
     * band only. The band must end with 7 to 15 placements, or the C3BandPlacement constructor
     * throws.
     */
    private static C3BandPlacement completeC3BandPlacementFromRequiredPrefix(
            ZoneGrid grid,
            List<UsableCell> cells,
            long usableAreaBlocks,
            C3LocalPlaceCatalog catalog,
            PlacementContext context,
            Map<Integer, C3Placement> selected,
            List<C3Placement> greedyPlacements,
            C3Placement[] requiredByIndex,
            int requiredMinimum,
            int requestedMaximum,
            RequiredNonTraderFallbackWorkBudget budget) {
        ArrayList<C3Placement> coverage = new ArrayList<>(greedyPlacements);
        ArrayList<C3Placement> ordered = new ArrayList<>(requestedMaximum);
        for (int index = 0; index < requiredMinimum; index++) {
            C3Placement placement = Objects.requireNonNull(
                    requiredByIndex[index], "complete required C3 prefix");
            ordered.add(placement);
            if (!selected.containsKey(index)) {
                coverage.add(placement);
            }
        }
        budget.chargeCoverage(cells.size(), ordered.size());
        C3Coverage c3Coverage = c3Coverage(cells, ordered);
        if (c3Coverage.maximumDistanceBlocks() <= 1500) {
            return new C3BandPlacement(List.copyOf(ordered), c3Coverage);
        }
        for (int index = requiredMinimum; index < requestedMaximum; index++) {
            // A greedy pick at this index is reused as is. Only gaps get a new farthest site.
            C3Placement placement = selected.get(index);
            if (placement == null) {
                placement = chooseC3FarthestSite(
                        grid, cells, coverage, catalog.template(index), context, budget);
                coverage.add(placement);
            }
            ordered.add(placement);
            budget.chargeCoverage(cells.size(), ordered.size());
            c3Coverage = c3Coverage(cells, ordered);
            if (c3Coverage.maximumDistanceBlocks() <= 1500) {
                return new C3BandPlacement(List.copyOf(ordered), c3Coverage);
            }
        }
        throw new PlanningException(
                FailureCode.DENSITY_CAP_INSUFFICIENT,
                c3Coverage.maximumDistanceBlocks(),
                c3Coverage.farthest(),
                usableAreaBlocks,
                densityFailureDetail(
                        grid,
                        requestedMaximum,
                        ordered.size(),
                        c3Coverage.farthest(),
                        usableAreaBlocks,
                        15));
    }

    private static <R> C3TraderCombinationSearch.Validation<R> rejectedTraderCombinationValidation(
            PlacementContext context,
            long[] previousCacheHits,
            String revisionWitness) {
        // previousCacheHits is a one-slot cursor owned by the caller. Each rejection reports only
        // the hits since the previous call, then advances the cursor.
        long currentHits = context.cacheHits();
        long hitsDelta = currentHits - previousCacheHits[0];
        previousCacheHits[0] = currentHits;
        return C3TraderCombinationSearch.Validation.rejected(revisionWitness, hitsDelta);
    }

    private static List<C3TraderCombinationSearch.Candidate<UsableCell>>
            exactTraderCandidates(
            ZoneGrid grid,
            List<UsableCell> cells,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate placeTemplate,
            C3LocalPlaceCatalog catalog,
            PlacementContext context) {
        int placeIndex = placeTemplate.identity().ordinal();
        ArrayList<C3TraderCombinationSearch.Candidate<UsableCell>> candidates =
                new ArrayList<>(cells.size());
        for (UsableCell cell : cells) {
            // Because && binds tighter than ||, the surface preflight applies only when it is
            // enabled and no fine candidate authority is set.
            if (!context.availableForTraderGraph(placeTemplate, cell.point())
                    || catalog.exactSurfacePreflight()
                    && catalog.fineCandidateAuthority() == null
                    && !context.exactLocalEnvelopeSurfacePreflightClear(
                    placeTemplate, cell.point())) continue;
            // Ranks by squared distance to the coarse anchor, then by higher suitability through
            // the negated score, then by the grid tie value, then by x and z. This gives a
            // deterministic total order.
            candidates.add(new C3TraderCombinationSearch.Candidate<>(
                    exactTraderCandidateId(grid, placeTemplate, cell.point()),
                    new C3TraderCombinationSearch.StableRank(
                            cell.point().squaredDistance(catalog.coarseAnchor(placeIndex)),
                            -cell.suitabilityScore(),
                            tie(grid, cell.point(), placeIndex),
                            cell.point().x(), cell.point().z()),
                    cell));
        }
        return List.copyOf(candidates);
    }

    private static String exactTraderCandidateId(
            ZoneGrid grid,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate placeTemplate,
            RegionalSettlementPlan.Point point) {
        // Seed, zone, place ordinal, coordinates and template hash together keep ids distinct
        // across worlds, zones and template revisions.
        return "c3-exact|" + grid.worldSeed() + "|" + grid.zone().serializedName()
                + "|" + placeTemplate.identity().ordinal() + "|" + point.x() + ","
                + point.z() + "|" + placeTemplate.evidence().templateHash();
    }

    private static boolean exactTraderCompatible(
            PlacementContext context,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate firstPlace,
            UsableCell first,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate secondPlace,
            UsableCell second) {
        // A pair is compatible only if the two sites are different points and the envelopes are at
        // least 1000 blocks apart.
        return !first.point().equals(second.point()) && context.separatedAtLeast(
                firstPlace, first.point(), secondPlace, second.point(), 1000);
    }

    private static void exactSingleTraderCombinationRank(
            C3TraderCombinationSearch.Candidate<UsableCell> first,
            C3TraderCombinationSearch.PrimitiveRank rank) {
        long primaryRank = 0L;
        primaryRank = Math.addExact(primaryRank, first.rank().primary());
        long preferencePenalty = 0L;
        long negativeSuitability = 0L;
        negativeSuitability = Math.subtractExact(
                negativeSuitability, first.value().suitabilityScore());
        // A single trader has no pairs, so the penalty and both deviation fields are zero.
        rank.set(primaryRank, preferencePenalty, 0L, negativeSuitability, 0L);
    }

    private static void exactTraderCombinationRank(
            C3TraderCombinationSearch.Candidate<UsableCell> first,
            int firstSeparation,
            C3TraderCombinationSearch.Candidate<UsableCell> second,
            int secondSeparation,
            C3TraderCombinationSearch.PrimitiveRank rank) {
        long primaryRank = 0L;
        long preferencePenalty = 0L;
        long maximumDeviation = 0L;
        long negativeSuitability = 0L;
        long primaryRank0 = Math.addExact(primaryRank, first.rank().primary());
        negativeSuitability = Math.subtractExact(
                negativeSuitability, first.value().suitabilityScore());
        int pairGap0 = approximateEnvelopeGap(
                first.value().point(), firstSeparation,
                second.value().point(), secondSeparation);
        preferencePenalty = Math.addExact(preferencePenalty, preferencePenalty(pairGap0));
        // Deviation is the distance of the pair gap from 2000 blocks. For example, a gap of 1700
        // or 2300 gives 300.
        long deviation0 = Math.abs(pairGap0 - 2000L);
        maximumDeviation = Math.max(maximumDeviation, deviation0);
        primaryRank0 = Math.addExact(primaryRank0, second.rank().primary());
        negativeSuitability = Math.subtractExact(
                negativeSuitability, second.value().suitabilityScore());
        rank.set(
                primaryRank0, preferencePenalty,
                deviation0,
                negativeSuitability, maximumDeviation);
    }

    /**
     * These must be the same penalty and deviation the uncached rank computes, so the cached and
     * uncached three-trader ranks agree.
     */
    private static void exactTraderPairFeatures(
            C3TraderCombinationSearch.Candidate<UsableCell> first,
            int firstSeparation,
            C3TraderCombinationSearch.Candidate<UsableCell> second,
            int secondSeparation,
            C3TraderCombinationSearch.PrimitivePairFeatures features) {
        int gap = approximateEnvelopeGap(
                first.value().point(), firstSeparation,
                second.value().point(), secondSeparation);
        features.set(preferencePenalty(gap), Math.abs(gap - 2000L));
    }

    /**
     * Equivalent to the uncached three-trader rank, using precomputed pair features for pairs 0-1,
     * 0-2 and 1-2. The fields are the summed primary ranks, summed penalties, summed deviation,
     * negated suitability sum and largest single deviation.
     */
    private static void exactTraderCombinationRankPairCached(
            C3TraderCombinationSearch.Candidate<UsableCell> first,
            C3TraderCombinationSearch.Candidate<UsableCell> second,
            C3TraderCombinationSearch.Candidate<UsableCell> third,
            long pair01Penalty,
            long pair01Deviation,
            long pair02Penalty,
            long pair02Deviation,
            long pair12Penalty,
            long pair12Deviation,
            C3TraderCombinationSearch.PrimitiveRank rank) {
        long primaryRank = 0L;
        long preferencePenalty = 0L;
        long totalDeviation = 0L;
        long maximumDeviation = 0L;
        long negativeSuitability = 0L;
        long primaryRank0 = Math.addExact(primaryRank, first.rank().primary());
        negativeSuitability = Math.subtractExact(
                negativeSuitability, first.value().suitabilityScore());
        preferencePenalty = Math.addExact(preferencePenalty, pair01Penalty);
        totalDeviation = Math.addExact(totalDeviation, pair01Deviation);
        maximumDeviation = Math.max(maximumDeviation, pair01Deviation);
        preferencePenalty = Math.addExact(preferencePenalty, pair02Penalty);
        totalDeviation = Math.addExact(totalDeviation, pair02Deviation);
        maximumDeviation = Math.max(maximumDeviation, pair02Deviation);
        primaryRank0 = Math.addExact(primaryRank0, second.rank().primary());
        negativeSuitability = Math.subtractExact(
                negativeSuitability, second.value().suitabilityScore());
        preferencePenalty = Math.addExact(preferencePenalty, pair12Penalty);
        totalDeviation = Math.addExact(totalDeviation, pair12Deviation);
        maximumDeviation = Math.max(maximumDeviation, pair12Deviation);
        primaryRank0 = Math.addExact(primaryRank0, third.rank().primary());
        negativeSuitability = Math.subtractExact(
                negativeSuitability, third.value().suitabilityScore());
        rank.set(primaryRank0, preferencePenalty,
                totalDeviation,
                negativeSuitability, maximumDeviation);
    }

    private static void exactTraderCombinationRank(
            C3TraderCombinationSearch.Candidate<UsableCell> first,
            int firstPairSeparation,
            C3TraderCombinationSearch.Candidate<UsableCell> second,
            int secondPairSeparation,
            C3TraderCombinationSearch.Candidate<UsableCell> third,
            int thirdPairSeparation,
            C3TraderCombinationSearch.PrimitiveRank rank) {
        long primaryRank = 0L;
        long preferencePenalty = 0L;
        long totalDeviation = 0L;
        long maximumDeviation = 0L;
        long negativeSuitability = 0L;
        long primaryRank0 = Math.addExact(primaryRank, first.rank().primary());
        negativeSuitability = Math.subtractExact(
                negativeSuitability, first.value().suitabilityScore());
        // The first candidate's separation is used for both pairs that involve it.
        int pairGap0 = approximateEnvelopeGap(
                first.value().point(), firstPairSeparation,
                second.value().point(), secondPairSeparation);
        preferencePenalty = Math.addExact(preferencePenalty, preferencePenalty(pairGap0));
        long deviation0 = Math.abs(pairGap0 - 2000L);
        totalDeviation = Math.addExact(totalDeviation, deviation0);
        maximumDeviation = Math.max(maximumDeviation, deviation0);
        int pairGap1 = approximateEnvelopeGap(
                first.value().point(), firstPairSeparation,
                third.value().point(), thirdPairSeparation);
        preferencePenalty = Math.addExact(preferencePenalty, preferencePenalty(pairGap1));
        long deviation1 = Math.abs(pairGap1 - 2000L);
        totalDeviation = Math.addExact(totalDeviation, deviation1);
        maximumDeviation = Math.max(maximumDeviation, deviation1);
        primaryRank0 = Math.addExact(primaryRank0, second.rank().primary());
        negativeSuitability = Math.subtractExact(
                negativeSuitability, second.value().suitabilityScore());
        int pairGap2 = approximateEnvelopeGap(
                second.value().point(), secondPairSeparation,
                third.value().point(), thirdPairSeparation);
        preferencePenalty = Math.addExact(preferencePenalty, preferencePenalty(pairGap2));
        long deviation2 = Math.abs(pairGap2 - 2000L);
        totalDeviation = Math.addExact(totalDeviation, deviation2);
        maximumDeviation = Math.max(maximumDeviation, deviation2);
        primaryRank0 = Math.addExact(primaryRank0, third.rank().primary());
        negativeSuitability = Math.subtractExact(
                negativeSuitability, third.value().suitabilityScore());
        rank.set(
                primaryRank0,
                preferencePenalty, totalDeviation,
                negativeSuitability,
                maximumDeviation);
    }

    private static String traderCombinationFailureDetail(
            ZoneGrid grid,
            C3TraderCombinationSearch.Outcome<?> outcome,
            ExactTraderCombinationFailureAccumulator failures) {
        TraderCombinationSearchDiagnostics diagnostics = outcome.diagnostics();
        return outcome.failureReason()
                + ":seed=" + grid.worldSeed()
                + ";zone=" + grid.zone().serializedName()
                + ";arity=" + diagnostics.arity()
                + ";candidate_counts=" + diagnostics.candidateCounts()
                + ";candidates=" + diagnostics.fullGraphCandidates()
                + ";pairs=" + diagnostics.compatiblePairs()
                + "/" + diagnostics.fullGraphPairs()
                + ";combinations=" + diagnostics.compatibleCombinations()
                + "/" + diagnostics.possibleCombinations()
                + ";pre_pruned=" + diagnostics.prePrunedCombinations()
                + ";exact_checked=" + diagnostics.exactCheckedCombinations()
                + ";cache_hits=" + diagnostics.cacheHits()
                + ";time_nanos=" + diagnostics.elapsedNanos()
                + ";allocated_bytes=" + diagnostics.allocatedBytes()
                + ";complete_graph=" + diagnostics.completeCheapGraphBuilt()
                + ";search_complete=" + diagnostics.searchComplete()
                + ";artificial_top_k=" + diagnostics.artificialTopK()
                + ";exact_failure_evidence=" + failures.detail()
                + ",accounts_for_exact_checked="
                + failures.accountsFor(diagnostics.exactCheckedCombinations())
                + ";detail=" + diagnostics.failureReason();
    }

    private static C3Placement chooseC3FarthestSite(
            ZoneGrid grid,
            List<UsableCell> cells,
            List<C3Placement> existing,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate placeTemplate,
            PlacementContext context) {
        return chooseC3FarthestSite(
                grid, cells, existing, placeTemplate, context, null);
    }

}
