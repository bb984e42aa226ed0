package com.ixnovik.cities.city.v5.runtime;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.catalog.Catalog211Remap;
import com.ixnovik.cities.city.v5.V5Geometry;
import com.ixnovik.cities.city.v5.V5Raster;
import com.ixnovik.cities.city.v5.V5Sewer;
import com.ixnovik.cities.city.v5.V5TownPlan;
import com.ixnovik.cities.compat.DecorStandIns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.WallSide;

public final class V5Decor {
    private static final Set<String> AXIS_FROM_FACING =
            Set.of("b7_cities:barbed_wire");
    /**
     * Clockwise order, so index + 1 is a quarter turn clockwise. SIDES and WALL_SIDE_LIST use the
     * same order, so one index serves all three.
     */
    static final String[] FACINGS = {"north", "east", "south", "west"};
    final Map<Integer, BlockState> ground = new HashMap<>();

    final Map<Integer, List<BlockState>> below = new HashMap<>();

    final BitSet litterFree = new BitSet();
    /** cell index = x + z * w */
    final Map<Integer, List<BlockState>> columns = new HashMap<>();

    final V5TownPlan plan;

    final V5Raster raster;

    final int w;

    final int h;

    final int originX;

    final int originZ;

    final long seed;

    final boolean[] lot;

    final byte[] classes;

    DtcBiomeRole role;

    private V6Plaetze plaetze;

    private static final Direction[] SIDES = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    private static final List<EnumProperty<WallSide>> WALL_SIDE_LIST = List.of(
            WallBlock.NORTH_WALL, WallBlock.EAST_WALL, WallBlock.SOUTH_WALL, WallBlock.WEST_WALL);

    boolean plazaWork;

    final List<int[]> gates = new ArrayList<>();

    private static final int PLANTER = 0;
    private static final int ROW = 1;
    private static final int OPEN = 2;
    private static final int SITE = 3;

    private boolean marketSite;

    private static final int STALLS = 0;
    private static final int PAVILION = 1;
    private static final int KIOSK = 2;

    private int centrepieces;

    void keepLitterFree(int x, int z) {
        // Cells outside the grid are ignored.
        if (x >= 0 && z >= 0 && x < w && z < h) litterFree.set(x + z * w);
    }

    V6Plaetze plaetze() {
        // Created on first use and reused afterwards.
        if (plaetze == null) plaetze = new V6Plaetze(this);
        return plaetze;
    }

    private V5Decor(
            V5TownPlan plan, byte[] classes, int originX, int originZ) {
        this.plan = plan;
        this.raster = plan.raster();
        this.w = plan.width();
        this.h = plan.height();
        this.originX = originX;
        this.originZ = originZ;
        this.seed = plan.seed() ^ 0x5DEECE66DL;
        this.classes = classes;
        this.lot = new boolean[w * h];
        for (V5Geometry.P g : V5Sewer.gateEnds(plan.streets(), plan.raster()))
            gates.add(new int[] {(int) Math.floor(g.x()), (int) Math.floor(g.z())});
        // Lot rectangles are clipped to the grid, so a lot partly outside still marks its inside
        // cells.
        for (var l : plan.lots())
            for (int z = Math.max(0, l.z0()); z < Math.min(h, l.z0() + l.h()); z++)
                for (int x = Math.max(0, l.x0()); x < Math.min(w, l.x0() + l.w()); x++)
                    lot[x + z * w] = true;
    }

    static V5Decor build(
            V5TownPlan plan, byte[] classes, int originX, int originZ) {
        // Builds with no biome role.
        return build(plan, classes, originX, originZ, null);
    }

    static V5Decor build(
            V5TownPlan plan,
            byte[] classes,
            int originX,
            int originZ,
            DtcBiomeRole role) {
        V5Decor d = new V5Decor(plan, classes, originX, originZ);
        d.role = role;
        d.roundabouts();
        d.market();
        d.quarterSquares();
        d.fillers();
        V6Schilder.publicSigns(d);
        d.parcels();
        d.scenes();
        d.lamps();
        d.notices();
        d.wallMounts();
        // Runs after the placing steps, so clearing the aprons also removes anything those steps
        // put there.
        d.entrances();

        // Runs after every step that adds columns, since joining reads the neighbouring columns at
        // the same height.
        d.joinConnectables();
        V6Plakate.town(d);

        return d;
    }

