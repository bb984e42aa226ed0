/*
 * Reads a player's search-method skill rank, returning 0 whenever there is any doubt. A Selection
 * records the player, level, connection and tick count at capture time. Later, rank() checks on
 * the server thread that this state still holds, and only then asks the progression API for a rank
 * snapshot. read() takes the snapshot twice, checks freshness before and after each read, and
 * accepts it only when both reads are equal. A thread-local marker turns any nested call into 0
 * and also makes the outer read return 0.
 */
package de.quavero.settlements.runtime.api;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * Freshness-checked Search Method rank reads. Lookup failure and reentrancy
 * fail closed as rank 0.
 */
final class SearchMethodAccess {
    /**
     * Holds one Read per thread while read() runs; a non-null value means a read is already in
     * progress on this thread.
     */
    private static final ThreadLocal<Read> READING = new ThreadLocal<>();

    private SearchMethodAccess() {
    }

    static Selection capture(ServerPlayer player) {
        // The Selection stays usable only while this state is unchanged; once the player's
        // tickCount advances, rank() returns 0.
        return new Selection(player, player.serverLevel(), player.connection, player.tickCount);
    }

    record Selection(ServerPlayer player,
                     ServerLevel level,
                     ServerGamePacketListenerImpl connection,
                     int tick) {
        int rank() {
            var server = level.getServer();
            // Besides identity and tick, the check rejects spectators, players with instabuild
            // abilities, and players who are no longer the registered instance for their UUID.
            return read(() -> server.isSameThread()
                            && player.level() == level && player.connection == connection
                            && player.tickCount == tick
                            && server.getPlayerList().getPlayer(player.getUUID()) == player
                            && player.isAlive() && !player.isRemoved()
                            && !player.hasDisconnected() && !player.isSpectator()
                            && !player.getAbilities().instabuild,
                    () -> CharacterProgressionApi.skillRanksSnapshot(
                            server, player.getUUID()));
        }
    }

    static int read(BooleanSupplier fresh, Supplier<Optional<CharacterSkillRanks.Snapshot>> ranks) {
        Read current = READING.get();
        if (current != null) {
            // A nested call, such as the ranks supplier calling read() again, returns 0 and marks
            // the outer read invalid so it returns 0 too.
            current.invalid = true;
            return 0;
        }
        Read reading = new Read();
        READING.set(reading);
        try {
            if (!fresh.getAsBoolean()) return 0;
            Optional<CharacterSkillRanks.Snapshot> first = ranks.get();
            if (reading.invalid || !fresh.getAsBoolean()) return 0;
            Optional<CharacterSkillRanks.Snapshot> second = ranks.get();
            // Equal snapshots with freshness checked on both sides mean nothing changed mid-read;
            // two empty results give 0 through orElse.
            if (reading.invalid || !fresh.getAsBoolean() || !first.equals(second)) return 0;
            return first.map(snapshot -> snapshot.rank(
                    CharacterSkillRanks.Role.SEARCH_METHOD)).orElse(0);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            // Removing the marker in finally keeps a later call on this thread from being taken as
            // reentrant, even after an exception.
            READING.remove();
        }
    }

    private static final class Read {
        boolean invalid;
    }
}
