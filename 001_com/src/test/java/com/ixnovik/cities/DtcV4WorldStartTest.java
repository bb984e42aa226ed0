package com.ixnovik.cities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.cities.city.terrain.v4.CapitalTerrainPlanV4;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;
import com.ixnovik.cities.water.WaterSupplyService;
import de.calsator.world.port262.city.CityBerrySafety;
import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * BI3, CC1, CC2, CI10, RD4, CI5, CC7 on a world of the shipped V4 preset: the capitals' terrain is planned and bound to
 * the generator before the overworld exists, the catalog is pinned, the corridor network is planned and saved, the
 * capital layouts are planned, saved and read back, the natural-city field captures the generator contract and is saved,
 * and the natural-settlement generation is pinned (a second start re-reads it). When the overworld loads (before Cities
 * binds it) BI4, CC13, CC10: the planned terrain follows the bound plan at the pine spawn, foreign features are kept off
 * the capital's ground and allowed far from it, and the trader-safezone flag is saved. Cities then projects the
 * capitals' buildings through the shipped generation's template-ground manifest, builds the towns (CC3) with their
 * water treatment plants and binds each capital's water supply region (CI14), binds the materializer and projects the
 * trader sites; the start ends where the capitals' mission POIs take their reset source:
 * CitiesKnownCatalogResetContentHash loads SHA-pinned migration resources that the pack does not hold, and that check
 * stays in force.
 */
class DtcV4WorldStartTest {
    @Test
    void v4WorldPlansAndSavesTerrainCatalogPinCorridorsCapitalLayoutsAndNaturalField(@TempDir Path gameDir) throws Exception {
        Files.writeString(gameDir.resolve("server.properties"), "level-type=b7_biomes:dtc_overworld_v4\n");
        AtomicReference<MinecraftServer> started = new AtomicReference<>();
        Consumer<ServerAboutToStartEvent> capture = event -> started.set(event.getServer());
        List<Object> seen = new ArrayList<>();
        Consumer<LevelEvent.Load> probe = event -> {
            if (!(event.getLevel() instanceof ServerLevel level) || !Level.OVERWORLD.equals(level.dimension()) || !seen.isEmpty()) return;
            DtcV4ChunkGenerator generator = (DtcV4ChunkGenerator) level.getChunkSource().getGenerator();
            CapitalTerrainPlanV4 pine = DtcCities.v4TerrainLifecycle().preparedCapitalPlans(level.getServer()).orElseThrow()
                    .detailPlansByRole().get(MandatoryCapitalRegionsV4.BiomeRole.PINE_FOREST);
            int x = pine.spawnX(), z = pine.spawnZ();
            seen.add(generator.boundCityPlan().orElseThrow().targetGroundY(x, z).getAsInt() + 1);
            seen.add(generator.mandatoryPlannedTerrain(level, level.getChunkSource().randomState()).sampleSurface(x, z).worldSurfaceFreeY());
            seen.add(CityBerrySafety.preventsContactDamage(level, new BlockPos(x, 0, z)));
            seen.add(CityBerrySafety.preventsContactDamage(level, new BlockPos(x + 100_000, 0, z + 100_000)));
        };
        List<Integer> waterRegions = new ArrayList<>();
        Consumer<ServerStoppingEvent> water = event -> waterRegions.add(WaterSupplyService.regions(event.getServer()).size());
        NeoForge.EVENT_BUS.addListener(capture);
        NeoForge.EVENT_BUS.addListener(water);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, probe);
        byte[] pin = null;
        try {
            for (int start = 0; start < 2; start++) {
                IllegalStateException refused = assertThrows(IllegalStateException.class, () -> StandInLauncher.start(gameDir, false));
                assertEquals("Could not bind the supported Settlements trader API", refused.getMessage());
                assertTrue(endsAtResetPins(refused), () -> String.valueOf(refused.getCause()));
                byte[] saved = Files.readAllBytes(gameDir.resolve("world/data/b7_cities/natural_settlement_generation_pin.dat"));
                if (pin != null) assertArrayEquals(pin, saved);
                pin = saved;
            }
        } finally {
            NeoForge.EVENT_BUS.unregister(capture);
            NeoForge.EVENT_BUS.unregister(probe);
            NeoForge.EVENT_BUS.unregister(water);
        }
        assertEquals(List.of(5, 5), waterRegions);
        assertEquals(List.of(seen.get(0), seen.get(0), true, false), seen);

        MinecraftServer server = started.get();
        DtcV4ChunkGenerator generator = assertInstanceOf(DtcV4ChunkGenerator.class, server.overworld().getChunkSource().getGenerator());
        assertTrue(generator.requiresCityPlan());
        assertTrue(generator.boundCityPlan().isPresent());
        assertTrue(generator.hasRoadCorridorProvider());
        Path data = server.getWorldPath(LevelResource.ROOT).resolve("data");
        for (String file : new String[] {"b7_cities/v4_plan_snapshot.dtcv4", "b7_cities/catalog_pin.dat",
                "b7_cities/capital_settlement_plan.dat", "dtc_road_corridor_network_v1.json.gz", "b7_cities/natural_city_field.dat",
                "b7_cities/natural_settlement_generation_pin.dat", "b7_cities/trader_safezone_world_flag.dat"}) {
            assertTrue(Files.size(data.resolve(file)) > 0, file);
        }
    }

    /** The mission POI's reset source reached CitiesKnownCatalogResetContentHash, whose class initialiser refused. */
    private static boolean endsAtResetPins(Throwable failure) {
        for (Throwable cause = failure.getCause(); cause != null; cause = cause.getCause()) {
            if (String.valueOf(cause.getMessage()).contains("CitiesKnownCatalogResetContentHash")) return true;
            for (StackTraceElement frame : cause.getStackTrace()) {
                if (frame.getClassName().endsWith("CitiesKnownCatalogResetContentHash") && frame.getMethodName().equals("<clinit>")) {
                    return true;
                }
            }
        }
        return false;
    }
}
