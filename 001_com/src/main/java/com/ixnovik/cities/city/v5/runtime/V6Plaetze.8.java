package com.ixnovik.cities.city.v5.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.level.block.state.BlockState;

final class V6Plaetze {

    /**
     * Direction index i pairs F[i] with the step (DX[i], DZ[i]), so north is -z and east is +x;
     * the turn helpers rely on this clockwise order.
     */
    private static final String[] F = {"north", "east", "south", "west"};
    private static final int[] DX = {0, 1, 0, -1}, DZ = {-1, 0, 1, 0};

    /** Litter model pools. */
    private static final String[] BAGS = {"trashbag", "trashbag_2", "trashbag_3", "zcraft_decorations:sfz_lajidai"};

    private static final String[] PAPER = {"wastepaper_1", "wastepaper_2", "newspaper", "newspaper_2",
            "zcraft_decorations:sfz_sanluodebaozhi", "zcraft_decorations:sfz_laji_3",
            "zcraft_decorations:sfz_laji_4", "zcraft_decorations:sfz_laji_5", "zcraft_decorations:sfz_laji"};

    private static final String[] CANS = {"ziptopcan", "bottle", "cup", "zcraft_decorations:sfz_shuipinglaji"};

    private static final String[] CARDBOARD = {"zcraft_decorations:sfz_laji_6",
            "zcraft_decorations:sfz_laji_7", "zcraft_decorations:sfz_laji_8",
            "zcraft_decorations:sfz_zhixiang"};

    /** Models whose block goes one level above their base level. */
    private static final Set<String> SUNK = Set.of("doomsday_decoration:vendingmachine",
            "doomsday_decoration:vendingmachine_2", "doomsday_decoration:vendingmachine_3",
            "doomsday_decoration:vendingmachine_4", "doomsday_decoration:sculpture");

    private final V5Decor d;
    private final int w;
    /** Per-category positions of placed models, for the spacing rule. */
    private final Map<String, List<int[]>> placed = new HashMap<>();
    /** Models that are placed without a facing property. */
    private static final Set<String> NO_FACING = Set.of("doomsday_decoration:table", "doomsday_decoration:trafficcone");

