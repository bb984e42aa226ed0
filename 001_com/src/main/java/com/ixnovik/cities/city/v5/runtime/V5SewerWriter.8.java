package com.ixnovik.cities.city.v5.runtime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Grid cells are indexed as x + y * w. The neighbour offsets c - 1, c + 1, c - w and c + w rely on
 * this layout.
 */
public final class V5SewerWriter {
    final int w;
    final int h;
    private final Map<Integer, String> streetShafts = new HashMap<>();
    private final Map<Integer, String> levelLinks = new HashMap<>();
    /** Cell -> key of the soft feature occupying it; filled before a walk and cleared afterwards. */
    private final Map<Integer, Integer> softCell = new HashMap<>();
    /** Thin litter props. */
    private static final String[] LITTER_FLAT_ZC = {"sfz_laji", "sfz_laji_4", "sfz_zmlaji", "sfz_zmlaji_1",
        "newspaper_1", "newspaper_2", "paper_2", "sfz_sanluodebaozhi", "sfz_dishangguantou_2", "sfz_shuipinglaji"};
    private static final String[] LITTER_FLAT_DD = {"wastepaper_1", "wastepaper_2", "newspaper", "newspaper_2", "ziptopcan"};
    /** Bulk litter placed against straight walls. */
    private static final String[] LITTER_BULK_ZC = {"sfz_lajidai", "sfz_laji_6", "sfz_laji_7", "sfz_laji_8",
        "luntai_3", "sfz_zhixiangdui", "sfz_lajitong", "beer_bottle_3", "cardbox_1", "sfz_zawudui"};
    private static final String[] LITTER_BULK_DD = {"trashbag", "trashbag_2", "trashbag_3", "trashcan_3", "bottle", "carton"};
    private static final String[] HEAP_ZC = {"la_ji_10", "sfz_laji_7", "sfz_zhixiangdui", "sfz_lajixiang_2"};
    private static final String[] RUBBLE_ZC = {"sfz_yiduizhuantou", "sfz_shizuandui", "sui_shi_dui"};
    private static final String[] FACINGS4 = {"north", "east", "south", "west"};
    private static final Set<String> TABLETOP =
        Set.of("radio", "oldtv", "oldtv_2", "sfz_dianshi", "sfz_laoshishouyinji");

    /**
     * Compares the two walks from the seeds and evicts the soft features that
     * separate the cells only the second walk reaches. Stops when a pass evicts
     * nothing, or after 40 passes.
     */
    private void unblock(Level level, List<Integer> seeds) {
        // Each pass evicts features, so the next pass walks a changed layout. The 40-pass cap
        // bounds the loop even if evictions keep opening new gaps.
        for (int pass = 0; pass < 40; pass++) {
            softCell.clear();
            for (Map.Entry<Integer, int[]> e : level.soft.entrySet()) {
                for (int c : e.getValue()) softCell.put(c, e.getKey());
            }
            // The soft map is filled before each walk and cleared after it, as the softCell rule
            // requires.
            boolean[] before = walk(level, seeds, false);
            softCell.clear();
            for (Map.Entry<Integer, int[]> e : level.soft.entrySet()) {
                for (int c : e.getValue()) softCell.put(c, e.getKey());
            }
            boolean[] reach = walk(level, seeds, true);
            // Group the cells only the second walk reaches into connected gaps.
            Set<Integer> evict = new HashSet<>();
            // A label of 0 means the cell is not yet labelled. Marks therefore start at 1, because
            // mark is incremented before its first use.
            int[] comp = new int[w * h];
            int mark = 0;
            for (int seed = 0; seed < w * h; seed++) {
                if (reach[seed] && !before[seed] && comp[seed] == 0) {
                    mark++;
                    List<Integer> gap = new ArrayList<>();
                    ArrayDeque<Integer> qu = new ArrayDeque<>();
                    qu.add(seed);
                    comp[seed] = mark;
                    boolean offline = false;
                    while (!qu.isEmpty()) {
                        int c = qu.poll();
                        gap.add(c);
                        // A gap needs eviction only if at least one of its cells is not blocked
                        // for its own sake.
                        if (!blocked(level, c, false)) offline = true;
                        for (int n : new int[]{c - 1, c + 1, c - w, c + w}) {
                            if (n >= 0 && n < w * h && comp[n] == 0 && reach[n] && !before[n]) {
                                comp[n] = mark;
                                qu.add(n);
                            }
                        }
                    }
                    if (!offline) continue; // every cell of the gap is blocked anyway
                    // Evict the features bordering already reachable cells ...
                    boolean fromField = false;
                    for (int c : gap) {
                        if (!softCell.containsKey(c)) continue;
                        for (int n : new int[]{c - 1, c + 1, c - w, c + w}) {
                            // The gap touches a cell the first walk already reached, so only the
                            // features on that border are evicted.
                            if (n >= 0 && n < w * h && before[n]) {
                                fromField = true;
                                evict.add(softCell.get(c));
                            }
                        }
                    }
                    // ... or, when none does, every feature in the gap.
                    if (!fromField) {
                        for (int c : gap) {
                            if (softCell.containsKey(c)) {
                                evict.add(softCell.get(c));
                            }
                        }
                    }
                }
            }
            softCell.clear();
            // A pass that finds nothing to evict means the walks have settled.
            if (evict.isEmpty()) return;
            for (int f : evict) {
                removeSoft(level, f);
            }
        }
    }

