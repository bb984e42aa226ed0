/*
 * Decorates one house with small blocks (notes, photo frames, a calendar, drawings, posters,
 * doorbell plate and number, wall lamp, barrier tape, plastic sheeting, gutters with downpipes and
 * wear decals), choosing everything from hashes of a salted seed, so the same inputs always give
 * the same result. dress stores the house frame, derives decay and level, builds the Walk model,
 * gathers furniture props and then runs the placers in a fixed order. Each placer builds Item
 * objects and hands them to add, which refuses overlapping items, items past the translucent cap
 * and items that would cut off reachable stand points. Accepted cells go into the over map, and
 * write copies them into bauten only at the end. The per-state caches are static and shared by
 * every instance.
 */
package com.ixnovik.cities.city.v5.runtime;

import com.ixnovik.cities.compat.ModSuccession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Decoration pass for one house: notes, photos, calendar, children's drawings, posters, doorbell plate and house number,
 * barrier tape, plastic sheeting, gutters with downpipes and wear decals on walls, ceilings and floors.
 *
 * <p>Every item is checked against a walkability model of the house ({@link Walk}); an item that would cut off stand points
 * that were reachable before is refused.
 */
final class V6Deko {

    /**
     * Prefix joined to every short name passed to deko to form the full block id.
     */
    private static final String NS = "b7_cities:";
    /** Upper bound on translucent cells per house. */
    private static final int MAX_TRANSLUCENT = 12;
    /** Wall decal variants that render translucent. */
    private static final Set<Integer> WALL_TRANS = Set.of(3, 4, 5, 8, 9, 13);
    /**
     * Ceiling decal variants that count against MAX_TRANSLUCENT when placed by ceiling.
     */
    private static final Set<Integer> CEIL_TRANS = Set.of(0, 1, 5);
    /**
     * Floor decal variants that count against MAX_TRANSLUCENT when placed by floorDecal.
     */
    private static final Set<Integer> FLOOR_TRANS = Set.of(0, 1, 2, 3, 6, 7, 11);
    /** The four sides clockwise. */
    private static final String[] CW = {"north", "east", "south", "west"};

    /**
     * The grid every query reads and every accepted item is finally written to.
     */
    private final V6Bauten bauten;
    /**
     * First element of every seed array built by mix, so all draws of this pass depend on the
     * constructor seed and on the call's own tags.
     */
    private final long salt;
    /**
     * Selects the note, photo, drawing and decal pools and several story-only steps such as tape
     * and door notes.
     */
    private final V6Haus.Story tale;
    /**
     * Condition level used in switches; 3 gives the highest decay base, the widest photo tilt
     * spread and turns on plastic sheeting and rusty gutters.
     */
    private final int cond;
    // house frame
    private int minA, maxA, minD, maxD, innerMinA, innerMaxA, innerMinD, innerMaxD,
            floors, story, roof, doorA;
    /**
     * back suppresses all street-side dressing; row turns off side gutters on roof 1; cellar
     * extends prop scanning and the walk model down to y = -6.
     */
    private boolean shop, back, row, cellar;
    /**
     * r[4] is the first layer above the floor blocks (notes sit on it, a solid block must be at
     * r[4]-1) and r[5] is the floor index compared with floors - 1.
     */
    private List<int[]> rooms;   // [a0,d0,a1,d1,floorY,fl]
    /**
     * Parallel to rooms: uses.get(i) names the use of rooms.get(i), which room, roomsOf and
     * interiorDecals rely on.
     */
    private List<String> uses;   // use name per room
    /**
     * decay scales how many decals are tried per room and on the facade; level sets the
     * pane-breaking threshold (level * 0.5) and the stair removal threshold (level * 0.06).
     */
    private double decay, level;
    /**
     * Accepted items in acceptance order; write replays them in this order.
     */
    private final List<Item> items = new ArrayList<>();
    /**
     * Every cell claimed by an accepted item, keyed by key(); taken reads it, so an earlier placer
     * in dress always wins a cell over a later one.
     */
    private final Map<Long, BlockState> over = new HashMap<>();
    /**
     * Running count of translucent cells accepted so far; add compares it with MAX_TRANSLUCENT.
     */
    private int translucent;
    /**
     * Note variants already placed, so no variant appears twice in one house.
     */
    private final Set<Integer> usedNotes = new HashSet<>();
    /**
     * Built fresh in every dress call before the first add, because add always consults it.
     */
    private Walk walk;

    /**
     * Only stores the inputs; nothing is read from the grid until dress.
     */
    V6Deko(V6Bauten bauten, long seed, V6Haus.Story tale, int cond) {
        this.bauten = bauten;
        // All draws of this pass go through mix, which puts this value in front of the call tags.
        this.salt = seed ^ 0x5D3C_0A11_9E37_79B9L;
        this.tale = tale;
        this.cond = cond;
    }

    /** {@code back}: no street-side entrance dressing (door note, doorbell, street posters, door floor decal). */
    void dress(int minA, int maxA, int minD, int maxD, int floors, int story, int roof, int doorA,
               boolean shop, boolean back, boolean row, boolean cellar,
               List<int[]> rooms, List<String> uses) {
        // without the decoration blocks there is nothing to place
        if (deko("note", "facing", "north", "attach", "wall", "variant", "0") == null) return;
        // Outer bounds of the house; the inner bounds below sit one cell in from each side and are
        // used for window scanning, the cellar box and the walk model's inside test.
        this.minA = minA; this.maxA = maxA; this.minD = minD; this.maxD = maxD;
        this.innerMinA = minA + 1; this.innerMaxA = maxA - 1; this.innerMinD = minD + 1; this.innerMaxD = maxD - 1;
        this.floors = floors; this.story = story; this.roof = roof; this.doorA = doorA;
        this.shop = shop; this.back = back; this.row = row; this.cellar = cellar; this.rooms = rooms; this.uses = uses;
        String role = bauten.roleName();
        double base;
        // Base decay by condition; for example cond 3 in BURNT_FOREST with story TOT gives 0.9 +
        // 0.15 + 0.1 = 1.15.
        switch (cond) {
            case 1 -> base = 0.6;
            case 2 -> base = 0.55;
            case 3 -> base = 0.9;
            default -> base = 0.3;
        }
        this.decay = base + (role.equals("BURNT_FOREST") || role.equals("RADIOACTIVE_WASTELAND") ? 0.15 : 0)
                + (tale == V6Haus.Story.TOT || tale == V6Haus.Story.QUARANTAENE || tale == V6Haus.Story.OMA ? 0.1 : 0);
        // Example: a draw of 20 gives level 0.38, so a glass pane counts as broken when its hash
        // fraction is below 0.19.
        this.level = 0.18 + bauten.rnd(30, 900) / 100.0
                + (role.equals("RADIOACTIVE_WASTELAND") || role.equals("BURNT_FOREST") ? 0.1 : 0);
        // The walk model must exist before the first placer runs, since every add call checks it.
        this.walk = new Walk();
        // Props must be collected before any placer, because freeCell and the wall checks call
        // propClear, which reads this list.
        collectProps();
        // Placers run in priority order: tape and sheeting claim window and door cells first,
        // gutters the eaves, then the entrance, and decals last take whatever cells remain.
        tape();
        plastic();
        gutters();
        entrance();
        notes();
        photos();
        calendar();
        drawings();
        posters();
        interiorDecals();
        facadeDecals();
        // Only here do accepted items reach bauten; until then they live in over and items.
        write();
    }

    // ============================================================== cells & queries

    private static BlockState deko(String name, String... props) {
        // May return null; dress treats a null note state as the decoration blocks being absent,
        // and add refuses any item holding a null state.
        return V5Decor.b(NS + name, props);
    }

    private static long key(int a, int y, int d) {
        // Packs the three coordinates into one long with a 4096 offset per field: a in the top
        // bits, y 20 bits above d. Example (0, 1, -1) packs a field 4096, y field 4097, d field
        // 4095; d + 4096 must stay below 2^20 or it spills into the y field.
        return ((long) (a + 4096) << 40) | ((long) (y + 4096) << 20) | (d + 4096);
    }

    private static String idOf(BlockState s) {
        // Null states map to the empty id; an empty result from V5Decor falls back to V6Bauten's
        // lookup.
        if (s == null) return "";
        String id = V5Decor.idOf(s);
        return id.isEmpty() ? V6Bauten.idOf(s) : id;
    }

    private boolean taken(int a, int y, int d) {
        return over.containsKey(key(a, y, d));
    }

    /** A free, untagged cell inside the plot, not on the ground layer and clear of props. */
    private boolean freeCell(int a, int y, int d) {
        // The ground layer y = 0 is never decorated, and tagged cells stay reserved for their tag
        // owner.
        if (!bauten.in(a, d) || y == 0 || taken(a, y, d) || !bauten.free(a, y, d)
                || bauten.tagAt(a, y, d) != 0) return false;
        // Below ground a cell must hold the AIR state itself, not merely report free.
        if (y < 0 && bauten.get(a, y, d) != V6Bauten.AIR) return false;
        // The prop test runs last since it loops over every collected prop.
        return propClear(a, y, d);
    }

    /** A free cell in the row just in front of the plot (d = -1). */
    private boolean vergeCell(int a, int y, int d) {
        // Cells in the row d = -1 outside the plot, within the plot's width and at y >= 1;
        // outsideTaken keeps them apart from outside cells already claimed elsewhere.
        return !bauten.in(a, d) && d == -1 && a >= 0 && a < bauten.A && y >= 1 && !taken(a, y, d) && !bauten.outsideTaken(a, y, d);
    }

    /**
     * Either an ordinary free cell in the plot or a verge cell in front of it.
     */
    private boolean placeable(int a, int y, int d) {
        return freeCell(a, y, d) || vergeCell(a, y, d);
    }

    /**
     * Id substrings that rule out a wall face; matching is by contains, so "_wall" also excludes
     * stone walls and "sand" also hits sandstone, which wallKind re-admits.
     */
    private static final String[] NOT_A_WALL = {"pane", "glass", "door", "fence", "bars", "leaves", "_stairs", "_slab", "_wall",
            "lantern", "torch", "wool", "carpet", "ladder", "chain", "sign", "banner", "button", "lever", "vine", "lichen",
            "cobweb", "snow", "bed", "cake", "candle", "head", "skull", "pot", "campfire", "scaffolding", "ice", "slime", "honey",
            "rail", "anvil", "chest", "barrel", "cauldron", "composter", "bell", "farmland", "dirt_path", "soul_sand", "mud", "hopper",
            "grindstone", "lectern", "jukebox", "crafting", "furnace", "smoker", "beehive", "bookshelf", "_log", "litter", "sand",
            "gravel", "powder", "trapdoor", "path"};

    /** Cached wallKind bits per state. */
    private static final Map<BlockState, Integer> WALL_KIND = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Cached isProp result per state.
     */
    private static final Map<BlockState, Boolean> PROP_STATE = new java.util.concurrent.ConcurrentHashMap<>();

    /** Vanilla id parts that can be walked through. */
    private static final String[] PASS_SUFFIX = {"_carpet", "_door", "_trapdoor", "_button", "_pressure_plate", "_sign", "_banner",
            "fence_gate", "torch", "_rail", "rail", "ladder", "cobweb", "vine", "lever", "_sapling", "tripwire", "potted_"};
    /**
     * Plant substrings, consulted only for ids that don't end in "_block".
     */
    private static final String[] PLANTS = {"grass", "fern", "flower", "tulip", "poppy", "dandelion", "daisy", "bluet",
            "orchid", "allium", "cornflower", "lily", "bush", "roots", "wheat", "carrots", "potatoes", "beetroots",
            "petals", "sweet_berry"};
    /**
     * Path names that are passable whatever namespace they carry.
     */
    private static final Set<String> SOFT = Set.of("air", "cave_air", "light", "structure_void", "water", "snow",
            "leaf_litter", "glow_lichen", "moss_carpet");
    /** Cached walk flags per state. */
    private static final Map<BlockState, Integer> FLAGS = new ConcurrentHashMap<>();

    private static boolean isProp(String id) {
        // Prefix match against PROP_NS; that array is set during class initialisation, which
        // finishes before any instance method runs.
        for (String ns : PROP_NS) if (id.startsWith(ns)) return true;
        return false;
    }

    private static boolean isProp(BlockState s) {
        // Null and AIR are never props; other states are judged by the V5Decor id only, with no
        // fallback lookup.
        if (s == null || s == V6Bauten.AIR) return false;
        Boolean b = PROP_STATE.get(s);
        if (b == null) {
            // Concurrent callers may both compute the value, but they store the same boolean.
            PROP_STATE.put(s, b = isProp(V5Decor.idOf(s)));
        }
        return b;
    }

    /** Positions of all furniture props in and around the house. */
    private final List<int[]> props = new ArrayList<>();

