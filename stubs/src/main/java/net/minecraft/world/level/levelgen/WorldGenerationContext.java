// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.WorldGenerationContext): the height range a generator fills.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;

public class WorldGenerationContext {
    private final int minY;
    private final int height;

    /**
     * The generator is ignored here, whereas Minecraft also clamps both values to the generator's
     * range.
     */
    public WorldGenerationContext(net.minecraft.world.level.chunk.ChunkGenerator generator, LevelHeightAccessor level) {
        this.minY = level.getMinBuildHeight();
        this.height = level.getHeight();
    }

    public int getMinGenY() {
        return minY;
    }

    public int getGenDepth() {
        return height;
    }
}
