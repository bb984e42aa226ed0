/*
 * Three deferred registers share the mod id: one for blocks, one for items and one for block
 * entity types. Four crane-site blocks are declared with a simple block item each, and one block
 * entity type is bound to the cabin block. register attaches the three registers and a
 * creative-tab listener to the mod bus. The items and the block entity type reach their blocks
 * through deferred holders, so those holders only resolve once block registration has run.
 */
package com.ixnovik.cities.leisure;

import com.ixnovik.cities.leisure.construction.CraneCabinBlock;
import com.ixnovik.cities.leisure.construction.CraneCabinBlockEntity;
import com.ixnovik.cities.leisure.construction.FenceNoticeBlock;
import com.ixnovik.cities.leisure.construction.KranProperties;
import com.ixnovik.cities.leisure.construction.SiteNoticeBlock;
import com.ixnovik.cities.leisure.construction.SiteToolBlock;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Crane-site blocks: the site tool, the site and fence notices, and the crane cabin with its
 * block entity, plus their creative-tab entries.
 */
public final class KranBlocks {

    private static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks(DtcLeisure.MOD_ID);
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems(DtcLeisure.MOD_ID);
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, DtcLeisure.MOD_ID);

    /**
     * No collision and no occlusion, so the tool neither blocks movement nor hides neighbouring
     * faces. The low strength of 0.3 makes it quick to break, and a piston push destroys it rather
     * than moving it.
     */
    public static final DeferredBlock<SiteToolBlock> SITE_TOOL = BLOCKS.registerBlock("site_tool",
            SiteToolBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(0.3F)
                    .sound(SoundType.METAL)
                    .noCollission()
                    .noOcclusion()
                    .pushReaction(PushReaction.DESTROY));

    /**
     * Built like the site tool, with no collision and destruction on a piston push. It differs in
     * its yellow map colour, lantern sound and slightly higher strength.
     */
    public static final DeferredBlock<SiteNoticeBlock> SITE_NOTICE = BLOCKS.registerBlock(
            "site_notice", SiteNoticeBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_YELLOW)
                    .strength(0.5F)
                    .sound(SoundType.LANTERN)
                    .noCollission()
                    .noOcclusion()
                    .pushReaction(PushReaction.DESTROY));

    /**
     * Unlike the site tool and the site notice, this block keeps its collision. It has hardness
     * 2.0 and blast resistance 4.0, and PushReaction.BLOCK stops pistons from moving it at all.
     */
    public static final DeferredBlock<FenceNoticeBlock>
            FENCE_NOTICE = BLOCKS.registerBlock("fence_notice",
            FenceNoticeBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(2.0F, 4.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK));

    /**
     * The cabin is the toughest of the four blocks, with hardness 4.0 and resistance 8.0. Both
     * predicates return false for every state, so the block never counts as suffocating and never
     * blocks the view.
     */
    public static final DeferredBlock<CraneCabinBlock> CRANE_CABIN =
            BLOCKS.registerBlock("crane_cabin",
                    CraneCabinBlock::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_YELLOW)
                            .strength(4.0F, 8.0F)
                            .sound(SoundType.METAL)
                            .noOcclusion()
                            .pushReaction(PushReaction.BLOCK)
                            .isSuffocating((state, getter, pos) -> false)
                            .isViewBlocking((state, getter, pos) -> false));

    /**
     * Each block gets a plain BlockItem under the block's own name.
     */
    public static final DeferredItem<BlockItem> SITE_TOOL_ITEM =
            ITEMS.registerSimpleBlockItem(SITE_TOOL);
    public static final DeferredItem<BlockItem> SITE_NOTICE_ITEM =
            ITEMS.registerSimpleBlockItem(SITE_NOTICE);
    public static final DeferredItem<BlockItem> FENCE_NOTICE_ITEM =
            ITEMS.registerSimpleBlockItem(FENCE_NOTICE);
    public static final DeferredItem<BlockItem> CRANE_CABIN_ITEM =
            ITEMS.registerSimpleBlockItem(CRANE_CABIN);

    /**
     * The supplier runs only when the block entity registry fires, so CRANE_CABIN.get() is read
     * after blocks exist. The type is valid only on the cabin block, and it passes null as the
     * third argument.
     */
    public static final DeferredHolder<BlockEntityType<?>,
            BlockEntityType<CraneCabinBlockEntity>> CRANE_CABIN_BOX =
            BLOCK_ENTITIES.register("crane_cabin", () -> new BlockEntityType<>(
                    CraneCabinBlockEntity::new,
                    Set.of((Block) CRANE_CABIN.get()), null));

    private KranBlocks() {}

    /**
     * Adds the registers in the order blocks, items, then block entities, and adds the tab
     * listener on the same bus.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        bus.addListener(KranBlocks::tabContents);
    }

    private static void tabContents(BuildCreativeModeTabContentsEvent event) {
        // The event fires once per creative tab, so every tab except the construction tab is
        // skipped.
        if (!event.getTabKey().equals(LeisureItems.CONSTRUCTION_TAB.getKey())) {
            return;
        }
        // Adds one tab entry per ToolKind value. Each entry is built by ConstructionBlocks.variant
        // from the item, the block name, KranProperties.TOOL and that value.
        for (KranProperties.ToolKind kind : KranProperties.ToolKind.values()) {
            event.accept(ConstructionBlocks.variant(SITE_TOOL_ITEM.get(), "site_tool",
                    KranProperties.TOOL, kind));
        }
        for (KranProperties.NoticeKind kind : KranProperties.NoticeKind.values()) {
            event.accept(ConstructionBlocks.variant(SITE_NOTICE_ITEM.get(), "site_notice",
                    KranProperties.NOTICE, kind));
        }
        // The fence notice uses the same NoticeKind values and the same NOTICE property as the
        // site notice, so both notice items list the same set of variants.
        for (KranProperties.NoticeKind kind : KranProperties.NoticeKind.values()) {
            event.accept(ConstructionBlocks.variant(FENCE_NOTICE_ITEM.get(), "fence_notice",
                    KranProperties.NOTICE, kind));
        }
        // The cabin has no variant property and appears once as its plain item.
        event.accept(CRANE_CABIN_ITEM.get());
    }
}
