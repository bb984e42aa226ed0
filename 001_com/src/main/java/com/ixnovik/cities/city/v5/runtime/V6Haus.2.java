package com.ixnovik.cities.city.v5.runtime;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.state.BlockState;

final class V6Haus {
    private final V6Bauten g;
    private final Style st;
    private final int D;

    enum Style { ALTBAU, STADT, WOHN, SIEDLUNG }

    final class House {
        final int a0, a1, d0, d1, i, n, ia0, ia1, id0, id1;
        final boolean row, back, remise;
        final long k;
        final V6Bauten.Pal p;
        final int floors, story, roof;
        final boolean shop, office;
        final int cond; final boolean stairs; final int run;
        int doorA;
        boolean barred;
        final BlockState wall, floorB;

        private final List<int[]> nailed = new ArrayList<>();

        /**
         * Two nailed entries count as joined only on the same face, and then only when one
         * directly stacks on the other or is one step away horizontally along the axis given by
         * DA/DD for direction (face + 1) % 4. A one-step offset on the other horizontal axis fails
         * the cross-product check.
         */
        private boolean joined(int[] a, int[] b) {
            if (a[3] != b[3]) {
                return false;
            }
            int d = (a[3] + 1) % 4;
            int ox = b[0] - a[0];
            int oy = b[1] - a[1];
            int oz = b[2] - a[2];
            return (oy == 0 && Math.abs(ox) + Math.abs(oz) == 1 && ox * V6Bauten.DD[d] == oz * V6Bauten.DA[d])
                    || (ox == 0 && oz == 0 && Math.abs(oy) == 1);
        }

        private boolean holdsBoards(int[] c) {
            return V5Decor.idOf(g.get(c[0], c[1], c[2])).equals("b7_cities:window_boards");
        }

        private boolean boardsAt(int x, int y, int z, int face) {
            // The first entry at a coordinate decides. A later entry for the same cell is never
            // looked at, even if its face would match.
            for (int[] e : nailed) {
                if (e[0] == x && e[1] == y && e[2] == z) {
                    return e[3] == face && holdsBoards(e);
                }
            }
            return false;
        }

        private void window(int x, int y, int z) {
            BlockState glassState = glass(x, y, z);
            // With no glass state the cell is left open but still tagged 4, so shutters, awning
            // support and ladder backing treat it as a window all the same.
            if (glassState == null) {
                g.clear(x, y, z);
                g.tag(x, y, z, (byte) 4);
            } else {
                g.tagged(x, y, z, glassState, (byte) 4);
            }
        }

        /**
         * Flights alternate. On even floors the run starts at ia0 and climbs toward ia1, and on
         * odd floors it starts at ia1 and goes back; core() builds them the same way. For example,
         * run = 4 on floor 0 covers ia0..ia0+3. The top floor has no flight, so it always returns
         * false.
         */
        private boolean behindSteps(int f, int x) {
            if (!stairs || f + 1 >= floors) {
                return false;
            }
            boolean up = f % 2 == 0;
            int start = up ? ia0 : ia1;
            int dir = up ? 1 : -1;
            for (int s = 0; s < run; s++) {
                if (x == start + dir * s) {
                    return true;
                }
            }
            return false;
        }

