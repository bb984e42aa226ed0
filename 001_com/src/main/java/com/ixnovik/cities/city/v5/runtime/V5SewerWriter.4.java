package com.ixnovik.cities.city.v5.runtime;

import com.ixnovik.cities.city.v5.V5Geometry;
import com.ixnovik.cities.city.v5.V5Sewer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.world.level.block.state.BlockState;

public final class V5SewerWriter {
    /**
     * Grid width and depth. A cell index is x + z * w, valid from 0 to w * h - 1.
     */
    final int w, h;

    record Chamber(String kind, int x0, int z0, int w, int d) {
    }

    private void centrePiece(Level lv, Chamber ch, String[] tables, String[] chairs,
                             long seed) {
        int cx = ch.x0() + ch.w() / 2, cz = ch.z0() + ch.d() / 2;
        // Chairs are placed only when the table was placed. The hashes use seeds +1 to +3 so each
        // chair is picked separately.
        if (zc(lv, cx, cz, tables[pick(hash(cx, cz, seed), tables.length)],
                "north")) {
            zc(lv, cx, cz - 1, chairs[pick(hash(cx, cz, seed + 1), chairs.length)],
                    "south");
            zc(lv, cx, cz + 1, chairs[pick(hash(cx, cz, seed + 2), chairs.length)],
                    "north");
            zc(lv, cx + 2, cz, chairs[pick(hash(cx, cz, seed + 3), chairs.length)],
                    "west");
        }
    }

    /** 幸存者生活区：床铺、柜子、沙发与食品用品、折叠桌椅等居家物品。 */
    private void survivorQuarters(Level lv, Chamber ch, List<Integer> col, long seed) {
        furnishZc(lv, col, new String[]{"bunk_bed", "sfz_tiejiachuang", "sfz_mubanchuang",
                        "scavbed", "junkbed", "sleepingbag", "sfz_huowujia", "sfz_tiejiazi",
                        "locker_1", "coathanger_1", "sfz_changshafa",
                        "sfz_bilu_1", "heater_1"},
                2, seed);
        // The centre table set is used only when no islands were placed.
        if (islands(lv, ch.x0(), ch.z0(), ch.w(), ch.d(), "wohnen", 28, seed) == 0) {
            centrePiece(lv, ch, new String[]{"sfz_zhuozi", "folding_table", "broken_table_1"},
                    new String[]{"sfz_dengzi", "folding_chair_1", "broken_chair_1"}, seed);
        }
        furnishZc(lv, col, new String[]{"sfz_laoshishouyinji", "sfz_dianshi", "foodandwater",
                        "sfz_dimiandeyifu", "lightstick_1", "sfz_dengshanbao"},
                2, seed + 9);
        // Carpet goes only on free floor 2 or more in from the edge, within 2 of the centre (a 5
        // by 5 patch), 3 times in 4.
        for (int z = ch.z0() + 2; z < ch.z0() + ch.d() - 2; z++)
            for (int x = ch.x0() + 2; x < ch.x0() + ch.w() - 2; x++)
                if (freeFloor(lv, x, z) && pick(hash(x, z, seed), 4) != 0
                        && Math.abs(x - (ch.x0() + ch.w() / 2)) <= 2
                        && Math.abs(z - (ch.z0() + ch.d() / 2)) <= 2)
                    put(lv, x, z, 0, V5Decor.mc(pick(hash(x, z, seed + 4), 2) == 0
                            ? "brown_carpet" : "red_carpet"));
        lights(lv, col, 2, "lantern");
    }

