package de.calsator.leistung;

/** Misst die Dauer des Serverstarts (vor dem Start bis Server gestartet) und meldet sie. */
public final class StartMessung {
    private static volatile long beginnNs;

    private StartMessung() {
    }

    public static void starten() {
        beginnNs = System.nanoTime();
    }

    public static void beenden() {
        long beginn = beginnNs;
        if (beginn == 0) return;
        beginnNs = 0;
        B7Leistung.LOGGER.info("B7LEISTUNG Serverstart in {} s", Vorbereitung.sek(System.nanoTime() - beginn));
    }
}
