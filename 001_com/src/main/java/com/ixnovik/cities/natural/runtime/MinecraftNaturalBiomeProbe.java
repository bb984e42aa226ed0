/*
 * Answers biome-role and terrain-surface queries for overworld columns, through a V4
 * natural-terrain sampler when the generator provides one and otherwise through the chunk
 * generator's heights and noise columns. Role queries pass through a BoundedNaturalBiomeProbe
 * built over sampleUncached. Terrain samples land in a per-column access-ordered cache. With V4,
 * full requests compute one batch per chunk through a ChunkSlot, whose atomic claim lets one
 * thread compute while others join its future. Prefetch methods submit batch, role or sparse
 * warming work to a lazily created daemon pool. The object's monitor guards caches, slots,
 * counters and failure maps, while batch computation runs outside it.
 */
package com.ixnovik.cities.natural.runtime;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.capital.runtime.MinecraftCapitalTerrainSampler;
import com.ixnovik.cities.capital.runtime.NativeNoiseColumnAccess;
import com.ixnovik.cities.natural.planning.BoundedNaturalBiomeProbe;
import com.ixnovik.cities.natural.planning.NaturalBiomeProbe;
import com.ixnovik.cities.natural.planning.NaturalTerrainProbe;

import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;
import de.quavero.dtc.biomes.worldgen.DtcV4NaturalTerrain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/** Provides natural surface biome roles and terrain samples from the overworld generator. */
public final class MinecraftNaturalBiomeProbe implements NaturalBiomeProbe, NaturalTerrainProbe {
    /**
     * Upper bound on terrainCache entries; cacheTerrainSample evicts the least recently accessed
     * entry once the map holds exactly this many.
     */
    private static final int MAX_TERRAIN_CACHE = 16_384;
    /**
     * Read once from a system property; when false, tracedColumns is null and every counter update
     * below is skipped, so workDescription reports zeros.
     */
    private static final boolean TRACE_WORK =
            Boolean.getBoolean("dtc.cities.traceAdditionalCityWork");
    /**
     * Cap on distinct column keys remembered for recompute detection; past it, new columns go
     * untracked and traceLimitReached is set, so the unique count becomes a lower bound.
     */
    private static final int MAX_TRACED_COLUMNS = 1_048_576;
    private final Set<Long> tracedColumns = TRACE_WORK ? new HashSet<>() : null;
    /**
     * These trace counters are only updated under the probe monitor and only when TRACE_WORK is
     * set.
     */
    private long terrainRequests;
    private long terrainCacheHits;
    private long terrainBatches;
    private long terrainSparseSamples;
    private long computedColumns;
    private long recomputedColumns;
    private boolean traceLimitReached;

    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final BiomeSource biomeSource;
    private final NativeNoiseColumnAccess nativeTerrain;
    private final DtcV4NaturalTerrain v4NaturalTerrain;
    private final NaturalBiomeProbe cached;
    /**
     * Access-ordered (third constructor argument true), so get moves an entry to the tail and the
     * first key of the iterator is the least recently used column.
     */
    private final Map<Long, Sample> terrainCache = new LinkedHashMap<>(256, 0.75f, true);
    /**
     * Bound on chunkBatches. Evicting a slot does not cancel its future, so threads already
     * holding it still finish or join normally.
     */
    static final int MAX_CHUNK_BATCHES = 8192;
    private final Map<Long, ChunkSlot> chunkBatches = new LinkedHashMap<>(256, 0.75f, true);
    /**
     * Created lazily by prefetchExecutor under the probe monitor; it stays null on hosts with
     * fewer than three processors.
     */
    private ThreadPoolExecutor prefetchExecutor;
    // Sparse prefetch failures are kept until the column is sampled again or the prefetch is cancelled.
    private final Map<Long, Integer> sparseWarming = new HashMap<>();
    /**
     * Holds failures thrown by background sparse warms, keyed like terrainCache; sparseWarming
     * maps each column under warming to the count of direct requests that arrived meanwhile.
     */
    private final Map<Long, Throwable> sparseWarmFailures = new HashMap<>();

