/*
 * Defines a single-block poster whose state holds facing, mount and a tear-off variant, and which
 * leans on inherited PosterBlock helpers for the rest. On placement, placedState works out the
 * mount from the click context and facing, then picks the variant from the clicked position. The
 * outline is looked up from the state and its mount.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.PosterProps;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A single-block tear-off poster with a position-hashed variant.
 */
public final class PosterTearoffBlock extends PosterBlock {

    /**
     * Rebuilds the block from its properties through the constructor, and is what codec() returns.
     */
    private static final MapCodec<PosterTearoffBlock> CODEC = simpleCodec(PosterTearoffBlock::new);

    public PosterTearoffBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        // Each property set here must also be registered in createBlockStateDefinition, or
        // setValue throws.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PosterProps.MOUNT, PosterProps.Mount.WALL)
                .setValue(PosterProps.TEAROFF_VARIANT, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PosterProps.MOUNT, PosterProps.TEAROFF_VARIANT);
    }

    @Override
    protected VoxelShape outline(final BlockState state) {
        return shape(state, state.getValue(PosterProps.MOUNT));
    }

    @Override
    protected BlockState placedState(final BlockState state, final BlockPlaceContext context) {
        final PosterProps.Mount mount = mountAt(context, state.getValue(FACING), true);
        // MOUNT is applied after hashedVariant, so the computed mount replaces whatever the
        // incoming state held.
        return hashedVariant(state, PosterProps.TEAROFF_VARIANT, context.getClickedPos())
                .setValue(PosterProps.MOUNT, mount);
    }
}