    /**
     * Puts a poster on the second block of some poles that are at least
     * three blocks high.
     */
    private void notices() {
        BlockState pole = b("pole", "axis", "y");
        if (pole == null) return;
        BlockState board = b(
                "b7_cities:pole_posters",
                "facing",
                "north",
                "variant",
                "0");
        if (board == null) return;

        for (var entry : columns.entrySet()) {
            List<BlockState> column = entry.getValue();
            // States are compared by identity. BlockState instances are shared per property
            // combination, so this matches only the plain vertical pole.
            if (column.size() < 3
                    || column.get(0) != pole
                    || column.get(1) != pole) continue;
            long n = hash(entry.getKey() % w, entry.getKey() / w, 7300L);
            if (pick(n, 8) != 0) continue;
            // Copied so the list placed earlier is not changed in place.
            List<BlockState> stack = new ArrayList<>(column);
            var plakate = V6Plakate.of(this);
            BlockState sign = plakate == null ? null
                    : plakate.pole(
                            entry.getKey() % w, entry.getKey() / w,
                            FACINGS[pick(n >>> 8, 4)]);
            // Without a poster from V6Plakate, a plain poster is built from other bits of the same
            // hash. The bits from 8 pick the facing and the bits from 16 pick the variant, so
            // facing and variant vary apart from the column choice.
            stack.set(1, sign != null ? sign : b("b7_cities:pole_posters", "facing",
                    FACINGS[pick(n >>> 8, 4)], "variant",
                    String.valueOf(pick(n >>> 16, 8))));
            entry.setValue(stack);
        }
    }

    /**
     * Drops wall mailboxes and missing-person notices with nothing behind
     * them; a wall mailbox on the ground becomes a standing one instead.
     */
    private void wallMounts() {
        BlockState mailbox = b("mailbox_2");
        // Iterates a copy because entries may be removed inside the loop.
        for (var en : new ArrayList<>(columns.entrySet())) {
            List<BlockState> col = en.getValue();
            int x = en.getKey() % w, z = en.getKey() / w;
            for (int y = 0; y < col.size(); y++) {
                BlockState st = col.get(y);
                if (st == null) continue;
                String id = idOf(st);
                boolean mailbox1 = id.equals("doomsday_decoration:mailbox_1");
                if (!mailbox1 && !id.equals("doomsday_decoration:missingpersonnotice"))
                    continue;
                String facing = facingOf(st);
                if (facing == null) continue;
                if (!backed(x, z, facing, y)) {
                    var col2 = new ArrayList<>(col);
                    // A wall mailbox at ground level with nothing directly above becomes a
                    // standing mailbox with the same facing. Any other unbacked mount is removed.
                    if (mailbox1 && mailbox != null && y == 0
                            && (col2.size() < 2 || col2.get(1) == null)) {
                        col2.set(0, b("mailbox_2", "facing", facing));
                    } else col2.set(y, null);
                    // A column left with no block is removed rather than kept.
                    if (!anyBlock(col2.toArray(new BlockState[0])))
                        columns.remove(en.getKey());
                    else columns.put(en.getKey(), col2);
                    // Only the first unbacked mount in a column is handled per call.
                    break;
                }
            }
        }
    }

