package de.calsator.leistung.client;

import de.calsator.leistung.Vorbereitung;

/**
 * Schätzt die Restzeit der Vorbereitung aus dem Fortschritt der letzten Sekunden; bis dahin gilt
 * die Zeit bis zur Frist.
 */
public final class Restzeit {
    private static final int PROBEN = 20;
    private static final long ABSTAND_NS = 500_000_000L;
    private static final long[] ZEIT = new long[PROBEN];
    private static final int[] FERTIG = new int[PROBEN];
    private static int anzahl, neueste = -1;
    private static long startNs;

    private Restzeit() {
    }

    /** Nimmt höchstens alle 0,5 s eine Probe; ein neuer Lauf der Vorbereitung beginnt von vorn. */
    public static synchronized void messen(long jetzt) {
        if (startNs != Vorbereitung.startNs) {
            startNs = Vorbereitung.startNs;
            anzahl = 0;
            neueste = -1;
        }
        if (Vorbereitung.phase != Vorbereitung.Phase.ERZEUGEN) return;
        if (anzahl > 0 && jetzt - ZEIT[neueste] < ABSTAND_NS) return;
        neueste = (neueste + 1) % PROBEN;
        ZEIT[neueste] = jetzt;
        FERTIG[neueste] = Vorbereitung.fertig;
        if (anzahl < PROBEN) anzahl++;
    }

    /** Chunks je Nanosekunde über die gehaltenen Proben, 0 ohne Fortschritt. */
    private static double rate() {
        if (anzahl < 2) return 0;
        int aelteste = (neueste - anzahl + 1 + PROBEN) % PROBEN;
        long dt = ZEIT[neueste] - ZEIT[aelteste];
        int df = FERTIG[neueste] - FERTIG[aelteste];
        return dt < 2_000_000_000L || df <= 0 ? 0 : (double) df / dt;
    }

    /** Ob die Schätzung auf gemessenem Fortschritt beruht. */
    public static synchronized boolean gemessen(long jetzt) {
        return Vorbereitung.phase == Vorbereitung.Phase.ERZEUGEN && rate() > 0;
    }

    /** Restzeit in Sekunden, höchstens bis zur Frist; 0, wenn nichts mehr erzeugt wird. */
    public static synchronized double anzeigen(long jetzt) {
        if (Vorbereitung.phase != Vorbereitung.Phase.ERZEUGEN) return 0;
        double frist = Math.max(0, (Vorbereitung.fristNs - jetzt) / 1e9);
        double rate = rate();
        if (rate <= 0) return frist;
        return Math.min(frist, (Vorbereitung.gesamt - Vorbereitung.fertig) / rate / 1e9);
    }
}
