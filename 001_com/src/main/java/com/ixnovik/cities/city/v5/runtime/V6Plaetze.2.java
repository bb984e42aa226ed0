package com.ixnovik.cities.city.v5.runtime;
import com.ixnovik.cities.city.v5.V5TownPlan;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.level.block.state.BlockState;

final class V6Plaetze {

    /**
     * Direction index 0 = north (-z), 1 = east, 2 = south, 3 = west. toEdge and toPath store these
     * indices.
     */
    private static final int[] DX = {0, 1, 0, -1};
    private static final int[] DZ = {-1, 0, 1, 0};

    enum Theme {
        MARKT(256), DENKMAL(200), CAFE(160), BUS(160), SPIEL(200),
        FEST(480), KIRCHE(200), PARK(256), WENDE(300), NOTLAGER(400);

        final int minCells;

        Theme(int minCells) {
            this.minCells = minCells;
        }
    }

    private static final Set<String> SUNK = Set.of("doomsday_decoration:vendingmachine",
            "doomsday_decoration:vendingmachine_2", "doomsday_decoration:vendingmachine_3",
            "doomsday_decoration:vendingmachine_4", "doomsday_decoration:sculpture");

    private final V5Decor d;
    private final int w;

    /** Theme order for the whole town, shuffled once from the town hash. */
    private final Theme[] deck;
    /** How often each theme has been drawn so far -- the tie-break spreads a
     *  theme when several fit a shape equally well. */
    private final int[] themeUse = new int[Theme.values().length];
    /** theme/layout/palette signatures already used, so no two squares read twin. */
    private final Set<String> combos = new HashSet<>();
    private final Set<String> palettes = new HashSet<>();

    private final List<int[]> pillars = new ArrayList<>();
    private final int[] pillarDeck = new int[8];
    private int pillarsDealt;
    private int kiosks;
    private int sites;
    private int squares;
    /** cap key -> positions of blocks already standing in and around laid squares. */
    private final Map<String, List<int[]>> placed = new HashMap<>();
    /** Laid squares as {theme ordinal, x0, z0, x1, z1}; used to keep equal
     *  themes apart. */
    private final List<int[]> laidSquares = new ArrayList<>();
    private static final Set<String> NO_FACING = Set.of("doomsday_decoration:table", "doomsday_decoration:trafficcone");
    private static final int EDGE = 0;
    private static final int OPEN = 1;
    private static final int PATH = 2;
    private static final int ANY = 3;
    private static final int STREET = 4;
    private static final int FOCUS = 5;
    private static final int MAST = 4;
    private static final String[][] LINES = {{"sandbag_2", "sandbag_4", "sandbag_5", "sandbag_3", "sandbag"},
            {"isolationbarrier_1", "isolationbarrier_3", "b7_cities:traffic_beacon", "zcraft_decorations:lu_zhang_5",
            "warningpost", "zcraft_decorations:lu_zhang_4", "trafficcone_3"},
            {"zcraft_decorations:sfz_shitouluzhang", "zcraft_decorations:lu_zhang_10", "b7_cities:czech_hedgehog",
            "zcraft_decorations:sfz_tiesiwang", "b7_cities:dragons_tooth", "zcraft_decorations:lu_zhang_2",
            "zcraft_decorations:sfz_tieluzhang"},
            {"b7_cities:barricade_sofa", "woodencrate", "zcraft_decorations:sfz_daoxiadeyigui", "oildrum", "fridge",
            "zcraft_decorations:mu_tuo_1"}};
    private static final int S_FLIGHT = 0;
    private static final int S_COLLECTED = 1;
    private static final int S_HAZMAT = 2;
    private static final int S_MARKET = 3;
    private static final int S_CAFE = 4;
    private static final int P_CAFE = 0;
    private static final int P_GROVE = 1;
    private static final int P_SEATING = 2;
    private static final int P_BED = 3;
    private static final int P_MARKET = 4;
    private static final int P_KIOSK = 5;
    private static final int P_PARKING = 6;
    private static final int P_PLAY = 7;
    private static final int P_TENT = 8;
    private static final int P_BEER = 9;
    private static final int P_SUPPLY = 10;
    private static final int P_STELE = 11;
    private static final int P_AVENUE = 12;
    private static final String[] CAR_COLOURS = {"blue", "green", "grey", "red", "white", "black", "khaki"};

