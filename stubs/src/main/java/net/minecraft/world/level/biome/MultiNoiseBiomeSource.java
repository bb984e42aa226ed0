// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.biome.MultiNoiseBiomeSource): biomes picked by climate from a preset table.
package net.minecraft.world.level.biome;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.resources.ResourceKey;

public final class MultiNoiseBiomeSource extends BiomeSource {
    /**
     * Only the "preset" form is read here; Minecraft's codec also accepts an inline "biomes" list
     * in its place.
     */
    public static final MapCodec<MultiNoiseBiomeSource> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            RegistryFileCodec.create(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST, MultiNoiseBiomeSourceParameterList.DIRECT_CODEC)
                    .fieldOf("preset").forGetter(source -> source.preset)).apply(instance, MultiNoiseBiomeSource::new));

    private final Holder<MultiNoiseBiomeSourceParameterList> preset;

    private MultiNoiseBiomeSource(Holder<MultiNoiseBiomeSourceParameterList> preset) {
        this.preset = preset;
    }

    public static MultiNoiseBiomeSource createFromPreset(Holder<MultiNoiseBiomeSourceParameterList> preset) {
        return new MultiNoiseBiomeSource(preset);
    }

    private Climate.ParameterList<Holder<Biome>> parameters() {
        return preset.value().parameters();
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return parameters().values().stream().map(p -> p.getSecond());
    }

    /** Whether this source uses the given built-in preset. */
    public boolean stable(ResourceKey<MultiNoiseBiomeSourceParameterList> expected) {
        return preset.is(expected);
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        return getNoiseBiome(sampler.sample(quartX, quartY, quartZ));
    }

    public Holder<Biome> getNoiseBiome(Climate.TargetPoint target) {
        return parameters().findValue(target);
    }
}
