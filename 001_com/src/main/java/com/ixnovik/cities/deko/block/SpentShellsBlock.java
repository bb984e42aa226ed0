/*
 * Defines floor debris whose state holds a facing and one of three VARIANT values. mount reports
 * FLOOR for every state, and outline always returns an empty shape. placedState changes only the
 * variant, which it takes from hashedVariant using the clicked position; the facing stays as it
 * arrived.
 */
package com.ixnovik.cities.deko.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Spent shells lying on the floor; has no outline shape.
 */
public final class SpentShellsBlock extends DekoBlock {

    private static final MapCodec<SpentShellsBlock> CODEC = simpleCodec(SpentShellsBlock::new);

    /** Three scatter patterns, chosen by a hash of the position. */
    public static final IntegerProperty VARIANT = IntegerProperty.create("variant", 0, 2);

    public SpentShellsBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        // The default is facing NORTH with variant 0. placedState replaces the variant on
        // placement.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(VARIANT, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, VARIANT);
    }

    @Override
    protected Mount mount(final BlockState state) {
        // FLOOR is returned for every state, whatever the facing or variant.
        return Mount.FLOOR;
    }

    @Override
    protected VoxelShape outline(final BlockState state) {
        // The outline is empty for every state, so the block has no outline shape to select or
        // outline.
        return Shapes.empty();
    }

    @Override
    protected BlockState placedState(final BlockState state, final BlockPlaceContext context) {
        // Only the variant comes from the clicked position. The facing in the incoming state is
        // kept as it is.
        return hashedVariant(state, VARIANT, context.getClickedPos());
    }
}
