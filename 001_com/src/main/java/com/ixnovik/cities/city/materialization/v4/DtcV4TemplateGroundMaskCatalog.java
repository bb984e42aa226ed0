/*
 * Loads JSON manifests of template natural-ground masks and serves the mask of one building. Each
 * manifest is tied to a catalog root signature and pinned by the SHA-256 of its raw bytes, and
 * every structural rule, count and evidence total in it is checked. catalogForRoot maps a snapshot
 * signature to a Catalog that the holder classes load lazily on first use; parse builds the
 * Catalog, then a BuildingMask per building, a PartMask per part and a Row per z line. bind
 * requires the snapshot's building set to equal the manifest's, checks the definition digest, then
 * calls validateAgainst on the projected parts. Every failed check throws IllegalArgumentException
 * through require, so no partly checked mask is returned.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.catalog.BuildingDefinition;
import com.ixnovik.cities.catalog.CatalogSnapshot;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;

/** Validates the hash-bound natural-ground masks of catalog building
 * templates against the bound catalog root. */
public final class DtcV4TemplateGroundMaskCatalog {
  /**
   * Manifest path that Holder loads for ROOT36; the other roots use suffixed paths.
   */
  static final String RESOURCE =
      "/data/b7_cities/city_planning/template_natural_ground_masks_v1.json";
  /**
   * Its byte bound is ROOT37_MASK_BYTES rather than MAX_RESOURCE_BYTES; see maximumResourceBytes.
   */
  static final String ROOT37_RESOURCE =
      "/data/b7_cities/city_planning/template_natural_ground_masks_root37_v1.json";
  static final String ROOT35_RESOURCE =
      "/data/b7_cities/city_planning/template_natural_ground_masks_root35_v1.json";
  /**
   * Loaded only through ShippedHolder, paired with SHIPPED_MASK_SHA256.
   */
  static final String SHIPPED_RESOURCE =
      "/data/b7_cities/city_planning/template_natural_ground_masks_shipped_v1.json";
  /**
   * Catalog root signatures are compared with equals against CatalogSnapshot.signature() in
   * catalogForRoot, and against the parsed catalog_root_sha256 in the count-bound methods.
   */
  static final String ROOT35 =
      "64489e36127a76e309bfda175824e1a3733431510affb2a6737761a13b2c9d09";
  /** Root of the catalog generation this project ships (data/b7_cities/catalog/generations); its manifest is
   * computed from that generation's index and structure files by 001_com/tools/CatalogGeneration.java. */
  static final String SHIPPED_ROOT =
      "5f00e81f727a622ee35a0a523df4f9dc9ee79ee822d3678037910ab4f6120773";
  static final String ROOT36 =
      "20251c970a1c622fd6f4e3c8b95578e37d4c48f9ed90d2bbdb93dda538480c31";

  static final String ROOT37 =
      "5ae15a92f8d60be46cf4337d76a4ecc717b9c029ba06cba16302e44cd97a46fc";
  /**
   * Expected SHA-256 digests of raw manifest bytes, compared by loadResource before parsing, so
   * changing any byte of a manifest, even whitespace, requires updating the matching constant.
   */
  private static final String ROOT37_MASK_SHA256 =
      "91414598a992cd6e8ba49227920b0b58c8054eaa9cff9f225acd67853a8092ff";
  /**
   * Exact upper bound for the root37 manifest; loadResource reads one byte more than this, so a
   * file that grows by even one byte fails the size check before hashing.
   */
  private static final int ROOT37_MASK_BYTES = 1_634_164;
  private static final String SHIPPED_MASK_SHA256 =
      "030cdcdf9fec90d2a1e5362163e37e5d6af9c8cdd360733527005544e9de8621";
  private static final String ROOT35_MASK_SHA256 =
      "8e1c6cc3ecc97c885daa4412f7d590555a3b48031fe7425551371502cda5887b";
  private static final String ROOT36_MASK_SHA256 =
      "c24711af9667ffcd585619e7db205d9409d939d8895f072f9315acf57c96fa19";
  /**
   * Manifest schema and status must match these strings exactly; any other value rejects the whole
   * manifest.
   */
  private static final String SCHEMA =
      "dtc-template-natural-ground-masks-v1";
  private static final String STATUS = "ACTIVE_HASH_BOUND";
  /**
   * Certificate schema and status, also matched exactly, in validateVegetationCertificate.
   */
  private static final String VEGETATION_CERTIFICATE_SCHEMA =
      "dtc-template-natural-ground-vegetation-certificate-v1";
  private static final String VEGETATION_CERTIFICATE_STATUS =
      "REVIEWED_FAIL_CLOSED";
  /**
   * 2 MiB, that is 2,097,152 bytes: the read bound for every manifest except root37, and the bound
   * in parseForTesting.
   */
  private static final int MAX_RESOURCE_BYTES = 2 * 1024 * 1024;
  /**
   * Default caps: MAX_BUILDINGS and MAX_PARTS bound manifest totals for roots without a larger
   * cap, and MAX_PARTS also caps each building's part_count; the cell, run and component caps
   * bound each count read from JSON before it is summed with Math.addExact.
   */
  private static final int MAX_BUILDINGS = 128;
  private static final int MAX_PARTS = 512;
  private static final int MAX_NATURAL_CELLS = 256 * 1024;
  private static final int MAX_RUNS = 128 * 1024;
  private static final int MAX_VEGETATION_COMPONENTS = 4_096;
  /**
   * Lowercase only, matching HexFormat.of() output, so uppercase hex digests in a manifest are
   * rejected.
   */
  private static final Pattern SHA256 =
      Pattern.compile("[0-9a-f]{64}");
  /**
   * The policy's vegetation_cover_block_ids must equal this set exactly, and
   * isPermittedVegetationCover answers from it, so manifest validation and runtime checks share
   * one allowlist.
   */
  private static final Set<String> VEGETATION_COVER_BLOCK_IDS = Set.of(
      "minecraft:azure_bluet",
      "minecraft:birch_leaves",
      "minecraft:dandelion",
      "minecraft:dark_oak_leaves",
      "minecraft:jungle_leaves",
      "minecraft:jungle_log",
      "minecraft:jungle_wood",
      "minecraft:large_fern",
      "minecraft:oak_leaves",
      "minecraft:oak_log",
      "minecraft:orange_tulip",
      "minecraft:oxeye_daisy",
      "minecraft:pink_tulip",
      "minecraft:poppy",
      "minecraft:red_tulip",
      "minecraft:short_grass",
      "minecraft:spruce_leaves",
      "minecraft:spruce_log",
      "minecraft:tall_grass",
      "minecraft:vine",
      "minecraft:white_tulip");
  /**
   * Compared only against the manifest's tree_leaf_block_ids in validatePolicy.
   */
  private static final Set<String> TREE_LEAF_BLOCK_IDS = Set.of(
      "minecraft:birch_leaves",
      "minecraft:dark_oak_leaves",
      "minecraft:jungle_leaves",
      "minecraft:oak_leaves",
      "minecraft:spruce_leaves");
  /**
   * Compared against tree_trunk_block_ids; it lists acacia and birch logs that the vegetation
   * cover set does not.
   */
  private static final Set<String> TREE_TRUNK_BLOCK_IDS = Set.of(
      "minecraft:acacia_log",
      "minecraft:acacia_wood",
      "minecraft:birch_log",
      "minecraft:birch_wood",
      "minecraft:dark_oak_log",
      "minecraft:dark_oak_wood",
      "minecraft:jungle_log",
      "minecraft:jungle_wood",
      "minecraft:oak_log",
      "minecraft:oak_wood",
      "minecraft:spruce_log",
      "minecraft:spruce_wood");

  /**
   * Static members only; no instances are made.
   */
  private DtcV4TemplateGroundMaskCatalog() {
  }

