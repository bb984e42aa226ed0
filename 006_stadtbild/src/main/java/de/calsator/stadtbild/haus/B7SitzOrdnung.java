/*
 * Rearranges furniture blocks in a map from packed positions to block states and returns only the
 * positions it changes, with air meaning removal. ordnen reads through a Zugriff view that prefers
 * pending changes, so each rule sees the decisions made before it. It walks every furniture
 * position in ascending key order to remove, turn or clear pieces, then fits sofa shapes to their
 * neighbours, then runs regeln3 and regeln4 inside a try. Fronts come from the id lists
 * FRONT_GEGEN and FRONT_VORNE, and moves happen only where Setzbar allows and are recorded as
 * target to origin. plot runs the pass over a Puffer and writes the result back.
 */
package de.calsator.stadtbild.haus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Ordnet die Einrichtung eines Innenraums: Sitze werden zum Tisch gedreht,
 * Schränke und Regale mit der Front in den Raum gestellt, Hängeobjekte an
 * Wände gebracht und unpassende Stücke entfernt.
 *
 * <p>Abschaltbar über {@code b7.moebelordnung=false}.
 */
public final class B7SitzOrdnung {

    /**
     * True unless the property is exactly "false"; a missing property or any other value leaves it
     * on. It is read once when the class initialises, so setting the property later has no effect.
     * Both the four-argument ordnen and plot return without changes when it is false.
     */
    static final boolean AN =
            !"false".equals(System.getProperty("b7.moebelordnung"));

    /**
     * The four horizontal directions in a fixed order. Loops that take the first side meeting a
     * condition stop at the first match, so when several sides qualify, north wins, then east,
     * south and west.
     */
    private static final Direction[] SEITEN = {
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST };

    /** Lesezugriff auf den aktuellen Stand, bereits Geändertes eingeschlossen. */
    public interface Zugriff {
        /** Blockzustand an einer Welt-Position oder null. */
        BlockState get(int x, int y, int z);
    }

    /** Ob an einer Welt-Position gesetzt werden darf. */
    public interface Setzbar { boolean ok(long welt); }

    /**
     * Matched with find() against the name without namespace, so any substring counts. The
     * lookbehind keeps "workbench" from matching bench, while "bench_wood" or "lab_bench" still
     * match.
     */
    static final Pattern SITZ = Pattern.compile("(sofa|chair|stool|hocker|stuhl|sessel|armchair|(?<!work)bench|sitzbank|couch)");
    /**
     * A substring hit is enough, so "office_desk" and "table_wood" both count. istTisch then drops
     * names that also match KEIN_TISCH, so "lamp_table" and "bedside_table" are not tables.
     */
    static final Pattern TISCH = Pattern.compile("(table|tisch|desk|stammtisch|can_zhuo)");
    // Nachttische, Schneidebretter, Tennis-, Billard- und Lampentische sind keine Tische.
    static final Pattern KEIN_TISCH = Pattern.compile("(night|bedside|cutting|tennis|billard|pool|lamp)");

    // Ladentheke, Küche - Mobiliar in einer Zeile, nicht um einen Tisch.
    static final Pattern ZEILE = Pattern.compile("(kitchen|counter|theke|sink|stove|oven|herd|spuele|cabinetry|coffee_bar|cake_display|fryer|sauce_bar)");

    // Möbel, die an eine Wand gehören
    static final Pattern WANDMOEBEL = Pattern.compile("(cabinet|shelf|regal|fridge|wardrobe|schrank|kitchen|stove|oven|sink|drawer|bookcase|dresser|kommode|locker|washing|spind)");

    // Hohe Möbel; die Reihengondeln (GONDEL) zählen nicht dazu.
    static final Pattern HOCH = Pattern.compile("(storage_cabinet|tall|hochschrank|fridge|kuehlschrank|wardrobe|kleiderschrank|bookcase|bookshelf|cupboard|locker|spind)");
    /**
     * Excludes rows of shelving from two rules: the tall-furniture rule in ordnen and the cabinet
     * turning at the end of regeln3. For example "store_shelf" and "metal_shelf" match here.
     */
    static final Pattern GONDEL = Pattern.compile("(store_shelf|pharmacy_shelf|utility_shelf|metal_shelf|regal_lager|regal_markt|fach_|gondel|rack|vending|automat)");

    // Blöcke ohne sichere Vorderseite
    static final Pattern OHNEFRONT = Pattern.compile(
            "(fallen|trash|bag|sack|muell|bin|pallet|drum|barrel|carton|crate|box"
          + "|kiste|lamp|sign|poster|litter|debris|blood|food|bottle|paper|broken|scrap|rubble)");

    // Ids, deren facing der Vorderseite entgegen zeigt
    static final Set<String> FRONT_GEGEN = Set.of(
            "b7_furniture:television",
            "b7_decor:bed",
            "b7_decor:indoorgarbagebin",
            "b7_decor:ironsheetstaircase_1",
            "b7_decor:lamp_panel_wired",
            "b7_decor:medical_bed",
            "b7_decor:monitor",
            "b7_decor:shelf_2",
            "b7_decor:stretcher",
            "b7_decor:trashbag_2",
            "b7_furniture:acacia_drawer",
            "b7_furniture:birch_chair",
            "b7_furniture:birch_desk",
            "b7_furniture:birch_drawer",
            "b7_furniture:birch_kitchen_cabinetry",
            "b7_furniture:birch_kitchen_drawer",
            "b7_furniture:birch_kitchen_sink",
            "b7_furniture:birch_storage_cabinet",
            "b7_furniture:black_kitchen_drawer",
            "b7_furniture:black_kitchen_storage_cabinet",
            "b7_furniture:black_sofa",
            "b7_furniture:blue_kitchen_cabinetry",
            "b7_furniture:blue_kitchen_storage_cabinet",
            "b7_furniture:blue_sofa",
            "b7_furniture:brown_sofa",
            "b7_furniture:computer",
            "b7_furniture:dark_freezer",
            "b7_furniture:dark_fridge",
            "b7_furniture:dark_oak_chair",
            "b7_furniture:dark_oak_desk",
            "b7_furniture:dark_oak_drawer",
            "b7_furniture:dark_oak_kitchen_cabinetry",
            "b7_furniture:dark_oak_kitchen_sink",
            "b7_furniture:dark_range_hood",
            "b7_furniture:dark_stove",
            "b7_furniture:gray_kitchen_cabinetry",
            "b7_furniture:gray_kitchen_drawer",
            "b7_furniture:gray_kitchen_sink",
            "b7_furniture:gray_sofa",
            "b7_furniture:green_sofa",
            "b7_furniture:jungle_drawer",
            "b7_furniture:jungle_kitchen_cabinetry",
            "b7_furniture:jungle_kitchen_sink",
            "b7_furniture:light_freezer",
            "b7_furniture:light_fridge",
            "b7_furniture:light_gray_kitchen_sink",
            "b7_furniture:light_gray_sofa",
            "b7_furniture:light_microwave",
            "b7_furniture:light_range_hood",
            "b7_furniture:light_stove",
            "b7_furniture:oak_basin",
            "b7_furniture:oak_chair",
            "b7_furniture:oak_desk",
            "b7_furniture:oak_drawer",
            "b7_furniture:oak_kitchen_cabinetry",
            "b7_furniture:oak_kitchen_drawer",
            "b7_furniture:oak_kitchen_sink",
            "b7_furniture:oak_kitchen_storage_cabinet",
            "b7_furniture:oak_storage_cabinet",
            "b7_furniture:oak_toilet",
            "b7_furniture:red_sofa",
            "b7_furniture:spruce_chair",
            "b7_furniture:spruce_drawer",
            "b7_furniture:spruce_kitchen_cabinetry",
            "b7_furniture:spruce_kitchen_sink",
            "b7_furniture:spruce_storage_cabinet",
            "b7_furniture:white_basin",
            "b7_furniture:white_cooler",
            "b7_furniture:white_kitchen_cabinetry",
            "b7_furniture:white_kitchen_drawer",
            "b7_furniture:white_kitchen_sink",
            "b7_furniture:white_kitchen_storage_cabinet",
            "b7_furniture:white_sofa",
            "b7_furniture:white_toilet",
            "b7_furniture:workbench",
            "b7_ruins:bed_wood__r90",
            "b7_ruins:filing_cabinet__r180",
            "b7_ruins:mattress",
            "b7_ruins:sleeping_bag"
    );

