/*
 * Maps decoration block ids to the block cells they occupy and how tall they stand, for placing
 * them in generated ruins. Each lookup first tries the box from V5Ruinwerk.box and then falls back
 * to the fixed tables here, which are immutable maps in model pixels (16 per block). cells turns
 * any box into block offsets rotated by facing, while index 4 of a box gives the level count and
 * the support top. The methods levels, state, known and footprint take a bare name and prepend the
 * zcraft_decorations namespace. The methods top, listed and footprintOf take a full namespaced id,
 * so the doomsday_decoration entries are reachable only through them.
 */
package com.ixnovik.cities.city.v5.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds no mutable state: every member is static, and all three tables are built with Map.of or
 * Map.ofEntries, so they cannot be changed at run time.
 */
final class V5Zcraft {
  /**
   * Collision box of each listed furniture id: {@code minX, minZ, maxX, maxZ, height}, in model
   * pixels (16 per block). The height doubles as the support height in {@link #top}.
   */
  private static final Map<String, double[]> BOUNDS = Map.ofEntries(
      Map.entry("doomsday_decoration:airdrop", new double[]{-15.9, -15.9, 31.9, 31.9, 32.0}),
      Map.entry("doomsday_decoration:bed", new double[]{0.0, 0.0, 16.0, 32.0, 15.0}),
      Map.entry("doomsday_decoration:bodybag", new double[]{-2.0, -11.0, 18.0, 27.0, 6.1}),
      Map.entry("doomsday_decoration:crt", new double[]{-4.0, -2.0, 16.0, 18.0, 16.0}),
      Map.entry("doomsday_decoration:desk", new double[]{-16.0, -1.5, 16.0, 16.0, 16.0}),
      Map.entry("doomsday_decoration:fixedgenerator", new double[]{-16.0, -1.0, 32.0, 32.0, 32.0}),
      Map.entry("doomsday_decoration:medical_bed", new double[]{0.0, 0.0, 16.0, 32.0, 13.2}),
      Map.entry("doomsday_decoration:remains_2", new double[]{-4.0, -6.1, 22.2, 25.8, 9.1}),
      Map.entry("doomsday_decoration:remains_3", new double[]{-1.5, -10.9, 22.5, 22.0, 9.7}),
      Map.entry("doomsday_decoration:remains_5", new double[]{-5.8, -11.7, 19.8, 27.9, 9.2}),
      Map.entry("doomsday_decoration:remains_9", new double[]{-3.2, -7.3, 21.3, 24.6, 8.7}),
      Map.entry("doomsday_decoration:stretcher", new double[]{0.0, 0.0, 16.0, 32.0, 19.0}),
      Map.entry("doomsday_decoration:trashbag_3", new double[]{-2.1, -1.2, 20.6, 16.0, 13.0}),
      Map.entry("doomsday_decoration:weapon_rack", new double[]{0.0, 8.0, 32.0, 16.0, 32.0}),
      Map.entry("doomsday_decoration:wheelchair", new double[]{-1.5, -7.1, 17.5, 19.0, 24.6}),
      Map.entry("doomsday_decoration:woodenpallets", new double[]{-8.6, -8.1, 24.6, 24.1, 16.0}),
      Map.entry("zcraft_decorations:alternator", new double[]{-15.0, 0.0, 16.0, 16.0, 16.0}),
      Map.entry("zcraft_decorations:ammobox_1", new double[]{1.3, 7.1, 15.8, 14.0, 5.8}),
      Map.entry("zcraft_decorations:barbed_wire_1", new double[]{0.0, 0.0, 16.0, 16.2, 13.3}),
      Map.entry("zcraft_decorations:beer_bottle_3", new double[]{2.5, 2.4, 15.6, 14.0, 11.0}),
      Map.entry("zcraft_decorations:blood_1", new double[]{-8.0, -8.0, 24.0, 24.0, 0.1}),
      Map.entry("zcraft_decorations:broken_chair_1", new double[]{2.0, 2.0, 14.0, 22.5, 13.0}),
      Map.entry("zcraft_decorations:broken_table_1", new double[]{-5.5, -3.5, 15.5, 17.5, 16.0}),
      Map.entry("zcraft_decorations:bulletshell_1", new double[]{1.6, 3.5, 13.5, 13.2, 1.0}),
      Map.entry("zcraft_decorations:bunk_bed", new double[]{-16.0, 0.0, 16.0, 16.0, 28.0}),
      Map.entry("zcraft_decorations:cardbox_1", new double[]{0.0, 0.0, 16.0, 16.0, 16.0}),
      Map.entry("zcraft_decorations:coathanger_1", new double[]{0.0, 0.0, 32.0, 16.0, 30.0}),
      Map.entry("zcraft_decorations:controlltable_1", new double[]{0.0, -0.3, 16.0, 16.0, 32.0}),
      Map.entry("zcraft_decorations:controlltable_3", new double[]{0.0, -0.3, 16.0, 16.0, 32.0}),
      Map.entry("zcraft_decorations:deadpmc_2", new double[]{1.0, -14.0, 18.0, 16.0, 7.2}),
      Map.entry("zcraft_decorations:deadpmc_5", new double[]{1.0, -14.0, 18.0, 16.0, 7.2}),
      Map.entry("zcraft_decorations:deadpmc_9", new double[]{0.3, -4.2, 15.0, 16.9, 17.3}),
      Map.entry("zcraft_decorations:electric_box_1", new double[]{1.0, 0.2, 18.4, 16.0, 17.5}),
      Map.entry("zcraft_decorations:fierbarrol_1", new double[]{0.5, 0.5, 15.5, 15.6, 17.0}),
      Map.entry("zcraft_decorations:folding_chair_1", new double[]{0.8, 0.0, 15.2, 17.6, 18.9}),
      Map.entry("zcraft_decorations:folding_table", new double[]{0.0, 0.0, 32.0, 16.0, 16.0}),
      Map.entry("zcraft_decorations:foodandwater", new double[]{6.0, 1.0, 15.3, 12.0, 5.0}),
      Map.entry("zcraft_decorations:gong_zuo_tai_1", new double[]{-5.5, 4.9, 22.9, 20.2, 24.6}),
      Map.entry("zcraft_decorations:heater_1", new double[]{3.0, 3.0, 13.0, 16.7, 31.7}),
      Map.entry("zcraft_decorations:hesco_sandwall", new double[]{-1.0, -1.0, 17.0, 17.0, 17.0}),
      Map.entry("zcraft_decorations:hospitalpartitioncurtain_1", new double[]{-1.1, -0.8, 16.5, 10.3, 32.0}),
      Map.entry("zcraft_decorations:infusionstand", new double[]{1.0, 2.0, 14.0, 14.0, 32.0}),
      Map.entry("zcraft_decorations:junkbed", new double[]{-0.1, 0.0, 16.1, 32.0, 8.0}),
      Map.entry("zcraft_decorations:la_ji_10", new double[]{-8.0, -5.3, 24.0, 21.5, 19.3}),
      Map.entry("zcraft_decorations:lightstick_1", new double[]{5.7, 2.7, 11.5, 13.6, 2.0}),
      Map.entry("zcraft_decorations:locker_1", new double[]{0.0, 0.8, 16.0, 16.0, 32.0}),
      Map.entry("zcraft_decorations:luntai_1", new double[]{-0.3, -1.5, 16.4, 15.2, 16.0}),
      Map.entry("zcraft_decorations:luntai_3", new double[]{0.0, 0.9, 16.0, 16.1, 16.0}),
      Map.entry("zcraft_decorations:m_2hmg", new double[]{2.5, 0.2, 13.5, 27.2, 12.7}),
      Map.entry("zcraft_decorations:medicalbed_1", new double[]{0.0, 0.0, 16.0, 32.0, 16.0}),
      Map.entry("zcraft_decorations:military_box_1", new double[]{-5.0, -0.5, 21.0, 16.5, 16.0}),
      Map.entry("zcraft_decorations:newspaper_1", new double[]{-2.6, -2.5, 18.8, 17.9, 0.0}),
      Map.entry("zcraft_decorations:newspaper_2", new double[]{-4.3, -2.4, 20.5, 18.6, 0.0}),
      Map.entry("zcraft_decorations:operatabed", new double[]{-1.2, -0.2, 16.2, 32.0, 19.5}),
      Map.entry("zcraft_decorations:paper_2", new double[]{-7.9, -0.7, 23.8, 22.9, 0.0}),
      Map.entry("zcraft_decorations:sandbag_1", new double[]{0.0, 0.0, 16.0, 16.0, 16.0}),
      Map.entry("zcraft_decorations:sandbag_2", new double[]{0.0, 0.0, 16.0, 16.0, 16.0}),
      Map.entry("zcraft_decorations:satellitereceiver", new double[]{0.0, 1.0, 16.0, 16.0, 14.4}),
      Map.entry("zcraft_decorations:scavbed", new double[]{0.2, -13.4, 16.9, 15.0, 2.0}),
      Map.entry("zcraft_decorations:sfz_bilu_1", new double[]{0.6, -9.3, 15.0, 15.0, 32.0}),
      Map.entry("zcraft_decorations:sfz_changshafa", new double[]{-0.5, -16.0, 16.0, 32.0, 23.5}),
      Map.entry("zcraft_decorations:sfz_csmuxiang", new double[]{0.0, 0.0, 32.0, 16.0, 16.0}),
      Map.entry("zcraft_decorations:sfz_dakaideyiliaoxiang", new double[]{0.0, 0.0, 13.0, 16.0, 16.5}),
      Map.entry("zcraft_decorations:sfz_daxinggongjuxiang", new double[]{0.1, 0.6, 30.1, 15.4, 15.4}),
      Map.entry("zcraft_decorations:sfz_dengshanbao", new double[]{3.0, 0.0, 13.0, 18.0, 8.0}),
      Map.entry("zcraft_decorations:sfz_dengzi", new double[]{1.6, 1.8, 14.4, 14.6, 24.9}),
      Map.entry("zcraft_decorations:sfz_dianping", new double[]{0.1, 1.5, 15.9, 14.5, 11.1}),
      Map.entry("zcraft_decorations:sfz_dianshi", new double[]{1.0, 3.0, 15.0, 12.0, 10.0}),
      Map.entry("zcraft_decorations:sfz_dimiandeyifu", new double[]{0.0, 0.0, 16.0, 16.0, 0.0}),
      Map.entry("zcraft_decorations:sfz_dishangguantou_1", new double[]{3.2, 6.6, 12.8, 14.6, 5.5}),
      Map.entry("zcraft_decorations:sfz_dishangguantou_2", new double[]{-1.5, -0.9, 18.8, 16.1, 5.5}),
      Map.entry("zcraft_decorations:sfz_dishangmeiqiguan", new double[]{4.3, 5.5, 9.6, 10.7, 6.6}),
      Map.entry("zcraft_decorations:sfz_dishangxueye", new double[]{0.0, 0.0, 16.0, 16.0, 0.1}),
      Map.entry("zcraft_decorations:sfz_dishangxueye_2", new double[]{0.0, 0.0, 16.0, 16.0, 0.1}),
      Map.entry("zcraft_decorations:sfz_fadianji", new double[]{0.0, 0.0, 32.0, 16.0, 18.4}),
      Map.entry("zcraft_decorations:sfz_fushetong", new double[]{0.0, 0.0, 16.0, 16.0, 23.7}),
      Map.entry("zcraft_decorations:sfz_gangguandui", new double[]{-6.6, 1.1, 21.9, 15.1, 5.0}),
      Map.entry("zcraft_decorations:sfz_gouhuo", new double[]{1.0, 0.7, 15.5, 15.7, 3.5}),
      Map.entry("zcraft_decorations:sfz_huowujia", new double[]{-4.0, 0.0, 20.0, 16.0, 16.0}),
      Map.entry("zcraft_decorations:sfz_kongshipingui", new double[]{-16.0, 2.9, 16.0, 16.0, 32.0}),
      Map.entry("zcraft_decorations:sfz_laji", new double[]{1.0, 6.0, 15.4, 15.5, 1.5}),
      Map.entry("zcraft_decorations:sfz_laji_4", new double[]{0.0, -0.1, 15.3, 13.5, 1.5}),
      Map.entry("zcraft_decorations:sfz_laji_6", new double[]{-1.0, -1.0, 17.0, 16.7, 11.0}),
      Map.entry("zcraft_decorations:sfz_laji_7", new double[]{0.5, 0.5, 16.7, 16.1, 16.0}),
      Map.entry("zcraft_decorations:sfz_laji_8", new double[]{0.0, -0.6, 16.1, 16.0, 10.8}),
      Map.entry("zcraft_decorations:sfz_lajidai", new double[]{3.5, 3.5, 12.5, 12.5, 9.6}),
      Map.entry("zcraft_decorations:sfz_lajitong", new double[]{0.0, 0.0, 16.0, 16.0, 15.9}),
      Map.entry("zcraft_decorations:sfz_lajixiang_2", new double[]{0.0, 0.0, 32.0, 16.0, 17.0}),
      Map.entry("zcraft_decorations:sfz_lanzi", new double[]{0.0, 0.0, 16.0, 16.0, 12.0}),
      Map.entry("zcraft_decorations:sfz_laoshishouyinji", new double[]{3.0, 6.8, 13.0, 8.9, 9.6}),
      Map.entry("zcraft_decorations:sfz_luzhang", new double[]{0.0, 3.5, 32.0, 12.5, 18.0}),
      Map.entry("zcraft_decorations:sfz_micaizhangpeng", new double[]{-15.9, -16.0, 31.5, 32.0, 24.6}),
      Map.entry("zcraft_decorations:sfz_militarytent", new double[]{-11.0, -8.0, 27.0, 24.0, 19.5}),
      Map.entry("zcraft_decorations:sfz_mubanchuang", new double[]{0.0, -16.0, 16.0, 16.0, 10.0}),
      Map.entry("zcraft_decorations:sfz_qiangjiazi", new double[]{-16.0, 4.3, 32.0, 15.6, 32.0}),
      Map.entry("zcraft_decorations:sfz_ranhaodetietong", new double[]{0.5, 0.5, 15.5, 15.6, 17.0}),
      Map.entry("zcraft_decorations:sfz_sanluodebaozhi", new double[]{0.4, -6.8, 21.4, 22.5, 0.2}),
      Map.entry("zcraft_decorations:sfz_shaokaojia", new double[]{-8.0, 0.0, 22.0, 16.0, 5.2}),
      Map.entry("zcraft_decorations:sfz_shipingui", new double[]{-16.0, 3.0, 16.0, 16.0, 19.0}),
      Map.entry("zcraft_decorations:sfz_shizuandui", new double[]{-7.0, -7.0, 24.4, 18.0, 10.1}),
      Map.entry("zcraft_decorations:sfz_shouqiang", new double[]{4.9, 5.9, 11.8, 10.0, 1.1}),
      Map.entry("zcraft_decorations:sfz_shuiniguan", new double[]{0.0, 0.0, 16.0, 16.0, 16.0}),
      Map.entry("zcraft_decorations:sfz_shuiniguan_1", new double[]{0.0, 0.0, 16.0, 16.0, 16.0}),
      Map.entry("zcraft_decorations:sfz_shuipinglaji", new double[]{4.9, 4.7, 7.3, 11.8, 2.5}),
      Map.entry("zcraft_decorations:sfz_ss", new double[]{0.5, -0.2, 10.8, 11.0, 4.4}),
      Map.entry("zcraft_decorations:sfz_tiejiachuang", new double[]{-1.0, 0.0, 16.0, 32.0, 32.0}),
      Map.entry("zcraft_decorations:sfz_tiejiazi", new double[]{0.0, 5.0, 16.0, 16.0, 32.0}),
      Map.entry("zcraft_decorations:sfz_tiesiwang", new double[]{-1.0, -0.2, 17.0, 18.2, 21.3}),
      Map.entry("zcraft_decorations:sfz_xiao_sha_qiang", new double[]{-1.0, -1.0, 17.0, 17.0, 18.0}),
      Map.entry("zcraft_decorations:sfz_yaojiazi", new double[]{-0.1, 5.0, 32.0, 16.0, 24.3}),
      Map.entry("zcraft_decorations:sfz_yiduizhuantou", new double[]{0.1, -0.5, 15.9, 16.2, 17.8}),
      Map.entry("zcraft_decorations:sfz_yingguangbang", new double[]{2.8, 1.8, 14.8, 13.8, 2.0}),
      Map.entry("zcraft_decorations:sfz_youtong", new double[]{1.5, 1.5, 14.5, 14.6, 16.0}),
      Map.entry("zcraft_decorations:sfz_zaotai", new double[]{1.0, 1.0, 15.0, 15.0, 20.0}),
      Map.entry("zcraft_decorations:sfz_zawudui", new double[]{-3.5, -5.5, 20.5, 18.5, 18.0}),
      Map.entry("zcraft_decorations:sfz_zhangp", new double[]{-17.9, -16.0, 33.9, 32.0, 24.3}),
      Map.entry("zcraft_decorations:sfz_zhangp_2", new double[]{-17.9, -16.0, 33.9, 32.0, 24.3}),
      Map.entry("zcraft_decorations:sfz_zhixiangdui", new double[]{-6.0, -7.3, 26.5, 25.0, 16.0}),
      Map.entry("zcraft_decorations:sfz_zhuangmanshuilanzi", new double[]{0.0, 0.0, 16.0, 16.0, 12.0}),
      Map.entry("zcraft_decorations:sfz_zhuozi", new double[]{-1.0, -1.0, 32.0, 17.0, 15.0}),
      Map.entry("zcraft_decorations:sfz_zmlaji", new double[]{-3.0, -2.0, 19.0, 20.0, 0.1}),
      Map.entry("zcraft_decorations:sfz_zmlaji_1", new double[]{-3.0, -2.0, 19.0, 20.0, 0.1}),
      Map.entry("zcraft_decorations:shi_ti_1", new double[]{-14.7, -14.1, 22.5, 28.6, 7.4}),
      Map.entry("zcraft_decorations:shi_ti_5", new double[]{-16.0, -13.9, 32.0, 32.0, 7.4}),
      Map.entry("zcraft_decorations:shi_ti_9", new double[]{-16.0, -16.0, 32.0, 32.0, 7.4}),
      Map.entry("zcraft_decorations:sleepingbag", new double[]{1.0, 1.0, 15.0, 31.0, 2.0}),
      Map.entry("zcraft_decorations:solarpad", new double[]{0.0, 0.0, 16.0, 12.3, 12.0}),
      Map.entry("zcraft_decorations:sui_shi_dui", new double[]{-16.0, -15.9, 37.0, 31.5, 7.2}),
      Map.entry("zcraft_decorations:tan_zhao_deng_1", new double[]{-6.0, 11.0, 21.0, 16.0, 12.3}),
      Map.entry("zcraft_decorations:toolbox_1", new double[]{2.0, 4.5, 14.0, 11.2, 5.8}),
      Map.entry("zcraft_decorations:toolcart_1", new double[]{0.0, 2.0, 18.0, 16.0, 21.0}),
      Map.entry("zcraft_decorations:trash_bag_1", new double[]{-4.5, -2.5, 18.0, 16.3, 20.5}),
      Map.entry("zcraft_decorations:trash_bag_2", new double[]{1.7, -13.8, 23.1, 17.3, 16.5}),
      Map.entry("zcraft_decorations:warehouseshelves_1", new double[]{0.0, 0.0, 16.0, 16.0, 16.0}),
      Map.entry("zcraft_decorations:washbasin", new double[]{2.0, 5.0, 14.0, 16.0, 16.0}),
      Map.entry("zcraft_decorations:weaponboxbig_1", new double[]{0.0, -16.0, 32.0, 16.0, 16.0}));