    private void collectProps() {
        // Vertical scan range; example floors 2 and story 4 without cellar scans y = 1 to 10, and
        // 29 is never exceeded.
        int ulo = cellar ? -6 : 1;
        int uhi = Math.min(29, floors * story + 2);
        // Scans three cells around the house, clipped to the plot, which matches the three-cell
        // radius propClear filters by.
        for (int d = Math.max(0, minD - 3); d <= Math.min(bauten.D - 1, maxD + 3); d++)
            for (int a = Math.max(0, minA - 3); a <= Math.min(bauten.A - 1, maxA + 3); a++)
                for (int y = ulo; y <= uhi; y++) if (isProp(bauten.get(a, y, d))) props.add(new int[]{a, y, d});
    }

    /** True when no nearby prop overlaps the cell or the space in front of the prop. */
    private boolean propClear(int a, int y, int d) {
        // Cheap filter first: only props within three cells sideways and from two below to one
        // above can reach the cell.
        for (int[] p : props) {
            if (Math.abs(p[0] - a) > 3 || Math.abs(p[2] - d) > 3) continue;
            if (p[1] < y - 2 || p[1] > y + 1) continue;
            if (blocks(p[0], p[1], p[2], a, y, d)) return false;
        }
        return true;
    }

    /**
     * Does the prop at (pa,py,pd) get in the way of the cell (ta,ty,td)? True when the rotated collision box (shrunk by a margin)
     * overlaps the cell, or, for oriented props, when the cell lies in the usage zone in front of the prop at body height.
     */
    private boolean blocks(int pa, int py, int pd, int ta, int ty, int td) {
        // Geometry comes from the prop's id box, in sixteenths of a block, plus its facing;
        // unfaced props use the north turn.
        BlockState st = bauten.get(pa, py, pd);
        String id = V5Decor.idOf(st);
        double[] box = V6Bauten.box(id);
        String f = V5Decor.facingOf(st);
        int pfl = localOf(f == null ? "north" : f);
        double x0 = box[0], z0 = box[1], x1 = box[2], z1 = box[3];
        double yTop = box[4];
        // Rotates the box one quarter turn per step inside the 16 by 16 square; example box
        // (0,0,16,4) becomes (12,0,16,16) after one step.
        for (int r = 0; r < pfl; r++) { double nx0 = 16 - z1, nz1 = 16 - z0; double t0 = x0, t1 = x1; x0 = nx0; z0 = t0; x1 = nz1; z1 = t1; }
        // Raised props reach down a whole block below their own cell.
        double yBot = V5Decor.raised(id) ? -16.0 : 0.0;
        // Target cell bounds in the prop's local sixteenths.
        double cx0 = 16.0 * (ta - pa), cx1 = cx0 + 16, cz0 = 16.0 * (td - pd), cz1 = cz0 + 16, cy0 = 16.0 * (ty - py), cy1 = cy0 + 16;
        double margin = 0.6;
        // Overlap must exceed 1.2 sixteenths on all three axes after shrinking the box by 0.6, so
        // boxes that only touch a cell's edge don't block it.
        if (Math.min(x1 - margin, cx1) - Math.max(x0 + margin, cx0) > 1.2
                && Math.min(yTop - margin, cy1) - Math.max(yBot + margin, cy0) > 1.2
                && Math.min(z1 - margin, cz1) - Math.max(z0 + margin, cz0) > 1.2) return true;
        // Without a facing there is no usage zone, so only the box overlap counts.
        if (f == null) return false;
        // Facing relative to the model's own turn, picking which side the usage zone lies on.
        int raz = Math.floorMod(pfl - V5Decor.facingTurn(id), 4);
        double height = Math.min(yTop - yBot, 20);
        // The zone only applies between 25% and 80% of the prop's height (capped at 20), so a cell
        // above or at the foot of the prop stays usable.
        if (cy1 < yBot + 0.25 * height || cy0 > yBot + 0.8 * height) return false;
        double ux0, ux1, uz0, uz1;
        // Each zone reaches 12 sixteenths out from one box face and is inset by 2 on both sides.
        switch (raz) { // usage zone in front of the prop's facing
            case 0 -> { ux0 = x0 + 2; ux1 = x1 - 2; uz0 = z0 - 12; uz1 = z0; }
            case 1 -> { ux0 = x1; ux1 = x1 + 12; uz0 = z0 + 2; uz1 = z1 - 2; }
            case 2 -> { ux0 = x0 + 2; ux1 = x1 - 2; uz0 = z1; uz1 = z1 + 12; }
            default -> { ux0 = x0 - 12; ux1 = x0; uz0 = z0 + 2; uz1 = z1 - 2; }
        }
        // Uses >=, so a zone that only touches the cell still blocks it, unlike the box test
        // above.
        return Math.min(ux1, cx1) >= Math.max(ux0, cx0) && Math.min(uz1, cz1) >= Math.max(uz0, cz0);
    }

    /** Bits: 1 = wall face, 2 = solid support (wall faces and logs), 4 = log/wood. Only vanilla blocks count. */
    private static int wallKind(BlockState s) {
        // Cached per state; the bits depend only on the id.
        Integer c = WALL_KIND.get(s);
        if (c != null) return c;
        String id = idOf(s);
        int bits = 0;
        // Non-vanilla ids get 0, so modded blocks never count as walls or supports.
        if (id.startsWith("minecraft:")) {
            boolean log = id.endsWith("_log") || id.endsWith("_wood");
            boolean solid = true;
            for (String not : NOT_A_WALL) {
                if (id.contains(not)) solid = false;
            }
            // These end in a NOT_A_WALL substring ("sand", "mud", "snow") yet are full blocks, so
            // they are re-admitted.
            if (id.endsWith("sandstone") || id.endsWith("mud_bricks") || id.endsWith("packed_mud") || id.endsWith("snow_block"))
                solid = true;
            // Example: stone gives 1|2 = 3; oak_log contains "_log", so it is not a face but gives
            // 2|4 = 6.
            bits = (solid ? 1 : 0) | (solid || log ? 2 : 0) | (log ? 4 : 0);
        }
        WALL_KIND.put(s, bits);
        return bits;
    }

    /** A wall face a decal can be stuck to. */
    private boolean solidWall(int a, int y, int d) {
        // Bit 1 only: a true wall face.
        return wallOf(a, y, d, 1);
    }

    /** A wall face or log a hanging item can be attached to. */
    private boolean hangWall(int a, int y, int d) {
        // Mask 5 takes a face or a log; oak_log (6) passes since 6 & 5 = 4.
        return wallOf(a, y, d, 5);
    }

    private boolean wallOf(int a, int y, int d, int minKind) {
        if (!bauten.in(a, d)) return false;
        BlockState s = bauten.get(a, y, d);
        // Cells claimed by another item or carrying a tag never count as walls.
        if (s == null || s == V6Bauten.AIR || taken(a, y, d) || bauten.tagAt(a, y, d) != 0) return false;
        return (wallKind(s) & minKind) != 0;
    }

    /** The cell in front of a wall item: outside the plot, free, tagged or passable non-prop blocks. */
    private boolean openFront(int a, int y, int d) {
        // Everything outside the plot is treated as open.
        if (!bauten.in(a, d)) return true;
        BlockState s = bauten.get(a, y, d);
        // Empty cells are open when free, tagged or below y = 1.
        if (s == null || s == V6Bauten.AIR) return bauten.free(a, y, d) || bauten.tagAt(a, y, d) != 0 || y < 1;
        int f = flags(s);
        // A block is open only when passable and not a furniture prop.
        return (f & 1) != 0 && !isProp(s);
    }

    /** A solid support block; an unset ground-layer cell counts as solid. */
    private boolean solidBlock(int a, int y, int d) {
        if (!bauten.in(a, d)) return false;
        BlockState s = bauten.get(a, y, d);
        // An unset ground-layer cell is taken as terrain and therefore as support.
        if (y == 0 && s == null) return true;
        if (s == null || s == V6Bauten.AIR || taken(a, y, d) || bauten.tagAt(a, y, d) != 0) return false;
        // Bit 2 includes logs as well as wall faces.
        return (wallKind(s) & 2) != 0;
    }

    /** Plaster-like facade materials. */
    private static boolean plaster(String id) {
        return id.contains("terracotta") || id.contains("calcite") || id.contains("concrete")
                || id.contains("quartz") || id.contains("diorite") || id.contains("smooth_sandstone");
    }

    /** Local side index of a world direction name. */
    private int localOf(String dir) {
        // Unknown names fall back to side 0.
        for (int i = 0; i < 4; i++) if (bauten.dir(i).equals(dir)) return i;
        return 0;
    }

    private static String cw(String dir) {
        // Next name in the clockwise table; names not in it come back unchanged.
        for (int i = 0; i < 4; i++) if (CW[i].equals(dir)) return CW[(i + 1) % 4];
        return dir;
    }

    /** Local side to the left of a viewer looking along the given local side. */
    private int viewerLeft(int fill) {
        // Goes through world names: the side's world direction is turned clockwise and mapped back
        // to a local index.
        return localOf(cw(bauten.dir(fill)));
    }

    // ============================================================== the item engine

    private static final class Item {
        /**
         * Label used for refusal and placement counts in V6Bauten.FAILS.
         */
        final String what;
        /**
         * A translucent item counts all its cells against MAX_TRANSLUCENT.
         */
        final boolean translucent;
        /**
         * cells, states and tags are parallel lists: entry i of each describes one block.
         */
        final List<int[]> cells = new ArrayList<>();
        final List<BlockState> states = new ArrayList<>();
        /**
         * Tag 0 is written with set, any other tag with tagged.
         */
        final List<Byte> tags = new ArrayList<>();

        Item(String what, boolean translucent) {
            this.what = what;
            this.translucent = translucent;
        }

        void add(int a, int y, int d, BlockState s, byte tag) {
            cells.add(new int[]{a, y, d});
            states.add(s);
            tags.add(tag);
        }
    }

    /**
     * Empty items are refused so placers can hand over a partly built run without checking.
     */
    private boolean add(Item it) {
        if (it.cells.isEmpty()) return false;
        // All-or-nothing: with 10 translucent cells already placed, a 3-cell sheet gives 13 > 12
        // and is refused whole.
        if (it.translucent && translucent + it.cells.size() > MAX_TRANSLUCENT) return false;
        Set<Long> own = new HashSet<>();
        for (int i = 0; i < it.cells.size(); i++) {
            int[] c = it.cells.get(i);
            // A null state, a cell already claimed, or the same cell twice in one item refuses the
            // whole item.
            if (it.states.get(i) == null || taken(c[0], c[1], c[2]) || !own.add(key(c[0], c[1], c[2]))) return false;
        }
        // The walk test comes last since it may rerun the BFS; refusals are counted per item
        // label.
        if (!walk.allows(it)) {
            V6Bauten.FAILS.merge("deko-walk:" + it.what, 1, Integer::sum);
            return false;
        }
        for (int i = 0; i < it.cells.size(); i++) {
            int[] c = it.cells.get(i);
            // Only now are the cells claimed, so a refused item leaves over untouched.
            over.put(key(c[0], c[1], c[2]), it.states.get(i));
        }
        if (it.translucent) translucent += it.cells.size();
        items.add(it);
        return true;
    }

    /** Namespaces of furniture mods whose blocks count as props. */
    private static final String[] PROP_NS = ModSuccession.withSuccessorPrefixes("doomsday_decoration:",
            "zcraft_decorations:", "horror_element_mod:", "refurbished_furniture:", "mcwfurnitures:");

    /**
     * Furniture ids whose top is used for table notes by surfaces.
     */
    private static final Set<String> SURFACES = Set.of("doomsday_decoration:table", "doomsday_decoration:desk",
            "doomsday_decoration:desk_2", "doomsday_decoration:desk_3", "doomsday_decoration:woodendrawer",
            "doomsday_decoration:woodendrawer_2", "doomsday_decoration:woodencabinet", "doomsday_decoration:woodencabinet_2",
            "doomsday_decoration:metalcabinet");

    /** Border cells of the room with a hanging wall behind them at height y, as {a, d, side}; cells of smaller rooms excluded. */
    private List<int[]> spots(int[] r, int y) {
        // Every border cell is listed once per adjacent outer side (corner cells twice), with the
        // side pointing toward the wall.
        List<int[]> all = new ArrayList<>();
        for (int x = r[0]; x <= r[2]; x++) {
            all.add(new int[]{x, r[1], 0});
            all.add(new int[]{x, r[3], 2});
        }
        for (int z = r[1]; z <= r[3]; z++) {
            all.add(new int[]{r[0], z, 3});
            all.add(new int[]{r[2], z, 1});
        }
        List<int[]> out = new ArrayList<>();
        for (int[] c : all) {
            // The wall cell lies one step from the border cell toward its side.
            int a = c[0] + V6Bauten.DA[c[2]], d = c[1] + V6Bauten.DD[c[2]];
            boolean in = a >= r[0] && a <= r[2] && d >= r[1] && d <= r[3];
            // Skipped when the step lands inside the room, the wall can't hold a hanging item, or
            // the border cell belongs to a smaller nested room.
            if (in || !hangWall(a, y, d) || inOtherRoom(r, c[0], c[1])) continue;
            out.add(c);
        }
        return out;
    }

