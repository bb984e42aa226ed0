/*
 * Builds four kinds of wreck scene: a lying bus, a helicopter and a camper placed in local scene
 * coordinates on a V5Decor, and a container yard built inside a V6Bauten box. Each scene method
 * returns false when B7Altwelt.ALT is set or the b7.wracks switch is off. It also returns false
 * when the first b7_furniture block state does not resolve. The three single wrecks then test
 * their whole footprint for open, non-edge fields before laying ground, writing macro-block
 * columns and scattering props. Local positions go through at() for scene rotation and lokal() for
 * a part's own rotation, and every choice comes from pick() over the mix() hash of the seed a, so
 * one seed always yields one layout. Shared static counters are raised under the class lock, and
 * each built scene reports its world position through ort() into ORTE.
 */
package com.ixnovik.cities.city.v5.runtime;

import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * B7 Wrackplätze: Unfallbus (W1), Heli-Wrack (W2), Camper-Wrack (W3) und Container-Lager (W4).
 *
 * Die Wracks sind {@code b7_furniture}-Macroblöcke auf freiem Boden. Jeder gebaute Ort wird in ORTE
 * gesammelt und geloggt ({@code B7WRACKS ORT ...}). Mit b7.wracks=false oder in Altwelten entfällt alles.
 */
public final class B7Wracks {
    /**
     * Only the exact string "false" turns the scenes off; any other value, or a missing property,
     * leaves them on. The property is read once, when the class loads.
     */
    static final boolean AN =
            !"false".equals(System.getProperty("b7.wracks", "true"));
    /** Zähler je Objektklasse (Bus/Heli/Camper/Lager). */
    public static volatile int busse;
    /**
     * busAlt, heliAlt and camperAlt count attempts that gave up after the on-switch check, because
     * the model was missing or the place was blocked; the others count what was built. Every write
     * happens inside synchronized(B7Wracks.class), so concurrent ++ loses no updates.
     */
    public static volatile int busAlt;
    public static volatile int lager;
    public static volatile int container;
    public static volatile int stapel;
    public static volatile int treppen;
    public static volatile int helis;
    public static volatile int heliAlt;
    public static volatile int camper;
    public static volatile int camperAlt;

    /** Farben der Container. */
    static final String[] FARBEN = {"rot", "blau", "gruen", "orange", "grau", "tuerkis", "weiss", "braun"};

    /** Jeder tatsächlich gebaute Ort ("name x z richtung" bzw. "lager x0 z0 x1 z1"). */
    public static final Queue<String> ORTE = new ConcurrentLinkedQueue<>();
    /** Bereits gemeldete Orte, höchstens 512. */
    private static final Set<String> GEMELDET = ConcurrentHashMap.newKeySet();
    /**
     * Same rule as AN, but it only silences the log line in ort(); entries are still queued.
     */
    private static final boolean LOG_AN =
            !"false".equals(System.getProperty("b7.wracks.log", "true"));
    private static final Logger LOG =
            LoggerFactory.getLogger("B7Wracks");

    private B7Wracks() {}

    /**
     * An entry is added only while fewer than 512 distinct entries are recorded and the entry is
     * new, so a repeated string is queued and logged once. Once the cap is reached, every further
     * entry is dropped without a trace.
     */
    static void ort(String eintrag) {
        if (GEMELDET.size() < 512 && GEMELDET.add(eintrag)) {
            ORTE.add(eintrag);
            if (LOG_AN) LOG.info("B7WRACKS ORT {}", eintrag);
        }
    }

    /** Meldet die Weltposition einer Szene aus Ursprung, Szenenrotation und Lokalposition. */
    static void ortSzene(String name, V5Decor v, int ox, int oz, int rot, int lx, int lz, String drehung) {
        // The rotated local offset is taken from ox|oz; adding v.originX|originZ turns it into the
        // world position written into the entry.
        int[] w = at(ox, oz, rot, lx, lz);
        ort(name + " " + (v.originX + w[0]) + " " + (v.originZ + w[1]) + " " + drehung);
    }

    /** Blockzustand eines Teils eines b7_furniture-Macroblocks. */
    static BlockState geraet(String name, String facing, int part, int state) {
        // Builds the id "b7_furniture:"+name with facing, part and state properties. Callers treat
        // a null result as a missing model and give up before touching any block.
        return V5Decor.b("b7_furniture:" + name,
                "facing", facing, "part", String.valueOf(part), "state", String.valueOf(state));
    }

