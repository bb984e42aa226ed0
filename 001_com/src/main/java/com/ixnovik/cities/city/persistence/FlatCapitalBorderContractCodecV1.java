/*
 * Converts one flat-capital border contract to and from an NBT compound under a fixed schema
 * string. encode writes the scalar fields, the shape as an ascending array of packed chunk
 * coordinates, and each exterior chunk as a compound with int row masks and byte blend widths.
 * decode first requires the exact key set and tag types, the known schema, bounded counts and
 * canonical shape order. It then rebuilds the contract and accepts it only if the recomputed root
 * equals the stored root_sha256.
 */
package com.ixnovik.cities.city.persistence;

import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityShape;
import com.ixnovik.cities.city.model.CitySizeClass;
import com.ixnovik.cities.city.model.FlatCapitalBorderContract;

import de.calsator.world.port211.Port211;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** Exact NBT representation for one flat-capital border contract. */
public final class FlatCapitalBorderContractCodecV1 {
    public static final String SCHEMA = "dtc-cities-flat-capital-border-contract-v1";
    /**
     * decode compares these sets with the tag's key set by equality, so any extra or missing key
     * fails.
     */
    private static final Set<String> FIELDS = Set.of("schema", "root_sha256",
            "capital_id", "center_chunk_x", "center_chunk_z", "city_ground_y",
            "max_blend_width_blocks", "size_class", "width_chunks", "depth_chunks",
            "shape", "exterior_chunks");
    private static final Set<String> CHUNK_FIELDS = Set.of("chunk_x", "chunk_z",
            "row_masks", "local_blend_widths");

    private FlatCapitalBorderContractCodecV1() {}

    public static CompoundTag encode(FlatCapitalBorderContract contract) {
        FlatCapitalBorderContract exactContract = Objects.requireNonNull(contract,
                "flat-capital border contract");
        CompoundTag tag = new CompoundTag();
        tag.putString("schema", SCHEMA);
        tag.putString("root_sha256", exactContract.rootSha256());
        tag.putString("capital_id", exactContract.capitalId());
        tag.putInt("center_chunk_x", exactContract.centerChunkX());
        tag.putInt("center_chunk_z", exactContract.centerChunkZ());
        tag.putInt("city_ground_y", exactContract.cityGroundY());
        tag.putInt("max_blend_width_blocks", exactContract.maxBlendWidthBlocks());
        tag.putString("size_class", exactContract.cityShape().sizeClass().serializedName());
        tag.putInt("width_chunks", exactContract.cityShape().widthChunks());
        tag.putInt("depth_chunks", exactContract.cityShape().depthChunks());
        // Sorting is what decodeShape needs, since it rejects any chunk that does not compare
        // strictly greater than the one before it.
        tag.put("shape", new LongArrayTag(exactContract.cityShape().chunks().stream()
                .sorted().mapToLong(FlatCapitalBorderContractCodecV1::pack).toArray()));
        ListTag chunks = new ListTag();
        for (FlatCapitalBorderContract.ChunkRows row : exactContract.exteriorChunks()) {
            CompoundTag value = new CompoundTag();
            value.putInt("chunk_x", row.chunkX());
            value.putInt("chunk_z", row.chunkZ());
            value.put("row_masks", new IntArrayTag(row.rowMasks().stream()
                    .mapToInt(Integer::intValue).toArray()));
            // Each width is cut to its low 8 bits, and decode reads it back unsigned. For example,
            // 200 is stored as byte -56 and decoded as 200. Only 0 to 255 round-trip.
            byte[] widths = new byte[row.localBlendWidths().size()];
            for (int index = 0; index < widths.length; index++) {
                widths[index] = (byte) row.localBlendWidths().get(index).intValue();
            }
            value.put("local_blend_widths", new ByteArrayTag(widths));
            chunks.add(value);
        }
        tag.put("exterior_chunks", chunks);
        return tag;
    }

