// Stand-in for Minecraft 1.21.1 (net.minecraft.server.level.GeneratingChunkMap): the generation side of the chunk map, named only in a mixin signature.
package net.minecraft.server.level;

public interface GeneratingChunkMap {
}
