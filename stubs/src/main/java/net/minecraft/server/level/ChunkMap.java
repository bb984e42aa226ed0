// Stand-in for Minecraft 1.21.1 (net.minecraft.server.level.ChunkMap): the chunk holders of a level: runs the generation steps of new chunks and unloads the chunks no ticket keeps.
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

    /** The generation tasks, one after another, here on the thread that asks for the chunk (under the chunk cache's lock). */
    private final net.minecraft.util.thread.ProcessorMailbox<Runnable> worldgenMailbox =
            net.minecraft.util.thread.ProcessorMailbox.create(Runnable::run, "worldgen");
    /** While a generation task runs: a neighbour one of its steps asks for is generated within that step. */
    private boolean generating;

    /** Runs a new chunk through the generation steps in order, each applied through the chunk's holder, as a task of the worldgen mailbox. */
    void generate(net.minecraft.world.level.chunk.LevelChunk chunk) {
        ChunkHolder holder = new ChunkHolder(chunk.getPos(), chunk);
        net.minecraft.util.StaticCache2D<GenerationChunkHolder> around =
                net.minecraft.util.StaticCache2D.create(chunk.getPos().x, chunk.getPos().z, 0, (x, z) -> holder);
        Runnable task = () -> {
            for (net.minecraft.world.level.chunk.status.ChunkStatus status : net.minecraft.world.level.chunk.status.ChunkStatus.getStatusList()) {
                if (status != net.minecraft.world.level.chunk.status.ChunkStatus.EMPTY) {
                    holder.applyStep(net.minecraft.world.level.chunk.status.ChunkPyramid.GENERATION_PYRAMID.getStepTo(status), this, around).join();
                }
            }
        };
        if (generating) {
            task.run();
            return;
        }
        generating = true;
        try {
            worldgenMailbox.tell(task);
        } finally {
            generating = false;
        }
    }

    /** The step's work on the holder's chunk, by the level's generator. */
    @Override
    public CompletableFuture<net.minecraft.world.level.chunk.ChunkAccess> applyStep(GenerationChunkHolder holder,
            net.minecraft.world.level.chunk.status.ChunkStep step, net.minecraft.util.StaticCache2D<GenerationChunkHolder> around) {
        cache.generation.accept(step.targetStatus(), holder.chunk);
        return CompletableFuture.completedFuture(holder.chunk);
    }

    /** Unload tasks, run as the level processes its unloads. */
    private final java.util.Queue<Runnable> unloadQueue = new java.util.concurrent.ConcurrentLinkedQueue<>();

    /** Queues the unload of every loaded chunk no ticket keeps, then runs the queued unloads (the host does this as the level saves at stop). */
    public void processUnloads() {
        for (long key : cache.loadedPositions()) {
            ChunkHolder holder = cache.hasTicket(key) || pendingUnloads.containsKey(key) ? null : getVisibleChunkIfPresent(key);
            if (holder != null) {
                pendingUnloads.put(key, holder);
                scheduleUnload(key, holder);
            }
        }
        for (Runnable task; (task = unloadQueue.poll()) != null; ) {
            task.run();
        }
    }

    /** Queues the unload of a holder: once its chunk's pending work is done, the chunk is dropped if the holder still waits under its key. */
    private void scheduleUnload(long key, ChunkHolder holder) {
        CompletableFuture<?> pending = CompletableFuture.completedFuture(holder);
        pending.thenRunAsync(() -> {
            if (pendingUnloads.remove(key, holder)) {
                holders.remove(key, holder);
                cache.drop(key);
            }
        }, unloadQueue::add);
    }
}
