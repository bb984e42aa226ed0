/*
 * Creates a block item for each block in DekoBlocks.ALL and a creative tab whose contents are
 * built entirely by addVariants. Rather than one plain stack per block, addVariants emits one
 * stack per chosen block-state combination. Each of those stacks carries a BLOCK_STATE component
 * and an ITEM_NAME translation, built through the helpers key, stack and ints. Reading
 * DekoBlocks.ALL in the static block initialises that class first, so the blocks exist as handles
 * before their items are registered. register must be called with the mod event bus so the items
 * and the tab get registered.
 */
package com.ixnovik.cities.deko;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Block items for the deco blocks, plus the dedicated creative tab.
 */
public final class DekoItems {

    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("b7_cities");
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "b7_cities");

    private static final List<DeferredItem<BlockItem>> BLOCK_ITEMS = new ArrayList<>();
    static {
        // Each item gets the same id as its block. This loop needs ITEMS already set, which holds
        // because ITEMS is declared above the static block.
        for (DeferredBlock<? extends Block> block : DekoBlocks.ALL) {
            BLOCK_ITEMS.add(ITEMS.registerSimpleBlockItem(block));
        }
    }

    /**
     * The icon is a note stack with no state component. displayItems rebuilds the whole list
     * through addVariants whenever the game builds the tab contents.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = TABS.register("stadtdeko",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.b7_cities.stadtdeko"))
                    .icon(() -> new ItemStack(DekoBlocks.NOTE.get()))
                    .displayItems((parameters, output) -> addVariants(output::accept))
                    .build());

    private DekoItems() {
    }

    static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        TABS.register(modBus);
    }

    // ---------------- Creative-tab stacks ----------------
    // Each variant carries its blockstate as a component and its own lang name of the form
    // "item.b7_cities.<block>.<key>".

    private static String key(String block, Object suffix) {
        // suffix is turned into text by string concatenation, so ints give digits and booleans
        // give true or false. Example: key("plastic_sheeting", true) is
        // item.b7_cities.plastic_sheeting.true.
        return "item.b7_cities." + block + "." + suffix;
    }

    /**
     * Both components are set on a new stack of the block's item, so placing it applies the stored
     * state and the tab shows the given name.
     */
    private static ItemStack stack(Block block, BlockItemStateProperties state, Component name) {
        ItemStack stack = new ItemStack(block);
        stack.set(DataComponents.BLOCK_STATE, state);
        stack.set(DataComponents.ITEM_NAME, name);
        return stack;
    }

    /** One stack per value in the inclusive integer range. */
    private static void ints(Consumer<ItemStack> out, Block block, String sub, IntegerProperty prop,
            int lo, int hi) {
        // The bounds are inclusive: lo 0 and hi 15 yield 16 stacks keyed .0 through .15, and lo
        // greater than hi yields none.
        for (int i = lo; i <= hi; i++) {
            out.accept(stack(block, BlockItemStateProperties.EMPTY.with(prop, i),
                    Component.translatable(key(sub, i))));
        }
    }

    /**
     * The order of the calls is the order of the tab. Each range and count here is written out by
     * hand and must stay within the values its DekoProps property allows.
     */
    static void addVariants(Consumer<ItemStack> out) {
        // Surface decals.
        ints(out, DekoBlocks.WALL_DECAL.get(), "wall_decal", DekoProps.WALL_DECAL_VARIANT, 0, 15);
        ints(out, DekoBlocks.CEILING_DECAL.get(), "ceiling_decal", DekoProps.CEILING_DECAL_VARIANT, 0, 5);
        ints(out, DekoBlocks.FLOOR_DECAL.get(), "floor_decal", DekoProps.FLOOR_DECAL_VARIANT, 0, 11);

        // Notes: 64 entries, each named after its story title.
        for (int i = 0; i < 64; i++) {
            BlockItemStateProperties state = BlockItemStateProperties.EMPTY
                    .with(DekoProps.NOTE_VARIANT, i);
            // The name key takes the note's translated title as its argument, so one pattern key
            // covers all 64 notes.
            out.accept(stack(DekoBlocks.NOTE.get(), state,
                    Component.translatable("item.b7_cities.note", Component.translatable(NoteStories.titleKey(i)))));
        }

        // Photos: every filling straight, every third filling for the other tilts.
        for (DekoProps.Tilt tilt : DekoProps.Tilt.values()) {
            for (int i = 0; i < 12; i++) {
                // Example: with 12 fillings, the straight tilt gives all 12 stacks, and each other
                // tilt gives fillings 0, 3, 6 and 9, four stacks each.
                if (tilt == DekoProps.Tilt.STRAIGHT || i % 3 == 0) {
                    BlockItemStateProperties state = BlockItemStateProperties.EMPTY
                            .with(DekoProps.PHOTO_VARIANT, i).with(DekoProps.TILT, tilt);
                    out.accept(stack(DekoBlocks.PHOTO_FRAME.get(), state,
                            Component.translatable(key("photo_frame", i + "." + tilt.getSerializedName()))));
                }
            }
        }

        ints(out, DekoBlocks.WALL_CALENDAR.get(), "wall_calendar", DekoProps.CALENDAR_VARIANT, 0, 3);
        ints(out, DekoBlocks.CHILD_DRAWING.get(), "child_drawing", DekoProps.DRAWING_VARIANT, 0, 7);

        // Barrier tape: every kind in every shape.
        for (DekoProps.TapeKind kind : DekoProps.TapeKind.values()) {
            // The stack count is the number of kinds times the number of shapes, grouped by kind.
            for (DekoProps.TapeShape shape : DekoProps.TapeShape.values()) {
                BlockItemStateProperties state = BlockItemStateProperties.EMPTY
                        .with(DekoProps.TAPE_KIND, kind).with(DekoProps.TAPE_SHAPE, shape);
                out.accept(stack(DekoBlocks.BARRIER_TAPE.get(), state, Component.translatable(
                        key("barrier_tape", kind.getSerializedName() + "." + shape.getSerializedName()))));
            }
        }
        // Two stacks, whose keys end in .false and .true.
        for (boolean torn : new boolean[] {false, true}) {
            BlockItemStateProperties state = BlockItemStateProperties.EMPTY.with(DekoProps.TORN, torn);
            out.accept(stack(DekoBlocks.PLASTIC_SHEETING.get(), state,
                    Component.translatable(key("plastic_sheeting", torn))));
        }

        // Gutters and downpipes: every shape and part in each material.
        for (DekoProps.PipeMaterial material : DekoProps.PipeMaterial.values()) {
            // Within each material, all gutter shapes come first and then all downpipe parts, so
            // the tab groups by material.
            for (DekoProps.GutterShape shape : DekoProps.GutterShape.values()) {
                BlockItemStateProperties state = BlockItemStateProperties.EMPTY
                        .with(DekoProps.GUTTER_SHAPE, shape).with(DekoProps.MATERIAL, material);
                out.accept(stack(DekoBlocks.GUTTER.get(), state, Component.translatable(
                        key("gutter", shape.getSerializedName() + "." + material.getSerializedName()))));
            }
            for (DekoProps.PipePart part : DekoProps.PipePart.values()) {
                BlockItemStateProperties state = BlockItemStateProperties.EMPTY
                        .with(DekoProps.PIPE_PART, part).with(DekoProps.MATERIAL, material);
                out.accept(stack(DekoBlocks.DOWNPIPE.get(), state, Component.translatable(
                        key("downpipe", part.getSerializedName() + "." + material.getSerializedName()))));
            }
        }
        ints(out, DekoBlocks.DOORBELL_PLATE.get(), "doorbell_plate", DekoProps.DOORBELL_VARIANT, 0, 7);
        // House numbers share one lang key with the number as argument.
        for (int i = 1; i <= 32; i++) {
            // Numbers run from 1 to 32, not from 0, and the number is passed as a translation
            // argument instead of a key suffix.
            out.accept(stack(DekoBlocks.HOUSE_NUMBER.get(),
                    BlockItemStateProperties.EMPTY.with(DekoProps.HOUSE_NUMBER, i),
                    Component.translatable("item.b7_cities.house_number", i)));
        }
        // The four lamp states: odd indices lit, the upper two broken.
        String[] lampNames = {"off", "on", "broken_off", "broken_on"};
        // Index to state: 0 is off, 1 lit, 2 broken and off, 3 broken and lit. lampNames must keep
        // this order, or stacks get the wrong names.
        for (int i = 0; i < 4; i++) {
            BlockItemStateProperties state = BlockItemStateProperties.EMPTY
                    .with(DekoProps.LIT, i % 2 == 1).with(DekoProps.BROKEN, i >= 2);
            out.accept(stack(DekoBlocks.WALL_LAMP.get(), state,
                    Component.translatable(key("wall_lamp", lampNames[i]))));
        }

        // One stack per enum constant in declaration order; the laundry loop below works the same
        // way.
        for (DekoProps.SofaColor color : DekoProps.SofaColor.values()) {
            out.accept(stack(DekoBlocks.BARRICADE_SOFA.get(),
                    BlockItemStateProperties.EMPTY.with(DekoProps.SOFA_COLOR, color),
                    Component.translatable(key("barricade_sofa", color.getSerializedName()))));
        }
        for (DekoProps.Laundry laundry : DekoProps.Laundry.values()) {
            out.accept(stack(DekoBlocks.CLOTHESLINE.get(),
                    BlockItemStateProperties.EMPTY.with(DekoProps.LAUNDRY, laundry),
                    Component.translatable(key("clothesline", laundry.getSerializedName()))));
        }
    }
}
