/*
 * Declares an interface for native block-state handling: applying a Lost Cities Transform to a
 * BlockState, exposing three sets of BlockStates, and looking up a block entity type per state.
 */
package com.ixnovik.cities.compat.lostcities;

import java.util.Set;

import mcjty.lostcities.worldgen.lost.Transform;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public interface DtcNativeStateTransformAccess {
    BlockState dtcCities$transformNativeState(Transform transform, BlockState state);
    Set<BlockState> dtcCities$nativeStatesNeedingLightingUpdate();
    Set<BlockState> dtcCities$nativeStatesNeedingPoiUpdate();
    Set<BlockState> dtcCities$nativeStatesNeedingTodo();
    /**
     * Returns a wildcard-typed BlockEntityType for the given BlockState.
     */
    BlockEntityType<?> dtcCities$nativeBlockEntityType(BlockState state);
}
