/*
 * This mixin makes the target building class implement Puffer, so Hauspruefer and Stadtpalette can
 * reach its cell, floor and tag arrays, its reserved set, its plot data and its helper methods.
 * Three injections fix the order of events. In the constructor, just before Pal.of chooses a
 * palette, the plot is reported to Stadtpalette.grundstueck. Inside layTimed,
 * Hauspruefer.vorCommit runs right before each commit() call. At each return of layTimed,
 * Stadtpalette.fertig runs and then Hauspruefer.nachCommit receives layTimed's result. Outside
 * blocks are read and added through cached handles to the nested Out type.
 */
package de.calsator.stadtbild.mixin;

import com.ixnovik.cities.city.v5.V5TownPlan;

import de.calsator.stadtbild.haus.Hauspruefer;
import de.calsator.stadtbild.haus.Puffer;
import de.calsator.stadtbild.haus.Stadtpalette;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.ixnovik.cities.city.v5.runtime.V6Bauten")
public abstract class HausPrueferMixin implements Puffer {

    @Shadow @Final private BlockState[] cell;
    @Shadow @Final private BlockState[] floor;
    @Shadow @Final private byte[] tag;
    @Shadow @Final private BitSet reserved;
    @Shadow @Final private V5TownPlan.Filler filler;
    @Shadow @Final int A;
    @Shadow @Final int D;
    @Shadow @Final private long seed;
    @Shadow abstract String roleName();
    @Shadow abstract boolean free(int a, int y, int d);
    @Shadow abstract boolean usedAt(int a, int d);
    @Shadow abstract String dir(int r);
    @Shadow abstract boolean outsideTaken(int fx, int y, int fz);
    @Shadow @Final private List<List<?>> outside;
    @Shadow @Final static AtomicLong NANOS;

    /**
     * Mixin discards these shadow bodies when it applies the mixin. Calls to them go to the
     * target's own static methods, so the AssertionError only satisfies the compiler.
     */
    @Shadow static BlockState b(String id, String... kv) { throw new AssertionError(); }
    @Shadow static String idOf(BlockState s) { throw new AssertionError(); }
    @Shadow static boolean solidFull(BlockState s) { throw new AssertionError(); }
    @Shadow static BlockState leisure(String path, String... props) { throw new AssertionError(); }

    // Vor dem Anlegen der Palette das Grundstück (Biom, Lage, Maße, Art) melden.
    @Inject(method = "<init>", at = @At(value = "INVOKE",
            target = "Lcom/ixnovik/cities/city/v5/runtime/V6Bauten$Pal;of(Lcom/ixnovik/cities/biome/DtcBiomeRole;J)Lcom/ixnovik/cities/city/v5/runtime/V6Bauten$Pal;"),
            require = 0)
    private void b7stadtbild$viertel(CallbackInfo ci) {
        // This runs before Pal.of, so Stadtpalette already knows the biome role, origin, size and
        // kind when PalettenMixin asks it to choose a palette.
        Stadtpalette.grundstueck(roleName(), filler.x0(), filler.z0(),
                filler.w(), filler.h(), filler.kind());
    }

    // Die Bauten unmittelbar vor commit() prüfen.
    @Inject(method = "layTimed", at = @At(value = "INVOKE",
            target = "Lcom/ixnovik/cities/city/v5/runtime/V6Bauten;commit()Z"), require = 0)
    private void b7stadtbild$pruefen(CallbackInfoReturnable<Boolean> cir) {
        // vorCommit receives this object as a Puffer while the buffers still hold the layout that
        // commit() is about to apply.
        Hauspruefer.vorCommit(this);
    }

    // Nach layTimed die Palette abschließen und das Ergebnis melden.
    @Inject(method = "layTimed", at = @At("RETURN"), require = 0)
    private void b7stadtbild$fertig(CallbackInfoReturnable<Boolean> cir) {
        // fertig always runs before nachCommit. getReturnValueZ gives the boolean that layTimed is
        // returning at that exit.
        Stadtpalette.fertig();
        Hauspruefer.nachCommit(this, cir.getReturnValueZ());
    }

