/*
 * Keeps one binding per Overworld ServerLevel that ties the level's live V4 generator, an identity
 * string and a CurrentChunkWriter together, and runs that writer against the center chunk of a
 * WorldGenRegion. bind validates and registers a binding, findExact looks it up and throws if the
 * generator has changed, and unbind drops bindings per level or per server. During
 * Binding.writeCurrentChunk a thread-local ActiveWrite records the region, center chunk and
 * context. That lets permitsActiveCurrentChunkWrite and activeTemplateContext check, on the same
 * thread, whether a write targets the chunk being filled. The binding map is guarded by the
 * instance monitor, and the thread-local is cleared in a finally block after each write.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.city.terrain.v4.DtcV4CityTerrainLifecycle;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * Server-singleton handshake from one target V4 generator to live worldgen regions.
 */
public final class DtcV4MaterializationSessions {
    /**
     * Single shared instance; the constructor is private, so every binding lives in this one map.
     */
    public static final DtcV4MaterializationSessions INSTANCE = new DtcV4MaterializationSessions();

    /**
     * Keyed by reference identity rather than equals, so each ServerLevel object has at most one
     * binding; it is only touched inside synchronized methods.
     */
    private final Map<ServerLevel, Binding> bindings = new IdentityHashMap<>();
    /**
     * Per-thread record of the write in progress; it is static so template placement can check it
     * without an instance, and it is empty outside writeCurrentChunk.
     */
    private static final ThreadLocal<ActiveWrite> ACTIVE_WRITE = new ThreadLocal<>();

    private DtcV4MaterializationSessions() {}

    /**
     * Rejects levels that are not the Overworld, a generator that is not the level's current one,
     * and generators for which DtcV4CityTerrainLifecycle reports no city plan is required. A
     * repeat call with the same level, generator and writer (compared by reference) and an equal
     * identity returns the existing binding. Any other combination for an already bound level
     * throws IllegalStateException.
     */
    public synchronized Binding bind(
            ServerLevel level,
            ChunkGenerator generator,
            String identity,
            CurrentChunkWriter writer) {
        final ServerLevel checkedLevel = Objects.requireNonNull(level, "server level");
        final ChunkGenerator checkedGenerator = Objects.requireNonNull(generator, "chunk generator");
        final String checkedIdentity = requireIdentity(identity);
        final CurrentChunkWriter checkedWriter = Objects.requireNonNull(writer, "current-chunk writer");
        if (!Level.OVERWORLD.equals(checkedLevel.dimension())) {
            throw new IllegalArgumentException("V4 city materialization can bind only to the Overworld");
        }
        if (checkedLevel.getChunkSource().getGenerator() != checkedGenerator) {
            throw new IllegalArgumentException(
                    "V4 city materialization generator is not the level's live generator");
        }
        if (!DtcV4CityTerrainLifecycle.requiresCityPlan(checkedGenerator)) {
            throw new IllegalArgumentException(
                    "V4 city materialization requires the plan-bound V4 generator path");
        }
        final Binding created = new Binding(checkedLevel, checkedGenerator, checkedIdentity, checkedWriter);
        // putIfAbsent under the synchronized method makes check-and-insert atomic; a non-null
        // result means the level was already bound.
        final Binding existing = bindings.putIfAbsent(checkedLevel, created);
        if (existing == null) {
            return created;
        }
        if (!existing.isExact(checkedLevel, checkedGenerator, checkedIdentity, checkedWriter)) {
            throw new IllegalStateException(
                    "A different V4 city materialization session is already bound to this level");
        }
        return existing;
    }

    /**
     * Returns empty only when the level has no binding. If a binding exists but it or the level
     * now points at a different generator, this throws, so a stale session is reported rather than
     * silently treated as absent.
     */
    public synchronized Optional<Binding> findExact(
            ServerLevel level,
            ChunkGenerator generator) {
        final ServerLevel checkedLevel = Objects.requireNonNull(level, "server level");
        final ChunkGenerator checkedGenerator = Objects.requireNonNull(generator, "chunk generator");
        final Binding binding = bindings.get(checkedLevel);
        if (binding == null) {
            return Optional.empty();
        }
        if (binding.generator() != checkedGenerator
                || checkedLevel.getChunkSource().getGenerator() != checkedGenerator) {
            throw new IllegalStateException(
                    "Stale V4 city materialization session observed a different generator");
        }
        return Optional.of(binding);
    }

