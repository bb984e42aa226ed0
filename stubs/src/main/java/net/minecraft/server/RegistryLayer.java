// Stand-in for Minecraft 1.21.1 (net.minecraft.server.RegistryLayer): the layers of a server's registries (only named as a type here).
package net.minecraft.server;

public enum RegistryLayer {
}
