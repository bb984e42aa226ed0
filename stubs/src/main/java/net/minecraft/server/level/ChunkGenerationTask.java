// Stand-in for Minecraft 1.21.1 (net.minecraft.server.level.ChunkGenerationTask): brings one chunk up to a target status, one status layer at a time.
// The stand-in host generates a chunk whole and needs no neighbours, so each layer is the centre chunk alone.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ChunkGenerationTask {
    private final GeneratingChunkMap chunkMap;
    private final ChunkPos pos;
    public final ChunkStatus targetStatus;
    private final GenerationChunkHolder center;
    private ChunkStatus scheduledStatus;
    private boolean needsGeneration = true;
    private boolean failed;
    private final List<CompletableFuture<ChunkResult<ChunkAccess>>> scheduledLayer = new ArrayList<>();

    public ChunkGenerationTask(GeneratingChunkMap chunkMap, ChunkStatus targetStatus, GenerationChunkHolder center) {
        this.chunkMap = chunkMap;
        this.targetStatus = targetStatus;
        this.center = center;
        this.pos = center.pos;
    }

    public GenerationChunkHolder getCenter() {
        return center;
    }

    /** Schedules layers until one is still pending (its future is returned) or the target is reached or failed (null). */
    public CompletableFuture<?> runUntilWait() {
        while (true) {
            CompletableFuture<?> pending = waitForScheduledLayer();
            if (pending != null) {
                return pending;
            }
            if (failed || scheduledStatus == targetStatus) {
                releaseClaim();
                return null;
            }
            scheduleNextLayer();
        }
    }

    private void scheduleNextLayer() {
        ChunkStatus next = scheduledStatus == null ? ChunkStatus.EMPTY : ChunkStatus.getStatusList().get(scheduledStatus.getIndex() + 1);
        int radius = getRadiusForLayer(next, needsGeneration);
        if (radius == 0 && !scheduleChunkInLayer(next, needsGeneration, center)) {
            failed = true;
        }
        scheduledStatus = next;
    }

    /** How far around the centre a layer reaches; the stand-in's statuses depend on no neighbour. */
    private int getRadiusForLayer(ChunkStatus status, boolean newProtoChunks) {
        return 0;
    }

    private boolean scheduleChunkInLayer(ChunkStatus status, boolean generate, GenerationChunkHolder holder) {
        ChunkAccess chunk = holder.getChunkIfPresent(status);
        ChunkResult<ChunkAccess> result = chunk != null ? ChunkResult.of(chunk)
                : ChunkResult.error("Chunk " + pos + " has not reached " + status.getName());
        scheduledLayer.add(CompletableFuture.completedFuture(result));
        return result.isSuccess();
    }

    /** The first future of the layer still pending, or null once all are done; a failed one ends the task. */
    private CompletableFuture<?> waitForScheduledLayer() {
        while (!scheduledLayer.isEmpty()) {
            CompletableFuture<ChunkResult<ChunkAccess>> last = scheduledLayer.getLast();
            ChunkResult<ChunkAccess> result = last.getNow(null);
            if (result == null) {
                return last;
            }
            scheduledLayer.removeLast();
            if (!result.isSuccess()) {
                failed = true;
            }
        }
        return null;
    }

    private void releaseClaim() {
        scheduledLayer.clear();
    }
}
