/*
 * Turns a seed, a road profile and lists of runtime road and building assets into a
 * SettlementPlan, trying seeded layouts until one passes every check. The three planning paths
 * share one shape. Each gets a road graph and plots, either from RoadGraphGenerator and
 * PlotAllocator or from a DynamicCityDistrictPlanner blueprint. BuildingSelector then fills the
 * plots under SettlementRules, RoadNetworkPlanner finalizes the network and RoadModuleSelector
 * picks road modules. A failed selection, a failed check or an IllegalArgumentException or
 * IllegalStateException during finalization becomes a recorded reason, and the next seed is tried.
 * When every attempt fails, an IllegalStateException carries the last reason or the full attempt
 * log. Attempt seeds are derived only from the caller's seed and the call's parameters, and the
 * wall-clock nanoseconds spent in each phase are summed into PlanningTimings returned beside the
 * plan.
 */
package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.BuildingCatalogPolicy;
import de.quavero.settlements.common.model.BuildingCategory;
import de.quavero.settlements.common.model.RoadModels.RoadProfile;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.asset.FrozenLegacyCityAssetCatalog;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;
import de.quavero.settlements.runtime.asset.RuntimeRoadAsset;
import de.quavero.settlements.runtime.worldgen.BuildingLotOccupancy;
import de.quavero.settlements.runtime.worldgen.v3.network.RegionalSettlementPlan;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Holds only its collaborators. Each public method validates or defaults its arguments and then
 * delegates to one of three private attempt loops.
 */
public final class SettlementPlanner {
    /**
     * Number of seeded layout variants planTimed tries per road-cell attempt. It is used only when
     * packingAttempts yields more than one rules object; with a single rules object, exactly one
     * variant is tried.
     */
    private static final int COMPACT_LAYOUT_VARIANTS = 32;
    /**
     * Attempt budget of the C3 local layout loop. Each attempt gets its own derived seed and a
     * fresh blueprint.
     */
    private static final int C3_LAYOUT_ATTEMPTS = 32;
    /**
     * Salt that layoutVariantSeed XORs with the road-cell target and the variant index, so that
     * variant seeds differ from the plain per-size seed. The dynamic-city loop derives its attempt
     * seeds with the same value.
     */
    private static final long COMPACT_LAYOUT_VARIANT_SALT = 0x434f4d5041435456L;
    /**
     * Salt for C3 attempt seeds. Layout version, target count, district count and attempt number
     * are XORed over it at separate bit offsets.
     */
    private static final long C3_LOCAL_LAYOUT_SALT = 0x43335f4c4f43414cL;

    /**
     * Collaborators are fixed at construction and null-checked. The planner has no other instance
     * state, so all per-call progress lives in locals.
     */
    private final RoadGraphGenerator roadGraphGenerator;
    private final RoadModuleSelector roadModuleSelector;
    private final PlotAllocator plotAllocator;
    private final BuildingSelector buildingSelector;
    private final RoadNetworkPlanner roadNetworkPlanner;

    /**
     * Builds a planner with a default instance of every collaborator.
     */
    public SettlementPlanner() {
        this(new RoadGraphGenerator(), new RoadModuleSelector(), new PlotAllocator(), new BuildingSelector(),
                new RoadNetworkPlanner());
    }

    /**
     * Keeps the four-collaborator signature working by supplying a default RoadNetworkPlanner.
     */
    public SettlementPlanner(
            RoadGraphGenerator roadGraphGenerator,
            RoadModuleSelector roadModuleSelector,
            PlotAllocator plotAllocator,
            BuildingSelector buildingSelector
    ) {
        this(roadGraphGenerator, roadModuleSelector, plotAllocator, buildingSelector,
                new RoadNetworkPlanner());
    }

    public SettlementPlanner(
            RoadGraphGenerator roadGraphGenerator,
            RoadModuleSelector roadModuleSelector,
            PlotAllocator plotAllocator,
            BuildingSelector buildingSelector,
            RoadNetworkPlanner roadNetworkPlanner
    ) {
        this.roadGraphGenerator = Objects.requireNonNull(roadGraphGenerator, "roadGraphGenerator");
        this.roadModuleSelector = Objects.requireNonNull(roadModuleSelector, "roadModuleSelector");
        this.plotAllocator = Objects.requireNonNull(plotAllocator, "plotAllocator");
        this.buildingSelector = Objects.requireNonNull(buildingSelector, "buildingSelector");
        this.roadNetworkPlanner = Objects.requireNonNull(roadNetworkPlanner, "roadNetworkPlanner");
    }

    /**
     * Legacy entry point. compatibilityProfile synthesizes the profile from an id and a cell size,
     * and default rules are used for each size. Production selection is off here, so buildings
     * without an authored road connector stay candidates. The timings are discarded.
     */
    public SettlementPlan plan(
            long seed,
            SettlementSize requestedSize,
            String roadProfileId,
            int gridCellSize,
            List<RuntimeRoadAsset> roads,
            List<RuntimeBuildingAsset> buildings
    ) {
        return planTimed(seed, requestedSize, compatibilityProfile(roadProfileId, gridCellSize),
                roads, buildings, SettlementRules::defaults, false, false).plan();
    }

    /**
     * Same as the entry point above, but with caller rules for each size in the downgrade chain.
     * rulesForSize must return rules whose size equals the size passed in, or planning throws.
     */
    public SettlementPlan plan(
            long seed,
            SettlementSize requestedSize,
            String roadProfileId,
            int gridCellSize,
            List<RuntimeRoadAsset> roads,
            List<RuntimeBuildingAsset> buildings,
            Function<SettlementSize, SettlementRules> rulesForSize
    ) {
        return planTimed(seed, requestedSize, compatibilityProfile(roadProfileId, gridCellSize),
                roads, buildings, rulesForSize, false, false).plan();
    }

    /**
     * With a full RoadProfile, only buildings whose road connector is authored are candidates.
     * Each rejected id is written into the plan notes.
     */
    public SettlementPlan plan(
            long seed,
            SettlementSize requestedSize,
            RoadProfile roadProfile,
            List<RuntimeRoadAsset> roads,
            List<RuntimeBuildingAsset> buildings
    ) {
        return planTimed(seed, requestedSize, roadProfile, roads, buildings,
                SettlementRules::defaults, true, false).plan();
    }

    public SettlementPlan plan(
            long seed,
            SettlementSize requestedSize,
            RoadProfile roadProfile,
            List<RuntimeRoadAsset> roads,
            List<RuntimeBuildingAsset> buildings,
            Function<SettlementSize, SettlementRules> rulesForSize
    ) {
        return planTimed(seed, requestedSize, roadProfile, roads, buildings, rulesForSize,
                true, false).plan();
    }

    /**
     * Returns the plan together with its per-phase timings. No V2 plot cell is reserved.
     */
    public TimedPlan planTimed(
            long seed,
            SettlementSize requestedSize,
            RoadProfile roadProfile,
            List<RuntimeRoadAsset> roads,
            List<RuntimeBuildingAsset> buildings,
            Function<SettlementSize, SettlementRules> rulesForSize
    ) {
        return planTimed(seed, requestedSize, roadProfile, roads, buildings, rulesForSize,
                true, false);
    }

    /**
     * Same as planTimed, but reserves the V2 plot cell. The reserved cell is removed from the
     * allocated plots, and the flag is passed on to the road network planner.
     */
    public TimedPlan planTimedV2(
            long seed,
            SettlementSize requestedSize,
            RoadProfile roadProfile,
            List<RuntimeRoadAsset> roads,
            List<RuntimeBuildingAsset> buildings,
            Function<SettlementSize, SettlementRules> rulesForSize
    ) {
        return planTimed(seed, requestedSize, roadProfile, roads, buildings, rulesForSize,
                true, true);
    }

