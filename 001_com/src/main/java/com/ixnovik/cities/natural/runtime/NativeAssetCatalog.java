package com.ixnovik.cities.natural.runtime;

import com.ixnovik.cities.natural.model.NaturalCity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;

public final class NativeAssetCatalog implements NativeAssetSelector {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final String SCHEMA = "dtc-cities-native-asset-index-v2";
    public static final int REVISION = 2;
    public static final ResourceLocation INDEX_ID = ResourceLocation.fromNamespaceAndPath(
            "b7_cities", "native_assets/licensed_buildings.json");

    private static final String PACK_NAMESPACE = "neoforge";
    private static final String DTC_PACK_ID =
            "mod/b7_cities,b7_settlements,b7_roads,b7_biomes";
    private static final int MAX_INDEX_BYTES = 16 * 1024 * 1024;
    private static final int MAX_RESOURCE_BYTES = 2 * 1024 * 1024;
    private static final int MAX_INDEX_RESOURCES = 65_536;
    private static final int MAX_INDEX_BUILDINGS = 4_096;
    private static final int MAX_INDEX_GENERATIONS = 4_096;
    private static final int MAX_FOOTPRINT_AXIS = 64;
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
    private static final Pattern MOD_ID = Pattern.compile("[a-z][a-z0-9_]{1,63}");
    private static final Pattern VARIANT_SEGMENT = Pattern.compile("native/v[0-9a-f]{32}");
    private static final byte[] SELECTION_DOMAIN =
            "dtc-cities:native-asset-selection:v2\u0000".getBytes(StandardCharsets.UTF_8);
    private static final byte[] GENERATION_DOMAIN =
            "dtc-cities:native-generation-projection:v2\u0000".getBytes(StandardCharsets.UTF_8);
    private static final byte[] VARIANT_DOMAIN =
            "dtc-cities:native-building-variant:v2\u0000".getBytes(StandardCharsets.UTF_8);
    public static final String RESOURCE_LIST_RECEIPT_SCHEMA =
            "dtc-cities:native-variant-resource-list-receipt:v1";
    private static final byte[] RESOURCE_LIST_RECEIPT_DOMAIN =
            (RESOURCE_LIST_RECEIPT_SCHEMA + '\u0000').getBytes(StandardCharsets.UTF_8);

    private static final Set<String> ROOT_FIELDS = Set.of(
            "schema", "revision", "rights_authorization_id", "resources",
            "variants", "generations");
    private static final Set<String> RESOURCE_FIELDS = Set.of(
            "resource", "registry_type", "sha256");
    private static final Set<String> VARIANT_FIELDS = Set.of(
            "native_variant_sha256", "building_id",
            "rights_authorization_id", "multibuilding_id",
            "dim_x", "dim_z", "tile_buildings",
            "required_runtime_mod_ids", "resource_path_segment",
            "unversioned_resource_closure_root_sha256",
            "resource_closure_root_sha256");
    private static final Set<String> GENERATION_FIELDS = Set.of(
            "catalog_root_sha256", "native_asset_root_sha256",
            "required_runtime_mod_ids", "buildings");
    private static final Set<String> MAPPING_FIELDS = Set.of(
            "building_id", "native_variant_sha256");
    private static final Set<String> REGISTRY_TYPES = Set.of(
            "BUILDING", "PART", "PALETTE", "MULTIBUILDING");

    private final String distributionAssetRootSha256;
    private final String indexSha256;
    private final String rightsAuthorizationId;
    private final Map<ResourceLocation, ResourceBinding> resources;
    private final Map<String, Variant> variants;
    private final Map<String, Generation> generations;
    private final PackResources sourcePack;
    private final String boundCatalogRootSha256;
    private final String boundAssetRootSha256;
    private final Set<String> requiredRuntimeModIds;
    private final List<Entry> buildings;

    private NativeAssetCatalog(
            String distributionAssetRootSha256, String indexSha256,
            String rightsAuthorizationId,
            Map<ResourceLocation, ResourceBinding> resources,
            Map<String, Variant> variants,
            Map<String, Generation> generations,
            PackResources sourcePack,
            String boundCatalogRootSha256, String boundAssetRootSha256,
            Set<String> requiredRuntimeModIds, List<Entry> buildings) {
        this.distributionAssetRootSha256 = requireSha256(
                distributionAssetRootSha256, "native distribution root");
        this.indexSha256 = requireSha256(indexSha256, "native index");
        this.rightsAuthorizationId = Objects.requireNonNull(
                rightsAuthorizationId, "rights authorization ID");
        this.resources = Map.copyOf(resources);
        this.variants = Map.copyOf(variants);
        this.generations = Map.copyOf(generations);
        this.sourcePack = Objects.requireNonNull(sourcePack, "native asset source pack");
        this.boundCatalogRootSha256 = boundCatalogRootSha256;
        this.boundAssetRootSha256 = boundAssetRootSha256;
        this.requiredRuntimeModIds = Set.copyOf(requiredRuntimeModIds);
        this.buildings = List.copyOf(buildings);
    }

    public static NativeAssetCatalog load(ResourceManager resources) {
        Objects.requireNonNull(resources, "resource manager");
        long parseStarted = System.nanoTime();
        NativeAssetCatalog catalog = load(resources::getResource);
        long parseFinished = System.nanoTime();
        catalog.verifyPayloads(resources::getResource);
        LOGGER.info("DTC_NATIVE_ASSET_INDEX_LOADED resources={} variants={} index_ms={} verify_ms={}",
                catalog.resources.size(), catalog.variants.size(),
                (parseFinished - parseStarted) / 1_000_000L,
                (System.nanoTime() - parseFinished) / 1_000_000L);
        return catalog;
    }

