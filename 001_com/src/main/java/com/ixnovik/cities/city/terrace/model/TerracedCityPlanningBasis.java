/*
 * Builds an immutable, validated bundle of every input a terraced-city search needs and reduces it
 * to two fingerprints: a hex SHA-256 root and a 64-bit selection seed. The private constructor,
 * reached through create, does its work in order. It first checks scalar inputs and their
 * agreement with the world-pin identity. It then copies each demand list into a bounded,
 * ID-sorted, duplicate-free list, checks cross-references and work budgets, and hashes last. Both
 * fingerprints feed fields through one length-framed SHA-256 writer, so identical inputs supplied
 * in any list order give identical results. Failed checks throw IllegalArgumentException, or
 * NullPointerException for a missing required reference.
 */
package com.ixnovik.cities.city.terrace.model;

import com.ixnovik.cities.city.model.CitySizeClass;
import com.ixnovik.cities.city.terrace.TerracedCityPolicy;
import com.ixnovik.cities.city.terrace.TerracedCityPolicy.SizeRange;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet.CatalogPin;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet.ChunkCell;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet.PlanningEnvelope;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet.PublicSpaceKind;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet.Zone;
import com.ixnovik.cities.city.terrace.runtime.publication.TerracedWorldPinIdentity;
import com.ixnovik.cities.city.terrace.runtime.publication.TerracedWorldPinIdentity.WorldCatalogPinBinding;
import com.ixnovik.cities.city.terrain.TerrainOptimizationPolicy;
import com.ixnovik.cities.city.terrain.v2.ExactTerrainFeatureClassification;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * Deterministic planning identity for one terraced-city world-pin search.
 *
 * <p>A planning basis is never runtime eligible and never authorizes
 * materialization.
 */
public final class TerracedCityPlanningBasis {
    /**
     * The CanonicalHash constructor writes schema and revision first into the root digest, so
     * changing either changes every root even when all other inputs stay the same.
     */
    public static final String SCHEMA = "dtc-cities:terraced-city-planning-basis:v2";
    public static final int REVISION = 2;
    /**
     * These start the selection-seed digest; changing either changes every seed without touching
     * the root.
     */
    public static final String SELECTION_SEED_SCHEMA = "dtc-cities:terraced-city-selection-seed:v3";
    public static final int SELECTION_SEED_REVISION = 3;

    /**
     * Work budgets: the per-list caps bound copying in boundedCopy, the per-demand caps bound the
     * record constructors, and the total caps are checked against sums in validateFiniteBudgets.
     */
    public static final int MAX_ZONE_POOLS = 256;
    public static final int MAX_BUILDING_IDS_PER_POOL = 4_096;
    public static final int MAX_BUILDING_DEMANDS = 4_096;
    public static final int MAX_PLACEMENTS_PER_DEMAND = 4_096;
    /**
     * Caps the sum of every demand's maximumPlacements, not the number of demands; for example,
     * two demands with maximums 3000 and 2000 fail together even though each is within
     * MAX_PLACEMENTS_PER_DEMAND.
     */
    public static final int MAX_TOTAL_BUILDING_PLACEMENTS = 4_096;
    /**
     * Bounds both a single PublicSpaceMinimum.minimumCount and the sum over all public-space
     * minimums.
     */
    public static final int MAX_PUBLIC_SPACE_MINIMUM = 4_096;
    public static final int MAX_PUBLIC_SPACE_EXTENT_BLOCKS = 4_096;
    /**
     * Upper limit for the PRIMARY_TRADER hard maximum distance from the border.
     */
    public static final int MAX_EXTERNAL_TRADER_DISTANCE_FROM_BORDER_BLOCKS = 128;

    /**
     * Closed set of accepted biome IDs; requireBiomeId rejects anything else, including null, by
     * exact string match.
     */
    private static final Set<String> BIOME_IDS = Set.of(
        "b7_biomes:pine_forest",
        "b7_biomes:burnt_forest",
        "b7_biomes:desert",
        "b7_biomes:snow",
        "b7_biomes:radioactive_wasteland");

    /**
     * Must be non-authorizing; its catalog pin and city-layout policy root must agree with
     * catalogPin and cityPolicy.
     */
    private final TerracedWorldPinIdentity worldPinIdentity;
    private final String cityId;
    private final String biomeId;
    private final CitySizeClass sizeClass;
    private final CatalogPin catalogPin;
    private final TerracedCityPolicy cityPolicy;
    private final TerrainOptimizationPolicy terrainOptimizationPolicy;
    private final ExactTerrainFeatureClassification.Policy featurePolicy;
    private final ChunkCell searchCenterChunk;
    private final PlanningEnvelope searchEnvelope;
    /**
     * These three lists are unmodifiable and sorted by ID, and that order is the order the hashes
     * see.
     */
    private final List<ZonePoolDemand> zonePools;
    private final List<BuildingDemand> buildingDemands;
    private final PrimaryTraderDemand primaryTrader;
    private final List<PublicSpaceMinimum> publicSpaceMinimums;
    /**
     * Lowercase hex SHA-256 over every planning input, computed once in the constructor.
     */
    private final String rootSha256;
    /**
     * First eight bytes of a separate digest, read as a big-endian signed long.
     */
    private final long selectionSeed;

