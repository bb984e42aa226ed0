// Stand-in for b7_core (de.ixvenia.dtccore.B7CoreRegeln): the world rules. b7_core's world settings screen,
// which sets them, is not here, so every rule keeps the default its caller passes.
package de.ixvenia.dtccore;

import net.minecraft.server.MinecraftServer;

public final class B7CoreRegeln {
    private B7CoreRegeln() {}

    /** The rule's value on this server: its default, since nothing sets rules here. */
    public static int wert(MinecraftServer server, String key, int vorgabe) {
        return vorgabe;
    }

    /** The linear world time for a day time; the stand-in has no day-length rule, so the clock is unchanged. */
    public static long linear(long dayTime) {
        return dayTime;
    }
}
