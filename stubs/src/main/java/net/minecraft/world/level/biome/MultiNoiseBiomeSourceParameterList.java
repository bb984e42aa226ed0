// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList): named climate tables.
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class MultiNoiseBiomeSourceParameterList {
    /** {"preset": id}; the biomes are looked up in the registries the ops carry. */
    public static final Codec<MultiNoiseBiomeSourceParameterList> DIRECT_CODEC = new Codec<>() {
        private final MapCodec<Preset> preset = Preset.CODEC.fieldOf("preset");

        @Override
        public <T> DataResult<T> encode(MultiNoiseBiomeSourceParameterList input, DynamicOps<T> ops, T prefix) {
            return preset.codec().encode(input.preset, ops, prefix);
        }

        @Override
        public <T> DataResult<Pair<MultiNoiseBiomeSourceParameterList, T>> decode(DynamicOps<T> ops, T input) {
            if (!(ops instanceof RegistryOps<T> registryOps)) return DataResult.error(() -> "Parameter lists need registries");
            Optional<HolderGetter<Biome>> biomes = registryOps.getter(Registries.BIOME);
            if (biomes.isEmpty()) return DataResult.error(() -> "No biome registry");
            return preset.codec().parse(ops, input).map(p -> Pair.of(new MultiNoiseBiomeSourceParameterList(p, biomes.get()), input));
        }
    };

    private final Preset preset;
    private final Climate.ParameterList<Holder<Biome>> parameters;

    public MultiNoiseBiomeSourceParameterList(Preset preset, HolderGetter<Biome> biomes) {
        this.preset = preset;
        this.parameters = preset.provider().apply(key -> biomes.getOrThrow(key));
    }

    public Climate.ParameterList<Holder<Biome>> parameters() {
        return parameters;
    }

    public Preset preset() {
        return preset;
    }

    /** The climate table of every known preset, by biome key. */
    public static Map<Preset, Climate.ParameterList<ResourceKey<Biome>>> knownPresets() {
        return Map.of(Preset.OVERWORLD, Preset.OVERWORLD.provider().apply(key -> key),
                Preset.NETHER, Preset.NETHER.provider().apply(key -> key));
    }

    /** A named climate table, built over whatever stands for a biome. */
    public record Preset(ResourceLocation id, SourceProvider provider) {
        /**
         * Minecraft builds this preset through OverworldBiomeBuilder, with far more biomes and
         * ranges than the stub's table. A lookup can therefore pick a different biome than the
         * game would for the same climate.
         */
        public static final Preset OVERWORLD = new Preset(ResourceLocation.withDefaultNamespace("overworld"), new SourceProvider() {
            @Override
            public <T> Climate.ParameterList<T> apply(Function<ResourceKey<Biome>, T> biomes) {
                return overworld(biomes);
            }
        });
        /** A plain nether table: nether wastes everywhere. */
        public static final Preset NETHER = new Preset(ResourceLocation.withDefaultNamespace("nether"), new SourceProvider() {
            @Override
            public <T> Climate.ParameterList<T> apply(Function<ResourceKey<Biome>, T> biomes) {
                Climate.Parameter any = Climate.Parameter.span(-1.0F, 1.0F);
                return new Climate.ParameterList<>(List.of(Pair.of(
                        Climate.parameters(any, any, any, any, any, any, 0.0F), biomes.apply(Biomes.NETHER_WASTES))));
            }
        });
        public static final Codec<Preset> CODEC = ResourceLocation.CODEC.comapFlatMap(
                id -> id.equals(OVERWORLD.id()) ? DataResult.success(OVERWORLD)
                        : id.equals(NETHER.id()) ? DataResult.success(NETHER)
                        : DataResult.error(() -> "Unknown preset: " + id),
                Preset::id);

        /**
         * A plain overworld table: deep and shallow oceans by temperature off the coast, beaches and
         * stony shores at the coast, rivers along weirdness seams, lush caves and the deep dark
         * underground, and four land biomes inland.
         */
        private static <T> Climate.ParameterList<T> overworld(Function<ResourceKey<Biome>, T> biomes) {
            List<Pair<Climate.ParameterPoint, T>> list = new ArrayList<>();
            Climate.Parameter full = Climate.Parameter.span(-1.0F, 1.0F);
            Climate.Parameter surface = Climate.Parameter.point(0.0F);
            Climate.Parameter deepOcean = Climate.Parameter.span(-1.1F, -0.45F);
            Climate.Parameter ocean = Climate.Parameter.span(-0.45F, -0.19F);
            Climate.Parameter coast = Climate.Parameter.span(-0.19F, -0.11F);
            Climate.Parameter inland = Climate.Parameter.span(-0.11F, 1.0F);
            Climate.Parameter[] temperatures = {Climate.Parameter.span(-1.0F, -0.45F), Climate.Parameter.span(-0.45F, 0.0F),
                    Climate.Parameter.span(0.0F, 0.45F), Climate.Parameter.span(0.45F, 1.0F)};
            List<ResourceKey<Biome>> deep = List.of(Biomes.DEEP_FROZEN_OCEAN, Biomes.DEEP_COLD_OCEAN, Biomes.DEEP_LUKEWARM_OCEAN, Biomes.DEEP_OCEAN);
            List<ResourceKey<Biome>> shallow = List.of(Biomes.FROZEN_OCEAN, Biomes.COLD_OCEAN, Biomes.LUKEWARM_OCEAN, Biomes.WARM_OCEAN);
            List<ResourceKey<Biome>> land = List.of(Biomes.SNOWY_PLAINS, Biomes.FOREST, Biomes.PLAINS, Biomes.DESERT);
            for (int t = 0; t < 4; t++) {
                add(list, biomes, deep.get(t), temperatures[t], full, deepOcean, full, surface, full);
                add(list, biomes, shallow.get(t), temperatures[t], full, ocean, full, surface, full);
                add(list, biomes, land.get(t), temperatures[t], full, inland, full, surface, full);
            }
            add(list, biomes, Biomes.OCEAN, Climate.Parameter.span(-0.2F, 0.2F), full, ocean, full, surface, full);
            add(list, biomes, Biomes.SNOWY_BEACH, temperatures[0], full, coast, Climate.Parameter.span(-1.0F, 0.5F), surface, full);
            add(list, biomes, Biomes.BEACH, Climate.Parameter.span(-0.45F, 1.0F), full, coast, Climate.Parameter.span(-1.0F, 0.5F), surface, full);
            add(list, biomes, Biomes.STONY_SHORE, full, full, coast, Climate.Parameter.span(0.5F, 1.0F), surface, full);
            Climate.Parameter seam = Climate.Parameter.span(-0.05F, 0.05F);
            add(list, biomes, Biomes.FROZEN_RIVER, temperatures[0], full, inland, full, surface, seam);
            add(list, biomes, Biomes.RIVER, Climate.Parameter.span(-0.45F, 1.0F), full, inland, full, surface, seam);
            Climate.Parameter underground = Climate.Parameter.span(0.2F, 0.9F);
            add(list, biomes, Biomes.LUSH_CAVES, full, Climate.Parameter.span(0.7F, 1.0F), inland, full, underground, full);
            add(list, biomes, Biomes.DEEP_DARK, full, full, inland, Climate.Parameter.span(-1.0F, -0.375F), Climate.Parameter.point(1.1F), full);
            return new Climate.ParameterList<>(list);
        }

        private static <T> void add(List<Pair<Climate.ParameterPoint, T>> list, Function<ResourceKey<Biome>, T> biomes,
                ResourceKey<Biome> biome, Climate.Parameter temperature, Climate.Parameter humidity, Climate.Parameter continentalness,
                Climate.Parameter erosion, Climate.Parameter depth, Climate.Parameter weirdness) {
            list.add(Pair.of(Climate.parameters(temperature, humidity, continentalness, erosion, depth, weirdness, 0.0F), biomes.apply(biome)));
        }
    }

    /** Builds a preset's table over some stand-in for a biome. */
    public interface SourceProvider {
        <T> Climate.ParameterList<T> apply(Function<ResourceKey<Biome>, T> biomes);
    }
}
