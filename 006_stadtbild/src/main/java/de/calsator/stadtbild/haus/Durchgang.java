/*
 * Clears short passages through furniture inside houses, so that walled-off, roofed floor areas on
 * a level join the largest walkable area of that level. plot works level by level. It marks cells
 * where one can stand as they are, and cells that become walkable once furniture at floor or head
 * height is removed, priced by kosten. A flood fill then splits the standable cells into areas. A
 * cost-ordered search from the largest area fills weite and von, and for each other qualifying
 * area the cheapest path back is followed and at most two blocks on it become air, counted under
 * "durchgang" in bilanz.
 */
package de.calsator.stadtbild.haus;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Öffnet in Häusern kurze Durchgänge: abgeschnittene, überdachte Bereiche einer Ebene werden
 * durch Räumen von höchstens zwei Möbelblöcken mit dem größten begehbaren Bereich verbunden.
 */
final class Durchgang {

    private Durchgang() {}

    /**
     * On unless the system property b7.durchgang is exactly "false"; a missing property leaves it
     * on.
     */
    static final boolean AN = !"false".equals(System.getProperty("b7.durchgang"));

    /** Hausarten, in denen Durchgänge geöffnet werden. */
    private static final Pattern HAUS = Pattern.compile("(altbau|stadthaus|wohnhaus|siedlungshaus)");

    /**
     * Names of deliberate obstacles: niedrig never treats them as low, and kosten prices them as
     * impossible to clear, so passages never cut through them.
     */
    private static final Pattern GEWOLLT = Pattern.compile(
        "(barrier|barrikade|barricade|fence|zaun|sandbag|sandsack|rubble|schutt|debris|pile"
        + "|barbed|stacheldraht|wire|hesco|boarded|bretter|gate|collapsed|fallen"
        + "|cobweb|spinnennetz)");
    /** Behälter und Küchenmöbel: Räumen kostet mehr. */
    private static final Pattern BEUTE = Pattern.compile(
        "(cabinet|drawer|wardrobe|fridge|freezer|safe|crate|chest|shelf|locker|cupboard"
        + "|dresser|kommode|schrank|regal|bin$|toolbox|weapon|ammo|luggage|suitcase|box$|_box"
        + "|desk|counter|cabinetry|sink|stove|oven)");
    /** Schränke, die zwischen zwei Wänden stehen bleiben — siehe {@link #wandluecke}. */
    private static final Pattern SCHRANK = Pattern.compile("(wardrobe|yi_gui|kleiderschrank)");

    /**
     * Neighbour offsets as x (DA) and z (DD) pairs: index 0 is z-1, 1 is x+1, 2 is z+1, 3 is x-1.
     */
    private static final int[] DA = {0, 1, 0, -1};
    private static final int[] DD = {-1, 0, 1, 0};

    /**
     * Shared across calls and threads; each state's shape is computed once and then reused by
     * frei, niedrig and moebel.
     */
    private static final Map<BlockState, double[]> KOLL = new ConcurrentHashMap<>();

    /** Unendlicher Abstand. */
    private static final int UNENDLICH = 1 << 20;

    /**
     * A null state, as returned by holen, counts as air, so frei and dach treat it as empty.
     */
    private static boolean luft(BlockState s) {
        return s == null || s.isAir();
    }

    /** Kollisionshöhe {min, max} je Zustand, zwischengespeichert; {-1, -1} = ohne Kollision. */
    private static double[] koll(BlockState s) {
        return KOLL.computeIfAbsent(s, st -> {
            try {
                // The shape is taken without a world, at the origin, so states whose shape depends
                // on neighbours get their stand-alone shape.
                VoxelShape sh = st.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
                return sh.isEmpty() ? new double[] {-1, -1}
                    : new double[] {sh.min(Direction.Axis.Y), sh.max(Direction.Axis.Y)};
            } catch (RuntimeException e) {
                // A failure is cached too, so that state is treated as a full-height obstacle from
                // then on.
                return new double[] {0, 1}; // im Zweifel voller Block
            }
        });
    }

    /** Tür, Falltür oder Gatter. */
    private static boolean tuerArtig(BlockState s) {
        Block k = s.getBlock();
        return k instanceof DoorBlock || k instanceof TrapDoorBlock || k instanceof FenceGateBlock;
    }

