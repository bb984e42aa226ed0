// Stand-in for Minecraft 1.21.1 (net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket): a press on a menu button.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundContainerButtonClickPacket(int containerId, int buttonId) implements Packet<ServerGamePacketListener> {
    @Override
    public void handle(ServerGamePacketListener handler) {
        handler.handleContainerButtonClick(this);
    }
}