    /**
     * Defaults the materialized layout version to 8.
     */
    public TimedPlan planDynamicDistrictCity(
            long seed,
            RoadProfile roadProfile,
            List<RuntimeRoadAsset> roads,
            List<RuntimeBuildingAsset> buildings,
            Function<SettlementSize, SettlementRules> rulesForSize,
            int layoutVariant
    ) {
        return planDynamicDistrictCity(seed, roadProfile, roads, buildings, rulesForSize,
                layoutVariant, 8);
    }

    /**
     * Plans against the current asset authority. The private overload accepts versions 3, 4, 5 and
     * 8 and throws for any other.
     */
    public TimedPlan planDynamicDistrictCity(
            long seed,
            RoadProfile roadProfile,
            List<RuntimeRoadAsset> roads,
            List<RuntimeBuildingAsset> buildings,
            Function<SettlementSize, SettlementRules> rulesForSize,
            int layoutVariant,
            int materializedLayoutVersion
    ) {
        return planDynamicDistrictCity(seed, roadProfile, roads, buildings, rulesForSize,
                layoutVariant, materializedLayoutVersion, CityAssetAuthority.CURRENT_SCHEMA5);
    }

    /**
     * Plans a dynamic district city against the frozen legacy asset catalogue; only layout
     * versions supported by that catalogue are accepted.
     */
    public TimedPlan planFrozenLegacyDynamicDistrictCity(
            long seed,
            RoadProfile roadProfile,
            List<RuntimeRoadAsset> roads,
            List<RuntimeBuildingAsset> buildings,
            Function<SettlementSize, SettlementRules> rulesForSize,
            int layoutVariant,
            int materializedLayoutVersion
    ) {
        // The version check throws before any attempt runs. The projection check on the buildings
        // follows, also before any planning.
        if (!FrozenLegacyCityAssetCatalog.supports(materializedLayoutVersion)) {
            throw new IllegalArgumentException("frozen legacy planning requires materialized "
                    + "layout version 3, 4 or 5");
        }
        FrozenLegacyCityAssetCatalog.requirePlannerProjection(buildings);
        return planDynamicDistrictCity(seed, roadProfile, roads, buildings, rulesForSize,
                layoutVariant, materializedLayoutVersion, CityAssetAuthority.FROZEN_SCHEMA4);
    }

    /**
     * Runs up to 32 seeded attempts at the dynamic district city. Each attempt asks the district
     * planner for a blueprint of the requested version, derives exact rules from it, selects
     * buildings and checks where traders sit. It then plans the road network and keeps the result
     * only if every layout connector cell survives. Only failures inside the network try block are
     * caught and turned into retry reasons; errors from blueprint planning or building selection
     * end the call.
     */
    private TimedPlan planDynamicDistrictCity(
            long seed,
            RoadProfile roadProfile,
            List<RuntimeRoadAsset> roads,
            List<RuntimeBuildingAsset> buildings,
            Function<SettlementSize, SettlementRules> rulesForSize,
            int layoutVariant,
            int materializedLayoutVersion,
            CityAssetAuthority cityAssetAuthority
    ) {
        validateProfile(roadProfile);
        Objects.requireNonNull(roads, "roads");
        Objects.requireNonNull(buildings, "buildings");
        Objects.requireNonNull(rulesForSize, "rulesForSize");
        // Variants outside 0..63 are refused. An accepted value is shifted into the upper 32 bits
        // of the attempt salt, while the attempt counter stays in the low bits.
        if (layoutVariant < 0 || layoutVariant > 63) {
            throw new IllegalArgumentException("dynamic city layout variant is outside 0..63");
        }
        // The CITY rules supply only the commercial and residential floors and the landmark flag.
        // Building and road-cell counts come from each blueprint instead.
        SettlementRules seedRules = Objects.requireNonNull(
                rulesForSize.apply(SettlementSize.CITY), "CITY rules");
        // Only assets with an authored road connector can be placed. The same filtered list feeds
        // selection, network planning and the id map.
        List<RuntimeBuildingAsset> candidates = buildings.stream()
                .filter(building -> building.roadConnector().authored())
                .toList();
        // Collectors.toMap throws IllegalStateException on a duplicate key, so candidate ids must
        // be unique. The map is used to look up the category of each placed building.
        Map<String, RuntimeBuildingAsset> byId = candidates.stream()
                .collect(Collectors.toMap(RuntimeBuildingAsset::id, Function.identity()));
        DynamicCityDistrictPlanner districtPlanner = new DynamicCityDistrictPlanner();
        // Timing counters accumulate over all attempts, including failed ones, and are reported
        // only alongside a successful plan.
        long graphNanos = 0L;
        long plotNanos = 0L;
        long selectionNanos = 0L;
        long finalizationNanos = 0L;
        // Holds the reason from the most recent failed attempt. Only that reason is reported if
        // every attempt fails.
        String lastReason = "";
        for (int attempt = 0; attempt < 32; attempt++) {
            // Example: variant 2 on attempt 5 XORs 2<<32 and 5 into the salt. Each (variant,
            // attempt) pair therefore gives derive its own input.
            long attemptSeed = DeterministicRandom.derive(seed,
                    0x434f4d5041435456L ^ ((long) layoutVariant << 32) ^ attempt);
            long started = System.nanoTime();
            // Versions 5 and 8 both call plan(), while versions 3 and 4 use the C0 and C1
            // planners. Any other version throws before selection starts.
            DynamicCityDistrictPlanner.Blueprint blueprint = switch (materializedLayoutVersion) {
                case 3 -> districtPlanner.planC0(attemptSeed, roadProfile.gridCellSize(), true);
                case 4 -> districtPlanner.planC1(attemptSeed, roadProfile.gridCellSize(), true);
                case 5 -> districtPlanner.plan(attemptSeed, roadProfile.gridCellSize(), true);
                case 8 -> districtPlanner.plan(attemptSeed, roadProfile.gridCellSize(), true);
                default -> throw new IllegalArgumentException(
                        "unsupported materialized city layout version " + materializedLayoutVersion);
            };
            graphNanos += System.nanoTime() - started;
            // Plots arrive with the blueprint, so this counter is not timed; it only advances by
            // one per attempt.
            plotNanos += 1L;
            // Rules are pinned to the blueprint. The building minimum and maximum both equal its
            // planned maximum, the road-cell bounds equal its graph size, and a trader is
            // required. The commercial floor is capped at two below the building count: 40
            // buildings with a seed floor of 6 keep 6, while 5 buildings cap it at 3. The
            // residential floor is at least 1.
            int exactBuildingCount = blueprint.layout().maximumPlannedBuildings();
            SettlementRules rules = new SettlementRules(
                    SettlementSize.CITY,
                    exactBuildingCount,
                    exactBuildingCount,
                    blueprint.graph().cells().size(),
                    blueprint.graph().cells().size(),
                    Math.min(seedRules.minimumCommercial(), exactBuildingCount - 2),
                    Math.max(1, seedRules.minimumResidential()),
                    true,
                    seedRules.allowLandmark());
            started = System.nanoTime();
            // The frozen authority always uses the frozen legacy selector. Otherwise, version 8
            // uses the exact C3 capital selector and versions 3 to 5 use the exact legacy city
            // selector.
            BuildingSelector.SelectionResult selection = cityAssetAuthority == CityAssetAuthority.FROZEN_SCHEMA4
                    ? buildingSelector.selectFrozenLegacyCity(
                    blueprint.graph(), blueprint.plots(), candidates, roadProfile, rules, attemptSeed)
                    : materializedLayoutVersion == 8
                    ? buildingSelector.selectExactC3Capital(
                    blueprint.graph(), blueprint.plots(), candidates, roadProfile, rules, attemptSeed)
                    : buildingSelector.selectExactLegacyCity(
                    blueprint.graph(), blueprint.plots(), candidates, roadProfile, rules, attemptSeed);
            selectionNanos += System.nanoTime() - started;
            // An invalid selection reports its unmet guarantees, which become the reason. The next
            // attempt starts over with a new blueprint.
            if (!selection.valid()) {
                lastReason = String.join(",", selection.unmetGuarantees());
                continue;
            }
            // allMatch passes when every trader sits on a plot whose id starts with district_0_,
            // and it is vacuously true when no trader was placed. A placement whose asset id is
            // not in the candidate map is not counted as a trader.
            boolean trader = selection.placements().stream()
                    .filter(placement -> {
                        RuntimeBuildingAsset building = byId.get(placement.buildingAssetId());
                        return building != null && building.category() == BuildingCategory.TRADER;
                    })
                    .allMatch(placement -> placement.plot().id().startsWith("district_0_"));
            if (!trader) {
                lastReason = "trader_not_in_main_district";
                continue;
            }
            RoadNetworkPlanner.PlanningResult network;
            try {
                started = System.nanoTime();
                // The frozen authority keeps the requested version for the network. The current
                // authority always finalizes as version 8, whatever blueprint version was planned.
                int networkLayoutVersion = cityAssetAuthority == CityAssetAuthority.FROZEN_SCHEMA4
                        ? materializedLayoutVersion : 8;
                network = roadNetworkPlanner.plan(
                        attemptSeed, blueprint.graph(), selection.placements(), candidates,
                        roadProfile, true, networkLayoutVersion);
                // Network planning may drop road cells. If any connector road cell of the layout
                // is missing from the final graph, the attempt is discarded.
                if (!network.graph().cells().containsAll(blueprint.layout().connectorRoadCells())) {
                    lastReason = "district_connector_pruned";
                    finalizationNanos += System.nanoTime() - started;
                    continue;
                }
                // Modules are chosen for the finalized graph rather than the blueprint graph, so
                // they match the cells that survived network planning.
                List<RoadPlacement> modules = roadModuleSelector.select(
                        network.graph(), roads, roadProfile.profileId(), SettlementSize.CITY,
                        attemptSeed);
                finalizationNanos += System.nanoTime() - started;
                List<String> notes = List.of(
                        "city layout contract=" + blueprint.layout().contractId(),
                        "dynamic district count=" + blueprint.layout().districts().size(),
                        "maximum buildings per district=12",
                        "dynamic layout variant=" + layoutVariant,
                        "dynamic layout attempt=" + attempt);
                // The plan id is built from the caller's seed and CITY, not from the attempt seed.
                // Which attempt succeeded shows only in the notes.
                SettlementPlan plan = new SettlementPlan(
                        SettlementPlan.deterministicId(seed, SettlementSize.CITY), seed,
                        SettlementSize.CITY, SettlementSize.CITY, roadProfile.profileId(),
                        roadProfile.gridCellSize(), network.graph(), network.network(), modules,
                        blueprint.plots(), selection.placements(), blueprint.layout(),
                        networkLayoutVersion, notes);
                return new TimedPlan(plan, new PlanningTimings(graphNanos, plotNanos, selectionNanos,
                        finalizationNanos));
            } catch (IllegalArgumentException | IllegalStateException ex) {
                finalizationNanos += System.nanoTime() - started;
                lastReason = Objects.requireNonNullElse(ex.getMessage(), "invalid dynamic road network");
            }
        }
        throw new IllegalStateException("No dynamic district layout satisfies the production assets "
                + "after 32 attempts: " + lastReason);
    }

