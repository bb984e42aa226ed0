// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.WorldGenLevel): the level a feature writes into during generation.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface WorldGenLevel extends LevelAccessor {
    long getSeed();

    ServerLevel getLevel();
}
