/*
 * A thin sheet hung in an opening, with one outline per facing and a TORN flag. The flag is stored
 * in the block state but does not change the outline.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.DekoProps;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Plastic sheeting hung in an opening, one pixel thick; it can be torn.
 */
public final class PlasticSheetingBlock extends DekoBlock {
    private static final MapCodec<PlasticSheetingBlock> CODEC = simpleCodec(PlasticSheetingBlock::new);

    /**
     * A box one pixel deep, from z 0.5 to 1.5, covering the full 16 by 16 face.
     */
    private static final VoxelShape[] SHAPE = DekoShapes.rotations(0, 0, 0.5, 16, 16, 1.5);

    public PlasticSheetingBlock(final Properties properties) {
        super(properties);
        // Default state: facing north and untorn.
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(DekoProps.TORN, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, DekoProps.TORN);
    }

    @Override
    protected Mount mount(final BlockState state) {
        return Mount.OPENING;
    }

    @Override
    protected VoxelShape outline(final BlockState state) {
        // Only FACING selects the shape, so torn and intact sheets share the same outline.
        return SHAPE[DekoShapes.index(state.getValue(FACING))];
    }
}