  /** Fallback level count for names without a mesh box; unlisted names get one level. */
  private static final Map<String, Integer> LEVELS = Map.of(
      "trash_bag_1", 2, "la_ji_10", 2, "sfz_lajixiang_2", 2, "sfz_zhixiangdui", 1, "sui_shi_dui", 2,
      "electric_box_1", 2, "folding_chair_1", 2, "fierbarrol_1", 2,
      "washbasin", 2,
      "toilet_1", 2);

  /**
   * Additional boxes whose cells are added to the footprint on top of the regular box's cells.
   */
    private static final Map<String, double[]> LARGER_STAND_INS = Map.of(
      "zcraft_decorations:toolcart_1", new double[]{-2.0, -6.0, 18.0, 23.0, 20.0},
      "zcraft_decorations:oldwardrobe_1", new double[]{-5.0, -4.59, 21.0, 16.0, 32.0},
      "zcraft_decorations:toilet_1", new double[]{-1.0, -6.7, 16.0, 16.0, 24.39});

  /**
   * The private constructor blocks instances, since the class is only a holder for static lookups.
   */
  private V5Zcraft() {
  }

  /** Block levels the decoration spans: from its mesh box height, else from {@link #LEVELS}. */
  static int levels(String name) {
    // Only the V5Ruinwerk box is consulted here, never BOUNDS, so a name that has only a BOUNDS
    // entry still falls through to LEVELS.
    double[] box = V5Ruinwerk.box("zcraft_decorations:" + name);
    // Subtracting 0.15 block lets a model rise up to 2.4 pixels past a level boundary without
    // claiming the next level. For example, a height of 32 gives ceil(1.85) = 2 and a height of
    // 18.4 gives ceil(1.0) = 1, but a height of 19 gives ceil(1.0375) = 2. A height of 0 gives
    // ceil(-0.15), which is 0, and Math.max raises that to 1.
    return box != null ? Math.max(1, (int) Math.ceil(box[4] / 16 - 0.15))
        : LEVELS.getOrDefault(name, 1);
  }

