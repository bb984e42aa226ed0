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

    public net.minecraft.world.level.chunk.ChunkAccess getChunkIfPresent(net.minecraft.world.level.chunk.status.ChunkStatus status) {
        net.minecraft.world.level.chunk.ChunkAccess held = chunk;
        return held != null && held.getPersistedStatus().isOrAfter(status) ? held : null;
    }
}