    /**
     * Turns each single listed Zcraft prop to the first facing whose footprint
     * cells are free and claims those cells; a prop that fits no facing loses
     * its base layer.
     */
    void settle(Level level) {
        List<Integer> cells = new ArrayList<>(level.props.keySet());
        // HashMap key order is unspecified. Sorting makes the result repeatable, and lower cells
        // claim footprint cells before higher ones.
        Collections.sort(cells);
        for (int c : cells) {
            // Owned cells already hold a registered footprint.
            if (level.owned.contains(c)) continue;
            BlockState[] col = level.props.get(c);
            if (col == null || col.length == 0 || col[0] == null) continue;
            String[] o = V5Decor.origin(col[0]);
            if (o == null || o[1] == null) continue;
            if (!V5Zcraft.listed(o[0])) continue;
            // Props counted as tall reserve their cells and also need layer 1 empty.
            boolean tall = V5Zcraft.top(o[0]) > 9.6;
            String keep = null;
            List<Integer> grip = null;
            // The current facing is tried first, then its opposite, then turnRight and its
            // opposite. For example, "north" tries north, south, east, then west.
            for (String f : List.of(o[1], opposite(o[1]), turnRight(o[1]), opposite(turnRight(o[1])))) {
                List<Integer> need = new ArrayList<>();
                boolean clear = true;
                for (int[] off : V5Zcraft.footprintOf(o[0], f)) {
                    // Offset (0, 0) is the prop's own cell, which it already occupies.
                    if (off[0] == 0 && off[1] == 0) continue;
                    int x = c % w + off[0], y = c / w + off[1];
                    if (!underEdgeFree(level, x, y, tall)) { clear = false; break; }
                    need.add(x + y * w);
                }
                if (clear) { keep = f; grip = need; break; }
            }
            // The existing state is kept when the facing is unchanged. f is also null if V5Decor.b
            // yields no state.
            BlockState f = keep == null ? null : keep.equals(o[1]) ? col[0] : V5Decor.b(o[0], "facing", keep);
            if (f == null) {
                col[0] = null;
                boolean any = false;
                for (BlockState b : col) any |= b != null;
                // The column is dropped only when every layer is empty.
                if (!any) level.props.remove(c);
                level.soft.remove(c);
                level.flat.remove(c);
                continue;
            }
            col[0] = f;
            // A single-cell footprint claims nothing, so it is not registered as soft or owned.
            if (!grip.isEmpty()) {
                // The layout is the prop cell first, then the claimed cells, the same layout
                // zcFloor stores.
                int[] key = new int[grip.size() + 1];
                key[0] = c;
                for (int i = 0; i < grip.size(); i++) {
                    int r = grip.get(i);
                    key[i + 1] = r;
                    // Tall props reserve the cells; other props only overlay them.
                    if (tall) level.reserved.add(r); else level.overlay.add(r);
                }
                level.soft.put(c, key);
                level.owned.add(c);
            }
        }
    }