  /**
   * Returns the manifest mask for one building after checking that the manifest belongs to the
   * snapshot's catalog root, covers exactly the snapshot's buildings, holds the same definition
   * digest and still matches the projected part slices. The first call for a root may load, hash
   * and parse manifests.
   */
  static BuildingMask bind(
      CatalogSnapshot snapshot,
      BuildingDefinition definition,
      List<DtcV4CatalogTemplatePlan.PartSlice> parts) {
    CatalogSnapshot boundSnapshot = Objects.requireNonNull(
        snapshot,
        "catalog snapshot");
    BuildingDefinition boundDefinition = Objects.requireNonNull(
        definition,
        "building definition");
    // List.copyOf also rejects null elements, so a null slice fails here rather than inside
    // validateAgainst.
    List<DtcV4CatalogTemplatePlan.PartSlice> boundParts = List.copyOf(
        Objects.requireNonNull(parts, "projected structure parts"));
    // Throws for a root without a manifest before any building is looked at.
    Catalog catalog = catalogForRoot(boundSnapshot.signature());
    // Duplicate snapshot IDs are rejected here because the set comparison below would otherwise
    // hide them.
    LinkedHashSet<ResourceLocation> catalogIds = new LinkedHashSet<>();
    for (BuildingDefinition snapshotBuilding : boundSnapshot.buildings()) {
      require(
          catalogIds.add(snapshotBuilding.id()),
          "Catalog snapshot duplicates building "
              + snapshotBuilding.id());
    }
    // Set equality ignores order, so the snapshot may list buildings in any order, but an extra or
    // missing building on either side fails.
    require(
        catalogIds.equals(catalog.buildings().keySet()),
        "Template-ground manifest building closure differs from "
            + "the catalog snapshot");
    // After the set check every snapshot building has a mask, so a miss here means the
    // definition's ID is not among the snapshot's buildings.
    BuildingMask mask = catalog.buildings().get(boundDefinition.id());
    require(
        mask != null,
        "Template-ground manifest omits catalog building "
            + boundDefinition.id());
    // The digest covers the UTF-8 bytes of the definition's source JSON, so any textual change,
    // including whitespace, rejects the mask.
    require(
        mask.definitionSha256().equals(
            sha256(boundDefinition.sourceJson()
                .getBytes(StandardCharsets.UTF_8))),
        "Template-ground definition digest changed for "
            + boundDefinition.id());
    // The mask was checked on its own when parsed; this ties it to the template sizes, digests and
    // ground plane of the given parts.
    mask.validateAgainst(boundParts);
    return mask;
  }

  /**
   * Exact string membership: "minecraft:oak_leaves" passes, "minecraft:birch_log" does not, and
   * null throws NullPointerException.
   */
  static boolean isPermittedVegetationCover(String blockId) {
    return VEGETATION_COVER_BLOCK_IDS.contains(
        Objects.requireNonNull(blockId, "cover block ID"));
  }

  /**
   * Builds a test mask with no natural cells, so every part gets an empty plane and no rows.
   */
  static BuildingMask fixedOnlyForTesting(
      ResourceLocation buildingId,
      int groundLevel,
      List<DtcV4CatalogTemplatePlan.PartSlice> parts) {
    return forTesting(buildingId, groundLevel, parts, Map.of());
  }

  /**
   * Builds a mask from explicit template-local cells keyed by part index, without a manifest.
   * Cells of one part must lie in one y plane inside the template size. They are grouped into rows
   * and runs as parse expects, and the result passes validateAgainst, so groundLevel must equal
   * the slice's minimum y plus the chosen plane.
   */
  static BuildingMask forTesting(
      ResourceLocation buildingId,
      int groundLevel,
      List<DtcV4CatalogTemplatePlan.PartSlice> parts,
      Map<Integer, Set<CityBuildingMetadataAdapter.LocalPosition>>
          naturalCellsByPart) {
    ResourceLocation id = Objects.requireNonNull(buildingId, "test building ID");
    List<DtcV4CatalogTemplatePlan.PartSlice> mappedParts =
        List.copyOf(Objects.requireNonNull(parts, "test structure parts"));
    Map<Integer, Set<CityBuildingMetadataAdapter.LocalPosition>> explicitCells =
        Map.copyOf(Objects.requireNonNull(
            naturalCellsByPart,
            "explicit test natural cells"));
    // Keys outside 0..parts.size()-1 are rejected; parts absent from the map get no cells.
    require(explicitCells.keySet().stream().allMatch(
        index -> index != null && index >= 0
            && index < mappedParts.size()),
        "Explicit test mask references an unknown part");
    ArrayList<PartMask> partMasks = new ArrayList<>(mappedParts.size());
    int cellTotal = 0;
    for (int partIndex = 0; partIndex < mappedParts.size(); partIndex++) {
      DtcV4CatalogTemplatePlan.PartSlice slice =
          mappedParts.get(partIndex);
      // validateAgainst demands the same contiguous order, so it is checked here first with a
      // message for test input.
      require(
          slice.index() == partIndex,
          "Synthetic test part indices are not contiguous");
      // Copying to a set drops duplicate positions, so cells.size() counts each cell once.
      Set<CityBuildingMetadataAdapter.LocalPosition> cells = Set.copyOf(
          explicitCells.getOrDefault(partIndex, Set.of()));
      HashMap<Integer, ArrayList<Integer>> rows = new HashMap<>();
      OptionalInt localY = OptionalInt.empty();
      for (CityBuildingMetadataAdapter.LocalPosition cell : cells) {
        Objects.requireNonNull(cell, "explicit test natural cell");
        // Each coordinate must lie in 0..size-1 on its axis, where size lists the x, y and z
        // extents in that order.
        require(
            cell.x() >= 0
                && cell.x() < slice.template().size().get(0)
                && cell.y() >= 0
                && cell.y() < slice.template().size().get(1)
                && cell.z() >= 0
                && cell.z() < slice.template().size().get(2),
            "Explicit test natural cell escapes its part");
        // The first cell fixes the plane and every later cell must share its y; a part with no
        // cells keeps an empty plane.
        if (localY.isPresent()) {
          require(
              localY.getAsInt() == cell.y(),
              "Explicit test mask spans multiple local planes");
        } else {
          localY = OptionalInt.of(cell.y());
        }
        // Groups x values by z so each z becomes one Row.
        rows.computeIfAbsent(
            cell.z(),
            ignored -> new ArrayList<>()).add(cell.x());
      }
      ArrayList<Row> maskRows = new ArrayList<>();
      // Rows are emitted in ascending z, as parse requires of manifest rows.
      for (int z : rows.keySet().stream().sorted().toList()) {
        List<Integer> xs = rows.get(z).stream().distinct().sorted().toList();
        ArrayList<Integer> ranges = new ArrayList<>();
        // Collapse the sorted x values into inclusive start/end runs.
        int position = 0;
        // Example: x values 1, 2, 3, 5, 7, 8 give ranges 1,3 then 5,5 then 7,8, three runs
        // covering six cells.
        while (position < xs.size()) {
          int start = xs.get(position);
          int end = start;
          while (true) {
            position++;
            if (position >= xs.size() || xs.get(position) != end + 1) {
              break;
            }
            end = xs.get(position);
          }
          ranges.add(start);
          ranges.add(end);
        }
        maskRows.add(new Row(
            z,
            ranges.stream().mapToInt(Integer::intValue).toArray()));
      }
      // Math.addExact makes an int overflow throw ArithmeticException instead of wrapping.
      cellTotal = Math.addExact(cellTotal, cells.size());
      partMasks.add(new PartMask(
          partIndex,
          slice.template().sha256(),
          localY,
          cells.size(),
          maskRows));
    }
    BuildingMask mask = new BuildingMask(
        id,
        "0".repeat(64),
        groundLevel,
        cellTotal,
        partMasks);
    mask.validateAgainst(mappedParts);
    return mask;
  }

