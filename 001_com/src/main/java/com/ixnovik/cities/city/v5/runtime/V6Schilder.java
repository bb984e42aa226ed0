/*
 * Places sign blocks for a town: shop fascias, projecting signs, neon strips, wall ads on party
 * walls, bus-stop panels and freestanding billboards. Plot-level entry points (houses, kiosk,
 * workshop, fuel, beerGarden) write into a V6Bauten grid, and each of their blocks goes through
 * place, which checks every cell with refuse before setting any. publicSigns writes two-block and
 * three-block columns straight into the V5Decor column map. A Town object per V5Decor remembers
 * where each brand and motif was used, so choose and motif can spread them out; its methods lock
 * on the Town, so threads working on the same town share it. Every entry point returns at once
 * when installed() cannot build a probe sign state, and NANOS and COUNT gather timing and per-kind
 * totals.
 */
package com.ixnovik.cities.city.v5.runtime;

import com.ixnovik.cities.city.v5.V5TownPlan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntFunction;

import net.minecraft.world.level.block.state.BlockState;

/** B7-Schilder: Ladenbaender, Nasen- und Neonschilder an Haeusern, Kiosk,
 *  Werkstatt, Tankstelle und Biergarten, Wandreklame an Brandwaenden,
 *  Bushaltestellen-Plakate und Billboards. Was keinen Platz hat, wird nicht
 *  gesetzt. */
public final class V6Schilder {
    /**
     * Direction indices into DA and DD; columnDir maps each of them one step on, for example FRONT
     * (0) to LEFT (3).
     */
    static final int FRONT = 0, RIGHT = 1, BACK = 2, LEFT = 3;

    /**
     * Holds only static state and methods.
     */
    private V6Schilder() {}

    /**
     * Per-direction step offsets shared with V6Bauten; refuse steps by minus DA/DD from a sign
     * cell to reach the wall behind it and by plus DA/DD to reach the cell in front of it.
     */
    static final int[] DA = V6Bauten.DA, DD = V6Bauten.DD;
    /** Mindestabstand gleicher Marken im selben Ort. */
    static final int NEAR = 40;

    /** Schildbreite (Columns) je Marke. */
    static final Map<String, Integer> WIDTH = Map.ofEntries(
        Map.entry("baeckerei", 5), Map.entry("apotheke", 5),
        Map.entry("fleischerei", 5), Map.entry("kaufmarkt", 5),
        Map.entry("kiosk", 3), Map.entry("doener", 4), Map.entry("pizzeria", 4),
        Map.entry("friseur", 4), Map.entry("elektro", 4), Map.entry("kfz", 5),
        Map.entry("tankstelle", 5), Map.entry("stadtbank", 5), Map.entry("post", 4),
        Map.entry("cafe", 4), Map.entry("gasthaus", 5), Map.entry("blumen", 4),
        Map.entry("buchhandlung", 5), Map.entry("arztpraxis", 3),
        Map.entry("polizei", 4), Map.entry("hotel", 5), Map.entry("optik", 4),
        Map.entry("schuhhaus", 4), Map.entry("modehaus", 5),
        Map.entry("handyladen", 4), Map.entry("spielhalle", 4),
        Map.entry("lotto", 3), Map.entry("waschsalon", 4), Map.entry("drogerie", 4),
        Map.entry("getraenkemarkt", 5), Map.entry("baumarkt", 5),
        Map.entry("tierarzt", 4), Map.entry("kino", 5), Map.entry("imbiss", 3));
    /**
     * Brand pool for the ALTBAU style in shop(). Every entry has a WIDTH, and the nose fallback
     * filters this pool to the brands with NOSE_FOR entries.
     */
    public static final String[] ALTBAU_SHOPS = {
        "baeckerei", "fleischerei", "apotheke", "cafe", "blumen", "buchhandlung",
        "friseur", "optik", "schuhhaus", "gasthaus", "pizzeria", "drogerie",
        "lotto", "post", "kiosk"};
    /**
     * Pool for the STADT style; hotel and kino in it also get a neon strip one storey up when
     * their fascia is placed.
     */
    public static final String[] STADT_SHOPS = {
        "kaufmarkt", "drogerie", "handyladen", "modehaus", "elektro", "spielhalle",
        "lotto", "waschsalon", "doener", "optik", "schuhhaus", "getraenkemarkt",
        "apotheke", "baeckerei", "imbiss", "post", "baumarkt", "kino", "hotel",
        "friseur", "cafe", "pizzeria", "stadtbank"};
    /** Wohnviertel: Kiosk, Lotto und kleine Laeden. */
    public static final String[] WOHN_SHOPS = {
        "kiosk", "lotto", "friseur", "waschsalon", "baeckerei", "drogerie",
        "getraenkemarkt", "imbiss", "doener", "pizzeria"};
    /**
     * Pool for office houses whose story is not ARZT; the widths are 4 or 5, so office() needs a
     * run of at least that width for choose to return one of them.
     */
    static final String[] OFFICES = {"stadtbank", "polizei", "post"};

    /** Nasenschilder je Marke: Zeichen ohne Wort neben der Tuer. */
    public static final Map<String, String[]> NOSE_FOR = Map.of(
        "baeckerei", new String[]{"pretzel"},
        "apotheke", new String[]{"apothecary", "pharmacy_cross"},
        "cafe", new String[]{"coffee"},
        "gasthaus", new String[]{"horseshoe", "beer"},
        "friseur", new String[]{"scissors"},
        "optik", new String[]{"glasses"},
        "schuhhaus", new String[]{"boot"},
        "drogerie", new String[]{"pill"},
        "pizzeria", new String[]{"beer"});
    /**
     * Pool office() uses when an office house has the ARZT story; widths 3 and 4.
     */
    static final String[] PRACTICES = {"arztpraxis", "tierarzt"};

    /** Pro Ort gemerkte Schildplatzierungen und Motive. */
    public static final class Town {
        /**
         * Times each brand was marked; choose weighs this at 100 points per use. Only mark
         * increments it.
         */
        final Map<String, Integer> used = new HashMap<>();
        /** Verortete Platzierungen pro Marke. */
        final List<String> ids = new ArrayList<>();
        /**
         * World [x, z] of each mark, parallel to ids: entry k of both lists describes the same
         * placement, and mark appends to both under the same lock.
         */
        final List<int[]> at = new ArrayList<>();
        /**
         * Number of wall ads standing in this town; partyWalls reserves a slot before placing,
         * gives it back on failure, and stops at 4.
         */
        int wallBillboards;
        /**
         * How often motif() has handed out each motif number.
         */
        final Map<Integer, Integer> motifs = new HashMap<>();
        /**
         * Linear scan over all marks; true only when the same brand sits closer than NEAR on both
         * axes. Example: a mark at (100, 100) and a query at (139, 60) differ by 39 and 40, and 40
         * is not below 40, so the result is false.
         */
        synchronized boolean near(String id, int x, int z) {
            for (int k = 0; k < ids.size(); k++) {
                int[] p = at.get(k);
                if (ids.get(k).equals(id) && Math.abs(p[0] - x) < NEAR
                    && Math.abs(p[1] - z) < NEAR) return true;
            }
            return false;
        }
        /**
         * Called only after a sign was actually set; it counts the brand and records its position
         * for later near checks.
         */
        public synchronized void mark(String id, int x, int z) {
            used.merge(id, 1, Integer::sum); ids.add(id); at.add(new int[]{x, z});
        }
    }
    /**
     * Keyed weakly by the decor object, so a town's state can go once nothing else holds that
     * decor; WeakHashMap is not synchronized itself, so all access locks the map.
     */
    private static final Map<V5Decor, Town> TOWNS = new WeakHashMap<>();
    /**
     * Returns the same Town on every call for a given decor key, creating it on first use.
     */
    public static Town town(V5Decor d) {
        synchronized (TOWNS) { return TOWNS.computeIfAbsent(d, k -> new Town()); }
    }
    /**
     * Last refusal reason on this thread, written by no() and read by shop() to label failed
     * placements in COUNT.
     */
    static final ThreadLocal<String> WHY = ThreadLocal.withInitial(() -> "");
    /**
     * Records the reason and returns false, so check sites can write return no(...).
     */
    private static boolean no(String why) { WHY.set(why); return false; }
    /** Laufzeit der Schildplatzierung und Zaehlung je Art. */
    static final AtomicLong NANOS = new AtomicLong();
    /**
     * Per-kind placement totals, kept in sorted key order.
     */
    static final Map<String, Integer> COUNT = new ConcurrentSkipListMap<>();
    /**
     * Adds one to the total for the given label.
     */
    private static void count(String what) { COUNT.merge(what, 1, Integer::sum); }

