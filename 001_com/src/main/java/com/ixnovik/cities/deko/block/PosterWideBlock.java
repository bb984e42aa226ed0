/*
 * Defines a poster two blocks wide, built from a LEFT half and a RIGHT half placed side by side
 * across the facing direction. toPartner turns the facing counter-clockwise for LEFT and clockwise
 * for RIGHT, so each half points at the other. Placement needs the partner cell to be replaceable.
 * The clicked block becomes LEFT, with a mount from mountAt and a variant from hashedVariant.
 * setPlacedBy then writes RIGHT with the same facing, mount and variant. updateShape drops either
 * half to air once its horizontal partner stops matching.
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
 * A two-block-wide poster made of a left and a right half.
 */
public final class PosterWideBlock extends PosterBlock {

    private static final MapCodec<PosterWideBlock> CODEC = simpleCodec(PosterWideBlock::new);
    /**
     * Shape tables indexed by DekoShapes.index of the facing. FENCE differs from WALL only in the
     * third and sixth arguments.
     */
    private static final VoxelShape[] WALL = DekoShapes.rotations(0, 0.5, 15.5, 16, 14.5, 16);
    private static final VoxelShape[] FENCE = DekoShapes.rotations(0, 0.5, 22.5, 16, 14.5, 23);

    public PosterWideBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PosterProps.MOUNT_FLAT, PosterProps.Mount.WALL)
                .setValue(PosterProps.SIDE, PosterProps.Side.LEFT)
                .setValue(PosterProps.WIDE_VARIANT, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PosterProps.MOUNT_FLAT, PosterProps.SIDE, PosterProps.WIDE_VARIANT);
    }

    @Override
    protected VoxelShape outline(final BlockState state) {
        final int index = DekoShapes.index(state.getValue(FACING));
        // Both halves use the same shape. Only the mount selects FENCE over WALL; SIDE plays no
        // part.
        return state.getValue(PosterProps.MOUNT_FLAT) == PosterProps.Mount.FENCE ? FENCE[index] : WALL[index];
    }

    /**
     * The horizontal world direction from this half to its partner half.
     */
    private static Direction toPartner(final BlockState state) {
        final Direction facing = state.getValue(FACING);
        // Example: for facing NORTH, a LEFT half's partner lies WEST (counter-clockwise) and a
        // RIGHT half's partner lies EAST (clockwise), which leads back to the LEFT half.
        return state.getValue(PosterProps.SIDE) == PosterProps.Side.LEFT
                ? facing.getCounterClockWise() : facing.getClockWise();
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        final BlockState state = super.getStateForPlacement(context);
        if (state == null) {
            return null;
        }
        // The partner cell is found from the state super returned. Placement is refused when that
        // cell cannot be replaced in this context.
        final BlockPos partner = context.getClickedPos().relative(toPartner(state));
        return context.getLevel().getBlockState(partner).canBeReplaced(context) ? state : null;
    }

    @Override
    protected BlockState placedState(final BlockState state, final BlockPlaceContext context) {
        final PosterProps.Mount mount = mountAt(context, state.getValue(FACING), false);
        // The clicked block is always LEFT, so setPlacedBy always places RIGHT on the
        // counter-clockwise side of the facing.
        return hashedVariant(state, PosterProps.WIDE_VARIANT, context.getClickedPos())
                .setValue(PosterProps.MOUNT_FLAT, mount)
                .setValue(PosterProps.SIDE, PosterProps.Side.LEFT);
    }

    @Override
    public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state,
                            @Nullable final LivingEntity placer, final ItemStack stack) {
        // The RIGHT half goes in the LEFT half's partner direction and copies facing, mount and
        // variant, so each half passes the other's check in updateShape. UPDATE_ALL notifies
        // neighbours and clients.
        level.setBlock(pos.relative(toPartner(state)), state.setValue(PosterProps.SIDE, PosterProps.Side.RIGHT),
                Block.UPDATE_ALL);
    }

    @Override
    protected BlockState updateShape(final BlockState state, final Direction direction, final BlockState neighbour,
                                     final LevelAccessor level, final BlockPos pos, final BlockPos neighbourPos) {
        // If the parent's result is already air, the partner check is skipped.
        BlockState updated = super.updateShape(state, direction, neighbour, level, pos, neighbourPos);
        // Both halves stand or fall together along their shared horizontal axis.
        if (!updated.isAir() && direction == toPartner(state)) {
            // A partner must be this block, with the same facing, the opposite SIDE and an equal
            // WIDE_VARIANT. For example, a LEFT half facing NORTH is checked only when the WEST
            // neighbour changes. If that neighbour is no longer a matching RIGHT half, the LEFT
            // half becomes air as well.
            boolean partnered = neighbour.is(this)
                    && neighbour.getValue(FACING) == state.getValue(FACING)
                    && neighbour.getValue(PosterProps.SIDE) != state.getValue(PosterProps.SIDE)
                    && neighbour.getValue(PosterProps.WIDE_VARIANT).equals(state.getValue(PosterProps.WIDE_VARIANT));
            updated = partnered ? updated : Blocks.AIR.defaultBlockState();
        }
        return updated;
    }
}