    /**
     * Defaults the C3 layout version to 8, the only version the private overload accepts.
     */
    public C3TimedPlan planC3LocalLayout(
            long seed,
            RoadProfile roadProfile,
            List<RuntimeRoadAsset> roads,
            List<RuntimeBuildingAsset> buildings,
            Function<SettlementSize, SettlementRules> rulesForSize,
            RegionalSettlementPlan.LocationRole role,
            int targetBuildingCount,
            int minimumDistrictCount,
            int maximumDistrictCount,
            boolean reserveSettlementEntrance,
            boolean requireMainSquareTrader
    ) {
        return planC3LocalLayout(seed, roadProfile, roads, buildings, rulesForSize, role,
                targetBuildingCount, minimumDistrictCount, maximumDistrictCount,
                reserveSettlementEntrance, requireMainSquareTrader, 8);
    }

    /**
     * Public C3 entry point for ordinary roles, with the primary-trader outpost mode switched off.
     */
    public C3TimedPlan planC3LocalLayout(
            long seed,
            RoadProfile roadProfile,
            List<RuntimeRoadAsset> roads,
            List<RuntimeBuildingAsset> buildings,
            Function<SettlementSize, SettlementRules> rulesForSize,
            RegionalSettlementPlan.LocationRole role,
            int targetBuildingCount,
            int minimumDistrictCount,
            int maximumDistrictCount,
            boolean reserveSettlementEntrance,
            boolean requireMainSquareTrader,
            int layoutVersion
    ) {
        return planC3LocalLayout(seed, roadProfile, roads, buildings, rulesForSize, role,
                targetBuildingCount, minimumDistrictCount, maximumDistrictCount,
                reserveSettlementEntrance, requireMainSquareTrader, layoutVersion, false);
    }

    /**
     * Plans the dedicated primary-trader outpost: HAMLET geometry with a required trader,
     * planned under TOWN rules.
     */
    public C3TimedPlan planPrimaryTraderOutpostLayout(
            long seed,
            RoadProfile roadProfile,
            List<RuntimeRoadAsset> roads,
            List<RuntimeBuildingAsset> buildings,
            Function<SettlementSize, SettlementRules> rulesForSize,
            int targetBuildingCount,
            int minimumDistrictCount,
            int maximumDistrictCount,
            boolean reserveSettlementEntrance,
            int layoutVersion
    ) {
        // Forces the HAMLET role and the trader requirement, both of which the private overload
        // insists on in outpost mode.
        return planC3LocalLayout(seed, roadProfile, roads, buildings, rulesForSize,
                RegionalSettlementPlan.LocationRole.HAMLET, targetBuildingCount, minimumDistrictCount,
                maximumDistrictCount, reserveSettlementEntrance, true, layoutVersion, true);
    }