    /** 幸存者基地：床铺、灶台、货架、工作台、发电机、柜子等功能设备。 */
    private void survivorBase(Level lv, Chamber ch, List<Integer> col, long seed) {
        pillars(lv, ch, V5Decor.mc("stone_bricks"), V5Decor.mc("chiseled_stone_bricks"), 9);
        guardPost(lv, ch.x0(), ch.z0(), ch.w(), ch.d(), seed);
        islands(lv, ch.x0(), ch.z0(), ch.w(), ch.d(), "basis", 26, seed);
        furnishZc(lv, col, new String[]{"bunk_bed", "sfz_tiejiachuang", "sleepingbag",
                        "scavbed", "sfz_zaotai", "sfz_shaokaojia", "sfz_shipingui",
                        "sfz_zhuangmanshuilanzi", "warehouseshelves_1", "sfz_huowujia",
                        "sfz_csmuxiang", "cardbox_1", "gong_zuo_tai_1", "toolcart_1",
                        "sfz_fadianji", "sfz_dianping", "sfz_qiangjiazi", "sfz_xiao_sha_qiang",
                        "washbasin", "coathanger_1", "sfz_lanzi"},
                2, seed);
        cabinet(lv, col, seed);
        furnishRoom(lv, col,
                new String[]{"woodencrate", "knapsack", "radio", "bed", "foldingchair"},
                3, seed + 3, "barrel");
        lights(lv, col, 4, "lantern");
    }

    /** 暗门房间：沿 door→房间中心的曼哈顿 L 路径开通道，从房间一端往回扫；
     *  路径须接上已开挖的格子，否则整间放弃。 */
    private void secret(Level lv, V5Sewer.Secret s) {
        // This gives the lower corner of a w by d rectangle centred on the room. For example, x
        // 10.5 and w 5 give x0 8, covering x 8 to 12.
        int x0 = (int) Math.round(s.x() - s.w() / 2.0), z0 = (int) Math.round(s.z() - s.d() / 2.0);
        var path = lPath(s.door(), new V5Geometry.P(s.x(), s.z()));
        var line = new ArrayList<int[]>();
        for (int i = 0; i + 1 < path.size(); i++) {
            int cx = (int) Math.floor(path.get(i).x()), cz = (int) Math.floor(path.get(i).z());
            int tx = (int) Math.floor(path.get(i + 1).x()), tz = (int) Math.floor(path.get(i + 1).z());
            line.add(new int[]{cx, cz});
            while (cx != tx || cz != tz) {
                // Steps move along x first, then z, one cell at a time, so the line is
                // 4-connected. Each segment start repeats the previous segment's end, which is why
                // the collection below checks for duplicates.
                if (cx != tx) cx += Integer.signum(tx - cx);
                else cz += Integer.signum(tz - cz);
                line.add(new int[]{cx, cz});
            }
        }
        var cells = new ArrayList<Integer>();
        boolean anchored = false;
        // Scan the line backwards from the room end until the first cell that is already dug (kind
        // 1) is found. Cells inside the room rectangle are skipped because the room itself is
        // carved below. Leaving the map stops the scan, and the room is then abandoned.
        for (int j = line.size() - 1; j >= 0 && !anchored; j--) {
            int cx = line.get(j)[0], cz = line.get(j)[1];
            if (cx >= x0 && cx < x0 + s.w() && cz >= z0 && cz < z0 + s.d()) continue;
            if (!inside(cx, cz)) break;
            int i = cx + cz * w;
            if (lv.kind[i] == 1) anchored = true;
            else if (!cells.contains(i)) cells.add(i);
        }
        // Nothing is written unless the corridor reaches an existing dug cell, so a secret room is
        // never left disconnected.
        if (!anchored) return;
        for (int z = z0; z < z0 + s.d(); z++)
            for (int x = x0; x < x0 + s.w(); x++) {
                if (!inside(x, z)) continue;
                int i = x + z * w;
                // Dug cells of another style are left as they are. Cells already styled 3 are
                // raised to at least height 3.
                if (lv.kind[i] == 1 && lv.style[i] != 3) continue;
                lv.kind[i] = 1;
                lv.height[i] = (byte) Math.max(lv.height[i], 3);
                lv.style[i] = 3;
            }
        for (int i : cells) {
            lv.kind[i] = 1;
            lv.height[i] = (byte) Math.max(lv.height[i], 2);
            lv.style[i] = 3;
        }
        // The last collected cell is the one next to the anchoring dug cell, so it becomes the
        // hidden entrance.
        if (!cells.isEmpty()) lv.hiddenDoors.add(cells.get(cells.size() - 1));  // 入口：紧邻已有通道的一格
    }

