// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.heightproviders.BiasedToBottomHeight): a Y between two anchors, biased towards the bottom (inner narrows the top).
package net.minecraft.world.level.levelgen.heightproviders;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

public class BiasedToBottomHeight extends HeightProvider {
    public static final MapCodec<BiasedToBottomHeight> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            VerticalAnchor.CODEC.fieldOf("min_inclusive").forGetter((BiasedToBottomHeight p) -> p.minInclusive),
            VerticalAnchor.CODEC.fieldOf("max_inclusive").forGetter((BiasedToBottomHeight p) -> p.maxInclusive),
            Codec.INT.optionalFieldOf("inner", 1).forGetter((BiasedToBottomHeight p) -> p.extra))
            .apply(i, BiasedToBottomHeight::new));
    private final VerticalAnchor minInclusive;
    private final VerticalAnchor maxInclusive;
    private final int extra;

    private BiasedToBottomHeight(VerticalAnchor minInclusive, VerticalAnchor maxInclusive, int extra) {
        this.minInclusive = minInclusive;
        this.maxInclusive = maxInclusive;
        this.extra = extra;
    }

    @Override
    public int sample(RandomSource random, WorldGenerationContext context) {
        int min = minInclusive.resolveY(context);
        int max = maxInclusive.resolveY(context);
        if (max - min - extra + 1 <= 0) return min;
        int upper = random.nextInt(max - min - extra + 1);
        return random.nextInt(upper + extra) + min;
    }

    @Override
    public HeightProviderType<?> getType() {
        return HeightProviderType.BIASED_TO_BOTTOM;
    }
}
