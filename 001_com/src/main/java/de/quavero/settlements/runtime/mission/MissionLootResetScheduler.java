package de.quavero.settlements.runtime.mission;

import com.mojang.logging.LogUtils;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;

/**
 * Loot reset: a configured number of play days after a property was last looted,
 * its loot is reset.
 *
 * <p>A touch (closing a container on a property, or the B7LOOT touch listener) records
 * the current active tick. When a chunk of a touched property loads, the property is
 * queued and checked; the reset runs only when it is due, all its chunks are loaded
 * and no player is within {@link #NEAR} blocks.</p>
 */
@net.neoforged.fml.common.EventBusSubscriber(modid = "b7_settlements")
public final class MissionLootResetScheduler {
    /**
     * Only static members; the state lives in static fields and in the saved Data.
     */
    private MissionLootResetScheduler() {}
    /** Dimension, box (minX, minZ, maxX, maxZ), tick of the last touch and kind. */
    public record Rec(String dim, List<Integer> box, long last, String kind) {
        // kind is optional and defaults to "poi"
        static final com.mojang.serialization.Codec<Rec> CODEC =
            com.mojang.serialization.codecs.RecordCodecBuilder.create(in -> in.group(
                com.mojang.serialization.Codec.STRING.fieldOf("dim")
                    .forGetter(Rec::dim),
                com.mojang.serialization.Codec.INT.listOf()
                    .fieldOf("box").forGetter(Rec::box),
                com.mojang.serialization.Codec.LONG.fieldOf("last")
                    .forGetter(Rec::last),
                com.mojang.serialization.Codec.STRING
                    .optionalFieldOf("kind", "poi")
                    .forGetter(Rec::kind)
            ).apply(in, Rec::new));
    }
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Distance in blocks around the property within which a player blocks the reset. */
    public static final int NEAR = 40;

    /** Optional POI lookup used instead of the settlement index. */
    public static volatile java.util.function.Function<java.util.UUID,
            java.util.Optional<PoiRecord>> poiLookup;

    /**
     * Diagnostic counters: touches counts every recorded touch, the others count check outcomes.
     */
    public static volatile int resets, refusedNear, refusedChunks, touches;

    /**
     * Handlers for kinds other than "poi": a handler returns true once it has reset
     * the loot of that one property. Unregistered kinds are skipped, not reset.
     */
    private static final java.util.Map<String, java.util.function.BiFunction<ServerLevel, UUID, Boolean>>
        KINDS = new java.util.concurrent.ConcurrentHashMap<>();

    public static void registerKind(String kind,
            java.util.function.BiFunction<ServerLevel, UUID, Boolean> handler) {
        // A later registration for the same kind replaces the earlier handler.
        KINDS.put(kind, handler);
    }

    /** Optional hook that resets the loot of a POI. */
    public static volatile java.util.function.BiFunction<ServerLevel, UUID,
            MissionLootReset.LootResult> resetHook;

    /** Records a touch of the given kind for a box in the level's own dimension. */
    public static void touchArea(ServerLevel level, String kind, UUID id,
            int minX, int minZ, int maxX, int maxZ) {
        touchBox(level, kind, id, level.dimension().location().toString(),
            minX, minZ, maxX, maxZ, now(level));
    }

    /**
     * QUEUED mirrors QUEUE so a property is queued at most once; both change together under the
     * QUEUE lock.
     */
    private static final java.util.ArrayDeque<UUID> QUEUE = new java.util.ArrayDeque<>();
    private static final java.util.Set<UUID> QUEUED = new java.util.HashSet<>();

    /**
     * Neighborhood index: per dimension and chunk, the properties with a loot clock,
     * so a chunk load does not have to scan the entire record map.
     */
    private static final java.util.Map<String, java.util.Map<Long, java.util.Set<UUID>>>
        INDEX = new java.util.HashMap<>();

    /**
     * False forces ensureIndex to rebuild INDEX from the saved records on its next call.
     */
    private static boolean indexed;

    /**
     * Server tick counter for the one-check-per-20-ticks throttle in onTick.
     */
    private static int ticks;

    /** Touch on the property of a world position, if it has one. */
    public static void touched(ServerLevel level, BlockPos pos) {
        try {
            final String dim = level.dimension().location().toString();
            final java.util.Optional<PoiRecord> poi = SettlementIndexSavedData.get(
                    level.getServer()).propertyAt(dim, pos);
            if (poi.isEmpty()) return;
            touchPoi(level, poi.get());
        } catch (RuntimeException | LinkageError e) {
            LOGGER.debug("B7LOOTRESET touch at {} failed ({})", pos, e.toString());
        }
    }

