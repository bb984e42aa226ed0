/*
 * Fills the town's leftover open ground with small filler pieces after lots and earlier fillers
 * exist. fill builds a free-cell mask from the town and raster layers and blocks margins around
 * lots, existing fillers and gate ends. It then repeatedly takes the biggest free rectangle from
 * Largest, trims it, picks the side closest to a street, draws a kind through kind (which consults
 * fits and limit) and shrinks the piece with cap. Each piece is appended to the caller's fillers
 * list and cleared from the shared mask with a 2-cell margin. The loop runs until no 16 by 16
 * rectangle remains or 900 rounds pass.
 */
package com.ixnovik.cities.city.v6;

import com.ixnovik.cities.city.v5.V5Geometry;
import com.ixnovik.cities.city.v5.V5Raster;
import com.ixnovik.cities.city.v5.V5Sewer;
import com.ixnovik.cities.city.v5.V5TownPlan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Fuellt die uebrigen freien Flaechen des Orts mit Fuellstuecken: Gaerten,
 *  Hinterhoefe, Baustellen, kleine Einrichtungen. Die Art haengt vom Viertel
 *  und davon ab, ob das Stueck an der Strasse liegt. */
final class V6Fill {
    private V6Fill() {}

    /**
     * Mutates fillers by appending each new piece; lots and fillers already in the list are
     * treated as blocked.
     */
    static void fill(V6Town town, V5Raster raster,
                     List<V5TownPlan.Lot> lots, List<V5TownPlan.Filler> fillers) {
        int W = town.W, H = town.H;
        // A cell is usable only on ground, off every path or surface layer, not taken, and with
        // clearance of at least 3.
        boolean[] free = new boolean[W * H];
        for (int i = 0; i < free.length; i++)
            free[i] = town.ground[i] && !raster.road[i] && !raster.walk[i]
                && !raster.plaza[i] && !raster.island[i] && !raster.gravel[i]
                && !town.taken[i] && town.clearance[i] >= 3.0;
        // Belegte Flaechen (Parzellen und Fuellstuecke) fuer die Zufahrtspruefung.
        boolean[] occupied = new boolean[W * H];
        for (V5TownPlan.Lot l : lots) {
            // free is cleared with a 2-cell border so fillers keep a gap from lots; occupied marks
            // only the lot itself, for the access test in driveOk.
            V6Fill.clear(free, W, H, l.x0() - 2, l.z0() - 2, l.w() + 4, l.h() + 4);
            V6Fill.mark(occupied, W, H, l.x0(), l.z0(), l.w(), l.h());
        }
        for (V5TownPlan.Filler f : fillers) V6Fill.mark(occupied, W, H, f.x0(), f.z0(), f.w(), f.h());

        for (V5TownPlan.Filler f : fillers)
            V6Fill.clear(free, W, H, f.x0() - 2, f.z0() - 2, f.w() + 4, f.h() + 4);
        // Blocks a 51 by 51 square centered on each gate end, from -25 to +25 around the floored
        // point.
        for (V5Geometry.P g : V5Sewer.gateEnds(town.streets, raster))
            V6Fill.clear(free, W, H, (int) Math.floor(g.x()) - 25, (int) Math.floor(g.z()) - 25, 51, 51);

        HashMap<String, Integer> used = new HashMap<>();
        // Must be built after all clears above, because its constructor computes the column runs
        // once; later changes go through Largest.clear.
        Largest l = new Largest(free, W, H, 16);
        // Each round either places a piece or breaks when best finds no rectangle of at least 16
        // by 16, so 900 caps the piece count.
        for (int guard = 0; guard < 900; guard++) {
            int[] f = l.best();
            if (f == null) break;
            int fx = f[0], fz = f[1], fw = f[2], fh = f[3];
            // Center index is clamped to the last cell; this district only chooses the size cap,
            // where district 7 allows 96 wide instead of 64.
            byte dNear = town.district[Math.min(W * H - 1, fx + fw / 2 + (fz + fh / 2) * W)];
            // Flaeche mittig auf die Hoechstmasse kappen und auf 16er-Raster runden.
            int capW = dNear == 7 ? 96 : 64, capH = dNear == 7 ? 64 : 64;
            // Example: fw 90 with cap 64 gives fx += 13 and fw 64, keeping the piece centered.
            if (fw > capW) { fx += (fw - capW) / 2; fw = capW; }
            if (fh > capH) { fz += (fh - capH) / 2; fh = capH; }
            // Rounds each side down to a multiple of 16 and recenters. For example, fh 40 gives rh
            // 32 and fz0 = fz + 4.
            int rw = Math.max(16, fw / 16 * 16), rh = Math.max(16, fh / 16 * 16);
            int fx0 = fx + (fw - rw) / 2, fz0 = fz + (fh - rh) / 2;
            int fxC = fx0, fzC = fz0, fwC = rw, fhC = rh;
            int midX = fxC + fwC / 2, midZ = fzC + fhC / 2;
            // The district is sampled again at the center of the rounded piece; this value drives
            // kind and the parking replacement.
            byte dF = town.district[Math.min(W * H - 1, midX + midZ * W)];
            int bestGap = 99;
            V5TownPlan.Side side = V5TownPlan.Side.N;
            // Every side is tested, and strict < keeps the earliest side on ties. If no gap is
            // under 99, the side stays N.
            for (V5TownPlan.Side s : V5TownPlan.Side.values()) {
                int gap = V6Check.frontGap(raster, W, H, fxC, fzC, fwC, fhC, s);
                if (gap < bestGap) { bestGap = gap; side = s; }
            }
            // The threshold 5 matches the g <= 5 test used when sliding a capped piece.
            boolean onStreet = bestGap <= 5;
            // Breite entlang der Front, Tiefe senkrecht dazu.
            boolean alongX = side.dz != 0;
            // For a north or south front, width along the front is fwC and depth is fhC; otherwise
            // the two swap.
            String pick = V6Fill.kind(town, dF, alongX ? fwC : fhC, alongX ? fhC : fwC, onStreet, used);
            int[] cap = V6Fill.cap(pick);
            if (cap != null) {
                // Stueck auf die Kappe verkleinern und an die Frontseite schieben.
                int caprd = alongX ? fwC : fhC, capdp = alongX ? fhC : fwC;
                // Example: stadthaus (cap 64 by 32) on a 64 by 64 piece facing S gives capw 64 and
                // caph 32, and capz moves down 32 so the piece sits against the south edge.
                int capw = Math.min(caprd, cap[0]), caph = Math.min(capdp, cap[1]);
                int capx = fxC, capz = fzC;
                if (alongX && side == V5TownPlan.Side.S) capz += fhC - caph;
                // For an east front, caph is the depth along x, so the piece is pushed to the east
                // edge. N and W fronts keep the original low edge.
                if (!alongX && side == V5TownPlan.Side.E) capx += fwC - caph;
                // Zufaellige Schiebposition unter denen mit Strassenfront, sonst die naechste zur Strasse.
                List<Integer> best = new ArrayList<>();
                int bestG = Integer.MAX_VALUE, bestOff = 0;
                // Offsets step by 16 along the front. Because capw <= caprd, offset 0 is always
                // tested. Example: caprd 64 and capw 32 test 0, 16 and 32.
                for (int o = 0; o + capw <= caprd; o += 16) {
                    int gx = alongX ? capx + o : capx, gz = alongX ? capz : capz + o;
                    int gw = alongX ? capw : caph, gh = alongX ? caph : capw;
                    int g = V6Check.frontGap(raster, W, H, gx, gz, gw, gh, side);
                    // Off-street pieces accept every offset, so their position is random.
                    // On-street pieces accept only offsets whose own gap is at most 5.
                    if (!onStreet || g <= 5) best.add(o);
                    if (g < bestG) { bestG = g; bestOff = o; }
                }
                // If no offset reaches the street, the one with the smallest gap is used, the
                // earliest one on ties.
                int off = best.isEmpty() ? bestOff : best.get(town.rng.nextInt(best.size()));
                // Maps front and depth sizes back to x and z; with a west or east front, capw
                // becomes the height.
                if (alongX) { fxC = capx + off; fzC = capz; fwC = capw; fhC = caph; }
                else { fxC = capx; fzC = capz + off; fhC = capw; fwC = caph; }
            }
            // Parkplatz ohne Zufahrt zur Strasse wird durch eine andere Anlage ersetzt.
            if (pick.equals("parkplatz") && !V6Fill.driveOk(raster, occupied, W, H, fxC, fzC, fwC, fhC, side))
                pick = dF == 6 ? "containerlager" : dF == 7 ? "wiese" : V6Fill.fallback(dF, town);
            // The per-kind counts in used feed limit and the construction-site bonus in kind on
            // later rounds.
            fillers.add(new V5TownPlan.Filler(pick, fxC, fzC, fwC, fhC, side));
            used.merge(pick, 1, Integer::sum);
            // The 2-cell margin keeps later pieces apart. occupied records the piece itself so
            // later driveOk checks treat it as blocking.
            l.clear(fxC - 2, fzC - 2, fwC + 4, fhC + 4);
            V6Fill.mark(occupied, W, H, fxC, fzC, fwC, fhC);
        }
    }

