/*
 * Defines a ride block whose state holds facing, in-use and a rider figure, which defaults to the
 * horse. Using it seats the player on a spring-rider entity at the block. startRide reuses an
 * entity already found at the position and creates and adds one only when none exists. It then
 * mounts the player and marks the block in use only when mounting succeeds.
 */
package com.ixnovik.cities.leisure.block;

import com.ixnovik.cities.leisure.LeisureEntities;
import com.ixnovik.cities.leisure.ride.RideEntity;
import com.ixnovik.cities.leisure.ride.SpringRiderEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.Vec3;

/**
 * Federwippe: ein Fahrgeschäft mit wählbarer Reitfigur im Blockstate.
 */
public class SpringRiderBlock extends RideBlock {

    public static final MapCodec<SpringRiderBlock> CODEC = simpleCodec(SpringRiderBlock::new);

    /**
     * Six numbers per box: the outline spans 3–13 by 0–14 by 2–14, while the collision box at 28
     * is a flat slab only 2 high.
     */
    private static final double[] SHAPE = {3.0, 0.0, 2.0, 13.0, 14.0, 14.0};
    private static final double[] COLLISION = {2.0, 0.0, 2.0, 14.0, 2.0, 14.0};

    public SpringRiderBlock(BlockBehaviour.Properties properties) {
        super(properties, SHAPE, COLLISION);
        // FIGURE can be set here only because createBlockStateDefinition adds it, since setValue
        // rejects properties missing from the state definition.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(LeisureProperties.IN_USE, false)
                .setValue(LeisureProperties.FIGURE, LeisureProperties.RiderFigure.HORSE));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The parent registers its properties first, and FIGURE is added on top of them.
        super.createBlockStateDefinition(builder);
        builder.add(LeisureProperties.FIGURE);
    }

    /**
     * Sucht die Fahrt-Entität am Block oder legt sie an und setzt den Spieler auf.
     */
    @Override
    public boolean startRide(ServerLevel level, BlockPos pos, BlockState state,
                             ServerPlayer player, Vec3 hit) {
        // Looking up an existing entity first means a second use at the same block does not add
        // another.
        SpringRiderEntity entity = RideEntity.find(level, pos, SpringRiderEntity.class);
        if (entity == null) {
            entity = LeisureEntities.SPRING_RIDER.get().create(level);
            // If the entity type cannot create an instance, no ride starts and the caller gets
            // false.
            if (entity == null) {
                return false;
            }
            // The new entity is bound to this block position before it enters the level.
            entity.setup(pos, 0.0, 0.0);
            level.addFreshEntity(entity);
        }
        // The block is flagged in use only on a successful mount, so a refused mount leaves the
        // state unchanged.
        boolean mounted = entity.mount(player, 0);
        if (mounted) {
            markInUse(level, pos, state);
        }
        return mounted;
    }
}