    public synchronized void unbind(ServerLevel level) {
        bindings.remove(Objects.requireNonNull(level, "server level"));
    }

    /**
     * Removes every binding whose level belongs to this server (matched by reference), then clears
     * the loaded-building registry.
     */
    public synchronized void unbind(MinecraftServer server) {
        final MinecraftServer checkedServer = Objects.requireNonNull(server, "Minecraft server");
        bindings.entrySet().removeIf(entry -> entry.getKey().getServer() == checkedServer);
        DtcV4LoadedBuildingRegistry.clear();
    }

    /**
     * Permits a write only while this thread is inside writeCurrentChunk for the same region
     * object, with matching level and generator, and only for a position in the center chunk's
     * column. blockToSectionCoord shifts right by 4, so x = -1 maps to chunk -1 and x = 16 to
     * chunk 1; Y is not checked. With no active write the result is false, not an exception.
     */
    public static boolean permitsActiveCurrentChunkWrite(
            WorldGenRegion region,
            ChunkGenerator generator,
            BlockPos pos) {
        Objects.requireNonNull(region, "worldgen region");
        Objects.requireNonNull(generator, "chunk generator");
        Objects.requireNonNull(pos, "write destination");
        final ActiveWrite write = ACTIVE_WRITE.get();
        return write != null
                && write.region() == region
                && write.binding().level() == region.getLevel()
                && write.binding().generator() == generator
                && write.currentChunkPos().x == SectionPos.blockToSectionCoord(pos.getX())
                && write.currentChunkPos().z == SectionPos.blockToSectionCoord(pos.getZ());
    }

    /**
     * Exposes the current-chunk write proof only to internal template placement.
     * The proof is scoped to the exact WorldGenRegion delivered to this worker thread.
     */
    static CurrentChunkContext activeTemplateContext(WorldGenRegion region) {
        // Unlike the permission check, this compares the binding's generator with the level's live
        // generator instead of a passed-in one; no active write or any mismatch yields null.
        final ActiveWrite write = ACTIVE_WRITE.get();
        return write != null
                && write.region() == region
                && write.binding().level() == region.getLevel()
                && write.binding().generator() == region.getLevel().getChunkSource().getGenerator()
                ? write.context()
                : null;
    }

    /**
     * Identity must be non-null, not blank and at most 4096 characters; for example "   " fails
     * the isBlank test.
     */
    private static String requireIdentity(String identity) {
        final String checkedIdentity = Objects.requireNonNull(identity, "binding identity");
        if (checkedIdentity.isBlank() || checkedIdentity.length() > 4096) {
            throw new IllegalArgumentException(
                    "V4 city materialization binding identity must be non-blank and bounded");
        }
        return checkedIdentity;
    }

    @FunctionalInterface
    public interface CurrentChunkWriter {
        /**
         * Writes only the WorldGenRegion center chunk supplied by {@code context}.
         */
        boolean writeCurrentChunk(CurrentChunkContext context);
    }

    /**
     * Snapshot held in ACTIVE_WRITE for the length of one writer call; all four parts must be
     * non-null.
     */
    private record ActiveWrite(
            Binding binding,
            WorldGenRegion region,
            ChunkPos currentChunkPos,
            CurrentChunkContext context) {
        private ActiveWrite {
            Objects.requireNonNull(binding, "V4 materialization binding");
            Objects.requireNonNull(region, "worldgen region");
            Objects.requireNonNull(currentChunkPos, "current chunk position");
            Objects.requireNonNull(context, "current chunk context");
        }
    }

    /**
     * Immutable association created only by bind; the writer stays private, so it runs only
     * through writeCurrentChunk.
     */
    public static final class Binding {
        private final ServerLevel level;
        private final ChunkGenerator generator;
        private final String bindingIdentity;
        private final CurrentChunkWriter writer;

        private Binding(
                ServerLevel level,
                ChunkGenerator generator,
                String bindingIdentity,
                CurrentChunkWriter writer) {
            this.level = level;
            this.generator = generator;
            this.bindingIdentity = bindingIdentity;
            this.writer = writer;
        }

        public ServerLevel level() {
            return level;
        }

        public ChunkGenerator generator() {
            return generator;
        }

