// Stand-in for Minecraft 1.21.1 (net.minecraft.server.level.ServerPlayer): a player logged in to the server.
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final net.minecraft.server.network.ServerGamePacketListenerImpl connection = new net.minecraft.server.network.ServerGamePacketListenerImpl(this);

    public ServerPlayer(ServerLevel level, String name) {
        super(level, name);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    /** Chat and action-bar lines this player was sent, in order. */
    public final java.util.List<net.minecraft.network.chat.Component> received = new java.util.concurrent.CopyOnWriteArrayList<>();

    public void sendSystemMessage(net.minecraft.network.chat.Component message) {
        received.add(message);
    }

    public void displayClientMessage(net.minecraft.network.chat.Component message, boolean actionBar) {
        received.add(message);
    }
}