        private void facade() {
            int width = w();
            int pat = pattern();
            // Shops centre the door. Row houses alternate between a0+2 and a1-2 by i. For a shop
            // with a0 = 0 and width 9 this gives 4.
            doorA = shop ? a0 + width / 2 : row ? i % 2 == 0 ? a0 + 2 : a1 - 2 : a0 + 2 + g.rnd(Math.max(1, width - 4), k, 30);
            // The clamp keeps the door off the interior corner columns, even for narrow houses
            // where the formula above lands outside.
            doorA = Math.max(ia0 + 1, Math.min(ia1 - 1, doorA));
            boolean heavy = st == Style.STADT || st == Style.ALTBAU;
            for (int f = 0; f < floors; f++) {
                int y0 = f * story;
                boolean groundShop = shop && f == 0;
                for (int x = ia0; x <= ia1; x++) {
                    if (groundShop) {
                        // Ground-floor shop glass is two high with a pier every fourth column from
                        // a0. The door column stays blank.
                        boolean pier = (x - a0) % 4 == 0;
                        if (!pier && x != doorA) {
                            window(x, 2, d0);
                            window(x, 3, d0);
                        }
                        continue;
                    }
                    if (f == 0 && x == doorA) {
                        continue;
                    }
                    if (windowAt(x - a0, width, pat) && !frontPartition(f, x)) {
                        window(x, y0 + 2, d0);
                        if (heavy && f > 0) {
                            window(x, y0 + 3, d0);
                        }
                    }
                }
                for (int x = ia0; x <= ia1; x++) {
                    // The ground-floor back column ia1 is left solid because the back door goes
                    // there.
                    if (f == 0 && x == ia1) {
                        continue;
                    }
                    // The back pattern is shifted by one column against the front.
                    if (windowAt(x - a0 + 1, width, pat) && !behindSteps(f, x)) {
                        window(x, y0 + 2, d1);
                    }
                }
                // These limits are the same ones walled() uses for the ground-floor shop
                // partition. Its cross wall sits at z = id1 - 4 from ia1 - 3 outward, so no side
                // pane is cut there at a1.
                boolean sidePanes = groundShop && ia1 - ia0 + 1 >= 8 && id1 - 1 - id0 >= 5;
                for (int z = id0; z <= id1; z++) {
                    if ((z - d0) % 3 == 2) {
                        // In a row only the outer houses get side windows. Inner party walls stay
                        // closed.
                        if (!row || i == 0) {
                            window(a0, y0 + 2, z);
                        }
                        if ((!row || i == n - 1) && !(sidePanes && z == id1 - 4)) {
                            window(a1, y0 + 2, z);
                        }
                    }
                }
            }
            boolean vorn_offen = !barred && (cond == 1 || g.chance(0.20, k, 31));
            g.door(doorA, 1, d0, p.door(), 0, vorn_offen, g.chance(0.5, k, 32));
            if (!shop) {
                // The block above the door is rebuilt as wall and overwrites any window placed
                // there by the loop.
                g.set(doorA, 3, d0, wallBlock(doorA, 3, d0, 0));
            }
            if (!back) {
                g.door(ia1, 1, d1, p.door(), 2, cond == 1 && g.chance(0.5, k, 33), true);
            }
            if (remise) {
                // The two-leaf gate goes four left of the door, or two right when that would leave
                // the interior. If farmeA reaches ia1, farmeB is not greater and no gate is built.
                int farmeA = doorA - 4 >= ia0 ? doorA - 4 : doorA + 2;
                int farmeB = Math.min(ia1, farmeA + 1);
                if (farmeB > farmeA) {
                    boolean farme_offen = !barred && g.chance(0.4, k, 169);
                    g.door(farmeA, 1, d0, p.door(), 0, farme_offen, true);
                    g.door(farmeB, 1, d0, p.door(), 0, farme_offen, false);
                }
            }
            BlockState pathBlock = V6Bauten.b(g.pick(new String[]{"stone_bricks", "polished_andesite", "cobblestone", "bricks"}, k, 33));
            if (!back) {
                // The path runs from z = 0 up to the cell before the front wall.
                for (int z = 0; z < d0; z++) {
                    g.ground(doorA, z, pathBlock);
                    g.keep(doorA, z);
                }
                g.way(doorA, pathBlock);
            }
            if (shop) {
                shopFront(pathBlock);
            } else if (!back) {
                porch();
            }
            shutters();
        }

