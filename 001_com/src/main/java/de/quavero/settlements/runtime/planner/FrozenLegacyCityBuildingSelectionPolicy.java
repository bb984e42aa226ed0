/*
 * Picks buildings for a settlement's plots and returns the placements together with a list of
 * shortfall labels. select narrows the catalog and sorts the plots, then hands both to a
 * SelectionState that holds the remaining plots, the placements made so far and the per-asset,
 * per-group and per-category use counts. Each placement goes through placeOne: it makes a weighted
 * draw among assets that pass their caps and fit some plot, takes the best-ranked plot for that
 * asset's packing zone, and draws a rotation/mirror transform and a variant seed. Placement rounds
 * run in a fixed order: trader, then city priorities and quotas, then residential and commercial
 * minimums, then a round-robin fill. Each round counts what earlier rounds placed.
 */
package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.BuildingCategory;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;
import de.quavero.settlements.runtime.worldgen.BuildingLotOccupancy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * City building selection policy. Assets and plots are chosen in a fixed order from a
 * seeded random source, so the same inputs always yield the same placements.
 */
final class FrozenLegacyCityBuildingSelectionPolicy {
    /**
     * Salt mixed with the settlement seed through DeterministicRandom.derive to seed the single
     * random stream used for every weighted pick, transform choice and variant seed.
     */
    private static final long BUILDING_SALT = 4779807171435646535L;
    /**
     * Salt XORed with the asset id hash and the frontage ordinal to key the per-cell hash that
     * breaks ties between equally ranked plots in bestPlotIndex.
     */
    private static final long ZONED_PLOT_SALT = 0x5a4f4e4544504c54L;
    /**
     * Per-asset-id ceiling for residential assets under normal placement, taken as the minimum
     * with the asset's own maxPerSettlement.
     */
    private static final int NORMAL_RESIDENTIAL_VARIANT_CAP = 6;

    /**
     * The position in this array is what a transform bit decodes to (bit >>> 1), while the mask
     * encodes quarterTurnsClockwise, so the two must agree for each rotation.
     */
    private static final Geometry.QuarterRotation[] ORDERED_ROTATIONS = Geometry.QuarterRotation.values();

    /**
     * City-only assets placed once each in list order, each only if some filtered catalog asset's
     * canonical path is in its set; a failed placement is reported as "priority_asset:" plus the
     * name.
     */
    private static final List<PriorityAsset> CITY_PRIORITY_ASSETS = List.of(
        new PriorityAsset("diner1", Set.of("diner1")),
        new PriorityAsset("coffee_shop_02", Set.of("coffee_shop_02", "remnant_coffee_shop_02")),
        new PriorityAsset("warehouse1", Set.of("warehouse1", "warehouse_07")),
        new PriorityAsset("cabin_06", Set.of("cabin6", "cabin_06")),
        new PriorityAsset("wilderness_filler_16", Set.of("wilderniss_filler_16", "wilderness_filler_16"))
    );

    /**
     * These path sets override the category-based packing zone, checked business first, then
     * perimeter, then wilderness.
     */
    private static final Set<String> BUSINESS_PATHS = Set.of("diner1", "coffee_shop_02", "remnant_coffee_shop_02");
    private static final Set<String> PERIMETER_PATHS = Set.of("warehouse1", "warehouse_07", "cabin6", "cabin_06");
    private static final Set<String> WILDERNESS_PATHS = Set.of("wilderniss_filler_16", "wilderness_filler_16");

    /**
     * Category rotation for fillCategoryFirst; TRADER is absent, so traders are placed only by the
     * requireTrader step.
     */
    private static final List<BuildingCategory> LOGICAL_FILL_ORDER = List.of(BuildingCategory.RESIDENTIAL_SMALL,
        BuildingCategory.RESIDENTIAL_LARGE, BuildingCategory.MEDICAL, BuildingCategory.FARM,
        BuildingCategory.INDUSTRIAL, BuildingCategory.MILITARY, BuildingCategory.COMMERCIAL,
        BuildingCategory.WAREHOUSE, BuildingCategory.LANDMARK);