    /** Marke waehlen: nur Marken mit Breite <= maxWidth; bevorzugt keine gleiche
     *  Marke in der Naehe, dann die am wenigsten benutzte, Gleichstand nach
     *  Hash-Versatz. */
    public static String choose(Town t, String[] pool, int maxWidth, long h, int x, int z) {
        // Locks the town so near() and used see the same state as concurrent mark calls, which
        // lock the same object. choose itself marks nothing.
        synchronized (t) {
            String best = null; int bs = Integer.MAX_VALUE;
            // The pool must not be empty, since floorMod by zero throws; floorMod keeps the offset
            // non-negative for a negative hash.
            int n0 = pool.length, o0 = Math.floorMod(h, n0);
            for (int k = 0; k < n0; k++) {
                String cand = pool[(o0 + k) % n0]; // verteilt statt immer am Listenanfang
                if (WIDTH.getOrDefault(cand, 99) > maxWidth) continue;
                // Score: any nearby same brand adds 1,000,000, so it loses to every free brand;
                // each earlier use adds 100, which outweighs the rotation step k as long as the
                // pool has fewer than 100 entries. Example: a pool of 3 with o0 = 1 tries pool[1],
                // pool[2], pool[0]; if pool[1] was used twice (200) and pool[2] never (0 + 1),
                // pool[2] wins with 1.
                int sc = (t.near(cand, x, z) ? 1_000_000 : 0) // Naehe zuerst
                    + t.used.getOrDefault(cand, 0) * 100 + k;
                if (sc < bs) { bs = sc; best = cand; }
            }
            // Null when no brand in the pool fits maxWidth.
            return best;
        }
    }

    /** Reklame-Motiv fuer Wandreklame/Billboard: 0-9 normal, 10-12 fuer
     *  heruntergekommene Varianten, stadtweit gestreut. */
    static int motif(Town t, long h, boolean dark) {
        // Locks the town because the motif counts are read and then updated.
        synchronized (t) {
            int lo = dark ? 10 : 0, hi = dark ? 12 : 9;
            // n is 10 for normal motifs and 3 for dark ones; the hash only sets where the rotation
            // starts.
            int best = lo, bs = Integer.MAX_VALUE, n = hi - lo + 1,
                o = Math.floorMod(h, n);
            for (int k = 0; k < n; k++) {
                // Least-used motif wins, ties go to the earliest in the rotation. Example: dark
                // with h = 5 gives o = 2, so k runs over 12, 10, 11; with no motif used yet, 12
                // wins.
                int m = lo + (o + k) % n, sc = t.motifs.getOrDefault(m, 0) * 100 + k;
                if (sc < bs) { bs = sc; best = m; }
            }
            // Counts the choice so later calls in the same town move on to other motifs.
            t.motifs.merge(best, 1, Integer::sum);
            return best;
        }
    }

    /**
     * Builds a state in the b7_cities namespace from alternating property keys and values; callers
     * treat null as "this sign is not available".
     */
    static BlockState sign(String path, String... kv) { return V5Decor.b("b7_cities:" + path, kv); }

    /** Mesh-Schild-Familie vorhanden? */
    static boolean installed() {
        // Probes one fixed kiosk fascia state; all entry points return early when it is null.
        BlockState s = sign("shop_sign_kiosk", "facing", "north", "part", "0", "wear", "0");
        return s != null;
    }

    /** Verschleissstufe 0-2 eines Schilds. */
    static int wear(V6Bauten B, int cond, long... salt) {
        // Starting probability, made from a fixed 0.18 plus an rnd-derived term.
        double base = 0.18 + B.rnd(30, 900L) / 100.0;
        String role = B.roleName();
        // The two desolate roles add 0.10 before rescaling.
        if (role.equals("RADIOACTIVE_WASTELAND") || role.equals("BURNT_FOREST")) base += 0.10;
        // Shrinks the spread around 0.18 to 45 percent and shifts it to 0.06. Example: 0.38
        // becomes 0.06 + 0.20 * 0.45 = 0.15.
        base = 0.06 + (base - 0.18) * 0.45;
        // Extra chance of heavy wear by building condition; -1, which the kiosk, workshop and fuel
        // callers pass, adds nothing.
        double extra = switch (cond) {
            case 3 -> 0.55;
            case 1 -> 0.35;
            case 2 -> 0.20;
            default -> 0.0;
        };
        // pW is the band for tier 2 and the next 0.55 is the band for tier 1; once pW reaches 0.45
        // the two bands cover the whole range and tier 0 can no longer occur.
        double pW = base + extra, pL = 0.55;
        // Appends a fixed salt, so this draw differs from other hashes taken over the same salts.
        long[] h = Arrays.copyOf(salt, salt.length + 1);
        h[salt.length] = 7001L;
        // Top 53 bits of the hash scaled into [0, 1). Example: pW = 0.15 + 0.35 = 0.5, so u = 0.3
        // gives 2 and u = 0.8 gives 1.
        double u = (B.h(h) >>> 11) * 0x1.0p-53;
        return u < pW ? 2 : u < pW + pL ? 1 : 0;
    }

    /** Richtung, in der die Spalten eines Schilds mit Blickrichtung dir laufen. */
    static int columnDir(int dir) {
        // Turns one step: FRONT to LEFT, RIGHT to FRONT, BACK to RIGHT, LEFT to BACK; place steps
        // its columns along the result.
        return (dir + 3) % 4;
    }

    /**
     * Substring blacklist; a part matches anywhere in the id, even inside a longer word, and any
     * match rules the block out as a wall.
     */
    private static final String[] NOT_A_WALL = {"pane", "glass", "door", "fence", "bars", "_stairs", "_slab", "_wall",
        "lantern", "leaves", "wool", "carpet", "vine", "lichen", "snow", "chain", "ladder", "sign", "banner",
        "button", "torch", "air", "cobweb", "scaffolding", "barrel", "cauldron", "lectern", "composter", "potted",
        "rail", "pressure", "grass", "bush", "flower", "trapdoor", "chest", "ice", "candle", "head", "skull", "bed",
        "anvil", "campfire", "hopper", "path", "farmland"};
    /**
     * Memo of fullWall results per state; the result depends only on the id, so entries never need
     * to change.
     */
    private static final Map<BlockState, Boolean> FULL = new ConcurrentHashMap<>();

