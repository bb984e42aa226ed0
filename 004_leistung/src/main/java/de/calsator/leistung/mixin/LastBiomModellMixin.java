/*
 * In DtcBiomeAwareBlockStateModel, each no-argument new MutableBlockPos in the baseSideExposed*
 * and groundVisualBiome* methods is replaced by the object returned from Lastregler.biomPos. The
 * calling code then uses that object where it would have used its own fresh instance.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.Lastregler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Ersetzt die neu angelegten {@code MutableBlockPos} in {@code baseSideExposed*} und
 * {@code groundVisualBiome*} durch vom {@link Lastregler} bereitgestellte.
 */
@Pseudo
@Mixin(targets = "de.quavero.dtc.biomes.client.render.DtcBiomeAwareBlockStateModel", remap = false)
public abstract class LastBiomModellMixin {

	/**
	 * The trailing wildcard matches every method whose name starts with baseSideExposed, whatever
	 * its overload.
	 */
	@Redirect(method = "baseSideExposed*", at = @At(value = "NEW", target = "net/minecraft/core/BlockPos$MutableBlockPos"), require = 0)
	private static net.minecraft.core.BlockPos.MutableBlockPos b7leistung$pos() {
		return Lastregler.biomPos();
	}

	@Redirect(method = "groundVisualBiome*", at = @At(value = "NEW", target = "net/minecraft/core/BlockPos$MutableBlockPos"), require = 0)
	private static net.minecraft.core.BlockPos.MutableBlockPos b7leistung$pos2() {
		return Lastregler.biomPos();
	}
}
