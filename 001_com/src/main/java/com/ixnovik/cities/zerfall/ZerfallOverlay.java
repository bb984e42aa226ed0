/*
 * Swaps the compressed NBT bytes of a catalog building part for a decayed variant when a bundled
 * JSON index lists that part's resource. compressedPayload stores the template's resource in a
 * thread-local. A later readCompressed call on the same thread takes and clears it, then passes
 * the bytes through variant before decompressing. A swap happens only when the original bytes hash
 * to the indexed base digest and the variant file hashes to its own name. The index is loaded once
 * and is immutable afterwards. Variant bytes are cached by digest, and runtime errors inside
 * variant fall back to the original bytes.
 */
package com.ixnovik.cities.zerfall;

import com.ixnovik.cities.catalog.BuildingNbtTemplate;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Overlay that swaps selected Cities catalog parts for their decayed variants. */
public final class ZerfallOverlay {
    private static final Logger LOGGER = LoggerFactory.getLogger("DTC_ZERFALL");
    private static final String INDEX    = "/data/b7_cities/zerfall/zerfall_162_02.json";
    private static final String VARIANTS = "/data/b7_cities/zerfall/parts/";

    private static volatile Map<String, String> index;
    private static final Map<String, byte[]> CACHE = new ConcurrentHashMap<>();
    private static final HexFormat HEX = HexFormat.of();
    /**
     * Hands the resource from compressedPayload to readCompressed on the same thread. If
     * readCompressed runs without a preceding compressedPayload, the resource is null and the
     * bytes pass through unchanged.
     */
    private static final ThreadLocal<String> RESOURCE = new ThreadLocal<>();

    /** Records the loader resource for reader correlation; identical to Cities otherwise. */
    public static byte[] compressedPayload(BuildingNbtTemplate template) {
        RESOURCE.set(template.resource().toString());
        return template.compressedPayload();
    }

    /** Selects one exact catalog-base/decayed part, falling back to the catalog part unchanged. */
    public static CompoundTag readCompressed(InputStream input, NbtAccounter accounter) throws IOException {
        String resource = RESOURCE.get();
        // The value is cleared before use so that a leftover resource cannot match a later,
        // unrelated read on this thread.
        RESOURCE.remove();
        return NbtIo.readCompressed(new ByteArrayInputStream(variant(resource, input.readAllBytes())), accounter);
    }

    public static byte[] variant(String resource, byte[] original) {
        try {
            if (resource == null) return original;
            String entry = index().get(resource);
            if (entry == null) return original;
            // Each entry is "base decayed", built in index(). The text before the space must equal
            // the hex SHA-256 of the incoming bytes, so a catalog part whose bytes have changed
            // keeps its own bytes.
            int gap = entry.indexOf(' ');
            if (!entry.substring(0, gap).equals(sha256(original))) return original;
            String decayed = entry.substring(gap + 1);
            // The cache is keyed by the decayed digest. An empty array from load is cached too, so
            // a missing or mismatched variant is not reread, and it always yields the original.
            byte[] part = CACHE.computeIfAbsent(decayed, ZerfallOverlay::load);
            return part.length == 0 ? original : part;
        } catch (RuntimeException e) {
            LOGGER.warn("DTC_ZERFALL_VARIANT_UNAVAILABLE {}; catalog part used unchanged", e.toString());
            return original;
        }
    }

    private static byte[] load(String part) {
        try (InputStream input = ZerfallOverlay.class.getResourceAsStream(VARIANTS + part + ".nbt")) {
            if (input == null) {
                LOGGER.warn("DTC_ZERFALL_VARIANT_MISSING {}", part);
                return new byte[0];
            }
            byte[] bytes = input.readAllBytes();
            // Variant files are named after the lowercase hex SHA-256 of their content, so content
            // that does not hash to the file name is rejected as empty.
            if (!sha256(bytes).equals(part)) {
                LOGGER.warn("DTC_ZERFALL_VARIANT_DIGEST_MISMATCH {}", part);
                return new byte[0];
            }
            return bytes;
        } catch (IOException e) {
            LOGGER.warn("DTC_ZERFALL_VARIANT_UNREADABLE {} {}", part, e.toString());
            return new byte[0];
        }
    }

    /**
     * Double-checked lazy load through the volatile field. A missing or invalid index still
     * publishes an empty map, so loading is never retried and every lookup then falls back.
     */
    static Map<String, String> index() {
        Map<String, String> current = index;
        if (current != null) return current;
        synchronized (ZerfallOverlay.class) {
            if (index != null) return index;
            Map<String, String> loaded = new ConcurrentHashMap<>();
            try (InputStream input = ZerfallOverlay.class.getResourceAsStream(INDEX)) {
                if (input != null) {
                    JsonObject root = JsonParser.parseString(
                            new String(input.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                    root.getAsJsonObject("parts").entrySet().forEach(entry -> {
                        JsonObject part = entry.getValue().getAsJsonObject();
                        loaded.put(entry.getKey(), part.get("base").getAsString()
                                + " " + part.get("decayed").getAsString());
                    });
                    LOGGER.info("DTC_ZERFALL_INDEX_LOADED package={} buildings={} parts={}",
                            root.get("package").getAsString(), root.get("buildings").getAsInt(), loaded.size());
                } else {
                    LOGGER.warn("DTC_ZERFALL_INDEX_MISSING {}", INDEX);
                }
            } catch (RuntimeException | IOException e) {
                LOGGER.warn("DTC_ZERFALL_INDEX_INVALID {}", e.toString());
                // Discards entries parsed before the failure, so a partly valid index yields no
                // swaps at all.
                loaded.clear();
            }
            index = Map.copyOf(loaded);
            return index;
        }
    }

    /**
     * HexFormat.of() produces lowercase hex, so digests in the index and in variant file names
     * must be lowercase to match.
     */
    static String sha256(byte[] data) {
        try {
            return HEX.formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private ZerfallOverlay() {}
}
