package de.calsator.leistung;

import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.stream.Collectors;

/**
 * Zeitmessung der Chunk-Erzeugung: Dauer je Weltgen-Schritt (nach Zielstufe) und je Aufgabe
 * einer Aufgabenfolge, dazu Stichproben, woran der Weltgen-Thread gerade arbeitet.
 * An mit {@code -Db7.leistung.messung=true}.
 */
public final class AblaufMessung {
    public static final boolean AN = Boolean.getBoolean("b7.leistung.messung");

    /** Der Thread, der gerade eine Weltgen-Aufgabe ausführt, sonst {@code null}. */
    public static volatile Thread aktiv;

    private static final Map<String, LongAdder[]> SCHRITTE = new ConcurrentHashMap<>();
    private static final Map<String, LongAdder[]> FOLGEN = new ConcurrentHashMap<>();
    private static final Map<String, LongAdder> PROBEN = new ConcurrentHashMap<>();
    private static volatile Thread probe;

    private AblaufMessung() {
    }

    private static void zaehle(Map<String, LongAdder[]> karte, String name, long ns) {
        LongAdder[] z = karte.computeIfAbsent(String.valueOf(name), n -> new LongAdder[] {new LongAdder(), new LongAdder()});
        z[0].increment();
        z[1].add(ns);
    }

    /** Eine Aufgabe der Folge {@code name} lief {@code ns} Nanosekunden. */
    public static void folge(String name, long ns) {
        zaehle(FOLGEN, name, ns);
    }

    /** Ein Schritt zur Stufe {@code ziel} für den Chunk {@code chunk} endet jetzt; begonnen bei {@code startNs}. */
    public static void ende(String ziel, long chunk, long startNs) {
        zaehle(SCHRITTE, ziel, System.nanoTime() - startNs);
    }

    /** Startet einmal den Stichproben-Thread (alle 5 ms der oberste Rahmen des Weltgen-Threads). */
    public static synchronized void probeStarten() {
        if (!AN || probe != null) return;
        Thread t = new Thread(() -> {
            while (true) {
                Thread ziel = aktiv;
                if (ziel != null) {
                    StackTraceElement[] rahmen = ziel.getStackTrace();
                    if (rahmen.length > 0) {
                        PROBEN.computeIfAbsent(rahmen[0].getClassName() + "." + rahmen[0].getMethodName(),
                                n -> new LongAdder()).increment();
                    }
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException ende) {
                    return;
                }
            }
        }, "b7-ablauf-probe");
        t.setDaemon(true);
        probe = t;
        t.start();
    }

    private static String liste(Map<String, LongAdder[]> karte) {
        return karte.entrySet().stream()
                .sorted(Comparator.comparingLong((Map.Entry<String, LongAdder[]> e) -> -e.getValue()[1].sum()))
                .map(e -> String.format(Locale.ROOT, " %s %d× %.0f ms", e.getKey(),
                        e.getValue()[0].sum(), e.getValue()[1].sum() / 1e6))
                .collect(Collectors.joining(","));
    }

    /** Schritte und Aufgabenfolgen, die teuersten zuerst. */
    public static String bericht() {
        return liste(SCHRITTE) + "; Folgen" + liste(FOLGEN);
    }

    /** Die zehn häufigsten Stichproben. */
    public static String probenBericht() {
        if (PROBEN.isEmpty()) return "";
        return "; Proben " + PROBEN.entrySet().stream()
                .sorted(Comparator.comparingLong((Map.Entry<String, LongAdder> e) -> -e.getValue().sum()))
                .limit(10).map(e -> e.getKey() + " " + e.getValue().sum())
                .collect(Collectors.joining(", "));
    }
}