    /**
     * Clips the rectangle to the grid: parts outside are skipped, and a zero or negative size
     * marks nothing.
     */
    static void mark(boolean[] occ, int W, int H, int x0, int z0, int w, int h) {
        for (int z = Math.max(0, z0); z < Math.min(H, z0 + h); z++)
        for (int x = Math.max(0, x0); x < Math.min(W, x0 + w); x++) occ[x + z * W] = true;
    }

    /** Zufahrt frei? Je 16er-Slot muss ein 4 breiter Streifen vor der Frontseite
     *  innerhalb von 6 Feldern Strasse oder Gehweg erreichen, ohne belegte Flaechen
     *  oder Plaza/Insel/Kies zu kreuzen. Ein passender Slot genuegt. */
    static boolean driveOk(V5Raster raster, boolean[] occupied, int W, int H, int x, int z, int w, int h, V5TownPlan.Side side) {
        boolean alongX = side.dz != 0;
        int rd0 = alongX ? x : z, rd1 = alongX ? x + w : z + h;
        // dp1 is the first row or column just outside the front edge, and the walk starts there.
        int dp1 = side == V5TownPlan.Side.N ? z - 1 : side == V5TownPlan.Side.S ? z + h
            : side == V5TownPlan.Side.W ? x - 1 : x + w;
        // The outward step is the side's own dz or dx offset.
        int step = alongX ? side.dz : side.dx;
        int nSlots = (rd1 - rd0) / 16;
        // Slots are centered along the front. Example: length 40 gives nSlots 2 and slot0 = rd0 +
        // 4, so strips sit at rd0+10..13 and rd0+26..29.
        int slot0 = rd0 + ((rd1 - rd0) - nSlots * 16) / 2;
        for (int k = 0; k < Math.max(1, nSlots); k++) {
            // The strip covers offsets 6 to 9 of each 16-wide slot. A front shorter than 16 gets a
            // single strip centered on its middle.
            int s0 = nSlots == 0 ? (rd0 + (rd1 - rd0) / 2 - 2) : slot0 + k * 16 + 6;
            boolean ok = true;
            for (int s = s0; s < s0 + 4 && ok; s++) {
                boolean reached = false;
                // Plain free cells neither succeed nor fail; the column just walks on, at most 6
                // cells outward.
                for (int d = 0; d < 6 && !reached; d++) {
                    int px = alongX ? s : dp1 + d * step, pz = alongX ? dp1 + d * step : s;
                    // Leaving the grid fails the whole strip.
                    if (px < 0 || pz < 0 || px >= W || pz >= H) { ok = false; break; }
                    int i = px + pz * W;
                    if (raster.road[i] || raster.walk[i]) reached = true;
                    else if (occupied[i] || raster.plaza[i] || raster.island[i] || raster.gravel[i]) { ok = false; break; }
                }
                // A column that walks all 6 cells without meeting road or walkway also fails its
                // slot.
                ok &= reached;
            }
            if (ok) return true;
        }
        return false;
    }

