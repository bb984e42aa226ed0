/*
 * Lets terraced placement decide whether the natural city mask places a feature, and forces
 * placement where a write scope permits a terrain transition or a halo; otherwise the mask's own
 * test runs unchanged.
 */
package com.ixnovik.cities.compat.lostcities.mixin;

import com.ixnovik.cities.compat.lostcities.DtcConfiguredFeatureWriteScope;
import com.ixnovik.cities.compat.lostcities.DtcTerracedNativePlacement;
import com.ixnovik.cities.natural.materialization.NaturalCityMaskPlacement;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.PlacementContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = NaturalCityMaskPlacement.class, remap = false)
abstract class DtcNaturalCityMaskPlacementMixin {
    @Inject(method = "shouldPlace(Lnet/minecraft/world/level/levelgen/placement/PlacementContext;Lnet/minecraft/util/RandomSource;Lnet/minecraft/core/BlockPos;)Z",
            at = @At("HEAD"),
            cancellable = true,
            require = 1,
            expect = 1,
            allow = 1,
            remap = false)
    private void dtcCities$terracedNativePlacement(
            PlacementContext context,
            RandomSource random,
            BlockPos pos,
            CallbackInfoReturnable<Boolean> cir) {
        // An observed answer, true or false, wins over everything else and is returned without
        // running the original test.
        Optional<Boolean> terraced =
                DtcTerracedNativePlacement.observe(context, pos);
        if (terraced.isPresent()) {
            cir.setReturnValue(terraced.orElseThrow());
            return;
        }
        // Checked in order and short-circuited: any one permit forces true, while all three
        // refusing leaves the call uncancelled so shouldPlace decides as usual.
        if (DtcConfiguredFeatureWriteScope.permitsTerrainTransition(
                        context, pos)
                || DtcConfiguredFeatureWriteScope.permitsProceduralHalo(
                        context, pos)
                || DtcConfiguredFeatureWriteScope.permitsExteriorHalo(
                        context, pos)) {
            cir.setReturnValue(true);
        }
    }
}