    public static FlatCapitalBorderContract decode(CompoundTag tag) {
        // Fields and types are checked before the schema string is read, so string and integer
        // below always find a value of the right type.
        requireFields(tag, FIELDS, "flat-capital border contract");
        requireType(tag, "schema", StringTag.class);
        requireType(tag, "root_sha256", StringTag.class);
        requireType(tag, "capital_id", StringTag.class);
        for (String key : Set.of("center_chunk_x", "center_chunk_z", "city_ground_y",
                "max_blend_width_blocks", "width_chunks", "depth_chunks")) {
            requireType(tag, key, IntTag.class);
        }
        requireType(tag, "size_class", StringTag.class);
        requireType(tag, "shape", LongArrayTag.class);
        requireType(tag, "exterior_chunks", ListTag.class);
        if (!SCHEMA.equals(string(tag, "schema"))) {
            throw new IllegalArgumentException("Unsupported flat-capital border schema");
        }
        CityShape shape = new CityShape(CitySizeClass.fromSerializedName(string(tag, "size_class")),
                integer(tag, "width_chunks"), integer(tag, "depth_chunks"),
                decodeShape((LongArrayTag) tag.get("shape")));
        ListTag chunks = (ListTag) tag.get("exterior_chunks");
        // The exterior list must have between 1 and 4096 entries, inclusive.
        if (chunks.isEmpty() || chunks.size() > 4096) {
            throw new IllegalArgumentException("Border-contract exterior chunk count is invalid");
        }
        List<FlatCapitalBorderContract.ChunkRows> rows = new ArrayList<>(chunks.size());
        // Every list element must be a compound with exactly the chunk keys.
        for (Tag element : chunks) {
            if (!(element instanceof CompoundTag value)) {
                throw new IllegalArgumentException("Border-contract chunk is not a compound");
            }
            requireFields(value, CHUNK_FIELDS, "border-contract chunk");
            requireType(value, "chunk_x", IntTag.class);
            requireType(value, "chunk_z", IntTag.class);
            requireType(value, "row_masks", IntArrayTag.class);
            requireType(value, "local_blend_widths", ByteArrayTag.class);
            List<Integer> rowMasks = new ArrayList<>();
            for (int mask : ((IntArrayTag) value.get("row_masks")).getAsIntArray()) {
                rowMasks.add(mask);
            }
            List<Integer> blendWidths = new ArrayList<>();
            for (byte width : ((ByteArrayTag) value.get("local_blend_widths")).getAsByteArray()) {
                blendWidths.add(Byte.toUnsignedInt(width));
            }
            rows.add(new FlatCapitalBorderContract.ChunkRows(integer(value, "chunk_x"),
                    integer(value, "chunk_z"), rowMasks, blendWidths));
        }
        // The contract is rebuilt from the decoded values only. The stored root is used for
        // comparison and nothing else, so any changed field makes the recomputed root differ.
        FlatCapitalBorderContract result = new FlatCapitalBorderContract(
                string(tag, "capital_id"), integer(tag, "center_chunk_x"),
                integer(tag, "center_chunk_z"), integer(tag, "city_ground_y"),
                integer(tag, "max_blend_width_blocks"), shape, rows);
        if (!result.rootSha256().equals(string(tag, "root_sha256"))) {
            throw new IllegalArgumentException(
                    "Flat-capital border root differs from exact NBT content");
        }
        return result;
    }

    private static Set<CityChunk> decodeShape(LongArrayTag encoded) {
        long[] packed = encoded.getAsLongArray();
        // The shape array must have between 1 and 4096 entries, inclusive, like the exterior list.
        if (packed.length == 0 || packed.length > 4096) {
            throw new IllegalArgumentException("Border-contract shape has invalid cardinality");
        }
        Set<CityChunk> chunks = new LinkedHashSet<>();
        CityChunk previous = null;
        for (long value : packed) {
            // Reverses pack. The arithmetic shift restores x with its sign, and the int cast keeps
            // the low 32 bits as z. For example, x = -1 and z = 2 decode back to (-1, 2).
            CityChunk chunk = new CityChunk((int) (value >> 32), (int) value);
            // Order must be strictly ascending, which also rejects duplicates.
            if (previous != null && previous.compareTo(chunk) >= 0) {
                throw new IllegalArgumentException("Border-contract shape is not canonical");
            }
            chunks.add(chunk);
            previous = chunk;
        }
        // The result is immutable and does not keep the ascending order.
        return Set.copyOf(chunks);
    }

    private static long pack(CityChunk chunk) {
        // Masking z stops sign extension. Without it, z = -1 would set all 64 bits and overwrite
        // x.
        return ((long) chunk.x() << 32) | (chunk.z() & 0xFFFF_FFFFL);
    }

    private static void requireFields(CompoundTag tag, Set<String> expected, String kind) {
        // Both missing and extra keys fail, and the message lists both sets.
        if (!tag.getAllKeys().equals(expected)) {
            throw new IllegalArgumentException(kind + " fields differ; expected="
                    + expected + ", actual=" + tag.getAllKeys());
        }
    }
    private static void requireType(CompoundTag tag, String key, Class<? extends Tag> type) {
        // isInstance is false for an absent key as well as for a wrong tag class.
        if (!type.isInstance(tag.get(key))) {
            throw new IllegalArgumentException(key + " uses an incorrect NBT type");
        }
    }
    private static String string(CompoundTag tag, String key) {
        // The preceding type checks mean the value is present here.
        return Port211.getString(tag, key).orElseThrow();
    }
    private static int integer(CompoundTag tag, String key) {
        return Port211.getInt(tag, key).orElseThrow();
    }
}
