/*
 * Speeds up fillArray for two-argument density functions whose type is ADD: the target is filled
 * with the first argument, and the second is added in place. The type is read reflectively through
 * a cached MethodHandle. The first failure turns the check off for good, after which every node
 * uses the original fillArray.
 */
package de.calsator.leistung.mixin.gen;

import de.calsator.leistung.Puffer;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Fuer Ap2-Knoten vom Typ ADD: argument1 fuellt das Ziel direkt, argument2 einen
// geliehenen Puffer, der anschliessend aufaddiert wird. Andere Typen und ein
// nicht lesbares "type"-Feld bleiben beim Original.
@Mixin(targets = "net.minecraft.world.level.levelgen.DensityFunctions$Ap2")
public abstract class Ap2AdditionMixin {
    @Shadow
    @Final
    private DensityFunction argument1;

    @Shadow
    @Final
    private DensityFunction argument2;

    // Getter fuer das private Feld "type", einmal aufgeloest.
    @Unique
    private static volatile MethodHandle b7leistung$art;

    /**
     * Set on any failure while resolving or reading the type; because it is static, it turns off
     * the shortcut for all instances.
     */
    @Unique
    private static volatile boolean b7leistung$kaputt;

    @Unique
    private boolean b7leistung$istAddition() {
        if (b7leistung$kaputt) {
            return false;
        }
        try {
            MethodHandle art = b7leistung$art;
            if (art == null) {
                final Class<?> schalter = Class.forName(
                        "net.minecraft.world.level.levelgen.DensityFunctions$TwoArgumentSimpleFunction$Type",
                        false, this.getClass().getClassLoader());
                // asType to (Object)Object lets invokeExact below be called with plain Object
                // casts, whatever the real field type is.
                art = MethodHandles.lookup()
                        .findGetter(this.getClass(), "type", schalter)
                        .asType(MethodType.methodType(Object.class, Object.class));
                b7leistung$art = art;
            }
            final Object wert = (Object) art.invokeExact((Object) this);
            // Both the ordinal and the name must match, so a reordered enum whose first constant
            // is not ADD is not treated as addition.
            return ((Enum<?>) wert).ordinal() == 0 && "ADD".equals(((Enum<?>) wert).name());
        } catch (final Throwable irgendetwas) {
            b7leistung$kaputt = true;
            return false;
        }
    }

    @Inject(method = "fillArray([DLnet/minecraft/world/level/levelgen/DensityFunction$ContextProvider;)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void b7leistung$addition(final double[] ziel, final DensityFunction.ContextProvider provider,
                                     final CallbackInfo info) {
        if (Puffer.AN && this.b7leistung$istAddition()) {
            this.argument1.fillArray(ziel, provider);
            // The borrowed buffer carries argument2, and the loop touches only the first
            // ziel.length slots. For example, ziel {1, 2} and zweites {10, 20} give {11, 22}.
            final double[] zweites = Puffer.nimm(ziel.length);
            try {
                this.argument2.fillArray(zweites, provider);
                for (int i = 0; i < ziel.length; i++) {
                    ziel[i] += zweites[i];
                }
            } finally {
                // Returned in finally so the buffer goes back to Puffer even if argument2 throws.
                Puffer.gib(zweites);
            }
            // Cancelling keeps the original body from running after the sum.
            info.cancel();
        }
    }
}
