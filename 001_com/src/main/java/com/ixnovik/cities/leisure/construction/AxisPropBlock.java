/*
 * Decorative block whose outline follows one horizontal axis. The cuboid list given for the X
 * orientation is turned by ShapeUtil.rotations into X and Z shapes once, in the constructor. The
 * AXIS value in the block state then picks between them. The axis is set from the placer's facing
 * and updated when a structure is rotated.
 */
package com.ixnovik.cities.leisure.construction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Пропс, ориентированный по {@link ConstructionProperties#AXIS}; формы для X и Z
 * строятся из одних и тех же кубоидов.
 */
public class AxisPropBlock extends Block {
    /**
     * Index 0 holds the X shape and index 1 the Z shape, as read by getShape.
     */
    private final net.minecraft.world.phys.shapes.VoxelShape[] shapes;
    private final com.mojang.serialization.MapCodec<AxisPropBlock> codec;

    public AxisPropBlock(BlockBehaviour.Properties properties, double... cuboidsPartsForX) {
        super(properties);
        this.shapes = com.ixnovik.cities.leisure.block.ShapeUtil.rotations(cuboidsPartsForX);
        // The codec rebuilds the block with the same cuboid array, so a decoded copy gets the same
        // shapes.
        this.codec = simpleCodec(p -> new AxisPropBlock(p, cuboidsPartsForX));
        registerDefaultState(stateDefinition.any().setValue(ConstructionProperties.AXIS, Direction.Axis.X));
    }

    @Override
    protected com.mojang.serialization.MapCodec<? extends Block> codec() {
        return codec;
    }

    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ConstructionProperties.AXIS);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The prop lies along the direction the player faces: looking east or west gives X,
        // looking north or south gives Z.
        return defaultBlockState().setValue(ConstructionProperties.AXIS, context.getHorizontalDirection().getAxis());
    }

    @Override
    protected net.minecraft.world.phys.shapes.VoxelShape getShape(BlockState state, net.minecraft.world.level.BlockGetter getter, BlockPos pos,
            net.minecraft.world.phys.shapes.CollisionContext context) {
        return shapes[state.getValue(ConstructionProperties.AXIS) == Direction.Axis.X ? 0 : 1];
    }

    @Override
    protected boolean canSurvive(BlockState state, net.minecraft.world.level.LevelReader world, BlockPos pos) {
        return true; // не требует опоры
    }

    @Override
    protected boolean isPathfindable(BlockState state, net.minecraft.world.level.pathfinder.PathComputationType type) {
        return false; // мобы не прокладывают путь сквозь блок
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return ConstructionProperties.rotateAxis(state, rotation);
    }
}