  /**
   * Picks the catalog for a root: the shipped root comes from ShippedHolder, every other known
   * root from Holder, and any other value throws IllegalArgumentException. The first touch of
   * Holder loads all of its manifests, so the first lookup of any Holder root pays for loading,
   * hashing and parsing each of them once.
   */
  static Catalog catalogForRoot(String catalogRoot) {
    // The parsed root is compared again, so a shipped manifest that declares another
    // catalog_root_sha256 fails here.
    if (SHIPPED_ROOT.equals(catalogRoot)) {
      Catalog catalog = ShippedHolder.CATALOG;
      require(SHIPPED_ROOT.equals(catalog.catalogRoot()),
          "Shipped template-ground manifest belongs to another catalog root");
      return catalog;
    }
    // These eight roots return their Holder catalogs directly.
    if ("064c2016471135ac4bd94d87f903c47b5fe3306fbfe9081ab10c14d355fbb8a7"
        .equals(catalogRoot)) return Holder.ROOT45_CATALOG;
    if ("d669c99e1ef99fe8c911b9e73121093609214979b5f386b88732b75aff033b98"
        .equals(catalogRoot)) return Holder.ROOT44_CATALOG;
    if ("d8e494cc50e0e718a1512485005982e5b187966c035dd114aae287a1bca746eb"
        .equals(catalogRoot)) return Holder.ROOT43_CATALOG;
    if ("7149a579af96a229f46711cfb0a3de1a54ec29cd11dba4b3c958563c26eb4a84"
        .equals(catalogRoot)) return Holder.ROOT42_CATALOG;
    if ("d132ceb1dd791c9929eb8b3f2455570e1ccd2a09742b8a0a872fd51ea70aeef6"
        .equals(catalogRoot)) return Holder.ROOT41_CATALOG;
    if ("5f193ba2a2a78bcab1a4764c6f68441c0edc5a4c7c7085ffb9270827d4c82fe3"
        .equals(catalogRoot)) return Holder.ROOT40_CATALOG;
    if ("66142dc7e3ed7239935c8d58d40df581054b7e0b3cf158a7c83aca833c0adf0f"
        .equals(catalogRoot)) return Holder.ROOT39_CATALOG;
    if ("b691f779f285e0daac4f977e9ea5b7c0797b21b7d59d73b115e7bb63ae0b8756"
        .equals(catalogRoot)) return Holder.ROOT38_CATALOG;
    // A null root gets this far because the equals calls above return false for null;
    // requireNonNull then throws NullPointerException.
    String boundRoot = Objects.requireNonNull(
        catalogRoot,
        "bound catalog root");
    // For root37, root36 and root35 the parsed catalog's declared root is compared again, so a
    // manifest that declares another root fails here.
    if (ROOT37.equals(boundRoot)) {
      Catalog catalog = Holder.ROOT37_CATALOG;
      require(ROOT37.equals(catalog.catalogRoot()),
          "Root37 template-ground manifest belongs to another catalog root");
      return catalog;
    }
    if (ROOT36.equals(boundRoot)) {
      Catalog catalog = Holder.ROOT36_CATALOG;
      require(ROOT36.equals(catalog.catalogRoot()),
          "Root36 template-ground manifest belongs to another catalog root");
      return catalog;
    }
    if (ROOT35.equals(boundRoot)) {
      Catalog catalog = Holder.ROOT35_CATALOG;
      require(ROOT35.equals(catalog.catalogRoot()),
          "Root35 template-ground manifest belongs to another catalog root");
      return catalog;
    }
    throw new IllegalArgumentException(
        "No exact template-ground manifest for bound catalog root " + boundRoot);
  }

  /**
   * Only root37 gets a bound equal to its exact byte size; every other resource gets 2 MiB.
   */
  private static int maximumResourceBytes(String resource) {
    return ROOT37_RESOURCE.equals(resource)
        ? ROOT37_MASK_BYTES
        : MAX_RESOURCE_BYTES;
  }

  /**
   * Reads a manifest from the classpath, bounds its size, checks the digest of its raw bytes and
   * only then parses it. A missing resource, an empty or oversize file, or a digest mismatch
   * throws IllegalArgumentException; I/O errors become IllegalStateException. Thrown from a
   * holder's static initializer, either surfaces as ExceptionInInitializerError, and later uses of
   * that holder fail with NoClassDefFoundError.
   */
  private static Catalog loadResource(String resource, String sha256) {
    try (InputStream stream =
        DtcV4TemplateGroundMaskCatalog.class.getResourceAsStream(resource)) {
      require(stream != null,
          "Template-ground manifest resource is missing: " + resource);
      int resourceBoundBytes = maximumResourceBytes(resource);
      // Reading bound + 1 bytes tells an oversize file apart from one of exactly bound bytes,
      // without reading the rest of the stream.
      byte[] bytes = stream.readNBytes(resourceBoundBytes + 1);
      require(bytes.length > 0 && bytes.length <= resourceBoundBytes,
          "Template-ground manifest is empty or exceeds its byte bound");
      // Hashing before parsing means only bytes with the expected digest ever reach the JSON
      // parser.
      require(sha256.equals(sha256(bytes)),
          "Template-ground manifest bytes differ: " + resource);
      return parse(bytes);
    } catch (IOException exception) {
      throw new IllegalStateException(
          "Could not read template-ground manifest",
          exception);
    }
  }

  /**
   * Parses caller bytes with the 2 MiB bound but no digest check; the clone keeps later writes to
   * the caller's array out of the parse.
   */
  static Catalog parseForTesting(byte[] bytes) {
    byte[] copy = Objects.requireNonNull(
        bytes,
        "template-ground manifest bytes").clone();
    require(
        copy.length > 0 && copy.length <= MAX_RESOURCE_BYTES,
        "Template-ground manifest is empty or exceeds its byte bound");
    return parse(copy);
  }

  /**
   * Returns 162 for root37 and the eight roots listed in catalogForRoot, otherwise 128; parse uses
   * it as the upper bound of the manifest's building_count.
   */
  static int maximumTotalBuildingCount(String catalogRoot) {
    if ("064c2016471135ac4bd94d87f903c47b5fe3306fbfe9081ab10c14d355fbb8a7".equals(catalogRoot) || "d669c99e1ef99fe8c911b9e73121093609214979b5f386b88732b75aff033b98".equals(catalogRoot) || "d8e494cc50e0e718a1512485005982e5b187966c035dd114aae287a1bca746eb".equals(catalogRoot) || "7149a579af96a229f46711cfb0a3de1a54ec29cd11dba4b3c958563c26eb4a84".equals(catalogRoot) || "d132ceb1dd791c9929eb8b3f2455570e1ccd2a09742b8a0a872fd51ea70aeef6".equals(catalogRoot) || "5f193ba2a2a78bcab1a4764c6f68441c0edc5a4c7c7085ffb9270827d4c82fe3".equals(catalogRoot) || "66142dc7e3ed7239935c8d58d40df581054b7e0b3cf158a7c83aca833c0adf0f".equals(catalogRoot) || "b691f779f285e0daac4f977e9ea5b7c0797b21b7d59d73b115e7bb63ae0b8756".equals(catalogRoot) || ROOT37.equals(catalogRoot)) return 162;
    return MAX_BUILDINGS;
  }

