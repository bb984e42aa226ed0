/*
 * Validates and canonicalizes every planning input for one terraced city, then fingerprints the
 * result. All work happens in the private constructor, which `create` wraps. Scalar inputs are
 * checked first. Each list is copied, bounded, de-duplicated and sorted into a canonical order.
 * Cross-checks then cover policy minima, identity uniqueness, catalog binding, mask and footprint
 * geometry, and the primary trader. Access targets and road endpoint IDs are derived again from
 * lots, trader and public spaces, and must equal the declared lists exactly. Finally a planning
 * seed and a root digest are computed through the length-framed SHA-256 writer `CanonicalHash`,
 * whose field order fixes both values.
 */
package com.ixnovik.cities.city.terrace.model;

import com.ixnovik.cities.city.model.CitySizeClass;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * Complete immutable input contract for a terraced city.
 *
 * <p>A valid value proves only the planner's requirements are represented and
 * mutually consistent.  It is never runtime eligible; the eight declared open
 * gates remain open.</p>
 */
public final class TerracedCityRequirementSet {
    /**
     * Single-valued stage marker; `stage()` returns this constant for every instance.
     */
    public enum Stage {INPUT_REQUIREMENTS}

    public enum Zone {RESIDENTIAL, COMMERCIAL, INDUSTRIAL, CIVIC, MIXED_USE}
    public enum Direction {NORTH, EAST, SOUTH, WEST}
    /**
     * Kinds of owner a required-access target can have; the lowercase form becomes a path segment
     * of derived target IDs, while `name()` is what gets hashed.
     */
    public enum AccessOwner {
        BUILDING_LOT, PRIMARY_TRADER, PARK, PARKING, PLAZA, PUBLIC_TERRACE;
        /**
         * Lowercases with `Locale.ROOT` so IDs do not depend on the JVM locale; for example
         * `PUBLIC_TERRACE` becomes `public_terrace`.
         */
        String serializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
    /**
     * Each public-space kind maps one-to-one onto the access-owner kind used when its access
     * target is derived.
     */
    public enum PublicSpaceKind {
        PARK(AccessOwner.PARK),
        PARKING(AccessOwner.PARKING),
        PLAZA(AccessOwner.PLAZA),
        PUBLIC_TERRACE(AccessOwner.PUBLIC_TERRACE);

        private final AccessOwner accessOwner;
        PublicSpaceKind(AccessOwner accessOwner) {
            this.accessOwner = accessOwner;
        }
        AccessOwner accessOwner() {
            return accessOwner;
        }
    }

    /**
     * Written as the first frame of the root digest; changing this text changes every
     * `rootSha256`.
     */
    private static final String ROOT_SCHEMA = "dtc-cities:terraced-city-requirements:v1";
    /**
     * A separate schema label for the seed hash, so the planning seed and the root digest come
     * from different byte streams even where their fields coincide.
     */
    private static final String SEED_SCHEMA = "dtc-cities:terraced-city-planning-seed:v1";
    /**
     * The only accepted biome IDs; `requireBiomeId` checks for null before querying this immutable
     * set.
     */
    private static final Set<String> BIOME_IDS = Set.of(
            "b7_biomes:pine_forest",
            "b7_biomes:burnt_forest",
            "b7_biomes:desert",
            "b7_biomes:snow",
            "b7_biomes:radioactive_wasteland");
    /**
     * Returned as-is by `openGates()` and hashed in this order into the root digest, so reordering
     * or renaming an entry changes every `rootSha256`.
     */
    private static final List<String> OPEN_GATES = List.of(
            "TERRAIN_SOLVER",
            "CORRIDOR_SOLVER",
            "PUBLIC_WALKABILITY",
            "MATERIAL_COLLISIONS",
            "PERSISTENCE",
            "MATERIALIZATION",
            "REOPEN",
            "WORLD_ACCEPTANCE");

    /**
     * Absolute budgets that bound how much input is copied and how much work the validation does,
     * independent of the per-city `Policy`.
     */
    public static final int MAX_CHUNK_MASK_CELLS = 16 * 1024;
    public static final int MAX_ZONING_POOLS = 256;
    public static final int MAX_BUILDING_IDS_PER_POOL = 4_096;
    public static final int MAX_BUILDING_LOTS = 4_096;
    public static final int MAX_TILES_PER_LOT = 64 * 64;
    public static final int MAX_TOTAL_TILES = 16_384;
    public static final int MAX_FOOTPRINTS_PER_TILE = 64;
    public static final int MAX_TOTAL_FOOTPRINTS = 65_536;
    public static final int MAX_ENTRANCES_PER_LOT = 64;
    public static final int MAX_PUBLIC_SPACES = 4_096;
    public static final int MAX_ACCESS_TARGETS = 8_192;
    /**
     * Each access target names one road endpoint, so the distinct endpoint count can never exceed
     * the target count.
     */
    public static final int MAX_ROAD_ENDPOINTS = MAX_ACCESS_TARGETS;
    /**
     * Contracts pair one-to-one with building lots, so they share the lot budget.
     */
    public static final int MAX_CATALOG_BUILDING_CONTRACTS = MAX_BUILDING_LOTS;
    /**
     * Caps pairwise intersection tests in `FootprintOverlapIndex` across the whole city, not per
     * footprint.
     */
    public static final long MAX_FOOTPRINT_OVERLAP_COMPARISONS = 2_000_000L;
    public static final long MAX_TRADER_BORDER_COMPARISONS = 1_000_000L;
    /**
     * Upper bound, in blocks, on the measured gap between an external primary trader and the
     * nearest mask chunk.
     */
    public static final int MAX_EXTERNAL_TRADER_DISTANCE_FROM_BORDER_BLOCKS = 128;
    public static final long MAX_FOOTPRINT_CHUNK_REFERENCES = 1_048_576L;
    public static final int MAX_PLANNING_SPAN_CHUNKS = 128;

    public static final int MAX_ABS_BLOCK_COORDINATE = 30_000_000;
    /**
     * Chosen so chunk-to-block conversion stays within int: 1_874_999 × 16 = 29_999_984, plus 15
     * gives 29_999_999.
     */
    public static final int MAX_ABS_CHUNK_COORDINATE = 1_874_999;
    public static final int MAX_ABS_Y = 1_048_576;
    public static final int MAX_BOX_EXTENT_BLOCKS = 4_096;
    /**
     * Equals 268_435_456 blocks, checked against width × height × depth of every `BlockBox`.
     */
    public static final long MAX_BOX_VOLUME = 256L * 1024L * 1024L;

    private final String cityId;
    private final String biomeId;
    private final long worldSeed;
    /**
     * Not a constructor argument; derived from all other canonical fields by `derivePlanningSeed`.
     */
    private final long planningSeed;
    private final CatalogPin catalogPin;
    private final String terrainSnapshotRootSha256;
    private final CitySizeClass sizeClass;
    private final Policy policy;
    private final ChunkCell centerChunk;
    private final PlanningEnvelope planningEnvelope;
    /**
     * Sorted by chunk x then z and free of duplicates after construction.
     */
    private final List<ChunkCell> exactChunkMask;
    /**
     * Each list field below holds the sorted, immutable copy made in the constructor; accessors
     * return these lists directly.
     */
    private final List<ZoningPool> zoningPools;
    private final List<CatalogBuildingContract> catalogBuildingContracts;
    private final List<BuildingLot> buildingLots;
    private final PrimaryTraderRequirement primaryTrader;
    private final List<PublicSpace> publicSpaces;
    private final List<RequiredAccessTarget> requiredAccessTargets;
    private final List<String> localRoadEndpointIds;
    /**
     * Lowercase hex SHA-256 over every field, including `planningSeed` and the open gates.
     */
    private final String rootSha256;