    V6Plaetze(V5Decor d) {
        this.d = d;
        this.w = d.w;
        Theme[] themes = Theme.values();
        // Shuffles from the last slot down, swapping with a drawn slot. The draws come only from
        // d.hash with fixed arguments, so one decor always yields the same deck.
        for (int i = themes.length - 1; i > 0; i--) {
            int p = d.pick(d.hash(9300, i, 1), i + 1);
            Theme t = themes[i];
            themes[i] = themes[p];
            themes[p] = t;
        }
        this.deck = themes;
    }

    /* ---------------------------------------------------------------- */
    /*  The main square                                                  */
    /* ---------------------------------------------------------------- */

    void market(V5TownPlan.Plaza plaza) {
        ArrayList<Integer> cells = new ArrayList<>();
        for (int z = plaza.z0(); z <= plaza.z1(); z++) {
            for (int x = plaza.x0(); x <= plaza.x1(); x++) {
                if (d.inside(x, z) && d.raster.plaza[x + z * w]) {
                    cells.add(x + z * w);
                }
            }
        }
        // Below 64 cells nothing is laid and no theme use is counted.
        if (cells.size() < 64) {
            return;
        }
        Sq sq = new Sq("main", cells, true, null);
        long h = sq.h;
        // Dressing variety: the main square may also become a feast, a
        // Notlager or a monument. Draws 0-3 stay the market.
        int dice = d.pick(h >>> 3, 7);
        Theme th = dice < 4 ? Theme.MARKT
                : dice == 4 ? Theme.FEST
                : dice == 5 ? Theme.NOTLAGER : Theme.DENKMAL;
        // DENKMAL is taken without checking its own minimum. For example, a 150-cell main square
        // that drew FEST (480) is laid as DENKMAL.
        if (sq.cells < th.minCells) {
            th = Theme.DENKMAL;
        }
        lay(sq, th);
    }

    /* ---------------------------------------------------------------- */
    /*  District squares                                                 */
    /* ---------------------------------------------------------------- */

    void quarters() {
        V5TownPlan.Plaza mainSquare = d.plan.plaza();
        int h = d.h;
        boolean[] seen = new boolean[w * h];
        // Flood fill over the four neighbours of each plaza cell.
        for (int s = 0; s < w * h; s++) {
            if (!d.raster.plaza[s] || seen[s]) {
                continue;
            }
            ArrayList<Integer> cells = new ArrayList<>();
            ArrayDeque<Integer> q = new ArrayDeque<>();
            q.add(s);
            seen[s] = true;
            int minX = w, minZ = h, mX = -1, mZ = -1;
            while (!q.isEmpty()) {
                int i = q.poll();
                int x = i % w;
                int z = i / w;
                cells.add(i);
                minX = Math.min(minX, x);
                minZ = Math.min(minZ, z);
                mX = Math.max(mX, x);
                mZ = Math.max(mZ, z);
                for (int n : new int[]{i - 1, i + 1, i - w, i + w}) {
                    // Rejects index neighbours that wrap across a row end. With w = 100, cell 199
                    // (x = 99) and 200 (x = 0) differ by 99 columns and are not joined.
                    if (n < 0 || n >= w * h || Math.abs(n % w - x) > 1) {
                        continue;
                    }
                    if (!seen[n] && d.raster.plaza[n]) {
                        seen[n] = true;
                        q.add(n);
                    }
                }
            }
            double cx = (minX + mX) / 2.0, cz = (minZ + mZ) / 2.0;
            // Skips components under 300 cells and the one whose box centre lies in the main
            // plaza, since market lays that one.
            if (cells.size() < 300
                    || (mainSquare != null && cx >= mainSquare.x0() && cx <= mainSquare.x1()
                    && cz >= mainSquare.z0() && cz <= mainSquare.z1())) {
                continue;
            }
            double[] rab = null;
            for (V5TownPlan.Roundabout r : d.plan.roundabouts()) {
                // The box is widened by one on the high side. If several roundabouts match, the
                // last one wins.
                if (r.x() >= minX && r.x() <= mX + 1 && r.z() >= minZ && r.z() <= mZ + 1) {
                    rab = new double[]{r.x(), r.z(), r.island()};
                }
            }
            Sq sq = new Sq("quarter", cells, true, rab);
            lay(sq, pickTheme(sq,
                    Theme.DENKMAL, Theme.CAFE, Theme.KIRCHE,
                    Theme.PARK, Theme.SPIEL, Theme.NOTLAGER,
                    Theme.FEST, Theme.MARKT, Theme.BUS));
        }
    }

