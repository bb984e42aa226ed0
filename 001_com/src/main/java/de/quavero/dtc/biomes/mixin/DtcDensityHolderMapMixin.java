/*
 * Memoizes mapAll on density holder functions through DtcDensityMapMemo, keyed by visitor and
 * holder. At method entry it asks for an earlier result and, if one exists, returns it and skips
 * the mapping. On a normal return it records the result for later calls with the same visitor.
 */
package de.quavero.dtc.biomes.mixin;

import de.quavero.dtc.biomes.worldgen.DtcDensityMapMemo;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DensityFunctions.HolderHolder.class)
public abstract class DtcDensityHolderMapMixin {
    @Inject(method = "mapAll", at = @At("HEAD"), cancellable = true)
    private void dtcBiomes$reuseMappedHolder(DensityFunction.Visitor visitor, CallbackInfoReturnable<DensityFunction> returnable) {
        // Null means nothing is remembered for this pair, so the original mapping runs.
        DensityFunction mapped = DtcDensityMapMemo.mappedHolder(visitor, this);
        if (mapped != null) returnable.setReturnValue(mapped);
    }

    @Inject(method = "mapAll", at = @At("RETURN"))
    private void dtcBiomes$rememberMappedHolder(DensityFunction.Visitor visitor, CallbackInfoReturnable<DensityFunction> returnable) {
        DtcDensityMapMemo.rememberHolder(visitor, this, returnable.getReturnValue());
    }
}