    /** Volle Vanilla-Wand? Ids mit einem Namensteil aus NOT_A_WALL zaehlen nicht. */
    public static boolean fullWall(BlockState s) {
        // Null and AIR are handled before the cache, since ConcurrentHashMap does not accept null
        // keys.
        if (s == null || s == V6Bauten.AIR) return false;
        Boolean cached = FULL.get(s);
        if (cached != null) return cached;
        String id = V5Decor.idOf(s);
        // Only ids in the vanilla namespace can count as a full wall.
        boolean full = id.startsWith("minecraft:");
        for (String part : NOT_A_WALL)
            if (full && id.contains(part)) full = false;
        FULL.put(s, full);
        return full;
    }

    /**
     * Null counts as air here, in the same way as the AIR state.
     */
    private static boolean airish(BlockState s) {
        return s == null || s == V6Bauten.AIR;
    }

    /** Laengste zusammenhaengende freie Spur [s0..s1] an der Front, bei
     *  Gleichstand die naeher an doorA. */
    public static int[] run(V6Bauten B, int s0, int s1, int y, int z, int doorA) {
        // Stays null when no cell in the range passes refuse.
        int[] best = null; int st = -1;
        // Runs one step past s1 with ok forced false, so a run that reaches s1 still gets closed
        // and compared.
        for (int s = s0; s <= s1 + 1; s++) {
            // Each cell is tested as a front-facing, wall-backed top-row sign cell.
            boolean ok = s <= s1 && refuse(B, s, y, z, FRONT, true, true) == null;
            if (ok && st < 0) st = s;
            if (!ok && st >= 0) {
                int end = s - 1;
                // A longer run wins; at equal length the one closer to doorA wins, and on a full
                // tie the earlier run stays. Example: free cells 0-2 and 6-8 with doorA 7 are both
                // 3 long, at distances 4 and 0, so [6, 8] wins.
                if (best == null || (end - st) > (best[1] - best[0]) || ((end - st) == (best[1] - best[0]) && dist(st,end,doorA) < dist(best[0],best[1],doorA))) best = new int[]{st, end};
                st = -1;
            }
        }
        return best;
    }

    /**
     * Gap between doorA and the run, or 0 when doorA lies inside it; doorA 3 against [6, 8] gives
     * 3.
     */
    private static int dist(int s0,int s1,int doorA){return doorA<s0?s0-doorA:doorA>s1?doorA-s1:0;}

    /** Startspalte eines Schilds der Breite w in der Spur best, moeglichst
     *  mittig ueber doorA. */
    static int leftOn(int[] best, int w, int doorA) {
        // Centres the sign on doorA, clamps it into the run and returns the high end, which is
        // where place starts. Example: run [2, 9], w 5, doorA 4 gives left 2, clamped to 2,
        // returned 6, so the sign covers 2..6.
        int left = doorA - (w - 1) / 2;
        return Math.max(best[0], Math.min(best[1] - w + 1, left)) + w - 1;
    }

    /** Startspalte eines mittig in [s0..s1] liegenden Segments der Breite segW. */
    static int frontLeft(int s0, int s1, int segW) {
        // Example: s0 2, s1 8, segW 2 gives 2 + 5/2 + 1 = 5, which is the high end of the centred
        // span 4..5.
        return s0 + (s1 - s0 + 1 - segW) / 2 + segW - 1;
    }

    /** Zentrale Freigabe fuer jede Schildzelle: null = frei, sonst der Grund. */
    static String refuse(V6Bauten B, int x, int y, int z, int frontDir,
            boolean needsWall, boolean top) {
        // Height 0 is never a sign cell; elsewhere in this class a null at height 0 means the
        // column has no ground.
        if (y < 1) return "below ground";
        if (needsWall) {
            // hinter dem Schild muss eine volle, unmarkierte Wand stehen
            int kx = x - DA[frontDir], kz = z - DD[frontDir];
            // The wall must lie on the plot; a sign off the plot at the verge still needs its wall
            // cell on the plot.
            if (!B.in(kx, kz)) return "no wall";
            // A tagged wall cell is refused even when it is a full block.
            if (B.tagAt(kx, y, kz) != 0) return "wall tagged";
            if (!fullWall(B.get(kx, y, kz))) return "no full wall";
        }
        V5Decor D = B.decor(); V6Decor.Frame fr = B.frame();
        // Cell on the plot: it must be free, untagged and not flagged by near.
        if (B.in(x, z)) {
            if (!B.free(x, y, z) || B.tagAt(x, y, z) != 0 || B.near(x, y, z))
                return "cell taken";
            // Zelle ohne Boden, die im Rahmen belegt ist oder am Tor liegt
            if (B.get(x, 0, z) == null && !B.used(x, z)
                    && (!fr.free(x, z) || D.nearGate(fr.x(x, z), fr.z(x, z))))
                return "column";
            // Wall-backed signs also need air directly in front, so nothing covers their face;
            // this applies only when that cell is on the plot.
            if (needsWall) {
                int fx = x + DA[frontDir], fz = z + DD[frontDir];
                if (B.in(fx, fz) && !airish(B.get(fx, y, fz))) return "face blocked";
            }
            // oberste Reihe: kein Dach ueber einem offenen Luftraum
            if (top && y >= 2 && airish(B.get(x, y + 1, z))
                    && airish(B.get(x, y + 2, z))) {
                // A top-row cell with two free cells above it is refused when anything sits three
                // to nine above it, so a sign never hangs under an overhang with a gap in between.
                for (int yy = y + 3; yy <= y + 9; yy++)
                    if (!airish(B.get(x, yy, z))) return "roofed";
            }
            // Null means the cell may take a sign.
            return null;
        }
        // direkt vor dem Grundstueck am Strassenrand
        if (needsWall && z == -1 && x >= 0 && x < B.A) {
            int fx = fr.x(x, z), fz = fr.z(x, z);
            if (!D.inside(fx, fz) || D.nearGate(fx, fz)) return "verge gate";
            if (!D.open(fx, fz)) return "verge taken";
            // Refused when an earlier outside placement already took this verge cell at this
            // height.
            if (B.outsideTaken(x, y, z)) return "verge hung";
            return null;
        }
        // Any other off-plot cell is refused.
        return "outside";
    }