    /**
     * Whether the cell behind a mount with this facing is a lot or holds a
     * solid vanilla block at the same height.
     */
    private boolean backed(int x, int z, String facing, int y) {
        // A mount faces away from what holds it, so its back is one step against the facing. North
        // is toward smaller z, so a north-facing mount is backed by the cell at z + 1.
        int bx = x, bz = z;
        switch (facing) {
            case "north" -> bz++;
            case "south" -> bz--;
            case "east" -> bx--;
            default -> bx++;
        }
        // Cells outside the grid never back a mount.
        if (!inside(bx, bz)) return false;
        int ci = bx + bz * w;
        // Lot cells always count as backing.
        if (lot[ci]) return true;
        List<BlockState> col = columns.get(ci);
        if (col == null || y >= col.size() || col.get(y) == null) return false;
        String id = idOf(col.get(y));
        // Only vanilla blocks back a mount, and ids naming thin, partial or see-through shapes are
        // left out.
        return id.startsWith("minecraft:")
                && !id.contains("pane")
                && !id.contains("glass")
                && !id.contains("fence")
                && !id.contains("door")
                && !id.contains("bars")
                && !id.contains("slab")
                && !id.contains("stairs")
                && !id.contains("wall")
                && !id.contains("leaves")
                && !id.contains("lantern")
                && !id.contains("chain");
    }

    /**
     * Clears the aprons in front of entrances and puts a park street light
     * near each entrance.
     */
    private void entrances() {
        for (int apron : V5SurfacePlan.entranceAprons(plan)) {
            // Aprons outside the grid are skipped.
            if (apron >= 0 && apron < w * h) {
                columns.remove(apron);
                ground.remove(apron);
                below.remove(apron);
            }
        }
        for (int[] entrance : V5SurfacePlan.entrances(plan)) {
            int out = Math.abs(entrance[3]);
            int covering = Math.abs(entrance[2]);
            // The lamp stands one cell back against the entrance direction and three cells to its
            // side. For entrance {10, 20, 0, 1}, out = 1 and covering = 0, so the lamp goes to (7,
            // 19) facing south.
            int x = entrance[0] - entrance[2] - out * 3;
            int z = entrance[1] - entrance[3] - covering * 3;
            BlockState[] stand = lampColumn(
                    "parkstreetlights",
                    entrance[2] > 0
                            ? "east"
                            : entrance[2] < 0
                                    ? "west"
                                    : entrance[3] > 0 ? "south" : "north");
            if (stand != null && inside(x, z)) column(x, z, stand);
        }
    }

    private void joinConnectables() {
        HashMap<Integer, List<BlockState>> replace = new HashMap<>();
        for (var en : columns.entrySet()) {
            List<BlockState> col = en.getValue();
            List<BlockState> out = null;
            // Top down, so the block above is already joined when a wall reads it.
            for (int y = col.size() - 1; y >= 0; y--) {
                BlockState st = col.get(y);
                if (st == null) continue;
                // Once a copy exists, the block above is read from it, so a wall sees the already
                // joined state above.
                BlockState up = y + 1 < col.size() ? (out != null ? out : col).get(y + 1) : null;
                BlockState j = joined(st, en.getKey(), y, up);
                if (j != st) {
                    if (out == null) out = new ArrayList<>(col);
                    out.set(y, j);
                }
            }
            if (out != null) replace.put(en.getKey(), out);
        }
        // Replacements are applied after the loop. This way neighbours are always read in their
        // placed state, and the map is not changed while it is iterated.
        columns.putAll(replace);
    }

