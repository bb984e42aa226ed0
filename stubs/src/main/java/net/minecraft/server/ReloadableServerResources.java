// Stand-in for Minecraft 1.21.1 (net.minecraft.server.ReloadableServerResources): what one server data load produced (here: the registries it was made with).
package net.minecraft.server;

import net.minecraft.core.RegistryAccess;

public class ReloadableServerResources {
    private final RegistryAccess registries;
    private final ReloadableServerRegistries.Holder fullRegistries;

    public ReloadableServerResources(RegistryAccess registries) {
        this.registries = registries;
        this.fullRegistries = new ReloadableServerRegistries.Holder(registries);
    }

    public ReloadableServerRegistries.Holder fullRegistries() {
        return fullRegistries;
    }

    public RegistryAccess registries() {
        return registries;
    }

    private Runnable registryTags = () -> {
    };

    /** The host hands in the binding of the tags this load read; {@link #updateRegistryTags} applies it. */
    public void setRegistryTags(Runnable registryTags) {
        this.registryTags = registryTags;
    }

    /** Binds the tags this load read to the registries, once the load's listeners have applied. */
    public void updateRegistryTags() {
        registryTags.run();
    }
}