    /**
     * Any failed check throws `IllegalArgumentException`, or `NullPointerException` for null
     * scalar inputs, before the object can escape. Later steps read the fields already assigned by
     * earlier ones, so statements cannot be freely reordered.
     */
    private TerracedCityRequirementSet(
            String cityId,
            String biomeId,
            long worldSeed,
            CatalogPin catalogPin,
            String terrainSnapshotRootSha256,
            CitySizeClass sizeClass,
            Policy policy,
            ChunkCell centerChunk,
            PlanningEnvelope planningEnvelope,
            List<ChunkCell> exactChunkMask,
            List<ZoningPool> zoningPools,
            List<CatalogBuildingContract> catalogBuildingContracts,
            List<BuildingLot> buildingLots,
            PrimaryTraderRequirement primaryTrader,
            List<PublicSpace> publicSpaces,
            List<RequiredAccessTarget> requiredAccessTargets,
            List<String> localRoadEndpointIds
    ) {
        this.cityId = requireDtcId(cityId, "city");
        this.biomeId = requireBiomeId(biomeId);
        this.worldSeed = worldSeed;
        this.catalogPin = Objects.requireNonNull(catalogPin, "catalog pin");
        this.terrainSnapshotRootSha256 = requireSha256(terrainSnapshotRootSha256, "terrain snapshot root");
        this.sizeClass = Objects.requireNonNull(sizeClass, "city size class");
        this.policy = Objects.requireNonNull(policy, "terraced-city requirement policy");
        this.centerChunk = Objects.requireNonNull(centerChunk, "city center chunk");
        this.planningEnvelope = Objects.requireNonNull(planningEnvelope, "planning envelope");

        // A policy carries its own size class; it must match the one declared for the city.
        require(this.policy.sizeClass() == this.sizeClass,
                "Requirement policy belongs to a different size class");
        // Both the width and the depth of the envelope, counted in chunks, must fall in the
        // policy's inclusive span range.
        require(this.policy.containsSpan(planningEnvelope.widthChunks())
                        && this.policy.containsSpan(planningEnvelope.depthChunks()),
                "Planning envelope lies outside the data policy");
        require(planningEnvelope.contains(centerChunk),
                "City center lies outside its planning envelope");

        // The mask is canonicalized before `validateMask`, so duplicate cells are rejected first
        // and the later hashes see the sorted order.
        this.exactChunkMask = canonicalDistinct(
                exactChunkMask, MAX_CHUNK_MASK_CELLS, "exact city chunk mask",
                Comparator.naturalOrder());
        validateMask(this.exactChunkMask, centerChunk, planningEnvelope);

        // `canonicalById` orders each list by its ID string; that order is the hash order and is
        // what makes the list equality checks later in the constructor meaningful.
        this.zoningPools = canonicalById(
                zoningPools, MAX_ZONING_POOLS, "zoning pools", ZoningPool::id);
        this.catalogBuildingContracts = canonicalById(
                catalogBuildingContracts, MAX_CATALOG_BUILDING_CONTRACTS,
                "catalog building contracts", CatalogBuildingContract::lotId);
        this.buildingLots = canonicalById(
                buildingLots, MAX_BUILDING_LOTS, "building lots", BuildingLot::id);
        // A null trader is reported as `IllegalArgumentException` here, rather than failing later
        // inside a validator.
        require(primaryTrader != null, "Exactly one PRIMARY_TRADER requirement is required");
        this.primaryTrader = primaryTrader;
        this.publicSpaces = canonicalById(
                publicSpaces, MAX_PUBLIC_SPACES, "public spaces", PublicSpace::id);

        // These validators read the canonical fields assigned above, so they must run after every
        // list is stored. Trader geometry is checked last because it relies on the lots that the
        // earlier steps have already checked.
        validatePolicyMinima();
        validateIdentityClosure();
        validateCatalogBuildingContracts();
        validateZonesAndGeometry();
        validatePrimaryTrader();

        // The derivation uses the canonical lots and spaces and returns a list sorted by target
        // ID. Because the declared list is sorted the same way, `equals` compares the records
        // pairwise, and any missing, extra or altered target fails.
        List<RequiredAccessTarget> derivedTargets = deriveAccessTargets(
                this.buildingLots, this.primaryTrader, this.publicSpaces);
        List<RequiredAccessTarget> declaredTargets = canonicalById(
                requiredAccessTargets, MAX_ACCESS_TARGETS,
                "declared required-access targets", RequiredAccessTarget::id);
        require(declaredTargets.equals(derivedTargets),
                "Declared access targets do not equal the complete derived closure");
        this.requiredAccessTargets = declaredTargets;

        // Endpoints come from the derived targets. That equals using the declared targets, since
        // the two lists were just shown to be equal.
        List<String> derivedEndpoints = endpointIds(derivedTargets);
        List<String> declaredEndpoints = canonicalDistinct(
                localRoadEndpointIds, MAX_ROAD_ENDPOINTS,
                "local road endpoint IDs", Comparator.naturalOrder());
        require(declaredEndpoints.equals(derivedEndpoints),
                "Local road endpoint IDs do not equal the complete access closure");
        this.localRoadEndpointIds = declaredEndpoints;

        // The seed must exist before `digest()` runs, because the digest hashes `planningSeed`.
        this.planningSeed = derivePlanningSeed();
        this.rootSha256 = digest();
    }

    /**
     * Builds and validates the immutable input contract as one operation.
     *
     * @throws IllegalArgumentException when any requirement, budget, identity,
     *     derived access target, road endpoint, catalog binding, public-space
     *     requirement, planning-envelope relation, or primary-trader relation
     *     is inconsistent
     */
    public static TerracedCityRequirementSet create(
            String cityId,
            String biomeId,
            long worldSeed,
            CatalogPin catalogPin,
            String terrainSnapshotRootSha256,
            CitySizeClass sizeClass,
            Policy policy,
            ChunkCell centerChunk,
            PlanningEnvelope planningEnvelope,
            List<ChunkCell> exactChunkMask,
            List<ZoningPool> zoningPools,
            List<CatalogBuildingContract> catalogBuildingContracts,
            List<BuildingLot> buildingLots,
            PrimaryTraderRequirement primaryTrader,
            List<PublicSpace> publicSpaces,
            List<RequiredAccessTarget> requiredAccessTargets,
            List<String> localRoadEndpointIds
    ) {
        // All validation and derivation happen in the constructor, so any instance returned here
        // has passed every check.
        return new TerracedCityRequirementSet(
                cityId, biomeId, worldSeed, catalogPin, terrainSnapshotRootSha256,
                sizeClass, policy, centerChunk, planningEnvelope, exactChunkMask,
                zoningPools, catalogBuildingContracts, buildingLots, primaryTrader,
                publicSpaces, requiredAccessTargets, localRoadEndpointIds);
    }

    /** Derives every access target implied by the supplied immutable contract. */
    public static List<RequiredAccessTarget> requiredAccessTargetsFor(
            List<BuildingLot> buildingLots,
            PrimaryTraderRequirement primaryTrader,
            List<PublicSpace> publicSpaces
    ) {
        // Canonicalizes exactly as the constructor does, so callers can build the declared target
        // list that the constructor will accept. The trader lookups in `deriveAccessTargets` are
        // enforced, but the other cross-checks are not.
        List<BuildingLot> lots = canonicalById(
                buildingLots, MAX_BUILDING_LOTS, "building lots", BuildingLot::id);
        List<PublicSpace> spaces = canonicalById(
                publicSpaces, MAX_PUBLIC_SPACES, "public spaces", PublicSpace::id);
        return deriveAccessTargets(
                lots, Objects.requireNonNull(primaryTrader, "PRIMARY_TRADER requirement"), spaces);
    }

    /** Returns the exact canonical local-road endpoint IDs implied by targets. */
    public static List<String> localRoadEndpointIdsFor(List<RequiredAccessTarget> targets) {
        // Callers can pass the result of `requiredAccessTargetsFor` to get the endpoint list the
        // constructor expects.
        return endpointIds(canonicalById(
                targets, MAX_ACCESS_TARGETS, "required-access targets",
                RequiredAccessTarget::id));
    }

    /**
     * The accessors below return stored values; the lists were made unmodifiable by `List.copyOf`.
     */
    public String cityId() { return cityId; }
    public String biomeId() { return biomeId; }
    public long worldSeed() { return worldSeed; }
    public long planningSeed() { return planningSeed; }
    public CatalogPin catalogPin() { return catalogPin; }
    public String terrainSnapshotRootSha256() { return terrainSnapshotRootSha256; }
    public CitySizeClass sizeClass() { return sizeClass; }
    public Policy policy() { return policy; }
    public ChunkCell centerChunk() { return centerChunk; }
    public PlanningEnvelope planningEnvelope() { return planningEnvelope; }
    public List<ChunkCell> exactChunkMask() { return exactChunkMask; }
    public List<ZoningPool> zoningPools() { return zoningPools; }
    public List<CatalogBuildingContract> catalogBuildingContracts() {
        return catalogBuildingContracts;
    }
    public List<BuildingLot> buildingLots() { return buildingLots; }
    public PrimaryTraderRequirement primaryTrader() { return primaryTrader; }
    public List<PublicSpace> publicSpaces() { return publicSpaces; }
    public List<RequiredAccessTarget> requiredAccessTargets() {
        return requiredAccessTargets;
    }
    public List<String> localRoadEndpointIds() { return localRoadEndpointIds; }
    public String rootSha256() { return rootSha256; }
    public Stage stage() { return Stage.INPUT_REQUIREMENTS; }
    /**
     * Hard-coded false for every instance, since the open gates are never closed by this type.
     */
    public boolean runtimeEligible() { return false; }
    public List<String> openGates() { return OPEN_GATES; }

    /**
     * Compares the counts of the canonical, de-duplicated lists with the policy floors; one count
     * per public-space kind.
     */
    private void validatePolicyMinima() {
        require(zoningPools.size() >= policy.minimumZoningPools(), "Zoning-pool minimum is not met");
        require(buildingLots.size() >= policy.minimumBuildingLots(), "Building-lot minimum is not met");
        require(count(PublicSpaceKind.PARK) >= policy.minimumParks(), "Park minimum is not met");
        require(count(PublicSpaceKind.PARKING) >= policy.minimumParkingLots(),
                "Parking minimum is not met");
        require(count(PublicSpaceKind.PLAZA) >= policy.minimumPlazas(), "Plaza minimum is not met");
        require(count(PublicSpaceKind.PUBLIC_TERRACE) >= policy.minimumPublicTerraces(),
                "Public-terrace minimum is not met");
    }

    /**
     * Linear scan per kind; with at most 4_096 spaces and four kinds this stays small.
     */
    private long count(PublicSpaceKind kind) {
        return publicSpaces.stream().filter(space -> space.kind() == kind).count();
    }

    /**
     * City, pools, lots, trader site and public spaces share one ID namespace. A pool and a lot
     * both named `b7_cities:a` fail here, even though each list alone is unique. Entrance anchors
     * and public-space access anchors share a second, separate namespace.
     */
    private void validateIdentityClosure() {
        Set<String> ids = new HashSet<>();
        addUnique(ids, cityId, "Duplicate stable requirement identity");
        for (ZoningPool pool : zoningPools) addUnique(ids, pool.id(),
                "Duplicate stable requirement identity");
        for (BuildingLot lot : buildingLots) addUnique(ids, lot.id(),
                "Duplicate stable requirement identity");
        addUnique(ids, primaryTrader.siteId(), "Duplicate stable requirement identity");
        for (PublicSpace space : publicSpaces) addUnique(ids, space.id(),
                "Duplicate stable requirement identity");

        // Anchor IDs must be unique across all lots, not only within one lot, because derived
        // target IDs are built from them.
        Set<String> anchors = new HashSet<>();
        for (BuildingLot lot : buildingLots) {
            for (EntranceAnchor anchor : lot.entrances()) {
                addUnique(anchors, anchor.id(), "Duplicate transformed entrance anchor ID");
            }
        }
        for (PublicSpace space : publicSpaces) {
            addUnique(anchors, space.accessAnchor().id(), "Duplicate public access anchor ID");
        }
    }

    /**
     * Key sets must match exactly, so each lot has one contract and there are no spare contracts;
     * the `get` below therefore never returns null.
     */
    private void validateCatalogBuildingContracts() {
        Map<String, CatalogBuildingContract> contracts =
                index(catalogBuildingContracts, CatalogBuildingContract::lotId);
        require(contracts.keySet().equals(index(buildingLots, BuildingLot::id).keySet()),
                "Catalog building contracts do not cover exactly every building lot");
        for (BuildingLot lot : buildingLots) {
            CatalogBuildingContract contract = contracts.get(lot.id());
            // Each contract must carry the pinned generation and root; the contract's own
            // constructor only checks that they are well formed.
            require(contract.catalogGeneration() == catalogPin.generation()
                            && contract.catalogRootSha256().equals(catalogPin.rootSha256()),
                    "Building contract is not bound to the pinned catalog generation/root");
            // `matches` compares the geometry and entrances field by field. This works because
            // both the contract and the lot sorted their tiles by position and their entrances by
            // ID.
            require(contract.matches(lot),
                    "Building lot differs from its resolved catalog building contract");
        }
    }

