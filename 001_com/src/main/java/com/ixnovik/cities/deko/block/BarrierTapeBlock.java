/*
 * A single barrier-tape block whose state holds a horizontal FACING plus a tape kind and a tape
 * shape. The outline depends only on FACING, through four precomputed rotations of one thin box.
 * Kind and shape are stored as state properties and default to POLICE and CROSS. mount reports
 * OPENING for every state.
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

/**
 * Thin barrier tape with a kind and a shape, rotated by FACING.
 */
public final class BarrierTapeBlock extends DekoBlock {

    private static final MapCodec<BarrierTapeBlock> CODEC = simpleCodec(BarrierTapeBlock::new);
    /**
     * A single thin box, 7.5 to 8.7 in its third coordinate, rotated into one shape per horizontal
     * facing and indexed by DekoShapes.index.
     */
    private static final VoxelShape[] SHAPE = DekoShapes.rotations(0, 0, 7.5, 16, 16, 8.7);

    public BarrierTapeBlock(BlockBehaviour.Properties p) {
        super(p);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(DekoProps.TAPE_KIND, DekoProps.TapeKind.POLICE)
                .setValue(DekoProps.TAPE_SHAPE, DekoProps.TapeShape.CROSS));
    }

    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        // Kind and shape must be registered here for the constructor's setValue calls to succeed.
        b.add(FACING, DekoProps.TAPE_KIND, DekoProps.TAPE_SHAPE);
    }
    @Override protected Mount mount(BlockState s) { return Mount.OPENING; }
    @Override protected VoxelShape outline(BlockState s) { return SHAPE[DekoShapes.index(s.getValue(FACING))]; }
}