    /** Gewichtete Zufallswahl je Viertel und Strassenlage; Anlagen, die nicht
     *  passen oder ihre Hoechstzahl erreicht haben, fallen heraus. */
    static String kind(V6Town town, byte dist, int w, int h, boolean onStreet, Map<String, Integer> used) {
        // Each table is a flat list of name and weight pairs. District 7 ignores street position,
        // and any district outside 1 to 8 offers only brache.
        Object[] opts;
        switch (dist) {
            case 1 -> opts = onStreet ?
                new Object[]{"altbau", 55, "markt", 9, "parkplatz", 5, "biergarten", 6, "ruine", 5, "bauluecke", 4, "baustelle", 3, "imbiss", 4, "kiosk", 3, "garten_klein", 4, "hinterhof", 3, "grillplatz", 2}
                : new Object[]{"hinterhof", 40, "garten_klein", 12, "biergarten", 5, "ruine", 6, "laube", 6, "grillplatz", 5, "garagenhof", 8, "gedenkstaette", 3, "schuttplatz", 4, "wasserstelle", 3, "gewaechshaus", 3};
            case 2 -> opts = onStreet ?
                new Object[]{"stadthaus", 55, "parkplatz", 10, "markt", 6, "bauluecke", 6, "baustelle", 8, "ruine", 4, "kiosk", 4, "imbiss", 3, "tankstelle", 3, "checkpoint", 4, "garten_klein", 3, "notlager", 2}
                : new Object[]{"hinterhof", 40, "garten_klein", 10, "garagenhof", 14, "notlager", 7, "ruine", 7, "schuttplatz", 6, "containerlager", 4, "wasserstelle", 4, "gedenkstaette", 3};
            case 3 -> opts = onStreet ?
                new Object[]{"wohnhaus", 50, "garagen", 8, "spielplatz", 8, "parkplatz", 6, "kiosk", 4, "ruine", 5, "bauluecke", 4, "baustelle", 5, "notlager", 3, "garten_klein", 8, "tankstelle", 2, "trafo", 2}
                : new Object[]{"kleingarten", 22, "garten_klein", 10, "hinterhof", 16, "garagenhof", 10, "laube", 12, "spielplatz", 6, "grillplatz", 4, "gewaechshaus", 6, "bolzplatz", 4, "huehnerhof", 4, "schuttplatz", 3, "wagenburg", 2};
            case 4, 5 -> opts = onStreet ?
                new Object[]{"siedlungshaus", 55, "spielplatz", 8, "basketball", 5, "garagen", 5, "laube", 6, "ruine", 5, "garten_klein", 10, "trafo", 2, "kiosk", 2, "notlager", 2}
                : new Object[]{"laube", 26, "kleingarten", 20, "garten_klein", 12, "brache", 3, "ruine", 4, "grillplatz", 5, "zeltplatz", 4, "gewaechshaus", 7, "huehnerhof", 7, "bolzplatz", 4, "holzlager", 3, "wagenburg", 2};
            case 6 -> opts = onStreet ?
                new Object[]{"werkstatt", 20, "containerlager", 10, "lager", 6, "schrott", 5, "autowracks", 8, "garagen", 7, "trafo", 6, "tankstelle", 6, "parkplatz", 9, "holzlager", 5, "schuttplatz", 4, "checkpoint", 3, "notlager", 3}
                : new Object[]{"containerlager", 22, "lager", 8, "schrott", 8, "autowracks", 14, "werkstatt", 12, "holzlager", 10, "schuttplatz", 10, "garagenhof", 8, "brache", 4, "trafo", 6};
            case 7 -> opts = new Object[]{"acker", 46, "weide", 27, "wiese", 6, "bauernhof", 8, "huehnerhof", 4, "laube", 3, "ruine", 2, "zeltplatz", 2, "gewaechshaus", 2};
            case 8 -> opts = onStreet ?
                new Object[]{"stadthaus", 25, "wohnhaus", 25, "markt", 8, "spielplatz", 8, "parkplatz", 8, "imbiss", 4, "kiosk", 4, "tankstelle", 4, "ruine", 4, "checkpoint", 3, "biergarten", 3, "bauluecke", 4, "baustelle", 6}
                : new Object[]{"hinterhof", 26, "garten_klein", 10, "spielplatz", 13, "garagenhof", 12, "laube", 10, "grillplatz", 6, "zeltplatz", 4, "bolzplatz", 5, "gewaechshaus", 5, "wagenburg", 3, "wasserstelle", 3};
            default -> opts = new Object[]{"brache", 1};
        }
        double sum = 0;
        double[] wt = new double[opts.length / 2];
        // An entry's weight stays 0 when the size does not fit or the town already has its limit
        // of that kind.
        for (int i = 0; i < wt.length; i++) {
            String k = (String) opts[i * 2];
            if (!fits(k, w, h)) continue;
            if (used.getOrDefault(k, 0) >= limit(k)) continue;
            wt[i] = (Integer) opts[i * 2 + 1];
            // Die erste Baustelle wird stark bevorzugt.
            if (k.equals("baustelle") && used.getOrDefault(k, 0) == 0) wt[i] *= 8;
            sum += wt[i];
        }
        // When every entry is excluded, districts 7 and 6 get a fixed kind and the rest go to
        // fallback.
        if (sum <= 0) return dist == 7 ? "wiese" : dist == 6 ? "schuttplatz" : V6Fill.fallback(dist, town);
        // Roulette draw: with only weide 27 and wiese 6 left, sum is 33. A draw of 30 minus 27
        // leaves 3; minus 6 gives -3, so wiese is returned.
        double pick = town.rng.nextDouble() * sum;
        for (int i = 0; i < wt.length; i++) {
            pick -= wt[i];
            if (wt[i] > 0 && pick < 0) return (String) opts[i * 2];
        }
        return "garten_klein";
    }

