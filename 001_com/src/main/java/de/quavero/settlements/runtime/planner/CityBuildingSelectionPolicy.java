/*
 * Chooses which building assets go on a settlement's plots, and with what rotation and mirroring,
 * and returns the placements together with labels for rules that could not be met. select filters
 * and sorts the catalog and plots, then hands them to a SelectionState. That state places one
 * asset at a time: a weighted random asset pick, a ranked plot choice and a random compatible
 * transform, in a fixed order of trader, city priority assets, city category quotas, residential
 * and commercial minimums, then round-robin category filling. SelectionState caches prepared lot
 * geometry per asset, plot and transform, and rejects a site that touches accepted geometry,
 * exceeds a district cap or widens the capital envelope too far. For a city with exact search
 * enabled that is still short of its target, a relaxed fill runs first, then ExactPlacementSearch,
 * a bitset backtracking search under work and memory budgets, and a non-empty result from it
 * replaces every placement.
 */
package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.BuildingCategory;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;
import de.quavero.settlements.runtime.worldgen.BuildingLotOccupancy;
import de.quavero.settlements.runtime.worldgen.v3.network.RegionalSettlementPlan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

final class CityBuildingSelectionPolicy {
    /**
     * Mixed with the settlement seed through DeterministicRandom.derive to seed the greedy
     * selector's single random stream, so every draw in placeOne comes from one reproducible
     * sequence.
     */
    private static final long BUILDING_SALT = 4779807171435646535L;
    private static final long ZONED_PLOT_SALT = 6507506045979479124L;
    /**
     * City quota targets used by placeCategoryTo and placeResidentialTo. The landmark, warehouse
     * and commercial values match the per-category caps in categoryCap for cities, so a quota loop
     * stops at the same count the cap allows.
     */
    private static final int CITY_LANDMARK_TARGET = 1;
    private static final int CITY_WAREHOUSE_TARGET = 2;
    private static final int CITY_COMMERCIAL_TARGET = 5;
    private static final int CITY_RESIDENTIAL_TARGET = 16;
    /**
     * Default budget of SearchWorkMeter.examine calls for one exact search; the first call past
     * the budget throws ExactSearchPerformanceBlocker out of select.
     */
    private static final long DEFAULT_MAXIMUM_EXACT_SEARCH_WORK = 8_000_000L;
    /**
     * Upper bound for every exact-search memory estimate; requireMemoryPeak throws
     * ExactSearchMemoryBlocker when an estimated peak exceeds it, before the matching arrays are
     * allocated.
     */
    private static final long MAXIMUM_EXACT_MEMORY_BYTES = 8L * 1024L * 1024L;
    /**
     * Byte budget for the prepared-geometry cache. The slot array and identity maps must fit
     * inside it for a cache to exist at all, and each cached entry's estimated size is then
     * charged against the remainder.
     */
    private static final long MAXIMUM_PREPARED_GEOMETRY_CACHE_BYTES = 8L * 1024L * 1024L;
    /**
     * Width and depth limit for a reserved capital: the enclosing box of the public road bounds
     * and all building footprints may be at most this many blocks on each horizontal axis.
     */
    private static final int CAPITAL_ROLE_DIAMETER_BLOCKS =
            2 * RegionalSettlementPlan.LocationRole.CAPITAL.envelopeRadiusBlocks();
    private static final int BUILDING_CATEGORY_COUNT = BuildingCategory.values().length;
    private static final Geometry.QuarterRotation[] ORDERED_ROTATIONS = Geometry.QuarterRotation.values();
    /**
     * Two transforms per rotation, plain and mirrored. A transform's index is
     * quarterTurnsClockwise * 2 + mirror bit, the same layout used by the compatibility mask and
     * the cache index.
     */
    private static final int PREPARED_TRANSFORM_COUNT = ORDERED_ROTATIONS.length * 2;
    /**
     * Sentinel stored in a cache slot after resolving that site failed, so a null slot still means
     * not computed yet while this marker makes preparedGeometry return null without resolving
     * again.
     */
    private static final Object INVALID_PREPARED_GEOMETRY = new Object();
    /**
     * Round-robin order used by the fill loops: each pass offers one placement per category in
     * this order, so residential categories get first pick of the remaining plots in every round.
     * TRADER is absent, so the fills add no traders.
     */
    private static final List<BuildingCategory> LOGICAL_FILL_ORDER = List.of(
            BuildingCategory.RESIDENTIAL_SMALL, BuildingCategory.RESIDENTIAL_LARGE,
            BuildingCategory.MEDICAL, BuildingCategory.FARM, BuildingCategory.INDUSTRIAL,
            BuildingCategory.MILITARY, BuildingCategory.COMMERCIAL, BuildingCategory.WAREHOUSE,
            BuildingCategory.LANDMARK);

    /**
     * Greedy-only entry point: exact search and the capital-diameter reservation are both off.
     */
    BuildingSelector.SelectionResult select(RoadGraph graph, List<Plot> plots,
            List<RuntimeBuildingAsset> assets, RoadModels.RoadProfile roadProfile,
            SettlementRules rules, long settlementSeed) {
        return select(graph, plots, assets, roadProfile, rules, settlementSeed, false);
    }

    /**
     * Uses one flag for both exact search and the capital-diameter reservation, with the default
     * work budget.
     */
    BuildingSelector.SelectionResult select(RoadGraph graph, List<Plot> plots,
            List<RuntimeBuildingAsset> assets, RoadModels.RoadProfile roadProfile,
            SettlementRules rules, long settlementSeed, boolean exactSearch) {
        return select(graph, plots, assets, roadProfile, rules, settlementSeed, exactSearch,
                exactSearch, DEFAULT_MAXIMUM_EXACT_SEARCH_WORK);
    }

    /**
     * Lets the caller set the reservation separately from exact search, with the default work
     * budget.
     */
    BuildingSelector.SelectionResult select(RoadGraph graph, List<Plot> plots,
            List<RuntimeBuildingAsset> assets, RoadModels.RoadProfile roadProfile,
            SettlementRules rules, long settlementSeed, boolean exactSearch,
            boolean capitalDiameterReserved) {
        return select(graph, plots, assets, roadProfile, rules, settlementSeed, exactSearch,
                capitalDiameterReserved, DEFAULT_MAXIMUM_EXACT_SEARCH_WORK);
    }

    /**
     * Lets the caller set the work budget; the reservation again follows the exact-search flag.
     */
    BuildingSelector.SelectionResult select(RoadGraph graph, List<Plot> plots,
            List<RuntimeBuildingAsset> assets, RoadModels.RoadProfile roadProfile,
            SettlementRules rules, long settlementSeed, boolean exactSearch,
            long exactSearchWorkAllowance) {
        return select(graph, plots, assets, roadProfile, rules, settlementSeed, exactSearch,
                exactSearch, exactSearchWorkAllowance);
    }

    private BuildingSelector.SelectionResult select(RoadGraph graph, List<Plot> plots,
            List<RuntimeBuildingAsset> assets, RoadModels.RoadProfile roadProfile,
            SettlementRules rules, long settlementSeed, boolean exactSearch,
            boolean capitalDiameterReserved, long exactSearchWorkAllowance) {
        Objects.requireNonNull(roadProfile, "roadProfile");
        // The budget is checked even when exact search is off, so a zero or negative allowance
        // always fails here.
        if (exactSearchWorkAllowance <= 0L) {
            throw new IllegalArgumentException("exact-search work allowance must be positive");
        }
        // An asset stays in the catalog only when its allowed sizes include this settlement's
        // size, its road profile is blank or equals the current profile id, and it is not a
        // landmark in a settlement without landmarks. Sorting by id makes the catalog order, and
        // so the weighted pick, independent of input order.
        List<RuntimeBuildingAsset> catalog = assets.stream()
                .filter(asset -> asset.allowedSettlementSizes().contains(rules.size()))
                .filter(asset -> asset.roadProfile().isBlank()
                        || asset.roadProfile().equals(roadProfile.profileId()))
                .filter(asset -> rules.allowLandmark() || asset.category() != BuildingCategory.LANDMARK)
                .sorted(Comparator.comparing(RuntimeBuildingAsset::id)).toList();
        // Plots are ordered by Manhattan distance from the origin cell, then by Chebyshev
        // distance, then id. For example (2,1) and (3,0) both have Manhattan distance 3, but
        // Chebyshev distances 2 and 3, so (2,1) comes first. This order also fixes each plot's
        // cache ordinal.
        List<Plot> sortedPlots = new ArrayList<>(plots);
        sortedPlots.sort(Comparator
                .comparingInt((Plot plot) -> Math.abs(plot.cell().x()) + Math.abs(plot.cell().z()))
                .thenComparingInt(plot -> Math.max(Math.abs(plot.cell().x()), Math.abs(plot.cell().z())))
                .thenComparing(Plot::id));
        // The state owns the sorted plot list and removes plots from it as they are used; plots
        // passed to the exact search come from the unsorted input.
        SelectionState state = new SelectionState(catalog, sortedPlots, graph,
                new DeterministicRandom(DeterministicRandom.derive(settlementSeed, BUILDING_SALT)),
                settlementSeed, roadProfile, rules, capitalDiameterReserved);
        List<String> problems = new ArrayList<>();
        // Cities aim for their minimum building count and other sizes for their maximum, both
        // limited by the number of plots; for example a city with minimum 30 and 24 plots aims for
        // 24.
        int targetBuildingCount = rules.size() == SettlementSize.CITY
                ? Math.min(rules.minimumBuildings(), sortedPlots.size())
                : Math.min(rules.maximumBuildings(), sortedPlots.size());
        // The trader is placed before anything else so it picks from the full plot set;
        // bestPlotIndex further keeps it on a plot whose id starts with district_0_ when any such
        // plot fits.
        if (rules.requireTrader() && !state.placeOne(asset ->
                asset.category() == BuildingCategory.TRADER, false)) problems.add("trader");
        if (rules.size() == SettlementSize.CITY) {
            // Priority assets are placed highest priority first, ties by id. Each is matched by
            // exact id, so its failure is reported under that id rather than silently filled by
            // another asset.
            for (RuntimeBuildingAsset asset : catalog.stream()
                    .filter(candidate -> candidate.catalogPolicy().priority() > 0)
                    .sorted(Comparator.comparingInt(
                            (RuntimeBuildingAsset candidate) -> candidate.catalogPolicy().priority())
                            .reversed().thenComparing(RuntimeBuildingAsset::id)).toList()) {
                // withinCaps only accepts assets not yet used, so a priority asset that was
                // already placed, for example as the trader, is reported as a problem here.
                if (!state.placeOne(candidate -> candidate.id().equals(asset.id()), false))
                    problems.add("priority_asset:" + asset.id());
            }
            // The quota steps run in the order landmark, warehouse, commercial, residential, so
            // later categories only get the plots the earlier ones left. Each step also stops once
            // the overall target is reached.
            state.placeCategoryTo(BuildingCategory.LANDMARK, CITY_LANDMARK_TARGET,
                    targetBuildingCount);
            state.placeCategoryTo(BuildingCategory.WAREHOUSE, CITY_WAREHOUSE_TARGET,
                    targetBuildingCount);
            state.placeCategoryTo(BuildingCategory.COMMERCIAL, CITY_COMMERCIAL_TARGET,
                    targetBuildingCount);
            state.placeResidentialTo(CITY_RESIDENTIAL_TARGET, targetBuildingCount, false);
        }
        // Minimums count all placements made so far, so city quotas and priority assets that match
        // count toward them; a shortfall is recorded as, for example, residential:3/5.
        state.placeMinimum("residential", rules.minimumResidential(), asset ->
                isResidential(asset.category()), false, problems, targetBuildingCount);
        state.placeMinimum("commercial", rules.minimumCommercial(), asset ->
                asset.category() == BuildingCategory.COMMERCIAL, false, problems, targetBuildingCount);
        // Round-robin filling until the target is met or a full pass places nothing.
        state.fillCategoryFirst(targetBuildingCount, false);
        // The exact path runs only for cities, only when asked for, and only when greedy filling
        // fell short of the target.
        if (exactSearch && rules.size() == SettlementSize.CITY
                && state.placements.size() < targetBuildingCount) {
            // First tries another round-robin fill with the commercial cap raised to
            // maximumBuildings, reusing the current greedy state and plots.
            state.fillExactC3Capital(targetBuildingCount);
            if (state.placements.size() < targetBuildingCount) {
                // The exact search starts from scratch on the filtered catalog and all plots, not
                // from the greedy placements. Its memory and work blockers are not caught here and
                // leave select; an empty result keeps the greedy placements.
                List<BuildingPlacement> exact = new ExactPlacementSearch(catalog, plots, graph,
                        roadProfile, rules, settlementSeed, targetBuildingCount,
                        capitalDiameterReserved, exactSearchWorkAllowance).solve();
                if (!exact.isEmpty()) state.replacePlacements(exact);
            }
        }
        // Checked against minimumBuildings even for non-city sizes whose target was
        // maximumBuildings, so a shortfall is reported as placed/minimum.
        if (state.placements.size() < rules.minimumBuildings()) {
            problems.add("minimum_buildings:" + state.placements.size()
                    + "/" + rules.minimumBuildings());
        }
        return new BuildingSelector.SelectionResult(state.placements, problems);
    }

    private static boolean isResidential(BuildingCategory category) {
        return category == BuildingCategory.RESIDENTIAL_SMALL
                || category == BuildingCategory.RESIDENTIAL_LARGE;
    }

    /**
     * Per-category limits for greedy placement: one trader, one landmark only when allowed, two
     * warehouses, five commercial buildings in a city, and otherwise the settlement maximum.
     */
    private static int categoryCap(BuildingCategory category, SettlementRules rules) {
        return switch (category) {
            case TRADER -> 1;
            case LANDMARK -> rules.allowLandmark() ? 1 : 0;
            case WAREHOUSE -> 2;
            case COMMERCIAL -> rules.size() == SettlementSize.CITY ? 5 : rules.maximumBuildings();
            default -> rules.maximumBuildings();
        };
    }

    /**
     * A capLimit of zero means the group is limited only by the settlement maximum; otherwise the
     * smaller value wins, so cap 3 with maximum 20 gives 3.
     */
    private static int groupCap(RuntimeBuildingAsset asset, SettlementRules rules) {
        int cap = asset.catalogPolicy().capLimit();
        return cap == 0 ? rules.maximumBuildings() : Math.min(cap, rules.maximumBuildings());
    }

    /**
     * Mutable state of one greedy run. plots shrinks as plots are used, while allPlots keeps the
     * full set for plot extents, district caps and cache ordinals; the use counters and accepted
     * geometry grow in step with placements.
     */
    private static final class SelectionState {
        private final List<RuntimeBuildingAsset> catalog;
        private final List<Plot> plots;
        private final List<Plot> allPlots;
        private final RoadGraph candidateGraph;
        private final DeterministicRandom random;
        private final long settlementSeed;
        private final RoadModels.RoadProfile roadProfile;
        private final SettlementRules rules;
        /**
         * Public road bounds used to keep the capital envelope in check; null when no reservation
         * is asked for or the road graph has no cells, which skips that check.
         */
        private final Geometry.Bounds fixedRoadBounds;
        /**
         * Extents of all plot cells, fixed at construction; radialDistance measures from their
         * centre, and maximumPlotRadius is the largest such distance.
         */
        private final int minimumPlotX, maximumPlotX, minimumPlotZ, maximumPlotZ, maximumPlotRadius;
        private final List<BuildingPlacement> placements = new ArrayList<>();
        private final Map<String, RuntimeBuildingAsset> assetsById = new HashMap<>();
        /**
         * Use counts per asset id, city group and category, read by withinCaps to enforce the
         * once-per-asset, category and group caps.
         */
        private final Map<String, Integer> assetUses = new HashMap<>();
        private final Map<String, Integer> groupUses = new HashMap<>();
        private final Map<BuildingCategory, Integer> categoryUses = new EnumMap<>(BuildingCategory.class);
        /**
         * Packing zone per asset id, looked up in bestPlotIndex to choose the radius and
         * connectivity preferences.
         */
        private final Map<String, PackingZone> packingZones = new HashMap<>();
        /**
         * District limits filled by initializeDistrictCaps and current district use counts; a
         * district missing from districtCaps is unlimited.
         */
        private final Map<String, Integer> districtCaps = new HashMap<>();
        private final Map<String, Integer> districtUses = new HashMap<>();
        /**
         * Geometry of every placement made so far; canReserve tests each new site against all of
         * it.
         */
        private final List<AcceptedGeometry> acceptedGeometry = new ArrayList<>();
        /**
         * Ordinals keyed by object identity, so a Plot or asset that is equal but not the same
         * object gets no cache slot and is resolved each time.
         */
        private final Map<RuntimeBuildingAsset, Integer> assetOrdinals;
        private final Map<Plot, Integer> plotOrdinals;
        /**
         * One slot per asset, plot and transform, holding a PreparedGeometry, the invalid sentinel
         * or null; the field itself is null when the cache would exceed its budget.
         */
        private final Object[] preparedGeometryCache;
        /**
         * Estimated bytes held by the cache, starting with the slot array and maps, and charged
         * for each stored entry.
         */
        private long preparedGeometryRetainedBytes;

