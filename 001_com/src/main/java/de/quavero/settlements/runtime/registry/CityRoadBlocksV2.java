/*
 * Registers road, sidewalk and road-marking blocks in the shared RuntimeBlocks block register, and
 * a block item for each one under the same name. Each block is built by one of five helpers. Full
 * blocks, slabs and stairs use the common stone surface properties. Damage blocks add a custom
 * VoxelShape and a derived blast resistance, and markings are thin overlays with no collision. All
 * registration runs in static field initializers, so declaration order matters: blocks come before
 * their items, and each stairs base comes before its stairs.
 */
package de.quavero.settlements.runtime.registry;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;

public final class CityRoadBlocksV2 {
    /**
     * A 3-pixel floor with four full-height walls: north and south walls 3 pixels deep, a west
     * wall 3 wide and an east wall 4 wide. This leaves an open pit above y 3 spanning x 3–12 and z
     * 3–13, so entities can drop into the hole instead of standing on a flat top.
     */
    private static final VoxelShape POTHOLE_SHAPE = Shapes.or(
            Block.box(0.0D, 0.0D, 0.0D, 16.0D, 3.0D, 16.0D),
            Block.box(0.0D, 3.0D, 0.0D, 16.0D, 16.0D, 3.0D),
            Block.box(0.0D, 3.0D, 13.0D, 16.0D, 16.0D, 16.0D),
            Block.box(0.0D, 3.0D, 3.0D, 3.0D, 16.0D, 13.0D),
            Block.box(12.0D, 3.0D, 3.0D, 16.0D, 16.0D, 13.0D));

    /**
     * A full-height block along the north 7 pixels and the west 9 pixels. The south-east corner (x
     * 9–16, z 7–16) is cut down to a 3-pixel floor, with one 4×7×4 fragment left standing at x
     * 9–13, z 7–11.
     */
    private static final VoxelShape BROKEN_SIDEWALK_SHAPE = Shapes.or(
            Block.box(0.0D, 0.0D, 0.0D, 16.0D, 16.0D, 7.0D),
            Block.box(0.0D, 0.0D, 7.0D, 9.0D, 16.0D, 16.0D),
            Block.box(9.0D, 0.0D, 7.0D, 16.0D, 3.0D, 16.0D),
            Block.box(9.0D, 0.0D, 7.0D, 13.0D, 7.0D, 11.0D));

    /**
     * 0.04 of a 16-pixel block high, just enough for a visible outline while staying nearly flush
     * with the surface below.
     */
    private static final VoxelShape MARKING_SHAPE = Block.box(0.0D, 0.0D, 0.0D, 16.0D, 0.04D, 16.0D);

    /**
     * The arguments after the name are hardness then blast resistance. Cracked and damaged
     * variants use slightly lower hardness than their intact counterparts.
     */
    public static final DeferredBlock<Block> CITY_ASPHALT_V2 = fullBlock("city_asphalt_v2", MapColor.COLOR_BLACK, 2.0F, 6.0F);
    public static final DeferredBlock<SlabBlock> CITY_ASPHALT_SLAB_V2 = slab("city_asphalt_slab_v2", MapColor.COLOR_BLACK, 2.0F, 6.0F);
    public static final DeferredBlock<StairBlock> CITY_ASPHALT_STAIRS_V2 = stairs("city_asphalt_stairs_v2", CITY_ASPHALT_V2, MapColor.COLOR_BLACK, 2.0F, 6.0F);
    public static final DeferredBlock<Block> CITY_ASPHALT_CRACKED_V2 = fullBlock("city_asphalt_cracked_v2", MapColor.COLOR_BLACK, 1.9F, 5.5F);
    public static final DeferredBlock<Block> CITY_ASPHALT_PATCH_V2 = fullBlock("city_asphalt_patch_v2", MapColor.COLOR_BLACK, 2.0F, 6.0F);
    public static final DeferredBlock<StaticDecorBlock> CITY_ASPHALT_POTHOLE_V2 = damage("city_asphalt_pothole_v2", MapColor.COLOR_BLACK, 1.8F, POTHOLE_SHAPE);

