// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.biome.TheEndBiomeSource): the End's biomes; the stand-in answers with its central biome (minecraft:the_end) everywhere.
package net.minecraft.world.level.biome;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class TheEndBiomeSource extends BiomeSource {
    /** Only a type in data: the biome comes from the registries the ops carry. */
    public static final MapCodec<TheEndBiomeSource> CODEC = new MapCodec<>() {
        @Override
        public <T> Stream<T> keys(DynamicOps<T> ops) {
            return Stream.empty();
        }

        @Override
        public <T> DataResult<TheEndBiomeSource> decode(DynamicOps<T> ops, MapLike<T> input) {
            ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("the_end"));
            return (ops instanceof RegistryOps<T> registryOps ? registryOps.getter(Registries.BIOME).flatMap(biomes -> biomes.get(key)) : Optional.<Holder.Reference<Biome>>empty())
                    .map(end -> DataResult.success(new TheEndBiomeSource(end)))
                    .orElseGet(() -> DataResult.error(() -> "Missing biome " + key.location()));
        }

        @Override
        public <T> RecordBuilder<T> encode(TheEndBiomeSource input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
            return prefix;
        }
    };
    private final Holder<Biome> end;

    public TheEndBiomeSource(Holder<Biome> end) {
        this.end = end;
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    /**
     * Minecraft lists five End biomes here: the end, end highlands, end midlands, small end
     * islands and end barrens.
     */
    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return Stream.of(end);
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        return end;
    }
}
