/*
 * Defines the block definitions of this set as static NeuDef constants, each built by one builder
 * chain that starts from NeuDef.container or NeuDef.deco. A chain names the state properties,
 * their default values as name/value pairs, and outline boxes keyed by values of the properties
 * given to shapeProps, with "" as the key where no shapeProps is set. It then adds a mount, a
 * material and the variants listed for the creative menu. Among the entries here, only containers
 * call rows, sound, ticks, profile and part, and only decorations call collisionMode, light,
 * entangle or noDrop. ALL gathers every constant, and PART_MODELS writes out by hand the model
 * names that the part templates' {property} placeholders expand to.
 */
package com.ixnovik.cities.deko.neu;

import java.util.List;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Holds only static final constants, and the JVM initializes them in textual order, so each
 * definition is complete before the two lists at the bottom read it.
 */
public final class NeuData {

    /**
     * The constructor is private and empty, so nothing outside can create an instance and the
     * class serves only as a holder of the constants.
     */
    private NeuData() {}

    // ---------------------------------------------------------------- containers

    public static final NeuDef MILITARY_CRATE = NeuDef.container("military_crate")
            .props(NeuLogic.FACING, NeuProps.KIND, NeuProps.LOOT)
            .defaults("facing", "north", "kind", "ammo", "loot", "normal")
            .outline("", 0, 0, 0.5, 16, 11.5, 14).mount(NeuDef.Mount.FLOOR)
            .material(NeuDef.Material.WOOD).rows(3).sound("lid", 0.95f).ticks(10, 9)
            .lootVariant("kind")
            .profile("military").profile("ammo", "ammunition").profile("rations", "food")
            .profile("medical", "medical").profile("gear", "military").profile("supplies", "supplies")
            .part("b7_cities:block/neu/military_crate/{kind}_lid",
                    "", 8, 9, 14, 'x', 75, 0, 0, 0)
            .creative("ammo", "kind", "ammo").creative("rations", "kind", "rations")
            .creative("medical", "kind", "medical").creative("gear", "kind", "gear")
            .creative("supplies", "kind", "supplies");

    /**
     * AMMO_CAN has no lootVariant and gives one single-argument profile. Its lid template has no
     * placeholder and so names only the base_lid path that PART_MODELS lists. creative("") adds
     * one unnamed variant with no overrides, leaving facing and loot at their defaults. The lid's
     * z value of 11.25 equals the outline's rear z bound.
     */
    public static final NeuDef AMMO_CAN = NeuDef.container("ammo_can")
            .props(NeuLogic.FACING, NeuProps.LOOT)
            .defaults("facing", "north", "loot", "normal")
            .outline("", 0, 0, 4.25, 16, 9.75, 11.25).mount(NeuDef.Mount.FLOOR)
            .material(NeuDef.Material.METAL).rows(1).sound("metal_lid", 1.05f).ticks(9, 8)
            .profile("ammunition")
            .part("b7_cities:block/neu/ammo_can/base_lid",
                    "", 8, 7.5f, 11.25f, 'x', 100, 0, 0, 0)
            .creative("");

    /**
     * WEAPON_CRATE's outline is chosen by stacked alone, so the keys are the values "false" and
     * "true". Their heights, 7.5 and 14.5, differ by 7, as do the y values 5 and 12 of the two lid
     * parts, which share one template and differ only in their stacked condition. For example,
     * stacked=true with color=sand fills the template to weapon_crate/true_sand_lid. The two
     * creative entries without a stacked pair keep the default false.
     */
    public static final NeuDef WEAPON_CRATE = NeuDef.container("weapon_crate")
            .props(NeuLogic.FACING, NeuProps.STACKED, NeuProps.COLOR, NeuProps.LOOT)
            .defaults("facing", "north", "stacked", "false", "color", "olive", "loot", "normal")
            .shapeProps("stacked")
            .outline("false", 0, 0, 3.5, 16, 7.5, 12.5)
            .outline("true", 0, 0, 3.5, 16, 14.5, 12.5)
            .mount(NeuDef.Mount.FLOOR).material(NeuDef.Material.METAL).rows(2)
            .sound("suitcase", 1.0f).ticks(11, 9)
            .profile("weapons")
            .part("b7_cities:block/neu/weapon_crate/{stacked}_{color}_lid",
                    "stacked=false", 8, 5, 12, 'x', 95, 0, 0, 0)
            .part("b7_cities:block/neu/weapon_crate/{stacked}_{color}_lid",
                    "stacked=true", 8, 12, 12, 'x', 95, 0, 0, 0)
            .creative("olive", "color", "olive").creative("sand", "color", "sand")
            .creative("olive_stacked", "color", "olive", "stacked", "true")
            .creative("sand_stacked", "color", "sand", "stacked", "true");

