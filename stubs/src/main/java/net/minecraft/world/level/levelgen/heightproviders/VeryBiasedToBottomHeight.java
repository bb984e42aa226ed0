// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.heightproviders.VeryBiasedToBottomHeight): a Y between two anchors, strongly biased towards the bottom.
package net.minecraft.world.level.levelgen.heightproviders;

import com.mojang.serialization.MapCodec;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

public class VeryBiasedToBottomHeight extends AnchoredHeight {
    public static final MapCodec<VeryBiasedToBottomHeight> CODEC = codec("inner", 1, VeryBiasedToBottomHeight::new);

    private VeryBiasedToBottomHeight(VerticalAnchor minInclusive, VerticalAnchor maxInclusive, int extra) {
        super(minInclusive, maxInclusive, extra);
    }

    @Override
    public int sample(RandomSource random, WorldGenerationContext context) {
        int min = minInclusive.resolveY(context);
        int max = maxInclusive.resolveY(context);
        // When the range is too small for the inner offset, this stub returns min silently, while
        // the game also logs an empty-range warning.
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
