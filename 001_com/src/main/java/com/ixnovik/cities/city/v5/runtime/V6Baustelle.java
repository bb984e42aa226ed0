package com.ixnovik.cities.city.v5.runtime;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Construction sites: a flooded pit, a foundation or a concrete shell,
 * with a crane on big lots.
 */
final class V6Baustelle {
    private final V6Bauten b;
    private final int A, D;
    private final boolean big;
    private int gateStart;

    V6Baustelle(V6Bauten f, boolean big) {
        this.b = f;
        this.A = f.A;
        this.D = f.D;
        this.big = big;
    }

    private static BlockState s(String id, String... p) { return V6Bauten.leisure(id, p); }

    /**
     * Order matters: fence() sets gateStart, which street(), spot() and everything placed through
     * spot() read, so it must run before them; cabinSigns() needs cabinAt from cabin().
     */
    void build() {
        ground();
        fence();
        street();
        int v = b.rnd(10, 700);
        boolean crane = big && A >= 32 && D >= 24;
        if (big || v < 6) {
            // Worked sizes: big, with crane, A = 40 gives min(25, 26) = 25; big, no crane, A = 40
            // gives the cap 26; small A = 20 gives 11. Depth for big D = 24 is min(13, 14) = 13.
            int bw = big ? Math.min(A - (crane ? 15 : 10), 26)
                    : Math.min(A - 9, 18);
            int bd = Math.min(D - (big ? 11 : 9), big ? 14 : 10);
            // A shell under six in either direction is skipped; the site then has no main
            // structure but still gets the crane, cabin and yard.
            if (bw >= 6 && bd >= 6) {
                // A crane forces the shell to the x0 = 3 side, keeping the far side clear for the
                // mast at A - 9; the 15-cell deduction leaves room for it. Example A = 40: shell x
                // 3..27, mast x 31.
                int wx0 = (b.chance(0.5, 701) || crane) ? 3 : A - 3 - bw;
                shell(wx0, 5, wx0 + bw - 1, 5 + bd - 1,
                        big ? 2 + b.rnd(3, 702) : 1 + b.rnd(3, 702));
            }
        } else if (v < 9 && A >= 14 && D >= 14) {
            // pit() takes a width and depth, while foundation() takes far corners.
            pit(3, 5, Math.min(A - 7, 14), Math.min(D - 9, 10));
        } else {
            foundation(3, 5, Math.min(A - 4, 20), Math.min(D - 3, 14));
        }
        if (crane) crane();
        cabin();
        yard();
        cabinSigns();
    }

    /** Cabin corner and far x, kept for the door signs. */
    private int[] cabinAt;

    private void cabinSigns() {
        if (cabinAt == null) return;
        wallSign(cabinAt[0] + 2, cabinAt[1], "office");
        wallSign(cabinAt[2], cabinAt[1], "first_aid");
    }

    private void wallSign(int x, int z, String what) {
        if (b.free(x, 2, z - 2))
            put(x, 2, z - 1, s("site_notice", "facing", b.dir(0),
                    "variant", what));
    }

    /** Bare, churned ground; the soil mix follows the lot's role. */
    private void ground() {
        String soil = b.roleName();
        for (int x = 0; x < A; x++)
            for (int z = 0; z < D; z++) {
                int v = b.rnd(20, x, z, 710);
                String top = switch (soil) {
                    case "DESERT" -> v < 10 ? "coarse_dirt" : v < 15
                            ? "sand" : "gravel";
                    case "SNOW" -> v < 12 ? "coarse_dirt" : v < 16
                            ? "gravel" : "packed_mud";
                    default -> v < 9 ? "coarse_dirt" : v < 12 ? "dirt"
                            : v < 16 ? "gravel" : v < 18 ? "packed_mud"
                            : "mud";
                };
                b.ground(x, z, V6Bauten.b(top));
            }
    }

    private static final int GATE = 4;

    private void fence() {
        // Keeps the four-wide gate inside the lot with two columns to spare. Example: big A = 40
        // gives min(34, 30) = 30; small A = 20 gives min(14, 8) = 8; below A = 8 the floor of 2
        // wins.
        gateStart = Math.max(2, Math.min(A - 2 - GATE,
                big ? A - 6 - GATE : A / 2 - 2));
        // front fence - covered panels, some plain, the odd gap
        String palette = b.pick(new String[] {
                "banner", "green", "green", "none" }, 720);
        for (int x = 0; x < A; x++) {
            boolean gate = x >= gateStart && x < gateStart + GATE;
            if (gate) continue;
            // Keyed on x / 3, so the bare/covered choice changes in runs of three panels.
            String cov = b.chance(0.30, x / 3, 721) ? "none" : palette;
            // Gaps never fall in the two end columns, so the front corners stay closed.
            if (b.chance(0.04, x, 722) && x > 1 && x < A - 2) continue;
            panel(x, 1, true, cov);
        }
        // side and back fences, mostly intact
        for (int z = 2; z < D; z++) {
            // The last row always gets both side panels, closing the back corners; the back fence
            // runs only between them.
            if (!b.chance(0.04, z, 723) || z == D - 1)
                panel(0, z, false, "none");
            if (!b.chance(0.04, z, 724) || z == D - 1)
                panel(A - 1, z, false, "none");
        }
        for (int x = 1; x < A - 1; x++)
            if (!b.chance(0.04, x, 725)) panel(x, D - 1, true, "none");
        // the gate - gravel edges, the throat kept clear
        for (int z = 0; z < Math.min(D - 2, 9); z++) {
            for (int x = gateStart; x < gateStart + GATE; x++) {
                if (x == gateStart || x == gateStart + GATE - 1)
                    b.ground(x, z, V6Bauten.b(
                            b.chance(0.7, x, z, 726)
                                    ? "gravel" : "coarse_dirt"));
                // Only the first four rows of the throat are kept; spot() separately refuses the
                // gate columns below z = 6.
                if (z <= 3) b.keep(x, z);
            }
        }
        for (int x = gateStart; x < gateStart + GATE; x++)
            b.way(x, V6Bauten.b("gravel"));
        if (b.chance(0.6, 727))
            panel(gateStart, 2, false, "none"); // swung arm
        // warning lights on the fence beside the gate and at the corners
        for (int x : new int[] { gateStart - 1, gateStart + GATE,
                0, A - 1 }) {
            BlockState wl = s("warning_light", "facing", b.dir(0));
            // A light needs a block planned at (x, 2, 1) under it, normally a fence panel.
            if (wl != null && x >= 0 && x < A && b.get(x, 2, 1) != null
                    && b.free(x, 3, 1) && b.chance(0.75, x, 728))
                b.set(x, 3, 1, wl);
        }
    }

