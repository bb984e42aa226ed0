// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block.ColoredFallingBlock): sand and gravel.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

/**
 * No dust colour here, unlike the game's constructor and codec.
 */
public class ColoredFallingBlock extends FallingBlock {
    public static final MapCodec<ColoredFallingBlock> CODEC = simpleCodec(ColoredFallingBlock::new);

    public ColoredFallingBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends ColoredFallingBlock> codec() {
        return CODEC;
    }
}
