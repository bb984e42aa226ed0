/*
 * Inflates a gzip structure template and walks its NBT tags with a DataInputStream. It records the
 * size list and the lengths of the blocks and palette lists, and skips everything else. inspect
 * runs with no practical inflation budget, while inspectCitiesPart first checks the packed length,
 * then inflates within the part's byte budget and compares the block volume to an expected count.
 * The recursive skip helper consumes any tag by its type, so the top-level walk stays aligned with
 * the stream. Malformed, truncated or oversized input surfaces as an IOException.
 */
package de.quavero.settlements.common.nbt;

import de.quavero.settlements.common.model.Geometry;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Reads the header facts of a gzip-compressed structure template (its size, block and palette
 * counts) without a game registry, so any tool can check a part before it is decoded.
 */
public final class StructureTemplateNbt {
    /**
     * Nesting limit for skip; deeper lists or compounds throw instead of recursing further.
     */
    private static final int MAX_DEPTH = 64;

    private StructureTemplateNbt() {
    }

    public record Summary(Geometry.Dimensions dimensions, int blockCount, int paletteCount, long inflatedBytes) {
    }

    public static Summary inspect(byte[] compressed) throws IOException {
        return inspect(compressed, Integer.MAX_VALUE);
    }

    private static Summary inspect(byte[] compressed, int maxInflatedBytes) throws IOException {
        byte[] inflated;
        try (GZIPInputStream input = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            inflated = input.readNBytes(maxInflatedBytes);
            // readNBytes stops at the budget, so one more readable byte means the data inflates
            // beyond it; data of exactly the budget passes.
            if (input.read() != -1) throw new IOException("structure inflates past its byte budget");
        }
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(inflated));
        // Tag type 10 is a compound; its name is read and ignored.
        if (data.readByte() != 10) throw new IOException("structure root is not a compound");
        data.readUTF();
        int[] size = null;
        int blocks = -1;
        int palette = -1;
        // Reads named root entries until the end tag 0. A truncated stream throws EOFException
        // from readByte.
        for (byte type; (type = data.readByte()) != 0; ) {
            String name = data.readUTF();
            // Only list-typed (9) entries with these names are examined. A same-named tag of
            // another type is skipped, so a size that is not a list counts as missing.
            if (type == 9 && ("size".equals(name) || "blocks".equals(name) || "palette".equals(name))) {
                byte elementType = data.readByte();
                int length = data.readInt();
                if ("size".equals(name)) {
                    if (elementType != 3 || length != 3) throw new IOException("structure size must be three ints");
                    size = new int[] {data.readInt(), data.readInt(), data.readInt()};
                } else {
                    // Elements are skipped only to keep the stream aligned, and just the list
                    // length is kept. A repeated name overwrites the earlier count.
                    for (int index = 0; index < length; index++) skip(data, elementType, 0);
                    if ("blocks".equals(name)) blocks = length; else palette = length;
                }
            } else {
                skip(data, type, 0);
            }
        }
        if (size == null || size[0] <= 0 || size[1] <= 0 || size[2] <= 0)
            throw new IOException("structure size is missing or not positive");
        // Absent blocks or palette lists stay at -1 and are reported as 0.
        return new Summary(new Geometry.Dimensions(size[0], size[1], size[2]), Math.max(0, blocks),
                Math.max(0, palette), inflated.length);
    }

    /**
     * A cities part (one of parts, at most maxPartSize bytes packed and inflated) must fill the
     * inflatedSize blocks of its bounds.
     */
    public static Summary inspectCitiesPart(byte[] compressed, int inflatedSize, int parts, int maxPartSize)
            throws IOException {
        // The packed length must fit the budget before anything is inflated.
        if (parts <= 0 || maxPartSize <= 0 || compressed.length > maxPartSize)
            throw new IOException("cities structure part exceeds its limits");
        Summary summary = inspect(compressed, maxPartSize);
        Geometry.Dimensions size = summary.dimensions();
        // The volume is multiplied in long so large sizes cannot wrap. For example, 16 x 32 x 16 =
        // 8192 must equal inflatedSize exactly.
        if ((long) size.width() * size.height() * size.depth() != inflatedSize)
            throw new IOException("cities structure part size differs from its bounds");
        return summary;
    }

    private static void skip(DataInputStream data, byte type, int depth) throws IOException {
        if (depth > MAX_DEPTH) throw new IOException("structure NBT nests too deep");
        // Fixed payload sizes are byte 1, short 2, int and float 4, and long and double 8.
        switch (type) {
            case 1 -> data.skipNBytes(1);
            case 2 -> data.skipNBytes(2);
            case 3, 5 -> data.skipNBytes(4);
            case 4, 6 -> data.skipNBytes(8);
            // Byte arrays and strings carry their own length prefix, an int and an unsigned short
            // respectively.
            case 7 -> data.skipNBytes(data.readInt());
            case 8 -> data.skipNBytes(data.readUnsignedShort());
            // Lists and compounds recurse with depth + 1, which is what MAX_DEPTH bounds.
            case 9 -> {
                byte elementType = data.readByte();
                int length = data.readInt();
                for (int index = 0; index < length; index++) skip(data, elementType, depth + 1);
            }
            case 10 -> {
                for (byte inner; (inner = data.readByte()) != 0; ) {
                    data.readUTF();
                    skip(data, inner, depth + 1);
                }
            }
            // Int and long arrays multiply the element count in long so the byte length cannot
            // overflow an int.
            case 11 -> data.skipNBytes(4L * data.readInt());
            case 12 -> data.skipNBytes(8L * data.readInt());
            // An unknown type throws, because its payload length cannot be known and skipping it
            // would misalign the stream.
            default -> throw new IOException("unknown NBT tag type " + type);
        }
    }
}
