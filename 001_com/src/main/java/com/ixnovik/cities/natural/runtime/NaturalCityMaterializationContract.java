/*
 * Builds one SHA-256 root from a canonical JSON object. The object holds a schema tag, the chunk
 * generator's class name, the digests of the listed classes (running or projected), the optional
 * native catalog digests and the surface policy root. The running class digests are computed on
 * first use and cached. The two source readers return raw style bytes capped at MAX_SOURCE_BYTES,
 * and the Lost Cities reader also checks each file against its recorded digest.
 */
package com.ixnovik.cities.natural.runtime;

import com.google.gson.JsonObject;
import com.ixnovik.cities.city.surface.CitySurfaceDecorationPolicy;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * The natural-city materialization contract: the exact class bytes that write natural cities, the
 * bound native asset roots and the surface policy, hashed into one materializer root.
 */
public final class NaturalCityMaterializationContract {
    /**
     * The schema string is part of every root, so changing it changes all roots.
     */
    static final String SCHEMA = "dtc-cities-natural-city-materialization-v1";
    /** Rooted class paths whose exact bytes decide what a natural-city chunk looks like. */
    static final List<String> MATERIALIZATION_CLASSES = List.of(
            "/com/ixnovik/cities/natural/materialization/NaturalCityMaskPlacement.class",
            "/com/ixnovik/cities/natural/materialization/DisabledLostCitiesPlacement.class",
            "/com/ixnovik/cities/natural/runtime/NaturalCityMaterializationSessions.class",
            "/com/ixnovik/cities/natural/runtime/NaturalCityMaterializationContract.class");
    /** The DTC-owned native style sources; every native style plan of b7_cities must lie inside them. */
    static final List<ResourceLocation> DTC_STYLE_SOURCES = List.of(
            ResourceLocation.fromNamespaceAndPath("b7_cities",
                    "lostcities/citystyles/owned_test_citystyle.json"));
    /**
     * This is 512 KiB, or 524288 bytes. A source of that size is accepted, and one byte more is
     * rejected.
     */
    private static final int MAX_SOURCE_BYTES = 512 * 1024;
    /**
     * Concurrent first calls may each compute the map. Each result is complete before the volatile
     * write publishes it.
     */
    private static volatile Map<String, String> classDigests;

    private NaturalCityMaterializationContract() {}

    /** Rooted class path to the SHA-256 of its running bytes, in a fixed order. */
    public static Map<String, String> classByteDigests() {
        // The field is read once into a local, so the null check and the return see the same map.
        Map<String, String> digests = classDigests;
        if (digests != null) return digests;
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        for (String path : MATERIALIZATION_CLASSES) {
            // The leading slash makes the path resolve from the classpath root, not from this
            // class's package.
            try (InputStream input = NaturalCityMaterializationContract.class.getResourceAsStream(path)) {
                // A missing class aborts the whole computation, so no partial map is ever cached.
                if (input == null)
                    throw new IllegalStateException("Missing natural-city materialization class " + path);
                result.put(path, sha256(input.readAllBytes()));
            } catch (IOException exception) {
                throw new IllegalStateException("Cannot read materialization class " + path, exception);
            }
        }
        // LinkedHashMap keeps MATERIALIZATION_CLASSES order, and the unmodifiable view stops
        // callers altering the cached map.
        classDigests = digests = Collections.unmodifiableMap(result);
        return digests;
    }

    public static String verifyAndRoot(ResourceManager resources, HolderLookup.Provider provider,
            ChunkGenerator generator, NativeAssetCatalog nativeCatalog) {
        // A null projection means the running class digests go into the root.
        return verifyAndRoot(resources, provider, generator, nativeCatalog, null);
    }