    /** Local (dlang/dquer zum Szenen-Ursprung) → Welt unter der Szenenrotation. */
    static int[] at(int ox, int oz, int rot, int dlang, int dquer) {
        // Turns the local vector by quarter turns. Rot 1 maps (dlang, dquer) to (-dquer, dlang),
        // so ox=oz=0, dlang 2, dquer 3 gives (-3, 2). Rot 2 negates both, and rot 3 gives (dquer,
        // -dlang). Any other value, negative ones included, acts as 0.
        return switch (rot) {
            case 1 -> new int[]{ox - dquer, oz + dlang};
            case 2 -> new int[]{ox - dlang, oz - dquer};
            case 3 -> new int[]{ox + dquer, oz - dlang};
            default -> new int[]{ox + dlang, oz + dquer};
        };
    }

    /** Lokale Achsen-Richtung unter der Szenenrotation (für vanilla Block-facing). */
    static String face(int rot, int local) {
        // Adds the scene rotation to the local direction index modulo 4; floorMod keeps negative
        // sums in range, e.g. rot 3 with local 2 selects FACINGS[1].
        return V5Decor.FACINGS[Math.floorMod(local + rot, 4)];
    }

    /** Stabile Seed-Mischung je Detail (kein java.util.Random). */
    static long mix(long a, long deko) {
        // Multiplication binds before ^, so deko is scaled by the constant before it is xored into
        // a; two xor-shift steps and a multiply then spread the bits. The result depends only on a
        // and deko, with no shared state.
        long z = a ^ deko * 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 31)) * 0xBF58476D1CE4E5B9L;
        return z ^ (z >>> 29);
    }

    static int pick(long a, long deko, int n) {
        // floorMod maps the possibly negative hash into 0..n-1. n must be positive, because
        // floorMod by 0 throws ArithmeticException.
        return Math.floorMod(mix(a, deko), n);
    }

    /**
     * W1 — Unfallbus-Szene: liegender 12×4-Bus auf einem Bodenfleck, dazu Kistentreppe, Bremsspur,
     * Glasscherben, Gepäck, Leiche, Schädel und Bewuchs.
     * @param rot {0,1,2,3} Szenenrichtung (Stück-Facing + Localpos-Drehung).
     * @return true = gebaut, false = abgeschaltet, Altwelt, Modell fehlt oder Platz belegt.
     */
    static boolean bus(V5Decor v, int ox, int oz, int rot, long a) {
        if (B7Altwelt.ALT) return false;
        if (!AN) return false;
        String fn = face(rot, 0);
        // State 2 for one hash value in four, state 3 otherwise.
        int part = pick(a, 1, 4) == 0 ? 2 : 3;
        // Probing part 0 first means a missing model is counted in busAlt before any block is
        // written.
        if (geraet("wrack_bus_liegend", fn, 0, part) == null) { synchronized (B7Wracks.class) { busAlt++; } return false; }
        // Platzbedarf prüfen: jedes Busfeld muss frei und nicht am Rand sein
        for (int lane = 0; lane < 4; lane++) {
            for (int x = 0; x < 12; x++) {
                // The footprint is four lanes across (dlang -2..1) and twelve rows long (dquer
                // -6..5). All 48 fields are tested before the first block is placed, so one
                // blocked field leaves the world untouched.
                int[] w = at(ox, oz, rot, lane - 2, x - 6);
                if (!v.open(w[0], w[1]) || v.nearEdge(w[0], w[1])) { synchronized (B7Wracks.class) { busAlt++; } return false; }
            }
        }
        // Elliptischer Bodenfleck um den Bus, mit Fahrspur
        for (int y = -10; y <= 14; y++) {
            for (int x = -9; x <= 9; x++) {
                // Scaling y by 0.75 stretches the patch along dquer. A field is kept while
                // hypot(x, 0.75·y) ≤ 9.5: x 5, y 10 gives about 9.01 and stays, while x 6, y 10
                // gives about 9.6 and is skipped.
                double d = Math.hypot(x, y * 0.75);
                if (d > 9.5) continue;
                // With x+64 and y+64 the detail key is positive and distinct for every field in
                // this range, since y+64 stays below 131. Each field's hash is reused below for
                // the tile choice and the skip test.
                long h = mix(a, (x + 64) * 131L + y + 64L);
                int[] w = at(ox, oz, rot, x, y);
                // The skid strip spans dlang -2..1 and dquer 5..9, just past the bus end at dquer
                // 5. Its fields draw rooted dirt, dirt path or coarse dirt, the last for two of
                // four hash values.
                boolean spur = x >= -2 && x <= 1 && y >= 5 && y <= 9;
                // Off the strip, the inner ellipse (d < 7) takes coarse dirt for 3 of 8 hash
                // values, gravel for 2 and grass for 3; the outer ring takes coarse dirt for 2 of
                // 8 and grass otherwise.
                var ground = spur
                        ? V5Decor.mc((h & 3L) == 0 ? "rooted_dirt" : (h & 3L) == 1 ? "dirt_path" : "coarse_dirt")
                        : (d < 7
                        ? V5Decor.mc((h & 7L) < 3 ? "coarse_dirt" : (h & 7L) < 5 ? "gravel" : "grass_block")
                        : V5Decor.mc((h & 7L) < 2 ? "coarse_dirt" : "grass_block"));
                // A field is skipped when bits 8-10 are all zero, so about one field in eight
                // keeps its ground; a null tile is skipped too.
                if (ground != null && ((h >>> 8) & 7L) != 0L)
                    v.groundAt(w[0], w[1], ground, (byte) 13);
            }
        }
        for (int lane = 0; lane < 4; lane++)
            for (int x = 0; x < 12; x++) {
                int[] w = at(ox, oz, rot, lane - 2, x - 6);
                BlockState[] stack = new BlockState[3];
                for (int y = 0; y < 3; y++)
                    stack[y] = geraet("wrack_bus_liegend", fn, lane + 4 * (x + 12 * y), part);
                v.column(w[0], w[1], stack);
            }
        // From here on the bus counts as built; the stairs, marks and props below are optional and
        // never make the method return false.
        synchronized (B7Wracks.class) { busse++; }
        // Reported at local 0|-6, the first bus row, together with the bus facing.
        ortSzene("unfallbus", v, ox, oz, rot, 0, -6, fn);
        // Kistentreppe aus vier Teilen neben dem Bus
        String fk = face(rot, 1);
        var zu1 = at(ox, oz, rot, 3, -2);
        var zu2 = at(ox, oz, rot, 2, -2);
        // Both fields must be open and off the edge. Lower parts 0 and 1 and upper parts 2 and 3
        // go in as two-block columns, with parts 0 and 2 on the outer field.
        if (geraet("wrack_kistentreppe", fk, 0, 0) != null
                && v.open(zu1[0], zu1[1]) && v.open(zu2[0], zu2[1])
                && !v.nearEdge(zu1[0], zu1[1]) && !v.nearEdge(zu2[0], zu2[1])) {
            v.column(zu1[0], zu1[1],
                    geraet("wrack_kistentreppe", fk, 0, 0), geraet("wrack_kistentreppe", fk, 2, 0));
            v.column(zu2[0], zu2[1],
                    geraet("wrack_kistentreppe", fk, 1, 0), geraet("wrack_kistentreppe", fk, 3, 0));
            synchronized (B7Wracks.class) { treppen++; }
        }
        // Bremsspur in zwei Spuren, am Ende lückenhaft
        for (int y = 7; y <= 13; y++) {
            for (int side : new int[]{-1, +1}) {
                // Marks run along dquer 7..13 behind the bus at dlang -1 and +1; from y 11 on,
                // both shift by one, to 0 and 2.
                int dquer = side + (y >= 11 ? 1 : 0); // Spur ab y=11 leicht versetzt
                // On the last two rows a mark is dropped when pick yields 0, about one time in
                // three; the final row uses state 1.
                if (y >= 12 && pick(a, y * 7L + side, 3) == 0) continue;
                put(v, ox, oz, rot, dquer, y, geraet("wrack_bremsspur", fn, 0, y == 13 ? 1 : 0));
            }
        }
        // Glasscherben + Gepäck + Leiche + Schädel
        for (int[] s : new int[][]{{-1, -7}, {0, -7}, {1, -8}, {-3, -4}, {-3, -1}, {-3, 2}, {-3, 4}, {0, 6}})
            put(v, ox, oz, rot, s[0], s[1],
                    V5Decor.prop("glassshards", face(rot, pick(a, s[0] * 31L + s[1], 4))));
        // Each entry holds a name, dlang and dquer as strings. The facing hashes those coordinates
        // with factor 17, unlike the factor 31 used for the shards.
        for (String[] g : new String[][]{{"luggage", "2", "1"}, {"redluggage", "4", "0"},
                {"blueluggage", "5", "-4"}, {"knapsack", "3", "4"}, {"greyluggage", "4", "2"},
                {"b7_ruins:luggage_pile", "5", "-7"}})
            put(v, ox, oz, rot, Integer.parseInt(g[1]), Integer.parseInt(g[2]),
                    V5Decor.prop(g[0], face(rot, pick(a, Integer.parseInt(g[1]) * 17L + Integer.parseInt(g[2]), 4))));
        put(v, ox, oz, rot, 5, 6, V5Decor.prop("bodybag", face(rot, 3)));
        // The rotation property takes 0..15 from the hash, the sixteen rotation steps of a skull.
        put(v, ox, oz, rot, -4, 3, V5Decor.mc("skeleton_skull", "rotation", String.valueOf(pick(a, 99L, 16))));
        // 26 tries at hashed spots in dlang -9..9 and dquer -10..14. Spots inside dlang -3..2,
        // dquer -7..6 are skipped, so fewer than 26 plants can appear.
        for (int i = 0; i < 26; i++) {
            int x = pick(a, 500 + i, 19) - 9;
            int y = pick(a, 600 + i, 25) - 10;
            if (x >= -3 && x <= 2 && y >= -7 && y <= 6) continue; // Busfläche frei lassen
            // p runs 0..8: 0-3 short grass (4 of 9), 4-5 fern, 6 dandelion, 7 poppy, and 8
            // two-block tall grass with a lower and an upper half.
            int p = pick(a, 700 + i, 9);
            String gew = p < 4 ? "short_grass" : p < 6 ? "fern" : p < 7 ? "dandelion" : p < 8 ? "poppy" : "tall_grass";
            if (gew.equals("tall_grass"))
                put(v, ox, oz, rot, x, y, V5Decor.mc("tall_grass", "half", "lower"),
                        V5Decor.mc("tall_grass", "half", "upper"));
            else put(v, ox, oz, rot, x, y, V5Decor.mc(gew));
        }
        // The loop steps -5, -2, 1, 4, so moss lands at dlang -3 on dquer -4, -1, 2 and 5, along
        // the bus side.
        for (int x = -5; x <= 4; x += 3)
            put(v, ox, oz, rot, -3, x + 1, V5Decor.mc("moss_carpet"));
        return true;
    }

    /** Local-Koordinate eines Aufstellungsteils: dlang wird um M zur Mitte versetzt, nach part gedreht
     *  und auf baseDlang|baseDquer addiert. */
    static int[] lokal(int part, int M, int dlang, int dquer, int baseDlang, int baseDquer) {
        // Shifting dlang by M (callers pass the half length) turns the part about its middle. With
        // part 1, M 1, dlang 2, dquer 0 and base 3|0, lang is 1 and the result is (3, 1). As in
        // at(), part values outside 1-3 act as 0.
        int lang = dlang - M;
        return switch (part) {
            case 1 -> new int[]{baseDlang - dquer, baseDquer + lang};
            case 2 -> new int[]{baseDlang - lang, baseDquer - dquer};
            case 3 -> new int[]{baseDlang + dquer, baseDquer - lang};
            default -> new int[]{baseDlang + lang, baseDquer + dquer};
        };
    }

    /** Setzt einen M×T-Macroblock der Höhe H an baseDlang|baseDquer, gedreht nach part; false, wenn das
     *  Modell fehlt oder ein Feld belegt bzw. am Rand ist. */
    static boolean geraetSetzen(V5Decor v, int ox, int oz, int rot, String modell, int M, int H, int T,
                                int part, int baseDlang, int baseDquer, int zustand) {
        // The block facing turns with both the scene and the part.
        String fp = face(rot, part);
        if (geraet(modell, fp, 0, zustand) == null) return false;
        // mitteDquer is passed as lokal's M, so the long axis is centred: with M 3 it is 1, and dl
        // 0..2 becomes -1..1.
        int mitteDquer = M / 2;
        // All or nothing: every field of the M×T footprint is checked before any column is
        // written.
        for (int dl = 0; dl < M; dl++)
            for (int dq = 0; dq < T; dq++) {
                var w = lokal(part, mitteDquer, dl, dq, baseDlang, baseDquer);
                var xz = at(ox, oz, rot, w[0], w[1]);
                if (!v.open(xz[0], xz[1]) || v.nearEdge(xz[0], xz[1])) return false;
            }
        for (int dl = 0; dl < M; dl++)
            for (int dq = 0; dq < T; dq++) {
                var w = lokal(part, mitteDquer, dl, dq, baseDlang, baseDquer);
                var xz = at(ox, oz, rot, w[0], w[1]);
                BlockState[] stack = new BlockState[H];
                // The part index dl + M·(dq + T·sl) runs length fastest, then depth, then layer,
                // so an M×T×H model uses parts 0..M·T·H-1.
                for (int sl = 0; sl < H; sl++)
                    stack[sl] = geraet(modell, fp, dl + M * (dq + T * sl), zustand);
                v.column(xz[0], xz[1], stack);
            }
        return true;
    }

    /** Runder Bodenfleck mit Radius radius aus zufällig gewählten tiles; etwa jedes achte Feld bleibt. */
    static void boden(V5Decor v, int ox, int oz, int rot, long a, double radius, String... tiles) {
        // Scans the square of side 2·ceil(radius)+1 and keeps fields inside the circle.
        int rr = (int) Math.ceil(radius);
        for (int y = -rr; y <= rr; y++)
            for (int x = -rr; x <= rr; x++) {
                if (Math.hypot(x, y) > radius) continue;
                // The extra 9000 in the key gives hashes that differ from the bus ground patch for
                // the same field and seed.
                long h = mix(a, (x + 64) * 131L + y + 64L + 9000L);
                // One hash in eight (low three bits zero) leaves the field untouched.
                if ((h & 7L) == 0L) continue;
                var w = at(ox, oz, rot, x, y);
                // The tile comes from the bits above 8 modulo the list length, so a name listed
                // twice is drawn twice as often.
                var deco = V5Decor.mc(tiles[Math.floorMod(h >>> 8, tiles.length)]);
                if (deco != null) v.groundAt(w[0], w[1], deco, (byte) 13);
            }
    }

    /** Streut n Pflanzen im Quadrat ±r um den Ursprung, außer im Rechteck tabu {dlMin, dlMax, dqMin, dqMax}
     *  und auf belegten Feldern. */
    static void bewuchs(V5Decor v, int ox, int oz, int rot, long a, int n, int r, int[] tabu) {
        for (int i = 0; i < n; i++) {
            // Position and plant type come from the separate salts 800+i, 900+i and 1000+i, so
            // they vary independently per try.
            int dl = pick(a, 800 + i, 2 * r + 1) - r;
            int dq = pick(a, 900 + i, 2 * r + 1) - r;
            // The bounds of tabu are inclusive at both ends, and the array must hold four values.
            if (dl >= tabu[0] && dl <= tabu[1] && dq >= tabu[2] && dq <= tabu[3]) continue;
            int p = pick(a, 1000 + i, 9);
            String g = p < 4 ? "short_grass" : p < 6 ? "fern" : p < 7 ? "dandelion" : p < 8 ? "poppy" : "tall_grass";
            var w = at(ox, oz, rot, dl, dq);
            // Occupied fields are skipped here; put() places without this check.
            if (!v.open(w[0], w[1])) continue;
            if (g.equals("tall_grass")) v.column(w[0], w[1],
                    V5Decor.mc("tall_grass", "half", "lower"), V5Decor.mc("tall_grass", "half", "upper"));
            else v.column(w[0], w[1], V5Decor.mc(g));
        }
    }

    /**
     * W2 — Heli-Wrack: liegender Heli (3×11, 4 hoch) auf einem Einschlagfleck, zwei Rotorblätter,
     * Leiche, Überreste, Ölfass, Glasscherben und Bewuchs.
     */
    static boolean heli(V5Decor v, int ox, int oz, int rot, long a) {
        if (B7Altwelt.ALT) return false;
        if (!AN) return false;
        // State 3 for 3 of 5 hash values, state 2 for the other 2.
        int part = pick(a, 2, 5) < 3 ? 3 : 2;
        int H = 4;
        // T is the long side (11) and M the width (3) of the four-high model.
        int T = 11, M = 3;
        if (geraet("wrack_heli", face(rot, 1), 0, part) == null) { synchronized (B7Wracks.class) { heliAlt++; } return false; }
        int baseDlang = 3, baseDquer = 0;

        for (int dl = 0; dl < M; dl++)
            for (int dq = 0; dq < T; dq++) {
                // Part 1 with half width 1 puts the body on dlang 3 down to -7 and dquer -1..1:
                // lang runs -1..1 and dlang is 3 - dq. This repeats geraetSetzen's footprint test,
                // so the ground patch is laid only when the wreck fits.
                var w = lokal(1, M / 2, dl, dq, baseDlang, baseDquer);
                var xz = at(ox, oz, rot, w[0], w[1]);
                if (!v.open(xz[0], xz[1]) || v.nearEdge(xz[0], xz[1])) { synchronized (B7Wracks.class) { heliAlt++; } return false; }
            }
        // coarse_dirt is listed twice, so it takes two of five draws.
        boden(v, ox, oz, rot, a, 6.5, "coarse_dirt", "gravel", "black_concrete_powder",
                "coarse_dirt", "rooted_dirt");
        // geraetSetzen checks the footprint again after the ground patch and can still fail; the
        // patch then stays, and the attempt counts in heliAlt.
        if (!geraetSetzen(v, ox, oz, rot, "wrack_heli", M, H, T, 1, baseDlang, baseDquer, part)) {
            synchronized (B7Wracks.class) { heliAlt++; }
            return false;
        }
        synchronized (B7Wracks.class) { helis++; }
        ortSzene("heli", v, ox, oz, rot, baseDlang, 0, face(rot, 1));
        // Zwei liegende Rotorblätter neben dem Wrack
        geraetSetzen(v, ox, oz, rot, "wrack_rotorblatt", 1, 1, 3, 1, 6, -4, 0);
        // The first blade (part 1, base 6|-4) covers dlang 6, 5, 4 at dquer -4; this one (part 0,
        // base -3|3) covers dquer 3..5 at dlang -3. Both results are ignored, so a blocked blade
        // is simply left out.
        geraetSetzen(v, ox, oz, rot, "wrack_rotorblatt", 1, 1, 3, 0, -3, 3, 0);
        // Leiche, Überreste und Ölfass
        put(v, ox, oz, rot, -1, 3, V5Decor.prop("bodybag", face(rot, 1)));
        put(v, ox, oz, rot, 4, -2, V5Decor.prop("remains_1", face(rot, 2)));
        put(v, ox, oz, rot, -3, -3, V5Decor.prop("oildrum", face(rot, 0)));
        // Glasscherben
        for (int[] s : new int[][]{{4, 0}, {5, 1}, {4, -1}, {2, 2}})
            put(v, ox, oz, rot, s[0], s[1],
                    V5Decor.prop("glassshards", face(rot, pick(a, s[0] * 31L + s[1], 4))));
        // The tabu box dlang -8..4, dquer -2..2 covers the body footprint with one field to spare
        // on each side.
        bewuchs(v, ox, oz, rot, a, 18, 7, new int[]{-8, 4, -2, 2});
        return true;
    }

    /**
     * W3 — Camper-Wrack: Wohnmobil (5×7, 3 hoch) auf Kiesboden mit zwei Stühlen, Müllsack und Bewuchs.
     */
    static boolean camper(V5Decor v, int ox, int oz, int rot, long a) {
        if (B7Altwelt.ALT) return false;
        if (!AN) return false;
        // Choices 0..3 map to states 1, 2, 3, 3, so state 3 takes half the draws.
        int choice = pick(a, 3, 4);
        int part = choice == 0 ? 1 : choice == 1 ? 2 : 3;
        int H = 3, M = 5, T = 7;
        if (geraet("wrack_wohnmobil", face(rot, 3), 0, part) == null) { synchronized (B7Wracks.class) { camperAlt++; } return false; }
        for (int dl = 0; dl < M; dl++)
            for (int dq = 0; dq < T; dq++) {
                // Part 3 with half length 2 and base -3|1 gives dlang = -3 + dq and dquer = 1 -
                // lang, so the footprint is dlang -3..3 and dquer -1..3.
                var w = lokal(3, M / 2, dl, dq, -3, 1);
                var xz = at(ox, oz, rot, w[0], w[1]);
                if (!v.open(xz[0], xz[1]) || v.nearEdge(xz[0], xz[1])) { synchronized (B7Wracks.class) { camperAlt++; } return false; }
            }
        // The gravel patch is laid only after the footprint test has passed.
        boden(v, ox, oz, rot, a, 5.0, "gravel", "coarse_dirt", "grass_block");
        if (!geraetSetzen(v, ox, oz, rot, "wrack_wohnmobil", M, H, T, 3, -3, 1, part)) {
            synchronized (B7Wracks.class) { camperAlt++; }
            return false;
        }
        synchronized (B7Wracks.class) { camper++; }
        ortSzene("wohnmobil", v, ox, oz, rot, -3, 1, face(rot, 3));
        // Zwei Stühle und ein Müllsack vor dem Wohnmobil
        put(v, ox, oz, rot, -1, 4, V5Decor.prop("foldingchair", face(rot, 0)));
        put(v, ox, oz, rot, 1, 5, V5Decor.prop("plasticchair", face(rot, 0)));
        put(v, ox, oz, rot, 5, 0, V5Decor.prop("trashbag_2", face(rot, 3)));
        // The tabu box dlang -4..4, dquer -2..4 covers the footprint dlang -3..3, dquer -1..3 with
        // one field of margin.
        bewuchs(v, ox, oz, rot, a, 14, 6, new int[]{-4, 4, -2, 4});
        return true;
    }

    /** Setzt einen Blockstapel an die Lokalposition, sofern das unterste Element existiert. */
    static void put(V5Decor v, int ox, int oz, int rot, int dlang, int dquer, BlockState... stack) {
        // Only the bottom element is tested. The column is written without checking whether the
        // field is open, and null entries above the bottom are passed on as they are.
        if (stack.length == 0 || stack[0] == null) return;
        var xz = at(ox, oz, rot, dlang, dquer);
        v.column(xz[0], xz[1], stack);
    }

    /**
     * W4 — Container-Lager: Betonfläche mit Reihen aus 20/40-Fuß-Containern, teils gestapelt mit
     * {@code wrack_kistentreppe}, ein kleines Büro, verstreute Deko und ein Gitterzaun an der Vorderkante.
     */
    static boolean container(V6Bauten b) {
        if (B7Altwelt.ALT) return false;
        if (!AN) return false;
        // b.dir(1) supplies the facing for every container, stair and model check in the yard.
        String fn = b.dir(1);
        // Only the red 20-foot model is probed here; other colours and sizes are checked per
        // container in setze().
        if (geraet("container20_rot", fn, 0, 0) == null) return false;

        // bx and bz bound every loop below; the floor from 0|0 to bx-1|bz-1 becomes grey concrete.
        int bx = b.A, bz = b.D;
        b.groundBox(0, 0, bx - 1, bz - 1, V6Bauten.b("gray_concrete"));

        // Containerreihen alle 5 Blöcke ab z=2
        int reihe = 0;
        // Rows start every 5 blocks, each using z..z+2, and one needs z+3 < bz-1; bz 20 gives rows
        // at z 2, 7 and 12.
        for (int z = 2; z + 3 < bz - 1; z += 5) {
            // Only the first row (z 2) has z ≤ 4; it stops at bx-7, before the office at x
            // bx-5..bx-2.
            int ausdehnung = z <= 4 ? bx - 7 : bx - 1; // vordere Reihen enden vor dem Büro
            int x = 2;
            while (true) {
                // A 40-foot container (12 long) is tried with a 40 % chance, and only while at
                // least 15 blocks remain; otherwise it is 20-foot (6 long).
                int st = (ausdehnung - x >= 15 && b.chance(0.4, x, z, 371L)) ? 12 : 6;
                // Example with a row end of 29: at x 2 a 12 fits (2+15 ≤ 29) and the next x is 17.
                // With 12 left it takes a 6, and 17+9 ≤ 29 fits. At x 26, 26+8 > 29 ends the row.
                if (x + st + 3 > ausdehnung) { // zu lang: 40-Fuß auf 20-Fuß kürzen, sonst Reihe beenden
                    if (st == 12) st = 6;
                    if (x + st + 2 > ausdehnung) { reihe++; break; }
                }
                // x1 is the last x of the container; setze builds from x1 backwards.
                int x1 = x + st - 1;
                String tuch = FARBEN[b.rnd(FARBEN.length, x, z, 372L)];
                int rolle = b.rnd(20, x, z, 374L);
                int rechts = rolle < 12 ? 0 : rolle < 17 ? 1 : 2; // Zustand: 60 % 0, 25 % 1, 15 % 2
                boolean unten = b.chance(0.5, x, z, 373L);
                // On failure x still advances by the length plus three, and no aisle is reserved
                // for this spot.
                if (!setze(b, tuch, st, x1, 0, z + 1, rechts)) { x += st + 3; continue; }
                // The second container goes on deck 3 (y 4..6) in its own colour, in state 2 with
                // a 15 % chance.
                if (unten && setze(b, FARBEN[b.rnd(FARBEN.length, x, z, 375L)], st, x1, 3, z + 1,
                        b.chance(0.15, x, z, 376L) ? 2 : 0)) {
                    synchronized (B7Wracks.class) { stapel++; }
                    // Treppe auf den gestapelten Container
                    int dz = z + 2;
                    // All four cells must be free. Parts 0 and 2 go at x1+2 and parts 1 and 3 at
                    // x1+1, the lower ones at y 1 and the upper ones at y 2.
                    if (geraet("wrack_kistentreppe", fn, 0, 0) != null
                            && b.free(x1 + 1, 1, dz) && b.free(x1 + 2, 1, dz)
                            && b.free(x1 + 1, 2, dz) && b.free(x1 + 2, 2, dz)) {
                        b.set(x1 + 2, 1, dz, geraet("wrack_kistentreppe", fn, 0, 0));
                        b.set(x1 + 2, 2, dz, geraet("wrack_kistentreppe", fn, 2, 0));
                        b.set(x1 + 1, 1, dz, geraet("wrack_kistentreppe", fn, 1, 0));
                        b.set(x1 + 1, 2, dz, geraet("wrack_kistentreppe", fn, 3, 0));
                        synchronized (B7Wracks.class) { treppen++; }
                    }
                }
                // Gang neben dem Container freihalten
                for (int gx = x1 + 1; gx <= x1 + 2; gx++)
                    for (int gz = z; gz <= z + 2; gz++)
                        for (int gy = 1; gy <= 2; gy++) b.keepFree(gx, gy, gz);
                // This leaves x1+1..x1+3 empty before the next container; the aisle reserved above
                // is the first two of those blocks.
                x += st + 3;
            }
        }
        // Büro aus weißem Beton mit Steinplatten-Dach und Eisentür
        BlockState wand = V6Bauten.b("white_concrete");
        // Walls at y 1..2 go around x bx-5..bx-2, z 1..3. Only perimeter cells are set, leaving
        // two open cells inside at z 2.
        for (int gy = 1; gy <= 2; gy++)
            for (int gx = bx - 5; gx <= bx - 2; gx++)
                for (int gz = 1; gz <= 3; gz++)
                    if (gx == bx - 5 || gx == bx - 2 || gz == 1 || gz == 3)
                        b.set(gx, gy, gz, wand);
        // Slabs at y 3 roof all twelve cells of the office.
        for (int gx = bx - 5; gx <= bx - 2; gx++)
            for (int gz = 1; gz <= 3; gz++)
                b.set(gx, 3, gz, b.slab("smooth_stone_slab", false));
        // The door cell lies in the wall row z 1 set above; the fence gap at bx-4 lines up with
        // it.
        b.door(bx - 4, 1, 1, "iron_door", 0, true, false);
        // Verstreute Deko
        for (int i = 0; i < 5; i++)
            b.prop(1 + b.rnd(bx - 2, 353L, i), 1, 1 + b.rnd(bz - 2, 354L, i),
                    b.pick(new String[]{"woodenpallets", "oildrum", "zcraft_decorations:sfz_zawudui",
                            "zcraft_decorations:liftcart"}, 355L, i), b.rnd(4, 356L, i));
        // Gitterzaun an der Vorderkante mit Lücken für Einfahrt und Bürotür
        BlockState tor = V6Bauten.b("iron_bars");
        // The test |gx-3| ≤ 2 leaves x 1..5 open as the entrance, and x bx-4 stays open in line
        // with the office door. Bars go in at y 1..2, and only on free cells.
        for (int gx = 0; gx < bx; gx++)
            if (Math.abs(gx - 3) > 2 && gx != bx - 4)
                for (int gy = 1; gy <= 2; gy++)
                    if (b.free(gx, gy, 0)) b.set(gx, gy, 0, tor);

        // Counted after all placement; the method returns true even if no container fitted.
        synchronized (B7Wracks.class) { lager++; }
        // Lager-Box in Weltkoordinaten melden
        V5Decor v = b.decor();
        // The two box corners become world positions; min and max put the smaller coordinates
        // first, whichever way b maps the corners.
        int wx0 = v.originX + b.worldX(0, 0), wz0 = v.originZ + b.worldZ(0, 0);
        int wx1 = v.originX + b.worldX(bx - 1, bz - 1), wz1 = v.originZ + b.worldZ(bx - 1, bz - 1);
        ort("lager " + Math.min(wx0, wx1) + " " + Math.min(wz0, wz1) + " "
                + Math.max(wx0, wx1) + " " + Math.max(wz0, wz1));
        return true;
    }

    /** Setzt einen Container (20 oder 40 Fuß) von x1 rückwärts, drei Blöcke tief um z0, auf Höhe deck. */
    static boolean setze(V6Bauten b, String tuch, int st, int x1, int deck, int z0, int zustand) {
        // st 12 selects the 40-foot model and any other length the 20-foot one, e.g.
        // "container40_blau".
        String modell = "container" + (st == 12 ? 40 : 20) + "_" + tuch;
        String fn = b.dir(1);
        if (geraet(modell, fn, 0, zustand) == null) return false;
        // All 3·st·3 cells (x1-st+1..x1, y 1+deck..3+deck, z z0-1..z0+1) must be free before any
        // is set, so a partly blocked container is skipped whole.
        for (int dz = 0; dz < 3; dz++)
            for (int dx = 0; dx < st; dx++)
                for (int dy = 0; dy < 3; dy++)
                    if (!b.free(x1 - dx, 1 + deck + dy, z0 + dz - 1)) return false;
        // The part index dz + 3·(dx + st·dy) runs depth fastest, then length, then layer; for st 6
        // the last part is 2 + 3·(5 + 12) = 53.
        for (int dz = 0; dz < 3; dz++)
            for (int dx = 0; dx < st; dx++)
                for (int dy = 0; dy < 3; dy++)
                    b.set(x1 - dx, 1 + deck + dy, z0 + dz - 1,
                            geraet(modell, fn, dz + 3 * (dx + st * dy), zustand));
        // Counts every container, stacked or not.
        synchronized (B7Wracks.class) { container++; }
        return true;
    }
}