    /**
     * The V4 sampler is taken only from a DtcV4ChunkGenerator that requires a city plan. Native
     * column access is used only when the generator class has native column semantics and also
     * implements NativeNoiseColumnAccess.
     */
    public MinecraftNaturalBiomeProbe(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        this.level = Objects.requireNonNull(server.overworld(), "server overworld");
        this.generator = level.getChunkSource().getGenerator();
        this.randomState = level.getChunkSource().randomState();
        this.biomeSource = generator.getBiomeSource();
        this.v4NaturalTerrain = generator instanceof DtcV4ChunkGenerator v4Generator
                && v4Generator.requiresCityPlan()
                ? v4Generator.naturalTerrain(level, randomState) : null;
        this.nativeTerrain = MinecraftCapitalTerrainSampler.hasNativeColumnSemantics(generator.getClass())
                && generator instanceof NativeNoiseColumnAccess access ? access : null;
        // Without a V4 sampler, every role query into sampleUncached is serialized through
        // legacySerialized.
        this.cached = new BoundedNaturalBiomeProbe(
                v4NaturalTerrain == null ? legacySerialized(this::sampleUncached) : this::sampleUncached);
    }

    /**
     * Each call creates its own lock object, so calls through one returned lambda run one at a
     * time, but two separate wrappers do not exclude each other.
     */
    static NaturalBiomeProbe legacySerialized(NaturalBiomeProbe probe) {
        Objects.requireNonNull(probe, "legacy surface-biome function");
        var lock = new Object();
        return (x, z) -> {
            synchronized (lock) {
                return probe.roleAt(x, z);
            }
        };
    }

    @Override
    public Optional<DtcBiomeRole> roleAt(int x, int z) {
        // Goes only through the role chain and never touches the terrain cache or chunk slots.
        return cached.roleAt(x, z);
    }

    @Override
    public Optional<Sample> sampleAt(int x, int z) {
        return sampleAt(x, z, false);
    }

    /**
     * Samples one column without starting a full-chunk batch; a batch that is already claimed
     * is still reused.
     */
    @Override
    public Optional<Sample> sampleSparseAt(int x, int z) {
        // Unlike sampleAt, it never creates or claims a new slot, so at most one column is
        // computed here.
        return sampleAt(x, z, true);
    }

    private Optional<Sample> sampleAt(int x, int z, boolean sparse) {
        return sampleAt(x, z, sparse, false);
    }

