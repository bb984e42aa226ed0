package de.calsator.leistung;

/** Prüft beim Start des Klienten einmal den Java-Speicher und warnt, wenn er für die Welterzeugung knapp ist. */
public final class Speicher {
    private static boolean erledigt;

    private Speicher() {
    }

    public static synchronized void start() {
        if (erledigt) return;
        erledigt = true;
        long mb = Runtime.getRuntime().maxMemory() >> 20;
        if (mb < 4096) {
            B7Leistung.LOGGER.warn("B7LEISTUNG Speicher: nur {} MB für Java; die Welterzeugung braucht mindestens 4096 MB", mb);
        } else {
            B7Leistung.LOGGER.info("B7LEISTUNG Speicher: {} MB für Java", mb);
        }
    }
}
