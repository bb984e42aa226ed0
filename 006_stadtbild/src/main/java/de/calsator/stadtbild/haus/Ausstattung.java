/*
 * Furnishes one house inside a block buffer: the static entry haus builds an instance, runs
 * ausstatten and returns the counts per kind. ausstatten rolls deterministic chances from the
 * buffer seed, the house corners and a fixed key for each step. It finds places with the wall,
 * table or shelf searches and writes blocks through the buffer. Each placed device position goes
 * into geraete, so later searches keep their distance from earlier ones. Order matters: the alarm
 * must exist before the calendar and code note, the fallback device comes after all rolls, and
 * ceiling lights come last.
 */
package de.calsator.stadtbild.haus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Innenausstattung eines Hauses: setzt Behelfsgeräte, Regale und Deckenlichter
 * an passende Plätze im Puffer und zählt die gesetzten Blöcke je Art.
 */
final class Ausstattung {

    /**
     * True unless the system property b7.ausstattung is exactly "false"; a missing property also
     * gives true.
     */
    static final boolean AN = !"false".equals(System.getProperty("b7.ausstattung"));

    /**
     * Direction table shared by all searches: index d steps by (DX[d], DZ[d]), so 0 is -z, 1 is
     * +x, 2 is +z and 3 is -x.
     */
    private static final int[] DX = {0, 1, 0, -1};
    private static final int[] DZ = {-1, 0, 1, 0};

    private final Puffer puffer;
    private final HausInfo info;
    /**
     * Mixes the house corner and floor count into every roll, so houses sharing a buffer seed
     * still roll differently; e.g. a0=3, d0=2 and three floors give 3*131 + 2*17 + 3 = 430.
     */
    private final int salz;
    /**
     * Positions of placed devices, wall devices at their block height rather than the standing
     * level; abstand measures against all of them.
     */
    private final List<int[]> geraete = new ArrayList<>();
    /**
     * Total placements over all kinds, raised together with je by zaehle.
     */
    int gesetzt;
    /**
     * Count per kind, key-sorted by the TreeMap; haus returns this map itself.
     */
    final Map<String, Integer> je = new TreeMap<>();

    private Ausstattung(Puffer puffer, HausInfo info) {
        this.puffer = puffer;
        this.info = info;
        this.salz = info.a0() * 131 + info.d0() * 17 + info.stockwerke();
    }

    /**
     * Only entry point: a fresh instance per call, so geraete and the counts never carry over
     * between houses.
     */
    static Map<String, Integer> haus(Puffer puffer, HausInfo info) {
        Ausstattung s = new Ausstattung(puffer, info);
        s.ausstatten();
        return s.je;
    }

    /**
     * Null is treated as air, so positions the buffer has no block for count as empty.
     */
    private static boolean luft(BlockState b) { return b == null || b.isAir(); }

    /**
     * Returns a value in [0, n) that is fixed for a given buffer seed, house and key.
     * Multiplication binds before XOR, so the seed is XORed with salz and key, each scaled by its
     * own constant, then mixed by three xor-shift-multiply rounds. n must be positive or
     * remainderUnsigned throws, which is why callers test for empty lists first.
     */
    private int zufall(int n, int key) {
        long z = puffer.b7$saat() ^ salz * 0x9E3779B97F4A7C15L ^ key * 0xC2B2AE3D27D4EB4FL;
        z = (z ^ (z >>> 33)) * 0xFF51AFD7ED558CCDL;
        z = (z ^ (z >>> 33)) * 0xC4CEB9FE1A85EC53L;
        z ^= z >>> 33;
        return (int) Long.remainderUnsigned(z, n);
    }

    /**
     * True in anteil out of basis cases: wurf(9, 10, 1) holds when zufall yields 0 to 8.
     */
    private boolean wurf(int anteil, int basis, int key) {
        return zufall(basis, key) < anteil;
    }

    /**
     * A free cell lies inside the buffer, holds air or nothing, and is not set in the reserved bit
     * set.
     */
    private boolean frei(int x, int y, int z) {
        return puffer.b7drin(x, y, z) && luft(puffer.holen(x, y, z)) && !puffer.b7$reserviert().get(puffer.b7idx(x, y, z));
    }

    private boolean voll(int x, int y, int z) {
        return puffer.b7$voll(puffer.holen(x, y, z));
    }

