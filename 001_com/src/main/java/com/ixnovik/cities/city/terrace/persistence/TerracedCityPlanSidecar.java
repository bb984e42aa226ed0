/*
 * Holds the validated inputs of one provisional terraced city plan: identifiers, seeds, terrain
 * bounds, component digests, a catalog pin, link roots and pad elevations, all sealed by a SHA-256
 * root over that content. An instance comes from one of three entry points. capture reads a
 * composer plan and then checks the result against that same plan. create builds one without any
 * plan check. parse reads JSON through a strict streaming scan and exact field checks. Every path
 * ends in the private constructor, which sorts and deduplicates links and pads, checks elevations
 * and area, and computes the root. When parsing, the constructor also requires the stored root to
 * match. toCanonicalJson writes the same fields back in a fixed order.
 */
package com.ixnovik.cities.city.terrace.persistence;

import com.ixnovik.cities.city.terrace.plan.TerracedCityPlanComposer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Persisted terrace record for one provisional, non-runtime city plan.
 *
 * <p>The sidecar's complete content is protected by {@code sidecarRootSha256}; its relationship
 * with the composer plan is checked when it is captured from that plan.
 */
public final class TerracedCityPlanSidecar {
  /**
   * These three constants are written to JSON and fed into the digest, and parse rejects any
   * document whose values differ from them exactly.
   */
  public static final String SCHEMA = "dtc-cities-terraced-city-plan-sidecar-v2";
  public static final int SCHEMA_VERSION = 2;
  public static final String STAGE = "PRE_MATERIALIZATION_PROVISIONAL";

  /**
   * Used by canonicalDistinct and requireArray. MAX_PADS also caps every array during the
   * streaming scan, including the links array.
   */
  public static final int MAX_LINKS = 8_192;
  public static final int MAX_PADS = 8_192;
  /**
   * Caps the summed width times depth over all pads. One pad may hold at most 1,048,576 cells, so
   * three full pads (3,145,728) fit and a fourth (4,194,304) fails.
   */
  public static final long MAX_TOTAL_PAD_CELLS = 4_000_000L;
  /**
   * MAX_JSON_CHARACTERS counts UTF-16 chars of the decoded string. MAX_JSON_BYTES counts raw input
   * bytes before decoding.
   */
  public static final int MAX_JSON_CHARACTERS = 8 * 1024 * 1024;
  public static final int MAX_JSON_BYTES = 8 * 1024 * 1024;
  /**
   * Counted by ScanBudget: one token per value and one per object member name.
   */
  public static final int MAX_JSON_TOKENS = 262_144;

  /**
   * Caps identifier length in requireDtcId and requireResourceId. It also caps any JSON string
   * read through requireString.
   */
  private static final int MAX_ID_LENGTH = 256;
  /**
   * Every pattern is applied with matches(), so the whole string must conform. SHA256 accepts only
   * lowercase hex, and DTC_ID additionally fixes the namespace prefix.
   */
  private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
  private static final Pattern DTC_ID = Pattern.compile("b7_cities:[a-z0-9_./-]+");
  private static final Pattern RESOURCE_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
  /**
   * Restricts every accepted integer token to the canonical decimal grammar; fractional or
   * exponent forms are rejected instead of being normalised.
   */
  private static final Pattern CANONICAL_INTEGER = Pattern.compile("-?(0|[1-9][0-9]*)");

  /**
   * Compact output with HTML escaping off, so characters are written literally instead of as
   * unicode escapes.
   */
  private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
  /**
   * Fed to the digest before any field. The trailing NUL ends the prefix, so this root cannot
   * equal a digest of the same field encoding under a different prefix.
   */
  private static final byte[] ROOT_DOMAIN =
      "dtc-cities:terraced-city-plan-sidecar:v2\0".getBytes(StandardCharsets.UTF_8);
  /**
   * parse requires the root object's names to equal this set exactly, so both a missing and an
   * extra member fail.
   */
  private static final Set<String> ROOT_FIELDS =
      Set.of(
          "schema",
          "schema_version",
          "stage",
          "runtime_eligible",
          "city_id",
          "biome_id",
          "world_seed",
          "planning_seed",
          "terrain_minimum_y",
          "terrain_maximum_y",
          "terrain_snapshot_root_sha256",
          "composed_plan_root_sha256",
          "corridor_network_root_sha256",
          "reservations_root_sha256",
          "catalog_generation_pin",
          "links",
          "pads",
          "sidecar_root_sha256");
  private static final Set<String> CATALOG_FIELDS =
      Set.of("catalog_id", "generation", "root_sha256");
  private static final Set<String> LINK_FIELDS =
      Set.of("link_id", "validation_root_sha256", "engineering_root_sha256");
  private static final Set<String> PAD_FIELDS =
      Set.of("pad_id", "origin_x", "origin_z", "width_cells", "depth_cells", "surface_y");

  private final String cityId;
  private final String biomeId;
  private final long worldSeed;
  private final long planningSeed;
  private final int terrainMinimumY;
  private final int terrainMaximumY;
  private final String terrainSnapshotRootSha256;
  private final String composedPlanRootSha256;
  private final String corridorNetworkRootSha256;
  private final String reservationsRootSha256;
  private final CatalogGenerationPin catalogGenerationPin;
  /**
   * Both lists are unmodifiable, non-empty, sorted by ID and free of duplicate IDs once the
   * constructor finishes.
   */
  private final List<LinkRoot> links;
  private final List<PadElevation> pads;
  /**
   * Always derived from the other fields by calculateRootSha256; a supplied value is only
   * compared, never stored.
   */
  private final String sidecarRootSha256;

