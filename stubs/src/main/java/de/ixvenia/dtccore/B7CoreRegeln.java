// Stand-in for b7_core (de.ixvenia.dtccore.B7CoreRegeln): the world rules, kept per server in memory.
package de.ixvenia.dtccore;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;

public final class B7CoreRegeln {
    private static final Map<MinecraftServer, Map<String, Integer>> WERTE = new WeakHashMap<>();

    private B7CoreRegeln() {}

    /** The rule's value on this server, or {@code vorgabe} when none is set. */
    public static synchronized int wert(MinecraftServer server, String key, int vorgabe) {
        Map<String, Integer> werte = WERTE.get(server);
        Integer wert = werte == null ? null : werte.get(key);
        return wert == null ? vorgabe : wert;
    }

    /** The linear world time for a day time; the stand-in has no day-length rule, so the clock is unchanged. */
    public static long linear(long dayTime) {
        return dayTime;
    }

    /** Sets a rule, as the world settings screen does when a world is created. */
    public static synchronized void setzen(MinecraftServer server, String key, int wert) {
        WERTE.computeIfAbsent(server, s -> new ConcurrentHashMap<>()).put(key, wert);
    }
}