    /**
     * A single pass over lot tiles and then public-space footprints. It enforces zoning
     * membership, mask placement, global tile and footprint budgets, uniqueness of exact boxes, a
     * shared chunk-reference budget, and pairwise non-overlap through one shared
     * `FootprintOverlapIndex`.
     */
    private void validateZonesAndGeometry() {
        Map<String, ZoningPool> pools = index(zoningPools, ZoningPool::id);
        Set<BlockBox> uniqueFootprints = new HashSet<>();
        FootprintOverlapIndex overlapIndex = new FootprintOverlapIndex();
        long totalTiles = 0L;
        long totalFootprints = 0L;
        long chunkReferences = 0L;
        Set<ChunkCell> maskLookup = Set.copyOf(exactChunkMask);
        for (BuildingLot lot : buildingLots) {
            // Only the trader's own lot, and only when the trader is flagged outside the city, is
            // checked against the inverse mask rule.
            boolean externalTrader = !primaryTrader.insideCity()
                    && lot.id().equals(primaryTrader.lotId());
            ZoningPool pool = pools.get(lot.zonePoolId());
            require(pool != null, "Building lot references an unknown zoning pool");
            require(pool.buildingIds().contains(lot.buildingId()),
                    "Building lot is not a member of its zoning pool");
            // The budget is checked after each lot, so the check fails at the first lot whose
            // running total passes 16_384.
            totalTiles = safeAdd(totalTiles, lot.tiles().size(),
                    "Total tile count overflows");
            require(totalTiles <= MAX_TOTAL_TILES, "Total building-tile budget exceeded");
            for (BuildingTile tile : lot.tiles()) {
                // Acts as an exclusive-or: an ordinary tile's chunk must be in the mask, and an
                // external trader tile's chunk must not be.
                require(externalTrader != maskLookup.contains(tile.chunk()),
                        externalTrader
                                ? "External PRIMARY_TRADER tile overlaps the exact city mask"
                                : "Building tile lies outside the exact city mask");
                for (BlockBox footprint : tile.footprints()) {
                    totalFootprints = safeAdd(totalFootprints, 1L,
                            "Footprint count overflows");
                    require(totalFootprints <= MAX_TOTAL_FOOTPRINTS,
                            "Total footprint budget exceeded");
                    // Exact duplicates are rejected here with their own message before the overlap
                    // index would report them as an intersection.
                    require(uniqueFootprints.add(footprint),
                            "Duplicate concrete footprint");
                    // The running chunk-reference total is threaded through every footprint of
                    // lots and public spaces alike, so the 1_048_576 budget is city-wide.
                    chunkReferences = externalTrader
                            ? validateOutsideMask(footprint, maskLookup, chunkReferences,
                                    "External PRIMARY_TRADER footprint")
                            : validateInsideMask(footprint, maskLookup, chunkReferences,
                                    "Building footprint");
                    // Every box is checked against all boxes already added, so the order of lots
                    // and spaces decides which pair is reported but not whether an overlap is
                    // found.
                    overlapIndex.add(footprint);
                }
            }
        }
        // Public-space footprints always fall under the inside-mask rule; only the trader lot can
        // sit outside.
        for (PublicSpace space : publicSpaces) {
            for (BlockBox footprint : space.footprints()) {
                totalFootprints = safeAdd(totalFootprints, 1L, "Footprint count overflows");
                require(totalFootprints <= MAX_TOTAL_FOOTPRINTS,
                        "Total footprint budget exceeded");
                require(uniqueFootprints.add(footprint), "Duplicate concrete footprint");
                chunkReferences = validateInsideMask(footprint, maskLookup, chunkReferences,
                        "Public-space footprint");
                overlapIndex.add(footprint);
            }
        }
    }

    /**
     * Re-checks the trader's binding to its lot's entrance and road endpoint, then checks the
     * border distance. Internal traders must declare 0. External ones must declare exactly the
     * distance measured from geometry.
     */
    private void validatePrimaryTrader() {
        Map<String, BuildingLot> lots = index(buildingLots, BuildingLot::id);
        BuildingLot lot = lots.get(primaryTrader.lotId());
        require(lot != null, "PRIMARY_TRADER references an unknown lot");
        require(lot.entrance(primaryTrader.entranceAnchorId()) != null,
                "PRIMARY_TRADER references an unknown transformed entrance");
        require(primaryTrader.entranceAnchorId().equals(lot.accessEntranceId()),
                "PRIMARY_TRADER is not bound to the lot's selected access entrance");
        require(primaryTrader.roadEndpointId().equals(lot.roadEndpointId()),
                "PRIMARY_TRADER is not bound to the lot's local road node");
        if (primaryTrader.insideCity()) {
            require(primaryTrader.distanceFromBorderBlocks() == 0,
                    "Internal PRIMARY_TRADER has a nonzero border distance");
        } else {
            // Measured against the full canonical mask list; the comparison budget in
            // `distanceFromCityBorder` bounds this cost.
            int distance = distanceFromCityBorder(lot, exactChunkMask);
            require(distance == primaryTrader.distanceFromBorderBlocks(),
                    "External PRIMARY_TRADER border distance differs from concrete geometry");
            require(distance <= MAX_EXTERNAL_TRADER_DISTANCE_FROM_BORDER_BLOCKS,
                    "External PRIMARY_TRADER exceeds the hard city-border distance");
        }
    }

    /**
     * Emits one target per entrance of every lot, one for the primary trader, and one per public
     * space. The trader target reuses its lot's entrance anchor and position, but under the
     * `PRIMARY_TRADER` owner and site ID, so that anchor yields two targets with distinct IDs.
     */
    private static List<RequiredAccessTarget> deriveAccessTargets(
            List<BuildingLot> lots, PrimaryTraderRequirement trader,
            List<PublicSpace> spaces
    ) {
        Map<String, BuildingLot> lotsById = index(lots, BuildingLot::id);
        List<RequiredAccessTarget> targets = new ArrayList<>();
        for (BuildingLot lot : lots) {
            for (EntranceAnchor entrance : lot.entrances()) {
                addAccessTarget(targets, target(AccessOwner.BUILDING_LOT, lot.id(),
                        entrance, lot.roadEndpointId()));
            }
        }
        // These lookups repeat checks the constructor also makes, because the public
        // `requiredAccessTargetsFor` path reaches this method without them.
        BuildingLot traderLot = lotsById.get(trader.lotId());
        require(traderLot != null, "PRIMARY_TRADER references an unknown lot");
        EntranceAnchor traderEntrance = traderLot.entrance(trader.entranceAnchorId());
        require(traderEntrance != null,
                "PRIMARY_TRADER references an unknown transformed entrance");
        require(trader.entranceAnchorId().equals(traderLot.accessEntranceId()),
                "PRIMARY_TRADER is not bound to the lot's selected access entrance");
        require(trader.roadEndpointId().equals(traderLot.roadEndpointId()),
                "PRIMARY_TRADER road node differs from its lot");
        addAccessTarget(targets, target(AccessOwner.PRIMARY_TRADER, trader.siteId(),
                traderEntrance, trader.roadEndpointId()));
        for (PublicSpace space : spaces) {
            addAccessTarget(targets, target(space.kind().accessOwner(), space.id(),
                    space.accessAnchor(), space.roadEndpointId()));
        }
        // Sorts by target ID and rejects any collision, such as two owners whose path parts join
        // into the same string.
        return canonicalById(targets, MAX_ACCESS_TARGETS,
                "derived required-access targets", RequiredAccessTarget::id);
    }

    private static RequiredAccessTarget target(
            AccessOwner owner, String ownerId, EntranceAnchor anchor,
            String roadEndpointId
    ) {
        // The target ID is computed from owner kind, owner ID and anchor ID; the position is
        // copied from the anchor.
        return new RequiredAccessTarget(
                accessTargetId(owner, ownerId, anchor.id()),
                owner, ownerId, anchor.id(), anchor.position(), roadEndpointId);
    }

    private static void addAccessTarget(
            List<RequiredAccessTarget> targets, RequiredAccessTarget target
    ) {
        // Checked before adding, so the list holds at most 8_192 targets; the 8_193rd add throws.
        require(targets.size() < MAX_ACCESS_TARGETS,
                "Derived required-access target budget exceeded");
        targets.add(target);
    }

    /**
     * Drops the part up to and including the first colon from both IDs and joins the rest under
     * the access prefix. For example, owner `BUILDING_LOT`, lot `b7_cities:lot/a` and anchor
     * `b7_cities:door/1` give `b7_cities:access/building_lot/lot/a/door/1`.
     */
    private static String accessTargetId(
            AccessOwner owner, String ownerId, String anchorId
    ) {
        String normalizedOwner = requireDtcId(ownerId, "access owner");
        String normalizedAnchor = requireDtcId(anchorId, "access anchor");
        String ownerPath = normalizedOwner.substring(normalizedOwner.indexOf(':') + 1);
        String anchorPath = normalizedAnchor.substring(normalizedAnchor.indexOf(':') + 1);
        return "b7_cities:access/" + owner.serializedName() + "/" + ownerPath + "/" + anchorPath;
    }

    /**
     * A `TreeSet` makes the result sorted and distinct. Once the set is full, an endpoint already
     * present is still accepted, and only a new one fails the budget.
     */
    private static List<String> endpointIds(List<RequiredAccessTarget> targets) {
        TreeSet<String> ids = new TreeSet<>();
        for (RequiredAccessTarget target : targets) {
            require(ids.size() < MAX_ROAD_ENDPOINTS || ids.contains(target.roadEndpointId()),
                    "Derived local road endpoint budget exceeded");
            ids.add(target.roadEndpointId());
        }
        return List.copyOf(ids);
    }

