/*
 * A single-cell net panel that is placed facing the player. Its outline is a thin slab rotated to
 * match its facing. Any living entity in the cell is treated as being on a ladder, whatever the
 * state.
 */
package com.ixnovik.cities.leisure.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A rope net panel of a climbing frame. It has no collision, and entities in it climb it like a
 * ladder.
 */
public class ClimbingNetBlock extends HorizontalDirectionalBlock {
    /**
     * simpleCodec rebuilds the block from its properties alone.
     */
    public static final MapCodec<ClimbingNetBlock> CODEC = simpleCodec(ClimbingNetBlock::new);

    /** Two pixels thick across the middle of the cell. */
    private static final VoxelShape[] SHAPES = ShapeUtil.rotations(0, 0, 7, 16, 16, 9);

    public ClimbingNetBlock(Properties properties) {
        super(properties);
        // FACING is the only property, so this default covers every state except the facing.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Facing the opposite of the placer's look makes the panel face the placer.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Picks the rotated copy of the slab that matches the state's facing from the array built
        // once.
        return SHAPES[ShapeUtil.index(state.getValue(FACING))];
    }

    @Override
    public boolean isLadder(BlockState state, LevelReader level, BlockPos pos, net.minecraft.world.entity.LivingEntity entity) {
        // This ignores the state, position and entity, so every living entity climbs the panel.
        return true;
    }
}
