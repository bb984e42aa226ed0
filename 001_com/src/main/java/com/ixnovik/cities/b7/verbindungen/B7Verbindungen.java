/*
 * Reshapes fence, wall, gate and stair blocks so that their states match their neighbours.
 * onPostProcess runs once per chunk. It first checks a per-level register of finished chunks,
 * which Data persists. It then collects candidates section by section and applies
 * updateFromNeighbourShapes. After that it rechecks the neighbours of stairs that changed, and
 * only then marks the chunk done. afterBox runs the same two passes over any box and skips the
 * register. KIND caches the classification of each block type. The static counters are shared by
 * every level and feed the periodic log line.
 */
package com.ixnovik.cities.b7.verbindungen;

import com.mojang.serialization.Codec;

import de.calsator.world.port211.Port211;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.objects.Reference2ByteOpenHashMap;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verbindet Zaeune, Waende, Zauntore und Treppen nach der Chunk-Generierung: jeder
 * Verbinder bekommt ueber updateFromNeighbourShapes die zu seinen Nachbarn passenden
 * BlockStates.
 *
 * Regeln:
 *  - Nachbarchunks muessen geladen sein, sonst bleibt der Block unveraendert.
 *  - Blocktypen mit eigenem updateShape-Override in Mod-Klassen werden ausgelassen.
 *  - Jeder Chunk wird nur einmal bearbeitet (persistiertes Register, Version "u1").
 *
 * Abschaltbar per -Db7.verbindungen=off.
 */
public final class B7Verbindungen {

    private B7Verbindungen() {}

    /**
     * Data writes this value and decode drops any data whose value differs, so changing it makes
     * every chunk get processed once more.
     */
    public static final String VERSION = "u1";
    static final Logger LOG = LoggerFactory.getLogger("B7Verbindungen");
    /**
     * Read once when the class loads. Only the value "off", in any letter case, turns the passes
     * off.
     */
    private static final boolean OFF = "off".equalsIgnoreCase(System.getProperty("b7.verbindungen", ""));

    /**
     * These counters are process-wide and sum over all levels. NANOS adds only the time spent in
     * recomputeChunk.
     */
    public static final AtomicLong CHUNKS = new AtomicLong();     // frisch bearbeitet
    public static final AtomicLong SKIPPED = new AtomicLong();    // schon done
    public static final AtomicLong CHECKED = new AtomicLong();    // State-Pruefungen
    public static final AtomicLong CHANGED = new AtomicLong();    // Verbindungsaenderungen
    public static final AtomicLong STAIRS = new AtomicLong();     // davon Treppen
    public static final AtomicLong RESETS = new AtomicLong();     // afterBox-Aufrufe
    public static final AtomicLong ERRORS = new AtomicLong();
    public static final AtomicLong POSTS = new AtomicLong();
    public static final AtomicLong NANOS = new AtomicLong();      // Hauptpass-Dauer
    /**
     * Both start at 0, so the first maybeLog call always logs.
     */
    private static long lastLog;
    private static long lastChanged;

    // ----- Konnektor-Kandidaten ------------------------------------------------------

    /** 1 = Zaun/Wand/Zauntor, 2 = Treppe, 0 = sonst (je Blocktyp gecacht). */
    private static final Reference2ByteOpenHashMap<Block> KIND = new Reference2ByteOpenHashMap<>();

    /** Nachbarrichtungen fuer die Nachpruefung geaenderter Treppen. */
    private static final Direction[] NEAR = {Direction.WEST, Direction.EAST, Direction.NORTH, Direction.SOUTH,
            Direction.DOWN, Direction.UP};

    /**
     * The map is not thread-safe, so every read and write holds its lock. Because getOrDefault
     * returns -1 for a missing entry, classify runs only for a block not seen before. Its result
     * is cached, including 0 for blocks that are not connectors.
     */
    static byte kind(Block block) {
        synchronized (KIND) {
            byte value = KIND.getOrDefault(block, (byte) -1);
            if (value < 0) {
                value = classify(block);
                KIND.put(block, value);
            }
            return value;
        }
    }