    /** Whether [x,y] is a free floor cell a prop footprint may extend into;
     *  tall props also need the second layer empty. */
    private boolean underEdgeFree(Level level, int x, int y, boolean tall) {
        if (!inside(x, y)) return false;
        int c = x + y * w;
        if (level.kind[c] != 1 || level.channel[c]
                || level.hiddenDoors.contains(c) || level.keep.contains(c)
                || streetShafts.containsKey(c) || levelLinks.containsKey(c)
                || level.reserved.contains(c) || level.overlay.contains(c)) {
            return false;
        }
        BlockState[] col = level.props.get(c);
        if (col == null) return true;
        // An empty array counts as occupied, not free.
        if (col.length == 0 || col[0] != null) return false;
        // Layers past the end of a short column count as empty.
        return !tall || col.length < 2 || col[1] == null;
    }

    private static String turnRight(String f) {
        return switch (f) {
            case "north" -> "east";
            case "east" -> "south";
            case "south" -> "west";
            // "west" and any unrecognised value both turn to "north".
            default -> "north";
        };
    }

    /**
     * Fills floor cells that the carved flood reaches but the walk does not
     * with crates or drums.
     */
    private void pockets(Level level, List<Integer> seeds) {
        softCell.clear();
        for (Map.Entry<Integer, int[]> e : level.soft.entrySet()) {
            for (int c : e.getValue()) softCell.put(c, e.getKey());
        }
        boolean[] reach = walk(level, seeds, true);
        // Cleared right after the walk, since carvedReach does not use it.
        softCell.clear();
        boolean[] carved = carvedReach(level, seeds);
        for (int c = 0; c < w * h; c++) {
            if (!reach[c] && carved[c] && level.kind[c] == 1
                    && !level.channel[c] && !level.hiddenDoors.contains(c)
                    && !blocked(level, c, false)) {
                store(level, c);
            }
        }
    }

    /** Flood over floor cells from the seeds, ignoring props. */
    private boolean[] carvedReach(Level level, List<Integer> seeds) {
        boolean[] v = new boolean[w * h];
        ArrayDeque<Integer> q = new ArrayDeque<>();
        for (int s : seeds) {
            // Seeds that are not floor cells start nothing.
            if (level.kind[s] == 1 && !v[s]) {
                v[s] = true;
                q.add(s);
            }
        }
        while (!q.isEmpty()) {
            int c = q.poll();
            for (int n : new int[]{c - 1, c + 1, c - w, c + w}) {
                // the column check keeps the flood from wrapping across rows
                if (n >= 0 && n < w * h && !v[n] && level.kind[n] == 1
                        && Math.abs(n % w - c % w) <= 1) {
                    v[n] = true;
                    q.add(n);
                }
            }
        }
        return v;
    }

    private void store(Level level, int c) {
        BlockState b = V5Decor.prop(pick(hash(c, 7, 91), 3) == 0 ? "acrate" : "oildrum", "north");
        // If the prop is unavailable, a plain barrel is placed instead.
        if (b == null) b = V5Decor.mc("barrel", "facing", "up");
        BlockState[] col = level.props.get(c);
        if (col == null) level.props.put(c, column(b));
        else if (col.length > 0 && col[0] == null && !level.machines.containsKey((long) c * 16)) col[0] = b;
    }

