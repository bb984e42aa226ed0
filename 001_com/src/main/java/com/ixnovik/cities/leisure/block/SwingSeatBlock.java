/*
 * Defines a swing-seat block made of three boxes, with no collision shape. Its state also stores
 * PIVOT, the rounded pivot height from SwingEntity. PIVOT is computed on placement and computed
 * again in restState, so it follows the current surroundings. startRide finds or creates the swing
 * entity at the block and marks the block in use only after the player is mounted.
 */
package com.ixnovik.cities.leisure.block;

import com.ixnovik.cities.leisure.LeisureEntities;
import com.ixnovik.cities.leisure.ride.RideEntity;
import com.ixnovik.cities.leisure.ride.SwingEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.Vec3;

/**
 * Schaukelsitz: Sitzschale mit zwei Streben; {@code pivot} hält die gerundete Höhe des
 * Aufhängepunkts im Blockstate.
 */
public class SwingSeatBlock extends RideBlock {

    public static final MapCodec<SwingSeatBlock> CODEC = simpleCodec(SwingSeatBlock::new);

    // Sitzschale und zwei Seitenstreben, je sechs Werte pro Quader.
    private static final double[] SHAPE = {2.0, 5.5, 5.0, 14.0, 7.5, 11.0,
            2.0, 7.5, 7.5, 3.0, 16.0, 8.5,
            13.0, 7.5, 7.5, 14.0, 16.0, 8.5};

    public SwingSeatBlock(BlockBehaviour.Properties properties) {
        // Null is passed for the collision boxes, unlike the spring rider, which passes its own.
        super(properties, SHAPE, null);
        // PIVOT starts at 3 only as a default; getStateForPlacement replaces it with the measured
        // value.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(LeisureProperties.IN_USE, false)
                .setValue(LeisureProperties.PIVOT, 3));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(LeisureProperties.PIVOT);
    }

    /**
     * Rounds to the nearest whole number, for example 2.5 to 3 and 2.49 to 2, and Math.round
     * yields a long, which is cast to int. The result must lie within PIVOT's allowed values, or
     * setValue throws.
     */
    public static int pivotCells(BlockGetter level, BlockPos pos) {
        return (int) Math.round(SwingEntity.pivotHeight(level, pos));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The pivot is measured at the clicked position in the placing level, not taken from the
        // default state.
        return super.getStateForPlacement(context)
                .setValue(LeisureProperties.PIVOT, pivotCells(context.getLevel(), context.getClickedPos()));
    }

    @Override
    protected BlockState restState(BlockState state, ServerLevel level, BlockPos pos, RideEntity entity) {
        // Recomputes PIVOT from the level at this position instead of keeping the value set at
        // placement.
        return state.setValue(LeisureProperties.PIVOT, pivotCells(level, pos));
    }

    /** Sucht die Schaukel-Entität am Block oder legt sie an und setzt den Spieler auf. */
    @Override
    public boolean startRide(ServerLevel level, BlockPos pos, BlockState state,
                             ServerPlayer player, Vec3 hit) {
        // Reusing the entity found at the position keeps a second use from spawning a duplicate
        // swing.
        SwingEntity entity = RideEntity.find(level, pos, SwingEntity.class);
        if (entity == null) {
            entity = LeisureEntities.SWING.get().create(level);
            // A failed create ends the attempt with false and leaves the block state unchanged.
            if (entity == null) {
                return false;
            }
            entity.setup(pos, 0.0, 0.0);
            level.addFreshEntity(entity);
        }
        // The return value reports whether the player actually got seated, and in-use is set only
        // in that case.
        boolean mounted = entity.mount(player, 0);
        if (mounted) {
            markInUse(level, pos, state);
        }
        return mounted;
    }
}
