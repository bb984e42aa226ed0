/*
 * Defines the wire form of a sit request as a block position followed by three floats for the hit
 * point, encoded and decoded by the record's own write and read methods.
 */
package com.ixnovik.cities.leisure.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Right-click request on a block: pos + hit point. */
public record SitRequestPayload(BlockPos pos, float hitX, float hitY, float hitZ) implements CustomPacketPayload {
	public static final Type<SitRequestPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("b7_cities", "sit_request"));

	/**
	 * ofMember uses the instance write method as the encoder and the static read method as the
	 * decoder.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, SitRequestPayload> STREAM_CODEC = StreamCodec
			.ofMember(SitRequestPayload::write, SitRequestPayload::read);

	/**
	 * Reads fields in the same order that write emits them, so changing one order without the
	 * other misaligns the floats.
	 */
	private static SitRequestPayload read(RegistryFriendlyByteBuf buf) {
		return new SitRequestPayload(buf.readBlockPos(), buf.readFloat(), buf.readFloat(), buf.readFloat());
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeBlockPos(pos);
		buf.writeFloat(hitX);
		buf.writeFloat(hitY);
		buf.writeFloat(hitZ);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
