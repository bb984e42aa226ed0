/*
 * A fallen-trunk configuration decodes through a codec that keeps both lengths within 1 to 16 and
 * rejects a minimum above the maximum. Because of this, FallenTreeFeature's length draw always
 * gets a positive bound.
 */
package de.quavero.dtc.biomes.worldgen.port211;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/**
 * A fallen trunk: the log block and the trunk length range in blocks (both ends inclusive).
 */
public record FallenTreeConfiguration(Block trunk, int minLength, int maxLength) implements FeatureConfiguration
{
    /**
     * The validate step runs after the fields decode. For example, min_length 5 with max_length 3
     * yields a DataResult error, while equal values give a fixed trunk length.
     */
    public static final Codec<FallenTreeConfiguration> CODEC = RecordCodecBuilder.<FallenTreeConfiguration>create(instance -> instance.group(
        BuiltInRegistries.BLOCK.byNameCodec().fieldOf("trunk").forGetter(FallenTreeConfiguration::trunk),
        Codec.intRange(1, 16).fieldOf("min_length").forGetter(FallenTreeConfiguration::minLength),
        Codec.intRange(1, 16).fieldOf("max_length").forGetter(FallenTreeConfiguration::maxLength)
    ).apply(instance, FallenTreeConfiguration::new)).validate(config -> config.minLength() <= config.maxLength()
        ? com.mojang.serialization.DataResult.success(config)
        : com.mojang.serialization.DataResult.error(() -> "min_length above max_length"));
}