    /**
     * Ids whose facing value is the front itself. front() checks FRONT_GEGEN first, so an id in
     * both sets counts as reversed. An id in neither set has no known front: ordnen's first pass
     * then only looks at it if it is a table, and mitFront writes the wanted direction into facing
     * unchanged.
     */
    static final Set<String> FRONT_VORNE = Set.of(
            "b7_decor:alightswitch",
            "b7_decor:blackboard",
            "b7_decor:blackboard_10",
            "b7_decor:blackboard_2",
            "b7_decor:blackluggage",
            "b7_decor:blood_2",
            "b7_decor:blood_3",
            "b7_decor:book",
            "b7_decor:bucket",
            "b7_decor:bullethole",
            "b7_decor:cabinet",
            "b7_decor:calendar",
            "b7_decor:carton",
            "b7_decor:carton_3",
            "b7_decor:centrifuge",
            "b7_decor:chair",
            "b7_decor:chemicalprotectiveclothing",
            "b7_decor:closestool",
            "b7_decor:coffee_machine",
            "b7_decor:corkboard",
            "b7_decor:crack",
            "b7_decor:crt",
            "b7_decor:desk",
            "b7_decor:desk_3",
            "b7_decor:dolly",
            "b7_decor:draw",
            "b7_decor:draw_2",
            "b7_decor:draw_4",
            "b7_decor:electricbox",
            "b7_decor:exit",
            "b7_decor:fire_extinguisher",
            "b7_decor:firstaidkit",
            "b7_decor:foldingchair",
            "b7_decor:freezer",
            "b7_decor:fridge",
            "b7_decor:fridge_2",
            "b7_decor:gastank",
            "b7_decor:generator",
            "b7_decor:gravestone",
            "b7_decor:greyluggage",
            "b7_decor:hangingclothes",
            "b7_decor:insulationcabinet",
            "b7_decor:jar",
            "b7_decor:knapsack",
            "b7_decor:lamp_desk",
            "b7_decor:lamp_table",
            "b7_decor:lamp_wall_outdoor",
            "b7_decor:lamp_warning",
            "b7_decor:lockers",
            "b7_decor:lockers_2",
            "b7_decor:luggage",
            "b7_decor:medicalbox",
            "b7_decor:metalcabinet",
            "b7_decor:metaldrawer",
            "b7_decor:microscope",
            "b7_decor:microwaveoven",
            "b7_decor:mirror",
            "b7_decor:missingpersonnotice",
            "b7_decor:office_chair",
            "b7_decor:officedrawers_1",
            "b7_decor:officedrawers_2",
            "b7_decor:officepartitiondesk",
            "b7_decor:oildrum",
            "b7_decor:oldtv",
            "b7_decor:plasticbox",
            "b7_decor:plasticbox_2",
            "b7_decor:plasticbox_3",
            "b7_decor:plasticbox_4",
            "b7_decor:plasticchair",
            "b7_decor:pottedplant",
            "b7_decor:pottedplant_2",
            "b7_decor:printer",
            "b7_decor:radiator",
            "b7_decor:radio",
            "b7_decor:recordingmachine",
            "b7_decor:redbrick",
            "b7_decor:redluggage",
            "b7_decor:shelf",
            "b7_decor:shelf_3",
            "b7_decor:shelf_4",
            "b7_decor:sign_board",
            "b7_decor:sign_brass",
            "b7_decor:sign_enamel",
            "b7_decor:sign_info",
            "b7_decor:sign_official",
            "b7_decor:sign_paper",
            "b7_decor:sign_plastic",
            "b7_decor:sign_spray",
            "b7_decor:sign_warning",
            "b7_decor:speaker",
            "b7_decor:stroller",
            "b7_decor:teddybear",
            "b7_decor:theserver",
            "b7_decor:toilet_signs_2",
            "b7_decor:toolbox",
            "b7_decor:trashcan",
            "b7_decor:trashcan_2",
            "b7_decor:twaterpipe_1",
            "b7_decor:twaterpipe_2",
            "b7_decor:vendingmachine",
            "b7_decor:ventilationopening_2",
            "b7_decor:ventilationopening_3",
            "b7_decor:washbasin",
            "b7_decor:washingmachine",
            "b7_decor:waterdispenser",
            "b7_decor:weapon_rack_4",
            "b7_decor:wheelchair",
            "b7_decor:woodencabinet",
            "b7_decor:woodencrate",
            "b7_decor:woodendrawer",
            "b7_furniture:dienst_amt_akten",
            "b7_furniture:dienst_amt_schreibtisch",
            "b7_furniture:dienst_arzt_empfang",
            "b7_furniture:dienst_arzt_liege",
            "b7_furniture:dienst_arzt_medschrank",
            "b7_furniture:dienst_arzt_ultraschall",
            "b7_furniture:dienst_bank_schliessfach",
            "b7_furniture:dienst_fw_atemschutz",
            "b7_furniture:dienst_fw_schlauch",
            "b7_furniture:dienst_fw_spind",
            "b7_furniture:dienst_pol_funk",
            "b7_furniture:dienst_pol_waffenschrank",
            "b7_furniture:dienst_post_postfach",
            "b7_furniture:fach_apo_impfkuehl",
            "b7_furniture:fach_apo_regal",
            "b7_furniture:fach_apo_schubladen",
            "b7_furniture:garage_roller_silver_5x5",
            "b7_furniture:gastro_beer_keg_stack",
            "b7_furniture:gastro_bread_rack",
            "b7_furniture:gastro_cake_display",
            "b7_furniture:gastro_coffee_bar",
            "b7_furniture:gastro_deck_oven",
            "b7_furniture:gastro_fryer",
            "b7_furniture:gastro_glass_shelf",
            "b7_furniture:gastro_hot_counter",
            "b7_furniture:gastro_meat_hooks",
            "b7_furniture:gastro_pizza_oven",
            "b7_furniture:gastro_sauce_bar",
            "b7_furniture:kueche_haengeschrank_weiss",
            "b7_furniture:laden2_wasch_trockner",
            "b7_furniture:markt_crate_stack",
            "b7_furniture:markt_gondola_cans",
            "b7_furniture:markt_gondola_drinks",
            "b7_furniture:markt_gondola_dry",
            "b7_furniture:regal_buch1",
            "b7_furniture:regal_buch2",
            "b7_furniture:regal_elektro1",
            "b7_furniture:regal_elektro2",
            "b7_furniture:regal_lager1",
            "b7_furniture:regal_lager2",
            "b7_furniture:regal_markt1_house",
            "b7_furniture:regal_markt2_cans",
            "b7_furniture:regal_markt2_drinks",
            "b7_furniture:regal_markt2_house",
            "b7_furniture:regal_mode1",
            "b7_furniture:regal_mode2",
            "b7_furniture:saw_blade_grinder",
            "b7_furniture:saw_blade_rack",
            "b7_furniture:saw_chip_boiler",
            "b7_furniture:saw_kiln",
            "b7_furniture:staender_gasmasken",
            "b7_furniture:staender_kleider1",
            "b7_furniture:staender_kleider2",
            "b7_furniture:staender_reagenzglas",
            "b7_furniture:staender_waffen2",
            "b7_furniture:treat_blower",
            "b7_furniture:treat_chem_tank",
            "b7_furniture:treat_control_bank",
            "b7_furniture:treat_filter_module",
            "b7_furniture:treat_fume_hood",
            "b7_furniture:treat_mimic_wall",
            "b7_furniture:treat_pump_vertical",
            "b7_furniture:waschsalon_trockner_turm",
            "b7_furniture:waschsalon_waschreihe",
            "b7_furniture:waterworks_chlorinator",
            "b7_furniture:waterworks_fuse_panel",
            "b7_furniture:waterworks_genset",
            "b7_furniture:waterworks_meter_run",
            "b7_furniture:waterworks_pressure_vessel",
            "b7_furniture:waterworks_pump_set",
            "b7_furniture:waterworks_valve_manifold",
            "b7_ruins:ac_unit",
            "b7_ruins:ammo_can",
            "b7_ruins:armchair",
            "b7_ruins:backpack_dark",
            "b7_ruins:basket",
            "b7_ruins:bed_wood",
            "b7_ruins:bench_concrete",
            "b7_ruins:bench_wood",
            "b7_ruins:bookshelf_wide",
            "b7_ruins:bunk_bed",
            "b7_ruins:cabinet_wide",
            "b7_ruins:cable_spool",
            "b7_ruins:car_battery",
            "b7_ruins:cardboard_box",
            "b7_ruins:chair_broken",
            "b7_ruins:chair_office",
            "b7_ruins:chair_wood",
            "b7_ruins:clothes_rack",
            "b7_ruins:control_console",
            "b7_ruins:copier",
            "b7_ruins:crate_stack",
            "b7_ruins:cupboard_tall",
            "b7_ruins:desk_lamp",
            "b7_ruins:dresser",
            "b7_ruins:electrical_cabinet",
            "b7_ruins:electrical_cabinet_large",
            "b7_ruins:emergency_sign",
            "b7_ruins:filing_cabinet",
            "b7_ruins:filing_cabinet_low",
            "b7_ruins:filing_cabinet_wide",
            "b7_ruins:first_aid_case",
            "b7_ruins:floor_lamp",
            "b7_ruins:forge",
            "b7_ruins:fridge",
            "b7_ruins:gas_cylinders",
            "b7_ruins:generator",
            "b7_ruins:generator_portable",
            "b7_ruins:gun_rack",
            "b7_ruins:hazard_drum",
            "b7_ruins:hospital_bed",
            "b7_ruins:ibc_tank",
            "b7_ruins:iv_stand",
            "b7_ruins:junction_box",
            "b7_ruins:kitchen_cabinet",
            "b7_ruins:kitchen_counter",
            "b7_ruins:kitchen_drawers",
            "b7_ruins:lab_bench",
            "b7_ruins:locker",
            "b7_ruins:locker_yellow",
            "b7_ruins:medical_bag",
            "b7_ruins:medical_cart",
            "b7_ruins:medical_screen",
            "b7_ruins:metal_shelf",
            "b7_ruins:metal_shelf_stocked",
            "b7_ruins:military_crate",
            "b7_ruins:morgue_cabinet",
            "b7_ruins:notice_board",
            "b7_ruins:office_desk",
            "b7_ruins:office_desk_modern",
            "b7_ruins:oil_drum",
            "b7_ruins:pallet_boxes",
            "b7_ruins:pallet_stack",
            "b7_ruins:parts_cabinet",
            "b7_ruins:pharmacy_shelf",
            "b7_ruins:pinboard",
            "b7_ruins:plank_pile",
            "b7_ruins:planter",
            "b7_ruins:plastic_crates",
            "b7_ruins:poster_evacuation",
            "b7_ruins:poster_notice",
            "b7_ruins:poster_quarantine",
            "b7_ruins:public_seats",
            "b7_ruins:radio_old",
            "b7_ruins:rubble_pile",
            "b7_ruins:safe",
            "b7_ruins:safe_small",
            "b7_ruins:sandbags",
            "b7_ruins:server_rack",
            "b7_ruins:sign_biohazard",
            "b7_ruins:sign_danger",
            "b7_ruins:sign_quarantine",
            "b7_ruins:sofa",
            "b7_ruins:stool",
            "b7_ruins:store_shelf",
            "b7_ruins:stove",
            "b7_ruins:suitcase",
            "b7_ruins:supply_crate",
            "b7_ruins:table_metal",
            "b7_ruins:table_wood",
            "b7_ruins:toilet",
            "b7_ruins:tool_chest",
            "b7_ruins:tool_chest_long",
            "b7_ruins:toolbox",
            "b7_ruins:trash_bag",
            "b7_ruins:trash_can",
            "b7_ruins:tv_flat",
            "b7_ruins:tv_large",
            "b7_ruins:utility_cart",
            "b7_ruins:utility_shelf_low",
            "b7_ruins:vending_machine",
            "b7_ruins:wall_clock",
            "b7_ruins:wall_medicine_cabinet",
            "b7_ruins:wall_phone",
            "b7_ruins:wardrobe",
            "b7_furniture:wardrobe",
            "b7_ruins:tv_crt",
            "b7_cities:photo_frame",
            "b7_ruins:warehouse_rack",
            "b7_ruins:warning_light",
            "b7_ruins:washbasin",
            "b7_ruins:washing_machine",
            "b7_ruins:wire_rack",
            "b7_ruins:wood_stove",
            "b7_ruins:wooden_barricade",
            "b7_ruins:wooden_crate",
            "b7_ruins:wrapped_pallet"
    );

