package de.ixvenia.b7overgrowth.gen;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Multi-block shop machines: a machine stands with its back to a wall spot of the room and faces
 * into it, covering sx cells along the wall, sz cells into the room and sy levels. Sizes come from
 * the content pack's blocks ({@link MachineBlocks}) or from the baked {@code machines.json}; the
 * variant is rolled from the state weights of {@code shops.json}.
 */
public final class Machines {
    private Machines() {}

    /** The house a machine goes into (implemented by a mixin on the city house). */
    public interface Env {
        Room b7$snapshot(int ix0, int iz0, int ix1, int iz1, int lvl, List<int[]> o);

        boolean b7$keepsWay(int lvl, List<int[]> o);

        void b7$write(int lvl, Placed p);
    }

    /** Size of a machine: sx along the wall, sy high, sz deep, and its number of variants. */
    public static final class Def {
        public final String id;
        public final int sx, sy, sz, states;

        public Def(String id, int sx, int sy, int sz, int states) {
            this.id = id;
            this.sx = sx;
            this.sy = sy;
            this.sz = sz;
            this.states = states;
        }

        /** Number of cubes; each one is a block whose part value is its index. */
        public int parts() {
            return sx * sy * sz;
        }

        @Override
        public String toString() {
            return sx + "x" + sy + "x" + sz + "/" + states;
        }
    }

    /** A placed machine: cells {x, dy, z, part}, the cells kept free before it, facing f, anchor aa/ad. */
    public static final class Placed {
        public final Def def;
        public final int aa, ad, f;
        public final int[][] cells;
        public final List<int[]> keep;
        public final String mode;
        public final int state;

        Placed(Def def, int aa, int ad, int f, int[][] cells, List<int[]> keep, String mode, int state) {
            this.def = def;
            this.aa = aa;
            this.ad = ad;
            this.f = f;
            this.cells = cells;
            this.keep = keep;
            this.mode = mode;
            this.state = state;
        }
    }

    /** The room and its one-cell ring, three levels high from the floor, plus its wall spots. */
    public static final class Room {
        final int ix0, iz0, ix1, iz1, w;
        final int[] doors;
        final boolean[] free, open, near;
        final byte[] tag;
        final List<int[]> spots = new ArrayList<>();

        public Room(int ix0, int iz0, int ix1, int iz1, int[] doors) {
            this.ix0 = ix0;
            this.iz0 = iz0;
            this.ix1 = ix1;
            this.iz1 = iz1;
            this.doors = doors;
            this.w = ix1 - ix0 + 3;
            int n = w * (iz1 - iz0 + 3);
            free = new boolean[n * 3];
            open = new boolean[n * 3];
            tag = new byte[n * 3];
            near = new boolean[n];
        }

        private int at(int x, int z) {
            return (z - iz0 + 1) * w + (x - ix0 + 1);
        }

        boolean inside(int x, int z) {
            return x >= ix0 && x <= ix1 && z >= iz0 && z <= iz1;
        }

        public void cell(int x, int z, boolean[] free3, boolean[] open3, byte[] tag3, boolean near) {
            int i = at(x, z);
            for (int dy = 0; dy < 3; dy++) {
                free[i * 3 + dy] = free3[dy];
                open[i * 3 + dy] = open3[dy];
                tag[i * 3 + dy] = tag3[dy];
            }
            this.near[i] = near;
        }

        public void spot(int x, int z, int facing, boolean open) {
            spots.add(new int[] {x, z, facing, open ? 1 : 0});
        }

        /** Free, untagged and off the door ways at every level the machine needs. */
        boolean usable(int x, int z, int height) {
            if (!inside(x, z)) return false;
            int i = at(x, z);
            if (near[i]) return false;
            for (int dy = 0; dy < Math.min(3, height); dy++)
                if (!free[i * 3 + dy] || tag[i * 3 + dy] != 0) return false;
            return true;
        }
    }

    /** Steps per facing, as the city grid counts them: 0 front (d-1), 1 right (a+1), 2 back (d+1), 3 left (a-1). */
    private static final int[] DA = {0, 1, 0, -1}, DD = {-1, 0, 1, 0};

    private static final Map<String, Def> BAKED = new ConcurrentHashMap<>();
    private static final Map<String, int[]> WEIGHTS = new ConcurrentHashMap<>();
    private static final ThreadLocal<String> WHY = ThreadLocal.withInitial(() -> "");

    /** Why the last {@link #place} on this thread failed. */
    public static String why() {
        return WHY.get();
    }

    /** Reads {@code {"<id>": {"sx": 2, "sy": 1, "sz": 1, "states": 1}, ...}}. */
    public static void loadBaked(InputStream in) {
        JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        for (var e : root.entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            BAKED.put(e.getKey(), new Def(e.getKey(), o.get("sx").getAsInt(), o.get("sy").getAsInt(),
                    o.get("sz").getAsInt(), o.has("states") ? o.get("states").getAsInt() : 1));
        }
    }

