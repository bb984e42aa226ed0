/*
 * After the target's build method returns, this mixin takes each entry of the houses list and then
 * of the rear list, reads its fields through cached method handles, and reports it to
 * Hauspruefer.haus as a HausInfo. The handles are looked up on the first call and stored in a
 * static array. Their order must match the two name tables followed by the tale, roomBoxes,
 * roomUses and secrets getters, because the loop reads them by position. Any throw, whether from
 * lookup, invoke or a cast, goes to Hauspruefer.warnung.
 */
package de.calsator.stadtbild.mixin;

import de.calsator.stadtbild.haus.HausInfo;
import de.calsator.stadtbild.haus.Hauspruefer;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Meldet am Ende von {@code build()} jedes Haus (vorne und hinten) an den
 *  Prüfer. Die Felder von {@code V6Haus.House} werden per Reflexion gelesen. */
@Mixin(targets = "com.ixnovik.cities.city.v5.runtime.V6Haus")
public abstract class HausInfoMixin {

    @Shadow @Final private List<Object> houses;
    @Shadow @Final private List<Object> rear;

    /**
     * Filled on first use with 18 handles: nine int getters, five boolean getters, then tale and
     * the three lists. It is not synchronized, so two threads may each build and store an array,
     * but both arrays have the same order.
     */
    @Unique private static MethodHandle[] b7stadtbild$getters;
    /**
     * The position of a name here fixes the HausInfo argument it feeds. For example, i[6] is cond,
     * i[7] is hidden and i[8] is doorA.
     */
    @Unique private static final String[] B7STADTBILD$INT = {
            "a0", "a1", "d0", "d1", "floors", "roof", "cond", "hidden", "doorA"};
    @Unique private static final String[] B7STADTBILD$BOOL = {
            "shop", "office", "cellar", "barred", "back"};

    @Inject(method = "build", at = @At("RETURN"), require = 0)
    private void b7stadtbild$haeuser(CallbackInfo ci) {
        try {
            if (b7stadtbild$getters == null) {
                MethodHandles.Lookup l = MethodHandles.lookup();
                Class<?> h = Class.forName(
                        "com.ixnovik.cities.city.v5.runtime.V6Haus$House");
                List<MethodHandle> g = new ArrayList<>();
                for (String n : B7STADTBILD$INT)
                    g.add(l.findGetter(h, n, int.class));
                for (String n : B7STADTBILD$BOOL)
                    g.add(l.findGetter(h, n, boolean.class));
                g.add(l.findGetter(h, "tale", Class.forName(
                        "com.ixnovik.cities.city.v5.runtime.V6Haus$Story")));
                g.add(l.findGetter(h, "roomBoxes", List.class));
                g.add(l.findGetter(h, "roomUses", List.class));
                g.add(l.findGetter(h, "secrets", List.class));
                b7stadtbild$getters = g.toArray(new MethodHandle[0]);
            }
            MethodHandle[] m = b7stadtbild$getters;
            // Front houses are reported before rear ones, once each per build call.
            List<Object> alle = new ArrayList<>(houses);
            alle.addAll(rear);
            for (Object h : alle) {
                int[] i = new int[B7STADTBILD$INT.length];
                // Handles 0 to 8 fill i, and handles 9 to 13 fill b, with the index offset by
                // i.length.
                for (int j = 0; j < i.length; j++) i[j] = (int) m[j].invoke(h);
                boolean[] b = new boolean[B7STADTBILD$BOOL.length];
                for (int j = 0; j < b.length; j++)
                    b[j] = (boolean) m[i.length + j].invoke(h);
                // z = 9 + 5 = 14, so m[14] is tale, m[15] is roomBoxes, m[16] is roomUses and
                // m[17] is secrets.
                int z = i.length + b.length;
                Object tale = m[z].invoke(h);
                // tale is passed as its String.valueOf text, so a null story arrives as "null".
                // Each list is copied into a new ArrayList, so a null list throws and ends the
                // loop.
                Hauspruefer.haus(new HausInfo(
                        i[0], i[1], i[2], i[3], i[4], i[5],
                        b[0], b[1], i[6], b[2], i[7], b[3], b[4], i[8],
                        String.valueOf(tale),
                        new ArrayList((List<?>) m[z + 1].invoke(h)),
                        new ArrayList((List<?>) m[z + 2].invoke(h)),
                        new ArrayList((List<?>) m[z + 3].invoke(h))));
            }
        } catch (Throwable t) {
            // A throw ends the whole loop, so houses after the failing one are not reported for
            // this build.
            Hauspruefer.warnung("HausInfo", t);
        }
    }
}
