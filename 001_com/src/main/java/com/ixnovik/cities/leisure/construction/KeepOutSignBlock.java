/*
 * Defines a free-standing keep-out plate whose only state is its facing. Its outline is a single
 * thin box taken from a per-facing table.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.block.DecalBlock;
import com.ixnovik.cities.leisure.block.ShapeUtil;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Standalone "keep out" sign plate without a fence.
 */
public class KeepOutSignBlock extends DecalBlock {

    public static final MapCodec<KeepOutSignBlock> CODEC = simpleCodec(KeepOutSignBlock::new);

    /**
     * One box per facing: 15 px wide, 12 px tall (from 2 to 14) and 1 px deep, flush against one
     * side of the cell at z 15–16.
     */
    private static final VoxelShape[] PLATE = ShapeUtil.rotations(
            0.5, 2, 15, 15.5, 14, 16);

    public KeepOutSignBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Facing is the only state property, and new blocks default to north.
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
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                                  CollisionContext context) {
        // The facing indexes the PLATE table, so the plate turns with the block.
        return PLATE[ShapeUtil.index(state.getValue(FACING))];
    }
}
