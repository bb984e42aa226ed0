package com.ixnovik.cities.city.v5.runtime;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.v5.V5TownPlan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Local block grid for one building: structure cells per column and height, the y=0 floor plane, column occupancy
 * and per-cell tags, plus helpers that place stairs, doors and decor props onto that grid.
 */
final class V6Bauten {

    // Block coordinates are relative to the building anchor. y=0 is the floor plane, y=1..29 the storeys above it
    // and y=-1..-6 the basement below it.
    static final int[] DA = {0, 1, 0, -1}, DD = {-1, 0, 1, 0};
    static final BlockState AIR = Blocks.AIR.defaultBlockState();

    private final V5Decor dec;
    private final V6Decor.Frame fr;
    private final V5TownPlan.Filler filler;
    final int A, D;
    private final long seed;
    /** Structure cells, indexed by idx(a, y, d) for y in -6..29 except 0. */
    private final BlockState[] cell;
    /** The y=0 plane per column; null for wild ground. */
    private final BlockState[] floor;
    /** Columns already claimed by structure or decor. */
    private final boolean[] used;
    /** Columns left as natural terrain. */
    private final boolean[] wild;
    /** Per-cell semantic tag; 0 is none, doors are tagged 1. */
    private final byte[] tag;
    private final String[] dirs = new String[4];
    private final String axisA, axisD;
    private final Pal pal;

    private static final Map<BlockState, String[]> SPEC = new ConcurrentHashMap<>();
    private static final Map<String, String[]> WEATHER = Map.ofEntries(Map.entry("minecraft:stone_bricks",
            new String[]{"minecraft:cracked_stone_bricks", "minecraft:mossy_stone_bricks"}),
            Map.entry("minecraft:cobblestone", new String[]{"minecraft:mossy_cobblestone"}),
            Map.entry("minecraft:stone_brick_stairs", new String[]{"minecraft:mossy_stone_brick_stairs"}),
            Map.entry("minecraft:stone_brick_slab", new String[]{"minecraft:mossy_stone_brick_slab"}),
            Map.entry("minecraft:cobblestone_slab", new String[]{"minecraft:mossy_cobblestone_slab"}),
            Map.entry("minecraft:cobblestone_wall", new String[]{"minecraft:mossy_cobblestone_wall"}),
            Map.entry("minecraft:polished_blackstone_bricks",
            new String[]{"minecraft:cracked_polished_blackstone_bricks"}),
            Map.entry("minecraft:deepslate_tiles", new String[]{"minecraft:cracked_deepslate_tiles"}),
            Map.entry("minecraft:deepslate_bricks", new String[]{"minecraft:cracked_deepslate_bricks"}),
            Map.entry("minecraft:nether_bricks", new String[]{"minecraft:cracked_nether_bricks"}),
            Map.entry("minecraft:cut_copper",
            new String[]{"minecraft:weathered_cut_copper", "minecraft:oxidized_cut_copper"}),
            Map.entry("minecraft:exposed_cut_copper",
            new String[]{"minecraft:weathered_cut_copper", "minecraft:oxidized_cut_copper"}),
            Map.entry("minecraft:weathered_cut_copper", new String[]{"minecraft:oxidized_cut_copper"}),
            Map.entry("minecraft:weathered_cut_copper_stairs", new String[]{"minecraft:oxidized_cut_copper_stairs"}),
            Map.entry("minecraft:cut_copper_slab", new String[]{"minecraft:weathered_cut_copper_slab"}),
            Map.entry("minecraft:white_concrete",
            new String[]{"minecraft:white_terracotta", "minecraft:light_gray_concrete"}),
            Map.entry("minecraft:light_gray_concrete",
            new String[]{"minecraft:gray_concrete", "minecraft:light_gray_terracotta"}),
            Map.entry("minecraft:smooth_stone_slab", new String[]{"minecraft:cobblestone_slab"}),
            Map.entry("minecraft:sandstone", new String[]{"minecraft:smooth_sandstone", "minecraft:cut_sandstone"}),
            Map.entry("minecraft:smooth_sandstone", new String[]{"minecraft:sandstone"}),
            Map.entry("minecraft:mud_bricks", new String[]{"minecraft:packed_mud"}),
            Map.entry("minecraft:bricks", new String[]{"minecraft:bricks"}),
            Map.entry("minecraft:glass_pane", new String[0]));
    static final AtomicLong NANOS = new AtomicLong();

