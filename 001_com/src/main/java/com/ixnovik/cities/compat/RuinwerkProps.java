/*
 * Translates block ids written under the legacy namespace into ids under the new namespace, and
 * looks up a fixed six-number box for a prop by its path. The public string overload filters and
 * parses the id, then passes it, along with the block registry's resolve method, to the
 * package-level overload. That overload accepts the result only when it actually changed and
 * landed in the new namespace. Such a result can go straight into modelBox, which reads the shared
 * table and returns a copy of the matching array. The table is built once when the class is
 * initialised, and nothing here writes to it afterwards.
 */
package com.ixnovik.cities.compat;

import java.util.Map;
import java.util.function.UnaryOperator;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.IRegistryExtension;

/**
 * Static-only holder with no instance state; every lookup goes through the static members, and
 * final rules out subclasses.
 */
public final class RuinwerkProps {
    /**
     * Namespace that target accepts as input; ids outside it are never remapped. The public
     * overload matches it as a literal prefix followed by a colon, so "zcraft_decorations:sofa"
     * passes while "zcraft_decorations_extra:sofa" fails the prefix test before any parsing
     * happens.
     */
    public static final String LEGACY_NAMESPACE = "zcraft_decorations";
    /**
     * Namespace a remapped id must land in for target to return it, and the only namespace
     * modelBox will look up. Ids in any other namespace get null from both methods.
     */
    public static final String NAMESPACE = "b7_ruins";
    /**
     * Table keyed by the bare path, without namespace, of props under NAMESPACE. Each value holds
     * six numbers read as min x, y, z then max x, y, z; ac_unit {0,0,6,16,12,16} spans 16 across,
     * 12 up and 10 deep. Many boxes stay within 0 to 16, while awning runs from -16 to 32 on x.
     * Suffixed keys are separate entries looked up as plain paths; sofa and sofa__r90 differ by
     * swapping their x and z ranges. Map.ofEntries makes the map unmodifiable and rejects
     * duplicate keys at class load, but the arrays inside stay mutable and package code can reach
     * them directly.
     */
    static final Map<String, double[]> MODEL_BOXES = Map.ofEntries(
            Map.entry("ac_unit", new double[]{0,0,6,16,12,16}),
            Map.entry("ammo_can", new double[]{3.9,0,1.2,11.8,10.2,14.8}),
            Map.entry("armchair", new double[]{0,0,0,16,15,16}),
            Map.entry("atm", new double[]{0.5,0,0,15.5,31,16}),
            Map.entry("awning", new double[]{-16,5.95,-1,32,13,16.38}),
            Map.entry("backpack", new double[]{2.5,0,2.85,13.51,17.95,11.17}),
            Map.entry("backpack_dark", new double[]{4,0,4.5,12,13.6,11.3}),
            Map.entry("barbed_wire", new double[]{-8,2,4,24,17,12}),
            Map.entry("basket", new double[]{2,0,2,14,14,14}),
            Map.entry("bed_wood", new double[]{0.5,0,-15,15.5,10,15.5}),
            Map.entry("bed_wood__r90", new double[]{0.5,0,0.5,31,10,15.5}),
            Map.entry("bench_concrete", new double[]{-8,0,2,24,8.5,14}),
            Map.entry("bench_wood", new double[]{-8,0,3,24,18,13.5}),
            Map.entry("billboard_grocery", new double[]{-15.5,1.5,14,31.5,30.5,16}),
            Map.entry("billboard_soda", new double[]{-15.5,1.5,14,31.5,30.5,16}),
            Map.entry("blood_pool", new double[]{0,0.05,0,16,0.1,16}),
            Map.entry("body_bag", new double[]{1,0,-12,15,6,24}),
            Map.entry("bookshelf_wide", new double[]{-15,0,2,31,30,15}),
            Map.entry("brick_pile", new double[]{1.24,0,-0.55,17.05,8.05,14.18}),
            Map.entry("briefcase", new double[]{0.9,0,1.6,15.1,3.65,12.1}),
            Map.entry("broken_glass", new double[]{-16,0,7,32,32,9}),
            Map.entry("broken_glass__r90", new double[]{7,0,-16,9,32,32}),
            Map.entry("bunk_bed", new double[]{-8,0,1,24,30,15}),
            Map.entry("bunk_bed__r90", new double[]{1,0,-8,15,30,24}),
            Map.entry("burning_barrel", new double[]{1.45,0,1.45,14.55,24.5,14.55}),
            Map.entry("cabinet_wide", new double[]{-8,0,-0.8,24,31,16}),
            Map.entry("cable_spool", new double[]{0.2,0.2,0.6,16.33,15.8,15.41}),
            Map.entry("campfire_ring", new double[]{0.5,0,0.5,15.5,10,15.5}),
            Map.entry("campfire_spit", new double[]{0.5,0,0.5,15.5,14,15.5}),
            Map.entry("cans_scattered", new double[]{0.82,0,1.73,15.61,2.5,14.67}),
            Map.entry("canteen_table", new double[]{-4,0,-10,20,18.07,26}),
            Map.entry("car_battery", new double[]{3,0,4,13,8,12}),
            Map.entry("car_wreck", new double[]{-5.5,0,-16,21.5,19.4,31.95}),
            Map.entry("car_wreck_grey", new double[]{-5.5,0,-16,21.5,19.4,31.95}),
            Map.entry("cardboard_box", new double[]{1.95,0,3,14.05,9.05,13}),
            Map.entry("cardboard_box_open", new double[]{2,0,-0.35,14,9.28,16.35}),
            Map.entry("ceiling_fallen", new double[]{-6.97,-1.88,-3.09,22.97,2.68,20.44}),
            Map.entry("ceiling_lamp", new double[]{-6,9.54,4.5,22,16,11.5}),
            Map.entry("cement_bags", new double[]{0,0,0,16,11.2,16}),
            Map.entry("chair_broken", new double[]{3.38,-1.99,-2,20.54,19.66,13.7}),
            Map.entry("chair_office", new double[]{2,0,2,14,20,14}),
            Map.entry("chair_pile", new double[]{-7.73,-2.36,-9.5,24.7,8.95,27.06}),
            Map.entry("chair_wood", new double[]{2.5,0,2.5,13.7,20,13.7}),
            Map.entry("checkout_counter", new double[]{-15.5,0,0.5,31.5,20,15.5}),
            Map.entry("clothes_floor", new double[]{0,0.05,0,16,0.1,16}),
            Map.entry("clothes_rack", new double[]{0.2,0,2,31.8,25.8,16.97}),
            Map.entry("computer_crt", new double[]{-4,0,-1,14,13,14}),
            Map.entry("concrete_barrier", new double[]{-8,0,3,24,16,13}),
            Map.entry("concrete_facade", new double[]{-16,0,14,32,32,16}),
            Map.entry("concrete_pillar", new double[]{2,0,2,14,30,14}),
            Map.entry("concrete_pipe", new double[]{0,0,0,16,16,16.03}),
            Map.entry("copier", new double[]{2,0,1,14,18,14}),
            Map.entry("corn_plant", new double[]{3.76,0,3.76,12.24,28,12.24}),
            Map.entry("corrugated_wall", new double[]{0,0,14.5,16,16,16}),
            Map.entry("covered_body", new double[]{0,0,-12,16,6.6,22}),
            Map.entry("crate_large", new double[]{-8.3,0,-8.3,24.3,22.5,24.3}),
            Map.entry("crate_stack", new double[]{-4,0,0,20,15,14}),
            Map.entry("crowd_barrier", new double[]{-6,0,4,22,16,12}),
            Map.entry("cupboard_tall", new double[]{0.5,0,-0.8,15.5,31,16}),
            Map.entry("czech_hedgehog", new double[]{-4.37,-1.55,-4.37,17.55,20.37,20.37}),
            Map.entry("dead_bush", new double[]{-0.49,0,-0.49,16.49,20,16.49}),
            Map.entry("debris_floor", new double[]{-8,0.05,-8,24,0.1,24}),
            Map.entry("departure_board", new double[]{-6,6,6.5,22,32,9.5}),
            Map.entry("desk_lamp", new double[]{2.8,0,2.8,13.2,13.43,13.2}),
            Map.entry("display_counter", new double[]{-15,0,3,15,22,16}),
            Map.entry("dresser", new double[]{-5,0,-0.8,21,23,15}),
            Map.entry("drinks_cooler", new double[]{-7,0,0,23,31,15}),
            Map.entry("dry_grass", new double[]{2.34,0,2.34,13.66,16,13.66}),
            Map.entry("duffel_bag", new double[]{0.5,0,3.6,15.53,9.6,12.4}),
            Map.entry("dumpster", new double[]{-8.3,0,-0.3,24.3,18,16.3}),
            Map.entry("dumpster_full", new double[]{-8,0,0,24.17,22.69,16}),
            Map.entry("electrical_cabinet", new double[]{-0.1,0,-0.2,16,30,16}),
            Map.entry("electrical_cabinet_large", new double[]{-8,0,-0.2,24,20,16}),
            Map.entry("emergency_sign", new double[]{-6,14,7,22,24,9}),
            Map.entry("equipment_case", new double[]{-2,0,0,18,10.2,15.2}),
            Map.entry("equipment_case__r180", new double[]{-2,0,0.8,18,10.2,16}),
            Map.entry("fallen_door", new double[]{-6,0,-8,22,2.5,24}),
            Map.entry("fence_panel", new double[]{-8,0,7,24,24,9}),
            Map.entry("filing_cabinet", new double[]{1,0,-1,15,32,16}),
            Map.entry("filing_cabinet__r180", new double[]{1,0,0,15,32,17}),
            Map.entry("filing_cabinet_low", new double[]{1,0,-1,15,17,16}),
            Map.entry("filing_cabinet_wide", new double[]{-7,0,-1,23,32,16}),
            Map.entry("fireplace", new double[]{-1,0,2,17,30,16}),
            Map.entry("first_aid_case", new double[]{1,0,1.2,15,4,14}),
            Map.entry("floor_lamp", new double[]{2.2,0,2.2,13.8,30.53,13.8}),
            Map.entry("food_scraps", new double[]{2,0.05,2,14,0.1,14}),
            Map.entry("forge", new double[]{-1,0,2,17,24,16}),
            Map.entry("fridge", new double[]{0.5,0,-1,15.5,31,16}),
            Map.entry("gas_can", new double[]{4.95,0,2,11,15.4,14}),
            Map.entry("gas_cylinders", new double[]{0,0,0.6,16,17.2,11.2}),
            Map.entry("generator", new double[]{-0.5,0,1,32,16,15}),
            Map.entry("generator_portable", new double[]{0.5,0,3,15,13,13}),
            Map.entry("gift_box", new double[]{1.9,0,1.9,14.1,13,14.1}),
            Map.entry("glow_stick", new double[]{5.96,0,6.77,10.04,0.8,9.23}),
            Map.entry("graffiti_wall", new double[]{-8,0,15.6,24,24,16}),
            Map.entry("gun_rack", new double[]{-15,0,8.5,31,30,16}),
            Map.entry("haystack", new double[]{-7,0,0,21,16,16}),
            Map.entry("hazard_drum", new double[]{1.45,0,1.45,14.55,16.1,14.55}),
            Map.entry("hospital_bed", new double[]{-0.5,0,-15,16.5,16,16}),
            Map.entry("ibc_tank", new double[]{0,0,0,16,15.5,16}),
            Map.entry("industrial_machine", new double[]{-15,0,0,31.01,24.01,15}),
            Map.entry("iv_stand", new double[]{3.5,0,3.5,12.5,28,12.5}),
            Map.entry("junction_box", new double[]{-6,0,12,22,32,16}),
            Map.entry("junk_pile", new double[]{-5.72,0,-3.88,21.54,6.86,21.81}),
            Map.entry("kiosk", new double[]{-9,0,-10,25,31.5,24.5}),
            Map.entry("kitchen_cabinet", new double[]{0.2,0,-0.8,15.8,15,16}),
            Map.entry("kitchen_counter", new double[]{-15.3,0,-1,31.3,20,16}),
            Map.entry("kitchen_counter_short", new double[]{-7.3,0,-1,23.3,20,16}),
            Map.entry("kitchen_drawers", new double[]{0.2,0,-0.8,15.8,15,16}),
            Map.entry("lab_bench", new double[]{-8.3,0,-1,24.3,23,16}),
            Map.entry("ladder", new double[]{2,0,2.05,14,27.78,15.2}),
            Map.entry("ladder__r90", new double[]{0.8,0,2,13.95,27.78,14}),
            Map.entry("laptop", new double[]{3,0,4,13,7.68,11.55}),
            Map.entry("litter", new double[]{0,0.05,0,16,0.1,16}),
            Map.entry("locker", new double[]{1,0,-0.2,15,27,16}),
            Map.entry("locker_yellow", new double[]{1,0,-0.2,15,27,16}),
            Map.entry("luggage_pile", new double[]{-14,0,-3,24,21,18}),
            Map.entry("mailboxes", new double[]{-15,0,3,31,30,14}),
            Map.entry("mattress", new double[]{0,0,-1,16,4,30}),
            Map.entry("medical_bag", new double[]{1,0,3,15,8.5,13}),
            Map.entry("medical_cart", new double[]{0,0,-1,16,26,16}),
            Map.entry("medicine_scattered", new double[]{2,0,2,14,3,14}),
            Map.entry("metal_gate", new double[]{-15,0,12.4,31,31,14.5}),
            Map.entry("metal_shelf", new double[]{0,0,5,16,28,16}),
            Map.entry("metal_shelf__r90", new double[]{0,0,0,11,28,16}),
            Map.entry("metal_shelf_stocked", new double[]{0,0,5,16,28,16}),
            Map.entry("metal_shelf_stocked__r90", new double[]{0,0,0,11,28,16}),
            Map.entry("microwave", new double[]{2,0,4,14,7,14}),
            Map.entry("military_crate", new double[]{-2,0,0.7,18,15.3,15.3}),
            Map.entry("morgue_cabinet", new double[]{-8,0,-2.2,24,16,16}),
            Map.entry("mounted_gun", new double[]{4.4,-0.23,-14,14.55,15,13.75}),
            Map.entry("mounted_gun__r180", new double[]{1.45,-0.23,2.25,11.6,15,30}),
            Map.entry("newspapers_scattered", new double[]{-2,0.05,-5,18,0.1,21}),
            Map.entry("notice_board", new double[]{-8,0,4,24,26,11.5}),
            Map.entry("office_desk", new double[]{-7,0,-1.5,23,24,15}),
            Map.entry("office_desk_modern", new double[]{-12,0,-1.5,28,24,15}),
            Map.entry("oil_drum", new double[]{1.45,0,1.45,14.55,16.1,14.55}),
            Map.entry("pallet", new double[]{0,0,0,16,2.2,16}),
            Map.entry("pallet_boxes", new double[]{0,0,0,16,17.2,16}),
            Map.entry("pallet_jack", new double[]{2,0,-8,14,21,22.2}),
            Map.entry("pallet_jack__r180", new double[]{2,0,-6.2,14,21,24}),
            Map.entry("pallet_stack", new double[]{0,0,0,16,12.2,16}),
            Map.entry("papers_scattered", new double[]{-7,0.05,-7,23,0.1,23}),
            Map.entry("parts_cabinet", new double[]{-7,0,-0.6,23,30,15}),
            Map.entry("pharmacy_shelf", new double[]{-15,0,-1.8,31.66,31,17}),
            Map.entry("pinboard", new double[]{-15,2,15,31,30,16}),
            Map.entry("pipe_pile", new double[]{-8.02,0,0.5,24.03,9.35,15.5}),
            Map.entry("pipe_pile__r90", new double[]{0.5,0,-8.02,15.5,9.35,24.03}),
            Map.entry("pistol_dropped", new double[]{1,0,1,15,1.6,15}),
            Map.entry("plank_pile", new double[]{-8,0,-1,24,7.8,16.2}),
            Map.entry("planter", new double[]{-8,0,1,24,18,15}),
            Map.entry("plastic_crates", new double[]{-6,0,1,22,12,15}),
            Map.entry("police_bag", new double[]{0.5,0,3.6,15.53,9.6,12.4}),
            Map.entry("portable_toilet", new double[]{-0.5,0,-1.2,16.5,31.5,16.5}),
            Map.entry("poster_concert", new double[]{2,6,15.5,14,24,15.7}),
            Map.entry("poster_evacuation", new double[]{2,6,15.5,14,24,15.7}),
            Map.entry("poster_missing", new double[]{2,6,15.5,14,24,15.7}),
            Map.entry("poster_notice", new double[]{2,6,15.5,14,24,15.7}),
            Map.entry("poster_quarantine", new double[]{2,6,15.5,14,24,15.7}),
            Map.entry("poster_soda", new double[]{2,6,15.5,14,24,15.7}),
            Map.entry("public_seats", new double[]{-1,0,3,17,18,13.5}),
            Map.entry("radiation_drum", new double[]{1.45,0,1.45,14.55,16.1,14.55}),
            Map.entry("radio", new double[]{2,0,5,15.91,15.31,11}),
            Map.entry("radio_old", new double[]{2,0,5,14,7,11}),
            Map.entry("radio_old__r180", new double[]{2,0,5,14,7,11}),
            Map.entry("rebar_pile", new double[]{-8,0,0.5,24.01,5.08,15.5}),
            Map.entry("rebar_pile__r90", new double[]{0.5,0,-8,15.5,5.08,24.01}),
            Map.entry("road_barricade", new double[]{-8,-0.19,3.42,24,22,12.58}),
            Map.entry("road_sign", new double[]{-2,0,6.5,18,30,8.7}),
            Map.entry("roller_shutter", new double[]{-15.5,0,11,31.5,31,15}),
            Map.entry("rubble_pile", new double[]{-8,0,-8,24,10.78,24}),
            Map.entry("ruined_facade", new double[]{-16,0,14,32,32,16}),
            Map.entry("safe", new double[]{2,0,1.5,14,31,16}),
            Map.entry("safe_small", new double[]{2,0,1.5,14,17,16}),
            Map.entry("sandbags", new double[]{-7.7,0,2.74,23.7,16,13.48}),
            Map.entry("sandbags_low", new double[]{-7.7,0,2.67,23.7,8,13.49}),
            Map.entry("satellite_dish", new double[]{1.1,0,1.8,14.9,16.3,16}),
            Map.entry("scaffold", new double[]{0,-4.81,0,16,32,16}),
            Map.entry("security_grille", new double[]{-15,0,7,31,30,9}),
            Map.entry("server_rack", new double[]{1,0,-0.2,15,31,16}),
            Map.entry("sheet_metal_pile", new double[]{-0.92,0,-1.41,17.19,3.5,17.5}),
            Map.entry("shipping_container", new double[]{-15.2,0,-8.5,31.2,30,24.5}),
            Map.entry("shipping_container_red", new double[]{-15.2,0,-8.5,31.2,30,24.5}),
            Map.entry("shooting_target", new double[]{1,0,7,15,30,8}),
            Map.entry("shop_display", new double[]{0.5,0,0,15.5,31,15}),
            Map.entry("sign_biohazard", new double[]{2,8,15,14,22,15.6}),
            Map.entry("sign_danger", new double[]{2,7,15,14,21,15.6}),
            Map.entry("sign_exit", new double[]{1,10,15,15,16,15.6}),
            Map.entry("sign_quarantine", new double[]{-12,4,15,28,26,15.6}),
            Map.entry("sign_restroom", new double[]{1,10,15,15,20,15.6}),
            Map.entry("skeleton_remains", new double[]{2.04,0,-9,13.96,3.5,16}),
            Map.entry("sleeping_bag", new double[]{1,0,1,15.21,4.41,31}),
            Map.entry("sofa", new double[]{-8,0,0,24,15,16}),
            Map.entry("sofa__r90", new double[]{0,0,-8,16,15,24}),
            Map.entry("solar_panel", new double[]{0.4,0,0.64,15.8,8.75,15.36}),
            Map.entry("stool", new double[]{3,0,3,13,12.93,13}),
            Map.entry("stool_fallen", new double[]{3.5,-2.83,-3.31,12.5,11.31,10.83}),
            Map.entry("stop_sign", new double[]{2,0,6.5,14,31.5,8.7}),
            Map.entry("store_shelf", new double[]{-7,0,0,23,30,14}),
            Map.entry("stove", new double[]{1,0,-1,15,19,15}),
            Map.entry("street_lamp_broken", new double[]{5,0,-3.81,11,32.75,11}),
            Map.entry("stretcher", new double[]{3,0,-14,13,11.6,30}),
            Map.entry("striped_barrier", new double[]{0,0,3,16,16,13}),
            Map.entry("suitcase", new double[]{3,0,5,13,22,11}),
            Map.entry("supply_crate", new double[]{-2,0,-0.3,20,13.3,16.3}),
            Map.entry("table_long", new double[]{-8,0,1,24,18.73,15}),
            Map.entry("table_metal", new double[]{-3,0,0,19,18.81,16}),
            Map.entry("table_wood", new double[]{-1,0,-0.4,17,15,16}),
            Map.entry("tarp_covered", new double[]{-0.5,0,0.5,32,13,11.5}),
            Map.entry("tarp_hanging", new double[]{-16,0,14.5,32,31,16}),
            Map.entry("tent", new double[]{-9,0,-11,25,15.5,25.5}),
            Map.entry("tent_military", new double[]{-9,0,-11,25,15.5,25.5}),
            Map.entry("ticket_machine", new double[]{1,0,2.5,15,30,15}),
            Map.entry("tire", new double[]{1.03,0,1.68,14.23,3.64,14.88}),
            Map.entry("tire_stack", new double[]{0.92,0,0.74,14.91,14.44,15.07}),
            Map.entry("toilet", new double[]{3.2,0,3.1,12.8,17,16}),
            Map.entry("tool_chest", new double[]{-3,0,0,19,14.5,14}),
            Map.entry("tool_chest_long", new double[]{0,0,0,30,14.5,14}),
            Map.entry("toolbox", new double[]{0.5,0,3.5,15.5,9.8,12}),
            Map.entry("traffic_bollard", new double[]{4,0,4,12,23,12}),
            Map.entry("trash_bag", new double[]{2.4,0,2.6,13.6,13.83,13}),
            Map.entry("trash_can", new double[]{1.5,0,0.9,14.51,18.6,15.8}),
            Map.entry("trash_heap", new double[]{-8.81,0,-8,24,11,24}),
            Map.entry("trash_pile_small", new double[]{-0.56,0,-2.27,16,8,16}),
            Map.entry("turnstile", new double[]{-8,0,2,24,16.5,14}),
            Map.entry("tv_crt", new double[]{1,0,3,15,15.77,13}),
            Map.entry("tv_flat", new double[]{-1,0,5.5,17,14,10.5}),
            Map.entry("tv_large", new double[]{-12,0,7.5,28,24,8.8}),
            Map.entry("utility_cart", new double[]{-1,0,0,17,18,16}),
            Map.entry("utility_shelf_low", new double[]{-2,0,1,18,16,15}),
            Map.entry("vending_machine", new double[]{0,0,0,16,31,15}),
            Map.entry("vending_machine__r180", new double[]{0,0,1,16,31,16}),
            Map.entry("vending_machine_snacks", new double[]{0,0,0,16,31,15}),
            Map.entry("wall_clock", new double[]{0.4,0.4,14.2,15.6,16,16.03}),
            Map.entry("wall_medicine_cabinet", new double[]{1,4,7.2,15,18,16}),
            Map.entry("wall_phone", new double[]{4.5,3,12.5,11,14,16}),
            Map.entry("wardrobe", new double[]{0,0,-2,16,32,15}),
            Map.entry("warehouse_rack", new double[]{-8,0,0,24,31,16}),
            Map.entry("warning_light", new double[]{3.5,0,3.5,12.5,9.01,12.5}),
            Map.entry("washbasin", new double[]{2,0,6,14,28,16}),
            Map.entry("washing_machine", new double[]{1,0,1,15,19,15}),
            Map.entry("weapon_crate_long", new double[]{-14,0,0.7,30,12.3,15.3}),
            Map.entry("window_boarded", new double[]{-0.89,0,6,16.89,33.33,9}),
            Map.entry("window_broken", new double[]{0,0,7,16,32,9}),
            Map.entry("wire_rack", new double[]{-8,0,0,24,31,16}),
            Map.entry("wood_stove", new double[]{3.2,0,2.6,15.95,31.51,12.6}),
            Map.entry("wood_stove__r90", new double[]{3.4,0,3.2,13.4,31.51,15.95}),
            Map.entry("wooden_barricade", new double[]{-6,-3.21,13.5,22,28,16}),
            Map.entry("wooden_crate", new double[]{0.7,0,0.7,15.3,14.5,15.3}),
            Map.entry("wooden_fence_wall", new double[]{-8,0,7,24,27.33,9.5}),
            Map.entry("work_light", new double[]{4,-0.19,4.07,12.46,30,11.93}),
            Map.entry("workbench", new double[]{-6,0,2.5,22.97,25,16}),
            Map.entry("workbench__r90", new double[]{0,0,-6,13.5,25,22.97}),
            Map.entry("wrapped_pallet", new double[]{0,0,0,16,16.8,16})
    );