    /** 蓄水池与溢流室内部标为水渠；蓄水池每 6 格立石砖柱，溢流室中线铺石砖台阶板。 */
    private void basins(Level lv, V5Sewer.Network n) {
        for (var r : n.rooms()) {
            boolean pit = r.kind().equals("rueckhaltebecken"),
                    shaft = r.kind().equals("ueberlaufkammer");
            if (!pit && !shaft) continue;
            int x0 = (int) Math.round(r.x() - r.w() / 2.0), z0 = (int) Math.round(r.z() - r.d() / 2.0);
            // Only dug cells at least 3 in from the room edge become channel.
            for (int z = z0 + 3; z < z0 + r.d() - 3; z++)
                for (int x = x0 + 3; x < x0 + r.w() - 3; x++) {
                    if (!inside(x, z)) continue;
                    int i = x + z * w;
                    if (lv.kind[i] != 1) continue;
                    lv.channel[i] = true;
                    // Offsets are counted from x0 and z0 while the loop starts at +3, so the first
                    // pillar is at +6. Pillar cells are taken out of the channel.
                    if (pit && Math.floorMod(x - x0, 6) == 0 && Math.floorMod(z - z0, 6) == 0) {
                        lv.channel[i] = false;
                        lv.props.put(i, column(V5Decor.mc("stone_bricks"), V5Decor.mc("stone_bricks"),
                                V5Decor.mc("stone_bricks"), V5Decor.mc("stone_bricks"),
                                V5Decor.mc("stone_bricks"), V5Decor.mc("stone_bricks"),
                                V5Decor.mc("chiseled_stone_bricks")));
                    }
                    // The slab runs along the middle x column of the overflow chamber.
                    if (shaft && x == x0 + r.w() / 2)
                        lv.props.put(i, column(V5Decor.mc("stone_brick_slab", "type", "bottom")));
                }
        }
    }

    /**
     * These kinds are stacked with a wooden drawer in the same column.
     */
    private static final Set<String> TABLETOP = Set.of(
            "radio", "oldtv", "oldtv_2", "sfz_dianshi", "sfz_laoshishouyinji");

    /** 沿墙格子按 1/oneIn 概率摆放家具，返回放置数量。 */
    private int furnishRoom(Level lv, List<Integer> col, String[] kinds, int oneIn,
                            long seed, String cargo) {
        int placed = 0;
        for (int i : col) {
            long hh = hash(i, seed, 3);
            if (pick(hh, oneIn) != 0 || lv.props.containsKey(i)) continue;
            // Uses the hash bits above the low ones so the kind is not tied to the placement roll.
            String kind = kinds[pick(hh >>> 5, kinds.length)];
            BlockState head = V5Decor.prop(kind, lv.awayFromWall(i));
            // Taken before the cargo fallback, so a cargo block is never marked flat.
            boolean placedFlat = head != null && LOW.contains(kind);
            if (head == null && cargo != null && pick(hh, 3) == 0)
                head = V5Decor.mc(cargo, "facing", "up");
            BlockState top = head != null && TABLETOP.contains(kind)
                    ? V5Decor.prop("woodendrawer", lv.awayFromWall(i)) : null;
            // This reads as (top != null && height < 2) || head == null. Tabletop kinds need
            // height at least 2 for their two-block column.
            if (top != null && lv.height[i] < 2 || head == null) continue;
            lv.props.put(i, top != null ? column(top, head) : column(head));
            lv.soft.put(i, new int[]{i});
            if (placedFlat) lv.flat.add(i);
            placed++;
        }
        return placed;
    }

