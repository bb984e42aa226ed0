// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block.IronBarsBlock): bars and panes.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

/**
 * No updateShape here; Minecraft's bars join neighbouring panes, walls and sturdy faces.
 */
public class IronBarsBlock extends CrossCollisionBlock {
    public static final MapCodec<IronBarsBlock> CODEC = simpleCodec(IronBarsBlock::new);

    public IronBarsBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(NORTH, false).setValue(EAST, false)
                .setValue(SOUTH, false).setValue(WEST, false).setValue(WATERLOGGED, false));
    }

    @Override
    protected MapCodec<? extends IronBarsBlock> codec() {
        return CODEC;
    }
}