  /**
   * Cap for the manifest's total part_count: 1,132 for the same nine roots as the building cap,
   * 605 for root35, root36 and one further literal root, 594 for another, and 512 otherwise. Each
   * building's own part_count is still capped at MAX_PARTS.
   */
  static int maximumTotalPartCount(String catalogRoot) {
    if ("064c2016471135ac4bd94d87f903c47b5fe3306fbfe9081ab10c14d355fbb8a7".equals(catalogRoot) || "d669c99e1ef99fe8c911b9e73121093609214979b5f386b88732b75aff033b98".equals(catalogRoot) || "d8e494cc50e0e718a1512485005982e5b187966c035dd114aae287a1bca746eb".equals(catalogRoot) || "7149a579af96a229f46711cfb0a3de1a54ec29cd11dba4b3c958563c26eb4a84".equals(catalogRoot) || "d132ceb1dd791c9929eb8b3f2455570e1ccd2a09742b8a0a872fd51ea70aeef6".equals(catalogRoot) || "5f193ba2a2a78bcab1a4764c6f68441c0edc5a4c7c7085ffb9270827d4c82fe3".equals(catalogRoot) || "66142dc7e3ed7239935c8d58d40df581054b7e0b3cf158a7c83aca833c0adf0f".equals(catalogRoot) || "b691f779f285e0daac4f977e9ea5b7c0797b21b7d59d73b115e7bb63ae0b8756".equals(catalogRoot) || ROOT37.equals(catalogRoot)) return 1_132;
    if ("a9e6030657c7c304e3eda3d16f1c2d7e45b697a57693d4a9745baea2d8804553".equals(catalogRoot)
        || ROOT35.equals(catalogRoot)
        || ROOT36.equals(catalogRoot)) {
      return 605;
    }
    if ("f6723e81e0435f35b0c0a2493c6dde3e518c186f5daad8c08912f35a32f30006".equals(catalogRoot)) {
      return 594;
    }
    return MAX_PARTS;
  }

  /**
   * Parses and fully checks one manifest: exact key sets at every level, fixed schema, status and
   * policy, the certificate, per-part rows and runs, and agreement of every declared count with
   * counts rebuilt from the rows. The declared totals are compared after all buildings are read,
   * so a single wrong total rejects the whole manifest.
   */
  private static Catalog parse(byte[] bytes) {
    JsonElement parsed;
    try {
      // Gson parse errors are wrapped as IllegalArgumentException so callers see one failure type.
      parsed = JsonParser.parseString(
          new String(bytes, StandardCharsets.UTF_8));
    } catch (RuntimeException exception) {
      throw new IllegalArgumentException(
          "Template-ground manifest is invalid JSON",
          exception);
    }
    require(parsed.isJsonObject(),
        "Template-ground manifest root is not an object");
    JsonObject root = parsed.getAsJsonObject();
    // Exact key set: an extra, misspelled or missing member rejects the manifest.
    requireKeys(
        root,
        Set.of(
            "schema",
            "status",
            "catalog_root_sha256",
            "selection_policy",
            "vegetation_certificate",
            "building_count",
            "part_count",
            "natural_cell_count",
            "run_count",
            "evidence",
            "buildings"),
        "manifest root");
    require(SCHEMA.equals(string(root, "schema")),
        "Template-ground schema differs");
    require(STATUS.equals(string(root, "status")),
        "Template-ground status differs");
    // Read before the counts because the building and part caps depend on the declared root.
    String catalogRoot = digest(root, "catalog_root_sha256");
    validatePolicy(object(root, "selection_policy"));
    validateVegetationCertificate(object(root, "vegetation_certificate"));
    Evidence declaredEvidence = evidence(
        object(root, "evidence"),
        "manifest evidence");
    // Every evidence field is at least 0, and the summed building evidence must equal this block,
    // so a zero here forces zero uncertified vegetation in every building.
    require(
        declaredEvidence.fixedUncertifiedVegetationCells() == 0,
        "Template-ground global evidence contains uncertified vegetation");
    int declaredBuildings = boundedInteger(
        root,
        "building_count",
        1,
        maximumTotalBuildingCount(catalogRoot));
    int declaredParts = boundedInteger(
        root,
        "part_count",
        1,
        maximumTotalPartCount(catalogRoot));
    int declaredCells = boundedInteger(
        root,
        "natural_cell_count",
        0,
        MAX_NATURAL_CELLS);
    int declaredRuns = boundedInteger(
        root,
        "run_count",
        0,
        MAX_RUNS);
    // building_count must equal the array length, not just bound it.
    JsonArray rawBuildings = array(root, "buildings");
    require(rawBuildings.size() == declaredBuildings,
        "Template-ground building count differs");
    LinkedHashMap<ResourceLocation, BuildingMask> buildings =
        new LinkedHashMap<>();
    int parts = 0;
    int cells = 0;
    int runs = 0;
    Evidence totalEvidence = Evidence.ZERO;
    // Compared as strings of the parsed IDs, so buildings must be in strictly ascending order,
    // which also rules out duplicates before the map put below.
    String previousBuilding = null;
    for (JsonElement rawBuilding : rawBuildings) {
      require(rawBuilding.isJsonObject(),
          "Template-ground building is not an object");
      JsonObject building = rawBuilding.getAsJsonObject();
      requireKeys(
          building,
          Set.of(
              "building_id",
              "definition_sha256",
              "ground_level",
              "part_count",
              "natural_cell_count",
              "run_count",
              "evidence",
              "parts"),
          "template-ground building");
      ResourceLocation buildingId = parseIdentifier(
          string(building, "building_id"));
      require(
          previousBuilding == null
              || previousBuilding.compareTo(buildingId.toString()) < 0,
          "Template-ground buildings are duplicated or not ordered");
      previousBuilding = buildingId.toString();
      String definitionSha256 = digest(
          building,
          "definition_sha256");
      // Not bounded here; validateAgainst later requires it to equal each non-empty part's minimum
      // y plus its plane.
      int groundLevel = integer(building, "ground_level");
      int buildingParts = boundedInteger(
          building,
          "part_count",
          1,
          MAX_PARTS);
      int buildingCells = boundedInteger(
          building,
          "natural_cell_count",
          0,
          MAX_NATURAL_CELLS);
      int buildingRuns = boundedInteger(
          building,
          "run_count",
          0,
          MAX_RUNS);
      Evidence evidence = evidence(
          object(building, "evidence"),
          "building evidence " + buildingId);
      // Selected evidence cells, open plus vegetation, must equal the cell count declared for this
      // building.
      int evidenceCells = evidence.selectedCells();
      require(evidenceCells == buildingCells,
          "Template-ground building evidence count differs for "
              + buildingId);
      JsonArray rawParts = array(building, "parts");
      require(rawParts.size() == buildingParts,
          "Template-ground part count differs for " + buildingId);
      ArrayList<PartMask> partMasks = new ArrayList<>(buildingParts);
      int partCellTotal = 0;
      int partRunTotal = 0;
      // Parts are read by position so each declared index can be checked against it.
      for (int expectedIndex = 0;
          expectedIndex < rawParts.size();
          expectedIndex++) {
        JsonElement rawPart = rawParts.get(expectedIndex);
        require(rawPart.isJsonObject(),
            "Template-ground part is not an object");
        JsonObject part = rawPart.getAsJsonObject();
        requireKeys(
            part,
            Set.of(
                "index",
                "sha256",
                "local_y",
                "natural_cell_count",
                "rows"),
            "template-ground part");
        // Capped at 511, the last index a building with MAX_PARTS parts can have.
        int index = boundedInteger(part, "index", 0, MAX_PARTS - 1);
        require(index == expectedIndex,
            "Template-ground part indices are not contiguous for "
                + buildingId);
        String partSha256 = digest(part, "sha256");
        int partCells = boundedInteger(
            part,
            "natural_cell_count",
            0,
            MAX_NATURAL_CELLS);
        // Must be present; JSON null means no plane and is allowed only for a part with zero
        // cells.
        OptionalInt localY = optionalInteger(part, "local_y");
        JsonArray rawRows = array(part, "rows");
        ArrayList<Row> rows = new ArrayList<>(rawRows.size());
        int countedCells = 0;
        // Starts below any int so the first row's z always passes the strictly increasing check.
        int previousZ = Integer.MIN_VALUE;
        for (JsonElement rawRow : rawRows) {
          require(rawRow.isJsonArray(),
              "Template-ground row is not an array");
          JsonArray row = rawRow.getAsJsonArray();
          // A row is z followed by start/end pairs, so its length is odd and at least 3. Example:
          // [4, 0, 2, 5, 5] is z 4 with runs 0..2 and 5..5, four cells.
          require(
              row.size() >= 3 && (row.size() & 1) == 1,
              "Template-ground row has invalid run encoding");
          int z = exactInteger(row.get(0), "template-ground row z");
          require(
              z > previousZ,
              "Template-ground rows are duplicated or not ordered");
          previousZ = z;
          int[] ranges = new int[row.size() - 1];
          int previousEnd = Integer.MIN_VALUE;
          for (int run = 0; run < ranges.length / 2; run++) {
            int start = exactInteger(
                row.get(1 + run * 2),
                "template-ground run start");
            int end = exactInteger(
                row.get(2 + run * 2),
                "template-ground run end");
            // Runs must be non-empty, ascending and separated by at least one gap cell: 0..2 then
            // 4..6 passes, 0..2 then 3..6 fails as touching. The long cast keeps previousEnd + 1
            // from overflowing when previousEnd is Integer.MAX_VALUE.
            require(
                start <= end
                    && (run == 0
                        || (long) start > (long) previousEnd + 1L),
                "Template-ground runs overlap, touch or are not ordered");
            ranges[run * 2] = start;
            ranges[run * 2 + 1] = end;
            previousEnd = end;
            // end - start + 1 cells per run, with overflow throwing instead of wrapping.
            countedCells = Math.addExact(
                countedCells,
                Math.addExact(Math.subtractExact(end, start), 1));
            partRunTotal = Math.incrementExact(partRunTotal);
          }
          rows.add(new Row(z, ranges));
        }
        require(
            countedCells == partCells,
            "Template-ground part cell count differs for "
                + buildingId
                + " part "
                + index);
        // Ties emptiness to the plane: zero cells require a null local_y, and any cells require a
        // number.
        require(
            (partCells == 0) == localY.isEmpty(),
            "Template-ground empty/local-y contract differs for "
                + buildingId
                + " part "
                + index);
        partCellTotal = Math.addExact(partCellTotal, countedCells);
        partMasks.add(new PartMask(
            index,
            partSha256,
            localY,
            partCells,
            rows));
      }
      // The per-part sums must match the building's declared cell and run counts.
      require(
          partCellTotal == buildingCells,
          "Template-ground building cell count differs for "
              + buildingId);
      require(
          partRunTotal == buildingRuns,
          "Template-ground building run count differs for "
              + buildingId);
      BuildingMask mask = new BuildingMask(
          buildingId,
          definitionSha256,
          groundLevel,
          buildingCells,
          partMasks);
      // A second guard against duplicate IDs after the ordering check above.
      require(
          buildings.put(buildingId, mask) == null,
          "Duplicate template-ground building " + buildingId);
      parts = Math.addExact(parts, buildingParts);
      cells = Math.addExact(cells, buildingCells);
      runs = Math.addExact(runs, buildingRuns);
      totalEvidence = totalEvidence.add(evidence);
    }
    // Global counts are compared only after every building has been summed.
    require(
        parts == declaredParts,
        "Template-ground global part count differs");
    require(
        cells == declaredCells,
        "Template-ground global cell count differs");
    require(
        runs == declaredRuns,
        "Template-ground global run count differs");
    // The record's equals compares all thirteen fields, so each global field must equal the sum of
    // the building fields.
    require(
        totalEvidence.equals(declaredEvidence),
        "Template-ground global evidence differs");
    // Global selected cells must also match the cells decoded from rows.
    require(
        declaredEvidence.selectedCells() == cells,
        "Template-ground global selected evidence differs");
    return new Catalog(
        catalogRoot,
        buildings,
        parts,
        cells,
        runs);
  }

