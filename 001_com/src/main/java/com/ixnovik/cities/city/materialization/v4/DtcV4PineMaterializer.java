/*
 * Validates a paired catalog plan and surface plan for a V4 capital city, then writes that city
 * into the world one chunk at a time. The prepare methods check that both plans cover the same
 * biome roles, city id and ground height, and that every chunk a building touches lies inside the
 * surface index. They then decode each building template in parallel, or copy a preloaded map, and
 * register the results. writeCurrentChunk applies the surface writes, the building slices,
 * vegetation and litter for one chunk, while writeInfill is a separate vegetation pass that can
 * also run on chunks with no planned role. Both methods read the same immutable plans and the map
 * of loaded buildings keyed by placement id.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.surface.v4.V4CapitalSurfacePlanIndex;
import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.slf4j.Logger;

public final class DtcV4PineMaterializer
    implements DtcV4MaterializationSessions.CurrentChunkWriter {
  private static final Logger LOGGER = LogUtils.getLogger();
  /**
   * Holds every building placement of the city; per-chunk slices are looked up from it with
   * buildingsFor.
   */
  private final DtcV4CapitalCatalogPlanIndex catalogPlan;
  private final V4CapitalSurfacePlanIndex surfacePlan;
  /**
   * Immutable map from placement id to decoded template, whose key set the constructor forces to
   * equal the catalog's placement ids.
   */
  private final Map<String, DtcV4CatalogTemplateWriter.LoadedBuilding> loadedBuildings;

  /**
   * Wraps one Pine catalog plan and one Pine surface plan into single-entry indexes under
   * PINE_FOREST, so both indexes cover exactly the same role set.
   */
  public static DtcV4PineMaterializer prepare(
      DtcV4PineCatalogPlan.Plan catalogPlan,
      V4PineCitySurfacePlan surfacePlan,
      HolderGetter<Block> blocks
  ) {
    return prepare(
        DtcV4CapitalCatalogPlanIndex.of(
            Map.of(
                DtcBiomeRole.PINE_FOREST,
                Objects.requireNonNull(catalogPlan, "Pine catalog plan")
            )
        ),
        V4CapitalSurfacePlanIndex.of(
            Map.of(
                DtcBiomeRole.PINE_FOREST,
                Objects.requireNonNull(surfacePlan, "Pine surface plan")
            )
        ),
        blocks
    );
  }

  public static DtcV4PineMaterializer prepare(
      DtcV4CapitalCatalogPlanIndex catalogPlan,
      V4CapitalSurfacePlanIndex surfacePlan,
      HolderGetter<Block> blocks
  ) {
    // A null preloaded map makes the full prepare decode every template from the catalog.
    return prepare(catalogPlan, surfacePlan, blocks, null);
  }

  public static DtcV4PineMaterializer prepare(
      DtcV4CapitalCatalogPlanIndex catalogPlan,
      V4CapitalSurfacePlanIndex surfacePlan,
      HolderGetter<Block> blocks,
      Map<String, DtcV4CatalogTemplateWriter.LoadedBuilding> preloadedBuildings
  ) {
    var index = Objects.requireNonNull(catalogPlan, "V4 capital catalog plan");
    var surface = Objects.requireNonNull(surfacePlan, "V4 capital surface plan");
    var blockLookup = Objects.requireNonNull(blocks, "block registry lookup");
    // The role sets must be equal, not just overlapping; a surface covering {PINE_FOREST} against
    // a catalog covering two roles is rejected.
    if (!surface.roles().equals(index.roles())) {
      throw new IllegalArgumentException("V4 surface and catalog writers cover different capital roles");
    }
    for (var role : surface.roles()) {
      var surfacePlanRole = surface.requireRole(role);
      var catalogPlanRole = index.requireRole(role);
      // Each role must be bound to the same city id and the same groundY in both plans, so writes
      // from the two plans agree on one plane.
      if (!surfacePlanRole.cityId().equals(catalogPlanRole.cityId())
          || surfacePlanRole.groundY() != catalogPlanRole.groundY()) {
        throw new IllegalArgumentException("V4 surface and catalog writers are not bound to the same city plane");
      }
    }
    // Converts the surface chunk coordinates into ChunkKey so containsAll compares values of the
    // same type.
    var plannedChunks = surface.indexedChunks().stream()
        .map(chunk -> new DtcV4CatalogTemplatePlan.ChunkKey(chunk.x(), chunk.z()))
        .collect(Collectors.toUnmodifiableSet());
    // Any building touching a chunk that the surface plan does not index is rejected before any
    // template is loaded.
    if (!plannedChunks.containsAll(index.affectedChunks())) {
      throw new IllegalArgumentException(
          "V4 catalog building escaped its capital surface destination index"
      );
    }
    // A preloaded map skips decoding and is copied into a new LinkedHashMap; its keys are checked
    // against the catalog only in the constructor.
    var buildings = preloadedBuildings == null
        ? decode(index, blockLookup)
        : new LinkedHashMap<>(preloadedBuildings);
    buildings.forEach(DtcV4LoadedBuildingRegistry::register);
    return new DtcV4PineMaterializer(index, surface, buildings);
  }

  /**
   * Builds a map from placement id to biome role from the per-role indexes, resolves a role for
   * every placement, then loads all templates concurrently. The returned map keeps the iteration
   * order of index.buildingsByPlacement().
   */
  public static LinkedHashMap<String, DtcV4CatalogTemplateWriter.LoadedBuilding> decode(
      DtcV4CapitalCatalogPlanIndex catalogPlan,
      HolderGetter<Block> blocks
  ) {
    var index = Objects.requireNonNull(catalogPlan, "V4 capital catalog plan");
    var blockLookup = Objects.requireNonNull(blocks, "block registry lookup");
    var buildings = new LinkedHashMap<String, DtcV4CatalogTemplateWriter.LoadedBuilding>();
    var roleByPlacement = new HashMap<String, DtcBiomeRole>();
    for (var role : index.roles()) {
      index.requireRole(role).buildingsByPlacement().keySet()
          .forEach(placementId -> roleByPlacement.put(placementId, role));
    }
    var entries = new ArrayList<>(index.buildingsByPlacement().entrySet());
    var entryRoles = new ArrayList<DtcBiomeRole>(entries.size());
    // Roles are resolved on the calling thread first, so a placement with no role throws before
    // any asynchronous load starts.
    for (var entry : entries) {
      var role = roleByPlacement.get(entry.getKey());
      if (role == null) {
        throw new IllegalArgumentException(
            "V4 building placement has no capital biome role: " + entry.getKey()
        );
      }
      entryRoles.add(role);
    }
    // Templates are loaded in parallel; results are collected in placement order.
    var loading = new ArrayList<CompletableFuture<DtcV4CatalogTemplateWriter.LoadedBuilding>>(entries.size());
    for (var i = 0; i < entries.size(); i++) {
      var slice = entries.get(i).getValue();
      var role = entryRoles.get(i);
      // supplyAsync without an executor runs each load on the common ForkJoinPool, and each task
      // captures its own slice and role.
      loading.add(CompletableFuture.supplyAsync(
          () -> DtcV4CatalogTemplateWriter.load(
              slice,
              blockLookup,
              new DtcV4CatalogTemplateWriter.TemplateGroundContract(
                  slice.worldRoadSurfaceY(),
                  slice.protectedTemplateGroundCells()
              ),
              role
          )
      ));
    }
    // Futures are joined in index order, so a failure in an early entry is reported even when a
    // later one also failed.
    for (var i = 0; i < entries.size(); i++) {
      final DtcV4CatalogTemplateWriter.LoadedBuilding building;
      try {
        building = loading.get(i).join();
      } catch (CompletionException exception) {
        // Marks every future cancelled so loads not yet started are dropped;
        // CompletableFuture.cancel does not interrupt loads already running.
        loading.forEach(future -> future.cancel(false));
        // Unwraps the cause so callers see the original RuntimeException or Error; any other cause
        // stays wrapped in the CompletionException.
        if (exception.getCause() instanceof RuntimeException runtime) {
          throw runtime;
        }
        if (exception.getCause() instanceof Error error) {
          throw error;
        }
        throw exception;
      }
      // put returns a non-null value only when the placement id was already present, which is
      // treated as a fatal duplicate.
      if (buildings.put(entries.get(i).getKey(), building) != null) {
        throw new IllegalArgumentException("Duplicate V4 building placement while preparing templates");
      }
    }
    return buildings;
  }

  private DtcV4PineMaterializer(
      DtcV4CapitalCatalogPlanIndex catalogPlan,
      V4CapitalSurfacePlanIndex surfacePlan,
      Map<String, DtcV4CatalogTemplateWriter.LoadedBuilding> loadedBuildings
  ) {
    this.catalogPlan = Objects.requireNonNull(catalogPlan, "V4 capital catalog plan");
    this.surfacePlan = Objects.requireNonNull(surfacePlan, "V4 capital surface plan");
    // Map.copyOf makes an unmodifiable copy and rejects null keys or values.
    this.loadedBuildings = Map.copyOf(Objects.requireNonNull(loadedBuildings, "loaded Pine buildings"));
    // Key sets must match exactly, so a preloaded map with a missing or extra placement fails
    // here.
    if (!this.loadedBuildings.keySet().equals(catalogPlan.buildingsByPlacement().keySet())) {
      throw new IllegalArgumentException("Loaded V4 building closure differs from its persisted placement plan");
    }
  }

  public String bindingIdentity() {
    return catalogPlan.bindingIdentity();
  }

  public int loadedBuildingCount() {
    return loadedBuildings.size();
  }

  public List<String> missionPlacementIds() {
    return catalogPlan.missionPlacementIds();
  }

  /**
   * Gathers the buildings whose slices touch the 3x3 block of chunks centred on this chunk. For
   * chunk (4,7) it scans z from 6 to 8 and x from 3 to 5, and keying by placement id keeps a
   * building spanning several of those chunks once, in first-seen order.
   */
  private List<DtcV4CatalogTemplateWriter.LoadedBuilding> neighbourhoodBuildings(
      DtcV4CatalogTemplatePlan.ChunkKey chunk
  ) {
    var withHalo = new LinkedHashMap<String, DtcV4CatalogTemplateWriter.LoadedBuilding>();
    for (var deltaZ = -1; deltaZ <= 1; deltaZ++) {
      for (var deltaX = -1; deltaX <= 1; deltaX++) {
        for (var slice : catalogPlan.buildingsFor(
            new DtcV4CatalogTemplatePlan.ChunkKey(chunk.x() + deltaX, chunk.z() + deltaZ)
        )) {
          // Throws NullPointerException if the catalog reports a placement that has no loaded
          // template.
          withHalo.computeIfAbsent(
              slice.placementId(),
              placementId -> Objects.requireNonNull(
                  loadedBuildings.get(placementId),
                  "prepared V4 building placement"
              )
          );
        }
      }
    }
    return List.copyOf(withHalo.values());
  }

  /**
   * Writes the city vegetation infill for the current chunk when it has surface writes,
   * nearby buildings or reserved columns.
   */
  public boolean writeInfill(DtcV4MaterializationSessions.CurrentChunkContext context) {
    final var current = Objects.requireNonNull(context, "current-chunk context");
    final var chunkX = current.currentChunkPos().x;
    final var chunkZ = current.currentChunkPos().z;
    final var chunk = new DtcV4CatalogTemplatePlan.ChunkKey(chunkX, chunkZ);
    final var writes = surfacePlan.writesForChunk(chunkX, chunkZ);
    final var buildings = neighbourhoodBuildings(chunk);
    // Reserved columns come from the level, not the plan, so they can trigger infill on chunks
    // with no planned writes or buildings.
    final var reserved = DtcV4CityInfillRuntime.reservedColumns(current.writeLevel());
    if (writes.isEmpty()
        && buildings.isEmpty()
        && !DtcV4CityInfillRuntime.anyReservedSample(reserved, chunk)) {
      return false;
    }
    // Chunks without a planned surface role fall back to the role found in the level.
    final var role = surfacePlan.roleForChunk(chunkX, chunkZ)
        .or(() -> DtcV4CityInfillRuntime.roleAt(current.writeLevel(), chunk));
    // No planned role and no role found in the level means there is nothing to grow, so no write
    // is reported.
    if (role.isEmpty()) {
      return false;
    }
    final var result = DtcV4CityVegetation.applyInfill(
        current.writeLevel(),
        chunk,
        role.orElseThrow(),
        writes,
        DtcV4NaturalGroundRuntime.roadCorridorPieces(current),
        buildings,
        reserved
    );
    if (result.written() > 0) {
      LOGGER.debug(
          "DTC_V4_CITY_INFILL chunk={},{} ring={} yard={} trees={} shrubs={} cover={} litter={}",
          chunkX,
          chunkZ,
          result.ringColumns(),
          result.yardColumns(),
          result.trees(),
          result.shrubs(),
          result.groundCover(),
          result.litter()
      );
    }
    // Reports a write only when blocks were actually changed, even if a role was found.
    return result.written() > 0;
  }

  @Override
  public boolean writeCurrentChunk(
      DtcV4MaterializationSessions.CurrentChunkContext context
  ) {
    // Runs on every call, before the context is null-checked.
    B7Freiflaechen.index(surfacePlan);

    final var current = Objects.requireNonNull(context, "current-chunk context");
    final var chunkX = current.currentChunkPos().x;
    final var chunkZ = current.currentChunkPos().z;
    final var chunk = new DtcV4CatalogTemplatePlan.ChunkKey(chunkX, chunkZ);
    final var writes = surfacePlan.writesForChunk(chunkX, chunkZ);
    // Only slices touching this exact chunk are written here, while vegetation and litter later
    // see the wider 3x3 neighbourhood.
    final var buildings = catalogPlan.buildingsFor(chunk);
    final var loadedChunkBuildings = buildings.stream()
        .map(slice -> Objects.requireNonNull(
            loadedBuildings.get(slice.placementId()),
            "prepared V4 building placement"
        ))
        .toList();
    // The natural surface is captured before any block is written, so it reflects the chunk as it
    // was before this pass.
    final var naturalSurface = DtcV4NaturalGroundRuntime.capture(
        current, chunk, writes, loadedChunkBuildings
    );
    var surfaceChanged = 0L;
    var yieldedToRoad = 0L;
    final var position = new BlockPos.MutableBlockPos();
    final var roadPieces = DtcV4NaturalGroundRuntime.roadCorridorPieces(current);
    // Preserved natural columns are skipped without being counted, while writes that yield to a
    // road corridor are counted in yieldedToRoad.
    for (var write : writes) {
      final var planned = write.position();
      if (naturalSurface.preservesSurfaceColumn(planned.x(), planned.z())) {
        continue;
      }
      if (DtcV4NaturalGroundRuntime.yieldsToRoadCorridor(roadPieces, write)) {
        yieldedToRoad++;
        continue;
      }
      final var blockPosition = current.requireInside(position.set(planned.x(), planned.y(), planned.z()));
      final var target = DtcV4NaturalGroundRuntime.stateFor(write, naturalSurface);
      // The prior state is read before the write so the salvage bridge can compare old and new
      // blocks.
      final var before = current.currentChunk().getBlockState(blockPosition);
      if (DtcV4CatalogTemplateWriter.setBlockIfChanged(
          current.writeLevel(),
          blockPosition,
          target
      )) {
        // incrementExact throws ArithmeticException on overflow instead of wrapping the count.
        surfaceChanged = Math.incrementExact(surfaceChanged);
        DtcV4SalvageOriginBridge.record(current, blockPosition, before, target);
      }
    }
    var clearance = 0L;
    var foundation = 0L;
    var partsAttempted = 0;
    var partsPlaced = 0;
    var plannedBuildings = 0;
    final var existingPadGround = Blocks.STONE.defaultBlockState();
    // buildings and loadedChunkBuildings share indices because the latter was mapped from the
    // former in the same order.
    for (var index = 0; index < buildings.size(); index++) {
      final var result = loadedChunkBuildings.get(index).writeChunk(
          current.writeLevel(), chunk, existingPadGround, naturalSurface, roadPieces
      );
      clearance = Math.addExact(clearance, result.clearanceWrites());
      foundation = Math.addExact(foundation, result.foundationWrites());
      partsAttempted = Math.addExact(partsAttempted, result.attemptedParts());
      partsPlaced = Math.addExact(partsPlaced, result.placedParts());
      plannedBuildings = Math.incrementExact(plannedBuildings);
    }
    // Vegetation and litter run only when the surface plan gives this chunk a role; unlike
    // writeInfill there is no fallback to the role found in the level.
    final var vegetation = surfacePlan.roleForChunk(chunkX, chunkZ)
        .map(role -> DtcV4CityVegetation.apply(
            current.writeLevel(),
            chunk,
            role,
            writes,
            naturalSurface,
            roadPieces,
            neighbourhoodBuildings(chunk)
        ))
        .orElse(DtcV4CityVegetation.Result.EMPTY);
    final var litter = surfacePlan.roleForChunk(chunkX, chunkZ)
        .map(role -> DtcV4CityLitter.apply(
            current.writeLevel(),
            chunk,
            role,
            writes,
            naturalSurface,
            roadPieces,
            neighbourhoodBuildings(chunk),
            surfacePlan.litterFreeColumns(chunkX, chunkZ)
        ))
        .orElse(DtcV4CityLitter.Result.EMPTY);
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

    // Road-yielded writes alone do not count; at least one block must have been written in some
    // category.
    final var materialized =
        surfaceChanged > 0L
        || clearance > 0L
        || foundation > 0L
        || partsPlaced > 0
        || vegetation.writtenBlocks() > 0
        || litter.writtenBlocks() > 0;
    if (materialized) {
      LOGGER.info(
          "{} chunk={},{} surface_blocks={} yielded_to_road={} corridor_pieces={} buildings={} clearance_blocks={} foundation_blocks={} structure_parts={}/{} vegetation={}/{}/{}/{} binding_sha256={}",
          surfacePlan.roles().equals(Set.of(DtcBiomeRole.PINE_FOREST))
              ? "DTC_RUNTIME_V4_PINE_CHUNK_MATERIALIZED"
              : "DTC_RUNTIME_V4_CAPITAL_CHUNK_MATERIALIZED",
          chunkX,
          chunkZ,
          surfaceChanged,
          yieldedToRoad,
          roadPieces.size(),
          plannedBuildings,
          clearance,
          foundation,
          partsPlaced,
          partsAttempted,
          vegetation.trees(),
          vegetation.shrubs(),
          vegetation.groundCover(),
          vegetation.writtenBlocks(),
          bindingIdentity()
      );
    }
    return materialized;
  }
}
