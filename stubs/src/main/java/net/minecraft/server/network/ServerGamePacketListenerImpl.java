// Stand-in for Minecraft 1.21.1 (net.minecraft.server.network.ServerGamePacketListenerImpl): a player's connection (no network here: packets are dropped).
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet<?> packet) {
    }
}