    /** Records a touch of the POI's property. */
    public static void touchPoi(ServerLevel level, PoiRecord poi) {
        final BlockBox b = poi.worldBounds();
        touchBox(level, poi.poiUuid(), poi.dimension(),
            b.minX(), b.minZ(), b.maxX(), b.maxZ(), now(level));
    }

    /** Records a touch of kind "poi". */
    public static void touchBox(ServerLevel level, UUID poi, String dim,
            int minX, int minZ, int maxX, int maxZ, long ticks) {
        touchBox(level, "poi", poi, dim, minX, minZ, maxX, maxZ, ticks);
    }

    /** Stores the touch time for a box and indexes the box if it is new. */
    public static void touchBox(ServerLevel level, String kind, UUID id, String dim,
            int minX, int minZ, int maxX, int maxZ, long ticks) {
        final Rec r = new Rec(dim,
            java.util.List.of(minX, minZ, maxX, maxZ), ticks, kind);
        final Data d = Data.get(level.getServer());
        // A repeated touch replaces the record, which restarts the loot clock from this tick.
        final Rec old = d.recs.put(id.toString(), r);
        d.setDirty();
        // Runs after the put, so a rebuild here already contains the new record; indexing it again
        // below is harmless because the chunk entries are sets.
        ensureIndex(level.getServer());
        // An existing id is already indexed, so only a new id adds chunk entries.
        if (old == null) index(id, r);
        touches++;
    }

    /** Properties with a loot clock in a chunk. */
    public static java.util.Set<UUID> poisAt(String dim, int cx, int cz) {
        final java.util.Map<Long, java.util.Set<UUID>> chunks = INDEX.get(dim);
        final java.util.Set<UUID> ids = chunks == null
            ? null : chunks.get(ChunkPos.asLong(cx, cz));
        // A copy, so callers can neither change INDEX nor be affected by later index changes.
        return ids == null ? java.util.Set.of() : java.util.Set.copyOf(ids);
    }

    /**
     * Closing any container other than the player inventory counts as a touch on the
     * property at the player's position.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onClose(
            net.neoforged.neoforge.event.entity.player.PlayerContainerEvent
                .Close e) {
        if (!(e.getEntity() instanceof ServerPlayer player)) return;
        // InventoryMenu is the player's own inventory, so closing it is not a touch.
        if (e.getContainer() instanceof net.minecraft.world.inventory
                .InventoryMenu) return;
        if (!(player.level() instanceof ServerLevel level)
                || player.isSpectator()) return;
        touched(level, player.blockPosition());
    }

    /**
     * Resets the runtime state and registers the touch listener with B7LOOT, if present.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onStarted(net.neoforged.neoforge.event.server.ServerStartedEvent e) {
        // The static state outlives a server instance in the same JVM, so a new world must not see
        // the previous world's index or queue.
        INDEX.clear();
        QUEUE.clear();
        QUEUED.clear();
        indexed = false;
        final MissionLootReset.Loot loot = MissionLootReset.Loot.get();
        if (loot != null) {
            try {
                @SuppressWarnings("unchecked")
                final List<java.util.function.BiConsumer<ServerLevel, BlockPos>>
                    listeners = (List<java.util.function.BiConsumer<ServerLevel, BlockPos>>)
                        loot.touch.get(null);
                // a restarted server instance must not accumulate duplicates
                listeners.removeIf(c -> c.getClass().getName()
                    .contains("MissionLootResetScheduler"));
                listeners.add(MissionLootResetScheduler::touched);
            } catch (ReflectiveOperationException | RuntimeException e2) {
                LOGGER.info("B7LOOTRESET b7-loot touch listener not registered ({})",
                    e2.toString());
            }
        }
        LOGGER.info("B7LOOTRESET ready: {} play days after the last looting "
                + "({} active ticks per day), checked at chunk load", days(), ticksPerDay());
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void onStopped(net.neoforged.neoforge.event.server.ServerStoppedEvent e) {
        INDEX.clear();
        QUEUE.clear();
        QUEUED.clear();
        indexed = false;
    }

    /**
     * ">> 4" turns block coordinates into chunk coordinates and floors negatives: x from -1 to 17
     * covers chunks -1 to 1.
     */
    private static void index(UUID id, Rec r) {
        final java.util.Map<Long, java.util.Set<UUID>> chunks =
            INDEX.computeIfAbsent(r.dim(), k -> new java.util.HashMap<>());
        for (int cx = r.box().get(0) >> 4; cx <= r.box().get(2) >> 4; cx++)
            for (int cz = r.box().get(1) >> 4; cz <= r.box().get(3) >> 4; cz++)
                chunks.computeIfAbsent(ChunkPos.asLong(cx, cz),
                    k -> new java.util.LinkedHashSet<>()).add(id);
    }

