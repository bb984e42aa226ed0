/*
 * Registers five poster blocks and one block item per block, and builds a "plakate" creative tab
 * that lists every poster variant as its own item. The static fields create the block entries
 * first. The static block then derives the items from ALL and defines the tab, whose icon and
 * contents are suppliers evaluated only when the game builds the tab. Nothing reaches the game
 * until register attaches the three registers to a bus. addVariants builds each tab item by
 * stamping a variant value and a translated name onto a plain stack.
 */
package com.ixnovik.cities.deko;

import com.ixnovik.cities.deko.block.PosterPoleBlock;
import com.ixnovik.cities.deko.block.PosterSheetBlock;
import com.ixnovik.cities.deko.block.PosterTallBlock;
import com.ixnovik.cities.deko.block.PosterTearoffBlock;
import com.ixnovik.cities.deko.block.PosterWideBlock;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The paper wave: sheet, post-it, wide, tall posters and the pole poster in
 * the Plakate tab.
 */
public final class DekoPosters {

    /**
     * The registers only collect entries; each one needs its register(bus) call before the game
     * sees any of them.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(DtcDeko.MOD_ID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(DtcDeko.MOD_ID);
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, DtcDeko.MOD_ID);

    /**
     * Each of the four paper posters shares the same paper(...) properties, so a change there
     * affects all of them together.
     */
    public static final DeferredBlock<PosterSheetBlock> SHEET = BLOCKS.registerBlock(
            "poster_sheet", PosterSheetBlock::new, paper(MapColor.SNOW));
    public static final DeferredBlock<PosterTearoffBlock> TEAROFF = BLOCKS.registerBlock(
            "poster_tearoff", PosterTearoffBlock::new, paper(MapColor.SNOW));
    public static final DeferredBlock<PosterWideBlock> WIDE = BLOCKS.registerBlock(
            "poster_wide", PosterWideBlock::new, paper(MapColor.SNOW));
    public static final DeferredBlock<PosterTallBlock> TALL = BLOCKS.registerBlock(
            "poster_tall", PosterTallBlock::new, paper(MapColor.SNOW));
    /**
     * Unlike the paper posters, the pole has real hardness, metal sounds and normal collision, but
     * it also drops nothing.
     */
    public static final DeferredBlock<PosterPoleBlock> POLE = BLOCKS.registerBlock(
            "poster_pole", PosterPoleBlock::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL).strength(3.0F, 3.0F).sound(SoundType.METAL)
                    .noOcclusion().noLootTable());

    /**
     * Static initializers run in textual order, so ALL must stay below the five block fields and
     * above the static block that reads it.
     */
    public static final List<DeferredBlock<? extends Block>> ALL =
            List.of(SHEET, TEAROFF, WIDE, TALL, POLE);

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB;

    static {
        // Each item takes its block's registry name, so there is exactly one plain item per block
        // in ALL.
        for (DeferredBlock<? extends Block> block : ALL) ITEMS.registerSimpleBlockItem(block);

        // The icon and displayItems lambdas run only when the tab is built, by which time
        // TEAROFF.get() resolves. The icon is the tear-off poster with variant 31.
        TAB = TABS.register("plakate", () -> CreativeModeTab.builder()
                .title(Component.translatable("itemGroup." + DtcDeko.MOD_ID + ".plakate"))
                .icon(() -> stack(TEAROFF.get(), PosterProps.TEAROFF_VARIANT, 31,
                        Component.translatable("block." + DtcDeko.MOD_ID + ".poster_tearoff")))
                .displayItems((parameters, output) -> addVariants(output::accept))
                .build());
    }

    private DekoPosters() {
    }

    /**
     * Must be called with the bus that fires registration events, before those events run;
     * otherwise none of these blocks, items or the tab exist.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        TABS.register(bus);
    }

    /**
     * Paper posters break instantly, have no collision, are destroyed rather than moved by
     * pistons, and drop no loot.
     */
    private static BlockBehaviour.Properties paper(MapColor color) {
        return BlockBehaviour.Properties.of()
                .mapColor(color).instabreak().noCollission().noOcclusion().noLootTable()
                .sound(SoundType.WOOL).pushReaction(PushReaction.DESTROY);
    }

    /**
     * The BLOCK_STATE component makes the placed block take the given property value. For example,
     * stack(SHEET, SHEET_VARIANT, 3, n) places a sheet whose variant is 3. ITEM_NAME replaces the
     * default item name shown for the stack.
     */
    private static ItemStack stack(Block block, IntegerProperty property, int value, Component name) {
        ItemStack stack = new ItemStack(block);
        stack.set(DataComponents.BLOCK_STATE,
                BlockItemStateProperties.EMPTY.with(property, value));
        stack.set(DataComponents.ITEM_NAME, name);
        return stack;
    }

    /**
     * For example, name("poster_wide", 7) yields the key "item.b7_cities.poster_wide.7".
     */
    private static Component name(String item, int variant) {
        return Component.translatable("item." + DtcDeko.MOD_ID + "." + item + "." + variant);
    }

    /**
     * Emits 56 + 52 + 50 + 50 + 52 = 260 stacks, in this order. Each loop bound is the number of
     * variants offered for that block, so adding a variant means raising the bound and adding its
     * translation key.
     */
    static void addVariants(Consumer<ItemStack> output) {
        for (int v = 0; v < 56; v++)
            output.accept(stack(SHEET.get(), PosterProps.SHEET_VARIANT, v,
                    name("poster_sheet", v)));
        for (int v = 0; v < 52; v++)
            output.accept(stack(TEAROFF.get(), PosterProps.TEAROFF_VARIANT, v,
                    name("poster_tearoff", v)));
        for (int v = 0; v < 50; v++)
            output.accept(stack(WIDE.get(), PosterProps.WIDE_VARIANT, v,
                    name("poster_wide", v)));
        // The pole entries below use the pole's own key and pass the matching tear-off name to it
        // as an argument.
        for (int v = 0; v < 50; v++)
            output.accept(stack(TALL.get(), PosterProps.TALL_VARIANT, v,
                    name("poster_tall", v)));
        // the pole poster reuses the tear-off variants
        for (int v = 0; v < 52; v++)
            output.accept(stack(POLE.get(), PosterProps.TEAROFF_VARIANT, v,
                    Component.translatable("item." + DtcDeko.MOD_ID + ".poster_pole",
                            name("poster_tearoff", v))));
    }
}
