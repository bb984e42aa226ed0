/*
 * In RouteFindingEffects.current, the ServerPlayer.onClimbable() query is answered by
 * Lastregler.klettertGeladen for the same player.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.Lastregler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Ersetzt die Kletter-Abfrage in {@code RouteFindingEffects#current} durch die des {@link Lastregler}.
 */
@Pseudo
@Mixin(targets = "de.ixvenia.pathweaver.progression.RouteFindingEffects", remap = false)
public abstract class LastPfadMixin {

	/**
	 * The handler is static to match the static method that contains the call, and its result
	 * replaces the climbing answer.
	 */
	@Redirect(method = "current", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerPlayer;onClimbable()Z"), require = 0)
	private static boolean b7leistung$klettert(net.minecraft.server.level.ServerPlayer spieler) {
		return Lastregler.klettertGeladen(spieler);
	}
}