  /** The block state of a zcraft decoration facing the given direction. */
    static BlockState state(String name, String facing) {
      // Callers pass only the bare name, and the namespace is prepended here. The facing string is
      // handed to V5Decor.b as the value for the facing property.
      return V5Decor.b("zcraft_decorations:" + name, "facing", facing);
    }

  /** Whether the decoration has a listed collision box. */
    static boolean known(String name) {
      // Only BOUNDS under the zcraft namespace is checked. A name with just a V5Ruinwerk box is
      // not reported as known, and doomsday_decoration entries can never match through this
      // method.
      return BOUNDS.containsKey("zcraft_decorations:" + name);
    }

  /** The cells a placed zcraft decoration claims, rotated to its facing. */
  static List<int[]> footprint(String name, String facing) {
    return footprintOf("zcraft_decorations:" + name, facing);
  }

  /** The collision top in pixels, or -1 when the id has no known box. */
    static double top(String name) {
      // Unlike the bare-name methods, name here must already carry its namespace. A V5Ruinwerk box
      // takes precedence over the BOUNDS entry for the same id.
      double[] box = V5Ruinwerk.box(name);
      if (box == null) {
        // BOUNDS is only the fallback, so its height is read only for ids without a V5Ruinwerk
        // box.
        box = BOUNDS.get(name);
      }
      // The -1 sentinel separates unknown ids from flat entries whose height is listed as 0.0,
      // such as newspaper_1, which still count as known supports.
      return box == null ? -1 : box[4];
    }

