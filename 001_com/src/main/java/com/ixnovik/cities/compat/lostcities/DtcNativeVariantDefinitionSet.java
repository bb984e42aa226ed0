/*
 * Captures and hashes every definition resource listed in one building's bound variant receipt
 * from a native asset catalogue. `capture` maps each resource's registry type to a snapshot kind
 * and checks that its path sits under the matching `lostcities` folder with a `.json` suffix. It
 * reads the bytes through the catalogue's indexed reader while enforcing count and total-byte
 * budgets, and snapshots each resource under its resource ID. The constructor orders snapshots by
 * ID text and hashes the receipt's identity fields plus each ID's source and snapshot hashes into
 * `rootSha256`.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/** Complete, path-typed catalogue-bound definition capture for exactly one selected native variant. */
public final class DtcNativeVariantDefinitionSet {
    public static final String SCHEMA = "dtc-cities:native-variant-definition-set:v1";
    /**
     * Caps the receipt's resource count; the byte limit below caps the total bytes read, 32 MiB =
     * 33554432.
     */
    private static final int MAX_DEFINITIONS = 8_192;
    private static final long MAX_SOURCE_BYTES = 32L * 1024L * 1024L;

    private final NativeAssetCatalog.BoundVariantReceipt receipt;
    private final Map<ResourceLocation, DtcNativeDefinitionSnapshot> definitions;
    private final String rootSha256;

    private DtcNativeVariantDefinitionSet(
        NativeAssetCatalog.BoundVariantReceipt receipt,
        Map<ResourceLocation, DtcNativeDefinitionSnapshot> definitions
    ) {
        this.receipt = receipt;
        // Ordering by ID text makes the same set hash identically whatever order the input map
        // had.
        TreeMap<ResourceLocation, DtcNativeDefinitionSnapshot> ordered =
            new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        ordered.putAll(definitions);
        this.definitions = Collections.unmodifiableMap(ordered);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The schema leads the digest, so changing it changes every root.
            field(digest, SCHEMA);
            field(digest, receipt.catalogRootSha256());
            field(digest, receipt.nativeAssetRootSha256());
            field(digest, receipt.nativeVariantSha256());
            field(digest, receipt.resourceListRootSha256());
            field(digest, receipt.rightsAuthorizationId());
            field(digest, receipt.entry().buildingId());
            for (var entry : ordered.entrySet()) {
                field(digest, entry.getKey().toString());
                field(digest, entry.getValue().sourceSha256());
                field(digest, entry.getValue().snapshotRootSha256());
            }
            this.rootSha256 = HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException error) {
            // `getInstance` declares a checked exception; it is rethrown unchecked.
            throw new IllegalStateException(error);
        }
    }

    /**
     * Reads only the resources indexed by the selected variant's bound receipt, through the
     * supplied resource lookup.
     */
    public static DtcNativeVariantDefinitionSet capture(
        NativeAssetCatalog catalog,
        String buildingId,
        Function<ResourceLocation, Optional<Resource>> indexedResourceLookup,
        HolderLookup.Provider registries
    ) {
        Objects.requireNonNull(catalog, "genuine catalogue-bound native assets");
        Objects.requireNonNull(buildingId, "selected public building ID");
        Objects.requireNonNull(indexedResourceLookup, "indexed source resource lookup");
        Objects.requireNonNull(registries, "explicit raw-definition registry context");
        NativeAssetCatalog.BoundVariantReceipt receipt = catalog.requireBoundVariant(buildingId);
        // An empty receipt is rejected, as is one listing more than 8192 resources.
        require(
            !receipt.resources().isEmpty() && receipt.resources().size() <= MAX_DEFINITIONS,
            "Selected native definition resource budget exceeded"
        );
        TreeMap<ResourceLocation, DtcNativeDefinitionSnapshot> definitions =
            new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        long sourceBytes = 0L;
        for (NativeAssetCatalog.ResourceReceipt resource : receipt.resources()) {
            // An unknown registry type throws before any bytes for that resource are read.
            DtcNativeDefinitionSnapshot.Kind kind = switch (resource.registryType()) {
                case "BUILDING" -> DtcNativeDefinitionSnapshot.Kind.BUILDING;
                case "PART" -> DtcNativeDefinitionSnapshot.Kind.PART;
                case "PALETTE" -> DtcNativeDefinitionSnapshot.Kind.PALETTE;
                case "MULTIBUILDING" -> DtcNativeDefinitionSnapshot.Kind.MULTI_BUILDING;
                default -> throw new IllegalArgumentException(
                    "Unsupported indexed native definition registry"
                );
            };
            ResourceLocation resourceId = resource.resourceId();
            // The required folder comes from the kind's registry path, so a resource filed under
            // another kind's folder fails.
            String prefix = "lostcities/" + kind.registryId().getPath() + "/";
            String resourcePath = resourceId.getPath();
            // The length test requires a non-empty name between prefix and suffix, so a path that
            // is just the prefix followed by ".json" is rejected.
            require(
                resourcePath.startsWith(prefix)
                    && resourcePath.endsWith(".json")
                    && resourcePath.length() > prefix.length() + ".json".length(),
                "Selected native definition path/type mismatch"
            );
            // The definition ID keeps the namespace and drops the folder prefix and ".json"; for a
            // path of the form lostcities/<registry path>/a/b.json it becomes a/b.
            ResourceLocation definitionId = ResourceLocation.fromNamespaceAndPath(
                resourceId.getNamespace(),
                resourcePath.substring(prefix.length(), resourcePath.length() - ".json".length())
            );
            byte[] bytes = catalog.readIndexedPayload(resourceId, indexedResourceLookup);
            // The running total is checked after each read, so the read that crosses the budget
            // still completes before rejection.
            sourceBytes += bytes.length;
            require(sourceBytes <= MAX_SOURCE_BYTES, "Selected native definition source budget exceeded");
            // Keyed by the full resource ID; a second resource with the same ID is rejected.
            DtcNativeDefinitionSnapshot previous = definitions.putIfAbsent(
                resourceId,
                DtcNativeDefinitionSnapshot.capture(kind, definitionId, bytes, resource.sha256(), registries)
            );
            require(previous == null, "Duplicate selected native definition resource");
        }
        // Confirms every listed resource produced exactly one snapshot.
        require(
            definitions.size() == receipt.resources().size(),
            "Incomplete selected native definition set"
        );
        return new DtcNativeVariantDefinitionSet(receipt, definitions);
    }

    public NativeAssetCatalog.BoundVariantReceipt receipt() { return receipt; }

    public Map<ResourceLocation, DtcNativeDefinitionSnapshot> definitions() {
        return definitions;
    }

    public String rootSha256() { return rootSha256; }

    /** Source bytes were read through the catalogue's indexed payload reader. */
    public boolean indexedSourceBytesVerified() { return true; }
    public boolean authorizesMaterialization() { return false; }

    /**
     * Writes a four-byte big-endian length before the UTF-8 bytes, keeping adjacent fields
     * unambiguous in the digest.
     */
    private static void field(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
        digest.update(bytes);
    }

    /**
     * Every validation failure here surfaces as `IllegalArgumentException` with the given message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
