// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.ServerLevelAccessor): a level accessor that knows its server level.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel getLevel();
}
