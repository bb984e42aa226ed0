package de.quavero.settlements.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.quavero.settlements.runtime.worldgen.biome.source.DtcCityWorldV10ChunkGenerator;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcMacroBiomeSource;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ST3, ST5 on a world of the dtc:dtc_city_normal preset: the V10 generator and its macro-zone biome source decode from the
 * shipped preset, and the load-generation guard refuses to prepare the levels, since the data carries no building or road
 * assets and so the load generation never froze (analysis only).
 */
class DtcCityWorldV10StartTest {
    @Test
    void v10WorldWhoseLoadGenerationNeverFrozeIsRefusedBeforeItsLevelsArePrepared(@TempDir Path gameDir) throws Exception {
        Files.writeString(gameDir.resolve("server.properties"), "level-type=dtc:dtc_city_normal\n");
        AtomicReference<MinecraftServer> started = new AtomicReference<>();
        Consumer<ServerAboutToStartEvent> capture = event -> started.set(event.getServer());
        NeoForge.EVENT_BUS.addListener(capture);
        IllegalStateException refused;
        try {
            refused = assertThrows(IllegalStateException.class, () -> StandInLauncher.start(gameDir, false));
        } finally {
            NeoForge.EVENT_BUS.unregister(capture);
        }
        assertEquals("V10 prepareLevels started without its frozen bootstrap session", refused.getMessage());
        DtcCityWorldV10ChunkGenerator generator = assertInstanceOf(DtcCityWorldV10ChunkGenerator.class,
                started.get().overworld().getChunkSource().getGenerator());
        assertEquals("dtc:dtc_city_normal", generator.presetId());
        assertInstanceOf(DtcMacroBiomeSource.class, generator.getBiomeSource());
        assertEquals(0, started.get().overworld().getChunkSource().getLoadedChunksCount());
    }
}