  /**
   * expectedSidecarRootSha256 is null from create and the stored JSON digest from parse; only the
   * latter is compared against the recomputed root.
   */
  private TerracedCityPlanSidecar(
      String cityId,
      String biomeId,
      long worldSeed,
      long planningSeed,
      int terrainMinimumY,
      int terrainMaximumY,
      String terrainSnapshotRootSha256,
      String composedPlanRootSha256,
      String corridorNetworkRootSha256,
      String reservationsRootSha256,
      CatalogGenerationPin catalogGenerationPin,
      List<LinkRoot> links,
      List<PadElevation> pads,
      String expectedSidecarRootSha256) {
    this.cityId = requireDtcId(cityId, "city");
    this.biomeId = requireResourceId(biomeId, "biome");
    this.worldSeed = worldSeed;
    this.planningSeed = planningSeed;
    // Minimum must be strictly below maximum, with a span of at most 4,096. The long cast keeps
    // the subtraction from wrapping: -2,000,000,000 to 2,000,000,000 gives 4,000,000,000 and is
    // rejected, while -64 to 320 spans 384 and passes.
    if (terrainMinimumY >= terrainMaximumY
        || (long) terrainMaximumY - terrainMinimumY > 4_096L) {
      throw new IllegalArgumentException("Terrain vertical domain is invalid or unbounded");
    }
    this.terrainMinimumY = terrainMinimumY;
    this.terrainMaximumY = terrainMaximumY;
    this.terrainSnapshotRootSha256 =
        requireSha256(terrainSnapshotRootSha256, "terrain snapshot root");
    this.composedPlanRootSha256 = requireSha256(composedPlanRootSha256, "composed plan root");
    this.corridorNetworkRootSha256 =
        requireSha256(corridorNetworkRootSha256, "corridor network root");
    this.reservationsRootSha256 = requireSha256(reservationsRootSha256, "reservations root");
    this.catalogGenerationPin = Objects.requireNonNull(catalogGenerationPin, "catalog generation pin");
    // Sorting here makes the root independent of input order, so two inputs that differ only in
    // list order yield the same sidecar and root.
    this.links = canonicalDistinct(links, MAX_LINKS, "link roots", LinkRoot::linkId);
    this.pads = canonicalDistinct(pads, MAX_PADS, "pad elevations", PadElevation::padId);
    long totalPadCells = 0;
    for (PadElevation pad : this.pads) {
      // The bound is inclusive at both ends: with bounds -64 and 320, surfaceY 320 is accepted and
      // 321 is not.
      if (pad.surfaceY() < terrainMinimumY || pad.surfaceY() > terrainMaximumY) {
        throw new IllegalArgumentException(
            "Terrain pad elevation lies outside the surveyed vertical domain");
      }
      totalPadCells =
          Math.addExact(
              totalPadCells, Math.multiplyExact((long) pad.widthCells(), pad.depthCells()));
      // The budget is checked after each pad, so construction fails at the first pad whose running
      // total passes MAX_TOTAL_PAD_CELLS.
      if (totalPadCells > MAX_TOTAL_PAD_CELLS) {
        throw new IllegalArgumentException("Aggregate terrain pad area exceeds budget");
      }
    }
    // Must run after every field it reads is assigned; sidecarRootSha256 is not part of the hashed
    // content.
    String actualRoot = calculateRootSha256();
    // The stored value is format-checked first, so an uppercase digest fails as malformed before
    // any comparison is made.
    if (expectedSidecarRootSha256 != null
        && !actualRoot.equals(requireSha256(expectedSidecarRootSha256, "sidecar root"))) {
      throw new IllegalArgumentException(
          "Terraced sidecar root differs from its complete persisted content");
    }
    this.sidecarRootSha256 = actualRoot;
  }

  /** Builds a sidecar without checking it against a composer plan; see {@link #capture}. */
  static TerracedCityPlanSidecar create(
      String cityId,
      String biomeId,
      long worldSeed,
      long planningSeed,
      int terrainMinimumY,
      int terrainMaximumY,
      String terrainSnapshotRootSha256,
      String composedPlanRootSha256,
      String corridorNetworkRootSha256,
      String reservationsRootSha256,
      CatalogGenerationPin catalogGenerationPin,
      List<LinkRoot> links,
      List<PadElevation> pads) {
    return new TerracedCityPlanSidecar(
        cityId,
        biomeId,
        worldSeed,
        planningSeed,
        terrainMinimumY,
        terrainMaximumY,
        terrainSnapshotRootSha256,
        composedPlanRootSha256,
        corridorNetworkRootSha256,
        reservationsRootSha256,
        catalogGenerationPin,
        links,
        pads,
        null);
  }

