// Stand-in for Minecraft 1.21.1 (net.minecraft.server.level.GeneratingChunkMap): the generation side of the chunk map, runs the generation steps.
package net.minecraft.server.level;

public interface GeneratingChunkMap {
    /** Runs one generation step on the holder's chunk; done with the chunk once the step's work is. */
    java.util.concurrent.CompletableFuture<net.minecraft.world.level.chunk.ChunkAccess> applyStep(GenerationChunkHolder holder,
            net.minecraft.world.level.chunk.status.ChunkStep step, net.minecraft.util.StaticCache2D<GenerationChunkHolder> cache);
}
