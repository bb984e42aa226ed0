// Stand-in for Minecraft 1.21.1 (net.minecraft.server.packs.repository.PackSource): where a pack was found.
package net.minecraft.server.packs.repository;

public interface PackSource {
    PackSource DEFAULT = () -> true;
    PackSource BUILT_IN = () -> true;

    /** Whether a new world turns the pack on by itself. */
    boolean shouldAddAutomatically();
}