  /**
   * Captures the persisted input graph of a provisional composer plan and checks it against that
   * plan.
   */
  public static TerracedCityPlanSidecar capture(TerracedCityPlanComposer.Plan plan) {
    // Only a plan at the provisional stage that is not runtime eligible is accepted; this matches
    // the constant stage and the false eligibility this class always reports.
    Objects.requireNonNull(plan, "provisional terraced plan");
    if (plan.stage() != TerracedCityPlanComposer.Stage.PRE_MATERIALIZATION_PROVISIONAL
        || plan.runtimeEligible()) {
      throw new IllegalArgumentException(
          "Only a non-runtime provisional terraced plan may be persisted");
    }
    // The catalog ID is the one literal that CatalogGenerationPin accepts; generation and root
    // come from the plan's pin.
    CatalogGenerationPin catalogGenerationPin =
        new CatalogGenerationPin(
            "b7_cities:catalog",
            plan.catalogPin().generation(),
            plan.catalogPin().rootSha256());
    // Mapped in plan order. The constructor then re-sorts by ID.
    List<LinkRoot> links =
        plan.engineeringBindings().stream()
            .map(
                binding ->
                    new LinkRoot(
                        binding.linkId(),
                        binding.validationRootSha256(),
                        binding.engineeringRootSha256()))
            .toList();
    List<PadElevation> pads =
        plan.terrainPads().stream()
            .map(
                pad ->
                    new PadElevation(
                        pad.id(),
                        pad.origin().x(),
                        pad.origin().z(),
                        pad.width(),
                        pad.depth(),
                        pad.surfaceY()))
            .toList();
    // The three component digests are looked up by type under the city's own ID, and the composed
    // plan root is the plan's overall root.
    TerracedCityPlanSidecar sidecar =
        create(
            plan.cityId(),
            plan.biomeId(),
            plan.worldSeed(),
            plan.planningSeed(),
            plan.terrainMinimumY(),
            plan.terrainMaximumY(),
            componentRoot(
                plan,
                TerracedCityPlanComposer.ComponentType.TERRAIN_SNAPSHOT,
                plan.cityId()),
            plan.rootSha256(),
            componentRoot(
                plan,
                TerracedCityPlanComposer.ComponentType.CORRIDOR_NETWORK,
                plan.cityId()),
            componentRoot(
                plan,
                TerracedCityPlanComposer.ComponentType.CITY_RESERVATIONS,
                plan.cityId()),
            catalogGenerationPin,
            links,
            pads);
    // Compares the built sidecar element by element with lists re-derived from the plan in plan
    // order. Because the sidecar lists are sorted, capture succeeds only when the plan already
    // lists bindings and pads in ascending ID order.
    sidecar.requireExactPlanClosure(plan);
    return sidecar;
  }

  public String cityId() {
    return cityId;
  }

  public String biomeId() {
    return biomeId;
  }

  public long worldSeed() {
    return worldSeed;
  }

  public long planningSeed() {
    return planningSeed;
  }

  public int terrainMinimumY() {
    return terrainMinimumY;
  }

  public int terrainMaximumY() {
    return terrainMaximumY;
  }

  public String terrainSnapshotRootSha256() {
    return terrainSnapshotRootSha256;
  }

  public String composedPlanRootSha256() {
    return composedPlanRootSha256;
  }

  public String corridorNetworkRootSha256() {
    return corridorNetworkRootSha256;
  }

  public String reservationsRootSha256() {
    return reservationsRootSha256;
  }

  public CatalogGenerationPin catalogGenerationPin() {
    return catalogGenerationPin;
  }

  /**
   * Returns the unmodifiable, ID-sorted list built by canonicalDistinct.
   */
  public List<LinkRoot> links() {
    return links;
  }

  public List<PadElevation> pads() {
    return pads;
  }

  public String sidecarRootSha256() {
    return sidecarRootSha256;
  }

  /**
   * Stage and runtime eligibility are constants rather than stored fields, matching the exact
   * values parse demands.
   */
  public String stage() {
    return STAGE;
  }

  public boolean runtimeEligible() {
    return false;
  }

  /**
   * Encodes the canonical text as UTF-8, the form parse(byte[]) reads back.
   */
  public byte[] toCanonicalJsonBytes() {
    return toCanonicalJson().getBytes(StandardCharsets.UTF_8);
  }

  public String toCanonicalJson() {
    // JsonObject keeps insertion order, so keys appear exactly in this sequence, links and pads
    // appear in ID order, and equal sidecars serialise to identical text.
    JsonObject root = new JsonObject();
    root.addProperty("schema", SCHEMA);
    root.addProperty("schema_version", SCHEMA_VERSION);
    root.addProperty("stage", STAGE);
    root.addProperty("runtime_eligible", false);
    root.addProperty("city_id", cityId);
    root.addProperty("biome_id", biomeId);
    root.addProperty("world_seed", worldSeed);
    root.addProperty("planning_seed", planningSeed);
    root.addProperty("terrain_minimum_y", terrainMinimumY);
    root.addProperty("terrain_maximum_y", terrainMaximumY);
    root.addProperty("terrain_snapshot_root_sha256", terrainSnapshotRootSha256);
    root.addProperty("composed_plan_root_sha256", composedPlanRootSha256);
    root.addProperty("corridor_network_root_sha256", corridorNetworkRootSha256);
    root.addProperty("reservations_root_sha256", reservationsRootSha256);

    JsonObject catalog = new JsonObject();
    catalog.addProperty("catalog_id", catalogGenerationPin.catalogId());
    catalog.addProperty("generation", catalogGenerationPin.generation());
    catalog.addProperty("root_sha256", catalogGenerationPin.rootSha256());
    root.add("catalog_generation_pin", catalog);

    JsonArray encodedLinks = new JsonArray();
    for (LinkRoot link : links) {
      JsonObject encoded = new JsonObject();
      encoded.addProperty("link_id", link.linkId());
      encoded.addProperty("validation_root_sha256", link.validationRootSha256());
      encoded.addProperty("engineering_root_sha256", link.engineeringRootSha256());
      encodedLinks.add(encoded);
    }
    root.add("links", encodedLinks);

    JsonArray encodedPads = new JsonArray();
    for (PadElevation pad : pads) {
      JsonObject encoded = new JsonObject();
      encoded.addProperty("pad_id", pad.padId());
      encoded.addProperty("origin_x", pad.originX());
      encoded.addProperty("origin_z", pad.originZ());
      encoded.addProperty("width_cells", pad.widthCells());
      encoded.addProperty("depth_cells", pad.depthCells());
      encoded.addProperty("surface_y", pad.surfaceY());
      encodedPads.add(encoded);
    }
    root.add("pads", encodedPads);
    // Written last, after all the content it covers.
    root.addProperty("sidecar_root_sha256", sidecarRootSha256);
    return GSON.toJson(root);
  }

