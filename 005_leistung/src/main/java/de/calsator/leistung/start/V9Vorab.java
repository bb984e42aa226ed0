package de.calsator.leistung.start;

import de.calsator.leistung.B7Leistung;

/**
 * Lädt und initialisiert die Klassen der V9-Ladeprüfung der Siedlungen vorab in einem
 * Hintergrund-Thread, während der Server startet, damit der erste Zugriff nicht wartet.
 */
public final class V9Vorab {
    private static final String[] KLASSEN = {
            "de.quavero.settlements.runtime.worldgen.v9.facts.V9EffectiveWorldgenRegistrySnapshotCompiler",
            "de.quavero.settlements.runtime.worldgen.v9.facts.V9SelectedPackManifestCompiler",
            "de.quavero.settlements.runtime.worldgen.v9.facts.V9DtcPackLockCompiler",
            "de.quavero.settlements.runtime.worldgen.v9.facts.V9BoundedCanonicalOps"};

    private static Thread lauf;

    private V9Vorab() {
    }

    public static synchronized void starten() {
        if (lauf != null || Boolean.getBoolean("b7.leistung.rein")) return;
        ClassLoader lader = V9Vorab.class.getClassLoader();
        lauf = new Thread(() -> {
            int geladen = 0;
            for (String name : KLASSEN) {
                try {
                    Class.forName(name, true, lader);
                    geladen++;
                } catch (Throwable fehlt) {
                    // Without the settlements mod the class is absent; nothing to warm.
                }
            }
            B7Leistung.LOGGER.info("B7LEISTUNG V9 vorab: {} von {} Klassen geladen", geladen, KLASSEN.length);
        }, "b7-vorab");
        lauf.setDaemon(true);
        lauf.start();
    }

    /** Nach dem Serverende darf der nächste Start wieder vorab laden. */
    public static synchronized void leeren() {
        lauf = null;
    }
}
