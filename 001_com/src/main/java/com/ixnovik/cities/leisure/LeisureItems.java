/*
 * Creates one block item for each block in LeisureBlocks.ALL and ConstructionBlocks.ALL, and two
 * creative tabs that list them. The static blocks run in source order, so both item lists are
 * filled before the tab fields are initialized. The tab lambdas read the lists and the block
 * handles only when the game builds or shows a tab. register attaches the item register and then
 * the tab register to the mod event bus.
 */
package com.ixnovik.cities.leisure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class LeisureItems {

    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("b7_cities");
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "b7_cities");

    /**
     * Same order as LeisureBlocks.ALL, which sets the order of the leisure tab.
     */
    private static final List<DeferredItem<BlockItem>> BLOCK_ITEMS = new ArrayList<>();
    static {
        // registerSimpleBlockItem names each item after its block's registry id.
        LeisureBlocks.ALL.forEach(b -> BLOCK_ITEMS.add(ITEMS.registerSimpleBlockItem(b)));
    }

    private static final List<DeferredItem<BlockItem>> CONSTRUCTION_ITEMS = new ArrayList<>();
    static {
        ConstructionBlocks.ALL.forEach(b -> CONSTRUCTION_ITEMS.add(ITEMS.registerSimpleBlockItem(b)));
    }

    /**
     * The icon supplier calls SWING_SEAT.get() only when the tab is drawn, after registration has
     * completed.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB =
            TABS.register("leisure", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.b7_cities.leisure"))
                    .icon(() -> new ItemStack(LeisureBlocks.SWING_SEAT.get()))
                    .displayItems((params, out) -> BLOCK_ITEMS.forEach(i -> out.accept(i.get())))
                    .build());

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> CONSTRUCTION_TAB =
            TABS.register("construction", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.b7_cities.construction"))
                    .icon(() -> new ItemStack(ConstructionBlocks.CONSTRUCTION_FENCE.get()))
                    .displayItems((params, out) -> CONSTRUCTION_ITEMS.forEach(i -> {
                        // Each construction item is written first, then
                        // ConstructionBlocks.variants adds its variants to the same output, so
                        // they appear directly after it in the tab.
                        out.accept(i.get());
                        ConstructionBlocks.variants(i.get(), out);
                    }))
                    .build());

    private LeisureItems() {
    }

    /**
     * Items and tabs use separate registers, so both must be attached for the tabs to show
     * anything.
     */
    static void register(IEventBus bus) {
        ITEMS.register(bus);
        TABS.register(bus);
    }
}