  public static TerracedCityPlanSidecar parse(byte[] utf8Json) {
    Objects.requireNonNull(utf8Json, "terraced sidecar JSON");
    // An empty array is rejected here too, even though the message mentions only the budget.
    if (utf8Json.length == 0 || utf8Json.length > MAX_JSON_BYTES) {
      throw new IllegalArgumentException("Terraced sidecar JSON exceeds byte budget");
    }
    try {
      // Decoding with REPORT makes malformed or unmappable bytes throw instead of being silently
      // replaced by U+FFFD, as a plain String decode would do.
      String decoded = StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(utf8Json))
          .toString();
      return parse(decoded);
    } catch (CharacterCodingException malformed) {
      throw new IllegalArgumentException("Terraced sidecar is not valid UTF-8", malformed);
    }
  }

  public static TerracedCityPlanSidecar parse(String json) {
    Objects.requireNonNull(json, "terraced sidecar JSON");
    // The length check here is in UTF-16 chars, so this overload applies its own budget even when
    // called directly.
    if (json.isEmpty() || json.length() > MAX_JSON_CHARACTERS) {
      throw new IllegalArgumentException("Terraced sidecar JSON is empty or exceeds budget");
    }
    // The syntax, budget and duplicate-name checks all happen inside strictObject before any field
    // is read.
    JsonObject root = strictObject(json);
    requireFields(root, ROOT_FIELDS, "terraced sidecar");
    requireString(root, "schema", SCHEMA);
    // requireInt rejects forms like "2.0" or "2e0", so only the literal 2 passes.
    if (requireInt(root, "schema_version") != SCHEMA_VERSION) {
      throw new IllegalArgumentException("Unsupported terraced sidecar schema version");
    }
    requireString(root, "stage", STAGE);
    // Must be the JSON boolean false. The string "false", the number 0 or null are all rejected.
    JsonElement runtime = root.get("runtime_eligible");
    if (runtime == null
        || !runtime.isJsonPrimitive()
        || !runtime.getAsJsonPrimitive().isBoolean()
        || runtime.getAsBoolean()) {
      throw new IllegalArgumentException(
          "Terraced sidecar runtime_eligible must be exactly false");
    }

    // The CatalogGenerationPin constructor then enforces the fixed ID, a positive generation and a
    // lowercase digest.
    JsonObject catalogObject =
        exactObject(root.get("catalog_generation_pin"), CATALOG_FIELDS, "catalog generation pin");
    CatalogGenerationPin catalog =
        new CatalogGenerationPin(
            requireString(catalogObject, "catalog_id"),
            requireInt(catalogObject, "generation"),
            requireString(catalogObject, "root_sha256"));
    // An empty array fails here, matching the constructor's minimum of one link and one pad.
    JsonArray rawLinks = requireArray(root, "links", MAX_LINKS);
    List<LinkRoot> links = new ArrayList<>(rawLinks.size());
    for (JsonElement element : rawLinks) {
      JsonObject link = exactObject(element, LINK_FIELDS, "link root");
      links.add(
          new LinkRoot(
              requireString(link, "link_id"),
              requireString(link, "validation_root_sha256"),
              requireString(link, "engineering_root_sha256")));
    }
    JsonArray rawPads = requireArray(root, "pads", MAX_PADS);
    List<PadElevation> pads = new ArrayList<>(rawPads.size());
    for (JsonElement element : rawPads) {
      JsonObject pad = exactObject(element, PAD_FIELDS, "pad elevation");
      pads.add(
          new PadElevation(
              requireString(pad, "pad_id"),
              requireInt(pad, "origin_x"),
              requireInt(pad, "origin_z"),
              requireInt(pad, "width_cells"),
              requireInt(pad, "depth_cells"),
              requireInt(pad, "surface_y")));
    }
    // The constructor does the remaining range and format checks and recomputes the root. Any
    // change to stored content that does not also update sidecar_root_sha256 is rejected there.
    return new TerracedCityPlanSidecar(
        requireString(root, "city_id"),
        requireString(root, "biome_id"),
        requireLong(root, "world_seed"),
        requireLong(root, "planning_seed"),
        requireInt(root, "terrain_minimum_y"),
        requireInt(root, "terrain_maximum_y"),
        requireString(root, "terrain_snapshot_root_sha256"),
        requireString(root, "composed_plan_root_sha256"),
        requireString(root, "corridor_network_root_sha256"),
        requireString(root, "reservations_root_sha256"),
        catalog,
        links,
        pads,
        requireString(root, "sidecar_root_sha256"));
  }

  /**
   * Verifies bounds, catalog pin, each required component digest and the full link and pad lists
   * against the plan. Any single difference throws.
   */
  private void requireExactPlanClosure(TerracedCityPlanComposer.Plan plan) {
    if (terrainMinimumY != plan.terrainMinimumY()
        || terrainMaximumY != plan.terrainMaximumY()) {
      throw new IllegalArgumentException("Sidecar terrain bounds differ from composer plan");
    }
    if (catalogGenerationPin.generation() != plan.catalogPin().generation()
        || !catalogGenerationPin.rootSha256().equals(plan.catalogPin().rootSha256())) {
      throw new IllegalArgumentException("Sidecar catalog pin differs from composer plan");
    }
    // Keyed by type, then ID, through ComponentKey.compareTo. putIfAbsent returns the earlier
    // digest when a key repeats, which marks a duplicate.
    TreeMap<ComponentKey, String> components = new TreeMap<>();
    for (TerracedCityPlanComposer.ComponentRoot component : plan.componentRoots()) {
      if (components.putIfAbsent(
              new ComponentKey(component.type(), component.id()), component.sha256())
          != null) {
        throw new IllegalArgumentException("Composer plan has duplicate component root");
      }
    }
    requireComponent(
        components,
        TerracedCityPlanComposer.ComponentType.TERRAIN_SNAPSHOT,
        cityId,
        terrainSnapshotRootSha256);
    requireComponent(
        components,
        TerracedCityPlanComposer.ComponentType.CORRIDOR_NETWORK,
        cityId,
        corridorNetworkRootSha256);
    requireComponent(
        components,
        TerracedCityPlanComposer.ComponentType.CITY_RESERVATIONS,
        cityId,
        reservationsRootSha256);
    // Each link also needs a LOCAL_ROAD_ENGINEERING component under its own link ID whose digest
    // equals the link's engineering root.
    for (LinkRoot link : links) {
      requireComponent(
          components,
          TerracedCityPlanComposer.ComponentType.LOCAL_ROAD_ENGINEERING,
          link.linkId(),
          link.engineeringRootSha256());
    }
    List<LinkRoot> expectedLinks =
        plan.engineeringBindings().stream()
            .map(
                binding ->
                    new LinkRoot(
                        binding.linkId(),
                        binding.validationRootSha256(),
                        binding.engineeringRootSha256()))
            .toList();
    // List.equals is order-sensitive and uses record equality, so every ID and digest must match
    // at the same position.
    if (!links.equals(expectedLinks)) {
      throw new IllegalArgumentException("Sidecar link roots differ from composer plan");
    }
    List<PadElevation> expectedPads =
        plan.terrainPads().stream()
            .map(
                pad ->
                    new PadElevation(
                        pad.id(),
                        pad.origin().x(),
                        pad.origin().z(),
                        pad.width(),
                        pad.depth(),
                        pad.surfaceY()))
            .toList();
    if (!pads.equals(expectedPads)) {
      throw new IllegalArgumentException("Sidecar pad geometry differs from composer plan");
    }
  }

  /**
   * Scans every component and needs exactly one match. Zero matches throw "lacks", two matches
   * throw "duplicate", and only a single match returns its digest.
   */
  private static String componentRoot(
      TerracedCityPlanComposer.Plan plan,
      TerracedCityPlanComposer.ComponentType type,
      String id) {
    String result = null;
    for (TerracedCityPlanComposer.ComponentRoot component : plan.componentRoots()) {
      if (component.type() == type && component.id().equals(id)) {
        if (result != null) {
          throw new IllegalArgumentException("Composer plan has duplicate component root");
        }
        result = component.sha256();
      }
    }
    if (result == null) {
      throw new IllegalArgumentException("Composer plan lacks " + type + " component root");
    }
    return result;
  }

  private static void requireComponent(
      TreeMap<ComponentKey, String> components,
      TerracedCityPlanComposer.ComponentType type,
      String id,
      String root) {
    // A missing key yields null from get, so equals is false and the check throws just as it would
    // for a differing digest.
    if (!root.equals(components.get(new ComponentKey(type, id)))) {
      throw new IllegalArgumentException("Sidecar differs from " + type + " component root");
    }
  }

  /**
   * Hashes the domain prefix, then each field as a tagged, type-marked, length-prefixed entry in a
   * fixed order. List counts precede list entries, and lists are hashed in their sorted order.
   */
  private String calculateRootSha256() {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      digest.update(ROOT_DOMAIN);
      stringField(digest, "schema", SCHEMA);
      intField(digest, "schema_version", SCHEMA_VERSION);
      stringField(digest, "stage", STAGE);
      booleanField(digest, "runtime_eligible", false);
      stringField(digest, "city_id", cityId);
      stringField(digest, "biome_id", biomeId);
      longField(digest, "world_seed", worldSeed);
      longField(digest, "planning_seed", planningSeed);
      intField(digest, "terrain_minimum_y", terrainMinimumY);
      intField(digest, "terrain_maximum_y", terrainMaximumY);
      stringField(digest, "terrain_snapshot_root_sha256", terrainSnapshotRootSha256);
      stringField(digest, "composed_plan_root_sha256", composedPlanRootSha256);
      stringField(digest, "corridor_network_root_sha256", corridorNetworkRootSha256);
      stringField(digest, "reservations_root_sha256", reservationsRootSha256);
      stringField(digest, "catalog_id", catalogGenerationPin.catalogId());
      intField(digest, "catalog_generation", catalogGenerationPin.generation());
      stringField(digest, "catalog_root_sha256", catalogGenerationPin.rootSha256());
      // The count fixes where the link entries end, so moving an entry between the link and pad
      // sections changes the digest.
      intField(digest, "link_count", links.size());
      for (LinkRoot link : links) {
        stringField(digest, "link_id", link.linkId());
        stringField(digest, "validation_root_sha256", link.validationRootSha256());
        stringField(digest, "engineering_root_sha256", link.engineeringRootSha256());
      }
      intField(digest, "pad_count", pads.size());
      for (PadElevation pad : pads) {
        stringField(digest, "pad_id", pad.padId());
        intField(digest, "origin_x", pad.originX());
        intField(digest, "origin_z", pad.originZ());
        intField(digest, "width_cells", pad.widthCells());
        intField(digest, "depth_cells", pad.depthCells());
        intField(digest, "surface_y", pad.surfaceY());
      }
      // HexFormat.of() emits lowercase hex, so the result always satisfies the SHA256 pattern used
      // when it is read back.
      return HexFormat.of().formatHex(digest.digest());
    } catch (NoSuchAlgorithmException impossible) {
      throw new IllegalStateException("JVM has no SHA-256 implementation", impossible);
    }
  }

  /**
   * Runs a streaming scan first over the same text in strict mode, so the tree parse only sees
   * input that has already passed the budget, depth and duplicate-name checks.
   */
  private static JsonObject strictObject(String json) {
    scanStrictJson(json);
    try (JsonReader reader = new JsonReader(new StringReader(json))) {
      reader.setStrictness(Strictness.STRICT);
      JsonElement parsed = JsonParser.parseReader(reader);
      // Rejects extra input after the first value, as in "{} {}", and any root that is not an
      // object, as in "[]".
      if (reader.peek() != JsonToken.END_DOCUMENT || !parsed.isJsonObject()) {
        throw new IllegalArgumentException("Terraced sidecar must be one object with no trailing input");
      }
      return parsed.getAsJsonObject();
    } catch (IOException | IllegalStateException | JsonParseException failure) {
      throw new IllegalArgumentException("Malformed terraced sidecar JSON", failure);
    }
  }

  /**
   * Walks the tokens without building a tree, enforcing depth, token count, per-array size and
   * unique names per object. It stops at the first violation.
   */
  private static void scanStrictJson(String json) {
    try (JsonReader reader = new JsonReader(new StringReader(json))) {
      reader.setStrictness(Strictness.STRICT);
      ScanBudget budget = new ScanBudget();
      scanValue(reader, 0, budget);
      if (reader.peek() != JsonToken.END_DOCUMENT) {
        throw new IllegalArgumentException("Terraced sidecar has trailing input");
      }
    } catch (IOException | IllegalStateException | JsonParseException failure) {
      throw new IllegalArgumentException("Malformed terraced sidecar JSON", failure);
    }
  }

  /**
   * The depth limit is exclusive of 16: the root object is depth 0, and a real sidecar reaches
   * depth 3 at a pad's numeric field (root, pads array, pad object, number).
   */
  private static void scanValue(JsonReader reader, int depth, ScanBudget budget) throws IOException {
    budget.token();
    if (depth > 16) {
      throw new IllegalArgumentException("Terraced sidecar nesting exceeds budget");
    }
    switch (reader.peek()) {
      case BEGIN_OBJECT -> {
        reader.beginObject();
        // A fresh set per object, so a name may repeat across different objects but not within
        // one.
        Set<String> names = new HashSet<>();
        while (reader.hasNext()) {
          String name = reader.nextName();
          if (!names.add(name)) {
            throw new IllegalArgumentException("Terraced sidecar contains duplicate field " + name);
          }
          budget.token();
          scanValue(reader, depth + 1, budget);
        }
        reader.endObject();
      }
      case BEGIN_ARRAY -> {
        reader.beginArray();
        int members = 0;
        while (reader.hasNext()) {
          // Post-increment allows exactly MAX_PADS elements; the next element throws. This cap
          // applies to every array at every depth.
          if (members++ >= MAX_PADS) {
            throw new IllegalArgumentException("Terraced sidecar array cardinality exceeds scan budget");
          }
          scanValue(reader, depth + 1, budget);
        }
        reader.endArray();
      }
      // Numbers are consumed as text with no numeric conversion, so oversized values pass here and
      // fail later in requireLong.
      case STRING, NUMBER -> reader.nextString();
      case BOOLEAN -> reader.nextBoolean();
      case NULL -> reader.nextNull();
      // Rejects any other token appearing where a value is expected.
      default -> throw new IllegalArgumentException("Unexpected terraced sidecar token");
    }
  }

  /**
   * One instance per scan, shared through the whole recursion. Post-increment allows exactly
   * MAX_JSON_TOKENS calls, and the following call throws.
   */
  private static final class ScanBudget {
    private int tokens;

    void token() {
      if (tokens++ >= MAX_JSON_TOKENS) {
        throw new IllegalArgumentException("Terraced sidecar token budget exceeded");
      }
    }
  }

  private static JsonObject exactObject(
      JsonElement element, Set<String> expectedFields, String subject) {
    // A null element means the member is absent, which fails the same way as a non-object value.
    if (element == null || !element.isJsonObject()) {
      throw new IllegalArgumentException(subject + " is not an object");
    }
    JsonObject object = element.getAsJsonObject();
    requireFields(object, expectedFields, subject);
    return object;
  }

  private static void requireFields(JsonObject object, Set<String> fields, String subject) {
    // Set equality on names catches missing and extra members at once, and the message lists both
    // sets.
    if (!object.keySet().equals(fields)) {
      throw new IllegalArgumentException(
          subject + " fields differ; expected=" + fields + ", actual=" + object.keySet());
    }
  }

  private static JsonArray requireArray(JsonObject owner, String field, int maximum) {
    JsonElement element = owner.get(field);
    if (element == null || !element.isJsonArray()) {
      throw new IllegalArgumentException(field + " is not an array");
    }
    JsonArray result = element.getAsJsonArray();
    if (result.isEmpty() || result.size() > maximum) {
      throw new IllegalArgumentException(field + " cardinality is outside bounds");
    }
    return result;
  }

  private static String requireString(JsonObject owner, String field) {
    JsonElement element = owner.get(field);
    // Only a JSON string is accepted. A number or boolean is rejected even though getAsString
    // could render it as text.
    if (element == null
        || !element.isJsonPrimitive()
        || !element.getAsJsonPrimitive().isString()) {
      throw new IllegalArgumentException(field + " is not a string");
    }
    String result = element.getAsString();
    // Strings over MAX_ID_LENGTH fail before the constructors apply their own pattern checks.
    if (result.length() > MAX_ID_LENGTH && !SHA256.matcher(result).matches()) {
      throw new IllegalArgumentException(field + " string exceeds budget");
    }
    return result;
  }

  private static void requireString(JsonObject owner, String field, String expected) {
    // Exact, case-sensitive comparison: "Schema" or a trailing space fails.
    if (!expected.equals(requireString(owner, field))) {
      throw new IllegalArgumentException(field + " has an unsupported value");
    }
  }

  private static int requireInt(JsonObject owner, String field) {
    // Read as a long first, so 2147483648 is rejected as out of range rather than wrapping to a
    // negative int.
    long value = requireLong(owner, field);
    if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
      throw new IllegalArgumentException(field + " is outside the integer range");
    }
    return (int) value;
  }

  private static long requireLong(JsonObject owner, String field) {
    JsonElement element = owner.get(field);
    if (element == null
        || !element.isJsonPrimitive()
        || !element.getAsJsonPrimitive().isNumber()) {
      throw new IllegalArgumentException(field + " is not a number");
    }
    // For a parsed number this is its source text, so "1.0" or "1e3" reach the pattern check
    // unchanged.
    String value = element.getAsString();
    if (!CANONICAL_INTEGER.matcher(value).matches()) {
      throw new IllegalArgumentException(field + " is not a canonical integer");
    }
    try {
      // A value with canonical digits can still overflow, as 9223372036854775808 does; it fails
      // here.
      return Long.parseLong(value);
    } catch (NumberFormatException failure) {
      throw new IllegalArgumentException(field + " is outside the long range", failure);
    }
  }

  private static String requireSha256(String value, String subject) {
    if (value == null || !SHA256.matcher(value).matches()) {
      throw new IllegalArgumentException(subject + " is not a lowercase SHA-256 digest");
    }
    return value;
  }

  private static String requireDtcId(String value, String subject) {
    // The length check runs before the pattern so an oversized value is rejected without regex
    // work.
    if (value == null || value.length() > MAX_ID_LENGTH || !DTC_ID.matcher(value).matches()) {
      throw new IllegalArgumentException(subject + " ID is not canonical");
    }
    return value;
  }

  private static String requireResourceId(String value, String subject) {
    if (value == null
        || value.length() > MAX_ID_LENGTH
        || !RESOURCE_ID.matcher(value).matches()) {
      throw new IllegalArgumentException(subject + " ID is not canonical");
    }
    return value;
  }

  private static <T> List<T> canonicalDistinct(
      List<T> source, int maximum, String subject, Function<T, String> id) {
    // Takes the count from size(), then copies by iterating, and requires both to agree before
    // sorting.
    Objects.requireNonNull(source, subject);
    int declared = source.size();
    if (declared < 1 || declared > maximum) {
      throw new IllegalArgumentException(subject + " cardinality is outside bounds");
    }
    // Capacity is capped at 64 so a large reported size does not allocate up front.
    ArrayList<T> copy = new ArrayList<>(Math.min(declared, 64));
    Iterator<T> iterator = source.iterator();
    while (iterator.hasNext()) {
      // Stops a source whose iterator yields more than maximum elements, whatever size() reported.
      if (copy.size() >= maximum) {
        throw new IllegalArgumentException(subject + " actual iterator exceeds budget");
      }
      copy.add(Objects.requireNonNull(iterator.next(), subject + " contains null"));
    }
    if (copy.size() != declared) {
      throw new IllegalArgumentException(subject + " changed during snapshot");
    }
    // Sorting by the String ID puts duplicates next to each other, so one pass over neighbours
    // finds them. For example "b7_cities:b" and "b7_cities:a" come out a then b.
    copy.sort(Comparator.comparing(id));
    String previous = null;
    for (T value : copy) {
      String current = id.apply(value);
      if (current.equals(previous)) {
        throw new IllegalArgumentException(subject + " contains duplicate ID " + current);
      }
      previous = current;
    }
    // The returned list is unmodifiable and cannot change if the caller later alters its source.
    return List.copyOf(copy);
  }

  /**
   * Each entry is the length-prefixed tag, a one-byte type marker, then the value. The length
   * prefixes keep "ab"+"c" distinct from "a"+"bc".
   */
  private static void stringField(MessageDigest digest, String tag, String value) {
    bytes(digest, tag.getBytes(StandardCharsets.UTF_8));
    digest.update((byte) 0x01);
    bytes(digest, value.getBytes(StandardCharsets.UTF_8));
  }

  private static void intField(MessageDigest digest, String tag, int value) {
    bytes(digest, tag.getBytes(StandardCharsets.UTF_8));
    digest.update((byte) 0x02);
    // ByteBuffer defaults to big-endian. intField(d, "pad_count", 2) feeds 00 00 00 09, the nine
    // tag bytes, 02, then 00 00 00 02.
    digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(value).array());
  }

  private static void longField(MessageDigest digest, String tag, long value) {
    bytes(digest, tag.getBytes(StandardCharsets.UTF_8));
    digest.update((byte) 0x03);
    digest.update(ByteBuffer.allocate(Long.BYTES).putLong(value).array());
  }

  private static void booleanField(MessageDigest digest, String tag, boolean value) {
    bytes(digest, tag.getBytes(StandardCharsets.UTF_8));
    digest.update((byte) 0x04);
    // The type marker 0x04 is followed by a single byte, 1 for true and 0 for false.
    digest.update(value ? (byte) 1 : (byte) 0);
  }

  private static void bytes(MessageDigest digest, byte[] value) {
    // A four-byte big-endian length, then the raw bytes.
    digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(value.length).array());
    digest.update(value);
  }

  public record CatalogGenerationPin(String catalogId, int generation, String rootSha256) {
    public CatalogGenerationPin {
      // A null ID raises NullPointerException, while any other value except the single literal
      // raises IllegalArgumentException.
      catalogId = Objects.requireNonNull(catalogId, "catalog ID");
      if (!"b7_cities:catalog".equals(catalogId)) {
        throw new IllegalArgumentException("Unsupported catalog ID " + catalogId);
      }
      if (generation < 1) {
        throw new IllegalArgumentException("Catalog generation must be positive");
      }
      rootSha256 = requireSha256(rootSha256, "catalog generation root");
    }
  }

  /**
   * The link ID must be in the b7_cities namespace, and both digests must be lowercase SHA-256.
   */
  public record LinkRoot(
      String linkId, String validationRootSha256, String engineeringRootSha256) {
    public LinkRoot {
      linkId = requireDtcId(linkId, "corridor link");
      validationRootSha256 = requireSha256(validationRootSha256, "corridor validation root");
      engineeringRootSha256 = requireSha256(engineeringRootSha256, "corridor engineering root");
    }
  }

  public record PadElevation(
      String padId, int originX, int originZ, int widthCells, int depthCells, int surfaceY) {
    public PadElevation {
      padId = requireDtcId(padId, "terrain pad");
      // Each side is 1 to 4,096 cells, with area at most 1,048,576: 4,096 by 256 passes, 4,096 by
      // 512 fails. The origin must lie within ±30,000,000.
      if (widthCells < 1
          || widthCells > 4_096
          || depthCells < 1
          || depthCells > 4_096
          || (long) widthCells * depthCells > 1_048_576L
          || Math.abs((long) originX) > 30_000_000L
          || Math.abs((long) originZ) > 30_000_000L) {
        throw new IllegalArgumentException("Terrain pad dimensions are outside bounds");
      }
      // Computes the last covered cell inclusively, in long to avoid overflow. Origin 29,999,990
      // with width 20 ends at 30,000,009 and is rejected.
      long maximumX = (long) originX + widthCells - 1L;
      long maximumZ = (long) originZ + depthCells - 1L;
      if (Math.abs(maximumX) > 30_000_000L || Math.abs(maximumZ) > 30_000_000L) {
        throw new IllegalArgumentException("Terrain pad footprint is outside world bounds");
      }
    }
  }

  /**
   * Orders by enum ordinal, then ID string. TreeMap lookups in requireExactPlanClosure rely on
   * this compareTo rather than on record equality.
   */
  private record ComponentKey(
      TerracedCityPlanComposer.ComponentType type, String id) implements Comparable<ComponentKey> {
    @Override
    public int compareTo(ComponentKey other) {
      int comparison = type.compareTo(other.type);
      return comparison != 0 ? comparison : id.compareTo(other.id);
    }
  }

  @Override
  public boolean equals(Object other) {
    // Compares every stored field including the root, consistent with hashCode below.
    return other instanceof TerracedCityPlanSidecar value
        && cityId.equals(value.cityId)
        && biomeId.equals(value.biomeId)
        && worldSeed == value.worldSeed
        && planningSeed == value.planningSeed
        && terrainMinimumY == value.terrainMinimumY
        && terrainMaximumY == value.terrainMaximumY
        && terrainSnapshotRootSha256.equals(value.terrainSnapshotRootSha256)
        && composedPlanRootSha256.equals(value.composedPlanRootSha256)
        && corridorNetworkRootSha256.equals(value.corridorNetworkRootSha256)
        && reservationsRootSha256.equals(value.reservationsRootSha256)
        && catalogGenerationPin.equals(value.catalogGenerationPin)
        && links.equals(value.links)
        && pads.equals(value.pads)
        && sidecarRootSha256.equals(value.sidecarRootSha256);
  }

  @Override
  public int hashCode() {
    return Objects.hash(
        cityId,
        biomeId,
        worldSeed,
        planningSeed,
        terrainMinimumY,
        terrainMaximumY,
        terrainSnapshotRootSha256,
        composedPlanRootSha256,
        corridorNetworkRootSha256,
        reservationsRootSha256,
        catalogGenerationPin,
        links,
        pads,
        sidecarRootSha256);
  }
}
