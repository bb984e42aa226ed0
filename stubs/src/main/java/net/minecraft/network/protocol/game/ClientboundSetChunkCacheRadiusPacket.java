// Stand-in for Minecraft 1.21.1 (net.minecraft.network.protocol.game.ClientboundSetChunkCacheRadiusPacket): tells a client its chunk radius.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetChunkCacheRadiusPacket(int radius) implements Packet<ClientGamePacketListener> {
}
