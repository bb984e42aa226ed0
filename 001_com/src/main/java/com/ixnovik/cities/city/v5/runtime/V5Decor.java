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
import com.ixnovik.cities.catalog.Catalog211Remap;
import com.ixnovik.cities.city.v5.V5Geometry;
import com.ixnovik.cities.city.v5.V5Sewer;
import com.ixnovik.cities.compat.DecorStandIns;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import net.minecraft.core.BlockPos;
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
import net.minecraft.world.level.block.state.properties.Property;
import com.ixnovik.cities.city.model.PrimaryTraderSite;
import com.ixnovik.cities.city.surface.v4.V4PublicSpaceStamps;
import java.util.LinkedHashMap;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import java.util.HashSet;
import java.util.Iterator;
import java.util.function.IntBinaryOperator;
import com.ixnovik.cities.city.v5.V5Street;

/**
 * Town decoration state, with static lookup tables that map decoration block names to their
 * replacements and default block states.
 */
public final class V5Decor {
    /**
     * Ground surface block per cell index x + z * w; a later put replaces an earlier one, so the
     * last placer to pave a cell decides its top block.
     */
    final Map<Integer, BlockState> ground = new HashMap<>();
    /**
     * Class tag for ground laid here, written only where the caller's classes array holds zero, so
     * cells the caller already classified keep their class. Tags used in this code include 4 for
     * plaza-style paving, 7 for paths, 8 for parking, 9 for park stamps, 11 for beds and 13 for
     * scenes.
     */
    final Map<Integer, Byte> groundClass = new HashMap<>();
    /**
     * Block stacks per cell: index 0 is the lowest block, and a null entry leaves air at that
     * height. A key with any list, even the empty List.of() that claim and zc store, makes open()
     * false, so later placers leave the cell alone. Stored lists may be immutable or fixed-size,
     * so code that edits a stack copies it first.
     */
    final Map<Integer, List<BlockState>> columns = new HashMap<>();
    V6Plakate posterDeck;
    /**
     * Stacks laid beneath a cell, filled only through cellar, which refuses lot and street cells;
     * entrances removes entries on aprons.
     */
    final Map<Integer, List<BlockState>> below = new HashMap<>();
    /**
     * Ordered log of what was laid, such as "island:3", "park:POND", "bau:" plus the filler kind,
     * "green" or "square"; most placers append to it, and fresh does when it claims a design.
     */
    final List<String> laid = new ArrayList<>();
    /**
     * One bit per cell index, set through keepLitterFree, which drops coordinates outside the
     * raster.
     */
    final BitSet litterFree = new BitSet();
    /**
     * Uses per design family; fresh counts against designLimit here, and family folds park:RING
     * and plaza:FOUNTAIN into one key.
     */
    private final Map<String, Integer> designUse = new HashMap<>();
    /**
     * Created on the first call to plaetze(), which hands it this instance.
     */
    private V6Plaetze plaetze;
    final V5TownPlan plan;
    /**
     * Set by build right after construction; it stays null when the four-argument build is used.
     */
    DtcBiomeRole role;
    final V5Raster raster;
    /**
     * Raster width and height in cells. originX and originZ offset local cells to world
     * coordinates; several placers add them to local coordinates before hashing an area.
     */
    final int w, h, originX, originZ;
    /**
     * Plan seed xored with a fixed constant; every hash call starts from it, so all decoration
     * rolls depend on the plan seed.
     */
    final long seed;
    /**
     * True for each cell inside a plan lot, clipped to the raster; such cells are never open, and
     * groundAt, cellar, stamp and paveGround skip them.
     */
    final boolean[] lot;
    /**
     * Per-cell class byte supplied by the caller and only read here; a nonzero entry blocks
     * groundClass writes and stops a bus stop apron line.
     */
    final byte[] classes;
    /**
     * Order north, east, south, west matches the index used by joined, unhooked and
     * WALL_SIDE_LIST, so dir 0 is north throughout.
     */
    private static final Direction[] SIDES =
            {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
    /**
     * Wall side properties in the same order as SIDES, so WALL_SIDE_LIST.get(dir) pairs with
     * SIDES[dir].
     */
    private static final List<EnumProperty<WallSide>> WALL_SIDE_LIST = List.of(
            WallBlock.NORTH_WALL,
            WallBlock.EAST_WALL,
            WallBlock.SOUTH_WALL,
            WallBlock.WEST_WALL);

    private static final Map<String, Optional<BlockState>> CACHE = new ConcurrentHashMap<>();
    /**
     * Fallback that turns a name with its properties into a state when the registry has none; b
     * reads it into a local once per lookup, so a concurrent swap cannot change it halfway through
     * one resolution.
     */
    private static volatile Function<String, BlockState> standIns;

    /**
     * For each resolved state, the canonical id and facing it came from; replaced by AMBIGUOUS
     * once two different origins resolve to the same state.
     */
    private static final Map<BlockState, String[]> ORIGINS = new ConcurrentHashMap<>();

    /**
     * Marker compared by identity in origin(); its contents are never read.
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
    /**
     * Ids whose facing property resolve rewrites into an axis before any property is applied.
     */
    private static final Set<String> AXIS_FROM_FACING =
            Set.of("b7_cities:barbed_wire");
    /**
     * Clockwise order, so adding one index is a quarter turn; turn, Scene.face and facingOf rely
     * on this order.
     */
    static final String[] FACINGS = {"north", "east", "south", "west"};

    /**
     * When true, open and paveGround also accept plaza cells; when false they refuse them.
     */
    boolean plazaWork;

    /**
     * Floored gate end coordinates; nearEdge and nearGate treat any cell within 25 cells of one on
     * both axes as near.
     */
    final List<int[]> gates = new ArrayList<>();

    private static final int PLANTER = 0;
    private static final int ROW = 1;
    private static final int OPEN = 2;
    private static final int SITE = 3;

    /**
     * Set when squareTile lays a building site on an exposed tile; after that no further exposed
     * tile may become a site.
     */
    private boolean marketSite;

    private static final int STALLS = 0;
    private static final int PAVILION = 1;
    private static final int KIOSK = 2;

    /**
     * Number of centrepieces laid; centrepiece refuses at three and also adds the count to rotate
     * the kit kind.
     */
    private int centrepieces;

    /**
     * Coordinates outside the raster are ignored instead of setting a bit at a wrapped index.
     */
    void keepLitterFree(int x, int z) {
        if (x >= 0 && z >= 0 && x < w && z < h) litterFree.set(x + z * w);
    }

    /**
     * Created on the first call; later calls return the same instance, so whatever it keeps is
     * shared by quarterSquares, market and fillers.
     */
    V6Plaetze plaetze() {
        if (plaetze == null) plaetze = new V6Plaetze(this);
        return plaetze;
    }

    /**
     * Instances come only from build, which also sets the role and runs the placers. Gates and
     * lots are filled in here, before any placer runs, because open, nearEdge and nearGate read
     * them.
     */
    private V5Decor(
            V5TownPlan plan, byte[] classes, int originX, int originZ) {
        this.plan = plan;
        this.raster = plan.raster();
        this.w = plan.width();
        this.h = plan.height();
        this.originX = originX;
        this.originZ = originZ;
        // Mixes the plan seed with a fixed constant; hash starts from this value.
        this.seed = plan.seed() ^ 0x5DEECE66DL;
        this.classes = classes;
        this.lot = new boolean[w * h];
        // Gate ends are floored to cells: an end at (12.7, -0.2) becomes (12, -1), which lies off
        // the raster but still takes part in the distance test.
        for (V5Geometry.P g : V5Sewer.gateEnds(plan.streets(), plan.raster()))
            gates.add(new int[] {(int) Math.floor(g.x()), (int) Math.floor(g.z())});
        // Each lot rectangle is clipped to the raster: a lot with x0 = -3 and w = 10 marks x 0
        // through 6 only.
        for (var l : plan.lots())
            for (int z = Math.max(0, l.z0()); z < Math.min(h, l.z0() + l.h()); z++)
                for (int x = Math.max(0, l.x0()); x < Math.min(w, l.x0() + l.w()); x++)
                    lot[x + z * w] = true;
    }

    /**
     * Same as the five-argument build with a null role.
     */
    static V5Decor build(
            V5TownPlan plan, byte[] classes, int originX, int originZ) {
        return build(plan, classes, originX, originZ, null);
    }

    /**
     * Order matters because placers only take cells that are still open: roundabout islands, the
     * market and the quarter squares claim their ground before fillers, parcels and scenes, and
     * lamps come after those. notices, wallMounts and entrances then edit or remove stacks placed
     * earlier, so they must run after the placers whose stacks they change.
     */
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
        d.entrances();

        // Runs after every column placer, so each fence, pane, bar or wall is joined against the
        // final neighbours in the stacks.
        d.joinConnectables();
        V6Plakate.town(d);

        return d;
    }

