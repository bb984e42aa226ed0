/*
 * Empty server-bound request that makes the server run its loot search handling for the sending
 * player. It carries no data: the unit codec writes nothing and decodes every packet to the shared
 * INSTANCE.
 */
package de.quavero.settlements.runtime.network;

import de.quavero.settlements.runtime.DtcSettlements;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record LootSearchRequestPayload() implements CustomPacketPayload {
    public static final LootSearchRequestPayload INSTANCE = new LootSearchRequestPayload();
    public static final Type<LootSearchRequestPayload> TYPE =
        new Type<>(DtcSettlements.id("loot_search_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, LootSearchRequestPayload> STREAM_CODEC =
        StreamCodec.unit(INSTANCE);

    @Override
    public Type<LootSearchRequestPayload> type() {
        return TYPE;
    }

}
