/*
 * Converts a capital halo ownership selection to and from NBT. encode writes the selection's
 * identity hashes, surface policy hash and ground height, then each city with its chunk shape
 * packed into a sorted long array. decode accepts only a tag with exactly the expected keys and
 * value types, the matching schema string, five city entries and strictly ascending shapes. It
 * then rebuilds the selection and rejects it unless the root hash the selection computes equals
 * the stored root_sha256. Any change to the written fields therefore has to keep decode's key sets
 * in step.
 */
package com.ixnovik.cities.city.surface;

import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityShape;
import com.ixnovik.cities.city.model.CitySizeClass;

import de.calsator.world.port211.Port211;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class FlatCapitalHaloOwnershipCodecV1 {
    /**
     * Written into every encoded tag and compared by exact string equality in decode, so a tag
     * carrying any other schema name is rejected.
     */
    public static final String SCHEMA = "dtc-cities-flat-capital-halo-ownership-v1";
    /**
     * Exact top-level key set: decode fails if a tag lacks any of these keys or has any extra key,
     * so encode must write exactly these twelve.
     */
    private static final Set<String> FIELDS = Set.of("schema", "root_sha256", "planner_revision",
            "world_seed", "catalog_root_sha256", "capital_anchor_root_sha256", "city_policy_root_sha256",
            "native_asset_root_sha256", "structure_policy_root_sha256", "surface_policy_root_sha256",
            "city_ground_y", "cities");
    /**
     * Exact key set for each city compound, matching the eight keys encode writes per city.
     */
    private static final Set<String> CITY_FIELDS = Set.of("id", "center_chunk_x", "center_chunk_z",
            "radius_blocks", "size_class", "width_chunks", "depth_chunks", "shape");

    private FlatCapitalHaloOwnershipCodecV1() {}

    /**
     * The root hash is taken from the selection as it stands and is not recomputed here, so
     * decode's final check relies on Selection.rootSha256 covering the same content that is
     * written.
     */
    public static CompoundTag encode(FlatCapitalHaloOwnership.Selection selection) {
        CompoundTag tag = new CompoundTag();
        FlatCapitalHaloOwnership.Identity identity = selection.identity();
        tag.putString("schema", SCHEMA);
        tag.putString("root_sha256", selection.rootSha256());
        tag.putInt("planner_revision", identity.plannerRevision());
        tag.putLong("world_seed", identity.worldSeed());
        tag.putString("catalog_root_sha256", identity.catalogRootSha256());
        tag.putString("capital_anchor_root_sha256", identity.capitalAnchorRootSha256());
        tag.putString("city_policy_root_sha256", identity.cityPolicyRootSha256());
        tag.putString("native_asset_root_sha256", identity.nativeAssetRootSha256());
        tag.putString("structure_policy_root_sha256", identity.structurePolicyRootSha256());
        tag.putString("surface_policy_root_sha256", selection.surfacePolicyRootSha256());
        tag.putInt("city_ground_y", selection.cityGroundY());
        ListTag cities = new ListTag();
        for (FlatCapitalHaloOwnership.City city : selection.cities()) {
            CompoundTag child = new CompoundTag();
            child.putString("id", city.id());
            child.putInt("center_chunk_x", city.centerChunkX());
            child.putInt("center_chunk_z", city.centerChunkZ());
            child.putInt("radius_blocks", city.radiusBlocks());
            child.putString("size_class", city.shape().sizeClass().serializedName());
            child.putInt("width_chunks", city.shape().widthChunks());
            child.putInt("depth_chunks", city.shape().depthChunks());
            // Chunks are sorted by CityChunk's natural order before packing, which gives the
            // strictly ascending order decode demands; each long holds x in the high 32 bits and z
            // in the low 32.
            child.put("shape", new LongArrayTag(city.shape().chunks().stream().sorted()
                    .mapToLong(FlatCapitalHaloOwnershipCodecV1::pack).toArray()));
            cities.add(child);
        }
        tag.put("cities", cities);
        return tag;
    }

    /**
     * Checks run in order: key set, schema, typed identity fields, city list, per-city keys and
     * shape, then the recomputed root; any violation throws IllegalArgumentException and no
     * partial selection is returned.
     */
    public static FlatCapitalHaloOwnership.Selection decode(CompoundTag tag) {
        requireFields(tag, FIELDS, "halo");
        if (!SCHEMA.equals(string(tag, "schema"))) {
            throw new IllegalArgumentException("Unsupported capital halo schema");
        }
        String expectedRoot = string(tag, "root_sha256");
        FlatCapitalHaloOwnership.Identity identity = new FlatCapitalHaloOwnership.Identity(
                integer(tag, "planner_revision"), longValue(tag, "world_seed"),
                string(tag, "catalog_root_sha256"), string(tag, "capital_anchor_root_sha256"),
                string(tag, "city_policy_root_sha256"), string(tag, "native_asset_root_sha256"),
                string(tag, "structure_policy_root_sha256"));
        // The pattern match fails both for a missing or non-list value and for any count other
        // than five, so all of these report the same error.
        if (!(tag.get("cities") instanceof ListTag cityList) || cityList.size() != 5) {
            throw new IllegalArgumentException("Halo city list must contain five entries");
        }
        List<FlatCapitalHaloOwnership.City> cities = new ArrayList<>(cityList.size());
        for (Tag entry : cityList) {
            if (!(entry instanceof CompoundTag child)) {
                throw new IllegalArgumentException("Halo city is not a compound");
            }
            requireFields(child, CITY_FIELDS, "halo city");
            if (!(child.get("shape") instanceof LongArrayTag packed)) {
                throw new IllegalArgumentException("Halo shape is not a long array");
            }
            long[] values = packed.getAsLongArray();
            // A shape must hold between 1 and 4,096 chunks; the upper bound limits how many chunks
            // one tag can put into a shape.
            if (values.length == 0 || values.length > 4_096) {
                throw new IllegalArgumentException("Halo shape has invalid cardinality");
            }
            Set<CityChunk> chunks = new LinkedHashSet<>();
            CityChunk previous = null;
            for (long value : values) {
                // Reverses pack: the arithmetic shift restores the signed x from the high half and
                // the int cast keeps the low half as z, e.g. 0xFFFFFFFF00000002 gives x = -1, z =
                // 2.
                CityChunk chunk = new CityChunk((int) (value >> 32), (int) value);
                if (previous != null && previous.compareTo(chunk) >= 0) {
                    // Strictly increasing order also rules out duplicates.
                    throw new IllegalArgumentException("Halo shape is not canonical");
                }
                chunks.add(chunk);
                previous = chunk;
            }
            // Size class, dimensions and chunks are passed to CityShape as read; this method does
            // not itself compare width and depth with the chunk coordinates.
            CityShape shape = new CityShape(
                    CitySizeClass.fromSerializedName(string(child, "size_class")),
                    integer(child, "width_chunks"), integer(child, "depth_chunks"), chunks);
            cities.add(new FlatCapitalHaloOwnership.City(string(child, "id"),
                    integer(child, "center_chunk_x"), integer(child, "center_chunk_z"), shape,
                    integer(child, "radius_blocks")));
        }
        FlatCapitalHaloOwnership.Selection selection = new FlatCapitalHaloOwnership.Selection(
                identity, string(tag, "surface_policy_root_sha256"), integer(tag, "city_ground_y"), cities);
        // The selection computes its root from the decoded content, so a changed stored root, or
        // changed content under the old root, makes decoding fail.
        if (!selection.rootSha256().equals(expectedRoot)) {
            throw new IllegalArgumentException("Halo selection root differs from exact NBT content");
        }
        return selection;
    }

    private static long pack(CityChunk chunk) {
        // Masking z to its unsigned 32 bits stops a negative z from sign-extending over the x
        // half.
        return ((long) chunk.x() << 32) | (chunk.z() & 0xFFFFFFFFL);
    }

    private static void requireFields(CompoundTag tag, Set<String> fields, String name) {
        // Set equality ignores key order but fails on any missing or extra key.
        if (!tag.getAllKeys().equals(fields)) {
            throw new IllegalArgumentException(name + " fields differ");
        }
    }

    private static String string(CompoundTag tag, String key) {
        // A missing key or a value of any other tag type is rejected with a message naming the key
        // before the value is read through Port211.
        if (!(tag.get(key) instanceof StringTag)) {
            throw new IllegalArgumentException(key + " is not a string");
        }
        return Port211.getString(tag, key).orElseThrow();
    }

    private static int integer(CompoundTag tag, String key) {
        // Requires an IntTag exactly, so a byte, short or long tag under an int key is rejected
        // rather than read.
        if (!(tag.get(key) instanceof IntTag)) {
            throw new IllegalArgumentException(key + " is not an int");
        }
        return Port211.getInt(tag, key).orElseThrow();
    }

    private static long longValue(CompoundTag tag, String key) {
        // Same exact-type rule as integer, for the 64-bit world seed.
        if (!(tag.get(key) instanceof LongTag)) {
            throw new IllegalArgumentException(key + " is not a long");
        }
        return Port211.getLong(tag, key).orElseThrow();
    }
}