    /**
     * Plans a single C3 settlement with an exact building count. The inputs are validated and the
     * district count is chosen once, before the loop. Then up to C3_LAYOUT_ATTEMPTS blueprints are
     * tried. Each must pass building selection, the exact-count and trader checks, road network
     * planning, connector survival and occupancy rebasing before a C3TimedPlan is built. Only
     * failures inside the network try block are caught. Errors from blueprint planning, rule
     * building, selection or the CITY catalogue fallback end the call.
     */
    private C3TimedPlan planC3LocalLayout(
            long seed,
            RoadProfile roadProfile,
            List<RuntimeRoadAsset> roads,
            List<RuntimeBuildingAsset> buildings,
            Function<SettlementSize, SettlementRules> rulesForSize,
            RegionalSettlementPlan.LocationRole role,
            int targetBuildingCount,
            int minimumDistrictCount,
            int maximumDistrictCount,
            boolean reserveSettlementEntrance,
            boolean requireMainSquareTrader,
            int layoutVersion,
            boolean primaryTraderOutpost
    ) {
        validateProfile(roadProfile);
        Objects.requireNonNull(roads, "roads");
        Objects.requireNonNull(buildings, "buildings");
        Objects.requireNonNull(rulesForSize, "rulesForSize");
        Objects.requireNonNull(role, "C3 location role");
        // Only layout version 8 is materialized for C3, so any other version fails before planning
        // starts.
        if (layoutVersion != 8) {
            throw new IllegalArgumentException(
                    "unsupported C3 materialized layout version " + layoutVersion);
        }
        // Outpost mode is valid only with the HAMLET role and a required trader, which is exactly
        // how planPrimaryTraderOutpostLayout calls it.
        if (primaryTraderOutpost
                && (role != RegionalSettlementPlan.LocationRole.HAMLET || !requireMainSquareTrader)) {
            throw new IllegalArgumentException(
                    "the dedicated primary-trader outpost requires HAMLET geometry and trader");
        }
        // The district count is fixed before the loop, so every attempt plans the same count. That
        // count is also mixed into each attempt seed.
        int districtCount = selectC3DistrictCount(seed, role, targetBuildingCount,
                minimumDistrictCount, maximumDistrictCount, layoutVersion);
        // The outpost plans under TOWN rules while using HAMLET geometry. All other roles map to a
        // size through c3SettlementSize.
        SettlementSize size = primaryTraderOutpost ? SettlementSize.TOWN : c3SettlementSize(role);
        SettlementRules seedRules = Objects.requireNonNull(rulesForSize.apply(size), size + " rules");
        // Rules returned for a different size are refused, so the rules function cannot substitute
        // the floors of another size.
        if (seedRules.size() != size) {
            throw new IllegalArgumentException("mismatched C3 rules for " + size);
        }
        // Three filters apply in order. First, the road connector must be authored. Second, the
        // catalogue role must match: the outpost uses its own compatibility rule, and other roles
        // need their own name among the building's allowed location roles. valueOf throws
        // IllegalArgumentException if no catalogue role has that name. Third, traders are dropped
        // unless a trader is required.
        List<RuntimeBuildingAsset> candidates = buildings.stream()
                .filter(building -> building.roadConnector().authored())
                .filter(building -> primaryTraderOutpost
                        ? primaryTraderOutpostCatalogCompatible(building)
                        : building.catalogPolicy().allowedLocationRoles()
                        .contains(BuildingCatalogPolicy.LocationRole.valueOf(role.name())))
                .filter(building -> requireMainSquareTrader
                        || building.category() != BuildingCategory.TRADER)
                .toList();
        // After filtering, any surviving outpost trader already carries the PRIMARY_TRADER_OUTPOST
        // tag. This check therefore fails, before any attempt, when no trader survived at all.
        if (primaryTraderOutpost && candidates.stream()
                .noneMatch(building -> building.category() == BuildingCategory.TRADER
                        && building.catalogPolicy().allowedLocationRoles()
                        .contains(BuildingCatalogPolicy.LocationRole.PRIMARY_TRADER_OUTPOST))) {
            throw new IllegalStateException("C3_PRIMARY_TRADER_OUTPOST_CATALOG_MISSING");
        }
        Map<String, RuntimeBuildingAsset> byId = candidates.stream()
                .collect(Collectors.toMap(RuntimeBuildingAsset::id, Function.identity()));
        DynamicCityDistrictPlanner districtPlanner = new DynamicCityDistrictPlanner();
        long graphNanos = 0L;
        long plotNanos = 0L;
        long selectionNanos = 0L;
        long finalizationNanos = 0L;
        String lastReason = "";
        for (int attempt = 0; attempt < C3_LAYOUT_ATTEMPTS; attempt++) {
            // Example: version 8, target 24, 3 districts and attempt 0 XOR 8<<48, 24<<32 and 3<<16
            // into the salt. Changing any one of these values changes the derive input.
            long attemptSeed = DeterministicRandom.derive(seed, C3_LOCAL_LAYOUT_SALT
                    ^ ((long) layoutVersion << 48)
                    ^ ((long) targetBuildingCount << 32)
                    ^ ((long) districtCount << 16)
                    ^ attempt);
            long started = System.nanoTime();
            // The spec carries the role, target, district count and entrance flag. Plots come with
            // the blueprint, so there is no separate allocation step.
            DynamicCityDistrictPlanner.C3Blueprint blueprint = districtPlanner.planC3(attemptSeed,
                    roadProfile.gridCellSize(), new DynamicCityDistrictPlanner.C3LayoutSpec(
                            role, targetBuildingCount, districtCount, reserveSettlementEntrance));
            graphNanos += System.nanoTime() - started;
            plotNanos += 1L;
            // The building bounds are pinned to the target and the road-cell bounds to the
            // blueprint graph size. exactC3Rules throws for graphs with more than 96 cells;
            // because this call sits outside the try block, that ends the whole call.
            SettlementRules rules = exactC3Rules(seedRules, targetBuildingCount,
                    blueprint.graph().cells().size(), requireMainSquareTrader);
            started = System.nanoTime();
            // CAPITAL uses the exact C3 capital selector, and every other role uses the general
            // select.
            BuildingSelector.SelectionResult selection = role == RegionalSettlementPlan.LocationRole.CAPITAL
                    ? buildingSelector.selectExactC3Capital(blueprint.graph(), blueprint.plots(),
                    candidates, roadProfile, rules, attemptSeed)
                    : buildingSelector.select(blueprint.graph(), blueprint.plots(), candidates,
                    roadProfile, rules, attemptSeed);
            // The fallback catalogue is built from candidates, so every earlier filter still
            // applies to it. If exactCityCompatibleCatalog throws, planning stops rather than
            // moving to the next attempt.
            if (!selection.valid() && role != RegionalSettlementPlan.LocationRole.HAMLET) {
                // Roles other than HAMLET retry against a CITY-compatible copy of the catalogue under
                // CITY-sized rules. The authored catalogue and runtime rules remain untouched.
                List<RuntimeBuildingAsset> cityCatalog = exactCityCompatibleCatalog(candidates, size);
                selection = buildingSelector.selectExactC3Capital(blueprint.graph(),
                        blueprint.plots(), cityCatalog, roadProfile, exactCityCatalogRules(rules),
                        attemptSeed);
            }
            selectionNanos += System.nanoTime() - started;
            if (!selection.valid()) {
                lastReason = String.join(",", selection.unmetGuarantees());
                continue;
            }
            // A valid selection may still place a different number of buildings, but C3 needs
            // exactly the target. For example, 23 placed against a target of 24 gives
            // exact_building_count:23/24.
            if (selection.placements().size() != targetBuildingCount) {
                lastReason = "exact_building_count:" + selection.placements().size()
                        + "/" + targetBuildingCount;
                continue;
            }
            // Counts placed traders through the candidate map. Exactly one is required when a
            // trader is requested, and none otherwise.
            long traderCount = selection.placements().stream()
                    .map(placement -> byId.get(placement.buildingAssetId()))
                    .filter(Objects::nonNull)
                    .filter(building -> building.category() == BuildingCategory.TRADER).count();
            long expectedTraders = requireMainSquareTrader ? 1L : 0L;
            if (traderCount != expectedTraders) {
                lastReason = "trader_count:" + traderCount + "/" + expectedTraders;
                continue;
            }
            // Uses the same vacuous allMatch as the dynamic city path: with no traders it is true.
            // It is enforced only when a trader is required.
            boolean traderInMainDistrict = selection.placements().stream()
                    .filter(placement -> byId.get(placement.buildingAssetId()) != null)
                    .filter(placement -> byId.get(placement.buildingAssetId()).category()
                            == BuildingCategory.TRADER)
                    .allMatch(placement -> placement.plot().id().startsWith("district_0_"));
            if (requireMainSquareTrader && !traderInMainDistrict) {
                lastReason = "trader_not_in_main_district";
                continue;
            }
            RoadNetworkPlanner.PlanningResult network;
            try {
                started = System.nanoTime();
                // This overload passes the entrance-reservation flag instead of a layout version.
                network = roadNetworkPlanner.plan(attemptSeed, blueprint.graph(),
                        selection.placements(), candidates, roadProfile, reserveSettlementEntrance);
                if (!network.graph().cells().containsAll(blueprint.connectorRoadCells())) {
                    lastReason = "c3_district_connector_pruned";
                    finalizationNanos += System.nanoTime() - started;
                    continue;
                }
                List<RoadPlacement> modules = roadModuleSelector.select(
                        network.graph(), roads, roadProfile.profileId(), size, attemptSeed);
                // Occupied cells are resolved again against the finalized network graph rather
                // than the blueprint graph. Any IllegalArgumentException or IllegalStateException
                // raised here is handled by the catch below.
                List<BuildingPlacement> occupiedPlacements = rebaseOccupiedCells(
                        selection.placements(), candidates, network.graph(), roadProfile);
                finalizationNanos += System.nanoTime() - started;
                // The notes list is mutable so that the outpost flag can be appended.
                List<String> notes = new ArrayList<>(List.of(
                        "C3 local layout role=" + role.serializedName(),
                        "C3 target plots=" + targetBuildingCount,
                        "C3 district interval=" + minimumDistrictCount + ".." + maximumDistrictCount,
                        "C3 selected districts=" + districtCount,
                        "C3 reserve entrance=" + reserveSettlementEntrance,
                        "C3 require trader=" + requireMainSquareTrader,
                        "C3 materialized layout version=" + layoutVersion));
                if (primaryTraderOutpost) {
                    notes.add("C3 primary trader outpost=true");
                }
                // The same size serves as both the requested and the planned size, because this
                // path never downgrades.
                SettlementPlan plan = new SettlementPlan(
                        SettlementPlan.deterministicId(seed, size), seed, size, size,
                        roadProfile.profileId(), roadProfile.gridCellSize(), network.graph(), network.network(),
                        modules, blueprint.plots(), occupiedPlacements, blueprint.cityLayout(), notes);
                // The C3TimedPlan constructor re-checks the plan against the blueprint. A drift
                // IllegalArgumentException is caught below and uses up the attempt.
                return new C3TimedPlan(plan, blueprint, districtCount, requireMainSquareTrader,
                        layoutVersion, new PlanningTimings(graphNanos, plotNanos, selectionNanos,
                        finalizationNanos));
            } catch (IllegalArgumentException | IllegalStateException ex) {
                finalizationNanos += System.nanoTime() - started;
                lastReason = Objects.requireNonNullElse(ex.getMessage(), "invalid C3 road network");
            }
        }
        throw new IllegalStateException("No C3 local layout satisfies the production assets "
                + "after 32 attempts: " + lastReason);
    }

