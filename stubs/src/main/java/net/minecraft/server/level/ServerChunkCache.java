// Stand-in for Minecraft 1.21.1 (net.minecraft.server.level.ServerChunkCache): the server's chunks as a real map, generated on request, with region tickets.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ServerChunkCache extends ChunkSource {
    public final ServerLevel level;
    public final ChunkMap chunkMap = new ChunkMap(this);
    private net.minecraft.world.level.chunk.ChunkGeneratorStructureState generatorState;
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    private final Map<String, Integer> tickets = new HashMap<>();
    /** How a new chunk is filled at each generation step; the host sets it to run the level's chunk generator. */
    public java.util.function.BiConsumer<ChunkStatus, ChunkAccess> generation = (status, chunk) -> { };
    /** Told of each chunk once it is generated and stored (the host posts ChunkEvent.Load). */
    public Consumer<LevelChunk> loaded = chunk -> { };
    private int viewDistance = 10;
    private net.minecraft.world.level.chunk.ChunkGenerator generator;
    private net.minecraft.world.level.levelgen.RandomState randomState;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    @Override
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return chunks.get(ChunkPos.asLong(chunkX, chunkZ));
    }

    /**
     * The chunk once it has reached the status: a loaded one, else one in generation; when {@code load} asks for it, brought
     * there by the chunk map's steps (a FULL one is then held loaded).
     */
    public ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        LevelChunk chunk = getChunkNow(chunkX, chunkZ);
        if (chunk != null) return chunk;
        LevelChunk created;
        synchronized (this) {
            chunk = getChunkNow(chunkX, chunkZ);
            if (chunk != null) return chunk;
            if (!load) return chunkMap.generated(chunkX, chunkZ, status);
            ChunkAccess generated = chunkMap.generate(chunkX, chunkZ, status);
            if (status != ChunkStatus.FULL) return generated;
            created = (LevelChunk) generated;
            chunks.put(ChunkPos.asLong(chunkX, chunkZ), created);
        }
        loaded.accept(created);
        created.postProcessGeneration();
        return created;
    }

    public CompletableFuture<ChunkResult<ChunkAccess>> getChunkFuture(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        // As the host: a request from another thread is handed to the server thread, where chunks load and their events run.
        if (level.getServer() != null && !level.getServer().isSameThread()) {
            return CompletableFuture.supplyAsync(() -> getChunkFuture(chunkX, chunkZ, status, load), level.getServer()).thenCompose(f -> f);
        }
        try {
            ChunkAccess chunk = getChunk(chunkX, chunkZ, status, load);
            return CompletableFuture.completedFuture(chunk == null ? ChunkResult.error("not loaded") : ChunkResult.of(chunk));
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /** The view distance in chunks the level sends to its players. */
    public void setViewDistance(int viewDistance) {
        this.viewDistance = viewDistance;
        chunkMap.setServerViewDistance(viewDistance);
    }

    /** The player's tickets follow it (the chunks within the view distance around it stay loaded). */
    public void move(ServerPlayer player) {
        chunkMap.move(player);
    }

    /** The level's generator and its noise state; the host sets them when it creates the level. */
    public void setGenerator(net.minecraft.world.level.chunk.ChunkGenerator generator, net.minecraft.world.level.levelgen.RandomState randomState) {
        this.generator = generator;
        this.randomState = randomState;
        chunkMap.bindWorldGenContext(new net.minecraft.world.level.chunk.status.WorldGenContext(level, generator));
    }

    public net.minecraft.world.level.chunk.ChunkGenerator getGenerator() {
        return generator;
    }

    public net.minecraft.world.level.levelgen.RandomState randomState() {
        return randomState;
    }

    /** The structure placement state of the level's generator, created by the generator over the data's structure sets (the host does this once, as the level is created). */
    public synchronized net.minecraft.world.level.chunk.ChunkGeneratorStructureState getGeneratorState() {
        if (generatorState == null) generatorState = generator.createState(level.registryAccess().lookup(net.minecraft.core.registries.Registries.STRUCTURE_SET)
                .orElseGet(() -> new net.minecraft.core.MappedRegistry<>(net.minecraft.core.registries.Registries.STRUCTURE_SET).asLookup()), randomState, level.getSeed());
        return generatorState;
    }

    /** The positions of the loaded chunks. */
    java.util.List<Long> loadedPositions() {
        return java.util.List.copyOf(chunks.keySet());
    }

    /** Drops a loaded chunk (its unload). */
    void drop(long pos) {
        chunks.remove(pos);
    }

    /** Whether a ticket is held at the chunk. */
    boolean hasTicket(long pos) {
        synchronized (tickets) {
            return tickets.keySet().stream().anyMatch(key -> key.endsWith("@" + pos));
        }
    }

    public int getLoadedChunksCount() {
        return chunks.size();
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        synchronized (tickets) {
            tickets.merge(type + "@" + pos.toLong(), 1, Integer::sum);
        }
        // As the host does, the ticket loads the chunks within its distance (the chunk map loads the players' squares itself).
        if (type != TicketType.PLAYER) for (int dx = -distance; dx <= distance; dx++) for (int dz = -distance; dz <= distance; dz++) getChunk(pos.x + dx, pos.z + dz, ChunkStatus.FULL, true);
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        synchronized (tickets) {
            tickets.computeIfPresent(type + "@" + pos.toLong(), (k, n) -> n > 1 ? n - 1 : null);
        }
    }

    /** How many tickets of this type are held. */
    public int ticketCount(TicketType<?> type) {
        synchronized (tickets) {
            String prefix = type + "@";
            return tickets.entrySet().stream().filter(e -> e.getKey().startsWith(prefix)).mapToInt(Map.Entry::getValue).sum();
        }
    }
}