    /** Luft, Tür oder Block ohne Kollision. */
    private static boolean frei(BlockState s) {
        return luft(s) || tuerArtig(s) || koll(s)[0] < 0;
    }

    /** Höchstens gut halbe Blockhöhe und kein gewolltes Hindernis. */
    private static boolean niedrig(BlockState s) {
        if (frei(s)) return true;
        // The limit sits just above 0.5625, so a bottom slab (top at 0.5) counts as low while a
        // full block (top at 1.0) does not.
        return koll(s)[1] <= 0.562501 && !GEWOLLT.matcher(Ordnung.name(s)).find();
    }

    /**
     * Ein Möbel: kein freier und kein voller Block, keine Treppe oder Leiter; aus Mods, oder ein
     * Vanilla-Bett, -Truhe, -Fass oder -Kessel.
     */
    private static boolean moebel(Puffer a, BlockState s) {
        // Free and full blocks are never furniture, so a cell blocked by a wall never becomes
        // walkable.
        if (frei(s) || a.b7$voll(s)) return false;
        Block k = s.getBlock();
        if (k instanceof StairBlock || k instanceof LadderBlock) return false;
        String n = Ordnung.name(s);
        return !n.startsWith("minecraft:") || n.endsWith("_bed")
            || n.contains("chest") || n.contains("barrel") || n.contains("cauldron");
    }

    /** Preis der Räumung: 0 = kein Möbel, 1 = Kleinmöbel, 3 = BEUTE, {@code UNENDLICH} = bleibt stehen. */
    private static int kosten(Puffer a, int bx, int kx, int kz) {
        BlockState s = a.holen(bx, kx, kz);
        // A zero price lets callers add the floor and head prices even when only one of them holds
        // furniture.
        if (!moebel(a, s)) return 0;
        if (a.b7marke(bx, kx, kz) != 0) return UNENDLICH; // markiert → bleibt
        String n = Ordnung.name(s);
        // Part after the namespace; a name without ':' gives indexOf -1 and keeps the whole
        // string.
        String key = n.substring(n.indexOf(':') + 1);
        if (n.isEmpty() || n.startsWith("b7_behelf:") || n.startsWith("b7_aufzug:")
            || n.startsWith("b7_power:") || GEWOLLT.matcher(key).find()) return UNENDLICH;
        for (Property<?> p : s.getProperties()) {
            String pn = p.getName();
            // Mehrblock-Möbel werden nicht geräumt.
            if (pn.equals("part") || pn.equals("teil") || pn.equals("haelfte")) return UNENDLICH;
        }
        // A wardrobe is kept only when solid blocks flank it on both sides of one axis, that is,
        // when it fills a gap in a wall.
        if (SCHRANK.matcher(key).find() && wandluecke(a, bx, kx, kz)) return UNENDLICH;
        return BEUTE.matcher(key).find() ? 3 : 1;
    }

    /** Voller Block an dieser Stelle. */
    private static boolean wand(Puffer a, int bx, int kx, int kz) {
        BlockState w = a.holen(bx, kx, kz);
        return w != null && a.b7$voll(w);
    }

    /** Steht der Block zwischen zwei Wänden, auf der x- oder der z-Achse? */
    private static boolean wandluecke(Puffer a, int bx, int kx, int kz) {
        return (wand(a, bx + 1, kx, kz) && wand(a, bx - 1, kx, kz))
            || (wand(a, bx, kx, kz + 1) && wand(a, bx, kx, kz - 1));
    }

    /** Trägt der Block an dieser Stelle? Auf y=0 gilt ein fehlender Block als tragend. */
    private static boolean tragend(Puffer a, int bx, int kx, int kz) {
        BlockState unten = a.holen(bx, kx, kz);
        // Only the y=0 layer accepts a missing block as support; elsewhere null counts as free and
        // cannot carry a cell.
        return kx == 0 && unten == null ? true : !frei(unten);
    }

    /** Gibt es oberhalb des Kopfraums bis y=29 irgendeinen Block? */
    private static boolean dach(Puffer a, int bx, int kx, int kz) {
        // Starts two above the floor, skipping the head cell, so furniture at head height does not
        // count as roof.
        for (int k = kx + 2; k < 30; k++) {
            if (!luft(a.holen(bx, k, kz))) return true;
        }
        return false;
    }

