/*
 * Lattice block that stores an axis in its state, chosen from the direction the placer faces and
 * turned by the shared axis helper when the block is rotated. The codec builds the block from its
 * constructor, and the state definition registers only AXIS.
 */
package com.ixnovik.cities.leisure.construction;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/**
 * lattice_beam - a lattice block laid along a horizontal axis, taken from
 * the placer's facing.
 */
public class LatticeBeamBlock extends LatticeBlock {

    public static final MapCodec<LatticeBeamBlock> CODEC = simpleCodec(LatticeBeamBlock::new);

    public LatticeBeamBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Setting AXIS here works only because createBlockStateDefinition has already added it to
        // stateDefinition while the parent constructor ran.
        registerDefaultState(stateDefinition.any().setValue(ConstructionProperties.AXIS, Direction.Axis.X));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ConstructionProperties.AXIS);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The horizontal direction always has an X or Z axis, so placement sets only those two;
        // facing north gives Z and facing east gives X.
        return defaultBlockState().setValue(ConstructionProperties.AXIS, context.getHorizontalDirection().getAxis());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Delegates to ConstructionProperties so beams rotate the same way as other axis blocks.
        return ConstructionProperties.rotateAxis(state, rotation);
    }
}