        public String bindingIdentity() {
            return bindingIdentity;
        }

        /**
         * Level, generator and writer are compared by reference and identity by value; bind uses
         * this to tell a repeated bind from a conflicting one.
         */
        boolean isExact(
                ServerLevel level,
                ChunkGenerator generator,
                String identity,
                CurrentChunkWriter writer) {
            return this.level == level
                    && this.generator == generator
                    && this.bindingIdentity.equals(identity)
                    && this.writer == writer;
        }

        /**
         * Before running the writer, re-checks that the region belongs to the bound level and that
         * the level still uses the bound generator. The chunk is fetched and the context built
         * before the thread-local is set, so a failure there leaves no active write behind.
         */
        boolean writeCurrentChunk(WorldGenRegion region) {
            B7Freiflaechen.vorStadt();
            Objects.requireNonNull(region, "worldgen region");
            if (region.getLevel() != level) {
                throw new IllegalStateException(
                        "V4 city materialization callback changed its bound level");
            }
            if (level.getChunkSource().getGenerator() != generator) {
                throw new IllegalStateException(
                        "V4 city materialization callback changed its bound generator");
            }
            final ChunkPos center = region.getCenter();
            final ChunkAccess chunk = region.getChunk(center.x, center.z);
            // A nested call on the same thread would overwrite and then remove the outer
            // ActiveWrite, so nesting is refused.
            if (ACTIVE_WRITE.get() != null) {
                throw new IllegalStateException(
                        "Nested V4 city materialization callbacks are not supported");
            }
            final CurrentChunkContext context =
                    new CurrentChunkContext(region, chunk, center);
            ACTIVE_WRITE.set(new ActiveWrite(this, region, center, context));
            // The writer's boolean passes through B7Freiflaechen.nachStadt before being returned;
            // the finally clears the thread-local even when the writer throws, so later checks on
            // this worker thread see no active write.
            try {
                return B7Freiflaechen.nachStadt(
                        writer.writeCurrentChunk(context));
            } finally {
                ACTIVE_WRITE.remove();
            }
        }
    }

    /**
     * Generation-time current-chunk context. It refuses any coordinate outside the
     * 16x16 column owned by the chunk ChunkGenerator is currently filling.
     */
    public record CurrentChunkContext(
            WorldGenRegion writeLevel,
            ChunkAccess currentChunk,
            ChunkPos currentChunkPos) {
        /**
         * Rejects a position that is not the region's center, or a ChunkAccess that reports
         * another position, so the bounds below always describe the chunk being written.
         */
        public CurrentChunkContext {
            Objects.requireNonNull(writeLevel, "worldgen region");
            Objects.requireNonNull(currentChunk, "current chunk");
            Objects.requireNonNull(currentChunkPos, "current chunk position");
            if (!writeLevel.getCenter().equals(currentChunkPos)) {
                throw new IllegalArgumentException(
                        "V4 materialization context is not the WorldGenRegion center chunk");
            }
            if (!currentChunk.getPos().equals(currentChunkPos)) {
                throw new IllegalArgumentException(
                        "V4 materialization context carries a different ChunkAccess");
            }
        }

        public int minBlockX() {
            return currentChunkPos.getMinBlockX();
        }

        public int maxBlockX() {
            return currentChunkPos.getMaxBlockX();
        }

        public int minBlockZ() {
            return currentChunkPos.getMinBlockZ();
        }

        public int maxBlockZ() {
            return currentChunkPos.getMaxBlockZ();
        }

        /**
         * Bounds are inclusive and only X and Z are tested; for chunk (2, -1), x spans 32..47 and
         * z spans -16..-1, and any Y passes.
         */
        public boolean contains(BlockPos pos) {
            Objects.requireNonNull(pos, "write position");
            return pos.getX() >= minBlockX()
                    && pos.getX() <= maxBlockX()
                    && pos.getZ() >= minBlockZ()
                    && pos.getZ() <= maxBlockZ();
        }

        /**
         * Returns the same position unchanged, so callers can wrap a write target inline.
         */
        public BlockPos requireInside(BlockPos pos) {
            if (!contains(pos)) {
                throw new IllegalArgumentException(
                        "V4 materialization attempted a non-current-chunk write at " + pos);
            }
            return pos;
        }
    }
}