    /**
     * Only static members; the class is never instantiated.
     */
    private B7SitzOrdnung() {
    }

    // ---------------------------------------------------------------------------- Hilfen

    static String id(BlockState zustand) {
        // A null state is reported as the air id, so callers can pass Zugriff results unchecked.
        // Otherwise the registry key as "namespace:path".
        return zustand == null ? "minecraft:air"
                : BuiltInRegistries.BLOCK.getKey(zustand.getBlock()).toString();
    }

    /** Der Name ohne Namensraum. */
    static String kurz(String id) {
        int doppelpunkt = id.indexOf(':');
        // Cuts at the first colon: "b7_ruins:sofa" gives "sofa"; a string without a colon comes
        // back unchanged.
        return doppelpunkt < 0 ? id : id.substring(doppelpunkt + 1);
    }

    /** Gehört die Id zu unseren Möbel-Namensräumen? */
    static boolean unser(String id) {
        // Only these three namespaces count. Ids from b7_cities or b7_behelf fail here, so moebel,
        // istTisch, istSitz and istZeile reject them, and ordnen's first pass never visits them,
        // although regeln3 can.
        return id.startsWith("b7_furniture:")
                || id.startsWith("b7_decor:")
                || id.startsWith("b7_ruins:");
    }

    static boolean luft(BlockState zustand) {
        // Null, air and any id ending in "carpet" all count as empty space, so a piece with only a
        // carpet behind it still has a free back.
        return zustand == null || zustand.isAir() || id(zustand).endsWith("carpet");
    }

    /** Wand = Block mit voller Kollisionsform, kein Laub, keine Tür. */
    static boolean wand(BlockState zustand) {
        if (zustand == null || zustand.isAir()) {
            return false;
        }
        // Checked by registry path, so any block whose path contains "leaves" or "door" is never a
        // wall, even when its collision shape is a full cube.
        String pfad = BuiltInRegistries.BLOCK.getKey(zustand.getBlock()).getPath();
        if (pfad.contains("leaves") || pfad.contains("door")) {
            return false;
        }
        // The shape is computed against an empty level at the origin, so a block whose shape
        // depends on its neighbours is judged as if it stood alone.
        return zustand.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
    }

    static boolean istTisch(String id) {
        String name = kurz(id);
        // All three conditions must hold. For example "b7_ruins:table_wood" is a table, while
        // "b7_ruins:table_wood" with "night" in its name would not be, and a vanilla table never
        // is, because unser fails.
        return unser(id)
                && TISCH.matcher(name).find()
                && !KEIN_TISCH.matcher(name).find();
    }

    static boolean istSitz(String id) {
        String name = kurz(id);
        // A name that matches both a seat word and a table word is treated only as a table.
        // "chair_broken" matches OHNEFRONT through "broken" and so is not a seat, while
        // "lab_bench" is one.
        return unser(id)
                && SITZ.matcher(name).find()
                && !TISCH.matcher(name).find()
                // Müll, Kisten und Ähnliches sind keine Sitze.
                && !OHNEFRONT.matcher(name).find();
    }

    static boolean istZeile(String id) {
        // Row pieces such as "kitchen_counter" or "gastro_fryer"; used by ordnen to detect seats
        // and tables sandwiched in a row and by regeln3 to exempt rows from cabinet turning.
        return unser(id) && ZEILE.matcher(kurz(id)).find();
    }

    static boolean moebel(BlockState zustand) {
        // Non-null, non-air, in one of the three namespaces, and not a carpet. This is the test
        // that selects the positions ordnen's first pass visits.
        return zustand != null && !zustand.isAir() && unser(id(zustand))
                // Teppiche zählen nicht als Möbel
                && !id(zustand).endsWith("carpet");
    }

    /** Horizontale Richtung aus dem Feld facing, sonst null. */
    static Direction facing(BlockState zustand) {
        // The property is looked up by name, so any block with a property called "facing"
        // qualifies, whatever its type.
        Property<?> feld = zustand.getBlock().getStateDefinition().getProperty("facing");
        if (feld == null) {
            return null;
        }
        Object wert = zustand.getValue(feld);
        // Values that are not a Direction, or that point up or down, give null, so blocks mounted
        // with a vertical facing have no horizontal front here.
        return wert instanceof Direction richtung && richtung.getAxis().isHorizontal()
                ? richtung : null;
    }

    /**
     * Setzt das Feld {@code feld} per Namen auf {@code wert}. Unbekannte Felder
     * oder Werte lassen den Zustand unverändert.
     */
    static BlockState mit(BlockState zustand, String feld, String wert) {
        Property<?> eigenschaft =
                zustand.getBlock().getStateDefinition().getProperty(feld);
        // When the block has no such property the same state instance comes back. regeln4 relies
        // on that identity to skip writing unchanged states.
        return eigenschaft == null ? zustand : setze(zustand, eigenschaft, wert);
    }

    /**
     * Binds the wildcard property to a type T so that setValue type-checks. getValue(String)
     * parses the text, and a value the property does not know gives an empty Optional, which
     * returns the state unchanged. For example, setting shape to "middle" on a block whose shape
     * values lack "middle" does nothing.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T extends Comparable<T>> BlockState setze(
            BlockState zustand, Property<T> eigenschaft, String wert) {
        return eigenschaft.getValue(wert)
                .map(v -> (BlockState) zustand.setValue(eigenschaft, v))
                .orElse(zustand);
    }

    /** Wert eines Feldes in Kleinbuchstaben oder null. */
    static String wert(BlockState zustand, String feld) {
        Property<?> eigenschaft =
                zustand.getBlock().getStateDefinition().getProperty(feld);
        // The value's string form is lower-cased with the root locale, so comparisons against
        // "bottom", "upper", "left" or "single" do not depend on the default locale.
        return eigenschaft == null ? null
                : String.valueOf(zustand.getValue(eigenschaft)).toLowerCase(Locale.ROOT);
    }

    /** Vorderseite laut FRONT_GEGEN/FRONT_VORNE oder null, wenn der Archetyp
     * unbekannt ist oder kein horizontales facing hat. */
    static Direction front(BlockState zustand) {
        // A state without a horizontal facing has no front, whatever list its id is in.
        Direction richtung = facing(zustand);
        if (richtung == null) {
            return null;
        }
        String id = id(zustand);
        if (FRONT_GEGEN.contains(id)) {
            // Reversed ids: a television facing north has its front to the south.
            return richtung.getOpposite();
        }
        if (FRONT_VORNE.contains(id)) {
            return richtung;
        }
        return null;
    }

    /** Setzt facing so, dass die Vorderseite nach {@code gewollt} zeigt. */
    static BlockState mitFront(BlockState zustand, Direction gewollt) {
        String id = id(zustand);
        // Inverse of front(): for a reversed id the opposite direction is written. For example,
        // asking a "black_sofa" to face east writes facing=west. For any other id the wanted
        // direction is written as is.
        return mit(zustand, "facing",
                (FRONT_GEGEN.contains(id) ? gewollt.getOpposite() : gewollt).getSerializedName());
    }

    // ---------------------------------------------------------------------------- Ordnung

    /**
     * Ordnet die Einrichtung ohne Umzüge an andere Positionen.
     *
     * @return nur die geänderten Positionen
     */
    public static Map<Long, BlockState> ordnen(Map<Long, BlockState> blicke,
                                               Set<Long> struktur) {
        // With a Setzbar that always refuses, regeln3 never moves a piece; the ziehend map is
        // fresh and thrown away, so no move history leaves this call.
        return ordnen(blicke, struktur, pos -> false, new HashMap<>());
    }

