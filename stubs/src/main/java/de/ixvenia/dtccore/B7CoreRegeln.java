// Stand-in for b7_core (de.ixvenia.dtccore.B7CoreRegeln): the world rules, as b7_survival's world settings set them.
package de.ixvenia.dtccore;

import com.ixnovik.survival.xp.B7Regeln;
import net.minecraft.server.MinecraftServer;

public final class B7CoreRegeln {
    private B7CoreRegeln() {}

    /** The rule's value in the world: as the world settings set it, else the default its caller passes. */
    public static int wert(MinecraftServer server, String key, int vorgabe) {
        Integer wert = B7Regeln.WERTE.get(key);
        return wert == null ? vorgabe : wert;
    }

    /** The linear world time for a day time; the stand-in has no day-length rule, so the clock is unchanged. */
    public static long linear(long dayTime) {
        return dayTime;
    }
}
