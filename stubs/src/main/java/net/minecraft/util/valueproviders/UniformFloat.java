// Stand-in for Minecraft 1.21.1 (net.minecraft.util.valueproviders.UniformFloat): evenly spread in [min, max).
package net.minecraft.util.valueproviders;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.util.RandomSource;

public class UniformFloat extends FloatProvider {
    public static final MapCodec<UniformFloat> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.FLOAT.fieldOf("min_inclusive").forGetter((UniformFloat p) -> p.min),
            Codec.FLOAT.fieldOf("max_exclusive").forGetter((UniformFloat p) -> p.max))
            .apply(i, UniformFloat::new));
    private final float min;
    private final float max;

    private UniformFloat(float min, float max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Minecraft's of and codec reject max not above min, but this stub does not, so min 2 and max
     * 1 samples in (1, 2].
     */
    public static UniformFloat of(float min, float max) {
        return new UniformFloat(min, max);
    }

    @Override
    public float sample(RandomSource random) {
        return min + random.nextFloat() * (max - min);
    }

    @Override
    public FloatProviderType<?> getType() {
        return FloatProviderType.UNIFORM;
    }
}