    /**
     * Order matters here. Scalar fields are assigned before validateRootBindings and
     * validateSearchEnvelope read them. The lists are canonicalised before validateDemandClosure
     * and validateFiniteBudgets use them. Both hashes run last because they read every field.
     */
    private TerracedCityPlanningBasis(
        final TerracedWorldPinIdentity worldPinIdentity,
        final String cityId,
        final String biomeId,
        final CitySizeClass sizeClass,
        final CatalogPin catalogPin,
        final TerracedCityPolicy cityPolicy,
        final TerrainOptimizationPolicy terrainOptimizationPolicy,
        final ExactTerrainFeatureClassification.Policy featurePolicy,
        final ChunkCell searchCenterChunk,
        final PlanningEnvelope searchEnvelope,
        final List<ZonePoolDemand> zonePools,
        final List<BuildingDemand> buildingDemands,
        final PrimaryTraderDemand primaryTrader,
        final List<PublicSpaceMinimum> publicSpaceMinimums) {
        this.worldPinIdentity = Objects.requireNonNull(worldPinIdentity, "terraced world-pin identity");
        // Refuses an identity that is runtime eligible or authorizes materialization, keeping this
        // object strictly in the planning stage.
        require(
            !worldPinIdentity.runtimeEligible() && !worldPinIdentity.authorizesMaterialization(),
            "A planning basis requires a non-authorizing world-pin identity");
        // cityId must be a canonical DTC ID; it is hashed into both fingerprints.
        this.cityId = requireDtcId(cityId, "city");
        this.biomeId = requireBiomeId(biomeId);
        this.sizeClass = Objects.requireNonNull(sizeClass, "city size class");
        this.catalogPin = Objects.requireNonNull(catalogPin, "catalog pin");
        this.cityPolicy = Objects.requireNonNull(cityPolicy, "terraced-city policy");
        this.terrainOptimizationPolicy = Objects.requireNonNull(
            terrainOptimizationPolicy,
            "terrain-optimization policy");
        this.featurePolicy = Objects.requireNonNull(featurePolicy, "terrain-feature policy");
        this.searchCenterChunk = Objects.requireNonNull(searchCenterChunk, "search center chunk");
        this.searchEnvelope = Objects.requireNonNull(searchEnvelope, "search envelope");
        // Runs before any list is copied, so a mismatched catalog or policy fails before list
        // canonicalisation starts.
        validateRootBindings();
        // Also ensures the size class has a range in the policy, which validateFiniteBudgets later
        // dereferences without its own null check.
        validateSearchEnvelope();

        this.zonePools = canonicalById(
            zonePools,
            MAX_ZONE_POOLS,
            "zone-pool demands",
            ZonePoolDemand::id);
        // canonicalById accepts an empty list, so emptiness is checked per list; public-space
        // minimums skip this check because validateDemandClosure demands one per kind.
        require(!this.zonePools.isEmpty(), "At least one zone-pool demand is required");
        this.buildingDemands = canonicalById(
            buildingDemands,
            MAX_BUILDING_DEMANDS,
            "building demands",
            BuildingDemand::id);
        require(!this.buildingDemands.isEmpty(), "At least one building demand is required");
        // A null trader fails with a NullPointerException carrying this message;
        // validateDemandClosure later checks that it points to a known building demand.
        this.primaryTrader = Objects.requireNonNull(
            primaryTrader,
            "Exactly one PRIMARY_TRADER demand is required");
        // The cap equals the number of PublicSpaceKind constants, so a list with more entries than
        // kinds is rejected while copying.
        this.publicSpaceMinimums = canonicalById(
            publicSpaceMinimums,
            PublicSpaceKind.values().length,
            "public-space minimums",
            PublicSpaceMinimum::id);
        // Cross-reference checks need the sorted lists and the trader to be in place first.
        validateDemandClosure();
        validateFiniteBudgets();

        // The root covers the stage, the two authority flags and the world-pin identity's
        // canonical root; the seed covers the world seed, dimension and Y bounds instead. Both
        // then hash the same city, catalog, policy, envelope and demand fields.
        this.rootSha256 = calculateRoot();
        this.selectionSeed = deriveSelectionSeed();
    }

    /**
     * Public entry point; it passes every argument straight to the validating constructor, so all
     * of its rules apply.
     */
    public static TerracedCityPlanningBasis create(
        final TerracedWorldPinIdentity worldPinIdentity,
        final String cityId,
        final String biomeId,
        final CitySizeClass sizeClass,
        final CatalogPin catalogPin,
        final TerracedCityPolicy cityPolicy,
        final TerrainOptimizationPolicy terrainOptimizationPolicy,
        final ExactTerrainFeatureClassification.Policy featurePolicy,
        final ChunkCell searchCenterChunk,
        final PlanningEnvelope searchEnvelope,
        final List<ZonePoolDemand> zonePools,
        final List<BuildingDemand> buildingDemands,
        final PrimaryTraderDemand primaryTrader,
        final List<PublicSpaceMinimum> publicSpaceMinimums) {
        return new TerracedCityPlanningBasis(
            worldPinIdentity,
            cityId,
            biomeId,
            sizeClass,
            catalogPin,
            cityPolicy,
            terrainOptimizationPolicy,
            featurePolicy,
            searchCenterChunk,
            searchEnvelope,
            zonePools,
            buildingDemands,
            primaryTrader,
            publicSpaceMinimums);
    }

    /**
     * Accessors return the stored references; the list accessors return the unmodifiable ID-sorted
     * copies.
     */
    public TerracedWorldPinIdentity worldPinIdentity() { return this.worldPinIdentity; }
    public String cityId() { return this.cityId; }
    public String biomeId() { return this.biomeId; }
    public CitySizeClass sizeClass() { return this.sizeClass; }
    public CatalogPin catalogPin() { return this.catalogPin; }
    public TerracedCityPolicy cityPolicy() { return this.cityPolicy; }
    public TerrainOptimizationPolicy terrainOptimizationPolicy() { return this.terrainOptimizationPolicy; }
    public ExactTerrainFeatureClassification.Policy featurePolicy() { return this.featurePolicy; }
    public ChunkCell searchCenterChunk() { return this.searchCenterChunk; }
    public PlanningEnvelope searchEnvelope() { return this.searchEnvelope; }
    public List<ZonePoolDemand> zonePools() { return this.zonePools; }
    public List<BuildingDemand> buildingDemands() { return this.buildingDemands; }
    public PrimaryTraderDemand primaryTrader() { return this.primaryTrader; }
    public List<PublicSpaceMinimum> publicSpaceMinimums() { return this.publicSpaceMinimums; }
    public String rootSha256() { return this.rootSha256; }
    public long selectionSeed() { return this.selectionSeed; }
    /**
     * These three values are fixed, and calculateRoot hashes the same constants, so the root
     * always records a non-authorizing planning stage.
     */
    public Stage stage() { return Stage.PLANNING_BASIS; }
    public boolean runtimeEligible() { return false; }
    public boolean authorizesMaterialization() { return false; }

