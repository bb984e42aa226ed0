package de.quavero.settlements.runtime.worldgen.v3.plan;

import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.planner.BuildingPlacement;
import de.quavero.settlements.runtime.planner.SettlementPlan;
import de.quavero.settlements.runtime.worldgen.SettlementStructureBuilder;
import de.quavero.settlements.runtime.worldgen.terrain.CityFootprint;
import de.quavero.settlements.runtime.worldgen.terrain.CityPlan;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainRegion;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Versions;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalPlaceEnvelope;
import de.quavero.settlements.runtime.worldgen.v3.network.RegionalSettlementPlan;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;

public final class WorldBlueprintV3CityMaterializer {

    @FunctionalInterface
    private interface NaturalHeightView {
        int firstAirY(int x, int z, MacroZone zone);
    }

    private record MaterializedCity(WorldBlueprintV3.CitySpec citySpec,
                                    WorldBlueprintV3.CityMaterializationSpec replay,
                                    CityPlan cityPlan,
                                    SettlementStructureBuilder.BuildResult build,
                                    List<WorldBlueprintV3.BridgeSpec> bridges) {
        private MaterializedCity {
            // List.copyOf makes the bridge list immutable and rejects a null list or null
            // elements.
            bridges = List.copyOf(bridges);
        }
    }

    record RoadBuild(WorldBlueprintV3.RoadGraphSpec graph,
                     WorldBlueprintV3.EntranceSpec entrance,
                     WorldBlueprintV3.Bounds builtBounds,
                     Map<String, WorldBlueprintV3.Point> plotEntrances,
                     List<WorldBlueprintV3.BridgeSpec> bridges) {
        RoadBuild {
            // Same immutable copy as MaterializedCity, so a RoadBuild never shares a caller's
            // mutable bridge list.
            bridges = List.copyOf(bridges);
        }
    }

    /**
     * A segment is named by the index of its end point on the center line, so valid indices run
     * from 1 to size - 1. Example: a 3-point line allows 1 and 2, and a line with fewer than 2
     * points allows none.
     */
    record LocalRoadFootprintSegment(WorldBlueprintV3.RoadPath path,
                                     int segmentIndex,
                                     TerrainRegion.Rect bounds) {
        LocalRoadFootprintSegment {
            Objects.requireNonNull(path, "C3 local road footprint path");
            Objects.requireNonNull(bounds, "C3 local road footprint bounds");
            if (segmentIndex < 1 || segmentIndex >= path.centerLine().size()) {
                throw new IllegalArgumentException("invalid C3 local road footprint segment");
            }
        }
    }

