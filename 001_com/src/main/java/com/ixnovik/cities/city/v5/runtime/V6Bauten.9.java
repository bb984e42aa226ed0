package com.ixnovik.cities.city.v5.runtime;

import com.ixnovik.cities.biome.DtcBiomeRole;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

final class V6Bauten {

    static final BlockState AIR = Blocks.AIR.defaultBlockState();

    final int A;
    final int D;
    private final boolean[] used;
    private final Pal pal;
    private int[] room;

    // ── 烧烤摊 / 露营地 ──
    private void grillPlace() {
        groundBox(0, 0, A - 1, D - 1, null);
        // Pavilion width is 9 plus the random step, capped at A-6 so narrow lots still fit it.
        int ca = Math.min(A - 6, 9 + rnd(3, 630));
        int cb = 6;                                   // 凉亭进深
        int l = rnd(3, 631);
        // With l of 0 the pavilion hugs the left with a 2-block margin, with 2 it sits right with
        // 2 columns left over, and otherwise it is centred. For example, A=20 and ca=10 give l0 =
        // 2, 8 or 5.
        int l0 = l == 0 ? 2 : (l == 2 ? A - ca - 2 : (A - ca) / 2);
        // b1..b2 spans the six rows of cb and leaves two rows behind the back wall; b1-1 and b2+1
        // become the eave rows.
        int l1 = l0 + ca - 1, b1 = D - cb - 2, b2 = D - 3;
        // 碎石小径：从场地前沿沿凉亭中轴铺设
        int inX = Math.max(1, Math.min(A - 3, (l0 + l1) / 2));
        // The path stops at b1-2, one row short of the front eave row b1-1.
        for (int z = 0; z < D - cb - 3; z++) {
            ground(inX, z, b("gravel")); ground(inX + 1, z, b("gravel")); keep(inX, z); keep(inX + 1, z);
        }
        // 凉亭（木板地台 + 立柱 + 后墙 + 前梁）
        groundBox(l0, b1, l1, b2, b("spruce_planks"));
        String logName = "stripped_spruce_log";
        for (int[] p : new int[][]{{l0, b1}, {l1, b1}, {l0, b2}, {l1, b2}, {(l0 + l1) / 2, b1}, {(l0 + l1) / 2, b2}})
            for (int h = 1; h <= 4; h++) set(p[0], h, p[1], log(logName, 'y'));
        for (int x = l0; x <= l1; x++) {                       // 后墙板
            set(x, 4, b2, b("spruce_planks")); set(x, 3, b2, b("spruce_planks")); set(x, 2, b2, b("spruce_planks"));
        }
        for (int x = l0 + 1; x < l1; x++) {
            // Skips the middle column, where the central post already stands at y=4.
            if (x == (l0 + l1) / 2) continue;
            set(x, 4, b1, log(logName, 'a'));                  // 前梁
        }
        // —— 屋顶：前后坡对称，两坡相交处补半砖 ——
        for (int o = 0; o <= (cb + 1) / 2; o++) {
            for (int x = l0 - 1; x <= l1 + 1; x++) {
                if (b1 - 1 + o <= b2 + 1 - o) {
                    set(x, 4 + o, b1 - 1 + o, stairs("spruce_stairs", 2, false));   // 前坡
                    set(x, 4 + o, b2 + 1 - o, stairs("spruce_stairs", 0, false));   // 后坡
                }
                if (b1 - 1 + o == b2 + 1 - o) set(x, 4 + o, b1 - 1 + o, slab("spruce_slab", false));
            }
        }
        // 凉亭内野餐长椅
        room(l0 + 1, b1 + 1, l1 - 1, b2 - 1);
        {
            prop(l0 + 2, 1, b1 + 2, "picnic_bench", 1);
            if (ca >= 10) prop(l1 - 2, 1, b1 + 2, "picnic_bench", 1);
        }
        room(null);
        int cx = (l0 + l1) / 2;
        set(cx, 1, b2 - 1, b("bricks"));                              // 围炉
        set(cx, 2, b2 - 1, b("campfire", "lit", "false", "facing", dir(0)));
        set(cx - 1, 1, b2 - 1, b("smoker", "facing", dir(0), "lit", "false"));
        set(cx + 1, 1, b2 - 1, b("bricks"));
        set(cx + 1, 2, b2 - 1, b("brick_slab", "type", "bottom"));
        set(cx, 3, b2 - 1, b("bricks"));
        // Scans upward from y=2 for the first block that is neither null nor AIR and hangs the
        // lantern just below it. Over b1+2 the front slope sits at y=7, so the lantern lands at
        // y=6. The loop breaks even if that cell is taken, and no lantern is placed if nothing is
        // found up to y=29.
        for (int y = 2; y < 29; y++) {                               // 灯笼：向上找到第一处实心方块，挂在其下
            BlockState up = get(cx, y + 1, b1 + 2);
            if (up == null || up == AIR) continue;   // 上方仍为空：继续往上
            if (free(cx, y, b1 + 2)) set(cx, y, b1 + 2, b("lantern", "hanging", "true"));
            break;
        }
        // —— 露营地：营火 + 石圈 + 座椅 + 烤架 + 长椅 ——
        {
            // The fire shifts from A/2 by a multiple of (A-20)/4, which is 0 for A below 24, so
            // narrow lots keep it centred. A=32 gives x 13, 16 or 19. Keeping fz ≥ 5 keeps the 7×7
            // ring off z < 2, and b1-5 ends it at b1-2, before the roof overhang.
            int fx = A / 2 + (rnd(3, 632) - 1) * Math.max(0, (A - 20) / 4), fz = Math.max(5, b1 - 5);   // 火堆位置
            for (int x = fx - 3; x <= fx + 3; x++) for (int z = fz - 3; z <= fz + 3; z++) {
                double d = Math.hypot(x - fx, z - fz);
                // Disc of radius 3.2. Cells beyond 2.4 become cobblestone, e.g. (3,0)=3.0 and
                // (2,2)≈2.83, while (2,1)≈2.24 stays gravel.
                if (d <= 3.2) ground(x, z, b(d > 2.4 ? "cobblestone" : "gravel"));
            }
            set(fx, 1, fz, b("campfire", "lit", "false", "facing", dir(0)));
            for (int[] n : new int[][]{{-1, 0}, {1, 0}, {0, -1}, {0, 1}}) set(fx + n[0], 1, fz + n[1], slab("cobblestone_slab", false));
            // 木墩（log_seat）与露营椅交替；缺则用剥皮原木
            int[][] seats = {{-3, 0, 1}, {3, 0, 3}, {0, 3, 0}, {-2, 2, 0}, {2, 2, 0}};
            for (int s = 0; s < seats.length; s++) {
                int[] sp = seats[s];
                BlockState chair = leisure(s % 2 == 0 ? "log_seat" : "camping_chair", "facing", dir(sp[2]));
                set(fx + sp[0], 1, fz + sp[1], chair != null ? chair : log("stripped_oak_log", sp[0] == 0 ? 'a' : 'd'));
            }
            BlockState grill = leisure("bbq_grill", "facing", dir(0), "lit", "false", "signal_fire", "false", "waterlogged", "false");
            if (grill != null) set(fx + 3, 1, fz - 2, grill);
            else prop(fx + 3, 1, fz - 2, "grill", 3);
            // 烧烤架：营火另一侧
            prop(fx - 3, 1, fz - 2, "zcraft_decorations:sfz_shaokaojia", 1);
            // 场地角落野餐长椅，最多 3 处
            int camps = 0;
            // Only successful placements count, so a failed corner lets the fourth one try.
            for (int[] pp : new int[][]{{3, 3}, {A - 4, 3}, {3, b1 - 3}, {A - 4, b1 - 3}})
                if (camps < 3 && prop(pp[0], 1, pp[1], "picnic_bench", rnd(2, pp[0], pp[1], 240) == 0 ? 0 : 1)) camps++;
            // 凉亭较宽一侧：原木堆 + 水炼药锅
            int side = l0 < A - l1 - 1 ? 1 : 0, pathZ = D - 4;
            int shx = side == 0 ? 1 : A - 4;
            // The pile runs from shx to shx+2 and must stay strictly outside the overhang column
            // (l0-1 or l1+1). When it doesn't fit, neither the pile nor the cauldron is built.
            boolean shOk = side == 0 ? shx + 2 < l0 - 1 : shx > l1 + 1;
            for (int x = shx; shOk && x < shx + 3; x++) {          // 原木堆
                set(x, 1, pathZ, log("oak_log", 'a')); set(x, 2, pathZ, log("oak_log", 'a')); set(x, 3, pathZ, slab("spruce_slab", false));
            }
            // The cauldron sits on the pile's pavilion-facing end and must also clear the overhang
            // column.
            int bx = side != 0 ? shx - 1 : shx + 3;                // 原木堆旁的水炼药锅
            if (shOk && (side != 0 ? bx > l1 + 1 : bx < l0 - 1) && free(bx, 1, pathZ)) set(bx, 1, pathZ, b("water_cauldron", "level", "3"));
            // 垃圾桶
            prop(A - 2, 1, 1, "trashcan", 0);
            prop(A - 3, 1, 1, "zcraft_decorations:sfz_lajitong", 0);
            // 灯柱（场地角 2 根）
            for (int[] pp : new int[][]{{1, 1}, {A - 2, b1 - 1}})
                if (free(pp[0], 1, pp[1])) { set(pp[0], 1, pp[1], b(pal.fence())); set(pp[0], 2, pp[1], b(pal.fence())); set(pp[0], 3, pp[1], b("lantern")); }
            // 两侧树篱（持久叶）
            for (int z = 2; z < D - 1; z++) {
                if (free(0, 1, z) && !used(0, z)) set(0, 1, z, b("oak_leaves", "persistent", "true"));
                if (free(A - 1, 1, z) && !used(A - 1, z)) set(A - 1, 1, z, b("oak_leaves", "persistent", "true"));
            }
            // 凉亭侧面涂鸦
            decal(l0 - 1, 2, b2, 3, "graffiti", 241);
        }
    }