        private SelectionState(List<RuntimeBuildingAsset> catalog, List<Plot> plots,
                RoadGraph candidateGraph, DeterministicRandom random,
                long settlementSeed, RoadModels.RoadProfile roadProfile, SettlementRules rules,
                boolean capitalDiameterReserved) {
            this.catalog = catalog;
            this.plots = plots;
            allPlots = List.copyOf(plots);
            this.candidateGraph = candidateGraph;
            this.random = random;
            this.settlementSeed = settlementSeed;
            this.roadProfile = roadProfile;
            this.rules = rules;
            // Computed once here rather than per check, because canReserve needs it for every
            // candidate transform.
            fixedRoadBounds = capitalDiameterReserved && !candidateGraph.cells().isEmpty()
                    ? RoadNetworkPlanner.publicRoadBounds(candidateGraph, roadProfile) : null;
            int minimumX = Integer.MAX_VALUE, maximumX = Integer.MIN_VALUE;
            int minimumZ = Integer.MAX_VALUE, maximumZ = Integer.MIN_VALUE;
            for (Plot plot : allPlots) {
                minimumX = Math.min(minimumX, plot.cell().x());
                maximumX = Math.max(maximumX, plot.cell().x());
                minimumZ = Math.min(minimumZ, plot.cell().z());
                maximumZ = Math.max(maximumZ, plot.cell().z());
            }
            // With no plots the extents fall back to zero instead of the loop's MAX and MIN
            // sentinels.
            minimumPlotX = allPlots.isEmpty() ? 0 : minimumX;
            maximumPlotX = allPlots.isEmpty() ? 0 : maximumX;
            minimumPlotZ = allPlots.isEmpty() ? 0 : minimumZ;
            maximumPlotZ = allPlots.isEmpty() ? 0 : maximumZ;
            int radius = 0;
            // Radii use doubled coordinates (see radialDistance), so maximumPlotRadius and every
            // radius target in bestPlotIndex are in half-cell units.
            for (Plot plot : allPlots) radius = Math.max(radius, radialDistance(plot));
            maximumPlotRadius = radius;
            // District caps depend on rules and allPlots, so this runs after both are set.
            initializeDistrictCaps();
            catalog.forEach(asset -> {
                assetsById.put(asset.id(), asset);
                packingZones.put(asset.id(), packingZone(asset));
            });
            // The cache is built only when the slot array and identity maps alone fit the budget.
            // An empty catalog or plot list gives a Long.MAX_VALUE estimate, so then no cache
            // exists.
            long infrastructureBytes = preparedGeometryCacheInfrastructureBytes(
                    catalog.size(), allPlots.size());
            if (infrastructureBytes <= MAXIMUM_PREPARED_GEOMETRY_CACHE_BYTES) {
                preparedGeometryCache = new Object[Math.toIntExact(preparedGeometryCacheSlotCount(
                        catalog.size(), allPlots.size()))];
                IdentityHashMap<RuntimeBuildingAsset, Integer> assetCoordinateMap =
                        new IdentityHashMap<>(catalog.size());
                for (int ordinal = 0; ordinal < catalog.size(); ordinal++) {
                    // putIfAbsent keeps the first ordinal when the same object appears twice, so
                    // each object maps to exactly one slot range.
                    assetCoordinateMap.putIfAbsent(catalog.get(ordinal), ordinal);
                }
                assetOrdinals = assetCoordinateMap;
                IdentityHashMap<Plot, Integer> plotCoordinateMap =
                        new IdentityHashMap<>(allPlots.size());
                for (int ordinal = 0; ordinal < allPlots.size(); ordinal++) {
                    plotCoordinateMap.putIfAbsent(allPlots.get(ordinal), ordinal);
                }
                plotOrdinals = plotCoordinateMap;
                // Starts the retained total at the infrastructure cost, so entries can use only
                // what remains of the budget.
                preparedGeometryRetainedBytes = infrastructureBytes;
            } else {
                preparedGeometryCache = null;
                assetOrdinals = Map.of();
                plotOrdinals = Map.of();
            }
        }

        /**
         * Stops when the overall target is met, when the category count reaches target, or when
         * placeOne finds nothing to place. Counts include placements made by earlier steps, so an
         * earlier landmark priority asset counts toward the landmark quota.
         */
        private void placeCategoryTo(BuildingCategory category, int target, int targetBuildingCount) {
            while (placements.size() < targetBuildingCount && categoryUses.getOrDefault(category, 0) < target
                    && placeOne(asset -> asset.category() == category, false)) {
                // Each successful placement is one iteration.
            }
        }

        /**
         * Counts small and large residential together toward one target.
         */
        private void placeResidentialTo(int target, int targetBuildingCount, boolean ignorePolicy) {
            while (placements.size() < targetBuildingCount && residentialCount() < target
                    && placeOne(asset -> isResidential(asset.category()), ignorePolicy)) {
                // Each successful placement is one iteration.
            }
        }

        /**
         * Counts matching placements first, so only the missing number is added; when the loop
         * stops short, the label records the achieved and required counts.
         */
        private void placeMinimum(String label, int target,
                Predicate<RuntimeBuildingAsset> predicate, boolean ignorePolicy,
                List<String> problems, int targetBuildingCount) {
            int count = count(predicate);
            while (placements.size() < targetBuildingCount && count < target
                    && placeOne(predicate, ignorePolicy)) {
                count++;
            }
            if (count < target) problems.add(label + ":" + count + "/" + target);
        }

        /**
         * Recounts over all placements on each call, mapping each placement back to its asset by
         * id; a placement whose asset is not in the catalog throws.
         */
        private int count(Predicate<RuntimeBuildingAsset> predicate) {
            int count = 0;
            for (BuildingPlacement placement : placements) {
                RuntimeBuildingAsset asset = assetsById.get(placement.buildingAssetId());
                if (asset == null) {
                    throw new IllegalStateException("selected building is absent from catalog "
                            + placement.buildingAssetId());
                }
                if (predicate.test(asset)) count++;
            }
            return count;
        }

        private int residentialCount() {
            return categoryUses.getOrDefault(BuildingCategory.RESIDENTIAL_SMALL, 0)
                    + categoryUses.getOrDefault(BuildingCategory.RESIDENTIAL_LARGE, 0);
        }

        /**
         * Each pass tries one placement per category in LOGICAL_FILL_ORDER. The loop ends when the
         * target is reached or a whole pass places nothing, so one category with no more fits does
         * not stop the others.
         */
        private void fillCategoryFirst(int targetBuildingCount, boolean relaxResidentialPolicy) {
            boolean placed;
            do {
                placed = false;
                for (BuildingCategory category : LOGICAL_FILL_ORDER) {
                    if (placements.size() >= targetBuildingCount) return;
                    boolean relaxed = relaxResidentialPolicy && isResidential(category);
                    if (placeOne(asset -> asset.category() == category, relaxed)) placed = true;
                }
            } while (placed && placements.size() < targetBuildingCount);
        }

        /**
         * Same round-robin as fillCategoryFirst, but commercial placements use maximumBuildings as
         * their category cap instead of the city cap of five.
         */
        private void fillExactC3Capital(int targetBuildingCount) {
            boolean placed;
            do {
                placed = false;
                for (BuildingCategory category : LOGICAL_FILL_ORDER) {
                    if (placements.size() >= targetBuildingCount) return;
                    if (placeOne(asset -> asset.category() == category,
                            isResidential(category), category == BuildingCategory.COMMERCIAL)) {
                        placed = true;
                    }
                }
            } while (placed && placements.size() < targetBuildingCount);
        }

        private boolean placeOne(Predicate<RuntimeBuildingAsset> predicate,
                boolean ignorePolicy) {
            return placeOne(predicate, ignorePolicy, false);
        }

        /**
         * Chooses one asset among those that match, are within caps and fit some remaining plot,
         * then its best plot and one compatible transform, and records the placement and its
         * geometry. The random draws come in a fixed order (asset pick, transform pick, placement
         * seed), so changing the order shifts every later result.
         */
        private boolean placeOne(Predicate<RuntimeBuildingAsset> predicate,
                boolean ignorePolicy, boolean relaxCommercial) {
            // With no plots left nothing can fit, which also ends every placement loop that calls
            // this.
            if (plots.isEmpty()) return false;
            List<RuntimeBuildingAsset> candidates = new ArrayList<>();
            for (RuntimeBuildingAsset asset : catalog) {
                // fitsAnyRemainingPlot can resolve geometry for many plots, so it is checked last,
                // after the cheaper predicate and cap tests.
                if (predicate.test(asset) && withinCaps(asset, ignorePolicy, relaxCommercial)
                        && fitsAnyRemainingPlot(asset)) candidates.add(asset);
            }
            if (candidates.isEmpty()) return false;
            RuntimeBuildingAsset asset = weighted(candidates, random);
            // bestPlotIndex throws when nothing fits, but the candidate filter above already made
            // sure the chosen asset fits at least one remaining plot.
            int selectedIndex = bestPlotIndex(asset);
            Plot plot = plots.get(selectedIndex);
            int transformMask = compatibleTransformMask(asset, plot);
            // Picks uniformly among the set bits. For example mask 0b0101 (rotation index 0 and 1,
            // both unmirrored) has two bits; a draw of 1 selects bit 2, which decodes below to
            // rotation index 1, not mirrored.
            int selectedTransformBit = selectedTransformBit(transformMask,
                    random.nextInt(Integer.bitCount(transformMask)));
            // The high part of the bit is the rotation's position in ORDERED_ROTATIONS and the low
            // bit is the mirror flag.
            Geometry.QuarterRotation rotation = ORDERED_ROTATIONS[selectedTransformBit >>> 1];
            boolean mirror = (selectedTransformBit & 1) != 0;
            PreparedGeometry prepared = preparedGeometry(asset, plot, rotation, mirror);
            // The transform passed canReserve, which needed this same prepared geometry with
            // reachable connectors, so losing it here is treated as a broken invariant.
            if (prepared == null || !prepared.secondaryConnectorsReachable()) {
                throw new IllegalStateException("selected transform lost prepared geometry for "
                        + asset.id());
            }
            BuildingLotOccupancy.Resolved resolved = prepared.resolved();
            BuildingPlacement placement = new BuildingPlacement(asset.id(), plot, rotation, mirror,
                    random.nextLong(), resolved.occupiedCells());
            placements.add(placement);
            assetUses.merge(asset.id(), 1, Integer::sum);
            groupUses.merge(asset.cityGroup(), 1, Integer::sum);
            categoryUses.merge(asset.category(), 1, Integer::sum);
            // District use is counted here so that canReserve can stop later placements in a full
            // district.
            String district = districtId(plot);
            if (district != null) districtUses.merge(district, 1, Integer::sum);
            List<RoadNetworkPlan.BlockRect> road = prepared.accessRectangles();
            acceptedGeometry.add(new AcceptedGeometry(resolved.propertyBounds(), road,
                    footprintBounds(asset, resolved, rotation, mirror, road), asset,
                    resolved.targetOrigin().x(), resolved.targetOrigin().z(), rotation, mirror));
            // Removes every remaining plot on the same cell, including ones with a different
            // frontage, because one cell can hold only one building.
            plots.removeIf(candidate -> candidate.cell().equals(plot.cell()));
            return true;
        }

        /**
         * Ranks compatible plots lexicographically by radius penalty, same-group spacing,
         * preferred radius direction, road connectivity, a seeded hash and finally plot id; the
         * first plot with the lowest rank wins. The packing zone decides which radius band and
         * connectivity are preferred.
         */
        private int bestPlotIndex(RuntimeBuildingAsset asset) {
            int bestIndex = -1;
            int bestRadius = 0;
            int bestGroup = 0;
            int bestForward = 0;
            int bestConnectivity = 0;
            long bestTieBreak = 0L;
            String bestPlotId = null;
            PackingZone packingZone = packingZones.get(asset.id());
            // A trader is restricted to district_0_ plots only when at least one of them still
            // fits; otherwise any plot may be used.
            boolean traderMustStartInDistrictZero = asset.category() == BuildingCategory.TRADER
                    && plots.stream().anyMatch(plot -> plot.id().startsWith("district_0_")
                    && compatibleTransformMask(asset, plot) != 0);
            int maximumRadius = maximumRadius();
            // Radius targets as fractions of the largest radius, rounded up in most cases. With
            // maximumRadius 20: coreTarget 12, perimeterTarget 14, wildernessTarget 16,
            // neighborhoodInner 6, neighborhoodOuter 16, neighborhoodTarget 12.
            int coreTarget = (maximumRadius * 3 + 4) / 5;
            int perimeterTarget = (maximumRadius * 2 + 2) / 3;
            int wildernessTarget = (maximumRadius * 4 + 4) / 5;
            int neighborhoodInner = maximumRadius / 3;
            int neighborhoodOuter = (maximumRadius * 4 + 4) / 5;
            int neighborhoodTarget = maximumRadius * 3 / 5;
            for (int index = 0; index < plots.size(); index++) {
                Plot candidate = plots.get(index);
                if (compatibleTransformMask(asset, candidate) == 0) continue;
                if (traderMustStartInDistrictZero && !candidate.id().startsWith("district_0_")) {
                    continue;
                }
                int radius = radialDistance(candidate);
                // Zero inside the zone's band and growing with distance outside it: core and
                // business are penalized beyond coreTarget, perimeter and wilderness inside their
                // target, neighborhood outside [inner, outer]. A neighborhood plot at radius 3
                // with inner 6 scores 3.
                int radiusPenalty = switch (packingZone) {
                    case CIVIC_CORE, BUSINESS -> Math.max(0, radius - coreTarget);
                    case PERIMETER -> Math.max(0, perimeterTarget - radius);
                    case WILDERNESS -> Math.max(0, wildernessTarget - radius);
                    case NEIGHBORHOOD -> radius < neighborhoodInner
                            ? neighborhoodInner - radius
                            : Math.max(0, radius - neighborhoodOuter);
                };
                int radiusBand = radiusPenalty;
                // Second-level radius preference within a band: core and business prefer smaller
                // radii, perimeter and wilderness larger ones, neighborhood the radius closest to
                // neighborhoodTarget.
                int forward = switch (packingZone) {
                    case CIVIC_CORE, BUSINESS -> radius;
                    case PERIMETER, WILDERNESS -> -radius;
                    case NEIGHBORHOOD -> Math.abs(radius - neighborhoodTarget);
                };
                // Counts road connections at the cell in front of the plot's frontage; a cell
                // missing from the graph counts as zero.
                int connections = candidateGraph.connections()
                        .getOrDefault(candidate.cell().offset(candidate.frontage()), Set.of()).size();
                // Core and business prefer busier frontage cells, perimeter and wilderness quieter
                // ones, and neighborhood prefers about two connections.
                int connectivity = switch (packingZone) {
                    case CIVIC_CORE, BUSINESS -> -connections;
                    case PERIMETER, WILDERNESS -> connections;
                    case NEIGHBORHOOD -> Math.abs(2 - connections);
                };
                // Negated so that a larger distance from the nearest same-group building ranks
                // better, which spreads out buildings of one city group.
                int group = -nearestSameGroupDistance(asset, candidate);
                // Per-cell hash from the settlement seed, mixed with the asset id hash and the
                // frontage, so ties are broken differently for each asset and side while staying
                // reproducible.
                long plotTieBreak = DeterministicRandom.forCell(settlementSeed, candidate.cell(),
                        0x5a4f4e4544504c54L ^ Integer.toUnsignedLong(asset.id().hashCode())
                                ^ candidate.frontage().ordinal());
                if (bestIndex < 0 || compareRank(radiusBand, group, forward, connectivity,
                        plotTieBreak, candidate.id(), bestRadius, bestGroup, bestForward,
                        bestConnectivity, bestTieBreak, bestPlotId) < 0) {
                    bestIndex = index;
                    bestRadius = radiusBand;
                    bestGroup = group;
                    bestForward = forward;
                    bestConnectivity = connectivity;
                    bestTieBreak = plotTieBreak;
                    bestPlotId = candidate.id();
                }
            }
            if (bestIndex < 0) {
                throw new IllegalStateException("no compatible plot remained for " + asset.id());
            }
            return bestIndex;
        }