    private boolean inOtherRoom(int[] r, int a, int d) {
        // Only rooms on the same floor and floor height with a strictly smaller area count, so the
        // smaller room owns shared cells; the room itself is skipped by identity.
        int area = (r[2] - r[0] + 1) * (r[3] - r[1] + 1);
        for (int[] o : rooms) {
            if (o == r || o[5] != r[5] || o[4] != r[4]) continue;
            if (a >= o[0] && a <= o[2] && d >= o[1] && d <= o[3] && (o[2] - o[0] + 1) * (o[3] - o[1] + 1) < area) return true;
        }
        return false;
    }

    /** A single-cell item on a wall, facing away from the wall on side {@code fill}. Decals need a solid wall face. */
    private boolean onWall(String what, boolean allowNear, int a, int y, int d, int fill, boolean translucent, String path, String... props) {
        // Paths ending in "_decal" need a true wall face; other items accept logs too.
        boolean coatItem = path.endsWith("_decal");
        if (!placeable(a, y, d)) return false;
        if (coatItem ? !solidWall(a + V6Bauten.DA[fill], y, d + V6Bauten.DD[fill]) : !hangWall(a + V6Bauten.DA[fill], y, d + V6Bauten.DD[fill])) return false;
        // The cell on the opposite side, where a viewer would stand, must be open.
        if (!openFront(a - V6Bauten.DA[fill], y, d - V6Bauten.DD[fill])) return false;
        // Inside the plot, cells bauten.near reports are skipped unless allowNear is set.
        if (bauten.in(a, d) && bauten.near(a, y, d) && !allowNear) return false;
        String[] pr = new String[props.length + 2];
        pr[0] = "facing";
        // Facing goes first and points away from the wall: with fill 2 the item faces
        // bauten.dir(0).
        pr[1] = bauten.dir((fill + 2) % 4);
        System.arraycopy(props, 0, pr, 2, props.length);
        Item it = new Item(what, translucent);
        it.add(a, y, d, deko(path, pr), (byte) 0);
        return add(it);
    }

    // ============================================================== deterministic helpers

    private long[] mix(long... more) {
        // Seed array for bauten's draws: salt first, then the call's own tags.
        long[] m = new long[more.length + 1];
        m[0] = salt;
        System.arraycopy(more, 0, m, 1, more.length);
        return m;
    }

    private int pickFrom(int[] from, long... more) {
        // Picks one element of from using the salted tags.
        return from[bauten.rnd(from.length, mix(more))];
    }

    private boolean chance(double p, long... more) {
        return bauten.chance(p, mix(more));
    }

    private int rnd(int n, long... more) {
        return bauten.rnd(n, mix(more));
    }

    /** First room carrying any of the uses. */
    private int[] room(String... uses) {
        // The order of the given uses is a preference: every room is searched for the first use
        // before the second.
        for (String u : uses) for (int i = 0; i < this.uses.size(); i++) if (this.uses.get(i).equals(u)) return rooms.get(i);
        return null;
    }

    private List<int[]> roomsOf(String... uses) {
        List<int[]> out = new ArrayList<>();
        for (String u : uses) for (int i = 0; i < this.uses.size(); i++)
            if (this.uses.get(i).equals(u) && !out.contains(rooms.get(i))) out.add(rooms.get(i));
        return out;
    }

    /** The first room on the highest floor. */
    private int[] lastRoom() {
        // Strict > keeps the first room found on the highest floor.
        int[] out = null;
        for (int[] r : rooms) {
            if (out == null || r[5] > out[5]) out = r;
        }
        return out;
    }

    // ============================================================== notes

    /** Note variants per story, in order of preference. */
    private int[] notesOf() {
        // Preference order; notes walks each array with one pointer and never steps back.
        return switch (tale) {
            case FLUCHT -> new int[]{0, 2, 3, 4, 6, 7, 5};
            case BARRIKADE -> new int[]{8, 9, 10, 11, 12, 13, 14, 15};
            case PREPPER -> new int[]{18, 16, 17, 19, 20, 21, 22, 23};
            case OMA -> new int[]{24, 25, 26, 27, 28, 29, 30, 31};
            case QUARANTAENE -> new int[]{33, 34, 36, 37, 38, 39, 35};
            case GEPLUENDERT -> new int[]{40, 41, 42, 43};
            case ARZT -> new int[]{44, 45, 46, 47};
            case WG -> new int[]{48, 49, 50, 51};
            case JAEGER -> new int[]{52, 53, 17};
            case FEIER -> new int[]{54, 55};
            case FUNKER -> new int[]{56, 57, 58, 59, 17};
            case HANDWERKER -> new int[]{22, 20, 3};
            case TOT -> new int[]{15, 34, 35, 38};
            case BESETZT -> new int[]{60, 62, 63};
            default -> new int[]{6, 3, 33, 59};
        };
    }

    /** The note pinned beside the front door, or -1 for none. */
    private int doorNote() {
        // FLUCHT picks between two variants with an even draw; stories without a door note return
        // -1.
        return switch (tale) {
            case FLUCHT -> chance(0.5, 701) ? 1 : 5;
            case QUARANTAENE -> 32;
            case BESETZT -> 61;
            default -> -1;
        };
    }

    /**
     * Target is 2 plus a draw below 4; the door note, up to two furniture notes, two passes over
     * the rooms and a final floor pass all feed the same pointer into the pool.
     */
    private void notes() {
        int[] pool = notesOf();
        int target = 2 + rnd(4, 702);
        int done = 0;
        int dn = doorNote();
        if (dn >= 0 && !back && entryNote(dn)) {
            usedNotes.add(dn);
            done++;
        }
        // p indexes the pool; furniture caps table notes at two.
        int p = 0, furniture = 0;
        for (int[] s : surfaces()) {
            if (done >= target || p >= pool.length || furniture >= 2) break;
            while (p < pool.length && usedNotes.contains(pool[p])) p++;
            if (p >= pool.length) break;
            if (tableNote(s, pool[p])) {
                usedNotes.add(pool[p]);
                done++;
                furniture++;
            }
        }
        // story-specific rooms first
        List<int[]> prio = new ArrayList<>();
        // Arrow cases don't fall through, so each story adds only its own rooms.
        switch (tale) {
            case BARRIKADE, QUARANTAENE, WG, TOT -> {
                int[] top = lastRoom();
                if (top != null) prio.add(top);
            }
            case OMA -> prio.addAll(roomsOf("wohnen", "wohnkueche", "kueche", "schlafen"));
            case ARZT -> prio.addAll(roomsOf("praxis", "buero"));
            case FUNKER -> prio.addAll(roomsOf("arbeit", "kind", "schlafen"));
            default -> {
            }
        }
        // All other rooms follow in their original order, keeping the story rooms at the front.
        for (int[] r : rooms) if (!prio.contains(r)) prio.add(r);

        // some stories drop notes on the floor, otherwise they go on the wall
        boolean floorTime = tale == V6Haus.Story.GEPLUENDERT || tale == V6Haus.Story.FLUCHT || tale == V6Haus.Story.TOT;
        // A second pass gives rooms that failed the first another draw: the floor roll includes
        // the pass number.
        for (int pass = 0; pass < 2 && done < target; pass++) {
            for (int[] r : prio) {
                // Once the target is met the rest of the loop does nothing.
                if (done >= target || p >= pool.length) continue;
                while (p < pool.length && usedNotes.contains(pool[p])) p++;
                if (p >= pool.length) break;
                // Floor notes only for the three floor stories and only on a 40% roll; if that
                // fails or the roll misses, the wall is tried.
                boolean placed = (floorTime && chance(0.4, r[0], r[1], pass, 703) && floorNote(r, pool[p]))
                        || wallNote(r, pool[p]);
                if (placed) {
                    usedNotes.add(pool[p]);
                    done++;
                }
            }
        }
        // Last resort: floor notes in any story until at least two notes exist.
        for (int[] r : prio) {
            if (done >= 2 || p >= pool.length) break;
            while (p < pool.length && usedNotes.contains(pool[p])) p++;
            if (p < pool.length && floorNote(r, pool[p])) {
                usedNotes.add(pool[p]);
                done++;
            }
        }
        // Per-house note count, capped at 5, recorded for statistics.
        V6Bauten.FAILS.merge("deko-notes-per-house:" + Math.min(done, 5), 1, Integer::sum);
    }

    /**
     * Returns 1 or 3 when the a offset to the room centre is larger (tie included), else 2 or 0.
     * Example: room a 0..6, d 0..2, cell (0,1): centre (3,1), offsets 3 and 0, so 1.
     */
    private static int towardMiddle(int a, int d, int[] room) {
        int ca = (room[0] + room[2]) / 2, cd = (room[1] + room[3]) / 2;
        int da = ca - a, dd = cd - d;
        return Math.abs(da) >= Math.abs(dd) ? (da >= 0 ? 1 : 3) : (dd >= 0 ? 2 : 0);
    }

    /** Free cells on top of tables and cabinets, as {a, y, d, facing}; tables first. */
    private List<int[]> surfaces() {
        List<int[]> out = new ArrayList<>();
        for (int[] r : rooms) {
            // Furniture stands on the room's r[4] layer; the note goes one cell above it.
            int y = r[4];
            for (int z = r[1]; z <= r[3]; z++)
                for (int x = r[0]; x <= r[2]; x++) {
                    BlockState st = bauten.get(x, y, z);
                    if (st == null || !SURFACES.contains(V5Decor.idOf(st)) || !freeCell(x, y + 1, z)) continue;
                    String id = V5Decor.idOf(st);
                    String f = V5Decor.facingOf(st);
                    // Tables have no facing, so the note faces the room centre; other furniture
                    // uses its facing corrected by facingTurn.
                    int facing = id.endsWith(":table") ? -1
                            : Math.floorMod(localOf(f == null ? "north" : f) - V5Decor.facingTurn(id), 4);
                    if (facing < 0) facing = towardMiddle(x, z, r);
                    out.add(new int[]{x, y + 1, z, facing});
                }
        }
        // List.sort is stable, so tables move ahead while each group keeps its scan order.
        out.sort((x, b) -> Boolean.compare(!idOf(bauten.get(x[0], x[1] - 1, x[2])).endsWith(":table"),
                !idOf(bauten.get(b[0], b[1] - 1, b[2])).endsWith(":table")));
        return out;
    }

    private boolean tableNote(int[] s, int variant) {
        Item it = new Item("note_table", false);
        // One-cell item on top of the furniture, attached to the table surface.
        it.add(s[0], s[1], s[2], deko("note", "facing", bauten.dir(s[3]), "attach", "table", "variant", String.valueOf(variant)), (byte) 0);
        return add(it);
    }

    /** A note on one of the room's walls. */
    private boolean wallNote(int[] r, int variant) {
        // Notes hang one layer above r[4]; the spots loop starts at a random index and wraps,
        // trying each spot once.
        int y = r[4] + 1;
        List<int[]> ss = spots(r, y);
        int n = rnd(Math.max(1, ss.size()), variant, 704);
        for (int j = 0; j < ss.size(); j++) {
            int[] s = ss.get((j + n) % ss.size());
            if (onWall("note_wall", false, s[0], y, s[1], s[2], false, "note", "attach", "wall", "variant", String.valueOf(variant)))
                return true;
        }
        return false;
    }

    /** A note lying on the room's floor. */
    private boolean floorNote(int[] r, int variant) {
        // Scans every floor cell once from a random offset. Example: a 3 by 2 room (n = 6) with
        // offset 4 visits cells 4, 5, 0, 1, 2, 3.
        int y = r[4];
        int areaX = r[2] - r[0] + 1;
        int n = areaX * (r[3] - r[1] + 1);
        int offset = rnd(n, variant, 705);
        for (int j = 0; j < n; j++) {
            int i = (j + offset) % n;
            // Cell index i maps to column i % areaX and row i / areaX.
            int a = r[0] + i % areaX, dl = r[1] + i / areaX;
            // Needs a free cell away from near cells and a solid block underneath.
            if (!freeCell(a, y, dl) || bauten.near(a, y, dl) || !solidBlock(a, y - 1, dl)) continue;
            Item it = new Item("note_floor", false);
            // Each floor note gets its own random facing.
            it.add(a, y, dl, deko("note", "facing", bauten.dir(rnd(4, a, dl, 706)), "attach", "floor", "variant",
                    String.valueOf(variant)), (byte) 0);
            if (add(it)) return true;
        }
        return false;
    }