    /**
     * Returns placements in the order they were made plus problem labels such as "trader" or
     * "minimum_buildings:12/20"; a non-empty problem list does not stop the remaining rounds.
     */
    BuildingSelector.SelectionResult select(
        final RoadGraph candidateGraph,
        final List<Plot> plots,
        final List<RuntimeBuildingAsset> catalog,
        final RoadModels.RoadProfile roadProfile,
        final SettlementRules rules,
        final long settlementSeed
    ) {
        // A blank asset road profile matches every profile; sorting by id fixes candidate order,
        // which the weighted roll depends on.
        final var settlementCatalog = catalog.stream()
            .filter(asset -> asset.allowedSettlementSizes().contains(rules.size()))
            .filter(asset -> asset.roadProfile().isBlank() || asset.roadProfile().equals(roadProfile.profileId()))
            .filter(asset -> rules.allowLandmark() || asset.category() != BuildingCategory.LANDMARK)
            .sorted(Comparator.comparing(RuntimeBuildingAsset::id))
            .toList();
        // Copied because SelectionState removes plots from this list as it places buildings.
        final var availablePlots = new ArrayList<>(plots);
        // Orders plots by Manhattan distance of the cell from the origin, then by the larger axis
        // distance, then by id; e.g. cells (1,2) and (3,0) both have sum 3, and (1,2) comes first
        // with max 2 against 3.
        availablePlots.sort(Comparator.comparingInt((Plot plot) ->
                Math.abs(plot.cell().x()) + Math.abs(plot.cell().z()))
            .thenComparingInt(plot -> Math.max(Math.abs(plot.cell().x()), Math.abs(plot.cell().z())))
            .thenComparing(Plot::id));

        final var state = new SelectionState(settlementCatalog, availablePlots, candidateGraph,
            new DeterministicRandom(DeterministicRandom.derive(settlementSeed, BUILDING_SALT)), settlementSeed,
            roadProfile, rules);
        final var problems = new ArrayList<String>();
        // Cities aim for their minimum, other sizes for their maximum, and both are limited by the
        // plot count; e.g. a city minimum of 30 with 24 plots gives a target of 24.
        final int targetPlacementCount = rules.size() == SettlementSize.CITY
            ? Math.min(rules.minimumBuildings(), availablePlots.size())
            : Math.min(rules.maximumBuildings(), availablePlots.size());

        // The trader and the priority assets below are placed without checking the target count,
        // so they still go in when the target is zero.
        if (rules.requireTrader() && !state.placeOne(asset -> asset.category() == BuildingCategory.TRADER, false)) {
            problems.add("trader");
        }
        if (rules.size() == SettlementSize.CITY) {
            for (final var priority : CITY_PRIORITY_ASSETS) {
                if (settlementCatalog.stream().anyMatch(priority::matches)
                    && !state.placeOne(priority::matches, false)) {
                    problems.add("priority_asset:" + priority.name());
                }
            }
            // City quotas of one landmark, two warehouses, five commercial and sixteen
            // residential, each stopping early once the target count is reached.
            state.placeCategoryTo(BuildingCategory.LANDMARK, 1, targetPlacementCount);
            state.placeCategoryTo(BuildingCategory.WAREHOUSE, 2, targetPlacementCount);
            state.placeCategoryTo(BuildingCategory.COMMERCIAL, 5, targetPlacementCount);
            state.placeResidentialTo(16, targetPlacementCount, false);
        }
        // Minimums count matching placements from earlier rounds, so city quota buildings already
        // satisfy part of them.
        state.placeMinimum("residential", rules.minimumResidential(),
            asset -> isResidential(asset.category()), false, problems, targetPlacementCount);
        state.placeMinimum("commercial", rules.minimumCommercial(),
            asset -> asset.category() == BuildingCategory.COMMERCIAL, false, problems, targetPlacementCount);
        state.fillCategoryFirst(targetPlacementCount, false);
        // Compared against the rule minimum rather than the target, so a plot shortage shows up
        // here.
        if (state.placements.size() < rules.minimumBuildings()) {
            problems.add("minimum_buildings:" + state.placements.size() + "/" + rules.minimumBuildings());
        }
        return new BuildingSelector.SelectionResult(state.placements, problems);
    }