    /** Ein Raster in einem Stueck setzen, alles oder gar nichts: in Spalten
     *  entlang columnDir(dir), out Reihen nach oben. */
    static boolean place(V6Bauten B, int x0, int y0, int z0, int dir,
            int in, int out, boolean needsWall, IntFunction<BlockState> state) {
        // Columns advance along columnDir(dir) and rows go up from y0.
        int dr = columnDir(dir);
        // erst alles pruefen, dann setzen
        for (int c = 0; c < in; c++)
            for (int r = 0; r < out; r++) {
                // Cell of column c; every row of that column shares the same x and z.
                int x = x0 + c * DA[dr], z = z0 + c * DD[dr];
                // ohne Wand muss die untere Reihe auf Boden im Grundstueck stehen
                if (!needsWall && r == 0 && !B.in(x, z)) return no("outside plot");
                if (!needsWall && r == 0 && B.get(x, 0, z) == null) return no("no ground");
                // Only the last row is checked as the top row for the overhang rule.
                String why = refuse(B, x, y0 + r, z, dir, needsWall, r == out - 1);
                // A single refused cell aborts the sign before anything is written.
                if (why != null) return no(why);
            }
        // Collects the cells that lie off the plot; they go out in one batch after the in-plot
        // cells are set.
        List<V6Bauten.Out> hang = null;
        for (int c = 0; c < in; c++)
            for (int r = 0; r < out; r++) {
                int x = x0 + c * DA[dr], z = z0 + c * DD[dr];
                // Part numbers run row by row: in 6, r 1, c 2 gives part 8.
                BlockState st = state.apply(r * in + c);
                if (st == null) return no("no state");
                // Cells on the plot go straight into the grid; the others are buffered for
                // B.outside.
                if (B.in(x, z)) B.set(x, y0 + r, z, st);
                else (hang == null ? (hang = new ArrayList<>()) : hang)
                    .add(new V6Bauten.Out(x, z, y0 + r, st));
            }
        if (hang != null) B.outside(hang);
        return true;
    }

    /** Reihen-Schild: state(part) je Spalte. */
    static boolean fascia(V6Bauten B, String what, int x, int y, int z, int dir,
            int width, int wear) {
        // One row, so the part number is just the column index; all columns share facing and wear.
        boolean ok = place(B, x, y, z, dir, width, 1, true, p ->
            sign(what, "facing", B.dir(dir),
                "part", String.valueOf(p), "wear", String.valueOf(wear)));
        // Counts under the full sign id, for example shop_sign_kiosk.
        if (ok) count(what);
        return ok;
    }

    /** Nasenschild: ein Block je Zeichen. */
    static boolean nose(V6Bauten B, String what, int x, int y, int z, int dir, int wear) {
        // A single wall-backed cell with no part property.
        boolean ok = place(B, x, y, z, dir, 1, 1, true, p ->
            sign("nose_sign_" + what, "facing", B.dir(dir), "wear", String.valueOf(wear)));
        // All projecting signs are counted under one shared label.
        if (ok) count("nose_sign");
        return ok;
    }

    /**
     * Neon strip of in columns on one row, wall-backed, with the lit flag passed through as a
     * property; counted per neon kind.
     */
    static boolean neon(V6Bauten B, String what, int in, int x, int y, int z, int dir,
            boolean lit) {
        boolean ok = place(B, x, y, z, dir, in, 1, true, p ->
            sign("neon_sign_" + what, "facing", B.dir(dir),
                "part", String.valueOf(p), "lit", lit ? "true" : "false"));
        if (ok) count("neon_sign_" + what);
        return ok;
    }

    /** Schilder an den Haeusern einer Reihe: Laeden, Bueros, Praxen, Handwerker
     *  und Wandreklame an Brandwaenden. */
    static void houses(V6Bauten B, V6Haus.Style style, List<V6Haus.House> hs) {
        // Nothing happens for an empty row or when the sign blocks are missing.
        if (hs.isEmpty() || !installed()) return;
        long t0 = System.nanoTime();
        Town town = town(B.decor());
        for (V6Haus.House h : hs) {
            // Back houses never get signs.
            if (h.back) continue;
            if (h.shop) { shop(B, town, style, h); continue; }
            // An office house that loses this 55 percent draw gets no sign at all, because the
            // following branches require !h.office.
            if (h.office && B.chance(0.55, h.k, 7101L)) { office(B, town, h); continue; }
            // Non-office ARZT houses get a practice sign; HANDWERKER houses may get a key or
            // wrench beside the door.
            if (!h.office && h.tale == V6Haus.Story.ARZT) practice(B, h);
            // Handwerker: ein Dienstzeichen neben der Tuer
            else if (!h.office && h.tale == V6Haus.Story.HANDWERKER
                    && B.chance(0.6, h.k, 7102L))
                nasenSignAn(B, h, B.chance(0.5, h.k, 7103L) ? "key" : "wrench");
        }
        // Wall ads run after the per-house pass over the same row.
        partyWalls(B, town, hs);
        // Adds this row's elapsed time to the shared total.
        NANOS.addAndGet(System.nanoTime() - t0);
    }

    /** Wandreklame an einer Brandwand, die das Nachbarhaus um mindestens 6
     *  ueberragt; stadtweit hoechstens 4. */
    private static void partyWalls(V6Bauten B, Town town, List<V6Haus.House> hs) {
        // Skips the whole pass when the wall-ad sign state is missing.
        if (sign("billboard_wall", "facing", "north", "part", "0", "motif", "0", "wear", "0") == null)
            return;
        // Looks at each neighbouring pair in list order.
        for (int k = 0; k + 1 < hs.size(); k++) {
            V6Haus.House hl = hs.get(k), hr = hs.get(k + 1);
            // Both houses must be front row houses that touch, with the right one starting in the
            // column right after the left one ends.
            if (!hl.row || !hr.row || hl.back || hr.back || hr.a0 != hl.a1 + 1) continue;
            int x, dir;
            V6Haus.House src;
            // The house at least 6 higher supplies the wall; the ad faces toward the lower
            // neighbour, from the taller house's edge column.
            if (hl.yTop() >= hr.yTop() + 6) { src = hl; x = hl.a1; dir = RIGHT; }
            else if (hr.yTop() >= hl.yTop() + 6) { src = hr; x = hr.a0; dir = LEFT; }
            else continue;
            V6Haus.House other = (src == hl) ? hr : hl;
            // Quick cap check before spending draws; it is checked again when the slot is
            // reserved.
            synchronized (town) { if (town.wallBillboards >= 4) return; }
            if (!B.chance(0.4, src.k, 7120L)) continue;
            // Column one step toward the lower house, in front of the party wall.
            int xL = x + DA[dir];
            // 6 breit, mittig in der gemeinsamen Tiefe beider Haeuser
            int sA = Math.max(src.d0, other.d0),
                sB = Math.min(src.d1, other.d1);
            if (sB - sA + 1 < 6) continue;
            // Centres the 6 cells in the overlap. Example: src 0..11 and other 2..9 give 2..9, 8
            // deep, so sA moves by 1 to 3 and the ad covers 3..8.
            sA += (sB - sA + 1 - 6) / 2;
            // For each of the 6 columns, the highest non-air block from height 29 down; a column
            // with nothing in it counts as 0.
            int top = 0, bot = Integer.MAX_VALUE;
            for (int z = sA; z < sA + 6; z++) {
                int t = 0;
                for (int y = 29; y >= 1; y--) {
                    BlockState s = B.get(xL, y, z);
                    if (s != null && s != V6Bauten.AIR) {
                        t = y;
                        break;
                    }
                }
                top = Math.max(top, t);
                bot = Math.min(bot, t);
            }
            // nur ueber einem ebenen Nachbardach
            if (top - bot > 1) continue;
            // Bottom row sits one above the highest roof cell, and both rows must stay at or below
            // the taller house's top.
            int y0 = top + 1;
            if (y0 + 1 > src.yTop()) continue;
            int dr = columnDir(dir);
            // Starts at whichever end lets the 6 columns, stepping by DD[dr], stay within
            // sA..sA+5.
            int zEdge = DD[dr] < 0 ? sA + 5 : sA;
            String role = B.roleName();
            // Dark motif chance: 0.18, plus 0.25 for condition 3, plus 0.15 in the desolate roles;
            // wear is drawn on its own.
            int tier = B.chance(0.18 + (src.cond == 3 ? 0.25 : 0)
                + (role.equals("RADIOACTIVE_WASTELAND") || role.equals("BURNT_FOREST")
                    ? 0.15 : 0), src.k, 7121L) ? 2 : 0;
            int motif = motif(town, B.h(src.k, 7122L), tier == 2);
            String facing = B.dir(dir);
            String mot = String.valueOf(motif);
            String wer = String.valueOf(wear(B, src.cond, src.k, 7123L));
            // Reserves the slot under the town lock, so concurrent rows cannot push the town past
            // 4.
            synchronized (town) { if (town.wallBillboards >= 4) return; town.wallBillboards++; }
            // 6 columns by 2 rows, wall-backed; parts run 0-5 on the lower row and 6-11 on the
            // upper one.
            if (place(B, xL, y0, zEdge, dir, 6, 2, true, q ->
                    sign("billboard_wall", "facing", facing, "part", String.valueOf(q),
                        "motif", mot, "wear", wer))) {
                count("billboard_wall");
            } else {
                // Gives the reserved slot back when the placement was refused.
                synchronized (town) { town.wallBillboards--; }
            }
        }
    }

