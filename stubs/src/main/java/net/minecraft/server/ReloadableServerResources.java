// Stand-in for Minecraft 1.21.1 (net.minecraft.server.ReloadableServerResources): what one server data load produced (here: the registries it was made with).
package net.minecraft.server;

import net.minecraft.core.RegistryAccess;

public class ReloadableServerResources {
    private final RegistryAccess registries;

    public ReloadableServerResources(RegistryAccess registries) {
        this.registries = registries;
    }

    public RegistryAccess registries() {
        return registries;
    }
}
