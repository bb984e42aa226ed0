/*
 * Makes mapAll on marker density functions return the marker itself, unchanged by the visitor,
 * whenever DtcDensityMapMemo reports it as owned. Markers that are not owned are mapped by the
 * original code.
 */
package de.quavero.dtc.biomes.mixin;

import de.quavero.dtc.biomes.worldgen.DtcDensityMapMemo;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DensityFunctions.MarkerOrMarked.class)
public interface DtcDensityMarkerMapMixin {
    @Inject(method = "mapAll", at = @At("HEAD"), cancellable = true)
    private void dtcBiomes$ownedMarkerMapsToItself(DensityFunction.Visitor visitor, CallbackInfoReturnable<DensityFunction> returnable) {
        if (DtcDensityMapMemo.ownedMarker(this)) returnable.setReturnValue((DensityFunction) this);
    }
}
