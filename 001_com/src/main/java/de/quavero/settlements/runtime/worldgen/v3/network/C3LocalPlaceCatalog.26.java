package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.v3.plan.WorldBlueprintV3;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.IntStream;

public final class C3LocalPlaceCatalog {
    /**
     * The gaps are tried in this order, not sorted. With the three lateral offsets each direction
     * yields up to 24 anchors, before duplicates are dropped.
     */
    private static final int[] PRIMARY_TRADER_OUTPOST_GAP_SCHEDULE = {64, 72, 80, 50, 56, 88, 96, 100};
    private static final int[] PRIMARY_TRADER_OUTPOST_LATERAL_SCHEDULE = {0, -16, 16};
    private final MacroZone zone;

    private record V8PrimaryOutpostCandidate(int variantOrdinal, int childIndex, C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            PrimaryOutpostDomainEntry entry) {
        private V8PrimaryOutpostCandidate {
            Objects.requireNonNull(template, "v8 primary outpost template");
            Objects.requireNonNull(entry, "v8 primary outpost domain entry");
            // childIndex is limited to 0..255, the same 256 bound that caps the cached outpost
            // catalogs in selectBroadPlacements.
            if (variantOrdinal < 0 || childIndex < 0 || childIndex >= 256) {
                throw new IllegalArgumentException("v8 primary outpost candidate identity is invalid");
            }
        }
    }

    /**
     * A cache entry is valid only for the routing revision it was built under. A different
     * revision forces a rebuild.
     */
    private record V8PrimaryOutpostCandidateCache(long routingRevision, List<V8PrimaryOutpostCandidate> candidates) {
        private V8PrimaryOutpostCandidateCache {
            candidates = List.copyOf(Objects.requireNonNull(candidates, "v8 primary outpost cached candidates"));
        }
    }

    private record V8BroadPrefixAttempt(List<BroadPlacement> placements, V8PrimaryOutpostCandidate primaryOutpost,
            int coverageWitnessFloor) {
        private V8BroadPrefixAttempt {
            placements = List.copyOf(Objects.requireNonNull(placements, "v8 broad prefix placements"));
            Objects.requireNonNull(primaryOutpost, "v8 broad prefix primary outpost");
            // The attempt must hold at least the owner and its outpost, and the coverage floor
            // must lie between 2 and the placement count.
            if (placements.size() < 2 || coverageWitnessFloor < 2 || coverageWitnessFloor > placements.size()) {
                throw new IllegalArgumentException("v8 broad prefix lacks a covered owner/outpost interval");
            }
        }
    }

    /**
     * A single-use permit. It is granted at most once, and only for role 15 with
     * independentComponents of -1. Every later call returns false.
     */
    static final class V8CoverageRepairPermit {
        private boolean available = true;

        boolean tryAcquire(int materializedRole, int independentComponents) {
            if (!available || materializedRole != 15 || independentComponents != -1) {
                return false;
            }
            available = false;
            return true;
        }
    }