    /** Nur Konnektoren ohne updateShape-Override in Mod-Klassen oberhalb der Vanilla-Hierarchie. */
    private static byte classify(Block block) {
        // Walks from the runtime class up to the first net.minecraft class or Block. Any declared
        // method named updateShape, with any parameters, gives 0. A mod fence subclass that
        // overrides updateShape is therefore skipped, while one that adds only a constructor still
        // gets 1.
        boolean stairs = block instanceof StairBlock;
        boolean connector = stairs
                || block instanceof CrossCollisionBlock
                || block instanceof WallBlock
                || block instanceof FenceGateBlock;
        if (!connector) return 0;
        for (Class<?> klass = block.getClass();
                klass != null && klass != Block.class && !klass.getName().startsWith("net.minecraft.");
                klass = klass.getSuperclass()) {
            for (Method method : klass.getDeclaredMethods()) {
                if (method.getName().equals("updateShape")) return 0;
            }
        }
        return stairs ? (byte) 2 : (byte) 1;
    }

    /**
     * A waterlogged connector has a fluid, so it never counts.
     */
    public static boolean isConnector(BlockState state) {
        return kind(state.getBlock()) != 0 && state.getFluidState().isEmpty();
    }

    /** Grober Vorfilter je Sektion (ohne Fluid-Pruefung). */
    private static boolean maybeConnector(BlockState state) {
        // The fluid check is left out here because a false only serves to skip a whole section.
        return kind(state.getBlock()) != 0;
    }

    // ----- Hauptpass -----------------------------------------------------------------

    public static void onPostProcess(LevelChunk chunk, ServerLevel server) {
        // The chunk is marked done only after recomputeChunk returns normally. If it throws, fail
        // logs the error and the chunk stays unmarked.
        if (OFF || chunk == null || server == null) return;
        try {
            Data data = Data.get(server);
            int chunkX = chunk.getPos().x;
            int chunkZ = chunk.getPos().z;
            if (data.isDone(chunkX, chunkZ)) {
                SKIPPED.incrementAndGet();
                return;
            }
            long start = System.nanoTime();
            recomputeChunk(chunk, server);
            NANOS.addAndGet(System.nanoTime() - start);
            data.markDone(chunkX, chunkZ);
            CHUNKS.incrementAndGet();
            maybeLog();
        } catch (Throwable thrown) {
            fail(thrown);
        }
    }

