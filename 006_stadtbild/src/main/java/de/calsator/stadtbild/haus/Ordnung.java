package de.calsator.stadtbild.haus;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

// Räumt den Hauspuffer auf: kleine lose Dinge ohne Unterlage fallen auf den
// nächsten tragenden Grund, werden daneben abgelegt oder entfernt; Türen werden
// von sperrigen Blöcken freigeräumt.
//  -Db7.ordnung=false  schaltet es ab.
final class Ordnung {
    /**
     * On unless the system property is exactly "false"; an unset property leaves the cleanup
     * enabled.
     */
    static final boolean AN = !"false".equals(System.getProperty("b7.ordnung"));

    private Ordnung() {}

    private static boolean luft(BlockState s) { return s == null || s.isAir(); }

    // Registry-Name des Blocks; "" für null oder wenn er nicht ermittelt werden kann.
    static String name(BlockState s) {
        if (s == null) return "";
        try {
            return String.valueOf(BuiltInRegistries.BLOCK.getKey(s.getBlock()));
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * An id without a colon makes indexOf return -1, so the whole string is returned.
     */
    private static String pfad(String id) {
        return id.substring(id.indexOf(':') + 1);
    }

    // Unter- und Oberkante der Form in Y, {-1, -1} für leere Formen; je Zustand zwischengespeichert.
    private static final java.util.Map<BlockState, double[]> FORM = new java.util.concurrent.ConcurrentHashMap<>();

    private static double[] form(BlockState s) {
        // The shape is taken at the origin of an empty world, so shapes that depend on neighbours
        // are cached in their standalone form. A thrown exception is cached like an empty shape.
        return FORM.computeIfAbsent(s, b -> {
            try {
                VoxelShape sh = b.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
                return sh.isEmpty() ? new double[] { -1, -1 }
                    : new double[] { sh.min(Direction.Axis.Y), sh.max(Direction.Axis.Y) };
            } catch (RuntimeException r) {
                return new double[] { -1, -1 };
            }
        });
    }

    // kleiner Kram, der herunterfallen darf
    private static final Pattern KLEIN = Pattern.compile(
        "(note$|notiz|zettel|lantern|laterne|candle|kerze|teddy|plush|trash|muell|garbage"
      + "|_bag|bag_|sack|_can$|_can_|bottle|flasche|book$|books|buch|carton|karton|bucket"
      + "|eimer|frying_pan|pfanne|cup$|tasse|plate$|teller|vase|radio$|telephone|telefon"
      + "|toolbox|backpack|rucksack|suitcase|koffer|first_?aid|knapsack|jerry|kanister"
      + "|basket|korb|lunchbox|thermos|shoe|schuh|bowl|schuessel|kettle|wasserkocher"
      + "|toaster|laptop|typewriter|schreibmaschine|globe|clock$|wecker|bin$)");

    // was nie als loser Kram gilt, auch wenn der Name passt
    private static final Pattern NIE = Pattern.compile(
        "(door|tuer|_bed|bett|sign|schild|banner|torch|fackel|chain|kette|vine|plant"
      + "|flower|blume|sapling|carpet|teppich|rail|lever|button|pressure_plate|wall"
      + "|hanging|ceiling|mounted|curtain|vorhang|stairs|slab|fence|pane|bars|decal"
      + "|blood|graffiti|poster|frame|painting)");

    // Dinge, auf denen nichts stehen bleibt, auch wenn ihre Form hoch genug wäre
    private static final Pattern KEIN_TRAEGER = Pattern.compile(
        "(radiator|heizung|teddy|plush|note$|notiz|zettel|photo|frame"
      + "|drawing|zeichnung|picture|painting|poster|plakat|curtain|vorhang"
      + "|lantern|laterne|candle|kerze|bottle|flasche|cup$|tasse|vase"
      + "|paper|newspaper|zeitung|leaves|litter|blood|stain|decal|graffiti"
      + "|cobweb|spinnennetz|sofa|couch|chair|stuhl|stool|hocker|_bed|bett"
      + "|cauldron|kessel|torch|fackel|sign|schild|banner|button|lever)");

    // kleiner, loser Gegenstand, der von unten aufsteht und weder hängt noch Teil eines größeren Blocks ist
    private static boolean beweglich(BlockState s, String id) {
        if (id.isEmpty()) return false;
        // Behelfs-, Aufzug- und Power-Blöcke bleiben, wo sie sind
        if (id.startsWith("b7_behelf:") || id.startsWith("b7_aufzug:") || id.startsWith("b7_power:")) return false;
        String p = pfad(id);
        if (!KLEIN.matcher(p).find() || NIE.matcher(p).find()) return false;
        // befestigt, hängend oder Teil eines mehrteiligen Blocks
        for (Property<?> q : s.getProperties()) {
            String n = q.getName();
            if (n.equals("half") || n.equals("part") || n.equals("haelfte") || n.equals("teil") || n.equals("attached") || n.equals("face")) return false;
            if (n.equals("hanging") && "true".equals(String.valueOf(s.getValue(q)))) return false;
            if (n.equals("attach")
                && !"floor".equals(String.valueOf(s.getValue(q)))
                && !"table".equals(String.valueOf(s.getValue(q)))) return false;
        }
        // setzt unten auf und ragt nicht über die Zelle hinaus
        double[] f = form(s);
        // Needs a bottom between 0 and 0.15 and a top of at most 1.0. A shape from 0 to 0.5
        // qualifies. Empty shapes fail because their bottom is -1.
        return f[0] >= 0 && f[0] < 0.15 && f[1] <= 1.0;
    }

    // kann auf der Zelle etwas stehen? Ebene 0 ohne Block zählt als Boden.
    private static final Pattern STAPEL = Pattern.compile("(carton|karton|box|crate|kiste|pallet|palette|sack|bag)");
    private static boolean traegt(Puffer p, int x, int y, int z) {
        BlockState b = p.holen(x, y, z);
        // Level 0 lives in the ground array. A missing ground block counts as solid ground, so
        // items never drop below it.
        if (y == 0 && b == null) return true;
        if (luft(b)) return false;
        // volle Blöcke tragen immer
        if (p.b7$voll(b)) return true;
        String id = name(b), q = pfad(id);
        // Kisten, Paletten und Säcke tragen, was auf ihnen liegt
        if (STAPEL.matcher(q).find()) return true;
        // The top must reach at least 0.86. A 14/16 block (0.875) carries; a slab at 0.5 does not.
        return !KEIN_TRAEGER.matcher(q).find() && form(b)[1] >= 0.86;
    }

    // freie, nicht reservierte Zelle im Puffer außerhalb der Bodenebene
    private static boolean leer(Puffer p, int x, int y, int z) {
        // Level 0 is excluded because the reservation bits and the ground use separate storage.
        return p.b7drin(x, y, z) && y != 0
            && luft(p.holen(x, y, z)) && !p.b7$reserviert().get(p.b7idx(x, y, z));
    }

    // flacher Belag (Abfall, Papier, Teppich), den ein fallendes Ding ersetzen darf
    private static final Pattern FLACH = Pattern.compile(
        "(decal|litter|food_scraps|scraps|blood|stain|glassshards|shards|scattered"
      + "|leaves|paper|newspaper|carpet|teppich|rug$|moss_carpet)");
    private static boolean flachAmBoden(Puffer p, int x, int y, int z) {
        if (!p.b7drin(x, y, z) || y == 0) return false;
        BlockState b = p.holen(x, y, z);
        if (luft(b) || p.b7$voll(b) || p.b7$reserviert().get(p.b7idx(x, y, z))) return false;
        if (!FLACH.matcher(pfad(name(b))).find()) return false;
        return form(b)[1] <= 0.2;
    }

    // Notizen und Briefe werden nicht entfernt, wenn sie keinen Platz finden.
    private static final Pattern GESCHICHTE = Pattern.compile(
        "(note$|notiz|zettel|letter|brief|diary|tagebuch|journal)");

    // nächster Platz mit Unterlage eine oder zwei Ebenen tiefer, höchstens 2 Zellen seitlich;
    // die erste Ebene, die einen Platz hat, gewinnt
    private static final int[] DA = {0, 1, 0, -1}, DD = {-1, 0, 1, 0};
    private static int[] daneben(Puffer p, int x, int y, int z) {
        int[] beste = null;
        int d2min = Integer.MAX_VALUE;
        for (int yy = y - 1; yy >= y - 2; yy--) {
            // Level 0 is never a target. Level -6 is skipped so that the support cell yy - 1 stays
            // inside the band.
            if (yy == 0 || yy <= -6) continue;
            for (int r = -2; r <= 2; r++) for (int c = -2; c <= 2; c++) {
                int nx = x + r, nz = z + c, d2 = r * r + c * c;
                // A candidate is skipped unless it is strictly closer. On equal distance the first
                // one found in r, then c order wins. d2 ranges from 1 to 8.
                if (d2 == 0 || d2 >= d2min) continue;
                // Platz frei oder flacher Belag, darüber frei, darunter tragend
                if ((leer(p, nx, yy, nz) || flachAmBoden(p, nx, yy, nz))
                    && (leer(p, nx, yy + 1, nz) || yy + 1 == y)
                    && traegt(p, nx, yy - 1, nz)) {
                    beste = new int[] { nx, yy, nz };
                    d2min = d2;
                }
            }
            // The first level that has any spot wins, even if the level below has a closer one.
            if (beste != null) break;
        }
        return beste;
    }

    // was neben einer Tür stehen bleiben darf
    private static final Pattern VOR_TUER_OK = Pattern.compile(
        "(stairs|slab|carpet|teppich|mat$|_mat_|doormat|decal|blood|stain|litter"
      + "|leaves|scraps|shards|scattered|paper|newspaper|note|zettel|rail"
      + "|torch|fackel|lantern|laterne|lamp|light|sign|schild|button|lever"
      + "|pressure_plate|snow|moss|vine|grass|fern|flower|blume|bush|door|tuer"
      + "|gate|tor|trapdoor|ladder|leiter|loose_pile|rubble|schutt|cobweb"
      + "|spinnennetz|poster|graffiti|frame|bild|painting)");

    // räumt ungekennzeichnete, nicht volle Blöcke in den vier Nachbarzellen einer Tür
    // (Türhöhe und eine Ebene darüber) weg
    static void tuerFrei(Puffer p, List<HausInfo> hs, Map<String, Integer> ent) {
        int A = p.b7$A(), D = p.b7$D();
        BlockState luft = Blocks.AIR.defaultBlockState();
        // The upper bound is 29 so that ly + 1 stays below H = 30.
        for (int ly = -5; ly < 29; ly++) {
            if (ly == 0) continue;
            for (int z = 0; z < D; z++) for (int x = 0; x < A; x++) {
                if (p.b7marke(x, ly, z) != Puffer.TUER) continue;
                if (versteckt(hs, x, z)) continue;
                for (int d = 0; d < 4; d++) for (int dy = 0; dy <= 1; dy++) {
                    // DA and DD give the four horizontal neighbours: (0,-1), (1,0), (0,1) and
                    // (-1,0).
                    int nx = x + DA[d], nz = z + DD[d], ny = ly + dy;
                    if (!p.b7drin(nx, ny, nz) || ny == 0
                        || luft(p.holen(nx, ny, nz)) || p.b7$voll(p.holen(nx, ny, nz))) continue;
                    String id = name(p.holen(nx, ny, nz));
                    if (id.isEmpty() || id.startsWith("b7_behelf:") || id.startsWith("b7_aufzug:")
                        || id.startsWith("b7_power:") || VOR_TUER_OK.matcher(pfad(id)).find()) continue;
                    // gekennzeichnete Zellen (Tür, Leiter, Stufe, Fenster) bleiben
                    if (p.b7marke(nx, ny, nz) != 0) continue;
                    double[] f = form(p.holen(nx, ny, nz));
                    // An empty shape has a bottom of -1. Anything thinner than 0.25 counts as flat
                    // and stays.
                    if (f[0] < 0 || f[1] - f[0] < 0.25) continue; // leer oder flach
                    boolean mehrteilig = false;
                    for (Property<?> q : p.holen(nx, ny, nz).getProperties()) {
                        String n = q.getName();
                        if (n.equals("part") || n.equals("haelfte") || n.equals("teil")) mehrteilig = true;
                        if (!n.equals("half")) continue;
                        // A "lower" or "bottom" half has its partner one level above; any other
                        // value puts the partner one level below.
                        int oben = "lower".equals(String.valueOf(p.holen(nx, ny, nz).getValue(q)))
                            || "bottom".equals(String.valueOf(p.holen(nx, ny, nz).getValue(q))) ? ny + 1 : ny - 1;
                        // die andere Hälfte nur entfernen, wenn dort derselbe Block steht
                        BlockState oo = p.holen(nx, oben, nz);
                        if (oo != null && oo.getBlock() == p.holen(nx, ny, nz).getBlock() && oben != 0)
                            p.setzen(nx, oben, nz, luft);
                    }
                    // Blocks with part, haelfte or teil are counted but left in place.
                    if (mehrteilig) { ent.merge("tuer_mehrteil_bleibt", 1, Integer::sum); continue; }
                    p.setzen(nx, ny, nz, luft);
                    ent.merge("tuer_frei", 1, Integer::sum);
                }
            }
        }
    }

    // liegt (x, z) in einem Haus mit versteck 2 oder direkt an dessen Rand?
    private static boolean versteckt(List<HausInfo> hs, int x, int z) {
        if (hs == null) return false;
        for (HausInfo h : hs) {
            if (h.versteck() != 2) continue;
            // House bounds are inclusive and widened by one cell on every side.
            if (x >= h.a0() - 1 && x <= h.a1() + 1 && z >= h.d0() - 1 && z <= h.d1() + 1) return true;
        }
        return false;
    }

    static void plot(Puffer p, Map<String, Integer> z) {
        int A = p.b7$A(), D = p.b7$D();
        BlockState luft = Blocks.AIR.defaultBlockState();
        // Level 0 is skipped; only the item itself is moved or removed, never the ground.
        for (int y = -5; y < Puffer.H; y++) {
            if (y == 0) continue;
            for (int zz = 0; zz < D; zz++) for (int x = 0; x < A; x++) {
                BlockState s = p.holen(x, y, zz);
                if (luft(s) || p.b7$voll(s)) continue;
                String id = name(s);
                if (!beweglich(s, id)) continue;
                if (traegt(p, x, y - 1, zz)) continue; // steht ordentlich
                boolean geschichte = GESCHICHTE.matcher(pfad(id)).find();
                // senkrecht fallen, höchstens 5 Ebenen und nicht durch die Bodenebene
                int lande = Integer.MIN_VALUE;
                // The loop stops as soon as yy reaches 0, so an item never passes level 0. With y
                // = 3 only levels 2 and 1 are tried; with y = -1, levels -2 to -5.
                for (int yy = y - 1; yy >= Math.max(-5, y - 5) && yy != 0; yy--) {
                    boolean flat = flachAmBoden(p, x, yy, zz);
                    if (!leer(p, x, yy, zz) && !flat) break;
                    if (traegt(p, x, yy - 1, zz)) { lande = yy; break; }
                    // A flat covering is replaced if it is supported; otherwise the fall ends
                    // there without landing.
                    if (flat) break; // unter einem Belag geht es nicht weiter
                }
                if (lande != Integer.MIN_VALUE) {
                    // The source is cleared before the target is written. The landing level is
                    // always below y, so the two cells never coincide.
                    p.setzen(x, y, zz, luft);
                    p.setzen(x, lande, zz, s);
                    z.merge("gefallen", 1, Integer::sum);
                    continue;
                }
                // sonst daneben ablegen; Notizen bleiben, alles andere wird entfernt
                int[] nimm = daneben(p, x, y, zz);
                if (nimm != null) {
                    p.setzen(x, y, zz, luft);
                    p.setzen(nimm[0], nimm[1], nimm[2], s);
                    z.merge("daneben", 1, Integer::sum);
                } else if (geschichte) { z.merge("geschichte_bleibt", 1, Integer::sum); }
                else { p.setzen(x, y, zz, luft); z.merge("weg", 1, Integer::sum); }
            }
        }
    }
}
