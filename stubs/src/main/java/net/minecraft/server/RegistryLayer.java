// Stand-in for Minecraft 1.21.1 (net.minecraft.server.RegistryLayer): the layers of a server's registries.
package net.minecraft.server;

public enum RegistryLayer {
    STATIC,
    WORLDGEN,
    DIMENSIONS,
    RELOADABLE
}
