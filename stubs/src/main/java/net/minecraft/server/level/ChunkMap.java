// Stand-in for Minecraft 1.21.1 (net.minecraft.server.level.ChunkMap): the chunk holders of a level, named only as a mixin target.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import java.util.concurrent.CompletableFuture;

public class ChunkMap implements GeneratingChunkMap {
    private final Long2ObjectLinkedOpenHashMap<ChunkHolder> pendingUnloads = new Long2ObjectLinkedOpenHashMap<>();
    private final ServerChunkCache cache;
    private final java.util.Map<Long, ChunkHolder> holders = new java.util.concurrent.ConcurrentHashMap<>();

    private net.minecraft.world.level.chunk.status.WorldGenContext worldGenContext;

    public ChunkMap(ServerChunkCache cache) {
        this.cache = cache;
    }

    void bindWorldGenContext(net.minecraft.world.level.chunk.status.WorldGenContext context) {
        this.worldGenContext = context;
    }

    /** The holder of a loaded chunk (one per loaded chunk instance). */
    public ChunkHolder getVisibleChunkIfPresent(long pos) {
        net.minecraft.world.level.chunk.LevelChunk loaded = cache.getChunkNow(net.minecraft.world.level.ChunkPos.getX(pos), net.minecraft.world.level.ChunkPos.getZ(pos));
        if (loaded == null) {
            holders.remove(pos);
            return null;
        }
        return holders.compute(pos, (k, h) -> h != null && h.chunk == loaded ? h : new ChunkHolder(loaded.getPos(), loaded));
    }

    public ChunkHolder getUpdatingChunkIfPresent(long pos) {
        return getVisibleChunkIfPresent(pos);
    }

    /** Queues the unload of a holder: once its chunk's pending work is done, the server thread drops the holder if it still waits under its key. */
    private void scheduleUnload(long key, ChunkHolder holder) {
        CompletableFuture<?> pending = CompletableFuture.completedFuture(holder);
        pending.thenRunAsync(() -> {
            if (pendingUnloads.remove(key, holder)) {
                holders.remove(key, holder);
            }
        }, task -> cache.level.getServer().tell(task));
    }
}
