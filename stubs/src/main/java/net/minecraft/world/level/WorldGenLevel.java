// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.WorldGenLevel): the level a feature writes into during generation.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();

    ServerLevel getLevel();

    /** Whether generation may write here; the stand-in's regions allow every position they reach. */
    default boolean ensureCanWrite(net.minecraft.core.BlockPos pos) {
        return true;
    }

    default net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getBiome(net.minecraft.core.BlockPos pos) {
        return getLevel().getBiome(pos);
    }
}