    private static boolean isResidential(final BuildingCategory category) {
        return category == BuildingCategory.RESIDENTIAL_SMALL || category == BuildingCategory.RESIDENTIAL_LARGE;
    }

    /**
     * Per-category ceiling checked in withinCaps; a city allows five commercial buildings, and
     * other sizes fall back to maximumBuildings.
     */
    private static int categoryCap(final BuildingCategory category, final SettlementRules rules) {
        return switch (category) {
            case TRADER -> 1;
            case LANDMARK -> rules.allowLandmark() ? 1 : 0;
            case WAREHOUSE -> 2;
            case COMMERCIAL -> rules.size() == SettlementSize.CITY
                ? 5 : rules.maximumBuildings();
            default -> rules.maximumBuildings();
        };
    }

    /**
     * Ceiling on uses of an asset's cityGroup string; groups not listed are bounded only by
     * maximumBuildings.
     */
    private static int groupCap(final String group, final SettlementRules rules) {
        return switch (group) {
            case "trader" -> 1;
            case "warehouse" -> 2;
            case "diner" -> 4;
            case "gas_station", "landmark", "cemetery" -> 1;
            default -> rules.maximumBuildings();
        };
    }

    /**
     * Rolls in [0, total weight) and subtracts weights in list order until the roll goes negative;
     * e.g. weights 3,1,2 with roll 4 give 1, then 0, then -2, so the third asset wins. A
     * zero-weight asset is never chosen, and a weight sum above int range throws
     * ArithmeticException.
     */
    private static RuntimeBuildingAsset weighted(final List<RuntimeBuildingAsset> assets, final DeterministicRandom random) {
        var totalWeight = 0;
        for (final var asset : assets) {
            totalWeight = Math.addExact(totalWeight, asset.weight());
        }
        var roll = random.nextInt(totalWeight);
        for (final var asset : assets) {
            roll -= asset.weight();
            if (roll < 0) {
                return asset;
            }
        }
        throw new AssertionError("unreachable weighted selection");
    }

    /**
     * Enumerates every orientation admitted by the asset and remaining plot.
     * Bit {@code quarterTurns * 2 + mirrored} identifies each transform.
     */
    private static int compatibleTransformMask(final RuntimeBuildingAsset asset, final Plot plot) {
        var result = 0;
        final var connector = asset.roadConnector();
        for (final var rotation : ORDERED_ROTATIONS) {
            if (!asset.allowedRotations().contains(rotation) || !connector.allows(rotation)) {
                continue;
            }
            // Without allowMirror only the unmirrored index 0 is tried, so odd bits stay clear.
            final var mirroredValues = asset.allowMirror() ? new boolean[] {false, true} : new boolean[] {false};
            for (var mirrorIndex = 0; mirrorIndex < mirroredValues.length; mirrorIndex++) {
                final var mirrored = mirroredValues[mirrorIndex];
                final var frontage = transformedSide(connector.localSide(), rotation, mirrored);
                // A transform counts only if it turns the connector toward the plot's frontage,
                // the frontage edge is wide enough, and the rotated footprint fits; e.g. one
                // quarter turn, mirrored, sets bit 3.
                if (frontage == plot.frontage()
                    && hasRequiredFrontageWidth(frontage, connector.requiredLotWidth(), plot)
                    && fits(asset, plot, rotation)) {
                    result |= 1 << (rotation.quarterTurnsClockwise() * 2 + mirrorIndex);
                }
            }
        }
        return result;
    }

    /**
     * Returns the bit position of the choice-th set bit, counting from zero upward; e.g. mask
     * 0b1010 with choice 1 gives bit 3, and a choice at or above the bit count throws
     * AssertionError.
     */
    private static int selectedTransformBit(final int mask, int choice) {
        for (var bit = 0; bit < 8; bit++) {
            if ((mask & (1 << bit)) != 0 && (choice--) == 0) {
                return bit;
            }
        }
        throw new AssertionError("transform choice exceeds compatibility mask");
    }