    /**
     * Requires the mask to contain the center, sit inside the envelope, touch all four envelope
     * edges, leave at least one envelope cell uncovered, and form one 4-connected region reachable
     * from the center.
     */
    private static void validateMask(
            List<ChunkCell> chunks, ChunkCell center, PlanningEnvelope envelope
    ) {
        require(chunks.contains(center), "Exact city mask does not contain its stable center");
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (ChunkCell chunk : chunks) {
            require(envelope.contains(chunk), "Exact city mask escapes its planning envelope");
            minX = Math.min(minX, chunk.x());
            maxX = Math.max(maxX, chunk.x());
            minZ = Math.min(minZ, chunk.z());
            maxZ = Math.max(maxZ, chunk.z());
        }
        // The mask's bounding box must equal the envelope exactly; an envelope with an empty
        // border row or column fails.
        require(minX == envelope.minimum().x() && maxX == envelope.maximum().x()
                && minZ == envelope.minimum().z() && maxZ == envelope.maximum().z(),
                "Exact city mask does not span its declared planning envelope");

        long envelopeArea = safeMultiply(envelope.widthChunks(), envelope.depthChunks(),
                "Planning envelope area overflows");
        // For example, a 3 × 2 envelope has area 6, so a mask of all 6 cells is rejected and at
        // most 5 are allowed.
        require(chunks.size() < envelopeArea, "Exact city mask must be irregular, not a full rectangle");

        Set<ChunkCell> lookup = Set.copyOf(chunks);
        Set<ChunkCell> visited = new HashSet<>();
        ArrayDeque<ChunkCell> queue = new ArrayDeque<>();
        // Breadth-first search over edge neighbours only; diagonal contact does not connect cells.
        queue.add(center);
        while (!queue.isEmpty()) {
            ChunkCell cell = queue.removeFirst();
            // A cell can be queued more than once before it is visited; this check processes each
            // cell a single time.
            if (!visited.add(cell)) continue;
            for (ChunkCell neighbor : cell.neighbors()) {
                if (lookup.contains(neighbor) && !visited.contains(neighbor)) {
                    queue.addLast(neighbor);
                }
            }
        }
        // Every mask cell must have been reached from the center; an isolated island leaves the
        // counts unequal.
        require(visited.size() == chunks.size(), "Exact city mask is disconnected");
    }

    /**
     * Maps the box to its chunk range with `floorDiv`, so block -1 falls in chunk -1, not 0. Every
     * covered chunk must be in the mask. Returns the running reference total plus this box's chunk
     * count.
     */
    private static long validateInsideMask(
            BlockBox footprint, Set<ChunkCell> mask, long chunkReferences,
            String label
    ) {
        int minChunkX = Math.floorDiv(footprint.minX(), 16);
        int maxChunkX = Math.floorDiv(footprint.maxX(), 16);
        int minChunkZ = Math.floorDiv(footprint.minZ(), 16);
        int maxChunkZ = Math.floorDiv(footprint.maxZ(), 16);
        long count = safeMultiply((long) maxChunkX - minChunkX + 1L,
                (long) maxChunkZ - minChunkZ + 1L,
                label + " chunk coverage overflows");
        // Written as a subtraction from the budget so the comparison cannot overflow; the check
        // runs before the loop, so large boxes fail without building cells.
        require(count <= MAX_FOOTPRINT_CHUNK_REFERENCES - chunkReferences,
                "Concrete footprint chunk-reference budget exceeded");
        for (long chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (long chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                require(mask.contains(new ChunkCell((int) chunkX, (int) chunkZ)),
                        label + " lies outside the exact city mask");
            }
        }
        return chunkReferences + count;
    }

    /**
     * Mirror of `validateInsideMask` for the external trader: no covered chunk may be in the mask,
     * and it draws on the same shared reference budget.
     */
    private static long validateOutsideMask(
            BlockBox footprint, Set<ChunkCell> mask, long chunkReferences,
            String label
    ) {
        int minChunkX = Math.floorDiv(footprint.minX(), 16);
        int maxChunkX = Math.floorDiv(footprint.maxX(), 16);
        int minChunkZ = Math.floorDiv(footprint.minZ(), 16);
        int maxChunkZ = Math.floorDiv(footprint.maxZ(), 16);
        long count = safeMultiply((long) maxChunkX - minChunkX + 1L,
                (long) maxChunkZ - minChunkZ + 1L,
                label + " chunk coverage overflows");
        require(count <= MAX_FOOTPRINT_CHUNK_REFERENCES - chunkReferences,
                "Concrete footprint chunk-reference budget exceeded");
        for (long chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (long chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                require(!mask.contains(new ChunkCell((int) chunkX, (int) chunkZ)),
                        label + " overlaps the exact city mask");
            }
        }
        return chunkReferences + count;
    }

    /**
     * Finds the smallest horizontal Euclidean gap between any trader footprint and any mask
     * chunk's block square, then rounds it up. For example, a gap of dx 3 and dz 4 gives 5, and a
     * gap of dx 1 and dz 1 gives 1.414, which rounds up to 2. `StrictMath` is used so the result
     * is bit-identical on every JVM.
     */
    private static int distanceFromCityBorder(
            BuildingLot lot, List<ChunkCell> mask
    ) {
        double best = Double.POSITIVE_INFINITY;
        long comparisons = 0L;
        for (BuildingTile tile : lot.tiles()) {
            for (BlockBox box : tile.footprints()) {
                for (ChunkCell chunk : mask) {
                    // Counts footprint × mask-cell pairs over the whole lot; the 1_000_001st pair
                    // throws.
                    require(comparisons++ < MAX_TRADER_BORDER_COMPARISONS,
                            "PRIMARY_TRADER border-distance comparison budget exceeded");
                    // Chunk c covers blocks 16c through 16c + 15 on each axis; for example, chunk
                    // 2 covers 32 to 47.
                    int chunkMinX = Math.multiplyExact(chunk.x(), 16);
                    int chunkMinZ = Math.multiplyExact(chunk.z(), 16);
                    int chunkMaxX = Math.addExact(chunkMinX, 15);
                    int chunkMaxZ = Math.addExact(chunkMinZ, 15);
                    long dx = intervalDistance(
                            box.minX(), box.maxX(), chunkMinX, chunkMaxX);
                    long dz = intervalDistance(
                            box.minZ(), box.maxZ(), chunkMinZ, chunkMaxZ);
                    best = Math.min(best, StrictMath.hypot((double) dx, (double) dz));
                }
            }
        }
        // Infinity would mean no pair was compared. A best value below 1 means a footprint shares
        // a block column with a mask chunk, so the lot is not strictly outside.
        require(Double.isFinite(best) && best >= 1.0D,
                "External PRIMARY_TRADER does not lie strictly outside the city border");
        // Clamps to int for very large gaps; `ceil` makes any fractional gap count as the next
        // whole block.
        return best > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) StrictMath.ceil(best);
    }

    /**
     * Gap between closed integer intervals. For example, [0,15] and [16,31] give 1, adjacent
     * blocks; overlapping or shared endpoints give 0.
     */
    private static long intervalDistance(
            int firstMin, int firstMax, int secondMin, int secondMax
    ) {
        if (firstMax < secondMin) return (long) secondMin - (long) firstMax;
        if (secondMax < firstMin) return (long) firstMin - (long) secondMax;
        return 0L;
    }

    /**
     * Hashes every canonical field except the seed itself and the open gates, under the seed
     * schema. The first 8 digest bytes are read big-endian as the seed; for example, leading bytes
     * 01 02 … 08 give 0x0102030405060708.
     */
    private long derivePlanningSeed() {
        CanonicalHash hash = new CanonicalHash(SEED_SCHEMA);
        hash.text("city_id", cityId);
        hash.text("biome_id", biomeId);
        hash.longValue("world_seed", worldSeed);
        hash.intValue("catalog_generation", catalogPin.generation());
        hash.text("catalog_root_sha256", catalogPin.rootSha256());
        hash.text("terrain_snapshot_root_sha256", terrainSnapshotRootSha256);
        hash.text("size_class", sizeClass.serializedName());
        policy.hash(hash);
        centerChunk.hash(hash, "center_chunk");
        planningEnvelope.hash(hash);
        hash.intValue("chunk_mask_count", exactChunkMask.size());
        for (ChunkCell chunk : exactChunkMask) chunk.hash(hash, "chunk_mask");
        hash.intValue("zoning_pool_count", zoningPools.size());
        for (ZoningPool pool : zoningPools) pool.hash(hash);
        hash.intValue("catalog_building_contract_count",
                catalogBuildingContracts.size());
        for (CatalogBuildingContract contract : catalogBuildingContracts) {
            contract.hash(hash);
        }
        hash.intValue("building_lot_count", buildingLots.size());
        for (BuildingLot lot : buildingLots) lot.hash(hash);
        primaryTrader.hash(hash);
        hash.intValue("public_space_count", publicSpaces.size());
        for (PublicSpace space : publicSpaces) space.hash(hash);
        hash.intValue("access_target_count", requiredAccessTargets.size());
        for (RequiredAccessTarget target : requiredAccessTargets) target.hash(hash);
        hash.intValue("road_endpoint_count", localRoadEndpointIds.size());
        for (String endpoint : localRoadEndpointIds) hash.text("road_endpoint_id", endpoint);
        // `digest()` finalizes and resets the `MessageDigest`, so this writer is used exactly
        // once.
        byte[] bytes = hash.bytes();
        long seed = 0L;
        for (int i = 0; i < Long.BYTES; i++) {
            seed = (seed << 8) | (bytes[i] & 0xffL);
        }
        return seed;
    }

