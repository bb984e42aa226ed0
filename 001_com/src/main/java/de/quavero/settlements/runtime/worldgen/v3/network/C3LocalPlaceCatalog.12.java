package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.asset.FrozenLegacyCityAssetCatalog;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Local-place catalog for one zone: a chosen template and a coarse anchor per schedule ordinal,
 * the usable points they were drawn from, and how they were prepared.
 */
public final class C3LocalPlaceCatalog {
    private final long worldSeed;
    private final MacroZone zone;
    private final String assetCatalogHash;
    private final List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates;
    private final List<RegionalSettlementPlan.Point> coarseAnchors;
    private final Set<RegionalSettlementPlan.Point> coarseUsablePoints;
    private final FineCandidateAuthority fineCandidateAuthority;
    private final boolean exactSurfacePreflight;
    private final DynamicRegionalPlanner.ZoneGrid sourceGrid;

    /** Internal signal converting an exhausted exact prefix into a typed v7 transition. */
    private static final class LazyPreparationSignal extends RuntimeException {
        @java.io.Serial
        private static final long serialVersionUID = 1L;

        private final C3V7Preparation.LazyRequired preparation;

        private LazyPreparationSignal(C3V7Preparation.LazyRequired preparation) {
            // No message, no cause, suppression off and no stack trace: the signal only carries
            // the typed preparation out of the search, so throwing it stays cheap.
            super(null, null, false, false);
            // A signal without its preparation would carry nothing to the caller, so null is
            // rejected here.
            this.preparation = Objects.requireNonNull(preparation, "C3 typed lazy-preparation transition");
        }

        private C3V7Preparation.LazyRequired preparation() {
            return preparation;
        }
    }

    /** Successful refinement with its candidate authority and seven accepted exact unary receipts. */
    private record FineBroadResult(
            List<BroadPlacement> selected,
            FineCandidateAuthority authority,
            List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> unaryReceipts) {
        private FineBroadResult {
            // List.copyOf rejects null lists and null elements, and the copies keep later edits to
            // the caller's lists out of the record.
            var copiedSelected = List.copyOf(selected);
            Objects.requireNonNull(authority, "C3 fine candidate authority");
            var copiedUnary = List.copyOf(unaryReceipts);
            // Exactly seven receipts, each accepted; six, eight or a single rejected receipt all
            // fail, so a stored result always holds a full set of witnesses.
            if (copiedUnary.size() != 7
                    || copiedUnary.stream().anyMatch(proof -> !proof.accepted())) {
                throw new IllegalArgumentException("C3 fine broad result lacks its exact unary witnesses");
            }
            unaryReceipts = copiedUnary;
            selected = copiedSelected;
        }
    }

    /** One lazy prefix attempt ends either in an exact witness or in required successor evidence. */
    private record FineRefinementAttempt(FineBroadResult result, FineFailureEvidence failure) {
        private FineRefinementAttempt {
            // Exactly one side must be set: both null or both present is rejected.
            if ((result == null) == (failure == null)) {
                throw new IllegalArgumentException("invalid C3 fine refinement attempt");
            }
        }
    }

    /** Internal ordinary failure; cannot cross a public Java API boundary. */
    private static final class MinimumPrefixMissing extends IllegalStateException {
        @java.io.Serial
        private static final long serialVersionUID = 1L;
        private final int ordinal;

        private MinimumPrefixMissing(int ordinal, String detail) {
            super(detail);
            this.ordinal = ordinal;
        }

        private IllegalStateException externalFailure() {
            // An ordinal outside 0..6 means the failure was built wrongly, and that is reported
            // instead of the detail.
            if (ordinal < 0 || ordinal >= 7) {
                throw new IllegalStateException("invalid C3 minimum-prefix failure ordinal");
            }
            // A plain IllegalStateException with the same message replaces the private type, so
            // callers never see MinimumPrefixMissing.
            return new IllegalStateException(getMessage());
        }
    }

    private enum BroadStencilMode {
        ORDINARY,
        SUPPORT_REQUIRED
    }

    record BroadPlacement(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                          RegionalSettlementPlan.Point anchor) {
    }