    /** 灯具：沿墙格子等距悬挂，最多 max 盏；一盏都没挂上时逐格补挂一盏。 */
    private void lights(Level lv, List<Integer> col, int max, String lamp) {
        // Lamps are spread evenly. For example, 20 wall cells and max 2 give step 10 and tries at
        // 0 and 10.
        int placed = 0, step = Math.max(1, col.size() / Math.max(1, max));
        for (int i = 0; i < col.size() && placed < max; i += step)
            if (hangLight(lv, col.get(i), lamp)) placed++;
        // This fallback runs only while nothing is placed. With max 0 it adds nothing.
        for (int i = 0; i < col.size() && placed < Math.min(1, max); i++)
            if (hangLight(lv, col.get(i), lamp)) placed++;
    }

    private boolean hangLight(Level lv, int i, String lamp) {
        String f = lv.awayFromWall(i);
        // Grid index is x + z * w, so ±1 moves along x and ±w moves along z. The target is the
        // neighbour away from the wall.
        int above = i + (f.equals("east") ? 1 : f.equals("west") ? -1 : f.equals("south") ? w : -w);
        if (above < 0 || above >= w * h || lv.kind[above] != 1) return false;
        int y = lv.height[above] - 1;
        var old = lv.props.get(above);
        // Refuse the cell if its prop column is empty or the top layer is taken. The next line
        // also demands a free layer just below, so the lamp always hangs over open space.
        if (old != null && (old.length == 0 || y < old.length && old[y] != null)) return false;
        if (old != null && y - 1 >= 0 && y - 1 < old.length && old[y - 1] != null) return false;
        put(lv, above % w, above / w, y, hanging(lamp));
        return true;
    }

