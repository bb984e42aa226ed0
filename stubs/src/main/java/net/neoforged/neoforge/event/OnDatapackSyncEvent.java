// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.event.OnDatapackSyncEvent): data packs are sent to one joining player, or to all (null player) after a reload.
package net.neoforged.neoforge.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.neoforged.bus.api.Event;

public class OnDatapackSyncEvent extends Event {
    private final PlayerList playerList;
    private final ServerPlayer player;

    public OnDatapackSyncEvent(PlayerList playerList, ServerPlayer player) {
        this.playerList = playerList;
        this.player = player;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** The joining player; null when every player is synced after a reload. */
    public ServerPlayer getPlayer() {
        return player;
    }
}
