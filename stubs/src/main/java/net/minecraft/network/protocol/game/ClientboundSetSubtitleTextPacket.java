// Stand-in for Minecraft 1.21.1 (net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket): a title packet to a client (no network here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetSubtitleTextPacket(net.minecraft.network.chat.Component text) implements Packet<ClientGamePacketListener> {
}
