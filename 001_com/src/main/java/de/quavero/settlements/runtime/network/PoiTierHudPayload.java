/*
 * Server-to-client payload carrying one POI tier for the HUD, encoded as a single VarInt.
 */
package de.quavero.settlements.runtime.network;

import de.quavero.settlements.runtime.DtcSettlements;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record PoiTierHudPayload(int tier) implements CustomPacketPayload {
    public static final Type<PoiTierHudPayload> TYPE =
        new Type<>(DtcSettlements.id("poi_tier_hud"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PoiTierHudPayload> STREAM_CODEC =
        StreamCodec.ofMember(PoiTierHudPayload::write, PoiTierHudPayload::read);

    /**
     * Reading also goes through this constructor. A received tier outside 1 to 6, such as 0 or 7,
     * therefore throws while decoding instead of reaching the handler.
     */
    public PoiTierHudPayload {
        if (tier < 1 || tier > 6) {
            throw new IllegalArgumentException("POI HUD tier must be between 1 and 6");
        }
    }

    private static PoiTierHudPayload read(RegistryFriendlyByteBuf buffer) {
        return new PoiTierHudPayload(buffer.readVarInt());
    }

    /**
     * This must stay the mirror of read: one VarInt and nothing more.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(tier);
    }

    @Override
    public Type<PoiTierHudPayload> type() {
        return TYPE;
    }

}
