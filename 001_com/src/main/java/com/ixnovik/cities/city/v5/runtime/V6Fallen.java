package com.ixnovik.cities.city.v5.runtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Die gefallene Welt: Leichen, Blut und Patronenhuelsen
 * erzaehlen pro Haus eine Geschichte. Dazu Geheimraeume,
 * Verstecke hinter Stacheldraht, Fallen und versteckte Funde.
 * Jedes Platzieren geht durch eine Begehbarkeits-BFS, damit
 * kein Modell einen Raum oder den Eingang absperrt.
 */
final class V6Fallen {

    /** Modell-Boxen [x0, z0, x1, z1, top] in Pixeln,
     *  abgeleitet aus TRUE. */
    static final Map<String, double[]> BOXES = new HashMap<>();

    /**
     * Sitting body model names, resolved through resolve before use; sitIn falls back to this list
     * when called without models, and driver draws from it directly.
     */
    private static final String[] SIT = {
            "remains_1", "remains_11",
            "remains_111",
            "remains_4", "remains_44"};
    /**
     * Lying body model names; lieIn falls back to this list when called without models, and driver
     * uses it after a sitting body fails.
     */
    private static final String[] LIE = {
            "remains_3", "remains_33",
            "remains_9", "remains_99",
            "remains_5", "remains_55"};
    /**
     * Barbed wire block id; house() and wire() build its states from an axis and a type of fence
     * or coil.
     */
    private static final String WIRE =
            "b7_cities:barbed_wire";
    /**
     * Height in pixels at or below which reach treats a model as flat and returns no extra cells;
     * a blood decal spanning y 0.10 to 0.10 has height 0, so only its foot cell is used.
     */
    private static final double TOL = 2.0;

    /**
     * Read once from the system property fallen.debug; only when it is true does dbg record
     * reasons.
     */
    private static final boolean DEBUG =
            Boolean.getBoolean("fallen.debug");

    /** Zusaetzlich begehbare eigene Bloecke. */
    private static final String[] PASS_EXTRA = {
            "b7_cities:can_alarm", "b7_cities:spent_shells",
            "b7_cities:floor_decal", "b7_cities:wall_decal",
            "b7_cities:ceiling_decal", "b7_cities:note",
            "b7_cities:photo_frame", "b7_cities:barrier_tape",
            "b7_cities:plastic_sheeting",
            "b7_cities:wall_calendar",
            "b7_cities:child_drawing",
            "b7_cities:doorbell_plate",
            "b7_cities:house_number"};

    /**
     * Set once in the constructor; every world read and write and every random draw in the
     * instance methods goes through it.
     */
    private final V6Bauten b;
    /**
     * Null only for the throwaway instance outdoorProp creates; that instance calls only fits,
     * reach and dbg, none of which read h.
     */
    private final V6Haus.House h;
    /**
     * House-derived seed placed first in every seed array that sd builds.
     */
    private final long s;

    /**
     * Created only in house(); the instances made by secretRoom and outdoorProp run only carve,
     * tryCarve and fits paths that never touch it.
     */
    private Walk wk;

    /** Letzte platzierte Leiche: [x, y, z, off] (off -1 = liegend). */
    private int[] lastBody;

    /**
     * Seeds the instance by XOR-ing h.k with a fixed constant, or using the constant alone when h
     * is null, so every draw is keyed on the house as well as on the call site's salt.
     */
    private V6Fallen(V6Bauten b, V6Haus.House h) {
        this.b = b;
        this.h = h;
        this.s = (h == null ? 0 : h.k)
                ^ 0xfa11e7A5EED0017L;
    }

    /**
     * Prepends the house seed to the caller's salts: sd(9001) gives {s, 9001} and sd(salt, i)
     * gives {s, salt, i}, so draws with the same salt still differ between houses with different
     * seeds.
     */
    private long[] sd(long... v) {
        long[] r = new long[v.length + 1];
        r[0] = this.s;
        System.arraycopy(v, 0, r, 1, v.length);
        return r;
    }

    /**
     * Probability test on the house-seeded salt array; almost all instance-level randomness goes
     * through this or rnd, flight's door flag being the one direct b.chance call.
     */
    private boolean chance(
            double p, long... v) {
        return this.b.chance(p, sd(v));
    }

    /**
     * Index draw in 0..n-1 on the house-seeded salt array; most callers wrap n in Math.max(1, ...)
     * because the range can come from an empty list.
     */
    private int rnd(int n, long... v) {
        return this.b.rnd(n, sd(v));
    }

    /**
     * Uses rnd(a.length) as the index, so a must not be empty.
     */
    private <T> T pick(T[] a, long... v) {
        return a[rnd(a.length, v)];
    }

    /**
     * Always returns false so a rejecting branch can be written as return dbg(reason); the reason
     * is counted under fallen-why: only while DEBUG is on.
     */
    private static boolean dbg(String why) {
        if (V6Fallen.DEBUG) {
            V6Bauten.FAILS.merge(
                    "fallen-why:" + why, 1,
                    Integer::sum);
        }
        return false;
    }

    /**
     * Counts an outcome under the fallen: prefix in the shared FAILS map whether or not DEBUG is
     * set.
     */
    private static void cnt(String k) {
        V6Bauten.FAILS.merge("fallen:" + k, 1,
                Integer::sum);
    }

    /** Ausstattung eines Hauses: Geheimraeume, Versteck,
     *  Szene, Fallen und versteckte Funde. */
    static void house(V6Bauten b, V6Haus.House h) {
        // Does nothing for this house only when both the barbed-wire fence state and the remains_1
        // alias come back null; if either exists the run continues and each step still checks its
        // own models.
        if (V5Decor.b(WIRE, "axis", "x", "type", "fence") == null
                && V5Decor.alias("remains_1") == null) {
            return;
        }
        V6Fallen f = new V6Fallen(b, h);
        // Walk is an inner class that reads h and b, so it needs the instance first; it is built
        // before any placement so its first BFS sees the house as carved, including secret doors
        // listed in h.secrets.
        f.wk = f.new Walk();
        // Secret rooms are furnished first, so their chests, candles and bodies are already in the
        // world when hideout, scenes and traps look for free cells.
        f.secrets();
        // hideout's result becomes covered in scenes, where a hideout suppresses the BARRIKADE
        // last stand and the optional random body of other tales.
        f.scenes(f.hideout());
        // Traps run before stashes; both return at once for houses with h.back set.
        f.traps();
        f.stashes();
    }

    /** Ist das Modell im Pack vorhanden? */
    private static boolean has(String model) {
        // Present means the alias resolves and a north-facing state can be built from it, the same
        // test put makes before placing.
        String mid = resolve(model);
        return mid != null
                && V5Decor.b(mid, "facing", "north")
                != null;
    }

    /** Echte Modell-Masse [x0, y0, z0, x1, y1, z1] in Pixeln. */
    private static final Map<String, double[]> TRUE =
            Map.ofEntries(
            // ── Koerper ─────────────────────────────────────────
            Map.entry("doomsday_decoration:remains_1",
                    new double[]{0, -1.01, -1.07,
                            16, 22.45, 17.53}),
            Map.entry("doomsday_decoration:remains_11",
                    new double[]{0, -1.01, -1.07,
                            16, 22.45, 17.53}),
            Map.entry("doomsday_decoration:remains_111",
                    new double[]{0.09, -1.01, -1.07,
                            15, 22.45, 17.53}),
            Map.entry("doomsday_decoration:remains_4",
                    new double[]{0, 0, -1.69,
                            16, 22.50, 17.82}),
            Map.entry("doomsday_decoration:remains_44",
                    new double[]{0, 0, -1.69,
                            16, 22.83, 18.07}),
            Map.entry("doomsday_decoration:remains_8",
                    new double[]{0, 0.25, 2.46,
                            16, 23.19, 18.54}),
            Map.entry("doomsday_decoration:remains_88",
                    new double[]{0, 0.25, 2.46,
                            16, 22.84, 18.54}),
            Map.entry("doomsday_decoration:remains_3",
                    new double[]{-1.5, -0.72, -10.90,
                            22.5, 9.74, 22}),
            Map.entry("doomsday_decoration:remains_33",
                    new double[]{-1.5, -0.72, -10.90,
                            22.5, 9.74, 22}),
            Map.entry("doomsday_decoration:remains_9",
                    new double[]{-3.18, -1.73, -7.29,
                            21.26, 8.72, 24.60}),
            Map.entry("doomsday_decoration:remains_99",
                    new double[]{-3.18, -1.73, -7.29,
                            21.26, 8.72, 24.60}),
            Map.entry("doomsday_decoration:remains_5",
                    new double[]{-5.77, -1.91, -11.69,
                            19.76, 9.20, 27.93}),
            Map.entry("doomsday_decoration:remains_55",
                    new double[]{-5.77, -1.91, -11.88,
                            19.76, 9.20, 27.93}),
            Map.entry("doomsday_decoration:bodybag",
                    new double[]{-2, -0.56, -11,
                            18, 6.06, 27}),
            // ── Horror-Elemente ────────────────────────────────
            Map.entry("horror_element_mod:hazzmat_body",
                    new double[]{-1.94, -0.52, -2.44,
                            16.55, 20.45, 18.40}),
            Map.entry("horror_element_mod:scientist_body",
                    new double[]{-4.53, -1.06, -3.55,
                            17.15, 19, 22}),
            Map.entry(
                    "horror_element_mod:colonial_marine_body",
                    new double[]{-1.94, -1.41, -2.44,
                            16.55, 19.19, 24.22}),
            Map.entry("horror_element_mod:marine_body",
                    new double[]{-3, -1.26, -4.61,
                            17.64, 21.50, 23.68}),
            Map.entry("horror_element_mod:rotten_body",
                    new double[]{-3.46, -1, -7.30,
                            21.70, 7, 24.18}),
            // ── Deko ───────────────────────────────────────────
            Map.entry("zcraft_decorations:sfz_shouqiang",
                    new double[]{4.88, 0.22, 5.91,
                            11.79, 1.06, 10.04}),
            Map.entry("zcraft_decorations:sfz_daoxiadeyigui",
                    new double[]{0, 0, -1,
                            32, 25, 16}),
            Map.entry(
                    "zcraft_decorations:sfz_daoxiadehongdengzi_2",
                    new double[]{0.51, 0.24, 0.42,
                            22.14, 11.04, 22.05}),
            Map.entry("zcraft_decorations:sfz_dishangxueye",
                    new double[]{0, 0.10, 0,
                            16, 0.10, 16}),
            Map.entry("zcraft_decorations:sfz_dishangxueye_2",
                    new double[]{0, 0.10, 0,
                            16, 0.10, 16}),
            Map.entry(
                    "zcraft_decorations:sfz_daxingwuqixiang",
                    new double[]{-14.08, 0.07, -3.46,
                            30.07, 18.95, 19.31}),
            Map.entry("zcraft_decorations:sfz_wuqimuxiang",
                    new double[]{-0.60, 0.10, 0.20,
                            32, 9, 16.10}),
            Map.entry(
                    "zcraft_decorations:sfz_daxinggongjuxiang",
                    new double[]{0.10, -0.40, 0.60,
                            30.10, 15.40, 15.40}),
            Map.entry("zcraft_decorations:sfz_lvsewuqixiang",
                    new double[]{-2.29, -0.07, -1.80,
                            18.25, 15.77, 17.96}),
            Map.entry("zcraft_decorations:sfz_baoxiangui",
                    new double[]{2, 0, 0.92,
                            14, 18, 16}),
            Map.entry("doomsday_decoration:accessorybox_2",
                    new double[]{-9.5, 0, 1.5,
                            25.5, 7, 14.75}),
            Map.entry("doomsday_decoration:weaponbox",
                    new double[]{0, 0, 2,
                            16, 11, 14}),
            Map.entry("doomsday_decoration:safe",
                    new double[]{0, 0, -1,
                            16, 24, 16}),
            Map.entry("doomsday_decoration:weapon_rack_4",
                    new double[]{0, 0, 8,
                            32, 32, 16}),
            Map.entry("zcraft_decorations:yi_gui_2",
                    new double[]{-0.50, 0, 0.19,
                            16.5, 32, 16.6}),
            Map.entry("zcraft_decorations:sfz_chuandian_1",
                    new double[]{-1, -1.22, -0.1,
                            17, 2.54, 32}),
            Map.entry("zcraft_decorations:sfz_sanluodeshiwu",
                    new double[]{6, -0.03, 0.95,
                            15.25, 5, 12}),
            Map.entry("doomsday_decoration:firstaidkit",
                    new double[]{4.25, 0, 2.50,
                            11.75, 2.71, 13.50}),
            Map.entry("doomsday_decoration:knapsack",
                    new double[]{-1, -0.20, 3.43,
                            17, 7.92, 12.57}),
            Map.entry("doomsday_decoration:luggage",
                    new double[]{2.46, 0, 4.42,
                            13.54, 21, 12.58}),
            Map.entry("doomsday_decoration:teddybear",
                    new double[]{2.54, -0.06, 6.35,
                            13.46, 15.96, 16}),
            Map.entry("doomsday_decoration:blood",
                    new double[]{0, 0.10, 0,
                            16, 0.10, 16}),
            Map.entry("doomsday_decoration:blood_2",
                    new double[]{0, 0, 15.90,
                            16, 16, 15.90}),
            Map.entry("doomsday_decoration:blood_3",
                    new double[]{0, 0, 15.90,
                            16, 16, 15.90}),
            Map.entry("doomsday_decoration:drug",
                    new double[]{1.46, 0, 0.62,
                            15.79, 5, 13.95}));

    static {
        // [x0,y0,z0,x1,y1,z1] -> [x0,z0,x1,z1,top]
        for (var e : TRUE.entrySet()) {
            // Reorders each true box into the BOXES layout: remains_1's [0, -1.01, -1.07, 16,
            // 22.45, 17.53] becomes [0, -1.07, 16, 17.53, 22.45], that is x0, z0, x1, z1, then the
            // top y.
            double[] t = e.getValue();
            V6Fallen.BOXES.put(e.getKey(),
                    new double[]{t[0], t[2], t[3],
                            t[5], t[4]});
        }
    }

    private static String resolve(String model) {
        // A null alias is read by every caller as the model being unavailable.
        return V5Decor.alias(model);
    }

    /** Freie Stehzelle: zwei Bloecke Luft ohne Tag, fester
     *  Grund darunter. */
    private boolean open(int x, int y, int z) {
        // Checks only the local cells, not the BFS grid: b.in must accept the column, two blocks
        // must be free and untagged, and solid() must accept the block below.
        return this.b.in(x, z) && this.b.free(x, y, z)
                && this.b.free(x, y + 1, z)
                && this.b.tagAt(x, y, z) == 0
                && this.b.tagAt(x, y + 1, z) == 0
                && this.solid(x, y - 1, z);
    }

    /** Laut BFS begehbarer Stand mit zwei Bloecken Luft. */
    private boolean walkable(int x, int y, int z) {
        // Cells outside the Walk window always fail here, even if the world there is open; inside
        // it, null and AIR both count as empty, and stand() then decides from the grid's own
        // flags, which include edits accepted by allows.
        if (!this.b.in(x, z) || !this.wk.inR(x, y, z)) {
            return false;
        }
        BlockState a = this.b.get(x, y, z);
        BlockState ab = this.b.get(x, y + 1, z);
        return (a == null || a == V6Bauten.AIR)
                && (ab == null || ab == V6Bauten.AIR)
                && this.b.tagAt(x, y, z) == 0
                && this.b.tagAt(x, y + 1, z) == 0
                && this.wk.stand(this.wk.idx(x, y, z));
    }

    /** Schliesst Fensterzellen (Tag 4) in dieser Spalte mit
     *  dem Material der benachbarten Wand. */
    private void closeWindow(
            int c, int d, int y0, int y1,
            boolean axisA) {
        // For each tag-4 cell in the y range, searches along the column axis (x when axisA, else
        // z) up to three cells each way for untagged full masonry, then directly below and above,
        // and copies the first match with tag 0. With axisA and masonry only at c+2 and c-2, r = 1
        // finds nothing, and at r = 2 the +1 side wins because the later side is skipped once bt
        // is set.
        for (int y = y0; y <= y1; y++) {
            if (this.b.tagAt(c, y, d) != 4) {
                continue;
            }
            BlockState bt = null;
            for (int r = 1; r <= 3 && bt == null; r++) {
                for (int sg : new int[]{1, -1}) {
                    int cc = axisA ? c + sg * r : c;
                    int dd = axisA ? d : d + sg * r;
                    if (bt == null
                            && this.wallAt(cc, y, dd)) {
                        bt = this.b.get(cc, y, dd);
                    }
                }
            }
            if (bt == null
                    && this.wallAt(c, y - 1, d)) {
                bt = this.b.get(c, y - 1, d);
            }
            if (bt == null
                    && this.wallAt(c, y + 1, d)) {
                bt = this.b.get(c, y + 1, d);
            }
            // A window with no masonry in reach is left as it is and keeps tag 4.
            if (bt != null) {
                this.b.tagged(c, y, d, bt, (byte) 0);
            }
        }
    }

    /** Wand oder, ab dem Obergeschoss, ein gefuelltes Fenster. */
    private boolean sideWall(
            int c, int y, int d, int fl) {
        // From floor 1 upward a tag-4 cell that holds a block also counts, so a side wall with a
        // filled window still encloses a secret room; on the ground floor only plain masonry
        // passes.
        return this.wallAt(c, y, d)
                || (fl > 0 && this.b.tagAt(c, y, d) == 4
                && this.b.get(c, y, d) != null);
    }

    /** Tragender Block - leeres Erdgeschoss gilt als Fundament. */
    private boolean solid(int c, int y, int d) {
        // At y 0 an empty cell is accepted whenever b.in accepts the column, so ground-floor
        // placements need no explicit floor block; every other cell must be a full solid block
        // with tag 0.
        BlockState v = this.b.get(c, y, d);
        if (y == 0 && v == null) {
            return this.b.in(c, d);
        }
        return V6Bauten.solidFull(v)
                && this.b.tagAt(c, y, d) == 0;
    }

    /** Volles, ungetaggtes Mauerwerk an dieser Stelle. */
    private boolean wallAt(int c, int y, int d) {
        // Returns false before reading when b.in rejects the column, so callers may probe
        // neighbours of edge cells; any tagged block, including door, ladder, stair or window
        // tags, fails the t == 0 test.
        if (!this.b.in(c, d)) {
            return false;
        }
        BlockState v = this.b.get(c, y, d);
        byte t = this.b.tagAt(c, y, d);
        return V6Bauten.solidFull(v) && t == 0;
    }