    boolean filler(V5TownPlan.Filler f, int seed) {
        ArrayList<Integer> fc = new ArrayList<>();
        // Unlike quarters, a filler takes only cells that are not plaza.
        for (int z = f.z0(); z < f.z0() + f.h(); z++) {
            for (int x = f.x0(); x < f.x0() + f.w(); x++) {
                if (d.inside(x, z) && !d.raster.plaza[x + z * w]) {
                    fc.add(x + z * w);
                }
            }
        }
        if (fc.size() < 96) {
            return false;
        }
        Sq sq = new Sq("markt", fc, false, null);
        lay(sq, pickTheme(sq,
                Theme.CAFE, Theme.BUS, Theme.SPIEL,
                Theme.KIRCHE, Theme.WENDE, Theme.DENKMAL,
                Theme.PARK, Theme.MARKT, Theme.NOTLAGER, Theme.FEST));
        return true;
    }

    /**
     * Theme draw with memory: a theme needs the square's size (the big
     * ones carry the heavy themes); among the fitting themes we prefer the
     * one with the fewest same-themed squares nearby, then the one used
     * least so far. A bus stop needs street cells in the square.
     */
    private Theme pickTheme(Sq sq, Theme... preference) {
        Theme best = null;
        int bestNear = Integer.MAX_VALUE;
        int bestUse = Integer.MAX_VALUE;
        // Themes are tried in deck order, not in the order of the preference list; the list only
        // says which themes may be used. On a full tie in nearby count and use count the earlier
        // theme in the deck keeps the slot, because both comparisons are strict.
        for (Theme th : deck) {
            boolean pref = false;
            for (Theme p : preference) {
                pref |= p == th;
            }
            if (!pref || sq.cells < th.minCells) {
                continue;
            }
            if (th == Theme.BUS && sq.streetCells == 0) {
                continue;
            }
            int near = nearSame(sq, th);
            if (near < bestNear || (near == bestNear && themeUse[th.ordinal()] < bestUse)) {
                bestNear = near;
                bestUse = themeUse[th.ordinal()];
                best = th;
            }
        }
        if (best != null) {
            return best;
        }
        // Fallback when no preferred theme fits. minCells is not checked here, and BUS is still
        // skipped without street cells. A later fallback replaces the current one only when it has
        // strictly fewer same-themed squares nearby, so CAFE wins every tie.
        for (Theme fallback : new Theme[]{Theme.CAFE, Theme.BUS, Theme.DENKMAL, Theme.KIRCHE, Theme.SPIEL}) {
            if (fallback == Theme.BUS && sq.streetCells == 0) {
                continue;
            }
            if (best == null || nearSame(sq, fallback) < nearSame(sq, best)) {
                best = fallback;
            }
        }
        return best;
    }

