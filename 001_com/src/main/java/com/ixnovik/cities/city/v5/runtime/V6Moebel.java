/*
 * Furnishes one rectangular room at floor height y with blocks from two optional furniture mods,
 * and can also place a doormat and a mailbox at a house entrance. furnish() builds an instance
 * whose materials, colours and chances come from bauten calls keyed by the seed and fixed salts.
 * It then runs the planners for the room's role. Each planner scores candidate layouts and builds
 * the first one whose footprint passes fits(). Blocks are written through putAt(), which records
 * them in pieces, and resolve() later rewrites their shape or connection properties from
 * neighbouring pieces, so it runs after each group of placements. The walk and high sets, cells
 * reserved in bauten, and the reach0/climb0 caches carry state from one planner to the next; every
 * block write has to clear the two caches.
 */
package com.ixnovik.cities.city.v5.runtime;

import com.ixnovik.cities.deko.block.WardrobeContent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.state.BlockState;

/**
 * One instance lives for a single furnish() or entrance() call. The static members, the mod probe
 * and the FULL solidity cache, are shared by all instances.
 */
final class V6Moebel {

    /**
     * furnish() and entrance() both test this share with salt 190L, so for an equal seed they make
     * the identical bauten.chance call.
     */
    static final double SHARE = 0.78;

    /**
     * Chance, checked per bedroom index in wardrobe(), of using the two-block old wardrobe instead
     * of a mod wardrobe.
     */
    static final double OLD_WARDROBE_SHARE = 0.40;
    /**
     * OLD_WARDROBE_LURKER and OLD_WARDROBE_LOOT are the chances passed as the first two flags to
     * WardrobeContent.furnished() in oldWardrobe().
     */
    static final double OLD_WARDROBE_LURKER = 0.30;
    static final double OLD_WARDROBE_LOOT = 0.45;
    private static final String OLD_WARDROBE = "b7_cities:old_wardrobe";
    /**
     * Chance that entrance() tries to place a mailbox beside the gate column.
     */
    static final double GATE_MAILBOX = 0.50;

    /**
     * RF and MW prefix every block id of the two furniture mods; probe() tests one id from each to
     * find out which mod is present.
     */
    private static final String RF = "refurbished_furniture:";
    private static final String MW = "mcwfurnitures:";

    /**
     * Pools for bauten.pick(). An entry listed twice, such as white, fills two of the slots that
     * pick() can draw from.
     */
    private static final String[] KITCHEN = {"white", "white", "light_gray", "gray", "oak", "birch", "spruce",
            "dark_oak", "pale_oak", "cherry", "light_blue", "green", "red", "yellow", "black", "brown", "cyan",
            "orange", "acacia", "jungle"};
    private static final String[] BATH = {"white", "white", "white", "light_gray", "light_blue", "cyan", "blue", "gray",
            "birch", "pale_oak"};
    private static final String[] WOODS = {"oak", "oak", "spruce", "birch", "dark_oak", "jungle", "acacia", "cherry",
            "pale_oak", "mangrove"};
    private static final String[] MWOODS = {"oak", "spruce", "birch", "dark_oak", "jungle", "acacia", "cherry",
            "pale_oak", "mangrove", "stripped_oak", "stripped_spruce", "stripped_birch", "stripped_dark_oak"};
    private static final String[] SOFAS = {"gray", "light_gray", "brown", "black", "white", "blue", "green", "red",
            "cyan", "light_blue", "orange", "yellow"};
    private static final String[] BEDS = {"red", "blue", "white", "green", "gray", "brown", "light_blue", "yellow",
            "cyan", "orange"};
    private static final String[] LAMPS = {"white", "white", "light_gray", "yellow", "orange", "brown", "black", "gray",
            "light_blue", "green", "red"};
    /**
     * World facing names in index order. widx() maps a name back to its index, and wor/loc
     * translate between these indices and bauten's local direction indices.
     */
    private static final String[] WD = {"north", "east", "south", "west"};

    // Piece kinds, deciding how resolve() connects neighbouring pieces
    private static final int PLAIN = 0;
    private static final int K_CAB = 1;
    private static final int K_UNIT = 2;
    private static final int RF_SOFA = 3;
    private static final int RF_DESK = 4;
    private static final int RF_TABLE = 5;
    private static final int MW_WIDE = 6;
    private static final int MW_COUCH = 7;
    private static final int MW_TALL = 8;
    private static final int MW_TABLE = 9;

    /**
     * Source of every seeded decision, block write, reservation and neighbourhood query in this
     * class.
     */
    private final V6Bauten bauten;
    private final long seed;
    /**
     * Only the values 1, 2 and 3 are tested. 1 opens more doors and places fewer extras, 2
     * suppresses the doormat, and 3 drops some wall cabinets and makes wallUp() false for wall 0.
     */
    private final int cond;
    /**
     * Only compared with Story.FEIER, which forces plates on the dining table; entrance() passes
     * null.
     */
    private final V6Haus.Story tale;

    /**
     * Materials and colours are fixed once per instance, so every piece in the room shares them.
     */
    private final String mat, appl, bathMat, wood, mwood, sofa, lamp;
    private final boolean couch, mcwDrawer;
    /**
     * wor maps a local direction index (as used by Cell.w and V6Bauten.DA/DD) to a WD index, and
     * loc is its inverse.
     */
    private final int[] loc = new int[4];
    private final int[] wor = new int[4];
    /**
     * Role names this room has filled. replaces() checks it, and furnish() returns null when it
     * stays empty.
     */
    private final Set<String> roles = new HashSet<>();

    /**
     * Every piece written through putAt(), keyed by key(). Beds, the mirror and the lantern are
     * written directly and are not in this map, so resolve() and fixTops() never see them.
     */
    private final Map<Long, Piece> pieces = new LinkedHashMap<>();
    /**
     * Front cells of placed furniture. standOk(), walkable() and floor() count them as floor in
     * addition to house.at().
     */
    private final Set<Long> walk = new HashSet<>();

    /**
     * Front cells of wall cabinets at y+2; lampOk() refuses to hang a lantern there.
     */
    private final Set<Long> high = new HashSet<>();

    /**
     * Set only by furnish() before any planner runs. entrance() never sets them and never reaches
     * code that reads them.
     */
    private Walk house;
    private Way way;

    /**
     * Incremented by putAt() for each piece at floor height and by 2 for each bed. weight() halves
     * it, and furnish() uses it to decide whether to add plates and a lamp.
     */
    private int floorCells;

    /**
     * Inclusive room bounds in world x (a) and z (d), plus the floor height y on which pieces
     * stand.
     */
    private int minA, minD, maxA, maxD, y;

    /**
     * Set by the instance entrance() method once a mailbox block has been written; the static
     * entrance() returns it.
     */
    private boolean mailbox;

    /**
     * Reachable floor and climbable tops of the room as it stood before the current candidate,
     * computed lazily in fits(). A null value means stale; every block write sets both back to
     * null.
     */
    private Set<Long> reach0;
    private Set<Long> climb0;

    /**
     * True when the refurbished furniture probe block exists (bit 0).
     */
    static boolean rf() {
        return (probe() & 1) != 0;
    }

    /**
     * True when the macaw's furniture probe block exists (bit 1).
     */
    static boolean mcw() {
        return (probe() & 2) != 0;
    }

    /**
     * -1 until the first probe. After that it holds the two availability bits, shared across all
     * instances.
     */
    private static volatile int probe = -1;

    // bit 0: refurbished furniture available, bit 1: macaw's furniture available
    private static int probe() {
        // The volatile field is read once into a local. Concurrent first calls may each run the
        // probe before one of them stores the result.
        int pr = probe;
        if (pr >= 0) return pr;
        // A mod counts as present when V6Bauten.b() can build a north-facing state for its sample
        // id; a null result clears that bit.
        pr = (V6Bauten.b(RF + "oak_kitchen_cabinetry", "facing", "north") != null ? 1 : 0)
                | (V6Bauten.b(MW + "oak_drawer", "facing", "north") != null ? 2 : 0);
        probe = pr;
        return pr;
    }

    /**
     * Draws all per-instance picks from distinct salts 191L to 199L, so each choice is keyed
     * separately from the others and from the 190L share test.
     */
    private V6Moebel(V6Bauten b, long s, int cond, V6Haus.Story tale) {
        bauten = b;
        seed = s;
        this.cond = cond;
        this.tale = tale;
        mat = b.pick(KITCHEN, s, 191L);
        appl = b.chance(0.6, s, 192L) ? "light" : "dark";
        bathMat = b.pick(BATH, s, 193L);
        wood = b.pick(WOODS, s, 194L);
        mwood = b.pick(MWOODS, s, 195L);
        sofa = b.pick(SOFAS, s, 196L);
        lamp = b.pick(LAMPS, s, 199L);
        // The couch and macaw drawer options are only drawn when macaw's furniture is present;
        // otherwise both stay false without consulting bauten.
        couch = mcw() && b.chance(0.40, s, 197L);
        mcwDrawer = mcw() && b.chance(0.35, s, 198L);
        // Builds the direction tables. If bauten.dir(0) returns "east", then wor[0] = 1 and loc[1]
        // = 0, so WD[wor[c.w]] gives the facing name for a cell's wall.
        for (int i = 0; i < 4; i++) {
            int w = widx(b.dir(i));
            wor[i] = w;
            loc[w] = i;
        }
    }

    /**
     * Entry point for one room. The a/d bounds are inclusive, y is the floor height, and bedIdx
     * varies the bed colour and wardrobe choices between bedrooms. Returns null when the room is
     * skipped or nothing was placed; otherwise returns the instance so the caller can query
     * replaces() and weight().
     */
    static V6Moebel furnish(V6Bauten b, long s, int cond, V6Haus.Story tale,
                            String role, int minA, int minD, int maxA, int maxD,
                            int y, int bedIdx, Walk house, Way way) {
        // Inverted bounds, a missing refurbished furniture mod, or a failed SHARE roll all leave
        // the room unfurnished.
        if (maxA < minA || maxD < minD || !rf() || !b.chance(SHARE, s, 190L)) return null;
        // Any role outside this list returns null before an instance is built or bauten.room() is
        // called.
        switch (role) {
            case "bad", "wohnen", "schlafen", "kind", "kueche", "wohnkueche" -> {
            }
            default -> {
                return null;
            }
        }
        V6Moebel m = new V6Moebel(b, s, cond, tale);
        m.house = house;
        m.way = way;
        // Must run before the planners, which all read minA..maxD and y.
        m.bounds(minA, minD, maxA, maxD, y);
        // "kueche" allows up to 7 kitchen units and "wohnkueche" up to 5 plus a family living set.
        // "schlafen" always tries a wardrobe, and the default branch ("kind") only tries one by
        // chance. The dining table is attempted even when kitchen() fails.
        switch (role) {
            case "kueche" -> {
                m.kitchen(7);
                m.dining();
            }
            case "wohnkueche" -> {
                m.kitchen(5);
                m.dining();
                m.living(true);
            }
            case "bad" -> m.bathroom();
            case "wohnen" -> m.living(false);
            case "schlafen" -> m.bedroom(bedIdx, true);
            default -> m.bedroom(bedIdx, false);
        }
        m.resolve();
        // Plates and the room lamp are only considered when at least one piece or bed was placed.
        if (!m.pieces.isEmpty() || m.floorCells > 0) {
            m.fixTops();
            m.roomLamp();
        }
        // Runs even for an empty room; it only reserves the cell above each floor piece.
        m.seal();
        // An instance whose planners all failed is discarded, even though bauten.room() was
        // already called for it.
        return m.roles.isEmpty() ? null : m;
    }

    /**
     * Entrance-only use: a throwaway instance with no room bounds places the doormat and possibly
     * a mailbox. Returns true only when a mailbox block was written.
     */
    static boolean entrance(V6Bauten b, long seed, int cond, int dx, int my) {
        if (!rf() || !b.chance(SHARE, seed, 190L)) return false;
        V6Moebel m = new V6Moebel(b, seed, cond, null);
        m.entrance(dx, my);
        return m.mailbox;
    }

