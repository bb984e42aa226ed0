/*
 * Lets the city supply a planned trader chain whenever the external runtime's static chain
 * resolution comes back empty, by injecting at every return of resolve(MinecraftServer).
 */
package com.ixnovik.cities.compat.settlements.mixin;

import com.ixnovik.cities.compat.settlements.CitiesNativeTraderProvider;

import de.quavero.settlements.runtime.index.MacroPlanTraderChain;

import java.util.Optional;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "de.quavero.settlements.runtime.index.MacroPlanTraderChain", remap = false)
abstract class DtcSettlementsCapitalChainMixin {
    @Inject(method = "resolve(Lnet/minecraft/server/MinecraftServer;)Ljava/util/Optional;",
            at = @At("RETURN"), cancellable = true, require = 1, remap = false)
    private static void dtcCities$plannedProvider(
            MinecraftServer server,
            CallbackInfoReturnable<Optional<MacroPlanTraderChain.Chain>> result) {
        // A present native chain always wins. The replacement is whatever plannedChain returns,
        // which may itself be empty.
        if (result.getReturnValue().isEmpty()) {
            result.setReturnValue(CitiesNativeTraderProvider.plannedChain(server));
        }
    }
}
