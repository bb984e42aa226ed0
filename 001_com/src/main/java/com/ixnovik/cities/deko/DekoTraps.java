/*
 * Registers four trap and floor blocks with one plain block item each, and fills the deko tab with
 * them through a listener instead of a tab of its own. When that tab is built, creativeTab adds
 * one stack per floor material, per stair wood and per casing variant, plus a single can alarm.
 * Each stack carries a preset block state and its own translated name. register must be called on
 * the bus that fires both registration and tab-building events.
 */
package com.ixnovik.cities.deko;

import com.ixnovik.cities.deko.block.BrittleFloorBlock;
import com.ixnovik.cities.deko.block.BrittleStairsBlock;
import com.ixnovik.cities.deko.block.CanAlarmBlock;
import com.ixnovik.cities.deko.block.SpentShellsBlock;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The traps and floor dressing: brittle floor, brittle stairs, the can alarm
 * and the spent shell casings.
 *
 * <p>No own tab: the items are added to the deko tab.
 */
public final class DekoTraps {

    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(DtcDeko.MOD_ID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(DtcDeko.MOD_ID);

    /**
     * The map color comes from a method reference, so it can differ per block state, for example
     * per material.
     */
    public static final DeferredBlock<BrittleFloorBlock> BRITTLE_FLOOR = BLOCKS.registerBlock(
            "brittle_floor", BrittleFloorBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(BrittleFloorBlock::mapColor)
                    .strength(0.8F, 0.5F)
                    .pushReaction(PushReaction.DESTROY));

    /**
     * Same hardness as the brittle floor, but with wood sounds, and it can be set alight by lava.
     */
    public static final DeferredBlock<BrittleStairsBlock> BRITTLE_STAIRS = BLOCKS.registerBlock(
            "brittle_stairs", BrittleStairsBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(BrittleStairsBlock::mapColor)
                    .strength(0.8F, 0.5F).sound(SoundType.WOOD).ignitedByLava()
                    .pushReaction(PushReaction.DESTROY));

    public static final DeferredBlock<CanAlarmBlock> CAN_ALARM = BLOCKS.registerBlock(
            "can_alarm", CanAlarmBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .noCollission().instabreak().sound(SoundType.LANTERN).noOcclusion()
                    .pushReaction(PushReaction.DESTROY));

    /**
     * Replaceable: placing another block on its spot overwrites the casings, and they drop
     * nothing.
     */
    public static final DeferredBlock<SpentShellsBlock> SPENT_SHELLS = BLOCKS.registerBlock(
            "spent_shells", SpentShellsBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.NONE)
                    .replaceable().instabreak().noCollission().noOcclusion().noLootTable()
                    .sound(SoundType.CHAIN)
                    .pushReaction(PushReaction.DESTROY));

    public static final List<DeferredBlock<? extends Block>> ALL =
            List.of(BRITTLE_FLOOR, BRITTLE_STAIRS, CAN_ALARM, SPENT_SHELLS);

    static {
        // Static initializers run in order, so ALL is already filled when this loop reads it.
        for (DeferredBlock<? extends Block> block : ALL) ITEMS.registerSimpleBlockItem(block);
    }

    private DekoTraps() {
    }

    /**
     * The listener is registered on the same bus as the registers; without it the items would
     * exist but appear in no tab.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        bus.addListener(DekoTraps::creativeTab);
    }

    /**
     * Called once per tab being built. The key check returns early for every tab except
     * DekoItems.TAB, so the stacks land only there.
     */
    private static void creativeTab(BuildCreativeModeTabContentsEvent event) {
        if (!event.getTabKey().equals(DekoItems.TAB.getKey())) return;

        // one item per floor material
        for (var material : BrittleFloorBlock.Material.values()) {
            // One stack per enum constant, in declaration order, so adding a material adds a tab
            // entry and needs a matching "item.b7_cities.brittle_floor.<name>" translation.
            event.accept(stack(BRITTLE_FLOOR.get(),
                    BlockItemStateProperties.EMPTY.with(BrittleFloorBlock.MATERIAL, material),
                    "brittle_floor", material.getSerializedName()),
                    CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        }

        // one item per wood
        for (var wood : BrittleStairsBlock.Wood.values()) {
            // Sets BrittleStairsBlock.MATERIAL to each wood constant, so every wood gets its own
            // stack.
            event.accept(stack(BRITTLE_STAIRS.get(),
                    BlockItemStateProperties.EMPTY.with(BrittleStairsBlock.MATERIAL, wood),
                    "brittle_stairs", wood.getSerializedName()),
                    CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        }

        // the can is a single item
        event.accept(new ItemStack(CAN_ALARM.get()),
                CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);

        // one item per casing variant
        for (int v = 0; v <= 2; v++) {
            // The loop is inclusive of 2, giving three stacks. For v = 0, the name key is
            // "item.b7_cities.spent_shells.0".
            event.accept(stack(SPENT_SHELLS.get(),
                    BlockItemStateProperties.EMPTY.with(SpentShellsBlock.VARIANT, v),
                    "spent_shells", String.valueOf(v)),
                    CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        }
    }

    /**
     * Unlike the poster helper, this takes a prebuilt BlockItemStateProperties, so both enum and
     * integer properties can be preset. The name key is "item.b7_cities.<item>.<name>".
     */
    private static ItemStack stack(Block block, BlockItemStateProperties state, String item, String name) {
        ItemStack stack = new ItemStack(block);
        stack.set(DataComponents.BLOCK_STATE, state);
        stack.set(DataComponents.ITEM_NAME, Component.translatable(
                "item." + DtcDeko.MOD_ID + "." + item + "." + name));
        return stack;
    }
}
