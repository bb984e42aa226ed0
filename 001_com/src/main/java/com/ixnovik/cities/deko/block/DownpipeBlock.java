/*
 * Defines a solid wall-mounted downpipe whose state holds a part (top, middle, bottom or shoe) and
 * a material. The part picks one of four precomputed rotation sets and the facing picks the entry;
 * the material never changes the shape. Overriding solid makes the pipe collide with its outline
 * and makes the base pathfinding check defer to the superclass. Placement runs through the base
 * class, which sets only FACING.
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

/** A downpipe section on a wall: top, middle, bottom bend or shoe. */
public final class DownpipeBlock extends DekoBlock {

    private static final MapCodec<DownpipeBlock> CODEC = simpleCodec(DownpipeBlock::new);

    // North-facing boxes.
    private static final VoxelShape[] TOP = rotations(
            6.5, 0, 12, 9.5, 16, 15,      // pipe
            6, 13.5, 11.5, 10, 16, 15.5); // wider mouth at the top
    private static final VoxelShape[] MIDDLE = rotations(
            6.5, 0, 12, 9.5, 16, 15);
    private static final VoxelShape[] BOTTOM = rotations(
            6.5, 4, 12, 9.5, 16, 15,      // pipe above the bend
            6.5, 0.5, 8.5, 9.5, 4, 15);   // the bend, stepping out from the wall
    private static final VoxelShape[] SHOE = rotations(
            5.75, 0, 11.25, 10.25, 13, 15.75, // the shoe itself
            6.5, 13, 12, 9.5, 16, 15);        // stub back up to the pipe

    /**
     * Short alias so the shape tables above stay compact; it only delegates to DekoShapes.
     */
    private static VoxelShape[] rotations(double... boxes) {
        return DekoShapes.rotations(boxes);
    }

    public DownpipeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // placedState is not overridden, so every placed pipe keeps MIDDLE and ZINC from here, and
        // only FACING is set at placement.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(DekoProps.PIPE_PART, DekoProps.PipePart.MIDDLE)
                .setValue(DekoProps.MATERIAL, DekoProps.PipeMaterial.ZINC));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, DekoProps.PIPE_PART, DekoProps.MATERIAL);
    }

    @Override
    protected Mount mount(BlockState state) {
        return Mount.WALL;
    }

    @Override
    protected boolean solid() {
        return true; // pipes collide
    }

    @Override
    protected VoxelShape outline(BlockState state) {
        VoxelShape[] shapes = switch (state.getValue(DekoProps.PIPE_PART)) {
            case TOP -> TOP;
            case BOTTOM -> BOTTOM;
            case SHOE -> SHOE;
            // Any part other than TOP, BOTTOM and SHOE, including MIDDLE, uses the straight pipe.
            default -> MIDDLE;
        };
        return shapes[DekoShapes.index(state.getValue(FACING))];
    }

}
