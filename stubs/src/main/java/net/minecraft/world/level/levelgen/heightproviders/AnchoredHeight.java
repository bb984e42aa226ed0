// Stand-in helper for Minecraft 1.21.1's height providers: the two anchors and the one int parameter that three of them share, with their codec.
package net.minecraft.world.level.levelgen.heightproviders;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.world.level.levelgen.VerticalAnchor;

abstract class AnchoredHeight extends HeightProvider {
    interface Factory<P extends AnchoredHeight> {
        P create(VerticalAnchor minInclusive, VerticalAnchor maxInclusive, int extra);
    }

    final VerticalAnchor minInclusive;
    final VerticalAnchor maxInclusive;
    final int extra;

    AnchoredHeight(VerticalAnchor minInclusive, VerticalAnchor maxInclusive, int extra) {
        this.minInclusive = minInclusive;
        this.maxInclusive = maxInclusive;
        this.extra = extra;
    }

    /**
     * The extra field is read as any int. Minecraft's inner field accepts only 1 or more, so zero
     * or negative values decode here but fail there.
     */
    static <P extends AnchoredHeight> MapCodec<P> codec(String extraField, int defaultExtra, Factory<P> factory) {
        return RecordCodecBuilder.mapCodec(i -> i.group(
                VerticalAnchor.CODEC.fieldOf("min_inclusive").forGetter((P p) -> p.minInclusive),
                VerticalAnchor.CODEC.fieldOf("max_inclusive").forGetter((P p) -> p.maxInclusive),
                Codec.INT.optionalFieldOf(extraField, defaultExtra).forGetter((P p) -> p.extra))
                .apply(i, factory::create));
    }
}