    /**
     * Chooses how many districts the C3 blueprint gets. It validates the target and the caller's
     * interval, raises the minimum to the role minimum and to one district per 12 plots, and caps
     * the maximum at one district per 4 plots. It then applies the role bands and clamps a
     * preferred count into the resulting range. Example: CAPITAL with target 48 and interval 6..8
     * enters the wide band. The minimum becomes at least ceil(48/7)=7, the maximum min(8, 12,
     * 12)=8 and the preferred count ceil(48/6)=8, so 8 is returned unless the role minimum is
     * larger.
     */
    private static int selectC3DistrictCount(
            long seed,
            RegionalSettlementPlan.LocationRole role,
            int targetBuildingCount,
            int minimumDistrictCount,
            int maximumDistrictCount,
            int layoutVersion
    ) {
        Objects.requireNonNull(role, "C3 location role");
        // The target must lie within 4..56 and within the role's own plot range.
        if (targetBuildingCount < 4 || targetBuildingCount > 56
                || targetBuildingCount < role.minimumPlots()
                || targetBuildingCount > role.maximumPlots()) {
            throw new IllegalArgumentException("C3 target plot count is invalid for "
                    + role.serializedName());
        }
        // The caller's interval must lie within 1..12 and must not be inverted.
        if (minimumDistrictCount < 1 || maximumDistrictCount > 12
                || maximumDistrictCount < minimumDistrictCount) {
            throw new IllegalArgumentException("C3 district interval is invalid");
        }
        int requestedMinimum = Math.max(minimumDistrictCount,
                DynamicCityDistrictPlanner.C3LayoutSpec.minimumDistrictCount(role));
        int requestedMaximum = maximumDistrictCount;
        // A district holds at most 12 and at least 4 plots.
        requestedMinimum = Math.max(requestedMinimum, ceilDiv(targetBuildingCount, 12));
        // Each district needs at least 4 plots, so target/4 caps the count. For example, 18 plots
        // allow at most 4 districts.
        int hardMaximum = Math.min(requestedMaximum, targetBuildingCount / 4);
        // The wide capital band applies only when the caller asks for at least 6 districts and
        // allows more than 7.
        boolean actionZero = role == RegionalSettlementPlan.LocationRole.CAPITAL
                && minimumDistrictCount >= 6 && maximumDistrictCount > 7;
        if (role == RegionalSettlementPlan.LocationRole.CAPITAL) {
            if (actionZero) {
                requestedMinimum = Math.max(requestedMinimum,
                        Math.max(6, ceilDiv(targetBuildingCount, 7)));
                hardMaximum = Math.min(hardMaximum, 12);
            } else {
                requestedMinimum = Math.max(requestedMinimum,
                        Math.max(4, ceilDiv(targetBuildingCount, 12)));
                // The narrow capital band allows at most 7 districts and at most one per 8 plots.
                // For example, target 40 with interval 4..7 gets a maximum of min(7, 10, 5)=5.
                hardMaximum = Math.min(hardMaximum, Math.min(7, targetBuildingCount / 8));
            }
        } else if (role == RegionalSettlementPlan.LocationRole.TRADER_TOWN) {
            // A trader town with at least 18 plots whose interval runs from 3 or more up to at
            // most 4 is pinned to 3..4 districts. Any other trader town is bounded to 2..5.
            boolean canonicalTown = targetBuildingCount >= 18
                    && minimumDistrictCount > 2 && maximumDistrictCount <= 4;
            if (canonicalTown) {
                requestedMinimum = Math.max(requestedMinimum, 3);
                hardMaximum = Math.min(hardMaximum, 4);
            } else {
                requestedMinimum = Math.max(requestedMinimum, 2);
                hardMaximum = Math.min(hardMaximum, 5);
            }
        }
        // A band that leaves no valid count throws. For example, a CAPITAL target of 8 outside the
        // wide band, if the role allows such a target, gets a maximum of 8/8=1 against a minimum
        // of at least 4.
        if (requestedMinimum > hardMaximum) {
            throw new IllegalArgumentException("C3 district interval cannot satisfy role, "
                    + "plot, and per-district bounds");
        }
        // Prefer about one district per 8 plots (6 for a wide capital, 10 for a small town),
        // clamped to the valid bounds.
        int preferred = ceilDiv(targetBuildingCount,
                actionZero ? 6 : role == RegionalSettlementPlan.LocationRole.SMALL_TOWN ? 10 : 8);
        int selected = Math.max(requestedMinimum, Math.min(hardMaximum, preferred));
        return selected;
    }

