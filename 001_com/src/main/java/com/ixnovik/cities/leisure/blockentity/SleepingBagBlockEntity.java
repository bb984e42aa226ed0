package com.ixnovik.cities.leisure.blockentity;

import com.ixnovik.cities.leisure.LeisureBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block entity of a placed sleeping bag; it holds no data of its own.
 */
public class SleepingBagBlockEntity extends BlockEntity {

  public SleepingBagBlockEntity(BlockPos pos, BlockState state) {
    // The type is read from its registry holder on construction, so this needs registration to be
    // finished.
    super(LeisureBlockEntities.SLEEPING_BAG.get(), pos, state);
  }
}