    /** Kiosk bzw. Imbiss/Doener: Ladenschild an der Front und Neon an der Seite. */
    static void kiosk(V6Bauten B, boolean doener, int d0, int d1, int y, int fx) {
        // Does nothing when the sign blocks are missing.
        if (!installed()) return;
        long t0 = System.nanoTime();
        Town town = town(B.decor());
        // World position of the front's middle, used for the town's nearness checks and marks.
        int x0 = B.worldX((d0 + d1) / 2, y - 1), z0 = B.worldZ((d0 + d1) / 2, y - 1);
        // Doener stands choose between imbiss and doener; a kiosk becomes lotto only when a kiosk
        // is already near and no lotto is.
        String what = doener ? choose(town, new String[]{"imbiss", "doener"}, 5,
            B.h(7130L), x0, z0)
            : (town.near("kiosk", x0, z0) && !town.near("lotto", x0, z0) ? "lotto" : "kiosk");
        int w = WIDTH.get(what);
        // Searches the run inside the stand's edges at height 3 on row y - 1, preferring the
        // middle.
        int[] best = run(B, d0 + 1, d1 - 1, 3, y - 1, (d0 + d1) / 2);
        // The fascia needs a run at least as wide as the brand, and only a placed sign is marked.
        if (best != null && best[1] - best[0] + 1 >= w
                && fascia(B, "shop_sign_" + what, leftOn(best, w, (d0 + d1) / 2), 3, y - 1, FRONT, w, wear(B, -1, 7131L))) town.mark(what, x0, z0);
        String neon = doener ? "doener" : (B.chance(0.5, 7132L) ? "open" : "24h");
        // The doener neon is 3 wide and open or 24h signs are 2 wide.
        int en = doener ? 3 : 2;
        // The side neon starts at row y + 1 and is only tried while y + en stays below fx.
        if (y + en < fx)
            neon(B, neon, en, d0 - 1, 3, y + 1, LEFT, B.chance(0.03, 7133L));
        NANOS.addAndGet(System.nanoTime() - t0);
    }

    /** Werkstatt: Kfz-Schild ueber dem Tor, sonst oder zusaetzlich ein
     *  Schraubenschluessel. */
    static void workshop(V6Bauten B, int d0, int d1, int z, int top, int bay) {
        if (!installed()) return;
        long t0 = System.nanoTime();
        Town town = town(B.decor());
        // One wear value is shared by the kfz fascia and the wrench.
        int wear = wear(B, -1, 7140L);
        // Middle of the span from bay + 4 to d1 - 1, which is also where run searches.
        int mid = (bay + 4 + d1 - 1) / 2;
        int[] best = run(B, bay + 4, d1 - 1, 5, z - 1, mid);
        // 80 percent chance of a kfz fascia, and only when the run is at least 5 wide.
        boolean signed = B.chance(0.8, 7141L) && best != null && best[1] - best[0] + 1 >= 5
            && fascia(B, "shop_sign_kfz", leftOn(best, 5, mid), 5, z - 1, FRONT, 5, wear);
        if (signed) town.mark("kfz", B.worldX(mid, z - 1), B.worldZ(mid, z - 1));
        // A wrench appears when there is no fascia, or with a 40 percent chance in addition to it.
        if (!signed || B.chance(0.4, 7142L)) {
            // Tries d1 - 1 first, then d1 - 3, and stops at the first success.
            for (int x : new int[]{d1 - 1, d1 - 3})
                if (nose(B, "wrench", x, 3, z - 1, FRONT, wear)) break;
        }
        NANOS.addAndGet(System.nanoTime() - t0);
    }

    /** Tankstelle: Preistafel am Rand und Ladenschilder an Dach und Shop.
     *  Liefert, ob die Preistafel steht. */
    static boolean fuel(V6Bauten B, int d0, int d1, int z, int s0, int s1, int shopZ) {
        // Returns false, meaning no price sign, when the sign blocks are missing.
        if (!installed()) return false;
        long t0 = System.nanoTime();
        Town town = town(B.decor());
        int wear = wear(B, -1, 7150L);
        boolean price = false;
        // The price board is only tried when its own state exists.
        if (sign("fuel_price_sign", "facing", "north", "part", "0", "wear", "0") != null) {
            int dir = B.chance(0.5, 7151L) ? RIGHT : LEFT;
            int dr = columnDir(dir);
            // Freestanding 2 by 3 board two columns in from the plot's far edge; since it needs no
            // wall, its bottom row must stand on ground.
            int x = B.A - 2;
            // Picks the start row so both columns, stepping by DD[dr], land on rows 0 and 1.
            int zEdge = DD[dr] < 0 ? 1 : 0;
            String facing = B.dir(dir);
            String wr = String.valueOf(wear);
            price = place(B, x, 1, zEdge, dir, 2, 3, false, p ->
                sign("fuel_price_sign", "facing", facing, "part", String.valueOf(p), "wear", wr));
            if (price) count("fuel_price_sign");
        }
        boolean signed = false;
        // Canopy fascia at height 5 on row z - 1, with the run centred on the canopy's middle.
        int[] best = run(B, d0, d1, 5, z - 1, (d0 + d1) / 2);
        if (best != null && best[1] - best[0] + 1 >= 5)
            signed = fascia(B, "shop_sign_tankstelle", leftOn(best, 5, (d0 + d1) / 2), 5, z - 1, FRONT, 5, wear);
        // A negative s0 means there is no shop building; otherwise its front gets a fascia at
        // height 3.
        if (s0 >= 0) {
            int[] best2 = run(B, s0 + 1, s1 - 1, 3, shopZ - 1, (s0 + s1) / 2);
            if (best2 != null && best2[1] - best2[0] + 1 >= 5)
                signed |= fascia(B, "shop_sign_tankstelle", leftOn(best2, 5, (s0 + s1) / 2), 3, shopZ - 1, FRONT, 5, wear);
        }
        if (signed) town.mark("tankstelle", B.worldX(d0, z), B.worldZ(d0, z));
        NANOS.addAndGet(System.nanoTime() - t0);
        // Only the price board's result is returned.
        return price;
    }

