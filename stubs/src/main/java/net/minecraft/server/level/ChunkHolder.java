// Stand-in for Minecraft 1.21.1 (net.minecraft.server.level.ChunkHolder): a loaded chunk's holder, named only by the chunk map's mixin.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public class ChunkHolder extends GenerationChunkHolder {
    /** The chunk being promoted to a loaded chunk, while that is under way. */
    public volatile net.minecraft.world.level.chunk.LevelChunk currentlyLoading;

    /** Loaded chunks are held at the full-chunk level (33): the stand-in keeps no tickets beyond that. */
    private static final int FULL_CHUNK_LEVEL = 33;

    /** Completes when every save dependency added so far has. */
    private java.util.concurrent.CompletableFuture<?> saveSync = java.util.concurrent.CompletableFuture.completedFuture(null);

    public ChunkHolder(ChunkPos pos) {
        super(pos);
    }

    @Override
    protected synchronized void addSaveDependency(java.util.concurrent.CompletableFuture<?> dependency) {
        saveSync = saveSync.thenCombine(dependency, (done, next) -> null);
    }

    @Override
    public int getTicketLevel() {
        return FULL_CHUNK_LEVEL;
    }

    @Override
    public int getQueueLevel() {
        return FULL_CHUNK_LEVEL;
    }

    public ChunkHolder(ChunkPos pos, net.minecraft.world.level.chunk.LevelChunk chunk) {
        super(pos);
        this.chunk = chunk;
    }
}
