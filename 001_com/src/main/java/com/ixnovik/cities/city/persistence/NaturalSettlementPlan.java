/*
 * Holds one validated, immutable outcome of planning a natural settlement and converts it to and
 * from NBT through CODEC, sealing all of its content with a SHA-256 root. The private constructor
 * is the single gate: the three factories pass a null persisted root so the root is simply
 * computed, while decode passes the stored root so the constructor recomputes it from the decoded
 * fields and rejects any mismatch. Decoding first checks exact key sets and tag types, then
 * rebuilds the layout, its buildings and its chunk sets under fixed size limits. Encoding writes
 * the same content that calculateRootSha256 hashes, so a plan that is encoded and decoded again
 * reproduces its root. Two schemas are accepted; the legacy one stores no decision.
 */
package com.ixnovik.cities.city.persistence;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityShape;
import com.ixnovik.cities.city.model.CitySizeClass;
import com.ixnovik.cities.city.model.NaturalSettlementLayout;
import com.ixnovik.cities.natural.model.NaturalCity;
import com.ixnovik.cities.natural.model.NaturalCitySize;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import de.calsator.world.port211.Port211;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** Exact durable plan for a natural settlement candidate. */
public final class NaturalSettlementPlan {
    /**
     * Values of the "schema" field; the constructor accepts exactly these two, and the one chosen
     * decides the root key set, the hash domain and whether a decision is written.
     */
    public static final String LEGACY_SCHEMA = "dtc-cities-natural-settlement-plan-v1";
    public static final String SCHEMA = "dtc-cities-natural-settlement-plan-v2";
    /**
     * Domain prefixes fed into the digest before any field, one per schema, each ending in a NUL
     * byte so it cannot run into the first "name=" record; identical fields under the two schemas
     * therefore give different roots.
     */
    private static final byte[] LEGACY_ROOT_DOMAIN = "dtc-cities:natural-settlement-plan:v1\0".getBytes(StandardCharsets.UTF_8);
    private static final byte[] ROOT_DOMAIN = "dtc-cities:natural-settlement-plan:v2\0".getBytes(StandardCharsets.UTF_8);
    /**
     * Exactly 64 lowercase hex digits; used with matches(), so the whole string must fit and
     * uppercase hex fails.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
    /**
     * Integers must be written canonically: for example "b7_cities:natural/v1/cell_3_-12" matches
     * while "b7_cities:natural/v1/cell_03_1" does not.
     */
    private static final Pattern NATURAL_CITY_ID = Pattern.compile("b7_cities:natural/v1/cell_-?(0|[1-9][0-9]*)_-?(0|[1-9][0-9]*)");
    /**
     * Bound applied separately to each of the six chunk sets (shape, streets, footpaths, parking,
     * plazas, parks) when decoding.
     */
    private static final int MAX_CHUNKS_PER_SET = 4_096;
    /**
     * A decoded layout must hold between 1 and this many buildings.
     */
    private static final int MAX_BUILDINGS = 128;
    /**
     * Caps both one building's width × depth and the running tile total over all buildings of a
     * layout.
     */
    private static final int MAX_TILES = 4_096;
    /**
     * Exact top-level key set for a legacy plan; requireFields compares with equals, so one
     * missing or extra key fails decoding.
     */
    private static final Set<String> LEGACY_ROOT_FIELDS = Set.of(
        "schema", "planner_revision", "world_seed", "catalog_root_sha256",
        "capital_anchor_root_sha256", "biome_worldgen_root_sha256",
        "city_policy_root_sha256", "native_asset_root_sha256",
        "structure_policy_root_sha256", "materialization_root_sha256",
        "city_id", "biome_role", "source_size", "anchor_block_x",
        "anchor_block_z", "radius_blocks", "layout_present", "layout",
        "plan_root_sha256"
    );
    /**
     * Exact top-level key set for a current plan: the legacy set plus "decision".
     */
    private static final Set<String> ROOT_FIELDS = Set.of(
        "schema", "planner_revision", "world_seed", "catalog_root_sha256",
        "capital_anchor_root_sha256", "biome_worldgen_root_sha256",
        "city_policy_root_sha256", "native_asset_root_sha256",
        "structure_policy_root_sha256", "materialization_root_sha256",
        "city_id", "biome_role", "source_size", "anchor_block_x",
        "anchor_block_z", "radius_blocks", "decision", "layout_present",
        "layout", "plan_root_sha256"
    );
    /**
     * Layout key set without "city_ground_y"; decodeLayout selects the layout variant by an exact
     * key-set match, not by the plan schema.
     */
    private static final Set<String> LEGACY_LAYOUT_FIELDS = Set.of(
        "center_chunk_x", "center_chunk_z", "size_class", "width_chunks",
        "depth_chunks", "shape", "streets", "footpaths", "parking",
        "plazas", "parks", "buildings"
    );
    private static final Set<String> LAYOUT_FIELDS = Set.of(
        "city_ground_y", "center_chunk_x", "center_chunk_z", "size_class",
        "width_chunks", "depth_chunks", "shape", "streets", "footpaths",
        "parking", "plazas", "parks", "buildings"
    );
    /**
     * Exact key set of each building compound, checked in decodeBuilding before any value is read.
     */
    private static final Set<String> BUILDING_FIELDS = Set.of(
        "placement_id", "building_id", "multibuilding_id", "category", "transform",
        "offset_chunk_x", "offset_chunk_z", "width_chunks", "depth_chunks",
        "tile_buildings"
    );
    /**
     * flatXmap lets both directions report failure as a DataResult error instead of throwing.
     */
    public static final Codec<NaturalSettlementPlan> CODEC =
        CompoundTag.CODEC.flatXmap(NaturalSettlementPlan::decode, NaturalSettlementPlan::encode);

