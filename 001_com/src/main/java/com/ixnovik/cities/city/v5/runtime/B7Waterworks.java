package com.ixnovik.cities.city.v5.runtime;

import com.ixnovik.cities.city.v5.V5TownPlan;
import com.mojang.logging.LogUtils;

import de.calsator.deko.machine.MachineBlock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A small waterworks on a parcel: an 18×18-cell yard with an iron-bar fence and an east gate, a gravel
 * approach path out to the nearest road or walk, a covered copper storage tank, a brick pump house, and
 * Furniture &amp; Decor machines placed where they fit.
 */
final class B7Waterworks {
    private static final int N = 18; // 18 → cell coords 0..17, world cell(i) = origin + s*(2+i)
    // East gate cells (free of fence).
    private static final int GATE_V0 = 8, GATE_V1 = 10;
    private static final int H = 12; // column height budget
    private final V5Decor decor;
    private final int sizeX;
    private final int sizeZ;
    private final int originX;
    private final int originZ;
    private final Map<Long, BlockState[]> stacks = new HashMap<>();

    private B7Waterworks(V5Decor decor, V5TownPlan.Parcel p) {
        this.decor = decor;
        // A zero step becomes 1 so the yard cells do not all collapse onto the origin; a negative
        // step mirrors the layout, which dir() and fence() take into account.
        this.sizeX = p.sx() == 0 ? 1 : p.sx();
        this.sizeZ = p.sz() == 0 ? 1 : p.sz();
        // floor rather than a cast so negative centres round down, e.g. -2.5 gives -3, not -2.
        this.originX = (int) Math.floor(p.cx());
        this.originZ = (int) Math.floor(p.cz());
    }

    /**
     * Order matters: the approach and yard floor go down first, then fence and tank straight into
     * decor; house() gathers its walls and machines in stacks and writes them last.
     */
    static void build(V5Decor decor, V5TownPlan.Parcel p) {
        B7Waterworks w = new B7Waterworks(decor, p);
        w.approach();
        w.ground();
        w.fence();
        w.tank();
        w.house();
    }

    /**
     * Example: originX 100, sizeX -1 puts cell 0 at 98 and cell 17 at 81.
     */
    private int worldX(int i) { return originX + sizeX * (2 + i); }
    private int worldZ(int j) { return originZ + sizeZ * (2 + j); }
    /**
     * Letters name yard directions; a negative step on that axis swaps them so 'E' always points
     * towards higher i. Any letter other than E, S or W means north.
     */
    private Direction dir(char c) {
        return switch (c) {
            case 'E' -> sizeX > 0 ? Direction.EAST : Direction.WEST;
            case 'S' -> sizeZ > 0 ? Direction.SOUTH : Direction.NORTH;
            case 'W' -> sizeX > 0 ? Direction.WEST : Direction.EAST;
            default -> sizeZ > 0 ? Direction.NORTH : Direction.SOUTH;
        };
    }

    private static String dirName(Direction d) {
        return d.getSerializedName();
    }

    /** Gravel path from the east gate outwards; laid only if it reaches a road or walk. */
    private void approach() {
        List<int[]> cells = new ArrayList<>();
        boolean reachesOpening = false;
        boolean[] blocked = new boolean[GATE_V1 - GATE_V0 + 1];
        // Walks outward from the fence column across the three gate rows, at most 50 cells; the
        // loop ends after the first distance at which any row touches road or walk.
        for (int d = 1; d <= 50 && !reachesOpening; d++) {
            for (int z = GATE_V0; z <= GATE_V1; z++) {
                if (blocked[z - GATE_V0]) continue;
                int wx = worldX(N - 1 + d), wz = worldZ(z);
                if (!decor.inside(wx, wz)) continue;
                int idx = wx + wz * decor.w;
                // Road or walk cells are not paved, and the other gate rows at this distance are
                // still checked.
                if (decor.raster.road[idx] || decor.raster.walk[idx]) { reachesOpening = true; continue; }
                // A blocked cell ends only its own row; the other rows still add their cells.
                if (decor.lot[idx] || decor.raster.island[idx] || decor.raster.plaza[idx]) { blocked[z - GATE_V0] = true; continue; }
                cells.add(new int[]{wx, wz});
            }
        }
        // Cells gathered from every gate row are laid, but only once some row has reached an
        // opening.
        if (!reachesOpening) return;
        for (int[] c : cells) {
            BlockState bed = decor.pick(decor.hash(c[0], c[1], 41), 4) == 0 ? V5Decor.mc("coarse_dirt") : V5Decor.mc("gravel");
            decor.groundAt(c[0], c[1], bed, (byte) 6);
        }
    }

