package de.calsator.leistung;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

/**
 * Gestreifter Zwischenspeicher long → long für Spaltenwerte: 64 Streifen mit je eigener Sperre,
 * damit Weltgen-Threads sich selten gegenseitig aufhalten. {@link Long#MIN_VALUE} heißt „keiner“.
 * Ein voller Streifen wird geleert; gemerkte Werte sind exakt, Vergessen ändert kein Ergebnis.
 */
public final class Streifen {
    private static final int STREIFEN = 64;
    private static final int MAX_JE_STREIFEN = 1 << 14;

    private final Long2LongOpenHashMap[] karten = new Long2LongOpenHashMap[STREIFEN];

    Streifen() {
        for (int i = 0; i < STREIFEN; i++) {
            karten[i] = new Long2LongOpenHashMap();
            karten[i].defaultReturnValue(Long.MIN_VALUE);
        }
    }

    /** Schlüssel einer Spalte aus Block-x und Block-z. */
    public static long schluessel(int x, int z) {
        return (long) x << 32 | (z & 0xFFFFFFFFL);
    }

    private Long2LongOpenHashMap karte(long schluessel) {
        return karten[(int) (it.unimi.dsi.fastutil.HashCommon.mix(schluessel) & (STREIFEN - 1))];
    }

    /** Der gemerkte Wert oder {@link Long#MIN_VALUE}. */
    public long hole(long schluessel) {
        Long2LongOpenHashMap karte = karte(schluessel);
        synchronized (karte) {
            return karte.get(schluessel);
        }
    }

    public void lege(long schluessel, long wert) {
        Long2LongOpenHashMap karte = karte(schluessel);
        synchronized (karte) {
            if (karte.size() >= MAX_JE_STREIFEN) karte.clear();
            karte.put(schluessel, wert);
        }
    }
}
