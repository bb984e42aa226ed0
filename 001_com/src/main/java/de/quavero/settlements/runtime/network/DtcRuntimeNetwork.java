/*
 * Registers the mod's custom payloads with NeoForge. Two are client-to-server requests, a loot
 * search and a trader purchase, whose handlers act on the sending server player. Three are
 * server-to-client payloads, and all three are handed to Port211::handleClient.
 */
package de.quavero.settlements.runtime.network;

import de.calsator.world.port211.Port211;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.economy.TraderMenu;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class DtcRuntimeNetwork {
    private DtcRuntimeNetwork() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // The string is the version under which the registrar registers these payloads.
        PayloadRegistrar registrar = event.registrar("6");
        registrar.playToServer(
            LootSearchRequestPayload.TYPE,
            LootSearchRequestPayload.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) {
                    DtcSettlements.handleLootSearchRequest(player);
                }
            })
        );
        registrar.playToServer(
            TraderBuyPayload.TYPE,
            TraderBuyPayload.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> {
                // A purchase proceeds only when the sender's open container is a TraderMenu.
                // Otherwise the packet is dropped without a reply.
                if (context.player() instanceof ServerPlayer player
                    && player.containerMenu instanceof TraderMenu menu) {
                    menu.buy(player, payload.containerId(), payload.tier(), payload.offerIndex(), payload.quantity());
                }
            })
        );
        registrar.playToClient(
            RadarSnapshotPayload.TYPE,
            RadarSnapshotPayload.STREAM_CODEC,
            Port211::handleClient
        );
        registrar.playToClient(
            PoiTierHudPayload.TYPE,
            PoiTierHudPayload.STREAM_CODEC,
            Port211::handleClient
        );
        registrar.playToClient(
            TraderHatchReplyPayload.TYPE,
            TraderHatchReplyPayload.STREAM_CODEC,
            Port211::handleClient
        );
    }
}
