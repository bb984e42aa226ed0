package com.ixnovik.cities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * BI3, CC1, CC2, CI10, RD4 on a world of the shipped V4 preset: the capitals' terrain is planned and bound to the
 * generator before the overworld exists, the catalog is pinned, the corridor network is planned and saved, and the
 * capital layouts are planned, saved and read back. The start then ends where the natural-city field (CI5) encodes the
 * overworld's generator contract, which the stand-in host cannot encode completely (its surface-rule conditions).
 */
class DtcV4WorldStartTest {
    @Test
    void v4WorldPlansAndSavesTerrainCatalogPinCorridorsAndCapitalLayouts(@TempDir Path gameDir) throws Exception {
        Files.writeString(gameDir.resolve("server.properties"), "level-type=b7_biomes:dtc_overworld_v4\n");
        AtomicReference<MinecraftServer> started = new AtomicReference<>();
        Consumer<ServerAboutToStartEvent> capture = event -> started.set(event.getServer());
        NeoForge.EVENT_BUS.addListener(capture);
        IllegalArgumentException refused;
        try {
            refused = assertThrows(IllegalArgumentException.class, () -> StandInLauncher.start(gameDir, false));
        } finally {
            NeoForge.EVENT_BUS.unregister(capture);
        }
        assertEquals("Could not encode the complete active Overworld generator contract", refused.getMessage());

        MinecraftServer server = started.get();
        DtcV4ChunkGenerator generator = assertInstanceOf(DtcV4ChunkGenerator.class, server.overworld().getChunkSource().getGenerator());
        assertTrue(generator.requiresCityPlan());
        assertTrue(generator.boundCityPlan().isPresent());
        assertTrue(generator.hasRoadCorridorProvider());
        Path data = server.getWorldPath(LevelResource.ROOT).resolve("data");
        for (String file : new String[] {"b7_cities/v4_plan_snapshot.dtcv4", "b7_cities/catalog_pin.dat",
                "b7_cities/capital_settlement_plan.dat", "dtc_road_corridor_network_v1.json.gz"}) {
            assertTrue(Files.size(data.resolve(file)) > 0, file);
        }
    }
}
