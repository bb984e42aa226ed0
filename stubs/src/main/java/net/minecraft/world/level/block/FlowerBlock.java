// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block.FlowerBlock): the small flowers.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

/**
 * Holds no stew effect, unlike Minecraft's flowers.
 */
public class FlowerBlock extends Block {
    public static final MapCodec<FlowerBlock> CODEC = simpleCodec(FlowerBlock::new);

    public FlowerBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends FlowerBlock> codec() {
        return CODEC;
    }
}
