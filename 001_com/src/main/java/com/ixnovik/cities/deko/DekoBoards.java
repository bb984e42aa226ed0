/*
 * Registers the window-boards block and its plain block item on their own block and item registers
 * in the same namespace, and fills the deco creative tab with one stack per wood type and bloody
 * flag. register attaches both registers and the tab listener to the mod event bus. The listener
 * matches on DekoItems.TAB, so that tab is defined in DekoItems and only filled here. stateId
 * builds the text form of a window-boards block state for callers that need it as a string.
 */
package com.ixnovik.cities.deko;

import com.ixnovik.cities.deko.block.WindowBoardsBlock;

import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registration of the window-boards block and its block item, with their own registers, and its
 * stacks in the deco creative tab.
 */
public final class DekoBoards {

    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("b7_cities");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("b7_cities");

    /**
     * mapColor takes a per-state function here, so the map colour follows the block state.
     * Hardness is 1.5 and blast resistance 3.0.
     */
    public static final DeferredBlock<WindowBoardsBlock> WINDOW_BOARDS = BLOCKS.registerBlock(
            "window_boards",
            WindowBoardsBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(WindowBoardsBlock::mapColor)
                    .instrument(NoteBlockInstrument.BASS)
                    .strength(1.5F, 3.0F)
                    .sound(SoundType.WOOD)
                    .noOcclusion()
                    .ignitedByLava());

    /**
     * Registered under the same id as the block. Its stacks get a state and a name only in
     * tabContents.
     */
    public static final DeferredItem<BlockItem> WINDOW_BOARDS_ITEM =
            ITEMS.registerSimpleBlockItem(WINDOW_BOARDS);

    private DekoBoards() {
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        // Without this listener the window boards appear in no creative tab, since
        // DekoItems.addVariants does not list them.
        modBus.addListener(DekoBoards::tabContents);
    }

    /**
     * One stack per wood type per bloody state, with the wood and bloody properties baked into
     * the BLOCK_STATE component and a translated name.
     */
    private static void tabContents(BuildCreativeModeTabContentsEvent event) {
        // The event fires for each tab, and every tab except the deco tab returns here untouched.
        if (!event.getTabKey().equals(DekoItems.TAB.getKey())) {
            return;
        }
        for (WindowBoardsBlock.Wood wood : WindowBoardsBlock.Wood.values()) {
            // Plain boards come first, so each wood's two stacks sit side by side; the total is
            // Wood.values().length times two.
            for (boolean bloody : new boolean[] {false, true}) {
                ItemStack stack = new ItemStack(WINDOW_BOARDS.get());
                stack.set(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY
                        .with(WindowBoardsBlock.WOOD, wood)
                        .with(WindowBoardsBlock.BLOODY, bloody));
                // Key example: bloody boards of wood w read item.b7_cities.window_boards.w.bloody,
                // and plain ones drop the suffix.
                stack.set(DataComponents.ITEM_NAME, Component.translatable("item.b7_cities.window_boards."
                        + wood.getSerializedName() + (bloody ? ".bloody" : "")));
                event.accept(stack);
            }
        }
    }

    /**
     * The blockstate id for a given combination, written out by hand. Only horizontal facings are
     * accepted.
     */
    public static String stateId(Direction facing, WindowBoardsBlock.Part part,
            WindowBoardsBlock.Course level, WindowBoardsBlock.Wood wood, boolean bloody) {
        // UP and DOWN are rejected here; part, level, wood and bloody are not checked.
        if (!facing.getAxis().isHorizontal()) {
            throw new IllegalArgumentException("facing must be horizontal: " + facing);
        }
        // Example: NORTH gives a string starting b7_cities:window_boards[facing=north,part= and
        // ending ,bloody=false]. The Course argument is written under the key level.
        return "b7_cities:window_boards[facing=" + facing.getName()
                + ",part=" + part.getSerializedName()
                + ",level=" + level.getSerializedName()
                + ",wood=" + wood.getSerializedName()
                + ",bloody=" + bloody + "]";
    }
}
