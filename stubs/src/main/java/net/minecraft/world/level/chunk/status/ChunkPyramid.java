// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.chunk.status.ChunkPyramid): the generation steps per status; the stand-in generates a chunk whole, with no neighbour dependencies.
package net.minecraft.world.level.chunk.status;

public final class ChunkPyramid {
    public static final ChunkPyramid GENERATION_PYRAMID = new ChunkPyramid();

    private final java.util.Map<ChunkStatus, ChunkStep> steps = new java.util.concurrent.ConcurrentHashMap<>();

    /** One step per status, the same instance on every call. */
    public ChunkStep getStepTo(ChunkStatus status) {
        return steps.computeIfAbsent(status, ChunkStep::new);
    }
}
