/*
 * Compares, on random rectangles of block columns, what the overworld generator returns for the
 * base column and four heightmap heights with the two switches set to true against set to false,
 * counting mismatches and timing both. start captures generator and random state and hands them to
 * a daemon thread, which does not keep the JVM alive. The switches are set around every column and
 * reset in finally, even after an error. Results go only to the log: up to 20 mismatch lines, a
 * progress line every five rectangles and a summary.
 */
package de.calsator.leistung.pruef;

import de.calsator.leistung.B7Leistung;
import de.calsator.leistung.Gelaende;
import de.calsator.leistung.Saeulen;

import java.util.Locale;
import java.util.Random;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Gegenprüfung von Säulen und Höhen: auf zufälligen Grundflächen wird je
 * Spalte der Vanilla-Pfad mit dem neuen Pfad verglichen und die Zeit beider
 * gemessen. Läuft in einem eigenen Daemon-Thread.
 */
public final class SaeulenPruefung {
    private SaeulenPruefung() {
    }

    /**
     * The four heightmap types queried per column; their count sets the size of both height
     * arrays.
     */
    private static final Heightmap.Types[] ARTEN = {
            Heightmap.Types.WORLD_SURFACE_WG,
            Heightmap.Types.OCEAN_FLOOR_WG,
            Heightmap.Types.MOTION_BLOCKING,
            Heightmap.Types.OCEAN_FLOOR
    };

    public static void start(MinecraftServer server, int grundflaechen, int radius) {
        var level = server.overworld();
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomState randomState = level.getChunkSource().randomState();
        // The lambda runs lauf with the objects captured here on the calling thread.
        Thread lauf = new Thread(() -> lauf(level, generator, randomState, grundflaechen, radius), "b7-pruef-saeulen");
        lauf.setDaemon(true);
        lauf.start();
    }

