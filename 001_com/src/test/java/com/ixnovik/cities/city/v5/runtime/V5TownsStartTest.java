/*
 * Builds a capital town for seed 42 on pine forest geometry, plans its sewers with V5Sewers and
 * writes one chunk that holds a sewer machine into a ProtoChunk laid over a stone ground. A second
 * check places a pump unit's form directly in the level and breaks one proxy cell to see the whole
 * form cleared. A separate test counts interior pillars in upper collector halls. Each test starts
 * its own launcher and stops it in a finally block.
 */
package com.ixnovik.cities.city.v5.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.materialization.v4.DtcV4MaterializationSessions;
import com.ixnovik.cities.city.terrain.v4.CapitalTerrainGeometryV6;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;
import com.ixnovik.cities.city.v5.V5TownPlan;
import com.ixnovik.cities.city.v6.V6Character;
import com.ixnovik.cities.city.v6.V6TownPlanner;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CC5 from the launcher's start (CC3 and CC7 on a V4 world: DtcV4WorldStartTest). */
class V5TownsStartTest {
    /** CC5: a capital town's sewers are planned and written with the machine blocks; a broken piece clears its form. */
    @Test
    void townSewersAreWrittenAndABrokenMachineClearsItsFootprint(@TempDir Path gameDir) {
        StandInLauncher launcher = StandInLauncher.start(gameDir, false);
        try {
            ServerLevel level = launcher.server().overworld();
            // Exactly 19 registered blocks live in b7_cities with a sewer_ path; sewerBlock later
            // uses the same namespace and prefix rule.
            assertEquals(19, BuiltInRegistries.BLOCK.keySet().stream()
                    .filter(id -> id.getNamespace().equals("b7_cities") && id.getPath().startsWith("sewer_")).count());

            // Fixed seed 42 keeps the geometry, the town plan and so the sewer layout the same on
            // every run.
            var geometry = CapitalTerrainGeometryV6.of(42L, MandatoryCapitalRegionsV4.BiomeRole.PINE_FOREST);
            // A single catalog footprint, haus1, tagged wohnen, is all the planner may place.
            var catalog = List.of(new V5TownPlan.Footprint("b7_cities:haus1", 11, 9, V5TownPlan.Side.S, 5, 8, Set.of("wohnen"), 400));
            V5TownPlan town = V6TownPlanner.plan(new V6TownPlanner.Request(42L, V6Character.PINE,
                    geometry.shape().tiles().size(), catalog, Map.of("b7_cities:haus1", "house"), Map.of(), geometry.shape()));
            // Surface level 70 matches the stone fill below, which stops at y 69; the plan origin
            // comes from the geometry at index 0.
            var surface = new V5SurfacePlan(DtcBiomeRole.PINE_FOREST, "b7_cities:capital-pine_forest", 70,
                    geometry.planOriginX(0), geometry.planOriginZ(0), town);
            V5Sewers sewers = V5Sewers.of(List.of(surface));
            V5SewerWriter writer = sewers.writers().getFirst();
            // The upper level must hold machine cells, and machinesWhole must report them whole,
            // before a chunk is looked for.
            assertTrue(writer.upper().machineCells() > 0 && writer.upper().machinesWhole());
            ChunkPos machineChunk = null;
            // Walks the writer's cells in row-major order, x = i % width and z = i / width; with
            // width 10, i = 23 is x 3, z 2; the loop stops at the first cell whose props include a
            // sewer block and turns it into world coordinates.
            for (int i = 0; machineChunk == null && i < writer.width() * writer.height(); i++) {
                BlockState[] props = writer.upper().propsAt(i % writer.width(), i / writer.width());
                if (props != null && java.util.Arrays.stream(props).anyMatch(state -> state != null && sewerBlock(state))) {
                    machineChunk = new ChunkPos(BlockPos.containing(writer.originX() + i % writer.width(), 0,
                            writer.originZ() + i / writer.width()));
                }
            }
            // A fresh ProtoChunk stands in for the chunk under generation; the stone fill gives
            // the writer real ground to cut into.
            ProtoChunk chunk = new ProtoChunk(machineChunk, level);
            // the ground as the world has it: stone up to the town's surface (groundY 70)
            for (BlockPos pos : BlockPos.betweenClosed(machineChunk.getMinBlockX(), level.getMinBuildHeight(), machineChunk.getMinBlockZ(),
                    machineChunk.getMaxBlockX(), 69, machineChunk.getMaxBlockZ())) {
                chunk.setBlockState(pos, Blocks.STONE.defaultBlockState(), false);
            }
            // writeCurrentChunk must report that it wrote into this chunk.
            assertTrue(sewers.writeCurrentChunk(new DtcV4MaterializationSessions.CurrentChunkContext(
                    new WorldGenRegion(level, chunk), chunk, machineChunk)));
            boolean written = false;
            // Scans five layers from the upper floor up; one sewer block anywhere in the chunk is
            // enough.
            for (BlockPos pos : BlockPos.betweenClosed(machineChunk.getMinBlockX(), writer.upper().floorY(), machineChunk.getMinBlockZ(),
                    machineChunk.getMaxBlockX(), writer.upper().floorY() + 4, machineChunk.getMaxBlockZ())) {
                written |= sewerBlock(chunk.getBlockState(pos));
            }
            assertTrue(written);

            // a pump unit's form: the piece and its proxy cells, two levels high (V5Machines); breaking one proxy clears the rest
            BlockPos pump = new BlockPos(0, 100, 0);
            BlockState proxy = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("b7_cities:sewer_machine_proxy")).defaultBlockState();
            for (int[] cell : V5Machines.cells("pump_unit", "north")) {
                for (int dy = 0; dy < V5Machines.levels("pump_unit"); dy++) {
                    // Flag 18 combines client updates with known-shape placement, so the proxies
                    // go in without neighbour reactions while the form is still partial.
                    level.setBlock(pump.offset(cell[0], dy, cell[1]), proxy, 18);
                }
            }
            // The pump piece goes in last, once its proxy cells stand.
            level.setBlock(pump, BuiltInRegistries.BLOCK.get(ResourceLocation.parse("b7_cities:sewer_pump_unit")).defaultBlockState(), 18);
            assertFalse(level.getBlockState(pump).isAir());
            // Flag 3 notifies neighbours, which is what lets breaking one proxy spread to the rest
            // of the form.
            level.setBlock(pump.north(), Blocks.AIR.defaultBlockState(), 3);
            // Both the piece and the proxy above its south neighbour must be gone.
            assertTrue(level.getBlockState(pump).isAir() && level.getBlockState(pump.south().above()).isAir());
        } finally {
            launcher.stop();
        }
    }

    /** A collector hall (sammlerhalle) gets its pillars inside, not only on its outer ring. */
    @Test
    void collectorHallsHaveInteriorPillars(@TempDir Path gameDir) {
        StandInLauncher launcher = StandInLauncher.start(gameDir, false);
        try {
            var geometry = CapitalTerrainGeometryV6.of(42L, MandatoryCapitalRegionsV4.BiomeRole.PINE_FOREST);
            var catalog = List.of(new V5TownPlan.Footprint("b7_cities:haus1", 11, 9, V5TownPlan.Side.S, 5, 8, Set.of("wohnen"), 400));
            V5TownPlan town = V6TownPlanner.plan(new V6TownPlanner.Request(42L, V6Character.PINE,
                    geometry.shape().tiles().size(), catalog, Map.of("b7_cities:haus1", "house"), Map.of(), geometry.shape()));
            V5SewerWriter writer = V5Sewers.of(List.of(new V5SurfacePlan(DtcBiomeRole.PINE_FOREST, "b7_cities:capital-pine_forest", 70,
                    geometry.planOriginX(0), geometry.planOriginZ(0), town))).writers().getFirst();
            // Samples each upper sammlerhalle on a grid that starts 9 in from its corner, steps 6
            // and stops 4 short of the far edge; with x0 0 and w 30 that is x 9, 15 and 21; a
            // pillar is a sampled cell with props that is not channel.
            int halls = 0, pillars = 0;
            for (V5SewerWriter.Room r : writer.rooms()) {
                if (r.lower() || !r.kind().equals("sammlerhalle")) continue;
                halls++;
                for (int z = r.z0() + 9; z < r.z0() + r.d() - 4; z += 6)
                    for (int x = r.x0() + 9; x < r.x0() + r.w() - 4; x += 6)
                        if (writer.upper().propsAt(x, z) != null && !writer.upper().isChannel(x, z)) pillars++;
            }
            assertTrue(halls > 0 && pillars > 0);
        } finally {
            launcher.stop();
        }
    }

    /**
     * True for any block whose id is in b7_cities with a sewer_ path.
     */
    private static boolean sewerBlock(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id.getNamespace().equals("b7_cities") && id.getPath().startsWith("sewer_");
    }
}
