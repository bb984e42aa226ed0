/*
 * Registers the mod's five blocks, a block item for each, and a creative tab listing those items,
 * then attaches the three deferred registers to the mod event bus. The blocks are declared as
 * static fields, so they are queued on BLOCKS when the class loads. The constructor then adds the
 * items and the tab and hooks every register to the bus, so all entries are created when the
 * registry events fire.
 */
package de.ixvenia.b7overgrowth;

import de.ixvenia.b7overgrowth.block.WeedsBlock;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(B7Overgrowth.MOD_ID)
public final class B7Overgrowth {
    /**
     * Namespace shared by all three registers, so every block, item and tab id here is under
     * b7_overgrowth.
     */
    public static final String MOD_ID = "b7_overgrowth";
    public static final Logger LOG = LoggerFactory.getLogger("B7Overgrowth");

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MOD_ID);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MOD_ID);

    // Weeds: a replaceable, walk-through, instantly broken plant block.
    public static final DeferredBlock<WeedsBlock> WEEDS = BLOCKS.registerBlock("weeds", WeedsBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.PLANT)
                    .replaceable()
                    .noCollission()
                    .instabreak()
                    .sound(SoundType.GRASS)
                    .offsetType(BlockBehaviour.OffsetType.XZ)
                    .ignitedByLava()
                    .pushReaction(PushReaction.DESTROY));

    /** Simple stone-like block with the given map colour. */
    private static DeferredBlock<Block> solid(String name, MapColor color) {
        // Every block made here shares one set of properties: hardness 1.5, blast resistance 6,
        // stone sounds, and no drop unless the correct tool is used. Only the name and map colour
        // differ.
        return BLOCKS.registerSimpleBlock(name, BlockBehaviour.Properties.of()
                .mapColor(color)
                .strength(1.5f, 6f)
                .sound(SoundType.STONE)
                .requiresCorrectToolForDrops());
    }

    public static final DeferredBlock<Block> ASPHALT_WEEDS = solid("asphalt_weeds", MapColor.COLOR_GRAY);
    public static final DeferredBlock<Block> ASPHALT_WEEDS_DRY = solid("asphalt_weeds_dry", MapColor.COLOR_GRAY);
    public static final DeferredBlock<Block> SIDEWALK_MOSS = solid("sidewalk_moss", MapColor.STONE);
    public static final DeferredBlock<Block> SIDEWALK_WEEDS_DRY = solid("sidewalk_weeds_dry", MapColor.STONE);

    public B7Overgrowth(IEventBus bus) {
        // Every block gets an item only by being listed here. A block added above but left out of
        // this list has no item and so does not show in the tab.
        for (var block : List.of(WEEDS, ASPHALT_WEEDS, ASPHALT_WEEDS_DRY, SIDEWALK_MOSS, SIDEWALK_WEEDS_DRY))
            ITEMS.registerSimpleBlockItem(block);

        // The tab's contents are read from ITEMS when it is displayed, so every item registered
        // above appears in it without being listed again.
        TABS.register("overgrowth", () -> CreativeModeTab.builder()
                .title(Component.translatable("itemGroup.b7_overgrowth"))
                .icon(() -> new ItemStack((ItemLike) WEEDS.get()))
                .displayItems((parameters, output) -> ITEMS.getEntries().forEach(item -> output.accept((ItemLike) item.get())))
                .build());

        // All entries are queued before the registers are attached to the bus, so they exist when
        // the registry events run.
        BLOCKS.register(bus);
        ITEMS.register(bus);
        TABS.register(bus);
        LOG.info("B7_OVERGROWTH loaded");
    }
}