    /** Same-themed squares laid within 96 blocks (gap between the bounds). */
    private int nearSame(Sq sq, Theme th) {
        int n = 0;
        for (int[] r : laidSquares) {
            if (r[0] != th.ordinal()) {
                continue;
            }
            // Gap between the two bounding boxes on each axis, 0 where they overlap. Laid x 0..10
            // against square x 50..60 gives gx = 40. The square counts when gx² + gz² ≤ 9216.
            int gx = Math.max(0, Math.max(r[1] - sq.x1, sq.x0 - r[3]));
            int gz = Math.max(0, Math.max(r[2] - sq.z1, sq.z0 - r[4]));
            if (gx * gx + gz * gz <= 96 * 96) {
                n++;
            }
        }
        return n;
    }

    /* ---------------------------------------------------------------- */
    /*  Complete one square                                              */
    /* ---------------------------------------------------------------- */

    private void lay(Sq sq, Theme th) {
        // The flag is restored in finally, so a furnishing step that throws still leaves plazaWork
        // as it was before this square.
        boolean saved = d.plazaWork;
        d.plazaWork = sq.onPlaza;
        try {
            sq.theme = th;
            themeUse[th.ordinal()]++;
            sq.pal = palette(sq);
            // pick a layout whose theme/layout/palette combination is still unused
            sq.layout = d.pick(sq.h >>> 20, 8);
            // Steps through the eight layouts until the combination is unused. If all eight are
            // taken, the eighth step returns to the starting layout and that combination is used
            // again.
            for (int t = 0; t < 8
                    && combos.contains(th + "/" + sq.layout + "/" + sq.pal.key); t++) {
                sq.layout = (sq.layout + 1) % 8;
            }
            combos.add(th + "/" + sq.layout + "/" + sq.pal.key);
            d.laid.add("platz:" + th + ":" + sq.layout + ":" + sq.pal.key
                    + "@" + sq.x0 + "," + sq.z0 + "," + sq.x1 + "," + sq.z1);
            // Recorded before furnishing, so every later pickTheme call sees this square in
            // nearSame.
            laidSquares.add(new int[]{th.ordinal(), sq.x0, sq.z0, sq.x1, sq.z1});
            squares++;
            doorBands(sq);

            // paths needs sq.layout already chosen for the hub offset. distances needs the path
            // cells, so the order of these calls matters.
            paths(sq);
            distances(sq);
            // Only after paths; qx/qz take the focus point when one exists.
            if (!Double.isNaN(sq.fx)) {
                sq.qx = sq.fx;
                sq.qz = sq.fz;
            }
            existing(sq);

            // theme-specific furnishing
            switch (th) {
                case MARKT -> market(sq);
                case DENKMAL -> memorial(sq);
                case CAFE -> cafe(sq);
                case BUS -> bus(sq);
                case SPIEL -> play(sq);
                case FEST -> festival(sq);
                case KIRCHE -> church(sq);
                case PARK -> park(sq);
                case WENDE -> turning(sq);
                case NOTLAGER -> camp(sq);
            }
            barricades(sq);

            programs(sq);
            site(sq);
            extras(sq);
            stories(sq);
            lamps(sq);
            bins(sq);
            litter(sq);
            wear(sq);

            // keep the square's own cells free of litter
            for (int z = sq.z0; z <= sq.z1; z++) {
                for (int x = sq.x0; x <= sq.x1; x++) {
                    if (sq.area[sq.li(x, z)]) {
                        d.keepLitterFree(x, z);
                    }
                }
            }
        } finally {
            d.plazaWork = saved;
        }
    }

    /* ---------------------------------------------------------------- */
    /*  Geometry + walk-over layout                                     */
    /* ---------------------------------------------------------------- */