    /** Biergarten: Neon "bar" moeglichst mittig an der Rueckseite. */
    static void beerGarden(V6Bauten B) {
        if (!installed()) return;
        long t0 = System.nanoTime();
        // Example: A 12 gives s0 2 and s1 8, so frontLeft puts the 2-wide neon's high end at 5.
        int s0 = 2, s1 = Math.min(B.A - 2, 9) - 1;
        boolean lit = B.chance(0.08, 7160L);
        int start = frontLeft(s0, s1, 2);
        // Tries the centre first, then moves outward one column at a time on alternating sides.
        for (int o : new int[]{0, -1, 1, -2, 2, -3, 3}) {
            int x = start + o;
            // The check treats the neon as covering x - 1 and x, so both columns must lie in
            // s0..s1; it sits at height 1 on row D - 4, lit with an 8 percent chance.
            if (x <= s1 && x - 1 >= s0 && neon(B, "bar", 2, x, 1, B.D - 4, FRONT, lit)) break;
        }
        NANOS.addAndGet(System.nanoTime() - t0);
    }

    /**
     * Signs one shop house: picks a brand from the style's pool that fits the longest free front
     * run, places a fascia or a projecting sign, marks the brand and counts the result.
     */
    private static void shop(V6Bauten B, Town town, V6Haus.Style style, V6Haus.House h) {
        count("house:shop");
        // y is the storey height and fx the row just in front of the house, which serves as the z
        // row for the signs.
        int y = h.story, fx = h.d0 - 1;
        int x0 = B.worldX(h.doorA, fx), z0 = B.worldZ(h.doorA, fx);
        String[] pool = style == V6Haus.Style.ALTBAU ? ALTBAU_SHOPS
            : style == V6Haus.Style.STADT ? STADT_SHOPS : WOHN_SHOPS;
        // Only ALTBAU houses use projecting signs.
        boolean nose = style == V6Haus.Style.ALTBAU;
        // laengste freie Spur der Front
        int[] best = run(B, h.ia0, h.ia1, y, fx, h.doorA);
        // sw is 0 when no front cell is free.
        int sw = best == null ? 0 : best[1] - best[0] + 1;
        // A fascia needs at least 3 free columns, and the chosen brand may be up to min(5, sw)
        // wide; sw 4 rules out the 5-wide brands.
        String what = sw >= 3
            ? choose(town, pool, Math.min(5, sw), B.h(h.k, 7104L), x0, z0) : null;
        // Altbau ohne passende Spur: eine Marke mit Nasenschild
        if (what == null && nose) what = choose(town, Arrays.stream(pool)
            .filter(NOSE_FOR::containsKey).toArray(String[]::new), 99, B.h(h.k, 7104L), x0, z0);
        // Unsigned: with no run, the label carries the refusal at the door cell; with a run too
        // short for any brand, it reads narrow.
        if (what == null) {
            count("house:shop:unsigned:" + (best == null
                ? "band " + refuse(B, h.doorA, y, fx, FRONT, true, true)
                : "narrow"));
            return;
        }
        // One wear draw covers both the fascia and the projecting sign.
        int wear = wear(B, h.cond, h.k, 7105L);
        // Nase statt Ladenband, wenn die Spur zu kurz ist (oder per Zufall),
        // sonst manchmal zusaetzlich
        String[] names = NOSE_FOR.get(what);
        // A brand wider than the run, which only the nose fallback can return, must use a
        // projecting sign; otherwise one is used in place of the fascia 15 percent of the time.
        boolean noseBand = nose && names != null
            && (sw < WIDTH.get(what) || B.chance(0.15, h.k, 7106L));
        // In 45 percent of the remaining Altbau cases a projecting sign is added beside the
        // fascia.
        boolean noseSec = nose && names != null && !noseBand && B.chance(0.45, h.k, 7107L);
        int width = WIDTH.get(what);
        // When noseBand is false, best is non-null and at least width wide, because the brand then
        // came from the first choose or passed sw >= width.
        boolean signed = !noseBand && fascia(B, "shop_sign_" + what, leftOn(best, width, h.doorA), y, fx, FRONT, width, wear);
        boolean didSec = false;
        // A projecting sign is also tried when an Altbau fascia was refused.
        if (names != null && (noseBand || noseSec || (!signed && nose)))
            didSec = nasenSignAn(B, h, names[B.rnd(names.length, h.k, 7108L)]);
        // The brand is marked when either sign stands.
        if (signed || didSec) town.mark(what, x0, z0);
        // The failure label uses the last reason no() recorded on this thread.
        count(signed || didSec ? "house:shop:signed" : "house:shop:unsigned:"
            + WHY.get());
        // Hotel und Kino: Neon ein Geschoss hoeher
        if (signed && (what.equals("hotel") || what.equals("kino"))) {
            // Hotel neon is 3 wide, kino neon 2, centred over the door on the next storey.
            int n = what.equals("hotel") ? 3 : 2;
            int[] best2 = run(B, h.ia0, h.ia1, y + 1, fx, h.doorA);
            if (best2 != null && best2[1] - best2[0] + 1 >= n)
                neon(B, what, n, leftOn(best2, n, h.doorA), y + 1, fx, FRONT,
                    B.chance(0.04, h.k, 7109L));
        }
    }

    /**
     * Office sign: tries the expected storey and then the one above, below the house top, and
     * stops at the first fascia placed.
     */
    private static void office(V6Bauten B, Town town, V6Haus.House h) {
        int fx = h.d0 - 1;
        int x0 = B.worldX(h.doorA, fx), z0 = B.worldZ(h.doorA, fx);
        // ARZT houses draw from PRACTICES; all others draw from OFFICES.
        String[] pool = h.tale == V6Haus.Story.ARZT ? PRACTICES : OFFICES;
        // erwartetes Stockwerk, sonst eines hoeher
        for (int y = h.story; y <= h.story + 1 && y < h.yTop(); y++) {
            // nur eine Spur, die ueber der Tuer liegt
            int[] best = run(B, h.ia0, h.ia1, y, fx, h.doorA);
            // The run must contain the door column and be at least 3 wide.
            if (best == null || dist(best[0],best[1],h.doorA) > 0 || best[1] - best[0] + 1 < 3) continue;
            String what = choose(town, pool, Math.min(5, best[1] - best[0] + 1),
                B.h(h.k, 7110L), x0, z0);
            // No brand fits this run; the next storey is tried.
            if (what == null) continue;
            int wear = wear(B, h.cond, h.k, 7111L);
            int w = WIDTH.get(what);
            // Success marks the brand and ends the search; a refused fascia moves on to the next
            // storey.
            if (fascia(B, "shop_sign_" + what, leftOn(best, w, h.doorA), y, fx, FRONT, w, wear)) {
                town.mark(what, x0, z0);
                return;
            }
        }
    }

