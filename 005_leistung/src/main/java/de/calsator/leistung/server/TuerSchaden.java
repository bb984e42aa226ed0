package de.calsator.leistung.server;

import de.calsator.leistung.B7Leistung;

import java.util.Map;

/**
 * Hält die Auflöser-Tabelle der Schadensgruppen (Türen und andere mehrteilige Blöcke) des
 * Kern-Mods, sobald sie gefüllt ist.
 */
public final class TuerSchaden {
    private static volatile Map<?, ?> aufloeser;

    private TuerSchaden() {
    }

    public static void resolver(Map<?, ?> tabelle, Class<?> besitzer) {
        aufloeser = tabelle;
        B7Leistung.LOGGER.info("B7LEISTUNG Schadensgruppen: {} Auflöser aus {}",
                tabelle == null ? 0 : tabelle.size(), besitzer.getSimpleName());
    }
}
