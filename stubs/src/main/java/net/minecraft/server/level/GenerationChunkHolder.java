// Stand-in for Minecraft 1.21.1 (net.minecraft.server.level.GenerationChunkHolder): a chunk's generation state, named only as a mixin target.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public abstract class GenerationChunkHolder {
    protected final ChunkPos pos;

    /** The chunk once generated (the stand-in generates a chunk whole). */
    protected volatile net.minecraft.world.level.chunk.ChunkAccess chunk;

    protected GenerationChunkHolder(ChunkPos pos) {
        this.pos = pos;
    }

    /** Per status its future: done with the chunk at the statuses it has reached, none (null) beyond. */
    public java.util.List<com.mojang.datafixers.util.Pair<net.minecraft.world.level.chunk.status.ChunkStatus,
            java.util.concurrent.CompletableFuture<ChunkResult<net.minecraft.world.level.chunk.ChunkAccess>>>> getAllFutures() {
        var futures = new java.util.ArrayList<com.mojang.datafixers.util.Pair<net.minecraft.world.level.chunk.status.ChunkStatus,
                java.util.concurrent.CompletableFuture<ChunkResult<net.minecraft.world.level.chunk.ChunkAccess>>>>();
        for (net.minecraft.world.level.chunk.status.ChunkStatus status : net.minecraft.world.level.chunk.status.ChunkStatus.getStatusList()) {
            net.minecraft.world.level.chunk.ChunkAccess held = getChunkIfPresent(status);
            futures.add(com.mojang.datafixers.util.Pair.of(status,
                    held == null ? null : java.util.concurrent.CompletableFuture.completedFuture(ChunkResult.of(held))));
        }
        return futures;
    }

    /** The chunk when it has reached the status, without checking that the status may be asked for. */
    public net.minecraft.world.level.chunk.ChunkAccess getChunkIfPresentUnchecked(net.minecraft.world.level.chunk.status.ChunkStatus status) {
        return getChunkIfPresent(status);
    }

    /** The status the held chunk has reached, none (null) before it exists. */
    public net.minecraft.world.level.chunk.status.ChunkStatus getPersistedStatus() {
        net.minecraft.world.level.chunk.ChunkAccess held = chunk;
        return held == null ? null : held.getPersistedStatus();
    }

    /** Runs one generation step on this holder's chunk through the chunk map, as the host's generation task does for each step. */
    public java.util.concurrent.CompletableFuture<ChunkResult<net.minecraft.world.level.chunk.ChunkAccess>> applyStep(
            net.minecraft.world.level.chunk.status.ChunkStep step, GeneratingChunkMap chunkMap,
            net.minecraft.util.StaticCache2D<GenerationChunkHolder> cache) {
        return chunkMap.applyStep(this, step, cache).thenApply(ChunkResult::of);
    }

    /** Work the chunk's next save must wait for. */
    protected abstract void addSaveDependency(java.util.concurrent.CompletableFuture<?> dependency);

    public abstract int getTicketLevel();

    public abstract int getQueueLevel();

    public net.minecraft.world.level.chunk.ChunkAccess getChunkIfPresent(net.minecraft.world.level.chunk.status.ChunkStatus status) {
        net.minecraft.world.level.chunk.ChunkAccess held = chunk;
        return held != null && held.getPersistedStatus().isOrAfter(status) ? held : null;
    }
}
