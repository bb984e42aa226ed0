/*
 * Builds a CatalogGenerationSet from a generations registry JSON and the per-generation files it
 * points to. load parses and checks the registry's descriptors as one contiguous revision chain.
 * It then loads every generation in parallel through loadGeneration, which checks metadata, index
 * and snapshot against the descriptor's digests. Registry, metadata, index and payload bytes are
 * all charged to one DistributionBudget created per load call. Any check that fails throws
 * CatalogLoadException, so a partially valid set is never returned.
 */
package com.ixnovik.cities.catalog;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.mojang.logging.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * Loads the complete catalog generation set from one physical snapshot.
 *
 * <p>Every listed generation is loaded, not merely the current one. Each
 * generation's metadata, index and payload are verified against their digests,
 * the revision chain is checked, and all bytes read count against one shared
 * distribution budget.</p>
 */
public final class CatalogGenerationRepository {
  /**
   * Fixed location of the registry document; load always reads it first and fails if it is absent.
   */
  public static final ResourceLocation REGISTRY_ID = ResourceLocation.parse("b7_cities:catalog/generations.json");
  public static final String SCHEMA = "dtc-cities-catalog-generations-v1";

  /**
   * Cap on registry bytes (1024 * 1024) enforced by read while streaming, before any JSON parsing
   * happens.
   */
  static final int REGISTRY_LIMIT_BYTES = 1024 * 1024;
  static final int METADATA_LIMIT_BYTES = 64 * 1024;
  static final int DISTRIBUTION_LIMITS_VERSION = 1;
  /**
   * Upper bound on listed generations; load also rejects an empty generations array, so valid
   * counts run from 1 to 4096 inclusive.
   */
  static final int DISTRIBUTION_GENERATION_LIMIT = 4_096;
  /**
   * Default total for the shared budget; the package constructors can pass a different
   * non-negative total.
   */
  static final long DISTRIBUTION_COMPRESSED_TOTAL_LIMIT_BYTES = 512L * 1024L * 1024L;

  /**
   * Exactly 64 lowercase hex characters, so uppercase or shorter digests fail every SHA-256 check
   * and blobId.
   */
  private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

  // A generation chain starts either at revision 1 without a parent, or at the
  // retained first revision whose parent is this fixed root.
  static final int RETAINED_FIRST_REVISION = 30;
  /**
   * parseDescriptor rejects any revision other than 1 that has no parent, so a chain starting at
   * the retained revision must name exactly this parent root.
   */
  static final String RETAINED_FIRST_PARENT_ROOT_SHA256 =
      "f4d75781b7119a96c8e0dcb31b8d748a01a40e62553986ebc03d236c7e0a0897";
  /**
   * Content-addressed blob directory in the b7_cities namespace, used by blobId as prefix plus
   * digest plus extension.
   */
  static final String BLOB_PREFIX = "catalog/blobs/";
  /**
   * These sets are compared with requireFields by exact key-set equality, so a missing or extra
   * JSON field fails just as a wrong value does.
   */
  private static final Set<String> REGISTRY_FIELDS = Set.of("schema", "current", "generations");
  private static final Set<String> DESCRIPTOR_FIELDS = Set.of(
      "catalog_id", "revision", "root_sha256", "parent_root_sha256", "generation_metadata_sha256");
  private static final Set<String> METADATA_FIELDS = Set.of(
      "schema", "catalog_id", "revision", "root_sha256", "parent_root_sha256", "index_sha256", "manifest");
  private static final Set<String> MANIFEST_FIELDS = Set.of(
      "schema", "resource_count", "building_definitions", "building_templates", "road_scenes", "road_templates");
  private static final Logger LOGGER = LogUtils.getLogger();

  /**
   * Builds each generation's CatalogSnapshot from the per-generation resource view built in
   * loadGeneration.
   */
  private final CatalogLoader loader;
  /**
   * Per-instance budget total; every load call starts a fresh DistributionBudget with it, so
   * budgets never carry over between loads.
   */
  private final long distributionCompressedTotalLimitBytes;

  public CatalogGenerationRepository() {
    this(new CatalogLoader(), DISTRIBUTION_COMPRESSED_TOTAL_LIMIT_BYTES);
  }

