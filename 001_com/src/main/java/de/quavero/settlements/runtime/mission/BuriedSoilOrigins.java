/*
 * Keeps a per-thread stack of nested scopes: a reset begun for one player's mission, a placement
 * of one of its prepared template parts, that template's place call, and a single block write.
 * Only when all of these line up for the same template instance does the chunk change reported to
 * `replaced` become a soil origin in the chunk attachment. `begin` must come first, and closing
 * its Reset restores the outer one. placePart, templateEntry and templateWrite each wrap their
 * supplier and restore the previous value afterward. Nesting a reset, part, entry or write inside
 * another of its kind marks the reset invalid, so nothing is recorded. `at` reads an origin back
 * from a loaded chunk.
 */
package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.registry.RuntimeAttachments;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Exact capture point between a mission-owned structure template and the vanilla
 * one-block-change write. An origin is recorded only when the chunk reports
 * replacement by exactly the predicted soil block.
 */
public final class BuriedSoilOrigins {
    /**
     * Each ThreadLocal holds the innermost open scope of its kind. The wrappers save the outer
     * value and restore it in finally, so scopes nest like a stack.
     */
    private static final ThreadLocal<Reset> RESET = new ThreadLocal<>();
    private static final ThreadLocal<Write> WRITE = new ThreadLocal<>();
    private static final ThreadLocal<StructureTemplate> ENTRY = new ThreadLocal<>();
    private static final ThreadLocal<StructureTemplate> PLACING = new ThreadLocal<>();

    private BuriedSoilOrigins() {}

    @SuppressWarnings("resource")
    public static Reset begin(ServerPlayer player,
            TraderMissionSavedData.ActiveMission mission,
            MissionPropertyResetService.PreparedReset prepared,
            BuriedSearchSite site) {
        // A nested begin invalidates both the outer reset and the new one.
        var outer = RESET.get(); if (outer != null) outer.invalid = true;
        var reset = new Reset(player, mission, prepared, site, outer);
        reset.invalid = outer != null;
        RESET.set(reset);
        return reset;
    }

    /** Opens an entry scope only for an unambiguous placement of a prepared template part. */
    public static boolean placePart(StructureTemplate template, BooleanSupplier placement) {
        var outerEntry = ENTRY.get(); var reset = RESET.get();
        if ((outerEntry != null || PLACING.get() != null) && reset != null) reset.invalid = true;
        // An entry opens only for a current reset with no open entry or placing scope, and only
        // for a template that is one of the prepared parts (compared by identity). Otherwise ENTRY
        // is cleared, so an inner templateEntry sees nothing to bind.
        boolean open = reset != null && reset.current() && outerEntry == null && PLACING.get() == null && reset.templates.contains(template);
        if (open) ENTRY.set(template); else ENTRY.remove();
        try { return placement.getAsBoolean(); }
        finally { if (outerEntry == null) ENTRY.remove(); else ENTRY.set(outerEntry); }
    }

    /** Binds one equality-checked place(...) call to the enclosing prepared part. */
    public static boolean templateEntry(StructureTemplate template, BooleanSupplier placement) {
        // The entry is consumed here. A second templateEntry under the same part finds ENTRY empty
        // and binds nothing, because only placePart's finally restores it.
        var prepared = ENTRY.get(); ENTRY.remove();
        var outer = PLACING.get(); var reset = RESET.get();
        if (outer != null && reset != null) reset.invalid = true;
        // Binding requires the very same template instance that placePart opened, and no outer
        // placing scope.
        if (prepared == template && outer == null && reset != null && reset.current()) PLACING.set(template);
        else PLACING.remove();
        try { return placement.getAsBoolean(); }
        finally { if (outer == null) PLACING.remove(); else PLACING.set(outer); }
    }

    /** One fully equality-bound setBlock call: no wrapper, replay, or nested write may forge origin. */
    public static boolean templateWrite(StructureTemplate template, ServerLevelAccessor levels,
            BlockPos pos, BlockState state, BooleanSupplier placement) {
        var reset = RESET.get(); var outer = WRITE.get();
        // A write nested inside another write invalidates both the outer write and the reset.
        if (outer != null) { outer.invalid = true; if (reset != null) reset.invalid = true; }
        // A Write is created only when the level is the reset's own level and the placing template
        // is this prepared template. The block id must also equal the site's soil entry at pos:
        // writing minecraft:dirt where the soil map says minecraft:dirt qualifies, but the same
        // write at a position missing from the map compares against null and yields no Write.
        var write = reset == null || outer != null || !reset.current()
                || levels != reset.level || PLACING.get() != template || !reset.templates.contains(template)
                || !BuriedSoilOrigins.block(state).equals(reset.site.soil().get(pos)) ? null
                : new Write(reset, pos.immutable(), state);
        if (write == null) WRITE.remove(); else WRITE.set(write);
        try { return placement.getAsBoolean(); }
        finally { if (outer == null) WRITE.remove(); else WRITE.set(outer); }
    }

