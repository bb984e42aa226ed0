// Stand-in for Minecraft 1.21.1 (net.minecraft.server.level.ChunkTaskPriorityQueueSorter): the chunk task sorter, named only as a mixin target.
package net.minecraft.server.level;

public class ChunkTaskPriorityQueueSorter {
}