    /**
     * Ties the separately supplied catalog pin and city policy to what the world-pin identity
     * already pins, and caps the terrain optimiser's wall height by the city's retaining limit.
     * Example: an optimiser maximum wall of 6 with a city maximum of 5 fails; 5 and 5 passes.
     */
    private void validateRootBindings() {
        final WorldCatalogPinBinding catalogBinding = this.worldPinIdentity.worldCatalogPin();
        // Both the generation and the root hash must match; equal hashes under a different
        // generation still fail.
        require(
            catalogBinding.revision() == this.catalogPin.generation()
                && catalogBinding.rootSha256().equals(this.catalogPin.rootSha256()),
            "City catalog pin differs from the world catalog pin");
        require(
            this.worldPinIdentity.cityLayoutPolicyRootSha256()
                .equals(this.cityPolicy.rootSha256()),
            "Terraced-city policy differs from the world city-layout policy pin");
        require(
            this.terrainOptimizationPolicy.limits().maxWallHeight()
                <= this.cityPolicy.terrain().maxWallHeight(),
            "Terrain-optimization wall limit exceeds the terraced-city retaining limit");
    }

    /**
     * Both envelope dimensions must fall inside the inclusive chunk range of the chosen size
     * class. Example: with range 4..8, a 6 by 10 envelope fails on depth, while 4 by 8 passes.
     */
    private void validateSearchEnvelope() {
        require(
            this.searchEnvelope.contains(this.searchCenterChunk),
            "Search center lies outside the search envelope");
        // A missing map entry yields null here rather than throwing, so the absence gets a
        // readable message.
        final SizeRange sizeRange = this.cityPolicy.sizeClasses().get(this.sizeClass);
        require(sizeRange != null, "Selected size class is absent from the terraced-city policy");
        require(
            contains(sizeRange, this.searchEnvelope.widthChunks())
                && contains(sizeRange, this.searchEnvelope.depthChunks()),
            "Search envelope lies outside the selected data-driven size range");
    }

    /**
     * Checks cross-references. Every building demand must name an existing zone pool whose
     * eligible list holds its building ID. The trader must name an existing building demand. Each
     * PublicSpaceKind must appear exactly once.
     */
    private void validateDemandClosure() {
        final Map<String, ZonePoolDemand> pools = index(this.zonePools, ZonePoolDemand::id);
        final Map<String, BuildingDemand> buildings = index(
            this.buildingDemands,
            BuildingDemand::id);
        for (final BuildingDemand demand : this.buildingDemands) {
            final ZonePoolDemand pool = pools.get(demand.zonePoolId());
            require(pool != null, "Building demand references an unknown zone-pool demand: " + demand.id());
            // eligibleBuildingIds is a sorted list, so this contains call scans linearly over at
            // most MAX_BUILDING_IDS_PER_POOL entries.
            require(
                pool.eligibleBuildingIds().contains(demand.buildingId()),
                "Building demand is not eligible in its zone-pool demand: " + demand.id());
        }
        require(
            buildings.containsKey(this.primaryTrader.buildingDemandId()),
            "PRIMARY_TRADER references an unknown building demand");

        // EnumSet.add returns false for a repeated kind, which rejects two minimums with different
        // IDs but the same kind; canonicalById only catches repeated IDs.
        final EnumSet<PublicSpaceKind> publicKinds = EnumSet.noneOf(PublicSpaceKind.class);
        for (final PublicSpaceMinimum minimum : this.publicSpaceMinimums) {
            require(publicKinds.add(minimum.kind()), "Duplicate public-space kind: " + minimum.kind());
        }
        // Equality with allOf means no kind may go without a minimum, though that minimum may have
        // a count of zero.
        require(
            publicKinds.equals(EnumSet.allOf(PublicSpaceKind.class)),
            "Every public-space kind requires exactly one explicit minimum");
    }

    /**
     * Sums placement ranges and public-space counts, then checks them against the absolute caps,
     * the size-class minimum and the optimiser's pad budget. Example: demands 1..3 and 2..5 give a
     * minimum of 3 and a maximum of 8. Public minimums 2 and 1 give 3. The resulting 11 abstract
     * pads must not exceed maxPads.
     */
    private void validateFiniteBudgets() {
        long minimumBuildings = 0L;
        long maximumBuildings = 0L;
        for (final BuildingDemand demand : this.buildingDemands) {
            minimumBuildings = safeAdd(
                minimumBuildings,
                demand.minimumPlacements(),
                "Minimum building-placement count overflows");
            maximumBuildings = safeAdd(
                maximumBuildings,
                demand.maximumPlacements(),
                "Maximum building-placement count overflows");
        }
        // The cap applies to the maximum sum, so the worst-case placement count stays bounded.
        require(
            maximumBuildings <= MAX_TOTAL_BUILDING_PLACEMENTS,
            "Building-placement demand exceeds its absolute work budget");
        // Compares the guaranteed minimum, not the maximum, with minimumCatalogBuildings; the get
        // cannot return null because validateSearchEnvelope already checked it.
        require(
            minimumBuildings
                >= this.cityPolicy.sizeClasses().get(this.sizeClass).minimumCatalogBuildings(),
            "Building demand does not meet the selected size-class minimum");
        long publicMinimums = 0L;
        for (final PublicSpaceMinimum minimum : this.publicSpaceMinimums) {
            publicMinimums = safeAdd(
                publicMinimums,
                minimum.minimumCount(),
                "Public-space minimum count overflows");
        }
        require(
            publicMinimums <= MAX_PUBLIC_SPACE_MINIMUM,
            "Public-space demand exceeds its absolute work budget");
        // Pad demand counts every maximum building placement plus every required public-space
        // minimum.
        final long abstractPads = safeAdd(
            maximumBuildings,
            publicMinimums,
            "Combined abstract pad demand overflows");
        require(
            abstractPads <= this.terrainOptimizationPolicy.limits().maxPads(),
            "Abstract pad demand exceeds the pinned terrain-optimization budget");
    }

