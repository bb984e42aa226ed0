/*
 * Checks an additional-city catalog plan against its surface plan, loads each catalog building
 * once, and then writes those cities one chunk at a time. prepare requires that both plans name
 * the same cities. It also requires that each surface's biome role and ground Y match its catalog
 * binding, and that every non-empty layout chunk and every affected catalog chunk lies inside the
 * surface index. It then loads each placement with its city's biome role and registers it.
 * writeCurrentChunk looks those buildings up by placement id and writes, in order, surface blocks,
 * building parts, vegetation, litter and infill.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.model.NaturalSettlementLayout;
import com.ixnovik.cities.city.surface.v4.V4AdditionalCitySurfacePlanIndex;
import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.slf4j.Logger;

public final class DtcV4AdditionalCityMaterializer
        implements DtcV4MaterializationSessions.CurrentChunkWriter {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final DtcV4AdditionalCityCatalogPlan.Plan catalogPlan;
    private final V4AdditionalCitySurfacePlanIndex surfacePlan;
    /**
     * Keyed by placement id and fixed after prepare; a slice whose placement id is missing here
     * makes writeCurrentChunk or neighbourhoodBuildings fail with a NullPointerException rather
     * than skip the building.
     */
    private final Map<String, DtcV4CatalogTemplateWriter.LoadedBuilding> loadedBuildings;

    private DtcV4AdditionalCityMaterializer(
            DtcV4AdditionalCityCatalogPlan.Plan catalogPlan,
            V4AdditionalCitySurfacePlanIndex surfacePlan,
            Map<String, DtcV4CatalogTemplateWriter.LoadedBuilding> loadedBuildings
    ) {
        this.catalogPlan = Objects.requireNonNull(catalogPlan, "additional-city catalog plan");
        this.surfacePlan = Objects.requireNonNull(surfacePlan, "additional-city surface plan");
        // Map.copyOf makes the map immutable and drops insertion order, which does not matter here
        // because the map is only read by placement id.
        this.loadedBuildings = Map.copyOf(Objects.requireNonNull(loadedBuildings, "loaded additional-city buildings"));
    }

    /**
     * All cross-plan checks run before any building is loaded; a missing binding or a duplicate
     * can still stop loading part way, but registration only happens after the loading loop, so
     * nothing is registered in that case.
     */
    public static DtcV4AdditionalCityMaterializer prepare(
            DtcV4AdditionalCityCatalogPlan.Plan catalogPlan,
            V4AdditionalCitySurfacePlanIndex surfacePlan,
            HolderGetter<Block> blocks
    ) {
        Objects.requireNonNull(catalogPlan, "additional-city catalog plan");
        Objects.requireNonNull(surfacePlan, "additional-city surface plan");
        HolderGetter<Block> blockLookup = Objects.requireNonNull(blocks, "block registry lookup");
        if (!catalogPlan.cities().keySet().equals(surfacePlan.cityIds())) {
            throw new IllegalArgumentException("Additional-city catalog and surface plans cover different cities");
        }
        // Surface index keys are rewritten as catalog chunk keys so the two plans can be compared
        // with set containment.
        java.util.Set<DtcV4CatalogTemplatePlan.ChunkKey> surfaceChunks = surfacePlan.indexedChunks().stream()
                .map(key -> new DtcV4CatalogTemplatePlan.ChunkKey(key.x(), key.z()))
                .collect(java.util.stream.Collectors.toUnmodifiableSet());
        for (DtcV4AdditionalCityCatalogPlan.CityBinding binding : catalogPlan.cities().values()) {
            V4PineCitySurfacePlan surface = surfacePlan.requireCity(binding.cityId());
            if (surface.biomeRole() != binding.biomeRole()
                    || surface.groundY() != binding.groundY()) {
                throw new IllegalArgumentException(
                        "Additional-city surface differs from its catalog/terrain binding: " + binding.cityId()
                );
            }
            requireSurfaceCoverage(catalogPlan.terrainPlan().requireLayout(binding.cityId()), surfaceChunks);
        }
        if (!surfaceChunks.containsAll(catalogPlan.affectedChunks())) {
            throw new IllegalArgumentException("Additional-city catalog placement escaped its surface index");
        }
        LinkedHashMap<String, DtcV4CatalogTemplateWriter.LoadedBuilding> loaded = new LinkedHashMap<>();
        // The city of each placement is read from the per-chunk slices; a building that spans
        // several chunks puts the same pair in more than once, and the last put wins.
        Map<String, String> slicePlacementIds = new HashMap<>();
        catalogPlan.buildingsByChunk().values().forEach(slices -> slices.forEach(slice ->
                slicePlacementIds.put(slice.placementId(), slice.cityId())
        ));
        catalogPlan.buildingsByPlacement().forEach((placementId, slice) -> {
            String cityId = slicePlacementIds.get(placementId);
            // A placement that appears in buildingsByPlacement but in no chunk slice, or whose
            // city has no binding, ends up with a null binding and is rejected.
            DtcV4AdditionalCityCatalogPlan.CityBinding biome = cityId == null
                    ? null
                    : catalogPlan.cities().get(cityId);
            if (biome == null) {
                throw new IllegalArgumentException(
                        "Additional-city placement has no city binding: " + placementId
                );
            }
            // Each building is loaded with its slice's road surface Y and protected ground cells
            // as its ground contract, and with the biome role of its own city.
            DtcV4CatalogTemplateWriter.LoadedBuilding building =
                    DtcV4CatalogTemplateWriter.load(
                            slice,
                            blockLookup,
                            new DtcV4CatalogTemplateWriter.TemplateGroundContract(
                                    slice.worldRoadSurfaceY(),
                                    slice.protectedTemplateGroundCells()
                            ),
                            biome.biomeRole()
                    );
            if (loaded.putIfAbsent(placementId, building) != null) {
                throw new IllegalArgumentException(
                        "Duplicate additional-city building placement " + placementId
                );
            }
        });
        // Runs only after every placement has loaded without error, in the order that
        // buildingsByPlacement iterated.
        loaded.forEach(DtcV4LoadedBuildingRegistry::register);
        return new DtcV4AdditionalCityMaterializer(catalogPlan, surfacePlan, loaded);
    }


    /**
     * Converts the layout's local chunks whose land use is not EMPTY to absolute chunk keys and
     * requires all of them in the surface index; EMPTY chunks may lie outside it, so a layout with
     * an EMPTY corner chunk passes even when that corner has no surface writes.
     */
    static void requireSurfaceCoverage(
            NaturalSettlementLayout layout,
            java.util.Set<DtcV4CatalogTemplatePlan.ChunkKey> surfaceChunks
    ) {
        Objects.requireNonNull(layout, "bound additional-city layout");
        Objects.requireNonNull(surfaceChunks, "additional-city surface chunks");
        java.util.Set<DtcV4CatalogTemplatePlan.ChunkKey> catalogChunks = layout.shape().chunks().stream()
                .filter(local -> layout.landUse(local) != com.ixnovik.cities.city.model.CityLandUse.EMPTY)
                .map(local -> new DtcV4CatalogTemplatePlan.ChunkKey(
                        layout.absoluteChunkX(local),
                        layout.absoluteChunkZ(local)
                ))
                .collect(java.util.stream.Collectors.toUnmodifiableSet());
        if (!surfaceChunks.containsAll(catalogChunks)) {
            throw new IllegalArgumentException(
                    "Additional-city surface differs from its catalog/terrain binding: " + layout.cityId()
            );
        }
    }

    public String bindingIdentity() { return catalogPlan.bindingIdentity(); }
    public List<String> missionPlacementIds() { return catalogPlan.missionPlacementIds(); }
    public Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> buildingsByPlacement() {
        return catalogPlan.buildingsByPlacement();
    }

    /**
     * Collects the loaded buildings touching the 3x3 block of chunks centred on the given one,
     * scanning dz from -1 to 1 and, within each row, dx from -1 to 1. Keying by placement id keeps
     * first-seen order and lists a building once even if it spans several of those chunks; a
     * building in chunks (0,0) and (1,0) appears once for centre (0,0). The list is rebuilt on
     * every call.
     */
    private List<DtcV4CatalogTemplateWriter.LoadedBuilding> neighbourhoodBuildings(
            DtcV4CatalogTemplatePlan.ChunkKey center
    ) {
        LinkedHashMap<String, DtcV4CatalogTemplateWriter.LoadedBuilding> neighbours = new LinkedHashMap<>();
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (DtcV4AdditionalCityCatalogPlan.PlacementSlice slice : catalogPlan.buildingsFor(
                        new DtcV4CatalogTemplatePlan.ChunkKey(center.x() + dx, center.z() + dz)
                )) {
                    neighbours.computeIfAbsent(
                            slice.placementId(),
                            ignored -> Objects.requireNonNull(
                                    loadedBuildings.get(slice.placementId()),
                                    "prepared additional-city building"
                            )
                    );
                }
            }
        }
        return List.copyOf(neighbours.values());
    }

    /**
     * Returns true when any step changed at least one block, which is also the only case logged at
     * info level.
     */
    @Override
    public boolean writeCurrentChunk(DtcV4MaterializationSessions.CurrentChunkContext context) {
        B7Freiflaechen.index(surfacePlan);
        Objects.requireNonNull(context, "current-chunk context");
        int chunkX = context.currentChunkPos().x;
        int chunkZ = context.currentChunkPos().z;
        DtcV4CatalogTemplatePlan.ChunkKey chunkKey =
                new DtcV4CatalogTemplatePlan.ChunkKey(chunkX, chunkZ);
        List<V4PineCitySurfacePlan.SurfaceWrite> surfaceWrites =
                surfacePlan.writesForChunk(chunkX, chunkZ);
        List<DtcV4AdditionalCityCatalogPlan.PlacementSlice> slices =
                catalogPlan.buildingsFor(chunkKey);
        // Built in slice order, so buildings.get(i) in the building loop is the building for
        // slices.get(i).
        List<DtcV4CatalogTemplateWriter.LoadedBuilding> buildings = slices.stream()
                .map(slice -> Objects.requireNonNull(
                        loadedBuildings.get(slice.placementId()),
                        "prepared additional-city building"
                ))
                .toList();
        // Taken before this method writes any block; the same snapshot then steers the surface,
        // building, vegetation and litter steps.
        DtcV4CatalogTemplateWriter.NaturalSurfaceSnapshot naturalSurface =
                DtcV4NaturalGroundRuntime.capture(context, chunkKey, surfaceWrites, buildings);
        long surfaceWriteCount = 0L;
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        var corridors = DtcV4NaturalGroundRuntime.roadCorridorPieces(context);
        // Surface blocks are written first, so anything the later steps in this call write at the
        // same position replaces them.
        for (V4PineCitySurfacePlan.SurfaceWrite write : surfaceWrites) {
            CityBlockPoint cell = write.position();
            // Columns the snapshot preserves and writes that yield to a road corridor are skipped
            // and not counted.
            if (naturalSurface.preservesSurfaceColumn(cell.x(), cell.z())) {
                continue;
            }
            if (DtcV4NaturalGroundRuntime.yieldsToRoadCorridor(corridors, write)) {
                continue;
            }
            BlockPos pos = context.requireInside(position.set(cell.x(), cell.y(), cell.z()));
            // Only writes that actually changed the block are counted; incrementExact throws on
            // long overflow instead of wrapping.
            if (DtcV4CatalogTemplateWriter.setBlockIfChanged(
                    context.writeLevel(),
                    pos,
                    DtcV4NaturalGroundRuntime.stateFor(write, naturalSurface)
            )) {
                surfaceWriteCount = Math.incrementExact(surfaceWriteCount);
            }
        }
        long clearanceWrites = 0L;
        long foundationWrites = 0L;
        int attemptedAssets = 0;
        int placedAssets = 0;
        int placedBuildings = 0;
        // placedBuildings counts every building whose chunk write ran, whether or not it placed
        // any part; all totals use exact arithmetic and throw ArithmeticException on overflow.
        for (int i = 0; i < slices.size(); i++) {
            DtcV4CatalogTemplateWriter.LoadedBuilding building = buildings.get(i);
            DtcV4CatalogTemplateWriter.WriteResult result = building.writeChunk(
                    context.writeLevel(),
                    chunkKey,
                    Blocks.STONE.defaultBlockState(),
                    naturalSurface,
                    corridors
            );
            clearanceWrites = Math.addExact(clearanceWrites, result.clearanceWrites());
            foundationWrites = Math.addExact(
                    foundationWrites, result.foundationWrites()
            );
            attemptedAssets = Math.addExact(attemptedAssets, result.attemptedParts());
            placedAssets = Math.addExact(placedAssets, result.placedParts());
            placedBuildings = Math.incrementExact(placedBuildings);
        }
        // Vegetation and litter run only when the surface plan gives this chunk a biome role;
        // otherwise the EMPTY results are used. Both receive the buildings of the whole 3x3
        // neighbourhood, not just this chunk's slices.
        DtcV4CityVegetation.Result vegetation = surfacePlan.roleForChunk(chunkX, chunkZ)
                .map(role -> DtcV4CityVegetation.apply(
                        context.writeLevel(),
                        chunkKey,
                        role,
                        surfaceWrites,
                        naturalSurface,
                        corridors,
                        neighbourhoodBuildings(chunkKey)
                ))
                .orElse(DtcV4CityVegetation.Result.EMPTY);
        DtcV4CityLitter.Result litter = surfacePlan.roleForChunk(chunkX, chunkZ)
                .map(role -> DtcV4CityLitter.apply(
                        context.writeLevel(),
                        chunkKey,
                        role,
                        surfaceWrites,
                        naturalSurface,
                        corridors,
                        neighbourhoodBuildings(chunkKey)
                ))
                .orElse(DtcV4CityLitter.Result.EMPTY);
        // Infill takes the surface plan's role first and asks DtcV4CityInfillRuntime only when the
        // plan has none, so infill can run on chunks that have no planned surface role.
        java.util.Optional<DtcBiomeRole> infillRole = surfacePlan.roleForChunk(chunkX, chunkZ)
                .or(() -> DtcV4CityInfillRuntime.roleAt(context.writeLevel(), chunkKey));
        DtcV4CityVegetation.InfillResult infill = infillRole.isEmpty()
                ? DtcV4CityVegetation.InfillResult.EMPTY
                : DtcV4CityVegetation.applyInfill(
                        context.writeLevel(), chunkKey, infillRole.orElseThrow(), surfaceWrites,
                        corridors, neighbourhoodBuildings(chunkKey),
                        DtcV4CityInfillRuntime.reservedColumns(context.writeLevel())
                );
        // Litter is logged at debug level only when it wrote blocks.
        if (litter.writtenBlocks() > 0) {
            LOGGER.debug(
                    "DTC_V4_CITY_LITTER chunk={},{} planned={} corpses={} written={}",
                    chunkX,
                    chunkZ,
                    litter.planned(),
                    litter.corpses(),
                    litter.writtenBlocks()
            );
        }
        // A single write by any step is enough to make the chunk count as changed.
        boolean changed = surfaceWriteCount > 0L || clearanceWrites > 0L || foundationWrites > 0L
                || placedAssets > 0
                || vegetation.writtenBlocks() > 0
                || litter.writtenBlocks() > 0
                || infill.written() > 0;
        if (changed) {
            LOGGER.info(
                    "DTC_RUNTIME_V4_ADDITIONAL_CITY_CHUNK_MATERIALIZED "
                            + "chunk={},{} surface_blocks={} buildings={} clearance_blocks={} "
                            + "foundation_blocks={} structure_parts={}/{} vegetation={}/{}/{}/{} binding_sha256={}",
                    chunkX,
                    chunkZ,
                    surfaceWriteCount,
                    placedBuildings,
                    clearanceWrites,
                    foundationWrites,
                    placedAssets,
                    attemptedAssets,
                    vegetation.trees(),
                    vegetation.shrubs(),
                    vegetation.groundCover(),
                    vegetation.writtenBlocks(),
                    bindingIdentity()
            );
        }
        return changed;
    }
}
