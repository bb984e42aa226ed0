/*
 * Holds one reload's encoded bytes for each catalog family, with a lowercase hex SHA-256 of each
 * computed once at construction. The constructor is private and is reached through complete, which
 * takes the captured non-asset families, adds the runtime-asset encoding and refuses a set that
 * does not cover every family. Callers then read the fixed fingerprints, or copies of a family's
 * bytes.
 */
package de.quavero.settlements.runtime.reload;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/** The canonical bytes of all eleven families of one reload, with their SHA-256 fingerprints. */
public final class DtcReloadFamilySources {
    /**
     * The caps are 8388608 bytes (8 MiB) per family, 1024 bytes per resource id and 65536 resource
     * entries; only the per-family cap is checked in this class.
     */
    public static final Limits DEFAULT_LIMITS = new Limits(8388608, 1024, 65536);

    private final EnumMap<DtcCatalogFamily, byte[]> familyBytes;
    private final Map<DtcCatalogFamily, String> fingerprints;

    private DtcReloadFamilySources(EnumMap<DtcCatalogFamily, byte[]> familyBytes) {
        this.familyBytes = familyBytes;
        EnumMap<DtcCatalogFamily, String> hashes = new EnumMap<>(DtcCatalogFamily.class);
        familyBytes.forEach((family, bytes) -> hashes.put(family, sha256(bytes)));
        this.fingerprints = Map.copyOf(hashes);
    }

    /** Joins the ten captured non-asset families with the compiled runtime-asset encoding. */
    static DtcReloadFamilySources complete(DtcReloadResourceFingerprints.Captured nonAssetSources,
                                           byte[] encodedRuntimeAssets) {
        Objects.requireNonNull(nonAssetSources, "captured non-asset sources");
        Objects.requireNonNull(encodedRuntimeAssets, "encoded runtime assets");
        if (encodedRuntimeAssets.length > DEFAULT_LIMITS.maxFamilyBytes()) {
            throw new IllegalArgumentException("runtime asset family exceeds its byte cap");
        }
        EnumMap<DtcCatalogFamily, byte[]> all = nonAssetSources.familyBytes();
        // A clone is stored, so the caller can reuse its array without changing the staged bytes
        // behind the fingerprint.
        all.put(DtcCatalogFamily.RUNTIME_ASSETS, encodedRuntimeAssets.clone());
        // Eleven entries are needed: put adds or replaces RUNTIME_ASSETS, so the size is short
        // only when the captured set lacks one of the ten non-asset families.
        if (all.size() != DtcCatalogFamily.values().length) {
            throw new IllegalArgumentException("reload sources must cover every catalog family");
        }
        return new DtcReloadFamilySources(all);
    }

    public Map<DtcCatalogFamily, String> fingerprints() {
        return fingerprints;
    }

    public byte[] familyBytes(DtcCatalogFamily family) {
        // Returns a copy so no caller can alter bytes whose fingerprint is already fixed.
        return familyBytes.get(Objects.requireNonNull(family, "catalog family")).clone();
    }

    static String sha256(byte[] bytes) {
        try {
            return java.util.HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /** Caps that every encoded family is read against. */
    public record Limits(int maxFamilyBytes, int maxResourceIdBytes, int maxResourceEntries) {
    }
}