    private static boolean fits(final RuntimeBuildingAsset asset, final Plot plot,
                                final Geometry.QuarterRotation rotation) {
        // Odd quarter turns swap the footprint axes; e.g. a 3-wide, 5-deep asset turned once needs
        // a plot 5 wide and 3 deep.
        final var quarterTurns = (rotation.quarterTurnsClockwise() & 1) != 0;
        final var width = quarterTurns ? asset.depthBlocks() : asset.widthBlocks();
        final var depth = quarterTurns ? asset.widthBlocks() : asset.depthBlocks();
        return width <= plot.widthBlocks() && depth <= plot.depthBlocks();
    }

    private static CardinalDirection transformedSide(final CardinalDirection side,
                                                     final Geometry.QuarterRotation rotation,
                                                     final boolean mirrored) {
        // Mirroring swaps east and west before rotating; the rotation adds quarter turns to the
        // ordinal modulo 4 and follows the enum's declared order.
        var index = side.ordinal();
        if (mirrored) {
            if (index == CardinalDirection.EAST.ordinal()) {
                index = CardinalDirection.WEST.ordinal();
            } else if (index == CardinalDirection.WEST.ordinal()) {
                index = CardinalDirection.EAST.ordinal();
            }
        }
        return CardinalDirection.values()[(index + rotation.quarterTurnsClockwise()) & 3];
    }

    private static boolean hasRequiredFrontageWidth(final CardinalDirection frontage, final int requiredWidth,
                                                    final Plot plot) {
        // A required width of zero or less places no frontage constraint.
        if (requiredWidth <= 0) {
            return true;
        }
        // North or south frontage runs along the plot width, east or west along its depth.
        final var frontageWidth = frontage == CardinalDirection.NORTH || frontage == CardinalDirection.SOUTH
            ? plot.widthBlocks() : plot.depthBlocks();
        return requiredWidth <= frontageWidth;
    }

    /**
     * The zone chosen here sets which distances from the centre and which road degrees
     * bestPlotIndex prefers for the asset.
     */
    private static PackingZone packingZone(final RuntimeBuildingAsset asset) {
        final var canonical = canonicalPath(asset.id());
        if (BUSINESS_PATHS.contains(canonical)) {
            return PackingZone.BUSINESS;
        }
        if (PERIMETER_PATHS.contains(canonical)) {
            return PackingZone.PERIMETER;
        }
        if (WILDERNESS_PATHS.contains(canonical)) {
            return PackingZone.WILDERNESS;
        }
        return switch (asset.category()) {
            case TRADER -> PackingZone.CIVIC_CORE;
            case COMMERCIAL, MEDICAL -> PackingZone.BUSINESS;
            case LANDMARK, WAREHOUSE, INDUSTRIAL, MILITARY, FARM -> PackingZone.PERIMETER;
            case RESIDENTIAL_SMALL, RESIDENTIAL_LARGE -> PackingZone.NEIGHBORHOOD;
        };
    }

    private static String canonicalPath(final String id) {
        // Null becomes empty; the id is trimmed, lower-cased, and cut after the first colon, e.g.
        // " Mod:Diner1 " becomes "diner1".
        final var normalised = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        final var namespaceEnd = normalised.indexOf(':');
        return namespaceEnd < 0 ? normalised : normalised.substring(namespaceEnd + 1);
    }

    private enum PackingZone {
        CIVIC_CORE,
        BUSINESS,
        NEIGHBORHOOD,
        PERIMETER,
        WILDERNESS
    }

    private record PriorityAsset(String name, Set<String> paths) {
        /**
         * Keeps an unmodifiable copy of the path set.
         */
        private PriorityAsset {
            paths = Set.copyOf(paths);
        }

        private boolean matches(final RuntimeBuildingAsset asset) {
            return paths.contains(canonicalPath(asset.id()));
        }
    }

