package com.ixnovik.cities.compat.lostcities.mixin;

import com.ixnovik.cities.compat.lostcities.DtcNativePaletteLeaseAccess;
import com.ixnovik.cities.compat.lostcities.DtcNativeReferencePaletteLease;
import com.ixnovik.cities.compat.lostcities.DtcNativeStylePaletteResolver;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import mcjty.lostcities.worldgen.lost.cityassets.Building;
import mcjty.lostcities.worldgen.lost.cityassets.Palette;

import net.minecraft.world.level.CommonLevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Gives each native Building the palette lease that resolved it, and routes its local-palette getter
 * through that lease. Remap is off because Lost Cities is not in the game's mappings.
 */
@Mixin(value = Building.class, remap = false)
abstract class DtcBuildingPaletteLeaseMixin implements DtcNativePaletteLeaseAccess {
    @Unique
    private volatile DtcNativeReferencePaletteLease dtcCities$paletteLease;

    @Override
    public synchronized void dtcCities$bindPaletteLease(DtcNativeReferencePaletteLease lease) {
        DtcNativeReferencePaletteLease.validateAttachment(this, dtcCities$paletteLease, lease);
        dtcCities$paletteLease = lease;
    }

    @Override
    public DtcNativeReferencePaletteLease dtcCities$paletteLease() {
        return dtcCities$paletteLease;
    }

    @WrapMethod(method = "getLocalPalette(Lnet/minecraft/world/level/CommonLevelAccessor;)Lmcjty/lostcities/worldgen/lost/cityassets/Palette;",
            remap = false)
    private Palette dtcCities$leasedLocalPalette(CommonLevelAccessor level, Operation<Palette> original) {
        // The style guard runs first: a private style resolution never reads asset palettes.
        DtcNativeStylePaletteResolver.requireNoAssetGetter(level);
        return DtcNativeReferencePaletteLease.getter(this, level, original);
    }
}