    private final int plannerRevision;
    private final long worldSeed;
    private final String catalogRootSha256;
    private final String capitalAnchorRootSha256;
    private final String biomeWorldgenRootSha256;
    private final String cityPolicyRootSha256;
    private final String nativeAssetRootSha256;
    private final String structurePolicyRootSha256;
    private final String materializationRootSha256;
    private final String cityId;
    private final DtcBiomeRole biomeRole;
    private final NaturalCitySize sourceSize;
    private final int anchorBlockX;
    private final int anchorBlockZ;
    private final int radiusBlocks;
    /**
     * Kept so that a legacy plan re-encodes and re-hashes under the legacy schema and keeps its
     * persisted root.
     */
    private final String schema;
    /**
     * MATERIALIZED exactly when layout is present; the constructor enforces this.
     */
    private final Decision decision;
    private final Optional<NaturalSettlementLayout> layout;
    /**
     * Always the value computed by calculateRootSha256; a persisted root is only compared against
     * it.
     */
    private final String planRootSha256;

    /**
     * Validates every field before the plan exists. persistedPlanRootSha256 is null from the
     * factories and the stored text from decode; when non-null it must equal the freshly computed
     * root, so editing any persisted value without recomputing the root makes decoding fail.
     */
    private NaturalSettlementPlan(
        int plannerRevision, long worldSeed, String catalogRootSha256,
        String capitalAnchorRootSha256, String biomeWorldgenRootSha256,
        String cityPolicyRootSha256, String nativeAssetRootSha256,
        String structurePolicyRootSha256, String materializationRootSha256,
        String cityId, DtcBiomeRole biomeRole, NaturalCitySize sourceSize,
        int anchorBlockX, int anchorBlockZ, int radiusBlocks, String schema,
        Decision decision,
        Optional<NaturalSettlementLayout> layout,
        String persistedPlanRootSha256
    ) {
        // The factories always pass 1, so in practice this rejects persisted plans written with
        // another revision.
        if (plannerRevision != 1) {
            throw new IllegalArgumentException("Unsupported natural settlement planner revision: " + plannerRevision);
        }
        this.plannerRevision = plannerRevision;
        this.worldSeed = worldSeed;
        // Each root must be 64 lowercase hex digits; sha256 throws NullPointerException on null
        // and IllegalArgumentException on any other form.
        this.catalogRootSha256 = sha256(catalogRootSha256, "catalog");
        this.capitalAnchorRootSha256 = sha256(capitalAnchorRootSha256, "capital anchor");
        this.biomeWorldgenRootSha256 = sha256(biomeWorldgenRootSha256, "biome worldgen");
        this.cityPolicyRootSha256 = sha256(cityPolicyRootSha256, "city policy");
        this.nativeAssetRootSha256 = sha256(nativeAssetRootSha256, "native asset");
        this.structurePolicyRootSha256 = sha256(structurePolicyRootSha256, "structure policy");
        this.materializationRootSha256 = sha256(materializationRootSha256, "materialization contract");
        this.cityId = naturalCityId(cityId);
        this.biomeRole = Objects.requireNonNull(biomeRole, "natural settlement biome role");
        this.sourceSize = Objects.requireNonNull(sourceSize, "natural settlement source size");
        this.anchorBlockX = anchorBlockX;
        this.anchorBlockZ = anchorBlockZ;
        // Zero and negative radii are rejected; anchor coordinates are taken as given.
        if (radiusBlocks < 1) {
            throw new IllegalArgumentException("Natural settlement radius must be positive");
        }
        this.radiusBlocks = radiusBlocks;
        if (!SCHEMA.equals(schema) && !LEGACY_SCHEMA.equals(schema)) {
            throw new IllegalArgumentException("Unsupported natural settlement plan schema: " + schema);
        }
        this.schema = schema;
        this.decision = Objects.requireNonNull(decision, "natural settlement decision");
        this.layout = Objects.requireNonNull(layout, "natural settlement layout");
        // Works both ways: MATERIALIZED without a layout throws, and so does, for example,
        // DEFERRED_TERRAIN with a layout.
        if ((decision == Decision.MATERIALIZED) != layout.isPresent()) {
            throw new IllegalArgumentException("Only a MATERIALIZED natural settlement decision may carry a layout");
        }
        // Legacy plans store no decision and decode derives it from layout_present, so only these
        // two decisions survive an encode/decode round trip under that schema.
        if (LEGACY_SCHEMA.equals(schema)
            && decision != Decision.MATERIALIZED
            && decision != Decision.REJECTED_STRUCTURE) {
            throw new IllegalArgumentException("Legacy natural settlement plans cannot encode current decisions");
        }
        // Runs before hashing so a layout built for a different city or identity never gets a
        // root.
        layout.ifPresent(this::requireLayoutIdentity);
        // Computed only after every field above is assigned, because calculateRootSha256 reads
        // them; the root itself is not part of the digest.
        String calculatedRootSha256 = calculateRootSha256();
        // A stored root is first checked to be lowercase SHA-256, then compared as text with the
        // computed one.
        if (persistedPlanRootSha256 != null
            && !calculatedRootSha256.equals(sha256(persistedPlanRootSha256, "plan"))) {
            throw new IllegalArgumentException("Natural settlement plan root differs from its complete persisted content");
        }
        this.planRootSha256 = calculatedRootSha256;
    }

    /**
     * Always produces a current-schema plan; a present layout gives MATERIALIZED and an empty one
     * REJECTED_STRUCTURE. The layout must carry the same identity values as city and identity, or
     * requireLayoutIdentity throws.
     */
    public static NaturalSettlementPlan create(
        NaturalCity city,
        NaturalSettlementPlanIdentity identity,
        Optional<NaturalSettlementLayout> layout
    ) {
        Objects.requireNonNull(city, "natural city");
        Objects.requireNonNull(identity, "natural settlement identity");
        return new NaturalSettlementPlan(
            1, identity.worldSeed(),
            identity.catalogRootSha256(), identity.capitalAnchorRootSha256(),
            identity.biomeWorldgenRootSha256(), identity.cityPolicyRootSha256(),
            identity.nativeAssetRootSha256(), identity.structurePolicyRootSha256(),
            identity.materializationRootSha256(),
            city.id(), city.biomeRole(), city.size(), city.anchor().x(),
            city.anchor().z(), city.radiusBlocks(), SCHEMA,
            layout.isPresent() ? Decision.MATERIALIZED : Decision.REJECTED_STRUCTURE,
            Objects.requireNonNull(layout, "natural settlement result"), null
        );
    }

