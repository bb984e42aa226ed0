// Stand-in for Minecraft 1.21.1 (net.minecraft.util.valueproviders.TrapezoidFloat): a trapezoid distribution over [min, max] with a flat top of width plateau.
package net.minecraft.util.valueproviders;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.util.RandomSource;

public class TrapezoidFloat extends FloatProvider {
    public static final MapCodec<TrapezoidFloat> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.FLOAT.fieldOf("min").forGetter((TrapezoidFloat p) -> p.min),
            Codec.FLOAT.fieldOf("max").forGetter((TrapezoidFloat p) -> p.max),
            Codec.FLOAT.fieldOf("plateau").forGetter((TrapezoidFloat p) -> p.plateau))
            .apply(i, TrapezoidFloat::new));
    private final float min;
    private final float max;
    private final float plateau;

    private TrapezoidFloat(float min, float max, float plateau) {
        this.min = min;
        this.max = max;
        this.plateau = plateau;
    }

    /** The sum of two uniform draws whose widths differ by the plateau. */
    @Override
    public float sample(RandomSource random) {
        float range = max - min;
        float slope = (range - plateau) / 2.0F;
        float rest = range - slope;
        return min + random.nextFloat() * rest + random.nextFloat() * slope;
    }

    @Override
    public FloatProviderType<?> getType() {
        return FloatProviderType.TRAPEZOID;
    }
}