    /**
     * Tries each ranked owner with each of its primary outposts. It returns the first attempt that
     * reaches 15 placements, otherwise the largest attempt seen, and throws if there is none.
     */
    private static V8BroadPrefixAttempt selectBroadPlacements(C3V7Preparation.Trigger trigger,
            int requiredCount, long domainSeed, DynamicRegionalPlanner.ZoneGrid grid,
            List<DynamicRegionalPlanner.UsableCell> usableCells, Set<RegionalSettlementPlan.Point> occupied,
            RegionalGridRoutePlanner.RoutingGridView routingView, RuntimeAssetCatalog.Snapshot assetSnapshot,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
            ArrayList<List<CoarseStencil>> stencils, boolean[] authoredVariantsLoaded, int authorityUpdate,
            int authorityOrdinal, BroadStencilMode stencilMode) {
        // requiredCount must both match the zone's minimum target and be exactly 2. Any other
        // trigger, mode or partly loaded variant set is rejected.
        if (trigger != C3V7Preparation.Trigger.PRIMARY_COARSE_READY
                || requiredCount != C3RegionalRoleSchedule.minimumTarget(5, grid.zone()) || requiredCount != 2
                || stencilMode != BroadStencilMode.SUPPORT_REQUIRED
                || !LazyPreparation.allAuthoredVariantsLoaded(authoredVariantsLoaded)) {
            throw new IllegalArgumentException("invalid C3 v8 owner/outpost broad-prefix authority");
        }
        List<MinimumPrefixCandidate> ordinaryPartition =
                v8BroadPartition(0, usableCells, occupied, routingView, variants, stencils);
        if (ordinaryPartition.isEmpty()) {
            throw minimumPrefixMissing(grid.zone(), 0);
        }
        List<Integer> ordinaryOrder = rankMinimumPrefixCandidates(
                0, ordinaryPartition, IntStream.range(0, ordinaryPartition.size()).boxed().toList(),
                List.of(), grid, usableCells, routingView);
        // The coverage partitions and the indexes built from them are computed once and shared by
        // every owner and pass.
        List<List<MinimumPrefixCandidate>> coveragePartitions =
                prebuildV8BroadPartitions(usableCells, occupied, routingView, variants, stencils);
        List<List<LocalPlaceEnvelope.PlacedEnvelope>> coveragePartitionEnvelopes = coveragePartitions.stream()
                .map(partition -> partition.stream().map(MinimumPrefixCandidate::placedEnvelope).toList())
                .toList();
        V8CoverageGapIndex gapIndex = v8CoverageGapIndex(coveragePartitionEnvelopes);
        V8CoverageDistanceIndex distanceIndex = v8CoverageDistanceIndex(usableCells);
        V8BroadRoutingAdjacency adjacency = v8BroadRoutingAdjacency(usableCells, routingView);
        // One slot per ordinary owner candidate. A null slot means that owner's outpost catalog
        // has to be (re)built.
        ArrayList<V8PrimaryOutpostCandidateCache> primaryOutpostCatalogs =
                new ArrayList<>(Collections.nCopies(ordinaryPartition.size(), null));
        PrimaryRoadRouteMemo routeMemo = new PrimaryRoadRouteMemo(routingView);
        int primaryOutpostFrontier = 0;
        V8BroadPrefixAttempt bestAttempt = null;
        boolean attemptedCandidate = false;
        int attemptCount = 1;
        boolean coverageAcceleratorPending = false;
        long bestV8Accepted7 = -1L;
        Optional<Object> bestV8Accepted7Sample = Optional.empty();
        // One permit per pass, so each pass can grant at most one coverage repair.
        V8CoverageRepairPermit[] coverageRepairPermits = {
                new V8CoverageRepairPermit(), new V8CoverageRepairPermit()};
        // The first pass requires exact acceptance and the second does not. A full result in pass
        // 0 returns before pass 1 runs.
        for (int coverageRepairPass = 0; coverageRepairPass < 2; coverageRepairPass++) {
            boolean followsExactAcceptance = coverageRepairPass == 0;
        for (int ownerCandidateIndex : ordinaryOrder) {
            MinimumPrefixCandidate ownerCandidate = ordinaryPartition.get(ownerCandidateIndex);
            int ownerIndex = v8OwnerIndex(usableCells, ownerCandidate.anchor());
            // Dense owner id variantOrdinal * cellCount + cellIndex. For example variant 2, 100
            // cells, cell 7 gives 207. The exact math throws on int overflow rather than wrapping.
            int ownerCandidateId = LazyC3CandidateSearch.candidateId(Math.addExact(
                    Math.multiplyExact(ownerCandidate.variantOrdinal(), usableCells.size()), ownerIndex), 0);
            long routingRevision = routingView.routingAuthorityRevision();
            V8PrimaryOutpostCandidateCache primaryOutpostCatalog = primaryOutpostCatalogs.get(ownerCandidateIndex);
            int previousPrimaryOutposts = primaryOutpostCatalog == null ? 0 : primaryOutpostCatalog.candidates().size();
            V8PrimaryOutpostCursor primaryOutpostCursor = null;
            PrimaryRoadRouteStage primaryOutpostStage = null;
            List<V8PrimaryOutpostCandidate> orderedPrimaryOutposts = List.of();
            int primaryOutpostCursorIndex = 0;
            // Build lazily through a cursor and a fresh route stage when nothing is cached or
            // routing changed. Otherwise replay the cached list without routing.
            if (primaryOutpostCatalog == null || primaryOutpostCatalog.routingRevision() != routingRevision) {
                primaryOutpostStage = new PrimaryRoadRouteStage(routeMemo, routingView, routingRevision);
                List<V8PrimaryOutpostDescriptor> descriptors = v8PrimaryOutpostDescriptors(
                        domainSeed, routingView, usableCells, ownerCandidateId, ownerCandidate, variants, stencils);
                primaryOutpostCursor = new V8PrimaryOutpostCursor(
                        domainSeed, grid.zone(), routingView, primaryOutpostStage,
                        ownerCandidateId, ownerCandidate.template(), ownerCandidate.anchor(), descriptors, variants.get(1).size());
            } else {
                orderedPrimaryOutposts = primaryOutpostCatalog.candidates();
            }
            while (true) {
                V8PrimaryOutpostCandidate primaryOutpost = primaryOutpostCursor != null
                        ? primaryOutpostCursor.nextOrNull()
                        : primaryOutpostCursorIndex < orderedPrimaryOutposts.size()
                        ? orderedPrimaryOutposts.get(primaryOutpostCursorIndex++) : null;
                if (primaryOutpost == null) {
                    break;
                }
                attemptedCandidate = true;
                if (coverageAcceleratorPending) {
                    coverageAcceleratorPending = false;
                    V8BroadPrefixAttempt sampleConsumer = v8CoverageSetAcceleratorAttempt(
                            domainSeed, grid, usableCells, routingView, variants, coveragePartitions,
                            ownerCandidate, primaryOutpost, gapIndex, distanceIndex,
                            v8CoverageMaskIndex(usableCells, coveragePartitionEnvelopes));
                    if (sampleConsumer != null) {
                        if (primaryOutpostCursor != null) {
                            System.err.println("DTC_V8_OUTPOST_LAZY demanded="
                                    + primaryOutpostCursor.nextDescriptor + ";total="
                                    + primaryOutpostCursor.descriptors.size() + ";successful="
                                    + primaryOutpostCursor.materialized.size());
                        }
                        logV8RouteCutDiagnostics(grid.zone(), routeMemo);
                        return sampleConsumer;
                    }
                }
                V8BroadPrefixAttempt candidate = v8ExtendBroadPrefix(
                        domainSeed, grid, usableCells, occupied, routingView, variants, stencils,
                        coveragePartitions, ownerCandidate, primaryOutpost, gapIndex, distanceIndex, adjacency,
                        coverageRepairPermits[coverageRepairPass], followsExactAcceptance);
                // This outpost produced no prefix, so move on to the owner's next outpost.
                if (candidate == null) {
                    continue;
                }
                // Only a strictly larger prefix replaces the best, so among equal sizes the
                // earliest one is kept.
                if (bestAttempt == null || candidate.placements().size() > bestAttempt.placements().size()) {
                    bestAttempt = candidate;
                }
                // 15 placements is a complete prefix. It returns at once, skipping the remaining
                // outposts, owners and passes.
                if (candidate.placements().size() == 15) {
                    if (primaryOutpostCursor != null) {
                        System.err.println("DTC_V8_OUTPOST_LAZY demanded="
                                + primaryOutpostCursor.nextDescriptor + ";total="
                                + primaryOutpostCursor.descriptors.size() + ";successful="
                                + primaryOutpostCursor.materialized.size());
                    }
                    logV8RouteCutDiagnostics(grid.zone(), routeMemo);
                    return candidate;
                }
            }
            if (primaryOutpostCursor != null) {
                // The loop above only ends when nextOrNull returns null, so the cursor must report
                // exhaustion here.
                if (!primaryOutpostCursor.exhausted()) {
                    throw new IllegalStateException("v8 primary outpost cursor stopped before exhaustion");
                }
                List<V8PrimaryOutpostCandidate> completedCatalog = primaryOutpostCursor.completedCandidates();
                V8PrimaryOutpostCandidateCache completedEntry = new V8PrimaryOutpostCandidateCache(
                        routingRevision, completedCatalog);
                // primaryOutpostFrontier counts cached outposts across all owners, capped at 256.
                // This owner's previous share is removed first. For example, frontier 250 with 10
                // previous gives 240, leaving room for 16.
                int committedWithoutCatalog = Math.subtractExact(primaryOutpostFrontier, previousPrimaryOutposts);
                // If the new catalog does not fit, the route stage is committed instead and the
                // slot is cleared. A later visit to this owner then goes through the cursor again.
                if (completedCatalog.size() > 256 - committedWithoutCatalog) {
                    primaryOutpostStage.commit();
                    primaryOutpostCatalogs.set(ownerCandidateIndex, null);
                    primaryOutpostFrontier = committedWithoutCatalog;
                } else {
                    // If it fits, the staged routes are discarded, the catalog is cached, and its
                    // size is added to the frontier.
                    primaryOutpostStage.discard();
                    primaryOutpostCatalogs.set(ownerCandidateIndex, completedEntry);
                    primaryOutpostFrontier = Math.addExact(committedWithoutCatalog, completedCatalog.size());
                }
            }
        }
        }
        if (bestAttempt != null) {
            logV8RouteCutDiagnostics(grid.zone(), routeMemo);
            return bestAttempt;
        }
        logV8RouteCutDiagnostics(grid.zone(), routeMemo);
        // witnessEpoch 0 is below the 2 required roles, so this call always throws. It reports
        // planning-unknown if any outpost was tried, otherwise a missing minimum prefix.
        requireV8BroadPrefixOutcome(grid.zone(), requiredCount, attemptedCandidate, 0);
        return Objects.requireNonNull(bestAttempt, "validated v8 broad-prefix result");
    }

