/*
 * Declares two path blocks and their block items through NeoForge deferred registers, both
 * namespaced by DtcDeko.MOD_ID. The holders only resolve once register has attached both registers
 * to the mod event bus and the registry events have fired.
 */
package com.ixnovik.cities.deko;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Trodden-down ground for open city areas: b7_cities:compacted_sand and
 * b7_cities:compacted_gravel, which the V4 open-area planner lays as path surface. Unlike sand and
 * gravel they do not fall.
 */
public final class CompactedBlocks {

    /**
     * Blocks and items use separate registers, and register must attach both of them.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(DtcDeko.MOD_ID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(DtcDeko.MOD_ID);

    /**
     * registerSimpleBlock builds a plain Block from these properties. strength sets destroy time
     * and explosion resistance to the same value, so sand ends up slightly softer than gravel at
     * 0.9.
     */
    public static final DeferredBlock<Block> COMPACTED_SAND = BLOCKS.registerSimpleBlock(
            "compacted_sand",
            BlockBehaviour.Properties.of().mapColor(MapColor.SAND).strength(0.8F).sound(SoundType.SAND));

    public static final DeferredBlock<Block> COMPACTED_GRAVEL = BLOCKS.registerSimpleBlock(
            "compacted_gravel",
            BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(0.9F).sound(SoundType.GRAVEL));

    /**
     * Each item is built from its block holder, so it takes the same registry name as its block.
     */
    public static final DeferredItem<BlockItem> COMPACTED_SAND_ITEM = ITEMS.registerSimpleBlockItem(COMPACTED_SAND);
    public static final DeferredItem<BlockItem> COMPACTED_GRAVEL_ITEM = ITEMS.registerSimpleBlockItem(COMPACTED_GRAVEL);

    private CompactedBlocks() {
    }

    /**
     * Call this once with the mod event bus during mod construction; otherwise none of the four
     * holders ever resolve.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }
}