    /**
     * Picks templates and anchors on the coarse grid, widening the Hamlet stencils step by step,
     * and throws LazyPreparationSignal when no certified component yields a prefix.
     */
    private static C3LocalPlaceCatalog prepareOrdinaryWithRoutingWorkspace(long normalizedWorldSeed, DynamicRegionalPlanner.ZoneGrid grid, RegionalGridRoutePlanner.RoutingGridView routingGrid, RuntimeAssetCatalog.Snapshot assetCatalog) {
        Objects.requireNonNull(grid, "C3 coarse-pocket zone grid");
        Objects.requireNonNull(assetCatalog, "C3 local-place catalog assets");
        // Adapt first: every later plan, stencil and asset hash in this method reads the adapted
        // snapshot.
        assetCatalog = FrozenLegacyCityAssetCatalog.adaptLegacyC3(assetCatalog);
        if (grid.worldSeed() != normalizedWorldSeed) {
            throw new IllegalArgumentException("C3 coarse-pocket grid seed drifted");
        }
        // Each schedule ordinal starts with its single planned template; authored
        // variants are loaded only when the Hamlet search needs them.
        var templatesByIndex = new ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>>(15);
        // One flag per schedule ordinal; together with the template and stencil lists it must stay
        // 15 long and aligned, as snapshotLazyPreparation checks.
        var authoredVariantFlags = new boolean[15];
        // Both preflights need a routing grid that is a PrimitiveRoutingComponentAuthority; with a
        // null grid both are false and both masks stay null.
        var exactSurfacePreflight = routingGrid instanceof PrimitiveRoutingComponentAuthority authority
                && authority.hasExactLocalEnvelopeSurfacePreflightAuthority();
        var exactUnaryPreflight = routingGrid instanceof PrimitiveRoutingComponentAuthority unaryAuthority
            && unaryAuthority.hasExactLocalPlacementUnaryPreflightAuthority();
        var traderSurfaceMask = exactSurfacePreflight
            ? new ExactTraderSurfaceMask((PrimitiveRoutingComponentAuthority) routingGrid) : null;
        var unaryMask = exactUnaryPreflight
            ? new ExactLocalPlacementUnaryMask((PrimitiveRoutingComponentAuthority) routingGrid) : null;
        for (int i = 0; i < 15; i++) {
            var role = C3RegionalRoleSchedule.role(i);
            templatesByIndex.add(List.of(C3LocalPlaceTemplatePlanner.plan(
                    normalizedWorldSeed, grid.zone(), i, role, assetCatalog)));
        }
        var componentSelection = routingGrid == null ? null
                : DynamicRegionalPlanner.selectC3ConnectedComponentWithEvidence(grid, routingGrid);
        var sourceComponent = routingGrid == null
                ? DynamicRegionalPlanner.selectC3ConnectedComponent(grid)
                : componentSelection.cells();
        var usablePoints = new HashSet<RegionalSettlementPlan.Point>();
        for (var usableCell : sourceComponent) {
            usablePoints.add(usableCell.point());
        }
        // With a routing grid the coarse step is capped at 64 blocks, so a 128-block grid gives 64
        // while a 32-block grid keeps 32; stencils then use the routing grid's own step.
        var coarseStepBlocks = routingGrid == null
                ? grid.gridStepBlocks()
                : Math.min(64, grid.gridStepBlocks());
        var stencilStepBlocks = routingGrid == null
                ? coarseStepBlocks
                : routingGrid.gridStepBlocks();
        var stencilsByIndex = new ArrayList<List<CoarseStencil>>(templatesByIndex.size());
        for (var candidates : templatesByIndex) {
            stencilsByIndex.add(candidates.stream()
                    .map(candidate -> coarseStencil(candidate, coarseStepBlocks, stencilStepBlocks))
                    .toList());
        }
        // Schedule ordinals 4 and 5 carry the Hamlet templates.
        var copiedHamletTemplates = List.of(4, 5).stream()
                .flatMap(ordinal -> stencilsByIndex.get(ordinal).stream())
                .toList();
        var broadMode = BroadStencilMode.ORDINARY;
        // Under a certified routing fallback every grid cell is a candidate, but support is still
        // tested against the points of the source component.
        var usableCandidateCells = componentSelection != null
                && componentSelection.certifiedRoutingFallback()
            ? grid.cells() : sourceComponent;
        // Keep only cells on which at least one Hamlet stencil fits.
        final var initialHamletTemplates = copiedHamletTemplates;
        var usableCells = usableCandidateCells.stream()
                .filter(cell -> initialHamletTemplates.stream().anyMatch(
                        stencil -> supports(cell.point(), stencil, usablePoints, routingGrid)))
                .toList();
        // The authored-variant and support-stencil retries need a routing grid; without one, fewer
        // than seven cells fail straight away.
        if (usableCells.size() < 7 && routingGrid != null) {
            for (int ordinal : List.of(4, 5)) {
                loadAuthoredVariants(normalizedWorldSeed, grid.zone(), ordinal,
                        assetCatalog,
                        templatesByIndex, stencilsByIndex, authoredVariantFlags,
                        coarseStepBlocks, stencilStepBlocks, BroadStencilMode.ORDINARY);
            }
            copiedHamletTemplates = List.of(4, 5).stream()
                    .flatMap(ordinal -> stencilsByIndex.get(ordinal).stream())
                    .toList();
            final var authoredHamletTemplates = copiedHamletTemplates;
            usableCells = usableCandidateCells.stream()
                    .filter(cell -> authoredHamletTemplates.stream().anyMatch(
                            stencil -> supports(cell.point(), stencil, usablePoints, routingGrid)))
                    .toList();
        }
        // Still too few cells: switch every ordinal to support stencils built
        // from the template envelopes.
        if (usableCells.size() < 7 && routingGrid != null) {
            // This mode replaces the stencils of all 15 ordinals, including any authored Hamlet
            // variants just loaded, and builds them at the coarse step only.
            broadMode = BroadStencilMode.SUPPORT_REQUIRED;
            for (int index = 0; index < templatesByIndex.size(); index++) {
                stencilsByIndex.set(index, templatesByIndex.get(index).stream()
                        .map(candidate -> coarseSupportStencil(
                                candidate.envelope(), coarseStepBlocks))
                        .toList());
            }
            copiedHamletTemplates = List.of(4, 5).stream()
                    .flatMap(ordinal -> stencilsByIndex.get(ordinal).stream())
                    .toList();
            final var supportHamletTemplates = copiedHamletTemplates;
            usableCells = usableCandidateCells.stream()
                    .filter(cell -> supportHamletTemplates.stream().anyMatch(
                            stencil -> supports(cell.point(), stencil, usablePoints, routingGrid)))
                    .toList();
        }
        // The reported template count is the Hamlet stencil count of the last mode tried.
        if (usableCells.size() < 7) {
            throw new IllegalStateException(
                "C3_A_USABLE_HAMLET_STENCIL_INSUFFICIENT:zone="
                        + grid.zone().serializedName()
                    + ";usable=" + usableCells.size()
                    + ";hamlet_templates=" + copiedHamletTemplates.size());
        }
        // Filtering can split the component, so connectivity is selected again over the surviving
        // cells; the grid step and preferred capital stay those of the source grid.
        var supportGrid = new DynamicRegionalPlanner.ZoneGrid(
                normalizedWorldSeed, grid.zone(), grid.gridStepBlocks(), usableCells, grid.preferredCapital());
        var supportSelection = routingGrid == null ? null
                : DynamicRegionalPlanner.selectC3ConnectedComponentWithEvidence(supportGrid, routingGrid);
        var componentCells = routingGrid == null
                ? DynamicRegionalPlanner.selectC3ConnectedComponent(supportGrid) : supportSelection.cells();
        // This catches seven or more surviving cells whose selected connected part has fewer than
        // seven.
        if (componentCells.size() < 7) {
            throw new IllegalStateException(
                "C3_A_USABLE_HAMLET_STENCIL_INSUFFICIENT:zone="
                        + grid.zone().serializedName()
                    + ";usable=" + componentCells.size()
                    + ";hamlet_templates=" + copiedHamletTemplates.size());
        }
        var broadStencilMode = broadMode;
        List<DynamicRegionalPlanner.UsableCell> selectedComponentCells;
        List<BroadPlacement> broadPlacements;
        try {
            broadPlacements = selectBroadPlacements(
                    normalizedWorldSeed, grid, componentCells, usablePoints, routingGrid, assetCatalog,
                    templatesByIndex, stencilsByIndex, authoredVariantFlags, coarseStepBlocks, stencilStepBlocks,
                    broadStencilMode);
            selectedComponentCells = componentCells;
        } catch (MinimumPrefixMissing failure) {
            // Without a routing grid there are no certified site components to try, so the failure
            // leaves as a plain exception.
            if (routingGrid == null) {
                throw failure.externalFailure();
            }
            // A null result means no certified components are available; the original failure is
            // raised instead of a lazy transition.
            var certifiedSites = routingGrid.certifiedSiteComponents(
                    supportGrid.cells(), 10, supportGrid.cells().size());
            if (certifiedSites == null) {
                throw failure.externalFailure();
            }
            List<BroadPlacement> alternate = null;
            selectedComponentCells = null;
            for (var candidate : DynamicRegionalPlanner.orderedC3CertifiedSiteComponents(
                    supportGrid, certifiedSites)) {
                // The component that has just failed is not tried again.
                if (candidate.equals(componentCells)) {
                    continue;
                }
                try {
                    alternate = selectBroadPlacements(
                            normalizedWorldSeed, grid, candidate, usablePoints, routingGrid, assetCatalog,
                            templatesByIndex, stencilsByIndex, authoredVariantFlags, coarseStepBlocks,
                            stencilStepBlocks, broadStencilMode);
                    selectedComponentCells = candidate;
                    break;
                } catch (MinimumPrefixMissing nextFailure) {
                    continue;
                }
            }
            if (alternate == null) {
                // Every other certified component failed too, so the typed lazy transition carries
                // the schedule on to lazy preparation.
                throw broadPrefixLazyTransition(normalizedWorldSeed, grid, routingGrid, assetCatalog,
                        templatesByIndex, stencilsByIndex, authoredVariantFlags, coarseStepBlocks,
                        stencilStepBlocks, traderSurfaceMask, unaryMask);
            }
            broadPlacements = alternate;
        }
        // With an exact surface mask every selected trader partition needs a
        // surface survivor; otherwise other certified components are retried
        // before handing off to lazy preparation.
        var traderSurfaceRepairUsed = traderSurfaceMask != null;
        final var ordinaryTraderMask = traderSurfaceMask;
        // A non-null mask implies the routing grid is a PrimitiveRoutingComponentAuthority, so
        // routingGrid is never null inside this branch.
        if (traderSurfaceMask != null && !allSelectedTraderPartitionsHaveSurfaceSurvivor(
                broadPlacements, selectedComponentCells, templatesByIndex, stencilsByIndex,
                usablePoints, routingGrid, traderSurfaceMask)) {
            // The failing selection is captured before the retries overwrite broadPlacements and
            // selectedComponentCells, so the transition reports the first selection.
            var failingAnchors = broadPlacements.stream().map(BroadPlacement::anchor).toList();
            var failingTemplates = broadPlacements.stream()
                    .map(BroadPlacement::template).toList();
            var failingCells = List.copyOf(selectedComponentCells);
            var certifiedSites = routingGrid.certifiedSiteComponents(
                    supportGrid.cells(), 10, supportGrid.cells().size());
            // Here a missing proof is a hard failure with its own code, not a fall back to the
            // original failure.
            if (certifiedSites == null) {
                throw new IllegalStateException(
                        "C3_EXACT_TRADER_SURFACE_COMPONENT_PROOF_MISSING:zone="
                                + grid.zone().serializedName());
            }
            var orderedComponents = new ArrayList<List<DynamicRegionalPlanner.UsableCell>>();
            // The current component goes first and is retried with the trader mask applied; the
            // certified components follow in their own order, without repeating it.
            orderedComponents.add(selectedComponentCells);
            for (var candidate : DynamicRegionalPlanner.orderedC3CertifiedSiteComponents(
                    supportGrid, certifiedSites)) {
                if (!candidate.equals(selectedComponentCells)) {
                    orderedComponents.add(candidate);
                }
            }
            // Cleared so that null after the loop means every component failed.
            broadPlacements = null;
            for (var candidate : orderedComponents) {
                try {
                    broadPlacements = selectBroadPlacements(
                            normalizedWorldSeed, grid, candidate, usablePoints, routingGrid, assetCatalog,
                            templatesByIndex, stencilsByIndex, authoredVariantFlags, coarseStepBlocks,
                            stencilStepBlocks, broadStencilMode, ordinaryTraderMask);
                    selectedComponentCells = candidate;
                    break;
                } catch (MinimumPrefixMissing nextFailure) {
                    continue;
                }
            }
            if (broadPlacements == null) {
                throw traderSurfacePrefixLazyTransition(normalizedWorldSeed, grid, routingGrid,
                        assetCatalog, templatesByIndex, stencilsByIndex, authoredVariantFlags,
                        coarseStepBlocks, stencilStepBlocks, traderSurfaceMask, unaryMask,
                        failingTemplates, failingAnchors, failingCells);
            }
            traderSurfaceRepairUsed = true;
        }
        var templates = broadPlacements.stream().map(BroadPlacement::template).toList();
        var anchors = broadPlacements.stream().map(BroadPlacement::anchor).toList();
        return new C3LocalPlaceCatalog(
                normalizedWorldSeed,
                grid.zone(),
                templates.getFirst().assetCatalogHash(),
                templates,
                anchors,
                selectedComponentCells.stream()
                        .map(DynamicRegionalPlanner.UsableCell::point)
                        .collect(Collectors.toUnmodifiableSet()),
                null,
                traderSurfaceRepairUsed,
                grid);
    }

