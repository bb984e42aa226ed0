// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.event.AddReloadListenerEvent): collects the data reload listeners of a server resource load.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;

public class AddReloadListenerEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();
    private final RegistryAccess registryAccess;

    private final net.minecraft.server.ReloadableServerResources serverResources;

    /**
     * This extra constructor, which NeoForge's event lacks, builds its own
     * ReloadableServerResources from the registry access instead of being handed the server's.
     */
    public AddReloadListenerEvent(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
        this.serverResources = new net.minecraft.server.ReloadableServerResources(registryAccess);
    }

    public AddReloadListenerEvent(net.minecraft.server.ReloadableServerResources serverResources, RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
        this.serverResources = serverResources;
    }

    public net.minecraft.server.ReloadableServerResources getServerResources() {
        return serverResources;
    }

    public void addListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    public List<PreparableReloadListener> getListeners() {
        return List.copyOf(listeners);
    }

    public RegistryAccess getRegistryAccess() {
        return registryAccess;
    }
}
