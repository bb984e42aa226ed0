package de.calsator.leistung;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** LS1 and LS4: the launcher starts b7_leistung, which writes its COMMON config and answers /b7leistung. */
class B7LeistungStartTest {
    @TempDir
    static Path gameDir;
    static StandInLauncher launcher;

    @BeforeAll
    static void start() {
        System.setProperty("b7.shots.out", gameDir.toString());
        launcher = StandInLauncher.start(gameDir, false);
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    @Test
    void commonConfigIsWrittenWithItsDefaults() throws Exception {
        String toml = Files.readString(gameDir.resolve("config/b7_leistung-common.toml"));
        assertTrue(toml.contains("weltgen_kerne = 0"), toml);
        assertTrue(toml.contains("weltvorbereitung_radius_max = 16"), toml);
        assertTrue(toml.contains("weltvorbereitung_sekunden = 90"), toml);
        // weltgen_kerne 0 means half the cores, at least two.
        assertEquals(Math.max(2, Runtime.getRuntime().availableProcessors() / 2), B7Leistung.weltgenKerne());
    }

    @Test
    void fingerprintCommandWritesOneLinePerChunkAndKeepsItsBounds() throws Exception {
        Path out = gameDir.resolve("fingerabdruck.txt");
        assertEquals(0, launcher.runCommand("b7leistung fingerabdruck 33"));
        assertFalse(Files.exists(out));
        assertEquals(1, launcher.runCommand("b7leistung fingerabdruck 2"));
        List<String> lines = Files.readAllLines(out);
        assertEquals(25, lines.stream().filter(l -> l.matches("-?\\d+ -?\\d+ .*")).count(), String.join("\n", lines));
    }
}