    /**
     * Current-schema plan with DEFERRED_TERRAIN and no layout.
     */
    public static NaturalSettlementPlan createDeferred(
        NaturalCity city,
        NaturalSettlementPlanIdentity identity
    ) {
        Objects.requireNonNull(city, "natural city");
        Objects.requireNonNull(identity, "natural settlement identity");
        return new NaturalSettlementPlan(
            1, identity.worldSeed(),
            identity.catalogRootSha256(), identity.capitalAnchorRootSha256(),
            identity.biomeWorldgenRootSha256(), identity.cityPolicyRootSha256(),
            identity.nativeAssetRootSha256(), identity.structurePolicyRootSha256(),
            identity.materializationRootSha256(),
            city.id(), city.biomeRole(), city.size(), city.anchor().x(),
            city.anchor().z(), city.radiusBlocks(), SCHEMA,
            Decision.DEFERRED_TERRAIN, Optional.empty(), null
        );
    }

    /**
     * terrainDeferred true gives REJECTED_CONFLICT_DEFERRED, false gives REJECTED_CONFLICT;
     * neither carries a layout.
     */
    public static NaturalSettlementPlan createConflictRejected(
        NaturalCity city,
        NaturalSettlementPlanIdentity identity,
        boolean terrainDeferred
    ) {
        Objects.requireNonNull(city, "natural city");
        Objects.requireNonNull(identity, "natural settlement identity");
        return new NaturalSettlementPlan(
            1, identity.worldSeed(),
            identity.catalogRootSha256(), identity.capitalAnchorRootSha256(),
            identity.biomeWorldgenRootSha256(), identity.cityPolicyRootSha256(),
            identity.nativeAssetRootSha256(), identity.structurePolicyRootSha256(),
            identity.materializationRootSha256(),
            city.id(), city.biomeRole(), city.size(), city.anchor().x(),
            city.anchor().z(), city.radiusBlocks(), SCHEMA,
            terrainDeferred ? Decision.REJECTED_CONFLICT_DEFERRED : Decision.REJECTED_CONFLICT,
            Optional.empty(), null
        );
    }

    public int plannerRevision() { return plannerRevision; }
    public long worldSeed() { return worldSeed; }
    public String catalogRootSha256() { return catalogRootSha256; }
    public String capitalAnchorRootSha256() { return capitalAnchorRootSha256; }
    public String biomeWorldgenRootSha256() { return biomeWorldgenRootSha256; }
    public String cityPolicyRootSha256() { return cityPolicyRootSha256; }
    public String nativeAssetRootSha256() { return nativeAssetRootSha256; }
    public String structurePolicyRootSha256() { return structurePolicyRootSha256; }
    public String materializationRootSha256() { return materializationRootSha256; }
    public String cityId() { return cityId; }
    public DtcBiomeRole biomeRole() { return biomeRole; }
    public NaturalCitySize sourceSize() { return sourceSize; }
    public int anchorBlockX() { return anchorBlockX; }
    public int anchorBlockZ() { return anchorBlockZ; }
    public int radiusBlocks() { return radiusBlocks; }
    public Optional<NaturalSettlementLayout> layout() { return layout; }
    public String schema() { return schema; }
    public Decision decision() { return decision; }
    public String planRootSha256() { return planRootSha256; }

    /**
     * Compares ten identity values read from the layout with the plan's own: revision, seed,
     * catalog and city-policy roots, city id, biome role, source size, both anchors and radius.
     * The other five roots are not compared here.
     */
    private void requireLayoutIdentity(NaturalSettlementLayout layout) {
        if (layout.plannerRevision() != plannerRevision
            || layout.worldSeed() != worldSeed
            || !layout.catalogRootSha256().equals(catalogRootSha256)
            || !layout.cityPolicyRootSha256().equals(cityPolicyRootSha256)
            || !layout.cityId().equals(cityId)
            || layout.biomeRole() != biomeRole
            || layout.sourceSize() != sourceSize
            || layout.anchorBlockX() != anchorBlockX
            || layout.anchorBlockZ() != anchorBlockZ
            || layout.radiusBlocks() != radiusBlocks) {
            throw new IllegalArgumentException("Natural settlement layout differs from its persisted parent identity");
        }
    }

