/*
 * Registers every sign block, a plain block item for each, and one creative tab, all under the
 * b7_cities namespace. A static initializer walks SignCatalog for shop, nose and neon signs, and
 * adds the single billboard, wall billboard, fuel price and bus panel blocks. Each one goes
 * through add, which records it in ALL and queues its item. The deferred registers take effect
 * only once register attaches them to a bus. The tab reads ALL when it builds its contents,
 * listing each sign plus state variants carried as BLOCK_STATE item components.
 */
package com.ixnovik.cities.signs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Sign registry: blocks, their block items and the creative tab. Signs are
 * reachable through the static tables below, e.g.
 * {@code SHOP_SIGNS.get("baeckerei").get()}.
 */
public final class SignBlocks {
    /**
     * The namespace for all three deferred registers, and so for every registry id made here, such
     * as b7_cities:billboard.
     */
    public static final String NS = "b7_cities";

    static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(NS);
    static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(NS);
    static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, NS);

    /** Every sign by registry path, in registration order. */
    public static final Map<String, DeferredBlock<? extends SignBlock>> ALL = new LinkedHashMap<>();
    /**
     * add fills this in step with ALL, so items come in the same order as their blocks.
     */
    private static final List<DeferredItem<BlockItem>> ITEM_LIST = new ArrayList<>();

    /**
     * Keyed by catalog id without a prefix, while ALL is keyed by the full registry path, such as
     * shop_sign_ followed by the id.
     */
    public static final Map<String, DeferredBlock<ShopSignBlock>> SHOP_SIGNS = new LinkedHashMap<>();
    public static final Map<String, DeferredBlock<NoseSignBlock>> NOSE_SIGNS = new LinkedHashMap<>();
    public static final Map<String, DeferredBlock<NeonSignBlock>> NEON_SIGNS = new LinkedHashMap<>();

    public static final DeferredBlock<BillboardBlock> BILLBOARD;
    public static final DeferredBlock<BillboardWallBlock> BILLBOARD_WALL;
    public static final DeferredBlock<FuelPriceSignBlock> FUEL_PRICE_SIGN;
    public static final DeferredBlock<BusAdPanelBlock> BUS_AD_PANEL;

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB;

    static {
        for (SignCatalog.Shop s : SignCatalog.SHOPS) {
            // Only FASCIA_BOARD shops get wood colour and sound; every other fascia kind uses
            // metal.
            boolean wood = s.kind() == SignKind.FASCIA_BOARD;
            SHOP_SIGNS.put(s.id(), add("shop_sign_" + s.id(),
                    BLOCKS.registerBlock("shop_sign_" + s.id(),
                            p -> ShopSignBlock.create(s.width(), s.kind(), p),
                            props(wood, 1.2f))));
        }
        for (String zone : SignCatalog.NOSE) {
            NOSE_SIGNS.put(zone, add("nose_sign_" + zone,
                    BLOCKS.registerBlock("nose_sign_" + zone, NoseSignBlock::new, props(false, 1.5f))));
        }
        BILLBOARD = add("billboard",
                BLOCKS.registerBlock("billboard", BillboardBlock::new, props(false, 3.0f)));
        BILLBOARD_WALL = add("billboard_wall",
                BLOCKS.registerBlock("billboard_wall", BillboardWallBlock::new, props(false, 2.0f)));
        for (SignCatalog.Neon n : SignCatalog.NEON) {
            // The light level is computed per state: LIGHT_WHEN_LIT (6) when LIT is true,
            // otherwise 0. This works because NeonSignBlock puts LIT in every one of its states.
            NEON_SIGNS.put(n.id(), add("neon_sign_" + n.id(),
                    BLOCKS.registerBlock("neon_sign_" + n.id(), p -> NeonSignBlock.create(n.width(), p),
                            props(false, 1.0f).lightLevel(bs -> bs.getValue(NeonSignBlock.LIT)
                                    ? NeonSignBlock.LIGHT_WHEN_LIT : 0))));
        }
        FUEL_PRICE_SIGN = add("fuel_price_sign",
                BLOCKS.registerBlock("fuel_price_sign", FuelPriceSignBlock::new, props(false, 3.0f)));
        BUS_AD_PANEL = add("bus_ad_panel",
                BLOCKS.registerBlock("bus_ad_panel", BusAdPanelBlock::new, props(false, 2.0f)));

        // The tab lists signs in registration order, because displayItems iterates ALL, which is a
        // LinkedHashMap. The icon is the baeckerei shop sign, fetched when the icon supplier runs.
        TAB = TABS.register("signs", () -> CreativeModeTab.builder()
                .title(Component.translatable("itemGroup.b7_cities.signs"))
                .icon(() -> new ItemStack(SHOP_SIGNS.get("baeckerei").get()))
                .displayItems((params, out) -> {
                    for (DeferredBlock<? extends SignBlock> holder : ALL.values()) {
                        SignBlock sign = holder.get();
                        out.accept(new ItemStack(sign));
                        // Billboards and wall billboards list motif values 1 to 12, which is 12
                        // extra stacks, and both classes use BillboardBlock.MOTIF.
                        if (sign instanceof BillboardBlock || sign instanceof BillboardWallBlock) {
                            for (int motif = 1; motif < 13; motif++) {
                                out.accept(stateStack(sign, BlockItemStateProperties.EMPTY.with(BillboardBlock.MOTIF, motif)));
                            }
                        } else if (sign instanceof BusAdPanelBlock) {
                            for (int motif = 1; motif < 6; motif++) {
                                out.accept(stateStack(sign, BlockItemStateProperties.EMPTY.with(BusAdPanelBlock.MOTIF, motif)));
                            }
                        } else if (sign instanceof NeonSignBlock) {
                            // Neon signs get one extra stack preset to lit.
                            out.accept(stateStack(sign, BlockItemStateProperties.EMPTY.with(NeonSignBlock.LIT, true)));
                        }
                        // Wear stacks 1 and 2 are skipped for neon because its state definition
                        // has no WEAR property. Every other sign gets both, so a billboard yields
                        // 1 + 12 + 2 = 15 stacks.
                        if (!(sign instanceof NeonSignBlock)) {
                            for (int wear = 1; wear <= 2; wear++) {
                                out.accept(stateStack(sign, BlockItemStateProperties.EMPTY.with(SignBlock.WEAR, wear)));
                            }
                        }
                    }
                })
                .build());
    }

    /**
     * Indexes the block in ALL under its path and queues a simple block item for it. A repeated
     * path would replace the earlier ALL entry.
     */
    private static <B extends SignBlock> DeferredBlock<B> add(String path, DeferredBlock<B> block) {
        ALL.put(path, block);
        ITEM_LIST.add(ITEMS.registerSimpleBlockItem(block));
        return block;
    }

    private static ItemStack stateStack(SignBlock sign, BlockItemStateProperties props) {
        ItemStack stack = new ItemStack(sign);
        // The BLOCK_STATE component holds the chosen property values. On placement the block item
        // applies them to the placed state, and setPlacedBy then copies that state to every other
        // cell.
        stack.set(DataComponents.BLOCK_STATE, props);
        return stack;
    }

    /** Shared sign properties; wood or metal colour and sound. */
    static BlockBehaviour.Properties props(boolean wood, float hardness) {
        // Explosion resistance is twice the hardness, so 1.2 gives 2.4. Signs drop nothing when
        // broken, pistons cannot push them, and they neither suffocate entities nor block the
        // view.
        return BlockBehaviour.Properties.of()
                .mapColor(wood ? MapColor.WOOD : MapColor.METAL)
                .strength(hardness, hardness * 2f)
                .sound(wood ? SoundType.WOOD : SoundType.METAL)
                .noOcclusion()
                .noLootTable()
                .pushReaction(PushReaction.BLOCK)
                .isSuffocating((s, l, p) -> false)
                .isViewBlocking((s, l, p) -> false);
    }

    /** Read-only view of all sign block items. */
    public static List<DeferredItem<BlockItem>> items() {
        return Collections.unmodifiableList(ITEM_LIST);
    }

    /** Attaches the block, item and tab registers to the bus. */
    public static void register(IEventBus bus) {
        // Every entry is already queued by the time this runs, because calling the method first
        // loads the class and runs its static initializer.
        BLOCKS.register(bus);
        ITEMS.register(bus);
        TABS.register(bus);
    }

    private SignBlocks() {}
}
