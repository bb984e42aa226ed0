// Stand-in for Minecraft 1.21.1 (net.minecraft.network.protocol.game.GameProtocols): the play protocol.
package net.minecraft.network.protocol.game;

import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;

public final class GameProtocols {
    /**
     * Binding ignores the decorator; the protocol knows only its flow.
     */
    public static final ProtocolInfo.Unbound<ServerGamePacketListener, RegistryFriendlyByteBuf> SERVERBOUND_TEMPLATE =
            decorator -> () -> PacketFlow.SERVERBOUND;

    private GameProtocols() {}
}