    static boolean builds(String kind) {
        return KINDS.contains(kind);
    }

    V6Bauten(V5Decor dec, V6Decor.Frame fr, V5TownPlan.Filler f, int index) {
        this.dec = dec;
        this.fr = fr;
        this.filler = f;
        this.A = fr.A;
        this.D = fr.D;
        // Multiplication binds tighter than XOR. Using index + 1 keeps index 0 from cancelling the
        // mix.
        this.seed = fr.h0 ^ 7726577997794352421L * (index + 1);
        // There are 36 slots per column for y = -6..29. The y = 0 slot stays unused because the
        // floor plane lives in floor.
        this.cell = new BlockState[A * D * 36];
        this.floor = new BlockState[A * D];
        this.used = new boolean[A * D];
        this.wild = new boolean[A * D];
        this.tag = new byte[A * D * 36];
        for (int i = 0; i < 4; i++) dirs[i] = fr.face(DA[i], DD[i]);
        // Local axis names follow the filler's facing: a runs along x when it faces along z.
        boolean alongZ = f.facing().dz != 0;
        // These names feed the log axis property, so 'a' and 'd' map to world axes.
        axisA = alongZ ? "x" : "z";
        axisD = alongZ ? "z" : "x";
        this.pal = Pal.of(dec.role, seed);
    }

    /**
     * Layout is y-major, then d, then a. For example, y = -6 maps to slot 0 and y = 29 to slot 35.
     */
    private int idx(int x, int y, int z) { return ((y + 6) * D + z) * A + x; }
    boolean in(int a, int d) { return a >= 0 && d >= 0 && a < A && d < D; }
    private boolean inY(int y) { return y >= -6 && y < 30 && y != 0; }
    /** Set a structural coordinate. y=0 is the floor plane; negative y is the basement. */
    void set(int a, int y, int d, BlockState s) {
        if (!in(a, d)) return;
        // A null state claims the column without touching its floor surface.
        if (y == 0) { if (s != null) floor[d * A + a] = s; used[d * A + a] = true; return; }
        if (!inY(y)) return;
        cell[idx(a, y, d)] = s; used[d * A + a] = true;
    }
    BlockState get(int a, int y, int d) { return !in(a, d) ? null : y == 0 ? floor[d * A + a] : !inY(y) ? null : cell[idx(a, y, d)]; }
    /** Remove one block inside the footprint and its tag; basement cells become air. */
    void clear(int a, int y, int d) { if (in(a, d) && inY(y)) { cell[idx(a, y, d)] = y < 0 ? AIR : null; tag[idx(a, y, d)] = 0; } }
    void tagged(int a, int y, int d, BlockState s, byte cls) { set(a, y, d, s); tag(a, y, d, cls); }
    void tag(int a, int y, int d, byte cls) { if (in(a, d) && inY(y)) tag[idx(a, y, d)] = cls; }
    byte tagAt(int a, int y, int d) { return !in(a, d) || !inY(y) ? 0 : tag[idx(a, y, d)]; }
    /** True when this cell or a neighbour carries a tag other than 0 or 4, or a neighbour stands on a cell tagged 3. */
    boolean near(int a, int y, int d) {
        for (int i = 0; i < 4; i++) {
            byte c = tagAt(a + DA[i], y, d + DD[i]);
            if (c != 0 && c != 4 || tagAt(a + DA[i], y - 1, d + DD[i]) == 3) return true;
        }
        byte c = tagAt(a, y, d);
        return c != 0 && c != 4;
    }

    /** Bounds (a0, d0, a1, d1) that props placed through place() must stay inside; null for none. */
    private int[] room;
    void room(int a0, int d0, int a1, int d1) { room = new int[]{a0, d0, a1, d1}; }
    /**
     * Passing null lifts the room bound.
     */
    void room(int[] r) { room = r; }
    boolean used(int a, int d) { return in(a, d) && used[d * A + a]; }
    void mark(int a, int y, int d) { if (in(a, d)) used[d * A + a] = true; }

