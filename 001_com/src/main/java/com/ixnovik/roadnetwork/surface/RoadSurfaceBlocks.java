/*
 * Declares eight road-surface blocks in the b7_roads namespace, five full blocks and three slabs,
 * plus one block item per block under the same path, and a lookup of their full string ids. Static
 * initialization fills two deferred registers in field order, so BLOCKS and ITEMS must be declared
 * before the fields that register into them. Nothing reaches the game until register(bus) is
 * called, and the items refer to the block holders, so both registers are attached there.
 */
package com.ixnovik.roadnetwork.surface;

import java.util.Set;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the generated road-surface blocks, their slabs and block items.
 *
 * <p>All of them share one physical profile (hardness 1.8, blast resistance 6,
 * needs the correct tool to drop, STONE sound type) so roads have consistent feel
 * regardless of the visible texture. Registration only — no gameplay involvement.
 */
public final class RoadSurfaceBlocks {
    /**
     * Full ids have the form namespace:path, and each path matches the name passed to a register
     * call below, so isSurfaceBlockId and the registry agree. Renaming only one side would break
     * that match.
     */
    public static final String NAMESPACE = "b7_roads";
    public static final String ASPHALT_ID = NAMESPACE + ":asphalt";
    public static final String ASPHALT_MARKING_ID = NAMESPACE + ":asphalt_marking";
    public static final String SIDEWALK_ID = NAMESPACE + ":sidewalk";
    public static final String SIDEWALK_CRACKED_ID = NAMESPACE + ":sidewalk_cracked";
    public static final String SIDEWALK_BROKEN_ID = NAMESPACE + ":sidewalk_broken";
    public static final String ASPHALT_SLAB_ID = NAMESPACE + ":asphalt_slab";
    public static final String ASPHALT_MARKING_SLAB_ID = NAMESPACE + ":asphalt_marking_slab";
    public static final String SIDEWALK_SLAB_ID = NAMESPACE + ":sidewalk_slab";

    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(NAMESPACE);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(NAMESPACE);

    public static final DeferredBlock<Block> ASPHALT =
            BLOCKS.registerSimpleBlock("asphalt", asphalt());
    /**
     * Starts from a fresh asphalt() profile and then replaces its gray map color with WOOL. The
     * later mapColor call wins, and because asphalt() builds new properties on each call, the
     * plain asphalt block keeps its gray.
     */
    public static final DeferredBlock<Block> ASPHALT_MARKING =
            BLOCKS.registerSimpleBlock("asphalt_marking", asphalt().mapColor(MapColor.WOOL));
    public static final DeferredBlock<Block> SIDEWALK =
            BLOCKS.registerSimpleBlock("sidewalk", sidewalk());
    public static final DeferredBlock<Block> SIDEWALK_CRACKED =
            BLOCKS.registerSimpleBlock("sidewalk_cracked", sidewalk());
    public static final DeferredBlock<Block> SIDEWALK_BROKEN =
            BLOCKS.registerSimpleBlock("sidewalk_broken", sidewalk());

    /**
     * Half-height counterparts of the asphalt, marking and sidewalk surfaces, same
     * physical profile.
     */
    public static final DeferredBlock<SlabBlock> ASPHALT_SLAB =
            BLOCKS.registerBlock("asphalt_slab", SlabBlock::new, asphalt());
    public static final DeferredBlock<SlabBlock> ASPHALT_MARKING_SLAB =
            BLOCKS.registerBlock("asphalt_marking_slab", SlabBlock::new,
                    asphalt().mapColor(MapColor.WOOL));
    public static final DeferredBlock<SlabBlock> SIDEWALK_SLAB =
            BLOCKS.registerBlock("sidewalk_slab", SlabBlock::new, sidewalk());

    /**
     * Each item reuses its block's path, so the item id equals the block id.
     */
    public static final DeferredItem<BlockItem> ASPHALT_ITEM =
            ITEMS.registerSimpleBlockItem("asphalt", ASPHALT);
    public static final DeferredItem<BlockItem> ASPHALT_MARKING_ITEM =
            ITEMS.registerSimpleBlockItem("asphalt_marking", ASPHALT_MARKING);
    public static final DeferredItem<BlockItem> SIDEWALK_ITEM =
            ITEMS.registerSimpleBlockItem("sidewalk", SIDEWALK);
    public static final DeferredItem<BlockItem> SIDEWALK_CRACKED_ITEM =
            ITEMS.registerSimpleBlockItem("sidewalk_cracked", SIDEWALK_CRACKED);
    public static final DeferredItem<BlockItem> SIDEWALK_BROKEN_ITEM =
            ITEMS.registerSimpleBlockItem("sidewalk_broken", SIDEWALK_BROKEN);
    public static final DeferredItem<BlockItem> ASPHALT_SLAB_ITEM =
            ITEMS.registerSimpleBlockItem("asphalt_slab", ASPHALT_SLAB);
    public static final DeferredItem<BlockItem> ASPHALT_MARKING_SLAB_ITEM =
            ITEMS.registerSimpleBlockItem("asphalt_marking_slab", ASPHALT_MARKING_SLAB);
    public static final DeferredItem<BlockItem> SIDEWALK_SLAB_ITEM =
            ITEMS.registerSimpleBlockItem("sidewalk_slab", SIDEWALK_SLAB);

    /**
     * Holds only the eight block ids as full namespace:path strings. Set.of throws on duplicate
     * entries, so a repeated constant would fail class initialization.
     */
    private static final Set<String> SURFACE_IDS = Set.of(
            ASPHALT_ID,
            ASPHALT_MARKING_ID,
            SIDEWALK_ID,
            SIDEWALK_CRACKED_ID,
            SIDEWALK_BROKEN_ID,
            ASPHALT_SLAB_ID,
            ASPHALT_MARKING_SLAB_ID,
            SIDEWALK_SLAB_ID);

    private RoadSurfaceBlocks() {}

    /**
     * Matching is exact and case-sensitive. For example, b7_roads:asphalt is accepted, while
     * asphalt without the namespace returns false. A null id returns false instead of throwing.
     */
    public static boolean isSurfaceBlockId(String id) {
        return id != null && SURFACE_IDS.contains(id);
    }

    /**
     * Builds a new properties object on each call, so a caller may change it, as the marking
     * variants do, without affecting other blocks.
     */
    private static BlockBehaviour.Properties asphalt() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_GRAY)
                .requiresCorrectToolForDrops()
                .strength(1.8F, 6.0F)
                .sound(SoundType.STONE);
    }

    /**
     * Differs from asphalt() only in its light gray map color.
     */
    private static BlockBehaviour.Properties sidewalk() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_LIGHT_GRAY)
                .requiresCorrectToolForDrops()
                .strength(1.8F, 6.0F)
                .sound(SoundType.STONE);
    }

    /** Attaches the block and item registers to the event bus. */
    public static void register(IEventBus bus) {
        // Both registers are attached here; skipping either would leave its blocks or items
        // unregistered and their holders unbound.
        BLOCKS.register(bus);
        ITEMS.register(bus);
    }
}
