// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.NoiseColumn): one generated column of block states from minY up.
package net.minecraft.world.level;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class NoiseColumn {
    private final int minY;
    private final BlockState[] column;

    public NoiseColumn(int minY, BlockState[] column) {
        this.minY = minY;
        this.column = column;
    }

    public void setBlock(int y, BlockState state) {
        int i = y - minY;
        if (i < 0 || i >= column.length) throw new IllegalArgumentException("Outside of column height: " + y);
        column[i] = state;
    }

    /** The state at height y; outside the column, air. */
    public BlockState getBlock(int y) {
        int i = y - minY;
        return i < 0 || i >= column.length || column[i] == null ? Blocks.AIR.defaultBlockState() : column[i];
    }
}
