package de.calsator.leistung;

import java.util.ArrayDeque;

/**
 * Geliehene {@code double[]}-Puffer je Thread für die Dichtefunktionen, damit nicht jede
 * Addition ein neues Feld anlegt.
 */
public final class Puffer {
    /** Aus mit {@code -Db7.leistung.rein} oder {@code -Db7.leistung.puffer=false}. */
    public static final boolean AN = !Boolean.getBoolean("b7.leistung.rein")
            && !"false".equalsIgnoreCase(System.getProperty("b7.leistung.puffer"));

    private static final int MAX = 16;
    private static final ThreadLocal<ArrayDeque<double[]>> FREI = ThreadLocal.withInitial(ArrayDeque::new);

    private Puffer() {
    }

    /** Ein Puffer mit genau {@code laenge} Einträgen. */
    public static double[] nimm(int laenge) {
        ArrayDeque<double[]> frei = FREI.get();
        for (var it = frei.iterator(); it.hasNext(); ) {
            double[] puffer = it.next();
            if (puffer.length == laenge) {
                it.remove();
                return puffer;
            }
        }
        return new double[laenge];
    }

    /** Gibt einen Puffer zurück; zu viele werden verworfen. */
    public static void gib(double[] puffer) {
        ArrayDeque<double[]> frei = FREI.get();
        if (frei.size() < MAX) frei.push(puffer);
    }
}