    /**
     * Pins the building count to the target and the road-cell count to the blueprint's cells. The
     * floors are trimmed to fit: residential to the target minus a reserved trader slot, and
     * commercial to whatever remains. Example: floors of 10 residential and 6 commercial, with
     * target 12 and a trader, give residential min(10, 11)=10 and commercial min(6, 1)=1.
     */
    private static SettlementRules exactC3Rules(
            SettlementRules seedRules,
            int targetBuildingCount,
            int availableAreaCells,
            boolean requireMainSquareTrader
    ) {
        // The graph must have between 1 and 96 cells; outside that range the call throws.
        if (availableAreaCells < 1 || availableAreaCells > 96) {
            throw new IllegalArgumentException("C3 road cell count exceeds the planner ceiling");
        }
        int residentialFloor = Math.min(seedRules.minimumResidential(),
                targetBuildingCount - (requireMainSquareTrader ? 1 : 0));
        int commercialFloor = Math.min(seedRules.minimumCommercial(),
                targetBuildingCount - (requireMainSquareTrader ? 1 : 0) - residentialFloor);
        return new SettlementRules(seedRules.size(), targetBuildingCount, targetBuildingCount,
                availableAreaCells, availableAreaCells, commercialFloor, residentialFloor,
                requireMainSquareTrader, seedRules.allowLandmark());
    }

    /**
     * Builds the fallback catalogue from the candidates allowed at the planned size, each of which
     * must also allow CITY. If any does not, the sorted offending ids are reported and the whole
     * plan fails, because the caller runs this outside its try block.
     */
    private static List<RuntimeBuildingAsset> exactCityCompatibleCatalog(
            List<RuntimeBuildingAsset> authoredCandidates,
            SettlementSize requestedSize
    ) {
        List<RuntimeBuildingAsset> roleEligible = authoredCandidates.stream()
                .filter(building -> building.allowedSettlementSizes().contains(requestedSize))
                .toList();
        List<String> incompatible = roleEligible.stream()
                .filter(building -> !building.allowedSettlementSizes().contains(SettlementSize.CITY))
                .map(RuntimeBuildingAsset::id).sorted().toList();
        if (!incompatible.isEmpty()) {
            throw new IllegalStateException("C3 exact role catalogue is not CITY-compatible: "
                    + String.join(",", incompatible));
        }
        return roleEligible;
    }

    /**
     * Copies the rules unchanged except that the size becomes CITY, so the capital selector runs
     * them against the CITY-compatible catalogue.
     */
    private static SettlementRules exactCityCatalogRules(SettlementRules rules) {
        return new SettlementRules(SettlementSize.CITY, rules.minimumBuildings(),
                rules.maximumBuildings(), rules.minimumRoadCells(), rules.maximumRoadCells(),
                rules.minimumCommercial(), rules.minimumResidential(), rules.requireTrader(),
                rules.allowLandmark());
    }

    /**
     * The switch expression has no default, so adding a role means extending this mapping.
     */
    private static SettlementSize c3SettlementSize(RegionalSettlementPlan.LocationRole role) {
        return switch (role) {
            case CAPITAL -> SettlementSize.CITY;
            case TRADER_TOWN, SMALL_TOWN, VILLAGE -> SettlementSize.TOWN;
            case HAMLET -> SettlementSize.OUTPOST;
        };
    }

    // Traders must be tagged for the primary-trader outpost; other buildings may come from the
    // small-town or village catalogue.
    private static boolean primaryTraderOutpostCatalogCompatible(RuntimeBuildingAsset building) {
        // A trader qualifies only with the PRIMARY_TRADER_OUTPOST tag. Any other category
        // qualifies with SMALL_TOWN or VILLAGE, so a building tagged only for other roles is
        // excluded.
        Objects.requireNonNull(building, "primary-trader outpost building asset");
        Set<BuildingCatalogPolicy.LocationRole> roles = building.catalogPolicy().allowedLocationRoles();
        if (building.category() == BuildingCategory.TRADER) {
            return roles.contains(BuildingCatalogPolicy.LocationRole.PRIMARY_TRADER_OUTPOST);
        }
        return roles.contains(BuildingCatalogPolicy.LocationRole.SMALL_TOWN)
                || roles.contains(BuildingCatalogPolicy.LocationRole.VILLAGE);
    }

    /**
     * Copies each placement but replaces its occupied cells with the cells BuildingLotOccupancy
     * resolves against the given graph, then validates the whole set. Every placement's asset id
     * must be in the building list, or a NullPointerException names the missing id. Duplicate
     * asset ids in the list make toMap throw.
     */
    private static List<BuildingPlacement> rebaseOccupiedCells(
            List<BuildingPlacement> placements,
            List<RuntimeBuildingAsset> buildings,
            RoadGraph graph,
            RoadProfile roadProfile
    ) {
        Map<String, RuntimeBuildingAsset> buildingById = buildings.stream()
                .collect(Collectors.toMap(RuntimeBuildingAsset::id, Function.identity()));
        List<BuildingPlacement> occupied = placements.stream().map(placement -> {
            RuntimeBuildingAsset asset = Objects.requireNonNull(
                    buildingById.get(placement.buildingAssetId()),
                    "missing finalized building asset " + placement.buildingAssetId());
            BuildingLotOccupancy.Resolved lot = BuildingLotOccupancy.resolve(
                    asset, placement, graph, roadProfile);
            return new BuildingPlacement(placement.buildingAssetId(), placement.plot(),
                    placement.rotation(), placement.mirror(), placement.placementSeed(),
                    lot.occupiedCells());
        }).toList();
        // Validation sees the complete rebased list at once rather than one lot at a time.
        BuildingLotOccupancy.validatePlacements(occupied, buildings, graph, roadProfile);
        return occupied;
    }

    /**
     * Rounds up for positive denominators, for example ceilDiv(25, 12) = (25 + 11) / 12 = 3.
     * Callers pass targets already checked to be at least 4.
     */
    private static int ceilDiv(int numerator, int denominator) {
        return (numerator + denominator - 1) / denominator;
    }

