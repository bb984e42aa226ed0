/*
 * Keeps a set of completion receipts, each keyed by dimension id, city UUID, chunk and policy
 * version, so callers can ask whether a key is done and record it once. Adding a new key marks the
 * data dirty. The set persists through a byte-buffer codec: encodeForStorageBytes writes a sorted
 * binary layout of header, dimension string table and fixed 32-byte records, and decodeForStorage
 * reads it back. Malformed, truncated or oversized input decodes to an empty instance rather than
 * a partial one, and every method touching the set synchronizes on the instance.
 */
package de.quavero.settlements.runtime.index;

import com.mojang.serialization.Codec;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;
import de.quavero.settlements.runtime.DtcSettlements;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public final class CityVegetationRepairSavedData extends Port211.CodecSavedData {
    private static final int STORAGE_MAGIC = 0x44564352;
    private static final int STORAGE_VERSION = 1;
    private static final int MAX_DIMENSIONS = 64;
    private static final int MAX_DIMENSION_BYTES = 1024;
    /**
     * Checked on both encode and decode; at 32 bytes each, a million records stay at 32,000,000
     * bytes, inside int range.
     */
    private static final int MAX_COMPLETIONS = 1_000_000;
    /**
     * A 4-byte dimension index, two 8-byte halves of the city UUID, an 8-byte chunk and a 4-byte
     * policy version.
     */
    private static final int RECORD_BYTES = 32;

    private static final Codec<CityVegetationRepairSavedData> CODEC = Codec.BYTE_BUFFER.xmap(
            CityVegetationRepairSavedData::decodeForStorage,
            data -> ByteBuffer.wrap(data.encodeForStorageBytes())
    );
    public static final Port211.SavedType<CityVegetationRepairSavedData> TYPE = new Port211.SavedType<>(
            DtcSettlements.id("city_vegetation_repair"),
            CityVegetationRepairSavedData::new,
            CODEC
    );
    private final Set<CompletionKey> completed = new HashSet<>();

    public static CityVegetationRepairSavedData get(MinecraftServer server) {
        return SrvPort.storage(server).computeIfAbsent(TYPE.factory(), TYPE.name());
    }

    public synchronized boolean isComplete(CompletionKey key) {
        return completed.contains(Objects.requireNonNull(key, "key"));
    }

    /**
     * Returns true only for a newly added key; a duplicate leaves the set unchanged and does not
     * mark the data dirty.
     */
    public synchronized boolean complete(CompletionKey key) {
        Objects.requireNonNull(key, "key");
        if (!completed.add(key)) {
            return false;
        }
        setDirty();
        return true;
    }

    public synchronized int completionCount() {
        return completed.size();
    }

    public synchronized byte[] encodeForStorageBytes() {
        // Sorting makes the bytes independent of HashSet iteration order, so an unchanged set
        // always encodes identically. Because dimension comes first, the distinct list below is in
        // ascending string order and the dimension indices are stable too.
        var records = completed.stream().sorted(Comparator
                .comparing(CompletionKey::dimensionId)
                .thenComparing(key -> key.cityId().toString())
                .thenComparingLong(CompletionKey::chunk)
                .thenComparingInt(CompletionKey::policyVersion)).toList();
        if (records.size() > MAX_COMPLETIONS) {
            throw new IllegalStateException("too many city vegetation repair receipts");
        }
        var dimensions = records.stream().map(CompletionKey::dimensionId).distinct().toList();
        if (dimensions.size() > MAX_DIMENSIONS) {
            throw new IllegalStateException("too many dimensions in city vegetation repair receipts");
        }
        Map<String, Integer> dimensionIndices = new LinkedHashMap<>();
        List<byte[]> encodedDimensions = new ArrayList<>();
        // Sixteen bytes cover the four fixed ints: magic, version, dimension count and record
        // count. Each dimension adds a 4-byte length plus its UTF-8 bytes, so two receipts in
        // dimension "a" give 16 + 4 + 1 = 21 header bytes plus 2 × 32, or 85 bytes.
        int headerLength = 16;
        for (String dimension : dimensions) {
            byte[] encoded = dimension.getBytes(StandardCharsets.UTF_8);
            // Mirrors the decoder's limits, so an oversized dimension id fails here instead of
            // writing data that would decode as empty.
            if (encoded.length == 0 || encoded.length > MAX_DIMENSION_BYTES) {
                throw new IllegalStateException("invalid dimension length in city vegetation repair receipts");
            }
            dimensionIndices.put(dimension, dimensionIndices.size());
            encodedDimensions.add(encoded);
            headerLength = Math.addExact(headerLength, Math.addExact(4, encoded.length));
        }
        // The exact-arithmetic calls throw ArithmeticException on int overflow instead of sizing
        // the buffer wrongly. The buffer is filled completely, so its backing array is the whole
        // result.
        var buffer = ByteBuffer.allocate(Math.addExact(headerLength, Math.multiplyExact(records.size(), RECORD_BYTES)));
        buffer.putInt(STORAGE_MAGIC).putInt(STORAGE_VERSION).putInt(dimensions.size());
        for (byte[] encoded : encodedDimensions) {
            buffer.putInt(encoded.length).put(encoded);
        }
        buffer.putInt(records.size());
        for (CompletionKey key : records) {
            buffer.putInt(dimensionIndices.get(key.dimensionId()))
                    .putLong(key.cityId().getMostSignificantBits())
                    .putLong(key.cityId().getLeastSignificantBits())
                    .putLong(key.chunk())
                    .putInt(key.policyVersion());
        }
        return buffer.array();
    }

    public static CityVegetationRepairSavedData decodeForStorage(ByteBuffer input) {
        var restored = new CityVegetationRepairSavedData();
        if (input == null) {
            return restored;
        }
        try {
            // Reading from a duplicate leaves the caller's buffer position untouched.
            var buffer = input.duplicate();
            if (buffer.remaining() < 16 || buffer.getInt() != STORAGE_MAGIC || buffer.getInt() != STORAGE_VERSION) {
                return restored;
            }
            int dimensionCount = buffer.getInt();
            if (dimensionCount < 0 || dimensionCount > MAX_DIMENSIONS) {
                return restored;
            }
            var dimensions = new ArrayList<String>(dimensionCount);
            for (int i = 0; i < dimensionCount; i++) {
                if (buffer.remaining() < 4) {
                    return new CityVegetationRepairSavedData();
                }
                int encodedLength = buffer.getInt();
                if (encodedLength <= 0
                        || encodedLength > MAX_DIMENSION_BYTES
                        || buffer.remaining() < encodedLength) {
                    return new CityVegetationRepairSavedData();
                }
                var encoded = new byte[encodedLength];
                buffer.get(encoded);
                String dimension = new String(encoded, StandardCharsets.UTF_8);
                if (dimension.isBlank()) {
                    return new CityVegetationRepairSavedData();
                }
                dimensions.add(dimension);
            }
            if (buffer.remaining() < 4) {
                return new CityVegetationRepairSavedData();
            }
            int completionCount = buffer.getInt();
            // The remaining bytes must equal completionCount × 32 exactly, so trailing or missing
            // bytes reject the payload before any record is read.
            if (completionCount < 0
                    || completionCount > MAX_COMPLETIONS
                    || buffer.remaining() != Math.multiplyExact(completionCount, RECORD_BYTES)) {
                return new CityVegetationRepairSavedData();
            }
            for (int i = 0; i < completionCount; i++) {
                int dimensionIndex = buffer.getInt();
                if (dimensionIndex < 0 || dimensionIndex >= dimensions.size()) {
                    // A fresh instance is returned, discarding receipts already added to restored,
                    // so a bad index never yields a partial set.
                    return new CityVegetationRepairSavedData();
                }
                UUID cityId = new UUID(buffer.getLong(), buffer.getLong());
                long chunk = buffer.getLong();
                int policyVersion = buffer.getInt();
                restored.completed.add(new CompletionKey(dimensions.get(dimensionIndex), cityId, chunk, policyVersion));
            }
            return restored;
        } catch (RuntimeException ignored) {
            return new CityVegetationRepairSavedData();
        }
    }

    /**
     * Chunk is an unchecked long that round-trips unchanged; only the dimension id, city id and
     * policy version are validated.
     */
    public record CompletionKey(String dimensionId, UUID cityId, long chunk, int policyVersion) {
        public CompletionKey {
            if (dimensionId == null || dimensionId.isBlank()) {
                throw new IllegalArgumentException("dimension id is required");
            }
            Objects.requireNonNull(cityId, "cityId");
            if (policyVersion <= 0) {
                throw new IllegalArgumentException("policy version must be positive");
            }
        }
    }
}