    /** Records what already stands in the square and up to 8 blocks
     *  beyond its bounds. */
    private void existing(Sq sq) {
        // placed is shared by the whole town. A block inside the padding of two squares is added
        // once for each square, while sq.use counts only cells inside this square.
        final int pad = 8;
        for (int z = sq.z0 - pad; z <= sq.z1 + pad; z++) {
            for (int x = sq.x0 - pad; x <= sq.x1 + pad; x++) {
                if (!d.inside(x, z)) {
                    continue;
                }
                List<BlockState> col = d.columns.get(x + z * w);
                if (col == null) {
                    continue;
                }
                for (BlockState s : col) {
                    String id = V5Decor.idOf(s);
                    if (id.isEmpty() || id.equals("minecraft:air")
                            || id.equals("doomsday_decoration:pole")
                            || id.equals("doomsday_decoration:roadsignpole")) {
                        continue; // air and poles are not counted
                    }
                    String k = capKey(id);
                    placed.computeIfAbsent(k, c -> new ArrayList<>())
                            .add(new int[]{x, z});
                    if (sq.in(x, z)) {
                        sq.use.merge(k, 1, Integer::sum);
                    }
                }
            }
        }
    }

    /** Keeps a band three blocks deep in front of each lot's facing side free. */
    private void doorBands(Sq sq) {
        for (V5TownPlan.Lot lot : d.plan.lots()) {
            V5TownPlan.Side f = lot.facing();
            if (f == null) {
                continue;
            }
            // This loop variable hides the field d, so decor calls cannot be made inside the loop.
            for (int d = 1; d <= 3; d++) {
                // n is the length of the facing side. With north facing (dz < 0), z0 = 20 and w =
                // 5, the band covers x0..x0+4 on rows 19, 18 and 17.
                int n = f.dz != 0 ? lot.w() : lot.h();
                for (int i = 0; i < n; i++) {
                    int x = f.dz != 0 ? lot.x0() + i
                            : (f.dx < 0 ? lot.x0() - d : lot.x0() + lot.w() - 1 + d);
                    int z = f.dz != 0
                            ? (f.dz < 0 ? lot.z0() - d : lot.z0() + lot.h() - 1 + d)
                            : lot.z0() + i;
                    if (sq.area(x, z)) {
                        sq.keep[sq.li(x, z)] = true;
                    }
                }
            }
        }
    }

