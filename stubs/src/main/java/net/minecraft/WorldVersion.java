// Stand-in for Minecraft 1.21.1 (net.minecraft.WorldVersion): the game version's names and data version.
package net.minecraft;

public interface WorldVersion {
    String getId();

    String getName();

    int getProtocolVersion();

    boolean isStable();

    net.minecraft.world.level.storage.DataVersion getDataVersion();
}
