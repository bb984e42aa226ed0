// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.chunk.status.ChunkDependencies): the statuses neighbours must reach, by distance.
package net.minecraft.world.level.chunk.status;

import java.util.List;

public record ChunkDependencies(List<ChunkStatus> dependencyByRadius) {
    public int size() {
        return dependencyByRadius.size();
    }

    /** The status a chunk at this distance must have reached. */
    public ChunkStatus get(int distance) {
        return dependencyByRadius.get(distance);
    }
}