  CatalogGenerationRepository(CatalogLoader loader) {
    this(loader, DISTRIBUTION_COMPRESSED_TOTAL_LIMIT_BYTES);
  }

  /**
   * A zero limit is accepted, but then any registry longer than zero bytes fails the first budget
   * addition.
   */
  CatalogGenerationRepository(CatalogLoader loader, long distributionCompressedTotalLimitBytes) {
    this.loader = Objects.requireNonNull(loader, "loader");
    if (distributionCompressedTotalLimitBytes < 0L) {
      throw new IllegalArgumentException("Catalog distribution byte limit must be non-negative");
    }
    this.distributionCompressedTotalLimitBytes = distributionCompressedTotalLimitBytes;
  }

  public CatalogGenerationSet load(CatalogResourceAccess physical, CatalogRegistryLookup registries) {
    Objects.requireNonNull(physical, "physical");
    Objects.requireNonNull(registries, "registries");
    // One budget is shared by the registry read and every generation loaded in parallel below, so
    // the limit applies to the whole distribution and not to each generation.
    DistributionBudget budget = new DistributionBudget(distributionCompressedTotalLimitBytes);
    // The registry is charged after it is fully read; read has already rejected anything over
    // REGISTRY_LIMIT_BYTES.
    byte[] registryBytes = read(physical, REGISTRY_ID, REGISTRY_LIMIT_BYTES);
    budget.add(registryBytes.length, "registry");
    JsonObject registry = parseObject(registryBytes, "catalog generation registry");
    requireFields(registry, REGISTRY_FIELDS, "catalog generation registry");
    requireString(registry, "schema", "catalog generation registry", SCHEMA);

    JsonElement currentElement = registry.get("current");
    if (currentElement == null || !currentElement.isJsonObject()) {
      throw new CatalogLoadException("Catalog generation registry current must be an object");
    }
    CatalogGenerationDescriptor current =
        parseDescriptor(currentElement.getAsJsonObject(), "current catalog generation");
    JsonElement generationsElement = registry.get("generations");
    if (generationsElement == null || !generationsElement.isJsonArray()) {
      throw new CatalogLoadException("Catalog generation registry generations must be an array");
    }
    JsonArray generations = generationsElement.getAsJsonArray();
    // Checked before descriptors are parsed, so an oversized array is rejected without examining
    // its entries.
    if (generations.isEmpty() || generations.size() > DISTRIBUTION_GENERATION_LIMIT) {
      throw new CatalogLoadException("Catalog generation count is outside the version-1 limit: "
          + generations.size());
    }
    List<CatalogGenerationDescriptor> descriptors = new ArrayList<>(generations.size());
    Set<String> roots = new HashSet<>();
    CatalogGenerationDescriptor previous = null;
    // Only 1 or RETAINED_FIRST_REVISION are accepted; the value is replaced when index 0 is seen.
    int chainStart = 1;
    for (int index = 0; index < generations.size(); index++) {
      JsonElement element = generations.get(index);
      if (!element.isJsonObject()) {
        throw new CatalogLoadException("Catalog generation descriptor must be an object at index " + index);
      }
      CatalogGenerationDescriptor descriptor =
          parseDescriptor(element.getAsJsonObject(), "catalog generation descriptor " + index);
      if (index == 0) { // The first listed entry fixes where the chain starts.
        chainStart = retainedChainStart(descriptor.revision());
      }
      // Revisions must be consecutive from chainStart in list order; for a chain starting at 30,
      // entries 0, 1, 2 must hold revisions 30, 31, 32, and a gap or a swap fails here.
      int expectedRevision = chainStart + index;
      if (descriptor.revision() != expectedRevision) {
        throw new CatalogLoadException("Catalog generations are not sorted and contiguous; expected revision="
            + expectedRevision + ", actual=" + descriptor.revision());
      }
      // The first entry's parent comes from retainedChainParent (null for revision 1, the fixed
      // root for 30); every later entry must name the previous entry's root as parent.
      String expectedParent = previous == null ? retainedChainParent(chainStart) : previous.rootSha256();
      if (!Objects.equals(expectedParent, descriptor.parentRootSha256())) {
        throw new CatalogLoadException("Catalog generation parent chain differs at revision "
            + descriptor.revision());
      }
      // Root digests key the maps built below, so a repeated root would overwrite an earlier
      // generation; it is rejected instead.
      if (!roots.add(descriptor.rootSha256())) {
        throw new CatalogLoadException("Duplicate catalog generation root: " + descriptor.rootSha256());
      }
      descriptors.add(descriptor);
      previous = descriptor;
    }
    // The current descriptor is matched by equals against the listed ones, so every field must
    // agree, not just the root.
    if (!descriptors.contains(current)) {
      throw new CatalogLoadException("Current catalog generation is not listed exactly");
    }
    // Since revisions strictly increase, the last listed descriptor is the highest revision, and
    // current must be that one.
    if (!descriptors.getLast().equals(current)) {
      throw new CatalogLoadException("Current catalog generation is not the highest listed revision");
    }

    // Insertion-ordered maps keyed by root keep the same revision order as descriptors.
    LinkedHashMap<String, CatalogSnapshot> loadedSnapshots = new LinkedHashMap<>();
    LinkedHashMap<String, String> loadedIndexDigests =new LinkedHashMap<>();
    LinkedHashMap<String, Map<ResourceLocation, String>> loadedBuildingDefinitionDigests =new LinkedHashMap<>();
    long startedAtNanos = System.nanoTime();
    CatalogLoader.ReloadMemo reloadMemo = new CatalogLoader.ReloadMemo();
    // Generations load concurrently and share budget and reloadMemo; toList keeps encounter order,
    // so loaded.get(i) matches descriptors.get(i).
    List<LoadedGeneration> loaded = descriptors.parallelStream()
        .map(descriptor -> loadGeneration(physical, registries, descriptor, budget, reloadMemo))
        .toList();
    // Results are copied into the maps on this thread in list order after every generation has
    // loaded, so the maps are never written concurrently.
    for (int index = 0; index < descriptors.size(); index++) {
      CatalogGenerationDescriptor descriptor = descriptors.get(index);
      LoadedGeneration result = loaded.get(index);
      loadedSnapshots.put(descriptor.rootSha256(), result.snapshot());
      loadedIndexDigests.put(descriptor.rootSha256(), result.indexSha256());
      loadedBuildingDefinitionDigests.put(
          descriptor.rootSha256(), result.buildingDefinitionSha256());
    }
    LOGGER.info("DTC_CATALOG_GENERATIONS_LOADED generations={} current_revision={} ms={}",
        descriptors.size(), current.revision(), (System.nanoTime() - startedAtNanos) / 1_000_000L);
    // The set records the SHA-256 of the exact registry bytes alongside the loaded generations.
    return new CatalogGenerationSet(
        CatalogSignatures.sha256(registryBytes), current, descriptors, loadedSnapshots,
        loadedIndexDigests, loadedBuildingDefinitionDigests);
  }