    /**
     * Size-downgrade planner. For the requested size and then each smaller one, it generates a
     * road graph from that size's rules, allocates plots, selects buildings, finalizes the network
     * and rebases occupancy. It returns the first plan that passes every step. Reasons for
     * rejected sizes are appended to attemptLog, which becomes the notes of a later successful
     * plan, so a downgraded plan records why the larger sizes failed.
     */
    private TimedPlan planTimed(
            long seed,
            SettlementSize requestedSize,
            RoadProfile roadProfile,
            List<RuntimeRoadAsset> runtimeRoads,
            List<RuntimeBuildingAsset> runtimeBuildings,
            Function<SettlementSize, SettlementRules> rulesForSize,
            boolean v3ProductionSelection,
            boolean reserveV2PlotCell
    ) {
        validateProfile(roadProfile);
        Objects.requireNonNull(requestedSize, "requestedSize");
        Objects.requireNonNull(runtimeRoads, "roads");
        Objects.requireNonNull(runtimeBuildings, "buildings");
        Objects.requireNonNull(rulesForSize, "rulesForSize");
        // Production selection drops assets without an authored road connector. The legacy path
        // copies the list without filtering.
        List<RuntimeBuildingAsset> candidateAssets = v3ProductionSelection
                ? runtimeBuildings.stream()
                .filter(building -> building.roadConnector().authored())
                .toList()
                : List.copyOf(runtimeBuildings);
        List<String> attemptLog = new ArrayList<>();
        // Rejected ids are sorted so the log order does not depend on the input order.
        if (v3ProductionSelection) {
            runtimeBuildings.stream()
                    .filter(building -> !building.roadConnector().authored())
                    .map(RuntimeBuildingAsset::id)
                    .sorted()
                    .forEach(id -> attemptLog.add("building rejected: missing ROAD_CONNECTOR: " + id));
        }
        long roadGraphNanos = 0L;
        long plotAllocationNanos = 0L;
        long buildingSelectionNanos = 0L;
        long roadFinalizationNanos = 0L;
        // sizesFrom yields CITY, TOWN, OUTPOST for a CITY request, and the first size that
        // produces a plan wins.
        for (SettlementSize size : sizesFrom(requestedSize)) {
            SettlementRules rules = rulesForSize.apply(size);
            // Null or mismatched rules abort the whole call rather than skipping that size.
            if (rules == null || rules.size() != size) {
                throw new IllegalArgumentException("missing or mismatched rules for " + size);
            }
            // The seed is derived from the size's ordinal, so each size lays out differently. The
            // road graph is generated once per road-cell attempt and reused across that attempt's
            // variants.
            long settlementSeed = DeterministicRandom.derive(seed, size.ordinal());
            long layoutSeed = settlementSeed;
            List<SettlementRules> roadCellAttempts = packingAttempts(rules);
            for (SettlementRules packedRules : roadCellAttempts) {
                long roadGraphStarted = System.nanoTime();
                RoadGraph roadGraph = roadGraphGenerator.generate(settlementSeed, packedRules);
                roadGraphNanos += System.nanoTime() - roadGraphStarted;
                // The log prefix names the road-cell target only when there are several road-cell
                // attempts.
                String attemptPrefix = roadCellAttempts.size() == 1
                        ? size.toString()
                        : size + " road_cells=" + packedRules.minimumRoadCells();
                int layoutVariants = roadCellAttempts.size() == 1 ? 1 : COMPACT_LAYOUT_VARIANTS;
                String lastReason = "";
                for (int variant = 0; variant < layoutVariants; variant++) {
                    // Variant 0 uses the settlement seed unchanged; see layoutVariantSeed.
                    long variantSeed = layoutVariantSeed(layoutSeed, packedRules.minimumRoadCells(), variant);
                    long plotAllocationStarted = System.nanoTime();
                    // CITY allocates extra candidate plots for the exact selector (see
                    // exactCityCandidateCount). Other sizes allocate exactly their maximum
                    // building count.
                    int requestedPlotCount = size == SettlementSize.CITY
                            ? exactCityCandidateCount(rules)
                            : rules.maximumBuildings();
                    List<Plot> plots = size == SettlementSize.CITY
                            ? plotAllocator.allocateExactCityCandidates(roadGraph, roadProfile.gridCellSize(),
                            requestedPlotCount, variantSeed)
                            : plotAllocator.allocate(roadGraph, roadProfile.gridCellSize(), requestedPlotCount, variantSeed);
                    // The reserved cell, if there is one, is removed from the plots so that no
                    // building can claim it. The same variant seed is passed to the network
                    // planner below.
                    if (reserveV2PlotCell) {
                        var reserved = RoadNetworkPlanner.reservedV2PlotCell(roadGraph, variantSeed);
                        if (reserved.isPresent()) {
                            GridPos exclusive = reserved.orElseThrow();
                            plots = plots.stream().filter(plot -> !plot.cell().equals(exclusive)).toList();
                        }
                    }
                    plotAllocationNanos += System.nanoTime() - plotAllocationStarted;
                    long buildingSelectionStarted = System.nanoTime();
                    BuildingSelector.SelectionResult selection = size == SettlementSize.CITY
                            ? buildingSelector.selectExactC3Capital(roadGraph, plots, candidateAssets, roadProfile,
                            rules, variantSeed)
                            : buildingSelector.select(roadGraph, plots, candidateAssets, roadProfile, rules, variantSeed);
                    buildingSelectionNanos += System.nanoTime() - buildingSelectionStarted;
                    if (!selection.valid()) {
                        lastReason = String.join(",", selection.unmetGuarantees());
                        continue;
                    }
                    RoadNetworkPlanner.PlanningResult networkResult;
                    List<BuildingPlacement> placements;
                    List<RoadPlacement> modules;
                    // Initialized before the try because Java requires the variable to be
                    // definitely assigned when the catch computes elapsed time.
                    long roadFinalizationStarted = 0L;
                    try {
                        roadFinalizationStarted = System.nanoTime();
                        networkResult = roadNetworkPlanner.plan(
                                variantSeed, roadGraph, selection.placements(), candidateAssets, roadProfile,
                                reserveV2PlotCell);
                        placements = rebaseOccupiedCells(selection.placements(), candidateAssets,
                                networkResult.graph(), roadProfile);
                        modules = roadModuleSelector.select(networkResult.graph(), runtimeRoads,
                                roadProfile.profileId(), size, variantSeed);
                        roadFinalizationNanos += System.nanoTime() - roadFinalizationStarted;
                    } catch (IllegalArgumentException | IllegalStateException ex) {
                        roadFinalizationNanos += System.nanoTime() - roadFinalizationStarted;
                        // The exception message becomes this variant's reason, and the remaining
                        // variants are still tried.
                        lastReason = ex.getMessage();
                        continue;
                    }
                    if (roadCellAttempts.size() > 1) {
                        attemptLog.add("compact best-fit candidate road cells="
                                + packedRules.minimumRoadCells());
                        attemptLog.add("compact layout variant=" + variant);
                    }
                    // Logged only when a smaller size than the requested one succeeded.
                    if (size != requestedSize) {
                        attemptLog.add("downgraded from " + requestedSize + " to " + size);
                    }
                    // For CITY, only plots that received a building are kept, because more
                    // candidates were allocated than were filled. Other sizes keep every allocated
                    // plot.
                    List<Plot> selectedPlots = size == SettlementSize.CITY
                            ? selectedPhysicalPlots(placements)
                            : plots;
                    SettlementPlan result = new SettlementPlan(
                            SettlementPlan.deterministicId(seed, size), seed, requestedSize, size,
                            roadProfile.profileId(), roadProfile.gridCellSize(), networkResult.graph(), networkResult.network(),
                            modules, selectedPlots, placements, attemptLog);
                    PlanningTimings timings = new PlanningTimings(roadGraphNanos, plotAllocationNanos,
                            buildingSelectionNanos, roadFinalizationNanos);
                    return new TimedPlan(result, timings);
                }
                // Once every variant of a road-cell attempt has failed, the last reason is logged
                // and the next attempt or the next size follows.
                attemptLog.add(attemptPrefix + " rejected after " + layoutVariants
                        + " deterministic layout variants: " + lastReason);
            }
        }
        // The message carries the whole attempt log, including the lines for buildings rejected
        // for a missing connector.
        throw new IllegalStateException("No settlement size can satisfy available assets: "
                + String.join("; ", attemptLog));
    }

