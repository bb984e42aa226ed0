/*
 * Replaces the declared content hash of a building definition with a pinned one, but only when its
 * recomputed hash disagrees and every fact about it matches a pin row from bundled JSON resources.
 * repairIfKnown is the single entry; the pin table is built lazily by the nested holder the first
 * time a definition fails to verify, and each resource is checked against its own SHA-256, schema
 * tag, row count and per-root row counts. Any unmatched case throws rather than returning the
 * input, and the rewritten definition is decoded again and must verify before it is returned.
 */
package com.ixnovik.cities.compat.settlements;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.crypto.ContentHash;
import de.quavero.settlements.common.model.BuildingDefinition;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;

/** Migrates only the unique scan stamps pinned for known Cities bundles; all geometry must still hash. */
final class CitiesKnownCatalogResetContentHash {
    /**
     * Catalog root identifiers; each appears as a key in the expected per-root row counts passed
     * to load, so a row naming any other root is rejected.
     */
    private static final String ROOT33 =
            "f6723e81e0435f35b0c0a2493c6dde3e518c186f5daad8c08912f35a32f30006";
    private static final String ROOT34 =
            "a9e6030657c7c304e3eda3d16f1c2d7e45b697a57693d4a9745baea2d8804553";
    private static final String ROOT35 =
            "64489e36127a76e309bfda175824e1a3733431510affb2a6737761a13b2c9d09";
    private static final String ROOT36 =
            "20251c970a1c622fd6f4e3c8b95578e37d4c48f9ed90d2bbdb93dda538480c31";
    private static final String RESOURCE =
            "/data/b7_cities/compat/mission_reset_content_hash_legacy33_34_v1.json";
    /**
     * Each resource path is paired with the lowercase hex SHA-256 its exact bytes must have; load
     * rejects the file before parsing when the digest differs.
     */
    private static final String RESOURCE_SHA256 =
            "03143f413f8c3b4080585e3d361a37ea712ac741b51a1ad2288cc2780b91e6f7";
    private static final String RESOURCE35 =
            "/data/b7_cities/compat/mission_reset_content_hash_root35_v1.json";
    private static final String RESOURCE35_SHA256 =
            "f31ff314facde82f7a92605c054292b712ba219fe8dfd25b3d9ceadfeb7bf589";
    private static final String RESOURCE36 =
            "/data/b7_cities/compat/mission_reset_content_hash_root36_v1.json";
    private static final String RESOURCE36_SHA256 =
            "e96b0e7f42b2d0d722398caffe1488f4d95222d2a606b50ace01d80ebcb02e76";
    /**
     * Loaded when the first definition that does not verify needs them. Any resource or shape
     * failure makes the holder unusable instead of letting it migrate with partial pins.
     */
    private static final class Pins {
        /**
         * Keys are the catalog root, a newline, then the building ID, the same form repairIfKnown
         * looks up.
         */
        static final Map<String, Pin> PINS = loadPins();
    }

    private CitiesKnownCatalogResetContentHash() {}

    /**
     * Returns declared unchanged when its recomputed hash already matches; otherwise the
     * definition must be a pinned case: schema version 6, JSON text of the pinned byte length and
     * SHA-256, stored hash and loot-scan hash both equal to the pinned scan stamp, the pinned part
     * count, and a recomputed hash equal to the pinned format-1 hash.
     */
    static BuildingDefinition repairIfKnown(
            String root,
            String definitionJson,
            BuildingDefinition declared,
            Map<String, byte[]> resources
    ) {
        String computed = ContentHash.compute(declared, resources);
        if (computed.equals(declared.contentHash())) return declared;

        // A root with no pins or an unknown asset ID gives null, which leads to the throw below.
        Pin pin = Pins.PINS.get(root + "\n" + declared.assetId());
        // Length and digest are taken over the UTF-8 bytes of the raw JSON text, so any change to
        // the text, even whitespace, no longer matches the pin.
        byte[] bytes = definitionJson.getBytes(StandardCharsets.UTF_8);
        // The lootScan null check has to precede its contentHash call; the short-circuiting chain
        // relies on that order.
        if (pin == null
                || declared.schemaVersion() != 6
                || bytes.length != pin.definitionBytes()
                || !digest(bytes).equals(pin.definitionSha256())
                || !declared.contentHash().equals(pin.storedScanHash())
                || declared.lootScan() == null
                || !declared.lootScan().contentHash().equals(pin.storedScanHash())
                || declared.structureParts().size() != pin.partCount()
                || !computed.equals(pin.format1Hash())) {
            throw new IllegalArgumentException(
                    "Unrecognized pinned Cities reset hash mismatch: "
                            + root
                            + "/"
                            + declared.assetId()
            );
        }
        // Only the content_hash property is overwritten; the rest of the JSON is kept,
        // re-serialised and decoded again.
        JsonObject object = JsonParser.parseString(definitionJson).getAsJsonObject();
        object.addProperty("content_hash", pin.format1Hash());
        Object decoded = DtcJson.decodeAssetDefinition(object.toString());
        // The decoded result must still be a building definition with the same asset ID and must
        // now verify against the same resources, otherwise the migration throws instead of
        // returning it.
        if (!(decoded instanceof BuildingDefinition repaired)
                || !repaired.assetId().equals(declared.assetId())
                || !ContentHash.compute(repaired, resources).equals(repaired.contentHash())) {
            throw new IllegalArgumentException("Known Cities reset hash migration did not verify");
        }
        return repaired;
    }