  /**
   * Returns the first revision unchanged when it is 1 or RETAINED_FIRST_REVISION; any other first
   * revision, such as 2 or 29, throws.
   */
  static int retainedChainStart(int firstRevision) {
    if (firstRevision != 1 && firstRevision != RETAINED_FIRST_REVISION) {
      throw new CatalogLoadException(
          "Catalog generations are not sorted and contiguous from revision 1 or "
              + RETAINED_FIRST_REVISION + "; actual first revision=" + firstRevision);
    }
    return firstRevision;
  }

  /**
   * Revision 1 starts without a parent; any other accepted start returns the fixed root parent.
   */
  static String retainedChainParent(int firstRevision) {
    return firstRevision == 1 ? null : RETAINED_FIRST_PARENT_ROOT_SHA256;
  }

  /**
   * Checks that metadata, index and loaded snapshot all agree with one descriptor, and charges
   * each read to the shared budget; the steps run in order because each check relies on bytes
   * already verified.
   */
  private LoadedGeneration loadGeneration(
      CatalogResourceAccess registryPhysical, CatalogRegistryLookup registries,
      CatalogGenerationDescriptor descriptor, DistributionBudget budget,
      CatalogLoader.ReloadMemo reloadMemo) {
    // Each generation's files live under a directory named by its root digest.
    String root = "catalog/generations/" + descriptor.rootSha256() + "/";
    byte[] metadataBytes = read(
        registryPhysical, ResourceLocation.fromNamespaceAndPath("b7_cities", root + "generation.json"),
        METADATA_LIMIT_BYTES);
    // Metadata bytes are charged and hashed before parsing, so content that does not match the
    // descriptor's digest is never parsed.
    budget.add(metadataBytes.length, "generation metadata");
    String actualMetadataSha256 = CatalogSignatures.sha256(metadataBytes);
    if (!descriptor.generationMetadataSha256().equals(actualMetadataSha256)) {
      throw new CatalogLoadException("Catalog generation metadata SHA-256 mismatch for root "
          + descriptor.rootSha256());
    }
    CatalogGenerationMetadata metadata = parseMetadata(metadataBytes, descriptor.rootSha256());
    // Descriptor and metadata must agree on id, revision, root and parent; the parent comparison
    // uses Objects.equals because revision 1 has a null parent.
    if (!descriptor.catalogId().equals(metadata.catalogId())
        || descriptor.revision() != metadata.revision()
        || !descriptor.rootSha256().equals(metadata.rootSha256())
        || !Objects.equals(descriptor.parentRootSha256(), metadata.parentRootSha256())) {
      throw new CatalogLoadException("Catalog generation descriptor and metadata differ for root "
          + descriptor.rootSha256());
    }

    // The index read is capped at 4194304 bytes, charged in full, then checked against the digest
    // named in the verified metadata.
    byte[] indexBytes = read(
        registryPhysical, ResourceLocation.fromNamespaceAndPath("b7_cities", root + "index.json"),
        4194304);
    budget.add(indexBytes.length, "generation index");
    if (!metadata.indexSha256().equals(CatalogSignatures.sha256(indexBytes))) {
      throw new CatalogLoadException("Catalog generation index SHA-256 mismatch for root "
          + descriptor.rootSha256());
    }
    // Maps each indexed resource to its digest so the resource view below can find a blob; a
    // repeated resource keeps its last digest.
    Map<ResourceLocation, String> indexedShaByResource = new HashMap<>();
    for (CatalogIndexEntry entry : CatalogIndex.parse(indexBytes).entries()) {
      indexedShaByResource.put(entry.resource(), entry.sha256());
    }
    // Serves the index from memory, then content-addressed blobs, then the generation's payload directory.
    CatalogResourceAccess physical = resource -> {
      // The already verified index is served from memory; a fresh clone is given to each caller,
      // and these bytes are not charged again.
      if (CatalogLoader.INDEX_ID.equals(resource)) return Optional.of(new ByteArrayInputStream(indexBytes.clone()));
      // Only the b7_cities namespace is served; any other resource reports absent.
      if (!"b7_cities".equals(resource.getNamespace())) return Optional.empty();
      // A blob is tried first when the resource has a well-formed indexed digest and a .nbt or
      // .json path.
      Optional<ResourceLocation> blob = blobId(indexedShaByResource.get(resource), resource.getPath());
      if (blob.isPresent()) {
        ResourceLocation blobResource = blob.orElseThrow();
        Optional<InputStream> compressed = registryPhysical.open(blobResource);
        if (compressed.isPresent()) {
          return compressed.map(stream ->
              new BudgetedInputStream(stream, budget, blobResource));
        }
      }
      // When there is no blob id or the blob is absent, the resource is read from the generation's
      // payload directory; both routes count bytes as they are read.
      ResourceLocation fallback = ResourceLocation.fromNamespaceAndPath(
          "b7_cities", root + "payload/" + resource.getPath());
      return registryPhysical.open(fallback).map(stream ->
          new BudgetedInputStream(stream, budget, fallback));
    };
    CatalogSnapshot snapshot = loader.load(physical, registries, reloadMemo);
    // The loaded snapshot's signature must equal the descriptor root, tying the payload actually
    // served to the registry entry.
    if (!descriptor.rootSha256().equals(snapshot.signature())) {
      throw new CatalogLoadException("Catalog generation root differs from loaded snapshot: "
          + descriptor.rootSha256());
    }
    // The manifest in metadata must match the one the loader derived from the index.
    if (!metadata.manifest().equals(snapshot.manifest())) {
      throw new CatalogLoadException("Catalog generation metadata manifest differs from loaded index: "
          + descriptor.rootSha256());
    }
    // Collect the indexed building definition digests by id.
    CatalogIndex index = CatalogIndex.parse(indexBytes);
    // A TreeMap keeps building ids sorted; putIfAbsent detects a second BUILDING entry for the
    // same id and throws.
    TreeMap<ResourceLocation, String> buildingDefinitions = new TreeMap<>();
    for (CatalogIndexEntry entry : index.entries()) {
      if (entry.type() == CatalogAssetType.BUILDING
          && buildingDefinitions.putIfAbsent(entry.id(), entry.sha256()) != null) {
        throw new CatalogLoadException("Duplicate indexed building receipt for " + entry.id());
      }
    }
    // Returns the digest from the metadata, which the index bytes were already checked against.
    return new LoadedGeneration(snapshot, metadata.indexSha256(), Map.copyOf(buildingDefinitions));
  }

