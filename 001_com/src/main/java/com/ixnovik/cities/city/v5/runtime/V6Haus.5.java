package com.ixnovik.cities.city.v5.runtime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntPredicate;

import net.minecraft.world.level.block.state.BlockState;

final class V6Haus {
    private final V6Bauten g;

    final class House {
        final int a0, a1, d0, d1, ia0, ia1, id0, id1;
        final long k; final int story; final boolean stairs; final int run;
        private static boolean hung(String id) {
            return id.contains("curtain") || id.equals("mirror")
                    || id.contains("clock") || id.contains("missingperson");
        }

        private boolean hang(String id, int y, int hx, int hz, List<int[]> wall) {
            boolean curtain = id.contains("curtain");
            if (curtain) return false;
            if (id.equals("mirror")) {
                // A mirror first tries cells whose block at y is a washbasin, and hangs one row
                // above it.
                for (int[] c : wall) {
                    if (!V6Bauten.idOf(g.get(c[0], y, c[1])).contains("washbasin")) continue;
                    if (hangAt(id, c, y + 1, false)) return true;
                }
            }
            for (int n = 0; n < wall.size(); n++) {
                // The start index is rotated by g.rnd so that each wall cell is still tried
                // exactly once. With an empty wall the body never runs, so g.rnd is never given
                // zero.
                int[] c = wall.get((n + g.rnd(wall.size(), k, hx, hz, 105L)) % wall.size());
                if (curtain) {
                    int top = curtainRow(c, y);
                    if (top > 0 && hangAt(id, c, top, true)) return true;
                } else if (hangAt(id, c, y + 1, false)) return true;
            }
            return false;
        }

        private int curtainRow(int[] c, int y) {
            int d = c[2], ox = c[0] - V6Bauten.DA[d], oz = c[1] - V6Bauten.DD[d], side = (d + 1) % 4;
            for (int s : new int[]{1, -1}) {
                int sx = ox + s * V6Bauten.DA[side], sz = oz + s * V6Bauten.DD[side];
                for (int row : new int[]{y + 2, y + 1}) {
                    if (g.tagAt(sx, row, sz) != 4) continue;
                    if (row != y + 2 && g.tagAt(sx, row + 1, sz) == 4) continue;
                    return row;
                }
            }
            // This is returned when neither side cell carries tag 4. Callers accept only a row
            // greater than 0.
            return -1;
        }

        private boolean hangAt(String id, int[] c, int y, boolean curtain) {
            int x = c[0], z = c[1], dir = c[2];
            int ox = x - V6Bauten.DA[dir], oz = z - V6Bauten.DD[dir], fx = x + V6Bauten.DA[dir], fz = z + V6Bauten.DD[dir];
            BlockState back = g.get(ox, y, oz); int backT = g.tagAt(ox, y, oz);
            // The back cell must be a non-air block without tag 1, 2 or 4, and must not be glass
            // or a pane.
            if (back == null || back == V6Bauten.AIR || backT == 4 || backT == 1 || backT == 2
                    || V6Bauten.idOf(back).contains("pane") || V6Bauten.idOf(back).contains("glass")) return false;
            if (!g.free(x, y, z) || g.near(x, y - 1, z) || g.near(x, y, z)) return false;
            if (g.in(fx, fz) && !g.free(fx, y, fz)) return false;
            // Non-curtain items need a free cell below them or a washbasin there. This check is
            // skipped at y = 1.
            if (!curtain && y - 1 > 0 && !g.free(x, y - 1, z)
                    && !V6Bauten.idOf(g.get(x, y - 1, z)).contains("washbasin")) return false;
            return g.prop(x, y, z, id, dir);
        }

        private boolean tall(String id) {
            return id.contains("fridge") || id.contains("bingxiang") || id.contains("wardrobe")
                    || id.contains("yi_gui") || id.contains("lockers") || id.contains("shelf")
                    || id.contains("cabinet_2") || id.contains("vending") || id.contains("huojia")
                    || id.contains("wenjiangui") || id.contains("insulation") || id.contains("safe")
                    || id.contains("baoxianxiang") || id.contains("officedrawers") || id.contains("chao_shi")
                    || id.equals("pottedplant") || id.equals("cabinet") || id.contains("cabinet_3")
                    || highModel(id);
        }

