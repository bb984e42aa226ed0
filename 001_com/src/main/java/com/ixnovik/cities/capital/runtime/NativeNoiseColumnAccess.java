/*
 * Declares the single noise column method that a noise-based chunk generator gains through the
 * invoker mixin, so callers can cast the generator to this interface and sample columns.
 */
package com.ixnovik.cities.capital.runtime;

import java.util.OptionalInt;
import java.util.function.Predicate;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.RandomState;

import org.apache.commons.lang3.mutable.MutableObject;

/** Exposes the generator's own noise column iterator. */
public interface NativeNoiseColumnAccess {
    /**
     * The output holder receives the sampled column; the result carries the height where
     * stopCondition first matches, or is empty otherwise.
     */
    OptionalInt dtcCities$iterateNoiseColumn(
            LevelHeightAccessor heightAccessor,
            RandomState randomState,
            int blockX,
            int blockZ,
            MutableObject<NoiseColumn> output,
            Predicate<BlockState> stopCondition
    );
}