    /**
     * Fills one shared map from all three resources, so a root-and-ID key repeated across
     * resources also fails; the returned map is an unmodifiable copy.
     */
    private static Map<String, Pin> loadPins() {
        try {
            Map<String, Pin> result = new HashMap<>();
            // The first resource holds 60 rows split 30 and 30 between two roots, the other two
            // hold 30 rows for one root each, so a successful load ends with 120 pins.
            load(
                    RESOURCE,
                    RESOURCE_SHA256,
                    "DTC_KNOWN_CATALOG_RESET_CONTENT_HASH_MIGRATION01",
                    60,
                    Map.of(ROOT33, 30, ROOT34, 30),
                    result
            );
            load(
                    RESOURCE35,
                    RESOURCE35_SHA256,
                    "DTC_KNOWN_CATALOG_RESET_CONTENT_HASH_ROOT35_01",
                    30,
                    Map.of(ROOT35, 30),
                    result
            );
            load(
                    RESOURCE36,
                    RESOURCE36_SHA256,
                    "DTC_KNOWN_CATALOG_RESET_CONTENT_HASH_ROOT36_01",
                    30,
                    Map.of(ROOT36, 30),
                    result
            );
            return Map.copyOf(result);
        } catch (IOException first) {
            // Read failures become an IllegalStateException, so holder initialisation fails the
            // same way as any shape error.
            throw new IllegalStateException("Could not read pinned reset migration", first);
        }
    }

    /**
     * Reads one resource fully and checks its digest before parsing, then requires a top-level
     * object with exactly the keys schema and entries, the expected schema string and
     * expectedCount rows, followed by per-row checks.
     */
    private static void load(
            String resource,
            String resourceHash,
            String schema,
            int expectedCount,
            Map<String, Integer> expectedRootCounts,
            Map<String, Pin> result
    ) throws IOException {
        try (InputStream input = CitiesKnownCatalogResetContentHash.class.getResourceAsStream(resource)) {
            if (input == null) throw new IllegalStateException("Missing pinned reset migration resource");
            byte[] bytes = input.readAllBytes();
            if (!digest(bytes).equals(resourceHash)) throw new IllegalStateException("Reset migration resource SHA-256 differs");
            JsonObject root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!root.keySet().equals(Set.of("schema", "entries"))
                    || !root.get("schema").getAsString().equals(schema)
                    || root.getAsJsonArray("entries").size() != expectedCount) {
                throw new IllegalStateException("Reset migration resource shape differs");
            }
            // Per-root counting catches a wrong split that the total alone would miss: 31 and 29
            // rows still sum to the expected 60 but fail the comparison below.
            Map<String, Integer> rootCounts = new HashMap<>();
            for (JsonElement elementValue : root.getAsJsonArray("entries")) {
                JsonObject entry = elementValue.getAsJsonObject();
                if (!entry.keySet().equals(Set.of(
                        "catalog_root",
                        "building_id",
                        "definition_sha256",
                        "definition_bytes",
                        "stored_scan_hash",
                        "format1_hash",
                        "part_count"
                ))) {
                    throw new IllegalStateException("Reset migration row shape differs");
                }
                String entryRoot = entry.get("catalog_root").getAsString();
                String id = entry.get("building_id").getAsString();
                Pin pin = new Pin(
                        entry.get("definition_sha256").getAsString(),
                        entry.get("definition_bytes").getAsInt(),
                        entry.get("stored_scan_hash").getAsString(),
                        entry.get("format1_hash").getAsString(),
                        entry.get("part_count").getAsInt()
                );
                // Each row needs a listed root, the b7_cities:dtc_ ID prefix, 64-digit lowercase
                // hex hashes, positive byte and part counts, and a format-1 hash differing from
                // its scan hash; putIfAbsent comes last, so a row is inserted only after its other
                // checks pass, and a repeated key fails.
                if (!expectedRootCounts.containsKey(entryRoot)
                        || !id.startsWith("b7_cities:dtc_")
                        || !pin.definitionSha256().matches("[0-9a-f]{64}")
                        || pin.definitionBytes() <= 0
                        || !pin.storedScanHash().matches("[0-9a-f]{64}")
                        || !pin.format1Hash().matches("[0-9a-f]{64}")
                        || pin.partCount() <= 0
                        || pin.storedScanHash().equals(pin.format1Hash())
                        || result.putIfAbsent(entryRoot + "\n" + id, pin) != null) {
                    throw new IllegalStateException("Invalid reset migration identity");
                }
                rootCounts.merge(entryRoot, 1, Integer::sum);
            }
            if (!rootCounts.equals(expectedRootCounts)) {
                throw new IllegalStateException("Reset migration roots differ");
            }
        }
    }

    /**
     * Lowercase hex output, the form the pinned constants and the row pattern both use.
     */
    private static String digest(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(bytes)
            );
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * One pinned row: byte count and SHA-256 identify the exact definition text, storedScanHash is
     * the stamp found in it and format1Hash is the value that replaces it.
     */
    private record Pin(
            String definitionSha256,
            int definitionBytes,
            String storedScanHash,
            String format1Hash,
            int partCount
    ) {}
}
