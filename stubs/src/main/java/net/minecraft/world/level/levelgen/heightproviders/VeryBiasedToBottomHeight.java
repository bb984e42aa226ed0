// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.heightproviders.VeryBiasedToBottomHeight): a Y between two anchors, strongly biased towards the bottom.
package net.minecraft.world.level.levelgen.heightproviders;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

public class VeryBiasedToBottomHeight extends HeightProvider {
    public static final MapCodec<VeryBiasedToBottomHeight> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            VerticalAnchor.CODEC.fieldOf("min_inclusive").forGetter((VeryBiasedToBottomHeight p) -> p.minInclusive),
            VerticalAnchor.CODEC.fieldOf("max_inclusive").forGetter((VeryBiasedToBottomHeight p) -> p.maxInclusive),
            Codec.INT.optionalFieldOf("inner", 1).forGetter((VeryBiasedToBottomHeight p) -> p.extra))
            .apply(i, VeryBiasedToBottomHeight::new));
    private final VerticalAnchor minInclusive;
    private final VerticalAnchor maxInclusive;
    private final int extra;

    private VeryBiasedToBottomHeight(VerticalAnchor minInclusive, VerticalAnchor maxInclusive, int extra) {
        this.minInclusive = minInclusive;
        this.maxInclusive = maxInclusive;
        this.extra = extra;
    }

    @Override
    public int sample(RandomSource random, WorldGenerationContext context) {
        int min = minInclusive.resolveY(context);
        int max = maxInclusive.resolveY(context);
        if (max - min - extra + 1 <= 0) return min;
        int first = between(random, min + extra, max);
        int second = between(random, min, first - 1);
        return between(random, min, second - 1 + extra);
    }

    private static int between(RandomSource random, int low, int high) {
        return low >= high ? low : low + random.nextInt(high - low + 1);
    }

    @Override
    public HeightProviderType<?> getType() {
        return HeightProviderType.VERY_BIASED_TO_BOTTOM;
    }
}