        /**
         * Returns a negative value when the candidate ranks better than the current best; the hash
         * is compared unsigned and the plot id settles exact ties.
         */
        private static int compareRank(int radiusBand, int group, int forward, int connectivity,
                long plotTieBreak, String plotId, int bestRadiusBand, int bestGroup,
                int bestForward, int bestConnectivity, long bestPlotTieBreak, String bestPlotId) {
            int result = Integer.compare(radiusBand, bestRadiusBand);
            if (result != 0) return result;
            result = Integer.compare(group, bestGroup);
            if (result != 0) return result;
            result = Integer.compare(forward, bestForward);
            if (result != 0) return result;
            result = Integer.compare(connectivity, bestConnectivity);
            if (result != 0) return result;
            result = Long.compareUnsigned(plotTieBreak, bestPlotTieBreak);
            return result != 0 ? result : plotId.compareTo(bestPlotId);
        }

        /**
         * Used to filter candidates; each test may resolve and cache geometry, so this is where
         * most cache entries are filled.
         */
        private boolean fitsAnyRemainingPlot(RuntimeBuildingAsset asset) {
            for (Plot plot : plots) {
                if (compatibleTransformMask(asset, plot) != 0) return true;
            }
            return false;
        }

        /**
         * Manhattan distance from the centre of the plot extents, doubled so the centre need not
         * be halved. With x in 0..10, z in 0..4 and a plot at (2,1): |4 - 10| + |2 - 4| = 8, which
         * is 4 cells.
         */
        private int radialDistance(Plot plot) {
            return Math.abs(plot.cell().x() * 2 - minimumPlotX - maximumPlotX)
                    + Math.abs(plot.cell().z() * 2 - minimumPlotZ - maximumPlotZ);
        }

        private int maximumRadius() {
            return maximumPlotRadius;
        }

        /**
         * Plain Manhattan distance in cells to the nearest placed building of the same city group;
         * with none placed it returns maximumRadius() + 1, which ranks as farther than the largest
         * radius.
         */
        private int nearestSameGroupDistance(RuntimeBuildingAsset asset, Plot candidate) {
            int distance = Integer.MAX_VALUE;
            for (BuildingPlacement placement : placements) {
                RuntimeBuildingAsset existing = assetsById.get(placement.buildingAssetId());
                if (existing != null && existing.cityGroup().equals(asset.cityGroup())) {
                    distance = Math.min(distance, Math.abs(candidate.cell().x() - placement.plot().cell().x())
                            + Math.abs(candidate.cell().z() - placement.plot().cell().z()));
                }
            }
            return distance == Integer.MAX_VALUE ? maximumRadius() + 1 : distance;
        }

        /**
         * An asset can be used once. Its category count must stay below the category cap, where
         * relaxCommercial lifts the commercial cap to maximumBuildings, and its group count must
         * stay below groupCap.
         */
        private boolean withinCaps(RuntimeBuildingAsset asset,
                boolean ignorePolicy, boolean relaxCommercial) {
            int categoryCap = relaxCommercial && asset.category() == BuildingCategory.COMMERCIAL
                    ? rules.maximumBuildings() : categoryCap(asset.category(), rules);
            return assetUses.getOrDefault(asset.id(), 0) == 0
                    && categoryUses.getOrDefault(asset.category(), 0) < categoryCap
                    && groupUses.getOrDefault(asset.cityGroup(), 0) < groupCap(asset, rules);
        }

        /**
         * Sets bit quarterTurns * 2 + mirror for each transform that the asset and its primary
         * connector allow, whose transformed connector side faces the plot frontage, whose legacy
         * width fits and for which canReserve accepts the site. A zero mask means the asset cannot
         * go on this plot.
         */
        private int compatibleTransformMask(RuntimeBuildingAsset asset, Plot plot) {
            int mask = 0;
            BuildingRoadConnector connector = asset.roadConnector();
            for (Geometry.QuarterRotation rotation : ORDERED_ROTATIONS) {
                if (!asset.allowedRotations().contains(rotation)
                        || !connector.allows(rotation)) continue;
                // Mirrored variants are considered only for assets that allow mirroring.
                int mirrorCount = asset.allowMirror() ? 2 : 1;
                for (int mirrorIndex = 0; mirrorIndex < mirrorCount; mirrorIndex++) {
                    boolean mirror = mirrorIndex == 1;
                    CardinalDirection side = transformedSide(connector.localSide(),
                            rotation, mirror);
                    if (side != plot.frontage()
                            || !hasRequiredLegacyFrontageWidth(connector, side, plot)) continue;
                    if (canReserve(asset, plot, rotation, mirror)) {
                        mask |= 1 << (rotation.quarterTurnsClockwise() * 2 + mirrorIndex);
                    }
                }
            }
            return mask;
        }

        /**
         * Rejects a site when its district is full, its geometry cannot be prepared or a secondary
         * connector has no road, it clashes with any accepted building, or it would push the
         * capital envelope past the diameter.
         */
        private boolean canReserve(RuntimeBuildingAsset asset, Plot candidate,
                Geometry.QuarterRotation rotation, boolean mirror) {
            String district = districtId(candidate);
            if (district != null && districtUses.getOrDefault(district, 0)
                    >= districtCaps.getOrDefault(district, Integer.MAX_VALUE)) return false;
            PreparedGeometry prepared = preparedGeometry(asset, candidate, rotation, mirror);
            if (prepared == null || !prepared.secondaryConnectorsReachable()) return false;
            BuildingLotOccupancy.Resolved resolved = prepared.resolved();
            List<RoadNetworkPlan.BlockRect> road = prepared.accessRectangles();
            // An accepted building is passed over only when the property bounds are apart, neither
            // side's access rectangles reach the other's property, and there is no edge clearance
            // conflict; the cheap mayConflict test guards the detailed conflicts call, which gets
            // no work meter here.
            for (AcceptedGeometry accepted : acceptedGeometry) {
                if (!horizontalIntersects(accepted.propertyBounds(), resolved.propertyBounds())
                        && !RoadNetworkPlanner.accessIntersectsProperty(
                        accepted.accessRectangles(), resolved.propertyBounds())
                        && !RoadNetworkPlanner.accessIntersectsProperty(road, accepted.propertyBounds())
                        && !(PropertyEdgeClearance.mayConflict(
                        accepted.propertyBounds(), resolved.propertyBounds()) && PropertyEdgeClearance
                        .conflicts(accepted.asset(), accepted.targetOriginX(), accepted.targetOriginZ(),
                                accepted.rotation(), accepted.mirror(), asset,
                                resolved.targetOrigin().x(), resolved.targetOrigin().z(), rotation,
                                mirror, null))) continue;
                return false;
            }
            // The envelope is rebuilt from the road bounds, this footprint and every accepted
            // footprint on each call, so the check always covers the whole current layout.
            if (fixedRoadBounds != null) {
                Geometry.Bounds footprint = footprintBounds(asset, resolved, rotation,
                        mirror, road);
                Geometry.Bounds envelope = enclosing(fixedRoadBounds, footprint);
                for (AcceptedGeometry accepted : acceptedGeometry) {
                    envelope = enclosing(envelope, accepted.footprintBounds());
                }
                if (!withinCapitalRoleDiameter(envelope)) return false;
            }
            return true;
        }

        /**
         * Returns the resolved lot, its access rectangles and whether secondary connectors reach a
         * road, or null when the site cannot be resolved. Results come from the cache when
         * possible; an impossible site is cached as the sentinel.
         */
        private PreparedGeometry preparedGeometry(RuntimeBuildingAsset asset, Plot plot,
                Geometry.QuarterRotation rotation, boolean mirror) {
            int cacheIndex = preparedGeometryCacheIndex(asset, plot, rotation, mirror);
            if (cacheIndex >= 0) {
                Object cached = preparedGeometryCache[cacheIndex];
                if (cached == INVALID_PREPARED_GEOMETRY) return null;
                if (cached != null) return (PreparedGeometry) cached;
            }
            BuildingLotOccupancy.Resolved resolved;
            List<RoadNetworkPlan.BlockRect> road;
            // Only IllegalStateException marks a site as impossible; any other exception from
            // resolving leaves this method.
            try {
                resolved = BuildingLotOccupancy.resolve(asset, plot,
                        rotation, mirror, candidateGraph, roadProfile);
                // With no road cells there is no access surface to plan, so the rectangles are
                // empty.
                if (candidateGraph.cells().isEmpty()) {
                    road = List.of();
                } else {
                    road = RoadNetworkPlanner.accessSurfaceRectangles(asset,
                            new BuildingPlacement(asset.id(), plot, rotation, mirror, 0L,
                                    resolved.occupiedCells()), candidateGraph, roadProfile);
                }
            } catch (IllegalStateException impossibleSite) {
                if (cacheIndex >= 0) preparedGeometryCache[cacheIndex] = INVALID_PREPARED_GEOMETRY;
                return null;
            }
            boolean secondaryConnectorsReachable = true;
            // Connector 0 is the primary one checked against the frontage; every further connector
            // must map to some road cell or the site is marked unreachable.
            if (asset.roadConnectors().size() > 1) {
                List<BuildingRoadConnector.Transformed> connectors = asset.resolveRoadConnectors(
                        resolved.targetOrigin(), rotation, mirror);
                for (int index = 1; index < connectors.size(); index++) {
                    BuildingRoadConnector.Transformed connector = connectors.get(index);
                    if (RoadNetworkPlanner.roadCellForConnector(candidateGraph,
                            connector.position(), connector.side(), roadProfile).isEmpty()) {
                        secondaryConnectorsReachable = false;
                        break;
                    }
                }
            }
            PreparedGeometry prepared = new PreparedGeometry(resolved, road,
                    secondaryConnectorsReachable);
            // An entry whose estimated size would exceed what is left of the budget is returned
            // but not stored, so later calls resolve it again.
            if (cacheIndex >= 0) {
                long retainedBytes = preparedGeometryMemoryBytes(road.size(),
                        resolved.occupiedCells().size());
                if (retainedBytes <= MAXIMUM_PREPARED_GEOMETRY_CACHE_BYTES
                        - preparedGeometryRetainedBytes) {
                    preparedGeometryCache[cacheIndex] = prepared;
                    preparedGeometryRetainedBytes += retainedBytes;
                }
            }
            return prepared;
        }

        /**
         * Returns -1 when there is no cache or either object has no ordinal, in which case callers
         * resolve without caching.
         */
        private int preparedGeometryCacheIndex(RuntimeBuildingAsset asset, Plot plot,
                Geometry.QuarterRotation rotation, boolean mirror) {
            if (preparedGeometryCache == null) return -1;
            Integer assetOrdinal = assetOrdinals.get(asset);
            Integer plotOrdinal = plotOrdinals.get(plot);
            if (assetOrdinal == null || plotOrdinal == null) return -1;
            int transformIndex = rotation.quarterTurnsClockwise() * 2 + (mirror ? 1 : 0);
            return CityBuildingSelectionPolicy.preparedGeometryCacheIndex(allPlots.size(), assetOrdinal,
                    plotOrdinal, transformIndex);
        }

        /**
         * Caps apply only when every plot has a district and there is more than one plot per
         * district on average. If all plots fit under maximumBuildings, each district's cap is its
         * plot count; otherwise maximumBuildings is split evenly, with earlier sorted ids getting
         * one extra, so 10 over 3 districts gives 4, 3, 3.
         */
        private void initializeDistrictCaps() {
            List<String> districts = allPlots.stream().map(SelectionState::districtId)
                    .filter(Objects::nonNull).distinct().sorted().toList();
            if (districts.isEmpty() || districts.size() == allPlots.size()) return;
            if (allPlots.stream().anyMatch(plot -> districtId(plot) == null)) return;
            if (allPlots.size() <= rules.maximumBuildings()) {
                for (String district : districts) {
                    districtCaps.put(district, (int) allPlots.stream()
                            .filter(plot -> district.equals(districtId(plot))).count());
                }
                return;
            }
            for (int index = 0; index < districts.size(); index++) {
                districtCaps.put(districts.get(index), rules.maximumBuildings() / districts.size()
                        + (index < rules.maximumBuildings() % districts.size() ? 1 : 0));
            }
        }

        /**
         * The district is the id prefix before _plot_, for example district_2 from
         * district_2_plot_7; an id without that marker, or one starting with it, has no district.
         */
        private static String districtId(Plot plot) {
            int cut = plot.id().indexOf("_plot_");
            return cut <= 0 ? null : plot.id().substring(0, cut);
        }

        /**
         * Only the placement list changes; the counters, accepted geometry and remaining plots
         * keep their greedy values, and select reads only placements after this.
         */
        private void replacePlacements(List<BuildingPlacement> exact) {
            placements.clear();
            placements.addAll(exact);
        }

        /**
         * What canReserve needs from an earlier placement: its property and footprint bounds,
         * access rectangles, and the asset, origin and transform for edge-clearance checks.
         */
        private record AcceptedGeometry(Geometry.Bounds propertyBounds,
                List<RoadNetworkPlan.BlockRect> accessRectangles,
                Geometry.Bounds footprintBounds, RuntimeBuildingAsset asset,
                int targetOriginX, int targetOriginZ, Geometry.QuarterRotation rotation,
                boolean mirror) { }

        /**
         * Cached result of resolving one asset, plot and transform.
         */
        private record PreparedGeometry(BuildingLotOccupancy.Resolved resolved,
                List<RoadNetworkPlan.BlockRect> accessRectangles,
                boolean secondaryConnectorsReachable) { }

    }

    /**
     * Sums weights with addExact, so overflow throws, then walks the list subtracting weights from
     * a ticket in [0, total). Weights 3, 1, 6 with ticket 5 leave 2, then 1, then -5, so the third
     * is chosen. A zero-weight candidate cannot turn the ticket negative and is never chosen.
     */
    private static RuntimeBuildingAsset weighted(List<RuntimeBuildingAsset> candidates,
            DeterministicRandom random) {
        int total = 0;
        for (RuntimeBuildingAsset candidate : candidates) total = Math.addExact(total, candidate.weight());
        int ticket = random.nextInt(total);
        for (RuntimeBuildingAsset candidate : candidates) {
            ticket -= candidate.weight();
            if (ticket < 0) return candidate;
        }
        throw new AssertionError("unreachable weighted selection");
    }

    /**
     * Returns the position of the selectedChoice-th set bit, counting from zero, among the low
     * eight bits. For mask 0b10110 and choice 2 the set bits are 1, 2 and 4, so the result is 4.
     */
    private static int selectedTransformBit(int transformMask, int selectedChoice) {
        for (int bit = 0; bit < 8; bit++) {
            if ((transformMask & (1 << bit)) != 0) {
                if (selectedChoice-- == 0) return bit;
            }
        }
        throw new AssertionError("transform choice exceeds compatibility mask");
    }

    /**
     * Bounds are inclusive, so boxes that share only an edge column or row still count as
     * intersecting.
     */
    private static boolean horizontalIntersects(Geometry.Bounds first, Geometry.Bounds second) {
        return first.max().x() >= second.min().x() && second.max().x() >= first.min().x()
                && first.max().z() >= second.min().z() && second.max().z() >= first.min().z();
    }

    /**
     * The asset's terrain bounds at the resolved origin, grown to cover each access rectangle;
     * rectangles are added at y 0 and only the horizontal extent matters to callers.
     */
    private static Geometry.Bounds footprintBounds(RuntimeBuildingAsset asset,
            BuildingLotOccupancy.Resolved resolved, Geometry.QuarterRotation rotation,
            boolean mirror, List<RoadNetworkPlan.BlockRect> road) {
        Geometry.Bounds bounds = asset.resolveTerrainBounds(resolved.targetOrigin(),
                rotation, mirror);
        for (RoadNetworkPlan.BlockRect rectangle : road) {
            bounds = enclosing(bounds, new Geometry.Bounds(
                    new Geometry.BlockPosition(rectangle.minX(), 0, rectangle.minZ()),
                    new Geometry.BlockPosition(rectangle.maxX(), 0, rectangle.maxZ())));
        }
        return bounds;
    }

