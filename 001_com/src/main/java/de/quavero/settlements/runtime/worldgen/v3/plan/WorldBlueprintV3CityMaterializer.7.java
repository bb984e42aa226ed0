package de.quavero.settlements.runtime.worldgen.v3.plan;

import de.quavero.settlements.runtime.planner.BuildingPlacement;
import de.quavero.settlements.runtime.planner.CardinalDirection;
import de.quavero.settlements.runtime.planner.CityDistrictLayout;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.planner.SettlementPlan;
import de.quavero.settlements.runtime.worldgen.terrain.CityHydrologyPlan;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainRegion;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class WorldBlueprintV3CityMaterializer {

    @FunctionalInterface
    private interface NaturalHeightView {
        /**
         * Gives the first air block above natural terrain at a column in the given zone.
         */
        int firstAirY(int x, int z, MacroZone zone);
    }

    record LocalRoadFootprintSegment(WorldBlueprintV3.RoadPath path, int segmentIndex, TerrainRegion.Rect bounds) {
        LocalRoadFootprintSegment {
            Objects.requireNonNull(path, "C3 local road footprint path");
            Objects.requireNonNull(bounds, "C3 local road footprint bounds");
            // Segment index i means the segment from centre-line point i - 1 to point i, so valid
            // values are 1 to size - 1, and the path needs at least two points.
            if (segmentIndex < 1 || segmentIndex >= path.centerLine().size()) {
                throw new IllegalArgumentException("invalid C3 local road footprint segment");
            }
        }
    }

    private static CityHydrologyPlan.Bridge bridgeGeometry(
            String bridgeKey,
            WorldBlueprintV3.RoadPath path,
            WorldBlueprintV3.Point bridgeStart,
            WorldBlueprintV3.Point bridgeEnd,
            int sectorMainHeight,
            int terrainGap,
            long seed) {
        // Equal Z on both banks means the span runs along X. Any other pair is handled as a span
        // along Z.
        boolean alongX = bridgeStart.z() == bridgeEnd.z();
        int start = alongX ? Math.min(bridgeStart.x(), bridgeEnd.x()) : Math.min(bridgeStart.z(), bridgeEnd.z());
        int end = alongX ? Math.max(bridgeStart.x(), bridgeEnd.x()) : Math.max(bridgeStart.z(), bridgeEnd.z());
        int lateralCenter = alongX ? bridgeStart.z() : bridgeStart.x();
        int margin = 2;
        // Two extra blocks on each side of the road. For an even width, (width - 1) / 2 puts the
        // extra block on the high side: width 4 gives 8 blocks, from centre - 3 to centre + 4.
        int width = path.widthBlocks() + margin * 2;
        int firstLateral = lateralCenter - (width - 1) / 2;
        int lastLateral = firstLateral + width - 1;
        TerrainRegion.Rect footprint = alongX
                ? new TerrainRegion.Rect(start, firstLateral, end, lastLateral)
                : new TerrainRegion.Rect(firstLateral, start, lastLateral, end);
        // The inner collision box leaves out the first and last block of the span, which rest on
        // the banks.
        TerrainRegion.Rect innerCollision = alongX
                ? new TerrainRegion.Rect(start + 1, firstLateral, end - 1, lastLateral)
                : new TerrainRegion.Rect(firstLateral, start + 1, lastLateral, end - 1);
        // Vehicle collision is at most three blocks wide, centred on the lane, even on wider
        // roads.
        int collisionWidth = Math.min(3, path.widthBlocks());
        int firstCollisionLateral = lateralCenter - (collisionWidth - 1) / 2;
        int lastCollisionLateral = firstCollisionLateral + collisionWidth - 1;
        TerrainRegion.Rect vehicleCollision = alongX
                ? new TerrainRegion.Rect(start, firstCollisionLateral, end, lastCollisionLateral)
                : new TerrainRegion.Rect(firstCollisionLateral, start, lastCollisionLateral, end);
        // Both bank points must be exact centre-line control points, because their indices look up
        // the stored heights. The first match is used.
        int firstRoadPoint = path.centerLine().indexOf(bridgeStart);
        int lastRoadPoint = path.centerLine().indexOf(bridgeEnd);
        if (firstRoadPoint < 0 || lastRoadPoint < 0) {
            throw new IllegalStateException("bridge banks lack persisted road heights");
        }
        int deckY;
        int slopeRise;
        // A half-Y profile takes precedence over a first-air profile when the path has both.
        if (!path.surfaceHalfYProfile().isEmpty()) {
            // Beide Ufer muessen dieselbe ganzzahlige Blockhoehe (gerades HalfY) tragen.
            int leftHalfY = path.controlPointSurfaceHalfY(firstRoadPoint);
            int rightHalfY = path.controlPointSurfaceHalfY(lastRoadPoint);
            // An odd halfY would be a half-block landing. floorMod keeps the parity test correct
            // for negative values.
            if (leftHalfY != rightHalfY || Math.floorMod(leftHalfY, 2) != 0) {
                throw new IllegalStateException(
                        "C3 bridge deck must be one flat full-block halfY landing");
            }
            // floorDiv rounds toward minus infinity, so halfY 130 gives 65 and halfY -4 gives -2.
            deckY = Math.floorDiv(leftHalfY, 2);
            slopeRise = 0;
        } else if (!path.firstAirYProfile().isEmpty()) {
            int leftY = path.firstAirYProfile().get(firstRoadPoint);
            int rightY = path.firstAirYProfile().get(lastRoadPoint);
            // Without half-Y data the deck takes the higher bank, and the difference is kept as
            // the slope rise.
            deckY = Math.max(leftY, rightY);
            slopeRise = Math.abs(leftY - rightY);
        } else {
            throw new IllegalStateException("bridge banks lack persisted road heights");
        }
        // The footing sits at most 30 blocks below the deck and never below sector main height
        // minus 9. With deck 70 and main height 64, max(40, 55) gives 55.
        int footingY = Math.max(deckY - 30, sectorMainHeight - 9);
        int pierTopY = deckY - 3;
        // One pier per full 10 blocks of terrain gap, and at least one. A gap of 25 gives 2, a gap
        // of 5 gives 1.
        int pierCount = Math.max(1, terrainGap / 10);
        ArrayList<CityHydrologyPlan.Pier> piers = new ArrayList<>(pierCount);
        for (int index = 0; index < pierCount; index++) {
            // Piers split the span into pierCount + 1 equal parts, with integer division rounding
            // down. Span 100..130 with 2 piers puts them at 110 and 120.
            int along = start + (index + 1) * (end - start) / (pierCount + 1);
            // Both support columns stand one block inside the lateral edges of the footprint.
            int firstFoundationLateral = firstLateral + 1;
            int lastFoundationLateral = lastLateral - 1;
            CityHydrologyPlan.SupportColumn firstColumn = alongX
                    ? new CityHydrologyPlan.SupportColumn(
                            along, firstFoundationLateral, footingY, pierTopY)
                    : new CityHydrologyPlan.SupportColumn(
                            firstFoundationLateral, along, footingY, pierTopY);
            CityHydrologyPlan.SupportColumn secondColumn = alongX
                    ? new CityHydrologyPlan.SupportColumn(
                            along, lastFoundationLateral, footingY, pierTopY)
                    : new CityHydrologyPlan.SupportColumn(
                            lastFoundationLateral, along, footingY, pierTopY);
            piers.add(new CityHydrologyPlan.Pier(along, List.of(firstColumn, secondColumn)));
        }
        // The style comes from the upper 32 bits of the seed. floorMod keeps the index
        // non-negative when that int is negative.
        CityHydrologyPlan.BridgeStyle style = CityHydrologyPlan.BridgeStyle.values()[Math.floorMod(
                (int) (seed >>> 32), CityHydrologyPlan.BridgeStyle.values().length)];
        // The entry direction points from the start bank toward the end bank.
        CardinalDirection entry = alongX
                ? bridgeStart.x() < bridgeEnd.x() ? CardinalDirection.EAST : CardinalDirection.WEST
                : bridgeStart.z() < bridgeEnd.z() ? CardinalDirection.SOUTH : CardinalDirection.NORTH;
        return new CityHydrologyPlan.Bridge(
                "v3_bridge_" + bridgeKey + "_" + path.id(),
                path.id(),
                style,
                entry,
                footprint,
                footprint,
                innerCollision,
                vehicleCollision,
                deckY,
                terrainGap,
                slopeRise,
                path.widthBlocks(),
                margin,
                piers,
                "b7_settlements:city_asphalt_v2",
                "b7_settlements:city_sidewalk_v2",
                "minecraft:iron_bars",
                List.of(
                        "minecraft:stone_bricks",
                        "minecraft:cracked_stone_bricks",
                        "minecraft:mossy_stone_bricks",
                        "minecraft:polished_andesite"),
                "exec-b7e53602-ac7a-40d7-b339-d3a99bf6b33c");
    }

    /**
     * Prueft, ob die Kollisionsbox ein um den Abstand erweitertes Grundstueck schneidet.
     */
    private static boolean intersectsAnyLot(
            WorldBlueprintV3.Bounds collision,
            Map<String, TerrainRegion.Rect> lotBounds,
            int clearance) {
        // Each lot grows by the clearance on every side. A lot spanning 10..20 with clearance 2 is
        // tested as 8..22.
        for (TerrainRegion.Rect lot : lotBounds.values()) {
            if (rectanglesIntersect(
                    collision.minX(), collision.minZ(), collision.maxX(), collision.maxZ(),
                    lot.minX() - clearance, lot.minZ() - clearance,
                    lot.maxX() + clearance, lot.maxZ() + clearance)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prueft die Kollisionsbox gegen die um halbe Breite und Abstand erweiterten Segmenthuellen
     * aller anderen Strassen.
     */
    private static boolean intersectsOtherRoad(
            List<WorldBlueprintV3.RoadPath> roads,
            int ownerRoadIndex,
            WorldBlueprintV3.Bounds collision,
            int clearance) {
        for (int index = 0; index < roads.size(); index++) {
            if (index == ownerRoadIndex) {
                continue;
            }
            WorldBlueprintV3.RoadPath road = roads.get(index);
            // Half-width rounds up, so width 5 gives 3, plus clearance. Each segment is tested
            // with its whole bounding box, so a diagonal segment covers its full rectangle.
            int halfWidth = (road.widthBlocks() + 1) / 2 + clearance;
            for (int pointIndex = 1; pointIndex < road.centerLine().size(); pointIndex++) {
                WorldBlueprintV3.Point previous = road.centerLine().get(pointIndex - 1);
                WorldBlueprintV3.Point current = road.centerLine().get(pointIndex);
                int roadMinX = Math.min(previous.x(), current.x()) - halfWidth;
                int roadMinZ = Math.min(previous.z(), current.z()) - halfWidth;
                int roadMaxX = Math.max(previous.x(), current.x()) + halfWidth;
                int roadMaxZ = Math.max(previous.z(), current.z()) + halfWidth;
                if (rectanglesIntersect(
                        collision.minX(), collision.minZ(), collision.maxX(), collision.maxZ(),
                        roadMinX, roadMinZ, roadMaxX, roadMaxZ)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean rectanglesIntersect(
            int leftMinX, int leftMinZ, int leftMaxX, int leftMaxZ,
            int rightMinX, int rightMinZ, int rightMaxX, int rightMaxZ) {
        // All bounds are inclusive, so rectangles that only share an edge still count as
        // intersecting.
        return leftMinX <= rightMaxX
                && leftMaxX >= rightMinX
                && leftMinZ <= rightMaxZ
                && leftMaxZ >= rightMinZ;
    }

    private static void addDistinct(
            ArrayList<WorldBlueprintV3.Point> target,
            WorldBlueprintV3.Point point) {
        // Only a repeat of the last point is dropped. Repeats further apart are kept.
        if (target.isEmpty() || !target.getLast().equals(point)) {
            target.add(point);
        }
    }

    private static ArrayList<WorldBlueprintV3.DistrictSpec> districts(
            SettlementPlan plan,
            int originX,
            int originZ,
            Map<String, Integer> districtHeights,
            Map<String, TerrainRegion.Rect> footprints,
            Map<String, WorldBlueprintV3.Point> doorPoints) {
        ArrayList<WorldBlueprintV3.DistrictSpec> districts = new ArrayList<>();
        // If two buildings share a cell, the later one replaces the earlier.
        Map<GridPos, BuildingPlacement> placementByCell = new HashMap<>();
        plan.buildings().forEach(building -> placementByCell.put(building.plot().cell(), building));
        for (CityDistrictLayout.District district : plan.cityLayout().districts()) {
            ArrayList<WorldBlueprintV3.PlotSpec> plots = new ArrayList<>();
            // Cells are sorted so the plot order stays the same from run to run.
            for (GridPos cell : district.plotCells().stream().sorted().toList()) {
                BuildingPlacement building = placementByCell.get(cell);
                if (building == null) {
                    continue;
                }
                TerrainRegion.Rect footprint = footprints.get(building.plot().id());
                plots.add(new WorldBlueprintV3.PlotSpec(
                        building.plot().id(),
                        blueprintBounds(footprint),
                        doorPoints.get(building.plot().id())));
            }
            // Cells without a building are skipped, but the number of plots found must still equal
            // the district's maximum building count.
            if (plots.size() != district.maximumBuildings()) {
                throw new IllegalStateException("V3 district building count drifted: "
                        + district.id() + "=" + plots.size() + "/" + district.maximumBuildings());
            }
            WorldBlueprintV3.Bounds terrain = enclosing(plots.stream().map(WorldBlueprintV3.PlotSpec::bounds).toList());
            districts.add(new WorldBlueprintV3.DistrictSpec(
                    district.id(),
                    Objects.requireNonNull(districtHeights.get(district.id()), "missing V3 district height"),
                    terrain,
                    plots));
        }
        return districts;
    }

    /**
     * C3-Bezirksgeometrie, bei der jeder Bezirk dieselbe vorgegebene Hoehe erhaelt.
     */
    static List<WorldBlueprintV3.DistrictSpec> c3DistrictGeometry(
            SettlementPlan plan, int originX, int originZ, Map<String, TerrainRegion.Rect> footprints,
            Map<String, WorldBlueprintV3.Point> doorPoints, int mainHeightY) {
        Objects.requireNonNull(plan, "C3 district settlement plan");
        LinkedHashMap<String, Integer> heights = new LinkedHashMap<>();
        for (CityDistrictLayout.District district : plan.cityLayout().districts()) {
            heights.put(district.id(), mainHeightY);
        }
        // Map.copyOf throws on null keys or values, so neither input map may contain them.
        return List.copyOf(districts(
                plan,
                originX,
                originZ,
                heights,
                Map.copyOf(footprints),
                Map.copyOf(doorPoints)));
    }

    static List<LocalRoadFootprintSegment> c3LocalRoadFootprint(WorldBlueprintV3.RoadGraphSpec graph, boolean sidewalk) {
        Objects.requireNonNull(graph, "C3 local road graph");
        ArrayList<LocalRoadFootprintSegment> footprint = new ArrayList<>();
        for (WorldBlueprintV3.RoadPath road : graph.paths()) {
            // Access paths keep their exact persisted width as one rectangle, recorded as segment
            // 1.
            if (buildingAccessPath(road)) {
                footprint.add(new LocalRoadFootprintSegment(road, 1, buildingAccessSurfaceBounds(road)));
                continue;
            }
            // Margin is the half-width rounded up plus an optional sidewalk. Width 6 with 2
            // sidewalk blocks gives 5. Exact arithmetic throws on int overflow instead of
            // wrapping.
            int margin = (road.widthBlocks() + 1) / 2 + (sidewalk ? road.roadClass().citySidewalkBlocksPerSide() : 0);
            for (int index = 1; index < road.centerLine().size(); index++) {
                WorldBlueprintV3.Point start = road.centerLine().get(index - 1);
                WorldBlueprintV3.Point end = road.centerLine().get(index);
                footprint.add(new LocalRoadFootprintSegment(
                        road,
                        index,
                        new TerrainRegion.Rect(
                                Math.subtractExact(Math.min(start.x(), end.x()), margin),
                                Math.subtractExact(Math.min(start.z(), end.z()), margin),
                                Math.addExact(Math.max(start.x(), end.x()), margin),
                                Math.addExact(Math.max(start.z(), end.z()), margin))));
            }
        }
        return List.copyOf(footprint);
    }

    /** Gerader lokaler Zugangsweg oder Fussweg zu einem Gebaeude. */
    static boolean buildingAccessPath(WorldBlueprintV3.RoadPath path) {
        return path.id().startsWith("access_")
                && (path.roadClass() == WorldBlueprintV3.RoadClass.LOCAL
                || path.roadClass() == WorldBlueprintV3.RoadClass.FOOTPATH)
                && (path.technicalStraight() || path.plannedStraight());
    }

    /**
     * Fahrbahnflaeche eines geraden, achsparallelen Gebaeudezugangs in seiner persistierten Breite.
     */
    static TerrainRegion.Rect buildingAccessSurfaceBounds(WorldBlueprintV3.RoadPath path) {
        // An access path must have exactly two centre-line points, differ on exactly one axis and
        // have non-zero length.
        if (!buildingAccessPath(path) || path.centerLine().size() != 2) {
            throw new IllegalArgumentException("building access requires one persisted straight");
        }
        WorldBlueprintV3.Point start = path.centerLine().getFirst();
        WorldBlueprintV3.Point end = path.centerLine().getLast();
        if (start.x() == end.x() && start.z() != end.z()) {
            int minX = firstCentered(start.x(), path.widthBlocks());
            int maxX = minX + path.widthBlocks() - 1;
            return new TerrainRegion.Rect(minX, Math.min(start.z(), end.z()), maxX, Math.max(start.z(), end.z()));
        }
        if (start.z() == end.z() && start.x() != end.x()) {
            int minZ = firstCentered(start.z(), path.widthBlocks());
            int maxZ = minZ + path.widthBlocks() - 1;
            return new TerrainRegion.Rect(Math.min(start.x(), end.x()), minZ, Math.max(start.x(), end.x()), maxZ);
        }
        throw new IllegalArgumentException("building access must remain cardinal");
    }

    private static int firstCentered(int centerLine, int width) {
        // For width 3, centre 10 gives 9..11. For width 4 it gives 9..12, with the extra block on
        // the high side.
        return centerLine - (width - 1) / 2;
    }

    private static Map<String, Integer> districtBaseYs(
            long seed,
            SettlementPlan plan,
            int originX,
            int originZ,
            int mainDistrictY,
            MacroZone zone,
            NaturalHeightView height,
            boolean halfBlockGeometry) {
        LinkedHashMap<String, Integer> baseYs = new LinkedHashMap<>();
        LinkedHashMap<String, Integer> expectedYs = new LinkedHashMap<>();
        // Zulaessige Hoehenspanne der Bezirke je Layoutversion.
        int requiredSpan;
        switch (plan.cityLayout().layoutVersion()) {
            case 2 -> requiredSpan = 6;
            case 3 -> requiredSpan = 10;
            // Layout 4 without half-block geometry allows only one block of relief.
            case 4 -> requiredSpan = halfBlockGeometry ? 10 : 1;
            case 8 -> requiredSpan = 10;
            default -> throw new IllegalArgumentException("unsupported district height contract");
        }
        int maximumReliefBlocks = requiredSpan;
        for (CityDistrictLayout.District district : plan.cityLayout().districts()) {
            long sumX = 0;
            long sumZ = 0;
            int samples = 0;
            // Natuerliche Hoehe am Schwerpunkt aller Strassen- und Grundstueckszellen.
            for (GridPos cell : district.roadCells()) {
                WorldBlueprintV3.Point sample = worldCellCenter(cell, plan.gridCellSize(), originX, originZ);
                sumX += sample.x();
                sumZ += sample.z();
                samples++;
            }
            for (GridPos cell : district.plotCells()) {
                WorldBlueprintV3.Point sample = worldCellCenter(cell, plan.gridCellSize(), originX, originZ);
                sumX += sample.x();
                sumZ += sample.z();
                samples++;
            }
            if (samples == 0) {
                throw new IllegalStateException("V3 district has no terrain cells");
            }
            // Natural height is sampled at the rounded centroid of all road and plot cell centres,
            // not at each cell.
            int naturalY = height.firstAirY(
                    (int) Math.round((double) sumX / samples),
                    (int) Math.round((double) sumZ / samples), zone);
            // Deterministischer Versatz von -1 bis +1, ausser bei C3-Layouts.
            int jitter = plan.cityLayout().layoutVersion() == 8
                    ? 0
                    : Math.floorMod((int) CityWorldV3Math.mix64(seed ^ district.id().hashCode() ^ 0x4449535452494354L), 3) - 1;
            int desiredY = district.role() == CityDistrictLayout.DistrictRole.MAIN
                    ? mainDistrictY
                    : naturalY + jitter;
            expectedYs.put(district.id(), desiredY);
        }
        int fittedMinimumY;
        // Layout 8 leaves before the window fit and propagates heights along connectors instead.
        // It requires half-block roads.
        if (plan.cityLayout().layoutVersion() == 8) {
            if (!halfBlockGeometry) {
                throw new IllegalStateException("C3 district layout requires half-block roads");
            }
            return c3ConnectorLocalDistrictHeights(plan, mainDistrictY, expectedYs);
        }
        // Layout 2 uses a fixed window centred on the main district. Span 6 with main Y 64 gives
        // 61..67.
        if (plan.cityLayout().layoutVersion() == 2) {
            fittedMinimumY = mainDistrictY - maximumReliefBlocks / 2;
        } else {
            fittedMinimumY = optimalDistrictHeightWindow(
                    mainDistrictY, maximumReliefBlocks, expectedYs.values());
        }
        int fittedMaximumY = fittedMinimumY + maximumReliefBlocks;
        for (CityDistrictLayout.District district : plan.cityLayout().districts()) {
            int baseY = district.role() == CityDistrictLayout.DistrictRole.MAIN
                    ? mainDistrictY
                    : clamp(expectedYs.get(district.id()), fittedMinimumY, fittedMaximumY);
            baseYs.put(district.id(), baseY);
        }
        for (CityDistrictLayout.Connector connector : plan.cityLayout().connectors()) {
            if (!connector.supportsHeightDelta(
                    Math.abs(baseYs.get(connector.fromDistrictId()) - baseYs.get(connector.toDistrictId())),
                    plan.gridCellSize(),
                    halfBlockGeometry ? 10 : 8)) {
                throw new IllegalStateException(
                        "V3 district relief exceeds its persisted road run: " + connector.id());
            }
        }
        return Map.copyOf(baseYs);
    }

    /**
     * Propagiert die Bezugshoehe vom Hauptbezirk entlang der Verbinder: jeder Nachbar bleibt so nah
     * wie moeglich an seiner Wunschhoehe, innerhalb des Hoehenbudgets seines Verbinders.
     */
    private static Map<String, Integer> c3ConnectorLocalDistrictHeights(
            SettlementPlan plan, int mainDistrictY, Map<String, Integer> expectedYs) {
        CityDistrictLayout layout = plan.cityLayout();
        LinkedHashMap<String, Integer> heights = new LinkedHashMap<>();
        heights.put(layout.mainDistrict().id(), mainDistrictY);
        // Connectors are sorted by id so that when a district is reachable from two sides, the
        // same connector wins on every run.
        List<CityDistrictLayout.Connector> connectors = layout.connectors().stream()
                .sorted(Comparator.comparing(CityDistrictLayout.Connector::id))
                .toList();
        // Heights spread outward from the main district. A district fixed earlier in a pass can
        // seed its neighbours later in the same pass. A pass that fixes nothing means some
        // district cannot be reached, and the method throws.
        while (heights.size() < layout.districts().size()) {
            boolean relaxed = false;
            for (CityDistrictLayout.Connector connector : connectors) {
                boolean fromKnown = heights.containsKey(connector.fromDistrictId());
                boolean toKnown = heights.containsKey(connector.toDistrictId());
                if (fromKnown == toKnown) {
                    continue;
                }
                String knownId = fromKnown ? connector.fromDistrictId() : connector.toDistrictId();
                String unknownId = fromKnown ? connector.toDistrictId() : connector.fromDistrictId();
                // Each connector lets a district sit at most one block higher or lower per ten
                // blocks of horizontal run, and never more than the connector's own maximum. For
                // example, a 45-block run with a maximum of 6 gives a delta of 4, so a district
                // expecting Y 70 next to a known Y 64 lands at 68.
                int horizontalBlocks = connector.horizontalRunBlocks(plan.gridCellSize()) / 10;
                int delta = Math.min(connector.maximumHeightDelta(), horizontalBlocks);
                heights.put(unknownId, clamp(Objects.requireNonNull(expectedYs.get(unknownId)),
                        heights.get(knownId) - delta, heights.get(knownId) + delta));
                relaxed = true;
            }
            if (!relaxed) {
                throw new IllegalStateException("C3 district connector tree is disconnected");
            }
        }
        // Connectors between two districts that were both known already were skipped above, so
        // every connector is checked here against the half-block budget of 10.
        for (CityDistrictLayout.Connector connector : connectors) {
            if (!connector.supportsHeightDelta(
                    Math.abs(heights.get(connector.fromDistrictId()) - heights.get(connector.toDistrictId())),
                    plan.gridCellSize(),
                    10)) {
                throw new IllegalStateException(
                        "C3 district relief exceeds its persisted road run: " + connector.id());
            }
        }
        return Map.copyOf(heights);
    }

    /**
     * Waehlt das kleinste maximale Versatzmass und danach die am wenigsten verzerrende Verschiebung.
     * Bei weiterem Gleichstand gewinnt die symmetrischere Lage zum Hub, danach das niedrigere Fenster.
     */
    private static int optimalDistrictHeightWindow(
            int mainDistrictY, int maximumReliefBlocks, Collection<Integer> expectedYs) {
        // This centred start value is always replaced by the first candidate, because any worst
        // distance beats Integer.MAX_VALUE.
        int bestMinimumY = mainDistrictY - maximumReliefBlocks / 2;
        int bestWorstDistance = Integer.MAX_VALUE;
        long bestTotalDistance = Long.MAX_VALUE;
        int bestCenterOffset = Integer.MAX_VALUE;

        // Only windows that contain the main district's Y are tried, so the main district never
        // has to be clamped.
        for (int minimumY = mainDistrictY - maximumReliefBlocks; minimumY <= mainDistrictY; minimumY++) {
            int maximumY = minimumY + maximumReliefBlocks;
            int worstDistance = 0;
            long totalDistance = 0;
            for (int expectedY : expectedYs) {
                int selectedY = clamp(expectedY, minimumY, maximumY);
                int distance = Math.abs(expectedY - selectedY);
                worstDistance = Math.max(worstDistance, distance);
                totalDistance += distance;
            }
            // Twice the distance from the window centre keeps the value whole for odd spans. With
            // span 10 and main Y 64, the window 59..69 scores 0.
            int centerOffset = Math.abs((minimumY + maximumY) - 2 * mainDistrictY);
            if (worstDistance < bestWorstDistance
                    || worstDistance == bestWorstDistance && totalDistance < bestTotalDistance
                    || worstDistance == bestWorstDistance
                    && totalDistance == bestTotalDistance
                    && centerOffset < bestCenterOffset
                    || worstDistance == bestWorstDistance
                    && totalDistance == bestTotalDistance
                    && centerOffset == bestCenterOffset
                    && minimumY < bestMinimumY) {
                bestMinimumY = minimumY;
                bestWorstDistance = worstDistance;
                bestTotalDistance = totalDistance;
                bestCenterOffset = centerOffset;
            }
        }
        return bestMinimumY;
    }
}