    /** Yard floor: gravel and coarse dirt, the pump-house footprint paved andesite. */
    private void ground() {
        // Interior cells 1..16 only; ring cells 0 and 17 carry the fence.
        for (int i = 1; i < N - 1; i++) {
            for (int j = 1; j < N - 1; j++) {
                int wx = worldX(i), wz = worldZ(j);
                // Same footprint as house(): i 2..9, j 1..7.
                boolean house = i >= 2 && i <= 9 && j >= 1 && j <= 7;
                BlockState bed = house
                        ? (decor.pick(decor.hash(wx, wz, 53), 6) == 0 ? V5Decor.mc("andesite") : V5Decor.mc("polished_andesite"))
                        : (decor.pick(decor.hash(wx, wz, 47), 5) == 0 ? V5Decor.mc("coarse_dirt") : V5Decor.mc("gravel"));
                decor.groundAt(wx, wz, bed, (byte) 6);
            }
        }
    }

    /** Yard fence cells: the border ring, minus the east gate. */
    private static boolean fenceGrid(int i, int j) {
        boolean edge = i == 0 || j == 0 || i == N - 1 || j == N - 1;
        return edge && !(i == N - 1 && j >= GATE_V0 && j <= GATE_V1);
    }

    /** Two-high iron-bar fence, connected to its fence neighbours. */
    private void fence() {
        for (int i = 0; i < N; i++) {
            for (int j = 0; j < N; j++) {
                if (!fenceGrid(i, j)) continue;
                // The bounds checks are needed: fenceGrid(18, 0) is true through j == 0 and would
                // join bars to a cell off the grid.
                boolean iPlus = i + 1 < N && fenceGrid(i + 1, j);
                boolean iMinus = i > 0 && fenceGrid(i - 1, j);
                boolean jPlus = j + 1 < N && fenceGrid(i, j + 1);
                boolean jMinus = j > 0 && fenceGrid(i, j - 1);
                // Grid +i is world east only for a positive step; in a mirrored yard the sides
                // swap.
                boolean east = sizeX > 0 ? iPlus : iMinus;
                boolean west = sizeX > 0 ? iMinus : iPlus;
                boolean south = sizeZ > 0 ? jPlus : jMinus;
                boolean north = sizeZ > 0 ? jMinus : jPlus;
                BlockState bars = V5Decor.mc("iron_bars", "east", String.valueOf(east), "west", String.valueOf(west), "south", String.valueOf(south), "north", String.valueOf(north));
                decor.column(worldX(i), worldZ(j), bars, bars);
            }
        }
    }

    /** The covered water tank, raised on four piers. */
    private void tank() {
        // The radius-3.4 disc covers cells 8..14 on both axes. Offsets (3,0) at d 3.0 and (2,2) at
        // d 2.83 get wall, (2,1) at d 2.24 gets only floor and lid, and (3,2) at d 3.61 is
        // skipped.
        int ci = 11, cj = 11; // tank centre
        BlockState rim = V5Decor.mc("polished_blackstone_wall");
        BlockState shell = V5Decor.mc("waxed_weathered_cut_copper");
        BlockState lid = V5Decor.mc("waxed_weathered_cut_copper_slab", "type", "bottom");
        for (int a = -3; a <= 3; a++) {
            for (int b = -3; b <= 3; b++) {
                double d = Math.hypot(a, b);
                if (d > 3.4) continue;
                // Twelve levels, matching H: 0-5 piers, 6 floor, 7-10 wall, 11 lid. Other entries
                // stay null.
                BlockState[] col = new BlockState[12];
                if (Math.abs(a) == 2 && Math.abs(b) == 2) Arrays.fill(col, 0, 6, rim); // corner piers
                col[6] = shell;                                              // tank floor
                if (d > 2.4) Arrays.fill(col, 7, 11, shell);                 // outer wall ring
                col[11] = lid;
                decor.column(worldX(ci + a), worldZ(cj + b), col);
            }
        }
    }

    // Barred window cells in the pump-house walls.
    private static final int[][] HOUSE_WINDOWS = {{5, 1}, {8, 1}, {4, 7}, {7, 7}, {2, 4}, {9, 2}, {9, 6}};