  /**
   * Builds b7_cities:catalog/blobs/<digest> plus the path's extension; for a valid digest and path
   * "a/b.nbt" the blob id ends in ".nbt", while a null digest, malformed digest or other extension
   * gives empty.
   */
  static Optional<ResourceLocation> blobId(String sha256, String path) {
    if (sha256 == null || path == null || !SHA256.matcher(sha256).matches()) return Optional.empty();
    String suffix = path.endsWith(".nbt") ? ".nbt" : path.endsWith(".json") ? ".json" : null;
    return suffix == null
        ? Optional.empty()
        : Optional.of(ResourceLocation.fromNamespaceAndPath(
            "b7_cities", BLOB_PREFIX + sha256 + suffix));
  }

  /**
   * Validates one registry descriptor: exact fields, fixed catalog id, positive revision and
   * lowercase digests.
   */
  private static CatalogGenerationDescriptor parseDescriptor(JsonObject object, String context) {
    requireFields(object, DESCRIPTOR_FIELDS, context);
    String catalogId = requireString(object, "catalog_id", context, null);
    if (!"b7_cities:catalog".equals(catalogId)) {
      throw new CatalogLoadException(context + " catalog_id must be b7_cities:catalog");
    }
    int revision = requirePositiveInt(object, "revision", context);
    String root = requireSha256(object, "root_sha256", context);
    String parent = requireNullableSha256(object, "parent_root_sha256", context);
    String metadataSha256 = requireSha256(object, "generation_metadata_sha256", context);
    // A parent is required exactly when revision is not 1; revision 1 with a parent, or revision 5
    // with a null parent, is rejected.
    if ((revision == 1) != (parent == null)) {
      throw new CatalogLoadException(context + " parent root does not match its revision");
    }
    return new CatalogGenerationDescriptor(
        catalogId, revision, root, parent, metadataSha256);
  }

