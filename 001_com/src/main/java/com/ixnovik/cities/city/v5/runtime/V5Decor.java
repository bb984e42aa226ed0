package com.ixnovik.cities.city.v5.runtime;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.v5.V5Raster;
import com.ixnovik.cities.city.v5.V5TownPlan;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.WallSide;

/**
 * Town decoration state, with static lookup tables that map decoration block names to their
 * replacements and default block states.
 */
public final class V5Decor {
    /**
     * The per-instance maps are plain HashMaps, unlike the static tables. They are not
     * synchronized, so each V5Decor's maps must not be written by several threads at once.
     */
    final Map<Integer, BlockState> ground = new HashMap<>();
    /**
     * This uses the same Integer key type as ground. The values are boxed signed bytes, so each
     * one is limited to -128..127.
     */
    final Map<Integer, Byte> groundClass = new HashMap<>();
    /**
     * Each key maps to a whole list of block states rather than one. A key with no entry returns
     * null from get, not an empty list.
     */
    final Map<Integer, List<BlockState>> columns = new HashMap<>();
    /**
     * This field is not final and has no initializer, so it is null until assigned. Code that
     * reads it must allow for that.
     */
    V6Plakate posterDeck;
    /**
     * Uses the same key type and list shape as columns. Absent keys read as null.
     */
    final Map<Integer, List<BlockState>> below = new HashMap<>();
    /**
     * ArrayList keeps insertion order and allows duplicates, so the same name can appear more than
     * once. Readers see names in the order they were added.
     */
    final List<String> laid = new ArrayList<>();
    /**
     * A new BitSet has every bit clear and grows on demand. Reading an index that was never set
     * returns false rather than throwing.
     */
    final BitSet litterFree = new BitSet();
    /**
     * Private, unlike the other per-instance tables. HashMap returns null for a missing key, so an
     * unused name reads as null, not 0, unless the caller supplies a default.
     */
    private final Map<String, Integer> designUse = new HashMap<>();
    /**
     * This field is private, non-final and uninitialized, so it stays null until something in this
     * class assigns it.
     */
    private V6Plaetze plaetze;
    /**
     * Final, so the same plan object is kept for the lifetime of this instance. Only the reference
     * is fixed; the plan's own state is not.
     */
    final V5TownPlan plan;
    /**
     * Unlike plan and raster, this field is not final and may be reassigned after construction.
     * Until it is set it holds null.
     */
    DtcBiomeRole role;
    /**
     * Final reference, fixed for this instance's lifetime. This does not make the raster's
     * contents immutable.
     */
    final V5Raster raster;
    /**
     * Width, height and the two origin coordinates are fixed once the instance is built. They
     * can't drift apart from the arrays sized or indexed with them.
     */
    final int w, h, originX, originZ;
    /**
     * Final, so every decision derived from this seed within one instance uses the same value.
     */
    final long seed;
    /**
     * The array reference is final, but its elements can still be changed in place. Anyone holding
     * the same array sees those changes.
     */
    final boolean[] lot;
    /**
     * As with lot, only the reference is fixed; the bytes can still be rewritten. Each element is
     * signed, -128..127.
     */
    final byte[] classes;
    /**
     * The order north, east, south, west matters: index i here must name the same side as index i
     * in WALL_SIDE_LIST. If either array is reordered on its own, each direction is paired with
     * the wrong wall side.
     */
    private static final Direction[] SIDES =
            {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
    /**
     * These must stay in the same order as SIDES, so index i here is the wall-side property for
     * SIDES[i]. List.of gives an unmodifiable list, so code can't reorder or change it at run
     * time.
     */
    private static final List<EnumProperty<WallSide>> WALL_SIDE_LIST = List.of(
            WallBlock.NORTH_WALL,
            WallBlock.EAST_WALL,
            WallBlock.SOUTH_WALL,
            WallBlock.WEST_WALL);

    /**
     * ConcurrentHashMap rejects null values, so a name that resolved to no block state is stored
     * as Optional.empty(). This also keeps a failed lookup cached instead of treated as never
     * tried. The map is static, so every V5Decor and every thread shares the same entries.
     */
    private static final Map<String, Optional<BlockState>> CACHE = new ConcurrentHashMap<>();
    /**
     * Volatile makes a reference written by one thread visible to threads that read it later,
     * without a lock. The field starts as null until something assigns it.
     */
    private static volatile Function<String, BlockState> standIns;

    /**
     * Static and concurrent, so every instance on every thread reads and writes the same table.
     * The keys are block states and the values are string arrays.
     */
    private static final Map<BlockState, String[]> ORIGINS = new ConcurrentHashMap<>();

    /**
     * This is one shared zero-length array. Because it is a single fixed instance, a reference
     * check with == can tell it apart from any other array, even another empty one. A content or
     * length check cannot.
     */
    private static final String[] AMBIGUOUS = new String[0];

    /** Legacy decoration block ids mapped to the ids of the blocks that replace them. */
    private static final Map<String, String> ALIAS = Map.ofEntries(
            Map.entry("zcraft_decorations:toilet_1", "zcraft_decorations:ma_tong"),
            Map.entry("zcraft_decorations:washbasin", "zcraft_decorations:shui_chi"),
            Map.entry("zcraft_decorations:oldwardrobe_1", "zcraft_decorations:sfz_muyigui"),
            Map.entry("zcraft_decorations:heater_1", "doomsday_decoration:radiator"),
            Map.entry("zcraft_decorations:folding_chair_1", "doomsday_decoration:foldingchair"),
            Map.entry("zcraft_decorations:sleepingbag", "zcraft_decorations:sfz_chuandian_1"),
            Map.entry("zcraft_decorations:sandbag_1", "b7_cities:sandbag_wall"),
            Map.entry("zcraft_decorations:sandbag_2", "b7_cities:sandbag_wall"),
            Map.entry("zcraft_decorations:cardbox_1", "zcraft_decorations:sfz_zhixiang"),
            Map.entry("zcraft_decorations:broken_chair_1", "zcraft_decorations:sfz_daoxiadehongdengzi"),
            Map.entry("zcraft_decorations:fierbarrol_1", "zcraft_decorations:firebarrol_2"),
            Map.entry("zcraft_decorations:luntai_1", "zcraft_decorations:sfz_luntai"),
            Map.entry("zcraft_decorations:trash_bag_1", "zcraft_decorations:sfz_lajidai"),
            Map.entry("zcraft_decorations:newspaper_1", "doomsday_decoration:newspaper"),
            Map.entry("zcraft_decorations:newspaper_3", "doomsday_decoration:newspaper"),
            Map.entry("zcraft_decorations:paper_1", "zcraft_decorations:sfz_wenjian_33"),
            Map.entry("zcraft_decorations:paper_2", "zcraft_decorations:sfz_wenjian_33"),
            Map.entry("zcraft_decorations:ammobox_1", "doomsday_decoration:ammunitionbox"),
            Map.entry("zcraft_decorations:military_box_1", "doomsday_decoration:weaponbox"),
            Map.entry("zcraft_decorations:barbed_wire_1", "b7_cities:barbed_wire"),
            Map.entry("zcraft_decorations:foodandwater", "zcraft_decorations:sfz_sanluodeshiwu"),
            Map.entry("zcraft_decorations:hesco_sandwall", "b7_cities:hesco_barrier"),
            Map.entry("zcraft_decorations:toolcart_1", "doomsday_decoration:cart"),
            Map.entry("zcraft_decorations:liftcart", "doomsday_decoration:cart"),
            Map.entry("zcraft_decorations:beer_bottle_1", "doomsday_decoration:bottle"),
            Map.entry("zcraft_decorations:beer_bottle_2", "doomsday_decoration:bottle_2"),
            Map.entry("zcraft_decorations:broken_table_1", "doomsday_decoration:table"),
            Map.entry("zcraft_decorations:clock", "b7_cities:wall_clock"),
            Map.entry("zcraft_decorations:aircondishen", "doomsday_decoration:aircondition"),
            Map.entry("zcraft_decorations:satellitereceiver", "b7_cities:satellite_dish"),
            Map.entry("zcraft_decorations:map_1", "b7_cities:paper_map"),
            Map.entry("zcraft_decorations:warehouseshelves_1", "doomsday_decoration:goodsshelves"),
            Map.entry("zcraft_decorations:lightstick_1", "zcraft_decorations:sfz_yingguangbang"),
            Map.entry("zcraft_decorations:medicalbed_1", "doomsday_decoration:medical_bed"),
            Map.entry("zcraft_decorations:infusionstand", "b7_cities:iv_stand"),
            Map.entry("zcraft_decorations:bunk_bed", "zcraft_decorations:sfz_tiejiachuang"),
            Map.entry("zcraft_decorations:deadpmc_2", "b7_cities:dead_soldier"),
            Map.entry("zcraft_decorations:electric_box_1", "zcraft_decorations:dian_xiang_5"),
            Map.entry("zcraft_decorations:folding_table", "zcraft_decorations:sfz_zhuozi"),
            Map.entry("zcraft_decorations:hospitalpartitioncurtain_1", "zcraft_decorations:ping_zhang_2"),
            Map.entry("zcraft_decorations:m_2hmg", "zcraft_decorations:sfz_m_2hmg"),
            Map.entry("zcraft_decorations:scavbed", "zcraft_decorations:sfz_mubanchuang"),
            Map.entry("zcraft_decorations:bulletshell_1", "b7_cities:shell_casings"),
            Map.entry("zcraft_decorations:junkbed", "zcraft_decorations:sfz_chuandian_1"),
            Map.entry("zcraft_decorations:operatabed", "doomsday_decoration:stretcher"),
            Map.entry("zcraft_decorations:solarpad", "b7_cities:solar_panel"),
            Map.entry("zcraft_decorations:weaponboxbig_1", "b7_cities:weapon_crate"),
            Map.entry("zcraft_decorations:alternator", "doomsday_decoration:generator"),
            Map.entry("zcraft_decorations:beer_bottle_3", "doomsday_decoration:bottle_2"),
            Map.entry("zcraft_decorations:blood_1", "zcraft_decorations:sfz_dishangxueye"),
            Map.entry("zcraft_decorations:coathanger_1", "b7_cities:clothes_rack"),
            Map.entry("zcraft_decorations:controlltable_3", "b7_cities:control_panel"),
            Map.entry("zcraft_decorations:deadpmc_5", "b7_cities:dead_soldier"),
            Map.entry("zcraft_decorations:deadpmc_9", "b7_cities:dead_soldier"),
            Map.entry("zcraft_decorations:locker_1", "doomsday_decoration:lockers"),
            Map.entry("zcraft_decorations:luntai_3", "zcraft_decorations:sfz_luntai_2"),
            Map.entry("zcraft_decorations:newspaper_2", "doomsday_decoration:newspaper"),
            Map.entry("zcraft_decorations:toolbox_1", "doomsday_decoration:toolbox"),
            Map.entry("zcraft_decorations:controlltable_1", "b7_cities:control_panel"),
            Map.entry("zcraft_decorations:coffeecup_1", "doomsday_decoration:cup"),
            Map.entry("zcraft_decorations:folding_chair_2", "doomsday_decoration:foldingchair"),
            Map.entry("zcraft_decorations:luggage_1", "doomsday_decoration:luggage"),
            Map.entry("zcraft_decorations:sports_bag_1", "zcraft_decorations:sfz_heisebeibao"),
            Map.entry("zcraft_decorations:sports_bag_2", "zcraft_decorations:sfz_lvsebeibao"),
            Map.entry("zcraft_decorations:trash_bag_2", "zcraft_decorations:sfz_lajidai"),
            Map.entry("zcraft_decorations:ammobox_10", "doomsday_decoration:ammunitionbox"),
            Map.entry("zcraft_decorations:ammobox_11", "doomsday_decoration:ammunitionbox"),
            Map.entry("zcraft_decorations:ammobox_12", "doomsday_decoration:ammunitionbox"),
            Map.entry("zcraft_decorations:ammobox_13", "doomsday_decoration:ammunitionbox"),
            Map.entry("zcraft_decorations:ammobox_14", "doomsday_decoration:ammunitionbox"),
            Map.entry("zcraft_decorations:ammobox_15", "doomsday_decoration:ammunitionbox"),
            Map.entry("zcraft_decorations:ammobox_2", "doomsday_decoration:ammunitionbox"),
            Map.entry("zcraft_decorations:ammobox_3", "doomsday_decoration:ammunitionbox"),
            Map.entry("zcraft_decorations:ammobox_4", "doomsday_decoration:ammunitionbox"),
            Map.entry("zcraft_decorations:ammobox_5", "doomsday_decoration:ammunitionbox"),
            Map.entry("zcraft_decorations:ammobox_6", "doomsday_decoration:ammunitionbox"),
            Map.entry("zcraft_decorations:ammobox_7", "doomsday_decoration:ammunitionbox"),
            Map.entry("zcraft_decorations:ammobox_8", "doomsday_decoration:ammunitionbox"),
            Map.entry("zcraft_decorations:ammobox_9", "doomsday_decoration:ammunitionbox"),
            Map.entry("zcraft_decorations:ammocarate_1", "b7_cities:military_crate"),
            Map.entry("zcraft_decorations:ammocarate_2", "b7_cities:military_crate"),
            Map.entry("zcraft_decorations:ammocarate_3", "b7_cities:military_crate"),
            Map.entry("zcraft_decorations:ammocarate_4", "b7_cities:military_crate"),
            Map.entry("zcraft_decorations:ammocarate_5", "b7_cities:military_crate"),
            Map.entry("zcraft_decorations:barbed_wire_2", "b7_cities:barbed_wire"),
            Map.entry("zcraft_decorations:barbed_wire_3", "b7_cities:barbed_wire"),
            Map.entry("zcraft_decorations:bulletshell_2", "b7_cities:shell_casings"),
            Map.entry("zcraft_decorations:coathanger_2", "b7_cities:clothes_rack"),
            Map.entry("zcraft_decorations:coathanger_3", "b7_cities:clothes_rack"),
            Map.entry("zcraft_decorations:coathanger_4", "b7_cities:clothes_rack"),
            Map.entry("zcraft_decorations:coathanger_5", "b7_cities:clothes_rack"),
            Map.entry("zcraft_decorations:controlltable_2", "b7_cities:control_panel"),
            Map.entry("zcraft_decorations:controlltable_4", "b7_cities:control_panel"),
            Map.entry("zcraft_decorations:controlltable_5", "b7_cities:control_panel"),
            Map.entry("zcraft_decorations:controlltable_6", "b7_cities:control_panel"),
            Map.entry("zcraft_decorations:controlltable_7", "b7_cities:control_panel"),
            Map.entry("zcraft_decorations:controlltable_8", "b7_cities:control_panel"),
            Map.entry("zcraft_decorations:crater_1", "b7_cities:floor_decal"),
            Map.entry("zcraft_decorations:crater_2", "b7_cities:floor_decal"),
            Map.entry("zcraft_decorations:crater_3", "zcraft_decorations:sfz_dishangxueye"),
            Map.entry("zcraft_decorations:crater_4", "zcraft_decorations:sfz_dishangxueye_2"),
            Map.entry("zcraft_decorations:deadpmc_10", "b7_cities:dead_soldier"),
            Map.entry("zcraft_decorations:deadpmc_11", "b7_cities:dead_soldier"),
            Map.entry("zcraft_decorations:deadpmc_12", "b7_cities:dead_soldier"),
            Map.entry("zcraft_decorations:deadpmc_13", "b7_cities:dead_soldier"),
            Map.entry("zcraft_decorations:deadpmc_14", "b7_cities:dead_soldier"),
            Map.entry("zcraft_decorations:deadpmc_15", "b7_cities:dead_soldier"),
            Map.entry("zcraft_decorations:deadpmc_16", "b7_cities:dead_soldier"),
            Map.entry("zcraft_decorations:deadpmc_3", "b7_cities:dead_soldier"),
            Map.entry("zcraft_decorations:deadpmc_4", "b7_cities:dead_soldier"),
            Map.entry("zcraft_decorations:deadpmc_6", "b7_cities:dead_soldier"),
            Map.entry("zcraft_decorations:deadpmc_7", "b7_cities:dead_soldier"),
            Map.entry("zcraft_decorations:deadpmc_8", "b7_cities:dead_soldier"),
            Map.entry("zcraft_decorations:electric_box_2", "zcraft_decorations:dian_xiang_5"),
            Map.entry("zcraft_decorations:hesco_sandwall_1", "b7_cities:hesco_barrier"),
            Map.entry("zcraft_decorations:hesco_sandwall_2", "b7_cities:hesco_barrier"),
            Map.entry("zcraft_decorations:hospitalpartitioncurtain_2", "zcraft_decorations:ping_zhang_2"),
            Map.entry("zcraft_decorations:medicalbed_2", "doomsday_decoration:medical_bed"),
            Map.entry("zcraft_decorations:medicalbed_3", ""),
            Map.entry("zcraft_decorations:military_box_2", "b7_cities:military_crate"),
            Map.entry("zcraft_decorations:sandbag_3", "b7_cities:sandbag_wall"),
            Map.entry("zcraft_decorations:sandbag_4", "b7_cities:sandbag_wall"),
            Map.entry("zcraft_decorations:weaponboxbig_2", "b7_cities:weapon_crate"),
            Map.entry("zcraft_decorations:weaponboxbig_3", "b7_cities:weapon_crate"),
            Map.entry("zcraft_decorations:weaponboxbig_4", "b7_cities:weapon_crate"),
            Map.entry("zcraft_decorations:weaponboxbig_5", "b7_cities:weapon_crate"),
            Map.entry("zcraft_decorations:weaponboxbig_6", "b7_cities:weapon_crate"),
            Map.entry("zcraft_decorations:wirenetting_1", ""),
            Map.entry("zcraft_decorations:wirenetting_2", ""),
            Map.entry("zcraft_decorations:wirenetting_3", ""),
            Map.entry("zcraft_decorations:wirenetting_4", ""),
            Map.entry("zcraft_decorations:wirenetting_5", ""),
            Map.entry("zcraft_decorations:wirenetting_6", ""),
            Map.entry("zcraft_decorations:wirenetting_7", ""),
            Map.entry("zcraft_decorations:wirenetting_8", ""));

    /** Alternating property name/value pairs for aliased decoration ids. */
    private static final Map<String, String[]> ALIAS_STATE = Map.ofEntries(
            Map.entry("zcraft_decorations:sandbag_1", new String[] { "shape", "single", "height", "full", "color", "jute" }),
            Map.entry("zcraft_decorations:sandbag_2", new String[] { "shape", "single", "height", "full", "color", "jute" }),
            Map.entry("zcraft_decorations:sandbag_3", new String[] { "shape", "single", "height", "low", "color", "jute" }),
            Map.entry("zcraft_decorations:sandbag_4", new String[] { "shape", "loose", "height", "low", "color", "jute" }),
            Map.entry("zcraft_decorations:hesco_sandwall", new String[] { "height", "full", "torn", "false" }),
            Map.entry("zcraft_decorations:hesco_sandwall_1", new String[] { "height", "full", "torn", "false" }),
            Map.entry("zcraft_decorations:hesco_sandwall_2", new String[] { "height", "full", "torn", "false" }),
            Map.entry("zcraft_decorations:barbed_wire_1", new String[] { "type", "coil_post" }),
            Map.entry("zcraft_decorations:barbed_wire_2", new String[] { "type", "coil" }),
            Map.entry("zcraft_decorations:barbed_wire_3", new String[] { "type", "coil_post" }),
            Map.entry("zcraft_decorations:solarpad", new String[] { "damaged", "false" }),
            Map.entry("zcraft_decorations:infusionstand", new String[] { "bag", "saline" }),
            Map.entry("zcraft_decorations:weaponboxbig_1", new String[] { "stacked", "true", "color", "olive", "loot", "normal" }),
            Map.entry("zcraft_decorations:weaponboxbig_2", new String[] { "stacked", "true", "color", "olive", "loot", "normal" }),
            Map.entry("zcraft_decorations:weaponboxbig_3", new String[] { "stacked", "true", "color", "olive", "loot", "normal" }),
            Map.entry("zcraft_decorations:weaponboxbig_4", new String[] { "stacked", "true", "color", "olive", "loot", "normal" }),
            Map.entry("zcraft_decorations:weaponboxbig_5", new String[] { "stacked", "true", "color", "olive", "loot", "normal" }),
            Map.entry("zcraft_decorations:weaponboxbig_6", new String[] { "stacked", "true", "color", "olive", "loot", "normal" }),
            Map.entry("zcraft_decorations:ammocarate_1", new String[] { "kind", "ammo", "loot", "normal" }),
            Map.entry("zcraft_decorations:ammocarate_2", new String[] { "kind", "ammo", "loot", "normal" }),
            Map.entry("zcraft_decorations:ammocarate_3", new String[] { "kind", "ammo", "loot", "normal" }),
            Map.entry("zcraft_decorations:ammocarate_4", new String[] { "kind", "ammo", "loot", "normal" }),
            Map.entry("zcraft_decorations:ammocarate_5", new String[] { "kind", "ammo", "loot", "normal" }),
            Map.entry("zcraft_decorations:military_box_2", new String[] { "kind", "gear", "loot", "normal" }),
            Map.entry("zcraft_decorations:controlltable_1", new String[] { "style", "power", "lit", "false" }),
            Map.entry("zcraft_decorations:controlltable_2", new String[] { "style", "radar", "lit", "false" }),
            Map.entry("zcraft_decorations:controlltable_3", new String[] { "style", "bunker", "lit", "false" }),
            Map.entry("zcraft_decorations:controlltable_4", new String[] { "style", "power", "lit", "false" }),
            Map.entry("zcraft_decorations:controlltable_5", new String[] { "style", "power", "lit", "false" }),
            Map.entry("zcraft_decorations:controlltable_6", new String[] { "style", "power", "lit", "false" }),
            Map.entry("zcraft_decorations:controlltable_7", new String[] { "style", "radar", "lit", "false" }),
            Map.entry("zcraft_decorations:controlltable_8", new String[] { "style", "bunker", "lit", "false" }),
            Map.entry("zcraft_decorations:crater_1", new String[] { "variant", "4" }),
            Map.entry("zcraft_decorations:crater_2", new String[] { "variant", "5" }),
            Map.entry("zcraft_decorations:bulletshell_1", new String[] { "variant", "1" }),
            Map.entry("zcraft_decorations:bulletshell_2", new String[] { "variant", "0" }),
            Map.entry("zcraft_decorations:deadpmc_2", new String[] { "pose", "lying", "uniform", "dark" }),
            Map.entry("zcraft_decorations:deadpmc_3", new String[] { "pose", "lying", "uniform", "dark" }),
            Map.entry("zcraft_decorations:deadpmc_4", new String[] { "pose", "lying", "uniform", "dark" }),
            Map.entry("zcraft_decorations:deadpmc_5", new String[] { "pose", "lying", "uniform", "woodland" }),
            Map.entry("zcraft_decorations:deadpmc_6", new String[] { "pose", "lying", "uniform", "dark" }),
            Map.entry("zcraft_decorations:deadpmc_7", new String[] { "pose", "sitting", "uniform", "dark" }),
            Map.entry("zcraft_decorations:deadpmc_8", new String[] { "pose", "sitting", "uniform", "dark" }),
            Map.entry("zcraft_decorations:deadpmc_9", new String[] { "pose", "sitting", "uniform", "dark" }),
            Map.entry("zcraft_decorations:deadpmc_10", new String[] { "pose", "sitting", "uniform", "dark" }),
            Map.entry("zcraft_decorations:deadpmc_11", new String[] { "pose", "sitting", "uniform", "dark" }),
            Map.entry("zcraft_decorations:deadpmc_12", new String[] { "pose", "lying", "uniform", "dark" }),
            Map.entry("zcraft_decorations:deadpmc_13", new String[] { "pose", "lying", "uniform", "dark" }),
            Map.entry("zcraft_decorations:deadpmc_14", new String[] { "pose", "lying", "uniform", "dark" }),
            Map.entry("zcraft_decorations:deadpmc_15", new String[] { "pose", "lying", "uniform", "dark" }),
            Map.entry("zcraft_decorations:deadpmc_16", new String[] { "pose", "lying", "uniform", "dark" }),
            Map.entry("zcraft_decorations:map_1", new String[] { "variant", "0" }),
            Map.entry("zcraft_decorations:clock", new String[] { "variant", "1" }),
            Map.entry("zcraft_decorations:coathanger_1", new String[] { "load", "empty" }),
            Map.entry("zcraft_decorations:coathanger_2", new String[] { "load", "clothes" }),
            Map.entry("zcraft_decorations:coathanger_3", new String[] { "load", "clothes" }),
            Map.entry("zcraft_decorations:coathanger_4", new String[] { "load", "clothes" }),
            Map.entry("zcraft_decorations:coathanger_5", new String[] { "load", "clothes" }),
            Map.entry("zcraft_decorations:satellitereceiver", new String[] { "mount", "floor" }));

}
