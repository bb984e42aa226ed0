// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.chunk.status.ChunkStep): one generation step and the status it reaches.
package net.minecraft.world.level.chunk.status;

public record ChunkStep(ChunkStatus targetStatus) {
    /** Only the chunk itself (radius 0) at the target status: the stand-in needs no neighbours. */
    public ChunkDependencies accumulatedDependencies() {
        return new ChunkDependencies(java.util.List.of(targetStatus));
    }
}
