// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.NoiseGeneratorSettings): a noise generator's settings (the noise router comes from RandomState, so it is not read from the data).
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Minecraft's record, this one has no noise router and no flags for mob generation,
 * aquifers, ore veins or the legacy random source.
 */
public record NoiseGeneratorSettings(NoiseSettings noiseSettings, BlockState defaultBlock, BlockState defaultFluid,
        SurfaceRules.RuleSource surfaceRule, List<Climate.ParameterPoint> spawnTarget, int seaLevel) {
    /** A block state as {"Name": id}; properties are not read. */
    private static final Codec<BlockState> STATE = BuiltInRegistries.BLOCK.byNameCodec().fieldOf("Name").codec()
            .xmap(block -> block.defaultBlockState(), BlockState::getBlock);
    /**
     * surface_rule may be left out here and falls back to the overworld rules, while Minecraft
     * requires it.
     */
    public static final Codec<NoiseGeneratorSettings> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            NoiseSettings.CODEC.fieldOf("noise").forGetter(NoiseGeneratorSettings::noiseSettings),
            STATE.fieldOf("default_block").forGetter(NoiseGeneratorSettings::defaultBlock),
            STATE.fieldOf("default_fluid").forGetter(NoiseGeneratorSettings::defaultFluid),
            SurfaceRules.RuleSource.CODEC.optionalFieldOf("surface_rule").xmap(rule -> rule.orElseGet(net.minecraft.data.worldgen.SurfaceRuleData::overworld), java.util.Optional::of)
                    .forGetter(NoiseGeneratorSettings::surfaceRule),
            Climate.ParameterPoint.CODEC.listOf().optionalFieldOf("spawn_target", List.of()).forGetter(NoiseGeneratorSettings::spawnTarget),
            Codec.INT.fieldOf("sea_level").forGetter(NoiseGeneratorSettings::seaLevel)).apply(i, NoiseGeneratorSettings::new));
    public static final Codec<Holder<NoiseGeneratorSettings>> CODEC = RegistryFileCodec.create(Registries.NOISE_SETTINGS, DIRECT_CODEC);
    public static final ResourceKey<NoiseGeneratorSettings> OVERWORLD = key("overworld");
    public static final ResourceKey<NoiseGeneratorSettings> NETHER = key("nether");
    public static final ResourceKey<NoiseGeneratorSettings> END = key("end");

    private static ResourceKey<NoiseGeneratorSettings> key(String path) {
        return ResourceKey.create(Registries.NOISE_SETTINGS, ResourceLocation.withDefaultNamespace(path));
    }
}
