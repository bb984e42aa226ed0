package de.quavero.settlements.runtime.worldgen.v3.plan;

import de.quavero.settlements.runtime.asset.FrozenLegacyCityAssetCatalog;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.planner.BuildingPlacement;
import de.quavero.settlements.runtime.planner.CityDistrictLayout;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.planner.RoadNetworkPlan;
import de.quavero.settlements.runtime.planner.SettlementPlan;
import de.quavero.settlements.runtime.worldgen.road.profile.HalfBlockRoadProfilePlanner;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainRegion;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class WorldBlueprintV3CityMaterializer {

    private static HalfBlockRoadProfilePlanner.Profile planHalfBlockSpan(
            int start,
            int end,
            int limit,
            WorldBlueprintV3.RoadClass roadClass,
            int lowerBound,
            int upperBound,
            List<WorldBlueprintV3.RoadFlatRange> flatRanges) {
        // Ranges ending past the limit are dropped whole rather than clipped.
        List<HalfBlockRoadProfilePlanner.FlatRange> planRanges = flatRanges.stream()
                .filter(range -> range.toBlockInclusive() <= limit)
                .map(range -> new HalfBlockRoadProfilePlanner.FlatRange(
                        range.fromBlockInclusive(), range.toBlockInclusive()))
                .toList();
        return HalfBlockRoadProfilePlanner.plan(new HalfBlockRoadProfilePlanner.Request(
                start,
                end,
                limit,
                profileRoadClass(roadClass),
                lowerBound,
                upperBound,
                planRanges));
    }

    /**
     * Footpaths have no class of their own in the profile planner and are planned as LOCAL.
     */
    private static HalfBlockRoadProfilePlanner.RoadClass profileRoadClass(WorldBlueprintV3.RoadClass roadClass) {
        return switch (roadClass) {
            case PRIMARY -> HalfBlockRoadProfilePlanner.RoadClass.MAIN;
            case SECONDARY -> HalfBlockRoadProfilePlanner.RoadClass.COLLECTOR;
            case LOCAL, FOOTPATH -> HalfBlockRoadProfilePlanner.RoadClass.LOCAL;
        };
    }

    private static int landingBlocks(WorldBlueprintV3.RoadClass roadClass) {
        return switch (roadClass) {
            case PRIMARY -> 8;
            case SECONDARY -> 6;
            case LOCAL, FOOTPATH -> 4;
        };
    }

    /**
     * Marks a flat stretch around every interior control point so the profile planner does not
     * slope through bends. Both endpoints are skipped, and a path with two or fewer points has no
     * bends.
     */
    private static List<WorldBlueprintV3.RoadFlatRange> curveFlatRanges(WorldBlueprintV3.RoadPath path) {
        if (path.centerLine().size() <= 2) {
            return List.of();
        }
        int radius = switch (path.roadClass()) {
            case PRIMARY -> 4;
            case SECONDARY -> 3;
            case LOCAL, FOOTPATH -> 2;
        };
        int horizontalBlocks = path.horizontalBlocks();
        ArrayList<WorldBlueprintV3.RoadFlatRange> ranges = new ArrayList<>();
        for (int index = 1; index < path.centerLine().size() - 1; index++) {
            int offset = path.controlPointOffset(index);
            // Clipped to [0, horizontalBlocks]. A PRIMARY bend at offset 2 gives [0,6].
            // Zero-length ranges are dropped, and overlapping ranges are kept as separate entries.
            int from = Math.max(0, offset - radius);
            int to = Math.min(horizontalBlocks, offset + radius);
            if (to > from) {
                ranges.add(new WorldBlueprintV3.RoadFlatRange(from, to));
            }
        }
        return List.copyOf(ranges);
    }

    /**
     * Intersects each range with [from, to] and rebases it so that from becomes 0. Range [10,20]
     * in window [15,30] becomes [0,5]. Empty intersections are dropped.
     */
    private static List<WorldBlueprintV3.RoadFlatRange> clippedRanges(
            List<WorldBlueprintV3.RoadFlatRange> ranges,
            int from,
            int to) {
        ArrayList<WorldBlueprintV3.RoadFlatRange> clipped = new ArrayList<>();
        for (WorldBlueprintV3.RoadFlatRange range : ranges) {
            int rangeFrom = Math.max(from, range.fromBlockInclusive());
            int rangeTo = Math.min(to, range.toBlockInclusive());
            if (rangeTo > rangeFrom) {
                clipped.add(new WorldBlueprintV3.RoadFlatRange(rangeFrom - from, rangeTo - from));
            }
        }
        return List.copyOf(clipped);
    }

    /**
     * Appends flat landings at the start and end of a span of the given length. A count of zero or
     * less adds nothing at that end.
     */
    private static void addLandingRanges(
            List<WorldBlueprintV3.RoadFlatRange> ranges,
            int length,
            int startBlocks,
            int endBlocks) {
        if (startBlocks > 0) {
            ranges.add(new WorldBlueprintV3.RoadFlatRange(0, startBlocks));
        }
        if (endBlocks > 0) {
            ranges.add(new WorldBlueprintV3.RoadFlatRange(length - endBlocks, length));
        }
    }

    private static List<Integer> boxed(int[] values) {
        ArrayList<Integer> list = new ArrayList<>(values.length);
        for (int value : values) {
            list.add(value);
        }
        return List.copyOf(list);
    }

    private static String materialProfile(boolean polishedAndesite, String fallback) {
        return polishedAndesite ? "minecraft:polished_andesite" : fallback;
    }

    /**
     * Averages the first-air heights at control points segmentIndex-1 and segmentIndex, so
     * segmentIndex must be at least 1. floorDiv rounds toward negative infinity, so 64 and 65 give
     * 64, and -3 and -2 give -3. A non-empty half-block surface profile takes precedence. The
     * per-point first-air profile is used only when it has exactly one entry per center-line
     * point; otherwise fallbackY is returned.
     */
    private static int roadSegmentFirstAirY(WorldBlueprintV3.RoadPath path, int segmentIndex, int fallbackY) {
        if (!path.surfaceHalfYProfile().isEmpty()) {
            return Math.floorDiv(
                    firstAirYFromSurfaceHalfY(path.controlPointSurfaceHalfY(segmentIndex - 1))
                            + firstAirYFromSurfaceHalfY(path.controlPointSurfaceHalfY(segmentIndex)),
                    2);
        }
        if (path.firstAirYProfile().size() != path.centerLine().size()) {
            return fallbackY;
        }
        return Math.floorDiv(
                path.firstAirYProfile().get(segmentIndex - 1)
                        + path.firstAirYProfile().get(segmentIndex),
                2);
    }

    /**
     * Converts a surface height in half blocks to the first air Y, rounding up on a half step. For
     * example 6 gives 3, 7 gives 4, and -3 gives -1, because floorDiv and floorMod keep negative
     * heights rounding the same way.
     */
    private static int firstAirYFromSurfaceHalfY(int surfaceHalfY) {
        return Math.floorDiv(surfaceHalfY, 2) + (Math.floorMod(surfaceHalfY, 2) == 0 ? 0 : 1);
    }

    /**
     * Clamps the point into the rectangle, then moves exactly one coordinate onto the nearest
     * edge. Ties go to the first match in the order minX, maxX, minZ, maxZ. For rect (0,0)-(10,10)
     * and point (3,3), left and top are both 3, so the result is (0,3).
     */
    private static WorldBlueprintV3.Point projectToEdge(WorldBlueprintV3.Point point, TerrainRegion.Rect rect) {
        int x = clamp(point.x(), rect.minX(), rect.maxX());
        int z = clamp(point.z(), rect.minZ(), rect.maxZ());
        int left = Math.abs(x - rect.minX());
        int right = Math.abs(rect.maxX() - x);
        int top = Math.abs(z - rect.minZ());
        int bottom = Math.abs(rect.maxZ() - z);
        int nearest = Math.min(Math.min(left, right), Math.min(top, bottom));
        if (nearest == left) {
            x = rect.minX();
        } else if (nearest == right) {
            x = rect.maxX();
        } else if (nearest == top) {
            z = rect.minZ();
        } else {
            z = rect.maxZ();
        }
        return new WorldBlueprintV3.Point(x, z);
    }

    /**
     * The union covers every rectangle plus every road footprint. Building access paths contribute
     * their surface bounds and never get sidewalk padding.
     */
    private static WorldBlueprintV3.Bounds unionBounds(
            Collection<TerrainRegion.Rect> rects,
            List<WorldBlueprintV3.RoadPath> paths,
            boolean includeSidewalks) {
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (TerrainRegion.Rect rect : rects) {
            minX = Math.min(minX, rect.minX());
            minZ = Math.min(minZ, rect.minZ());
            maxX = Math.max(maxX, rect.maxX());
            maxZ = Math.max(maxZ, rect.maxZ());
        }
        for (WorldBlueprintV3.RoadPath path : paths) {
            if (buildingAccessPath(path)) {
                TerrainRegion.Rect rect = buildingAccessSurfaceBounds(path);
                minX = Math.min(minX, rect.minX());
                minZ = Math.min(minZ, rect.minZ());
                maxX = Math.max(maxX, rect.maxX());
                maxZ = Math.max(maxZ, rect.maxZ());
                continue;
            }
            // The half width is rounded up, e.g. width 5 gives 3 and width 4 gives 2, plus the
            // class sidewalk blocks when requested.
            int halfWidth = (path.widthBlocks() + 1) / 2
                    + (includeSidewalks ? path.roadClass().citySidewalkBlocksPerSide() : 0);
            for (WorldBlueprintV3.Point point : path.centerLine()) {
                minX = Math.min(minX, point.x() - halfWidth);
                minZ = Math.min(minZ, point.z() - halfWidth);
                maxX = Math.max(maxX, point.x() + halfWidth);
                maxZ = Math.max(maxZ, point.z() + halfWidth);
            }
        }
        // Only the minX sentinel is checked. It stays at MAX_VALUE when there are no rectangles
        // and no path added a point.
        if (minX == Integer.MAX_VALUE) {
            throw new IllegalStateException("empty V3 built union");
        }
        return new WorldBlueprintV3.Bounds(minX, minZ, maxX, maxZ);
    }

    private static WorldBlueprintV3.Bounds enclosing(List<WorldBlueprintV3.Bounds> bounds) {
        // An empty list throws here from orElseThrow.
        int minX = bounds.stream().mapToInt(WorldBlueprintV3.Bounds::minX).min().orElseThrow();
        int minZ = bounds.stream().mapToInt(WorldBlueprintV3.Bounds::minZ).min().orElseThrow();
        int maxX = bounds.stream().mapToInt(WorldBlueprintV3.Bounds::maxX).max().orElseThrow();
        int maxZ = bounds.stream().mapToInt(WorldBlueprintV3.Bounds::maxZ).max().orElseThrow();
        return new WorldBlueprintV3.Bounds(minX, minZ, maxX, maxZ);
    }

    private static WorldBlueprintV3.Bounds blueprintBounds(TerrainRegion.Rect rect) {
        return new WorldBlueprintV3.Bounds(rect.minX(), rect.minZ(), rect.maxX(), rect.maxZ());
    }

    /**
     * Returns the center of a grid cell. cellSize 16 at pos (2,-1) with origin (100,200) gives
     * (140,192). With an odd cellSize the center rounds down.
     */
    private static WorldBlueprintV3.Point worldCellCenter(GridPos pos, int cellSize, int originX, int originZ) {
        return new WorldBlueprintV3.Point(
                originX + pos.x() * cellSize + cellSize / 2,
                originZ + pos.z() * cellSize + cellSize / 2);
    }

    private static WorldBlueprintV3.Point worldPoint(RoadNetworkPlan.BlockPoint point, int originX, int originZ) {
        return new WorldBlueprintV3.Point(originX + point.x(), originZ + point.z());
    }

    /**
     * Clamps to 3..15, then drops an even width to the odd width below it. 2 becomes 3, 8 becomes
     * 7, 16 becomes 15, and 15 stays 15.
     */
    private static int oddWidth(int width) {
        int clamped = Math.max(3, Math.min(15, width));
        return (clamped & 1) == 0 ? clamped - 1 : clamped;
    }

    /**
     * Rejects any footpath width outside 1..2 rather than clamping it, so bad plan data fails
     * loudly.
     */
    static int exactFootpathWidth(RoadNetworkPlan.AccessSegment segment) {
        if (segment.width() < 1 || segment.width() > 2) {
            throw new IllegalStateException(
                    "pedestrian access " + segment.segmentId() + " width must remain in the exact 1..2 block contract");
        }
        return segment.width();
    }

    /**
     * Same rule as footpaths but with the 1..15 range used for building access roads.
     */
    private static int exactAccessWidth(RoadNetworkPlan.AccessSegment segment) {
        if (segment.width() < 1 || segment.width() > 15) {
            throw new IllegalStateException(
                    "building access " + segment.segmentId() + " width must fit the persisted 1..15 block road contract");
        }
        return segment.width();
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The hash depends only on sorted keys and their content, so map iteration order never changes
     * it. The B, R and P prefixes keep the three tables from colliding. Any change to this text
     * format changes the hash of every catalog.
     */
    static String assetCatalogHash(RuntimeAssetCatalog.Snapshot snapshot) {
        StringBuilder builder = new StringBuilder(8192);
        snapshot.buildingDefinitions().entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(entry -> builder.append("B|").append(entry.getKey()).append('|')
                        .append(entry.getValue().contentHash()).append('\n'));
        snapshot.roadDefinitions().entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(entry -> builder.append("R|").append(entry.getKey()).append('|')
                        .append(entry.getValue().contentHash()).append('\n'));
        snapshot.roadProfiles().entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(entry -> builder.append("P|").append(entry.getKey()).append('|')
                        .append(entry.getValue()).append('\n'));
        return CityWorldV3Math.sha256(builder.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Buildings are ordered by plot id so the spec list is the same whatever order the plan holds
     * them in. Layouts the frozen legacy catalog supports get specs without occupied cells. All
     * others carry their occupied cells, sorted.
     */
    private static List<WorldBlueprintV3.BuildingSpec> buildingSpecs(SettlementPlan plan) {
        ArrayList<WorldBlueprintV3.BuildingSpec> specs = new ArrayList<>();
        boolean supports = FrozenLegacyCityAssetCatalog.supports(plan.materializedLayoutVersion());
        for (BuildingPlacement placement : plan.buildings().stream()
                .sorted(Comparator.comparing(placement -> placement.plot().id())).toList()) {
            specs.add(supports
                    ? new WorldBlueprintV3.BuildingSpec(
                            placement.buildingAssetId(),
                            placement.plot().id(),
                            placement.plot().cell().x(),
                            placement.plot().cell().z(),
                            placement.rotation().quarterTurnsClockwise(),
                            placement.mirror(),
                            placement.placementSeed())
                    : new WorldBlueprintV3.BuildingSpec(
                            placement.buildingAssetId(),
                            placement.plot().id(),
                            placement.plot().cell().x(),
                            placement.plot().cell().z(),
                            placement.rotation().quarterTurnsClockwise(),
                            placement.mirror(),
                            placement.placementSeed(),
                            placement.occupiedCells().stream()
                                    .sorted()
                                    .map(pos -> new WorldBlueprintV3.Point(pos.x(), pos.z()))
                                    .toList()));
        }
        return List.copyOf(specs);
    }

    /**
     * Every collection is sorted or written in a fixed order so that equal plans hash equally.
     * Changing any appended field or separator changes the hash of every plan.
     */
    static String settlementPlanHash(SettlementPlan plan) {
        StringBuilder builder = new StringBuilder(4096);
        builder.append(plan.settlementId()).append('|').append(plan.seed()).append('|')
                .append(plan.roadProfile()).append('|').append(plan.gridCellSize()).append('\n');
        plan.buildings().stream().sorted(Comparator.comparing(placement -> placement.plot().id()))
                .forEach(placement -> builder.append("B|").append(placement.buildingAssetId()).append('|')
                        .append(placement.plot().id()).append('|').append(placement.plot().cell()).append('|')
                        .append(placement.rotation().quarterTurnsClockwise()).append('|')
                        .append(placement.mirror()).append('|').append(placement.placementSeed())
                        .append(plan.materializedLayoutVersion() == 8
                                ? "|" + placement.occupiedCells().stream().sorted().toList()
                                : "")
                        .append('\n'));
        plan.roads().stream().sorted(Comparator.comparing(placement -> placement.cell()))
                .forEach(placement -> builder.append("R|").append(placement.roadAssetId()).append('|')
                        .append(placement.cell()).append('|')
                        .append(placement.rotation().quarterTurnsClockwise()).append('|')
                        .append(placement.placementSeed()).append('\n'));
        appendCityLayout(builder, plan.cityLayout());
        appendRoadNetwork(builder, plan.roadNetwork());
        return CityWorldV3Math.sha256(builder.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void appendCityLayout(StringBuilder builder, CityDistrictLayout layout) {
        builder.append("CL|").append(layout.schemaVersion()).append('|').append(layout.layoutVersion())
                .append('|').append(layout.contractId()).append('\n');
        layout.districts().stream().sorted(Comparator.comparing(CityDistrictLayout.District::id))
                .forEach(district -> {
                    builder.append("D|").append(district.id()).append('|').append(district.role().name())
                            .append('|').append(district.maximumBuildings()).append('|');
                    district.roadCells().stream().sorted().forEach(pos -> appendGrid(builder, pos));
                    builder.append('|');
                    district.plotCells().stream().sorted().forEach(pos -> appendGrid(builder, pos));
                    builder.append('\n');
                });
        layout.connectors().stream().sorted(Comparator.comparing(CityDistrictLayout.Connector::id))
                .forEach(connector -> {
                    builder.append("C|").append(connector.id()).append('|')
                            .append(connector.fromDistrictId()).append('|').append(connector.toDistrictId())
                            .append('|').append(connector.maximumHeightDelta()).append('|');
                    // Connector road cells are appended in their given order, not sorted, so
                    // reordering them changes the hash.
                    connector.orderedRoadCells().forEach(pos -> appendGrid(builder, pos));
                    CityDistrictLayout.BridgeRule rule = connector.bridgeRule();
                    builder.append('|').append(rule.enabled()).append('|')
                            .append(rule.minimumWaterSpan()).append('|')
                            .append(rule.maximumWaterSpan()).append('|')
                            .append(rule.maximumPierDepth()).append('|')
                            .append(rule.maximumBankHeightDifference()).append('|')
                            .append(rule.minimumPillarSpacing()).append('|')
                            .append(rule.maximumPillarSpacing()).append('|')
                            .append(rule.maximumBridgesPerConnector()).append('|')
                            .append(rule.asphaltBlockId()).append('|')
                            .append(rule.sidewalkBlockId()).append('|')
                            .append(rule.railingBlockId()).append('|');
                    // Structural block ids keep their list order and each is followed by a comma.
                    rule.structuralBlockIds().forEach(block -> builder.append(block).append(','));
                    builder.append('|').append(rule.visualReference()).append('\n');
                });
        layout.expansionSockets().stream()
                .sorted(Comparator.comparing(CityDistrictLayout.ExpansionSocket::id))
                .forEach(socket -> {
                    builder.append("X|").append(socket.id()).append('|').append(socket.role().name())
                            .append('|').append(socket.districtId()).append('|');
                    appendGrid(builder, socket.roadCell());
                    builder.append('|').append(socket.outward().name()).append('|')
                            .append(socket.reservedRadiusBlocks()).append('\n');
                });
    }

    private static void appendRoadNetwork(StringBuilder builder, RoadNetworkPlan plan) {
        builder.append("RN|");
        appendGrid(builder, plan.officialEntrance());
        builder.append('|').append(plan.entranceOutward().name()).append('|')
                .append(plan.roadWidth()).append('|')
                .append(plan.corridorWidth()).append('|')
                .append(plan.inheritedConnectorWidth()).append('\n');
        // Sorting by GridPos key keeps map iteration order out of the hash.
        plan.cellClasses().entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    builder.append("RC|");
                    appendGrid(builder, entry.getKey());
                    builder.append('|').append(entry.getValue().name()).append('\n');
                });
        plan.endpointRoles().entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    builder.append("RE|");
                    appendGrid(builder, entry.getKey());
                    builder.append('|').append(entry.getValue().name()).append('\n');
                });
        plan.publicSegments().stream().sorted(Comparator.comparing(RoadNetworkPlan.PublicSegment::segmentId))
                .forEach(segment -> {
                    builder.append("RP|").append(segment.segmentId()).append('|')
                            .append(segment.roadClass().name()).append('|').append(segment.width())
                            .append('|');
                    // No separator is needed between these positions because each is wrapped in
                    // parentheses.
                    appendGrid(builder, segment.startCell());
                    appendGrid(builder, segment.endCell());
                    appendBlockPoint(builder, segment.start());
                    appendBlockPoint(builder, segment.end());
                    builder.append('|');
                    // Height samples and affected cells are written in path order, so that order
                    // is part of the hash.
                    segment.heightProfile().forEach(sample -> {
                        appendBlockPoint(builder, sample.point());
                        builder.append('@').append(sample.surfaceY()).append(';');
                    });
                    builder.append('|');
                    segment.affectedGridCells().forEach(pos -> appendGrid(builder, pos));
                    builder.append('\n');
                });
        plan.accessSegments().stream().sorted(Comparator.comparing(RoadNetworkPlan.AccessSegment::segmentId))
                .forEach(segment -> {
                    builder.append("RA|").append(segment.segmentId()).append('|')
                            .append(segment.plotId()).append('|')
                            .append(segment.buildingAssetId()).append('|')
                            .append(segment.connectorId()).append('|');
                    appendGrid(builder, segment.roadCell());
                    appendGrid(builder, segment.lotCell());
                    builder.append('|').append(segment.directionToRoad().name()).append('|')
                            .append(segment.width()).append('|')
                            .append(segment.connectionCategory()).append('|');
                    appendBlockPoint(builder, segment.publicJunction());
                    appendBlockPoint(builder, segment.connector());
                    builder.append('|');
                    segment.surfaceRectangles().forEach(rect -> builder.append(rect.minX()).append(',')
                            .append(rect.minZ()).append(',').append(rect.maxX()).append(',')
                            .append(rect.maxZ()).append(';'));
                    builder.append('|');
                    segment.heightProfile().forEach(sample -> {
                        appendBlockPoint(builder, sample.point());
                        builder.append('@').append(sample.surfaceY()).append(';');
                    });
                    builder.append('|');
                    // Terminal roles are sorted by enum ordinal, so reordering the enum constants
                    // changes existing hashes.
                    segment.terminalRoles().stream().sorted(Comparator.comparingInt(Enum::ordinal))
                            .forEach(role -> builder.append(role.name()).append(','));
                    builder.append('\n');
                });
    }

    private static void appendGrid(StringBuilder builder, GridPos pos) {
        builder.append('(').append(pos.x()).append(',').append(pos.z()).append(')');
    }

    private static void appendBlockPoint(StringBuilder builder, RoadNetworkPlan.BlockPoint point) {
        builder.append('(').append(point.x()).append(',').append(point.y()).append(',')
                .append(point.z()).append(')');
    }

    // Supplies the natural terrain's first air block height at a world column.
    @FunctionalInterface
    private interface NaturalHeightView {
        int firstAirY(int x, int z, MacroZone zone);
    }
}