    private static MaterializedCity materializeCity(
            WorldBlueprintV3 blueprint,
            WorldBlueprintV3.CitySpec skeleton,
            SettlementPlan plan,
            int layoutVariant,
            String cityName,
            RuntimeAssetCatalog.Snapshot assetSnapshot,
            String assetCatalogHash,
            NaturalHeightView naturalHeights,
            int bridgeVariant,
            boolean optionalBridges,
            WorldBlueprintV3.Point originOverride,
            WorldBlueprintV3.CitySpec persistedSnapshot,
            C3TemplateReplay templateTransition
    ) {
        boolean regionalPlan = !blueprint.regionalPlans().isEmpty();
        // A regional blueprint requires a sealed template replay, and a non-regional one forbids
        // it. Every later templateTransition check relies on this pairing.
        if (regionalPlan != (templateTransition != null)) {
            throw new IllegalStateException("C3 materialization requires exactly one sealed template replay");
        }
        // With a replay, the settlement plan and asset catalog hash must equal the sealed
        // evidence. The layout variant must equal the evidence district count.
        if (templateTransition != null && (!plan.equals(templateTransition.template().settlementPlan())
                || layoutVariant != templateTransition.evidence().districtCount()
                || !assetCatalogHash.equals(templateTransition.evidence().assetCatalogHash()))) {
            throw new IllegalStateException("C3 materializer input differs from its sealed local template");
        }
        if (templateTransition != null && optionalBridges) {
            throw new IllegalStateException("sealed C3 local template does not authorize a replay-time bridge choice");
        }
        CityFootprint footprint = CityFootprint.build(
                plan,
                assetSnapshot,
                assetSnapshot.worldgenConfiguration().terrainRules().lotSizeBlocks());
        WorldBlueprintV3.Point templateOrigin = templateTransition == null ? null : templateTransition.worldOrigin();
        if (templateOrigin != null && originOverride != null && !templateOrigin.equals(originOverride)) {
            throw new IllegalStateException("persisted C3 world origin differs from local-layout evidence");
        }
        // Origin precedence is template origin, then override, then skeleton center minus
        // footprint center. Example: center x 1000 and footprint centerX 24 give originX 976.
        int originX = templateOrigin != null
                ? templateOrigin.x()
                : originOverride == null
                ? skeleton.center().x() - footprint.bounds().centerX()
                : originOverride.x();
        int originZ = templateOrigin != null
                ? templateOrigin.z()
                : originOverride == null
                ? skeleton.center().z() - footprint.bounds().centerZ()
                : originOverride.z();
        // A persisted snapshot fixes baseY. Otherwise it is sampled at the skeleton center, and
        // under a replay it must still equal the sealed surfaceY.
        int baseY = persistedSnapshot == null
                ? naturalHeights.firstAirY(skeleton.center().x(), skeleton.center().z(), skeleton.zone())
                : persistedSnapshot.baseY();
        if (templateTransition != null
                && baseY != templateTransition.location().surfaceY()) {
            throw new IllegalStateException("C3 materializer base height differs from sealed native location evidence");
        }
        boolean c3Generator = CityWorldV3Versions.usesC3GenerationContracts(
                blueprint.versions().generatorVersion());
        // Only non-road regions whose id starts with "lot:" are kept, keyed by the id without that
        // prefix. A repeated lot id keeps the last rect.
        Map<String, TerrainRegion.Rect> rectsByLot = new HashMap<>();
        for (CityFootprint.RegionSpec local : footprint.regions()) {
            if (local.kind() == TerrainRegion.Kind.ROAD) {
                continue;
            }
            TerrainRegion.Rect absolute = local.bounds().moved(originX, originZ);
            if (local.id().startsWith("lot:")) {
                rectsByLot.put(local.id().substring("lot:".length()), absolute);
            }
        }
        Map<String, Integer> baseYsByDistrict = persistedSnapshot == null
                ? districtBaseYs(blueprint.worldSeed(), plan, originX, originZ, baseY, skeleton.zone(),
                naturalHeights, c3Generator)
                : persistedDistrictBaseYs(plan, persistedSnapshot);
        Map<GridPos, Integer> cellHeights = cellHeights(
                plan,
                baseYsByDistrict,
                footprint,
                blueprint.versions().cityLayoutVersion() == 8);
        ArrayList<TerrainRegion> regions = new ArrayList<>();
        for (CityFootprint.RegionSpec local : footprint.regions()) {
            if (local.kind() == TerrainRegion.Kind.ROAD) {
                continue;
            }
            TerrainRegion.Rect absolute = local.bounds().moved(originX, originZ);
            // Regions whose height cell has no entry fall back to the city baseY.
            int cellBaseY = cellHeights.getOrDefault(local.heightCell(), baseY);
            regions.add(new TerrainRegion(local.id(), local.kind(), absolute, cellBaseY));
        }
        boolean requiresBridgeIntent = blueprint.versions().terrainProfileVersion() != 3;
        RoadBuild roads;
        // Three road sources exist: the saved graph for a persisted replay, fresh generation
        // without a replay, or generation from the translated template paths. Optional bridges are
        // always off under a replay.
        if (templateTransition != null && persistedSnapshot != null) {
            HashMap<String, WorldBlueprintV3.Point> plotEntrances = new HashMap<>();
            for (WorldBlueprintV3.DistrictSpec district : persistedSnapshot.districts()) {
                for (WorldBlueprintV3.PlotSpec plot : district.plots()) {
                    // Plot ids must be unique across all districts, because entrances are looked
                    // up by plot id alone.
                    if (plotEntrances.put(plot.id(), plot.entrance()) != null) {
                        throw new IllegalStateException("persisted C3 city repeats plot entrance " + plot.id());
                    }
                }
            }
            // A persisted C3 city replays its saved road graph, gateway and bounds without bridges.
            roads = new RoadBuild(
                    persistedSnapshot.roadGraph(),
                    persistedSnapshot.officialEntrance(),
                    persistedSnapshot.builtBounds(),
                    Map.copyOf(plotEntrances),
                    List.of());
        } else if (templateTransition == null) {
            roads = curvedRoadGraph(
                    blueprint.worldSeed(), skeleton, plan, originX, originZ, rectsByLot, baseY, cellHeights,
                    bridgeVariant, optionalBridges, requiresBridgeIntent, c3Generator);
        } else {
            roads = curvedRoadGraph(
                    blueprint.worldSeed(), skeleton.id(), skeleton.zone(),
                    templateTransition.template().materializerGateway().outward(), plan, originX, originZ,
                    rectsByLot, baseY, cellHeights, bridgeVariant, false, requiresBridgeIntent, c3Generator,
                    true,
                    translatedC3HorizontalPaths(
                            templateTransition.template().localRoadGraph(),
                            templateTransition.location().center().x(),
                            templateTransition.location().center().z()),
                    templateTransition.location().routeAnchor().orElseThrow().naturalFirstAirY());
        }
        if (templateTransition != null) {
            // Both replay branches must reproduce the template footprint, lots, roads, gateway,
            // bounds and plot entrances at the location center.
            requireC3HorizontalReplay(templateTransition, footprint, rectsByLot, roads);
            if (persistedSnapshot != null) {
                requireTranslatedHorizontalRoadGraph(
                        templateTransition.template().localRoadGraph(),
                        persistedSnapshot.roadGraph(),
                        templateTransition.location().center().x(),
                        templateTransition.location().center().z());
                if (!persistedSnapshot.officialEntrance().equals(roads.entrance())
                        || !persistedSnapshot.builtBounds().equals(roads.builtBounds())) {
                    throw new IllegalStateException("persisted C3 gateway or built bounds drifted from its template");
                }
                requirePersistedC3GatewayRoadHeights(
                        templateTransition.location().id(),
                        persistedSnapshot.roadGraph(),
                        persistedSnapshot.roadGraph(),
                        templateTransition.location().routeAnchor().orElseThrow().naturalFirstAirY());
            }
        }
        // Road ids take the form "v3-road:<path id>:<segment index>", with the index starting at
        // 1. A path/index pair therefore stays unique only while path ids are unique.
        for (LocalRoadFootprintSegment segment : c3LocalRoadFootprint(
                roads.graph(), requiresBridgeIntent)) {
            regions.add(new TerrainRegion(
                    "v3-road:" + segment.path().id() + ":" + segment.segmentIndex(),
                    TerrainRegion.Kind.ROAD,
                    segment.bounds(),
                    roadSegmentFirstAirY(
                            segment.path(), segment.segmentIndex(), baseY)));
        }
        // Infill is added after the road segments, so roads count as covered. It must also come
        // before requireC3LocalPlaceEnvelope, whose exact-union check counts these pads.
        if (templateTransition != null
                && C3LocalPlaceTemplatePlanner.isPrimaryTraderOutpost(templateTransition.template())) {
            List<TerrainRegion.Rect> infill = primaryTraderOutpostCoreInfill(
                    templateTransition.location().localPlaceEnvelope().orElseThrow(),
                    templateTransition.location().center().x(),
                    templateTransition.location().center().z(),
                    regions,
                    roads.entrance().point());
            for (int i = 0; i < infill.size(); i++) {
                regions.add(new TerrainRegion(
                        "v3-primary-outpost-pad:" + templateTransition.location().id() + ":" + i,
                        TerrainRegion.Kind.LOT,
                        infill.get(i),
                        baseY));
            }
        }

        // The name-based UUID depends only on the world seed and skeleton id, so the same city
        // gets the same UUID on every run. Changing the prefix renames every city.
        UUID cityUuid = UUID.nameUUIDFromBytes(
                ("dtc-city-v3:" + blueprint.worldSeed() + ":" + skeleton.id())
                        .getBytes(StandardCharsets.UTF_8));
        CityPlan cityPlan = new CityPlan(
                cityUuid,
                plan.seed(),
                cityName,
                plan,
                new BlockPos(originX, baseY, originZ),
                regions,
                0,
                30,
                blueprint.versions().cityLayoutVersion() == 3 ? 10 : 20,
                cellHeights,
                CityPlan.TerrainMode.BLUEPRINT_V3,
                new CityPlan.Diagnostics(1, 0, 0L, 0, List.of(
                        "city_world_v3=true",
                        "density_terrain_authority=true",
                        "curved_road_graph=" + roads.graph().paths().size(),
                        "legacy_grid_road_templates=disabled")));
        SettlementStructureBuilder.BuildResult build = new SettlementStructureBuilder().build(cityPlan, cityName, assetSnapshot);
        int actualTrader = -1;
        for (int index = 0; index < build.pois().size(); index++) {
            if (build.pois().get(index).traderAnchor() != null) {
                if (actualTrader >= 0) {
                    throw new IllegalStateException("V3 city has two traders");
                }
                actualTrader = index;
            }
        }
        if (build.pois().size() != plan.buildings().size()) {
            throw new IllegalStateException("V3 location has no exact building replay mapping");
        }
        // Only a traderCount of exactly 1 expects a trader. Any other count, including 0, expects
        // none.
        int expectedTrader = skeleton.traderCount() == 1 ? 1 : 0;
        if (expectedTrader != (actualTrader >= 0 ? 1 : 0)) {
            throw new IllegalStateException(expectedTrader != 0
                    ? "V3 trader location has no exact trader replay mapping"
                    : "V3 non-trader location unexpectedly selected a trader");
        }
        List<WorldBlueprintV3.BuildingSpec> buildings = buildingSpecs(plan);
        WorldBlueprintV3.TraderSpec trader = null;
        if (actualTrader >= 0) {
            PoiRecord poi = build.pois().get(actualTrader);
            BuildingPlacement placement = plan.buildings().get(actualTrader);
            WorldPoint anchor = poi.traderAnchor().position();
            trader = new WorldBlueprintV3.TraderSpec(
                    poi.poiUuid().toString(),
                    placement.buildingAssetId(),
                    placement.plot().id(),
                    new WorldBlueprintV3.Point(anchor.x(), anchor.z()),
                    anchor.y());
        }
        // Under a replay the sealed plan hash is reused rather than recomputed from the plan.
        String settlementPlanHash = templateTransition == null
                ? settlementPlanHash(plan)
                : templateTransition.evidence().settlementPlanHash();
        WorldBlueprintV3.CityMaterializationSpec replay = new WorldBlueprintV3.CityMaterializationSpec(
                skeleton.id(),
                cityUuid.toString(),
                plan.settlementId().toString(),
                plan.seed(),
                layoutVariant,
                blueprint.versions().cityLayoutVersion(),
                assetCatalogHash,
                settlementPlanHash,
                new WorldBlueprintV3.Point(originX, originZ),
                buildings,
                trader);

        WorldBlueprintV3.Bounds builtBounds = roads.builtBounds();
        // The access margin is 384 blocks on each side for regional plans and 208 otherwise.
        WorldBlueprintV3.Bounds access = builtBounds.expand(regionalPlan ? 384 : 208);
        if (regionalPlan) {
            requireC3LocalPlaceEnvelope(templateTransition.location(), regions);
        } else if (!blueprint.zoneTopology()
                .conservativelyContains(skeleton.zone(), access.minX(), access.minZ(), access.maxX(), access.maxZ())) {
            throw new IllegalStateException("materialized city leaves its certified macrozone");
        }

        ArrayList<WorldBlueprintV3.DistrictSpec> districts = districts(
                plan, originX, originZ, baseYsByDistrict, rectsByLot, roads.plotEntrances());
        // Earthwork is measured only for new cities, and a persisted snapshot's earthwork is kept
        // as-is. The sampling value is 48 for terrain profile 6 and 112 otherwise.
        WorldBlueprintV3.EarthworkSpec earthwork = persistedSnapshot == null
                ? measureEarthwork(
                skeleton.zone(), builtBounds, districts, roads.graph(), naturalHeights,
                blueprint.versions().terrainProfileVersion() == 6 ? 48 : 112,
                regionalPlan)
                : persistedSnapshot.earthwork();
        WorldBlueprintV3.CitySpec city = new WorldBlueprintV3.CitySpec(
                skeleton.id(),
                skeleton.zone(),
                // Regional cities keep their planned center; others are centered on their built bounds.
                regionalPlan
                        ? skeleton.center()
                        : new WorldBlueprintV3.Point(
                        builtBounds.minX() + (builtBounds.maxX() - builtBounds.minX()) / 2,
                        builtBounds.minZ() + (builtBounds.maxZ() - builtBounds.minZ()) / 2),
                baseY,
                districts,
                roads.graph(),
                roads.entrance(),
                builtBounds,
                access,
                earthwork,
                skeleton.traderCount(),
                skeleton.hasFutureLargePoiSocket());
        if (blueprint.versions().generatorVersion() == 8) {
            // Generator version 8 attaches a captured replay payload to the materialization spec.
            WorldBlueprintV3CityReplayPayload payload = WorldBlueprintV3CityReplayPayload.capture(
                    plan, regions, cellHeights, replay, city, build);
            // The payload is captured from the finished regions, cell heights and build, so the
            // city spec itself is the same with or without it.
            replay = new WorldBlueprintV3.CityMaterializationSpec(
                    replay.cityId(), replay.cityUuid(), replay.settlementUuid(), replay.settlementSeed(),
                    replay.layoutVariant(), replay.layoutVersion(), replay.assetCatalogHash(),
                    replay.settlementPlanHash(), replay.worldOrigin(), replay.buildings(), replay.trader(), payload);
        }
        return new MaterializedCity(city, replay, cityPlan, build, roads.bridges());
    }