    /** 按房间类型布置家具并挂灯；工坊补工作站；暗门小房间另行布置。 */
    private void furnishUpper(Level lv, V5Sewer.Network n) {
        int rn = 0;
        for (var r : n.rooms()) {
            rn++;
            int x0 = (int) Math.round(r.x() - r.w() / 2.0), z0 = (int) Math.round(r.z() - r.d() / 2.0);
            var col = wallSide(lv, x0, z0, r.w(), r.d());
            String[] kinds = switch (r.kind()) {
                case "wartungsraum" -> new String[]{"metalcabinet", "toolbox", "woodencrate",
                        "medicalbox", "stretcher", "foldingchair", "radio", "knapsack",
                        "firstaidkit", "lockers"};
                case "lagerhalle" -> new String[]{"woodencrate", "woodenpallets", "oildrum",
                        "plasticbox", "goodsshelves", "carton", "woodencrate", "acrate"};
                case "verteilerhalle" -> new String[]{"trashbag", "woodencrate", "bodybag",
                        "oildrum", "knapsack"};
                case "pumpwerk" -> new String[]{"electricbox", "metalcabinet", "toolbox",
                        "oiltank", "metaldrawer", "fire_extinguisher"};
                case "rueckhaltebecken" -> new String[]{"trashbag_2", "oildrum",
                        "remains_3", "bottle"};
                case "ueberlaufkammer" -> new String[]{"trashbag_2", "oildrum", "remains_3",
                        "bottle"};
                case "werkstatt" -> new String[]{"toolbox", "weapon_rack", "generator",
                        "metaldrawer", "electricbox", "weaponbox", "ammunitionbox"};
                default -> new String[]{"trashbag"};
            };
            String[] large = switch (r.kind()) {
                case "wartungsraum" -> new String[]{"electric_box_1", "controlltable_1",
                        "toolcart_1", "scavbed", "heater_1", "sfz_dakaideyiliaoxiang"};
                case "lagerhalle" -> new String[]{"sfz_shuiniguan", "sfz_gangguandui",
                        "warehouseshelves_1", "cardbox_1", "sfz_csmuxiang", "sfz_shuiniguan_1"};
                case "pumpwerk" -> new String[]{"electric_box_1", "controlltable_3",
                        "toolcart_1", "sfz_youtong"};
                case "werkstatt" -> new String[]{"gong_zuo_tai_1", "sfz_daxinggongjuxiang", "toolcart_1",
                        "toolbox_1", "sfz_dishangmeiqiguan"};
                default -> new String[]{"sfz_lajidai", "sfz_ss", "sfz_zawudui"};
            };
            // Large pieces go first so the 1-in-3 small furniture fills the remaining wall cells.
            furnishZc(lv, col, large, 3, 900 + rn);
            int sizeMore = furnishRoom(lv, col, kinds, 3, rn, "barrel");
            lights(lv, col, 2 + r.w() / 16, "lantern");
            if (r.kind().equals("werkstatt"))  // 工坊补工作站：砧、磨石、锻造台、工作台
                for (String st : new String[]{"anvil", "grindstone", "smithing_table",
                        "crafting_table"}) {
                    // Each station takes the first free wall cell left after furniture and lamps.
                    // It is skipped if none is free.
                    for (int i : col)
                        if (!lv.props.containsKey(i)) {
                            lv.props.put(i, column(st.equals("grindstone")
                                    ? V5Decor.mc(st, "face", "floor") : V5Decor.mc(st)));
                            break;
                        }
                }
            if ((r.kind().equals("wartungsraum") || r.kind().equals("werkstatt")) && !col.isEmpty()) {
                int carpet = col.get(pick(hash(rn, 7, 7), col.size()));
                if (!lv.props.containsKey(carpet)) lv.props.put(carpet, column(V5Decor.mc("brown_carpet")));
            }
            // This fallback barrel is used when furnishRoom placed nothing and the first wall cell
            // is free.
            if (sizeMore == 0 && !col.isEmpty() && !lv.props.containsKey(col.get(0)))
                lv.props.put(col.get(0), column(V5Decor.mc("barrel", "facing", "up")));
        }
        // 暗门小房间：床铺、杂物，再放一支未点燃的蜡烛。
        int sr = 0;
        for (var s : n.secrets()) {
            sr++;
            var col = wallSide(lv, (int) Math.round(s.x() - s.w() / 2.0),
                    (int) Math.round(s.z() - s.d() / 2.0), s.w(), s.d());
            furnishZc(lv, col, new String[]{"scavbed", "junkbed", "sleepingbag",
                            "foodandwater", "lightstick_1", "sfz_dengshanbao",
                            "sfz_laoshishouyinji", "ammobox_1",
                            "sfz_dishangguantou_1"}, 2, 950 + sr);
            furnishRoom(lv, col, new String[]{"bed", "knapsack", "foldingchair",
                    "table", "radio", "ziptopcan", "bottle", "firstaidkit", "weaponbox", "ammunitionbox", "woodencrate", "remains_2", "blood"}, 2, 100 + sr, "barrel");
            if (!col.isEmpty()) {
                int candle = col.get(pick(hash(sr, 1, 9), col.size()));
                if (!lv.props.containsKey(candle))
                    lv.props.put(candle, column(V5Decor.mc("candle", "lit", "false", "candles", "2")));
            }
        }
    }

