package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class C3LocalPlaceCatalog {

    private final long worldSeed;

    /**
     * Plans the full authored variant list for each of the 15 roles and puts each
     * prepared variant in the slot of its matching authored variant.
     */
    private static List<List<C3LocalPlaceTemplate>> completeAuthoredVariants(long seed, MacroZone zone,
            RuntimeAssetCatalog.Snapshot assets,
            List<? extends List<C3LocalPlaceTemplate>> preparedVariants) {
        ArrayList<List<C3LocalPlaceTemplate>> result =
                new ArrayList<>(15);
        // Reads rows 0 to 14 of preparedVariants, so a shorter list throws
        // IndexOutOfBoundsException.
        for (int role = 0; role < 15; role++) {
            List<C3LocalPlaceTemplate> prepared = List.copyOf(preparedVariants.get(role));
            List<C3LocalPlaceTemplate> complete = new ArrayList<>(
                    C3LocalPlaceTemplatePlanner.planVariants(
                            seed, zone, role, C3RegionalRoleSchedule.role(role), assets));
            for (C3LocalPlaceTemplate prepared0 : prepared) {
                // A prepared variant matches only when both identity and template hash agree, so a
                // stale prepared template with the same identity fails here rather than silently
                // replacing a re-planned one.
                int index = authoredVariantIndex(complete, prepared0);
                if (index < 0) {
                    throw new IllegalStateException(
                            "C3 prepared variant is absent from its authored schedule");
                }
                // Overwriting in place keeps each role's variants in the planner's authored order;
                // authored variants with no prepared counterpart stay as planned. Two identical
                // prepared variants resolve to the same slot, and the later one wins.
                complete.set(index, prepared0);
            }
            result.add(List.copyOf(complete));
        }
        return List.copyOf(result);
    }

    private static RuntimeAssetCatalog.Snapshot copyAssetSnapshot(
            RuntimeAssetCatalog.Snapshot assets) {
        Objects.requireNonNull(assets, "C3 lazy preparation assets");
        return new RuntimeAssetCatalog.Snapshot(assets.buildingDefinitions(),
                assets.roadDefinitions(), assets.roadProfiles(), assets.plannerBuildings(),
                assets.plannerRoads(), assets.worldgenConfiguration(), assets.generation(),
                assets.materializationReadiness());
    }

    private static List<List<CoarseStencil>> copyStencilSchedule(
            List<? extends List<CoarseStencil>> scheduledStencils) {
        return scheduledStencils.stream()
                .map(row -> row.stream()
                        .map(C3LocalPlaceCatalog::copyStencil)
                        .toList())
                .toList();
    }

    private static List<List<CoarseStencil>> lazySupportStencils(
            List<? extends List<C3LocalPlaceTemplate>> schedule, int supportTolerance) {
        // Yields one support stencil per variant, keeping the schedule's row and column positions
        // so stencils can be looked up by the same role and variant indices.
        return schedule.stream()
                .map(row -> row.stream()
                        .map(variant -> coarseSupportStencil(
                                variant.envelope(), supportTolerance))
                        .toList())
                .toList();
    }

    private static int authoredVariantIndex(List<C3LocalPlaceTemplate> variants,
            C3LocalPlaceTemplate preparedVariant) {
        // Returns the first match, or -1 when none exists; the caller treats -1 as a broken
        // schedule.
        for (int index = 0; index < variants.size(); index++) {
            C3LocalPlaceTemplate candidate = variants.get(index);
            if (candidate.identity().equals(preparedVariant.identity())
                    && candidate.evidence().templateHash()
                            .equals(preparedVariant.evidence().templateHash())) {
                return index;
            }
        }
        return -1;
    }

    private static List<List<C3LocalPlaceTemplate>> copyTemplateSchedule(
            List<? extends List<C3LocalPlaceTemplate>> scheduledVariants) {
        return scheduledVariants.stream().map(List::copyOf).toList();
    }

    private static CoarseStencil copyStencil(CoarseStencil stencil) {
        // A null stencil anywhere in the schedule fails here with a named message.
        Objects.requireNonNull(stencil, "C3 lazy preparation stencil");
        return new CoarseStencil(stencil.checks(), stencil.routingPoints(), stencil.stepBlocks(),
                stencil.routingStepBlocks(), stencil.envelope(), stencil.placementSupportSurface());
    }

    private record DenseReferencePreparation(
            long worldSeed,
            DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            RuntimeAssetCatalog.Snapshot assets,
            List<List<C3LocalPlaceTemplate>> scheduledVariants,
            List<List<CoarseStencil>> scheduledStencils,
            boolean[] authoredVariantsLoaded,
            int stencilStep,
            int routingStep,
            ExactTraderSurfaceMask exactSurfaceMask,
            ExactLocalPlacementUnaryMask exactUnaryMask) {
        private DenseReferencePreparation {
            Objects.requireNonNull(grid, "C3 dense-reference grid");
            Objects.requireNonNull(routingGrid, "C3 dense-reference routing grid");
            // Copies are taken so later changes to the caller's lists or array cannot alter this
            // preparation.
            assets = copyAssetSnapshot(assets);
            scheduledVariants = scheduledVariants.stream().map(List::copyOf).toList();
            scheduledStencils = copyStencilSchedule(scheduledStencils);
            authoredVariantsLoaded = Objects.requireNonNull(
                    authoredVariantsLoaded, "C3 dense-reference authored-variant state").clone();
        }

        public boolean[] authoredVariantsLoaded() {
            // Cloned on read as well, so callers cannot flip the loaded flags in place.
            return authoredVariantsLoaded.clone();
        }
    }
}
