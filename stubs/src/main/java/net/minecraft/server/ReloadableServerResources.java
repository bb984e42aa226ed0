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
}