    // ============================================================== photos

    /** Photo variants per story. */
    private int[] photosOf() {
        // Variant pools for photo frames; default stories use the widest pool.
        return switch (tale) {
            case FLUCHT -> new int[]{0, 3, 4, 10};
            case OMA -> new int[]{5, 11, 1, 10};
            case QUARANTAENE, TOT -> new int[]{8, 1, 0};
            case ARZT -> new int[]{7, 1, 9};
            case WG -> new int[]{9, 4, 6};
            case JAEGER -> new int[]{9, 3, 11};
            case FEIER -> new int[]{2, 0, 10};
            case BESETZT -> new int[]{6, 9};
            default -> new int[]{0, 1, 3, 4, 9, 10, 6, 7};
        };
    }

    /** Frame tilt by house condition. */
    private String tilt(long salt) {
        // c is a fraction in [0,1) from the top 53 hash bits. cond 0 gives 80% straight, 15%
        // crooked, 5% broken; cond 3 gives 20/40/40; others 40/40/20.
        double c = (bauten.h(mix(salt, 710)) >>> 11) * 0x1.0p-53f;
        return switch (cond) {
            case 0 -> c < 0.8 ? "straight" : c < 0.95 ? "crooked" : "broken";
            case 3 -> c < 0.2 ? "straight" : c < 0.6 ? "crooked" : "broken";
            default -> c < 0.4 ? "straight" : c < 0.8 ? "crooked" : "broken";
        };
    }

    /**
     * want is 1 plus a draw below 3; variants cycle from a random start, and each listed room gets
     * one try.
     */
    private void photos() {
        int[] sm = photosOf();
        int want = 1 + rnd(3, 711);
        int placed = 0, i = rnd(sm.length, 712);
        for (int[] r : roomsOf("wohnen", "wohnkueche", "schlafen", "praxis", "chef", "arbeit")) {
            if (placed >= want) break;
            // Example: a pool of 4 with start i = 2 gives variant sm[2] for the first photo and
            // sm[3] for the second.
            int v = sm[(placed + i) % sm.length];
            if (framed(r, v, r[0] * 31L + r[5])) placed++;
        }
        // Rooms used as "kind" always try one extra photo regardless of want.
        for (int[] r : roomsOf("kind"))
            framed(r, chance(0.5, r[0], r[5], 713) ? 2 : 8, r[0] * 31L + r[5] + 77);
    }

    /**
     * The salt parameter is a call tag for tilt and rnd; mix still puts the field salt in front.
     */
    private boolean framed(int[] r, int variant, long salt) {
        int y = r[4] + 1;
        List<int[]> ss = spots(r, y);
        String tilt = tilt(salt);
        // Broken frames are submitted as translucent, so they count against the cap.
        boolean broken = tilt.equals("broken");
        int n = rnd(Math.max(1, ss.size()), salt, 714);
        for (int j = 0; j < ss.size(); j++) {
            int[] s = ss.get((j + n) % ss.size());
            if (onWall("photo_frame", false, s[0], y, s[1], s[2], broken, "photo_frame", "variant",
                    String.valueOf(variant), "tilt", tilt)) return true;
        }
        return false;
    }

    // ============================================================== calendar

    private void calendar() {
        // The first kitchen or living kitchen gets a calendar on a 75% roll.
        int[] kitchen = room("kueche", "wohnkueche");
        if (kitchen == null || !chance(0.75, 720)) return;
        int kind = switch (tale) {
            case OMA -> 1;
            case FEIER -> 2;
            // Variant 0 appears twice in the pick list, so it comes up twice as often as the
            // others.
            default -> pickFrom(new int[]{0, 3, 0, 1, 2}, 721);
        };
        int y = kitchen[4] + 1;
        List<int[]> ss = spots(kitchen, y);
        // The spot list is walked from a random start and the first accepted calendar ends the
        // method.
        int n = rnd(Math.max(1, ss.size()), 722);
        for (int j = 0; j < ss.size(); j++) {
            int[] s = ss.get((j + n) % ss.size());
            if (onWall("wall_calendar", false, s[0], y, s[1], s[2], false, "wall_calendar", "variant", String.valueOf(kind)))
                return;
        }
    }

    // ============================================================== drawings

    private void drawings() {
        // Drawing variants per story, cycled per room from a random start.
        int[] order = switch (tale) {
            case FLUCHT -> new int[]{4, 0, 5};
            case BARRIKADE -> new int[]{7, 3, 6};
            case QUARANTAENE, TOT -> new int[]{7, 6, 1};
            case FEIER -> new int[]{0, 5, 2};
            default -> new int[]{0, 1, 2, 5, 4, 3};
        };
        for (int[] r : roomsOf("kind")) {
            // Each "kind" room wants 1 plus a draw below 3 drawings.
            int want = 1 + rnd(3, r[0], r[5], 730);
            int y = r[4] + 1;
            List<int[]> ss = spots(r, y);
            int n = rnd(Math.max(1, ss.size()), r[0], r[5], 731), v = rnd(order.length, r[0], r[5], 732), placed = 0;
            for (int j = 0; j < ss.size() && placed < want; j++) {
                int[] s = ss.get((j + n) % ss.size());
                // Only an accepted drawing advances the variant, so refused spots don't skip one.
                int kind = order[(placed + v) % order.length];
                if (onWall("child_drawing", false, s[0], y, s[1], s[2], false, "child_drawing", "variant",
                        String.valueOf(kind))) placed++;
            }
        }
    }

    // ============================================================== posters

    /** Posters on the street front beside the door, and sometimes one inside a living room. */
    private void posters() {
        // No poster source for this decor means no posters at all.
        V6Plakate pl = V6Plakate.of(bauten.decor());
        if (pl == null) return;
        if (!back) {
            // Street posters go in the row in front of the front wall, against minD with fill 2.
            int d = minD - 1;
            // Shops want 1 plus a draw below 2; others 0, 1 or 2, with a second poster only 15% of
            // the time.
            int want = shop ? 1 + rnd(2, 870) : (chance(0.5, 871) ? 1 : 0) + (chance(0.15, 872) ? 1 : 0);
            int placed = 0;
            // offsets from the door, nearest first
            int[] ofs = {2, -2, 3, -3, 4, -4, 1, -1, 5, -5, 6, -6};
            for (int i = 0; i < ofs.length && placed < want; i++) {
                int a = doorA + ofs[i];
                if (a < minA || a > maxA) continue;
                // kind below 22 tries a wide poster and 22 to 37 a tall one; when those fail, the
                // else branch still tries a single poster in that cell.
                int kind = rnd(100, 874, i);
                if (kind < 22 && posterWide(pl, a, 2, d, 2, true)) placed++;
                else if (kind >= 22 && kind < 38 && posterTall(pl, a, 1, d, 2, true)) placed++;
                else if (posterSingle(pl, a, 2, d, 2, true)) placed++;
            }
        }
        // On a 30% roll at most one indoor poster is placed for the whole house, two layers above
        // the room floor.
        if (chance(0.3, 880)) for (int[] r : roomsOf("wohnen", "wohnkueche", "kueche", "kind", "arbeit", "buero")) {
            int y = r[4] + 2;
            // Rooms whose story is 2 or less have no room for a poster at that height.
            if (y >= r[4] + story) continue;
            List<int[]> ss = spots(r, y);
            int n = rnd(Math.max(1, ss.size()), r[0], r[5], 881);
            for (int i = 0; i < ss.size(); i++) {
                int[] s = ss.get((i + n) % ss.size());
                if (posterSingle(pl, s[0], y, s[1], s[2], false)) return;
            }
        }
    }

    /**
     * The card is only peeked until the item is accepted, then committed, so a refused placement
     * uses up no card.
     */
    private boolean posterSingle(V6Plakate pl, int a, int y, int d, int fill, boolean fromStreet) {
        if (!posterCell(a, y, d, fill, fromStreet)) return false;
        int wx = bauten.worldX(a, d), wz = bauten.worldZ(a, d);
        // Each shape peeks with its own first argument: 0 here, 4 for wide, 6 for tall.
        V6Plakate.Card c = pl.peek(0, wx, wz);
        if (c == null) return false;
        // Faces away from the wall on side fill, attached to the wall.
        BlockState s = V6Plakate.state(c, bauten.dir((fill + 2) % 4), "wall", null);
        Item it = new Item("poster", false);
        it.add(a, y, d, s, (byte) 0);
        if (!add(it)) return false;
        pl.commit(c, wx, y, wz);
        return true;
    }

    /** A two-wide poster: left half on the cell, right half to the viewer's right. */
    private boolean posterWide(V6Plakate pl, int a, int y, int d, int fill, boolean fromStreet) {
        int f2 = (fill + 2) % 4;
        int a2 = a + V6Bauten.DA[(f2 + 3) % 4], d2 = d + V6Bauten.DD[(f2 + 3) % 4];
        // Both halves must pass the cell test before the card is peeked.
        if (!posterCell(a, y, d, fill, fromStreet) || !posterCell(a2, y, d2, fill, fromStreet)) return false;
        int wx = bauten.worldX(a, d), wz = bauten.worldZ(a, d);
        V6Plakate.Card c = pl.peek(4, wx, wz);
        if (c == null) return false;
        Item it = new Item("poster_wide", false);
        it.add(a, y, d, V6Plakate.state(c, bauten.dir(f2), "wall", "left"), (byte) 0);
        it.add(a2, y, d2, V6Plakate.state(c, bauten.dir(f2), "wall", "right"), (byte) 0);
        // Both halves go in one item, so they are placed together or not at all.
        if (!add(it)) return false;
        pl.commit(c, wx, y, wz);
        return true;
    }

    /** A two-high poster: lower half on the cell, upper half directly above it. */
    private boolean posterTall(V6Plakate pl, int a, int y, int d, int fill, boolean fromStreet) {
        // Lower half at y, upper at y + 1; both cells need their own wall and front.
        if (!posterCell(a, y, d, fill, fromStreet) || !posterCell(a, y + 1, d, fill, fromStreet)) return false;
        int wx = bauten.worldX(a, d), wz = bauten.worldZ(a, d);
        V6Plakate.Card c = pl.peek(6, wx, wz);
        if (c == null) return false;
        int f2 = (fill + 2) % 4;
        Item it = new Item("poster_tall", false);
        it.add(a, y, d, V6Plakate.state(c, bauten.dir(f2), null, "lower"), (byte) 0);
        it.add(a, y + 1, d, V6Plakate.state(c, bauten.dir(f2), null, "upper"), (byte) 0);
        if (!add(it)) return false;
        pl.commit(c, wx, y, wz);
        return true;
    }

    /** A poster cell: placeable, solid wall face behind, open in front, and away from tagged cells unless from the street. */
    private boolean posterCell(int a, int y, int d, int fill, boolean fromStreet) {
        // Placeable cell, true wall face on side fill and an open front opposite it.
        if (!placeable(a, y, d) || !solidWall(a + V6Bauten.DA[fill], y, d + V6Bauten.DD[fill])
                || !openFront(a - V6Bauten.DA[fill], y, d - V6Bauten.DD[fill])) return false;
        // Verge cells need nothing more.
        if (!bauten.in(a, d)) return true;
        // Inside the plot, cells bauten.near reports are allowed only for street posters.
        return !(bauten.near(a, y, d) && !fromStreet);
    }

    // ============================================================== decay layer

    private boolean violent() {
        // Stories that pick the 14/15 wall decal variants on the second wall row and the facade.
        return tale == V6Haus.Story.BARRIKADE || tale == V6Haus.Story.TOT
                || tale == V6Haus.Story.GEPLUENDERT || tale == V6Haus.Story.BESETZT;
    }

