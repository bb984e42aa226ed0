/*
 * Holds fixed lookup tables that map namespaced block, item, entity and block entity ids to
 * substitute ids, plus a set of block entity ids to discard instead of remap. One static
 * initializer fills every table once, when the class is first initialized, and then freezes it.
 * Readers therefore share the same unmodifiable maps and set, and no setup call or call order is
 * needed. Lookups are exact string matches on the full id, including the minecraft: prefix, so an
 * id without that prefix or in different case is not found. No substitute in any of the four maps
 * is itself a key there, so one lookup always gives a final id.
 */
package com.ixnovik.cities.catalog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Static remap tables that replace block, item, entity and block entity ids
 * with close substitutes (for example {@code pale_oak_*} with
 * {@code birch_*}, copper variants with their iron or vanilla counterparts).
 */
final class Catalog211RemapTable {
    /**
     * Private and empty so the class can't be instantiated; all of its state is static and reached
     * through the package-private fields.
     */
    private Catalog211RemapTable() {}

    /** Block id remaps: source block id to substitute block id. */
    static final Map<String, String> BLOCKS;

    /** Item id remaps: source item id to substitute item id. */
    static final Map<String, String> ITEMS;

    /** Entity id remaps: source entity id to substitute entity id. */
    static final Map<String, String> ENTITIES;

    /** Block entity id remaps: source block entity id to substitute id. */
    static final Map<String, String> BLOCK_ENTITIES;

    /** Block entity ids that are dropped instead of remapped. */
    static final Set<String> DROPPED_BLOCK_ENTITIES;

    /** Data version these tables belong to. */
    static final int DATA_VERSION = 3955;

