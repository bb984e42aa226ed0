/*
 * Furnishes town squares: it gathers plaza or filler cells into squares, gives each a theme from a
 * shuffled deck, and lays paths, themed furniture, barricades, stories, programme items, lamps,
 * bins, litter and ground wear. Every piece is built in a tentative Put, which collects block
 * columns, claimed height levels, ground swaps and per-category counts, and only Put.commit writes
 * them into the shared decor state (d.columns, d.ground) and the square's grids. Sq holds the
 * per-square grids (area, keep, path, occ, street, edge and path distances), and lay fills them in
 * a fixed order: door bands, paths, distances, what already stands, the theme's pieces, then the
 * shared passes. Instance state carried from square to square (theme use counts, used combos and
 * palettes, placed positions, pillar deck, kiosk and site counters) keeps squares from repeating
 * each other and spaces equal props, so the order in which market, quarters and filler are called
 * changes the result.
 */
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
import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.surface.v4.V4CityRoadPalette;
import java.util.LinkedHashMap;

/**
 * One instance serves a whole town. Its counters, combo sets and placed positions grow with every
 * square laid, so later squares are steered away from what earlier ones already used.
 */
final class V6Plaetze {

    // Facing names with their matching x/z unit offsets, index by index.
    private static final String[] F = {"north", "east", "south", "west"};
    /**
     * DX/DZ give the unit step for each index of F: 0 north is -z, 1 east is +x, 2 south is +z, 3
     * west is -x. Adding a rotation r to an index turns a direction clockwise by r quarter turns,
     * which Put.face and the place modes rely on.
     */
    private static final int[] DX = {0, 1, 0, -1};
    private static final int[] DZ = {-1, 0, 1, 0};

    /**
     * Prefix for namespaced model ids. Ids without a namespace are resolved through V5Decor.alias
     * inside Put.modelAt.
     */
    private static final String Z = "zcraft_decorations:";

    // Benches.
    private static final String[] BENCHES = {
        "parkbenches", Z + "mu_deng_zi", Z + "shi_deng_zi",
        "bench"
    };
    /**
     * Equals BENCHES.length, that is 4. Palette bench indices run from 0 to STAIRS, and the value
     * STAIRS itself is not a model: bench0 turns it into a row of three wooden stairs in the
     * palette's wood.
     */
    private static final int STAIRS = V6Plaetze.BENCHES.length;

    // Trash bins.
    private static final String[] BINS = {
                    "trashcan",
                    "trashcan_2",
                    "trashcan_3",
                    "indoorgarbagebin",
                    Z + "sfz_lajitong"
            };

    // Number of street lamp styles.
    private static final int LAMP_STYLES = 4;

    // Wood families for fences.
    private static final String[] WOODS = {"spruce", "dark_oak", "oak",
            "birch"};

    // Wall-post materials.
    private static final String[] POSTS = {
            "polished_blackstone_wall", "stone_brick_wall", "andesite_wall",
            "cobblestone_wall", "deepslate_brick_wall"
    };

    /**
     * Chair models for cafeSet, tried in turn from a hashed start. Since cap returns 3 for every
     * key, a square can hold at most three chairs of one model, which is why cafeSet falls through
     * to other models.
     */
    private static final String[] CHAIRS = {
            "plasticchair", "foldingchair", "chair", Z + "sfz_dengzi",
            Z + "sfz_hongsedengzi"
    };

    private static final String[] TABLES = {"tabletop", "table"};

    // Shade structures: parasols and awnings.
    private static final String[] PARASOLS = {"parasol_1", "parasol_2", "parasol_3", "parasol_4", "parasol_5", "parasol_6", "parasol_7"};
    /**
     * stall picks the awning at (awning0 + 3 * awnings) mod 7. Because 3 and 7 share no factor,
     * seven wooden stalls on one square get seven different awnings before one repeats.
     */
    private static final String[] AWNINGS = {"shed_1", "shed_2", "shed_3", "shed_4", "shed_5", "shed_6", "shed_7"};

    /**
     * Candidates for Put.firstFit: the first one whose box, budget and spacing allow it is placed.
     */
    private static final String[] CRATES = {"woodencrate", Z + "sfz_mutouxiangzi", Z + "sfz_zhuangmanshuilanzi", Z + "sfz_lanzi"};
    /**
     * One entry is drawn per lawn or raised bed, so all flowers in one bed are of one kind.
     */
    private static final String[] FLOWERS = {"poppy", "dandelion", "cornflower", "azure_bluet", "oxeye_daisy", "allium", "red_tulip", "white_tulip", "lily_of_the_valley", "orange_tulip"};

    // Litter.
    private static final String[] BAGS = {"trashbag", "trashbag_2", "trashbag_3", Z + "sfz_lajidai"};
    /**
     * Litter pools chosen by roll in litter: 0 to 4 bags, 5 to 10 paper, 11 to 14 cans, 15 to 17
     * cardboard.
     */
    private static final String[] PAPER = {"wastepaper_1", "wastepaper_2", "newspaper", "newspaper_2", Z + "sfz_sanluodebaozhi", Z + "sfz_laji_3", Z + "sfz_laji_4", Z + "sfz_laji_5", Z + "sfz_laji"};

    private static final String[] CANS = {"ziptopcan", "bottle", "cup", Z + "sfz_shuipinglaji"};
    private static final String[] CARDBOARD = {Z + "sfz_laji_6", Z + "sfz_laji_7", Z + "sfz_laji_8", Z + "sfz_zhixiang"};

    private static final double NEAR = 8.0;
    private static final int NEIGHBOURS = 96;

    // Lying bodies and blood patches.
    private static final String[] LYING = {
            "remains_2", "remains_3", "remains_5", "remains_9", "remains_22",
            "remains_33", "remains_55", "remains_99", "remains_222", "remains_333",
            "remains_555", "remains_999",
            Z + "sfz_siren_1", Z + "sfz_siren_2",
            Z + "sfz_siren_8", Z + "sfz_siren_9",
            "horror_element_mod:rotten_body"
    };
    /**
     * Blood models tried by firstFit beside bodies and soldiers, from a hashed start index.
     */
    private static final String[] BLOOD = {
            "blood", "blood_4", "blood_5", "blood_6",
            Z + "sfz_dishangxueye", Z + "sfz_dishangxueye_2"
    };

    /**
     * story's default case uses this list twice, from start c and from c + 3, so the two suitcases
     * normally differ.
     */
    private static final String[] LUGGAGE = {
            "luggage", "redluggage", "blueluggage", "greenluggage",
            "greyluggage", "khakiluggage", "blackluggage"
    };
    /**
     * Counter wares for the wooden stall. Each counter cell q starts at index ware + 4q and steps
     * on until a model fits.
     */
    private static final String[] GOODS = {
            Z + "sfz_lanzi", Z + "sfz_zhuangmanshuilanzi",
            "plasticbox", "plasticbox_2", "plasticbox_3", "plasticbox_4",
            "jar", Z + "sfz_sanluodeshiwu", "teapot", "glassware"
    };

    /**
     * Table models for cafeSet; the start index is (v + palette plant) mod 2, so neighbouring
     * table sets alternate.
     */
    private static final String[] CAFE_TABLES = {"table", "tabletop"};

    /**
     * Fallback seats, tried by bench only after both palette benches fail.
     */
    private static final String[] MORE_BENCHES = {Z + "sfz_publicseats_1", "subwayseats", Z + "sfz_publicseats"};

    /**
     * minCells is the number of usable area cells a square needs before pickTheme may choose the
     * theme. FEST needs the most (480), CAFE and BUS the fewest (160).
     */
    enum Theme {
        MARKT(256), DENKMAL(200), CAFE(160), BUS(160), SPIEL(200),
        FEST(480), KIRCHE(200), PARK(256), WENDE(300), NOTLAGER(400);

        final int minCells;

        Theme(int minCells) {
            this.minCells = minCells;
        }
    }

    /**
     * Models in this set start one level higher (from = start + 1 in modelAt), while their claim
     * still begins at start, so the level beneath them is reserved too.
     */
    private static final Set<String> SUNK = Set.of("doomsday_decoration:vendingmachine",
            "doomsday_decoration:vendingmachine_2", "doomsday_decoration:vendingmachine_3",
            "doomsday_decoration:vendingmachine_4", "doomsday_decoration:sculpture");

    /**
     * Shared decor state: grid, raster, plan, columns, ground and the hash and pick helpers every
     * draw here goes through.
     */
    private final V5Decor d;
    /**
     * Town grid width; every world cell key in this class is x + z * w.
     */
    private final int w;

    /** Theme order for the whole town, shuffled once from the town hash. */
    private final Theme[] deck;
    /** How often each theme has been drawn so far -- the tie-break spreads a
     *  theme when several fit a shape equally well. */
    private final int[] themeUse = new int[Theme.values().length];
    /** theme/layout/palette signatures already used, so no two squares read twin. */
    private final Set<String> combos = new HashSet<>();
    /**
     * Keys "bench-lamp-bin-plant" already handed out by palette; a repeat is shifted one component
     * at a time.
     */
    private final Set<String> palettes = new HashSet<>();

    /**
     * World anchors of every advertising column laid in the town; pillar keeps new ones 40 blocks
     * from all of them.
     */
    private final List<int[]> pillars = new ArrayList<>();
    /**
     * Shuffled variant numbers 0 to 7, refilled by pillarSet every eighth column.
     */
    private final int[] pillarDeck = new int[8];
    private int pillarsDealt;
    /**
     * Town-wide count of kiosks; programs stops at 3 and extras at 2.
     */
    private int kiosks;
    /**
     * Building sites laid so far; site allows at most two.
     */
    private int sites;
    /**
     * Squares laid so far; site uses its parity to skip every other large square.
     */
    private int squares;
    /** cap key -> positions of blocks already standing in and around laid squares. */
    private final Map<String, List<int[]>> placed = new HashMap<>();
    /** Laid squares as {theme ordinal, x0, z0, x1, z1}; used to keep equal
     *  themes apart. */
    private final List<int[]> laidSquares = new ArrayList<>();
    private static final Set<String> NO_FACING = Set.of("doomsday_decoration:table", "doomsday_decoration:trafficcone");
    /**
     * Placement modes for place: 0 rim cells, 1 interior, 2 beside a path, 4 on street cells, 5 at
     * 3 to 7.5 blocks from the focus target, any other value anywhere. Callers pass the literal
     * numbers.
     */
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
    /**
     * These values match the story kinds used by storiesOf and story's switch: 0 luggage, 1 body
     * bags, 2 hazard body, 3 shopping cart, 4 café table.
     */
    private static final int S_FLIGHT = 0;
    private static final int S_COLLECTED = 1;
    private static final int S_HAZMAT = 2;
    private static final int S_MARKET = 3;
    private static final int S_CAFE = 4;
    /**
     * These values match the programme kinds in programs' switch; 11 is its default branch, a
     * monument.
     */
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
    /**
     * Colour names that car splices into the two car-part model ids.
     */
    private static final String[] CAR_COLOURS = {"blue", "green", "grey", "red", "white", "black", "khaki"};

    /**
     * The constructor shuffles the theme deck with a Fisher–Yates pass whose swaps come from
     * d.hash with fixed salts. pickTheme walks the deck in this order and replaces its best only
     * on a strict improvement, so the earlier theme wins any tie.
     */
    V6Plaetze(V5Decor d) {
        this.d = d;
        this.w = d.w;
        Theme[] themes = Theme.values();
        for (int i = themes.length - 1; i > 0; i--) {
            // p lies in 0..i, so every position may swap with itself or an earlier one, as the
            // shuffle requires.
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
        // Collects plaza-flagged cells within the plan's plaza bounds as keys x + z * w; cells
        // outside the grid are skipped.
        ArrayList<Integer> cells = new ArrayList<>();
        for (int z = plaza.z0(); z <= plaza.z1(); z++) {
            for (int x = plaza.x0(); x <= plaza.x1(); x++) {
                if (d.inside(x, z) && d.raster.plaza[x + z * w]) {
                    cells.add(x + z * w);
                }
            }
        }
        // Below 64 plaza cells no main square is laid.
        if (cells.size() < 64) {
            return;
        }
        // The main square has no focus point, so its hub comes from the layout bits in paths.
        Sq sq = new Sq("main", cells, true, null);
        long h = sq.h;
        // Dressing variety: the main square may also become a feast, a
        // Notlager or a monument. Draws 0-3 stay the market.
        int dice = d.pick(h >>> 3, 7);
        // Draws 4, 5 and 6 give FEST, NOTLAGER and DENKMAL. If the usable area is below the drawn
        // theme's minCells it becomes DENKMAL, whose own minimum is not checked here; for example
        // 300 cells with draw 4 (FEST needs 480) becomes a monument.
        Theme th = dice < 4 ? Theme.MARKT
                : dice == 4 ? Theme.FEST
                : dice == 5 ? Theme.NOTLAGER : Theme.DENKMAL;
        if (sq.cells < th.minCells) {
            th = Theme.DENKMAL;
        }
        lay(sq, th);
    }

    /* ---------------------------------------------------------------- */
    /*  District squares                                                 */
    /* ---------------------------------------------------------------- */

    void quarters() {
        // The main square has its own pass; components whose centre lies inside its bounds are
        // skipped below.
        V5TownPlan.Plaza mainSquare = d.plan.plaza();
        int h = d.h;
        // One visited flag per town cell, so each plaza cell joins exactly one component.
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
            // Bounding box of the component, used for the centre test and the roundabout match.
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
                // The four neighbours of cell i. The column test rejects wraps: i - 1 at x = 0 is
                // the last cell of the row above, whose column differs by w - 1.
                for (int n : new int[]{i - 1, i + 1, i - w, i + w}) {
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
            // Components under 300 cells stay bare, as does the one whose bounding-box centre
            // falls inside the main plaza's bounds.
            if (cells.size() < 300
                    || (mainSquare != null && cx >= mainSquare.x0() && cx <= mainSquare.x1()
                    && cz >= mainSquare.z0() && cz <= mainSquare.z1())) {
                continue;
            }
            double[] rab = null;
            // A roundabout whose centre lies in the component's box, one cell of slack on the high
            // side, becomes the focus {x, z, island}; if several match, the last one wins.
            for (V5TownPlan.Roundabout r : d.plan.roundabouts()) {
                if (r.x() >= minX && r.x() <= mX + 1 && r.z() >= minZ && r.z() <= mZ + 1) {
                    rab = new double[]{r.x(), r.z(), r.island()};
                }
            }
            // District squares lie on plaza cells and may carry a roundabout focus; the list names
            // the themes pickTheme may choose from.
            Sq sq = new Sq("quarter", cells, true, rab);
            lay(sq, pickTheme(sq,
                    Theme.DENKMAL, Theme.CAFE, Theme.KIRCHE,
                    Theme.PARK, Theme.SPIEL, Theme.NOTLAGER,
                    Theme.FEST, Theme.MARKT, Theme.BUS));
        }
    }

    boolean filler(V5TownPlan.Filler f, int seed) {
        // A filler uses only cells that are not plaza cells, within its rectangle x0..x0+w-1 by
        // z0..z0+h-1.
        ArrayList<Integer> fc = new ArrayList<>();
        for (int z = f.z0(); z < f.z0() + f.h(); z++) {
            for (int x = f.x0(); x < f.x0() + f.w(); x++) {
                if (d.inside(x, z) && !d.raster.plaza[x + z * w]) {
                    fc.add(x + z * w);
                }
            }
        }
        // Returns false when fewer than 96 cells remain, so the caller learns that no square was
        // laid.
        if (fc.size() < 96) {
            return false;
        }
        // onPlaza false makes open-ground checks run in non-plaza mode for this square.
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
        // Walks the deck, keeping only themes that appear in preference, meet minCells and, for
        // BUS, have street cells. It keeps the theme with the fewest same-themed squares within 96
        // blocks and, on equal counts, the one drawn least so far. Example: DENKMAL near 0 use 2
        // against CAFE near 0 use 1 gives CAFE.
        Theme best = null;
        int bestNear = Integer.MAX_VALUE;
        int bestUse = Integer.MAX_VALUE;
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
        // If nothing qualified, five fallbacks are tried regardless of minCells, keeping the first
        // with the lowest nearSame. CAFE comes first and is never excluded, so the result is never
        // null.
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
        // Per axis the gap between the two bounding boxes is 0 when they overlap, otherwise the
        // distance between the nearer edges. Example: x ranges 0..20 and 50..80 with overlapping z
        // give gx = 30, gz = 0, and 900 is within 96², so the square counts.
        int n = 0;
        for (int[] r : laidSquares) {
            if (r[0] != th.ordinal()) {
                continue;
            }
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
        // lay switches d.plazaWork to the square's mode for every open-ground test made while
        // furnishing, and the finally block restores the previous value even if a step throws.
        boolean saved = d.plazaWork;
        d.plazaWork = sq.onPlaza;
        try {
            sq.theme = th;
            // Counted before furnishing, so the next pickTheme already sees this square's theme.
            themeUse[th.ordinal()]++;
            sq.pal = palette(sq);
            // pick a layout whose theme/layout/palette combination is still unused
            sq.layout = d.pick(sq.h >>> 20, 8);
            for (int t = 0; t < 8
                    && combos.contains(th + "/" + sq.layout + "/" + sq.pal.key); t++) {
                sq.layout = (sq.layout + 1) % 8;
            }
            combos.add(th + "/" + sq.layout + "/" + sq.pal.key);
            d.laid.add("platz:" + th + ":" + sq.layout + ":" + sq.pal.key
                    + "@" + sq.x0 + "," + sq.z0 + "," + sq.x1 + "," + sq.z1);
            // Feeds nearSame for later squares.
            laidSquares.add(new int[]{th.ordinal(), sq.x0, sq.z0, sq.x1, sq.z1});
            squares++;
            // Door bands must be marked keep before any piece is placed, so doorways stay
            // reachable.
            doorBands(sq);

            paths(sq);
            // distances needs the path cells that paths just drew, since dPath starts from them.
            distances(sq);
            if (!Double.isNaN(sq.fx)) {
                sq.qx = sq.fx;
                sq.qz = sq.fz;
            }
            // Existing blocks are counted before the theme pieces, so category budgets include
            // what already stands.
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
            // Shared passes follow the theme, so the theme's main pieces get first choice of
            // cells.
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
        // The pad of 8 matches nearPlaced's radius, so pieces just outside the square still space
        // out new ones of the same kind.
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
                // Each non-air, non-pole state in a column counts on its own: three stacked states
                // of one kind add three positions and, within the bounding box, three uses, which
                // already meets the budget of 3.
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
                    // sq.in tests the bounding box, not the area, so blocks in box corners outside
                    // the square still count against its budget.
                    if (sq.in(x, z)) {
                        sq.use.merge(k, 1, Integer::sum);
                    }
                }
            }
        }
    }

    /** Keeps a band three blocks deep in front of each lot's facing side free. */
    private void doorBands(Sq sq) {
        // For each lot with a facing, band cells 1 to 3 blocks outside the facing side are marked
        // keep. Example: a lot at x0 = 10, w = 5, z0 = 20, h = 4 facing south keeps rows z 24 to
        // 26 over x 10 to 14.
        for (V5TownPlan.Lot lot : d.plan.lots()) {
            V5TownPlan.Side f = lot.facing();
            if (f == null) {
                continue;
            }
            // Inside this loop d is the band depth and hides the decor field.
            for (int d = 1; d <= 3; d++) {
                // A north or south facing runs along the lot's width, east or west along its
                // height.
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
        // Street cells are grouped by 8-neighbour flood fill over the square's grid. Each group of
        // two or more cells gives one entry point, two if it has more than 22, taken from the
        // cells sorted by x then z at positions (k + 0.5) * size / n. Example: 30 cells with n = 2
        // give indices 7 and 22.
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
            int n = comp.size() > 22 ? 2 : 1;
            comp.sort((a, b) -> a[0] != b[0]
                    ? Integer.compare(a[0], b[0]) : Integer.compare(a[1], b[1]));
            for (int k = 0; k < n; k++) {
                int[] pt = comp.get(Math.min(comp.size() - 1,
                        (int) ((k + 0.5) * comp.size() / n)));
                // Entry = cell centre plus group size; the size ranks entries when only the four
                // largest are kept.
                segs.add(new double[]{pt[0] + 0.5, pt[1] + 0.5, comp.size()});
            }
        }
        segs.sort((a, b) -> Double.compare(b[2], a[2]));
        for (int k = 0; k < Math.min(4, segs.size()); k++) {
            sq.entries.add(segs.get(k));
        }
        // With no street contact, two entries sit at the centre of the two short ends, along the
        // longer axis.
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
            // Offset from the centre: 0.12 of the size, or 0.22 when layout bit 2 is set; bits 0
            // and 1 choose the sign in x and z. Example: layout 5 (binary 101) gives +0.22 W in x
            // and -0.22 H in z.
            double side = 0.12 + 0.1 * ((sq.layout >> 2) & 1);
            double kx = ((sq.layout & 1) == 0 ? -1 : 1) * side * sq.W;
            double kz = ((sq.layout & 2) == 0 ? -1 : 1) * side * sq.H;
            sq.hubX = sq.cx() + kx;
            sq.hubZ = sq.cz() + kz;
        }
        // Squares over 900 cells get wider paths, radius 1.2 instead of 0.8.
        double rad = sq.cells > 900 ? 1.2 : 0.8;
        // A single entry would end at the hub, so the path goes on 60 % of its length past the
        // hub, slightly thinner.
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
        // Every path cell becomes keep, so no later piece stands on the walk lines.
        for (int s = 0; s < sq.W * sq.H; s++) {
            if (sq.path[s]) {
                sq.keep[s] = true;
            }
        }
    }

