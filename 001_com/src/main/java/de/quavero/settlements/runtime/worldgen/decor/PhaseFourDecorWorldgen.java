/*
 * Places at most one static decor block in the center chunk of a world-gen region, using per-biome
 * palettes from the runtime catalog. place checks two density-policy switches and scans chunk
 * sections for road blocks. It then tries up to two planner-chosen columns, picking the roadside
 * palette when exactly one cardinal direction has a carriageway two to three blocks away, and the
 * wilderness palette otherwise. A chosen entry is resolved from the block registry, oriented, and
 * passed to placeCandidate, which checks reserved zones, support, slope, clearance, structure
 * pieces and, for roadside spots, an access corridor before setting the block. All helpers share
 * and overwrite one mutable position, and warnings about unusable entries are logged once per id
 * and reason.
 */
package de.quavero.settlements.runtime.worldgen.decor;

import com.mojang.logging.LogUtils;

import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcCityWorldV10ChunkGenerator;
import de.quavero.settlements.runtime.worldgen.terrain.DtcBlockTags;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshot;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/**
 * Places at most one static Phase-4 decor block in the center chunk of a
 * world-gen region, either as wilderness scenery or as roadside scenery next
 * to a city carriageway.
 *
 * <p>Roadside scenery is placed only when the access corridor away from the
 * road is clear and the support has a sturdy three-block foundation.</p>
 */
public final class PhaseFourDecorWorldgen {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Radius around the zone layout origin where nothing is placed; reserved adds the footprint
     * radius and compares squared distances.
     */
    private static final int SPAWN_RESERVE_RADIUS = 64;
    private static final int TRADER_RESERVE_RADIUS = 48;
    /**
     * Carriageways are searched at distances 2 and 3 in each cardinal direction, because anything
     * within one block, diagonals included, rejects the roadside context.
     */
    private static final int ROAD_SEARCH_RADIUS = 3;
    /**
     * A carriageway block may sit at most two blocks above or below the candidate's surface and
     * still count as the adjacent road.
     */
    private static final int ROAD_VERTICAL_TOLERANCE = 2;
    /**
     * Surface searches look at the heightmap block and the two blocks below it, so three cells in
     * all.
     */
    private static final int SURFACE_SEARCH_DEPTH = 2;
    /**
     * Number of cells above the floor that must be free; it also rejects surfaces too close to the
     * top of the build height.
     */
    private static final int CLEARANCE_HEIGHT = 2;
    /**
     * Every roadside support needs this many sturdy, fluid-free, block-entity-free blocks directly
     * beneath it.
     */
    private static final int ROADSIDE_FOUNDATION_DEPTH = 3;
    /**
     * The access corridor runs this many blocks away from the road and is three blocks wide.
     */
    private static final int ACCESS_RESERVE_DEPTH = 4;
    /**
     * Used with LevelChunkSection.maybeHas as a coarse whole-chunk filter; roadsideContext then
     * checks the actual columns.
     */
    private static final java.util.function.Predicate<BlockState> ROAD_STATE =
            state -> state.is(DtcBlockTags.CITY_ROAD_PALETTE_V2);
    /**
     * Keys are "id|reason" and are only ever added; the concurrent set keeps add atomic if logOnce
     * runs on several threads at once.
     */
    private static final Set<String> MISSING_LOGGED = ConcurrentHashMap.newKeySet();
    /**
     * combine compares contexts by reference, so every context must come from these five shared
     * instances; NO_ROAD also means the spot is treated as wilderness.
     */
    private static final RoadsideContext NO_ROAD = new RoadsideContext(0, 0);
    private static final RoadsideContext ROAD_EAST = new RoadsideContext(1, 0);
    private static final RoadsideContext ROAD_WEST = new RoadsideContext(-1, 0);
    private static final RoadsideContext ROAD_SOUTH = new RoadsideContext(0, 1);
    private static final RoadsideContext ROAD_NORTH = new RoadsideContext(0, -1);

    private PhaseFourDecorWorldgen() {
    }