    /**
     * Probabilities: districts 1, 2 and 8 give 70% hinterhof and 30% garten_klein. District 3
     * gives 45% hinterhof, 35% laube and 20% garten_klein. Other districts give 70% laube and 30%
     * garten_klein.
     */
    static String fallback(byte dist, V6Town town) {
        double r = town.rng.nextDouble();
        return switch (dist) {
            case 1, 2, 8 -> r < 0.7 ? "hinterhof" : "garten_klein";
            case 3 -> r < 0.45 ? "hinterhof" : r < 0.8 ? "laube" : "garten_klein";
            default -> r < 0.7 ? "laube" : "garten_klein";
        };
    }

    /** Mindest- bzw. Hoechstmasse je Anlage (w entlang der Front, h in die Tiefe). */
    static boolean fits(String kind, int w, int h) {
        // Example: kleingarten passes at 48 by 48 (2304) but fails at 32 by 64 (2048). checkpoint
        // limits only the front width, to 16 through 48.
        return switch (kind) {
            case "kleingarten" -> w * h >= 2304;
            case "grillplatz" -> w >= 16 && h >= 16;
            case "bauernhof", "bolzplatz" -> w >= 32 && h >= 16;
            case "tankstelle" -> w >= 32 && h >= 32;
            case "containerlager", "garagenhof" -> w >= 32 && h >= 16;
            case "checkpoint" -> w >= 16 && w <= 48;
            case "baustelle" -> w >= 32 && h >= 24;
            case "trafo" -> w <= 32 && h <= 32;
            case "wagenburg" -> w >= 32 && h >= 16;
            case "zeltplatz" -> w >= 16 && h >= 16;
            case "werkstatt" -> w >= 32 && h >= 16;
            default -> true;
        };
    }

