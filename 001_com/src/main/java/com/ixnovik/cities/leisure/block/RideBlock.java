package com.ixnovik.cities.leisure.block;

import com.ixnovik.cities.leisure.LeisureActions;
import com.ixnovik.cities.leisure.ride.RideEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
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
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Base for ride blocks whose ride runs on a {@link RideEntity}. Using the block
 * hands the click to {@link LeisureActions}.
 *
 * <p>While a ride runs the block is marked {@code in_use}; a scheduled tick
 * checks every {@link #WATCH_TICKS} ticks whether the ride entity still exists
 * and frees the block once it is gone.
 */
public abstract class RideBlock extends HorizontalDirectionalBlock {

    /**
     * 40 ticks is two seconds at the normal 20 ticks per second.
     */
    private static final int WATCH_TICKS = 40;

    private final VoxelShape[] shapes;
    private final VoxelShape[] collisions;

    protected RideBlock(Properties properties, double[] shapeBoxes, double[] collisionBoxes) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(LeisureProperties.IN_USE, false));
        this.shapes = ShapeUtil.rotations(shapeBoxes);
        // A null collision list means the ride has an outline but no collision (see
        // getCollisionShape).
        this.collisions = collisionBoxes == null ? null : ShapeUtil.rotations(collisionBoxes);
    }

    /**
     * Starts the ride for the given player.
     *
     * @return {@code true} if the player was put on the ride
     */
    public abstract boolean startRide(ServerLevel level, BlockPos pos, BlockState state, ServerPlayer player, Vec3 clickedAt);

    /** The block state a ride leaves behind; override to capture, e.g. the seesaw's tilt. */
    protected BlockState restState(BlockState state, ServerLevel level, BlockPos pos, RideEntity entity) {
        return state;
    }

    /** Marks {@code pos} in use and keeps its watchdog polling {@link #WATCH_TICKS} ahead. */
    protected static void markInUse(ServerLevel level, BlockPos pos, BlockState state) {
        // Writes only on the change from false to true; flag 2 sends the state to clients without
        // neighbour updates. The watchdog tick is scheduled on every call, even when the block is
        // already in use.
        if (!state.getValue(LeisureProperties.IN_USE)) {
            level.setBlock(pos, state.setValue(LeisureProperties.IN_USE, true), 2);
        }
        level.scheduleTick(pos, state.getBlock(), WATCH_TICKS);
    }

    /** Frees {@code pos}, applying the state from {@link #restState}. */
    public void endRide(ServerLevel level, BlockPos pos, RideEntity entity) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() == this) {
            // The block at pos may have been replaced by the time the ride ends, so only this
            // block type is rewritten. restState runs first, and in_use is then cleared on its
            // result.
            level.setBlock(pos, restState(state, level, pos, entity).setValue(LeisureProperties.IN_USE, false), 2);
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // A free block does not reschedule, so the watchdog stops here until markInUse starts it
        // again.
        if (!state.getValue(LeisureProperties.IN_USE)) {
            return;
        }
        var entity = RideEntity.find(level, pos, RideEntity.class);
        if (entity == null) {
            // No ride entity remains; release the block.
            level.setBlock(pos, state.setValue(LeisureProperties.IN_USE, false), 2);
        } else {
            // Polling continues every WATCH_TICKS only while the ride entity exists.
            level.scheduleTick(pos, this, WATCH_TICKS);
        }
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LeisureProperties.IN_USE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Sneaking clicks are passed on and start nothing.
        if (player.isShiftKeyDown()) {
            return InteractionResult.PASS;
        }
        // Only the server instance acts. The client still returns SUCCESS, so both sides treat the
        // click as used.
        if (player instanceof ServerPlayer serverPlayer) {
            LeisureActions.activate(serverPlayer, pos, hit.getLocation());
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes[ShapeUtil.index(state.getValue(FACING))];
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return collisions == null ? Shapes.empty() : collisions[ShapeUtil.index(state.getValue(FACING))];
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // Mobs never plan paths through ride blocks.
        return false;
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // Skylight passes straight through, so the ride does not shade the ground under it.
        return true;
    }
}
