// Stand-in for Minecraft 1.21.1 (net.minecraft.client.color.block.BlockColors): the registered block tints.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    private final Map<Block, BlockColor> blockColors = new HashMap<>();

    /** The host's own tints the client starts with: the leaves' foliage colours (evergreen, birch, and the default foliage, as the stand-in's biomes carry no foliage colour). */
    public static BlockColors createDefault() {
        BlockColors colors = new BlockColors();
        colors.register((state, level, pos, tint) -> 0xFF619961, net.minecraft.world.level.block.Blocks.SPRUCE_LEAVES);
        colors.register((state, level, pos, tint) -> 0xFF80A755, net.minecraft.world.level.block.Blocks.BIRCH_LEAVES);
        colors.register((state, level, pos, tint) -> 0xFF48B518, net.minecraft.world.level.block.Blocks.OAK_LEAVES,
                net.minecraft.world.level.block.Blocks.JUNGLE_LEAVES, net.minecraft.world.level.block.Blocks.ACACIA_LEAVES,
                net.minecraft.world.level.block.Blocks.DARK_OAK_LEAVES);
        return colors;
    }

    public void register(BlockColor color, Block... blocks) {
        for (Block block : blocks) blockColors.put(block, color);
    }

    /** The tint of the state, or -1 (no tint) when its block has none. */
    public int getColor(BlockState state, BlockAndTintGetter level, BlockPos pos, int tintIndex) {
        BlockColor color = blockColors.get(state.getBlock());
        return color == null ? -1 : color.getColor(state, level, pos, tintIndex);
    }
}
