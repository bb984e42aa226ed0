// Stand-in for Minecraft 1.21.1 (net.minecraft.server.players.PlayerList): the players on the server and its view distance.
package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private int viewDistance = 10;

    private final net.minecraft.world.level.storage.PlayerDataStorage playerIo;

    public PlayerList(MinecraftServer server) {
        this.server = server;
        this.playerIo = new net.minecraft.world.level.storage.PlayerDataStorage(
                () -> server.getWorldPath(net.minecraft.world.level.storage.LevelResource.PLAYER_DATA_DIR));
    }

    public MinecraftServer getServer() {
        return server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(java.util.UUID id) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(id)) {
                return player;
            }
        }
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getScoreboardName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** Logs the player in over the connection: it joins the player list and PlayerLoggedInEvent is posted. */
    public void placeNewPlayer(net.minecraft.network.Connection connection, ServerPlayer player,
            net.minecraft.server.network.CommonListenerCookie cookie) {
        players.add(player);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Logs the player out: PlayerLoggedOutEvent, then it leaves the list and its level. */
    public void remove(ServerPlayer player) {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent(player));
        players.remove(player);
        player.discard();
    }

    public int getViewDistance() {
        return viewDistance;
    }

    /** The server's view distance, passed on to every level's chunk source. */
    public void setViewDistance(int viewDistance) {
        this.viewDistance = viewDistance;
        server.getAllLevels().forEach(level -> level.getChunkSource().setViewDistance(viewDistance));
    }
}