package de.calsator.leistung.mixin;

import de.calsator.leistung.B7Leistung;
import de.calsator.leistung.Pools;

import java.util.concurrent.ExecutorService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Die Kernzahl des Pruef-Pools kommt aus B7Leistung.weltgenKerne() statt aus
// Runtime.availableProcessors(); der erzeugte Pool wird bei Pools gemerkt.
// Greift ein Ziel nicht (require = 0), laeuft der Pool mit seiner alten Groesse weiter.
@Mixin(targets = "com.ixnovik.cities.natural.runtime.PhysicalNaturalCityDecisionResolver")
public abstract class PhysicalNaturalCityDecisionResolverKerneMixin {
    /**
     * Static because certifyPool is static; the handler must match.
     */
    @Redirect(method = "certifyPool",
            at = @At(value = "INVOKE",
                    target = "Ljava/lang/Runtime;availableProcessors()I"),
            require = 0)
    private static int b7leistung$kerneStatisch(final Runtime runtime) {
        // This replaces the processor count only at this call site. Other availableProcessors
        // calls are unchanged.
        return B7Leistung.weltgenKerne();
    }

    /**
     * require = 0: if certifyPool does not match, no pool is passed to Pools, and it keeps its
     * original size.
     */
    @Inject(method = "certifyPool", at = @At("RETURN"), require = 0)
    private static void b7leistung$merke(final CallbackInfoReturnable<ExecutorService> geliefert) {
        // Every return of certifyPool passes its pool to Pools as PRUEFEN.
        Pools.merke(geliefert.getReturnValue(), Pools.Art.PRUEFEN);
    }
}
