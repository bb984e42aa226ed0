/*
 * Defines a poster two blocks high, built from a LOWER block and an UPPER block that share facing
 * and TALL_VARIANT. Placement goes in order. getStateForPlacement refuses the spot unless the
 * block above is in build range and replaceable. placedState marks the clicked block LOWER and
 * sets its variant. setPlacedBy then writes the matching UPPER half above it. Afterwards
 * updateShape checks each half against its vertical neighbour and turns it to air when that
 * partner no longer matches, so breaking either half removes both.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.PosterProps;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A two-block-tall poster made of a lower and an upper half.
 */
public final class PosterTallBlock extends PosterBlock {

    private static final MapCodec<PosterTallBlock> CODEC = simpleCodec(PosterTallBlock::new);
    /**
     * One shape table per half, each indexed by DekoShapes.index of the facing. outline chooses
     * the table from HALF.
     */
    private static final VoxelShape[] LOWER = DekoShapes.rotations(0.5, 0.5, 15.5, 15.5, 16, 16);
    private static final VoxelShape[] UPPER = DekoShapes.rotations(0.5, 0, 15.5, 15.5, 15.5, 16);

    public PosterTallBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PosterProps.HALF, PosterProps.Half.LOWER)
                .setValue(PosterProps.TALL_VARIANT, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PosterProps.HALF, PosterProps.TALL_VARIANT);
    }

    @Override
    protected VoxelShape outline(final BlockState state) {
        final int index = DekoShapes.index(state.getValue(FACING));
        return state.getValue(PosterProps.HALF) == PosterProps.Half.LOWER ? LOWER[index] : UPPER[index];
    }

    /**
     * The world-space direction from this half to its other half.
     */
    private static Direction toPartner(final BlockState state) {
        return state.getValue(PosterProps.HALF) == PosterProps.Half.LOWER ? Direction.UP : Direction.DOWN;
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        // A null from super is passed through unchanged. A spot whose upper half would sit at or
        // above getMaxBuildHeight is refused. For example, with a max build height of 320, a click
        // at y 319 would put the upper half at 320, so placement returns null.
        final BlockState state = super.getStateForPlacement(context);
        final BlockPos above = context.getClickedPos().above();
        if (state == null || above.getY() >= context.getLevel().getMaxBuildHeight()) {
            return null;
        }
        // The block above must also be replaceable in this context; otherwise null cancels the
        // placement.
        return context.getLevel().getBlockState(above).canBeReplaced(context) ? state : null;
    }

    @Override
    protected BlockState placedState(final BlockState state, final BlockPlaceContext context) {
        // The clicked block is always the lower half. The upper half exists only through
        // setPlacedBy.
        return hashedVariant(state, PosterProps.TALL_VARIANT, context.getClickedPos())
                .setValue(PosterProps.HALF, PosterProps.Half.LOWER);
    }

    @Override
    public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state,
                            @Nullable final LivingEntity placer, final ItemStack stack) {
        // Writes the upper half one block up, copying facing and variant from the placed lower
        // state so that updateShape's partner check passes on both halves. UPDATE_ALL notifies
        // neighbours and sends the change to clients.
        level.setBlock(pos.above(), state.setValue(PosterProps.HALF, PosterProps.Half.UPPER),
                Block.UPDATE_ALL);
    }

    @Override
    protected BlockState updateShape(final BlockState state, final Direction direction, final BlockState neighbour,
                                     final LevelAccessor level, final BlockPos pos, final BlockPos neighbourPos) {
        // The parent's result is taken first. If it has already turned this block to air, the
        // partner check is skipped.
        BlockState updated = super.updateShape(state, direction, neighbour, level, pos, neighbourPos);
        // Both halves stand or fall together along their shared axis.
        if (!updated.isAir() && direction == toPartner(state)) {
            // A partner must be this same block, with the same facing, the other half and an equal
            // variant. For example, a LOWER half facing NORTH with variant 2 survives only while
            // the block above is an UPPER half facing NORTH with variant 2. If that block is
            // broken or changed, the lower half becomes air, and the upper half behaves the same
            // when it looks down.
            boolean partnered = neighbour.is(this)
                    && neighbour.getValue(FACING) == state.getValue(FACING)
                    && neighbour.getValue(PosterProps.HALF) != state.getValue(PosterProps.HALF)
                    && neighbour.getValue(PosterProps.TALL_VARIANT).equals(state.getValue(PosterProps.TALL_VARIANT));
            updated = partnered ? updated : Blocks.AIR.defaultBlockState();
        }
        return updated;
    }
}