    /**
     * Uses the same field order as the seed hash, plus the seed and the open gates. Any change to
     * an input, its canonical order, or a label string changes the 64-character lowercase hex
     * result.
     */
    private String digest() {
        CanonicalHash hash = new CanonicalHash(ROOT_SCHEMA);
        hash.text("city_id", cityId);
        hash.text("biome_id", biomeId);
        hash.longValue("world_seed", worldSeed);
        hash.longValue("planning_seed", planningSeed);
        hash.intValue("catalog_generation", catalogPin.generation());
        hash.text("catalog_root_sha256", catalogPin.rootSha256());
        hash.text("terrain_snapshot_root_sha256", terrainSnapshotRootSha256);
        hash.text("size_class", sizeClass.serializedName());
        policy.hash(hash);
        centerChunk.hash(hash, "center_chunk");
        planningEnvelope.hash(hash);
        hash.intValue("chunk_mask_count", exactChunkMask.size());
        for (ChunkCell chunk : exactChunkMask) chunk.hash(hash, "chunk_mask");
        hash.intValue("zoning_pool_count", zoningPools.size());
        for (ZoningPool pool : zoningPools) pool.hash(hash);
        hash.intValue("catalog_building_contract_count",
                catalogBuildingContracts.size());
        for (CatalogBuildingContract contract : catalogBuildingContracts) {
            contract.hash(hash);
        }
        hash.intValue("building_lot_count", buildingLots.size());
        for (BuildingLot lot : buildingLots) lot.hash(hash);
        primaryTrader.hash(hash);
        hash.intValue("public_space_count", publicSpaces.size());
        for (PublicSpace space : publicSpaces) space.hash(hash);
        hash.intValue("access_target_count", requiredAccessTargets.size());
        for (RequiredAccessTarget target : requiredAccessTargets) target.hash(hash);
        hash.intValue("road_endpoint_count", localRoadEndpointIds.size());
        for (String endpoint : localRoadEndpointIds) hash.text("road_endpoint_id", endpoint);
        hash.intValue("open_gate_count", OPEN_GATES.size());
        for (String gate : OPEN_GATES) hash.text("open_gate", gate);
        return hash.hex();
    }

    /** Concrete catalog generation and digest used to bind every building contract. */
    public record CatalogPin(int generation, String rootSha256) {
        /**
         * Generation 0 or below is rejected, and the root must be 64 lowercase hex characters.
         */
        public CatalogPin {
            require(generation > 0, "Catalog generation must be positive");
            rootSha256 = requireSha256(rootSha256, "catalog root");
        }
    }

    /** Data policy for validating the declared city size and mandatory minima. */
    public record Policy(
            CitySizeClass sizeClass,
            int minimumEnvelopeSpanChunks,
            int maximumEnvelopeSpanChunks,
            int minimumZoningPools,
            int minimumBuildingLots,
            int minimumParks,
            int minimumParkingLots,
            int minimumPlazas,
            int minimumPublicTerraces
    ) {
        /**
         * Every floor must fit the absolute budgets, so a satisfiable policy never asks for more
         * than the budgets allow.
         */
        public Policy {
            sizeClass = Objects.requireNonNull(sizeClass, "policy size class");
            require(minimumEnvelopeSpanChunks >= 1
                            && maximumEnvelopeSpanChunks >= minimumEnvelopeSpanChunks
                            && maximumEnvelopeSpanChunks <= MAX_PLANNING_SPAN_CHUNKS,
                    "Policy planning-envelope range is invalid");
            // At least two zoning pools are required, so one pool alone cannot satisfy a policy.
            require(minimumZoningPools >= 2
                            && minimumZoningPools <= MAX_ZONING_POOLS,
                    "Policy must require multiple bounded zoning pools");
            require(minimumBuildingLots >= 1
                            && minimumBuildingLots <= MAX_BUILDING_LOTS,
                    "Policy building-lot minimum is invalid");
            requireMinimum(minimumParks, "park");
            requireMinimum(minimumParkingLots, "parking");
            requireMinimum(minimumPlazas, "plaza");
            requireMinimum(minimumPublicTerraces, "public terrace");
            // Summed in long so four large ints cannot overflow before the budget check.
            long minimumPublic = (long) minimumParks + minimumParkingLots
                    + minimumPlazas + minimumPublicTerraces;
            require(minimumPublic <= MAX_PUBLIC_SPACES,
                    "Policy public-space minima exceed the absolute budget");
            // Counts one access target per public space, one for the trader, and at least one per
            // lot, since every lot must have an entrance. That sum must fit the 8_192 target
            // budget.
            require(minimumPublic + 1L + minimumBuildingLots <= MAX_ACCESS_TARGETS,
                    "Policy access minima exceed the absolute budget");
        }

        /**
         * Inclusive at both ends; applied separately to envelope width and depth.
         */
        boolean containsSpan(int span) {
            return span >= minimumEnvelopeSpanChunks
                    && span <= maximumEnvelopeSpanChunks;
        }

        /**
         * Field order and labels here are part of both the seed and the root hash input.
         */
        void hash(CanonicalHash hash) {
            hash.text("policy_size_class", sizeClass.serializedName());
            hash.intValue("policy_minimum_envelope_span_chunks",
                    minimumEnvelopeSpanChunks);
            hash.intValue("policy_maximum_envelope_span_chunks",
                    maximumEnvelopeSpanChunks);
            hash.intValue("policy_minimum_zoning_pools", minimumZoningPools);
            hash.intValue("policy_minimum_building_lots", minimumBuildingLots);
            hash.intValue("policy_minimum_parks", minimumParks);
            hash.intValue("policy_minimum_parking_lots", minimumParkingLots);
            hash.intValue("policy_minimum_plazas", minimumPlazas);
            hash.intValue("policy_minimum_public_terraces",
                    minimumPublicTerraces);
        }
    }

    public record ChunkCell(int x, int z) implements Comparable<ChunkCell> {
        public ChunkCell {
            // Widened to long before `abs`, so `Integer.MIN_VALUE` is rejected instead of staying
            // negative.
            require(Math.abs((long) x) <= MAX_ABS_CHUNK_COORDINATE
                            && Math.abs((long) z) <= MAX_ABS_CHUNK_COORDINATE,
                    "Chunk coordinate lies outside the bounded planning domain");
        }

        /**
         * Edge neighbours only. Neighbours outside the chunk domain are left out so that
         * constructing them cannot throw during the mask search.
         */
        List<ChunkCell> neighbors() {
            List<ChunkCell> result = new ArrayList<>(4);
            if (x < MAX_ABS_CHUNK_COORDINATE) result.add(new ChunkCell(x + 1, z));
            if (x > -MAX_ABS_CHUNK_COORDINATE) result.add(new ChunkCell(x - 1, z));
            if (z < MAX_ABS_CHUNK_COORDINATE) result.add(new ChunkCell(x, z + 1));
            if (z > -MAX_ABS_CHUNK_COORDINATE) result.add(new ChunkCell(x, z - 1));
            return result;
        }

        void hash(CanonicalHash hash, String prefix) {
            hash.intValue(prefix + "_x", x);
            hash.intValue(prefix + "_z", z);
        }

        /**
         * Orders by x, then z; this is the canonical mask order that is hashed.
         */
        @Override
        public int compareTo(ChunkCell o) {
            int result = Integer.compare(x, o.x);
            return result != 0 ? result : Integer.compare(z, o.z);
        }
    }

    public record PlanningEnvelope(ChunkCell minimum, ChunkCell maximum) {
        /**
         * Bounds are inclusive chunk cells; for example, min x -2 and max x 3 give a width of 6.
         */
        public PlanningEnvelope {
            minimum = Objects.requireNonNull(minimum, "minimum planning chunk");
            maximum = Objects.requireNonNull(maximum, "maximum planning chunk");
            require(minimum.x() <= maximum.x() && minimum.z() <= maximum.z(),
                    "Planning envelope is inverted");
            // Each axis may span at most 128 chunks, so the envelope area never exceeds 16_384,
            // the mask-cell budget.
            require(span(minimum.x(), maximum.x()) <= MAX_PLANNING_SPAN_CHUNKS
                            && span(minimum.z(), maximum.z()) <= MAX_PLANNING_SPAN_CHUNKS,
                    "Planning envelope exceeds the absolute span budget");
        }

        public int widthChunks() { return span(minimum.x(), maximum.x()); }
        public int depthChunks() { return span(minimum.z(), maximum.z()); }
        /**
         * Inclusive on all four edges.
         */
        public boolean contains(ChunkCell cell) {
            Objects.requireNonNull(cell, "chunk");
            return cell.x() >= minimum.x() && cell.x() <= maximum.x()
                    && cell.z() >= minimum.z() && cell.z() <= maximum.z();
        }

        void hash(CanonicalHash hash) {
            minimum.hash(hash, "envelope_minimum");
            maximum.hash(hash, "envelope_maximum");
        }
    }

    public record BlockPoint(int x, int y, int z) {
        public BlockPoint {
            // Horizontal coordinates and Y have separate limits; each is widened to long before
            // `abs`.
            require(Math.abs((long) x) <= MAX_ABS_BLOCK_COORDINATE
                            && Math.abs((long) z) <= MAX_ABS_BLOCK_COORDINATE
                            && Math.abs((long) y) <= MAX_ABS_Y,
                    "Block point lies outside the bounded coordinate domain");
        }

        void hash(CanonicalHash hash, String prefix) {
            hash.intValue(prefix + "_x", x);
            hash.intValue(prefix + "_y", y);
            hash.intValue(prefix + "_z", z);
        }
    }

