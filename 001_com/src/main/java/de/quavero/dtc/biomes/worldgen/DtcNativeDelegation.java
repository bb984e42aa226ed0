/*
 * Holds the fixed set of native Overworld biome keys that the macro source keeps: 14 surface water
 * and shore keys plus 2 cave keys, 16 in all. preserves is used for per-biome decisions, biomes()
 * gives the full set that createBinding requires from the native source, and isSurfaceHydrology
 * tests only the surface part.
 */
package de.quavero.dtc.biomes.worldgen;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

/**
 * The 16 native Overworld biome keys that DTC never replaces: the surface hydrology biomes
 * (oceans, rivers, beaches and stony shore) plus Lush Caves and Deep Dark.
 */
final class DtcNativeDelegation
{
    /**
     * 14 ocean, river, beach and shore keys; Set.of throws at class initialisation if a key is
     * listed twice.
     */
    private static final Set<ResourceKey<Biome>> SURFACE_HYDROLOGY = Set.of(
        Biomes.OCEAN,
        Biomes.DEEP_OCEAN,
        Biomes.WARM_OCEAN,
        Biomes.LUKEWARM_OCEAN,
        Biomes.DEEP_LUKEWARM_OCEAN,
        Biomes.COLD_OCEAN,
        Biomes.DEEP_COLD_OCEAN,
        Biomes.FROZEN_OCEAN,
        Biomes.DEEP_FROZEN_OCEAN,
        Biomes.RIVER,
        Biomes.FROZEN_RIVER,
        Biomes.BEACH,
        Biomes.SNOWY_BEACH,
        Biomes.STONY_SHORE
    );
    /**
     * Underground biomes that are kept native even though they are neither water nor shore.
     */
    private static final Set<ResourceKey<Biome>> CAVE_BIOMES = Set.of(
        Biomes.LUSH_CAVES,
        Biomes.DEEP_DARK
    );
    /**
     * Union of the two disjoint sets, giving 16 keys, in an unmodifiable set so callers of
     * biomes() cannot change it.
     */
    private static final Set<ResourceKey<Biome>> BIOMES = Stream.concat(
            SURFACE_HYDROLOGY.stream(),
            CAVE_BIOMES.stream()
        )
        .collect(java.util.stream.Collectors.toUnmodifiableSet());

    private DtcNativeDelegation()
    {
    }

    static boolean preserves(final ResourceKey<Biome> biome)
    {
        return BIOMES.contains(biome);
    }

    static Set<ResourceKey<Biome>> biomes()
    {
        return BIOMES;
    }

    static boolean isSurfaceHydrology(final ResourceKey<Biome> biome)
    {
        return SURFACE_HYDROLOGY.contains(biome);
    }
}
