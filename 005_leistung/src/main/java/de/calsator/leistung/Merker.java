package de.calsator.leistung;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Exakte Zwischenspeicher für die Geländehöhen-Schätzung und das Händler-Mauerwerk
 * (Schalter {@code merker} der Konfiguration, aus mit {@code -Db7.leistung.rein}).
 */
public final class Merker {
    private static final boolean REIN = Boolean.getBoolean("b7.leistung.rein");
    private static final int MAX_TEXTE = 1 << 16;
    /** Muster, deren {@code matches()} wahr bzw. falsch ergibt, für gemerkte Antworten. */
    private static final Pattern JA = Pattern.compile("");
    private static final Pattern NEIN = Pattern.compile("(?!)");

    private static final Map<Pattern, Map<String, Boolean>> MAUERWERK = new ConcurrentHashMap<>();
    private static final LongAdder MAUER_TREFFER = new LongAdder();
    private static final LongAdder MAUER_NEU = new LongAdder();
    private static final LongAdder HOEHE_TREFFER = new LongAdder();
    private static final LongAdder HOEHE_NEU = new LongAdder();
    private static final LongAdder PROBE = new LongAdder();

    private Merker() {
    }

    public static boolean an() {
        return !REIN && B7Leistung.an(B7Leistung.MERKER);
    }

    /**
     * Wie {@code muster.matcher(text)} für einen anschließenden {@code matches()}-Aufruf: die
     * Antwort je Muster und Text wird gemerkt.
     */
    public static Matcher mauerwerk(Pattern muster, CharSequence text) {
        Map<String, Boolean> antworten = MAUERWERK.computeIfAbsent(muster, m -> new ConcurrentHashMap<>());
        String schluessel = text.toString();
        Boolean antwort = antworten.get(schluessel);
        if (antwort != null) {
            MAUER_TREFFER.increment();
            return (antwort ? JA : NEIN).matcher("");
        }
        MAUER_NEU.increment();
        if (antworten.size() < MAX_TEXTE) antworten.put(schluessel, muster.matcher(text).matches());
        return muster.matcher(text);
    }

    /** Zählt eine Höhe, die direkt aus der Abtastung der Probe kam. */
    public static void probeHoehe() {
        PROBE.increment();
    }

    /** Die gemerkte geschätzte Bodenhöhe der Spalte oder {@code null}. */
    public static Integer hoehe(Object randomState, int minY, int maxY, int x, int z) {
        long wert = Gelaende.speicher(randomState, Gelaende.schluesselBereich(minY, maxY, 2)).hole(Streifen.schluessel(x, z));
        if (wert == Long.MIN_VALUE) return null;
        HOEHE_TREFFER.increment();
        return (int) wert;
    }

    public static void merkeHoehe(Object randomState, int minY, int maxY, int x, int z, int hoehe) {
        HOEHE_NEU.increment();
        Gelaende.speicher(randomState, Gelaende.schluesselBereich(minY, maxY, 2)).lege(Streifen.schluessel(x, z), hoehe);
    }

    /** Kurzbericht aller Zwischenspeicher. */
    public static String bericht() {
        return "Mauerwerk " + MAUER_TREFFER.sum() + " Treffer / " + MAUER_NEU.sum() + " neu, Höhe "
                + HOEHE_TREFFER.sum() + " Treffer / " + HOEHE_NEU.sum() + " neu, Probe " + PROBE.sum()
                + "; " + Gelaende.bericht() + "; " + Saeulen.bericht();
    }
}