        private boolean highModel(String id) {
            if (id.contains("curtain") || id.contains("mirror") || id.contains("clock")
                    || id.startsWith("minecraft:")) return false;
            String alias = V5Decor.alias(id);
            return alias != null && V6Bauten.box(alias)[4] >= 24;
        }

        private boolean windowBehind(int x, int y, int z, String id, int dir) {
            String alias = V5Decor.alias(id);
            if (alias == null) return nearWindow(x, y, z);
            for (int[] c : g.footprint(alias, Math.floorMod(dir + V5Decor.facingTurn(alias), 4))) {
                if (nearWindow(x + c[0], y, z + c[1])) return true;
            }
            return false;
        }

        private final Set<Long> kept = new HashSet<>();
        // Packs a cell position into a single key (each coordinate offset by 64).
        private long cellKey(int x, int y, int z) {
            // Coordinates are offset by 64 and packed into 20-bit fields, e.g. (0, 0, 0) gives (64
            // << 40) | (64 << 20) | 64. Keys stay distinct only while each coordinate plus 64 is
            // non-negative and below 2^20, since z is OR-ed in as an int without masking.
            return ((long) (x + 64) << 40) | ((long) (y + 64) << 20) | (z + 64);
        }

        private final Set<Long> model = new HashSet<>();

        private boolean put(int x, int y, int z, String id, int dir) {
            if (!g.prop(x, y, z, id, dir)) return false;
            for (int[] c : cellsOf(id, x, z, dir)) model.add(cellKey(c[0], y, c[1]));
            return true;
        }

        private void keep(int x, int y, int z) {
            g.keepFree(x, y, z);
            kept.add(cellKey(x, y, z));
        }

        private final Set<Long> low = new HashSet<>();

        private boolean lowProp(String id) {
            if (id.startsWith("minecraft:")) return false;
            String alias = V5Decor.alias(id);
            if (alias == null) return false;
            double ay = V6Bauten.box(alias)[4];
            return ay > 3.2 && ay <= 8.8;
        }

        // Low props may only form clusters of at most two connected cells.
        private boolean lowOk(String id, int y, List<int[]> cells) {
            if (!lowProp(id)) return true;
            Set<Long> seen = new HashSet<>();
            ArrayDeque<int[]> stack = new ArrayDeque<>();
            for (int[] c : cells) if (seen.add(cellKey(c[0], y, c[1]))) stack.add(c);
            while (!stack.isEmpty()) {
                int[] c = stack.poll();
                for (int d = 0; d < 4; d++) {
                    int nx = c[0] + V6Bauten.DA[d], nz = c[1] + V6Bauten.DD[d];
                    long key = cellKey(nx, y, nz);
                    if (!low.contains(key) || !seen.add(key)) continue;
                    stack.add(new int[]{nx, nz});
                }
            }
            // Every new cell counts even when it touches no other low cell, so a low prop covering
            // three or more cells is always rejected.
            return seen.size() <= 2;
        }

        private void lowAdd(String id, int y, List<int[]> cells) {
            if (!lowProp(id)) return;
            for (int[] c : cells) low.add(cellKey(c[0], y, c[1]));
        }

        private boolean walk(int x, int y, int z) {
            BlockState s = g.get(x, y, z);
            // A null state counts as air. An air cell is still blocked when it is not free and
            // belongs to a model footprint recorded by put.
            if (s == null || s == V6Bauten.AIR) {
                if (!g.free(x, y, z) && model.contains(cellKey(x, y, z))) return false;
            } else if (!V6Bauten.idOf(s).contains("carpet") && g.tagAt(x, y, z) != 1) {
                return false;
            }
            BlockState a = g.get(x, y + 1, z);
            return a == null || a == V6Bauten.AIR || g.tagAt(x, y + 1, z) == 1;
        }

        private List<int[]> cellsOf(String id, int x, int z, int dir) {
            List<int[]> c = new ArrayList<>();
            String alias = id.startsWith("minecraft:") ? null : V5Decor.alias(id);
            // Unknown aliases occupy their anchor cell. Models whose fifth box value is at most 3
            // return an empty list and so block nothing in the reach checks.
            if (alias == null || V6Bauten.box(alias)[4] <= 3) {
                if (alias == null) c.add(new int[]{x, z});
                return c;
            }
            for (int[] f : g.footprint(alias, Math.floorMod(dir + V5Decor.facingTurn(alias), 4))) {
                c.add(new int[]{x + f[0], z + f[1]});
            }
            return c;
        }

