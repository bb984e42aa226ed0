// Stand-in for Minecraft 1.21.1 (net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket): a title packet to a client (no network here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) implements Packet<ClientGamePacketListener> {
}