    /**
     * Returns normally only when witnessEpoch reaches requiredRoles. Otherwise it throws
     * planning-unknown after an attempted candidate, or a missing-prefix error.
     */
    static void requireV8BroadPrefixOutcome(MacroZone zone, int requiredRoles, boolean attemptedCandidate,
            int witnessEpoch) {
        Objects.requireNonNull(zone, "v8 broad-prefix outcome zone");
        if (requiredRoles != 2 || witnessEpoch < 0 || witnessEpoch > 15) {
            throw new IllegalArgumentException("invalid v8 broad-prefix outcome domain");
        }
        if (witnessEpoch >= requiredRoles) {
            return;
        }
        if (attemptedCandidate) {
            throw new LazyC3CandidateSearch.PlanningUnknownException("LAZY_C3_PLANNING_UNKNOWN:reason=v8-broad-coverage-search-incomplete");
        }
        throw minimumPrefixMissing(zone, 1);
    }

    private static void logV8RouteCutDiagnostics(MacroZone zone, PrimaryRoadRouteMemo routeMemo) {
        RegionalGridRoutePlanner.GraphObservationWorkspace graphObservations = routeMemo.graphObservations;
        // Nothing is logged when the memo never recorded graph observations.
        if (graphObservations == null) {
            return;
        }
        System.err.println("DTC_V8_ROUTE_CUT zone=" + zone.serializedName()
                + ";lookups=" + graphObservations.reachabilityCutLookups()
                + ";hits=" + graphObservations.reachabilityCutHits()
                + ";astar=" + graphObservations.observedAStarSearches()
                + ";retained=" + graphObservations.retainedReachabilityCutCount());
    }