    /**
     * Marks every area cell whose centre lies within r of the segment a to b. The projection t is
     * clamped to 0..1 so the ends are rounded, and a zero-length segment measures distance to the
     * point a. The scanned box is padded by ceil(r) + 1.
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

    /**
     * Fills the per-cell walking data that place's modes read: dEdge (steps to the rim, rim cells
     * 1), dPath (steps to the nearest path cell, 0 on paths, 99 where unreachable), toEdge and
     * toPath.
     */
    private void distances(Sq sq) {
        int n = sq.W * sq.H;
        ArrayDeque<Integer> q = new ArrayDeque<>();
        // distance to the square's edge, starting from the rim cells
        Arrays.fill(sq.dEdge, Integer.MAX_VALUE);
        Arrays.fill(sq.dPath, 99);
        // A rim cell is an area cell with at least one of its four neighbours outside the grid or
        // outside the area; these seed the breadth-first search.
        for (int i = 0; i < n; i++) {
            if (!sq.area[i]) {
                continue;
            }
            int x = i % sq.W, z = i / sq.W;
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
        // The path search runs over the whole grid, not only area cells, so it may pass through
        // gaps in an irregular square.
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
            // For each direction it counts straight steps until leaving the area, at most 64; the
            // cell itself counts, so the result is at least 1. On a tie the earlier direction,
            // north first, wins.
            int x = i % sq.W, z = i / sq.W, bestE = Integer.MAX_VALUE, bestP = Integer.MAX_VALUE;
            for (int d = 0; d < 4; d++) {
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
                // toPath looks for a path cell at most four straight steps away. Cells with none
                // keep the array default 0, but such cells have dPath of 3 or more and place mode
                // 2 skips them.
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

    /**
     * Callback that fills a fresh Put; returning false discards it and place tries the next
     * candidate cell.
     */
    interface Lay {
        boolean lay(Put put);
    }

    /**
     * Per-square style: bench, lamp and bin pairs, plant style 0..3, wood and wall materials, tree
     * kind, and start indices for awnings and parasols.
     */
    private record Pal(String key, int bench1, int bench2, int lamp1, int lamp2,
                       String bin1, String bin2, int plant, String wood,
                       String post, int tree, int awning0, int parasol0) {
    }

    /**
     * Each field comes from its own bit window of one hash of the square. If bench-lamp-bin-plant
     * is already taken, the four parts are bumped in turn, one per attempt, for up to 60 attempts.
     */
    private Pal palette(Sq s) {
        long h = d.hash(s.h, 77L, 9500L);
        int bench1 = d.pick(h, STAIRS + 1);
        int lamp1 = d.pick(h >>> 8, 4);
        int bin1 = d.pick(h >>> 16, BINS.length);
        int plant = d.pick(h >>> 24, 4);
        // Bereits vergebene Paletten werden reihum abgewandelt.
        for (int attempt = 0; attempt < 60
                && palettes.contains(bench1 + "-" + lamp1 + "-" + bin1 + "-" + plant); attempt++) {
            switch (attempt % 4) {
                case 0 -> bench1 = (bench1 + 1) % (STAIRS + 1);
                case 1 -> lamp1 = (lamp1 + 1) % 4;
                case 2 -> bin1 = (bin1 + 1) % BINS.length;
                default -> plant = (plant + 1) % 4;
            }
        }
        String key = bench1 + "-" + lamp1 + "-" + bin1 + "-" + plant;
        palettes.add(key);
        // The second choice adds 1 to STAIRS (1..4) modulo 5, so it never equals the first; lamp2
        // and bin2 follow the same rule with 1..3 modulo 4 and 1..4 modulo 5.
        int bench2 = (bench1 + 1 + d.pick(h >>> 32, STAIRS)) % (STAIRS + 1);
        int lamp2 = (lamp1 + 1 + d.pick(h >>> 36, 3)) % 4;
        int bin2 = (bin1 + 1 + d.pick(h >>> 40, BINS.length - 1)) % BINS.length;
        return new Pal(key, bench1, bench2, lamp1, lamp2, BINS[bin1], BINS[bin2], plant,
                WOODS[d.pick(h >>> 44, WOODS.length)],
                POSTS[d.pick(h >>> 48, POSTS.length)],
                treeKind(d.pick(h >>> 52, 3)),
                d.pick(h >>> 56, 7), d.pick(h >>> 60, 7));
    }

    /**
     * Maps a draw r of 0..2 to a tree kind by biome role. Snow gives birch (1) for r = 0, spruce
     * (3) otherwise; burnt or radioactive land gives dark oak (2) or a dead trunk (4); desert
     * gives acacia (5) or a dead trunk; other roles keep r.
     */
    private int treeKind(int r) {
        if (d.role == DtcBiomeRole.SNOW) {
            return r == 0 ? 1 : 3;
        }
        if (d.role == DtcBiomeRole.BURNT_FOREST || d.role == DtcBiomeRole.RADIOACTIVE_WASTELAND) {
            return r == 0 ? 2 : 4;
        }
        if (d.role == DtcBiomeRole.DESERT) {
            return r == 0 ? 5 : 4;
        }
        return r;
    }

    private boolean dry() {
        return d.role == DtcBiomeRole.DESERT;
    }

    private boolean cold() {
        return d.role == DtcBiomeRole.SNOW;
    }

    private boolean ruined() {
        return d.role == DtcBiomeRole.BURNT_FOREST
                || d.role == DtcBiomeRole.RADIOACTIVE_WASTELAND;
    }

    /**
     * Bounds come from the first table that knows the model; cells reads indices 0 to 3 as x and z
     * minimum and maximum in sixteenths of a block and index 4 as height.
     */
    private static double[] box(String model) {
        // Ruin boxes take precedence over the prop box table, which takes precedence over
        // V6Bauten.
        double[] ruin = V5Ruinwerk.box(model);
        if (ruin != null) {
            return ruin;
        }
        double[] own = V6PropBoxes.BOXES.get(model);
        return own != null ? own : V6Bauten.box(model);
    }

    /** Liefert die vom Modell belegten Zellen relativ zum Ankerpunkt, gedreht nach Blickrichtung. */
    private static List<int[]> cells(String model, String facing) {
        // A box lower than one sixteenth covers only the anchor cell.
        double[] bounds = box(model);
        List<int[]> list = new ArrayList<>();
        if (bounds[4] < 1.0) {
            list.add(new int[]{0, 0});
            return list;
        }
        // One sixteenth is trimmed from each side before rounding, so a box flush with a cell edge
        // stays in its cell. Example: x from 0 to 16 gives cells 0..0, x from -8 to 24 gives
        // -1..1.
        int minX = (int) Math.floor((bounds[0] + 1.0) / 16.0);
        int minZ = (int) Math.floor((bounds[1] + 1.0) / 16.0);
        int maxX = (int) Math.ceil((bounds[2] - 1.0) / 16.0) - 1;
        int maxZ = (int) Math.ceil((bounds[3] - 1.0) / 16.0) - 1;
        // A box thinner than two sixteenths on an axis falls back to the cell under its centre.
        if (minX > maxX) {
            minX = maxX = (int) Math.floor((bounds[0] + bounds[2]) / 32.0);
        }
        if (minZ > maxZ) {
            minZ = maxZ = (int) Math.floor((bounds[1] + bounds[3]) / 32.0);
        }
        for (int cx = minX; cx <= maxX; cx++) {
            for (int cz = minZ; cz <= maxZ; cz++) {
                int[] cell;
                // Rotates the cell offsets like Put.x and Put.z: east maps (cx, cz) to (-cz, cx),
                // south to (-cx, -cz), west to (cz, -cx).
                switch (facing) {
                    case "east" -> cell = new int[]{-cz, cx};
                    case "south" -> cell = new int[]{-cx, -cz};
                    case "west" -> cell = new int[]{cz, -cx};
                    default -> cell = new int[]{cx, cz};
                }
                list.add(cell);
            }
        }
        // The anchor cell is always included, even when the box lies wholly beside it.
        boolean hasOrigin = false;
        for (int[] cell : list) {
            hasOrigin |= cell[0] == 0 && cell[1] == 0;
        }
        if (!hasOrigin) {
            list.add(new int[]{0, 0});
        }
        return list;
    }

    /** Fasst gleichartige Laternenmodelle unter einem gemeinsamen Schluessel zusammen. */
    private static String capKey(String model) {
        // Lamp models share a key per head type, so budget and spacing treat the two variants of
        // each type as one kind; any other id is its own key.
        return switch (model) {
            case "doomsday_decoration:streetlamp_1", "doomsday_decoration:streetlamp_3" -> "lamp:single";
            case "doomsday_decoration:streetlamp_2", "doomsday_decoration:streetlamp_4" -> "lamp:double";
            case "doomsday_decoration:parkstreetlights", "doomsday_decoration:parkstreetlights_2" -> "lamp:lantern";
            default -> model;
        };
    }

    /**
     * Every key has a budget of 3 per square, counting existing blocks (sq.use) and pending
     * pieces.
     */
    private static int cap(String key) {
        return 3;
    }

    /**
     * An unknown facing counts as north (0).
     */
    private static int dirIndex(String facing) {
        for (int i = 0; i < 4; i++) {
            if (F[i].equals(facing)) {
                return i;
            }
        }
        return 0;
    }

    /** Prueft, ob ein gleichartiges Objekt innerhalb von 8 Bloecken bereits steht. */
    private boolean nearPlaced(String key, int x, int z) {
        // Checks the town-wide placed positions of the key: true if any lies within 8 blocks
        // (squared distance 64 or less).
        List<int[]> positions = placed.get(key);
        if (positions == null) {
            return false;
        }
        for (int[] pos : positions) {
            int dx = pos[0] - x;
            int dz = pos[1] - z;
            if (dx * dx + dz * dz <= 64.0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ground swaps go only to cells inside the grid that are not lot, road, walkway or island; a
     * null state is ignored.
     */
    private void setGround(int x, int z, BlockState state) {
        if (d.inside(x, z) && state != null) {
            int index = x + z * w;
            if (!d.lot[index] && !d.raster.road[index] && !d.raster.walk[index] && !d.raster.island[index]) {
                d.ground.put(index, state);
            }
        }
    }

    /**
     * Same as the full form with loose false, so ground claims keep the one-cell gap to other
     * pieces and commit marks cells occupied.
     */
    private boolean place(Sq sq, int mode, long salt, int tries, Lay lay) {
        return place(sq, mode, salt, tries, false, lay);
    }

    /**
     * Mischt die Zellen des Platzes und sucht je nach Modus eine Stelle samt Blickrichtung:
     * 0 am Rand, 1 im Inneren, 2 neben einem Pfad, 4 an der Strasse, 5 auf das Blickziel
     * ausgerichtet, sonst beliebig.
     */
    private boolean place(Sq sq, int mode, long salt, int tries, boolean variant, Lay lay) {
        // All grid indices are shuffled with a hash of the square and salt, so each call site
        // scans cells in its own fixed order.
        int n = sq.W * sq.H;
        int[] order = new int[n];
        for (int k = 0; k < n; k++) {
            order[k] = k;
        }
        long hash = d.hash(sq.h, salt, 9600L);
        for (int k = n - 1; k > 0; k--) {
            int pick = d.pick(d.hash(hash, k, 1L), k + 1);
            int tmp = order[k];
            order[k] = order[pick];
            order[pick] = tmp;
        }
        // tries counts only cells that pass the area, keep, free and mode tests; for each such
        // cell a new Put is built, and the first whose lay returns true and whose commit succeeds
        // wins.
        for (int k = 0; k < n && tries > 0; k++) {
            int cell = order[k];
            if (sq.area[cell] && !sq.keep[cell]) {
                int cx = sq.x0 + cell % sq.W;
                int cz = sq.z0 + cell / sq.W;
                if (sq.free(cx, cz)) {
                    int rot;
                    switch (mode) {
                        case 0:
                            // Rim mode turns the piece by toEdge, so local +v points away from the
                            // nearest edge and a model given "south" faces into the square.
                            if (sq.dEdge[cell] > 1) {
                                continue;
                            }
                            rot = sq.toEdge[cell];
                            break;
                        case 1:
                            // Interior mode needs at least 3 steps to both edge and path and turns
                            // the piece at random.
                            if (sq.dEdge[cell] >= 3 && sq.dPath[cell] >= 3) {
                                rot = d.pick(d.hash(hash, cell, 2L), 4);
                                break;
                            }
                            continue;
                        case 2:
                            if (sq.dPath[cell] != 1 && sq.dPath[cell] != 2) {
                                continue;
                            }
                            // Path mode takes cells 1 or 2 steps from a path; turning by the
                            // opposite of toPath makes local +v point toward the path.
                            rot = (sq.toPath[cell] + 2) % 4;
                            break;
                        case 4:
                            if (!sq.street[cell]) {
                                continue;
                            }
                            rot = -1;
                            // Street mode takes the first direction, in N, E, S, W order, whose
                            // neighbour is road or walkway; local +v then points away from the
                            // street, into the square.
                            for (int dir = 0; dir < 4 && rot < 0; dir++) {
                                int nx = cx + DX[dir];
                                int nz = cz + DZ[dir];
                                if (d.inside(nx, nz)
                                        && (d.raster.road[nx + nz * w] || d.raster.walk[nx + nz * w])) {
                                    rot = dir;
                                }
                            }
                            if (rot < 0) {
                                continue;
                            }
                            break;
                        case 5: {
                            if (Double.isNaN(sq.qx)) {
                                continue;
                            }
                            // Focus mode needs a target 3 to 7.5 blocks from the cell centre. It
                            // takes the target's main axis direction and adds 2, so local +v
                            // points at the target; example: target due east gives axis direction
                            // 1 and rotation 3, whose +v is east.
                            double dx = sq.qx - (cx + 0.5);
                            double dz = sq.qz - (cz + 0.5);
                            double dist = Math.hypot(dx, dz);
                            if (dist < 3.0 || dist > 7.5) {
                                continue;
                            }
                            rot = ((Math.abs(dx) >= Math.abs(dz) ? (dx > 0.0 ? 1 : 3) : (dz > 0.0 ? 2 : 0)) + 2) % 4;
                            break;
                        }
                        default:
                            rot = d.pick(d.hash(hash, cell, 2L), 4);
                            break;
                    }
                    tries--;
                    Put put = new Put(sq, cx, cz, rot, variant);
                    if (lay.lay(put) && put.commit()) {
                        // The winning anchor and rotation are kept for focusOn.
                        sq.lastX = cx;
                        sq.lastZ = cz;
                        sq.lastR = rot;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sets the focus target qx, qz to the centre of local cell (following, across) of the last
     * successful placement, using the same rotation as Put.x and Put.z. Example: after a sandpit
     * placed with rotation 1 at (10, 20), focusOn(2, 1) gives (9.5, 22.5).
     */
    private void focusOn(Sq s, double following, double across) {
        double tx, tz;
        switch (s.lastR) {
            case 1 -> {
                tx = s.lastX - across;
                tz = s.lastZ + following;
            }
            case 2 -> {
                tx = s.lastX - following;
                tz = s.lastZ - across;
            }
            case 3 -> {
                tx = s.lastX + across;
                tz = s.lastZ - following;
            }
            default -> {
                tx = s.lastX + following;
                tz = s.lastZ + across;
            }
        }
        s.qx = tx + .5;
        s.qz = tz + .5;
    }

    /**
     * Deterministic per-square draw in 0..n-1; each salt gives an independent choice.
     */
    private int pick(Sq s, long salt, int n) {
        return d.pick(d.hash(s.h, salt, 9700L), n);
    }

    /**
     * persistent=true is the leaves block-state property that keeps leaves from decaying away from
     * a log.
     */
    private BlockState leaves(String wood) {
        return V5Decor.mc(wood + "_leaves", "persistent", "true");
    }

    /**
     * The two cells ahead must be usable before any seat is tried; the palette pair comes first,
     * then MORE_BENCHES. The anchor cell is recorded as a seat cell.
     */
    private boolean bench(Put put, int ox, int oz, String facing, boolean swap) {
        if (!view(put, ox, oz, facing)) {
            return false;
        }
        if (bench0(put, ox, oz, facing, swap)) {
            return true;
        }
        for (String model : MORE_BENCHES) {
            if (put.model(ox, oz, model, facing)) {
                put.seatCells.add(new int[]{put.x(ox, oz), put.z(ox, oz)});
                return true;
            }
        }
        return false;
    }

    /** Vor der Bank muessen zwei Zellen frei und unversperrt bleiben. */
    private boolean view(Put put, int ox, int oz, String facing) {
        // The facing works on local offsets. A cell ahead fails if it is outside the area, already
        // occupied, or claimed by this Put on level 1 (mask bit 2); ground-only claims there do
        // not block.
        int dir = dirIndex(facing);
        for (int step = 1; step <= 2; step++) {
            int x = put.x(ox + DX[dir] * step, oz + DZ[dir] * step);
            int z = put.z(ox + DX[dir] * step, oz + DZ[dir] * step);
            if (!put.s.area(x, z) || put.s.occ[put.s.li(x, z)]) {
                return false;
            }
            if (put.mask.containsKey(put.key(x, z))
                    && (put.mask.get(put.key(x, z)) & 2) != 0) {
                return false;
            }
        }
        return true;
    }

    private boolean bench0(Put put, int ox, int oz, String facing, boolean swap) {
        Pal pal = put.s.pal;
        // swap reverses the palette order, so two benches of one group can show different models.
        for (int bench : swap ? new int[]{pal.bench2(), pal.bench1()} : new int[]{pal.bench1(), pal.bench2()}) {
            if (bench != STAIRS) {
                if (put.model(ox, oz, BENCHES[bench], facing)) {
                    put.seatCells.add(new int[]{put.x(ox, oz), put.z(ox, oz)});
                    return true;
                }
            } else {
                // Drei Holztreppen quer zur Blickrichtung bilden eine Sitzreihe.
                String stairFacing = V5Decor.opposite(put.face(facing));
                BlockState state = V5Decor.mc(pal.wood() + "_stairs", "facing", stairFacing, "half", "bottom",
                        "shape", "straight");
                boolean alongX = facing.equals("north") || facing.equals("south");
                int[] offX = alongX ? new int[]{-1, 0, 1} : new int[]{0, 0, 0};
                int[] offZ = alongX ? new int[]{0, 0, 0} : new int[]{-1, 0, 1};
                boolean fits = true;
                for (int k = 0; k < 3; k++) {
                    fits &= put.fits(ox + offX[k], oz + offZ[k]);
                }
                if (fits) {
                    for (int k = 0; k < 3; k++) {
                        put.set(ox + offX[k], oz + offZ[k], 0, state);
                    }
                    put.seatCells.add(new int[]{put.x(ox, oz), put.z(ox, oz)});
                    // Returns put.ok without trying the second palette bench, so a failed stair
                    // set fails the whole bench.
                    return put.ok;
                }
            }
        }
        return false;
    }

    /**
     * Marks the row one step ahead as keep on commit, centred on the seat: width 3 gives offsets
     * -1 to 1 across the facing.
     */
    private void seatFront(Put put, int ox, int oz, String facing, int width) {
        int dir = dirIndex(facing);
        int dx = DX[dir];
        int dz = DZ[dir];
        for (int off = -width / 2; off <= width / 2; off++) {
            put.clear(ox + dx + (dz != 0 ? off : 0), oz + dz + (dx != 0 ? off : 0));
        }
    }

    /**
     * Tries the palette's two bins in order; the placed cell is recorded, and bins() later
     * subtracts these from its target.
     */
    private boolean bin(Put put, int ox, int oz, String facing, boolean swap) {
        Pal pal = put.s.pal;
        String[] models = swap ? new String[]{pal.bin2(), pal.bin1()} : new String[]{pal.bin1(), pal.bin2()};
        for (String model : models) {
            if (put.model(ox, oz, model, facing)) {
                put.binCells.add(new int[]{put.x(ox, oz), put.z(ox, oz)});
                return true;
            }
        }
        return false;
    }

    /**
     * Style = (palette plant + shift) mod 4; floorMod keeps a negative shift in range. The hash
     * comes from the world cell, so the same cell always gets the same pot and plant.
     */
    private boolean planter(Put put, int ox, int oz, int shift) {
        int kind = Math.floorMod(put.s.pal.plant() + shift, 4);
        long hash = d.hash(put.x(ox, oz), put.z(ox, oz), 9810L);
        switch (kind) {
            case 0:
            case 1:
                // Styles 0 and 1 try one potted-plant model and fall back to the other.
                if (put.model(ox, oz, kind == 0 ? "pottedplant" : "pottedplant_2", "south")) {
                    return true;
                }
                return put.model(ox, oz, kind == 0 ? "pottedplant_2" : "pottedplant", "south");
            case 2: {
                if (!put.fits(ox, oz)) {
                    return false;
                }
                String[] pots = {"white_terracotta", "light_gray_terracotta", "brown_terracotta", "terracotta"};
                // Living azaleas only outside desert and ruined biomes; there a dead bush sits on
                // the terracotta.
                String plant = !dry() && !ruined()
                        ? d.pick(hash, 3) == 0 ? "flowering_azalea" : "azalea"
                        : "dead_bush";
                put.col(ox, oz, V5Decor.mc(pots[d.pick(hash >>> 4, pots.length)]), V5Decor.mc(plant));
                return put.ok;
            }
            default: {
                if (!put.fits(ox, oz)) {
                    return false;
                }
                String[] potted = !dry() && !ruined()
                        ? new String[]{"potted_fern", "potted_azalea_bush", "potted_red_tulip",
                        "potted_spruce_sapling", "potted_flowering_azalea_bush", "potted_birch_sapling"}
                        : new String[]{"potted_dead_bush", "potted_cactus", "flower_pot"};
                put.col(ox, oz, V5Decor.mc(potted[d.pick(hash >>> 8, potted.length)]));
                return put.ok;
            }
        }
    }

    /** Baumarten: 0 Eiche, 1 Birke, 2 Schwarzeiche, 3 Fichte, 4 toter Stamm, 5 Akazie. */
    private boolean tree(Put put, int ox, int oz, int kind) {
        // Height 3 or 4 from the world cell's hash. The trunk needs a free ground cell; leaves on
        // level 2 and higher use the over test, so a crown may overhang path or keep cells.
        long hash = d.hash(put.x(ox, oz), put.z(ox, oz), 9820L);
        int height = 3 + d.pick(hash, 2);
        String log;
        switch (kind) {
            case 1 -> log = "birch_log";
            case 2 -> log = "dark_oak_log";
            case 3 -> log = "spruce_log";
            case 4 -> log = d.pick(hash >>> 2, 2) == 0 ? "stripped_dark_oak_log" : "stripped_spruce_log";
            case 5 -> log = "acacia_log";
            default -> log = "oak_log";
        }
        String wood;
        switch (kind) {
            case 1 -> wood = "birch";
            case 2 -> wood = "dark_oak";
            case 3 -> wood = "spruce";
            case 5 -> wood = "acacia";
            default -> wood = "oak";
        }
        if (!put.fits(ox, oz)) {
            return false;
        }
        for (int y = 0; y < height; y++) {
            put.set(ox, oz, y, V5Decor.mc(log, "axis", "y"));
        }
        // The trunk cell and each of its four neighbours (each on a coin flip) get a dirt ground
        // swap.
        put.ground(ox, oz, V5Decor.mc(d.pick(hash >>> 4, 2) == 0 ? "rooted_dirt" : "coarse_dirt"));
        for (int dir = 0; dir < 4; dir++) {
            if (d.pick(hash >>> (6 + dir), 2) == 0) {
                put.ground(ox + DX[dir], oz + DZ[dir], V5Decor.mc("coarse_dirt"));
            }
        }
        // A dead trunk (kind 4) gets two fence stubs on two different sides, one and two levels
        // below the top, instead of leaves.
        if (kind == 4) {
            // Tote Staemme bekommen statt Laub zwei Zaunstummel als Aeste.
            String fence = log.contains("spruce") ? "spruce_fence" : "dark_oak_fence";
            int first = d.pick(hash >>> 12, 4);
            int second = (first + 1 + d.pick(hash >>> 14, 3)) % 4;
            put.set(ox + DX[first], oz + DZ[first], height - 1, V5Decor.mc(fence));
            put.set(ox + DX[second], oz + DZ[second], height - 2, V5Decor.mc(fence));
            return put.ok;
        }
        BlockState state = leaves(wood);
        // Spruce crowns start one level lower and add a ring above plus two tip blocks; other
        // trees get a second layer on the four side cells. Corners of the crown appear with chance
        // 2/3.
        int crown = kind == 3 ? height - 2 : height - 1;
        for (int lx = -1; lx <= 1; lx++) {
            for (int lz = -1; lz <= 1; lz++) {
                if (lx != 0 || lz != 0) {
                    boolean corner = lx != 0 && lz != 0;
                    if (!corner || d.pick(hash >>> (16 + (lx + 1) * 3 + lz + 1), 3) != 0) {
                        put.set(ox + lx, oz + lz, crown, state);
                        if (!corner && kind != 3) {
                            put.set(ox + lx, oz + lz, crown + 1, state);
                        }
                    }
                }
            }
        }
        if (kind == 3) {
            for (int dir = 0; dir < 4; dir++) {
                put.set(ox + DX[dir], oz + DZ[dir], crown + 1, state);
            }
            put.set(ox, oz, height, state);
            put.set(ox, oz, height + 1, state);
        } else {
            put.set(ox, oz, height, state);
            // Acacia gets one leaf block above the trunk, the other kinds two.
            if (kind != 5) {
                put.set(ox, oz, height + 1, state);
            }
        }
        if (!dry() && !cold() && put.ok) {
            // Etwas Laubstreu auf zwei Nachbarzellen.
            for (int k = 0; k < 2; k++) {
                int pick = d.pick(hash >>> (40 + k * 3), 8);
                // pick 0..7 maps onto the eight neighbours: 0 to 2 are (-1..1, -1), 3 and 4 are
                // (-1, 0) and (1, 0), 5 to 7 are (-1..1, +1).
                int lx = pick < 3 ? pick - 1 : pick < 5 ? pick == 3 ? -1 : 1 : pick - 6;
                int lz = pick < 3 ? -1 : pick < 5 ? 0 : 1;
                if (put.fits(ox + lx, oz + lz)) {
                    put.set(ox + lx, oz + lz, 0,
                            V5Decor.mc("leaf_litter", "segment_amount", String.valueOf(1 + d.pick(hash >>> (50 + k), 4)),
                                    "facing", F[d.pick(hash >>> (54 + k * 2), 4)]));
                }
            }
        }
        return put.ok;
    }

    /**
     * The parasol sits on level 2 above two pole blocks; parasol models are tried from start on,
     * wrapping around, until one passes box, budget and spacing checks.
     */
    private boolean parasol(Put put, int ox, int oz, int start) {
        if (!put.fits(ox, oz)) {
            return false;
        }
        BlockState pole = V5Decor.b("roadsignpole", "facing", "south");
        if (pole == null) {
            return false;
        }
        for (int k = 0; k < PARASOLS.length; k++) {
            if (put.modelAt(ox, oz, 2, PARASOLS[(start + k) % PARASOLS.length], "south")) {
                put.set(ox, oz, 0, pole);
                put.set(ox, oz, 1, pole);
                return put.ok;
            }
        }
        return false;
    }

/*
 * Plätze: Cafétische, Marktstände, Kistenhaufen, Laternen, Denkmäler und
 * Brunnen. Blöcke werden ausschliesslich über den {@link Put} gesetzt.
 */

    /**
     * Cafétisch bei (cx, cz) mit zwei oder drei Stühlen ringsum, auf Wunsch
     * ein Sonnenschirm an einer der Ecken. Braucht mindestens zwei freie
     * Nachbarfelder.
     */
    private boolean cafeSet(Put p, int cx, int cz, int v, boolean parasol) {
        // At least two of the four side cells must fit so the set gets chairs.
        Sq s = p.s;
        int open = 0;
        for (int dr = 0; dr < 4; dr++) if (p.fits(cx + DX[dr], cz + DZ[dr])) open++;
        if (!p.fits(cx, cz) || open < 2) return false;
        int set = p.set;
        // A group id of its own for this set: marks of the current group do not block each other
        // in tooNear, so chairs of one table may stand together, while earlier groups still count.
        // The old id is restored in finally.
        p.set = 100 + v;
        try {
            if (!p.firstFit(cx, cz, "south", Math.floorMod(v + s.pal.plant(), CAFE_TABLES.length), CAFE_TABLES)) return false;
            // Two or three seats, starting at a hashed side and going round.
            int seats = 2 + d.pick(d.hash(s.h, v, 9830L), 2);
            int offS = d.pick(d.hash(s.h, v, 9831L), 4);
            int placed = 0;
            int roll = d.pick(d.hash(s.h, v, 9832L), CHAIRS.length);
            String fixed = null; // der erste gesetzte Stuhl wird an den übrigen Seiten zuerst versucht
            chairs:
            for (int k = 0; k < 4 && placed < seats; k++) {
                int dr = (offS + k) % 4;
                int sx = cx + DX[dr], sz = cz + DZ[dr];
                // Each chair faces back toward the table.
                String model = F[(dr + 2) % 4];
                if (!p.fits(sx, sz)) continue;
                // The first chair model that fits is tried first on every other side, so one table
                // usually gets matching chairs; when it fails (budget, spacing), the remaining
                // models are tried.
                if (fixed != null && p.model(sx, sz, fixed, model)) { placed++; continue; }
                for (int c = 0; c < CHAIRS.length; c++) {
                    String m = CHAIRS[(roll + c) % CHAIRS.length];
                    if (!m.equals(fixed) && p.model(sx, sz, m, model)) {
                        if (fixed == null) fixed = m;
                        placed++;
                        continue chairs;
                    }
                }
            }
            // A table without chairs fails the whole Put.
            if (placed == 0) return p.fail().ok;
            if (parasol) {
                for (int k = 0; k < 4; k++) {
                    // The parasol tries the four diagonal corners; the first one that holds a
                    // parasol ends the search.
                    int px = cx + (k % 2 == 0 ? 1 : -1), pz = cz + (k < 2 ? 1 : -1);
                    if (p.fits(px, pz) && parasol(p, px, pz, s.pal.parasol0() + v)) break;
                }
            }
            return p.ok;
        } finally {
            p.set = set;
        }
    }

    /**
     * Straßenlaterne auf dem Mast ({@code street_pole}). Sorten 0 bis 2
     * tragen einen Modellkopf ({@link B7Lampen}), alle anderen eine
     * klassische Laterne auf drei Mastblöcken.
     */
    private boolean lamp(Put p, int x, int z, int v, boolean operable, String face) {
        // Palette lamp styles 0 to 2 give four pole blocks with a model head on level 4; any other
        // style gives three poles with a classic lamp on top.
        BlockState stopfen = V5Decor.b("street_pole", "axis", "y");
        if (v >= 0 && v <= 2) { // vier Mastblöcke, darauf der Modellkopf
            if (stopfen == null || !p.fits(x, z)) return false;
            String model = v == 0 ? (operable ? "streetlamp_1" : "streetlamp_3")
                : v == 1 ? (operable ? "streetlamp_2" : "streetlamp_4")
                : (operable ? "parkstreetlights" : "parkstreetlights_2");
            for (int h = 0; h < 4; h++) p.set(x, z, h, stopfen);
            // The begin/end pair brackets the head's modelAt call with the lamp's world position,
            // its lit state and whether the biome is ruined.
            B7Lampen.begin(p.x(x, z), p.z(x, z), operable, ruined());
            boolean ok = p.modelAt(x, z, 4, model, face);
            B7Lampen.end();
            return ok && p.ok;
        }
        // The classic lamp is charged against the lantern budget via note before anything is set.
        if (stopfen == null || !p.fits(x, z) || !p.note("minecraft:lantern", x, z)) return false;
        B7Altwelt.merkePost(p.s.pal.post());
        BlockState s = V5Decor.b("street_pole", "axis", "y");
        p.col(x, z, s, s, s, V5Decor.mc("classic_lamp", "hanging", "false"));
        return p.ok;
    }

    /**
     * Umgestürzte Laterne: ein Maststumpf, davor drei Rohrstücke am Boden
     * und am Ende der abgefallene Kopf.
     */
    private boolean fallenLamp(Put p, int x, int z) {
        // A two-block stump, three pipe models lying along +v, and the head on the ground at (0,
        // 4); if any pipe fails the whole Put fails.
        BlockState s = V5Decor.b("street_pole", "axis", "y");
        if (s == null || !p.fits(x, z)) return false;
        p.col(x, z, s, s); // Stumpf, zwei Blöcke
        // Restmast als liegendes Rohr
        for (int k = 1; k <= 3; k++) {
            if (!p.model(x, z + k, "steelpipe", "south")) return p.fail().ok;
        }
        p.set(x, z + 4, 0, B7Lampen.fallenHead(p.fits(x, z + 4), p.face("south")));
        return p.ok;
    }

    /**
     * Kleiner Markt: eine Budenreihe mit zwei bis vier Ständen, ab 700
     * Zellen dazu eine Gegenreihe. Gelingt die Reihe nicht, stehen zwei
     * Einzelbuden. Dazu Kistenhaufen, ein Cafétisch und zwei Einzelmodelle.
     */
    private void market(Sq sq) {
        // große Plätze bauen den Markt zum Basar: eine zweite Reihe gegenüber
        int kdn = Math.min(4, 2 + sq.cells / 500);
        // Stall count min(4, 2 + cells/500): 1200 cells give 4. From 700 cells a second, facing
        // row is added.
        boolean basar = sq.cells >= 700;
        // First try: a stall row on a rim cell, needing at least two stalls.
        if (!place(sq, 0, 100, 200, p -> {
            int by = stallRow(p, kdn, 101);
            if (by < 2) return false;
            if (basar) {
                // Gegenreihe, zur ersten Reihe hin gedreht
                int ok2 = 0;
                for (int q = 0; q < kdn; q++) {
                    // The rear row is turned round, so anchors run backwards from (by - 1) * 4 +
                    // 2. Example by = 3: the rear stall at 10 covers parent u 7..11, the same span
                    // as the third front stall at 8.
                    int rx = (by - 1) * 4 + 2 - q * 4;
                    int bsor = Math.floorMod(d.pick(d.hash(sq.h, 102L, q), 5) + q + 2, 5);
                    if (stallIn(p, p.x(rx, 6), p.z(rx, 6), (p.r + 2) % 4, bsor, 600 + q)) ok2++;
                }
                // Gasse zwischen den beiden Reihen freiräumen
                for (int q = -1; q <= 4 * by; q++) for (int mh = 2; mh <= 4; mh++) p.clear(q, mh);
            }
            return p.ok;
        })) for (int q = 0; q < 2; q++) {
            // Each lambda needs its own effectively final copy of the loop value.
            final int krug = q; // kein Lambda darf die laufende Schleife mitnutzen
            place(sq, 3, 120 + q, 120, p -> stall(p, krug, krug));
        }
        // Crate piles: 2 + cells/700.
        for (int i = 0; i < 2 + sq.cells / 700; i++) {
            final int krug = i; place(sq, 0, 130 + i, 40, p -> crates(p, krug));
        }
        place(sq, 1, 140, 60, p -> cafeSet(p, 0, 0, 3, true));
        place(sq, 3, 141, 40, p -> p.model(0, 0, "shopping_cart", F[pick(sq, 142, 4)]));
        place(sq, 3, 143, 40, p -> p.model(0, 0, "zcraft_decorations:mu_tuo_1", "south"));
    }

    /**
     * Eine Bude der Sorte {@code v}: Holzstand mit Plane (0 und 1),
     * Imbissstände (2 und 3), sonst ein Tisch mit Kisten. {@code n} streut
     * den Zufall; {@code s} liefert die Platz-Palette (wood, awning0).
     */
    private boolean stall(Put p, int v, int n) {
        // Each stall draws from its own hash of the square and n.
        Sq s = p.s;
        long hs = d.hash(s.h, n, 9840L);
        switch (v) {
            case 0, 1: { // Holzstand mit Plane
                String fence = s.pal.wood() + "_fence"; // Zaun aus dem Holz der Palette
                // jede Bude nimmt eine andere Plane
                String awn = AWNINGS[(s.pal.awning0() + 3 * s.awnings++) % AWNINGS.length];
                // Needs the counter row u -1 to 3 on ground level and one awning under the budget
                // at (1, 0); the five awning pieces themselves are placed uncounted.
                if (!p.fitsRect(-1, 0, 3, 0) || !p.note("doomsday_decoration:" + awn, 1, 0)) return false;
                // Theke: Fass, Bretter oder Stamm im Wechsel
                BlockState[] back = new BlockState[] {
                    V5Decor.mc("barrel", "facing", "up"),
                    V5Decor.mc(s.pal.wood() + "_planks"),
                    V5Decor.mc("stripped_" + (s.pal.wood().equals("dark_oak") ? "dark_oak" : "spruce") + "_log",
                        "axis", p.face("east").equals("east") || p.face("east").equals("west") ? "x" : "z")};
                int spot = d.pick(hs >>> 10, back.length);
                for (int q = -1; q <= 3; q++) {
                    if (q == -1 || q == 3) {
                        // Zaunpfosten an beiden Enden, drei Blöcke hoch
                        for (int mh = 0; mh <= 2; mh++) p.set(q, 0, mh, V5Decor.mc(fence));
                        continue;
                    }
                    // ein Fass nur, wenn es gesetzt werden darf, sonst Bretter
                    int st = (spot + q) % back.length;
                    if (st == 0 && !p.note("minecraft:barrel", q, 0)) st = 1;
                    p.set(q, 0, 0, back[st]);
                    p.modelAt(q, 0, 2, awn, "south", false);
                }
                // manchmal eine Waage in der Mitte der Theke
                int dreh = d.pick(hs >>> 4, 2) == 0 && p.modelAt(1, 0, 1, "scale", "south") ? 1 : -9;
                // Ware auf der Theke: das erste Modell, das passt
                int ware = d.pick(hs >>> 12, GOODS.length);
                for (int q = 0; q <= 2; q++) {
                    if (q == dreh) continue;
                    for (int pr = 0; pr < GOODS.length && !p.modelAt(q, 0, 1,
                            GOODS[(ware + q * 4 + pr) % GOODS.length], "south"); pr++) {}
                }
                // neben dem Stand Kürbis, Melone oder Heu, sonst eine Kiste
                String[] knoll = {"pumpkin", "melon", "hay_block", "carved_pumpkin"};
                // A raised group id puts the side item in its own group, so tooNear checks it
                // against this stall's own pieces of the same kind.
                p.set += 500;
                if (p.fits(-2, 0) && d.pick(hs >>> 6, 2) == 0) {
                    String kn = knoll[d.pick(hs, knoll.length)];
                    p.col(-2, 0, kn.equals("hay_block") ? V5Decor.mc(kn, "axis", "y")
                        : kn.equals("carved_pumpkin") ? V5Decor.mc(kn, "facing", p.face("south"))
                            : V5Decor.mc(kn));
                } else if (p.fits(-2, 0)) {
                    p.firstFit(-2, 0, "south", d.pick(hs >>> 8, CRATES.length), CRATES);
                }
                p.set -= 500;
                // The two cells in front of the counter's middle stay free.
                p.clear(1, 1).clear(1, 2); // vor der Theke bleibt Platz
                return p.ok;
            }
            case 2: { // Imbissstand
                if (!p.model(0, 0, "foodstand_1", "south")) return false;
                p.clear(0, 2);
                return p.ok;
            }
            case 3: { // Imbissstand mit Kiste daneben
                if (!p.model(0, 0, "foodstand_3", "south")) return false;
                p.clear(0, 1).clear(1, 1);
                if (p.fits(-1, 0)) p.firstFit(-1, 0, "south", d.pick(hs, CRATES.length), CRATES);
                return p.ok;
            }
            default: { // Tisch mit Kisten
                if (!p.model(0, 0, "zcraft_decorations:sfz_zhuozi", "south")) return false;
                // Kisten links und rechts vom Tisch
                for (byte sd = -1; sd <= 2; sd += 3)
                    if (p.fits(sd, 0)) p.firstFit(sd, 0, "south", d.pick(hs >>> (2 + sd), CRATES.length), CRATES);
                // manchmal ein Sonnenschirm davor
                if (d.pick(hs >>> 6, 2) == 0) parasol(p, 0, 1, s.pal.parasol0() + 2);
                return p.ok;
            }
        }
    }

    /**
     * Waren-Haufen: zwei bis vier Kisten oder Fässer in zwei Spalten.
     */
    private boolean crates(Put p, int v) {
        // Two to four pieces laid in two columns, (i mod 2, i / 2). Each is a barrel one time in
        // four if the barrel budget allows, else the first crate model that fits. Succeeds with at
        // least one piece.
        long hs = d.hash(p.s.h, v, 9850L);
        int n = 2 + d.pick(hs, 3), ok = 0;
        for (int i = 0; i < n; i++) {
            int dx = i % 2;
            int dz = i / 2;
            if (!p.fits(dx, dz)) continue;
            if (d.pick(hs >>> (4 + i), 4) == 0 && p.note("minecraft:barrel", dx, dz)) {
                p.col(dx, dz, V5Decor.mc("barrel", "facing", "up"));
                ok++;
            } else if (p.firstFit(dx, dz, "south", d.pick(hs >>> (8 + i), CRATES.length), CRATES)) ok++;
        }
        return ok > 0 && p.ok;
    }

    /**
     * Denkmal in der Platzmitte mit zwei Bänken und einem Baum mit Bank.
     * Hat der Platz schon einen Fokus ({@code fx}), entsteht nur eine
     * Wasserstelle.
     */
    private void memorial(Sq b) {
        // A square with a focus (roundabout island) gets a water point instead of a monument.
        if (!Double.isNaN(b.fx)) { waterPoint(b); return; }
        // Squares of 900 cells or more get the large plinth (kind 3) with chance 2/3; otherwise a
        // draw of 3 becomes the fountain (4), and draws 0 to 2 give sculpture, cube or column.
        int kind = b.cells >= 900 && pick(b, 202, 3) != 0 ? 3
            : pick(b, 200, 4) == 3 ? 4 : pick(b, 200, 4);
        // The cube is 2×2, so its focus is set at local (0.5, 0.5), its middle; the others focus
        // on the anchor.
        if (place(b, 1, 201, 300, p -> monument(p, kind)))
            focusOn(b, kind == 1 ? 0.5 : 0.0, kind == 1 ? 0.5 : 0.0);
        // zwei Bänke mit Sitzfläche davor
        for (int i = 0; i < 2; i++) {
            final int o = i;
            // Benches face the monument (mode 5) when a focus target exists, else they sit beside
            // a path.
            place(b, Double.isNaN(b.qx) ? 2 : 5, 210 + i, 80, p -> {
                if (!bench(p, 0, 0, "south", o == 1)) return false;
                seatFront(p, 0, 0, "south", 3);
                return p.ok;
            });
        }
        place(b, 3, 220, 80, p -> treeBench(p, 0)); // Baum mit Bank
    }

    /**
     * Das Mittelstück bei (0,0): Skulptur (0), Würfel mit Laterne (1),
     * Säule (sonst), großer Sockel (3) oder Brunnen (4). Vor Skulptur,
     * Würfel und Säule stehen Blumen und Kerzen.
     */
    private boolean monument(Put p, int kind) {
        // Slab and every later choice come from one hash of the square and kind, so a rebuild at
        // another cell looks the same.
        Sq s = p.s;
        long hs = d.hash(s.h, kind, 9860L);
        BlockState slab = V5Decor.mc(d.pick(hs, 3) == 0
            ? "mossy_stone_brick_slab" : "stone_brick_slab", "type", "bottom");
        switch (kind) {
            case 0: { // Skulptur mit Trittstufen
                if (!p.model(0, 0, "sculpture", F[d.pick(hs >>> 2, 4)])) return false;
                for (int i = 0; i < 4; i++) p.set(DX[i], DZ[i], 0, slab);
                break;
            }
            case 1: { // 2×2-Würfel mit Laterne, ringsum Stufen
                for (int qx = 0; qx <= 1; qx++) for (int qz = 0; qz <= 1; qz++)
                    p.col(qx, qz, V5Decor.mc("stone_bricks"),
                        qx == 0 && qz == 0 ? V5Decor.mc("chiseled_stone_bricks") : null);
                p.set(0, 0, 2, V5Decor.mc("lantern", "hanging", "false"));
                for (int qx = -1; qx <= 2; qx++) {
                    p.set(qx, -1, 0, slab);
                    p.set(qx, 2, 0, slab);
                }
                // Slab ring round the 2×2 cube: rows -1 and 2 over x -1..2, plus the four side
                // cells.
                p.set(-1, 0, 0, slab).set(-1, 1, 0, slab).set(2, 0, 0, slab).set(2, 1, 0, slab);
                break;
            }
            case 3: { // großer Sockel mit Skulptur oder Säule, an den Ecken Blumen und Kerzen
                if (!p.fitsRect(-2, -2, 2, 2)) return false;
                BlockState base = V5Decor.mc(d.pick(hs >>> 2, 2) == 0 ? "stone_bricks" : "polished_andesite");
                for (int qx = -1; qx <= 1; qx++) for (int qz = -1; qz <= 1; qz++)
                    p.set(qx, qz, 0, qx == 0 && qz == 0 ? V5Decor.mc("chiseled_stone_bricks") : base);
                // Slabs on the outer ring of the 5×5 (Chebyshev distance 2) around the 3×3 stone
                // base.
                for (int qx = -2; qx <= 2; qx++) for (int qz = -2; qz <= 2; qz++)
                    if (Math.max(Math.abs(qx), Math.abs(qz)) == 2) p.set(qx, qz, 0, slab);
                if (!p.modelAt(0, 0, 1, "sculpture", F[d.pick(hs >>> 3, 4)])) {
                    // ohne Skulptur: Mauersäule mit Laterne
                    String wall = d.pick(hs >>> 2, 2) == 0 ? "stone_brick_wall" : "andesite_wall";
                    p.set(0, 0, 1, V5Decor.mc(wall)).set(0, 0, 2, V5Decor.mc(wall))
                        .set(0, 0, 3, V5Decor.mc("lantern", "hanging", "false"));
                }
                for (int i = 0; i < 4; i++) {
                    int cx = i % 2 == 0 ? -1 : 1;
                    int cz = i < 2 ? -1 : 1;
                    if (d.pick(hs >>> (6 + i), 3) != 0) {
                        p.set(cx, cz, 1, i % 2 == 0 ? V5Decor.mc("potted_" + (i == 0 ? "poppy" : "white_tulip"))
                            : V5Decor.mc("candle", "candles", String.valueOf(1 + d.pick(hs >>> (10 + i), 4)),
                                "lit", "false"));
                    }
                }
                // The plinth returns here, so it gets only its corner flowers and candles, not the
                // front row.
                return p.ok;
            }
            case 4:
                return fountain(p, hs);
            default: { // Säule mit Trittstufen
                String wall = d.pick(hs >>> 2, 2) == 0 ? "stone_brick_wall" : "andesite_wall";
                p.col(0, 0, V5Decor.mc("chiseled_stone_bricks"), V5Decor.mc(wall), V5Decor.mc(wall), V5Decor.mc(wall));
                for (int i = 0; i < 4; i++) p.set(DX[i], DZ[i], 0, slab); // Trittstufen an allen vier Seiten
                break;
            }
        }
        if (!p.ok) return false;
        // One side, 0 to 3, gets a row of three cells two steps out: a pot in the middle, candles
        // either side.
        int c = d.pick(hs >>> 6, 4); // Seite für Blumen und Kerzen
        // der 2×2-Würfel reicht nach Osten und Süden einen Block weiter
        int ex = 2 * DX[c] + (kind == 1 && DX[c] > 0 ? 1 : 0);
        int ez = 2 * DZ[c] + (kind == 1 && DZ[c] > 0 ? 1 : 0);
        // The empty entry gives plain candles.
        String[] col = {"", "white_", "red_", "black_", "yellow_"};
        for (int sd = -1; sd <= 1; sd++) {
            int gx = ex + (DZ[c] != 0 ? sd : 0), gz = ez + (DX[c] != 0 ? sd : 0);
            if (!p.fits(gx, gz)) continue;
            if (sd == 0) { // Topf mittig
                String[] pots = {"potted_poppy", "potted_white_tulip", "potted_lily_of_the_valley", "potted_oxeye_daisy"};
                String pot = pots[d.pick(hs >>> 9, pots.length)];
                if (p.note("minecraft:" + pot, gx, gz)) p.col(gx, gz, V5Decor.mc(pot));
                continue;
            }
            // Kerzen zu beiden Seiten
            String cn = col[d.pick(hs >>> (12 + sd + 1), col.length)] + "candle";
            if (p.note("minecraft:" + cn, gx, gz))
                p.col(gx, gz, V5Decor.mc(cn, "candles", String.valueOf(1 + d.pick(hs >>> (16 + sd + 1), 4)), "lit", "false"));
        }
        return p.ok;
    }

    /** Brunnen: Becken 5×5 mit Plattenrand, darin Wasser (trocken Sand,
     *  kalt Eis), in der Mitte eine Säule mit Laterne oder Blume. Der
     *  Ring um das Becken bleibt frei. */
    private boolean fountain(Put p, long hs) {
        // The basin needs all 25 cells of the 5×5 free at ground level.
        if (!p.fitsRect(-2, -2, 2, 2)) return false;
        // Both calls use the same bits and return the same value, so this is one three-way choice.
        BlockState slab = V5Decor.mc(d.pick(hs >>> 3, 3) == 0 ? "stone_brick_slab"
            : d.pick(hs >>> 3, 3) == 1 ? "smooth_stone_slab" : "polished_andesite_slab", "type", "bottom");
        BlockState wgrund = dry() ? V5Decor.mc("sand") // kein Wasser in der Wueste — nur das Becken bleibt
            : cold() ? V5Decor.mc("ice") : V5Decor.mc("water");
        // Outer ring: slabs; inner ring: ground swap to water, or sand in desert, or ice in snow.
        // The centre cell is left for the column.
        for (int q = -2; q <= 2; q++) for (int sd = -2; sd <= 2; sd++) {
            if (Math.max(Math.abs(q), Math.abs(sd)) == 2) p.set(q, sd, 0, slab);
            else if (q != 0 || sd != 0) {
                p.ground(q, sd, wgrund); // Beckengrund
                // Seerosen nur auf offenem Wasser und nicht in Ruinen; trocken ein toter Busch
                if (!dry() && !cold() && !ruined() && d.pick(hs >>> (8 + (q + 1) * 3 + sd + 1), 4) == 0)
                    p.set(q, sd, 0, V5Decor.mc("lily_pad"));
                else if (dry() && q == 1 && sd == -1) p.set(q, sd, 0, V5Decor.mc("dead_bush"));
                else p.fill0(p.x(q, sd), p.z(q, sd));
            }
        }
        String wall = d.pick(hs >>> 5, 2) == 0 ? "stone_brick_wall" : "andesite_wall";
        String crown = d.pick(hs >>> 6, 2) == 0 ? "potted_red_tulip" : "lantern";
        if (dry() || ruined()) crown = "lantern"; // in Wueste und Zerfall kein Gaertnern mehr
        BlockState cap = crown.equals("lantern")
            ? V5Decor.mc("lantern", "hanging", "false")
            : V5Decor.mc(crown);
        // Without budget for the top piece it is left out; col skips a null state, so only base
        // and wall stand.
        if (!p.note("minecraft:" + crown, 0, 0)) cap = null;
        // Mittelsäule: Sockel, Mauer, oben Laterne oder Blume
        p.col(0, 0, V5Decor.mc("chiseled_stone_bricks"), V5Decor.mc(wall), cap);
        // Ring um das Becken freiräumen
        for (int q = -3; q <= 3; q++) for (int sd = -3; sd <= 3; sd++)
            if (Math.max(Math.abs(q), Math.abs(sd)) == 3) p.clear(q, sd);
        return p.ok;
    }

/*
 * Moebliert Stadtplaetze je nach Thema des Platzes.
 */

    /** Wasserstelle knapp ausserhalb des Fokus-Rings, zum Fokus ausgerichtet. */
    private void waterPoint(Sq sq) {
        // Scans area cells that are not keep, lie 0.5 to 2.5 blocks outside the focus ring and at
        // least 2 steps from a path. The score is distance plus a random 0 to 3, so it prefers
        // close cells without always taking the closest.
        double best = Double.MAX_VALUE;
        int bx = 0, bz = 0, bf = 0;
        for (int i = 0; i < sq.W * sq.H; i++) {
            if (!sq.area[i] || sq.keep[i]) {
                continue;
            }
            int x = sq.x0 + i % sq.W, z = sq.z0 + i / sq.W;
            double d = Math.hypot(x + 0.5 - sq.fx, z + 0.5 - sq.fz);
            if (d < sq.fr + 0.5 || d > sq.fr + 2.5) {
                continue;
            }
            if (sq.dPath[i] < 2) {
                continue;
            }
            double score = d + this.d.pick(this.d.hash(sq.h, i, 9870L), 4);
            if (score < best) {
                best = score;
                bx = x;
                bz = z;
                double ddx = sq.fx - (x + 0.5), ddz = sq.fz - (z + 0.5);
                // The rotation makes local +v point toward the focus; example: focus to the east
                // gives 3, whose +v is east.
                bf = Math.abs(ddx) >= Math.abs(ddz) ? (ddx > 0 ? 3 : 1) : (ddz > 0 ? 0 : 2);
            }
        }
        if (best < Double.MAX_VALUE) {
            // This Put is built and committed directly, not through place; parts that fail are
            // left out and the rest is kept.
            Put put = new Put(sq, bx, bz, bf, false);
            // Tisch mit Kanistern und Eimern links und rechts.
            put.model(0, 0, "zcraft_decorations:sfz_zhuozi", "south");
            String[] sskul = {"zcraft_decorations:sfz_youtong", "bucket",
                "zcraft_decorations:sfz_zhuangmanshuilanzi", "gastank"};
            int k0 = pick(sq, 300L, sskul.length);
            int k = 0;
            for (int dx : new int[]{-2, -1, 2, 3}) {
                if (put.fits(dx, 0)) {
                    put.model(dx, 0, sskul[(k0 + k) % sskul.length], "south");
                }
                k++;
            }
            put.commit();
        }
        // Absperrung; Ersatzmodell, wo die Barriere nicht passt.
        place(sq, 2, 310L, 60, put -> {
            int n = 3 + pick(sq, 311L, 2);
            for (int k = 0; k < n; k++) {
                if (!put.model(k, 0, "isolationbarrier_1", "south")) {
                    put.model(k, 0, "zcraft_decorations:sfz_luzhang", "south");
                }
            }
            return put.ok;
        });
        // Info-Tafel.
        place(sq, 0, 320L, 60, put -> noticeBoard(put, 0, 0));
        // Baum mit Bank, dazu zwei Baenke.
        place(sq, 3, 330L, 80, put -> treeBench(put, 0));
        for (int v = 0; v < 2; v++) {
            final int vv = v;
            place(sq, 5, 340 + v, 80, put -> {
                if (!bench(put, 0, 0, "south", vv == 1)) {
                    return false;
                }
                seatFront(put, 0, 0, "south", 3);
                return put.ok;
            });
        }
    }

    /** Freiflaechencafe mit Tischsaetzen, Pflanzkuebeln und Schild. */
    private void cafe(Sq sq) {
        // Two squares in three get their own floor under the tables.
        boolean erhoeht = pick(sq, 400L, 3) != 0; // 2/3 mit eigenem Bodenbelag
        String[] wk = {sq.pal.wood() + "_planks", "smooth_stone",
            "polished_andesite", "bricks"};
        BlockState boden = V5Decor.mc(wk[pick(sq, 401L, wk.length)]);
        // Zwei bis vier Tisch-Einheiten.
        int tische = Math.min(4, 2 + sq.cells / 500);
        place(sq, 0, 402L, 120, put -> {
            int n = 0;
            for (int k = 0; k < tische; k++) {
                int dx = k * 4;
                if (!put.fits(dx, 2)) {
                    break;
                }
                boolean oben = d.pick(d.hash(sq.h, k, 403L), 4) != 0;
                if (!cafeSet(put, dx, 2, k, oben)) {
                    break;
                }
                n++;
            }
            if (n < 2) {
                return false;
            }
            if (erhoeht) {
                // The floor runs from u -1 to 4n - 2 over v 1 to 3; example n = 3 covers u -1 to
                // 10.
                for (int x = -1; x <= n * 4 - 2; x++) {
                    for (int y = 1; y <= 3; y++) {
                        put.ground(x, y, boden);
                    }
                }
            }
            // Pflanzkuebel an beiden Enden.
            if (put.fits(-2, 2)) {
                planter(put, -2, 2, 0);
            }
            if (put.fits(n * 4 - 1, 2)) {
                planter(put, n * 4 - 1, 2, 1);
            }
            // Schild.
            if (put.fits(-2, 4)) {
                put.model(-2, 4, "sign", "south");
            }
            return put.ok;
        });
        // Einzelner Hocker oder Tisch, zufaellig gedreht.
        place(sq, 3, 410L, 60, put -> put.model(0, 0,
            pick(sq, 411L, 2) == 0 ? "zcraft_decorations:deng_zi_2" : "zcraft_decorations:zhuo_zi_1",
            F[pick(sq, 412L, 4)]));
        // Einzelnes Modell, zufaellig gedreht.
        place(sq, 3, 413L, 40, true, put ->
            put.model(0, 0, "zcraft_decorations:sfz_daoxiadehongdengzi",
                F[pick(sq, 414L, 4)]));
        // Einzelner Tischsatz.
        place(sq, 1, 420L, 60, put -> cafeSet(put, 0, 0, 5, true));
    }

    /** Bushaltestelle + Fahrradstaender. */
    private void bus(Sq sq) {
        // The shelter must stand on a street cell, so local +v points into the square and the
        // seats, facing local north, look toward the street.
        place(sq, 4, 500L, 120, put -> shelter(put));
        // Bike rack beside a path.
        place(sq, 2, 510L, 60, put -> bikeRack(put));
        // Fahrkartenautomat und Telefon, jeweils mit freier Zelle davor.
        place(sq, 0, 520L, 60, put -> put.model(0, 0,
            "zcraft_decorations:shou_piao_ji_1", "south") && put.clear(0, 1).ok);
        place(sq, 0, 530L, 60, put -> put.model(0, 0,
            "publictelephone", "south") && put.clear(0, 1).ok);
    }

    /** 5x2-Unterstand: Mauerstuetzen, Glasrueckwand, Plattendach, Sitz, Haltestellenschild. */
    private boolean shelter(Put put) {
        Sq sq = put.s;
        BlockState wand = V5Decor.mc(d.pick(sq.h >>> 5, 2) == 0
            ? "deepslate_brick_wall" : "polished_blackstone_wall");
        BlockState dach = V5Decor.mc(d.pick(sq.h >>> 6, 2) == 0
            ? "deepslate_brick_slab" : "smooth_stone_slab", "type", "bottom");
        BlockState glas = V5Decor.mc("glass_pane");
        // 5 wide and 2 deep: posts at u 0 and 4 in both rows, glass in the back row, and a slab
        // roof on level 3 over all ten cells.
        for (int x = 0; x <= 4; x++) {
            boolean stuetze = x == 0 || x == 4;
            for (int z = 1; z <= 2; z++) {
                if (stuetze) {
                    put.col(x, z, wand, wand, wand, dach);
                } else if (z == 2) {
                    put.col(x, z, glas, glas, glas, dach);
                } else {
                    put.set(x, z, 3, dach);
                }
            }
        }
        if (!put.ok) {
            return false;
        }
        // Sitz: ein Hocker oder zwei Baenke.
        String[] kotze = {"zcraft_decorations:mu_deng_zi", "bench"};
        String k = kotze[d.pick(sq.h >>> 7, 2)];
        if (k.equals("bench")) {
            // Two benches at u 1 and 3, or one stool in the middle.
            for (int x = 1; x <= 3; x += 2) {
                put.model(x, 1, "bench", "north");
            }
        } else {
            put.model(2, 1, k, "north");
        }
        // Haltestellenschild auf einem Pfosten.
        BlockState pfosten = V5Decor.b("roadsignpole", "facing", put.face("east"));
        // The sign post stands one cell past the shelter, at u 6, with the board on level 2.
        if (pfosten != null && put.fits(6, 0)) {
            put.set(6, 0, 0, pfosten);
            put.set(6, 0, 1, pfosten);
            put.modelAt(6, 0, 2, "bus_stop_board", "east");
        }
        // Abfalleimer.
        if (put.fits(-2, 1)) {
            bin(put, -2, 1, "north", false);
        }
        return put.ok;
    }

    /** Fahrradstaender aus Eisengittern. */
    private boolean bikeRack(Put put) {
        // Three or four bars along +u, all on fitting cells or the rack fails. Both end cells in
        // front are kept free.
        int n = 3 + d.pick(d.hash(put.s.h, put.ax, 9880L), 2); // 3-4 Staender
        for (int x = 0; x < n; x++) {
            if (!put.fits(x, 0)) {
                return false;
            }
            put.set(x, 0, 0, V5Decor.mc("iron_bars"));
        }
        // Auf Spielplaetzen gelegentlich ein Kinderwagen daneben.
        if (put.s.theme == Theme.SPIEL
                && d.pick(d.hash(put.s.h, put.az, 9881L), 2) == 0
                && put.fits(n, 0)) {
            put.model(n, 0, "stroller", "east");
        }
        put.clear(0, 1).clear(n - 1, 1);
        return put.ok;
    }

    /** Spielplatz: Sandflaeche mit Federwippen und Wippe, Eltern-Bank, Kinderwagen. */
    private void play(Sq sq) {
        // One of three spring-rider variants; the second rider uses the next one.
        String[] tiere = {"horse", "duck", "motorbike"};
        int ziel = pick(sq, 600L, 3);
        if (place(sq, 1, 601L, 200, put -> {
            // Sandflaeche 7x5; jede Zelle muss frei sein.
            for (int dx = -1; dx <= 5; dx++) {
                for (int dz = -1; dz <= 3; dz++) {
                    if (!put.s.free(put.x(dx, dz), put.z(dx, dz))) {
                        return false;
                    }
                }
            }
            for (int dx = -1; dx <= 5; dx++) {
                for (int dz = -1; dz <= 3; dz++) {
                    put.ground(dx, dz, V5Decor.mc("sand"));
                }
            }
            // Zwei Federwippen mit unterschiedlicher Variante.
            BlockState feder = V5Decor.b("b7_cities:spring_rider",
                "facing", put.face("south"), "variant", tiere[ziel]);
            BlockState feder2 = V5Decor.b("b7_cities:spring_rider",
                "facing", put.face("east"), "variant", tiere[(ziel + 1) % 3]);
            if (feder == null || !put.note("b7_cities:spring_rider", 0, 0)
                    || !put.note("b7_cities:spring_rider", 0, 2)) {
                return false;
            }
            put.set(0, 0, 0, feder);
            put.set(0, 2, 0, feder2);
            // Wippe, zufaellig gekippt.
            BlockState wippe = V5Decor.b("b7_cities:seesaw", "facing", put.face("east"),
                "tipped", d.pick(sq.h >>> 9, 2) == 0 ? "true" : "false");
            if (wippe != null) {
                put.set(3, 1, 0, wippe);
                // Zeile der Wippe freihalten.
                for (int dx = 1; dx <= 5; dx++) {
                    if (dx != 3) {
                        put.clear(dx, 1);
                    }
                }
            }
            if (put.fits(2, 3)) {
                put.model(2, 3, "zcraft_decorations:sfz_xiao_sha_qiang", "south");
            }
            // Eimer an der Sandflaeche.
            if (put.fits(3, -1)) {
                put.model(3, -1, "bucket", "south");
            }
            return put.ok;
        })) {
            // The focus goes to the seesaw row's middle, and play records it so farFromPlay keeps
            // bodies 14 blocks away.
            focusOn(sq, 2.0, 1.0);
            sq.play.add(new int[]{(int) sq.qx, (int) sq.qz});
        }
        // Eltern-Bank mit Abfalleimer.
        place(sq, Double.isNaN(sq.qx) ? 2 : 5, 610L, 80, put -> {
            if (!bench(put, 0, 0, "south", false)) {
                return false;
            }
            seatFront(put, 0, 0, "south", 3);
            if (put.fits(2, 0)) {
                bin(put, 2, 0, "south", false);
            }
            return put.ok;
        });
        // Kinderwagen.
        place(sq, 3, 620L, 60, put -> put.model(0, 0, "stroller",
            F[pick(sq, 621L, 4)]));
    }

    private void festival(Sq sq) {
        // Buehne 7x3 aus Holzbrettern mit Lautsprecher, Licht und Mikrofon.
        if (place(sq, 0, 700L, 160, put -> {
            // The stage is 7 by 3 plank blocks at ground level; a failed block fails the Put
            // before any prop is placed.
            BlockState brett = V5Decor.mc(sq.pal.wood() + "_planks");
            for (int bx = 0; bx < 7; bx++) {
                for (int bz = 0; bz < 3; bz++) {
                    put.set(bx, bz, 0, brett);
                }
            }
            if (!put.ok) {
                return false;
            }
            put.modelAt(0, 0, 1, "speaker", "south");
            put.modelAt(6, 0, 1, "spotlight_2", "south");
            put.modelAt(3, 1, 1, "microphone", "south");
            put.modelAt(5, 2, 1, "spotlight", F[pick(sq, 701L, 4)]);
            // Zeile vor der Buehne frei halten.
            for (int bx = 0; bx < 7; bx++) {
                // The row in front of the stage stays free for viewers.
                put.clear(bx, 3);
            }
            return put.ok;
        })) {
            // Focus at local (3, 1), the stage's middle, so later pieces in mode 5 face it.
            focusOn(sq, 3.0, 1.0);
        }
        // Picknickbank bzw. Tisch mit zwei Hockern.
        for (int t = 0; t < 2; t++) {
            final int ti = t;
            place(sq, 1, 710 + t, 80, put -> {
                if (ti == 0) {
                    return put.model(0, 0, "picnic_bench", "south");
                }
                if (!put.model(0, 0, "zcraft_decorations:sfz_zhuozi", "south")) {
                    return false;
                }
                put.model(0, -1, "zcraft_decorations:mu_deng_zi", "south");
                put.model(0, 1, "zcraft_decorations:mu_deng_zi", "north");
                return put.ok;
            });
        }
        // Absperrung mit Leitkegel.
        place(sq, 2, 720L, 80, put -> {
            for (int k = 0; k < 3; k++) {
                put.model(k, 0, "isolationbarrier_1", "south");
            }
            put.model(4, 0, "trafficcone", "south");
            return put.ok;
        });
        // Zwei Luftballons; der zweite ist optional.
        place(sq, 3, 730L, 40, put -> {
            if (!put.model(0, 0, "balloon", F[pick(sq, 731L, 4)])) {
                return false;
            }
            put.model(1, 0, "balloon", "south");
            // The second balloon may fail without undoing the first.
            return true;
        });
        // Imbissstand mit freier Zelle davor.
        place(sq, 0, 740L, 60, put -> put.model(0, 0, "foodstand_1", "south")
            && put.clear(0, 2).ok);
    }

    private void church(Sq sq) {
        // Grabmal als Mittelpunkt.
        if (place(sq, 1, 800L, 160, put -> {
            // A three-high column with a gravestone in front and unlit candles on either side
            // where the candle budget allows.
            put.col(0, 0, V5Decor.mc(d.pick(sq.h >>> 11, 2) == 0
                ? "chiseled_stone_bricks" : "polished_andesite"),
                V5Decor.mc("stone_brick_wall"), V5Decor.mc("stone_brick_wall"));
            if (!put.ok) {
                return false;
            }
            put.model(0, 1, "gravestone", "south");
            // Nicht brennende Kerzen links und rechts.
            for (int dx = -1; dx <= 1; dx += 2) {
                String k = (dx < 0 ? "white_" : "") + "candle";
                if (put.fits(dx, 1) && put.note("minecraft:" + k, dx, 1)) {
                    put.col(dx, 1, V5Decor.mc(k, "candles",
                        String.valueOf(2 + d.pick(sq.h >>> 13 + dx + 1, 3)), "lit", "false"));
                }
            }
            put.clear(0, 2);
            return put.ok;
        })) {
            // Focus on the gravestone cell (0, 1).
            focusOn(sq, 0.0, 1.0);
        }
        // Baumreihe mit zwei Baenken davor.
        place(sq, 0, 810L, 120, put -> {
            // Three trees at u 0, 4 and 8 in row v 1; if one fails the row fails. Benches at u 2
            // and 6 in row v 3 get separate group ids, so each is checked against the other in
            // tooNear.
            int n = 3;
            for (int k = 0; k < n; k++) {
                if (!tree(put, k * 4, 1, sq.pal.tree())) {
                    return false;
                }
            }
            put.set = 1;
            if (bench(put, 2, 3, "south", false)) {
                seatFront(put, 2, 3, "south", 3);
            }
            put.set = 2;
            if (bench(put, 6, 3, "south", true)) {
                seatFront(put, 6, 3, "south", 3);
            }
            return put.ok;
        });
        // Info-Tafel.
        place(sq, 2, 820L, 80, put -> noticeBoard(put, 0, 0));
        // Einzelne Bank.
        place(sq, 5, 830L, 80, put -> {
            if (!bench(put, 0, 0, "south", true)) {
                return false;
            }
            seatFront(put, 0, 0, "south", 3);
            return put.ok;
        });
    }

    private void park(Sq sq) {
        // Ein bis drei Rasenflaechen; die erste bestimmt den Fokus.
        int rasen = 1 + Math.min(2, sq.cells / 500);
        for (int r = 0; r < rasen; r++) {
            final int ri = r;
            // Only the first lawn can set the focus; if it fails, later lawns set none.
            if (place(sq, 1, 900 + r, 160, put -> lawn(put, ri))
                    && r == 0) {
                focusOn(sq, 2.5, 2.0);
            }
        }
        // Teich, nur ohne Kaelte und Trockenheit.
        if (!cold() && !dry() && place(sq, 1, 910L, 120, put -> pond(put))
                && Double.isNaN(sq.qx)) {
            focusOn(sq, 1.0, 1.0);
        }
        // Zwei Baenke.
        for (int v = 0; v < 2; v++) {
            final int vv = v;
            // Benches face the focus when one exists, else they sit beside a path.
            place(sq, Double.isNaN(sq.qx) ? 2 : 5, 920 + v, 80, put -> {
                if (!bench(put, 0, 0, "south", vv == 1)) {
                    return false;
                }
                seatFront(put, 0, 0, "south", 3);
                return put.ok;
            });
        }
    }

    /**
     * Rasenflaeche 6x5 mit Baum in der Mitte, Azaleen, Blumen und Gras.
     * Die Ecken bleiben teils ohne Rasen. Bei Trockenheit grobe Erde und
     * totes Gestruepp.
     */
    private boolean lawn(Put put, int ri) {
        // All 30 cells of the 6×5 must fit before any ground is changed.
        Sq sq = put.s;
        long s = d.hash(sq.h, ri, 9890L);
        int w = 6, h = 5;
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < h; z++) {
                if (!put.fits(x, z)) {
                    return false;
                }
            }
        }
        int flower = d.pick(s, FLOWERS.length);
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < h; z++) {
                // Each corner cell gets grass or coarse dirt on a coin flip, so the lawn's outline
                // varies.
                boolean ecke = (x == 0 || x == w - 1) && (z == 0 || z == h - 1);
                if (!ecke || d.pick(s >>> (x * 5 + z), 2) != 0) {
                    put.ground(x, z, V5Decor.mc(dry() ? "coarse_dirt" : "grass_block"));
                }
            }
        }
        if (!tree(put, 2, 2, sq.pal.tree())) {
            return false;
        }
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < h; z++) {
                // The tree at (2, 2) plus its eight neighbours get no plants.
                if (Math.abs(x - 2) <= 1 && Math.abs(z - 2) <= 1) {
                    continue; // Umfeld des Baums bleibt frei
                }
                if (!put.fits(x, z)) {
                    continue;
                }
                long q = d.hash(s, x, z);
                // pick 0..5: 0 azalea, 1 or 2 the lawn's flower, 3 short grass or fern, 4 and 5
                // nothing; in desert only 0 gives a dead bush.
                int pick = d.pick(q, 6);
                if (dry()) {
                    if (pick == 0) {
                        put.col(x, z, V5Decor.mc("dead_bush"));
                    }
                    continue;
                }
                if (pick == 0) {
                    put.col(x, z, V5Decor.mc(d.pick(q >>> 4, 2) == 0
                        ? "azalea" : "flowering_azalea"));
                } else if (pick <= 2) {
                    put.col(x, z, V5Decor.mc(FLOWERS[flower]));
                } else if (pick == 3) {
                    put.col(x, z, V5Decor.mc(d.pick(q >>> 4, 2) == 0
                        ? "short_grass" : "fern"));
                }
            }
        }
        return put.ok;
    }

    /** Teich mit Seerosen und Bruchsteinufer, eine Seite offen. */
    private boolean pond(Put put) {
        // Water 3 or 4 wide and 2 or 3 deep; the water plus a one-cell ring must all fit.
        long s = d.hash(put.s.h, put.ax, 9900L);
        int w = 3 + d.pick(s, 2), h = 2 + d.pick(s >>> 2, 2);
        // Wasserflaeche samt Uferring muss passen.
        for (int x = -1; x <= w; x++) {
            for (int z = -1; z <= h; z++) {
                if (!put.fits(x, z)) {
                    return false;
                }
            }
        }
        // Wasser, teils mit Seerosen obenauf.
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < h; z++) {
                put.ground(x, z, V5Decor.mc("water"));
                if (d.pick(s >>> (4 + x * 3 + z), 4) == 0) {
                    put.col(x, z, V5Decor.mc("lily_pad"));
                } else {
                    // A null state is ignored by set, so cells without a lily pad get no block,
                    // only the water ground.
                    put.set(x, z, 0, null);
                }
                put.clear(x, z);
            }
        }
        // Uferring; eine Seite bleibt offen.
        int offen = d.pick(s >>> 20, 4);
        for (int x = -1; x <= w; x++) {
            for (int z = -1; z <= h; z++) {
                if (x != -1 && z != -1 && x != w && z != h) {
                    continue;
                }
                // Ring cells are assigned north, east, south, west in that priority, so corners go
                // to the north or south side. One side is left without cobblestone.
                int seite = z == -1 ? 0 : x == w ? 1 : z == h ? 2 : 3;
                if (seite == offen) {
                    continue;
                }
                put.ground(x, z, V5Decor.mc(d.pick(d.hash(s, x, z), 3) == 0
                    ? "mossy_cobblestone" : "cobblestone"));
            }
        }
        put.clear(0, 0);
        return put.ok;
    }

    /** Wendeplatz: abgestellte Autos, Absperrpfosten, Leitkegel, Fahrkartenautomat. */
    private void turning(Sq sq) {
        // 1 + min(2, cells/500) cars; colours step by two through the seven names, so one square's
        // cars differ.
        String[] autos = {"blue", "green", "grey", "red", "white", "black", "khaki"};
        int n = 1 + Math.min(2, sq.cells / 500);
        int start = pick(sq, 1000L, autos.length);
        for (int k = 0; k < n; k++) {
            String farbe = autos[(start + k * 2) % autos.length];
            place(sq, 3, 1001 + k, 200, put -> car(put, farbe));
        }
        // Three posts two cells apart along +u, the middle one different.
        place(sq, 2, 1010L, 60, put -> {
            for (int k = 0; k < 3; k++) {
                put.model(k * 2, 0, k == 1 ? "warningpost" : "zcraft_decorations:lu_zhang_1", "south");
            }
            return put.ok;
        });
        // Drei versetzte Leitkegel.
        place(sq, 3, 1020L, 40, true, put -> {
            String[] kegel = {"trafficcone", "trafficcone_2", "trafficcone_3"};
            for (int k = 0; k < 3; k++) {
                if (put.fits(k, k %2)) {
                    put.model(k, k % 2, kegel[k], F[(k + put.r) % 4]);
                }
            }
            return put.ok;
        });
        place(sq, 0, 1030L, 60, put -> put.model(0, 0,
            "zcraft_decorations:shou_piao_ji_1", "south") && put.clear(0, 1).ok);
    }

    /** Abgestelltes Auto aus zwei Modellteilen mit Parkmarkierung zu beiden Seiten. */
    private boolean car(Put put, String farbe) {
        // The car is two parts: the body at (0, 0) facing north and the second part at (0, 3)
        // facing south. Both block states must exist or nothing is tried.
        String bau = "doomsday_decoration:discard" + farbe + "car_1";
        String rad = "doomsday_decoration:discard" + farbe + "car_2";
        if (V5Decor.b(bau, "facing", "north") == null
                || V5Decor.b(rad, "facing", "north") == null) {
            return false;
        }
        BlockState parkflaeche = V4CityRoadPalette.parkingMarkingState();
        // Beide Markierungsstreifen muessen auf freien Zellen liegen.
        for (int dz = -2; dz <= 4; dz++) {
            if (!put.s.free(put.x(-2, dz), put.z(-2, dz))
                    || !put.s.free(put.x(2, dz), put.z(2, dz))) {
                return false;
            }
        }
        if (!put.model(0, 0, bau, "north")) {
            return false;
        }
        if (!put.model(0, 3, rad, "south")) {
            return put.fail().ok;
        }
        // Parkmarkierung links und rechts.
        for (int dz = -2; dz <= 4; dz++) {
            put.ground(-2, dz, parkflaeche);
            put.ground(2, dz, parkflaeche);
        }
        return put.ok;
    }

	// ================= Lager =================

	/**
	 * Notlager: zwei bis vier Zelte, Feuerstelle mit Sitzen, Sandsaecke,
	 * Vorraete, Aggregat und Aushangtafel.
	 */
	private void camp(Sq sq) {
		// Two to four tents from a hashed start; each tent's facing is drawn with the anchor's x
		// in the salt, so it changes per candidate cell.
		String[] tents = { "zcraft_decorations:zheng_peng_1", "zcraft_decorations:zheng_peng_2",
				"zcraft_decorations:zheng_peng_3", "zcraft_decorations:zheng_peng_4",
				"zcraft_decorations:sfz_militarytent" };
		int n = 2 + Math.min(2, sq.cells / 700);
		int tr = pick(sq, 1100, tents.length);
		for (int t = 0; t < n; t++) {
			final int tent = t;
			final String m = tents[(tr + tent) % tents.length];
			place(sq, 1, 1101 + tent, 200,
					p -> p.model(0, 0, m, F[pick(sq, 1110 + p.ax, 4)]) && p.clear(0, 2).ok);
		}

		// Feuer + Sitze drumherum
		place(sq, 1, 1120, 120, p -> {
			// Seats stand two cells out on each side, facing back to the fire; at least two of up
			// to three must be placed.
			if (!p.model(0, 0, "zcraft_decorations:firebarrol_2", "south"))
				return false;
			String[] seats = { "b7_cities:log_seat", "b7_cities:camping_chair", "zcraft_decorations:sfz_dengzi" };
			int sr = pick(sq, 1121, 3), made = 0;
			for (int i = 0; i < 4 && made < 3; i++) {
				int x = 2 * DX[i], z = 2 * DZ[i];
				if (p.fits(x, z) && p.model(x, z, seats[(i + sr) % seats.length], F[(i + 2) % 4]))
					made++;
			}
			return made >= 2 && p.ok;
		});

		// Sandsackwall
		place(sq, 2, 1130, 80, p -> {
			// Four sandbags along +u beside a path, the last of another model.
			for (int x = 0; x < 4; x++)
				p.model(x, 0, x == 3 ? "sandbag_4" : "sandbag_2", "south");
			return p.ok;
		});

		// Vorraete
		place(sq, 0, 1140, 80, p -> {
			// Five supply models in a row from a hashed start; at least three must stand.
			String[] supply = { "zcraft_decorations:sfz_zhuangmanshuilanzi",
					"zcraft_decorations:sfz_youtong", "woodencrate",
					"zcraft_decorations:sfz_mutouxiangzi", "oildrum" };
			int sr = pick(sq, 1141, supply.length), made = 0;
			for (int x = 0; x < 5; x++)
				if (p.fits(x, 0) && p.model(x, 0, supply[(sr + x) % supply.length], "south"))
					made++;
			return made >= 3 && p.ok;
		});

		// Notstromaggregat mit Suchlicht
		place(sq, 0, 1150, 60, p -> {
			if (!p.model(0, 0, "generator", "south"))
				return false;
			p.model(1, 0, "floodlight", "south");
			return p.ok;
		});

		// Aushangtafel
		place(sq, 2, 1160, 60, p -> noticeBoard(p, 0, 0));
	}

	// ================= Barrikaden =================

	/**
	 * Barrikaden-Linien an Plaetzen mit Strassenanschluss. Grosse Notlager
	 * bekommen zwei Linien, sonst eine.
	 */
	private void barricades(Sq sq) {
		// Play, café and park squares never get barricades; squares below 200 cells or without
		// street cells neither.
		if (sq.theme == Theme.SPIEL || sq.theme == Theme.CAFE || sq.theme == Theme.PARK)
			return;
		if (sq.cells < 200 || sq.streetCells == 0)
			return;
		// Camps and turning areas always get a line; other themes skip it with chance 1/3.
		boolean pol = sq.theme == Theme.NOTLAGER || sq.theme == Theme.WENDE;
		if (!pol && pick(sq, 1800, 3) == 0)
			return;

		// Camps of 700 cells or more get two lines, using consecutive line lists.
		int n = sq.theme == Theme.NOTLAGER && sq.cells >= 700 ? 2 : 1;
		int line = pick(sq, 1801, 4);
		for (int i = 0; i < n; i++) {
			final int idx = i;
			int ln = (line + i) % 4;
			place(sq, 4, 1810 + i, 200, p -> barricade(p, ln, idx));
		}
	}

	/**
	 * Barrikade aus der Modell-Liste {@code dir}; {@code slot} geht nur in den
	 * Hash ein.
	 */
	private boolean barricade(Put p, int dir, int slot) {
		Sq sq = p.s;
		// The hash mixes the anchor, so each candidate cell gives a different line.
		long h = d.hash(sq.h, 31L * p.ax + p.az, 9950 + slot);

		// Wie breit kann sie? Mindestens 3, ab 6 passt das Polizeiauto.
		int len = 0;
		// Width = the number of leading columns where both v 0 and v 1 fit, up to 7; fewer than 3
		// rejects the cell.
		while (len < 7 && p.fits(len, 0) && p.fits(len, 1))
			len++;
		if (len < 3)
			return false;

		String[] line = LINES[dir];
		int start = d.pick(h, line.length), placed = 0, x = 0;
		Set<String> used = new HashSet<>();

		for (int tries = 0; x < len && tries < line.length * 2; tries++) {
			String m = line[(start + tries) % line.length];

			if (used.contains(m)) {
				if (tries >= line.length)
					x++; // zweite Runde: Zelle ueberspringen
				continue;
			}

			// Sofa aus unterer und oberer Haelfte in zufaelliger Farbe
			if (m.equals("b7_cities:barricade_sofa")) {
				String[] col = { "brown", "green", "red", "grey" };
				String c = col[d.pick(h >>> 4, col.length)];
				BlockState lo = V5Decor.b(m, "color", c, "facing", p.face("north"), "half",
						"lower");
				BlockState hi = V5Decor.b(m, "color", c, "facing", p.face("north"), "half",
						"upper");
				if (lo == null || hi == null || !p.fits(x, 0) || !p.note(m, x, 0)) {
					continue;
				}
				p.col(x, 0, lo, hi);
				used.add(m);
				placed++;
				x++;
				continue;
			}

			boolean hedge = m.equals("b7_cities:czech_hedgehog");
			// A hedgehog is not put right after a claimed cell, and after one the next cell is
			// claimed empty as a gap.
			if (hedge && x > 0 && p.mask.containsKey(p.key(p.x(x - 1, 0), p.z(x - 1, 0))))
				continue; // Nachbarzelle schon belegt

			// Modell passt nicht: in der zweiten Runde Zelle ueberspringen
			if (!p.model(x, 0, m, "north")) {
				if (tries >= line.length)
					x++;
				continue;
			}
			used.add(m);
			placed++;
			// Ueber die vom Modell belegten Zellen weiterlaufen
			while (x < len && p.mask.containsKey(p.key(p.x(x, 0), p.z(x, 0))))
				x++;
			if (hedge && x < len) {
				p.fill0(p.x(x, 0), p.z(x, 0)); // Abstand nach jedem Igel
				x++;
			}
		}
		// A line needs three placed models.
		if (placed < 3 || !p.ok)
			return false;

		// Polizeiauto nur auf Linie 1 mit genug Breite
		if (dir == 1 && len >= 6 && d.pick(h >>> 8, 2) == 0)
			policeCar(p, 1, 3, d.pick(h >>> 9, 2) == 0);
		defender(p, dir, len, h);
		return p.ok;
	}

	/**
	 * Polizeiauto aus zwei Modellhaelften. {@code x,z} ist die Position der
	 * ersten Haelfte, die zweite steht drei Bloecke weiter.
	 */
	private void policeCar(Put p, int x, int z, boolean altColour) {
		// Needs u x-1 to x+4 and v z-1 to z+1 fitting, then two halves facing apart, three cells
		// apart. If the second half fails, the whole Put fails; if the area does not fit, nothing
		// is tried and the line stays.
		String a = altColour ? "discardpolicecar_3" : "discardpolicecar_1";
		String b = altColour ? "discardpolicecar_4" : "discardpolicecar_2";

		// Die ganze Flaeche um das Auto muss frei sein
		for (int dx = -1; dx <= 4; dx++)
			for (int dz = -1; dz <= 1; dz++)
				if (!p.fits(x + dx, z + dz))
					return;

		int saved = p.set;
		p.set = 50;
		if (p.model(x, z, a, "west"))
			if (!p.model(x + 3, z, b, "east"))
				p.fail();
		p.set = saved;
	}

	/**
	 * Hinter der Wand: Ausruestung, auf manchen Linien Patronenhuelsen und
	 * eventuell ein Toter.
	 */
	private void defender(Put p, int dir, int len, long h) {
		// A separate group id, so these pieces are spaced against the line's own models. tx lies
		// in 1..len-2, away from the line's ends.
		int saved = p.set;
		p.set = 60;
		int tx = 1 + d.pick(h >>> 12, Math.max(1, len - 2));

		String[] kit = { "ammunitionbox", "knapsack", "weaponbox", "firstaidkit" };
		if (p.fits(tx, 2))
			p.firstFit(tx, 2, F[d.pick(h >>> 14, 4)], d.pick(h >>> 16, kit.length), kit);

		// Patronenhuelsen nur auf den Linien 0 und 2
		boolean shot = dir == 0 || dir == 2;
		if (shot)
			for (int i = 0; i < 2; i++) {
				int sx = tx - 1 + i * 2;
				BlockState sh = V5Decor.b("b7_cities:shell_casings", "variant",
						String.valueOf(d.pick(h >>> (22 + i * 2), 4)));
				if (sh != null && p.fits(sx, 1) && p.note("b7_cities:shell_casings", sx, 1))
					p.set(sx, 1, 0, sh);
			}

		if (d.pick(h >>> 18, 2) == 0 && farFromPlay(p.s, p.x(tx, 3), p.z(tx, 3))
				&& !(shot && d.pick(h >>> 30, 2) == 0 && soldier(p, tx + 2, 3, h >>> 32)))
			body(p, tx + 2, 3, h >>> 20);
		p.set = saved;
	}

	/**
	 * Toter Soldat in zufaelliger Richtung. Die Zelle vor ihm wird freigehalten.
	 */
	private boolean soldier(Put p, int x, int z, long h) {
		// Uniform follows the biome. The cell at the head side is claimed empty so nothing stands
		// there.
		int dir = d.pick(h, 4);
		String uni = dry() ? "desert" : ruined() ? "dark" : "woodland";
		BlockState s = V5Decor.b("b7_cities:dead_soldier",
				"facing", p.face(F[dir]), "pose", "lying", "uniform", uni);
		int hx = x + DX[dir], hz = z + DZ[dir];
		if (s == null || !p.fits(x, z) || !p.fits(hx, hz) || !p.note("b7_cities:dead_soldier", x, z))
			return false;
		p.set(x, z, 0, s);
		p.fill0(p.x(hx, hz), p.z(hx, hz));
		if (!p.ok)
			return false;
		// Marks the square as holding a dead figure.
		p.s.dead = true;

		// Blut neben dem Soldaten
		int b = d.pick(h >>> 4, BLOOD.length);
		// Blood is tried on the three other sides, starting to the right of the facing; the first
		// that holds a blood model ends the search.
		for (int i = 0; i < 4; i++)
			if (p.fits(x + DX[(dir + 1 + i) % 4], z + DZ[(dir + 1 + i) % 4])
					&& p.firstFit(x + DX[(dir + 1 + i) % 4], z + DZ[(dir + 1 + i) % 4], "north",
							b, BLOOD))
				break;
		return true;
	}

	/** Mindestens 14 Bloecke Abstand zu allen Spielpunkten. */
	private boolean farFromPlay(Sq sq, int x, int z) {
		// Play points come from play and playSmall on this square only.
		for (int[] p : sq.play)
			if (Math.hypot(p[0] - x, p[1] - z) < 14)
				return false;
		return true;
	}

	/**
	 * Ein liegender Toter mit Blut daneben.
	 */
	private boolean body(Put p, int x, int z, long h) {
		// Lying models are tried from a hashed start, all with the same facing; the first that
		// fits is kept.
		int start = d.pick(h, LYING.length);

		boolean ok = false;
		for (int i = 0; i < LYING.length && !ok; i++)
			ok = p.model(x, z, LYING[(start + i) % LYING.length], F[d.pick(h >>> 6, 4)]);
		if (!ok)
			return false;
		p.s.dead = true;

		// Blut zwei Bloecke neben dem Toten
		int b = d.pick(h >>> 8, BLOOD.length);
		// Eight blood spots two cells left or right, at v offsets 0, 1, -1, 2 in that order.
		for (int i = 0; i < 8; i++) {
			int bx = ((i & 1) == 0) ? 2 : -2;
			int bz = i < 2 ? 0 : i < 4 ? 1 : i < 6 ? -1 : 2;
			if (p.fits(x + bx, z + bz)
					&& p.firstFit(x + bx, z + bz, "north", b, BLOOD))
				break;
		}
		return true;
	}

	// ================= Geschichten =================

	/**
	 * Welche Geschichten zu welchem Plaza-Typ passen, in fester Reihenfolge.
	 */
	private static int[] storiesOf(Theme t) {
		// Kinds are listed in trying order; stories cycles through the list twice.
		return switch (t) {
			case NOTLAGER -> new int[] { 1, 2, 0 }; // body bag, bio hazard
			case MARKT -> new int[] { 3, 0 };
			case CAFE -> new int[] { 4, 0 };
			case KIRCHE, DENKMAL -> new int[] { 1, 0 };
			case WENDE -> new int[] { 0, 2 };
			case BUS -> new int[] { 0, 2 };
			case PARK -> new int[] { 0 };
			case FEST -> new int[] { 0, 3 };
			case SPIEL -> new int[] {};
			};
	}

	/**
	 * Geschichten pro Plaza.
	 */
	private void stories(Sq sq) {
		// Play squares and squares under 160 cells get no stories.
		if (sq.theme == Theme.SPIEL || sq.cells < 160)
			return;
		// Camps get two, squares of 600 cells or more one or two, others none or one.
		int cap = sq.theme == Theme.NOTLAGER ? 2 : (sq.cells >= 600 ? 1 + pick(sq, 1900, 2) : pick(sq, 1900, 2));
		int[] want = storiesOf(sq.theme);
		int done = 0;
		for (int i = 0; i < want.length * 2 && done < cap; i++) {
			int t = want[i % want.length], id = 1910 + i;
			// Body-bag triage goes on the rim, every other kind anywhere; the 14-block distance
			// from play points is checked in the callback.
			int min = t == 1 ? 0 : 3;
			if (place(sq, min, id, 120, p -> farFromPlay(sq, p.ax, p.az) && story(p, t, id)))
				done++;
		}
	}

	/**
	 * Eine Geschichte der Art {@code theme}.
	 */
	private boolean story(Put p, int theme, int id) {
		Sq sq = p.s;
		long h = d.hash(sq.h, id, 9960);
		switch (theme) {
			case 1 -> { // body bag-Triage
				// Two or three body bags along +u; each must fit or the story fails. The stretcher
				// goes one cell past the last bag.
				int n = 2 + d.pick(h, 2);
				for (int i = 0; i < n; i++)
					if (!p.model(i, 0, "bodybag", "south"))
						return false;
				// Bahre am Ende, Kasten dahinter
				if (p.fits(n + 1, 0))
					p.model(n + 1, 0, "stretcher", "south");
				if (p.fits(-1, 1))
					p.model(-1, 1, "medicalbox", F[d.pick(h >>> 3, 4)]);
				sq.dead = true;
				return p.ok;
			}
			case 2 -> { // bio hazard
				if (!p.model(0, 0, "horror_element_mod:hazzmat_body", F[d.pick(h, 4)]))
					return false;
				if (p.fits(2, 0))
					p.model(2, 0, "drug", F[d.pick(h >>> 2, 4)]);
				if (p.fits(-1, 1))
					p.model(-1, 1, "medicalbox", F[d.pick(h >>> 4, 4)]);
				sq.dead = true;
				return p.ok;
			}
			case 3 -> { // Toter beim Einkaufswagen
				if (!body(p, 0, 0, h))
					return false;
				if (p.fits(2, -2))
					p.model(2, -2, "shopping_cart", F[d.pick(h >>> 10, 4)]);
				if (p.fits(-2, 1))
					p.model(-2, 1, "zcraft_decorations:sfz_sanluodeshiwu", F[d.pick(h >>> 12, 4)]);
				if (p.fits(-2, -1))
					p.model(-2, -1, d.pick(h >>> 13, 2) == 0 ? "jar" : "drug",
							F[d.pick(h >>> 14, 4)]);
				return p.ok;
			}
			case 4 -> { // Tisch, umgeworfener Hocker, Toter
				if (!p.model(0, 0, "zcraft_decorations:zhuo_zi_1", F[d.pick(h, 4)]))
					return false;
				if (p.fits(2, 2))
					p.model(2, 2, "zcraft_decorations:sfz_daoxiadehongdengzi",
							F[d.pick(h >>> 2, 4)]);
				// The body lies three cells in front of the table; if it fails the story fails,
				// including the table.
				if (!body(p, 0, 3, h >>> 4))
					return false;
				return p.ok;
			}
			default -> { // Toter mit Gepaeck
				if (!body(p, 0, 0, h))
					return false;
				int c = d.pick(h >>> 16, LUGGAGE.length);
				if (p.fits(2, 1))
					p.firstFit(2, 1, F[d.pick(h >>> 20, 4)], c, LUGGAGE);
				if (d.pick(h >>> 22, 2) == 0 && p.fits(-2, -1))
					p.firstFit(-2, -1, F[d.pick(h >>> 24, 4)], c + 3, LUGGAGE);
				if (p.fits(1, -2))
					p.model(1, -2, "knapsack", F[d.pick(h >>> 26, 4)]);
				if (p.fits(-1, 2))
					p.model(-1, 2, "wastepaper_1", F[d.pick(h >>> 28, 4)]);
				return p.ok;
			}
		}
	}

	// ================= Programmpunkte =================

	/** Welche Programmpunkte zu welchem Plaza-Typ passen. */
	private static int[] programsOf(Theme t) {
		// Some kinds appear twice, so they are tried more often.
		return switch (t) {
			case MARKT -> new int[] { 4, 12, 0, 2, 6, 1, 3, 5, 11 };
			case CAFE -> new int[] { 0, 3, 12, 2, 1, 5, 7, 11 };
			case NOTLAGER -> new int[] { 8, 10, 6, 2, 8, 4, 9 };
			case WENDE -> new int[] { 6, 6, 2, 5, 3, 4, 12 };
			case PARK -> new int[] { 1, 3, 2, 12, 7, 0, 11 };
			case DENKMAL -> new int[] { 12, 1, 2, 3, 0, 6, 5, 4, 7 };
			case BUS -> new int[] { 5, 2, 6, 3, 12, 1, 0, 4 };
			case SPIEL -> new int[] { 2, 1, 7, 3, 12, 0, 5 };
			case KIRCHE -> new int[] { 12, 1, 2, 3, 11, 0, 4, 5 };
			case FEST -> new int[] { 9, 4, 9, 2, 8, 10, 6, 12 };
			};
	}

	/** Programmpunkte: je 240 Zellen einer, abzueglich eines, hoechstens zehn. */
	private void programs(Sq sq) {
		// One item per 240 cells minus one, 0 to 10; example 1000 cells gives 4 - 1 = 3. The list
		// is walked twice from offset 0 or 1.
		int cap = Math.max(0, Math.min(10, sq.cells / 240 - 1));
		int[] KINDS = programsOf(sq.theme);
		int done = 0;
		int r = pick(sq, 1700, 2);
		for (int i = 0; i < KINDS.length * 2 && done < cap; i++) {
			int t = KINDS[(i + r) % KINDS.length];
			// Salts step by 10 so items and the calls made inside them do not share hashes.
			int id = 1710 + i * 10;
			boolean ok = switch (t) {
				case 0 -> place(sq, 0, id, 120, p -> cafeCorner(p, t2(id)));
				case 1 -> place(sq, 1, id, 120, p -> grove(p));
				case 2 -> place(sq, 2, id, 120, p -> seating(p));
				case 3 -> place(sq, 3, id, 120, p -> raisedBed(p));
				case 4 -> place(sq, 0, id, 120, p -> {
					// Mindestens zwei Staende in der Reihe
					int n = stallRow(p, 2 + d.pick(d.hash(sq.h, id, 3), 2), id);
					return n >= 2 && p.ok;
				});
				// Kiosks stop at three town-wide; kioskCorner raises the count.
				case 5 -> kiosks < 3 && place(sq, 0, id, 120, p -> kioskCorner(p));
				case 6 -> place(sq, 3, id, 160, p -> car(p, CAR_COLOURS[pick(sq, id, CAR_COLOURS.length)]));
				case 7 -> place(sq, 1, id, 120, p -> playSmall(p));
				case 8 -> place(sq, 1, id, 120, p -> tentSmall(p));
				case 9 -> place(sq, 1, id, 120, p -> beerTables(p));
				case 10 -> place(sq, 0, id, 120, p -> supplies(p, id));
				case 12 -> place(sq, 0, id, 160, p -> avenue(p));
				// Kind 11 is skipped on monument squares. Without a focus, half of the draws give
				// a fountain (4); the others give a column (2, the default case).
				default -> sq.theme != Theme.DENKMAL && place(sq, 1, id, 120,
						p -> monument(p, Double.isNaN(sq.fx) && pick(sq, id, 2) == 0 ? 4 : 2));
			};
			if (ok)
				done++;
		}
	}

	/**
	 * Example: 1730 gives 173.
	 */
	private int t2(int id) {
		return id / 10;
	}

	private boolean cafeCorner(Put p, int id) {
		Sq sq = p.s;
		// Zwei bis drei Tischgruppen nebeneinander
		int sets = 2 + d.pick(d.hash(sq.h, id, 1), 2);
		int made = 0;
		for (int i = 0; i < sets && cafeSet(p, i * 4, 2, id * 3 + i, d.pick(d.hash(sq.h, id, i), 3) != 0); i++)
			made++;
		if (made < 2)
			return false;
		// Manchmal ein eigener Boden unter den Tischen
		String[] floor = { sq.pal.wood() + "_planks", "smooth_stone", "polished_andesite", "bricks" };
		if (d.pick(d.hash(sq.h, id, 5), 2) == 0) {
			net.minecraft.world.level.block.state.BlockState ps = V5Decor
					.mc(floor[d.pick(d.hash(sq.h, id, 6), floor.length)]);
			// The floor covers u -1 to 4 * made - 3 over v 1 to 3.
			for (int x = -1; x <= made * 4 - 3; x++)
				for (int z = 1; z <= 3; z++)
					p.ground(x, z, ps);
		}
		// Pflanzkuebel am Ende
		if (p.fits(4 * made - 1, 2))
			planter(p, 4 * made - 1, 2, id);
		return p.ok;
	}

	/**
	 * Baumgruppe: zwei bis drei Baeume, eine Bank.
	 */
	private boolean grove(Put p) {
		Sq sq = p.s;
		long h = d.hash(sq.h, p.ax, p.az);
		int n = 2 + d.pick(h, 2);
		// Trees at (0, 0), (4, 1) and (1, 4); the third uses its own tree-kind draw.
		int[][] at = { { 0, 0 }, { 4, 1 }, { 1, 4 } };
		for (int i = 0; i < n; i++) {
			int kind = i == 2 ? treeKind(d.pick(h >>> 3, 3)) : sq.pal.tree();
			if (!tree(p, at[i][0], at[i][1], kind))
				return false;
		}
		// Bank zwischen den Baeumen
		String facing = d.pick(h >>> 5, 2) == 0 ? "south" : "east";
		// The bench at (2, 2) faces south or east; it may fail without failing the grove.
		if (bench(p, 2, 2, facing, d.pick(h >>> 6, 2) == 0))
			seatFront(p, 2, 2, facing, 3);
		return p.ok;
	}

	/**
	 * Allee: drei bis fuenf Baeume in einer Reihe, Baenke dazwischen.
	 */
	private boolean avenue(Put p) {
		Sq sq = p.s;
		long h = d.hash(sq.h, p.ax, 41);
		// Three to five trees five cells apart in row v 1, each needing a 3×3 block. The row stops
		// at the first spot that does not fit, and a tree that fails there fails the avenue; three
		// trees are needed.
		int n = 3 + d.pick(h, 3);
		int done = 0;
		for (int i = 0; i < n; i++) {
			if (!p.fitsRect(5 * i - 1, 0, 5 * i + 1, 2))
				break;
			if (!tree(p, 5 * i, 1, sq.pal.tree()))
				return false;
			done++;
		}
		if (done < 3)
			return false;
		// Bank nur zwischen zwei Staemmen
		for (int i = 0; i + 1 < done; i++) {
			if (d.pick(h >>> (4 + i), 3) == 0)
				continue;
			p.set = 1 + i;
			if (bench(p, 5 * i + 2, 2, "south", (i & 1) == 1))
				seatFront(p, 5 * i + 2, 2, "south", 3);
		}
		p.set = 0;
		return p.ok;
	}

    private boolean seating(Put put) {
        if (!bench(put, 0, 0, "south", false)) {
            return false;
        }
        long h = d.hash(put.s.h, put.ax, 17);
        // Half the time a planter and a second bench facing back, else the row in front is kept
        // free.
        if (d.pick(h, 2) == 0 && put.fits(0, 2)) {
            planter(put, 0, 2, 1);
            put.set = 1;
            bench(put, 0, 4, "north", true);
            put.set = 0;
        } else {
            seatFront(put, 0, 0, "south", 3);
        }
        if (put.fits(2, 0)) {
            bin(put, 2, 0, "south", d.pick(h >>> 2, 2) == 0);
        }
        return put.ok;
    }

    private boolean raisedBed(Put put) {
        Sq s = put.s;
        long h = d.hash(s.h, put.ax, 23);
        // 4 to 6 by 3 to 4 cells; a slab rim on the edge, grass or coarse dirt with plants inside.
        int lx = 4 + d.pick(h, 3);
        int lz = 3 + d.pick(h >>> 2, 2);
        if (!put.fitsRect(0, 0, lx - 1, lz - 1)) {
            return false;
        }
        String rim = d.pick(h >>> 4, 3) == 0 ? "mossy_stone_brick_slab"
                : d.pick(h >>> 4, 3) == 1 ? "stone_brick_slab" : "smooth_stone_slab";
        String herbe = FLOWERS[d.pick(h >>> 6, FLOWERS.length)];
        for (int x = 0; x < lx; x++) {
            for (int z = 0; z < lz; z++) {
                boolean kante = x == 0 || z == 0 || x == lx - 1 || z == lz - 1;
                if (kante) {
                    put.set(x, z, 0, V5Decor.mc(rim, "type", "bottom"));
                } else {
                    put.ground(x, z, V5Decor.mc(dry() ? "coarse_dirt" : "grass_block"));
                    long hh = d.hash(h, x, z);
                    int r = d.pick(hh, 5);
                    // Dry or ruined beds get dead bushes in two cells of five; living beds get
                    // azaleas (2/5), the bed's flower (2/5) or fern.
                    String pflanze = dry() || ruined() ? (r < 2 ? "dead_bush" : null)
                            : r < 2 ? (d.pick(hh >>> 4, 3) == 0 ? "flowering_azalea" : "azalea")
                            : r < 4 ? herbe : "fern";
                    if (pflanze != null) {
                        put.set(x, z, 0, V5Decor.mc(pflanze));
                    }
                }
            }
        }
        return put.ok;
    }

    /**
     * Stalls at u = 4i; each is built in its own child Put, so a failed stall leaves nothing.
     * Returns the number built.
     */
    private int stallRow(Put put, int count, int seed) {
        int erfolg = 0;
        for (int i = 0; i < count; i++) {
            int art = Math.floorMod(d.pick(d.hash(put.s.h, seed, i), 5) + i, 5);
            if (stallAt(put, i * 4, art, seed * 5 + i)) {
                erfolg++;
            }
        }
        return erfolg;
    }

    /** Einen Stand in eigenem Rahmen bauen und zurückfalten. Scheitert er innen, bleibt nichts von ihm stehen. */
    private boolean stallAt(Put put, int lx, int art, int runde) {
        // The child sits at the parent's world cell for (lx, 0) with the parent's rotation.
        return stallIn(put, put.x(lx, 0), put.z(lx, 0), put.r, art, runde);
    }

    /**
     * The child links to the parent so budgets (pending) and spacing (tooNear) see the parent's
     * pieces; its group id 1000 + runde differs from every group of the parent.
     */
    private boolean stallIn(Put eltern, int ox, int oz, int rot, int art, int runde) {
        Put put = new Put(eltern.s, ox, oz, rot, false);
        put.parent = eltern;
        put.set = 1000 + runde;
        if (!stall(put, art, runde) || !put.ok) {
            return false;
        }
        // Any level claimed by both rejects the stall.
        for (var e : put.mask.entrySet()) {
            if ((eltern.mask.getOrDefault(e.getKey(), 0) & e.getValue()) != 0) {
                return false;
            }
        }
        // The child is not committed itself: its levels are copied into the parent's columns
        // (non-null levels overwrite) and its claims, keeps, ground, counts and marks are merged,
        // so the parent's commit writes them.
        for (var e : put.cols.entrySet()) {
            BlockState[] zelle = eltern.cols.computeIfAbsent(e.getKey(), k -> new BlockState[10]);
            for (int i = 0; i < zelle.length; i++) {
                if (e.getValue()[i] != null) {
                    zelle[i] = e.getValue()[i];
                }
            }
        }
        for (var e : put.mask.entrySet()) {
            eltern.mask.merge(e.getKey(), e.getValue(), (a, b) -> a | b);
        }
        eltern.clr.addAll(put.clr);
        eltern.gnd.putAll(put.gnd);
        for (var e : put.ids.entrySet()) {
            eltern.ids.merge(e.getKey(), e.getValue(), Integer::sum);
        }
        eltern.marks.addAll(put.marks);
        return true;
    }

    /** Kiosk in der Ecke mit freiem Vorplatz, Papierkorb und Gitter daneben. */
    private boolean kioskCorner(Put put) {
        // The kiosk stands at (0, 1); three cells in row 3 stay free in front.
        Sq s = put.s;
        if (!put.model(0, 1, pick(s, put.ax, 2) == 0 ? "zcraft_decorations:bao_ting_1" : "zcraft_decorations:bao_ting_2", "south")) {
            return false;
        }
        put.clear(0, 3);
        put.clear(-1, 3);
        put.clear(1, 3);
        if (put.fits(2, 1)) {
            bin(put, 2, 1, "south", true);
        }
        // Iron bars only if all three cells u -5 to -3 fit.
        if (put.fitsRect(-5, 1, -3, 1)) {
            for (int x = -5; x <= -3; x++) {
                put.set(x, 1, 0, V5Decor.mc("iron_bars"));
            }
        }
        kiosks++;
        return put.ok;
    }

    private boolean playSmall(Put put) {
        Sq s = put.s;
        // The sandpit u -1 to 3 by v -1 to 2 must fit.
        if (!put.fitsRect(-1, -1, 3, 2)) {
            return false;
        }
        String[] arten = {"horse", "duck", "motorbike"};
        int a = pick(s, put.ax, 3);
        // Sandfläche unter den Federwippen
        for (int x = -1; x <= 3; x++) {
            for (int z = -1; z <= 2; z++) {
                put.ground(x, z, V5Decor.mc("sand"));
            }
        }
        BlockState federn = V5Decor.b("b7_cities:spring_rider", "facing", put.face("south"), "variant", arten[a]);
        BlockState rahmen = V5Decor.b("b7_cities:spring_rider", "facing", put.face("west"), "variant", arten[(a + 2) % 3]);
        if (federn == null || rahmen == null || !put.note("b7_cities:spring_rider", 0, 0) || !put.note("b7_cities:spring_rider", 2, 1)) {
            return false;
        }
        put.set(0, 0, 0, federn);
        put.set(2, 1, 0, rahmen);
        put.model(0, 2, "zcraft_decorations:sfz_xiao_sha_qiang", "south");
        if (put.ok) {
            // The pit's middle becomes a play point for farFromPlay.
            s.play.add(new int[] {put.x(1, 1), put.z(1, 1)});
        }
        return put.ok;
    }

    private boolean tentSmall(Put put) {
        Sq s = put.s;
        String[] zelte = {"zcraft_decorations:zheng_peng_1", "zcraft_decorations:zheng_peng_2",
            "zcraft_decorations:zheng_peng_3", "zcraft_decorations:zheng_peng_4",
            "zcraft_decorations:sfz_militarytent"};
        // Tent models are tried from a hashed start; the first that fits stands.
        int start = pick(s, put.ax + 31L * put.az, zelte.length);
        boolean ok = false;
        for (int i = 0; i < zelte.length && !ok; i++) {
            ok = put.model(0, 0, zelte[(start + i) % zelte.length], "south");
        }
        if (!ok) {
            return false;
        }
        put.clear(0, 2);
        if (put.fits(2, 2)) {
            put.firstFit(2, 2, "south", pick(s, put.az, CRATES.length), CRATES);
        }
        if (put.fits(-2, -1)) {
            put.model(-2, -1, "sandbag_3", "east");
        }
        return put.ok;
    }

    private boolean beerTables(Put put) {
        Sq s = put.s;
        // One time in three a picnic bench, else a table with two stools.
        if (pick(s, put.ax, 3) == 0) {
            return put.model(0, 0, "picnic_bench", "south");
        }
        if (!put.model(0, 0, "zcraft_decorations:sfz_zhuozi", "south")) {
            return false;
        }
        put.model(0, -1, "zcraft_decorations:mu_deng_zi", "south");
        put.model(0, 1, "zcraft_decorations:mu_deng_zi", "north");
        return put.ok;
    }

    /** Eine Reihe Versorgung: Körbe, Kanister, Kisten und Tonnen wechseln sich ab. Mindestens zwei müssen stehen. */
    private boolean supplies(Put put, int seed) {
        Sq s = put.s;
        String[] teile = {"zcraft_decorations:sfz_zhuangmanshuilanzi", "zcraft_decorations:sfz_youtong",
            "woodencrate", "zcraft_decorations:sfz_mutouxiangzi", "oildrum", "gastank"};
        // Four supply models in a row from a hashed start; at least two must stand.
        int start = pick(s, seed, teile.length);
        int gebaut = 0;
        for (int x = 0; x < 4; x++) {
            if (put.fits(x, 0) && put.model(x, 0, teile[(start + x) % teile.length], "south")) {
                gebaut++;
            }
        }
        return gebaut >= 2 && put.ok;
    }

    /**
     * A tree, then a bench two cells in front. Without the bench the Put fails, so no lone tree
     * remains.
     */
    private boolean treeBench(Put put, int variante) {
        Sq s = put.s;
        if (!tree(put, 0, 0, s.pal.tree())) {
            return false;
        }
        if (!bench(put, 0, 2, "south", variante % 2 == 1)) {
            return put.fail().ok;
        }
        seatFront(put, 0, 2, "south", 3);
        if (d.pick(d.hash(s.h, put.ax, 9910), 3) == 0 && put.fits(2, 2)) {
            bin(put, 2, 2, "south", true);
        }
        return put.ok;
    }

    /** Anschlagbrett aus zwei Blöcken nebeneinander, davor bleibt frei. */
    private boolean noticeBoard(Put put, int lx, int lz) {
        // Two halves side by side; both cells in front stay free.
        String f = put.face("south");
        BlockState links = V5Decor.b("b7_cities:notice_board", "facing", f, "part", "left");
        BlockState rechts = V5Decor.b("b7_cities:notice_board", "facing", f, "part", "right");
        if (links == null || rechts == null) {
            return false;
        }
        put.set(lx, lz, 0, links);
        put.set(lx + 1, lz, 0, rechts);
        put.clear(lx, lz + 1);
        put.clear(lx + 1, lz + 1);
        return put.ok;
    }

    /** Die acht Motive einmal verteilen und redlich mischen, dann erst wiederholt sich etwas. */
    private int pillarSet() {
        // A new shuffled deck of variants 0 to 7 is dealt every eighth call, hashed by round
        // number, so each run of eight columns in the town shows all eight variants.
        int nr = pillarsDealt % 8;
        if (nr == 0) {
            for (int i = 0; i < 8; i++) {
                pillarDeck[i] = i;
            }
            long h = d.hash(9210, pillarsDealt / 8, 0);
            for (int i = 7; i > 0; i--) {
                int anderer = d.pick(d.hash(h, i, 1), i + 1);
                int k = pillarDeck[i];
                pillarDeck[i] = pillarDeck[anderer];
                pillarDeck[anderer] = k;
            }
        }
        pillarsDealt++;
        return pillarDeck[nr];
    }

    private boolean pillar(Put put) {
        int px = put.x(0, 0);
        int pz = put.z(0, 0);
        for (int[] p : pillars) {
            // Columns keep 40 blocks from every column in the town.
            if (Math.hypot(p[0] - px, p[1] - pz) < 40) {
                return false;
            }
        }
        if (V5Decor.b("b7_cities:advertising_column", "facing", "south", "part", "bottom") == null || !put.fits(0, 0)) {
            return false;
        }
        // Die Säule braucht den eigenen Fuß und eine freie Zone drumherum
        for (int i = 0; i < 4; i++) {
            if (!put.fits(DX[i], DZ[i])) {
                return false;
            }
        }
        int set = pillarSet();
        String v = String.valueOf(set);
        String f = put.face("south");
        put.col(0, 0,
                V5Decor.b("b7_cities:advertising_column", "facing", f, "part", "bottom", "variant", v),
                V5Decor.b("b7_cities:advertising_column", "facing", f, "part", "middle", "variant", v),
                V5Decor.b("b7_cities:advertising_column", "facing", f, "part", "top", "variant", v));
        for (int i = 0; i < 4; i++) {
            put.clear(DX[i], DZ[i]);
        }
        if (put.ok) {
            pillars.add(new int[] {px, pz});
        }
        return put.ok;
    }

    /** Baustelle in einer freien Platzecke, nur auf großen Plätzen passender Themen und höchstens zweimal. */
    private void site(Sq s) {
        // Only squares of 900 cells or more, when site objects are enabled, and not on play, café,
        // monument or church squares.
        if (s.cells < 900 || !V5Decor.siteObjects() || s.theme == Theme.SPIEL || s.theme == Theme.CAFE
                || s.theme == Theme.DENKMAL || s.theme == Theme.KIRCHE) {
            return;
        }
        // The square counter's parity plus a random bit skips about half of the eligible squares;
        // at most two sites per town.
        if ((squares + pick(s, 1200, 2)) % 2 != 0 || sites >= 2) {
            return;
        }
        // In einer der vier Ecken eine freie Fläche von 12 bis 8 Blöcken Breite suchen
        int[][] ecken = {{0, 0}, {1, 0}, {0, 1}, {1, 1}};
        int start = pick(s, 1201, 4);
        for (int e = 0; e < 4; e++) {
            int[] ecke = ecken[(start + e) % 4];
            // Each corner tries sizes 12 down to 8. A site is maß wide and maß - 1 deep with a
            // one-cell margin, all of which must be free and unoccupied. Example corner (0, 0),
            // size 12: bx = x0 + 2, checks x bx-1..bx+12 and z bz-1..bz+11.
            for (int maß = 12; maß >= 8; maß--) {
                int bx = ecke[0] == 0 ? s.x0 + 2 : s.x1 - 1 - maß;
                int bz = ecke[1] == 0 ? s.z0 + 2 : s.z1 - 1 - (maß - 1);
                boolean frei = true;
                for (int x = bx - 1; frei && x <= bx + maß; x++) {
                    for (int z = bz - 1; frei && z <= bz + maß - 1; z++) {
                        frei = s.free(x, z) && !s.occ[s.li(x, z)];
                    }
                }
                if (!frei) {
                    continue;
                }
                // Sites in the north corners face south, in the south corners north.
                String t = ecke[1] == 0 ? "south" : "north";
                d.buildingSite(bx, bz, bx + maß - 1, bz + (maß - 1) - 1, t, s.onPlaza, d.hash(s.h, 1202, e));
                // The site and margin are marked keep and occupied, so later passes leave them
                // alone.
                for (int x = bx - 1; x <= bx + maß; x++) {
                    for (int z = bz - 1; z <= bz + maß - 1; z++) {
                        if (s.in(x, z)) {
                            s.keep[s.li(x, z)] = true;
                            s.occ[s.li(x, z)] = true;
                        }
                    }
                }
                sites++;
                d.laid.add("platz-baustelle");
                return;
            }
        }
    }

    /** Zufällig gemischte Ausstattung, je nach Platzgröße zwei bis acht Stück. */
    private void extras(Sq s) {
        // Target 2 to 8 from cells/260 + 1; ten kinds are shuffled and tried in order until the
        // target is met.
        int ziel = Math.max(2, Math.min(8, s.cells / 260 + 1));
        int[] reihe = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        for (int i = reihe.length - 1; i > 0; i--) {
            int j = pick(s, 1300 + i, i + 1);
            int k = reihe[i];
            reihe[i] = reihe[j];
            reihe[j] = k;
        }
        int stell = 0;
        for (int r = 0; r < reihe.length && stell < ziel; r++) {
            int slot = 1310 + r * 10;
            boolean ok = switch (reihe[r]) {
                // No tree bench on camps or turning areas.
                case 0 -> s.theme != Theme.NOTLAGER && s.theme != Theme.WENDE && place(s, 3, slot, 80, put -> treeBench(put, 1));
                case 1 -> place(s, 2, slot, 60, this::pillar);
                case 2 -> kiosks < 2 && s.cells > 500 && place(s, 0, slot, 60, put -> {
                    if (!put.model(0, 1, pick(s, slot + 1, 2) == 0 ? "zcraft_decorations:bao_ting_1"
                            : "zcraft_decorations:bao_ting_2", "south")) {
                        return false;
                    }
                    put.clear(0, 3);
                    if (put.fits(2, 1)) {
                        bin(put, 2, 1, "south", true);
                    }
                    kiosks++;
                    return put.ok;
                });
                // Bus squares already have a telephone and a bike rack, so those two kinds are
                // skipped there.
                case 3 -> s.theme != Theme.BUS && place(s, 0, slot, 60, put -> {
                    if (!put.model(0, 0, "publictelephone", "south")) {
                        return false;
                    }
                    put.clear(0, 1);
                    return put.ok;
                });
                case 4 -> place(s, 0, slot, 60, put -> {
                    int n = 2 + d.pick(d.hash(s.h, slot, 2), 2);
                    int gut = 0;
                    for (int i = 0; i < n * 2; i += 2) {
                        if (planter(put, i, 0, i / 2)) {
                            gut++;
                        }
                    }
                    return gut >= 2 && put.ok;
                });
                case 5 -> place(s, 0, slot, 60, put -> {
                    String[] schmuck = {"vendingmachine", "vendingmachine_2", "vendingmachine_3", "vendingmachine_4"};
                    if (!put.model(0, 0, schmuck[pick(s, slot + 1, schmuck.length)], "south")) {
                        return false;
                    }
                    put.clear(0, 1);
                    return put.ok;
                });
                case 6 -> s.theme != Theme.BUS && place(s, 2, slot, 60, this::bikeRack);
                case 7 -> place(s, 0, slot, 40, put -> put.model(0, 0,
                        pick(s, slot + 1, 2) == 0 ? "mailbox_2" : "fire_hydrant", "south"));
                case 8 -> place(s, 2, slot, 60, put -> {
                    if (!bench(put, 0, 0, "south", true)) {
                        return false;
                    }
                    seatFront(put, 0, 0, "south", 3);
                    if (put.fits(2, 0)) {
                        planter(put, 2, 0, 3);
                    }
                    return put.ok;
                });
                default -> place(s, 3, slot, 40, put -> put.model(0, 0,
                        pick(s, slot + 1, 2) == 0 ? "cart" : "shopping_cart", F[pick(s, slot + 2, 4)]));
            };
            if (ok) {
                stell++;
            }
        }
    }

    private void lamps(Sq s) {
        // Target 2 to 7 lamps, up to twice as many attempts, alternating beside paths and on the
        // rim.
        int ziel = Math.max(2, Math.min(7, s.cells / 260 + 1));
        List<int[]> statt = new ArrayList<>();
        int stell = 0;
        // Ruined biomes have one fallen lamp with chance 1/2, others 1/4; it is always the last
        // lamp placed.
        boolean liegt = ruined() ? pick(s, 1400, 2) == 0 : pick(s, 1400, 4) == 0;
        for (int versuch = 0; versuch < ziel * 2 && stell < ziel; versuch++) {
            // Etwa zwei von drei Masten brennen
            boolean an = pick(s, 1410 + versuch, 3) != 0;
            // Every third lamp uses the palette's second style.
            int modell = stell % 3 == 2 ? s.pal.lamp2() : s.pal.lamp1();
            boolean kaputt = liegt && stell == ziel - 1;
            boolean ok = place(s, versuch % 2 == 0 ? 2 : 0, 1420 + versuch, 160, put -> {
                int px = put.x(0, 0);
                int pz = put.z(0, 0);
                // Lamps keep 9 blocks from this square's other lamps; statt is local, so lamps on
                // other squares do not count here.
                for (int[] p : statt) {
                    if (Math.hypot(p[0] - px, p[1] - pz) < 9) {
                        return false;
                    }
                }
                boolean gut = kaputt ? fallenLamp(put, 0, 0) : lamp(put, 0, 0, modell, an, "south");
                if (gut) {
                    statt.add(new int[] {px, pz});
                }
                return gut;
            });
            if (ok) {
                stell++;
            }
        }
    }

    /** Papierkörbe je nach Platzgröße bis zur Zielzahl auffüllen. */
    private void bins(Sq s) {
        // Target 1 to 4 from cells/450 + 1, minus bins already placed by benches and other pieces.
        // Example 1000 cells with two bins placed gives 3 - 2 = 1.
        int ziel = Math.max(1, Math.min(4, s.cells / 450 + 1)) - s.bins.size();
        for (int i = 0; i < ziel; i++) {
            final int art = i;
            place(s, 2, 1500 + i, 60, put -> bin(put, 0, 0, "south", art % 2 == 1));
        }
    }

    private void litter(Sq sq) {
        // Bins are the first litter spots.
        List<int[]> nodes = new ArrayList<>(sq.bins);

        // Add litter spots in corners near the square's edge, at least 8 blocks from the existing ones.
        int want = Math.max(1, Math.min(4, sq.cells / 400));
        // Steps through the grid from a random start with stride 7919. A spot needs an area cell
        // that is not keep, at most 2 from the edge, with the cell two steps away outside the area
        // in at least two directions, and 8 blocks from other spots.
        for (int k = 0, n = sq.W * sq.H, tries = Math.max(1, n),
                s = pick(sq, 1600, tries), got = 0; k < n && got < want; k++) {
            int idx = (s + k * 7919) % n;
            if (!sq.area[idx] || sq.keep[idx] || sq.dEdge[idx] > 2) {
                continue;
            }
            int cx = sq.x0 + idx % sq.W, cz = sq.z0 + idx / sq.W;
            int border = 0;
            for (int dir = 0; dir < 4; dir++) {
                if (!sq.area(cx + DX[dir] * 2, cz + DZ[dir] * 2)) {
                    border++;
                }
            }
            if (border < 2) {
                continue;
            }

            boolean near = false;
            for (int[] nd : nodes) {
                near |= Math.hypot(nd[0] - cx, nd[1] - cz) < 8;
            }
            if (!near) {
                nodes.add(new int[]{cx, cz});
                got++;
            }
        }

        // Scatter 3 to 6 litter pieces around each spot.
        int spot = 0;
        for (int[] nd : nodes) {
            long ch = d.hash(sq.h, spot++, 9920);
            // Three to six pieces within ±2 of each spot; cells that are not free are skipped.
            int scatter = 3 + d.pick(ch, 4);
            for (int t = 0; t < scatter; t++) {
                long th = d.hash(ch, t, 1);
                int x = nd[0] + d.pick(th, 5) - 2, z = nd[1] + d.pick(th >>> 4, 5) - 2;
                if (!sq.free(x, z)) {
                    continue;
                }
                int roll = d.pick(th >>> 8, 20);
                // roll 0..19: 18 leaf litter, 19 a puddle, the rest one of the model pools.
                String[] pool = roll < 5 ? BAGS : roll < 11 ? PAPER
                        : roll < 15 ? CANS : roll < 18 ? CARDBOARD : null;
                // Loose Puts: litter ignores the one-cell gap and does not mark cells occupied.
                // commit's result is not needed; a piece that fails is left out.
                Put put = new Put(sq, x, z, 0, true);
                if (pool != null) {
                    int offset = d.pick(th >>> 12, pool.length);
                    for (int c = 0; c < pool.length; c++) {
                        if (put.model(0, 0, pool[(offset + c) % pool.length],
                                F[d.pick(th >>> 24, 4)])) {
                            break;
                        }
                    }
                } else if (roll == 18 && !dry()) {
                    // leaf-litter blocks
                    put.col(0, 0, V5Decor.mc("leaf_litter", "segment_amount",
                            String.valueOf(1 + d.pick(th >>> 16, 4)),
                            "facing", F[d.pick(th >>> 20, 4)]));
                } else if (!dry()) {
                    // pools: ice patches in the cold, water elsewhere
                    put.ground(0, 0, V5Decor.mc(cold() ? "ice" : "water"));
                    put.clear(0, 0);
                }
                put.commit();
            }
        }
    }

    /** Weathering pass over untouched square ground: worn stone patches and, near the rims, grass and moss. */
    private void wear(Sq sq) {
        // Only area cells whose ground is not yet changed. roll 0..89: 0 worn stone (sand in
        // desert), 1 and 2 grass or moss on rims off the paths, 3 cracked stone, anything else
        // nothing.
        for (int i = 0; i < sq.W * sq.H; i++) {
            if (!sq.area[i]) {
                continue;
            }
            int cx = sq.x0 + i % sq.W, cz = sq.z0 + i / sq.W;
            int k = cx + cz * w;
            if (d.ground.containsKey(k)) {
                continue;
            }
            long h = d.hash(cx, cz, 9930);
            int roll = d.pick(h, 90);
            boolean rims = sq.dEdge[i] <= 2 && !sq.path[i];
            // a worn stone patch, anywhere on the paved ground
            if (roll == 0) {
                setGround(cx, cz, V5Decor.mc(dry() ? "sand" : "mossy_stone_bricks"));
            } else if (roll == 1 && rims && d.open(cx, cz) && !dry()) {
                // grass and moss on the square's rims, off the paths
                setGround(cx, cz, V5Decor.mc("coarse_dirt"));
                // Grass and moss replace the cell's column directly, not through a Put.
                d.columns.put(k, List.of(V5Decor.mc(
                        cold() ? "fern" : d.pick(h >>> 8, 2) == 0 ? "short_grass" : "fern")));
            } else if (roll == 2 && rims && d.open(cx, cz) && !dry() && !cold()) {
                d.columns.put(k, List.of(V5Decor.mc("moss_carpet")));
            } else if (roll == 3) {
                setGround(cx, cz, V5Decor.mc("cracked_stone_bricks"));
            }
        }
    }

    /** A tentative placement: collects blocks and claims, and applies them on commit. */
    private final class Put {

        /**
         * Square, anchor cell and rotation 0..3; local (u, v) maps to world through x() and z().
         */
        final Sq s;
        final int ax, az, r;
        /**
         * loose Puts skip the one-cell gap on ground claims and do not mark occ on commit.
         */
        final boolean loose;
        boolean ok = true;
        /**
         * Per cell key, block states by level 0..9; only levels with a state are written.
         */
        final Map<Integer, BlockState[]> cols = new LinkedHashMap<>();
        final Map<Integer, Integer> mask = new HashMap<>();     // claimed height levels per cell, as bits
        final Set<Integer> clr = new HashSet<>();               // cells marked as kept on commit
        /**
         * Ground swaps by cell key, written through setGround on commit.
         */
        final Map<Integer, BlockState> gnd = new LinkedHashMap<>();
        final Map<String, Integer> ids = new HashMap<>();       // per-category counts, charged on commit
        final List<int[]> binCells = new ArrayList<>(), seatCells = new ArrayList<>();
        /** Group id of new marks; marks of the current group don't block each other. */
        int set;
        /**
         * Child Puts from stallIn point here, so budgets and spacing include the parent's pending
         * pieces.
         */
        Put parent;             // enclosing placement whose counts and marks also apply
        /** Model placements this Put made, for the 8-block neighbour rule. */
        final List<Object[]> marks = new ArrayList<>();

        /**
         * A new Put claims nothing; ok stays true until a set, fill0 or fail turns it false, after
         * which set and modelAt do nothing.
         */
        Put(Sq s, int ax, int az, int r, boolean loose) {
            this.s = s;
            this.ax = ax;
            this.az = az;
            this.r = r;
            this.loose = loose;
        }

        /**
         * Rotates local (u, v) clockwise by r quarter turns around the anchor. Example r = 1, (2,
         * 1): x = ax - 1, z = az + 2.
         */
        int x(int u, int v) {
            return switch (r) {
                case 1 -> ax - v;
                case 2 -> ax - u;
                case 3 -> ax + v;
                default -> ax + u;
            };
        }

        int z(int u, int v) {
            return switch (r) {
                case 1 -> az + u;
                case 2 -> az - v;
                case 3 -> az - u;
                default -> az + v;
            };
        }

        /**
         * Turns a local facing into the world facing by adding r to its index.
         */
        String face(String face) {
            return F[(dirIndex(face) + r) % 4];
        }

        int key(int x, int z) {
            return x + z * w;
        }

        /**
         * Whether a cell can take a claim on the given level bits: it must be usable square ground
         * (or already claimed by this Put), the levels must be free, and ground-level claims of
         * non-loose placements keep one cell away from other placements.
         */
        boolean room(int x, int z, int bit, boolean over) {
            // A cell is usable if it is free square ground, or over-ground for levels 2 and up, or
            // already claimed by this Put. Levels already claimed here are refused. Ground claims
            // of non-loose Puts also need no occupied four-neighbour, except cells claimed by this
            // Put itself.
            int k = key(x, z);
            if (!(over ? s.over(x, z) : s.free(x, z)) && !mask.containsKey(k)) {
                return false;
            }

            if ((mask.getOrDefault(k, 0) & bit) != 0) {
                return false;
            }

            if (!over && !loose) {
                for (int dir = 0; dir < 4; dir++) {
                    int nx = x + DX[dir], nz = z + DZ[dir];
                    // neighbours claimed by this Put itself don't count
                    if (s.in(nx, nz) && s.occ[s.li(nx, nz)]
                            && !mask.containsKey(key(nx, nz))) {
                        return false;
                    }
                }
            }

            return true;
        }

        /** Whether the ground level of a local cell can be claimed. */
        boolean fits(int u, int v) {
            // Checks only level 0 (bit 1), with the one-cell gap.
            return room(x(u, v), z(u, v), 1, false);
        }

        /**
         * slot -1 claims bits without a state; states above level 9 are dropped while their bits
         * are still merged.
         */
        private void fill(int x, int z, int slot, BlockState state, int bits) {
            int k = key(x, z);
            BlockState[] c = cols.computeIfAbsent(k, key -> new BlockState[10]);
            if (state != null && slot < c.length) {
                c[slot] = state;
            }

            mask.merge(k, bits, (a, b) -> a | b);
        }

        /**
         * Claims level 0 empty, keeping the cell clear of other pieces; if that fails the whole
         * Put fails.
         */
        void fill0(int x, int z) {
            if (room(x, z, 1, false)) {
                fill(x, z, -1, null, 1);
            } else {
                ok = false;
            }
        }

        /**
         * Level 2 and up uses the over test, so high pieces may hang over keep cells. Any failure
         * fails the Put; a null state does nothing.
         */
        Put set(int u, int v, int slot, BlockState state) {
            if (ok && state != null) {
                int x = x(u, v), z = z(u, v);
                if (!room(x, z, 1 << slot, slot >= 2)) {
                    ok = false;
                    return this;
                }

                fill(x, z, slot, state, 1 << slot);
            }

            return this;
        }

        /**
         * States go to levels 0, 1, 2 … in order; null entries leave their level unset.
         */
        Put col(int u, int v, BlockState... cells) {
            for (int i = 0; i < cells.length && ok; i++) {
                set(u, v, i, cells[i]);
            }

            return this;
        }

        boolean modelAt(int u, int v, int start, String path, String face) {
            return modelAt(u, v, start, path, face, true);
        }

        /**
         * Places a model at height {@code start}, claiming every cell and level of its box;
         * {@code counted} charges its category cap and applies the spacing rule.
         */
        boolean modelAt(int u, int v, int start, String path, String face, boolean counted) {
            // The model's id goes through V5Decor.alias and its facing turn; NO_FACING models
            // always face north.
            if (!ok) {
                return false;
            }

            String idText = V5Decor.alias(path);
            if (idText == null) {
                return false;
            }

            String worldFace = face(face == null ? "north" : face);
            int turn = V5Decor.facingTurn(idText);
            String emitted = turn == 0 ? worldFace : V5Decor.turn(worldFace, turn);
            if (NO_FACING.contains(idText)) {
                emitted = "north";
            }

            BlockState state = NO_FACING.contains(idText) ? V5Decor.b(idText)
                    : V5Decor.b(idText, "facing", emitted);
            if (state == null) {
                return false;
            }

            double[] b = box(idText);
            boolean sunk = SUNK.contains(idText);
            int from = start + (sunk ? 1 : 0);         // sunk models take one extra level
            // Levels from start up to the box height in whole blocks, with a small tolerance.
            // Example: height 20 sixteenths gives ceil(1.25 - 0.05) = 2 levels; a sunk model adds
            // one level on top.
            int top = from + Math.max(0, (int) Math.ceil(b[4] / 16.0 - 0.05) - 1);
            int bits = 0;
            for (int level = start; level <= top; level++) {
                bits |= 1 << level;
            }

            int x = x(u, v), z = z(u, v);
            var cells = cells(idText, emitted);
            // Every covered cell is checked before any claim, so a model is either placed whole or
            // not at all.
            for (int[] cell : cells) {   // all or nothing, up-front
                if (!room(x + cell[0], z + cell[1], bits, start >= 2)) {
                    return false;
                }
            }

            // With counted, pending pieces in this Put and its parents plus the square's uses must
            // stay below 3, and no same-kind piece may stand within 8 blocks.
            if (counted && pending(capKey(idText)) + s.use.getOrDefault(capKey(idText), 0) >= cap(capKey(idText))) {
                return false;
            }

            if (counted && tooNear(capKey(idText), x, z)) {
                return false;
            }

            for (int[] cell : cells) {
                fill(x + cell[0], z + cell[1], -1, null, bits);
            }

            // The state goes only to the anchor's level from; the other covered cells are claimed
            // empty.
            fill(x, z, from, state, bits);
            if (counted) {
                ids.merge(capKey(idText), 1, Integer::sum);
                marks.add(new Object[]{capKey(idText), x, z, set});
            }

            return true;
        }

        /**
         * Sums this Put's pending count with those of every parent.
         */
        int pending(String id) {
            int n = 0;
            for (Put p = this; p != null; p = p.parent) {
                n += p.ids.getOrDefault(id, 0);
            }

            return n;
        }

        /**
         * Town-wide placed positions, then marks of this Put and its parents. The current Put's
         * own marks of the same group are ignored, so pieces of one group may stand close.
         */
        boolean tooNear(String id, int x, int z) {
            if (nearPlaced(id, x, z)) {
                return true;
            }

            for (Put p = this; p != null; p = p.parent) {
                for (Object[] m : p.marks) {
                    if (m[0].equals(id) && (p != this || (int) m[3] != set)) {
                        int dx = (int) m[1] - x, dz = (int) m[2] - z;
                        if (dx * dx + dz * dz <= 64) {
                            return true;
                        }
                    }
                }
            }

            return false;
        }

        /** Records one piece of {@code id} at (u,v) without placing a model: budget plus the 8-block neighbour rule. */
        boolean note(String id, int u, int v) {
            // Charges one piece of the key and records a mark without placing a model, for block
            // pieces like barrels, candles and lanterns.
            int x = x(u, v), z = z(u, v);
            if (!tooNear(id, x, z) && count(id)) {
                marks.add(new Object[]{id, x, z, set});
                return true;
            }

            return false;
        }

        boolean model(int u, int v, String path, String face) {
            return modelAt(u, v, 0, path, face);
        }

        /** Tries the candidates in turn, starting at {@code start}, until one is placed. */
        boolean firstFit(int u, int v, String face, int start, String... paths) {
            // Starts at index start and wraps; the first candidate that modelAt accepts wins.
            for (int i = 0; i < paths.length; i++) {
                if (model(u, v, paths[(start + i) % paths.length], face)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Marks a cell keep on commit, so later placements leave it empty; cells outside the area
         * are ignored.
         */
        Put clear(int u, int v) {
            int x = x(u, v), z = z(u, v);
            if (s.area(x, z)) {
                clr.add(key(x, z));
            }

            return this;
        }

        /**
         * A swap needs an open area cell or a cell this Put claims; null is ignored.
         */
        Put ground(int u, int v, BlockState state) {
            int x = x(u, v), z = z(u, v);
            if (state != null && s.area(x, z) && d.open(x, z) || state != null && mask.containsKey(key(x, z))) {
                gnd.put(key(x, z), state);
            }

            return this;
        }

        Put fail() {
            ok = false;
            return this;
        }

        /** Charge one piece of {@code id}, subject to its square budget. */
        boolean count(String id) {
            // Pending in this Put and its parents plus existing uses must be below 3, then one
            // piece is charged.
            if (pending(id) + s.use.getOrDefault(id, 0) >= cap(id)) {
                return false;
            }

            ids.merge(id, 1, Integer::sum);

            return true;
        }

        /**
         * Every cell of the local rectangle, both ends included, must pass fits.
         */
        boolean fitsRect(int u0, int v0, int u1, int v1) {
            for (int u = u0; u <= u1; u++) {
                for (int v = v0; v <= v1; v++) {
                    if (!fits(u, v)) {
                        return false;
                    }
                }
            }

            return true;
        }

        boolean commit() {
            // A failed Put, or one that claimed nothing and changed no ground, writes nothing.
            if (!ok || mask.isEmpty() && gnd.isEmpty()) {
                return false;
            }

            // Budgets are checked again against the square's uses, as the square may have changed
            // since the checks in modelAt.
            for (var e : ids.entrySet()) {
                if (s.use.getOrDefault(e.getKey(), 0) + e.getValue() > cap(e.getKey())) {
                    return false;
                }
            }

            for (var e : cols.entrySet()) {
                BlockState[] c = e.getValue();
                int top = -1;
                for (int i = 0; i < c.length; i++) {
                    if (c[i] != null) {
                        top = i;
                    }
                }

                // Each claimed column is written up to its highest state and replaces the cell's
                // column in d.columns; a claim without any state writes an empty list.
                List<BlockState> col = new ArrayList<>();
                for (int i = 0; i <= top; i++) {
                    col.add(c[i]);
                }

                d.columns.put(e.getKey(), top < 0 ? List.of() : col);
                int mx = e.getKey() % w, mz = e.getKey() / w;
                // Claims on the two lowest levels mark the cell occupied.
                if (!loose && s.in(mx, mz) && (mask.getOrDefault(e.getKey(), 0) & 3) != 0) {
                    s.occ[s.li(mx, mz)] = true;
                }
            }

            for (int cell : clr) {
                int mx = cell % w, mz = cell / w;
                if (s.in(mx, mz)) {
                    s.keep[s.li(mx, mz)] = true;
                }
            }

            for (var e : gnd.entrySet()) {
                setGround(e.getKey() % w, e.getKey() / w, e.getValue());
            }

            for (var e : ids.entrySet()) {
                s.use.merge(e.getKey(), e.getValue(), Integer::sum);
            }

            // New marks join the town-wide placed positions, so later Puts on any square keep 8
            // blocks from them.
            for (Object[] m : marks) {
                placed.computeIfAbsent((String) m[0], key -> new ArrayList<>())
                        .add(new int[]{(int) m[1], (int) m[2]});
            }

            s.bins.addAll(binCells);
            s.seats.addAll(seatCells);

            return true;
        }
    }

    /** A square and its per-cell state. */
    private final class Sq {

        /**
         * kind is "main", "quarter" or "markt" as passed by the caller; W and H size every grid to
         * the cells' bounding box.
         */
        final String kind;
        final int x0, z0, x1, z1, W, H;
        final boolean onPlaza;
        final boolean[] area, keep, path, occ, street;
        final int[] dEdge, dPath;
        final byte[] toEdge, toPath;
        final int cells;
        int streetCells;
        final long h;
        /**
         * Focus centre and keep radius (island plus 2.5); NaN when the square has no focus.
         */
        final double fx, fz, fr;
        final List<double[]> entries = new ArrayList<>();
        final Map<String, Integer> use = new HashMap<>();
        final List<int[]> bins = new ArrayList<>(), seats = new ArrayList<>();
        final List<int[]> litterAt = new ArrayList<>();
        Theme theme;
        int layout;
        Pal pal;
        double hubX, hubZ;
        int awnings;
        /**
         * Focus target for mode 5, set by focusOn or taken from the focus centre in lay; NaN until
         * set.
         */
        double qx = Double.NaN, qz = Double.NaN;
        int lastX, lastZ, lastR;
        final List<int[]> play = new ArrayList<>();
        boolean dead;

        /**
         * The bounding box comes from the cell keys; grids are sized W × H and indexed by li.
         */
        Sq(String kind, List<Integer> keys, boolean plaza, double[] focus) {
            this.kind = kind;
            this.onPlaza = plaza;
            int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = -1, maxZ = -1;
            for (int k : keys) {
                minX = Math.min(minX, k % w);
                minZ = Math.min(minZ, k / w);
                maxX = Math.max(maxX, k % w);
                maxZ = Math.max(maxZ, k / w);
            }
            x0 = minX;
            z0 = minZ;
            x1 = maxX;
            z1 = maxZ;
            W = x1 - x0 + 1;
            H = z1 - z0 + 1;
            area = new boolean[W * H];
            keep = new boolean[W * H];
            path = new boolean[W * H];
            occ = new boolean[W * H];
            street = new boolean[W * H];
            dEdge = new int[W * H];
            dPath = new int[W * H];
            toEdge = new byte[W * H];
            toPath = new byte[W * H];

            // The square's hash mixes the world position of its box corner and the cell count, so
            // one square always draws the same choices.
            h = d.hash(d.originX + x0, d.originZ + z0, 9400 + keys.size());

            // Open-ground checks run in plaza mode for this square, then the previous mode is restored.
            boolean prev = d.plazaWork;
            // Open-ground and near-edge tests run in the square's mode; only cells passing both
            // become area, and their count is cells.
            d.plazaWork = plaza;
            int cellCount = 0;
            for (int k : keys) {
                int mx = k % w, mz = k / w;
                if (d.open(mx, mz) && !d.nearEdge(mx, mz)) {
                    area[li(mx, mz)] = true;
                    cellCount++;
                }
            }

            d.plazaWork = prev;
            cells = cellCount;
            if (focus != null) {
                fx = focus[0];
                fz = focus[1];
                fr = focus[2] + 2.5;
                // Cells within fr of the focus are keep, leaving the roundabout island and its
                // ring empty.
                for (int i = 0; i < W * H; i++) {
                    if (Math.hypot(x0 + i % W + 0.5 - fx, z0 + i / W + 0.5 - fz) < fr) {
                        keep[i] = true;
                    }
                }
            } else {
                fx = fz = Double.NaN;
                fr = 0;
            }

            // Mark area cells that border a road or walkway.
            for (int i = 0; i < W * H; i++) {
                if (!area[i]) {
                    continue;
                }
                int mx = x0 + i % W, mz = z0 + i / W;
                for (int dir = 0; dir < 4; dir++) {
                    int sx = mx + DX[dir], sz = mz + DZ[dir];
                    if (d.inside(sx, sz) && (d.raster.road[sx + sz * w]
                            || d.raster.walk[sx + sz * w])) {
                        street[i] = true;
                    }
                }
                if (street[i]) {
                    streetCells++;
                }
            }
        }

        boolean in(int x, int z) {
            return x >= x0 && z >= z0 && x <= x1 && z <= z1;
        }

        int li(int x, int z) {
            return x - x0 + (z - z0) * W;
        }

        boolean area(int x, int z) {
            return in(x, z) && area[li(x, z)];
        }

        /**
         * Usable ground: area, not keep, open and not near an edge.
         */
        boolean free(int x, int z) {
            return in(x, z) && area[li(x, z)] && !keep[li(x, z)] && d.open(x, z)
                    && !d.nearEdge(x, z);
        }

        /**
         * Like free but ignoring keep, for pieces on level 2 and up.
         */
        boolean over(int x, int z) {
            return in(x, z) && area[li(x, z)] && d.open(x, z) && !d.nearEdge(x, z);
        }

        /**
         * Centre of the bounding box in world units; for W = 11 and x0 = 100 this gives 105.5.
         */
        double cx() {
            return x0 + W / 2.0;
        }

        double cz() {
            return z0 + H / 2.0;
        }
    }
}
