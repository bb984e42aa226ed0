/*
 * compile turns a materialization-ready asset snapshot and its structure payloads into one
 * length-prefixed byte stream, and the constructor hashes that stream once, so catalogHash always
 * matches encoded(). Payloads are verified against their own SHA-256 and deduplicated by it before
 * writing, and blob lookup uses the same hash as key. Byte arrays are cloned on the way in and
 * out, so holders of a catalog or blob cannot alter its bytes.
 */
package de.quavero.settlements.runtime.asset;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.crypto.Hashing;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * A ready asset snapshot in one canonical byte form: the compatibility it was compiled for, every
 * definition and road profile in id order, the worldgen configuration and every structure payload
 * in hash order. The catalog hash is the SHA-256 of those bytes.
 */
public final class CompiledWorldgenCatalog {
    /**
     * The prefix is part of the hashed bytes, so changing it changes every catalog hash.
     */
    private static final String DOMAIN = "DTC-COMPILED-WORLDGEN\0FORMAT-1\0";

    private final CatalogCompatibility compatibility;
    private final Map<String, CatalogBlob> blobs;
    private final int buildingCount;
    private final long runtimeAssetGeneration;
    private final boolean worldgenReady;
    /**
     * The canonical bytes stay private and are handed out only as clones.
     */
    private final byte[] encoded;
    private final String catalogHash;

    private CompiledWorldgenCatalog(CatalogCompatibility compatibility, Map<String, CatalogBlob> blobs,
                                    int buildingCount, long runtimeAssetGeneration, boolean worldgenReady,
                                    byte[] encoded) {
        this.compatibility = compatibility;
        this.blobs = blobs;
        this.buildingCount = buildingCount;
        this.runtimeAssetGeneration = runtimeAssetGeneration;
        this.worldgenReady = worldgenReady;
        this.encoded = encoded;
        // The hash comes from the exact array stored, so hash and bytes cannot diverge.
        this.catalogHash = Hashing.sha256(encoded);
    }

    public static CompiledWorldgenCatalog compile(RuntimeAssetCatalog.Snapshot assets, Collection<CatalogBlob> payloads,
                                                  CatalogCompatibility compatibility) {
        Objects.requireNonNull(assets, "runtime assets");
        Objects.requireNonNull(compatibility, "catalog compatibility");
        // Because of this check, every compiled catalog stores worldgenReady as true.
        if (!assets.materializationReady()) {
            throw new IllegalArgumentException("only a materialization-ready snapshot can be compiled");
        }
        // A TreeMap keyed by hash gives the ascending hash order the encoding needs, whatever the
        // order of the payload collection.
        TreeMap<String, CatalogBlob> blobs = new TreeMap<>();
        for (CatalogBlob blob : payloads) {
            // Each payload must hash to its declared SHA-256; a single mismatch aborts the whole
            // compile.
            if (!Hashing.matches(blob.bytes(), blob.sha256())) {
                throw new IllegalArgumentException("structure payload does not match its SHA-256 " + blob.sha256());
            }
            // A repeated hash keeps the first blob; both verified against the same hash, so the
            // encoding is unaffected.
            blobs.putIfAbsent(blob.sha256(), blob);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // Only the domain is written raw without a length prefix; every later value goes
            // through field.
            out.write(DOMAIN.getBytes(StandardCharsets.UTF_8));
            field(out, DtcJson.toJsonBytes(compatibility));
            // Three sections in fixed order, each written as an entry count followed by key and
            // JSON value fields sorted by key, so map iteration order never affects the bytes.
            for (Map<String, ?> section : List.of(assets.buildingDefinitions(), assets.roadDefinitions(),
                    assets.roadProfiles())) {
                out.writeInt(section.size());
                for (Map.Entry<String, ?> entry : section.entrySet().stream()
                        .sorted(Map.Entry.comparingByKey(Comparator.naturalOrder())).toList()) {
                    field(out, entry.getKey().getBytes(StandardCharsets.UTF_8));
                    field(out, DtcJson.toJsonBytes(entry.getValue()));
                }
            }
            field(out, DtcJson.toJsonBytes(assets.worldgenConfiguration()));
            // Blob count, then hash and bytes for each blob in the TreeMap's ascending hash order.
            out.writeInt(blobs.size());
            for (CatalogBlob blob : blobs.values()) {
                field(out, blob.sha256().getBytes(StandardCharsets.UTF_8));
                field(out, blob.bytes());
            }
        } catch (IOException exception) {
            // The writes go to an in-memory stream, so an IOException is only wrapped, not
            // declared.
            throw new UncheckedIOException(exception);
        }
        // Map.copyOf freezes the blobs; the building count is that of the definitions, not of the
        // planner buildings.
        return new CompiledWorldgenCatalog(compatibility, Map.copyOf(blobs), assets.buildingDefinitions().size(),
                assets.generation(), assets.materializationReady(), bytes.toByteArray());
    }

    /**
     * A 4-byte big-endian length comes first: a 3-byte value becomes the bytes 0, 0, 0, 3 followed
     * by its 3 bytes, so adjacent fields cannot run together.
     */
    private static void field(DataOutputStream out, byte[] value) throws IOException {
        out.writeInt(value.length);
        out.write(value);
    }

    public byte[] encoded() {
        return encoded.clone();
    }

    public String catalogHash() {
        return catalogHash;
    }

    public CatalogCompatibility compatibility() {
        return compatibility;
    }

    /** Every structure payload the definitions name was present and valid. */
    public boolean worldgenReady() {
        return worldgenReady;
    }

    public int buildingCount() {
        return buildingCount;
    }

    public long runtimeAssetGeneration() {
        return runtimeAssetGeneration;
    }

    public java.util.Optional<CatalogBlob> blob(String sha256) {
        // A hash that no payload was stored under gives an empty Optional.
        return java.util.Optional.ofNullable(blobs.get(sha256));
    }

    /** One structure payload, keyed by the SHA-256 of its bytes. */
    public record CatalogBlob(String sha256, byte[] bytes) {
        public CatalogBlob {
            Objects.requireNonNull(sha256, "sha256");
            // The hash must be non-null; the bytes are cloned so later changes to the caller's
            // array leave the blob as verified, and null bytes fail in clone.
            bytes = bytes.clone();
        }

        @Override
        public byte[] bytes() {
            // Returns a clone so callers cannot change the stored payload.
            return bytes.clone();
        }
    }

    /** The game, loader, registries and providers a catalog was compiled against. */
    public record CatalogCompatibility(String gameVersion, String loaderVersion, int dataVersion,
                                       String registryFingerprint, String providerFingerprint) {
        public CatalogCompatibility {
            // Every text field must be non-null; dataVersion is a primitive and needs no check.
            Objects.requireNonNull(gameVersion, "game version");
            Objects.requireNonNull(loaderVersion, "loader version");
            Objects.requireNonNull(registryFingerprint, "registry fingerprint");
            Objects.requireNonNull(providerFingerprint, "provider fingerprint");
        }

        /** For a reload that only analyses assets, with no installed game to compare against. */
        public static CatalogCompatibility analysisOnly() {
            // Fixed text values and data version 0, so every analysis-only catalog shares the same
            // compatibility bytes.
            return new CatalogCompatibility("analysis-only", "", 0, "", "");
        }
    }
}