    /**
     * Builds partitions for variant slots 2 through 14, so list index i holds slot i + 2 (13
     * entries in all).
     */
    private static List<List<MinimumPrefixCandidate>> prebuildV8BroadPartitions(List<DynamicRegionalPlanner.UsableCell> usableCells,
            Set<RegionalSettlementPlan.Point> occupied, RegionalGridRoutePlanner.RoutingGridView routingView,
            List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
            List<? extends List<CoarseStencil>> supportStencils) {
        ArrayList<List<MinimumPrefixCandidate>> partitions = new ArrayList<>(13);
        for (int variantCount = 2; variantCount < 15; variantCount++) {
            partitions.add(v8BroadPartition(
                    variantCount, usableCells, occupied, routingView, variants, supportStencils));
        }
        return List.copyOf(partitions);
    }

    /**
     * One candidate per template and usable cell whose stencil is supported. The result may be
     * empty.
     */
    private static List<MinimumPrefixCandidate> v8BroadPartition(int variantCount,
            List<DynamicRegionalPlanner.UsableCell> usableCells, Set<RegionalSettlementPlan.Point> occupied,
            RegionalGridRoutePlanner.RoutingGridView routingView,
            List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
            List<? extends List<CoarseStencil>> supportStencils) {
        ArrayList<MinimumPrefixCandidate> partition = new ArrayList<>();
        List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> variantTemplates = variants.get(variantCount);
        List<CoarseStencil> stencils = supportStencils.get(variantCount);
        for (int variantIndex = 0; variantIndex < variantTemplates.size(); variantIndex++) {
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = variantTemplates.get(variantIndex);
            CoarseStencil stencil = stencils.get(variantIndex);
            for (DynamicRegionalPlanner.UsableCell cell : usableCells) {
                RegionalSettlementPlan.Point anchor = cell.point();
                if (!supports(anchor, stencil, occupied, routingView)) {
                    continue;
                }
                partition.add(new MinimumPrefixCandidate(template, anchor, variantIndex,
                        template.envelope().at(anchor.x(), anchor.z()), cell.suitabilityScore()));
            }
        }
        // Sorting by variant, then x, then z makes the order independent of the order in which
        // cells were listed.
        partition.sort(Comparator.comparingInt(MinimumPrefixCandidate::variantOrdinal)
                .thenComparingInt(candidate -> candidate.anchor().x())
                .thenComparingInt(candidate -> candidate.anchor().z()));
        return List.copyOf(partition);
    }

