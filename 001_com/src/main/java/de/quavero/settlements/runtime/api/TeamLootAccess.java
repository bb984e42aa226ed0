/*
 * Builds a loot quote from the owner and the same-team players in the owner's level. capture
 * records a Frame for the owner and a personal search-method selection. quote() later adds each
 * teammate whose Frame is current, then passes TeamLootRead five things: the owner id, the ordered
 * ids, a freshness check, a batch rank lookup and the owner's personal rank. The freshness check
 * requires every frame to still be current and on the owner's captured team.
 */
package de.quavero.settlements.runtime.api;

import de.ixvenia.dtccore.api.CharacterProgressionApi;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

/**
 * Team projection boundary. A quote captures the owner and the current
 * same-team players in the owner's level, then reads their Core skill ranks
 * in one batch.
 */
final class TeamLootAccess {
    private TeamLootAccess() {
    }

    static Selection capture(ServerPlayer player) {
        return new Selection(new Frame(player, player.serverLevel()),
                SearchMethodAccess.capture(player));
    }

    record Selection(Frame owner, SearchMethodAccess.Selection personal) {
        TeamLootRead.Quote quote() {
            ArrayList<Frame> team = new ArrayList<>();
            // The owner always comes first, even if its frame is stale; in that case the teammate
            // scan is skipped and the freshness check fails.
            team.add(owner);
            if (owner.current() && owner.team != null) {
                // Iterating over a copy keeps the loop unaffected if the live player list changes.
                for (ServerPlayer candidate : List.copyOf(owner.level.getServer()
                        .getPlayerList().getPlayers())) {
                    // Teams are compared by reference against the team captured for the owner.
                    if (candidate == owner.player || candidate.level() != owner.level
                            || candidate.getTeam() != owner.team) continue;
                    Frame frame = new Frame(candidate, owner.level);
                    if (frame.current()) team.add(frame);
                }
            }
            // The ids follow the list order, so the owner's id comes first.
            List<UUID> ids = team.stream().map(entry -> entry.player.getUUID()).toList();
            return TeamLootRead.read(owner.player.getUUID(), ids,
                    () -> team.stream().allMatch(entry -> entry.current()
                            && entry.team == owner.team),
                    () -> CharacterProgressionApi.skillRanksBatchSnapshot(
                            owner.level.getServer(), ids),
                    personal::rank);
        }
    }

    /**
     * A Frame's fields are fixed at construction, and current() compares each of them with live
     * state.
     */
    private static final class Frame {
        final ServerPlayer player;
        final ServerLevel level;
        final ServerGamePacketListenerImpl connection;
        final PlayerTeam team;
        final long tick;
        final int playerTick;
        final Vec3 position;

        Frame(ServerPlayer player, ServerLevel level) {
            this.player = player;
            this.level = level;
            this.connection = player.connection;
            this.team = player.getTeam();
            // Both the level game time and the player's tickCount must match, so a frame goes
            // stale after either advances by one.
            this.tick = level.getGameTime();
            this.playerTick = player.tickCount;
            this.position = player.position();
        }

        boolean current() {
            // Position equality is exact, so any movement at all makes the frame stale.
            return level.getServer().isSameThread()
                    && player.level() == level
                    && player.connection == connection && connection != null
                    && !player.hasDisconnected()
                    && player.tickCount == playerTick && level.getGameTime() == tick
                    && player.position().equals(position)
                    && player.getTeam() == team
                    && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player
                    && player.isAlive() && !player.isRemoved()
                    && !player.isSpectator() && !player.getAbilities().instabuild;
        }
    }
}
