/*
 * In Lithium's HopperHelper.updateHopperOnUpdateSuppression, the lookup of a loaded existing block
 * entity goes through Fertig.blockEntity with the same receiver and position. Whatever that
 * returns is what the hopper code receives.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.Fertig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Lässt die Block-Entity-Abfrage in {@code HopperHelper#updateHopperOnUpdateSuppression}
 * über {@link Fertig} laufen.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.lithium.common.hopper.HopperHelper", remap = false)
public abstract class LastTrichterMixin {

	/**
	 * remap = false on both the annotation and the target keeps the names as written, since they
	 * are Lithium names.
	 */
	@Redirect(method = "updateHopperOnUpdateSuppression", at = @At(value = "INVOKE",
			target = "Lnet/caffeinemc/mods/lithium/common/world/blockentity/BlockEntityGetter;lithium$getLoadedExistingBlockEntity(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/entity/BlockEntity;"),
			require = 0, remap = false)
	private static net.minecraft.world.level.block.entity.BlockEntity b7leistung$nurFertig(
			@Coerce Object chunk, net.minecraft.core.BlockPos pos) {
		// The receiver comes in as a plain Object through @Coerce, so the handler never refers to
		// the BlockEntityGetter type.
		return Fertig.blockEntity(chunk, pos);
	}
}
