package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

public final class C3LocalPlaceCatalog {
    record V8CoverageImprovement(int candidateIndex, long maximumSquaredDistance) {
        V8CoverageImprovement {
            if (candidateIndex < 0 || maximumSquaredDistance < 0L) {
                throw new IllegalArgumentException("invalid C3 v8 coverage improvement");
            }
        }
    }

    private record V8AppliedCoverageImprovement(
            int ordinal,
            int candidateIndex,
            long maximumSquaredDistance,
            long witnessSquaredDistance
    ) {
        private V8AppliedCoverageImprovement {
            // Ordinals 0 and 1 are never repair candidates, so an applied step always has an
            // ordinal of 2 or more.
            if (ordinal < 2 || candidateIndex < 0 || maximumSquaredDistance < 0L || witnessSquaredDistance < 0L) {
                throw new IllegalArgumentException("invalid applied C3 v8 coverage improvement");
            }
        }
    }

    private record V8CoverageFirstStep(
            int ordinal,
            int candidateIndex,
            long witnessSquaredDistance,
            MinimumPrefixCandidate candidate
    ) {
        private V8CoverageFirstStep {
            if (ordinal < 2 || candidateIndex < 0 || witnessSquaredDistance < 0L) {
                throw new IllegalArgumentException("invalid C3 v8 coverage first step");
            }
            Objects.requireNonNull(candidate, "C3 v8 coverage first-step candidate");
        }
    }

    private static final class MinimumPrefixMissing extends IllegalStateException {
        private static final long serialVersionUID = 1L;
        private final int ordinal;

        private MinimumPrefixMissing(int ordinal, String message) {
            super(message);
            this.ordinal = ordinal;
        }

        /**
         * Callers receive a plain IllegalStateException carrying only the message, so this private
         * type and its ordinal stay inside the class. Ordinals outside 0..6 are rejected instead
         * of being translated.
         */
        private IllegalStateException externalFailure() {
            if (ordinal < 0 || ordinal >= 7) {
                throw new IllegalStateException("invalid C3 minimum-prefix failure ordinal");
            }
            return new IllegalStateException(getMessage());
        }
    }

    private enum BroadStencilMode {
        ORDINARY,
        SUPPORT_REQUIRED
    }

    record BroadPlacement(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point anchor
    ) {}

    /**
     * Lower is better, in this order: maximum distance, first witness distance, first ordinal,
     * first candidate index, second ordinal, second candidate index. A complete tie returns false,
     * so the pair already held wins.
     */
    private static boolean betterV8AppliedCoveragePair(V8AppliedCoveragePair left, V8AppliedCoveragePair right) {
        int maximumComparison = Long.compare(left.maximumSquaredDistance(), right.maximumSquaredDistance());
        if (maximumComparison != 0) {
            return maximumComparison < 0;
        }
        int witnessComparison = Long.compare(
                left.firstWitnessSquaredDistance(),
                right.firstWitnessSquaredDistance()
        );
        if (witnessComparison != 0) {
            return witnessComparison < 0;
        }
        int firstOrdinalComparison = Integer.compare(left.firstOrdinal(), right.firstOrdinal());
        if (firstOrdinalComparison != 0) {
            return firstOrdinalComparison < 0;
        }
        int firstCandidateComparison = Integer.compare(
                left.firstCandidateIndex(),
                right.firstCandidateIndex()
        );
        if (firstCandidateComparison != 0) {
            return firstCandidateComparison < 0;
        }
        int secondOrdinalComparison = Integer.compare(left.secondOrdinal(), right.secondOrdinal());
        if (secondOrdinalComparison != 0) {
            return secondOrdinalComparison < 0;
        }
        return left.secondCandidateIndex() < right.secondCandidateIndex();
    }

