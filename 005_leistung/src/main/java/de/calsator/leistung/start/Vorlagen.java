package de.calsator.leistung.start;

import de.calsator.leistung.B7Leistung;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * Zwischenspeicher der Vorlagen-Verwitterung: die Geometrie-Analyse je Vorlagensatz
 * ({@code VorlagenWetterMixin}). {@code -Db7.leistung.vorlagen=false} schaltet ihn ab,
 * {@code -Db7.leistung.vorlagen.pruefen} vergleicht jeden Bau mit dem ursprünglichen Plan.
 */
public final class Vorlagen {
    public static final boolean PRUEF = Boolean.getBoolean("b7.leistung.vorlagen.pruefen");
    /** Marke für eine leere oder zu große Analyse. */
    public static final Object LEER = new Object();

    private static final boolean AN = !Boolean.getBoolean("b7.leistung.rein")
            && !"false".equalsIgnoreCase(System.getProperty("b7.leistung.vorlagen"));
    /** Nach so vielen Fehlern schaltet sich der Speicher ab. */
    private static final int MAX_FEHLER = 20;
    private static final int MAX_EINTRAEGE = 4096;

    private static final Map<Object, Object> SPEICHER = new ConcurrentHashMap<>();
    private static final AtomicInteger FEHLER = new AtomicInteger();
    private static final AtomicInteger VERGLICHEN = new AtomicInteger();
    private static final AtomicInteger ABWEICHEND = new AtomicInteger();

    private Vorlagen() {
    }

    /** Ein Teil eines Vorlagensatzes: Quelle, Prüfsumme und örtliche Grenzen. */
    public record Teil(String quelle, String sha256, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }

    private record Schluessel(List<Teil> teile, Object bloecke) {
    }

    public static boolean aktiv() {
        return AN && FEHLER.get() < MAX_FEHLER;
    }

    public static void fehler() {
        if (FEHLER.incrementAndGet() == MAX_FEHLER) {
            B7Leistung.LOGGER.warn("B7LEISTUNG Vorlagen: {} Fehler, Zwischenspeicher aus", MAX_FEHLER);
        }
    }

    /** Schlüssel aus den Teilen in Reihenfolge und dem Block-Nachschlagewerk (nach Identität). */
    public static Object schluessel(List<Teil> teile, Object bloecke) {
        return new Schluessel(List.copyOf(teile), bloecke);
    }

    /** Die gemerkte Analyse oder die neu gerechnete, die dann gemerkt wird. */
    public static Object merke(Object schluessel, Supplier<Object> rechnung) {
        Object wert = SPEICHER.get(schluessel);
        if (wert != null) return wert;
        wert = rechnung.get();
        if (SPEICHER.size() >= MAX_EINTRAEGE) SPEICHER.clear();
        SPEICHER.put(schluessel, wert);
        return wert;
    }

    /** Vergleicht den ursprünglichen mit dem gespeicherten Plan und meldet Abweichungen. */
    public static void vergleiche(String bau, List<?> alt, List<?> neu) {
        int n = VERGLICHEN.incrementAndGet();
        if (!alt.equals(neu)) {
            int a = ABWEICHEND.incrementAndGet();
            if (a <= 20) {
                B7Leistung.LOGGER.warn("B7LEISTUNG Vorlagen ABWEICHUNG {}: {} / {} Zusätze", bau, alt.size(), neu.size());
            }
        }
        if (n % 500 == 0) {
            B7Leistung.LOGGER.info("B7LEISTUNG Vorlagen geprüft {} Bauten, abweichend {}", n, ABWEICHEND.get());
        }
    }
}