  /**
   * Parses metadata that load has already matched against its digest; the caller then compares
   * these fields with the descriptor.
   */
  private static CatalogGenerationMetadata parseMetadata(byte[] bytes, String expectedRoot) {
    String context = "catalog generation metadata " + expectedRoot;
    JsonObject object = parseObject(bytes, context);
    // The schema is fixed, and the same string is written back into the record rather than taken
    // from the input.
    requireFields(object, METADATA_FIELDS, "catalog generation metadata");
    requireString(object, "schema", "catalog generation metadata", "dtc-cities-catalog-generation-v1");
    String catalogId = requireString(object, "catalog_id", "catalog generation metadata", null);
    if (!"b7_cities:catalog".equals(catalogId)) {
      throw new CatalogLoadException("Catalog generation metadata catalog_id is invalid");
    }
    int revision = requirePositiveInt(object, "revision", "catalog generation metadata");
    String root = requireSha256(object, "root_sha256", "catalog generation metadata");
    String parent = requireNullableSha256(object, "parent_root_sha256", "catalog generation metadata");
    String indexSha256 = requireSha256(object, "index_sha256", "catalog generation metadata");
    JsonElement manifestElement = object.get("manifest");
    if (manifestElement == null || !manifestElement.isJsonObject()) {
      throw new CatalogLoadException("Catalog generation metadata manifest must be an object");
    }
    CatalogManifest manifest = parseManifest(manifestElement.getAsJsonObject());
    return new CatalogGenerationMetadata("dtc-cities-catalog-generation-v1", catalogId, revision,
        root, parent, indexSha256, manifest);
  }

