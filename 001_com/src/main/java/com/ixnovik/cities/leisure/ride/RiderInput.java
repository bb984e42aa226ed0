package com.ixnovik.cities.leisure.ride;

import de.calsator.world.port211.Input;

import java.util.function.Function;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Reads a rider's movement controls: on the server from a player's last client input, on the
 * client through {@link #clientInput}; any other rider gets no input.
 */
public final class RiderInput {
	/**
	 * Set by the client side to read a local rider's movement input; a null result means no
	 * input.
	 */
	public static volatile Function<Entity, Input> clientInput = entity -> null;

	private RiderInput() {
	}

	public static Input of(Entity entity) {
		// Server players use their last sent client input.
		if (entity instanceof ServerPlayer player) {
			return Input.lastClientInput(player);
		}
		// Client-side riders go through the hook; a null result becomes Input.EMPTY.
		if (entity != null && entity.level().isClientSide()) {
			Input input = clientInput.apply(entity);
			return input != null ? input : Input.EMPTY;
		}
		return Input.EMPTY;
	}

	/**
	 * Keeps a player who is still holding shift from boarding from sneaking off the ride until
	 * they let go. Returns the new armed state.
	 */
	public static boolean guardSneak(Entity rider, boolean armed) {
		// Once armed a rider stays armed, and non-players are always armed.
		if (armed || !(rider instanceof ServerPlayer player)) {
			return true;
		}
		if (!Input.lastClientInput(player).shift()) {
			return true;
		}
		// Shift still held from boarding: the sneak flag is cleared and the rider stays unarmed.
		player.setShiftKeyDown(false);
		return false;
	}
}
