// Stand-in for Minecraft 1.21.1 (net.minecraft.network.FriendlyByteBuf): a byte buffer with Minecraft's value encodings; wraps a netty buffer.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/**
 * Wraps a netty buffer and offers only the methods below, whereas Minecraft's FriendlyByteBuf
 * itself extends netty's ByteBuf, so every ByteBuf call works on it.
 */
public class FriendlyByteBuf {
    protected final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & -128) != 0) {
            source.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new io.netty.handler.codec.DecoderException("VarInt too big");
            byte b = source.readByte();
            value |= (b & 127) << shift;
            if ((b & 128) == 0) return value;
        }
    }

    public FriendlyByteBuf writeByte(int value) {
        source.writeByte(value);
        return this;
    }

    public short readUnsignedByte() {
        return source.readUnsignedByte();
    }

    public FriendlyByteBuf writeFloat(float value) {
        source.writeFloat(value);
        return this;
    }

    public float readFloat() {
        return source.readFloat();
    }

    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        byte[] bytes = value.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        if (value.length() > maxLength || bytes.length > maxLength * 3) throw new io.netty.handler.codec.EncoderException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        if (length > maxLength * 3 || length < 0) throw new io.netty.handler.codec.DecoderException("The received encoded string buffer length is invalid: " + length);
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        String value = new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
        if (value.length() > maxLength) throw new io.netty.handler.codec.DecoderException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
        return value;
    }

    public FriendlyByteBuf writeInt(int value) {
        source.writeInt(value);
        return this;
    }

    public int readInt() {
        return source.readInt();
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        source.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public FriendlyByteBuf writeDouble(double value) {
        source.writeDouble(value);
        return this;
    }

    public double readDouble() {
        return source.readDouble();
    }

    public FriendlyByteBuf writeUUID(java.util.UUID value) {
        source.writeLong(value.getMostSignificantBits());
        source.writeLong(value.getLeastSignificantBits());
        return this;
    }

    public java.util.UUID readUUID() {
        return new java.util.UUID(source.readLong(), source.readLong());
    }

    public FriendlyByteBuf writeVarLong(long value) {
        while ((value & -128L) != 0L) {
            source.writeByte((int) (value & 127L) | 128);
            value >>>= 7;
        }
        source.writeByte((int) value);
        return this;
    }

    public long readVarLong() {
        long value = 0L;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new io.netty.handler.codec.DecoderException("VarLong too big");
            byte b = source.readByte();
            value |= (long) (b & 127) << shift;
            if ((b & 128) == 0) return value;
        }
    }

    public FriendlyByteBuf writeBlockPos(net.minecraft.core.BlockPos pos) {
        source.writeLong(pos.asLong());
        return this;
    }

    public net.minecraft.core.BlockPos readBlockPos() {
        return net.minecraft.core.BlockPos.of(source.readLong());
    }

    public FriendlyByteBuf writeResourceLocation(net.minecraft.resources.ResourceLocation id) {
        return writeUtf(id.toString(), 32767);
    }

    public net.minecraft.resources.ResourceLocation readResourceLocation() {
        return net.minecraft.resources.ResourceLocation.parse(readUtf(32767));
    }
}