    /**
     * Mutable state for one select call: plots shrinks as placements are made, while the bounds
     * and radius come from the full snapshot taken at construction.
     */
    private static final class SelectionState {
        private final List<RuntimeBuildingAsset> catalog;
        private final List<Plot> plots;
        /**
         * Fixed snapshot so the centre and radius used for ranking do not move as plots are
         * consumed.
         */
        private final List<Plot> allPlots;
        private final RoadGraph candidateGraph;
        private final DeterministicRandom random;
        private final long settlementSeed;
        private final RoadModels.RoadProfile roadProfile;
        private final SettlementRules rules;
        private final int minimumPlotX;
        private final int maximumPlotX;
        private final int minimumPlotZ;
        private final int maximumPlotZ;
        private final int maximumPlotRadius;
        /**
         * The last entry decides which asset placeOne tries not to repeat next.
         */
        private final List<BuildingPlacement> placements = new ArrayList<>();
        /**
         * Maps a placement back to its asset for count and for the same-group distance.
         */
        private final Map<String, RuntimeBuildingAsset> assetsById = new HashMap<>();
        private final Map<String, Integer> assetUses = new HashMap<>();
        private final Map<String, Integer> groupUses = new HashMap<>();
        private final Map<BuildingCategory, Integer> categoryUses = new EnumMap<>(BuildingCategory.class);
        private final Map<String, PackingZone> packingZones = new HashMap<>();

        private SelectionState(final List<RuntimeBuildingAsset> catalog, final List<Plot> availablePlots,
                               final RoadGraph candidateGraph, final DeterministicRandom random,
                               final long settlementSeed, final RoadModels.RoadProfile roadProfile,
                               final SettlementRules rules) {
            this.catalog = catalog;
            plots = availablePlots;
            allPlots = List.copyOf(availablePlots);
            this.candidateGraph = candidateGraph;
            this.random = random;
            this.settlementSeed = settlementSeed;
            this.roadProfile = roadProfile;
            this.rules = rules;
            // Bounding box of all plot cells; with no plots every bound is zero.
            var minX = Integer.MAX_VALUE;
            var maxX = Integer.MIN_VALUE;
            var minZ = Integer.MAX_VALUE;
            var maxZ = Integer.MIN_VALUE;
            for (final var plot : allPlots) {
                minX = Math.min(minX, plot.cell().x());
                maxX = Math.max(maxX, plot.cell().x());
                minZ = Math.min(minZ, plot.cell().z());
                maxZ = Math.max(maxZ, plot.cell().z());
            }
            minimumPlotX = allPlots.isEmpty() ? 0 : minX;
            maximumPlotX = allPlots.isEmpty() ? 0 : maxX;
            minimumPlotZ = allPlots.isEmpty() ? 0 : minZ;
            maximumPlotZ = allPlots.isEmpty() ? 0 : maxZ;
            // Runs after the bounds are assigned because radialDistance reads them.
            var maxRadius = 0;
            for (final var plot : allPlots) {
                maxRadius = Math.max(maxRadius, radialDistance(plot));
            }
            maximumPlotRadius = maxRadius;
            for (final var asset : catalog) {
                // Catalog ids must be unique, since use counts and zones are keyed by id.
                if (assetsById.put(asset.id(), asset) != null) {
                    throw new IllegalArgumentException("duplicate frozen legacy planner asset " + asset.id());
                }
                packingZones.put(asset.id(), packingZone(asset));
            }
        }

        /**
         * Stops at the target count, at the desired number of this category counting earlier
         * placements, or when placeOne finds nothing to place.
         */
        private void placeCategoryTo(final BuildingCategory category, final int desired, final int targetCount) {
            while (placements.size() < targetCount
                && categoryUses.getOrDefault(category, 0) < desired
                && placeOne(asset -> asset.category() == category, false)) {
                // placeOne performs each placement.
            }
        }

        /**
         * Same loop as placeCategoryTo, but it counts small and large residential together.
         */
        private void placeResidentialTo(final int desired, final int targetCount, final boolean relaxed) {
            while (placements.size() < targetCount
                && residentialCount() < desired
                && placeOne(asset -> isResidential(asset.category()), relaxed)) {
                // placeOne performs each placement.
            }
        }

        private int residentialCount() {
            return categoryUses.getOrDefault(BuildingCategory.RESIDENTIAL_SMALL, 0)
                + categoryUses.getOrDefault(BuildingCategory.RESIDENTIAL_LARGE, 0);
        }

        private void placeMinimum(final String label, final int minimum,
                                  final Predicate<RuntimeBuildingAsset> predicate,
                                  final boolean residentialRelaxed, final List<String> problems,
                                  final int targetCount) {
            // Starts from matches already placed and adds one per successful placement; a
            // shortfall is recorded as e.g. "commercial:3/5".
            var current = count(predicate);
            while (placements.size() < targetCount && current < minimum
                && placeOne(predicate, residentialRelaxed)) {
                current++;
            }
            if (current < minimum) {
                problems.add(label + ":" + current + "/" + minimum);
            }
        }