    /**
     * Removes a soft feature. A full one takes the props and machines of all
     * its cells with it; otherwise only the base layer of each cell is cleared.
     */
    void removeSoft(Level level, int f) {
        int[] cells = level.soft.remove(f);
        if (cells == null) return;
        // A full feature drops whole columns and all 16 machine slots of each cell.
        if (level.softFull.remove(f)) {
            for (int c : cells) {
                level.props.remove(c);
                level.reserved.remove(c);
                level.overlay.remove(c);
                for (int r = 0; r < 16; r++) level.machines.remove((long) c * 16 + r);
            }
            return;
        }
        for (int c : cells) {
            level.reserved.remove(c);
            level.overlay.remove(c);
            BlockState[] col = level.props.get(c);
            if (col != null) {
                // An empty column array is removed outright.
                if (col.length == 0) {
                    level.props.remove(c);
                } else {
                    col[0] = null;
                    boolean any = false;
                    for (BlockState b : col) any |= b != null;
                    if (!any) level.props.remove(c);
                }
            }
        }
        level.flat.remove(f);
        level.owned.remove(f);
    }

    private List<Integer> ladderCells() {
        List<Integer> cells = new ArrayList<>(streetShafts.keySet());
        cells.addAll(levelLinks.keySet());
        return cells;
    }

    /** Whether [x,y] is a free floor cell whose lowest {@code band} layers are empty. */
    private boolean floorSlot(Level level, int x, int y, int band) {
        if (!inside(x, y)) return false;
        int c = x + y * w;
        if (level.kind[c] != 1 || level.channel[c]
                || level.hiddenDoors.contains(c) || level.keep.contains(c)
                || streetShafts.containsKey(c) || levelLinks.containsKey(c)
                || level.height[c] < band + 1
                || level.reserved.contains(c) || level.overlay.contains(c)) {
            return false;
        }
        BlockState[] col = level.props.get(c);
        if (col == null) return true;
        if (col.length == 0) return false;
        // Only the base layer of a ground prop is checked.
        for (int i = 0; i < band && i < col.length; i++) {
            if (col[i] != null) return false;
        }
        return true;
    }

    /**
     * Places a Zcraft prop at [x,y] and reserves its footprint. Ground props
     * take a single cell and are marked flat; others also need the cells in
     * front of their footprint free.
     */
    private boolean zcFloor(Level level, int x, int y, String id, String f, boolean ground) {
        if (TABLETOP.contains(id)) return false;
        BlockState g0 = V5Zcraft.state(id, zf(id, f));
        if (g0 == null) return false;
        // A ground prop uses only one layer.
        int levels = ground ? 1 : V5Zcraft.levels(id);
        if (!floorSlot(level, x, y, levels)) return false;
        int c0 = x + y * w;
        // Insertion order keeps c0 first, so the soft entry starts with the prop's own cell,
        // matching removeSoft's key.
        Set<Integer> byFit = new LinkedHashSet<>();
        byFit.add(c0);
        if (!ground) {
            for (int[] off : V5Zcraft.footprint(id, zf(id, f))) {
                if (!floorSlot(level, x + off[0], y + off[1], levels)) return false;
                byFit.add((x + off[0]) + (y + off[1]) * w);
            }
            int[] door = facingOf(f);
            // Every footprint cell's neighbour in the facing direction must be inside the
            // footprint or free for two layers. This keeps the front reachable.
            for (int c : byFit) {
                int nx = c % w + door[0], ny = c / w + door[1];
                if (!byFit.contains(nx + ny * w) && !floorSlot(level, nx, ny, 2)) return false;
            }
        }
        // All checks run before this first write, so a false return leaves the level unchanged.
        put(level, x, y, 0, g0);
        // c0 holds the prop itself and is not reserved.
        for (int c : byFit) if (c != c0) level.reserved.add(c);
        level.soft.put(c0, byFit.stream().mapToInt(Integer::intValue).toArray());
        level.owned.add(c0);
        if (ground) level.flat.add(c0);
        return true;
    }

