// Stand-in for Minecraft 1.21.1 (net.minecraft.server.level.ChunkHolder): a loaded chunk's holder, named only by the chunk map's mixin.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public class ChunkHolder extends GenerationChunkHolder {
    /** The chunk being promoted to a loaded chunk, while that is under way. */
    public volatile net.minecraft.world.level.chunk.LevelChunk currentlyLoading;

    public ChunkHolder(ChunkPos pos) {
        super(pos);
    }

    public ChunkHolder(ChunkPos pos, net.minecraft.world.level.chunk.LevelChunk chunk) {
        super(pos);
        this.chunk = chunk;
    }
}