        private int count(final Predicate<RuntimeBuildingAsset> predicate) {
            var result = 0;
            for (final var placement : placements) {
                final var asset = assetsById.get(placement.buildingAssetId());
                if (asset == null) {
                    // Each placement id must resolve in assetsById, which only holds catalog
                    // assets.
                    throw new IllegalStateException(
                        "selected building is absent from frozen catalog " + placement.buildingAssetId());
                }
                if (predicate.test(asset)) {
                    result++;
                }
            }
            return result;
        }

        private void fillCategoryFirst(final int targetCount, final boolean residentialRelaxed) {
            // Each pass places at most one building per category in fill order, repeating
            // until a pass places nothing or the target count is reached.
            var progressed = true;
            while (progressed && placements.size() < targetCount) {
                progressed = false;
                for (final var category : LOGICAL_FILL_ORDER) {
                    if (placements.size() >= targetCount) {
                        break;
                    }
                    // The relaxed flag applies only to residential categories in the rotation.
                    final var relaxed = residentialRelaxed && isResidential(category);
                    if (placeOne(asset -> asset.category() == category, relaxed)) {
                        progressed = true;
                    }
                }
            }
        }

        private boolean placeOne(final Predicate<RuntimeBuildingAsset> predicate, final boolean residentialRelaxed) {
            // Returns before drawing from the random stream, so later draws are unaffected when no
            // plots remain.
            if (plots.isEmpty()) {
                return false;
            }
            // An empty string marks that no building has been placed yet.
            final var previousAssetId = placements.isEmpty() ? "" : placements.getLast().buildingAssetId();
            var candidates = new ArrayList<RuntimeBuildingAsset>();
            for (final var asset : catalog) {
                // An asset is a candidate only if it matches, is under every cap and has at least
                // one compatible remaining plot, so bestPlotIndex will find a plot.
                if (predicate.test(asset) && withinCaps(asset, residentialRelaxed)
                    && fitsAnyRemainingPlot(asset)) {
                    candidates.add(asset);
                }
            }
            if (candidates.isEmpty()) {
                return false;
            }
            // Avoids placing the same asset twice in a row unless it is the only candidate.
            final var differentPrevious = candidates.stream()
                .filter(asset -> !asset.id().equals(previousAssetId))
                .toList();
            if (!differentPrevious.isEmpty()) {
                candidates = new ArrayList<>(differentPrevious);
            }
            final var asset = FrozenLegacyCityBuildingSelectionPolicy.weighted(candidates, random);
            final var plotIndex = bestPlotIndex(asset);
            final var plot = plots.get(plotIndex);
            final var allowed = compatibleTransformMask(asset, plot);
            // Random draws happen in a fixed sequence: weighted asset, transform choice among the
            // set bits, then variant seed. Reordering them shifts every later placement.
            final var transformBit = selectedTransformBit(allowed, random.nextInt(Integer.bitCount(allowed)));
            final var rotation = FrozenLegacyCityBuildingSelectionPolicy.ORDERED_ROTATIONS[transformBit >>> 1];
            final var mirrored  = (transformBit & 1) != 0;
            final var variantSeed = random.nextLong();
            // Resolves the cells the building occupies from the chosen transform and the road
            // graph; they are stored with the placement.
            BuildingLotOccupancy.Resolved occupancy = BuildingLotOccupancy.resolve(asset, plot,
                rotation, mirrored, candidateGraph, roadProfile);
            placements.add(new BuildingPlacement(asset.id(), plot, rotation, mirrored,
                variantSeed, occupancy.occupiedCells()));
            // Use counts are bumped only after the placement is recorded, so the caps of later
            // calls see it.
            assetUses.merge(asset.id(), 1, Integer::sum);
            groupUses.merge(asset.cityGroup(), 1, Integer::sum);
            categoryUses.merge(asset.category(), 1, Integer::sum);
            // The plot is removed so no later placement can reuse it.
            plots.remove(plotIndex);
            return true;
        }

