package de.calsator.stadtbild.haus;

import java.util.Locale;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

// Passt die shape von b7_furniture-Sofas an ihre Nachbarn gleichen Typs und
// gleicher facing an: beidseitig "middle", einseitig "left" oder "right",
// allein "default". Eine corner-Form bleibt nur, wenn vor oder hinter ihr ein
// Sofa gleichen Typs mit anderer facing steht, sonst wird sie "default".
final class Sitzgruppe {
    /**
     * Enabled unless the system property is exactly "false".
     */
    static final boolean AN = !"false".equals(System.getProperty("b7.sitzgruppe"));

    private Sitzgruppe() {}

    private static final int[] DA = { 0, 1, 0, -1 }, DD = { -1, 0, 1, 0 };

    private static String wert(BlockState bs, String eigen) {
        for (Property<?> p : bs.getProperties())
            if (p.getName().equals(eigen))
                return String.valueOf(bs.getValue(p)).toLowerCase(Locale.ROOT);
        return null;
    }

    private static int lokal(Puffer p, String richtung) {
        // Returns the local index whose direction name equals facing, or -1 if none matches.
        for (int k = 0; k < 4; k++) if (p.b7$richtung(k).equals(richtung)) return k;
        return -1;
    }

    // derselbe Typ und dieselbe facing, mit shape-Eigenschaft
    private static boolean partner(Puffer p, String typ, String facing, int x, int y, int z) {
        BlockState nb = p.holen(x, y, z);
        // Only type, facing and the presence of a shape are compared. Shapes rewritten earlier in
        // the same pass therefore do not change later decisions.
        return nb != null && !nb.isAir()
            && Ordnung.name(nb).equals(typ) && facing.equals(wert(nb, "facing")) && wert(nb, "shape") != null;
    }

    private static void b7$plotOrig(Puffer p, Map<String, Integer> z) {
        int A = p.b7$A(), D = p.b7$D();
        for (int y = Puffer.YLO; y < Puffer.H; y++) for (int zz = 0; zz < D; zz++) for (int x = 0; x < A; x++) {
            BlockState s = p.holen(x, y, zz);
            if (s == null || s.isAir()) continue;
            String typ = Ordnung.name(s);
            if (!typ.startsWith("b7_furniture:") || !typ.endsWith("_sofa")) continue;
            String shape = wert(s, "shape"), facing = wert(s, "facing");
            if (shape == null || facing == null) continue;
            int k = lokal(p, facing);
            if (k < 0) continue; // facing ist keine der vier Richtungen
            // For k = 0, l = 1: the left neighbour is at x + 1 and the right neighbour at x - 1.
            int l = (k + 1) % 4; // quer zur Blickrichtung
            boolean nLinks = partner(p, typ, facing, x + DA[l], y, zz + DD[l]);
            boolean nRechts = partner(p, typ, facing, x - DA[l], y, zz - DD[l]);
            String soll;
            if (shape.startsWith("corner")) {
                // Ecke bleibt, wenn vor oder hinter ihr ein gleiches Sofa mit anderer facing steht
                boolean linksums = false;
                // k and k + 2 are the cells in front of and behind the sofa, along its facing.
                for (int rw : new int[] { k, (k + 2) % 4 }) {
                    BlockState nb = p.holen(x + DA[rw], y, zz + DD[rw]);
                    if (nb != null && !nb.isAir() && Ordnung.name(nb).equals(typ)
                        && !facing.equals(wert(nb, "facing"))) linksums = true;
                }
                soll = linksums ? shape : "default";
            } else
                soll = nLinks && nRechts ? "middle" : nLinks ? "left" : nRechts ? "right" : "default";
            if (soll.equals(shape)) continue;
            // If no state can be built, the cell stays unchanged and nothing is counted.
            BlockState neu = p.b7$block(typ, "facing", facing, "shape", soll);
            if (neu != null) {
                p.setzen(x, y, zz, neu);
                // The counter key records both shapes, for example "sitzgruppe_left_zu_middle".
                z.merge("sitzgruppe_" + shape + "_zu_" + soll, 1, Integer::sum);
            }
        }
    }

    @SuppressWarnings("unchecked")
    static void plot(Puffer p, Map z) {
        // The shape pass runs first, so the following step sees the updated shapes.
        Sitzgruppe.b7$plotOrig(p, z);
        B7SitzOrdnung.plot(p, z);
    }
}
