package de.calsator.leistung;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Geländespeicher je Zufallszustand der Welt: vorläufige Oberflächenhöhen der Noise-Chunks
 * ({@link #flaeche}) und das Höhenpaar Weltoberfläche/Meeresboden je Spalte ({@link #boden}).
 * {@link #roh(boolean)} schaltet die Speicher im aktuellen Thread ab (für Gegenprüfungen).
 */
public final class Gelaende {
    public static final LongAdder FLAECHE_TREFFER = new LongAdder();
    public static final LongAdder FLAECHE_NEU = new LongAdder();
    public static final LongAdder BODEN_STAPEL = new LongAdder();
    public static final LongAdder BODEN_ZURUECK = new LongAdder();
    public static final LongAdder BODEN_NEU = new LongAdder();
    public static final LongAdder BODEN_TREFFER = new LongAdder();

    /** Ab so vielen Einzelfehlgriffen in einem Chunk wird der ganze Stapel gerechnet. */
    private static final int DICHT = 2;

    private static final ThreadLocal<boolean[]> ROH = ThreadLocal.withInitial(() -> new boolean[1]);

    /** Je Zufallszustand (nach Identität, schwach gehalten) und Höhenbereich die Speicher. */
    private static final Map<Object, Map<Long, Streifen>> SPEICHER = new WeakHashMap<>();

    private Gelaende() {
    }

    static synchronized Streifen speicher(Object zufall, long art) {
        return SPEICHER.computeIfAbsent(zufall, z -> new java.util.HashMap<>())
                .computeIfAbsent(art, a -> new Streifen());
    }

    /** Vorläufige Oberflächenhöhen ungeblendeter Noise-Chunks dieses Zufallszustands. */
    public static Streifen flaeche(Object randomState) {
        return speicher(randomState, Long.MIN_VALUE);
    }

    /** Gepackte Höhenpaare ({@link #packe}) je Spalte für diesen Höhenbereich. */
    public static Streifen boden(Object randomState, int minY, int hoehe) {
        return speicher(randomState, schluesselBereich(minY, hoehe, 0));
    }

    /**
     * Zählt einen Fehlgriff im Chunk; wahr, sobald der Chunk dicht angefragt wird und sich ein
     * Stapel über mehrere Spalten lohnt.
     */
    public static boolean dichterChunk(Object randomState, int minY, int hoehe, int chunkX, int chunkZ) {
        Streifen zaehler = speicher(randomState, schluesselBereich(minY, hoehe, 1));
        long schluessel = Streifen.schluessel(chunkX, chunkZ);
        long bisher = zaehler.hole(schluessel);
        long jetzt = bisher == Long.MIN_VALUE ? 1 : bisher + 1;
        zaehler.lege(schluessel, jetzt);
        return jetzt >= DICHT;
    }

    static long schluesselBereich(int minY, int hoehe, int art) {
        return ((long) minY << 33) ^ ((long) hoehe << 1) ^ art;
    }

    /** Ob die Speicher im aktuellen Thread abgeschaltet sind. */
    public static boolean roh() {
        return ROH.get()[0];
    }

    public static void roh(boolean roh) {
        ROH.get()[0] = roh;
    }

    /** Weltoberfläche in den oberen, Meeresboden in den unteren 32 Bit. */
    public static long packe(int welt, int meeresboden) {
        return (long) welt << 32 | (meeresboden & 0xFFFFFFFFL);
    }

    public static int welt(long gepackt) {
        return (int) (gepackt >> 32);
    }

    public static int meeresboden(long gepackt) {
        return (int) gepackt;
    }

    static String bericht() {
        return "Fläche " + FLAECHE_TREFFER.sum() + " Treffer / " + FLAECHE_NEU.sum() + " neu, Boden "
                + BODEN_TREFFER.sum() + " Treffer / " + BODEN_NEU.sum() + " neu / " + BODEN_STAPEL.sum()
                + " Stapel / " + BODEN_ZURUECK.sum() + " zurück";
    }
}
