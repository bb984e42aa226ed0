/*
 * On each chunk load, turns natural terrain (stone, dirt, sand, ores, water, lava and similar)
 * back into air inside the interior rooms and marker clearance boxes of nearby settlement points
 * of interest. onChunkLoad gathers candidates from the settlement index and keeps those whose
 * boxes overlap the chunk. It drops those that already hold a completion receipt, clears the rest
 * box by box, and writes receipts only after all clearing has finished. A runtime failure at
 * either stage ends the call before any receipt is written, so the same chunk is checked again
 * when it next loads.
 */
package de.quavero.settlements.runtime.worldgen.migration;

import de.calsator.world.port211.SrvPort;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldRoom;
import de.quavero.settlements.runtime.index.CityVegetationRepairSavedData;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainClearanceMetadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LoadedCityInteriorRepairService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoadedCityInteriorRepairService.class);
    /**
     * Part of every receipt key, so receipts written under another value do not match keys built
     * with this one.
     */
    public static final int POLICY_VERSION = 1002;

    public void onChunkLoad(ServerLevel level, ChunkAccess chunk) {
        // Any other ChunkAccess, such as a proto chunk still being generated, is skipped.
        if (!(chunk instanceof LevelChunk loaded)) {
            return;
        }

        String dimension = level.dimension().location().toString();
        // The index is queried from the chunk's centre column at the minimum build height.
        BlockPos near = new BlockPos(loaded.getPos().getMiddleBlockX(), level.getMinBuildHeight(),
                loaded.getPos().getMiddleBlockZ());
        SettlementIndexSavedData index = SettlementIndexSavedData.get(level.getServer());
        Map<UUID, PoiRecord> candidates = new LinkedHashMap<>();
        // Repeats the query for radius arguments 1 to 6 and merges the results by UUID, keeping
        // the first record seen; the LinkedHashMap keeps first-seen order.
        for (int radius = 1; radius <= 6; radius++) {
            index.findPois(dimension, near, 32, radius).forEach(poi -> candidates.putIfAbsent(poi.poiUuid(), poi));
        }

        List<PoiRecord> loadedCityPois;
        // Boxes are derived from metadata here, so malformed metadata aborts the chunk before any
        // block or receipt changes.
        try {
            loadedCityPois = candidates.values().stream()
                    .filter(poi -> clearanceBoxes(poi).stream().anyMatch(box -> intersectsChunk(box, loaded.getPos())))
                    .toList();
        } catch (RuntimeException ex) {
            LOGGER.error("DTC authored-clearance repair rejected malformed metadata for chunk {}", loaded.getPos(), ex);
            return;
        }
        if (loadedCityPois.isEmpty()) {
            return;
        }
        CityVegetationRepairSavedData repairData = CityVegetationRepairSavedData.get(level.getServer());
        // A receipt covers one dimension, point of interest, chunk and policy version, so a point
        // of interest spanning several chunks is repaired chunk by chunk.
        List<PoiRecord> incompleteCityPois = loadedCityPois.stream()
                .filter(poi -> !repairData.isComplete(receipt(dimension, poi, loaded.getPos())))
                .toList();
        if (incompleteCityPois.isEmpty()) {
            return;
        }
        try {
            int cleared = 0;
            for (PoiRecord poi : incompleteCityPois) {
                for (BlockBox box : clearanceBoxes(poi)) {
                    // Boxes of one point of interest may overlap; blocks already turned to air no
                    // longer count as terrain and are not counted twice.
                    cleared += clearTerrain(loaded, box);
                }
            }

            // Reached only when every box was cleared without an exception; receipts are written
            // even when nothing was cleared.
            incompleteCityPois.forEach(poi -> repairData.complete(receipt(dimension, poi, loaded.getPos())));
            if (cleared > 0) {
                LOGGER.info("DTC repaired filled authored interiors: poiCount={}, chunk={}, blocks={}, policyVersion={}, forcedChunkLoads=0, chunkTickets=0", incompleteCityPois.size(), loaded.getPos(), cleared, POLICY_VERSION);
            }
        } catch (RuntimeException ex) {
            LOGGER.error("DTC authored-interior repair failed closed for chunk {}; no receipt was written", loaded.getPos(), ex);
        }
    }

    private static List<BlockBox> clearanceBoxes(PoiRecord poi) {
        ArrayList<BlockBox> boxes = new ArrayList<>();
        // Interior room bounds come first, then every box each mission marker yields; List.copyOf
        // returns an unmodifiable list.
        poi.rooms().stream().filter(WorldRoom::interior).map(WorldRoom::bounds).forEach(boxes::add);
        poi.missionMarkers().stream().flatMap(marker -> TerrainClearanceMetadata.boxes(marker).stream()).forEach(boxes::add);
        return List.copyOf(boxes);
    }

    /**
     * Clamps the box to this chunk's column and build range. Y stops one below getMaxBuildHeight.
     * For example, box X -5..20 in chunk 0 (X 0..15) clears X 0..15.
     */
    private static int clearTerrain(LevelChunk chunk, BlockBox box) {
        int minX = Math.max(box.minX(), chunk.getPos().getMinBlockX());
        int maxX = Math.min(box.maxX(), chunk.getPos().getMaxBlockX());
        int minZ = Math.max(box.minZ(), chunk.getPos().getMinBlockZ());
        int maxZ = Math.min(box.maxZ(), chunk.getPos().getMaxBlockZ());
        int minY = Math.max(box.minY(), chunk.getMinBuildHeight());
        int maxY = Math.min(box.maxY(), chunk.getMaxBuildHeight() - 1);
        // Empty when the box misses the column or the build range, for example a box lying wholly
        // above the build limit.
        if (minX > maxX || minY > maxY || minZ > maxZ) {
            return 0;
        }

        // One mutable position is reused for every block lookup and write.
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        int cleared = 0;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = minY; y <= maxY; y++) {
                    position.set(x, y, z);
                    BlockState state = chunk.getBlockState(position);
                    if (isNaturalTerrain(state)) {
                        SrvPort.setBlockStateSkipAllSideEffects(chunk, position, Blocks.AIR.defaultBlockState());
                        cleared++;
                    }
                }
            }
        }
        return cleared;
    }

    /**
     * Block entities are always kept. Water and lava are always cleared. Any other block must be
     * in the minecraft namespace and carry one of the listed tags, be gravel, clay or plain
     * terracotta, or have a path ending in _ore, so minecraft:deepslate_iron_ore counts but an ore
     * from another namespace does not.
     */
    public static boolean isNaturalTerrain(BlockState state) {
        if (state.hasBlockEntity()) {
            return false;
        }
        if (state.is(Blocks.WATER) || state.is(Blocks.LAVA)) {
            return true;
        }
        if (!"minecraft".equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace())) {
            return false;
        }
        String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        return state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.BASE_STONE_NETHER)
                || state.is(BlockTags.DIRT)
                || state.is(BlockTags.SAND)
                || state.is(Blocks.GRAVEL)
                || state.is(Blocks.CLAY)
                || state.is(Blocks.TERRACOTTA)
                || path.endsWith("_ore");
    }

    /**
     * Compares only X and Z, inclusive at both ends; for example a box at X 15..30 touches chunk 0
     * (X 0..15) by one column.
     */
    private static boolean intersectsChunk(BlockBox box, ChunkPos chunk) {
        return box.minX() <= chunk.getMaxBlockX()
                && box.maxX() >= chunk.getMinBlockX()
                && box.minZ() <= chunk.getMaxBlockZ()
                && box.maxZ() >= chunk.getMinBlockZ();
    }

    private static CityVegetationRepairSavedData.CompletionKey receipt(String dimension, PoiRecord poi, ChunkPos chunk) {
        // chunk.toLong packs both chunk coordinates into one long for the key.
        return new CityVegetationRepairSavedData.CompletionKey(dimension, poi.poiUuid(), chunk.toLong(), POLICY_VERSION);
    }
}
