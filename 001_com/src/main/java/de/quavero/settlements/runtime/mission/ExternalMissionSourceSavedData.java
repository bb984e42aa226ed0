/*
 * Persists one 64-character lowercase hex source hash per POI UUID as a fixed binary layout
 * through a byte-buffer codec. get and find look up the instance in dimension data storage. If the
 * file exists on disk but did not load, they throw instead of creating an empty instance. A decode
 * failure yields an unhealthy instance whose every read, bind and encode throws.
 */
package de.quavero.settlements.runtime.mission;

import com.mojang.serialization.Codec;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.DimensionDataStorage;

/** Persists the reset source hash pinned to each external POI; once bound, a pin cannot change. */
public final class ExternalMissionSourceSavedData extends Port211.CodecSavedData {
    /**
     * Header values written first by encode; decode rejects any other magic or version.
     */
    private static final int MAGIC = 0x454D5352; private static final int VERSION = 1;
    private static final int MAX_BINDINGS = 100_000;
    /**
     * Each record is a 16-byte UUID followed by the 32 bytes parsed from the 64 hex characters.
     */
    private static final int RECORD_BYTES = 48;
    public static final Port211.SavedType<ExternalMissionSourceSavedData> TYPE =
            new Port211.SavedType<>(ResourceLocation.fromNamespaceAndPath(
                    "b7_settlements", "external_mission_sources"), ExternalMissionSourceSavedData::new,
                    Codec.BYTE_BUFFER.xmap(ExternalMissionSourceSavedData::decode, data ->
                            ByteBuffer.wrap(data.encode())));
    private final Map<UUID, String> sources = new HashMap<>();
    private boolean healthy = true;
    public static ExternalMissionSourceSavedData get(MinecraftServer server) {
        return getOrCreate(SrvPort.storage(server), Port211.dataPath(server));
    }
    public static ExternalMissionSourceSavedData find(MinecraftServer server) {
        return find(SrvPort.storage(server), Port211.dataPath(server));
    }
    static ExternalMissionSourceSavedData getOrCreate(DimensionDataStorage storage, Path directory) {
        var data = find(storage, directory);
        // A new empty instance is created only when nothing is loaded and no file exists.
        return data != null ? data : storage.computeIfAbsent(TYPE.factory(), TYPE.name());
    }
    static ExternalMissionSourceSavedData find(DimensionDataStorage storage, Path directory) {
        var loaded = storage.get(TYPE.factory(), TYPE.name());
        if (loaded != null) return loaded;
        var file = SrvPort.savedDataFile(directory, TYPE);
        // Files.notExists is true only when absence is confirmed, so an unreadable path also falls
        // through to the exception.
        if (Files.notExists(file, LinkOption.NOFOLLOW_LINKS)) return null;
        throw new IllegalStateException("external mission reset pin file exists or is inaccessible but could not"
                + " be loaded; recovery is required before reset or registration: " + file);
    }
    public synchronized String source(UUID poiId) { requireHealthy(); return sources.get(poiId); }
    /**
     * Binding the same hash again is a no-op, a different hash throws, and at most 100,000 POIs
     * can be pinned.
     */
    public synchronized void bind(UUID poiId, String source) {
        requireHealthy(); Objects.requireNonNull(poiId, "POI UUID");
        // The whole string must be exactly 64 lowercase hex digits, so uppercase hex is rejected.
        if (source == null || !source.matches("[0-9a-f]{64}"))
            throw new IllegalArgumentException("invalid external reset source hash");
        var old = sources.get(poiId);
        if (old != null) { if (!old.equals(source)) throw new IllegalStateException(
                "external POI reset source differs from its persisted pin"); return; }
        if (sources.size() >= MAX_BINDINGS)
            throw new IllegalStateException("external reset source limit exceeded");
        sources.put(poiId, source); setDirty();
    }
    public synchronized byte[] encode() {
        // Twelve header bytes plus 48 per record: two pins give 108 bytes.
        requireHealthy(); var buffer = ByteBuffer.allocate(12 + sources.size() * RECORD_BYTES);
        buffer.putInt(MAGIC).putInt(VERSION).putInt(sources.size());
        // Sorting by UUID makes the output depend only on the content, not on HashMap iteration
        // order.
        sources.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            buffer.putLong(entry.getKey().getMostSignificantBits())
                    .putLong(entry.getKey().getLeastSignificantBits()).put(HexFormat.of().parseHex(entry.getValue()));
        });
        return buffer.array();
    }
    public static ExternalMissionSourceSavedData decode(ByteBuffer encoded) {
        var data = new ExternalMissionSourceSavedData();
        try {
            // Reads from a duplicate so the caller's buffer position is left unchanged.
            var buffer = encoded.duplicate();
            if (buffer.remaining() < 12 || buffer.getInt() != MAGIC
                    || buffer.getInt() != VERSION)
                throw new IllegalArgumentException("invalid external reset pin header");
            var count = buffer.getInt();
            // The remaining bytes must equal exactly count × 48, so trailing or missing bytes
            // reject the whole file.
            if (count < 0 || count > MAX_BINDINGS || buffer.remaining() != count * RECORD_BYTES)
                throw new IllegalArgumentException("invalid external reset pin count");
            for (int i = 0; i < count; i++) {
                var id = new UUID(buffer.getLong(), buffer.getLong());
                var source = new byte[32]; buffer.get(source);
                if (data.sources.putIfAbsent(id, HexFormat.of().formatHex(source)) != null)
                    throw new IllegalArgumentException("duplicate external reset pin");
            }
        } catch (RuntimeException rejected) {
            // Any failure discards partial entries and marks the instance unhealthy, but still
            // returns it.
            data.sources.clear(); data.healthy = false;
        }
        return data;
    }
    private void requireHealthy() {
        if (!healthy) throw new IllegalStateException("external mission reset pins require recovery");
    }
}