    /**
     * Field order and labels here define the root, so inserting, removing or reordering any call
     * changes every root. Counts precede each list's entries, recording list sizes explicitly in
     * the byte stream.
     */
    private String calculateRoot() {
        final CanonicalHash hash = new CanonicalHash(SCHEMA, REVISION);
        hash.text("stage", stage().name());
        // Hashed as constants rather than read from the accessors, matching the fixed values those
        // accessors return.
        hash.booleanValue("runtime_eligible", false);
        hash.booleanValue("authorizes_materialization", false);
        // The world-pin identity contributes through its canonical root hash rather than field by
        // field.
        hash.text(
            "world_pin_identity_root_sha256",
            this.worldPinIdentity.canonicalRootSha256());
        hash.text("city_id", this.cityId);
        hash.text("biome_id", this.biomeId);
        hash.text("size_class", this.sizeClass.serializedName());
        hash.intValue("catalog_generation", this.catalogPin.generation());
        hash.text("catalog_root_sha256", this.catalogPin.rootSha256());
        // The policy is hashed field by field as well as by its declared root, so two policies
        // declaring the same root but differing in any hashed limit still produce different basis
        // roots.
        hashTerracedCityPolicy(hash, this.cityPolicy);
        hash.text(
            "terrain_optimization_policy_root_sha256",
            this.terrainOptimizationPolicy.canonicalRootSha256());
        hash.text(
            "terrain_feature_policy_root_sha256",
            this.featurePolicy.rootSha256());
        // The feature policy's root and its three numeric parameters are hashed together.
        hash.intValue(
            "feature_cardinal_radius_blocks",
            this.featurePolicy.cardinalRadiusBlocks());
        hash.intValue(
            "feature_ravine_minimum_bank_rise_blocks",
            this.featurePolicy.ravineMinimumBankRiseBlocks());
        hash.intValue(
            "feature_depression_minimum_bank_rise_blocks",
            this.featurePolicy.depressionMinimumBankRiseBlocks());
        // Envelope corners are hashed rather than width and depth, so equal-sized envelopes at
        // different positions give different roots.
        hash.intValue("search_center_chunk_x", this.searchCenterChunk.x());
        hash.intValue("search_center_chunk_z", this.searchCenterChunk.z());
        hash.intValue("search_envelope_minimum_x", this.searchEnvelope.minimum().x());
        hash.intValue("search_envelope_minimum_z", this.searchEnvelope.minimum().z());
        hash.intValue("search_envelope_maximum_x", this.searchEnvelope.maximum().x());
        hash.intValue("search_envelope_maximum_z", this.searchEnvelope.maximum().z());
        hash.intValue("zone_pool_count", this.zonePools.size());
        this.zonePools.forEach(demand -> demand.appendTo(hash));
        hash.intValue("building_demand_count", this.buildingDemands.size());
        this.buildingDemands.forEach(demand -> demand.appendTo(hash));
        // A single trader takes no count prefix.
        this.primaryTrader.appendTo(hash);
        hash.intValue("public_space_minimum_count", this.publicSpaceMinimums.size());
        this.publicSpaceMinimums.forEach(minimum -> minimum.appendTo(hash));
        return hash.finishHex();
    }

    /**
     * Shared by both digests. Size classes are walked in CitySizeClass declaration order rather
     * than map order, so the map's iteration order never affects the hash. A policy lacking any
     * size class throws NullPointerException here.
     */
    private static void hashTerracedCityPolicy(
        final CanonicalHash hash,
        final TerracedCityPolicy policy) {
        // Policies with finite fill limits on either road hash under the v2 schema token.
        final boolean version2 = policy.mainRoad().fillLimits().enabled()
            || policy.secondaryRoad().fillLimits().enabled();
        // The schema token tells apart streams with and without the finite-fill fields that
        // hashRoadLimits appends only when fill limits are enabled.
        hash.text(
            "city_policy_schema",
            version2
                ? "dtc-cities-terraced-policy-v2"
                : "dtc-cities-terraced-policy-v1");
        hash.text("city_policy_profile_id", policy.profileId());
        hash.text("city_policy_declared_root_sha256", policy.rootSha256());
        hash.intValue("city_policy_size_class_count", policy.sizeClasses().size());
        for (final CitySizeClass size : CitySizeClass.values()) {
            final SizeRange range = Objects.requireNonNull(
                policy.sizeClasses().get(size),
                "missing city-policy size class");
            final String prefix = "city_policy_size_" + size.serializedName();
            hash.intValue(prefix + "_minimum_chunks", range.minChunks());
            hash.intValue(prefix + "_maximum_chunks", range.maxChunks());
            hash.intValue(
                prefix + "_minimum_catalog_buildings",
                range.minimumCatalogBuildings());
            hash.intValue(prefix + "_frequency_weight", range.frequencyWeight());
        }
        // Terrain limits come first, then the main road before the secondary road; each road's
        // labels carry its own prefix.
        hashTerrainLimits(hash, policy.terrain());
        hashRoadLimits(hash, "city_policy_main_road", policy.mainRoad());
        hashRoadLimits(hash, "city_policy_secondary_road", policy.secondaryRoad());
    }