    /** Praxis: zur Haelfte ein Schild, sonst der Zahn neben der Tuer. */
    private static void practice(V6Bauten B, V6Haus.House h) {
        // With a 50 percent chance, tries a 3-wide fascia starting at doorA + 1 on the storey or
        // the one above; when none is placed, the tooth sign follows.
        if (B.chance(0.5, h.k, 7112L)) {
            for (int y = h.story; y <= h.story + 1 && y < h.yTop(); y++)
                if (fascia(B, "shop_sign_arztpraxis", h.doorA + 1, y, h.d0 - 1, FRONT, 3, wear(B, h.cond, h.k, 7113L))) return;
        }
        nasenSignAn(B, h, "tooth");
    }

    /** Nasenschild neben der Tuer: erst 2, dann 3 Bloecke daneben, beide Seiten. */
    private static boolean nasenSignAn(V6Bauten B, V6Haus.House h, String what) {
        int wear = wear(B, h.cond, h.k, 7114L);
        // Height is one storey above the door on houses with two or more floors, else 3.
        int y = h.floors >= 2 ? h.story + 1 : 3;
        // The side is random; example: off -2 gives the order -2, 2, -3, 3.
        int off = B.chance(0.5, h.k, 7115L) ? 2 : -2;
        for (int o : new int[]{off, -off, 3 * Integer.signum(off), -3 * Integer.signum(off)}) {
            int x = h.doorA + o;
            // Offsets outside the interior range ia0..ia1 are skipped.
            if (x < h.ia0 || x > h.ia1) continue;
            if (nose(B, what, x, y, h.d0 - 1, FRONT, wear)) return true;
        }
        return false;
    }

    /** Haltestellenpfosten. */
    private static boolean isPost(BlockState s) {
        // A bus-stop post is recognised only by that exact block id.
        return s != null && V5Decor.idOf(s).equals("minecraft:deepslate_brick_wall");
    }
    /** Zelle frei und nicht im Randstreifen. */
    private static boolean freeCell(V5Decor decor, int x, int z) {
        // A cell counts as free when it is open and not in the edge strip.
        return decor.open(x, z) && !decor.nearEdge(x, z);
    }

    /** Steht ein fremdes Moebel direkt neben der Zelle oder reicht es bis dahin? */
    private static boolean propNear(V5Decor decor, int x, int z) {
        // Checks the 5 by 5 square around the cell, without the cell itself.
        for (int dz = -2; dz <= 2; dz++) for (int dx = -2; dx <= 2; dx++) {
            if (dx == 0 && dz == 0) continue;
            if (!decor.inside(x + dx, z + dz)) continue;
            // Decor columns are keyed x + z * w.
            List<BlockState> col = decor.columns.get((x + dx) + (z + dz) * decor.w);
            if (col == null) continue;
            // ck is the Chebyshev distance to the neighbour.
            int ck = Math.max(Math.abs(dx), Math.abs(dz));
            for (BlockState s : col) {
                // Empty ids and vanilla or own-namespace blocks are ignored; only other models
                // count as furniture.
                String id = s == null ? "" : V5Decor.idOf(s);
                if (id.isEmpty() || id.startsWith("minecraft:") || id.startsWith("b7_cities:")) continue;
                // direkt anliegende Moebel (Manhattan 1) oder Eigen-Reichweite
                if (Math.abs(dx) + Math.abs(dz) == 1 || ck <= reach(id)) return true;
            }
        }
        return false;
    }

    /** Reichweite eines Moebels in Bloecken aus seiner Modell-Box. */
    private static int reach(String modelId) {
        // Reads the model box; b[0] and b[1] are used as low bounds and b[2] and b[3] as high
        // bounds, in 16 units per block.
        double[] b = V6Bauten.box(modelId);
        // Ueberstand ueber den Block hinaus
        double ex = Math.max(Math.max(-b[0], -b[1]), Math.max(b[2] - 16.0, b[3] - 16.0));
        // Up to 3 units of overhang count as 0. Example: box [-10, 0, 16, 20] gives an overhang of
        // 10, so ceil(7 / 16) = 1, and a reach of 0 leaves only directly touching furniture
        // relevant.
        return ex <= 3.0 ? 0 : (int) Math.ceil((ex - 3.0) / 16.0);
    }

    /**
     * Bus panels go first, so the billboard pass sees their columns as occupied.
     */
    static void publicSigns(V5Decor decor) {
        if (!installed()) return;
        long t0 = System.nanoTime();
        busPanels(decor);
        billboards(decor);
        NANOS.addAndGet(System.nanoTime() - t0);
    }

    /**
     * Block facing name for a plan side.
     */
    private static String sideName(V5TownPlan.Side side) {
        return switch (side) { case N -> "north"; case E -> "east"; case S -> "south"; case W -> "west"; };
    }

    /** Ein Werbeplakat je Bushaltestelle, seitlich neben den Pfosten. */
    private static void busPanels(V5Decor decor) {
        // Skips the pass when the panel state is missing.
        if (sign("bus_ad_panel", "facing", "north", "part", "0", "motif", "0", "wear", "0") == null) return;
        // Counts every filler, not just bus stops, to salt each stop's hash.
        int fillerIndex = 0;
        String roleName = decor.role == null ? "" : decor.role.name();
        boolean desolate = roleName.equals("RADIOACTIVE_WASTELAND") || roleName.equals("BURNT_FOREST");
        for (V5TownPlan.Filler f : decor.plan.fillers()) {
            fillerIndex++;
            // Only bus-stop fillers get a panel.
            if (!f.kind().equals("bushalt")) continue;
            int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            // Bounding box of the post columns: columns with at least 3 entries whose entries 0
            // and 2 are posts.
            for (int z = f.z0(); z < f.z0() + f.h(); z++)
                for (int x = f.x0(); x < f.x0() + f.w(); x++) {
                    if (!decor.inside(x, z)) continue;
                    List<BlockState> col = decor.columns.get(x + z * decor.w);
                    if (col == null || col.size() < 3 || !isPost(col.get(0)) || !isPost(col.get(2))) continue;
                    minX = Math.min(minX, x); minZ = Math.min(minZ, z);
                    maxX = Math.max(maxX, x); maxZ = Math.max(maxZ, z);
                }
            // No post found, so this stop gets no panel.
            if (minX > maxX) continue;
            boolean vertical = f.facing().dz != 0;
            // Number of steps along the posts; 0 when all posts share one row.
            int span = vertical ? maxZ - minZ : maxX - minX;
            long fh = decor.hash(decor.originX + f.x0(), decor.originZ + f.z0(), 7170 + fillerIndex);
            boolean rightFirst = decor.pick(fh >>> 16, 2) == 0;
            // Kandidaten: je Stufe entlang der Pfosten beide Seiten
            List<int[]> order = new ArrayList<>();
            // For each step along the posts, starting from the facing end, adds the cells just
            // beyond the box on both sides. Example: facing S with minZ 4, minX 2 and maxX 3 gives
            // (1, 4) and (4, 4) first.
            for (int t = 0; t <= span; t++) {
                int p = vertical
                    ? (f.facing() == V5TownPlan.Side.N ? maxZ - t : minZ + t)
                    : (f.facing() == V5TownPlan.Side.W ? maxX - t : minX + t);
                int[] a = vertical ? new int[]{minX - 1, p} : new int[]{p, minZ - 1};
                int[] c = vertical ? new int[]{maxX + 1, p} : new int[]{p, maxZ + 1};
                order.add(rightFirst ? a : c);
                order.add(rightFirst ? c : a);
            }
            // Motif from the stop's hash alone; the town's motif counts are not used.
            int motif = decor.pick(fh, 6);
            // Same draw for both tests: below 25 (45 in desolate roles) gives 2, below 80 gives 1,
            // otherwise 0; a draw of 30 gives 1.
            int wearTier = decor.pick(fh >>> 8, 100) < (desolate ? 45 : 25) ? 2 : decor.pick(fh >>> 8, 100) < 80 ? 1 : 0;
            String facing = sideName(f.facing());
            String mo = String.valueOf(motif), we = String.valueOf(wearTier);
            AXE:
            for (int[] c : order) {
                // The candidate must lie inside the filler.
                if (c[0] < f.x0() || c[1] < f.z0() || c[0] >= f.x0() + f.w() || c[1] >= f.z0() + f.h()) continue;
                if (!freeCell(decor, c[0], c[1])) continue;
                if (propNear(decor, c[0], c[1])) continue;
                BlockState p0 = sign("bus_ad_panel", "facing", facing, "part", "0", "motif", mo, "wear", we);
                BlockState p1 = sign("bus_ad_panel", "facing", facing, "part", "1", "motif", mo, "wear", we);
                if (p0 == null || p1 == null) break AXE;
                // Replaces the cell's column with a two-block panel, part 0 below part 1.
                decor.columns.put(c[0] + c[1] * decor.w, Arrays.asList(p0, p1));
                count("bus_ad_panel");
                // Stops after the first panel placed at this stop.
                break AXE; // ein Plakat je Filler
            }
        }
    }

