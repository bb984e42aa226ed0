/*
 * Builds a two-block notice fence whose halves are the same block and differ only in the PART
 * state. Placement first checks that the cell above is free. Once the lower half is set, the
 * server writes the upper half. Breaking either half resolves the lower position as the base and
 * passes both positions to MultiBlock.breakTogether, together with a check that each position
 * still holds a matching half. Outline and collision tables are chosen by half and indexed by
 * facing, and the collision tables are taller than the outlines.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.block.ShapeUtil;
import com.mojang.serialization.MapCodec;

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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A two-block fence with a mounted notice. Placing the lower half adds the
 * upper half above it, and breaking either half breaks both.
 */
public class FenceNoticeBlock extends HorizontalDirectionalBlock {

    public static final MapCodec<FenceNoticeBlock> CODEC = simpleCodec(FenceNoticeBlock::new);

    /**
     * Lower outline: two low feet at the x edges (0–4 and 12–16, 2.5 px high) and a 2 px thick
     * panel spanning the full 16 px width and height.
     */
    private static final VoxelShape[] LOWER = ShapeUtil.rotations(
            0, 0, 5, 4, 2.5, 11,
            12, 0, 5, 16, 2.5, 11,
            0, 0, 7, 16, 16, 9);
    /** Like the lower shape, but the panel collides up to 24 px high. */
    private static final VoxelShape[] LOWER_COLLISION = ShapeUtil.rotations(
            0, 0, 5, 4, 2.5, 11,
            12, 0, 5, 16, 2.5, 11,
            0, 0, 7, 16, 24, 9);

    /**
     * Upper outline: the panel continues 15 px up, and the notice plate stands just in front of
     * it, from z 6.3 to 7 against the panel face at 7.
     */
    private static final VoxelShape[] UPPER = ShapeUtil.rotations(
            0, 0, 7, 16, 15, 9,
            2.2, 2, 6.3, 13.8, 11.3, 7);
    /**
     * Same as the upper outline, but the panel collides over the full 16 px of its cell.
     */
    private static final VoxelShape[] UPPER_COLLISION = ShapeUtil.rotations(
            0, 0, 7, 16, 16, 9,
            2.2, 2, 6.3, 13.8, 11.3, 7);

    public FenceNoticeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default must be the lower half, because getStateForPlacement builds on
        // defaultBlockState, so the block placed by hand is always the lower half.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(ConstructionProperties.PART, DoubleBlockHalf.LOWER)
                .setValue(KranProperties.NOTICE, KranProperties.NoticeKind.KEEP_OUT));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ConstructionProperties.PART, KranProperties.NOTICE);
    }

    private static boolean lower(BlockState state) {
        return state.getValue(ConstructionProperties.PART) == DoubleBlockHalf.LOWER;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                                  CollisionContext context) {
        VoxelShape[] table = lower(state) ? LOWER : UPPER;
        return table[ShapeUtil.index(state.getValue(FACING))];
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos,
                                           CollisionContext context) {
        VoxelShape[] table = lower(state) ? LOWER_COLLISION : UPPER_COLLISION;
        return table[ShapeUtil.index(state.getValue(FACING))];
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Returning null cancels the placement, so nothing is placed when MultiBlock.free rejects
        // the cell above the clicked position.
        if (!MultiBlock.free(context, List.of(context.getClickedPos().above()))) {
            return null;
        }
        // Taking the opposite of the player's horizontal direction turns the front toward the
        // player; a player looking north places a south-facing fence.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Runs on the server only, and only for a lower-half state. The upper half is this state
        // with PART switched, so it keeps the same facing and notice.
        if (!level.isClientSide() && lower(state)) {
            level.setBlock(pos.above(),
                    state.setValue(ConstructionProperties.PART, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // From the upper half the base is one block down, so both halves produce the same pair of
        // positions: the base and the block above it.
        BlockPos base = lower(state) ? pos : pos.below();
        Direction facing = state.getValue(FACING);
        // The predicate accepts a position only if it holds this block with the same facing and
        // the expected half: lower exactly when offset is 0, upper otherwise.
        MultiBlock.breakTogether(level, pos, player, base, List.of(base, base.above()),
                (offset, other) -> other.is(this)
                        && other.getValue(FACING) == facing
                        && lower(other) == (offset == 0));
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // No support check is made. Either half stays in place whatever its neighbours are,
        // including an upper half whose lower half is gone.
        return true;
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // Mobs never treat the fence as passable, for any path computation type.
        return false;
    }
}