    private void interiorDecals() {
        // Burnt houses lean toward variants 9 and 8 on walls and 5 or 4 on ceilings.
        boolean burnt = bauten.roleName().equals("BURNT_FOREST");
        for (int ri = 0; ri < rooms.size(); ri++) {
            int[] r = rooms.get(ri);
            // y is the floor block layer; wall rows start at y + 1.
            int fl = r[5], y = r[4] - 1;
            String use = uses.get(ri);
            // top is set on the highest floor, in cond 3 houses and for "bad" rooms, and makes the
            // upper wall variants 6, 7 and 3 likelier.
            boolean top = fl == floors - 1 || cond == 3 || use.equals("bad");
            // Example: decay 0.6 and a draw of 2 give round(0.6 * 3) = 2 wall decals for the room.
            int cnt = (int) Math.round(decay * (1 + rnd(3, r[0], fl, 740)));
            for (int i = 0; i < cnt; i++) {
                // Rows from r[4] up to r[4] + story - 2; a story of 1 still gives one row.
                int wy = y + 1 + rnd(Math.max(1, story - 1), r[0], fl, i, 741);
                List<int[]> ss = spots(r, wy);
                if (ss.isEmpty()) continue;
                int[] s = ss.get(rnd(ss.size(), r[0], fl, i, 742));
                // The plaster test reads the wall block behind the chosen spot.
                int var = wallVariant(wy - (y + 1), top, burnt, plaster(idOf(bauten.get(s[0] + V6Bauten.DA[s[2]], wy, s[1] + V6Bauten.DD[s[2]]))), use, r, i);
                if (var < 0) continue;
                if (var == 6 && !cornerLeft(s[0], wy, s[1], s[2])) var = 7; // variant 6 needs a corner on the left
                // Variants 12 and 13 are placed as runs instead of single decals.
                if (var == 12 || var == 13) {
                    wallRun(r, s, wy, var, r[0] * 7L + fl + i);
                    continue;
                }
                onWall("wall_decal", false, s[0], wy, s[1], s[2], WALL_TRANS.contains(var), "wall_decal", "variant", String.valueOf(var));
            }
            // Ceiling decal on a decay * 0.6 roll, one layer below the next floor: "bad" rooms get
            // 2 or 3, burnt or some cond 3 rooms 5 or 4, top rooms 0, 1, 4 or 2, all others 4.
            if (chance(decay * 0.6, r[0], fl, 744)) ceiling(r, y + story - 1,
                    use.equals("bad") ? pickFrom(new int[]{2, 3}, r[0], 745)
                            : burnt || (cond == 3 && chance(0.4, r[0], fl, 749)) ? pickFrom(new int[]{5, 4}, r[0], 747)
                                    : top ? pickFrom(new int[]{0, 1, 4, 2}, r[0], 746) : 4);
            // Floor decal count may be 0, since the draw is not offset by 1.
            int fcnt = (int) Math.round(decay * rnd(3, r[0], fl, 748));
            for (int i = 0; i < fcnt; i++) floorDecal(r, floorVariant(use, r, i), i);
        }
        if (cellar) cellarDecals();
    }

    /** A horizontal run of one to three wall decals, going to the viewer's left. */
    private void wallRun(int[] r, int[] s, int wy, int var, long salt) {
        // fill is the decal's facing, opposite the wall side s[2]; each next cell is one step to
        // the viewer's left.
        int fill = (s[2] + 2) % 4;
        int lf = viewerLeft(fill);
        Item it = new Item("wall_decal", WALL_TRANS.contains(var));
        // Length 1 to 3; the loop stops at the first unsuitable cell, so a run never has gaps.
        int len = 1 + rnd(3, salt, 743);
        for (int k = 0; k < len; k++) {
            int a = s[0] + k * V6Bauten.DA[lf], dl = s[1] + k * V6Bauten.DD[lf];
            if (!freeCell(a, wy, dl) || bauten.near(a, wy, dl) || !solidWall(a + V6Bauten.DA[s[2]], wy, dl + V6Bauten.DD[s[2]])
                    || !openFront(a - V6Bauten.DA[s[2]], wy, dl - V6Bauten.DD[s[2]]) || inOtherRoom(r, a, dl)) break;
            it.add(a, wy, dl, deko("wall_decal", "facing", bauten.dir(fill), "variant", String.valueOf(var)), (byte) 0);
        }
        // If even the first cell fails the item is empty and add refuses it.
        add(it);
    }

    private boolean cornerLeft(int a, int wy, int d, int fill) {
        // The cell to the viewer's left must be inside the plot and solid, so the decal ends
        // against a corner.
        int lf = viewerLeft(((fill + 2) % 4));
        return bauten.in(a + V6Bauten.DA[lf], d + V6Bauten.DD[lf]) && solidBlock(a + V6Bauten.DA[lf], wy, d + V6Bauten.DD[lf]);
    }

    private int wallVariant(int y, boolean top, boolean burnt, boolean plastered, String use, int[] r, int i) {
        // Per-decal seed from the room position, floor and decal index.
        long p = r[0] * 31L + r[5] * 7L + i;
        return switch (y) {
            // Bottom row: on floor 0 a 60% roll gives a 12/13 run (12 for plaster on a 40% roll);
            // otherwise burnt 9, a 50% pick of 0 or 2, or -1 for no decal.
            case 0 -> r[5] == 0 && chance(0.6, p, 750) ? (plastered && chance(0.4, p, 751) ? 12 : 13)
                    : burnt && chance(0.4, p, 752) ? 9
                    : chance(0.5, p, 753) ? pickFrom(new int[]{0, 2}, p, 754) : -1;
            // Second row: violent stories 14/15, plaster 10/11, burnt 9, else 0, 1 or 2; this row
            // always yields a variant.
            case 1 -> violent() && chance(0.45, p, 755) ? pickFrom(new int[]{14, 15}, p, 756)
                    : plastered && chance(0.35, p, 757) ? pickFrom(new int[]{10, 11}, p, 758)
                    : burnt && chance(0.4, p, 759) ? 9
                    : pickFrom(new int[]{0, 1, 2}, p, 760);
            // Higher rows: burnt 8, "bad" or top rooms 6, 7 or 3, else 2 or one of 3 and 6.
            default -> burnt && chance(0.5, p, 761) ? 8
                    : use.equals("bad") || (top && chance(0.5, p, 762)) ? pickFrom(new int[]{6, 7, 3}, p, 763)
                    : chance(0.5, p, 764) ? 2 : pickFrom(new int[]{3, 6}, p, 765);
        };
    }

    private void ceiling(int[] r, int cy, int var) {
        int areaX = r[2] - r[0] + 1;
        int n = areaX * (r[3] - r[1] + 1);
        // At most 12 cells are tried, from a random start; the first accepted decal ends the
        // method.
        int offset = rnd(n, r[0], r[5], 770);
        for (int j = 0; j < Math.min(n, 12); j++) {
            int i = (j + offset) % n;
            int a = r[0] + i % areaX, dl = r[1] + i / areaX;
            // Needs a free cell, a solid block above it and no tagged cell other than tag 4
            // nearby.
            if (!freeCell(a, cy, dl) || !solidBlock(a, cy + 1, dl) || nearTag(a, cy, dl)) continue;
            Item it = new Item("ceiling_decal", CEIL_TRANS.contains(var));
            it.add(a, cy, dl, deko("ceiling_decal", "facing", bauten.dir(rnd(4, a, dl, 771)),
                    "variant", String.valueOf(var)), (byte) 0);
            if (add(it)) return;
        }
    }

    /** True when a tagged cell other than a window opening is nearby. */
    private boolean nearTag(int a, int y, int d) {
        // Searches two cells around sideways, from three below to one above.
        for (int da = -2; da <= 2; da++) for (int dl = -2; dl <= 2; dl++)
            for (int dy = -3; dy <= 1; dy++) {
                byte t = bauten.tagAt(a + da, y + dy, d + dl);
                if (t != 0 && t != 4) return true;
            }
        return false;
    }

    private int floorVariant(String use, int[] r, int i) {
        long p = r[0] * 31L + r[5] * 7L + i;
        // Burnt houses get variant 7 on a 40% roll whatever the room.
        if (bauten.roleName().equals("BURNT_FOREST") && chance(0.4, p, 780)) return 7;
        // Work rooms and offices use their own pools before the story is consulted.
        if (use.equals("werkstatt") || use.equals("lager")) return pickFrom(new int[]{2, 4, 11}, p, 781);
        if (use.equals("buero") || use.equals("praxis") || use.equals("chef")) return pickFrom(new int[]{9, 4}, p, 782);
        return switch (tale) {
            case FLUCHT -> pickFrom(new int[]{8, 9, 10}, p, 783);
            case GEPLUENDERT -> pickFrom(new int[]{9, 8, 6, 4}, p, 784);
            case BARRIKADE -> pickFrom(new int[]{11, 4, 5}, p, 785);
            case TOT -> pickFrom(new int[]{3, 10, 5}, p, 786);
            case BESETZT -> pickFrom(new int[]{11, 8, 7}, p, 787);
            case WG -> pickFrom(new int[]{11, 9, 4}, p, 788);
            case QUARANTAENE -> pickFrom(new int[]{9, 5, 0}, p, 789);
            // Stories without a pool: cond 3 uses the wider five-variant pool.
            default -> cond == 3 ? pickFrom(new int[]{5, 4, 0, 6, 10}, p, 790)
                    : pickFrom(new int[]{4, 10, 5}, p, 791);
        };
    }

    private void floorDecal(int[] r, int var, int i) {
        int y = r[4];
        int areaX = r[2] - r[0] + 1;
        int n = areaX * (r[3] - r[1] + 1);
        // Variant 8 faces side 0 for FLUCHT and side 2 otherwise, variant 3 always side 2, every
        // other variant a random side.
        int wf = var == 8 ? (tale == V6Haus.Story.FLUCHT ? 0 : 2) : var == 3 ? 2 : rnd(4, r[0], i, 792);
        int offset = rnd(n, r[0], r[5], i, 793);
        // At most 16 floor cells from a random start; a solid block must lie under the decal.
        for (int j = 0; j < Math.min(n, 16); j++) {
            int k = (j + offset) % n;
            int a = r[0] + k % areaX, dl = r[1] + k / areaX;
            if (!freeCell(a, y, dl) || bauten.near(a, y, dl) || !solidBlock(a, y - 1, dl)) continue;
            Item it = new Item("floor_decal", FLOOR_TRANS.contains(var));
            it.add(a, y, dl, deko("floor_decal", "facing", bauten.dir(wf), "variant", String.valueOf(var)), (byte) 0);
            if (add(it)) return;
        }
    }

    private void cellarDecals() {
        // A room-like array over the inner footprint, with floorY -3 and floor index -1, so spots
        // and inOtherRoom can treat the cellar as a room.
        int[] box = {innerMinA, innerMinD, innerMaxA, innerMaxD, -3, -1};
        int n = 1 + rnd(3, 800);
        for (int i = 0; i < n; i++) {
            // t picks the row y = -3, -2 or -1: the lowest row always gets 13, the middle 0, 7 or
            // 4, the top 6, 7 or 3.
            int t = rnd(3, i, 801);
            int y = -3 + t;
            List<int[]> ss = spots(box, y);
            if (ss.isEmpty()) continue;
            int[] s = ss.get(rnd(ss.size(), i, 802));
            int var = t == 0 ? 13 : t == 1 ? pickFrom(new int[]{0, 7, 4}, i, 803) : pickFrom(new int[]{6, 7, 3}, i, 804);
            // Same corner rule as upstairs: variant 6 without a left corner becomes 7.
            if (var == 6 && !cornerLeft(s[0], y, s[1], s[2])) var = 7;
            onWall("wall_decal", false, s[0], y, s[1], s[2], WALL_TRANS.contains(var), "wall_decal", "variant", String.valueOf(var));
        }
        // Cellar ceiling decal on a 50% roll at y = -1, needing a solid block at y = 0.
        if (chance(0.5, 805)) ceiling(box, -1, pickFrom(new int[]{2, 3, 0}, 806));
    }

    private void facadeDecals() {
        // Facade decals sit in the row in front of the front wall and stick to minD with fill 2.
        int d = minD - 1;
        // Count is round(decay * (1 + draw)); example decay 1.15 with a draw of 2 gives
        // round(3.45) = 3.
        int n = (int) Math.round(decay * (1 + rnd(3, 810)));
        for (int i = 0; i < n; i++) {
            // Random column along the front and row y = 1 or 2; y = 1 gets 12 or 13, the upper row
            // the story or condition pools.
            int a = minA + rnd(maxA - minA + 1, i, 811), t = rnd(2, i, 812), y = 1 + t;
            // The plaster test reads the front wall block itself.
            String id = idOf(bauten.get(a, y, minD));
            int var;
            if (t == 0) var = plaster(id) && chance(0.4, i, 813) ? 12 : 13;
            else if (tale == V6Haus.Story.BARRIKADE || tale == V6Haus.Story.TOT || tale == V6Haus.Story.BESETZT)
                var = pickFrom(new int[]{14, 15}, i, 814);
            else if (bauten.roleName().equals("BURNT_FOREST") || cond == 3) var = pickFrom(new int[]{9, 0, 1}, i, 815);
            else var = pickFrom(new int[]{0, 2, 15}, i, 816);
            onWall("wall_decal", false, a, y, d, 2, WALL_TRANS.contains(var), "wall_decal", "variant", String.valueOf(var));
        }
        // A floor decal two rows out from the front wall at y = 1, needing solid ground at y = 0
        // there.
        if (chance(decay * 0.6, 817) && !back && freeCell(doorA, 1, d - 1) && solidBlock(doorA, 0, d - 1)
                && !bauten.near(doorA, 1, d - 1)) {
            int var = tale == V6Haus.Story.FLUCHT || tale == V6Haus.Story.GEPLUENDERT ? 1 : 0;
            Item it = new Item("floor_decal", false);
            // FLUCHT and GEPLUENDERT get variant 8, others 10; FLUCHT faces side 0, the rest side
            // 2.
            it.add(doorA, 1, d - 1, deko("floor_decal", "facing", bauten.dir(tale == V6Haus.Story.FLUCHT ? 0 : 2), "variant", var == 0 ? "10" : "8"), (byte) 0);
            add(it);
        }
    }