    /**
     * Smallest box containing both boxes on all three axes.
     */
    private static Geometry.Bounds enclosing(Geometry.Bounds first, Geometry.Bounds second) {
        return new Geometry.Bounds(new Geometry.BlockPosition(
                Math.min(first.min().x(), second.min().x()),
                Math.min(first.min().y(), second.min().y()),
                Math.min(first.min().z(), second.min().z())),
                new Geometry.BlockPosition(
                        Math.max(first.max().x(), second.max().x()),
                        Math.max(first.max().y(), second.max().y()),
                        Math.max(first.max().z(), second.max().z())));
    }

    /**
     * Inclusive sizes: bounds from x 0 to 99 are 100 blocks wide, and both width and depth must be
     * within the diameter.
     */
    private static boolean withinCapitalRoleDiameter(Geometry.Bounds bounds) {
        return horizontalWidth(bounds) <= CAPITAL_ROLE_DIAMETER_BLOCKS
                && horizontalDepth(bounds) <= CAPITAL_ROLE_DIAMETER_BLOCKS;
    }

    /**
     * Inclusive extent; subtractExact and addExact throw on overflow instead of wrapping.
     */
    private static int horizontalWidth(Geometry.Bounds bounds) {
        return Math.addExact(Math.subtractExact(bounds.max().x(), bounds.min().x()), 1);
    }

    private static int horizontalDepth(Geometry.Bounds bounds) {
        return Math.addExact(Math.subtractExact(bounds.max().z(), bounds.min().z()), 1);
    }

    private static int horizontalMaximumSide(Geometry.Bounds bounds) {
        return Math.max(horizontalWidth(bounds), horizontalDepth(bounds));
    }

    private static long horizontalArea(Geometry.Bounds bounds) {
        return Math.multiplyExact((long) horizontalWidth(bounds), horizontalDepth(bounds));
    }

    /**
     * When extended, measures the box joining the given envelope with the bounds; otherwise only
     * the bounds, which is how the first building is measured when no envelope exists yet.
     */
    private static int horizontalMaximumSideWith(boolean extended, int minimumX, int minimumZ,
            int maximumX, int maximumZ, Geometry.Bounds bounds) {
        if (!extended) return horizontalMaximumSide(bounds);
        return horizontalMaximumSide(Math.min(minimumX, bounds.min().x()),
                Math.min(minimumZ, bounds.min().z()),
                Math.max(maximumX, bounds.max().x()),
                Math.max(maximumZ, bounds.max().z()));
    }

    private static long horizontalAreaWith(boolean extended, int minimumX, int minimumZ,
            int maximumX, int maximumZ, Geometry.Bounds bounds) {
        if (!extended) return horizontalArea(bounds);
        return horizontalArea(Math.min(minimumX, bounds.min().x()),
                Math.min(minimumZ, bounds.min().z()),
                Math.max(maximumX, bounds.max().x()),
                Math.max(maximumZ, bounds.max().z()));
    }

    private static int horizontalMaximumSide(int minimumX, int minimumZ, int maximumX,
            int maximumZ) {
        return Math.max(Math.addExact(Math.subtractExact(maximumX, minimumX), 1),
                Math.addExact(Math.subtractExact(maximumZ, minimumZ), 1));
    }

    private static long horizontalArea(int minimumX, int minimumZ, int maximumX, int maximumZ) {
        return Math.multiplyExact(
                (long) Math.addExact(Math.subtractExact(maximumX, minimumX), 1),
                Math.addExact(Math.subtractExact(maximumZ, minimumZ), 1));
    }

    /**
     * Mirroring swaps east and west first, then the ordinal is rotated clockwise and decoded by
     * the switch, which reads 0 as north through 3 as west. Local EAST, mirrored, becomes WEST
     * (3); one quarter turn gives (3 + 1) & 3 = 0, NORTH.
     */
    private static CardinalDirection transformedSide(CardinalDirection local,
            Geometry.QuarterRotation rotation, boolean mirror) {
        int ordinal = local.ordinal();
        if (mirror) {
            if (ordinal == CardinalDirection.EAST.ordinal()) {
                ordinal = CardinalDirection.WEST.ordinal();
            } else if (ordinal == CardinalDirection.WEST.ordinal()) {
                ordinal = CardinalDirection.EAST.ordinal();
            }
        }
        return switch ((ordinal + rotation.quarterTurnsClockwise()) & 3) {
            case 0 -> CardinalDirection.NORTH;
            case 1 -> CardinalDirection.EAST;
            case 2 -> CardinalDirection.SOUTH;
            case 3 -> CardinalDirection.WEST;
            default -> throw new AssertionError("unreachable cardinal direction");
        };
    }

    /**
     * Authored connectors always pass. A legacy connector's required lot width is checked against
     * the plot width for north/south frontage and against the plot depth otherwise.
     */
    private static boolean hasRequiredLegacyFrontageWidth(BuildingRoadConnector connector,
            CardinalDirection frontage, Plot plot) {
        if (connector.authored()) return true;
        int required = connector.requiredLotWidth();
        if (required <= 0) return true;
        int available = frontage == CardinalDirection.NORTH || frontage == CardinalDirection.SOUTH
                ? plot.widthBlocks() : plot.depthBlocks();
        return required <= available;
    }

    /**
     * Exhaustive search for exactly target assets, one option each, with no pairwise conflicts. It
     * precomputes every viable option per asset, gives the options global ordinals that are
     * contiguous per asset, builds a symmetric conflict bit matrix, then backtracks over
     * live-option bitsets, undoing changes through a trail. Work and memory are metered or
     * estimated before each large step.
     */
    private static final class ExactPlacementSearch {
        private static final long EXACT_PLACEMENT_SALT = 4996815544001711183L;
        private final List<AssetOptions> assets;
        private final SettlementRules rules;
        private final long settlementSeed;
        private final int target;
        private final SearchWorkMeter work;
        private final boolean capitalDiameterReserved;
        private final Geometry.Bounds fixedRoadBounds;
        /**
         * Row-major bit matrix: option i's row has conflictWordsPerOption longs, and bit j in it
         * is set when options i and j cannot both be chosen.
         */
        private final long[] optionConflicts;
        private final ExactOption[] optionsByOrdinal;
        private final int conflictWordsPerOption;
        private final long conflictRetainedBytes;
        private final long optionRetainedBytes;
        private final int groupCount;
        private final int districtCount;
        private final int maximumOptionsPerAsset;
        private final long constructionPeakBytes;

        /**
         * Plots are sorted by id before options are built so option order and seeds do not depend
         * on input order. Assets with no viable option are dropped.
         */
        private ExactPlacementSearch(List<RuntimeBuildingAsset> catalog, List<Plot> plots,
                RoadGraph candidateGraph, RoadModels.RoadProfile roadProfile, SettlementRules rules,
                long settlementSeed, int target, boolean capitalDiameterReserved,
                long workAllowance) {
            this.rules = rules;
            this.settlementSeed = settlementSeed;
            this.target = target;
            this.work = new SearchWorkMeter(workAllowance);
            this.capitalDiameterReserved = capitalDiameterReserved;
            fixedRoadBounds = capitalDiameterReserved && !candidateGraph.cells().isEmpty()
                    ? RoadNetworkPlanner.publicRoadBounds(candidateGraph, roadProfile) : null;
            MemoryPreflight memory = new MemoryPreflight(MAXIMUM_EXACT_MEMORY_BYTES);
            memory.reserveRetained(optionConstructionBaseBytes(catalog.size(), plots.size()));
            List<Plot> sortedPlots = new ArrayList<>(plots);
            sortedPlots.sort(Comparator.comparing(Plot::id));
            List<AssetOptions> options = new ArrayList<>(catalog.size());
            for (RuntimeBuildingAsset asset : catalog) {
                List<ExactOption> assetOptions = options(asset, sortedPlots, candidateGraph,
                        roadProfile, capitalDiameterReserved, fixedRoadBounds, settlementSeed,
                        work, memory);
                if (!assetOptions.isEmpty()) {
                    // Fixed estimate for each AssetOptions object kept.
                    memory.reserveRetained(192L);
                    options.add(new AssetOptions(asset, assetOptions));
                }
            }
            optionRetainedBytes = memory.reserved();
            // Ordinals are assigned here in catalog order, before the asset list is re-sorted, so
            // each asset's ordinals stay one contiguous range whatever order assets are later
            // visited in.
            ConflictIndex conflictIndex = buildConflictIndex(options, work,
                    optionRetainedBytes, memory.peak());
            // Search order puts assets with smaller footprints, then fewer options, then lower id
            // first; placeIntegrated reads its own tie-breaks from this list.
            options.sort(Comparator.comparingInt(AssetOptions::maximumOccupiedCells)
                    .thenComparingInt(entry -> entry.options().size())
                    .thenComparing(entry -> entry.asset().id()));
            assets = List.copyOf(options);
            optionConflicts = conflictIndex.conflicts();
            optionsByOrdinal = conflictIndex.optionsByOrdinal();
            conflictWordsPerOption = conflictIndex.wordsPerOption();
            conflictRetainedBytes = conflictIndex.memory().retainedBytes();
            // Retained estimate is the option objects, the conflict data and one optionsByOrdinal
            // reference array costed at 24 bytes per slot; this fails before the search when the
            // total is over budget.
            long optionsAndConflicts = safeAdd(optionRetainedBytes,
                    safeAdd(conflictRetainedBytes, alignedArrayBytes(
                            safeMultiply(optionsByOrdinal.length, 24L))));
            requireMemoryPeak(optionsAndConflicts, MAXIMUM_EXACT_MEMORY_BYTES);
            groupCount = assignGroupOrdinals(assets);
            districtCount = assignDistrictOrdinals(assets, optionsByOrdinal.length);
            maximumOptionsPerAsset = assets.stream()
                    .mapToInt(entry -> entry.options().size()).max().orElse(0);
            constructionPeakBytes = Math.max(optionsAndConflicts, Math.max(memory.peak(),
                    conflictIndex.wholeLivePeakBytes()));
        }

        private static ConflictIndex buildConflictIndex(List<AssetOptions> options,
                SearchWorkMeter work, long liveBytes, long highWatermark) {
            int count = options.stream().mapToInt(entry -> entry.options().size()).sum();
            // One bit per option in each row, rounded up to whole longs; 130 options need (130 +
            // 63) / 64 = 3 words.
            int words = Math.toIntExact((count + 63L) / 64L);
            ConflictMemoryEstimate estimate = conflictMemoryEstimate(count, words);
            long conflictPeak = safeAdd(liveBytes, estimate.stageBytes());
            // The largest of the earlier peak and the live data plus this stage's estimate must
            // fit before the matrix is allocated.
            requireMemoryPeak(Math.max(highWatermark, conflictPeak), MAXIMUM_EXACT_MEMORY_BYTES);
            long[] conflicts = new long[Math.toIntExact(Math.multiplyExact((long) count, words))];
            ExactOption[] byOrdinal = new ExactOption[count];
            List<ExactOption> ordered = new ArrayList<>(count);
            int ordinal = 0;
            // Ordinals follow the options list order, asset by asset, which makes each asset's
            // range contiguous.
            for (AssetOptions assetOptions : options) {
                for (ExactOption option : assetOptions.options()) {
                    option.assignOrdinal(ordinal++);
                    byOrdinal[option.ordinal()] = option;
                    ordered.add(option);
                }
            }
            ordered.sort(Comparator.comparing((ExactOption option) -> option.plot().cell())
                    .thenComparingInt(ExactOption::ordinal));
            // First pass: options anchored on the same cell always conflict, so each group of
            // equal cells gets all its cross-asset pairs recorded.
            for (int start = 0; start < ordered.size();) {
                int end = start + 1;
                GridPos cell = ordered.get(start).plot().cell();
                while (end < ordered.size() && ordered.get(end).plot().cell().equals(cell)) end++;
                for (int first = start; first < end; first++) {
                    ExactOption firstOption = ordered.get(first);
                    for (int second = first + 1; second < end; second++) {
                        ExactOption secondOption = ordered.get(second);
                        if (firstOption.asset() != secondOption.asset()) {
                            work.examine();
                            recordConflict(conflicts, words, firstOption, secondOption);
                        }
                    }
                }
                start = end;
            }
            // Second pass: options on the same plot id conflict; pairs on one cell are skipped
            // because the first pass recorded them.
            ordered.sort(Comparator.comparing((ExactOption option) -> option.plot().id())
                    .thenComparingInt(ExactOption::ordinal));
            for (int start = 0; start < ordered.size();) {
                int end = start + 1;
                String plotId = ordered.get(start).plot().id();
                while (end < ordered.size() && ordered.get(end).plot().id().equals(plotId)) end++;
                for (int first = start; first < end; first++) {
                    ExactOption firstOption = ordered.get(first);
                    for (int second = first + 1; second < end; second++) {
                        ExactOption secondOption = ordered.get(second);
                        if (firstOption.asset() != secondOption.asset()
                                && !exactAnchorCellsConflictForTest(firstOption.plot(), secondOption.plot())) {
                            work.examine();
                            recordConflict(conflicts, words, firstOption, secondOption);
                        }
                    }
                }
                start = end;
            }
            // Sweep over options sorted by interaction frame: once a later option starts past the
            // current frame's maximum X, no further option can overlap it.
            ordered.sort(Comparator.comparingInt(ExactOption::interactionMinimumX)
                    .thenComparingInt(ExactOption::interactionMinimumZ)
                    .thenComparingInt(ExactOption::ordinal));
            // Third pass: each pair that passes the interaction frame overlap test and was not
            // covered by the earlier passes gets the full optionsConflict test.
            for (int left = 0; left < ordered.size(); left++) {
                ExactOption first = ordered.get(left);
                for (int right = left + 1; right < ordered.size(); right++) {
                    ExactOption second = ordered.get(right);
                    work.examine();
                    // Later entries start even further right in X, so none of them can reach this
                    // frame; the work unit is counted before the break.
                    if (second.interactionMinimumX() > first.interactionMaximumX()) break;
                    // Same-asset pairs are skipped because choosing an asset removes all its other
                    // options anyway; frames that miss each other in Z cannot conflict.
                    if (first.asset() == second.asset()
                            || first.plot().id().equals(second.plot().id())
                            || exactAnchorCellsConflictForTest(first.plot(), second.plot())
                            || second.interactionMinimumZ() > first.interactionMaximumZ()
                            || first.interactionMinimumZ() > second.interactionMaximumZ()) continue;
                    if (optionsConflict(first, second, work)) {
                        recordConflict(conflicts, words, first, second);
                    }
                }
            }
            return new ConflictIndex(conflicts, byOrdinal, words, estimate,
                    Math.max(highWatermark, conflictPeak));
        }

        /**
         * Sets both directions so that any option's row lists every option that conflicts with it.
         */
        private static void recordConflict(long[] conflicts,
                int words, ExactOption first, ExactOption second) {
            setConflict(conflicts, words, first, second);
            setConflict(conflicts, words, second, first);
        }

        /**
         * Row first.ordinal, word second.ordinal / 64, bit second.ordinal mod 64. With 2 words per
         * row, ordinals 3 and 70 set bit 6 of conflicts[3 * 2 + 1].
         */
        private static void setConflict(long[] conflicts, int words,
                ExactOption first, ExactOption second) {
            int index = Math.addExact(Math.multiplyExact(first.ordinal(), words),
                    second.ordinal() >>> 6);
            conflicts[index] |= 1L << (second.ordinal() & 63);
        }

        /**
         * Retained bytes are the conflict matrix plus one 8-byte slot per option; stage bytes add
         * three references per option for the sorted working list during construction.
         */
        private static ConflictMemoryEstimate conflictMemoryEstimate(int optionCount,
                int wordsPerOption) {
            long conflictArray = alignedArrayBytes(Math.multiplyExact(
                    Math.multiplyExact((long) optionCount, wordsPerOption), Long.BYTES));
            long ordinalArray = alignedArrayBytes(
                    Math.multiplyExact((long) optionCount, Long.BYTES));
            long sortReference = alignedArrayBytes(
                    Math.multiplyExact(Math.multiplyExact(optionCount, 3L), Long.BYTES));
            return new ConflictMemoryEstimate(Math.addExact(conflictArray, ordinalArray),
                    Math.addExact(Math.addExact(conflictArray, ordinalArray), sortReference));
        }

        /**
         * Adds a 24-byte header and rounds up to a multiple of 8, so a 10-byte payload costs 40; a
         * negative payload counts as Long.MAX_VALUE.
         */
        private static long alignedArrayBytes(long payloadBytes) {
            if (payloadBytes < 0L) return Long.MAX_VALUE;
            long unpadded = safeAdd(safeAdd(payloadBytes, 24L), 7L);
            return safeMultiply(unpadded / 8L, 8L);
        }

