package com.ixnovik.roadnetwork.materialization.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.event.level.ChunkEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * RD7 through the listeners legacy mode subscribes, on a started server: a chunk loaded before any plan is remembered for
 * activation, and the bound planner waits for the Cities gateway census; RD8: stopping the server drops what was remembered.
 */
class RoadLegacyPlannerStartTest {
    @Test
    void chunkLoadIsRememberedUntilPlanAndServerStopClearsIt(@TempDir Path gameDir) {
        StandInLauncher launcher = StandInLauncher.start(gameDir, false);
        MinecraftServer server = launcher.server();
        try {
            ServerLevel level = server.overworld();
            LevelChunk chunk = (LevelChunk) level.getChunk(0, 0, ChunkStatus.FULL, true);
            RoadCurrentChunkLoadCallback.onChunkLoad(new ChunkEvent.Load(chunk, false));
            assertEquals(1, RoadDeferredCurrentChunkQueue.rememberedBeforePlanCount(server));
            assertTrue(CurrentRoadPlanRuntimeCoordinator.INSTANCE.bindAssembler(ProductionCurrentRoadPlanRevisionAssembler.INSTANCE));
            CurrentRoadPlanRuntimeCoordinator.Result result = CurrentRoadPlanRuntimeCoordinator.INSTANCE.reconcile(level);
            assertEquals(CurrentRoadPlanRuntimeCoordinator.Outcome.WAITING_FOR_CURRENT_CENSUS, result.outcome());
        } finally {
            launcher.stop();
        }
        assertEquals(0, RoadDeferredCurrentChunkQueue.rememberedBeforePlanCount(server));
    }
}