    boolean canvasTent(int x, int z, String col) {
        int len = 4;   // 简易帆布帐篷（占地 5×5，须全部在界内且未占用）
        // Checks the full 5×5 footprint, one row deeper than the four built rows, before placing
        // anything, so a false return has set no blocks.
        for (int X = x; X < x + 5; X++) for (int Z = z; Z < z + len + 1; Z++) if (used(X, Z) || !in(X, Z)) return false;
        // A tent starting exactly at D/2 counts as northern.
        boolean south = z > D / 2;                 // 按所在半场决定帐篷朝向
        // lowFace is the direction opposite ridge (0 and 2 swap). Both sleeping bags face it.
        int ridge = south ? 0 : 2, lowFace = (ridge + 2) % 4;
        String tk = "b7_cities:tent_canvas_" + col;
        for (int t = 0; t < len; t++) {
            int Z = south ? z + t : z + len - 1 - t;
            set(x, 1, Z, b(tk + "_stairs", "facing", dir(1), "half", "bottom", "shape", "straight"));               // 外沿
            set(x + 1, 2, Z, b(tk + "_stairs", "facing", dir(1), "half", "bottom", "shape", "straight"));
            set(x + 3, 2, Z, b(tk + "_stairs", "facing", dir(3), "half", "bottom", "shape", "straight"));
            set(x + 4, 1, Z, b(tk + "_stairs", "facing", dir(3), "half", "bottom", "shape", "straight"));             // 外沿
            set(x + 2, 3, Z, b(tk + "_slab", "type", "bottom"));
            keep(x + 1, Z); keep(x + 2, Z); keep(x + 3, Z);
            ground(x + 1, Z, b("coarse_dirt")); ground(x + 2, Z, b("coarse_dirt")); ground(x + 3, Z, b("coarse_dirt"));
        }
        // The back wall row is z+3 for south tents and z for north ones. Each bag's head is one
        // row in from it and its foot two rows in.
        int rz = south ? z + len - 1 : z;
        set(x + 1, 1, rz, b(tk)); set(x + 2, 1, rz, b(tk)); set(x + 2, 2, rz, b(tk)); set(x + 3, 1, rz, b(tk));        // 帐篷后墙
        for (int bx : new int[]{1, 3}) {           // 两个睡袋，头端靠后墙
            // Seeded by both x and bx, so the two bags in one tent can differ in colour.
            String bc = "b7_cities:sleeping_bag_" + pick(new String[]{"green", "blue", "orange", "olive"}, x, bx, 253);
            int fz = south ? rz - 2 : rz + 2, hz = south ? rz - 1 : rz + 1;
            set(x + bx, 1, fz, b(bc, "facing", dir(lowFace), "part", "foot", "occupied", "false"));
            set(x + bx, 1, hz, b(bc, "facing", dir(lowFace), "part", "head", "occupied", "false"));
        }
        return true;
    }