    /** Liegt an dieser Zelle oder daneben ein Tag 1-3? */
    private boolean byTag(
            int x, int y, int z) {
        // Scans the cell itself (s = -1) and its four neighbours, each from y-1 to y+1, fifteen
        // cells in all; any tag 1, 2 or 3 there keeps bodies, chests and carved strips away from
        // doors, ladders and stair steps.
        for (int s = -1; s < 4; s++) {
            int cx = s < 0 ? x
                    : x + V6Bauten.DA[s];
            int cz = s < 0 ? z
                    : z + V6Bauten.DD[s];
            for (int cy = y - 1; cy <= y + 1; cy++) {
                byte t = this.b.tagAt(cx, cy, cz);
                if (t == 1 || t == 2 || t == 3) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Zellen, die der Grundriss eines Modells (um weffO Pixel
     *  eingerueckt) bedeckt. */
    private List<int[]> cover(
            String model, int cx, int cz,
            int off, double weffO) {
        // Prefers V5Ruinwerk's true box, then the local TRUE table, and finally V6Bauten.box,
        // whose first four values are read as x0, z0, x1, z1.
        double[] t = V5Ruinwerk.trueBox(model);
        if (t == null) {
            t = V6Fallen.TRUE.get(model);
        }
        double ox0;
        double oz0;
        double ox1;
        double oz1;
        if (t != null) {
            // t = [x0, y0, z0, x1, y1, z1]
            ox0 = t[0];
            oz0 = t[2];
            ox1 = t[3];
            oz1 = t[5];
        } else {
            double[] b = V6Bauten.box(model);
            ox0 = b[0];
            oz0 = b[1];
            ox1 = b[2];
            oz1 = b[3];
        }
        // Insets the pixel box by weffO on each side and turns it into cell indices. For
        // sfz_wuqimuxiang (x -0.60..32, z 0.20..16.10) with weffO 2: m = floor(1.40/16) = 0, p =
        // floor(30/16) = 1, n = floor(2.2/16) = 0, q = floor(14.1/16) = 0, so two cells along x.
        int m = (int) Math.floor(
                (ox0 + weffO) / 16.0);
        int n = (int) Math.floor(
                (oz0 + weffO) / 16.0);
        int p = (int) Math.floor(
                (ox1 - weffO) / 16.0);
        int q = (int) Math.floor(
                (oz1 - weffO) / 16.0);
        // When the inset leaves no width the axis collapses to the cell under the box centre: x
        // 15..17 with weffO 2 gives m = 1 and p = 0, so both become floor(32/32) = 1.
        if (m > p) {
            m = p = (int) Math.floor(
                    (ox0 + ox1) / 32.0);
        }
        if (n > q) {
            n = q = (int) Math.floor(
                    (oz0 + oz1) / 32.0);
        }
        // The model's own facing turn is added to off before choosing the rotation, the same sum
        // put uses to build the block state, so the footprint matches the placed block.
        String facing = this.b.dir(Math.floorMod(off
                + V5Decor.facingTurn(model), 4));
        List<int[]> c = new ArrayList<>();
        for (int x = m; x <= p; x++) {
            for (int z = n; z <= q; z++) {
                // Rotates each local offset into the facing frame, for example east maps (1, 0) to
                // (0, 1); worldToLocal then converts it and the result is shifted to the model's
                // cell.
                int[] xz = switch (facing) {
                    case "east" -> new int[]{-z, x};
                    case "south" -> new int[]{-x, -z};
                    case "west" -> new int[]{z, -x};
                    default -> new int[]{x, z};
                };
                int[] ld = this.b.worldToLocal(xz[0],
                        xz[1]);
                c.add(new int[]{cx + ld[0],
                        cz + ld[1]});
            }
        }
        return c;
    }

    /** Zusatzzellen, in die ein Modell ueber seine Fusszelle
     *  hinausragt. Ergebnis: [x, relY, z, Breite in Pixeln]. */
    private List<int[]> reach(
            String model, int cx, int cz, int off) {
        // Same box lookup order as cover; the V6Bauten.box fallback is widened to six values with
        // bottom 0 and top taken from b[4].
        double[] box = V5Ruinwerk.trueBox(model);
        if (box == null) {
            box = V6Fallen.TRUE.get(model);
        }
        double[] f;
        if (box != null) {
            f = box.clone();
        } else {
            double[] b = V6Bauten.box(model);
            f = new double[]{b[0], 0, b[1], b[2], b[4], b[3]};
        }
        // Quarter turns counted from north through east, south and west, using the same facing sum
        // as put and cover.
        int turn = switch (this.b.dir(Math.floorMod(off
                + V5Decor.facingTurn(model), 4))) {
            case "east" -> 1;
            case "south" -> 2;
            case "west" -> 3;
            default -> 0;
        };
        // Each turn rotates the box about the cell centre. remains_3 (x -1.5..22.5, z -10.90..22)
        // turned once becomes x -6..26.90 and z -1.5..22.5, heights unchanged.
        for (int i = 0; i < turn; i++) {
            // Drehung um die Zellmitte: (x,z) -> (16-z,x)
            f = new double[]{16 - f[5], f[1], f[0],
                    16 - f[2], f[4], f[3]};
        }
        List<int[]> out = new ArrayList<>();
        // Height is top minus bottom: remains_3 spans -0.72..9.74, 10.46 pixels, so it reaches; a
        // floor blood decal does not.
        if (f[4] - f[1] <= TOL) {
            return out; // flaches Modell
        }
        // Shrinks one pixel before flooring so a box that only touches a cell edge does not claim
        // it: x1 = 16 gives floor(15/16) = 0, not 1. For turned remains_3, xa = floor(-5/16) = -1,
        // xb = floor(25.9/16) = 1, ytop = floor(8.74/16) = 0.
        int xa = (int) Math.floor(
                (f[0] + 1) / 16.0);
        int xb = (int) Math.floor(
                (f[3] - 1) / 16.0);
        int za = (int) Math.floor(
                (f[2] + 1) / 16.0);
        int zb = (int) Math.floor(
                (f[5] - 1) / 16.0);
        int ytop = (int) Math.floor(
                (f[4] - 1) / 16.0);
        for (int x = xa; x <= xb; x++) {
            for (int z = za; z <= zb; z++) {
                for (int y = 0; y <= ytop; y++) {
                    if (x == 0 && z == 0 && y == 0) {
                        continue; // die Fusszelle selbst
                    }
                    // schmalste Ueberlappung mit der Zelle
                    double wf = 99;
                    // Horizontal overlap is the box span clipped to that cell; wf starts at 99 so
                    // an axis at 0 imposes no limit. For turned remains_3 at x = -1: min(26.9, 0)
                    // - max(-6, -16) = 6 pixels.
                    if (x != 0) {
                        wf = Math.min(wf,
                                Math
                                        .min(f[3],
                                                16
                                                        * x
                                                        + 16)
                                        - Math.max(
                                        f[0],
                                        16 * x));
                    }
                    if (z != 0) {
                        wf = Math.min(wf,
                                Math
                                        .min(f[5],
                                                16
                                                        * z
                                                        + 16)
                                        - Math.max(
                                        f[2],
                                        16 * z));
                    }
                    // Vertical overlap counts from the cell floor: a top of 22.45 in layer y = 1
                    // gives min(22.45, 32) - 16 = 6.45.
                    if (y != 0) {
                        wf = Math.min(wf,
                                Math.min(f[4],
                                        16 * y + 16)
                                        - 16 * y);
                    }
                    int[] ld = this.b
                            .worldToLocal(x, z);
                    // Rounded up, so 6.45 becomes 7; fits compares this width with 8 to let a
                    // model poke shallowly into masonry.
                    int hole = (int) Math.ceil(wf);
                    out.add(new int[]{cx + ld[0], y,
                            cz + ld[1], hole});
                }
            }
        }
        return out;
    }

    /** Passt ein Modell hier? Jede Reach-Zelle muss frei sein
     *  oder eine Wand, in die es nur knapp ragt. */
    private boolean fits(String model, int cx, int y, int cz,
                         int off, List<int[]> cells) {
        // The foot cell itself must be inside b.in, free, untagged and not a doorway; each
        // rejection returns dbg's false with a reason.
        if (!this.b.in(cx, cz)
                || !this.b.free(cx, y, cz)
                || this.b.tagAt(cx, y, cz) != 0
                || this.b.doorWay(cx, y, cz)) {
            return dbg("put_cell");
        }
        // Each reach cell is tested at y plus its relative height; cells that pass are collected
        // in cells for put to reserve, while masonry cells skipped under the width rule are not
        // added.
        for (int[] c : reach(model, cx, cz, off)) {
            int yy = y + c[1];
            if (!this.b.in(c[0], c[2])) {
                return dbg("put_out");
            }
            BlockState bs = this.b.get(c[0], yy, c[2]);
            // weniger als halb in eine Wand ragen ist erlaubt
            if (V6Bauten.solidFull(bs) && c[3] < 8) {
                continue;
            }
            if (!this.b.free(c[0], yy, c[2])
                    || this.b.tagAt(c[0], yy, c[2]) != 0) {
                return dbg("put_reach");
            }
            if (this.b.doorWay(c[0], yy, c[2])) {
                return dbg("put_door");
            }
            // Only reach cells on the foot layer need support below; higher ones may overhang.
            if (c[1] == 0 && !this.solid(c[0], y - 1,
                    c[2])) {
                return dbg("put_floor");
            }
            cells.add(c);
        }
        return true;
    }

    /** Modell setzen: fits + BFS + Reserve der Reach-Zellen. */
    private boolean put(String model, int cx, int y,
                        int cz, int off, boolean wall) {
        // The alias is resolved first, so fits, reach and the facing lookup use the resolved id,
        // while b.prop receives the name exactly as the caller passed it.
        String mid = resolve(model);
        if (mid == null
                || V5Decor.b(mid, "facing", "north")
                == null) {
            return dbg("put:290");
        }
        List<int[]> cells = new ArrayList<>();
        if (!this.fits(mid, cx, y, cz, off, cells)) {
            return false;
        }
        // A lower bar than solid(): any non-air block, including another prop, counts as a floor,
        // and y 0 always does.
        if (!this.solidOrProp(cx, y - 1, cz)) {
            return dbg("put_floor");
        }
        // A wall prop also needs untagged masonry two blocks high in the cell behind it, found by
        // stepping back from the foot cell by DA[off] and DD[off].
        if (wall) {
            int rx = cx - V6Bauten.DA[off];
            int rz = cz - V6Bauten.DD[off];
            if (!this.wallAt(rx, y, rz)
                    || !this.wallAt(rx, y + 1, rz)) {
                return dbg("put_wall");
            }
        }
        BlockState state = V5Decor.b(mid, "facing",
                this.b.dir(Math.floorMod(off
                        + V5Decor.facingTurn(mid),
                        4)));
        // Only the foot cell enters the BFS check; the reach cells are reserved afterwards but
        // never tested for walkability.
        List<Edit> edits = new ArrayList<>();
        edits.add(new Edit(cx, y, cz, state));
        // A successful allows leaves the edit in the grid, so if b.prop then refuses, undo has to
        // re-read the cell and rerun the BFS.
        if (!this.wk.allows(edits, null)) {
            return dbg("put_walk");
        }
        if (!this.b.prop(cx, y, cz, model, off)) {
            this.wk.undo(edits);
            return dbg("put_prop");
        }
        // Reserving the overhang cells keeps later placements out of space the model visually
        // occupies.
        for (int[] c : cells) {
            this.b.reserve(c[0], y + c[1], c[2]);
        }
        return true;
    }

    /** Irgendein Block als Untergrund, oder das Erdgeschoss. */
    private boolean solidOrProp(int x, int y, int z) {
        BlockState v = this.b.get(x, y, z);
        return (v != null && v != V6Bauten.AIR)
                || y == 0;
    }

    /** Wanddeko an einer freien Zelle vor eigenem Mauerwerk. */
    private boolean wallProp(String model, int x, int y,
                             int z, int off) {
        // Needs untagged masonry behind the cell (opposite off) and a free, untagged target; the
        // facing is dir(off) directly, without the model's facing turn that put adds.
        String mid = resolve(model);
        if (mid == null || !this.b.in(x, z)
                || !this.b.free(x, y, z)
                || this.b.tagAt(x, y, z) != 0
                || !this.wallAt(x - V6Bauten.DA[off],
                y, z - V6Bauten.DD[off])) {
            return false;
        }
        BlockState view = V5Decor.b(mid, "facing",
                this.b.dir(off));
        if (view == null) {
            return false;
        }
        // Same check-then-commit pattern as put: the grid edit is rolled back with undo when
        // b.prop refuses.
        List<Edit> edits = List.of(
                new Edit(x, y, z, view));
        if (!this.wk.allows(edits, null)) {
            return false;
        }
        if (!this.b.prop(x, y, z, mid, off)) {
            this.wk.undo(edits);
            return false;
        }
        return true;
    }

    /** Ragt kein benachbartes Deko-Modell in diese Zelle? */
    private boolean clearOfModels(
            int x, int y, int z) {
        // Looks through the 3x3 neighbourhood in this layer and the one below, skipping only the
        // cell itself, and rejects the cell when a neighbouring decoration model's reach covers
        // it. A sitting body one cell west and one layer down whose reach includes (x+1, relY 1)
        // would own this cell.
        for (int dy = y - 1; dy <= y; dy++) {
            for (int ddx = -1; ddx <= 1; ddx++) {
                for (int ddz = -1; ddz <= 1; ddz++) {
                    if (ddx == 0 && ddz == 0
                            && dy == y) {
                        continue;
                    }
                    BlockState sst = this.b.get(
                            x + ddx, dy, z + ddz);
                    if (sst == null || sst
                            == V6Bauten.AIR) {
                        continue;
                    }
                    // Blocks from the minecraft and b7_cities namespaces, and blocks with no
                    // decoration id, have no model box and are skipped.
                    String mid = V5Decor
                            .idOf(sst);
                    if (mid.isEmpty()
                            || mid.startsWith(
                            "minecraft:")
                            || mid.startsWith(
                            "b7_cities:")) {
                        continue;
                    }
                    // Recovers the off put would have used by trying all four and keeping the one
                    // whose turned direction equals the placed facing; if none matches, off stays
                    // 0.
                    String f = V5Decor.facingOf(
                            sst);
                    int off = 0;
                    for (int i = 0; i < 4;
                         i++) {
                        if (this.b.dir(
                                Math.floorMod(
                                        i + V5Decor
                                                .facingTurn(
                                                        mid),
                                        4))
                                .equals(f)) {
                            off = i;
                        }
                    }
                    for (int[] c : reach(mid,
                            x + ddx, z + ddz,
                            off)) {
                        if (c[0] == x
                                && c[2] == z
                                && dy + c[1]
                                == y) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /** Block in eine freie Zelle setzen, wenn die BFS es erlaubt. */
    private boolean setFree(
            int x, int y, int z, BlockState s) {
        // Free, untagged, outside every neighbouring model's reach and accepted by the BFS; once
        // allows succeeds the grid already holds the edit, so the block is written without a
        // second check.
        if (s == null || !this.b.in(x, z)
                || !this.b.free(x, y, z)
                || this.b.tagAt(x, y, z) != 0
                || !this.clearOfModels(x, y, z)) {
            return false;
        }
        List<Edit> edits = List.of(
                new Edit(x, y, z, s));
        if (!this.wk.allows(edits, null)) {
            return false;
        }
        this.b.set(x, y, z, s);
        return true;
    }

    /** Flacher Block auf festem Boden, nie in einem Durchgang. */
    private boolean flat(
            int x, int y, int z, BlockState s) {
        // Never consults the Walk grid; every caller passes spent_shells, floor_decal or a floor
        // note, all listed in PASS_EXTRA, and doorways are refused instead.
        if (s == null || !this.b.in(x, z)
                || !this.b.free(x, y, z)
                || this.b.tagAt(x, y, z) != 0
                || !this.solid(x, y - 1, z)) {
            return false;
        }
        if (this.b.doorWay(x, y, z)) {
            return false;
        }
        this.b.set(x, y, z, s);
        return true;
    }

    private BlockState shells(int off, int v) {
        // Returns whatever V5Decor.b builds, possibly null; flat rejects a null state.
        return V5Decor.b(
                "b7_cities:spent_shells", "facing",
                this.b.dir(off), "variant",
                String.valueOf(v));
    }

    private BlockState floorDecal(int off, int v) {
        return V5Decor.b(
                "b7_cities:floor_decal", "facing",
                this.b.dir(off), "variant",
                String.valueOf(v));
    }

    private BlockState wallDecal(int off, int v) {
        return V5Decor.b(
                "b7_cities:wall_decal", "facing",
                this.b.dir(off), "variant",
                String.valueOf(v));
    }

    private boolean note(
            int c, int floorY, int d,
            int off, int v) {
        // A wall note needs untagged masonry behind it, a free untagged cell and no model reaching
        // in; the BFS is not consulted, and note is listed in PASS_EXTRA.
        if (!this.wallAt(c - V6Bauten.DA[off],
                floorY, d - V6Bauten.DD[off])
                || !this.b.free(c, floorY, d)
                || this.b.tagAt(c, floorY, d) != 0
                || !this.clearOfModels(c, floorY, d)) {
            return false;
        }
        BlockState s = V5Decor.b(
                "b7_cities:note", "facing",
                this.b.dir(off), "attach", "wall",
                "variant", String.valueOf(v));
        if (s == null) {
            return false;
        }
        this.b.set(c, floorY, d, s);
        return true;
    }

    /** Zettel an einer freien Wand des Raums, einen Block ueber
     *  dem Boden. */
    private boolean noteIn(int[] b, int floorY,
                           int v, long salt) {
        // Searches wall spots at floorY + 1, one block up, starting at a random index and wrapping
        // so each spot is tried once: with 10 spots and off 7 the order is 7, 8, 9, 0 … 6.
        List<int[]> t = this.wallSpots(b,
                floorY + 1);
        int off = this.rnd(Math.max(1, t.size()),
                salt);
        for (int i = 0; i < t.size(); i++) {
            int[] pt = t.get((i + off) % t.size());
            if (this.note(pt[0], floorY + 1, pt[1],
                    pt[2], v)) {
                cnt("note");
                return true;
            }
        }
        return false;
    }

    /** Zellen des Raums mit Wand dahinter: [x, z, off]. */
    private List<int[]> wallSpots(
            int[] b, int floorY) {
        // A cell is listed once per side that has masonry behind it, so a corner cell appears
        // twice with different off; off is the direction away from that wall.
        List<int[]> t = new ArrayList<>();
        for (int pc = b[0]; pc <= b[2]; pc++) {
            for (int pd = b[1]; pd <= b[3]; pd++) {
                for (int off = 0; off < 4; off++) {
                    if (this.wallAt(
                            pc - V6Bauten.DA[off],
                            floorY, pd - V6Bauten.DD[off])) {
                        t.add(new int[]{pc, pd,
                                off});
                    }
                }
            }
        }
        return t;
    }

    /** Sitzende Leiche an der Wand platzieren, Standort merken. */
    private boolean sitIn(
            int[] b, int floorY, long salt,
            String... models) {
        // Same rotating scan as noteIn over wall spots at floor level; spots near tags 1-3 are
        // skipped, and the model is drawn per attempt with salt and i, so successive attempts may
        // try different models.
        List<int[]> t = this.wallSpots(b,
                floorY);
        int off = this.rnd(Math.max(1, t.size()),
                salt);
        String[] ms = models.length > 0 ? models
                : V6Fallen.SIT;
        for (int i = 0; i < t.size(); i++) {
            int[] pt = t.get((i + off) % t.size());
            if (this.byTag(pt[0], floorY, pt[1])) {
                continue;
            }
            if (this.put(ms[this.rnd(ms.length,
                            salt, i)],
                    pt[0], floorY, pt[1], pt[2],
                    true)) {
                cnt("body");
                // off is kept in lastBody[3] so lastStand can put cover in front of a sitting
                // body.
                this.lastBody = new int[]{pt[0],
                        floorY, pt[1], pt[2]};
                return true;
            }
        }
        return false;
    }

    /** Liegende Leiche irgendwo im Raum. */
    private boolean lieIn(
            int[] b, int floorY, long salt,
            String... models) {
        // Visits every cell of the box [a0, d0, a1, d1] once in row order from a random start,
        // with idx mapping to c = a0 + idx % w and d = d0 + idx / w: a 3x2 room with off 4 visits
        // 4, 5, 0, 1, 2, 3.
        String[] ms = models.length > 0 ? models
                : V6Fallen.LIE;
        int w = b[2] - b[0] + 1;
        int cells = w * (b[3] - b[1] + 1);
        int off = this.rnd(Math.max(1, cells),
                salt);
        for (int i = 0; i < cells; i++) {
            int idx = (i + off) % cells;
            int c = b[0] + idx % w;
            int d = b[1] + idx / w;
            if (this.byTag(c, floorY, d)) {
                continue;
            }
            // Each attempt also draws its own facing; lying bodies record off -1, so lastStand
            // knows there is no wall behind them.
            if (this.put(ms[this.rnd(ms.length,
                            salt, i)],
                    c, floorY, d,
                    this.rnd(4, salt, i, 1), false)) {
                cnt("body");
                this.lastBody = new int[]{c,
                        floorY, d, -1};
                return true;
            }
        }
        return false;
    }

    /** Szene rund um die letzte Leiche: Patronenhuelsen,
     *  optional Pistole und Blut. */
    private void around(
            int floorY, int variant, int shellCount,
            boolean gun, boolean blood, long salt) {
        // Every prop here is placed relative to the body, so without one nothing is done.
        if (this.lastBody == null) {
            return;
        }
        int cc = this.lastBody[0];
        int cd = this.lastBody[2];
        int placed = 0;
        // Up to 12 tries scatter shells in the 5x5 square around the body, skipping the body cell,
        // until shellCount succeed; a shellCount of 0 ends the loop at once.
        for (int i = 0; i < 12
                && placed < shellCount; i++) {
            // rnd(5) - 2 gives offsets from -2 to 2 on each axis.
            int px = cc + this.rnd(5, salt, i) - 2;
            int pz = cd + this.rnd(5, salt, i, 1L)
                    - 2;
            if (px == cc && pz == cd) {
                continue;
            }
            if (this.flat(px, floorY, pz,
                    this.shells(this.rnd(4, salt,
                            i, 2), variant))) {
                placed++;
            }
        }
        if (gun) {
            // i 0..3 tries the four neighbours at distance 1 and i 4..7 the same directions at
            // distance 2; the first pistol that fits stops the loop.
            for (int i = 0; i < 8; i++) {
                int px = cc
                        + V6Bauten.DA[i % 4]
                        * (1 + i / 4);
                int pz = cd
                        + V6Bauten.DD[i % 4]
                        * (1 + i / 4);
                if (this.open(px, floorY, pz)
                        && this.put(
                        "zcraft_decorations:sfz_shouqiang",
                        px, floorY, pz,
                        this.rnd(4, salt, i, 3),
                        false)) {
                    break;
                }
            }
        }
        if (blood) {
            // Only the four direct neighbours are used, the second pass repeating them; the blood
            // model comes from pick with fixed salts, so both passes try the same model with fresh
            // facings.
            for (int i = 0; i < 8; i++) {
                int px = cc + V6Bauten.DA[i % 4];
                int pz = cd + V6Bauten.DD[i % 4];
                if (!this.open(px, floorY, pz)) {
                    continue;
                }
                String bl = pick(new String[]{
                                "zcraft_decorations:sfz_dishangxueye",
                                "zcraft_decorations:sfz_dishangxueye_2",
                                "doomsday_decoration:blood"},
                        salt, 4);
                if (this.put(bl, px, floorY, pz,
                        this.rnd(4, salt, i, 5),
                        false)) {
                    break;
                }
            }
        }
    }

    /** Erster Raum mit einer der Nutzungen (in dieser Rangfolge). */
    private int[] room(String... uses) {
        // Preference follows the argument order, not the room order: room("wohnen", "schlafen")
        // returns a living room anywhere before any bedroom, and null when no use matches.
        for (String u : uses) {
            for (int i = 0; i < this.h.roomUses.size();
                 i++) {
                if (this.h.roomUses.get(i).equals(u)) {
                    return this.h.roomBoxes.get(i);
                }
            }
        }
        return null;
    }

    private List<int[]> rooms(int fl) {
        // Room boxes are [a0, d0, a1, d1, floorY, floor]; this filters on the floor number at
        // index 5.
        List<int[]> out = new ArrayList<>();
        for (int[] b : this.h.roomBoxes) {
            if (b[5] == fl) {
                out.add(b);
            }
        }
        return out;
    }

    private int floorY(int fl) {
        // The walking layer sits one above the floor slab: with story 5, floor 2 walks at y 11.
        return fl * this.h.story + 1;
    }

    // ── 1. Geheimraum ────────────────────────────────────────────

    /** Falsche Wand oder Schrank: hinter einem der Raeume wird
     *  ein schmaler Geheimraum abgetrennt. */
    static void secretRoom(
            V6Bauten b, V6Haus.House h,
            List<int[]> boxes, List<String> uses,
            int floorY, int fl) {
        // Runs on a fresh instance without a Walk grid, which carve and tryCarve never use.
        new V6Fallen(b, h).carve(boxes, uses, floorY, fl);
    }

    /**
     * Room uses eligible for a secret room; rooms with other uses are skipped in both passes of
     * carve.
     */
    private static final Set<String>
            CARVE_USES = Set.of("schlafen", "kind",
            "arbeit", "abstell", "wohnen",
            "wohnkueche");

    private void carve(
            List<int[]> boxes, List<String> uses,
            int floorY, int fl) {
        // Erdgeschosse von Laden, Buero und Remise bleiben aussen vor
        if (!this.h.back) {
            // Only houses without h.back, with a story height of at least 4, and never on the
            // ground floor of a shop, office or remise.
            if ((fl != 0
                    || (!this.h.shop && !this.h.office
                    && !this.h.remise))
                    && this.h.story >= 4) {
                // Of those, 20% go on, and only on one target floor: 1 + rnd(floors - 1) when
                // there are two or more floors, so with 3 floors the target is 1 or 2, otherwise
                // floor 0.
                if (!this.chance(0.2, 9001)
                        || fl != (this.h.floors >= 2
                        ? 1 + this.rnd(this.h.floors - 1, 9002)
                        : 0)) {
                    return;
                }
                // closet is decided once and applies to every attempt; without the yi_gui_2 model
                // it is always a false wall.
                boolean closet = this.chance(0.6, 9003)
                        && has("zcraft_decorations:yi_gui_2");
                int k = boxes.size();
                for (int t = 0; t < k; t++) {
                    // Starts at a random room and wraps so each eligible room is tried once.
                    int i = (t + this.rnd(k, 9004)) % k;
                    if (!CARVE_USES
                            .contains(uses.get(i))) {
                        continue;
                    }
                    // Half the time side 3 is tried first, otherwise side 1; the opposite side
                    // (side + 2) % 4 follows when the first fails.
                    int side = this.chance(0.5, 9005, i)
                            ? 3 : 1; // west/ost
                    if (this.tryCarve(boxes.get(i),
                            floorY, fl, side, closet)
                            || this.tryCarve(
                            boxes.get(i), floorY, fl,
                            (side + 2) % 4, closet)) {
                        cnt(closet ? "secret_wardrobe"
                                : "secret_false_wall");
                        return;
                    }
                }
                // sonst quer hinter der Vorderwand
                for (int t = 0; t < k; t++) {
                    // Second pass with its own random start, trying a strip behind the front wall
                    // of each eligible room.
                    int i = (t + this.rnd(k, 9008)) % k;
                    if (CARVE_USES
                            .contains(uses.get(i))
                            && this.tryCarveFront(
                            boxes.get(i),
                            floorY, fl, closet)) {
                        cnt(closet ? "secret_wardrobe_front"
                                : "secret_false_wall_front");
                        return;
                    }
                }
                // Counted when the house was chosen but no room could take a secret room.
                cnt("secret_no_room");
                return;
            }
        }
    }

    private boolean tryCarve(
            int[] b, int floorY, int fl,
            int side, boolean closet) {
        int a0 = b[0];
        int d0 = b[1];
        int a1 = b[2];
        int d1 = b[3];
        int w = a1 - a0 + 1;
        int l = d1 - d0 + 1;
        // The hidden strip is th cells wide, 2 when the room is at least 7 wide, plus one cell for
        // the false wall; the room must keep at least 3 columns and be at least 4 long. A room 6
        // wide gives th 1 and keeps 6 - 1 - 1 = 4 columns.
        int th = w >= 7 ? 2 : 1;
        if (w - th - 1 < 3 || l < 4) {
            return dbg("tryCarve:526");
        }
        int wc; // Spalte der falschen Wand
        int ic0;
        int ic1;
        int ring; // Aussenseite hinter dem Geheimraum
        // For side 3 the strip is a0..a0+th-1, the false wall stands at a0+th and the outer wall
        // at a0-1; side 1 mirrors this on the a1 edge.
        if (side == 3) {
            ic0 = a0;
            ic1 = a0 + th - 1;
            wc = a0 + th;
            ring = a0 - 1;
        } else {
            ic1 = a1;
            ic0 = a1 - th + 1;
            wc = a1 - th;
            ring = a1 + 1;
        }
        // y1 is the top air layer: with story 5 and floorY 6 the strip spans y 6..9 and y 10 is
        // the ceiling.
        int y1 = floorY + this.h.story - 2;
        // Seitenwand muss durchgehend stehen, am Ende keine Tuer
        for (int d = d0; d <= d1; d++) {
            // The outer wall must stand at every row but the last; row d1 becomes the new back
            // wall, so there only a door tag (1) is refused.
            for (int y = floorY; y <= y1; y++) {
                if (d < d1 ? !this.sideWall(ring, y, d, fl)
                        : this.b.tagAt(ring, y, d) == 1) {
                    return dbg("carve_side_wall");
                }
            }
        }
        // fringe is the row in front of d0; the front wall there must cover both the strip and the
        // false-wall column.
        int fringe = d0 - 1;
        for (int a = Math.min(ic0, wc);
             a <= Math.max(ic1, wc); a++) {
            for (int y = floorY; y <= y1; y++) {
                if (!this.sideWall(a, y, fringe, fl)) {
                    return dbg("carve_front_wall");
                }
            }
        }
        // Boden, Decke und freie Luft im abgetrennten Streifen
        for (int a = Math.min(ic0, wc);
             a <= Math.max(ic1, wc); a++) {
            for (int d = d0; d <= d1; d++) {
                // Every strip cell needs solid floor and ceiling, free untagged air for the whole
                // height and no way tag nearby.
                if (!this.solid(a, floorY - 1, d)) {
                    return dbg("tryCarve:548");
                }
                if (!this.solid(a, y1 + 1, d)) {
                    return dbg("carve_ceiling");
                }
                for (int y = floorY; y <= y1;
                     y++) {
                    if (!this.b.free(a, y, d)
                            || this.b.tagAt(a, y, d) != 0) {
                        return dbg("tryCarve:549");
                    }
                }
                if (this.byTag(a, floorY, d)) {
                    return dbg("tryCarve:550");
                }
            }
        }
        // doDoor is the room cell just inside the false wall and doDM a row kept off both ends, d0
        // + 1 + rnd(l - 3): with l 6 it is d0+1..d0+3, while the back wall is at d0+5.
        int doDoor = side == 3
                ? wc + 1 : wc - 1;
        int doDM = d0 + 1
                + this.rnd(Math.max(1, l - 3), 9006);
        if (!this.b.free(doDoor, floorY, doDM)
                || !this.b.free(doDoor,
                floorY + 1, doDM)
                || this.b.tagAt(doDoor, floorY, doDM) != 0) {
            return dbg("tryCarve:555");
        }
        // falsche Wand und Rueckwand ziehen
        for (int d = d0; d < d1; d++) {
            // The false wall runs d0..d1-1, and the back wall crosses strip and false wall at d1,
            // so the hidden room is rows d0..d1-1.
            for (int y = floorY; y <= y1; y++) {
                this.b.set(wc, y, d, this.h.inner);
            }
        }
        for (int a = Math.min(ic0, wc);
             a <= Math.max(ic1, wc); a++) {
            for (int y = floorY; y <= y1; y++) {
                this.b.set(a, y, d1, this.h.inner);
            }
        }
        // Window cells where the new walls meet the front and outer walls are filled from adjacent
        // masonry, so the hidden strip shows no opening there.
        this.closeWindow(wc, fringe, floorY, y1,
                true);
        this.closeWindow(ring, d1, floorY, y1,
                false);
        // Facing 1 for a side-3 strip and 3 for a side-1 strip; it is stored in the record, and
        // secrets() uses it to lay tracks out from the door.
        int facing = side == 3 ? 1 : 3;
        boolean built;
        // The wardrobe variant clears the two door cells and asks the house to place the wardrobe
        // there; the false-wall variant fills them with cracked stone bricks.
        if (closet) {
            this.b.clear(wc, floorY, doDM);
            this.b.clear(wc, floorY + 1, doDM);
            built = this.h.putFor(wc, floorY, doDM,
                    "zcraft_decorations:yi_gui_2",
                    facing);
        } else {
            BlockState fallback =
                    V6Bauten.b("cracked_stone_bricks");
            this.b.set(wc, floorY, doDM, fallback);
            this.b.set(wc, floorY + 1, doDM,
                    fallback);
            built = fallback != null;
        }
        // If no door block could be built, both new walls are cleared again and the attempt fails.
        if (!built) {
            for (int d = d0; d <= d1; d++) {
                for (int y = floorY; y <= y1;
                     y++) {
                    this.b.clear(wc, y, d);
                }
            }
            for (int a = Math.min(ic0, wc);
                 a <= Math.max(ic1, wc); a++) {
                for (int y = floorY; y <= y1;
                     y++) {
                    this.b.clear(a, y, d1);
                }
            }
            return dbg("tryCarve:574");
        }
        this.b.keepFree(doDoor, floorY, doDM);
        this.b.keepFree(doDoor, floorY + 1, doDM);
        // The room box is shrunk in place, which also changes the caller's list element, so later
        // furnishing uses only the part left in front of the false wall.
        if (side == 3) {
            b[0] = wc + 1;
        } else {
            b[2] = wc - 1;
        }
        // Record layout read by secrets() and Walk: [kind (1 wardrobe, 2 false wall), a0, d0, a1,
        // d1, floorY, floor, door c, door d, facing].
        this.h.secrets.add(new int[]{
                closet ? 1 : 2, ic0, d0, ic1,
                d1 - 1, floorY, fl, wc, doDM, facing});
        return true;
    }

    /** Geheimraum quer hinter der Vorderwand des Raums. */
    private boolean tryCarveFront(
            int[] b, int floorY, int fl,
            boolean closet) {
        int a0 = b[0];
        int d0 = b[1];
        int a1 = b[2];
        int d1 = b[3];
        int w = a1 - a0 + 1;
        int l = d1 - d0 + 1;
        // Here the strip runs across the front: th rows deep (2 when l is at least 9), a new wall
        // at ringZ = d0 + th, and the room must keep at least 3 rows. With l 9 and th 2 the hidden
        // rows are d0 and d0+1, the wall is at d0+2 and 6 rows remain.
        int th = l >= 9 ? 2 : 1;
        if (w < 3 || l - th - 1 < 3) {
            return dbg("front_size");
        }
        int ringZ = d0 + th;
        int y1 = floorY + this.h.story - 2;
        // Both end walls must stand from d0 through ringZ, and the facade row d0-1 must be wall
        // across the full width including the corners.
        for (int d = d0; d <= ringZ; d++) {
            for (int y = floorY; y <= y1; y++) {
                if (!this.sideWall(a0 - 1, y, d,
                        fl) || !this.sideWall(a1 + 1, y,
                        d, fl)) {
                    return dbg("front_end_wall");
                }
            }
        }
        int frontZ = d0 - 1;
        for (int a = a0 - 1; a <= a1 + 1; a++) {
            for (int y = floorY; y <= y1; y++) {
                if (!this.sideWall(a, y, frontZ, fl)) {
                    return dbg("front_facade");
                }
            }
        }
        // Same floor, ceiling, free-air and way-tag tests as tryCarve, over the hidden rows and
        // the new wall row.
        for (int a = a0; a <= a1; a++) {
            for (int d = d0; d <= ringZ; d++) {
                if (!this.solid(a, floorY - 1, d)) {
                    return dbg("front_floor");
                }
                if (!this.solid(a, y1 + 1, d)) {
                    return dbg("front_ceiling");
                }
                for (int y = floorY; y <= y1;
                     y++) {
                    if (!this.b.free(a, y, d)
                            || this.b.tagAt(a, y, d) != 0) {
                        return dbg("front_free");
                    }
                }
                if (this.byTag(a, floorY, d)) {
                    return dbg("front_way");
                }
            }
        }
        // Door column a0 + 1 + rnd(w - 2) stays off the first column: with w 5 it is a0+1..a0+3.
        int doorA = a0 + 1
                + this.rnd(Math.max(1, w - 2), 9007);
        int doDM = ringZ + 1;
        if (!this.b.free(doorA, floorY, doDM)
                || !this.b.free(doorA, floorY + 1, doDM)
                || this.b.tagAt(doorA, floorY, doDM) != 0) {
            return dbg("front_room_cell");
        }
        // The new wall fills row ringZ across the whole room width.
        for (int a = a0; a <= a1; a++) {
            for (int y = floorY; y <= y1; y++) {
                this.b.set(a, y, ringZ, this.h.inner);
            }
        }
        // Fills any window cells in the side walls at the new wall row.
        this.closeWindow(a0 - 1, ringZ, floorY, y1, false);
        this.closeWindow(a1 + 1, ringZ, floorY, y1, false);
        boolean built;
        if (closet) {
            this.b.clear(doorA, floorY, ringZ);
            this.b.clear(doorA, floorY + 1, ringZ);
            built = this.h.putFor(doorA, floorY, ringZ,
                    "zcraft_decorations:yi_gui_2", 2);
        } else {
            BlockState fallback =
                    V6Bauten.b("cracked_stone_bricks");
            this.b.set(doorA, floorY, ringZ, fallback);
            this.b.set(doorA, floorY + 1, ringZ, fallback);
            built = fallback != null;
        }
        if (!built) {
            for (int a = a0; a <= a1; a++) {
                for (int y = floorY; y <= y1; y++) {
                    this.b.clear(a, y, ringZ);
                }
            }
            return dbg("front_wardrobe");
        }
        this.b.keepFree(doorA, floorY, doDM);
        this.b.keepFree(doorA, floorY + 1, doDM);
        // The room now starts behind the new wall; the record stores facing 2 and the hidden rows
        // d0..ringZ-1.
        b[1] = ringZ + 1;
        this.h.secrets.add(new int[]{closet ? 1 : 2, a0, d0, a1,
                ringZ - 1, floorY, fl, doorA, ringZ, 2});
        return true;
    }

    /** Truhen-Auswahl nach Geschichte des Hauses. */
    private String[] chests() {
        // Candidate chest models by tale; bigChest starts at a random entry and skips models that
        // has() rejects.
        return switch (this.h.tale) {
            case PREPPER, JAEGER -> new String[]{
                    "zcraft_decorations:sfz_daxingwuqixiang",
                    "zcraft_decorations:sfz_wuqimuxiang",
                    "doomsday_decoration:accessorybox_2",
                    "zcraft_decorations:sfz_lvsewuqixiang"};
            case HANDWERKER -> new String[]{
                    "zcraft_decorations:sfz_daxinggongjuxiang",
                    "zcraft_decorations:sfz_wuqimuxiang",
                    "zcraft_decorations:sfz_lvsewuqixiang"};
            case ARZT -> new String[]{
                    "zcraft_decorations:sfz_baoxiangui",
                    "zcraft_decorations:sfz_daxinggongjuxiang",
                    "doomsday_decoration:weaponbox"};
            default -> new String[]{
                    "zcraft_decorations:sfz_wuqimuxiang",
                    "zcraft_decorations:sfz_daxinggongjuxiang",
                    "zcraft_decorations:sfz_daxingwuqixiang",
                    "zcraft_decorations:sfz_lvsewuqixiang"};
        };
    }

    /** Geheimraeume einrichten: Truhe, Essensreste, Kerze,
     *  manchmal ein Toter, ein Zettel und Spuren vor der
     *  Geheimtuer. */
    private void secrets() {
        // For each recorded secret room: a chest, food, a candle, sometimes a sitting body with
        // one shell, a note, then floor decals on up to two cells in front of the door. Indices
        // follow the record built in tryCarve and tryCarveFront.
        for (int[] s : this.h.secrets) {
            int[] b = {s[1], s[2], s[3], s[4]};
            int floorY = s[5];
            int dc = s[7];
            int dd = s[8];
            int off = s[9];
            // The salt mixes kind and a0: kind 2 with a0 5 gives 2 * 31 + 5 = 67.
            if (this.bigChest(b, floorY, off,
                    s[0] * 31L + s[1])) {
                cnt("secret_chest");
            } else {
                cnt("secret_chest_none");
            }
            // firstFree sets lastD as a side effect, and Java evaluates arguments left to right,
            // so the this.lastD read after it is the matching z.
            this.put("zcraft_decorations:sfz_sanluodeshiwu",
                    this.firstFree(b, floorY, 9101),
                    floorY, this.lastD, this.rnd(4, 9102),
                    false);
            // One to three unlit candles; setFree runs them through the model-reach test and the
            // BFS.
            BlockState cd = V6Bauten.b("candle",
                    "candles", String.valueOf(1
                            + this.rnd(3, 9103)), "lit",
                    "false");
            int[] cff = this.freeCellIn(b, floorY, 9104);
            if (cff != null) {
                this.setFree(cff[0], floorY, cff[1], cd);
            }
            // 35% chance of a sitting body; around then adds one shell of variant 0 and a pistol
            // half the time, but no blood.
            if (this.chance(0.35, 9105)
                    && this.sitIn(b, floorY, 9106)) {
                this.around(floorY, 0, 1,
                        this.chance(0.5, 9107),
                        false, 9108);
            }
            // Note variant 21 or 18, placed on a wall spot one block up.
            this.noteIn(b, floorY,
                    this.chance(0.5, 9109) ? 21 : 18,
                    9110);
            // Spuren auf dem Boden vor der Geheimtuer
            for (int k = 1; k <= 2; k++) {
                // Steps k = 1 and 2 cells out from the door along off; variant 3 for wardrobe
                // rooms, otherwise 5 on the near cell and 4 on the far one, only on empty untagged
                // cells with solid floor.
                int px = dc + V6Bauten.DA[off] * k;
                int pz = dd + V6Bauten.DD[off] * k;
                BlockState cur = this.b.get(px, floorY, pz);
                if ((cur == null || cur == V6Bauten.AIR)
                        && this.b.tagAt(px, floorY, pz) == 0
                        && this.solid(px, floorY - 1, pz)) {
                    this.b.set(px, floorY, pz,
                            this.floorDecal(off, s[0] == 1
                                    ? 3 : (k == 1 ? 5 : 4)));
                }
            }
        }
    }

    /** z-Koordinate zum letzten firstFree-Ergebnis. */
    private int lastD;

    /** x einer freien Zelle des Raums; z landet in lastD.
     *  Ohne freie Zelle ein Wert weit ausserhalb. */
    private int firstFree(
            int[] b, int floorY, long salt) {
        // Returns a cell's x and stores its z in lastD, so a caller can feed both into put in one
        // expression.
        int[] cell = this.freeCellIn(b, floorY,
                salt);
        if (cell == null) {
            // Both coordinates get the same sentinel, so the call site can pass the result on to
            // put without a null check.
            this.lastD = -0x40000000;
            return -0x40000000;
        }
        this.lastD = cell[1];
        return cell[0];
    }

    /** Freie, per BFS erreichbare Zelle des Raums. */
    private int[] freeCellIn(
            int[] b, int floorY, long salt) {
        // Same rotating room scan as lieIn; a cell qualifies when open() accepts it and the
        // current BFS has reached it.
        int w = b[2] - b[0] + 1;
        int cells = w * (b[3] - b[1] + 1);
        int off = this.rnd(Math.max(1, cells),
                salt);
        for (int i = 0; i < cells; i++) {
            int idx = (i + off) % cells;
            int c = b[0] + idx % w;
            int d = b[1] + idx / w;
            if (this.open(c, floorY, d)
                    && this.wk.reached(c, floorY, d)) {
                return new int[]{c, d};
            }
        }
        return null;
    }

    /** Eine grosse Truhe irgendwo im Raum, in allen vier
     *  Ausrichtungen probiert. */
    private boolean bigChest(
            int[] b, int floorY, int off, long salt) {
        // Tries chest models from a random start, then every cell row by row with d outer and a
        // inner, and at each cell four facings: off, off + 1, off + 3, and the opposite last. The
        // first successful put wins.
        String[] ones = chests();
        int start = rnd(ones.length, salt, 1);
        for (int t = 0; t < ones.length; t++) {
            String model = ones[(t + start)
                    % ones.length];
            if (!has(model)) {
                continue;
            }
            for (int d = b[1]; d <= b[3]; d++) {
                for (int a = b[0]; a <= b[2]; a++) {
                    for (int off2 : new int[]{off,
                            (off + 1) % 4,
                            (off + 3) % 4,
                            (off + 2) % 4}) {
                        if (this.put(model,
                                a, floorY, d,
                                off2, false)) {
                            return true;
                        }
                    }
                }
            }
        }
        return dbg("bigChest:670");
    }

    // ── 2. Das Versteck ──────────────────────────────────────────

    /** Ein mit Stacheldraht verbarrikadiertes Versteck: oben an
     *  der Treppe oder hinter einer Tuer. Die Wahrscheinlichkeit
     *  haengt an der Geschichte des Hauses. */
    private boolean hideout() {
        // Houses with h.back and packs without the barbed wire state never get a hideout.
        if (this.h.back || this.wire(true, true) == null) {
            return dbg("hideout:676");
        }
        // A BARRIKADE house gets a hideout half the time, FLUCHT and FEIER one time in twenty, and
        // unlisted tales one time in ten.
        double p = switch (this.h.tale) {
            case BARRIKADE -> 0.5;
            case TOT, BESETZT -> 0.3;
            case WG, OMA, NORMAL -> 0.12;
            case FLUCHT, FEIER -> 0.05;
            default -> 0.10;
        };
        if (!this.chance(p, 9200)) {
            return dbg("hideout:684");
        }
        // 60% of the time the stair variant is tried first, otherwise the door variant; the other
        // one is the fallback.
        boolean placed = this.chance(0.6, 9201)
                ? (this.stairWire() || this.bathWire())
                : (this.bathWire() || this.stairWire());
        cnt(placed ? "hideout" : "hideout_no_place");
        return placed;
    }

    private BlockState wire(
            boolean axisA, boolean fence) {
        // axisA chooses between the builder's two axis names; the fence type is used for the lower
        // block and coil for the upper one of each barrier.
        return V5Decor.b(WIRE, "axis",
                axisA ? this.b.axisA()
                        : this.b.axisD(),
                "type",
                fence ? "fence" : "coil");
    }

    /** Treppenaustritt eines Obergeschosses mit Draht sperren. */
    private boolean stairWire() {
        // Tries every upper floor once from a random start: with 4 floors, upper is 3 and off 1
        // gives floors 2, 3, 1.
        if (!this.h.stairs || this.h.floors < 2) {
            return dbg("stairWire:701");
        }
        int upper = this.h.floors - 1;
        int off = this.rnd(upper, 9210);
        for (int k = 0; k < upper; k++) {
            if (this.stairWire(
                    1 + (k + off) % upper)) {
                return true;
            }
        }
        return dbg("stairWire:708");
    }

    /** Draht am Treppenaustritt dieses Geschosses; Zugang dann
     *  ueber Leiter und Falltuer aus dem Geschoss darunter. */
    private boolean stairWire(int fl) {
        // The flight arriving at floor fl starts on floor fl-1; even flights run up from ia0, odd
        // ones down from ia1. With ia0 2, run 4 and fl 1: base 2, top step 5, landing 6.
        boolean rightward = ((fl - 1) % 2 == 0);
        int base = rightward ? this.h.ia0
                : this.h.ia1;
        int step = rightward ? 1 : -1;
        int top = base
                + step * (this.h.run - 1);
        int landA = base + step * this.h.run;
        int ringA = this.h.id1;
        int ringB = this.h.id1 - 1;
        int floorY = this.floorY(fl);
        // The two cells to block: the landing beyond the top step on row id1, and the cell beside
        // the top step on row id1 - 1; each must be empty and untagged for three layers and stand
        // on solid floor.
        int[][] cells = {{landA, ringA},
                {top, ringB}};
        for (int[] cell : cells) {
            for (int y = floorY; y <= floorY + 2;
                 y++) {
                BlockState seen =
                        this.b.get(cell[0], y, cell[1]);
                if ((seen != null
                        && seen != V6Bauten.AIR)
                        || this.b.tagAt(cell[0], y,
                        cell[1]) != 0) {
                    return dbg("stair_wire_cell");
                }
            }
            if (!this.solid(cell[0], floorY - 1, cell[1])) {
                return dbg("stair_wire_floor");
            }
        }
        // The landing cell gets the non-axisA pair and the second cell the axisA pair.
        BlockState fa = wire(false, true);
        BlockState ca = wire(false, false);
        BlockState fb = wire(true, true);
        BlockState cb = wire(true, false);
        if (fa == null || ca == null || fb == null
                || cb == null) {
            return dbg("stairWire:721");
        }
        // lowY is the walking layer of the floor below and ceilingY the slab between them: story 5
        // and fl 1 give lowY 1, ceilingY 5, and ladder layers 1..4.
        int lowY = this.floorY(fl - 1);
        int ceilingY = fl * this.h.story;
        // Every cell of every room on the floor below, paired with each of the four sides, is a
        // ladder candidate; the list is scanned once from a random start.
        List<int[]> pool = new ArrayList<>();
        for (int[] b : rooms(fl - 1)) {
            for (int a = b[0]; a <= b[2]; a++) {
                for (int d = b[1]; d <= b[3];
                     d++) {
                    for (int s = 0; s < 4; s++) {
                        pool.add(new int[]{a, d, s});
                    }
                }
            }
        }
        int off0 = this.rnd(Math.max(1, pool.size()),
                9211, fl);
        for (int t = 0; t < pool.size(); t++) {
            int[] c = pool.get((t + off0)
                    % pool.size());
            int a = c[0];
            int d = c[1];
            int s = c[2];
            // s is the wall side the ladder leans on, and off = s + 2 faces away from it into the
            // room.
            int off = (s + 2) % 4; // weg von der Wand
            // Candidates within Manhattan distance 2 of either wire cell are skipped.
            if (Math.abs(a - landA)
                    + Math.abs(d - ringA) <= 2
                    || Math.abs(a - top)
                    + Math.abs(d - ringB) <= 2) {
                continue;
            }
            // Leiterschacht: frei und durchgehend an einer Wand
            boolean route = true;
            // Each layer from lowY up to just below the ceiling must be free, untagged and backed
            // by masonry on side s.
            for (int y = lowY;
                 y < ceilingY && route; y++) {
                route = this.b.free(a, y, d)
                        && this.b.tagAt(a, y, d) == 0
                        && this.wallAt(
                        a + V6Bauten.DA[s], y,
                        d + V6Bauten.DD[s]);
            }
            // The cell in front of the ladder must be walkable and already reached, so the ladder
            // can be climbed from the lower floor.
            if (!route || this.byTag(a, lowY, d)
                    || !this.walkable(
                    a - V6Bauten.DA[s],
                    lowY, d - V6Bauten.DD[s])
                    || !this.wk.reached(
                    a - V6Bauten.DA[s],
                    lowY, d - V6Bauten.DD[s])) {
                continue;
            }
            // tragende Decke fuer die Klappe, oben freier Stand
            if (!V6Bauten.solidFull(
                    this.b.get(a, ceilingY, d))
                    || this.b.tagAt(a, ceilingY, d) != 0
                    || !this.b.free(a, floorY, d)
                    || !this.b.free(a, floorY + 1, d)
                    || this.b.tagAt(a, floorY, d) != 0) {
                continue;
            }
            // Wire, ladder and hatch are tested as one batch, with the cell above the hatch on the
            // upper floor required to stay reachable; nothing is written unless that passes.
            List<Edit> edits = new ArrayList<>();
            for (int[] cell : cells) {
                edits.add(new Edit(cell[0], floorY,
                        cell[1],
                        cell[0] == landA ? fa : fb));
                edits.add(new Edit(cell[0],
                        floorY + 1, cell[1],
                        cell[0] == landA ? ca : cb));
            }
            BlockState ladder = V6Bauten.b("ladder",
                    "facing", this.b.dir(off));
            for (int y = lowY; y < ceilingY; y++) {
                edits.add(new Edit(a, y, d, ladder));
            }
            BlockState hatch = this.b.trapdoor(
                    this.h.p.trapdoor(), off, false, true);
            edits.add(new Edit(a, ceilingY, d, hatch));
            if (!this.wk.allows(edits,
                    List.of(new int[]{a, floorY, d}))) {
                continue;
            }
            // The batch is written only now, after allows has kept its flags in the grid.
            for (int[] cell : cells) {
                boolean al =
                        cell[0] == landA;
                this.b.set(cell[0], floorY, cell[1],
                        al ? fa : fb);
                this.b.set(cell[0], floorY + 1,
                        cell[1], al ? ca : cb);
                // The cell above each coil is reserved so nothing is stacked on the barrier.
                this.b.reserve(cell[0],
                        floorY + 2, cell[1]);
            }
            for (int y = lowY; y < ceilingY;
                 y++) {
                // Ladder and hatch get tag 2, which byTag and clearOfWays then treat as a way to
                // keep props away from.
                this.b.tagged(a, y, d, ladder,
                        (byte) 2);
            }
            this.b.tagged(a, ceilingY, d, hatch,
                    (byte) 2);
            // ein Deckendecal neben der Klappe
            BlockState ceilDecal =
                    V5Decor.b("b7_cities:ceiling_decal",
                            "facing",
                            this.b.dir(off),
                            "variant", "4");
            // One ceiling decal goes on the first neighbour whose cell under the ceiling is free
            // and untagged and whose ceiling block is solid.
            for (int side = 0; side < 4; side++) {
                int ca2 = a + V6Bauten.DA[side];
                int cd2 = d + V6Bauten.DD[side];
                if (ceilDecal != null
                        && this.b.free(
                        ca2, ceilingY - 1, cd2)
                        && this.solid(
                        ca2, ceilingY, cd2)
                        && this.b.tagAt(
                        ca2, ceilingY - 1, cd2) == 0) {
                    this.b.set(ca2, ceilingY - 1,
                            cd2, ceilDecal);
                    break;
                }
            }
            cnt("hideout_stairs_wire");
            this.hideoutLife(fl, landA, top);
            return true;
        }
        return dbg("stairWire:773");
    }

    /** Einrichtung des Verstecks: Schlafsack, Essen, Kerze,
     *  Tote, Zettel und Huelsen vor dem Draht. */
    private void hideoutLife(
            int fl, int landA, int top) {
        // Furnishes one random room of the blocked floor; sleeping bag and food use firstFree and
        // lastD in the same way as secrets().
        int floorY = this.floorY(fl);
        List<int[]> bs = rooms(fl);
        if (bs.isEmpty()) {
            return;
        }
        int[] ab = bs.get(this.rnd(bs.size(),
                9220));
        this.put("zcraft_decorations:sleepingbag",
                this.firstFree(ab, floorY, 9221),
                floorY, this.lastD,
                this.rnd(4, 9222), false);
        this.put("zcraft_decorations:sfz_sanluodeshiwu",
                this.firstFree(ab, floorY, 9223),
                floorY, this.lastD,
                this.rnd(4, 9224), false);
        BlockState cd = V6Bauten.b("candle",
                "candles", "3", "lit", "false");
        int[] cff = this.freeCellIn(ab, floorY, 9225);
        if (cff != null) {
            this.setFree(cff[0], floorY, cff[1], cd);
        }
        // One body is always tried and a second 40% of the time; the first gets two shells and a
        // pistol, the second only blood, both with shell variant 2.
        int k = 1 + (this.chance(0.4, 9226)
                ? 1 : 0);
        for (int i = 0; i < k; i++) {
            int[] wb = bs.get(this.rnd(bs.size(),
                    9227, i));
            if (this.sitIn(wb, floorY, 9228 + i)) {
                this.around(floorY, 2, i == 0 ? 2 : 0,
                        i == 0, i == 1, 9230 + i);
            }
        }
        // Note variant 13, 14 or 15.
        this.noteIn(ab, floorY,
                this.pick(new Integer[]{13, 14, 15},
                        9232), 9233);
        // Shells go in a box reaching two cells past the wire cells along x and covering rows
        // id1-2..id1; up to 10 tries place at most 3, each only on a cell the BFS reaches.
        int[] area = {Math.min(landA, top) - 2,
                this.h.id1 - 2,
                Math.max(landA, top) + 2,
                this.h.id1};
        int n = 0;
        for (int i = 0; i < 10 && n < 3; i++) {
            int a = area[0]
                    + this.rnd(area[2] - area[0] + 1,
                    9234, i);
            int d = area[1]
                    + this.rnd(3, 9235, i);
            if (this.wk.reached(a, floorY, d)
                    && flat(a, floorY, d,
                    shells(this.rnd(4, 9236,
                            i), 2))) {
                n++;
            }
        }
    }

    /** Versteck hinter einer mit Draht gesperrten Tuer von Bad,
     *  Lager oder Chefzimmer; Zugang durch ein Loch in der Wand. */
    private boolean bathWire() {
        if (this.wire(true, true) == null) {
            return dbg("door_wire_none");
        }
        // Only rooms used as bad, lager or chef are considered; the first with a door and a usable
        // wall cell wins.
        for (int i = 0; i < this.h.roomBoxes.size();
             i++) {
            String use = this.h.roomUses.get(i);
            if (!use.equals("bad")
                    && !use.equals("lager")
                    && !use.equals("chef")) {
                continue;
            }
            int[] b = this.h.roomBoxes.get(i);
            int y = b[4];
            int[] door = null;
            // Ring um den Raum: [x, z, innen x, innen z, aussen x, aussen z]
            List<int[]> ring = new ArrayList<>();
            // Collects the ring one cell outside the box without corners, since frame == framed
            // holds for both inside and corner cells. Each entry keeps the clamped inner cell and
            // the outer cell mirrored through the ring: for c = a1 + 1, rc = a1 and oc = a1 + 2.
            for (int c = b[0] - 1;
                 c <= b[2] + 1; c++) {
                for (int d = b[1] - 1;
                     d <= b[3] + 1; d++) {
                    boolean frame = (c < b[0]
                            || c > b[2]);
                    boolean framed = (d < b[1]
                            || d > b[3]);
                    if (frame == framed) {
                        continue;
                    }
                    int rc =
                            Math.max(b[0],
                                    Math.min(b[2], c));
                    int rd =
                            Math.max(b[1],
                                    Math.min(b[3], d));
                    int oc = 2 * c - rc;
                    int od = 2 * d - rd;
                    // A tag-1 cell whose block id ends in _door becomes the door and is left out
                    // of the ring; when several match, the last one scanned is kept.
                    if (this.b.tagAt(c, y, d) == 1
                            && V6Bauten.idOf(this.b
                            .get(c, y, d))
                            .endsWith("_door")) {
                        door = new int[]{c, d};
                    } else {
                        ring.add(new int[]{c, d,
                                rc, rd, oc, od});
                    }
                }
            }
            if (door == null) {
                continue;
            }
            // A door on a side where its x lies within a0..a1 gets the axisA wire.
            boolean axisA =
                    (door[0] >= b[0]
                            && door[0] <= b[2]);
            BlockState fb = this.wire(axisA, true);
            BlockState cb = this.wire(axisA, false);
            int k0 = this.rnd(Math.max(1, ring.size()),
                    9240, i);
            for (int t = 0; t < ring.size(); t++) {
                int[] r = ring.get((t + k0)
                        % ring.size());
                // A hole cell must be at least Manhattan 2 from the door, untagged masonry two
                // high, inside the house interior bounds, away from way tags, walkable on both
                // sides, and reached from outside.
                if (Math.abs(r[0] - door[0])
                        + Math.abs(r[1] - door[1])
                        < 2
                        || !this.wallAt(r[0],
                        y, r[1])
                        || !this.wallAt(r[0],
                        y + 1, r[1])
                        || r[0] < this.h.ia0
                        || r[0] > this.h.ia1
                        || r[1] < this.h.id0
                        || r[1] > this.h.id1
                        || this.byTag(r[0], y,
                        r[1])
                        || !this.walkable(r[2],
                        y, r[3])
                        || !this.walkable(r[4],
                        y, r[5])
                        || !this.wk.reached(r[4],
                        y, r[5])) {
                    continue;
                }
                // Wire replaces the door and the wall cell opens; the inside cell must stay
                // reachable, now only through the new hole.
                List<Edit> edits = new ArrayList<>();
                edits.add(new Edit(door[0], y,
                        door[1], fb));
                edits.add(new Edit(door[0], y + 1,
                        door[1], cb));
                edits.add(new Edit(r[0], y, r[1],
                        null));
                edits.add(new Edit(r[0], y + 1,
                        r[1], null));
                if (!this.wk.allows(edits,
                        List.of(new int[]{r[2], y,
                                r[3]}))) {
                    continue;
                }
                // The wire is written with tag 0, so the old door cell no longer counts as a door
                // for byTag.
                this.b.tagged(door[0], y, door[1],
                        fb, (byte) 0);
                this.b.tagged(door[0], y + 1,
                        door[1], cb, (byte) 0);
                this.b.reserve(door[0], y + 2,
                        door[1]);
                this.breakThrough(r, y);
                cnt("hideout_door_wire_" + use);
                // A sitting body with blood but no shells, then a note of variant 15 or 36.
                if (this.sitIn(b, y, 9241)) {
                    this.around(y, 0, 0, false,
                            true, 9242);
                }
                this.noteIn(b, y,
                        this.chance(0.5, 9243) ? 15 : 36,
                        9244L);
                return true;
            }
        }
        return dbg("door_wire_no_hole");
    }

    /** Loch in die Wand brechen, Kanten mit Stufen, Schutt davor
     *  und dahinter. */
    private void breakThrough(
            int[] r, int y) {
        int c = r[0];
        int d = r[1];
        this.b.clear(c, y, d);
        this.b.clear(c, y + 1, d);
        // The opened cells get tag 1, the tag byTag and clearOfWays look for, so later props stay
        // clear of the hole.
        this.b.tag(c, y, d, (byte) 1);
        this.b.tag(c, y + 1, d, (byte) 1);
        // When V6Zerfall.edge yields materials, m[0] names minecraft stair blocks: one above the
        // hole where masonry is, and on each side one layer up with 70% chance each.
        String[] m = V6Zerfall
                .edge(this.b, V6Bauten
                        .idOf(this.h.inner));
        if (m != null) {
            // off is 1 when inner and outer cells share x, that is when the hole passes along z,
            // and 2 otherwise.
            int off = r[2] == r[4] ? 1 : 2;
            if (this.wallAt(c, y + 2, d)) {
                this.b.set(c, y + 2, d,
                        this.b.stairs(
                                "minecraft:"
                                        + m[0],
                                off, true));
            }
            for (int sgn : new int[]{1,
                    -1}) {
                int o2 = sgn > 0 ? off
                        : (off + 2) % 4;
                int cc2 = c + V6Bauten.DA[o2];
                int cd2 = d + V6Bauten.DD[o2];
                if (this.wallAt(cc2, y + 1, cd2)
                        && this.chance(0.7, 9250,
                        sgn)) {
                    this.b.set(cc2, y + 1, cd2,
                            this.b.stairs(
                                    "minecraft:"
                                            + m[0],
                                    o2, false));
                }
            }
        }
        // Rubble decals, variant 5 inside and 4 outside, only on empty cells with solid floor.
        BlockState da = this.floorDecal(
                this.rnd(4, 9251), 5);
        BlockState db = this.floorDecal(
                this.rnd(4, 9252), 4);
        BlockState ia = this.b.get(r[2], y, r[3]);
        BlockState ib = this.b.get(r[4], y, r[5]);
        if ((ia == null || ia == V6Bauten.AIR)
                && this.solid(r[2], y - 1, r[3])) {
            this.b.set(r[2], y, r[3], da);
        }
        if ((ib == null || ib == V6Bauten.AIR)
                && this.solid(r[4], y - 1,
                r[5])) {
            this.b.set(r[4], y, r[5], db);
        }
    }

    // ── 3. Die Szene ─────────────────────────────────────────────

    private void scenes(boolean covered) {
        // Each tale has its own scene; covered, meaning a hideout was made, suppresses only the
        // BARRIKADE scene and the default random body.
        switch (this.h.tale) {
            case PREPPER -> prepper();
            case OMA -> {
                int[] s = room("wohnen",
                        "wohnkueche", "schlafen");
                if (s != null
                        && this.sitIn(s, s[4],
                        9300)) {
                    this.around(s[4], 0, 0, false,
                            false, 9301);
                }
            }
            case ARZT -> {
                int[] s = room("praxis", "buero",
                        "wohnen");
                if (s != null
                        && this.slumped(s,
                        "horror_element_mod:scientist_body",
                        9310)) {
                    this.around(s[4], 0, 0, false,
                            true, 9311);
                }
            }
            case TOT -> {
                int[] s = room("schlafen",
                        "wohnen");
                if (s != null
                        && this.lieIn(s, s[4],
                        9320)) {
                    this.around(s[4], 0, 0, false,
                            true, 9321);
                }
            }
            case BARRIKADE -> {
                if (!covered) {
                    lastStand();
                }
            }
            case FLUCHT -> flight();
            case GEPLUENDERT -> looters();
            case QUARANTAENE -> infected();
            default -> {
                // andere Geschichten: manchmal ein Koerper
                if (!covered
                        && this.h.tale
                        != V6Haus.Story.BESETZT
                        && this.h.tale
                        != V6Haus.Story.FEIER
                        && this.chance(0.25, 9330)) {
                    // Other tales except BESETZT and FEIER: a 25% chance of one body in a random
                    // room, sitting 60% of the time and lying otherwise, with blood half the time.
                    List<int[]> rb =
                            this.h.roomBoxes;
                    if (!rb.isEmpty()) {
                        int[] s =
                                rb.get(this.rnd(
                                        rb.size(),
                                        9331));
                        if (this.chance(0.6,
                                9332)) {
                            if (this.sitIn(s,
                                    s[4],
                                    9333)) {
                                this.around(
                                        s[4],
                                        0,
                                        0,
                                        false,
                                        this.chance(
                                                0.5,
                                                9335),
                                        9336);
                            }
                        } else if (this.lieIn(s,
                                s[4],
                                9334)) {
                            this.around(s[4], 0, 0,
                                    false,
                                    this.chance(
                                            0.5,
                                            9335),
                                    9336);
                        }
                    }
                }
            }
        }
    }

    /** Ein bestimmter Koerper irgendwo im Raum. */
    private boolean slumped(
            int[] b, String model, long salt) {
        // Same rotating room scan as lieIn but with one given model on the room's own floorY from
        // b[4]; it records off -1 like a lying body.
        int w = b[2] - b[0] + 1;
        int cells = w * (b[3] - b[1] + 1);
        int off = this.rnd(Math.max(1, cells), salt);
        for (int i = 0; i < cells; i++) {
            int idx = (i + off) % cells;
            int c = b[0] + idx % w;
            int d = b[1] + idx / w;
            if (this.byTag(c, b[4], d)) {
                continue;
            }
            if (this.put(model, c, b[4], d,
                    this.rnd(4, salt, i), false)) {
                cnt("body");
                this.lastBody = new int[]{c, b[4], d, -1};
                return true;
            }
        }
        return false;
    }

    /** BARRIKADE: die letzte Stellung am Treppenaustritt oder im
     *  Wohnraum, mit umgestuerztem Schrank als Deckung. */
    private void lastStand() {
        // With stairs and two floors the stand is on floor 1 in a box around the top of the first
        // flight: from ia0 + run - 1 it spans -2..+3 along x, clamped to the interior, and rows
        // id1-3..id1-1. With ia0 2 and run 4 that is x 3..8.
        boolean up = this.h.stairs
                && this.h.floors >= 2;
        int fl = up ? 1 : 0;
        int floorY = this.floorY(fl);
        int[] s;
        if (up) {
            int cz = this.h.ia0
                    + (this.h.run - 1);
            s = new int[]{Math.max(this.h.ia0,
                    cz - 2),
                    this.h.id1 - 3,
                    Math.min(this.h.ia1, cz + 3),
                    this.h.id1 - 1,
                    floorY, fl};
        } else {
            s = this.room("wohnen", "wohnkueche",
                    "kueche");
            if (s == null) {
                return;
            }
        }
        // Fallback order: a sitting body in the stand box, then, if the floor has rooms, a sitting
        // body in a random one of them, then lying bodies in either box.
        if (!this.sitIn(s, floorY, 9400)) {
            List<int[]> bs = rooms(fl);
            int[] alt = bs.isEmpty() ? null
                    : bs.get(this.rnd(bs.size(),
                    9401));
            if (alt == null
                    || (!this.sitIn(alt, floorY,
                    9402)
                    && !this.lieIn(s, floorY, 9404)
                    && !this.lieIn(alt, floorY, 9405))) {
                return;
            }
        }
        // umgestuerzter Schrank vor der sitzenden Leiche
        int[] lb = this.lastBody;
        // Only a sitting body has a wall direction; the toppled wardrobe goes two cells out from
        // it, trying the centre and then one cell to either side, facing back toward the body.
        if (lb[3] >= 0 && has(
                "zcraft_decorations:sfz_daoxiadeyigui")) {
            int off = lb[3];
            int rc = lb[0] + V6Bauten.DA[off] * 2;
            int rd = lb[2] + V6Bauten.DD[off] * 2;
            for (int[] pt : new int[][]{{0, 0},
                    {V6Bauten.DA[(off + 1) % 4],
                            V6Bauten.DD[(off + 1)
                                    % 4]},
                    {-V6Bauten.DA[(off + 1) % 4],
                            -V6Bauten.DD[(off
                                    + 1) % 4]}}) {
                if (this.put(
                        "zcraft_decorations:sfz_daoxiadeyigui",
                        rc + pt[0], floorY,
                        rd + pt[1],
                        (off + 2) % 4, false)) {
                    break;
                }
            }
        }
        this.lastBody = lb;
        // Four shells of variant 1, a pistol and blood around the body.
        this.around(floorY, 1, 4, true, true, 9403);
        cnt("scene_last_stand");
    }

    /** GEPLUENDERT: aufgebrochener Tresor mit Toten daneben,
     *  Rucksack und Zettel am Boden. */
    private void looters() {
        // Takes the first room of each listed use, in this order, and tries to set a wall safe at
        // a wall spot of each; the first success builds the whole scene and returns.
        List<int[]> hits = new ArrayList<>();
        for (String u : new String[]{"wohnen",
                "schlafen", "chef", "buero",
                "arbeit", "laden"}) {
            int[] s = room(u);
            if (s != null) {
                hits.add(s);
            }
        }
        for (int[] s : hits) {
            int fl_ = s[4];
            List<int[]> wss = this.wallSpots(s, fl_);
            int start = this.rnd(
                    Math.max(1, wss.size()), 9600);
            for (int i = 0; i < wss.size(); i++) {
                int[] pt = wss.get(
                        (i + start) % wss.size());
                if (this.byTag(pt[0], fl_, pt[1])
                        || !this.put("doomsday_decoration:safe",
                        pt[0], fl_, pt[1], pt[2],
                        true)) {
                    continue;
                }
                // Cleared so a body placed earlier for this house, for example in a secret room,
                // is not used here.
                this.lastBody = null;
                // Bodies go on either side of the safe along the wall, at off + 1, facing the same
                // way as the safe.
                for (int side : new int[]{1, -1}) {
                    int off = (pt[2] + 1) % 4;
                    int cx = pt[0]
                            + V6Bauten.DA[off] * side;
                    int cz = pt[1]
                            + V6Bauten.DD[off] * side;
                    if (this.put(pick(V6Fallen.SIT,
                                    9601),
                            cx, fl_, cz, pt[2],
                            true)) {
                        cnt("body");
                        this.lastBody = new int[]{cx,
                                fl_, cz,
                                pt[2]};
                        break;
                    }
                }
                // around works from the last placed body; if none was placed beside the safe, it
                // does nothing.
                this.around(fl_, 0, 3, true, true, 9602);
                // Half the time a lying body elsewhere in the room too; it becomes lastBody, but
                // around has already run.
                if (this.chance(0.5, 9603)) {
                    this.lieIn(s, fl_, 9604);
                }
                this.put("doomsday_decoration:knapsack",
                        this.firstFree(s, fl_, 9605),
                        fl_, this.lastD,
                        this.rnd(4, 9606), false);
                // Floor note variant 41 with a random facing, placed through flat on a free
                // reached cell.
                BlockState ds = V5Decor.b(
                        "b7_cities:note", "facing",
                        this.b.dir(this.rnd(4, 9607)),
                        "attach", "floor", "variant",
                        "41");
                int[] dfa = this.freeCellIn(s, fl_, 9608);
                if (ds != null && dfa != null) {
                    this.flat(dfa[0], fl_, dfa[1], ds);
                }
                cnt("scene_looters");
                return;
            }
        }
    }

    /** QUARANTAENE: Toter im Bad hinter der Tuer, Blut an der
     *  Wand, Absperrband und Zettel davor. Ohne Bad ein Toter im
     *  letzten Raum. */
    private void infected() {
        // Looks on each floor for a bath: h.bathA below 0 means none, the bath spans ba..ia1 on
        // rows id0..id0+2, and its door must be in row id0+3, where door ends as the last tag-1
        // cell.
        for (int bfl = 0; bfl < this.h.floors;
             bfl++) {
            int ba = this.h.bathA(bfl);
            if (ba < 0) {
                continue;
            }
            int fY = this.floorY(bfl);
            // ring is the interior's first row, the base the bath rows and the door row are
            // counted from.
            int ring = this.h.id0;
            int door = -1;
            for (int c = ba; c <= this.h.ia1;
                 c++) {
                if (this.b.tagAt(c, fY,
                        ring + 3) == 1) {
                    door = c;
                }
            }
            if (door < 0 || !V6Bauten
                    .idOf(this.b.get(door, fY,
                            ring + 3))
                    .endsWith("_door")) {
                continue;
            }
            // Sitting body from four models, otherwise a lying one from two.
            int[] s = {ba, ring,
                    this.h.ia1, ring + 2};
            if (this.sitIn(s, fY, 9500,
                    "remains_8", "remains_88",
                    "remains_1", "remains_4")
                    || this.lieIn(s, fY, 9501,
                    "remains_3",
                    "remains_9")) {
                this.around(fY, 0, 0, false,
                        true, 9502);
                // Blut an der Wand neben der Tuer
                for (int side : new int[]{1, -1}) {
                    // Blood decal on the wall next to the door, inside the bath on row id0+2, one
                    // block up, facing 0, in the first of the two side cells that accepts it.
                    int cx = door + side;
                    if (cx < ba || cx > this.h.ia1) {
                        continue;
                    }
                    if (this.wallProp(this.chance(0.5, 9503) ? "doomsday_decoration:blood_2" : "doomsday_decoration:blood_3",
                            cx, fY + 1, ring + 2, 0)) {
                        break;
                    }
                }
                // Absperrband vor der Tuer
                BlockState tp =
                        V5Decor.b("b7_cities:barrier_tape",
                                "facing",
                                this.b.dir(2),
                                "kind",
                                "quarantine",
                                "shape", "cross");
                // Tape goes one block up on row id0+4, the cell outside the door, only if it is
                // free and untagged.
                if (tp != null && this.b.free(door,
                        fY + 1, ring + 4)
                        && this.b.tagAt(door,
                        fY + 1, ring + 4) == 0) {
                    this.b.set(door, fY + 1,
                            ring + 4, tp);
                }
                // Note variant 35 one block up beside the door, on whichever side first has
                // masonry behind it.
                for (int side : new int[]{1, -1}) {
                    if (this.note(door + side, fY + 1,
                            ring + 4, 2, 35)) {
                        break;
                    }
                }
                cnt("scene_infected");
                return;
            }
        }
        // Without a qualifying bath, the last room box gets a remains_8 body with blood.
        int[] s = this.h.roomBoxes.isEmpty() ? null
                : this.h.roomBoxes
                .get(this.h.roomBoxes.size() - 1);
        if (s != null && this.slumped(s,
                "doomsday_decoration:remains_8",
                9504)) {
            this.around(s[4], 0, 0, false, true,
                    9505);
        }
    }

    /** PREPPER: Toter im Keller mit Huelsen, Blut, Zettel und
     *  Kerze. */
    private void prepper() {
        if (!this.h.cellar) {
            return;
        }
        // The cellar floor is fixed at y -3 and spans the whole interior; the rest is skipped when
        // no sitting body fits.
        int floorY = -3;
        int[] s = {this.h.ia0, this.h.id0,
                this.h.ia1, this.h.id1};
        if (!this.sitIn(s, floorY, 9700)) {
            return;
        }
        // Three shells of variant 1 and blood, then a note of variant 19 or 16 and four unlit
        // candles.
        this.around(floorY, 1, 3, false, true, 9701);
        this.noteIn(s, floorY,
                this.chance(0.5, 9702) ? 19 : 16,
                9703);
        int[] cd = this.freeCellIn(s, floorY, 9704);
        if (cd != null) {
            this.setFree(cd[0], floorY, cd[1],
                    V6Bauten.b("candle",
                            "candles", "4",
                            "lit", "false"));
        }
        cnt("scene_prepper");
    }

    /** FLUCHT: Haustuer offen, Spur zum Ausgang, ein
     *  zurueckgelassener Teddy. */
    private void flight() {
        int fy = 1;
        // When the front door is not barred it is set again through b.door; its last flag is drawn
        // with b.chance on h.k and salt 32 rather than the instance seed.
        if (!this.h.barred) {
            this.b.door(this.h.doorA, 1,
                    this.h.d0, this.h.p.door(),
                    0, true,
                    this.b.chance(0.5, this.h.k, 32));
        }
        // Up to five trail decals, variant 8 with facing 0, along the door column from row id0,
        // each through flat.
        BlockState rune = this.floorDecal(0, 8);
        int n = 0;
        for (int d = this.h.id0;
             d <= this.h.id1 && n < 5; d++) {
            if (this.flat(this.h.doorA, fy, d,
                    rune)) {
                n++;
            }
        }
        int[] s = room("wohnen", "wohnkueche",
                "kueche");
        if (s != null) {
            this.put(
                    "doomsday_decoration:teddybear",
                    this.firstFree(s, fy, 9800),
                    fy, this.lastD,
                    this.rnd(4, 9801), false);
        }
        cnt("scene_flight");
    }

    // ── 4. Fallen ────────────────────────────────────────────────

    private void traps() {
        // Houses with h.back get no trap; otherwise the chance is 25% for PREPPER, 40% for JAEGER,
        // 30% for BESETZT and 9% for the rest.
        if (this.h.back) {
            return;
        }
        double p = switch (this.h.tale) {
            case PREPPER -> 0.25;
            case JAEGER -> 0.40;
            case BESETZT -> 0.30;
            default -> 0.09;
        };
        if (!this.chance(p, 9900)) {
            return;
        }
        // Reihenfolge der Fallenarten nach Geschichte
        int[] order = switch (this.h.tale) {
            case JAEGER -> new int[]{0, 1, 3, 2};
            case BESETZT -> new int[]{3, 0, 2, 1};
            default -> {
                // JAEGER and BESETZT use fixed orders; other tales use rnd(100): below 35 cellar
                // first, 35-54 ceiling first, 55-74 step first, else the can alarm first.
                int r = this.rnd(100, 9901);
                yield r < 35 ? new int[]{0, 1, 2, 3}
                        : r < 55 ? new int[]{1, 0, 2, 3}
                        : r < 75 ? new int[]{2, 0, 1, 3}
                        : new int[]{3, 0, 1, 2};
            }
        };
        // Stops at the first trap that succeeds, so a house gets at most one.
        for (int t : order) {
            boolean ok = switch (t) {
                case 0 -> this.cellarTrap();
                case 1 -> this.looseCeiling();
                case 2 -> this.rottenStep();
                default -> this.canAlarm();
            };
            if (ok) {
                // A JAEGER house with a trap also gets note 53 in its first room.
                if (this.h.tale
                        == V6Haus.Story.JAEGER
                        && !this.h.roomBoxes.isEmpty()) {
                    this.noteIn(this.h.roomBoxes
                                    .get(0),
                            this.h.roomBoxes.get(0)[4],
                            53, 9902);
                }
                return;
            }
        }
        cnt("trap_none");
    }

    /** Material eines Bodenblocks fuer den bruechigen Boden,
     *  sonst null. */
    private static String floorMaterial(
            BlockState below) {
        // Only these four floor blocks have a brittle variant; any other id yields null and the
        // cell is skipped.
        return switch (V6Bauten.idOf(below)) {
            case "minecraft:oak_planks" -> "oak_planks";
            case "minecraft:spruce_planks" ->
                    "spruce_planks";
            case "minecraft:dark_oak_planks" ->
                    "dark_oak_planks";
            case "minecraft:stone_bricks" ->
                    "stone_bricks";
            default -> null;
        };
    }

    private BlockState brittle(String material) {
        return V5Decor.b("b7_cities:brittle_floor",
                "material", material);
    }

    /** Tuer (Tag 1) im 3x3x2-Umkreis? */
    private boolean doorNear(
            int c, int y, int d) {
        // Checks a 3x3 block of columns on layers y and y+1 for tag 1.
        for (int a = -1; a <= 1; a++) {
            for (int b2 = -1; b2 <= 1; b2++) {
                for (int yy = y; yy <= y + 1;
                     yy++) {
                    if (this.b.tagAt(
                            c + a, yy, d + b2) == 1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Kein Tag 1-3 im 3x3x3-Umkreis? */
    private boolean clearOfWays(
            int c, int y, int d) {
        // Checks 27 cells, 3x3 over y-1..y+1, for tags 1 to 3.
        for (int a = -1; a <= 1; a++) {
            for (int b2 = -1; b2 <= 1; b2++) {
                for (int yy = y - 1; yy <= y + 1;
                     yy++) {
                    byte t = this.b.tagAt(
                            c + a, yy, d + b2);
                    if (t == 1 || t == 2 || t == 3) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** Bruechiger Erdgeschossboden ueber dem Keller; darunter
     *  ein Schutthaufen, auf dem man landet. */
    private boolean cellarTrap() {
        if (!this.h.cellar) {
            return dbg("cellarTrap:1130");
        }
        // Needs gravel, a rubble pile and the brittle floor block; without any of them the trap is
        // abandoned.
        BlockState gravel = V6Bauten.b("gravel");
        BlockState heap = V6Bauten.leisure("loose_pile",
                "material", "rubble", "layers", "2");
        if (gravel == null || heap == null
                || this.brittle("oak_planks") == null) {
            return dbg("cellarTrap:1132");
        }
        List<int[]> cells = new ArrayList<>();
        for (int c = this.h.ia0; c <= this.h.ia1; c++) {
            for (int d = this.h.id0;
                 d <= this.h.id1; d++) {
                cells.add(new int[]{c, d});
            }
        }
        // Scans every interior cell once from a random start; the y 0 floor block must have a
        // known material, no tag, and lie more than Manhattan 2 from (ia1, id1).
        int start = this.rnd(cells.size(), 9910);
        for (int i = 0; i < cells.size(); i++) {
            int[] pt = cells.get(
                    (i + start) % cells.size());
            int c = pt[0];
            int d = pt[1];
            String mat = floorMaterial(
                    this.b.get(c, 0, d));
            if (mat == null
                    || this.b.tagAt(c, 0, d) != 0
                    || Math.abs(c - this.h.ia1)
                    + Math.abs(d - this.h.id1) <= 2) {
                dbg("cellar_mat");
                continue;
            }
            // The standing cell above must be open, clear of ways within one cell, and already
            // reached.
            if (!this.open(c, 1, d)
                    || !this.clearOfWays(c, 1, d)
                    || !this.wk.reached(c, 1, d)) {
                dbg(!this.open(c, 1, d) ? "cellar_open"
                        : !this.clearOfWays(c, 1, d)
                        ? "cellar_ways" : "cellar_reach");
                continue;
            }
            // darunter drei Bloecke Luft, dann fester Boden
            boolean hollow = true;
            // Layers -1..-3 must be free, untagged and hold AIR rather than nothing, with solid
            // ground at -4 and a reached, way-free landing at -3.
            for (int j = -1; j >= -3 && hollow;
                 j--) {
                hollow = this.b.free(c, j, d)
                        && this.b.tagAt(c, j, d) == 0
                        && this.b.get(c, j, d)
                        == V6Bauten.AIR;
            }
            if (!hollow || !this.solid(c, -4, d)
                    || !this.clearOfWays(
                    c, -3, d)
                    || !this.wk.reached(c, -3, d)) {
                dbg(!hollow ? "cellar_cav"
                                : !this.solid(c, -4, d)
                                ? "cellar_floor"
                                : !this.clearOfWays(
                                        c, -3, d)
                                        ? "cellar_ways3"
                                        : "cellar_reach3");
                continue;
            }
            // auch mit offenem Loch muss alles erreichbar bleiben
            List<Edit> edits = List.of(
                    new Edit(c, -3, d, gravel),
                    new Edit(c, -2, d, heap));
            // Two checks: wouldKeep tests the state after the floor breaks, with y 0 opened and
            // the cell at -1 above the pile required reachable, without keeping it; allows then
            // keeps only the gravel and pile that are actually built now.
            List<Edit> tgt = new ArrayList<>(edits);
            tgt.add(new Edit(c, 0, d, null));
            if (!this.wk.wouldKeep(tgt,
                    List.of(new int[]{c, -1, d}))) {
                dbg("cellar_hole");
                continue;
            }
            if (!this.wk.allows(edits, null)) {
                dbg("cellar_heap");
                continue;
            }
            // The floor at y 0 becomes brittle in the material it had, so the trap looks like the
            // rest of the floor.
            this.b.set(c, -3, d, gravel);
            this.b.set(c, -2, d, heap);
            this.b.set(c, 0, d,
                    this.brittle(mat));
            // Riss im Boden daneben als Hinweis
            for (int side = 0; side < 4; side++) {
                if (this.flat(c + V6Bauten.DA[side],
                        1,
                        d + V6Bauten.DD[side],
                        this.floorDecal(
                                this.rnd(4, 9911),
                                4))) {
                    break;
                }
            }
            cnt("trap_cellar_floor");
            return true;
        }
        return dbg("cellarTrap:1159");
    }

    /** Bruechige Geschossdecke, bevorzugt ueber einem Bett. */
    private boolean looseCeiling() {
        // Needs two floors and the brittle block; works from the top floor down.
        if (this.h.floors < 2
                || this.brittle("oak_planks") == null) {
            return dbg("looseCeiling:1167");
        }
        for (int fl = this.h.floors - 1; fl >= 1;
             fl--) {
            int dec = fl * this.h.story;
            int floorY = dec + 1;
            // The material comes from h.floorB, the same for every floor, so an unknown material
            // or stone bricks ends the whole search at once.
            String mat = floorMaterial(this.h.floorB);
            if (mat == null || mat.equals("stone_bricks")) {
                return dbg("looseCeiling:1171");
            }
            List<int[]> beds = new ArrayList<>();
            List<int[]> others = new ArrayList<>();
            for (int c = this.h.ia0;
                 c <= this.h.ia1; c++) {
                for (int d = this.h.id0;
                     d <= this.h.id1 - 1; d++) {
                    // Candidates lie in the interior except its last row, have h.floorB in the
                    // slab, an open, way-free and reached cell above, and two free untagged layers
                    // under the slab.
                    if (!this.h.floorB.equals(
                            this.b.get(c, dec,
                                    d))
                            || this.b.tagAt(c,
                            dec, d) != 0
                            || !this.open(c,
                            floorY, d)
                            || !this.clearOfWays(
                            c, floorY, d)
                            || !this.wk.reached(
                            c, floorY, d)) {
                        continue;
                    }
                    // zwei Bloecke Luft unter der Decke
                    if (!this.b.free(c, dec - 1,
                            d)
                            || !this.b.free(
                            c, dec - 2, d)
                            || this.b.tagAt(c,
                            dec - 1, d) != 0
                            || this.b.tagAt(c,
                            dec - 2, d) != 0) {
                        continue;
                    }
                    // A cell above a bed, an id ending in _bed three below the slab, goes into
                    // beds; others need a free, reached cell there with support under it.
                    BlockState unter =
                            this.b.get(c,
                                    dec - 3, d);
                    if (unter != null
                            && V6Bauten
                            .idOf(unter)
                            .endsWith("_bed")) {
                        beds.add(new int[]{c, d});
                    } else if (this.b.free(
                            c, dec - 3, d)
                            && this.solid(
                            c, dec - 4, d)
                            && this.wk.reached(
                            c, dec - 3, d)) {
                        others.add(new int[]{c, d});
                    }
                }
            }
            // All bed cells come first, in scan order, followed by the others rotated from a
            // random start.
            List<int[]> pool =
                    new ArrayList<>(beds);
            int start = this.rnd(
                    Math.max(1, others.size()),
                    9920, fl);
            for (int i = 0; i < others.size(); i++) {
                pool.add(others.get(
                        (i + start) % others.size()));
            }
            for (int[] pt : pool) {
                int c = pt[0];
                int d = pt[1];
                // auch mit Loch in der Decke muss alles erreichbar bleiben
                if (!this.wk
                        .wouldKeep(List.of(new Edit(
                                        c, dec, d,
                                        null)),
                                null)) {
                    continue;
                }
                this.b.set(c, dec, d,
                        this.brittle(mat));
                // A ceiling decal of variant 4 or 1 below the hole if that cell is free, and a
                // crack decal beside it on the floor above.
                BlockState ds =
                        V5Decor.b(
                                "b7_cities:ceiling_decal",
                                "facing",
                                this.b.dir(
                                        this.rnd(4, 9921)),
                                "variant",
                                this.chance(0.5,
                                        9922) ? "4"
                                        : "1");
                if (ds != null
                        && this.b.free(
                        c, dec - 1, d)) {
                    this.b.set(c, dec - 1,
                            d, ds);
                }
                for (int side = 0; side < 4; side++) {
                    if (this.flat(
                            c + V6Bauten.DA[side],
                            floorY,
                            d + V6Bauten.DD[side],
                            this.floorDecal(
                                    this.rnd(4, 9923),
                                    4))) {
                        break;
                    }
                }
                // beds.contains compares array references, which works because pool holds the same
                // arrays that beds does.
                cnt(beds.contains(pt)
                                ? "trap_ceiling_bed"
                                : "trap_ceiling");
                return true;
            }
        }
        return dbg("looseCeiling:1198");
    }

    /** Eine Treppenstufe aus Holz wird zur bruechigen Stufe. */
    private boolean rottenStep() {
        if (!this.h.stairs || this.h.floors < 2) {
            return dbg("rottenStep:1203");
        }
        // The step material is the floor slab id from h.p.floorSlab() minus its _slab suffix:
        // oak_slab gives oak, and only five wood kinds pass.
        String floorSlab = this.h.p.floorSlab();
        if (!floorSlab.endsWith("_slab")) {
            return dbg("rottenStep:1205");
        }
        String material = floorSlab.substring(0,
                floorSlab.length() - 5);
        if (!Set.of("oak", "spruce", "dark_oak",
                        "birch", "jungle")
                .contains(material)) {
            return dbg("rottenStep:1207");
        }
        // Picks flight fl in 0..floors-2 and step k of 1 or 2: sx = base ± k, sy = fl * story + 1
        // + k, on row id1. With fl 0, ia0 2, story 5 and k 2 the step is at (4, 3, id1).
        int fl = this.rnd(this.h.floors - 1, 9930);
        boolean rightward = (fl % 2 == 0);
        int base = rightward ? this.h.ia0
                : this.h.ia1;
        int step = rightward ? 1 : -1;
        int k = 1 + this.rnd(2, 9931);
        int sx = base + step * k;
        int sy = fl * this.h.story + 1 + k;
        int sz = this.h.id1;
        BlockState st =
                this.b.get(sx, sy, sz);
        // nur eine echte Treppenstufe (Tag 3)
        if (this.b.tagAt(sx, sy, sz) != 3
                || !V6Bauten.idOf(st)
                .endsWith("_stairs")) {
            return dbg("rottenStep:1213");
        }
        // Facing 1 for flights running up from ia0, 3 for the others, matching the direction of
        // the stairs.
        BlockState brittleStep =
                V5Decor.b("b7_cities:brittle_stairs",
                        "facing",
                        this.b.dir(
                                rightward ? 1 : 3),
                        "half", "bottom", "shape",
                        "straight", "waterlogged",
                        "false", "material",
                        material);
        if (brittleStep == null) {
            return dbg("rottenStep:1216");
        }
        // The step keeps tag 3, so it still counts as a stair for byTag and clearOfWays.
        this.b.tagged(sx, sy, sz, brittleStep,
                (byte) 3);
        cnt("trap_rotten_step");
        return true;
    }

    /** Dosen-Alarm quer ueber einem schmalen Gang von Wand zu
     *  Wand; der kuerzeste Gang gewinnt. */
    private boolean canAlarm() {
        // Gives up when no can_alarm state can be built.
        if (V5Decor.b("b7_cities:can_alarm",
                "axis", "x") == null) {
            return dbg("canAlarm:1227");
        }
        List<int[]> places =
                new ArrayList<>();
        List<Integer> floors =
                new ArrayList<>();
        // Candidate floors: the cellar at y -3 when there is one, then every storey.
        if (this.h.cellar) {
            floors.add(-3);
        }
        for (int fl = 0; fl < this.h.floors;
             fl++) {
            floors.add(this.floorY(fl));
        }
        for (int floorY : floors) {
            // Two directions, off 1 and off 2; each cell with masonry behind it starts a count of
            // corridor cells ahead.
            for (int dir = 0; dir < 2; dir++) {
                int off = dir == 0 ? 1 : 2;
                for (int c = this.h.ia0;
                     c <= this.h.ia1; c++) {
                    for (int d = this.h.id0;
                         d <= this.h.id1; d++) {
                        if (!this.wallAt(
                                c
                                        - V6Bauten.DA[off],
                                floorY,
                                d
                                        - V6Bauten.DD[off])) {
                            continue;
                        }
                        // In a corridor three wide the first three cells pass alarmCell and the
                        // fourth is masonry, so len is 3 and the place is kept; six passing cells
                        // end the loop at len 6, which is refused.
                        int len = 0;
                        int cc = c;
                        int cd = d;
                        while (len < 6
                                && alarmCell(
                                cc, floorY, cd)) {
                            len++;
                            cc += V6Bauten.DA[off];
                            cd += V6Bauten.DD[off];
                        }
                        // gegenueber muss wieder eine Wand stehen
                        if (len >= 1 && len <= 5
                                && this.wallAt(cc,
                                floorY, cd)) {
                            places.add(new int[]{c,
                                    floorY, d,
                                    off, len});
                        }
                    }
                }
            }
        }
        if (places.isEmpty()) {
            return dbg("canAlarm:1252");
        }
        // Keeps the shortest span; on a tie the first one met after the random start stays, since
        // only a strictly shorter span replaces it.
        int start = this.rnd(places.size(), 9940);
        int[] best = null;
        for (int t = 0; t < places.size(); t++) {
            int[] pl = places.get(
                    (t + start) % places.size());
            if (best == null
                    || pl[4] < best[4]) {
                best = pl;
            }
        }
        int c = best[0];
        int fy = best[1];
        int d = best[2];
        int off = best[3];
        int len = best[4];
        // The axis follows off, and for east or south facings the chain is numbered from the start
        // cell, otherwise from the far end.
        String axis = off == 1 || off == 3
                ? this.b.axisA()
                : this.b.axisD();
        String facing = this.b.dir(off);
        boolean pos = facing.equals("east")
                || facing.equals("south");
        // Written without a BFS check, since can_alarm is listed in PASS_EXTRA.
        for (int i = 0; i < len; i++) {
            BlockState st =
                    alarmState(axis,
                            pos ? i
                                    : len - 1 - i,
                            len);
            this.b.set(c + V6Bauten.DA[off] * i,
                    fy,
                    d + V6Bauten.DD[off] * i,
                    st);
        }
        cnt("trap_can_alarm");
        return true;
    }

    /** Freie Gangzelle fuer den Dosen-Alarm; eine leere
     *  Tueroeffnung zaehlt mit. */
    private boolean alarmCell(
            int c, int y, int d) {
        if (!this.b.in(c, d)
                || !this.b.free(c, y, d)
                || !this.b.free(c, y + 1, d)
                || !this.solid(c, y - 1, d)) {
            return false;
        }
        // An empty doorway, tag 1 with no block, also counts as corridor.
        byte tg = this.b.tagAt(c, y, d);
        return tg == 0
                || (tg == 1
                && this.b.get(c, y, d) == null);
    }

    /** Zustand des i-ten Dosen-Alarm-Blocks einer Kette der
     *  Laenge len. */
    static BlockState alarmState(
            String axis, int i, int len) {
        // Cans hang on every inner block, on both ends of chains of length 1 or 2, and on odd
        // indices otherwise: for len 4, index 0 has none, 1 and 2 have cans, and 3 has cans
        // because it is odd; for len 5 the end, index 4, has none.
        boolean start = (i == 0);
        boolean end = (i == len - 1);
        boolean cans = (len <= 2)
                || (!start && !end) || (i % 2 == 1);
        return V5Decor.b("b7_cities:can_alarm",
                "axis", axis,
                "start", String.valueOf(start),
                "end", String.valueOf(end),
                "cans", String.valueOf(cans),
                "rattling", "false");
    }

    // ── 5. Verstecke ─────────────────────────────────────────────

    private void stashes() {
        if (this.h.back) {
            return;
        }
        // Houses with h.back get no stash. A picture safe needs stairs and comes 50% of the time
        // for ARZT or PREPPER, 10% otherwise; a rug stash needs a house without a cellar and comes
        // 15% of the time.
        if (this.h.stairs
                && this.chance(this.h.tale
                == V6Haus.Story.ARZT
                || this.h.tale == V6Haus.Story.PREPPER
                ? 0.5 : 0.10, 9950)) {
            safeBehindPicture();
        }
        if (!this.h.cellar
                && this.chance(0.15, 9951)) {
            stashUnderRug();
        }
    }

    /** Tresor in der Wand unter der Treppe, verdeckt von einem
     *  schiefen Bild. */
    private boolean safeBehindPicture() {
        // Gives up when the safe model cannot be resolved or built facing north.
        String safeM =
                resolve(
                        "zcraft_decorations:sfz_baoxiangui");
        if (safeM == null || V5Decor.b(safeM,
                "facing", "north") == null) {
            return dbg("safeBehindPicture:1302");
        }
        // For each floor that has one above it, looks three cells into the flight on row id1, two
        // layers above the slab.
        for (int fl = 0;
             fl + 1 < this.h.floors; fl++) {
            boolean rightward = (fl % 2 == 0);
            int base = rightward ? this.h.ia0
                    : this.h.ia1;
            int step = rightward ? 1 : -1;
            int x = base + step * 3;
            int dec = fl * this.h.story;
            int wallD = this.h.id1;
            int picY = dec + 2;
            // That cell and the one above must hold h.floorB with no tag, the cell in front must
            // be free and untagged, the floor in front must be reached, no door may be within one
            // cell of it or the wall, and no model may reach in.
            if (!this.h.floorB.equals(
                    this.b.get(x, picY, wallD))
                    || this.b.tagAt(x, picY,
                    wallD) != 0
                    || !this.h.floorB.equals(
                    this.b.get(x, picY + 1,
                            wallD))
                    || !this.b.free(x, picY,
                    wallD - 1)
                    || this.b.tagAt(x, picY,
                    wallD - 1) != 0
                    || !this.wk.reached(
                    x, picY - 1, wallD - 1)
                    || this.doorNear(x, picY - 1,
                    wallD - 1)
                    || this.doorNear(x, picY - 1,
                    wallD)
                    || !this.clearOfModels(
                    x, picY, wallD - 1)) {
                continue;
            }
            // Picture variant 0..11, hung crooked, facing dir(0).
            BlockState picture = V5Decor.b(
                    "b7_cities:photo_frame",
                    "facing", this.b.dir(0),
                    "variant", String.valueOf(
                            this.rnd(12, 9960)),
                    "tilt", "crooked");
            BlockState safe = V5Decor.b(safeM,
                    "facing", this.b.dir(0));
            if (picture == null || safe == null) {
                return dbg("safeBehindPicture:1311");
            }
            // The safe replaces the wall block and the picture goes in the cell in front of it,
            // without a BFS check.
            this.b.set(x, picY, wallD, safe);
            this.b.set(x, picY, wallD - 1, picture);
            cnt("secret_safe_picture");
            // A note in a random room: variant 47 in an ARZT house, otherwise 23.
            if (!this.h.roomBoxes.isEmpty()) {
                int[] ra = this.h.roomBoxes
                        .get(this.rnd(
                                this.h.roomBoxes.size(),
                                9961));
                this.noteIn(ra, ra[4],
                        this.h.tale == V6Haus.Story.ARZT
                                ? 47 : 23,
                        9962);
            }
            return true;
        }
        return dbg("safeBehindPicture:1322");
    }

    /** Unter zwei Teppichzellen im Erdgeschoss eine Grube mit
     *  Waffenkiste und Falltuer. */
    private boolean stashUnderRug() {
        String chestM =
                "zcraft_decorations:sfz_wuqimuxiang";
        if (!has(chestM)) {
            return dbg("stashUnderRug:1331");
        }
        // Collects carpet cells at y 1 in ground-floor rooms.
        List<int[]> rugs = new ArrayList<>();
        for (int[] b : rooms(0)) {
            for (int c = b[0]; c <= b[2]; c++) {
                for (int d = b[1]; d <= b[3];
                     d++) {
                    if (V6Bauten
                            .idOf(this.b.get(c,
                                    1, d))
                            .endsWith(
                                    "_carpet")) {
                        rugs.add(new int[]{c, d});
                    }
                }
            }
        }
        int start = this.rnd(
                Math.max(1, rugs.size()), 9970);
        for (int t = 0; t < rugs.size(); t++) {
            int[] r = rugs.get(
                    (t + start) % rugs.size());
            // Pairs each carpet cell with a carpet neighbour, trying off 1, 3, 2 and 0.
            for (int off : new int[]{1, 3, 2,
                    0}) {
                int c =
                        r[0];
                int d =
                        r[1];
                int c2 =
                        c + V6Bauten.DA[off];
                int d2 =
                        d + V6Bauten.DD[off];
                if (!V6Bauten
                        .idOf(this.b.get(c2, 1,
                                d2))
                        .endsWith("_carpet")) {
                    continue;
                }
                // fester Boden, darunter zwei Bloecke ungenutzt
                boolean ok = true;
                for (int[] cd : new int[][]{
                        {c, d}, {c2, d2}}) {
                    // Both cells need an untagged full block at y 0 and nothing at -1 and -2.
                    ok = ok
                            && this.b.tagAt(cd[0],
                            0, cd[1]) == 0
                            && V6Bauten
                            .solidFull(
                                    this.b
                                            .get(
                                                    cd[0],
                                                    0,
                                                    cd[1]))
                            && this.b
                            .get(cd[0],
                                    -1,
                                    cd[1]) == null
                            && this.b
                            .get(cd[0],
                                    -2,
                                    cd[1]) == null;
                }
                if (!ok
                        || !this.clearOfWays(
                        c, 1, d)) {
                    continue;
                }
                // Grube ausmauern
                BlockState support = this.h.base;
                // Lines the pit: each empty neighbour at -1 and the pit floor at -2 get h.base,
                // and the two pit cells at -1 are set to AIR.
                for (int[] cd : new int[][]{
                        {c, d}, {c2, d2}}) {
                    for (int side = 0; side < 4;
                         side++) {
                        int sc = cd[0]
                                + V6Bauten.DA[side];
                        int sd = cd[1]
                                + V6Bauten.DD[side];
                        if (this.b.get(sc, -1, sd)
                                == null) {
                            this.b.set(sc, -1, sd,
                                    support);
                        }
                    }
                    this.b.set(cd[0], -2, cd[1],
                            support);
                    this.b.set(cd[0], -1, cd[1],
                            V6Bauten.AIR);
                }
                // Kiste, deren Grundriss ganz in der Grube liegt
                int side2 = (off + 1) % 4;
                // The chest goes in at -1 only when cover, with a 2-pixel inset, puts its whole
                // footprint in the two pit cells; it tries both pit cells and the two facings
                // across the pair.
                boolean placed = false;
                for (int[] cd : new int[][]{
                        {c, d}, {c2, d2}}) {
                    for (int chestSide : new int[]{side2,
                            (side2 + 2) % 4}) {
                        List<int[]> foot = this.cover(
                                resolve(chestM), cd[0],
                                cd[1], chestSide, 2.0);
                        boolean inFoot = true;
                        for (int[] f : foot) {
                            // && binds tighter than ||, so each footprint cell must equal one of
                            // the two pit cells for inFoot to stay true.
                            inFoot &= f[0] == c && f[1] == d
                                    || f[0] == c2 && f[1] == d2;
                        }
                        if (inFoot && !placed && this.b
                                .prop(cd[0],
                                        -1, cd[1],
                                        chestM,
                                        chestSide)) {
                            placed = true;
                        }
                    }
                }
                // When no facing fits, a weaponbox goes in through propBelow at the first pit cell
                // instead.
                if (!placed) {
                    this.b.propBelow(c, -1, d,
                            "doomsday_decoration:weaponbox", 0);
                }
                // A trapdoor replaces the floor block under the first carpet cell.
                this.b.set(c, 0, d,
                        this.b.trapdoor(
                                this.h.p.trapdoor(),
                                off, false, true));
                cnt("secret_rug_stash");
                if (!this.h.roomBoxes.isEmpty()) {
                    int[] rb = this.h.roomBoxes
                                    .get(this.rnd(
                                            this.h.roomBoxes.size(),
                                            9971));
                    this.noteIn(rb, rb[4], 18,
                            9972);
                }
                return true;
            }
        }
        return dbg("stashUnderRug:1379");
    }

    // ── Aussen ───────────────────────────────────────────────────

    /** Tote und Huelsen an einem Kontrollpunkt auf der Strasse. */
    static void fallenCheckpoint(V6Bauten b) {
        // Static, so it draws from the builder's own chance and rnd without a house seed.
        if (resolve("remains_1") == null) {
            return;
        }
        int placed = 0;
        String[] pool = {
                "horror_element_mod:colonial_marine_body",
                "remains_1", "remains_3",
                "horror_element_mod:marine_body"};
        for (int i = 0;
             i < 30 && placed < 3; i++) {
            // Up to 30 tries place at most 3 bodies at columns 1..A-2 and rows 2..D-3.
            int c = 1
                    + b.rnd(
                    Math.max(1, b.A - 2),
                    9980, i);
            int d = 2
                    + b.rnd(
                    Math.max(1, b.D - 4),
                    9981, i);
            if (outdoorProp(b,
                    pool[b.rnd(pool.length,
                            9982, i)],
                    c, d, b.rnd(4, 9983, i))) {
                placed++;
            }
        }
        // Only to test that spent_shells can be built at all; each cell below gets its own state.
        BlockState LP = V5Decor.b(
                "b7_cities:spent_shells", "facing",
                b.dir(0), "variant", "1");
        // Every second column along row 2 where y 1 is free and y 0 holds something: a 60% chance
        // of shells of variant 1 or 2.
        for (int c = 0;
             c < b.A && LP != null; c += 2) {
            if (!b.free(c, 1, 2)
                    || b.get(c, 0, 2) == null) {
                continue;
            }
            if (b.chance(0.6, 9984, c)) {
                b.set(c, 1, 2, V5Decor.b(
                        "b7_cities:spent_shells",
                        "facing",
                        b.dir(b.rnd(4, 9985, c)),
                        "variant", String.valueOf(
                                1 + b.rnd(2, 9986, c))));
            }
        }
        // The body count is added even when it is 0.
        V6Bauten.FAILS.merge(
                "fallen:checkpoint_bodies",
                placed, Integer::sum);
    }

    /** Toter Fahrer neben einem Fahrzeug. */
    static void driver(V6Bauten b,
                       int c0, int d0, int off) {
        if (resolve("remains_1") == null) {
            return;
        }
        // Tries four cells two to three steps along sr = off + 3 and zero to one step along sf =
        // off + 2 from (c0, d0), first a sitting body facing sr, then a lying one with a random
        // facing; the model choice depends only on c0 and d0, so all four cells try the same
        // models.
        int sr = (off + 3) % 4;
        int sf = (off + 2) % 4;
        for (int[] p : new int[][]{{2, 0},
                {2, 1}, {3, 0}, {3, 1}}) {
            int c = c0 + V6Bauten.DA[sr]
                    * p[0] + V6Bauten.DA[sf] * p[1];
            int d = d0 + V6Bauten.DD[sr]
                    * p[0] + V6Bauten.DD[sf] * p[1];
            if (outdoorProp(b,
                    SIT[b.rnd(SIT.length, 9990,
                            c0, d0)], c, d, sr)
                    || outdoorProp(b,
                    LIE[b.rnd(LIE.length, 9991,
                            c0, d0)], c, d,
                    b.rnd(4, 9992, c0, d0, p[0],
                            p[1]))) {
                V6Bauten.FAILS.merge(
                        "fallen:driver", 1,
                        Integer::sum);
                return;
            }
        }
    }

    private static boolean outdoorProp(
            V6Bauten b, String model, int c, int d,
            int off) {
        // Outdoor placement skips the BFS: fits on a throwaway instance without a house, then prop
        // and reservation of its reach cells at y 1.
        String mid = resolve(model);
        if (mid == null || V5Decor.b(mid,
                "facing", "north") == null) {
            return dbg("outdoorProp:1419");
        }
        V6Fallen fk = new V6Fallen(b, null);
        List<int[]> cells = new ArrayList<>();
        int y = 1;
        if (!fk.fits(mid, c, y, d, off, cells)) {
            return dbg("outdoorProp:1423");
        }
        if (!b.prop(c, y, d, mid, off)) {
            return false;
        }
        for (int[] cell : cells) {
            b.reserve(cell[0],
                    y + cell[1], cell[2]);
        }
        return true;
    }

    // ── Begehbarkeit ─────────────────────────────────────────────

    /** Geplante Blockaenderung fuer die BFS-Pruefung. */
    private record Edit(
            int x, int y, int z, BlockState state) {
    }

    /** Bits: 1 begehbar, 2 kletterbar, 4 Falltuer, 8 traegt. */
    private static int flags(BlockState state) {
        // Null and AIR give 1, walkable but not carrying. Spent shells are passable through
        // PASS_EXTRA and carry nothing, so they give 1 too; a block that is neither passable nor
        // climbable gives 8 only.
        if (state == null || state == V6Bauten.AIR) {
            return 1;
        }
        // V5Decor.idOf is tried first; an empty result falls back to V6Bauten.idOf.
        String id = V5Decor.idOf(state);
        if (id.isEmpty()) {
            id = V6Bauten.idOf(state);
        }
        boolean passable =
                V6Deko.passableId(id);
        for (String b7 : V6Fallen.PASS_EXTRA) {
            passable |= id.equals(b7);
        }
        boolean climb = id.contains("ladder")
                || id.contains("scaffolding");
        boolean trap = id.endsWith("_trapdoor");
        // Bit 8 marks a surface to stand on: every non-passable block, plus trapdoors and carpets
        // even when they are passable.
        boolean head = trap
                || id.endsWith("_carpet")
                || !passable;
        return (passable ? 1 : 0)
                | (climb ? 2 : 0)
                | (trap ? 4 : 0)
                | (head ? 8 : 0);
    }

    /** Begehbarkeits-Raster um das Haus; prueft per BFS, dass
     *  Aenderungen keine bisher erreichbare Stehzelle abschneiden. */
    private final class Walk {
        /**
         * Grid origin and extent in world cells; x varies fastest in an index, then z, then y.
         */
        final int minX;
        final int minZ;
        final int sizeX;
        final int sizeZ;
        final int minY;
        final int sizeY;
        /**
         * Cells per horizontal layer; adding it to an index moves one block up.
         */
        final int planeSize;
        /**
         * One flags() byte per cell, kept in step with accepted edits rather than re-read from the
         * world.
         */
        final byte[] flagBytes;
        /**
         * Result of the latest BFS; allows swaps seen and spare so the previous result stays
         * available for comparison and rollback.
         */
        boolean[] seen;
        boolean[] spare;
        /**
         * Sized to the whole grid, since push sets seen before queuing and so adds each cell at
         * most once per BFS.
         */
        final int[] queue;
        /**
         * Indices of roofed standing cells inside the house that have been reached; allows refuses
         * any edit that leaves one of them unreached while it can still be stood on.
         */
        int[] watch = new int[256];
        int nWatch;
        /**
         * Secret-door cells whose flags allows forces to 1 whatever block is placed there.
         */
        final Set<Integer> passages =
                new HashSet<>();
        /**
         * Indices and prior flag bytes of the last allows batch, -1 for edits outside the grid;
         * wouldKeep uses them to revert.
         */
        private int[] ed;
        private byte[] old;

        Walk() {
            // The window is the house box plus 8 cells on each side, clipped to -6 and to A+6 and
            // D+6.
            this.minX = Math.max(-6,
                    V6Fallen.this.h.a0 - 8);
            this.minZ = Math.max(-6,
                    V6Fallen.this.h.d0 - 8);
            this.sizeX = Math.min(
                    V6Fallen.this.b.A + 6,
                    V6Fallen.this.h.a1 + 9)
                    - this.minX;
            this.sizeZ = Math.min(
                    V6Fallen.this.b.D + 6,
                    V6Fallen.this.h.d1 + 9)
                    - this.minZ;
            this.minY = -6;
            // Height runs from y -6: two floors of story 5 give min(30, 24) + 6 + 2 = 32 layers, y
            // -6..25.
            this.sizeY = Math.min(
                    30,
                    V6Fallen.this.h.floors
                            * V6Fallen.this.h.story
                            + 14) - this.minY + 2;
            this.planeSize = this.sizeX
                    * this.sizeZ;
            this.flagBytes = new byte[
                    this.planeSize * this.sizeY];
            for (int y = this.minY;
                 y < this.minY + this.sizeY; y++) {
                for (int d = this.minZ;
                     d < this.minZ + this.sizeZ;
                     d++) {
                    for (int c = this.minX;
                         c < this.minX
                                 + this.sizeX;
                         c++) {
                        int i = this.idx(c, y, d);
                        // Columns b.in rejects get 8 at and below y 0 and 1 above, so outside the
                        // plot the grid is carrying ground with open air over it.
                        if (!V6Fallen.this.b
                                .in(c, d)) {
                            this.flagBytes[i] =
                                    (byte) (y == 0
                                            ? 8
                                            : y < 0
                                            ? 8
                                            : 1);
                            continue;
                        }
                        BlockState v =
                                V6Fallen.this.b
                                        .get(c, y,
                                                d);
                        // Inside the plot, empty cells at or below y 0 also carry, matching
                        // solid()'s rule that an empty y 0 counts as foundation.
                        this.flagBytes[i] =
                                (byte) (y == 0
                                        && v
                                        == null
                                        ? 8
                                        : y < 0
                                        && v
                                        == null
                                        ? 8
                                        : V6Fallen
                                        .flags(v));
                    }
                }
            }
            this.seen =
                    new boolean[this.flagBytes.length];
            this.spare =
                    new boolean[this.flagBytes.length];
            this.queue =
                    new int[this.flagBytes.length];
            // Geheimtueren gelten als Durchgang
            for (int[] s : V6Fallen.this.h.secrets) {
                // Secret doors are marked as passages before the first BFS, so hidden rooms behind
                // them are reached and become watched cells.
                this.passage(s[7], s[5], s[8]);
            }
            this.bfs();
            // The initial watch set is every roofed standing cell inside the house box that this
            // first BFS reached.
            for (int i = 0;
                 i < this.flagBytes.length; i++) {
                if (this.counted(i) && this.seen[i]) {
                    this.watch(i);
                }
            }
        }

        void passage(int c, int y, int d) {
            // Marks both door layers as passages.
            for (int yy = y; yy <= y + 1; yy++) {
                if (this.inR(c, yy, d)) {
                    int i = this.idx(c, yy, d);
                    this.passages.add(i);
                    // Keeps the high nibble and sets the low bits to 1, dropping climb, trapdoor
                    // and carrying bits, so the door cell counts only as walkable air.
                    this.flagBytes[i] =
                            (byte) ((this.flagBytes[i]
                                    & 0xF0) | 1);
                }
            }
        }

        private void watch(int i) {
            // Grows the array by doubling when full.
            if (this.nWatch == this.watch.length)
                this.watch = Arrays
                        .copyOf(this.watch,
                                this.nWatch * 2);
            this.watch[this.nWatch++] = i;
        }

        int idx(int c, int y, int d) {
            // With minX -6, minZ -6, sizeX 30, sizeZ 28 and minY -6, cell (0, 1, 0) is ((7 * 28 +
            // 6) * 30) + 6 = 6066.
            return ((y - this.minY) * this.sizeZ
                    + (d - this.minZ)) * this.sizeX
                    + (c - this.minX);
        }

        boolean inR(int c, int y, int d) {
            return c >= this.minX
                    && c < this.minX + this.sizeX
                    && d >= this.minZ
                    && d < this.minZ + this.sizeZ
                    && y >= this.minY
                    && y < this.minY + this.sizeY;
        }

        boolean pass(int i) {
            return (this.flagBytes[i] & 1) != 0;
        }

        /** Zwei Bloecke Luft und darunter tragend oder kletterbar. */
        boolean stand(int i) {
            // Needs this cell and the one above walkable, and either a carrying cell below or a
            // climbable block here or below; the lowest and highest layers never qualify, so i ±
            // planeSize stays in the grid.
            int y = i / this.planeSize + this.minY;
            if (y <= this.minY
                    || y >= this.minY + this.sizeY
                    - 1) {
                return false;
            }
            return this.pass(i)
                    && this.pass(i
                    + this.planeSize)
                    && ((this.flagBytes[i
                    - this.planeSize] & 8) != 0
                    || (this.flagBytes[i]
                    & 2) != 0
                    || (this.flagBytes[i
                    - this.planeSize] & 2) != 0);
        }

        /** Liegt innerhalb von 2..7 Bloecken darueber etwas
         *  Nicht-Begehbares? */
        boolean roofed(int i) {
            int y = i / this.planeSize + this.minY;
            // Checks layers y+2 through y+7, clipped to the grid top: at y 1 under a slab at y 5,
            // layer 5 is not walkable, so the cell is roofed.
            for (int yy = y + 2;
                 yy < y + 8
                         && yy < this.minY
                         + this.sizeY; yy++) {
                if (!this.pass(i
                        + (yy - y)
                        * this.planeSize)) {
                    return true;
                }
            }
            return false;
        }

        /** Ueberdachte Stehzelle innerhalb des Hauses. */
        boolean counted(int i) {
            // Recovers the column from the index and requires it inside the house box and the cell
            // to be a roofed stand.
            int r = i % this.planeSize;
            int c = r % this.sizeX + this.minX;
            int d = r / this.sizeX + this.minZ;
            return c >= V6Fallen.this.h.a0
                    && c <= V6Fallen.this.h.a1
                    && d >= V6Fallen.this.h.d0
                    && d <= V6Fallen.this.h.d1
                    && this.stand(i)
                    && this.roofed(i);
        }

        boolean reached(int c, int y, int d) {
            return this.inR(c, y, d)
                    && this.seen[this.idx(c, y, d)];
        }

        private void push(int i, int[] tl) {
            // Marks a cell seen only when it is a stand, so the queue holds only cells a walker
            // could occupy.
            if (this.seen[i] || !this.stand(i)) {
                return;
            }
            this.seen[i] = true;
            this.queue[tl[0]++] = i;
        }

        void bfs() {
            // Seeds come from layer 1 only: unroofed stands on the grid rim or in columns b.in
            // rejects.
            Arrays.fill(this.seen,
                    false);
            int[] tl = new int[]{0};
            // Start: unueberdachte Stehzellen am Rand oder
            // ausserhalb des Grundstuecks auf y=1
            for (int d = this.minZ;
                 d < this.minZ + this.sizeZ;
                 d++) {
                for (int c = this.minX;
                     c < this.minX + this.sizeX;
                     c++) {
                    // Inside the plot only the outermost ring of the window may seed; interior
                    // columns are left for the walk to reach.
                    boolean rim = c == this.minX
                            || c == this.minX
                            + this.sizeX - 1
                            || d == this.minZ
                            || d == this.minZ
                            + this.sizeZ
                            - 1;
                    if (V6Fallen.this.b
                            .in(c, d) && !rim) {
                        continue;
                    }
                    int i = this.idx(c, 1, d);
                    if (this.stand(i)
                            && !this.roofed(i)) {
                        this.push(i, tl);
                    }
                }
            }
            // Schritt: eins hoch oder bis zu drei runter
            int[] dys = new int[]{0, 1, -1, -2, -3};
            // Steps to each of the four neighbours at the same height, one up or up to three down,
            // then handles ladders and hatches.
            int head = 0;
            while (head < tl[0]) {
                int i = this.queue[head++];
                int y = i / this.planeSize + this.minY;
                int r = i % this.planeSize;
                int d = r / this.sizeX + this.minZ;
                int c = r % this.sizeX + this.minX;
                // Headroom test: stepping or climbing up needs the third layer above the feet to
                // be walkable.
                int ok =
                        (y + 2 < this.minY
                                + this.sizeY
                                && this.pass(
                                i + 2 * this.planeSize))
                                ? 1
                                : 0;
                for (int s = 0; s < 4; s++) {
                    int nc = c + V6Bauten.DA[s];
                    int nd = d + V6Bauten.DD[s];
                    if (nc < this.minX
                            || nc >= this.minX
                            + this.sizeX
                            || nd < this.minZ
                            || nd >= this.minZ
                            + this.sizeZ) {
                        continue;
                    }
                    // dy 0 comes first, then +1, then the drops; push ignores targets already
                    // seen, so the order only affects queue order.
                    for (int dy : dys) {
                        int ny = y + dy;
                        if (ny <= this.minY
                                || ny >= this.minY
                                + this.sizeY
                                - 1
                                || dy > 0
                                && ok == 0) {
                            continue;
                        }
                        // runter nur, wenn die Fallstrecke frei ist
                        if (dy < 0) {
                            boolean fit =
                                    true;
                            // A drop checks the target column from ny + 2 up to y + 1: stepping
                            // down 2 from y 5 gives ny 3, and layers 5 and 6 must be walkable.
                            for (int yy = ny + 2;
                                 yy <= y + 1
                                         && fit;
                                 yy++) {
                                fit = this.pass(
                                        this.idx(
                                                nc,
                                                yy,
                                                nd));
                            }
                            if (!fit) {
                                continue;
                            }
                        }
                        this.push(this.idx(nc, ny,
                                nd), tl);
                    }
                }
                // Leiter hoch und runter
                boolean lad =
                        (this.flagBytes[i]
                                & 2) != 0
                                || (this.flagBytes[i
                                - this.planeSize]
                                & 2) != 0;
                // Climbs up when the cell or the one below holds a ladder, or a ladder is at head
                // height, provided there is headroom and the next layer is not the top of the
                // grid.
                if ((lad
                        || (y + 1 < this.minY
                        + this.sizeY
                        && (this.flagBytes[i
                        + this.planeSize] & 2)
                        != 0))
                        && y + 1 < this.minY
                        + this.sizeY - 1
                        && ok != 0) {
                    this.push(i + this.planeSize,
                            tl);
                }
                // Climbs down only when a ladder is here or directly below.
                if (lad && y - 1 > this.minY) {
                    this.push(i - this.planeSize,
                            tl);
                }
                // durch eine Falltuer auf eine Leiter darunter
                if (y - 2 > this.minY
                        && (this.flagBytes[i
                        - this.planeSize] & 4)
                        != 0
                        && (this.flagBytes[i
                        - 2 * this.planeSize] & 2)
                        != 0) {
                    // The target two layers down stands on a ladder under the trapdoor, like the
                    // hatch and ladder stairWire builds.
                    this.push(i - 2 * this.planeSize,
                            tl);
                }
            }
        }

        /** Uebernimmt die Aenderungen, wenn alle beobachteten
         *  Zellen und alle Pflichtzellen erreichbar bleiben;
         *  sonst wird zurueckgerollt. */
        boolean allows(
                List<Edit> edits,
                List<int[]> must) {
            // Applies the new flags in place, with passage cells forced to 1, then reruns the BFS
            // into the spare array.
            int n = edits.size();
            this.ed = new int[n];
            this.old = new byte[n];
            for (int k = 0; k < n; k++) {
                Edit e = edits.get(k);
                this.ed[k] = this.inR(e.x(), e.y(),
                        e.z())
                        ? this.idx(e.x(), e.y(),
                        e.z()) : -1;
                if (this.ed[k] >= 0) {
                    this.old[k] =
                            this.flagBytes[this.ed[k]];
                    // An edit with a null state gets flags 1, so a cell cleared by an edit is
                    // walkable air in the test.
                    this.flagBytes[this.ed[k]] =
                            this.passages
                                    .contains(this.ed[k])
                                    ? (byte) 1
                                    : (byte) V6Fallen.flags(
                                            e.state());
                }
            }
            // After the swap, spare holds the BFS result from before the edits.
            boolean[] back = this.seen;
            this.seen = this.spare;
            this.spare = back;
            this.bfs();
            boolean ok = true;
            // Fails when a watched cell is no longer reached but could still be stood on; a
            // watched cell that the edits themselves filled is not counted as lost.
            for (int k = 0; k < this.nWatch
                    && ok; k++) {
                if (!this.seen[this.watch[k]]
                        && this.stand(
                        this.watch[k])) {
                    ok = false;
                }
            }
            // Required cells, when given, must also be reached after the edits.
            if (ok && must != null) {
                for (int[] p : must) {
                    ok &= this.reached(p[0], p[1],
                            p[2]);
                }
            }
            if (!ok) {
                // Rollback restores the flags in reverse order and swaps the previous BFS result
                // back, leaving the grid as before the call.
                for (int k = n - 1; k >= 0; k--) {
                    if (this.ed[k] >= 0) {
                        this.flagBytes[this.ed[k]] =
                                this.old[k];
                    }
                }
                boolean[] bk = this.seen;
                this.seen = this.spare;
                this.spare = bk;
                return false;
            }
            // neu erreichte Zellen ebenfalls beobachten
            for (int i = 0;
                 i < this.flagBytes.length; i++) {
                // Cells reached now but not before that count as roofed house stands join the
                // watch set, so later edits must keep them reachable too.
                if (this.seen[i] && !this.spare[i]
                        && this.counted(i)) {
                    this.watch(i);
                }
            }
            return true;
        }

        /** Flags der Zellen aus der Welt neu lesen. */
        void undo(List<Edit> edits) {
            // Re-reads each edited cell from the world and reruns the BFS; it is used after allows
            // succeeded but the world write was refused.
            for (int k = edits.size(); --k >= 0; ) {
                Edit e = edits.get(k);
                if (this.inR(e.x(), e.y(), e.z())) {
                    int i = this.idx(e.x(), e.y(),
                            e.z());
                    BlockState v =
                            V6Fallen.this.b.get(
                                    e.x(), e.y(),
                                    e.z());
                    // Empty y 0 cells get 8, as in the constructor.
                    this.flagBytes[i] =
                            (byte) (e.y() == 0
                                    && v == null
                                    ? 8
                                    : V6Fallen
                                    .flags(v));
                }
            }
            this.bfs();
        }

        /** Wie allows, uebernimmt die Aenderungen aber nicht. */
        boolean wouldKeep(
                List<Edit> edits,
                List<int[]> must) {
            // Remembers the watch count so entries added by allows can be dropped.
            int before = this.nWatch;
            if (!this.allows(edits, must)) {
                return false;
            }
            // Restores the flag bytes that allows saved in old, using the indices in ed.
            for (int k = this.ed.length; --k >= 0; ) {
                if (this.ed[k] >= 0) {
                    this.flagBytes[this.ed[k]] =
                            this.old[k];
                }
            }
            // Drops the watch entries allows added, and the BFS that follows restores seen to the
            // unchanged grid.
            this.nWatch = before;
            this.bfs();
            return true;
        }
    }
}
