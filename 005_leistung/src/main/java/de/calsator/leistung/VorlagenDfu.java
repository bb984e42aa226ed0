/*
 * Counts the structure templates whose saved DataVersion is older than LastBruecke.datenversion(),
 * once for each new server instance that LastBruecke reports. takt only checks the server and
 * starts a daemon thread. zaehle walks the folder on that thread and logs either the count or the
 * first exception.
 */
package de.calsator.leistung;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Zählt einmal je Server im Hintergrund die gespeicherten Strukturvorlagen der Welt
 * ({@code generated/}) mit älterer Datenversion: diese muss das Spiel beim Laden umschreiben.
 */
public final class VorlagenDfu {
    /**
     * The server counted last, compared by identity, so repeated takt calls for the same server
     * return at once.
     */
    private static MinecraftServer geprueft;

    private VorlagenDfu() {
    }

    public static void takt() {
        MinecraftServer server = LastBruecke.server();
        if (server == null || server == geprueft) return;
        geprueft = server;
        Path wurzel = server.getWorldPath(LevelResource.ROOT).resolve("generated");
        Thread t = new Thread(() -> zaehle(wurzel), "b7-vorlagen-dfu");
        t.setDaemon(true);
        t.start();
    }

    private static void zaehle(Path wurzel) {
        if (!Files.isDirectory(wurzel)) return;
        int alt = 0, gesamt = 0;
        try (Stream<Path> dateien = Files.walk(wurzel)) {
            // Files.walk yields both folders and files, so only paths ending in .nbt are counted;
            // any failed read ends the whole count with one warning.
            for (Path datei : (Iterable<Path>) dateien.filter(p -> p.toString().endsWith(".nbt"))::iterator) {
                gesamt++;
                if (LastBruecke.nbtLesen(datei).getInt("DataVersion") < LastBruecke.datenversion()) alt++;
            }
        } catch (Exception e) {
            B7Leistung.LOGGER.warn("B7LEISTUNG Vorlagen: {}", e.toString());
            return;
        }
        if (alt > 0) {
            B7Leistung.LOGGER.info("B7LEISTUNG Vorlagen: {} von {} Strukturvorlagen mit älterer Datenversion", alt, gesamt);
        }
    }
}
