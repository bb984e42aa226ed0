/*
 * Keeps at most one trader hatch reply on the client and drops it once it no longer applies.
 * handle stores a payload in the single LIVE instance only if the player is in its dimension
 * within 16 blocks of the hatch centre. current, also run each tick through tick, clears it when
 * the level object changes, the dimension differs, the player is gone, 5 seconds have passed or
 * the player moved out of range.
 */
package de.quavero.settlements.runtime.client;

import de.quavero.settlements.runtime.network.TraderHatchReplyPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ClientTraderHatchReplyState {
    static final long DURATION_NANOS = 5_000_000_000L;
    static final double MAX_DISTANCE_SQUARED = 16.0D * 16.0D;

    private static final ClientTraderHatchReplyState LIVE = new ClientTraderHatchReplyState();
    private Entry active;

    public static void handle(TraderHatchReplyPayload payload, IPayloadContext context) {
        var minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        LIVE.accept(minecraft.level, minecraft.level.dimension().location(), minecraft.player.position(), payload, System.nanoTime());
    }

    public static void reset() {
        LIVE.clear();
    }

    public static void tick() {
        current();
    }

    static Entry current() {
        var minecraft = Minecraft.getInstance();
        return LIVE.current(minecraft.level, minecraft.level == null ? null : minecraft.level.dimension().location(), minecraft.player == null ? null : minecraft.player.position(), System.nanoTime());
    }

    boolean accept(Object world, ResourceLocation dimension, Vec3 playerPosition, TraderHatchReplyPayload payload, long nowNanos) {
        if (world == null || playerPosition == null || !payload.dimension().equals(dimension) || !inRange(playerPosition, Vec3.atCenterOf(payload.hatchPos()))) {
            return false;
        }
        // A newly accepted reply replaces any earlier one.
        active = new Entry(world, payload, nowNanos);
        return true;
    }

    Entry current(Object world, ResourceLocation dimension, Vec3 playerPosition, long nowNanos) {
        if (active == null) {
            return null;
        }
        var elapsed = nowNanos - active.startedNanos;
        // The level is compared by identity, so a new level object clears the entry even for the
        // same dimension; a null level gives a null dimension, which also clears it.
        if (world != active.world || !active.payload.dimension().equals(dimension) || playerPosition == null || elapsed < 0L || elapsed >= DURATION_NANOS || !inRange(playerPosition, Vec3.atCenterOf(active.payload.hatchPos()))) {
            clear();
        }
        return active;
    }

    void clear() {
        active = null;
    }

    static boolean inRange(Vec3 from, Vec3 to) {
        var distance = from.distanceToSqr(to);
        // Compares squared distances: a player 10 blocks off on two axes is at 200, within the 256
        // limit; NaN or infinite distances count as out of range.
        return Double.isFinite(distance) && distance <= MAX_DISTANCE_SQUARED;
    }

    static final class Entry {
        final Object world;
        final TraderHatchReplyPayload payload;
        final long startedNanos;

        Entry(Object world, TraderHatchReplyPayload payload, long startedNanos) {
            this.world = world;
            this.payload = payload;
            this.startedNanos = startedNanos;
        }
    }
}