    private void litter(Level level, boolean shelter) {
        // Separate seeds give shelters and other levels different patterns.
        long seed = shelter ? 111 : 112;
        // The 3-cell margin keeps every neighbour lookup inside the grid.
        for (int y = 3; y < h - 3; y++) for (int x = 3; x < w - 3; x++) {
            int c = x + y * w;
            if (level.kind[c] != 1 || level.channel[c]) continue;
            boolean grime = level.style[c] == 4 || level.style[c] == 5;
            long n = hash(c, seed, 7);
            // Patches of about 10x10 cells that are littered more heavily.
            boolean cold = pick(hash(x / 10, y / 10, seed + 2), 9) == 0;
            // Bulk litter against straight walls, facing away from the wall.
            if (level.byWall(c) && straightWall(level, c)) {
                String f = level.awayFromWall(c);
                int ox = f.equals("east") ? 1 : f.equals("west") ? -1 : 0;
                // The grid's y axis is the world's z axis. South is +1 and north is -1.
                int oz = f.equals("south") ? 1 : f.equals("north") ? -1 : 0;
                if (floorSlot(level, x + ox, y + oz, 2)
                        && pick(n, cold ? 2 : (level.style[c] == 0 ? 9 : level.style[c] == 2 ? 12 : grime ? 10 : 14)) == 0) {
                    // Choices use different shifts of n, so each decision reads different hash
                    // bits.
                    String id = cold && pick(n >>> 9, 3) == 0 ? HEAP_ZC[pick(n >>> 13, HEAP_ZC.length)]
                        : grime && pick(n >>> 9, 3) == 0 ? RUBBLE_ZC[pick(n >>> 13, RUBBLE_ZC.length)]
                        : LITTER_BULK_ZC[pick(n >>> 13, LITTER_BULK_ZC.length)];
                    // If the Zcraft prop does not fit, a single-cell prop is tried instead. Either
                    // success skips flat litter for this cell.
                    if (zcFloor(level, x, y, id, f, false)) continue;
                    BlockState b = V5Decor.prop(LITTER_BULK_DD[pick(n >>> 17, LITTER_BULK_DD.length)], f);
                    if (b != null && floorSlot(level, x, y, 1)) {
                        put(level, x, y, 0, b);
                        level.soft.put(c, new int[]{c});
                        continue;
                    }
                }
            }
            // Flat litter anywhere else.
            if (pick(n >>> 21, cold ? 3 : (level.style[c] == 0 || level.style[c] == 2) ? 11 : (grime ? 14 : 18)) != 0) continue;
            String f = level.byWall(c) ? level.awayFromWall(c) : FACINGS4[pick(n >>> 25, 4)];
            // About two attempts in three try a Zcraft ground prop before falling back.
            if (pick(n >>> 27, 3) != 0 && zcFloor(level, x, y, LITTER_FLAT_ZC[pick(n >>> 29, LITTER_FLAT_ZC.length)], f, true)) continue;
            String id = LITTER_FLAT_DD[pick(n >>> 33, LITTER_FLAT_DD.length)];
            BlockState b = V5Decor.prop(id, f);
            if (b != null && floorSlot(level, x, y, 1)) {
                put(level, x, y, 0, b);
                level.soft.put(c, new int[]{c});
                // Ids in LOW are also marked flat.
                if (LOW.contains(id)) level.flat.add(c);
            }
        }
    }