    /**
     * Pairs a plan with its timings; both must be non-null.
     */
    public record TimedPlan(SettlementPlan plan, PlanningTimings timings) {
        public TimedPlan {
            Objects.requireNonNull(plan, "plan");
            Objects.requireNonNull(timings, "timings");
        }
    }

    /**
     * C3 result that keeps the blueprint and the chosen parameters next to the plan.
     */
    public record C3TimedPlan(
            SettlementPlan plan,
            DynamicCityDistrictPlanner.C3Blueprint blueprint,
            int districtCount,
            boolean requireTrader,
            int materializedLayoutVersion,
            PlanningTimings timings
    ) {

        /**
         * Rejects a plan that no longer matches its blueprint. The district count, the plot count
         * (which must equal the frontage candidates), the building count (which must equal the
         * target) and the plots and city layout themselves must all agree, and the version must be
         * 8.
         */
        public C3TimedPlan {
            Objects.requireNonNull(plan, "C3 settlement plan");
            Objects.requireNonNull(blueprint, "C3 blueprint");
            Objects.requireNonNull(timings, "C3 planning timings");
            if (districtCount != blueprint.spec().districtCount()
                    || plan.plots().size() != blueprint.spec().frontageCandidateCount()
                    || plan.buildings().size() != blueprint.spec().targetPlotCount()
                    || !plan.plots().equals(blueprint.plots())
                    || !plan.cityLayout().equals(blueprint.cityLayout())) {
                throw new IllegalArgumentException("C3 materialized plan drifted from its blueprint");
            }
            if (materializedLayoutVersion != 8) {
                throw new IllegalArgumentException("C3 materialized layout version drifted");
            }
        }
    }

    public record PlanningTimings(
            long roadGraphNanos,
            long plotAllocationNanos,
            long buildingSelectionNanos,
            long roadFinalizationNanos
    ) {
        /**
         * Sums the two timings field by field into a new record; other must not be null.
         */
        public PlanningTimings plus(PlanningTimings other) {
            Objects.requireNonNull(other, "other");
            return new PlanningTimings(
                    roadGraphNanos + other.roadGraphNanos,
                    plotAllocationNanos + other.plotAllocationNanos,
                    buildingSelectionNanos + other.buildingSelectionNanos,
                    roadFinalizationNanos + other.roadFinalizationNanos);
        }

        /**
         * Zero value that serves as the identity for plus.
         */
        public static PlanningTimings empty() {
            return new PlanningTimings(0L, 0L, 0L, 0L);
        }
    }

    /**
     * Synthesizes a RoadProfile from an id and a cell size. The road takes half the cell, at least
     * 1, and the remainder is split into two sidewalks with the smaller half first. Example: cell
     * size 5 gives road 2 and sidewalks 1 and 2. There gridCellSize/8 rounds down to 0, and the
     * max keeps that argument at 1.
     */
    private static RoadProfile compatibilityProfile(String profileId, int gridCellSize) {
        if (profileId == null || profileId.isBlank() || gridCellSize <= 0) {
            throw new IllegalArgumentException("road profile and positive grid cell size are required");
        }
        int roadWidth = Math.max(1, gridCellSize / 2);
        int sidewalks = gridCellSize - roadWidth;
        int left = sidewalks / 2;
        return new RoadProfile(profileId, gridCellSize, roadWidth, left, sidewalks - left, 1, 0,
                Math.max(1, gridCellSize / 8), roadWidth);
    }

    private static void validateProfile(RoadProfile profile) {
        Objects.requireNonNull(profile, "roadProfile");
        // The road plus both sidewalks must fit inside one grid cell. For example, road 4 with
        // sidewalks 2 and 2 fits a cell of 8, while sidewalks 3 and 2 would not.
        if (profile.profileId().isBlank() || profile.gridCellSize() <= 0 || profile.roadWidth() <= 0
                || profile.sidewalkWidthLeft() < 0 || profile.sidewalkWidthRight() < 0
                || profile.connectorWidth() <= 0
                || profile.roadWidth() + profile.sidewalkWidthLeft() + profile.sidewalkWidthRight() > profile.gridCellSize()) {
            throw new IllegalArgumentException("road profile dimensions are invalid: " + profile.profileId());
        }
    }

    /**
     * Lists the requested size followed by every smaller size in order; this is the downgrade
     * chain planTimed walks.
     */
    private static List<SettlementSize> sizesFrom(SettlementSize requested) {
        return switch (requested) {
            case CITY -> List.of(SettlementSize.CITY, SettlementSize.TOWN, SettlementSize.OUTPOST);
            case TOWN -> List.of(SettlementSize.TOWN, SettlementSize.OUTPOST);
            case OUTPOST -> List.of(SettlementSize.OUTPOST);
        };
    }

    /**
     * Both branches return a one-element list. planTimed reads a size of 1 as a single road-cell
     * attempt with one layout variant.
     */
    private static List<SettlementRules> packingAttempts(SettlementRules rules) {
        // The 25-building CITY rules with an 18..20 road-cell interval are pinned to exactly
        // 19 road cells; all other rules are used as given.
        if (rules.size() == SettlementSize.CITY
                && rules.minimumBuildings() == 25
                && rules.maximumBuildings() == 25
                && rules.minimumRoadCells() == 18
                && rules.maximumRoadCells() == 20) {
            return List.of(
                    new SettlementRules(rules.size(), rules.minimumBuildings(), rules.maximumBuildings(),
                            19, 19, rules.minimumCommercial(), rules.minimumResidential(),
                            rules.requireTrader(), rules.allowLandmark()));
        }
        return List.of(rules);
    }

    /**
     * Asks for 11 more candidates than the building minimum, never fewer than the maximum and
     * never more than 72. Example: rules of 25..25 give max(25, 36)=36, while a minimum of 65
     * would give 76, capped at 72.
     */
    private static int exactCityCandidateCount(SettlementRules rules) {
        int requestedCount = rules.minimumBuildings() + 11;
        int bounded = Math.max(rules.maximumBuildings(), requestedCount);
        return Math.min(72, bounded);
    }

    /**
     * Returns the plots of the placements sorted by id. It refuses two placements that share a
     * plot id or a cell, for example frontages a and b on the same cell.
     */
    private static List<Plot> selectedPhysicalPlots(List<BuildingPlacement> placements) {
        Set<GridPos> cells = new HashSet<>();
        Set<String> ids = new HashSet<>();
        List<Plot> plots = placements.stream().map(BuildingPlacement::plot)
                .sorted(Comparator.comparing(Plot::id)).toList();
        for (Plot plot : plots) {
            if (!ids.add(plot.id()) || !cells.add(plot.cell())) {
                throw new IllegalStateException(
                        "exact CITY selected multiple frontages for one physical plot cell: " + plot.cell());
            }
        }
        return plots;
    }

    /**
     * Variant 0 returns the settlement seed, so a single-variant run reproduces the base layout.
     * Other variants put the road-cell target into the upper 32 bits of the salt and the unsigned
     * variant index into the low bits.
     */
    private static long layoutVariantSeed(long settlementSeed, int roadCellTarget, int variant) {
        if (variant == 0) {
            return settlementSeed;
        }
        return DeterministicRandom.derive(settlementSeed,
                COMPACT_LAYOUT_VARIANT_SALT ^ ((long) roadCellTarget << 32) ^ Integer.toUnsignedLong(variant));
    }

    /**
     * Picks the selector and network layout version for the dynamic city path. The frozen
     * authority keeps the requested version, while the current authority finalizes as version 8.
     */
    private enum CityAssetAuthority { CURRENT_SCHEMA5, FROZEN_SCHEMA4 }
}
