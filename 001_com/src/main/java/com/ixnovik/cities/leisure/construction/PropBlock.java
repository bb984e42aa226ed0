/*
 * Provides a generic one-cell prop that faces back toward the placing player, with outline and
 * collision shapes built once per facing by ShapeUtil.rotations and read by the state's facing.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.block.ShapeUtil;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A single-cell, horizontally facing prop with an outline shape and an optional separate collision shape,
 * both rotated for every facing.
 */
public class PropBlock extends HorizontalDirectionalBlock {
    private final VoxelShape[] outline;
    private final VoxelShape[] collision;
    /**
     * The codec is built per instance, because each prop carries its own shape data.
     */
    private final MapCodec<PropBlock> codec;

    public PropBlock(BlockBehaviour.Properties properties, double[] outline, double[] collision) {
        super(properties);
        this.outline = ShapeUtil.rotations(outline);
        // Without separate collision boxes, the collision array is the outline array itself.
        this.collision = collision == null ? this.outline : ShapeUtil.rotations(collision);
        // The codec recreates a prop from the same outline and collision inputs this instance was
        // given.
        this.codec = simpleCodec(p -> new PropBlock(p, outline, collision));
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    /**
     * This builds a prop whose collision matches its outline.
     */
    public static PropBlock of(BlockBehaviour.Properties properties, double... outline) {
        return new PropBlock(properties, outline, null);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return codec;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return outline[ShapeUtil.index(state.getValue(FACING))];
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // When the properties disable collision, the block falls back to the inherited collision
        // shape instead of its own boxes.
        return hasCollision ? collision[ShapeUtil.index(state.getValue(FACING))]
                : super.getCollisionShape(state, level, pos, context);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // The prop needs no support, so it never breaks from neighbour changes.
        return true;
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        return false;
    }
}
