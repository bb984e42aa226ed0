package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.asset.FrozenLegacyCityAssetCatalog;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntArrays;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Catalog of C3 local places for one zone. The two refinement factories accept only an ordinary
 * catalog: no fine authority, non-empty anchors and usable points, exact surface preflight set,
 * and the same seed, zone and source grid. They return a catalog that carries a fine authority.
 */
public final class C3LocalPlaceCatalog {
    private final long worldSeed;
    private final MacroZone zone;
    private final String assetCatalogHash;
    private final List<RegionalSettlementPlan.Point> coarseAnchors;
    private final Set<RegionalSettlementPlan.Point> coarseUsablePoints;
    private final FineCandidateAuthority fineCandidateAuthority;
    private final boolean exactSurfacePreflight;
    private final DynamicRegionalPlanner.ZoneGrid sourceGrid;

    /**
     * The arrays are cloned on the way in, so later writes to the caller's arrays cannot reach the
     * domain. They must be non-empty and of equal length.
     */
    private record LazyFineDomain(long[] pointKeys, int[] surfaceYs, int[] ownerIndexes) {
        private LazyFineDomain(long[] pointKeys, int[] surfaceYs, int[] ownerIndexes) {
            var keys = pointKeys.clone();
            var ys = surfaceYs.clone();
            var owners = ownerIndexes.clone();
            if (keys.length == 0 || keys.length != ys.length || keys.length != owners.length) {
                throw new IllegalArgumentException("invalid C3 lazy compact domain");
            }
            this.pointKeys = keys;
            this.surfaceYs = ys;
            this.ownerIndexes = owners;
        }
    }

    /**
     * Both lists are copied. The result is valid only with exactly seven unary receipts, all
     * accepted.
     */
    private record FineBroadResult(
            List<BroadPlacement> selected,
            FineCandidateAuthority authority,
            List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> unaryReceipts) {
        FineBroadResult {
            selected = List.copyOf(selected);
            Objects.requireNonNull(authority, "C3 fine candidate authority");
            unaryReceipts = List.copyOf(unaryReceipts);
            // Exactly the seven required ordinals, each with an accepted unary witness.
            if (unaryReceipts.size() != 7 || unaryReceipts.stream().anyMatch(result -> !result.accepted())) {
                throw new IllegalArgumentException("C3 fine broad result lacks its exact unary witnesses");
            }
        }
    }

    private record FineRefinementAttempt(FineBroadResult result, FineFailureEvidence failure) {
        private FineRefinementAttempt {
            // Exactly one of result and failure is present.
            if ((result == null) == (failure == null)) {
                throw new IllegalArgumentException("invalid C3 fine refinement attempt");
            }
        }
    }

    record BroadPlacement(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point anchor) {}

