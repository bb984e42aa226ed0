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
    /** While a generation task runs: a chunk one of its steps asks for is generated within that task. */
    private boolean generating;
    /** The chunks in generation, each holder's chunk at the status it has reached (the chunk cache holds a chunk once it is FULL). */
    private final java.util.Map<Long, ChunkHolder> inGeneration = new java.util.HashMap<>();
    /** The region of each step now running, by its chunk's position. */
    private final java.util.Map<Long, WorldGenRegion> regions = new java.util.HashMap<>();

    /** Brings a chunk to at least the status as a task of the worldgen mailbox; a FULL chunk leaves the chunks in generation. */
    net.minecraft.world.level.chunk.ChunkAccess generate(int chunkX, int chunkZ, net.minecraft.world.level.chunk.status.ChunkStatus status) {
        GenerationChunkHolder[] done = new GenerationChunkHolder[1];
        Runnable task = () -> done[0] = generateTo(chunkX, chunkZ, status);
        if (generating) {
            task.run();
        } else {
            generating = true;
            try {
                worldgenMailbox.tell(task);
            } finally {
                generating = false;
            }
        }
        if (status == net.minecraft.world.level.chunk.status.ChunkStatus.FULL) inGeneration.remove(net.minecraft.world.level.ChunkPos.asLong(chunkX, chunkZ));
        return done[0].chunk;
    }

    /** A chunk in generation that has reached the status, else none. */
    net.minecraft.world.level.chunk.ChunkAccess generated(int chunkX, int chunkZ, net.minecraft.world.level.chunk.status.ChunkStatus status) {
        ChunkHolder holder = inGeneration.get(net.minecraft.world.level.ChunkPos.asLong(chunkX, chunkZ));
        return holder == null ? null : holder.getChunkIfPresent(status);
    }

    /**
     * The holder of a chunk brought to at least the status, step by step as the host's generation pyramid runs them: before
     * each step, the chunks around stand at the status the step needs at their distance (brought there first), and the step's
     * region reads those; no step generates a chunk from inside itself.
     */
    private GenerationChunkHolder generateTo(int chunkX, int chunkZ, net.minecraft.world.level.chunk.status.ChunkStatus status) {
        long key = net.minecraft.world.level.ChunkPos.asLong(chunkX, chunkZ);
        ChunkHolder loaded = getVisibleChunkIfPresent(key);
        if (loaded != null) return loaded;
        ChunkHolder holder = inGeneration.computeIfAbsent(key, k -> new ChunkHolder(new net.minecraft.world.level.ChunkPos(chunkX, chunkZ),
                new net.minecraft.world.level.chunk.LevelChunk(cache.level, new net.minecraft.world.level.ChunkPos(chunkX, chunkZ),
                        net.minecraft.world.level.chunk.status.ChunkStatus.EMPTY)));
        while (holder.getPersistedStatus().isBefore(status)) {
            if (regions.containsKey(key)) {
                throw new IllegalStateException("Chunk " + holder.pos + " asked for at " + status + " from inside its own generation step");
            }
            var step = net.minecraft.world.level.chunk.status.ChunkPyramid.GENERATION_PYRAMID.getStepTo(
                    net.minecraft.world.level.chunk.status.ChunkStatus.getStatusList().get(holder.getPersistedStatus().getIndex() + 1));
            var needs = step.directDependencies();
            net.minecraft.util.StaticCache2D<GenerationChunkHolder> around = net.minecraft.util.StaticCache2D.create(chunkX, chunkZ, needs.size() - 1,
                    (x, z) -> x == chunkX && z == chunkZ ? holder : generateTo(x, z, needs.get(Math.max(Math.abs(x - chunkX), Math.abs(z - chunkZ)))));
            regions.put(key, new WorldGenRegion(cache.level, around, step, holder.chunk));
            try {
                holder.applyStep(step, this, around).join();
            } finally {
                regions.remove(key);
            }
        }
        return holder;
    }

    /** The region of the step now running on the chunk: the chunk and the ones around it at what the step needs; else the chunk over the level. */
    public WorldGenRegion generatingRegion(net.minecraft.world.level.chunk.ChunkAccess chunk) {
        WorldGenRegion region = regions.get(chunk.getPos().toLong());
        return region != null ? region : new WorldGenRegion(cache.level, chunk);
    }

    /** The step's work on the holder's chunk, by the level's generator. */
    @Override
    public CompletableFuture<net.minecraft.world.level.chunk.ChunkAccess> applyStep(GenerationChunkHolder holder,
            net.minecraft.world.level.chunk.status.ChunkStep step, net.minecraft.util.StaticCache2D<GenerationChunkHolder> around) {
        cache.generation.accept(step.targetStatus(), holder.chunk);
        if (holder.chunk instanceof net.minecraft.world.level.chunk.LevelChunk chunk) chunk.setPersistedStatus(step.targetStatus());
        return CompletableFuture.completedFuture(holder.chunk);
    }

    /** Unload tasks, run as the level processes its unloads. */
    private final java.util.Queue<Runnable> unloadQueue = new java.util.concurrent.ConcurrentLinkedQueue<>();

    /** Queues the unload of every loaded chunk no ticket keeps, then runs the queued unloads (the host does this as the level saves at stop). */
    public void processUnloads() {
        updatePlayers(cache.level.players());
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

    /** The server's view distance in chunks: each player's tickets hold the square of this radius around its chunk. */
    private int serverViewDistance = 10;
    /** The chunk each player's tickets stand around (the host's player tickets). */
    private final java.util.Map<ServerPlayer, net.minecraft.world.level.ChunkPos> playerTickets = new java.util.concurrent.ConcurrentHashMap<>();

    void setServerViewDistance(int viewDistance) {
        this.serverViewDistance = viewDistance;
    }

    /** The player's tickets follow it to the chunk it stands in; the chunks they hold are loaded, generated where new. */
    public void move(ServerPlayer player) {
        updatePlayer(player, new net.minecraft.world.level.ChunkPos(player.blockPosition()));
    }

    /** The tickets follow the level's players; those of a player no longer in the level are given up. */
    void updatePlayers(java.util.List<ServerPlayer> players) {
        for (ServerPlayer tracked : playerTickets.keySet()) {
            if (!players.contains(tracked)) updatePlayer(tracked, null);
        }
        players.forEach(this::move);
    }

    /** Moves a player's tickets from the square it held to the one around {@code now} (none when null), then loads that square nearest first. */
    private void updatePlayer(ServerPlayer player, net.minecraft.world.level.ChunkPos now) {
        net.minecraft.world.level.ChunkPos before = now == null ? playerTickets.remove(player) : playerTickets.put(player, now);
        if (java.util.Objects.equals(before, now)) return;
        int radius = serverViewDistance;
        java.util.List<net.minecraft.world.level.ChunkPos> square = now == null ? java.util.List.of() : square(now, radius);
        square.forEach(pos -> cache.addRegionTicket(TicketType.PLAYER, pos, radius, pos));
        if (before != null) square(before, radius).forEach(pos -> cache.removeRegionTicket(TicketType.PLAYER, pos, radius, pos));
        square.forEach(pos -> cache.getChunk(pos.x, pos.z, net.minecraft.world.level.chunk.status.ChunkStatus.FULL, true));
    }

    /** The chunks within the radius of the centre, ring by ring from the centre out. */
    private static java.util.List<net.minecraft.world.level.ChunkPos> square(net.minecraft.world.level.ChunkPos centre, int radius) {
        java.util.List<net.minecraft.world.level.ChunkPos> square = new java.util.ArrayList<>();
        for (int ring = 0; ring <= radius; ring++) {
            for (int x = -ring; x <= ring; x++) {
                for (int z = -ring; z <= ring; z++) {
                    if (Math.max(Math.abs(x), Math.abs(z)) == ring) square.add(new net.minecraft.world.level.ChunkPos(centre.x + x, centre.z + z));
                }
            }
        }
        return square;
    }
}