    /**
     * Maps a furniture id to one of this class's role names and reports whether this room already
     * filled that role. Tests run in order and the first match wins; for example, an id containing
     * both "woodencabinet" and "cabinet_2" maps to "sideboard". Ids starting with "*" are matched
     * exactly, and an id matching nothing returns false.
     */
    boolean replaces(String id) {
        String role = null;
        if (id.contains("electricoven") || id.contains("zaotai") || id.contains("kao_xiang")) {
            role = "stove";
        } else if (id.contains("fridge") || id.contains("bingxiang")) {
            role = "fridge";
        } else if (id.contains("chu_gui")) {
            role = "run";
        } else if (id.equals("*sink")) {
            role = "sink";
        } else if (id.equals("*table")) {
            role = "table";
        } else if (id.equals("microwaveoven") || id.equals("coffee_machine")) {
            role = "worktop";
        } else if (id.startsWith("sofa") || id.contains("changshafa")) {
            role = "sofa";
        } else if (id.contains("oldtv") || id.contains("dianshi")) {
            role = "tv";
        } else if (id.contains("tablelamp")) {
            role = "lamp";
        } else if (id.equals("*bookshelf")) {
            role = "bookshelf";
        } else if (id.equals("*bed")) {
            role = "bed";
        } else if (id.contains("yi_gui") || id.contains("oldwardrobe") || id.contains("lockers")) {
            role = "wardrobe";
        } else if (id.contains("woodendrawer")) {
            role = "drawer";
        } else if (id.contains("woodencabinet")) {
            role = "sideboard";
        } else if (id.contains("closestool") || id.contains("toilet")) {
            role = "toilet";
        } else if (id.contains("washbasin")) {
            role = "basin";
        } else if (id.contains("cabinet_2")) {
            role = "mirrorcab";
        } else if (id.contains("bathtub")) {
            role = "bath";
        } else if (id.equals("mirror")) {
            role = "mirror";
        }
        return role != null && roles.contains(role);
    }

    /**
     * Half the floor-level piece count, rounded down: 7 floor cells give a weight of 3.
     */
    int weight() {
        return floorCells / 2;
    }

