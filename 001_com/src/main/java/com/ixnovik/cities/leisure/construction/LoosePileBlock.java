/*
 * Models a layered pile whose state holds a material and a layer count. Every shape query indexes
 * the shared SHAPES table with the layer count, except collision, which uses one layer less.
 * Stacking takes two steps. First, canBeReplaced decides whether a held pile item may reuse the
 * pile's cell. Then getStateForPlacement reads the existing pile and adds one layer to it, keeping
 * its material.
 */
package com.ixnovik.cities.leisure.construction;

import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.SrvPort;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A pile of loose material (sand, gravel, ...) that stacks up to eight
 * layers, each 2 px high. Placing the same item of the same material onto a
 * pile adds a layer.
 */
public class LoosePileBlock extends Block {

    public static final MapCodec<LoosePileBlock> CODEC = simpleCodec(LoosePileBlock::new);

    /** Full-width columns indexed by layer count, 2 px per layer. */
    private static final VoxelShape[] SHAPES = SrvPort.boxes(8, layers ->
            SrvPort.column(16, 0, 2 * layers));

    public LoosePileBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(ConstructionProperties.MATERIAL, ConstructionProperties.PileMaterial.SAND)
                .setValue(ConstructionProperties.LAYERS, 1));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ConstructionProperties.MATERIAL, ConstructionProperties.LAYERS);
    }

    private static int layers(BlockState state) {
        return state.getValue(ConstructionProperties.LAYERS);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                                  CollisionContext context) {
        // The layer count is the index itself, so 3 layers select a 6 px tall outline.
        return SHAPES[layers(state)];
    }

    /**
     * With 3 layers, collision uses SHAPES[2], which is 4 px, so entities sink 2 px into the pile.
     * A single layer gets index 0, whose column is 0 px tall.
     */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos,
                                           CollisionContext context) {
        // Collision sits one layer below the visible surface
        return SHAPES[layers(state) - 1];
    }

    @Override
    protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos pos) {
        // Support, visual and occlusion shapes all use the full layer height, not the lowered
        // collision height.
        return SHAPES[layers(state)];
    }

    @Override
    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos,
                                        CollisionContext context) {
        return SHAPES[layers(state)];
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return SHAPES[layers(state)];
    }

    @Override
    protected boolean useShapeForLightOcclusion(BlockState state) {
        // Light blocking follows the layer-high occlusion shape instead of a full cube.
        return true;
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // Only land pathing counts, and only piles of at most 4 layers (8 px) are walkable; a
        // 5-layer pile returns false.
        return type == PathComputationType.LAND && layers(state) < 5;
    }

    @Override
    protected SoundType getSoundType(BlockState state) {
        // Sand and gravel have their own sounds, and every other material falls back to stone.
        return switch (state.getValue(ConstructionProperties.MATERIAL)) {
            case SAND -> SoundType.SAND;
            case GRAVEL -> SoundType.GRAVEL;
            default -> SoundType.STONE;
        };
    }

    private static ConstructionProperties.PileMaterial material(ItemStack stack) {
        // Reads the material from the stack's BLOCK_STATE component. A missing component or a
        // missing MATERIAL entry gives SAND, the same as the default state.
        BlockItemStateProperties props = stack.get(DataComponents.BLOCK_STATE);
        ConstructionProperties.PileMaterial kind = props == null
                ? null : props.get(ConstructionProperties.MATERIAL);
        return kind == null ? ConstructionProperties.PileMaterial.SAND : kind;
    }

    @Override
    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        // A full pile with its own item fails both checks. With 8 layers the first branch is
        // skipped, and layers == 1 is false, so the pile is not replaced.
        int layers = layers(state);
        ItemStack stack = context.getItemInHand();
        // Stacking needs the pile's own item, fewer than 8 layers and a matching material; a
        // gravel item held against a sand pile fails here.
        if (stack.is(asItem()) && layers < 8 && material(stack)
                == state.getValue(ConstructionProperties.MATERIAL)) {
            // When the placement targets the pile that was clicked, only a click on its top face
            // stacks. A placement reaching the pile from a neighbouring block's face is always
            // allowed.
            return !context.replacingClickedOnBlock()
                    || context.getClickedFace() == Direction.UP;
        }
        // A single layer can be replaced by any other item.
        return layers == 1 && !stack.is(asItem());
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Reads the block already in the target cell. When canBeReplaced admitted a pile item,
        // this is the pile being stacked.
        BlockState existing = context.getLevel().getBlockState(context.getClickedPos());
        if (existing.is(this)) {
            // Adds one layer and keeps the existing material. Math.min caps the count, so 7
            // becomes 8 and nothing goes beyond 8.
            return existing.setValue(ConstructionProperties.LAYERS,
                    Math.min(8, layers(existing) + 1));
        }
        // Any other cell starts a new one-layer SAND pile from the default state.
        return defaultBlockState();
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Piles need no supporting block below.
        return true;
    }
}