    @Override public BlockState[] b7$zellen() { return cell; }
    @Override public BlockState[] b7$boden() { return floor; }
    @Override public byte[] b7$marken() { return tag; }
    @Override public BitSet b7$reserviert() { return reserved; }
    @Override public int b7$A() { return A; }
    @Override public int b7$D() { return D; }
    @Override public String b7$art() { return filler.kind(); }
    @Override public int b7$x0() { return filler.x0(); }
    @Override public int b7$z0() { return filler.z0(); }
    @Override public int b7$w() { return filler.w(); }
    @Override public int b7$h() { return filler.h(); }
    /**
     * This takes the first character of the name from facing().name(). For example, a name NORTH
     * gives 'N'.
     */
    @Override public char b7$seite() { return filler.facing().name().charAt(0); }
    @Override public long b7$saat() { return seed; }
    @Override public String b7$biom() { return roleName(); }
    @Override public BlockState b7$block(String id, String... kv) { return b(id, kv); }
    @Override public String b7$id(BlockState s) { return idOf(s); }
    /**
     * A null state counts as not full and never reaches solidFull.
     */
    @Override public boolean b7$voll(BlockState s) { return s != null && solidFull(s); }
    /**
     * The height is clamped to the range 1 to 8 before it becomes the layers property. For
     * example, 0 or a negative value gives 1, 12 gives 8, and 5 stays 5.
     */
    @Override public BlockState b7$schutt(int hoehe) {
        return leisure("loose_pile", "material", "rubble",
                "layers", String.valueOf(Math.max(1, Math.min(8, hoehe))));
    }
    @Override public boolean b7$frei(int a, int y, int d) { return free(a, y, d); }
    @Override public boolean b7$benutzt(int a, int d) { return usedAt(a, d); }
    @Override public String b7$richtung(int r) { return dir(r); }
    /**
     * This reads the static counter NANOS, so the value is shared across all instances and is not
     * specific to this building.
     */
    @Override public long b7$bauNanos() { return NANOS.get(); }
    @Override public boolean b7$aussenBelegt(int x, int y, int z) { return outsideTaken(x, y, z); }

    // Liest alle Außenblöcke (V6Bauten.Out) als {a, d, y, state}.
    @Unique private static MethodHandle[] b7stadtbild$outTeile;
    /**
     * This flattens outside, a list of lists of Out, into one array per block in the order {a, d,
     * y, state}. That order differs from the (a, y, d, state) argument order that b7$aussen passes
     * to the constructor. The accessor handles are resolved once and reused. If outside is empty,
     * the result is an empty list. Any failure is rethrown as IllegalStateException instead of
     * being ignored.
     */
    @Override
    public List<Object[]> b7$aussenListe() {
        List<Object[]> liste = new ArrayList<>();
        try {
            if (b7stadtbild$outTeile == null) {
                Class<?> out = Class.forName("com.ixnovik.cities.city.v5.runtime.V6Bauten$Out");
                MethodHandles.Lookup l = MethodHandles.lookup();
                b7stadtbild$outTeile = new MethodHandle[] {
                    l.findVirtual(out, "a", MethodType.methodType(int.class)),
                    l.findVirtual(out, "d", MethodType.methodType(int.class)),
                    l.findVirtual(out, "y", MethodType.methodType(int.class)),
                    l.findVirtual(out, "state", MethodType.methodType(BlockState.class)),
                };
            }
            for (List<?> s : outside)
                for (Object o : s) {
                    // Indices 0 to 2 hold a, d and y as boxed Integers, and index 3 holds the
                    // BlockState.
                    liste.add(new Object[] {
                        (int) b7stadtbild$outTeile[0].invoke(o),
                        (int) b7stadtbild$outTeile[1].invoke(o),
                        (int) b7stadtbild$outTeile[2].invoke(o),
                        b7stadtbild$outTeile[3].invoke(o),
                    });
                }
        } catch (Throwable t) {
            throw new IllegalStateException("V6Bauten.Out lesen", t);
        }
        return liste;
    }

    // Trägt einen einzelnen Außenblock als eigene Liste in outside ein.
    @Unique private static MethodHandle b7stadtbild$out;
    /**
     * This wraps one block in its own one-element list and appends that list to outside, so a
     * later b7$aussenListe returns the block as well. The constructor handle is resolved once. Its
     * argument order is a, y, d, then the state.
     */
    @Override
    public void b7$aussen(int a, int y, int d, BlockState s) {
        try {
            if (b7stadtbild$out == null) {
                Class<?> out = Class.forName("com.ixnovik.cities.city.v5.runtime.V6Bauten$Out");
                b7stadtbild$out = MethodHandles.lookup().findConstructor(out,
                        MethodType.methodType(void.class,
                        int.class, int.class, int.class,
                        BlockState.class));
            }
            List<Object> stadel = new ArrayList<>(1);
            stadel.add(b7stadtbild$out.invoke(a, y, d, s));
            outside.add(stadel);
        } catch (Throwable t) {
            // A failed lookup or constructor call reaches the caller as IllegalStateException, and
            // no list is added.
            throw new IllegalStateException("V6Bauten.Out", t);
        }
    }
}
