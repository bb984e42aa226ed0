// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.network.registration.NetworkRegistry): which payload channels a connection has. The stand-in client runs the same mods, so it has every registered channel.
package net.neoforged.neoforge.network.registration;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

public final class NetworkRegistry {
    private static final Set<ResourceLocation> CHANNELS = ConcurrentHashMap.newKeySet();

    private NetworkRegistry() {}

    static void registered(ResourceLocation id) {
        CHANNELS.add(id);
    }

    /** NeoForge marks a test connection as negotiated; the stand-in negotiates nothing, so there is nothing to mark. */
    public static void configureMockConnection(net.minecraft.network.Connection connection) {
    }

    public static boolean hasChannel(Object listener, ResourceLocation id) {
        return listener != null && CHANNELS.contains(id);
    }
}
