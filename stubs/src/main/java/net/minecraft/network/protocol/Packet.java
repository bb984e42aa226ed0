// Stand-in for Minecraft 1.21.1 (net.minecraft.network.protocol.Packet): a packet (no network here).
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    /** Runs the packet on its receiver; the stand-in handles only the serverbound packets that override this. */
    default void handle(T handler) {
    }
}
