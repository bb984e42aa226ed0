/*
 * Tidies up furniture blocks from the b7_furniture, b7_decor and b7_ruins namespaces across every
 * part of one building before it is placed. anwenden merges the template NBT of all parts into one
 * map in building coordinates and applies the per-template corrections from a bundled TSV. It then
 * runs ordnen, which covers pass 1, the sofa shapes, regeln3 and regeln4, and writes the changes
 * back into one block map per part. Block NBT of moved blocks is parked in the static INHALT map,
 * and nachDeko reattaches it while the structure processor places each block. nachSchreiben
 * applies the corrections again to the world after a chunk is written, and register appends each
 * placed module to a per-world TSV file.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.catalog.BuildingNbtTemplate;
import com.ixnovik.cities.catalog.Catalog211Remap;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Aufraum-Durchlauf fuer b7-Bloecke: Moebel an die Wand drehen/versetzen, Moebel
 * mitten in Zeilen entfernen, verwaiste Teile (Shapes ohne Partner) entfernen.
 *
 * Arbeitet auf dem zusammengesetzten Zustand eines Gebaeudes (alle Teile).
 * Mit -Db7.moebelordnung=false abschaltbar (Default an).
 */
public final class B7MoebelOrdnung {
    // Diagnose-Ausgabe je Gebaeude (-Db7.moebelordnung.log=true).
    static final boolean LOG = Boolean.getBoolean("b7.moebelordnung.log");
    /**
     * Enabled unless the property is exactly the string "false"; the comparison is case-sensitive,
     * so an unset property or a value such as "FALSE" leaves the pass switched on.
     */
    static final boolean AN = !"false".equals(System.getProperty("b7.moebelordnung"));
    /**
     * The four horizontal directions in clockwise order starting at north; every loop that takes
     * the first matching direction therefore prefers north, then east, south and west.
     */
    private static final Direction[] RICHTUNGEN = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    /**
     * Only static members; no instances are created.
     */
    private B7MoebelOrdnung() {
    }

    /** Lesender Block-Zugriff auf den Intermediate-Zustand (Aenderungen + Original). */
    public interface Zugriff {
        /**
         * Returns null for positions the caller's map does not know, and most helpers below (luft,
         * frei, leer, id) treat null like air.
         */
        BlockState get(int x, int y, int z);
    }

    /** Darf an diese Zielposition geschrieben werden? */
    public interface Setzbar {
        /**
         * Receives a position packed with BlockPos.asLong; ordnen's two-argument overload answers
         * false for every key, which blocks every move in regeln3.
         */
        boolean ok(long posKey);
    }

    // ---------- Erkennung ----------

    static String id(BlockState s) {
        // Mapping null to the air id lets callers pass neighbour lookups straight in without a
        // null check.
        return s == null ? "minecraft:air" : BuiltInRegistries.BLOCK.getKey(s.getBlock()).toString();
    }

    static String kurz(String id) {
        // Strips the namespace, e.g. "b7_decor:bed" gives "bed"; an id without a colon comes back
        // whole.
        int i = id.indexOf(':');
        return i < 0 ? id : id.substring(i + 1);
    }

    /** Block aus b7_furniture, b7_decor oder b7_ruins. */
    static boolean unser(String id) {
        // Only these three namespaces count; b7_cities and b7_behelf blocks are not furniture for
        // the rules built on unser.
        return id.startsWith("b7_furniture:") || id.startsWith("b7_decor:") || id.startsWith("b7_ruins:");
    }

    static boolean luft(BlockState s) {
        // Carpets count as air, so a piece may face onto carpet or turn its back to it as if the
        // space were empty.
        return s == null || s.isAir() || id(s).endsWith("carpet");
    }

    static boolean wand(BlockState s) {
        // Null and air are never walls, so a position missing from the maps never counts as
        // backing.
        if (s == null || s.isAir()) {
            return false;
        }
        String path = BuiltInRegistries.BLOCK.getKey(s.getBlock()).getPath();
        // Leaves and anything with "door" in the path are excluded before the shape test, even
        // when their collision box is a full cube.
        if (path.contains("leaves") || path.contains("door")) {
            return false;
        }
        // The collision shape is queried against an empty world at the origin, so the result
        // depends only on the state itself and not on its neighbours.
        return s.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
    }

    /**
     * All patterns are used with find() on the short id, so they match substrings anywhere; the
     * lookbehind keeps "workbench" from counting as a seat while "bench_wood" still matches.
     */
    static final Pattern SITZ = Pattern.compile("(sofa|chair|stool|hocker|stuhl|sessel|armchair|(?<!work)bench|sitzbank|couch)");
    static final Pattern TISCH = Pattern.compile("(table|tisch|desk|stammtisch|can_zhuo)");
    /**
     * Vetoes table matches, e.g. "lamp_table" contains "table" but is rejected because of "lamp".
     */
    static final Pattern KEIN_TISCH = Pattern.compile("(night|bedside|cutting|tennis|billard|pool|lamp)");
    /**
     * Pieces that form a continuous worktop row; furniture standing between two of them on one
     * axis is removed in ordnen.
     */
    static final Pattern ZEILE = Pattern.compile("(kitchen|counter|theke|sink|stove|oven|herd|spuele|cabinetry|coffee_bar|cake_display|fryer|sauce_bar)");
    static final Pattern WANDMOEBEL = Pattern.compile("(cabinet|shelf|regal|fridge|wardrobe|schrank|kitchen|stove|oven|sink|drawer|bookcase|dresser|kommode|locker|washing|spind)");
    /**
     * Tall pieces that need a wall behind them; GONDEL below vetoes free-standing shop shelving
     * that also matches here.
     */
    static final Pattern HOCH = Pattern.compile("(storage_cabinet|tall|hochschrank|fridge|kuehlschrank|wardrobe|kleiderschrank|bookcase|bookshelf|cupboard|locker|spind)");
    static final Pattern GONDEL = Pattern.compile("(store_shelf|pharmacy_shelf|utility_shelf|metal_shelf|regal_lager|regal_markt|fach_|gondel|rack|vending|automat)");
    /**
     * Items without a meaningful front; a match vetoes both seat detection and wall-furniture
     * handling.
     */
    static final Pattern OHNEFRONT = Pattern.compile("(fallen|trash|bag|sack|muell|bin|pallet|drum|barrel|carton|crate|box|kiste|lamp|sign|poster|litter|debris|blood|food|bottle|paper|broken|scrap|rubble)");