    /** Vines and glow lichen along walls, hanging roots and moss in grimy cells. */
    private void overgrowth(Level level, boolean shelter) {
        long seed = shelter ? 121 : 122;
        for (int y = 3; y < h - 3; y++) for (int x = 3; x < w - 3; x++) {
            int c = x + y * w;
            // The 3-cell margin keeps c - 1, c + 1, c - w and c + w in range.
            if (level.kind[c] != 1 || level.hiddenDoors.contains(c)
                    || streetShafts.containsKey(c) || levelLinks.containsKey(c)) continue;
            BlockState[] col = level.props.get(c);
            if (col != null && col.length == 0) continue;
            boolean grime = level.style[c] == 4 || level.style[c] == 5;
            // top is the highest layer of the cell.
            int top = level.height[c] - 1;
            long n = hash(c, seed, 9);
            List<String> walls = new ArrayList<>(4);
            if (level.kind[c - 1] == 2) walls.add("west");
            if (level.kind[c + 1] == 2) walls.add("east");
            if (level.kind[c - w] == 2) walls.add("north");
            if (level.kind[c + w] == 2) walls.add("south");
            if (walls.isEmpty()) {
                // No wall to grow on: roots from the ceiling, moss on the floor.
                if (grime && !level.channel[c] && pick(n, 40) == 0 && (col == null || top >= col.length || col[top] == null)) {
                    put(level, x, y, top, V5Decor.mc("hanging_roots"));
                }
                if (grime && !level.channel[c] && pick(n >>> 7, 30) == 0 && floorSlot(level, x, y, 1)) {
                    put(level, x, y, 0, V5Decor.mc("moss_carpet"));
                }
                continue;
            }
            int pct = grime ? 48 : level.style[c] == 0 ? 36 : level.style[c] == 3 ? 34
                : level.style[c] == 2 ? 26 : 16;
            // The 4x4 block hash makes vines cluster, and one cell in five inside a cluster is
            // skipped.
            if (pick(hash(x / 4, y / 4, seed + 1), 100) < pct && pick(n, 5) != 0) {
                // Property/value pairs, e.g. walls west and north give {"west", "true", "north",
                // "true"}.
                String[] sets = new String[walls.size() * 2];
                for (int i = 0; i < walls.size(); i++) {
                    sets[2 * i] = walls.get(i);
                    sets[2 * i + 1] = "true";
                }
                BlockState v = V5Decor.mc("vine", sets);
                // Length runs from 1 to top. Math.max keeps the range positive when top is 0.
                int len = 1 + pick(n >>> 8, Math.max(1, top));
                // Vines hang down from the top layer, staying above an occupied base layer.
                int min = top - len;
                BlockState[] co = level.props.get(c);
                // Above an occupied base layer, layer 1 stays clear and vines stop at layer 2.
                int floor = co != null && co.length > 0 && co[0] != null ? 2 : 1;
                for (int yy = top; yy > min && yy >= floor; yy--) {
                    // The column is read again because put may have created it.
                    BlockState[] colm = level.props.get(c);
                    if (colm == null || yy >= colm.length || colm[yy] == null) put(level, x, y, yy, v);
                }
            }
            if (grime && pick(hash(x / 3, y / 3, seed + 3), 7) == 0 && pick(n >>> 16, 3) == 0) {
                String[] sets = new String[walls.size() * 2];
                for (int i = 0; i < walls.size(); i++) {
                    sets[2 * i] = walls.get(i);
                    sets[2 * i + 1] = "true";
                }
                BlockState l = V5Decor.mc("glow_lichen", sets);
                // Lichen covers layers 0 to 2, but skips the floor layer in channel cells.
                for (int yy = 0; yy <= 2; yy++) {
                    BlockState[] colm = level.props.get(c);
                    if ((colm == null || yy >= colm.length || colm[yy] == null)
                            && (yy != 0 || !level.channel[c])) {
                        put(level, x, y, yy, l);
                        if (pick(n >>> (20 + yy), 2) == 0) break; // a patch, not a coat
                    }
                }
            }
            if (grime && !level.channel[c] && pick(n >>> 24, 9) == 0 && floorSlot(level, x, y, 1)) {
                put(level, x, y, 0, V5Decor.mc("moss_carpet"));
            }
        }
    }
}
