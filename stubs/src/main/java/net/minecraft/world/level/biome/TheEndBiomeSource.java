// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.biome.TheEndBiomeSource): the End's biomes; the stand-in answers with its central biome everywhere.
package net.minecraft.world.level.biome;

import com.mojang.serialization.MapCodec;
import java.util.stream.Stream;
import net.minecraft.core.Holder;

public class TheEndBiomeSource extends BiomeSource {
    private final Holder<Biome> end;

    public TheEndBiomeSource(Holder<Biome> end) {
        this.end = end;
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        throw new UnsupportedOperationException("the stand-in End source is not written to data");
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return Stream.of(end);
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        return end;
    }
}
