/*
 * Reads a player's skill-rank snapshot for a villager trade and accepts it only while the captured
 * server state is still exactly the same. capture stores the player, trader, level, connection,
 * tick, clocks, position, open menu, trader block, catalog bundle and creative-build flag in a
 * Context. Context.read passes its current() test and a snapshot supplier to observe. observe runs
 * the test before, between and after two reads, and a per-thread Read marker rejects nested reads.
 */
package de.quavero.settlements.runtime.economy;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.quavero.settlements.runtime.reload.DtcRuntimeCatalogBundle;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;

import java.util.Objects;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.phys.Vec3;

final class TraderStageAccess {
    /**
     * Holds this thread's in-progress Read; a non-null value means an observe call is already
     * running further up the stack.
     */
    private static final ThreadLocal<Read> READING = new ThreadLocal<>();

    private TraderStageAccess() {
    }

    /**
     * Call on the server thread and read in the same tick, because current() compares the tick
     * count, game time, day time and exact position, so any tick advance makes the context stale.
     */
    static Context capture(ServerPlayer player, Villager trader, DtcRuntimeCatalogBundle bundle) {
        return new Context(player, trader, player.serverLevel(), player.connection, player.tickCount,
                player.level().getGameTime(), player.level().getDayTime(), player.position(),
                player.containerMenu, trader.blockPosition().immutable(), bundle,
                player.getAbilities().instabuild);
    }

    // Reads the snapshot twice and only accepts it if both reads agree and the context stayed current.
    static Optional<CharacterSkillRanks.Snapshot> observe(
            BooleanSupplier currentReadContext,
            Supplier<Optional<CharacterSkillRanks.Snapshot>> snapshotReader
    ) {
        Read current = READING.get();
        // The outer read is marked invalid before throwing, so even if the outer snapshot reader
        // swallows this exception, the outer requireCurrent calls still fail.
        if (current != null) {
            current.invalid = true;
            throw new IllegalStateException("Nested trader stage read");
        }
        Read read = new Read();
        READING.set(read);
        try {
            requireCurrent(currentReadContext, read);
            Optional<CharacterSkillRanks.Snapshot> before;
            Optional<CharacterSkillRanks.Snapshot> after;
            try {
                before = Objects.requireNonNull(snapshotReader.get());
                requireCurrent(currentReadContext, read);
                after = Objects.requireNonNull(snapshotReader.get());
            } catch (RuntimeException failure) {
                requireCurrent(currentReadContext, read);
                return Optional.empty();
            }
            requireCurrent(currentReadContext, read);
            return before.equals(after) ? before : Optional.empty();
        } finally {
            // Cleared on every exit path, so a later read on this thread is not taken for a nested
            // one.
            READING.remove();
        }
    }

    private static void requireCurrent(BooleanSupplier currentReadContext, Read read) {
        try {
            // invalid is tested again after the supplier, because evaluating it may start a nested
            // read that marks this one.
            if (read.invalid || !currentReadContext.getAsBoolean() || read.invalid) {
                read.invalid = true;
                throw new IllegalStateException("Trader stage context changed");
            }
        } catch (RuntimeException failure) {
            read.invalid = true;
            throw failure;
        }
    }

    record Context(ServerPlayer player, Villager trader, ServerLevel level,
            ServerGamePacketListenerImpl connection, int tick, long gameTime, long clock,
            Vec3 playerPosition, AbstractContainerMenu menu, BlockPos position,
            DtcRuntimeCatalogBundle bundle, boolean instabuild) {
        boolean current() {
            MinecraftServer server = level.getServer();
            // The same-thread test runs first, and && short-circuits, so the entity checks run
            // only on the server thread; the bundle check needs the very catalog instance captured
            // earlier.
            return server.isSameThread()
                    && player.level() == level
                    && player.connection == connection
                    && connection != null
                    && connection.player == player
                    && !player.hasDisconnected()
                    && server.getPlayerList().getPlayer(player.getUUID()) == player
                    && player.isAlive()
                    && !player.isRemoved()
                    && !player.isSpectator()
                    && player.tickCount == tick
                    && level.getGameTime() == gameTime
                    && level.getDayTime() == clock
                    && player.position().equals(playerPosition)
                    && player.containerMenu == menu
                    && player.getAbilities().instabuild == instabuild
                    && trader.level() == level
                    && trader.isAlive()
                    && !trader.isRemoved()
                    && level.getEntity(trader.getUUID()) == trader
                    && trader.blockPosition().equals(position)
                    && RuntimeCatalogContexts.get().require(level) == bundle;
        }

        Optional<CharacterSkillRanks.Snapshot> read() {
            // Creative-build players get an empty snapshot without calling the progression API;
            // the flag is also compared in current(), so toggling it during a read invalidates the
            // result.
            return observe(this::current, () -> instabuild
                    ? Optional.<CharacterSkillRanks.Snapshot>empty()
                    : CharacterProgressionApi.skillRanksSnapshot(level.getServer(), player.getUUID()));
        }
    }

    private static final class Read {
        boolean invalid;
    }
}