    // ============================================================== entrance

    /** Doorbell plate with house number beside the front door, a wall lamp, or just the number on a shop. */
    private void entrance() {
        // A back house gets no entrance dressing at all.
        if (back) return;
        int d = minD - 1;
        // Side cells: first the neighbour on the +a side if it stays within innerMaxA, then the
        // other neighbour, then two away on each side. Example doorA = innerMaxA gives {doorA-1,
        // doorA+1, doorA+2, doorA-2}.
        int[] side = {doorA + (doorA + 1 <= innerMaxA ? 1 : -1), doorA + (doorA + 1 <= innerMaxA ? -1 : 1),
                doorA + 2, doorA - 2};
        // Plate variant: three stories fix it, otherwise it depends on floor count and, from three
        // floors on, on condition.
        int variant = switch (tale) {
            case OMA -> 2;
            case ARZT -> 7;
            case WG -> 4;
            default -> floors <= 1 ? pickFrom(new int[]{0, 1}, 820)
                    : floors == 2 ? pickFrom(new int[]{1, 2, 3}, 821)
                    : cond == 1 || cond == 3 ? pickFrom(new int[]{6, 4, 2}, 822)
                    : pickFrom(new int[]{5, 3, 6}, 823);
        };
        String num = String.valueOf(houseNumber());
        // Only BESETZT lamps can be lit (30%); broken odds are 60% in cond 3, 30% in cond 1, 10%
        // otherwise.
        boolean lit = tale == V6Haus.Story.BESETZT && chance(0.3, 824),
                broken = cond == 3 ? chance(0.6, 826) : cond == 1 ? chance(0.3, 827) : chance(0.1, 828);
        // Prebuilt lamp state, facing side 0, used for the lantern cells below.
        BlockState lateField = deko("wall_lamp", "facing", bauten.dir(0), "lit", String.valueOf(lit), "broken", String.valueOf(broken));
        boolean lantern = false;
        // existing lanterns beside the door get a wall lamp next to them
        for (int a = doorA - 1; a <= doorA + 1; a++)
            if (bauten.in(a, d) && idOf(bauten.get(a, 3, d)).endsWith("lantern")) {
                lantern = true;
                // The door column itself is skipped; elsewhere a lamp item goes to the lantern's
                // cell when the front wall can hold it and props allow.
                if (a != doorA && !taken(a, 3, d) && hangWall(a, 3, minD) && propClear(a, 3, d)) {
                    Item lit2 = new Item("wall_lamp", false);
                    lit2.add(a, 3, d, lateField, (byte) 0);
                    add(lit2);
                }
            }
        // Shops get only the house number at y = 2, tried up to four cells out on either side; the
        // method returns whether or not one fits.
        if (shop) {
            for (int a : new int[]{doorA - 1, doorA + 1, doorA - 2, doorA + 2, doorA - 3, doorA + 3, doorA - 4, doorA + 4})
                if (a >= minA && a <= maxA && onWall("house_number", true, a, 2, d, 2, false,
                        "house_number", "number", num)) return;
            return;
        }
        int placed = -1;
        for (int a : side) {
            if (a < minA || a > maxA) continue;
            // Both the plate cell (y = 2) and the number cell (y = 3) need a hanging wall, a
            // placeable cell and open space two rows out.
            if (!hangWall(a, 2, minD) || !hangWall(a, 3, minD) || !placeable(a, 2, d) || !placeable(a, 3, d)
                || !openFront(a, 2, d - 1) || !openFront(a, 3, d - 1)) continue;
            // Plate and number form one item, so they are placed together or not at all.
            Item it = new Item("doorbell_with_number", false);
            it.add(a, 2, d, deko("doorbell_plate", "facing", bauten.dir(0), "variant", String.valueOf(variant)), (byte) 0);
            it.add(a, 3, d, deko("house_number", "facing", bauten.dir(0), "number", num), (byte) 0);
            if (add(it)) {
                placed = a;
                break;
            }
        }
        // If the pair didn't fit, the bell and the number are tried separately, the number never
        // in the bell's column.
        if (placed < 0) {
            // bell and number separately
            for (int a : side) {
                if (a < minA || a > maxA) continue;
                if (onWall("doorbell_plate", true, a, 2, d, 2, false, "doorbell_plate", "variant", String.valueOf(variant))) {
                    placed = a;
                    break;
                }
            }
            boolean ok = false;
            // The number tries y = 2 first, then y = 3, over all side cells.
            for (int y = 2; y <= 3 && !ok; y++) {
                for (int b : side) {
                    if (b < minA || b > maxA || b == placed) continue;
                    if (ok = onWall("house_number", true, b, y, d, 2, false, "house_number", "number", num)) break;
                }
            }
        }
        // Without an existing lantern, a lamp goes at y = 3 on the first side cell not used by the
        // bell.
        if (!lantern) for (int a : side) {
            if (a < minA || a > maxA || a == placed) continue;
            if (onWall("wall_lamp", true, a, 3, d, 2, false, "wall_lamp", "lit", String.valueOf(lit), "broken", String.valueOf(broken))) return;
        }
    }

    /** House number from the world position of the front; odd on north and east fronts, even otherwise. */
    private int houseNumber() {
        // wc is the world coordinate of the front's middle along the a axis.
        int mid = (minA + maxA) / 2;
        int wc = bauten.axisA().equals("x") ? bauten.worldX(mid, minD) : bauten.worldZ(mid, minD);
        String dir = bauten.dir(0);
        int even = dir.equals("north") || dir.equals("east") ? 1 : 0;
        // Blocks of 7 world cells share a number, repeating every 16 blocks: north and east fronts
        // get odd 1..31, others even 2..32. Example wc = 100: floorDiv 14, mod 16 = 14, so 29 or
        // 30; wc = -3 gives block 15, so 31 or 32.
        return 2 * Math.floorMod(Math.floorDiv(wc, 7), 16) + (even != 0 ? 1 : 2);
    }

    /** A solid wall face in the front row. */
    private boolean wallAt(int a, int y) {
        return solidWall(a, y, minD);
    }

    /** A note beside the front door. Returns true when it was placed. */
    private boolean entryNote(int variant) {
        // Tries one to three cells either side of the door at y = 2 in the street row, near cells
        // allowed.
        int d = minD - 1;
        for (int o : new int[]{-1, 1, -2, 2, -3, 3}) {
            int a = doorA + o;
            if (a < minA || a > maxA) continue;
            if (onWall("note_door", true, a, 2, d, 2, false, "note", "attach", "wall", "variant", String.valueOf(variant)))
                return true;
        }
        return false;
    }

    // ============================================================== barrier tape and plastic sheeting

    /** Police or quarantine tape across the front door, else across up to three front windows. */
    private void tape() {
        // Only QUARANTAENE, TOT and a 20% roll in GEPLUENDERT get tape.
        String kind = switch (tale) {
            case QUARANTAENE -> "quarantine";
            case GEPLUENDERT -> chance(0.2, 840) ? "police" : null;
            case TOT -> "police";
            default -> null;
        };
        if (kind == null) return;
        int d = minD - 1;
        String facing = bauten.dir(0);
        BlockState cross = deko("barrier_tape", "facing", facing, "kind", kind, "shape", "cross");
        BlockState horiz = deko("barrier_tape", "facing", facing, "kind", kind, "shape", "horizontal");
        // The upper door cell needs its own prop check because verge cells skip the one inside
        // freeCell.
        boolean lower = placeable(doorA, 1, d), upper = placeable(doorA, 2, d) && propClear(doorA, 2, d);
        // Cross over horizontal as one item first; if that fails, the horizontal band alone; if
        // neither fits, front windows are tried.
        if (lower && upper) {
            Item it = new Item("barrier_tape_door", false);
            it.add(doorA, 2, d, cross, (byte) 0);
            it.add(doorA, 1, d, horiz, (byte) 0);
            if (add(it)) return;
        }
        if (lower) {
            Item it = new Item("barrier_tape_door", false);
            it.add(doorA, 1, d, horiz, (byte) 0);
            if (add(it)) return;
        }
        // window openings in the front wall with an intact frame
        int placed = 0;
        // Up to three front windows in all: each needs an opening at base + 2 with frame blocks
        // left, right and below.
        for (int f = 0; f < floors && placed < 3; f++) {
            int base = f * story;
            for (int a = innerMinA; a <= innerMaxA && placed < 3; a++) {
                if (!opening(a, base + 2, minD) || !frame(a - 1, base + 2, minD) || !frame(a + 1, base + 2, minD)
                        || !frame(a, base + 1, minD)) continue;
                // A second opening above needs side frames and a lintel at base + 4 and gets a
                // horizontal band; otherwise base + 3 itself must be frame.
                boolean loop = opening(a, base + 3, minD);
                if (loop ? !frame(a - 1, base + 3, minD) || !frame(a + 1, base + 3, minD) || !frame(a, base + 4, minD)
                        : !frame(a, base + 3, minD)) continue;
                Item it = new Item("barrier_tape_window", false);
                // Window tape keeps tag 4, so write stores it through tagged.
                it.add(a, base + 2, minD, cross, (byte) 4);
                if (loop) it.add(a, base + 3, minD, horiz, (byte) 4);
                if (add(it)) placed++;
            }
        }
    }

    /** An empty window opening cell (tag 4) inside the plot, not yet used and clear of props. */
    private boolean opening(int a, int y, int d) {
        // Tag 4 marks window openings; an opening counts only while empty and not claimed.
        if (!bauten.in(a, d) || bauten.tagAt(a, y, d) != 4 || taken(a, y, d)) return false;
        BlockState s = bauten.get(a, y, d);
        return (s == null || s == V6Bauten.AIR) && propClear(a, y, d);
    }

    private boolean frame(int a, int y, int d) {
        BlockState s = bauten.get(a, y, d);
        // A frame block is any set block the decay pass keeps.
        return s != null && s != V6Bauten.AIR && !decayBreaks(a, y, d);
    }

    /** Plastic sheets over window openings, joined into connected pieces; sheets without a hold all round are dropped. */
    private void plastic() {
        boolean quarantine = tale == V6Haus.Story.QUARANTAENE;
        // Sheeting only in cond 3 houses or under QUARANTAENE.
        if (cond != 3 && !quarantine) return;
        // LinkedHashMap keeps scan order, so the peeling and component passes give the same result
        // on every run.
        Map<Long, int[]> band = new LinkedHashMap<>(); // a, y, d, fill, torn
        for (int f = 0; f < floors; f++) {
            int base = f * story;
            // Rows base + 2 and base + 3 of every floor, on all four walls, with the outward side
            // of each wall.
            for (int y = base + 2; y <= base + 3; y++) {
                for (int a = innerMinA; a <= innerMaxA; a++) {
                    sheet(band, a, y, minD, 2, quarantine);
                    sheet(band, a, y, maxD, 0, quarantine);
                }
                for (int d = innerMinD; d <= innerMaxD; d++) {
                    sheet(band, minA, y, d, 1, quarantine);
                    sheet(band, maxA, y, d, 3, quarantine);
                }
            }
        }
        // drop sheets with an empty neighbour in the wall plane that is not a sheet itself, until stable
        boolean peel = true;
        while (peel) {
            peel = false;
            for (var it = band.values().iterator(); it.hasNext();) {
                int[] s = it.next();
                // (outward + 1) % 4 runs along the wall plane; the four neighbours are both
                // sideways cells plus above and below.
                int side = (s[3] + 1) % 4;
                int[][] out = {{s[0] + V6Bauten.DA[side], s[1], s[2] + V6Bauten.DD[side]}, {s[0] - V6Bauten.DA[side], s[1], s[2] - V6Bauten.DD[side]},
                        {s[0], s[1] + 1, s[2]}, {s[0], s[1] - 1, s[2]}};
                for (int[] v : out) {
                    BlockState st = bauten.get(v[0], v[1], v[2]);
                    // A neighbour counts as empty when unset, AIR or a pane the decay pass breaks
                    // out.
                    boolean empty = st == null || st == V6Bauten.AIR || decayBreaks(v[0], v[1], v[2]);
                    if (empty && !band.containsKey(key(v[0], v[1], v[2]))) {
                        it.remove();
                        // Removing one sheet can leave a neighbour without hold, so the loop
                        // repeats until a full pass removes nothing; a row whose end is open peels
                        // away cell by cell.
                        peel = true;
                        break;
                    }
                }
            }
        }
        // connected components -> one item each
        Set<Long> done = new HashSet<>();
        // Each connected group of remaining sheets becomes one translucent item, so the cap
        // accepts or refuses a whole group.
        for (int[] s : band.values()) {
            if (!done.add(key(s[0], s[1], s[2]))) continue;
            Item it = new Item("plastic_sheeting", true);
            List<int[]> queue = new ArrayList<>(List.of(s));
            while (!queue.isEmpty()) {
                // Depth-first fill using the list as a stack; done keeps every cell in exactly one
                // group.
                int[] c = queue.remove(queue.size() - 1);
                it.add(c[0], c[1], c[2], deko("plastic_sheeting", "facing", bauten.dir(c[3]), "torn", String.valueOf(c[4] == 1)), (byte) 4);
                int side = (c[3] + 1) % 4;
                int[][] n = {{c[0] + V6Bauten.DA[side], c[1], c[2] + V6Bauten.DD[side]}, {c[0] - V6Bauten.DA[side], c[1], c[2] - V6Bauten.DD[side]}, {c[0], c[1] + 1, c[2]}, {c[0], c[1] - 1, c[2]}};
                for (int[] v : n) {
                    int[] o = band.get(key(v[0], v[1], v[2]));
                    if (o != null && done.add(key(v[0], v[1], v[2]))) queue.add(o);
                }
            }
            // A refused group is simply not placed; the other groups are still tried.
            add(it);
        }
    }