    /** Rebuilds the chunk index from the saved records when it was invalidated. */
    private static synchronized void ensureIndex(MinecraftServer server) {
        if (indexed) return;
        // Set before the rebuild; ensureIndex is synchronized, so concurrent callers wait and then
        // skip.
        indexed = true;
        INDEX.clear();
        for (var e : Data.get(server).recs.entrySet()) {
            try {
                index(UUID.fromString(e.getKey()), e.getValue());
            } catch (IllegalArgumentException ignored) {
                // key is not a UUID
            }
        }
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void onChunkLoad(net.neoforged.neoforge.event.level.ChunkEvent.Load e) {
        if (!(e.getLevel() instanceof ServerLevel level)) return;
        // With the reset off, chunk loads queue nothing; records simply wait.
        if (days() <= 0) return;
        ensureIndex(level.getServer());
        // the queue is shared with onTick
        synchronized (QUEUE) {
            final java.util.Map<Long, java.util.Set<UUID>> chunks =
                INDEX.get(level.dimension().location().toString());
            if (chunks == null) return;
            final java.util.Set<UUID> ids = chunks.get(e.getChunk().getPos().toLong());
            if (ids == null) return;
            // QUEUED.add fails for an already queued id, so a property spanning many loading
            // chunks is queued once.
            for (UUID id : ids) if (QUEUED.add(id)) QUEUE.add(id);
        }
    }

    /** Checks one queued property every 20 ticks. */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onTick(
            net.neoforged.neoforge.event.tick.ServerTickEvent.Post e) {
        // One property per 20 ticks, about one per second at 20 ticks per second.
        if (++ticks % 20 != 0) return;
        final UUID id;
        synchronized (QUEUE) {
            // A polled property leaves the queue whatever check returns; after a refusal it is
            // only checked again when one of its chunks loads again.
            id = QUEUE.poll();
            if (id == null) return;
            QUEUED.remove(id);
        }
        try {
            check(e.getServer(), id);
        } catch (RuntimeException | LinkageError ex) {
            LOGGER.warn("B7LOOTRESET check of {} failed ({})", id, ex.toString());
        }
    }

    /** Tries to reset one property and returns the outcome. */
    public static String check(MinecraftServer server, UUID id) {
        final Data d = Data.get(server);
        final Rec r = d.recs.get(id.toString());
        if (r == null) return "no record";
        ServerLevel level = null;
        // Linear search by dimension name; without a match the record is kept.
        for (ServerLevel l : server.getAllLevels())
            if (l.dimension().location().toString().equals(r.dim())) level = l;
        if (level == null) return "no level " + r.dim();

        final int days = days();
        if (days <= 0) return "off";
        // play days are active ticks, not wall-clock days
        final long played = now(level) - r.last();
        // int times long gives long: 7 days at 72,000 ticks means 504,000 active ticks; a negative
        // elapsed time also counts as not due.
        if (played < days * ticksPerDay())
            return "not due (" + played + " of " + (days * ticksPerDay()) + " active ticks)";

        // 1) every chunk of the property must be loaded
        for (int cx = r.box().get(0) >> 4; cx <= r.box().get(2) >> 4; cx++)
            for (int cz = r.box().get(1) >> 4; cz <= r.box().get(3) >> 4; cz++)
                if (level.getChunkSource().getChunkNow(cx, cz) == null) {
                    refusedChunks++;
                    return "chunks not all loaded";
                }

        // 2) no non-spectator player within NEAR blocks of the box
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator()) continue;
            final double x = p.getX(), z = p.getZ();
            // Box coordinates are inclusive block positions, so the far edge gets +1: maxX 100
            // with NEAR 40 blocks players up to x 141.0. Height is not checked.
            if (x >= r.box().get(0) - NEAR && x <= r.box().get(2) + NEAR + 1
                    && z >= r.box().get(1) - NEAR && z <= r.box().get(3) + NEAR + 1) {
                refusedNear++;
                return "player near (" + p.getGameProfile().getName() + ")";
            }
        }