    /**
     * Writes the ten terrain limits as 32-bit integers in a fixed order.
     */
    private static void hashTerrainLimits(
        final CanonicalHash hash,
        final TerracedCityPolicy.TerrainLimits limits) {
        hash.intValue("city_policy_survey_halo_blocks", limits.surveyHaloBlocks());
        hash.intValue("city_policy_transition_blocks", limits.transitionBlocks());
        hash.intValue("city_policy_maximum_cut_depth", limits.maxCutDepth());
        hash.intValue("city_policy_maximum_fill_depth", limits.maxFillDepth());
        hash.intValue("city_policy_preferred_wall_height", limits.preferredWallHeight());
        hash.intValue("city_policy_maximum_wall_height", limits.maxWallHeight());
        hash.intValue("city_policy_terrace_setback_minimum", limits.terraceSetbackMin());
        hash.intValue("city_policy_terrace_setback_maximum", limits.terraceSetbackMax());
        hash.intValue("city_policy_long_wall_break_minimum", limits.longWallBreakMin());
        hash.intValue("city_policy_long_wall_break_maximum", limits.longWallBreakMax());
    }

    /**
     * Doubles go through doubleValue, which hashes their IEEE bit pattern, so 0.0 and -0.0 produce
     * different roots.
     */
    private static void hashRoadLimits(
        final CanonicalHash hash,
        final String prefix,
        final TerracedCityPolicy.RoadLimits limits) {
        hash.intValue(prefix + "_road_width", limits.roadWidth());
        hash.intValue(prefix + "_sidewalk_width", limits.sidewalkWidth());
        hash.intValue(prefix + "_clearance", limits.clearance());
        hash.intValue(prefix + "_foundation_depth", limits.foundationDepth());
        hash.intValue(
            prefix + "_bridge_deck_thickness",
            limits.bridgeDeckThickness());
        hash.intValue(
            prefix + "_maximum_grade_reciprocal",
            limits.maxGradeReciprocal());
        hash.doubleValue(prefix + "_maximum_grade_change", limits.maxGradeChange());
        hash.doubleValue(prefix + "_minimum_curve_radius", limits.minCurveRadius());
        hash.doubleValue(prefix + "_maximum_curve_change", limits.maxCurveChange());
        hash.doubleValue(prefix + "_maximum_sample_gap", limits.maxSampleGap());
        hash.intValue(prefix + "_maximum_open_cut_depth", limits.maxOpenCutDepth());
        hash.doubleValue(prefix + "_maximum_open_cut_length", limits.maxOpenCutLength());
        hash.intValue(prefix + "_maximum_local_fill_depth", limits.maxLocalFillDepth());
        hash.intValue(prefix + "_minimum_tunnel_cover", limits.minTunnelCover());
        hash.intValue(prefix + "_tunnel_side_mass", limits.tunnelSideMass());
        hash.doubleValue(prefix + "_minimum_tunnel_length", limits.minTunnelLength());
        hash.doubleValue(prefix + "_maximum_tunnel_length", limits.maxTunnelLength());
        hash.intValue(
            prefix + "_maximum_portal_cut_depth",
            limits.maxPortalCutDepth());
        hash.doubleValue(prefix + "_maximum_portal_length", limits.maxPortalLength());
        hash.doubleValue(
            prefix + "_maximum_unsupported_bridge_span",
            limits.maxUnsupportedBridgeSpan());
        hash.intValue(prefix + "_minimum_bridge_drop", limits.minBridgeDrop());
        hash.intValue(prefix + "_water_freeboard", limits.waterFreeboard());
        // With finite fill disabled, none of the six finite-fill fields are written, so their
        // values have no effect on either fingerprint.
        if (!limits.fillLimits().enabled()) {
            return;
        }
        hash.intValue(
            prefix + "_finite_fill_maximum_depth",
            limits.fillLimits().maxDepth());
        hash.intValue(
            prefix + "_finite_fill_section_span_blocks",
            limits.fillLimits().sectionSpanBlocks());
        hash.intValue(
            prefix + "_finite_fill_maximum_section_area",
            limits.fillLimits().maxSectionArea());
        hash.intValue(
            prefix + "_finite_fill_maximum_section_volume",
            limits.fillLimits().maxSectionVolume());
        hash.intValue(
            prefix + "_finite_fill_maximum_total_volume",
            limits.fillLimits().maxTotalVolume());
        hash.intValue(
            prefix + "_finite_fill_maximum_exposed_height",
            limits.fillLimits().maxExposedHeight());
    }