    private void paths(Sq sq) {
        boolean[] seen = new boolean[sq.W * sq.H];
        ArrayList<double[]> segs = new ArrayList<>();
        for (int s = 0; s < sq.W * sq.H; s++) {
            if (!sq.street[s] || seen[s]) {
                continue;
            }
            ArrayList<int[]> comp = new ArrayList<>(); // [x, z]
            ArrayDeque<Integer> q = new ArrayDeque<>();
            q.add(s);
            seen[s] = true;
            while (!q.isEmpty()) {
                int i = q.poll();
                comp.add(new int[]{sq.x0 + i % sq.W, sq.z0 + i / sq.W});
                // Street cells are joined through diagonals as well, so a diagonal street stays
                // one component.
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = i % sq.W + dx, nz = i / sq.W + dz;
                        if (nx < 0 || nz < 0 || nx >= sq.W || nz >= sq.H) {
                            continue;
                        }
                        int n = nx + nz * sq.W;
                        if (sq.street[n] && !seen[n]) {
                            seen[n] = true;
                            q.add(n);
                        }
                    }
                }
            }
            if (comp.size() < 2) {
                continue;
            }
            // Components over 22 cells give two entries, at a quarter and three quarters of the
            // list sorted by x, then z. For a size of 30 these are indices 7 and 22. The third
            // value holds the component size, which ranks the entries.
            int n = comp.size() > 22 ? 2 : 1;
            comp.sort((a, b) -> a[0] != b[0]
                    ? Integer.compare(a[0], b[0]) : Integer.compare(a[1], b[1]));
            for (int k = 0; k < n; k++) {
                int[] pt = comp.get(Math.min(comp.size() - 1,
                        (int) ((k + 0.5) * comp.size() / n)));
                segs.add(new double[]{pt[0] + 0.5, pt[1] + 0.5, comp.size()});
            }
        }
        // List.sort is stable, so among equal sizes the earlier found component keeps its place;
        // at most four entries are kept.
        segs.sort((a, b) -> Double.compare(b[2], a[2]));
        for (int k = 0; k < Math.min(4, segs.size()); k++) {
            sq.entries.add(segs.get(k));
        }
        // Without usable street cells, two entries are placed at the ends of the longer axis
        // through the centre.
        if (sq.entries.isEmpty()) {
            boolean wide = sq.W >= sq.H;
            sq.entries.add(wide ? new double[]{sq.x0 + 0.5, sq.cz(), 1}
                    : new double[]{sq.cx(), sq.z0 + 0.5, 1});
            sq.entries.add(wide ? new double[]{sq.x1 + 0.5, sq.cz(), 1}
                    : new double[]{sq.cx(), sq.z1 + 0.5, 1});
        }
        // The hub all entry paths lead to: the focus point if there is one,
        // otherwise a point offset from the centre by the layout bits.
        if (!Double.isNaN(sq.fx)) {
            sq.hubX = sq.fx;
            sq.hubZ = sq.fz;
        } else {
            // Bit 2 of the layout sets the offset to 0.12 or 0.22 of the extent, and bits 0 and 1
            // set its signs. With W = 40 and layout 5, kx = +8.8 and kz = -0.22·H.
            double side = 0.12 + 0.1 * ((sq.layout >> 2) & 1);
            double kx = ((sq.layout & 1) == 0 ? -1 : 1) * side * sq.W;
            double kz = ((sq.layout & 2) == 0 ? -1 : 1) * side * sq.H;
            sq.hubX = sq.cx() + kx;
            sq.hubZ = sq.cz() + kz;
        }
        double rad = sq.cells > 900 ? 1.2 : 0.8;
        // A single entry would end the path at the hub. It is carried on past the hub by 0.6 of
        // the entry-to-hub vector, with a narrower radius.
        if (sq.entries.size() == 1) {
            double[] e = sq.entries.get(0);
            brush(sq, e[0], e[1], sq.hubX, sq.hubZ, rad);
            double px = sq.hubX + (sq.hubX - e[0]) * 0.6;
            double pz = sq.hubZ + (sq.hubZ - e[1]) * 0.6;
            brush(sq, sq.hubX, sq.hubZ, px, pz, rad * 0.8);
        } else {
            for (double[] e : sq.entries) {
                brush(sq, e[0], e[1], sq.hubX, sq.hubZ, rad);
            }
        }
        for (int s = 0; s < sq.W * sq.H; s++) {
            if (sq.path[s]) {
                sq.keep[s] = true;
            }
        }
    }

    /**
     * Marks every area cell whose centre lies within r of segment a–b, with the projection clamped
     * to the ends. A zero-length segment gives a disc. The box is padded by ceil(r)+1 so the
     * rounded ends fit.
     */
    private void brush(Sq sq, double ax, double az, double bx, double bz, double r) {
        int pad = (int) Math.ceil(r) + 1;
        int x0 = (int) Math.floor(Math.min(ax, bx)) - pad,
                x1 = (int) Math.floor(Math.max(ax, bx)) + pad;
        int z0 = (int) Math.floor(Math.min(az, bz)) - pad,
                z1 = (int) Math.floor(Math.max(az, bz)) + pad;
        double dx = bx - ax, dz = bz - az, len2 = dx * dx + dz * dz;
        for (int z = z0; z <= z1; z++) {
            for (int x = x0; x <= x1; x++) {
                if (!sq.area(x, z)) {
                    continue;
                }
                double px = x + 0.5, pz = z + 0.5;
                double t = len2 == 0 ? 0
                        : Math.max(0, Math.min(1, ((px - ax) * dx + (pz - az) * dz) / len2));
                if (Math.hypot(px - (ax + dx * t), pz - (az + dz * t)) <= r) {
                    sq.path[sq.li(x, z)] = true;
                }
            }
        }
    }

    private void distances(Sq sq) {
        int n = sq.W * sq.H;
        ArrayDeque<Integer> q = new ArrayDeque<>();
        // distance to the square's edge, starting from the rim cells
        Arrays.fill(sq.dEdge, Integer.MAX_VALUE);
        // 99 stands for "no path reached". dPath spreads through every cell of the box, including
        // cells outside the area, unlike dEdge.
        Arrays.fill(sq.dPath, 99);
        for (int i = 0; i < n; i++) {
            if (!sq.area[i]) {
                continue;
            }
            int x = i % sq.W, z = i / sq.W;
            // A rim cell is an area cell with a 4-neighbour outside the area or outside the box.
            // All rim cells start at 1, so the breadth-first pass gives the shortest inward
            // distance.
            boolean rim = false;
            for (int d = 0; d < 4; d++) {
                int nx = x + DX[d], nz = z + DZ[d];
                if (nx < 0 || nz < 0 || nx >= sq.W || nz >= sq.H || !sq.area[nx + nz * sq.W]) {
                    rim = true;
                }
            }
            if (rim) {
                sq.dEdge[i] = 1;
                q.add(i);
            }
        }
        while (!q.isEmpty()) {
            int i = q.poll(), x = i % sq.W, z = i / sq.W;
            for (int d = 0; d < 4; d++) {
                int nx = x + DX[d], nz = z + DZ[d];
                if (nx < 0 || nz < 0 || nx >= sq.W || nz >= sq.H) {
                    continue;
                }
                int nn = nx + nz * sq.W;
                if (sq.area[nn] && sq.dEdge[nn] > sq.dEdge[i] + 1) {
                    sq.dEdge[nn] = sq.dEdge[i] + 1;
                    q.add(nn);
                }
            }
        }
        for (int i = 0; i < n; i++) {
            if (sq.path[i]) {
                sq.dPath[i] = 0;
                q.add(i);
            }
        }
        while (!q.isEmpty()) {
            int i = q.poll(), x = i % sq.W, z = i / sq.W;
            for (int d = 0; d < 4; d++) {
                int nx = x + DX[d], nz = z + DZ[d];
                if (nx < 0 || nz < 0 || nx >= sq.W || nz >= sq.H) {
                    continue;
                }
                int nn = nx + nz * sq.W;
                if (sq.dPath[nn] > sq.dPath[i] + 1) {
                    sq.dPath[nn] = sq.dPath[i] + 1;
                    q.add(nn);
                }
            }
        }
        // per cell: the direction with the shortest way out of the square,
        // and the direction of the nearest path cell within four steps
        for (int i = 0; i < n; i++) {
            if (!sq.area[i]) {
                continue;
            }
            int x = i % sq.W, z = i / sq.W, bestE = Integer.MAX_VALUE, bestP = Integer.MAX_VALUE;
            for (int d = 0; d < 4; d++) {
                // Steps count the start cell, so a rim cell facing outward scores 1. The walk is
                // capped at 64, and on ties the lower direction index (north first) is kept.
                int steps = 0;
                int cx = x, cz = z;
                while (cx >= 0 && cz >= 0 && cx < sq.W && cz < sq.H
                        && sq.area[cx + cz * sq.W] && steps < 64) {
                    cx += DX[d];
                    cz += DZ[d];
                    steps++;
                }
                if (steps < bestE) {
                    bestE = steps;
                    sq.toEdge[i] = (byte) d;
                }
                // Looks along a straight line only, and up to four cells, and crosses non-area
                // cells. If no path cell is found in any direction, toPath[i] is not written here.
                for (int k = 1; k <= 4; k++) {
                    int px = x + DX[d] * k, pz = z + DZ[d] * k;
                    if (px < 0 || pz < 0 || px >= sq.W || pz >= sq.H) {
                        break;
                    }
                    if (sq.path[px + pz * sq.W]) {
                        if (k < bestP) {
                            bestP = k;
                            sq.toPath[i] = (byte) d;
                        }
                        break;
                    }
                }
            }
        }
    }
}
