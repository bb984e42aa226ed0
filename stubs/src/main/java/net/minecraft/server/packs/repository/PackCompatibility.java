// Stand-in for Minecraft 1.21.1 (net.minecraft.server.packs.repository.PackCompatibility): how a pack's format matches the game's.
package net.minecraft.server.packs.repository;

public enum PackCompatibility {
    TOO_OLD, TOO_NEW, COMPATIBLE
}
