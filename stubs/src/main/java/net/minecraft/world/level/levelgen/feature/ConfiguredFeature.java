// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.feature.ConfiguredFeature): a feature with its configuration, as the data names it.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public record ConfiguredFeature<FC extends FeatureConfiguration, F extends Feature<FC>>(F feature, FC config) {
    /** {"type": feature id, "config": the feature's configuration}. */
    public static final Codec<ConfiguredFeature<?, ?>> DIRECT_CODEC = Codec.lazyInitialized(() -> BuiltInRegistries.FEATURE.byNameCodec()
            .dispatch(ConfiguredFeature::feature, ConfiguredFeature::codecOf));
    public static final Codec<net.minecraft.core.Holder<ConfiguredFeature<?, ?>>> CODEC =
            net.minecraft.resources.RegistryFileCodec.create(net.minecraft.core.registries.Registries.CONFIGURED_FEATURE, DIRECT_CODEC);

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static com.mojang.serialization.MapCodec<ConfiguredFeature<?, ?>> codecOf(Feature<?> feature) {
        Feature raw = feature;
        return raw.configuredCodec().fieldOf("config").xmap(config -> new ConfiguredFeature(raw, (FeatureConfiguration) config),
                configured -> ((ConfiguredFeature) configured).config());
    }

    /**
     * The generator is ignored here, and no write check is made at origin. Minecraft returns false
     * where the level cannot write, and it passes the generator into the context.
     */
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return feature.place(new FeaturePlaceContext<>(level, random, origin, config));
    }
}