    /** The baked size of a machine, null if machines.json does not list it. */
    public static Def baked(String id) {
        return BAKED.get(id);
    }

    /** Relative weights of a machine's variants, index = variant. */
    public static void weights(String id, int[] w) {
        WEIGHTS.put(id, w.clone());
    }

    /** Map letter of the generated machine families: the first letter after the family prefix. */
    public static char debugLetter(String id) {
        int cut = id.indexOf('_');
        return cut >= 0 && cut + 1 < id.length() ? id.charAt(cut + 1) : '?';
    }

    /**
     * Places one machine of the unit {@code type} ("*m:" and ids separated by "|", tried in a
     * seeded order) against a wall spot of the room. Machines may cover at most {@code density}
     * of the floor together with those already in {@code placed}.
     */
    public static boolean place(Env env, String type, int ix0, int iz0, int ix1, int iz1, int lvl,
            List<int[]> spots, long seed, double density, List<Placed> placed, Function<String, Def> defs) {
        String[] ids = type.substring(3).split("\\|");
        int area = (ix1 - ix0 + 1) * (iz1 - iz0 + 1);
        int used = 0;
        for (Placed p : placed) used += p.def.sx * p.def.sz;
        Room room = null;
        String why = "no-id";
        for (int n = 0; n < ids.length; n++) {
            String id = ids[(int) Math.floorMod(seed + n, (long) ids.length)].trim();
            Def def = defs.apply(id);
            if (def == null) { why = "no-block:" + id; continue; }
            if (used + def.sx * def.sz > density * area) { why = "full:" + id; continue; }
            if (room == null) room = env.b7$snapshot(ix0, iz0, ix1, iz1, lvl, spots);
            Placed p = fit(env, room, def, lvl, seed);
            if (p == null) { why = "no-room:" + id; continue; }
            env.b7$write(lvl, p);
            placed.add(p);
            WHY.set("");
            return true;
        }
        WHY.set(why);
        return false;
    }

    /** The first wall spot, from a seeded start, where the whole machine and its front row fit. */
    private static Placed fit(Env env, Room room, Def def, int lvl, long seed) {
        int n = room.spots.size();
        for (int t = 0; t < n; t++) {
            int[] spot = room.spots.get((int) Math.floorMod(seed + t, (long) n));
            int f = spot[2];
            // tall machines do not stand in front of a window
            if (spot[3] == 1 && def.sy > 1) continue;
            int alongA = DA[(f + 1) & 3], alongD = DD[(f + 1) & 3];
            int[][] cells = new int[def.parts()][];
            List<int[]> floor = new ArrayList<>();
            boolean ok = true;
            for (int dy = 0; dy < def.sy && ok; dy++)
                for (int d = 0; d < def.sz && ok; d++)
                    for (int a = 0; a < def.sx && ok; a++) {
                        int x = spot[0] + alongA * a + DA[f] * d;
                        int z = spot[1] + alongD * a + DD[f] * d;
                        if (dy == 0) {
                            ok = room.usable(x, z, def.sy);
                            floor.add(new int[] {x, z});
                        }
                        cells[(dy * def.sz + d) * def.sx + a] = new int[] {x, dy, z, (dy * def.sz + d) * def.sx + a};
                    }
            if (!ok) continue;
            List<int[]> keep = new ArrayList<>();
            for (int a = 0; a < def.sx; a++) {
                int x = spot[0] + alongA * a + DA[f] * def.sz;
                int z = spot[1] + alongD * a + DD[f] * def.sz;
                if (room.inside(x, z)) keep.add(new int[] {x, z});
            }
            if (!env.b7$keepsWay(lvl, floor)) continue;
            return new Placed(def, spot[0], spot[1], f, cells, keep, "wall", variant(def, seed));
        }
        return null;
    }

    /** A variant rolled by the weights of shops.json, evenly without them. */
    private static int variant(Def def, long seed) {
        int[] w = WEIGHTS.get(def.id);
        int states = Math.max(1, def.states);
        long roll = Math.floorMod(seed * 0x9E3779B97F4A7C15L >>> 17, 1L << 30);
        if (w == null) return (int) (roll % states);
        int sum = 0;
        for (int i = 0; i < Math.min(w.length, states); i++) sum += Math.max(0, w[i]);
        if (sum == 0) return 0;
        long pick = roll % sum;
        for (int i = 0; i < Math.min(w.length, states); i++) {
            pick -= Math.max(0, w[i]);
            if (pick < 0) return i;
        }
        return 0;
    }
}