    /** True for a glass pane that the decay pass breaks out (door frames and last panes are kept). */
    private boolean decayBreaks(int a, int y, int d) {
        BlockState s = bauten.get(a, y, d);
        byte tg = bauten.tagAt(a, y, d);
        // Tags 1 to 3 are never broken; a pane breaks when its hash fraction is below level * 0.5,
        // the same test the Walk constructor uses, so both agree on which panes are gone.
        return s != null && y >= 1 && tg != 1 && tg != 2 && tg != 3
                && V6Bauten.idOf(s).endsWith("glass_pane") && (bauten.h(a, y, d, 901) >>> 11) * 0x1.0p-53f < level * 0.5
                && !V6Zerfall.framesDoor(bauten, a, y, d) && !V6Zerfall.lastPane(bauten, a, y, d);
    }

    private void sheet(Map<Long, int[]> band, int a, int y, int d, int outward, boolean quarantine) {
        // Only untaken window openings (tag 4) inside the plot.
        if (!bauten.in(a, d) || bauten.tagAt(a, y, d) != 4 || taken(a, y, d)) return;
        BlockState s = bauten.get(a, y, d);
        boolean white = idOf(s).equals("minecraft:white_stained_glass_pane");
        // A gap is an empty opening or a pane that breaks; white panes are not counted as gaps
        // even when they break.
        boolean gap = s == null || s == V6Bauten.AIR || (decayBreaks(a, y, d) && !white);
        // broken openings in ruined houses, every opening and white pane under quarantine
        if (!(gap && cond == 3 && chance(0.5, a, y, d, 850) || quarantine && (white || gap))) return;
        int da = V6Bauten.DA[outward], dl = V6Bauten.DD[outward],
                ra = a + da, rd = d + dl;
        // Both sides of the sheet must be open and the cell clear of props.
        if (!openFront(ra, y, rd) || !openFront(a - da, y, d - dl) || !propClear(a, y, d)) return;
        // Only gaps can be torn, on a 30% roll.
        boolean torn = gap && chance(0.3, a, y, d, 851);
        band.put(key(a, y, d), new int[]{a, y, d, outward, torn ? 1 : 0});
    }

    // ============================================================== gutter and downpipe

    /** Gutters along the eaves with one downpipe to the ground; not on flat roofs or in the desert. */
    private void gutters() {
        // Roof 2 and the DESERT role get no gutters.
        if (roof == 2 || bauten.roleName().equals("DESERT")) return;
        int ceilY = story * floors;
        // Rusty in cond 3, likely in the two hazard roles; otherwise copper 20% of the time, else
        // zinc.
        String metal = cond == 3 || (bauten.roleName().equals("RADIOACTIVE_WASTELAND") && chance(0.6, 860))
                || (bauten.roleName().equals("BURNT_FOREST") && chance(0.5, 861)) ? "rusty"
                : chance(0.2, 862) ? "copper" : "zinc";
        if (roof == 0 || roof == 3) {
            // Roofs 0 and 3 get gutters on the front and back rows, one layer below the ceiling,
            // only where the whole row carries stairs.
            if (minD >= 1 && eaves(ceilY, minD - 1)) {
                gutterRow(0, minA, minD - 1, maxA, minD - 1, ceilY - 1, metal, true);
            }
            if (maxD + 1 < bauten.D && eaves(ceilY, maxD + 1))
                gutterRow(2, minA, maxD + 1, maxA, maxD + 1, ceilY - 1, metal, true);
        } else if (roof == 1 && !row) {
            // Roof 1 gets side gutters at ceiling height, except on row houses.
            if (minA >= 1) gutterRow(3, minA - 1, minD, minA - 1, maxD, ceilY, metal, false);
            if (maxA + 1 < bauten.A) gutterRow(1, maxA + 1, minD, maxA + 1, maxD, ceilY, metal, false);
        }
    }

    /** A whole eave edge is eaves: every line cell carries a stair block. */
    private boolean eaves(int y, int d) {
        for (int a = minA; a <= maxA; a++) {
            BlockState s = bauten.get(a, y, d);
            // A single non-stair cell in the row means no gutter on that side.
            if (s == null || !idOf(s).endsWith("_stairs")) return false;
        }
        return true;
    }

    /**
     * @param side  gutter side: 0 north, 1 east, 2 south, 3 west (outward normal)
     * @param cross whether a non-solid block under a stair eave counts as support
     */
    private void gutterRow(int side, int a0, int d0, int a1, int d1, int ceilY, String metal, boolean cross) {
        // Step from a gutter cell back toward the house, opposite the outward side.
        int inX = V6Bauten.DA[(side + 2) % 4], inZ = V6Bauten.DD[(side + 2) % 4];
        List<int[]> cells = new ArrayList<>();
        for (int d = d0; d <= d1; d++)
            for (int x = a0; x <= a1; x++) cells.add(new int[]{x, d});
        // Rows shorter than three cells get no gutter.
        if (cells.size() < 3) return;
        // every gutter cell must be free and supported from behind
        for (int[] c : cells) {
            if (!freeCell(c[0], ceilY, c[1])) return;
            int x = c[0] + inX, z = c[1] + inZ;
            boolean sup = solidBlock(x, ceilY, z);
            // With cross, a set non-AIR block behind also holds the gutter when a stair sits right
            // above the gutter cell.
            if (!sup && cross) {
                BlockState behind = bauten.get(x, ceilY, z);
                sup = behind != null && behind != V6Bauten.AIR && idOf(bauten.get(c[0], ceilY + 1, c[1])).endsWith("_stairs");
            }
            if (!sup) return;
        }
        int viewerLeft = viewerLeft(side);
        int[] endA = cells.get(0), endB = cells.get(cells.size() - 1);
        // Dot product of endA to endB with the viewer's left; negative marks endA as the outlet
        // end, otherwise endB.
        int outletEndIndex = (endB[0] - endA[0]) * V6Bauten.DA[viewerLeft] + (endB[1] - endA[1]) * V6Bauten.DD[viewerLeft] < 0 ? 1 : 0;
        // Which end gets the downpipe is drawn, and the other end is tried if the first fails.
        int[][] ends = chance(0.5, a0, d0, 863) ? new int[][]{endA, endB} : new int[][]{endB, endA};
        // Snow role, three or more floors or a 50% roll give a shoe at the foot instead of a
        // bottom part.
        boolean every = !bauten.roleName().equals("SNOW") && floors < 3 && !chance(0.5, a0, d0, 864);
        String bottomPart = every ? "bottom" : "shoe";
        for (int[] c : ends) {
            List<int[]> pipesAttempt = new ArrayList<>();
            boolean blocked = false;
            // Pipe cells run from ceilY - 1 down to y = 1; each needs a free cell and a solid
            // block behind, or that end is given up.
            for (int y = ceilY - 1; y >= 1; y--) {
                if (!freeCell(c[0], y, c[1]) || !solidBlock(c[0] + inX, y, c[1] + inZ)) {
                    blocked = true;
                    break;
                }
                pipesAttempt.add(new int[]{c[0], y, c[1]});
            }
            if (blocked || pipesAttempt.isEmpty()) continue;
            // The pipe also needs solid ground at y = 0 below it.
            if (!solidBlock(c[0], 0, c[1])) continue;

            Item it = new Item("gutter_with_downpipe", false);
            for (int[] b : cells) {
                boolean aEnd = b == endA, bEnd = b == endB;
                boolean outlet = aEnd && outletEndIndex != 0 || bEnd && outletEndIndex == 0;
                // The pipe's end carries the outlet shape, the other end an end shape, left or
                // right by outletEndIndex; all others are straight.
                String shape = b == c ? (outlet ? "outlet_left" : "outlet_right")
                        : aEnd || bEnd ? (outlet ? "end_left" : "end_right") : "straight";
                it.add(b[0], ceilY, b[1],
                        deko("gutter", "facing", bauten.dir(side), "shape", shape, "material", metal), (byte) 0);
            }
            for (int k = 0; k < pipesAttempt.size(); k++) {
                int[] p = pipesAttempt.get(k);
                // The highest pipe cell is top, the lowest the bottom part; a one-cell pipe gets
                // the bottom part, since the last-cell test comes first.
                String part = k == pipesAttempt.size() - 1 ? bottomPart : (k == 0 ? "top" : "middle");
                it.add(p[0], p[1], p[2],
                        deko("downpipe", "facing", bauten.dir(side), "part", part, "material", metal), (byte) 0);
            }
            // Gutter and pipe form one item; the first end it is accepted at wins.
            if (add(it)) return;
        }
    }

    // ============================================================== walk flags and writing

    /** Whether a block id can be walked through. */
    static boolean passableId(String id) {
        // The empty id counts as passable.
        if (id.isEmpty()) return true;
        int colon = id.indexOf(':');
        // Ids without a namespace are treated as vanilla.
        String ns = colon < 0 ? "minecraft" : id.substring(0, colon);
        String path = id.substring(colon + 1);
        if (SOFT.contains(path)) return true;
        if (ns.equals("b7_cities") && (path.contains("graffiti") || path.contains("poster"))) return true;
        // Modded blocks are passable when their box is at most 3 sixteenths high.
        if (!ns.equals("minecraft")) return V6Bauten.box(id)[4] <= 3.0;
        // Pots are solid even though "potted_" is a pass suffix.
        if (path.startsWith("potted_") || path.equals("flower_pot")) return false;
        for (String suffix : PASS_SUFFIX) if (path.endsWith(suffix) || path.contains(suffix)) return true;
        // Plant words only count for ids not ending in "_block", so for example moss_block stays
        // solid.
        if (!path.endsWith("_block") && !path.equals("grass_block")) {
            for (String plant : PLANTS) if (path.contains(plant)) return true;
        }
        return false;
    }

    /** Walk flags: 1 passable, 2 climbable, 4 trapdoor, 8 can be stood on. */
    private static int flags(BlockState s) {
        // Empty cells are passable but can't be stood on.
        if (s == null || s == V6Bauten.AIR) return 1;
        Integer c = FLAGS.get(s);
        if (c != null) return c;
        String id = idOf(s);
        boolean pass = passableId(id);
        boolean climb = id.contains("ladder") || id.contains("scaffolding");
        boolean trapdoor = id.endsWith("_trapdoor");
        // Trapdoors, carpets and every non-passable block can be stood on.
        boolean floor = trapdoor || id.endsWith("_carpet") || !pass;
        int bits = (pass ? 1 : 0) | (climb ? 2 : 0) | (trapdoor ? 4 : 0) | (floor ? 8 : 0);
        FLAGS.put(s, bits);
        return bits;
    }

    /** Writes all accepted items; cells outside the plot go to the outside list. */
    private void write() {
        // Replays accepted items in order; outside cells of one item are collected and handed over
        // in a single outside call.
        for (Item it : items) {
            List<V6Bauten.Out> outside = new ArrayList<>();
            for (int i = 0; i < it.cells.size(); i++) {
                int[] c = it.cells.get(i);
                BlockState s = it.states.get(i);
                if (bauten.in(c[0], c[2])) {
                    if (it.tags.get(i).byteValue() != 0) bauten.tagged(c[0], c[1], c[2], s, it.tags.get(i).byteValue());
                    else bauten.set(c[0], c[1], c[2], s);
                } else {
                    // Out takes the depth before the height, unlike the cell arrays.
                    outside.add(new V6Bauten.Out(c[0], c[2], c[1], s));
                }
            }
            if (!outside.isEmpty()) bauten.outside(outside);
            // Counts placed items per label.
            V6Bauten.FAILS.merge("deko:" + it.what, 1, Integer::sum);
        }
    }

