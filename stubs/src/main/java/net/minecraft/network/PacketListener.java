// Stand-in for Minecraft 1.21.1 (net.minecraft.network.PacketListener): a packet receiver (no network here).
package net.minecraft.network;

public interface PacketListener {
}