  /**
   * Accepts only one fixed selection policy: grass block as ground state, true for every-palette
   * matching, FIXED for four handling rules, the two vegetation strings below, and the three block
   * ID lists equal to the class constants. Any change to the manifest's policy needs a matching
   * change here.
   */
  private static void validatePolicy(JsonObject policy) {
    requireKeys(
        policy,
        Set.of(
            "ground_state",
            "all_palettes_must_match",
            "block_entities",
            "multipart_overlap",
            "functional_protection",
            "structural_cover",
            "empty_or_exact_vegetation_cover",
            "vegetation_cover_block_ids",
            "tree_leaf_block_ids",
            "tree_trunk_block_ids",
            "wood_leaf_cover"),
        "template-ground selection policy");
    require("minecraft:grass_block".equals(
            string(policy, "ground_state")),
        "Template-ground policy changed its exact source block");
    // Must be a JSON boolean true; the string "true" or a number fails.
    JsonElement palettes = policy.get("all_palettes_must_match");
    require(
        palettes != null
            && palettes.isJsonPrimitive()
            && palettes.getAsJsonPrimitive().isBoolean()
            && palettes.getAsBoolean(),
        "Template-ground policy no longer requires every palette");
    for (String fixedKey : List.of(
        "block_entities",
        "multipart_overlap",
        "functional_protection",
        "structural_cover")) {
      require("FIXED".equals(string(policy, fixedKey)),
          "Template-ground fixed policy changed: " + fixedKey);
    }
    require(
        "NATURAL_GROUND".equals(
            string(policy, "empty_or_exact_vegetation_cover")),
        "Template-ground vegetation policy changed");
    require(
        "EXACT_COMPONENT_CERTIFICATE_REQUIRED".equals(
            string(policy, "wood_leaf_cover")),
        "Template-ground wood/leaf certificate policy changed");
    // The lists must be sorted and duplicate-free in the file, then equal the constant sets, which
    // compare without regard to order.
    require(
        sortedStringSet(
                policy,
                "vegetation_cover_block_ids",
                "Template-ground vegetation ID")
            .equals(VEGETATION_COVER_BLOCK_IDS),
        "Template-ground exact vegetation allowlist changed");
    require(
        sortedStringSet(
                policy,
                "tree_leaf_block_ids",
                "Template-ground tree-leaf ID")
            .equals(TREE_LEAF_BLOCK_IDS),
        "Template-ground exact tree-leaf allowlist changed");
    require(
        sortedStringSet(
                policy,
                "tree_trunk_block_ids",
                "Template-ground tree-trunk ID")
            .equals(TREE_TRUNK_BLOCK_IDS),
        "Template-ground exact tree-trunk allowlist changed");
  }

  /**
   * Reads a JSON array of strings that must be strictly ascending by String.compareTo, which
   * rejects both duplicates and misordering; otherwise prefixes the error messages. An empty array
   * passes here and yields an empty set.
   */
  private static Set<String> sortedStringSet(
      JsonObject parent,
      String key,
      String otherwise) {
    JsonArray array = array(parent, key);
    LinkedHashSet<String> result = new LinkedHashSet<>();
    String previous = null;
    for (JsonElement element : array) {
      require(element.isJsonPrimitive()
              && element.getAsJsonPrimitive().isString(),
          otherwise + " is not a string");
      String identifier = element.getAsString();
      require(
          previous == null || previous.compareTo(identifier) < 0,
          otherwise + "s are duplicated or not ordered");
      previous = identifier;
      result.add(identifier);
    }
    return result;
  }