        /**
         * Saturates at Long.MAX_VALUE, and any negative operand also yields Long.MAX_VALUE, so a
         * bad estimate always fails the budget check instead of wrapping.
         */
        private static long safeAdd(long left, long right) {
            return left >= 0L && right >= 0L && left <= Long.MAX_VALUE - right
                    ? left + right : Long.MAX_VALUE;
        }

        /**
         * Saturating product; zero short-circuits to zero before the division test.
         */
        private static long safeMultiply(long left, long right) {
            if (left < 0L || right < 0L) return Long.MAX_VALUE;
            if (left == 0L || right == 0L) return 0L;
            return left > Long.MAX_VALUE / right ? Long.MAX_VALUE : left * right;
        }

        /**
         * Negative inputs are argument errors; an estimate over the allowance throws the memory
         * blocker that select lets escape.
         */
        private static void requireMemoryPeak(long estimatedPeakBytes, long allowanceBytes) {
            if (estimatedPeakBytes < 0L || allowanceBytes < 0L) {
                throw new IllegalArgumentException("exact-search memory values must be non-negative");
            }
            if (estimatedPeakBytes > allowanceBytes) {
                throw new BuildingSelector.ExactSearchMemoryBlocker(estimatedPeakBytes, allowanceBytes);
            }
        }

        /**
         * Estimates SearchArena's arrays plus fixed per-frame and result overhead, using
         * saturating arithmetic so large dimensions give Long.MAX_VALUE rather than overflow.
         */
        private static long searchArenaMemoryBytes(int target, int conflictWordsPerOption,
                int assetCount, int maximumOptionsPerAsset, int groupCount, int districtCount) {
            if (target < 0 || conflictWordsPerOption < 0 || assetCount < 0
                    || maximumOptionsPerAsset < 0 || groupCount < 0 || districtCount < 0) {
                throw new IllegalArgumentException("negative exact-search arena dimension");
            }
            long trailCapacity = searchTrailEntries(target, conflictWordsPerOption, assetCount);
            long availabilitySlots = safeMultiply(safeAdd(target, 1L), assetCount);
            long optionSlots = safeMultiply(target, maximumOptionsPerAsset);
            // One term per SearchArena array, followed by per-frame and result overhead.
            long bytes = 128L;
            // The first two terms are the decided and priorityAssets flags, one byte per asset.
            bytes = safeAdd(bytes, alignedArrayBytes(assetCount));
            bytes = safeAdd(bytes, alignedArrayBytes(assetCount));
            bytes = safeAdd(bytes, alignedArrayBytes(safeMultiply(target, 8L)));
            bytes = safeAdd(bytes, alignedArrayBytes(safeMultiply(target, 4L)));
            bytes = safeAdd(bytes, alignedArrayBytes(safeMultiply(conflictWordsPerOption, 8L)));
            // Trail indexes and saved words, sized by searchTrailEntries.
            bytes = safeAdd(bytes, alignedArrayBytes(safeMultiply(trailCapacity, 4L)));
            bytes = safeAdd(bytes, alignedArrayBytes(safeMultiply(trailCapacity, 8L)));
            // geometricallyAvailable: one byte per asset for each depth from 0 to target.
            bytes = safeAdd(bytes, alignedArrayBytes(availabilitySlots));
            bytes = safeAdd(bytes, alignedArrayBytes(safeMultiply(optionSlots, 8L)));
            bytes = safeAdd(bytes, alignedArrayBytes(safeMultiply(optionSlots, 4L)));
            bytes = safeAdd(bytes, alignedArrayBytes(safeMultiply(BUILDING_CATEGORY_COUNT, 4L)));
            bytes = safeAdd(bytes, alignedArrayBytes(safeMultiply(groupCount, 4L)));
            bytes = safeAdd(bytes, alignedArrayBytes(safeMultiply(districtCount, 4L)));
            bytes = safeAdd(bytes, alignedArrayBytes(safeMultiply(districtCount, 4L)));
            // 256 bytes for each of assetCount + target + 1 units, covering the recursion; its
            // nesting grows by one with each asset decision.
            bytes = safeAdd(bytes, safeMultiply(safeAdd(safeAdd(assetCount, target), 1L), 256L));
            // Final overhead for building, sorting and copying the result list of target
            // placements.
            return safeAdd(bytes, safeAdd(256L,
                    alignedArrayBytes(safeMultiply(safeMultiply(target, 3L), 8L))));
        }

        /**
         * Each include can change each conflict word at most once, giving target * words entries.
         * The excess assets that can be excluded have disjoint contiguous ordinal ranges, which
         * together touch at most words + excess - 1 words. With target 3, 4 words and 5 assets: 12
         * + 5 = 17.
         */
        private static long searchTrailEntries(int target, int conflictWordsPerOption,
                int assetCount) {
            // The arena assumes at least target assets; solve returns early before this when there
            // are fewer.
            if (target < 0 || conflictWordsPerOption < 0 || assetCount < target) {
                throw new IllegalArgumentException("invalid exact-search trail dimension");
            }
            long entries = safeMultiply(target, conflictWordsPerOption);
            int excess = assetCount - target;
            if (excess == 0 || conflictWordsPerOption == 0) return entries;
            long partialWordEntries = safeAdd(
                    conflictWordsPerOption, excess - 1L);
            return safeAdd(entries, partialWordEntries);
        }

        /**
         * Same plot, same cell, touching property, access overlapping the other property, or an
         * edge clearance conflict; && binds tighter than ||, so mayConflict only guards the
         * detailed clearance call.
         */
        private static boolean optionsConflict(ExactOption first, ExactOption second,
                SearchWorkMeter work) {
            return first.plot().id().equals(second.plot().id())
                    || exactAnchorCellsConflictForTest(first.plot(), second.plot())
                    || horizontalIntersects(first.propertyBounds(), second.propertyBounds())
                    || RoadNetworkPlanner.accessIntersectsProperty(
                            first.accessRectangles(), second.propertyBounds())
                    || RoadNetworkPlanner.accessIntersectsProperty(
                            second.accessRectangles(), first.propertyBounds())
                    || PropertyEdgeClearance.mayConflict(
                            first.propertyBounds(), second.propertyBounds())
                    && PropertyEdgeClearance.conflicts(first.asset().asset(),
                            first.targetOriginX(), first.targetOriginZ(),
                            first.placement().rotation(), first.placement().mirror(),
                            second.asset().asset(), second.targetOriginX(), second.targetOriginZ(),
                            second.placement().rotation(), second.placement().mirror(), work);
        }

        private List<BuildingPlacement> solve() {
            // With fewer assets than the target no selection exists, since each asset is used at
            // most once.
            if (assets.size() < target) return List.of();
            long arenaBytes = searchArenaMemoryBytes(target, conflictWordsPerOption,
                    assets.size(), maximumOptionsPerAsset, groupCount, districtCount);
            long exactPeak = safeAdd(optionRetainedBytes,
                    safeAdd(conflictRetainedBytes, arenaBytes));
            // Construction peak and search peak are both checked before the arena is allocated.
            requireMemoryPeak(Math.max(constructionPeakBytes, exactPeak),
                    MAXIMUM_EXACT_MEMORY_BYTES);
            SearchArena arena = new SearchArena(target, conflictWordsPerOption, assets.size(),
                    maximumOptionsPerAsset, groupCount, districtCount);
            // Every priority asset must appear in a complete city selection; requiredPriorityCount
            // is compared against in the pruning checks.
            for (int index = 0; index < assets.size(); index++) {
                if (assets.get(index).asset().catalogPolicy().priority() > 0) {
                    arena.priorityAssets[index] = true;
                    arena.requiredPriorityCount++;
                }
            }
            // District caps split the target evenly, earlier sorted districts getting the
            // remainder: target 10 over 3 districts gives 4, 3, 3.
            for (int index = 0; index < districtCount; index++) {
                arena.districtCaps[index] = target / districtCount
                        + (index < target % districtCount ? 1 : 0);
            }
            // Every option starts live by setting its bit in the domain bitset.
            for (AssetOptions entry : assets) {
                for (int ordinal = entry.minimumOrdinal();
                        ordinal < entry.maximumOrdinalExclusive(); ordinal++) {
                    arena.liveOptions[ordinal >>> 6] |= 1L << (ordinal & 63);
                }
            }
            // With reserved road bounds the envelope starts at those bounds; without them no
            // envelope exists until the first option is chosen.
            boolean reserved = fixedRoadBounds != null;
            if (!placeIntegrated(arena, 0, 0, reserved, reserved ? fixedRoadBounds.min().x() : 0,
                    reserved ? fixedRoadBounds.min().z() : 0, reserved ? fixedRoadBounds.max().x() : 0,
                    reserved ? fixedRoadBounds.max().z() : 0)) return List.of();
            ArrayList<BuildingPlacement> selected = new ArrayList<>(target);
            // On success the accepted array holds one option per depth from 0 to target - 1; the
            // output is sorted by plot id.
            for (int index = 0; index < target; index++) selected.add(arena.accepted[index].placement());
            selected.sort(Comparator.comparing(placement -> placement.plot().id()));
            return List.copyOf(selected);
        }

        /**
         * Depth is the number of assets included so far and trailTop the current top of the undo
         * trail. The envelope arguments are the box of what is placed (and reserved) so far,
         * meaningful only when diameterPresent is set. Returns true with arena.accepted filled, or
         * false with the arena restored to how it was at entry.
         */
        private boolean placeIntegrated(
                SearchArena arena, int depth, int trailTop, boolean diameterPresent, int minimumX,
                int minimumZ, int maximumX, int maximumZ) {
            // Every search frame counts against the work budget.
            work.examine();
            // At full depth only the composition rules remain, as geometry was enforced while
            // choosing.
            if (depth == target) return compositionSatisfied(arena, depth);
            if (!remainingCanComplete(arena, depth)) return false;
            // Branch on the undecided asset with the fewest live options; ties prefer the larger
            // occupied footprint, then the lower asset id.
            int branchAsset = -1;
            int branchOptionCount = Integer.MAX_VALUE;
            // Row in geometricallyAvailable for this depth, cleared before availability is
            // recorded.
            int decisionRow = Math.multiplyExact(depth, assets.size());
            Arrays.fill(arena.geometricallyAvailable, decisionRow,
                    decisionRow + assets.size(), (byte) 0);
            int branchCandidateAssets = 0;
            for (int assetIndex = 0; assetIndex < assets.size(); assetIndex++) {
                if (arena.decided[assetIndex]) continue;
                AssetOptions entry = assets.get(assetIndex);
                int liveCount = 0;
                // An asset that its category or group cap blocks counts as having no live options,
                // so it cannot be branched on for inclusion.
                if (canInclude(assetIndex, arena)) {
                    int firstWord = entry.minimumOrdinal() >>> 6;
                    int lastWord = (entry.maximumOrdinalExclusive() - 1) >>> 6;
                    for (int word = firstWord; word <= lastWord; word++) {
                        // Charge each scanned word, not only the set bits.
                        work.examine();
                        liveCount = Math.addExact(liveCount, Long.bitCount(arena.liveOptions[word]
                                & ordinalRangeMask(word, entry.minimumOrdinal(),
                                entry.maximumOrdinalExclusive())));
                        // Once this asset has more live options than the current best it cannot be
                        // chosen, so counting stops; the partial count is still nonzero, which is
                        // all availability needs.
                        if (liveCount > branchOptionCount) break;
                    }
                }
                arena.geometricallyAvailable[decisionRow + assetIndex] =
                        (byte) (liveCount == 0 ? 0 : 1);
                if (liveCount != 0) branchCandidateAssets++;
                // Fewest live options first; ties prefer the larger occupied footprint, then the
                // lower asset id.
                if (branchAsset < 0 || liveCount < branchOptionCount
                        || liveCount == branchOptionCount
                        && entry.maximumOccupiedCells()
                        > assets.get(branchAsset).maximumOccupiedCells()
                        || liveCount == branchOptionCount
                        && entry.maximumOccupiedCells()
                        == assets.get(branchAsset).maximumOccupiedCells()
                        && entry.asset().id().compareTo(assets.get(branchAsset).asset().id()) < 0) {
                    branchAsset = assetIndex;
                    branchOptionCount = liveCount;
                }
            }
            // Records the first time the search reaches a new depth and how many assets were
            // includable there, for the work blocker's report.
            work.progress(depth, branchCandidateAssets);
            // No undecided asset is left, so the target cannot be reached on this path.
            if (branchAsset < 0) return false;
            if (!geometricallyCanComplete(arena, depth, decisionRow)) return false;
            AssetOptions entry = assets.get(branchAsset);
            arena.decided[branchAsset] = true;
            // Assets other than the branch asset that still have live options, which is what
            // remains if this one is included.
            int remainingAfterInclude = branchCandidateAssets
                    - (branchOptionCount == 0 ? 0 : 1);
            boolean mustInclude = mustIncludeForTarget(depth, target, remainingAfterInclude);
            int decidedCount = 0;
            for (boolean decided : arena.decided) {
                if (decided) decidedCount++;
            }
            // Assets excluded so far on this path: decided ones minus this branch asset minus
            // those included. At most assets.size() - target can be excluded; with 8 assets and
            // target 5 that is 3.
            int requiredExcluded = decidedCount - 1 - depth;
            int maximumExclusions = assets.size() - target;
            boolean tryExclude = !mustInclude && requiredExcluded < maximumExclusions;
            // Exclusion is tried before inclusion whenever it is allowed.
            boolean excludeFirst = tryExclude;
            if (excludeFirst) {
                // Excluding clears the asset's whole ordinal range and recurses at the same depth
                // with the same envelope.
                int mark = excludeAssetDomain(entry, arena, trailTop);
                if (remainingCanComplete(arena, depth) && placeIntegrated(
                        arena, depth, mark, diameterPresent, minimumX, minimumZ, maximumX, maximumZ)) {
                    return true;
                }
                restoreDomains(arena, trailTop, mark);
            }
            // Options are collected after any exclude branch has restored the domains, so they
            // reflect the state at entry.
            int optionCount = collectCompactOptions(entry, arena, depth,
                    remainingAfterInclude, diameterPresent, minimumX, minimumZ, maximumX, maximumZ);
            // canInclude is rechecked because the exclude branch ran in between.
            if (optionCount != 0 && canInclude(branchAsset, arena)) {
                add(branchAsset, arena);
                arena.selectedAssetIndexes[depth] = branchAsset;
                int optionBase = Math.multiplyExact(depth, maximumOptionsPerAsset);
                for (int optionIndex = 0; optionIndex < optionCount; optionIndex++) {
                    ExactOption option = arena.optionScratch[optionBase + optionIndex];
                    arena.accepted[depth] = option;
                    int district = option.districtOrdinal();
                    // District use is raised before propagation so the district-full filter in
                    // propagateDomains sees this option.
                    if (district >= 0) arena.districtUses[district]++;
                    Geometry.Bounds bounds = option.protectedBounds();
                    // Without an existing envelope the option's own protected bounds start it;
                    // otherwise the envelope grows to include them.
                    int nextMinimumX = diameterPresent ? Math.min(minimumX, bounds.min().x()) : bounds.min().x();
                    int nextMinimumZ = diameterPresent ? Math.min(minimumZ, bounds.min().z()) : bounds.min().z();
                    int nextMaximumX = diameterPresent ? Math.max(maximumX, bounds.max().x()) : bounds.max().x();
                    int nextMaximumZ = diameterPresent ? Math.max(maximumZ, bounds.max().z()) : bounds.max().z();
                    // Removes conflicting options, the asset's other options and options that
                    // would break the diameter or a full district.
                    int childMark = propagateDomains(option, entry, arena, trailTop,
                            nextMinimumX, nextMinimumZ, nextMaximumX, nextMaximumZ);
                    if (placeIntegrated(arena, depth + 1, childMark, true, nextMinimumX,
                            nextMinimumZ, nextMaximumX, nextMaximumZ)) {
                        return true;
                    }
                    // Undo this option's propagation and district use before trying the next one.
                    restoreDomains(arena, trailTop, childMark);
                    if (district >= 0) arena.districtUses[district]--;
                    arena.accepted[depth] = null;
                }
                // Clears the scratch row so option references do not outlive this frame.
                for (int optionIndex = 0; optionIndex < optionCount; optionIndex++) {
                    arena.optionScratch[optionBase + optionIndex] = null;
                }
                arena.selectedAssetIndexes[depth] = 0;
                remove(branchAsset, arena);
            }
            if (tryExclude && !excludeFirst) {
                int mark = excludeAssetDomain(entry, arena, trailTop);
                if (remainingCanComplete(arena, depth) && placeIntegrated(
                        arena, depth, mark, diameterPresent, minimumX, minimumZ, maximumX, maximumZ)) {
                    return true;
                }
                restoreDomains(arena, trailTop, mark);
            }
            // The asset becomes undecided again so ancestors can try other branches with it.
            arena.decided[branchAsset] = false;
            return false;
        }

