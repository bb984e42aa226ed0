/*
 * Two independent hooks on prefetchExecutor: one replaces the processor count the method reads,
 * the other passes the pool the method returns to Pools under the ABTASTEN kind. With require = 0,
 * either hook may fail to attach without breaking the load.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.B7Leistung;
import de.calsator.leistung.Pools;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Spiegel zu PhysicalNaturalCityDecisionResolverKerneMixin, diesmal fuer den
// Abtast-Pool der Probe: die Kernzahl kommt aus B7Leistung.weltgenKerne(), und der
// erzeugte Pool wird bei Pools gemerkt.
@Mixin(targets = "com.ixnovik.cities.natural.runtime.MinecraftNaturalBiomeProbe")
public abstract class MinecraftNaturalBiomeProbeKerneMixin {
    /**
     * Only the availableProcessors call inside prefetchExecutor is replaced, and the Runtime
     * argument is ignored.
     */
    @Redirect(method = "prefetchExecutor",
            at = @At(value = "INVOKE", target = "Ljava/lang/Runtime;availableProcessors()I"),
            require = 0)
    private int b7leistung$kerne(final Runtime runtime) {
        return B7Leistung.weltgenKerne();
    }

    @Inject(method = "prefetchExecutor", at = @At("RETURN"), require = 0)
    private void b7leistung$merke(final CallbackInfoReturnable<ThreadPoolExecutor> geliefert) {
        // Runs on every return of prefetchExecutor, so the pool is recorded even when the redirect
        // above found no target.
        Pools.merke((ExecutorService) geliefert.getReturnValue(), Pools.Art.ABTASTEN);
    }
}
