/*
 * This wraps each construction of V5SewerWriter inside two lambdas of the target. When Kanal is
 * switched on, the town plan is placed in Kanal.PLAN while the constructor runs and removed
 * afterwards. If node logging is also on, it logs the writer kind, the floor height, the upper
 * sewer level twelve below the floor, and each roundabout position.
 */
package de.calsator.stadtbild.mixin;

import com.ixnovik.cities.city.v5.V5TownPlan;
import com.ixnovik.cities.city.v5.runtime.V5SewerWriter;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.calsator.stadtbild.B7Stadtbild;
import de.calsator.stadtbild.plan.Kanal;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Stellt dem Kanal-Planer den Stadtplan bereit, solange V5Sewers einen
 *  V5SewerWriter erzeugt, und protokolliert auf Wunsch die Knoten. */
@Mixin(targets = "com.ixnovik.cities.city.v5.runtime.V5Sewers")
public abstract class KanalMixin {

    @WrapOperation(method = {"lambda$of$0", "lambda$of$1"}, at = @At(value = "NEW",
            target = "com/ixnovik/cities/city/v5/runtime/V5SewerWriter"), require = 0)
    private static V5SewerWriter b7stadtbild$plan(String kind, int originX,
            int originZ, int floorY, V5TownPlan plan,
            Operation<V5SewerWriter> ray) {
        // When Kanal is off, the constructor runs unchanged and PLAN is never touched.
        if (!Kanal.an()) return ray.call(kind, originX, originZ, floorY, plan);
        Kanal.PLAN.set(plan);
        try {
            V5SewerWriter r = ray.call(kind, originX, originZ, floorY, plan);
            if (Kanal.knotenAn() && plan != null && plan.roundabouts() != null) {
                StringBuilder k = new StringBuilder();
                // Roundabout coordinates are offsets from the origin. Adding originX or originZ
                // and rounding gives the logged position, so origin 100 with b.x() 3.6 logs 104.
                for (V5TownPlan.Roundabout b : (List<V5TownPlan.Roundabout>) (List) plan.roundabouts()) {
                    k.append(' ').append(Math.round(originX + b.x())).append('/')
                     .append(Math.round(originZ + b.z()));
                }
                B7Stadtbild.LOGGER.info(
                        "B7STADTBILD Kanal {}: Boden y={} obere Kanalebene y={}, Knoten (Kreisel/Pl\u00e4tze):{}",
                        kind, floorY, floorY - 12, k);
            }
            return r;
        } finally {
            // Removing the plan in finally keeps a stale plan out of later work, even when the
            // constructor throws.
            Kanal.PLAN.remove();
        }
    }
}
