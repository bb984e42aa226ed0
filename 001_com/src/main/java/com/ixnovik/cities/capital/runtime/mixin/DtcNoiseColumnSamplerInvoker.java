/*
 * Mixes into NoiseBasedChunkGenerator so that it implements NativeNoiseColumnAccess. The interface
 * method is bound by @Invoker to the generator's own iterateNoiseColumn. Callers can then cast any
 * such generator to the interface and get the same column sampling the generator uses for its
 * height queries, without reimplementing it. The parameters are passed straight through, so their
 * order must stay identical to the target method's.
 */
package com.ixnovik.cities.capital.runtime.mixin;

import com.ixnovik.cities.capital.runtime.NativeNoiseColumnAccess;

import java.util.OptionalInt;
import java.util.function.Predicate;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

import org.apache.commons.lang3.mutable.MutableObject;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Invokes the generator's private noise column iterator. */
@Mixin(value = NoiseBasedChunkGenerator.class, remap = false)
public abstract class DtcNoiseColumnSamplerInvoker implements NativeNoiseColumnAccess {
    /**
     * Remapping is off at both levels, so the target name must be the runtime name.
     */
    @Invoker(value = "iterateNoiseColumn", remap = false)
    @Override
    public abstract OptionalInt dtcCities$iterateNoiseColumn(
            LevelHeightAccessor heightAccessor,
            RandomState randomState,
            int blockX,
            int blockZ,
            MutableObject<NoiseColumn> output,
            Predicate<BlockState> stopCondition
    );
}
