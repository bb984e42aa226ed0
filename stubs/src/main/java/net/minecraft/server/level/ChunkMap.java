// Stand-in for Minecraft 1.21.1 (net.minecraft.server.level.ChunkMap): the chunk holders of a level, named only as a mixin target.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

public class ChunkMap implements GeneratingChunkMap {
    private final Long2ObjectLinkedOpenHashMap<ChunkHolder> pendingUnloads = new Long2ObjectLinkedOpenHashMap<>();
}