    private void panel(int x, int z, boolean ew, String cov) {
        // Both cells must be free or nothing is placed; an iron-bar fallback stands in when the
        // fence block is unavailable.
        if (!b.free(x, 1, z) || !b.free(x, 2, z)) return;
        String ax = ew ? b.axisA() : b.axisD();
        BlockState lo = s("construction_fence", "axis", ax, "part",
                "lower", "cover", cov);
        BlockState hi = s("construction_fence", "axis", ax, "part",
                "upper", "cover", cov);
        if (lo == null || hi == null) {
            lo = ax.equals("x") ? V6Bauten.b("iron_bars",
                    "east", "true", "west", "true")
                    : V6Bauten.b("iron_bars",
                    "north", "true", "south", "true");
            hi = lo;
        }
        b.set(x, 1, z, lo);
        b.set(x, 2, z, hi);
    }

    /** The street side of the gate: site signboard, fence notices and
     *  beacons. Every element is skipped when its block is missing. */
    private void street() {
        // a 3x3 site signboard on the street beside the gate, only where
        // all nine cells are free
        int sx = gateStart > 6 ? gateStart - 3 : gateStart + GATE + 4;
        // The board stays off both corner columns.
        if (sx + 0 < A - 1 && sx - 2 >= 1) {
            boolean skip = false;
            for (int r = 0; r < 3; r++)
                for (int c = 0; c < 3; c++)
                    skip |= !b.free(sx - c, 1 + r, 0);
            BlockState anchor = s("site_sign", "facing", b.dir(0),
                    "part", "0");
            if (!skip && anchor != null) {
                // Part index r * 3 + c counts from the top row (y = 3 - r) and toward lower x, so
                // part 0 is the top cell at sx, the same state the anchor probe resolves.
                for (int r = 0; r < 3; r++)
                    for (int c = 0; c < 3; c++)
                        b.set(sx - c, 3 - r, 0, s("site_sign",
                                "facing", b.dir(0),
                                "part", String.valueOf(r * 3 + c)));
                b.keep(sx - 1, 0);
            }
        }
        // warning notices along the front fence - keep-out and PPE.
        // Placed on a sparse, varied rhythm, at most three, and skipped
        // entirely when neither notice block exists.
        BlockState canonical = s("fence_notice", "facing", b.dir(0),
                "part", "lower", "variant", "keep_out");
        BlockState legacy = s("keep_out_sign", "facing", b.dir(0));
        // Prefers the two-part notice set into the fence; the single legacy sign goes on the
        // street side at y 2 where a block is planned behind it.
        boolean fenceSigns = canonical != null;
        if (fenceSigns || legacy != null) {
            String[] variants = { "keep_out", "ppe", "keep_out" };
            int v = 0;
            for (int x = 2 + b.rnd(4, 730); x < A - 2; x += 7
                    + b.rnd(4, x, 731)) {
                // Skips the gate and the column on each side, where lights and beacons go.
                if (x >= gateStart - 1 && x <= gateStart + GATE) continue;
                boolean placed = fenceSigns
                        ? signPanel(x, variants[v])
                        : b.get(x, 2, 1) != null && b.free(x, 2, 0);
                // A failed spot does not use up a variant, so the keep_out, ppe, keep_out order
                // holds and at most three are placed.
                if (!placed) continue;
                if (!fenceSigns) b.set(x, 2, 0, legacy);
                if (++v >= variants.length) break;
            }
        }
        // the exit and speed signs flank the gate
        if (fenceSigns) {
            // signPanel() checks bounds and returns false, so these can quietly fail.
            signPanel(gateStart - 2, "exit");
            signPanel(gateStart + GATE + 1, "speed");
        }
        // a beacon on the street edge at each gate post
        BlockState beacon = s("traffic_beacon", "facing", b.dir(0));
        if (beacon == null)
            beacon = V5Decor.b("doomsday_decoration:trafficcone",
                    "facing", b.dir(0));
        for (int x : new int[] { gateStart - 1, gateStart + GATE }) {
            // Beacons never go on the corner columns.
            if (beacon == null || x <= 0 || x >= A - 1) continue;
            if (b.free(x, 1, 0)) b.set(x, 1, 0, beacon);
        }
    }

    private boolean signPanel(int x, String variant) {
        // Replaces an existing panel only where both street cells in front of it are free.
        if (x < 0 || x >= A || !b.free(x, 1, 0) || !b.free(x, 2, 0))
            return false;
        BlockState lo = b.get(x, 1, 1), hi = b.get(x, 2, 1);
        boolean fenced = false;
        for (String c : new String[] { "none", "green", "banner" }) {
            BlockState l = s("construction_fence", "axis", b.axisA(),
                    "part", "lower", "cover", c);
            BlockState u = s("construction_fence", "axis", b.axisA(),
                    "part", "upper", "cover", c);
            // States are compared by identity, which holds because a block state is one shared
            // object per property set; the lo != null test stops a missing fence block matching
            // null == null. A panel that fell back to iron bars never matches, so it gets no
            // notice.
            if (lo != null && lo == l && hi == u) fenced = true;
        }
        if (!fenced) return false;
        BlockState l = s("fence_notice", "facing", b.dir(0),
                "part", "lower", "variant", variant);
        BlockState u = s("fence_notice", "facing", b.dir(0),
                "part", "upper", "variant", variant);
        if (l == null || u == null) return false;
        b.set(x, 1, 1, l);
        b.set(x, 2, 1, u);
        return true;
    }

    private void tool(int x, int y, int z, String kind, long h) {
        put(x, y, z, s("site_tool", "facing",
                b.dir(b.rnd(4, x, z, h)), "kind", kind));
    }

    /**
     * True only when all four horizontal neighbours one level down are planned, so a tool rests on
     * fully supported floor.
     */
    private boolean inner(int x, int y, int z) {
        for (int q = 0; q < 4; q++)
            if (b.get(x + V6Bauten.DA[q], y - 1,
                    z + V6Bauten.DD[q]) == null) return false;
        return true;
    }

    // --------------------------------------------------- the bare shell