        private void shopFront(BlockState path) {
            String terra = g.pick(new String[]{"red_terracotta", "green_terracotta", "blue_terracotta", "yellow_terracotta", "cyan_terracotta", "black_concrete", "brown_terracotta", "white_concrete"}, k, 34);
            for (int x = ia0; x <= ia1; x++) {
                g.set(x, story, d0, V6Bauten.b(terra));
            }
            String[] striped = {g.pick(new String[]{"red_wool", "green_wool", "blue_wool", "yellow_wool", "orange_wool", "brown_wool"}, k, 35), "white_wool"};
            int row_z = d0 - 1;
            int l = a0, ray = a1;
            // In condition 3 each end of the awning is trimmed by a separate random amount below
            // w()/3.
            if (cond == 3) {
                l += g.rnd(Math.max(1, w() / 3), k, 36, 0);
                ray -= g.rnd(Math.max(1, w() / 3), k, 36, 1);
            }
            int lo = l, hi = ray;
            // Both ends are trimmed until they lie within two blocks of a support. If any cell in
            // between is still farther than two from a support, the whole awning is dropped.
            while (lo <= hi && heldDist(lo, lo, hi) > 2) {
                lo++;
            }
            while (hi >= lo && heldDist(hi, lo, hi) > 2) {
                hi--;
            }
            for (int x = lo; x <= hi;) {
                if (heldDist(x, lo, hi) <= 2) {
                    x++;
                } else {
                    return;
                }
            }
            if (lo > hi) {
                return;
            }
            int loF = lo, hiF = hi;
            List<int[]> plate = new ArrayList<>();
            for (int x = loF; x <= hiF; x++) {
                plate.add(new int[]{x, row_z});
            }
            boolean rows = row_z >= 0;
            if (rows) {
                for (int[] cell : plate) {
                    // Stripes alternate by x from a0, starting with the coloured wool.
                    g.set(cell[0], story - 1, row_z, V6Bauten.b(striped[(cell[0] - a0) % 2]));
                }
            } else {
                List<V6Bauten.Out> stripe = new ArrayList<>();
                for (int[] cell : plate) {
                    stripe.add(new V6Bauten.Out(cell[0], cell[1], story - 1, V6Bauten.b(striped[(cell[0] - a0) % 2])));
                }
                g.outside(stripe);
            }
        }

        private int heldDist(int x, int lo, int hi) {
            // 99 means no support in lo..hi. The corners count only when they lie inside that
            // range.
            int best = 99;
            for (int xi = lo; xi <= hi; xi++) {
                BlockState b2 = g.get(xi, story - 1, d0);
                // Die Hausecken tragen immer, sonst jeder feste Block, der kein Fenster ist.
                boolean sup = xi == a0 || xi == a1
                        || (b2 != null && b2 != V6Bauten.AIR
                        && g.tagAt(xi, story - 1, d0) != 4
                        && !V6Bauten.idOf(b2).contains("pane")
                        && !V6Bauten.idOf(b2).contains("glass"));
                if (sup) {
                    best = Math.min(best, Math.abs(x - xi));
                }
            }
            return best;
        }

        private void porch() {
            int row_z = d0 - 1;
            BlockState cop = g.stairs(p.roofStair(), 2, false);
            if (row_z >= 0) {
                for (int x = doorA - 1; x <= doorA + 1; x++) {
                    g.set(x, 4, row_z, cop);
                }
                g.set(doorA + 1, 3, row_z, V6Bauten.b("lantern", "hanging", "true"));
            } else if (st != Style.STADT) {
                List<V6Bauten.Out> dach = new ArrayList<>();
                for (int x = doorA - 1; x <= doorA + 1; x++) {
                    dach.add(new V6Bauten.Out(x, row_z, 4, cop));
                }
                g.outside(dach);
            }
        }

        private void shutters() {
            if (d0 < 1 || st == Style.STADT || !g.chance(0.60, k, 37) || cond == 2) {
                return;
            }
            // Shops get no shutters on the ground floor.
            for (int f = shop ? 1 : 0; f < floors; f++) {
                int y0 = f * story;
                for (int x = ia0; x <= ia1; x++) {
                    // Only window cells with empty space in front at y0 + 1 are used.
                    if (g.tagAt(x, y0 + 2, d0) == 4
                            && g.get(x, y0 + 1, d0 - 1) == null
                            && g.chance(0.55, k, f, x, 38)) {
                        String flower = g.pick(new String[]{"poppy", "dandelion", "azure_bluet", "red_tulip", "cornflower", "dead_bush", "fern"}, k, f, x, 40);
                        if (f == 0) {
                            g.set(x, y0 + 1, d0 - 1, g.trapdoor(p.trapdoor(), 2, false, true));
                        } else if (g.get(x, y0, d0 - 1) == null) {
                            g.set(x, y0, d0 - 1, g.trapdoor(p.trapdoor(), 2, false, true));
                            g.set(x, y0 + 1, d0 - 1, V6Bauten.b("potted_" + flower));
                        }
                    }
                }
            }
        }

