package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {
    public enum FailureCode {
        DENSITY_CAP_INSUFFICIENT,
        INSUFFICIENT_USABLE_SITE_CANDIDATES,
        TRADER_ENVELOPE_SEPARATION,
        LOCAL_ENVELOPE_CERTIFICATION,
        REGIONAL_GRAPH_DISCONNECTED,
        REGIONAL_ROUTE_BUDGET_EXCEEDED
    }

    /**
     * enter returns false to prune a candidate together with everything beneath it. leave undoes a
     * successful enter at the same depth. complete is called for a full selection, and
     * FineExactSearch returns true from it only when the band is built.
     */
    interface FineCartesianVisitor {
        boolean enter(int depth, int candidate);

        void leave(int depth, int candidate);

        boolean complete();
    }

    public record UsableCell(
            RegionalSettlementPlan.Point point,
            int surfaceY,
            int inlandClearanceBlocks,
            int suitabilityScore
    ) {
        public UsableCell {
            point = Objects.requireNonNull(point, "analytical cell point");
            // Casting to long before Math.abs keeps Integer.MIN_VALUE from staying negative and
            // slipping past the check. Coordinates up to ±30,000,000 inclusive are accepted.
            if (Math.abs((long) point.x()) > 30_000_000L || Math.abs((long) point.z()) > 30_000_000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    private record C3Placement(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Location location
    ) {}

    private record C3BandPlacement(List<C3Placement> ordered, C3Coverage coverage) {
        private C3BandPlacement {
            // The list is copied before the size check, so later changes to the caller's list
            // cannot affect a validated band. List.copyOf also rejects null elements.
            ordered = List.copyOf(ordered);
            Objects.requireNonNull(coverage, "C3 band coverage");
            // A complete band holds between 7 and 15 placements.
            if (ordered.size() < 7 || ordered.size() > 15) {
                throw new IllegalArgumentException("invalid complete C3 band placement");
            }
        }
    }

    private static final class FineExactSearch implements FineCartesianVisitor {
        private final ZoneGrid input;
        private final List<UsableCell> coverageCells;
        private final long usableArea;
        private final C3LocalPlaceCatalog catalog;
        private final PlacementContext placements;
        private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
        private final List<Integer> traderOrdinals;
        private final List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> traderTemplates;
        private final int[][] candidateOrders;
        private final C3Placement[] selectedTraders;
        private final int[] selectedCandidateIndexes;
        private final int minimumTargetCount;
        private final int maximumTargetCount;
        private final long possibleCombinations;
        private final long startedNanos = System.nanoTime();
        private final long cacheHitsBeforeSearch;
        private long exactChecked;
        private C3BandPlacement result;
        private int[] winningCandidateIndexes;
        private PlanningException lastExactFailure;
        private String lastFailure = "none";

        private FineExactSearch(
                ZoneGrid input,
                List<UsableCell> coverageCells,
                long usableArea,
                C3LocalPlaceCatalog catalog,
                PlacementContext placements,
                int minimumTargetCount,
                int maximumTargetCount) {
            this.input = input;
            this.coverageCells = coverageCells;
            this.usableArea = usableArea;
            this.catalog = catalog;
            this.placements = placements;
            this.authority = Objects.requireNonNull(catalog.fineCandidateAuthority(), "C3 fine candidate authority");
            this.minimumTargetCount = minimumTargetCount;
            this.maximumTargetCount = maximumTargetCount;
            this.traderOrdinals = C3RegionalRoleSchedule.traderOrdinals(maximumTargetCount);
            this.traderTemplates = traderOrdinals.stream().map(catalog::template).toList();
            this.candidateOrders = new int[traderOrdinals.size()][];
            int[] counts = new int[candidateOrders.length];
            for (int index = 0; index < candidateOrders.length; index++) {
                counts[index] = authority.supportedCandidateCount(traderOrdinals.get(index));
            }
            // The upper bound comes from the authority's supported counts, not from the per-trader
            // candidate orders built below.
            this.possibleCombinations = fineExactCombinationCount(counts);
            for (int index = 0; index < candidateOrders.length; index++) {
                candidateOrders[index] = fineTraderCandidateOrder(
                        input,
                        authority,
                        traderOrdinals.get(index),
                        catalog.coarseAnchor(traderOrdinals.get(index)));
            }
            this.selectedTraders = new C3Placement[traderOrdinals.size()];
            this.selectedCandidateIndexes = new int[traderOrdinals.size()];
            // -1 marks every depth as unselected until enter places a candidate there.
            Arrays.fill(selectedCandidateIndexes, -1);
            // This is the baseline, so the diagnostics report only the cache hits made during this
            // search.
            this.cacheHitsBeforeSearch = placements.cacheHits();
        }

        private C3BandPlacement search() {
            searchFineCartesianProduct(candidateOrders, 30_000_000L, this);
            // This is null when no full combination completed successfully.
            return result;
        }

        @Override
        public boolean enter(int depth, int candidate) {
            traderOrdinals.get(depth);
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = traderTemplates.get(depth);
            int x = authority.x(candidate);
            int z = authority.z(candidate);
            // The candidate is checked against shared availability and against the traders already
            // chosen at shallower depths. Only after that is a placement attempted.
            if (!placements.availableForFineTrader(template, x, z)
                    || !fineTraderSeparated(placements, template, x, z, selectedTraders, depth)) {
                // Rejecting a candidate at this depth settles every combination below it. With
                // order lengths 3, 4 and 5, a rejection at depth 0 counts 4 × 5 = 20 combinations.
                classifyCombinations(suffixCombinationCount(depth + 1));
                return false;
            }
            C3Placement placement = placements
                    .placeForCombinationSearch(template, authority, candidate)
                    .orElse(null);
            if (placement == null) {
                // The placement context's own reason is kept for the exhausted-failure message.
                lastFailure = placements.lastFailure();
                classifyCombinations(suffixCombinationCount(depth + 1));
                return false;
            }
            selectedTraders[depth] = placement;
            selectedCandidateIndexes[depth] = candidate;
            return true;
        }

        @Override
        public void leave(int depth, int candidate) {
            // leave must undo exactly the candidate that the matching enter accepted at this
            // depth. Any mismatch means the enter/leave pairing is broken.
            if (selectedCandidateIndexes[depth] != candidate) {
                throw new IllegalStateException("C3 fine Cartesian backtrack differs from its selected candidate");
            }
            selectedTraders[depth] = null;
            // -1 marks an empty depth, matching the fill done in the constructor.
            selectedCandidateIndexes[depth] = -1;
        }

        @Override
        public boolean complete() {
            // The combination is counted before the attempt, so a completion that throws is still
            // recorded as checked.
            classifyCombinations(1L);
            try {
                result = completeFineC3BandPlacement(
                        input,
                        coverageCells,
                        usableArea,
                        catalog,
                        placements,
                        traderOrdinals,
                        Arrays.asList(selectedTraders),
                        authority,
                        minimumTargetCount,
                        maximumTargetCount);
                // This is a copy, because leave resets selectedCandidateIndexes while the search
                // backtracks.
                winningCandidateIndexes = Arrays.copyOf(
                        selectedCandidateIndexes, selectedCandidateIndexes.length);
                return true;
            } catch (PlanningException e) {
                // Some failures are allowed to escape the search from here. Everything else is
                // recorded as the latest failure, and the search continues.
                rethrowFineExactPerformanceBlocker(e);
                lastExactFailure = e;
                lastFailure = e.code() + ":" + e.getMessage();
                return false;
            }
        }

        /**
         * This is the product of the candidate-order lengths from fromDepth to the last depth. It
         * is 1 when fromDepth is past the last depth, and Math.multiplyExact throws on overflow.
         */
        private long suffixCombinationCount(int fromDepth) {
            long product = 1L;
            for (int depth = fromDepth; depth < candidateOrders.length; depth++) {
                product = Math.multiplyExact(product, candidateOrders[depth].length);
            }
            return product;
        }

        /**
         * This is only valid after a successful search. It reports each chosen trader's candidate
         * id and the size of its candidate order.
         */
        private TraderCombinationSelectionEvidence selectionEvidence(int selectionIndex) {
            if (result == null || winningCandidateIndexes == null) {
                throw new IllegalStateException("fine trader search has no selection");
            }
            List<String> candidateIds = new ArrayList<>(traderOrdinals.size());
            List<Integer> candidateCounts = new ArrayList<>(traderOrdinals.size());
            for (int index = 0; index < traderOrdinals.size(); index++) {
                int candidate = winningCandidateIndexes[index];
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = traderTemplates.get(index);
                candidateIds.add(exactTraderCandidateId(
                        input,
                        template,
                        new RegionalSettlementPlan.Point(authority.x(candidate), authority.z(candidate))));
                candidateCounts.add(candidateOrders[index].length);
            }
            // This sums the per-trader candidate-order lengths, not the combination count.
            long sum = candidateCounts.stream().mapToLong(Integer::longValue).sum();
            TraderCombinationSearchDiagnostics diagnostics = new TraderCombinationSearchDiagnostics(
                    List.of(),
                    traderOrdinals.size(),
                    candidateCounts,
                    sum,
                    0L,
                    0L,
                    possibleCombinations,
                    possibleCombinations,
                    0L,
                    exactChecked,
                    placements.cacheHits() - cacheHitsBeforeSearch,
                    false,
                    true,
                    false,
                    System.nanoTime() - startedNanos,
                    -1L,
                    "none");
            return new TraderCombinationSelectionEvidence(
                    input.worldSeed(),
                    input.zone(),
                    selectionIndex,
                    traderOrdinals.size(),
                    candidateIds,
                    C3TraderCombinationSearch.selectionFingerprint(candidateIds),
                    diagnostics);
        }

        private String lastFailure() {
            return lastFailure;
        }

        /**
         * Counts how many full combinations have been settled, whether accepted or pruned. The
         * running total may never exceed the product of the authority's supported candidate
         * counts. Math.addExact throws on long overflow instead of wrapping.
         */
        private void classifyCombinations(long count) {
            exactChecked = Math.addExact(exactChecked, count);
            if (exactChecked > possibleCombinations) {
                throw new IllegalStateException("C3 fine exact classification exceeded its Cartesian authority");
            }
        }

        private PlanningException exhaustedFailure() {
            // The message names the seed, the zone and the latest recorded failure, which is
            // "none" if nothing failed.
            String message = "C3_FINE_EXACT_TRADER_COMBINATION_EXHAUSTED:seed="
                    + input.worldSeed()
                    + ";zone="
                    + input.zone().serializedName()
                    + ";detail="
                    + lastFailure;
            // If no full combination reached completion, the failure falls back to
            // LOCAL_ENVELOPE_CERTIFICATION with -1 as the distance.
            if (lastExactFailure == null) {
                return new PlanningException(
                        FailureCode.LOCAL_ENVELOPE_CERTIFICATION,
                        -1,
                        message);
            }
            // Otherwise the last completion failure's code and evidence are kept, and its message
            // is appended.
            return new PlanningException(
                    lastExactFailure.code(),
                    lastExactFailure.maximumUnservedDistanceBlocks(),
                    lastExactFailure.farthestUnservedPoint().orElse(null),
                    lastExactFailure.usableAreaBlocks(),
                    message + ";last_exact_failure=" + lastExactFailure.getMessage());
        }
    }

    interface FineSparseCoverageAuthority {
        List<UsableCell> coverageCells();

        LocalPlaceEnvelope envelopeAtDepth(int depth);

        int candidateX(int candidate);

        int candidateZ(int candidate);

        void requireExactPlacement(int[] selectedCandidates, int completeDepth);

        long selectedPrefixRevision(int[] selectedCandidates, int completeDepth);
    }

    private static final class FineCspProductionSearch implements FineSparseCoverageAuthority {
        private final ZoneGrid input;
        private final List<UsableCell> coverageCells;
        private final long usableArea;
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
        private final int[] traderIndexByDepth;
        private final long possibleTraderCombinations;
        private final long startedNanos = System.nanoTime();
        private final long cacheHitsBeforeSearch;
        private final FineCspArena arena;
        private final FineCspSolver solver;
        private final FineStaticGeometryDomains geometryDomains;
        private final FineGeometryEmptyGroupMemo geometryEmptyGroups;
        private final FinePairNogoodEndpointGuard pairNogoodEndpointGuard;
        private final FineStagedGroupSink stagedGroupSink = new FineStagedGroupSink();
        private final FineCoveragePrefixMemo coverageMemo;
        private int[] coverageFailureCandidates;
        private final int[] rankingPrefixCandidates;
        private final LocalPlaceEnvelope.PlacedEnvelope[] rankingPrefixEnvelopes;
        private final int[] exactPlacementCandidates;
        private final C3Placement[] exactPlacements;
        private final long[] stagedReachabilityKeys;
        private int rankingPrefixDepth;
        private long rankingPrefixBuilds;
        private C3BandPlacement pendingResult;
        private int[] winningCandidates;
        private PlanningException lastExactFailure;
        private String lastFailure = "none";
        private boolean coverageFailureWasLast;

        @Override
        public List<UsableCell> coverageCells() {
            return coverageCells;
        }

        @Override
        public LocalPlaceEnvelope envelopeAtDepth(int depth) {
            // Depths are search positions, not template ordinals, so the envelope is looked up
            // through ordinalByDepth.
            return catalog.template(ordinalByDepth[depth]).envelope();
        }

        @Override
        public int candidateX(int candidate) {
            return authority.x(candidate);
        }

        @Override
        public int candidateZ(int candidate) {
            return authority.z(candidate);
        }
    }
}