    /**
     * Computes the parts of the sealed BUILT_CORE rows that are covered neither by a materialized
     * region nor by the gateway point, as one-row rectangles in ascending x order per row.
     */
    static List<TerrainRegion.Rect> primaryTraderOutpostCoreInfill(
            LocalPlaceEnvelope envelope,
            int templateOriginX,
            int templateOriginZ,
            List<TerrainRegion> materializedRegions,
            WorldBlueprintV3.Point absoluteGateway
    ) {
        // Per BUILT_CORE row, materialized regions are clipped to the row, the gateway cell is
        // added, and a cursor sweep emits the gaps. Example: row x 0..10 blocked by [2,4] and
        // [3,6] yields infill [0,1] and [7,10]. All region kinds block, and rows with no gap add
        // nothing.
        envelope = Objects.requireNonNull(envelope, "primary outpost sealed envelope");
        materializedRegions = List.copyOf(Objects.requireNonNull(
                materializedRegions, "primary outpost materialized regions"));
        absoluteGateway = Objects.requireNonNull(absoluteGateway, "primary outpost gateway");
        ArrayList<TerrainRegion.Rect> infill = new ArrayList<>();
        for (LocalPlaceEnvelope.RowSpan coreSpan : envelope.rowSpans()) {
            if (!coreSpan.hasCategory(LocalPlaceEnvelope.Category.BUILT_CORE)) {
                continue;
            }
            int absoluteZ = Math.addExact(templateOriginZ, coreSpan.z());
            int absoluteMinX = Math.addExact(templateOriginX, coreSpan.minX());
            int absoluteMaxX = Math.addExact(templateOriginX, coreSpan.maxX());
            ArrayList<int[]> blocked = new ArrayList<>();
            for (TerrainRegion region : materializedRegions) {
                TerrainRegion.Rect rect = region.bounds();
                if (absoluteZ < rect.minZ()
                        || absoluteZ > rect.maxZ()
                        || rect.maxX() < absoluteMinX
                        || rect.minX() > absoluteMaxX) {
                    continue;
                }
                blocked.add(new int[]{
                        Math.max(absoluteMinX, rect.minX()),
                        Math.min(absoluteMaxX, rect.maxX())
                });
            }
            // The gateway cell is kept out of the infill as well.
            if (absoluteGateway.z() == absoluteZ
                    && absoluteGateway.x() >= absoluteMinX
                    && absoluteGateway.x() <= absoluteMaxX) {
                blocked.add(new int[]{absoluteGateway.x(), absoluteGateway.x()});
            }
            blocked.sort(Comparator.comparingInt(interval -> interval[0]));
            // The cursor is a long because interval end + 1 can pass Integer.MAX_VALUE.
            // Math.toIntExact is only reached while the cursor is still inside the int row span.
            long cursor = absoluteMinX;
            for (int[] interval : blocked) {
                if (interval[0] > cursor) {
                    infill.add(new TerrainRegion.Rect(
                            Math.toIntExact(cursor),
                            absoluteZ,
                            Math.subtractExact(interval[0], 1),
                            absoluteZ));
                }
                // Taking the max lets overlapping or nested intervals never move the cursor
                // backwards.
                cursor = Math.max(cursor, Math.addExact(interval[1], 1L));
                if (cursor > absoluteMaxX) {
                    break;
                }
            }
            if (cursor <= absoluteMaxX) {
                infill.add(new TerrainRegion.Rect(
                        Math.toIntExact(cursor),
                        absoluteZ,
                        absoluteMaxX,
                        absoluteZ));
            }
        }
        return List.copyOf(infill);
    }