    /**
     * Ordnet die Möbel in {@code blicke}. Positionen aus {@code struktur} werden
     * geschont, {@code setzbar} erlaubt Ziele für Umzüge, {@code ziehend} merkt
     * Umzüge (Ziel -> Herkunft).
     *
     * @return nur die geänderten Positionen
     */
    public static Map<Long, BlockState> ordnen(Map<Long, BlockState> blicke,
                                               Set<Long> struktur,
                                               Setzbar setzbar,
                                               Map<Long, Long> ziehend) {
        // A TreeMap, so the result is iterated in ascending position order. The same map is both
        // the output and the overlay the Zugriff reads from.
        TreeMap<Long, BlockState> aenderung = new TreeMap<>();
        if (!AN) {
            return aenderung;
        }
        // Pending changes win over the original map. A removal reads as air, not null. A position
        // absent from both maps reads as null, and most checks treat null like air.
        Zugriff zugriff = (x, y, z) -> {
            long welt = BlockPos.asLong(x, y, z);
            BlockState vorher = aenderung.get(welt);
            return vorher != null ? vorher : blicke.get(welt);
        };
        // Holds every position for which moebel holds, not only seats.
        List<Long> stuehle = new ArrayList<>();
        for (Map.Entry<Long, BlockState> eintrag : blicke.entrySet()) {
            if (moebel(eintrag.getValue())) {
                stuehle.add(eintrag.getKey());
            }
        }
        // Sorting fixes the processing order regardless of the iteration order of blicke, so the
        // same input gives the same changes.
        stuehle.sort(Long::compare);

        for (long welt : stuehle) {
            BlockPos position = BlockPos.of(welt);
            // Re-read through the overlay because an earlier step may already have cleared this
            // position, for example a table removed in front of a cabinet; the air check below
            // then skips it.
            BlockState heute = zugriff.get(
                    position.getX(), position.getY(), position.getZ());
            if (heute == null || heute.isAir()) {
                continue;
            }
            String id = id(heute);
            String name = kurz(id);
            // Mehrteilige Möbel (part, half, type) bleiben unberührt.
            if (wert(heute, "part") != null || wert(heute, "half") != null
                    || wert(heute, "type") != null) {
                // Any state with a part, half or type property is skipped here; regeln3 and
                // regeln4 handle some of these.
                continue;
            }
            Direction front = front(heute);
            // Ohne bekannte Front wird nur ein Tisch weiter geprüft.
            if (front == null && !istTisch(id)) {
                continue;
            }

            // Ein Tisch oder Sitz mitten in einer Küchen- oder Ladenzeile wird entfernt.
            if ((istTisch(id) || istSitz(id)) && !istZeile(id)
                    && !struktur.contains(welt)) {
                boolean zeile = false;
                // Checks the east-west axis first, then north-south. A row is found only when both
                // neighbours on one axis are row pieces; one side alone is not enough.
                for (int achse = 0; achse < 2 && !zeile; achse++) {
                    Direction querrichtung = achse == 0
                            ? Direction.EAST : Direction.SOUTH;
                    BlockState rechts = zugriff.get(
                            position.getX() + querrichtung.getStepX(),
                            position.getY(),
                            position.getZ() + querrichtung.getStepZ());
                    BlockState links = zugriff.get(
                            position.getX() - querrichtung.getStepX(),
                            position.getY(),
                            position.getZ() - querrichtung.getStepZ());
                    // Example: a stool at x with a "kitchen_counter" at x+1 and another at x-1 is
                    // replaced with air, provided the stool itself is not a row piece and its
                    // position is not in struktur.
                    zeile = rechts != null
                            && links != null
                            && istZeile(id(rechts))
                            && istZeile(id(links));
                }
                if (zeile) {
                    aenderung.put(welt, Blocks.AIR.defaultBlockState());
                    continue;
                }
            }

            // From here on the piece needs a known front; a table without one is done.
            if (front == null) {
                continue;
            }
            // The block directly in front of the piece and the block directly behind it, both
            // through the overlay.
            BlockState gegen = zugriff.get(
                    position.getX() + front.getStepX(), position.getY(),
                    position.getZ() + front.getStepZ());
            BlockState hinter = zugriff.get(
                    position.getX() - front.getStepX(), position.getY(),
                    position.getZ() - front.getStepZ());

            // Sitz mit dem Tisch im Rücken: umdrehen, damit er zum Tisch schaut.
            boolean stuhl = istSitz(id);
            // A seat is turned only when a table is behind it and no table is in front of it.
            // Example: a chair with its front north, a table to the south and an empty cell to the
            // north gets its front turned south. With tables on both sides it stays.
            if (stuhl && hinter != null && istTisch(id(hinter))
                    && (gegen == null || !istTisch(id(gegen)))) {
                aenderung.put(welt, mitFront(heute, front.getOpposite()));
                continue;
            }

            // Schrank/Regal mit sicherer Vorderseite
            boolean schrank = WANDMOEBEL.matcher(name).find()
                    && !OHNEFRONT.matcher(name).find();

            // Front gegen die Wand, Rücken frei: umdrehen.
            if ((stuhl || schrank) && wand(gegen) && !wand(hinter)
                    && luft(hinter)) {
                // A seat or cabinet whose front presses against a wall gets turned when its back
                // is not a wall and counts as empty space, which includes a carpet.
                aenderung.put(welt, mitFront(heute, front.getOpposite()));
                continue;
            }

            // Hohes Möbel ohne Wand oder Möbel im Rücken
            boolean hochGestellt = HOCH.matcher(name).find()
                    && !GONDEL.matcher(name).find()
                    && !stuhl;
            // A tall piece, not a gondola and not a seat, with neither a wall nor one of our
            // furniture pieces behind it.
            boolean bodenFehlt = hochGestellt && !wand(hinter) && !moebel(hinter);
            // A cabinet, not a seat, whose front faces one of our tables or seats.
            boolean vorOberflaeche = schrank && !stuhl && moebel(gegen)
                    && (istTisch(id(gegen)) || istSitz(id(gegen)));
            // With its back supported, a cabinet facing a table or seat keeps its place and the
            // table or seat in front goes instead.
            if (vorOberflaeche && !bodenFehlt) {
                // Tisch oder Sitz vor der Front räumen, samt Möbel darauf.
                BlockPos platzPosition = position.relative(front);
                long platz = platzPosition.asLong();
                // Only the cell in front is cleared, and only when it is not in struktur; a
                // protected table or seat stays where it is.
                if (!struktur.contains(platz)) {
                    aenderung.put(platz, Blocks.AIR.defaultBlockState());
                    BlockPos oberWelt = platzPosition.above();
                    BlockState oberBlock = zugriff.get(
                            oberWelt.getX(), oberWelt.getY(), oberWelt.getZ());
                    long oberPlatz = oberWelt.asLong();
                    // The piece on top of the cleared table is removed too, but only when it is
                    // our furniture, not a full block, and not in struktur.
                    if (oberBlock != null && moebel(oberBlock)
                            && !wand(oberBlock)
                            && !struktur.contains(oberPlatz)) {
                        aenderung.put(oberPlatz, Blocks.AIR.defaultBlockState());
                    }
                }
                continue;
            }
            // Only tall pieces without support behind go on to the side search below.
            if ((!bodenFehlt && !vorOberflaeche) || wert(heute, "part") != null) {
                continue;
            }

            // Mit dem Rücken an eine Wand mit freier Gegenseite drehen, sonst entfernen.
            Direction seite = null;
            // For each direction, links is the cell opposite it and rechts the cell in it. The
            // first direction with a wall on the links side and empty space on the rechts side
            // becomes the new front, so the back rests on the wall. Example: wall to the west, air
            // to the east gives front east.
            for (Direction richtung : SEITEN) {
                BlockState rechts = zugriff.get(
                        position.getX() + richtung.getStepX(), position.getY(),
                        position.getZ() + richtung.getStepZ());
                BlockState links = zugriff.get(
                        position.getX() - richtung.getStepX(), position.getY(),
                        position.getZ() - richtung.getStepZ());
                if (wand(links) && luft(rechts)) {
                    seite = richtung;
                    break;
                }
            }
            // When no side fits, the piece is removed unless its position is in struktur, where it
            // stays as it was.
            if (seite != null) {
                aenderung.put(welt, mitFront(heute, seite));
            } else if (!struktur.contains(welt)) {
                aenderung.put(welt, Blocks.AIR.defaultBlockState());
            }
        }

        // Sofa-Formen erst nach dem Umstellen an die Nachbarn angleichen.
        for (long welt : stuehle) {
            BlockPos position = BlockPos.of(welt);
            // This second pass runs after all turns, so partners are judged by their final facing.
            BlockState heute = zugriff.get(
                    position.getX(), position.getY(), position.getZ());
            if (heute == null || heute.isAir()) {
                continue;
            }
            String id = id(heute);
            // Only ids ending in "_sofa"; "b7_ruins:sofa" ends in ":sofa" and is skipped.
            if (!id.endsWith("_sofa")) {
                continue;
            }
            String form = wert(heute, "shape");
            Direction richtung = facing(heute);
            // Both a shape property and a horizontal facing are needed to pick a shape.
            if (form == null || richtung == null) {
                continue;
            }
            // Right is clockwise of the facing and left counter-clockwise. A partner must have the
            // same id, exactly the same facing, and its own shape property.
            Direction rechts = richtung.getClockWise();
            Direction links = richtung.getCounterClockWise();
            boolean an_rechts = partner(zugriff, position, rechts, id, richtung);
            boolean an_links = partner(zugriff, position, links, id, richtung);
            String ziel;
            if (form.startsWith("corner")) {
                // Looks straight ahead and straight behind for the same sofa with a different
                // horizontal facing; such a meeting sofa keeps the current corner shape untouched.
                boolean kollidierendeEcke = false;
                for (Direction ausrichtung : new Direction[] {
                        richtung, richtung.getOpposite() }) {
                    BlockState stirnseitig = zugriff.get(
                            position.getX() + ausrichtung.getStepX(), position.getY(),
                            position.getZ() + ausrichtung.getStepZ());
                    kollidierendeEcke |= stirnseitig != null
                            && id(stirnseitig).equals(id)
                            && facing(stirnseitig) != null
                            && facing(stirnseitig) != richtung;
                }
                if (kollidierendeEcke) {
                    ziel = form;
                } else if (an_rechts && an_links) {
                    // A partner only on the clockwise side gives "left", only on the
                    // counter-clockwise side "right", both "middle", none "default". Example:
                    // facing north with a matching sofa only to the east gives "left".
                    ziel = "middle";
                } else if (an_rechts) {
                    ziel = "left";
                } else if (an_links) {
                    ziel = "right";
                } else {
                    ziel = "default";
                }
            } else if (an_rechts && an_links) {
                ziel = "middle";
            } else if (an_rechts) {
                ziel = "left";
            } else if (an_links) {
                ziel = "right";
            } else {
                ziel = "default";
            }
            // Written only when the shape actually changes, so an already fitting sofa adds no
            // entry.
            if (!ziel.equals(form)) {
                aenderung.put(welt, mit(heute, "shape", ziel));
            }
        }

        // Weitere Regeln; ein Fehler darin lässt die bisherigen Änderungen bestehen.
        try {
            // Both rules write straight into aenderung, so any change made before a throw stays; a
            // throw in regeln3 also means regeln4 does not run.
            regeln3(zugriff, aenderung, blicke, struktur, setzbar, ziehend);
            regeln4(zugriff, aenderung, blicke);
        } catch (Throwable ignoriert) {
        }
        return aenderung;
    }

    /** Steht daneben ein gleicher Block mit gleicher Ausrichtung und shape-Feld? */
    private static boolean partner(Zugriff zugriff, BlockPos position, Direction richtung,
                                   String id, Direction front) {
        BlockState daneben = zugriff.get(position.getX() + richtung.getStepX(),
                position.getY(), position.getZ() + richtung.getStepZ());
        // Same id, exactly the same facing, and a shape property; a neighbour turned another way
        // is not a partner.
        return daneben != null && id(daneben).equals(id) && facing(daneben) == front
                && wert(daneben, "shape") != null;
    }