  /**
   * Checks the certificate's shape and internal consistency: exact keys, fixed schema and status,
   * digest format, role counts summing to component_count, and covered-ground limits.
   */
  private static void validateVegetationCertificate(
      JsonObject certificate) {
    requireKeys(
        certificate,
        Set.of(
            "schema",
            "status",
            "sha256",
            "definition_part_closure_sha256",
            "component_closure_sha256",
            "component_count",
            "component_role_counts",
            "covered_ground_cell_counts"),
        "template-ground vegetation certificate");
    require(
        VEGETATION_CERTIFICATE_SCHEMA.equals(string(certificate, "schema")),
        "Template-ground vegetation certificate schema differs");
    require(
        VEGETATION_CERTIFICATE_STATUS.equals(string(certificate, "status")),
        "Template-ground vegetation certificate is not reviewed");
    // Only the lowercase 64-hex form of these digests is checked; their values are not compared
    // with anything.
    digest(certificate, "sha256");
    digest(certificate, "definition_part_closure_sha256");
    digest(certificate, "component_closure_sha256");
    int components = boundedInteger(
        certificate,
        "component_count",
        1,
        MAX_VEGETATION_COMPONENTS);
    JsonObject roleCounts = object(certificate, "component_role_counts");
    Set<String> roles = Set.of(
        "LOW_FOLIAGE",
        "REVIEWED_FOLIAGE",
        "TREE");
    requireKeys(roleCounts, roles, "template-ground vegetation component roles");
    int roleTotal = 0;
    // Example: LOW_FOLIAGE 3, REVIEWED_FOLIAGE 1 and TREE 2 require component_count 6.
    for (String role : List.of("LOW_FOLIAGE", "REVIEWED_FOLIAGE", "TREE")) {
      roleTotal = Math.addExact(
          roleTotal,
          boundedInteger(roleCounts, role, 0, MAX_VEGETATION_COMPONENTS));
    }
    require(
        roleTotal == components,
        "Template-ground vegetation component counts differ");
    JsonObject coveredCounts =
        object(certificate, "covered_ground_cell_counts");
    requireKeys(
        coveredCounts,
        Set.of("leaf", "tree_structure_interface", "wood"),
        "template-ground vegetation covered-ground counts");
    int leafCells = boundedInteger(
        coveredCounts, "leaf", 0, MAX_NATURAL_CELLS);
    int interfaceCells = boundedInteger(
        coveredCounts, "tree_structure_interface", 0, MAX_NATURAL_CELLS);
    int woodCells = boundedInteger(
        coveredCounts, "wood", 0, MAX_NATURAL_CELLS);
    // Each count passes its own bound, and this also caps the sum of leaf and wood.
    require(
        Math.addExact(leafCells, woodCells) <= MAX_NATURAL_CELLS,
        "Template-ground vegetation covered-ground total exceeds its bound");
    // Interface cells may not exceed wood cells, the same rule evidence applies to each block.
    require(
        interfaceCells <= woodCells,
        "Template-ground tree/structure interface count exceeds wood cover");
  }

  /**
   * Reads one evidence block with exact keys and bounded counts and checks that its parts add up;
   * per-building and global blocks both pass through here, with prefix naming the source in
   * messages.
   */
  private static Evidence evidence(
      JsonObject json,
      String prefix) {
    requireKeys(
        json,
        Set.of(
            "candidate_grass_cells",
            "selected_open_cells",
            "selected_vegetation_cells",
            "fixed_block_entity_cells",
            "fixed_overlap_cells",
            "fixed_functional_cells",
            "fixed_structural_cover_cells",
            "fixed_uncertified_vegetation_cells",
            "selected_open_cover_cells",
            "selected_plant_cover_cells",
            "selected_leaf_cover_cells",
            "selected_wood_cover_cells",
            "selected_tree_structure_interface_cells"),
        prefix);
    Evidence evidence = new Evidence(
        boundedInteger(
            json,
            "candidate_grass_cells",
            0,
            MAX_NATURAL_CELLS),
        boundedInteger(
            json,
            "selected_open_cells",
            0,
            MAX_NATURAL_CELLS),
        boundedInteger(
            json,
            "selected_vegetation_cells",
            0,
            MAX_NATURAL_CELLS),
        boundedInteger(
            json,
            "fixed_block_entity_cells",
            0,
            MAX_NATURAL_CELLS),
        boundedInteger(
            json,
            "fixed_overlap_cells",
            0,
            MAX_NATURAL_CELLS),
        boundedInteger(
            json,
            "fixed_functional_cells",
            0,
            MAX_NATURAL_CELLS),
        boundedInteger(
            json,
            "fixed_structural_cover_cells",
            0,
            MAX_NATURAL_CELLS),
        boundedInteger(
            json,
            "fixed_uncertified_vegetation_cells",
            0,
            MAX_NATURAL_CELLS),
        boundedInteger(
            json,
            "selected_open_cover_cells",
            0,
            MAX_NATURAL_CELLS),
        boundedInteger(
            json,
            "selected_plant_cover_cells",
            0,
            MAX_NATURAL_CELLS),
        boundedInteger(
            json,
            "selected_leaf_cover_cells",
            0,
            MAX_NATURAL_CELLS),
        boundedInteger(
            json,
            "selected_wood_cover_cells",
            0,
            MAX_NATURAL_CELLS),
        boundedInteger(
            json,
            "selected_tree_structure_interface_cells",
            0,
            MAX_NATURAL_CELLS));
    // Every candidate grass cell must land in exactly one bucket: selected open, selected
    // vegetation or one of the five fixed kinds. Example: 10 candidates = 4 open + 3 vegetation +
    // 1 block entity + 0 overlap + 1 functional + 1 structural + 0 uncertified.
    require(
        evidence.candidateGrassCells() == evidence.accountedCandidates(),
        "Template-ground candidate evidence is incomplete in " + prefix);
    // Open selected cells must match open cover cells one for one.
    require(
        evidence.selectedOpenCoverCells() == evidence.selectedOpenCells(),
        "Template-ground open-cover evidence differs in " + prefix);
    // Selected vegetation must equal plant plus leaf plus wood cover; 5 vegetation cells could be
    // 2 plant, 2 leaf and 1 wood.
    require(
        evidence.selectedVegetationCells()
            == evidence.selectedVegetationCoverCells(),
        "Template-ground vegetation-cover evidence differs in " + prefix);
    require(
        evidence.selectedTreeStructureInterfaceCells()
            <= evidence.selectedWoodCoverCells(),
        "Template-ground tree/structure interfaces exceed wood cover in "
            + prefix);
    return evidence;
  }

