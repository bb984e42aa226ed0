/*
 * In the AirPocketScanner constructor, the call to the scanner's own start() goes to
 * Lastregler.luftAbtastung instead. As a result, constructing a scanner no longer starts its
 * thread by itself.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.Lastregler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Startet den Luftblasen-Scanner nicht selbst, sondern übergibt ihn dem {@link Lastregler}.
 */
@Pseudo
@Mixin(targets = "team.creative.ambientsounds.environment.pocket.AirPocketScanner", remap = false)
public abstract class LastLuftMixin {

	@Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lteam/creative/ambientsounds/environment/pocket/AirPocketScanner;start()V"), require = 0)
	private void b7leistung$ohneNeuenThread(@Coerce Thread luftSchleuder) {
		Lastregler.luftAbtastung(luftSchleuder);
	}
}