    /**
     * Inclusive block box; a single block has equal min and max on each axis.
     */
    public record BlockBox(
            int minX, int minY, int minZ, int maxX, int maxY, int maxZ
    ) implements Comparable<BlockBox> {
        public BlockBox {
            require(minX <= maxX && minY <= maxY && minZ <= maxZ,
                    "Concrete footprint is inverted");
            requireBlockCoordinate(minX);
            requireBlockCoordinate(maxX);
            requireBlockCoordinate(minZ);
            requireBlockCoordinate(maxZ);
            require(Math.abs((long) minY) <= MAX_ABS_Y
                            && Math.abs((long) maxY) <= MAX_ABS_Y,
                    "Concrete footprint Y lies outside the bounded domain");
            // Inclusive extents; for example, minX 0 and maxX 15 give width 16.
            long width = extent(minX, maxX);
            long height = extent(minY, maxY);
            long depth = extent(minZ, maxZ);
            require(width <= MAX_BOX_EXTENT_BLOCKS
                            && height <= MAX_BOX_EXTENT_BLOCKS
                            && depth <= MAX_BOX_EXTENT_BLOCKS,
                    "Concrete footprint exceeds the extent budget");
            // Each extent is at most 4_096, so the product fits in long. The volume cap then
            // rejects boxes such as 4_096 × 4_096 × 17.
            require(safeMultiply(safeMultiply(width, height,
                            "Concrete footprint area overflows"), depth,
                    "Concrete footprint volume overflows") <= MAX_BOX_VOLUME,
                    "Concrete footprint exceeds the volume budget");
        }

        public boolean contains(BlockPoint point) {
            Objects.requireNonNull(point, "block point");
            return point.x() >= minX && point.x() <= maxX
                    && point.y() >= minY && point.y() <= maxY
                    && point.z() >= minZ && point.z() <= maxZ;
        }

        /**
         * Closed-interval test, so boxes that share even one block coordinate intersect.
         * Neighbouring boxes must differ by at least one, as with maxX 15 and other.minX 16.
         */
        public boolean intersects(BlockBox other) {
            Objects.requireNonNull(other, "concrete footprint");
            return minX <= other.maxX && maxX >= other.minX
                    && minY <= other.maxY && maxY >= other.minY
                    && minZ <= other.maxZ && maxZ >= other.minZ;
        }

        /**
         * True only when the box lies entirely within the 16 × 16 column of one chunk; Y is not
         * limited.
         */
        boolean insideChunk(ChunkCell chunk) {
            int chunkMinX = Math.multiplyExact(chunk.x(), 16);
            int chunkMinZ = Math.multiplyExact(chunk.z(), 16);
            int chunkMaxX = Math.addExact(chunkMinX, 15);
            int chunkMaxZ = Math.addExact(chunkMinZ, 15);
            return minX >= chunkMinX && maxX <= chunkMaxX
                    && minZ >= chunkMinZ && maxZ <= chunkMaxZ;
        }

        void hash(CanonicalHash hash, String prefix) {
            hash.intValue(prefix + "_min_x", minX);
            hash.intValue(prefix + "_min_y", minY);
            hash.intValue(prefix + "_min_z", minZ);
            hash.intValue(prefix + "_max_x", maxX);
            hash.intValue(prefix + "_max_y", maxY);
            hash.intValue(prefix + "_max_z", maxZ);
        }

        /**
         * Lexicographic over the minimum corner, then the maximum corner; it fixes the canonical
         * footprint order that is hashed.
         */
        @Override
        public int compareTo(BlockBox other) {
            int result = Integer.compare(minX, other.minX);
            if (result == 0) result = Integer.compare(minY, other.minY);
            if (result == 0) result = Integer.compare(minZ, other.minZ);
            if (result == 0) result = Integer.compare(maxX, other.maxX);
            if (result == 0) result = Integer.compare(maxY, other.maxY);
            return result != 0 ? result : Integer.compare(maxZ, other.maxZ);
        }
    }

    public record TilePosition(int x, int z) implements Comparable<TilePosition> {
        public TilePosition {
            // A multibuilding grid is at most 64 × 64, with zero-based positions.
            require(x >= 0 && z >= 0 && x < 64 && z < 64,
                    "Multibuilding tile position lies outside its absolute budget");
        }

        void hash(CanonicalHash hash) {
            hash.intValue("tile_position_x", x);
            hash.intValue("tile_position_z", z);
        }

        @Override
        public int compareTo(TilePosition o) {
            int result = Integer.compare(x, o.x);
            return result != 0 ? result : Integer.compare(z, o.z);
        }
    }

    public record BuildingTile(
            TilePosition position,
            ChunkCell chunk,
            String nativeBuildingId,
            List<BlockBox> footprints
    ) {
        /**
         * Footprints are made distinct and sorted, must not be empty, and must each stay inside
         * the tile's own chunk.
         */
        public BuildingTile {
            position = Objects.requireNonNull(position, "multibuilding tile position");
            chunk = Objects.requireNonNull(chunk, "multibuilding tile chunk");
            nativeBuildingId = requireDtcId(nativeBuildingId, "native tile building");
            footprints = canonicalDistinct(
                    footprints, MAX_FOOTPRINTS_PER_TILE,
                    "tile footprints", Comparator.naturalOrder());
            require(!footprints.isEmpty(),
                    "Multibuilding tile has no concrete footprint");
            for (BlockBox footprint : footprints) {
                require(footprint.insideChunk(chunk),
                        "Multibuilding tile footprint escapes its actual chunk");
            }
        }

        void hash(CanonicalHash hash) {
            position.hash(hash);
            chunk.hash(hash, "tile_chunk");
            hash.text("tile_native_building_id", nativeBuildingId);
            hash.intValue("tile_footprint_count", footprints.size());
            for (BlockBox footprint : footprints) {
                footprint.hash(hash, "tile_footprint");
            }
        }
    }

    /**
     * The ID is canonical, and position and facing are required; whether the position lies within
     * a footprint is checked by the owning lot or public space.
     */
    public record EntranceAnchor(String id, BlockPoint position, Direction facing) {
        public EntranceAnchor {
            id = requireDtcId(id, "transformed entrance anchor");
            position = Objects.requireNonNull(position, "transformed entrance position");
            facing = Objects.requireNonNull(facing, "transformed entrance facing");
        }

        void hash(CanonicalHash hash, String prefix) {
            hash.text(prefix + "_id", id);
            position.hash(hash, prefix + "_position");
            hash.text(prefix + "_facing", facing.name());
        }
    }

    /**
     * Building IDs are made distinct and sorted before each is checked for canonical form; an
     * empty pool is rejected.
     */
    public record ZoningPool(String id, Zone zone, List<String> buildingIds) {
        public ZoningPool {
            id = requireDtcId(id, "zoning pool");
            zone = Objects.requireNonNull(zone, "zoning category");
            buildingIds = canonicalDistinct(
                    buildingIds, MAX_BUILDING_IDS_PER_POOL,
                    "zoning-pool building IDs", Comparator.naturalOrder());
            require(!buildingIds.isEmpty(), "Zoning pool has no catalog buildings");
            for (String buildingId : buildingIds) {
                requireDtcId(buildingId, "zoning building");
            }
        }

        void hash(CanonicalHash hash) {
            hash.text("zoning_pool_id", id);
            hash.text("zoning_pool_category", zone.name());
            hash.intValue("zoning_pool_building_count", buildingIds.size());
            for (String buildingId : buildingIds) {
                hash.text("zoning_pool_building_id", buildingId);
            }
        }
    }

    /** Selected building plus its complete, gap-free catalog tile geometry. */
    public record CatalogBuildingContract(
            String lotId,
            int catalogGeneration,
            String catalogRootSha256,
            String buildingId,
            String multibuildingId,
            ChunkCell topLeftChunk,
            int widthTiles,
            int depthTiles,
            List<BuildingTile> tiles,
            List<EntranceAnchor> entrances
    ) {
        /**
         * Validates the contract on its own: well-formed IDs and digest, bounded dimensions, and a
         * complete tile grid. Binding to the pinned catalog and to its lot happens in
         * `validateCatalogBuildingContracts`.
         */
        public CatalogBuildingContract {
            lotId = requireDtcId(lotId, "catalog-bound lot");
            require(catalogGeneration > 0, "Catalog contract generation must be positive");
            catalogRootSha256 = requireSha256(
                    catalogRootSha256, "catalog contract root");
            buildingId = requireDtcId(buildingId, "catalog contract building");
            multibuildingId = requireDtcId(
                    multibuildingId, "catalog contract multibuilding");
            topLeftChunk = Objects.requireNonNull(
                    topLeftChunk, "catalog contract top-left chunk");
            require(widthTiles >= 1 && widthTiles <= 64
                            && depthTiles >= 1 && depthTiles <= 64,
                    "Catalog contract dimensions lie outside bounds");
            int expectedTiles;
            try {
                expectedTiles = Math.multiplyExact(widthTiles, depthTiles);
            } catch (ArithmeticException error) {
                throw new IllegalArgumentException(
                        "Catalog contract tile count overflows", error);
            }
            require(expectedTiles <= MAX_TILES_PER_LOT,
                    "Catalog contract tile count exceeds its budget");
            List<BuildingTile> copiedTiles = boundedCopy(
                    tiles, MAX_TILES_PER_LOT, "catalog contract tiles");
            TreeMap<TilePosition, BuildingTile> tileCells = new TreeMap<>();
            for (BuildingTile tile : copiedTiles) {
                require(tile.position().x() < widthTiles
                                && tile.position().z() < depthTiles,
                        "Catalog contract tile escapes its grid");
                require(tileCells.putIfAbsent(tile.position(), tile) == null,
                        "Duplicate catalog contract tile position");
            }
            // All positions are distinct and lie inside the grid, so a count equal to width ×
            // depth proves there are no gaps; a 2 × 3 grid needs exactly six distinct positions.
            require(tileCells.size() == expectedTiles,
                    "Catalog contract tile grid is incomplete");
            // Tiles are stored in position order, the same order `BuildingLot` uses, so `matches`
            // can compare the lists with `equals`.
            tiles = List.copyOf(tileCells.values());
            // Sorted by ID, the same order as a lot's entrance map, so the entrance lists compare
            // element by element.
            entrances = canonicalById(entrances, MAX_ENTRANCES_PER_LOT,
                    "catalog contract entrances", EntranceAnchor::id);
            require(!entrances.isEmpty(),
                    "Catalog contract has no transformed entrances");
        }

        /**
         * Compares identity, placement, tiles and entrances. Generation and root are checked
         * against the pin separately, and the lot's zone pool, access entrance and road endpoint
         * are not part of the contract.
         */
        boolean matches(BuildingLot lot) {
            return lotId.equals(lot.id())
                    && buildingId.equals(lot.buildingId())
                    && multibuildingId.equals(lot.multibuildingId())
                    && topLeftChunk.equals(lot.topLeftChunk())
                    && widthTiles == lot.widthTiles()
                    && depthTiles == lot.depthTiles()
                    && tiles.equals(lot.tiles())
                    && entrances.equals(lot.entrances());
        }

        void hash(CanonicalHash hash) {
            hash.text("catalog_contract_lot_id", lotId);
            hash.intValue("catalog_contract_generation", catalogGeneration);
            hash.text("catalog_contract_root_sha256", catalogRootSha256);
            hash.text("catalog_contract_building_id", buildingId);
            hash.text("catalog_contract_multibuilding_id", multibuildingId);
            topLeftChunk.hash(hash, "catalog_contract_top_left_chunk");
            hash.intValue("catalog_contract_width_tiles", widthTiles);
            hash.intValue("catalog_contract_depth_tiles", depthTiles);
            hash.intValue("catalog_contract_tile_count", tiles.size());
            for (BuildingTile tile : tiles) tile.hash(hash);
            hash.intValue("catalog_contract_entrance_count", entrances.size());
            for (EntranceAnchor entrance : entrances) {
                entrance.hash(hash, "catalog_contract_entrance");
            }
        }
    }