    /**
     * Private and empty so no instance can be created; callers use the class only through its
     * static members.
     */
    private RuinwerkProps() {
    }

    /**
     * Entry point for raw id strings. It returns null for a null string, for any string not
     * starting with the legacy namespace and a colon, and when tryParse cannot parse it; otherwise
     * the overload below decides. For example, "zcraft_decorations:sofa" becomes b7_ruins:sofa
     * only if resolve maps it there; if resolve hands back the same id, the answer is null.
     */
    public static ResourceLocation target(String id) {
        // The prefix test is a cheap string check done before parsing. The cast reaches resolve on
        // the built-in block registry, bound as a UnaryOperator, so the overload below does its
        // screening without referring to the registry itself.
        return id != null && id.startsWith(LEGACY_NAMESPACE + ":")
                ? target(ResourceLocation.tryParse(id), ((IRegistryExtension) BuiltInRegistries.BLOCK)::resolve)
                : null;
    }

    /** Remaps a legacy id; only a changed result in the new namespace is returned. */
    static ResourceLocation target(
            ResourceLocation legacyId,
            UnaryOperator<ResourceLocation> remap) {
        // The namespace is checked again because this overload takes any ResourceLocation, not
        // only ones that passed the string prefix test. The null case covers both a null argument
        // and a failed tryParse in the public overload.
        if (legacyId == null || !LEGACY_NAMESPACE.equals(legacyId.getNamespace())) {
            return null;
        }
        // The remap can be any UnaryOperator, so this step also works with something other than
        // the block registry. Whatever the remap returns, including null, is screened by the next
        // check before it can escape.
        ResourceLocation remapped = remap.apply(legacyId);
        // Three cases give null: the remap returned null, it returned an id equal to the input, or
        // it moved the id into a namespace other than NAMESPACE. So zcraft_decorations:sofa
        // remapped to minecraft:stone is refused, and zcraft_decorations:sofa left as it is is
        // refused too. Only a result such as b7_ruins:sofa gets through.
        if (remapped == null
                || remapped.equals(legacyId)
                || !NAMESPACE.equals(remapped.getNamespace())) {
            return null;
        }
        // At this point the result is non-null, differs from the input and sits in NAMESPACE. Its
        // path need not match the legacy path, and it need not have an entry in MODEL_BOXES, so a
        // caller chaining into modelBox can still get null.
        return remapped;
    }

    /** Copy of the model box for a prop in the new namespace, or null if none is known. */
    public static double[] modelBox(ResourceLocation blockId) {
        // Ids in any other namespace, including the legacy one, get null even when their path
        // matches a table key. A legacy id such as zcraft_decorations:sofa therefore has to pass
        // through target before it can find a box.
        if (blockId == null || !NAMESPACE.equals(blockId.getNamespace())) {
            return null;
        }
        // The lookup uses only the path and needs an exact string match against a key. A path with
        // no entry gives null, which is passed through unchanged on the next line.
        double[] box = MODEL_BOXES.get(blockId.getPath());
        // The clone is a full copy because the elements are primitive doubles. A caller may change
        // the returned array without altering the shared table entry that later calls read. For
        // example, each call for b7_ruins:pallet returns a fresh {0,0,0,16,2.2,16}.
        return box == null ? null : box.clone();
    }
}
