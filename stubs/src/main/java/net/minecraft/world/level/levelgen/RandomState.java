// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.RandomState): the seeded noise state of one level's generator.
package net.minecraft.world.level.levelgen;

public final class RandomState {
}