    public record BuildingLot(
            String id,
            String buildingId,
            String multibuildingId,
            String zonePoolId,
            ChunkCell topLeftChunk,
            int widthTiles,
            int depthTiles,
            List<BuildingTile> tiles,
            List<EntranceAnchor> entrances,
            String accessEntranceId,
            String roadEndpointId
    ) {
        /**
         * Requires a complete tile grid with each tile in its computed chunk, no repeated
         * footprint within the lot, and every entrance inside one of the lot's footprints. The
         * selected access entrance must be one of those entrances.
         */
        public BuildingLot {
            id = requireDtcId(id, "building lot");
            buildingId = requireDtcId(buildingId, "catalog building");
            multibuildingId = requireDtcId(multibuildingId, "catalog multibuilding");
            zonePoolId = requireDtcId(zonePoolId, "building zone pool");
            topLeftChunk = Objects.requireNonNull(topLeftChunk, "building top-left chunk");
            require(widthTiles >= 1 && widthTiles <= 64
                            && depthTiles >= 1 && depthTiles <= 64,
                    "Multibuilding dimensions lie outside their bounds");
            int expectedTiles;
            try {
                expectedTiles = Math.multiplyExact(widthTiles, depthTiles);
            } catch (ArithmeticException error) {
                throw new IllegalArgumentException("Multibuilding tile count overflows", error);
            }
            require(expectedTiles <= MAX_TILES_PER_LOT,
                    "Multibuilding tile count exceeds its budget");
            List<BuildingTile> copiedTiles = boundedCopy(
                    tiles, MAX_TILES_PER_LOT, "multibuilding tiles");
            TreeMap<TilePosition, BuildingTile> tileCells = new TreeMap<>();
            Set<BlockBox> lotFootprints = new HashSet<>();
            for (BuildingTile tile : copiedTiles) {
                require(tile.position().x() < widthTiles
                                && tile.position().z() < depthTiles,
                        "Multibuilding tile position escapes its declared grid");
                require(tileCells.putIfAbsent(tile.position(), tile) == null,
                        "Duplicate multibuilding tile position");
                // A tile's chunk must equal the top-left chunk plus its grid offset; for example,
                // top-left (10, -4) and position (2, 1) require chunk (12, -3).
                require(new ChunkCell(
                                checkedAdd(topLeftChunk.x(), tile.position().x(),
                                        "Tile chunk X overflows"),
                                checkedAdd(topLeftChunk.z(), tile.position().z(),
                                        "Tile chunk Z overflows"))
                                .equals(tile.chunk()),
                        "Multibuilding tile is not at its declared transformed position");
                for (BlockBox footprint : tile.footprints()) {
                    // Catches repeated boxes across different tiles of the same lot; the city-wide
                    // check later also covers repeats between lots.
                    require(lotFootprints.add(footprint),
                            "Duplicate concrete footprint within a building lot");
                }
            }
            require(tileCells.size() == expectedTiles,
                    "Multibuilding tile grid is incomplete");
            tiles = List.copyOf(tileCells.values());
            List<EntranceAnchor> copiedEntrances = boundedCopy(
                    entrances, MAX_ENTRANCES_PER_LOT,
                    "transformed building entrances");
            require(!copiedEntrances.isEmpty(),
                    "Building lot has no transformed entrance");
            // A `TreeMap` both rejects duplicate IDs and leaves the entrances sorted by ID.
            TreeMap<String, EntranceAnchor> entranceCells = new TreeMap<>();
            for (EntranceAnchor entrance : copiedEntrances) {
                require(entranceCells.putIfAbsent(entrance.id(), entrance) == null,
                        "Duplicate transformed entrance ID within a building lot");
                // Any footprint of the lot will do, even one on a different tile from the
                // entrance.
                require(lotFootprints.stream()
                                .anyMatch(footprint -> footprint.contains(entrance.position())),
                        "Transformed entrance lies outside every concrete building footprint");
            }
            entrances = List.copyOf(entranceCells.values());
            accessEntranceId = requireDtcId(accessEntranceId, "building access entrance");
            require(entranceCells.containsKey(accessEntranceId),
                    "Building lot omits its selected access entrance");
            roadEndpointId = requireDtcId(roadEndpointId, "building road endpoint");
        }

        /**
         * Linear search that returns null when no entrance has the ID; callers turn null into a
         * validation failure.
         */
        EntranceAnchor entrance(String entranceId) {
            for (EntranceAnchor entrance : entrances) {
                if (entrance.id().equals(entranceId)) return entrance;
            }
            return null;
        }

        void hash(CanonicalHash hash) {
            hash.text("building_lot_id", id);
            hash.text("building_id", buildingId);
            hash.text("multibuilding_id", multibuildingId);
            hash.text("zone_pool_id", zonePoolId);
            topLeftChunk.hash(hash, "building_top_left_chunk");
            hash.intValue("building_width_tiles", widthTiles);
            hash.intValue("building_depth_tiles", depthTiles);
            hash.intValue("building_tile_count", tiles.size());
            for (BuildingTile tile : tiles) tile.hash(hash);
            hash.intValue("building_entrance_count", entrances.size());
            for (EntranceAnchor entrance : entrances) {
                entrance.hash(hash, "building_entrance");
            }
            hash.text("building_access_entrance_id", accessEntranceId);
            hash.text("building_road_endpoint_id", roadEndpointId);
        }
    }

    public record PrimaryTraderRequirement(
            String siteId,
            String lotId,
            String entranceAnchorId,
            String roadEndpointId,
            boolean insideCity,
            int distanceFromBorderBlocks
    ) {
        public PrimaryTraderRequirement {
            siteId = requireDtcId(siteId, "PRIMARY_TRADER site");
            lotId = requireDtcId(lotId, "PRIMARY_TRADER lot");
            entranceAnchorId = requireDtcId(entranceAnchorId, "PRIMARY_TRADER entrance");
            roadEndpointId = requireDtcId(roadEndpointId, "PRIMARY_TRADER road endpoint");
            // An internal trader must declare distance 0, and an external one must declare 1 to
            // 128 blocks; the measured value is compared later.
            require(insideCity
                            ? distanceFromBorderBlocks == 0
                            : distanceFromBorderBlocks >= 1
                            && distanceFromBorderBlocks
                            <= MAX_EXTERNAL_TRADER_DISTANCE_FROM_BORDER_BLOCKS,
                    "PRIMARY_TRADER city-border distance is invalid");
        }
        /**
         * Constant role label; it is hashed so the trader record is tagged in the digest stream.
         */
        public String role() { return "PRIMARY_TRADER"; }
        void hash(CanonicalHash hash) {
            hash.text("primary_trader_role", role());
            hash.text("primary_trader_site_id", siteId);
            hash.text("primary_trader_lot_id", lotId);
            hash.text("primary_trader_entrance_anchor_id", entranceAnchorId);
            hash.text("primary_trader_road_endpoint_id", roadEndpointId);
            hash.booleanValue("primary_trader_inside_city", insideCity);
            hash.intValue("primary_trader_distance_from_border_blocks",
                    distanceFromBorderBlocks);
        }
    }

    public record PublicSpace(
            String id,
            PublicSpaceKind kind,
            List<BlockBox> footprints,
            EntranceAnchor accessAnchor,
            String roadEndpointId
    ) {
        public PublicSpace {
            id = requireDtcId(id, "public space");
            kind = Objects.requireNonNull(kind, "public-space kind");
            // Public spaces reuse the per-tile cap of 64 footprints.
            footprints = canonicalDistinct(
                    footprints, MAX_FOOTPRINTS_PER_TILE,
                    "public-space footprints", Comparator.naturalOrder());
            require(!footprints.isEmpty(), "Public space has no concrete footprint");
            // The access anchor must lie inside at least one of the space's own footprints,
            // inclusive of box edges.
            EntranceAnchor anchor = Objects.requireNonNull(accessAnchor, "public-space access anchor");
            require(footprints.stream()
                            .anyMatch(footprint -> footprint.contains(anchor.position())),
                    "Public-space access anchor lies outside its concrete footprint");
            accessAnchor = anchor;
            roadEndpointId = requireDtcId(roadEndpointId, "public-space road endpoint");
        }

        void hash(CanonicalHash hash) {
            hash.text("public_space_id", id);
            hash.text("public_space_kind", kind.name());
            hash.intValue("public_space_footprint_count", footprints.size());
            for (BlockBox footprint : footprints) {
                footprint.hash(hash, "public_space_footprint");
            }
            accessAnchor.hash(hash, "public_space_access_anchor");
            hash.text("public_space_road_endpoint_id", roadEndpointId);
        }
    }

    public record RequiredAccessTarget(
            String id,
            AccessOwner owner,
            String ownerId,
            String anchorId,
            BlockPoint position,
            String roadEndpointId
    ) {
        public RequiredAccessTarget {
            id = requireDtcId(id, "required access target");
            owner = Objects.requireNonNull(owner, "required access owner");
            ownerId = requireDtcId(ownerId, "required access owner");
            anchorId = requireDtcId(anchorId, "required access anchor");
            position = Objects.requireNonNull(position, "required access position");
            roadEndpointId = requireDtcId(
                    roadEndpointId, "required access road endpoint");
        }

        /**
         * Both flags are fixed true for every target and are still written into the hashes.
         */
        public boolean roadRequired() { return true; }
        public boolean walkRequired() { return true; }

        void hash(CanonicalHash hash) {
            hash.text("access_target_id", id);
            hash.text("access_owner_kind", owner.name());
            hash.text("access_owner_id", ownerId);
            hash.text("access_anchor_id", anchorId);
            position.hash(hash, "access_position");
            hash.text("access_road_endpoint_id", roadEndpointId);
            hash.booleanValue("access_road_required", roadRequired());
            hash.booleanValue("access_walk_required", walkRequired());
        }
    }

