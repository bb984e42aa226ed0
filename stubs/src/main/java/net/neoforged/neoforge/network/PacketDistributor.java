// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.network.PacketDistributor): sends payloads; a player's payloads are kept on the stand-in player, nothing goes over a network.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        player.receivedPayloads.add(payload);
        player.receivedPayloads.addAll(java.util.List.of(payloads));
    }

    /** From the client; the stand-in client has no server connection. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
    }
}