    /** Billboards auf Brachen und Parkplaetzen: 1-3 je Ort, rotierend ab einem
     *  Hash-Versatz. */
    private static void billboards(V5Decor decor) {
        // Skips the pass when the billboard state is missing.
        if (sign("billboard", "facing", "north", "part", "0", "motif", "0", "wear", "0") == null) return;
        Town town = town(decor);
        // Only waste ground and parking fillers are candidates.
        List<V5TownPlan.Filler> spots = new ArrayList<>();
        for (V5TownPlan.Filler f : decor.plan.fillers()) {
            if (!f.kind().equals("brache") && !f.kind().equals("parkplatz")) continue;
            spots.add(f);
        }
        if (spots.isEmpty()) return;
        long h = decor.hash(decor.originX, decor.originZ, 7180L);
        // want is 1 plus a pick over 3; the loop stops once that many billboards stand or every
        // spot was tried.
        int want = 1 + decor.pick(h, 3);
        // Spots are tried in rotation from a hash-chosen start, each one at most once.
        int n = spots.size(), start = decor.pick(h >>> 8, n);
        String roleName = decor.role == null ? "" : decor.role.name();
        boolean desolate = roleName.equals("RADIOACTIVE_WASTELAND") || roleName.equals("BURNT_FOREST");
        int took = 0;
        for (int k = 0; k < n && took < want; k++) {
            V5TownPlan.Filler f = spots.get((start + k) % n);
            if (stand(decor, town, f, decor.hash(decor.originX + f.x0(), decor.originZ + f.z0(), 7181L),
                    desolate)) took++;
        }
    }

    /** Ein Billboard (6 breit, 3 hoch) quer zur Blickseite des Fillers, 2-6
     *  Bloecke hinter der Kante, mit freier Zelle davor und dahinter. */
    private static boolean stand(V5Decor decor, Town town, V5TownPlan.Filler f, long salt, boolean desolate) {
        // Columns of the board run across the facing, along (dz, -dx).
        int dx = f.facing().dx, dz = f.facing().dz;
        int ax = dz, az = -dx; // Laufrichtung entlang der Tafel
        String facing = sideName(f.facing());
        // len runs along the facing edge and depth into the filler.
        int len = dz != 0 ? f.w() : f.h();
        int depth = dz != 0 ? f.h() : f.w();
        // A 6-wide board has len - 5 start positions, at least 1; len 10 gives 5.
        int slots = Math.max(1, len - 5);
        int start = decor.pick(salt, slots);
        // Tries 2 to 6 rows back from the edge and never closer than 2 to the far side; a depth
        // below 4 gives no tries and false.
        for (int back = 2; back <= Math.min(6, depth - 2); back++) {
            for (int o = 0; o < slots; o++) {
                int t = (o + start) % slots;
                int ex, ez;
                // Edge cell for the slot, counted from the corner that matches the facing side.
                switch (f.facing()) {
                    case N -> { ex = f.x0() + f.w() - 1 - t; ez = f.z0(); }
                    case S -> { ex = f.x0() + t; ez = f.z0() + f.h() - 1; }
                    case W -> { ex = f.x0(); ez = f.z0() + t; }
                    default -> { ex = f.x0() + f.w() - 1; ez = f.z0() + f.h() - 1 - t; }
                }
                // Steps back into the filler, against the facing.
                int bx = ex - dx * back, bz = ez - dz * back;
                boolean ok = true;
                // Each of the 6 cells must lie inside the filler and be free, with no column
                // directly in front of it or behind it and no furniture nearby.
                for (int c = 0; c < 6 && ok; c++) {
                    int cx = bx + c * ax, cz = bz + c * az;
                    if (cx < f.x0() || cz < f.z0() || cx >= f.x0() + f.w()
                            || cz >= f.z0() + f.h() || !freeCell(decor, cx, cz)) ok = false;
                    int fx = cx + dx, fz = cz + dz, rx = cx - dx, rz = cz - dz;
                    if (ok && decor.inside(fx, fz) && decor.columns.containsKey(fx + fz * decor.w)) ok = false;
                    if (ok && (propNear(decor, cx, cz)
                            || decor.inside(rx, rz) && decor.columns.containsKey(rx + rz * decor.w))) ok = false;
                }
                if (!ok) continue;
                // Dark motif chance is 20 percent, 45 in desolate roles; the choice goes through
                // the town's motif counts.
                int motif = motif(town, salt >>> 24, decor.pick(salt >>> 20, 100) < (desolate ? 45 : 20));
                // Wear below 25 (50 in desolate roles) gives 2; otherwise a second draw below 70
                // gives 1, else 0.
                int wear = decor.pick(salt >>> 32, 100) < (desolate ? 50 : 25) ? 2 : decor.pick(salt >>> 40, 100) < 70 ? 1 : 0;
                String motifS = String.valueOf(motif), wearS = String.valueOf(wear);
                for (int c = 0; c < 6; c++) {
                    int cx = bx + c * ax, cz = bz + c * az;
                    // Three-block columns; part r * 6 + c, so c 2 on row 1 is part 8.
                    BlockState[] rows = new BlockState[3];
                    for (int r = 0; r < 3; r++)
                        rows[r] = sign("billboard", "facing", facing, "part", String.valueOf(r * 6 + c),
                            "motif", motifS, "wear", wearS);
                    // Overwrites each of the six cells' column entries.
                    decor.columns.put(cx + cz * decor.w, Arrays.asList(rows));
                }
                count("billboard");
                return true;
            }
        }
        // No slot at any depth passed the checks.
        return false;
    }
}
