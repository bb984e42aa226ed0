package com.ixnovik.cities.city.v5.runtime;

import com.ixnovik.cities.city.v5.V5Geometry;
import com.ixnovik.cities.city.v5.V5Sewer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.world.level.block.state.BlockState;

/**
 * v5 阴沟写入：在逐格的 {@link Level} 上摆放塌方、井盖、zcraft 器材与下水道机器。
 * 所有摆位走 {@link Level} 的读写接口。
 */
public final class V5SewerWriter {
    private final int originX, originZ;
    final int w, h;
    private final boolean[] lot;       // 地块格：不在其上放井盖
    /** 街道井道：格索引 → 背离墙的朝向。 */
    private final Map<Integer, String> streetShafts = new HashMap<>();
    /** 层间连接：格索引 → 朝向。 */
    private final Map<Integer, String> levelLinks = new HashMap<>();
    /** 桌面摆件：放在木抽屉之上。 */
    private static final Set<String> TABLETOP = Set.of(
            "radio", "oldtv", "oldtv_2", "sfz_dianshi", "sfz_laoshishouyinji");
    /** 贴墙件：登记为薄件，不放在梯子旁。 */
    private static final Set<String> WALL_PARTS = Set.of(
            "cables", "junction_box", "switch", "bulkhead_lamp", "handwheel", "wall_pipe", "fuse_box");

    /** 塌陷：在点周围半径约 4 格内堆碎石；靠墙格只在顶层放蛛网。 */
    private void collapse(Level L, V5Geometry.P town, boolean deep) {
        int cx = (int) Math.floor(town.x()), cz = (int) Math.floor(town.z());
        for (int dz = -4; dz <= 4; dz++) for (int dx = -4; dx <= 4; dx++) {
            int x = cx + dx, z = cz + dz;
            if (!inside(x, z)) continue;
            int k = x + z * w;
            // Only floor cells of style 0 or 4 qualify, or style 5 when deep. A deep collapse
            // skips cells that already hold props.
            if (L.kind[k] != 1 || !(L.style[k] == 0 || L.style[k] == 4
                    || (deep && L.style[k] == 5)) || (deep && L.props.containsKey(k))) continue;
            // The 4.2 cutoff trims the corners of the 9 by 9 square, since a corner lies about
            // 5.66 away.
            double dist = Math.hypot(dx, dz); if (dist > 4.2) continue;
            boolean wall = L.byWall(k);
            // Wall cells get no rubble. Other cells stack height minus distance, rounded, with at
            // least 1 layer: height 5 at distance 2.2 gives 3 layers.
            int sink = wall ? 0 : Math.max(1, (int) Math.round(L.height[k] - dist));
            // This local h hides the grid height field.
            long h = hash(x, z, 6);
            BlockState[] cell = new BlockState[L.height[k]]; // 碎石堆高随距中心距离递减
            for (int m = 0; m < Math.min(sink, L.height[k]); m++)
                cell[m] = switch (pick(h >>> m * 3, 4)) {
                    case 0 -> V5Decor.mc("gravel");
                    case 1 -> V5Decor.mc("andesite");
                    case 2 -> V5Decor.mc("mossy_cobblestone");
                    default -> V5Decor.mc("cobblestone");
                };
            // Putting the cell in keep makes freeFloor refuse it, and machineFits refuses it at
            // ground level.
            if (wall) { // 靠墙：顶层放蛛网并保留该格
                cell[L.height[k] - 1] = V5Decor.mc("cobweb"); L.keep.add(k);
            }
            if (sink > 0) L.channel[k] = false; // 堆了碎石的格不再作水道
            L.props.put(k, cell);
            if (sink > 0) { L.soft.put(k, new int[]{k}); L.softFull.add(k); }
        }
    }