    /** Hoechstzahl je Anlage im Ort. */
    static int limit(String kind) {
        // kind compares the current count against this value before drawing, so a limit of 2
        // allows two pieces of that kind.
        return switch (kind) {
            case "autowracks", "gedenkstaette", "baustelle", "wasserstelle", "checkpoint",
                 "tankstelle", "notlager", "wagenburg" -> 2;
            case "holzlager", "huehnerhof", "bolzplatz", "gewaechshaus", "bauernhof" -> 5;
            case "containerlager", "schuttplatz", "garagenhof" -> 6;
            case "grillplatz", "biergarten", "zeltplatz", "bauluecke", "imbiss", "kiosk", "trafo" -> 3;
            case "ruine", "garagen" -> 5;
            default -> Integer.MAX_VALUE;
        };
    }

    /** Groessenkappe je Anlage (Breite entlang der Front, Tiefe); null ohne Kappe. */
    static int[] cap(String kind) {
        // Kinds not listed here, such as markt, parkplatz, spielplatz or acker, return null and
        // keep the whole rounded piece.
        return switch (kind) {
            case "kiosk", "trafo" -> new int[]{16, 16};
            case "imbiss", "checkpoint", "garagen" -> new int[]{32, 16};
            case "garagenhof", "gedenkstaette", "huehnerhof", "gewaechshaus", "wagenburg", "bolzplatz", "wasserstelle" -> new int[]{32, 32};
            case "laube", "grillplatz", "zeltplatz", "biergarten", "bauluecke", "ruine" -> new int[]{32, 32};
            case "tankstelle", "werkstatt", "containerlager", "schuttplatz", "holzlager", "autowracks", "notlager", "hinterhof", "bauernhof", "baustelle" -> new int[]{48, 32};
            case "siedlungshaus" -> new int[]{48, 32};
            case "wohnhaus", "stadthaus", "altbau" -> new int[]{64, 32};
            default -> null;
        };
    }