  /**
   * Cell counts from one evidence block; all fields are non-negative because evidence reads them
   * through boundedInteger.
   */
  private record Evidence(
      int candidateGrassCells,
      int selectedOpenCells,
      int selectedVegetationCells,
      int fixedBlockEntityCells,
      int fixedOverlapCells,
      int fixedFunctionalCells,
      int fixedStructuralCoverCells,
      int fixedUncertifiedVegetationCells,
      int selectedOpenCoverCells,
      int selectedPlantCoverCells,
      int selectedLeafCoverCells,
      int selectedWoodCoverCells,
      int selectedTreeStructureInterfaceCells) {
    /**
     * Starting value for summing per-building evidence in parse.
     */
    private static final Evidence ZERO =
        new Evidence(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

    /**
     * Cells selected as natural ground, open plus vegetation.
     */
    private int selectedCells() {
      return Math.addExact(selectedOpenCells, selectedVegetationCells);
    }

    /**
     * Selected cells plus the five fixed categories, each added with overflow checking.
     */
    private int accountedCandidates() {
      return Math.addExact(
          Math.addExact(
              Math.addExact(
                  Math.addExact(
                      Math.addExact(selectedCells(), fixedBlockEntityCells),
                      fixedOverlapCells),
                  fixedFunctionalCells),
              fixedStructuralCoverCells),
          fixedUncertifiedVegetationCells);
    }

    private int selectedVegetationCoverCells() {
      return Math.addExact(
          Math.addExact(selectedPlantCoverCells, selectedLeafCoverCells),
          selectedWoodCoverCells);
    }

    /**
     * Field-by-field sum used to rebuild the global evidence that parse compares with the declared
     * block.
     */
    private Evidence add(Evidence other) {
      return new Evidence(
          Math.addExact(candidateGrassCells, other.candidateGrassCells),
          Math.addExact(selectedOpenCells, other.selectedOpenCells),
          Math.addExact(
              selectedVegetationCells,
              other.selectedVegetationCells),
          Math.addExact(fixedBlockEntityCells, other.fixedBlockEntityCells),
          Math.addExact(fixedOverlapCells, other.fixedOverlapCells),
          Math.addExact(fixedFunctionalCells, other.fixedFunctionalCells),
          Math.addExact(
              fixedStructuralCoverCells,
              other.fixedStructuralCoverCells),
          Math.addExact(
              fixedUncertifiedVegetationCells,
              other.fixedUncertifiedVegetationCells),
          Math.addExact(
              selectedOpenCoverCells,
              other.selectedOpenCoverCells),
          Math.addExact(
              selectedPlantCoverCells,
              other.selectedPlantCoverCells),
          Math.addExact(
              selectedLeafCoverCells,
              other.selectedLeafCoverCells),
          Math.addExact(
              selectedWoodCoverCells,
              other.selectedWoodCoverCells),
          Math.addExact(
              selectedTreeStructureInterfaceCells,
              other.selectedTreeStructureInterfaceCells));
    }
  }

  /**
   * Like array and string below, returns the member or throws IllegalArgumentException naming the
   * key when it is absent or of the wrong JSON type.
   */
  private static JsonObject object(JsonObject parent, String key) {
    JsonElement element = parent.get(key);
    require(element != null && element.isJsonObject(),
        key + " is not an object");
    return element.getAsJsonObject();
  }

  private static JsonArray array(JsonObject parent, String key) {
    JsonElement element = parent.get(key);
    require(element != null && element.isJsonArray(),
        key + " is not an array");
    return element.getAsJsonArray();
  }

  /**
   * A JSON number or boolean is rejected even though Gson could render it as text.
   */
  private static String string(JsonObject parent, String key) {
    JsonElement element = parent.get(key);
    require(element != null
            && element.isJsonPrimitive()
            && element.getAsJsonPrimitive().isString(),
        key + " is not a string");
    return element.getAsString();
  }

  /**
   * A string of exactly 64 lowercase hex characters.
   */
  private static String digest(JsonObject parent, String key) {
    String value = string(parent, key);
    require(SHA256.matcher(value).matches(),
        key + " is not lowercase SHA-256");
    return value;
  }

  /**
   * Absent keys fail here; JSON null fails in exactInteger because JsonNull is not a primitive.
   */
  private static int integer(JsonObject parent, String key) {
    JsonElement element = parent.get(key);
    require(element != null, key + " is absent");
    return exactInteger(element, key);
  }

  /**
   * Inclusive bounds at both ends.
   */
  private static int boundedInteger(
      JsonObject parent,
      String key,
      int minimum,
      int maximum) {
    int value = integer(parent, key);
    require(value >= minimum && value <= maximum,
        key + " is outside its bound");
    return value;
  }

  /**
   * Unlike integer, JSON null is allowed here and yields an empty value; the key itself must still
   * be present.
   */
  private static OptionalInt optionalInteger(
      JsonObject parent,
      String key) {
    JsonElement element = parent.get(key);
    require(element != null, key + " is absent");
    return element.isJsonNull()
        ? OptionalInt.empty()
        : OptionalInt.of(exactInteger(element, key));
  }

  /**
   * Converts through BigDecimal so fractions such as 1.5 and values outside int range throw, while
   * 3.0 and 3e2 are accepted as 3 and 300.
   */
  private static int exactInteger(JsonElement element, String context) {
    require(element.isJsonPrimitive()
            && element.getAsJsonPrimitive().isNumber(),
        context + " is not numeric");
    try {
      return element.getAsBigDecimal().intValueExact();
    } catch (ArithmeticException exception) {
      throw new IllegalArgumentException(
          context + " is not an exact integer",
          exception);
    }
  }

  /**
   * Any parse failure is rethrown as IllegalArgumentException naming the bad ID.
   */
  private static ResourceLocation parseIdentifier(String value) {
    try {
      return ResourceLocation.parse(value);
    } catch (RuntimeException exception) {
      throw new IllegalArgumentException(
          "Template-ground building ID is invalid: " + value,
          exception);
    }
  }

  /**
   * Set equality, so member order in the JSON object does not matter.
   */
  private static void requireKeys(
      JsonObject object,
      Set<String> keys,
      String context) {
    require(object.keySet().equals(keys),
        context + " has unknown or missing members");
  }

  /**
   * Lowercase hex from HexFormat.of(), the same form the SHA256 pattern and the digest constants
   * use.
   */
  private static String sha256(byte[] bytes) {
    try {
      return HexFormat.of().formatHex(
          MessageDigest.getInstance("SHA-256").digest(bytes));
    } catch (NoSuchAlgorithmException exception) {
      throw new IllegalStateException(
          "SHA-256 is unavailable",
          exception);
    }
  }

  /**
   * Every validation failure in this class goes through here as IllegalArgumentException.
   */
  private static void require(boolean condition, String message) {
    if (!condition) {
      throw new IllegalArgumentException(message);
    }
  }

  /** One z row of inclusive x runs, stored as start/end pairs. */
  static final class Row {
    private final int z;
    /**
     * Pairs start0, end0, start1, end1 and so on; run i covers x from ranges[2i] to ranges[2i+1]
     * inclusive.
     */
    private final int[] ranges;

    private Row(int z, int[] ranges) {
      this.z = z;
      // Cloned so the caller cannot change the row afterward; only the pair layout is checked
      // here, with run order and x bounds left to parse and validateAgainst.
      this.ranges = Objects.requireNonNull(ranges, "mask row ranges").clone();
      require(this.ranges.length >= 2 && (this.ranges.length & 1) == 0,
          "Template-ground row has no complete run");
    }

    int z() {
      return z;
    }

    int runCount() {
      return ranges.length / 2;
    }

    /**
     * No bounds check; run must be below runCount(), or the array access throws.
     */
    int start(int run) {
      return ranges[run * 2];
    }

    int end(int run) {
      return ranges[run * 2 + 1];
    }
  }

  /** Template-local natural-ground mask for one structure part. */
  static final class PartMask {
    /**
     * Equals the part's position in the building's part list.
     */
    private final int index;
    private final String sha256;
    /**
     * Empty exactly when the part has no natural cells, in masks from parse and forTesting alike.
     */
    private final OptionalInt localY;
    /**
     * Declared count; validateAgainst recounts it from the rows.
     */
    private final int naturalCellCount;
    private final List<Row> rows;

    private PartMask(
        int index,
        String sha256,
        OptionalInt localY,
        int naturalCellCount,
        List<Row> rows) {
      this.index = index;
      this.sha256 = Objects.requireNonNull(sha256, "part SHA-256");
      this.localY = Objects.requireNonNull(localY, "part local Y");
      this.naturalCellCount = naturalCellCount;
      this.rows = List.copyOf(Objects.requireNonNull(rows, "part mask rows"));
    }

    int index() {
      return index;
    }

    String sha256() {
      return sha256;
    }

    OptionalInt localY() {
      return localY;
    }

    int naturalCellCount() {
      return naturalCellCount;
    }

    List<Row> rows() {
      return rows;
    }
  }

  /** Immutable natural-ground mask for one catalog building. */
  public static final class BuildingMask {
    private final ResourceLocation buildingId;
    private final String definitionSha256;
    /**
     * Each part with a plane must have its minimum y plus that plane equal to this.
     */
    private final int groundLevel;
    private final int naturalCellCount;
    private final List<PartMask> parts;

    private BuildingMask(
        ResourceLocation buildingId,
        String definitionSha256,
        int groundLevel,
        int naturalCellCount,
        List<PartMask> parts) {
      this.buildingId = Objects.requireNonNull(
          buildingId,
          "building ID");
      this.definitionSha256 = Objects.requireNonNull(
          definitionSha256,
          "definition SHA-256");
      this.groundLevel = groundLevel;
      this.naturalCellCount = naturalCellCount;
      this.parts = List.copyOf(Objects.requireNonNull(
          parts,
          "part masks"));
    }

    public ResourceLocation buildingId() {
      return buildingId;
    }

    String definitionSha256() {
      return definitionSha256;
    }

    public int groundLevel() {
      return groundLevel;
    }

    public int naturalCellCount() {
      return naturalCellCount;
    }

    List<PartMask> parts() {
      return parts;
    }

    /**
     * Checks this mask against projected slices: same part count and order, same template digest
     * per part, a three-axis positive size, a plane inside the part and on the building ground
     * level, every row and run inside the z and x extents, and recounted cells equal to each
     * part's and the building's declared totals. Throws on the first mismatch.
     */
    void validateAgainst(
        List<DtcV4CatalogTemplatePlan.PartSlice> projectedParts) {
      List<DtcV4CatalogTemplatePlan.PartSlice> slices = List.copyOf(
          Objects.requireNonNull(projectedParts, "projected structure parts"));
      require(
          slices.size() == parts.size(),
          "Template-ground manifest part closure differs for "
              + buildingId);
      int natural = 0;
      for (int index = 0; index < parts.size(); index++) {
        DtcV4CatalogTemplatePlan.PartSlice slice = slices.get(index);
        PartMask mask = parts.get(index);
        // Both slice and mask must carry their position as index, so reordered parts fail even
        // with matching counts.
        require(
            slice.index() == index && mask.index() == index,
            "Template-ground part order differs for "
                + buildingId);
        // The slice's template SHA-256 must equal the manifest's part digest.
        require(
            mask.sha256().equals(slice.template().sha256()),
            "Template-ground part digest changed for "
                + buildingId
                + " part "
                + index);
        // size is x, y, z; all three must be positive.
        List<Integer> size = slice.template().size();
        require(
            size.size() == 3 && size.stream().allMatch(value -> value > 0),
            "Template-ground part dimensions are invalid");
        if (mask.localY().isPresent()) {
          int y = mask.localY().getAsInt();
          require(
              y >= 0 && y < size.get(1),
              "Template-ground local Y escapes part " + index);
          // Example: a slice whose local bounds start at y 4 with plane 2 requires groundLevel 6.
          // Parts with no plane skip this check.
          require(
              Math.addExact(
                  slice.localBounds().minimum().y(),
                  y) == groundLevel,
              "Template-ground plane differs from building ground level");
        }
        int partCells = 0;
        // Only start >= 0 and end below the x extent are checked; start <= end is ensured where
        // rows are built.
        for (Row row : mask.rows()) {
          require(
              row.z() >= 0 && row.z() < size.get(2),
              "Template-ground row escapes part " + index);
          for (int run = 0; run < row.runCount(); run++) {
            require(
                row.start(run) >= 0 && row.end(run) < size.get(0),
                "Template-ground run escapes part " + index);
            partCells = Math.addExact(
                partCells,
                Math.addExact(row.end(run) - row.start(run), 1));
          }
        }
        // Catches a declared count that disagrees with the rows.
        require(
            partCells == mask.naturalCellCount(),
            "Template-ground part closure changed for "
                + buildingId
                + " part "
                + index);
        natural = Math.addExact(
            natural,
            partCells);
      }
      require(
          natural == naturalCellCount,
          "Template-ground building closure changed for "
              + buildingId);
    }
  }

  /**
   * Parsed manifest for one catalog root: the root, masks keyed by building ID in manifest order,
   * and global part, cell and run totals.
   */
  static final class Catalog {
    private final String catalogRoot;
    private final Map<ResourceLocation, BuildingMask> buildings;
    private final int partCount;
    private final int naturalCellCount;
    private final int runCount;

    private Catalog(
        String catalogRoot,
        Map<ResourceLocation, BuildingMask> buildings,
        int partCount,
        int naturalCellCount,
        int runCount) {
      this.catalogRoot = Objects.requireNonNull(
          catalogRoot,
          "catalog root");
      // The map is copied, then wrapped read-only, so later changes to the map passed in cannot
      // reach the catalog and callers cannot modify it.
      this.buildings = Collections.unmodifiableMap(
          new LinkedHashMap<>(buildings));
      this.partCount = partCount;
      this.naturalCellCount = naturalCellCount;
      this.runCount = runCount;
    }

    String catalogRoot() {
      return catalogRoot;
    }

    Map<ResourceLocation, BuildingMask> buildings() {
      return buildings;
    }

    int partCount() {
      return partCount;
    }

    int naturalCellCount() {
      return naturalCellCount;
    }

    int runCount() {
      return runCount;
    }
  }

  /**
   * Holds ROOT35_CATALOG through ROOT45_CATALOG in static fields. The JVM initializes the class on
   * first access to any field, which loads, hashes and parses every manifest below in order; a
   * failure in one leaves the whole class unusable for the life of its class loader.
   */
  private static final class Holder {
    private static final Catalog ROOT37_CATALOG = loadResource(
        ROOT37_RESOURCE,
        ROOT37_MASK_SHA256);
    /**
     * ROOT36 reads the unsuffixed RESOURCE path.
     */
    private static final Catalog ROOT36_CATALOG = loadResource(
        RESOURCE,
        ROOT36_MASK_SHA256);
    private static final Catalog ROOT35_CATALOG = loadResource(
        ROOT35_RESOURCE,
        ROOT35_MASK_SHA256);
    private static final Catalog ROOT38_CATALOG = loadResource(
        "/data/b7_cities/city_planning/template_natural_ground_masks_root38_v1.json",
        "c58120ab44a7c5dfca9d36f3a81b1884e262e504dd076b6a559fe70002ff67c9");
    private static final Catalog ROOT39_CATALOG = loadResource(
        "/data/b7_cities/city_planning/template_natural_ground_masks_root39_v1.json",
        "c228f662df17b7a32a8774eb81be2eb7e11f09ce614963719bfe6df13b601190");
    private static final Catalog ROOT40_CATALOG = loadResource(
        "/data/b7_cities/city_planning/template_natural_ground_masks_root40_v1.json",
        "7efa43f747d8e71c4a68a09dc2b2667352f26fe5e0eefd3590940c35d4c71d36");
    private static final Catalog ROOT41_CATALOG = loadResource(
        "/data/b7_cities/city_planning/template_natural_ground_masks_root41_v1.json",
        "5602de51b86e58a7805169c00b1e6bde567e67fce6ddc36c20b35778be9851dc");
    private static final Catalog ROOT42_CATALOG = loadResource(
        "/data/b7_cities/city_planning/template_natural_ground_masks_root42_v1.json",
        "0c2a3cbb09795f4f5bda147b2ba1be034b09ffaa8ba9cda9f42cdb11435296b7");
    private static final Catalog ROOT43_CATALOG = loadResource(
        "/data/b7_cities/city_planning/template_natural_ground_masks_root43_v1.json",
        "3355945ac0c2f75607353aa8ef10543df7da05ff5532b01ba24f008955ad90c9");
    private static final Catalog ROOT44_CATALOG = loadResource(
        "/data/b7_cities/city_planning/template_natural_ground_masks_root44_v1.json",
        "18ea50c98d3c84dc18ca7da72409a5ed76829b7fb73e681f0a6d9b7e37f50722");
    private static final Catalog ROOT45_CATALOG = loadResource(
        "/data/b7_cities/city_planning/template_natural_ground_masks_root45_v1.json",
        "0db71d79eedde9e3da23236f126c7f42ec0b8ef2565baa995c48fd1691cbca2d");
  }

  /** The shipped generation's manifest loads alone, without the other roots' manifests in Holder. */
  private static final class ShippedHolder {
    /**
     * Loaded under the same digest and size rules as the Holder catalogs.
     */
    private static final Catalog CATALOG = loadResource(
        SHIPPED_RESOURCE,
        SHIPPED_MASK_SHA256);
  }
}
