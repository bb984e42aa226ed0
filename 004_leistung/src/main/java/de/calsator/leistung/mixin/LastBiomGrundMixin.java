package de.calsator.leistung.mixin;

import de.calsator.leistung.Lastregler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Ersetzt die neu angelegte {@code MutableBlockPos} in {@code exposed*} durch eine
 * vom {@link Lastregler} bereitgestellte.
 */
@Pseudo
@Mixin(targets = "de.quavero.dtc.biomes.client.render.DtcConnectedGround", remap = false)
public abstract class LastBiomGrundMixin {

	/**
	 * Matches every method whose name begins with exposed. The handler takes no arguments, so only
	 * the no-argument MutableBlockPos constructor is replaced.
	 */
	@Redirect(method = "exposed*", at = @At(value = "NEW", target = "net/minecraft/core/BlockPos$MutableBlockPos"), require = 0)
	private static net.minecraft.core.BlockPos.MutableBlockPos b7leistung$pos() {
		return Lastregler.biomPos();
	}
}
