/*
 * A 3 by 3 upright sign built from nine blocks of this type, each storing its place in the grid as
 * SIGN_PART. Part p sits in column p % 3, counted counterclockwise from the top-left cell, and in
 * row p / 3, counted downward, so the placed cell, part 7, is the bottom middle. Placement checks
 * that the other eight cells are free, and setPlacedBy then fills them on the server.
 * playerWillDestroy works back from any part to the top-left corner and hands the whole grid to
 * MultiBlock.breakTogether.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.block.ShapeUtil;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SiteSignBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<SiteSignBlock> CODEC = simpleCodec(SiteSignBlock::new);

    /**
     * A 1-pixel board at z 7 to 8 in the north layout; BOARD_POST adds a 2 by 2 pixel post behind
     * it at z 8 to 10, and LEG is that post alone.
     */
    private static final VoxelShape[] BOARD = ShapeUtil.rotations(0, 0, 7, 16, 16, 8);
    private static final VoxelShape[] BOARD_POST = ShapeUtil.rotations(0, 0, 7, 16, 16, 8, 7, 0, 8, 9, 16, 10);
    private static final VoxelShape[] LEG = ShapeUtil.rotations(7, 0, 8, 9, 16, 10);

    public static final int LOOT_PART = 7;

    public SiteSignBlock(Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(ConstructionProperties.SIGN_PART, LOOT_PART));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ConstructionProperties.SIGN_PART);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        int part = state.getValue(ConstructionProperties.SIGN_PART);
        int facing = ShapeUtil.index(state.getValue(FACING));

        // Part 7 has no outline, and parts 6 and 8 are the legs. Parts 1 and 4, the middle column,
        // show only the board, while parts 0, 2, 3 and 5 show board and post.
        if (part == LOOT_PART) return Shapes.empty();
        if (part >= 6) return LEG[facing];
        return part % 3 == 1 ? BOARD[facing] : BOARD_POST[facing];
    }

    public static BlockPos cell(BlockPos topLeft, Direction facing, int part) {
        // Example facing north: counterclockwise is west, so part 5 lies two cells west of the
        // top-left cell and one below it.
        return topLeft.relative(facing.getCounterClockWise(), part % 3).below(part / 3);
    }

    public static BlockPos topLeft(BlockPos pos, Direction facing, int part) {
        // The inverse of cell: steps back clockwise by the column and up by the row, so part 7
        // facing north gives the cell one east and two above.
        return pos.relative(facing.getClockWise(), part % 3).above(part / 3);
    }

    private static List<BlockPos> cells(BlockPos topLeft, Direction facing) {
        List<BlockPos> out = new ArrayList<>();

        // Lists the cells in part order, 0 through 8.
        for (int part = 0; part < 9; part++) {
            out.add(cell(topLeft, facing, part));
        }

        return out;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces back toward the placing player.
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockPos topLeft = topLeft(context.getClickedPos(), facing, LOOT_PART);
        List<BlockPos> others = cells(topLeft, facing);
        // The clicked cell is the one being filled, so only the other eight must be free;
        // returning null cancels the placement.
        others.remove(context.getClickedPos());
        if (!MultiBlock.free(context, others)) return null;

        return this.defaultBlockState()
                .setValue(FACING, facing)
                .setValue(ConstructionProperties.SIGN_PART, LOOT_PART);
    }

    @Override
    public void setPlacedBy(
            Level level,
            BlockPos pos,
            BlockState state,
            LivingEntity by,
            ItemStack stack
    ) {
        super.setPlacedBy(level, pos, state, by, stack);
        // Only the server fills the grid, and only when the placed state is part 7.
        if (level.isClientSide() || state.getValue(ConstructionProperties.SIGN_PART) != LOOT_PART) return;

        Direction facing = state.getValue(FACING);
        BlockPos topLeft = topLeft(pos, facing, LOOT_PART);

        for (int part = 0; part < 9; part++) {
            if (part == LOOT_PART) continue;
            // Flag 3 notifies neighbours and sends the change to clients; each cell gets the same
            // facing with its own part number.
            level.setBlock(
                    cell(topLeft, facing, part),
                    state.setValue(ConstructionProperties.SIGN_PART, part),
                    3);
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        Direction facing = state.getValue(FACING);
        // Starting from the broken cell's own part means any of the nine cells leads to the same
        // top-left corner and the same grid.
        BlockPos topLeft = topLeft(pos, facing, state.getValue(ConstructionProperties.SIGN_PART));
        List<BlockPos> all = cells(topLeft, facing);

        // The check accepts a cell only if it holds this block with the same facing and the part
        // expected at that spot. This way a neighbouring sign, or another block inside the grid
        // area, is not taken for a piece of this one.
        MultiBlock.breakTogether(level, pos, player, cell(topLeft, facing, LOOT_PART), all,
                (part, other) -> other.is(this)
                        && other.getValue(FACING) == facing
                        && other.getValue(ConstructionProperties.SIGN_PART) == part);

        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Neighbour changes never break a part of the grid on their own.
        return true;
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // Skylight passes through every part, including the board cells.
        return true;
    }
}
