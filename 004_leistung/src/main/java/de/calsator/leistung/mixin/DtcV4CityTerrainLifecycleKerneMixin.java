package de.calsator.leistung.mixin;

import de.calsator.leistung.B7Leistung;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Ersetzt die Kernzahl, mit der der Stadt-Terrain-Lebenszyklus seine Parallelität
 * bemisst, durch die für die Weltgenerierung vorgesehene Kernzahl.
 */
@Mixin(targets = "com.ixnovik.cities.city.terrain.v4.DtcV4CityTerrainLifecycle")
public abstract class DtcV4CityTerrainLifecycleKerneMixin {

	/**
	 * Also covers the static initializer and the server-start lambda. Each of these
	 * availableProcessors calls returns weltgenKerne(), and the Runtime receiver is ignored.
	 */
	@Redirect(method = {
			"planDetails",
			"<clinit>",
			"lambda$serverAboutToStart$0"
	}, at = @At(value = "INVOKE", target = "Ljava/lang/Runtime;availableProcessors()I"), require = 0)
	private static int b7leistung$kerneStatisch(Runtime r) {
		return B7Leistung.weltgenKerne();
	}
}
