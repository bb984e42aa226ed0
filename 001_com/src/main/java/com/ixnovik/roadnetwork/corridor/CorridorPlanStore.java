/*
 * Stores a corridor network as gzip-compressed UTF-8 JSON in a fixed file under a data directory
 * and reads it back. load parses the whole file into a JsonObject tree and passes it to
 * CorridorNetwork.fromJson. save streams the network through writeStreaming into a temporary
 * sibling file, then moves that file over the target. The key names and nesting written by
 * writeStreaming define the on-disk layout that load receives.
 */
package com.ixnovik.roadnetwork.corridor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Governs the persisted plan file {@code dtc_road_corridor_network_v1.json.gz}.
 * Handles gzip + Gson with atomic tmp-write so a crash mid-flush leaves the
 * previous file intact.
 */
public final class CorridorPlanStore {
    public static final String FILE_NAME = "dtc_road_corridor_network_v1.json.gz";
    private static final Gson GSON = new GsonBuilder().create();

    private final Path path;

    public CorridorPlanStore(Path dataDir) {
        this.path = dataDir.resolve(FILE_NAME);
    }

    public Path path() {
        return path;
    }

    public Optional<CorridorNetwork> load() throws IOException {
        // A missing file gives an empty result instead of an exception, but a file whose top-level
        // JSON value is not an object makes getAsJsonObject throw.
        if (!Files.exists(path)) return Optional.empty();
        try (Reader r = new InputStreamReader(
                new GZIPInputStream(Files.newInputStream(path)), StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
            return Optional.of(CorridorNetwork.fromJson(root));
        }
    }

    public void save(CorridorNetwork network) throws IOException {
        // Creates the data directory, so the first save into a fresh location succeeds.
        Files.createDirectories(path.getParent());
        // The temporary file sits in the same directory as the target, so the rename below stays
        // within one file system.
        Path tmp = path.resolveSibling(FILE_NAME + ".tmp");
        // The try block closes the stream before the move, which writes the gzip trailer; moving
        // the file while it is still open would publish a truncated archive.
        try (Writer w = new BufferedWriter(new OutputStreamWriter(
                new GZIPOutputStream(Files.newOutputStream(tmp), 65536), StandardCharsets.UTF_8), 65536)) {
            writeStreaming(network, w);
        }
        // With ATOMIC_MOVE, readers see either the old file or the complete new one. Where the
        // platform cannot rename atomically, Files.move throws and the previous file is left in
        // place.
        Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Build the JSON directly via {@link JsonWriter} (streamed) instead of
     * constructing a {@link JsonObject} tree first, since the corridor sample
     * arrays can be large.
     */
    static void writeStreaming(CorridorNetwork network, Writer w) throws IOException {
        JsonWriter jw = new JsonWriter(w);
        jw.beginObject();
        jw.name("schema").value("dtc-road-corridor-network");
        jw.name("version").value(1L);
        jw.name("world_seed").value(network.worldSeed());
        jw.name("dimension").value(network.dimensionId());
        jw.name("corridors");
        jw.beginArray();
        for (CorridorNetwork.Corridor c : network.corridors()) {
            jw.beginObject();
            jw.name("id").value(c.id());
            jw.name("from").value(c.fromCityId());
            jw.name("to").value(c.toCityId());
            jw.name("half_width").value(c.halfWidthBlocks());
            jw.name("blend").value(c.blendBlocks());
            jw.name("samples");
            jw.beginArray();
            for (CorridorNetwork.Sample s : c.samples()) {
                jw.beginArray();
                // Coordinates are rounded to two decimals to shrink the output; for example,
                // 12.3456 becomes 1234.56, rounds to 1235 and is written as 12.35.
                jw.value(Math.round(s.x() * 100.0) / 100.0);
                jw.value(Math.round(s.z() * 100.0) / 100.0);
                jw.value(s.halfY());
                // The sample kind is stored by enum ordinal, so reordering that enum's constants
                // changes how existing files are read.
                jw.value(s.kind().ordinal());
                jw.endArray();
            }
            jw.endArray();
            jw.endObject();
        }
        jw.endArray();
        jw.name("feeder_scanned_cells");
        jw.beginArray();
        // Only the first two longs of each cell are written, as a two-element array.
        for (long[] cell : network.scannedCells()) {
            jw.beginArray().value(cell[0]).value(cell[1]).endArray();
        }
        jw.endArray();
        jw.name("settlements");
        jw.beginArray();
        for (CorridorNetwork.SettlementEntry se : network.settlements()) {
            jw.beginObject();
            jw.name("city").value(se.cityId());
            jw.name("name").value(se.name());
            jw.name("role").value(se.biomeRole());
            jw.name("x").value(se.centerX());
            jw.name("z").value(se.centerZ());
            jw.name("connected").value(se.connected());
            jw.name("min_x").value(se.minX());
            jw.name("min_z").value(se.minZ());
            jw.name("max_x").value(se.maxX());
            jw.name("max_z").value(se.maxZ());
            jw.endObject();
        }
        jw.endArray();
        jw.endObject();
        // The writer is flushed but not closed, leaving the caller's Writer open; save closes it
        // through its try block.
        jw.flush();
    }
}
