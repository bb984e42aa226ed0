/*
 * Furnishes a snack bar: the first grill found at floor height y=1 is replaced by a two-high döner
 * spit facing the same way. Only if that succeeds are a three-wide sauce bar and then a fryer
 * placed beside it, along the axis across the grill's facing. zellen lays out each piece's cells
 * from a direction index, frei checks the cells, and setzen places all of them or none. Each piece
 * placed is counted in bilanz.
 */
package de.calsator.stadtbild.haus;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Richtet einen Imbiss ein: Dönerspieß anstelle des Grills, daneben eine Soßenbar und eine Fritteuse.
 */
final class Imbiss {

    private Imbiss() {}

    /**
     * On unless the system property b7.imbiss is exactly "false".
     */
    static final boolean AN = !"false".equals(System.getProperty("b7.imbiss"));

    private static final int[] DA = {0, 1, 0, -1}, DD = {-1, 0, 1, 0}; // x/z-Versatz je Richtungsindex

    private static boolean luft(BlockState s) { return s == null || s.isAir(); }

    private static String facing(BlockState s) {
        // Returns null when the state has no facing property; plot then falls back to direction 0.
        for (Property<?> p : s.getProperties()) if (p.getName().equals("facing")) return String.valueOf(s.getValue(p)).toLowerCase(Locale.ROOT);
        return null;
    }

    /** Zellen eines Möbels: Breite quer zur Blickrichtung, Höhe ab y=1, Tiefe nach hinten; [3] = part-Index. */
    private static int[][] zellen(int breite, int hoehe, int tiefe, int ri, int ax, int az) {
        // (vx, vz) is the facing rotated by a quarter turn. For ri = 1, facing is x+1, so the
        // piece spreads along z and extends backwards along x-1.
        int sx = DA[ri], sz = DD[ri], vx = -sz, vz = sx; // Blickrichtung und Querrichtung
        int h = breite / 2;
        int[][] r = new int[breite * hoehe * tiefe][];
        for (int i = 0; i < r.length; i++) {
            // Width varies fastest, then depth, then height. For breite 3, hoehe 2, tiefe 1, index
            // 4 gives p = 1, t = 0, e = 1: the middle cell at y=2, which becomes part 4.
            int p = i % breite, t = i / breite % tiefe, e = i / (breite * tiefe);
            r[i] = new int[] {ax + (p - h) * vx - t * sx, 1 + e, az + (p - h) * vz - t * sz, i};
        }
        return r;
    }

    private static boolean frei(Puffer a, int[][] zz, int ri, Set<String> gewollt) {
        for (int[] z : zz) {
            // Every cell must lie inside the buffer and be unmarked.
            if (!a.b7drin(z[0], z[1], z[2]) || a.b7marke(z[0], z[1], z[2]) != 0) return false;
            BlockState s = a.holen(z[0], z[1], z[2]);
            // Only at y=1 may a listed block stand in the way, and it is overwritten; higher cells
            // must be air.
            boolean mitGrund = z[1] == 1 && !luft(s) && gewollt.contains(Ordnung.name(s));
            if (!mitGrund && !luft(s)) return false;
            if (z[1] == 1 && !luft(a.holen(z[0] + DA[ri], 1, z[2] + DD[ri]))) return false; // Vorderseite frei
            // A floor cell needs a block at y=3 or y=4 above it, so pieces are only placed under a
            // ceiling.
            if (z[1] == 1 && luft(a.holen(z[0], 3, z[2])) && luft(a.holen(z[0], 4, z[2]))) return false; // Decke
        }
        return true;
    }

    /**
     * All states are resolved before anything is set. If any of them is unavailable, the method
     * returns false and the buffer stays unchanged.
     */
    private static boolean setzen(Puffer a, String id, int[][] zz, int ri, String... dazu) {
        BlockState[] sz = new BlockState[zz.length];
        for (int i = 0; i < zz.length; i++) {
            String[] rr = new String[4 + dazu.length];
            // facing, part index, then the extra pairs from dazu, as alternating property names
            // and values.
            rr[0] = "facing"; rr[1] = a.b7$richtung(ri); rr[2] = "part"; rr[3] = String.valueOf(zz[i][3]);
            System.arraycopy(dazu, 0, rr, 4, dazu.length);
            sz[i] = a.b7$block(id, rr);
            if (sz[i] == null) return false;
        }
        for (int i = 0; i < zz.length; i++) a.setzen(zz[i][0], zz[i][1], zz[i][2], sz[i]);
        return true;
    }

