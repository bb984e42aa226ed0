// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.VerticalAnchor): a Y given absolute, above the bottom or below the top.
package net.minecraft.world.level.levelgen;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;

/**
 * CODEC accepts any int and lets the first key win, whereas Minecraft's range-checks each value
 * and rejects data with more than one key.
 */
public interface VerticalAnchor {
    /** {"absolute": y}, {"above_bottom": n} or {"below_top": n}. */
    Codec<VerticalAnchor> CODEC = Codec.either(Codec.INT.fieldOf("absolute").codec(),
            Codec.either(Codec.INT.fieldOf("above_bottom").codec(), Codec.INT.fieldOf("below_top").codec()))
            .xmap(e -> e.map(Absolute::new, inner -> inner.map(AboveBottom::new, BelowTop::new)),
                    a -> a instanceof Absolute(int y) ? Either.left(y)
                            : Either.right(a instanceof AboveBottom(int offset) ? Either.left(offset) : Either.right(((BelowTop) a).offset())));

    int resolveY(WorldGenerationContext context);

    record Absolute(int y) implements VerticalAnchor {
        @Override
        public int resolveY(WorldGenerationContext context) {
            return y;
        }
    }

    record AboveBottom(int offset) implements VerticalAnchor {
        @Override
        public int resolveY(WorldGenerationContext context) {
            return context.getMinGenY() + offset;
        }
    }

    record BelowTop(int offset) implements VerticalAnchor {
        @Override
        public int resolveY(WorldGenerationContext context) {
            return context.getGenDepth() - 1 + context.getMinGenY() - offset;
        }
    }
}