    /**
     * Checks run in a fixed order: the schema string first, because it selects the allowed key
     * set, then exact keys, then tag types, so later reads and casts work on known tag classes.
     * Any RuntimeException, including those from the constructor and from Optional.orElseThrow,
     * becomes a DataResult error.
     */
    private static DataResult<NaturalSettlementPlan> decode(CompoundTag root) {
        try {
            String schema = requiredString(root, "schema");
            boolean legacy = LEGACY_SCHEMA.equals(schema);
            if (!legacy && !SCHEMA.equals(schema)) {
                throw new IllegalArgumentException("Unsupported natural settlement plan schema");
            }
            requireFields(root, legacy ? LEGACY_ROOT_FIELDS : ROOT_FIELDS, "natural settlement plan");
            // Mutable LinkedHashSet so "decision" can be added for the current schema only;
            // requireTypes then receives an immutable copy.
            Set<String> stringFields = new LinkedHashSet<>(Set.of(
                "schema", "catalog_root_sha256", "capital_anchor_root_sha256",
                "biome_worldgen_root_sha256", "city_policy_root_sha256",
                "native_asset_root_sha256", "structure_policy_root_sha256",
                "materialization_root_sha256", "city_id", "biome_role",
                "source_size", "plan_root_sha256"
            ));
            if (!legacy) {
                stringFields.add("decision");
            }
            // "layout" must be a compound even when layout_present is 0, because an absent layout
            // is stored as an empty compound.
            requireTypes(
                root, Set.copyOf(stringFields),
                Set.of("planner_revision", "anchor_block_x", "anchor_block_z",
                    "radius_blocks", "layout_present"),
                Set.of("world_seed"), Set.of(), Set.of(), Set.of("layout")
            );
            // Stored as an int and must be exactly 0 or 1; a 2 is rejected rather than read as
            // true.
            int layoutFlag = requiredInt(root, "layout_present");
            if (layoutFlag != 0 && layoutFlag != 1) {
                throw new IllegalArgumentException("Natural settlement layout flag is not exactly 0/1");
            }
            int plannerRevision = requiredInt(root, "planner_revision");
            long worldSeed = requiredLong(root, "world_seed");
            String catalogRootSha256 = requiredString(root, "catalog_root_sha256");
            String capitalAnchorRootSha256 = requiredString(root, "capital_anchor_root_sha256");
            String biomeWorldgenRootSha256 = requiredString(root, "biome_worldgen_root_sha256");
            String cityPolicyRootSha256 = requiredString(root, "city_policy_root_sha256");
            String nativeAssetRootSha256 = requiredString(root, "native_asset_root_sha256");
            String structurePolicyRootSha256 = requiredString(root, "structure_policy_root_sha256");
            String materializationRootSha256 = requiredString(root, "materialization_root_sha256");
            String cityId = requiredString(root, "city_id");
            DtcBiomeRole biomeRole = role(requiredString(root, "biome_role"));
            NaturalCitySize sourceSize = sourceSize(requiredString(root, "source_size"));
            int anchorBlockX = requiredInt(root, "anchor_block_x");
            int anchorBlockZ = requiredInt(root, "anchor_block_z");
            int radiusBlocks = requiredInt(root, "radius_blocks");
            // Legacy plans derive the decision from the flag the same way create chooses it (1
            // gives MATERIALIZED, 0 gives REJECTED_STRUCTURE); current plans read it and must then
            // agree with the flag.
            Decision decision = legacy
                ? (layoutFlag == 1 ? Decision.MATERIALIZED : Decision.REJECTED_STRUCTURE)
                : Decision.parse(requiredString(root, "decision"));
            // For legacy plans this holds by construction; for current ones it rejects, for
            // example, "materialized" stored with layout_present 0.
            if ((decision == Decision.MATERIALIZED) != (layoutFlag == 1)) {
                throw new IllegalArgumentException("Natural settlement decision disagrees with layout_present");
            }
            // The cast cannot fail here because requireTypes already required a CompoundTag under
            // this key.
            CompoundTag layoutTag = (CompoundTag) root.get("layout");
            Optional<NaturalSettlementLayout> layout;
            if (layoutFlag == 0) {
                // With flag 0 the compound must be empty, which is exactly what encode writes
                // through orElseGet(CompoundTag::new).
                if (!layoutTag.getAllKeys().isEmpty()) {
                    throw new IllegalArgumentException("Suppressed natural settlement has non-empty layout data");
                }
                layout = Optional.empty();
            } else {
                // The root-level identity values are passed in so the layout is built with its
                // parent's identity; the constructor then compares them once more through
                // requireLayoutIdentity.
                layout = Optional.of(decodeLayout(layoutTag, plannerRevision, worldSeed,
                    catalogRootSha256, cityPolicyRootSha256,
                    cityId, biomeRole, sourceSize, anchorBlockX, anchorBlockZ,
                    radiusBlocks));
            }
            // The stored root is handed over as the persisted root, so success is reached only
            // when the recomputed root matches it.
            return DataResult.success(new NaturalSettlementPlan(
                plannerRevision, worldSeed,
                catalogRootSha256, capitalAnchorRootSha256,
                biomeWorldgenRootSha256, cityPolicyRootSha256, nativeAssetRootSha256,
                structurePolicyRootSha256, materializationRootSha256,
                cityId, biomeRole, sourceSize, anchorBlockX, anchorBlockZ,
                radiusBlocks, schema, decision, layout, requiredString(root, "plan_root_sha256")
            ));
        } catch (RuntimeException exception) {
            // Falls back to a generic message when the exception carries none.
            return DataResult.error(() -> Objects.toString(exception.getMessage(), "Invalid natural settlement plan"));
        }
    }