    private static C3LocalPlaceCatalog resolveDenseReference(LazyPreparation preparation) {
        Objects.requireNonNull(preparation, "C3 dense-reference preparation");
        var workspace = Objects.requireNonNull(preparation.denseReference(),
                "C3 dense-reference transition state");
        // Fresh lists give the refinement mutable lists of its own and leave the workspace
        // schedule untouched.
        var variants = new ArrayList<>(workspace.scheduledVariants());
        var stencils = new ArrayList<>(workspace.scheduledStencils());
        var prefix = refineMinimumPrefixAtSixteenBlocks(
                workspace.worldSeed(), workspace.grid(), workspace.routingGrid(),
                workspace.assets(), variants, stencils, workspace.authoredVariantsLoaded(),
                workspace.stencilStep(), workspace.routingStep(), workspace.exactSurfaceMask(),
                workspace.exactUnaryMask(), true);
        // Without an exact result this is a hard failure; no further lazy transition is raised
        // from here.
        if (prefix.result() == null) {
            throw new IllegalStateException(prefix.failure().detail(workspace.grid().zone()));
        }
        var broadSelection = prefix.result();
        var finalTemplates = broadSelection.selected().stream()
                .map(BroadPlacement::template).toList();
        var finalAnchors = broadSelection.selected().stream()
                .map(BroadPlacement::anchor).toList();
        return new C3LocalPlaceCatalog(
                workspace.worldSeed(),
                workspace.grid().zone(),
                finalTemplates.getFirst().assetCatalogHash(),
                finalTemplates,
                finalAnchors,
                broadSelection.authority().coverageCells().stream()
                        .map(DynamicRegionalPlanner.UsableCell::point)
                        .collect(Collectors.toUnmodifiableSet()),
                broadSelection.authority(),
                broadSelection.unaryReceipts(),
                true,
                workspace.grid());
    }

