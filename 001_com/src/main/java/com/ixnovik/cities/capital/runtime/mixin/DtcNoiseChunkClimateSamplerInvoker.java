/*
 * Mixin accessor that lets code call NoiseChunk's cachedClimateSampler, which builds a climate
 * sampler from a noise router and a list of spawn target points.
 */
package com.ixnovik.cities.capital.runtime.mixin;

import java.util.List;

import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseRouter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = NoiseChunk.class, remap = false)
public interface DtcNoiseChunkClimateSamplerInvoker {
    /**
     * With remapping off, this name must match the runtime method name exactly.
     */
    @Invoker(value = "cachedClimateSampler", remap = false)
    Climate.Sampler dtcCities$cachedClimateSampler(
            NoiseRouter noiseRouter,
            List<Climate.ParameterPoint> spawnTarget
    );
}