    /** The pump house (i 2..9, j 1..7): brick walls, barred windows, slab roof, an open door in the east
     *  wall, and the equipment inside and out in the yard. */
    private void house() {
        BlockState wall = V5Decor.mc("bricks");
        BlockState roof = V5Decor.mc("stone_brick_slab", "type", "bottom");
        // The door sits in the east wall at (9, 4), on the gate side.
        Direction front = dir('E');
        BlockState door = V5Decor.mc("spruce_door", "facing", dirName(front), "half", "lower", "hinge", "left", "open", "true");
        BlockState doorTop = V5Decor.mc("spruce_door", "facing", dirName(front), "half", "upper", "hinge", "left", "open", "true");

        for (int i = 2; i <= 9; i++) {
            for (int j = 1; j <= 7; j++) {
                // Interior cells get only the roof at level 4, leaving levels 0-3 free for
                // machines; wall cells fill 0-4, so no machine can overlap them.
                boolean shell = i == 2 || i == 9 || j == 1 || j == 7;
                if (!shell) { set(i, j, 4, roof); continue; }
                // Door cell: lower and upper halves at levels 0 and 1, wall above, roof at 4.
                if (i == 9 && j == 4) {
                    set(i, j, 0, door); set(i, j, 1, doorTop); set(i, j, 2, wall); set(i, j, 3, wall); set(i, j, 4, roof);
                } else {
                    boolean window = false;
                    for (int[] w : HOUSE_WINDOWS) window |= w[0] == i && w[1] == j;
                    // The j = 1 and j = 7 walls run along i, so their bars join east-west.
                    boolean famSide = j == 1 || j == 7;
                    set(i, j, 0, wall);
                    set(i, j, 1, window ? barsWorld(famSide) : wall);
                    set(i, j, 2, wall); set(i, j, 3, wall); set(i, j, 4, roof);
                }
            }
        }

        // Equipment inside the pump house.
        boolean shelf = machine("waterworks_spare_shelf", 3, 2, 4, 2, 0, 'S', 0);
        // Calls run in order and each claims its cells, so a later machine fails wherever an
        // earlier one already sits.
        boolean genset = machine("waterworks_genset", 5, 3, 6, 3, 0, 'S', 1);
        boolean meterRun = machine("waterworks_meter_run", 7, 2, 8, 2, 0, 'S', 0);
        boolean stop = machine("waterworks_stop_switch", 6, 4, 6, 4, 0, 'E', 1);
        boolean fuseBox = machine("waterworks_fuse_panel", 3, 5, 3, 5, 0, 'E', 1);
        boolean pumpSet = machine("waterworks_pump_set", 5, 5, 6, 5, 0, 'N', 1);
        set(3, 3, 0, V5Decor.mc("barrel", "facing", "up"));
        // (6, 5) lies inside the pump set's footprint, so the cauldron stands in only when the
        // pump set was not placed.
        if (!pumpSet) set(6, 5, 0, V5Decor.mc("water_cauldron", "level", "3"));

        // Equipment out in the yard.
        machine("waterworks_wellhead", 10, 2, 11, 3, 0, 'S', 0);
        // Yard results are not kept: a yard machine that fails leaves its cells bare and is not
        // logged.
        machine("waterworks_pressure_vessel", 13, 2, 15, 3, 0, 'S', 0);
        machine("waterworks_valve_manifold", 10, 5, 12, 6, 0, 'N', 0);
        machine("waterworks_chlorinator", 14, 5, 15, 5, 0, 'N', 0);
        machine("waterworks_sign", 16, 6, 16, 7, 0, 'E', 0);
        machine("waterworks_tank_ladder", 11, 7, 11, 7, 0, 'N', 0);

        // Stacks are written only after every machine has been tried, so each occupancy test saw
        // the walls and all earlier machines.
        for (Map.Entry<Long, BlockState[]> en : stacks.entrySet()) {
            long key = en.getKey();
            // The high half holds x and the low half z; the int cast restores a negative z because
            // setWorld masked it.
            int wx = (int) (key >> 32), wz = (int) key;
            BlockState[] col = en.getValue();
            // Trailing empty levels are trimmed; gaps below the top stay null.
            int top = col.length;
            while (top > 0 && col[top - 1] == null) top--;
            if (top > 0) decor.column(wx, wz, Arrays.copyOf(col, top));
        }
        if (!shelf || !genset || !meterRun || !stop || !fuseBox || !pumpSet) {
            LogUtils.getLogger().debug("[b7_cities] waterworks: some equipment skipped (Furniture & Decor missing or no room)");
        }
    }