    private static LazyPreparationSignal broadPrefixLazyTransition(
            long worldSeed, DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid, RuntimeAssetCatalog.Snapshot assets,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> templates,
            ArrayList<List<CoarseStencil>> stencils, boolean[] authoredFlags,
            int stencilStep, int routingStep, ExactTraderSurfaceMask traderMask,
            ExactLocalPlacementUnaryMask unaryMask) {
        // A broad-prefix transition has no failing templates or anchors and treats the whole grid
        // as the failing component.
        var preparation = snapshotLazyPreparation(C3V7Preparation.Trigger.BROAD_PREFIX_EXHAUSTED, worldSeed,
                grid, routingGrid, assets, templates, stencils, authoredFlags, stencilStep,
                routingStep, traderMask, unaryMask, List.of(), List.of(), grid.cells());
        return new LazyPreparationSignal(new C3V7Preparation.LazyRequired(
                C3V7Preparation.Trigger.BROAD_PREFIX_EXHAUSTED, preparation));
    }


    private static LazyPreparationSignal traderSurfacePrefixLazyTransition(
            long worldSeed, DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid, RuntimeAssetCatalog.Snapshot assets,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> templates,
            ArrayList<List<CoarseStencil>> stencils, boolean[] authoredFlags,
            int stencilStep, int routingStep, ExactTraderSurfaceMask traderMask,
            ExactLocalPlacementUnaryMask unaryMask, List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> failingTemplates,
            List<RegionalSettlementPlan.Point> failingAnchors,
            List<DynamicRegionalPlanner.UsableCell> failingComponentCells) {
        var preparation = snapshotLazyPreparation(C3V7Preparation.Trigger.TRADER_SURFACE_PREFIX_EXHAUSTED, worldSeed,
                grid, routingGrid, assets, templates, stencils, authoredFlags, stencilStep,
                routingStep, traderMask, unaryMask, failingTemplates, failingAnchors, failingComponentCells);
        return new LazyPreparationSignal(new C3V7Preparation.LazyRequired(
                C3V7Preparation.Trigger.TRADER_SURFACE_PREFIX_EXHAUSTED, preparation));
    }

