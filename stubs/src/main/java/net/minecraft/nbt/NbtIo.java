// Stand-in for Minecraft 1.21.1 (net.minecraft.nbt.NbtIo): only the members this pack calls; reads and writes real NBT.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    public static CompoundTag readCompressed(InputStream input, NbtAccounter accounter) throws IOException {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(input)))) {
            return read(data, accounter);
        }
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream input = Files.newInputStream(path)) {
            return readCompressed(input, accounter);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream output) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(output)))) {
            write(tag, data);
        }
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream output = Files.newOutputStream(path)) {
            writeCompressed(tag, output);
        }
    }

    public static CompoundTag read(DataInput input) throws IOException {
        return read(input, NbtAccounter.unlimitedHeap());
    }

    public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
        byte type = input.readByte();
        if (type == Tag.TAG_COMPOUND) {
            accounter.accountBytes(2);
            input.readUTF();
            return (CompoundTag) readPayload(type, input, accounter);
        }
        throw new IOException("Root tag must be a named compound tag");
    }

    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        writeUnnamedTag(tag, output);
    }

    public static void writeUnnamedTag(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) {
            output.writeUTF("");
            tag.write(output);
        }
    }

    public static void writeAnyTag(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) tag.write(output);
    }

    /** Reads a nameless tag as writeAnyTag writes it. */
    public static Tag readAnyTag(DataInput input, NbtAccounter accounter) throws IOException {
        byte type = input.readByte();
        return type == Tag.TAG_END ? EndTag.INSTANCE : readPayload(type, input, accounter);
    }

    static Tag readPayload(byte type, DataInput input, NbtAccounter accounter) throws IOException {
        // Depth is pushed for every payload, primitives included, where Minecraft pushes it only
        // for compounds and lists, so a nested tree reaches the 512 limit one level sooner here.
        accounter.pushDepth();
        try {
            switch (type) {
                case Tag.TAG_END: return EndTag.INSTANCE;
                case Tag.TAG_BYTE: accounter.accountBytes(9); return ByteTag.valueOf(input.readByte());
                case Tag.TAG_SHORT: accounter.accountBytes(10); return ShortTag.valueOf(input.readShort());
                case Tag.TAG_INT: accounter.accountBytes(12); return IntTag.valueOf(input.readInt());
                case Tag.TAG_LONG: accounter.accountBytes(16); return LongTag.valueOf(input.readLong());
                case Tag.TAG_FLOAT: accounter.accountBytes(12); return FloatTag.valueOf(input.readFloat());
                case Tag.TAG_DOUBLE: accounter.accountBytes(16); return DoubleTag.valueOf(input.readDouble());
                case Tag.TAG_BYTE_ARRAY: {
                    int length = input.readInt();
                    accounter.accountBytes(24L + length);
                    byte[] data = new byte[length];
                    input.readFully(data);
                    return new ByteArrayTag(data);
                }
                case Tag.TAG_STRING: {
                    String value = input.readUTF();
                    accounter.accountBytes(36L + 2L * value.length());
                    return StringTag.valueOf(value);
                }
                case Tag.TAG_LIST: {
                    byte elementType = input.readByte();
                    int length = input.readInt();
                    if (elementType == Tag.TAG_END && length > 0) throw new IOException("Missing type on ListTag");
                    accounter.accountBytes(37L + 4L * length);
                    List<Tag> tags = new ArrayList<>(Math.min(length, 512));
                    for (int i = 0; i < length; i++) tags.add(readPayload(elementType, input, accounter));
                    return new ListTag(tags, length == 0 ? Tag.TAG_END : elementType);
                }
                case Tag.TAG_COMPOUND: {
                    accounter.accountBytes(48);
                    Map<String, Tag> tags = new HashMap<>();
                    byte child;
                    while ((child = input.readByte()) != Tag.TAG_END) {
                        String key = input.readUTF();
                        accounter.accountBytes(28L + 2L * key.length());
                        Tag value = readPayload(child, input, accounter);
                        if (tags.put(key, value) == null) accounter.accountBytes(36);
                    }
                    return new CompoundTag(tags);
                }
                case Tag.TAG_INT_ARRAY: {
                    int length = input.readInt();
                    accounter.accountBytes(24L + 4L * length);
                    int[] data = new int[length];
                    for (int i = 0; i < length; i++) data[i] = input.readInt();
                    return new IntArrayTag(data);
                }
                case Tag.TAG_LONG_ARRAY: {
                    int length = input.readInt();
                    accounter.accountBytes(24L + 8L * length);
                    long[] data = new long[length];
                    for (int i = 0; i < length; i++) data[i] = input.readLong();
                    return new LongArrayTag(data);
                }
                default: throw new IOException("Invalid tag id: " + type);
            }
        } finally {
            accounter.popDepth();
        }
    }
}