        // 3) hand over to the loot mechanic - identifiers in, result out.
        final var hook = resetHook;
        final Object done;
        if ("poi".equals(r.kind())) {
            if (hook != null) {
                done = hook.apply(level, id);
            } else {
                // without a hook, look up the POI and reset its loot directly
                final var fallbackLookup = poiLookup;
                final var found = fallbackLookup != null
                    ? fallbackLookup.apply(id)
                    : SettlementIndexSavedData.get(server).poi(id);
                // The record is kept, so a later chunk load tries again.
                if (found.isEmpty()) return "POI not registered (yet)";
                final var prepared =
                    MissionLootReset.prepareLoot(level, found.get());
                if (prepared.isEmpty()) return "prepare refused";
                done = MissionLootReset.executeLoot(level, prepared.get());
            }
        } else {
            final var handler = KINDS.get(r.kind());
            if (handler == null) return "kind " + r.kind() + " not registered (yet)";
            // Boolean.TRUE.equals counts a null result as not reset.
            if (!Boolean.TRUE.equals(handler.apply(level, id)))
                return "kind " + r.kind() + ": not put back (yet)";
            done = r.kind();
        }
        // The record is removed only after a successful reset; the next touch starts a new clock.
        d.recs.remove(id.toString());
        d.setDirty();
        // The index is invalidated instead of edited, and ensureIndex rebuilds it on its next
        // call.
        indexed = false; // rebuilt lazily from the map
        resets++;
        return "reset " + done;
    }

    /** Active ticks per play day, from B7LOOT or the system property. */
    public static long ticksPerDay() {
        final MissionLootReset.Loot loot = MissionLootReset.Loot.get();
        if (loot != null) {
            try {
                // Only reflective failures fall back to the system property; a result that is not
                // a Long throws.
                return (long) loot.ticksPerDay.invoke(null);
            } catch (ReflectiveOperationException ignored) {
                // the fallback below applies
            }
        }
        // Long.getLong uses 72,000 when the property is missing or not a number.
        return Long.getLong("b7.lootreset.dayTicks", 72_000L);
    }

    /** Current active tick count, from B7LOOT or the overworld game time. */
    public static long now(ServerLevel level) {
        final MissionLootReset.Loot loot = MissionLootReset.Loot.get();
        if (loot != null) {
            try {
                return (long) loot.now.invoke(null, level);
            } catch (ReflectiveOperationException ignored) {
                // the fallback below applies
            }
        }
        // The fallback is the overworld time for every dimension, so all dimensions share one
        // clock.
        return level.getServer().overworld().getGameTime();
    }

    /**
     * Play days after the last touch until the reset, from B7LOOT or the system property;
     * 0 or less switches the reset off.
     */
    public static int days() {
        final MissionLootReset.Loot loot = MissionLootReset.Loot.get();
        if (loot != null) {
            try {
                return (int) loot.days.invoke(null);
            } catch (ReflectiveOperationException ignored) {
                // the fallback below applies
            }
        }
        // Integer.getInteger uses 7 when the property is missing or not a number.
        return Integer.getInteger("b7.lootreset.days", 7);
    }

    // =========================================================================
    // Das SavedData
    // =========================================================================

    /** One record per property; the key is the UUID of the property. */
    public static final class Data extends Port211.CodecSavedData {
        static final com.mojang.serialization.Codec<Data> CODEC =
            com.mojang.serialization.Codec.unboundedMap(
                    com.mojang.serialization.Codec.STRING, Rec.CODEC)
                .xmap(Data::new, d -> d.recs);
        static final Port211.SavedType<Data> TYPE = new Port211.SavedType<>(
            net.minecraft.resources.ResourceLocation
                .fromNamespaceAndPath("b7_settlements", "loot_reset"),
            Data::new, CODEC);

        final java.util.Map<String, Rec> recs;

        Data() { this.recs = new java.util.HashMap<>(); }

        /**
         * The decoded map is copied into a HashMap so touchBox and check can modify it.
         */
        Data(java.util.Map<String, Rec> recs) { this.recs = new java.util.HashMap<>(recs); }

        public static Data get(MinecraftServer server) {
            return SrvPort.storage(server)
                .computeIfAbsent(TYPE.factory(), TYPE.name());
        }

        public java.util.Map<String, Rec> records() {
            // Read-only view; changes go through touchBox and check, which mark the data dirty.
            return java.util.Collections.unmodifiableMap(recs);
        }
    }
}
