package com.ixnovik.cities.city.v5.runtime;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.state.BlockState;

final class V6Haus {
    private final V6Bauten g;
    private final Style st;
    private final int A;
    private final int D;

    enum Style {ALTBAU, STADT, WOHN, SIEDLUNG}

    final class House {
        final int a0;
        final int a1;
        final int d0;
        final int d1;
        final int ia0;
        final int ia1;
        final int id0;
        final int id1;
        final boolean row;
        final boolean remise;
        final long k;
        final V6Bauten.Pal p;
        final int floors;
        final int roof;
        final boolean shop;
        final boolean office;
        final int cond;
        final boolean stairs;
        final int run;
        int doorA;
        final BlockState wall;
        final BlockState wall2;
        final BlockState trim;
        private int[] hatch;

        // Position along the a axis for the bathroom partition, or -1 if the floor has none.
        int bathA(int floor) {
            int width = ia1 - ia0 + 1;
            int depthStart = this.id0;
            int depthEnd = id1 - 1;
            // Only floor 1, or the ground floor of a single-storey house, gets a bathroom. &&
            // binds tighter than ||, so the floor test is one clause, and width or depth alone can
            // still rule out any floor.
            if (floor != 1 && floors != 1 || width < 8 || depthEnd - depthStart < 4) {
                return -1;
            }
            if (floor == 0 && (shop || office || remise)) {
                return -1;
            }
            int partition = partitionA();
            if (ia1 - partition < 4) {
                return -1;
            }
            int fallback = -1;
            for (int candidate : new int[]{ia1 - 2, ia1 - 3}) {
                // gap counts the free columns between the partition and the bathroom wall; 0 or 2
                // and more pass, exactly 1 fails. Example: ia1 = 12 and partition = 7 give
                // candidate 10 a gap of 1 (rejected) and candidate 9 a gap of 0 (taken).
                int gap = candidate - 1 - (partition + 1);
                if (gap >= 0 && gap != 1 && (floor != 0 || doorA < candidate - 1)) {
                    // prefer a spot whose wall has no window
                    if (!windowAt(candidate - 1 - a0, w(), pattern())) {
                        return candidate;
                    }
                    // The first fitting candidate is kept, so a wall with a window still beats
                    // having no bathroom.
                    if (fallback < 0) {
                        fallback = candidate;
                    }
                }
            }
            return fallback;
        }

        // Columns occupied by the stairwell on the given floor; the direction alternates per floor.
        int[] wellColumns(int floor) {
            if (stairs && floor >= 1 && floor < floors) {
                // Floor 1 runs from ia0 toward ia1, floor 2 back from ia1, and so on. Example with
                // run = 5: floor 1 gets ia0..ia0+3, floor 2 gets ia1..ia1-3.
                boolean fromStart = (floor - 1) % 2 == 0;
                int start = fromStart ? ia0 : ia1;
                int step = fromStart ? 1 : -1;
                // run must be at least 1 whenever stairs is set, or the array size is negative.
                int[] columns = new int[run - 1];
                for (int i = 0; i < run - 1; i++) {
                    columns[i] = start + step * i;
                }
                return columns;
            }
            // null on the ground floor, on the top floor and in houses without stairs.
            return null;
        }

