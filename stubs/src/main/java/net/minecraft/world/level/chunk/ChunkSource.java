// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.chunk.ChunkSource): where a level keeps its chunks.
package net.minecraft.world.level.chunk;

public abstract class ChunkSource {
    /** The chunk if it is loaded, never loading or generating it. */
    public abstract LevelChunk getChunkNow(int chunkX, int chunkZ);

    public boolean hasChunk(int chunkX, int chunkZ) {
        return getChunkNow(chunkX, chunkZ) != null;
    }
}