    /**
     * Tries replacing one placement at ordinal 2 or later so that the farthest uncovered owner
     * cell gets closer. Returns empty when nothing is uncovered or no ordinal yields an eligible
     * step.
     */
    private static Optional<V8AppliedCoverageImprovement> v8CoverageImprovementCandidate(
            List<DynamicRegionalPlanner.UsableCell> ownerCells,
            List<? extends List<MinimumPrefixCandidate>> partitions,
            V8CoverageGapIndex coverageIndex,
            List<C3PrimaryTraderGatewayPlanner.GatewayCandidate> orderedGateways,
            ArrayList<BroadPlacement> current
    ) {
        List<LocalPlaceEnvelope.PlacedEnvelope> currentEnvelopes = current.stream()
                .map(placed -> placed.template().envelope()
                        .at(placed.anchor().x(), placed.anchor().z()))
                .toList();
        Optional<RegionalSettlementPlan.Point> farthest = v8FarthestUncoveredWitness(
                ownerCells,
                currentEnvelopes
        );
        // Every owner cell is covered, so there is nothing to improve.
        if (farthest.isEmpty()) {
            return Optional.empty();
        }
        RegionalSettlementPlan.Point farthestCell = farthest.orElseThrow();
        V8AppliedCoverageImprovement best = null;
        MinimumPrefixCandidate bestCandidate = null;
        // Ordinals 0 and 1 are fixed; only later placements are candidates for repair.
        for (int firstOrdinal = 2; firstOrdinal < current.size(); firstOrdinal++) {
            // Partitions start at ordinal 2, so partition k holds the options for ordinal k + 2.
            // There must be at least current.size() - 2 partitions.
            List<MinimumPrefixCandidate> firstOptions = partitions.get(firstOrdinal - 2);
            // These three lists are indexed like firstOptions. Only the indexes in
            // allowedFirstOptions are eligible, but all options are passed so candidate indexes
            // map back to firstOptions.
            int[] firstVariants = new int[firstOptions.size()];
            ArrayList<LocalPlaceEnvelope.PlacedEnvelope> withoutFirst = new ArrayList<>(firstOptions.size());
            ArrayList<RegionalSettlementPlan.Point> withoutFirstAnchors =
                    new ArrayList<>(firstOptions.size());
            ArrayList<Integer> allowedFirstOptions = new ArrayList<>();
            BitSet unavailableFirst = coverageIndex.blockedCandidateIndexes(
                    firstOrdinal - 2,
                    currentEnvelopes,
                    firstOrdinal,
                    -1
            );
            for (int firstIndex = 0; firstIndex < firstOptions.size(); firstIndex++) {
                MinimumPrefixCandidate candidate = firstOptions.get(firstIndex);
                firstVariants[firstIndex] = candidate.variantOrdinal();
                withoutFirst.add(candidate.placedEnvelope());
                withoutFirstAnchors.add(candidate.anchor());
                // An option is eligible only if the coverage index does not block it and replacing
                // this ordinal with it keeps the gateway road.
                if (!unavailableFirst.get(firstIndex) && v8RepairKeepsGatewayRoad(
                        orderedGateways,
                        currentEnvelopes,
                        firstOrdinal,
                        candidate.placedEnvelope()
                )) {
                    allowedFirstOptions.add(firstIndex);
                }
            }
            Optional<V8CoverageImprovement> firstStep =
                    v8CoverageImprovementCandidate(
                            ownerCells,
                            currentEnvelopes,
                            firstOrdinal,
                            withoutFirst,
                            firstVariants,
                            withoutFirstAnchors,
                            allowedFirstOptions
                    );
            if (firstStep.isEmpty()) {
                continue;
            }
            V8CoverageImprovement firstImprovement = firstStep.orElseThrow();
            MinimumPrefixCandidate firstCandidate =
                    firstOptions.get(firstImprovement.candidateIndex());
            // Distance from the chosen replacement to the farthest uncovered cell. It only breaks
            // ties between equal maximum distances.
            long witnessSquaredDistance = firstCandidate.placedEnvelope()
                    .squaredDistanceTo(farthestCell.x(), farthestCell.z());
            V8AppliedCoverageImprovement applied = new V8AppliedCoverageImprovement(
                    firstOrdinal,
                    firstImprovement.candidateIndex(),
                    firstImprovement.maximumSquaredDistance(),
                    witnessSquaredDistance
            );
            // The comparison is strict, so on a full tie the earlier ordinal already held in best
            // is kept.
            if (best == null || betterV8AppliedCoverageImprovement(
                    applied,
                    firstCandidate,
                    best,
                    bestCandidate
            )) {
                best = applied;
                bestCandidate = firstCandidate;
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Lower is better, in this order: maximum distance, witness distance, variant ordinal, anchor
     * x, anchor z, ordinal, candidate index. A complete tie returns false.
     */
    private static boolean betterV8AppliedCoverageImprovement(
            V8AppliedCoverageImprovement left,
            MinimumPrefixCandidate leftCandidate,
            V8AppliedCoverageImprovement right,
            MinimumPrefixCandidate rightCandidate
    ) {
        int maximumComparison = Long.compare(left.maximumSquaredDistance(), right.maximumSquaredDistance());
        if (maximumComparison != 0) {
            return maximumComparison < 0;
        }
        int witnessComparison = Long.compare(left.witnessSquaredDistance(), right.witnessSquaredDistance());
        if (witnessComparison != 0) {
            return witnessComparison < 0;
        }
        int variantComparison = Integer.compare(leftCandidate.variantOrdinal(), rightCandidate.variantOrdinal());
        if (variantComparison != 0) {
            return variantComparison < 0;
        }
        if (leftCandidate.anchor().x() != rightCandidate.anchor().x()) {
            return leftCandidate.anchor().x() < rightCandidate.anchor().x();
        }
        if (leftCandidate.anchor().z() != rightCandidate.anchor().z()) {
            return leftCandidate.anchor().z() < rightCandidate.anchor().z();
        }
        if (left.ordinal() != right.ordinal()) {
            return left.ordinal() < right.ordinal();
        }
        return left.candidateIndex() < right.candidateIndex();
    }

    /**
     * Same keys as betterV8AppliedCoverageImprovement, but without the maximum distance; the
     * witness distance comes first. Distinct (ordinal, candidateIndex) pairs never compare equal.
     */
    private static int compareV8CoverageFirstSteps(V8CoverageFirstStep left, V8CoverageFirstStep right) {
        int witnessComparison = Long.compare(
                left.witnessSquaredDistance(),
                right.witnessSquaredDistance()
        );
        if (witnessComparison != 0) {
            return witnessComparison;
        }
        int variantComparison = Integer.compare(
                left.candidate().variantOrdinal(),
                right.candidate().variantOrdinal()
        );
        if (variantComparison != 0) {
            return variantComparison;
        }
        int xComparison = Integer.compare(left.candidate().anchor().x(), right.candidate().anchor().x());
        if (xComparison != 0) {
            return xComparison;
        }
        int zComparison = Integer.compare(left.candidate().anchor().z(), right.candidate().anchor().z());
        if (zComparison != 0) {
            return zComparison;
        }
        int ordinalComparison = Integer.compare(left.ordinal(), right.ordinal());
        return ordinalComparison != 0
                ? ordinalComparison
                : Integer.compare(left.candidateIndex(), right.candidateIndex());
    }

    /**
     * Linear scan of the owner cells. A point outside them is treated as an invariant breach, not
     * as a missing value.
     */
    private static int v8OwnerIndex(
            List<DynamicRegionalPlanner.UsableCell> cells,
            RegionalSettlementPlan.Point point
    ) {
        for (int index = 0; index < cells.size(); index++) {
            if (cells.get(index).point().equals(point)) {
                return index;
            }
        }
        throw new IllegalArgumentException("v8 broad city escaped its owner cells");
    }

    private static List<BroadPlacement> selectBroadPlacements(
            long seed,
            DynamicRegionalPlanner.ZoneGrid grid,
            List<DynamicRegionalPlanner.UsableCell> usableCells,
            Set<RegionalSettlementPlan.Point> blockedCells,
            RegionalGridRoutePlanner.RoutingGridView route,
            RuntimeAssetCatalog.Snapshot catalog,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> localCatalogs,
            ArrayList<List<CoarseStencil>> stencilSets,
            boolean[] stencilIdentityFrozen,
            int pocketSize,
            int authoringCellSize,
            BroadStencilMode stencilMode
    ) {
        // The default requiredCount is 7, with no surface mask.
        return selectBroadPlacements(
                7,
                seed,
                grid,
                usableCells,
                blockedCells,
                route,
                catalog,
                localCatalogs,
                stencilSets,
                stencilIdentityFrozen,
                pocketSize,
                authoringCellSize,
                stencilMode,
                null
        );
    }

    private static List<BroadPlacement> selectBroadPlacements(
            int requiredCount,
            long seed,
            DynamicRegionalPlanner.ZoneGrid grid,
            List<DynamicRegionalPlanner.UsableCell> usableCells,
            Set<RegionalSettlementPlan.Point> blockedCells,
            RegionalGridRoutePlanner.RoutingGridView route,
            RuntimeAssetCatalog.Snapshot catalog,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> localCatalogs,
            ArrayList<List<CoarseStencil>> stencilSets,
            boolean[] stencilIdentityFrozen,
            int pocketSize,
            int authoringCellSize,
            BroadStencilMode stencilMode
    ) {
        return selectBroadPlacements(
                requiredCount,
                seed,
                grid,
                usableCells,
                blockedCells,
                route,
                catalog,
                localCatalogs,
                stencilSets,
                stencilIdentityFrozen,
                pocketSize,
                authoringCellSize,
                stencilMode,
                null
        );
    }

    private static List<BroadPlacement> selectBroadPlacements(
            long seed,
            DynamicRegionalPlanner.ZoneGrid grid,
            List<DynamicRegionalPlanner.UsableCell> usableCells,
            Set<RegionalSettlementPlan.Point> blockedCells,
            RegionalGridRoutePlanner.RoutingGridView route,
            RuntimeAssetCatalog.Snapshot catalog,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> localCatalogs,
            ArrayList<List<CoarseStencil>> stencilSets,
            boolean[] stencilIdentityFrozen,
            int pocketSize,
            int authoringCellSize,
            BroadStencilMode stencilMode,
            ExactTraderSurfaceMask exactTraderSurfaceMask
    ) {
        // The default requiredCount is 7, with the given surface mask.
        return selectBroadPlacements(
                7,
                seed,
                grid,
                usableCells,
                blockedCells,
                route,
                catalog,
                localCatalogs,
                stencilSets,
                stencilIdentityFrozen,
                pocketSize,
                authoringCellSize,
                stencilMode,
                exactTraderSurfaceMask
        );
    }

    private static List<BroadPlacement> selectBroadPlacements(
            int requiredCount,
            long seed,
            DynamicRegionalPlanner.ZoneGrid grid,
            List<DynamicRegionalPlanner.UsableCell> usableCells,
            Set<RegionalSettlementPlan.Point> blockedCells,
            RegionalGridRoutePlanner.RoutingGridView route,
            RuntimeAssetCatalog.Snapshot catalog,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> localCatalogs,
            ArrayList<List<CoarseStencil>> stencilSets,
            boolean[] stencilIdentityFrozen,
            int pocketSize,
            int authoringCellSize,
            BroadStencilMode stencilMode,
            ExactTraderSurfaceMask exactTraderSurfaceMask
    ) {
        PrefixResolver<BroadPlacement> ordinary = (ordinal, prefix) ->
                resolveBroadPlacement(
                        seed,
                        ordinal,
                        prefix,
                        grid,
                        usableCells,
                        blockedCells,
                        route,
                        catalog,
                        localCatalogs,
                        stencilSets,
                        stencilIdentityFrozen,
                        pocketSize,
                        authoringCellSize,
                        stencilMode,
                        exactTraderSurfaceMask
                );
        // With a mask, each resolution is wrapped so that a performance blocker at ordinal 7 or
        // later ends the prefix. Without a mask every failure propagates unchanged.
        PrefixResolver<BroadPlacement> resolver =
                exactTraderSurfaceMask == null
                        ? ordinary
                        : (ordinal, prefix) ->
                        resolveOptionalExactSurfaceBound(
                                ordinal,
                                () -> ordinary.resolve(ordinal, prefix)
                        );
        try {
            // Greedy selection of up to 15 placements. The factory builds MinimumPrefixMissing,
            // the only failure the catch below recovers from; any other exception propagates.
            return freezeMaximumSupportedPrefix(
                    requiredCount,
                    15,
                    resolver,
                    ordinal -> minimumPrefixMissing(grid.zone(), ordinal)
            );
        } catch (MinimumPrefixMissing failure) {
            // Greedy selection fell short: solve the required prefix exhaustively, then extend greedily.
            List<BroadPlacement> minimumPrefix =
                    completeMinimumSchedulePrefix(
                            requiredCount,
                            seed,
                            grid,
                            usableCells,
                            blockedCells,
                            route,
                            catalog,
                            localCatalogs,
                            stencilSets,
                            stencilIdentityFrozen,
                            pocketSize,
                            authoringCellSize,
                            stencilMode,
                            exactTraderSurfaceMask,
                            () -> failure
                    );
            // Extension resumes at minimumPrefix.size() and stops at the first ordinal that
            // resolves empty, so later ordinals are never tried.
            return extendSupportedPrefix(
                    15,
                    minimumPrefix,
                    resolver
            );
        }
    }

    /// From ordinal 7 on, an exact-surface performance blocker ends the prefix instead of failing.
    static <T> Optional<T> resolveOptionalExactSurfaceBound(
            int ordinal,
            Supplier<Optional<T>> resolver
    ) {
        Objects.requireNonNull(resolver, "C3 exact-surface optional resolver");
        try {
            return Objects.requireNonNull(
                    resolver.get(),
                    "C3 exact-surface optional resolution"
            );
        } catch (IllegalStateException failure) {
            // Below ordinal 7 the blocker is rethrown, so the required placements still fail hard.
            // A null Optional from the resolver throws NullPointerException, which this catch does
            // not handle.
            if (ordinal >= 7
                    && ExactTraderSurfaceMask.isPerformanceBlocker(failure)) {
                return Optional.empty();
            }
            throw failure;
        }
    }

    /**
     * Variants are tried in catalog order and the first one with an anchor wins. Empty means every
     * variant, including the authored fallbacks, found no anchor.
     */
    private static Optional<BroadPlacement> resolveBroadPlacement(
            long seed,
            int ordinal,
            List<BroadPlacement> selected,
            DynamicRegionalPlanner.ZoneGrid grid,
            List<DynamicRegionalPlanner.UsableCell> usableCells,
            Set<RegionalSettlementPlan.Point> blockedCells,
            RegionalGridRoutePlanner.RoutingGridView route,
            RuntimeAssetCatalog.Snapshot catalog,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> localCatalogs,
            ArrayList<List<CoarseStencil>> stencilSets,
            boolean[] stencilIdentityFrozen,
            int pocketSize,
            int authoringCellSize,
            BroadStencilMode stencilMode,
            ExactTraderSurfaceMask exactTraderSurfaceMask
    ) {
        BroadDistanceWorkspace distances = BroadDistanceWorkspace.create(
                usableCells,
                selected
        );
        // Ordinal 0 is anchored toward the grid's preferred capital. Every later ordinal aims at
        // the witness of the next unserved pocket, measured against the placements already
        // selected.
        RegionalSettlementPlan.Point preferred = ordinal == 0
                ? grid.preferredCapital()
                : nextUnservedPocket(grid, distances, route).witness();
        int variant = 0;
        while (true) {
            // Re-read both lists on every pass, because loadAuthoredVariants replaces them in
            // localCatalogs and stencilSets. Holding the old references would leave the retry
            // looking at the short primary-only lists.
            List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> variants = localCatalogs.get(ordinal);
            List<CoarseStencil> stencils = stencilSets.get(ordinal);
            if (variant >= variants.size()) {
                if (stencilIdentityFrozen[ordinal]) {
                    return Optional.empty();
                }
                // Only the primary variant is known so far; load the authored fallbacks and retry.
                loadAuthoredVariants(
                        seed,
                        grid.zone(),
                        ordinal,
                        catalog,
                        localCatalogs,
                        stencilSets,
                        stencilIdentityFrozen,
                        pocketSize,
                        authoringCellSize,
                        stencilMode
                );
                // Loading may add nothing beyond the index already reached. The flag is now set,
                // so stop here instead of looping forever; otherwise the loop resumes at the same
                // variant index.
                if (variant >= localCatalogs.get(ordinal).size()) {
                    return Optional.empty();
                }
                continue;
            }
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = variants.get(variant);
            // The surface mask is consulted only for templates with a trader role. Templates with
            // role NONE always use the ordinary anchor search.
            Optional<RegionalSettlementPlan.Point> anchor =
                    exactTraderSurfaceMask == null
                            || template.identity().traderRole() == RegionalSettlementPlan.TraderRole.NONE
                            ? findBroadAnchor(
                            grid,
                            distances,
                            blockedCells,
                            template.envelope(),
                            stencils.get(variant),
                            preferred,
                            route
                    )
                            : findBroadSurfaceClearAnchor(
                                    grid,
                                    distances,
                                    blockedCells,
                                    template,
                                    stencils.get(variant),
                                    preferred,
                                    route,
                                    exactTraderSurfaceMask
                            );
            if (anchor.isPresent()) {
                return Optional.of(new BroadPlacement(template, anchor.orElseThrow()));
            }
            variant++;
        }
    }

    private static void loadAuthoredVariants(
            long seed,
            MacroZone zone,
            int ordinal,
            RuntimeAssetCatalog.Snapshot catalog,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> localCatalogs,
            ArrayList<List<CoarseStencil>> stencilSets,
            boolean[] stencilIdentityFrozen,
            int pocketSize,
            int authoringCellSize,
            BroadStencilMode stencilMode
    ) {
        // Hydration happens at most once per ordinal; after that the catalog lists for that
        // ordinal are fixed.
        if (stencilIdentityFrozen[ordinal]) {
            return;
        }
        List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> hydrated = C3LocalPlaceTemplatePlanner.planVariants(
                seed,
                zone,
                ordinal,
                C3RegionalRoleSchedule.role(ordinal),
                catalog
        );
        // The existing primary list must not be empty, or getFirst throws.
        C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate primary = localCatalogs.get(ordinal).getFirst();
        // The hydrated sequence must start with the same primary identity and template hash.
        // Variant indexes already tried against the old lists then still refer to the same
        // templates when resolveBroadPlacement resumes at the same index.
        if (!hydrated.getFirst().identity().equals(primary.identity())
                || !hydrated.getFirst().evidence().templateHash().equals(primary.evidence().templateHash())) {
            throw new IllegalStateException("C3 ordinary/fallback template sequence drifted");
        }
        localCatalogs.set(ordinal, List.copyOf(hydrated));
        // Stencils are built in the same order as hydrated, so a variant index selects a matching
        // template and stencil.
        stencilSets.set(ordinal, hydrated.stream()
                .map(variant -> stencilMode == BroadStencilMode.ORDINARY
                        ? coarseStencil(variant, pocketSize, authoringCellSize)
                        : coarseSupportStencil(variant.envelope(), pocketSize))
                .toList());
        // The flag is set only after both lists were replaced. If planning or the drift check
        // throws, the ordinal stays unfrozen and keeps its previous lists.
        stencilIdentityFrozen[ordinal] = true;
    }

    /**
     * Example message:
     * C3_COARSE_MINIMUM_SCHEDULE_PREFIX_MISSING:zone=<zone>;ordinal=3;role=<role>.
     */
    private static MinimumPrefixMissing minimumPrefixMissing(MacroZone zone, int ordinal) {
        return new MinimumPrefixMissing(
                ordinal,
                "C3_COARSE_MINIMUM_SCHEDULE_PREFIX_MISSING:zone=" + zone.serializedName()
                        + ";ordinal=" + ordinal + ";role="
                        + C3RegionalRoleSchedule.role(ordinal).serializedName()
        );
    }

    /**
     * A prefix already at or beyond maxLength is returned unchanged. Each call gets an immutable
     * snapshot of the prefix. Example: a prefix of 7 with maxLength 15 tries ordinals 7 through
     * 14.
     */
    private static <T> List<T> extendSupportedPrefix(int maxLength, List<T> prefix, PrefixResolver<T> resolver) {
        ArrayList<T> extended = new ArrayList<>(List.copyOf(prefix));
        for (int ordinal = extended.size(); ordinal < maxLength; ordinal++) {
            // A null Optional or a null value throws NullPointerException and does not end the
            // prefix.
            Optional<T> selected = Objects.requireNonNull(
                    resolver.resolve(ordinal, List.copyOf(extended)),
                    "C3 prefix resolver result"
            );
            if (selected.isEmpty()) {
                break;
            }
            extended.add(Objects.requireNonNull(selected.orElseThrow(), "C3 resolved prefix value"));
        }
        return List.copyOf(extended);
    }

    private static List<BroadPlacement> completeMinimumSchedulePrefix(
            int requiredCount,
            long seed,
            DynamicRegionalPlanner.ZoneGrid grid,
            List<DynamicRegionalPlanner.UsableCell> usableCells,
            Set<RegionalSettlementPlan.Point> blockedCells,
            RegionalGridRoutePlanner.RoutingGridView route,
            RuntimeAssetCatalog.Snapshot catalog,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> localCatalogs,
            ArrayList<List<CoarseStencil>> stencilSets,
            boolean[] stencilIdentityFrozen,
            int pocketSize,
            int authoringCellSize,
            BroadStencilMode stencilMode,
            ExactTraderSurfaceMask exactTraderSurfaceMask,
            Supplier<? extends RuntimeException> failure
    ) {
        // Example: requiredCount 7 builds option lists for ordinals 0..6, and each ordinal must
        // yield at least one candidate.
        if (requiredCount < 1 || requiredCount > 15) {
            throw new IllegalArgumentException("C3 complete-prefix requirement must be in 1..15");
        }
        ArrayList<List<MinimumPrefixCandidate>> optionsByOrdinal =
                new ArrayList<>(requiredCount);
        for (int ordinal = 0; ordinal < requiredCount; ordinal++) {
            // Every required ordinal is hydrated and frozen here, so the greedy extension
            // afterwards sees the full authored variant lists.
            loadAuthoredVariants(
                    seed,
                    grid.zone(),
                    ordinal,
                    catalog,
                    localCatalogs,
                    stencilSets,
                    stencilIdentityFrozen,
                    pocketSize,
                    authoringCellSize,
                    stencilMode
            );
            ArrayList<MinimumPrefixCandidate> candidates = new ArrayList<>();
            List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> variants = localCatalogs.get(ordinal);
            List<CoarseStencil> stencils = stencilSets.get(ordinal);
            for (int variant = 0; variant < variants.size(); variant++) {
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = variants.get(variant);
                CoarseStencil stencil = stencils.get(variant);
                for (DynamicRegionalPlanner.UsableCell cell : usableCells) {
                    RegionalSettlementPlan.Point anchor = cell.point();
                    if (!supports(anchor, stencil, blockedCells, route)) {
                        continue;
                    }
                    if (exactTraderSurfaceMask != null
                            && template.identity().traderRole()
                            != RegionalSettlementPlan.TraderRole.NONE
                            && !exactTraderSurfaceMask.clear(template.envelope(), anchor)) {
                        continue;
                    }
                    candidates.add(new MinimumPrefixCandidate(
                            template,
                            anchor,
                            variant,
                            template.envelope().at(anchor.x(), anchor.z()),
                            cell.suitabilityScore()
                    ));
                }
            }
            // Sorting by variant, then anchor x, then z makes the option order independent of the
            // order of usableCells. The sort is stable, so candidates with equal keys keep cell
            // order.
            candidates.sort(Comparator
                    .comparingInt(MinimumPrefixCandidate::variantOrdinal)
                    .thenComparingInt(candidate -> candidate.anchor().x())
                    .thenComparingInt(candidate -> candidate.anchor().z()));
            // An ordinal with no supported anchor in any variant fails before the search starts.
            // The supplied failure must not be null.
            if (candidates.isEmpty()) {
                throw Objects.requireNonNull(failure.get(), "C3 minimum-prefix failure");
            }
            optionsByOrdinal.add(List.copyOf(candidates));
        }
        List<MinimumPrefixCandidate> selected = completeOrderedMinimumPrefix(
                optionsByOrdinal,
                (ordinal, prefix, future, options) ->
                        rankMinimumPrefixCandidates(
                                ordinal,
                                prefix,
                                future,
                                options,
                                grid,
                                usableCells,
                                route
                        ),
                (left, right) -> left.placedEnvelope().hasMinimumGap(
                        right.placedEnvelope(),
                        96
                ),
                failure
        );
        return selected.stream()
                .map(candidate -> new BroadPlacement(candidate.template(), candidate.anchor()))
                .toList();
    }

    /**
     * Partitions are copied before use, so later changes by the caller do not affect the search.
     * There must be between one and fifteen partitions.
     */
    static <T> List<T> completeOrderedMinimumPrefix(
            List<List<T>> partitions,
            PrefixRanker<T> ranker,
            PrefixCompatibility<T> compatibility,
            Supplier<? extends RuntimeException> failure
    ) {
        Objects.requireNonNull(partitions, "C3 minimum-prefix partitions");
        Objects.requireNonNull(ranker, "C3 minimum-prefix ranker");
        Objects.requireNonNull(compatibility, "C3 minimum-prefix compatibility");
        Objects.requireNonNull(failure, "C3 minimum-prefix failure supplier");
        List<List<T>> frozen = partitions.stream().map(List::copyOf).toList();
        MinimumPrefixCompatibilityGraph<T> graph = MinimumPrefixCompatibilityGraph.create(frozen, compatibility);
        if (frozen.isEmpty() || frozen.size() > 15) {
            throw new IllegalArgumentException("C3 complete prefix needs between one and fifteen partitions");
        }
        // Every option of every partition starts out available.
        BitSet[] available = new BitSet[frozen.size()];
        for (int index = 0; index < available.length; index++) {
            // An empty partition gets an empty set, so it has no available option.
            available[index] = new BitSet(graph.partition(index).size());
            available[index].set(0, graph.partition(index).size());
        }
        ArrayList<T> selected = new ArrayList<>(available.length);
        // The search starts at partition 0 and fills selected. A false result throws the supplied
        // failure, which must not be null.
        if (!searchMinimumSchedulePrefix(0, graph, available, selected, ranker)) {
            throw Objects.requireNonNull(failure.get(), "C3 minimum-prefix failure");
        }
        return List.copyOf(selected);
    }

    @FunctionalInterface
    interface PrefixResolver<T> {
        /**
         * Empty ends the prefix at this ordinal; a null return is rejected by
         * extendSupportedPrefix.
         */
        Optional<T> resolve(int ordinal, List<T> selectedPrefix);
    }

    @FunctionalInterface
    interface PrefixCompatibility<T> {
        boolean compatible(T first, T second);
    }

    @FunctionalInterface
    interface PrefixRanker<T> {
        /**
         * Orders the options for firstFutureOrdinal, given the prefix so far and the ordinals
         * still to fill.
         */
        List<Integer> rank(
                int firstFutureOrdinal,
                List<T> selectedPrefix,
                List<Integer> futureOrdinals,
                List<T> options
        );
    }
}