    /**
     * WEAPON_LOCKER uses the HALF property together with tall(). Its lower outline reaches 16 and
     * its upper reaches 15. The two door parts sit at x 1 and x 15, the outline's x bounds, and
     * turn about 'y' by 90 and -90, angles of opposite sign. With style=mesh the templates give
     * mesh_door_w and mesh_door_e. Neither creative entry sets half, so both keep the default
     * lower.
     */
    public static final NeuDef WEAPON_LOCKER = NeuDef.container("weapon_locker")
            .props(NeuLogic.FACING, NeuLogic.HALF, NeuProps.STYLE, NeuProps.LOOT)
            .defaults("facing", "north", "half", "lower", "style", "steel", "loot", "normal")
            .shapeProps("half")
            .outline("lower", 1, 0, 2, 15, 16, 16)
            .outline("upper", 1, 0, 2, 15, 15, 16)
            .mount(NeuDef.Mount.FLOOR).material(NeuDef.Material.METAL).tall().rows(3)
            .sound("metal_door", 1.0f).ticks(11, 10)
            .profile("weapons")
            .part("b7_cities:block/neu/weapon_locker/{style}_door_w",
                    "", 1, 0, 3, 'y', 90, 0, 0, 0)
            .part("b7_cities:block/neu/weapon_locker/{style}_door_e",
                    "", 15, 0, 3, 'y', -90, 0, 0, 0)
            .creative("steel", "style", "steel").creative("mesh", "style", "mesh");

    /**
     * SUPPLY_CABINET copies the locker's layout with a front z of 1.25 instead of 2. lootVariant
     * names style, and the two-argument profiles are keyed by its values. olive and grey pair with
     * supplies, the same name as the single-argument profile, while medical pairs with medical.
     * The medical creative entry fills the templates to medical_door_w and medical_door_e, both
     * present in PART_MODELS.
     */
    public static final NeuDef SUPPLY_CABINET = NeuDef.container("supply_cabinet")
            .props(NeuLogic.FACING, NeuLogic.HALF, NeuProps.STYLE_OLIVE_GREY, NeuProps.LOOT)
            .defaults("facing", "north", "half", "lower", "style", "olive", "loot", "normal")
            .shapeProps("half")
            .outline("lower", 1, 0, 1.25, 15, 16, 16)
            .outline("upper", 1, 0, 1.25, 15, 15, 16)
            .mount(NeuDef.Mount.FLOOR).material(NeuDef.Material.METAL).tall().rows(3)
            .sound("metal_door", 1.1f).ticks(11, 10)
            .lootVariant("style")
            .profile("supplies").profile("olive", "supplies").profile("grey", "supplies")
            .profile("medical", "medical")
            .part("b7_cities:block/neu/supply_cabinet/{style}_door_w",
                    "", 1, 0, 2, 'y', 90, 0, 0, 0)
            .part("b7_cities:block/neu/supply_cabinet/{style}_door_e",
                    "", 15, 0, 2, 'y', -90, 0, 0, 0)
            .creative("olive", "style", "olive").creative("grey", "style", "grey")
            .creative("medical", "style", "medical");

    /**
     * FOOTLOCKER's outline is inset 0.25 on both x sides. The four creative colors each fill the
     * {color}_lid template, for example rust gives footlocker/rust_lid, and PART_MODELS holds all
     * four.
     */
    public static final NeuDef FOOTLOCKER = NeuDef.container("footlocker")
            .props(NeuLogic.FACING, NeuProps.COLOR_OLIVE_GREY, NeuProps.LOOT)
            .defaults("facing", "north", "color", "olive", "loot", "normal")
            .outline("", 0.25f, 0, 3, 15.75f, 9.25f, 12.75f).mount(NeuDef.Mount.FLOOR)
            .material(NeuDef.Material.METAL).rows(2).sound("metal_lid", 0.9f).ticks(10, 9)
            .profile("personal_effects")
            .part("b7_cities:block/neu/footlocker/{color}_lid",
                    "", 8, 7, 12.25f, 'x', 95, 0, 0, 0)
            .creative("olive", "color", "olive").creative("grey", "color", "grey")
            .creative("rust", "color", "rust").creative("wood", "color", "wood");

    /**
     * SAFE's default mount value, wall, maps through mountBy to IN_WALL, the same Mount passed to
     * mount(), while floor maps to FLOOR. The door template takes two placeholders, so mount=floor
     * with style=keypad gives safe/floor_keypad_door. The four creative entries cover every mount
     * and style pair. Its ticks of 18 and 14 are the largest in this file, and its outline is the
     * full 0–16 cube on all three axes.
     */
    public static final NeuDef SAFE = NeuDef.container("safe")
            .props(NeuLogic.FACING, NeuProps.MOUNT, NeuProps.STYLE_DIAL_KEYPAD, NeuProps.LOOT)
            .defaults("facing", "north", "mount", "wall", "style", "dial", "loot", "normal")
            .outline("", 0, 0, 0, 16, 16, 16).mount(NeuDef.Mount.IN_WALL)
            .mountBy("mount", "wall", NeuDef.Mount.IN_WALL)
            .mountBy("mount", "floor", NeuDef.Mount.FLOOR)
            .material(NeuDef.Material.METAL).rows(1).sound("metal_door", 0.7f).ticks(18, 14)
            .profile("secure_safe")
            .part("b7_cities:block/neu/safe/{mount}_{style}_door",
                    "", 13, 8, 0.5f, 'y', -100, 0, 0, 0)
            .creative("wall_dial", "mount", "wall", "style", "dial")
            .creative("wall_keypad", "mount", "wall", "style", "keypad")
            .creative("floor_dial", "mount", "floor", "style", "dial")
            .creative("floor_keypad", "mount", "floor", "style", "keypad");

