// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.dimension.DimensionType): the build-height bounds of a dimension.
package net.minecraft.world.level.dimension;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;

/** A dimension type of data/<ns>/dimension_type/: the stand-in keeps its lowest block and height. */
public record DimensionType(int minY, int height) {
    public static final int MIN_Y = -2032;
    public static final int MAX_Y = 2031;
    public static final Codec<DimensionType> DIRECT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(MIN_Y, MAX_Y).fieldOf("min_y").forGetter(DimensionType::minY),
            Codec.intRange(16, MAX_Y - MIN_Y + 1).fieldOf("height").forGetter(DimensionType::height)).apply(instance, DimensionType::new));
    public static final Codec<Holder<DimensionType>> CODEC = RegistryFileCodec.create(Registries.DIMENSION_TYPE, DIRECT_CODEC);
}
