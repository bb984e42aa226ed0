package de.calsator.leistung;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Der erste Einstieg eines Spielers in der Sitzung: läuft die Weltvorbereitung noch, endet sie
 * jetzt, denn der Spieler ist in der Welt.
 */
public final class Einstieg {
    private static final Set<UUID> DRIN = new HashSet<>();

    private Einstieg() {
    }

    public static void takt(MinecraftServer server, List<ServerPlayer> spieler) {
        for (ServerPlayer s : spieler) {
            if (!DRIN.add(s.getUUID())) continue;
            B7Leistung.LOGGER.info("B7LEISTUNG Einstieg: {} nach {} s seit Serverstart", s.getScoreboardName(),
                    Vorbereitung.sek(System.nanoTime() - Vorbereitung.startNs));
            if (Vorbereitung.volleKraft()) Vorbereitung.betreten();
        }
    }

    public static void zuruecksetzen() {
        DRIN.clear();
    }
}
