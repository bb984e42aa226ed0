/*
 * Registers the old wardrobe block, its item and its block entity type. It adds one wardrobe stack
 * to the deko tab when that tab is built, and hooks client setup only on a client distribution.
 * The block entity type reads OLD_WARDROBE inside its supplier, so the block must be registered
 * first.
 */
package com.ixnovik.cities.deko;

import com.ixnovik.cities.deko.block.OldWardrobeBlock;
import com.ixnovik.cities.deko.block.OldWardrobeBlockEntity;
import com.ixnovik.cities.deko.client.WardrobeClient;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The old wooden wardrobe: block, block entity and item, listed in the deko
 * tab.
 */
public final class DekoWardrobe {

    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(DtcDeko.MOD_ID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(DtcDeko.MOD_ID);
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, DtcDeko.MOD_ID);

    /**
     * The suffocation and view-blocking checks both return false, so the block does not suffocate
     * entities or block view. Pistons cannot move it because of PushReaction.BLOCK.
     */
    public static final DeferredBlock<OldWardrobeBlock> OLD_WARDROBE = BLOCKS.registerBlock(
            "old_wardrobe", OldWardrobeBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BROWN)
                    .strength(2.0F, 3.0F)
                    .sound(SoundType.WOOD).ignitedByLava()
                    .noOcclusion()
                    .isSuffocating((state, level, pos) -> false)
                    .isViewBlocking((state, level, pos) -> false)
                    .pushReaction(PushReaction.BLOCK));

    /**
     * The type is valid only for OLD_WARDROBE. OLD_WARDROBE.get() runs inside the supplier, at
     * registration time, after the block exists.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<OldWardrobeBlockEntity>> BLOCK_ENTITY =
            BLOCK_ENTITIES.register("old_wardrobe", () -> new BlockEntityType<>(
                    OldWardrobeBlockEntity::new, Set.<Block>of(OLD_WARDROBE.get()), null));

    static {
        ITEMS.registerSimpleBlockItem(OLD_WARDROBE);
    }

    private DekoWardrobe() {
    }

    /**
     * Client setup runs only when the distribution is a client, so dedicated servers never call
     * WardrobeClient.init.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        bus.addListener(DekoWardrobe::creativeTab);
        if (FMLEnvironment.dist.isClient())
            WardrobeClient.init(bus);
    }

    /**
     * Runs for every tab but adds the wardrobe only when the deko tab is being built.
     */
    private static void creativeTab(BuildCreativeModeTabContentsEvent event) {
        if (!event.getTabKey().equals(DekoItems.TAB.getKey())) return;

        event.accept(new ItemStack(OLD_WARDROBE.get()),
                CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
    }
}