    public static final DeferredBlock<Block> CITY_SIDEWALK_V2 = fullBlock("city_sidewalk_v2", MapColor.STONE, 1.8F, 5.0F);
    public static final DeferredBlock<SlabBlock> CITY_SIDEWALK_SLAB_V2 = slab("city_sidewalk_slab_v2", MapColor.STONE, 1.8F, 5.0F);
    public static final DeferredBlock<StairBlock> CITY_SIDEWALK_STAIRS_V2 = stairs("city_sidewalk_stairs_v2", CITY_SIDEWALK_V2, MapColor.STONE, 1.8F, 5.0F);
    public static final DeferredBlock<Block> CITY_SIDEWALK_CRACKED_V2 = fullBlock("city_sidewalk_cracked_v2", MapColor.STONE, 1.7F, 4.8F);
    public static final DeferredBlock<StaticDecorBlock> CITY_SIDEWALK_BROKEN_V2 = damage("city_sidewalk_broken_v2", MapColor.STONE, 1.6F, BROKEN_SIDEWALK_SHAPE);

    public static final DeferredBlock<StaticDecorBlock> CITY_MARKING_FADED_WHITE_V2 = marking("city_marking_faded_white_v2", MapColor.SNOW);
    public static final DeferredBlock<StaticDecorBlock> CITY_MARKING_FADED_YELLOW_V2 = marking("city_marking_faded_yellow_v2", MapColor.COLOR_YELLOW);

    /**
     * Each item reuses its block's registry name. Every block field must be declared above the
     * item that refers to it, or the item would receive a null holder during static
     * initialization.
     */
    public static final DeferredItem<BlockItem> CITY_ASPHALT_V2_ITEM = RuntimeBlocks.ITEMS.registerSimpleBlockItem("city_asphalt_v2", CITY_ASPHALT_V2);
    public static final DeferredItem<BlockItem> CITY_ASPHALT_SLAB_V2_ITEM = RuntimeBlocks.ITEMS.registerSimpleBlockItem("city_asphalt_slab_v2", CITY_ASPHALT_SLAB_V2);
    public static final DeferredItem<BlockItem> CITY_ASPHALT_STAIRS_V2_ITEM = RuntimeBlocks.ITEMS.registerSimpleBlockItem("city_asphalt_stairs_v2", CITY_ASPHALT_STAIRS_V2);
    public static final DeferredItem<BlockItem> CITY_ASPHALT_CRACKED_V2_ITEM = RuntimeBlocks.ITEMS.registerSimpleBlockItem("city_asphalt_cracked_v2", CITY_ASPHALT_CRACKED_V2);
    public static final DeferredItem<BlockItem> CITY_ASPHALT_PATCH_V2_ITEM = RuntimeBlocks.ITEMS.registerSimpleBlockItem("city_asphalt_patch_v2", CITY_ASPHALT_PATCH_V2);
    public static final DeferredItem<BlockItem> CITY_ASPHALT_POTHOLE_V2_ITEM = RuntimeBlocks.ITEMS.registerSimpleBlockItem("city_asphalt_pothole_v2", CITY_ASPHALT_POTHOLE_V2);
    public static final DeferredItem<BlockItem> CITY_SIDEWALK_V2_ITEM = RuntimeBlocks.ITEMS.registerSimpleBlockItem("city_sidewalk_v2", CITY_SIDEWALK_V2);
    public static final DeferredItem<BlockItem> CITY_SIDEWALK_SLAB_V2_ITEM = RuntimeBlocks.ITEMS.registerSimpleBlockItem("city_sidewalk_slab_v2", CITY_SIDEWALK_SLAB_V2);
    public static final DeferredItem<BlockItem> CITY_SIDEWALK_STAIRS_V2_ITEM = RuntimeBlocks.ITEMS.registerSimpleBlockItem("city_sidewalk_stairs_v2", CITY_SIDEWALK_STAIRS_V2);
    public static final DeferredItem<BlockItem> CITY_SIDEWALK_CRACKED_V2_ITEM = RuntimeBlocks.ITEMS.registerSimpleBlockItem("city_sidewalk_cracked_v2", CITY_SIDEWALK_CRACKED_V2);
    public static final DeferredItem<BlockItem> CITY_SIDEWALK_BROKEN_V2_ITEM = RuntimeBlocks.ITEMS.registerSimpleBlockItem("city_sidewalk_broken_v2", CITY_SIDEWALK_BROKEN_V2);
    public static final DeferredItem<BlockItem> CITY_MARKING_FADED_WHITE_V2_ITEM = RuntimeBlocks.ITEMS.registerSimpleBlockItem("city_marking_faded_white_v2", CITY_MARKING_FADED_WHITE_V2);
    public static final DeferredItem<BlockItem> CITY_MARKING_FADED_YELLOW_V2_ITEM = RuntimeBlocks.ITEMS.registerSimpleBlockItem("city_marking_faded_yellow_v2", CITY_MARKING_FADED_YELLOW_V2);