    /**
     * Returns true only when a block was actually set; calls for any chunk other than the region's
     * center return false at once and record no metrics.
     */
    public static boolean place(WorldGenRegion region, ChunkAccess chunk,
            DtcCityWorldV10ChunkGenerator generator, StructureManager structures) {
        ChunkPos pos = chunk.getPos();
        if (!region.getCenter().equals(pos)) {
            return false;
        }
        long startedAt = System.nanoTime();
        long seed = region.getSeed();
        boolean wildernessEnabled = PhaseFourDensityPolicy
                .wildernessSceneryChunkEnabled(seed, pos.x, pos.z);
        boolean roadsideEnabled = PhaseFourDensityPolicy
                .roadsideSceneryChunkEnabled(seed, pos.x, pos.z);
        // With both kinds of scenery disabled, zero attempts and zero placements are still
        // recorded along with the elapsed time.
        if (!wildernessEnabled && !roadsideEnabled) {
            PhaseFourWorldgenMetrics.decor(0, 0, System.nanoTime() - startedAt);
            return false;
        }
        boolean chunkHasRoad = containsRoadState(chunk);
        // A roadside-only chunk cannot produce a placement without road blocks, so the more
        // expensive work below is skipped.
        if (!wildernessEnabled && !chunkHasRoad) {
            PhaseFourWorldgenMetrics.decor(0, 0, System.nanoTime() - startedAt);
            return false;
        }
        // Structure starts are fetched only when wilderness placement is possible, since roadside
        // placements skip the structure-piece test; the filter accepts every structure.
        List<StructureStart> structureStarts = wildernessEnabled
                && chunk.hasAnyStructureReferences()
                ? structures.startsForStructure(pos, candidate -> true) : List.of();
        PhaseFourDecorCatalog.Snapshot catalog = RuntimeCatalogContexts.get()
                .require(region.getLevel()).phaseFourDecor();
        Map<ResourceLocation, PhaseFourDecorDocument.Palette> palettes =
                catalog.palettesByBiome();
        Map<ResourceLocation, PhaseFourDecorDocument.Palette> roadsidePalettes =
                catalog.roadsidePalettesByBiome();
        // A missing layout becomes null, which turns off the spawn and trader reserve checks in
        // reserved.
        ZoneLayoutSnapshot layout = generator.boundZoneLayoutSnapshot().orElse(null);
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        int attempts = 0;
        boolean placed = false;
        // Each attempt index is passed to the planner together with the seed and chunk
        // coordinates; the loop ends at the first successful placement.
        for (int attempt = 0; attempt < 2; attempt++) {
            PhaseFourDecorPlanner.LocalPosition local = PhaseFourDecorPlanner.localPosition(
                    seed, pos.x, pos.z, attempt);
            int surface = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG,
                    local.localX(), local.localZ());
            // Example: with a max build height of 320, a surface at 318 fails because 318 + 2 >
            // 319, while 317 passes.
            if (surface < chunk.getMinBuildHeight()
                    || surface + CLEARANCE_HEIGHT > chunk.getMaxBuildHeight() - 1) {
                continue;
            }
            // The biome is sampled at the surface block of the planned column.
            Optional<ResourceKey<Biome>> biomeKey = region.getBiome(mutable.set(
                    pos.getMinBlockX() + local.localX(), surface,
                    pos.getMinBlockZ() + local.localZ())).unwrapKey();
            if (biomeKey.isEmpty()) {
                continue;
            }
            ResourceLocation biomeId = biomeKey.orElseThrow().location();
            // The roadside context is computed only when the section scan found road states;
            // otherwise the spot is wilderness.
            RoadsideContext roadside = chunkHasRoad
                    ? roadsideContext(chunk, pos, local.localX(), local.localZ(),
                    surface, mutable) : NO_ROAD;
            // A roadside spot in a chunk with roadside scenery disabled is skipped and does not
            // fall back to the wilderness palette.
            if (roadside.present() && !roadsideEnabled) {
                continue;
            }
            if (!roadside.present() && !wildernessEnabled) {
                continue;
            }
            PhaseFourDecorDocument.Palette palette = (roadside.present()
                    ? roadsidePalettes : palettes).get(biomeId);
            // Example: a palette with attemptsPerChunk 1 only accepts attempt 0, so it gets one
            // try per chunk.
            if (palette == null || attempt >= palette.attemptsPerChunk()) {
                continue;
            }
            PhaseFourDecorPlanner.Candidate candidate = PhaseFourDecorPlanner.candidate(
                    seed, pos.x, pos.z, attempt, palette);
            PhaseFourDecorDocument.Entry entry = palette.entries().get(candidate.entryIndex());
            // attempts counts every entry that was reached, including those rejected later, and is
            // what the metrics report.
            attempts++;
            if (!entry.supportsGenerator(generator.generatorVersion())) {
                continue;
            }
            Block block = resolve(entry);
            if (block == null) {
                continue;
            }
            BlockState state = orientedState(entry, block, candidate.facingIndex());
            // Only block-entity-free states are placed; an entry whose facing cannot be applied
            // has already been logged in orientedState.
            if (state == null || state.hasBlockEntity()) {
                if (state != null) {
                    logOnce(entry.blockId(), "static Phase-4 entry has a BlockEntity");
                }
                continue;
            }
            if (placeCandidate(region, chunk, pos, layout, entry, state, candidate,
                    structures, structureStarts, roadside.present() ? roadside : NO_ROAD,
                    mutable)) {
                placed = true;
                break;
            }
        }
        // The placement count is 1 or 0 because the loop stops after the first success.
        PhaseFourWorldgenMetrics.decor(attempts, placed ? 1 : 0, System.nanoTime() - startedAt);
        return placed;
    }

    /**
     * Returns true as soon as any section's palette may contain a road-palette state; it looks at
     * palettes, not positions.
     */
    private static boolean containsRoadState(ChunkAccess chunk) {
        for (LevelChunkSection section : chunk.getSections()) {
            if (section.maybeHas(ROAD_STATE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the direction toward a single carriageway, or NO_ROAD. A carriageway in the 3x3
     * square around the column, the column itself included, rejects the spot. Example: a road east
     * at distance 2 and another west at distance 3 makes combine return null, so the result is
     * NO_ROAD; a road east at both 2 and 3 stays ROAD_EAST.
     */
    private static RoadsideContext roadsideContext(ChunkAccess chunk, ChunkPos pos,
            int localX, int localZ, int surface, BlockPos.MutableBlockPos mutable) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (carriagewayAt(chunk, pos, localX + dx, localZ + dz, surface, mutable)) {
                    return NO_ROAD;
                }
            }
        }
        RoadsideContext any = NO_ROAD;
        for (int distance = 2; distance <= ROAD_SEARCH_RADIUS; distance++) {
            RoadsideContext east = carriagewayAt(chunk, pos, localX + distance, localZ,
                    surface, mutable) ? ROAD_EAST : NO_ROAD;
            RoadsideContext west = carriagewayAt(chunk, pos, localX - distance, localZ,
                    surface, mutable) ? ROAD_WEST : NO_ROAD;
            RoadsideContext south = carriagewayAt(chunk, pos, localX, localZ + distance,
                    surface, mutable) ? ROAD_SOUTH : NO_ROAD;
            RoadsideContext north = carriagewayAt(chunk, pos, localX, localZ - distance,
                    surface, mutable) ? ROAD_NORTH : NO_ROAD;
            any = combine(any, east);
            if (any == null) {
                return NO_ROAD;
            }
            any = combine(any, west);
            if (any == null) {
                return NO_ROAD;
            }
            any = combine(any, south);
            if (any == null) {
                return NO_ROAD;
            }
            any = combine(any, north);
            if (any == null) {
                return NO_ROAD;
            }
        }
        return any;
    }

    /**
     * Merges one direction hit into the running result: an absent hit changes nothing, a hit in
     * the same direction is kept, and a hit in a different direction gives null to mark an
     * ambiguous spot.
     */
    private static RoadsideContext combine(RoadsideContext current,
            RoadsideContext candidate) {
        if (!candidate.present()) {
            return current;
        }
        if (current.present() && current != candidate) {
            return null;
        }
        return candidate;
    }

    /**
     * Walks down from the column's heightmap block through replaceable cells only; the first
     * non-replaceable, non-carriageway block ends the search. Example: target surface 64 and a
     * carriageway found at 67 gives 3 > 2, so false.
     */
    private static boolean carriagewayAt(ChunkAccess chunk, ChunkPos pos,
            int localX, int localZ, int targetSurface, BlockPos.MutableBlockPos mutable) {
        // Columns outside the chunk are never read, so roads in neighbouring chunks are not seen.
        if (localX < 0 || localX > 15 || localZ < 0 || localZ > 15) {
            return false;
        }
        int surface = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, localX, localZ);
        for (int depth = 0; depth <= SURFACE_SEARCH_DEPTH; depth++) {
            int y = surface - depth;
            if (y < chunk.getMinBuildHeight()) {
                return false;
            }
            BlockState state = chunk.getBlockState(mutable.set(
                    pos.getMinBlockX() + localX, y, pos.getMinBlockZ() + localZ));
            if (state.is(DtcBlockTags.CITY_CARRIAGEWAY_V2)) {
                return Math.abs(y - targetSurface) <= ROAD_VERTICAL_TOLERANCE;
            }
            if (!replaceable(state)) {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns null, and logs once, when the entry's optional mod is not loaded or the registry
     * gives no block; an AIR result counts as absent too.
     */
    private static Block resolve(PhaseFourDecorDocument.Entry entry) {
        if (entry.optionalMod() != null && !entry.optionalMod().isBlank()
                && !ModList.get().isLoaded(entry.optionalMod())) {
            logOnce(entry.blockId(), "optional mod is absent");
            return null;
        }
        Block block = BuiltInRegistries.BLOCK.getOptional(
                ResourceLocation.parse(entry.blockId())).orElse(null);
        if (block == null || block == Blocks.AIR) {
            logOnce(entry.blockId(), "registry entry is absent");
            return null;
        }
        return block;
    }

    /**
     * Returns the default state, or the same state turned by
     * Direction.from2DDataValue(facingIndex) for entries that ask for horizontal facing; it
     * returns null when such an entry's block has no HORIZONTAL_FACING property.
     */
    private static BlockState orientedState(PhaseFourDecorDocument.Entry entry, Block block,
            int facingIndex) {
        BlockState state = block.defaultBlockState();
        if (!entry.horizontalFacing()) {
            return state;
        }
        if (!state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            logOnce(entry.blockId(), "audited horizontal FACING property is absent");
            return null;
        }
        return state.setValue(BlockStateProperties.HORIZONTAL_FACING,
                Direction.from2DDataValue(facingIndex));
    }

    /**
     * Runs every rejection test before writing, so a false result leaves the world unchanged; only
     * the final setBlock modifies it.
     */
    private static boolean placeCandidate(WorldGenRegion region, ChunkAccess chunk,
            ChunkPos pos, ZoneLayoutSnapshot layout, PhaseFourDecorDocument.Entry entry,
            BlockState state, PhaseFourDecorPlanner.Candidate candidate,
            StructureManager structures, List<StructureStart> structureStarts,
            RoadsideContext roadside, BlockPos.MutableBlockPos mutable) {
        int radius = entry.footprintRadius();
        int localX = candidate.localX();
        int localZ = candidate.localZ();
        int x = pos.getMinBlockX() + localX;
        int z = pos.getMinBlockZ() + localZ;
        // Example: with footprint radius 1, local X must be between 1 and 14 so that the whole 3x3
        // footprint lies in this chunk.
        if (!insideCenterChunk(pos, x, z, radius)
                || reserved(layout, x, z, radius)) {
            return false;
        }
        // Integer.MIN_VALUE is the "no usable support" sentinel returned by supportY.
        int support = supportY(region, chunk, pos, localX, localZ, roadside.present(), mutable);
        if (support == Integer.MIN_VALUE
                || support + CLEARANCE_HEIGHT > chunk.getMaxBuildHeight() - 1) {
            return false;
        }
        // The block goes into the cell directly above the support.
        int floor = support + 1;
        if (roadside.present() && !accessCorridorClear(chunk, pos, localX, localZ, floor,
                roadside, mutable)) {
            return false;
        }
        // Every footprint column must be level enough, clear above and free of structure pieces.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // The center column reuses the support already found; each other column gets its
                // own support search.
                int neighborSurface = dx == 0 && dz == 0
                        ? support : supportY(region, chunk, pos, localX + dx,
                        localZ + dz, roadside.present(), mutable);
                // Example: center support at 64, a neighbour at 66 and maxSlope 1 gives a
                // difference of 2 > 1, so the spot is rejected.
                if (neighborSurface == Integer.MIN_VALUE
                        || Math.abs(neighborSurface - support) > entry.maxSlope()) {
                    return false;
                }
                // Only wilderness spots are tested against structure pieces.
                if (!roadside.present()
                        && intersectsStructurePiece(structures, structureStarts,
                        x + dx, neighborSurface, floor, z + dz, mutable)) {
                    return false;
                }
                for (int dy = 0; dy < CLEARANCE_HEIGHT; dy++) {
                    BlockState existing = chunk.getBlockState(mutable.set(
                            x + dx, floor + dy, z + dz));
                    // Only the center floor cell may hold a replaceable block, which setBlock will
                    // overwrite; every other cell in the footprint must be air.
                    boolean center = dx == 0 && dz == 0 && dy == 0;
                    if (center ? !replaceable(existing) : !existing.isAir()) {
                        return false;
                    }
                }
            }
        }
        BlockPos placementPos = new BlockPos(x, floor, z);
        // canSurvive applies the block's own placement rules at the final position after the
        // custom checks pass.
        if (!state.canSurvive(region, placementPos)) {
            return false;
        }
        return region.setBlock(placementPos, state, 48);
    }

    /**
     * Tests the support cell and the two clearance cells above the floor in one column against the
     * structure pieces.
     */
    private static boolean intersectsStructurePiece(StructureManager structures,
            List<StructureStart> starts, int x, int surface, int floor, int z,
            BlockPos.MutableBlockPos mutable) {
        if (structurePieceAt(structures, starts, mutable.set(x, surface, z))) {
            return true;
        }
        for (int dy = 0; dy < CLEARANCE_HEIGHT; dy++) {
            if (structurePieceAt(structures, starts, mutable.set(x, floor + dy, z))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The bounding box acts as a cheap prefilter before asking the structure manager whether a
     * piece really covers the position.
     */
    private static boolean structurePieceAt(StructureManager structures,
            List<StructureStart> starts, BlockPos pos) {
        for (StructureStart start : starts) {
            if (start.isValid() && start.getBoundingBox().isInside(pos)
                    && structures.structureHasPieceAt(pos, start)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the Y of the highest usable support within three blocks of the heightmap top, or
     * Integer.MIN_VALUE. A usable support has a support tag, no fluid, no block entity, a sturdy
     * top face and, for roadside spots, a sturdy foundation, and every cell from it up to the
     * surface must be replaceable. Example: a replaceable block at 70 over a tagged sturdy block
     * at 69 gives 69.
     */
    private static int supportY(WorldGenRegion region, ChunkAccess chunk,
            ChunkPos pos, int localX, int localZ, boolean roadside,
            BlockPos.MutableBlockPos mutable) {
        if (localX < 0 || localX > 15 || localZ < 0 || localZ > 15) {
            return Integer.MIN_VALUE;
        }
        int surface = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, localX, localZ);
        for (int depth = 0; depth <= SURFACE_SEARCH_DEPTH; depth++) {
            int y = surface - depth;
            if (y < chunk.getMinBuildHeight()) {
                return Integer.MIN_VALUE;
            }
            int x = pos.getMinBlockX() + localX;
            int z = pos.getMinBlockZ() + localZ;
            BlockPos supportPos = mutable.set(x, y, z);
            BlockState support = chunk.getBlockState(supportPos);
            if (validSupport(support, roadside) && support.getFluidState().isEmpty()
                    && !support.hasBlockEntity()
                    && support.isFaceSturdy(region, supportPos, Direction.UP)
                    && (!roadside || roadsideFoundation(region, chunk, x, y, z, mutable))) {
                for (int clear = y + 1; clear <= surface; clear++) {
                    if (!replaceable(chunk.getBlockState(mutable.set(x, clear, z)))) {
                        return Integer.MIN_VALUE;
                    }
                }
                return y;
            }
            // A non-replaceable block that is not valid support blocks the column instead of being
            // searched past.
            if (!replaceable(support)) {
                return Integer.MIN_VALUE;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Checks the three blocks under the support; running below the minimum build height counts as
     * failure.
     */
    private static boolean roadsideFoundation(WorldGenRegion region, ChunkAccess chunk,
            int x, int surface, int z, BlockPos.MutableBlockPos mutable) {
        for (int depth = 1; depth <= ROADSIDE_FOUNDATION_DEPTH; depth++) {
            int y = surface - depth;
            if (y < chunk.getMinBuildHeight()) {
                return false;
            }
            BlockPos worldPos = mutable.set(x, y, z);
            BlockState state = chunk.getBlockState(worldPos);
            if (!state.getFluidState().isEmpty() || state.hasBlockEntity()
                    || !state.isFaceSturdy(region, worldPos, Direction.UP)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requires a 3-wide, 4-deep strip on the side away from the road to be replaceable at floor
     * and floor + 1. Example: ROAD_EAST (1, 0) gives side offsets (0, 1), so the cells are localX
     * - 1 to localX - 4 by localZ - 1 to localZ + 1, twelve columns.
     */
    private static boolean accessCorridorClear(ChunkAccess chunk, ChunkPos pos,
            int localX, int localZ, int floor, RoadsideContext roadside,
            BlockPos.MutableBlockPos mutable) {
        int sideX = -roadside.towardRoadZ();
        int sideZ = roadside.towardRoadX();
        for (int depth = 1; depth <= ACCESS_RESERVE_DEPTH; depth++) {
            for (int side = -1; side <= 1; side++) {
                int x = localX + -roadside.towardRoadX() * depth + sideX * side;
                int z = localZ + -roadside.towardRoadZ() * depth + sideZ * side;
                // A corridor that would leave the chunk rejects the spot rather than being cut
                // short.
                if (x < 0 || x > 15 || z < 0 || z > 15) {
                    return false;
                }
                for (int dy = 0; dy < CLEARANCE_HEIGHT; dy++) {
                    if (!replaceable(chunk.getBlockState(mutable.set(
                            pos.getMinBlockX() + x, floor + dy, pos.getMinBlockZ() + z)))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * The natural-support tag always qualifies; the roadside-support tag qualifies only for
     * roadside spots.
     */
    private static boolean validSupport(BlockState state, boolean roadside) {
        return state.is(DtcBlockTags.PHASE_FOUR_NATURAL_SUPPORT)
                || roadside && state.is(DtcBlockTags.CITY_ROADSIDE_SUPPORT_V2);
    }

    /**
     * Air, or a fluid-free block that reports canBeReplaced; a block holding fluid is not
     * replaceable.
     */
    private static boolean replaceable(BlockState state) {
        return state.isAir() || state.getFluidState().isEmpty() && state.canBeReplaced();
    }

    private static boolean insideCenterChunk(ChunkPos pos, int x, int z, int radius) {
        return x - radius >= pos.getMinBlockX() && x + radius <= pos.getMaxBlockX()
                && z - radius >= pos.getMinBlockZ() && z + radius <= pos.getMaxBlockZ();
    }

    /**
     * The zone is reserved if the footprint center lies within 64 + radius of the layout origin or
     * within 48 + radius of any trader anchor. Example: radius 1 and a trader exactly 49 blocks
     * away gives 2401 <= 2401, so the spot is reserved.
     */
    private static boolean reserved(ZoneLayoutSnapshot layout, int x, int z, int radius) {
        if (layout == null) {
            return false;
        }
        if (squaredDistance(x, z, layout.origin().x(), layout.origin().z())
                <= square(SPAWN_RESERVE_RADIUS + radius)) {
            return true;
        }
        for (ZoneLayoutSnapshot.TraderAnchor trader : layout.traderAnchors()) {
            if (squaredDistance(x, z, trader.x(), trader.z())
                    <= square(TRADER_RESERVE_RADIUS + radius)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works in long so that squaring large world coordinates cannot overflow int.
     */
    private static long square(long value) {
        return value * value;
    }

    /**
     * Widening before subtracting keeps differences between far-apart coordinates exact.
     */
    private static long squaredDistance(int x, int z, int otherX, int otherZ) {
        long dx = x - (long) otherX;
        long dz = z - (long) otherZ;
        return dx * dx + dz * dz;
    }

    /**
     * Warns only the first time a given id and reason pair is seen, so repeated chunks do not
     * flood the log.
     */
    private static void logOnce(String id, String reason) {
        if (MISSING_LOGGED.add(id + "|" + reason)) {
            LOGGER.warn("Skipping optional Phase-4 decor {} once: {}", id, reason);
        }
    }

    /**
     * A unit vector from the decor position toward the road, or (0, 0) for no road; the
     * constructor rejects diagonals and longer vectors.
     */
    private record RoadsideContext(int towardRoadX, int towardRoadZ) {
        private RoadsideContext {
            if (Math.abs(towardRoadX) + Math.abs(towardRoadZ) > 1) {
                throw new IllegalArgumentException(
                        "roadside direction must be cardinal or absent");
            }
        }

        boolean present() {
            return towardRoadX != 0 || towardRoadZ != 0;
        }
    }
}