    /**
     * Tries each wall run, longest first, and for each run an L-shaped plan before a straight one.
     * The first plan that passes is built and resolved, and the method returns true without trying
     * other runs.
     */
    private boolean kitchen(int cap) {
        List<List<Cell>> segs = segments(2);
        // A kitchen needs a run of at least three wall cells with two free blocks of height each.
        segs.removeIf(run -> run.size() < 3);
        // Equal lengths are ordered by a hash of the run's first cell, so ties break the same way
        // for the same seed.
        segs.sort((a, c) -> a.size() != c.size() ? c.size() - a.size() :
                Long.compare(bauten.h(seed, a.get(0).a, a.get(0).d, 300L),
                        bauten.h(seed, c.get(0).a, c.get(0).d, 300L)));
        for (List<Cell> run : segs) {
            for (boolean wc : new boolean[]{true, false}) {
                KPlan k = planKitchen(run, cap, wc);
                if (k != null) {
                    buildKitchen(k);
                    resolve();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lays out a kitchen along one run, optionally turning a corner onto a perpendicular wall. It
     * chooses a fridge spot, a sink and a stove, fills the rest with drawers or cabinetry, and
     * returns null whenever a required part or the footprint check fails.
     */
    private KPlan planKitchen(List<Cell> run, int cap, boolean wc) {
        // Direction from the wall into the room; the run's cells all share one wall.
        int in = (run.get(0).w + 2) % 4;
        ArrayList<Cell> units = new ArrayList<>(run);
        List<Cell> wingLeg = new ArrayList<>();
        Cell corner = null;
        // An L layout needs a room at least 4 by 4.
        boolean roomL = maxA - minA + 1 >= 4 && maxD - minD + 1 >= 4;
        if (wc) {
            if (!roomL) return null;
            // Tries the run's first cell, then its last, as the corner, stopping at the first end
            // that yields a usable leg.
            for (int end = 0; end < 2 && corner == null; end++) {
                Cell c = end == 0 ? run.get(0) : run.get(run.size() - 1);
                int wd = cornerSide(c);
                if (wd < 0) continue;
                ArrayList<Cell> leg = new ArrayList<>();
                // The leg steps from the corner cell into the room along the perpendicular wall
                // wd, up to 3 cells. Each cell needs two free blocks, a solid wall on wd and a
                // standable front, and the leg stops at the first cell that fails.
                for (int step = 1; step <= 3; step++) {
                    int lx = c.a + V6Bauten.DA[in] * step;
                    int lz = c.d + V6Bauten.DD[in] * step;
                    if (!baseOk(lx, lz, wd, 2, true)) break;
                    leg.add(new Cell(lx, lz, wd));
                }
                if (leg.size() >= 2) {
                    corner = c;
                    wingLeg = leg;
                    // Reversing puts the corner at units[0], so the run is always ordered from the
                    // corner outward.
                    if (end == 1) Collections.reverse(units);
                }
            }
            if (corner == null) return null;
        } else if (bauten.chance(0.5, seed, run.get(0).a, run.get(0).d, 301L)) {
            Collections.reverse(units);
        }
        // The cap counts the corner too. With cap 5 and a corner, units keeps the corner plus 4
        // run cells, and the leg is added on top.
        if (units.size() > cap) units = new ArrayList<>(units.subList(0, cap));
        KPlan k = new KPlan();
        k.corner = corner;
        // The corner is stored separately, so k.units holds only the run cells after it, followed
        // by the leg.
        k.units.addAll(corner != null ? units.subList(1, units.size()) : units);
        k.units.addAll(wingLeg);
        k.leg.addAll(wingLeg);
        // Fridge candidates in order of preference: the run's far end, the end of the leg, and for
        // straight runs the run's start.
        ArrayList<Cell> fr = new ArrayList<>();
        if (corner == null || units.size() > 1) fr.add(units.get(units.size() - 1));
        if (!wingLeg.isEmpty()) fr.add(wingLeg.get(wingLeg.size() - 1));
        if (corner == null && units.size() > 1) fr.add(units.get(0));
        for (Cell c : fr) {
            // The fridge stands two blocks high, so the wall must continue at y+1, that block must
            // be free, and no window may border it.
            if (wallUp(c, y + 1) && bauten.free(c.a, y + 1, c.d) && clear(c.a, c.d, y + 1)) {
                k.fridge = c;
                break;
            }
        }
        if (k.fridge != null) k.units.remove(k.fridge);
        // At least a sink and a stove must remain after the fridge is removed.
        if (k.units.size() < 2) return null;
        Cell sink = null;
        // Target index for the sink, near the middle of the run. Straight, 5 units with the fridge
        // at the end: k.units has 4 cells and mid = min(3, 5/2) = 2.
        int mid = Math.min(k.units.size() - 1, (corner != null ? units.size() - 1 : units.size()) / 2);
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < k.units.size(); i++) {
            Cell c = k.units.get(i);
            // Placing the sink at a wall cell tagged as a window costs 0, anything else costs 100.
            // A unit in front of a window therefore always beats one without, and distance from
            // mid only breaks ties.
            int cost = Math.abs(i - mid) + (window(c.a + V6Bauten.DA[c.w], y + 1, c.d + V6Bauten.DD[c.w]) ? 0 : 100);
            if (cost < best) {
                best = cost;
                sink = c;
            }
        }
        Cell stove = null;
        int sb = Integer.MIN_VALUE;
        // The stove prefers a wall that rises to y+2 with no window (+6), a wall at y+1 (+4),
        // distance from the sink capped at 3 (x2), not touching the fridge, and the main run over
        // the leg, plus a small random term.
        for (int i = 0; i < k.units.size(); i++) {
            Cell c = k.units.get(i);
            if (c == sink) continue;
            // The first leg cell sits beside the corner and is never the stove.
            if (corner != null && c == wingLeg.get(0)) continue;
            int s = (hangs(c, y + 2) ? 6 : 0) + (wallUp(c, y + 1) ? 4 : 0)
                    + Math.min(3, dist(c, sink)) * 2
                    - (k.fridge != null && dist(c, k.fridge) == 1 ? 2 : 0)
                    + (wingLeg.contains(c) ? 0 : 1)
                    + bauten.rnd(2, seed, c.a, c.d, 302L);
            if (s > sb) {
                sb = s;
                stove = c;
            }
        }
        if (sink == null || stove == null) return null;
        k.what.put(sink, "sink");
        k.what.put(stove, "stove");
        // Remaining units alternate: even positions are always drawers, odd ones are cabinetry
        // with chance 0.6. Four leftover units give drawer, maybe cabinetry, drawer, maybe
        // cabinetry.
        int n = 0;
        for (Cell u : k.units) {
            if (!k.what.containsKey(u)) {
                k.what.put(u, n++ % 2 == 0 ? "drawer"
                        : bauten.chance(0.6, seed, u.a, u.d, 303L) ? "cabinetry" : "drawer");
            }
        }
        // The footprint includes the corner, but only the fronts of the units and the fridge must
        // stay reachable; the corner has no front requirement.
        HashSet<Long> sp = new HashSet<>();
        ArrayList<Long> side = new ArrayList<>();
        if (corner != null) sp.add(key(corner.a, y, corner.d));
        for (Cell u : k.units) {
            sp.add(key(u.a, y, u.d));
            side.add(key(u.fa(), y, u.fd()));
        }
        if (k.fridge != null) {
            sp.add(key(k.fridge.a, y, k.fridge.d));
            side.add(key(k.fridge.fa(), y, k.fridge.fd()));
        }
        if (fits(sp, side) == null) return null;
        return k;
    }

    /**
     * Writes a plan: base units and appliances at y, fridge above freezer, wall cabinets and hood
     * at y+2, an optional frying pan, and small items on free worktops. It then keeps unit fronts
     * clear.
     */
    private void buildKitchen(KPlan k) {
        String mat = this.mat;
        if (k.corner != null) {
            // Written as plain cabinetry; resolve() later turns it into the matching corner shape
            // against its kitchen neighbours.
            put(k.corner, RF + mat + "_kitchen_cabinetry", 1, "shape", "default");
        }
        Cell stove = null;
        for (Cell u : k.units) {
            switch (k.what.get(u)) {
                // The stove uses kind 0, so it is not kitchen() and cabinetry never forms a corner
                // against it.
                case "sink" -> put(u, RF + mat + "_kitchen_sink", 2);
                case "stove" -> {
                    put(u, RF + appl + "_stove", 0, "open", "false");
                    stove = u;
                }
                case "drawer" -> put(u, RF + mat + "_kitchen_drawer", 2, "open", open(u, 304L));
                default -> put(u, RF + mat + "_kitchen_cabinetry", 1, "shape", "default");
            }
        }
        if (k.fridge != null) {
            Cell f = k.fridge;
            // One open value is shared by both halves, so the freezer and the fridge above it
            // match.
            String ft = cond == 1 && bauten.chance(0.3, seed, f.a, f.d, 305L) ? "true" : "false";
            put(f, RF + appl + "_freezer", 0, "open", ft);
            // Placed directly at y+1 with putAt so it does not count as a floor cell.
            putAt(f.a, y + 1, f.d, RF + appl + "_fridge", 0, WD[wor[f.w]], "open", ft);
            roles.add("fridge");
        }
        roles.add("run");
        roles.add("sink");
        roles.add("stove");
        roles.add("worktop");
        ArrayList<Cell> up = new ArrayList<>();
        for (Cell u : k.units) {
            if (!k.what.get(u).equals("stove")) up.add(u);
        }
        // The fridge gets a cabinet above it only half the time; the stove is excluded because the
        // hood goes there.
        if (k.fridge != null && bauten.chance(0.5, seed, 306L)) up.add(k.fridge);
        ArrayList<Cell> placed = new ArrayList<>();
        for (Cell u : up) {
            if (!bauten.free(u.a, y + 2, u.d) || !hangs(u, y + 2)) continue;
            // With cond 3, each eligible cabinet is skipped with chance 0.5.
            if (cond == 3 && bauten.chance(0.5, seed, u.a, u.d, 307L)) continue;
            if (!putAt(u.a, y + 2, u.d, RF + mat + "_kitchen_storage_cabinet", 0,
                    WD[wor[u.w]], "hinge", "left", "open", open(u, 308L))) continue;
            placed.add(u);
        }
        // Hinges are set once all cabinets exist, because each one's hinge depends on its place in
        // its wall group.
        hinges(placed, y + 2);
        for (Cell u : placed) keepFrontHigh(u, y + 2);
        if (stove != null && bauten.free(stove.a, y + 2, stove.d) && hangs(stove, y + 2)) {
            putAt(stove.a, y + 2, stove.d, RF + appl + "_range_hood", 0,
                    WD[wor[stove.w]], "powered", "false");
        }
        // Long.MIN_VALUE means no pan cell. Otherwise it holds the key of the cell beside the
        // stove that the pan reserved, so no worktop item lands there.
        long fp = Long.MIN_VALUE;
        if (stove != null && bauten.chance(cond == 1 ? 0.25 : 0.5, seed, 309L)) {
            // Local index of the world direction one step clockwise from the stove's facing.
            int idx = loc[(wor[stove.w] + 1) % 4];
            int px = stove.a + V6Bauten.DA[idx], pz = stove.d + V6Bauten.DD[idx];
            // The pan needs the stove top free and the neighbouring cell in the room and free at
            // y+1. The neighbour is only reserved after the pan block was actually written.
            if (bauten.free(stove.a, y + 1, stove.d) && inRoom(px, pz) && bauten.free(px, y + 1, pz)
                    && putAt(stove.a, y + 1, stove.d, RF + "frying_pan", 0,
                    WD[wor[stove.w]], "lit", "false")) {
                fp = key(px, y + 1, pz);
                bauten.reserve(px, y + 1, pz);
            }
        }
        // Worktop candidates are drawer and cabinetry units with a free top, a wall behind at y+1
        // and no window alongside.
        ArrayList<Cell> top = new ArrayList<>();
        for (Cell u : k.units) {
            String w = k.what.get(u);
            if (!w.equals("drawer") && !w.equals("cabinetry")) continue;
            if (key(u.a, y + 1, u.d) == fp) continue;
            if (!bauten.free(u.a, y + 1, u.d) || !wallUp(u, y + 1) || !clear(u.a, u.d, y + 1)) continue;
            top.add(u);
        }
        // java.util.Random seeded from the hash gives a repeatable order for equal seeds.
        Collections.shuffle(top, new Random(bauten.h(seed, 310L)));
        double rate = cond == 1 ? 0.35 : cond == 3 ? 0.65 : 1.0;
        String[] kinds = {"microwave", "jar", "jar"};
        double[] p = {0.75, 0.50, 0.30};
        int ti = 0;
        // Each item kind is rolled once. A failed roll skips that kind without using a cell, and a
        // failed write does not advance ti, so the next item tries the same cell. For cond 1 the
        // microwave roll is 0.75 x 0.35 = 0.2625.
        for (int i = 0; i < kinds.length && ti < top.size(); i++) {
            if (!bauten.chance(p[i] * rate, seed, i, 311L)) continue;
            Cell c = top.get(ti);
            String dir = WD[wor[c.w]];
            boolean ok = kinds[i].equals("microwave")
                    ? putAt(c.a, y + 1, c.d, RF + appl + "_microwave", 0, dir, "open", "false")
                    : putAt(c.a, y + 1, c.d, RF + wood + "_storage_jar", 0, dir);
            if (ok) ti++;
        }
        // The corner cabinet may hold one extra storage jar when it has its own free top against a
        // wall.
        if (k.corner != null && bauten.free(k.corner.a, y + 1, k.corner.d) && wallUp(k.corner, y + 1)
                && clear(k.corner.a, k.corner.d, y + 1) && bauten.chance(0.6, seed, 312L)) {
            putAt(k.corner.a, y + 1, k.corner.d, RF + wood + "_storage_jar", 0,
                    WD[wor[k.corner.w]]);
        }
        for (Cell u : k.units) keepFront(u);
        if (k.fridge != null) keepFront(k.fridge);
    }

    /**
     * Returns the direction of a perpendicular wall touching an end cell, or -1. A cell on wall 1
     * or 3 can only turn toward wall 0 (if at minD) or wall 2 (if at maxD). A cell on wall 0 or 2
     * can only turn toward wall 3 (at minA) or wall 1 (at maxA). The block beyond must be solid at
     * floor height.
     */
    private int cornerSide(Cell c) {
        for (int w : c.w != 0 && c.w != 2
                ? new int[]{c.d == minD ? 0 : -1, c.d == maxD ? 2 : -1}
                : new int[]{c.a == minA ? 3 : -1, c.a == maxA ? 1 : -1}) {
            if (w < 0) continue;
            if (solid(c.a + V6Bauten.DA[w], y, c.d + V6Bauten.DD[w])) return w;
        }
        return -1;
    }

    /**
     * Places a one- or two-cell table with 2 to 4 chairs. Candidates are scored, the best 30 are
     * tried, and chairs are dropped from the end of each candidate until the layout passes fits()
     * with every chair beside reachable floor.
     */
    private boolean dining() {
        record DiningCand(int[] t, List<int[]> chairs, double score) {
        }
        double cx = (minA + maxA) / 2.0, cz = (minD + maxD) / 2.0;
        ArrayList<DiningCand> cands = new ArrayList<>();
        for (int ta = minA; ta <= maxA; ta++) for (int td = minD; td <= maxD; td++) {
            if (!floorOk(ta, td)) continue;
            // dir 0 is a single cell, dir 1 extends the table by one in +a, dir 2 by one in +d.
            for (int dir = 0; dir < 3; dir++) {
                int a2 = dir == 1 ? ta + 1 : ta;
                int d2 = dir == 2 ? td + 1 : td;
                if (!floorOk(a2, d2)) continue;
                ArrayList<int[]> ch = new ArrayList<>();
                for (int[] t2 : new int[][]{{ta, td}, {a2, d2}}) {
                    for (int w = 0; w < 4; w++) {
                        int ca = t2[0] + V6Bauten.DA[w], cb = t2[1] + V6Bauten.DD[w];
                        if ((ca == ta && cb == td) || (ca == a2 && cb == d2) || !floorOk(ca, cb)) continue;
                        boolean dup = false;
                        for (int[] c2 : ch) dup |= c2[0] == ca && c2[1] == cb;
                        if (dup) continue;
                        // A chair stores its cell, the direction pointing from its table cell to
                        // it, and a non-negative 31-bit hash used as its random sort key.
                        ch.add(new int[]{ca, cb, w, (int) (bauten.h(seed, ca, cb, 320L) >>> 33)});
                    }
                    // A single-cell table only gathers chairs around its first cell.
                    if (dir == 0) break;
                }
                if (ch.size() < 2) continue;
                ch.sort((p, q) -> Integer.compare(p[3], q[3]));
                ArrayList<int[]> pick = new ArrayList<>(ch.subList(0, Math.min(4, ch.size())));
                // Example: four chairs on a two-cell table whose centre is 1.5 cells from the room
                // centre score 40 + 4 - 3 = 41, plus a random 0..2 term.
                double sc = pick.size() * 10 + (dir > 0 ? 4 : 0)
                        - (Math.abs((ta + a2) / 2.0 - cx) + Math.abs((td + d2) / 2.0 - cz)) * 2
                        + bauten.rnd(3, seed, ta, td, dir, 321L);
                cands.add(new DiningCand(new int[]{ta, td, a2, d2}, pick, sc));
            }
        }
        cands.sort((p, q) -> Double.compare(q.score(), p.score()));
        int n = 0;
        for (DiningCand c : cands) {
            if (++n > 30) break;
            ArrayList<int[]> ch = new ArrayList<>(c.chairs());
            // A candidate is abandoned once fewer than two chairs remain.
            while (ch.size() >= 2) {
                HashSet<Long> sp = new HashSet<>(List.of(key(c.t()[0], y, c.t()[1]), key(c.t()[2], y, c.t()[3])));
                for (int[] f : ch) sp.add(key(f[0], y, f[1]));
                Set<Long> r = fits(sp, List.of());
                if (r != null) {
                    ArrayList<int[]> near = new ArrayList<>();
                    for (int[] f : ch) {
                        boolean nb = false;
                        for (int w = 0; w < 4 && !nb; w++) {
                            nb = r.contains(key(f[0] + V6Bauten.DA[w], y, f[1] + V6Bauten.DD[w]));
                        }
                        if (nb) near.add(f);
                    }
                    if (near.size() == ch.size()) {
                        buildDining(c.t(), ch);
                        return true;
                    }
                }
                ch.remove(ch.size() - 1);
            }
        }
        return false;
    }

    /**
     * Writes the table with all four links false and lets the final resolve() connect the two
     * cells. Then it writes the chairs and possibly plates.
     */
    private void buildDining(int[] t, List<int[]> ch) {
        String tt = RF + wood + "_table";
        putAt(t[0], y, t[1], tt, 5, null, "north", "false", "east", "false", "south", "false", "west", "false");
        if (t[2] != t[0] || t[3] != t[1]) {
            putAt(t[2], y, t[3], tt, 5, null, "north", "false", "east", "false", "south", "false", "west", "false");
        }
        int sitting = 0;
        for (int[] f : ch) {
            // The first chair is always attempted. Later chairs are skipped with chance 0.4 under
            // cond 1 or 0.2 under cond 3, but only after a chair was placed.
            if (cond == 1 && sitting > 0 && bauten.chance(0.4, seed, f[0], f[1], 322L)) continue;
            if (cond == 3 && sitting > 0 && bauten.chance(0.2, seed, f[0], f[1], 322L)) continue;
            // The chair faces the direction that points from its table cell to the chair.
            String d = WD[wor[f[2]]];
            if (putAt(f[0], y, f[1], RF + wood + "_chair", 0, d, "tucked", "false")) sitting++;
        }
        // Story.FEIER puts a plate on each table cell. Otherwise cond 1 gets none, and other
        // conditions get one per cell with chance 0.3.
        boolean lay = tale == V6Haus.Story.FEIER;
        for (int e = 0; e < 2; e++) {
            int px = t[2 * e], pz = t[2 * e + 1];
            // A single-cell table stores the same cell twice, so the second pass stops.
            if (e == 1 && px == t[0] && pz == t[1]) break;
            if (!lay && cond == 1) continue;
            if (!lay && !bauten.chance(0.3, seed, e, 323L)) continue;
            if (bauten.free(px, y + 1, pz)) putAt(px, y + 1, pz, RF + "plate", 0, null);
        }
        roles.add("table");
        resolve();
    }

    /**
     * Chooses any non-empty mix of bath, toilet and basin by scoring every index triple, then
     * builds the first of the best 60 that passes fits().
     */
    private boolean bathroom() {
        record BathCand(Cell bath, Cell toilet, Cell basin, int score) {
        }
        // Wall cells with two free blocks, a solid wall and a standable front.
        ArrayList<Cell> toil = new ArrayList<>();
        for (int w = 0; w < 4; w++) {
            for (int[] t : side(w)) {
                if (baseOk(t[0], t[1], w, 2, true)) toil.add(new Cell(t[0], t[1], w));
            }
        }
        // Index 0 stands for "none". The rest are wall cells whose front is free floor. Despite
        // the list name, these are the two-cell spots that fill the bath component of each
        // candidate.
        ArrayList<Cell> basin = new ArrayList<>();
        basin.add(null);
        for (int w = 0; w < 4; w++) {
            for (int[] t : side(w)) {
                if (!baseOk(t[0], t[1], w, 2, false)) continue;
                Cell c = new Cell(t[0], t[1], w);
                if (floorOk(c.fa(), c.fd())) basin.add(c);
            }
        }
        // Index 0 stands for "none", followed by the toil cells. Indices ti and tj from this list
        // fill the toilet and basin components.
        ArrayList<Cell> bath = new ArrayList<>(toil);
        bath.add(0, null);
        // Keys, bonuses and random terms are computed once per index so the triple loop only
        // compares numbers. Index 0 keeps zeros because it holds null.
        int t = bath.size(), b = basin.size();
        long[] tc = new long[t], tf = new long[t], bc = new long[b], bf = new long[b];
        int[] ts = new int[t], bk = new int[b], r1 = new int[t], r2 = new int[t], r3 = new int[b];
        for (int i = 1; i < t; i++) {
            Cell c = bath.get(i);
            tc[i] = key(c.a, y, c.d);
            tf[i] = key(c.fa(), y, c.fd());
            // Bonus for the tj fixture: 10 for a wall at y+1 with no window beside, plus 5 if the
            // wall reaches y+2.
            ts[i] = (wallUp(c, y + 1) && clear(c.a, c.d, y + 1) ? 10 : 0) + (hangs(c, y + 2) ? 5 : 0);
            r1[i] = bauten.rnd(5, seed, c.a, c.d, c.w, 330L);
            r2[i] = bauten.rnd(5, seed, c.a, c.d, c.w, 331L);
        }
        for (int i = 1; i < b; i++) {
            Cell c = basin.get(i);
            bc[i] = key(c.a, y, c.d);
            bf[i] = key(c.fa(), y, c.fd());
            // Bonus of 20 when the two-cell spot lies against a side wall along its whole length.
            bk[i] = bathInCorner(c) ? 20 : 0;
            r3[i] = bauten.rnd(5, seed, c.a, c.d, c.w, 332L);
        }
        ArrayList<BathCand> cands = new ArrayList<>();
        // Runs over all combinations; the cost grows with the first list size times the square of
        // the second.
        for (int bi = 0; bi < b; bi++) for (int ti = 0; ti < t; ti++) for (int tj = 0; tj < t; tj++) {
            int n = (bi > 0 ? 1 : 0) + (ti > 0 ? 1 : 0) + (tj > 0 ? 1 : 0);
            // Rejects the empty triple and toilet and basin on the same cell; index 0 may repeat.
            if (n == 0 || (ti > 0 && ti == tj)) continue;
            boolean clash = false;
            for (int k : new int[]{ti, tj}) {
                if (k == 0 || bi <= 0) continue;
                // Toilet or basin cell or front may not overlap either cell of the two-cell
                // fixture.
                if (tc[k] == bc[bi] || tc[k] == bf[bi] || tf[k] == bc[bi] || tf[k] == bf[bi]) clash = true;
            }
            // Toilet and basin may not share a cell, and neither may stand on the other's front.
            if (ti > 0 && tj > 0 && (tc[ti] == tc[tj] || tf[ti] == tc[tj] || tf[tj] == tc[ti])) clash = true;
            if (clash) continue;
            // Each fixture adds 100, and the extras sum to at most 30 + 35 + 20 + 4 = 89. A
            // candidate with more fixtures therefore always outranks one with fewer.
            int sc = n * 100 + (ti > 0 ? 30 : 0) + (tj > 0 ? 20 + ts[tj] : 0)
                    + (bi > 0 ? bk[bi] : 0) + (r3[bi] + r1[ti] + r2[tj]) % 5;
            cands.add(new BathCand(basin.get(bi), bath.get(ti), bath.get(tj), sc));
        }
        cands.sort((p, q) -> q.score() - p.score());
        int tries = 0;
        for (BathCand c : cands) {
            if (++tries > 60) break;
            HashSet<Long> sp = new HashSet<>();
            ArrayList<Long> side = new ArrayList<>();
            // Both cells of the two-cell fixture are blocked and have no front requirement; toilet
            // and basin fronts must stay reachable.
            if (c.bath() != null) {
                sp.add(key(c.bath().a, y, c.bath().d));
                sp.add(key(c.bath().fa(), y, c.bath().fd()));
            }
            for (Cell x : new Cell[]{c.toilet(), c.basin()}) {
                if (x == null) continue;
                sp.add(key(x.a, y, x.d));
                side.add(key(x.fa(), y, x.fd()));
            }
            Set<Long> r = fits(sp, side);
            if (r == null) continue;
            // The two-cell fixture must still border reachable floor after placement.
            if (c.bath() != null && !besideReach(r, c.bath())) continue;
            buildBathroom(c.bath(), c.toilet(), c.basin());
            return true;
        }
        return false;
    }

    /**
     * Writes the chosen fixtures, adds a mirror and a mirror cabinet above the basin when the wall
     * allows, and keeps fronts clear.
     */
    private void buildBathroom(Cell bath, Cell toil, Cell basin) {
        String m = bathMat;
        if (bath != null) {
            String d = WD[wor[bath.w]];
            // The head half takes the wall cell and the bottom half takes the front cell, with the
            // same facing.
            put(bath, RF + m + "_bath", 0, "type", "head");
            putAt(bath.fa(), y, bath.fd(), RF + m + "_bath", 0, d, "type", "bottom");
            roles.add("bath");
        }
        if (toil != null) {
            put(toil, RF + m + "_toilet", 0);
            roles.add("toilet");
        }
        if (basin != null) {
            put(basin, RF + m + "_basin", 0);
            roles.add("basin");
            // The mirror goes through bauten.prop rather than putAt, so the reach and climb caches
            // are cleared here by hand.
            if (bauten.free(basin.a, y + 1, basin.d) && wallUp(basin, y + 1) && clear(basin.a, basin.d, y + 1)
                    && bauten.prop(basin.a, y + 1, basin.d, "mirror", basin.inw())) {
                roles.add("mirror");
                reach0 = null;
                climb0 = null;
            }
            // The cabinet's hinge side is a coin flip, and its open state follows cond as in
            // open().
            if (bauten.free(basin.a, y + 2, basin.d) && hangs(basin, y + 2)
                    && putAt(basin.a, y + 2, basin.d, RF + m + "_kitchen_storage_cabinet", 0,
                    WD[wor[basin.w]], "hinge",
                    bauten.chance(0.5, seed, 331L) ? "left" : "right", "open", open(basin, 332L))) {
                roles.add("mirrorcab");
                keepFrontHigh(basin, y + 2);
            }
            keepFront(basin);
        }
        if (toil != null) keepFront(toil);
        resolve();
    }

    /**
     * True when any of the four neighbours of either cell of a two-cell piece is in the reachable
     * set r.
     */
    private boolean besideReach(Set<Long> r, Cell c) {
        for (int[] t : new int[][]{{c.a, c.d}, {c.fa(), c.fd()}}) {
            for (int w = 0; w < 4; w++) {
                if (r.contains(key(t[0] + V6Bauten.DA[w], y, t[1] + V6Bauten.DD[w]))) return true;
            }
        }
        return false;
    }

    /**
     * True when, on one side, the blocks beside both cells of the piece are solid, so it lies
     * against a side wall.
     */
    private boolean bathInCorner(Cell c) {
        for (int s : new int[]{(c.w + 1) % 4, (c.w + 3) % 4}) {
            if (solid(c.a + V6Bauten.DA[s], y, c.d + V6Bauten.DD[s])
                    && solid(c.fa() + V6Bauten.DA[s], y, c.fd() + V6Bauten.DD[s])) return true;
        }
        return false;
    }

    /**
     * Builds living plans for every sofa length and offset along each wall run, sorts them by
     * score, and builds the first of the best 40 that validLiving() accepts. A family living room
     * only uses 2-cell sofas and gets no bookcase or side table.
     */
    private boolean living(boolean family) {
        ArrayList<LPlan> plans = new ArrayList<>();
        for (List<Cell> run : segments(2)) {
            if (run.size() < 2) continue;
            // Example: a non-family run of 5 gives want 3 at offsets 0..2 and want 2 at offsets
            // 0..3, which is 7 plans.
            for (int want = family ? 2 : Math.min(3, run.size()); want >= 2; want--) {
                if (run.size() < want) continue;
                for (int i = 0; i + want <= run.size(); i++) {
                    plans.add(planLiving(run, i, want, family));
                }
            }
        }
        // Scores are taken before validation, and validLiving() may strip items from a plan, so a
        // built plan can end up with less than its score assumed.
        plans.sort((p, q) -> Double.compare(q.score(), p.score()));
        int tries = 0;
        for (LPlan s : plans) {
            if (++tries > 40) break;
            if (!validLiving(s)) continue;
            buildLiving(s);
            resolve();
            if (!family) bookcase();
            resolve();
            return true;
        }
        return false;
    }

    /**
     * Builds one living plan: sofa cells taken from the run, then optional parts. A TV cabinet
     * goes on the opposite wall, a second cabinet beside it, a coffee table in front of the sofa
     * middle, and a side table near one sofa end.
     */
    private LPlan planLiving(List<Cell> run, int i, int want, boolean family) {
        LPlan s = new LPlan();
        s.len = want;
        s.sofa = new ArrayList<>(run.subList(i, i + want));
        int w = run.get(0).w;
        int in = (w + 2) % 4;
        // For a 2-cell sofa the middle is either cell at random; otherwise it is the centre cell.
        Cell mid = s.sofa.get(want == 2 ? bauten.rnd(2, seed, i, 341L) : want / 2);
        s.salt = bauten.h(seed, mid.a, mid.d, 344L);
        // Walks from the middle sofa cell across the room. reach counts cells including the start,
        // so a room 5 deep gives reach 5 with (tx, tz) on the far wall row.
        int tx = mid.a, tz = mid.d, reach = 1;
        while (inRoom(tx + V6Bauten.DA[in], tz + V6Bauten.DD[in])) {
            tx += V6Bauten.DA[in];
            tz += V6Bauten.DD[in];
            reach++;
        }
        Cell head = new Cell(tx, tz, in);
        // A TV needs at least 3 rows of depth and a far-wall cell with two free blocks, a solid
        // wall, a standable front, a wall at y+1 and no window beside it.
        if (reach >= 3 && baseOk(tx, tz, in, 2, true) && wallUp(head, y + 1) && clear(tx, tz, y + 1)) {
            s.tvCell = head;
            s.tv = new ArrayList<>(List.of(s.tvCell));
            // Each side of the TV cell may add a one-high cabinet with chance 0.6, limited to two
            // cabinets in total.
            for (int wd : new int[]{(in + 1) % 4, (in + 3) % 4}) {
                int ex = tx + V6Bauten.DA[wd], ez = tz + V6Bauten.DD[wd];
                if (s.tv.size() >= 2 || family || !baseOk(ex, ez, in, 1, true)) continue;
                if (bauten.chance(0.6, seed, 342L)) s.tv.add(new Cell(ex, ez, in));
            }
        }
        // The coffee table needs depth 4 and macaw's furniture, and sits directly in front of the
        // middle sofa cell.
        if (reach >= 4 && !family && mcw()) {
            int cx2 = mid.a + V6Bauten.DA[in], cz2 = mid.d + V6Bauten.DD[in];
            if (floorOk(cx2, cz2)) s.coffee = new Cell(cx2, cz2, w);
        }
        // Side-table candidates lie two run cells beyond either sofa end, leaving one gap cell.
        // For i = 1 and want 3, the candidates are run indices -1 (skipped) and 5.
        if (!family) {
            int[] side = bauten.chance(0.5, seed, 343L)
                    ? new int[]{i - 2, i + want + 1}
                    : new int[]{i + want + 1, i - 2};
            for (int j : side) {
                if (j < 0 || j >= run.size()) continue;
                Cell c = run.get(j);
                if (wallUp(c, y + 1) && clear(c.a, c.d, y + 1)) {
                    s.side = c;
                    break;
                }
            }
        }
        return s;
    }

    /**
     * Checks a plan and trims it in place until it passes. Each of up to 5 rounds tests the
     * current plan, then drops the second TV cabinet, the side table, the coffee table and finally
     * the TV, in that order. It fails when nothing is left to drop.
     */
    private boolean validLiving(LPlan s) {
        for (Cell c : s.sofa) {
            // No existing piece may stand above the sofa, and none may border a sofa cell at y or
            // y+1.
            if (pieces.containsKey(key(c.a, y + 1, c.d))) return false;
            for (int w = 0; w < 4; w++) {
                int ax = c.a + V6Bauten.DA[w], az = c.d + V6Bauten.DD[w];
                boolean mine = false;
                for (Cell x : s.sofa) mine |= x.a == ax && x.d == az;
                if (mine) continue;
                if (pieces.containsKey(key(ax, y, az)) || pieces.containsKey(key(ax, y + 1, az))) return false;
            }
        }
        for (int bi = 0; bi < 5; bi++) {
            HashSet<Long> sp = new HashSet<>();
            ArrayList<Long> side = new ArrayList<>();
            for (Cell c : s.sofa) sp.add(key(c.a, y, c.d));
            if (s.coffee != null) sp.add(key(s.coffee.a, y, s.coffee.d));
            if (s.tv != null) {
                for (Cell c : s.tv) sp.add(key(c.a, y, c.d));
            }
            if (s.side != null) sp.add(key(s.side.a, y, s.side.d));
            int open = 0;
            ArrayList<Long> sitFront = new ArrayList<>();
            for (Cell c : s.sofa) {
                long f = key(c.fa(), y, c.fd());
                // A sofa front covered by the coffee table is not required to be walkable.
                if (sp.contains(f)) continue;
                sitFront.add(f);
                open++;
            }
            if (s.tv != null) {
                for (Cell c : s.tv) side.add(key(c.fa(), y, c.fd()));
            }
            if (s.side != null) side.add(key(s.side.fa(), y, s.side.fd()));
            // At least one sofa front must be open, and no cabinet front may be covered by another
            // part of the plan.
            boolean doFit = open > 0;
            for (long f : side) doFit &= !sp.contains(f);
            Set<Long> r = doFit ? fits(sp, side) : null;
            if (r != null) {
                boolean ok = true;
                // Every open sofa front must be reachable after placement.
                for (long f : sitFront) ok &= r.contains(f);
                if (ok) return true;
            }
            if (s.tv != null && s.tv.size() > 1) s.tv.remove(1);
            else if (s.side != null) s.side = null;
            else if (s.coffee != null) s.coffee = null;
            else if (s.tv != null) {
                s.tv = null;
                s.tvCell = null;
            } else return false;
        }
        return false;
    }

    /**
     * Writes a validated plan: sofa or couch, reserved cells around it, optional coffee table, TV
     * cabinets with TV, and a side drawer with lamp.
     */
    private void buildLiving(LPlan s) {
        if (couch) {
            for (Cell x : s.sofa) {
                // Macaw couches take the direction counter-clockwise of their front and are linked
                // by couchShape(). Refurbished sofas face their wall and are linked by the sofa
                // case in resolve().
                putAt(x.a, y, x.d, MW + sofa + "_couch", 7, ccwOfFront(x), "shape", "single");
            }
        } else {
            String sid = RF + sofa + "_sofa";
            for (Cell x : s.sofa) put(x, sid, 3, "shape", "default");
        }
        roles.add("sofa");
        if (s.sofa.size() >= 1) {
            Cell f = s.sofa.get(0), l = s.sofa.get(s.sofa.size() - 1);
            // Step along the sofa from its first to its second cell. A one-cell sofa would fall
            // back to the direction clockwise of its wall.
            int a = (f.w + 1) % 4;
            int sx = s.sofa.size() > 1 ? Integer.signum(s.sofa.get(1).a - f.a) : V6Bauten.DA[a];
            int sz = s.sofa.size() > 1 ? Integer.signum(s.sofa.get(1).d - f.d) : V6Bauten.DD[a];
            // The cells just past both sofa ends are reserved at y and y+1 when free.
            for (int[] walk2 : new int[][]{{f.a - sx, f.d - sz}, {l.a + sx, l.d + sz}}) {
                if (inRoom(walk2[0], walk2[1]) && bauten.free(walk2[0], y, walk2[1])) {
                    bauten.reserve(walk2[0], y, walk2[1]);
                }
                if (inRoom(walk2[0], walk2[1]) && bauten.free(walk2[0], y + 1, walk2[1])) {
                    bauten.reserve(walk2[0], y + 1, walk2[1]);
                }
            }
            for (Cell x : s.sofa) {
                if (bauten.free(x.a, y + 1, x.d)) bauten.reserve(x.a, y + 1, x.d);
            }
        }
        if (s.coffee != null) {
            putAt(s.coffee.a, y, s.coffee.d, MW + mwood + "_coffee_table", 9, null,
                    "connection", "with_leg");
        }
        for (Cell x : s.sofa) {
            // A sofa cell with the coffee table in front does not get its front kept clear.
            boolean table = s.coffee != null && x.fa() == s.coffee.a && x.fd() == s.coffee.d;
            if (!table) keepFront(x);
        }
        if (s.tv != null) {
            // The cabinets are resolved into one joined unit before the TV is placed on top.
            for (Cell b : s.tv) drawer(b);
            resolve();
            Cell head = s.tvCell;
            // Under cond 1 the TV itself is missing half the time, but the tv and sideboard roles
            // are still recorded.
            if (!(cond == 1 && bauten.chance(0.5, seed, 350L))) {
                putAt(head.a, y + 1, head.d, RF + "television", 0, WD[wor[head.w]], "powered", "false");
            }
            roles.add("tv");
            roles.add("sideboard");
        }
        if (s.side != null) {
            drawer(s.side);
            if (putAt(s.side.a, y + 1, s.side.d, RF + lamp + "_lamp", 0, null, "powered", "false")) {
                roles.add("lamp");
            }
        }
    }

    /**
     * Places one two-block bookshelf, with or without a cupboard, on a wall spot three blocks free
     * that passes fits(). Needs macaw's furniture and tries at most 12 shuffled spots.
     */
    private void bookcase() {
        if (!mcw()) return;
        ArrayList<Cell> spots = new ArrayList<>();
        for (int w = 0; w < 4; w++) {
            for (int[] t : side(w)) {
                Cell c = new Cell(t[0], t[1], w);
                if (baseOk(t[0], t[1], w, 3, true) && wallUp(c, y + 1) && clear(t[0], t[1], y + 1)) spots.add(c);
            }
        }
        shuffle(spots, seed, 360L);
        int tries = 0;
        for (Cell c : spots) {
            if (++tries > 12) break;
            Set<Long> r = fits(Set.of(key(c.a, y, c.d)), List.of(key(c.fa(), y, c.fd())));
            if (r == null) continue;
            // The cupboard variant also carries a hinge side, shared by both halves.
            String id = MW + mwood + (bauten.chance(0.5, seed, 361L) ? "_bookshelf_cupboard" : "_bookshelf");
            String d = ccwOfFront(c);
            if (id.endsWith("cupboard")) {
                String hg = bauten.chance(0.5, seed, 362L) ? "left" : "right";
                putAt(c.a, y, c.d, id, 8, d, "connection", "bottom", "hinge", hg);
                putAt(c.a, y + 1, c.d, id, 8, d, "connection", "top", "hinge", hg);
            } else {
                putAt(c.a, y, c.d, id, 8, d, "connection", "bottom");
                putAt(c.a, y + 1, c.d, id, 8, d, "connection", "top");
            }
            keepFront(c);
            roles.add("bookshelf");
            return;
        }
    }

    /**
     * Places a two-cell vanilla bed with its head against a wall. The first pass also requires a
     * nightstand spot beside the head, and the second pass accepts the bed alone. A wardrobe
     * follows always or with chance 0.6.
     */
    private boolean bedroom(int idx, boolean wardrobeAlways) {
        // The colour depends on bedIdx and minA, so bedrooms of one house can differ.
        String color = bauten.pick(BEDS, seed, idx, minA, 110L);
        ArrayList<Cell> spots = new ArrayList<>();
        for (int w = 0; w < 4; w++) {
            for (int[] t : side(w)) {
                if (!baseOk(t[0], t[1], w, 2, false)) continue;
                Cell c = new Cell(t[0], t[1], w);
                if (floorOk(c.fa(), c.fd())) spots.add(c);
            }
        }
        shuffle(spots, seed, idx, 370L);
        Cell bed = null, side = null;
        // The second pass only runs when the first found no bed.
        for (int pass = 0; pass < 2 && bed == null; pass++) {
            int tries = 0;
            for (Cell c : spots) {
                // Only the first 16 spots are tried in each pass. The loop does not stop at a
                // match, so the last passing spot among them is kept.
                if (++tries > 16) break;
                HashSet<Long> sp = new HashSet<>(List.of(key(c.a, y, c.d), key(c.fa(), y, c.fd())));
                Cell s = null;
                ArrayList<Long> sf = new ArrayList<>();
                if (pass == 0) {
                    // Nightstand candidates are the two wall cells beside the bed head, on the
                    // same wall.
                    for (int w : new int[]{(c.w + 1) % 4, (c.w + 3) % 4}) {
                        int ax = c.a + V6Bauten.DA[w], az = c.d + V6Bauten.DD[w];
                        Cell t = new Cell(ax, az, c.w);
                        if (baseOk(ax, az, c.w, 2, true) && wallUp(t, y + 1) && clear(ax, az, y + 1)) {
                            s = t;
                            break;
                        }
                    }
                    if (s == null) continue;
                    sp.add(key(s.a, y, s.d));
                    sf.add(key(s.fa(), y, s.fd()));
                }
                Set<Long> r = fits(sp, sf);
                if (r == null || !besideReach(r, c)) continue;
                bed = c;
                side = s;
            }
        }
        if (bed == null) return false;
        // The bed is written with bauten.set directly, not putAt, so it stays out of pieces. The
        // caches, floorCells and the mark are therefore handled by hand here.
        bauten.set(bed.a, y, bed.d, V6Bauten.b(color + "_bed", "facing", bauten.dir(bed.w),
                "part", "head", "occupied", "false"));
        bauten.set(bed.fa(), y, bed.fd(), V6Bauten.b(color + "_bed", "facing", bauten.dir(bed.w),
                "part", "foot", "occupied", "false"));
        bauten.mark(bed.a, y, bed.d);
        bauten.mark(bed.fa(), y, bed.fd());
        reach0 = null;
        climb0 = null;
        floorCells += 2;
        roles.add("bed");
        if (side != null) {
            drawer(side);
            if (putAt(side.a, y + 1, side.d, RF + lamp + "_lamp", 0, null, "powered", "false")) {
                roles.add("lamp");
            }
            roles.add("drawer");
        }
        resolve();
        if (wardrobeAlways || bauten.chance(0.60, seed, idx, 371L)) wardrobe(idx);
        resolve();
        return true;
    }

    /**
     * Places one wardrobe on a shuffled wall spot, trying at most 12 spots. It uses the old
     * two-block wardrobe, a macaw two-block wardrobe, or a one-block refurbished storage cabinet
     * when neither applies.
     */
    private void wardrobe(int idx) {
        ArrayList<Cell> spots = new ArrayList<>();
        boolean oldWardrobe = bauten.chance(OLD_WARDROBE_SHARE, seed, idx, 384L);
        // Two-block wardrobes need three free blocks and a wall at y+1 with no window; the
        // one-block cabinet only needs two free blocks.
        boolean tall = oldWardrobe || mcw();
        for (int w = 0; w < 4; w++) {
            for (int[] t : side(w)) {
                Cell c = new Cell(t[0], t[1], w);
                if (baseOk(t[0], t[1], w, tall ? 3 : 2, true)
                        && (!tall || (wallUp(c, y + 1) && clear(t[0], t[1], y + 1)))) {
                    spots.add(c);
                }
            }
        }
        shuffle(spots, seed, idx, 380L);
        int tries = 0;
        for (Cell c : spots) {
            if (++tries > 12) break;
            Set<Long> r = fits(Set.of(key(c.a, y, c.d)), List.of(key(c.fa(), y, c.fd())));
            if (r == null) continue;
            if (oldWardrobe) {
                oldWardrobe(c, idx);
            } else if (tall) {
                String type = bauten.pick(new String[]{"_wardrobe", "_modern_wardrobe", "_double_wardrobe"},
                        seed, idx, 381L);
                String id = MW + mwood + type;
                String d = ccwOfFront(c);
                // The double wardrobe carries no hinge property; the other two macaw types share
                // one random hinge across both halves.
                if (type.equals("_double_wardrobe")) {
                    putAt(c.a, y, c.d, id, 8, d, "connection", "bottom");
                    putAt(c.a, y + 1, c.d, id, 8, d, "connection", "top");
                } else {
                    String hg = bauten.chance(0.5, seed, idx, 382L) ? "left" : "right";
                    putAt(c.a, y, c.d, id, 8, d, "connection", "bottom", "hinge", hg);
                    putAt(c.a, y + 1, c.d, id, 8, d, "connection", "top", "hinge", hg);
                }
            } else {
                put(c, RF + wood + "_storage_cabinet", 0, "hinge",
                        bauten.chance(0.5, seed, idx, 382L) ? "left" : "right", "open", open(c, 383L));
            }
            keepFront(c);
            roles.add("wardrobe");
            return;
        }
    }

    /**
     * Writes both halves of the old wardrobe facing into the room with one content value, so lower
     * and upper halves agree.
     */
    private void oldWardrobe(Cell c, int idx) {
        String facing = WD[wor[c.inw()]];
        String content = WardrobeContent.furnished(
                bauten.chance(OLD_WARDROBE_LURKER, seed, idx, 385L),
                bauten.chance(OLD_WARDROBE_LOOT, seed, idx, 386L),
                bauten.chance(0.5, seed, idx, 387L)).getSerializedName();
        putAt(c.a, y, c.d, OLD_WARDROBE, 0, facing, "half", "lower", "open", "false",
                "content", content);
        putAt(c.a, y + 1, c.d, OLD_WARDROBE, 0, facing, "half", "upper", "open", "false",
                "content", content);
    }

    /**
     * Places a one-block drawer and keeps its front clear. The macaw type is picked with the same
     * arguments on every call, so it is the same for every call on one instance.
     */
    private void drawer(Cell c) {
        if (mcwDrawer) {
            String t = bauten.pick(new String[]{"_drawer", "_double_drawer", "_triple_drawer"}, seed, 390L);
            putAt(c.a, y, c.d, MW + mwood + t, 6, ccwOfFront(c), "connection", "single");
        } else {
            put(c, RF + wood + "_drawer", 4, "left", "false", "right", "false",
                    "open", open(c, 391L));
        }
        keepFront(c);
    }

    /**
     * Puts a doormat one row before the entrance at level 1, and with chance GATE_MAILBOX a
     * mailbox in row 0 beside column x. Both face bauten.dir(2).
     */
    private void entrance(int x, int z) {
        BlockState doormat = V6Bauten.b(RF + "door_mat", "facing", bauten.dir(2));
        int fy = z - 1;
        // Under cond 2, or when the mat block is missing, no mat is placed.
        if (doormat != null && cond != 2) {
            // A cell outside bauten's area is handed over as an outside block; an inside cell
            // needs levels 1 and 2 free.
            if (!bauten.in(x, fy)) bauten.outside(List.of(new V6Bauten.Out(x, fy, 1, doormat)));
            else if (bauten.free(x, 1, fy) && bauten.free(x, 2, fy)) bauten.set(x, 1, fy, doormat);
        }
        // Entrances at z < 2 get no mailbox.
        if (z < 2 || !bauten.chance(GATE_MAILBOX, seed, 189L)) return;
        // Tries x+1 and then x-1. It returns after the first eligible side, even when the mailbox
        // block cannot be built.
        for (int off : new int[]{1, -1}) {
            int ax = x + off, az = 0;
            if (!bauten.in(ax, az) || bauten.used(ax, az) || !bauten.free(ax, 1, az) || !bauten.free(ax, 2, az)) continue;
            BlockState n = V6Bauten.b(RF + wood + "_mail_box", "facing", bauten.dir(2), "enabled", "false");
            if (n != null) {
                bauten.set(ax, 1, az, n);
                bauten.reserve(ax, 2, az);
                mailbox = true;
            }
            return;
        }
    }

    /**
     * Recomputes connection properties of every piece from its neighbours and rewrites the block
     * only when a value changed. Decisions read only a neighbour's kind, id and facing, never its
     * props, so one pass in any order gives the same result.
     */
    private void resolve() {
        for (Piece p : pieces.values()) {
            LinkedHashMap<String, String> want = new LinkedHashMap<>();
            int f = p.facing == null ? -1 : widx(p.facing);
            switch (p.kind) {
                // Cabinetry: a kitchen piece behind it, turned one step clockwise, gives
                // inside_corner_right. Example: cabinetry facing north with a kitchen unit to its
                // south facing east. Counter-clockwise gives inside_corner_left. Failing both, a
                // kitchen piece in front gives the matching outside corner.
                case 1 -> {
                    String shape = "default";
                    Piece behind = at(p, (f + 2) % 4);
                    if (behind != null && behind.kitchen() && widx(behind.facing) == (f + 1) % 4) shape = "inside_corner_right";
                    else if (behind != null && behind.kitchen() && widx(behind.facing) == (f + 3) % 4) shape = "inside_corner_left";
                    else {
                        Piece front = at(p, f);
                        if (front != null && front.kitchen() && widx(front.facing) == (f + 1) % 4) shape = "outside_corner_left";
                        else if (front != null && front.kitchen() && widx(front.facing) == (f + 3) % 4) shape = "outside_corner_right";
                    }
                    want.put("shape", shape);
                }
                // Sofa: a sofa behind that faces sideways makes a corner. Otherwise the side links
                // from sofaConn() choose middle, right, left or default.
                case 3 -> {
                    String shape;
                    Piece behind = at(p, (f + 2) % 4);
                    if (behind != null && behind.kind == 3 && widx(behind.facing) == (f + 1) % 4) shape = "corner_right";
                    else if (behind != null && behind.kind == 3 && widx(behind.facing) == (f + 3) % 4) shape = "corner_left";
                    else {
                        boolean l = sofaConn(p, f, (f + 3) % 4), r = sofaConn(p, f, (f + 1) % 4);
                        shape = l && r ? "middle" : l ? "right" : r ? "left" : "default";
                    }
                    want.put("shape", shape);
                }
                // Table: each side is true exactly when another table stands on that side.
                case 5 -> {
                    for (int d = 0; d < 4; d++) {
                        Piece n = at(p, d);
                        want.put(WD[d], String.valueOf(n != null && n.kind == 5));
                    }
                }
                // Refurbished drawer: left and right link to a drawer with the same facing on the
                // clockwise and counter-clockwise sides.
                case 4 -> {
                    Piece l = at(p, (f + 1) % 4), r = at(p, (f + 3) % 4);
                    want.put("left", String.valueOf(l != null && l.kind == 4 && f == widx(l.facing)));
                    want.put("right", String.valueOf(r != null && r.kind == 4 && f == widx(r.facing)));
                }
                case 7 -> {
                    boolean[] n = new boolean[4];
                    for (int d = 0; d < 4; d++) {
                        Piece a = at(p, d);
                        n[d] = a != null && a.id.equals(p.id);
                    }
                    want.put("shape", couchShape(f, n[0], n[1], n[2], n[3]));
                }
                case 6 -> {
                    boolean[] n = new boolean[4];
                    for (int d = 0; d < 4; d++) {
                        Piece a = at(p, d);
                        n[d] = a != null && a.id.equals(p.id) && a.facing.equals(p.facing);
                    }
                    want.put("connection", wideConnection(f, n[0], n[1], n[2], n[3]));
                }
                // Tall pieces link vertically with same-id, same-facing blocks. Only a block above
                // gives bottom, only one below gives top, and neither gives base.
                case 8 -> {
                    Piece up = pieces.get(key(p.x, p.y + 1, p.z));
                    Piece dn = pieces.get(key(p.x, p.y - 1, p.z));
                    boolean u2 = up != null && up.id.equals(p.id) && up.facing.equals(p.facing);
                    boolean d2 = dn != null && dn.id.equals(p.id) && dn.facing.equals(p.facing);
                    want.put("connection", u2 && d2 ? "middle" : u2 ? "bottom" : d2 ? "top" : "base");
                }
                // The coffee table uses center only when linked on exactly one opposite pair of
                // sides.
                case 9 -> {
                    boolean[] n = new boolean[4];
                    for (int d = 0; d < 4; d++) {
                        Piece a = at(p, d);
                        n[d] = a != null && a.id.equals(p.id);
                    }
                    boolean tuck = n[0] && n[2] && !n[1] && !n[3] || n[1] && n[3] && !n[0] && !n[2];
                    want.put("connection", tuck ? "center" : "with_leg");
                }
                default -> {
                }
            }
            if (want.isEmpty()) continue;
            boolean changed = false;
            for (var e : want.entrySet()) {
                if (!e.getValue().equals(p.props.get(e.getKey()))) {
                    p.props.put(e.getKey(), e.getValue());
                    changed = true;
                }
            }
            if (!changed) continue;
            // A property combination the block cannot take leaves the old block in place, while
            // props keeps the new values.
            BlockState s = p.state();
            if (s != null) bauten.set(p.x, p.y, p.z, s);
        }
    }

    /**
     * A sofa neighbour on side d links when it faces the same way as p or faces toward d.
     */
    private boolean sofaConn(Piece p, int f, int d) {
        Piece n = at(p, d);
        return n != null && n.kind == 3 && (widx(n.facing) == f || widx(n.facing) == d);
    }

    /**
     * Link name for a macaw drawer from its facing index and four same-type neighbours. Facing 0
     * or 2 uses only neighbours at 0 and 2, and facing 1 or 3 uses only 1 and 3; any cross
     * neighbour gives single. Left and right swap between opposite facings. Example: f = 0 with
     * only n2 set gives right.
     */
    static String wideConnection(int f, boolean n0, boolean n1, boolean n2, boolean n3) {
        return switch (f) {
            case 0 -> n0 && n2 && !n1 && !n3 ? "middle"
                    : !n0 && n2 && !n1 && !n3 ? "right"
                    : n0 && !n2 && !n1 && !n3 ? "left" : "single";
            case 2 -> n0 && n2 && !n1 && !n3 ? "middle"
                    : !n0 && n2 && !n1 && !n3 ? "left"
                    : n0 && !n2 && !n1 && !n3 ? "right" : "single";
            case 1 -> !n0 && !n2 && n1 && n3 ? "middle"
                    : !n0 && !n2 && n1 && !n3 ? "left"
                    : !n0 && !n2 && !n1 && n3 ? "right" : "single";
            default -> !n0 && !n2 && n1 && n3 ? "middle"
                    : !n0 && !n2 && n1 && !n3 ? "right"
                    : !n0 && !n2 && !n1 && n3 ? "left" : "single";
        };
    }

    /**
     * Couch shape from facing and neighbours. A row neighbour at both ends gives middle, and one
     * row neighbour with no cross neighbour gives left or right. One row neighbour with a cross
     * neighbour on the facing-dependent side gives a corner. Example: f = 0 with n0 and n1 set
     * gives left_corner.
     */
    static String couchShape(int f, boolean n0, boolean n1, boolean n2, boolean n3) {
        return switch (f) {
            case 0 -> {
                if (n0 || n2) {
                    if (n0 && n2) yield "middle";
                    if (!n0 && n2 && !n1 && !n3) yield "left";
                    if (n0 && !n2 && !n1 && !n3) yield "right";
                    if (n0 && !n2 && n1) yield "left_corner";
                    if (!n0 && n2 && n1) yield "right_corner";
                    yield "single";
                }
                yield "single";
            }
            case 2 -> {
                if (n0 || n2) {
                    if (n0 && n2) yield "middle";
                    if (n0 && !n2 && !n1 && !n3) yield "left";
                    if (!n0 && n2 && !n1 && !n3) yield "right";
                    if (n0 && !n2 && n3) yield "right_corner";
                    if (!n0 && n2 && n3) yield "left_corner";
                    yield "single";
                }
                yield "single";
            }
            case 1 -> {
                if (n1 || n3) {
                    if (n1 && n3) yield "middle";
                    if (!n1 && n3 && !n0 && !n2) yield "left";
                    if (n1 && !n3 && !n0 && !n2) yield "right";
                    if (n1 && !n3 && n2) yield "left_corner";
                    if (!n1 && n3 && n2) yield "right_corner";
                    yield "single";
                }
                yield "single";
            }
            default -> {
                if (n1 || n3) {
                    if (n1 && n3) yield "middle";
                    if (n1 && !n3 && !n0 && !n2) yield "left";
                    if (!n1 && n3 && !n0 && !n2) yield "right";
                    if (n1 && !n3 && n0) yield "right_corner";
                    if (!n1 && n3 && n0) yield "left_corner";
                    yield "single";
                }
                yield "single";
            }
        };
    }

    /**
     * Sets wall-cabinet hinges per wall: cabinets are ordered along the direction clockwise of
     * their facing, and the first half opens left and the rest right. Four cabinets give left,
     * left, right, right; three give left, right, right. A lone cabinet gets a coin flip.
     */
    private void hinges(List<Cell> cs, int gy) {
        HashMap<Integer, List<Cell>> groups = new HashMap<>();
        for (Cell c : cs) groups.computeIfAbsent(c.w, k -> new ArrayList<>()).add(c);
        for (var e : groups.entrySet()) {
            int idx = loc[(wor[e.getKey()] + 1) % 4];
            List<Cell> g = e.getValue();
            g.sort((p, q) -> Integer.compare(p.a * V6Bauten.DA[idx] + p.d * V6Bauten.DD[idx],
                    q.a * V6Bauten.DA[idx] + q.d * V6Bauten.DD[idx]));
            for (int i = 0; i < g.size(); i++) {
                Cell c = g.get(i);
                Piece p = pieces.get(key(c.a, gy, c.d));
                if (p == null) continue;
                String h = g.size() == 1 ? bauten.chance(0.5, seed, c.a, c.d, 395L) ? "left" : "right"
                        : i < g.size() / 2 ? "left" : "right";
                if (h.equals(p.props.get("hinge"))) continue;
                p.props.put("hinge", h);
                BlockState s = p.state();
                if (s != null) bauten.set(p.x, p.y, p.z, s);
            }
        }
    }

    /**
     * Places a piece at floor height facing its cell's wall direction.
     */
    private boolean put(Cell c, String id, int kind, String... props) {
        return putAt(c.a, y, c.d, id, kind, WD[wor[c.w]], props);
    }

    /**
     * Writes a piece and records it. Returns false without writing when the block state cannot be
     * built, so callers use the result to decide on follow-up items. A later piece at the same
     * position replaces the earlier record.
     */
    private boolean putAt(int x, int y, int z, String id, int kind, String facing, String... props) {
        Piece p = new Piece(x, y, z, id, kind, facing, props);
        BlockState s = p.state();
        if (s == null) return false;
        bauten.set(x, y, z, s);
        reach0 = null;
        climb0 = null;
        pieces.put(key(x, y, z), p);
        // Only pieces at floor height count toward floorCells.
        if (y == this.y) floorCells++;
        return true;
    }

    /**
     * The WD direction one step counter-clockwise of the cell's front: a front facing south (2)
     * gives east (1).
     */
    private String ccwOfFront(Cell c) {
        return WD[(wor[c.inw()] + 3) % 4];
    }

    /**
     * snap is a WD index; loc converts it to the local offset used for the neighbour's position.
     */
    private Piece at(Piece p, int snap) {
        int l = loc[snap];
        return pieces.get(key(p.x + V6Bauten.DA[l], p.y, p.z + V6Bauten.DD[l]));
    }

    /**
     * Marks the cell in front as walkable and keeps its two levels free, so later fits() checks
     * treat it as floor and no other block fills it.
     */
    private void keepFront(Cell c) {
        int fx = c.fa(), fz = c.fd();
        if (!inRoom(fx, fz)) return;
        walk.add(key(fx, y, fz));
        if (bauten.free(fx, y, fz)) bauten.keepFree(fx, y, fz);
        if (bauten.free(fx, y + 1, fz)) bauten.keepFree(fx, y + 1, fz);
    }

    /**
     * Like keepFront for a single raised level; the front is also recorded in high for lampOk().
     */
    private void keepFrontHigh(Cell c, int gy) {
        int fx = c.fa(), fz = c.fd();
        if (!inRoom(fx, fz)) return;
        high.add(key(fx, gy, fz));
        if (bauten.free(fx, gy, fz)) bauten.keepFree(fx, gy, fz);
    }

    /**
     * Returns without placing anything when the room centre passes lampOk(). Otherwise it hangs a
     * lantern at y+2 over the passing cell nearest the centre and keeps the centre cell at y+2
     * free.
     */
    private void roomLamp() {
        int cx = (minA + maxA) / 2, cz = (minD + maxD) / 2;
        Set<Long> base = climb(Set.of(), Long.MIN_VALUE);
        if (lampOk(cx, cz, base)) return;
        ArrayList<int[]> spots = new ArrayList<>();
        for (int a = minA; a <= maxA; a++) for (int d = minD; d <= maxD; d++) {
            spots.add(new int[]{a, d, Math.abs(a - cx) + Math.abs(d - cz)});
        }
        // Nearest first by Manhattan distance; ties go to the lower a, then the lower d.
        spots.sort((p, q) -> p[2] != q[2] ? p[2] - q[2] : p[0] != q[0] ? p[0] - q[0] : p[1] - q[1]);
        int[] best = null;
        for (int[] s : spots) {
            if (lampOk(s[0], s[1], base)) { best = s; break; }
        }
        if (best == null) return;
        bauten.set(best[0], y + 2, best[1], V6Bauten.b("lantern", "hanging", "true"));
        if (bauten.free(cx, y + 2, cz)) bauten.keepFree(cx, y + 2, cz);
    }

    /**
     * A lantern spot needs a free, untagged block with a ceiling above. Over walkable floor, every
     * open neighbour must still connect to another floor cell with free head height. If the spot
     * touches climbable tops, every one of them must stay climbable with the lantern in place.
     */
    private boolean lampOk(int x, int z, Set<Long> base) {
        if (!bauten.free(x, y + 2, z) || high.contains(key(x, y + 2, z)) || bauten.near(x, y, z)) return false;
        if (bauten.get(x, y + 3, z) == null || bauten.tagAt(x, y + 3, z) != 0) return false;
        long me = key(x, y + 2, z);
        // Over floor, the lantern must not cut an open neighbour off from all its other floor
        // neighbours with head room.
        if (floor(x, z)) {
            for (int w = 0; w < 4; w++) {
                int ax = x + V6Bauten.DA[w], az = z + V6Bauten.DD[w];
                if (!inRoom(ax, az) || !bauten.free(ax, y, az) || !bauten.free(ax, y + 1, az)
                        || bauten.get(ax, y + 2, az) != null) continue;
                boolean other = false;
                for (int v = 0; v < 4 && !other; v++) {
                    int fx = ax + V6Bauten.DA[v], fz = az + V6Bauten.DD[v];
                    if (fx == x && fz == z) continue;
                    other = floor(fx, fz) && bauten.get(fx, y + 2, fz) == null;
                }
                if (!other) return false;
            }
        }
        boolean dark = base.contains(key(x, y, z));
        for (int w = 0; w < 4 && !dark; w++) dark = base.contains(key(x + V6Bauten.DA[w], y, z + V6Bauten.DD[w]));
        if (!dark) return true;
        // Recomputes climbability treating the lantern cell as blocked at y+2; losing any top
        // other than the spot itself rejects it.
        Set<Long> without = climb(Set.of(), me);
        for (long k : base) if (k != key(x, y, z) && !without.contains(k)) return false;
        return true;
    }

    /**
     * Walkable and standing on a non-air block.
     */
    private boolean floor(int x, int z) {
        if (!walk.contains(key(x, y, z)) && !house.at(x, z)) return false;
        BlockState below = bauten.get(x, y - 1, z);
        return below != null && below != V6Bauten.AIR;
    }

    /**
     * A furniture top with two empty blocks above it, not excluded by pit, and not under the
     * lantern cell lit.
     */
    private boolean top(int x, int z, Set<Long> pit, long lit) {
        return inRoom(x, z)
                && !pit.contains(key(x, y, z))
                && bauten.get(x, y, z) != null
                && bauten.get(x, y + 1, z) == null
                && bauten.get(x, y + 2, z) == null
                && key(x, y + 2, z) != lit;
    }

    /**
     * Flood fill of furniture tops reachable by climbing. It starts from tops beside floor with
     * head room and spreads across adjacent tops. Returns floor-level keys.
     */
    private Set<Long> climb(Set<Long> pit, long lit) {
        HashSet<Long> got = new HashSet<>();
        ArrayDeque<int[]> q = new ArrayDeque<>();
        for (int a = minA; a <= maxA; a++) for (int d = minD; d <= maxD; d++) {
            if (!top(a, d, pit, lit)) continue;
            for (int w = 0; w < 4; w++) {
                int ax = a + V6Bauten.DA[w], az = d + V6Bauten.DD[w];
                if (pit.contains(key(ax, y, az)) || !floor(ax, az)
                        || bauten.get(ax, y + 2, az) != null || key(ax, y + 2, az) == lit) continue;
                if (got.add(key(a, y, d))) q.add(new int[]{a, d});
                break;
            }
        }
        while (!q.isEmpty()) {
            int[] c = q.poll();
            for (int w = 0; w < 4; w++) {
                int ax = c[0] + V6Bauten.DA[w], az = c[1] + V6Bauten.DD[w];
                if (top(ax, az, pit, lit) && got.add(key(ax, y, az))) q.add(new int[]{ax, az});
            }
        }
        return got;
    }

    /**
     * Puts a plate on each kitchen unit, table or drawer whose top is open but not climbable from
     * the floor. The plate fills y+1, so the top no longer counts for top().
     */
    private void fixTops() {
        Set<Long> base = climb(Set.of(), Long.MIN_VALUE);
        for (Piece p : new ArrayList<>(pieces.values())) {
            if (p.y != y || !top(p.x, p.z, Set.of(), Long.MIN_VALUE)) continue;
            if (base.contains(key(p.x, y, p.z))) continue;
            if (!(p.kitchen() || p.kind == 5 || p.kind == 4 || p.kind == 6)) continue;
            if (!bauten.free(p.x, y + 1, p.z)) continue;
            putAt(p.x, y + 1, p.z, RF + "plate", 0, null);
        }
    }

    /**
     * Reserves the free block above every floor-level piece, whether or not it was written during
     * this room's pass.
     */
    private void seal() {
        for (Piece p : new ArrayList<>(pieces.values())) {
            if (p.y == y && bauten.free(p.x, y + 1, p.z)) bauten.reserve(p.x, y + 1, p.z);
        }
    }

    /**
     * Only under cond 1 may doors start open, with chance 0.4 per cell and salt.
     */
    private String open(Cell c, long salt) {
        return cond == 1 && bauten.chance(0.4, seed, c.a, c.d, salt) ? "true" : "false";
    }

    private void bounds(int ax, int dx, int bx, int dz, int y) {
        minA = ax;
        minD = dx;
        maxA = bx;
        maxD = dz;
        this.y = y;
        bauten.room(ax, dx, bx, dz);
    }

    private boolean inRoom(int a, int d) {
        return a >= minA && a <= maxA && d >= minD && d <= maxD;
    }

    /**
     * Cells along one wall: 0 is row minD, 2 is row maxD, 3 is column minA, and any other value is
     * column maxA. A corner cell belongs to two walls.
     */
    private List<int[]> side(int w) {
        ArrayList<int[]> out = new ArrayList<>();
        switch (w) {
            case 0 -> {
                for (int a = minA; a <= maxA; a++) out.add(new int[]{a, minD});
            }
            case 2 -> {
                for (int a = minA; a <= maxA; a++) out.add(new int[]{a, maxD});
            }
            case 3 -> {
                for (int d = minD; d <= maxD; d++) out.add(new int[]{minA, d});
            }
            default -> {
                for (int d = minD; d <= maxD; d++) out.add(new int[]{maxA, d});
            }
        }
        return out;
    }

    /**
     * Splits each wall into runs of consecutive cells passing baseOk(); a failing cell ends a run.
     */
    private List<List<Cell>> segments(int need) {
        ArrayList<List<Cell>> all = new ArrayList<>();
        for (int w = 0; w < 4; w++) {
            ArrayList<Cell> run = new ArrayList<>();
            for (int[] t : side(w)) {
                if (baseOk(t[0], t[1], w, need, true)) run.add(new Cell(t[0], t[1], w));
                else {
                    if (!run.isEmpty()) all.add(run);
                    run = new ArrayList<>();
                }
            }
            if (!run.isEmpty()) all.add(run);
        }
        return all;
    }

    /**
     * A wall spot needs need free blocks from y up, no near flag, and a solid block on side w at
     * floor height. When the last flag is true, its front must also be standable.
     */
    private boolean baseOk(int x, int z, int w, int need, boolean solid) {
        if (!inRoom(x, z)) return false;
        for (int h = 0; h < need; h++) if (!bauten.free(x, y + h, z)) return false;
        if (bauten.near(x, y, z)) return false;
        if (!solid(x + V6Bauten.DA[w], y, z + V6Bauten.DD[w])) return false;
        if (!solid) return true;
        int bx = x + V6Bauten.DA[(w + 2) % 4], bz = z + V6Bauten.DD[(w + 2) % 4];
        return standOk(bx, bz);
    }

    private boolean floorOk(int x, int z) {
        return inRoom(x, z) && bauten.free(x, y, z) && bauten.free(x, y + 1, z) && !bauten.near(x, y, z);
    }

    private boolean standOk(int x, int z) {
        if (!inRoom(x, z)) return false;
        return walk.contains(key(x, y, z)) || house.at(x, z);
    }

    private boolean walkable(int x, int z, Set<Long> pit) {
        long k = key(x, y, z);
        if (pit.contains(k)) return false;
        return walk.contains(k) || house.at(x, z);
    }

    /**
     * Flood fill of walkable floor inside the room. It starts from border cells with an outside
     * neighbour tagged 1 or part of the house walk, and never enters pit cells.
     */
    private Set<Long> reach(Set<Long> pit) {
        HashSet<Long> got = new HashSet<>();
        ArrayDeque<int[]> q = new ArrayDeque<>();
        for (int a = minA; a <= maxA; a++) for (int d = minD; d <= maxD; d++) {
            if (a != minA && a != maxA && d != minD && d != maxD) continue;
            if (!walkable(a, d, pit)) continue;
            for (int w = 0; w < 4; w++) {
                int ax = a + V6Bauten.DA[w], az = d + V6Bauten.DD[w];
                if (inRoom(ax, az)) continue;
                if (bauten.tagAt(ax, y, az) == 1 || house.at(ax, az)) {
                    if (got.add(key(a, y, d))) q.add(new int[]{a, d});
                    break;
                }
            }
        }
        while (!q.isEmpty()) {
            int[] c = q.poll();
            for (int w = 0; w < 4; w++) {
                int ax = c[0] + V6Bauten.DA[w], az = c[1] + V6Bauten.DD[w];
                if (inRoom(ax, az) && walkable(ax, az, pit) && got.add(key(ax, y, az))) {
                    q.add(new int[]{ax, az});
                }
            }
        }
        return got;
    }

    /**
     * Accepts a footprint pit only if every cell in mustBe stays reachable. Every previously
     * reachable cell and every previously climbable top outside pit must survive, and way accepts
     * the x/z span. Returns the new reachable set or null.
     */
    private Set<Long> fits(Set<Long> pit, Collection<Long> mustBe) {
        for (long m : mustBe) if (pit.contains(m)) return null;
        Set<Long> r = reach(pit);
        if (r.isEmpty()) return null;
        for (long m : mustBe) if (!r.contains(m)) return null;
        // The baseline sets are cached until the next block write clears them.
        if (reach0 == null) reach0 = reach(Set.of());
        for (long k : reach0) {
            if (pit.contains(k)) continue;
            if (!r.contains(k)) return null;
        }
        if (climb0 == null) climb0 = climb(Set.of(), Long.MIN_VALUE);
        Set<Long> c = climb(pit, Long.MIN_VALUE);
        for (long k : climb0) {
            if (pit.contains(k)) continue;
            if (!c.contains(k)) return null;
        }
        ArrayList<int[]> span = new ArrayList<>(pit.size());
        for (long k : pit) {
            // Decodes x and z from the key: x = 3 is stored as 4099 and z = -2 as 4094.
            span.add(new int[]{(int) (k >> 20 & 0xFFFFF) - 4096, (int) (k & 0xFFFFF) - 4096});
        }
        return way.keeps(span) ? r : null;
    }

    /**
     * Orders cells by a hash of the salts with the cell's a and d inserted before the last salt.
     * Salts (seed, idx, 370L) hash as (seed, idx, a, d, 370L).
     */
    private void shuffle(List<Cell> cs, long... salt) {
        HashMap<Cell, Long> k = new HashMap<>();
        for (Cell c : cs) {
            long[] s = new long[salt.length + 2];
            System.arraycopy(salt, 0, s, 0, salt.length - 1);
            s[salt.length - 1] = c.a;
            s[salt.length] = c.d;
            s[salt.length + 1] = salt[salt.length - 1];
            k.put(c, bauten.h(s));
        }
        cs.sort((m, n) -> Long.compare(k.get(m), k.get(n)));
    }

    private static int dist(Cell a, Cell b) {
        return Math.abs(a.a - b.a) + Math.abs(a.d - b.d);
    }

    /**
     * Treats a block as a full wall only if it is an untagged vanilla block, not snow, whose id
     * contains no NOT_FULL fragment. The answer is cached per state.
     */
    private boolean solid(int x, int y, int z) {
        BlockState st = bauten.get(x, y, z);
        if (st == null || st == V6Bauten.AIR || bauten.tagAt(x, y, z) != 0) return false;
        Boolean known = FULL.get(st);
        if (known != null) return known;
        String id = V6Bauten.idOf(st);
        if (id.isEmpty()) return false;
        boolean full = id.startsWith("minecraft:") && !id.equals("minecraft:snow");
        for (String part : NOT_FULL) full &= !id.contains(part);
        FULL.put(st, full);
        return full;
    }

    /**
     * Shared by all instances and threads, hence a concurrent map.
     */
    private static final Map<BlockState, Boolean> FULL = new ConcurrentHashMap<>();

    /**
     * Matched as substrings: "minecraft:oak_stairs" contains "stairs" and is never solid.
     */
    private static final String[] NOT_FULL = {
            "pane", "glass", "door", "fence", "bars", "stairs", "slab", "ladder",
            "lantern", "carpet", "leaves", "_wall", "candle", "button", "torch",
            "cobweb", "vine", "_bed", "sign", "banner", "chain", "rail", "potted",
            "flower_pot", "campfire", "cauldron", "bookshelf", "barrel",
            "crafting_table", "jukebox", "anvil", "grindstone", "composter",
            "bell", "lichen", "head", "skull", "scaffolding", "air"};

    /**
     * Under cond 3, wall 0 never counts as a wall above the floor.
     */
    private boolean wallUp(Cell c, int want) {
        if (cond == 3 && c.w == 0) return false;
        return solid(c.a + V6Bauten.DA[c.w], want, c.d + V6Bauten.DD[c.w]);
    }

    /**
     * False when any neighbour at height gy carries tag 4, the tag window() tests for.
     */
    private boolean clear(int ax, int az, int gy) {
        for (int w = 0; w < 4; w++) {
            if (bauten.tagAt(ax + V6Bauten.DA[w], gy, az + V6Bauten.DD[w]) == 4) return false;
        }
        return true;
    }

    /**
     * Checks every level from y+1 up to top; a top of y+2 checks y+1 and y+2.
     */
    private boolean hangs(Cell c, int top) {
        for (int h = y + 1; h <= top; h++) {
            if (!wallUp(c, h) || !clear(c.a, c.d, h)) return false;
        }
        return true;
    }

    private boolean window(int x, int y, int z) {
        return bauten.tagAt(x, y, z) == 4;
    }

    /**
     * Unknown names, including null-safe misses, fall back to index 0.
     */
    private static int widx(String f) {
        for (int i = 0; i < 4; i++) if (WD[i].equals(f)) return i;
        return 0;
    }

    /**
     * Supplied by the caller; fits() asks it to accept the x/z cells a candidate footprint would
     * occupy.
     */
    interface Way {
        boolean keeps(List<int[]> span);
    }

    /**
     * Supplied by the caller; marks cells of the house's walkable floor.
     */
    interface Walk {
        boolean at(int x, int z);
    }

    // packs y, a and d into 20-bit fields of one long
    private static long key(int x, int y, int z) {
        // (x=3, y=64, z=-2) packs as 128<<40 | 4099<<20 | 4094. x and z must be at least -4096 for
        // the fields to decode back.
        return (long) (y + 64) << 40 | (long) (x + 4096) << 20 | (long) (z + 4096);
    }

    /**
     * A wall-side cell: a and d are x and z, and w is the local direction of its wall. fa/fd is
     * the front cell one step into the room.
     */
    record Cell(int a, int d, int w) {
        int inw() {
            return (w + 2) % 4;
        }

        int fa() {
            return a + V6Bauten.DA[(w + 2) % 4];
        }

        int fd() {
            return d + V6Bauten.DD[(w + 2) % 4];
        }
    }

    /**
     * Kitchen plan: optional corner, units in run-then-leg order, the leg cells alone, the role
     * per unit, and an optional fridge cell.
     */
    private static final class KPlan {
        Cell corner;
        final List<Cell> units = new ArrayList<>();
        final List<Cell> leg = new ArrayList<>();
        final Map<Cell, String> what = new HashMap<>();
        Cell fridge;
    }

    private static final class LPlan {
        List<Cell> sofa;
        Cell coffee;
        List<Cell> tv;
        Cell tvCell;
        Cell side;
        int len;
        long salt;

        /**
         * Example: a 3-cell sofa with TV, one extra cabinet and no coffee or side table scores 30
         * + 30 + 2 plus 0..3 from the salt.
         */
        double score() {
            return len * 10
                    + (tv != null ? 30 : 0)
                    + (coffee != null ? 8 : 0)
                    + (side != null ? 6 : 0)
                    + (tv != null && tv.size() > 1 ? 2 : 0)
                    + (salt & 3);
        }
    }

    /**
     * One placed block with its kind, id, facing and mutable properties, from which state()
     * rebuilds the block state after resolve() changes.
     */
    private final class Piece {
        final int x, y, z, kind;
        final String id, facing;
        final Map<String, String> props = new LinkedHashMap<>();

        Piece(int x, int y, int z, String id, int kind, String facing, String... props) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.id = id;
            this.kind = kind;
            this.facing = facing;
            // Properties come in name/value pairs; an unpaired last name is ignored.
            for (int i = 0; i + 1 < props.length; i += 2) this.props.put(props[i], props[i + 1]);
        }

        boolean kitchen() {
            return kind == 1 || kind == 2;
        }

        /**
         * Facing is passed first, then the properties in insertion order; null means the id or a
         * value is unavailable.
         */
        BlockState state() {
            ArrayList<String> all = new ArrayList<>();
            if (facing != null) {
                all.add("facing");
                all.add(facing);
            }
            for (var e : props.entrySet()) {
                all.add(e.getKey());
                all.add(e.getValue());
            }
            return V6Bauten.b(id, all.toArray(new String[0]));
        }
    }
}