    private Optional<Sample> sampleAt(int x, int z, boolean sparse, boolean warming) {
        // Packs x into the high and z into the low 32 bits; masking z stops sign extension, so
        // x=1, z=-1 gives 0x00000001_FFFFFFFF rather than -1.
        long key = ((long) x << 32) | (z & 0xFFFF_FFFFL);
        ChunkSlot slot;
        synchronized (this) {
            if (TRACE_WORK) terrainRequests++;
            // A direct request removes and rethrows a failure stored by a background warm, so it
            // surfaces once on the caller's thread. It also bumps the count of a running warm,
            // which stops warmSparse from storing that warm's failure.
            if (!warming) {
                Throwable failure = sparseWarmFailures.remove(key);
                if (failure instanceof RuntimeException runtime) throw runtime;
                if (failure instanceof Error error) throw error;
                sparseWarming.computeIfPresent(key, (ignored, count) -> count + 1);
            }
            Sample cachedSample = terrainCache.get(key);
            if (cachedSample != null) {
                if (TRACE_WORK) terrainCacheHits++;
                return Optional.of(cachedSample);
            }
            // The legacy path computes inline while holding the monitor, so legacy terrain queries
            // never run concurrently.
            if (v4NaturalTerrain == null) return sampleLegacyLocked(x, z, key);
            // floorDiv keeps negative coordinates in the right chunk: x=-1 gives chunk -1, where
            // plain division would give 0.
            long chunkKey = chunkKey(Math.floorDiv(x, 16), Math.floorDiv(z, 16));
            slot = chunkBatches.get(chunkKey);
            // A full request creates a slot when none exists. A sparse request drops an unclaimed
            // slot, because obtain would claim it and compute the whole chunk.
            if (slot == null && !sparse) {
                slot = new ChunkSlot(Math.floorDiv(x, 16), Math.floorDiv(z, 16));
                putChunkSlot(chunkKey, slot);
            } else if (slot != null && sparse && !slot.claimed.get()) {
                // Sparse prepare-ahead must not synchronously populate a full-chunk cache entry.
                slot = null;
            }
        }
        // obtain runs outside the monitor, so other threads keep getting cache hits while a batch
        // computes. A null result means the slot's batch failed or lacks the column, and control
        // falls through to sampling here.
        if (slot != null) {
            Sample sample = obtain(slot, x, z);
            if (sample != null) {
                synchronized (this) {
                    if (TRACE_WORK) terrainCacheHits++;
                    cacheTerrainSample(key, sample);
                }
                return Optional.of(sample);
            }
        }

        // Reached for sparse requests without a claimed slot and for full requests whose slot gave
        // null; the full case recomputes the chunk batch without any slot.
        Map<Long, Sample> samples = sparse
                ? Map.of(key, sampleV4NaturalSurface(v4NaturalTerrain, x, z))
                : sampleV4NaturalBatch(v4NaturalTerrain, x, z);
        synchronized (this) {
            if (TRACE_WORK) {
                if (sparse) terrainSparseSamples++; else terrainBatches++;
                computedColumns += samples.size();
                for (long columnKey : samples.keySet()) {
                    if (tracedColumns.contains(columnKey)) {
                        recomputedColumns++;
                    } else if (tracedColumns.size() < MAX_TRACED_COLUMNS) {
                        tracedColumns.add(columnKey);
                    } else {
                        traceLimitReached = true;
                    }
                }
            }
            samples.forEach(this::cacheTerrainSample);
            // sampleV4NaturalBatch already rejects batches missing the requested column, and the
            // sparse map holds only that column.
            return Optional.of(Objects.requireNonNull(samples.get(key), "requested natural column"));
        }
    }

