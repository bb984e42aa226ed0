package com.ixnovik.cities.b7.mixin;

import com.ixnovik.cities.b7.PoolWaterTint;

import net.minecraft.client.renderer.block.FluidStateModelSet;
import net.neoforged.neoforge.client.fluid.FluidTintSource;
import net.neoforged.neoforge.client.fluid.FluidTintSources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Tausch des Wasser-Tints gegen {@link PoolWaterTint} (POOLWASSER_GRUEN_01).
 */
@Mixin(FluidStateModelSet.class)
public abstract class PoolWaterModelMixin {

    // Der statische Initializer holt sich den Wasser-Tint; dieser Aufruf wird
    // umgeleitet und der Vanilla-Tint eingewickelt. require=0: fehlt das Ziel,
    // bleibt es beim Vanilla-Tint.
    @Redirect(
        method = "<clinit>",
        at = @At(
            value = "INVOKE",
            target = "Lnet/neoforged/neoforge/client/fluid/FluidTintSources;"
                   + "water()Lnet/neoforged/neoforge/client/fluid/FluidTintSource;"),
        require = 0, allow = 1)
    private static FluidTintSource dtcCities$poolWater() {
        // The original call still runs here, so the wrapper always holds the real vanilla source.
        // It is created once, during the static initialisation of FluidStateModelSet.
        return new PoolWaterTint(FluidTintSources.water());
    }
}