        private void balconies() {
            // The platform reaches two cells beyond d1, so d1 + 2 must stay below D.
            if (d1 + 2 >= D || !g.chance(0.60, k, 50)) {
                return;
            }
            // The span can be zero or negative for w() <= 4. The candidate check then rejects
            // every cell, and no balcony is built.
            int span = Math.min(4, w() - 4);
            int startX = a0 + 2 + g.rnd(Math.max(1, w() - span - 3), k, 51);
            for (int f = 1; f < floors; f++) {
                int y0 = f * story;
                int found = -1;
                // Candidates are tried from the middle of the span outward. A candidate needs a
                // block at y0 that is not a stair (tag 3), and two free, untagged cells above it.
                for (int cand : new int[]{startX + span / 2, startX + span / 2 - 1, startX + span / 2 + 1, startX, startX + span - 1}) {
                    if (cand >= startX && cand < startX + span && cand >= ia0 && cand <= ia1 - 1) {
                        boolean stand = g.get(cand, y0, id1) != null && g.tagAt(cand, y0, id1) != 3;
                        boolean free = g.free(cand, y0 + 1, id1) && g.free(cand, y0 + 2, id1) && g.tagAt(cand, y0 + 1, id1) == 0 && g.tagAt(cand, y0 + 2, id1) == 0 && g.tagAt(cand, y0, id1) != 3;
                        if (stand && free && g.tagAt(cand, y0 + 1, d1) == 0) {
                            found = cand;
                            break;
                        }
                    }
                }
                if (found < 0) {
                    continue;
                }
                for (int bx = startX - 1; bx <= startX + span; bx++) {
                    for (int bz = d1 + 1; bz <= d1 + 2; bz++) {
                        g.tagged(bx, y0, bz, g.slab(p.flat(), true), (byte) 3);
                        boolean rail = bz == d1 + 2 || bx == startX - 1 || bx == startX + span;
                        if (rail) {
                            g.set(bx, y0 + 1, bz, V6Bauten.b("iron_bars"));
                        } else {
                            g.clear(bx, y0 + 1, bz);
                        }
                    }
                }
                // The door needs a two-high opening in the back wall.
                g.clear(found, y0 + 2, d1);
                g.door(found, y0 + 1, d1, p.door(), 2, false, false);
                // The prop moves one step right when the door sits at startX, so it does not block
                // the door.
                g.prop(startX + (found == startX ? 1 : 0), y0 + 1, d1 + 1, g.pick(new String[]{"plasticchair", "pottedplant", "zcraft_decorations:folding_chair_1", "plasticchair"}, k, f, 52), 2);
            }
        }

