// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.heightproviders.TrapezoidHeight): a Y between two anchors in a trapezoid distribution with a flat top of width plateau.
package net.minecraft.world.level.levelgen.heightproviders;

import com.mojang.serialization.MapCodec;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

public class TrapezoidHeight extends AnchoredHeight {
    public static final MapCodec<TrapezoidHeight> CODEC = codec("plateau", 0, TrapezoidHeight::new);

    private TrapezoidHeight(VerticalAnchor minInclusive, VerticalAnchor maxInclusive, int extra) {
        super(minInclusive, maxInclusive, extra);
    }

    @Override
    public int sample(RandomSource random, WorldGenerationContext context) {
        int min = minInclusive.resolveY(context);
        int max = maxInclusive.resolveY(context);
        // An empty range (min above max) gives min here without the warning the game logs for it.
        if (min > max) return min;
        int range = max - min;
        if (extra >= range) return min + random.nextInt(range + 1);
        int slope = (range - extra) / 2;
        int rest = range - slope;
        return min + random.nextInt(rest + 1) + random.nextInt(slope + 1);
    }

    @Override
    public HeightProviderType<?> getType() {
        return HeightProviderType.TRAPEZOID;
    }
}