    record Out(int a, int d, int y, BlockState state) {}

    record Motif(String id, int w, int h) {}

    /** 按群系角色与种子选出的一套建材。 */
    record Pal(String wall, String wall2, String base, String trim, String trimStair,
               String roofStair, String roofSlab, String roofFull, String floorBlock, String floorSlab,
               String door, String trapdoor, String frame, String pane, String fence,
               boolean timber, String flat) {
        static Pal of(DtcBiomeRole role, long seed) {
            // k is in 0..996. Each facet reads a different slice of it (k, k/7, k/3, k/11, k%3,
            // k%5), so the choices vary semi-independently. For example, k=100 in the default role
            // gives wall set 0, roof set 4 (blackstone), wood set 3 (birch), trim 4, a
            // stone_bricks floor and the tinted pane.
            int k = (int) Math.floorMod(seed >>> 17, 997);
            // A null role falls into the default palettes through the PINE_FOREST name.
            String r = role == null ? "PINE_FOREST" : role.name();
            // 墙色组（按群系挑选，k 定调）
            String[][] walls = switch (r) {
                case "DESERT" -> new String[][]{{"smooth_sandstone", "cut_sandstone"}, {"sandstone", "smooth_sandstone"},
                        {"white_terracotta", "terracotta"}, {"mud_bricks", "packed_mud"}, {"orange_terracotta", "terracotta"},
                        {"yellow_terracotta", "white_terracotta"}, {"smooth_red_sandstone", "cut_red_sandstone"}};
                case "SNOW" -> new String[][]{{"spruce_planks", "stripped_spruce_log"}, {"stone_bricks", "polished_andesite"},
                        {"white_concrete", "light_gray_concrete"}, {"bricks", "stone_bricks"}, {"calcite", "polished_diorite"},
                        {"dark_oak_planks", "stripped_dark_oak_log"}, {"light_blue_terracotta", "white_terracotta"}};
                case "BURNT_FOREST" -> new String[][]{{"bricks", "polished_blackstone_bricks"}, {"stone_bricks", "cracked_stone_bricks"},
                        {"dark_oak_planks", "stripped_dark_oak_log"}, {"light_gray_terracotta", "gray_terracotta"},
                        {"mud_bricks", "polished_blackstone"}, {"white_terracotta", "brown_terracotta"}, {"tuff_bricks", "polished_tuff"}};
                case "RADIOACTIVE_WASTELAND" -> new String[][]{{"gray_concrete", "light_gray_concrete"}, {"cyan_terracotta", "light_gray_terracotta"},
                        {"bricks", "stone_bricks"}, {"exposed_cut_copper", "weathered_cut_copper"}, {"light_gray_concrete", "polished_andesite"},
                        {"tuff_bricks", "polished_tuff"}, {"white_terracotta", "gray_terracotta"}};
                default -> new String[][]{{"white_terracotta", "stripped_oak_log"}, {"bricks", "stone_bricks"},
                        {"calcite", "stripped_spruce_log"}, {"stone_bricks", "polished_andesite"}, {"yellow_terracotta", "white_terracotta"},
                        {"light_gray_terracotta", "stripped_dark_oak_log"}, {"spruce_planks", "stripped_spruce_log"},
                        {"pink_terracotta", "white_terracotta"}, {"light_blue_terracotta", "white_terracotta"}, {"orange_terracotta", "white_terracotta"}};
            };
            String[] wc = walls[k % walls.length];
            // 屋顶套件（半砖、楼梯、整块）
            String[][] roofs = switch (r) {
                case "DESERT" -> new String[][]{{"cut_sandstone_slab", "smooth_sandstone_stairs", "smooth_sandstone"},
                        {"red_sandstone_slab", "red_sandstone_stairs", "red_sandstone"}};
                case "SNOW" -> new String[][]{{"spruce_slab", "spruce_stairs", "spruce_planks"},
                        {"deepslate_tile_slab", "deepslate_tile_stairs", "deepslate_tiles"},
                        {"dark_oak_slab", "dark_oak_stairs", "dark_oak_planks"}};
                case "BURNT_FOREST" -> new String[][]{{"deepslate_tile_slab", "deepslate_tile_stairs", "deepslate_tiles"},
                        {"blackstone_slab", "blackstone_stairs", "blackstone"}, {"dark_oak_slab", "dark_oak_stairs", "dark_oak_planks"}};
                case "RADIOACTIVE_WASTELAND" -> new String[][]{{"cut_copper_slab", "weathered_cut_copper_stairs", "weathered_cut_copper"},
                        {"deepslate_tile_slab", "deepslate_tile_stairs", "deepslate_tiles"}, {"stone_brick_slab", "stone_brick_stairs", "stone_bricks"}};
                default -> new String[][]{{"stone_brick_slab", "stone_brick_stairs", "stone_bricks"},
                        {"deepslate_tile_slab", "deepslate_tile_stairs", "deepslate_tiles"}, {"dark_oak_slab", "dark_oak_stairs", "dark_oak_planks"},
                        {"spruce_slab", "spruce_stairs", "spruce_planks"}, {"blackstone_slab", "blackstone_stairs", "blackstone"}};
            };
            String[] rf = roofs[(k / 7) % roofs.length];
            // 木作组（木板、半砖、门、活板门、栅栏）
            String[][] dwfs = {{"spruce_planks", "spruce_slab", "spruce_door", "spruce_trapdoor", "spruce_fence"},
                    {"oak_planks", "oak_slab", "oak_door", "oak_trapdoor", "oak_fence"},
                    {"dark_oak_planks", "dark_oak_slab", "dark_oak_door", "dark_oak_trapdoor", "dark_oak_fence"},
                    {"birch_planks", "birch_slab", "birch_door", "birch_trapdoor", "birch_fence"},
                    {"jungle_planks", "jungle_slab", "jungle_door", "jungle_trapdoor", "jungle_fence"}};
            String[] dwf = dwfs[(k / 3) % dwfs.length];
            // 腰线（整块 + 楼梯；沙漠固定用砂岩组，其余只在前 5 组中选）
            String[][] trims = {{"stone_bricks", "stone_brick_stairs"}, {"polished_andesite", "polished_andesite_stairs"},
                    {"smooth_stone", "stone_stairs"}, {"polished_diorite", "polished_diorite_stairs"},
                    {"polished_deepslate", "polished_deepslate_stairs"}, {"cut_sandstone", "sandstone_stairs"}};
            // Deserts always get the sandstone trim; other roles pick only among the first five,
            // so trims[5] appears nowhere else.
            String[] tr = r.equals("DESERT") ? trims[5] : trims[(k / 11) % 5];
            String fl = switch (r) {
                case "DESERT" -> "sandstone";
                case "BURNT_FOREST" -> "polished_blackstone_bricks";
                case "RADIOACTIVE_WASTELAND" -> "polished_andesite";
                default -> (k % 3 == 0) ? "cobblestone" : (k % 3 == 1) ? "stone_bricks" : "andesite";
            };
            // Timber framing applies only to a stripped-log accent on a non-plank wall:
            // white_terracotta with stripped_oak_log is true, while spruce_planks with
            // stripped_spruce_log is false.
            boolean timber = wc[1].startsWith("stripped_") && !wc[0].endsWith("planks");
            String pane = (k % 5 == 0) ? "light_gray_stained_glass_pane" : "glass_pane";
            String flat = r.equals("DESERT") ? "smooth_sandstone_slab" : "smooth_stone_slab";
            // Arguments are positional. Roof rows hold slab, stairs and full block in that order,
            // so rf[1] feeds roofStair and rf[0] feeds roofSlab. The frame reuses the secondary
            // wall block.
            return new Pal(wc[0], wc[1], fl, tr[0], tr[1], rf[1], rf[0], rf[2],
                    dwf[0], dwf[1], dwf[2], dwf[3], wc[1], pane, dwf[4], timber, flat);
        }
    }

}
