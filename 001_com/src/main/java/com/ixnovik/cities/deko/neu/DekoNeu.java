/*
 * Registers the furniture listed in NeuData.ALL under the b7_cities namespace. For each definition
 * it makes a block and a simple block item. One block entity type is shared by all container-kind
 * blocks, and a creative tab lists the items or their preset variants. All entries are queued in
 * deferred registers by the static block. register then attaches those registers to the mod bus
 * and, on the client only, sets up the client hooks. Definitions and blocks are kept by name in
 * data order, for lookup and for building the tab and the block entity type.
 */
package com.ixnovik.cities.deko.neu;

import com.ixnovik.cities.deko.neu.client.DekoNeuClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registrierung der Neudeko-Moebel: Bloecke, Block-Items, die gemeinsame
 * Container-BlockEntity und der Kreativ-Tab. */
public final class DekoNeu {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("b7_cities");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("b7_cities");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "b7_cities");
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "b7_cities");

    /**
     * LinkedHashMap keeps NeuData order, and containerBlocks and the tab rely on lookups by name
     * here.
     */
    public static final Map<String, DeferredBlock<Block>> BLOCKS_BY_NAME = new LinkedHashMap<>();
    private static final Map<String, NeuDef> DEFS = new LinkedHashMap<>();
    private static final List<DeferredItem<BlockItem>> BLOCK_ITEMS = new ArrayList<>();

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NeuContainerBlockEntity>> CONTAINER;
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB;

    static {
        for (NeuDef def : NeuData.ALL) {
            DEFS.put(def.name, def);
            // Container-kind definitions become NeuContainerBlock and every other kind becomes
            // NeuDecoBlock. Both get properties derived from the same definition.
            DeferredBlock<Block> block = def.kind == NeuDef.Kind.CONTAINER
                    ? BLOCKS.registerBlock(def.name, p -> new NeuContainerBlock(p, def), properties(def))
                    : BLOCKS.registerBlock(def.name, p -> new NeuDecoBlock(p, def), properties(def));
            BLOCKS_BY_NAME.put(def.name, block);
            BLOCK_ITEMS.add(ITEMS.registerSimpleBlockItem(block));
        }

        // The supplier resolves the container blocks when the type is created, so it needs the
        // blocks to be registered already.
        CONTAINER = BLOCK_ENTITIES.register("neudeko_container",
                () -> new BlockEntityType<>(NeuContainerBlockEntity::new, containerBlocks(), null));

        TAB = TABS.register("neudeko", () -> CreativeModeTab.builder()
                .title(Component.translatable("itemGroup.b7_cities.neudeko"))
                .icon(() -> new ItemStack(BLOCKS_BY_NAME.get("military_crate").get()))
                .displayItems((params, output) -> addVariants(output::accept))
                .build());
    }

    private DekoNeu() {}

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        TABS.register(modBus);
        // Client hooks are set up only on the client distribution.
        if (FMLEnvironment.dist.isClient()) DekoNeuClient.init(modBus);
    }

    public static NeuDef def(String name) {
        // Returns null for a name that has no definition.
        return DEFS.get(name);
    }

    /**
     * Calls get() on each deferred block, so this only works after block registration. The set
     * keeps data order.
     */
    private static Set<Block> containerBlocks() {
        Set<Block> blocks = new LinkedHashSet<>();
        for (NeuDef def : NeuData.ALL)
            if (def.kind == NeuDef.Kind.CONTAINER) blocks.add(BLOCKS_BY_NAME.get(def.name).get());
        return blocks;
    }

    private static BlockBehaviour.Properties properties(NeuDef def) {
        // Every furniture block is non-occluding. Material then sets hardness and resistance, and
        // a single strength value sets both.
        BlockBehaviour.Properties props = BlockBehaviour.Properties.of().noOcclusion();
        switch (def.material) {
            case WOOD -> props.mapColor(MapColor.WOOD).strength(2.0f, 3.0f).sound(SoundType.WOOD).ignitedByLava();
            case PLASTIC -> props.mapColor(MapColor.COLOR_BLUE).strength(1.5f, 3.0f).sound(SoundType.STONE);
            case SAND -> props.mapColor(MapColor.SAND).strength(1.5f, 4.0f).sound(SoundType.SAND);
            case CLOTH -> props.mapColor(MapColor.COLOR_GREEN).strength(0.6f).sound(SoundType.WOOL).ignitedByLava();
            case GLASS -> props.mapColor(MapColor.NONE).strength(0.5f).sound(SoundType.GLASS);
            case PAPER -> props.mapColor(MapColor.SNOW).strength(0.3f).sound(SoundType.WOOL);
            case STONE -> props.mapColor(MapColor.STONE).strength(3.0f, 9.0f).sound(SoundType.STONE);
            // Any material not listed here gets metal colour, strength and sound.
            default -> props.mapColor(MapColor.METAL).strength(3.0f, 6.0f).sound(SoundType.METAL);
        }
        // DECAL blocks can be replaced, have no collision, break instantly and are destroyed when
        // pushed. NONE only removes collision.
        if (def.collisionMode == NeuDef.Collision.DECAL)
            props.replaceable().noCollission().instabreak().pushReaction(PushReaction.DESTROY);
        else if (def.collisionMode == NeuDef.Collision.NONE) props.noCollission();
        // The block glows only if its state has LIT and LIT is true. For example, lightLit 12
        // gives 12 when lit and 0 otherwise. A block without LIT never glows.
        if (def.lightLit > 0) {
            int lit = def.lightLit;
            props.lightLevel(state -> state.hasProperty(BlockStateProperties.LIT)
                    && state.getValue(BlockStateProperties.LIT) ? lit : 0);
        }
        if (!def.dropsSelf) props.noLootTable();
        return props;
    }

    private static void addVariants(Consumer<ItemStack> out) {
        for (NeuDef def : NeuData.ALL) {
            Block block = BLOCKS_BY_NAME.get(def.name).get();
            // A definition with no creative variants shows one plain stack.
            if (def.creative.isEmpty()) {
                out.accept(new ItemStack(block));
                continue;
            }
            for (String[] variant : def.creative) {
                ItemStack stack = new ItemStack(block);
                BlockItemStateProperties state = BlockItemStateProperties.EMPTY;
                // variant[0] is the name suffix, followed by property/value pairs
                for (int i = 1; i + 1 < variant.length; i += 2)
                    state = with(state, block.defaultBlockState(), variant[i], variant[i + 1]);
                // The BLOCK_STATE component is set even when no pair applied, in which case it
                // holds EMPTY.
                stack.set(DataComponents.BLOCK_STATE, state);
                // An empty suffix keeps the block's default name. Otherwise the name key is
                // item.b7_cities.<name>.<suffix>.
                if (!variant[0].isEmpty())
                    stack.set(DataComponents.ITEM_NAME, Component.translatable(
                            "item.b7_cities." + def.name + "." + variant[0]));
                out.accept(stack);
            }
        }
    }

    private static BlockItemStateProperties with(BlockItemStateProperties state, BlockState probe, String name,
            String value) {
        // A property name that the block does not have leaves the state unchanged.
        Property<?> property = probe.getBlock().getStateDefinition().getProperty(name);
        return property == null ? state : withTyped(state, property, value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockItemStateProperties withTyped(BlockItemStateProperties state, Property property, String value) {
        // A value that does not parse for the property leaves the state unchanged. Raw types let a
        // wildcard property be paired with its parsed value.
        return (BlockItemStateProperties) property.getValue(value)
                .map(v -> state.with(property, (Comparable) v)).orElse(state);
    }
}
