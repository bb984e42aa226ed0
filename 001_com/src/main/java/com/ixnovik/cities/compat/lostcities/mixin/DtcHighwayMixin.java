package com.ixnovik.cities.compat.lostcities.mixin;

import com.ixnovik.cities.compat.lostcities.LostCitiesImcBridge;

import mcjty.lostcities.config.LostCityProfile;
import mcjty.lostcities.varia.ChunkCoord;
import mcjty.lostcities.worldgen.IDimensionInfo;
import mcjty.lostcities.worldgen.highway.HighwayInfo;
import mcjty.lostcities.worldgen.lost.Highway;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps native highways out of chunks whose DTC decision excludes them; every other chunk gets
 * Lost Cities' own answer. Remap is off because Lost Cities is not in the game's mappings.
 */
@Mixin(value = Highway.class, remap = false)
abstract class DtcHighwayMixin {
    @Inject(method = "getHighwayInfo(Lmcjty/lostcities/varia/ChunkCoord;Lmcjty/lostcities/worldgen/IDimensionInfo;Lmcjty/lostcities/config/LostCityProfile;)Lmcjty/lostcities/worldgen/highway/HighwayInfo;",
            at = @At("HEAD"),
            cancellable = true,
            require = 1,
            allow = 1,
            remap = false)
    private static void dtcCities$excludeNativeHighway(
            ChunkCoord coord,
            IDimensionInfo provider,
            LostCityProfile profile,
            CallbackInfoReturnable<HighwayInfo> cir) {
        if (LostCitiesImcBridge.excludesNativeHighway(coord, provider, profile)) {
            cir.setReturnValue(HighwayInfo.NONE);
        }
    }
}
