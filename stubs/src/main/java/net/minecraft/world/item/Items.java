// Stand-in for Minecraft 1.21.1 (net.minecraft.world.item.Items): the vanilla items the pack names, registered under their ids.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Every item here is built with empty properties, so none carries the stack size, durability,
 * rarity or food that Minecraft's registrations give it.
 */
public final class Items {
    /**
     * A plain item in this stub, not Minecraft's AirItem tied to the air block.
     */
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item BRICKS = block(Blocks.BRICKS);
    /**
     * A plain item here, whereas Minecraft registers a FireworkRocketItem.
     */
    public static final Item FIREWORK_ROCKET = register("firework_rocket", new Item(new Item.Properties()));
    public static final Item GRAVEL = block(Blocks.GRAVEL);
    public static final Item GREEN_CARPET = block(Blocks.GREEN_CARPET);
    public static final Item GREEN_WOOL = block(Blocks.GREEN_WOOL);
    public static final Item SAND = block(Blocks.SAND);
    /**
     * Plain items here, whereas Minecraft's shears, potion and stone shovel are item subclasses of
     * their own, the tools with durability.
     */
    public static final Item SHEARS = register("shears", new Item(new Item.Properties()));

    public static final Item AMETHYST_SHARD = register("amethyst_shard", new Item(new Item.Properties()));
    public static final Item CHEST = block(Blocks.CHEST);
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item OAK_PLANKS = block(Blocks.OAK_PLANKS);
    public static final Item POTION = register("potion", new Item(new Item.Properties()));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item STONE_SHOVEL = register("stone_shovel", new Item(new Item.Properties()));

    /**
     * The other vanilla items the pack's data and code name (the trader and loot catalogs, the item symbols and loot of the
     * settlements code): the block's item where the block is registered, else a plain item.
     */
    private static final String[] NAMED = {
            "acacia_sapling", "andesite", "anvil", "apple", "arrow", "baked_potato", "bamboo", "barrel", "beef", "beetroot",
            "beetroot_seeds", "beetroot_soup", "birch_planks", "birch_sapling", "blaze_powder", "bookshelf", "bow", "bowl", "bread",
            "brush", "bucket", "bundle", "cake", "campfire", "carrot", "carrot_on_a_stick", "cauldron", "chain", "chainmail_boots",
            "chainmail_chestplate", "chainmail_helmet", "chainmail_leggings", "cherry_sapling", "chicken", "chorus_fruit", "clock",
            "cobblestone", "cocoa_beans", "cod", "compass", "cooked_beef", "cooked_chicken", "cooked_cod", "cooked_mutton",
            "cooked_porkchop", "cooked_rabbit", "cooked_salmon", "cookie", "crafting_table", "crossbow", "dark_oak_sapling",
            "decorated_pot", "diamond_axe", "diamond_hoe", "diamond_pickaxe", "diamond_shovel", "diamond_sword", "diorite", "dried_kelp",
            "fermented_spider_eye", "fishing_rod", "flint_and_steel", "flower_pot", "furnace", "ghast_tear", "glass", "glass_bottle",
            "glass_pane", "glistering_melon_slice", "glow_berries", "golden_apple", "golden_axe", "golden_boots", "golden_carrot",
            "golden_chestplate", "golden_helmet", "golden_hoe", "golden_leggings", "golden_pickaxe", "golden_shovel", "golden_sword",
            "granite", "grindstone", "honey_bottle", "honeycomb", "iron_axe", "iron_bars", "iron_boots", "iron_chestplate", "iron_door",
            "iron_helmet", "iron_hoe", "iron_leggings", "iron_pickaxe", "iron_shovel", "iron_sword", "jungle_sapling", "kelp", "ladder",
            "lantern", "lead", "leather_boots", "leather_chestplate", "leather_helmet", "leather_leggings", "lectern", "magma_cream",
            "mangrove_propagule", "melon_seeds", "melon_slice", "milk_bucket", "mossy_cobblestone", "mushroom_stew", "mutton", "name_tag",
            "nether_star", "netherite_ingot", "oak_door", "oak_fence", "oak_fence_gate", "oak_log", "oak_sapling", "oak_slab", "oak_stairs",
            "oak_trapdoor", "paper", "phantom_membrane", "pitcher_pod", "poisonous_potato", "porkchop", "potato", "pufferfish",
            "pumpkin_pie", "pumpkin_seeds", "rabbit", "rabbit_foot", "rabbit_stew", "recovery_compass", "red_bed", "red_wool",
            "rotten_flesh", "saddle", "salmon", "sandstone", "shield", "slime_ball", "smoker", "smooth_stone", "soul_lantern", "soul_torch",
            "spectral_arrow", "spider_eye", "spruce_door", "spruce_log", "spruce_planks", "spruce_sapling", "spyglass", "stone",
            "stone_axe", "stone_bricks", "stone_hoe", "stone_pickaxe", "stone_sword", "string", "sugar", "sugar_cane", "suspicious_stew",
            "sweet_berries", "terracotta", "tipped_arrow", "torch", "torchflower_seeds", "trident", "tropical_fish", "turtle_helmet",
            "water_bucket", "wheat_seeds", "white_bed", "white_carpet", "white_wool", "wooden_axe", "wooden_hoe", "wooden_pickaxe",
            "wooden_shovel", "wooden_sword", "writable_book", "charcoal", "gold_nugget", "iron_nugget", "brick", "egg", "birch_boat",
            "birch_chest_boat", "birch_sign", "birch_hanging_sign", "chiseled_bookshelf", "chiseled_sandstone", "chiseled_red_sandstone",
            "cut_red_sandstone", "cut_red_sandstone_slab", "smooth_red_sandstone", "smooth_red_sandstone_slab", "smooth_red_sandstone_stairs",
            "copper_block", "exposed_copper", "weathered_copper", "oxidized_copper", "dried_kelp_block", "honeycomb_block",
            "leather_horse_armor", "iron_horse_armor", "golden_horse_armor", "diamond_horse_armor", "netherite_sword", "music_disc_13",
            "flower_banner_pattern", "camel_spawn_egg", "drowned_spawn_egg", "ghast_spawn_egg", "iron_golem_spawn_egg",
            "skeleton_spawn_egg", "slime_spawn_egg", "squid_spawn_egg", "zombie_spawn_egg"};

    static {
        for (String id : NAMED) {
            ResourceLocation key = ResourceLocation.withDefaultNamespace(id);
            if (!BuiltInRegistries.ITEM.containsKey(key)) {
                // A name with no registered block gets a plain item, so ids that are special items
                // in Minecraft (crossbow, bow, bucket, beds, doors, spawn eggs) become a plain
                // Item or BlockItem here; the crossbow, for one, is not a CrossbowItem and places
                // or uses nothing as in the game.
                register(id, BuiltInRegistries.BLOCK.containsKey(key) ? new BlockItem(BuiltInRegistries.BLOCK.get(key), new Item.Properties())
                        : new Item(new Item.Properties()));
            }
        }
    }

    private Items() {
    }

    private static Item block(Block block) {
        return register(BuiltInRegistries.BLOCK.getKey(block).getPath(), new BlockItem(block, new Item.Properties()));
    }

    private static Item register(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item);
    }
}
