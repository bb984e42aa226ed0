/*
 * Thin wall plates: placement picks a horizontal FACING, that facing selects one of the
 * precomputed plate outlines, and the other hooks are overridden so the plate has no collision,
 * never breaks for lack of support, lets skylight through and counts as pathfindable. Concrete
 * subclasses supply the codec and must put FACING into their state definition, since placement and
 * the outline both read it.
 */
package com.ixnovik.cities.leisure.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Flat blocks hung on a wall: a thin plate with no collision that lets skylight through and
 * can be walked through by mobs.
 */
public abstract class DecalBlock extends HorizontalDirectionalBlock {
    /**
     * One box one sixteenth deep, from z 15 to 16 across the full face, kept per facing and looked
     * up through ShapeUtil.index.
     */
    private static final VoxelShape[] PLATE = ShapeUtil.rotations(0, 0, 15, 16, 16, 16);

    protected DecalBlock(Properties properties) {
        super(properties);
    }

    /** Faces out from a clicked wall; on a floor or ceiling, faces the player. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction side = context.getClickedFace();
        // Example: clicking a floor while looking east gives WEST, so the plate faces back at the
        // player.
        Direction facing = side.getAxis().isHorizontal() ? side : context.getHorizontalDirection().getOpposite();

        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return PLATE[ShapeUtil.index(state.getValue(FACING))];
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        return true;
    }
}
