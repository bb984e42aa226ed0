// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.chunk.status.WorldGenContext): the level and generator a chunk step runs with.
package net.minecraft.world.level.chunk.status;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public record WorldGenContext(ServerLevel level, ChunkGenerator generator) {
}
