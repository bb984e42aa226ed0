/*
 * Holds, for each chunk-generator structure state, one attached TerrainProbe and a
 * least-recently-used cache of its yes/no answers, keyed by structure id, chunk, rotation and
 * filter. attach installs a probe together with a fresh empty cache. allows looks up the state's
 * entry under a global lock and then asks the entry, which answers from its cache or runs the
 * probe at the chunk's minimum block corner. invalidate empties the cache and clear removes the
 * whole entry. The state map is weak-keyed, so an entry can disappear once its state is no longer
 * otherwise referenced.
 */
package de.quavero.settlements.runtime.worldgen.placement;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/**
 * Bounded per-state cache of terrain filter decisions. Concurrent queries may
 * compute a duplicate result; the first cached result is kept.
 */
public final class FoundationTerrainFilterIndex {
    static final int MAXIMUM_CACHED_QUERIES = 4096;

    /**
     * Guards only ENTRIES, since a WeakHashMap is not thread-safe; each cache has its own lock,
     * and the probe runs while neither lock is held.
     */
    private static final Object STATE_LOCK = new Object();
    private static final Map<ChunkGeneratorStructureState, StateEntry> ENTRIES =
            new WeakHashMap<>();

    @FunctionalInterface
    public interface TerrainProbe {
        boolean allows(
                FoundationTerrainFilter filter,
                int originX,
                int originZ,
                Rotation rotation
        );
    }

    private FoundationTerrainFilterIndex() {
    }

    /** Replaces a different probe for the same state; identical retries are idempotent. */
    public static boolean attach(
            final ChunkGeneratorStructureState state,
            final TerrainProbe probe
    ) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(probe, "probe");
        synchronized (STATE_LOCK) {
            final StateEntry existing = ENTRIES.get(state);
            // Compares by identity: a different probe instance, even an equal one, replaces the
            // entry and discards every cached decision.
            if (existing != null && existing.probe == probe) {
                return false;
            }
            ENTRIES.put(state, new StateEntry(probe));
            return true;
        }
    }

    /** Removes the active terrain probe and its generation-time decisions. */
    public static boolean clear(final ChunkGeneratorStructureState state) {
        Objects.requireNonNull(state, "state");
        synchronized (STATE_LOCK) {
            return ENTRIES.remove(state) != null;
        }
    }

    /**
     * Drops all cached decisions for the state so the next query samples the
     * terrain again; returns how many decisions were dropped.
     */
    public static int invalidate(final ChunkGeneratorStructureState state) {
        Objects.requireNonNull(state, "state");
        final StateEntry entry;
        synchronized (STATE_LOCK) {
            entry = ENTRIES.get(state);
        }
        // The entry is captured under STATE_LOCK but invalidated outside it, so an attach or clear
        // running concurrently does not block on the cache lock.
        return entry == null ? 0 : entry.invalidate();
    }

    /** Returns false when no probe is attached for the state. */
    public static boolean allows(
            final ChunkGeneratorStructureState state,
            final ResourceLocation structureId,
            final int chunkX,
            final int chunkZ,
            final Rotation rotation,
            final FoundationTerrainFilter filter
    ) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(structureId, "structureId");
        Objects.requireNonNull(rotation, "rotation");
        Objects.requireNonNull(filter, "filter");
        final StateEntry entry;
        synchronized (STATE_LOCK) {
            entry = ENTRIES.get(state);
        }
        // The record key compares the filter by its components, so equal filters share cached
        // decisions.
        return entry != null && entry.allows(new QueryKey(
                structureId,
                chunkX,
                chunkZ,
                rotation,
                filter));
    }

    static int cachedQueryCount(final ChunkGeneratorStructureState state) {
        final StateEntry entry;
        synchronized (STATE_LOCK) {
            entry = ENTRIES.get(state);
        }
        return entry == null ? 0 : entry.size();
    }

    private record QueryKey(
            ResourceLocation structureId,
            int chunkX,
            int chunkZ,
            Rotation rotation,
            FoundationTerrainFilter filter
    ) {
    }

    private static final class StateEntry {
        private final TerrainProbe probe;
        /**
         * Access order is on, so each get moves the key to the end and the head is always the
         * least recently used entry.
         */
        private final LinkedHashMap<QueryKey, Boolean> cache =
                new LinkedHashMap<>(16, 0.75F, true);
        /** Incremented on every invalidation; guarded by the cache lock. */
        private long generation;

        private StateEntry(final TerrainProbe probe) {
            this.probe = probe;
        }

        boolean allows(final QueryKey key) {
            final long startGeneration;
            // First lookup; it also records the generation so the insert below can detect an
            // invalidation that ran during probing.
            synchronized (cache) {
                startGeneration = generation;
                final Boolean existing = cache.get(key);
                if (existing != null) {
                    return existing;
                }
            }

            // The probe is sampled at the chunk's minimum block corner.
            final int originX = new ChunkPos(key.chunkX(), key.chunkZ()).getMinBlockX();
            final int originZ = new ChunkPos(key.chunkX(), key.chunkZ()).getMinBlockZ();
            // Runs without holding the lock, so concurrent callers with the same key may each run
            // the probe.
            final boolean allowed = probe.allows(key.filter(), originX, originZ, key.rotation());
            synchronized (cache) {
                final Boolean existing = cache.get(key);
                if (existing != null) {
                    return existing;
                }
                // An invalidation ran while probing, so this answer may come from terrain sampled
                // before it; it is returned but not cached.
                if (generation != startGeneration) {
                    return allowed;
                }
                cache.put(key, allowed);
                // Evicts from the head, the least recently used entry, until the cache is back at
                // MAXIMUM_CACHED_QUERIES.
                while (cache.size() > MAXIMUM_CACHED_QUERIES) {
                    final Iterator<Map.Entry<QueryKey, Boolean>> oldest = cache.entrySet().iterator();
                    oldest.next();
                    oldest.remove();
                }
                return allowed;
            }
        }

        int invalidate() {
            synchronized (cache) {
                final int removed = cache.size();
                cache.clear();
                // The bump makes any probe already in flight skip caching its result.
                generation++;
                return removed;
            }
        }

        int size() {
            synchronized (cache) {
                return cache.size();
            }
        }
    }
}
