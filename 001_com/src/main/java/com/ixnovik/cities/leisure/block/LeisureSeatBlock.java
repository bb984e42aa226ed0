/*
 * Horizontally facing seats built from a SeatSpec and a list of boxes: the constructor precomputes
 * one outline per facing, placement turns the block toward the player, seatSpec hands back the
 * same spec for every state, and a plain right-click on the server is forwarded to LeisureActions
 * with the hit point. The two factories fix the spec and boxes for a log seat and a camping chair.
 */
package com.ixnovik.cities.leisure.block;

import com.ixnovik.cities.leisure.LeisureActions;
import com.ixnovik.cities.leisure.seat.LeisureSeat;
import com.ixnovik.cities.leisure.seat.SeatSpec;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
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
 * Seat furniture with a fixed seat spec and shape. Right-clicking it is handed to
 * LeisureActions.
 */
public class LeisureSeatBlock extends HorizontalDirectionalBlock implements LeisureSeat {
    private final VoxelShape[] shapes;
    private final SeatSpec spec;
    private final MapCodec<LeisureSeatBlock> codec;

    /**
     * shapeBoxes holds six numbers per box, as the factories pass them; the per-facing outlines
     * are built from them once, here.
     */
    public LeisureSeatBlock(Properties properties, SeatSpec spec, double... shapeBoxes) {
        super(properties);

        this.spec = spec;
        this.shapes = ShapeUtil.rotations(shapeBoxes);
        // The codec rebuilds the block with the same spec and boxes, so a decoded block has the
        // same seat and outline.
        this.codec = simpleCodec(p -> new LeisureSeatBlock(p, spec, shapeBoxes));
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    /** A log lying across the block with a single seat. */
    public static LeisureSeatBlock logSeat(Properties properties) {
        return new LeisureSeatBlock(properties, SeatSpec.single(9, 0), 0, 0, 3, 16, 9, 13);
    }

    /** A camping chair: seat and backrest. */
    public static LeisureSeatBlock campingChair(Properties properties) {
        // The backrest runs from z 12 to 14 and reaches y 18, while the seat box stops at y 8.
        return new LeisureSeatBlock(properties, SeatSpec.single(8, 8, 7, 0),
            2, 0, 2, 14, 8, 14,
            2, 8, 12, 14, 18, 14);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return codec;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The chair faces the player who places it, opposite to where they look.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public SeatSpec seatSpec(BlockState state) {
        return spec;
    }

    /**
     * Sneaking players pass; otherwise the server hands the click, with where it landed, to
     * LeisureActions.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (player.isShiftKeyDown()) {
            return InteractionResult.PASS;
        }

        // Only the server acts; the client still returns SUCCESS so both sides treat the click as
        // handled.
        if (player instanceof ServerPlayer serverPlayer) {
            LeisureActions.activate(serverPlayer, pos, hit.getLocation());
        }

        return InteractionResult.SUCCESS;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Looks up the outline built for this facing in the constructor.
        return shapes[ShapeUtil.index(state.getValue(FACING))];
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Can stand anywhere.
        return true;
    }
}