    static C3LocalPlaceCatalog refineAfterOrdinaryExactExhaustion(
            long worldSeed,
            DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView view,
            RuntimeAssetCatalog.Snapshot assets,
            C3LocalPlaceCatalog ordinary) {
        Objects.requireNonNull(grid, "C3 fine replacement source grid");
        Objects.requireNonNull(view, "C3 fine replacement routing grid");
        Objects.requireNonNull(assets, "C3 fine replacement assets");
        Objects.requireNonNull(ordinary, "ordinary C3 local-place catalog");
        if (!(view instanceof PrimitiveRoutingComponentAuthority components)) {
            throw new IllegalArgumentException("C3 fine replacement requires primitive routing component authority");
        }
        // The source must be the 256-block grid the ordinary catalog was built from, viewed
        // through the 16-block routing view.
        if (worldSeed != grid.worldSeed()
                || worldSeed != ordinary.worldSeed
                || grid.zone() != ordinary.zone
                || grid.gridStepBlocks() != 256
                || view.gridStepBlocks() != 16
                || ordinary.sourceGrid == null
                || !ordinary.sourceGrid.equals(grid)) {
            throw new IllegalArgumentException("C3 fine replacement source differs from its ordinary catalog");
        }
        if (ordinary.fineCandidateAuthority != null
                || ordinary.coarseAnchors.isEmpty()
                || ordinary.coarseUsablePoints.isEmpty()) {
            throw new IllegalArgumentException("C3 fine replacement requires an ordinary production catalog");
        }
        if (!ordinary.exactSurfacePreflight
                || !components.hasExactLocalEnvelopeSurfacePreflightAuthority()
                || !components.hasExactLocalPlacementUnaryPreflightAuthority()) {
            throw new IllegalArgumentException("C3 fine replacement requires exact local-placement unary authority");
        }
        // The finally releases the component workspace on every exit from here on, including the
        // rejections thrown inside.
        try {
            RuntimeAssetCatalog.Snapshot adapted;
            try {
                adapted = FrozenLegacyCityAssetCatalog.adaptLegacyC3(assets);
            } catch (IllegalStateException exception) {
                throw new IllegalArgumentException("C3 fine replacement assets differ from the ordinary catalog",
                        exception);
            }
            var templateChoices = new ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>>(15);
            var stencilChoices = new ArrayList<List<CoarseStencil>>(15);
            boolean[] ordinalFlags = new boolean[15];
            // Each of the 15 ordinals gets exactly one template and one stencil, so only anchors
            // vary in the search. The stencil step is min(64, 256) = 64.
            for (int ordinal = 0; ordinal < 15; ordinal++) {
                var template = C3LocalPlaceTemplatePlanner.plan(
                        worldSeed, grid.zone(), ordinal, C3RegionalRoleSchedule.role(ordinal), adapted);
                if (!template.assetCatalogHash().equals(ordinary.assetCatalogHash)) {
                    throw new IllegalArgumentException("C3 fine replacement assets differ from the ordinary catalog");
                }
                templateChoices.add(List.of(template));
                stencilChoices.add(List.of(coarseSupportStencil(
                        template.envelope(), Math.min(64, grid.gridStepBlocks()))));
            }
            var traderMask = new ExactTraderSurfaceMask(components);
            var unaryMask = new ExactLocalPlacementUnaryMask(components);
            FineRefinementAttempt attempt = refineMinimumPrefixAtSixteenBlocks(
                    worldSeed, grid, view, adapted, templateChoices, stencilChoices, ordinalFlags,
                    Math.min(64, grid.gridStepBlocks()), view.gridStepBlocks(), traderMask, unaryMask, true);
            // The attempt holds exactly one of result and failure, so failure is non-null here.
            if (attempt.result() == null) {
                throw new IllegalStateException(attempt.failure().detail(grid.zone()));
            }
            FineBroadResult result = attempt.result();
            var templates = result.selected().stream().map(BroadPlacement::template).toList();
            var anchors = result.selected().stream().map(BroadPlacement::anchor).toList();
            // Usable points come from the fine authority's coverage cells, not from the ordinary
            // catalog.
            var coverage = result.authority().coverageCells();
            return new C3LocalPlaceCatalog(
                    worldSeed,
                    grid.zone(),
                    templates.getFirst().assetCatalogHash(),
                    templates,
                    anchors,
                    coverage.stream().map(DynamicRegionalPlanner.UsableCell::point)
                            .collect(Collectors.toUnmodifiableSet()),
                    result.authority(),
                    result.unaryReceipts(),
                    true,
                    grid);
        } finally {
            components.releaseCertifiedSiteComponentWorkspace();
        }
    }

