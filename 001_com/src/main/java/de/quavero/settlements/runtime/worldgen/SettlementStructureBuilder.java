/*
 * Turns a settlement plan and an asset catalog snapshot into world-space structure placements, one
 * POI record per building and one settlement record. The private build method looks up each road
 * and building asset by id and computes an origin for each grid cell. It transforms that origin
 * for the asset, expands every template part into a StructurePlacement, and then checks the trader
 * POI count before it assembles the settlement record. Roads are skipped when a city plan uses the
 * BLUEPRINT_V3 terrain mode. Callers pass the returned BuildResult to commitMetadata to register
 * its POIs and settlement, and to resolveTemplates to pair each placement with its loaded
 * template.
 */
package de.quavero.settlements.runtime.worldgen;

import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.RoadDefinition;
import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.common.model.StructurePart;
import de.quavero.settlements.common.transform.CoordinateTransform;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.RoadPlanDescriptor;
import de.quavero.settlements.runtime.api.SettlementApi;
import de.quavero.settlements.runtime.api.SettlementRecord;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;
import de.quavero.settlements.runtime.asset.RuntimeRoadAsset;
import de.quavero.settlements.runtime.asset.TemplatePart;
import de.quavero.settlements.runtime.planner.BuildingPlacement;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.planner.RoadPlacement;
import de.quavero.settlements.runtime.planner.SettlementPlan;
import de.quavero.settlements.runtime.worldgen.terrain.CityPlan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class SettlementStructureBuilder {
    /**
     * Builds the PoiRecord for each placed building; the same instance serves every build call.
     */
    private final PoiMetadataBuilder metadataBuilder;

    public SettlementStructureBuilder() {
        this(new PoiMetadataBuilder());
    }

    public SettlementStructureBuilder(PoiMetadataBuilder metadataBuilder) {
        this.metadataBuilder = metadataBuilder;
    }

    /**
     * Builds without a city plan, so every road and building sits at the origin's Y and the
     * settlement record gets no road plan descriptor.
     */
    public BuildResult build(
        SettlementPlan plan,
        BlockPos worldOrigin,
        String dimensionId,
        RuntimeAssetCatalog.Snapshot snapshot
    ) {
        return build(plan, worldOrigin, dimensionId, snapshot, null);
    }

    /**
     * Takes plan and origin from the city plan; heights then come from topSolidY per cell, its
     * terrain mode decides whether roads are placed, and a road plan descriptor is attached.
     */
    public BuildResult build(CityPlan cityPlan, String dimensionId, RuntimeAssetCatalog.Snapshot snapshot) {
        return build(
            cityPlan.settlementPlan(),
            cityPlan.worldOrigin(),
            dimensionId,
            snapshot,
            cityPlan
        );
    }

    private BuildResult build(
        SettlementPlan plan,
        BlockPos worldOrigin,
        String dimensionId,
        RuntimeAssetCatalog.Snapshot snapshot,
        CityPlan cityPlan
    ) {
        // Planner assets keyed by id for the lookups in the loops below; if two assets share an
        // id, the later one wins.
        Map<String, RuntimeRoadAsset> roads = byRoadId(snapshot.plannerRoads());
        Map<String, RuntimeBuildingAsset> buildings = byBuildingId(snapshot.plannerBuildings());
        // The road profile is optional. When it is present, building lots are validated first and
        // buildings are aligned to their road frontage; without it, buildings are centered in
        // their cell and no retreats apply.
        RoadModels.RoadProfile roadProfile = snapshot.roadProfiles().get(plan.roadProfile());
        if (roadProfile != null) {
            BuildingLotOccupancy.validatePlacements(
                plan.buildings(),
                snapshot.plannerBuildings(),
                plan.roadGraph(),
                roadProfile,
                plan.materializedLayoutVersion()
            );
        }
        // Per-plot retreat distances along the frontage; empty without a road profile.
        Map<String, Integer> frontageRetreats = roadProfile == null
            ? Map.of()
            : BuildingPlacementLayout.frontageRetreats(
                plan.buildings(),
                snapshot.plannerBuildings(),
                roadProfile
            );
        // Filled in plan order: all road parts first, then each building's parts, which
        // settlementBounds and BuildResult consume.
        List<StructurePlacement> placements = new ArrayList<>();
        List<PoiRecord> pois = new ArrayList<>();
        // Counts buildings whose definition offers trader anchors, for the trader checks after the
        // loop.
        int traderCandidateBuildings = 0;

        // In BLUEPRINT_V3 terrain mode no ROAD placements are produced at all, but the road graph
        // still widens the settlement bounds.
        if (cityPlan == null || cityPlan.terrainMode() != CityPlan.TerrainMode.BLUEPRINT_V3) {
            for (RoadPlacement road : plan.roads()) {
                // Both the planner asset and the definition must exist for the road's asset id, or
                // required throws IllegalStateException.
                RuntimeRoadAsset plannerAsset = required(roads, road.roadAssetId(), "ROAD planner asset");
                RoadDefinition definition = required(
                    snapshot.roadDefinitions(),
                    road.roadAssetId(),
                    "ROAD definition"
                );
                // Without a city plan every road uses the origin's Y; with one, it takes the top
                // solid Y of its own cell, so roads follow the terrain.
                int y = cityPlan == null
                    ? worldOrigin.getY()
                    : cityPlan.topSolidY(road.cell());
                // The cell corner is origin plus cell index times cell size; for example, origin x
                // 100, cell x 3 and size 16 give x 148.
                Geometry.BlockPosition grid = gridOrigin(worldOrigin, road.cell().x(), road.cell().z(), plan.gridCellSize(), y);
                // Roads are only rotated, never mirrored.
                AssetTransform transform = new AssetTransform(road.rotation(), false);
                Geometry.BlockPosition roadOrigin = PlacementGeometry.minAlignedRoadOrigin(
                    grid.x(),
                    y,
                    grid.z(),
                    definition,
                    transform
                );
                // Road parts are transformed around a zero local minimum, while buildings use
                // their definition's origin; the minimum-aligned road origin becomes the world
                // minimum.
                addParts(
                    placements,
                    StructurePlacement.Kind.ROAD,
                    road.roadAssetId(),
                    plannerAsset.structureParts(),
                    definition.structureParts().stream().map(StructurePart::bounds).toList(),
                    new Geometry.BlockPosition(0, 0, 0),
                    roadOrigin,
                    transform,
                    road.placementSeed()
                );
            }
        }

        for (BuildingPlacement building : plan.buildings()) {
            RuntimeBuildingAsset plannerAsset = required(buildings, building.buildingAssetId(), "BUILDING planner asset");
            BuildingDefinition definition = required(
                snapshot.buildingDefinitions(),
                building.buildingAssetId(),
                "BUILDING definition"
            );
            // A building counts as a trader candidate whenever its definition lists any trader
            // anchor, whether or not its POI later carries one.
            if (!definition.traderAnchors().isEmpty()) {
                traderCandidateBuildings++;
            }
            int y = cityPlan == null
                ? worldOrigin.getY()
                : cityPlan.topSolidY(building.plot().cell());
            AssetTransform transform = new AssetTransform(building.rotation(), building.mirror());
            Geometry.BlockPosition grid = gridOrigin(
                worldOrigin,
                building.plot().cell().x(),
                building.plot().cell().z(),
                plan.gridCellSize(),
                y
            );
            // Without a road profile, the building is centered in its cell. With one, it is
            // aligned to the plot's frontage side and then moved back by that plot's retreat,
            // which is 0 for plots absent from the retreat map.
            Geometry.BlockPosition buildingOrigin = roadProfile == null
                ? PlacementGeometry.centeredBuildingOrigin(
                    grid.x(),
                    y,
                    grid.z(),
                    plan.gridCellSize(),
                    definition,
                    transform
                )
                : BuildingPlacementLayout.retreat(
                    PlacementGeometry.roadAdjacentBuildingOrigin(
                        grid.x(),
                        y,
                        grid.z(),
                        plan.gridCellSize(),
                        definition,
                        transform,
                        building.plot().frontage(),
                        roadProfile
                    ),
                    building.plot().frontage(),
                    frontageRetreats.getOrDefault(building.plot().id(), 0)
                );
            // Each building part gets the same transform and base seed as the POI built below, so
            // blocks and metadata line up.
            addParts(
                placements,
                StructurePlacement.Kind.BUILDING,
                building.buildingAssetId(),
                plannerAsset.structureParts(),
                definition.structureParts().stream().map(StructurePart::bounds).toList(),
                definition.origin(),
                buildingOrigin,
                transform,
                building.placementSeed()
            );
            // The POI is built from the same origin, transform and seed as the placed parts, so
            // its bounds and anchors match the placed blocks.
            pois.add(metadataBuilder.build(
                plan.settlementId(),
                building.plot().id(),
                dimensionId,
                definition,
                buildingOrigin,
                transform,
                building.placementSeed()
            ));
        }

        // Only POIs whose trader anchor is set count as transformed trader POIs.
        List<PoiRecord> traderPois = pois.stream()
            .filter(poi -> poi.traderAnchor() != null)
            .toList();
        // For layout version 8, two or more trader candidates throw; so does a single candidate
        // that yields no trader POI. Zero candidates with zero trader POIs passes. Other layouts
        // need exactly one trader POI unless the size is OUTPOST, where the count is not checked.
        if (plan.cityLayout().layoutVersion() == 8) {
            if (traderCandidateBuildings > 1) {
                throw new IllegalStateException(
                    plan.actualSize() + " C3 plan selects " + traderCandidateBuildings
                        + " trader buildings; at most one is allowed"
                );
            }
            if (traderPois.size() != traderCandidateBuildings) {
                throw new IllegalStateException(
                    plan.actualSize() + " C3 plan selected " + traderCandidateBuildings
                        + " trader buildings but produced " + traderPois.size()
                        + " transformed trader POIs"
                );
            }
        } else if (plan.actualSize() != SettlementSize.OUTPOST && traderPois.size() != 1) {
            throw new IllegalStateException(
                plan.actualSize() + " plan must have exactly one transformed trader POI, found "
                    + traderPois.size()
            );
        }
        // The settlement record points at the first trader POI, or holds null when there is none,
        // as for an outpost or a version 8 plan without a trader.
        UUID traderPoiId = traderPois.isEmpty() ? null : traderPois.getFirst().poiUuid();
        // A road plan descriptor is built only when a city plan was supplied.
        RoadPlanDescriptor roadPlan = cityPlan == null
            ? null
            : RoadPlanMetadataBuilder.build(cityPlan, dimensionId);
        // The settlement lists every POI id in plan order, and its bounds enclose the road cells,
        // the POI property bounds and all placements.
        SettlementRecord settlement = new SettlementRecord(
            plan.settlementId(),
            plan.actualSize(),
            dimensionId,
            settlementBounds(plan, worldOrigin, pois, placements),
            plan.seed(),
            pois.stream().map(PoiRecord::poiUuid).toList(),
            traderPoiId,
            roadPlan
        );
        return new BuildResult(placements, pois, settlement);
    }

    /**
     * POIs are registered before the settlement record that refers to their ids.
     */
    public void commitMetadata(SettlementApi settlements, BuildResult result) {
        result.pois().forEach(settlements::registerPoi);
        settlements.registerSettlement(result.settlement());
    }

    /**
     * Yields one ResolvedPlacement per placement in the same order; the template Optional is
     * whatever the shared cache returns for that template id.
     */
    public List<ResolvedPlacement> resolveTemplates(
        StructureTemplateManager manager,
        BuildResult result
    ) {
        return result.placements().stream()
            .map(placement -> new ResolvedPlacement(
                placement,
                StructureTemplateCache.get().find(manager, placement.templateId())
            ))
            .toList();
    }

    /**
     * Resolves the templates of every placement through the cache, keyed additionally by dimension.
     */
    public List<ResolvedPlacement> resolveTemplates(
        String dimensionId,
        StructureTemplateManager manager,
        BuildResult result
    ) {
        return result.placements().stream()
            .map(placement -> new ResolvedPlacement(
                placement,
                StructureTemplateCache.get().find(dimensionId, manager, placement.templateId())
            ))
            .toList();
    }

    /**
     * Template parts and definition bounds are paired by index, so their counts must match, or it
     * throws. Each part's local minimum corner and whole box are transformed around localMinimum
     * onto worldMinimum. The transformed corner is the template's placement position, and the
     * transformed box is its world bounds.
     */
    private static void addParts(
        List<StructurePlacement> target,
        StructurePlacement.Kind kind,
        String assetId,
        List<TemplatePart> templateParts,
        List<Geometry.Bounds> localBounds,
        Geometry.BlockPosition localMinimum,
        Geometry.BlockPosition worldMinimum,
        AssetTransform transform,
        long seed
    ) {
        if (templateParts.size() != localBounds.size()) {
            throw new IllegalStateException(assetId + " template/definition part count differs");
        }
        for (int index = 0; index < templateParts.size(); index++) {
            TemplatePart templatePart = templateParts.get(index);
            Geometry.Bounds local = localBounds.get(index);
            Geometry.BlockPosition sourcePosition = CoordinateTransform.transformAround(
                local.min(),
                localMinimum,
                worldMinimum,
                transform
            );
            Geometry.Bounds targetBounds = CoordinateTransform.transformAround(
                local,
                localMinimum,
                worldMinimum,
                transform
            );
            // A mirrored transform maps to FRONT_BACK. Each part gets the base seed XORed with its
            // index, so seed 10 gives part 3 the seed 9 and part 0 keeps 10.
            target.add(new StructurePlacement(
                kind,
                assetId,
                ResourceLocation.parse(templatePart.templateId()),
                new BlockPos(sourcePosition.x(), sourcePosition.y(), sourcePosition.z()),
                new BlockBox(
                    targetBounds.min().x(),
                    targetBounds.min().y(),
                    targetBounds.min().z(),
                    targetBounds.max().x(),
                    targetBounds.max().y(),
                    targetBounds.max().z()
                ),
                minecraftRotation(transform.rotation()),
                transform.mirror() ? Mirror.FRONT_BACK : Mirror.NONE,
                seed ^ index
            ));
        }
    }

    /**
     * Exact arithmetic throws ArithmeticException on int overflow instead of wrapping to a far-off
     * coordinate.
     */
    private static Geometry.BlockPosition gridOrigin(
        BlockPos worldOrigin,
        int cellX,
        int cellZ,
        int cellSize,
        int y
    ) {
        return new Geometry.BlockPosition(
            Math.addExact(worldOrigin.getX(), Math.multiplyExact(cellX, cellSize)),
            y,
            Math.addExact(worldOrigin.getZ(), Math.multiplyExact(cellZ, cellSize))
        );
    }

    /**
     * NORTH is the unrotated orientation, and WEST becomes a quarter turn counterclockwise, the
     * same as three clockwise quarters.
     */
    private static Rotation minecraftRotation(Geometry.QuarterRotation rotation) {
        return switch (rotation) {
            case NORTH -> Rotation.NONE;
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
        };
    }

    /**
     * Starts from a one-block-tall box at the world origin, so the result always contains the
     * origin, and grows it to enclose everything placed. Road graph cells widen only X and Z; for
     * example, cell x 2 with size 16 and origin x 0 spans x 32 to 47.
     */
    private static BlockBox settlementBounds(
        SettlementPlan plan,
        BlockPos worldOrigin,
        List<PoiRecord> pois,
        List<StructurePlacement> placements
    ) {
        int minX = worldOrigin.getX();
        int minY = worldOrigin.getY();
        int minZ = worldOrigin.getZ();
        int maxX = worldOrigin.getX();
        int maxY = worldOrigin.getY() + 1;
        int maxZ = worldOrigin.getZ();
        for (GridPos cell : plan.roadGraph().cells()) {
            int cellMinX = worldOrigin.getX() + cell.x() * plan.gridCellSize();
            int cellMinZ = worldOrigin.getZ() + cell.z() * plan.gridCellSize();
            minX = Math.min(minX, cellMinX);
            minZ = Math.min(minZ, cellMinZ);
            maxX = Math.max(maxX, cellMinX + plan.gridCellSize() - 1);
            maxZ = Math.max(maxZ, cellMinZ + plan.gridCellSize() - 1);
        }
        for (PoiRecord poi : pois) {
            minX = Math.min(minX, poi.propertyBounds().minX());
            minY = Math.min(minY, poi.propertyBounds().minY());
            minZ = Math.min(minZ, poi.propertyBounds().minZ());
            maxX = Math.max(maxX, poi.propertyBounds().maxX());
            maxY = Math.max(maxY, poi.propertyBounds().maxY());
            maxZ = Math.max(maxZ, poi.propertyBounds().maxZ());
        }
        for (StructurePlacement placement : placements) {
            minX = Math.min(minX, placement.worldBounds().minX());
            minY = Math.min(minY, placement.worldBounds().minY());
            minZ = Math.min(minZ, placement.worldBounds().minZ());
            maxX = Math.max(maxX, placement.worldBounds().maxX());
            maxY = Math.max(maxY, placement.worldBounds().maxY());
            maxZ = Math.max(maxZ, placement.worldBounds().maxZ());
        }
        return new BlockBox(minX, minY, minZ, maxX, maxY, maxZ);
    }

    private static Map<String, RuntimeRoadAsset> byRoadId(List<RuntimeRoadAsset> roads) {
        Map<String, RuntimeRoadAsset> result = new HashMap<>();
        roads.forEach(asset -> result.put(asset.id(), asset));
        return result;
    }

    private static Map<String, RuntimeBuildingAsset> byBuildingId(List<RuntimeBuildingAsset> buildings) {
        Map<String, RuntimeBuildingAsset> result = new HashMap<>();
        buildings.forEach(asset -> result.put(asset.id(), asset));
        return result;
    }

    /**
     * Returns the mapped value or throws IllegalStateException naming the label and asset id; a
     * null value counts as missing.
     */
    private static <T> T required(Map<String, T> values, String assetId, String label) {
        T result = values.get(assetId);
        if (result == null) {
            throw new IllegalStateException(label + " is missing: " + assetId);
        }
        return result;
    }

    /**
     * The compact constructor stores unmodifiable copies, so later changes to the builder's
     * working lists do not reach the result.
     */
    public record BuildResult(
        List<StructurePlacement> placements,
        List<PoiRecord> pois,
        SettlementRecord settlement
    ) {
        public BuildResult {
            placements = List.copyOf(placements);
            pois = List.copyOf(pois);
        }
    }

    public record ResolvedPlacement(
        StructurePlacement placement,
        Optional<StructureTemplate> template
    ) {
    }
}
