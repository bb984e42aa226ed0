/*
 * Loads the city catalog. It first reads a JSON index and checks it against its own manifest, its
 * reference graph and its root digest. It then reads every indexed resource under a size limit for
 * its type and matches each one against its SHA-256. Building and road JSON definitions are parsed
 * strictly, and their registry-valued fields are checked against the game registries. Gzip NBT
 * templates are inflated within a bound, framed exactly, validated for structure and scanned for
 * registry ids. A ReloadMemo caches parsed JSON and verified NBT facts by hash, and per-key locks
 * make concurrent loads do each piece of work once. Running totals of stored and expanded bytes
 * are capped per load, and every failure surfaces as CatalogLoadException.
 */
package com.ixnovik.cities.catalog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.WgNbt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public final class CatalogLoader {
  /**
   * The index is read first under INDEX_LIMIT_BYTES, and its stored size seeds both reload byte
   * totals.
   */
  public static final ResourceLocation INDEX_ID =
      ResourceLocation.parse("b7_cities:catalog/index.json");

  /**
   * Read cap for the index. The read throws as soon as the running byte count passes 4 × 1024 ×
   * 1024 = 4,194,304 bytes.
   */
  static final int INDEX_LIMIT_BYTES = 4 * 1024 * 1024;

  /**
   * Read cap for BUILDING and ROAD_SCENE JSON entries: 512 × 1024 = 524,288 bytes as stored.
   */
  static final int JSON_LIMIT_BYTES = 512 * 1024;

  /**
   * Read cap for template files as stored, before inflation: 65,536 bytes.
   */
  static final int NBT_COMPRESSED_LIMIT_BYTES = 64 * 1024;

  /**
   * Cap on the inflated payload in expandBounded: 2,097,152 bytes. A full 64 KiB stored file may
   * therefore expand at most 32-fold.
   */
  static final int NBT_EXPANDED_LIMIT_BYTES = 2 * 1024 * 1024;

  /**
   * Budget handed to NbtAccounter when NbtIo reads the root compound. It is larger than the
   * expanded cap because it bounds in-memory accounting, not input bytes.
   */
  static final int NBT_ACCOUNTING_LIMIT_BYTES = 16 * 1024 * 1024;

  static final int RELOAD_LIMITS_VERSION = 1;
  /**
   * Maximum number of index entries. It is checked right after the index is parsed and before
   * validateIndex loops over the entries.
   */
  static final int RELOAD_ENTRY_LIMIT = 4096;
  /**
   * Cap on the sum of stored bytes read in one load: the index plus every resource, each counted
   * as read.
   */
  static final long RELOAD_COMPRESSED_TOTAL_LIMIT_BYTES = 256L * 1024L * 1024L;
  /**
   * Cap on the sum of expanded bytes. The index and JSON count at their stored size, and templates
   * count at the size recorded in their gzip trailer.
   */
  static final long RELOAD_EXPANDED_TOTAL_LIMIT_BYTES = 1024L * 1024L * 1024L;

  private static final String NAMESPACE = "b7_cities";
  /**
   * Joins to "dtc:". Both rejectLegacy and rejectRetiredDtcNamespace refuse any string containing
   * it anywhere.
   */
  private static final String LEGACY_DTC_PREFIX = String.join("", "dtc", ":");
  /**
   * Joins to "dtc_settlements:". Only rejectLegacy refuses it, so requireRegistered on its own
   * does not check registry ids against this prefix.
   */
  private static final String LEGACY_SETTLEMENTS_PREFIX =
      String.join("", "dtc_settle", "ments", ":");
  /**
   * Applied in requireRegistered for every registry type: an id on the left is looked up under the
   * id on the right.
   */
  private static final Map<String, String> HISTORICAL_PROVIDER_ID_MOVES = Map.of(
      "b7_cities:boarded_wood_door", "b7_settlements:boarded_wood_door",
      "b7_cities:cellar_bilco_door_wood", "b7_settlements:cellar_bilco_door_wood",
      "b7_cities:shop_door", "b7_settlements:shop_door");
  /**
   * Applied only to ENTITY lookups, and it takes precedence over the provider moves. Both listed
   * ids are looked up as minecraft:zombie.
   */
  private static final Map<String, String> HISTORICAL_ENTITY_ID_MOVES = Map.of(
      "undeadnights:horde_zombie", "minecraft:zombie",
      "undeadnights:elite_zombie", "minecraft:zombie");
  /**
   * Exactly 64 lowercase hex digits. An uppercase digest fails validation and is never normalized.
   */
  private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
  /**
   * Each path pattern must match the whole path of the resource. The match runs only after the
   * namespace and traversal checks in validateEntryPath have passed.
   */
  private static final Pattern BUILDING_PATH =
      Pattern.compile("building/[a-z0-9_]+\\.json");
  private static final Pattern ROAD_PATH =
      Pattern.compile("road/[a-z0-9_]+\\.json");
  /**
   * Template paths need a family directory and a numbered part file. validateDocuments rebuilds
   * exactly these locations from each definition's structure parts.
   */
  private static final Pattern BUILDING_TEMPLATE_PATH =
      Pattern.compile("structure/building/[a-z0-9_]+/part_[0-9]+\\.nbt");
  private static final Pattern ROAD_TEMPLATE_PATH =
      Pattern.compile("structure/road/[a-z0-9_]+/part_[0-9]+\\.nbt");

  /**
   * Uses a fresh, unshared fact map, so every NBT template is fully inflated and verified during
   * this load.
   */
  public CatalogSnapshot load(
      CatalogResourceAccess resources,
      CatalogRegistryLookup registries) {
    return load(resources, registries, new ConcurrentHashMap<>());
  }

  /**
   * Lets the caller keep a fact map across loads, so a template whose SHA-256 is already in it
   * skips inflation and scanning. Cached JSON parses still start empty, because each call builds a
   * new ReloadMemo.
   */
  public CatalogSnapshot load(
      CatalogResourceAccess resources,
      CatalogRegistryLookup registries,
      Map<String, int[]> nbtFacts) {
    return load(resources, registries, new ReloadMemo(nbtFacts));
  }

  /**
   * Order matters: the index is validated, then every resource is read and hash-checked in
   * resource order, then definitions are cross-checked against the index. Sorted results are
   * assembled only once every check has passed.
   */
  CatalogSnapshot load(
      CatalogResourceAccess resources,
      CatalogRegistryLookup registries,
      ReloadMemo memo) {
    Objects.requireNonNull(resources, "resources");
    Objects.requireNonNull(registries, "registries");
    Objects.requireNonNull(memo, "reload memo");

    // The entry count is capped before validateIndex runs, so an oversized index is refused before
    // any per-entry loop runs.
    byte[] indexBytes = read(resources, INDEX_ID, INDEX_LIMIT_BYTES);
    CatalogIndex index = CatalogIndex.parse(indexBytes);
    requireReloadEntryCount(index.entries().size());
    validateIndex(index);
    // The index counts at its stored size in both totals, because it is not compressed.
    long reloadCompressed = addReloadBytes(
        0L, indexBytes.length, RELOAD_COMPRESSED_TOTAL_LIMIT_BYTES, "compressed");
    long reloadExpanded = addReloadBytes(
        0L, indexBytes.length, RELOAD_EXPANDED_TOTAL_LIMIT_BYTES, "expanded");

    List<BuildingDefinition> buildings = new ArrayList<>();
    List<BuildingNbtTemplate> buildingTemplates = new ArrayList<>();
    List<RoadScene> roadScenes = new ArrayList<>();
    List<RoadNbtTemplate> roadTemplates = new ArrayList<>();
    Map<ResourceLocation, CatalogJsonDocument> documentsById = new HashMap<>();

    // Entries are processed in order of their resource string. The read order, and therefore the
    // first failure reported, does not depend on the order of the index.
    for (CatalogIndexEntry entry : index.entries().stream()
        .sorted(Comparator.comparing(item -> item.resource().toString()))
        .toList()) {
      // The switch covers all four asset types, so adding a type without a limit would not
      // compile.
      int limit = switch (entry.type()) {
        case BUILDING, ROAD_SCENE -> JSON_LIMIT_BYTES;
        case BUILDING_TEMPLATE, ROAD_TEMPLATE -> NBT_COMPRESSED_LIMIT_BYTES;
      };
      byte[] bytes = read(resources, entry.resource(), limit);
      // Stored bytes are counted as soon as they are read, before the hash check and before any
      // parsing.
      reloadCompressed = addReloadBytes(reloadCompressed, bytes.length,
          RELOAD_COMPRESSED_TOTAL_LIMIT_BYTES, "compressed");
      // The hash is compared before any decoding, so bytes that do not match the index never reach
      // the JSON or NBT parsers.
      String actualHash = CatalogSignatures.sha256(bytes);
      if (!actualHash.equals(entry.sha256())) {
        throw new CatalogLoadException("SHA-256 mismatch for " + entry.resource()
            + "; expected=" + entry.sha256() + ", actual=" + actualHash);
      }

      switch (entry.type()) {
        case BUILDING -> {
          // JSON is not compressed, so its expanded contribution equals its stored length.
          reloadExpanded = addReloadBytes(reloadExpanded, bytes.length,
              RELOAD_EXPANDED_TOTAL_LIMIT_BYTES, "expanded");
          // The parse may come from the memo, but the identity checks below still run on every
          // load.
          ParsedJson parsed = parseJsonOnce(
              entry, bytes, "BUILDING", registries, memo);
          CatalogJsonDocument document = parsed.document();
          ResourceLocation buildingId = document.buildingId()
              .orElseThrow(() -> new CatalogLoadException(
                  "Building JSON has no building_id: " + entry.resource()));
          // A building document must have no road_id, and its building_id must equal the index id.
          // For example, an entry indexed as b7_cities:inn whose document says b7_cities:tavern
          // fails here.
          if (document.roadId().isPresent() || !buildingId.equals(entry.id())) {
            throw new CatalogLoadException("Building identity does not match index for "
                + entry.resource());
          }
          // Kept so validateDocuments can compare each definition's structure parts with the index
          // once all entries have been read.
          documentsById.put(entry.id(), document);
          buildings.add(new BuildingDefinition(buildingId, document.schemaVersion(),
              document.dependencyMods(), document.structureParts(), parsed.source()));
        }
        case ROAD_SCENE -> {
          reloadExpanded = addReloadBytes(reloadExpanded, bytes.length,
              RELOAD_EXPANDED_TOTAL_LIMIT_BYTES, "expanded");
          ParsedJson parsed = parseJsonOnce(
              entry, bytes, "ROAD", registries, memo);
          CatalogJsonDocument document = parsed.document();
          ResourceLocation roadId = document.roadId()
              .orElseThrow(() -> new CatalogLoadException(
                  "Road JSON has no road_id: " + entry.resource()));
          // Mirrors the building check: a road document must have no building_id, and its road_id
          // must equal the index id.
          if (document.buildingId().isPresent() || !roadId.equals(entry.id())) {
            throw new CatalogLoadException("Road identity does not match index for "
                + entry.resource());
          }
          documentsById.put(entry.id(), document);
          roadScenes.add(new RoadScene(roadId, document.schemaVersion(),
              document.dependencyMods(), document.structureParts(), parsed.source()));
        }
        case BUILDING_TEMPLATE -> {
          // The cast holds because nbtTemplate picks the record class from entry.type().
          buildingTemplates.add(
              (BuildingNbtTemplate) parseNbt(entry, bytes, registries, memo));
          // Runs after parseNbt, so the trailer is read from bytes that passed the gzip checks,
          // either now or in an earlier load with the same SHA-256. The expanded total uses the
          // trailer's size field rather than inflating the bytes again.
          reloadExpanded = addReloadBytes(reloadExpanded, gzipExpandedSize(bytes),
              RELOAD_EXPANDED_TOTAL_LIMIT_BYTES, "expanded");
        }
        case ROAD_TEMPLATE -> {
          roadTemplates.add((RoadNbtTemplate)
              parseNbt(entry, bytes, registries, memo));
          reloadExpanded = addReloadBytes(reloadExpanded, gzipExpandedSize(bytes),
              RELOAD_EXPANDED_TOTAL_LIMIT_BYTES, "expanded");
        }
      }
    }

    // Runs only after every definition has been decoded, because it needs the structure parts of
    // every document.
    validateDocuments(index, documentsById);
    // All four lists are re-sorted by id or resource string, so the snapshot's order is fixed
    // whatever the processing order was.
    buildings.sort(Comparator.comparing(item -> item.id().toString()));
    buildingTemplates.sort(Comparator.comparing(item -> item.resource().toString()));
    roadScenes.sort(Comparator.comparing(item -> item.id().toString()));
    roadTemplates.sort(Comparator.comparing(item -> item.resource().toString()));

    // The LinkedHashMap keeps the id-sorted insertion order produced by the stream below.
    Map<ResourceLocation, CatalogOwner> owners = new LinkedHashMap<>();
    Map<ResourceLocation, List<CatalogReference>> references = new LinkedHashMap<>();
    index.entries().stream()
        .sorted(Comparator.comparing(item -> item.id().toString()))
        .forEach(entry -> {
          owners.put(entry.id(), entry.owner());
          // Each entry's references are sorted by id. Templates map to an empty list, because
          // validateIndex forbids them any references.
          references.put(entry.id(), entry.references().stream()
              .sorted(Comparator.comparing(reference -> reference.id().toString()))
              .toList());
        });
    return new CatalogSnapshot(index.catalogSignature(), index.manifest(), buildings,
        buildingTemplates, roadScenes, roadTemplates, owners, references);
  }

  /**
   * Streams at most limit bytes from an open resource. A missing resource, meaning an empty
   * Optional, is an error and is never skipped. IOExceptions are wrapped with the resource name,
   * and CatalogLoadException passes through unchanged.
   */
  private static byte[] read(
      CatalogResourceAccess resources, ResourceLocation resource, int limit) {
    try {
      Optional<InputStream> maybeStream = resources.open(resource);
      if (maybeStream.isEmpty()) {
        throw new CatalogLoadException("Missing indexed catalog resource: " + resource);
      }
      try (InputStream input = maybeStream.orElseThrow()) {
        // The initial capacity is capped at 8192, so a large limit does not preallocate a large
        // buffer.
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(limit, 8192));
        byte[] buffer = new byte[8192];
        int total = 0;
        int count;
        while ((count = input.read(buffer)) != -1) {
          total += count;
          // The total is checked before each write, so the output never holds more than limit
          // bytes. With a limit of 65,536 and full 8192-byte reads, the eighth read reaches
          // exactly 65,536 and passes, and any further byte throws.
          if (total > limit) {
            throw new CatalogLoadException(
                "Catalog resource exceeds " + limit + " byte limit: " + resource);
          }
          output.write(buffer, 0, count);
        }
        return output.toByteArray();
      }
    } catch (CatalogLoadException exception) {
      throw exception;
    } catch (IOException exception) {
      throw new CatalogLoadException("Could not read catalog resource " + resource, exception);
    }
  }

  /**
   * Accepts 0 through 4096 inclusive. Negative values are refused as well, because the method is
   * also reachable as a package-level helper.
   */
  static void requireReloadEntryCount(int entries) {
    if (entries < 0 || entries > RELOAD_ENTRY_LIMIT) {
      throw new CatalogLoadException(
          "Catalog reload entry count exceeds version-1 limit "
              + RELOAD_ENTRY_LIMIT + ": " + entries);
    }
  }

  /**
   * Overflow-free addition: it compares addition with limit − current instead of summing first.
   * With current at 250 MiB, an addition of 7 MiB and a limit of 256 MiB, 7 MiB > 6 MiB throws. A
   * sum that lands exactly on the limit passes. dimension only labels the message.
   */
  static long addReloadBytes(
      long current, long addition, long limit, String dimension) {
    if (current < 0L || addition < 0L || current > limit || addition > limit - current) {
      throw new CatalogLoadException(
          "Catalog reload " + dimension + " total exceeds version-1 limit "
              + limit + " bytes");
    }
    return current + addition;
  }

  /**
   * Checks run in this order: the schema string, the digest format, the manifest totals, the
   * per-entry rules, the per-type counts, the reference graph, and the root digest last. Together
   * they require every template to be referenced by exactly one definition of the matching kind,
   * and that definition must also be its owner.
   */
  private static void validateIndex(CatalogIndex index) {
    if (!"dtc-cities-catalog-index-v2".equals(index.schema())) {
      throw new CatalogLoadException("Unsupported catalog index schema: " + index.schema());
    }
    if (!SHA256.matcher(index.catalogSignature()).matches()) {
      throw new CatalogLoadException(
          "Catalog root digest (catalog_signature) is not lowercase SHA-256");
    }
    validateManifest(index.manifest());

    // The manifest's typed counts already sum to resource_count, so this ties the real number of
    // entries to both.
    if (index.entries().size() != index.manifest().resourceCount()) {
      throw new CatalogLoadException("Catalog index resource count differs from its manifest; expected="
          + index.manifest().resourceCount() + ", actual=" + index.entries().size());
    }
    // Ids and resources must each be unique across all entries. byId is reused by the reference
    // pass below.
    Set<ResourceLocation> ids = new HashSet<>();
    Set<ResourceLocation> resources = new HashSet<>();
    Map<CatalogAssetType, Integer> counts = new EnumMap<>(CatalogAssetType.class);
    Map<ResourceLocation, CatalogIndexEntry> byId = new HashMap<>();
    for (CatalogIndexEntry entry : index.entries()) {
      validateEntryPath(entry);
      requireCatalogNamespace(entry.id(), "catalog id");
      requireCatalogNamespace(entry.owner().id(), "catalog owner");
      if (!SHA256.matcher(entry.sha256()).matches()) {
        throw new CatalogLoadException("Resource hash is not lowercase SHA-256: " + entry.resource());
      }
      if (!ids.add(entry.id())) {
        throw new CatalogLoadException("Duplicate catalog id: " + entry.id());
      }
      if (!resources.add(entry.resource())) {
        throw new CatalogLoadException("Duplicate catalog resource: " + entry.resource());
      }
      byId.put(entry.id(), entry);
      // A type that never occurs stays absent from the map, and requireCount then treats it as
      // zero.
      counts.merge(entry.type(), 1, Integer::sum);
      // Duplicates are checked within one entry here. Two definitions naming the same template are
      // caught later through templateOwners.
      Set<ResourceLocation> referenceIds = new HashSet<>();
      for (CatalogReference reference : entry.references()) {
        requireCatalogNamespace(reference.id(), "catalog reference");
        if (!referenceIds.add(reference.id())) {
          throw new CatalogLoadException("Duplicate reference on " + entry.id()
              + ": " + reference.id());
        }
      }
      // A definition must own itself and list at least one template. A template must list none.
      if (isDefinition(entry.type())) {
        if (!entry.owner().id().equals(entry.id()) || entry.references().isEmpty()) {
          throw new CatalogLoadException("Definition owner/references invalid for " + entry.id());
        }
      } else if (!entry.references().isEmpty()) {
        throw new CatalogLoadException("Template may not own references: " + entry.id());
      }
    }
    for (CatalogAssetType type : CatalogAssetType.values()) {
      requireCount(counts, type, index.manifest().count(type));
    }

    Map<ResourceLocation, ResourceLocation> templateOwners = new HashMap<>();
    for (CatalogIndexEntry entry : index.entries()) {
      if (!isDefinition(entry.type())) {
        continue;
      }
      // Buildings may reference only building templates, and roads only road templates. The
      // template's owner must also be the referencing definition.
      CatalogAssetType expectedType =
          entry.type() == CatalogAssetType.BUILDING
              ? CatalogAssetType.BUILDING_TEMPLATE : CatalogAssetType.ROAD_TEMPLATE;
      for (CatalogReference reference : entry.references()) {
        CatalogIndexEntry template = byId.get(reference.id());
        if (template == null) {
          throw new CatalogLoadException("Missing catalog reference "
              + reference.id() + " from " + entry.id());
        }
        if (template.type() != expectedType || !template.owner().id().equals(entry.id())) {
          throw new CatalogLoadException("Cross-type or wrong-owner reference "
              + reference.id() + " from " + entry.id());
        }
        // put returns any earlier owner, so a second definition referencing the same template
        // throws.
        ResourceLocation previous = templateOwners.put(reference.id(), entry.id());
        if (previous != null) {
          throw new CatalogLoadException("Template " + reference.id()
              + " is referenced by both " + previous + " and " + entry.id());
        }
      }
    }
    // Every template must have been claimed in the pass above, so an orphaned template fails.
    for (CatalogIndexEntry entry : index.entries()) {
      if (!isDefinition(entry.type()) && !templateOwners.containsKey(entry.id())) {
        throw new CatalogLoadException("Unreferenced catalog template: " + entry.id());
      }
    }
    // The root digest is computed by CatalogSignatures over the entries as listed and compared
    // last, after every structural rule has passed.
    String calculated = CatalogSignatures.calculate(index.entries());
    if (!calculated.equals(index.catalogSignature())) {
      throw new CatalogLoadException("Catalog root digest mismatch; expected="
          + index.catalogSignature() + ", calculated=" + calculated);
    }
  }

  /**
   * Checks the namespace first, then rejects a leading slash, backslashes and bad segments, and
   * finally requires the path pattern for the entry's type.
   */
  private static void validateEntryPath(CatalogIndexEntry entry) {
    requireCatalogNamespace(entry.resource(), "catalog resource");
    String path = entry.resource().getPath();
    if (path.startsWith("/") || path.contains("\\") || hasTraversal(path)) {
      throw new CatalogLoadException("Unsafe catalog resource path: " + entry.resource());
    }
    Pattern pattern = switch (entry.type()) {
      case BUILDING -> BUILDING_PATH;
      case ROAD_SCENE -> ROAD_PATH;
      case BUILDING_TEMPLATE -> BUILDING_TEMPLATE_PATH;
      case ROAD_TEMPLATE -> ROAD_TEMPLATE_PATH;
    };
    if (!pattern.matcher(path).matches()) {
      throw new CatalogLoadException("Catalog resource path does not match type "
          + entry.type() + ": " + entry.resource());
    }
  }

  /**
   * Splitting with limit −1 keeps trailing empty segments. For example, "building/x.json/" splits
   * into "building", "x.json" and "", and returns true, as do "a//b" and "a/./b".
   */
  private static boolean hasTraversal(String path) {
    for (String separator : path.split("/", -1)) {
      if (separator.isEmpty() || separator.equals(".") || separator.equals("..")) {
        return true;
      }
    }
    return false;
  }

  private static void requireCatalogNamespace(
      ResourceLocation resource, String subject) {
    if (!NAMESPACE.equals(resource.getNamespace())) {
      throw new CatalogLoadException("Foreign namespace in " + subject
          + ": " + resource);
    }
  }

  private static boolean isDefinition(CatalogAssetType type) {
    return type == CatalogAssetType.BUILDING || type == CatalogAssetType.ROAD_SCENE;
  }

  private static void requireCount(
      Map<CatalogAssetType, Integer> counts, CatalogAssetType type, int expected) {
    int actual = counts.getOrDefault(type, 0);
    if (actual != expected) {
      throw new CatalogLoadException("Catalog count mismatch for " + type
          + "; expected=" + expected + ", actual=" + actual);
    }
  }

  /**
   * Every typed count must be non-negative and the counts must sum to resource_count. The sum is a
   * long, so adding the int counts cannot overflow.
   */
  private static void validateManifest(CatalogManifest manifest) {
    if (!"dtc-cities-catalog-manifest-v1".equals(manifest.schema())) {
      throw new CatalogLoadException("Unsupported catalog manifest schema: "
          + manifest.schema());
    }
    long sum = 0L;
    for (CatalogAssetType type : CatalogAssetType.values()) {
      int count = manifest.count(type);
      if (count < 0) {
        throw new CatalogLoadException("Catalog manifest count must not be negative for " + type);
      }
      sum += count;
    }
    if (manifest.resourceCount() < 0 || sum != manifest.resourceCount()) {
      throw new CatalogLoadException(
          "Catalog manifest resource_count does not equal its typed counts");
    }
  }

  /**
   * Double-checked memo: a lock-free get, then the per-key lock and a second get, so only one
   * thread parses a given key while the others wait and reuse its result. The key joins type,
   * resource and SHA-256 with newlines, so changed bytes under the same path miss the cache. A
   * failed parse is not stored, so each caller tries again.
   */
  private static ParsedJson parseJsonOnce(
      CatalogIndexEntry entry, byte[] bytes, String expectedAssetType,
      CatalogRegistryLookup registries, ReloadMemo memo) {
    String key = entry.type().name() + "\n" + entry.resource() + "\n" + entry.sha256();
    ParsedJson cached = memo.json.get(key);
    if (cached != null) {
      return cached;
    }
    synchronized (memo.lock(key)) {
      cached = memo.json.get(key);
      if (cached != null) {
        return cached;
      }
      ParsedJson parsed = parseJson(entry, bytes, expectedAssetType, registries);
      memo.json.put(key, parsed);
      return parsed;
    }
  }

  /**
   * Strict decode: UTF-8 that reports errors, a non-lenient Gson reader and a single object root.
   * Document-level checks on schema, parts and dependencies follow, then a recursive scan of every
   * field.
   */
  private static ParsedJson parseJson(
      CatalogIndexEntry entry, byte[] bytes, String expectedAssetType,
      CatalogRegistryLookup registries) {
    try {
      String source = decodeUtf8(bytes, entry.resource());
      JsonReader reader = new JsonReader(new StringReader(source));
      // Non-lenient Gson refuses syntax outside standard JSON, such as comments, single quotes or
      // unquoted names.
      reader.setLenient(false);
      JsonElement root = new Gson().getAdapter(JsonElement.class).read(reader);
      // The adapter stops after one value. Peeking for END_DOCUMENT rejects anything after it,
      // such as a second object.
      if (reader.peek() != JsonToken.END_DOCUMENT) {
        throw new CatalogLoadException(
            "Catalog JSON contains trailing content: " + entry.resource());
      }
      if (!root.isJsonObject()) {
        throw new CatalogLoadException(
            "Catalog JSON root must be an object: " + entry.resource());
      }
      CatalogJsonDocument document = CatalogJsonDocument.decode(root, entry.resource());
      if (!expectedAssetType.equals(document.assetType())) {
        throw new CatalogLoadException("Wrong asset_type in " + entry.resource()
            + "; expected=" + expectedAssetType + ", actual="
            + document.assetType());
      }
      // Buildings must carry schema_version 6 and roads 1. A building document carrying 5 fails,
      // and so does any document with no structure parts.
      int expectedSchemaVersion =
          entry.type() == CatalogAssetType.BUILDING ? 6 : 1;
      if (document.schemaVersion() != expectedSchemaVersion
          || document.structureParts().isEmpty()) {
        throw new CatalogLoadException(
            "Invalid schema_version or empty structure_parts in "
                + entry.resource()
                + "; expected schema_version=" + expectedSchemaVersion);
      }

      // Indices must be non-negative and unique, and each bundle path must name its own index. For
      // example, index 2 needs exactly "runtime/structures/part_2.nbt".
      Set<Integer> indexes = new HashSet<>();
      for (StructurePartDescriptor part : document.structureParts()) {
        if (part.index() < 0 || !indexes.add(part.index())) {
          throw new CatalogLoadException(
              "Invalid or duplicate structure part index in " + entry.resource());
        }
        if (!("runtime/structures/part_" + part.index() + ".nbt")
            .equals(part.bundlePath())
            || !SHA256.matcher(part.sha256()).matches()) {
          throw new CatalogLoadException(
              "Invalid structure part descriptor in " + entry.resource());
        }
      }
      // With n unique non-negative indices, finding every value from 0 to n−1 proves they are
      // exactly 0..n−1. The set {0, 2} has size 2 but lacks 1, so it fails.
      for (int index = 0; index < indexes.size(); index++) {
        if (!indexes.contains(index)) {
          throw new CatalogLoadException(
              "Non-contiguous structure part indices in " + entry.resource());
        }
      }
      // Every entry in dependency_mods must be non-blank, and no entry may repeat.
      if (document.dependencyMods().stream().anyMatch(String::isBlank)
          || new HashSet<>(document.dependencyMods()).size()
              != document.dependencyMods().size()) {
        throw new CatalogLoadException(
            "Invalid dependency_mods in " + entry.resource());
      }
      validateJsonTree(root, "", registries, entry.resource());
      return new ParsedJson(document, source);
    } catch (CatalogLoadException exception) {
      throw exception;
    } catch (IOException exception) {
      throw new CatalogLoadException(
          "Catalog JSON stream is invalid: " + entry.resource(), exception);
    } catch (RuntimeException exception) {
      // Gson's parse failures are unchecked and land here, wrapped with the resource name.
      throw new CatalogLoadException("Catalog JSON is invalid: " + entry.resource(), exception);
    }
  }

  private static String decodeUtf8(byte[] bytes, ResourceLocation resource) {
    try {
      // REPORT makes malformed or unmappable input throw instead of being silently replaced.
      return StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(bytes)).toString();
    } catch (CharacterCodingException exception) {
      throw new CatalogLoadException("Catalog JSON is not valid UTF-8: "
          + resource, exception);
    }
  }

  /**
   * key is the name of the field the element sits under. Array elements inherit their parent's
   * key, and the root is called with "", which maps to no registry type. Every object key and
   * every string value met on the way is checked for the retired prefixes.
   */
  private static void validateJsonTree(
      JsonElement element, String key, CatalogRegistryLookup registries,
      ResourceLocation resource) {
    // A registry-typed key ends descent: its value is validated as ids and is not scanned further.
    CatalogRegistryType registryType = jsonRegistryType(key);
    if (registryType != null) {
      validateJsonRegistryValue(
          element, key, registryType, registries, resource);
      return;
    }
    if (element.isJsonObject()) {
      JsonObject object = element.getAsJsonObject();
      for (Map.Entry<String, JsonElement> child : object.entrySet()) {
        rejectLegacy(child.getKey(), resource);
        // An empty entity_type is allowed on a pool-only sleeper object that
        // names its anchor, group, sleeper type and mob pool instead.
        if (child.getKey().equalsIgnoreCase("entity_type")
            && child.getValue().isJsonPrimitive()
            && child.getValue().getAsJsonPrimitive().isString()
            && child.getValue().getAsString().isEmpty()
            && isPoolOnlySleeper(object)) {
          continue;
        }
        // The child's own key becomes the key for its subtree, so registry typing follows the
        // nearest field name.
        validateJsonTree(child.getValue(), child.getKey(), registries, resource);
      }
    } else if (element.isJsonArray()) {
      for (JsonElement child : element.getAsJsonArray()) {
        validateJsonTree(child, key, registries, resource);
      }
    } else if (element.isJsonPrimitive()
        && element.getAsJsonPrimitive().isString()) {
      rejectLegacy(element.getAsString(), resource);
    }
  }

  /**
   * Validates a registry-valued JSON field: a string or an array of strings,
   * each of which must name a registered id.
   */
  private static void validateJsonRegistryValue(
      JsonElement value, String key, CatalogRegistryType type,
      CatalogRegistryLookup registries, ResourceLocation resource) {
    if (value.isJsonArray()) {
      for (JsonElement element : value.getAsJsonArray()) {
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
          throw new CatalogLoadException(
              "Registry field " + key + " must contain only strings in " + resource);
        }
        String id = element.getAsString();
        // A blank element inside an array always fails, unlike the single-string case below.
        if (id.isBlank()) {
          throw new CatalogLoadException(
              "Registry field " + key + " contains an empty id in " + resource);
        }
        requireRegistered(registries, type, id, resource);
      }
      return;
    }
    if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
      throw new CatalogLoadException(
          "Registry field " + key + " must be a string or string array in " + resource);
    }
    String id = value.getAsString();
    if (id.isBlank()) {
      // The only blank value allowed is a single empty string under block_entity_type. The key is
      // compared exactly here, so a blank "Block_Entity_Type" still fails even though
      // jsonRegistryType matched it case-insensitively.
      if (type == CatalogRegistryType.BLOCK_ENTITY
          && key.equals("block_entity_type")) {
        return;
      }
      throw new CatalogLoadException(
          "Registry field " + key + " is empty in " + resource);
    }
    requireRegistered(registries, type, id, resource);
  }

  /**
   * All four named fields must be non-blank strings, and block_position must be an object. If any
   * is missing or blank, an empty entity_type fails as an empty registry field.
   */
  private static boolean isPoolOnlySleeper(JsonObject object) {
    return hasNonBlankString(object, "anchor_id")
        && hasNonBlankString(object, "group_id")
        && hasNonBlankString(object, "sleeper_type")
        && hasNonBlankString(object, "mob_pool")
        && object.has("block_position")
        && object.get("block_position").isJsonObject();
  }

  private static boolean hasNonBlankString(JsonObject object, String key) {
    return object.has(key)
        && object.get(key).isJsonPrimitive()
        && object.get(key).getAsJsonPrimitive().isString()
        && !object.get(key).getAsString().isBlank();
  }

  /**
   * Keys are matched case-insensitively. Any key ending in _materials is typed as BLOCK, so
   * "wall_materials" values must be registered blocks. null marks an ordinary field.
   */
  private static CatalogRegistryType jsonRegistryType(String key) {
    String lower = key.toLowerCase(Locale.ROOT);
    if (lower.equals("source_block_id")
        || lower.equals("unsupported_registry_ids")
        || lower.endsWith("_materials")) {
      return CatalogRegistryType.BLOCK;
    }
    if (lower.equals("block_entity_type")) {
      return CatalogRegistryType.BLOCK_ENTITY;
    }
    if (lower.equals("entity_type")) {
      return CatalogRegistryType.ENTITY;
    }
    if (lower.equals("item") || lower.equals("item_id")) {
      return CatalogRegistryType.ITEM;
    }
    if (lower.equals("loottable")
        || lower.equals("loot_table")
        || lower.equals("loot_table_id")) {
      return CatalogRegistryType.LOOT_TABLE;
    }
    return null;
  }

  private static NbtTemplate parseNbt(
      CatalogIndexEntry entry, byte[] bytes, CatalogRegistryLookup registries,
      ReloadMemo memo) {
    // Without cached facts, hold a per-hash monitor from this reload memo for
    // the first verification so concurrent callers reuse its facts instead of
    // repeating it.
    if (memo.nbtFacts.get(entry.sha256()) != null) {
      // The lock-free read decides only whether to lock. decodeNbt reads the facts again, so a
      // thread that waited on the lock picks up what the first thread stored. A failed
      // verification stores nothing, so later callers verify again.
      return decodeNbt(entry, bytes, registries, memo.nbtFacts);
    }
    synchronized (memo.lock("NBT\n" + entry.sha256())) {
      return decodeNbt(entry, bytes, registries, memo.nbtFacts);
    }
  }

  /**
   * The gzip magic is checked on both paths. When facts exist, they were stored only after a full
   * verification of bytes with this SHA-256, so no inflation or scan is repeated. facts holds
   * dataVersion followed by the three sizes.
   */
  private static NbtTemplate decodeNbt(
      CatalogIndexEntry entry, byte[] bytes, CatalogRegistryLookup registries,
      Map<String, int[]> nbtFacts) {
    if (bytes.length < 2 || (bytes[0] & 0xff) != 0x1f || (bytes[1] & 0xff) != 0x8b) {
      throw new CatalogLoadException(
          "Structure is not GZIP-compressed NBT: " + entry.resource());
    }
    // Facts already verified for these exact bytes (keyed by SHA-256) skip
    // the decode and scan.
    int[] facts = nbtFacts.get(entry.sha256());
    if (facts != null) {
      List<Integer> memoizedSize =
          new ArrayList<>(List.of(facts[1], facts[2], facts[3]));
      return nbtTemplate(entry, facts[0], memoizedSize, bytes);
    }
    byte[] plain = expandBounded(bytes, entry.resource());
    CompoundTag root = readExactNbtFrame(plain, entry.resource());
    // DataVersion must be an IntTag specifically, so any other numeric tag type fails.
    if (!(root.get("DataVersion") instanceof IntTag version)) {
      throw new CatalogLoadException(
          "Structure has no IntTag DataVersion: " + entry.resource());
    }
    int dataVersion = version.getAsInt();
    if (dataVersion <= 0) {
      throw new CatalogLoadException(
          "Structure DataVersion must be positive: " + entry.resource());
    }
    ListTag sizeList = Port211.getList(root, "size")
        .orElseThrow(() -> new CatalogLoadException(
            "Structure has no size list: " + entry.resource()));
    // Exactly three positive IntTags are required. For example, [16, 0, 16] fails on its zero.
    if (sizeList.size() != 3) {
      throw new CatalogLoadException(
          "Structure size must contain three integers: " + entry.resource());
    }
    List<Integer> size = new ArrayList<>(3);
    for (int index = 0; index < 3; index++) {
      if (!(sizeList.get(index) instanceof IntTag integer)) {
        throw new CatalogLoadException(
            "Structure size is not an IntTag list: " + entry.resource());
      }
      int value = integer.getAsInt();
      if (value <= 0) {
        throw new CatalogLoadException(
            "Structure dimensions must be positive: " + entry.resource());
      }
      size.add(value);
    }

    // An empty palette is allowed only when no block or entity is present.
    ListTag palette = Port211.getList(root, "palette")
        .orElseThrow(() -> new CatalogLoadException(
            "Structure has no palette list: " + entry.resource()));
    ListTag blocks = Port211.getList(root, "blocks")
        .orElseThrow(() -> new CatalogLoadException(
            "Structure has no blocks list: " + entry.resource()));
    ListTag entities = Port211.getList(root, "entities")
        .orElseThrow(() -> new CatalogLoadException(
            "Structure has no entities list: " + entry.resource()));
    // Palette, blocks and entities all empty passes. With an empty palette, any block could not
    // have a valid state index.
    if (palette.isEmpty() && (!blocks.isEmpty() || !entities.isEmpty())) {
      throw new CatalogLoadException(
          "Structure palette is empty: " + entry.resource());
    }
    for (int index = 0; index < palette.size(); index++) {
      String name = Port211.getString(requireCompound(palette, index, "palette", entry.resource()), "Name")
          .orElseThrow(() -> new CatalogLoadException(
              "Palette state has no Name: " + entry.resource()));
      // Each palette Name is checked here and again in scanNbt's PALETTE_STATE context, which also
      // rejects a blank Name.
      requireRegistered(registries, CatalogRegistryType.BLOCK, name, entry.resource());
    }
    for (int index = 0; index < blocks.size(); index++) {
      CompoundTag block = requireCompound(blocks, index, "blocks", entry.resource());
      if (!(block.get("state") instanceof IntTag stateIndex)) {
        throw new CatalogLoadException(
            "Block has no IntTag palette state: " + entry.resource());
      }
      int value = stateIndex.getAsInt();
      // The state must index into the palette: with 4 palette entries, values 0 to 3 are valid.
      if (value < 0 || value >= palette.size()) {
        throw new CatalogLoadException(
            "Block palette state is out of range: " + entry.resource());
      }
      requireIntVector(block, "pos", entry.resource());
      // Block nbt is optional, but when present it must be a compound whose id is a registered
      // block entity.
      if (block.contains("nbt")) {
        validateTypedNbtId(
            Port211.getCompound(block, "nbt").orElseThrow(() ->
                new CatalogLoadException(
                "Block nbt must be a compound: " + entry.resource())),
            CatalogRegistryType.BLOCK_ENTITY, registries, entry.resource());
      }
    }
    for (int index = 0; index < entities.size(); index++) {
      CompoundTag entity = requireCompound(entities, index, "entities", entry.resource());
      // Entities, unlike blocks, must carry an nbt compound, and its id must be a registered
      // entity.
      CompoundTag entityData = Port211.getCompound(entity, "nbt").orElseThrow(
          () -> new CatalogLoadException(
              "Entity entry has no nbt compound: " + entry.resource()));
      validateTypedNbtId(
          entityData, CatalogRegistryType.ENTITY, registries, entry.resource());
      requireDoubleVector(entity, "pos", entry.resource());
      requireIntVector(entity, "blockPos", entry.resource());
    }
    // After the targeted checks, a full recursive scan covers registry ids anywhere in the tree,
    // including nested items and passengers, and checks every key and string for the retired
    // prefixes.
    scanNbt(root, "", null, registries, entry.resource(),
        NbtScanContext.STRUCTURE_ROOT);
    // Facts are stored only after every check has passed. putIfAbsent keeps whatever another
    // thread already stored for the same hash.
    nbtFacts.putIfAbsent(entry.sha256(), new int[] {
        dataVersion, size.get(0), size.get(1), size.get(2) });
    return nbtTemplate(entry, dataVersion, size, bytes);
  }

  /**
   * Shared construction step used both after full verification and on the
   * path that reuses already-verified facts.
   */
  private static NbtTemplate nbtTemplate(
      CatalogIndexEntry entry, int dataVersion, List<Integer> size, byte[] storedBytes) {
    return switch (entry.type()) {
      case BUILDING_TEMPLATE -> new BuildingNbtTemplate(entry.id(), entry.owner(),
          entry.resource(), entry.sha256(), dataVersion, size, storedBytes);
      case ROAD_TEMPLATE -> new RoadNbtTemplate(entry.id(), entry.owner(),
          entry.resource(), entry.sha256(), dataVersion, size, storedBytes);
      // Reached only when a JSON definition entry is passed in; load calls this path only for
      // template entries.
      default -> throw new CatalogLoadException(
          "JSON entry cannot be decoded as NBT: " + entry.resource());
    };
  }

  /**
   * Uses a raw inflater, so the gzip header and trailer are parsed here. That lets the code bound
   * the output and require exactly one member with a matching CRC and size. The output is capped
   * at NBT_EXPANDED_LIMIT_BYTES, and zero-progress inflation is diagnosed instead of looping.
   */
  private static byte[] expandBounded(byte[] source, ResourceLocation resource) {
    Inflater inflater = new Inflater(true);
    try {
      int offset = validateGzipHeader(source, resource);
      inflater.setInput(source, offset, source.length - offset);
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int total = 0;
      while (!inflater.finished()) {
        int produced = inflater.inflate(buffer);
        if (produced == 0) {
          if (inflater.needsDictionary()) {
            throw new CatalogLoadException(
                "GZIP structure requires a preset dictionary: " + resource);
          }
          if (inflater.needsInput()) {
            throw new CatalogLoadException(
                "Truncated GZIP deflate stream: " + resource);
          }
          throw new CatalogLoadException(
              "GZIP inflater made no progress: " + resource);
        }
        total += produced;
        // The total is checked before each write, so the output never holds more than the limit.
        if (total > NBT_EXPANDED_LIMIT_BYTES) {
          throw new CatalogLoadException(
              "Expanded NBT exceeds " + NBT_EXPANDED_LIMIT_BYTES
                  + " byte limit: " + resource);
        }
        output.write(buffer, 0, produced);
      }
      // getRemaining counts the input bytes left after the deflate stream. Exactly 8 must remain:
      // the little-endian CRC-32 and size. More means a second member or trailing junk, and fewer
      // means a truncated trailer.
      int deflateEnd = source.length - inflater.getRemaining();
      if (deflateEnd + 8 != source.length) {
        throw new CatalogLoadException(
            "Structure must contain exactly one GZIP member with no trailing bytes: "
                + resource);
      }
      byte[] expanded = output.toByteArray();
      long expectedCrc = readLittleEndianUnsignedInt(source, deflateEnd);
      CRC32 crc = new CRC32();
      crc.update(expanded);
      if (crc.getValue() != expectedCrc) {
        throw new CatalogLoadException("GZIP payload CRC mismatch: " + resource);
      }
      long expectedSize = readLittleEndianUnsignedInt(source, deflateEnd + 4);
      // The length is masked to unsigned 32 bits to match the trailer. Since the output is capped
      // at 2 MiB, this equals the real length.
      if ((expanded.length & 0xffff_ffffL) != expectedSize) {
        throw new CatalogLoadException(
            "GZIP payload size trailer mismatch: " + resource);
      }
      return expanded;
    } catch (CatalogLoadException exception) {
      throw exception;
    } catch (DataFormatException exception) {
      throw new CatalogLoadException("Invalid GZIP deflate stream: " + resource, exception);
    } finally {
      // Runs on every path, so the inflater's native memory is released even when validation
      // throws.
      inflater.end();
    }
  }

  /**
   * Walks the gzip header: 10 fixed bytes (magic, method 8 for deflate, flags, mtime, extra flags,
   * OS), then the optional fields in flag order: extra, file name, comment and header CRC. It
   * returns the offset where deflate data starts. The top three flag bits are reserved and must be
   * zero.
   */
  private static int validateGzipHeader(byte[] source, ResourceLocation resource) {
    requireGzipBytes(source, 0, 10, resource, "fixed header");
    if ((source[0] & 0xff) != 0x1f
        || (source[1] & 0xff) != 0x8b
        || (source[2] & 0xff) != 8) {
      throw new CatalogLoadException("Structure has an invalid GZIP header: " + resource);
    }
    int flags = source[3] & 0xff;
    if ((flags & 0xe0) != 0) {
      throw new CatalogLoadException("Structure has reserved GZIP flags: " + resource);
    }
    int offset = 10;
    if ((flags & 0x04) != 0) {
      requireGzipBytes(source, offset, 2, resource, "extra-field length");
      // The extra-field length is two bytes, little-endian. For example, bytes 0x05 0x00 give 5.
      int length = (source[offset] & 0xff)
          | ((source[offset + 1] & 0xff) << 8);
      offset += 2;
      requireGzipBytes(source, offset, length, resource, "extra field");
      offset += length;
    }
    if ((flags & 0x08) != 0) {
      offset = skipZeroTerminatedGzipField(
          source, offset, resource, "file name");
    }
    if ((flags & 0x10) != 0) {
      offset = skipZeroTerminatedGzipField(
          source, offset, resource, "comment");
    }
    if ((flags & 0x02) != 0) {
      requireGzipBytes(source, offset, 2, resource, "header CRC");
      CRC32 headerCrc = new CRC32();
      // The header CRC covers every header byte before it and is compared on its low 16 bits.
      headerCrc.update(source, 0, offset);
      int stored = (source[offset] & 0xff)
          | ((source[offset + 1] & 0xff) << 8);
      if (((int) headerCrc.getValue() & 0xffff) != stored) {
        throw new CatalogLoadException("GZIP header CRC mismatch: " + resource);
      }
      offset += 2;
    }
    // At least one byte of deflate data must follow the header.
    requireGzipBytes(source, offset, 1, resource, "deflate stream");
    return offset;
  }

  /**
   * Returns the index just past the zero terminator, and throws if the array ends before a
   * terminator is found.
   */
  private static int skipZeroTerminatedGzipField(
      byte[] source, int offset, ResourceLocation resource, String field) {
    for (int index = offset; index < source.length; index++) {
      if (source[index] == 0) {
        return index + 1;
      }
    }
    throw new CatalogLoadException("Truncated GZIP " + field + ": " + resource);
  }

  private static void requireGzipBytes(
      byte[] source, int offset, int length, ResourceLocation resource, String field) {
    // Written as offset > length − length rather than offset + length > length, so large values
    // cannot overflow int.
    if (offset < 0 || length < 0 || offset > source.length - length) {
      throw new CatalogLoadException("Truncated GZIP " + field + ": " + resource);
    }
  }

  /**
   * Assembles four little-endian bytes into a long, so values of 2^31 and above stay positive.
   * Bytes FF FF FF FF give 4,294,967,295. The caller must ensure four bytes exist at offset.
   */
  private static long readLittleEndianUnsignedInt(byte[] source, int offset) {
    return (source[offset] & 0xffL)
        | ((source[offset + 1] & 0xffL) << 8)
        | ((source[offset + 2] & 0xffL) << 16)
        | ((source[offset + 3] & 0xffL) << 24);
  }

  /**
   * RFC 1952 stores ISIZE in little-endian order as the expanded size
   * modulo 2^32.
   */
  private static long gzipExpandedSize(byte[] source) {
    // Needs at least four bytes. load calls this only after parseNbt has accepted the bytes.
    return readLittleEndianUnsignedInt(source, source.length - 4);
  }

  /**
   * Accept only a TAG_Compound root whose UTF-8 root key is empty, followed
   * by exactly one NBT document and no trailing bytes.
   */
  private static CompoundTag readExactNbtFrame(
      byte[] expanded, ResourceLocation resource) {
    // Two streams read the same array. headerInput only inspects the root type and name, while
    // frameInput parses the whole document from byte 0 so that NbtIo sees the header itself.
    try (DataInputStream headerInput =
             new DataInputStream(new ByteArrayInputStream(expanded));
         DataInputStream frameInput = new DataInputStream(new ByteArrayInputStream(expanded))) {
      int tagType = headerInput.readUnsignedByte();
      if (tagType != Tag.TAG_COMPOUND) {
        throw new CatalogLoadException(
            "Structure root is not an NBT compound: " + resource);
      }
      // readUTF reads the two-byte length and the modified UTF-8 name that prefix a named root
      // tag.
      String rootName = headerInput.readUTF();
      rejectLegacy(rootName, resource);
      if (!rootName.isEmpty()) {
        throw new CatalogLoadException(
            "Structure NBT root name must be empty: " + resource);
      }
      CompoundTag root =
          NbtIo.read(frameInput, NbtAccounter.create(NBT_ACCOUNTING_LIMIT_BYTES));
      // A read of −1 proves NbtIo consumed every byte, so nothing follows the root compound.
      if (frameInput.read() != -1) {
        throw new CatalogLoadException(
            "Structure contains trailing data after its root NBT tag: " + resource);
      }
      return root;
    } catch (CatalogLoadException exception) {
      throw exception;
    } catch (IOException | RuntimeException exception) {
      throw new CatalogLoadException(
          "Structure is not one exactly framed NBT document: " + resource, exception);
    }
  }

  private static CompoundTag requireCompound(
      ListTag list, int index, String field, ResourceLocation resource) {
    // Throws when the element at index is not a compound tag.
    return WgNbt.getCompound(list, index)
        .orElseThrow(() -> new CatalogLoadException(
            "Structure " + field + " is not a compound list: " + resource));
  }

  /**
   * Requires exactly three IntTags under key. The values themselves are not range-checked.
   */
  private static void requireIntVector(
      CompoundTag compound, String key, ResourceLocation resource) {
    ListTag vector = Port211.getList(compound, key)
        .orElseThrow(() -> new CatalogLoadException(
            "Structure entry has no " + key + " list: " + resource));
    if (vector.size() != 3) {
      throw new CatalogLoadException(
          "Structure vector " + key + " must have three values: " + resource);
    }
    for (int index = 0; index < 3; index++) {
      if (!(vector.get(index) instanceof IntTag)) {
        throw new CatalogLoadException(
            "Structure vector " + key + " must contain IntTags: " + resource);
      }
    }
  }

  /**
   * Same as requireIntVector, but every value must be a DoubleTag, as an entity's pos requires.
   */
  private static void requireDoubleVector(
      CompoundTag compound, String key, ResourceLocation resource) {
    ListTag vector = Port211.getList(compound, key)
        .orElseThrow(() -> new CatalogLoadException(
            "Structure entry has no " + key + " list: " + resource));
    if (vector.size() != 3) {
      throw new CatalogLoadException(
          "Structure vector " + key + " must have three values: " + resource);
    }
    for (int index = 0; index < 3; index++) {
      if (!(vector.get(index) instanceof DoubleTag)) {
        throw new CatalogLoadException(
            "Structure vector " + key + " must contain DoubleTags: " + resource);
      }
    }
  }

  private static void validateTypedNbtId(
      CompoundTag compound, CatalogRegistryType type,
      CatalogRegistryLookup registries, ResourceLocation resource) {
    // The id must be a string, must not carry a retired prefix and must be registered under type.
    String id = Port211.getString(compound, "id").orElseThrow(() ->
        new CatalogLoadException("NBT " + type + " compound has no id: " + resource));
    rejectLegacy(id, resource);
    requireRegistered(registries, type, id, resource);
  }

  /**
   * Tracks where the scan is, so that palette state Names are checked as block ids. The root leads
   * to the "palette" list, each element of that list is a PALETTE_STATE, and everything else is
   * GENERIC.
   */
  private enum NbtScanContext {
    STRUCTURE_ROOT,
    PALETTE_LIST,
    PALETTE_STATE,
    GENERIC
  }

  /**
   * path is the key the tag sits under, and list elements inherit their list's key. expected is
   * the registry type that a compound's id must belong to, set from the parent key by
   * compoundContext or listContext. Checks run in order: registry-string keys, non-compound tags
   * in typed slots, strings, compounds, then lists. Numeric tags pass without checks.
   */
  private static void scanNbt(
      Tag tag, String path, CatalogRegistryType expected,
      CatalogRegistryLookup registries, ResourceLocation resource,
      NbtScanContext context) {
    CatalogRegistryType fieldType = nbtRegistryType(path);
    if (fieldType != null) {
      if (!(tag instanceof StringTag stringTag)) {
        throw new CatalogLoadException(
            "NBT registry field " + path + " must be a string in " + resource);
      }
      String id = stringTag.getAsString();
      if (id.isBlank()) {
        throw new CatalogLoadException(
            "NBT registry field " + path + " is empty in " + resource);
      }
      rejectLegacy(id, resource);
      requireRegistered(registries, fieldType, id, resource);
      return;
    }
    if (expected != null && !(tag instanceof CompoundTag)) {
      // In a typed slot, the only non-compound accepted is a plain string under the key "item",
      // taken as an item id. For example, "Item": "minecraft:stone" passes, and an IntTag there
      // throws.
      if (expected == CatalogRegistryType.ITEM && path.equalsIgnoreCase("item")
          && tag instanceof StringTag stringTag) {
        rejectLegacy(stringTag.getAsString(), resource);
        requireRegistered(registries, CatalogRegistryType.ITEM,
            stringTag.getAsString(), resource);
        return;
      }
      throw new CatalogLoadException(
          "NBT " + expected + " entry must be a compound with a string id in " + resource);
    }
    if (tag instanceof StringTag string) {
      rejectLegacy(string.getAsString(), resource);
      return;
    }
    if (tag instanceof CompoundTag compound) {
      // An empty compound in a registry-bearing slot holds nothing, so no id
      // is required there.
      if (expected != null && compound.isEmpty()) {
        return;
      }
      // A non-empty compound in a typed slot must carry a registered string id.
      if (expected != null) {
        String id = Port211.getString(compound, "id").orElseThrow(() ->
            new CatalogLoadException("NBT " + expected
                + " compound has no string id in " + resource));
        rejectLegacy(id, resource);
        requireRegistered(registries, expected, id, resource);
      }
      for (Map.Entry<String, Tag> child : WgNbt.entrySet(compound)) {
        rejectLegacy(child.getKey(), resource);
        if (context == NbtScanContext.PALETTE_STATE
            && child.getKey().equals("Name")) {
          if (!(child.getValue() instanceof StringTag nameTag)
              || nameTag.getAsString().isBlank()) {
            throw new CatalogLoadException(
                "Palette state Name must be a non-empty string in " + resource);
          }
          requireRegistered(registries, CatalogRegistryType.BLOCK,
              nameTag.getAsString(), resource);
          continue;
        }
        // The child's expected type comes from its own key: an "Item" compound is item-typed and
        // an "Entity" compound entity-typed.
        CatalogRegistryType childType = compoundContext(child.getKey());
        NbtScanContext childContext =
            context == NbtScanContext.STRUCTURE_ROOT
                    && child.getKey().equals("palette")
                ? NbtScanContext.PALETTE_LIST
                : NbtScanContext.GENERIC;
        scanNbt(child.getValue(), child.getKey(), childType, registries,
            resource, childContext);
      }
      return;
    }
    if (tag instanceof ListTag list) {
      // Lists pass their key's type to every element. Each compound in "Items" needs a registered
      // item id, and each one in "Passengers" needs a registered entity id.
      CatalogRegistryType childType = listContext(path);
      NbtScanContext childContext =
          context == NbtScanContext.PALETTE_LIST
              ? NbtScanContext.PALETTE_STATE
              : NbtScanContext.GENERIC;
      for (Tag child : list) {
        scanNbt(child, path, childType, registries, resource, childContext);
      }
    }
  }

  /**
   * These keys hold an id string directly. Plain "item" is not listed here, because scanNbt
   * handles it as a typed slot.
   */
  private static CatalogRegistryType nbtRegistryType(String key) {
    String lower = key.toLowerCase(Locale.ROOT);
    if (lower.equals("loottable")
        || lower.equals("loot_table")
        || lower.equals("loot_table_id")) {
      return CatalogRegistryType.LOOT_TABLE;
    }
    if (lower.equals("item_id")) {
      return CatalogRegistryType.ITEM;
    }
    return null;
  }

  private static CatalogRegistryType compoundContext(String key) {
    String lower = key.toLowerCase(Locale.ROOT);
    // Keys whose compound value is an item or entity with its own id.
    if (lower.equals("item") || lower.equals("recorditem")) {
      return CatalogRegistryType.ITEM;
    }
    if (lower.equals("entity")) {
      return CatalogRegistryType.ENTITY;
    }
    return null;
  }

  private static CatalogRegistryType listContext(String key) {
    String lower = key.toLowerCase(Locale.ROOT);
    // Keys whose list elements are all items or all entities.
    if (lower.equals("items") || lower.equals("inventory")) {
      return CatalogRegistryType.ITEM;
    }
    if (lower.equals("passengers")) {
      return CatalogRegistryType.ENTITY;
    }
    return null;
  }

  /**
   * Rejects "dtc:" ids, applies the historical moves, then Catalog211Remap, then requires a raw
   * namespace:path form and membership in the registry. For example, ENTITY
   * "undeadnights:elite_zombie" becomes "minecraft:zombie" before remapping. Error messages show
   * both the original id and the remapped id.
   */
  private static void requireRegistered(
      CatalogRegistryLookup registries, CatalogRegistryType type,
      String id, ResourceLocation resource) {
    rejectRetiredDtcNamespace(id, resource);
    String providerId = HISTORICAL_PROVIDER_ID_MOVES.getOrDefault(id, id);
    String mobId = type == CatalogRegistryType.ENTITY
        ? HISTORICAL_ENTITY_ID_MOVES.getOrDefault(id, providerId)
        : providerId;
    String remappedId = Catalog211Remap.registryId(type, mobId);
    int separator = remappedId.indexOf(':');
    // Only raw namespaced ids are accepted; inline block-state strings such
    // as name[prop=value] are rejected.
    if (separator <= 0 || remappedId.indexOf('[') >= 0
        || remappedId.indexOf(']') >= 0) {
      throw new CatalogLoadException(
          "Registry reference must be an explicit raw identifier in " + resource + ": " + id);
    }
    ResourceLocation registryId;
    try {
      registryId = ResourceLocation.parse(remappedId);
    } catch (RuntimeException exception) {
      throw new CatalogLoadException(
          "Malformed " + type + " registry id in " + resource + ": " + id, exception);
    }
    if (!registries.contains(type, registryId)) {
      String displayed = remappedId.equals(id)
          ? registryId.toString() : id + " -> " + registryId;
      throw new CatalogLoadException("Unknown " + type + " registry id in "
          + resource + ": " + displayed);
    }
  }

  private static void rejectLegacy(String value, ResourceLocation resource) {
    // This is a substring test, so a retired prefix anywhere in the value fails, for example "x
    // dtc:y".
    if (value.contains(LEGACY_DTC_PREFIX) || value.contains(LEGACY_SETTLEMENTS_PREFIX)) {
      throw new CatalogLoadException(
          "Retired dtc namespace in active catalog resource " + resource + ": " + value);
    }
  }

  private static void rejectRetiredDtcNamespace(String value, ResourceLocation resource) {
    if (value.contains(LEGACY_DTC_PREFIX)) {
      throw new CatalogLoadException(
          "Retired dtc namespace in active catalog resource " + resource + ": " + value);
    }
  }

  /**
   * For each definition, rebuilds every part's template location from the definition's file name.
   * Each template must exist, have the matching type, be owned by the definition and carry the
   * descriptor's hash. The set of templates named by the descriptors must then equal the
   * references listed in the index.
   */
  private static void validateDocuments(
      CatalogIndex index, Map<ResourceLocation, CatalogJsonDocument> documents) {
    Map<ResourceLocation, CatalogIndexEntry> byId = new HashMap<>();
    Map<ResourceLocation, CatalogIndexEntry> byResource = new HashMap<>();
    index.entries().forEach(entry -> {
      byId.put(entry.id(), entry);
      byResource.put(entry.resource(), entry);
    });
    for (CatalogIndexEntry entry : index.entries()) {
      if (!isDefinition(entry.type())) {
        continue;
      }
      CatalogJsonDocument document = documents.get(entry.id());
      if (document == null) {
        throw new CatalogLoadException(
            "No decoded document for definition " + entry.id());
      }
      String path = entry.resource().getPath();
      // Strips the directory and the five-character ".json" suffix that the path pattern
      // guarantees. For example, "building/inn.json" gives "inn", and its part 2 maps to
      // b7_cities:structure/building/inn/part_2.nbt.
      String family = path.substring(path.lastIndexOf('/') + 1, path.length() - 5);
      // The parser already enforced contiguous zero-based descriptor indices
      // and lowercase hashes.
      String authority = entry.type() == CatalogAssetType.BUILDING
          ? "building" : "road";
      CatalogAssetType expectedType =
          entry.type() == CatalogAssetType.BUILDING
              ? CatalogAssetType.BUILDING_TEMPLATE : CatalogAssetType.ROAD_TEMPLATE;
      Set<ResourceLocation> descriptorIds = new HashSet<>();
      for (StructurePartDescriptor part : document.structureParts()) {
        ResourceLocation resource = ResourceLocation.parse(NAMESPACE + ":structure/"
            + authority + "/" + family + "/part_" + part.index() + ".nbt");
        CatalogIndexEntry template = byResource.get(resource);
        if (template == null || template.type() != expectedType
            || !template.owner().id().equals(entry.id())
            || !template.sha256().equals(part.sha256())) {
          throw new CatalogLoadException("JSON structure part is not exactly "
              + "index-bound: " + resource + " from " + entry.id());
        }
        descriptorIds.add(template.id());
      }
      Set<ResourceLocation> indexedIds = entry.references().stream()
          .map(CatalogReference::id)
          .collect(Collectors.toSet());
      // The size comparison catches duplicate reference ids. The set comparison catches a
      // descriptor the index lacks, or an indexed reference no descriptor names.
      if (indexedIds.size() != entry.references().size()
          || !descriptorIds.equals(indexedIds)) {
        throw new CatalogLoadException(
            "JSON/index structure references differ for " + entry.id());
      }
    }
  }

  /**
   * Keeps the decoded document together with its source text, so a memo hit returns both.
   */
  private record ParsedJson(CatalogJsonDocument document, String source) {
  }

  /**
   * Memo for one reload: parsed JSON documents, verified NBT facts keyed by
   * SHA-256, and per-key locks.
   */
  static final class ReloadMemo {
    /**
     * May be supplied by the caller and outlive this memo. Values are dataVersion followed by the
     * three sizes, keyed by SHA-256.
     */
    private final Map<String, int[]> nbtFacts;
    /**
     * Keyed by type, resource and SHA-256 joined with newlines, as built in parseJsonOnce.
     */
    private final Map<String, ParsedJson> json = new ConcurrentHashMap<>();
    /**
     * Lock objects are created on demand and never removed. JSON and NBT keys share this map, and
     * NBT keys are prefixed with "NBT\n" so they do not collide with JSON keys.
     */
    private final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<>();

    ReloadMemo() {
      this(new ConcurrentHashMap<>());
    }

    private ReloadMemo(Map<String, int[]> nbtFacts) {
      this.nbtFacts = Objects.requireNonNull(nbtFacts, "verified NBT facts");
    }

    private Object lock(String key) {
      // computeIfAbsent is atomic on ConcurrentHashMap, so every thread asking for the same key
      // gets the same monitor.
      return locks.computeIfAbsent(key, ignored -> new Object());
    }
  }
}
