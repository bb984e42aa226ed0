/*
 * Renders a pallet whose LOAD state selects one of several load outlines and whose facing selects
 * the rotation. A static EnumMap, filled once when the class loads, holds a per-facing shape array
 * for each load. getShape looks up the load, then indexes the array by facing. Placement sets only
 * the facing, so a newly placed pallet always carries the default BRICKS load.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.block.ShapeUtil;
import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A pallet carrying one kind of building material: bricks, cement, blocks,
 * pipes or a wrapped load.
 */
public class MaterialPalletBlock extends HorizontalDirectionalBlock {

    public static final MapCodec<MaterialPalletBlock> CODEC = simpleCodec(MaterialPalletBlock::new);

    /**
     * Every load the LOAD property can hold needs an entry here, because getShape indexes the
     * looked-up array directly.
     */
    private static final Map<ConstructionProperties.PalletLoad, VoxelShape[]> SHAPES = new EnumMap<>(
            ConstructionProperties.PalletLoad.class);

    static {
        // Each shape is the pallet deck plus the load resting on it.
        SHAPES.put(ConstructionProperties.PalletLoad.BRICKS,
                ShapeUtil.rotations(0, 0, 2, 16, 2.5, 14, 1, 2.5, 2.5, 15, 13, 13.5));
        // The cement bags stick out past the deck on z (1.5–14.5 against 2–14) and stand up to 12
        // px high.
        SHAPES.put(ConstructionProperties.PalletLoad.CEMENT,
                ShapeUtil.rotations(0, 0, 2, 16, 2.5, 14, 0.5, 2.5, 1.5, 15.5, 12, 14.5));
        // Blocks use exactly the same boxes as bricks.
        SHAPES.put(ConstructionProperties.PalletLoad.BLOCKS,
                ShapeUtil.rotations(0, 0, 2, 16, 2.5, 14, 1, 2.5, 2.5, 15, 13, 13.5));
        // Pipes span the full 16 px width and reach 11 px high.
        SHAPES.put(ConstructionProperties.PalletLoad.PIPES,
                ShapeUtil.rotations(0, 0, 2, 16, 2.5, 14, 0, 2.5, 2.5, 16, 11, 13.5));
        // The wrapped load is the tallest, reaching 14 px.
        SHAPES.put(ConstructionProperties.PalletLoad.WRAPPED,
                ShapeUtil.rotations(0, 0, 2, 16, 2.5, 14, 0.5, 2.5, 2, 15.5, 14, 14));
    }

    public MaterialPalletBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(ConstructionProperties.LOAD, ConstructionProperties.PalletLoad.BRICKS));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ConstructionProperties.LOAD);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces the pallet toward the player and leaves LOAD at its default.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                                  CollisionContext context) {
        // Two lookups: the load selects the array, and the facing selects the rotation within it.
        return SHAPES.get(state.getValue(ConstructionProperties.LOAD))[ShapeUtil.index(state.getValue(FACING))];
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Pallets stand without any support check.
        return true;
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // Mobs never path through a pallet.
        return false;
    }
}
