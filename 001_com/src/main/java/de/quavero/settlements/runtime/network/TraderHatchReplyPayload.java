/*
 * Carries a dimension id, a block position and a trader name component as a custom network
 * payload. STREAM_CODEC serialises it by calling write and deserialises it by calling read. The
 * compact constructor rejects null fields, stores an immutable position and a copy of the name.
 * The traderName accessor returns a further copy, so neither the sender's component nor a caller
 * can change the stored one.
 */
package de.quavero.settlements.runtime.network;

import de.quavero.settlements.runtime.DtcSettlements;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record TraderHatchReplyPayload(
        ResourceLocation dimension,
        BlockPos hatchPos,
        Component traderName
) implements CustomPacketPayload {
    public static final Type<TraderHatchReplyPayload> TYPE = new Type<>(DtcSettlements.id("trader_hatch_reply"));
    public static final StreamCodec<RegistryFriendlyByteBuf, TraderHatchReplyPayload> STREAM_CODEC = StreamCodec.ofMember(
            TraderHatchReplyPayload::write,
            TraderHatchReplyPayload::read
    );

    public TraderHatchReplyPayload {
        dimension = Objects.requireNonNull(dimension, "dimension");
        hatchPos = Objects.requireNonNull(hatchPos, "hatchPos").immutable();
        // Copying the name here keeps a later change to the caller's mutable component from
        // altering this payload.
        MutableComponent component = Objects.requireNonNull(traderName, "traderName").copy();
        traderName = component;
    }

    @Override
    public Component traderName() {
        return traderName.copy();
    }

    private static TraderHatchReplyPayload read(RegistryFriendlyByteBuf buffer) {
        return new TraderHatchReplyPayload(
                buffer.readResourceLocation(),
                buffer.readBlockPos(),
                ComponentSerialization.STREAM_CODEC.decode(buffer)
        );
    }

    /**
     * The field order here must match read exactly: dimension, position, then name; swapping any
     * two would desynchronise the buffer for every following field.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeResourceLocation(dimension);
        buffer.writeBlockPos(hatchPos);
        ComponentSerialization.STREAM_CODEC.encode(buffer, traderName);
    }

    @Override
    public Type<TraderHatchReplyPayload> type() {
        return TYPE;
    }
}