    /**
     * Picks the layout variant by exact key set, independent of the plan schema; with the legacy
     * key set NaturalSettlementLayout receives Integer.MIN_VALUE as its ground height.
     */
    private static NaturalSettlementLayout decodeLayout(
        CompoundTag root, int plannerRevision, long worldSeed, String catalogRootSha256,
        String cityPolicyRootSha256, String cityId, DtcBiomeRole biomeRole,
        NaturalCitySize sourceSize, int anchorBlockX, int anchorBlockZ,
        int radiusBlocks
    ) {
        boolean current = root.getAllKeys().equals(LAYOUT_FIELDS);
        if (!current && !root.getAllKeys().equals(LEGACY_LAYOUT_FIELDS)) {
            throw new IllegalArgumentException("natural settlement layout fields differ; expected current=" + LAYOUT_FIELDS + " or legacy=" + LEGACY_LAYOUT_FIELDS + ", actual=" + root.getAllKeys());
        }
        // size_class must be a string, coordinates and dimensions ints, the six chunk sets long
        // arrays and buildings a list.
        requireTypes(
            root, Set.of("size_class"),
            current
                ? Set.of("city_ground_y", "center_chunk_x", "center_chunk_z",
                    "width_chunks", "depth_chunks")
                : Set.of("center_chunk_x", "center_chunk_z", "width_chunks", "depth_chunks"),
            Set.of(), Set.of("shape", "streets", "footpaths", "parking", "plazas", "parks"),
            Set.of("buildings"), Set.of()
        );
        CitySizeClass sizeClass = CitySizeClass.fromSerializedName(requiredString(root, "size_class"));
        int widthChunks = requiredInt(root, "width_chunks");
        int depthChunks = requiredInt(root, "depth_chunks");
        // The shape set may not be empty (allowEmpty is false).
        CityShape shape = new CityShape(sizeClass, widthChunks, depthChunks, decodeChunks(
            (LongArrayTag) root.get("shape"), "shape", false
        ));
        ListTag buildingsTag = (ListTag) root.get("buildings");
        // An empty building list is rejected as well as one with more than 128 entries.
        if (buildingsTag.isEmpty() || buildingsTag.size() > MAX_BUILDINGS) {
            throw new IllegalArgumentException("Natural settlement building count is outside bounds");
        }
        List<CityBuildingPlacement> buildings = new ArrayList<>(buildingsTag.size());
        int totalTiles = 0;
        for (Tag tag : buildingsTag) {
            if (!(tag instanceof CompoundTag buildingTag)) {
                throw new IllegalArgumentException("Natural settlement building is not a CompoundTag");
            }
            CityBuildingPlacement building = decodeBuilding(buildingTag);
            // addExact and multiplyExact throw ArithmeticException on int overflow, which decode
            // reports as an error. Example: buildings of 2×3 and 4×4 give running totals 6 and
            // then 22.
            totalTiles = Math.addExact(
                totalTiles, Math.multiplyExact(building.widthChunks(), building.depthChunks())
            );
            if (totalTiles > MAX_TILES) {
                throw new IllegalArgumentException("Natural settlement building tiles exceed bounds");
            }
            buildings.add(building);
        }
        // Shape and streets must be non-empty; footpaths, parking, plazas and parks may be empty.
        return new NaturalSettlementLayout(
            plannerRevision, worldSeed, catalogRootSha256, cityPolicyRootSha256,
            cityId, biomeRole, sourceSize, anchorBlockX, anchorBlockZ, radiusBlocks,
            current ? requiredInt(root, "city_ground_y") : Integer.MIN_VALUE,
            requiredInt(root, "center_chunk_x"),
            requiredInt(root, "center_chunk_z"), shape,
            decodeChunks((LongArrayTag) root.get("streets"), "streets", false),
            decodeChunks((LongArrayTag) root.get("footpaths"), "footpaths", true),
            decodeChunks((LongArrayTag) root.get("parking"), "parking", true),
            decodeChunks((LongArrayTag) root.get("plazas"), "plazas", true),
            decodeChunks((LongArrayTag) root.get("parks"), "parks", true),
            buildings
        );
    }

    /**
     * Tiles are stored flat in x-major order, index = x * depthChunks + z. Example: width 2 and
     * depth 3 need six entries, and index 4 is x 1, z 1.
     */
    private static CityBuildingPlacement decodeBuilding(CompoundTag root) {
        requireFields(root, BUILDING_FIELDS, "natural settlement building");
        requireTypes(root, Set.of("placement_id", "building_id", "multibuilding_id", "category",
            "transform"), Set.of("offset_chunk_x", "offset_chunk_z", "width_chunks", "depth_chunks"),
            Set.of(), Set.of(), Set.of("tile_buildings"), Set.of());
        // Only "NONE" is representable; encodeBuilding writes it and calculateRootSha256 hashes it
        // for every building.
        if (!"NONE".equals(requiredString(root, "transform"))) {
            throw new IllegalArgumentException("Natural settlement building transform is not the supported NONE value");
        }
        int widthChunks = requiredInt(root, "width_chunks");
        int depthChunks = requiredInt(root, "depth_chunks");
        // multiplyExact throws on overflow instead of wrapping into a small or negative count.
        int tileCount = Math.multiplyExact(widthChunks, depthChunks);
        if (tileCount < 1 || tileCount > MAX_TILES) {
            throw new IllegalArgumentException("Natural settlement building tile count is outside bounds");
        }
        ListTag tilesTag = (ListTag) root.get("tile_buildings");
        // The list length must equal width × depth exactly, so no tile is dropped or added.
        if (tilesTag.size() != tileCount) {
            throw new IllegalArgumentException("Natural settlement flattened tile count differs");
        }
        List<List<String>> tiles = new ArrayList<>(widthChunks);
        int index = 0;
        for (int x = 0; x < widthChunks; x++) {
            List<String> row = new ArrayList<>(depthChunks);
            for (int z = 0; z < depthChunks; z++) {
                // index advances once per cell, reading the flat list in the same x-then-z order
                // encodeBuilding wrote it.
                if (!(tilesTag.get(index++) instanceof StringTag tag)) {
                    throw new IllegalArgumentException("Natural settlement building tile is not a StringTag");
                }
                row.add(tag.getAsString());
            }
            // Each row is stored as an immutable copy.
            tiles.add(List.copyOf(row));
        }
        return new CityBuildingPlacement(
            requiredString(root, "placement_id"), requiredString(root, "building_id"),
            requiredString(root, "multibuilding_id"), requiredString(root, "category"),
            new CityChunk(requiredInt(root, "offset_chunk_x"), requiredInt(root, "offset_chunk_z")),
            widthChunks, depthChunks, tiles
        );
    }