    /**
     * Instead of the stage, flags and world-pin root, hashes the world seed, dimension and Y
     * bounds. It then hashes the same city, policy, envelope and demand fields as calculateRoot,
     * in the same order. Keep both methods aligned when a field is added, or a change would affect
     * one fingerprint and not the other.
     */
    private long deriveSelectionSeed() {
        final CanonicalHash hash = new CanonicalHash(
            SELECTION_SEED_SCHEMA,
            SELECTION_SEED_REVISION);
        hash.longValue("world_seed", this.worldPinIdentity.worldSeed());
        hash.text("dimension_id", this.worldPinIdentity.dimensionId());
        hash.intValue("minimum_y", this.worldPinIdentity.minimumY());
        hash.intValue("maximum_y_exclusive", this.worldPinIdentity.maximumYExclusive());
        hash.text("city_id", this.cityId);
        hash.text("biome_id", this.biomeId);
        hash.text("size_class", this.sizeClass.serializedName());
        hash.intValue("catalog_generation", this.catalogPin.generation());
        hash.text("catalog_root_sha256", this.catalogPin.rootSha256());
        hashTerracedCityPolicy(hash, this.cityPolicy);
        hash.text(
            "terrain_optimization_policy_root_sha256",
            this.terrainOptimizationPolicy.canonicalRootSha256());
        hash.text(
            "terrain_feature_policy_root_sha256",
            this.featurePolicy.rootSha256());
        hash.intValue(
            "feature_cardinal_radius_blocks",
            this.featurePolicy.cardinalRadiusBlocks());
        hash.intValue(
            "feature_ravine_minimum_bank_rise_blocks",
            this.featurePolicy.ravineMinimumBankRiseBlocks());
        hash.intValue(
            "feature_depression_minimum_bank_rise_blocks",
            this.featurePolicy.depressionMinimumBankRiseBlocks());
        hash.intValue("search_center_chunk_x", this.searchCenterChunk.x());
        hash.intValue("search_center_chunk_z", this.searchCenterChunk.z());
        hash.intValue("search_envelope_minimum_x", this.searchEnvelope.minimum().x());
        hash.intValue("search_envelope_minimum_z", this.searchEnvelope.minimum().z());
        hash.intValue("search_envelope_maximum_x", this.searchEnvelope.maximum().x());
        hash.intValue("search_envelope_maximum_z", this.searchEnvelope.maximum().z());
        hash.intValue("zone_pool_count", this.zonePools.size());
        this.zonePools.forEach(demand -> demand.appendTo(hash));
        hash.intValue("building_demand_count", this.buildingDemands.size());
        this.buildingDemands.forEach(demand -> demand.appendTo(hash));
        this.primaryTrader.appendTo(hash);
        hash.intValue("public_space_minimum_count", this.publicSpaceMinimums.size());
        this.publicSpaceMinimums.forEach(minimum -> minimum.appendTo(hash));
        // Takes the raw 32-byte digest rather than hex so the seed can be read from its bytes
        // directly.
        final byte[] digest = hash.finishBytes();
        long result = 0L;
        // Folds the first eight bytes big-endian: digest bytes 01 02 03 04 05 06 07 08 give
        // 0x0102030405060708. The 0xFFL mask stops a negative byte from sign-extending over bits
        // already placed, and a first byte of 0x80 or above gives a negative seed.
        for (int index = 0; index < Long.BYTES; index++) {
            result = (result << Byte.SIZE) | (digest[index] & 0xFFL);
        }
        return result;
    }

    /**
     * Inclusive on both ends: with range 4..8, the values 4 and 8 pass and 9 fails.
     */
    private static boolean contains(final SizeRange range, final int chunks) {
        return chunks >= range.minChunks() && chunks <= range.maxChunks();
    }

    /**
     * Copies into a fresh ArrayList while trusting neither size() nor the iterator, and rejects
     * null elements as they are copied. Example with budget 4: a list claiming size 3 whose
     * iterator yields 5 elements fails on the fifth. With budget 10 it fails after the loop,
     * because 5 differs from 3.
     */
    private static <T> List<T> boundedCopy(
        final List<T> values,
        final int maximumSize,
        final String label) {
        Objects.requireNonNull(values, label);
        final int declaredSize = values.size();
        require(
            declaredSize >= 0 && declaredSize <= maximumSize,
            "Declared " + label + " size exceeds its budget");
        final Iterator<? extends T> iterator = Objects.requireNonNull(
            values.iterator(),
            label + " iterator");
        // Initial capacity comes from the already-checked declared size.
        final List<T> copied = new ArrayList<>(Math.min(declaredSize, maximumSize));
        while (iterator.hasNext()) {
            // Checked before each add, so the copy never holds more than maximumSize elements.
            require(copied.size() < maximumSize, "Actual " + label + " iterator exceeds its budget");
            copied.add(Objects.requireNonNull(iterator.next(), "Null member in " + label));
        }
        require(copied.size() == declaredSize, "Declared " + label + " size differs from its iterator");
        return copied;
    }

    /**
     * Returns an unmodifiable, naturally sorted list of distinct validated IDs; any malformed or
     * repeated ID fails the whole list.
     */
    private static List<String> canonicalDtcIds(
        final List<String> values,
        final int maximumSize,
        final String label) {
        final List<String> copied = boundedCopy(values, maximumSize, label);
        final Set<String> identities = new HashSet<>();
        for (int index = 0; index < copied.size(); index++) {
            final String value = requireDtcId(copied.get(index), label + " member");
            require(identities.add(value), "Duplicate ID in " + label + ": " + value);
            copied.set(index, value);
        }
        // After requireDtcId only ASCII characters remain, so natural String order here is plain
        // ASCII order.
        copied.sort(Comparator.naturalOrder());
        return List.copyOf(copied);
    }

    /**
     * Copies within budget, rejects a null or repeated ID, and returns the elements in ascending
     * ID order. Example: IDs c, a, b come back as a, b, c, while c, a, c fails on the second c.
     */
    private static <T> List<T> canonicalById(
        final List<T> values,
        final int maximumSize,
        final String label,
        final Function<T, String> idFunction) {
        final List<T> copied = boundedCopy(values, maximumSize, label);
        final TreeMap<String, T> sorted = new TreeMap<>();
        for (final T value : copied) {
            final String id = Objects.requireNonNull(
                idFunction.apply(value),
                label + " member ID");
            require(
                sorted.putIfAbsent(id, value) == null,
                "Duplicate ID in " + label + ": " + id);
        }
        // List.copyOf yields an unmodifiable list, so callers cannot reorder what the hashes later
        // read.
        return List.copyOf(sorted.values());
    }

    /**
     * Builds a HashMap lookup from ID to element, throwing on a repeated ID.
     */
    private static <T> Map<String, T> index(
        final List<T> values,
        final Function<T, String> idFunction) {
        final Map<String, T> result = new HashMap<>();
        for (final T value : values) {
            final String id = idFunction.apply(value);
            require(
                result.putIfAbsent(id, value) == null,
                "Duplicate indexed identity: " + id);
        }
        return result;
    }

    /**
     * Accepts at most 256 characters matching the whole pattern. That is a fixed namespace prefix
     * followed by one or more lowercase letters, digits, underscores, dots, slashes or hyphens, so
     * uppercase letters or spaces fail.
     */
    private static String requireDtcId(final String value, final String label) {
        require(
            value != null
                && value.length() <= 256
                && value.matches("b7_cities:[a-z0-9_./-]+"),
            label + " ID is not a canonical DTC identity");
        return value;
    }

