package de.calsator.leistung;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sitzungsspeicher für Missionsdaten der Siedlungen; er gilt nur für einen Serverlauf und wird bei Serverstart und
 * Serverende geleert.
 */
public final class Missionen {
    static final Map<Object, Object> SPEICHER = new ConcurrentHashMap<>();

    private Missionen() {
    }

    public static void leeren() {
        SPEICHER.clear();
    }
}
