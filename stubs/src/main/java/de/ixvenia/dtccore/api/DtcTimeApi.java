// Stand-in for b7_core (de.ixvenia.dtccore.api.DtcTimeApi): the active-play clock; the stand-in server counts every tick as active.
package de.ixvenia.dtccore.api;

import net.minecraft.server.MinecraftServer;

public final class DtcTimeApi {
    private DtcTimeApi() {}

    public static long activeTicks(MinecraftServer server) {
        return server.getTickCount();
    }
}