    /**
     * SUPPLY_DRUM is the only definition with PLASTIC material. Its lid part is the only one here
     * whose last three numbers are not all zero: it passes 0, 1.5, 0.
     */
    public static final NeuDef SUPPLY_DRUM = NeuDef.container("supply_drum")
            .props(NeuLogic.FACING, NeuProps.COLOR_BLUE_OLIVE, NeuProps.LOOT)
            .defaults("facing", "north", "color", "blue", "loot", "normal")
            .outline("", 1.5f, 0, 0.75f, 14.5f, 15.5f, 14.5f).mount(NeuDef.Mount.FLOOR)
            .material(NeuDef.Material.PLASTIC).rows(2).sound("metal_lid", 1.15f).ticks(10, 8)
            .profile("food")
            .part("b7_cities:block/neu/supply_drum/{color}_lid",
                    "", 8, 13, 13.5f, 'x', 70, 0, 1.5f, 0)
            .creative("blue", "color", "blue").creative("olive", "color", "olive");

    // ---------------------------------------------------------------- decorations

    public static final NeuDef HESCO_BARRIER = NeuDef.deco("hesco_barrier")
            .props(NeuLogic.FACING, NeuProps.HEIGHT, NeuProps.TORN)
            .defaults("facing", "north", "height", "full", "torn", "false")
            .shapeProps("height")
            .outline("full", 0, 0, 0, 16, 16, 16)
            .outline("half", 0, 0, 0, 16, 8, 16)
            .mount(NeuDef.Mount.FLOOR).material(NeuDef.Material.SAND)
            .creative("full", "height", "full").creative("half", "height", "half")
            .creative("full_torn", "height", "full", "torn", "true")
            .creative("half_torn", "height", "half", "torn", "true");

    /**
     * For SANDBAG_WALL, shapeProps names shape then height, so the outline keys join the two
     * values with a comma in that order. For example, shape=corner with height=low selects
     * "corner,low", whose twelve numbers form two boxes of six each. Both loose keys give the same
     * 3.5-high box, so height has no effect on the loose outline, and the loose creative entry
     * sets it to low. Only straight_full_olive sets color; the others keep jute.
     */
    public static final NeuDef SANDBAG_WALL = NeuDef.deco("sandbag_wall")
            .props(NeuLogic.FACING, NeuProps.SHAPE, NeuProps.HEIGHT_FULL_LOW, NeuProps.COLOR_JUTE_OLIVE)
            .defaults("facing", "north", "shape", "single", "height", "full", "color", "jute")
            .shapeProps("shape", "height")
            .outline("single,full", 2, 0, 3, 14, 12, 13)
            .outline("single,low", 2, 0, 3, 14, 8, 13)
            .outline("straight,full", 0, 0, 2, 16, 16, 14)
            .outline("straight,low", 0, 0, 2, 16, 8, 14)
            .outline("corner,full", 2, 0, 2, 16, 16, 14,  2, 0, 14, 14, 16, 16)
            .outline("corner,low", 2, 0, 2, 16, 8, 14,  2, 0, 14, 14, 8, 16)
            .outline("loose,full", 2, 0, 2.5f, 15, 3.5f, 13.5f)
            .outline("loose,low", 2, 0, 2.5f, 15, 3.5f, 13.5f)
            .mount(NeuDef.Mount.FLOOR).material(NeuDef.Material.SAND)
            .creative("straight_full", "shape", "straight", "height", "full")
            .creative("straight_low", "shape", "straight", "height", "low")
            .creative("corner_full", "shape", "corner", "height", "full")
            .creative("corner_low", "shape", "corner", "height", "low")
            .creative("single_full", "shape", "single", "height", "full")
            .creative("single_low", "shape", "single", "height", "low")
            .creative("loose", "shape", "loose", "height", "low")
            .creative("straight_full_olive", "shape", "straight", "height", "full",
                    "color", "olive");

    /**
     * BARBED_WIRE uses the standard HORIZONTAL_AXIS property instead of FACING, so its default
     * pair is axis=x. Custom collision boxes are given only for fence, reaching y 24 against an
     * outline of 16, and for wall_top, reaching 16 against 10.5. The three coil types have
     * outlines but no collision entry. entangle names only the three coil types, not fence or
     * wall_top.
     */
    public static final NeuDef BARBED_WIRE = NeuDef.deco("barbed_wire")
            .props(BlockStateProperties.HORIZONTAL_AXIS, NeuProps.TYPE)
            .defaults("axis", "x", "type", "coil")
            .shapeProps("type")
            .outline("coil", 0, 0, 2.5f, 16, 12, 13.5f)
            .outline("coil_post", 0, 0, 2.5f, 16, 13, 13.5f)
            .outline("coil_cut", 0, 0, 2.5f, 16, 12, 13.5f)
            .outline("fence", 0, 0, 7, 16, 16, 9)
            .outline("wall_top", 0, 0, 3, 16, 10.5f, 13)
            .collision("fence", 0, 0, 7, 16, 24, 9)
            .collision("wall_top", 0, 0, 3, 16, 16, 13)
            .collisionMode(NeuDef.Collision.CUSTOM)
            .mount(NeuDef.Mount.FLOOR).material(NeuDef.Material.METAL)
            .entangle("coil", "coil_post", "coil_cut")
            .creative("coil", "type", "coil").creative("coil_post", "type", "coil_post")
            .creative("coil_cut", "type", "coil_cut").creative("fence", "type", "fence")
            .creative("wall_top", "type", "wall_top");

