// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.CommonLevelAccessor): a level that can be read and written.
package net.minecraft.world.level;

public interface CommonLevelAccessor extends LevelReader {
}