    /**
     * Sammelt alle Verbinder des Chunks und passt sie an:
     *  1. Treppen zuerst,
     *  2. dann Zaeune/Waende in umgekehrter Sammelreihenfolge,
     *  3. danach werden die Verbinder neben geaenderten Treppen erneut geprueft.
     */
    static void recomputeChunk(LevelChunk chunk, ServerLevel server) {
        LongArrayList stairsLongs = new LongArrayList();
        LongArrayList fenceLongs = new LongArrayList();
        LevelChunkSection[] sections = chunk.getSections();
        // A chunk coordinate shifted by 4 gives the world X of its first column, e.g. chunk -3
        // gives -48.
        int baseX = chunk.getPos().x << 4;
        int baseZ = chunk.getPos().z << 4;
        for (int i = 0; i < sections.length; i++) {
            LevelChunkSection section = sections[i];
            if (section == null || section.hasOnlyAir()) continue;
            if (!section.maybeHas(B7Verbindungen::maybeConnector)) continue; // Vorfilter je Sektion
            // This maps the array index to the section's Y, which accounts for a world floor below
            // zero. Shifting by 4 then gives the lowest block Y of the section.
            int sectionMinY = chunk.getSectionYFromSectionIndex(i) << 4;
            Block lastBlock = null;
            byte lastKind = 0;
            for (int dy = 0; dy < 16; dy++) {
                for (int dz = 0; dz < 16; dz++) {
                    for (int dx = 0; dx < 16; dx++) {
                        BlockState state = section.getBlockState(dx, dy, dz);
                        Block block = state.getBlock();
                        // The loops visit x fastest, so runs of the same block are common. Reusing
                        // the last kind saves a locked map lookup for each block.
                        if (block != lastBlock) { // Art nur bei Blockwechsel neu bestimmen
                            lastBlock = block;
                            lastKind = kind(block);
                        }
                        if (lastKind == 0 || !state.getFluidState().isEmpty()) continue;
                        long pos = BlockPos.asLong(baseX + dx, sectionMinY + dy, baseZ + dz);
                        (lastKind == 2 ? stairsLongs : fenceLongs).add(pos);
                    }
                }
            }
        }
        // Neither list has a candidate, so there is nothing to reshape.
        if (stairsLongs.isEmpty() && fenceLongs.isEmpty()) return;

        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        LongArrayList changed = new LongArrayList();
        // Stairs go first, and only the stairs that really changed are kept for the recheck.
        for (int i = 0; i < stairsLongs.size(); i++) {
            probe.set(stairsLongs.getLong(i));
            if (apply(server, probe)) changed.add(stairsLongs.getLong(i));
        }
        // Y is the outer loop, so walking the list backwards handles the fences and walls from the
        // highest layer down.
        for (int i = fenceLongs.size() - 1; i >= 0; i--) {
            probe.set(fenceLongs.getLong(i));
            apply(server, probe);
        }
        BlockPos.MutableBlockPos near = new BlockPos.MutableBlockPos();
        // A stair's new shape can change how the blocks next to it connect. The six blocks around
        // it are therefore reshaped again, including those in loaded neighbouring chunks.
        for (int i = 0; i < changed.size(); i++) {
            probe.set(changed.getLong(i));
            for (Direction dir : NEAR) {
                near.setWithOffset(probe, dir);
                if (!loaded(server, near)) continue;
                BlockState state = server.getBlockState(near);
                // Nachbarn im selben Chunk mit Flags 276, ueber die Chunkgrenze mit 18.
                boolean same = (near.getX() >> 4) == (probe.getX() >> 4)
                        && (near.getZ() >> 4) == (probe.getZ() >> 4);
                if (isConnector(state)) apply(server, near, same ? 276 : 18);
            }
        }
    }

    static boolean apply(ServerLevel server, BlockPos pos) {
        // Flags 276 are the default for blocks of the chunk being processed.
        return apply(server, pos, 276);
    }

    /** Passt den State an die Nachbarn an; true, wenn er sich geaendert hat. */
    static boolean apply(ServerLevel server, BlockPos pos, int flags) {
        // If an adjacent chunk is not loaded, the block is left unchanged and the result is false.
        if (!neighboursLoaded(server, pos)) return false;
        BlockState state = server.getBlockState(pos);
        if (!isConnector(state)) return false;
        CHECKED.incrementAndGet();
        // This asks updateShape of the state once for each direction with the current neighbour,
        // and the result is the combined state.
        BlockState shaped = Block.updateFromNeighbourShapes(state, server, pos);
        // BlockStates are shared instances, so identity shows that nothing changed. A result of
        // another block is rejected, so only the connection properties ever change.
        if (shaped == state || shaped.getBlock() != state.getBlock()) return false; // Treppe bleibt Treppe
        server.setBlock(pos, shaped, flags);
        CHANGED.incrementAndGet();
        if (state.getBlock() instanceof StairBlock) {
            STAIRS.incrementAndGet();
        }
        return true;
    }