    /**
     * Writes exactly the keys of the plan's schema set: "decision" only for the current schema and
     * "layout" always, as an empty compound when absent, so the output passes decode's exact key
     * check. The stored root is the one computed in the constructor.
     */
    private static DataResult<CompoundTag> encode(NaturalSettlementPlan plan) {
        try {
            CompoundTag root = new CompoundTag();
            root.putString("schema", plan.schema);
            root.putInt("planner_revision", plan.plannerRevision);
            root.putLong("world_seed", plan.worldSeed);
            root.putString("catalog_root_sha256", plan.catalogRootSha256);
            root.putString("capital_anchor_root_sha256", plan.capitalAnchorRootSha256);
            root.putString("biome_worldgen_root_sha256", plan.biomeWorldgenRootSha256);
            root.putString("city_policy_root_sha256", plan.cityPolicyRootSha256);
            root.putString("native_asset_root_sha256", plan.nativeAssetRootSha256);
            root.putString("structure_policy_root_sha256", plan.structurePolicyRootSha256);
            root.putString("materialization_root_sha256", plan.materializationRootSha256);
            root.putString("city_id", plan.cityId);
            // Stored as identifier text; role() matches against identifier().toString(), and
            // update hashes the same text through String.valueOf.
            root.putString("biome_role", plan.biomeRole.identifier().toString());
            root.putString("source_size", plan.sourceSize.serializedName());
            root.putInt("anchor_block_x", plan.anchorBlockX);
            root.putInt("anchor_block_z", plan.anchorBlockZ);
            root.putInt("radius_blocks", plan.radiusBlocks);
            if (!LEGACY_SCHEMA.equals(plan.schema)) {
                root.putString("decision", plan.decision.serializedName());
            }
            root.putInt("layout_present", plan.layout.isPresent() ? 1 : 0);
            root.put("layout", plan.layout.map(NaturalSettlementPlan::encodeLayout)
                .orElseGet(CompoundTag::new));
            root.putString("plan_root_sha256", plan.planRootSha256);
            return DataResult.success(root);
        } catch (RuntimeException exception) {
            return DataResult.error(() -> Objects.toString(exception.getMessage(), "Could not encode natural settlement plan"));
        }
    }

    /**
     * "city_ground_y" is written only when the layout has a stored value; without it the compound
     * has the legacy layout key set, which decodeLayout also accepts.
     */
    private static CompoundTag encodeLayout(NaturalSettlementLayout layout) {
        CompoundTag layoutTag = new CompoundTag();
        if (layout.hasStoredCityGroundY()) {
            layoutTag.putInt("city_ground_y", layout.cityGroundY());
        }
        layoutTag.putInt("center_chunk_x", layout.centerChunkX());
        layoutTag.putInt("center_chunk_z", layout.centerChunkZ());
        layoutTag.putString("size_class", layout.shape().sizeClass().serializedName());
        layoutTag.putInt("width_chunks", layout.shape().widthChunks());
        layoutTag.putInt("depth_chunks", layout.shape().depthChunks());
        // encodeChunks sorts before packing, which decodeChunks requires.
        layoutTag.put("shape", encodeChunks(layout.shape().chunks()));
        layoutTag.put("streets", encodeChunks(layout.streets()));
        layoutTag.put("footpaths", encodeChunks(layout.footpaths()));
        layoutTag.put("parking", encodeChunks(layout.parking()));
        layoutTag.put("plazas", encodeChunks(layout.plazas()));
        layoutTag.put("parks", encodeChunks(layout.parks()));
        ListTag buildings = new ListTag();
        for (CityBuildingPlacement building : layout.buildings()) {
            buildings.add(encodeBuilding(building));
        }
        layoutTag.put("buildings", buildings);
        return layoutTag;
    }

    /**
     * Flattens the tile grid in the x-then-z order decodeBuilding reads; the transform is always
     * written as "NONE".
     */
    private static CompoundTag encodeBuilding(CityBuildingPlacement building) {
        CompoundTag tag = new CompoundTag();
        tag.putString("placement_id", building.placementId());
        tag.putString("building_id", building.buildingId());
        tag.putString("multibuilding_id", building.multibuildingId());
        tag.putString("category", building.category());
        tag.putString("transform", "NONE");
        tag.putInt("offset_chunk_x", building.topLeft().x());
        tag.putInt("offset_chunk_z", building.topLeft().z());
        tag.putInt("width_chunks", building.widthChunks());
        tag.putInt("depth_chunks", building.depthChunks());
        ListTag tiles = new ListTag();
        for (int x = 0; x < building.widthChunks(); x++) {
            for (int z = 0; z < building.depthChunks(); z++) {
                tiles.add(StringTag.valueOf(building.tileBuildings().get(x).get(z)));
            }
        }
        tag.put("tile_buildings", tiles);
        return tag;
    }