    static {
        // Entries are gathered in a mutable HashMap and frozen with Map.copyOf at the end. A
        // repeated put of the same key silently replaces the earlier substitute, and keeping keys
        // in alphabetical order is what makes an accidental duplicate easy to spot. Any exception
        // thrown anywhere in this initializer fails class initialization, and every later use of
        // the class then fails as well.
        Map<String, String> blocks = new HashMap<>();
        // Every wood type's shelf block, pale_oak_shelf and warped_shelf further down included,
        // collapses onto the one chiseled_bookshelf block. BLOCK_ENTITIES maps the shelf block
        // entity to the same id, so a remapped shelf block and its block entity name the same
        // thing.
        blocks.put("minecraft:acacia_shelf", "minecraft:chiseled_bookshelf");
        blocks.put("minecraft:bamboo_shelf", "minecraft:chiseled_bookshelf");
        blocks.put("minecraft:birch_shelf", "minecraft:chiseled_bookshelf");
        // Bush and firefly_bush both become fern, so two different source ids give one result; the
        // mapping cannot be reversed.
        blocks.put("minecraft:bush", "minecraft:fern");
        blocks.put("minecraft:cactus_flower", "minecraft:pink_tulip");
        blocks.put("minecraft:cherry_shelf", "minecraft:chiseled_bookshelf");
        // The cinnabar family maps onto red sandstone shape for shape: plain to red_sandstone,
        // bricks to cut_red_sandstone and polished to smooth_red_sandstone, with slabs and stairs
        // following their base. Walls have no cut or smooth target here, so every cinnabar wall,
        // e.g. polished_cinnabar_wall, falls back to red_sandstone_wall.
        blocks.put("minecraft:chiseled_cinnabar", "minecraft:chiseled_red_sandstone");
        blocks.put("minecraft:chiseled_resin_bricks", "minecraft:bricks");
        blocks.put("minecraft:chiseled_sulfur", "minecraft:chiseled_sandstone");
        blocks.put("minecraft:cinnabar", "minecraft:red_sandstone");
        blocks.put("minecraft:cinnabar_brick_slab", "minecraft:cut_red_sandstone_slab");
        blocks.put("minecraft:cinnabar_brick_stairs", "minecraft:red_sandstone_stairs");
        blocks.put("minecraft:cinnabar_brick_wall", "minecraft:red_sandstone_wall");
        blocks.put("minecraft:cinnabar_bricks", "minecraft:cut_red_sandstone");
        blocks.put("minecraft:cinnabar_slab", "minecraft:red_sandstone_slab");
        blocks.put("minecraft:cinnabar_stairs", "minecraft:red_sandstone_stairs");
        blocks.put("minecraft:cinnabar_wall", "minecraft:red_sandstone_wall");
        blocks.put("minecraft:closed_eyeblossom", "minecraft:oxeye_daisy");
        // Copper bars, chains, chests and lanterns map to the plain form whatever the oxidation
        // stage or wax. For example, copper_chain, weathered_copper_chain and
        // waxed_weathered_copper_chain all give minecraft:chain, so adding a new stage means one
        // more entry with the same target.
        blocks.put("minecraft:copper_bars", "minecraft:iron_bars");
        blocks.put("minecraft:copper_chain", "minecraft:chain");
        blocks.put("minecraft:copper_chest", "minecraft:chest");
        // Golem statues become a full copper block of the matching stage instead:
        // copper_golem_statue gives copper_block, and exposed_copper_golem_statue gives
        // exposed_copper. Waxed statues give the unwaxed block of the same stage. The statue's
        // block entity id is in DROPPED_BLOCK_ENTITIES rather than BLOCK_ENTITIES.
        blocks.put("minecraft:copper_golem_statue", "minecraft:copper_block");
        blocks.put("minecraft:copper_lantern", "minecraft:lantern");
        blocks.put("minecraft:copper_torch", "minecraft:torch");
        blocks.put("minecraft:copper_wall_torch", "minecraft:wall_torch");
        // Creaking_heart goes to birch_log, the same target as pale_oak_log below, so it matches
        // the pale oak to birch mapping.
        blocks.put("minecraft:creaking_heart", "minecraft:birch_log");
        blocks.put("minecraft:crimson_shelf", "minecraft:chiseled_bookshelf");
        blocks.put("minecraft:dark_oak_shelf", "minecraft:chiseled_bookshelf");
        // Dried_ghast becomes the dried_kelp_block, a full block, rather than a plant or item-like
        // block.
        blocks.put("minecraft:dried_ghast", "minecraft:dried_kelp_block");
        blocks.put("minecraft:exposed_copper_bars", "minecraft:iron_bars");
        blocks.put("minecraft:exposed_copper_chain", "minecraft:chain");
        blocks.put("minecraft:exposed_copper_chest", "minecraft:chest");
        blocks.put("minecraft:exposed_copper_golem_statue", "minecraft:exposed_copper");
        blocks.put("minecraft:exposed_copper_lantern", "minecraft:lantern");
        // Lightning rods of every stage, waxed or not, map to the plain lightning_rod, as the
        // bars, chains and lanterns do.
        blocks.put("minecraft:exposed_lightning_rod", "minecraft:lightning_rod");
        blocks.put("minecraft:firefly_bush", "minecraft:fern");
        blocks.put("minecraft:golden_dandelion", "minecraft:dandelion");
        blocks.put("minecraft:iron_chain", "minecraft:chain");
        blocks.put("minecraft:jungle_shelf", "minecraft:chiseled_bookshelf");
        // Leaf_litter becomes brown_carpet, a thin layer block, so it keeps a flat shape rather
        // than turning into leaves.
        blocks.put("minecraft:leaf_litter", "minecraft:brown_carpet");
        blocks.put("minecraft:mangrove_shelf", "minecraft:chiseled_bookshelf");
        blocks.put("minecraft:oak_shelf", "minecraft:chiseled_bookshelf");
        blocks.put("minecraft:open_eyeblossom", "minecraft:oxeye_daisy");
        blocks.put("minecraft:oxidized_copper_bars", "minecraft:iron_bars");
        blocks.put("minecraft:oxidized_copper_chain", "minecraft:chain");
        blocks.put("minecraft:oxidized_copper_chest", "minecraft:chest");
        blocks.put("minecraft:oxidized_copper_golem_statue", "minecraft:oxidized_copper");
        blocks.put("minecraft:oxidized_copper_lantern", "minecraft:lantern");
        blocks.put("minecraft:oxidized_lightning_rod", "minecraft:lightning_rod");
        // Pale moss, carpet and hanging moss map to their ordinary moss or hanging_roots
        // counterparts, keeping block versus carpet versus hanging shape.
        blocks.put("minecraft:pale_hanging_moss", "minecraft:hanging_roots");
        blocks.put("minecraft:pale_moss_block", "minecraft:moss_block");
        blocks.put("minecraft:pale_moss_carpet", "minecraft:moss_carpet");
        // The pale oak wood set maps one to one onto the birch set of the same shape, including
        // the standing, hanging and wall-mounted signs. For example, pale_oak_fence_gate gives
        // birch_fence_gate and pale_oak_wall_hanging_sign gives birch_wall_hanging_sign.
        blocks.put("minecraft:pale_oak_button", "minecraft:birch_button");
        blocks.put("minecraft:pale_oak_door", "minecraft:birch_door");
        blocks.put("minecraft:pale_oak_fence", "minecraft:birch_fence");
        blocks.put("minecraft:pale_oak_fence_gate", "minecraft:birch_fence_gate");
        blocks.put("minecraft:pale_oak_hanging_sign", "minecraft:birch_hanging_sign");
        blocks.put("minecraft:pale_oak_leaves", "minecraft:birch_leaves");
        blocks.put("minecraft:pale_oak_log", "minecraft:birch_log");
        blocks.put("minecraft:pale_oak_planks", "minecraft:birch_planks");
        blocks.put("minecraft:pale_oak_pressure_plate", "minecraft:birch_pressure_plate");
        blocks.put("minecraft:pale_oak_sapling", "minecraft:birch_sapling");
        blocks.put("minecraft:pale_oak_shelf", "minecraft:chiseled_bookshelf");
        blocks.put("minecraft:pale_oak_sign", "minecraft:birch_sign");
        blocks.put("minecraft:pale_oak_slab", "minecraft:birch_slab");
        blocks.put("minecraft:pale_oak_stairs", "minecraft:birch_stairs");
        blocks.put("minecraft:pale_oak_trapdoor", "minecraft:birch_trapdoor");
        blocks.put("minecraft:pale_oak_wall_hanging_sign", "minecraft:birch_wall_hanging_sign");
        blocks.put("minecraft:pale_oak_wall_sign", "minecraft:birch_wall_sign");
        blocks.put("minecraft:pale_oak_wood", "minecraft:birch_wood");
        // Polished cinnabar maps to the smooth red sandstone set. Smooth red sandstone has no wall
        // in these tables, so its wall goes to red_sandstone_wall.
        blocks.put("minecraft:polished_cinnabar", "minecraft:smooth_red_sandstone");
        blocks.put("minecraft:polished_cinnabar_slab", "minecraft:smooth_red_sandstone_slab");
        blocks.put("minecraft:polished_cinnabar_stairs", "minecraft:smooth_red_sandstone_stairs");
        blocks.put("minecraft:polished_cinnabar_wall", "minecraft:red_sandstone_wall");
        // Polished sulfur mirrors polished cinnabar but targets plain sandstone: smooth_sandstone
        // for the block, slab and stairs, and sandstone_wall for the wall.
        blocks.put("minecraft:polished_sulfur", "minecraft:smooth_sandstone");
        blocks.put("minecraft:polished_sulfur_slab", "minecraft:smooth_sandstone_slab");
        blocks.put("minecraft:polished_sulfur_stairs", "minecraft:smooth_sandstone_stairs");
        blocks.put("minecraft:polished_sulfur_wall", "minecraft:sandstone_wall");
        blocks.put("minecraft:potent_sulfur", "minecraft:sandstone");
        // Potted plants are separate block ids and need their own entries. Each maps to the potted
        // form of the substitute its loose plant gets: open_eyeblossom gives oxeye_daisy, and
        // potted_open_eyeblossom gives potted_oxeye_daisy.
        blocks.put("minecraft:potted_closed_eyeblossom", "minecraft:potted_oxeye_daisy");
        blocks.put("minecraft:potted_golden_dandelion", "minecraft:potted_dandelion");
        blocks.put("minecraft:potted_open_eyeblossom", "minecraft:potted_oxeye_daisy");
        blocks.put("minecraft:potted_pale_oak_sapling", "minecraft:potted_birch_sapling");
        // Resin maps by look: the block to honeycomb_block, the brick set to the vanilla brick set
        // with matching slab, stairs and wall, and the clump to glow_lichen.
        blocks.put("minecraft:resin_block", "minecraft:honeycomb_block");
        blocks.put("minecraft:resin_brick_slab", "minecraft:brick_slab");
        blocks.put("minecraft:resin_brick_stairs", "minecraft:brick_stairs");
        blocks.put("minecraft:resin_brick_wall", "minecraft:brick_wall");
        blocks.put("minecraft:resin_bricks", "minecraft:bricks");
        blocks.put("minecraft:resin_clump", "minecraft:glow_lichen");
        // Short and tall dry grass both become dead_bush, so the height difference is lost.
        blocks.put("minecraft:short_dry_grass", "minecraft:dead_bush");
        blocks.put("minecraft:spruce_shelf", "minecraft:chiseled_bookshelf");
        blocks.put("minecraft:stripped_pale_oak_log", "minecraft:stripped_birch_log");
        blocks.put("minecraft:stripped_pale_oak_wood", "minecraft:stripped_birch_wood");
        // The sulfur family follows the cinnabar pattern onto plain sandstone: bricks to
        // cut_sandstone and brick slab to cut_sandstone_slab. Sulfur_spike is the one entry in the
        // family that goes to a non-sandstone block, pointed_dripstone.
        blocks.put("minecraft:sulfur", "minecraft:sandstone");
        blocks.put("minecraft:sulfur_brick_slab", "minecraft:cut_sandstone_slab");
        blocks.put("minecraft:sulfur_brick_stairs", "minecraft:sandstone_stairs");
        blocks.put("minecraft:sulfur_brick_wall", "minecraft:sandstone_wall");
        blocks.put("minecraft:sulfur_bricks", "minecraft:cut_sandstone");
        blocks.put("minecraft:sulfur_slab", "minecraft:sandstone_slab");
        blocks.put("minecraft:sulfur_spike", "minecraft:pointed_dripstone");
        blocks.put("minecraft:sulfur_stairs", "minecraft:sandstone_stairs");
        blocks.put("minecraft:sulfur_wall", "minecraft:sandstone_wall");
        blocks.put("minecraft:tall_dry_grass", "minecraft:dead_bush");
        // Both test blocks become air, which removes them. Their ids are also listed in
        // DROPPED_BLOCK_ENTITIES, so the block and its block entity are both discarded rather than
        // substituted.
        blocks.put("minecraft:test_block", "minecraft:air");
        blocks.put("minecraft:test_instance_block", "minecraft:air");
        blocks.put("minecraft:warped_shelf", "minecraft:chiseled_bookshelf");
        // Waxed variants need entries of their own because waxing yields a distinct id. Each waxed
        // entry has the same target as its unwaxed twin, e.g. waxed_copper_bars and copper_bars
        // both give iron_bars.
        blocks.put("minecraft:waxed_copper_bars", "minecraft:iron_bars");
        blocks.put("minecraft:waxed_copper_chain", "minecraft:chain");
        blocks.put("minecraft:waxed_copper_chest", "minecraft:chest");
        blocks.put("minecraft:waxed_copper_golem_statue", "minecraft:copper_block");
        blocks.put("minecraft:waxed_copper_lantern", "minecraft:lantern");
        blocks.put("minecraft:waxed_exposed_copper_bars", "minecraft:iron_bars");
        blocks.put("minecraft:waxed_exposed_copper_chain", "minecraft:chain");
        blocks.put("minecraft:waxed_exposed_copper_chest", "minecraft:chest");
        blocks.put("minecraft:waxed_exposed_copper_golem_statue", "minecraft:exposed_copper");
        blocks.put("minecraft:waxed_exposed_copper_lantern", "minecraft:lantern");
        blocks.put("minecraft:waxed_exposed_lightning_rod", "minecraft:lightning_rod");
        blocks.put("minecraft:waxed_lightning_rod", "minecraft:lightning_rod");
        blocks.put("minecraft:waxed_oxidized_copper_bars", "minecraft:iron_bars");
        blocks.put("minecraft:waxed_oxidized_copper_chain", "minecraft:chain");
        blocks.put("minecraft:waxed_oxidized_copper_chest", "minecraft:chest");
        blocks.put("minecraft:waxed_oxidized_copper_golem_statue", "minecraft:oxidized_copper");
        blocks.put("minecraft:waxed_oxidized_copper_lantern", "minecraft:lantern");
        blocks.put("minecraft:waxed_oxidized_lightning_rod", "minecraft:lightning_rod");
        blocks.put("minecraft:waxed_weathered_copper_bars", "minecraft:iron_bars");
        blocks.put("minecraft:waxed_weathered_copper_chain", "minecraft:chain");
        blocks.put("minecraft:waxed_weathered_copper_chest", "minecraft:chest");
        blocks.put("minecraft:waxed_weathered_copper_golem_statue", "minecraft:weathered_copper");
        blocks.put("minecraft:waxed_weathered_copper_lantern", "minecraft:lantern");
        blocks.put("minecraft:waxed_weathered_lightning_rod", "minecraft:lightning_rod");
        blocks.put("minecraft:weathered_copper_bars", "minecraft:iron_bars");
        blocks.put("minecraft:weathered_copper_chain", "minecraft:chain");
        blocks.put("minecraft:weathered_copper_chest", "minecraft:chest");
        blocks.put("minecraft:weathered_copper_golem_statue", "minecraft:weathered_copper");
        blocks.put("minecraft:weathered_copper_lantern", "minecraft:lantern");
        blocks.put("minecraft:weathered_lightning_rod", "minecraft:lightning_rod");
        // Wildflowers become pink_petals, another low multi-flower cover block.
        blocks.put("minecraft:wildflowers", "minecraft:pink_petals");
        // Map.copyOf returns an unmodifiable map, so any later put or remove on BLOCKS throws
        // UnsupportedOperationException. It would also reject a null key or value with
        // NullPointerException during initialization. The copy's iteration order is unspecified,
        // so nothing should rely on the alphabetical order of the puts above.
        BLOCKS = Map.copyOf(blocks);

        // Most block ids above appear here again with the same substitute, because a block and its
        // item share the id. When a block's target changes, this table needs the same edit, or the
        // placed block and its item form would remap differently. This table has no wall-mounted,
        // potted or test ids, and adds item-only entries such as bundles, harnesses, spears,
        // armor, boats, discs and spawn eggs.
        Map<String, String> items = new HashMap<>();
        items.put("minecraft:acacia_shelf", "minecraft:chiseled_bookshelf");
        items.put("minecraft:bamboo_shelf", "minecraft:chiseled_bookshelf");
        items.put("minecraft:birch_shelf", "minecraft:chiseled_bookshelf");
        // Every dyed bundle becomes the plain bundle, so the colour is not kept; the same holds
        // for the harness entries that follow.
        items.put("minecraft:black_bundle", "minecraft:bundle");
        // All sixteen harness colours map to saddle, a single undyed item, so sixteen keys share
        // one value.
        items.put("minecraft:black_harness", "minecraft:saddle");
        items.put("minecraft:blue_bundle", "minecraft:bundle");
        // Coloured eggs map to the plain egg, like the dyed bundles.
        items.put("minecraft:blue_egg", "minecraft:egg");
        items.put("minecraft:blue_harness", "minecraft:saddle");
        // Both of these banner patterns fall back to flower_banner_pattern, the same target used
        // again for field_masoned below.
        items.put("minecraft:bordure_indented_banner_pattern", "minecraft:flower_banner_pattern");
        items.put("minecraft:brown_bundle", "minecraft:bundle");
        items.put("minecraft:brown_egg", "minecraft:egg");
        items.put("minecraft:brown_harness", "minecraft:saddle");
        items.put("minecraft:bush", "minecraft:fern");
        items.put("minecraft:cactus_flower", "minecraft:pink_tulip");
        // Spawn egg entries are written per item id and are not derived from ENTITIES, so changing
        // an entity's substitute means editing its egg here by hand. For most pairs the two agree:
        // creaking goes to zombie and creaking_spawn_egg to zombie_spawn_egg.
        items.put("minecraft:camel_husk_spawn_egg", "minecraft:camel_spawn_egg");
        items.put("minecraft:cherry_shelf", "minecraft:chiseled_bookshelf");
        items.put("minecraft:chiseled_cinnabar", "minecraft:chiseled_red_sandstone");
        items.put("minecraft:chiseled_resin_bricks", "minecraft:bricks");
        items.put("minecraft:chiseled_sulfur", "minecraft:chiseled_sandstone");
        items.put("minecraft:cinnabar", "minecraft:red_sandstone");
        items.put("minecraft:cinnabar_brick_slab", "minecraft:cut_red_sandstone_slab");
        items.put("minecraft:cinnabar_brick_stairs", "minecraft:red_sandstone_stairs");
        items.put("minecraft:cinnabar_brick_wall", "minecraft:red_sandstone_wall");
        items.put("minecraft:cinnabar_bricks", "minecraft:cut_red_sandstone");
        items.put("minecraft:cinnabar_slab", "minecraft:red_sandstone_slab");
        items.put("minecraft:cinnabar_stairs", "minecraft:red_sandstone_stairs");
        items.put("minecraft:cinnabar_wall", "minecraft:red_sandstone_wall");
        items.put("minecraft:closed_eyeblossom", "minecraft:oxeye_daisy");
        // Copper tools drop to the stone tier, and copper armor pieces map to chainmail; each
        // keeps its tool or armor slot, so a copper_pickaxe stays a pickaxe.
        items.put("minecraft:copper_axe", "minecraft:stone_axe");
        items.put("minecraft:copper_bars", "minecraft:iron_bars");
        items.put("minecraft:copper_boots", "minecraft:chainmail_boots");
        items.put("minecraft:copper_chain", "minecraft:chain");
        items.put("minecraft:copper_chest", "minecraft:chest");
        items.put("minecraft:copper_chestplate", "minecraft:chainmail_chestplate");
        items.put("minecraft:copper_golem_spawn_egg", "minecraft:iron_golem_spawn_egg");
        items.put("minecraft:copper_golem_statue", "minecraft:copper_block");
        items.put("minecraft:copper_helmet", "minecraft:chainmail_helmet");
        items.put("minecraft:copper_hoe", "minecraft:stone_hoe");
        // Copper horse armor and copper nautilus armor both become leather_horse_armor. Other
        // nautilus armors take the horse armor of the same material; netherite has no horse armor
        // target, so netherite entries use diamond_horse_armor.
        items.put("minecraft:copper_horse_armor", "minecraft:leather_horse_armor");
        items.put("minecraft:copper_lantern", "minecraft:lantern");
        items.put("minecraft:copper_leggings", "minecraft:chainmail_leggings");
        items.put("minecraft:copper_nautilus_armor", "minecraft:leather_horse_armor");
        // The copper nugget takes the iron nugget, the only other nugget-sized metal item in these
        // tables.
        items.put("minecraft:copper_nugget", "minecraft:iron_nugget");
        items.put("minecraft:copper_pickaxe", "minecraft:stone_pickaxe");
        items.put("minecraft:copper_shovel", "minecraft:stone_shovel");
        // Spears map to the sword of the same material. Copper has no sword target here, so
        // copper_spear goes to stone_sword, matching copper_sword on the next line.
        items.put("minecraft:copper_spear", "minecraft:stone_sword");
        items.put("minecraft:copper_sword", "minecraft:stone_sword");
        items.put("minecraft:copper_torch", "minecraft:torch");
        items.put("minecraft:creaking_heart", "minecraft:birch_log");
        items.put("minecraft:creaking_spawn_egg", "minecraft:zombie_spawn_egg");
        items.put("minecraft:crimson_shelf", "minecraft:chiseled_bookshelf");
        items.put("minecraft:cyan_bundle", "minecraft:bundle");
        items.put("minecraft:cyan_harness", "minecraft:saddle");
        items.put("minecraft:dark_oak_shelf", "minecraft:chiseled_bookshelf");
        items.put("minecraft:diamond_nautilus_armor", "minecraft:diamond_horse_armor");
        items.put("minecraft:diamond_spear", "minecraft:diamond_sword");
        items.put("minecraft:dried_ghast", "minecraft:dried_kelp_block");
        items.put("minecraft:exposed_copper_bars", "minecraft:iron_bars");
        items.put("minecraft:exposed_copper_chain", "minecraft:chain");
        items.put("minecraft:exposed_copper_chest", "minecraft:chest");
        items.put("minecraft:exposed_copper_golem_statue", "minecraft:exposed_copper");
        items.put("minecraft:exposed_copper_lantern", "minecraft:lantern");
        items.put("minecraft:exposed_lightning_rod", "minecraft:lightning_rod");
        items.put("minecraft:field_masoned_banner_pattern", "minecraft:flower_banner_pattern");
        items.put("minecraft:firefly_bush", "minecraft:fern");
        items.put("minecraft:golden_dandelion", "minecraft:dandelion");
        items.put("minecraft:golden_nautilus_armor", "minecraft:golden_horse_armor");
        items.put("minecraft:golden_spear", "minecraft:golden_sword");
        items.put("minecraft:gray_bundle", "minecraft:bundle");
        items.put("minecraft:gray_harness", "minecraft:saddle");
        items.put("minecraft:green_bundle", "minecraft:bundle");
        items.put("minecraft:green_harness", "minecraft:saddle");
        items.put("minecraft:happy_ghast_spawn_egg", "minecraft:ghast_spawn_egg");
        // Iron_chain maps to the plain chain, the same target as every copper chain.
        items.put("minecraft:iron_chain", "minecraft:chain");
        items.put("minecraft:iron_nautilus_armor", "minecraft:iron_horse_armor");
        items.put("minecraft:iron_spear", "minecraft:iron_sword");
        items.put("minecraft:jungle_shelf", "minecraft:chiseled_bookshelf");
        items.put("minecraft:leaf_litter", "minecraft:brown_carpet");
        items.put("minecraft:light_blue_bundle", "minecraft:bundle");
        items.put("minecraft:light_blue_harness", "minecraft:saddle");
        items.put("minecraft:light_gray_bundle", "minecraft:bundle");
        items.put("minecraft:light_gray_harness", "minecraft:saddle");
        items.put("minecraft:lime_bundle", "minecraft:bundle");
        items.put("minecraft:lime_harness", "minecraft:saddle");
        items.put("minecraft:magenta_bundle", "minecraft:bundle");
        items.put("minecraft:magenta_harness", "minecraft:saddle");
        items.put("minecraft:mangrove_shelf", "minecraft:chiseled_bookshelf");
        // Three music discs all fall back to the one disc music_disc_13, so which disc was present
        // is not recoverable from the result.
        items.put("minecraft:music_disc_bounce", "minecraft:music_disc_13");
        items.put("minecraft:music_disc_lava_chicken", "minecraft:music_disc_13");
        items.put("minecraft:music_disc_tears", "minecraft:music_disc_13");
        items.put("minecraft:nautilus_spawn_egg", "minecraft:squid_spawn_egg");
        // Netherite horse armor has no same-material target, so it shares diamond_horse_armor with
        // both nautilus armors of diamond and netherite.
        items.put("minecraft:netherite_horse_armor", "minecraft:diamond_horse_armor");
        items.put("minecraft:netherite_nautilus_armor", "minecraft:diamond_horse_armor");
        items.put("minecraft:netherite_spear", "minecraft:netherite_sword");
        items.put("minecraft:oak_shelf", "minecraft:chiseled_bookshelf");
        items.put("minecraft:open_eyeblossom", "minecraft:oxeye_daisy");
        items.put("minecraft:orange_bundle", "minecraft:bundle");
        items.put("minecraft:orange_harness", "minecraft:saddle");
        items.put("minecraft:oxidized_copper_bars", "minecraft:iron_bars");
        items.put("minecraft:oxidized_copper_chain", "minecraft:chain");
        items.put("minecraft:oxidized_copper_chest", "minecraft:chest");
        items.put("minecraft:oxidized_copper_golem_statue", "minecraft:oxidized_copper");
        items.put("minecraft:oxidized_copper_lantern", "minecraft:lantern");
        items.put("minecraft:oxidized_lightning_rod", "minecraft:lightning_rod");
        items.put("minecraft:pale_hanging_moss", "minecraft:hanging_roots");
        items.put("minecraft:pale_moss_block", "minecraft:moss_block");
        items.put("minecraft:pale_moss_carpet", "minecraft:moss_carpet");
        // Boats exist only as items, so the pale oak boat and chest boat appear here but not in
        // BLOCKS; they follow the pale oak to birch rule.
        items.put("minecraft:pale_oak_boat", "minecraft:birch_boat");
        items.put("minecraft:pale_oak_button", "minecraft:birch_button");
        items.put("minecraft:pale_oak_chest_boat", "minecraft:birch_chest_boat");
        items.put("minecraft:pale_oak_door", "minecraft:birch_door");
        items.put("minecraft:pale_oak_fence", "minecraft:birch_fence");
        items.put("minecraft:pale_oak_fence_gate", "minecraft:birch_fence_gate");
        items.put("minecraft:pale_oak_hanging_sign", "minecraft:birch_hanging_sign");
        items.put("minecraft:pale_oak_leaves", "minecraft:birch_leaves");
        items.put("minecraft:pale_oak_log", "minecraft:birch_log");
        items.put("minecraft:pale_oak_planks", "minecraft:birch_planks");
        items.put("minecraft:pale_oak_pressure_plate", "minecraft:birch_pressure_plate");
        items.put("minecraft:pale_oak_sapling", "minecraft:birch_sapling");
        items.put("minecraft:pale_oak_shelf", "minecraft:chiseled_bookshelf");
        items.put("minecraft:pale_oak_sign", "minecraft:birch_sign");
        items.put("minecraft:pale_oak_slab", "minecraft:birch_slab");
        items.put("minecraft:pale_oak_stairs", "minecraft:birch_stairs");
        items.put("minecraft:pale_oak_trapdoor", "minecraft:birch_trapdoor");
        items.put("minecraft:pale_oak_wood", "minecraft:birch_wood");
        items.put("minecraft:parched_spawn_egg", "minecraft:skeleton_spawn_egg");
        items.put("minecraft:pink_bundle", "minecraft:bundle");
        items.put("minecraft:pink_harness", "minecraft:saddle");
        items.put("minecraft:polished_cinnabar", "minecraft:smooth_red_sandstone");
        items.put("minecraft:polished_cinnabar_slab", "minecraft:smooth_red_sandstone_slab");
        items.put("minecraft:polished_cinnabar_stairs", "minecraft:smooth_red_sandstone_stairs");
        items.put("minecraft:polished_cinnabar_wall", "minecraft:red_sandstone_wall");
        items.put("minecraft:polished_sulfur", "minecraft:smooth_sandstone");
        items.put("minecraft:polished_sulfur_slab", "minecraft:smooth_sandstone_slab");
        items.put("minecraft:polished_sulfur_stairs", "minecraft:smooth_sandstone_stairs");
        items.put("minecraft:polished_sulfur_wall", "minecraft:sandstone_wall");
        items.put("minecraft:potent_sulfur", "minecraft:sandstone");
        items.put("minecraft:purple_bundle", "minecraft:bundle");
        items.put("minecraft:purple_harness", "minecraft:saddle");
        items.put("minecraft:red_bundle", "minecraft:bundle");
        items.put("minecraft:red_harness", "minecraft:saddle");
        items.put("minecraft:resin_block", "minecraft:honeycomb_block");
        items.put("minecraft:resin_brick", "minecraft:brick");
        items.put("minecraft:resin_brick_slab", "minecraft:brick_slab");
        items.put("minecraft:resin_brick_stairs", "minecraft:brick_stairs");
        items.put("minecraft:resin_brick_wall", "minecraft:brick_wall");
        items.put("minecraft:resin_bricks", "minecraft:bricks");
        items.put("minecraft:resin_clump", "minecraft:glow_lichen");
        items.put("minecraft:short_dry_grass", "minecraft:dead_bush");
        items.put("minecraft:spruce_shelf", "minecraft:chiseled_bookshelf");
        items.put("minecraft:stone_spear", "minecraft:stone_sword");
        items.put("minecraft:stripped_pale_oak_log", "minecraft:stripped_birch_log");
        items.put("minecraft:stripped_pale_oak_wood", "minecraft:stripped_birch_wood");
        items.put("minecraft:sulfur", "minecraft:sandstone");
        items.put("minecraft:sulfur_brick_slab", "minecraft:cut_sandstone_slab");
        items.put("minecraft:sulfur_brick_stairs", "minecraft:sandstone_stairs");
        items.put("minecraft:sulfur_brick_wall", "minecraft:sandstone_wall");
        items.put("minecraft:sulfur_bricks", "minecraft:cut_sandstone");
        // The filled sulfur cube bucket becomes an empty bucket, so the contents are not carried
        // into the substitute item.
        items.put("minecraft:sulfur_cube_bucket", "minecraft:bucket");
        items.put("minecraft:sulfur_cube_spawn_egg", "minecraft:slime_spawn_egg");
        items.put("minecraft:sulfur_slab", "minecraft:sandstone_slab");
        items.put("minecraft:sulfur_spike", "minecraft:pointed_dripstone");
        items.put("minecraft:sulfur_stairs", "minecraft:sandstone_stairs");
        items.put("minecraft:sulfur_wall", "minecraft:sandstone_wall");
        items.put("minecraft:tall_dry_grass", "minecraft:dead_bush");
        items.put("minecraft:warped_shelf", "minecraft:chiseled_bookshelf");
        items.put("minecraft:waxed_copper_bars", "minecraft:iron_bars");
        items.put("minecraft:waxed_copper_chain", "minecraft:chain");
        items.put("minecraft:waxed_copper_chest", "minecraft:chest");
        items.put("minecraft:waxed_copper_golem_statue", "minecraft:copper_block");
        items.put("minecraft:waxed_copper_lantern", "minecraft:lantern");
        items.put("minecraft:waxed_exposed_copper_bars", "minecraft:iron_bars");
        items.put("minecraft:waxed_exposed_copper_chain", "minecraft:chain");
        items.put("minecraft:waxed_exposed_copper_chest", "minecraft:chest");
        items.put("minecraft:waxed_exposed_copper_golem_statue", "minecraft:exposed_copper");
        items.put("minecraft:waxed_exposed_copper_lantern", "minecraft:lantern");
        items.put("minecraft:waxed_exposed_lightning_rod", "minecraft:lightning_rod");
        items.put("minecraft:waxed_lightning_rod", "minecraft:lightning_rod");
        items.put("minecraft:waxed_oxidized_copper_bars", "minecraft:iron_bars");
        items.put("minecraft:waxed_oxidized_copper_chain", "minecraft:chain");
        items.put("minecraft:waxed_oxidized_copper_chest", "minecraft:chest");
        items.put("minecraft:waxed_oxidized_copper_golem_statue", "minecraft:oxidized_copper");
        items.put("minecraft:waxed_oxidized_copper_lantern", "minecraft:lantern");
        items.put("minecraft:waxed_oxidized_lightning_rod", "minecraft:lightning_rod");
        items.put("minecraft:waxed_weathered_copper_bars", "minecraft:iron_bars");
        items.put("minecraft:waxed_weathered_copper_chain", "minecraft:chain");
        items.put("minecraft:waxed_weathered_copper_chest", "minecraft:chest");
        items.put("minecraft:waxed_weathered_copper_golem_statue", "minecraft:weathered_copper");
        items.put("minecraft:waxed_weathered_copper_lantern", "minecraft:lantern");
        items.put("minecraft:waxed_weathered_lightning_rod", "minecraft:lightning_rod");
        items.put("minecraft:weathered_copper_bars", "minecraft:iron_bars");
        items.put("minecraft:weathered_copper_chain", "minecraft:chain");
        items.put("minecraft:weathered_copper_chest", "minecraft:chest");
        items.put("minecraft:weathered_copper_golem_statue", "minecraft:weathered_copper");
        items.put("minecraft:weathered_copper_lantern", "minecraft:lantern");
        items.put("minecraft:weathered_lightning_rod", "minecraft:lightning_rod");
        items.put("minecraft:white_bundle", "minecraft:bundle");
        items.put("minecraft:white_harness", "minecraft:saddle");
        items.put("minecraft:wildflowers", "minecraft:pink_petals");
        items.put("minecraft:wooden_spear", "minecraft:wooden_sword");
        items.put("minecraft:yellow_bundle", "minecraft:bundle");
        items.put("minecraft:yellow_harness", "minecraft:saddle");
        items.put("minecraft:zombie_nautilus_spawn_egg", "minecraft:drowned_spawn_egg");
        // Frozen the same way as BLOCKS, with the same unmodifiable, null-rejecting and unordered
        // behaviour.
        ITEMS = Map.copyOf(items);

        // Entity substitutes pick an existing mob of similar role or shape. For example,
        // sulfur_cube gives slime and copper_golem gives iron_golem, matching the spawn egg
        // entries in ITEMS for those two.
        Map<String, String> entities = new HashMap<>();
        entities.put("minecraft:camel_husk", "minecraft:husk");
        entities.put("minecraft:copper_golem", "minecraft:iron_golem");
        entities.put("minecraft:creaking", "minecraft:zombie");
        entities.put("minecraft:happy_ghast", "minecraft:ghast");
        entities.put("minecraft:nautilus", "minecraft:squid");
        entities.put("minecraft:parched", "minecraft:skeleton");
        entities.put("minecraft:sulfur_cube", "minecraft:slime");
        entities.put("minecraft:zombie_nautilus", "minecraft:drowned");
        // Frozen with Map.copyOf like the other tables, so later edits fail with
        // UnsupportedOperationException.
        ENTITIES = Map.copyOf(entities);

        // One entry is enough because every shelf block shares the single minecraft:shelf block
        // entity id. Map.of builds an unmodifiable map and rejects null arguments, like Map.copyOf
        // above.
        BLOCK_ENTITIES = Map.of("minecraft:shelf", "minecraft:chiseled_bookshelf");

        // Set.of is unmodifiable and throws IllegalArgumentException on a repeated element, so a
        // duplicate here fails class initialization instead of being ignored. None of these ids is
        // a key in BLOCK_ENTITIES, so each id is either remapped or dropped, never both. Two of
        // them belong to blocks that BLOCKS turns into air.
        DROPPED_BLOCK_ENTITIES = Set.of(
                "minecraft:copper_golem_statue",
                "minecraft:test_block",
                "minecraft:test_instance_block");
    }
}