    static NativeAssetCatalog load(Function<ResourceLocation, Optional<Resource>> lookup) {
        Objects.requireNonNull(lookup, "resource lookup");
        Resource index = lookup.apply(INDEX_ID).orElseThrow(() ->
                new IllegalArgumentException("Missing native asset index " + INDEX_ID));
        requireDtcPack(INDEX_ID, index);
        byte[] bytes = readBounded(INDEX_ID, index, MAX_INDEX_BYTES);
        JsonElement root;
        try {
            root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Native asset index is not valid JSON", e);
        }
        return decode(root, sha256(bytes), index.source());
    }

    public String distributionAssetRootSha256() {
        return distributionAssetRootSha256;
    }

    public String assetRootSha256() {
        requireBound();
        return boundAssetRootSha256;
    }

    public String boundCatalogRootSha256() {
        requireBound();
        return boundCatalogRootSha256;
    }

    public String indexSha256() {
        return indexSha256;
    }

    public String rightsAuthorizationId() {
        return rightsAuthorizationId;
    }

    public Set<String> requiredRuntimeModIds() {
        requireBound();
        return requiredRuntimeModIds;
    }

    public Set<String> availableCatalogRoots() {
        return Set.copyOf(generations.keySet());
    }

    public List<Entry> buildings() {
        return requireCatalogBoundBuildings();
    }

    /** The only multibuilding vocabulary legal after a runtime has bound one pinned catalog. */
    public List<Entry> requireCatalogBoundBuildings() {
        requireBound();
        return buildings;
    }

    /**
     * Binds one public multibuilding to the exact native variant digest selected by the active
     * catalog generation.
     */
    public BoundVariantReceipt requireBoundVariant(String buildingId) {
        requireBound();
        String requestedBuilding = requireDtcIdentifier(
                buildingId, "bound native variant public building ID");
        String variantDigest = Objects.requireNonNull(generations.get(boundCatalogRootSha256),
                        "Bound native catalog generation is absent")
                .variantByBuildingId().get(requestedBuilding);
        if (variantDigest == null) {
            throw new IllegalArgumentException(
                    "Building is absent from the bound native catalog generation: " + requestedBuilding);
        }
        Variant variant = Objects.requireNonNull(variants.get(variantDigest),
                "Bound native building variant is absent");
        if (!variant.entry().buildingId().equals(requestedBuilding)) {
            throw new IllegalStateException("Bound native variant public building identity differs");
        }
        List<ResourceReceipt> receipts = variant.resources().stream()
                .sorted()
                .map(resource -> {
                    ResourceBinding binding = resources.get(resource);
                    if (binding == null) {
                        throw new IllegalStateException(
                                "Bound native variant resource is absent from the verified index: " + resource);
                    }
                    return new ResourceReceipt(resource, binding.registryType(), binding.sha256());
                })
                .toList();
        return new BoundVariantReceipt(boundCatalogRootSha256, boundAssetRootSha256,
                variant.nativeVariantSha256(), variant.resourceClosureRootSha256(),
                variant.rightsAuthorizationId(), variant.requiredRuntimeModIds(),
                variant.entry(), receipts);
    }

    /** Reads an indexed closure member only from DTC's verified source pack. */
    public byte[] readIndexedPayload(
            ResourceLocation expectedId,
            Function<ResourceLocation, Optional<Resource>> lookup) {
        requireBound();
        ResourceBinding indexed = Objects.requireNonNull(
                resources.get(Objects.requireNonNull(expectedId)),
                "Requested native payload is not indexed");
        Resource payload = Objects.requireNonNull(lookup, "native payload lookup")
                .apply(expectedId).orElseThrow(() -> new IllegalArgumentException(
                        "Missing indexed native payload " + expectedId));
        requireDtcPack(expectedId, payload);
        if (payload.source() != sourcePack) {
            throw new IllegalArgumentException(
                    "Native preflight index/payload pack mixing rejected for " + expectedId);
        }
        byte[] bytes = readBounded(expectedId, payload, MAX_RESOURCE_BYTES);
        if (!indexed.sha256().equals(sha256(bytes))) {
            throw new IllegalArgumentException(
                    "Native preflight payload digest differs for " + expectedId);
        }
        return bytes;
    }

    /** Creates the catalog-bound view for one pinned catalog root. */
    public NativeAssetCatalog bindToCatalog(
            String catalogRootSha256, Set<ResourceLocation> catalogBuildingIds) {
        if (boundCatalogRootSha256 != null) {
            throw new IllegalStateException("Native asset catalog is already catalog-bound");
        }
        String root = requireSha256(catalogRootSha256, "catalog root");
        Objects.requireNonNull(catalogBuildingIds, "catalog building IDs");
        Generation generation = Optional.ofNullable(generations.get(root)).orElseThrow(() ->
                new IllegalArgumentException("Missing native generation for pinned catalog root " + root));
        TreeSet<String> catalogIds = new TreeSet<>();
        for (ResourceLocation id : catalogBuildingIds) {
            Objects.requireNonNull(id, "catalog building ID");
            if (!"b7_cities".equals(id.getNamespace())
                    || !catalogIds.add(id.toString())) {
                throw new IllegalArgumentException("Pinned catalog has an invalid or duplicate DTC building ID: " + id);
            }
        }
        if (!generation.variantByBuildingId().keySet().equals(catalogIds)) {
            TreeSet<String> missing = new TreeSet<>(catalogIds);
            missing.removeAll(generation.variantByBuildingId().keySet());
            TreeSet<String> extra = new TreeSet<>(generation.variantByBuildingId().keySet());
            extra.removeAll(catalogIds);
            throw new IllegalArgumentException("Pinned catalog/native generation building IDs differ; "
                    + "missing=" + missing + ", extra=" + extra);
        }
        List<Entry> bound = generation.variantByBuildingId().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(mapping -> variants.get(mapping.getValue()).entry())
                .toList();
        return new NativeAssetCatalog(distributionAssetRootSha256, indexSha256,
                rightsAuthorizationId, resources, variants, generations, sourcePack, root,
                generation.nativeAssetRootSha256(), generation.requiredRuntimeModIds(), bound);
    }