    /**
     * Verifies the inputs and returns the materializer root. A class projection replaces the
     * running class digests with a reviewed predecessor's.
     */
    public static String verifyAndRoot(ResourceManager resources, HolderLookup.Provider provider,
            ChunkGenerator generator, NativeAssetCatalog nativeCatalog,
            SurfaceGenerationCompatibility.ClassProjection projection) {
        Objects.requireNonNull(resources, "resource manager");
        Objects.requireNonNull(provider, "registry lookup");
        Objects.requireNonNull(generator, "Overworld chunk generator");
        Map<String, String> classes = projection == null
                ? classByteDigests() : projection.apply(classByteDigests());
        JsonObject canonical = new JsonObject();
        canonical.addProperty("schema", SCHEMA);
        canonical.addProperty("generator_type", generator.getClass().getName());
        JsonObject classObject = new JsonObject();
        // Copying into a TreeMap sorts the paths, so the JSON, and therefore the root, do not
        // depend on how the source map orders its entries.
        new TreeMap<>(classes).forEach(classObject::addProperty);
        canonical.add("classes", classObject);
        // Without a catalog, the three keys are left out entirely, which gives a root different
        // from any root built with a catalog.
        if (nativeCatalog != null) {
            canonical.addProperty("native_catalog_root_sha256", nativeCatalog.boundCatalogRootSha256());
            canonical.addProperty("native_asset_root_sha256", nativeCatalog.assetRootSha256());
            canonical.addProperty("native_index_sha256", nativeCatalog.indexSha256());
        }
        // The surface policy is loaded from the resource manager on every call, and its root goes
        // to SurfaceGenerationCompatibility together with the projection.
        SurfaceGenerationCompatibility.bindSurfacePolicy(canonical,
                CitySurfaceDecorationPolicy.load(resources).rootSha256(), projection);
        // The canonical JSON text is hashed as UTF-8 bytes.
        return sha256(NaturalBiomeWorldgenRoot.canonicalJson(canonical).getBytes(StandardCharsets.UTF_8));
    }

    /** Fresh bytes of the pinned DTC style sources, read through the active resources. */
    public static Map<ResourceLocation, byte[]> sourceBoundDtcStyleBytes(
            Function<ResourceLocation, Optional<Resource>> lookup) {
        // A TreeMap keeps the result sorted by ResourceLocation.
        TreeMap<ResourceLocation, byte[]> result = new TreeMap<>();
        for (ResourceLocation id : DTC_STYLE_SOURCES)
            result.put(id, read(lookup, id));
        return result;
    }

    /** Fresh bytes of the official Lost Cities sources, each matching its recorded digest. */
    public static Map<ResourceLocation, byte[]> sourceBoundLostCitiesStyleBytes(
            Function<ResourceLocation, Optional<Resource>> lookup, Map<ResourceLocation, String> digests) {
        TreeMap<ResourceLocation, byte[]> result = new TreeMap<>();
        // The first entry that is outside the lostcities namespace, or that does not match its
        // digest, throws and discards every entry read so far.
        digests.forEach((id, digest) -> {
            if (!"lostcities".equals(id.getNamespace()))
                throw new IllegalArgumentException("Not an official Lost Cities source: " + id);
            byte[] bytes = read(lookup, id);
            // sha256 returns lowercase hex, so recorded digests must be lowercase hex to match.
            if (!sha256(bytes).equals(digest))
                throw new IllegalArgumentException("Lost Cities source digest differs for " + id);
            result.put(id, bytes);
        });
        return result;
    }

    private static byte[] read(Function<ResourceLocation, Optional<Resource>> lookup, ResourceLocation id) {
        // A location the lookup cannot find fails as IllegalArgumentException.
        Resource resource = lookup.apply(id).orElseThrow(() ->
                new IllegalArgumentException("Missing native style source " + id));
        try (InputStream input = resource.open()) {
            // Reading at most one byte past the cap is enough to spot an oversized source without
            // reading the rest of it.
            byte[] bytes = input.readNBytes(MAX_SOURCE_BYTES + 1);
            if (bytes.length > MAX_SOURCE_BYTES)
                throw new IllegalArgumentException("Native style source too large: " + id);
            return bytes;
        } catch (IOException exception) {
            // I/O failures are reported as the same IllegalArgumentException type as missing or
            // oversized sources.
            throw new IllegalArgumentException("Cannot read native style source " + id, exception);
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            // The result is always 64 lowercase hex characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", exception);
        }
    }
}