    /** 井盖：在每个井位附近找一格靠墙的空地作为街道井道。 */
    private void manholes(Level L, V5Sewer.Network net) {
        List<V5Geometry.P> made = new ArrayList<>();
        for (V5Geometry.P mh : net.manholes()) {
            // Only manholes that actually got a shaft are added to made, so a skipped manhole does
            // not suppress its neighbours.
            if (made.stream().anyMatch(m -> m.dist(mh) < 30)) continue; // 30 格内只放一个
            int best = -1;
            // The rings grow from 0 to 4 and each scans its whole square. The first hit therefore
            // lies within the smallest radius that has one, taken in row order. The best < 0 tests
            // stop all three loops at once.
            for (int r = 0; r <= 4 && best < 0; r++)
                for (int dz = -r; dz <= r && best < 0; dz++)
                    for (int dx = -r; dx <= r && best < 0; dx++) {
                        int tx = (int) Math.floor(mh.x()) + dx, tz = (int) Math.floor(mh.z()) + dz;
                        // Shafts keep a 20-cell margin from every grid edge.
                        if (!inside(tx, tz) || tx < 20 || tz < 20 || tx >= w - 20 || tz >= h - 20) continue;
                        int k = tx + tz * w;
                        if (L.kind[k] != 1 || L.channel[k] || L.style[k] != 0
                                || lot[k] || L.props.containsKey(k)
                                || !L.byWall(k)) continue;
                        best = k;
                    }
            if (best < 0) continue;
            streetShafts.put(best, L.awayFromWall(best));
            made.add(mh);
        }
    }

    /** b7 下水道机器方块 + 朝向。 */
    static BlockState machine(String type, String facingCn) {
        return V5Decor.b("b7_cities:sewer_" + type,
                "facing", facingCn);
    }

    private static String opposite(String facingCn) {
        return switch (facingCn) {
            case "north" -> "south";
            case "south" -> "north";
            case "east" -> "west";
            default -> "east";
        };
    }

    /** 摆一件 zcraft 器材，并登记为软体。 */
    private boolean zc(Level L, int x, int z, String key, String oppositeCn) {
        return zc(L, x, z, key, oppositeCn, true);
    }

    private boolean canZc(Level L, int x, int z, String key, String oppositeCn) {
        if (V5Zcraft.state(key, zf(key, oppositeCn)) == null) return false;
        if (!freeFloor(L, x, z)) return false;
        for (int[] o : V5Zcraft.footprint(key, zf(key, oppositeCn)))
            if (!freeFloor(L, x + o[0], z + o[1])) return false;
        return true;
    }

    private boolean zc(Level L, int x, int z, String key, String oppositeCn, boolean soft) {
        BlockState bs = V5Zcraft.state(key, zf(key, oppositeCn));
        if (bs == null) return false;
        List<int[]> fp = V5Zcraft.footprint(key, zf(key, oppositeCn));
        boolean tabletop = TABLETOP.contains(key);
        BlockState base = tabletop ? V5Decor.prop("woodendrawer", oppositeCn) : null;
        // A tabletop item needs a drawer base, a column at least two high and a single-cell
        // footprint. The drawer goes in layer 0 and the item in layer 1.
        if (tabletop && (base == null || L.height[x + z * w] < 2 || fp.size() > 1)) return false;
        for (int[] o : fp) if (!freeFloor(L, x + o[0], z + o[1])) return false;
        int k = x + z * w;
        if (!freeFloor(L, x, z)) return false;
        List<Integer> cells = new ArrayList<>(); cells.add(k);
        for (int[] o : fp) {
            int ok = (x + o[0]) + (z + o[1]) * w;
            L.props.put(ok, new BlockState[0]); // 空列：只占格，不摆物块
            if (ok != k) cells.add(ok);
        }
        BlockState[] col = new BlockState[L.height[k]];
        col[0] = tabletop ? base : bs;
        if (tabletop) col[1] = bs;
        L.props.put(k, col);
        // The soft entry lists the base cell first, then the other footprint cells.
        if (soft) L.soft.put(k, cells.stream().mapToInt(Integer::intValue).toArray());
        if (LOW.contains(key) && fp.size() <= 1 && !tabletop) L.flat.add(k);
        L.owned.add(k);
        return true;
    }

    /** 按 1/periodHouse 的概率在各格摆一件池中器材，返回摆成的件数。 */
    private int furnishZc(Level L, List<Integer> room, String[] pool,
                                 int periodHouse, long salt) {
        int n = 0;
        for (int k : room) {
            long h = hash(k, salt, 71);
            if (pick(h, periodHouse) != 0) continue;
            n += zc(L, k % w, k / w, pool[pick(h >>> 5, pool.length)],
                    L.awayFromWall(k)) ? 1 : 0;
        }
        return n;
    }

    /** 可摆放的空地面。 */
    private boolean freeFloor(Level L, int x, int z) {
        if (!inside(x, z)) return false;
        int k = x + z * w;
        return L.kind[k] == 1 && !L.channel[k] && !L.props.containsKey(k)
                && !L.hiddenDoors.contains(k) && !L.keep.contains(k) && !L.reserved.contains(k) && !L.overlay.contains(k);
    }