    @Override
    public Entry select(long worldSeed, String catalogRootSha256, NaturalCity city) {
        requireBound();
        String root = requireSha256(catalogRootSha256, "catalog root");
        if (!boundCatalogRootSha256.equals(root)) {
            throw new IllegalArgumentException(
                    "Native selection catalog root differs from its bound generation");
        }
        if (buildings.isEmpty()) {
            throw new IllegalStateException("Bound native catalog generation has no buildings");
        }
        Objects.requireNonNull(city, "natural city");
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(SELECTION_DOMAIN);
            digest.update(ByteBuffer.allocate(Long.BYTES).putLong(worldSeed).array());
            updateCanonical(digest, root);
            updateCanonical(digest, boundAssetRootSha256);
            updateCanonical(digest, city.id());
            int value = ByteBuffer.wrap(digest.digest()).getInt();
            return buildings.get(Math.floorMod(value, buildings.size()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", e);
        }
    }

    /** Verifies every indexed payload against its recorded digest. */
    void verifyPayloads(Function<ResourceLocation, Optional<Resource>> lookup) {
        Objects.requireNonNull(lookup, "resource lookup");
        resources.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .toList()
                .parallelStream()
                .forEach(entry -> verifyPayload(lookup, entry));
    }

    private void verifyPayload(
            Function<ResourceLocation, Optional<Resource>> lookup,
            Map.Entry<ResourceLocation, ResourceBinding> entry) {
        ResourceLocation id = entry.getKey();
        Resource resource = lookup.apply(id).orElseThrow(() ->
                new IllegalArgumentException("Missing indexed native Lost Cities payload " + id));
        requireDtcPack(id, resource);
        if (resource.source() != sourcePack) {
            throw new IllegalArgumentException(
                    "Native asset index/payload pack mixing rejected for " + id);
        }
        byte[] bytes = readBounded(id, resource, MAX_RESOURCE_BYTES);
        String actual = sha256(bytes);
        if (!entry.getValue().sha256().equals(actual)) {
            throw new IllegalArgumentException("Native asset payload SHA-256 digest differs for "
                    + id + "; expected=" + entry.getValue().sha256() + ", actual=" + actual);
        }
    }

    private void requireBound() {
        if (boundCatalogRootSha256 == null || boundAssetRootSha256 == null) {
            throw new IllegalStateException("Native assets require one exact pinned catalog-generation binding");
        }
    }

    private static NativeAssetCatalog decode(
            JsonElement rootElement, String indexSha256, PackResources sourcePack) {
        JsonObject root = exactObject(rootElement, ROOT_FIELDS, "native asset index");
        requireString(root, "schema", SCHEMA);
        if (requireInt(root, "revision") != REVISION) {
            throw new IllegalArgumentException("Unsupported native asset index revision: "
                    + root.get("revision"));
        }
        String rightsAuthorizationId = requireIdentifier(
                requireString(root, "rights_authorization_id"), "rights authorization ID");
        Map<ResourceLocation, ResourceBinding> resources = decodeResources(root);
        Map<String, Variant> variants = decodeVariants(root, resources);
        Map<String, Generation> generations = decodeGenerations(root, variants);
        Set<String> retainedVariants = generations.values().stream()
                .flatMap(generation -> generation.variantByBuildingId().values().stream())
                .collect(Collectors.toUnmodifiableSet());
        if (!retainedVariants.equals(variants.keySet())) {
            throw new IllegalArgumentException(
                    "Native variants are not exactly reachable from retained catalog generations");
        }
        String distributionAssetRootSha256 = payloadRoot(resources);
        return new NativeAssetCatalog(distributionAssetRootSha256, indexSha256,
                rightsAuthorizationId, resources, variants, generations, sourcePack,
                null, null, Set.of(), List.of());
    }

    private static Map<ResourceLocation, ResourceBinding> decodeResources(JsonObject root) {
        JsonArray array = requireArray(root, "resources", MAX_INDEX_RESOURCES);
        Map<ResourceLocation, ResourceBinding> result = new LinkedHashMap<>();
        String previouslySortedId = null;
        for (JsonElement element : array) {
            JsonObject object = exactObject(element, RESOURCE_FIELDS, "native asset resource");
            ResourceLocation id = ResourceLocation.parse(
                    requireIdentifier(requireString(object, "resource"), "native asset resource ID"));
            if (!"b7_cities".equals(id.getNamespace())
                    || !id.getPath().startsWith("lostcities/") || !id.getPath().endsWith(".json")) {
                throw new IllegalArgumentException(
                        "Native asset resource escapes data/b7_cities/lostcities: " + id);
            }
            if (previouslySortedId != null && previouslySortedId.compareTo(id.toString()) >= 0) {
                throw new IllegalArgumentException("Native asset resources are not strictly sorted");
            }
            previouslySortedId = id.toString();
            String type = requireString(object, "registry_type");
            if (!REGISTRY_TYPES.contains(type) || !type.equals(typeFor(id))) {
                throw new IllegalArgumentException(
                        "Native asset registry type/path mismatch: " + id + " -> " + type);
            }
            if (result.put(id, new ResourceBinding(
                    type, requireSha256(requireString(object, "sha256"), "native payload"))) != null) {
                throw new IllegalArgumentException("Duplicate native asset resource " + id);
            }
        }
        return Map.copyOf(result);
    }

    private static Map<String, Variant> decodeVariants(
            JsonObject root, Map<ResourceLocation, ResourceBinding> resources) {
        JsonArray array = requireArray(root, "variants", MAX_INDEX_BUILDINGS);
        Map<String, Variant> results = new LinkedHashMap<>();
        Set<ResourceLocation> claimedResources = new LinkedHashSet<>();
        Map<String, Map<ResourceLocation, ResourceBinding>> resourcesBySegment =
                indexBySegment(resources);
        String previous = null;
        for (JsonElement element : array) {
            JsonObject object = exactObject(element, VARIANT_FIELDS, "native building variant");
            String digest = requireSha256(
                    requireString(object, "native_variant_sha256"), "native variant");
            if (previous != null && previous.compareTo(digest) >= 0) {
                throw new IllegalArgumentException("Native variants are not strictly sorted");
            }
            previous = digest;
            String buildingId = requireDtcIdentifier(
                    requireString(object, "building_id"), "public building ID");
            String rightsAuthorizationId = requireIdentifier(
                    requireString(object, "rights_authorization_id"),
                    "variant rights authorization ID");
            String segment = requireString(object, "resource_path_segment");
            if (!VARIANT_SEGMENT.matcher(segment).matches()
                    || !segment.substring("native/v".length())
                    .equals(digest.substring(0, 32))) {
                throw new IllegalArgumentException(
                        "Native variant path segment does not bind its full digest: " + segment);
            }
            String name = buildingId.substring("b7_cities:".length());
            String multibuildingId = requireDtcIdentifier(
                    requireString(object, "multibuilding_id"), "native multibuilding ID");
            String expectedMultibuildingId =
                    "b7_cities:" + segment + "/" + name;
            if (!expectedMultibuildingId.equals(multibuildingId)) {
                throw new IllegalArgumentException(
                        "Native multibuilding ID is not variant-specific: " + multibuildingId);
            }
            int dimX = requireBoundedDimension(object, "dim_x");
            int dimZ = requireBoundedDimension(object, "dim_z");
            List<List<String>> tiles = decodeTiles(
                    object, buildingId, segment, name, dimX, dimZ, resources);
            Set<String> requiredRuntimeModIds = decodeMods(
                    object, "required_runtime_mod_ids", true);
            String expectedVariantDigest = nativeVariantSha256(buildingId, rightsAuthorizationId,
                    requiredRuntimeModIds, requireSha256(requireString(object,
                            "unversioned_resource_closure_root_sha256"), "unversioned native variant resource closure"));
            if (!digest.equals(expectedVariantDigest)) {
                throw new IllegalArgumentException(
                        "Native variant digest differs for " + buildingId);
            }
            Map<ResourceLocation, ResourceBinding> closure =
                    new TreeMap<>(resourcesBySegment.getOrDefault(segment, Map.of()));
            if (closure.isEmpty()) {
                throw new IllegalArgumentException(
                        "Native variant has an empty resource closure: " + buildingId);
            }
            for (ResourceLocation resource : closure.keySet()) {
                if (!claimedResources.add(resource)) {
                    throw new IllegalArgumentException(
                            "Native resource belongs to multiple variant closures: " + resource);
                }
            }
            String resourceClosureRootSha256 = requireSha256(
                    requireString(object, "resource_closure_root_sha256"),
                    "native variant resource closure");
            if (!resourceClosureRootSha256.equals(payloadRoot(closure))) {
                throw new IllegalArgumentException(
                        "Native variant resource closure root differs for " + buildingId);
            }
            requireResource(resources, ResourceLocation.parse("b7_cities"
                    + ":lostcities/multibuildings/" + segment + "/" + name + ".json"),
                    "MULTIBUILDING");
            if (results.put(digest, new Variant(digest, new Entry(
                            buildingId, multibuildingId, dimX, dimZ, tiles),
                            rightsAuthorizationId, requiredRuntimeModIds, segment,
                            resourceClosureRootSha256, Set.copyOf(closure.keySet()))) != null) {
                throw new IllegalArgumentException("Duplicate native variant " + digest);
            }
        }
        if (!claimedResources.equals(resources.keySet())) {
            throw new IllegalArgumentException(
                    "Native resources are not exactly partitioned by variant closures");
        }
        return Map.copyOf(results);
    }

    private static List<List<String>> decodeTiles(
            JsonObject variant, String buildingId, String segment, String name, int dimX, int dimZ,
            Map<ResourceLocation, ResourceBinding> resources) {
        JsonArray grid = requireArray(variant, "tile_buildings", MAX_FOOTPRINT_AXIS);
        if (grid.size() != dimX) {
            throw new IllegalArgumentException("Native building dim_x/grid mismatch: " + buildingId);
        }
        List<List<String>> tiles = new ArrayList<>();
        for (int x = 0; x < dimX; x++) {
            JsonElement row = grid.get(x);
            if (!row.isJsonArray() || row.getAsJsonArray().size() != dimZ) {
                throw new IllegalArgumentException("Native building dim_z/grid mismatch: "
                        + buildingId + " at x=" + x);
            }
            List<String> column = new ArrayList<>();
            for (int z = 0; z < dimZ; z++) {
                String tile = requireDtcIdentifier(requirePrimitiveString(
                        row.getAsJsonArray().get(z), "native tile building ID"), "native tile building ID");
                String expected = "b7_cities:" + segment
                        + "/" + name + "_x" + x + "_z" + z;
                if (!expected.equals(tile)) {
                    throw new IllegalArgumentException("Native tile building grid is not "
                            + "variant-specific: " + tile + ", expected=" + expected);
                }
                requireResource(resources, ResourceLocation.parse("b7_cities"
                        + ":lostcities/buildings/" + segment + "/" + name + "_x" + x
                        + "_z" + z + ".json"), "BUILDING");
                column.add(tile);
            }
            tiles.add(List.copyOf(column));
        }
        return List.copyOf(tiles);
    }

    private static Map<String, Generation> decodeGenerations(
            JsonObject root, Map<String, Variant> variants) {
        JsonArray array = requireArray(root, "generations", MAX_INDEX_GENERATIONS);
        if (array.isEmpty()) {
            throw new IllegalArgumentException("Native index has no catalog generations");
        }
        Map<String, Generation> results = new LinkedHashMap<>();
        for (JsonElement element : array) {
            JsonObject object = exactObject(element, GENERATION_FIELDS, "native catalog generation");
            String catalogRoot = requireSha256(
                    requireString(object, "catalog_root_sha256"), "native catalog root");
            Set<String> requiredRuntimeModIds = decodeMods(
                    object, "required_runtime_mod_ids", false);
            JsonArray buildingArray = requireArray(object, "buildings", MAX_INDEX_BUILDINGS);
            Map<String, String> variantByBuilding = new LinkedHashMap<>();
            String previousBuilding = null;
            for (JsonElement buildingElement : buildingArray) {
                JsonObject mapping = exactObject(
                        buildingElement, MAPPING_FIELDS, "native generation building mapping");
                String buildingId = requireDtcIdentifier(
                        requireString(mapping, "building_id"), "mapped public building ID");
                if (previousBuilding != null && previousBuilding.compareTo(buildingId) >= 0) {
                    throw new IllegalArgumentException(
                            "Native generation building mappings are not strictly sorted");
                }
                previousBuilding = buildingId;
                String variantDigest = requireSha256(
                        requireString(mapping, "native_variant_sha256"), "mapped native variant");
                Variant variant = Optional.ofNullable(variants.get(variantDigest)).orElseThrow(
                        () -> new IllegalArgumentException(
                                "Native generation references a missing variant " + variantDigest));
                if (!variant.entry().buildingId().equals(buildingId)) {
                    throw new IllegalArgumentException(
                            "Native generation maps a public building to another building's variant");
                }
                if (variantByBuilding.put(buildingId, variantDigest) != null) {
                    throw new IllegalArgumentException(
                            "Duplicate native generation building mapping " + buildingId);
                }
            }
            Set<String> expectedRequiredRuntimeMods = variantByBuilding.values().stream()
                    .map(variants::get)
                    .flatMap(variant -> variant.requiredRuntimeModIds().stream())
                    .collect(Collectors.toCollection(TreeSet::new));
            if (!requiredRuntimeModIds.equals(expectedRequiredRuntimeMods)) {
                throw new IllegalArgumentException(
                        "Native generation required-mod closure differs for " + catalogRoot);
            }
            String nativeAssetRootSha256 = requireSha256(
                    requireString(object, "native_asset_root_sha256"),
                    "native generation projection root");
            if (!nativeAssetRootSha256.equals(generationProjectionRoot(catalogRoot,
                    requiredRuntimeModIds, variantByBuilding, variants))) {
                throw new IllegalArgumentException(
                        "Native generation projection root differs for " + catalogRoot);
            }
            if (results.put(catalogRoot, new Generation(catalogRoot, nativeAssetRootSha256,
                    requiredRuntimeModIds, Map.copyOf(variantByBuilding))) != null) {
                throw new IllegalArgumentException(
                        "Duplicate native catalog generation " + catalogRoot);
            }
        }
        return Map.copyOf(results);
    }

    static String generationProjectionRoot(
            String catalogRootSha256, Set<String> requiredRuntimeModIds,
            Map<String, String> variantByBuildingId, Map<String, Variant> variants) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(GENERATION_DOMAIN);
            updatePair(digest, "catalog_root_sha256", catalogRootSha256);
            List<String> requiredModIds = requiredRuntimeModIds.stream().sorted().toList();
            updatePair(digest, "required_mod_count", Integer.toString(requiredModIds.size()));
            for (int modIndex = 0; modIndex < requiredModIds.size(); modIndex++) {
                updatePair(digest, "required_mod[" + modIndex + "]",
                        requiredModIds.get(modIndex));
            }
            List<Map.Entry<String, String>> mappings = variantByBuildingId.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey()).toList();
            updatePair(digest, "building_count", Integer.toString(mappings.size()));
            for (int buildingIndex = 0; buildingIndex < mappings.size(); buildingIndex++) {
                Map.Entry<String, String> mapping = mappings.get(buildingIndex);
                Variant variant = variants.get(mapping.getValue());
                String prefix = "building[" + buildingIndex + "]";
                updatePair(digest, prefix + ".building_id", mapping.getKey());
                updatePair(digest, prefix + ".native_variant_sha256", mapping.getValue());
                updatePair(digest, prefix + ".rights_authorization_id",
                        variant.rightsAuthorizationId());
                updatePair(digest, prefix + ".multibuilding_id", variant.entry().multibuildingId());
                updatePair(digest, prefix + ".dim_x", Integer.toString(variant.entry().dimX()));
                updatePair(digest, prefix + ".dim_z", Integer.toString(variant.entry().dimZ()));
                updatePair(digest, prefix + ".resource_path_segment",
                        variant.resourcePathSegment());
                updatePair(digest, prefix + ".resource_closure_root_sha256",
                        variant.resourceClosureRootSha256());
                List<String> variantMods = variant.requiredRuntimeModIds().stream().sorted().toList();
                updatePair(digest, prefix + ".required_mod_count",
                        Integer.toString(variantMods.size()));
                for (int modIndex = 0; modIndex < variantMods.size(); modIndex++) {
                    updatePair(digest, prefix + ".required_mod[" + modIndex + "]",
                            variantMods.get(modIndex));
                }
                for (int x = 0; x < variant.entry().dimX(); x++) {
                    for (int z = 0; z < variant.entry().dimZ(); z++) {
                        updatePair(digest, prefix + ".tile[" + x + "," + z + "]",
                                variant.entry().tileBuilding(x, z));
                    }
                }
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", e);
        }
    }

    static String nativeVariantSha256(
            String buildingId, String rightsAuthorizationId,
            Set<String> requiredRuntimeModIds, String unversionedResourceClosureRootSha256) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(VARIANT_DOMAIN);
            updatePair(digest, "building_id",
                    requireDtcIdentifier(buildingId, "native variant public building ID"));
            updatePair(digest, "rights_authorization_id", requireIdentifier(
                    rightsAuthorizationId, "native variant rights authorization ID"));
            List<String> requiredModIds = requiredRuntimeModIds.stream().sorted().toList();
            updatePair(digest, "required_mod_count", Integer.toString(requiredModIds.size()));
            for (int index = 0; index < requiredModIds.size(); index++) {
                String modId = requiredModIds.get(index);
                if (!MOD_ID.matcher(modId).matches()) {
                    throw new IllegalArgumentException(
                            "Invalid required runtime mod ID in native variant digest: " + modId);
                }
                updatePair(digest, "required_mod[" + index + "]", modId);
            }
            updatePair(digest, "unversioned_resource_closure_root_sha256",
                    requireSha256(unversionedResourceClosureRootSha256,
                            "unversioned native variant resource closure"));
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", e);
        }
    }

    private static Set<String> decodeMods(
            JsonObject root, String field, boolean requireMinecraft) {
        JsonArray array = requireArray(root, field, MAX_INDEX_RESOURCES);
        TreeSet<String> result = new TreeSet<>();
        String previous = null;
        for (JsonElement element : array) {
            String modId = requirePrimitiveString(element, "required runtime mod ID");
            if (!MOD_ID.matcher(modId).matches() || !result.add(modId)
                    || (previous != null && previous.compareTo(modId) >= 0)) {
                throw new IllegalArgumentException(
                        "Invalid, duplicate, or unsorted required runtime mod ID: " + modId);
            }
            previous = modId;
        }
        if (requireMinecraft && !result.contains("minecraft")) {
            throw new IllegalArgumentException("Native variant must require minecraft");
        }
        return Set.copyOf(result);
    }

    private static void requireResource(
            Map<ResourceLocation, ResourceBinding> resources, ResourceLocation id, String type) {
        ResourceBinding binding = resources.get(id);
        if (binding == null || !type.equals(binding.registryType())) {
            throw new IllegalArgumentException("Native variant is missing its " + type + " resource " + id);
        }
    }

    private static Map<String, Map<ResourceLocation, ResourceBinding>> indexBySegment(
            Map<ResourceLocation, ResourceBinding> resources) {
        Map<String, Map<ResourceLocation, ResourceBinding>> result = new HashMap<>();
        for (Map.Entry<ResourceLocation, ResourceBinding> entry : resources.entrySet()) {
            String path = entry.getKey().getPath();
            for (String type : REGISTRY_TYPES) {
                String prefix = "lostcities/" + typeDirectory(type) + "/";
                if (!path.startsWith(prefix)) {
                    continue;
                }
                int segmentEnd = path.indexOf('/', prefix.length());
                int leafEnd = segmentEnd < 0 ? -1 : path.indexOf('/', segmentEnd + 1);
                if (leafEnd >= 0) {
                    String segment = path.substring(prefix.length(), leafEnd);
                    if (belongsToSegment(entry.getKey(), segment)) {
                        result.computeIfAbsent(segment, ignored -> new TreeMap<>())
                                .put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        return result;
    }

    private static boolean belongsToSegment(ResourceLocation id, String segment) {
        String path = id.getPath();
        return REGISTRY_TYPES.stream().anyMatch(type ->
                path.startsWith("lostcities/" + typeDirectory(type) + "/" + segment + "/"));
    }

    private static int requireBoundedDimension(JsonObject object, String field) {
        int value = requireInt(object, field);
        if (value < 1 || value > MAX_FOOTPRINT_AXIS) {
            throw new IllegalArgumentException(
                    "Native building " + field + " is outside the bounded contract: " + value);
        }
        return value;
    }

    private static String typeFor(ResourceLocation id) {
        String path = id.getPath();
        for (String type : REGISTRY_TYPES) {
            if (path.startsWith("lostcities/" + typeDirectory(type) + "/")) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unsupported native asset registry path " + id);
    }

    private static String typeDirectory(String type) {
        return switch (type) {
            case "BUILDING" -> "buildings";
            case "PART" -> "parts";
            case "PALETTE" -> "palettes";
            case "MULTIBUILDING" -> "multibuildings";
            default -> throw new IllegalArgumentException("Unsupported registry type " + type);
        };
    }

    private static String payloadRoot(Map<ResourceLocation, ResourceBinding> resources) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            resources.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> {
                        digest.update(entry.getKey().getPath()
                                .substring("lostcities/".length()).getBytes(StandardCharsets.UTF_8));
                        digest.update((byte) 0);
                        digest.update(entry.getValue().sha256().getBytes(StandardCharsets.US_ASCII));
                        digest.update((byte) 0);
                        digest.update((byte) '\n');
                    });
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", e);
        }
    }

    private static String resourceListReceiptRoot(List<ResourceReceipt> resources) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(RESOURCE_LIST_RECEIPT_DOMAIN);
            updatePair(digest, "schema", RESOURCE_LIST_RECEIPT_SCHEMA);
            updatePair(digest, "resource_count", Integer.toString(resources.size()));
            for (int index = 0; index < resources.size(); index++) {
                ResourceReceipt resource = resources.get(index);
                String prefix = "resource[" + index + "]";
                updatePair(digest, prefix + ".registry_type", resource.registryType());
                updatePair(digest, prefix + ".identifier", resource.resourceId().toString());
                updatePair(digest, prefix + ".sha256", resource.sha256());
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", e);
        }
    }

    private static String legacyResourceClosureRoot(List<ResourceReceipt> resources) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (ResourceReceipt resource : resources) {
                digest.update(resource.resourceId().getPath()
                        .substring("lostcities/".length()).getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 0);
                digest.update(resource.sha256().getBytes(StandardCharsets.US_ASCII));
                digest.update((byte) 0);
                digest.update((byte) '\n');
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", e);
        }
    }

    private static void requireDtcPack(ResourceLocation id, Resource resource) {
        boolean dtcMetadata = resource.knownPackInfo()
                .filter(pack -> PACK_NAMESPACE.equals(pack.namespace()))
                .filter(pack -> DTC_PACK_ID.equals(pack.id()))
                .isPresent();
        if (!DTC_PACK_ID.equals(resource.sourcePackId()) || !dtcMetadata) {
            throw new IllegalArgumentException("Untrusted native asset pack for " + id
                    + "; expected=" + DTC_PACK_ID + ", actual=" + resource.sourcePackId());
        }
    }

    private static byte[] readBounded(ResourceLocation id, Resource resource, int maxBytes) {
        try (InputStream input = resource.open()) {
            byte[] bytes = input.readNBytes(maxBytes + 1);
            if (bytes.length > maxBytes) {
                throw new IllegalArgumentException(
                        "Native asset resource exceeds byte budget: " + id);
            }
            return bytes;
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not read native asset resource " + id, e);
        }
    }

    private static JsonObject exactObject(
            JsonElement element, Set<String> expectedFields, String owner) {
        if (element == null || !element.isJsonObject()) {
            throw new IllegalArgumentException(owner + " is not a JSON object");
        }
        JsonObject object = element.getAsJsonObject();
        if (!object.keySet().equals(expectedFields)) {
            throw new IllegalArgumentException(owner + " fields differ; expected="
                    + expectedFields + ", actual=" + object.keySet());
        }
        return object;
    }

    private static JsonArray requireArray(JsonObject object, String field, int maxSize) {
        JsonElement value = object.get(field);
        if (value == null || !value.isJsonArray() || value.getAsJsonArray().size() > maxSize) {
            throw new IllegalArgumentException("Native asset index field " + field
                    + " is not a bounded array");
        }
        return value.getAsJsonArray();
    }

    private static int requireInt(JsonObject object, String field) {
        JsonElement value = object.get(field);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("Native asset index field " + field + " is not an integer");
        }
        try {
            int result = value.getAsInt();
            if (!Integer.toString(result).equals(value.getAsJsonPrimitive().getAsString())) {
                throw new IllegalArgumentException(
                        "Native asset index field " + field + " is not a canonical integer");
            }
            return result;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                    "Native asset index field " + field + " is not an integer", e);
        }
    }

    private static String requireString(JsonObject object, String field) {
        return requirePrimitiveString(object.get(field), "native asset index field " + field);
    }

    private static void requireString(JsonObject object, String field, String expected) {
        if (!expected.equals(requireString(object, field))) {
            throw new IllegalArgumentException(
                    "Native asset index field " + field + " must be exactly " + expected);
        }
    }

    private static String requirePrimitiveString(JsonElement value, String label) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException(label + " is not a string");
        }
        String result = value.getAsString();
        if (result.isBlank() || !result.equals(result.strip())) {
            throw new IllegalArgumentException(label + " is not canonical text");
        }
        return result;
    }

    private static String requireDtcIdentifier(String value, String label) {
        String checked = requireIdentifier(value, label);
        if (!checked.startsWith("b7_cities:")) {
            throw new IllegalArgumentException(label + " is outside b7_cities: " + checked);
        }
        return checked;
    }

    private static String requireIdentifier(String value, String label) {
        ResourceLocation id;
        try {
            id = ResourceLocation.parse(value);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(label + " is not an identifier: " + value, e);
        }
        if (!id.toString().equals(value)) {
            throw new IllegalArgumentException(label + " is not canonical: " + value);
        }
        return value;
    }

    private static String requireSha256(String value, String label) {
        Objects.requireNonNull(value, label);
        if (!SHA256.matcher(value).matches()) {
            throw new IllegalArgumentException(label + " is not a lowercase SHA-256 digest");
        }
        return value;
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", e);
        }
    }

    private static void updateCanonical(MessageDigest digest, String value) {
        digest.update(value.getBytes(StandardCharsets.UTF_8));
        digest.update((byte) 0);
    }

    private static void updatePair(MessageDigest digest, String name, String value) {
        updateCanonical(digest, name);
        updateCanonical(digest, value);
    }

    public record Entry(String buildingId, String multibuildingId,
                        int dimX, int dimZ, List<List<String>> tileBuildings) {
        public Entry(String buildingId, String multibuildingId, int dimX, int dimZ,
                     List<List<String>> tileBuildings) {
            buildingId = Objects.requireNonNull(buildingId, "building ID");
            multibuildingId = Objects.requireNonNull(multibuildingId, "multibuilding ID");
            if (dimX < 1 || dimZ < 1 || dimX > MAX_FOOTPRINT_AXIS || dimZ > MAX_FOOTPRINT_AXIS) {
                throw new IllegalArgumentException("Native building dimensions are outside bounds");
            }
            List<List<String>> checked = tileBuildings.stream().map(List::copyOf).toList();
            if (checked.size() != dimX
                    || checked.stream().anyMatch(column -> column.size() != dimZ)) {
                throw new IllegalArgumentException("Native building dimensions/grid differ");
            }
            this.buildingId = buildingId;
            this.multibuildingId = multibuildingId;
            this.dimX = dimX;
            this.dimZ = dimZ;
            this.tileBuildings = checked;
        }

        public String tileBuilding(int x, int z) {
            if (x < 0 || z < 0 || x >= dimX || z >= dimZ) {
                throw new IllegalArgumentException(
                        "Native multibuilding tile is outside its footprint: " + x + "," + z);
            }
            return tileBuildings.get(x).get(z);
        }
    }

    public record ResourceReceipt(ResourceLocation resourceId, String registryType, String sha256) {
        public ResourceReceipt(ResourceLocation resourceId, String registryType, String sha256) {
            Objects.requireNonNull(resourceId, "native resource receipt identifier");
            if (!"b7_cities".equals(resourceId.getNamespace())
                    || !resourceId.getPath().startsWith("lostcities/")
                    || !resourceId.getPath().endsWith(".json")) {
                throw new IllegalArgumentException(
                        "Native resource receipt has a non-canonical DTC Lost Cities identifier: "
                                + resourceId);
            }
            registryType = Objects.requireNonNull(registryType, "native resource receipt registry type");
            if (!REGISTRY_TYPES.contains(registryType)
                    || !registryType.equals(typeFor(resourceId))) {
                throw new IllegalArgumentException(
                        "Native resource receipt registry type/path mismatch: "
                                + resourceId + " -> " + registryType);
            }
            sha256 = requireSha256(sha256, "native resource receipt payload");
            this.resourceId = resourceId;
            this.registryType = registryType;
            this.sha256 = sha256;
        }
    }

    private record ResourceBinding(String registryType, String sha256) {}

    private record Variant(
            String nativeVariantSha256, Entry entry, String rightsAuthorizationId,
            Set<String> requiredRuntimeModIds, String resourcePathSegment,
            String resourceClosureRootSha256, Set<ResourceLocation> resources) {
        private Variant {
            requiredRuntimeModIds = Set.copyOf(requiredRuntimeModIds);
            resources = Set.copyOf(resources);
        }
    }

    private record Generation(
            String catalogRootSha256, String nativeAssetRootSha256,
            Set<String> requiredRuntimeModIds, Map<String, String> variantByBuildingId) {
        private Generation {
            requiredRuntimeModIds = Set.copyOf(requiredRuntimeModIds);
            variantByBuildingId = Map.copyOf(variantByBuildingId);
        }
    }

    /** Opaque canonical transport for one native variant and its exact resource closure. */
    public static final class BoundVariantReceipt {
        private final String catalogRootSha256;
        private final String nativeAssetRootSha256;
        private final String nativeVariantSha256;
        private final String resourceClosureRootSha256;
        private final String resourceListRootSha256;
        private final String rightsAuthorizationId;
        private final Set<String> requiredRuntimeModIds;
        private final Entry entry;
        private final List<ResourceReceipt> resources;

        private BoundVariantReceipt(
                String catalogRootSha256, String nativeAssetRootSha256,
                String nativeVariantSha256, String resourceClosureRootSha256,
                String rightsAuthorizationId, Set<String> requiredRuntimeModIds, Entry entry,
                List<ResourceReceipt> resources) {
            this.catalogRootSha256 = requireSha256(catalogRootSha256, "bound catalog root");
            this.nativeAssetRootSha256 = requireSha256(
                    nativeAssetRootSha256, "bound native asset root");
            this.nativeVariantSha256 = requireSha256(nativeVariantSha256, "bound native variant");
            this.resourceClosureRootSha256 = requireSha256(
                    resourceClosureRootSha256, "bound native resource closure");
            this.rightsAuthorizationId = requireIdentifier(
                    rightsAuthorizationId, "bound native rights authorization ID");
            this.requiredRuntimeModIds = Set.copyOf(Objects.requireNonNull(
                    requiredRuntimeModIds, "bound native runtime mods"));
            this.entry = Objects.requireNonNull(entry, "bound native entry");
            this.resources = List.copyOf(Objects.requireNonNull(resources,
                    "bound native resource receipts"));
            if (this.resources.isEmpty()) {
                throw new IllegalArgumentException(
                        "Bound native resource receipt is empty");
            }
            String previous = null;
            for (ResourceReceipt resource : this.resources) {
                ResourceReceipt checked = Objects.requireNonNull(resource,
                        "bound native resource receipt member");
                String current = checked.resourceId().toString();
                if (previous != null && previous.compareTo(current) >= 0) {
                    throw new IllegalArgumentException(
                            "Bound native resource receipts are not strictly identifier-sorted");
                }
                previous = current;
            }
            String declaredClosureRoot = legacyResourceClosureRoot(this.resources);
            if (!this.resourceClosureRootSha256.equals(declaredClosureRoot)) {
                throw new IllegalStateException(
                        "Bound native resource receipts differ from the indexed closure root");
            }
            this.resourceListRootSha256 = resourceListReceiptRoot(this.resources);
        }

        public String catalogRootSha256() {
            return catalogRootSha256;
        }

        public String nativeAssetRootSha256() {
            return nativeAssetRootSha256;
        }

        public String nativeVariantSha256() {
            return nativeVariantSha256;
        }

        public String resourceClosureRootSha256() {
            return resourceClosureRootSha256;
        }

        public String resourceListRootSha256() {
            return resourceListRootSha256;
        }

        public String rightsAuthorizationId() {
            return rightsAuthorizationId;
        }

        public Set<String> requiredRuntimeModIds() {
            return requiredRuntimeModIds;
        }

        public Entry entry() {
            return entry;
        }

        public List<ResourceReceipt> resources() {
            return resources;
        }
    }
}