    private static void lauf(ServerLevel level, ChunkGenerator generator, RandomState randomState, int grundflaechen, int radius) {
        // Fixed seed: with the same arguments every run visits the same rectangles.
        var zufall = new Random(20_261_024L);
        long zeitVanilla = 0;
        long zeitNeu = 0;
        long zeitVanillaSaeule = 0;
        long zeitNeuSaeule = 0;
        int spalten = 0;
        int saeulenAbweichungen = 0;
        int hoehenAbweichungen = 0;
        int protokolliert = 0;
        int bloecke = 0;

        try {
            for (int flaeche = 0; flaeche < grundflaechen; flaeche++) {
                // Corners x0 and z0 lie in -radius..radius and each side is 5 to 32 blocks, so
                // radius 100 gives corners from -100 to 100 and at most 1024 columns per
                // rectangle.
                int x0 = zufall.nextInt(2 * radius + 1) - radius;
                int z0 = zufall.nextInt(2 * radius + 1) - radius;
                int breite = 5 + zufall.nextInt(28);
                int tiefe = 5 + zufall.nextInt(28);

                for (int x = x0; x < x0 + breite; x++) {
                    for (int z = z0; z < z0 + tiefe; z++) {
                        spalten++;

                        // Je Spalte zuerst der Vanilla-Pfad, dann der neue Pfad
                        Saeulen.roh(true);
                        Gelaende.roh(true);
                        // zeitVanilla covers the column plus four heights from this single start,
                        // while zeitVanillaSaeule stops after the column; the second path below is
                        // timed the same way.
                        long anfang = System.nanoTime();
                        NoiseColumn alteSaeule = generator.getBaseColumn(x, z, level, randomState);
                        zeitVanillaSaeule += System.nanoTime() - anfang;
                        int[] altHoehen = new int[ARTEN.length];
                        for (int art = 0; art < ARTEN.length; art++) {
                            altHoehen[art] = generator.getBaseHeight(x, z, ARTEN[art], level, randomState);
                        }
                        zeitVanilla += System.nanoTime() - anfang;

                        Gelaende.roh(false);
                        Saeulen.roh(false);
                        anfang = System.nanoTime();
                        NoiseColumn neueSaeule = generator.getBaseColumn(x, z, level, randomState);
                        zeitNeuSaeule += System.nanoTime() - anfang;
                        int[] neuHoehen = new int[ARTEN.length];
                        for (int art = 0; art < ARTEN.length; art++) {
                            neuHoehen[art] = generator.getBaseHeight(x, z, ARTEN[art], level, randomState);
                        }
                        zeitNeu += System.nanoTime() - anfang;

                        boolean gleich = true;
                        int welt0 = level.getMinBuildHeight();
                        int welt1 = level.getMaxBuildHeight();
                        // Only the first differing y is logged and counted, then the scan stops,
                        // so one column adds at most one to saeulenAbweichungen.
                        for (int welt = welt0; welt < welt1; welt++) {
                            bloecke++;
                            BlockState alt = alteSaeule.getBlock(welt);
                            BlockState neu = neueSaeule.getBlock(welt);
                            if (alt != neu) {
                                gleich = false;
                                // protokolliert is shared with height mismatches, so together at
                                // most 20 lines are logged while counting goes on.
                                if (protokolliert++ < 20) {
                                    B7Leistung.LOGGER.info("B7LEISTUNG PRUEF SAEULEN Abweichung Säule {} {} {}: {} / {}",
                                            x, welt, z, alt, neu);
                                }
                                break;
                            }
                        }
                        if (!gleich) {
                            saeulenAbweichungen++;
                        }
                        for (int art = 0; art < ARTEN.length; art++) {
                            if (altHoehen[art] != neuHoehen[art]) {
                                hoehenAbweichungen++;
                                if (protokolliert++ < 20) {
                                    B7Leistung.LOGGER.info("B7LEISTUNG PRUEF SAEULEN Abweichung Höhe {} {} {}: {} / {}",
                                            ARTEN[art], x, z, altHoehen[art], neuHoehen[art]);
                                }
                            }
                        }
                    }
                }
                // Progress after each fifth rectangle, for example after the 5th and the 10th.
                if ((flaeche + 1) % 5 == 0) {
                    B7Leistung.LOGGER.info("B7LEISTUNG PRUEF SAEULEN Zwischenstand {} Grundflächen, {} Spalten, Abweichungen Säule {} Höhe {}",
                            flaeche + 1, spalten, saeulenAbweichungen, hoehenAbweichungen);
                }
            }
            // Per-column times are in microseconds; Math.max(1, spalten) keeps zero rectangles
            // from dividing by zero, and a ratio above 1 means the false setting ran faster, so
            // 300 µs against 100 µs prints 3.0×.
            B7Leistung.LOGGER.info(String.format(Locale.ROOT,
                    "B7LEISTUNG PRUEF SAEULEN %d Grundflächen, %d Spalten (%d Blöcke): Säulen-Abweichungen %d, Höhen-Abweichungen %d; Zeit je Spalte (Säule + 4 Höhen) Vanilla %.0f µs, neu %.0f µs (%.1f×); nur Säule Vanilla %.0f µs, neu %.0f µs (%.1f×)",
                    grundflaechen, spalten, bloecke, saeulenAbweichungen, hoehenAbweichungen,
                    zeitVanilla / 1000.0 / Math.max(1, spalten), zeitNeu / 1000.0 / Math.max(1, spalten),
                    zeitNeu == 0 ? 0 : zeitVanilla / (double) zeitNeu,
                    zeitVanillaSaeule / 1000.0 / Math.max(1, spalten), zeitNeuSaeule / 1000.0 / Math.max(1, spalten),
                    zeitNeuSaeule == 0 ? 0 : zeitVanillaSaeule / (double) zeitNeuSaeule));
        } catch (Throwable ausnahme) {
            // Throwable also covers errors, so the column count reached is still logged.
            B7Leistung.LOGGER.warn("B7LEISTUNG PRUEF SAEULEN abgebrochen nach {} Spalten: {}", spalten, ausnahme.toString());
        } finally {
            // Beide Schalter zurücksetzen, auch nach einem Abbruch
            Gelaende.roh(false);
            Saeulen.roh(false);
        }
    }
}