    /**
     * Outposts are taken from variant slot 1, which must contain exactly one template and one
     * stencil.
     */
    private static List<V8PrimaryOutpostDescriptor> v8PrimaryOutpostDescriptors(long domainSeed,
            RegionalGridRoutePlanner.RoutingGridView routingView, List<DynamicRegionalPlanner.UsableCell> usableCells,
            int ownerCandidateId, MinimumPrefixCandidate owner,
            List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
            List<? extends List<CoarseStencil>> supportStencils) {
        List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> rosters = variants.get(1);
        List<CoarseStencil> rosterStencils = supportStencils.get(1);
        if (rosters.size() != 1 || rosterStencils.size() != 1) {
            throw new IllegalStateException("current v8 primary outpost must have exactly one authored variant");
        }
        ArrayList<V8PrimaryOutpostDescriptor> descriptors = new ArrayList<>(192);
        WorldBlueprintV3.Bounds ownerBounds = primaryTranslatedBounds(
                owner.template().builtBounds(), owner.anchor());
        for (int roster = 0; roster < rosters.size(); roster++) {
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = rosters.get(roster);
            CoarseStencil supportStencil = rosterStencils.get(roster);
            // Different gap and lateral pairs can produce the same anchor. Only the first one in
            // schedule order is kept.
            HashSet<RegionalSettlementPlan.Point> seenCandidateAnchors = new HashSet<>();
            for (WorldBlueprintV3.Direction direction : WorldBlueprintV3.Direction.values()) {
                for (int gap : PRIMARY_TRADER_OUTPOST_GAP_SCHEDULE) {
                    for (int lateral : PRIMARY_TRADER_OUTPOST_LATERAL_SCHEDULE) {
                        RegionalSettlementPlan.Point anchor = primaryScheduledOutpostAnchor(
                                ownerBounds, template.builtBounds(), direction, gap, lateral, routingView.gridStepBlocks());
                        if (!seenCandidateAnchors.add(anchor)) {
                            continue;
                        }
                        WorldBlueprintV3.Bounds bounds = primaryTranslatedBounds(
                                template.builtBounds(), anchor);
                        // Occupied points are ignored here (empty set). Only distance legality, a
                        // gap equal to the horizontal distance, and stencil support filter the
                        // anchors.
                        if (!C3PrimaryTraderGatewayPlanner.legalBoundsDistance(ownerBounds, bounds)
                                || ownerBounds.gap(bounds) != C3PrimaryTraderGatewayPlanner.horizontalBoundsDistance(
                                ownerBounds, bounds)
                                || !supports(anchor, supportStencil, Set.of(), routingView)) {
                            continue;
                        }
                        int candidateId = primaryOutpostStableCandidateId(roster, anchor);
                        boolean preferred = C3PrimaryTraderGatewayPlanner.preferredBoundsDistance(ownerBounds, bounds);
                        // Each anchor yields one descriptor per tier. The label feeds the tie
                        // hash, so tiers at the same anchor get different ties.
                        for (WorldBlueprintV3.PrimaryTraderGatewaySelectionTier tier :
                                WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.values()) {
                            String label = tier == WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.CITY_EDGE
                                    ? "authored" : direction.name().toLowerCase(Locale.ROOT);
                            descriptors.add(new V8PrimaryOutpostDescriptor(roster, candidateId, template, anchor, direction, tier,
                                    preferred, primaryOutpostDomainTie(domainSeed, template, anchor,
                                    primaryOutpostCandidateId(ownerCandidateId, candidateId) + "-" + label)));
                        }
                    }
                }
            }
        }
        // The schedule must never produce more than 192 descriptors. Exceeding that is treated as
        // a schedule error.
        if (descriptors.size() > 192) {
            throw new IllegalStateException("current v8 primary outpost descriptor schedule overflowed");
        }
        // Order: CITY_EDGE tier first, preferred distances before others, then the seeded tie,
        // then variant, x and z for a total order.
        descriptors.sort((first, second) -> {
            int cityEdge = Integer.compare(
                    first.tier() == WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.CITY_EDGE ? 0 : 1,
                    second.tier() == WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.CITY_EDGE ? 0 : 1);
            if (cityEdge != 0) {
                return cityEdge;
            }
            int preferred = Boolean.compare(second.preferred(), first.preferred());
            if (preferred != 0) {
                return preferred;
            }
            // The comparison is unsigned, so ties with the high bit set sort last instead of
            // first.
            int tie = Long.compareUnsigned(first.stableTie(), second.stableTie());
            if (tie != 0) {
                return tie;
            }
            int variant = Integer.compare(first.variantOrdinal(), second.variantOrdinal());
            if (variant != 0) {
                return variant;
            }
            int x = Integer.compare(first.anchor().x(), second.anchor().x());
            return x != 0 ? x : Integer.compare(first.anchor().z(), second.anchor().z());
        });
        return List.copyOf(descriptors);
    }