        private boolean keepsWay(int y, List<int[]> cells) {
            for (int[] c : cells) if (byDoor(c[0], y, c[1])) return false;
            return reaches(y, cells);
        }

        private boolean byDoor(int x, int y, int z) {
            for (int d = 0; d < 4; d++) {
                if (g.tagAt(x + V6Bauten.DA[d], y, z + V6Bauten.DD[d]) == 1) return true;
            }
            return false;
        }

        private boolean atticKeeps(int y, int[] door, List<int[]> cells) {
            if (cells.isEmpty()) return true;
            boolean[] free = atticReach(y, door, null);
            boolean[] rest = atticReach(y, door, cells);
            int w = a1 - a0 + 1;
            for (int i = 0; i < free.length; i++) {
                if (!free[i] || rest[i]) continue;
                // Index i maps back row-major. With w = 5 and i = 7 this gives x = a0 + 2 and z =
                // d0 + 1. A cell lost from reach is allowed only if the prop itself covers it.
                int x = a0 + i % w, z = d0 + i / w, hit = 0;
                for (int[] c : cells) hit |= (c[0] == x && c[1] == z) ? 1 : 0;
                if (hit == 0) return false;
            }
            return true;
        }

        private boolean[] atticReach(int y, int[] door, List<int[]> cells) {
            int w = a1 - a0 + 1, depth = d1 - d0 + 1;
            boolean[] seen = new boolean[Math.max(0, w * depth)];
            if (w <= 0 || depth <= 0
                    || door[0] < a0 || door[0] > a1 || door[1] < d0 || door[1] > d1) return seen;
            IntPredicate floor = i -> {
                int x = a0 + i % w, z = d0 + i / w;
                if (cells != null) for (int[] c : cells) if (c[0] == x && c[1] == z) return false;
                return walk(x, y, z);
            };
            int start = (door[1] - d0) * w + (door[0] - a0);
            if (!floor.test(start)) return seen;
            ArrayDeque<Integer> q = new ArrayDeque<>();
            seen[start] = true;
            q.add(start);
            while (!q.isEmpty()) {
                int n = q.poll(), x = a0 + n % w, z = d0 + n / w;
                for (int d = 0; d < 4; d++) {
                    int nx = x + V6Bauten.DA[d], nz = z + V6Bauten.DD[d];
                    if (nx < a0 || nx > a1 || nz < d0 || nz > d1) continue;
                    int e = (nz - d0) * w + (nx - a0);
                    if (seen[e] || !floor.test(e)) continue;
                    seen[e] = true;
                    q.add(e);
                }
            }
            return seen;
        }

        private boolean reaches(int y, List<int[]> cells) {
            if (cells.isEmpty()) return true;
            int all = reach(y, null), rest = reach(y, cells), cored = 0;
            for (int[] c : cells) {
                if (c[0] >= ia0 && c[0] <= ia1 && c[1] >= id0
                        && c[1] <= id1 && walk(c[0], y, c[1])) cored++;
            }
            // A placement may remove only its own walkable inner cells from the reachable count.
            // With all = 20 and two cored cells, rest must stay at least 18, or some other cell
            // was cut off.
            if (rest < all - cored) return false;
            List<int[]> from = entrances(y);
            // With two or more entrances, each entrance the cells do not cover must also keep its
            // own reach. This stops a prop from splitting the floor between two doors.
            if (from.size() < 2) return true;
            for (int[] f : from) {
                int hit = 0;
                for (int[] c : cells) hit |= (c[0] == f[0] && c[1] == f[1]) ? 1 : 0;
                if (hit != 0) continue;
                if (reach(y, cells, f) < reach(y, null, f) - cored) return false;
            }
            return true;
        }

