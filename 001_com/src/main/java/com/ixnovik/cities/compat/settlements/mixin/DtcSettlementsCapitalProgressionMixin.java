/*
 * Supplies a progression context built from the city's native progression and planned chain
 * whenever the external progression service's context(MinecraftServer) returns empty.
 */
package com.ixnovik.cities.compat.settlements.mixin;

import com.ixnovik.cities.compat.settlements.CitiesNativeTraderProvider;

import de.quavero.settlements.runtime.index.MacroPlanTraderChain;
import de.quavero.settlements.runtime.progression.BiomeProgressionCatalog;

import java.util.Optional;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(
        targets = "de.quavero.settlements.runtime.progression.TraderProgressionService",
        remap = false)
abstract class DtcSettlementsCapitalProgressionMixin {
    /**
     * Shadow of the target's private static contract check. Calls resolve to the target's own
     * method, so this body runs only if the mixin was never applied.
     */
    @Shadow(remap = false)
    private static void requireV10ProgressionContract(BiomeProgressionCatalog.Snapshot progression) {
        throw new AssertionError("Mixin shadow");
    }

    @Inject(method = "context(Lnet/minecraft/server/MinecraftServer;)Ljava/util/Optional;",
            at = @At("RETURN"), cancellable = true, require = 1, remap = false)
    private static void dtcCities$nativeProgression(
            MinecraftServer server,
            CallbackInfoReturnable<Optional<?>> result) {
        // A native context is kept as is, and no city lookup happens.
        if (result.getReturnValue().isPresent()) {
            return;
        }
        Optional<BiomeProgressionCatalog.Snapshot> progression =
                CitiesNativeTraderProvider.progression(server);
        Optional<MacroPlanTraderChain.Chain> chain =
                CitiesNativeTraderProvider.plannedChain(server);
        // Both parts are required; if either is missing, the empty result stands. Both lookups run
        // even when the progression is already empty.
        if (progression.isEmpty() || chain.isEmpty()) {
            return;
        }
        // Runs the target's own contract check on the city progression before the context is
        // built. Whatever it throws propagates out of context.
        requireV10ProgressionContract(progression.get());
        result.setReturnValue(Optional.of(
                CitiesNativeTraderProvider.nativeProgressionContext(
                        progression.get(), chain.get())));
    }
}