    /**
     * Names of b7_ objects that belong on a wall; haenger also counts vanilla ids ending in
     * "_shelf".
     */
    static final Pattern HAENGER = Pattern.compile(
            "(photo_frame|wall_clock|mirror|notice_board|range_hood|kitchen_storage_cabinet)");
    /**
     * For these the facing points toward the wall behind them; for other hanging objects it points
     * away. hinten and mitHinten use this.
     */
    static final Pattern HAENGER_GEGEN = Pattern.compile("(range_hood|kitchen_storage_cabinet)");
    /**
     * Names of cooking blocks a range hood can sit above; checked up to three cells below the
     * hood.
     */
    static final Pattern HERD = Pattern.compile("(stove|oven|herd|fryer|grill|cooktop)");
    /**
     * Cabinet-like names that the last rule of regeln3 may turn away from a blocked front.
     */
    static final Pattern SCHRANK = Pattern.compile(
            "(wardrobe|storage_cabinet|fridge|freezer|cabinet|dresser|drawer|bookcase|"
          + "kommode|locker|washing|stove|oven|sink)");
    /**
     * Names of low furniture a television may be moved on top of.
     */
    static final Pattern ABLAGE = Pattern.compile(
            "(drawer|dresser|kommode|tv_stand|sideboard|nightstand|bedside|coffee_table|low_cabinet)");
    /**
     * Loose clutter that frei and leer treat as empty, so a piece may stand in front of it or be
     * moved onto it.
     */
    static final Pattern KRAM = Pattern.compile("(carpet|cobweb|"
            + "litter|scattered|scraps|blood|cans_|loose_pile|clothes_floor|wastepaper|papers|"
            + "newspaper|short_grass|crack|decal|weeds|puddle|stain)");
    /**
     * Names for which membership in struktur does not make a piece protected decoration; "_shelf$"
     * only matches at the end of the name.
     */
    static final Pattern EGAL_INHALT = Pattern.compile("(toilet|range_hood|television|basin|"
            + "frying_pan|_shelf$)");

    /** Feste Wand: voller Block, kein b7_furniture-/b7_ruins-Möbel, kein Glas. */
    static boolean fest(BlockState zustand) {
        if (!wand(zustand)) {
            return false;
        }
        String id = id(zustand);
        // A b7_decor full block still counts as a fixed wall, while a full b7_furniture or
        // b7_ruins block and anything with "glass" in its id do not.
        return !id.startsWith("b7_furniture:") && !id.startsWith("b7_ruins:")
                && !id.contains("glass");
    }

