// Stand-in for Minecraft 1.21.1 (net.minecraft.world.item.Items): the vanilla items the pack names, registered under their ids.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item BRICKS = block(Blocks.BRICKS);
    public static final Item FIREWORK_ROCKET = register("firework_rocket", new Item(new Item.Properties()));
    public static final Item GRAVEL = block(Blocks.GRAVEL);
    public static final Item GREEN_CARPET = block(Blocks.GREEN_CARPET);
    public static final Item GREEN_WOOL = block(Blocks.GREEN_WOOL);
    public static final Item SAND = block(Blocks.SAND);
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
    public static final Item LEATHER_HELMET = register("leather_helmet", new Item(new Item.Properties()));
    public static final Item PAPER = register("paper", new Item(new Item.Properties()));
    public static final Item STONE_SWORD = register("stone_sword", new Item(new Item.Properties()));
    public static final Item TURTLE_HELMET = register("turtle_helmet", new Item(new Item.Properties()));
    public static final Item WOODEN_SWORD = register("wooden_sword", new Item(new Item.Properties()));

    private Items() {
    }

    private static Item block(Block block) {
        return register(BuiltInRegistries.BLOCK.getKey(block).getPath(), new BlockItem(block, new Item.Properties()));
    }

    private static Item register(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item);
    }
}
