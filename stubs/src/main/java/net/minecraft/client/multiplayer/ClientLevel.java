// Stand-in for Minecraft 1.21.1 (net.minecraft.client.multiplayer.ClientLevel): the client's copy of a level; nothing is rendered.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public abstract class ClientLevel extends Level {
    protected ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    public abstract net.minecraft.world.level.chunk.ChunkAccess getChunk(int chunkX, int chunkZ,
            net.minecraft.world.level.chunk.status.ChunkStatus status, boolean load);

    /** Biomes by block position, read through the level's biome lookup. */
    public net.minecraft.world.level.biome.BiomeManager getBiomeManager() {
        return new net.minecraft.world.level.biome.BiomeManager((x, y, z) -> getBiome(new net.minecraft.core.BlockPos(
                net.minecraft.core.QuartPos.toBlock(x), net.minecraft.core.QuartPos.toBlock(y), net.minecraft.core.QuartPos.toBlock(z))));
    }

    /** Marks a render section and its neighbours for rebuilding; the stand-in draws nothing. */
    public void setSectionDirtyWithNeighbors(int sectionX, int sectionY, int sectionZ) {
    }
}
