/*
 * Holds the precomputed mission data and its counters as package-private statics for this
 * package's code; bericht reads the current sums and size, and leeren resets everything.
 */
package de.calsator.leistung.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Vorausgerechnete Missionsdaten eines Serverlaufs mit ihren Zählern; geleert, wenn der Server
 * endet. Aus mit {@code -Db7.leistung.rein} oder {@code -Db7.leistung.missionenvoraus=false}.
 */
public final class MissionenVoraus {
    public static final boolean AN = !Boolean.getBoolean("b7.leistung.rein")
            && !"false".equalsIgnoreCase(System.getProperty("b7.leistung.missionenvoraus"));

    /**
     * A ConcurrentHashMap gives thread-safe access but accepts no null keys or values.
     */
    static final Map<Object, Object> VORAUS = new ConcurrentHashMap<>();
    static final LongAdder TREFFER = new LongAdder();
    static final LongAdder GERECHNET = new LongAdder();

    private MissionenVoraus() {
    }

    public static String bericht() {
        return "Missionen voraus: " + TREFFER.sum() + " Treffer / " + GERECHNET.sum() + " gerechnet, "
                + VORAUS.size() + " gehalten";
    }

    /**
     * Clearing and the two resets are separate steps, so a bericht running at the same moment may
     * see some of them done and others not.
     */
    public static void leeren() {
        VORAUS.clear();
        TREFFER.reset();
        GERECHNET.reset();
    }
}
