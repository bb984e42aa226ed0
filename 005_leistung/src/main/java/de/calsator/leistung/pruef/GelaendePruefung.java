/*
 * Checks the terrain cache against the uncached path: for both world-generation heightmaps in each
 * column of random chunks, it calls getBaseHeight without the cache and then with it, and times
 * both. start captures the overworld's generator and random state and hands them to a daemon
 * thread. lauf logs up to 20 differences and then one summary, or a warning on any throwable.
 */
package de.calsator.leistung.pruef;

import de.calsator.leistung.B7Leistung;
import de.calsator.leistung.Gelaende;

import java.util.Locale;
import java.util.Random;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Gegenprüfung der Geländespeicher: in zufälligen Chunks wird je Spalte die Höhe ohne
 * ({@code Gelaende.roh(true)}) und mit Speicher berechnet und verglichen, samt Zeit beider Wege.
 * Läuft in einem eigenen Daemon-Thread.
 */
public final class GelaendePruefung {
    private static final Heightmap.Types[] ARTEN = {Heightmap.Types.WORLD_SURFACE_WG, Heightmap.Types.OCEAN_FLOOR_WG};

    private GelaendePruefung() {
    }

    public static void start(MinecraftServer server, int chunks, int radius) {
        ServerLevel level = server.overworld();
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomState randomState = level.getChunkSource().randomState();
        Thread lauf = new Thread(() -> lauf(level, generator, randomState, chunks, radius), "b7-pruef-gelaende");
        lauf.setDaemon(true);
        lauf.start();
    }

    private static void lauf(ServerLevel level, ChunkGenerator generator, RandomState randomState, int chunks, int radius) {
        // With a fixed seed, every run checks the same chunks, so results can be compared between
        // runs.
        var zufall = new Random(20_261_024L);
        long zeitRoh = 0, zeitNeu = 0;
        int spalten = 0, abweichungen = 0;
        try {
            for (int c = 0; c < chunks; c++) {
                // nextInt(2 * radius + 1) - radius lies in -radius..radius, and & ~15 rounds down
                // to a chunk edge; for example, radius 100 and a draw of 37 give -63 and then -64.
                int x0 = (zufall.nextInt(2 * radius + 1) - radius) & ~15;
                int z0 = (zufall.nextInt(2 * radius + 1) - radius) & ~15;
                for (int x = x0; x < x0 + 16; x++) {
                    for (int z = z0; z < z0 + 16; z++) {
                        spalten++;
                        for (Heightmap.Types art : ARTEN) {
                            // The mode is switched before each call, so the uncached and cached
                            // heights of a column are computed back to back, and only the
                            // getBaseHeight call is timed.
                            Gelaende.roh(true);
                            long anfang = System.nanoTime();
                            int alt = generator.getBaseHeight(x, z, art, level, randomState);
                            zeitRoh += System.nanoTime() - anfang;
                            Gelaende.roh(false);
                            anfang = System.nanoTime();
                            int neu = generator.getBaseHeight(x, z, art, level, randomState);
                            zeitNeu += System.nanoTime() - anfang;
                            // Counting goes on past 20 while logging stops, so the summary reports
                            // the full count.
                            if (alt != neu && abweichungen++ < 20) {
                                B7Leistung.LOGGER.info("B7LEISTUNG PRUEF GELAENDE Abweichung {} {} {}: {} / {}",
                                        art, x, z, alt, neu);
                            }
                        }
                    }
                }
            }
            // Dividing nanoseconds by 1000 gives microseconds per column; Math.max(1, spalten)
            // avoids a division by zero when chunks is 0.
            B7Leistung.LOGGER.info(String.format(Locale.ROOT,
                    "B7LEISTUNG PRUEF GELAENDE %d Chunks, %d Spalten: Abweichungen %d; Zeit je Spalte ohne Speicher %.0f µs, mit %.0f µs",
                    chunks, spalten, abweichungen, zeitRoh / 1000.0 / Math.max(1, spalten),
                    zeitNeu / 1000.0 / Math.max(1, spalten)));
        } catch (Throwable ausnahme) {
            B7Leistung.LOGGER.warn("B7LEISTUNG PRUEF GELAENDE abgebrochen nach {} Spalten: {}", spalten, ausnahme.toString());
        } finally {
            // Runs even after a failure, so the check always ends with the cache switched back on.
            Gelaende.roh(false);
        }
    }
}