    private static LazyPreparation snapshotLazyPreparation(C3V7Preparation.Trigger trigger,
            long worldSeed, DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid, RuntimeAssetCatalog.Snapshot assets,
            List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> templates,
            List<? extends List<CoarseStencil>> stencils, boolean[] authoredFlags,
            int stencilStep, int routingStep, ExactTraderSurfaceMask traderMask,
            ExactLocalPlacementUnaryMask unaryMask, List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> failingTemplates,
            List<RegionalSettlementPlan.Point> failingAnchors,
            List<DynamicRegionalPlanner.UsableCell> failingComponentCells) {
        // All three per-ordinal structures must have 15 entries, and the stencil step may not be
        // finer than the routing step.
        if (templates.size() != 15
                || stencils.size() != templates.size()
                || authoredFlags.length != templates.size()
                || stencilStep < routingStep) {
            throw new IllegalArgumentException("C3 lazy preparation schedule is incomplete");
        }
        for (int ordinal = 0; ordinal < templates.size(); ordinal++) {
            // Each ordinal needs one stencil per template variant.
            if (templates.get(ordinal).size() != stencils.get(ordinal).size()) {
                throw new IllegalArgumentException("C3 lazy preparation variant/stencil state drifted");
            }
        }
        // Checked even when both masks were supplied: a routing grid without monotone unary and
        // surface authority is rejected here.
        var authority = exactUnaryAuthority(routingGrid);
        // The workspace keeps the schedule as reached so far, at its own stencil step, while the
        // preparation below works on the complete variant set.
        var workspace = new DenseReferencePreparation(
                worldSeed, grid, routingGrid, assets,
                copyTemplateSchedule(templates), copyStencilSchedule(stencils), authoredFlags,
                stencilStep, routingStep, traderMask, unaryMask);
        // The lazy preparation itself always uses every authored variant, support stencils at the
        // routing step, all flags set and the routing step for both steps.
        var fullTemplates = completeAuthoredVariants(worldSeed, grid.zone(), assets, templates);
        var fullStencils = lazySupportStencils(fullTemplates, routingStep);
        var fullFlags = new boolean[fullTemplates.size()];
        Arrays.fill(fullFlags, true);
        // Missing masks are built from the checked authority, so the preparation always carries
        // both.
        var finalTraderMask = traderMask == null ? new ExactTraderSurfaceMask(authority) : traderMask;
        var finalUnaryMask = unaryMask == null ? new ExactLocalPlacementUnaryMask(authority) : unaryMask;
        return new LazyPreparation(
                trigger, 4, 7, 7, 15, null, worldSeed, grid, routingGrid, assets,
                fullTemplates, fullStencils, fullFlags, routingStep, routingStep, authority,
                finalTraderMask, finalUnaryMask,
                failingTemplates, failingAnchors, grid.cells(),
                primaryOwnerIndexes(grid.cells(), failingAnchors), new int[0],
                failingComponentCells, true, workspace);
    }

