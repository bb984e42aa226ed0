/*
 * Registers the codecs of two biome sources and two chunk generators under the mod namespace,
 * using one deferred register per vanilla registry. The codecs only reach the registries after
 * register has attached both deferred registers to the mod event bus and the registry event has
 * run. Each supplier returns the static CODEC of its class, so dimension data can refer to that
 * type by its id.
 */
package de.quavero.dtc.biomes;

import com.mojang.serialization.MapCodec;

import de.quavero.dtc.biomes.worldgen.DtcMacroBiomeSource;
import de.quavero.dtc.biomes.worldgen.DtcOverworldChunkGenerator;
import de.quavero.dtc.biomes.worldgen.DtcV4BiomeSource;
import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class DtcBiomeRegistries
{
    /**
     * Both deferred registers must come before the holder fields below, because static fields
     * initialize in source order and those fields call them.
     */
    private static final DeferredRegister<MapCodec<? extends BiomeSource>> BIOME_SOURCES =
        DeferredRegister.create(BuiltInRegistries.BIOME_SOURCE, DtcBiomes.MOD_ID);
    private static final DeferredRegister<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATORS =
        DeferredRegister.create(BuiltInRegistries.CHUNK_GENERATOR, DtcBiomes.MOD_ID);

    public static final DeferredHolder<MapCodec<? extends BiomeSource>, MapCodec<DtcMacroBiomeSource>> MACRO_REGIONS =
        BIOME_SOURCES.register("macro_regions", () -> DtcMacroBiomeSource.CODEC);
    public static final DeferredHolder<MapCodec<? extends ChunkGenerator>, MapCodec<DtcOverworldChunkGenerator>>
        OVERWORLD_NOISE =
        CHUNK_GENERATORS.register("overworld_noise", () -> DtcOverworldChunkGenerator.CODEC);
    /**
     * The v4 source and generator are separate entries with their own ids, so both variants are
     * registered side by side.
     */
    public static final DeferredHolder<MapCodec<? extends BiomeSource>, MapCodec<DtcV4BiomeSource>> MACRO_REGIONS_V4 =
        BIOME_SOURCES.register("macro_regions_v4", () -> DtcV4BiomeSource.CODEC);
    public static final DeferredHolder<MapCodec<? extends ChunkGenerator>, MapCodec<DtcV4ChunkGenerator>>
        OVERWORLD_NOISE_V4 =
        CHUNK_GENERATORS.register("overworld_noise_v4", () -> DtcV4ChunkGenerator.CODEC);

    private DtcBiomeRegistries()
    {
    }

    /**
     * Must run during mod construction, before the registry events fire, or none of the holders
     * above resolve.
     */
    public static void register(final IEventBus bus)
    {
        BIOME_SOURCES.register(bus);
        CHUNK_GENERATORS.register(bus);
    }
}
