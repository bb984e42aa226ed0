/*
 * compute builds one byte stream and hashes it with Hashing. The stream holds a fixed tag, then
 * the definition's JSON without content_hash, then one record per declared structure part. Each
 * part's payload comes from the given map and is hashed, and checked against its declared hash
 * when one is set.
 */
package de.quavero.settlements.common.crypto;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.model.AssetDefinition;
import de.quavero.settlements.common.model.StructurePart;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The content hash of an asset: SHA-256 over its definition with content_hash left out, followed
 * by every structure part's path and payload hash in declared order.
 */
public final class ContentHash {
    private ContentHash() {
    }

    public static String compute(AssetDefinition definition, Map<String, byte[]> structures) {
        // The definition is encoded and parsed back so that content_hash can be dropped whatever
        // its value, letting the result be stored in that field without changing the hash.
        JsonObject json = JsonParser.parseString(DtcJson.encodeAssetDefinition(definition)).getAsJsonObject();
        json.remove("content_hash");
        ByteArrayOutputStream input = new ByteArrayOutputStream();
        // The NUL-terminated tag keeps this hash input from matching other inputs that start with
        // the same JSON.
        input.writeBytes("DTC_ASSET_CONTENT_V1\0".getBytes(StandardCharsets.UTF_8));
        input.writeBytes(DtcJson.toJsonBytes(json));
        for (StructurePart part : definition.structureParts()) {
            byte[] bytes = structures.get(part.bundlePath());
            if (bytes == null) throw new IllegalArgumentException("missing structure part " + part.bundlePath());
            String sha256 = Hashing.sha256(bytes);
            // A declared hash is optional; when present it must equal the payload's computed hash,
            // or the whole computation fails.
            if (part.sha256() != null && !part.sha256().equals(sha256))
                throw new IllegalArgumentException("structure part " + part.bundlePath() + " SHA-256 differs");
            // The index, path and hash are separated by NUL. Since parts are taken in declared
            // order, reordering them changes the result, and map entries not named by any part are
            // ignored.
            input.writeBytes(("\0" + part.index() + "\0" + part.bundlePath() + "\0" + sha256)
                    .getBytes(StandardCharsets.UTF_8));
        }
        return Hashing.sha256(input.toByteArray());
    }
}