        /**
         * Scans every remaining compatible plot and keeps the lowest one by zone overflow,
         * same-group spread, radial preference, road degree, hash and then id.
         */
        private int bestPlotIndex(final RuntimeBuildingAsset asset) {
            var best = -1;
            var bestZoneOverflow = 0;
            var bestGroupTransitionRank = 0;
            var bestRadialRank = 0;
            var bestConnectionRank = 0;
            var bestHash = 0L;
            String bestId = null;
            final var zone = packingZones.get(asset.id());
            final var radius = maximumPlotRadius;
            // Zone limits are fractions of the largest radial distance, rounded up; e.g. radius 10
            // gives core 6, perimeter 7, wilderness 8, inner 3, outer 8 and a residential target
            // of 6.
            final var coreLimit = (radius * 3 + 4) / 5;
            final var perimeterLimit = (radius * 2 + 2) / 3;
            final var wildernessLimit = (radius * 4 + 4) / 5;
            final var innerLimit = radius / 3;
            final var outerLimit = (radius * 4 + 4) / 5;
            final var residentialTarget = radius * 3 / 5;
            for (var index = 0; index < plots.size(); index++) {
                final var plot = plots.get(index);
                if (compatibleTransformMask(asset, plot) == 0) {
                    continue;
                }
                final var radialDistance = radialDistance(plot);
                // How far a plot lies outside its zone's band; e.g. with radius 10 a neighbourhood
                // plot at distance 1 overflows by 2 and one at 9 by 1.
                final var zoneOverflow = switch (zone) {
                    case CIVIC_CORE, BUSINESS -> Math.max(0, radialDistance - coreLimit);
                    case PERIMETER -> Math.max(0, perimeterLimit - radialDistance);
                    case WILDERNESS -> Math.max(0, wildernessLimit - radialDistance);
                    case NEIGHBORHOOD -> radialDistance < innerLimit
                        ? innerLimit - radialDistance : Math.max(0, radialDistance - outerLimit);
                };
                // Negated so plots farther from the nearest same-group building rank lower and
                // win; with none of the group placed, every plot scores the same.
                final var groupTransitionRank = -nearestSameGroupDistance(asset, plot);
                // Core and business favour the centre, perimeter and wilderness favour the edge,
                // and neighbourhoods favour distance close to the residential target.
                final var radialRank = switch (zone) {
                    case CIVIC_CORE, BUSINESS -> radialDistance;
                    case NEIGHBORHOOD -> Math.abs(radialDistance - residentialTarget);
                    case PERIMETER, WILDERNESS -> -radialDistance;
                };
                // Counts the road connections of the cell in front of the plot's frontage; a cell
                // missing from the graph counts as zero.
                final var degree = candidateGraph.connections()
                    .getOrDefault(plot.cell().offset(plot.frontage()), Set.of()).size();
                // Core and business favour busy junctions, neighbourhoods favour degree 2, and
                // perimeter and wilderness favour sparse roads.
                final var connectionRank = switch (zone) {
                    case CIVIC_CORE, BUSINESS -> -degree;
                    case NEIGHBORHOOD -> Math.abs(2 - degree);
                    case PERIMETER, WILDERNESS -> degree;
                };
                final var hash = DeterministicRandom.forCell(settlementSeed, plot.cell(),
                    FrozenLegacyCityBuildingSelectionPolicy.ZONED_PLOT_SALT
                        ^ Integer.toUnsignedLong(asset.id().hashCode()) ^ plot.frontage().ordinal());
                // The first compatible plot is taken outright, and later plots replace it only
                // when strictly lower.
                final var comparison = best < 0 ? -1 : compareRank(zoneOverflow, groupTransitionRank,
                    radialRank, connectionRank, hash, plot.id(), bestZoneOverflow, bestGroupTransitionRank,
                    bestRadialRank, bestConnectionRank, bestHash, bestId);
                if (best < 0 || comparison < 0) {
                    best = index;
                    bestZoneOverflow = zoneOverflow;
                    bestGroupTransitionRank = groupTransitionRank;
                    bestRadialRank = radialRank;
                    bestConnectionRank = connectionRank;
                    bestHash = hash;
                    bestId = plot.id();
                }
            }
            // Reached only if no remaining plot is compatible, which placeOne's candidate filter
            // rules out.
            if (best < 0) {
                throw new IllegalStateException("no compatible frozen legacy plot remained for " + asset.id());
            }
            return best;
        }