    DtcBiomeRole role() { return dec.role; }
    String roleName() { return dec.role == null ? "PINE_FOREST" : dec.role.name(); }
    V5Decor decor() { return dec; }
    V6Decor.Frame frame() { return fr; }
    Pal pal() { return pal; }

    /** Fills the box a0..a1, y0..y1, d0..d1 with one state. */
    void fill(int a0, int y, int d0, int a1, int w1, int d1, BlockState s) {
        // Bounds are inclusive. A reversed range leaves that axis empty and places nothing.
        for (int h = y; h <= w1; h++) for (int b = d0; b <= d1; b++) for (int a = a0; a <= a1; a++) set(a, h, b, s);
    }

    /** Sets the floor plane surface of one column without claiming it. */
    void ground(int a, int d, BlockState s) { if (in(a, d) && s != null) floor[d * A + a] = s; }
    void groundBox(int a0, int d0, int a1, int d1, BlockState s) { for (int d = d0; d <= d1; d++) for (int a = a0; a <= a1; a++) ground(a, d, s); }
    /** True outside the footprint or where the column is already claimed. */
    boolean usedAt(int a, int d) { return !in(a, d) || used[d * A + a]; }
    void keep(int a, int d) { if (in(a, d)) used[d * A + a] = true; }
    /** Leaves a column as natural terrain: no floor surface. */
    void wild(int a, int d) { if (in(a, d)) { floor[d * A + a] = null; wild[d * A + a] = true; } }
    private final java.util.List<Integer> ways = new java.util.ArrayList<>();
    private BlockState wayStone;

    /** Records an entry-way index once and the stone used to pave it. */
    void way(int i, BlockState stone) {
        // The stone is overwritten on every call, so the last one wins.
        if (!ways.contains(i)) ways.add(i);
        wayStone = stone;
    }

    /** Deterministic per-plot hash for local part decisions. */
    long h(long... ks) { long s = seed; for (long k : ks) { s = (s ^ (k + -7046029254386353131L + (s << 6) + (s >>> 2))) * -4658895280553007687L; s ^= s >>> 31; } return s; }
    /**
     * Results are always in 0..n-1, and n of 1 or less skips hashing.
     */
    int rnd(int n, long... ks) { return n <= 1 ? 0 : (int) Math.floorMod(h(ks), (long) n); }
    /**
     * The top 53 bits are scaled by about 2^-53, so a p of 0 never passes.
     */
    boolean chance(double p, long... ks) { return (h(ks) >>> 11) * 1.110223e-16F < p; }
    <T> T pick(T[] a, long... ks) { return a[rnd(a.length, ks)]; }
    /** Axis names of the local a and d directions. */
    String axisA() { return axisA; }
    String axisD() { return axisD; }
    /**
     * floorMod lets callers pass k + 2 or negative turns.
     */
    String dir(int i) { return dirs[Math.floorMod(i, 4)]; }

    /** (block id, properties) -> state; the spec it was first built from is remembered. */
    static BlockState b(String id, String... kv) {
        // Bare ids get the minecraft namespace.
        String full = id.indexOf(':') >= 0 ? id : "minecraft:" + id;
        BlockState s = V5Decor.b(full, kv);
        // Later specs that build the same state keep the first one, so idOf and swap always report
        // the first id and properties.
        if (s != null && !SPEC.containsKey(s)) {          // first spec for a state wins
            String[] spec = new String[kv.length + 1];
            spec[0] = V5Ruinwerk.canonicalAsked(full);
            System.arraycopy(kv, 0, spec, 1, kv.length);
            SPEC.putIfAbsent(s, spec);
        }
        return s;
    }

    /** The block id a state was built from, or "". */
    static String idOf(BlockState s) { String[] sp = s == null ? null : SPEC.get(s); return sp == null ? "" : sp[0]; }