    /** Lazily repairs an ordinary C3 selection only after ordinary exact local search exhausts. */
    static C3LocalPlaceCatalog refineLazyAfterOrdinaryExactExhaustion(
            long worldSeed,
            DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView view,
            RuntimeAssetCatalog.Snapshot assets,
            C3LocalPlaceCatalog ordinary) {
        Objects.requireNonNull(grid, "C3 lazy replacement source grid");
        Objects.requireNonNull(view, "C3 lazy replacement routing grid");
        Objects.requireNonNull(assets, "C3 lazy replacement assets");
        Objects.requireNonNull(ordinary, "ordinary C3 lazy replacement catalog");
        // Here adaptation runs before the authority check, and its exceptions propagate unwrapped.
        RuntimeAssetCatalog.Snapshot adapted = FrozenLegacyCityAssetCatalog.adaptLegacyC3(assets);
        if (!(view instanceof PrimitiveRoutingComponentAuthority components)
                || !components.hasExactLocalPlacementUnaryPreflightAuthority()) {
            throw new IllegalArgumentException("C3 lazy replacement requires exact unary routing authority");
        }
        if (worldSeed != grid.worldSeed()
                || worldSeed != ordinary.worldSeed
                || grid.zone() != ordinary.zone
                || grid.gridStepBlocks() != 256
                || view.gridStepBlocks() != 16
                || ordinary.sourceGrid == null
                || !ordinary.sourceGrid.equals(grid)) {
            throw new IllegalArgumentException("C3 lazy replacement source differs from its ordinary catalog");
        }
        if (ordinary.fineCandidateAuthority != null
                || ordinary.coarseAnchors.isEmpty()
                || ordinary.coarseUsablePoints.isEmpty()) {
            throw new IllegalArgumentException("C3 lazy replacement requires an ordinary production catalog");
        }
        var templates = new ArrayList<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>(15);
        var stencils = new ArrayList<CoarseStencil>(15);
        for (int ordinal = 0; ordinal < 15; ordinal++) {
            var template = C3LocalPlaceTemplatePlanner.plan(
                    worldSeed, grid.zone(), ordinal, C3RegionalRoleSchedule.role(ordinal), adapted);
            if (!template.assetCatalogHash().equals(ordinary.assetCatalogHash)) {
                throw new IllegalArgumentException("C3 lazy replacement assets differ from the ordinary catalog");
            }
            templates.add(template);
            // These stencils use the 16-block view step, not the 64-block step of the non-lazy
            // refinement.
            stencils.add(coarseSupportStencil(template.envelope(), view.gridStepBlocks()));
        }
        var searchAuthority = new LazyFineSearchAuthority(
                grid, view, components, templates, stencils, ordinary.coarseAnchors);
        // The search key ties the search to asset hash, seed and zone name.
        var search = new LazyC3CandidateSearch<>(
                ordinary.assetCatalogHash + ":" + worldSeed + ":" + grid.zone().serializedName(),
                grid.cells().size(), 15, 30000000L, 1024L, 2048, searchAuthority);
        // Seven ordinals are searched as required. Ordinals from candidateIds.length up to 15 are
        // treated as optional below.
        var result = search.search(7);
        LazyFineDomain domain = lazyFineDomain(grid, view, search.activatedOwnerIndexes());
        // One budget is shared by every support check below and then handed to the fine authority.
        var budget = new FineSupportWorkBudget(50000000L);
        BitSet[] support = new BitSet[templates.size()];
        // Support is computed for all 15 ordinals over the whole compact domain. Any ordinal with
        // no supported point aborts the refinement.
        for (int ordinal = 0; ordinal < templates.size(); ordinal++) {
            BitSet ordinalSupport = new BitSet(domain.pointKeys().length);
            CoarseStencil stencil = stencils.get(ordinal);
            for (int index = 0; index < domain.pointKeys().length; index++) {
                long key = domain.pointKeys()[index];
                if (supports(keyX(key), keyZ(key), stencil, Set.of(), view, budget)) {
                    ordinalSupport.set(index);
                }
            }
            if (ordinalSupport.isEmpty()) {
                throw new IllegalStateException("C3_LAZY_FINE_REQUIRED_SUPPORT_EMPTY:ordinal=" + ordinal);
            }
            support[ordinal] = ordinalSupport;
        }
        int[] candidateIds = result.candidateIds();
        var anchors = new ArrayList<RegionalSettlementPlan.Point>(templates.size());
        // A required anchor must be a domain point whose support bit is set for its own ordinal.
        for (int ordinal = 0; ordinal < candidateIds.length; ordinal++) {
            RegionalSettlementPlan.Point point = searchAuthority.point(candidateIds[ordinal]);
            int index = indexOfPointKey(domain.pointKeys(), pointKey(point.x(), point.z()));
            if (index < 0 || !support[ordinal].get(index)) {
                throw new IllegalStateException("C3 lazy witness escaped its compact support authority");
            }
            anchors.add(point);
        }
        // Optional ordinals keep their ordinary anchor when still supported, else take the first supported point.
        for (int ordinal = candidateIds.length; ordinal < templates.size(); ordinal++) {
            RegionalSettlementPlan.Point point = ordinary.coarseAnchors.get(ordinal);
            int index = indexOfPointKey(domain.pointKeys(), pointKey(point.x(), point.z()));
            if (index < 0 || !support[ordinal].get(index)) {
                int first = support[ordinal].nextSetBit(0);
                if (first < 0) {
                    throw new IllegalStateException("C3 lazy optional ordinal lost its compact support: " + ordinal);
                }
                long key = domain.pointKeys()[first];
                point = new RegionalSettlementPlan.Point(keyX(key), keyZ(key));
            }
            anchors.add(point);
        }
        var fineAuthority = new FineCandidateAuthority(
                grid, grid.cells(), domain.pointKeys(), domain.surfaceYs(), domain.ownerIndexes(), support, budget);
        // subList throws if the search returned fewer than seven receipts.
        var receipts = List.copyOf(result.receipts().subList(0, 7));
        return new C3LocalPlaceCatalog(
                worldSeed,
                grid.zone(),
                ordinary.assetCatalogHash,
                templates,
                anchors,
                grid.cells().stream().map(DynamicRegionalPlanner.UsableCell::point)
                        .collect(Collectors.toUnmodifiableSet()),
                fineAuthority,
                receipts,
                true,
                grid);
    }

