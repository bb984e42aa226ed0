// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.storage.ServerLevelData): the overworld's saved settings (spawn, initialized).
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

public interface ServerLevelData {
    boolean isInitialized();

    void setInitialized(boolean initialized);

    BlockPos getSpawnPos();

    float getSpawnAngle();

    void setSpawn(BlockPos pos, float angle);
}