    /** Whether the id has a mesh box or a listed collision box. */
    static boolean listed(String name) {
      // Checks the same two sources that top reads, in the same order, so callers can test this
      // before relying on the height that top returns.
      return V5Ruinwerk.box(name) != null || BOUNDS.containsKey(name);
    }

  /**
   * The cells covered by the id, rotated to {@code facing}: from its mesh box if there is one,
   * otherwise from the listed box (a full block when unlisted) plus any larger stand-in cells.
   */
  static List<int[]> footprintOf(String name, String facing) {
    // A box from V5Ruinwerk, when present, decides the footprint on its own.
    double[] box = V5Ruinwerk.box(name);
    if (box != null) {
      // This early return means LARGER_STAND_INS is ignored for any id that has a V5Ruinwerk box.
      return cells(box, facing);
    }
    // An id missing from BOUNDS is treated as a full block, {0, 0, 16, 16, 16}, which yields the
    // single cell (0, 0). For example, bed {0, 0, 16, 32} yields (0, 0) and (0, 1) before
    // rotation.
    List<int[]> cells = cells(BOUNDS.getOrDefault(name, new double[]{0, 0, 16, 16, 16}), facing);
    double[] standIn = LARGER_STAND_INS.get(name);
    if (standIn != null) {
      for (int[] cell : cells(standIn, facing)) {
        // A cell is compared by its x and z values, because int arrays do not compare by content.
        boolean listed = false;
        for (int[] seen : cells) {
          listed |= seen[0] == cell[0] && seen[1] == cell[1];
        }
        if (!listed) {
          // This append works only because cells returns a mutable ArrayList.
          cells.add(cell);
        }
      }
    }
    return cells;
  }