    /**
     * SHELL_CRATER has no facing property, and its only property is part. The outline is a 1-high
     * slab across the full 16 by 16 footprint, with DECAL collision and noDrop. The creative
     * entries cover the part values single, single_2 and c.
     */
    public static final NeuDef SHELL_CRATER = NeuDef.deco("shell_crater")
            .props(NeuProps.PART).defaults("part", "single")
            .outline("", 0, 0, 0, 16, 1, 16)
            .collisionMode(NeuDef.Collision.DECAL)
            .mount(NeuDef.Mount.FLOOR).material(NeuDef.Material.SAND).noDrop()
            .creative("single", "part", "single").creative("single_2", "part", "single_2")
            .creative("c", "part", "c");

    /**
     * CZECH_HEDGEHOG's outline is inset 1 on each horizontal side and is 15 high. creative("")
     * gives the default rusty=false variant, and the second entry overrides rusty to true.
     */
    public static final NeuDef CZECH_HEDGEHOG = NeuDef.deco("czech_hedgehog")
            .props(NeuLogic.FACING, NeuProps.RUSTY).defaults("facing", "north", "rusty", "false")
            .outline("", 1, 0, 1, 15, 15, 15)
            .mount(NeuDef.Mount.FLOOR).material(NeuDef.Material.METAL)
            .creative("").creative("rusty", "rusty", "true");

    /**
     * DRAGONS_TOOTH builds a stepped outline from four boxes. Each box sits on the one below, at y
     * 0–3, 3–6, 6–9 and 9–14, and is inset one more unit on x and z, from 1–15 down to 4–12. It is
     * the only STONE definition.
     */
    public static final NeuDef DRAGONS_TOOTH = NeuDef.deco("dragons_tooth")
            .props(NeuLogic.FACING, NeuProps.DAMAGED).defaults("facing", "north", "damaged", "false")
            .outline("", 1, 0, 1, 15, 3, 15,  2, 3, 2, 14, 6, 14,  3, 6, 3, 13, 9, 13,
                    4, 9, 4, 12, 14, 12)
            .mount(NeuDef.Mount.FLOOR).material(NeuDef.Material.STONE)
            .creative("").creative("damaged", "damaged", "true");

    /**
     * EMERGENCY_LIGHT's wall outline touches z 16 and its ceiling outline touches y 16. mountBy
     * maps wall to WALL, the same as the mount() fallback, and ceiling to CEILING. The wall_off
     * creative entry sets only mount, so lit keeps its default false, while the two _on entries
     * set lit to true.
     */
    public static final NeuDef EMERGENCY_LIGHT = NeuDef.deco("emergency_light")
            .props(NeuLogic.FACING, NeuProps.MOUNT_WALL_CEILING, BlockStateProperties.LIT)
            .defaults("facing", "north", "mount", "wall", "lit", "false")
            .shapeProps("mount")
            .outline("wall", 4.5f, 4, 11.5f, 11.5f, 11, 16)
            .outline("ceiling", 4.5f, 11, 4.5f, 11.5f, 16, 11.5f)
            .collisionMode(NeuDef.Collision.NONE)
            .mount(NeuDef.Mount.WALL).mountBy("mount", "wall", NeuDef.Mount.WALL)
            .mountBy("mount", "ceiling", NeuDef.Mount.CEILING)
            .material(NeuDef.Material.METAL).light(11)
            .creative("wall_on", "mount", "wall", "lit", "true")
            .creative("ceiling_on", "mount", "ceiling", "lit", "true")
            .creative("wall_off", "mount", "wall");

    /**
     * CAMO_NET is the only FREE mount here and has no collision. Its three outlines are a thin
     * layer at y 13–15 for flat, the full cube for slope and a 2-deep layer at z 14–16 for wall.
     * The six creative entries cover three shapes by two colors.
     */
    public static final NeuDef CAMO_NET = NeuDef.deco("camo_net")
            .props(NeuLogic.FACING, NeuProps.SHAPE_FLAT_SLOPE, NeuProps.COLOR_WOODLAND_DESERT)
            .defaults("facing", "north", "shape", "flat", "color", "woodland")
            .shapeProps("shape")
            .outline("flat", 0, 13, 0, 16, 15, 16)
            .outline("slope", 0, 0, 0, 16, 16, 16)
            .outline("wall", 0, 0, 14, 16, 16, 16)
            .collisionMode(NeuDef.Collision.NONE)
            .mount(NeuDef.Mount.FREE).material(NeuDef.Material.CLOTH)
            .creative("flat_woodland", "shape", "flat", "color", "woodland")
            .creative("slope_woodland", "shape", "slope", "color", "woodland")
            .creative("wall_woodland", "shape", "wall", "color", "woodland")
            .creative("flat_desert", "shape", "flat", "color", "desert")
            .creative("slope_desert", "shape", "slope", "color", "desert")
            .creative("wall_desert", "shape", "wall", "color", "desert");

