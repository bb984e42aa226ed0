// Stand-in for Minecraft 1.21.1 (net.minecraft.server.packs.repository.KnownPack): only the members this pack calls.
package net.minecraft.server.packs.repository;

public record KnownPack(String namespace, String id, String version) {
    @Override public String toString() { return namespace + ":" + id + ":" + version; }
}
