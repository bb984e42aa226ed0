// Stand-in for Minecraft 1.21.1 (net.minecraft.network.Connection): a netty handler at one end of a player's channel (packets arrive as objects; nothing is decoded).
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import net.minecraft.network.protocol.PacketFlow;

public class Connection extends ChannelInboundHandlerAdapter {
    private final PacketFlow receiving;
    private Channel channel;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext context) {
        channel = context.channel();
    }

    private PacketListener listener;

    /** From now on packets read from the channel run on listener. */
    public <T extends PacketListener> void setupInboundProtocol(ProtocolInfo<T> protocol, T listener) {
        this.listener = listener;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void channelRead(ChannelHandlerContext context, Object message) {
        if (message instanceof net.minecraft.network.protocol.Packet packet && listener != null) {
            packet.handle(listener);
        } else {
            context.fireChannelRead(message);
        }
    }

    public Channel channel() {
        return channel;
    }
}