    /** 沿管线路径每隔一段挂灯（仅主干）或在贴墙格子放杂物。 */
    private void life(Level lv, List<V5Geometry.P> pts, long seed, boolean trunk, String lamp, int every) {
        double d = 0, nextLamp = 20 + pick(hash(seed, 0, 1), 20), nextClutter = 6;
        for (int i = 1; i < pts.size(); i++) {
            d += pts.get(i).dist(pts.get(i - 1));
            var c = pts.get(i);
            // d is the path length walked so far. The first lamp comes at 20 to 39 and then every
            // 44. Clutter starts at 6, then the gap is every to 2*every-1.
            boolean wantLamp = trunk && d >= nextLamp, wantLet = d >= nextClutter;
            if (!wantLamp && !wantLet) continue;
            // When both are due, both schedules advance but only the lamp is placed.
            if (wantLamp) nextLamp += 44;
            if (wantLet) nextClutter += every + pick(hash(seed, i, 2), every);
            // The local int pick does not hide the pick method, because Java resolves method calls
            // separately.
            int pick = -1;
            // Search squares of growing radius up to 4 and take the first free wall-side floor
            // cell in scan order.
            for (int r = 0; r <= 4 && pick < 0; r++)
                for (int dz = -r; dz <= r && pick < 0; dz++)
                    for (int dx = -r; dx <= r && pick < 0; dx++) {
                        int cx = (int) Math.floor(c.x()) + dx, cz = (int) Math.floor(c.z()) + dz;
                        if (!inside(cx, cz)) continue;
                        int i0 = cx + cz * w;
                        if (lv.kind[i0] == 1 && !lv.channel[i0] && !lv.props.containsKey(i0)
                                && !lv.hiddenDoors.contains(i0)
                                && !lv.keep.contains(i0) && lv.byWall(i0)) pick = i0;
                    }
            if (pick < 0) continue;
            if (wantLamp) { hangLight(lv, pick, lamp); continue; }
            long hh = hash(pick, seed, 5);
            String[] creature = {"sfz_ss", "deadpmc_2", "sfz_lajidai", "sfz_laji",
                    "sfz_dishangxueye", "sleepingbag", "foodandwater", "sfz_zawudui",
                    "luntai_1", "sfz_dishangguantou_1", "fierbarrol_1",
                    "sfz_yiduizhuantou", "lightstick_1"};
            // Two in three tries place a creature piece. If that fails, ordinary clutter follows.
            if (pick(hh, 3) != 0 && zc(lv, pick % w, pick / w,
                    creature[pick(hh >>> 4, creature.length)], lv.awayFromWall(pick))) continue;
            int hgt = lv.height[pick];
            var wall = new BlockState[hgt];
            long h1 = hash(pick, seed, 4);
            String[] clutter = {"trashbag", "trashbag_2", "bottle", "wastepaper_1",
                    "remains_1", "bodybag", "urinepool", "carton",
                    "knapsack", "newspaper", "remains_5", "blood_2", "trashbag_3", "luggage"};
            boolean damaged = lv.style[pick] == 4 || lv.style[pick] == 5;
            int roll = pick(h1, 12);
            // Undamaged styles always get floor clutter. Styles 4 and 5 get clutter 9 times in 12,
            // a cobweb in the top layer 2 times in 12, and a bone block otherwise.
            if (roll < 9 || !damaged) {
                String kind = clutter[pick(h1 >>> 7, clutter.length)];
                wall[0] = V5Decor.prop(kind, lv.awayFromWall(pick));
                if (wall[0] != null && LOW.contains(kind)) lv.flat.add(pick);
            }
            else if (roll < 11) wall[hgt - 1] = V5Decor.mc("cobweb");
            else wall[0] = V5Decor.mc("bone_block", "axis", "y");
            if (wall[0] == null && wall[hgt - 1] == null)
                wall[0] = V5Decor.prop("woodencrate", lv.awayFromWall(pick));
            if (wall[0] == null && wall[hgt - 1] == null) continue;
            lv.props.put(pick, wall);
            if (wall[0] != null) lv.soft.put(pick, new int[]{pick});
        }
    }

    /** 为每条管线布置沿途的灯和杂物。 */
    private void tunnelLife(Level lv, V5Sewer.Network n) {
        int seed = 0;
        for (var e : n.edges()) {
            var pts = e.path();
            seed++;
            // Each edge gets its own seed counting from 1. Only trunk edges get lamps, and clutter
            // gaps are 9 to 17.
            life(lv, pts, seed, e.size() == V5Sewer.Size.TRUNK, "lantern", 9);
        }
    }

    private void collapse(Level lv, V5Geometry.P c) {
        collapse(lv, c, false);
    }

}