        /**
         * Clears the asset's ordinal range from the live bitset, pushing each changed word and its
         * old value on the trail; returns the new trail top.
         */
        private int excludeAssetDomain(AssetOptions asset, SearchArena arena,
                int trailTop) {
            int firstWord = asset.minimumOrdinal() >>> 6;
            int lastWord = (asset.maximumOrdinalExclusive() - 1) >>> 6;
            for (int word = firstWord; word <= lastWord; word++) {
                work.examine();
                long before = arena.liveOptions[word];
                long after = before & ~ordinalRangeMask(word, asset.minimumOrdinal(),
                        asset.maximumOrdinalExclusive());
                if (after == before) continue;
                work.examine();
                if (trailTop >= arena.changedWordIndexes.length) {
                    // Exceeding the trail capacity is an invariant violation.
                    throw new AssertionError("exact-search domain trail overflow");
                }
                arena.changedWordIndexes[trailTop] = word;
                arena.changedWordValues[trailTop] = before;
                trailTop++;
                arena.liveOptions[word] = after;
            }
            return trailTop;
        }

        /**
         * Restores saved words from the upper bound back down to the lower bound, newest first, so
         * a word changed twice ends at its oldest saved value.
         */
        private static void restoreDomains(
                SearchArena arena, int mark, int trailTop) {
            for (int index = trailTop - 1; index >= mark; index--) {
                arena.liveOptions[arena.changedWordIndexes[index]] =
                        arena.changedWordValues[index];
            }
        }

        /**
         * Copies the asset's live options into this depth's scratch row in ordinal order, scores
         * and filters them near the end of the search, then insertion-sorts them by score and
         * compactness; returns how many remain.
         */
        private int collectCompactOptions(AssetOptions asset, SearchArena arena,
                int depth, int remainingFeasibleAssetsAfterInclude,
                boolean diameterPresent, int minimumX, int minimumZ, int maximumX, int maximumZ) {
            int optionBase = Math.multiplyExact(depth, maximumOptionsPerAsset);
            int optionCount = 0;
            int firstWord = asset.minimumOrdinal() >>> 6;
            int lastWord = (asset.maximumOrdinalExclusive() - 1) >>> 6;
            for (int word = firstWord; word <= lastWord; word++) {
                long bits = arena.liveOptions[word] & ordinalRangeMask(
                        word, asset.minimumOrdinal(), asset.maximumOrdinalExclusive());
                while (bits != 0L) {
                    int ordinal = (word << 6) + Long.numberOfTrailingZeros(bits);
                    arena.optionScratch[optionBase + optionCount++] = optionsByOrdinal[ordinal];
                    bits &= bits - 1L;
                }
            }
            // Conflict scoring only runs for the last six decisions; earlier decisions order
            // options by compactness alone.
            boolean scoreAssociatively = target - depth <= 6;
            // Options that leave more remaining assets without any non-conflicting alternative than
            // the target can spare are dropped.
            int maximumConflictDominated = remainingFeasibleAssetsAfterInclude - (target - depth - 1);
            // maximumConflictDominated is the number of includable assets left over beyond what
            // the target still needs; an option that leaves more assets with no compatible live
            // option than that is dropped.
            int compactCount = 0;
            int assetOptionBase = Math.multiplyExact(depth, assets.size());
            // Multiplier one larger than the option count, so the overlap term, which cannot reach
            // it, never outweighs one dominated asset.
            int totalOptions = Math.addExact(optionsByOrdinal.length, 1);
            for (int optionIndex = 0; optionIndex < optionCount; optionIndex++) {
                ExactOption option = arena.optionScratch[optionBase + optionIndex];
                int score = 0;
                if (scoreAssociatively) {
                    int optionWordBase = Math.multiplyExact(option.ordinal(), conflictWordsPerOption);
                    int overlap = 0;
                    int conflictDominated = 0;
                    for (int otherIndex = 0; otherIndex < assets.size(); otherIndex++) {
                        if (arena.decided[otherIndex] || arena.geometricallyAvailable[
                                assetOptionBase + otherIndex] == 0) continue;
                        AssetOptions other = assets.get(otherIndex);
                        int firstOtherWord = other.minimumOrdinal() >>> 6;
                        int lastOtherWord = (other.maximumOrdinalExclusive() - 1) >>> 6;
                        boolean hasNonconflictingAlternative = false;
                        for (int conflictWord = firstOtherWord; conflictWord <= lastOtherWord; conflictWord++) {
                            work.examine();
                            long live = arena.liveOptions[conflictWord] & ordinalRangeMask(
                                    conflictWord, other.minimumOrdinal(), other.maximumOrdinalExclusive());
                            long conflict = optionConflicts[
                                    optionWordBase + conflictWord];
                            overlap = Math.addExact(overlap, Long.bitCount(live & conflict));
                            if ((live & ~conflict) != 0L) hasNonconflictingAlternative = true;
                        }
                        // Stops scanning other assets as soon as the option is known to be
                        // dropped.
                        if (!hasNonconflictingAlternative
                                && ++conflictDominated > maximumConflictDominated) break;
                    }
                    if (conflictDominated > maximumConflictDominated) continue;
                    // With 101 as the multiplier, one dominated asset plus 5 overlaps scores 106,
                    // which ranks after zero dominated with 100 overlaps.
                    score = Math.toIntExact((long) conflictDominated * totalOptions + overlap);
                }
                arena.optionScratch[optionBase + compactCount] = option;
                arena.optionScoreScratch[optionBase + compactCount] = score;
                compactCount++;
            }
            for (int index = compactCount; index < optionCount; index++) {
                // Clear the entries dropped by the compaction.
                arena.optionScratch[optionBase + index] = null;
            }
            optionCount = compactCount;
            // Current envelope size, subtracted in compareCompactness; zero when no envelope
            // exists.
            long envelopeArea = diameterPresent ? horizontalArea(minimumX, minimumZ,
                    maximumX, maximumZ) : 0L;
            int envelopeSide = diameterPresent ? horizontalMaximumSide(
                    minimumX, minimumZ, maximumX, maximumZ) : 0;
            // Insertion sort: it moves an entry only past strictly greater ones, so equal options
            // keep their ordinal order.
            for (int optionIndex = 1; optionIndex < optionCount; optionIndex++) {
                ExactOption option = arena.optionScratch[optionBase + optionIndex];
                int score = arena.optionScoreScratch[optionBase + optionIndex];
                int sortedIndex = optionIndex;
                while (sortedIndex > 0 && compareEndgameOptionOrder(option, score,
                        arena.optionScratch[optionBase + sortedIndex - 1],
                        arena.optionScoreScratch[optionBase + sortedIndex - 1],
                        diameterPresent, minimumX, minimumZ, maximumX, maximumZ,
                        envelopeSide, envelopeArea) < 0) {
                    arena.optionScratch[optionBase + sortedIndex] =
                            arena.optionScratch[optionBase + sortedIndex - 1];
                    arena.optionScoreScratch[optionBase + sortedIndex] =
                            arena.optionScoreScratch[optionBase + sortedIndex - 1];
                    sortedIndex--;
                }
                arena.optionScratch[optionBase + sortedIndex] = option;
                arena.optionScoreScratch[optionBase + sortedIndex] = score;
            }
            return optionCount;
        }

        /**
         * Lower score first; equal scores, including the all-zero scores of early decisions, fall
         * back to compactness.
         */
        private static int compareEndgameOptionOrder(ExactOption first, int firstScore,
                ExactOption second, int secondScore, boolean diameterPresent, int minimumX,
                int minimumZ, int maximumX, int maximumZ, int envelopeSide, long envelopeArea) {
            int result = Integer.compare(firstScore, secondScore);
            return result != 0 ? result : compareCompactness(first, second, diameterPresent,
                    minimumX, minimumZ, maximumX, maximumZ, envelopeSide, envelopeArea);
        }

        /**
         * Prefers the option whose addition grows the envelope's longest side least, then its area
         * least; subtracting the same envelope values on both sides leaves the order unchanged.
         */
        private static int compareCompactness(ExactOption first, ExactOption second,
                boolean diameterPresent, int minimumX, int minimumZ,
                int maximumX, int maximumZ, int envelopeSide, long envelopeArea) {
            int result = Integer.compare(
                    horizontalMaximumSideWith(diameterPresent, minimumX, minimumZ,
                            maximumX, maximumZ, first.protectedBounds()) - envelopeSide,
                    horizontalMaximumSideWith(diameterPresent, minimumX, minimumZ,
                            maximumX, maximumZ, second.protectedBounds()) - envelopeSide);
            if (result != 0) return result;
            return Long.compare(
                    horizontalAreaWith(diameterPresent, minimumX, minimumZ,
                            maximumX, maximumZ, first.protectedBounds()) - envelopeArea,
                    horizontalAreaWith(diameterPresent, minimumX, minimumZ,
                            maximumX, maximumZ, second.protectedBounds()) - envelopeArea);
        }

        /**
         * Inclusion is forced when even including every remaining available asset would leave the
         * count short. For example chosen 3, target 6, available 2: 3 + 2 < 6.
         */
        static boolean mustIncludeForTarget(int chosen, int target, int available) {
            if (chosen < 0 || target < 0 || available < 0) {
                throw new IllegalArgumentException("negative exact-search cardinality");
            }
            // Excluding every compatible asset leaves at most chosen + available < target.
            return chosen + available < target;
        }

        /**
         * Like remainingCanComplete, but counts only undecided assets that still have live options
         * and also requires enough free district capacity to reach the target.
         */
        private boolean geometricallyCanComplete(SearchArena arena, int depth, int decisionRow) {
            // Starts from the included count and adds undecided assets that have live options in
            // this depth's row.
            int possible = depth;
            int commercial = arena.categoryCounts[BuildingCategory.COMMERCIAL.ordinal()];
            int residential = arena.categoryCounts[BuildingCategory.RESIDENTIAL_SMALL.ordinal()]
                    + arena.categoryCounts[BuildingCategory.RESIDENTIAL_LARGE.ordinal()];
            boolean hasTrader = arena.categoryCounts[BuildingCategory.TRADER.ordinal()] > 0;
            for (int index = 0; index < assets.size(); index++) {
                if (arena.decided[index] || arena.geometricallyAvailable[decisionRow + index] == 0) continue;
                possible++;
                BuildingCategory category = assets.get(index).asset().category();
                if (category == BuildingCategory.COMMERCIAL) commercial++;
                if (isResidential(category)) residential++;
                if (category == BuildingCategory.TRADER) hasTrader = true;
            }
            int districtCapacity = 0;
            for (int district = 0; district < districtCount; district++) {
                districtCapacity += Math.max(0, arena.districtCaps[district] - arena.districtUses[district]);
            }
            // The district check applies only when districts exist; their free capacity must cover
            // the remaining slots.
            if (possible < target || districtCount > 0 && depth + districtCapacity < target
                    || commercial < rules.minimumCommercial()
                    || residential < rules.minimumResidential()
                    || rules.requireTrader() && !hasTrader) return false;
            int selectedPriority = selectedPriorityCount(arena, depth);
            for (int index = 0; index < assets.size(); index++) {
                if (!arena.decided[index] && arena.geometricallyAvailable[decisionRow + index] != 0
                        && arena.priorityAssets[index]) selectedPriority++;
            }
            // Equality means every priority asset is either selected or still available.
            return selectedPriority == arena.requiredPriorityCount;
        }

        /**
         * Checks whether the selected and undecided assets together can still reach the target,
         * the category minimums, the trader rule and every priority asset.
         */
        private boolean remainingCanComplete(SearchArena arena, int depth) {
            // Optimistic bound: every undecided asset is counted as if it could be included,
            // regardless of caps or geometry.
            int remaining = 0, commercial = arena.categoryCounts[BuildingCategory.COMMERCIAL.ordinal()];
            int residential = arena.categoryCounts[BuildingCategory.RESIDENTIAL_SMALL.ordinal()]
                    + arena.categoryCounts[BuildingCategory.RESIDENTIAL_LARGE.ordinal()];
            boolean hasTrader = arena.categoryCounts[BuildingCategory.TRADER.ordinal()] > 0;
            for (int index = 0; index < assets.size(); index++) {
                if (arena.decided[index]) continue;
                remaining++;
                BuildingCategory category = assets.get(index).asset().category();
                if (category == BuildingCategory.COMMERCIAL) commercial++;
                if (isResidential(category)) residential++;
                if (category == BuildingCategory.TRADER) hasTrader = true;
            }
            if (depth + remaining < target || commercial < rules.minimumCommercial()
                    || residential < rules.minimumResidential()
                    || rules.requireTrader() && !hasTrader) return false;
            int selectedPriority = selectedPriorityCount(arena, depth);
            for (int index = 0; index < assets.size(); index++) {
                if (!arena.decided[index] && arena.priorityAssets[index]) selectedPriority++;
            }
            return selectedPriority == arena.requiredPriorityCount;
        }

        /**
         * Removes from the live domains every option that conflicts with the chosen option, belongs
         * to the chosen asset, would break the capital diameter or lies in a full district. Changed
         * words are recorded on the trail.
         */
        private int propagateDomains(
                ExactOption option, AssetOptions chosenAsset,
                SearchArena arena, int trailTop, int minimumX, int minimumZ,
                int maximumX, int maximumZ) {
            // Start of the chosen option's conflict row.
            int conflictBase = Math.multiplyExact(option.ordinal(), conflictWordsPerOption);
            for (int word = 0; word < conflictWordsPerOption; word++) {
                work.examine();
                long before = arena.liveOptions[word];
                long assetMask = ordinalRangeMask(word, chosenAsset.minimumOrdinal(),
                        chosenAsset.maximumOrdinalExclusive());
                // Drops options that conflict with the choice and all options of the chosen asset,
                // including the choice itself.
                long after = domainWordAfterChoice(before,
                        optionConflicts[conflictBase + word], assetMask);
                for (long bits = after; bits != 0L; bits &= bits - 1L) {
                    work.examine();
                    long bit = Long.lowestOneBit(bits);
                    int ordinal = (word << 6) + Long.numberOfTrailingZeros(bit);
                    ExactOption candidate = optionsByOrdinal[ordinal];
                    Geometry.Bounds bounds = candidate.protectedBounds();
                    int district = candidate.districtOrdinal();
                    // With a reserved capital, an option that would make the inclusive envelope
                    // wider or deeper than the diameter is removed; an option in a district
                    // already at its cap is removed too.
                    if (capitalDiameterReserved && (Math.max(maximumX, bounds.max().x())
                            - Math.min(minimumX, bounds.min().x()) + 1 > CAPITAL_ROLE_DIAMETER_BLOCKS
                            || Math.max(maximumZ, bounds.max().z()) - Math.min(minimumZ, bounds.min().z())
                            + 1 > CAPITAL_ROLE_DIAMETER_BLOCKS)
                            || district >= 0 && arena.districtUses[district]
                            >= arena.districtCaps[district]) after &= ~bit;
                }
                // Only changed words go on the trail, which keeps it within the capacity from
                // searchTrailEntries.
                if (after != before) {
                    work.examine();
                    if (trailTop >= arena.changedWordIndexes.length) {
                        throw new AssertionError("exact-search domain trail overflow");
                    }
                    arena.changedWordIndexes[trailTop] = word;
                    arena.changedWordValues[trailTop] = before;
                    trailTop++;
                    arena.liveOptions[word] = after;
                }
            }
            return trailTop;
        }

        /**
         * Mask of the ordinals in [minimumInclusive, maximumExclusive) that fall in this word.
         * Word 0 with [3, 10) gives bits 3 to 9; word 1 with [70, 200) gives bits 6 to 63. A full
         * top is handled separately because Java shifts by 64 mod 64, so 1L << 64 would be 1.
         */
        static long ordinalRangeMaskForTest(int word, int minimumInclusive,
                int maximumExclusive) {
            if (word < 0 || minimumInclusive < 0 || maximumExclusive < minimumInclusive) {
                throw new IllegalArgumentException("invalid exact-option ordinal range");
            }
            int wordFirst = word << 6;
            int bitMinimum = Math.max(minimumInclusive, wordFirst) - wordFirst;
            int bitMaximum = Math.min(maximumExclusive, wordFirst + 64) - wordFirst;
            if (bitMinimum >= bitMaximum) return 0L;
            long low = -1L << bitMinimum;
            long high = bitMaximum == 64 ? -1L : (1L << bitMaximum) - 1L;
            return low & high;
        }