    /** Concrete shell: columns climbing 4-high storeys, a stair flight
     *  per storey, floor slabs (some missing = holes), infill walls in
     *  one material, rebar on the top deck, scaffolds at the front. */
    private void shell(int x0, int z0, int x1, int z1, int stories) {
        // Any used column in the footprint drops the whole shell.
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++) if (b.used(x, z)) return;
        BlockState conc = V6Bauten.b("gray_concrete");
        BlockState slab = V6Bauten.b("light_gray_concrete");
        BlockState rebar = s("rebar");
        if (rebar == null) rebar = V6Bauten.b("iron_bars");
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++) b.ground(x, z, slab);
        // the stair shaft sits by the x0 side toward the back, the
        // flight reversing direction each storey
        int shaftX = x0 + 1, shaftZ = z1 - (z1 - z0 >= 7 ? 5 : 4);
        int top = stories - 1;
        for (int s = 0; s < stories; s++) {
            int y0 = s * 4;
            boolean roof = s == stories - 1;
            // columns (every story but the top gets a floor slab)
            for (int x = x0; x <= x1; x = nxt(x, x1))
                for (int z = z0; z <= z1; z = nxt(z, z1)) {
                    for (int y = y0 + 1; y <= y0 + 3; y++)
                        b.set(x, y, z, conc);
                    // The top storey gets columns and rebar only, no floor slab.
                    if (roof && b.chance(0.85, x, z, 740))
                        b.set(x, y0 + 4, z, rebar);
                }
            if (roof) continue;
            // slab floor with holes + the stair opening
            int floorY = y0 + 4;
            // The flight alternates per storey: even storeys climb toward +z in column shaftX, odd
            // ones toward -z in shaftX + 1, so the flights do not stack.
            boolean alongX = s % 2 == 0;
            int run = alongX ? shaftX : shaftX + 1; // climb direction col
            // Holes only above the ground floor, half the time. holeX is a column line x0 + 4n, so
            // the hole fills the three cells between two columns at z0+1..z0+3; -99 keeps every x
            // out of range.
            int holeX = s > 0 && b.chance(0.5, s, 741)
                    ? x0 + 4 * (1 + b.rnd(Math.max(1, (x1 - x0) / 4 - 1),
                    s, 742)) : -99;
            for (int x = x0; x <= x1; x++)
                for (int z = z0; z <= z1; z++) {
                    boolean stairCol = false;
                    if (alongX) {
                        // The opening leaves out the cell where the top step lands (shaftZ + 3
                        // going +z, shaftZ going -z); that step is set after the slab and takes
                        // the slab's place.
                        stairCol = x == run && z >= shaftZ
                                && z <= shaftZ + 2;
                    } else {
                        stairCol = x == run && z >= shaftZ + 1
                                && z <= shaftZ + 3;
                    }
                    boolean hole = x > holeX && x < holeX + 4
                            && z > z0 && z < z0 + 4;
                    if (stairCol) continue;
                    if (hole) {
                        if (b.chance(0.6, x, z, s, 743)) {
                            b.set(x, floorY, z, V6Bauten.b(
                                    "spruce_slab", "type", "top"));
                            b.keepFree(x, floorY, z); // board cover
                        }
                    } else if (b.get(x, floorY, z) == null)
                        b.set(x, floorY, z, slab);
                }
            // the flight itself - four stair steps
            for (int k = 0; k < 4; k++) {
                int topZ = alongX ? shaftZ + k : shaftZ + 3 - k;
                int bx = run, bz = topZ;
                b.set(bx, y0 + 1 + k, bz, b.stairs(
                        "polished_andesite_stairs",
                        alongX ? 2 : 0, false));
                // Tag 3 marks stair steps; guardRails() and stepBelow() read it to leave the
                // flight unrailed.
                b.tag(bx, y0 + 1 + k, bz, (byte) 3);
            }
            // Keeps two-high headroom at the foot of the flight and at the exit on the floor
            // above, one cell past either end.
            for (int k = 0; k < 2; k++) {
                b.keepFree(run, y0 + 1 + k, alongX
                        ? shaftZ - 1 : shaftZ + 4);
                b.keepFree(run, y0 + 5 + k, alongX
                        ? shaftZ + 4 : shaftZ - 1);
            }
        }
        // infill walls per bay, all in one material picked for the site
        String[] stain = { "terracotta", "red_terracotta", "calcite",
                "bricks" };
        String party = b.pick(stain, 744);
        // Walls on every storey but the roof, and still on the ground level of a one-storey shell.
        for (int s = 0; s < Math.max(1, stories - 1); s++) {
            final int flr = s, y0 = s * 4;
            perimeter(x0, z0, x1, z1, (x, z, side, bay) -> {
                // Leaves out 35 % of ground-floor bays and 60 % of upper ones.
                if (b.chance(flr == 0 ? 0.35 : 0.6, bay, side, flr, 745))
                    return;
                // full height or a low stub
                int h = b.chance(0.5, bay, side, flr, 746) ? 3
                        : 1 + b.rnd(2, bay, side, flr, 747);
                for (int y = y0 + 1; y <= y0 + h; y++) {
                    // A window gap at mid height, only in full-height walls of every fourth bay.
                    if (h == 3 && y == y0 + 2 && Math.floorMod(bay, 4) == 2)
                        continue; // the window
                    if (b.free(x, y, z)) b.set(x, y, z, V6Bauten.b(party));
                }
            });
        }
        // a painted back wall - crew tags, a skull, a tally
        if (b.chance(0.6, 748))
            b.mural(x0 + 2, 3, z1 + 1, 2, "crew_tag",
                    "skull", "tally", "smiley");
        // scaffolds along the front facade - posts every third column,
        // boarded ledges at each deck
        int topY = Math.min(4 * top + 4, 28);
        int sfaceZ = z0 - 1;
        // Needs z0 >= 3 so the face at z0 - 1 and the outer ledge at z0 - 2 stay in the lot.
        if (V6Bauten.b("scaffolding", "distance", "0", "bottom", "false",
                "waterlogged", "false") != null && z0 >= 3) {
            int scX1 = x1;
            // some shells are scaffolded along part of the facade only
            if (b.chance(0.3, 749))
                scX1 = x0 + Math.max(3, (x1 - x0) * 2 / 3);
            for (int x = x0; x <= scX1; x++) {
                boolean post = Math.floorMod(x - x0, 3) == 0 || x == scX1;
                // Ledge distance is the step count to the nearest post, 1 or 2 between posts
                // spaced three apart; near the end it is also limited by the gap to the end post.
                int d = Math.min(Math.floorMod(x - x0, 3),
                        3 - Math.floorMod(x - x0, 3));
                if (x > scX1 - 3 && !post) d = Math.min(d, scX1 - x);
                for (int y = 1; y <= Math.max(3, topY); y++) {
                    if (!b.free(x, y, sfaceZ)) continue;
                    if (post)
                        b.set(x, y, sfaceZ, V6Bauten.b("scaffolding",
                                "distance", "0", "bottom", "false",
                                "waterlogged", "false"));
                    else if (y % 4 == 0 && y <= topY)     // platform ledges
                        b.set(x, y, sfaceZ, V6Bauten.b("scaffolding",
                                "distance", String.valueOf(d),
                                "bottom", "true", "waterlogged", "false"));
                }
            }
            // a way in from the scaffold at each deck
            for (int y = 4; y <= 4 * top; y += 4)
                deckWays(x0, x1, scX1, z0, y);
        }
        if (top >= 1) {
            int deck = 4 * top + 1;
            // materials on the work deck - bricks and cement pallets,
            // a wheelbarrow of rubble and a hard hat
            pallet(x1 - 2, deck, z0 + 2, "bricks");
            pallet(x1 - 3, deck, z0 + 2, "cement");
            put(x1 - 2, deck, z0 + 4, s("wheelbarrow", "facing",
                    b.dir(3), "fill", "rubble"));
            put(x0 + 3, deck, z0 + 1, s("hard_hat", "facing",
                    b.dir(b.rnd(4, 751))));
        }
        put(x0 + 2, 1, z0 + 2, s("hard_hat", "facing",
                b.dir(b.rnd(4, 752))));
        b.prop(x1 - 1, 1, z1 - 1, "toolbox", b.rnd(4, 753));
        b.prop(x0 + 3, 1, z1 - 1, "floodlight", 0);
        // rails on the scaffold and the open deck edges
        guardRails(x0, z0, x1, z1, top);
        // tools out on the work deck, where the slab below is solid
        if (top >= 1) {
            int deckY = 4 * top + 1;
            if (b.get(x1 - 4, deckY - 1, z0 + 2) == slab
                    && inner(x1 - 4, deckY, z0 + 2))
                tool(x1 - 4, deckY, z0 + 2, "drill", 861);
            if (b.get(x1 - 3, deckY - 1, z0 + 3) == slab
                    && inner(x1 - 3, deckY, z0 + 3))
                tool(x1 - 3, deckY, z0 + 3, "trowel", 862);
        }
        // a hand tool on each scaffold deck
        String[] tk = { "hammer", "level", "saw", "drill" };
        int ti = 0;
        // Six tries per deck; ti advances even when none fits, so a deck's tool kind depends on
        // its height alone.
        for (int y = 4; y <= 4 * top; y += 4) {
            for (int t = 0; t < 6; t++) {
                int tx = x0 + 1 + b.rnd(Math.max(1, x1 - x0 - 1),
                        y, t, 863);
                if (deck(tx, y, sfaceZ) && b.free(tx, y + 1, sfaceZ)) {
                    tool(tx, y + 1, sfaceZ, tk[ti % tk.length], 864);
                    break;
                }
            }
            ti++;
        }
    }

    /** Rails behind the scaffold ledges, boards or rails around the stair
     *  openings, rails along every floor edge above a drop, and outside
     *  ledges with rails where a deck cell is blocked above. */
    private void guardRails(int x0, int z0, int x1, int z1, int top) {
        BlockState fence = V6Bauten.b("spruce_fence");
        if (fence == null) return;
        // scaffold face first: a second ledge with a rail on it
        for (int y = 4; y <= 4 * top; y += 4)
            for (int x = x0; x <= x1; x++) {
                if (z0 < 3) continue;
                BlockState c = b.get(x, y, z0 - 1);
                // Extends only scaffolding already at z0 - 1, one step further out (distance + 1,
                // at most 7), with a rail on it.
                if (c == null || !V6Bauten.idOf(c)
                        .equals("minecraft:scaffolding")) continue;
                if (!b.free(x, y, z0 - 2) || !b.free(x, y + 1, z0 - 2))
                    continue;
                b.set(x, y, z0 - 2, V6Bauten.b("scaffolding",
                        "distance", String.valueOf(
                                Math.min(7, distance(c) + 1)),
                        "bottom", "true", "waterlogged", "false"));
                b.set(x, y + 1, z0 - 2, fence);
            }
        for (int s = 1; s <= top; s++) {
            int fy = 4 * s;
            BlockState rail = V6Bauten.b("spruce_slab", "type", "top");
            for (int x = x0; x <= x1 && rail != null; x++) {
                for (int z = z0; z <= z1; z++) {
                    // Keeps only floor cells whose cell above is unplanned yet not free, that is
                    // held open (deck openings, stair headroom); their empty neighbours get a
                    // board so the held path has footing.
                    if (b.get(x, fy, z) == null
                            || b.get(x, fy + 1, z) != null
                            || b.free(x, fy + 1, z))
                        continue; // no floor, occupied, or free above
                    for (int n = 0; n < 4; n++) {
                        int px = x + V6Bauten.DA[n], pz = z + V6Bauten.DD[n];
                        if (px < x0 || px > x1 || pz < z0 || pz > z1
                                || b.get(px, fy, pz) != null
                                || !b.free(px, fy, pz)) continue;
                        if (stepBelow(px, fy, pz)) {
                            // over the stair opening: rail it unless the
                            // top step sits right below
                            if (b.tagAt(px, fy - 1, pz) != 3
                                    && b.free(px, fy + 1, pz))
                                b.set(px, fy + 1, pz, fence);
                            continue;
                        }
                        b.set(px, fy, pz, rail);
                        b.keepFree(px, fy, pz);
                    }
                }
            }
            // a rail on every floor cell that borders a drop
            for (int x = x0; x <= x1; x++)
                for (int z = z0; z <= z1; z++) {
                    // Stair steps get no rail; a floor cell needs two free cells above it before a
                    // fence goes up.
                    if (b.get(x, fy, z) == null || b.tagAt(x, fy, z) == 3
                            || !b.free(x, fy + 1, z)
                            || !b.free(x, fy + 2, z)) continue;
                    boolean edge = false;
                    for (int n = 0; n < 4 && !edge; n++)
                        edge = drop(x + V6Bauten.DA[n], fy,
                                z + V6Bauten.DD[n]);
                    if (edge) b.set(x, fy + 1, z, fence);
                }
            // blocked deck cells at the shell's edge: a concrete ledge
            // with a rail just outside
            BlockState conc = V6Bauten.b("light_gray_concrete");
            for (int x = x0; x <= x1; x++)
                for (int z = z0; z <= z1; z++) {
                    if (b.get(x, fy, z) == null
                            || b.get(x, fy + 1, z) != null
                            || b.free(x, fy + 1, z)) continue;
                    for (int n = 0; n < 4; n++) {
                        int ux = x + V6Bauten.DA[n], uz = z + V6Bauten.DD[n];
                        boolean under = ux < x0 || ux > x1
                                || uz < z0 || uz > z1;
                        // The outside ledge goes only beyond the footprint, inside the lot, over a
                        // drop.
                        if (!under || !b.in(ux, uz) || !drop(ux, fy, uz)
                                || !b.free(ux, fy, uz)
                                || !b.free(ux, fy + 1, uz))
                            continue;
                        b.set(ux, fy, uz, conc);
                        b.set(ux, fy + 1, uz, fence);
                    }
                }
        }
    }

    /** True where the cell at deck height is empty and nothing planned
     *  stands in the two cells above it. */
    private boolean drop(int x, int fy, int z) {
        // A planned AIR state counts as empty, the same as an unplanned cell.
        if (b.get(x, fy, z) != null && b.get(x, fy, z) != V6Bauten.AIR)
            return false;
        // Columns outside the lot always count as a drop.
        if (!b.in(x, z)) return true;
        // A held but unplanned cell above does not block the drop.
        if (!b.free(x, fy + 1, z) && b.get(x, fy + 1, z) != null) return false;
        if (!b.free(x, fy + 2, z) && b.get(x, fy + 2, z) != null) return false;
        return true;
    }

    /** True if a stair step (tag 3) lies within four blocks below. */
    private boolean stepBelow(int x, int fy, int z) {
        for (int dy = 1; dy <= 4; dy++)
            if (b.tagAt(x, fy - dy, z) == 3) return true;
        return false;
    }

    /** The distance property of a scaffolding state (0..7), 0 if no
     *  known state matches. */
    private static int distance(BlockState st) {
        // Checks all sixteen non-waterlogged states by identity; anything else, a waterlogged one
        // included, reads as 0.
        for (int d = 0; d <= 7; d++) for (String bo : new String[]
                { "true", "false" })
            if (st == V6Bauten.b("scaffolding", "distance",
                    String.valueOf(d), "bottom", bo, "waterlogged", "false"))
                return d;
        return 0;
    }

    /** For each run of scaffold deck at height y, cut one two-high
     *  opening into the storey unless the run already has a way in. */
    private void deckWays(int x0, int x1, int gate, int z, int y) {
        int x = x0;
        while (x <= gate) {
            if (!deck(x, y, z - 1)) { x++; continue; }
            int a = x;
            while (x + 1 <= gate && deck(x + 1, y, z - 1)) x++;
            int bEnd = x++;                   // inclusive bay range
            boolean dirty = false;
            // A run already has a way in when any of its wall cells has floor with two free cells
            // above it; such a run gets no new opening.
            for (int c = a; c <= bEnd && !dirty; c++)
                dirty = b.get(c, y, z) != null && b.free(c, y + 1, z)
                        && b.free(c, y + 2, z);
            if (dirty) continue;
            int mid = (a + bEnd) / 2;
            boolean made = false;
            for (int bias = 0; bias < 2 && !made; bias++)
            // the first pass avoids openings beside holes in the floor;
            // candidates spread outward from the middle of the run
            for (int s = 0; s <= 2 * (bEnd - a); s++) {
                // Candidates fan out from the middle: s = 0, 1, 2, 3, 4 gives mid, mid-1, mid+1,
                // mid-2, mid+2; offsets outside the run are skipped.
                int c = mid + (s % 2 == 0 ? s / 2 : -(s + 1) / 2);
                if (c < a || c > bEnd) continue;
                // Never on a column line or at x1.
                if (Math.floorMod(c - x0, 4) == 0 || c == x1) continue;
                if (b.get(c, y, z) == null) continue;      // hole
                // floor and headroom on the inner side
                if (b.get(c, y, z + 1) == null
                        || !b.free(c, y + 1, z + 1) || !b.free(c, y + 2, z + 1))
                    continue;
                // The first pass rejects openings next to a floor hole on the inner side; the
                // second pass (bias 1) drops that rule so a run still gets an opening.
                if (bias == 0 && (hole(c - 1, y, z + 1) || hole(c + 1, y, z + 1)
                        || hole(c, y, z + 2))) continue;
                // open the wall two blocks high
                b.clear(c, y + 1, z);
                b.clear(c, y + 2, z);
                // keep the opening and the cells behind it clear
                for (int h = 1; h <= 2; h++) {
                    b.keepFree(c, y + h, z);
                    b.keepFree(c, y + h, z + 1);
                }
                made = true;
                break;
            }
        }
    }

    private boolean hole(int x, int y, int z) {
        // Cells outside the lot are never holes.
        return b.in(x, z) && b.get(x, y, z) == null;
    }

    /** A planned scaffolding block with no scaffolding directly above. */
    private boolean deck(int x, int y, int z) {
        BlockState st = b.get(x, y, z), above = b.get(x, y + 1, z);
        // Only the top of a scaffold stack placed here counts as deck.
        return st != null && V6Bauten.idOf(st).equals("minecraft:scaffolding")
                && !b.free(x, y, z) && (above == null
                || !V6Bauten.idOf(above).equals("minecraft:scaffolding"));
    }

    private static int nxt(int v, int max) {
        return v == max ? max + 1 : Math.min(v + 4, max);
    }

    private interface PerimWall { void at(int x, int z, int side, int bay); }

    private void perimeter(int x0, int z0, int x1, int z1, PerimWall w) {
        for (int x = x0 + 1; x < x1; x++) {
            if (Math.floorMod(x - x0, 4) == 0 && x != x1) continue;
            // Sides are 0 front, 1 at x1, 2 back, 3 at x0; bay is the four-cell span from x0 or
            // z0. Example x0 = 3: x 4..6 is bay 0, 7 is skipped, 8..10 is bay 1.
            w.at(x, z0, 0, (x - x0) / 4);
            w.at(x, z1, 2, (x - x0) / 4);
        }
        for (int z = z0 + 1; z < z1; z++) {
            if (Math.floorMod(z - z0, 4) == 0 && z != z1) continue;
            w.at(x0, z, 3, (z - z0) / 4);
            w.at(x1, z, 1, (z - z0) / 4);
        }
    }

    // --------------------------------------------------------- the pit

    /** Flooded pit: four deep with a mud floor, boarded walls, a ladder,
     *  beacons, spoil piles and an excavator at the rim. */
    private void pit(int x0, int z0, int w, int d) {
        int x1 = x0 + w - 1, z1 = z0 + d - 1;
        // The one-cell ring around the pit must be unused too.
        for (int x = x0 - 1; x <= x1 + 1; x++)
            for (int z = z0 - 1; z <= z1 + 1; z++)
                if (b.used(x, z)) return;
        // Fills y -3..0 with water over a mud floor at -4, inside walls down to -4.
        BlockState partial = V6Bauten.b("water", "level", "0");
        for (int x = x0 - 1; x <= x1 + 1; x++)
            for (int z = z0 - 1; z <= z1 + 1; z++) {
                boolean ring = x < x0 || x > x1 || z < z0 || z > z1;
                if (ring) {
                    BlockState wall = Math.floorMod(x + z, 3) == 0
                            ? V6Bauten.b("polished_blackstone")
                            : V6Bauten.b("spruce_planks");
                    for (int y = -4; y <= -1; y++) b.set(x, y, z, wall);
                    b.keep(x, z);
                } else {
                    b.ground(x, z, partial);
                    for (int y = -3; y <= -1; y++) b.set(x, y, z, partial);
                    b.set(x, -4, z, V6Bauten.b("mud"));
                    b.keep(x, z);
                    // Lily pads at y 1 sit on the water surface at ground level.
                    if (b.chance(0.08, x, z, 760))
                        b.set(x, 1, z, V6Bauten.b("lily_pad"));
                }
            }
        // an access ladder on the front wall, no lily pad over it
        int lx = x0 + 1 + b.rnd(Math.max(1, w - 2), 761);
        BlockState ladder = V6Bauten.b("ladder", "facing", b.dir(2),
                "waterlogged", "true");
        for (int y = -3; y <= -1; y++)
            b.set(lx, y, z0, ladder);
        // The ladder also replaces the water at ground level so it reaches the top.
        b.ground(lx, z0, ladder);
        if (b.get(lx, 1, z0) != null && V6Bauten.idOf(b.get(lx, 1, z0))
                .endsWith("lily_pad")) b.clear(lx, 1, z0);
        // beacons along the front rim
        BlockState beacon = s("traffic_beacon", "facing", b.dir(0));
        // Beacons stand at z0 - 2, just outside the ring at z0 - 1.
        for (int x = x0; x <= x1; x += 3)
            if (beacon != null && b.free(x, 1, z0 - 2)
                    && !b.used(x, z0 - 2))
                b.set(x, 1, z0 - 2, beacon);
        // spoil piles and the idle excavator at the rim
        pile(x1 + 3, z0 + 1, "gravel");
        pile(x1 + 3, z1 - 1, "rubble");
        // Returns false when it does not fit; the pit stays without one.
        excavator(x0 + w / 2, z1 + 3, 0);
        b.prop(x0 - 2, 1, z1, "zcraft_decorations:sui_shi_dui", 1);
    }

    /** Foundation slab with column stubs and rebar rising. */
    private void foundation(int x0, int z0, int x1, int z1) {
        BlockState rebar = s("rebar");
        if (rebar == null) rebar = V6Bauten.b("iron_bars");
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++) if (b.used(x, z)) return;
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++)
                b.ground(x, z, V6Bauten.b("light_gray_concrete"));
        for (int x = x0; x <= x1; x = nxt(x, x1))
            for (int z = z0; z <= z1; z = nxt(z, z1)) {
                // 40 % of column spots get two-high plank formwork capped with rebar; the rest a
                // single rebar.
                if (b.chance(0.4, x, z, 765)) {
                    b.set(x, 1, z, V6Bauten.b("spruce_planks"));
                    b.set(x, 2, z, V6Bauten.b("spruce_planks"));
                    b.set(x, 3, z, rebar);
                } else b.set(x, 1, z, rebar);
            }
        // pallets and an empty wheelbarrow on the slab
        pallet(x0 + 2, 1, z0 + 2, "blocks");
        pallet(x0 + 3, 1, z0 + 2, "blocks");
        put(x1 - 2, 1, z1 - 2, s("wheelbarrow", "facing",
                b.dir(1), "fill", "empty"));
    }

    // ---------------------------------------------------------- crane

    private void crane() {
        int cx = A - 9;
        int cz = D - 4;
        // Gives up when the mast would sit closer than seven to the low x edge.
        if (cz + 2 > D - 1 || cx - 5 < 2) return;
        // Capped at 24. Example: A = 32 gives cx = 23, back = min(5, 6) = 5, jib = min(20, 20) =
        // 20.
        int height = Math.min(17 + b.rnd(6, 780), 24);
        int back = Math.min(5, A - 3 - cx);
        int jib = Math.min(cx - 3, 20);
        V6Kran.build(new Site(), cx, cz, 3, height, jib, back);
    }

    private final class Site implements V6Kran.Canvas {
        @Override public boolean free(int x, int y, int z) {
            // Refuses cells outside the lot, doorways, and ground-level cells on used columns.
            return b.in(x, z) && b.free(x, y, z) && (y > 1 || !b.used(x, z))
                    && !b.doorWay(x, y, z);
        }
        @Override public void set(int x, int y, int z, BlockState state) {
            b.set(x, y, z, state);
        }
        @Override public void hold(int x, int y, int z) { b.reserve(x, y, z); }
        @Override public void ground(int x, int z, BlockState state) {
            b.ground(x, z, state);
        }
        @Override public void keep(int x, int y, int z) {
            b.keepFree(x, y, z);
            b.keep(x, z);
        }
        @Override public String dir(int q) { return b.dir(q); }
        @Override public int top(int x, int z) {
            // One above the highest non-free cell scanned from 29 down; 1 when the column is all
            // free.
            for (int y = 29; y >= 1; y--)
                if (!b.free(x, y, z)) return y + 1;
            return 1;
        }
        @Override public long hash(long salt) { return b.h(salt); }
    }

    private boolean excavator(int x, int z, int dir) {
        int fx = x + V6Bauten.DA[dir], fz = z + V6Bauten.DD[dir];
        int bx = x - V6Bauten.DA[dir], bz = z - V6Bauten.DD[dir];
        BlockState body = s("mini_excavator", "facing",
                b.dir(dir), "part", "body");
        if (body == null) return false;
        // All five cells are checked before any is set, so an excavator is placed whole or not at
        // all.
        for (int[] c : new int[][] { { x, 1, z }, { fx, 1, fz }, { bx, 1, bz },
                { fx, 2, fz }, { x, 2, z } })
            if (!b.in(c[0], c[2]) || !b.free(c[0], c[1], c[2])
                    || (c[1] == 1 && b.used(c[0], c[2]))) return false;
        b.set(x, 1, z, body);
        b.set(fx, 1, fz, s("mini_excavator", "facing", b.dir(dir),
                "part", "front"));
        b.set(bx, 1, bz, s("mini_excavator", "facing", b.dir(dir),
                "part", "rear"));
        b.set(fx, 2, fz, s("mini_excavator", "facing", b.dir(dir),
                "part", "boom"));
        b.set(x, 2, z, s("mini_excavator", "facing", b.dir(dir),
                "part", "canopy"));
        return true;
    }

    // ------------------------------------------------------- the cabin

    /** The site office: a small concrete cabin with glass panes, an iron
     *  door and furniture, and portable toilets beside it. */
    private void cabin() {
        // A 6 by 4 footprint; walls at y 1..2 on the rim, a slab roof at y 3 over all of it.
        int[] at = spot(6, 4, 790);
        if (at != null) {
            int x0 = at[0], z0 = at[1];
            int x1 = x0 + 5, z1 = z0 + 3;
            BlockState wall = V6Bauten.b("white_concrete");
            BlockState trim = V6Bauten.b("light_gray_concrete");
            for (int x = x0; x <= x1; x++)
                for (int z = z0; z <= z1; z++) {
                    b.ground(x, z, V6Bauten.b("spruce_planks")); // cabin floor
                    boolean edge = x == x0 || x == x1 || z == z0 || z == z1;
                    boolean corn = (x == x0 || x == x1) && (z == z0 || z == z1);
                    for (int y = 1; y <= 2; y++)
                        if (edge) b.set(x, y, z, corn ? trim : wall);
                    b.set(x, 3, z, V6Bauten.b("smooth_stone_slab",
                            "type", "bottom"));
                }
            // tagged glass panes, two on each long side
            b.tagged(x0 + 1, 2, z0, V6Bauten.b("glass_pane"), (byte) 4);
            b.tagged(x0 + 4, 2, z0, V6Bauten.b("glass_pane"), (byte) 4);
            b.tagged(x0 + 2, 2, z1, V6Bauten.b("glass_pane"), (byte) 4);
            b.tagged(x0 + 3, 2, z1, V6Bauten.b("glass_pane"), (byte) 4);
            // The door is on the z0 side at x0 + 3; cabinSigns() puts its signs at x0 + 2 and x1
            // on the same side.
            b.door(x0 + 3, 1, z0, "iron_door", 0, true, false);
            cabinAt = new int[] { x0, z0, x1 };
            // furnish the interior
            b.room(x0 + 1, z0 + 1, x1 - 1, z1 - 1);
            // The chair only goes in when the desk was placed.
            if (b.prop(x1 - 1, 1, z1 - 1, "desk", 0))
                b.prop(x1 - 1, 1, z0 + 1, "office_chair", 2);
            b.prop(x0 + 1, 1, z1 - 1, "metalcabinet", 0);
            b.prop(x0 + 1, 1, z0 + 1, "zcraft_decorations:heater_1", 1);
            b.room((int[]) null);
            if (b.chance(0.5, 792)) // the office crew's tally
                b.mural(x0 + 1, 2, z1 + 1, 2, "crew_tag", "tally",
                        "smiley");
            // up to two portable toilets beside the cabin, the second
            // sometimes open; stop at the first that does not fit
            int spot = x1 + 2;
            for (int k = 0; k < 2; k++) {
                int tx = spot + k;
                String open = k == 1 && b.chance(0.5, 793)
                        ? "true" : "false";
                BlockState lo = s("portable_toilet", "facing",
                        b.dir(0), "part", "lower", "open", open);
                // Stops at the first toilet that does not fit, so the open one never stands alone.
                if (lo == null || tx >= A - 1 || !b.free(tx, 1, z0)
                        || !b.free(tx, 2, z0) || b.used(tx, z0)
                        || b.used(tx, z0 - 1))
                    break;
                b.set(tx, 1, z0, lo);
                b.set(tx, 2, z0, s("portable_toilet", "facing",
                        b.dir(0), "part", "upper", "open", open));
                b.keep(tx, z0 - 1); // kept clear in front
            }
        }
    }

    /** The rest of the yard: mixer, pallets, pipes, generator, piles,
     *  an excavator, hard hats, props and the trade corners. */
    private void yard() {
        int[] at;
        // cement mixer, wheelbarrow of sand and a sand pile
        at = spot(4, 4, 800);
        if (at != null) {
            put(at[0] + 3, 1, at[1] + 1, s("cement_mixer", "facing",
                    b.dir(3)));
            put(at[0] + 3, 1, at[1] + 3, s("wheelbarrow", "facing",
                    b.dir(b.rnd(4, 801)), "fill", "sand"));
            pile(at[0] + 1, at[1] + 1, "sand");
        }
        // material stacks: pallets in a row (bricks / cement / blocks /
        // wrapped loads)
        at = spot(5, 1, 802);
        if (at != null) {
            String[] loads = { "bricks", "cement", "blocks", "bricks",
                    "wrapped" };
            for (int i = 0; i < 5; i++) {
                if (!b.chance(0.8, i, 803)) continue;
                pallet(at[0] + i, 1, at[1],
                        loads[b.rnd(loads.length, i, 804)]);
            }
        }
        // concrete pipes + cable drum
        at = spot(3, 2, 805);
        if (at != null)
            pipes(at[0], at[1]);
        at = spot(2, 2, 806);
        if (at != null) {
            BlockState drum = s("cable_drum", "axis", b.axisA());
            put(at[0], 1, at[1], drum);
            // The drill goes on the drum only if the drum was actually placed.
            if (drum != null && b.get(at[0], 1, at[1]) == drum)
                tool(at[0], 2, at[1], "drill", 865);
            b.prop(at[0] + 1, 1, at[1] + 1, "generator",
                    b.rnd(4, 807));
            b.prop(at[0] + 1, 1, at[1], "zcraft_decorations:sfz_dishangdeqiyoutong", b.rnd(4, 808));
        }
        // a spoil pile
        at = spot(3, 3, 808);
        if (at != null)
            pile(at[0] + 1, at[1] + 1,
                    b.chance(0.5, 809) ? "gravel" : "rubble");
        // an excavator parked in the yard - always on big lots
        if (big || b.chance(0.4, 824)) {
            at = spot(3, 3, 825);
            if (at != null) {
                int dir = b.<int[]>pick(new int[][] { { 0 }, { 1 },
                        { 2 }, { 3 } }, 826)[0];
                excavator(at[0] + 1, at[1] + 1, dir);
            }
        }
        // a few hard hats dropped around the yard
        for (int i = 0; i < 3; i++) {
            at = spot(1, 1, 810 + i);
            if (at != null) {
                put(at[0], 1, at[1], s("hard_hat", "facing",
                        b.dir(b.rnd(4, i, 813))));
            }
        }
        // wooden pallets, a cone and a bucket
        at = spot(1, 1, 816);
        if (at != null)
            b.prop(at[0], 1, at[1], "woodenpallets", b.rnd(4, 817));
        for (int i = 0; i < 2; i++) {
            at = spot(1, 1, 818 + i);
            if (at != null) {
                b.prop(at[0], 1, at[1], i == 0 ? "trafficcone"
                        : "bucket", b.rnd(4, i, 820));
            }
        }
        // the trades' work corners
        trades();
        // stray weeds on bare dirt and mud
        for (int x = 1; x < A - 1; x++)
            for (int z = 2; z < D - 1; z++) {
                String top = V6Bauten.idOf(b.get(x, 0, z));
                // "dirt" matches dirt and coarse_dirt, and ":mud" leaves packed_mud out; rows 0, 1
                // and D-1 are skipped.
                if ((top.contains("dirt") || top.endsWith(":mud"))
                        && !b.used(x, z) && b.free(x, 1, z)
                        && b.chance(0.07, x, z, 822))
                    b.set(x, 1, z, V6Bauten.b(b.chance(0.7, x, z, 823)
                            ? "short_grass" : "dead_bush"));
            }
    }

    /** A loose pile around (x,z): tall core, falling off outward, with a
     *  cap on top. Skips used cells other than the centre and doorways. */
    private void pile(int x, int z, String material) {
        // Probes with a full pile so a missing block skips the whole pile.
        if (s("loose_pile", "material", material, "layers", "8") == null)
            return;
        for (int dx = x - 2; dx <= x + 2; dx++)
            for (int dz = z - 2; dz <= z + 2; dz++) {
                int md = Math.abs(dx - x), mz = Math.abs(dz - z);
                int layer;
                boolean corner = md <= 1 && mz <= 1;
                // Centre 8, straight neighbours 5 plus a roll, diagonals 3 plus a roll, two
                // straight out 2, knight's-move cells 1, the 5 by 5 corners nothing.
                if (md + mz == 0) layer = 8;
                else if (md + mz == 1) layer = 5 + b.rnd(2, dx, dz, 830);
                else if (corner) layer = 3 + b.rnd(2, dx, dz, 831);
                else if (md + mz == 2) layer = 2;
                else if (md + mz == 3) layer = 1;
                else layer = 0;
                // Only the centre may sit on a used column.
                if (layer == 0 || !b.free(dx, 1, dz)
                        || (b.used(dx, dz) && (dx != x || dz != z))
                        || b.doorWay(dx, 1, dz)) continue;
                b.set(dx, 1, dz, s("loose_pile", "material", material,
                        "layers", String.valueOf(layer)));
            }
        if (b.free(x, 2, z)) // the capped peak
            b.set(x, 2, z, s("loose_pile", "material", material,
                    "layers", String.valueOf(1 + b.rnd(2, x, z, 832))));
    }

    /** A material pallet with the given load. */
    private void pallet(int x, int y, int z, String loadName) {
        put(x, y, z, s("material_pallet", "facing", b.dir(b.rnd(4, x, z, 835)),
                "load", loadName));
    }

    /** A concrete pipe, two by two in section and three long. */
    private void pipes(int x, int z) {
        String ax = b.axisA();
        // All twelve cells are checked before any is placed; quarters 0 and 1 are the top row, 2
        // and 3 the bottom.
        if (s("concrete_pipe", "axis", ax, "quarter", "0") == null) return;
        int side = local(ax.equals("x") ? "north" : "east");
        // rz is the row on the side local() finds for the neighbour direction.
        int rz = V6Bauten.DD[side] < 0 ? z : z + 1;
        int oz = V6Bauten.DD[side] < 0 ? z + 1 : z;
        for (int k = x; k < x + 3; k++)
            if (!b.free(k, 1, z) || !b.free(k, 1, z + 1)
                    || !b.free(k, 2, z) || !b.free(k, 2, z + 1)) return;
        for (int k = x; k < x + 3; k++) {
            b.set(k, 2, rz, s("concrete_pipe", "axis", ax, "quarter", "0"));
            b.set(k, 2, oz, s("concrete_pipe", "axis", ax, "quarter", "1"));
            b.set(k, 1, rz, s("concrete_pipe", "axis", ax, "quarter", "2"));
            b.set(k, 1, oz, s("concrete_pipe", "axis", ax, "quarter", "3"));
        }
    }

    private int local(String neighbor) {
        for (int q = 0; q < 4; q++)
            if (b.dir(q).equals(neighbor)) return q;
        // Falls back to 0 when no direction matches.
        return 0;
    }

    /** Place a yard prop if it resolved (no mod = no placement). */
    private void put(int x, int y, int z, BlockState st) {
        // Null states skip quietly; nothing goes on a used ground-level column or into a doorway.
        if (st == null || !b.free(x, y, z)
                || (y <= 1 && b.used(x, z)) || b.doorWay(x, y, z)) return;
        b.set(x, y, z, st);
    }

    private int[] spot(int fw, int fd, long h) {
        // Forty tries, then null; every caller skips its item on null. Each placement marks cells,
        // so the order of spot() calls shapes the yard.
        for (int t = 0; t < 40; t++) {
            int sx = 2 + b.rnd(Math.max(1, A - 3 - fw), h, t, 1);
            int sz = 3 + b.rnd(Math.max(1, D - 4 - fd), h, t, 2);
            // The footprint must end inside A - 1 and D - 1, off the far fences.
            boolean free = sx + fw <= A - 1 && sz + fd <= D - 1;
            for (int x = sx - 1; free && x <= sx + fw; x++)
                for (int z = sz - 1; free && z <= sz + fd; z++) {
                    // The ring one wider than the footprint is checked only against the gate
                    // throat and the row in front.
                    if (x >= gateStart && x < gateStart + GATE && z < 6)
                        free = false; // the gate throat stays open
                    else if (b.used(x, z) && x >= sx && x < sx + fw
                            && z >= sz && z < sz + fd)
                        free = false;
                    else if (b.used(x, z) && x >= sx && x < sx + fw
                            && z == sz - 1) free = false; // nor the row before it
                }
            if (free) return new int[] { sx, sz };
        }
        return null;
    }

    /** The trades' work corners: a workbench, a ladder, bricks and cement
     *  bags, a rebar stack, a log sawhorse with tools, loose boards, a
     *  toolbox and hand tools on the ground. */
    private void trades() {
        int[] at;
        // a workbench and a ladder
        at = spot(3, 2, 840);
        if (at != null)
            b.prop(at[0] + 1, 1, at[1], "zcraft_decorations:gong_zuo_tai_1",
                    0);
        at = spot(3, 1, 841);
        if (at != null)
            b.prop(at[0] + 1, 1, at[1], "zcraft_decorations:ti_zi_1",
                    b.chance(0.5, 842) ? 0 : 2);
        // bricks, cement bags and a wheelbarrow of bricks
        at = spot(3, 2, 843);
        if (at != null) {
            b.prop(at[0], 1, at[1], "zcraft_decorations:sfz_yiduizhuantou",
                    b.rnd(4, 844));
            b.prop(at[0] + 1, 1, at[1], "b7_roads:construction_cement_bags",
                    b.rnd(4, 845));
            put(at[0] + 2, 1, at[1] + 1, s("wheelbarrow", "facing",
                    b.dir(b.rnd(4, 846)), "fill", "bricks"));
        }
        // a rebar stack
        at = spot(3, 3, 847);
        if (at != null) {
            b.prop(at[0] + 1, 1, at[1] + 1,
                    "zcraft_decorations:sfz_gangjingdui",
                    b.chance(0.5, 848) ? 0 : 1);
        }
        // a log sawhorse with a level and a saw
        at = spot(2, 2, 849);
        BlockState base = V6Bauten.b("stripped_spruce_log", "axis", b.axisA());
        if (at != null && base != null) {
            for (int x = at[0]; x <= at[0] + 1; x++) {
                put(x, 1, at[1], base);
                put(x, 1, at[1] + 1, base);
                // The second log layer only goes on the front row, where a ground log was placed.
                if (b.get(x, 1, at[1]) == base) put(x, 2, at[1], base);
            }
            if (b.get(at[0], 2, at[1]) == base)
                tool(at[0], 3, at[1], "level", 866);
            if (b.get(at[0] + 1, 1, at[1] + 1) == base)
                tool(at[0] + 1, 2, at[1] + 1, "saw", 867);
        }
        // loose boards on the ground
        at = spot(2, 2, 850);
        if (at != null)
            b.prop(at[0] + 1, 1, at[1] + 1,
                    "zcraft_decorations:sfz_dishangsanluodemuban", b.rnd(4, 851));
        // a toolbox
        at = spot(1, 1, 852);
        if (at != null)
            b.prop(at[0], 1, at[1], "zcraft_decorations:sfz_gongjuxiang",
                    b.rnd(4, 853));
        // the crew's hand tools, laid out on the ground
        String[] tk = { "hammer", "trowel", "shovel", "pickaxe" };
        for (int k = 0; k < tk.length; k++) {
            // Each hand tool has a 70 % chance and its own spot seed.
            if (!b.chance(0.7, k, 868)) continue;
            at = spot(1, 1, 870 + k);
            if (at != null) tool(at[0], 1, at[1], tk[k], 869);
        }
    }
}