    /**
     * CONTROL_PANEL's three _on creative entries set lit to true. bunker_off sets only style, so
     * lit stays false from the defaults. The panel uses light(6).
     */
    public static final NeuDef CONTROL_PANEL = NeuDef.deco("control_panel")
            .props(NeuLogic.FACING, NeuProps.STYLE_BUNKER_RADAR, BlockStateProperties.LIT)
            .defaults("facing", "north", "style", "bunker", "lit", "false")
            .outline("", 0, 0, 2.5f, 16, 16, 16)
            .mount(NeuDef.Mount.FLOOR).material(NeuDef.Material.METAL).light(6)
            .creative("bunker_on", "style", "bunker", "lit", "true")
            .creative("radar_on", "style", "radar", "lit", "true")
            .creative("power_on", "style", "power", "lit", "true")
            .creative("bunker_off", "style", "bunker");

    /**
     * AIR_FILTER_UNIT's lower half uses three boxes of six numbers. The third lower box, at x and
     * z 9.5–12.5, runs to y 16 and lies inside the x and z span of the single upper box, 8.5–13.5
     * by 8–13.5.
     */
    public static final NeuDef AIR_FILTER_UNIT = NeuDef.deco("air_filter_unit")
            .props(NeuLogic.FACING, NeuLogic.HALF).defaults("facing", "north", "half", "lower")
            .shapeProps("half")
            .outline("lower", 2, 0, 7, 14, 11, 16,  2, 0, 1.5f, 8, 13, 7.5f,
                    9.5f, 11, 9.5f, 12.5f, 16, 12.5f)
            .outline("upper", 8.5f, 0, 8, 13.5f, 16, 13.5f)
            .mount(NeuDef.Mount.FLOOR).material(NeuDef.Material.METAL).tall()
            .creative("");

    /**
     * DECON_SHOWER's lower half is a 1.5-high floor plate plus a post at x 1.5–4.5 and z 11.5–14.5
     * that runs to 16. The upper half continues that post to y 13 and adds a box at y 10.5–13 that
     * reaches across to x 10.5.
     */
    public static final NeuDef DECON_SHOWER = NeuDef.deco("decon_shower")
            .props(NeuLogic.FACING, NeuLogic.HALF).defaults("facing", "north", "half", "lower")
            .shapeProps("half")
            .outline("lower", 1, 0, 1, 15, 1.5f, 15,  1.5f, 0, 11.5f, 4.5f, 16, 14.5f)
            .outline("upper", 1.5f, 0, 11.5f, 4.5f, 13, 14.5f,  2, 10.5f, 5.5f, 10.5f,
                    13, 13.5f)
            .mount(NeuDef.Mount.FLOOR).material(NeuDef.Material.METAL).tall()
            .creative("");

    /**
     * KEYCARD_READER has a single outline, so it needs no shapeProps. The outline sits at z
     * 13.5–16, flush with one face, and has no collision. The creative entries cover the three
     * status values.
     */
    public static final NeuDef KEYCARD_READER = NeuDef.deco("keycard_reader")
            .props(NeuLogic.FACING, NeuProps.STATUS).defaults("facing", "north", "status", "locked")
            .outline("", 5.5f, 2, 13.5f, 10.5f, 12, 16)
            .collisionMode(NeuDef.Collision.NONE)
            .mount(NeuDef.Mount.WALL).material(NeuDef.Material.METAL)
            .creative("locked", "status", "locked").creative("open", "status", "open")
            .creative("broken", "status", "broken");

    /**
     * MILITARY_SIGN has one creative entry for each variant from 0 to 15, plus 4_post, the only
     * entry that sets mount to post. mountBy maps post to FLOOR and wall to WALL. The post outline
     * spans y 0–16 at z 8–10.5, while the wall outline sits at z 15.5–16.
     */
    public static final NeuDef MILITARY_SIGN = NeuDef.deco("military_sign")
            .props(NeuLogic.FACING, NeuProps.VARIANT, NeuProps.MOUNT_WALL_POST)
            .defaults("facing", "north", "variant", "0", "mount", "wall")
            .shapeProps("mount")
            .outline("wall", 0.5f, 2, 15.5f, 15.5f, 14, 16)
            .outline("post", 0.5f, 0, 8, 15.5f, 16, 10.5f)
            .collisionMode(NeuDef.Collision.NONE)
            .mount(NeuDef.Mount.WALL).mountBy("mount", "wall", NeuDef.Mount.WALL)
            .mountBy("mount", "post", NeuDef.Mount.FLOOR)
            .material(NeuDef.Material.METAL)
            .creative("0", "variant", "0").creative("1", "variant", "1")
            .creative("2", "variant", "2").creative("3", "variant", "3")
            .creative("4", "variant", "4").creative("5", "variant", "5")
            .creative("6", "variant", "6").creative("7", "variant", "7")
            .creative("8", "variant", "8").creative("9", "variant", "9")
            .creative("10", "variant", "10").creative("11", "variant", "11")
            .creative("12", "variant", "12").creative("13", "variant", "13")
            .creative("14", "variant", "14").creative("15", "variant", "15")
            .creative("4_post", "variant", "4", "mount", "post");

