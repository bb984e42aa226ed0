package com.ixnovik.cities.leisure.block;

import com.ixnovik.cities.leisure.LeisureEntities;
import com.ixnovik.cities.leisure.ride.CarouselEntity;
import com.ixnovik.cities.leisure.ride.RideEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.Vec3;

/**
 * The carousel: a low base with a column on top. Right-clicking it spawns the carousel entity
 * if there is none yet and seats the player in the quadrant nearest to where they stand. The
 * resting angle is kept in the blockstate as a facing plus a number of 30-degree steps.
 */
public class CarouselBlock extends RideBlock {
    /**
     * Codec for the block type; the no-argument shape means decoding always yields a plain
     * CarouselBlock.
     */
    public static final MapCodec<CarouselBlock> CODEC = simpleCodec(CarouselBlock::new);

    /** Base, then the column. */
    private static final double[] SHAPE = {
        0, 0, 0, 16, 4, 16,
        6.5, 4, 6.5, 9.5, 18, 9.5
    };
    /** Degrees per step of the stored turn. */
    public static final double STEP = 30.0;

    public CarouselBlock(Properties properties) {
        super(properties, SHAPE, SHAPE);
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(LeisureProperties.IN_USE, false)
            .setValue(LeisureProperties.TURN, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The parent adds its own properties first. The default state in the constructor also sets
        // FACING and IN_USE, so this call must declare them.
        super.createBlockStateDefinition(builder);
        builder.add(LeisureProperties.TURN);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    /**
     * The world yaw the carousel rests at: the facing's yaw plus the stored turn steps.
     */
    public static double restAngle(BlockState state) {
        // Not wrapped into 0..360. With facing yaw 270 and turn 11 this returns 600.
        return state.getValue(FACING).toYRot() + state.getValue(LeisureProperties.TURN) * STEP;
    }

    /**
     * Snaps the ride's current angle to the nearest step relative to the facing and stores it.
     */
    @Override
    protected BlockState restState(BlockState state, ServerLevel level, BlockPos pos, RideEntity ride) {
        // Rounds to the nearest step from the facing. Facing yaw 180 with ride angle 250 gives 70
        // / 30 = 2.33, so 2.
        int turn = (int) Math.round((ride.value() - state.getValue(FACING).toYRot()) / STEP);

        // The folding keeps the value inside TURN's 0..11. For example, ride angle 100 with facing
        // yaw 180 gives -2.67, rounded to -3, stored as 9.
        return state.setValue(LeisureProperties.TURN, Mth.positiveModulo(turn, 12));
    }

    @Override
    public boolean startRide(ServerLevel level, BlockPos pos, BlockState state, ServerPlayer player, Vec3 hit) {
        CarouselEntity carousel = RideEntity.find(level, pos, CarouselEntity.class);

        if (carousel == null) {
            // Creation can fail. In that case nothing is spawned and the click reports no ride.
            carousel = LeisureEntities.CAROUSEL.get().create(level);

            if (carousel == null) {
                return false;
            }

            // A fresh carousel starts at the angle last stored in the blockstate, so it resumes
            // where the previous ride rested.
            carousel.setup(pos, restAngle(state), 0);
            level.addFreshEntity(carousel);
        }

        // The player's bearing from the block centre, in degrees from +X toward +Z, within
        // -180..180.
        double direction = Math.toDegrees(Math.atan2(
            player.getZ() - (pos.getZ() + 0.5D),
            player.getX() - (pos.getX() + 0.5D)
        ));

        // Nearest of the four seat quadrants to where the player stands, relative to the ride's angle.
        int quadrant = (int) Math.round((direction - carousel.value() - 45) / 90);
        // The rounded value can be negative or above 3 and is folded into 0..3. For example, a
        // bearing of -120 at ride angle 0 gives -1.83, rounded to -2, which becomes seat 2.
        boolean mounted = carousel.mount(player, Mth.positiveModulo(quadrant, 4));

        // A carousel spawned above stays in the world even when mounting fails; only a successful
        // mount marks the block in use.
        if (mounted) {
            markInUse(level, pos, state);
        }

        return mounted;
    }
}
