// Stand-in for Minecraft 1.21.1 (net.minecraft.network.ProtocolInfo): a connection protocol for one direction.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.protocol.PacketFlow;

public interface ProtocolInfo<T extends PacketListener> {
    PacketFlow flow();

    /** A protocol whose buffers still need the connection's decorator. */
    interface Unbound<T extends PacketListener, B> {
        ProtocolInfo<T> bind(java.util.function.Function<ByteBuf, B> decorator);
    }
}
