package com.ixnovik.cities.leisure.block;

import com.ixnovik.cities.leisure.blockentity.SleepingBagBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A two-block sleeping bag on the ground. It behaves like a bed of its colour (foot and head
 * halves, sleeping, respawn point) but lies flat.
 */
public class SleepingBagBlock extends BedBlock {
    /** Three pixels high, the whole cell. */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 3, 16);

    public SleepingBagBlock(DyeColor color, Properties properties) {
        super(color, properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SleepingBagBlockEntity(pos, state);
    }
}