    /** 在格 (x,z) 的第 y 层写入方块，必要时把该列扩到整高。 */
    private void put(Level L, int x, int z, int y, BlockState s) {
        if (s == null || !inside(x, z)) return;
        int k = x + z * w;
        if (L.kind[k] != 1 || y >= L.height[k]) return;
        BlockState[] col = L.props.get(k);
        // A missing or shorter column is replaced by a full-height one that keeps the existing
        // layers.
        if (col == null || col.length < L.height[k]) {
            BlockState[] grown = new BlockState[L.height[k]];
            if (col != null) System.arraycopy(col, 0, grown, 0, col.length);
            col = grown; L.props.put(k, col);
        }
        col[y] = s;
    }

    /** 放一台机器：基格底层放本体，其余位置放代理方块。 */
    private boolean placeMachine(Level L, int x, int z, int baseY,
                                        String type, String facingCn, boolean overBelt) {
        if (!machineFits(L, x, z, baseY, type, facingCn, overBelt)) return false;
        BlockState real = machine(type, facingCn), proxy = proxy(type, facingCn);
        String pieceType = topPiece(type);
        List<int[]> cells = V5Machines.cells(type, facingCn);
        int levels = V5Machines.levels(type);
        boolean thin = WALL_PARTS.contains(type);
        long[] drive = new long[cells.size() * levels]; int n = 0;
        for (int[] o : cells) for (int dy = 0; dy < levels; dy++) {
            boolean front = o[0] == 0 && o[1] == 0 && dy == 0;
            // The top piece goes only at the third layer of the origin cell.
            boolean top = pieceType != null && o[0] == 0 && o[1] == 0 && dy == 2;
            put(L, x + o[0], z + o[1], baseY + dy, front ? real
                    : top ? proxy(type, facingCn, pieceType) : proxy);
            long at = ((long) (x + o[0]) + (long) (z + o[1]) * w) * 16 + baseY + dy;
            if (thin) L.thin.add(at); // 贴墙件登记为薄件
            drive[n++] = at;
        }
        // Every cell of a multi-cell machine maps to the same shared array, so any one cell leads
        // to the whole group. Single-cell machines are not registered here.
        if (drive.length > 1) for (long d : drive) L.machines.put(d, drive); // 多格件登记为一组
        return true;
    }

    private static String zf(String key, String oppositeCn) {
        int cal = V5Decor.facingTurn("zcraft_decorations:" + key);
        // A calibration of 0 keeps the facing as given; otherwise the facing is turned by cal.
        return cal == 0 ? oppositeCn : V5Decor.turn(oppositeCn, cal);
    }

    private static String topPiece(String type) {
        return type.equals("bar_screen") ? "bar_screen_top" : null;
    }

