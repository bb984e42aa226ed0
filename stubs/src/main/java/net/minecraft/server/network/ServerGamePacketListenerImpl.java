// Stand-in for Minecraft 1.21.1 (net.minecraft.server.network.ServerGamePacketListenerImpl): a player's connection (no network here: packets are dropped).
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl implements net.minecraft.network.protocol.game.ServerGamePacketListener {
    public final ServerPlayer player;
    private net.minecraft.network.Connection connection;
    private net.neoforged.neoforge.network.connection.ConnectionType connectionType =
            net.neoforged.neoforge.network.connection.ConnectionType.OTHER;

    /** The play listener of a logged-in connection; it becomes the player's connection. */
    public ServerGamePacketListenerImpl(net.minecraft.server.MinecraftServer server, net.minecraft.network.Connection connection,
            ServerPlayer player, CommonListenerCookie cookie) {
        this(player);
        this.connection = connection;
        this.connectionType = cookie.connectionType();
        player.connection = this;
    }

    public net.minecraft.network.Connection getConnection() {
        return connection;
    }

    public net.neoforged.neoforge.network.connection.ConnectionType getConnectionType() {
        return connectionType;
    }

    /** A menu button press counts only for the open menu, and only while the player may still use it. */
    @Override
    public void handleContainerButtonClick(net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket packet) {
        var menu = player.containerMenu;
        if (menu.containerId != packet.containerId() || player.isSpectator() || !menu.stillValid(player)) {
            return;
        }
        if (menu.clickMenuButton(player, packet.buttonId())) {
            menu.broadcastChanges();
        }
    }

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet<?> packet) {
    }
}
