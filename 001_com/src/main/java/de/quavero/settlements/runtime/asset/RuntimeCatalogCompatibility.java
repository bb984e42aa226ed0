/*
 * Builds the compatibility record for a compiled worldgen catalog. It holds the game name, the
 * NeoForge version, the data version and two SHA-256 fingerprints. One fingerprint covers every
 * registry name and its element ids. The other combines the fingerprints of the connector
 * providers, road placement sources and external POI adapters. Each hash starts with its own
 * format tag, and every string and list is length-prefixed. Registries and ids are sorted first,
 * so enumeration order cannot change the hash.
 */
package de.quavero.settlements.runtime.asset;

import de.ixvenia.dtccore.api.DtcStructureConnectorProviderRegistry;
import de.quavero.settlements.runtime.worldgen.road.RoadConnectorPlacementSources;
import de.quavero.settlements.runtime.worldgen.v3.poi.ExternalPoiPlanningAdapterRegistry;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;

import net.minecraft.SharedConstants;
import net.minecraft.WorldVersion;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

/** Stable runtime fingerprints captured from the installed game and mod providers. */
public final class RuntimeCatalogCompatibility {
    private static final HexFormat HEX = HexFormat.of();

    private RuntimeCatalogCompatibility() {}

    /**
     * Throws IllegalStateException when no mod container with id "neoforge" is loaded.
     */
    public static CompiledWorldgenCatalog.CatalogCompatibility capture(HolderLookup.Provider lookup) {
        Objects.requireNonNull(lookup, "registry lookup");
        WorldVersion world = SharedConstants.getCurrentVersion();
        ModContainer neoforge = ModList.get().getModContainerById("neoforge").orElseThrow(
                () -> new IllegalStateException("NeoForge mod container is unavailable"));
        return new CompiledWorldgenCatalog.CatalogCompatibility(
                world.getName(),
                neoforge.getModInfo().getVersion().toString(),
                world.getDataVersion().getVersion(),
                registryFingerprint(lookup),
                providerFingerprint());
    }

    /**
     * Hashes the registry count, then, in sorted order, each registry name followed by its id
     * count and its sorted ids. Adding, removing or renaming any element changes the result.
     */
    static String registryFingerprint(HolderLookup.Provider lookup) {
        MessageDigest digest = digest();
        digest.update("DTC-REGISTRY-IDENTITY\0FORMAT-1\0".getBytes(StandardCharsets.UTF_8));
        List<ResourceKey<? extends Registry<?>>> keys = lookup.listRegistries()
                .sorted(Comparator.comparing(key -> key.location().toString()))
                .toList();
        updateInt(digest, keys.size());
        for (ResourceKey<? extends Registry<?>> key : keys) {
            update(digest, key.location().toString());
            // A registry that was listed but can no longer be looked up fails the capture instead
            // of being skipped.
            HolderLookup.RegistryLookup<?> registry = lookup.lookup(key).orElseThrow(() ->
                    new IllegalStateException("registry lookup disappeared: " + key.location()));
            List<String> ids = new ArrayList<>();
            registry.listElementIds().forEach(id -> ids.add(id.location().toString()));
            ids.sort(String::compareTo);
            updateInt(digest, ids.size());
            ids.forEach(id -> update(digest, id));
        }
        return HEX.formatHex(digest.digest());
    }

    /**
     * Reads the global singletons and calls freeze() on the connector registry before taking its
     * fingerprint.
     */
    static String providerFingerprint() {
        return providerFingerprint(
                DtcStructureConnectorProviderRegistry.global().freeze(),
                RoadConnectorPlacementSources.get().snapshot(),
                ExternalPoiPlanningAdapterRegistry.get().snapshotAuthority());
    }

    /**
     * Hashes the fingerprints of the structure-connector providers, road placement sources and
     * external POI adapters.
     */
    public static String providerFingerprint(
            DtcStructureConnectorProviderRegistry connectorRegistry,
            RoadConnectorPlacementSources.Snapshot placementSources,
            ExternalPoiPlanningAdapterRegistry.Snapshot poiAdapters) {
        Objects.requireNonNull(connectorRegistry, "connector providers");
        Objects.requireNonNull(placementSources, "road placement sources");
        Objects.requireNonNull(poiAdapters, "external POI adapters");
        // The three fingerprints are hashed in a fixed order after their own tag, so swapping two
        // values gives a different hash.
        MessageDigest digest = digest();
        digest.update("DTC-WORLDGEN-PROVIDERS\0FORMAT-1\0".getBytes(StandardCharsets.UTF_8));
        update(digest, connectorRegistry.fingerprint());
        update(digest, placementSources.fingerprint());
        update(digest, poiAdapters.fingerprint());
        return HEX.formatHex(digest.digest());
    }

    /**
     * Returns a new instance on every call, because a MessageDigest keeps its state between
     * updates.
     */
    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 is unavailable", error);
        }
    }

    /**
     * The prefix counts UTF-8 bytes, not characters. For example, "é" is written as length 2
     * followed by its 2 bytes.
     */
    private static void update(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        updateInt(digest, bytes.length);
        digest.update(bytes);
    }

    /**
     * Writes four bytes, most significant first. For example, 258 becomes 00 00 01 02.
     */
    private static void updateInt(MessageDigest digest, int value) {
        digest.update((byte) (value >>> 24));
        digest.update((byte) (value >>> 16));
        digest.update((byte) (value >>> 8));
        digest.update((byte) value);
    }
}