    /** Iron-bar pane running along the wall (east-west on the j=1 / j=7 walls, else north-south). */
    private static BlockState barsWorld(boolean eastWest) {
        return eastWest
                ? V5Decor.mc("iron_bars", "east", "true", "west", "true", "north", "false", "south", "false")
                : V5Decor.mc("iron_bars", "east", "false", "west", "false", "north", "true", "south", "true");
    }

    /** Yard cell → stack at level y. */
    private void set(int i, int j, int y, BlockState s) {
        if (s == null) return;
        setWorld(worldX(i), worldZ(j), y, s);
    }

    private void setWorld(int wx, int wz, int y, BlockState s) {
        // Levels outside 0..H-1 are dropped without notice.
        if (y < 0 || y >= H) return;
        // The mask keeps a negative wz from sign-extending over x: without it, wz -1 would set all
        // 64 bits.
        stacks.computeIfAbsent((long) wx << 32 | (wz & 0xffffffffL), k -> new BlockState[H])[y] = s;
    }

    private BlockState getWorld(int wx, int wz, int y) {
        BlockState[] col = stacks.get((long) wx << 32 | (wz & 0xffffffffL));
        return col == null || y < 0 || y >= H ? null : col[y];
    }

    /**
     * Place a Furniture &amp; Decor machine across the yard-cell footprint (i0,j0)-(i1,j1). Returns true only
     * when the machine exists, its footprint matches, and every occupied cell is open, away from the edge,
     * within the height budget and still empty; otherwise nothing is placed.
     */
    private boolean machine(String id, int i0, int j0, int i1, int j1, int baseY, char facing, int variant) {
        try {
            // An unregistered id gives null, which fails the instanceof test below.
            Block b = BuiltInRegistries.BLOCK.getOptional(ResourceLocation.parse("b7_furniture:" + id)).orElse(null);
            if (!(b instanceof MachineBlock mb)) return false;
            Direction d = dir(facing);
            // The footprint at the zero origin is used only to measure its bounding box.
            List<BlockPos> cells = mb.cells(BlockPos.ZERO, d);
            int mi0 = Integer.MAX_VALUE, mj0 = Integer.MAX_VALUE, mi1 = Integer.MIN_VALUE, mj1 = Integer.MIN_VALUE;
            for (BlockPos p : cells) { mi0 = Math.min(mi0, p.getX()); mi1 = Math.max(mi1, p.getX()); mj0 = Math.min(mj0, p.getZ()); mj1 = Math.max(mj1, p.getZ()); }
            // min/max because with a negative step i1 lies west of i0.
            int ti0 = Math.min(worldX(i0), worldX(i1)), ti1 = Math.max(worldX(i0), worldX(i1));
            int tj0 = Math.min(worldZ(j0), worldZ(j1)), tj1 = Math.max(worldZ(j0), worldZ(j1));
            // Spans must match exactly in world blocks. Example, step 1: genset at i 5..6, j 3..3
            // needs a footprint two blocks along x and one along z.
            if (mi1 - mi0 != ti1 - ti0 || mj1 - mj0 != tj1 - tj0) return false;
            // This shift lines up the footprint's minimum corner with the target's.
            int offX = ti0 - mi0;
            int offZ = tj0 - mj0;
            // Every cell is checked before any is written, so a failed machine leaves stacks
            // untouched.
            for (BlockPos p : cells) {
                int wx = offX + p.getX(), wz = offZ + p.getZ(), wy = baseY + p.getY();
                // Occupancy sees only stacks, meaning the house and earlier machines, not the
                // fence and tank columns written straight to decor.
                if (!decor.open(wx, wz) || decor.nearEdge(wx, wz) || wy < 0 || wy >= H || getWorld(wx, wz, wy) != null) return false;
            }
            for (int ci = 0; ci < cells.size(); ci++) {
                BlockPos p = cells.get(ci);
                setWorld(offX + p.getX(), offZ + p.getZ(), baseY + p.getY(), mb.cellState(ci, d, variant));
            }
            return true;
        } catch (RuntimeException | LinkageError e) {
            return false; // guarded: a missing/changed machine block must never fail the landmark build
        }
    }
}