    /**
     * Looks for buffer marker 1, the value the wall checks treat as a door, in a (2r+1) by (2r+1)
     * square from one level below to one above the spot; with r=1 that is 27 cells.
     */
    private boolean tuerNah(int x, int y, int z, int r) {
        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++)
                for (int dy = -1; dy <= 1; dy++)
                    if (puffer.b7marke(x + dx, y + dy, z + dz) == 1) return true;
        return false;
    }

    /**
     * Chebyshev distance: a device at (5,2,5) blocks (7,2,6) for mind 3 because max(2,0,1)=2 < 3;
     * with no devices yet, every spot passes.
     */
    private boolean abstand(int x, int y, int z, int mind) {
        for (int[] g : geraete)
            if (Math.max(Math.abs(g[0] - x), Math.max(Math.abs(g[1] - y), Math.abs(g[2] - z))) < mind) return false;
        return true;
    }

    /**
     * Top edge height per block state, held in one concurrent map shared by all instances.
     */
    private static final java.util.Map<net.minecraft.world.level.block.state.BlockState, Double> OBEN = new java.util.concurrent.ConcurrentHashMap<>();

    private static double oben(net.minecraft.world.level.block.state.BlockState b) {
        if (luft(b)) return -1; // Luft trägt nichts
        // The shape is taken at the origin in an empty getter, so the height depends on the state
        // alone; an empty shape or any runtime error is cached as -1, which tischOk rejects.
        return OBEN.computeIfAbsent(b, bb -> {
            try {
                net.minecraft.world.phys.shapes.VoxelShape sh = bb.getShape(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
                return sh.isEmpty() ? -1.0 : sh.max(net.minecraft.core.Direction.Axis.Y);
            } catch (RuntimeException e) { return -1.0; }
        });
    }

    /** Stehplatz: y und y+1 sind frei, darunter liegt ein voller Block. Auf y == 1 zählt auch ein fehlender Block als Boden. */
    private boolean steht(int x, int y, int z) {
        net.minecraft.world.level.block.state.BlockState under = puffer.holen(x, y - 1, z);
        boolean plattform = (y == 1) ? (under == null || puffer.b7$voll(under)) : puffer.b7$voll(under);
        return frei(x, y, z) && frei(x, y + 1, z) && plattform;
    }

    /**
     * Bounds are inclusive and match only when a0 <= a1 and d0 <= d1.
     */
    private boolean imHaus(int x, int z) {
        return x >= info.a0() && x <= info.a1() && z >= info.d0() && z <= info.d1();
    }

    private void zaehle(String kind) { je.merge(kind, 1, Integer::sum); gesetzt++; }

    // ------------------------------------------------------------ Plätze
    private boolean wandOk(int x, int y, int z, int d, boolean eingang, int abst) {
        // (rx, rz) is the cell behind the spot, opposite to d; the facing later passed to
        // wandSetzen comes from d, so the device points away from this wall.
        int rx = x - DX[d], rz = z - DZ[d];
        if (!steht(x, y, z) || !imHaus(x, z)) return false;
        // The wall must be full at both standing heights and still be non-air one level higher, so
        // a single block or a low sill does not count as a wall.
        if (!(voll(rx, y, rz) && voll(rx, y + 1, rz)) || luft(puffer.holen(rx, y + 2, rz))) return false;
        // y+1 über dem Platz muss frei sein
        // links/rechts entlang der Wand nur Luft oder volle Blöcke
        if (!frei(x, y + 1, z)) return false;
        // (sx, sz) is the unit step along the wall: for d=0 (facing -z) it is (1, 0), so the side
        // neighbours are x-1 and x+1.
        int sx = DZ[d] != 0 ? 1 : 0, sz = DX[d] != 0 ? 1 : 0;
        for (int s = -1; s <= 1; s += 2) {
            net.minecraft.world.level.block.state.BlockState seite = puffer.holen(x + sx * s, y + 1, z + sz * s);
            if (!luft(seite) && !puffer.b7$voll(seite)) return false;
        }
        boolean tuerim = false;
        // Door markers are looked for up to two cells left and right along the wall line at floor
        // height, not directly behind the spot.
        for (int k = -2; k <= 2; k++) if (k != 0 && puffer.b7marke(rx + sx * k, y, rz + sz * k) == 1) tuerim = true;
        if (eingang != tuerim) return false; // Eingangswand = hat Tür; sonst frei
        // Non-entrance spots also stay one cell clear of doors in front of the wall, in any
        // direction.
        if (!eingang && tuerNah(x, y, z, 1)) return false;
        // Spacing is measured at y+1, where wandSetzen puts the device.
        return abstand(x, y + 1, z, abst);
    }

    /**
     * Prepends facing with the direction of d to the given key/value pairs; if the buffer cannot
     * build the state it returns false and places nothing, so callers count only real placements.
     */
    private boolean wandSetzen(int x, int y, int z, int d, String id, String... props) {
        String[] p = new String[props.length + 2];
        p[0] = "facing";
        p[1] = puffer.b7$richtung(d);
        System.arraycopy(props, 0, p, 2, props.length);
        net.minecraft.world.level.block.state.BlockState b = puffer.b7$block(id, p);
        if (b == null) return false;
        puffer.setzen(x, y + 1, z, b); // vor der Wand, eine Höhe über dem Stehplatz
        geraete.add(new int[]{x, y + 1, z});
        return true;
    }

    /** Namen, die nie ein Gerät tragen — Heizung, Sitz, Kiste, Herd, Waschbecken, Lampe... */
    private static final java.util.regex.Pattern NIE = java.util.regex.Pattern.compile("(radiator|heizung|heizkoerper|teddy|plush|kuscheltier|cauldron|kessel|_bed|bett|sofa|couch|chair|stuhl|stool|hocker|crate|kiste|box|barrel|fass|trash|muell|bag|sack|pile|haufen|wardrobe|fridge|kuehl|freezer|stove|herd|oven|ofen|sink|spuele|toilet|bath|wanne|washing|wasch|lamp|lantern|curtain|vorhang|plant|pflanze|pot$|vase)");
    /** Namen tischartiger Blöcke. */
    private static final java.util.regex.Pattern TISCH = java.util.regex.Pattern.compile("(table|desk|tisch|counter|theke|tresen|kommode|dresser|nightstand|sideboard|cabinet|drawer|schublade|kitchen|kueche|workbench|werkbank|bar_|_bar$|vitrine|showcase)");
    /** Namen von Lichtquellen: steht schon eine im Raum, bekommt er kein Deckenlicht. */
    private static final java.util.regex.Pattern LICHT = java.util.regex.Pattern.compile("(lamp|lantern|laterne|leucht|light_|_light$|chandelier|kronleuchter|candle|kerze|torch|fackel|glowstone|sea_lantern|shroomlight|froglight|neon|spot)");

    /** Registry-Name eines Blocks, leer bei null oder Fehler. */
    private static String registername(net.minecraft.world.level.block.state.BlockState b) {
        if (b == null) return "";
        try { return String.valueOf(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(b.getBlock())); }
        catch (Throwable t) { return ""; }
    }

    /**
     * Ob ein Block nach seinem Namen ein Gerät tragen darf: tischartig und nicht ausgeschlossen.
     */
    static boolean traegtGeraet(String name) {
        if (name == null) return false;
        // nur der Pfad ohne Namensraum zählt
        String n = name.substring(name.indexOf(':') + 1);
        // Exclusions win: "kitchen_sink" matches kitchen in TISCH but sink in NIE, so it carries
        // nothing, while "office_desk" is accepted.
        return !NIE.matcher(n).find() && TISCH.matcher(n).find();
    }

    /**
     * Checks the cell (x, y, z) on top of a table one level below and returns the direction from
     * the table to a standing spot beside it, or -1; that direction becomes the facing, so the
     * device turns toward where a person stands.
     */
    private int tischOk(int x, int y, int z, int abst) {
        // The table cell must lie inside the buffer, since the checks below read it.
        if (!imHaus(x, z) || !frei(x, y, z) || !puffer.b7drin(x, y - 1, z)) return -1;
        net.minecraft.world.level.block.state.BlockState b = puffer.holen(x, y - 1, z);
        if (luft(b) || puffer.b7$voll(b)) return -1; // Tisch: weder Luft noch voller Block...
        if (!traegtGeraet(registername(b))) return -1; // ...und eine Art, die ein Gerät trägt
        // Oberkante muss fast blockhoch sein
        double oben = oben(b);
        // Accepts tops from 0.86 to 1.0: a 14/16 top (0.875) passes, a 13/16 top (0.8125) fails.
        if (oben < 0.86 || oben > 1.0) return -1;
        if (!abstand(x, y, z, abst)) return -1;
        // Directions are tried from 0 to 3, so the first standing spot found fixes the facing.
        for (int d = 0; d < 4; d++) if (steht(x + DX[d], y - 1, z + DZ[d])) return d; // Richtung zu einem Stehplatz neben dem Tisch
        return -1;
    }

    /**
     * Same property layout as wandSetzen, but the block goes into (x, y, z) itself because tischOk
     * already returned the cell above the table.
     */
    private boolean tischSetzen(int x, int y, int z, int d, String id, String... props) {
        String[] p = new String[props.length + 2];
        p[0] = "facing";
        p[1] = puffer.b7$richtung(d);
        System.arraycopy(props, 0, p, 2, props.length);
        net.minecraft.world.level.block.state.BlockState b = puffer.b7$block(id, p);
        if (b == null) return false;
        puffer.setzen(x, y, z, b);
        geraete.add(new int[]{x, y, z});
        return true;
    }

    /**
     * Rooms whose usage equals one of the names, in room order; a room without a usage entry gets
     * "" and matches only if "" itself is passed.
     */
    private List<int[]> raeume(String... nutz) {
        List<int[]> out = new ArrayList<>();
        for (int i = 0; i < info.raeume().size(); i++) {
            String n = i < info.nutzung().size() ? info.nutzung().get(i) : "";
            for (String s : nutz) if (n.equals(s)) { out.add(info.raeume().get(i)); break; }
        }
        return out;
    }

    /**
     * Starts at a random room and visits each once in wrap-around order, returning the first wall
     * spot as {x, standing y, z, d}. Scanning runs over z, then x, so spots toward the low corner
     * win; rot only changes which direction is tried first at each cell.
     */
    private int[] wandImRaum(List<int[]> rr, int key, int abst) {
        if (rr.isEmpty()) return null;
        int start = zufall(rr.size(), key);
        for (int ri = 0; ri < rr.size(); ri++) {
            int[] raum = rr.get((start + ri) % rr.size());
            // Corners may come in either order, hence min and max; raum[4] is the standing level
            // above the floor.
            int y = raum[4], ax0 = Math.min(raum[0], raum[2]), ax1 = Math.max(raum[0], raum[2]);
            int az0 = Math.min(raum[1], raum[3]), az1 = Math.max(raum[1], raum[3]);
            // The key is the same for every room, so rot is too.
            int rot = zufall(4, key + 1);
            for (int z = az0; z <= az1; z++)
                for (int x = ax0; x <= ax1; x++)
                    for (int k = 0; k < 4; k++) {
                        int d = (rot + k) % 4;
                        if (wandOk(x, y, z, d, false, abst)) return new int[]{x, y, z, d};
                    }
        }
        return null;
    }

    /**
     * Like wandImRaum but for table tops: the table is checked at the standing level raum[4], and
     * the returned y is one above it.
     */
    private int[] tischImRaum(List<int[]> rr, int key, int abst) {
        if (rr.isEmpty()) return null;
        int start = zufall(rr.size(), key);
        for (int ri = 0; ri < rr.size(); ri++) {
            int[] raum = rr.get((start + ri) % rr.size());
            int y = raum[4], ax0 = Math.min(raum[0], raum[2]), ax1 = Math.max(raum[0], raum[2]);
            int az0 = Math.min(raum[1], raum[3]), az1 = Math.max(raum[1], raum[3]);
            for (int z = az0; z <= az1; z++)
                for (int x = ax0; x <= ax1; x++) {
                    int d = tischOk(x, y + 1, z, abst);
                    if (d >= 0) return new int[]{x, y + 1, z, d};
                }
        }
        return null;
    }

    /** Wandplatz im Erdgeschoss nahe einer Tür in der Gebäudehülle. */
    private int[] amEingang(int key) {
        int y = 1; ArrayList<int[]> tuer = new ArrayList<>();
        for (int z = info.d0(); z <= info.d1(); z++)
            for (int x = info.a0(); x <= info.a1(); x++)
                if (puffer.b7marke(x, y, z) == 1 && (z == info.d0() || z == info.d1() || x == info.a0() || x == info.a1()))
                    tuer.add(new int[]{x, z});
        if (tuer.isEmpty()) return null;
        // Starts at a random door, then searches squares of radius 1 to 3 around each door in turn
        // for an entrance wall spot with spacing 2; the first hit wins.
        int start = zufall(tuer.size(), key);
        for (int k = 0; k < tuer.size(); k++) {
            int[] t = tuer.get((start + k) % tuer.size());
            for (int r = 1; r <= 3; r++)
                for (int dx = -r; dx <= r; dx++)
                    for (int dz = -r; dz <= r; dz++) {
                        int x = t[0] + dx, z = t[1] + dz;
                        for (int d = 0; d < 4; d++) if (wandOk(x, y, z, d, true, 2)) return new int[]{x, y, z, d};
                    }
        }
        return null;
    }

    /**
     * Scans levels -6 to 29 over the footprint and returns true at the first block whose id
     * contains one of the listed fragments.
     */
    private boolean hatWasser() {
        for (int y = -6; y < 30; y++)
            for (int z = info.d0(); z <= info.d1(); z++)
                for (int x = info.a0(); x <= info.a1(); x++) {
                    net.minecraft.world.level.block.state.BlockState b = puffer.holen(x, y, z);
                    if (luft(b)) continue;
                    String id = puffer.b7$id(b);
                    if (id.contains("sink") || id.contains("basin") || id.contains("bath")
                            || id.contains("toilet") || id.contains("closestool") || id.contains("shower")
                            || id.contains("xiyiji") || id.contains("washing"))
                        return true;
                }
        return false;
    }

    // ------------------------------------------------------------ Haus
    private void ausstatten() {
        // A house can be both gewerbe and wohnen: with neither flag set but a praxis, buero or
        // laden room, both are true.
        boolean gewerbe = info.laden() || info.buero() || !raeume("praxis", "buero", "laden").isEmpty();
        boolean wohnen = !info.laden() && !info.buero();
        String geschi = info.geschichte();

        // Briefkasten am Eingang (Wohngebäude, nicht BESETZT), meist mit Post.
        if (wohnen && !"BESETZT".equals(geschi) && wurf(9, 10, 1)) {
            int[] p = amEingang(2);
            if (p != null && wandSetzen(p[0], p[1], p[2], p[3], "b7_behelf:briefkasten",
                    "post", wurf(17, 20, 3) ? "true" : "false")) {
                zaehle("briefkasten");
            }
        }

        // Alarmanlage am Eingang von Gewerbebauten, scharf geschaltet.
        int[] alarm = null;
        // Rolled for 70 percent of commercial houses; the alarm position is stored at device
        // height so the calendar and note can be measured against it.
        if (gewerbe && wurf(7, 10, 4)) {
            int[] p = amEingang(5);
            if (p != null && wandSetzen(p[0], p[1], p[2], p[3], "b7_behelf:alarmanlage",
                    "stand", "scharf", "takt", "0")) {
                zaehle("alarmanlage"); alarm = new int[]{p[0], p[1] + 1, p[2]};
            }
        }

        // Wandkalender nur zur Alarmanlage, 5 bis 30 Blöcke von ihr entfernt.
        if (alarm != null && wurf(3, 4, 6)) {
            int[] p = wandImRaum(raeume("buero", "praxis", "kueche", "wohnkueche", "laden", "lager"), 7, 3);
            if (p != null && entfernt(alarm, p, 5, 30) && wandSetzen(p[0], p[1], p[2], p[3], "b7_behelf:wandkalender")) zaehle("wandkalender");
        }
        // Code-Zettel auf einem Tisch, ebenfalls mit Abstand zur Alarmanlage.
        if (alarm != null && wurf(2, 3, 8)) {
            int[] p = tischImRaum(raeume("buero", "praxis", "laden", "kueche", "wohnkueche", "wohnen"), 9, 2);
            if (p != null && entfernt(alarm, p, 5, 30) && tischSetzen(p[0], p[1], p[2], p[3], "b7_behelf:code_zettel")) zaehle("code_zettel");
        }

        // Rechner in Büro oder Praxis; mit Alarmanlage immer.
        List<int[]> buero = raeume("buero", "praxis");
        // Without an alarm the chance is 60 percent.
        if (!buero.isEmpty() && (alarm != null || wurf(6, 10, 10))) {
            int[] p = tischImRaum(buero, 11, 4);
            // post is 0 to 5 without a praxis room and 6 or 7 with one.
            if (p != null && tischSetzen(p[0], p[1], p[2], p[3], "b7_behelf:computer",
                    "lauf", "0", "post", String.valueOf(raeume("praxis").isEmpty() ? zufall(6, 12) : 6 + zufall(2, 12)),
                    "strom", "true")) zaehle("computer");
        }

        // Funkgerät nur bei der Geschichte FUNKER.
        if ("FUNKER".equals(geschi)) {
            // Channel value is 8 to 11.
            int[] p = tischImRaum(raeume("wohnen", "schlafen", "buero", "wohnkueche", "abstell", "keller"), 13, 4);
            if (p != null && tischSetzen(p[0], p[1], p[2], p[3], "b7_behelf:funkgeraet",
                    "kanal", String.valueOf(8 + zufall(4, 14)), "lauf", "0", "strom", "true")) zaehle("funkgeraet");
        }

        // Anrufbeantworter in Wohnräumen von Wohngebäuden.
        if (wohnen && wurf(4, 10, 15)) {
            int[] p = tischImRaum(raeume("wohnen", "schlafen", "wohnkueche"), 16, 4);
            if (p != null && tischSetzen(p[0], p[1], p[2], p[3], "b7_behelf:anrufbeantworter",
                    "band", "0", "nachricht", "true", "strom", "true", "stueck", String.valueOf(zufall(6, 17)))) zaehle("anrufbeantworter");
        }
        // Spieluhr in Schlaf- oder Kinderzimmer.
        if (wohnen && wurf(4, 10, 18)) {
            int[] p = tischImRaum(raeume("schlafen", "kind"), 19, 3);
            if (p != null && tischSetzen(p[0], p[1], p[2], p[3], "b7_behelf:spieluhr",
                    "fach", "true", "laeuft", "false", "takt", "0")) zaehle("spieluhr");
        }

        // Absperrventil in Häusern mit Wasseranschluss, teils zugedreht.
        if (hatWasser() && wurf(7, 10, 20)) {
            int[] p = wandImRaum(raeume("keller"), 21, 2);
            if (p == null) p = wandImRaum(raeume("abstell", "lager", "werkstatt"), 22, 2);
            if (p == null) p = wandImRaum(raeume("bad", "kueche", "wohnkueche"), 23, 2);
            boolean dicht = wurf(4, 10, 24);
            if (p != null && wandSetzen(p[0], p[1], p[2], p[3], "b7_behelf:absperrventil",
                    "dreh", "0", "offen", dicht ? "false" : "true")) zaehle(dicht ? "absperrventil_zu" : "absperrventil");
        }

        // Notstromkasten in Gewerbebauten und Häusern ab drei Stockwerken, dazu Notleuchten.
        if ((gewerbe || info.stockwerke() >= 3) && wurf(6, 10, 25)) {
            int[] p = wandImRaum(raeume("laden", "buero", "praxis", "wohnen", "wohnkueche", "abstell", "keller"), 26, 3);
            if (p != null && wandSetzen(p[0], p[1], p[2], p[3], "b7_behelf:notstromkasten", "stand", "bereit")) {
                // notleuchten runs only after the box is placed and recorded, so the lights keep
                // their distance from it too.
                zaehle("notstromkasten"); notleuchten();
            }
        }

        // Wackeliges Regal, zwei Blöcke hoch, an einer Wand in Lager, Abstellraum, Keller oder Werkstatt.
        if (wurf(5, 10, 27)) {
            int[] p = regalPlatz(raeume("lager", "abstell", "keller", "werkstatt"), 28);
            if (p != null) {
                // Both halves are built before anything is placed, so a missing state leaves no
                // half shelf; only the lower cell goes into geraete.
                net.minecraft.world.level.block.state.BlockState u = puffer.b7$block("b7_behelf:wackelregal",
                        "facing", puffer.b7$richtung(p[3]), "half", "lower", "stand", "wackelig");
                net.minecraft.world.level.block.state.BlockState o = puffer.b7$block("b7_behelf:wackelregal",
                        "facing", puffer.b7$richtung(p[3]), "half", "upper", "stand", "wackelig");
                if (u != null && o != null) {
                    puffer.setzen(p[0], p[1], p[2], u);
                    puffer.setzen(p[0], p[1] + 1, p[2], o);
                    geraete.add(new int[]{p[0], p[1], p[2]});
                    zaehle("wackelregal");
                }
            }
        }

        // Ohne eines der gezählten Geräte wird mindestens eines nachgesetzt.
        mindestensEins(wohnen);

        // Räume ohne Licht bekommen eine Deckenleuchte: Paneel in Arbeitsräumen, sonst eine Laterne.
        deckenlicht(gewerbe);
    }

    /**
     * For each room at least 2 by 2 cells without a light source, hangs one ceiling light near the
     * centre. Unlike the devices, these lights add nothing to geraete and ignore spacing.
     */
    private void deckenlicht(boolean gewerbe) {
        for (int ri = 0; ri < info.raeume().size(); ri++) {
            int[] raum = info.raeume().get(ri);
            String nutz = ri < info.nutzung().size() ? info.nutzung().get(ri) : "";
            int y = raum[4];
            int ax0 = Math.min(raum[0], raum[2]), ax1 = Math.max(raum[0], raum[2]);
            int az0 = Math.min(raum[1], raum[3]), az1 = Math.max(raum[1], raum[3]);
            // ax1 - ax0 < 1 means a room one cell wide, which is skipped.
            if (ax1 - ax0 < 1 || az1 - az0 < 1) continue;

            boolean beleuchtet = false;
            // Searches one cell beyond the room on each side, levels y to y+3; the flag stops the
            // outer loops, while the break stops only the height loop.
            for (int z = az0 - 1; z <= az1 + 1 && !beleuchtet; z++)
                for (int x = ax0 - 1; x <= ax1 + 1 && !beleuchtet; x++)
                    for (int dy = y; dy <= y + 3; dy++) {
                        net.minecraft.world.level.block.state.BlockState b = puffer.holen(x, dy, z);
                        if (!luft(b) && LICHT.matcher(Ordnung.name(b)).find()) { beleuchtet = true; break; }
                    }
            if (beleuchtet) continue;

            int cx = (ax0 + ax1) / 2, cz = (az0 + az1) / 2;
            boolean gesetztDecke = false;
            // Rings of Chebyshev radius 0, 1 and 2 around the centre; ring 1 keeps only the eight
            // border cells of the 3 by 3 square, and cells outside the room are skipped. For x
            // from 0 to 3 the centre is (0+3)/2 = 1.
            for (int ring = 0; ring <= 2 && !gesetztDecke; ring++) {
                for (int dx = -ring; dx <= ring && !gesetztDecke; dx++)
                    for (int dz = -ring; dz <= ring && !gesetztDecke; dz++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                        int x = cx + dx, z = cz + dz;
                        if (x < ax0 || x > ax1 || z < az0 || z > az1) continue;
                        int py = y + 2;
                        while (py < 30 && luft(puffer.holen(x, py, z))) py++;
                        if (py - y < 2 || py - y > 4 || !voll(x, py, z) || !frei(x, py - 1, z)) continue;

                        boolean panel = gewerbe || nutz.equals("werkstatt") || nutz.equals("lager")
                                || nutz.equals("garage") || nutz.equals("keller") || nutz.equals("abstell");
                        net.minecraft.world.level.block.state.BlockState b;
                        if (panel) {
                            // Keys 40+ri and 41+ri give each room its own rolls.
                            String d = puffer.b7$richtung(zufall(4, 40 + ri));
                            // Axis is x when the rolled direction is east or west, otherwise z;
                            // damage is 0 to 2.
                            String axis = !"east".equals(d) && !"west".equals(d) ? "z" : "x";
                            b = puffer.b7$block("b7_decor:lamp_office", "axis", axis, "lit", "false",
                                    "damage", String.valueOf(zufall(3, 41 + ri)));
                        } else {
                            b = puffer.b7$block("minecraft:lantern", "hanging", "true");
                        }
                        // A missing state ends the whole pass, not only this room.
                        if (b == null) return;
                        puffer.setzen(x, py - 1, z, b);
                        zaehle(panel ? "deckenpaneel" : "deckenlaterne");
                        gesetztDecke = true;
                    }
            }
        }
    }

    /**
     * Skips the fallback when any counted key is in SCAN; the mailbox, power box, emergency lights
     * and an open valve are not in it, so those alone still lead to a fallback.
     */
    private void mindestensEins(boolean wohnen) {
        for (String k : je.keySet()) if (SCAN.contains(k)) return;
        // Back houses and houses without rooms get no fallback.
        if (info.hinterhaus() || info.raeume().isEmpty()) return;
        // Wohnhaus: erst Anrufbeantworter, dann Spieluhr; sonst ein Wandkalender.
        if (wohnen) {
            int[] p = tischImRaum(raeume("wohnen", "schlafen", "wohnkueche", "kueche"), 31, 3);
            if (p != null && tischSetzen(p[0], p[1], p[2], p[3], "b7_behelf:anrufbeantworter",
                    "band", "0", "nachricht", "true", "strom", "true", "stueck", String.valueOf(zufall(6, 32)))) { zaehle("anrufbeantworter"); return; }
            int[] q = tischImRaum(raeume("schlafen", "kind"), 33, 3);
            if (q != null && tischSetzen(q[0], q[1], q[2], q[3], "b7_behelf:spieluhr", "fach", "true", "laeuft", "false", "takt", "0")) { zaehle("spieluhr"); return; }
        }
        int[] w = wandImRaum(raeume("kueche", "wohnkueche", "wohnen", "buero", "laden", "praxis", "werkstatt"), 34, 3);
        // Last resort: any room, with spacing 2 instead of 3.
        if (w == null) w = wandImRaum(info.raeume(), 35, 2);
        if (w != null && wandSetzen(w[0], w[1], w[2], w[3], "b7_behelf:wandkalender")) zaehle("wandkalender");
    }

    /**
     * Horizontal Manhattan distance within [min, max] and at most 6 levels apart; the alarm
     * carries its device height, the candidate its standing or table-top level.
     */
    private static boolean entfernt(int[] a, int[] b, int min, int max) {
        int man = Math.abs(a[0] - b[0]) + Math.abs(a[2] - b[2]);
        return man >= min && man <= max && Math.abs(a[1] - b[1]) <= 6;
    }

    /** Notleuchten an niedrigen Decken (2 bis 3 Blöcke über dem Boden), höchstens zehn, je Raum eine:
     *  nur wo im Umkreis von 3 Blöcken eine Markierung 2 oder 3 liegt und 7 Blöcke Abstand zu anderen Geräten bleiben. */
    private void notleuchten() {
        // Local count of lights for the limit, separate from the field of the same name, which
        // zaehle still raises.
        int gesetzt = 0;
        for (int[] raum : info.raeume()) {
            if (gesetzt >= 10) break;
            int y = raum[4];
            int ax0 = Math.min(raum[0], raum[2]), ax1 = Math.max(raum[0], raum[2]);
            int az0 = Math.min(raum[1], raum[3]), az1 = Math.max(raum[1], raum[3]);
            boolean platz = false;
            for (int z = az0; z <= az1 && !platz; z++)
                for (int x = ax0; x <= ax1 && !platz; x++) {
                    // Climbs through air from two above the standing level to the first block,
                    // capped at 30.
                    int py = y + 2;
                    while (py < 30 && luft(puffer.holen(x, py, z))) py++;
                    if (py - y < 2 || py - y > 3 || !voll(x, py, z) || !frei(x, py - 1, z)) continue;
                    if (py - 1 <= y) continue;
                    boolean deck = false;
                    for (int a = -3; a <= 3 && !deck; a++) for (int b = -3; b <= 3 && !deck; b++) {
                        int m = puffer.b7marke(x + a, y, z + b);
                        if (m == 3 || m == 2) deck = true;
                    }
                    // The spacing check includes the power box, which was recorded just before
                    // this call.
                    if (!deck || !abstand(x, py - 1, z, 7) || !steht(x, y, z)) continue;
                    net.minecraft.world.level.block.state.BlockState b = puffer.b7$block("b7_behelf:notleuchte",
                            "decke", "true", "facing", puffer.b7$richtung(0), "lit", "false");
                    // A missing state ends the whole pass.
                    if (b == null) return;
                    puffer.setzen(x, py - 1, z, b);
                    geraete.add(new int[]{x, py - 1, z});
                    zaehle("notleuchte"); gesetzt++; platz = true;
                }
        }
    }

    /** Regalplatz: Rückseite an vollen Wandblöcken, davor zwei Stehplätze, seitlich nicht ganz frei, fern von Türen. */
    private int[] regalPlatz(List<int[]> rr, int key) {
        // Same random room rotation as the other searches; returns {x, y, z, d} with y the lower
        // shelf cell.
        if (rr.isEmpty()) return null;
        int start = zufall(rr.size(), key);
        for (int ri = 0; ri < rr.size(); ri++) {
            int[] raum = rr.get((start + ri) % rr.size());
            int y = raum[4];
            int ax0 = Math.min(raum[0], raum[2]), ax1 = Math.max(raum[0], raum[2]);
            int az0 = Math.min(raum[1], raum[3]), az1 = Math.max(raum[1], raum[3]);
            for (int z = az0; z <= az1; z++)
                for (int x = ax0; x <= ax1; x++)
                    for (int d = 0; d < 4; d++) {
                        int rx = x - DX[d], rz = z - DZ[d]; // Rückseite liegt an der Wand
                        // The shelf fills y and y+1, so y+2 must be free as well.
                        if (steht(x, y, z) && voll(rx, y, rz) && voll(rx, y + 1, rz) && frei(x, y + 2, z)
                                && steht(x + DX[d], y, z + DZ[d]) && steht(x + 2 * DX[d], y, z + 2 * DZ[d])) {
                            int sx = DZ[d] != 0 ? 1 : 0, sz = DX[d] != 0 ? 1 : 0;
                            // A corner spot, with the side wall filling one neighbour, passes this
                            // test.
                            if (frei(x + sx, y, z + sz) && frei(x - sx, y, z - sz)) continue;
                            if (tuerNah(x, y, z, 2)) continue; // Regale stehen nicht im Durchgang
                            // The spot itself must carry no buffer marker.
                            if (!abstand(x, y, z, 3) || puffer.b7marke(x, y, z) != 0) continue;
                            return new int[]{x, y, z, d};
                        }
                    }
        }
        return null;
    }

    /**
     * Kinds that count as a placed device for mindestensEins.
     */
    private static final java.util.Set<String> SCAN = java.util.Set.of(
            "wandkalender", "code_zettel", "computer", "funkgeraet", "anrufbeantworter",
            "spieluhr", "alarmanlage", "wackelregal", "absperrventil_zu");
}