    private static boolean loaded(ServerLevel server, BlockPos pos) {
        // getChunkNow does not load or generate a chunk. It returns null when the chunk is not
        // already available.
        return server.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    private static boolean neighboursLoaded(ServerLevel server, BlockPos pos) {
        int x = pos.getX();
        int z = pos.getZ();
        int localX = x & 15;
        int localZ = z & 15;
        // For local x and z from 1 to 14 every side neighbour lies in the same chunk. At an edge,
        // e.g. x 16 (local 0), it checks chunk 0 for x 15 and chunk 1 for x 17. Diagonal chunks
        // are not checked. Above and below stay in the same chunk.
        if (localX > 0 && localX < 15 && localZ > 0 && localZ < 15) {
            return loaded(server, pos); // Innenpunkt: eigener Chunk reicht
        }
        ServerChunkCache cache = server.getChunkSource();
        return cache.getChunkNow((x - 1) >> 4, z >> 4) != null
                && cache.getChunkNow((x + 1) >> 4, z >> 4) != null
                && cache.getChunkNow(x >> 4, (z - 1) >> 4) != null
                && cache.getChunkNow(x >> 4, (z + 1) >> 4) != null;
    }

    // ----- Box-Nachlauf --------------------------------------------------------------

    /** Passt alle Verbinder in der Box (plus 1 Block Rand) an. */
    public static void afterBox(ServerLevel server, int minX, int minY, int minZ,
                                int maxX, int maxY, int maxZ) {
        // Scans the box grown by one block on every side, with y kept inside the build height.
        // Columns in chunks that are not loaded are skipped. Both passes use flags 18, and no
        // recheck runs after the stairs.
        if (OFF || server == null) return;
        try {
            RESETS.incrementAndGet();
            BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
            LongArrayList stairsLongs = new LongArrayList();
            LongArrayList fenceLongs = new LongArrayList();
            for (int x = minX - 1; x <= maxX + 1; x++) {
                for (int z = minZ - 1; z <= maxZ + 1; z++) {
                    if (server.getChunkSource().getChunkNow(x >> 4, z >> 4) == null) continue;
                    int top = Math.min(server.getMaxBuildHeight() - 1, maxY + 1);
                    int bottom = Math.max(server.getMinBuildHeight(), minY - 1);
                    for (int y = bottom; y <= top; y++) {
                        probe.set(x, y, z);
                        BlockState state = server.getBlockState(probe);
                        byte kind = kind(state.getBlock());
                        if (kind != 0 && state.getFluidState().isEmpty()) {
                            (kind == 2 ? stairsLongs : fenceLongs).add(probe.asLong());
                        }
                    }
                }
            }
            // Treppen zuerst, dann Zaeune/Waende rueckwaerts.
            for (int i = 0; i < stairsLongs.size(); i++) {
                probe.set(stairsLongs.getLong(i));
                apply(server, probe, 18);
            }
            for (int i = fenceLongs.size() - 1; i >= 0; i--) {
                probe.set(fenceLongs.getLong(i));
                apply(server, probe, 18);
            }
        } catch (Throwable thrown) {
            fail(thrown);
        }
    }

    private static void maybeLog() {
        long now = System.currentTimeMillis();
        // Logs at most once per 60 seconds, and only if CHANGED has moved. E.g. with no change
        // since the last line at time t, a call at t+70 s stays silent.
        if (now - lastLog < 60_000L) return;
        long changed = CHANGED.get();
        if (changed == lastChanged && lastLog != 0L) return; // nur loggen, wenn sich etwas geaendert hat
        lastLog = now;
        lastChanged = changed;
        LOG.info("B7_VERBINDUNGEN chunks={} uebersprungen={} geprueft={} geaendert={} "
                        + "(davon Treppen {}) seit Start",
                CHUNKS.get(), SKIPPED.get(), CHECKED.get(), changed, STAIRS.get());
    }

    static void fail(Throwable thrown) { // nur die ersten 5 Fehler loggen
        // The counter keeps rising after five errors, but only the first five are written to the
        // log.
        if (ERRORS.incrementAndGet() <= 5L) {
            LOG.error("B7_VERBINDUNGEN Fehler (Chunk bleibt unveraendert)", thrown);
        }
    }

    /**
     * Persistentes Register erledigter Chunks ("u1"): je 32x32-Region ein
     * 1024-Bit-Feld (16 longs).
     */
    public static final class Data extends Port211.CodecSavedData {
        static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("b7_cities", "verbindungen");
        /**
         * The whole saved data is converted to a CompoundTag and back through decode and encode.
         */
        static final Codec<Data> CODEC = CompoundTag.CODEC.xmap(Data::decode, Data::encode);
        static final Port211.SavedType<Data> TYPE = new Port211.SavedType<>(ID, Data::new, CODEC);

        /**
         * The key is the region packed by key(). The value is 16 longs, which is 1024 bits, one
         * for each chunk of a 32 by 32 region.
         */
        final Long2ObjectOpenHashMap<long[]> regions = new Long2ObjectOpenHashMap<>();

        static Data get(ServerLevel server) {
            return server.getDataStorage().computeIfAbsent(TYPE.factory(), TYPE.name());
        }

        private static long key(int chunkX, int chunkZ) {
            // The arithmetic shift rounds negatives down, e.g. chunk X -1 gives region -1 and
            // chunk Z 33 gives region 1. Masking keeps a negative region Z out of the high half,
            // which holds region X.
            return ((long) (chunkX >> 5)) << 32 | ((chunkZ >> 5) & 0xFFFFFFFFL);
        }

        boolean isDone(int chunkX, int chunkZ) {
            long[] bits = regions.get(key(chunkX, chunkZ));
            if (bits == null) return false;
            // The mask gives 0 to 31 even for negative chunks. E.g. X -1 and Z 33 give 31 + 32 =
            // 63, which is word 0, bit 63.
            int bit = (chunkX & 31) + ((chunkZ & 31) << 5);
            return (bits[bit >> 6] & (1L << (bit & 63))) != 0;
        }

        void markDone(int chunkX, int chunkZ) {
            long[] bits = regions.computeIfAbsent(key(chunkX, chunkZ), key -> new long[16]);
            int bit = (chunkX & 31) + ((chunkZ & 31) << 5);
            bits[bit >> 6] |= 1L << (bit & 63);
            // Marks the data as changed so that the storage writes it at the next save.
            setDirty();
        }

        public int doneCount() {
            int count = 0;
            for (long[] bits : regions.values()) {
                for (long word : bits) count += Long.bitCount(word);
            }
            return count;
        }

        private static Data decode(CompoundTag tag) {
            Data data = new Data();
            // Data with another version is ignored, and a fresh register makes every chunk count
            // as not done.
            if (!VERSION.equals(Port211.getStringOr(tag, "version", ""))) {
                return data; // andere Version -> leer beginnen
            }
            for (Tag element : Port211.getListOrEmpty(tag, "regions")) {
                if (!(element instanceof CompoundTag entry)) continue;
                long key = Port211.getLongOr(entry, "k", Long.MIN_VALUE);
                long[] bits = Port211.getLongArray(entry, "b").orElse(null);
                // Long.MIN_VALUE marks a missing key. An entry with no key, no array or an array
                // that is not 16 longs long is dropped.
                if (key == Long.MIN_VALUE || bits == null || bits.length != 16) continue;
                data.regions.put(key, bits.clone());
            }
            return data;
        }

        private static CompoundTag encode(Data data) {
            CompoundTag tag = new CompoundTag();
            tag.putString("version", VERSION);
            ListTag regions = new ListTag();
            for (Long2ObjectMap.Entry<long[]> entry : data.regions.long2ObjectEntrySet()) {
                CompoundTag one = new CompoundTag();
                one.putLong("k", entry.getLongKey());
                // The bit arrays are cloned, so later markDone calls do not change arrays already
                // in the tag.
                one.putLongArray("b", entry.getValue().clone());
                regions.add(one);
            }
            tag.put("regions", regions);
            return tag;
        }
    }
}
