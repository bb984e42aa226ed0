package de.calsator.leistung.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Merkkarte je Paar aus Entitätsart und Java-Klasse. Eine gemerkte {@code null}-Antwort steht als
 * Marke darin, damit auch sie ein Treffer ist; {@link #wert} macht daraus wieder {@code null}.
 */
public final class ArtKlasse {
    private static final Object NICHTS = new Object();
    private static final int MAX = 1024;

    private record Schluessel(Object art, Class<?> klasse) {
    }

    private final Map<Schluessel, Object> werte = new ConcurrentHashMap<>();

    /** Der gemerkte Wert (vielleicht die Marke für {@code null}) oder {@code null} ohne Eintrag. */
    public Object hole(Object art, Class<?> klasse) {
        return werte.get(new Schluessel(art, klasse));
    }

    public void merke(Object art, Class<?> klasse, Object wert) {
        if (werte.size() < MAX) werte.putIfAbsent(new Schluessel(art, klasse), wert == null ? NICHTS : wert);
    }

    /** Der gemerkte Wert ohne die Marke. */
    public static Object wert(Object gemerkt) {
        return gemerkt == NICHTS ? null : gemerkt;
    }
}