        private static long ordinalRangeMask(int word, int minimumInclusive,
                int maximumExclusive) {
            return ordinalRangeMaskForTest(word, minimumInclusive, maximumExclusive);
        }

        /**
         * An option stays live only if it was live, does not conflict with the choice and is not
         * one of the chosen asset's options.
         */
        private static long domainWordAfterChoice(long liveWord, long selectedConflictMask,
                long assetRangeMask) {
            return liveWord & ~selectedConflictMask & ~assetRangeMask;
        }

        /** Checks a complete selection against the trader, category and priority rules. */
        private boolean compositionSatisfied(SearchArena arena, int depth) {
            // Exactly one trader when one is required and none otherwise.
            int traderCount = arena.categoryCounts[BuildingCategory.TRADER.ordinal()];
            if (rules.requireTrader() && traderCount != 1 || !rules.requireTrader() && traderCount != 0) {
                return false;
            }
            int commercial = arena.categoryCounts[BuildingCategory.COMMERCIAL.ordinal()];
            int residential = arena.categoryCounts[BuildingCategory.RESIDENTIAL_SMALL.ordinal()]
                    + arena.categoryCounts[BuildingCategory.RESIDENTIAL_LARGE.ordinal()];
            // Priority completeness is required only for cities.
            return commercial >= rules.minimumCommercial() && residential >= rules.minimumResidential()
                    && (rules.size() != SettlementSize.CITY
                    || selectedPriorityCount(arena, depth) == arena.requiredPriorityCount);
        }

        /**
         * Assigns each asset the rank of its city group among the distinct groups; returns one more
         * than the greatest ordinal assigned.
         */
        private static int assignGroupOrdinals(List<AssetOptions> assets) {
            // For each asset counts the distinct groups ordered before its own, giving dense
            // ranks; groups b, a, b, c map to 1, 0, 1, 2. An empty list returns 0. The nested
            // loops are quadratic and cubic in the asset count.
            int result = -1;
            for (AssetOptions entry : assets) {
                String group = entry.asset().cityGroup();
                int ordinal = 0;
                for (AssetOptions otherEntry : assets) {
                    String otherGroup = otherEntry.asset().cityGroup();
                    if (otherGroup.compareTo(group) >= 0) continue;
                    boolean first = true;
                    for (AssetOptions priorEntry : assets) {
                        if (priorEntry == otherEntry) break;
                        if (priorEntry.asset().cityGroup().equals(otherGroup)) {
                            first = false;
                            break;
                        }
                    }
                    if (first) ordinal++;
                }
                entry.assignGroupOrdinal(ordinal);
                result = Math.max(result, ordinal);
            }
            return result + 1;
        }

        /** Assigns sorted district ordinals to the options; returns the number of districts. */
        private static int assignDistrictOrdinals(List<AssetOptions> entries, int optionCount) {
            // Sized by the option count, which bounds the number of distinct districts.
            String[] discovered = new String[optionCount];
            int discoveredCount = 0;
            for (AssetOptions entry : entries) {
                for (ExactOption option : entry.options()) {
                    String district = option.districtId();
                    if (district == null) continue;
                    boolean known = false;
                    for (int index = 0; index < discoveredCount; index++) {
                        if (district.equals(discovered[index])) {
                            known = true;
                            break;
                        }
                    }
                    if (!known) discovered[discoveredCount++] = district;
                }
            }
            // Sorting gives ordinals in district id order, matching how initializeDistrictCaps
            // orders districts.
            Arrays.sort(discovered, 0, discoveredCount);
            for (AssetOptions entry : entries) {
                for (ExactOption option : entry.options()) {
                    String district = option.districtId();
                    // The ordinal is the district's index in the sorted array; options without a
                    // district get -1.
                    option.assignDistrictOrdinal(district == null ? -1
                            : Arrays.binarySearch(discovered, 0, discoveredCount, district));
                }
            }
            return discoveredCount;
        }

        /**
         * Unlike the greedy city rules, commercial assets here are capped only by
         * maximumBuildings.
         */
        private boolean canInclude(int assetIndex, SearchArena arena) {
            AssetOptions asset = assets.get(assetIndex);
            RuntimeBuildingAsset runtimeAsset = asset.asset();
            int cap = runtimeAsset.category() == BuildingCategory.COMMERCIAL
                    ? rules.maximumBuildings() : categoryCap(runtimeAsset.category(), rules);
            return arena.categoryCounts[runtimeAsset.category().ordinal()] < cap
                    && arena.groupCounts[asset.groupOrdinal()] < groupCap(runtimeAsset, rules);
        }

        /**
         * add and remove must be called in matching pairs around an include so the counts match
         * the selected assets.
         */
        private void add(int assetIndex, SearchArena arena) {
            AssetOptions asset = assets.get(assetIndex);
            arena.categoryCounts[asset.asset().category().ordinal()]++;
            arena.groupCounts[asset.groupOrdinal()]++;
        }

        private void remove(int assetIndex, SearchArena arena) {
            AssetOptions asset = assets.get(assetIndex);
            arena.categoryCounts[asset.asset().category().ordinal()]--;
            arena.groupCounts[asset.groupOrdinal()]--;
        }

        /**
         * Counts priority assets among the first depth selected indexes.
         */
        private static int selectedPriorityCount(SearchArena arena, int depth) {
            int selected = 0;
            for (int index = 0; index < depth; index++) {
                if (arena.priorityAssets[arena.selectedAssetIndexes[index]]) selected++;
            }
            return selected;
        }

        /**
         * Builds every site for one asset where the transformed primary connector faces the plot
         * frontage, the site resolves and, with a reserved capital, fits the diameter. Memory is
         * checked for the worst case before each site and reserved at its real size after; a site
         * that fails with an argument or state error is skipped.
         */
        private static List<ExactOption> options(RuntimeBuildingAsset asset,
                List<Plot> plots, RoadGraph graph, RoadModels.RoadProfile roadProfile,
                boolean capitalDiameterReserved, Geometry.Bounds fixedRoadBounds,
                long settlementSeed, SearchWorkMeter work, MemoryPreflight memory) {
            // Upper bound of candidates: every plot times every rotation, mirrored and not.
            long candidateCount = safeMultiply(plots.size(), safeMultiply(
                    ORDERED_ROTATIONS.length, 2L));
            long candidateReferences = safeAdd(128L, alignedArrayBytes(
                    safeMultiply(candidateCount, Long.BYTES)));
            // The full candidate list is charged before any option is built.
            memory.requireTransient(safeAdd(candidateReferences, 256L));
            ArrayList<ExactOption> options = new ArrayList<>(Math.toIntExact(candidateCount));
            BuildingRoadConnector connector = asset.roadConnector();
            for (Plot plot : plots) {
                for (Geometry.QuarterRotation rotation : ORDERED_ROTATIONS) {
                    if (!asset.allowedRotations().contains(rotation)
                            || !connector.allows(rotation)) continue;
                    int mirrorCount = asset.allowMirror() ? 2 : 1;
                    for (int mirrorIndex = 0; mirrorIndex < mirrorCount; mirrorIndex++) {
                        work.examine();
                        boolean mirror = mirrorIndex == 1;
                        CardinalDirection side = transformedSide(connector.localSide(), rotation, mirror);
                        if (side != plot.frontage() || !hasRequiredLegacyFrontageWidth(
                                connector, side, plot)) continue;
                        try {
                            // At least one branch is costed even for an asset without listed
                            // connectors.
                            int branchCount = Math.max(1, asset.roadConnectors().size());
                            int occupiedBounds = maximumOccupiedCellCount(asset, roadProfile);
                            // Check the worst-case option size and construction cost up front; the
                            // option is reserved only once it has been built and accepted.
                            memory.requireRetainedWithTransient(
                                    exactOptionMemoryBytes(branchCount, occupiedBounds),
                                    safeAdd(candidateReferences, optionCandidateTransientBytes(
                                            branchCount, occupiedBounds)));
                            BuildingLotOccupancy.Resolved resolved = BuildingLotOccupancy.resolve(asset,
                                    plot, rotation, mirror, graph, roadProfile);
                            // Per-option seed mixed from the asset id hash, plot id hash, rotation
                            // and mirror, so each option's placement seed depends only on its own
                            // choices.
                            long placementSeed = DeterministicRandom.derive(settlementSeed,
                                    0x45584143545f4c4fL ^ Integer.toUnsignedLong(asset.id().hashCode())
                                            ^ Integer.toUnsignedLong(plot.id().hashCode())
                                            ^ ((long) rotation.ordinal() << 8) ^ mirrorIndex);
                            BuildingPlacement placement = new BuildingPlacement(asset.id(), plot,
                                    rotation, mirror, placementSeed, resolved.occupiedCells());
                            List<RoadNetworkPlan.BlockRect> road = RoadNetworkPlanner.accessSurfaceRectangles(
                                    asset, placement, graph, roadProfile);
                            Geometry.Bounds footprint = footprintBounds(asset, resolved,
                                    rotation, mirror, road);
                            Geometry.Bounds diameterBounds = fixedRoadBounds == null ? footprint
                                    : enclosing(fixedRoadBounds, footprint);
                            if (!capitalDiameterReserved || withinCapitalRoleDiameter(diameterBounds)) {
                                int occupiedCellCount = resolved.occupiedCells().size();
                                // The real size uses the number of access rectangles as the branch
                                // count and the real occupied-cell count.
                                memory.reserveRetainedWithTransient(
                                        exactOptionMemoryBytes(road.size(), occupiedCellCount),
                                        safeAdd(candidateReferences, optionCandidateTransientBytes(
                                                road.size(), occupiedCellCount)));
                                options.add(new ExactOption(asset, plot, placement, resolved.propertyBounds(),
                                        road, footprint, occupiedCellCount,
                                        resolved.targetOrigin().x(), resolved.targetOrigin().z()));
                            }
                        } catch (BuildingSelector.ExactSearchPerformanceBlocker
                                | BuildingSelector.ExactSearchMemoryBlocker resourceLimit) {
                            throw resourceLimit;
                        } catch (IllegalArgumentException | IllegalStateException rejectedCandidate) {
                            // A failed transform or site is a normal exact-search rejection.
                        }
                    }
                }
            }
            // Charges the reference array of the kept option list.
            long retainedOptionReferences = safeAdd(128L, alignedArrayBytes(
                    safeMultiply(options.size(), Long.BYTES)));
            memory.reserveRetainedWithTransient(retainedOptionReferences,
                    safeAdd(candidateReferences, safeAdd(256L, alignedArrayBytes(
                            safeMultiply(safeMultiply(options.size(), 2L), Long.BYTES)))));
            // Within an asset, options are ordered by plot id, then rotation turns, then mirrored
            // after plain; ordinals later follow this order.
            options.sort(Comparator.comparing((ExactOption option) -> option.plot().id())
                    .thenComparingInt(option -> option.placement().rotation().quarterTurnsClockwise())
                    .thenComparing(option -> option.placement().mirror()));
            return List.copyOf(options);
        }

        /**
         * Fixed per-option estimate: 800 bytes plus 96 per branch and 128 per occupied cell. 2
         * branches and 9 cells give 800 + 192 + 1152 = 2144.
         */
        private static long exactOptionMemoryBytes(int branchCount, int maximumOccupiedCells) {
            if (branchCount < 0 || maximumOccupiedCells < 0) return Long.MAX_VALUE;
            long option = 800L;
            long branches = safeMultiply(branchCount, 96L);
            long occupied = safeMultiply(maximumOccupiedCells, 128L);
            return safeAdd(safeAdd(option, branches), occupied);
        }

        /**
         * Transient cost of building one option: 2048 bytes plus 768 per branch and 512 per
         * occupied cell.
         */
        private static long optionCandidateTransientBytes(int branchCount,
                int maximumOccupiedCells) {
            if (branchCount < 0 || maximumOccupiedCells < 0) return Long.MAX_VALUE;
            long transformedBranches = safeMultiply(branchCount, 768L);
            long occupiedCells = safeMultiply(maximumOccupiedCells, 512L);
            return safeAdd(2048L, safeAdd(transformedBranches, occupiedCells));
        }

        /**
         * Peak while building one more option: bytes already held plus that option's retained and
         * transient estimates.
         */
        private static long exactOptionCandidatePeakBytes(long beforeConstructionBytes,
                int maximumBranchCount, int maximumOccupiedCells) {
            return safeAdd(beforeConstructionBytes, safeAdd(
                    exactOptionMemoryBytes(maximumBranchCount, maximumOccupiedCells),
                    optionCandidateTransientBytes(maximumBranchCount, maximumOccupiedCells)));
        }

        /**
         * Worst-case occupied grid cells: property size in cells rounded up, plus two on each
         * axis. Width 10, depth 7 and cell size 4 give (3 + 2) * (2 + 2) = 20.
         */
        private static int maximumOccupiedCellCount(RuntimeBuildingAsset asset,
                RoadModels.RoadProfile roadProfile) {
            int gridSize = roadProfile.gridCellSize();
            int width = asset.propertyBounds().dimensions().width();
            int depth = asset.propertyBounds().dimensions().depth();
            long xCells = safeAdd(((long) width + gridSize - 1L) / gridSize, 2L);
            long zCells = safeAdd(((long) depth + gridSize - 1L) / gridSize, 2L);
            long maximum = safeMultiply(xCells, zCells);
            return maximum > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) maximum;
        }

        private static long optionConstructionBaseBytes(int assetCount, int plotCount) {
            // Reserves per-asset and per-plot bookkeeping before any candidate is built.
            return safeAdd(1024L, alignedArrayBytes(
                    safeMultiply(safeAdd(safeMultiply(assetCount, 3L),
                            safeMultiply(plotCount, 3L)), Long.BYTES)));
        }

        /**
         * Options of one asset. The stored ordinal bounds stay -1, so the accessors read them from
         * the first and last option, which works only after ordinals are assigned and relies on
         * each asset's ordinals being contiguous.
         */
        private static final class AssetOptions {
            private final RuntimeBuildingAsset runtimeAsset;
            private final List<ExactOption> options;
            private final int minimumOrdinal;
            private final int maximumOrdinalExclusive;
            private final int maximumOccupiedCells;
            /**
             * Set exactly once by assignGroupOrdinal; reading it before that throws.
             */
            private int groupOrdinal = -1;

            private AssetOptions(RuntimeBuildingAsset runtimeAsset, List<ExactOption> options) {
                this.runtimeAsset = runtimeAsset;
                this.options = options;
                minimumOrdinal = -1;
                maximumOrdinalExclusive = -1;
                int maximum = 0;
                for (ExactOption option : options) {
                    maximum = Math.max(maximum, option.occupiedCellCount());
                    option.assignAsset(this);
                }
                maximumOccupiedCells = maximum;
            }

            private RuntimeBuildingAsset asset() { return runtimeAsset; }
            private List<ExactOption> options() { return options; }
            private int minimumOrdinal() {
                return minimumOrdinal < 0 ? options.getFirst().ordinal() : minimumOrdinal;
            }
            private int maximumOrdinalExclusive() {
                return maximumOrdinalExclusive < 0
                        ? Math.addExact(options.getLast().ordinal(), 1) : maximumOrdinalExclusive;
            }
            private int maximumOccupiedCells() { return maximumOccupiedCells; }

            private void assignGroupOrdinal(int value) {
                if (groupOrdinal >= 0 || value < 0) {
                    throw new IllegalStateException("exact asset group ordinal assigned twice");
                }
                groupOrdinal = value;
            }

            private int groupOrdinal() {
                if (groupOrdinal < 0) throw new IllegalStateException("exact asset lacks group ordinal");
                return groupOrdinal;
            }
        }

        /**
         * One site for an asset: its placement, bounds, access rectangles and district. ordinal is
         * -1 until assigned, and districtOrdinal is -2 until assigned, with -1 meaning no
         * district.
         */
        private static final class ExactOption {
            private final Plot plot;
            private final BuildingPlacement placement;
            private final Geometry.Bounds propertyBounds;
            private final List<RoadNetworkPlan.BlockRect> accessRectangles;
            private final Geometry.Bounds protectedBounds;
            private final int occupiedCellCount;
            private final int targetOriginX;
            private final int targetOriginZ;
            private final String districtId;
            private AssetOptions asset;
            private int ordinal = -1;
            private int districtOrdinal = -2;
            private final int interactionMinimumX, interactionMinimumZ, interactionMaximumX, interactionMaximumZ;