    /**
     * Every grid cell contributes its own point and surface Y. Only activated owners add fine
     * points, and samples returning Long.MIN_VALUE are skipped. An owner listed twice collapses in
     * the BitSet. An owner outside the grid is rejected. An empty grid fails in the LazyFineDomain
     * constructor.
     */
    private static LazyFineDomain lazyFineDomain(
            DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView view,
            int[] activeOwners) {
        BitSet active = new BitSet(grid.cells().size());
        for (int owner : activeOwners) {
            if (owner < 0 || owner >= grid.cells().size()) {
                throw new IllegalArgumentException("C3 lazy activated owner escaped its grid");
            }
            active.set(owner);
        }
        var keys = new LongArrayList();
        var heights = new IntArrayList();
        var ownerIndexes = new IntArrayList();
        for (int index = 0; index < grid.cells().size(); index++) {
            var cell = grid.cells().get(index);
            keys.add(pointKey(cell.point().x(), cell.point().z()));
            heights.add(cell.surfaceY());
            ownerIndexes.add(index);
            if (!active.get(index)) {
                continue;
            }
            // Center 0 is the cell point already added above, so fine centers start at 1.
            for (int center = 1; center < 256; center++) {
                var point = lazyFinePoint(grid, index, center);
                long y = view.sampleSurfaceY(point.x(), point.z());
                if (y != Long.MIN_VALUE) {
                    keys.add(pointKey(point.x(), point.z()));
                    // toIntExact throws ArithmeticException if a sampled height does not fit in an
                    // int.
                    heights.add(Math.toIntExact(y));
                    ownerIndexes.add(index);
                }
            }
        }
        var order = new int[keys.size()];
        for (int index = 0; index < order.length; index++) {
            order[index] = index;
        }
        // Sorting a permutation rather than the lists keeps keys, heights and owners aligned.
        IntArrays.quickSort(order, (a, b) ->
                comparePointKeys(keys.getLong(a), keys.getLong(b)));
        long[] sortedKeys = new long[order.length];
        int[] sortedHeights = new int[order.length];
        int[] sortedOwners = new int[order.length];
        long previous = 0;
        for (int index = 0; index < order.length; index++) {
            int source = order[index];
            long key = keys.getLong(source);
            // The order must be strictly increasing, so equal keys from any owners abort the
            // build. The initial previous value is never compared.
            if (index > 0 && comparePointKeys(previous, key) >= 0) {
                throw new IllegalStateException("C3 lazy compact domain contains duplicate points");
            }
            sortedKeys[index] = key;
            sortedHeights[index] = heights.getInt(source);
            sortedOwners[index] = ownerIndexes.getInt(source);
            previous = key;
        }
        return new LazyFineDomain(sortedKeys, sortedHeights, sortedOwners);
    }

    private static RegionalSettlementPlan.Point lazyFinePoint(
            DynamicRegionalPlanner.ZoneGrid grid,
            int owner,
            int center) {
        return lazyFinePoint(grid.cells(), owner, center);
    }

    /**
     * Center 0 is the owner cell itself. Centers 1..255 map onto a 16x16 lattice at 16-block
     * spacing, with offsets from -128 to +112 on each axis and the zero offset omitted.
     */
    private static RegionalSettlementPlan.Point lazyFinePoint(
            List<DynamicRegionalPlanner.UsableCell> cells,
            int owner,
            int center) {
        Objects.requireNonNull(cells, "C3 lazy fine owner cells");
        if (owner < 0
                || owner >= cells.size()
                || center < 0
                || center >= 256) {
            throw new IllegalArgumentException("invalid C3 lazy fine candidate");
        }
        var anchor = cells.get(owner).point();
        if (center == 0) {
            return anchor;
        }
        int ring = center - 1;
        // Skip slot 136, the zero offset, which is the owner cell itself.
        if (ring >= 136) {
            ring++;
        }
        // The high nibble of ring picks the x column and the low nibble the z row. Center 1 gives
        // ring 0 and offset (-128,-128). Center 137 gives ring 137 and offset (0,+16). Center 255
        // gives ring 255 and offset (+112,+112). addExact throws ArithmeticException on int
        // overflow.
        return new RegionalSettlementPlan.Point(
                Math.addExact(anchor.x(), -128 + (ring >>> 4) * 16),
                Math.addExact(anchor.z(), -128 + (ring & 0xf) * 16));
    }
}
