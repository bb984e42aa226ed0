// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.biome.FixedBiomeSource): one biome everywhere.
package net.minecraft.world.level.biome;

import com.mojang.serialization.MapCodec;
import java.util.stream.Stream;
import net.minecraft.core.Holder;

public class FixedBiomeSource extends BiomeSource {
    public static final MapCodec<FixedBiomeSource> CODEC = net.minecraft.resources.RegistryFileCodec.create(net.minecraft.core.registries.Registries.BIOME, Biome.DIRECT_CODEC)
            .fieldOf("biome").xmap(FixedBiomeSource::new, source -> source.biome);
    private final Holder<Biome> biome;

    public FixedBiomeSource(Holder<Biome> biome) {
        this.biome = biome;
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return Stream.of(biome);
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        return biome;
    }
}