        private void roof() {
            int yWall = yTop();
            if (roof == 2) {
                flatRoof(yWall);
                return;
            }
            if (roof == 3) {
                hippedRoof(yWall);
                return;
            }
            boolean alongZ = roof == 0;
            int len = alongZ ? d1 - d0 + 1 : a1 - a0 + 1;
            int rise = len / 2;
            // An odd span leaves a centre row that neither slope covers, so it gets an extra ridge
            // layer. Example: span 9 gives rise 4 and five layers with the ridge on d0 + 4; span 8
            // gives four layers whose stairs meet between d0 + 3 and d0 + 4.
            boolean oGiebel = len % 2 == 1;
            // The one-block overhang past the gables is used only when a0 - 1 and a1 + 1 both stay
            // inside 0..A-1 and the house is not in a row.
            boolean ueberstand = alongZ && a0 >= 1 && a1 <= A - 2 && !row;
            int ex0 = ueberstand ? a0 - 1 : a0;
            int ex1 = ueberstand ? a1 + 1 : a1;
            for (int i = 0; i < rise + (oGiebel ? 1 : 0); i++) {
                int y = yWall + 1 + i;
                boolean ridgeLayer = oGiebel && i == rise;
                if (alongZ) {
                    for (int x = ex0; x <= ex1; x++) {
                        if (ridgeLayer) {
                            // The full block fills the slot under the ridge slab between the two
                            // stairs of the layer below.
                            g.set(x, y - 1, d0 + i, V6Bauten.b(p.roofFull()));
                            g.set(x, y, d0 + i, g.slab(p.roofSlab(), false));
                        } else {
                            g.set(x, y, d0 + i, g.stairs(p.roofStair(), 2, false));
                            g.set(x, y, d1 - i, g.stairs(p.roofStair(), 0, false));
                        }
                    }
                    for (int z = d0 + i + 1; z <= d1 - i - 1; z++) {
                        g.set(a0, y, z, gable(i, 'd'));
                        g.set(a1, y, z, gable(i, 'd'));
                    }
                } else {
                    for (int z = d0; z <= d1; z++) {
                        if (ridgeLayer) {
                            g.set(a0 + i, y - 1, z, V6Bauten.b(p.roofFull()));
                            g.set(a0 + i, y, z, g.slab(p.roofSlab(), false));
                        } else {
                            g.set(a0 + i, y, z, g.stairs(p.roofStair(), 1, false));
                            g.set(a1 - i, y, z, g.stairs(p.roofStair(), 3, false));
                        }
                    }
                    for (int x = a0 + i + 1; x <= a1 - i - 1; x++) {
                        g.set(x, y, d0, gable(i, 'a'));
                        g.set(x, y, d1, gable(i, 'a'));
                    }
                }
            }
            if (alongZ) {
                // Eave stairs one row outside the walls go only where that row lies inside 0..D-1.
                if (d0 >= 1) {
                    for (int x = ex0; x <= ex1; x++) g.set(x, yWall, d0 - 1, g.stairs(p.roofStair(), 2, false));
                }
                if (d1 + 1 < D) {
                    for (int x = ex0; x <= ex1; x++) g.set(x, yWall, d1 + 1, g.stairs(p.roofStair(), 0, false));
                }
            } else {
                if (rise >= 3) g.tagged((a0 + a1) / 2, yWall + 2, d0, V6Bauten.b(p.pane()), (byte) 4);
                if (rise >= 3) g.tagged((a0 + a1) / 2, yWall + 2, d1, V6Bauten.b(p.pane()), (byte) 4);
            }
            // chimney has to run before roofHole, which reads chimA and chimD to keep the hole off
            // the stack.
            chimney(yWall, rise, alongZ);
            if (cond == 3) roofHole(yWall, rise);
            attic(yWall, alongZ, rise);
        }

        private BlockState gable(int layer, char offFacing) {
            if (p.timber()) {
                return layer % 2 == 0 ? wall : g.log(p.wall2(), offFacing);
            }
            return wall;
        }

        private void chimney(int yWall, int rise, boolean alongZ) {
            if (!g.chance(0.7, k, 60L)) return;
            int cx = alongZ ? (g.chance(0.5, k, 61L) ? a0 + 1 : a1 - 1) : (a0 + a1) / 2 + (g.chance(0.5, k, 62L) ? 2 : -2);
            int cz = alongZ ? (d0 + d1) / 2 + 1 : d1 - 2;
            int[] hp = hatch();
            // keep the chimney off the attic hatch
            if (hp != null && Math.abs(cx - hp[0]) <= 1 && Math.abs(cz - hp[1]) <= 1) {
                if (alongZ) cx = cx == a0 + 1 ? a1 - 1 : a0 + 1;
                else cz = d0 + 2;
            }
            // Adding two to rise puts the top of the stack above the ridge.
            int top = yWall + rise + 2;
            BlockState cb = V6Bauten.b(g.chance(0.5, k, 63L) ? "bricks" : "stone_bricks");
            for (int y = yWall + 1; y <= top; y++) {
                g.set(cx, y, cz, cb);
            }
            g.set(cx, top + 1, cz, V6Bauten.b("campfire", "lit", "false", "signal_fire", "false"));
            chimA = cx;
            chimD = cz;
        }

        /**
         * -1000 stands for no chimney; it is far enough away that every distance test in roofHole
         * passes.
         */
        private int chimA = -1000;
        private int chimD = -1000;

