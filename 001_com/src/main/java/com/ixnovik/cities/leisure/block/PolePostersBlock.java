/*
 * A single-cell pole whose facing turns toward the placer. Its poster variant, from 0 to 7, comes
 * from the same position hash used by the advertising column. Its outline is the rotated copy for
 * its facing. canSurvive is always true, so it needs no support.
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
 * A street pole with posters wrapped around it. Its variant is picked from the position it is
 * placed at.
 */
public class PolePostersBlock extends HorizontalDirectionalBlock {
    /**
     * simpleCodec rebuilds the block from its properties alone.
     */
    public static final MapCodec<PolePostersBlock> CODEC = simpleCodec(PolePostersBlock::new);

    /** A 4 px pole with the poster layer one pixel around it. */
    private static final VoxelShape[] SHAPES = ShapeUtil.rotations(6, 0, 6, 10, 16, 10,
            5, 3, 5, 11, 13, 11);

    public PolePostersBlock(Properties properties) {
        super(properties);
        // getStateForPlacement replaces both values, so these defaults only matter for states
        // built elsewhere.
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(LeisureProperties.POLE_POSTER, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // POLE_POSTER must accept every value from 0 to 7, or setting the variant at placement
        // throws.
        builder.add(FACING, LeisureProperties.POLE_POSTER);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The product is shifted right by 7 without sign and folded mod 8. For example, 1280 gives
        // 10, then 2. The same position always gives the same poster.
        int variant = (int) Math.floorMod(context.getClickedPos().asLong() * 2654435761L >>> 7, 8L);
        // Facing the opposite of the placer's look turns the poster side toward the placer.
        return defaultBlockState()
            .setValue(FACING, context.getHorizontalDirection().getOpposite())
            .setValue(LeisureProperties.POLE_POSTER, variant);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Picks the rotated copy of the pole and its poster layer for the state's facing.
        return SHAPES[ShapeUtil.index(state.getValue(FACING))];
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // No support check is made, so the pole stands with nothing beneath or beside it.
        return true;
    }
}