    private static void requireC3LocalPlaceEnvelope(
            RegionalSettlementPlan.Location location,
            List<TerrainRegion> regions
    ) {
        int centerX = location.center().x();
        int centerZ = location.center().z();
        // Every region, whatever its kind, is rewritten as per-row spans relative to the location
        // center and tagged BUILT_CORE. Only the union shape is compared, not the kinds.
        ArrayList<LocalPlaceEnvelope.RowSpan> mutationSpans = new ArrayList<>();
        for (TerrainRegion region : regions) {
            TerrainRegion.Rect bounds = region.bounds();
            // The loop breaks at maxZ instead of testing z <= maxZ, so a rect ending at
            // Integer.MAX_VALUE ends cleanly rather than wrapping.
            for (int z = bounds.minZ(); ; z++) {
                mutationSpans.add(LocalPlaceEnvelope.RowSpan.of(
                        Math.subtractExact(z, centerZ),
                        Math.subtractExact(bounds.minX(), centerX),
                        Math.subtractExact(bounds.maxX(), centerX),
                        LocalPlaceEnvelope.Category.BUILT_CORE));
                if (z == bounds.maxZ()) {
                    break;
                }
            }
        }
        // The gateway point is already relative to the location, so it is added without
        // subtracting the center. A location without a gateway or envelope throws
        // NoSuchElementException.
        RegionalSettlementPlan.Point gateway = location.gateway()
                .orElseThrow().relativePoint();
        mutationSpans.add(LocalPlaceEnvelope.RowSpan.of(
                gateway.z(), gateway.x(), gateway.x(),
                LocalPlaceEnvelope.Category.BUILT_CORE));
        LocalPlaceEnvelope geometry = new LocalPlaceEnvelope(mutationSpans);
        // The materialized union must equal the sealed BUILT_CORE rows.
        ArrayList<LocalPlaceEnvelope.RowSpan> sealedSpans = new ArrayList<>();
        for (LocalPlaceEnvelope.RowSpan span
                : location.localPlaceEnvelope().orElseThrow().rowSpans()) {
            // Non-core categories of the sealed envelope are dropped, so only BUILT_CORE rows
            // constrain the materialized union.
            if (!span.hasCategory(LocalPlaceEnvelope.Category.BUILT_CORE)) {
                continue;
            }
            sealedSpans.add(LocalPlaceEnvelope.RowSpan.of(
                    span.z(), span.minX(), span.maxX(),
                    LocalPlaceEnvelope.Category.BUILT_CORE));
        }
        if (!geometry.equals(new LocalPlaceEnvelope(sealedSpans))) {
            throw new IllegalStateException("C3 materialized terrain union differs from its sealed BUILT_CORE");
        }
    }