            private ExactOption(RuntimeBuildingAsset asset, Plot plot, BuildingPlacement placement,
                    Geometry.Bounds propertyBounds, List<RoadNetworkPlan.BlockRect> accessRectangles,
                    Geometry.Bounds protectedBounds, int occupiedCellCount,
                    int targetOriginX, int targetOriginZ) {
                this.plot = plot;
                this.placement = placement;
                this.propertyBounds = propertyBounds;
                // Kept as an unmodifiable list because the conflict tests read it repeatedly.
                this.accessRectangles = List.copyOf(accessRectangles);
                this.protectedBounds = protectedBounds;
                this.occupiedCellCount = occupiedCellCount;
                this.targetOriginX = targetOriginX;
                this.targetOriginZ = targetOriginZ;
                districtId = SelectionState.districtId(plot);
                int minimumX = propertyBounds.min().x(), minimumZ = propertyBounds.min().z();
                int maximumX = propertyBounds.max().x(), maximumZ = propertyBounds.max().z();
                // The interaction frame covers the property and all access rectangles.
                for (RoadNetworkPlan.BlockRect access : accessRectangles) {
                    minimumX = Math.min(minimumX, access.minX());
                    minimumZ = Math.min(minimumZ, access.minZ());
                    maximumX = Math.max(maximumX, access.maxX());
                    maximumZ = Math.max(maximumZ, access.maxZ());
                }
                // Assets with property edge spans get a two-block margin so nearby edge-clearance
                // conflicts are not lost by the sweep's frame test.
                int pairwiseGap = asset.propertyEdgeSpans().isEmpty() ? 0 : 2;
                interactionMinimumX = Math.subtractExact(minimumX, pairwiseGap);
                interactionMinimumZ = Math.subtractExact(minimumZ, pairwiseGap);
                interactionMaximumX = Math.addExact(maximumX, pairwiseGap);
                interactionMaximumZ = Math.addExact(maximumZ, pairwiseGap);
            }

            private Plot plot() { return plot; }
            private BuildingPlacement placement() { return placement; }
            private Geometry.Bounds propertyBounds() { return propertyBounds; }
            private List<RoadNetworkPlan.BlockRect> accessRectangles() { return accessRectangles; }
            private Geometry.Bounds protectedBounds() { return protectedBounds; }
            private int occupiedCellCount() { return occupiedCellCount; }
            private int targetOriginX() { return targetOriginX; }
            private int targetOriginZ() { return targetOriginZ; }
            private String districtId() { return districtId; }
            private int ordinal() {
                if (ordinal < 0) throw new IllegalStateException("exact option lacks ordinal");
                return ordinal;
            }
            private AssetOptions asset() {
                if (asset == null) throw new IllegalStateException("exact option lacks asset");
                return asset;
            }
            private int interactionMinimumX() { return interactionMinimumX; }
            private int interactionMinimumZ() { return interactionMinimumZ; }
            private int interactionMaximumX() { return interactionMaximumX; }
            private int interactionMaximumZ() { return interactionMaximumZ; }

            private void assignAsset(AssetOptions assigned) {
                if (asset != null || assigned == null) {
                    throw new IllegalStateException("exact option asset assigned twice");
                }
                asset = assigned;
            }

            private void assignOrdinal(int value) {
                if (ordinal >= 0 || value < 0) {
                    throw new IllegalStateException("exact option ordinal assigned twice");
                }
                ordinal = value;
            }

            private void assignDistrictOrdinal(int value) {
                if (districtOrdinal != -2 || value < -1) {
                    throw new IllegalStateException("exact option district assigned twice");
                }
                districtOrdinal = value;
            }

            private int districtOrdinal() {
                if (districtOrdinal == -2) {
                    throw new IllegalStateException("exact option lacks district ordinal");
                }
                return districtOrdinal;
            }
        }

        /**
         * Result of buildConflictIndex: the bit matrix, options by ordinal, row width, memory
         * estimate and the peak seen while building.
         */
        private record ConflictIndex(long[] conflicts, ExactOption[] optionsByOrdinal, int wordsPerOption,
                ConflictMemoryEstimate memory, long wholeLivePeakBytes) { }
        private record ConflictMemoryEstimate(long retainedBytes, long stageBytes) { }

        /**
         * All search buffers, allocated once per solve and reused by every frame. Per-depth rows
         * in geometricallyAvailable, optionScratch and optionScoreScratch keep frames from
         * overwriting their parents' data.
         */
        private static final class SearchArena {
            private final boolean[] decided;
            private final boolean[] priorityAssets;
            private final ExactOption[] accepted;
            private final int[] selectedAssetIndexes;
            private final long[] liveOptions;
            private final int[] changedWordIndexes;
            private final long[] changedWordValues;
            /**
             * Rows for depths 0 to target, one byte per asset: 1 when that asset had live options
             * at that decision.
             */
            private final byte[] geometricallyAvailable;
            /**
             * target rows of maximumOptionsPerAsset entries, holding each depth's ordered
             * candidate options and their scores.
             */
            private final ExactOption[] optionScratch;
            private final int[] optionScoreScratch;
            private final int[] categoryCounts;
            private final int[] groupCounts;
            private final int[] districtUses;
            private final int[] districtCaps;
            private int requiredPriorityCount;

            private SearchArena(int target, int conflictWordsPerOption, int assetCount,
                    int maximumOptionsPerAsset, int groupCount, int districtCount) {
                decided = new boolean[assetCount];
                priorityAssets = new boolean[assetCount];
                accepted = new ExactOption[target];
                selectedAssetIndexes = new int[target];
                liveOptions = new long[conflictWordsPerOption];
                int capacity = Math.toIntExact(searchTrailEntries(
                        target, conflictWordsPerOption, assetCount));
                changedWordIndexes = new int[capacity];
                changedWordValues = new long[capacity];
                geometricallyAvailable = new byte[Math.multiplyExact(Math.addExact(target, 1),
                        assetCount)];
                optionScratch = new ExactOption[Math.multiplyExact(target, maximumOptionsPerAsset)];
                optionScoreScratch = new int[Math.multiplyExact(target, maximumOptionsPerAsset)];
                categoryCounts = new int[BUILDING_CATEGORY_COUNT];
                groupCounts = new int[groupCount];
                districtUses = new int[districtCount];
                districtCaps = new int[districtCount];
            }
        }

        /**
         * Tracks retained bytes and the highest estimated peak; every check throws as soon as a
         * sum would exceed the maximum, before the matching allocation.
         */
        private static final class MemoryPreflight {
            private final long maximum;
            private long reserved;
            private long peak;

            private MemoryPreflight(long maximum) {
                this.maximum = maximum;
            }

            /**
             * Adds permanently held bytes and checks the new total.
             */
            private void reserveRetained(long additionalBytes) {
                long result = safeAdd(reserved, additionalBytes);
                requireMemoryPeak(result, maximum);
                reserved = result;
                peak = Math.max(peak, result);
            }

            /**
             * Checks a temporary use on top of what is held without keeping it.
             */
            private void requireTransient(long additionalBytes) {
                long result = safeAdd(reserved, additionalBytes);
                requireMemoryPeak(result, maximum);
                peak = Math.max(peak, result);
            }

            private void requireRetainedWithTransient(long additionalRetainedBytes,
                    long additionalTransientBytes) {
                long result = safeAdd(safeAdd(reserved, additionalRetainedBytes),
                        additionalTransientBytes);
                requireMemoryPeak(result, maximum);
                peak = Math.max(peak, result);
            }

            /**
             * Checks held plus new plus temporary bytes, then keeps only the new held bytes.
             */
            private void reserveRetainedWithTransient(long additionalRetainedBytes,
                    long additionalTransientBytes) {
                requireRetainedWithTransient(additionalRetainedBytes, additionalTransientBytes);
                reserved = safeAdd(reserved, additionalRetainedBytes);
            }

            private long reserved() { return reserved; }
            private long peak() { return peak; }
        }

        /**
         * Shared work counter for the exact search and edge-clearance checks; it also remembers
         * the deepest decision reached for the blocker's report.
         */
        private static final class SearchWorkMeter implements PropertyEdgeClearance.WorkMeter {
            private final long maximum;
            private long examined;
            private int deepestFrontier;
            private int deepestFrontierMinimumAvailable;

            private SearchWorkMeter(long maximum) {
                this.maximum = maximum;
            }

            /**
             * One unit per call; the first call past the maximum throws the performance blocker
             * with the deepest frontier data.
             */
            @Override
            public void examine() {
                examined++;
                if (examined > maximum) {
                    throw new BuildingSelector.ExactSearchPerformanceBlocker(
                            examined, maximum, deepestFrontier, deepestFrontierMinimumAvailable);
                }
            }

            private void progress(int decisionIndex, int compatibleAssetCount) {
                // Only the first arrival at a deeper level is recorded, so depth 0 keeps the
                // initial zeros.
                if (decisionIndex <= deepestFrontier) return;
                deepestFrontier = decisionIndex;
                deepestFrontierMinimumAvailable = compatibleAssetCount;
            }
        }
    }

    /**
     * Package-private hooks that give tests access to private helpers without changing their
     * visibility.
     */
    static long preparedGeometryCacheInfrastructureBytesForTest(int assetCount, int plotCount) {
        return preparedGeometryCacheInfrastructureBytes(assetCount, plotCount);
    }

    static int preparedGeometryCacheIndexForTest(int plotCount, int assetOrdinal,
            int plotOrdinal, int transformIndex) {
        return preparedGeometryCacheIndex(plotCount, assetOrdinal, plotOrdinal, transformIndex);
    }

    static boolean exactSearchMustIncludeForTest(int chosenCount, int target, int availableCount) {
        return ExactPlacementSearch.mustIncludeForTarget(chosenCount, target, availableCount);
    }

    static long exactOptionOrdinalRangeMaskForTest(int word, int minimumInclusive,
            int maximumExclusive) {
        return ExactPlacementSearch.ordinalRangeMaskForTest(word, minimumInclusive, maximumExclusive);
    }

    static long exactDomainWordAfterChoiceForTest(long liveWord, long conflictMask,
            long assetMask) {
        return ExactPlacementSearch.domainWordAfterChoice(liveWord, conflictMask, assetMask);
    }

    /**
     * Two plots share an anchor when their cells are equal; the conflict index and optionsConflict
     * also use this in the search.
     */
    static boolean exactAnchorCellsConflictForTest(Plot first, Plot second) {
        return first.cell().equals(second.cell());
    }

    static void requireExactMemoryPeakForTest(long estimatedPeakBytes, long allowanceBytes) {
        ExactPlacementSearch.requireMemoryPeak(estimatedPeakBytes, allowanceBytes);
    }

    static long exactSearchArenaMemoryBytesForTest(int target, int conflictWordsPerOption,
            int assetCount, int maximumOptionsPerAsset, int groupCount, int districtCount) {
        return ExactPlacementSearch.searchArenaMemoryBytes(target, conflictWordsPerOption,
                assetCount, maximumOptionsPerAsset, groupCount, districtCount);
    }

    static long exactSearchTrailEntriesForTest(int target, int conflictWordsPerOption,
            int assetCount) {
        return ExactPlacementSearch.searchTrailEntries(target, conflictWordsPerOption, assetCount);
    }

    static long exactOptionCandidatePeakBytesForTest(long beforeConstructionBytes,
            int maximumBranchCount, int maximumOccupiedCells) {
        return ExactPlacementSearch.exactOptionCandidatePeakBytes(
                beforeConstructionBytes, maximumBranchCount, maximumOccupiedCells);
    }

    /**
     * Assets times plots times transforms, saturating at Long.MAX_VALUE when the product would
     * overflow.
     */
    private static long preparedGeometryCacheSlotCount(int assetCount, int plotCount) {
        if (assetCount < 0 || plotCount < 0) {
            throw new IllegalArgumentException("negative prepared-geometry cache dimension");
        }
        long pairCount = (long) assetCount * plotCount;
        if (pairCount > Long.MAX_VALUE / PREPARED_TRANSFORM_COUNT) return Long.MAX_VALUE;
        return pairCount * PREPARED_TRANSFORM_COUNT;
    }

    /**
     * Placement bands used by bestPlotIndex to choose radius and connectivity preferences.
     */
    enum PackingZone {
        CIVIC_CORE,
        BUSINESS,
        NEIGHBORHOOD,
        PERIMETER,
        WILDERNESS
    }

    /**
     * One-to-one mapping from the catalog policy's placement band.
     */
    static PackingZone packingZone(RuntimeBuildingAsset asset) {
        return switch (asset.catalogPolicy().placementBand()) {
            case CIVIC_CORE -> PackingZone.CIVIC_CORE;
            case BUSINESS -> PackingZone.BUSINESS;
            case NEIGHBORHOOD -> PackingZone.NEIGHBORHOOD;
            case PERIMETER -> PackingZone.PERIMETER;
            case WILDERNESS -> PackingZone.WILDERNESS;
        };
    }

    /**
     * Slot array plus identity maps at 64 bytes per entry plus 256. Zero slots or more slots than
     * an int index can hold give Long.MAX_VALUE, so no cache is built in those cases.
     */
    private static long preparedGeometryCacheInfrastructureBytes(int assetCount, int plotCount) {
        long slots = preparedGeometryCacheSlotCount(assetCount, plotCount);
        if (slots == 0L || slots > Integer.MAX_VALUE) return Long.MAX_VALUE;
        long arrayBytes = alignedPreparedArrayBytes(saturatingMultiply(slots, Long.BYTES));
        long identityMapBytes = saturatingAdd(256L,
                saturatingMultiply((long) assetCount + plotCount, 64L));
        return saturatingAdd(arrayBytes, identityMapBytes);
    }

    /**
     * Slots are grouped by asset, then plot, then transform: with 5 plots, asset 2, plot 3 and
     * transform 1 the index is (2 * 5 + 3) * PREPARED_TRANSFORM_COUNT + 1. Out-of-range ordinals
     * throw.
     */
    private static int preparedGeometryCacheIndex(int plotCount, int assetOrdinal,
            int plotOrdinal, int transformIndex) {
        if (plotCount <= 0 || assetOrdinal < 0 || plotOrdinal < 0 || plotOrdinal >= plotCount
                || transformIndex < 0 || transformIndex >= PREPARED_TRANSFORM_COUNT) {
            throw new IllegalArgumentException("invalid prepared-geometry cache ordinal");
        }
        long index = (long) assetOrdinal * plotCount + plotOrdinal;
        return Math.toIntExact(Math.addExact(
                Math.multiplyExact(index, PREPARED_TRANSFORM_COUNT), transformIndex));
    }

    /**
     * Same per-entry constants as exactOptionMemoryBytes: 800 bytes plus 96 per rectangle and 128
     * per occupied cell.
     */
    private static long preparedGeometryMemoryBytes(int roadRectangleCount, int occupiedCellCount) {
        if (roadRectangleCount < 0 || occupiedCellCount < 0) return Long.MAX_VALUE;
        return saturatingAdd(saturatingAdd(800L,
                saturatingMultiply(roadRectangleCount, 96L)),
                saturatingMultiply(occupiedCellCount, 128L));
    }

    /**
     * Like alignedArrayBytes, but a saturated sum stays Long.MAX_VALUE instead of being rounded
     * down.
     */
    private static long alignedPreparedArrayBytes(long payloadBytes) {
        if (payloadBytes < 0L) return Long.MAX_VALUE;
        long unaligned = saturatingAdd(saturatingAdd(payloadBytes, 24L), 7L);
        return unaligned == Long.MAX_VALUE ? Long.MAX_VALUE : (unaligned / 8L) * 8L;
    }

    /**
     * Saturating sum; a negative operand also yields Long.MAX_VALUE.
     */
    private static long saturatingAdd(long first, long second) {
        return first >= 0L && second >= 0L && first <= Long.MAX_VALUE - second
                ? first + second : Long.MAX_VALUE;
    }

    /**
     * Saturating product; zero on either side gives zero, and negative operands give
     * Long.MAX_VALUE.
     */
    private static long saturatingMultiply(long first, long second) {
        return first >= 0L && second >= 0L && (first == 0L || second <= Long.MAX_VALUE / first)
                ? first * second : Long.MAX_VALUE;
    }
}