    /** Bloecke, deren Front entgegen ihrer facing-Richtung zeigt. */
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
            "b7_ruins:sleeping_bag");

    /** Bloecke, deren Front in ihre facing-Richtung zeigt. */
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
            "b7_ruins:wrapped_pallet");

    /**
     * Requires one of our namespaces, a table word and no veto word, e.g. "b7_furniture:oak_desk"
     * is a table and "b7_decor:lamp_table" is not.
     */
    static boolean istTisch(String id) {
        String k = kurz(id);
        return unser(id) && TISCH.matcher(k).find() && !KEIN_TISCH.matcher(k).find();
    }

    static boolean istSitz(String id) {
        String k = kurz(id);
        // Seat words lose to table words and to OHNEFRONT, so an id containing both "chair" and
        // "desk" is treated as a table only.
        return unser(id) && SITZ.matcher(k).find()
                && !TISCH.matcher(k).find() && !OHNEFRONT.matcher(k).find();
    }

    static boolean istZeile(String id) {
        // Only the namespace and the ZEILE pattern decide; a row piece is never a candidate for
        // the in-row removal itself.
        return unser(id) && ZEILE.matcher(kurz(id)).find();
    }

    /** Moebel-Block der b7-Familie (kein Teppich). */
    static boolean moebel(BlockState s) {
        // Equivalent to unser on a non-air state with the carpet ids excluded; id(s) is computed
        // twice but both calls give the same string.
        return s != null && !s.isAir() && unser(id(s)) && !id(s).endsWith("carpet");
    }

    /** facing-Richtung eines Blocks (nur horizontale). */
    static Direction facing(BlockState s) {
        // Looks the property up by name so any block with a "facing" property works; a missing
        // property gives null.
        Property<?> p = s.getBlock().getStateDefinition().getProperty("facing");
        if (p == null) {
            return null;
        }
        Object v = s.getValue(p);
        // Vertical values (up, down) and property values that are not a Direction also give null,
        // so callers only ever see north, east, south or west.
        return v instanceof Direction d && d.getAxis().isHorizontal() ? d : null;
    }

    /**
     * Sets a property by name from its string form; a missing property or a value the property
     * cannot parse returns the same state object, so callers can chain calls over blocks that lack
     * some properties and compare by identity to detect a no-op.
     */
    static BlockState mit(BlockState s, String name, String wert) {
        Property<?> p = s.getBlock().getStateDefinition().getProperty(name);
        if (p == null) {
            return s;
        }
        return setze(s, p, wert);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T extends Comparable<T>> BlockState setze(BlockState s, Property<T> p, String wert) {
        // The type parameter ties the parsed value to the property type so setValue accepts it; an
        // unknown value string yields the unchanged state.
        return p.getValue(wert).map(v -> s.setValue(p, v)).orElse(s);
    }

    static String wert(BlockState s, String name) {
        Property<?> p = s.getBlock().getStateDefinition().getProperty(name);
        // Returns the value's string form in lower case, or null when the property is absent;
        // callers use the null result to test for multi-part, half and shape properties.
        return p == null ? null : String.valueOf(s.getValue(p)).toLowerCase(Locale.ROOT);
    }

    // ---------- Pass 1: Moebel aufraemen (entfernen / drehen / versetzen) ----------

    /** Front-Richtung (echte Vorderseite) eines Moebels, nach Frontkatalog. */
    static Direction front(BlockState s) {
        // Needs both a horizontal facing and an entry in one of the two front catalogs; for any
        // unlisted id it returns null, and ordnen then skips every rotation rule for that block.
        Direction f = facing(s);
        if (f == null) {
            return null;
        }
        String id = id(s);
        if (FRONT_GEGEN.contains(id)) {
            // Listed as facing away from its front, e.g. facing=north means the front points
            // south.
            return f.getOpposite();
        }
        if (FRONT_VORNE.contains(id)) {
            return f;
        }
        return null;
    }

    /** facing so setzen, dass die Front exakt {@code richtung} zeigt. */
    static BlockState mitFront(BlockState s, Direction richtung) {
        String id = id(s);
        // Inverse of front: for FRONT_GEGEN ids facing is set opposite to the wanted front (front
        // east gives facing=west); every other id, listed or not, gets facing equal to the wanted
        // front.
        Direction blockFacing = FRONT_GEGEN.contains(id) ? richtung.getOpposite() : richtung;
        return mit(s, "facing", blockFacing.getSerializedName());
    }

    /**
     * Ordnet ein Gebaeude auf. {@code zustaende} = relative Key→BlockState-Karte
     * (Original + nachtraegliche Aenderungen), {@code mitNbt} = Keys mit Block-NBT
     * (werden nicht entfernt). Liefert NUR die Aenderungen (Key→neuer State,
     * Air = entfernen). Leere Map = keine Aenderung noetig.
     */
    public static Map<Long, BlockState> ordnen(Map<Long, BlockState> zustaende, Set<Long> mitNbt) {
        // Convenience overload: the setzbar lambda refuses every target and the origin map is
        // thrown away, so regeln3 can rotate or remove blocks but never move them.
        return ordnen(zustaende, mitNbt, k -> false, new HashMap<>());
    }

    /**
     * Wie {@link #ordnen}, aber: {@code setzbar} meldet, ob an eine Zielposition
     * geschrieben werden darf, und {@code herkunft} haelt fuer jede verschobene
     * Position die Originalposition fest (Schluessel neu → Schluessel alt).
     */
    public static Map<Long, BlockState> ordnen(Map<Long, BlockState> zustaende, Set<Long> mitNbt,
                                               Setzbar setzbar, Map<Long, Long> herkunft) {
        // A TreeMap keeps changes in key order; the same map is also the overlay read through z,
        // so every change is visible to the checks that follow it.
        Map<Long, BlockState> aenderungen = new TreeMap<>();
        if (!AN) {
            return aenderungen;
        }
        // Reads changes first and falls back to the input states, so a seat already turned into
        // air by an earlier candidate is seen as air by the next one; a position in neither map
        // reads as null.
        Zugriff z = (x, y, zz) -> {
            long k = BlockPos.asLong(x, y, zz);
            BlockState geaendert = aenderungen.get(k);
            return geaendert != null ? geaendert : zustaende.get(k);
        };

        // Only furniture in the input map becomes a candidate; a position that turns into
        // furniture through a change made in this pass is not visited by this loop.
        List<Long> kandidaten = new ArrayList<>();
        for (Map.Entry<Long, BlockState> e : zustaende.entrySet()) {
            if (moebel(e.getValue())) {
                kandidaten.add(e.getKey());
            }
        }
        // Sorting the packed keys makes the result independent of HashMap iteration order, which
        // matters because each decision reads the changes made before it.
        kandidaten.sort(Long::compare);

        for (long key : kandidaten) {
            BlockPos p = BlockPos.of(key);
            // Reread through the overlay because an earlier candidate may already have removed or
            // replaced this position.
            BlockState s = z.get(p.getX(), p.getY(), p.getZ());
            if (s == null || s.isAir()) {
                continue;
            }
            String id = id(s);
            String kurz = kurz(id);

            // Mehrteilige Bloecke (part/half/type) bleiben hier unberuehrt.
            if (wert(s, "part") != null || wert(s, "half") != null || wert(s, "type") != null) {
                continue;
            }

            // Null for every id outside the front catalogs; tables still take part in the in-row
            // removal below because of the istTisch alternative.
            Direction f = front(s);

            // Regel 2: Moebel mitten in einer Zeile -> entfernen.
            if ((f != null || istTisch(id)) && (istTisch(id) || istSitz(id))
                    && !istZeile(id) && !mitNbt.contains(key)) {
                // Checks the east-west axis and then the north-south axis; the piece counts as
                // inside a row only when both opposite neighbours on one axis are row pieces, e.g.
                // a chair with a kitchen_counter to the east and another to the west is removed,
                // while one with a counter only to the east stays.
                boolean mittenInZeile = false;
                for (int achse = 0; achse < 2 && !mittenInZeile; achse++) {
                    Direction a = achse == 0 ? Direction.EAST : Direction.SOUTH;
                    BlockState plus = z.get(p.getX() + a.getStepX(), p.getY(), p.getZ() + a.getStepZ());
                    BlockState minus = z.get(p.getX() - a.getStepX(), p.getY(), p.getZ() - a.getStepZ());
                    mittenInZeile = plus != null && minus != null
                            && istZeile(id(plus)) && istZeile(id(minus));
                }
                if (mittenInZeile) {
                    // Removal is written as air, and positions with block NBT were already
                    // excluded by the condition above.
                    aenderungen.put(key, Blocks.AIR.defaultBlockState());
                    continue;
                }
            }

            // Without a known front there is nothing to rotate, so unlisted blocks stop here.
            if (f == null) {
                continue;
            }
            // spitze is the block the front points at and hinter the block directly behind; both
            // are read through the overlay.
            BlockState spitze = z.get(p.getX() + f.getStepX(), p.getY(), p.getZ() + f.getStepZ());
            BlockState hinter = z.get(p.getX() - f.getStepX(), p.getY(), p.getZ() - f.getStepZ());

            boolean sitz = istSitz(id);

            // Sitz mit Tisch im Ruecken (und keinem Tisch davor) -> zum Tisch drehen.
            if (sitz && hinter != null && istTisch(id(hinter))
                    && (spitze == null || !istTisch(id(spitze)))) {
                // The front is turned toward the table behind, e.g. a chair with its front to the
                // north and a table to its south gets its front set to south; a seat that already
                // has a table in front keeps its orientation.
                aenderungen.put(key, mitFront(s, f.getOpposite()));
                continue;
            }

            // Wall furniture by name, unless OHNEFRONT marks it as an item without a real front.
            boolean wandMoebel = WANDMOEBEL.matcher(kurz).find() && !OHNEFRONT.matcher(kurz).find();

            // Front zur Wand, dahinter frei -> umdrehen.
            if ((sitz || wandMoebel) && wand(spitze) && !wand(hinter) && luft(hinter)) {
                // Turning the front to the opposite side puts the back against the wall;
                // luft(hinter) requires air or carpet so the new front does not point into another
                // block.
                aenderungen.put(key, mitFront(s, f.getOpposite()));
                continue;
            }

            // Hochschrank ohne Rueckhalt oder Wandmoebel mit Tisch/Sitz davor:
            // Tisch/Sitz davor entfernen bzw. an eine Wand drehen, sonst entfernen.
            boolean podestFrei = !wand(hinter) && !moebel(hinter);
            // A tall cabinet-like piece counts as unsupported only when nothing full and no
            // furniture stands behind it; shop shelving and seats never count.
            boolean hoch = HOCH.matcher(kurz).find() && !GONDEL.matcher(kurz).find() && !sitz && podestFrei;
            // A wall piece (not a seat) with a table or seat of our namespaces directly in front
            // of it.
            boolean tischMitFremdemSitz = wandMoebel && !sitz && moebel(spitze)
                    && (istTisch(id(spitze)) || istSitz(id(spitze)));
            if (tischMitFremdemSitz && !hoch) {
                // Tisch/Sitz vor dem Wandmoebel entfernen.
                BlockPos sitzPos = p.relative(f);
                // Key of the blocked position in front of the wall piece; that table or seat is
                // removed instead of the wall piece being turned.
                long sitzKey = BlockPos.asLong(sitzPos.getX(), sitzPos.getY(), sitzPos.getZ());
                if (!mitNbt.contains(sitzKey)) {
                    aenderungen.put(sitzKey, Blocks.AIR.defaultBlockState());
                    // Moebel direkt darueber ebenfalls entfernen.
                    BlockPos oben = sitzPos.above();
                    // Reads the block one above the removed table or seat; only non-full furniture
                    // there is removed, so a full block stacked on top is kept.
                    BlockState darueber = z.get(p.getX() + f.getStepX(), p.getY() + 1,
                            p.getZ() + f.getStepZ());
                    long obenKey = BlockPos.asLong(oben.getX(), oben.getY(), oben.getZ());
                    if (darueber != null && moebel(darueber) && !wand(darueber)
                            && !mitNbt.contains(obenKey)) {
                        aenderungen.put(obenKey, Blocks.AIR.defaultBlockState());
                    }
                }
                // The wall piece itself keeps its state in this branch.
                continue;
            }
            // Since && binds tighter, this skips when neither flag holds or a part property
            // exists; the table case was already handled above, so the wall search below runs for
            // tall unsupported pieces only.
            if (!hoch && !tischMitFremdemSitz || wert(s, "part") != null) {
                continue;
            }
            // Erste Richtung mit Wand im Ruecken und freiem Raum davor.
            Direction wandSeite = null;
            // Takes the first direction in north, east, south, west order that has a wall behind
            // and air or carpet in front, e.g. a wall to the south and air to the north turns the
            // front north.
            for (Direction d : RICHTUNGEN) {
                BlockState davor = z.get(p.getX() + d.getStepX(), p.getY(), p.getZ() + d.getStepZ());
                if (wand(z.get(p.getX() - d.getStepX(), p.getY(), p.getZ() - d.getStepZ())) && luft(davor)) {
                    wandSeite = d;
                    break;
                }
            }
            if (wandSeite != null) {
                aenderungen.put(key, mitFront(s, wandSeite));
                continue;
            }
            // No usable wall side: the piece is removed unless it carries block NBT, in which case
            // it stays where it is.
            if (!mitNbt.contains(key)) {
                aenderungen.put(key, Blocks.AIR.defaultBlockState());
            }
        }

        // Sofas: shape an gleiche, gleich ausgerichtete Nachbarn anpassen.
        for (long key : kandidaten) {
            // Second loop over the same candidates, reading through the overlay so sofas turned in
            // the first loop are judged by their new facing.
            BlockPos p = BlockPos.of(key);
            BlockState s = z.get(p.getX(), p.getY(), p.getZ());
            if (s == null || s.isAir()) {
                continue;
            }
            String id = id(s);
            // Only ids ending in "_sofa" with both a shape property and a horizontal facing take
            // part.
            if (!id.endsWith("_sofa")) {
                continue;
            }
            String shape = wert(s, "shape");
            Direction f = facing(s);
            if (shape == null || f == null) {
                continue;
            }
            // Partners are same-id sofas with identical facing on the clockwise and
            // counter-clockwise sides of the facing direction, i.e. the neighbours to either side.
            boolean partnerCw = partner(z, p, f.getClockWise(), id, f);
            boolean partnerCcw = partner(z, p, f.getCounterClockWise(), id, f);
            String neu;
            // A corner shape is kept while a same-id sofa with a different horizontal facing sits
            // directly in front or behind; otherwise it is recomputed like a straight piece.
            if (shape.startsWith("corner")) {
                boolean ecke = false;
                for (Direction d : new Direction[]{f, f.getOpposite()}) {
                    BlockState nb = z.get(p.getX() + d.getStepX(), p.getY(), p.getZ() + d.getStepZ());
                    ecke |= nb != null && id(nb).equals(id) && facing(nb) != null && facing(nb) != f;
                }
                neu = ecke ? shape
                        : partnerCw && partnerCcw ? "middle" : partnerCw ? "left" : partnerCcw ? "right" : "default";
            } else {
                // Both sides give "middle", only the clockwise side "left", only the
                // counter-clockwise side "right", neither "default"; e.g. a north-facing sofa with
                // a partner only to the east becomes "left".
                neu = partnerCw && partnerCcw ? "middle" : partnerCw ? "left" : partnerCcw ? "right" : "default";
            }
            // Only real changes are recorded, so an already correct sofa adds nothing to the
            // result.
            if (!neu.equals(shape)) {
                aenderungen.put(key, mit(s, "shape", neu));
            }
        }

        // Regel 3 und 4 auf dem Zwischenstand; ein Fehler darf den Hauptpfad nie verhindern.
        try {
            // regeln3 runs before regeln4 so that table joins and corner parts are judged after
            // the moves and removals of rule 3; changes already put into the map before a throw
            // stay in the result.
            regeln3(z, aenderungen, zustaende, mitNbt, setzbar, herkunft);
            // Regel 4: Tisch-Verbindungen und Eckteile an die Nachbarn angleichen.
            regeln4(z, aenderungen, zustaende);
        } catch (Throwable ignored) {
        }
        // May contain keys that were not in the input, such as move targets and positions visited
        // by regeln4; air values mean removal.
        return aenderungen;
    }

    /** Gleicher Block mit gleicher Ausrichtung und shape-Property in Richtung {@code d}? */
    private static boolean partner(Zugriff z, BlockPos p, Direction d, String id, Direction f) {
        // A partner needs the same id, exactly the same facing and its own shape property.
        BlockState nb = z.get(p.getX() + d.getStepX(), p.getY(), p.getZ() + d.getStepZ());
        return nb != null && id(nb).equals(id) && facing(nb) == f && wert(nb, "shape") != null;
    }

    /** Regel 4: Tisch-Verbindungen setzen; Eckteile ohne gleichartigen Nachbarn auf Einzelform. */
    static void regeln4(Zugriff z, Map<Long, BlockState> aenderungen,
                        Map<Long, BlockState> zustaende) {
        // The union of input keys and changed keys, so blocks moved to a new position are visited
        // too; the TreeSet gives key order.
        TreeSet<Long> kandidaten = new TreeSet<>(zustaende.keySet());
        kandidaten.addAll(aenderungen.keySet());
        for (long key : kandidaten) {
            BlockPos p = BlockPos.of(key);
            BlockState s = z.get(p.getX(), p.getY(), p.getZ());
            if (s == null || s.isAir()) {
                continue;
            }
            String id = id(s);
            // Any b7_ namespace qualifies here, including ones that unser does not accept.
            if (!id.startsWith("b7_")) {
                continue;
            }
            // Tische mit Verbindungs-Properties: je Seite true, wenn derselbe Tisch angrenzt.
            if (kurz(id).endsWith("table") && wert(s, "north") != null && wert(s, "east") != null) {
                BlockState ziel = s;
                for (Direction d : RICHTUNGEN) {
                    BlockState nb = z.get(p.getX() + d.getStepX(), p.getY(), p.getZ() + d.getStepZ());
                    boolean gleich = nb != null && id(nb).equals(id);
                    ziel = mit(ziel, d.getSerializedName(), gleich ? "true" : "false");
                }
                // Written even when the values did not change, so every such table appears in the
                // changes map.
                aenderungen.put(key, ziel);
                continue;
            }
            String part = wert(s, "part");
            if (part == null) {
                continue;
            }
            // Corner parts with no same-id neighbour on any of the four sides become "single"; if
            // the block has no "single" value, mit returns the same object and nothing is
            // recorded.
            if (part.equals("ne") || part.equals("nw") || part.equals("se") || part.equals("sw")) {
                int gleichNachbarn = 0;
                for (Direction d : RICHTUNGEN) {
                    BlockState nb = z.get(p.getX() + d.getStepX(), p.getY(), p.getZ() + d.getStepZ());
                    if (nb != null && id(nb).equals(id)) {
                        gleichNachbarn++;
                    }
                }
                if (gleichNachbarn == 0) {
                    BlockState neu = mit(s, "part", "single");
                    if (neu != s) {
                        aenderungen.put(key, neu);
                    }
                }
            }
        }
    }

    // ---------- Pass 3: Wandhaenger, Lampen, Geraete, Reste ----------

    static final Pattern HAENGER = Pattern.compile("(photo_frame|wall_clock|mirror|notice_board|range_hood|kitchen_storage_cabinet)");
    /**
     * Hangers whose back lies in their facing direction rather than opposite to it; hinten and
     * mitHinten both branch on this pattern.
     */
    static final Pattern HAENGER_GEGEN = Pattern.compile("(range_hood|kitchen_storage_cabinet)");
    /**
     * Cooking appliances; a range hood survives only with one of these one to three blocks below
     * it.
     */
    static final Pattern HERD = Pattern.compile("(stove|oven|herd|fryer|grill|cooktop)");
    /**
     * Cabinet-like pieces that are turned when something blocks their front, in the last step of
     * regeln3.
     */
    static final Pattern SCHRANK = Pattern.compile("(wardrobe|storage_cabinet|fridge|freezer|cabinet|dresser|drawer|bookcase|kommode|locker|washing|stove|oven|sink)");
    /**
     * Furniture a television may be put on top of.
     */
    static final Pattern ABLAGE = Pattern.compile("(drawer|dresser|kommode|tv_stand|sideboard|nightstand|bedside|coffee_table|low_cabinet)");
    /**
     * Floor clutter that counts as both free and overwritable in frei and leer.
     */
    static final Pattern KRAM = Pattern.compile("(carpet|cobweb|litter|scattered|scraps|blood|cans_|loose_pile|clothes_floor|wastepaper|papers|newspaper|short_grass|crack|decal|weeds|puddle|stain)");
    /**
     * Block NBT on these ids does not protect them from removal in regeln3.
     */
    static final Pattern EGAL_INHALT = Pattern.compile("(toilet|range_hood|television|basin|frying_pan|_shelf$)");

    /** Voller Bauwerksblock (keine b7-Moebel/Ruinen, kein Glas). */
    static boolean fest(BlockState s) {
        // A full wall that is not b7 furniture, ruins or glass; full b7_decor cubes still count as
        // solid.
        if (!wand(s)) {
            return false;
        }
        String id = id(s);
        return !id.startsWith("b7_furniture:") && !id.startsWith("b7_ruins:") && !id.contains("glass");
    }

    /** Frei begehbar: Luft, Krams oder ohne Kollision (kein b7-Moebel). */
    static boolean frei(BlockState s) {
        // Null and air are free, and clutter is free regardless of its shape.
        if (s == null || s.isAir()) {
            return true;
        }
        if (KRAM.matcher(kurz(id(s))).find()) {
            return true;
        }
        try {
            // Otherwise a block is free only without any collision box and when it is not in one
            // of our namespaces; a failing shape query counts as not free.
            return s.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty()
                    && !unser(id(s));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Luft, Spinnweben oder Krams: darf ueberschrieben werden. */
    static boolean leer(BlockState s) {
        // Narrower than frei: only null, air, cobweb or clutter may be overwritten, so a vanilla
        // block without collision is frei but not leer.
        return s == null || s.isAir() || id(s).equals("minecraft:cobweb")
                || KRAM.matcher(kurz(id(s))).find();
    }

    static final Pattern LAMPE = Pattern.compile("(lamp|light|leuchte)");
    /**
     * Names that contain a lamp word but are not ceiling lamps, e.g. "desk" or "floor_lamp", are
     * vetoed for the lamp-in-hole rule.
     */
    static final Pattern KEINE_DECKENLAMPE = Pattern.compile(
            "(panel|table|desk|floor_lamp|street|post|outdoor|switch|_sofa|kitchen|freezer|fridge|stove|microwave|lighter|lightning|_bed|carpet|concrete|terracotta|wool|glass)");

    /** Bildschirmgeraete. */
    static final Pattern BILDSCHIRM = Pattern.compile(
            "(television|tv_crt|oldtv|^crt|monitor|computer)");
    /** Wanddeko, die nicht im Freien haengen soll. */
    static final Pattern AUSSEN_NICHT = Pattern.compile(
            "(pinboard|notice_board|photo_frame|wall_clock|calendar|kalender)");

    /** Liegt bis 24 Bloecke ueber der Position eine Platte? */
    static boolean ueberdacht(Zugriff z, Map<Long, BlockState> zustaende, BlockPos p) {
        // The zustaende parameter is not read; coverage comes only from z, checking the 24
        // positions above for a full block, slab or stairs; a position unknown to z reads as null
        // and never counts.
        for (int hoch = 1; hoch <= 24; hoch++) {
            if (platte(at(z, p.above(hoch)))) {
                return true;
            }
        }
        return false;
    }

    /** Sitzreihen. */
    static final Pattern SITZREIHE = Pattern.compile(
            "(public_seats|waiting_seats|airport_seats)");

    /** Tisch, oder Zaun mit Platte/Teppich/Tisch darauf. */
    static boolean tischArtig(Zugriff z, BlockPos p) {
        // A table by id, or a fence or fence post whose block above has a short id ending in
        // pressure_plate or carpet, containing "plate", or being a table.
        BlockState s = at(z, p);
        if (s == null || s.isAir()) {
            return false;
        }
        String id = id(s);
        if (istTisch(id)) {
            return true;
        }
        if (!kurz(id).endsWith("_fence") && !kurz(id).endsWith("_fence_post")) {
            return false;
        }
        BlockState oben = at(z, p.above());
        if (oben == null) {
            return false;
        }
        String obenKurz = kurz(id(oben));
        return obenKurz.endsWith("pressure_plate") || obenKurz.endsWith("carpet") || istTisch(id(oben))
                || obenKurz.contains("plate");
    }

    /** Fester Block, Stufe oder Treppe (keine b7-Moebel/Ruinen, kein Glas). */
    static boolean platte(BlockState s) {
        // Full solid blocks plus slabs, stairs and "steps" names, with the same furniture, ruins
        // and glass exclusions as fest.
        if (fest(s)) {
            return true;
        }
        if (s == null || s.isAir()) {
            return false;
        }
        String id = id(s);
        if (id.startsWith("b7_furniture:") || id.startsWith("b7_ruins:") || id.contains("glass")) {
            return false;
        }
        String k = kurz(id);
        return k.endsWith("_slab") || k.endsWith("_stairs") || k.endsWith("slab") || k.endsWith("steps");
    }

    /** Haeufigster feste Nachbarblock auf gleicher Hoehe. */
    static BlockState bodenNachbar(Zugriff z, BlockPos p) {
        // Counts equal states among the four side neighbours that are fest and returns the most
        // frequent; only a strictly higher count replaces the best, so a tie goes to whichever
        // state the HashMap yields first, and null means there is no solid neighbour at all.
        Map<BlockState, Integer> anzahl = new HashMap<>();
        for (Direction d : RICHTUNGEN) {
            BlockState nb = at(z, p.relative(d));
            if (fest(nb)) {
                anzahl.merge(nb, 1, Integer::sum);
            }
        }
        BlockState bester = null;
        int meiste = 0;
        for (Map.Entry<BlockState, Integer> e : anzahl.entrySet()) {
            if (e.getValue() > meiste) {
                bester = e.getKey();
                meiste = e.getValue();
            }
        }
        return bester;
    }

    /** Deko-Lampe, die als Deckenlampe in einem Loch sitzen kann. */
    static boolean lampeImLoch(String id, String kurz) {
        // Besides the lamp words, the id must come from b7_decor, b7_cities or b7_behelf.
        return (id.startsWith("b7_decor:") || id.startsWith("b7_cities:") || id.startsWith("b7_behelf:"))
                && LAMPE.matcher(kurz).find() && !KEINE_DECKENLAMPE.matcher(kurz).find();
    }

    static boolean haenger(String id) {
        String k = kurz(id);
        // With && binding tighter: vanilla ids ending in "_shelf", or b7_ ids matching HAENGER.
        return id.startsWith("minecraft:") && k.endsWith("_shelf") || id.startsWith("b7_") && HAENGER.matcher(k).find();
    }

    /** Richtung der Rueckseite eines Haengers. */
    static Direction hinten(BlockState s) {
        // Requires a horizontal facing, since f.getOpposite() is called on it; callers check
        // facing before calling.
        Direction f = facing(s);
        return HAENGER_GEGEN.matcher(kurz(id(s))).find() ? f : f.getOpposite();
    }

    /** facing so setzen, dass die Rueckseite nach {@code richtung} zeigt. */
    static BlockState mitHinten(BlockState s, Direction richtung) {
        // Inverse of hinten: for HAENGER_GEGEN ids facing is set to the wanted back direction, for
        // the others to its opposite.
        return mit(s, "facing",
                (HAENGER_GEGEN.matcher(kurz(id(s))).find() ? richtung : richtung.getOpposite())
                        .getSerializedName());
    }

    static BlockState at(Zugriff z, BlockPos p) {
        return z.get(p.getX(), p.getY(), p.getZ());
    }

    /** Anzahl fester Nachbarn auf gleicher Hoehe. */
    static int waende(Zugriff z, BlockPos p) {
        // Counts sides 0 to 4; the toilet rule uses the count to keep the better enclosed one of
        // two neighbours.
        int anzahl = 0;
        for (Direction d : RICHTUNGEN) {
            if (fest(at(z, p.relative(d)))) {
                anzahl++;
            }
        }
        return anzahl;
    }

    /** Block verschieben und die Originalposition in {@code herkunft} mitfuehren. */
    private static void umziehen(Map<Long, BlockState> aenderungen, Map<Long, Long> herkunft, long von, long nach,
                                 BlockState s) {
        // Clears the source, writes the state at the target and moves the origin entry along, so a
        // chain A to B to C leaves C mapped to A and no entry for B.
        aenderungen.put(von, Blocks.AIR.defaultBlockState());
        aenderungen.put(nach, s);
        Long original = herkunft.remove(von);
        herkunft.put(nach, original != null ? original : von);
    }

    static boolean gleicheTreppe(BlockState s, String id) {
        // Only a bottom-half stair with the same id counts as a continuation of a flight.
        return s != null && id(s).equals(id) && "bottom".equals(wert(s, "half"));
    }

    /**
     * Per id {half width, extra height}: the pinboard covers three blocks wide and two high, the
     * emergency sign three wide and one high.
     */
    static final Map<String, int[]> BREIT = Map.of(
            "b7_ruins:pinboard", new int[]{1, 1},
            "b7_ruins:emergency_sign", new int[]{1, 0});

    /**
     * Passt ein breiter Block ({@code mass} = halbe Breite, Hoehe) mit Blick {@code f} hierher:
     * ueberall Wand dahinter und frei? ({@code ausnahme} = darf belegt sein)
     */
    static boolean breitOk(Zugriff z, BlockPos p, Direction f, int[] mass, BlockPos ausnahme) {
        // Every cell of the footprint, dx from -mass[0] to mass[0] along the clockwise side and dy
        // from 0 to mass[1] upward, needs a solid block behind it; every cell except the anchor
        // and ausnahme must be leer; e.g. the pinboard checks six cells and six backing blocks.
        Direction rueck = f.getOpposite();
        Direction seite = f.getClockWise();
        for (int dy = 0; dy <= mass[1]; dy++) {
            for (int dx = -mass[0]; dx <= mass[0]; dx++) {
                BlockPos q = p.relative(seite, dx).above(dy);
                if (!fest(at(z, q.relative(rueck)))) {
                    return false;
                }
                if (!q.equals(ausnahme) && (dx != 0 || dy != 0) && !leer(at(z, q))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Regel 3: Treppen, breite Schilder, Wandhaenger, Lampen, Geraete und Schraenke richten. */
    static void regeln3(Zugriff z, Map<Long, BlockState> aenderungen, Map<Long, BlockState> zustaende,
                        Set<Long> mitNbt, Setzbar setzbar, Map<Long, Long> herkunft) {
        // Candidates are the input keys only, in key order; each block is reread through z and so
        // sees the pass-1 and sofa changes.
        List<Long> kandidaten = new ArrayList<>(zustaende.keySet());
        kandidaten.sort(Long::compare);
        BlockState luft = Blocks.AIR.defaultBlockState();
        for (long key : kandidaten) {
            BlockPos p = BlockPos.of(key);
            BlockState s = at(z, p);
            if (s == null || s.isAir()) {
                continue;
            }
            String id = id(s);
            String kurz = kurz(id);
            // Vanilla shelves join the b7 blocks in the hanger rules below.
            boolean mcRegal = id.startsWith("minecraft:") && kurz.endsWith("_shelf");

            // Vanilla-Treppen: Laufrichtung an gleiche Nachbarstufen anpassen oder als Sitz zum Tisch drehen.
            if (id.startsWith("minecraft:") && kurz.endsWith("_stairs") && "bottom".equals(wert(s, "half"))
                    && "straight".equals(wert(s, "shape"))) {
                // vorwaerts means a matching stair one up ahead or one down behind, so the flight
                // climbs in the facing direction; rueckwaerts means the reverse, e.g. a same stair
                // one south and one up turns a north-facing stair south.
                Direction f = facing(s);
                if (f != null) {
                    boolean vorwaerts = gleicheTreppe(at(z, p.relative(f).above()), id)
                            || gleicheTreppe(at(z, p.relative(f.getOpposite()).below()), id);
                    boolean rueckwaerts = gleicheTreppe(at(z, p.relative(f.getOpposite()).above()), id)
                            || gleicheTreppe(at(z, p.relative(f).below()), id);
                    if (rueckwaerts && !vorwaerts) {
                        aenderungen.put(key, mit(s, "facing", f.getOpposite().getSerializedName()));
                        continue;
                    }
                }
                // A lone stair with a table-like block in front, free space behind it and
                // something slab-like below that space is turned to face away from the table.
                if (f != null && tischArtig(z, p.relative(f))
                        && frei(at(z, p.relative(f.getOpposite())))
                        && platte(at(z, p.relative(f.getOpposite()).below()))) {
                    aenderungen.put(key, mit(s, "facing", f.getOpposite().getSerializedName()));
                }
                continue;
            }
            // With && binding tighter: keeps only b7_ ids and vanilla shelves, and skips positions
            // that already received a moved block so it is not handled twice.
            if (!id.startsWith("b7_") && !mcRegal || herkunft.containsKey(key)) {
                continue;
            }
            // Block NBT protects a block from removal unless its short id matches EGAL_INHALT.
            boolean geschuetzt = mitNbt.contains(key) && !EGAL_INHALT.matcher(kurz).find();
            String part = wert(s, "part");
            Direction f = facing(s);

            // Breite Schilder: Wand und Platz pruefen, sonst drehen, seitlich versetzen oder entfernen.
            int[] mass = BREIT.get(id);
            // Wide signs try their current facing first, then the reversed facing, then a sideways
            // shift of 1, -1, 2 or -2 along the clockwise side, and are removed as a last resort
            // without regard to NBT protection; the anchor position is the exception, so the
            // footprint may overlap the spot the sign leaves.
            if (mass != null && f != null) {
                if (!breitOk(z, p, f, mass, p)) {
                    boolean erledigt = false;
                    if (breitOk(z, p, f.getOpposite(), mass, p)) {
                        aenderungen.put(key, mit(s, "facing", f.getOpposite().getSerializedName()));
                        erledigt = true;
                    }
                    for (int versatz : new int[]{1, -1, 2, -2}) {
                        if (erledigt) {
                            break;
                        }
                        BlockPos ziel = p.relative(f.getClockWise(), versatz);
                        // A shift target must be overwritable, allowed by setzbar and not yet
                        // touched in this run.
                        if (leer(at(z, ziel)) && setzbar.ok(ziel.asLong()) && !aenderungen.containsKey(ziel.asLong())
                                && breitOk(z, ziel, f, mass, p)) {
                            umziehen(aenderungen, herkunft, key, ziel.asLong(), s);
                            erledigt = true;
                        }
                    }
                    if (!erledigt) {
                        aenderungen.put(key, luft);
                    }
                }
                continue;
            }

            // Zweiteilige Bloecke (left/right): ohne Partner entfernen; haengende Paare ohne Wand entfernen.
            if (("left".equals(part) || "right".equals(part)) && f != null) {
                // A partner is a same-id neighbour to the side whose part value differs, e.g. a
                // "left" half next to a "right" half.
                boolean hatPartner = false;
                for (Direction d : new Direction[]{f.getClockWise(), f.getCounterClockWise()}) {
                    BlockState nb = at(z, p.relative(d));
                    String nbPart = nb == null ? null : wert(nb, "part");
                    hatPartner |= nb != null && id(nb).equals(id) && nbPart != null && !nbPart.equals(part);
                }
                if (!hatPartner && !geschuetzt) {
                    aenderungen.put(key, luft);
                }
                // Hanging pairs need a wall: when this half has no solid block behind, it is
                // removed together with each same-id side neighbour that also lacks one.
                if (hatPartner && !geschuetzt && haenger(id)) {
                    Direction rueck = hinten(s);
                    if (!fest(at(z, p.relative(rueck)))) {
                        for (Direction d : new Direction[]{f.getClockWise(), f.getCounterClockWise()}) {
                            BlockPos nbPos = p.relative(d);
                            BlockState nb = at(z, nbPos);
                            if (nb != null && id(nb).equals(id) && !fest(at(z, nbPos.relative(rueck)))) {
                                aenderungen.put(key, luft);
                                aenderungen.put(nbPos.asLong(), luft);
                            }
                        }
                    }
                }
                continue;
            }

            // Other multi-part values are left alone, and upper halves are handled through their
            // lower half in the cabinet rule at the end.
            if (part != null) {
                continue;
            }
            String haelfte = wert(s, "half");
            if ("upper".equals(haelfte)) {
                continue;
            }

            // Wanddeko im Freien: nach innen versetzen, sonst entfernen.
            if (AUSSEN_NICHT.matcher(kurz).find() && f != null && id.startsWith("b7_")) {
                // The catalog front is preferred; without a catalog entry the facing is used as
                // the front.
                Direction vorne = front(s) != null ? front(s) : f;
                Direction rueck = vorne.getOpposite();
                // Outdoors means a solid block behind and no cover over the space in front; the
                // piece is then moved two blocks back through the wall, to a covered and
                // overwritable spot, with its front turned inward.
                if (fest(at(z, p.relative(rueck))) && !ueberdacht(z, zustaende, p.relative(vorne))) {
                    BlockPos ziel = p.relative(rueck, 2);
                    if (setzbar.ok(ziel.asLong()) && leer(at(z, ziel)) && ueberdacht(z, zustaende, ziel)) {
                        umziehen(aenderungen, herkunft, key, ziel.asLong(), mitFront(s, rueck));
                        continue;
                    }
                    if (!geschuetzt) {
                        aenderungen.put(key, luft);
                    }
                    continue;
                }
            }

            // Lampe in einem Loch der Decke/des Bodens: mit Nachbarblock fuellen oder durch Paneel ersetzen.
            if (lampeImLoch(id, kurz)) {
                // Counts side neighbours that are full blocks, slabs or stairs; three or more mean
                // the lamp sits in a hole of a floor or ceiling.
                int platten = 0;
                for (Direction d : RICHTUNGEN) {
                    if (platte(at(z, p.relative(d)))) {
                        platten++;
                    }
                }
                BlockState unten = at(z, p.below());
                BlockState oben = at(z, p.above());
                boolean untenFrei = frei(unten);
                // Standing means something that is not free below, free space above and a real
                // block below; it is withdrawn when more than two solid blocks surround the
                // position one level up.
                boolean stehend = !untenFrei && frei(oben) && unten != null && !unten.isAir();
                if (stehend) {
                    int festOben = 0;
                    for (Direction d : RICHTUNGEN) {
                        if (fest(at(z, p.relative(d).above()))) {
                            festOben++;
                        }
                    }
                    stehend = festOben <= 2;
                }
                // A standing lamp in a floor hole is filled with the most common solid neighbour,
                // e.g. stone on three sides with air above turns the lamp into stone.
                if (platten >= 3 && stehend) {
                    BlockState boden = bodenNachbar(z, p);
                    if (boden != null) {
                        aenderungen.put(key, boden);
                        continue;
                    }
                }
                // Otherwise the lamp becomes a wired panel, mounted on the ceiling when the space
                // below is free and on the floor when standing, keeping the damage and facing
                // values where present; a same-id lamp in the mount direction is cleared.
                if (platten >= 3 && (untenFrei || stehend)) {
                    BlockState paneel = block("b7_decor:lamp_panel_wired");
                    if (paneel != null) {
                        BlockState neu = mit(paneel, "mount", untenFrei ? "ceiling" : "floor");
                        String schaden = wert(s, "damage");
                        if (schaden != null) {
                            neu = mit(neu, "damage", schaden);
                        }
                        if (f != null) {
                            neu = mit(neu, "facing", f.getSerializedName());
                        }
                        aenderungen.put(key, neu);
                        BlockPos nachbarPos = untenFrei ? p.below() : p.above();
                        BlockState nachbar = at(z, nachbarPos);
                        if (nachbar != null && id(nachbar).equals(id)) {
                            aenderungen.put(nachbarPos.asLong(), luft);
                        }
                        continue;
                    }
                }
            }

            // A frying pan standing on a solid block is removed.
            if (kurz.contains("frying_pan") && fest(at(z, p.below()))) {
                aenderungen.put(key, luft);
                continue;
            }

            // Dunstabzug ohne Herd darunter entfernen.
            if (kurz.contains("range_hood")) {
                // A range hood is kept only when a cooking appliance is one to three blocks below
                // it.
                boolean herdDarunter = false;
                for (int tiefe = 1; tiefe <= 3; tiefe++) {
                    BlockState darunter = at(z, p.below(tiefe));
                    herdDarunter |= darunter != null && HERD.matcher(kurz(id(darunter))).find();
                }
                if (!herdDarunter) {
                    aenderungen.put(key, luft);
                    continue;
                }
            }

            // Benachbarte Toiletten: die mit weniger Waenden entfernen.
            if (kurz.contains("toilet") && !kurz.contains("sign") && !kurz.contains("portable")) {
                // Compares with the eight surrounding positions; a diagonal toilet counts only
                // when at least one of the two blocks between them is not solid, and of two
                // touching toilets the one with fewer or equally many walls goes, so on a tie this
                // one is removed and the loop stops.
                boolean entfernt = false;
                for (int dx = -1; dx <= 1 && !entfernt; dx++) {
                    for (int dz = -1; dz <= 1 && !entfernt; dz++) {
                        if (dx == 0 && dz == 0) {
                            continue;
                        }
                        BlockPos nbPos = p.offset(dx, 0, dz);
                        BlockState nb = at(z, nbPos);
                        if (nb == null || nb.isAir()) {
                            continue;
                        }
                        String nbKurz = kurz(id(nb));
                        if (nbKurz.contains("toilet") && !nbKurz.contains("sign") && !nbKurz.contains("portable")
                                && (dx == 0 || dz == 0 || !fest(at(z, p.offset(dx, 0, 0)))
                                || !fest(at(z, p.offset(0, 0, dz))))) {
                            if (waende(z, p) <= waende(z, nbPos)) {
                                aenderungen.put(key, luft);
                                entfernt = true;
                            } else {
                                aenderungen.put(nbPos.asLong(), luft);
                            }
                        }
                    }
                }
                if (entfernt) {
                    continue;
                }
            }

            // Kuechen-Haengeschrank auf der Zeile: eine Ebene hoeher an die Wand.
            if (kurz.contains("kitchen_storage_cabinet") && f != null) {
                // A wall cabinet standing on a worktop row piece moves up one level, if that spot
                // is allowed, overwritable and has a solid block behind the cabinet's back.
                BlockState unten = at(z, p.below());
                if (unten != null && istZeile(id(unten)) && !kurz(id(unten)).contains("storage_cabinet")) {
                    BlockPos ziel = p.above();
                    if (setzbar.ok(ziel.asLong()) && leer(at(z, ziel))
                            && fest(at(z, ziel.relative(hinten(s))))) {
                        umziehen(aenderungen, herkunft, key, ziel.asLong(), s);
                        continue;
                    }
                }
            }

            // Haenger ohne Wand dahinter: an eine Wand drehen, seitlich versetzen oder entfernen.
            if (haenger(id) && f != null) {
                // Storage cabinets resting on a solid block are not treated as hanging; any other
                // hanger without a solid back is first turned toward the first wall that has free
                // space opposite it.
                Direction rueck = hinten(s);
                boolean stehtAufBoden = kurz.contains("storage_cabinet") && fest(at(z, p.below()));
                if (!stehtAufBoden && !fest(at(z, p.relative(rueck)))) {
                    Direction wandSeite = null;
                    for (Direction d : RICHTUNGEN) {
                        if (fest(at(z, p.relative(d))) && frei(at(z, p.relative(d.getOpposite())))) {
                            wandSeite = d;
                            break;
                        }
                    }
                    if (wandSeite != null) {
                        aenderungen.put(key, mitHinten(s, wandSeite));
                        continue;
                    }
                    boolean versetzt = false;
                    // If no wall side exists, the hanger shifts 1, -1, 2 or -2 along the wall line
                    // to a spot with a solid back and free space in front; if none fits it is
                    // removed unless protected.
                    for (int versatz : new int[]{1, -1, 2, -2}) {
                        BlockPos ziel = p.relative(rueck.getClockWise(), versatz);
                        if (setzbar.ok(ziel.asLong()) && leer(at(z, ziel))
                                && fest(at(z, ziel.relative(rueck)))
                                && frei(at(z, ziel.relative(rueck.getOpposite())))) {
                            umziehen(aenderungen, herkunft, key, ziel.asLong(), s);
                            versetzt = true;
                            break;
                        }
                    }
                    if (!versetzt && !geschuetzt) {
                        aenderungen.put(key, luft);
                    }
                    continue;
                }
            }

            // Fernseher auf dem Boden: auf die naechste Ablage an einer Wand stellen.
            if (kurz.endsWith("television") && fest(at(z, p.below()))) {
                // Scans the 5x5 area on the same level for furniture matching ABLAGE with an
                // allowed, overwritable spot on top and a wall beside it; the smallest Manhattan
                // distance wins and ties keep the first found, and the start value 99 is above the
                // largest possible distance of 4.
                BlockPos bestZiel = null;
                Direction bestWand = null;
                int bestAbstand = 99;
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        BlockPos ablagePos = p.offset(dx, 0, dz);
                        BlockState ablage = at(z, ablagePos);
                        if (ablage == null || ablage.isAir() || !moebel(ablage)
                                || !ABLAGE.matcher(kurz(id(ablage))).find()) {
                            continue;
                        }
                        BlockPos darauf = ablagePos.above();
                        if (!setzbar.ok(darauf.asLong()) || !leer(at(z, darauf))) {
                            continue;
                        }
                        Direction wandSeite = null;
                        for (Direction d : RICHTUNGEN) {
                            if (fest(at(z, darauf.relative(d)))
                                    && frei(at(z, darauf.relative(d.getOpposite())))) {
                                wandSeite = d;
                                break;
                            }
                        }
                        if (wandSeite != null) {
                            int abstand = Math.abs(dx) + Math.abs(dz);
                            if (abstand < bestAbstand) {
                                bestAbstand = abstand;
                                bestZiel = darauf;
                                bestWand = wandSeite;
                            }
                        }
                    }
                }
                if (bestZiel != null) {
                    // FRONT_GEGEN televisions get facing toward the wall so the front points away
                    // from it; other televisions get the opposite facing.
                    BlockState neu = FRONT_GEGEN.contains(id)
                            ? mit(s, "facing", bestWand.getSerializedName())
                            : mit(s, "facing", bestWand.getOpposite().getSerializedName());
                    umziehen(aenderungen, herkunft, key, bestZiel.asLong(), neu);
                    continue;
                }
            }

            // Herd an der Wand ohne Dunstabzug: passenden Abzug zwei Ebenen hoeher setzen.
            if (id.startsWith("b7_furniture:") && kurz.endsWith("_stove") && f != null
                    && FRONT_GEGEN.contains(id)) {
                // For FRONT_GEGEN stoves the front is opposite to facing, so facing points at the
                // wall behind; the hood goes two levels up only when no hood is within three
                // levels, walls back both levels and both spaces above are overwritable.
                Direction wandSeite = f;
                BlockPos eins = p.above();
                BlockPos zwei = p.above(2);
                boolean hatAbzug = false;
                for (int hoehe = 1; hoehe <= 3; hoehe++) {
                    BlockState darueber = at(z, p.above(hoehe));
                    hatAbzug |= darueber != null && kurz(id(darueber)).contains("range_hood");
                }
                if (!hatAbzug && fest(at(z, p.relative(wandSeite)))
                        && fest(at(z, zwei.relative(wandSeite))) && leer(at(z, eins))
                        && leer(at(z, zwei)) && setzbar.ok(zwei.asLong())) {
                    // The hood id is derived from the stove id, e.g. "b7_furniture:dark_stove"
                    // gives "b7_furniture:dark_range_hood", with the light hood as fallback; its
                    // facing equals the wall side, which for a HAENGER_GEGEN id puts its back to
                    // the wall.
                    BlockState abzug = block(id.replace("_stove", "_range_hood"));
                    if (abzug == null) {
                        abzug = block("b7_furniture:light_range_hood");
                    }
                    if (abzug != null) {
                        aenderungen.put(zwei.asLong(), mit(abzug, "facing", wandSeite.getSerializedName()));
                    }
                }
            }

            // Alten Fernseher durch den Roehrenfernseher ersetzen und mit diesem weiterpruefen.
            if (id.equals("b7_decor:oldtv") && f != null) {
                // The replacement also rebinds s, id, kurz and f, so the screen rule below already
                // judges the new block.
                BlockState roehre = block("b7_ruins:tv_crt");
                if (roehre != null) {
                    BlockState neu = mit(roehre, "facing", f.getSerializedName());
                    aenderungen.put(key, neu);
                    s = neu;
                    id = id(s);
                    kurz = kurz(id);
                    f = facing(s);
                }
            }

            // Bildschirm mit Front zu einem Hindernis: umdrehen.
            if (BILDSCHIRM.matcher(kurz).find() && f != null) {
                // A screen whose front is blocked while the space behind is free is turned around.
                Direction vorne = front(s);
                if (vorne != null && !frei(at(z, p.relative(vorne)))
                        && frei(at(z, p.relative(vorne.getOpposite())))) {
                    aenderungen.put(key, mitFront(s, vorne.getOpposite()));
                    continue;
                }
            }

            // Sitzreihe mit Blick auf die Lehne der gleichen Reihe: umdrehen.
            if (SITZREIHE.matcher(kurz).find() && front(s) != null) {
                // A seat row facing the backrest of an identical, equally oriented row is turned
                // around, provided the space behind it and two ahead is free.
                Direction vorne = front(s);
                BlockState davor = at(z, p.relative(vorne));
                if (davor != null && id(davor).equals(id) && facing(davor) == f
                        && frei(at(z, p.relative(vorne.getOpposite())))
                        && frei(at(z, p.relative(vorne, 2)))) {
                    aenderungen.put(key, mitFront(s, vorne.getOpposite()));
                    continue;
                }
            }

            // Schrank mit verstellter Front: zu einer freien Seite mit Wand im Ruecken drehen.
            Direction vorne = front(s);
            // A cabinet counts as blocked by a solid block in front, or, unless it is a row piece,
            // by different non-row, non-clutter furniture that is not free; it then turns to the
            // first other side with free space in front and a solid block behind, and a matching
            // upper half above is turned with it.
            if (vorne != null && SCHRANK.matcher(kurz).find() && !GONDEL.matcher(kurz).find()) {
                BlockState davor = at(z, p.relative(vorne));
                boolean verstellt = fest(davor) || !istZeile(id) && moebel(davor) && !istZeile(id(davor))
                        && !id(davor).equals(id) && !KRAM.matcher(kurz(id(davor))).find() && !frei(davor);
                if (verstellt) {
                    for (Direction d : RICHTUNGEN) {
                        if (d == vorne || !frei(at(z, p.relative(d)))
                                || !fest(at(z, p.relative(d.getOpposite())))) {
                            continue;
                        }
                        aenderungen.put(key, mitFront(s, d));
                        if ("lower".equals(haelfte)) {
                            BlockState oben = at(z, p.above());
                            if (oben != null && id(oben).equals(id) && "upper".equals(wert(oben, "half"))) {
                                aenderungen.put(p.above().asLong(), mitFront(oben, d));
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Unknown or malformed ids give null instead of throwing, so every caller checks for null
     * before use.
     */
    static BlockState block(String id) {
        try {
            return Optional.ofNullable(ResourceLocation.tryParse(id))
                    .flatMap(BuiltInRegistries.BLOCK::getOptional).map(Block::defaultBlockState).orElse(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    // ---------- NBT-Mitfahr-Infrastruktur ----------

    /** Globale NBT-Karte: schluessel(Teil-Groesse, lokale Position, Blockstate-Id) → CompoundTag. */
    static final ConcurrentHashMap<String, CompoundTag> INHALT = new ConcurrentHashMap<>();

    /**
     * Part size, local position key and the numeric state id of the placed state; the stored NBT
     * therefore only matches when the exact same state is placed at that local position of a part
     * with that size.
     */
    static String inhaltSchluessel(int tw, int th, int td, long key, BlockState s) {
        return tw + "," + th + "," + td + "|" + key + "|" + Block.getId(s);
    }

    /**
     * Nachbearbeitung je platziertem Block: hinterlegte NBT verschobener Bloecke
     * anhaengen, NBT getauschter Bloecke verwerfen, Tisch-Verbindungen bei
     * Rotation/Spiegelung nachziehen.
     */
    public static StructureTemplate.StructureBlockInfo nachDeko(StructureProcessor self,
            StructureTemplate.StructureBlockInfo original, StructurePlaceSettings settings,
            StructureTemplate template, StructureTemplate.StructureBlockInfo aktuell) {
        // Runs on each block the structure processor places; without either info object it returns
        // the current one unchanged.
        if (aktuell == null || original == null) {
            return aktuell;
        }
        StructureTemplate.StructureBlockInfo ausgabe = aktuell;
        // 1) Hinterlegte NBT eines hierher verschobenen Blocks anhaengen.
        try {
            // The template size must match the size recorded by anwenden for the part;
            // original.pos() is the local position inside the template, which is the destination
            // local position used as the key there.
            if (!INHALT.isEmpty() && template != null) {
                Vec3i size = template.getSize();
                CompoundTag tag = INHALT.get(inhaltSchluessel(size.getX(), size.getY(), size.getZ(),
                        original.pos().asLong(), aktuell.state()));
                if (tag != null) {
                    // Each placement gets its own copy, and the entry stays in INHALT so later
                    // placements of the same template can use it again.
                    ausgabe = new StructureTemplate.StructureBlockInfo(ausgabe.pos(), ausgabe.state(), tag.copy());
                }
            }
        } catch (Throwable ignored) {
        }
        // 2) Block getauscht ohne hinterlegte NBT → alte NBT verwerfen.
        try {
            // Reference equality with aktuell means step 1 found no stored tag; if the block type
            // changed, the old NBT no longer belongs to it and is dropped.
            if (ausgabe == aktuell && ausgabe.nbt() != null && original.state() != null
                    && original.state().getBlock() != ausgabe.state().getBlock()) {
                ausgabe = new StructureTemplate.StructureBlockInfo(ausgabe.pos(), ausgabe.state(), null);
            }
        } catch (Throwable ignored) {
        }
        // 3) Tisch-Verbindungen: dreht der Blockstate sie bei Rotation/Spiegelung nicht selbst mit,
        //    werden sie hier nachgezogen.
        try {
            // Only b7_ tables with all four side properties; when mirror and rotate leave the side
            // values unchanged, the block does not transform them itself and each side d is copied
            // to rot.rotate(mirror.mirror(d)), e.g. with CLOCKWISE_90 north=true becomes
            // east=true.
            BlockState s = ausgabe.state();
            if (settings != null && AN && s.getBlock() != null
                    && id(s).startsWith("b7_") && kurz(id(s)).endsWith("table") && wert(s, "north") != null && wert(s, "east") != null
                    && wert(s, "south") != null && wert(s, "west") != null) {
                Rotation rot = settings.getRotation();
                Mirror spiegel = settings.getMirror();
                if (rot != Rotation.NONE || spiegel != Mirror.NONE) {
                    BlockState erwartet = s.mirror(spiegel).rotate(rot);
                    boolean abweichend = false;
                    for (Direction d : RICHTUNGEN) {
                        boolean nachbar = !wert(erwartet, d.getSerializedName()).equals(wert(s, d.getSerializedName()));
                        abweichend |= nachbar;
                    }
                    if (!abweichend) {
                        BlockState neu = s;
                        for (Direction d : RICHTUNGEN) {
                            Direction abs = rot.rotate(spiegel.mirror(d));
                            neu = mit(neu, abs.getSerializedName(), wert(s, d.getSerializedName()));
                        }
                        if (neu != s) {
                            ausgabe = new StructureTemplate.StructureBlockInfo(ausgabe.pos(), neu, ausgabe.nbt());
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return ausgabe;
    }

    // ---------- Korrekturen ----------

    private static volatile Map<String, Map<Long, String>> KORREKTUREN;

    /**
     * Loaded once and cached in the volatile field; rows are tab separated as template id, hash,
     * x, y, z and state string, grouped under "id|hash"; blank lines, "#" lines and rows with
     * fewer than six fields are skipped, and -Db7.korrekturen=false caches an empty map.
     */
    static Map<String, Map<Long, String>> korrekturen() {
        Map<String, Map<Long, String>> geladen = KORREKTUREN;
        if (geladen != null) {
            return geladen;
        }
        Map<String, Map<Long, String>> karte = new HashMap<>();
        if (!"false".equals(System.getProperty("b7.korrekturen"))) {
            try (InputStream in = B7MoebelOrdnung.class.getResourceAsStream("/data/b7_cities/b7_korrekturen.tsv")) {
                if (in != null) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    String zeile;
                    while ((zeile = r.readLine()) != null) {
                        if (zeile.isBlank() || zeile.startsWith("#")) {
                            continue;
                        }
                        String[] t = zeile.split("\t");
                        if (t.length < 6) {
                            continue;
                        }
                        // A malformed number throws and ends reading; the rows parsed so far are
                        // still cached.
                        long key = BlockPos.asLong(Integer.parseInt(t[2]), Integer.parseInt(t[3]), Integer.parseInt(t[4]));
                        karte.computeIfAbsent(t[0] + "|" + t[1], k -> new HashMap<>()).put(key, t[5]);
                    }
                }
            } catch (Throwable ignored) {
                // Fehlende oder defekte Datei: mit dem bisher Gelesenen weiter.
            }
        }
        KORREKTUREN = karte;
        return karte;
    }

    /** Blockstate aus String ("mod:block[p=v,...]", ueber Catalog211Remap normalisiert). */
    static BlockState zustand(String def) {
        // After normalisation the part before "[" is the block id and each key=value pair inside
        // the brackets is applied through mit, e.g. "minecraft:oak_stairs[facing=east,half=top]";
        // unknown properties or values are ignored and any exception gives null.
        try {
            String s = Catalog211Remap.blockStateString(def);
            int klammer = s.indexOf('[');
            BlockState state = block(klammer < 0 ? s : s.substring(0, klammer));
            if (state == null) {
                return null;
            }
            if (klammer >= 0 && s.endsWith("]")) {
                for (String paar : s.substring(klammer + 1, s.length() - 1).split(",")) {
                    int gleich = paar.indexOf('=');
                    if (gleich > 0) {
                        state = mit(state, paar.substring(0, gleich).trim(), paar.substring(gleich + 1).trim());
                    }
                }
            }
            return state;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reflective handles looked up on first use and then reused for every later call.
     */
    private static Field FELD_TEILE;
    private static Method TEIL_PART;

    /** Setzt nach dem Schreiben eines Chunks die Korrekturen direkt in die Welt (nur Bloecke, die abweichen). */
    public static DtcV4CatalogTemplateWriter.WriteResult nachSchreiben(
            DtcV4CatalogTemplateWriter.LoadedBuilding building, ServerLevelAccessor level,
            DtcV4CatalogTemplatePlan.ChunkKey chunkKey, DtcV4CatalogTemplateWriter.WriteResult resultat) {
        // Needs the pass to be enabled, all three inputs present and a non-empty corrections map;
        // any exception ends the method with the result passed in unchanged.
        if (!AN || building == null || level == null || chunkKey == null) {
            return resultat;
        }
        try {
            Map<String, Map<Long, String>> karte = korrekturen();
            if (karte.isEmpty()) {
                return resultat;
            }
            if (FELD_TEILE == null) {
                // Reads the parts list through the field named loadedParts, and each part's slice
                // through a method named part, both by reflection.
                Field feld = DtcV4CatalogTemplateWriter.LoadedBuilding.class.getDeclaredField("loadedParts");
                feld.setAccessible(true);
                FELD_TEILE = feld;
            }
            @SuppressWarnings("unchecked")
            List<Object> teile = (List<Object>) FELD_TEILE.get(building);
            if (teile == null) {
                return resultat;
            }
            int minX = chunkKey.minBlockX();
            int maxX = chunkKey.maxBlockX();
            int minZ = chunkKey.minBlockZ();
            int maxZ = chunkKey.maxBlockZ();

            for (Object teil : teile) {
                if (TEIL_PART == null) {
                    Method methode = teil.getClass().getDeclaredMethod("part");
                    methode.setAccessible(true);
                    TEIL_PART = methode;
                }
                DtcV4CatalogTemplatePlan.PartSlice slice = (DtcV4CatalogTemplatePlan.PartSlice) TEIL_PART.invoke(teil);
                Map<Long, String> korr = karte.get(slice.template().id() + "|" + slice.template().sha256());
                if (korr == null) {
                    continue;
                }
                DtcV4CatalogTemplatePlan.WorldPoint origin = slice.templatePlacementOrigin();
                DtcV4CatalogTemplatePlan.WorldBox bounds = slice.worldBounds();
                // Parts whose world box does not overlap this chunk's x and z range are skipped.
                if (bounds.maxX() < minX || bounds.minX() > maxX || bounds.maxZ() < minZ || bounds.minZ() > maxZ) {
                    continue;
                }
                // The rotation is inferred from which corner of the world box holds the placement
                // origin: min/min is NONE, max/min CLOCKWISE_90, max/max CLOCKWISE_180, min/max
                // COUNTERCLOCKWISE_90; any other origin skips the part.
                Rotation rot = origin.x() == bounds.minX() && origin.z() == bounds.minZ() ? Rotation.NONE
                        : origin.x() == bounds.maxX() && origin.z() == bounds.minZ() ? Rotation.CLOCKWISE_90
                        : origin.x() == bounds.maxX() && origin.z() == bounds.maxZ() ? Rotation.CLOCKWISE_180
                        : origin.x() == bounds.minX() && origin.z() == bounds.maxZ() ? Rotation.COUNTERCLOCKWISE_90
                        : null;
                if (rot == null) {
                    continue;
                }
                BlockPos platz = new BlockPos(origin.x(), origin.y(), origin.z());
                for (Map.Entry<Long, String> korrektur : korr.entrySet()) {
                    // The local correction position is rotated about zero and offset from the
                    // origin, and only positions inside this chunk's columns are written.
                    BlockPos rotiert = StructureTemplate.transform(BlockPos.of(korrektur.getKey()),
                            Mirror.NONE, rot, BlockPos.ZERO);
                    BlockPos welt = platz.offset(rotiert);
                    if (welt.getX() < minX || welt.getX() > maxX || welt.getZ() < minZ || welt.getZ() > maxZ) {
                        continue;
                    }
                    BlockState state = zustand(korrektur.getValue());
                    if (state == null) {
                        continue;
                    }
                    // The state is rotated to match the part; it is written only when the block
                    // type differs from the world block, so a difference in properties alone is
                    // not corrected here.
                    state = state.rotate(rot);
                    if (level.getBlockState(welt).getBlock() != state.getBlock()) {
                        level.setBlock(welt, state, 18);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return resultat;
    }

    // ---------- Registrierungsliste (Standort jedes gesetzten Moduls, je Welt getrennt) ----------

    private static final Set<String> REGISTRIERT = ConcurrentHashMap.newKeySet();
    /**
     * Text not yet written, per world name; all access happens inside the synchronized block in
     * regSchreiben.
     */
    private static final Map<String, StringBuilder> REG_WARTET = new HashMap<>();
    /**
     * Target and exception class pairs already reported, so each kind of failure is printed once.
     */
    private static final Set<String> REG_FEHLER = ConcurrentHashMap.newKeySet();
    private static volatile Object regServer;
    private static volatile String regWelt = "welt";

    /**
     * Finds the running server through the first lifecycle hook class that loads; with no server
     * the last cached name is returned, which starts as "welt".
     */
    static String weltName() {
        Object s = null;
        for (String klasse : new String[]{
                "net.neoforged.neoforge.server.ServerLifecycleHooks",
                "net.minecraftforge.server.ServerLifecycleHooks"}) {
            try {
                s = Class.forName(klasse).getMethod("getCurrentServer").invoke(null);
                break;
            } catch (Throwable ignored) {
            }
        }
        if (s == null) {
            return regWelt;
        }
        if (s == regServer) {
            return regWelt;
        }
        String name = "welt";
        try {
            // The world name is the last element of the absolute world root path.
            Path pfad = ((MinecraftServer) s)
                    .getWorldPath(LevelResource.ROOT)
                    .toAbsolutePath().normalize();
            if (pfad.getFileName() != null) {
                name = pfad.getFileName().toString();
            }
        } catch (Throwable ignored) {
        }
        // Backslash, slash, colon, asterisk, question mark, quote, angle brackets, pipe and
        // control characters become underscores so the name can be used in a file name; an empty
        // result falls back to "welt".
        name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (name.isEmpty()) {
            name = "welt";
        }
        regWelt = name;
        regServer = s;
        return regWelt;
    }

    static void register(List<DtcV4CatalogTemplatePlan.PartSlice> teile, int[][] groessen) {
        // Switched off only by -Db7.register=false.
        if ("false".equals(System.getProperty("b7.register"))) {
            return;
        }
        try {
            String welt = weltName();
            StringBuilder block = new StringBuilder();
            for (int i = 0; i < teile.size(); i++) {
                DtcV4CatalogTemplatePlan.PartSlice slice = teile.get(i);
                DtcV4CatalogTemplatePlan.WorldPoint origin = slice.templatePlacementOrigin();
                DtcV4CatalogTemplatePlan.WorldBox b = slice.worldBounds();
                String reg = welt + "|" + slice.template().id() + "@" + origin.x() + "," + origin.y() + "," + origin.z();
                if (REGISTRIERT.add(reg)) {
                    // Same corner rule as nachSchreiben, written as a short label, with "?" for an
                    // origin on no corner.
                    String rot = origin.x() == b.minX() && origin.z() == b.minZ() ? "NONE"
                            : origin.x() == b.maxX() && origin.z() == b.minZ() ? "CW90"
                            : origin.x() == b.maxX() && origin.z() == b.maxZ() ? "CW180"
                            : origin.x() == b.minX() && origin.z() == b.maxZ() ? "CCW90" : "?";
                    // One tab-separated row: template id, hash, origin x/y/z, rotation label,
                    // template size from groessen, then the world box minimum and maximum.
                    block.append(slice.template().id()).append('\t').append(slice.template().sha256()).append('\t')
                            .append(origin.x()).append('\t').append(origin.y()).append('\t').append(origin.z()).append('\t')
                            .append(rot).append('\t')
                            .append(groessen[i][0]).append('\t').append(groessen[i][1]).append('\t').append(groessen[i][2]).append('\t')
                            .append(b.minX()).append('\t').append(b.minY()).append('\t').append(b.minZ()).append('\t')
                            .append(b.maxX()).append('\t').append(b.maxY()).append('\t').append(b.maxZ()).append('\n');
                }
            }
            // Called even when nothing new was added, so text left over from a failed earlier
            // write is tried again.
            regSchreiben(welt, block);
        } catch (Throwable fehler) {
            regFehler("register", fehler);
        }
    }

    private static void regSchreiben(String welt, StringBuilder block) {
        synchronized (REG_WARTET) {
            StringBuilder wartet = REG_WARTET.computeIfAbsent(welt, k -> new StringBuilder());
            wartet.append(block);
            // Returns only when there is neither new nor pending text.
            if (wartet.length() == 0) {
                return;
            }
            // The file name comes from -Db7.register.datei with "%s" replaced by the world name;
            // the default is a relative path, resolved against the working directory.
            Path datei = Path.of(System.getProperty("b7.register.datei",
                    "b7_gebaeude_register_%s.tsv").replace("%s", welt));
            Throwable letzter = null;
            // Up to four append attempts with waits of 25, 50, 100 and 200 milliseconds; the
            // buffer is cleared only after a successful write, and the waits hold the lock.
            for (int versuch = 0; versuch < 4; versuch++) {
                try {
                    Files.writeString(datei, wartet.toString(), StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    wartet.setLength(0);
                    return;
                } catch (Throwable fehler) {
                    letzter = fehler;
                    try {
                        Thread.sleep(25L << versuch);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            // After failing, the pending text is cut to its last 4,000,000 characters so repeated
            // failures cannot grow it without bound.
            if (wartet.length() > 4_000_000) {
                wartet.delete(0, wartet.length() - 4_000_000);
            }
            regFehler(datei.toAbsolutePath().toString(), letzter);
        }
    }

    private static void regFehler(String ziel, Throwable fehler) {
        // Prints once per target and exception class; a null exception is keyed as "?".
        if (REG_FEHLER.add(ziel + "|" + (fehler == null ? "?" : fehler.getClass().getName()))) {
            System.out.println("B7_REGISTER_FEHLER " + ziel + " " + fehler + " (wird beim naechsten Gebaeude wiederholt)");
        }
    }

    /**
     * Ordnet ein aufgeloestes Gebaeude (alle geplanten Teile) und liefert je Teil
     * eine NEUE Block-Karte. Wirft nie — bei Fehler kommt die Vorher-Karte unveraendert.
     */
    static List<Map<Long, BlockState>> anwenden(List<DtcV4CatalogTemplatePlan.PartSlice> teile,
                                                          List<CompoundTag> teileNbt,
                                                          HolderGetter<Block> holder,
                                                          List<Map<Long, BlockState>> vorher) {
        // Builds one map in building coordinates: each block's key is the part's local minimum
        // plus its local template position, and a state already in vorher for that part replaces
        // the palette state.
        if (!AN) {
            return vorher;
        }
        try {
            Map<Long, BlockState> zustaende = new HashMap<>();
            Map<Long, int[]> herkunft = new HashMap<>(); // key → {teil, lx, ly, lz} (original)
            Set<Long> mitNbt = new HashSet<>();
            Map<Long, CompoundTag> nbtKarte = new HashMap<>();
            int[][] groessen = new int[teile.size()][]; // tw, th, td je Teil
            for (int i = 0; i < teile.size(); i++) {
                CompoundTag nbt = teileNbt.get(i);
                // NBT list type 3 holds ints and type 10 holds compounds; the size list gives the
                // template width, height and depth.
                ListTag sizeTag = nbt.getList("size", 3);
                groessen[i] = new int[]{sizeTag.getInt(0), sizeTag.getInt(1), sizeTag.getInt(2)};
                CityBuildingMetadataAdapter.LocalPosition minBs = teile.get(i).localBounds().minimum();
                ListTag paletteTag = nbt.getList("palette", 10);
                BlockState[] palette = new BlockState[paletteTag.size()];
                for (int p = 0; p < palette.length; p++) {
                    palette[p] = NbtUtils.readBlockState(holder, paletteTag.getCompound(p));
                }
                Map<Long, BlockState> vorherTeil = vorher.get(i);
                for (Tag blockTag : nbt.getList("blocks", 10)) {
                    CompoundTag b = (CompoundTag) blockTag;
                    ListTag pos = b.getList("pos", 3);
                    int lx = pos.getInt(0);
                    int ly = pos.getInt(1);
                    int lz = pos.getInt(2);
                    // Type 99 accepts any numeric tag; a missing or out-of-range palette index
                    // skips the block.
                    int stateIndex = b.contains("state", 99) ? b.getInt("state") : -1;
                    if (stateIndex < 0 || stateIndex >= palette.length) {
                        continue;
                    }
                    // Bereits geaenderter Zustand des Teils geht vor der Palette;
                    // nur Nicht-Luft nimmt an der Ordnung teil.
                    BlockState state = vorherTeil.getOrDefault(BlockPos.asLong(lx, ly, lz), palette[stateIndex]);
                    long key = BlockPos.asLong(minBs.x() + lx, minBs.y() + ly, minBs.z() + lz);
                    // Every part position is recorded, air included, so air cells inside the
                    // building become valid move targets through herkunft::containsKey; where two
                    // parts overlap the later part wins.
                    herkunft.put(key, new int[]{i, lx, ly, lz});
                    if (state.isAir()) {
                        continue; // Luftstelle: bleibt als Ziel fuer Verschiebungen bekannt
                    }
                    zustaende.put(key, state);
                    if (b.contains("nbt")) {
                        mitNbt.add(key);
                        nbtKarte.put(key, b.getCompound("nbt"));
                    }
                }
            }
            // Standort jedes gesetzten Moduls in die Registrierungsliste.
            register(teile, groessen);

            // Korrekturen aus b7_korrekturen.tsv: verbindlicher Zustand einzelner
            // Bloecke — setzt vor der Ordnung.
            Map<Long, BlockState> korrigiert = new HashMap<>();
            // Corrections are mapped into building coordinates and override the merged state;
            // positions outside every part are ignored, an air correction removes the block, and a
            // corrected position loses its NBT protection.
            Map<String, Map<Long, String>> karte = korrekturen();
            if (!karte.isEmpty()) {
                for (int i = 0; i < teile.size(); i++) {
                    BuildingNbtTemplate teil = teile.get(i).template();
                    Map<Long, String> korr = karte.get(teil.id() + "|" + teil.sha256());
                    if (korr == null) {
                        continue;
                    }
                    CityBuildingMetadataAdapter.LocalPosition minBs = teile.get(i).localBounds().minimum();
                    for (Map.Entry<Long, String> korrektur : korr.entrySet()) {
                        BlockPos lokal = BlockPos.of(korrektur.getKey());
                        long key = BlockPos.asLong(minBs.x() + lokal.getX(), minBs.y() + lokal.getY(),
                                minBs.z() + lokal.getZ());
                        if (!herkunft.containsKey(key)) {
                            continue; // Position liegt in keinem Teil dieses Gebaeudes
                        }
                        BlockState state = zustand(korrektur.getValue());
                        if (state == null) {
                            continue;
                        }
                        korrigiert.put(key, state);
                        if (state.isAir()) {
                            zustaende.remove(key);
                        } else {
                            zustaende.put(key, state);
                        }
                        mitNbt.remove(key); // korrigierte Position gilt nicht mehr als NBT-geschuetzt
                    }
                }
            }

            Map<Long, Long> geaendert = new HashMap<>(); // neuer Key → alter Key
            // Moves may only target positions that belong to some part of this building.
            Map<Long, BlockState> neu = ordnen(zustaende, mitNbt, herkunft::containsKey, geaendert);
            // Korrekturen ueberschreiben die Ergebnisse der Ordnung.
            for (Map.Entry<Long, BlockState> k : korrigiert.entrySet()) {
                // Corrections are written last, so they win over any change made by the ordering.
                neu.put(k.getKey(), k.getValue());
            }
            if (LOG && !teile.isEmpty()) {
                System.out.println("B7_MOEBELORDNUNG " + teile.get(0).template().id()
                        + " teile=" + teile.size() + " bloecke=" + zustaende.size()
                        + " aenderungen=" + neu.size() + " korrekturen=" + korrigiert.size());
            }
            // The same list object comes back when nothing changed, which callers can detect by
            // identity.
            if (neu.isEmpty()) {
                return vorher; // keine Aenderung → unveraendert
            }
            // Block-NBT verschobener Bloecke unter der neuen Position fuer nachDeko hinterlegen.
            for (Map.Entry<Long, Long> z : geaendert.entrySet()) {
                // geaendert maps destination key to source key: the tag comes from the source,
                // while the destination's part index and local position, its part size and the
                // final state form the INHALT key; air destinations store nothing.
                CompoundTag tag = nbtKarte.get(z.getValue());
                int[] o = herkunft.get(z.getKey());
                BlockState ziel = neu.get(z.getKey());
                if (tag != null && o != null && ziel != null && !ziel.isAir()) {
                    int[] g = groessen[o[0]];
                    INHALT.put(inhaltSchluessel(g[0], g[1], g[2], BlockPos.asLong(o[1], o[2], o[3]), ziel), tag.copy());
                }
            }

            // Ergebnis-Karten je Teil aus der globalen neu-Karte.
            List<Map<Long, BlockState>> bausteine = new ArrayList<>();
            // Each part's copied map receives the changes whose key lies in that part; keys in no
            // part are dropped, and the results are immutable copies.
            for (Map<Long, BlockState> teilKarte : vorher) {
                bausteine.add(new HashMap<>(teilKarte));
            }
            for (Map.Entry<Long, BlockState> e : neu.entrySet()) {
                int[] o = herkunft.get(e.getKey());
                if (o == null) {
                    continue; // Position ausserhalb der Teile: entfaellt
                }
                bausteine.get(o[0]).put(BlockPos.asLong(o[1], o[2], o[3]), e.getValue());
            }
            List<Map<Long, BlockState>> ergebnis = new ArrayList<>();
            for (Map<Long, BlockState> teilKarte : bausteine) {
                ergebnis.add(Map.copyOf(teilKarte));
            }
            return List.copyOf(ergebnis);
        } catch (Throwable fehler) {
            // Reported once per template id of the first part, printing only the stack frames of
            // this class; the unchanged input is returned.
            String schema = teile.isEmpty() ? "?" : String.valueOf(teile.get(0).template().id());
            if (FEHLER_GEMELDET.add(schema)) {
                System.out.println("B7_MOEBELORDNUNG_FEHLER " + schema + " " + fehler);
                for (StackTraceElement st : fehler.getStackTrace()) {
                    if (st.getClassName().contains("B7MoebelOrdnung")) {
                        System.out.println("   bei " + st);
                    }
                }
            }
            return vorher;
        }
    }

    /**
     * Template ids whose failure has already been printed.
     */
    static final Set<String> FEHLER_GEMELDET = ConcurrentHashMap.newKeySet();
}
