/*
 * Client-to-server purchase request holding the open container's id, a tier, an offer index and a
 * quantity, each written as a VarInt. The record does no checking of its own, so the values reach
 * TraderMenu.buy on the server exactly as sent.
 */
package de.quavero.settlements.runtime.network;

import de.quavero.settlements.runtime.DtcSettlements;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record TraderBuyPayload(int containerId, int tier, int offerIndex, int quantity) implements CustomPacketPayload {
    public static final Type<TraderBuyPayload> TYPE =
        new Type<>(DtcSettlements.id("trader_buy"));
    public static final StreamCodec<RegistryFriendlyByteBuf, TraderBuyPayload> STREAM_CODEC =
        StreamCodec.ofMember(TraderBuyPayload::write, TraderBuyPayload::read);

    /**
     * Reads the four VarInts in the order write emits them. Swapping any two would hand the server
     * mismatched values.
     */
    private static TraderBuyPayload read(RegistryFriendlyByteBuf buffer) {
        return new TraderBuyPayload(
            buffer.readVarInt(),
            buffer.readVarInt(),
            buffer.readVarInt(),
            buffer.readVarInt()
        );
    }

    /**
     * Encodes the client command for the server.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(containerId);
        buffer.writeVarInt(tier);
        buffer.writeVarInt(offerIndex);
        buffer.writeVarInt(quantity);
    }

    @Override
    public Type<TraderBuyPayload> type() {
        return TYPE;
    }

}