    /** The same properties again with another id. */
    static BlockState swap(BlockState s, String id) {
        String[] sp = SPEC.get(s);
        // A state that was never built through b() has no spec and yields null.
        return sp == null ? null : b(id, java.util.Arrays.copyOfRange(sp, 1, sp.length));
    }

    /**
     * Resolves the shape of every stair on the grid from its neighbours in the same half, the way vanilla joins
     * stair corners: a perpendicular stair ahead gives an outer corner, one behind an inner corner.
     */
    private void stairShapes() {
        java.util.HashMap<String, Integer> idx = new java.util.HashMap<>();
        for (int d = 0; d < 4; d++) idx.put(dir(d), d);
        java.util.ArrayList<int[]> hit = new java.util.ArrayList<>();
        java.util.ArrayList<BlockState> to = new java.util.ArrayList<>();
        // New shapes are collected and written after the scan, so every stair is judged against
        // the grid as it stood before this pass.
        for (int y = -6; y < 30; y++) if (y != 0) for (int d = 0; d < D; d++) for (int a = 0; a < A; a++) {
            String[] sp = stairSpec(get(a, y, d));
            if (sp == null) continue;
            String facing = prop(sp, "facing"), half = prop(sp, "half");
            Integer k = facing == null ? null : idx.get(facing);
            if (k == null || half == null) continue;
            String shape = "straight";
            String[] ahead = stairSpec(get(a + DA[k], y, d + DD[k]));
            if (ahead != null && half.equals(prop(ahead, "half"))) {
                Integer o = idx.get(prop(ahead, "facing"));
                // o % 2 != k % 2 means the neighbour is perpendicular. The side checked is the one
                // opposite the neighbour's facing, so a same-facing stair there keeps this one
                // straight.
                if (o != null && o % 2 != k % 2 && canTake(a, y, d, (o + 2) % 4, facing, half))
                    shape = o == (k + 3) % 4 ? "outer_left" : "outer_right";
            }
            if (shape.equals("straight")) {
                String[] behind = stairSpec(get(a - DA[k], y, d - DD[k]));
                if (behind != null && half.equals(prop(behind, "half"))) {
                    Integer o = idx.get(prop(behind, "facing"));
                    if (o != null && o % 2 != k % 2 && canTake(a, y, d, o, facing, half))
                        shape = o == (k + 3) % 4 ? "inner_left" : "inner_right";
                }
            }
            // A missing shape property counts as straight, so unchanged stairs are never rebuilt.
            if (shape.equals(prop(sp, "shape")) || (shape.equals("straight") && prop(sp, "shape") == null)) continue;
            String[] p = java.util.Arrays.copyOfRange(sp, 1, sp.length);
            boolean set = false;
            // The shape value is replaced in place, or appended when the spec has none.
            for (int i = 0; i + 1 < p.length; i += 2) if (p[i].equals("shape")) { p[i + 1] = shape; set = true; }
            if (!set) { p = java.util.Arrays.copyOf(p, p.length + 2); p[p.length - 2] = "shape"; p[p.length - 1] = shape; }
            BlockState st = b(sp[0], p);
            if (st != null) { hit.add(new int[]{a, y, d}); to.add(st); }
        }
        for (int i = 0; i < hit.size(); i++) {
            int[] c = hit.get(i);
            // This writes the cell directly and leaves used untouched, since the column already
            // holds the stair.
            cell[idx(c[0], c[1], c[2])] = to.get(i);
        }
    }

    /** The neighbouring stair fuses with us at this corner unless it has our facing and half. */
    private boolean canTake(int a, int y, int d, int dir, String facing, String half) {
        String[] n = stairSpec(get(a + DA[dir], y, d + DD[dir]));
        // An empty neighbour, or one that is not a stair, never blocks the corner.
        return n == null || !facing.equals(prop(n, "facing")) || !half.equals(prop(n, "half"));
    }

    /** Spec of a vanilla stair state, or null. */
    private static String[] stairSpec(BlockState s) {
        if (s == null || s == AIR) return null;
        String[] sp = SPEC.get(s);
        // Only minecraft-namespaced stairs take part in shape resolution.
        if (sp == null || !sp[0].startsWith("minecraft:") || !sp[0].endsWith("_stairs")) return null;
        return sp;
    }
    private static String prop(String[] sp, String k) {
        for (int i = 1; i + 1 < sp.length; i += 2) if (sp[i].equals(k)) return sp[i + 1];
        return null;
    }

