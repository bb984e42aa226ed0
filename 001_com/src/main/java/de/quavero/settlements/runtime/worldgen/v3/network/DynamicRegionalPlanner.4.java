package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    interface FineCartesianVisitor {
        boolean enter(int depth, int candidate);

        void leave(int depth, int candidate);

        boolean complete();
    }

    public enum FailureCode {
        DENSITY_CAP_INSUFFICIENT,
        INSUFFICIENT_USABLE_SITE_CANDIDATES,
        TRADER_ENVELOPE_SEPARATION,
        LOCAL_ENVELOPE_CERTIFICATION,
        REGIONAL_GRAPH_DISCONNECTED,
        REGIONAL_ROUTE_BUDGET_EXCEEDED
    }

    public record UsableCell(RegionalSettlementPlan.Point point, int surfaceY, int inlandClearanceBlocks,
            int suitabilityScore) {
        public UsableCell {
            point = Objects.requireNonNull(point, "analytical cell point");
            // Widening to long before Math.abs keeps Integer.MIN_VALUE from staying negative and
            // slipping past the border test.
            if (Math.abs((long) point.x()) > 30000000L || Math.abs((long) point.z()) > 30000000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            // Clearance and score are counts, so 0 is allowed and negative values are rejected.
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    record C3Coverage(int maximumDistanceBlocks, RegionalSettlementPlan.Point farthest) {}

    private record C3Placement(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Location location) {}

    private record C3BandPlacement(List<C3Placement> ordered, C3Coverage coverage) {
        private C3BandPlacement {
            ordered = List.copyOf(ordered);
            Objects.requireNonNull(coverage, "C3 band coverage");
            // A complete band placement holds between 7 and 15 places. Size is checked after the
            // copy, so later changes to the caller's list cannot affect it.
            if (ordered.size() < 7 || ordered.size() > 15) {
                throw new IllegalArgumentException("invalid complete C3 band placement");
            }
        }
    }

    private static LocationSelection lazyC3LocationSelection(ZoneGrid grid, List<UsableCell> candidates,
            long seed, List<C3Placement> ordered, C3Coverage coverage,
            C3LocalPlaceCatalog.LazyContinuationDiagnostics diagnostics, int attemptIndex) {
        // Every exact call must have ended in exactly one of the four recorded outcomes.
        long exactCalls = Math.addExact(
                Math.addExact(diagnostics.acceptedSeals(), diagnostics.exactLocationRejects()),
                Math.addExact(diagnostics.gatewayRejects(), diagnostics.nativeEnvelopeRejects()));
        // Both counts must agree. This check also fails when no selection is present, even if the
        // counts match.
        if (!diagnostics.selectionPresent() || exactCalls != diagnostics.search().exactCalls()) {
            throw new IllegalStateException("C3 lazy selection diagnostics differ from physical exact search");
        }
        // The attempt count is attemptIndex + 1. Each toIntExact throws instead of truncating a
        // counter that grew past int range.
        return new LocationSelection(ordered.stream().map(C3Placement::location).toList(), seed,
                coverage.maximumDistanceBlocks(), grid.cells().size(), candidates.size(),
                Math.toIntExact(exactCalls), attemptIndex, Math.toIntExact(diagnostics.coverageDistanceChecks()),
                Math.incrementExact(attemptIndex), Math.toIntExact(diagnostics.acceptedSeals()),
                Math.toIntExact(diagnostics.exactLocationRejects()), Math.toIntExact(diagnostics.gatewayRejects()),
                Math.toIntExact(diagnostics.nativeEnvelopeRejects()));
    }

    private static C3Placement lazyC3Placement(ZoneGrid grid, C3LocalPlaceCatalog.LazyResolvedPlacement placement,
            GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult result) {
        C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = placement.template();
        UsableCell cell = placement.candidate();
        int ordinal = placement.ordinal();
        // A placement must agree with its accepted exact receipt on zone, ordinal, template hash
        // and cell point. Otherwise the location below would mix data from two different checks.
        if (!result.accepted()
                || !result.matches(grid.zone(), ordinal, template.evidence().templateHash(), cell.point())) {
            throw new IllegalStateException("C3 lazy placement differs from its terminal exact receipt");
        }
        C3LocalPlaceTemplatePlanner.TemplateIdentity identity = template.identity();
        // The route anchor uses the gateway's point and surface, while the location's own height
        // comes from the anchor sample.
        RegionalRouteAnchor anchor = new RegionalRouteAnchor(result.gatewayPoint(),
                result.gatewaySample().surfaceY());
        RegionalSettlementPlan.Location location = new RegionalSettlementPlan.Location(identity.locationId(),
                cell.point(), result.anchorSample().surfaceY(), identity.role().envelopeRadiusBlocks(),
                cell.inlandClearanceBlocks(), identity.role(), identity.traderRole(), identity.plotCount(),
                template.evidence(), template.gateway(), anchor, template.envelope(), result.certificate());
        return new C3Placement(template, location);
    }

    private static TraderCombinationSelectionEvidence lazyTraderSelectionEvidence(ZoneGrid grid, int targetCount,
            C3LocalPlaceCatalog.LazyContinuation continuation, List<C3Placement> ordered, long searchBound) {
        int placementCount = ordered.size();
        List<Integer> traderOrdinals = C3RegionalRoleSchedule.totalTraderOrdinals(targetCount, grid.zone(),
                placementCount);
        List<String> candidateIds = new ArrayList<>(traderOrdinals.size());
        List<Integer> candidateCounts = new ArrayList<>(traderOrdinals.size());
        long combinationProduct = 1L;
        long candidateSum = 0L;
        for (int ordinal : traderOrdinals) {
            // Trader ordinals index into the ordered placements, so each one must be below
            // placementCount.
            C3Placement placement = ordered.get(ordinal);
            candidateIds.add(exactTraderCandidateId(grid, placement.template(), placement.location().center()));
            int logicalCandidateCount = continuation.logicalCandidateCount(ordinal);
            // One trader with no candidates would make the product 0. That is treated as a broken
            // continuation, not as an empty search.
            if (logicalCandidateCount < 1) {
                throw new IllegalStateException("C3 lazy selected trader has an empty logical authority");
            }
            candidateCounts.add(logicalCandidateCount);
            candidateSum = Math.addExact(candidateSum, logicalCandidateCount);
            combinationProduct = saturatingDiagnosticProduct(combinationProduct, logicalCandidateCount);
        }
        LazyC3CandidateSearch.Diagnostics searchDiagnostics = continuation.diagnostics().search();
        // The product may have saturated at Long.MAX_VALUE, so the visited count is capped at it
        // and never reports more combinations than exist.
        long visitedCombinations = Math.min(searchDiagnostics.terminalProposals(), combinationProduct);
        TraderCombinationSearchDiagnostics combinationDiagnostics = new TraderCombinationSearchDiagnostics(
                List.of(), traderOrdinals.size(), candidateCounts, candidateSum, 0L, 0L, combinationProduct,
                combinationProduct, 0L, visitedCombinations, searchDiagnostics.cacheHits(), false, true, false,
                searchBound, -1L, "none");
        return new TraderCombinationSelectionEvidence(grid.worldSeed(), grid.zone(), placementCount,
                traderOrdinals.size(), candidateIds, C3TraderCombinationSearch.selectionFingerprint(candidateIds),
                combinationDiagnostics);
    }

    static long saturatingDiagnosticProduct(long left, long right) {
        if (left < 0L || right < 0L) {
            throw new IllegalArgumentException("diagnostic factors must be non-negative");
        }
        if (left == 0L || right == 0L) {
            return 0L;
        }
        // Dividing instead of multiplying keeps the overflow test itself from overflowing. For
        // example, 3 × 5 gives 15, but 2^62 × 4 gives Long.MAX_VALUE because Long.MAX_VALUE / 4 is
        // less than 2^62. The zero case returns early, so the division never has a zero divisor.
        return left > Long.MAX_VALUE / right ? Long.MAX_VALUE : left * right;
    }

    private static LocationSelection selectFineC3LocationsInBand(ZoneGrid grid, C3LocalPlaceCatalog catalog,
            PlacementContext context, List<UsableCell> candidates, long seed, int minimumTarget,
            int maximumTarget) {
        int traderCount = C3RegionalRoleSchedule.traderCount(minimumTarget);
        // Every target in the band must schedule the same number of traders, so one search covers
        // the whole band. An inverted band is rejected as well.
        if (maximumTarget < minimumTarget || C3RegionalRoleSchedule.traderCount(maximumTarget) != traderCount) {
            throw new IllegalArgumentException("C3 target band must have one trader arity");
        }
        FineCspProductionSearch search = context.fineCspSearch(candidates, seed, minimumTarget, maximumTarget);
        C3BandPlacement placement = search.search();
        // Null means the search ran out of options. The search supplies its own failure to throw.
        if (placement == null) {
            throw search.exhaustedFailure();
        }
        context.recordTraderCombinationSelection(search.selectionEvidence(placement.ordered().size()),
                placement.ordered());
        return c3LocationSelection(grid, candidates, seed, placement.ordered(), placement.coverage(), context);
    }

    static boolean searchFineCartesianProduct(int[][] candidateOrders, FineCartesianVisitor visitor) {
        // With no bound given, Long.MAX_VALUE stands in for unlimited work.
        return searchFineCartesianProduct(candidateOrders, Long.MAX_VALUE, visitor);
    }

    static boolean searchFineCartesianProduct(int[][] candidateOrders, long workBound,
            FineCartesianVisitor visitor) {
        Objects.requireNonNull(candidateOrders, "C3 fine Cartesian candidate orders");
        Objects.requireNonNull(visitor, "C3 fine Cartesian visitor");
        // A bound below 1 could never admit even the first prefix.
        if (workBound < 1L) {
            throw new IllegalArgumentException("C3 fine Cartesian work bound must be positive");
        }
        // One empty partition would make the whole product empty, so it is rejected up front and
        // never read as a search that found nothing.
        for (int[] partition : candidateOrders) {
            if (partition == null || partition.length == 0) {
                throw new IllegalArgumentException("C3 fine Cartesian partition must be non-empty");
            }
        }
        return searchFineCartesianProduct(candidateOrders, 0, workBound, new long[1], visitor);
    }

    // Depth-first walk over the partitions; prefixStates[0] counts every entered prefix against the bound.
    private static boolean searchFineCartesianProduct(int[][] candidateOrders, int depth, long workBound,
            long[] prefixStates, FineCartesianVisitor visitor) {
        // With no partitions at all, the empty product has one member, and complete() alone
        // decides the result.
        if (depth == candidateOrders.length) {
            return visitor.complete();
        }
        for (int candidate : candidateOrders[depth]) {
            // Every candidate tried at any depth counts against the bound, including ones the
            // visitor then rejects. The total therefore counts prefixes tried, not full
            // combinations reached.
            prefixStates[0] += 1L;
            // Going over the bound throws rather than returning false. This keeps a search that
            // ran out of budget apart from one that proved the product has no valid member.
            if (prefixStates[0] > workBound) {
                throw new PlanningException(FailureCode.TRADER_ENVELOPE_SEPARATION, -1,
                        "C3_FINE_EXACT_PERFORMANCE_BLOCKER:prefix_states=" + prefixStates[0] + ";bound="
                                + workBound);
            }
            if (visitor.enter(depth, candidate)) {
                if (searchFineCartesianProduct(candidateOrders, depth + 1, workBound, prefixStates, visitor)) {
                    return true;
                }
                // leave undoes enter only when the subtree failed. On success the return at 185
                // skips it, so the visitor's state still holds the completed selection.
                visitor.leave(depth, candidate);
            }
        }
        return false;
    }

    @FunctionalInterface
    interface FinePrimaryGroupCandidateSink {
        void accept(int candidate);
    }

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long units, String operation);
    }

    @FunctionalInterface
    interface FineCspSelectedPairAllowed {
        boolean allowed(int earlier, int later);
    }

    interface FineCspShellSource {
        int loadShell(
                int depth,
                int shellIndex,
                int[] selected,
                int selectedCount,
                int[] candidates,
                int[] secondaryKeys,
                long[] stableTies,
                int offset,
                int capacity,
                FineCspWorkCharger charger);

        default FineCspShellCursor nextShell(
                int depth,
                int shellIndex,
                int[] selected,
                int selectedCount,
                int capacity,
                FineCspWorkCharger charger) {
            // By default no shell is skipped and nothing is staged, so the requested shell is
            // loaded as it is.
            return new FineCspShellCursor(shellIndex, 0);
        }

        default int shellSize(
                int depth,
                int shellIndex,
                int[] selected,
                int selectedCount,
                int capacity,
                FineCspWorkCharger charger) {
            // Unless overridden, every shell is assumed to fill the whole capacity.
            return capacity;
        }

        default FineCspShellCursor stageNextShell(
                int depth,
                int shellIndex,
                int[] selected,
                int selectedCount,
                int capacity,
                FineCspShellStage stage,
                FineCspWorkCharger charger) {
            // By default the stage is ignored and the plain cursor is returned.
            return nextShell(
                    depth,
                    shellIndex,
                    selected,
                    selectedCount,
                    capacity,
                    charger);
        }

        default FineCspShellCursor stageNextShellAfterPreparedForward(
                int depth,
                int shellIndex,
                int[] selected,
                int selectedCount,
                int capacity,
                FineCspShellStage stage,
                FineCspWorkCharger charger) {
            // A source that does not override this fails loudly, so a prepared prefix is never
            // silently ignored.
            throw new IllegalStateException(
                    "C3 fine shell source cannot consume "
                            + "a prepared-prefix handoff");
        }
    }

    record FineCspShellCursor(int shellIndex, int skippedShells, int stagedCount) {
        FineCspShellCursor(int shellIndex, int skippedShells) {
            // The two-argument form always leaves the staged count unset.
            this(shellIndex, skippedShells, -1);
        }

        FineCspShellCursor {
            // An exhausted cursor (shellIndex -1) never carries a staged count.
            if (shellIndex < -1 || skippedShells < 0 || stagedCount < -1
                    || shellIndex < 0 && stagedCount >= 0) {
                throw new IllegalArgumentException("invalid C3 fine physical-shell cursor");
            }
        }
    }

    static final class FineCspArena
            implements FineCspWorkCharger, FineCspShellStage {
        private static final long MODELED_BASE_BYTES = 512L;
        private static final int[] EMPTY_INTS = new int[0];
        private static final long[] EMPTY_LONGS = new long[0];

        private final int depthCount;
        private final long maximumModeledBytes;
        private final long fixedModeledBytes;
        private final long maximumWork;
        private final FineCspWorkCharger cumulativeWork;
        private final int[] maximumShellSizes;
        private final int[] selectedCandidates;
        private final int[] nextShellIndexes;
        private final int[] heapSizes;
        private final int[] heapOffsets;
        private final int[] heapSlots;
        private final long[] conflictUnions;
        private final long[] selectedPrefixRevisions;
        private int[] heapCandidates = EMPTY_INTS;
        private int[] heapSecondaryKeys = EMPTY_INTS;
        private long[] heapStableTies = EMPTY_LONGS;
        private int poolTop;
        private long modeledBytes;
        private long maximumModeledPeakBytes;
        private long work;
        private long shellLoads;
        private long candidatePops;
        private long heapComparisons;
        private long monotoneResumes;
        private long hardResets;
        private long constraintGeneration;
        private long resetEpoch = 1L;
        private long nextSelectedPrefixRevision = 1L;

        private int stagingDepth = -1;
        private int stagingShell = -1;
        private int stagingCapacity;
        private int stagingOffset = -1;
        private int stagingSize;
        private int stagingRanked;

        FineCspArena(
                int[] shellSizes,
                long maximumModeledBytes,
                long maximumWork) {
            this(shellSizes, 0L, maximumModeledBytes, maximumWork,
                    null);
        }

        FineCspArena(
                int[] shellSizes,
                long maximumModeledBytes,
                long maximumWork,
                FineCspWorkCharger cumulativeWork) {
            this(shellSizes, 0L, maximumModeledBytes, maximumWork,
                    cumulativeWork);
        }

        FineCspArena(
                int[] shellSizes,
                long maximumPrincipalBytes,
                long maximumModeledBytes,
                long maximumWork,
                FineCspWorkCharger cumulativeWork) {
            Objects.requireNonNull(
                    shellSizes, "C3 fine CSP shell bounds");
            // One bit per depth has to fit in the long conflict masks. Above 62, 1L << depth would
            // reach the sign bit, and the masks' non-negative checks would reject it.
            if (shellSizes.length < 1
                    || shellSizes.length > 62) {
                throw new IllegalArgumentException(
                        "C3 fine CSP depth must be in [1,62]");
            }
            if (maximumModeledBytes < 1L || maximumWork < 1L) {
                throw new IllegalArgumentException(
                        "C3 fine CSP memory and work bounds "
                                + "must be positive");
            }
            if (maximumPrincipalBytes < 0L) {
                throw new IllegalArgumentException(
                        "C3 fine CSP additional modeled bytes "
                                + "are negative");
            }
            final long preflight;
            try {
                for (final int shellSize : shellSizes) {
                    // Every depth needs room for at least one shell value.
                    if (shellSize < 1) {
                        throw new IllegalArgumentException(
                                "C3 fine CSP frame must hold "
                                        + "one shell value");
                    }
                }
                // Overflow while summing the modeled bytes is reported as the same performance
                // blocker as going over the cap, not as an ArithmeticException.
                preflight = Math.addExact(
                        modeledMetadataBytes(shellSizes.length),
                        maximumPrincipalBytes);
            } catch (final ArithmeticException e) {
                throw performanceBlocker(
                        "arena_preflight",
                        0L,
                        maximumWork,
                        ";modeled_bytes=overflow;byte_cap="
                                + maximumModeledBytes);
            }
            if (preflight > maximumModeledBytes) {
                throw performanceBlocker(
                        "arena_preflight",
                        0L,
                        maximumWork,
                        ";modeled_bytes=" + preflight
                                + ";byte_cap=" + maximumModeledBytes);
            }
            depthCount = shellSizes.length;
            this.maximumModeledBytes = maximumModeledBytes;
            fixedModeledBytes = preflight;
            modeledBytes = preflight;
            maximumModeledPeakBytes = preflight;
            this.maximumWork = maximumWork;
            this.cumulativeWork = cumulativeWork;
            // The arena works on its own copy of the sizes, so later changes to the caller's array
            // do not shift its bounds.
            maximumShellSizes = shellSizes.clone();
            selectedCandidates = new int[depthCount];
            nextShellIndexes = new int[depthCount];
            heapSizes = new int[depthCount];
            heapOffsets = new int[depthCount];
            heapSlots = new int[depthCount];
            conflictUnions = new long[depthCount];
            // There is one revision more than there are depths, and the empty prefix at index 0
            // starts at 1.
            selectedPrefixRevisions = new long[depthCount + 1];
            selectedPrefixRevisions[0] = 1L;
            // -1 marks that no candidate, shell or heap is assigned yet at that depth.
            Arrays.fill(selectedCandidates, -1);
            Arrays.fill(nextShellIndexes, -1);
            Arrays.fill(heapOffsets, -1);
        }
    }

    interface FineCspConstraint {
        FineCspValueCheck checkValue(
                int depth,
                int candidate,
                int[] selected,
                int selectedCount,
                FineCspWorkCharger charger);

        default FineCspForwardCheck forwardCheck(
                int depth,
                int[] selected,
                int selectedCount,
                FineCspWorkCharger charger) {
            // By default forward checking never reports a wipeout.
            return FineCspForwardCheck.supported();
        }

        FineCspTerminalCheck terminalAtDepth(
                int[] selected,
                int depth,
                FineCspWorkCharger charger);

        default FineCspTerminalCheck terminalAtRetainedPrefix(
                int[] selected,
                int depth,
                int retainedDepth,
                FineCspWorkCharger charger) {
            // By default the retained depth is ignored and the check runs as if from the current
            // depth.
            return terminalAtDepth(selected, depth, charger);
        }
    }

    interface FineCspShellStage {
        void append(
                int candidate,
                int primaryKey,
                int secondaryKey);

        int size();

        int candidate(int order);

        void rank(
                int order,
                int secondaryKey,
                long stableTie);
    }

    enum FineCspTerminalStatus {
        ACCEPT,
        CONTINUE,
        REJECT
    }

    record FineCspTerminalCheck(
            FineCspTerminalStatus status,
            long conflictMask) {
        private static final FineCspTerminalCheck ACCEPTED =
                new FineCspTerminalCheck(
                        FineCspTerminalStatus.ACCEPT, 0L);
        private static final FineCspTerminalCheck CONTINUE =
                new FineCspTerminalCheck(
                        FineCspTerminalStatus.CONTINUE, 0L);

        FineCspTerminalCheck {
            Objects.requireNonNull(
                    status,
                    "C3 fine CSP terminal status");
            if (conflictMask < 0L) {
                throw new IllegalArgumentException(
                        "negative C3 fine CSP "
                                + "terminal conflict");
            }
            // Only ACCEPT has to carry an empty mask. CONTINUE and REJECT may carry any
            // non-negative mask, including 0.
            if (status
                            == FineCspTerminalStatus.ACCEPT
                    && conflictMask != 0L) {
                throw new IllegalArgumentException(
                        "accepted C3 fine CSP terminal "
                                + "cannot carry a conflict");
            }
        }

        static FineCspTerminalCheck accept() {
            return ACCEPTED;
        }

        static FineCspTerminalCheck continueSearch() {
            return CONTINUE;
        }

        static FineCspTerminalCheck continueSearch(
                long conflictMask) {
            return new FineCspTerminalCheck(
                    FineCspTerminalStatus.CONTINUE,
                    conflictMask);
        }

        static FineCspTerminalCheck rejected(
                long conflictMask) {
            return new FineCspTerminalCheck(
                    FineCspTerminalStatus.REJECT,
                    conflictMask);
        }
    }

    record FineCspValueCheck(
            boolean accepted, long conflictMask) {
        private static final FineCspValueCheck ACCEPTED =
                new FineCspValueCheck(true, 0L);

        FineCspValueCheck {
            if (conflictMask < 0L) {
                throw new IllegalArgumentException(
                        "negative C3 fine CSP value "
                                + "conflict");
            }
            // An accepted value carries no conflict. A rejected one may carry any non-negative
            // mask.
            if (accepted && conflictMask != 0L) {
                throw new IllegalArgumentException(
                        "accepted C3 fine CSP value "
                                + "cannot carry a conflict");
            }
        }

        static FineCspValueCheck acceptedValue() {
            return ACCEPTED;
        }

        static FineCspValueCheck rejected(
                long conflictMask) {
            return new FineCspValueCheck(
                    false, conflictMask);
        }
    }

    record FineCspForwardCheck(
            boolean wipeout,
            long conflictMask) {
        private static final FineCspForwardCheck SUPPORTED =
                new FineCspForwardCheck(false, 0L);
        // Equal in value to SUPPORTED; told apart by identity.
        private static final FineCspForwardCheck
                SUPPORTED_WITH_PREPARED_PREFIX =
                        new FineCspForwardCheck(false, 0L);

        FineCspForwardCheck {
            if (conflictMask < 0L) {
                throw new IllegalArgumentException(
                        "negative C3 fine CSP forward "
                                + "conflict");
            }
            // A mask is meaningful only for a wipeout. A supported domain carries none.
            if (!wipeout && conflictMask != 0L) {
                throw new IllegalArgumentException(
                        "supported C3 fine CSP domain "
                                + "cannot carry a conflict");
            }
        }

        static FineCspForwardCheck supported() {
            return SUPPORTED;
        }

        static FineCspForwardCheck
                supportedWithPreparedPrefix() {
            return SUPPORTED_WITH_PREPARED_PREFIX;
        }

        boolean
                prefixPreparedForInitialChildStage() {
            // This compares by identity, not by value. Only the shared constant returned by
            // supportedWithPreparedPrefix() counts. A freshly built FineCspForwardCheck(false, 0)
            // reads as plain supported.
            return this
                    == SUPPORTED_WITH_PREPARED_PREFIX;
        }

        static FineCspForwardCheck wipedOut(
                long conflictMask) {
            return new FineCspForwardCheck(
                    true, conflictMask);
        }
    }

    record FineCspResumeCause(int affectedDepth, long conflictMask) {
        FineCspResumeCause {
            // The mask may name only depths before affectedDepth. For affectedDepth 3 that means
            // bits 0 to 2, so at most 7. Capping the depth at 62 keeps 1L << affectedDepth
            // positive.
            if (affectedDepth < 1
                    || affectedDepth > 62
                    || conflictMask <= 0L
                    || (conflictMask
                            & ~((1L << affectedDepth)
                                    - 1L)) != 0L) {
                throw new IllegalArgumentException(
                        "invalid C3 fine CSP resume cause");
            }
        }
    }

    static FineCspResumeCause earliestInvalidSelectedPair(
            int depth,
            FineCspSelectedPairAllowed allowed,
            FineCspWorkCharger charger) {
        if (depth < 2
                || depth > 62) {
            throw new IllegalArgumentException(
                    "C3 fine CSP selected pair "
                            + "scan needs 2..62 decisions");
        }
        Objects.requireNonNull(
                allowed, "C3 fine CSP selected pair authority");
        Objects.requireNonNull(
                charger,
                "C3 fine CSP selected pair work authority");
        int affectedDepth = -1;
        long conflictMask = 0L;
        // Every pair is scanned with no early exit, so the charger always receives
        // depth*(depth-1)/2 units. For depth 4 that is 6 units. Keep the smallest later index with
        // a disallowed pair, and OR in every earlier index that conflicts with that same later
        // index. For depth 4 with (0,2), (1,2) and (0,3) disallowed, the result is affectedDepth 2
        // with mask 0b11 = 3.
        for (int earlier = 0;
                earlier < depth;
                earlier++) {
            for (int later = earlier + 1;
                    later < depth;
                    later++) {
                charger.reserve(
                        1L, "broad_cut_pair_cursor");
                if (!allowed.allowed(earlier, later)) {
                    if (affectedDepth < 0
                            || later < affectedDepth) {
                        affectedDepth = later;
                        conflictMask = 1L << earlier;
                    } else if (later == affectedDepth) {
                        conflictMask |=
                                1L << earlier;
                    }
                }
            }
        }
        // Null means every selected pair is allowed.
        return affectedDepth < 0
                ? null
                : new FineCspResumeCause(
                        affectedDepth, conflictMask);
    }

    static long reachabilityComponentConflictMask(
            int firstComponent,
            int secondComponent,
            int selectedCount) {
        if (selectedCount < 1 || selectedCount > 62) {
            throw new IllegalArgumentException(
                    "C3 fine component conflict needs 1..62 selected decisions");
        }
        // A negative component marks an unknown component and never conflicts. Two known,
        // different components give a conflict on bit 0 only. selectedCount is only range-checked.
        if (firstComponent >= 0 && secondComponent >= 0 && firstComponent != secondComponent) {
            return 1L;
        }
        return 0L;
    }

    // Packs the generation into the high word and the label into the low word.
    static long reachabilityComponentKey(int generation, int label) {
        if (generation < 1 || label < 0) {
            throw new IllegalArgumentException(
                    "C3 fine reachability handoff needs a positive generation and label");
        }
        // A generation of at least 1 makes the key never 0, so 0 can mark "no handoff" in
        // reachabilityComponentHandoffKnown. For example, generation 1 and label 5 give
        // 0x0000_0001_0000_0005 = 4294967301.
        return (long) generation << 32 | Integer.toUnsignedLong(label);
    }

    static boolean reachabilityComponentHandoffKnown(long key, int generation, int label) {
        // The high word must equal the given generation, and the low word read as an int must be
        // non-negative. A key of 0 is never known.
        return key != 0L && generation > 0 && (int) (key >>> 32) == generation && (int) key >= 0 && label >= 0;
    }

    static long reachabilityComponentConflictMask(
            int firstComponent,
            int secondComponent,
            int selectedCount,
            FineCspWorkCharger charger) {
        Objects.requireNonNull(charger, "C3 fine component work authority");
        // Work is charged under the same condition in which the overload below actually compares
        // two known components.
        if (firstComponent >= 0 && secondComponent >= 0) {
            charger.reserve(1L, "reachability_component_compare");
        }
        return reachabilityComponentConflictMask(firstComponent, secondComponent, selectedCount);
    }

}
