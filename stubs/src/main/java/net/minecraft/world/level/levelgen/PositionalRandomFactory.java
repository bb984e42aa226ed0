// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.PositionalRandomFactory): a random source per block position.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

@FunctionalInterface
public interface PositionalRandomFactory {
    RandomSource at(int x, int y, int z);
}
