// Stand-in for Minecraft 1.21.1 (net.minecraft.core.LayeredRegistryAccess): registries in layers, read as one access.
package net.minecraft.core;

public class LayeredRegistryAccess<T> {
    private final RegistryAccess.Frozen composite;

    public LayeredRegistryAccess(RegistryAccess.Frozen composite) {
        this.composite = composite;
    }

    public RegistryAccess.Frozen compositeAccess() {
        return composite;
    }
}
