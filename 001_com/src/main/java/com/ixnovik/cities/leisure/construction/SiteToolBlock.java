/*
 * A small tool lying on the ground, where one block type covers several tools through the TOOL
 * property. Outlines come from a static table keyed by tool kind, each entry holding one shape per
 * facing. The block has no collision and counts as pathfindable, so entities move through it.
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SiteToolBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<SiteToolBlock> CODEC = simpleCodec(SiteToolBlock::new);
    /**
     * Filled once in the static block below; every ToolKind a state can hold needs an entry here,
     * because getShape indexes the looked-up array directly.
     */
    private static final Map<KranProperties.ToolKind, VoxelShape[]> SHAPES = new EnumMap<>(KranProperties.ToolKind.class);

    static {
        // Boxes are given in pixels for the north layout and stay low; the drill, at 5 pixels
        // high, is the tallest.
        SHAPES.put(KranProperties.ToolKind.DRILL, ShapeUtil.rotations(1, 0, 5, 12, 5, 15));
        SHAPES.put(KranProperties.ToolKind.HAMMER, ShapeUtil.rotations(2, 0, 5, 15, 2, 11));
        SHAPES.put(KranProperties.ToolKind.SAW, ShapeUtil.rotations(0.5, 0, 5.5, 15, 2.5, 11.5));
        SHAPES.put(KranProperties.ToolKind.LEVEL, ShapeUtil.rotations(0.5, 0, 6.5, 15.5, 2, 9.5));
        SHAPES.put(KranProperties.ToolKind.TROWEL, ShapeUtil.rotations(3.75, 0, 0, 12.25, 2.5, 12.25));
        SHAPES.put(KranProperties.ToolKind.SHOVEL, ShapeUtil.rotations(4.5, 0, 0.5, 11.5, 1.5, 15.5));
        SHAPES.put(KranProperties.ToolKind.PICKAXE, ShapeUtil.rotations(1, 0, 1.2, 15, 2, 15.5));
    }

    public SiteToolBlock(Properties properties) {
        super(properties);
        // A new block faces north and shows the drill.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(KranProperties.TOOL, KranProperties.ToolKind.DRILL));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, KranProperties.TOOL);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Only the facing comes from the placer, turned back toward them; the tool stays at the
        // default DRILL.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Looks up the kind's four shapes, then the one for the facing.
        return SHAPES.get(state.getValue(KranProperties.TOOL))[ShapeUtil.index(state.getValue(FACING))];
    }

    @Override
    protected VoxelShape getCollisionShape(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            CollisionContext context
    ) {
        // The outline from getShape still serves for aiming and breaking, but nothing collides
        // with the block.
        return Shapes.empty();
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // Skylight passes through the cell regardless of the tool's outline.
        return true;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Stays in place whatever is around or below it.
        return true;
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // Every kind of path may cross the cell, in line with its empty collision shape.
        return true;
    }

}
