package com.ixnovik.cities.city.terrain.v2;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** Maps a block and fluid state to exact terrain cell facts. */
public interface ExactTerrainCellClassifier {
    /** Returns the root digest identifying this classifier. */
    String rootSha256();

    /** Classifies the cell at the given position. */
    ExactTerrainPatch.CellFacts classify(BlockGetter world, BlockPos position, BlockState state, FluidState fluid);
}