    /**
     * Same clipping as mark, but sets cells to false.
     */
    static void clear(boolean[] free, int W, int H, int x0, int z0, int w, int h) {
        for (int z = Math.max(0, z0); z < Math.min(H, z0 + h); z++)
        for (int x = Math.max(0, x0); x < Math.min(W, x0 + w); x++) free[x + z * W] = false;
    }

    /** Groesstes freies Rechteck mit Seitenverhaeltnis hoechstens 3:1; die Zeilen
     *  werden nur nach einer Aenderung neu berechnet. */
    static final class Largest {
        /**
         * This is the same array fill built, and clear changes it in place.
         */
        private final boolean[] free;
        private final int W, H, min;
        /**
         * runs holds, per cell, the count of consecutive free cells ending there from above. area
         * and rect cache each row's best result. stack is scratch space of W+1 entries.
         */
        private final int[] runs, area, stack;
        private final int[][] rect;
        private final boolean[] dirty;
        private boolean anyDirty = true;
        Largest(boolean[] free, int W, int H, int gMin) {
            this.free = free; this.W = W; this.H = H; this.min = gMin;
            this.runs = new int[W * H];
            this.area = new int[H];
            this.rect = new int[H][];
            this.dirty = new boolean[H];
            this.stack = new int[W + 1];
            for (int z = 0; z < H; z++) {
                for (int x = 0; x < W; x++) {
                    int i = x + z * W;
                    // Example: a column free in rows 3, 4 and 5 gets runs 1, 2 and 3 there.
                    runs[i] = free[i] ? (z > 0 ? runs[i - W] : 0) + 1 : 0;
                }
                dirty[z] = true;
            }
        }
        void clear(int x, int z, int w, int h) {
            int x0 = Math.max(0, x), x1 = Math.min(W, x + w);
            int z0 = Math.max(0, z), z1 = Math.min(H, z + h);
            // An empty or fully off-grid rectangle changes nothing.
            if (x0 >= x1 || z0 >= z1) return;
            for (int zz = z0; zz < z1; zz++) for (int xx = x0; xx < x1; xx++)
                free[xx + zz * W] = false;
            for (int xx = x0; xx < x1; xx++) {
                // A run depends on the cell above it, so recomputation goes down to the bottom.
                // Below the cleared band it stops at the first unchanged cell, since nothing
                // further down can change.
                for (int zz = z0; zz < H; zz++) {
                    int i = xx + zz * W;
                    int r = free[i] ? (zz > 0 ? runs[i - W] : 0) + 1 : 0;
                    if (r == runs[i] && zz >= z1) break;       // Kette unveraendert
                    if (r != runs[i]) { runs[i] = r; dirty[zz] = true; anyDirty = true; }
                }
            }
        }
        /**
         * Dirty rows are recomputed lazily here. The returned array is {x, z, w, h} and is a copy,
         * so the caller can change it without touching the cache.
         */
        int[] best() {
            if (anyDirty) {
                for (int z = 0; z < H; z++) if (dirty[z]) row(z);
                anyDirty = false;
            }
            int br = -1;
            // Strict > picks the lowest row among equal areas.
            for (int z = 0; z < H; z++) if (area[z] > 0 && (br < 0 || area[z] > area[br])) br = z;
            return br < 0 ? null : rect[br].clone();
        }
        /** Bestes Rechteck mit Unterkante in Zeile z (Histogramm-Stapel). */
        private void row(int z) {
            dirty[z] = false;
            int bestA = 0;
            int[] bestR = null;
            int top = 0;
            for (int x = 0; x <= W; x++) {
                int cur = x < W ? runs[x + z * W] : 0;
                // Pops bars at least as tall as the current one. Each popped bar spans from just
                // after the next stack entry up to x - 1; the sentinel 0 at x == W flushes the
                // stack.
                while (top > 0 && runs[stack[top - 1] + z * W] >= cur) {
                    int d = runs[stack[--top] + z * W];
                    int left = top > 0 ? stack[top - 1] + 1 : 0;
                    int width = x - left;
                    if (d < min || width < min) continue;
                    // Trims to 3:1 before comparing areas. Example: width 100 and height 20 give
                    // 60 by 20, area 1200, shifted 20 cells right to stay centered.
                    int cw = Math.min(width, 3 * d), ch = Math.min(d, 3 * width);
                    // z - d + 1 is the top row of the bar; the trimmed rectangle is centered
                    // inside the full one.
                    if (cw * ch > bestA) { bestA = cw * ch; bestR = new int[]{left + (width - cw) / 2, z - d + 1 + (d - ch) / 2, cw, ch}; }
                }
                if (x < W) stack[top++] = x;
            }
            area[z] = bestA;
            rect[z] = bestR;
        }
    }