    record BroadPlacement(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point anchor) {
    }

    static final class FinePrefixSearch {
        private final DynamicRegionalPlanner.ZoneGrid grid;
        private final ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants;
        private final BitSet[][] support;
        private final FineComponentDomain domain;
        private final BitSet[][] exactBlocked;
        /**
         * At most 15 selections. Position i in these arrays is role ordinal i.
         */
        private final int[] selectedCells = new int[15];
        private final int[] selectedVariants = new int[15];
        private final ExactLocalPlacementUnaryMask exactUnaryMask;
        private int selectedCount;

        /**
         * A candidate fits only if its envelope keeps a gap of at least 96 from every envelope
         * already selected.
         */
        private boolean compatible(int roleOrdinal, int variantOrdinal, int componentIndex) {
            long component = domain.pointKeys()[componentIndex];
            var first = variants.get(roleOrdinal).get(variantOrdinal).envelope().at(keyX(component), keyZ(component));
            for (int selected = 0; selected < selectedCount; selected++) {
                int otherCell = selectedCells[selected];
                int otherVariant = selectedVariants[selected];
                long otherComponent = domain.pointKeys()[otherCell];
                // The role of a selected entry is its position, so the template list is looked up
                // by that index.
                var second = variants.get(selected).get(otherVariant).envelope()
                        .at(keyX(otherComponent), keyZ(otherComponent));
                if (!first.hasMinimumGap(second, 96)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * For example, variant 3 with component 5 encodes as 0x0000_0003_0000_0005. The two
         * decoders below split it back into high and low words.
         */
        private static long encodeFineCandidate(int variantOrdinal, int component) {
            // The low word is masked so a negative candidate does not
            // sign-extend over the variant bits.
            return ((long) variantOrdinal << Integer.SIZE) | (component & 0xffff_ffffL);
        }

        private static int encodedVariant(long encoded) {
            // The arithmetic shift restores the high word including its sign.
            return (int) (encoded >> Integer.SIZE);
        }

        private static int encodedCandidate(long encoded) {
            return (int) encoded;
        }

        private LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes() {
            LocalPlaceEnvelope.PlacedEnvelope[] result =
                    new LocalPlaceEnvelope.PlacedEnvelope[selectedCount];
            for (int index = 0; index < selectedCount; index++) {
                long component = domain.pointKeys()[selectedCells[index]];
                result[index] = variants.get(index).get(selectedVariants[index])
                        .envelope().at(keyX(component), keyZ(component));
            }
            return result;
        }

        List<BroadPlacement> selectedPlacements() {
            ArrayList<BroadPlacement> result = new ArrayList<>(selectedCount);
            for (int index = 0; index < selectedCount; index++) {
                long component = domain.pointKeys()[selectedCells[index]];
                result.add(new BroadPlacement(variants.get(index).get(selectedVariants[index]),
                        new RegionalSettlementPlan.Point(keyX(component), keyZ(component))));
            }
            return List.copyOf(result);
        }

        /**
         * Requires the unary mask and at least 7 selections. Only the first 7 receive receipts,
         * and any receipt no longer accepted throws.
         */
        List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> selectedUnaryReceipts() {
            if (exactUnaryMask == null || selectedCount < 7) {
                throw new IllegalStateException("C3 fine prefix lacks exact unary witness authority");
            }
            ArrayList<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> result = new ArrayList<>(7);
            for (int index = 0; index < 7; index++) {
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template =
                        variants.get(index).get(selectedVariants[index]);
                long component = domain.pointKeys()[selectedCells[index]];
                GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult receipt = exactUnaryMask.result(
                        grid.zone(), template, new RegionalSettlementPlan.Point(keyX(component), keyZ(component)));
                if (!receipt.accepted()) {
                    throw new IllegalStateException("selected C3 fine witness lost exact unary validity");
                }
                result.add(receipt);
            }
            return List.copyOf(result);
        }

        BitSet[] selectedSupport() {
            BitSet[] result = new BitSet[selectedCount];
            for (int index = 0; index < selectedCount; index++) {
                // The clone keeps andNot from altering the shared support bitsets. Each result is
                // support minus exactBlocked for the chosen variant.
                result[index] = (BitSet) support[index][selectedVariants[index]].clone();
                result[index].andNot(exactBlocked[index][selectedVariants[index]]);
            }
            return result;
        }
    }

    private enum BroadStencilMode {
        ORDINARY,
        SUPPORT_REQUIRED
    }
}
