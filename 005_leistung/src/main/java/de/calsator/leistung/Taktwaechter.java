package de.calsator.leistung;

/**
 * Misst jeden Server-Takt vom ersten bis zum letzten Zuhörer und meldet zu lange Takte.
 * An mit {@code -Db7.leistung.taktwaechter=true}; Grenze in ms mit
 * {@code -Db7.leistung.taktwaechter.ms} (Vorgabe 100).
 */
public final class Taktwaechter {
    public static final boolean AN = Boolean.getBoolean("b7.leistung.taktwaechter");
    private static final long GRENZE_NS = Integer.getInteger("b7.leistung.taktwaechter.ms", 100) * 1_000_000L;

    private static long beginnNs;
    private static int takt = Integer.MIN_VALUE;

    private Taktwaechter() {
    }

    public static void vor(int tick) {
        takt = tick;
        beginnNs = System.nanoTime();
    }

    public static void nach(int tick) {
        if (tick != takt) return;
        long dauer = System.nanoTime() - beginnNs;
        if (dauer > GRENZE_NS) {
            B7Leistung.LOGGER.info("B7LEISTUNG Takt {} dauerte {} ms", tick, dauer / 1_000_000L);
        }
    }
}