    static LazyPreparation lazyPreparationAfterOrdinary(
            C3LocalPlaceCatalog ordinary, DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid, RuntimeAssetCatalog.Snapshot assets) {
        Objects.requireNonNull(ordinary, "ordinary C3 lazy source catalog");
        Objects.requireNonNull(grid, "ordinary C3 lazy source grid");
        Objects.requireNonNull(assets, "ordinary C3 lazy source assets");
        // Adapted as in the ordinary path, so the asset hash comparison below sees the same
        // catalog.
        assets = FrozenLegacyCityAssetCatalog.adaptLegacyC3(assets);
        // The catalog must come from the ordinary path for this same grid: same seed, zone and
        // source grid, no fine authority, one anchor per template, and an asset hash matching a
        // fresh plan for ordinal 0 with these assets.
        if (ordinary.worldSeed != grid.worldSeed() || ordinary.zone != grid.zone()
                || ordinary.sourceGrid == null || !ordinary.sourceGrid.equals(grid)
                || ordinary.fineCandidateAuthority != null
                || ordinary.coarseAnchors.isEmpty()
                || ordinary.coarseAnchors.size() != ordinary.templates.size()
                || !ordinary.assetCatalogHash.equals(C3LocalPlaceTemplatePlanner.planVariants(
                ordinary.worldSeed, ordinary.zone, 0,
                C3RegionalRoleSchedule.role(0), assets).getFirst().assetCatalogHash())) {
            throw new IllegalArgumentException("ordinary C3 lazy preparation differs from its catalog");
        }
        var authority = exactUnaryAuthority(routingGrid);
        // Only catalogs built with exact surface preflight can seed a lazy preparation.
        if (!ordinary.exactSurfacePreflight
                || !authority.hasExactLocalEnvelopeSurfacePreflightAuthority()) {
            throw new IllegalArgumentException(
                    "ordinary C3 lazy preparation requires exact surface authority");
        }
        var fullTemplates = new ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>>(15);
        for (int ordinal = 0; ordinal < 15; ordinal++) {
            var variants = new ArrayList<>(C3LocalPlaceTemplatePlanner.planVariants(
                    ordinary.worldSeed, ordinary.zone, ordinal,
                    C3RegionalRoleSchedule.role(ordinal), assets));
            // Ordinals the ordinary catalog used keep the exact template it chose, swapped into
            // its authored slot; an ordinal whose chosen template is absent is rejected.
            if (ordinal < ordinary.templates.size()) {
                var used = ordinary.templates.get(ordinal);
                int found = authoredVariantIndex(variants, used);
                if (found < 0) {
                    throw new IllegalArgumentException("ordinary C3 template is absent from its authored variants");
                }
                variants.set(found, used);
            }
            fullTemplates.add(List.copyOf(variants));
        }
        int routingStep = routingGrid.gridStepBlocks();
        var fullFlags = new boolean[fullTemplates.size()];
        Arrays.fill(fullFlags, true);
        var remainingCells = grid.cells().stream()
                .filter(cell -> ordinary.coarseUsablePoints.contains(cell.point()))
                .toList();
        // Sizes match only if each usable point maps to exactly one grid cell; a point outside the
        // grid or a point held by two cells fails.
        if (remainingCells.size() != ordinary.coarseUsablePoints.size()) {
            throw new IllegalArgumentException("ordinary C3 lazy coverage escaped its source grid");
        }
        // Unlike the snapshot path, no dense-reference workspace is attached here.
        return new LazyPreparation(
                C3V7Preparation.Trigger.ORDINARY_EXACT_EXHAUSTED, 4, 7, 7, 15, null,
                ordinary.worldSeed, grid, routingGrid, assets, fullTemplates,
                lazySupportStencils(fullTemplates, routingStep), fullFlags, routingStep, routingStep,
                authority, new ExactTraderSurfaceMask(authority),
                new ExactLocalPlacementUnaryMask(authority), ordinary.templates, ordinary.coarseAnchors,
                grid.cells(), primaryOwnerIndexes(grid.cells(), ordinary.coarseAnchors), new int[0],
                remainingCells, false, null);
    }

    /** Requires the complete primitive surface used by the C3 search. */
    private static PrimitiveRoutingComponentAuthority exactUnaryAuthority(
            RegionalGridRoutePlanner.RoutingGridView routingGrid) {
        Objects.requireNonNull(routingGrid, "C3 lazy preparation routing grid");
        // A null grid fails with a NullPointerException above; the grid must be a monotone
        // undirected view and a primitive authority with both exact unary and exact surface
        // preflight.
        if (!(routingGrid instanceof PrimitiveRoutingComponentAuthority authority)
                || !(routingGrid instanceof RegionalGridRoutePlanner.MonotoneUndirectedRoutingGridView)
                || !authority.hasExactLocalPlacementUnaryPreflightAuthority()
                || !authority.hasExactLocalEnvelopeSurfacePreflightAuthority()) {
            throw new IllegalArgumentException(
                    "C3 lazy preparation requires monotone primitive exact unary and surface authority");
        }
        return authority;
    }

}
