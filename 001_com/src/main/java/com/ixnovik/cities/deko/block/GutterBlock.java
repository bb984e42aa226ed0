/*
 * Defines a solid wall-mounted gutter whose state holds a shape and a material. The three outlet
 * shapes share one outline with a drop pipe, and every other shape uses the plain trough. The
 * material never affects the outline. Placement keeps the STRAIGHT zinc default and takes its
 * facing from the clicked face.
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
 * A gutter section on a wall, optionally with an outlet.
 */
public final class GutterBlock extends DekoBlock {

    private static final MapCodec<GutterBlock> CODEC = simpleCodec(GutterBlock::new);

    /** North-facing: the trough, and the trough with its outlet. */
    private static final VoxelShape[] TROUGH = DekoShapes.rotations(
            0, 10.5, 9.75, 16, 16, 16);
    /**
     * Repeats the trough box before the drop pipe, since each array is built on its own.
     */
    private static final VoxelShape[] OUTLET = DekoShapes.rotations(
            0, 10.5, 9.75, 16, 16, 16,
            6, 0, 11.5, 10, 11, 15.5); // drop pipe down the wall

    public GutterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(DekoProps.GUTTER_SHAPE, DekoProps.GutterShape.STRAIGHT)
                .setValue(DekoProps.MATERIAL, DekoProps.PipeMaterial.ZINC));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, DekoProps.GUTTER_SHAPE, DekoProps.MATERIAL);
    }

    @Override
    protected Mount mount(BlockState state) {
        return Mount.WALL;
    }

    @Override
    protected boolean solid() {
        // Returning true makes the collision equal to the outline and lets the base class defer
        // pathfinding to the superclass.
        return true;
    }

    @Override
    protected VoxelShape outline(BlockState state) {
        DekoProps.GutterShape shape = state.getValue(DekoProps.GUTTER_SHAPE);
        // OUTLET_LEFT and OUTLET_RIGHT get the same box as OUTLET; STRAIGHT and any other shape
        // fall through to TROUGH.
        VoxelShape[] shapes = shape == DekoProps.GutterShape.OUTLET
                || shape == DekoProps.GutterShape.OUTLET_LEFT
                || shape == DekoProps.GutterShape.OUTLET_RIGHT
                ? OUTLET : TROUGH;
        return shapes[DekoShapes.index(state.getValue(FACING))];
    }

}
