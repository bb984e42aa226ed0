/*
 * Two checks on the road runtime. The first starts a server and sends a chunk load to the load
 * callback before any plan exists. It binds the production assembler and reconciles the overworld,
 * then stops the server and checks that the remembered chunk is dropped. The second drives
 * CurrentChunkWriteTransaction through a port over a map keyed by y. The port's asphalt write also
 * changes another cell, and the check is that the transaction reports a rolled-back failure, with
 * the patched cell restored.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.roadnetwork.materialization.WritePhase;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
            // Loaded to FULL, so the cast to LevelChunk holds and the event carries a finished
            // chunk.
            LevelChunk chunk = (LevelChunk) level.getChunk(0, 0, ChunkStatus.FULL, true);
            RoadCurrentChunkLoadCallback.onChunkLoad(new ChunkEvent.Load(chunk, false));
            // Without a plan the chunk is only remembered, and it is counted for this server.
            assertEquals(1, RoadDeferredCurrentChunkQueue.rememberedBeforePlanCount(server));
            // The bind must succeed before reconcile can use the assembler.
            assertTrue(CurrentRoadPlanRuntimeCoordinator.INSTANCE.bindAssembler(ProductionCurrentRoadPlanRevisionAssembler.INSTANCE));
            CurrentRoadPlanRuntimeCoordinator.Result result = CurrentRoadPlanRuntimeCoordinator.INSTANCE.reconcile(level);
            // No census has come from the Cities gateway, so reconcile waits instead of building a
            // plan.
            assertEquals(CurrentRoadPlanRuntimeCoordinator.Outcome.WAITING_FOR_CURRENT_CENSUS, result.outcome());
        } finally {
            launcher.stop();
        }
        // Checked after stop with the same server object: stopping the server leaves none
        // remembered.
        assertEquals(0, RoadDeferredCurrentChunkQueue.rememberedBeforePlanCount(server));
    }

    /** A cell another writer changes between the precheck and its write rolls the patch back; the rollback itself holds. */
    @Test
    void cellChangedByAnotherWriterRollsThePatchBack() {
        // Keyed only by y, because every patch below uses x 1 and z 1. 64 starts as stone and 65
        // as dirt.
        Map<Integer, String> cells = new HashMap<>(Map.of(64, "stone", 65, "dirt"));
        CurrentChunkWriteTransaction.CurrentChunkPort<String> port = new CurrentChunkWriteTransaction.CurrentChunkPort<>() {
            @Override public String dimension() { return "minecraft:overworld"; }
            @Override public int chunkX() { return 0; }
            @Override public int chunkZ() { return 0; }
            @Override public int minimumY() { return -64; }
            @Override public int maximumYExclusive() { return 320; }
            @Override public boolean protectedCell(CurrentChunkWriteTransaction.Patch<String> patch) { return false; }
            @Override public String read(int x, int y, int z) { return cells.get(y); }
            @Override public void write(int x, int y, int z, String state) {
                cells.put(y, state);
                // Writing asphalt at 64 also turns 65 into gravel, so 65 no longer holds the dirt
                // the second patch expects.
                if (state.equals("asphalt")) cells.put(65, "gravel");
            }
        };
        // Each patch names the state it expects and the state it writes: stone to asphalt at 64,
        // dirt to air at 65.
        CurrentChunkWriteTransaction.Result result = CurrentChunkWriteTransaction.apply(port, List.of(
                new CurrentChunkWriteTransaction.Patch<>("minecraft:overworld", 1, 64, 1, WritePhase.SURFACE, "stone", "asphalt"),
                new CurrentChunkWriteTransaction.Patch<>("minecraft:overworld", 1, 65, 1, WritePhase.SURFACE, "dirt", "air")));
        assertEquals(CurrentChunkWriteTransaction.Outcome.APPLY_FAILED_ROLLED_BACK, result.outcome());
        // The rollback puts stone back at 64, over the asphalt the first patch wrote.
        assertEquals("stone", cells.get(64));
        // The transaction never wrote 65, so the other writer's gravel stays.
        assertEquals("gravel", cells.get(65));
    }
}