    /**
     * Exact membership test against BIOME_IDS; case or whitespace variants fail.
     */
    private static String requireBiomeId(final String value) {
        require(
            value != null && BIOME_IDS.contains(value),
            "Biome ID is outside the canonical five-biome contract");
        return value;
    }

    /**
     * Converts Math.addExact overflow into IllegalArgumentException, so a budget overflow surfaces
     * as the same exception type as the other checks.
     */
    private static long safeAdd(
        final long left,
        final long right,
        final String message) {
        try {
            return Math.addExact(left, right);
        } catch (final ArithmeticException exception) {
            throw new IllegalArgumentException(message, exception);
        }
    }

    /**
     * Single failure path for validation; the message is the only detail callers receive.
     */
    private static void require(final boolean condition, final String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * The single stage a basis reports; its name is hashed into the root.
     */
    public enum Stage {
        PLANNING_BASIS
    }

    /**
     * Names a zone role and the building IDs allowed in it. The compact constructor replaces the
     * given list with a sorted, deduplicated, validated copy, so two pools listing the same IDs in
     * different orders are equal and hash equally.
     */
    public record ZonePoolDemand(
        String id,
        Zone zone,
        List<String> eligibleBuildingIds) {
        public ZonePoolDemand {
            id = requireDtcId(id, "zone-pool demand");
            zone = Objects.requireNonNull(zone, "zone-pool role");
            eligibleBuildingIds = canonicalDtcIds(
                eligibleBuildingIds,
                MAX_BUILDING_IDS_PER_POOL,
                "eligible building IDs");
            // Checked after canonicalising, because the copy is what the record keeps.
            require(
                !eligibleBuildingIds.isEmpty(),
                "A zone-pool demand requires at least one eligible building ID");
        }

        /**
         * Writes the count before the IDs, so the digest records the list length as well as its
         * entries.
         */
        private void appendTo(final CanonicalHash hash) {
            hash.text("zone_pool_id", this.id);
            hash.text("zone_pool_role", this.zone.name());
            hash.intValue(
                "zone_pool_eligible_building_count",
                this.eligibleBuildingIds.size());
            this.eligibleBuildingIds.forEach(
                value -> hash.text("zone_pool_eligible_building_id", value));
        }
    }

    /**
     * One placement request within a zone pool. Its IDs are only syntax-checked here;
     * validateDemandClosure confirms that the pool exists and lists buildingId.
     */
    public record BuildingDemand(
        String id,
        String zonePoolId,
        String buildingId,
        String multibuildingId,
        int minimumPlacements,
        int maximumPlacements) {
        public BuildingDemand {
            id = requireDtcId(id, "building demand");
            zonePoolId = requireDtcId(zonePoolId, "building-demand zone pool");
            buildingId = requireDtcId(buildingId, "building-demand building");
            multibuildingId = requireDtcId(
                multibuildingId,
                "building-demand multibuilding");
            // The placement range must satisfy 1 <= minimum <= maximum <= 4096; for example, 0..2
            // fails, 3..3 passes and 5..4 fails.
            require(
                minimumPlacements >= 1
                    && minimumPlacements <= MAX_PLACEMENTS_PER_DEMAND,
                "Minimum building-placement demand is invalid");
            require(
                maximumPlacements >= minimumPlacements
                    && maximumPlacements <= MAX_PLACEMENTS_PER_DEMAND,
                "Maximum building-placement demand is invalid");
        }

        /**
         * Appended in field order; the demand list is already sorted by id when this runs.
         */
        private void appendTo(final CanonicalHash hash) {
            hash.text("building_demand_id", this.id);
            hash.text("building_demand_zone_pool_id", this.zonePoolId);
            hash.text("building_demand_building_id", this.buildingId);
            hash.text(
                "building_demand_multibuilding_id",
                this.multibuildingId);
            hash.intValue(
                "building_demand_minimum_placements",
                this.minimumPlacements);
            hash.intValue(
                "building_demand_maximum_placements",
                this.maximumPlacements);
        }
    }

    /**
     * Planning demand for the PRIMARY_TRADER: the building demand it uses and
     * its preferred and hard bands of distance from the city border.
     */
    public record PrimaryTraderDemand(
        String id,
        String buildingDemandId,
        int preferredMinimumDistanceFromBorderBlocks,
        int preferredMaximumDistanceFromBorderBlocks,
        int hardMaximumDistanceFromBorderBlocks) {
        /**
         * Enforces 0 <= preferred minimum <= preferred maximum <= hard maximum <= 128 blocks. For
         * example, 8, 16, 32 passes, while 8, 16, 12 fails because the hard maximum lies below the
         * preferred band.
         */
        public PrimaryTraderDemand {
            id = requireDtcId(id, "PRIMARY_TRADER demand");
            buildingDemandId = requireDtcId(
                buildingDemandId,
                "PRIMARY_TRADER building demand");
            require(
                preferredMinimumDistanceFromBorderBlocks >= 0
                    && preferredMaximumDistanceFromBorderBlocks
                        >= preferredMinimumDistanceFromBorderBlocks
                    && hardMaximumDistanceFromBorderBlocks
                        >= preferredMaximumDistanceFromBorderBlocks
                    && hardMaximumDistanceFromBorderBlocks
                        <= MAX_EXTERNAL_TRADER_DISTANCE_FROM_BORDER_BLOCKS,
                "PRIMARY_TRADER border-distance demand is invalid");
        }

        /**
         * Constant role label, hashed first by appendTo.
         */
        public String role() {
            return "PRIMARY_TRADER";
        }

        private void appendTo(final CanonicalHash hash) {
            hash.text("primary_trader_role", role());
            hash.text("primary_trader_id", this.id);
            hash.text(
                "primary_trader_building_demand_id",
                this.buildingDemandId);
            hash.intValue(
                "primary_trader_preferred_minimum_border_distance_blocks",
                this.preferredMinimumDistanceFromBorderBlocks);
            hash.intValue(
                "primary_trader_preferred_maximum_border_distance_blocks",
                this.preferredMaximumDistanceFromBorderBlocks);
            hash.intValue(
                "primary_trader_hard_maximum_border_distance_blocks",
                this.hardMaximumDistanceFromBorderBlocks);
        }
    }

    /**
     * Required count and allowed width and depth ranges, in blocks, for one public-space kind.
     */
    public record PublicSpaceMinimum(
        String id,
        PublicSpaceKind kind,
        int minimumCount,
        int minimumWidthBlocks,
        int maximumWidthBlocks,
        int minimumDepthBlocks,
        int maximumDepthBlocks) {
        public PublicSpaceMinimum {
            id = requireDtcId(id, "public-space minimum");
            kind = Objects.requireNonNull(kind, "public-space kind");
            // Zero is allowed, so a kind can be declared without requiring any instance.
            require(
                minimumCount >= 0 && minimumCount <= MAX_PUBLIC_SPACE_MINIMUM,
                "Public-space minimum count is invalid");
            // Width and depth each need 1 <= minimum <= maximum <= 4096.
            require(
                minimumWidthBlocks >= 1
                    && maximumWidthBlocks >= minimumWidthBlocks
                    && maximumWidthBlocks <= MAX_PUBLIC_SPACE_EXTENT_BLOCKS,
                "Public-space width range is invalid");
            require(
                minimumDepthBlocks >= 1
                    && maximumDepthBlocks >= minimumDepthBlocks
                    && maximumDepthBlocks <= MAX_PUBLIC_SPACE_EXTENT_BLOCKS,
                "Public-space depth range is invalid");
        }

        private void appendTo(final CanonicalHash hash) {
            hash.text("public_space_minimum_id", this.id);
            hash.text("public_space_minimum_kind", this.kind.name());
            hash.intValue(
                "public_space_minimum_count",
                this.minimumCount);
            hash.intValue(
                "public_space_minimum_width_blocks_minimum",
                this.minimumWidthBlocks);
            hash.intValue(
                "public_space_minimum_width_blocks_maximum",
                this.maximumWidthBlocks);
            hash.intValue(
                "public_space_minimum_depth_blocks_minimum",
                this.minimumDepthBlocks);
            hash.intValue(
                "public_space_minimum_depth_blocks_maximum",
                this.maximumDepthBlocks);
        }
    }

    /**
     * Streams typed, length-framed fields into one SHA-256 digest. Each label carries a one-byte
     * type tag (1 text label, 2 text value, 3 int, 4 long, 5 boolean) and a four-byte big-endian
     * length. That way a label or value cannot run into the next field, and an int cannot be
     * mistaken for text. A finish call resets the underlying MessageDigest, so each instance
     * serves one stream.
     */
    private static final class CanonicalHash {
        private final MessageDigest digest;

        /**
         * Every stream starts with the schema text and revision integer, which keeps differently
         * versioned streams apart.
         */
        private CanonicalHash(final String schema, final int revision) {
            try {
                this.digest = MessageDigest.getInstance("SHA-256");
            } catch (final NoSuchAlgorithmException exception) {
                throw new IllegalStateException("JVM has no SHA-256 implementation", exception);
            }
            text("schema", schema);
            intValue("revision", revision);
        }

        /**
         * Label and value are framed separately; a null value throws NullPointerException naming
         * the label.
         */
        private void text(final String label, final String value) {
            frame((byte) 1, label.getBytes(StandardCharsets.UTF_8));
            frame(
                (byte) 2,
                Objects.requireNonNull(value, label).getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Example: intValue("revision", 2) writes tag 3, length 00 00 00 08, the eight label
         * bytes, then 00 00 00 02. The value is fixed-width and carries no length frame.
         */
        private void intValue(final String label, final int value) {
            frame((byte) 3, label.getBytes(StandardCharsets.UTF_8));
            this.digest.update((byte) (value >>> 24));
            this.digest.update((byte) (value >>> 16));
            this.digest.update((byte) (value >>> 8));
            this.digest.update((byte) value);
        }

        /**
         * Writes the label frame, then all eight bytes, most significant first, shifting by 56, 48
         * and so on down to 0.
         */
        private void longValue(final String label, final long value) {
            frame((byte) 4, label.getBytes(StandardCharsets.UTF_8));
            for (int shift = 56; shift >= 0; shift -= Byte.SIZE) {
                this.digest.update((byte) (value >>> shift));
            }
        }

        /**
         * Reuses longValue, so a double shares tag 4 with a long; doubleToLongBits collapses every
         * NaN to one canonical bit pattern.
         */
        private void doubleValue(final String label, final double value) {
            longValue(label, Double.doubleToLongBits(value));
        }

        /**
         * Writes one byte after the label frame: 1 for true, 0 for false.
         */
        private void booleanValue(final String label, final boolean value) {
            frame((byte) 5, label.getBytes(StandardCharsets.UTF_8));
            this.digest.update(value ? (byte) 1 : 0);
        }

        /**
         * digest() completes the hash and resets the MessageDigest, so only the first finish call
         * returns this stream's hash.
         */
        private byte[] finishBytes() {
            return this.digest.digest();
        }

        /**
         * HexFormat.of() produces lowercase hex, 64 characters for a SHA-256 digest.
         */
        private String finishHex() {
            return HexFormat.of().formatHex(finishBytes());
        }

        /**
         * The length is the UTF-8 byte count, not the character count, written big-endian before
         * the payload.
         */
        private void frame(final byte typeTag, final byte[] payload) {
            this.digest.update(typeTag);
            final int length = payload.length;
            this.digest.update((byte) (length >>> 24));
            this.digest.update((byte) (length >>> 16));
            this.digest.update((byte) (length >>> 8));
            this.digest.update((byte) length);
            this.digest.update(payload);
        }
    }
}