    /**
     * WALL_MAP has one 1.25-deep outline at z 14.75–16 for every part value. All entries use
     * variant 0 except single_1, and the four corner parts appear only with variant 0.
     */
    public static final NeuDef WALL_MAP = NeuDef.deco("wall_map")
            .props(NeuLogic.FACING, NeuProps.PART_SINGLE_TOP_LEFT, NeuProps.VARIANT_0_1)
            .defaults("facing", "north", "part", "single", "variant", "0")
            .outline("", 0, 0, 14.75f, 16, 16, 16)
            .collisionMode(NeuDef.Collision.NONE)
            .mount(NeuDef.Mount.WALL).material(NeuDef.Material.PAPER)
            .creative("single_0", "part", "single", "variant", "0")
            .creative("single_1", "part", "single", "variant", "1")
            .creative("top_left_0", "part", "top_left", "variant", "0")
            .creative("top_right_0", "part", "top_right", "variant", "0")
            .creative("bottom_left_0", "part", "bottom_left", "variant", "0")
            .creative("bottom_right_0", "part", "bottom_right", "variant", "0");

    /**
     * MAP_TABLE has no facing; its only property is part, defaulting to single. Every part value
     * uses the same full-cube outline. The creative entries list single and the four parts nw, ne,
     * sw and se.
     */
    public static final NeuDef MAP_TABLE = NeuDef.deco("map_table")
            .props(NeuProps.PART_SINGLE_NW).defaults("part", "single")
            .outline("", 0, 0, 0, 16, 16, 16)
            .mount(NeuDef.Mount.FLOOR).material(NeuDef.Material.WOOD)
            .creative("single", "part", "single").creative("nw", "part", "nw")
            .creative("ne", "part", "ne").creative("sw", "part", "sw").creative("se", "part", "se");

    /**
     * FIELD_RADIO's off entry passes no pairs, so lit stays at its default false. It sets
     * collision to NONE and uses light(4).
     */
    public static final NeuDef FIELD_RADIO = NeuDef.deco("field_radio")
            .props(NeuLogic.FACING, BlockStateProperties.LIT).defaults("facing", "north", "lit", "false")
            .outline("", 2.5f, 0, 4.5f, 13, 8, 12)
            .collisionMode(NeuDef.Collision.NONE)
            .mount(NeuDef.Mount.FLOOR).material(NeuDef.Material.METAL).light(4)
            .creative("on", "lit", "true").creative("off");

    /**
     * JERRYCAN's outline widens with count while keeping a height of 11.5. Count 1 spans x 4–12
     * and z 6–10, count 2 widens x to 0.5–16, count 3 deepens z to 3–12.5, and count 4 spans x
     * 0–16. Creative entries use only counts 1 and 4, in three colors.
     */
    public static final NeuDef JERRYCAN = NeuDef.deco("jerrycan")
            .props(NeuLogic.FACING, NeuProps.COUNT, NeuProps.COLOR_OLIVE_RED)
            .defaults("facing", "north", "count", "1", "color", "olive")
            .shapeProps("count")
            .outline("1", 4, 0, 6, 12, 11.5f, 10)
            .outline("2", 0.5f, 0, 6, 16, 11.5f, 10)
            .outline("3", 0.5f, 0, 3, 16, 11.5f, 12.5f)
            .outline("4", 0, 0, 3, 16, 11.5f, 12.5f)
            .mount(NeuDef.Mount.FLOOR).material(NeuDef.Material.METAL)
            .creative("1_olive", "count", "1", "color", "olive")
            .creative("4_olive", "count", "4", "color", "olive")
            .creative("1_red", "count", "1", "color", "red")
            .creative("4_red", "count", "4", "color", "red")
            .creative("1_sand", "count", "1", "color", "sand")
            .creative("4_sand", "count", "4", "color", "sand");

    /**
     * GAS_MASK_RACK uses one outline for every count. Its creative entries are listed from 3 down
     * to 1.
     */
    public static final NeuDef GAS_MASK_RACK = NeuDef.deco("gas_mask_rack")
            .props(NeuLogic.FACING, NeuProps.COUNT_1_3).defaults("facing", "north", "count", "1")
            .outline("", 1, 3.5f, 12, 15, 13, 16)
            .collisionMode(NeuDef.Collision.NONE)
            .mount(NeuDef.Mount.WALL).material(NeuDef.Material.CLOTH)
            .creative("3", "count", "3").creative("2", "count", "2").creative("1", "count", "1");

    /**
     * SHELL_CASINGS has no facing. It is a 1-high floor decal that drops nothing, with four
     * variants, 0 to 3.
     */
    public static final NeuDef SHELL_CASINGS = NeuDef.deco("shell_casings")
            .props(NeuProps.VARIANT_0_3).defaults("variant", "0")
            .outline("", 0, 0, 0, 16, 1, 16)
            .collisionMode(NeuDef.Collision.DECAL)
            .mount(NeuDef.Mount.FLOOR).material(NeuDef.Material.METAL).noDrop()
            .creative("0", "variant", "0").creative("1", "variant", "1")
            .creative("2", "variant", "2").creative("3", "variant", "3");

