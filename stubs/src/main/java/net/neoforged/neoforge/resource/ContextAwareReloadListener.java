// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.resource.ContextAwareReloadListener): only the members this pack calls.
package net.neoforged.neoforge.resource;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.packs.resources.PreparableReloadListener;

public abstract class ContextAwareReloadListener implements PreparableReloadListener {
    private HolderLookup.Provider registryLookup;

    /** Called by the host (AddReloadListenerEvent) before the reload runs. */
    public void injectContext(HolderLookup.Provider registryLookup) {
        this.registryLookup = registryLookup;
    }

    protected final HolderLookup.Provider getRegistryLookup() {
        if (registryLookup == null) throw new IllegalStateException("Registry lookup was not injected into " + getName());
        return registryLookup;
    }
}
