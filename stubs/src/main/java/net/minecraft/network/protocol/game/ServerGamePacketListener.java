// Stand-in for Minecraft 1.21.1 (net.minecraft.network.protocol.game.ServerGamePacketListener): the server's handler of play packets.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ServerGamePacketListener extends PacketListener {
    void handleContainerButtonClick(ServerboundContainerButtonClickPacket packet);
}