    private CityRoadBlocksV2() {
    }

    /**
     * Left empty on purpose: calling it forces class initialization, and that runs every static
     * registration above. It must therefore run before the deferred registers fire their
     * registration events.
     */
    public static void bootstrap() {
    }

    private static DeferredBlock<Block> fullBlock(String name, MapColor color, float hardness, float resistance) {
        return RuntimeBlocks.BLOCKS.registerBlock(name, Block::new,
                surfaceProperties(color, hardness, resistance));
    }

    private static DeferredBlock<SlabBlock> slab(String name, MapColor color, float hardness, float resistance) {
        return RuntimeBlocks.BLOCKS.registerBlock(name, SlabBlock::new,
                surfaceProperties(color, hardness, resistance));
    }

    private static DeferredBlock<StairBlock> stairs(String name, DeferredBlock<? extends Block> base,
            MapColor color, float hardness, float resistance) {
        // The factory calls base.get() when the block is constructed, so the base block's entry
        // must already exist in the same register by then. The anonymous subclass adds no
        // behaviour.
        return RuntimeBlocks.BLOCKS.registerBlock(name, properties -> new StairBlock(base.get().defaultBlockState(), properties) {
        }, surfaceProperties(color, hardness, resistance));
    }

    /**
     * Resistance is derived as max(4.0, hardness × 2.5). For the pothole, 1.8 gives 4.5. For the
     * broken sidewalk, 1.6 gives 4.0, which the floor of 4.0 keeps. noOcclusion stops the hollow
     * shape from culling the faces of neighbouring blocks.
     */
    private static DeferredBlock<StaticDecorBlock> damage(String name, MapColor color, float hardness, VoxelShape shape) {
        return RuntimeBlocks.BLOCKS.registerBlock(name,
                properties -> new StaticDecorBlock(properties, shape, true),
                surfaceProperties(color, hardness, Math.max(4.0F, hardness * 2.5F)).noOcclusion());
    }

    private static DeferredBlock<StaticDecorBlock> marking(String name, MapColor color) {
        // Markings break almost instantly (0.15 hardness), are destroyed when a piston pushes
        // them, and have no collision box, so entities walk through the overlay onto the block
        // beneath.
        return RuntimeBlocks.BLOCKS.registerBlock(name,
                properties -> new StaticDecorBlock(properties, MARKING_SHAPE, false),
                BlockBehaviour.Properties.of()
                        .mapColor(color)
                        .sound(SoundType.STONE)
                        .strength(0.15F, 1.0F)
                        .pushReaction(PushReaction.DESTROY)
                        .noCollission()
                        .noOcclusion());
    }

    private static BlockBehaviour.Properties surfaceProperties(MapColor color, float hardness, float resistance) {
        // Common base for full blocks, slabs, stairs and damage blocks. PushReaction.NORMAL lets
        // pistons move them like ordinary stone.
        return BlockBehaviour.Properties.of()
                .mapColor(color)
                .sound(SoundType.STONE)
                .strength(hardness, resistance)
                .pushReaction(PushReaction.NORMAL);
    }
}
