// Stand-in for Minecraft 1.21.1 (net.minecraft.world.item.CreativeModeTabs): the vanilla creative tabs the pack adds to.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> BUILDING_BLOCKS = ResourceKey.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.withDefaultNamespace("building_blocks"));
    public static final ResourceKey<CreativeModeTab> FUNCTIONAL_BLOCKS = ResourceKey.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.withDefaultNamespace("functional_blocks"));

    static {
        // Both tabs get only a title in this stub, so their icon is empty and they list no items,
        // unlike the vanilla tabs.
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, BUILDING_BLOCKS,
                CreativeModeTab.builder().title(Component.translatable("itemGroup.buildingBlocks")).build());
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, FUNCTIONAL_BLOCKS,
                CreativeModeTab.builder().title(Component.translatable("itemGroup.functional")).build());
    }

    private CreativeModeTabs() {
    }
}