    /** Räumt zwischen dem größten begehbaren Bereich einer Ebene und abgeschnittenen Bereichen bis zu 4 Blöcke. */
    private static final int WEICHEN = 4;

    /**
     * Cells are indexed i = az * A + bx. platzhalter counts the blocks removed so far: once it
     * reaches 4, no further level or area is handled, though one last path of two may lift the
     * total to 5.
     */
    static void plot(Puffer a, Map<String, Integer> bilanz) {
        if (!HAUS.matcher(a.b7$art()).find()) return;
        int A = a.b7$A(), D = a.b7$D(), n = A * D;
        int platzhalter = 0;
        BlockState meinetwegen = Blocks.AIR.defaultBlockState();

        // Level 0 is skipped.
        for (int kx = -5; kx < 28 && platzhalter < 4; kx++) {
            if (kx != 0) {
            boolean[] geh = new boolean[n]; // begehbar, wenn Möbel geräumt werden
            boolean[] fuss = new boolean[n]; // niedrig + Kopf frei: ohne Räumen begehbar
            int[] sperre = new int[n];
            int gehbar = 0;
            for (int az = 0; az < D; az++) for (int bx = 0; bx < A; bx++) {
                // A cell needs a supporting block below its floor cell; otherwise it is neither
                // standable nor walkable.
                if (!tragend(a, bx, kx - 1, az)) continue;
                BlockState boden = a.holen(bx, kx, az);
                BlockState kopf = a.holen(bx, kx + 1, az);
                boolean bBoden = moebel(a, boden), bKopf = moebel(a, kopf);
                boolean fussAb = niedrig(boden) && frei(kopf);
                boolean geschnitzt = (niedrig(boden) || bBoden) && (frei(kopf) || bKopf);
                int i = az * A + bx;
                fuss[i] = fussAb;
                geh[i] = geschnitzt;
                // The sum is capped because two impossible prices would add up to twice UNENDLICH;
                // for example, a chair on the floor (1) and a chest at head height (3) give 4.
                if (geschnitzt && !fussAb) sperre[i] = Math.min(UNENDLICH,
                    (niedrig(boden) || !bBoden ? 0 : kosten(a, bx, kx, az))
                    + (frei(kopf) || !bKopf ? 0 : kosten(a, bx, kx + 1, az)));
                if (fussAb) gehbar++;
            }
            // Levels with fewer than six standable cells are skipped as too small to hold separate
            // areas.
            if (gehbar < 3 * 2) continue;
            int[] volk = new int[n]; // 0 = nicht gehbar
            ArrayList<int[]> partien = new ArrayList<>(); // {groesse, dach} — Zellen gesamt, Zellen mit Dach
            ArrayDeque<Integer> warteraum = new ArrayDeque<>();
            for (int i = 0; i < n; i++) {
                if (!fuss[i] || volk[i] != 0) continue;
                int groesse = 0, dach = 0;
                // Area ids start at 1 so that 0 in volk can mean "not standable or not yet
                // visited"; marking before enqueueing keeps each cell from being queued twice.
                volk[i] = partien.size() + 1;
                warteraum.add(i);
                while (!warteraum.isEmpty()) {
                    int x = warteraum.poll();
                    groesse++;
                    if (dach(a, x % A, kx, x / A)) dach++;
                    for (int r = 0; r < 4; r++) {
                        int nx = x % A + DA[r], nz = x / A + DD[r];
                        if (nx < 0 || nz < 0 || nx >= A || nz >= D) continue;
                        int j = nz * A + nx;
                        if (fuss[j] && volk[j] == 0) { volk[j] = volk[x]; warteraum.add(j); }
                    }
                }
                partien.add(new int[] {groesse, dach});
            }
            if (partien.size() < 2) continue;
            int hof = 0;
            // Ties keep the earlier area, because only a strictly larger size replaces hof.
            for (int k = 1; k < partien.size(); k++) if (partien.get(k)[0] > partien.get(hof)[0]) hof = k;
            int[] weite = new int[n];
            int[] von = new int[n]; // Wegweiser zum Hof
            Arrays.fill(weite, UNENDLICH);
            Arrays.fill(von, -1);
            ArrayDeque<Integer> wande = new ArrayDeque<>();
            // Every cell of the largest area is a start with distance 0, so weite becomes the
            // price of reaching the nearest cell of that area.
            for (int i = 0; i < n; i++) if (volk[i] == hof + 1) { weite[i] = 0; wande.add(i); }
            while (!wande.isEmpty()) {
                int x = wande.pollFirst();
                for (int r = 0; r < 4; r++) {
                    int nx = x % A + DA[r], nz = x / A + DD[r];
                    if (nx < 0 || nz < 0 || nx >= A || nz >= D) continue;
                    int j = nz * A + nx;
                    if (geh[j]) {
                        // The price is paid on entering j: standable cells are free, other
                        // walkable cells cost their clearing price, and impossible ones are never
                        // entered.
                        int kosten = fuss[j] ? 0 : sperre[j];
                        if (kosten >= UNENDLICH) continue;
                        int kand = weite[x] + kosten;
                        if (kand < weite[j]) {
                            weite[j] = kand;
                            von[j] = x;
                            // Free steps go to the front so zero-cost stretches spread before paid
                            // ones. A cell is queued again whenever its distance drops, so weite
                            // settles at the lowest summed price, and von points one step back
                            // along that route.
                            if (kosten == 0) wande.addFirst(j); else wande.addLast(j); // kostenlose Schritte zuerst
                        }
                    }
                }
            }
            for (int k = 0; k < partien.size() && platzhalter < 4; k++) {
                if (k == hof) continue;
                int[] teil = partien.get(k);
                // Nur Partien ab 3 Zellen mit wenigstens einer überdachten Zelle.
                if (teil[0] < 3 || teil[1] == 0) continue;
                int beste = -1;
                // The cell of this area closest to the largest one, by weite.
                for (int i = 0; i < n; i++) if (volk[i] == k + 1 && (beste < 0 || weite[i] < weite[beste])) beste = i;
                // Areas that cannot be reached, or only at a price above WEICHEN (for example two
                // chests, 3 + 3 = 6), are left alone.
                if (beste < 0 || weite[beste] == 0 || weite[beste] > WEICHEN) continue;
                // Zu räumende Blöcke entlang des Weges zum Hof sammeln.
                ArrayList<int[]> zellen = new ArrayList<>();
                // Follows von back to the largest area. Cells of earlier areas merged into it also
                // end the walk, and -1 ends it where no predecessor exists.
                for (int i = beste; i >= 0 && volk[i] != hof + 1; i = von[i]) {
                    // Standable cells on the path need nothing removed.
                    if (fuss[i]) continue;
                    int bx = i % A, az = i / A;
                    // The floor and head checks repeat those in the walkability test, so only
                    // blocks that actually block the cell are collected.
                    if (!niedrig(a.holen(bx, kx, az))) zellen.add(new int[] {bx, kx, az});
                    if (!frei(a.holen(bx, kx + 1, az))) zellen.add(new int[] {bx, kx + 1, az});
                }
                // A path longer than two removed blocks is rejected whole, so nothing is cleared
                // for this area.
                if (zellen.isEmpty() || zellen.size() > 2) continue;
                // Zweiteilige Blöcke ("half") mitsamt der anderen Hälfte entfernen, außer auf y=0.
                for (int[] px : zellen) {
                    BlockState s = a.holen(px[0], px[1], px[2]);
                    for (Property<?> p : s.getProperties()) if (p.getName().equals("half")) {
                        String h = String.valueOf(s.getValue(p));
                        // A "lower" or "bottom" half has its partner one above; any other value
                        // looks one below. The partner is only cleared if it is the same block.
                        int hy = ("lower".equals(h) || "bottom".equals(h)) ? px[1] + 1 : px[1] - 1;
                        if (a.holen(px[0], hy, px[2]) == null || a.holen(px[0], hy, px[2]).getBlock() != s.getBlock()) continue;
                        // A partner half at y=0 stays in place; the collected block itself is
                        // still removed.
                        if (hy != 0) a.setzen(px[0], hy, px[2], meinetwegen);
                    }
                    a.setzen(px[0], px[1], px[2], meinetwegen);
                    bilanz.merge("durchgang", 1, Integer::sum);
                }
                platzhalter += zellen.size();
                // Relabelling joins this area to the largest one, so later paths stop as soon as
                // they reach it.
                for (int i = 0; i < n; i++) if (volk[i] == k + 1) volk[i] = hof + 1;
            }
            }
        }
    }
}