        private List<int[]> entrances(int y) {
            List<int[]> out = new ArrayList<>();
            if (y < 0) {
                // For negative y the two entrances are the cells beside the inner corner at (ia1,
                // id1).
                out.add(new int[]{ia1 - 1, id1});
                out.add(new int[]{ia1, id1 - 1});
                return out;
            }
            // Gives the floor index and needs story to be non-zero. For y from 0 to story it is
            // floor 0, because Java division truncates toward zero.
            int fl = (y - 1) / story;
            if (fl == 0) {
                for (int x = ia0; x <= ia1; x++) {
                    // Ground-floor entrances are tag 1 cells in the d0 wall row at y = 1, and each
                    // maps to the inner row id0.
                    if (g.tagAt(x, 1, d0) == 1) out.add(new int[]{x, id0});
                }
                if (g.tagAt(ia1, 1, d1) == 1) out.add(new int[]{ia1, id1});
                return out;
            }
            // Upper floors alternate sides. Floors 1, 3, … start at ia0 and step +1, and floors 2,
            // 4, … start at ia1 and step -1. With story = 4 and run = 3, y = 5 gives x = ia0 + 2
            // and y = 9 gives x = ia1 - 2.
            boolean low = (fl - 1) % 2 == 0;
            int x0 = low ? ia0 : ia1, step = low ? 1 : -1;
            out.add(new int[]{stairs ? x0 + step * (run - 1) : x0, id1});
            if (!stairs) out.add(new int[]{x0, id1 - 1});
            return out;
        }

        private int reach(int y, List<int[]> cells) { return reach(y, cells, null); }

        // Counts the walkable inner cells reachable from the entrances (or from the given cell).
        private int reach(int y, List<int[]> cells, int[] from) {
            int w = ia1 - ia0 + 1, depth = id1 - id0 + 1;
            if (w <= 0 || depth <= 0) return 0;
            boolean[] free = new boolean[w * depth], seen = new boolean[w * depth];
            for (int z = id0; z <= id1; z++) {
                for (int x = ia0; x <= ia1; x++) {
                    int hit = 0;
                    if (cells != null) for (int[] c : cells) hit |= (c[0] == x && c[1] == z) ? 1 : 0;
                    free[(z - id0) * w + (x - ia0)] = hit == 0 && walk(x, y, z);
                }
            }
            ArrayDeque<Integer> q = new ArrayDeque<>();
            for (int[] d : (from != null ? List.of(from) : entrances(y))) {
                if (d[0] < ia0 || d[0] > ia1 || d[1] < id0 || d[1] > id1) continue;
                int i = (d[1] - id0) * w + (d[0] - ia0);
                if (!free[i] || seen[i]) continue;
                seen[i] = true;
                q.add(i);
            }
            int count = 0;
            while (!q.isEmpty()) {
                int n = q.poll();
                count++;
                int x = ia0 + n % w, z = id0 + n / w;
                for (int d = 0; d < 4; d++) {
                    int nx = x + V6Bauten.DA[d], nz = z + V6Bauten.DD[d];
                    if (nx < ia0 || nx > ia1 || nz < id0 || nz > id1) continue;
                    int e = (nz - id0) * w + (nx - ia0);
                    if (!free[e] || seen[e]) continue;
                    seen[e] = true;
                    q.add(e);
                }
            }
            return count;
        }

        private boolean isolates(int x, int y, int z) {
            for (int d = 0; d < 4; d++) {
                int nx = x + V6Bauten.DA[d], nz = z + V6Bauten.DD[d];
                if (!g.free(nx, y, nz) || !g.free(nx, y + 1, nz)) continue;
                boolean blocked = false;
                for (int d2 = 0; d2 < 4 && !blocked; d2++) {
                    int mx = nx + V6Bauten.DA[d2], mz = nz + V6Bauten.DD[d2];
                    if (mx == x && mz == z) continue;
                    int t = g.tagAt(mx, y, mz);
                    blocked = (g.free(mx, y, mz) && g.free(mx, y + 1, mz))
                            || t == 1 || t == 2 || t == 3;
                }
                // The result is true when some open neighbour (free two high) would have no way
                // out except through (x, z). A way out is another open cell or a tag 1, 2 or 3
                // cell.
                if (!blocked) return true;
            }
            return false;
        }

        private boolean nearWindow(int x, int y, int z) {
            for (int d = 0; d < 4; d++) {
                int nx = x + V6Bauten.DA[d], nz = z + V6Bauten.DD[d];
                if (g.tagAt(nx, y + 1, nz) == 4 || g.tagAt(nx, y + 2, nz) == 4) return true;
            }
            return false;
        }