    /** Server-thread only. Drops any stale origin at the position and records soil placed by a bound template write. */
    public static void replaced(LevelChunk chunk, BlockPos pos, BlockState before, BlockState after) {
        // Ignores non-server levels and calls made off the server thread.
        if (!(chunk.getLevel() instanceof ServerLevel level) || !level.getServer().isSameThread()) return;
        // States are compared by identity, so the same state object means nothing changed.
        if (before == after) return;
        var type = RuntimeAttachments.BURIED_SOIL.get();
        // Any change at the position first drops a stored origin there. A later overwrite
        // therefore erases the origin unless this same call records a new one. The data is written
        // back only when without returns a different instance.
        if (chunk.hasData(type)) {
            var current = chunk.getData(type);
            var cleaned = current.without(pos.asLong());
            if (cleaned != current) { chunk.setData(type, cleaned); chunk.setUnsaved(true); }
        }
        // The dig scope is told of every change before the origin check.
        BuriedDigScope.replaced(level, pos, before, after);
        // Records only for an unused, valid write whose reset is still valid, on the same level
        // and position, where the new state is the exact instance passed to templateWrite.
        var placement = WRITE.get(); if (placement == null || placement.used || placement.invalid
                || placement.reset.invalid
                || placement.reset.level != level || !placement.position.equals(pos) || placement.state != after) {
            return;
        }
        // The write is marked used before the current() check, so one write leads to at most one
        // origin attempt even if the reset has stopped being current.
        placement.used = true;
        if (!placement.reset.current()) return;
        var origin = new BuriedSoilChunkData.Origin(placement.reset.mission.missionUuid(),
                placement.reset.player.getUUID(), pos.asLong(), block(after));
        chunk.setData(type, chunk.getData(type).with(origin)); chunk.setUnsaved(true);
    }

    @SuppressWarnings("resource")
    public static BuriedSoilChunkData.Origin at(ServerLevel level, BlockPos pos) {
        // getChunkNow returns only an already loaded chunk, so an unloaded chunk gives null. A
        // shift by 4 turns block coordinates into chunk coordinates, for example x = -1 into chunk
        // -1.
        var chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        var type = RuntimeAttachments.BURIED_SOIL.get();
        return chunk == null || !chunk.hasData(type) ? null : chunk.getData(type).at(pos.asLong());
    }

    /**
     * Registry key of the block as text, in the same form as the soil map's values.
     */
    static String block(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    }

    /**
     * Captures the player, level, connection and tick at begin. The reset only counts as current
     * while all of these are unchanged.
     */
    public static final class Reset implements AutoCloseable {
        final ServerPlayer player; final ServerLevel level; final TraderMissionSavedData.ActiveMission mission;
        final BuriedSearchSite site; final ServerGamePacketListenerImpl connection;
        final Set<StructureTemplate> templates = Collections.newSetFromMap(new IdentityHashMap<>());
        final Reset previous; final int tick; boolean invalid;
        Reset(ServerPlayer player, TraderMissionSavedData.ActiveMission mission,
                MissionPropertyResetService.PreparedReset prepared, BuriedSearchSite site, Reset previous) {
            this.player = player; level = player.serverLevel(); connection = player.connection; this.mission = mission;
            this.site = site; this.previous = previous; tick = player.tickCount;
            // Identity set of the prepared parts' templates. Equal but distinct template objects
            // do not match.
            for (var part : prepared.parts()) templates.add(part.template());
        }
        /**
         * Current only within the same tick and for the innermost reset. The player must still be
         * on the same level and connection, alive, connected and listed, neither a spectator nor
         * in instabuild. This exact mission object must also still be the player's active mission.
         */
        public boolean current() {
            return !invalid && RESET.get() == this && level.getServer().isSameThread() && player.level() == level
                    && player.connection == connection && player.tickCount == tick && !player.hasDisconnected()
                    && player.isAlive() && !player.isRemoved() && !player.isSpectator()
                    && !player.getAbilities().instabuild
                    && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player
                    && TraderMissionSavedData.get(level.getServer()).active(player.getUUID()) == mission;
        }
        @Override public void close() {
            if (previous == null) RESET.remove(); else RESET.set(previous);
        }
    }

    /**
     * A pending single write awaiting its chunk change. `used` and `invalid` stop it from
     * producing a second or a nested origin.
     */
    private static final class Write {
        final Reset reset; final BlockPos position; final BlockState state; boolean used; boolean invalid;
        Write(Reset reset, BlockPos position, BlockState state) {
            this.reset = reset; this.position = position; this.state = state;
        }
    }
}