    /** Begehbar: Luft, Kram oder ein Block ohne Kollisionsform, der nicht zu unseren
     *  Möbeln gehört. */
    static boolean frei(BlockState zustand) {
        // Null and air are walkable.
        if (zustand == null || zustand.isAir()) {
            return true;
        }
        if (KRAM.matcher(kurz(id(zustand))).find()) {
            return true;
        }
        try {
            // A block without collision shape counts as free only when it is not one of our
            // pieces; if the shape cannot be computed it counts as blocked.
            return zustand.getCollisionShape(
                    EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty()
                    && !unser(id(zustand));
        } catch (Throwable ignoriert) {
            return false;
        }
    }

    /** Ersetzbar für Mobiliar: Luft, Spinnweben oder Kram. */
    static boolean leer(BlockState zustand) {
        // Narrower than frei: a non-colliding block that is neither cobweb nor clutter is free to
        // stand in front of, but not empty enough to move a piece onto.
        return zustand == null || zustand.isAir()
                || id(zustand).equals("minecraft:cobweb")
                || KRAM.matcher(kurz(id(zustand))).find();
    }

    /** Namen von Lampen. */
    static final Pattern LAMPE = Pattern.compile("(lamp|light|leuchte)");
    /** Namen, die trotz LAMPE keine Deckenlampe sind. */
    static final Pattern KEINE_DECKENLAMPE = Pattern.compile(
            "(panel|table|desk|floor_lamp|street|post|outdoor|switch|_sofa|kitchen|freezer|"
          + "fridge|stove|microwave|lighter|lightning|_bed|carpet|concrete|terracotta|"
          + "wool|glass)");

    /** Bildschirme: die Vorderseite soll in den Raum zeigen. */
    static final Pattern BILDSCHIRM = Pattern.compile(
            "(television|tv_crt|oldtv|^crt|monitor|computer)");

    /** Wandobjekte, die nicht unter freiem Himmel hängen sollen. */
    static final Pattern AUSSEN_NICHT = Pattern.compile(
            "(pinboard|notice_board|photo_frame|wall_clock|calendar|kalender)");

    /** Liegt innerhalb von 24 Blöcken über der Position eine Platte oder Wand? */
    static boolean ueberdacht(Zugriff zugriff, Map<Long, BlockState> vorher,
                               BlockPos frei) {
        // Scans from 1 to 24 cells straight up and stops at the first wall, slab or stair; a slab
        // three cells up gives true. Cells outside the map read null and never count as a roof.
        for (int n = 1; n <= 24; n++) {
            BlockState oben = at(zugriff, frei.above(n));
            if (platte(oben)) {
                return true;
            }
        }
        return false;
    }

    /** Sitzreihen. */
    static final Pattern SITZREIHE = Pattern.compile(
            "(public_seats|waiting_seats|airport_seats)");

    /** Tisch oder Zaun mit Platte, Teppich oder Tisch darauf. */
    static boolean tischArtig(Zugriff zugriff, BlockPos position) {
        // A missing or air block is never table-like.
        BlockState unten = at(zugriff, position);
        if (unten == null || unten.isAir()) {
            return false;
        }
        String id = id(unten);
        if (istTisch(id)) {
            return true;
        }
        // A fence or fence post only counts when something plate-like, a carpet or a table sits on
        // top, forming a makeshift table.
        if (kurz(id).endsWith("_fence") || kurz(id).endsWith("_fence_post")) {
            BlockState darauf = at(zugriff, position.above());
            if (darauf == null) {
                return false;
            }
            String darueber = kurz(id(darauf));
            return darueber.endsWith("pressure_plate") || darueber.endsWith("carpet")
                    || istTisch(id(darauf))
                    || darueber.contains("plate");
        }
        return false;
    }

    /** Feste Wand oder Stufe/Platte, die nicht zu unseren Möbeln gehört und kein Glas ist. */
    static boolean platte(BlockState zustand) {
        // Fixed walls always count.
        if (fest(zustand)) {
            return true;
        }
        if (zustand == null || zustand.isAir()) {
            return false;
        }
        String id = id(zustand);
        // Our furniture and glass never count, even as slabs.
        if (id.startsWith("b7_furniture:") || id.startsWith("b7_ruins:")
                || id.contains("glass")) {
            return false;
        }
        String name = kurz(id);
        // Otherwise only by name: ending in slab, stairs or steps.
        return name.endsWith("_slab") || name.endsWith("_stairs")
                || name.endsWith("slab") || name.endsWith("steps");
    }

    /**
     * Häufigster fester Block unter den vier horizontalen Nachbarn oder null.
     */
    static BlockState bodenNachbar(Zugriff zugriff, BlockPos position) {
        // Counts identical states, so the same block with different properties counts as separate
        // candidates.
        HashMap<BlockState, Integer> treffer = new HashMap<>();
        for (Direction richtung : SEITEN) {
            BlockState daneben = at(zugriff, position.relative(richtung));
            if (fest(daneben)) {
                treffer.merge(daneben, 1, Integer::sum);
            }
        }
        BlockState bester = null;
        int stand = 0;
        // Strictly greater wins, so among equal counts the first entry in HashMap iteration order
        // is kept; the code sets no order for that. Example: two stone and one dirt neighbour give
        // stone.
        for (Map.Entry<BlockState, Integer> eintrag : treffer.entrySet()) {
            if (eintrag.getValue() > stand) {
                bester = eintrag.getKey();
                stand = eintrag.getValue();
            }
        }
        return bester;
    }

    /**
     * Lampe aus den Deko-Namensräumen, die als Deckenlampe gilt.
     */
    static boolean lampeImLoch(String id, String archetyp) {
        // Only b7_decor, b7_cities and b7_behelf lamps qualify; b7_furniture and b7_ruins lamps
        // never do.
        if (!(id.startsWith("b7_decor:") || id.startsWith("b7_cities:")
                || id.startsWith("b7_behelf:"))) {
            return false;
        }
        // "lamp_panel_wired", the replacement used in regeln3, is excluded through "panel", so a
        // replaced lamp is not picked up again.
        return LAMPE.matcher(archetyp).find()
                && !KEINE_DECKENLAMPE.matcher(archetyp).find();
    }

    static boolean haenger(String id) {
        String name = kurz(id);
        // Vanilla ids ending in "_shelf", or b7_ ids matching HAENGER.
        return (id.startsWith("minecraft:") && name.endsWith("_shelf"))
                || (id.startsWith("b7_") && HAENGER.matcher(name).find());
    }

    /** Richtung der Wand hinter einem Hängeobjekt. */
    static Direction hinten(BlockState zustand) {
        // Expects a horizontal facing; callers check that first. For a range hood the wall lies in
        // the facing direction, for a mirror in the opposite one.
        Direction richtung = facing(zustand);
        return HAENGER_GEGEN.matcher(kurz(id(zustand))).find() ? richtung
                : richtung.getOpposite();
    }

    static BlockState mitHinten(BlockState zustand, Direction hinten) {
        // Inverse of hinten: writes the facing that makes hinten return the given wall direction.
        return mit(zustand, "facing", (HAENGER_GEGEN.matcher(kurz(id(zustand))).find() ? hinten
                : hinten.getOpposite()).getSerializedName());
    }

    /**
     * Reads a position through the overlay; null means the position is in neither map.
     */
    static BlockState at(Zugriff zugriff, BlockPos position) {
        return zugriff.get(position.getX(), position.getY(), position.getZ());
    }

    /**
     * Number of fixed walls among the four horizontal neighbours, from 0 to 4; used to decide
     * which of two toilets stays.
     */
    static int waende(Zugriff zugriff, BlockPos position) {
        int anzahl = 0;
        for (Direction richtung : SEITEN) {
            if (fest(at(zugriff, position.relative(richtung)))) {
                anzahl++;
            }
        }
        return anzahl;
    }

    private static void umziehen(Map<Long, BlockState> aenderung,
                                 Map<Long, Long> ziehend, long von, long nach,
                                 BlockState zustand) {
        // The origin is cleared and the state written at the target in one step.
        aenderung.put(von, Blocks.AIR.defaultBlockState());
        aenderung.put(nach, zustand);
        // Kette merken: Herkunft bleibt Herkunft, NICHT Zwischen-Ziel derselben Kette
        Long herkunft = ziehend.remove(von);
        ziehend.put(nach, herkunft != null ? herkunft : von);
    }

    /** Gleiche Treppe in der unteren Hälfte. */
    static boolean gleicheTreppe(BlockState zustand, String id) {
        return zustand != null && id(zustand).equals(id)
                && "bottom".equals(wert(zustand, "half"));
    }

    /** Breite Wandobjekte: seitliche Ausdehnung je Seite und Höhe über dem Platz. */
    static final Map<String, int[]> BREIT = Map.of(
            "b7_ruins:pinboard", new int[] {1, 1},
            "b7_ruins:emergency_sign", new int[] {1, 0});

    /** Hat das breite Objekt überall feste Wand im Rücken und freien Platz? */
    static boolean breitOk(Zugriff zugriff, BlockPos position, Direction front,
                         int[] form, BlockPos skip) {
        // form[0] is the reach to each side and form[1] the height above. For the pinboard {1, 1}
        // that is three columns by two rows, six cells in all.
        Direction hinten = front.getOpposite();
        Direction links = front.getClockWise();
        for (int hoehe = 0; hoehe <= form[1]; hoehe++) {
            for (int seite = -form[0]; seite <= form[0]; seite++) {
                BlockPos quer = position.relative(links, seite).above(hoehe);
                // Every covered cell needs a fixed wall directly behind it.
                if (!fest(at(zugriff, quer.relative(hinten)))) {
                    return false;
                }
                // Every covered cell except the anchor and the skip position must be empty.
                // Passing the old position as skip lets a shifted piece ignore the cell it leaves.
                if (!quer.equals(skip) && !(seite == 0 && hoehe == 0)
                        && !leer(at(zugriff, quer))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Einzelregeln für Treppen, breite Wandobjekte, Lampen, Hängeobjekte,
     * Toiletten, Fernseher, Herde, Bildschirme, Sitzreihen und Schränke.
     */
    static void regeln3(Zugriff zugriff, Map<Long, BlockState> aenderung,
                                Map<Long, BlockState> vorher, Set<Long> struktur,
                                Setzbar setzbar, Map<Long, Long> ziehend) {
        // Only positions of the original map are visited, in ascending order; a target filled by a
        // move that was not in the map is not revisited here.
        ArrayList<Long> dieseRunde = new ArrayList<>(vorher.keySet());
        dieseRunde.sort(Long::compare);
        BlockState luft = Blocks.AIR.defaultBlockState();
        for (long welt : dieseRunde) {
            BlockPos position = BlockPos.of(welt);
            // Read through the overlay, so a piece removed or replaced earlier in this pass is
            // seen in its new state.
            BlockState zustand = at(zugriff, position);
            if (zustand == null || zustand.isAir()) {
                continue;
            }
            String id = id(zustand);
            String name = kurz(id);
            boolean vanillaRegal = id.startsWith("minecraft:")
                    && name.endsWith("_shelf");
            // Vanilla straight bottom stairs are handled here and never reach the rules below.
            if (id.startsWith("minecraft:") && name.endsWith("_stairs")
                    && "bottom".equals(wert(zustand, "half"))
                    && "straight".equals(wert(zustand, "shape"))) {
                Direction front = facing(zustand);
                // seitennah: the same stair one up in front or one down behind, a flight running
                // the same way. schirmVorn: the same stair one up behind or one down in front, a
                // flight running the other way.
                boolean seitennah = front != null
                        && (gleicheTreppe(at(zugriff, position.relative(front).above()), id)
                        || gleicheTreppe(at(zugriff, position.relative(front.getOpposite()).below()), id));
                boolean schirmVorn = front != null
                        && (gleicheTreppe(at(zugriff, position.relative(front.getOpposite()).above()), id)
                        || gleicheTreppe(at(zugriff, position.relative(front).below()), id));
                // Stufe, deren Nachbarstufen eine Treppe in Gegenrichtung bilden, umdrehen.
                if (schirmVorn && !seitennah) {
                    // A step is turned only when it fits a flight running the other way and none
                    // running its own way.
                    aenderung.put(welt, mit(zustand, "facing", front.getOpposite().getSerializedName()));
                    continue;
                }

                // Einzelstufe vor einem Tisch als Sitz zum Tisch drehen.
                if (front != null && tischArtig(zugriff, position.relative(front))
                        && frei(at(zugriff, position.relative(front.getOpposite())))
                        && platte(at(zugriff, position.relative(front.getOpposite()).below()))) {
                    aenderung.put(welt, mit(zustand, "facing", front.getOpposite().getSerializedName()));
                }
                continue;
            }

            // Außer unseren Blöcken nur Vanilla-Regale.
            if (!id.startsWith("b7_")) {
                // Non-b7 blocks go on only when they are vanilla shelves.
                if (!vanillaRegal) continue;
            }
            // Bereits umgezogene Stücke bleiben, wo sie sind.
            if (ziehend.containsKey(welt)) {
                continue;
            }

            // Pieces in struktur count as decoration unless their name matches EGAL_INHALT. Only
            // some branches below consult deko; the wide-object, lamp, frying pan, range hood and
            // toilet removals do not.
            boolean deko = struktur.contains(welt)
                    && !EGAL_INHALT.matcher(name).find();
            String teil = wert(zustand, "part");
            Direction is_front = facing(zustand);
            int[] flaeche = BREIT.get(id);
            if (flaeche != null && is_front != null) {
                // Tries in order: the current facing, the reversed facing in place, then shifts of
                // 1, -1, 2 and -2 along the clockwise side. A shift target must be empty, allowed,
                // not already changed, and fit with the old position skipped.
                if (!breitOk(zugriff, position, is_front, flaeche, position)) {
                    boolean ok = false;
                    if (breitOk(zugriff, position, is_front.getOpposite(), flaeche, position)) {
                        aenderung.put(welt, mit(zustand, "facing", is_front.getOpposite().getSerializedName()));
                        ok = true;
                    }
                    for (int verschiebung : new int[] {1, -1, 2, -2}) {
                        if (ok) break;
                        BlockPos ziel = position.relative(is_front.getClockWise(), verschiebung);
                        if (leer(at(zugriff, ziel)) && setzbar.ok(ziel.asLong())
                                && !aenderung.containsKey(ziel.asLong())
                                && breitOk(zugriff, ziel, is_front, flaeche, position)) {
                            umziehen(aenderung, ziehend, welt, ziel.asLong(), zustand);
                            ok = true;
                        }
                    }
                    // A wide object that fits nowhere is removed, even when it counts as
                    // decoration.
                    if (!ok) aenderung.put(welt, luft);
                }
                // Wide objects never reach the rules below.
                continue;
            }

            if (("left".equals(teil) || "right".equals(teil)) && is_front != null) {
                boolean unversehrt = false;
                // Two-part pieces are checked along their length, the two sides perpendicular to
                // the facing.
                Direction[] laenge_seiten = {
                        is_front.getClockWise(), is_front.getCounterClockWise()};
                for (Direction richtung : laenge_seiten) {
                    BlockState daneben = at(zugriff, position.relative(richtung));
                    String partner = daneben == null ? null : wert(daneben, "part");
                    // Intact when a neighbour along the length has the same id and a different
                    // part value, such as a left next to a right.
                    unversehrt |= daneben != null && id(daneben).equals(id)
                            && partner != null && !partner.equals(teil);
                }
                // A lone half is removed unless it counts as decoration.
                if (!unversehrt && !deko) {
                    aenderung.put(welt, luft);
                }
                if (unversehrt && !deko && haenger(id)) {
                    Direction hinten = hinten(zustand);
                    // An intact hanging pair whose own wall is missing is removed together with a
                    // matching neighbour that also lacks a wall.
                    if (!fest(at(zugriff, position.relative(hinten)))) {
                        Direction[] seiten = {
                                is_front.getClockWise(),
                                is_front.getCounterClockWise()
                        };
                        for (Direction seite : seiten) {
                            BlockPos nachbar = position.relative(seite);
                            BlockState gefunden = at(zugriff, nachbar);
                            if (gefunden != null && id(gefunden).equals(id)
                                    && !fest(at(zugriff, nachbar.relative(hinten)))) {
                                aenderung.put(welt, luft);
                                aenderung.put(nachbar.asLong(), luft);
                            }
                        }
                    }
                }
                // Left/right pieces never reach the rules below.
                continue;
            }
            if (teil != null) {
                // Other multi-part pieces are left alone.
                continue;
            }
            String haelfte = wert(zustand, "half");
            if ("upper".equals(haelfte)) {
                // Upper halves are skipped here; the cabinet rule at the end turns them together
                // with their lower half.
                continue;
            }

            if (AUSSEN_NICHT.matcher(name).find()
                    && is_front != null && id.startsWith("b7_")) {
                // Hängt das Objekt außen an einer Wand, kommt es auf die überdachte
                // Innenseite oder wird entfernt.
                Direction front = front(zustand) != null ? front(zustand) : is_front;
                Direction hinten = front.getOpposite();
                boolean wand_dahinter = fest(at(zugriff, position.relative(hinten)));
                BlockPos vor = position.relative(front);
                // Outside means no roof within 24 cells above the cell in front.
                boolean frei = !ueberdacht(zugriff, vorher, vor);
                if (wand_dahinter && frei) {
                    // Two cells behind is the far side of a one-block wall. Example: a frame at x
                    // facing east with the wall at x-1 moves to x-2, turned to face west into the
                    // roofed room, if that cell is allowed, empty and roofed.
                    BlockPos zielOriginal = position.relative(hinten, 2);
                    if (setzbar.ok(zielOriginal.asLong())
                            && leer(at(zugriff, zielOriginal))
                            && ueberdacht(zugriff, vorher, zielOriginal)) {
                        umziehen(aenderung, ziehend, welt, zielOriginal.asLong(),
                                mitFront(zustand, hinten));
                        continue;
                    }
                    // Otherwise removed unless it counts as decoration. A frame without a wall
                    // behind, or already under a roof, falls through to the rules below.
                    if (!deko) aenderung.put(welt, luft);
                    continue;
                }
            }

            // Lampe in einer Deckenöffnung: durch den Nachbarboden oder eine
            // Panel-Leuchte ersetzen.
            if (lampeImLoch(id, name)) {
                // Three or more slab or wall sides mark a lamp sitting in an opening.
                int platteSeiten = 0;
                for (Direction richtung : SEITEN) {
                    if (platte(at(zugriff, position.relative(richtung)))) {
                        platteSeiten++;
                    }
                }
                BlockState unten = at(zugriff, position.below());
                BlockState oben = at(zugriff, position.above());
                boolean untenFrei = frei(unten);
                // A lamp resting on something with walkable space above; it stays that way only
                // when at most two of the four cells one level up are fixed walls.
                boolean aufBoden = !untenFrei && frei(oben)
                        && unten != null && !unten.isAir();
                if (aufBoden) {
                    int platten = 0;
                    for (Direction richtung : SEITEN) {
                        if (fest(at(zugriff, position.relative(richtung).above()))) {
                            platten++;
                        }
                    }
                    aufBoden = platten <= 2;
                }
                // A resting lamp in an opening is filled with the most common wall block beside
                // it.
                if (platteSeiten >= 3 && aufBoden) {
                    BlockState grund = bodenNachbar(zugriff, position);
                    if (grund != null) {
                        aenderung.put(welt, grund);
                        continue;
                    }
                }
                // If that fails, or the lamp hangs over walkable space, it becomes a panel lamp
                // mounted to the ceiling when the space is below and to the floor otherwise. When
                // the panel block is not registered, nothing is replaced.
                if (platteSeiten >= 3 && (untenFrei || aufBoden)) {
                    BlockState deckenleuchte = block("b7_decor:lamp_panel_wired");
                    if (deckenleuchte != null) {
                        BlockState umgebaut = mit(deckenleuchte, "mount",
                                untenFrei ? "ceiling" : "floor");
                        // Damage and horizontal facing carry over when the panel has those
                        // properties.
                        String schaden = wert(zustand, "damage");
                        if (schaden != null) {
                            umgebaut = mit(umgebaut, "damage", schaden);
                        }
                        if (is_front != null) {
                            umgebaut = mit(umgebaut, "facing", is_front.getSerializedName());
                        }
                        aenderung.put(welt, umgebaut);
                        // A second lamp with the same id directly below (ceiling case) or above
                        // (floor case) is removed.
                        BlockPos zweiterKandidat = untenFrei
                                ? position.below() : position.above();
                        BlockState zweiter = at(zugriff, zweiterKandidat);
                        if (zweiter != null && id(zweiter).equals(id)) {
                            aenderung.put(zweiterKandidat.asLong(), luft);
                        }
                        continue;
                    }
                }
            }

            // A frying pan standing directly on a fixed wall block is removed, decoration or not.
            if (name.contains("frying_pan")
                    && fest(at(zugriff, position.below()))) {
                aenderung.put(welt, luft);
                continue;
            }

            // Abzugshaube ohne Herd in den drei Blöcken darunter entfernen.
            if (name.contains("range_hood")) {
                boolean ueber_herd = false;
                // Looks at up to three cells below for a cooking block; none found removes the
                // hood.
                for (int n = 1; n <= 3; n++) {
                    BlockState unten = at(zugriff, position.below(n));
                    ueber_herd |= unten != null
                            && HERD.matcher(kurz(id(unten))).find();
                }
                if (!ueber_herd) {
                    aenderung.put(welt, luft);
                    continue;
                }
            }

            // Von zwei benachbarten Toiletten bleibt die mit mehr Wänden.
            if (name.contains("toilet") && !name.contains("sign")
                    && !name.contains("portable")) {
                boolean gereinigt = false;
                // Scans the eight neighbours on the same level for another toilet that is not a
                // sign or a portable one.
                for (int dx = -1; dx <= 1 && !gereinigt; dx++) {
                    for (int dz = -1; dz <= 1 && !gereinigt; dz++) {
                        if (dx == 0 && dz == 0) continue;
                        BlockPos nachbar = position.offset(dx, 0, dz);
                        BlockState benachbarte = at(zugriff, nachbar);
                        if (benachbarte == null || benachbarte.isAir()) {
                            continue;
                        }
                        String andere = kurz(id(benachbarte));
                        if (!andere.contains("toilet") || andere.contains("sign")
                                || andere.contains("portable")) {
                            continue;
                        }
                        // A diagonal neighbour with fixed walls on both cells between them is in a
                        // separate room and is ignored.
                        if (dx != 0 && dz != 0 && fest(at(zugriff, position.offset(dx, 0, 0)))
                                && fest(at(zugriff, position.offset(0, 0, dz)))) {
                            continue;
                        }
                        // Strictly more walls here removes the neighbour and scanning continues. A
                        // tie or fewer removes this toilet and stops. Example: three walls here
                        // and one there removes the neighbour.
                        if (waende(zugriff, position) > waende(zugriff, nachbar)) {
                            aenderung.put(nachbar.asLong(), luft);
                        } else {
                            aenderung.put(welt, luft);
                            gereinigt = true;
                        }
                    }
                }
                if (gereinigt) continue;
            }

            // Hängeschrank auf einer Küchenzeile eine Ebene höher an die Wand setzen.
            if (name.contains("kitchen_storage_cabinet") && is_front != null) {
                BlockState unten = at(zugriff, position.below());
                // Only over a row piece that is not itself a storage cabinet.
                if (unten != null && istZeile(id(unten))
                        && !kurz(id(unten)).contains("storage_cabinet")) {
                    BlockPos oben = position.above();
                    // Moved up one level when that cell is allowed, empty, and has a fixed wall
                    // behind it at that height.
                    if (setzbar.ok(oben.asLong()) && leer(at(zugriff, oben))
                            && fest(at(zugriff, oben.relative(hinten(zustand))))) {
                        umziehen(aenderung, ziehend, welt, oben.asLong(), zustand);
                        continue;
                    }
                }
            }

            if (haenger(id) && is_front != null) {
                Direction back_wall = hinten(zustand);
                // A storage cabinet standing on a fixed block counts as sitting on a row and is
                // left as it is.
                boolean auf_zeile = name.contains("storage_cabinet")
                        && fest(at(zugriff, position.below()));
                if (!auf_zeile && !fest(at(zugriff, position.relative(back_wall)))) {
                    Direction neue_wand = null;
                    // First tries to turn in place toward any side with a fixed wall and a
                    // walkable cell opposite it.
                    for (Direction richtung : SEITEN) {
                        if (fest(at(zugriff, position.relative(richtung)))
                                && frei(at(zugriff, position.relative(richtung.getOpposite())))) {
                            neue_wand = richtung;
                            break;
                        }
                    }
                    if (neue_wand != null) {
                        aenderung.put(welt, mitHinten(zustand, neue_wand));
                        continue;
                    }
                    boolean umgezogen = false;
                    // Then tries shifts of 1, -1, 2 and -2 along the old wall. A target must be
                    // allowed, empty, backed by a fixed wall and free in front; otherwise the
                    // piece is removed unless it counts as decoration.
                    for (int verschiebung : new int[] {1, -1, 2, -2}) {
                        BlockPos ziel = position.relative(back_wall.getClockWise(), verschiebung);
                        if (setzbar.ok(ziel.asLong()) && leer(at(zugriff, ziel))
                                && fest(at(zugriff, ziel.relative(back_wall)))
                                && frei(at(zugriff, ziel.relative(back_wall.getOpposite())))) {
                            umziehen(aenderung, ziehend, welt, ziel.asLong(), zustand);
                            umgezogen = true;
                            break;
                        }
                    }
                    if (!umgezogen && !deko) aenderung.put(welt, luft);
                    continue;
                }
            }

            // Fernseher auf festem Boden zieht auf die nächste freie Ablage an einer Wand.
            if (name.endsWith("television")
                    && fest(at(zugriff, position.below()))) {
                BlockPos bestes = null;
                Direction bester_rueckraum = null;
                int beste_distanz = 99;
                // Searches the 5×5 square on the same level for low furniture with an allowed,
                // empty cell above that has a wall on one side and walkable space opposite.
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        BlockPos pos = position.offset(dx, 0, dz);
                        BlockState unten = at(zugriff, pos);
                        if (unten == null || unten.isAir() || !moebel(unten)
                                || !ABLAGE.matcher(kurz(id(unten))).find()) {
                            continue;
                        }
                        BlockPos oben = pos.above();
                        if (!setzbar.ok(oben.asLong()) || !leer(at(zugriff, oben))) {
                            continue;
                        }
                        Direction rueckraum = null;
                        for (Direction richtung : SEITEN) {
                            if (fest(at(zugriff, oben.relative(richtung)))
                                    && frei(at(zugriff, oben.relative(richtung.getOpposite())))) {
                                rueckraum = richtung;
                                break;
                            }
                        }
                        if (rueckraum == null) {
                            continue;
                        }
                        // Manhattan distance, at most 4, so the start of 99 is always beaten. Only
                        // a strictly smaller distance wins, so ties keep the first hit in
                        // dx-then-dz order.
                        int distanz = Math.abs(dx) + Math.abs(dz);
                        if (distanz < beste_distanz) {
                            beste_distanz = distanz;
                            bestes = oben;
                            bester_rueckraum = rueckraum;
                        }
                    }
                }
                if (bestes != null) {
                    // Reversed ids get facing toward the wall, others facing away, so either way
                    // the front points into the room.
                    BlockState umgebaut = FRONT_GEGEN.contains(id)
                            ? mit(zustand, "facing", bester_rueckraum.getSerializedName())
                            : mit(zustand, "facing", bester_rueckraum.getOpposite().getSerializedName());
                    umziehen(aenderung, ziehend, welt, bestes.asLong(), umgebaut);
                    continue;
                }
            }

            // Herd an der Wand bekommt zwei Blöcke darüber eine passende Abzugshaube.
            if (id.startsWith("b7_furniture:") && name.endsWith("_stove")
                    && is_front != null && FRONT_GEGEN.contains(id)) {
                // For these reversed stoves the facing points away from the front, so kochseite is
                // the back, where the wall must be.
                Direction kochseite = is_front;
                BlockPos neueDecke = position.above();
                BlockPos zweiterBereich = position.above(2);
                boolean bereits_gewartet = false;
                // Any range hood within three cells above means nothing is added.
                for (int n = 1; n <= 3; n++) {
                    BlockState darueber = at(zugriff, position.above(n));
                    bereits_gewartet |= darueber != null
                            && kurz(id(darueber)).contains("range_hood");
                }
                // Needs a wall behind at stove level and two cells up, both cells above empty, and
                // the upper one allowed. The hood goes two cells up, with the cell between left
                // empty.
                if (!bereits_gewartet
                        && fest(at(zugriff, position.relative(kochseite)))
                        && fest(at(zugriff, zweiterBereich.relative(kochseite)))
                        && leer(at(zugriff, neueDecke))
                        && leer(at(zugriff, zweiterBereich))
                        && setzbar.ok(zweiterBereich.asLong())) {
                    // Example: "b7_furniture:dark_stove" gives "b7_furniture:dark_range_hood"; an
                    // unregistered name falls back to the light hood.
                    String gleicheProduktbezeichnung = id.replace("_stove", "_range_hood");
                    BlockState abzug = block(gleicheProduktbezeichnung);
                    if (abzug == null) {
                        abzug = block("b7_furniture:light_range_hood");
                    }
                    if (abzug != null) {
                        // The hood faces kochseite, which matches hinten for range hoods and puts
                        // its wall at the stove's wall. No continue follows, so the stove still
                        // passes the remaining rules.
                        aenderung.put(zweiterBereich.asLong(),
                                mit(abzug, "facing", kochseite.getSerializedName()));
                    }
                }
            }

            if (id.equals("b7_decor:oldtv") && is_front != null) {
                // The old television is swapped for the CRT block with the same facing; both ids
                // are in FRONT_VORNE, so the front stays where it was.
                BlockState umgebaut = block("b7_ruins:tv_crt");
                if (umgebaut != null) {
                    umgebaut = mit(umgebaut, "facing", is_front.getSerializedName());
                    aenderung.put(welt, umgebaut);
                    // The local values are refreshed so the screen rule below judges the new
                    // block.
                    zustand = umgebaut;
                    id = id(zustand);
                    name = kurz(id);
                    is_front = facing(zustand);
                }
            }
            // Bildschirm mit verstellter Vorderseite und freiem Rücken umdrehen.
            if (BILDSCHIRM.matcher(name).find() && is_front != null) {
                Direction front = front(zustand);
                // Turned only when the front is blocked and the back is walkable.
                if (front != null
                        && !frei(at(zugriff, position.relative(front)))
                        && frei(at(zugriff, position.relative(front.getOpposite())))) {
                    aenderung.put(welt, mitFront(zustand, front.getOpposite()));
                    continue;
                }
            }

            if (SITZREIHE.matcher(name).find() && front(zustand) != null) {
                // Sitzreihe mit gleicher Reihe direkt davor: zur freien Seite umdrehen.
                Direction front = front(zustand);
                BlockState neben = at(zugriff, position.relative(front));
                // The row directly in front must have the same id and facing; the cell behind and
                // the cell two ahead, beyond that row, must be walkable.
                if (neben != null && id(neben).equals(id) && facing(neben) == is_front
                        && frei(at(zugriff, position.relative(front.getOpposite())))
                        && frei(at(zugriff, position.relative(front, 2)))) {
                    aenderung.put(welt, mitFront(zustand, front.getOpposite()));
                    continue;
                }
            }

            // Schrank mit verstellter Front zu einer freien Seite mit Wand im Rücken drehen.
            Direction front = front(zustand);
            // Gondolas are never turned by this rule.
            if (front != null && SCHRANK.matcher(name).find()
                    && !GONDEL.matcher(name).find()) {
                BlockState vor = at(zugriff, position.relative(front));
                // Verstellt: Wand davor oder ein fremdes Möbel, das weder Zeile,
                // gleicher Typ, Kram noch begehbar ist.
                if (fest(vor)
                        || (!istZeile(id) && moebel(vor) && !istZeile(id(vor))
                                && !id(vor).equals(id)
                                && !KRAM.matcher(kurz(id(vor))).find() && !frei(vor))) {
                    // Picks the first side other than the current front that is walkable with a
                    // fixed wall opposite; a blocked cabinet with no such side stays.
                    for (Direction richtung : SEITEN) {
                        if (richtung == front) continue;
                        if (frei(at(zugriff, position.relative(richtung)))
                             && fest(at(zugriff, position.relative(
                                richtung.getOpposite())))) {
                            aenderung.put(welt, mitFront(zustand, richtung));
                            // Die obere Hälfte dreht mit.
                            if ("lower".equals(haelfte)) {
                                BlockState oben = at(zugriff, position.above());
                                if (oben != null && id(oben).equals(id)
                                        && "upper".equals(wert(oben, "half"))) {
                                    aenderung.put(position.above().asLong(),
                                            mitFront(oben, richtung));
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /** Standardzustand eines registrierten Blocks oder null. */
    static BlockState block(String id) {
        try {
            // An unparsable id or a missing block gives an empty Optional and so null; any
            // exception also gives null.
            return Optional.ofNullable(ResourceLocation.tryParse(id))
                    .flatMap(BuiltInRegistries.BLOCK::getOptional)
                    .map(Block::defaultBlockState)
                    .orElse(null);
        } catch (Throwable ignoriert) {
            return null;
        }
    }

    static void regeln4(Zugriff zugriff, Map<Long, BlockState> aenderung,
                                Map<Long, BlockState> vorher) {
        // Original positions plus every changed one, including move targets, deduplicated and in
        // ascending order.
        TreeSet<Long> arbeitsliste = new TreeSet<>(vorher.keySet());
        arbeitsliste.addAll(aenderung.keySet());
        for (long welt : arbeitsliste) {
            BlockPos position = BlockPos.of(welt);
            BlockState zustand = at(zugriff, position);
            if (zustand == null || zustand.isAir()) {
                continue;
            }
            String id = id(zustand);
            // Only b7_ blocks are adjusted here.
            if (!id.startsWith("b7_")) continue;

            // Tische mit Verbindungsfeldern an gleiche Nachbarn anschließen.
            if (kurz(id).endsWith("table")
                    && wert(zustand, "north") != null
                    && wert(zustand, "east") != null) {
                // Each side is set to true only for a neighbour with the same id, false otherwise;
                // sides the block lacks stay as they are.
                BlockState verbunden = zustand;
                for (Direction richtung : SEITEN) {
                    BlockState daneben = at(zugriff, position.relative(richtung));
                    boolean stimmt = daneben != null && id(daneben).equals(id);
                    verbunden = mit(verbunden, richtung.getSerializedName(), stimmt ? "true" : "false");
                }
                // Relies on mit returning the same instance when nothing changes, so a table
                // already joined correctly adds no entry.
                if (verbunden != zustand) aenderung.put(welt, verbunden);
                continue;
            }
            // Eckteil ohne gleichen Nachbarn wird einteilig.
            String teil = wert(zustand, "part");
            // Only the four corner values are checked.
            if (teil != null && ("ne".equals(teil)
                    || "nw".equals(teil)
                    || "se".equals(teil)
                    || "sw".equals(teil))) {
                int nachbarn = 0;
                for (Direction richtung : SEITEN) {
                    BlockState daneben = at(zugriff, position.relative(richtung));
                    nachbarn += daneben != null && id(daneben).equals(id) ? 1 : 0;
                }
                // A corner with no same-id neighbour on any side becomes "single" if the block
                // knows that value; otherwise mit leaves it and no entry is written.
                if (nachbarn == 0) {
                    BlockState einteilig = mit(zustand, "part", "single");
                    if (einteilig != zustand) aenderung.put(welt, einteilig);
                }
            }
        }
    }

    /** Ordnet die Möbel eines Puffers; Fehler werden verschluckt. */
    static void plot(Puffer puffer, Map<String, Integer> zahlen) {
        // With the switch off the buffer is left untouched.
        if (!AN) return;
        try {
            HashMap<Long, BlockState> blicke = new HashMap<>();
            HashSet<Long> struktur = new HashSet<>();
            // The scanned box spans x from 0 to weite, z from 0 to breite and y from -6 up to 29;
            // positions are the buffer's own coordinates packed with BlockPos.asLong.
            int weite = puffer.b7$A();
            int breite = puffer.b7$D();
            for (int y = -6; y < 30; y++) {
                for (int z = 0; z < breite; z++) {
                    for (int x = 0; x < weite; x++) {
                        BlockState zustand = puffer.holen(x, y, z);
                        // Air and empty cells are left out of the map, so the overlay reads them
                        // as null.
                        if (zustand == null || zustand.isAir()) continue;
                        long position = BlockPos.asLong(x, y, z);
                        blicke.put(position, zustand);
                        String id = id(zustand);
                        // Everything except tables and seats goes into struktur, so the struktur
                        // checks spare all other pieces, and in regeln3 they count as decoration
                        // unless EGAL_INHALT matches.
                        if (!istTisch(id) && !istSitz(id)) struktur.add(position);
                    }
                }
            }
            // Moves are allowed only to targets inside the scanned box.
            Map<Long, BlockState> aenderung = ordnen(blicke, struktur, position -> {
                BlockPos pos = BlockPos.of(position);
                return pos.getX() >= 0 && pos.getX() < weite
                        && pos.getZ() >= 0 && pos.getZ() < breite
                        && pos.getY() >= -6 && pos.getY() < 30;
            }, new HashMap<>());
            // Every change is written, removals as air.
            for (Map.Entry<Long, BlockState> arbeit : aenderung.entrySet()) {
                BlockPos position = BlockPos.of(arbeit.getKey());
                puffer.setzen(position.getX(), position.getY(), position.getZ(), arbeit.getValue());
            }
            // The count of changed positions is added under "moebelordnung"; a failure there is
            // ignored.
            if (!aenderung.isEmpty()) {
                try {
                    zahlen.merge("moebelordnung", aenderung.size(), Integer::sum);
                } catch (Throwable ignoriert) {
                }
            }
        } catch (Throwable ignoriert) {
        }
    }
}