    /** Stairs facing dir[k], bottom or top half. */
    BlockState stairs(String id, int k, boolean top) { return b(id, "facing", dir(k), "half", top ? "top" : "bottom", "shape", "straight"); }
    /** Slab bottom or top. */
    BlockState slab(String id, boolean top) { return b(id, "type", top ? "top" : "bottom"); }
    /** Log/pillar oriented along column a, d or vertical y. */
    BlockState log(String id, char ax) { return b(id, "axis", ax == 'y' ? "y" : ax == 'a' ? axisA : axisD); }
    /** Trapdoor at dir[k], open or not, bottom or top half. */
    BlockState trapdoor(String id, int k, boolean open, boolean top) { return b(id, "facing", dir(k), "open", open ? "true" : "false", "half", top ? "top" : "bottom"); }

    /** Two-block door at (a, y..y+1, d) facing dir[k + 2]; both halves are tagged 1. */
    void door(int a, int y, int d, String kind, int k, boolean open, boolean right) {
        // The door faces opposite to dir(k).
        String facing = dir(k + 2);
        tagged(a, y, d, b(kind, "facing", facing, "half", "lower", "hinge", right ? "right" : "left", "open", open ? "true" : "false"), (byte) 1);
        tagged(a, y + 1, d, b(kind, "facing", facing, "half", "upper", "hinge", right ? "right" : "left", "open", open ? "true" : "false"), (byte) 1);
    }