        /**
         * Lexicographic comparison in priority order, returning negative when the first rank is
         * better.
         */
        private static int compareRank(final int firstZoneOverflow, final int firstGroupRank, final int firstRadialRank,
                                       final int firstConnectionRank, final long firstHash, final String firstId,
                                       final int secondZoneOverflow, final int secondGroupRank,
                                       final int secondRadialRank, final int secondConnectionRank,
                                       final long secondHash, final String secondId) {
            final var zoneComparison = Integer.compare(firstZoneOverflow, secondZoneOverflow);
            if (zoneComparison != 0) {
                return zoneComparison;
            }
            final var groupComparison = Integer.compare(firstGroupRank, secondGroupRank);
            if (groupComparison != 0) {
                return groupComparison;
            }
            final var radialComparison = Integer.compare(firstRadialRank, secondRadialRank);
            if (radialComparison != 0) {
                return radialComparison;
            }
            final var connectionComparison = Integer.compare(firstConnectionRank, secondConnectionRank);
            if (connectionComparison != 0) {
                return connectionComparison;
            }
            // Hashes compare as unsigned values; the plot id decides only when hashes are equal.
            final var hashComparison = Long.compareUnsigned(firstHash, secondHash);
            return hashComparison == 0 ? firstId.compareTo(secondId) : hashComparison;
        }

        private boolean fitsAnyRemainingPlot(final RuntimeBuildingAsset asset) {
            for (final var plot : plots) {
                if (compatibleTransformMask(asset, plot) != 0) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Twice the Manhattan distance from the bounding-box centre, which avoids half cells; e.g.
         * bounds x -3..4 and z 0..2 put cell (0,1) at |0-1| + |2-2| = 1.
         */
        private int radialDistance(final Plot plot) {
            return Math.abs(plot.cell().x() * 2 - minimumPlotX - maximumPlotX)
                + Math.abs(plot.cell().z() * 2 - minimumPlotZ - maximumPlotZ);
        }

        /**
         * Measured in whole cells, unlike the doubled radial distance; with no same-group
         * placement it returns maximumPlotRadius + 1.
         */
        private int nearestSameGroupDistance(final RuntimeBuildingAsset asset, final Plot plot) {
            var nearest = Integer.MAX_VALUE;
            for (final var placement : placements) {
                final var placed = assetsById.get(placement.buildingAssetId());
                if (placed != null && placed.cityGroup().equals(asset.cityGroup())) {
                    nearest = Math.min(nearest, Math.abs(plot.cell().x() - placement.plot().cell().x())
                        + Math.abs(plot.cell().z() - placement.plot().cell().z()));
                }
            }
            return nearest == Integer.MAX_VALUE ? maximumPlotRadius + 1 : nearest;
        }

        private boolean withinCaps(final RuntimeBuildingAsset asset, final boolean residentialRelaxed) {
            // E.g. a residential asset with maxPerSettlement 10 may be used 6 times normally and
            // 10 times when relaxed.
            final var catalogLimit = asset.maxPerSettlement();
            final var residentialLimit = isResidential(asset.category())
                ? Math.min(catalogLimit, FrozenLegacyCityBuildingSelectionPolicy.NORMAL_RESIDENTIAL_VARIANT_CAP)
                : catalogLimit;
            // Relaxed residential placement uses only the catalog limit, not the variant cap.
            final var assetLimit = residentialRelaxed && isResidential(asset.category())
                ? catalogLimit : residentialLimit;
            // All three counters must be strictly below their caps, so a cap of zero blocks the
            // asset entirely.
            return assetUses.getOrDefault(asset.id(), 0) < assetLimit
                && categoryUses.getOrDefault(asset.category(), 0) < categoryCap(asset.category(), rules)
                && groupUses.getOrDefault(asset.cityGroup(), 0) < groupCap(asset.cityGroup(), rules);
        }
    }
}