    private void litter(Sq sq) {
        List<int[]> nodes = new ArrayList<>(sq.bins);

        // Add litter spots in corners near the square's edge, at least 8 blocks from the existing ones.
        int want = Math.max(1, Math.min(4, sq.cells / 400));
        // The stride 7919 is prime, so the walk visits every cell once unless n is a multiple of
        // it. The start s must be non-negative, or idx goes negative.
        for (int k = 0, n = sq.W * sq.H, tries = Math.max(1, n),
                s = pick(sq, 1600, tries), got = 0; k < n && got < want; k++) {
            int idx = (s + k * 7919) % n;
            // Only usable, unkept cells at most two cells from the square's edge can host a spot.
            if (!sq.area[idx] || sq.keep[idx] || sq.dEdge[idx] > 2) {
                continue;
            }
            int cx = sq.x0 + idx % sq.W, cz = sq.z0 + idx / sq.W;
            int border = 0;
            for (int dir = 0; dir < 4; dir++) {
                // This probes two blocks out in each direction; two or more probes outside the
                // square mark a corner or a narrow rim.
                if (!sq.area(cx + DX[dir] * 2, cz + DZ[dir] * 2)) {
                    border++;
                }
            }
            if (border < 2) {
                continue;
            }

            boolean near = false;
            for (int[] nd : nodes) {
                // Spots closer than 8 blocks to any existing bin or earlier spot are skipped.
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
            // Each spot's hash depends on its position in nodes, and bins come first, so the order
            // of the list shapes the result.
            long ch = d.hash(sq.h, spot++, 9920);
            int scatter = 3 + d.pick(ch, 4);
            for (int t = 0; t < scatter; t++) {
                long th = d.hash(ch, t, 1);
                // The x and z offsets use different bits of th and each span -2..2.
                int x = nd[0] + d.pick(th, 5) - 2, z = nd[1] + d.pick(th >>> 4, 5) - 2;
                if (!sq.free(x, z)) {
                    continue;
                }
                // The roll buckets out of 20 are: 0-4 bags, 5-10 paper, 11-14 cans, 15-17
                // cardboard, 18 leaf litter and 19 a pool.
                int roll = d.pick(th >>> 8, 20);
                String[] pool = roll < 5 ? BAGS : roll < 11 ? PAPER
                        : roll < 15 ? CANS : roll < 18 ? CARDBOARD : null;
                // A loose Put ignores the one-cell gap to other placements and never marks cells
                // occupied.
                Put put = new Put(sq, x, z, 0, true);
                if (pool != null) {
                    int offset = d.pick(th >>> 12, pool.length);
                    // Candidates are tried from a random offset, wrapping round, until one fits;
                    // all of them share one facing.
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
                    // A pool cell is marked kept on commit, so later passes leave it alone.
                    put.clear(0, 0);
                }
                // When nothing was claimed, as in a dry climate with roll 18 or 19, commit returns
                // false and changes nothing.
                put.commit();
            }
        }
    }

    /** Weathering pass over untouched square ground: worn stone patches and, near the rims, grass and moss. */
    private void wear(Sq sq) {
        for (int i = 0; i < sq.W * sq.H; i++) {
            if (!sq.area[i]) {
                continue;
            }
            int cx = sq.x0 + i % sq.W, cz = sq.z0 + i / sq.W;
            // This uses the same world key as Put.key.
            int k = cx + cz * w;
            // Cells whose ground was already set by an earlier placement are not weathered.
            if (d.ground.containsKey(k)) {
                continue;
            }
            long h = d.hash(cx, cz, 9930);
            // Each of the four outcomes below has a 1 in 90 chance per cell; the other rolls leave
            // the cell as it is.
            int roll = d.pick(h, 90);
            boolean rims = sq.dEdge[i] <= 2 && !sq.path[i];
            // a worn stone patch, anywhere on the paved ground
            if (roll == 0) {
                setGround(cx, cz, V5Decor.mc(dry() ? "sand" : "mossy_stone_bricks"));
            } else if (roll == 1 && rims && d.open(cx, cz) && !dry()) {
                // grass and moss on the square's rims, off the paths
                setGround(cx, cz, V5Decor.mc("coarse_dirt"));
                // This replaces any column already stored for the cell.
                d.columns.put(k, List.of(V5Decor.mc(
                        cold() ? "fern" : d.pick(h >>> 8, 2) == 0 ? "short_grass" : "fern")));
            } else if (roll == 2 && rims && d.open(cx, cz) && !dry() && !cold()) {
                d.columns.put(k, List.of(V5Decor.mc("moss_carpet")));
            } else if (roll == 3) {
                setGround(cx, cz, V5Decor.mc("cracked_stone_bricks"));
            }
        }
    }

    @FunctionalInterface
    interface Lay {
        boolean lay(Put p);
    }

    /** Palette of furniture variants for a square. */
    private record Pal(String key, int bench1, int bench2, int lamp1, int lamp2,
                       String bin1, String bin2, int plant, String wood, String post, int tree,
                       int awning0, int parasol0) {
    }

    /** A tentative placement: collects blocks and claims, and applies them on commit. */
    private final class Put {

        final Sq s;
        final int ax, az, r;
        final boolean loose;
        boolean ok = true;
        /**
         * Insertion order is kept, so commit writes columns in the order they were filled.
         */
        final Map<Integer, BlockState[]> cols = new LinkedHashMap<>();
        /**
         * Bit i stands for height level i, and bit 0 is the ground level.
         */
        final Map<Integer, Integer> mask = new HashMap<>();     // claimed height levels per cell, as bits
        final Set<Integer> clr = new HashSet<>();               // cells marked as kept on commit
        final Map<Integer, BlockState> gnd = new LinkedHashMap<>();
        final Map<String, Integer> ids = new HashMap<>();       // per-category counts, charged on commit
        final List<int[]> binCells = new ArrayList<>(), seatCells = new ArrayList<>();
        /** Group id of new marks; marks of the current group don't block each other. */
        int set;
        Put parent;             // enclosing placement whose counts and marks also apply
        /** Model placements this Put made, for the 8-block neighbour rule. */
        final List<Object[]> marks = new ArrayList<>();

        Put(Sq s, int ax, int az, int r, boolean loose) {
            this.s = s;
            this.ax = ax;
            this.az = az;
            this.r = r;
            this.loose = loose;
        }

        /**
         * Local (u,v) is turned clockwise by r quarter turns about (ax,az). For example, with r=1,
         * u=1 and v=0 give (ax, az+1), so local east becomes south, matching face(). r is expected
         * to be 0..3.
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
         * Rotates a facing by the same r quarter turns as x() and z().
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
            int k = key(x, z);
            // A cell this Put has already claimed passes even if it is no longer free.
            if (!(over ? s.over(x, z) : s.free(x, z)) && !mask.containsKey(k)) {
                return false;
            }

            // Any level already claimed by this Put on the cell blocks the claim.
            if ((mask.getOrDefault(k, 0) & bit) != 0) {
                return false;
            }

            // Only ground-level claims of non-loose Puts need the one-cell gap to occupied cells.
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
            return room(x(u, v), z(u, v), 1, false);
        }

        private void fill(int x, int z, int slot, BlockState state, int bits) {
            int k = key(x, z);
            // Columns hold slots 0..9. Slot -1, or any slot of 10 and up, claims bits without
            // storing a block.
            BlockState[] c = cols.computeIfAbsent(k, key -> new BlockState[10]);
            if (state != null && slot < c.length) {
                c[slot] = state;
            }

            mask.merge(k, bits, (a, b) -> a | b);
        }

        void fill0(int x, int z) {
            if (room(x, z, 1, false)) {
                fill(x, z, -1, null, 1);
            } else {
                ok = false;
            }
        }

        Put set(int u, int v, int slot, BlockState state) {
            if (ok && state != null) {
                int x = x(u, v), z = z(u, v);
                // Slots 2 and up are checked with over(), which ignores keep, so they can sit
                // above kept cells.
                if (!room(x, z, 1 << slot, slot >= 2)) {
                    ok = false;
                    return this;
                }

                fill(x, z, slot, state, 1 << slot);
            }

            return this;
        }

        Put col(int u, int v, BlockState... cells) {
            // A null entry leaves a gap. The loop stops after the first failed slot, and ok stays
            // false.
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
            if (!ok) {
                return false;
            }

            String idText = V5Decor.alias(path);
            if (idText == null) {
                return false;
            }

            String worldFace = face(face == null ? "north" : face);
            int turn = V5Decor.facingTurn(idText);
            // Some models carry a built-in facing offset, which is applied after the Put's
            // rotation.
            String emitted = turn == 0 ? worldFace : V5Decor.turn(worldFace, turn);
            if (NO_FACING.contains(idText)) {
                emitted = "north";
            }

            // Models without facing get a plain state; their footprint is still looked up as
            // facing north.
            BlockState state = NO_FACING.contains(idText) ? V5Decor.b(idText)
                    : V5Decor.b(idText, "facing", emitted);
            if (state == null) {
                return false;
            }

            double[] b = box(idText);
            boolean sunk = SUNK.contains(idText);
            int from = start + (sunk ? 1 : 0);         // sunk models take one extra level
            // The box height b[4] is read in sixteenths of a block, with 0.05 of slack. For
            // example, 16 gives one level and 32 gives two, while 16.5 still gives one and 17
            // gives two.
            int top = from + Math.max(0, (int) Math.ceil(b[4] / 16.0 - 0.05) - 1);
            int bits = 0;
            // Bits start at start, not from, so a sunk model also claims the level below its
            // block.
            for (int level = start; level <= top; level++) {
                bits |= 1 << level;
            }

            int x = x(u, v), z = z(u, v);
            var cells = cells(idText, emitted);
            // Every cell is checked before any is filled, so a failure leaves no partial claims.
            for (int[] cell : cells) {   // all or nothing, up-front
                if (!room(x + cell[0], z + cell[1], bits, start >= 2)) {
                    return false;
                }
            }

            // The cap counts pieces pending in this Put and its parents plus pieces already
            // committed to the square.
            if (counted && pending(capKey(idText)) + s.use.getOrDefault(capKey(idText), 0) >= cap(capKey(idText))) {
                return false;
            }

            if (counted && tooNear(capKey(idText), x, z)) {
                return false;
            }

            for (int[] cell : cells) {
                fill(x + cell[0], z + cell[1], -1, null, bits);
            }

            // Only the anchor cell gets the block state; the other footprint cells are claimed but
            // stay empty.
            fill(x, z, from, state, bits);
            if (counted) {
                ids.merge(capKey(idText), 1, Integer::sum);
                // Each mark holds {category, x, z, group}.
                marks.add(new Object[]{capKey(idText), x, z, set});
            }

            return true;
        }

        int pending(String id) {
            int n = 0;
            for (Put p = this; p != null; p = p.parent) {
                n += p.ids.getOrDefault(id, 0);
            }

            return n;
        }

        boolean tooNear(String id, int x, int z) {
            if (nearPlaced(id, x, z)) {
                return true;
            }

            for (Put p = this; p != null; p = p.parent) {
                for (Object[] m : p.marks) {
                    // Marks of this Put in the current group are skipped; marks of parents always
                    // count.
                    if (m[0].equals(id) && (p != this || (int) m[3] != set)) {
                        int dx = (int) m[1] - x, dz = (int) m[2] - z;
                        // 64 is 8 squared, and the test is inclusive, so exactly 8 blocks apart is
                        // too near.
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
            int x = x(u, v), z = z(u, v);
            // Spacing is checked first, so a rejected note charges nothing to the budget.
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
            for (int i = 0; i < paths.length; i++) {
                if (model(u, v, paths[(start + i) % paths.length], face)) {
                    return true;
                }
            }

            return false;
        }

        Put clear(int u, int v) {
            int x = x(u, v), z = z(u, v);
            if (s.area(x, z)) {
                clr.add(key(x, z));
            }

            return this;
        }

        Put ground(int u, int v, BlockState state) {
            int x = x(u, v), z = z(u, v);
            // && binds tighter than ||, so a cell this Put has claimed takes ground even when it
            // is not open.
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
            if (pending(id) + s.use.getOrDefault(id, 0) >= cap(id)) {
                return false;
            }

            ids.merge(id, 1, Integer::sum);

            return true;
        }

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
            // This reads as !ok || (mask empty && ground empty).
            if (!ok || mask.isEmpty() && gnd.isEmpty()) {
                return false;
            }

            // Caps are checked again against committed use before anything is written, so a
            // rejected commit changes nothing.
            for (var e : ids.entrySet()) {
                if (s.use.getOrDefault(e.getKey(), 0) + e.getValue() > cap(e.getKey())) {
                    return false;
                }
            }

            for (var e : cols.entrySet()) {
                BlockState[] c = e.getValue();
                // Trailing empty slots are trimmed and inner gaps stay null. A claim-only cell
                // stores an empty column, which replaces any column already there.
                int top = -1;
                for (int i = 0; i < c.length; i++) {
                    if (c[i] != null) {
                        top = i;
                    }
                }

                List<BlockState> col = new ArrayList<>();
                for (int i = 0; i <= top; i++) {
                    col.add(c[i]);
                }

                d.columns.put(e.getKey(), top < 0 ? List.of() : col);
                // Decoding the key assumes x lies in 0..w-1 and both coordinates are non-negative.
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

            // Committed marks feed the spacing rule of later Puts through placed.
            for (Object[] m : marks) {
                placed.computeIfAbsent((String) m[0], key -> new ArrayList<>())
                        .add(new int[]{(int) m[1], (int) m[2]});
            }

            // The litter pass uses these bins as its seed spots.
            s.bins.addAll(binCells);
            s.seats.addAll(seatCells);

            return true;
        }
    }

    /** A square and its per-cell state. */
    private final class Sq {

        final String kind;
        final int x0, z0, x1, z1, W, H;
        final boolean onPlaza;
        final boolean[] area, keep, path, occ, street;
        final int[] dEdge, dPath;
        final byte[] toEdge, toPath;
        final int cells;
        int streetCells;
        final long h;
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
        double qx = Double.NaN, qz = Double.NaN;
        int lastX, lastZ, lastR;
        final List<int[]> play = new ArrayList<>();
        boolean dead;

        Sq(String kind, List<Integer> keys, boolean plaza, double[] focus) {
            this.kind = kind;
            this.onPlaza = plaza;
            // At least one key is expected, since the bounds come from the keys alone.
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

            // The square's hash depends on its world corner and its key count.
            h = d.hash(d.originX + x0, d.originZ + z0, 9400 + keys.size());

            // Open-ground checks run in plaza mode for this square, then the previous mode is restored.
            boolean prev = d.plazaWork;
            d.plazaWork = plaza;
            int cellCount = 0;
            for (int k : keys) {
                int mx = k % w, mz = k / w;
                // Cells near the edge never join the area, even when open.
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
                // Cells whose centres lie within the focus radius plus 2.5 are kept. For example,
                // a radius of 3 keeps centres closer than 5.5 blocks.
                fr = focus[2] + 2.5;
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
                    // The raster is indexed by world key; inside() keeps the neighbour in range.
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

        /**
         * The result is valid only for cells where in() holds.
         */
        int li(int x, int z) {
            return x - x0 + (z - z0) * W;
        }

        boolean area(int x, int z) {
            return in(x, z) && area[li(x, z)];
        }

        boolean free(int x, int z) {
            return in(x, z) && area[li(x, z)] && !keep[li(x, z)] && d.open(x, z)
                    && !d.nearEdge(x, z);
        }

        /**
         * Unlike free(), this ignores keep, and it is used for claims on levels 2 and up.
         */
        boolean over(int x, int z) {
            return in(x, z) && area[li(x, z)] && d.open(x, z) && !d.nearEdge(x, z);
        }

        /**
         * This is the bounding-box centre in blocks; for example, x0=10 and W=5 give 12.5.
         */
        double cx() {
            return x0 + W / 2.0;
        }

        double cz() {
            return z0 + H / 2.0;
        }
    }

    /** Square themes with the minimum number of cells each needs. */
    enum Theme {
        MARKT(256), DENKMAL(200), CAFE(160), BUS(160), SPIEL(200),
        FEST(480), KIRCHE(200), PARK(256), WENDE(300), NOTLAGER(400);

        final int minCells;

        Theme(int minCells) {
            this.minCells = minCells;
        }
    }

}
