/*
 * Defines a wall-mounted house-number plate: a 7 by 5 plate flush against the back of the block,
 * rotated to the facing. Its numeric HOUSE_NUMBER property doesn't change the shape. placedState
 * isn't overridden, so each placed plate starts at number 1.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.DekoProps;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A house number plate on a wall. */
public final class HouseNumberBlock extends DekoBlock {

    private static final MapCodec<HouseNumberBlock> CODEC = simpleCodec(HouseNumberBlock::new);

    /** A small plate flat against the wall. */
    private static final VoxelShape[] SHAPE = DekoShapes.rotations(4.5, 5.5, 15.5, 11.5, 10.5, 16);

    public HouseNumberBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(DekoProps.HOUSE_NUMBER, 1));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, DekoProps.HOUSE_NUMBER);
    }

    @Override
    protected Mount mount(BlockState state) {
        return Mount.WALL;
    }

    @Override
    protected VoxelShape outline(BlockState state) {
        // Facing EAST reads index 1, which turns the plate to x 0..0.5, z 4.5..11.5, against the
        // west side.
        return SHAPE[DekoShapes.index(state.getValue(FACING))];
    }

}
