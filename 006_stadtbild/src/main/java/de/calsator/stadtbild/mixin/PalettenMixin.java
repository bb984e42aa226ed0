/*
 * At the start of Pal.of, this mixin asks Stadtpalette.waehle for a palette using the biome role's
 * name and the long argument. A null answer lets the original method run. Otherwise, a new Pal is
 * built from the returned array through a cached constructor handle and returned in place of the
 * original result. The array must hold strings at indices 0 to 15 and a Boolean at index 16. The
 * constructor takes the boolean before the last string, so indices 15 and 16 are passed in swapped
 * order.
 */
package de.calsator.stadtbild.mixin;

import com.ixnovik.cities.biome.DtcBiomeRole;

import de.calsator.stadtbild.haus.Stadtpalette;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lässt {@link Stadtpalette} die Palette von {@code V6Bauten.Pal} wählen. Liefert
 * sie keine Wahl, bleibt die ursprüngliche Palette.
 */
@Mixin(targets = "com.ixnovik.cities.city.v5.runtime.V6Bauten$Pal")
public abstract class PalettenMixin {

    // Konstruktor der Pal-Instanzen; einmal aufgelöst und zwischengespeichert.
    @Unique private static MethodHandle b7stadtbild$neu;

    @Inject(method = "of", at = @At("HEAD"), cancellable = true, require = 0)
    private static void b7stadtbild$viertel(
            DtcBiomeRole biome, long w,
            CallbackInfoReturnable<Object> cir) {
        // A null biome role is requested as "PINE_FOREST".
        Object[] s = Stadtpalette.waehle(
                biome != null ? biome.name() : "PINE_FOREST", w);
        if (s == null) return;
        try {
            MethodHandle h = b7stadtbild$neu;
            if (h == null) {
                MethodHandles.Lookup l = MethodHandles.lookup();
                Class<?> s2 = String.class;
                // Because the mixin's code runs inside Pal once it is applied, lookupClass() is
                // the Pal class, so this finds Pal's own constructor.
                h = l.findConstructor(l.lookupClass(),
                        MethodType.methodType(void.class,
                        s2, s2, s2, s2, s2,
                        s2, s2, s2, s2, s2,
                        s2, s2, s2, s2, s2,
                        boolean.class,
                        s2));
                // The cache is not synchronized, so a race only resolves the handle twice.
                b7stadtbild$neu = h;
            }
            // A wrong element type in s fails with a ClassCastException and lands in the same
            // catch as a failed lookup.
            cir.setReturnValue(h.invoke(
                    (String) s[0], (String) s[1], (String) s[2], (String) s[3], (String) s[4],
                    (String) s[5], (String) s[6], (String) s[7], (String) s[8], (String) s[9],
                    (String) s[10], (String) s[11], (String) s[12], (String) s[13], (String) s[14],
                    ((Boolean) s[16]).booleanValue(),
                    (String) s[15]));
        } catch (Throwable ignored) {
            // Reflexion fehlgeschlagen → ursprüngliche Palette bleibt.
        }
    }
}