    /** 清掉 (x,z) 周围八格中的贴墙件。 */
    private void clearWallPartsAround(Level L, int x, int z) {
        for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
            if ((dx == 0 && dz == 0) || !inside(x + dx, z + dz)) continue;
            int k = (x + dx) + (z + dz) * w;
            BlockState[] col = L.props.get(k);
            if (col == null) continue;
            for (int y = 0; y < col.length; y++)
                if (col[y] != null && wallPart(col[y])) {
                    col[y] = null;
                    L.thin.remove(k * 16L + y);
                }
        }
    }

    private static boolean wallPart(BlockState s) {
        for (String type : WALL_PARTS) {
            String[] facings = {"north", "south", "east", "west"};
            for (String f : facings)
                if (s == machine(type, f)) return true;
        }
        return false;
    }

    public boolean ladderAt(int x, int z) {
        if (!inside(x, z)) return false;
        int k = x + z * w;
        return streetShafts.containsKey(k) || levelLinks.containsKey(k);
    }

    /** 周围八格中是否有井道或层间连接。 */
    private boolean besideLadder(int x, int z) {
        for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
            if ((dx == 0 && dz == 0) || !inside(x + dx, z + dz)) continue;
            int k = (x + dx) + (z + dz) * w;
            if (streetShafts.containsKey(k) || levelLinks.containsKey(k)) return true;
        }
        return false;
    }

    private static BlockState proxy(String type, String facingCn) {
        return proxy(type, facingCn, "none");
    }

    /** 代理方块：inset 按机器类型取 2 / 1 / 0。 */
    private static BlockState proxy(String type, String facingCn, String piece) {
        String inset = type.equals("fuse_box") ? "2" : type.equals("control_cabinet") ? "1" : "0";
        return V5Decor.b("b7_cities:sewer_machine_proxy", "facing", facingCn, "inset", inset, "piece", piece);
    }

    /** 机器能否放下：各格须在同一区块内，避开井道、层间连接与已占位置。 */
    private boolean machineFits(Level L, int x, int z, int baseY,
                                       String type, String facingCn, boolean overBelt) {
        if (machine(type, facingCn) == null) return false;
        BlockState proxy = proxy(type, facingCn);
        List<int[]> cells = V5Machines.cells(type, facingCn);
        int levels = V5Machines.levels(type);
        // A machine spanning more than one cell or level needs a proxy block for its extra
        // positions.
        if (!(cells.size() <= 1 && levels <= 1 || proxy != null)) return false; // 多格机器需要代理方块
        // This is the chunk of the base cell in world coordinates. floorDiv keeps negatives right:
        // originX -5 plus x 3 gives -2, which is chunk -1.
        int chunkX = Math.floorDiv(originX + x, 16), chunkZ = Math.floorDiv(originZ + z, 16);
        for (int[] o : cells) {
            int tx = x + o[0], tz = z + o[1];
            if (!inside(tx, tz)) return false;
            if (Math.floorDiv(originX + tx, 16) != chunkX || Math.floorDiv(originZ + tz, 16) != chunkZ) return false;
            int k = tx + tz * w;
            // With overBelt set, machines may sit over channel cells.
            if (L.kind[k] != 1 || (!overBelt && L.channel[k]) || L.hiddenDoors.contains(k)) return false;
            // Kept cells block machines only at ground level; their higher layers stay usable.
            if (baseY == 0 && L.keep.contains(k)) return false;
            if (streetShafts.containsKey(k) || levelLinks.containsKey(k)) return false;
            if (WALL_PARTS.contains(type) && besideLadder(tx, tz)) return false;
            if (baseY + levels > L.height[k]) return false;
            BlockState[] col = L.props.get(k);
            if (col != null && col.length == 0) return false;
            for (int dy = 0; dy < levels; dy++)
                if (col != null && baseY + dy < col.length && col[baseY + dy] != null) return false;
        }
        return true;
    }

    /** 泵组：背后一格须为 kind 2；沿反方向摆 管—闸阀—管—(立管)—泵机。 */
    private boolean pumpSet(Level L, int x, int z, String outCn, boolean withRiser) {
        // The set runs against outCn. For east, dx is -1, so the parts extend west and the kind 2
        // cell checked next lies one step east.
        int dx = outCn.equals("east") ? -1 : outCn.equals("west") ? 1 : 0;
        int dz = outCn.equals("south") ? -1 : outCn.equals("north") ? 1 : 0;
        if (!inside(x - dx, z - dz) || L.kind[(x - dx) + (z - dz) * w] != 2) return false;
        for (int i = 0; i <= 6; i++) // 沿线 7 格须为空地面
            if (!freeFloor(L, x + dx * i, z + dz * i)) return false;
        // The pump goes in first, and if it does not fit nothing else is placed. The pipe and
        // valve results are not checked, so true only means the pump was placed.
        if (!placeMachine(L, x + 4 * dx, z + 4 * dz, 0, "pump_unit", outCn, false)) return false;
        placeMachine(L, x, z, 0, "pipe", outCn, false);
        placeMachine(L, x + dx, z + dz, 0, "gate_valve", outCn, false);
        placeMachine(L, x + 2 * dx, z + 2 * dz, 0, "pipe", outCn, false);
        int lx = x + 3 * dx, lz = z + 3 * dz; // 立管从第 2 层升到顶
        int rise = L.height[lx + lz * w];
        if (withRiser) {
            // The riser starts at layer 2 and stops below the column height, so heights of 2 or
            // less give no riser.
            for (int y = 2; y < rise; y++) placeMachine(L, lx, lz, y, "pipe_riser", outCn, false);
        }
        return true;
    }

    /** 集管：沿一排同高格在顶层铺悬管，两端放弯头或三通，可沿墙延伸时向较短一侧延伸。 */
    private void header(Level L, List<int[]> run, boolean eastWest) {
        if (run.size() < 2) return;
        int x0 = run.get(0)[0], z0 = run.get(0)[1];
        int y = L.height[x0 + z0 * w] - 1;
        String facing = eastWest ? "east" : "south"; // 三通与低端弯头朝东/南
        String back = eastWest ? "west" : "north";   // 高端弯头朝西/北
        // lo and hi come from the first and last entries. The run must therefore be ordered along
        // the axis and lie on the row or column of its first cell.
        int lo = eastWest ? x0 : z0;
        int hi = eastWest ? run.get(run.size() - 1)[0] : run.get(run.size() - 1)[1];
        for (int[] o : run) if (L.height[o[0] + o[1] * w] - 1 != y) return; // 高度不一则放弃
        int ext1 = wallRun(L, x0, z0, hi, y, eastWest, 1);
        int ext2 = wallRun(L, x0, z0, lo, y, eastWest, -1);
        // The shorter reachable extension wins, and a tie goes to the high end.
        boolean bore1 = ext1 >= 0 && (ext2 < 0 || ext1 <= ext2);
        boolean bore2 = !bore1 && ext2 >= 0;
        for (int[] o : run) {
            int v = eastWest ? o[0] : o[1];
            String piece = v == lo
                    ? (bore2 ? "pipe_tee" : "pipe_elbow")
                    : v == hi ? (bore1 ? "pipe_tee" : "pipe_elbow") : "pipe_tee";
            String f = !piece.equals("pipe_elbow") ? facing
                    : v == lo ? facing : back;
            BlockState[] col = L.props.get(o[0] + o[1] * w);
            // machineFits rejects an occupied layer, so this layer is cleared first.
            if (col != null && y < col.length) col[y] = null; // 先清掉该层原有方块
            placeMachine(L, o[0], o[1], y, piece, f, true);
        }
        // Run cells already hold pieces and fail machineFits, so hung pipe only fills the gaps
        // between them.
        for (int v = lo + 1; v < hi; v++)
            placeMachine(L, eastWest ? v : x0, eastWest ? z0 : v, y, "pipe_hung", facing, true);
        if (bore1) for (int i = 1; i <= ext1; i++)
            placeMachine(L, eastWest ? hi + i : x0, eastWest ? z0 : hi + i, y, "pipe_hung", facing, true);
        if (bore2) for (int i = 1; i <= ext2; i++)
            placeMachine(L, eastWest ? lo - i : x0, eastWest ? z0 : lo - i, y, "pipe_hung", facing, true);
    }

    /** 从端点沿轴向外找可延伸的悬管长度：遇到 kind 2 格返回已走格数，受阻则返回 -1。 */
    private int wallRun(Level L, int x0, int z0, int endV, int y,
                               boolean eastWest, int sign) {
        // The search gives up after 63 steps.
        for (int i = 1; i < 64; i++) {
            int x = eastWest ? endV + sign * i : x0;
            int z = eastWest ? z0 : endV + sign * i;
            if (!inside(x, z)) return -1;
            int k = x + z * w;
            // The result is the count of free cells before the kind 2 cell. A kind 2 cell right
            // next to the end gives 0, which still turns that end into a tee.
            if (L.kind[k] == 2) return i - 1;
            if (L.kind[k] != 1 || L.height[k] - 1 != y) return -1;
            BlockState[] col = L.props.get(k);
            if (col != null && (col.length == 0 || (y < col.length && col[y] != null))) return -1;
        }
        return -1;
    }

    /** 格栅：放在矩形边框上两侧仍是水道的水道格；朝向与水流相背时翻转。 */
    private void screens(Level L, V5Sewer.Network net, int x0, int z0,
                                int sw, int sh) {
        for (int z = z0; z < z0 + sh; z++) for (int x = x0; x < x0 + sw; x++) {
            boolean west = x == x0, east = x == x0 + sw - 1;
            boolean north = z == z0, south = z == z0 + sh - 1;
            if (!(west || east || north || south) || !inside(x, z)) continue;
            int k = x + z * w;
            if (L.kind[k] != 1 || !L.channel[k]) continue;
            // On corners, west and east take precedence over north and south.
            String facing = west ? "east" : east ? "west" : north ? "south" : "north";
            // Both neighbours across the facing must be channel. A north or south facing checks
            // the east and west cells; an east or west facing checks the north and south cells.
            int step = facing.equals("north") || facing.equals("south") ? 1 : w;
            if (!L.channel[k - step] || !L.channel[k + step]) continue;
            int[] out = facingOf(facing);
            int[] flow = flowAt(net, x, z);
            // A negative dot product means the flow runs against the facing, so the screen is
            // turned round.
            boolean teeth = flow != null && flow[0] * out[0] + flow[1] * out[1] < 0;
            placeMachine(L, x, z, 0, "bar_screen",
                    teeth ? reverse(facing) : facing, true);
        }
    }

    private static String reverse(String facing) {
        return switch (facing) {
            case "east" -> "west"; case "west" -> "east";
            case "south" -> "north"; default -> "south";
        };
    }

}
