// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.storage.WorldData): the save's level.dat data.
package net.minecraft.world.level.storage;

public interface WorldData {
    ServerLevelData overworldData();

    net.minecraft.world.level.levelgen.WorldOptions worldGenOptions();
}