        private List<int[]> propFront(int x, int y, int z, String id, int dir) {
            List<int[]> block = new ArrayList<>();
            String alias = V5Decor.alias(id);
            if (alias == null) return null;
            if (!V6Bauten.fronted(id, alias) || V6Bauten.carHalf(alias) != 0)
                return put(x, y, z, id, dir) ? block : null;
            List<int[]> feet = g.footprint(alias, Math.floorMod(dir + V5Decor.facingTurn(alias), 4));
            // All front cells are checked before anything is placed, so a blocked front leaves the
            // world unchanged. Cells outside the grid and cells inside the prop's own footprint
            // are skipped.
            for (int[] f : feet) {
                int fx = x + f[0] + V6Bauten.DA[dir], fz = z + f[1] + V6Bauten.DD[dir];
                boolean own = false;
                for (int[] o : feet) own |= x + o[0] == fx && z + o[1] == fz;
                if (own) continue;
                if (!g.in(fx, fz)) continue;
                if (!g.free(fx, y, fz) || !g.free(fx, y + 1, fz)
                        || g.tagAt(fx, y, fz) == 3) return null;
                block.add(new int[]{fx, fz});
            }
            if (!put(x, y, z, id, dir)) return null;
            // Front cells are kept free only after put succeeds. A failed put must not reserve
            // cells for a prop that is not there.
            for (int[] c : block) keep(c[0], y, c[1]);
            int gx = x + V6Bauten.DA[dir], gz = z + V6Bauten.DD[dir], own = 0;
            for (int[] o : feet) own |= x + o[0] == gx && z + o[1] == gz ? 1 : 0;
            // The cell right in front of the anchor is recorded in kept without calling keepFree.
            if (own == 0) kept.add(cellKey(gx, y, gz));
            return block;
        }

        private void stackShelf(String id, int x, int y, int z, int[] door, int hx, int hz) {
            int d = door[2], ox = x - V6Bauten.DA[d], oz = z - V6Bauten.DD[d], fx = x + V6Bauten.DA[d], fz = z + V6Bauten.DD[d];
            BlockState back = g.get(ox, y + 1, oz);
            // A shelf is stacked only against a back block with tag 0 at y + 1, with two free
            // cells above and a free front cell. It is then placed with 70% chance, and half of
            // those use the same id.
            if (back == null || back == V6Bauten.AIR || g.tagAt(ox, y + 1, oz) != 0) return;
            if (nearWindow(x, y, z) || !g.free(x, y + 1, z) || !g.free(x, y + 2, z)
                    || g.near(x, y + 1, z)) return;
            if (g.in(fx, fz) && !g.free(fx, y + 1, fz)) return;
            if (!g.chance(0.70, k, hx, hz, x, z, 106L)) return;
            String set = g.chance(0.5, k, hx, hz, 107L) ? id
                    : g.pick(new String[]{"goodsshelves", "goodsshelves_2", "goodsshelves_3",
                                          "goodsshelves_4", "goodsshelves_5", "goodsshelves_6"}, k, hx, hz, 108L);
            g.prop(x, y + 1, z, set, d);
        }

        private boolean desk(String id) {
            return id.startsWith("desk") || id.contains("dian_nao_zhuo");
        }

        // Places an office chair on the first cell straight in front of the desk, if that cell is usable.
        private void chair(int dx, int y, int dz, int dir, List<int[]> cells, int x0, int z0, int x1, int z1) {
            for (int[] c : cells) {
                int x = c[0], z = c[1], rx = x - dx, rz = z - dz;
                // This selects cells on the ray in front of the desk: (rx, rz) parallel to (DA,
                // DD) with a positive dot product. "First" means first in list order. If that cell
                // is out of bounds or occupied, no other cell is tried.
                if (rx * V6Bauten.DD[dir] != rz * V6Bauten.DA[dir] || rx * V6Bauten.DA[dir] + rz * V6Bauten.DD[dir] <= 0) continue;
                if (x < x0 || x > x1 || z < z0 || z > z1) return;
                // The cell and the one above must be unset (null), not merely air.
                if (g.get(x, y, z) != null || g.get(x, y + 1, z) != null
                        || g.near(x, y, z)) return;
                String alias = V5Decor.alias("office_chair");
                if (alias == null) return;
                BlockState s = V5Decor.b(alias, "facing",
                        g.dir(Math.floorMod((dir + 2) % 4 + V5Decor.facingTurn(alias), 4)));
                if (s == null) return;
                g.set(x, y, z, s);
                g.reserve(x, y + 1, z);
                return;
            }
        }
    }
}
