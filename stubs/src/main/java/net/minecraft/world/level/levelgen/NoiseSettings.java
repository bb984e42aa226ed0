// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.NoiseSettings): the vertical range and the cell size of the terrain noise.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.QuartPos;
import net.minecraft.world.level.LevelHeightAccessor;

public record NoiseSettings(int minY, int height, int noiseSizeHorizontal, int noiseSizeVertical) {
    public int getCellHeight() {
        return QuartPos.toBlock(noiseSizeVertical);
    }

    public int getCellWidth() {
        return QuartPos.toBlock(noiseSizeHorizontal);
    }

    /** These settings cut down to the part of the range that lies inside the level's build height. */
    public NoiseSettings clampToHeightAccessor(LevelHeightAccessor level) {
        int bottom = Math.max(minY, level.getMinBuildHeight());
        int top = Math.min(minY + height, level.getMaxBuildHeight());
        return new NoiseSettings(bottom, top - bottom, noiseSizeHorizontal, noiseSizeVertical);
    }
}