    /**
     * Puts a poster on the second block of some poles that are at least
     * three blocks high.
     */
    private void notices() {
        // Needs both the pole and the poster states; if either name does not resolve no poster is
        // placed. Columns qualify only if their two lowest blocks are exactly this pole state,
        // compared by identity, which holds because b hands out one cached instance per name and
        // property set.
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
            if (column.size() < 3
                    || column.get(0) != pole
                    || column.get(1) != pole) continue;
            // The cell index splits back into x = key % w and z = key / w; with w = 100, key 2537
            // gives x 37 and z 25. Salt 7300 keeps these rolls apart from other uses of the same
            // cell.
            long n = hash(entry.getKey() % w, entry.getKey() / w, 7300L);
            // About one qualifying pole in eight gets a poster.
            if (pick(n, 8) != 0) continue;
            // Copied because a stored stack may be immutable or fixed-size, and the edited list
            // has to be stored back anyway.
            List<BlockState> stack = new ArrayList<>(column);
            var plakate = V6Plakate.of(this);
            // A poster from V6Plakate is used when it gives one; otherwise a pole_posters state
            // with a facing from hash bits 8 and up (one of four) and a variant from bits 16 and
            // up (0 to 7). Either way it replaces index 1, so the lowest pole and everything above
            // the second block stay as they were.
            BlockState sign = plakate == null ? null
                    : plakate.pole(
                            entry.getKey() % w, entry.getKey() / w,
                            FACINGS[pick(n >>> 8, 4)]);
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
        // Resolved here only to check that the standing mailbox exists before swapping to it.
        BlockState mailbox = b("mailbox_2");
        // Iterates over a snapshot because the loop removes and replaces entries of columns.
        for (var en : new ArrayList<>(columns.entrySet())) {
            List<BlockState> col = en.getValue();
            int x = en.getKey() % w, z = en.getKey() / w;
            for (int y = 0; y < col.size(); y++) {
                BlockState st = col.get(y);
                if (st == null) continue;
                String id = idOf(st);
                // Only the two wall-mounted kinds are checked, matched by the id idOf reports for
                // the state.
                boolean mailbox1 = id.equals("doomsday_decoration:mailbox_1");
                if (!mailbox1 && !id.equals("doomsday_decoration:missingpersonnotice"))
                    continue;
                // Mounts without one of the four horizontal facings are left as placed.
                String facing = facingOf(st);
                if (facing == null) continue;
                // An unbacked wall mailbox at height 0 with nothing directly above becomes a
                // standing mailbox with the same facing; any other unbacked mount is cleared to
                // air.
                if (!backed(x, z, facing, y)) {
                    var col2 = new ArrayList<>(col);
                    if (mailbox1 && mailbox != null && y == 0
                            && (col2.size() < 2 || col2.get(1) == null)) {
                        col2.set(0, b("mailbox_2", "facing", facing));
                    } else col2.set(y, null);
                    // A stack that is now all nulls is removed, so the cell counts as open again.
                    if (!anyBlock(col2.toArray(new BlockState[0])))
                        columns.remove(en.getKey());
                    else columns.put(en.getKey(), col2);
                    // Only the first unbacked mount in a column is handled; the scan moves on to
                    // the next cell.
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
        // The backing cell is the one the mount's front points away from: facing north checks z +
        // 1, south z - 1, east x - 1, and anything else (west) x + 1. A notice at (10, 5) facing
        // east is backed by (9, 5).
        int bx = x, bz = z;
        switch (facing) {
            case "north" -> bz++;
            case "south" -> bz--;
            case "east" -> bx--;
            default -> bx++;
        }
        // A mount whose backing cell lies off the raster is never backed.
        if (!inside(bx, bz)) return false;
        int ci = bx + bz * w;
        // Lot cells count as backing at any height without looking at their stacks.
        if (lot[ci]) return true;
        List<BlockState> col = columns.get(ci);
        // The neighbour needs a block at the same stack height y; a missing stack, a shorter stack
        // or a null entry fails.
        if (col == null || y >= col.size() || col.get(y) == null) return false;
        String id = idOf(col.get(y));
        // Only vanilla blocks whose ids contain none of these words count, which excludes panes,
        // glass, fences, doors, bars, slabs, stairs, walls, leaves, lanterns and chains.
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
        // Apron cells lose their stack, their ground override and their below entry; indices
        // outside 0 to w * h - 1 are ignored.
        for (int apron : V5SurfacePlan.entranceAprons(plan)) {
            if (apron >= 0 && apron < w * h) {
                columns.remove(apron);
                ground.remove(apron);
                below.remove(apron);
            }
        }
        // Indices 0 and 1 of each entry give a cell, 2 and 3 an offset pair. The lamp goes one
        // offset step back from the cell and three cells to the side: for (50, 40, 0, 1), out is 1
        // and covering is 0, so the lamp lands at (47, 39) and faces south. A nonzero index 2
        // picks east or west by its sign; otherwise index 3 picks south or north.
        for (int[] entrance : V5SurfacePlan.entrances(plan)) {
            int out = Math.abs(entrance[3]);
            int covering = Math.abs(entrance[2]);
            int x = entrance[0] - entrance[2] - out * 3;
            int z = entrance[1] - entrance[3] - covering * 3;
            BlockState[] stand = lampColumn(
                    "parkstreetlights",
                    entrance[2] > 0
                            ? "east"
                            : entrance[2] < 0
                                    ? "west"
                                    : entrance[3] > 0 ? "south" : "north");
            // column still applies the open and nearEdge checks, so an occupied or border spot
            // gets no lamp.
            if (stand != null && inside(x, z)) column(x, z, stand);
        }
    }

    /**
     * Replacements are collected and written after the scan, so every neighbour test in joined
     * reads stacks as they were placed, not half-joined ones.
     */
    private void joinConnectables() {
        HashMap<Integer, List<BlockState>> replace = new HashMap<>();
        for (var en : columns.entrySet()) {
            List<BlockState> col = en.getValue();
            List<BlockState> out = null;
            // Top down, so the block above is already joined when a wall reads it.
            for (int y = col.size() - 1; y >= 0; y--) {
                BlockState st = col.get(y);
                if (st == null) continue;
                // The block above comes from the copy when one exists, so a wall sees the already
                // joined state of the block over it.
                BlockState up = y + 1 < col.size() ? (out != null ? out : col).get(y + 1) : null;
                BlockState j = joined(st, en.getKey(), y, up);
                if (j != st) {
                    if (out == null) out = new ArrayList<>(col);
                    out.set(y, j);
                }
            }
            // Untouched stacks keep their original list.
            if (out != null) replace.put(en.getKey(), out);
        }
        columns.putAll(replace);
    }

    /**
     * Connects an unconnected fence, pane, bars or wall block to its
     * neighbours at the same height.
     */
    private BlockState joined(BlockState st, int cell, int y, BlockState up) {
        // Handles cross-collision blocks (fences, panes, iron bars) and walls; any other block
        // comes back unchanged.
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
        // Neighbours are read at the same stack height y in the four adjacent cells; cells off the
        // raster, missing or shorter stacks, nulls and air never connect.
        int x = cell % w, z = cell / w;
        boolean[] conn = new boolean[4]; // n e s w
        for (int dir = 0; dir < 4; dir++) {
            int nx = x + SIDES[dir].getStepX(), nz = z + SIDES[dir].getStepZ();
            if (nx < 0 || nz < 0 || nx >= w || nz >= h) continue;
            List<BlockState> nb = columns.get(nx + nz * w);
            BlockState s = nb != null && y < nb.size() ? nb.get(y) : null;
            if (s == null || s.isAir()) continue;
            // joins tests the neighbour's face that points back at this block, hence the opposite
            // direction.
            conn[dir] = joins(b, s, SIDES[dir].getOpposite());
        }
        // Cross blocks only take the four flags; walls also need a height per side and a post.
        if (cross) {
            return st.setValue(CrossCollisionBlock.NORTH, conn[0])
                    .setValue(CrossCollisionBlock.EAST, conn[1])
                    .setValue(CrossCollisionBlock.SOUTH, conn[2])
                    .setValue(CrossCollisionBlock.WEST, conn[3]);
        }
        // A sturdy bottom face directly above makes every connected side tall; the test runs
        // against an empty world at the origin because only the state is known.
        boolean roof = up != null
                && !up.isAir()
                && up.isFaceSturdy(
                        EmptyBlockGetter.INSTANCE,
                        BlockPos.ZERO,
                        Direction.DOWN);
        // A wall above raises only the sides on which that upper wall itself connects.
        boolean upWall = up != null && up.getBlock() instanceof WallBlock;
        WallSide[] sides = new WallSide[4];
        for (int dir = 0; dir < 4; dir++) {
            boolean tall = roof
                    || (upWall
                            && up.getValue(WALL_SIDE_LIST.get(dir)) != WallSide.NONE);
            // For conn {true, false, true, false} with nothing above, north and south become LOW
            // and east and west NONE.
            sides[dir] = !conn[dir] ? WallSide.NONE : (tall ? WallSide.TALL : WallSide.LOW);
        }
        // The post shows under a raised wall, when alone, and wherever the wall is not straight.
        boolean up2 = upWall && up.getValue(WallBlock.UP)
                || !conn[0] && !conn[1] && !conn[2] && !conn[3]
                || conn[0] != conn[2] || conn[1] != conn[3];
        // That straight north-south run gets no post, because conn[0] equals conn[2], conn[1]
        // equals conn[3] and it is not alone; an added east neighbour makes conn[1] differ from
        // conn[3] and brings the post back.
        BlockState state = st
                .setValue(WallBlock.UP, up2)
                .setValue(WallBlock.NORTH_WALL, sides[0])
                .setValue(WallBlock.EAST_WALL, sides[1])
                .setValue(WallBlock.SOUTH_WALL, sides[2])
                .setValue(WallBlock.WEST_WALL, sides[3]);
        return state;
    }

    /**
     * Whether block a connects toward neighbour state s across the face f of s. Leaves, shulker
     * boxes and the listed single blocks never count as solid, even when their face is sturdy.
     */
    private static boolean joins(Block a, BlockState s, Direction f) {
        Block b = s.getBlock();
        boolean excluded =
                b instanceof LeavesBlock
                        || b instanceof ShulkerBoxBlock
                        || b == Blocks.BARRIER
                        || b == Blocks.CARVED_PUMPKIN
                        || b == Blocks.JACK_O_LANTERN
                        || b == Blocks.MELON
                        || b == Blocks.PUMPKIN;
        // Sturdiness is judged from the state alone against an empty world.
        boolean solid =
                !excluded
                        && s.isFaceSturdy(
                                EmptyBlockGetter.INSTANCE,
                                BlockPos.ZERO,
                                f);
        // A fence gate connects only along directions its own orientation allows.
        boolean gate = b instanceof FenceGateBlock && FenceGateBlock.connectsToDirection(s, f);
        if (a instanceof FenceBlock) {
            // Nether brick fences and other fences do not join each other.
            boolean nether = a == Blocks.NETHER_BRICK_FENCE;
            // Fences join fences of their own family: a nether brick fence joins only nether brick
            // fences and other fences join only non-nether ones; gates and solid faces join any
            // fence.
            return (b instanceof FenceBlock
                            && (b == Blocks.NETHER_BRICK_FENCE) == nether)
                    || gate
                    || solid;
        }
        // Bars and panes join bars, walls and solid faces, but not fences or gates.
        if (a instanceof IronBarsBlock) {
            return b instanceof IronBarsBlock
                    || b instanceof WallBlock
                    || solid;
        }
        // What remains here, walls, joins walls, bars, gates and solid faces.
        return b instanceof WallBlock || b instanceof IronBarsBlock || gate || solid;
    }

    /** Quarter turns added to the facing of a decoration that is replaced by its alias. */
    private static final Map<String, Integer> ALIAS_TURN =
            Map.of(
                    "zcraft_decorations:bunk_bed", 1,
                    "zcraft_decorations:hospitalpartitioncurtain_1", 1,
                    "zcraft_decorations:hospitalpartitioncurtain_2", 1);

    /**
     * Sets the fallback for names the registry cannot resolve and clears both static caches, since
     * their cached misses and origins were computed under the previous fallback.
     */
    public static void useStandIns(Function<String, BlockState> standIns) {
        V5Decor.standIns = standIns;
        CACHE.clear();
        ORIGINS.clear();
    }

    /** Full id for a decoration name; null when the alias drops it. */
    static String alias(String name) {
        // A name without a namespace is taken as a doomsday_decoration id.
        // "zcraft_decorations:clock" maps to "b7_cities:wall_clock", while a name absent from
        // ALIAS comes back as its full id.
        String id = name.indexOf(':') >= 0 ? name : "doomsday_decoration:" + name;
        String mapped = ALIAS.get(id);
        return mapped == null ? id : mapped.isEmpty() ? null : mapped;
    }

    /**
     * Quarter turns added to a requested facing for these ids, used by prop, claim and Scene.zc; a
     * turn of 2 makes a request for north resolve as south.
     */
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
        // A known model box from V5Ruinwerk decides when there is one: a second value of -8 or
        // below counts as raised. Without a box only the listed ids are raised.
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

    /**
     * An unknown facing counts as north because from stays 0. turn("west", 1) takes index 3 to (3
     * + 1) % 4 = 0, north; quarters must not be negative for the index to stay in range.
     */
    static String turn(String facing, int quarters) {
        int from = 0;
        for (int a = 0; a < 4; a++)
            if (FACINGS[a].equals(facing)) from = a;
        return FACINGS[(from + quarters) % 4];
    }

    /**
     * Prefers a legacy id from V5Ruinwerk or DecorStandIns, so blocks standing in for older
     * decorations still match the older ids in checks such as wallMounts and carPart. A null state
     * or an unregistered block gives an empty id, which matches none of those checks.
     */
    static String idOf(BlockState state) {
        if (state == null) return "";
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (key == null) return "";
        String legacy = V5Ruinwerk.legacyOf(key);
        if (legacy != null) return legacy;
        ResourceLocation standIn = DecorStandIns.legacyOf(key);
        return standIn != null ? standIn.toString() : key.toString();
    }

    /**
     * Returns only the four horizontal names: a facing of up or down, or a block without a facing
     * property, gives null. Enum values are read by their serialized name and anything else by
     * lower-cased text.
     */
    static String facingOf(BlockState state) {
        Property<?> property = state.getBlock().getStateDefinition().getProperty("facing");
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
        // Looks only at the first non-null entry. If it is raised, sits at index 0 and has air
        // above it, a null is inserted under it: [vendingmachine, null, lamp] becomes [null,
        // vendingmachine, null, lamp], and dropping the null now at index 2 gives [null,
        // vendingmachine, lamp], keeping the lamp at height 2. A single [vendingmachine] becomes
        // [null, vendingmachine].
        for (int y = 0; y < stack.size(); y++) {
            BlockState s = stack.get(y);
            if (s == null) continue;
            // A first block that is not raised leaves the very same list in place.
            if (!raised(idOf(s))) return stack;
            // A raised block already standing above the ground is left alone.
            if (y > 0) return stack;
            // A block directly above would be pushed up too, so such stacks stay as given.
            if (y + 1 < stack.size() && stack.get(y + 1) != null) return stack;
            List<BlockState> out = new ArrayList<>(stack);
            out.add(y, null);
            if (out.size() > y + 2 && out.get(y + 2) == null) out.remove(y + 2);
            return out;
        }
        return stack;
    }

    static BlockState b(String blockName, String... props) {
        // B7Lampen may rewrite both the properties and the name; the rewritten forms are what the
        // cache keys on and what later steps use.
        String[] given = B7Lampen.props(blockName, props);
        String key = B7Lampen.name(blockName);
        String k = key + Arrays.toString(given);
        return CACHE.computeIfAbsent(
                        k,
                        kk -> {
                            String id = alias(key);
                            if (id != null)
                                id = Catalog211Remap.blockId(id);
                            // A dropped alias or an id the remap rejects ends as a cached miss.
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
                                // The last facing pair in the final property list wins.
                                for (int a = 0; a + 1 < used.length; a += 2)
                                    if (used[a].equals("facing")) dir = used[a + 1];
                                var origin = new String[] {V5Ruinwerk.canonicalReal(id), dir};
                                // The first lookup records its origin; a later lookup reaching the
                                // same state from a different id or facing stores AMBIGUOUS, which
                                // never equals a real origin and so stays.
                                ORIGINS.merge(s, origin, (old, now) -> Arrays.equals(old, now) ? old : AMBIGUOUS);
                            }
                            return Optional.ofNullable(s);
                        })
                .orElse(null);
    }

    /**
     * Properties for an aliased decoration: the alias's own properties first,
     * then the requested ones with the facing turned as the alias needs.
     */
    private static String[] standIn(String name, String id, String[] props) {
        // Returns the requested properties untouched when the name is not aliased, or when its
        // alias has neither extra properties nor a turn. Otherwise the alias properties come
        // first, so a requested key that repeats one is applied later in resolve and wins.
        // "zcraft_decorations:bunk_bed" with facing north has no ALIAS_STATE entry but a turn of
        // 1, giving facing east.
        String full = name.indexOf(':') >= 0 ? name : "doomsday_decoration:" + name;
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
            // Only values at odd positions that follow a "facing" key are turned.
            boolean facing = turns != 0 && a % 2 == 1 && props[a - 1].equals("facing");
            out[n++] = facing ? turn(props[a], turns) : props[a];
        }
        return out;
    }

    /** Replaces a facing by the matching axis, unless an axis is already given. */
    private static String[] axisFromFacing(String[] props) {
        // {facing, east, type, coil} becomes {axis, z, type, coil}, and north or south gives axis
        // x. When an axis is already present the facing pair is dropped without replacement; a
        // trailing key without a value is dropped too.
        boolean hasAxis = false;
        for (int a = 0; a + 1 < props.length; a += 2)
            hasAxis |= props[a].equals("axis");
        ArrayList<String> out = new ArrayList<>();
        for (int a = 0; a + 1 < props.length; a += 2) {
            if (props[a].equals("facing")) {
                if (!hasAxis) {
                    out.add("axis");
                    out.add(props[a + 1].equals("east") || props[a + 1].equals("west") ? "z" : "x");
                }
            } else {
                out.add(props[a]);
                out.add(props[a + 1]);
            }
        }
        return out.toArray(new String[0]);
    }

  /**
   * Null for unknown states and for states marked AMBIGUOUS, so callers only get an origin when a
   * single distinct origin produced the state.
   */
  static String[] origin(BlockState state) {
    String[] known = state == null ? null : ORIGINS.get(state);
    return known != null && known != AMBIGUOUS ? known : null;
  }

  /**
   * Null for ids that do not parse, ids not in the registry and air. Unknown property names are
   * skipped and values that do not parse leave the default, so a partly wrong request still yields
   * a block.
   */
  private static BlockState resolve(String name, String... props) {
    String id = name.indexOf(':') >= 0 ? name : "doomsday_decoration:" + name;
    net.minecraft.resources.ResourceLocation key = net.minecraft.resources.ResourceLocation.tryParse(id);
    if (key == null) {
      return null;
    }
    java.util.Optional<net.minecraft.world.level.block.Block> found = BuiltInRegistries.BLOCK.getOptional(key);
    if (found.isEmpty()) {
      return null;
    }
    BlockState state = found.get().defaultBlockState();
    if (state.isAir()) {
      return null;
    }
    // Checked on the namespaced id and before the property loop, so the rewritten axis is what
    // gets applied.
    if (AXIS_FROM_FACING.contains(id)) {
      props = axisFromFacing(props);
    }
    for (int i = 0; i + 1 < props.length; i += 2) {
      net.minecraft.world.level.block.state.properties.Property<?> prop =
          found.get().getStateDefinition().getProperty(props[i]);
      // Pairs are applied in array order, so a repeated key ends with its last value.
      if (prop != null) {
        state = with(state, prop, props[i + 1]);
      }
    }
    // Blocks are dry unless waterlogged is asked for explicitly.
    boolean waterlogged = false;
    for (int i = 0; i + 1 < props.length; i += 2) {
      waterlogged |= props[i].equals("waterlogged");
    }
    // Any block that can hold water is forced dry unless a waterlogged key appears, whatever its
    // value.
    if (!waterlogged && state.hasProperty(BlockStateProperties.WATERLOGGED)) {
      state = state.setValue(BlockStateProperties.WATERLOGGED, false);
    }
    return state;
  }

  /**
   * Property.getValue parses the text; an unknown value leaves s unchanged.
   */
  private static <T extends Comparable<T>> BlockState with(BlockState s, net.minecraft.world.level.block.state.properties.Property<T> prop, String value) {
    return prop.getValue(value).map(t -> s.setValue(prop, t)).orElse(s);
  }

  static BlockState mc(String block, String... props) {
    return b("minecraft:" + block, props);
  }

  // An aliased prop facing the given way, turned by the block's own facing offset.
  static BlockState prop(String alias, String facing) {
    // Null when the alias drops the name. The facing is turned by the target id's facingTurn, then
    // passed to b under the original name, where standIn may turn it again for ALIAS_TURN entries.
    String id = alias(alias);
    if (id == null) {
      return null;
    }
    int turn = facingTurn(id);
    return b(alias, "facing", turn == 0 ? facing : turn(facing, turn));
  }

  // Four street poles topped by the lamp.
  static BlockState[] lampColumn(String alias, String facing) {
    // Five entries: the same pole state at indices 0 to 3 and the lamp at index 4. Null if either
    // block is missing, so callers skip the whole lamp.
    BlockState pole = b("street_pole", "axis", "y");
    BlockState lamp = prop(alias, facing);
    if (pole == null || lamp == null) {
      return null;
    }
    BlockState[] column = new BlockState[5];
    java.util.Arrays.fill(column, pole);
    column[column.length - 1] = lamp;
    return column;
  }

  /**
   * Bounds test on raster cells; the second coordinate is z even where it is named y.
   */
  boolean inside(int x, int y) {
    return x >= 0 && y >= 0 && x < w && y < h;
  }

  /**
   * Open means inside the raster, not lot, road, walk or island, no stack yet, and not plaza
   * unless plazaWork is on.
   */
  boolean open(int x, int y) {
    if (!inside(x, y)) {
      return false;
    }
    int i = x + y * w;
    // Plaza cells count as open only while plaza work is on.
    return !lot[i] && !raster.road[i] && !raster.walk[i] && !raster.island[i]
        && !columns.containsKey(i) && (!raster.plaza[i] || plazaWork);
  }

  // Within 20 cells of the border or 26 cells of a gate.
  boolean nearEdge(int x, int y) {
    // With w = 200, x = 19 and x = 180 are near while x = 20 and x = 179 are not; a cell within 25
    // of any gate end on both axes is near too.
    if (x < 20 || y < 20 || x >= w - 20 || y >= h - 20) {
      return true;
    }
    for (int[] g : gates) {
      if (Math.abs(x - g[0]) < 26 && Math.abs(y - g[1]) < 26) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only the outermost ring of cells counts as border here; the gate test is the same as in
   * nearEdge.
   */
  boolean nearGate(int x, int y) {
    if (x < 1 || y < 1 || x >= w - 1 || y >= h - 1) {
      return true;
    }
    for (int[] g : gates) {
      if (Math.abs(x - g[0]) < 26 && Math.abs(y - g[1]) < 26) {
        return true;
      }
    }
    return false;
  }

  /** A column on open ground, placed as given, without lifting. */
  void buildingColumn(int x, int y, BlockState... storey) {
    // Unlike column it allows cells down to one in from the border, using nearGate instead of
    // nearEdge, and stores the stack without lift. The stored list is backed by the varargs array.
    if (open(x, y) && !nearGate(x, y) && anyBlock(storey)) {
      columns.put(x + y * w, java.util.Arrays.asList(storey));
    }
  }

  /**
   * False for an empty array or all nulls, so a stack whose blocks all failed to resolve is never
   * stored.
   */
  static boolean anyBlock(BlockState... storey) {
    for (BlockState state : storey) {
      if (state != null) {
        return true;
      }
    }
    return false;
  }

  /** A lifted column on open ground away from the edge and the gates. */
  void column(int x, int y, BlockState... storey) {
    // The usual placement: the cell must be open, away from the edge and gates, and get at least
    // one block; otherwise nothing happens. A second call on the same cell fails because the first
    // made it non-open.
    if (open(x, y) && !nearEdge(x, y) && anyBlock(storey)) {
      columns.put(x + y * w, lift(java.util.Arrays.asList(storey)));
    }
  }

  /** Blocks laid under an open cell or a cell that already has a column. */
  void cellar(int x, int y, List<BlockState> down) {
    // Accepts open cells and cells that already hold a stack, then refuses gate-near cells and
    // empty lists. The lot and street test matters for cells admitted because they hold a stack,
    // since open never checked those.
    if ((!open(x, y) && !columns.containsKey(x + y * w)) || nearGate(x, y) || down.isEmpty()) {
      return;
    }
    if (lot[x + y * w] || raster.street(x + y * w)) {
      return;
    }
    below.put(x + y * w, down);
  }

  /** Street dressing: may also stand on the pavement. */
  void walkColumn(int x, int y, BlockState... storey) {
    // Walk, plaza and island cells are allowed; only lots, roads, existing stacks and edge-near
    // cells are refused. The stack is lifted as in column.
    if (inside(x, y) && !nearEdge(x, y) && anyBlock(storey)) {
      int i = x + y * w;
      if (lot[i] || raster.road[i] || columns.containsKey(i)) {
        return;
      }
      columns.put(i, lift(java.util.Arrays.asList(storey)));
    }
  }

  /** Grounds one cell that no lot or street owns. */
  void groundAt(int x, int y, BlockState top, byte classTag) {
    // Null tops and outside cells are ignored and lot and street cells keep their surface; any
    // earlier ground override of the cell is replaced.
    if (!inside(x, y) || top == null) {
      return;
    }
    int i = x + y * w;
    if (lot[i] || raster.street(i)) {
      return;
    }
    ground.put(i, top);
    if (classes[i] == 0) {
      groundClass.put(i, classTag);
    }
  }

  // Seeded 64-bit mix of three values.
  long hash(long a, long b, long c) {
    // Seeded mix of three values in which the order matters, so hash(x, z, 1) and hash(z, x, 1)
    // usually differ. Callers pass a distinct third value per purpose so one cell gives
    // independent rolls, and take further choices from shifted bits such as h >>> 8.
    long h = seed ^ a * -7046029254386353131L ^ b * -4417276706812531889L ^ c * 1609587929392839161L;

    h = (h ^ h >>> 33) * -49064778989728563L;
    return h ^ h >>> 33;
  }

  /**
   * floorMod keeps the result in 0 to bound - 1 even for negative hashes, so pick(-7, 4) is 1.
   * bound must be positive; floorMod throws on zero.
   */
  int pick(long hash, int bound) {
    return Math.floorMod(hash, bound);
  }

  // Fountains are laid here; other islands get a style, the first four
  // rotated by the seed.
  void roundabouts() {
    // Non-fountain islands take styles in turn: the first four get (pick + seen) % 4, so with pick
    // 2 they are 2, 3, 0 and 1, and later ones cycle 4, 5, 6, 7. Style 3 has no case of its own
    // and takes the lamp-and-hedge default.
    String[] flowers = {"poppy", "dandelion", "cornflower", "azure_bluet", "oxeye_daisy", "allium"};
    int pick = pick(seed, 4);
    int seen = 0;
    for (V5TownPlan.Roundabout ring : plan.roundabouts()) {
      if (!ring.fountain()) {
        otherIsland(ring, seen < 4 ? (pick + seen) % 4 : 4 + (seen - 4) % 4);
        seen++;
        continue;
      }
      // Scans a square one cell wider than the island radius around the centre; only island cells
      // inside the raster are touched.
      int span = (int) Math.ceil(ring.island()) + 1;
      for (int y = (int) ring.z() - span; y <= (int) ring.z() + span; y++) {
        for (int x = (int) ring.x() - span; x <= (int) ring.x() + span; x++) {
          if (!inside(x, y) || !raster.island[x + y * w]) {
            continue;
          }
          // The distance from the cell centre to the ring centre picks the band: under 0.8 a stone
          // pillar with a lantern, under 3.6 water, under 4.7 a slab rim, and beyond that one cell
          // in three gets a flower.
          double d = Math.hypot(x + 0.5 - ring.x(), y + 0.5 - ring.z());
          int i = x + y * w;
          if (ring.fountain()) {
            if (d < 0.8) {
              ground.put(i, mc("chiseled_stone_bricks"));
              columns.put(i, java.util.Arrays.asList(mc("chiseled_stone_bricks"), mc("stone_bricks"),
                  mc("chiseled_stone_bricks"), mc("lantern", "hanging", "false")));
            } else if (d < 3.6) {
              ground.put(i, mc("water"));
            } else if (d < 4.7) {
              // Rim stone is cracked one time in nine; of the rest one in thirteen is mossy and
              // the others plain.
              long hh = hash(x, y, 1);
              ground.put(i, pick(hh, 9) == 0 ? mc("cracked_stone_bricks")
                  : pick(hh, 13) == 0 ? mc("mossy_stone_bricks") : mc("stone_bricks"));
              columns.put(i, java.util.Arrays.asList(mc("stone_brick_slab", "type", "bottom")));
            } else {
              if (pick(hash(x, y, 2), 3) != 0) {
                continue;
              }
              String flower = flowers[pick(hash(x, y, 3), flowers.length)];
              columns.put(i, java.util.Arrays.asList(mc(flower)));
            }
          }
        }
      }
    }
  }

  // True unless a west, north or north-west neighbour is also a centre cell.
  private boolean firstCentre(V5TownPlan.Roundabout ring, int x, int y) {
    // Several cells can lie within 0.8 of a centre on a grid corner, and only the one with no such
    // neighbour to its west, north or north-west passes. For a centre at (10.0, 10.0), cells (9,
    // 9), (10, 9), (9, 10) and (10, 10) all lie about 0.71 away, and only (9, 9) is first.
    for (int[] o : new int[][]{{-1, 0}, {0, -1}, {-1, -1}}) {
      int i = (x + o[0]) + (y + o[1]) * w;
      if (inside(x + o[0], y + o[1]) && raster.island[i]
          && Math.hypot(x + o[0] + 0.5 - ring.x(), y + o[1] + 0.5 - ring.z()) < 0.8) {
        return false;
      }
    }
    return true;
  }

  // Dresses an island without a fountain in the given style, inside a
  // smooth stone rim.
  private void otherIsland(V5TownPlan.Roundabout ring, int style) {
    String[] flowers = {"poppy", "dandelion", "cornflower", "azure_bluet", "oxeye_daisy",
        "allium", "red_tulip", "white_tulip"};
    // Cells from radius - 1 outward become smooth stone with a slab; the style fills everything
    // inside that band.
    int span = (int) Math.ceil(ring.island()) + 1;
    double wall = ring.island() - 1.0;
    // Resolved once per island; null when the lamp blocks are missing, in which case the default
    // style places no lamp.
    BlockState[] lamp = lampColumn("parkstreetlights", "north");
    for (int y = (int) ring.z() - span; y <= (int) ring.z() + span; y++) {
      for (int x = (int) ring.x() - span; x <= (int) ring.x() + span; x++) {
        if (!inside(x, y) || !raster.island[x + y * w]) {
          continue;
        }
        double d = Math.hypot(x + 0.5 - ring.x(), y + 0.5 - ring.z());
        int i = x + y * w;
        long hh = hash(x, y, 4);
        if (d >= wall) {
          ground.put(i, mc("smooth_stone"));
          columns.put(i, java.util.Arrays.asList(mc("smooth_stone_slab", "type", "bottom")));
          continue;
        }
        switch (style) {
          case 0 -> {
            // Style 0: a flowering azalea core within 1.6, then flowers on two cells in three in
            // the band from 2.6 to 0.6 inside the rim.
            if (d < 1.6) {
              columns.put(i, java.util.Arrays.asList(mc("flowering_azalea")));
            } else if (d > 2.6 && d < wall - 0.6 && pick(hh, 3) != 0) {
              columns.put(i, java.util.Arrays.asList(
                  mc(flowers[pick(hash(x, y, 5), flowers.length)])));
            }
          }
          case 1 -> {
            // Style 1: each cell within 0.8 gets a two-wall pillar with a chiseled block and a
            // lantern, a cobblestone ring runs out to 2.2 with one cell in three mossy, and white
            // flowers are scattered beyond.
            if (d < 0.8) {
              ground.put(i, mc("stone_bricks"));
              columns.put(i, java.util.Arrays.asList(
                  mc("stone_brick_wall"), mc("stone_brick_wall"),
                  mc("chiseled_stone_bricks"), mc("lantern", "hanging", "false")));
            } else if (d < 2.2) {
              ground.put(i, pick(hh, 3) == 0 ? mc("mossy_cobblestone") : mc("cobblestone"));
            } else if (d < wall - 0.6) {
              if (pick(hh, 3) == 0) {
                columns.put(i, java.util.Arrays.asList(
                    mc(pick(hh >>> 8, 2) == 0 ? "white_tulip" : "lily_of_the_valley")));
              }
            }
          }
          case 2 -> {
            // Style 2: three cells in five inside wall - 0.8 get an azalea, one in three of those
            // flowering; any other cell gets a fern or grass one time in three.
            if (d < wall - 0.8 && pick(hh, 5) < 3) {
              columns.put(i, java.util.Arrays.asList(
                  mc(pick(hh >>> 8, 3) == 0 ? "flowering_azalea" : "azalea")));
            } else if (pick(hh, 3) == 0) {
              columns.put(i, java.util.Arrays.asList(
                  mc(pick(hh >>> 8, 2) == 0 ? "fern" : "short_grass")));
            }
          }
          case 4 -> {
            // An oak with a small crown in the centre.
            if (d < 0.8 && firstCentre(ring, x, y)) {
              // Only the first centre cell gets the three-log trunk; other centre cells fall to
              // the next branch and get leaves only.
              columns.put(i, java.util.Arrays.asList(
                  mc("oak_log"), mc("oak_log"), mc("oak_log"),
                  mc("oak_leaves", "persistent", "true")));
            } else if (d < 2.4) {
              // The crown has leaves at height 2 and, within 1.6, also at 3; the nulls below keep
              // the trunk surroundings clear.
              columns.put(i, java.util.Arrays.asList(null, null,
                  mc("oak_leaves", "persistent", "true"),
                  d < 1.6 ? mc("oak_leaves", "persistent", "true") : null));
            } else if (d < wall - 0.6 && pick(hh, 4) == 0) {
              columns.put(i, java.util.Arrays.asList(
                  mc(pick(hh >>> 8, 2) == 0 ? "fern" : "short_grass")));
            }
          }
          case 5 -> {
            // Style 5: a mossy ground core whose first centre cell stacks two blocks, a gravel and
            // coarse dirt ring to 2.6, and dead bushes or ferns beyond.
            if (d < 1.3) {
              ground.put(i, mc("mossy_cobblestone"));
              columns.put(i, d < 0.8 && firstCentre(ring, x, y)
                  ? java.util.Arrays.asList(mc("mossy_cobblestone"), mc("cobblestone"))
                  : java.util.Arrays.asList(mc(pick(hh, 2) == 0
                      ? "mossy_cobblestone" : "cobblestone")));
            } else if (d < 2.6) {
              ground.put(i, pick(hh, 3) == 0 ? mc("coarse_dirt") : mc("gravel"));
            } else if (d < wall - 0.6 && pick(hh, 3) == 0) {
              columns.put(i, java.util.Arrays.asList(
                  mc(pick(hh >>> 8, 3) == 0 ? "dead_bush" : "fern")));
            }
          }
          case 6 -> {
            // A small spruce in the centre.
            if (d < 0.8 && firstCentre(ring, x, y)) {
              // Trunk of two logs under three leaf blocks; cells within 1.6 get leaves at heights
              // 1 and 2 and cells within 2.4 only at 1, so the crown is widest at height 1 and
              // narrows upward.
              columns.put(i, java.util.Arrays.asList(
                  mc("spruce_log"), mc("spruce_log"),
                  mc("spruce_leaves", "persistent", "true"),
                  mc("spruce_leaves", "persistent", "true"),
                  mc("spruce_leaves", "persistent", "true")));
            } else if (d < 1.6) {
              columns.put(i, java.util.Arrays.asList(null,
                  mc("spruce_leaves", "persistent", "true"),
                  mc("spruce_leaves", "persistent", "true")));
            } else if (d < 2.4) {
              columns.put(i, java.util.Arrays.asList(null,
                  mc("spruce_leaves", "persistent", "true")));
            } else if (d < wall - 0.6 && pick(hh, 3) == 0) {
              columns.put(i, java.util.Arrays.asList(mc("fern")));
            }
          }
          case 7 -> {
            // A paved court around a cauldron, ringed by tall flowers.
            if (d < 0.8 && firstCentre(ring, x, y)) {
              // Style 7: the first centre cell holds a cauldron on stone bricks, the rest of the
              // 1.6 circle is paved, and half the cells inside wall - 0.8 get a two-block lilac or
              // peony.
              ground.put(i, mc("stone_bricks"));
              columns.put(i, java.util.Arrays.asList(mc("cauldron")));
            } else if (d < 1.6) {
              ground.put(i, mc("stone_bricks"));
            } else if (d < wall - 0.8) {
              if (pick(hh, 2) == 0) {
                String plume = pick(hh >>> 8, 2) == 0 ? "lilac" : "peony";
                columns.put(i, java.util.Arrays.asList(
                    mc(plume, "half", "lower"), mc(plume, "half", "upper")));
              }
            }
          }
          default -> {
            if (d < 0.8) {
              // One lamp on the first centre cell.
              if (lamp != null && !columns.containsKey(i)) {
                // Same test as firstCentre, so only one centre cell gets the lamp; a cell that
                // already holds a stack keeps it.
                boolean free = true;
                for (int[] o : new int[][]{{-1, 0}, {0, -1}, {-1, -1}}) {
                  int j = (x + o[0]) + (y + o[1]) * w;
                  if (inside(x + o[0], y + o[1]) && raster.island[j]
                      && Math.hypot(x + o[0] + 0.5 - ring.x(), y + o[1] + 0.5 - ring.z()) < 0.8) {
                    free = false;
                  }
                }
                if (free) {
                  columns.put(i, java.util.Arrays.asList(lamp));
                }
              }
            } else if (d >= 3.0 && d < 4.0) {
              // Default style: an azalea-leaf hedge ring from 3.0 to 4.0 and flowers on half the
              // cells between the centre and 3.0.
              columns.put(i, java.util.Arrays.asList(
                  mc("azalea_leaves", "persistent", "true")));
            } else if (d < 3.0 && pick(hh, 2) == 0) {
              columns.put(i, java.util.Arrays.asList(
                  mc(flowers[pick(hash(x, y, 6), flowers.length)])));
            }
          }
        }
      }
    }
    // Logged even when none of the island's cells lay in the raster.
    laid.add("island:" + style);
  }

  void quarterSquares() {
    plaetze().quarters();
  }

  /**
   * Applies a 16 by 16 stamp with its corner at (ox, oy), using only cells off lots, roads, walks
   * and islands whose plaza flag equals the plaza argument. Ground is written at once; stacks are
   * collected first, so connections and car pairs are checked against the whole stamp before
   * anything enters columns. A null stamp does nothing.
   */
  private void stamp(V4PublicSpaceStamps.Stamp stamp, int ox, int oy, byte tag, boolean plaza) {
    if (stamp == null) {
      return;
    }
    Map<Integer, List<BlockState>> layers = new LinkedHashMap<>();
    for (int lx = 0; lx < 16; lx++) {
      for (int ly = 0; ly < 16; ly++) {
        int x = ox + lx;
        int y = oy + ly;
        if (!inside(x, y)) {
          continue;
        }
        int i = x + y * w;
        // Only cells outside lots, streets and islands, on the requested
        // side of the plaza field.
        if (lot[i] || raster.road[i] || raster.walk[i] || raster.island[i] || raster.plaza[i] != plaza) {
          continue;
        }
        // Replaces any earlier ground of the cell; the class tag is only set where classes is
        // zero.
        BlockState top = stamp.groundAt(lx, ly);
        if (top != null) {
          ground.put(i, top);
          if (classes[i] == 0) {
            groundClass.put(i, tag);
          }
        }
        List<BlockState> storeys = stamp.columnAt(lx, ly);
        // A stamp stack never replaces an existing one and stays off edge-near cells; open itself
        // is not required here.
        if (!storeys.isEmpty() && !columns.containsKey(i) && !nearEdge(x, y)) {
          layers.put(i, lift(storeys));
        }
      }
    }
    // Fence and pane connections are trimmed against the pending stamp stacks first, then the
    // existing columns.
    for (Map.Entry<Integer, List<BlockState>> c : layers.entrySet()) {
      c.setValue(unhooked(c.getKey(), c.getValue(), layers));
    }
    for (Map.Entry<Integer, List<BlockState>> c : layers.entrySet()) {
      BlockState first = null;
      for (BlockState s : c.getValue()) {
        if (first == null && s != null) {
          first = s;
        }
      }
      // The first non-null block of a stack decides whether it is a car part.
      if (first != null && carPart(idOf(first))) {
        // A car part is kept only if another car part stands three cells
        // behind it along its facing.
        String facing = facingOf(first);
        // Steps three cells against the facing: a part facing east at (40, 20) needs a car part at
        // (37, 20) among this stamp's stacks. Without a facing or such a partner the stack is not
        // stored.
        int sx = "east".equals(facing) ? 1 : "west".equals(facing) ? -1 : 0;
        int sy = "south".equals(facing) ? 1 : "north".equals(facing) ? -1 : 0;
        int px = (c.getKey() % w) - 3 * sx;
        int py = (c.getKey() / w) - 3 * sy;
        List<BlockState> behind =
            inside(px, py) ? layers.get(px + py * w) : null;
        BlockState firstBehind = null;
        if (behind != null) {
          for (BlockState s : behind) {
            if (firstBehind == null && s != null) {
              firstBehind = s;
            }
          }
        }
        if (facing == null || firstBehind == null || !carPart(idOf(firstBehind))) {
          continue;
        }
      }
      columns.put(c.getKey(), c.getValue());
    }
  }

  /**
   * Maps the plan's side enum onto the trader site direction that the stamp library takes.
   */
  private static PrimaryTraderSite.Direction direction(V5TownPlan.Side side) {
    return switch (side) {
      case N -> PrimaryTraderSite.Direction.NORTH;
      case E -> PrimaryTraderSite.Direction.EAST;
      case S -> PrimaryTraderSite.Direction.SOUTH;
      case W -> PrimaryTraderSite.Direction.WEST;
    };
  }

    // Clears fence/pane connections that point at a neighbour column which cannot join them.
    private List<BlockState> unhooked(int index, List<BlockState> column, Map<Integer, List<BlockState>> sightState) {
        // Only sides already set true are checked. The neighbour stack comes from the pending map
        // when it has the cell, otherwise from columns; a missing neighbour block, air, or one
        // that joins rejects clears that side. Returns the same list object when nothing changed.
        List<BlockState> corrected = null;
        int flatX = index % this.w, flatZ = index / this.w;
        BooleanProperty[] sides = {CrossCollisionBlock.NORTH, CrossCollisionBlock.EAST,
            CrossCollisionBlock.SOUTH, CrossCollisionBlock.WEST};
        for (int src = 0; src < column.size(); src++) {
            BlockState state = column.get(src);
            if (state == null || !(state.getBlock() instanceof CrossCollisionBlock)) continue;
            BlockState fixed = state;
            for (int d = 0; d < 4; d++) {
                if (!fixed.getValue(sides[d])) continue;
                int nx = flatX + SIDES[d].getStepX(), nz = flatZ + SIDES[d].getStepZ();
                List<BlockState> neighbor = inside(nx, nz)
                    ? (sightState.containsKey(nx + nz * this.w)
                        ? sightState.get(nx + nz * this.w) : this.columns.get(nx + nz * this.w))
                    : null;
                BlockState face = neighbor != null && src < neighbor.size() ? neighbor.get(src) : null;
                if (face == null || face.isAir() || !joins(state.getBlock(), face, SIDES[d].getOpposite())) {
                    fixed = fixed.setValue(sides[d], false);
                }
            }
            if (fixed != state) {
                if (corrected == null) corrected = new ArrayList<>(column);
                corrected.set(src, fixed);
            }
        }
        return corrected == null ? column : corrected;
    }

    // True for block ids that make up a car.
    static boolean carPart(String id) {
        // Car halves known to V6Bauten, or doomsday decoration ids containing "sedan" or ":taxi_".
        return V6Bauten.carHalf(id) != 0
            || (id.startsWith("doomsday_decoration:")
                && (id.contains("sedan") || id.contains(":taxi_")));
    }

    /**
     * Park design stamp: bit 0 of spec is passed as its own flag next to spec, the local corner is
     * shifted to world coordinates, and a null facing stays null.
     */
    private V4PublicSpaceStamps.Stamp park(String design, V5TownPlan.Side facing, int spec, int lx, int lz) {
        return V4PublicSpaceStamps.design(true, design, facing == null ? null : direction(facing), (spec & 1) != 0, spec, this.originX + lx, this.originZ + lz);
    }

    /**
     * Same as park with false as the first argument of the design call.
     */
    private V4PublicSpaceStamps.Stamp plazaDesign(String design, V5TownPlan.Side facing, int spec, int lx, int lz) {
        return V4PublicSpaceStamps.design(false, design, facing == null ? null : direction(facing), (spec & 1) != 0, spec, this.originX + lx, this.originZ + lz);
    }

    /** Lays the market on the town plaza, if the plan has one. */
    void market() {
        // Nothing is laid when the plan has no plaza.
        V5TownPlan.Plaza plaza = this.plan.plaza();
        if (plaza != null) {
            plaetze().market(plaza);
        }
    }

    // Claims a design if its family is still below its limit.
    private boolean take(boolean park, String design) {
        String category = (park ? "park:" : "plaza:") + design;
        if (this.designUse.getOrDefault(family(category), 0) >= designLimit(category)) return false;
        this.designUse.merge(family(category), 1, Integer::sum);
        this.laid.add(category);
        return true;
    }

    // Markets may be laid twice; every other design family once.
    private static int designLimit(String category) {
        // plaza:MARKET may be used twice, while a category such as park:POND or plaza:FOUNTAIN
        // only once.
        return category.equals("plaza:MARKET") ? 2 : 1;
    }

    // Park rings and plaza fountains count as one family.
    private static String family(String category) {
        // park:RING and plaza:FOUNTAIN share one count, so whichever is laid first blocks the
        // other.
        return category.equals("park:RING") || category.equals("plaza:FOUNTAIN")
            ? "fountain" : category;
    }

    /** The least used design from the pool that is still below its limit, or null if none is. */
    private String fresh(boolean park, String[] pool, long seed) {
        // Scans the pool from a seed-chosen offset and keeps the first design with the lowest use
        // that is still under its limit. For pool {MEADOW, RUIN} and pick(seed, 2) = 1 it scans
        // RUIN then MEADOW; with both unused it returns RUIN, and the next call with the same
        // offset returns MEADOW. The chosen design is counted and logged before it is returned.
        String best = null;
        int bestUse = Integer.MAX_VALUE;
        for (int s = 0; s < pool.length; s++) {
            String design = pool[(s + pick(seed, pool.length)) % pool.length];
            String category = (park ? "park:" : "plaza:") + design;
            int use = this.designUse.getOrDefault(family(category), 0);
            if (use < designLimit(category) && use < bestUse) { best = design; bestUse = use; }
        }
        if (best == null) return null;
        String category = (park ? "park:" : "plaza:") + best;
        this.designUse.merge(family(category), 1, Integer::sum);
        this.laid.add(category);
        return best;
    }

    /**
     * Each filler, numbered from 1, takes the first path that applies: a V6Bauten building, a
     * V6Decor layout, a market through V6Plaetze, then design stamps on 16 by 16 squares with edge
     * strips for the rest. A building that fails turns the filler into a small garden, except for
     * playgrounds and building sites, which go on with their own kind.
     */
    void fillers() {
        int index = 0;
        for (V5TownPlan.Filler filler : this.plan.fillers()) {
            index++;
            // Buildable fillers are built; if that fails, everything but playgrounds
            // and construction sites becomes a small garden.
            if (V6Bauten.builds(filler.kind())) {
                V6Decor avDecor = new V6Decor(this);
                V6Decor.Frame avFrame = avDecor.new Frame(filler, index);
                // The frame comes from a V6Decor bound to this instance; when lay succeeds the
                // filler is done.
                if (new V6Bauten(this, avFrame, filler, index).lay()) {
                    this.laid.add("bau:" + filler.kind());
                    continue;
                }
                if (!filler.kind().equals("spielplatz") && !filler.kind().equals("baustelle")) {
                    this.laid.add("bau-garten:" + filler.kind());
                    // The replacement keeps the rectangle and facing and goes through the checks
                    // below under the new kind.
                    filler = new V5TownPlan.Filler("garten_klein", filler.x0(),
                        filler.z0(), filler.w(), filler.h(), filler.facing());
                    // fall through to the garden branch
                }
            }
            if (V6Decor.lays(filler.kind())) {
                new V6Decor(this).lay(filler, index);
                continue;
            }
            // Markets are laid by plaetze where possible; otherwise the designs below apply.
            if (filler.kind().equals("markt") && plaetze().filler(filler, index)) continue;
            // Kinds without a pool, other than parkplatz, get nothing further.
            String[] designs = switch (filler.kind()) {
                case "spielplatz" -> new String[]{"PLAYGROUND", "RING", "CLASSIC_CROSS"};
                case "basketball" -> new String[]{"BASKETBALL", "TENNIS"};
                case "kleingarten" -> new String[]{"ALLOTMENT"};
                case "camp" -> new String[]{"CAMP", "MEADOW"};
                case "brache" -> new String[]{"MEADOW", "RUIN"};
                case "baustelle" -> new String[]{"RUIN"};
                case "lager", "schrott" -> new String[]{"JUNKYARD"};
                case "garten_klein" -> new String[]{"POCKET_GARDEN"};
                case "markt" -> new String[]{"MARKET", "CLASSIC"};
                case "bushalt" -> new String[]{"BUS_STOP"};
                default -> null;
            };
            // Parking lots use the same square split but stamp parking on every square instead of
            // drawing designs.
            boolean parking = filler.kind().equals("parkplatz");
            if (designs == null && !parking) continue;
            // Bus stops count as capped, solid, plaza-style and market all at once.
            boolean capped = filler.kind().equals("bushalt");
            boolean solid = filler.kind().equals("garten_klein") || filler.kind().equals("markt") || capped;
            boolean plazaStyle = solid;
            boolean market = filler.kind().equals("markt") || capped;
            // Split the lot into 16x16 squares, centred in the lot.
            int qw = filler.w() / 16;
            // Squares are centred: a 40-wide filler at x0 has qw = 2 and base = x0 + 4, leaving
            // 4-cell margins for the strips. A filler under 16 on either axis gets no squares at
            // all.
            int qh = filler.h() / 16;
            int base = filler.x0() + (filler.w() - qw * 16) / 2;
            int baseZ = filler.z0() + (filler.h() - qh * 16) / 2;
            // A bus stop instead packs its squares against the road-facing edge and paves a path
            // out to the road.
            if (capped) { // bus stop packs against its road-facing edge
                if (filler.facing() == V5TownPlan.Side.N) baseZ = filler.z0();
                if (filler.facing() == V5TownPlan.Side.S) baseZ = filler.z0() + filler.h() - qh * 16;
                if (filler.facing() == V5TownPlan.Side.W) base = filler.x0();
                if (filler.facing() == V5TownPlan.Side.E) base = filler.x0() + filler.w() - qw * 16;
                apron(filler); // pavement from the edge to the road
            }
            // For a north or south facing the road runs along x, so gx counts along the road and
            // gz across it. roadRow is the square row nearest the road: 0 for north and west, the
            // last row otherwise.
            boolean wIsZ = filler.facing().dz != 0;
            int spanW = wIsZ ? qw : qh;
            int roadRow = filler.facing() == V5TownPlan.Side.N || filler.facing() == V5TownPlan.Side.W ? 0 : (wIsZ ? qh : qw) - 1;
            for (int gx = 0; gx < qw; gx++) for (int gz = 0; gz < qh; gz++) {
                int px = base + gx * 16, pz = baseZ + gz * 16;
                // One of four stamp specs per square, from the filler index and the square
                // position.
                int plaSpec = pick(hash(index, gx, gz), 4);
                // Parking squares get class tag 8 and the low 16 hash bits as the variant, and
                // never touch design counts.
                if (parking) {
                    stamp(com.ixnovik.cities.city.surface.v4.V4PublicSpaceStamps.parking(
                        direction(filler.facing()), (int) (hash(index, gx, gz) & 0xffff)),
                        px, pz, (byte) 8, false);
                    continue;
                }
                if (capped) {
                    int along = wIsZ ? gx : gz;
                    int across = wIsZ ? gz : gx;
                    // The stop sits on the road row at position (spanW - 1) / 2: with three
                    // squares along the road it is the middle one, with four the second.
                    if (across == roadRow && along == (spanW - 1 - 0) / 2) {
                        // the stop tile sits mid-span on the road row
                        this.laid.add("plaza:BUS_STOP");
                        stamp(plazaDesign("BUS_STOP", filler.facing(), plaSpec, px, pz), px, pz, (byte) 4, false);
                    } else if (across == roadRow) {
                        // Layout 2 has no case of its own, so these road-row squares get two lamps
                        // and a notice.
                        squareTile(px, pz, 300 + index * 16 + gx * 4 + gz, false, 2); // along the road: paved
                    } else {
                        // Squares behind the road row become green.
                        greenTile(px, pz, 500 + index * 16 + gx * 4 + gz);
                    }
                    continue;
                }
                // Plaza-style kinds draw from plaza counts and the others from park counts; the
                // salt gz + 9 keeps this roll apart from plaSpec.
                String design = fresh(!plazaStyle, designs, hash(index, gx, gz + 9));
                // Once the pool is used up, markets get a centrepiece (at most three per town) or
                // paving, yards and sites get heaps, allotments get a garden and the rest become
                // green.
                if (design == null) { // exhausted: paved square / green patch
                    boolean industrialArea = filler.kind().equals("lager") || filler.kind().equals("schrott") || filler.kind().equals("baustelle");
                    if (market && !capped && centrepiece(px, pz, 400 + index * 16 + gx * 4 + gz)) {
                        // centrepiece laid
                    } else if (market) squareTile(px, pz, 300 + index * 16 + gx * 4 + gz, false);
                    else if (industrialArea) yardTile(px, pz, 900 + index * 16 + gx * 4 + gz, filler.kind().equals("baustelle"));
                    else if (filler.kind().equals("kleingarten")) allotmentArea(px, pz, 16, 16, 500 + index * 16 + gx * 4 + gz);
                    else greenTile(px, pz, 500 + index * 16 + gx * 4 + gz);
                    continue;
                }
                // Plaza designs tag their ground 4, park designs 9.
                if (plazaStyle) stamp(plazaDesign(design, filler.facing(), plaSpec, px, pz), px, pz, (byte) 4, false);
                else stamp(park(design, filler.facing(), plaSpec, px, pz), px, pz, (byte) 9, false);
            }
            if (parking) continue; // parking lots get no edge strips
            // Fills the margins around the squares, or the whole filler when no square fits.
            strips(filler, index, base, baseZ, qw, qh, capped, market);
        }
    }

    private void strips(V5TownPlan.Filler filler, int index, int base, int baseZ, int qw, int qh, boolean capped, boolean market) {
        List<int[]> strips = new ArrayList<>();
        // With no full square the whole filler is one strip; otherwise left and right margins of
        // full height and top and bottom margins between them. For x0 100, z0 50 and 40 by 20,
        // base is 104 and baseZ 52, giving {100,50,4,20}, {136,50,4,20}, {104,50,32,2} and
        // {104,68,32,2}.
        if (qw == 0 || qh == 0) strips.add(new int[]{filler.x0(), filler.z0(), filler.w(), filler.h()});
        else {
            int ex = base + qw * 16, ez = baseZ + qh * 16;
            strips.add(new int[]{filler.x0(), filler.z0(), base - filler.x0(), filler.h()});
            strips.add(new int[]{ex, filler.z0(), filler.x0() + filler.w() - ex, filler.h()});
            strips.add(new int[]{base, filler.z0(), qw * 16, baseZ - filler.z0()});
            strips.add(new int[]{base, ez, qw * 16, filler.z0() + filler.h() - ez});
        }
        boolean industrialArea = filler.kind().equals("lager") || filler.kind().equals("schrott") || filler.kind().equals("baustelle");
        // For bus stops, the part of each strip inside the waiting area is paved
        // and the rest is green.
        int[] square = capped ? busStopWaitingArea(filler) : null;
        // Each strip gets its own salt, one more than the last, starting at 701 + 16 * index.
        long soil = 700 + index * 16L;
        for (int[] strip : strips) {
            soil++;
            // Margins of zero width, left when squares fill an axis exactly, are skipped.
            if (strip[2] <= 0 || strip[3] <= 0) continue;
            if (capped) {
                // Bus stop strips are split: the part inside the waiting area is paved and the
                // rest is green with a salt 100 higher.
                int[] dry = intersect(strip, square);
                if (dry != null) squareArea(dry[0], dry[1], dry[2], dry[3], soil, false);
                for (int[] wet : subtract(strip, square)) greenArea(wet[0], wet[1], wet[2], wet[3], soil + 100);
            } else if (market) squareArea(strip[0], strip[1], strip[2], strip[3], soil, false);
            else if (industrialArea) yardArea(strip[0], strip[1], strip[2], strip[3], soil, filler.kind().equals("baustelle"));
            else if (filler.kind().equals("kleingarten")) allotmentArea(strip[0], strip[1], strip[2], strip[3], soil);
            else greenArea(strip[0], strip[1], strip[2], strip[3], soil);
        }
    }

    /** The {x0,z0,w,h} of the bus stop's waiting area along its road-facing edge. */
    static int[] busStopWaitingArea(V5TownPlan.Filler filler) {
        // A band at most 16 deep along the road-facing edge, spanning the whole filler the other
        // way. Facing south with z0 10 and h 24 gives waiting 16 and {x0, 18, w, 16}; facing north
        // the band starts at z0.
        boolean wIsZ = filler.facing().dz != 0; // span runs along the road for N/S-facing stops
        int waiting = Math.min(16, wIsZ ? filler.h() : filler.w());
        int x = filler.facing() == V5TownPlan.Side.E ? filler.x0() + filler.w() - waiting : filler.x0();
        int z = filler.facing() == V5TownPlan.Side.S ? filler.z0() + filler.h() - waiting : filler.z0();
        return wIsZ ? new int[]{x, z, filler.w(), waiting} : new int[]{x, z, waiting, filler.h()};
    }

    /**
     * Rectangles are {x, z, width, depth} and half-open, so two that only touch give null.
     */
    private static int[] intersect(int[] a, int[] b) {
        int x0 = Math.max(a[0], b[0]), z0 = Math.max(a[1], b[1]);
        int x1 = Math.min(a[0] + a[2], b[0] + b[2]), z1 = Math.min(a[1] + a[3], b[1] + b[3]);
        return x1 > x0 && z1 > z0 ? new int[]{x0, z0, x1 - x0, z1 - z0} : null;
    }

    /** a \ b, up to 4 rectangles (frame around the intersection). */
    private static List<int[]> subtract(int[] a, int[] b) {
        // No overlap gives a as the only piece. Otherwise the bands above and below the cut span
        // a's full width and the left and right pieces only the cut's rows, so no two pieces
        // overlap. {0,0,10,10} minus {3,3,4,4} gives {0,0,10,3}, {0,7,10,3}, {0,3,3,4} and
        // {7,3,3,4}.
        int[] cut = intersect(a, b);
        if (cut == null) return List.of(a);
        java.util.ArrayList<int[]> frame = new java.util.ArrayList<>();
        int ax1 = a[0] + a[2], az1 = a[1] + a[3], cx1 = cut[0] + cut[2], cz1 = cut[1] + cut[3];
        if (cut[1] > a[1]) frame.add(new int[]{a[0], a[1], a[2], cut[1] - a[1]});
        if (az1 > cz1) frame.add(new int[]{a[0], cz1, a[2], az1 - cz1});
        if (cut[0] > a[0]) frame.add(new int[]{a[0], cut[1], cut[0] - a[0], cut[3]});
        if (ax1 > cx1) frame.add(new int[]{cx1, cut[1], ax1 - cx1, cut[3]});
        return frame;
    }

    /** Paves the ground from a bus stop's road-facing edge out to the road, up to six
    blocks; a line is paved only if it reaches a road or walk over unclaimed ground. */
    private void apron(V5TownPlan.Filler filler) {
        // Works line by line along the edge just outside the filler. Each line steps outward at
        // most six cells and is paved only if it meets a road or walk before any lot, street,
        // island, plaza or classified cell; a line that never reaches one stays untouched.
        V5TownPlan.Side facing = filler.facing();
        boolean wIsZ = facing.dz != 0; // the kerb runs along x for N/S-facing stops
        // The first cell outside the filler on the facing side: z0 - 1 for north, z0 + h for
        // south, x0 - 1 for west and x0 + w for east.
        int edge = facing == V5TownPlan.Side.N ? filler.z0() - 1 : facing == V5TownPlan.Side.S ? filler.z0() + filler.h() : facing == V5TownPlan.Side.W ? filler.x0() - 1 : filler.x0() + filler.w();
        // step is +1 or -1 along the outward axis; start and end cover the filler's full length
        // along the edge.
        int step = wIsZ ? facing.dz : facing.dx, start = wIsZ ? filler.x0() : filler.z0(), end = start + (wIsZ ? filler.w() : filler.h());
        for (int along = start; along < end; along++) {
            List<int[]> pending = new java.util.ArrayList<>();
            boolean reachesRoad = false;
            for (int step2 = 0; step2 < 6 && !reachesRoad; step2++) {
                int fx = wIsZ ? along : edge + step2 * step, fz = wIsZ ? edge + step2 * step : along;
                if (!inside(fx, fz)) break;
                int ix = fx + fz * this.w;
                if (this.raster.road[ix] || this.raster.walk[ix]) { reachesRoad = true; break; } // paved enough
                if (this.lot[ix] || this.raster.street(ix) || this.raster.island[ix] || this.raster.plaza[ix] || this.classes[ix] != 0)
                    break; // owned ground: keep it
                pending.add(new int[]{fx, fz});
            }
            if (reachesRoad) for (int[] tile : pending) {
                long roll = hash(tile[0], tile[1], 61);
                // Cracked stone bricks one time in seven; of the rest one in eleven is polished
                // andesite and the others stone bricks.
                groundAt(tile[0], tile[1], pick(roll, 7) == 0 ? mc("cracked_stone_bricks")
                        : pick(roll, 11) == 0 ? mc("polished_andesite") : mc("stone_bricks"), (byte) 4);
            }
        }
    }

    /**
     * One full 16 by 16 square of green.
     */
    private void greenTile(int px, int pz, long soil) {
        greenArea(px, pz, 16, 16, soil);
    }

// Per-area decoration placers: greens, allotments, yards and squares.

    // Grass area with an optional curved footpath, flower patch, shrubs and path-side benches.
    void greenArea(int x0, int z0, int width, int depth, long seed) {
        // Areas under 3 on either side are skipped. Choices come from one hash of the world corner
        // and seed plus per-cell hashes, in this order: footpath, flower patch, shrubs, cell
        // scatter, then benches beside the path.
        if (width >= 3 && depth >= 3) {
            laid.add("green");
            long areaHash = hash(originX + x0, originZ + z0, seed);
            // footpath cells, indexed dx * depth + dz
            boolean[] path = new boolean[width * depth];
            // Only areas of at least 10 by 10 can get a footpath, and then two times in three.
            if (width >= 10 && depth >= 10 && pick(areaHash, 3) != 0) {
                // possible path ends on the west, east, north and south edges
                int[][] ends = {{0, depth / 4 + pick(areaHash >>> 4, depth / 2)},
                        {width - 1, depth / 4 + pick(areaHash >>> 8, depth / 2)},
                        {width / 4 + pick(areaHash >>> 12, width / 2), 0},
                        {width / 4 + pick(areaHash >>> 16, width / 2), depth - 1}};
                // End points 0 to 3 lie on the west, east, north and south edges, each in the
                // middle half of its edge; to is from plus 1 to 3, modulo 4, so the path never
                // starts and ends on the same edge.
                int from = pick(areaHash >>> 20, 4);
                int to = (from + 1 + pick(areaHash >>> 24, 3)) % 4;
                // The control point is drawn from the middle half of the area too; for width 16
                // its x is 4 to 11.
                double ctrlX = width / 4 + pick(areaHash >>> 28, width / 2);
                double ctrlZ = depth / 4 + pick(areaHash >>> 32, depth / 2);
                // quadratic Bezier between the two ends, two cells wide
                for (int step = 0; step <= 64; step++) {
                    // 65 samples along the curve; each marks its floor cell and the cell east of
                    // it, so the path is two cells wide along x.
                    double t = step / 64.0;
                    double px = (1.0 - t) * (1.0 - t) * ends[from][0] + 2.0 * t * (1.0 - t) * ctrlX
                            + t * t * ends[to][0];
                    double pz = (1.0 - t) * (1.0 - t) * ends[from][1] + 2.0 * t * (1.0 - t) * ctrlZ
                            + t * t * ends[to][1];
                    for (int off = 0; off <= 1; off++) {
                        int cx = (int) Math.floor(px) + off;
                        int cz = (int) Math.floor(pz);
                        if (cx >= 0 && cz >= 0 && cx < width && cz < depth) {
                            path[cx * depth + cz] = true;
                        }
                    }
                }
            }
            String[] flowers = {"poppy", "dandelion", "cornflower", "azure_bluet", "oxeye_daisy", "allium", "red_tulip",
                    "white_tulip", "lily_of_the_valley", "blue_orchid"};
            String flower = flowers[pick(areaHash >>> 36, flowers.length)];
            // The patch is the 3 by 3 around this cell, whose centre stays one in from every side.
            int flowerX = 1 + pick(areaHash >>> 40, width - 2);
            int flowerZ = 1 + pick(areaHash >>> 44, depth - 2);
            // One to three shrubs per 256 cells and at least one: 16 by 16 gives 1 to 3, while 5
            // by 5 gives 25 * 3 / 256 = 0, raised to 1.
            int shrubCount = Math.max(1, width * depth * (1 + pick(areaHash >>> 48, 3)) / 256);
            int[][] shrubs = new int[shrubCount][];
            for (int n = 0; n < shrubCount; n++) {
                shrubs[n] = new int[]{1 + pick(hash(areaHash, n, 1L), width - 2),
                        1 + pick(hash(areaHash, n, 2L), depth - 2)};
            }
            // An area whose centre cell lies on the path always gets one or two benches; otherwise
            // it gets none half the time.
            int benches = !path[width / 2 * depth + depth / 2] && pick(areaHash >>> 52, 2) != 0
                    ? 0 : 1 + pick(areaHash >>> 54, 2);
            for (int dx = 0; dx < width; dx++) {
                for (int dz = 0; dz < depth; dz++) {
                    int x = x0 + dx;
                    int z = z0 + dz;
                    // Plaza cells inside the area are left alone.
                    if (inside(x, z) && !raster.plaza[x + z * w]) {
                        long cellHash = hash(x, z, seed);
                        // Path cells are paved with class 7, one in five as coarse dirt.
                        if (path[dx * depth + dz]) {
                            groundAt(x, z, pick(cellHash, 5) == 0 ? mc("coarse_dirt") : mc("dirt_path"), (byte) 7);
                        } else {
                            boolean shrub = false;
                            for (int[] s : shrubs) {
                                // A cell counts as shrub when it is within one step of any shrub
                                // centre, three times in four.
                                shrub |= Math.abs(s[0] - dx) + Math.abs(s[1] - dz) <= 1 && pick(cellHash, 4) != 0;
                            }
                            // Precedence per cell: shrub, flower patch, one in nine grass or fern,
                            // then one in ninety-seven of the rest cobblestone. column still needs
                            // an open cell away from the edge.
                            if (shrub) {
                                column(x, z,
                                        mc(pick(cellHash, 3) == 0 ? "flowering_azalea"
                                        : pick(cellHash, 2) == 0 ? "azalea" : "sweet_berry_bush"));
                            } else if (Math.abs(flowerX - dx) <= 1 && Math.abs(flowerZ - dz) <= 1
                                    && pick(cellHash, 3) != 0) {
                                column(x, z, mc(flower));
                            } else if (pick(cellHash, 9) == 0) {
                                column(x, z, mc(pick(cellHash >>> 8, 3) == 0 ? "fern" : "short_grass"));
                            } else if (pick(cellHash, 97) == 0) {
                                column(x, z, mc(pick(cellHash >>> 8, 2) == 0 ? "mossy_cobblestone" : "cobblestone"));
                            }
                        }
                    }
                }
            }
            // benches beside the footpath, facing it
            int placed = 0;
            // At most 256 tries. dx and dz stay one in from the sides, so the neighbour reads
            // below never leave the path array.
            for (int attempt = 0; attempt < 256 && placed < benches; attempt++) {
                int dx = 1 + pick(hash(areaHash, attempt, 3L), width - 2);
                int dz = 1 + pick(hash(areaHash, attempt, 4L), depth - 2);
                if (!path[dx * depth + dz]) {
                    // The bench faces the first path neighbour found, testing east, west, south
                    // and north in turn; cells with none are passed over.
                    String facing = path[(dx + 1) * depth + dz] ? "east"
                            : path[(dx - 1) * depth + dz] ? "west"
                            : path[dx * depth + dz + 1] ? "south" : path[dx * depth + dz - 1] ? "north" : null;
                    if (facing != null) {
                        int x = x0 + dx;
                        int z = z0 + dz;
                        if (open(x, z)) {
                            BlockState state = prop("parkbenches", facing);
                            // With the bench prop, claim must first reserve its footprint, and a
                            // failed claim skips the spot; without the prop, spruce stairs with
                            // the opposite facing stand in.
                            if (state == null || claim(x, z, "doomsday_decoration:parkbenches", facing)) {
                                if (state == null) {
                                    state = mc("spruce_stairs", "facing", opposite(facing));
                                }
                                column(x, z, state);
                                // Half the time the first bench gets a lamp two cells to one side
                                // and a trash can two cells to the other, across its facing: along
                                // x for north or south benches, along z for east or west ones.
                                if (++placed == 1 && pick(areaHash >>> 56, 2) == 0) {
                                    // lamp on one side of the first bench, trash can on the other
                                    int[] offset = !facing.equals("east") && !facing.equals("west") ? new int[]{2, 0}
                                            : new int[]{0, 2};
                                    BlockState[] lamp = lampColumn("parkstreetlights", facing);
                                    if (lamp != null && open(x + offset[0], z + offset[1])) {
                                        column(x + offset[0], z + offset[1], lamp);
                                    }
                                    BlockState trash = prop("trashcan", facing);
                                    if (trash != null && open(x - offset[0], z - offset[1])) {
                                        column(x - offset[0], z - offset[1], trash);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Fenced garden with a gate, crop rows and a few farm objects; small areas become greens.
    void allotmentArea(int x0, int z0, int width, int depth, long seed) {
        // Under 8 by 8 the area becomes a green instead. From the outside in: a trodden border, a
        // fence one cell in with a two-cell gate, beds from three cells in, and two to four
        // objects on the ring two cells in.
        if (width >= 8 && depth >= 8) {
            laid.add("garden");
            long areaHash = hash(originX + x0, originZ + z0, seed);
            // trodden border
            for (int dx = 0; dx < width; dx++) {
                for (int dz = 0; dz < depth; dz++) {
                    // With false, only non-plaza open cells get the border.
                    if ((dx == 0 || dz == 0 || dx == width - 1 || dz == depth - 1) && onArea(x0 + dx, z0 + dz, false)) {
                        groundAt(x0 + dx, z0 + dz,
                                pick(hash(x0 + dx, z0 + dz, seed + 1L), 4) == 0 ? mc("coarse_dirt") : mc("dirt_path"),
                                (byte) 7);
                    }
                }
            }
            String[] fences = {"spruce_fence", "oak_fence", "dark_oak_fence", "birch_fence"};
            String fence = fences[pick(areaHash, fences.length)];
            int gateSide = pick(areaHash >>> 4, 4);
            // gateAt counts along the gate side from 2: for a 16-wide north side it is 2 plus 0 to
            // 10, so the gap covers two of cells 2 to 13 and never reaches a fence corner.
            int gateAt = 2 + pick(areaHash >>> 6, Math.max(1, (gateSide % 2 == 0 ? width : depth) - 5));
            HashSet<Integer> fenceCells = new HashSet<>();
            for (int dx = 1; dx <= width - 2; dx++) {
                for (int dz = 1; dz <= depth - 2; dz++) {
                    if (dx == 1 || dz == 1 || dx == width - 2 || dz == depth - 2) {
                        // 0 north, 1 east, 2 south, 3 west
                        int side = dz == 1 ? 0 : dx == width - 2 ? 1 : dz == depth - 2 ? 2 : 3;
                        // Corner cells belong to the north or south side first, then east, then
                        // west; along is x on north and south, z on east and west.
                        int along = side % 2 == 0 ? dx : dz;
                        // The two gate cells get coarse dirt instead of fence.
                        if (side == gateSide && (along == gateAt || along == gateAt + 1)) {
                            groundAt(x0 + dx, z0 + dz, mc("coarse_dirt"), (byte) 7);
                        } else if (onArea(x0 + dx, z0 + dz, false) && !nearEdge(x0 + dx, z0 + dz)) {
                            fenceCells.add(x0 + dx + (z0 + dz) * w);
                        }
                    }
                }
            }
            // Fences are placed once the whole ring is known; set order does not matter because
            // each cell is distinct.
            Iterator<Integer> iterator = fenceCells.iterator();
            while (iterator.hasNext()) {
                int cell = iterator.next();
                column(cell % w, cell / w, mc(fence));
            }
            // A coin decides whether bed rows run along z or along x.
            boolean rowsAlongZ = pick(areaHash >>> 10, 2) == 0;
            String[] crops = {"wheat", "carrots", "potatoes", "beetroots"};
            int span = rowsAlongZ ? depth : width;
            for (int dx = 3; dx <= width - 4; dx++) {
                for (int dz = 3; dz <= depth - 4; dz++) {
                    // row counts from the first bed line: rows 0 and 1 form a bed, row 2 is a
                    // walkway, and so on. Both rows of a bed share bedHash, so they share a crop
                    // or lie fallow together.
                    int row = (rowsAlongZ ? dz : dx) - 3;
                    int x = x0 + dx;
                    int z = z0 + dz;
                    if (onArea(x, z, false)) {
                        long cellHash = hash(x, z, seed);
                        // beds two rows wide, every third row is a walkway
                        if (row % 3 != 2 && row + 3 <= span - 4) {
                            long bedHash = hash(areaHash, row / 3, 51L);
                            // One bed in four lies fallow on coarse dirt, with berry bushes, dead
                            // bushes, grass or fern on two cells in three.
                            if (pick(bedHash, 4) == 0) {
                                // fallow bed
                                groundAt(x, z, mc("coarse_dirt"), (byte) 11);
                                int weed = pick(cellHash, 6);
                                if (weed < 2) {
                                    column(x, z, mc(weed == 0 ? "sweet_berry_bush" : "dead_bush"));
                                } else if (weed < 4) {
                                    column(x, z, mc(weed == 2 ? "short_grass" : "fern"));
                                }
                            } else {
                                String crop = crops[pick(bedHash >>> 8, crops.length)];
                                // Crop age is the maximum minus 0 to 3: beetroots end at 0 to 3,
                                // the others at 4 to 7.
                                int maxAge = crop.equals("beetroots") ? 3 : 7;
                                // Farmland moisture 0 to 7 per cell; eight cells in nine also get
                                // a crop.
                                groundAt(x, z, mc("farmland", "moisture", Integer.toString(pick(cellHash, 8))),
                                        (byte) 11);
                                if (pick(cellHash >>> 4, 9) != 0) {
                                    column(x, z,
                                            mc(crop, "age", Integer.toString(Math.max(0, maxAge - pick(cellHash >>> 8, 4)))));
                                }
                            }
                        } else {
                            groundAt(x, z, pick(cellHash, 4) == 0 ? mc("coarse_dirt") : mc("dirt_path"), (byte) 7);
                        }
                    }
                }
            }
            String[] objects = {"composter", "barrel", "hay_block", "scarecrow", "pumpkin", "water_cauldron", "melon",
                    "woodencrate"};
            // Two to four objects, in at most 40 tries.
            int wanted = 2 + pick(areaHash >>> 14, 3);
            int placed = 0;
            for (int attempt = 0; placed < wanted && attempt < 40; attempt++) {
                long objHash = hash(areaHash, attempt, 53L);
                // along the north/south inner edge, or along the west/east one
                boolean northSouth = pick(objHash, 2) == 0;
                // Positions lie on the ring two cells in: x from 2 to width - 3 on the north or
                // south line, or z from 2 to depth - 3 on the west or east line.
                int dx = northSouth ? 2 + pick(objHash >>> 4, width - 4) : pick(objHash >>> 4, 2) == 0 ? 2 : width - 3;
                int dz = northSouth ? pick(objHash >>> 8, 2) == 0 ? 2 : depth - 3 : 2 + pick(objHash >>> 8, depth - 4);
                int x = x0 + dx;
                int z = z0 + dz;
                if (onArea(x, z, false)) {
                    String kind = objects[pick(objHash >>> 12, objects.length)];
                    BlockState[] states;
                    switch (kind) {
                        case "composter":
                            states = new BlockState[]{mc("composter", "level",
                                    Integer.toString(1 + pick(objHash >>> 16, 7)))};
                            break;
                        case "barrel":
                            states = new BlockState[]{mc("barrel", "facing", "up")};
                            break;
                        case "hay_block":
                            states = new BlockState[]{mc("hay_block", "axis", "y")};
                            break;
                        case "scarecrow":
                            states = new BlockState[]{mc("oak_fence"), mc("hay_block", "axis", "y"),
                                    mc("carved_pumpkin", "facing", FACINGS[pick(objHash >>> 16, 4)])};
                            break;
                        case "water_cauldron":
                            states = new BlockState[]{mc("water_cauldron", "level",
                                    Integer.toString(1 + pick(objHash >>> 16, 3)))};
                            break;
                        case "woodencrate":
                            states = new BlockState[]{prop("woodencrate", FACINGS[pick(objHash >>> 16, 4)])};
                            break;
                        default:
                            states = new BlockState[]{mc(kind)};
                            break;
                    }
                    // A failed lookup leaves only nulls and does not count, so another try is
                    // made.
                    if (anyBlock(states)) {
                        column(x, z, states);
                        placed++;
                    }
                }
            }
        } else {
            greenArea(x0, z0, width, depth, seed);
        }
    }

    private void yardTile(int x0, int z0, long seed, boolean site) {
        yardArea(x0, z0, 16, 16, seed, site);
    }

    // Gravel (or, on building sites, sand) heaps with scattered materials or yard clutter.
    void yardArea(int x0, int z0, int width, int depth, long seed, boolean site) {
        // Nothing is laid below 3 on either side. Piles are stepped pyramids: a cell's height is a
        // pile's height minus its Chebyshev distance plus one, taking the highest over all piles.
        if (width >= 3 && depth >= 3) {
            laid.add(site ? "site" : "yard");
            long areaHash = hash(originX + x0, originZ + z0, seed);
            // One to three piles per 256 cells, at least one, each 1 or 2 high.
            int pileCount = Math.max(1, width * depth * (1 + pick(areaHash, 3)) / 256);
            // each pile: x, z, height
            int[][] piles = new int[pileCount][];
            for (int n = 0; n < pileCount; n++) {
                piles[n] = new int[]{1 + pick(hash(areaHash, n, 21L), width - 2), 1 + pick(hash(areaHash, n, 22L), depth - 2),
                        1 + pick(hash(areaHash, n, 23L), 2)};
            }
            String fill = site ? pick(areaHash >>> 8, 2) == 0 ? "sand" : "gravel" : "gravel";
            for (int dx = 0; dx < width; dx++) {
                for (int dz = 0; dz < depth; dz++) {
                    int x = x0 + dx;
                    int z = z0 + dz;
                    if (inside(x, z) && !raster.plaza[x + z * w]) {
                        long cellHash = hash(x, z, seed);
                        // A pile of height 2 at (5, 5) gives 3 at its centre, 2 on its eight
                        // neighbours and 1 on the next ring, so the inner rings get two blocks and
                        // the outer ring one block two times in three.
                        int height = 0;
                        for (int[] pile : piles) {
                            height = Math.max(height,
                                    pile[2] - Math.max(Math.abs(pile[0] - dx), Math.abs(pile[1] - dz)) + 1);
                        }
                        if (height >= 2) {
                            column(x, z, mc(fill), mc(fill));
                        } else if (height == 1 && pick(cellHash, 3) != 0) {
                            column(x, z, mc(fill));
                        } else if (pick(cellHash, 17) == 0) {
                            // Elsewhere one cell in seventeen gets clutter: building materials on
                            // sites, decoration props in yards.
                            String[] clutter = site
                                    ? new String[]{"bricks", "oak_planks", "spruce_fence", "scaffolding", "barrel"}
                                    : new String[]{"barrel", "oildrum", "woodencrate", "doomsday_decoration:acrate",
                                    "zcraft_decorations:sfz_luntai_2", "zcraft_decorations:cardbox_1"};
                            String kind = clutter[pick(cellHash >>> 8, clutter.length)];
                            // Namespaced ids face north, barrels stand upright, oildrum and
                            // woodencrate go through prop so their facing turn applies, and other
                            // names are plain vanilla defaults.
                            BlockState state = !kind.equals("oildrum") && !kind.equals("woodencrate")
                                    ? kind.indexOf(':') > 0 ? b(kind, "facing", "north")
                                    : kind.equals("barrel") ? mc("barrel", "facing", "up")
                                    : kind.equals("spruce_fence") ? mc("spruce_fence") : mc(kind) : prop(kind, "north");
                            if (state != null) {
                                // Fences stand three high; barrels, oil drums, bricks and planks
                                // are doubled one time in three.
                                boolean stackable = kind.equals("barrel") || kind.equals("oildrum")
                                        || kind.equals("bricks") || kind.equals("oak_planks");
                                if (kind.equals("spruce_fence")) {
                                    column(x, z, state, state, state);
                                } else if (stackable && pick(cellHash >>> 12, 3) == 0) {
                                    column(x, z, state, state);
                                } else {
                                    column(x, z, state);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Anything other than east, west or south, north included, maps to south.
     */
    static String opposite(String facing) {
        String result;
        switch (facing) {
            case "east":
                result = "west";
                break;
            case "west":
                result = "east";
                break;
            case "south":
                result = "north";
                break;
            default:
                result = "south";
                break;
        }
        return result;
    }

    // Chooses the square layout; at most one building site per market when the flag is set.
    private void squareTile(int x0, int z0, long seed, boolean exposed) {
        // roll is 0 to 7: 0 and 1 give layout 1, 2 and 3 a building site when the site blocks
        // exist and the exposed limit allows, and everything else layout 0.
        int roll = pick(hash(originX + x0, originZ + z0, seed), 8);
        boolean site = roll >= 2 && roll < 4 && siteObjects() && (!exposed || !marketSite);
        if (site && exposed) {
            marketSite = true;
        }
        squareTile(x0, z0, seed, exposed, roll < 2 ? 1 : site ? 3 : 0);
    }

    // Layouts: 0 central bed with benches, 1 three small beds, 3 building site, otherwise lamps and a notice.
    void squareTile(int x0, int z0, long seed, boolean exposed, int layout) {
        // swap mirrors the tile across its diagonal by exchanging the two local coordinates, and
        // the facing pairs swap with it so props keep facing the same parts of the layout.
        laid.add("square");
        long tileHash = hash(originX + x0, originZ + z0, seed);
        // With swap true, local (7, 4) lands at (x0 + 4, z0 + 7).
        boolean swap = pick(tileHash >>> 4, 2) == 0;
        // tile-local coordinates, optionally mirrored across the diagonal
        IntBinaryOperator toX = (a, b) -> x0 + (swap ? b : a);
        IntBinaryOperator toZ = (a, b) -> z0 + (swap ? a : b);
        String[] facings = swap ? new String[]{"east", "west"} : new String[]{"south", "north"};
        String[] crossFacings = swap ? new String[]{"south", "north"} : new String[]{"east", "west"};
        if (layout == 0) {
            // Layout 0: a 4 by 4 rimmed bed at 6 to 9, benches at (7, 4) and (8, 11), and one time
            // in six two more from the other axis, plus a trash can and lamps in two opposite
            // corners.
            bed(toX, toZ, 6, 6, 4, 4, tileHash, exposed);
            boolean fourBenches = pick(tileHash >>> 8, 6) == 0;
            bench(toX.applyAsInt(7, 4), toZ.applyAsInt(7, 4), facings[0], exposed);
            bench(toX.applyAsInt(8, 11), toZ.applyAsInt(8, 11), facings[1], exposed);
            if (fourBenches) {
                bench(toX.applyAsInt(4, 8), toZ.applyAsInt(4, 8), crossFacings[0], exposed);
                bench(toX.applyAsInt(11, 7), toZ.applyAsInt(11, 7), crossFacings[1], exposed);
            }
            propAt(toX.applyAsInt(8, 4), toZ.applyAsInt(8, 4), "trashcan", facings[0], exposed);
            lampAt(toX.applyAsInt(2, 2), toZ.applyAsInt(2, 2), facings[0], exposed);
            lampAt(toX.applyAsInt(13, 13), toZ.applyAsInt(13, 13), facings[1], exposed);
        } else if (layout == 1) {
            // Layout 1: three 2 by 2 beds on row 7, too small for a rim and planted throughout.
            for (int bedX : new int[]{2, 7, 12}) {
                bed(toX, toZ, bedX, 7, 2, 2, hash(tileHash, bedX, 61L), exposed);
            }
            bench(toX.applyAsInt(5, 5), toZ.applyAsInt(5, 5), facings[0], exposed);
            bench(toX.applyAsInt(10, 10), toZ.applyAsInt(10, 10), facings[1], exposed);
            propAt(toX.applyAsInt(6, 5), toZ.applyAsInt(6, 5), "trashcan", facings[0], exposed);
            lampAt(toX.applyAsInt(0, 7), toZ.applyAsInt(0, 7), crossFacings[0], exposed);
            lampAt(toX.applyAsInt(15, 8), toZ.applyAsInt(15, 8), crossFacings[1], exposed);
        } else if (layout == 3) {
            // Layout 3: a 12 by 12 site from x0 + 2 to x0 + 13 with a random front, and lamps in
            // two opposite tile corners.
            buildingSite(x0 + 2, z0 + 2, x0 + 13, z0 + 13,
                    (new String[]{"north", "east", "south", "west"})[pick(tileHash >>> 12, 4)], exposed, tileHash);
            lampAt(toX.applyAsInt(0, 0), toZ.applyAsInt(0, 0), facings[0], exposed);
            lampAt(toX.applyAsInt(15, 15), toZ.applyAsInt(15, 15), facings[1], exposed);
        } else {
            // Any other layout number gets two lamps and a missing-person notice.
            lampAt(toX.applyAsInt(2, 2), toZ.applyAsInt(2, 2), facings[0], exposed);
            lampAt(toX.applyAsInt(13, 13), toZ.applyAsInt(13, 13), facings[1], exposed);
            propAt(toX.applyAsInt(13, 2), toZ.applyAsInt(13, 2), "missingpersonnotice", facings[0], exposed);
        }
    }

/*
 * Street furniture and decor: ground overrides and block columns keyed by cell index
 * ({@code x + z * w}). A prop is only placed on an open cell of the right zone,
 * otherwise it is skipped.
 */

    /** Lays one of three centrepiece kits, with its axes swapped per island; at most
     *  three centrepieces are laid. */
    private boolean centrepiece(int x, int z, long salt) {
        // At most three per town. The kind rotates from a seed-chosen start: starting at 2, the
        // three centrepieces are kinds 2, 0 and 1.
        if (centrepieces >= 3) return false;
        final int kind = Math.floorMod(pick(seed >>> 7, 3) + centrepieces, 3);
        centrepieces++;
        laid.add("centre:" + kind);
        final long hash = hash(originX + x, originZ + z, salt);
        // flip swaps the u and v axes, and the side pairs swap with them.
        final boolean flip = pick(hash >>> 4, 2) == 0; // the kit axis varies per island
        final java.util.function.IntBinaryOperator U = (u, v) -> x + (flip ? v : u);
        final java.util.function.IntBinaryOperator V = (u, v) -> z + (flip ? u : v);
        final String[] uSides = flip ? new String[] { "east", "west" } : new String[] { "south", "north" };
        final String[] vSides = flip ? new String[] { "south", "north" } : new String[] { "east", "west" };
        if (kind == 0) {
            // two rows of three market stalls with wool awnings
            final String[] wools = { "red", "blue", "green", "yellow", "orange", "light_blue", "lime", "purple" };
            final String[] focals = { "barrel", "hay_block", "composter", "pumpkin", "melon", "cauldron" };
            int wool = 0;
            for (int row = 0; row < 2; row++) {
                // Two rows of three stalls, each 3 cells along u and 2 along v, at v 4 to 5 and 10
                // to 11; cap is the row of each pair that faces the gap between them (v 5 and v
                // 10).
                final int base = row == 0 ? 4 : 10, cap = row == 0 ? base + 1 : base;
                for (int column : new int[] { 1, 6, 11 }) {
                    final long wh = hash(hash, wool++, 71);
                    // Each stall takes one wool colour from its own hash; along the stall the
                    // awning alternates that colour with white.
                    final BlockState curb = mc(wools[pick(wh, wools.length)] + "_wool"), cloth = mc("white_wool");
                    for (int du = column; du < column + 3; du++) {
                        for (int dv = base; dv < base + 2; dv++) {
                            final int px = U.applyAsInt(du, dv), pz = V.applyAsInt(du, dv);
                            if (!onArea(px, pz, false)) continue;
                            final BlockState layer = (du - column) % 2 == 0 ? curb : cloth;
                            // Stall ends are two-fence posts under the awning; the middle cell on
                            // the cap row holds a barrel counter, sometimes with a potted azalea,
                            // and the other middle cell holds one focal block.
                            if (du == column || du == column + 2) column(px, pz, mc("oak_fence"), mc("oak_fence"), layer);
                            else if (dv == cap) column(px, pz, mc("barrel", "facing", "up"),
                                    pick(wh >>> 8, 2) == 0 ? mc("potted_flowering_azalea_bush") : null, layer);
                            else {
                                final String focal = focals[pick(wh >>> 12, focals.length)];
                                column(px, pz, focal.equals("hay_block") ? mc(focal, "axis", "y") : mc(focal), null, layer);
                            }
                        }
                    }
                }
            }
            lampAt(U.applyAsInt(0, 7), V.applyAsInt(0, 7), vSides[0], false);
            lampAt(U.applyAsInt(15, 8), V.applyAsInt(15, 8), vSides[1], false);
            propAt(U.applyAsInt(15, 7), V.applyAsInt(15, 7), "trashcan", vSides[1], false);
        } else if (kind == 1) {
            // square pavilion: slab roof on corner posts, lantern post in the middle
            final String wood = pick(hash >>> 8, 2) == 0 ? "spruce" : "dark_oak";
            // Pavilion on u and v 4 to 10: three-high fence posts at the four corners, a centre
            // post with a hanging lantern, and a slab roof at height 3 over all 49 cells.
            final BlockState roof = mc(wood + "_slab", "type", "bottom"), fence = mc(wood + "_fence");
            for (int du = 4; du <= 10; du++) for (int dv = 4; dv <= 10; dv++) {
                final int px = U.applyAsInt(du, dv), pz = V.applyAsInt(du, dv);
                if (!onArea(px, pz, false)) continue;
                final boolean edge = du == 4 || du == 10, end = dv == 4 || dv == 10;
                if (edge && end) column(px, pz, fence, fence, fence, roof);
                else if (du == 7 && dv == 7) column(px, pz, mc("oak_fence"), mc("oak_pressure_plate"),
                        mc("lantern", "hanging", "true"), roof);
                else column(px, pz, null, null, null, roof);
            }
            // two parkbenches under the roof, on either side of the middle post
            for (int[] seat : new int[][] { { 7, 5 }, { 7, 9 } }) {
                final int px = U.applyAsInt(seat[0], seat[1]), pz = V.applyAsInt(seat[0], seat[1]);
                // These cells already hold pavilion stacks, so column would refuse; the bench is
                // written into slot 0 of a copy, and only when that slot is empty.
                final var keep = columns.get(px + pz * w);
                // The bench north of the centre post and the one south of it face opposite ways,
                // toward the post when flip is off.
                final BlockState bench = prop("parkbenches", seat[1] < 7 ? uSides[0] : uSides[1]);
                if (keep != null && bench != null && keep.get(0) == null) {
                    final var copy = new java.util.ArrayList<>(keep);
                    copy.set(0, bench);
                    columns.put(px + pz * w, copy);
                }
            }
            // two small beds in opposite corners
            bed(U, V, 1, 1, 2, 2, hash(hash, 1, 61), false);
            bed(U, V, 13, 13, 2, 2, hash(hash, 2, 61), false);
            lampAt(U.applyAsInt(1, 14), V.applyAsInt(1, 14), uSides[0], false);
            lampAt(U.applyAsInt(14, 1), V.applyAsInt(14, 1), uSides[1], false);
        } else {
            // terracotta kiosk on a slab floor
            final BlockState drum = mc(pick(hash >>> 8, 2) == 0 ? "white_terracotta" : "light_gray_terracotta");
            // Kiosk on u 5 to 10 and v 5 to 9: a slab floor at height 3 everywhere, a 4 by 3 stage
            // ringed by terracotta drums three high, a counter on the v = 6 side, a two-high
            // opening at (7, 8), and a barrel inside.
            final BlockState floor = mc("dark_oak_slab", "type", "bottom");
            for (int du = 5; du <= 10; du++) for (int dv = 5; dv <= 9; dv++) {
                final int px = U.applyAsInt(du, dv), pz = V.applyAsInt(du, dv);
                if (!onArea(px, pz, false)) continue;
                final boolean stage = du >= 6 && du <= 9 && dv >= 6 && dv <= 8;
                final boolean front = stage && (du == 6 || du == 9 || dv == 6 || dv == 8);
                if (!stage) column(px, pz, null, null, null, floor);
                else if (front && dv == 6 && (du == 7 || du == 8)) column(px, pz, drum,
                        mc("smooth_stone_slab", "type", "bottom"), null, floor);
                else if (front && dv == 8 && du == 7) column(px, pz, null, null, drum, floor);
                else if (front) column(px, pz, drum, drum, drum, floor);
                else column(px, pz, mc("barrel", "facing", "up"), null, null, floor);
            }
            // Benches, a trash can, a notice and lamps sit outside the kiosk footprint.
            bench(U.applyAsInt(4, 3), V.applyAsInt(4, 3), uSides[0], false);
            bench(U.applyAsInt(11, 3), V.applyAsInt(11, 3), uSides[0], false);
            propAt(U.applyAsInt(5, 3), V.applyAsInt(5, 3), "trashcan", uSides[0], false);
            propAt(U.applyAsInt(11, 10), V.applyAsInt(11, 10), "missingpersonnotice", uSides[1], false);
            lampAt(U.applyAsInt(2, 2), V.applyAsInt(2, 2), uSides[0], false);
            lampAt(U.applyAsInt(13, 13), V.applyAsInt(13, 13), uSides[1], false);
        }
        return true;
    }

    /** A planting bed: grass with azaleas, rimmed with brick slabs when larger than 2x2. */
    void bed(java.util.function.IntBinaryOperator U, java.util.function.IntBinaryOperator V,
             int u0, int v0, int uw, int vh, long salt, boolean plaza) {
        // One roll picks mossy or plain slabs for the whole rim.
        final String curb = pick(salt, 3) == 0 ? "mossy_stone_brick_slab" : "stone_brick_slab";
        for (int du = u0; du < u0 + uw; du++) for (int dv = v0; dv < v0 + vh; dv++) {
            final int px = U.applyAsInt(du, dv), pz = V.applyAsInt(du, dv);
            if (!onArea(px, pz, plaza)) continue;
            // Only beds larger than 2 on both sides get a rim, so a 2 by 2 bed is planted
            // throughout.
            final boolean rim = uw > 2 && vh > 2
                    && (du == u0 || dv == v0 || du == u0 + uw - 1 || dv == v0 + vh - 1);
            if (rim) column(px, pz, mc(curb, "type", "bottom"));
            else {
                // Planted cells get grass ground and an azalea, flowering one time in three.
                paveGround(px, pz, mc("grass_block"));
                final long h = hash(px, pz, 62);
                column(px, pz, mc(pick(h, 3) == 0 ? "flowering_azalea" : "azalea"));
            }
        }
    }

    /** Whether the construction-site blocks are available. */
    static boolean siteObjects() {
        // Probes one construction fence state; when it does not resolve, no site is laid.
        return site("construction_fence", "axis", "x", "part", "lower", "cover", "none") != null;
    }

    private static BlockState site(String path, String... properties) {
        return b("b7_cities:" + path, properties);
    }

    /** A construction site: perimeter fence with a gate gap, warning lights and a
     *  keep-out sign, sand piles, a mixer, a loaded wheelbarrow, material pallets,
     *  concrete pipe sections, a portable toilet, a generator, a floodlight and a
     *  hard hat. Nothing is laid when the site blocks are missing or the area is too small. */
    void buildingSite(int minX, int minZ, int maxX, int maxZ, String front, boolean cutouts, long salt) {
        // Local u runs along the front and v inward, with v = 0 on the front side whatever the
        // front is: north maps (u, v) to (minX + u, minZ + v), east to (maxX - v, minZ + u). Sites
        // shorter than 8 along the front or 7 deep are skipped. Then come floor, fence, lights,
        // sign, sand pile, mixer and barrow, pallets, pipes, toilet, generator, floodlight and
        // hard hat.
        if (!siteObjects()) {
            return; // site blocks missing
        }
        // runU is measured along the front: the x extent for a north or south front, otherwise the
        // z extent.
        final int runU = front.equals("north") || front.equals("south") ? maxX - minX + 1 : maxZ - minZ + 1;
        final int runV = front.equals("north") || front.equals("south") ? maxZ - minZ + 1 : maxX - minX + 1;
        if (runU < 8 || runV < 7) return; // too small for a site
        final java.util.function.IntBinaryOperator U = switch (front) {
            case "north" -> (u, v) -> minX + u;
            case "south" -> (u, v) -> maxX - u;
            case "west" -> (u, v) -> minX + v;
            default -> (u, v) -> maxX - v;
        };
        final java.util.function.IntBinaryOperator V = switch (front) {
            case "north" -> (u, v) -> minZ + v;
            case "south" -> (u, v) -> maxZ - v;
            case "west" -> (u, v) -> maxZ - u;
            default -> (u, v) -> minZ + u;
        };
        final String facingUP = opposite(front);
        final String alongU = front.equals("north") || front.equals("south") ? "x" : "z";
        final String alongV = alongU.equals("x") ? "z" : "x";
        // 1: the yard floor: mixed coarse dirt, gravel and dirt
        for (int u = 0; u < runU; u++) for (int v = 0; v < runV; v++) {
            // Floor mix of two in five coarse dirt, two gravel and one dirt, laid through
            // paveGround so lots and streets keep their own surface.
            final long m = Math.floorMod(hash(salt, u, v), 5);
            paveGround(U.applyAsInt(u, v), V.applyAsInt(u, v), mc(
                    m < 2 ? "coarse_dirt" : m < 4 ? "gravel" : "dirt"));
        }
        // 2: perimeter fence with one gate gap in the front side
        final int gateU = runU / 2 - 1;
        // gateU is runU / 2 - 1, so for runU 12 the gap is at u 5 and 6 on the front row.
        for (int u = 0; u < runU; u++) for (int side = 0; side < 2; side++) {
            final int v = side == 0 ? 0 : runV - 1;
            if (side == 0 && (u == gateU || u == gateU + 1)) continue;
            // The front row gets a green cover one time in seven, the back row one in five; the
            // sides never do.
            final long roll = Math.floorMod(hash(salt, u, 7 + side), side == 0 ? 7 : 5);
            fence(U.applyAsInt(u, v), V.applyAsInt(u, v), alongU,
                    roll == 0 ? "green" : "none", cutouts); // an occasional green cover
        }
        // Side fences cover v 1 to runV - 2, so the corners are not placed twice.
        for (int v = 1; v < runV - 1; v++) for (int side = 0; side < 2; side++) {
            final int u = side == 0 ? 0 : runU - 1;
            fence(U.applyAsInt(u, v), V.applyAsInt(u, v), alongV, "none", cutouts);
        }
        // 3: warning lights on the four corners and beside the gate
        final BlockState sentry = site("warning_light", "facing", front);
        // Lights go on the four corners and on the fence cells either side of the gate gap.
        for (final int[] sl : new int[][] { { 0, 0 }, { runU - 1, 0 }, { 0, runV - 1 },
                { runU - 1, runV - 1 }, { gateU - 1, 0 }, { gateU + 2, 0 } }) {
            final int key = U.applyAsInt(sl[0], sl[1]) + V.applyAsInt(sl[0], sl[1]) * w;
            final List<BlockState> keep = columns.get(key);
            // A light is added only to a stack exactly two high, the lower and upper fence halves,
            // so a missing fence leaves no light.
            if (sentry != null && keep != null && keep.size() == 2)
                columns.put(key, Arrays.asList(keep.get(0), keep.get(1), sentry));
        }
        final BlockState keepOut = site("keep_out_sign", "facing", front);
        // The sign stands just outside the front at v = -1, one cell past the gate light at gateU
        // + 2, raised one block.
        if (keepOut != null && onArea(U.applyAsInt(gateU + 3, -1), V.applyAsInt(gateU + 3, -1), cutouts))
            column(U.applyAsInt(gateU + 3, -1), V.applyAsInt(gateU + 3, -1), null, keepOut);
        // 4: a sand pile around the pile anchor, next to the mixer
        final int yx = 2, yz = runV - 3; // pile anchor
        // Scans a 4 by 4 patch around the anchor (2, runV - 3): layers fall from 8 at the anchor
        // to 5 beside it, 3 on the diagonals, 2 elsewhere at distance 2, and 1 further out.
        for (int u = yx - 1; u <= yx + 2; u++) for (int v = yz - 2; v <= yz + 1; v++) {
            final int ring = Math.abs(u - yx) + Math.abs(v - yz);
            final int layers = ring == 0 ? 8 : ring == 1 ? 5 : Math.abs(u - yx) == 1 && Math.abs(v - yz) == 1 ? 3 : ring == 2 ? 2 : 1;
            // leave room for the mixer and the wheelbarrow
            if ((u == yx + 2 && v == yz) || (u == yx + 2 && v == yz - 2)) continue;
            // Cells (yx + 2, yz) and (yx + 2, yz - 2) were skipped for the mixer and the
            // wheelbarrow placed below.
            final BlockState pile = site("loose_pile", "material", "sand", "layers", String.valueOf(layers));
            // the centre of the pile gets a second block on top
            if (u == yx && v == yz) column(U.applyAsInt(u, v), V.applyAsInt(u, v),
                    pile, site("loose_pile", "material", "sand", "layers", "2"));
            else column(U.applyAsInt(u, v), V.applyAsInt(u, v), pile);
        }
        column(U.applyAsInt(yx + 2, yz), V.applyAsInt(yx + 2, yz),
                site("cement_mixer", "facing", facingUP));
        column(U.applyAsInt(yx + 2, yz - 2), V.applyAsInt(yx + 2, yz - 2),
                site("wheelbarrow", "facing", front, "fill", "sand"));
        // 5: pallets along the back fence, varied loads, random gaps
        final String[] loads = { "bricks", "cement", "blocks", "pipes", "wrapped" };
        // Up to four pallets on the row in front of the back fence, from u = runU - 2 down to runU
        // - 5 but never at yx + 2 or lower; each spot stays empty one time in five. With runU 12
        // that is u 10 to 7.
        for (int u = runU - 2; u >= Math.max(yx + 3, runU - 5); u--) {
            if (Math.floorMod(hash(salt, u, 31), 5) == 0) continue;
            column(U.applyAsInt(u, runV - 2), V.applyAsInt(u, runV - 2),
                    site("material_pallet", "facing", front, "load", loads[Math.floorMod(hash(salt, u, 32), 5)]));
        }
        // 6: three concrete pipe sections, each two cells wide and two blocks high
        final int pipeU = runU - 5, pipeV = Math.max(2, runV / 2 - 1);
        // Three pipe sections at u = runU - 5 to runU - 3, each spanning v = pipeV and pipeV + 1;
        // none are laid unless pipeV + 1 is below runV - 2 and pipeU is beyond yx + 1.
        if (pipeV + 1 < runV - 2 && pipeU > yx + 1) for (int side = 0; side < 3; side++) {
            final int u = pipeU + side;
            final int x0 = U.applyAsInt(u, pipeV), z0 = V.applyAsInt(u, pipeV);
            final int x1 = U.applyAsInt(u, pipeV + 1), z1 = V.applyAsInt(u, pipeV + 1);
            // Decides which of the two world cells gets quarters 2 and 0: the lower z for runs
            // along x, the higher x for runs along z, so the quarters line up however the site is
            // turned.
            final boolean lowFirst = alongU.equals("x") ? z0 < z1 : x0 > x1;
            column(lowFirst ? x0 : x1, lowFirst ? z0 : z1,
                    site("concrete_pipe", "axis", alongU, "quarter", "2"),
                    site("concrete_pipe", "axis", alongU, "quarter", "0"));
            column(lowFirst ? x1 : x0, lowFirst ? z1 : z0,
                    site("concrete_pipe", "axis", alongU, "quarter", "3"),
                    site("concrete_pipe", "axis", alongU, "quarter", "1"));
        }
        // 7: the portable toilet
        final String toward = switch (front) {
            case "north" -> "west"; case "south" -> "east"; case "west" -> "south"; default -> "north";
        };
        // The two-part portable toilet stands just inside the front, in line with the sign.
        column(U.applyAsInt(gateU + 3, 1), V.applyAsInt(gateU + 3, 1),
                site("portable_toilet", "facing", toward, "part", "lower", "open", "false"),
                site("portable_toilet", "facing", toward, "part", "upper", "open", "false"));
        // 8: generator and floodlight in the front corner, a hard hat beside the gate
        propAt(U.applyAsInt(1, 1), V.applyAsInt(1, 1), "generator", front, cutouts);
        // Generator and floodlight go through propAt, with cutouts as the plaza argument.
        propAt(U.applyAsInt(1, 2), V.applyAsInt(1, 2), "floodlight", front, cutouts);
        column(U.applyAsInt(gateU - 1, 2), V.applyAsInt(gateU - 1, 2),
                site("hard_hat", "facing", facingUP));
    }

    /**
     * The construction fence takes two stack slots, lower and upper; onArea treats cutouts as the
     * required plaza flag.
     */
    private void fence(int u, int v, String alongU, String cover, boolean cutouts) {
        if (!onArea(u, v, cutouts)) {
            return;
        }
        column(u, v, site("construction_fence", "axis", alongU, "part", "lower", "cover", cover),
                site("construction_fence", "axis", alongU, "part", "upper", "cover", cover));
    }

    /**
     * Reserves the cells a prop's box covers around its anchor as empty columns.
     * Returns false when one of them is not open or is near an edge, and true when
     * the prop has no known box.
     */
    boolean claim(int u, int v, String propId, String frontSide) {
        // The box comes from V5Ruinwerk, else V6PropBoxes. Each bound is pulled in by 3 before
        // dividing by 16, so small overhangs claim no cell: a box {-8, -8, 24, 8} covers du -1 to
        // 1 and dv -1 to 0. The anchor itself is skipped and every cell is checked before any is
        // reserved, so a failure leaves nothing behind.
        double[] box = V5Ruinwerk.box(propId);
        if (box == null) {
            box = V6PropBoxes.BOXES.get(propId);
        }
        if (box == null) {
            return true;
        }
        final int turn = facingTurn(propId);
        final String side = turn == 0 ? frontSide : turn(frontSide, turn);
        final int minU = (int) Math.floor((box[0] + 3.0) / 16.0);
        final int minV = (int) Math.floor((box[1] + 3.0) / 16.0);
        final int maxU = (int) Math.floor((box[2] - 3.0) / 16.0);
        final int maxV = (int) Math.floor((box[3] - 3.0) / 16.0);
        final var cells = new java.util.ArrayList<int[]>();
        for (int du = minU; du <= maxU; du++) for (int dv = minV; dv <= maxV; dv++) {
            if (du == 0 && dv == 0) continue;
            // north, and any side not listed, keeps (du, dv); east, south and west apply one, two
            // and three quarter turns.
            final int[] o = switch (side) {
                case "east" -> new int[] { -dv, du }; case "south" -> new int[] { -du, -dv };
                case "west" -> new int[] { dv, -du }; default -> new int[] { du, dv };
            };
            if (!open(u + o[0], v + o[1]) || nearEdge(u + o[0], v + o[1])) {
                return false;
            }
            cells.add(o);
        }
        for (final int[] o : cells) {
            // Reserved cells get an empty stack, which makes them non-open without placing blocks.
            columns.put(u + o[0] + (v + o[1]) * w, List.of());
        }
        return true;
    }

    /** A park bench facing the given side; spruce stairs when the bench prop is missing. */
    void bench(int u, int v, String front, boolean plaza) {
        // With the bench prop the anchor must be open, away from the edge, and its footprint
        // claimed; the stair fallback skips the claim and only meets column's checks.
        if (!onArea(u, v, plaza)) return;
        final BlockState model = prop("parkbenches", front);
        if (model != null && (!open(u, v) || nearEdge(u, v)
                || !claim(u, v, "doomsday_decoration:parkbenches", front))) return;
        column(u, v, model != null ? model
                : V5Decor.mc("spruce_stairs", "facing", opposite(front))); // fallback seat
    }

    /** Places a prop facing the given side, if the prop is available. */
    void propAt(int u, int v, String propId, String front, boolean plaza) {
        // Nothing is placed when the cell is on the wrong side of the plaza flag or the prop is
        // missing.
        if (!onArea(u, v, plaza)) return;
        final BlockState model = prop(propId, front);
        if (model != null) column(u, v, model);
    }

    /** Places a park street lamp facing the given side, if the lamp is available. */
    void lampAt(int u, int v, String front, boolean plaza) {
        // The lamp column needs both pole and lamp to resolve; otherwise the spot stays empty.
        if (!onArea(u, v, plaza)) return;
        final BlockState[] lamp = lampColumn("parkstreetlights", front);
        if (lamp != null) column(u, v, lamp);
    }

    /** Sets the ground block of a cell that is not lot, road, walk or island, and
        not plaza unless plazaWork is set. */
    void paveGround(int u, int v, BlockState surface) {
        // Unlike groundAt this refuses walk and island cells, allows plaza cells only under
        // plazaWork, does not check existing stacks, and sets no class tag.
        if (inside(u, v) && surface != null) {
            final int idx = u + v * w;
            if (!lot[idx] && !raster.road[idx] && !raster.walk[idx] && !raster.island[idx]
                    && (!raster.plaza[idx] || plazaWork)) {
                ground.put(idx, surface);
            }
        }
    }

    /** A row through the middle of a square along its longer axis: stations every
        6 cells, alternating lamps and a seeded potted plant. */
    private void squareArea(int qu, int qv, int size, int spanOther, long salt, boolean plaza) {
        // Stations at f = 3, 9, 15 and so on below span - 1, on the middle line across the area. A
        // station where f - 3 is a multiple of 12 gets a lamp and the others a potted plant chosen
        // once for the area: span 32 gives lamps at 3, 15 and 27 and planters at 9 and 21.
        if (size < 3 || spanOther < 3) return;
        laid.add("square");
        final long h = hash(originX + qu, originZ + qv, salt);
        final boolean alongU = size >= spanOther;
        final int span = alongU ? size : spanOther;
        final int cross = alongU ? spanOther : size;
        final String[] planters = { "potted_azalea_bush", "potted_flowering_azalea_bush", "potted_spruce_sapling" };
        final String planter = planters[pick(h, planters.length)];
        final String facing = alongU ? "south" : "east";
        final int off = cross / 2;
        for (int f = 3; f < span - 1; f += 6) {
            // lamps and planters alternate along the axis
            final int u = alongU ? qu + f : qu + off, v = alongU ? qv + off : qv + f;
            if ((f - 3) % 12 == 0) lampAt(u, v, facing, plaza);
            else if (onArea(u, v, plaza)) column(u, v, mc(planter));
        }
    }

    /**
     * True for an open cell whose plaza flag equals the argument; with plaza true it also needs
     * plazaWork, because open refuses plaza cells without it.
     */
    boolean onArea(int u, int v, boolean plaza) {
        return inside(u, v) && raster.plaza[u + v * w] == plaza && open(u, v);
    }


    /* ===== parks ============================================================ */

    void parcels() {
        // Cemeteries and waterworks have their own builders; other parcels are tiled with up to 4
        // by 4 squares of 16 that grow away from the centre on the side given by the signs of sx
        // and sz.
        int pid = 0;
        for (V5TownPlan.Parcel p : plan.parcels()) {
            pid++;
            if (p.use().equals("friedhof")) { cemetery(p); continue; }
            if (p.use().equals("wasserwerk")) { waterworks(p); continue; }
            String[] pool = switch (p.use()) {
                case "park" -> new String[]{"POND", "RING", "CLASSIC_CROSS", "MEADOW"};
                case "sport" -> new String[]{"BASKETBALL", "TENNIS"};
                case "spiel" -> new String[]{"PLAYGROUND", "MEADOW", "RING"};
                case "kleingarten" -> new String[]{"ALLOTMENT"};
                case "zeltlager" -> new String[]{"CAMP"};
                default -> new String[]{"MEADOW"};
            };
            // the parcel is tiled in 16m plots; only plots fully inside the radius are used
            int k = 0;
            for (int ti = 0; ti < 4; ti++) {
                for (int tj = 0; tj < 4; tj++) {
                    // tiles grow away from the parcel centre on the side given by sx / sz
                    int tx = p.sx() >= 0 ? (int) Math.floor(p.cx()) + 1 + ti * 16
                            : (int) Math.floor(p.cx()) - 16 - ti * 16;
                    // With cx 100.4, sx >= 0 puts tile columns at x 101, 117, 133 and 149, while
                    // sx < 0 puts them at 84, 68, 52 and 36; z works the same way with sz.
                    int tz = p.sz() >= 0 ? (int) Math.floor(p.cz()) + 1 + tj * 16
                            : (int) Math.floor(p.cz()) - 16 - tj * 16;
                    // A tile is used only when all four of its corners lie within radius - 1 of
                    // the centre.
                    boolean inOld = true;
                    for (int[] c : new int[][]{{tx, tz}, {tx + 16, tz}, {tx, tz + 16}, {tx + 16, tz + 16}}) {
                        if (Math.hypot(c[0] - p.cx(), c[1] - p.cz()) > p.radius() - 1) inOld = false;
                    }
                    if (!inOld) continue;
                    k++;
                    // Each tile draws a design from the parcel's pool; once the pool is used up it
                    // becomes an allotment for allotment parcels and a green for any other.
                    String kind = fresh(true, pool, hash(pid, ti, tj + 1));
                    if (kind == null && p.use().equals("kleingarten")) {
                        allotmentArea(tx, tz, 16, 16, 700 + pid * 16 + ti * 4 + tj);
                    } else if (kind == null) {
                        greenTile(tx, tz, 700 + pid * 16 + ti * 4 + tj);
                    } else {
                        V4PublicSpaceStamps.Stamp sp = park(kind, null, pick(hash(pid, ti, tj), 4), tx, tz);
                        stamp(sp, tx, tz, (byte) 9, false);
                    }
                }
            }
        }
    }

    /* ===== the cemetery: rows of graves inside the wall ring ===== */

    private void cemetery(V5TownPlan.Parcel p) {
        // Works on cells within radius - 3 of the centre. When sx or sz is nonzero, cells whose
        // offset along that sign is less than 3 are skipped as well.
        BlockState[] walls = {mc("mossy_cobblestone_wall"), mc("cobblestone_wall"),
                mc("stone_brick_wall"), mc("mossy_stone_brick_wall")};
        // the walled compound
        int rx = (int) Math.ceil(p.radius());
        for (int z = (int) p.cz() - rx; z <= (int) p.cz() + rx; z++) {
            for (int x = (int) p.cx() - rx; x <= (int) p.cx() + rx; x++) {
                double pdx = x + 0.5 - p.cx(), pdz = z + 0.5 - p.cz();
                double d = Math.hypot(pdx, pdz);
                if (d > p.radius() - 3) continue;             // the wall ring
                if (p.sx() != 0 && pdx * p.sx() < 3) continue; // the gate gap
                if (p.sz() != 0 && pdz * p.sz() < 3) continue;
                // Grave bays repeat every 4 cells in x and 6 in z: column 1 of each x group, rows
                // 1 to 3 of each z group. All cells of a bay share one hash, so a bay is empty
                // (one time in seven) or filled as a whole.
                int rxx = Math.floorMod(x, 4), rzz = Math.floorMod(z, 6);
                if (rxx == 1 && rzz >= 1 && rzz <= 3) {
                    // grave bay
                    long h = hash(x / 4, z / 6, 11);
                    if (pick(h, 7) == 0) continue;            // an empty plot
                    groundAt(x, z, pick(h, 3) == 0 ? mc("rooted_dirt") : mc("coarse_dirt"), (byte) 13);
                    // Row 1 holds the marker, a double spruce fence one time in four and otherwise
                    // one wall block; row 3 gets a poppy or wither rose one time in five.
                    if (rzz == 1) {
                        if (pick(h, 4) == 0) column(x, z, mc("spruce_fence"), mc("spruce_fence"));
                        else column(x, z, walls[pick(h >>> 8, walls.length)]);
                    } else if (rzz == 3 && pick(h, 5) == 0) {
                        column(x, z, mc(pick(h, 2) == 0 ? "poppy" : "wither_rose"));
                    }
                } else if (rxx == 3 && rzz == 0 && pick(hash(x, z, 12), 9) == 0) {
                    // One cell in nine at column 3, row 0 of the grid gets a standing lantern.
                    column(x, z, mc("lantern", "hanging", "false"));
                }
            }
        }
    }

    private void waterworks(V5TownPlan.Parcel p) { B7Waterworks.build(this, p); }

    /* Street lamps along the sidewalks, facing the road */

    void lamps() {
        // Service, roundabout, lane and footpath streets get no lamps. On other streets lamps
        // start 10 to 29 blocks in, repeat every 36 blocks and stop 8 blocks before the end.
        int id = 0;
        for (V5Street s : plan.streets()) {
            id++;
            if (s.kind() == V5Street.Kind.SERVICE || s.kind() == V5Street.Kind.ROUNDABOUT
                    || s.kind() == V5Street.Kind.LANE || s.kind() == V5Street.Kind.FUSSWEG) continue;
            double half = s.kind().total / 2.0;
            int side = 1;
            double o = 10 + pick(hash(id, 0, 13), 20);
            while (o < s.length() - 8) {
                int seg = s.indexAt(o);
                V5Geometry.P pos = s.point(seg), t = s.tangent(seg);
                V5Geometry.P n = new V5Geometry.P(-t.z(), t.x());
                // side flips before it is used, so the first lamp goes on the negative-normal side
                // and the next on the other.
                side = -side;
                // The spot lies half the street width minus one from the centreline; it is used
                // only on a walk cell that is not road.
                V5Geometry.P at = pos.plus(n.times(side * (half - 1)));
                int x = (int) Math.floor(at.x()), z = (int) Math.floor(at.z());
                if (inside(x, z) && raster.walk[x + z * w] && !raster.road[x + z * w]) {
                    // no lamps close to a junction
                    boolean crowded = false;
                    // Spots within 14 of any junction are skipped.
                    for (V5Geometry.P j : raster.junctions) if (j.dist(at) < 14) crowded = true;
                    if (!crowded) {
                        // The lamp faces back toward the centreline, snapped to the dominant axis.
                        double vx = -n.x() * side, vz = -n.z() * side;
                        String facing = Math.abs(vx) > Math.abs(vz) ? (vx > 0 ? "east" : "west") : (vz > 0 ? "south" : "north");
                        // the lamp must reach over a road; otherwise take the first facing
                        // that does, or leave the spot empty
                        if (!roadAhead(x, z, facing)) {
                            facing = null;
                            for (String f : FACINGS) if (facing == null && roadAhead(x, z, f)) facing = f;
                            // When no facing has road within three cells, the spot is skipped and
                            // the next one is 36 further on.
                            if (facing == null) { o += 36; continue; }
                        }
                        BlockState[] lamp = lampColumn("streetlamp_1", facing);
                        // walkColumn lets the lamp stand on the pavement, which column would
                        // refuse.
                        if (lamp != null) walkColumn(x, z, lamp);
                    }
                }
                o += 36;
            }
        }
    }

    /** Is the street just ahead in given facing direction? (checks the immediate 3 blocks) */
    private boolean roadAhead(int x, int z, String f) {
        // Checks the three cells in front of the spot; cells off the raster are ignored rather
        // than ending the test.
        int dx = f.equals("east") ? 1 : f.equals("west") ? -1 : 0;
        int dz = f.equals("south") ? 1 : f.equals("north") ? -1 : 0;
        for (int k = 1; k <= 3; k++) {
            int ax = x + dx * k, az = z + dz * k;
            if (inside(ax, az) && raster.road[ax + az * w]) return true;
        }
        return false;
    }

    /* Hand-crafted scenes stamped around the city */

    void scenes() {
        // Scene ids count from 0 in plan order and salt each scene's hash. The hand-built part
        // runs first and zcraft adds props afterwards; both check for open cells, so the props
        // only land where the scene left room.
        int id = 0;
        for (V5TownPlan.Scene sc : plan.scenes()) {
            Scene scene = new Scene(sc, id++);
            switch (sc.kind()) {
                case "heli" -> heli(scene);
                case "checkpoint" -> checkpoint(scene);
                case "camp" -> camp(scene);
                case "grab" -> grave(scene);
                case "gefecht" -> lastStand(scene);
                case "lazarett" -> fieldHospital(scene);
                case "bus" -> schoolBus(scene);
                case "picknick" -> picnic(scene);
                case "hochsitz" -> huntingStand(scene);
                case "abwurf" -> supplyDrop(scene);
                case "garten" -> survivorGarden(scene);
                case "feuer" -> pyre(scene);
                case "wohnmobil" -> camper(scene);
                case "funk" -> radioPost(scene);
                default -> { }
            }
            // ZombieCraft props for the scene's kind
            zcraft(scene, sc.kind());
        }
    }

    // ZombieCraft props placed per scene kind, relative to the scene centre
    private void zcraft(Scene scene, String kind) {
        // Offsets and facings are scene-local and rotate with the scene. A prop that does not
        // resolve or does not fit is skipped without affecting the others.
        switch (kind) {
            case "heli" -> {
                scene.zc(0, 5, "sui_shi_dui", "north");
                scene.zc(-5, -1, "fierbarrol_1", "north");
                scene.zc(5, 3, "shi_ti_5", "east");
                scene.zc(-2, -5, "deadpmc_2", "south");
                scene.zc(6, -1, "sfz_dishangxueye", "north");
            }
            case "checkpoint" -> {
                scene.zc(-6, -3, "hesco_sandwall", "north");
                scene.zc(6, -3, "hesco_sandwall", "north");
                scene.zc(-3, -6, "barbed_wire_1", "north");
                scene.zc(3, -6, "barbed_wire_1", "north");
                scene.zc(-5, 4, "sfz_militarytent", "south");
                scene.zc(5, 0, "m_2hmg", "south");
                scene.zc(5, 4, "military_box_1", "west");
                scene.zc(-1, 5, "ammobox_1", "north");
                scene.zc(0, -6, "sfz_luzhang", "north");
            }
            case "camp" -> {
                scene.zc(-5, -6, "sfz_zhangp", "south");
                scene.zc(6, 5, "sfz_zhangp_2", "west");
                scene.zc(2, 3, "sleepingbag", "east");
                scene.zc(-2, -2, "sleepingbag", "west");
                scene.zc(4, -1, "sfz_shaokaojia", "north");
                scene.zc(-3, 3, "foodandwater", "north");
                scene.zc(3, 5, "sfz_dengshanbao", "south");
            }
            case "grab" -> {
                scene.zc(0, 5, "shi_ti_1", "north");
                scene.zc(5, -5, "shi_ti_9", "east");
                scene.zc(-4, 6, "sfz_dishangxueye", "north");
            }
            case "gefecht" -> {
                scene.zc(-3, 3, "deadpmc_5", "east");
                scene.zc(3, 4, "deadpmc_9", "west");
                scene.zc(-1, -2, "bulletshell_1", "north");
                scene.zc(1, -3, "bulletshell_1", "east");
                scene.zc(2, 0, "sfz_shouqiang", "north");
                scene.zc(-5, -2, "sandbag_1", "north");
                scene.zc(5, -2, "sandbag_2", "north");
                scene.zc(0, 5, "blood_1", "north");
            }
            case "lazarett" -> {
                scene.zc(-4, 4, "medicalbed_1", "north");
                scene.zc(-2, 4, "medicalbed_1", "north");
                scene.zc(0, 5, "infusionstand", "north");
                scene.zc(2, 4, "operatabed", "north");
                scene.zc(4, 5, "sfz_dakaideyiliaoxiang", "north");
                scene.zc(6, -4, "hospitalpartitioncurtain_1", "west");
            }
            case "bus" -> {
                scene.zc(-3, 5, "sfz_ss", "north");
                scene.prop(4, -3, "trashbag_2", "north");
                scene.zc(0, 5, "sfz_dishangxueye_2", "north");
            }
            case "picknick" -> {
                scene.zc(0, -1, "foodandwater", "north");
                scene.zc(-4, 3, "folding_chair_1", "east");
            }
            case "hochsitz" -> {
                scene.zc(-3, -2, "sfz_ss", "north");
                scene.zc(4, -2, "sfz_gouhuo", "north");
            }
            case "abwurf" -> {
                scene.zc(4, 1, "military_box_1", "south");
                scene.zc(-4, 2, "weaponboxbig_1", "east");
                scene.zc(-1, -3, "ammobox_1", "north");
                scene.zc(2, -3, "lightstick_1", "north");
            }
            case "garten" -> {
                scene.zc(6, 3, "sfz_dengshanbao", "west");
            }
            case "feuer" -> {
                scene.zc(-3, 3, "shi_ti_5", "south");
                scene.zc(3, 3, "sfz_ranhaodetietong", "north");
            }
            case "wohnmobil" -> {
                scene.zc(0, 6, "folding_table", "north");
                scene.zc(-3, 6, "folding_chair_1", "east");
                scene.zc(5, 3, "sfz_gouhuo", "north");
                scene.zc(-5, -3, "luntai_1", "north");
            }
            case "funk" -> {
                scene.zc(-3, -2, "satellitereceiver", "south");
                scene.zc(-4, 1, "solarpad", "north");
                scene.zc(-4, 3, "solarpad", "north");
                scene.zc(3, -3, "sfz_fadianji", "west");
                scene.zcOn(3, 5, "sfz_laoshishouyinji", "north",
                        mc("barrel", "facing", "up"));
            }
            default -> { }
        }
    }

    /** Helicopter crash: a wreck model if one fits, otherwise a block-built hull
        with tail boom, rotor blades and props around it. */
    private void heli(Scene s) {
        // B7Wracks reports whether it placed the wreck model; if it did, none of the block-built
        // fallback is laid.
        if (B7Wracks.heli(this, s.cx, s.cz, s.turns, s.h)) return;     // the wreck model was placed

        // Each disc cell draws one of these grounds, so a repeated entry weights the choice.
        s.disc(6.5, mc("coarse_dirt"), mc("gravel"), mc("black_concrete_powder"), mc("coarse_dirt"));
        BlockState lZebra = mc("gray_concrete"), dark = mc("black_concrete"), glass = mc("gray_stained_glass_pane");
        // hull
        for (int dx = -3; dx <= 2; dx++) {
            s.col(dx, 0, dark, dx >= -1 ? lZebra : null);
            s.col(dx, 1, dark, dx == 2 ? glass : lZebra);
        }
        s.col(3, 0, dark, glass);
        s.col(3, 1, dark, glass);
        // tail boom
        for (int dx = -7; dx <= -4; dx++) s.col(dx, 0, dark);
        s.col(-8, 0, dark, mc("iron_bars"));
        // shattered rotor blades as iron trapdoor blades
        BlockState blade = mc("iron_trapdoor", "half", "bottom", "facing", s.face("north"));
        // dx & 1 alternates the blades between local z -3 and -4.
        for (int dx = -2; dx <= 3; dx++) s.col(dx + 1, -3 - (dx & 1), blade);
        s.col(5, 3, blade);
        s.col(6, 4, blade);
        // casualties + loot
        s.prop(-1, 3, "bodybag", "east");
        s.prop(4, -2, "remains_1", "south");
        s.prop(-3, -3, "oildrum", "north");
    }

    /** Road checkpoint: a sandbag line with two lanes, cones, a green wool block,
        props, a fence post with an open gate and spent shells. */
    private void checkpoint(Scene s) {
        // gravel plate with a dirt rim
        s.disc(5.5, mc("gravel"), mc("coarse_dirt"));
        // straight sandbag line with openings
        BlockState barrier = b("sandbag_2", "facing", s.face("south"));
        // Falls back to a sandstone wall when the sandbag prop is missing.
        if (barrier == null) barrier = mc("sandstone_wall");
        for (int dx = -4; dx <= 4; dx++) {
            if (Math.abs(dx) <= 1) continue;                   // the lane gap
            s.col(dx, -3, barrier);                            // mid-line
        }
        for (int dx : new int[]{-4, 4}) s.col(dx, -2, barrier, barrier);  // wing returns
        // traffic cones guide into the lanes
        s.prop(-1, -4, "trafficcone_2", "south");
        s.prop(1, -4, "trafficcone_2", "south");
        // a 3x3 green wool block behind the line
        BlockState hesco = mc("green_wool");
        for (int dx = -1; dx <= 1; dx++) {
            s.col(dx, 2, hesco, mc("green_carpet"));
            s.col(dx, 4, hesco, mc("green_carpet"));
            s.col(dx, 3, null, hesco);
        }
        // checkpoint furniture behind the line
        s.prop(3, 3, "woodencrate", "west");
        s.prop(3, 2, "oildrum", "west");
        s.prop(-3, 1, "bodybag", "east");
        // fence post with an open gate on top
        s.col(0, 0, mc("oak_fence"), mc("oak_fence_gate", "facing", s.face("east"), "open", "true"));
        s.prop(-2, -1, "remains_4", "south");
        s.prop(2, -1, "remains_3", "east");
        BlockState casings = b("b7_cities:spent_shells", "facing", s.face("north"), "variant", "1");
        if (casings != null) { s.col(-3, -2, casings); s.col(0, -2, b("b7_cities:spent_shells", "facing", s.face("east"), "variant", "2")); }
    }

    /** Survivor camp: three wool tents around an unlit campfire, chairs and crates. */
    private void camp(Scene s) {
        // earth clearing with a trampled inner ring
        s.disc(6.0, mc("coarse_dirt"), mc("dirt_path"), mc("coarse_dirt"));
        // unlit campfire in the centre
        s.col(0, 0, mc("campfire", "lit", "false"));
        // three tents, colours rotated by the scene hash
        int[][] tents = {{-4, -3}, {3, -4}, {-3, 4}};
        // The lowest hash bit shifts the colour list by one between scenes.
        String[] cols = {"white_wool", "lime_wool", "brown_wool"};
        for (int t = 0; t < tents.length; t++) {
            BlockState cloth = mc(cols[(t + (int) (s.h & 1)) % cols.length]);
            for (int i = 0; i < 3; i++) {
                s.col(tents[t][0] + i, tents[t][1], cloth);
                s.col(tents[t][0] + i, tents[t][1] + 2, cloth);
                // Each tent is 3 by 3: front and back rows one block high, the middle row raised
                // one block with an oak fence pole under its third cell.
                s.col(tents[t][0] + i, tents[t][1] + 1,
                        i == 2 ? mc("oak_fence") : null, cloth);
            }
        }
        // furniture + provisions
        s.prop(2, 1, "foldingchair", "west");
        s.prop(-2, 1, "plasticchair", "east");
        s.prop(1, -2, "knapsack", "south");
        s.prop(-1, 3, "woodencrate", "north");
        s.prop(4, 2, "trashbag", "west");
        s.col(0, 2, mc("barrel", "facing", "up"));             // supply barrel
    }

    /** Mass grave: dug-up dirt rows with fence posts, body bags and a lantern. */
    private void grave(Scene s) {
        // three dirt rows, each with a line of fence posts along it
        for (int row = -2; row <= 2; row += 2) {
            // Rows at local z -2, 0 and 2: each row and the one after it are dirt, with double
            // fence posts every other cell on the row before.
            for (int dx = -5; dx <= 5; dx++) {
                // One dirt cell in three is rooted, from a hash of the local offset.
                s.ground(dx, row, pick(hash(dx, row, 31), 3) == 0 ? mc("rooted_dirt") : mc("coarse_dirt"));
                s.ground(dx, row + 1, mc("coarse_dirt"));
            }
            for (int dx = -5; dx <= 5; dx += 2) s.col(dx, row - 1, mc("spruce_fence"), mc("spruce_fence"));
        }
        // the bodybags
        s.prop(-6, 4, "bodybag", "east");
        s.prop(-6, 5, "bodybag", "east");
        s.prop(6, -4, "bodybag", "west");
        s.col(-7, -3, mc("lantern", "hanging", "false"));
    }

    /** Last stand: a sandbag line, the fallen behind it, bones and a skull. */
    private void lastStand(Scene s) {
        // trampled gravel with dirt shoulders
        s.disc(5.0, mc("coarse_dirt"), mc("gravel"), mc("coarse_dirt"));
        // straight sandbag barricade facing north
        BlockState sand = b("sandbag", "facing", s.face("north"));
        // A nine-wide sandbag line at local z -1, with sandstone wall as the fallback.
        for (int dx = -4; dx <= 4; dx++) {
            s.col(dx, -1, sand != null ? sand : mc("sandstone_wall"));
        }
        // casualties
        s.prop(-2, 1, "remains_1", "north");
        s.prop(2, 1, "remains_1", "east");
        s.prop(0, 2, "bodybag", "west");
        s.prop(4, 2, "oildrum", "south");
        // bones in front of the line
        s.col(-3, -3, mc("bone_block", "axis", "x"));
        // Skull rotation is one of the 16 standing rotations, from the scene hash.
        s.col(3, -3, mc("skeleton_skull", "rotation", String.valueOf(pick(s.h, 16))));
    }

    /** Field hospital: a white wool tent with a red roof band, body bags inside
        and crates by the open side. */
    private void fieldHospital(Scene s) {
        // trampled clearing
        s.disc(6.0, mc("gravel"), mc("coarse_dirt"));
        // white wool walls and roof, red centre band, open east flap
        BlockState cloth = mc("white_wool");
        // Outer cells of the 7 by 5 tent are three-high wool walls except the opening at (3, 0);
        // inner cells get only a roof at height 3, red at the centre.
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                boolean wall = Math.abs(dz) == 2 || Math.abs(dx) == 3;
                boolean flap = dx == 3 && dz == 0;   // the open door
                if (wall && !flap) s.col(dx, dz, cloth, cloth, cloth);
                else if (Math.abs(dz) <= 1) s.col(dx, dz, null, null, null, dx == 0 && dz == 0 ? mc("red_wool") : cloth);
            }
        }
        for (int dz = -1; dz <= 1; dz++) s.col(0, dz, null, null, null, mc("red_wool"));
        // the patients + a chair
        s.prop(-2, 0, "bodybag", "east");
        s.prop(-2, 1, "bodybag", "east");
        s.prop(1, -1, "foldingchair", "west");
        // supplies outside the tent
        s.prop(5, -2, "bodybag", "south");
        s.prop(5, 2, "woodencrate", "west");
        s.prop(5, 3, "woodencrate", "west");
    }

    /** School bus: a wreck model if one fits, otherwise a yellow block hull
        with luggage scattered around it. */
    private void schoolBus(Scene s) {
        if (B7Wracks.bus(this, s.cx, s.cz, s.turns, s.h)) return;      // the wreck model was placed

        s.disc(6.0, mc("gravel"), mc("coarse_dirt"));
        // 3-wide block hull
        BlockState yellow = mc("yellow_concrete"), white = mc("yellow_terracotta"), glass = mc("glass_pane"), dark = mc("black_concrete");
        for (int dx = -4; dx <= 4; dx++) {
            boolean ends = dx == -3 || dx == 3;
            s.col(dx, -1, ends ? dark : yellow, white);
            s.col(dx, 0, Math.abs(dx) == 4 ? yellow : glass, yellow);   // windows between the ends
            s.col(dx, 1, ends ? dark : yellow, white);
        }
        // baggage around the bus
        s.prop(-2, 3, "luggage", "south");
        s.prop(1, 4, "knapsack", "north");
        s.prop(3, 3, "bodybag", "west");
        s.prop(-5, -3, "luggage", "east");
    }

    /** Picnic: a chequered blanket, two chairs, a balloon, a stroller and a trash bag. */
    private void picnic(Scene s) {
        // checkered blanket 4×3
        for (int dx = -1; dx <= 2; dx++) for (int dz = -1; dz <= 1; dz++) {
            // The sum's parity picks the colour; for negative sums Java's % gives -1, which also
            // differs from 0, so the checker pattern stays regular.
            s.col(dx, dz, mc((dx + dz) % 2 == 0 ? "red_carpet" : "white_carpet"));
        }
        s.prop(-3, 0, "plasticchair", "east");
        s.prop(4, 1, "foldingchair", "west");
        s.prop(2, 3, "balloon", "south");
        s.prop(-2, -3, "stroller", "south");
        s.prop(1, -3, "trashbag", "north");
    }

    private void huntingStand(Scene s) {
        BlockState log = mc("spruce_log", "axis", "y");
        BlockState plank = mc("spruce_planks");
        BlockState fence = mc("spruce_fence");
        // Four corner posts: logs at heights 0 to 3, a plank floor at 4, fence railings at 5 and
        // 6, and a slab roof at 7.
        for (int[] p : new int[][]{{0, 0}, {2, 0}, {0, 2}, {2, 2}}) {
            s.col(p[0], p[1], log, log, log, log, plank, fence, fence, mc("spruce_slab", "type", "bottom"));
        }
        // The inner cells share the floor and roof; (1, 2) also gets logs under the floor, and the
        // centre (1, 1) and (1, 2) get no railing, leaving the ladder at (1, 3) a way up.
        for (int[] p : new int[][]{{1, 0}, {0, 1}, {1, 1}, {2, 1}, {1, 2}}) {
            s.col(p[0], p[1], p[0] == 1 && p[1] == 2 ? log : null, p[0] == 1 && p[1] == 2 ? log : null,
                    p[0] == 1 && p[1] == 2 ? log : null, p[0] == 1 && p[1] == 2 ? log : null, plank,
                    p[0] == 1 && p[1] == 1 ? null : p[0] == 1 && p[1] == 2 ? null : fence,
                    null, mc("spruce_slab", "type", "bottom"));
        }
        BlockState ladder = mc("ladder", "facing", s.face("south"));
        s.col(1, 3, ladder, ladder, ladder, ladder, ladder);
        s.col(4, 4, mc("hay_block", "axis", "y"));
        s.col(-2, 3, mc("hay_block", "axis", "x"));
    }

    private void supplyDrop(Scene s) {
        s.disc(4.5, mc("coarse_dirt"), mc("dirt_path"));
        s.prop(0, 0, "woodencrate", "south");
        s.prop(1, 0, "woodencrate", "south");
        s.col(0, 1, b("acrate", "facing", s.face("east")), b("acrate", "facing", s.face("east")));
        s.prop(1, 1, "woodencrate", "north");
        for (int x = -5; x <= 5; x++) {
            for (int z = 2; z <= 5; z++) {
                // Carpet covers local z 2 to 5 where |x| + z is at most 8, three cells in four.
                if (Math.abs(x) + z <= 8 && pick(hash(x, z, 41), 4) != 0) {
                    s.col(x, z, mc(pick(hash(x, z, 47), 3) == 0 ? "light_gray_carpet" : "white_carpet"));
                }
            }
        }
        s.prop(-2, -1, "oildrum", "east");
        s.prop(3, -2, "toolbox", "west");
    }

    private void survivorGarden(Scene s) {
        BlockState fence = mc("spruce_fence");
        for (int x = -5; x <= 5; x++) {
            s.col(x, -4, fence);
            s.col(x, 4, fence);
        }
        for (int z = -3; z <= 3; z++) {
            s.col(-5, z, fence);
            // (5, 0) is left for the gate.
            if (z != 0) s.col(5, z, fence);
        }
        s.col(5, 0, mc("spruce_fence_gate", "facing", s.face("east"), "open", "true"));
        String[] crops = {"sweet_berry_bush", "bush", "pumpkin", "melon", "short_grass", "fern"};
        for (int x : new int[]{-3, 0, 3}) {
            for (int z = -2; z <= 2; z++) {
                s.ground(x, z, mc("coarse_dirt"));
                s.ground(x + 1, z, mc("coarse_dirt"));
                long h = hash(x, z, 51);
                // Two cells in three get a plant at age 3; a name that does not resolve places
                // nothing.
                if (pick(h, 3) != 0) s.col(x, z, mc(crops[pick(h >>> 3, crops.length)], "age", "3"));
            }
        }
        s.col(-4, 3, mc("composter"));
        s.col(4, -3, mc("barrel", "facing", "up"));
        s.col(4, -2, mc("cauldron"));
        s.col(-2, 0, fence, fence, mc("carved_pumpkin", "facing", s.face("south")));
    }

    private void pyre(Scene s) {
        s.disc(4.0, mc("black_concrete_powder"), mc("coarse_dirt"), mc("gray_concrete_powder"));
        BlockState x = mc("dark_oak_log", "axis", "x"), z = mc("dark_oak_log", "axis", "z");
        for (int i = -1; i <= 1; i++) {
            for (int k = -1; k <= 1; k++) {
                // Logs cross in two layers, and the centre and its four side neighbours also get a
                // coal block on top.
                s.col(i, k, x, z, Math.abs(i) + Math.abs(k) <= 1 ? mc("coal_block") : null);
            }
        }
        s.col(2, 2, mc("bone_block", "axis", "y"));
        s.col(-2, 3, mc("skeleton_skull", "rotation", String.valueOf(pick(s.h, 16))));
        s.col(3, -2, mc("campfire", "lit", "false"));
        s.prop(-3, -2, "oildrum", "east");
    }

    private void camper(Scene s) {
        if (B7Wracks.camper(this, s.cx, s.cz, s.turns, s.h)) return;
        s.disc(5.0, mc("gravel"), mc("coarse_dirt"));
        BlockState white = mc("white_concrete"), glass = mc("glass_pane"), blue = mc("light_blue_concrete"),
                black = mc("black_concrete");
        for (int x = -3; x <= 3; x++) {
            for (int z = -1; z <= 1; z++) {
                boolean wall = Math.abs(z) == 1;
                boolean corner = wall && (x == -2 || x == 2);
                // Rows z -1 and 1 are walls with windows on even x, with black lower blocks at x
                // -2 and 2; every cell is capped with white concrete at height 2.
                s.col(x, z, corner ? black : white, wall ? (x % 2 == 0 ? glass : blue) : blue, white);
            }
        }
        BlockState fence = mc("oak_fence"), canvas = mc("white_wool");
        for (int x = -2; x <= 1; x++) {
            boolean supported = x == -2 || x == 1;
            s.col(x, 2, supported ? fence : null, supported ? fence : null, canvas);
        }
        s.prop(-1, 3, "foldingchair", "north");
        s.prop(0, 4, "plasticchair", "north");
        s.col(3, 5, mc("campfire", "lit", "false"));
        s.prop(5, 0, "trashbag_2", "west");
    }

    private void radioPost(Scene s) {
        s.disc(4.5, mc("gravel"), mc("coarse_dirt"));
        BlockState bars = mc("iron_bars");
        // A nine-block mast of eight iron bars under a lightning rod, braced by three-high bars on
        // either side.
        s.col(0, 0, bars, bars, bars, bars, bars, bars, bars, bars, mc("lightning_rod"));
        s.col(1, 0, bars, bars, bars);
        s.col(-1, 0, bars, bars, bars);
        BlockState wall = mc("gray_concrete"), cap = mc("smooth_stone_slab", "type", "bottom");
        for (int x = 2; x <= 4; x++) {
            for (int z = 1; z <= 3; z++) {
                boolean edge = x == 2 || x == 4 || z == 1 || z == 3;
                boolean pane = x == 3 && z == 1;
                boolean doorway = x == 3 && z == 3;
                // A 3 by 3 hut: edge cells two high, a glass pane in the second layer at (3, 1), a
                // doorway at (3, 3), and a slab roof over all nine cells.
                s.col(x, z, edge && !doorway ? wall : null, edge && !doorway ? (pane ? mc("glass_pane") : wall) : null,
                        cap);
            }
        }
        s.prop(-3, 2, "oiltank", "east");
        s.prop(-2, -2, "toolbox", "south");
        s.prop(1, -3, "woodencrate", "north");
    }

    /**
     * Lower-case side name, so N becomes "n".
     */
    static String lower(V5TownPlan.Side side) {
        return side.name().toLowerCase(java.util.Locale.ROOT);
    }

    /** The origin and rotation of one scene. */
    private final class Scene {
        /**
         * One scene's origin cell, hash and rotation, with helpers that map scene-local offsets
         * and facings into the town and place through the outer instance's checks.
         */
        final int cx, cz, turns;
        final long h;

        Scene(V5TownPlan.Scene s, int seed) {
            cx = (int) Math.floor(s.x());
            cz = (int) Math.floor(s.z());
            // Salt 100 plus the scene id keeps scenes on the same cell apart; turns is 0 to 3.
            h = hash(cx, cz, 100 + seed);
            turns = pick(h, 4);
        }

        /**
         * Rotates the offset clockwise by turns quarters: with turns 1, local (2, 0) lands at (cx,
         * cz + 2), matching face turning east into south.
         */
        int[] at(int x, int z) {
            return switch (turns) {
                case 1 -> new int[]{cx - z, cz + x};
                case 2 -> new int[]{cx - x, cz - z};
                case 3 -> new int[]{cx + z, cz - x};
                default -> new int[]{cx + x, cz + z};
            };
        }

        /**
         * Strings outside FACINGS, such as "up", pass through unturned.
         */
        String face(String f) {
            int i = java.util.Arrays.asList(FACINGS).indexOf(f);
            return i < 0 ? f : FACINGS[(i + turns) % 4];
        }

        /**
         * Goes through column, so occupied, lot, street or edge-near spots are skipped.
         */
        void col(int x, int z, BlockState... states) {
            int[] p = at(x, z);
            V5Decor.this.column(p[0], p[1], states);
        }

        /**
         * The scene turns the facing first, then prop applies the block's own turn.
         */
        void prop(int x, int z, String name, String facing) {
            col(x, z, V5Decor.prop(name, face(facing)));
        }

        /** Places a zcraft decoration at a scene-local spot; false means its footprint did not fit. */
        boolean zc(int x, int z, String name, String facing) {
            // The facing gets the scene turn plus the decoration's facingTurn. Every footprint
            // cell and the root must be open and away from the edge before anything is written;
            // then footprint cells get empty reserving stacks and the root gets the lifted
            // decoration.
            String turned = turn(face(facing), facingTurn("zcraft_decorations:" + name));
            BlockState base = V5Zcraft.state(name, turned);
            if (base == null) {
                return false;
            }
            int[] root = at(x, z);
            List<int[]> foot = V5Zcraft.footprint(name, turned);
            for (int[] cell : foot) {
                int fx = root[0] + cell[0], fz = root[1] + cell[1];
                if (!V5Decor.this.open(fx, fz) || V5Decor.this.nearEdge(fx, fz)) {
                    return false;
                }
            }
            if (!V5Decor.this.open(root[0], root[1]) || V5Decor.this.nearEdge(root[0], root[1])) {
                return false;
            }
            for (int[] cell : foot) {
                V5Decor.this.columns.put((root[0] + cell[0]) + (root[1] + cell[1]) * w, List.of());
            }
            V5Decor.this.columns.put(root[0] + root[1] * w, lift(List.of(base)));
            return true;
        }

        /** Places a single-cell zcraft decoration on top of the given base block. */
        boolean zcOn(int x, int z, String name, String facing, BlockState base) {
            // Refuses decorations with more than one footprint cell; the base block sits under the
            // decoration and the stack is not lifted.
            String turned = turn(face(facing), facingTurn("zcraft_decorations:" + name));
            BlockState mob = V5Zcraft.state(name, turned);
            if (mob == null || base == null) {
                return false;
            }
            int[] root = at(x, z);
            if (V5Zcraft.footprint(name, turned).size() > 1 || !V5Decor.this.open(root[0], root[1])
                    || V5Decor.this.nearEdge(root[0], root[1])) {
                return false;
            }
            V5Decor.this.columns.put(root[0] + root[1] * w, List.of(base, mob));
            return true;
        }

        /**
         * Scene ground uses class tag 13 and follows groundAt's lot and street rules.
         */
        void ground(int x, int z, BlockState state) {
            int[] p = at(x, z);
            V5Decor.this.groundAt(p[0], p[1], state, (byte) 13);
        }

        /**
         * Covers cells within radius of the origin in scene-local terms; four cells in five get a
         * ground chosen by hash bits 4 and up, and the hash uses the unrotated offset from the
         * centre.
         */
        void disc(double radius, BlockState... states) {
            int r = (int) Math.ceil(radius);
            for (int z = -r; z <= r; z++) {
                for (int x = -r; x <= r; x++) {
                    if (Math.hypot(x, z) > radius) {
                        continue;
                    }
                    long h = V5Decor.this.hash(cx + x, cz + z, 21);
                    if (V5Decor.this.pick(h, 5) != 0) {
                        ground(x, z, states[V5Decor.this.pick(h >>> 4, states.length)]);
                    }
                }
            }
        }
    }

}
