/*
 * Extends registerConfigLate of GraphicsOptionsPage. LeistungSeite.beginn receives the
 * ConfigBuilder at method entry, LeistungSeite.davor sees the page before each option group is
 * added, and two string constants are swapped for the page name and translation key. Because
 * beginn runs at HEAD, it always runs before any davor call in the same invocation.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.client.LeistungSeite;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Hängt die Leistungs-Einstellungen in die Grafik-Optionsseite ein und benennt
 * diese Seite um.
 */
@Pseudo
@Mixin(targets = "de.ixvenia.dtccore.client.compat.GraphicsOptionsPage", remap = false)
public abstract class LeistungSeiteMixin {

	@Inject(method = "registerConfigLate", at = @At("HEAD"), require = 0, remap = false)
	private void b7leistung$beginn(net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder builder,
			org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
		LeistungSeite.beginn(builder);
	}

	/**
	 * Fires for every addOptionGroup call in the method, so davor may run several times for one
	 * page.
	 */
	@Redirect(method = "registerConfigLate", at = @At(value = "INVOKE",
			target = "Lnet/caffeinemc/mods/sodium/api/config/structure/OptionPageBuilder;"
			+ "addOptionGroup(Lnet/caffeinemc/mods/sodium/api/config/structure/OptionGroupBuilder;)"
			+ "Lnet/caffeinemc/mods/sodium/api/config/structure/OptionPageBuilder;", remap = false),
			require = 0, remap = false)
	private net.caffeinemc.mods.sodium.api.config.structure.OptionPageBuilder b7leistung$profilDavor(
			net.caffeinemc.mods.sodium.api.config.structure.OptionPageBuilder seite,
			net.caffeinemc.mods.sodium.api.config.structure.OptionGroupBuilder gruppe) {
		LeistungSeite.davor(seite);
		// Returns the builder that addOptionGroup produced, so chained calls in the original code
		// keep working.
		return seite.addOptionGroup(gruppe);
	}

	// Anzeigename der Seite.
	@org.spongepowered.asm.mixin.injection.ModifyConstant(method = "registerConfigLate",
			constant = @org.spongepowered.asm.mixin.injection.Constant(stringValue = "DTC"),
			require = 0, remap = false)
	private String b7leistung$name(String wert) {
		// Replaces every "DTC" literal in registerConfigLate, because no ordinal is given.
		return "Block 7";
	}

	// Übersetzungsschlüssel der Seite.
	@org.spongepowered.asm.mixin.injection.ModifyConstant(method = "registerConfigLate",
			constant = @org.spongepowered.asm.mixin.injection.Constant(stringValue = "b7_core.options.graphics.page"),
			require = 0, remap = false)
	private String b7leistung$seite(String wert) {
		// Replaces every occurrence of the original translation key in the method, in the same
		// way.
		return "b7_leistung.profil.seite";
	}
}
