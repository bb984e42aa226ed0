/*
 * Runs a two-block notice board. Placement checks the block counter-clockwise of the new facing,
 * setPlacedBy fills that block with the RIGHT half, and breaking either half removes its partner.
 * Clicking a half sends the clicker an action-bar line whose index mixes that half's position with
 * the game time. getShape picks each half's outline by part and facing.
 */
package com.ixnovik.cities.leisure.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Two-block notice board. Clicking shows one of the
 * {@code message.b7_cities.notice_board.<i>} lines (12 lines) on the
 * clicker's action bar, chosen from the board's position and the game time.
 */
public class NoticeBoardBlock extends HorizontalDirectionalBlock {

    /**
     * Rebuilt from block properties alone, since facing and part live in the block state.
     */
    public static final MapCodec<NoticeBoardBlock> CODEC = simpleCodec(NoticeBoardBlock::new);

    /** How many notice-board lines the locale file carries (indices 0..11). */
    public static final int NOTES = 12;

    /**
     * North-facing outline of the left half in model pixels: a post at x 13 to 15 and a panel from
     * x 0 to 15.
     */
    private static final VoxelShape[] LEFT = ShapeUtil.rotations(13, 0, 7, 15, 16, 9,
            0, 4, 7.5, 15, 16, 8.5);
    /**
     * The right half sits west of the left one when facing north, so this panel's x 16 edge meets
     * the left panel's x 0 edge.
     */
    private static final VoxelShape[] RIGHT = ShapeUtil.rotations(1, 0, 7, 3, 16, 9,
            1, 4, 7.5, 16, 16, 8.5);

    public NoticeBoardBlock(Properties properties) {
        super(properties);
        // LEFT must stay the default because placement returns this part, and that is what lets
        // setPlacedBy add the RIGHT half.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(LeisureProperties.BOARD_PART, LeisureProperties.BoardPart.LEFT));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LeisureProperties.BOARD_PART);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The board faces back toward the placer, and the right half goes one block
        // counter-clockwise of that facing, e.g. west when facing north.
        Direction away = context.getHorizontalDirection().getOpposite();
        BlockPos right = context.getClickedPos().relative(away.getCounterClockWise());
        // A null state cancels the placement, so the board is never placed while its second half
        // is blocked.
        if (!context.getLevel().getBlockState(right).canBeReplaced(context)) {
            return null;
        }
        return defaultBlockState().setValue(FACING, away);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only the server adds the partner, and only from a LEFT half. Flag 3 passes the change to
        // neighbours and clients.
        if (!level.isClientSide() && state.getValue(LeisureProperties.BOARD_PART) == LeisureProperties.BoardPart.LEFT) {
            BlockPos right = pos.relative(state.getValue(FACING).getCounterClockWise());
            level.setBlock(right, state.setValue(LeisureProperties.BOARD_PART, LeisureProperties.BoardPart.RIGHT), 3);
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide()) {
            // Counter-clockwise of the facing points from LEFT to RIGHT, so a LEFT half looks that
            // way for its partner and a RIGHT half looks the other way.
            Direction away = state.getValue(FACING).getCounterClockWise();
            BlockPos other = state.getValue(LeisureProperties.BOARD_PART) == LeisureProperties.BoardPart.LEFT
                    ? pos.relative(away)
                    : pos.relative(away.getOpposite());
            // The block check stops some other block that now fills the partner's spot from being
            // removed.
            if (level.getBlockState(other).getBlock() == this) {
                level.removeBlock(other, false);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (!level.isClientSide()) {
            // Index depends on the board's position and advances every 10 game ticks.
            int slot = Math.floorMod(pos.asLong() + level.getGameTime() / 10, NOTES);
            // floorMod keeps the slot within 0..11 even for a negative asLong(). For example,
            // asLong 25 at game time 47 gives 25 + 4 = 29, and 29 mod 12 = 5. The two halves have
            // different positions, so they can show different lines; true sends the message to the
            // action bar.
            player.displayClientMessage(
                    Component.translatable("message.b7_cities.notice_board." + slot), true);
        }
        // Both sides report SUCCESS, but only the server sends the line.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The part chooses the table, and the facing chooses the rotated entry within it.
        int index = ShapeUtil.index(state.getValue(FACING));
        return state.getValue(LeisureProperties.BOARD_PART) == LeisureProperties.BoardPart.LEFT
                ? LEFT[index] : RIGHT[index];
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // No support is needed, so a half stays wherever it is.
        return true;
    }
}