    /**
     * Connects an unconnected fence, pane, bars or wall block to its
     * neighbours at the same height.
     */
    private BlockState joined(BlockState st, int cell, int y, BlockState up) {
        Block b = st.getBlock();
        boolean cross = b instanceof CrossCollisionBlock;
        boolean wall = b instanceof WallBlock;
        if (!cross && !wall) return st;
        // States that already connect somewhere are kept as placed.
        if (cross
                && (st.getValue(CrossCollisionBlock.NORTH)
                        || st.getValue(CrossCollisionBlock.EAST)
                        || st.getValue(CrossCollisionBlock.SOUTH)
                        || st.getValue(CrossCollisionBlock.WEST)))
            return st;
        if (wall
                && (st.getValue(WallBlock.NORTH_WALL) != WallSide.NONE
                        || st.getValue(WallBlock.EAST_WALL) != WallSide.NONE
                        || st.getValue(WallBlock.SOUTH_WALL) != WallSide.NONE
                        || st.getValue(WallBlock.WEST_WALL) != WallSide.NONE))
            return st;
        int x = cell % w, z = cell / w;
        boolean[] conn = new boolean[4]; // n e s w
        for (int dir = 0; dir < 4; dir++) {
            int nx = x + SIDES[dir].getStepX(), nz = z + SIDES[dir].getStepZ();
            // Edge cells do not connect outward.
            if (nx < 0 || nz < 0 || nx >= w || nz >= h) continue;
            List<BlockState> nb = columns.get(nx + nz * w);
            BlockState s = nb != null && y < nb.size() ? nb.get(y) : null;
            if (s == null || s.isAir()) continue;
            // The neighbour's face toward this block is tested, so a neighbour to the north is
            // checked on its south face.
            conn[dir] = joins(b, s, SIDES[dir].getOpposite());
        }
        if (cross) {
            return st.setValue(CrossCollisionBlock.NORTH, conn[0])
                    .setValue(CrossCollisionBlock.EAST, conn[1])
                    .setValue(CrossCollisionBlock.SOUTH, conn[2])
                    .setValue(CrossCollisionBlock.WEST, conn[3]);
        }
        // A wall side becomes tall under a block with a sturdy bottom face, or under a wall that
        // connects on the same side.
        boolean roof = up != null
                && !up.isAir()
                && up.isFaceSturdy(
                        EmptyBlockGetter.INSTANCE,
                        BlockPos.ZERO,
                        Direction.DOWN);
        boolean upWall = up != null && up.getBlock() instanceof WallBlock;
        WallSide[] sides = new WallSide[4];
        for (int dir = 0; dir < 4; dir++) {
            boolean tall = roof
                    || (upWall
                            && up.getValue(WALL_SIDE_LIST.get(dir)) != WallSide.NONE);
            // Unconnected sides are NONE whatever is above.
            sides[dir] = !conn[dir] ? WallSide.NONE : (tall ? WallSide.TALL : WallSide.LOW);
        }
        // The post shows under a raised wall, when alone, and wherever the wall is not straight.
        boolean up2 = upWall && up.getValue(WallBlock.UP)
                || !conn[0] && !conn[1] && !conn[2] && !conn[3]
                || conn[0] != conn[2] || conn[1] != conn[3];
        BlockState state = st
                .setValue(WallBlock.UP, up2)
                .setValue(WallBlock.NORTH_WALL, sides[0])
                .setValue(WallBlock.EAST_WALL, sides[1])
                .setValue(WallBlock.SOUTH_WALL, sides[2])
                .setValue(WallBlock.WEST_WALL, sides[3]);
        return state;
    }

    private static boolean joins(Block a, BlockState s, Direction f) {
        Block b = s.getBlock();
        // These blocks never count as solid, even when their face is full.
        boolean excluded =
                b instanceof LeavesBlock
                        || b instanceof ShulkerBoxBlock
                        || b == Blocks.BARRIER
                        || b == Blocks.CARVED_PUMPKIN
                        || b == Blocks.JACK_O_LANTERN
                        || b == Blocks.MELON
                        || b == Blocks.PUMPKIN;
        // Face sturdiness is taken from the state's shape alone at the origin of an empty world,
        // not from the surrounding blocks.
        boolean solid =
                !excluded
                        && s.isFaceSturdy(
                                EmptyBlockGetter.INSTANCE,
                                BlockPos.ZERO,
                                f);
        boolean gate = b instanceof FenceGateBlock && FenceGateBlock.connectsToDirection(s, f);
        if (a instanceof FenceBlock) {
            // Nether brick fences and other fences do not join each other.
            boolean nether = a == Blocks.NETHER_BRICK_FENCE;
            return (b instanceof FenceBlock
                            && (b == Blocks.NETHER_BRICK_FENCE) == nether)
                    || gate
                    || solid;
        }
        if (a instanceof IronBarsBlock) {
            return b instanceof IronBarsBlock
                    || b instanceof WallBlock
                    || solid;
        }
        // Walls and any other cross-shaped block land here; they join walls, bars, open-facing
        // gates and sturdy faces.
        return b instanceof WallBlock || b instanceof IronBarsBlock || gate || solid;
    }

