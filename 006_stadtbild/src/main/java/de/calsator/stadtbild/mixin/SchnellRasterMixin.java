/*
 * Every Math.hypot call in the four listed V5Raster methods is redirected to Schnell.hypot with
 * the same two arguments. With require = 0, a method without such a call is skipped rather than
 * failing.
 */
package de.calsator.stadtbild.mixin;

import de.calsator.stadtbild.plan.Schnell;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Leitet Math.hypot in V5Raster auf Schnell.hypot um. */
@Mixin(targets = "com.ixnovik.cities.city.v5.V5Raster")
public abstract class SchnellRasterMixin {

    @Redirect(method = {"build", "junctions", "nearJunction", "lambda$build$3"},
              at = @At(value = "INVOKE", target = "Ljava/lang/Math;hypot(DD)D"), require = 0)
    private static double b7stadtbild$hypot(double x, double y) {
        return Schnell.hypot(x, y);
    }
}