    /**
     * Uses the same packing as column keys; prefetchBatches decodes it with a 32-bit shift and an
     * int cast.
     */
    private static long chunkKey(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFF_FFFFL);
    }

    /**
     * Evicts the least recently used slot only when a new key is added at capacity; replacing an
     * existing key never evicts.
     */
    private void putChunkSlot(long key, ChunkSlot slot) {
        if (chunkBatches.size() >= MAX_CHUNK_BATCHES && !chunkBatches.containsKey(key)) {
            chunkBatches.remove(chunkBatches.keySet().iterator().next());
        }
        chunkBatches.put(key, slot);
    }

    /**
     * Only the thread that flips claimed computes; the others block on the future outside the
     * monitor. A failed or cancelled future gives null, so the caller samples directly instead of
     * rethrowing another thread's failure.
     */
    private Sample obtain(ChunkSlot slot, int x, int z) {
        ChunkSamples samples;
        if (slot.claimed.compareAndSet(false, true)) {
            samples = compute(slot, x, z);
        } else {
            try {
                samples = slot.result.join();
            } catch (CompletionException | CancellationException failed) {
                return null;
            }
        }
        return samples.get(x, z);
    }

    /**
     * The batch is keyed on (x, z), so the caller passes a column inside the slot's chunk.
     */
    private ChunkSamples compute(ChunkSlot slot, int x, int z) {
        ChunkSamples samples;
        try {
            Map<Long, Sample> batch = sampleV4NaturalBatch(v4NaturalTerrain, x, z);
            samples = ChunkSamples.of(slot.chunkX, slot.chunkZ, batch);
            // Columns enter terrainCache before the future completes, so later requests may hit
            // the cache without joining.
            recordBatch(batch);
        } catch (Throwable failure) {
            // The two-argument remove drops the slot only if it is still mapped, so a later
            // request creates a fresh slot and retries. The future fails before the rethrow so
            // that joiners wake up.
            synchronized (this) { chunkBatches.remove(chunkKey(slot.chunkX, slot.chunkZ), slot); }
            slot.result.completeExceptionally(failure);
            throw failure;
        }
        slot.result.complete(samples);
        return samples;
    }

    // Makes a claimed batch available without the background thread retaining its samples.
    private void computeAhead(ChunkSlot slot) {
        try {
            // The chunk origin lies inside the chunk: chunkX=-2 gives x=-32, and floorDiv(-32, 16)
            // is -2 again.
            compute(slot, slot.chunkX * 16, slot.chunkZ * 16);
        } catch (Throwable failure) {
            // obtain observes the failed slot; nobody may need this ahead-of-time chunk.
        }
    }

    /**
     * With tracing on, a column already seen in an earlier batch counts as recomputed.
     */
    private void recordBatch(Map<Long, Sample> batch) {
        synchronized (this) {
            if (TRACE_WORK) {
                terrainBatches++;
                computedColumns += batch.size();
                for (long columnKey : batch.keySet()) {
                    if (tracedColumns.contains(columnKey)) {
                        recomputedColumns++;
                    } else if (tracedColumns.size() < MAX_TRACED_COLUMNS) {
                        tracedColumns.add(columnKey);
                    } else {
                        traceLimitReached = true;
                    }
                }
            }
            batch.forEach(this::cacheTerrainSample);
        }
    }

    /**
     * Cancellation handles for off-thread prefetch tasks. When the request is obsolete, every task
     * that has not yet started is cancelled instead of leaving the pool to drain stale work.
     */
    public static final class Prefetch {
        /**
         * Holds no tasks, so cancel does nothing.
         */
        static final Prefetch NONE = new Prefetch(List.of());
        private final List<Future<?>> tasks;

        private Prefetch(List<Future<?>> tasks) {
            this.tasks = tasks;
        }

        /** Lets queued preparation stop without forcibly interrupting units that have started. */
        public void cancel() {
            // cancel(false) only stops tasks that have not started; running batches finish and
            // complete their slots.
            for (Future<?> task : tasks) task.cancel(false);
        }
    }

    /**
     * Claims and computes whole terrain batches on a bounded background pool. Each batch is
     * left in its {@link ChunkSlot}, so its synchronous sampling later finds it ready.
     *
     * @return cancellation handles, or {@link Prefetch#NONE} when no speculative work is useful
     */
    public Prefetch prefetchBatches(List<Long> chunkKeys) {
        // Prefetching needs a V4 sampler that supports concurrent planning queries; otherwise no
        // slots are created.
        if (!concurrentPrefetch() || chunkKeys.isEmpty()) return Prefetch.NONE;
        List<ChunkSlot> slots = new ArrayList<>(chunkKeys.size());
        final ThreadPoolExecutor executor;
        synchronized (this) {
            executor = prefetchExecutor();
            if (executor == null) return Prefetch.NONE;
            // Missing slots are created under the monitor so synchronous callers find and join
            // them; already claimed slots get no task, since it would do nothing.
            for (long chunkKey : chunkKeys) {
                ChunkSlot slot = chunkBatches.get(chunkKey);
                if (slot == null) {
                    // The high half gives chunkX and the int cast of the low half gives chunkZ,
                    // reversing chunkKey.
                    slot = new ChunkSlot((int) (chunkKey >> 32), (int) chunkKey);
                    putChunkSlot(chunkKey, slot);
                }
                // A slot a caller already claimed is in flight and will complete anyway.
                if (!slot.claimed.get()) slots.add(slot);
            }
        }
        List<Future<?>> tasks = new ArrayList<>(slots.size());
        for (ChunkSlot slot : slots) {
            // The claim is atomic, so a concurrent direct sample of the same column cannot
            // duplicate work; at worst the caller waits for the completed batch.
            tasks.add(executor.submit(() -> {
                // A task cancelled before it starts leaves its slot unclaimed, so a later
                // synchronous request claims and computes it.
                if (slot.claimed.compareAndSet(false, true)) computeAhead(slot);
            }));
        }
        return new Prefetch(tasks);
    }

    @Override
    public Runnable prefetchRoles(int[] xs, int[] zs) {
        // Mismatched or empty coordinate arrays produce a no-op handle.
        if (!concurrentPrefetch() || xs.length != zs.length || xs.length == 0
                || !(cached instanceof BoundedNaturalBiomeProbe bounded)) return () -> {};
        final ThreadPoolExecutor executor;
        synchronized (this) { executor = prefetchExecutor(); }
        if (executor == null) return () -> {};
        List<Future<?>> tasks = new ArrayList<>(xs.length);
        // Passed to warm as a supplier; the returned handle clears it before cancelling queued
        // tasks.
        AtomicBoolean warming = new AtomicBoolean(true);
        for (int i = 0; i < xs.length; i++) {
            int x = xs[i];
            int z = zs[i];
            tasks.add(executor.submit(() -> {
                bounded.warm(x, z, warming::get);
            }));
        }
        Prefetch prefetch = new Prefetch(tasks);
        // The arrays are cloned so the caller may reuse xs and zs without changing which columns'
        // failures are forgotten.
        int[] copiedXs = xs.clone();
        int[] copiedZs = zs.clone();
        return () -> {
            warming.set(false);
            prefetch.cancel();
            bounded.forgetWarmFailures(copiedXs, copiedZs);
        };
    }

    @Override
    public Runnable prefetchSparse(int[] xs, int[] zs) {
        // Same shape as prefetchRoles, but tasks warm single sparse surface samples; the returned
        // handle drops stored failures for these columns.
        if (!concurrentPrefetch() || xs.length != zs.length || xs.length == 0) return () -> {};
        final ThreadPoolExecutor executor;
        synchronized (this) { executor = prefetchExecutor(); }
        if (executor == null) return () -> {};
        List<Future<?>> tasks = new ArrayList<>(xs.length);
        AtomicBoolean warming = new AtomicBoolean(true);
        for (int i = 0; i < xs.length; i++) {
            int x = xs[i];
            int z = zs[i];
            tasks.add(executor.submit(() -> {
                warmSparse(x, z, warming);
            }));
        }
        Prefetch prefetch = new Prefetch(tasks);
        int[] copiedXs = xs.clone();
        int[] copiedZs = zs.clone();
        return () -> {
            warming.set(false);
            prefetch.cancel();
            synchronized (this) {
                // The loop ends early once no stored failures remain.
                for (int i = 0; i < copiedXs.length && !sparseWarmFailures.isEmpty(); i++) {
                    sparseWarmFailures.remove(((long) copiedXs[i] << 32) | (copiedZs[i] & 0xFFFF_FFFFL));
                }
            }
        };
    }

    /**
     * Skips columns already cached, failed or under warming. A failure is stored only if its count
     * is still zero and warming is still on, so a column a direct caller already requested, or a
     * stopped prefetch, leaves nothing to rethrow.
     */
    private void warmSparse(int x, int z, AtomicBoolean warming) {
        long key = ((long) x << 32) | (z & 0xFFFF_FFFFL);
        synchronized (this) {
            // Skip columns that are already cached, failed or being warmed.
            if (!warming.get() || terrainCache.containsKey(key)
                    || sparseWarmFailures.containsKey(key) || sparseWarming.containsKey(key)) {
                return;
            }
            sparseWarming.put(key, 0);
        }
        try {
            // warming=true skips failure consumption and the count bump, so the warm does not
            // count itself as a direct request.
            sampleAt(x, z, true, true);
        } catch (RuntimeException | Error failure) {
            synchronized (this) {
                // Keep the failure only if no direct request touched the column meanwhile.
                Integer count = sparseWarming.remove(key);
                if (count != null && count == 0 && warming.get()) sparseWarmFailures.put(key, failure);
            }
            return;
        }
        synchronized (this) { sparseWarming.remove(key); }
    }

    private boolean concurrentPrefetch() {
        return v4NaturalTerrain != null && v4NaturalTerrain.supportsConcurrentPlanningQueries();
    }

    /** Detached owner for a V4 sampler that has no Minecraft level. */
    MinecraftNaturalBiomeProbe(DtcV4NaturalTerrain terrain) {
        this.level = null; this.generator = null; this.randomState = null;
        this.biomeSource = null; this.nativeTerrain = null;
        this.v4NaturalTerrain = Objects.requireNonNull(terrain, "natural terrain");
        this.cached = new BoundedNaturalBiomeProbe((x, z) -> {
            throw new UnsupportedOperationException("Detached terrain probe has no biome source");
        });
    }

    private ThreadPoolExecutor prefetchExecutor() {
        // Keeps two processors free, with at most 12 workers: 8 processors give 6 workers, while 2
        // give 0 and prefetching is disabled.
        int workers = Math.min(12, Runtime.getRuntime().availableProcessors() - 2);
        if (workers < 1) return null;
        if (prefetchExecutor == null) {
            AtomicInteger numbers = new AtomicInteger();
            // A fixed-size pool with an unbounded queue; idle threads end after 10 seconds, and
            // daemon threads do not block JVM exit.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(workers, workers,
                    10L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), runnable -> {
                        Thread thread = new Thread(runnable,
                                "dtc-natural-terrain-prefetch-" + numbers.incrementAndGet());
                        thread.setDaemon(true);
                        return thread;
                    });
            executor.allowCoreThreadTimeOut(true);
            prefetchExecutor = executor;
        }
        return prefetchExecutor;
    }

    /**
     * Waiting point for one in-flight natural-terrain batch.
     *
     * <p>Callers wait on the {@link #result} future outside the probe lock while the single
     * claimant computes the batch.</p>
     */
    private static final class ChunkSlot {
        final int chunkX;
        final int chunkZ;
        /**
         * Set once by the computing thread, which alone completes result, normally or
         * exceptionally.
         */
        final AtomicBoolean claimed = new AtomicBoolean();
        final CompletableFuture<ChunkSamples> result = new CompletableFuture<>();

        ChunkSlot(int chunkX, int chunkZ) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
        }
    }

    /**
     * The immutable samples of one completed chunk batch.
     *
     * <p>A full 16 by 16 batch lying inside the chunk is stored densely as packed primitive
     * arrays: two 256-entry {@code int} arrays for first-free and support heights and a
     * 256-bit wet mask in four longs. Other batches keep their map entries and answer misses
     * with {@code null}.</p>
     */
    private record ChunkSamples(int minX, int minZ, int[] firstFree, int[] support,
                                long[] wet, Map<Long, Sample> partial) {

        /**
         * Dense storage needs exactly 256 keys that all fall inside the chunk, which fills every
         * cell. Example: chunkX=-1 gives minX=-16, and column x=-3 gives localX=13.
         */
        static ChunkSamples of(int chunkX, int chunkZ, Map<Long, Sample> batch) {
            int minX = chunkX * 16;
            int minZ = chunkZ * 16;
            boolean dense = batch.size() == 256;
            for (long column : batch.keySet()) {
                int localX = (int) (column >> 32) - minX;
                // The int cast keeps the low 32 bits, recovering the signed z.
                int localZ = (int) column - minZ;
                if (localX < 0 || localX > 15 || localZ < 0 || localZ > 15) {
                    dense = false;
                    break;
                }
            }
            // Non-dense batches keep an immutable copy keyed like terrainCache.
            if (!dense) return new ChunkSamples(minX, minZ, null, null, null, Map.copyOf(batch));
            int[] firstFree = new int[256];
            int[] support = new int[256];
            long[] wet = new long[4];
            batch.forEach((column, sample) -> {
                int localX = (int) (column >> 32) - minX;
                int localZ = (int) column.longValue() - minZ;
                // Row-major index: localZ=2, localX=5 gives 37, whose wet bit is bit 37 of long 0;
                // index 130 uses bit 2 of long 2.
                int index = localZ * 16 + localX;
                firstFree[index] = sample.firstFreeY();
                support[index] = sample.supportGroundY();
                if (sample.wet()) wet[index >> 6] |= 1L << (index & 63);
            });
            return new ChunkSamples(minX, minZ, firstFree, support, wet, null);
        }

        /**
         * A column outside a dense chunk gives null, which obtain passes back so that sampleAt
         * samples it itself.
         */
        Sample get(int x, int z) {
            if (partial != null) return partial.get(((long) x << 32) | (z & 0xFFFF_FFFFL));
            int localX = x - minX;
            int localZ = z - minZ;
            if (localX < 0 || localX > 15 || localZ < 0 || localZ > 15) return null;
            int index = localZ * 16 + localX;
            return new Sample(firstFree[index],
                    (wet[index >> 6] & (1L << (index & 63))) != 0,
                    support[index]);
        }
    }

    /** Samples a column without the V4 sampler; the caller holds the probe lock. */
    private Optional<Sample> sampleLegacyLocked(int x, int z, long key) {
        int firstFree;
        boolean wet;
        // Integer.MIN_VALUE marks that no support height has been found yet.
        int supportGround = Integer.MIN_VALUE;
        if (nativeTerrain != null) {
            BlockState[] surface = new BlockState[1];
            // The predicate stops at the first block that is opaque for WORLD_SURFACE_WG and
            // captures it. The returned height, or the minimum build height when none is found,
            // becomes first free Y, and the captured block's fluid decides wetness.
            firstFree = nativeTerrain.dtcCities$iterateNoiseColumn(
                            level, randomState, x, z, null,
                            state -> {
                                if (!Heightmap.Types.WORLD_SURFACE_WG.isOpaque().test(state)) {
                                    return false;
                                }
                                surface[0] = state;
                                return true;
                            })
                    .orElse(level.getMinBuildHeight());
            wet = surface[0] != null && !surface[0].getFluidState().isEmpty();
        } else {
            firstFree = generator.getBaseHeight(
                    x, z, Heightmap.Types.WORLD_SURFACE_WG, level, randomState);
            // Water is searched between the ocean-floor and world-surface heights; support is one
            // below the ocean floor, and subtractExact throws on overflow.
            int ocean = generator.getBaseHeight(
                    x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, randomState);
            wet = hasSurfaceWater(generator.getBaseColumn(x, z, level, randomState), ocean, firstFree);
            supportGround = Math.subtractExact(ocean, 1);
        }
        // Without an ocean-floor height, a dry column is supported just below its surface.
        if (!wet && supportGround == Integer.MIN_VALUE) supportGround = Math.subtractExact(firstFree, 1);
        return cacheTerrainSample(key, new Sample(firstFree, wet, supportGround));
    }

    /** Diagnostic summary of the terrain work counters. */
    synchronized String workDescription() {
        // The unique column count reads 0 when tracing is off, because tracedColumns is null.
        return "requests=" + terrainRequests
                + " cache_hits=" + terrainCacheHits
                + " batches=" + terrainBatches
                + " sparse_samples=" + terrainSparseSamples
                + " computed_columns=" + computedColumns
                + " unique_computed_columns=" + (tracedColumns == null ? 0 : tracedColumns.size())
                + " recomputed_columns=" + recomputedColumns
                + " uniqueness_truncated=" + traceLimitReached
                + " query_mode=" + (v4NaturalTerrain == null
                        ? "legacy"
                        : "surface_sparse_or_batch");
    }

    /**
     * Stores a sample in the bounded access-ordered cache, evicting the least recently used
     * entry when full.
     */
    private Optional<Sample> cacheTerrainSample(long key, Sample sample) {
        // The size check uses ==, because eviction before each new insert keeps the size at or
        // below the cap.
        if (terrainCache.size() == MAX_TERRAIN_CACHE && !terrainCache.containsKey(key)) {
            terrainCache.remove(terrainCache.keySet().iterator().next());
        }
        terrainCache.put(key, sample);
        return Optional.of(sample);
    }

    static Sample sampleV4NaturalColumn(DtcV4NaturalTerrain terrain, int x, int z) {
        // Unlike the surface path, wetness here is derived by scanning the full noise column.
        return sampleV4Column(terrain.sampleColumn(x, z));
    }

    /** Samples only the surface of one column. */
    static Sample sampleV4NaturalSurface(DtcV4NaturalTerrain terrain, int x, int z) {
        DtcV4NaturalTerrain.SurfaceSample surface =
                Objects.requireNonNull(terrain.sampleSurface(x, z), "natural surface sample");
        // Support is one below the ocean-floor free Y: 63 gives 62.
        return new Sample(surface.worldSurfaceFreeY(), surface.wet(),
                Math.subtractExact(surface.oceanFloorFreeY(), 1));
    }

    static Map<Long, Sample> sampleV4NaturalBatch(DtcV4NaturalTerrain terrain, int x, int z) {
        Map<Long, DtcV4NaturalTerrain.SurfaceSample> raw =
                Objects.requireNonNull(terrain.sampleSurfaceBatch(x, z), "natural surface batch");
        // A batch must be non-empty, hold at most one chunk's 256 columns and include the
        // requested column; otherwise IllegalStateException escapes through compute or sampleAt.
        if (raw.isEmpty() || raw.size() > 256 || !raw.containsKey(((long) x << 32) | (z & 0xFFFF_FFFFL))) {
            throw new IllegalStateException("Natural surface batch must contain its requested column");
        }
        // LinkedHashMap keeps the raw iteration order of the sampler's batch.
        Map<Long, Sample> samples = new LinkedHashMap<>();
        raw.forEach((column, surface) -> samples.put(column, new Sample(
                surface.worldSurfaceFreeY(), surface.wet(),
                Math.subtractExact(surface.oceanFloorFreeY(), 1))));
        return samples;
    }

    private static Sample sampleV4Column(DtcV4NaturalTerrain.ColumnSample column) {
        return new Sample(column.worldSurfaceFreeY(),
                hasSurfaceWater(column.column(), column.oceanFloorFreeY(), column.worldSurfaceFreeY()),
                Math.subtractExact(column.oceanFloorFreeY(), 1));
    }

    /**
     * Water anywhere in [fromY, toYExclusive) counts. Failing that, the top block must be ice, and
     * the scan goes down at most four blocks through ice. Example: ice at topY, ice at topY-1 and
     * water at topY-2 give true, but any non-ice, non-water block ends the scan with false.
     */
    private static boolean hasSurfaceWater(NoiseColumn column, int fromY, int toYExclusive) {
        for (int y = fromY; y < toYExclusive; y++) {
            FluidState fluid = column.getBlock(y).getFluidState();
            if (fluid.getType().isSame(Fluids.WATER) || fluid.getType().isSame(Fluids.FLOWING_WATER)) return true;
        }
        int topY = toYExclusive - 1;
        BlockState top = column.getBlock(topY);
        if (!top.is(Blocks.ICE) && !top.is(Blocks.PACKED_ICE) && !top.is(Blocks.BLUE_ICE)
                && !top.is(Blocks.FROSTED_ICE)) return false;
        for (int depth = 1; depth <= 4; depth++) {
            BlockState block = column.getBlock(topY - depth);
            FluidState fluid = block.getFluidState();
            if (fluid.getType().isSame(Fluids.WATER) || fluid.getType().isSame(Fluids.FLOWING_WATER)) return true;
            if (!block.is(Blocks.ICE) && !block.is(Blocks.PACKED_ICE)
                    && !block.is(Blocks.BLUE_ICE) && !block.is(Blocks.FROSTED_ICE)) return false;
        }
        return false;
    }

    /**
     * Biome noise is read at quart coordinates (block/4, rounded down): x=37 gives 9. The result
     * is the first role in DtcBiomeRole.ordered() whose registry key the biome matches, or empty
     * when none matches.
     */
    private Optional<DtcBiomeRole> sampleUncached(int x, int z) {
        int surfaceY = v4NaturalTerrain != null
                ? v4NaturalTerrain.baseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG)
                : generator.getBaseHeight(
                x, z, Heightmap.Types.WORLD_SURFACE_WG, level, randomState);
        Holder<Biome> biome = biomeSource.getNoiseBiome(
                QuartPos.fromBlock(x), QuartPos.fromBlock(surfaceY), QuartPos.fromBlock(z),
                randomState.sampler());
        return DtcBiomeRole.ordered().stream()
                .filter(role -> biome.is(role.registryKey()))
                .findFirst();
    }
}