    private static volatile Function<String, BlockState> standIns;

    private static final Map<String, Optional<BlockState>> CACHE =
            new ConcurrentHashMap<>();

    /** Quarter turns added to the facing of a decoration that is replaced by its alias. */
    private static final Map<String, Integer> ALIAS_TURN =
            Map.of(
                    "zcraft_decorations:bunk_bed", 1,
                    "zcraft_decorations:hospitalpartitioncurtain_1", 1,
                    "zcraft_decorations:hospitalpartitioncurtain_2", 1);

    public static void useStandIns(Function<String, BlockState> standIns) {
        V5Decor.standIns = standIns;
        CACHE.clear();
        ORIGINS.clear();
    }

    /** Full id for a decoration name; null when the alias drops it. */
    static String alias(String name) {
        String id = name.indexOf(':') >= 0 ? name : "doomsday_decoration:" + name;
        String mapped = ALIAS.get(id);
        // An empty alias drops the decoration. A name without a namespace is taken as a
        // doomsday_decoration id.
        return mapped == null ? id : mapped.isEmpty() ? null : mapped;
    }

    static int facingTurn(String id) {
        return switch (id) {
            case "zcraft_decorations:sfz_dianshi",
                    "zcraft_decorations:sfz_wenjiangui",
                    "zcraft_decorations:sfz_laoshishouyinji",
                    "zcraft_decorations:sfz_militarytent" -> 2;
            case "zcraft_decorations:sfz_changshafa" -> 1;
            default -> 0;
        };
    }

    /** Whether the decoration's model sits half a block or more below its own block. */
    static boolean raised(String id) {
        double[] box = V5Ruinwerk.trueBox(id);
        if (box != null) return box[1] <= -8.0;
        return switch (id) {
            case "doomsday_decoration:vendingmachine",
                    "doomsday_decoration:vendingmachine_2",
                    "doomsday_decoration:vendingmachine_3",
                    "zcraft_decorations:sfz_shaokaojia" -> true;
            default -> false;
        };
    }

    static String turn(String facing, int quarters) {
        int from = 0;
        for (int a = 0; a < 4; a++)
            if (FACINGS[a].equals(facing)) from = a;
        // quarters must not be negative, or the index can drop below zero. An unknown facing
        // counts as north. For example, turn("east", 3) gives FACINGS[0], which is north.
        return FACINGS[(from + quarters) % 4];
    }

    static String idOf(BlockState state) {
        // Null or unregistered states give an empty id. A legacy id is preferred over the registry
        // key.
        if (state == null) return "";
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (key == null) return "";
        String legacy = V5Ruinwerk.legacyOf(key);
        if (legacy != null) return legacy;
        ResourceLocation standIn = DecorStandIns.legacyOf(key);
        return standIn != null ? standIn.toString() : key.toString();
    }

    static String facingOf(BlockState state) {
        Property<?> property = state.getBlock().getStateDefinition().getProperty("facing");
        // Blocks without a facing property give null, and so do facings other than the four
        // horizontal ones.
        if (property == null) return null;
        Comparable<?> value = state.getValue(property);
        String name = value instanceof StringRepresentable representable
                ? representable.getSerializedName()
                : String.valueOf(value).toLowerCase(Locale.ROOT);
        for (String f : FACINGS)
            if (f.equals(name)) return name;
        return null;
    }

    /** Puts an empty block under a raised decoration that stands alone on the ground. */
    static List<BlockState> lift(List<BlockState> stack) {
        for (int y = 0; y < stack.size(); y++) {
            BlockState s = stack.get(y);
            if (s == null) continue;
            // Only the lowest decoration is checked. It is lifted only when it sits at the bottom
            // with nothing right above.
            if (!raised(idOf(s))) return stack;
            if (y > 0) return stack;
            if (y + 1 < stack.size() && stack.get(y + 1) != null) return stack;
            List<BlockState> out = new ArrayList<>(stack);
            // Inserting an empty slot at y lifts the decoration one block. The slot that then
            // lands at y + 2 is dropped if empty, so the height stays the same. For example,
            // [machine, empty, lamp] becomes [empty, machine, lamp], while [machine] grows to
            // [empty, machine].
            out.add(y, null);
            if (out.size() > y + 2 && out.get(y + 2) == null) out.remove(y + 2);
            return out;
        }
        return stack;
    }