  /** Block cells a box covers, ignoring overhangs of up to 3 pixels, rotated to {@code facing}. */
  private static List<int[]> cells(double[] b, String facing) {
    // The +3 inset means a box edge must reach more than 3 pixels into a neighbouring block before
    // that block is claimed. For example, minX -16 gives floor(-13/16) = -1, but minX -2 gives
    // floor(1/16) = 0.
    int a = (int) Math.floor((b[0] + 3) / 16);
    int c = (int) Math.floor((b[1] + 3) / 16);
    // The -3 inset does the same on the far side: maxX 18 gives floor(15/16) = 0, while maxX 31.9
    // gives floor(28.9/16) = 1.
    int d = (int) Math.floor((b[2] - 3) / 16);
    int e = (int) Math.floor((b[3] - 3) / 16);
    List<int[]> out = new ArrayList<>();
    // Taking min and max keeps at least one iteration when the insets cross on a thin box. For
    // example, minX 14 and maxX 17 give a = 1 and d = 0, so the loop still covers 0 through 1. The
    // airdrop box {-15.9, -15.9, 31.9, 31.9} spans -1 to 1 on both axes, which is nine cells.
    for (int i = Math.min(a, d); i <= Math.max(a, d); i++) {
      for (int j = Math.min(c, e); j <= Math.max(c, e); j++) {
        // The offsets are rotated about the origin cell, so (0, 0) stays fixed for every facing. A
        // null facing throws a NullPointerException, because switching on a null String does so.
        out.add(switch (facing) {
          // East maps (i, j) to (-j, i), so the bed's second cell (0, 1) becomes (-1, 0).
          case "east" -> new int[]{-j, i};
          // South negates both axes, so the bed's second cell (0, 1) becomes (0, -1).
          case "south" -> new int[]{-i, -j};
          // West maps (i, j) to (j, -i), so the bed's second cell (0, 1) becomes (1, 0).
          case "west" -> new int[]{j, -i};
          // North, and any other string including an unexpected one, leaves the offsets unrotated.
          default -> new int[]{i, j};
        });
      }
    }
    // Cells come out with x in the outer loop and z in the inner loop before rotation, and there
    // are no duplicates within a single box.
    return out;
  }
}