    /**
     * SEARCHLIGHT's light(15) is the highest value in this file. Unlike the field radio, it makes
     * no collisionMode call.
     */
    public static final NeuDef SEARCHLIGHT = NeuDef.deco("searchlight")
            .props(NeuLogic.FACING, BlockStateProperties.LIT).defaults("facing", "north", "lit", "false")
            .outline("", 2.5f, 0, 2, 13.5f, 15.75f, 13.5f)
            .mount(NeuDef.Mount.FLOOR).material(NeuDef.Material.METAL).light(15)
            .creative("on", "lit", "true").creative("off");

    /**
     * ID_BADGE is a 0.5-high paper decal with noDrop and four variants, 0 to 3.
     */
    public static final NeuDef ID_BADGE = NeuDef.deco("id_badge")
            .props(NeuLogic.FACING, NeuProps.VARIANT_0_3).defaults("facing", "north", "variant", "0")
            .outline("", 4, 0, 2, 12, 0.5f, 11)
            .collisionMode(NeuDef.Collision.DECAL)
            .mount(NeuDef.Mount.FLOOR).material(NeuDef.Material.PAPER).noDrop()
            .creative("0", "variant", "0").creative("1", "variant", "1")
            .creative("2", "variant", "2").creative("3", "variant", "3");

    /**
     * IV_STAND's outline is a 2.5-high base plus a 2-wide pole at x and z 7–9. The pole runs to y
     * 30, well above the 16 that full-cube outlines here reach.
     */
    public static final NeuDef IV_STAND = NeuDef.deco("iv_stand")
            .props(NeuLogic.FACING, NeuProps.BAG).defaults("facing", "north", "bag", "saline")
            .outline("", 3, 0, 3, 13, 2.5f, 13,  7, 2.5f, 7, 9, 30, 9)
            .mount(NeuDef.Mount.FLOOR).material(NeuDef.Material.METAL)
            .creative("saline", "bag", "saline").creative("blood", "bag", "blood")
            .creative("empty", "bag", "empty");

    /**
     * SOLAR_PANEL follows the Czech hedgehog pattern: an unnamed default variant, plus one entry
     * that overrides damaged to true.
     */
    public static final NeuDef SOLAR_PANEL = NeuDef.deco("solar_panel")
            .props(NeuLogic.FACING, NeuProps.DAMAGED).defaults("facing", "north", "damaged", "false")
            .outline("", 1, 0, 2.5f, 15, 12, 12.5f)
            .mount(NeuDef.Mount.FLOOR).material(NeuDef.Material.METAL)
            .creative("").creative("damaged", "damaged", "true");

    /**
     * WALL_CLOCK's outline is 1.5 deep at z 14.5–16 and has no collision. It is WOOD, with four
     * variants.
     */
    public static final NeuDef WALL_CLOCK = NeuDef.deco("wall_clock")
            .props(NeuLogic.FACING, NeuProps.VARIANT_0_3).defaults("facing", "north", "variant", "0")
            .outline("", 3, 4, 14.5f, 13, 15, 16)
            .collisionMode(NeuDef.Collision.NONE)
            .mount(NeuDef.Mount.WALL).material(NeuDef.Material.WOOD)
            .creative("0", "variant", "0").creative("1", "variant", "1")
            .creative("2", "variant", "2").creative("3", "variant", "3");

    /**
     * SATELLITE_DISH's wall outline extends to z 16 and starts at y 2, while the floor outline
     * stops at z 15 and starts at y 0. mountBy maps each mount value to the matching Mount, and
     * floor is also the mount() fallback.
     */
    public static final NeuDef SATELLITE_DISH = NeuDef.deco("satellite_dish")
            .props(NeuLogic.FACING, NeuProps.MOUNT_FLOOR_WALL)
            .defaults("facing", "north", "mount", "floor")
            .shapeProps("mount")
            .outline("floor", 3, 0, 1, 13, 15, 15)
            .outline("wall", 3, 2, 1, 13, 15, 16)
            .mount(NeuDef.Mount.FLOOR).mountBy("mount", "floor", NeuDef.Mount.FLOOR)
            .mountBy("mount", "wall", NeuDef.Mount.WALL).material(NeuDef.Material.METAL)
            .creative("floor", "mount", "floor").creative("wall", "mount", "wall");

    /**
     * CLOTHES_RACK's outline rises to y 27, taller than one full-cube outline.
     */
    public static final NeuDef CLOTHES_RACK = NeuDef.deco("clothes_rack")
            .props(NeuLogic.FACING, NeuProps.LOAD).defaults("facing", "north", "load", "clothes")
            .outline("", 1, 0, 4, 15, 27, 12)
            .mount(NeuDef.Mount.FLOOR).material(NeuDef.Material.METAL)
            .creative("clothes", "load", "clothes").creative("empty", "load", "empty");