    /** Groesstes freies Rechteck (Histogrammmethode), auf hoechstens 3:1
     *  geschrumpft; null, wenn keines beide Seiten >= min hat. */
    static int[] largest(boolean[] free, int W, int H, int[] hs, int min) {
        // hs must hold at least W entries; it is zeroed and reused as the histogram. Unlike
        // Largest, this method rebuilds every row on each call.
        Arrays.fill(hs, 0);
        int best = 0;
        int[] bestR = null;
        int[] st = new int[W + 1];
        for (int z = 0; z < H; z++) {
            for (int x = 0; x < W; x++) hs[x] = free[x + z * W] ? hs[x] + 1 : 0;
            int top = 0;
            for (int x = 0; x <= W; x++) {
                int cur = x < W ? hs[x] : 0;
                while (top > 0 && hs[st[top - 1]] >= cur) {
                    int height = hs[st[--top]];
                    int left = top > 0 ? st[top - 1] + 1 : 0;
                    int width = x - left;
                    if (height < min || width < min) continue;
                    // Hoechstverhaeltnis 3:1
                    int cw = Math.min(width, 3 * height), ch = Math.min(height, 3 * width);
                    int a = cw * ch;
                    // Strict > keeps the first rectangle found among equal areas, scanning rows
                    // from the top.
                    if (a > best) { best = a; bestR = new int[]{left + (width - cw) / 2, z - height + 1 + (height - ch) / 2, cw, ch}; }
                }
                if (x < W) st[top++] = x;
            }
        }
        return bestR;
    }
}