        private void roofHole(int yWall, int rise) {
            int hx = 0;
            int hz = 0;
            // Up to six draws look for a centre at least 3 away from the chimney on either axis;
            // if all fail, the last draw is kept.
            for (int t = 0; t < 6; t++) {
                hx = a0 + 2 + g.rnd(Math.max(1, w() - 4), k, 64L, t);
                hz = d0 + 2 + g.rnd(Math.max(1, d1 - d0 - 3), k, 65L, t);
                if (Math.abs(hx - chimA) >= 3 || Math.abs(hz - chimD) >= 3) break;
            }
            int[] hp = hatch();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    int x = hx + dx;
                    int z = hz + dz;
                    if (Math.abs(x - chimA) <= 1 && Math.abs(z - chimD) <= 1) continue;
                    // Cells within Manhattan distance 2 of the hatch stay intact.
                    if (hp != null && Math.abs(x - hp[0]) + Math.abs(z - hp[1]) <= 2) continue;
                    // Diagonal cells drop out at random, which rounds off the hole.
                    if (dx != 0 && dz != 0 && g.chance(0.5, k, x, z, 66L)) continue;
                    for (int y = yWall + 1; y < yWall + rise + 2; y++) {
                        g.clear(x, y, z);
                    }
                    if (hp == null || atticKeeps(yWall + 1, hp, List.of(new int[]{x, z}))) {
                        g.set(x, yWall + 1, z, g.chance(0.5, k, x, z, 67L)
                                ? g.stairs(p.roofStair(), g.rnd(4, k, x, z, 68L), false) : g.slab(p.roofSlab(), false));
                    }
                }
            }
        }

        private void hippedRoof(int yWall) {
            int xa = a0;
            int xb = a1;
            int za = d0;
            int zb = d1;
            for (int i = 0; ; i++) {
                int y = yWall + 1 + i;
                int ax = xa + i;
                int bx = xb - i;
                int az = za + i;
                int bz = zb - i;
                // Each layer steps in by one on all four sides; once one axis closes, the
                // remaining strip or cell is capped with slabs. Example: 7 by 9 gives three stair
                // rings and a slab ridge from d0 + 3 to d1 - 3.
                if (ax > bx || az > bz) break;
                if (ax == bx || az == bz) {
                    for (int x = ax; x <= bx; x++) {
                        for (int z = az; z <= bz; z++) {
                            g.set(x, y, z, g.slab(p.roofSlab(), false));
                        }
                    }
                    break;
                }
                for (int x = ax; x <= bx; x++) {
                    g.set(x, y, az, g.stairs(p.roofStair(), 2, false));
                    g.set(x, y, bz, g.stairs(p.roofStair(), 0, false));
                }
                for (int z = az + 1; z < bz; z++) {
                    g.set(ax, y, z, g.stairs(p.roofStair(), 1, false));
                    g.set(bx, y, z, g.stairs(p.roofStair(), 3, false));
                }
            }
            if (d0 >= 1) for (int x = a0; x <= a1; x++) g.set(x, yWall, d0 - 1, g.stairs(p.roofStair(), 2, false));
            if (d1 + 1 < D) for (int x = a0; x <= a1; x++) g.set(x, yWall, d1 + 1, g.stairs(p.roofStair(), 0, false));
            // Same measure as rise on a gable roof, taken from the shorter side.
            int rise = Math.min(w(), d1 - d0 + 1) / 2;
            chimney(yWall, rise, true);
            attic(yWall, true, rise);
        }

        private void flatRoof(int yWall) {
            int[] hp = hatch();
            for (int z = d0; z <= d1; z++) {
                for (int x = a0; x <= a1; x++) {
                    // The outer ring becomes a two-high parapet, and the hatch cell stays open.
                    boolean ring = x == a0 || x == a1 || z == d0 || z == d1;
                    if (ring) {
                        g.set(x, yWall + 1, z, st == Style.STADT && z == d0 ? trim : wall);
                        g.set(x, yWall + 2, z, st == Style.STADT && z == d0 ? trim : wall);
                    } else if (hp == null || x != hp[0] || z != hp[1]) {
                        g.set(x, yWall + 1, z, g.slab(p.flat(), false));
                    }
                }
            }
            int applyX = ia0 + 1 + g.rnd(Math.max(1, w() - 5), k, 51L);
            int applyZ = id0 + 1 + g.rnd(Math.max(1, d1 - d0 - 5), k, 52L);
            if (g.chance(0.6, k, 53L)) {
                roofProp(yWall, applyX, applyZ, "zcraft_decorations:aircondishen", g.rnd(4, k, 54L));
            }
            if (g.chance(0.4, k, 55L)) {
                roofProp(yWall, Math.min(ia1 - 1, applyX + 2), Math.max(id0 + 1, applyZ - 2), "zcraft_decorations:satellitereceiver", 0);
            }
            if (g.chance(0.35, k, 56L)) {
                roofProp(yWall, Math.max(ia0 + 1, applyX - 2), Math.min(id1 - 1, applyZ + 1), "zcraft_decorations:shui_xiang_1", g.rnd(4, k, 57L));
            }
            // The stack needs a free cell above and something below. It runs after the props, so
            // it cannot overwrite one.
            if (g.chance(0.5, k, 58L) && g.free(ia1 - 1, yWall + 2, id0 + 1) && g.get(ia1 - 1, yWall + 1, id0 + 1) != null) {
                for (int y = yWall + 1; y <= yWall + 3; y++) g.set(ia1 - 1, y, id0 + 1, V6Bauten.b("bricks"));
            }
            if (g.chance(0.15, k, 59L)) {
                roofProp(yWall, ia0 + 1, id0 + 1, "zcraft_decorations:sleepingbag", 1);
                roofProp(yWall, ia0 + 3, id0 + 1, "zcraft_decorations:foodandwater", 0);
                roofProp(yWall, ia0 + 1, id0 + 3, "zcraft_decorations:fierbarrol_1", 0);
            }
        }

        private boolean roofProp(int yWall, int x, int z, String modelId, int dial) {
            String alias = V5Decor.alias(modelId);
            if (alias == null) return false;
            // floorMod keeps the rotation within 0..3 even when the sum is negative.
            List<int[]> cells = g.footprint(alias, Math.floorMod(dial + V5Decor.facingTurn(alias), 4));
            // every cell must sit on a roof slab inside the parapet
            for (int[] c : cells) {
                int cx = x + c[0];
                int cz = z + c[1];
                // Every cell must lie strictly inside ia0..ia1 and id0..id1 and rest on a slab.
                if (cx < ia0 + 1 || cx > ia1 - 1 || cz < id0 + 1 || cz > id1 - 1) return false;
                BlockState below = g.get(cx, yWall + 1, cz);
                if (below != null && V6Bauten.idOf(below).endsWith("_slab")) continue;
                return false;
            }
            // no modded block may touch the prop's footprint
            for (int[] c : cells) {
                for (int dir = 0; dir < 4; dir++) {
                    int nx = x + c[0] + V6Bauten.DA[dir];
                    int nz = z + c[1] + V6Bauten.DD[dir];
                    boolean own = false;
                    for (int[] o : cells) if (x + o[0] == nx && z + o[1] == nz) {
                        own = true;
                        break;
                    }
                    BlockState n = own ? null : g.get(nx, yWall + 2, nz);
                    if (n != null && n != V6Bauten.AIR && !V6Bauten.idOf(n).startsWith("minecraft:")) return false;
                }
            }
            if (!g.prop(x, yWall + 2, z, modelId, dial)) return false;
            for (int[] c : cells) {
                g.set(x + c[0], yWall + 1, z + c[1], g.slab(p.flat(), true));
            }
            return true;
        }

        private void attic(int yWall, boolean alongZ, int rise) {
            // Below rise 3 there is no room for an attic; without a hatch it cannot be reached.
            if (rise < 3) return;
            int[] hp = hatch();
            if (hp == null) return;
            int y = yWall + 1;
            boolean walm = roof == 3;
            // Under a gable the attic spans the full inner width along the ridge and stops two
            // short of each eave; under a hipped roof it stops two short on every side.
            int ox0 = alongZ && !walm ? ia0 : a0 + 2;
            int ox1 = alongZ && !walm ? ia1 : a1 - 2;
            int oz0 = !alongZ && !walm ? id0 : d0 + 2;
            int oz1 = !alongZ && !walm ? id1 : d1 - 2;
            if (ox1 < ox0 || oz1 < oz0) return;
            // Everything placed until g.room(null) runs with this room set; the cobwebs come after
            // it.
            g.room(ox0, oz0, ox1, oz1);
            String[] junk = {"carton", "zcraft_decorations:cardbox_1", "luggage", "redluggage", "plasticbox",
                    "zcraft_decorations:oldwardrobe_1", "woodencrate", "zcraft_decorations:broken_chair_1",
                    "knapsack", "bookpile", "zcraft_decorations:xing_li_xiang_1", "doomsday_decoration:carton_2"};
            List<int[]> ringCells = new ArrayList<>();
            for (int x = ox0; x <= ox1; x++) {
                for (int z = oz0; z <= oz1; z++) {
                    if (x == ox0 || x == ox1 || z == oz0 || z == oz1) {
                        // Ring cells within Manhattan distance 2 of the hatch stay free.
                        if (Math.abs(x - hp[0]) + Math.abs(z - hp[1]) <= 2) continue;
                        ringCells.add(new int[]{x, z});
                    }
                }
            }
            if (ox1 - ox0 >= 2 && oz1 - oz0 >= 2 && !ringCells.isEmpty()) {
                int placed = 0;
                // At most 30 draws and 5 props; a rejected draw still uses up a try.
                for (int t = 0; t < 30 && placed < 5; t++) {
                    int[] c = ringCells.get(g.rnd(ringCells.size(), k, t, 70L));
                    if (!g.free(c[0], y, c[1]) || g.near(c[0], y, c[1]) || isolates(c[0], y, c[1])) continue;
                    String model = junk[g.rnd(junk.length, k, t, 72L)];
                    // The dial follows the wall the cell lies on: 1 on ox0, 3 on ox1, 2 on oz0 and
                    // 0 otherwise.
                    int dial = c[0] == ox0 ? 1 : c[0] == ox1 ? 3 : c[1] == oz0 ? 2 : 0;
                    String alias2 = V5Decor.alias(model);
                    if (alias2 == null) continue;
                    // props must stay against the walls, never reach into the open middle
                    boolean inside = false;
                    for (int[] fp : g.footprint(alias2, Math.floorMod(dial + V5Decor.facingTurn(alias2), 4))) {
                        int fx = c[0] + fp[0];
                        int fz = c[1] + fp[1];
                        inside |= fx > ox0 && fx < ox1 && fz > oz0 && fz < oz1;
                    }
                    if (inside) continue;
                    List<int[]> cells = cellsOf(model, c[0], c[1], dial);
                    if (!lowOk(model, y, cells) || !atticKeeps(y, hp, cells)) continue;
                    if (g.prop(c[0], y, c[1], model, dial)) {
                        lowAdd(model, y, cells);
                        placed++;
                    }
                }
                if (g.chance(0.25, k, 74L)) {
                    // The corner decides the model: ox0 takes the sleeping bag, oz1 the food and
                    // the remaining corner the bag.
                    for (int[] spot : new int[][]{{ox0, oz0}, {ox1, oz1}, {ox1, oz0}}) {
                        if (Math.abs(spot[0] - hp[0]) + Math.abs(spot[1] - hp[1]) <= 2 || isolates(spot[0], y, spot[1])) continue;
                        String m = spot[0] == ox0 ? "zcraft_decorations:sleepingbag" : spot[1] == oz1 ? "zcraft_decorations:foodandwater" : "zcraft_decorations:sfz_heisebeibao";
                        int d = spot[0] == ox0 ? (alongZ ? 1 : 2) : 0;
                        if (!atticKeeps(y, hp, cellsOf(m, spot[0], spot[1], d))) continue;
                        g.prop(spot[0], y, spot[1], m, d);
                    }
                    if (g.free(ox1 - 1, y, oz1) && Math.abs(ox1 - 1 - hp[0]) + Math.abs(oz1 - hp[1]) > 2
                            && atticKeeps(y, hp, List.of(new int[]{ox1 - 1, oz1}))) {
                        g.set(ox1 - 1, y, oz1, V6Bauten.b("candle", "candles", "2", "lit", "false"));
                    }
                }
            }
            g.room(null);
            for (int t = 0; t < 4 && !ringCells.isEmpty(); t++) {
                int[] c = ringCells.get(g.rnd(ringCells.size(), k, t, 75L));
                // Cobwebs go only where there is a block directly above or beside the cell one
                // layer up.
                boolean nearRafter = g.get(c[0], y + 2, c[1]) != null;
                for (int dir = 0; dir < 4; dir++) nearRafter |= g.get(c[0] + V6Bauten.DA[dir], y + 1, c[1] + V6Bauten.DD[dir]) != null;
                if (nearRafter && g.free(c[0], y + 1, c[1])) g.set(c[0], y + 1, c[1], V6Bauten.b("cobweb"));
            }
        }
    }
}