        private void core() {
            int back = id1;
            V6Bauten.b(p.fence());
            // The stair id is derived from the slab id, for example "oak_slab" becomes
            // "oak_stairs".
            String deckStair = p.floorSlab().replace("_slab", "_stairs");
            for (int f = 0; f + 1 < floors; f++) {
                int y0 = f * story;
                if (stairs) {
                    boolean flip = f % 2 == 0;
                    for (int s = 0; s < run; s++) {
                        int x = flip ? ia0 + s : ia1 - s;
                        g.tagged(x, y0 + 1 + s, back, g.stairs(deckStair, flip ? 1 : 3, false), (byte) 3);
                        // Below each step the column is filled with floor, and above it the column
                        // is cleared up to the ceiling y0 + story.
                        for (int y = y0 + 1; y < y0 + 1 + s; y++) {
                            g.set(x, y, back, floorB);
                        }
                        for (int y = y0 + 2 + s; y <= y0 + story; y++) {
                            g.clear(x, y, back);
                        }
                    }
                    int stepX0 = flip ? ia0 : ia1, dirX = flip ? 1 : -1, top = stepX0 + dirX * run;
                    foot(f, y0, stepX0, dirX, deckStair);
                    // Headroom is kept two high at the foot and at the landing above the flight.
                    for (int[] h : new int[][]{{stepX0 + dirX, y0 + 1, back - 1}, {top, y0 + story + 1, back}, {top + dirX, y0 + story + 1, back}, {top, y0 + story + 1, back - 1}}) {
                        keep(h[0], h[1], h[2]);
                        keep(h[0], h[1] + 1, h[2]);
                    }
                } else {
                    int lx = f % 2 == 0 ? ia0 : ia1;
                    for (int[] h : new int[][]{{lx, y0 + 1, back - 1}, {lx, y0 + 1, back - 2}, {lx, y0 + story + 1, back - 1}}) {
                        keep(h[0], h[1], h[2]);
                        keep(h[0], h[1] + 1, h[2]);
                    }
                    for (int y = y0 + 1; y <= y0 + story; y++) {
                        g.tagged(lx, y, back, ladder(), (byte) 2);
                        // A ladder needs a backing block, so a window or empty cell behind it is
                        // replaced with wall.
                        if (g.tagAt(lx, y, back + 1) == 4 || g.get(lx, y, back + 1) == null) {
                            g.tagged(lx, y, back + 1, wall, (byte) 0);
                        }
                    }
                }
            }
            int[] hc = hatch();
            if (hc == null) {
                return;
            }
            int top = (floors - 1) * story;
            for (int y = top + 1; y < top + story; y++) {
                g.tagged(hc[0], y, hc[1], V6Bauten.b("ladder", "facing", g.dir(hc[2])), (byte) 2);
                // The backing cell lies one step opposite the ladder's facing.
                int gx = hc[0] - V6Bauten.DA[hc[2]], gz_ = hc[1] - V6Bauten.DD[hc[2]];
                if (g.tagAt(gx, y, gz_) == 4 || g.get(gx, y, gz_) == null) {
                    g.tagged(gx, y, gz_, wall, (byte) 0);
                }
            }
            g.tagged(hc[0], top + story, hc[1], g.trapdoor(p.trapdoor(), hc[2], false, true), (byte) 2);
        }

        // Setzt den Antritt am Fuss des Treppenlaufs; ist der Platz davor zugestellt,
        // wird der Antritt zur Seite gedreht oder nur der Durchgang freigehalten.
        private void foot(int f, int y0, int x0, int dir, String deckStair) {
            int back = id1;
            int y = y0 + 1, faceA = 2;
            // By default the foot step sits in front of the run at id1 - 1, facing 2, with
            // clearance at id1 - 2. If that is walled, the step turns sideways along dir. If that
            // is blocked too, only the passage is kept.
            int x1 = x0, z1 = id1 - 1, x2 = x0, z2 = id1 - 2;
            boolean w1 = walled(f, x2, z2) || walled(f, x1, z1);
            if (w1) {
                x1 = x0 + dir;
                z1 = id1 - 1;
                faceA = dir > 0 ? 3 : 1;
                x2 = x0 + 2 * dir;
                z2 = id1 - 1;
                boolean w0 = walled(f, x0, id1 - 1);
                if (w0 || walled(f, x1, z1) || walled(f, x2, z2)) {
                    keep(x0, y, id1 - 1);
                    keep(x0, y + 1, id1 - 1);
                    return;
                }
                g.tagged(x0, y, id1 - 1, floorB, (byte) 3);
                keep(x0, y + 1, id1 - 1);
                keep(x0, y + 2, id1 - 1);
            }
            g.tagged(x0, y, back, floorB, (byte) 3);
            g.tagged(x1, y, z1, g.stairs(deckStair, faceA, false), (byte) 3);
            keep(x1, y + 1, z1);
            keep(x1, y + 2, z1);
            keep(x2, y, z2);
            keep(x2, y + 1, z2);
        }

