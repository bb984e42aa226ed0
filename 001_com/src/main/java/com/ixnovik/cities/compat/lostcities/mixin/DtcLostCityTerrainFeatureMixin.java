/*
 * When the bridge reports that the chunk excludes native street foliage, this cancels Lost Cities'
 * random vegetation pass for a building before it runs. In every other case the original method
 * runs unchanged.
 */
package com.ixnovik.cities.compat.lostcities.mixin;

import com.ixnovik.cities.compat.lostcities.LostCitiesImcBridge;

import mcjty.lostcities.worldgen.ChunkDriver;
import mcjty.lostcities.worldgen.LostCityTerrainFeature;
import mcjty.lostcities.worldgen.lost.BuildingInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips Lost Cities street foliage in chunks whose DTC decision excludes it. Remap is off because
 * Lost Cities is not in the game's mappings.
 */
@Mixin(value = LostCityTerrainFeature.class, remap = false)
abstract class DtcLostCityTerrainFeatureMixin {
    /**
     * Binds to the target's own getDriver, so the injector can hand the chunk driver to the
     * bridge.
     */
    @Shadow(remap = false)
    public abstract ChunkDriver getDriver();

    /**
     * With require and allow both set to 1, exactly one HEAD injection must apply, or mixin
     * application fails.
     */
    @Inject(method = "generateRandomVegetation(Lmcjty/lostcities/worldgen/lost/BuildingInfo;I)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 1,
            allow = 1,
            remap = false)
    private void dtcCities$excludeNativeStreetFoliage(BuildingInfo info, int height, CallbackInfo ci) {
        // The double cast is needed because the mixin class is not statically a
        // LostCityTerrainFeature.
        if (LostCitiesImcBridge.excludesNativeStreetFoliage(
                (LostCityTerrainFeature) (Object) this, getDriver(), info)) {
            // Cancelling at HEAD skips the whole original method body.
            ci.cancel();
        }
    }
}