    private static void requireC3HorizontalReplay(
            C3TemplateReplay replay,
            CityFootprint materializedFootprint,
            Map<String, TerrainRegion.Rect> materializedLotRects,
            RoadBuild materializedRoads
    ) {
        C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = replay.template();
        int ox = replay.location().center().x();
        int oz = replay.location().center().z();
        // The whole local footprint must equal the template's before the lots are compared one by
        // one.
        if (!materializedFootprint.equals(template.footprint())) {
            throw new IllegalStateException("C3 horizontal footprint replay drifted");
        }
        HashMap<String, TerrainRegion.Rect> localLotRects = new HashMap<>();
        for (CityFootprint.RegionSpec region : template.footprint().regions()) {
            if (region.kind() != TerrainRegion.Kind.LOT || !region.id().startsWith("lot:")) {
                continue;
            }
            // Template lots are moved by template origin plus location center, while road graph,
            // gateway and bounds are moved by the center alone.
            localLotRects.put(region.id().substring("lot:".length()),
                    region.bounds().moved(
                            Math.addExact(template.originX(), ox),
                            Math.addExact(template.originZ(), oz)));
        }
        // Map.copyOf rejects null keys and values, so a null lot rect fails here instead of
        // comparing equal.
        if (!Map.copyOf(localLotRects).equals(materializedLotRects)) {
            throw new IllegalStateException("C3 horizontal lot replay drifted");
        }
        requireTranslatedHorizontalRoadGraph(
                template.localRoadGraph(), materializedRoads.graph(), ox, oz);
        // Only the gateway point is translated. Its outward direction and axis carry over
        // unchanged.
        var expectedEntrance = new WorldBlueprintV3.EntranceSpec(
                translated(template.materializerGateway().point(), ox, oz),
                template.materializerGateway().outward(),
                template.materializerGateway().axis());
        HashMap<String, WorldBlueprintV3.Point> localEntrances = new HashMap<>();
        template.plotEntrances().forEach((id, point) ->
                localEntrances.put(id, translated(point, ox, oz)));
        if (!expectedEntrance.equals(materializedRoads.entrance())
                || !translated(template.builtBounds(), ox, oz).equals(materializedRoads.builtBounds())
                || !Map.copyOf(localEntrances).equals(materializedRoads.plotEntrances())) {
            throw new IllegalStateException("C3 horizontal gateway, bounds or plot entrances replay drifted");
        }
    }
}
