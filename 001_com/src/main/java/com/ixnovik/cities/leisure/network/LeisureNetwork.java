/*
 * Registers the client-to-server sit request under network version "leisure1" and handles it on
 * the server thread, forwarding the block and hit point to LeisureActions.activate after a reach
 * check.
 */
package com.ixnovik.cities.leisure.network;

import com.ixnovik.cities.leisure.LeisureActions;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class LeisureNetwork {
	private LeisureNetwork() {
	}

	public static void register(RegisterPayloadHandlersEvent event) {
		event.registrar("leisure1").playToServer(SitRequestPayload.TYPE, SitRequestPayload.STREAM_CODEC,
				LeisureNetwork::handle);
	}

	private static void handle(SitRequestPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (!(context.player() instanceof ServerPlayer player)) {
				return;
			}
			Vec3 hit = new Vec3(payload.hitX(), payload.hitY(), payload.hitZ());
			// Drops the request unless the player can reach the block with 1.0 extra range and the
			// hit point lies within 3 blocks (9.0 squared) of the block centre.
			if (!player.canInteractWithBlock(payload.pos(), 1.0D)
					|| hit.distanceToSqr(Vec3.atCenterOf(payload.pos())) > 9.0D) {
				return;
			}
			LeisureActions.activate(player, payload.pos(), hit);
		});
	}
}