    /**
     * Digest is the schema's domain prefix followed by one "name=value\n" record per field in a
     * fixed order, with explicit counts and per-index names for chunk sets and buildings. Changing
     * any name, the order or how a value is turned into text changes every root, and persisted
     * plans then fail to decode.
     */
    private String calculateRootSha256() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(LEGACY_SCHEMA.equals(schema) ? LEGACY_ROOT_DOMAIN : ROOT_DOMAIN);
            update(digest, "planner_revision", plannerRevision);
            update(digest, "world_seed", worldSeed);
            update(digest, "catalog_root_sha256", catalogRootSha256);
            update(digest, "capital_anchor_root_sha256", capitalAnchorRootSha256);
            update(digest, "biome_worldgen_root_sha256", biomeWorldgenRootSha256);
            update(digest, "city_policy_root_sha256", cityPolicyRootSha256);
            update(digest, "native_asset_root_sha256", nativeAssetRootSha256);
            update(digest, "structure_policy_root_sha256", structurePolicyRootSha256);
            update(digest, "materialization_root_sha256", materializationRootSha256);
            update(digest, "city_id", cityId);
            update(digest, "biome_role", biomeRole.identifier());
            update(digest, "source_size", sourceSize.serializedName());
            update(digest, "anchor_block_x", anchorBlockX);
            update(digest, "anchor_block_z", anchorBlockZ);
            update(digest, "radius_blocks", radiusBlocks);
            // Legacy roots exclude the decision, so they stay computable from data that never
            // stored one.
            if (!LEGACY_SCHEMA.equals(schema)) {
                update(digest, "decision", decision.serializedName());
            }
            update(digest, "layout_present", layout.isPresent() ? 1 : 0);
            if (layout.isPresent()) {
                NaturalSettlementLayout value = layout.orElseThrow();
                // Hashed only when stored, matching encodeLayout's conditional write.
                if (value.hasStoredCityGroundY()) {
                    update(digest, "city_ground_y", value.cityGroundY());
                }
                update(digest, "center_chunk_x", value.centerChunkX());
                update(digest, "center_chunk_z", value.centerChunkZ());
                update(digest, "size_class", value.shape().sizeClass().serializedName());
                update(digest, "width_chunks", value.shape().widthChunks());
                update(digest, "depth_chunks", value.shape().depthChunks());
                updateChunks(digest, "shape", value.shape().chunks());
                updateChunks(digest, "streets", value.streets());
                updateChunks(digest, "footpaths", value.footpaths());
                updateChunks(digest, "parking", value.parking());
                updateChunks(digest, "plazas", value.plazas());
                updateChunks(digest, "parks", value.parks());
                // Counts precede entries, and each entry's name carries its index, e.g.
                // "building_count=2\n" followed by "building_0_placement_id=…\n".
                update(digest, "building_count", value.buildings().size());
                for (int buildingIndex = 0; buildingIndex < value.buildings().size(); buildingIndex++) {
                    CityBuildingPlacement building = value.buildings().get(buildingIndex);
                    String prefix = "building_" + buildingIndex + "_";
                    update(digest, prefix + "placement_id", building.placementId());
                    update(digest, prefix + "building_id", building.buildingId());
                    update(digest, prefix + "multibuilding_id", building.multibuildingId());
                    update(digest, prefix + "category", building.category());
                    update(digest, prefix + "transform", "NONE");
                    update(digest, prefix + "offset_chunk_x", building.topLeft().x());
                    update(digest, prefix + "offset_chunk_z", building.topLeft().z());
                    update(digest, prefix + "width_chunks", building.widthChunks());
                    update(digest, prefix + "depth_chunks", building.depthChunks());
                    for (int x = 0; x < building.widthChunks(); x++) {
                        for (int z = 0; z < building.depthChunks(); z++) {
                            // Each tile record names both coordinates, e.g. "building_0_tile_1_2".
                            update(digest, prefix + "tile_" + x + "_" + z, building.tileBuildings().get(x).get(z));
                        }
                    }
                }
            }
            // HexFormat.of() gives lowercase digits, so the result matches the SHA256 pattern that
            // sha256() checks on decode.
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            // SHA-256 is a standard MessageDigest algorithm every Java platform must provide, so
            // this branch signals a broken runtime.
            throw new IllegalStateException("JVM has no SHA-256 implementation", exception);
        }
    }

    /**
     * Sorted by CityChunk's natural order before packing; decodeChunks rejects arrays not in that
     * order.
     */
    private static LongArrayTag encodeChunks(Set<CityChunk> chunks) {
        return new LongArrayTag(chunks.stream().sorted().mapToLong(NaturalSettlementPlan::pack).toArray());
    }

    /**
     * Enforces the bounds, then requires entries strictly increasing by CityChunk.compareTo, which
     * also rejects duplicates: a repeated chunk or a chunk that sorts before its predecessor
     * fails.
     */
    private static Set<CityChunk> decodeChunks(LongArrayTag tag, String name, boolean allowEmpty) {
        long[] values = tag.getAsLongArray();
        if ((!allowEmpty && values.length == 0) || values.length > MAX_CHUNKS_PER_SET) {
            throw new IllegalArgumentException("Natural settlement " + name + " cardinality is outside bounds");
        }
        LinkedHashSet<CityChunk> chunks = new LinkedHashSet<>();
        CityChunk previous = null;
        for (long value : values) {
            CityChunk current = unpack(value);
            // Catches both equal neighbours (duplicates) and decreasing order.
            if (previous != null && previous.compareTo(current) >= 0) {
                throw new IllegalArgumentException("Natural settlement " + name + " is not canonical");
            }
            chunks.add(current);
            previous = current;
        }
        return Set.copyOf(chunks);
    }

    /**
     * Sorting makes the hash independent of set iteration order; e.g. streets {(2,0),(1,5)} hash
     * as "streets_count=2", "streets_0_x=1", "streets_0_z=5", "streets_1_x=2", "streets_1_z=0".
     */
    private static void updateChunks(MessageDigest digest, String name, Set<CityChunk> chunks) {
        List<CityChunk> sorted = chunks.stream().sorted().toList();
        update(digest, name + "_count", sorted.size());
        for (int index = 0; index < sorted.size(); index++) {
            CityChunk chunk = sorted.get(index);
            update(digest, name + "_" + index + "_x", chunk.x());
            update(digest, name + "_" + index + "_z", chunk.z());
        }
    }

    /**
     * x goes in the high 32 bits and z in the low 32; the mask stops a negative z from
     * sign-extending over x. Example: (1,-1) packs to 0x0000_0001_FFFF_FFFF.
     */
    private static long pack(CityChunk chunk) {
        return ((long) chunk.x() << 32) | ((long) chunk.z() & 0xFFFF_FFFFL);
    }

    /**
     * The arithmetic shift restores x with its sign and the int cast keeps the low 32 bits as z:
     * 0x0000_0001_FFFF_FFFF gives (1,-1).
     */
    private static CityChunk unpack(long value) {
        return new CityChunk((int) (value >> 32), (int) value);
    }

    /**
     * Each record is the UTF-8 name, '=', the value's String.valueOf text in UTF-8 and a newline;
     * e.g. radius 48 adds "radius_blocks=48\n".
     */
    private static void update(MessageDigest digest, String field, Object value) {
        digest.update(field.getBytes(StandardCharsets.UTF_8));
        digest.update((byte) '=');
        digest.update(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
        digest.update((byte) '\n');
    }

    /**
     * Equality of key sets, so both missing and extra keys fail, and the message lists expected
     * and actual keys.
     */
    private static void requireFields(CompoundTag tag, Set<String> allowed, String owner) {
        if (!tag.getAllKeys().equals(allowed)) {
            throw new IllegalArgumentException(owner + " fields differ; expected=" + allowed + ", actual=" + tag.getAllKeys());
        }
    }

    /**
     * A missing key yields null, which fails instanceof, so this also rejects absent keys of every
     * listed kind.
     */
    private static void requireTypes(
        CompoundTag tag, Set<String> strings, Set<String> ints, Set<String> longs,
        Set<String> longArrays, Set<String> lists, Set<String> compounds
    ) {
        for (String key : strings) {
            if (!(tag.get(key) instanceof StringTag)) throw new IllegalArgumentException(key + " is not a StringTag");
        }
        for (String key : ints) {
            if (!(tag.get(key) instanceof IntTag)) throw new IllegalArgumentException(key + " is not an IntTag");
        }
        for (String key : longs) {
            if (!(tag.get(key) instanceof LongTag)) throw new IllegalArgumentException(key + " is not a LongTag");
        }
        for (String key : longArrays) {
            if (!(tag.get(key) instanceof LongArrayTag)) throw new IllegalArgumentException(key + " is not a LongArrayTag");
        }
        for (String key : lists) {
            if (!(tag.get(key) instanceof ListTag)) throw new IllegalArgumentException(key + " is not a ListTag");
        }
        for (String key : compounds) {
            if (!(tag.get(key) instanceof CompoundTag)) throw new IllegalArgumentException(key + " is not a CompoundTag");
        }
    }

    /**
     * An empty result throws NoSuchElementException from orElseThrow, which decode catches as a
     * RuntimeException.
     */
    private static String requiredString(CompoundTag tag, String key) {
        return Port211.getString(tag, key).orElseThrow();
    }

    private static int requiredInt(CompoundTag tag, String key) {
        return Port211.getInt(tag, key).orElseThrow();
    }

    private static long requiredLong(CompoundTag tag, String key) {
        return Port211.getLong(tag, key).orElseThrow();
    }

    /**
     * Linear search over DtcBiomeRole.ordered() comparing identifier text; an unknown identifier
     * throws.
     */
    private static DtcBiomeRole role(String identifier) {
        return DtcBiomeRole.ordered().stream()
            .filter(value -> value.identifier().toString().equals(identifier))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Unknown DTC biome role " + identifier));
    }

    /**
     * Matched on serializedName, the same text encode writes and calculateRootSha256 hashes.
     */
    private static NaturalCitySize sourceSize(String value) {
        for (NaturalCitySize size : NaturalCitySize.values()) {
            if (size.serializedName().equals(value)) {
                return size;
            }
        }
        throw new IllegalArgumentException("Unknown natural city source size " + value);
    }

    /**
     * Returns the input unchanged once it is known to be non-null lowercase SHA-256.
     */
    private static String sha256(String value, String name) {
        Objects.requireNonNull(value, name + " root");
        if (!SHA256.matcher(value).matches()) {
            throw new IllegalArgumentException(name + " root is not lowercase SHA-256");
        }
        return value;
    }

    /**
     * Returns the input unchanged once it matches NATURAL_CITY_ID in full.
     */
    private static String naturalCityId(String value) {
        Objects.requireNonNull(value, "natural city ID");
        if (!NATURAL_CITY_ID.matcher(value).matches()) {
            throw new IllegalArgumentException("Natural city ID is not canonical: " + value);
        }
        return value;
    }

    /**
     * Compares every field, schema and root included, so the same content under the two schemas
     * gives unequal plans.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof NaturalSettlementPlan plan
            && plannerRevision == plan.plannerRevision
            && worldSeed == plan.worldSeed
            && catalogRootSha256.equals(plan.catalogRootSha256)
            && capitalAnchorRootSha256.equals(plan.capitalAnchorRootSha256)
            && biomeWorldgenRootSha256.equals(plan.biomeWorldgenRootSha256)
            && cityPolicyRootSha256.equals(plan.cityPolicyRootSha256)
            && nativeAssetRootSha256.equals(plan.nativeAssetRootSha256)
            && structurePolicyRootSha256.equals(plan.structurePolicyRootSha256)
            && materializationRootSha256.equals(plan.materializationRootSha256)
            && cityId.equals(plan.cityId)
            && biomeRole == plan.biomeRole
            && sourceSize == plan.sourceSize
            && anchorBlockX == plan.anchorBlockX
            && anchorBlockZ == plan.anchorBlockZ
            && radiusBlocks == plan.radiusBlocks
            && schema.equals(plan.schema)
            && decision == plan.decision
            && layout.equals(plan.layout)
            && planRootSha256.equals(plan.planRootSha256);
    }

    /**
     * Covers the same 19 fields as equals, keeping the two consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(
            plannerRevision, worldSeed, catalogRootSha256,
            capitalAnchorRootSha256, biomeWorldgenRootSha256, cityPolicyRootSha256,
            nativeAssetRootSha256, structurePolicyRootSha256,
            materializationRootSha256, cityId, biomeRole, sourceSize, anchorBlockX,
            anchorBlockZ, radiusBlocks, schema, decision, layout, planRootSha256
        );
    }

    /**
     * Serialized names are stored in "decision" and hashed for current-schema plans, so changing
     * one breaks decoding and the roots of plans already persisted.
     */
    public enum Decision {
        MATERIALIZED("materialized"),
        REJECTED_STRUCTURE("rejected_structure"),
        DEFERRED_TERRAIN("deferred_terrain"),
        REJECTED_CONFLICT("rejected_conflict"),
        REJECTED_CONFLICT_DEFERRED("rejected_conflict_deferred");

        private final String serializedName;

        Decision(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return serializedName;
        }

        /**
         * True for both conflict rejections, with or without deferred terrain.
         */
        public boolean isConflictRejected() {
            return this == REJECTED_CONFLICT || this == REJECTED_CONFLICT_DEFERRED;
        }

        /**
         * True for DEFERRED_TERRAIN and REJECTED_CONFLICT_DEFERRED.
         */
        public boolean candidateTerrainDeferred() {
            return this == DEFERRED_TERRAIN || this == REJECTED_CONFLICT_DEFERRED;
        }

        /**
         * Exact, case-sensitive match on the serialized name; anything else throws.
         */
        private static Decision parse(String value) {
            for (Decision decision : values()) {
                if (decision.serializedName.equals(value)) {
                    return decision;
                }
            }
            throw new IllegalArgumentException("Unknown natural settlement decision " + value);
        }
    }
}
