// Stand-in for Minecraft 1.21.1 (net.minecraft.util.valueproviders.ClampedNormalFloat): a normal distribution clamped to [min, max].
package net.minecraft.util.valueproviders;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.util.RandomSource;

public class ClampedNormalFloat extends FloatProvider {
    /**
     * Any min and max are read here, while Minecraft's codec rejects max below min; such a
     * provider decodes in this stub, and sample then returns min on every draw.
     */
    public static final MapCodec<ClampedNormalFloat> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.FLOAT.fieldOf("mean").forGetter((ClampedNormalFloat p) -> p.mean),
            Codec.FLOAT.fieldOf("deviation").forGetter((ClampedNormalFloat p) -> p.deviation),
            Codec.FLOAT.fieldOf("min").forGetter((ClampedNormalFloat p) -> p.min),
            Codec.FLOAT.fieldOf("max").forGetter((ClampedNormalFloat p) -> p.max))
            .apply(i, ClampedNormalFloat::new));
    private final float mean;
    private final float deviation;
    private final float min;
    private final float max;

    private ClampedNormalFloat(float mean, float deviation, float min, float max) {
        this.mean = mean;
        this.deviation = deviation;
        this.min = min;
        this.max = max;
    }

    @Override
    public float sample(RandomSource random) {
        return Math.max(min, Math.min(max, (float) (mean + random.nextGaussian() * deviation)));
    }

    @Override
    public FloatProviderType<?> getType() {
        return FloatProviderType.CLAMPED_NORMAL;
    }
}