    /**
     * DEAD_SOLDIER's outline depends only on pose: 7 high when lying and 14 when sitting. It has
     * no collision and drops nothing. The six creative entries cover two poses by three uniforms.
     */
    public static final NeuDef DEAD_SOLDIER = NeuDef.deco("dead_soldier")
            .props(NeuLogic.FACING, NeuProps.POSE, NeuProps.UNIFORM)
            .defaults("facing", "north", "pose", "lying", "uniform", "woodland")
            .shapeProps("pose")
            .outline("lying", 1, 0, 0, 15, 7, 16)
            .outline("sitting", 1.5f, 0, 0, 14.5f, 14, 16)
            .collisionMode(NeuDef.Collision.NONE)
            .mount(NeuDef.Mount.FLOOR).material(NeuDef.Material.CLOTH).noDrop()
            .creative("lying_woodland", "pose", "lying", "uniform", "woodland")
            .creative("lying_desert", "pose", "lying", "uniform", "desert")
            .creative("lying_dark", "pose", "lying", "uniform", "dark")
            .creative("sitting_woodland", "pose", "sitting", "uniform", "woodland")
            .creative("sitting_desert", "pose", "sitting", "uniform", "desert")
            .creative("sitting_dark", "pose", "sitting", "uniform", "dark");

    /**
     * PAPER_MAP is a 0.75-high floor decal with noDrop and three variants, 0 to 2.
     */
    public static final NeuDef PAPER_MAP = NeuDef.deco("paper_map")
            .props(NeuLogic.FACING, NeuProps.VARIANT_0_2).defaults("facing", "north", "variant", "0")
            .outline("", 1.5f, 0, 2.5f, 14.5f, 0.75f, 13.5f)
            .collisionMode(NeuDef.Collision.DECAL)
            .mount(NeuDef.Mount.FLOOR).material(NeuDef.Material.PAPER).noDrop()
            .creative("0", "variant", "0").creative("1", "variant", "1")
            .creative("2", "variant", "2");

    /**
     * ALL lists all 36 NeuDef constants declared above, in declaration order. It must stay below
     * them: static fields initialize in textual order, and List.of throws a NullPointerException
     * on a null element. The list is immutable and written by hand, so a new constant belongs in
     * it only if it is added here explicitly.
     */
    public static final List<NeuDef> ALL = List.of(
            MILITARY_CRATE, AMMO_CAN, WEAPON_CRATE, WEAPON_LOCKER, SUPPLY_CABINET, FOOTLOCKER,
            SAFE, SUPPLY_DRUM,
            HESCO_BARRIER, SANDBAG_WALL, BARBED_WIRE, SHELL_CRATER, CZECH_HEDGEHOG,
            DRAGONS_TOOTH,
            EMERGENCY_LIGHT, CAMO_NET, CONTROL_PANEL, AIR_FILTER_UNIT, DECON_SHOWER,
            KEYCARD_READER,
            MILITARY_SIGN, WALL_MAP, MAP_TABLE, FIELD_RADIO, JERRYCAN, GAS_MASK_RACK,
            SHELL_CASINGS,
            SEARCHLIGHT, ID_BADGE, IV_STAND, SOLAR_PANEL, WALL_CLOCK, SATELLITE_DISH,
            CLOTHES_RACK, DEAD_SOLDIER, PAPER_MAP);

    /** Lid/door part models of the container blocks. */
    public static final List<String> PART_MODELS = List.of(
            "b7_cities:block/neu/military_crate/ammo_lid",
            "b7_cities:block/neu/military_crate/rations_lid",
            "b7_cities:block/neu/military_crate/medical_lid",
            "b7_cities:block/neu/military_crate/gear_lid",
            "b7_cities:block/neu/military_crate/supplies_lid",
            "b7_cities:block/neu/ammo_can/base_lid",
            "b7_cities:block/neu/weapon_crate/false_olive_lid",
            "b7_cities:block/neu/weapon_crate/false_sand_lid",
            "b7_cities:block/neu/weapon_crate/true_olive_lid",
            "b7_cities:block/neu/weapon_crate/true_sand_lid",
            "b7_cities:block/neu/weapon_locker/steel_door_e",
            "b7_cities:block/neu/weapon_locker/steel_door_w",
            "b7_cities:block/neu/weapon_locker/mesh_door_e",
            "b7_cities:block/neu/weapon_locker/mesh_door_w",
            "b7_cities:block/neu/supply_cabinet/olive_door_e",
            "b7_cities:block/neu/supply_cabinet/olive_door_w",
            "b7_cities:block/neu/supply_cabinet/grey_door_e",
            "b7_cities:block/neu/supply_cabinet/grey_door_w",
            "b7_cities:block/neu/supply_cabinet/medical_door_e",
            "b7_cities:block/neu/supply_cabinet/medical_door_w",
            "b7_cities:block/neu/footlocker/olive_lid",
            "b7_cities:block/neu/footlocker/grey_lid",
            "b7_cities:block/neu/footlocker/rust_lid",
            "b7_cities:block/neu/footlocker/wood_lid",
            "b7_cities:block/neu/safe/wall_dial_door",
            "b7_cities:block/neu/safe/wall_keypad_door",
            "b7_cities:block/neu/safe/floor_dial_door",
            "b7_cities:block/neu/safe/floor_keypad_door",
            "b7_cities:block/neu/supply_drum/blue_lid",
            "b7_cities:block/neu/supply_drum/olive_lid"
    );
}