  /**
   * All five manifest counts must be non-negative ints; zero is allowed, unlike revision.
   */
  private static CatalogManifest parseManifest(JsonObject object) {
    requireFields(object, MANIFEST_FIELDS, "catalog generation manifest");
    String schema = requireString(object, "schema", "catalog generation manifest", "dtc-cities-catalog-manifest-v1");
    return new CatalogManifest(schema,
        requireNonNegativeInt(object, "resource_count", "catalog generation manifest"),
        requireNonNegativeInt(object, "building_definitions", "catalog generation manifest"),
        requireNonNegativeInt(object, "building_templates", "catalog generation manifest"),
        requireNonNegativeInt(object, "road_scenes", "catalog generation manifest"),
        requireNonNegativeInt(object, "road_templates", "catalog generation manifest"));
  }

  /**
   * Decodes the bytes as UTF-8, reporting malformed or unmappable input instead of substituting
   * characters, then parses exactly one JSON value.
   */
  private static JsonObject parseObject(byte[] bytes, String context) {
    try {
      String text = StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(bytes)).toString();
      JsonReader reader = new JsonReader(new StringReader(text));
      reader.setLenient(false);
      JsonElement element = new Gson().getAdapter(JsonElement.class).read(reader);
      // peek after parsing rejects trailing content such as a second object, and non-object
      // top-level values are rejected too.
      if (reader.peek() != JsonToken.END_DOCUMENT || !element.isJsonObject()) {
        throw new CatalogLoadException(context + " must be one JSON object");
      }
      return element.getAsJsonObject();
    } catch (CharacterCodingException exception) {
      throw new CatalogLoadException(context + " is not valid UTF-8", exception);
    } catch (RuntimeException | IOException exception) {
      // A CatalogLoadException raised inside the try is rethrown as is, so its specific message is
      // not replaced by the generic one.
      if (exception instanceof CatalogLoadException loadException) throw loadException;
      throw new CatalogLoadException(context + " is not valid strict JSON", exception);
    }
  }

  /**
   * Reads the whole resource into memory and throws if it is absent or longer than limit; an empty
   * resource yields an empty array.
   */
  private static byte[] read(CatalogResourceAccess physical, ResourceLocation id, int limit) {
    try {
      Optional<InputStream> streamOptional = physical.open(id);
      if (streamOptional.isEmpty()) {
        throw new CatalogLoadException("Missing catalog generation resource: " + id);
      }
      try (InputStream stream = streamOptional.orElseThrow()) {
        // The initial capacity is capped at 8192 so a large limit does not allocate its full size
        // up front.
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(limit, 8192));
        byte[] buffer = new byte[8192];
        int total = 0;
        int length;
        while ((length = stream.read(buffer)) != -1) {
          total += length;
          // The limit is checked before the chunk is written, so at most limit bytes are ever
          // kept; exactly limit bytes is accepted.
          if (total > limit) {
            throw new CatalogLoadException("Catalog generation resource exceeds " + limit + " bytes: " + id);
          }
          output.write(buffer, 0, length);
        }
        return output.toByteArray();
      }
    } catch (CatalogLoadException exception) {
      throw exception;
    } catch (IOException exception) {
      throw new CatalogLoadException("Could not read catalog generation resource " + id, exception);
    }
  }

  /** Overflow- and limit-safe version-1 distribution budget addition. */
  static long addDistributionBytes(
      long currentBytes, long additionalBytes, long limitBytes, String measurement) {
    // Comparing additional against limit - current avoids computing a sum that could overflow;
    // with limit 100, current 90 and additional 20, 20 > 10 throws, while additional 10 returns
    // 100.
    if (currentBytes < 0L || additionalBytes < 0L
        || currentBytes > limitBytes || additionalBytes > limitBytes - currentBytes) {
      throw new CatalogLoadException("Catalog generation distribution " + measurement
          + " total exceeds version-1 limit " + limitBytes + " bytes");
    }
    return currentBytes + additionalBytes;
  }

  /** Shared budget accounting for registry, metadata, index, and payload bytes. */
  private static final class DistributionBudget {
    private final long limitBytes;
    /**
     * Running total across all threads using this budget; it changes only inside the synchronized
     * add.
     */
    private long compressedBytes;

    private DistributionBudget(long limitBytes) {
      this.limitBytes = limitBytes;
    }

    /**
     * Synchronized because parallel generation loads add to the same budget; on failure the total
     * stays unchanged and the exception goes to the reader.
     */
    private synchronized void add(long byteCount, String measurement) {
      compressedBytes = addDistributionBytes(
          compressedBytes, byteCount, limitBytes, measurement);
    }
  }

  /** Counts the bytes read from the wrapped stream against the shared budget. */
  private static final class BudgetedInputStream extends FilterInputStream {
    private final DistributionBudget budget;
    private final ResourceLocation resource;

    private BudgetedInputStream(
        InputStream input, DistributionBudget budget, ResourceLocation resource) {
      super(input);
      this.budget = budget;
      this.resource = resource;
    }

    @Override
    public int read() throws IOException {
      // A single-byte read is charged one byte only when it returns data, not at end of stream.
      int value = in.read();
      if (value != -1) {
        budget.add(1L, "compressed bytes at " + resource);
      }
      return value;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
      // Bulk reads charge the count actually returned; zero or -1 charges nothing.
      int read = in.read(buffer, offset, length);
      if (read > 0) {
        budget.add(read, "compressed bytes at " + resource);
      }
      return read;
    }
  }

  /**
   * Key-set equality means field order does not matter, but missing and extra fields both fail.
   */
  private static void requireFields(JsonObject object, Set<String> expected, String context) {
    if (!object.keySet().equals(expected)) {
      throw new CatalogLoadException(context + " fields mismatch; expected=" + expected
          + ", actual=" + object.keySet());
    }
  }

  /**
   * A JSON number or null is rejected even when its text would match; a non-null expected value
   * also requires an exact match.
   */
  private static String requireString(JsonObject object, String field, String context, String expected) {
    JsonElement element = object.get(field);
    if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
      throw new CatalogLoadException(context + " field " + field + " must be a string");
    }
    String value = element.getAsString();
    if (expected != null && !expected.equals(value)) {
      throw new CatalogLoadException(context + " field " + field + " must be " + expected);
    }
    return value;
  }

  private static String requireSha256(JsonObject object, String field, String context) {
    String value = requireString(object, field, context, null);
    if (!SHA256.matcher(value).matches()) {
      throw new CatalogLoadException(context + " field " + field + " is not lowercase SHA-256");
    }
    return value;
  }

  /**
   * An absent field or JSON null both yield null; any other value must be a lowercase SHA-256
   * string.
   */
  private static String requireNullableSha256(JsonObject object, String field, String context) {
    JsonElement element = object.get(field);
    if (element == null || element.isJsonNull()) return null;
    return requireSha256(object, field, context);
  }

  /**
   * Same parsing as requireNonNegativeInt, with zero also rejected.
   */
  private static int requirePositiveInt(JsonObject object, String field, String context) {
    int value = requireNonNegativeInt(object, field, context);
    if (value == 0) throw new CatalogLoadException(context + " field " + field + " must be positive");
    return value;
  }

  private static int requireNonNegativeInt(JsonObject object, String field, String context) {
    JsonElement element = object.get(field);
    try {
      if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
        throw new ArithmeticException();
      }
      // BigDecimal accepts any JSON number form, and intValueExact rejects fractions and values
      // outside int range: "1e2" gives 100, "3.0" gives 3, while "2.5" and "3000000000" throw.
      int value = new BigDecimal(element.getAsString()).intValueExact();
      if (value < 0) throw new ArithmeticException();
      return value;
    } catch (ArithmeticException exception) {
      throw new CatalogLoadException(context + " field " + field + " must be a non-negative integer",
          exception);
    }
  }

  /** One loaded generation: its snapshot, index digest and indexed building definition digests. */
  private record LoadedGeneration(
      CatalogSnapshot snapshot, String indexSha256,
      Map<ResourceLocation, String> buildingDefinitionSha256) {
    /**
     * Snapshot and index digest must be non-null, and the building map is stored as an
     * unmodifiable copy.
     */
    private LoadedGeneration(
        CatalogSnapshot snapshot, String indexSha256,
        Map<ResourceLocation, String> buildingDefinitionSha256) {
      this.snapshot = Objects.requireNonNull(snapshot, "loaded generation snapshot");
      this.indexSha256 = Objects.requireNonNull(indexSha256, "loaded generation index digest");
      this.buildingDefinitionSha256 = Map.copyOf(buildingDefinitionSha256);
    }
  }

}