    /**
     * Copies by iterating, so the budget also bounds lists whose size is misreported. The check
     * runs before each add, so the copy stops at the first element beyond `maximum`. Null members
     * raise `NullPointerException`.
     */
    private static <T> List<T> boundedCopy(
            List<T> values, int maximum, String label
    ) {
        Objects.requireNonNull(values, label);
        ArrayList<T> result = new ArrayList<>();
        for (T value : values) {
            require(result.size() < maximum, "Actual " + label + " iterator exceeds its budget");
            result.add(Objects.requireNonNull(value, "Null member in " + label));
        }
        return result;
    }

    /**
     * A spatial hash from chunk to the boxes touching it. A new box is tested only against boxes
     * that share a chunk with it, then registered under all of its chunks. The comparison counter
     * accumulates over every `add` on the same index.
     */
    private static final class FootprintOverlapIndex {
        private final Map<ChunkCell, List<BlockBox>> boxesByChunk = new HashMap<>();
        private long comparisons;

        void add(BlockBox candidate) {
            List<ChunkCell> chunks = footprintChunks(candidate);
            // A box spanning several chunks sits in several buckets; this set keeps it from being
            // compared, and counted, more than once per candidate.
            Set<BlockBox> compared = new HashSet<>();
            for (ChunkCell chunk : chunks) {
                for (BlockBox existing : boxesByChunk.getOrDefault(chunk, List.of())) {
                    if (!compared.add(existing)) continue;
                    require(comparisons++ < MAX_FOOTPRINT_OVERLAP_COMPARISONS,
                            "Concrete footprint overlap-comparison budget exceeded");
                    require(!candidate.intersects(existing),
                            "Concrete building/public-space footprints overlap");
                }
            }
            // Registered only after all tests pass, so a candidate is never compared with itself.
            for (ChunkCell chunk : chunks) {
                boxesByChunk.computeIfAbsent(chunk, cell -> new ArrayList<>())
                        .add(candidate);
            }
        }
    }

    /**
     * Lists every chunk the box covers, in x-major order. The count is at most 1_048_576, so the
     * cast to int for the initial capacity cannot overflow.
     */
    private static List<ChunkCell> footprintChunks(BlockBox footprint) {
        int minChunkX = Math.floorDiv(footprint.minX(), 16);
        int maxChunkX = Math.floorDiv(footprint.maxX(), 16);
        int minChunkZ = Math.floorDiv(footprint.minZ(), 16);
        int maxChunkZ = Math.floorDiv(footprint.maxZ(), 16);
        long count = safeMultiply(
                (long) maxChunkX - minChunkX + 1L,
                (long) maxChunkZ - minChunkZ + 1L,
                "Concrete footprint chunk coverage overflows");
        require(count <= MAX_FOOTPRINT_CHUNK_REFERENCES,
                "One concrete footprint exceeds the chunk-reference budget");
        List<ChunkCell> result = new ArrayList<>((int) count);
        for (long chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (long chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                result.add(new ChunkCell((int) chunkX, (int) chunkZ));
            }
        }
        return result;
    }

    /**
     * Duplicates are found by `equals` on the unsorted copy, the copy is then sorted with the
     * given comparator, and an immutable list is returned.
     */
    private static <T> List<T> canonicalDistinct(
            List<T> values, int maximum, String label,
            Comparator<? super T> comparator
    ) {
        List<T> copy = boundedCopy(values, maximum, label);
        Set<T> seen = new HashSet<>();
        for (T value : copy) {
            require(seen.add(value), "Duplicate member in " + label);
        }
        copy.sort(comparator);
        return List.copyOf(copy);
    }

    /**
     * Sorts by ID string in natural order. Two different members with the same ID are rejected,
     * and a null ID raises `NullPointerException`.
     */
    private static <T> List<T> canonicalById(
            List<T> values, int maximum, String label,
            Function<T, String> idExtractor
    ) {
        List<T> copy = boundedCopy(values, maximum, label);
        TreeMap<String, T> ordered = new TreeMap<>();
        for (T value : copy) {
            String id = Objects.requireNonNull(
                    idExtractor.apply(value), label + " member ID");
            require(ordered.putIfAbsent(id, value) == null,
                    "Duplicate ID in " + label);
        }
        return List.copyOf(ordered.values());
    }

    /**
     * Lookup map that rejects repeated keys; the lists passed in are already unique by ID, so
     * failures here point to a mismatched extractor.
     */
    private static <T> Map<String, T> index(
            List<T> values, Function<T, String> idExtractor
    ) {
        Map<String, T> result = new HashMap<>();
        for (T value : values) {
            require(result.putIfAbsent(idExtractor.apply(value), value) == null,
                    "Duplicate indexed identity");
        }
        return result;
    }

    /**
     * Appends the offending ID to the message so the collision can be traced.
     */
    private static void addUnique(Set<String> ids, String id, String message) {
        require(ids.add(id), message + ": " + id);
    }

    /**
     * The length check runs first, so an over-long string fails before the regex is applied. Only
     * lowercase letters, digits and `_ . / -` may follow the namespace colon; for example,
     * `b7_cities:lot/a-1` passes and `b7_cities:Lot` fails.
     */
    private static String requireDtcId(String id, String label) {
        Objects.requireNonNull(id, label + " ID");
        require(id.length() <= 256 && id.matches("b7_cities:[a-z0-9_./-]+"),
                label + " ID is not canonical DTC identity");
        return id;
    }

    private static String requireBiomeId(String id) {
        Objects.requireNonNull(id, "DTC biome ID");
        require(BIOME_IDS.contains(id),
                "Biome ID is outside the canonical five-biome contract");
        return id;
    }

    /**
     * Only lowercase hex is accepted, so the same digest has exactly one accepted spelling.
     */
    private static String requireSha256(String value, String label) {
        Objects.requireNonNull(value, label);
        require(value.matches("[0-9a-f]{64}"),
                label + " is not a canonical SHA-256 digest");
        return value;
    }

    private static void requireMinimum(int value, String label) {
        require(value >= 0 && value <= MAX_PUBLIC_SPACES,
                "Policy " + label + " minimum is invalid");
    }

    private static void requireBlockCoordinate(int value) {
        require(Math.abs((long) value) <= MAX_ABS_BLOCK_COORDINATE,
                "Concrete footprint lies outside the bounded block domain");
    }

    /**
     * Inclusive count of integers from min to max, computed in long; max below min gives a result
     * below 1, which is rejected.
     */
    private static int span(int min, int max) {
        long result = (long) max - min + 1L;
        require(result >= 1L && result <= Integer.MAX_VALUE,
                "Coordinate span overflows");
        return (int) result;
    }

    /**
     * Like `span`, but returns long and has no upper bound; the `BlockBox` constructor applies its
     * own extent limits.
     */
    private static long extent(int min, int max) {
        long result = (long) max - min + 1L;
        require(result >= 1L, "Coordinate extent overflows");
        return result;
    }

    /**
     * These helpers turn `ArithmeticException` into `IllegalArgumentException`, so every
     * validation failure surfaces as one exception type.
     */
    private static int checkedAdd(int left, int right, String message) {
        try {
            return Math.addExact(left, right);
        } catch (ArithmeticException error) {
            throw new IllegalArgumentException(message, error);
        }
    }

    private static long safeAdd(long left, long right, String message) {
        try {
            return Math.addExact(left, right);
        } catch (ArithmeticException error) {
            throw new IllegalArgumentException(message, error);
        }
    }

    private static long safeMultiply(long left, long right, String message) {
        try {
            return Math.multiplyExact(left, right);
        } catch (ArithmeticException error) {
            throw new IllegalArgumentException(message, error);
        }
    }

    /**
     * Shared failure path for every validation rule in this class.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }

    /**
     * Writes typed, length-prefixed frames into one SHA-256 stream, so adjacent fields cannot run
     * together into the same bytes. Each instance is finalized once, because
     * `MessageDigest.digest()` resets the state.
     */
    private static final class CanonicalHash {
        private final MessageDigest digest;

        CanonicalHash(String schema) {
            try {
                this.digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException error) {
                throw new IllegalStateException("JVM has no SHA-256 implementation", error);
            }
            // The schema is the first frame, which keeps hashes made under different schemas apart
            // from the very first byte.
            text("schema", schema);
        }

        /**
         * Label and value go in separate frames with type tags 1 and 2, so ("ab", "c") and ("a",
         * "bc") hash differently.
         */
        void text(String label, String value) {
            frame((byte) 1, label.getBytes(StandardCharsets.UTF_8));
            frame((byte) 2, Objects.requireNonNull(value, label)
                    .getBytes(StandardCharsets.UTF_8));
        }

        /**
         * The label is framed with tag 3, then the value is written as four big-endian bytes with
         * no length prefix, since its width is fixed.
         */
        void intValue(String label, int value) {
            frame((byte) 3, label.getBytes(StandardCharsets.UTF_8));
            digest.update((byte) (value >>> 24));
            digest.update((byte) (value >>> 16));
            digest.update((byte) (value >>> 8));
            digest.update((byte) value);
        }

        /**
         * Tag 4, then eight big-endian bytes, most significant first.
         */
        void longValue(String label, long value) {
            frame((byte) 4, label.getBytes(StandardCharsets.UTF_8));
            for (int shift = 56; shift >= 0; shift -= 8) {
                digest.update((byte) (value >>> shift));
            }
        }

        /**
         * Tag 5, then a single byte, 1 for true and 0 for false.
         */
        void booleanValue(String label, boolean value) {
            frame((byte) 5, label.getBytes(StandardCharsets.UTF_8));
            digest.update(value ? (byte) 1 : (byte) 0);
        }

        byte[] bytes() { return digest.digest(); }
        /**
         * `HexFormat.of()` gives lowercase output, so the digest matches the pattern
         * `requireSha256` accepts.
         */
        String hex() { return HexFormat.of().formatHex(bytes()); }

        /**
         * Frame layout is one type byte, a four-byte big-endian length, then the data; for
         * example, label `city_id` is written as 01 00 00 00 07 followed by its seven UTF-8 bytes.
         */
        private void frame(byte type, byte[] data) {
            digest.update(type);
            int length = data.length;
            digest.update((byte) (length >>> 24));
            digest.update((byte) (length >>> 16));
            digest.update((byte) (length >>> 8));
            digest.update((byte) length);
            digest.update(data);
        }
    }
}