    static BlockState b(String blockName, String... props) {
        String[] given = B7Lampen.props(blockName, props);
        String key = B7Lampen.name(blockName);
        String k = key + Arrays.toString(given);
        // Misses are cached as empty Optionals too, so an unknown name is looked up only once
        // until useStandIns clears the cache.
        return CACHE.computeIfAbsent(
                        k,
                        kk -> {
                            String id = alias(key);
                            if (id != null)
                                id = Catalog211Remap.blockId(id);
                            if (id == null) return Optional.empty();
                            String[] used = standIn(key, id, given);
                            BlockState s = resolve(id, used);
                            Function<String, BlockState> stand = standIns;
                            if (s == null && stand != null) {
                                s = stand.apply(
                                        (key.indexOf(':') >= 0 ? key : "doomsday_decoration:" + key)
                                                + (given.length == 0
                                                        ? ""
                                                        : Arrays.toString(given)));
                            }
                            if (s != null) {
                                String dir = null;
                                for (int a = 0; a + 1 < used.length; a += 2)
                                    if (used[a].equals("facing")) dir = used[a + 1];
                                var origin = new String[] {V5Ruinwerk.canonicalReal(id), dir};
                                // When two different requests resolve to the same state, its
                                // origin becomes AMBIGUOUS. That marker is told apart from real
                                // entries because it is an empty array.
                                ORIGINS.merge(s, origin, (old, now) -> Arrays.equals(old, now) ? old : AMBIGUOUS);
                            }
                            return Optional.ofNullable(s);
                        })
                .orElse(null);
    }

    /** Real block id and facing each resolved state was asked for. */
    private static final Map<BlockState, String[]> ORIGINS = new ConcurrentHashMap<>();

    /** Marks a state that more than one request resolved to. */
    private static final String[] AMBIGUOUS = new String[0];

    /**
     * Properties for an aliased decoration: the alias's own properties first,
     * then the requested ones with the facing turned as the alias needs.
     */
    private static String[] standIn(String name, String id, String[] props) {
        String full = name.indexOf(':') >= 0 ? name : "doomsday_decoration:" + name;
        // A name that maps to itself keeps its properties as given.
        if (full.equals(id)) return props;
        String[] extra = ALIAS_STATE.get(full);
        int turns = ALIAS_TURN.getOrDefault(full, 0);
        if (extra == null && turns == 0) return props;
        String[] out = new String[(extra == null ? 0 : extra.length) + props.length];
        int n = 0;
        if (extra != null) {
            for (String e : extra) out[n++] = e;
        }
        for (int a = 0; a < props.length; a++) {
            // Keys sit at even indices and values at odd ones; only values whose key is "facing"
            // are turned.
            boolean facing = turns != 0 && a % 2 == 1 && props[a - 1].equals("facing");
            out[n++] = facing ? turn(props[a], turns) : props[a];
        }
        return out;
    }

    /** Replaces a facing by the matching axis, unless an axis is already given. */
    private static String[] axisFromFacing(String[] props) {
        boolean hasAxis = false;
        for (int a = 0; a + 1 < props.length; a += 2)
            hasAxis |= props[a].equals("axis");
        ArrayList<String> out = new ArrayList<>();
        for (int a = 0; a + 1 < props.length; a += 2) {
            if (props[a].equals("facing")) {
                if (!hasAxis) {
                    out.add("axis");
                    // An east or west facing gives axis z, and north or south gives x, so the axis
                    // runs across the facing. A trailing key without a value is dropped.
                    out.add(props[a + 1].equals("east") || props[a + 1].equals("west") ? "z" : "x");
                }
            } else {
                out.add(props[a]);
                out.add(props[a + 1]);
            }
        }
        return out.toArray(new String[0]);
    }
}
