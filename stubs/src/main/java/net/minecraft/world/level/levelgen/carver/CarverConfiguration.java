// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.carver.CarverConfiguration): what every carver is configured with.
package net.minecraft.world.level.levelgen.carver;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.valueproviders.FloatProvider;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.heightproviders.HeightProvider;

/**
 * Minecraft's CarverConfiguration extends ProbabilityFeatureConfiguration, but this one implements
 * no feature-configuration type.
 */
public class CarverConfiguration {
    public static final MapCodec<CarverConfiguration> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.floatRange(0.0F, 1.0F).fieldOf("probability").forGetter((CarverConfiguration c) -> c.probability),
            HeightProvider.CODEC.fieldOf("y").forGetter((CarverConfiguration c) -> c.y),
            FloatProvider.CODEC.fieldOf("yScale").forGetter((CarverConfiguration c) -> c.yScale),
            VerticalAnchor.CODEC.fieldOf("lava_level").forGetter((CarverConfiguration c) -> c.lavaLevel),
            CarverDebugSettings.CODEC.optionalFieldOf("debug_settings", CarverDebugSettings.DEFAULT).forGetter((CarverConfiguration c) -> c.debugSettings),
            RegistryCodecs.homogeneousList(Registries.BLOCK).fieldOf("replaceable").forGetter((CarverConfiguration c) -> c.replaceable))
            .apply(i, CarverConfiguration::new));

    public final float probability;
    public final HeightProvider y;
    public final FloatProvider yScale;
    public final VerticalAnchor lavaLevel;
    public final CarverDebugSettings debugSettings;
    public final HolderSet<Block> replaceable;

    public CarverConfiguration(float probability, HeightProvider y, FloatProvider yScale, VerticalAnchor lavaLevel,
            CarverDebugSettings debugSettings, HolderSet<Block> replaceable) {
        this.probability = probability;
        this.y = y;
        this.yScale = yScale;
        this.lavaLevel = lavaLevel;
        this.debugSettings = debugSettings;
        this.replaceable = replaceable;
    }
}