    /** A decor prop by alias: two-part cars are placed as a pair, everything else as one prop. */
    boolean prop(int a, int y, int d, String kind, int k) {
        String alias = V5Decor.alias(kind);
        return alias != null && carHalf(alias) != 0 ? car(a, y, d, alias, k) : place(a, y, d, kind, k, true);
    }
    /** 0 for no car, 1 for the front half, 2 for the rear half of a two-part car. */
    static int carHalf(String kind) {
        if (!kind.startsWith("doomsday_decoration:")) return 0;
        // The substring skips the 20-character "doomsday_decoration:" prefix.
        String r = kind.substring(20); boolean v =
                r.contains("car_") || r.contains("jeep_") || r.contains("van_") || r.endsWith("pickuptruck") || r.endsWith("stationwagon");
        // Shopping and cart ids are excluded even though they match the name tests. Police _3
        // counts as a front half.
        return v && !r.startsWith("shopping") && !r.startsWith("cart") ? (r.endsWith("_1") || (r.endsWith("_3") && r.contains("police")) ? 1 : 2) : 0;
    }
    /** The other half of a car (1 and 2, 3 and 4 pair up), or null when that block does not exist. */
    static String carPartner(String kind) {
        // This assumes the doomsday prefix, just as carHalf does.
        String r = kind.substring(20), p;
        if (r.endsWith("pickuptruck") || r.endsWith("stationwagon")) {
            // Strips the 11- or 12-character suffix and pairs with the car_1 of the same stem.
            p = r.substring(0, r.length() - (r.endsWith("pickuptruck") ? 11 : 12)) + "car_1";
        } else {
            char last = r.charAt(r.length() - 1);
            // 1 pairs with 2 and 3 pairs with 4; any other last character maps to 3.
            char other = last == '1' ? '2' : last == '2' ? '1' : last == '3' ? '4' : '3';
            p = r.substring(0, r.length() - 1) + other;
        }
        kind = "doomsday_decoration:" + p;
        // The partner only counts if a state for it resolves.
        return V5Decor.b(kind, "facing", "north") != null ? kind : null;
    }
    /** Places both halves of a car three cells apart, or neither. */
    private boolean car(int a, int y, int d, String kind, int k) {
        String partner = carPartner(kind);
        if (partner == null) return false;
        boolean front = carHalf(kind) == 1;
        k = front ? k : (k + 2) % 4;
        // The front half always anchors the pair: a rear half flips k and steps three cells ahead.
        // For example, a rear at (5, d) with DA[k] = -1 gets front a1 = 8 and rear a2 = 5 again.
        int a1 = front ? a : a + 3 * DA[k], d1 = front ? d : d + 3 * DD[k], a2 = a1 - 3 * DA[k], d2 = d1 - 3 * DD[k];
        String id1 = front ? kind : partner, id2 = front ? partner : kind;
        // Both halves are dry-run before either is written, so a pair is placed whole or not at
        // all. The write calls below cannot fail after this check, so their results are ignored.
        if (!place(a1, y, d1, id1, k, false) || !place(a2, y, d2, id2, (k + 2) % 4, false)) return false;
        place(a1, y, d1, id1, k, true); place(a2, y, d2, id2, (k + 2) % 4, true);
        return true;
    }
    /** Checks a prop against its footprint and headroom; with write set it also reserves the cells and places it. */
    private boolean place(int a, int y, int d, String kind, int k, boolean write) {
        String file = V5Decor.alias(kind);
        if (file == null) return false;
        int turn = Math.floorMod(k + V5Decor.facingTurn(file), 4);
        int rise = V5Decor.raised(file) ? 1 : 0;
        List<int[]> fp = footprint(file, turn);
        for (int[] c : fp) {
            int aa = a + c[0], dd = d + c[1];
            if (!in(aa, dd)) return false;
            // An owned room is a collision container. Do not spill a prop through its rear wall.
            if (room != null && (aa < room[0] || dd < room[1] || aa > room[2] || dd > room[3])) return false;
            if (!free(aa, y, dd)) return false;
        }
        BlockState s = V5Decor.b(file, "facing", dir(turn));
        if (s == null) return false;
        // The first lift level sits above the base cell, and the result is box(file)[4] in
        // sixteenths rounded up with a 0.15 slack. For example, 18 gives ceil(0.975) = 1 and 20
        // gives ceil(1.1) = 2, plus one when raised.
        int lift = (int) Math.ceil(box(file)[4] / 16.0 - 0.15) + rise;
        // The base level was checked in the footprint loop, so only the levels above it are tested
        // here.
        for (int[] c : fp) for (int yy = 1; yy < lift; yy++) { int aa = a + c[0], dd = d + c[1], y2 = y + yy; if (!free(aa, y2, dd)) return false; }
        // Only props whose box(file)[4] exceeds 3.0 are tested against door mouths.
        if (box(file)[4] > 3.0) for (int[] c : fp) for (int yy = 0; yy < Math.max(1, lift); yy++) {
            int aa = a + c[0], dd = d + c[1], y2 = y + yy;
            if (doorWay(aa, y2, dd)) return false;      // Do not put a tall prop whose footprint eats the door mouth.
        }
        // The front cell follows k, not the turned facing, and the rule only applies when that
        // cell lies inside the grid.
        int ga = a + DA[k], gd = d + DD[k]; boolean needs = fronted(kind, file);
        if (needs && in(ga, gd)) {
            // A front cell inside the prop's own footprint is exempt from the walkability rule.
            boolean own = false; for (int[] c : fp) own |= a + c[0] == ga && d + c[1] == gd;
            // The cell in front must stay walkable and must not cover a cell tagged 3.
            if (!own && (!free(ga, y, gd) || !free(ga, y + 1, gd) || tagAt(ga, y, gd) == 3)) return false; }
        // Car halves skip this check, since each half's front is the other half.
        if (carHalf(file) == 0 && !frontsKept(a, y + rise, d, s, fp, file)) return false;
        if (!write) return true;
        // Every footprint cell up to the lift height is reserved except the anchor at the rise
        // level, which receives the prop state itself.
        for (int[] c : fp) for (int yy = 0; yy < Math.max(1, lift); yy++) if (c[0] != 0 || c[1] != 0 || yy != rise) reserve(a + c[0], y + yy, d + c[1]);
        // The front cell is kept walkable only when it is still free at write time.
        if (needs && in(ga, gd) && free(ga, y, gd)) keepFree(ga, y, gd);
        set(a, y + rise, d, s);
        return true;
    }
}