        // Liegt (x, z) ausserhalb des Innenraums oder auf einer Trennwand des Geschosses?
        private boolean walled(int f, int x, int z) {
            int iw = ia1 - ia0 + 1;
            int ihF = id0, ihB = id1 - 1;
            // Row id1 holds the flights, so the usable interior ends at id1 - 1.
            if (x < ia0 || x > ia1 || z < id0 || z > id1 - 1) {
                return true;
            }
            if (shop && f == 0) {
                int partX = ia1 - 3;
                // The shop back room is L-shaped: one wall at partX - 1 toward the back and one
                // across at ihB - 3.
                return iw >= 8 && ihB - ihF >= 5
                        && ((x == partX - 1 && z >= ihB - 2) || (z == ihB - 3 && x >= partX));
            }
            if (remise && f == 0) {
                return false;
            }
            if (office && f == 0) {
                return iw >= 9 && ihB - ihF >= 4 && x == officeA() - 1;
            }
            // Interiors narrower than 8 get no partition or bath walls.
            if (iw < 8) {
                return false;
            }
            if (x == partitionA()) {
                return true;
            }
            int bx = bathA(f);
            return bx > 0 && ((x == bx - 1 && z <= ihF + 3) || (z == ihF + 3 && x >= bx - 1));
        }

        BlockState ladder() {
            return V6Bauten.b("ladder", "facing", g.dir(0));
        }

        private int[] hatch;
        private boolean hatchDone;

        int[] hatch() {
            // The result is cached, including null, so the random draw for roof 2 happens only
            // once.
            if (hatchDone) {
                return hatch;
            }
            hatchDone = true;
            int topF = floors - 2;
            // flip follows the direction of the top flight (floor floors - 2). A single-storey
            // house counts as flipped.
            boolean flip = topF < 0 || topF % 2 == 0;
            int cx = (ia0 + ia1) / 2;
            int cz = Math.min(id1 - 2, (d0 + d1 + 1) / 2);
            int iw = ia1 - ia0 + 1;
            switch (roof) {
                case 0:
                    hatch = (d1 - d0 + 1) / 2 >= 3 ? new int[]{ia0, cz, 1} : null;
                    break;
                case 1:
                    hatch = (a1 - a0 + 1) / 2 >= 3
                            ? new int[]{stairs ? (flip ? cx + 1 : cx - 1) : cx, id1, 0}
                            : null;
                    break;
                case 2:
                    hatch = g.chance(0.60, k, 53)
                            ? new int[]{stairs && !flip ? ia0 + 1 : ia1 - 1, id1, 0}
                            : null;
                    break;
                default:
                    hatch = iw >= 8 && Math.min(a1 - a0 + 1, d1 - d0 + 1) / 2 >= 3
                            ? new int[]{partitionA() - 1, cz, 3}
                            : null;
                    break;
            }
            if (hatch != null && roof == 2 && floors > 1 && !stairs) {
                // Without stairs, the ladder on the top flight sits at ia0 when flip is set, so
                // the hatch moves to the opposite side.
                hatch[0] = flip ? ia1 : ia0;
            }
            return hatch;
        }

        /**
         * MIN_VALUE marks "not computed yet".
         */
        private int am = Integer.MIN_VALUE;

        int partitionA() {
            if (am != Integer.MIN_VALUE) {
                return am;
            }
            int iw = ia1 - ia0 + 1;
            // The centre is ia0 + iw/2, or one less. For ia0 = 1 and iw = 10 that is 6 or 5.
            int center = ia0 + iw / 2 + (g.chance(0.5, k, 80) ? 0 : -1);
            int best = center, bestCost = Integer.MAX_VALUE;
            // Two columns at each side and the door column are never chosen. If no column
            // qualifies, the centre is returned unchanged.
            for (int x = ia0 + 2; x <= ia1 - 2; x++) {
                if (x == doorA) {
                    continue;
                }
                int cost = Math.abs(x - center);
                // The cost penalises the ground flight near ia0 heavily, the return flight near
                // ia1 less, and window columns slightly.
                if (stairs && floors >= 2 && x < ia0 + run) {
                    cost += 8;
                }
                if (stairs && floors >= 3 && x > ia1 - run) {
                    cost += 4;
                }
                if (windowAt(x - a0, w(), pattern())) {
                    cost += 2;
                }
                if (cost < bestCost) {
                    bestCost = cost;
                    best = x;
                }
            }
            am = best;
            return am;
        }

    }
}
