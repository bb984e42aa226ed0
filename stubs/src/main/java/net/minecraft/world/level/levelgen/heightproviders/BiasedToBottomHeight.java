// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.heightproviders.BiasedToBottomHeight): a Y between two anchors, biased towards the bottom (inner narrows the top).
package net.minecraft.world.level.levelgen.heightproviders;

import com.mojang.serialization.MapCodec;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

public class BiasedToBottomHeight extends AnchoredHeight {
    public static final MapCodec<BiasedToBottomHeight> CODEC = codec("inner", 1, BiasedToBottomHeight::new);

    private BiasedToBottomHeight(VerticalAnchor minInclusive, VerticalAnchor maxInclusive, int extra) {
        super(minInclusive, maxInclusive, extra);
    }

    @Override
    public int sample(RandomSource random, WorldGenerationContext context) {
        int min = minInclusive.resolveY(context);
        int max = maxInclusive.resolveY(context);
        // Returns min without the warning that Minecraft logs for an empty range.
        if (max - min - extra + 1 <= 0) return min;
        int upper = random.nextInt(max - min - extra + 1);
        return random.nextInt(upper + extra) + min;
    }

    @Override
    public HeightProviderType<?> getType() {
        return HeightProviderType.BIASED_TO_BOTTOM;
    }
}
