/*
 * Handles a chunk-load event by passing server-thread chunks of a server level to the structure
 * registry and the road materializer, then routing the outcome. Recheck outcomes are queued, loads
 * before a plan exists are remembered for activation, NO_ROAD_SLICE is ignored and other outcomes
 * are reported as dropped. Failures are swallowed, and only the first unexpected one is logged
 * until resetDiagnostics clears the flag.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.mojang.logging.LogUtils;

import de.calsator.world.port211.Port211;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.slf4j.Logger;

public final class RoadCurrentChunkLoadCallback {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Shared by all callbacks; compareAndSet lets exactly one failure reach the log per reset.
     */
    private static final AtomicBoolean UNEXPECTED_FAILURE_LOGGED = new AtomicBoolean();

    private RoadCurrentChunkLoadCallback() {
    }

    /**
     * Re-arms logging so the next unexpected failure is logged again.
     */
    public static void resetDiagnostics() {
        UNEXPECTED_FAILURE_LOGGED.set(false);
    }

    public static void onChunkLoad(ChunkEvent.Load event) {
        if (event == null) return;
        ServerLevel level;
        LevelChunk chunk;
        // Empty, malformed and non-server callbacks never reach registry or
        // publication code.
        try {
            if (!(event.getLevel() instanceof ServerLevel current)) return;
            level = current;
            chunk = Port211.levelChunk(event.getChunk());
            // The chunk must belong to this same level object and the call must run on its
            // server's thread, or nothing is touched.
            if (chunk == null || chunk.getLevel() != level) return;
            MinecraftServer server = level.getServer();
            if (server == null || !server.isSameThread()) return;
        } catch (RuntimeException expected) {
            // A runtime failure while inspecting the event counts as a malformed callback and is
            // dropped unlogged.
            return;
        }
        try {
            // Record that this chunk arrived through the ordinary level-load
            // callback on the server thread.
            CurrentChunkStructureTargetRegistry.INSTANCE.observe(event, level);
            RoadRuntimeMaterializer.Outcome outcome = RoadRuntimeMaterializer.INSTANCE.onChunkLoad(
                    event,
                    level,
                    chunk
            );
            // Taken for DEFERRED_TO_FULL and APPLIED_RECHECK_NEEDS_RELOAD_PROOF, per
            // needsDeferredRecheck.
            if (needsDeferredRecheck(outcome)) {
                // Queue a later full-neighborhood recheck; report when the
                // queue refuses it.
                if (!RoadDeferredCurrentChunkQueue.enqueue(event, level, chunk)) {
                    // Chunk coordinates appear both in the key and as separate arguments.
                    BoundNativeCurrentChunkWriteOrchestrator.reportDiagnostic(
                            "LOAD_OUTCOME",
                            "NOT_QUEUED:" + chunk.getPos().x + "," + chunk.getPos().z,
                            outcome.name(),
                            chunk.getPos().x,
                            chunk.getPos().z
                    );
                }
            } else if (outcome == RoadRuntimeMaterializer.Outcome.NO_CURRENT_PLAN) {
                // Chunk loads can arrive before a plan is published; remember
                // this chunk for activation.
                BoundNativeCurrentChunkWriteOrchestrator.reportDiagnostic(
                        "LOAD_OUTCOME",
                        "NO_CURRENT_PLAN",
                        "remembered_for_activation="
                                + RoadDeferredCurrentChunkQueue.rememberLoadedBeforePlan(
                                        event,
                                        level,
                                        chunk
                                )
                                + ";first=" + chunk.getPos().x + "," + chunk.getPos().z,
                        chunk.getPos().x,
                        chunk.getPos().z
                );
            } else if (outcome != RoadRuntimeMaterializer.Outcome.NO_ROAD_SLICE) {
                // These outcomes are only reported, never queued, so this load does not lead to a
                // later retry.
                BoundNativeCurrentChunkWriteOrchestrator.reportDiagnostic(
                        "LOAD_OUTCOME",
                        outcome.name() + ":" + chunk.getPos().x + "," + chunk.getPos().z,
                        "dropped_at_load",
                        chunk.getPos().x,
                        chunk.getPos().z
                );
            }
        } catch (RuntimeException expected) {
            // Fail closed, logging only the first unexpected failure.
            if (UNEXPECTED_FAILURE_LOGGED.compareAndSet(false, true)) {
                // Later failures are swallowed silently until resetDiagnostics runs.
                LOGGER.error("Road current-chunk callback failed closed", expected);
            }
        }
    }

    /**
     * The only test deciding which outcomes onChunkLoad sends to the deferred queue.
     */
    static boolean needsDeferredRecheck(RoadRuntimeMaterializer.Outcome outcome) {
        return outcome == RoadRuntimeMaterializer.Outcome.DEFERRED_TO_FULL
                || outcome == RoadRuntimeMaterializer.Outcome.APPLIED_RECHECK_NEEDS_RELOAD_PROOF;
    }
}