    static void plot(Puffer a, Map<String, Integer> bilanz) {
        if (!"imbiss".equals(a.b7$art())) return;
        int A = a.b7$A(), D = a.b7$D();
        int gx = -1, gz = -1, gri = -1;
        // Scans row by row in z and takes the first grill. The break leaves only the inner loop;
        // the gx < 0 check ends the outer one.
        for (int az = 0; az < D && gx < 0; az++) for (int bx = 0; bx < A; bx++) {
            BlockState g = a.holen(bx, 1, az);
            if (luft(g) || !Ordnung.name(g).endsWith(":grill")) continue;
            String f = facing(g);
            // The last direction whose name equals the grill's facing wins; no match leaves
            // direction 0.
            for (int i = 0; i < 4; i++) if (a.b7$richtung(i).equals(f)) gri = i;
            if (gri < 0) gri = 0;
            gx = bx; gz = az;
            break;
        }
        if (gx < 0) return;
        String grill = Ordnung.name(a.holen(gx, 1, gz));

        // ─── Drehspieß anstelle des Grills ───────────────────────────
        int[][] spiess = zellen(1, 2, 1, gri, gx, gz);
        // The grill itself is allowed at the spit's floor cell, so the spit can take its place.
        if (frei(a, spiess, gri, Set.of(grill))
            && setzen(a, "b7_furniture:gastro_doner_spit", spiess, gri)) {
            bilanz.merge("imbiss_spiess", 1, Integer::sum);

            // Soßenbar seitlich neben dem Grill, 2 bis 5 Blöcke entfernt.
            int sx = -DD[gri], sz = DA[gri]; // Querrichtung zum Grill
            Set<String> kueche = Set.of("b7_decor:fridge", "doomsday_decoration:fridge", "b7_ruins:stove",
                "b7_decor:stove", "b7_ruins:kitchen_cabinet", "b7_ruins:shop_display", "b7_decor:goodsshelves_2",
                "b7_decor:goodsshelves_3");
            int[][] beste = null; int wertung = Integer.MAX_VALUE;
            for (int t = 2; t <= 5; t++) for (int si : new int[] {1, -1}) {
                // Each candidate is three wide, centred t blocks from the grill on either side.
                int[][] kz = zellen(3, 2, 1, gri, gx + si * t * sx, gz + si * t * sz);
                if (!frei(a, kz, gri, kueche)) continue;
                int zellen = 0, balken = 0;
                for (int[] z : kz) { BlockState q = a.holen(z[0], z[1], z[2]); if (!luft(q)) { zellen++; if (Ordnung.name(q).contains("shop_display") || Ordnung.name(q).contains("goodsshelves")) balken++; } }
                // The score prefers the fewest occupied cells, then the smaller distance. For
                // example, 2 occupied cells at t=3 score 23 and beat 3 cells at t=2 (32). At most
                // one shelf or display cell may be covered, and on equal scores the first
                // candidate tried is kept.
                if (balken <= 1 && zellen * 10 + t < wertung) { wertung = zellen * 10 + t; beste = kz; }
            }
            if (beste != null && setzen(a, "b7_furniture:gastro_sauce_bar", beste, gri,
                    "state", "0", "leer", "0"))
                bilanz.merge("imbiss_sossenbar", 1, Integer::sum);

            // ─── Fritteuse — auf freiem Platz oder anstelle eines Herds ───────────────────────────────
            Set<String> herd = Set.of("b7_ruins:stove", "b7_decor:stove", "doomsday_decoration:stove");
            // Tries distance 1 to 3, alternating sides, and places at most one fryer: the method
            // returns after the first success.
            for (int t = 1; t <= 3; t++) for (int si : new int[] {1, -1}) {
                int[][] fz = zellen(1, 1, 1, gri, gx + si * t * sx, gz + si * t * sz);
                if (frei(a, fz, gri, herd) && setzen(a, "b7_furniture:gastro_fryer", fz, gri)) {
                    bilanz.merge("imbiss_fritteuse", 1, Integer::sum); return;
                }
            }
        }
    }
}
