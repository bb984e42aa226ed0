package com.ixnovik.cities.leisure.blockentity;

import com.ixnovik.cities.leisure.LeisureBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A grill: the campfire's cooking behaviour, bound to our own block entity
 * type.
 */
public class GrillBlockEntity extends CampfireBlockEntity {

  public GrillBlockEntity(BlockPos pos, BlockState state) {
    super(pos, state);
  }

  /**
   * The inherited constructor binds the campfire type; reporting GRILL keeps saving and renderer
   * lookup on the grill type.
   */
  @Override
  public BlockEntityType<?> getType() {
    return LeisureBlockEntities.GRILL.get();
  }
}