    /**
     * Walkability model around the house: a BFS over stand points starting from the open edge of the region. An item is refused
     * when it would make a previously reachable stand point unreachable.
     */
    private final class Walk {
        /**
         * Region box plus layer size: idx orders cells by y, then d, then a.
         */
        final int baseA, baseD, spanA, spanD, baseY, spanY, layer;
        final byte[] flags;   // walk flags per cell, plus bit4 for blocks the decay pass removes
        /**
         * Counted points not reached at construction; later items are never blamed for them.
         */
        final boolean[] dead;
        /**
         * Two BFS buffers swapped for a trial rerun, so a refused item can restore the previous
         * reach without a new search.
         */
        boolean[] seen, spare;
        final int[] queue;
        /**
         * Every reached counted point and every accepted new stand point; each must stay reached
         * after later items.
         */
        int[] watch;
        int nWatch;

        Walk() {
            // Eight cells around the house, never below -6; example minA = 2 gives baseA = -6, and
            // maxA = 10 with A = 16 gives spanA = min(22, 19) + 6 = 25.
            this.baseA = Math.max(-6, minA - 8);
            this.baseD = Math.max(-6, minD - 8);
            this.spanA = Math.min(bauten.A + 6, maxA + 9) - baseA;
            this.spanD = Math.min(bauten.D + 6, maxD + 9) - baseD;
            this.baseY = cellar ? -6 : -1;
            // Example: floors 2, story 4, no cellar gives min(30, 22) + 1 + 2 = 25 layers, y = -1
            // to 23.
            this.spanY = Math.min(30, floors * story + 14) - baseY + 2;
            this.layer = spanA * spanD;
            this.watch = new int[256];
            this.flags = new byte[layer * spanY];
            for (int y = baseY; y < baseY + spanY; y++) {
                for (int lz = baseD; lz < baseD + spanD; lz++) {
                    for (int lx = baseA; lx < baseA + spanA; lx++) {
                        int i = idx(lx, y, lz);
                        if (!bauten.in(lx, lz)) {
                            // Outside the plot the ground layer is solid and everything else open.
                            flags[i] = (byte) (y == 0 ? 8 : 1);
                            continue;
                        }
                        BlockState s = bauten.get(lx, y, lz);
                        // Inside the plot an unset ground cell is solid; all others take the
                        // block's flags.
                        flags[i] = (byte) (y == 0 && s == null ? 8 : flags(s));
                        if (y < 1 || s == null || s == V6Bauten.AIR) continue;
                        byte tg = bauten.tagAt(lx, y, lz);
                        // Cells tagged 1 to 3 keep their block's flags.
                        if (tg == 1 || tg == 2 || tg == 3) continue;
                        // model the house after the decay pass: broken-out panes are open
                        String id = V6Bauten.idOf(s);
                        double hv = (bauten.h(lx, y, lz, 901) >>> 11) * 0x1.0p-53f;
                        // Same breaking test as decayBreaks, so panes that will be gone count as
                        // open.
                        if (id.endsWith("glass_pane") && hv < level * 0.5 && !V6Zerfall.framesDoor(bauten, lx, y, lz)
                                && !V6Zerfall.lastPane(bauten, lx, y, lz)) {
                            flags[i] = 1;
                        } else if ((id.endsWith("_stairs") || id.endsWith("_slab")) && y > 4
                                && hv < level * 0.06 && bauten.get(lx, y + 1, lz) == null) {
                            // Stairs and slabs above y = 4 with nothing above them and a very low
                            // hash get bit 16; roofed then no longer treats them as cover.
                            flags[i] |= 16;
                        }
                    }
                }
            }
            this.seen = new boolean[flags.length];
            this.spare = new boolean[flags.length];
            this.queue = new int[flags.length];
            // Initial reach before any item is placed.
            bfs();
            this.dead = new boolean[flags.length];
            for (int i = 0; i < flags.length; i++) {
                if (counted(i)) {
                    // Reached counted points are watched; the rest are marked dead and never block
                    // an item.
                    if (seen[i]) watch(i);
                    else dead[i] = true; // unreachable from the start, never counted
                }
            }
        }

        private void watch(int i) {
            // Doubles the array when full.
            if (nWatch == watch.length) watch = Arrays.copyOf(watch, nWatch * 2);
            watch[nWatch++] = i;
        }

        int idx(int x, int y, int lz) {
            // Example: with spanA 25 and spanD 25, (baseA, baseY + 1, baseD) has index 625, one
            // layer above the origin.
            return ((y - baseY) * spanD + (lz - baseD)) * spanA + (x - baseA);
        }

        boolean inR(int x, int y, int lz) {
            return x >= baseA && x < baseA + spanA && lz >= baseD && lz < baseD + spanD && y >= baseY && y < baseY + spanY;
        }

        boolean pass(int i) {
            return (flags[i] & 1) != 0;
        }

        boolean stand(int i) {
            int y = i / layer + baseY;
            // The bottom and top layers are excluded, so i - layer and i + layer stay in range;
            // the cell and the one above must be passable.
            if (y <= baseY || y >= baseY + spanY - 1 || (flags[i] & 1) == 0 || (flags[i + layer] & 1) == 0) return false;
            // Stands on a floor-flagged block below or on or above a climbable block.
            return (flags[i - layer] & 8) != 0 || (flags[i] & 2) != 0 || (flags[i - layer] & 2) != 0;
        }

        boolean roofed(int i) {
            int y = i / layer + baseY;
            // Cover is any cell two to seven above that is neither passable nor marked removed
            // (mask 17); example a stand at y = 1 with a ceiling block at y = 5 is roofed.
            for (int yy = y + 2; yy < y + 8 && yy < baseY + spanY; yy++)
                if ((flags[i + (yy - y) * layer] & 17) == 0) return true;
            return false;
        }

        boolean counted(int i) {
            int rc = i % layer;
            int x = rc % spanA + baseA, ld = rc / spanA + baseD;
            // Counted points are covered stand points inside the plot, the places the check
            // protects.
            return bauten.in(x, ld) && stand(i) && roofed(i);
        }

        private void push(int i, int[] tail) {
            // Marks and queues each stand point at most once.
            if (!seen[i] && stand(i)) {
                seen[i] = true;
                queue[tail[0]++] = i;
            }
        }

        /** BFS from unroofed stand points at y = 1 outside the plot or on the region's edge. */
        void bfs() {
            Arrays.fill(seen, false);
            int[] tail = {0};
            for (int lz = baseD; lz < baseD + spanD; lz++)
                for (int x = baseA; x < baseA + spanA; x++) {
                    // Seeds at y = 1 in every column outside the plot or on the region edge, as
                    // long as y = 1 lies strictly between the bottom and top layers.
                    boolean edge = x == baseA || x == baseA + spanA - 1 || lz == baseD || lz == baseD + spanD - 1;
                    if (bauten.in(x, lz) && !edge || 1 <= baseY || 1 >= baseY + spanY - 1) continue;
                    int i = idx(x, 1, lz);
                    // Only uncovered stand points seed the search.
                    if (stand(i) && !roofed(i)) push(i, tail);
                }
            int head = 0;
            while (head < tail[0]) {
                int i = queue[head++];
                int y = i / layer + baseY, rc = i % layer, lz = rc / spanA + baseD, x = rc % spanA + baseA;
                // Stepping up needs a free cell two above the current stand point.
                boolean headroom = y + 2 < baseY + spanY && pass(i + 2 * layer);
                for (int dir = 0; dir < 4; dir++) {
                    int nx = x + V6Bauten.DA[dir], nz = lz + V6Bauten.DD[dir];
                    if (nx < baseA || nx >= baseA + spanA || nz < baseD || nz >= baseD + spanD) continue;
                    // Sideways moves may go up one (with headroom) or down up to three.
                    for (int dy : new int[]{0, 1, -1, -2, -3}) {
                        int ny = y + dy;
                        if (ny <= baseY || ny >= baseY + spanY - 1) continue;
                        if (dy <= 0 || headroom) push(idx(nx, ny, nz), tail);
                    }
                }
                // Climbing up needs a climbable block here, below or above; climbing down needs
                // one here or below.
                boolean above = (flags[i] & 2) != 0 || (flags[i - layer] & 2) != 0;
                if ((above || (y + 1 < baseY + spanY && (flags[i + layer] & 2) != 0)) && y + 1 < baseY + spanY - 1 && headroom)
                    push(i + layer, tail);
                if (above && y - 1 > baseY) push(i - layer, tail);
                // down through a trapdoor onto a ladder
                if (y - 2 > baseY && (flags[i - layer] & 4) != 0 && (flags[i - 2 * layer] & 2) != 0) push(i - 2 * layer, tail);
            }
        }

        /** True when a reached stand point lies within one cell sideways and up to three cells below (x,y,lz). */
        boolean nearReached(int x, int y, int lz) {
            for (int yy = y - 3; yy <= y; yy++)
                for (int z = -1; z <= 1; z++)
                    for (int xx = -1; xx <= 1; xx++) {
                        if (!inR(x + xx, yy, lz + z)) continue;
                        int i = idx(x + xx, yy, lz + z);
                        // Only reached cells that are still stand points count.
                        if (seen[i] && stand(i)) return true;
                    }
            return false;
        }

        boolean allows(Item it) {
            // items fully inside the house must be near a reached stand point
            boolean ground = true, near = false;
            for (int[] c : it.cells) {
                // ground holds only when every cell lies strictly inside the inner walls and above
                // y = 0.
                ground &= c[0] >= innerMinA && c[0] <= innerMaxA && c[2] >= innerMinD && c[2] <= innerMaxD && c[1] != 0;
                near |= nearReached(c[0], c[1], c[2]);
            }
            // Items wholly inside the house must sit next to a reached stand point.
            if (ground && !near) return false;
            int n = it.cells.size();
            int[] cellAt = new int[n];
            byte[] prev = new byte[n];
            boolean overrides = false;
            for (int i = 0; i < n; i++) {
                int[] c = it.cells.get(i);
                cellAt[i] = inR(c[0], c[1], c[2]) ? idx(c[0], c[1], c[2]) : -1;
                if (cellAt[i] >= 0) {
                    prev[i] = flags[cellAt[i]];
                    // The item's flags are written into the model for the test and restored on
                    // refusal.
                    flags[cellAt[i]] = (byte) V6Deko.flags(it.states.get(i));
                    // Only the low four bits decide; a change of bit 16 alone is not a change.
                    overrides |= (prev[i] & 15) != (flags[cellAt[i]] & 15);
                }
            }
            // With no flag change the reach can't change, so no search is needed.
            if (!overrides) return true; // walk flags unchanged
            boolean blocked = false, changed = false, bfsRan = false;
            List<Integer> fall = new ArrayList<>();
            for (int i = 0; i < n && !blocked; i++) {
                int idx = cellAt[i];
                // Only cells that were passable before can cut off a path.
                if (idx < 0 || (prev[i] & 1) == 0) continue;
                // Worth a rerun when the cell or one of the two below was reached, i.e. it was a
                // stand point or its headroom.
                if (seen[idx] || idx >= layer && seen[idx - layer] || idx >= 2 * layer && seen[idx - 2 * layer])
                    changed = true;
                // a new stand point on top of the item must be reachable too
                if (idx + layer < flags.length && counted(idx + layer) && !dead[idx + layer]) {
                    changed = true;
                    fall.add(idx + layer);
                }
                // an unreached counted stand point below the item is refused outright
                int lo = idx - 2 * layer;
                for (int dip = 2; dip < 8 && lo >= 0 && !blocked; lo -= layer, dip++)
                    if (!seen[lo] && !dead[lo] && counted(lo)) blocked = true;
            }
            // The rerun fills the spare buffer; the old reach stays in the other buffer for
            // rollback.
            if (!blocked && changed) {
                boolean[] old = seen;
                seen = spare;
                spare = old;
                bfs();
                bfsRan = true;
                for (int k = 0; k < nWatch && !blocked; k++) {
                    // A watched point that is still a stand point but no longer reached refuses
                    // the item; points the item covers and that stop being stand points don't
                    // count.
                    if (!seen[watch[k]] && stand(watch[k])) {
                        blocked = true;
                    }
                }
                for (int i2 : fall)
                    if (!seen[i2]) blocked = true;
            }
            if (blocked) {
                // Restored in reverse order, so each cell gets back its flags from before this
                // item.
                for (int i = n - 1; i >= 0; i--) if (cellAt[i] >= 0) flags[cellAt[i]] = prev[i];
                if (bfsRan) {
                    // Swapping back restores the reach from before the rerun.
                    boolean[] old = seen;
                    seen = spare;
                    spare = old;
                }
                return false;
            }
            // New stand points on top of the item join the watch list, so later items can't cut
            // them off.
            for (int i : fall) watch(i);
            return true;
        }
    }
}
