package de.calsator.world.port211;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.ReloadableServerResources;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

/**
 * Registries and server resources of a server data load, taken from a TagsUpdatedEvent.
 */
public final class ServerDataLoad {

    /** Server resources from the last AddReloadListenerEvent. */
    private static volatile ReloadableServerResources pending;
    /** Server resources of the load running on this thread, set between enter and exit. */
    private static final ThreadLocal<ReloadableServerResources> CURRENT = new ThreadLocal<>();

    /**
     * Read only inside the synchronized install().
     */
    private static volatile boolean installed;

    private final RegistryAccess registries;
    private final ReloadableServerResources serverResources;

    private ServerDataLoad(RegistryAccess registries, ReloadableServerResources serverResources) {
        this.registries = registries;
        this.serverResources = serverResources;
    }

    /** Registers the listener that records the pending server resources; runs only once. */
    public static synchronized void install() {
        if (installed) return;
        installed = true;
        // HIGHEST priority records the resources before listeners at lower priority on the same
        // event run.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (AddReloadListenerEvent event) ->
                pending = event.getServerResources());
    }

    /**
     * Pair this with exit() in a finally block. A value left set on this thread would be picked up
     * by a later load on the same thread.
     */
    public static void enter(ReloadableServerResources resources) { CURRENT.set(resources); }

    public static void exit() { CURRENT.remove(); }

    /** Null unless the tags came from a server data load; prefers this thread's resources over the pending ones. */
    public static ServerDataLoad of(TagsUpdatedEvent event) {
        // Tags synced to a client do not come from a server data load and give null here.
        if (event.getUpdateCause() != TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD) return null;
        ReloadableServerResources current = CURRENT.get();
        // pending stays null until install() has run and a reload event has fired. In that case
        // getServerResources returns null.
        return new ServerDataLoad(event.getRegistryAccess(), current != null ? current : pending);
    }

    public RegistryAccess getRegistries() { return registries; }

    public ReloadableServerResources getServerResources() { return serverResources; }
}
