package com.ixnovik.cities.leisure.block;

import com.ixnovik.cities.leisure.LeisureEntities;
import com.ixnovik.cities.leisure.ride.RideEntity;
import com.ixnovik.cities.leisure.ride.SeesawEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.Vec3;

/**
 * Seesaw ride block. Which end was down when the last ride ended is kept in
 * the {@code tipped} property and sets the starting tilt of the next ride
 * entity.
 */
public class SeesawBlock extends RideBlock {

    public static final MapCodec<SeesawBlock> CODEC = simpleCodec(SeesawBlock::new);

    /** Outline and collision box for the north facing, in model pixels. */
    private static final double[] SHAPE = {3,0,4, 13,11,12};

    public SeesawBlock(Properties properties) {
        super(properties, SHAPE, SHAPE);
        // Repeated here to give TIPPED a fixed default alongside the parent's two properties.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(LeisureProperties.IN_USE, false)
                .setValue(LeisureProperties.TIPPED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(LeisureProperties.TIPPED);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    /** The tilt a seesaw in this state rests at. */
    public static double restTilt(BlockState state) {
        // TIPPED true rests at +MAX_TILT, false at -MAX_TILT.
        return state.getValue(LeisureProperties.TIPPED) ? SeesawEntity.MAX_TILT : -SeesawEntity.MAX_TILT;
    }

    @Override
    protected BlockState restState(BlockState state, ServerLevel level, BlockPos pos, RideEntity entity) {
        // A ride ending at exactly 0.0 counts as not tipped, so the next ride starts at -MAX_TILT.
        return state.setValue(LeisureProperties.TIPPED, entity.value() > 0.0);
    }

    @Override
    public boolean startRide(ServerLevel level, BlockPos pos, BlockState state, ServerPlayer player, Vec3 clickedAt) {
        // An existing seesaw entity is reused so a second rider joins the first. A new one starts
        // from the tilt saved in the block state. If creation fails, nothing is marked in use.
        SeesawEntity seesaw = RideEntity.find(level, pos, SeesawEntity.class);
        if (seesaw == null) {
            seesaw = LeisureEntities.SEESAW.get().create(level);
            if (seesaw == null) {
                return false;
            }
            seesaw.setup(pos, restTilt(state), 0.0);
            level.addFreshEntity(seesaw);
        }
        Direction facing = state.getValue(FACING);
        // Seat 0 when the player stands on the facing side of the block centre,
        // otherwise seat 1.
        int end = (player.getX() - (pos.getX() + 0.5)) * facing.getStepX()
                + (player.getZ() - (pos.getZ() + 0.5)) * facing.getStepZ() >= 0.0 ? 0 : 1;
        boolean mounted = seesaw.mount(player, end);
        // The block is marked in use only after a successful mount.
        if (mounted) {
            markInUse(level, pos, state);
        }
        return mounted;
    }
}
