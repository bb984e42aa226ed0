package de.calsator.leistung;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sitzungsspeicher für Stadt- und Straßenpläne; er gilt nur für einen Serverlauf und wird bei Serverstart und
 * Serverende geleert.
 */
public final class Plaene {
    static final Map<Object, Object> SPEICHER = new ConcurrentHashMap<>();

    private Plaene() {
    }

    public static void leeren() {
        SPEICHER.clear();
    }
}
