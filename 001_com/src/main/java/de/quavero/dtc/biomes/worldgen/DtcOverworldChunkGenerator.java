/*
 * Noise chunk generator that accepts only the macro biome source and binds it to the world seed in
 * createState. The codec stores the biome source and the noise settings; a decoded source of any
 * other type is rejected in the constructor. Because bindSeed runs before the superclass builds
 * the structure state, the macro source has its seed-bound layout before land columns are sampled,
 * and creating state again with a different seed throws there.
 */
package de.quavero.dtc.biomes.worldgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.dtc.biomes.DtcBiomeRegistries;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/** Noise chunk generator that binds the macro source to the world seed when its state is created. */
public final class DtcOverworldChunkGenerator extends NoiseBasedChunkGenerator
{
    /**
     * biome_source decodes as any BiomeSource; the type restriction comes from requireMacroSource
     * in the constructor.
     */
    public static final MapCodec<DtcOverworldChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
        BiomeSource.CODEC.fieldOf("biome_source").forGetter(generator -> generator.macroBiomeSource),
        NoiseGeneratorSettings.CODEC.fieldOf("settings").forGetter(NoiseBasedChunkGenerator::generatorSettings)
    ).apply(
        instance,
        DtcOverworldChunkGenerator::new
    ));

    private final DtcMacroBiomeSource macroBiomeSource;

    public DtcOverworldChunkGenerator(
        final BiomeSource biomeSource,
        final Holder<NoiseGeneratorSettings> settings
    )
    {
        // The check runs as the argument to super, so a wrong source type fails before the
        // superclass is set up.
        super(requireMacroSource(biomeSource), settings);
        // This cast cannot fail because requireMacroSource has already accepted the same object.
        this.macroBiomeSource = (DtcMacroBiomeSource)biomeSource;
    }

    /** The macro biome source this generator was built with. */
    public DtcMacroBiomeSource macroBiomeSource()
    {
        return this.macroBiomeSource;
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec()
    {
        return DtcBiomeRegistries.OVERWORLD_NOISE.get();
    }

    @Override
    public ChunkGeneratorStructureState createState(
        final HolderLookup<StructureSet> structureSets,
        final RandomState randomState,
        final long seed
    )
    {
        // Binding comes first; a second createState with the same seed is a no-op in bindSeed,
        // while a different seed throws before any structure state is created.
        this.macroBiomeSource.bindSeed(seed);
        return super.createState(structureSets, randomState, seed);
    }

    private static DtcMacroBiomeSource requireMacroSource(final BiomeSource source)
    {
        if (source instanceof DtcMacroBiomeSource macroSource) {
            return macroSource;
        }
        throw new IllegalArgumentException("DTC Overworld generator requires b7_biomes:macro_regions");
    }
}
