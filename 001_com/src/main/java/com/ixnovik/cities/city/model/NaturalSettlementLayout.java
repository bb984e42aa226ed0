/*
 * Holds the stored plan of one natural settlement and rejects, when it is built, any combination
 * that breaks its layout rules. These rules cover canonical hashes and IDs, a known planner
 * revision, a center chunk derived from the anchor block, and a shape that fits within the block
 * radius. They also require a connected street graph through the local origin that has a junction,
 * and buildings, footpaths and public land that stay inside the shape without overlapping. Chunk
 * sets are kept in coordinates relative to the center chunk, and absoluteChunkX, absoluteChunkZ
 * and chunkPlan convert between local and world chunks. landUse assigns each shape chunk one class
 * by a fixed priority, and chunkPlan wraps that class, plus the covering building's asset IDs,
 * into a ChunkPlan.
 */
package com.ixnovik.cities.city.model;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.natural.model.NaturalCitySize;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Validated, persisted layout of one natural Overworld settlement.
 */
public record NaturalSettlementLayout(
        int plannerRevision,
        long worldSeed,
        String catalogRootSha256,
        String cityPolicyRootSha256,
        String cityId,
        DtcBiomeRole biomeRole,
        NaturalCitySize sourceSize,
        int anchorBlockX,
        int anchorBlockZ,
        int radiusBlocks,
        /**
         * {@link Integer#MIN_VALUE} is a compatibility sentinel for legacy data
         * whose ground level was never stored.
         */
        int cityGroundY,
        int centerChunkX,
        int centerChunkZ,
        CityShape shape,
        Set<CityChunk> streets,
        Set<CityChunk> footpaths,
        Set<CityChunk> parking,
        Set<CityChunk> plazas,
        Set<CityChunk> parks,
        List<CityBuildingPlacement> buildings
) {
    /**
     * The only revision the compact constructor accepts, so constructing a layout with any other
     * stored revision throws.
     */
    public static final int PLANNER_REVISION = 1;
    /**
     * Sentinel for an unstored ground level; it skips the Y range check and makes
     * effectiveCityGroundY fall back to a caller-supplied value.
     */
    public static final int LEGACY_POLICY_GROUND_Y = Integer.MIN_VALUE;
    /**
     * Each building's buildingId is compared against this, and a layout that contains it is
     * rejected.
     */
    public static final String FORBIDDEN_TEST_FILLER_ID =
            "b7_cities:owned_test_building";

    /**
     * The order of checks matters: subset replaces each chunk set with an immutable copy before
     * the street and footpath checks read it, and buildings are checked before the land-use sets
     * so that their chunks can seed the overlap test.
     */
    public NaturalSettlementLayout {
        if (plannerRevision != PLANNER_REVISION) {
            throw new IllegalArgumentException(
                    "Unsupported natural settlement planner revision: "
                            + plannerRevision);
        }
        // sha256 and id only check the value and return it unchanged, so stored strings are never
        // rewritten.
        catalogRootSha256 = sha256(catalogRootSha256, "catalog root");
        cityPolicyRootSha256 = sha256(cityPolicyRootSha256, "city policy root");
        cityId = id(cityId, "natural city");
        biomeRole = Objects.requireNonNull(biomeRole, "natural city biome role");
        sourceSize = Objects.requireNonNull(sourceSize, "source natural-city size");
        if (radiusBlocks < 1) {
            throw new IllegalArgumentException(
                    "Natural-city radius must be positive");
        }
        // Accepts -63 through 318 inclusive; the sentinel bypasses the range.
        if (cityGroundY != LEGACY_POLICY_GROUND_Y
                && (cityGroundY < -63 || cityGroundY > 318)) {
            throw new IllegalArgumentException(
                    "Natural-city ground Y is outside Overworld bounds");
        }
        // floorDiv rounds toward negative infinity, so anchor X -1 belongs to chunk -1 and anchor
        // X 31 to chunk 1, matching chunk boundaries on both sides of zero.
        if (centerChunkX != Math.floorDiv(anchorBlockX, 16)
                || centerChunkZ != Math.floorDiv(anchorBlockZ, 16)) {
            throw new IllegalArgumentException(
                    "Natural-city center chunk differs from its persisted anchor");
        }
        shape = Objects.requireNonNull(shape, "natural city shape");
        // CAPITAL is the one size class refused here.
        requireNaturalPhysicalSize(shape.sizeClass());
        requireInsideRadius(shape, centerChunkX, centerChunkZ,
                anchorBlockX, anchorBlockZ, radiusBlocks);

        // Streets must be non-empty, while the other four sets may be empty; Set.copyOf also
        // throws on null elements.
        streets = subset(streets, shape, false, "streets");
        footpaths = subset(footpaths, shape, true, "footpaths");
        parking = subset(parking, shape, true, "parking");
        plazas = subset(plazas, shape, true, "plazas");
        parks = subset(parks, shape, true, "parks");

        // The street graph crosses the origin, is connected and has a junction.
        if (!streets.contains(new CityChunk(0, 0))) {
            throw new IllegalArgumentException(
                    "Natural-city street graph must cross its origin");
        }
        requireConnected(streets, "natural-city street graph");
        // streets is a reassigned constructor parameter and so not effectively final, so the
        // lambda below captures this local instead.
        Set<CityChunk> streetGraph = streets;
        // A junction is a street cell with at least three of its four orthogonal neighbours also
        // streets, as in a T or a cross.
        if (streetGraph.stream().noneMatch(chunk ->
                neighborCount(streetGraph, chunk) >= 3)) {
            throw new IllegalArgumentException(
                    "Natural-city street graph has no crossing or branch junction");
        }
        // A footpath is optional, but when present it is exactly three orthogonally connected
        // cells, at least one of which borders a street.
        if (!footpaths.isEmpty()) {
            if (footpaths.size() != 3) {
                throw new IllegalArgumentException(
                        "Natural-city public footpath must contain exactly three cells");
            }
            requireConnected(footpaths, "natural-city footpath");
            if (!setsTouch(footpaths, streets)) {
                throw new IllegalArgumentException(
                        "Natural-city footpath does not connect to its streets");
            }
        }
        // Either no parking, plaza or park at all, or all three together
        // with a footpath.
        boolean hasAnyLandUse = !parking.isEmpty()
                || !plazas.isEmpty()
                || !parks.isEmpty();
        boolean hasCompleteLandUse = !parking.isEmpty()
                && !plazas.isEmpty()
                && !parks.isEmpty();
        // Any and complete differ when one or two of the three sets are present, for example
        // parking and park without a plaza; a complete bundle also needs a footpath, while a
        // footpath alone is allowed.
        if (hasAnyLandUse != hasCompleteLandUse
                || (hasCompleteLandUse && footpaths.isEmpty())) {
            throw new IllegalArgumentException(
                    "Natural-city parking, plaza, park, and footpath must form one complete bundle");
        }

        buildings = List.copyOf(Objects.requireNonNull(
                buildings, "natural-city buildings"));
        if (buildings.isEmpty()) {
            throw new IllegalArgumentException(
                    "Natural city has no real catalog building");
        }
        // Maps each claimed footprint chunk to its building; put returning a previous value
        // detects two buildings sharing a chunk.
        Map<CityChunk, CityBuildingPlacement> buildingChunks = new HashMap<>();
        Set<String> placementIds = new HashSet<>();
        Set<String> buildingIds = new HashSet<>();
        Set<String> categories = new HashSet<>();
        for (CityBuildingPlacement building : buildings) {
            building = Objects.requireNonNull(building, "natural-city building");
            if (FORBIDDEN_TEST_FILLER_ID.equals(building.buildingId())) {
                throw new IllegalArgumentException(
                        "Natural city may not use the regression filler");
            }
            // Placement IDs and catalog building IDs must each be unique, so the same catalog
            // building cannot be placed twice.
            if (!placementIds.add(building.placementId())
                    || !buildingIds.add(building.buildingId())) {
                throw new IllegalArgumentException(
                        "Natural-city placements and catalog buildings must be distinct");
            }
            categories.add(building.category());
            // A building is reachable if at least one footprint chunk is orthogonally adjacent to
            // a street; no other footprint chunk needs to be.
            boolean reachable = false;
            for (CityChunk chunk : building.footprint()) {
                // Short-circuiting means the chunk is recorded in buildingChunks only after it
                // passes the inside and not-a-street tests.
                if (!shape.chunks().contains(chunk)
                        || streets.contains(chunk)
                        || buildingChunks.put(chunk, building) != null) {
                    throw new IllegalArgumentException(
                            "Natural-city building is outside, on a street, or overlapping");
                }
                reachable |= adjacentTo(streets, chunk);
            }
            if (!reachable) {
                throw new IllegalArgumentException(
                        "Every natural-city building requires local street access");
            }
        }
        // With three or more buildings, the collected categories must cover all three district
        // groups checked by hasDistrictMix.
        if (buildings.size() >= 3 && !hasDistrictMix(categories)) {
            throw new IllegalArgumentException(
                    "Three or more natural-city buildings require residential, commercial, and industrial grouping");
        }
        // SMALL_TOWN and CITY need at least three buildings, and so also the district mix; other
        // non-capital size classes may have one or two.
        if ((shape.sizeClass() == CitySizeClass.SMALL_TOWN
                || shape.sizeClass() == CitySizeClass.CITY)
                && buildings.size() < 3) {
            throw new IllegalArgumentException(
                    "A normal town or city requires at least three real catalog buildings");
        }

        // Footpaths, parking, plazas and parks may not overlap streets,
        // buildings or each other.
        Set<CityChunk> occupied = new HashSet<>(streets);
        occupied.addAll(buildingChunks.keySet());
        disjoint(occupied, footpaths, "footpaths");
        disjoint(occupied, parking, "parking");
        disjoint(occupied, plazas, "plazas");
        disjoint(occupied, parks, "parks");
        if (hasCompleteLandUse) {
            // Every parking, plaza and park cell must border a street or
            // footpath.
            Set<CityChunk> publicAccess = new HashSet<>(streets);
            publicAccess.addAll(footpaths);
            requireAccessible(parking, publicAccess, "parking");
            requireAccessible(plazas, publicAccess, "plazas");
            requireAccessible(parks, publicAccess, "parks");
        }
    }

    /** Creates a current-revision layout whose center chunk is derived from the anchor. */
    public NaturalSettlementLayout(
            long worldSeed,
            String catalogRootSha256,
            String cityPolicyRootSha256,
            String cityId,
            DtcBiomeRole biomeRole,
            NaturalCitySize sourceSize,
            int anchorBlockX,
            int anchorBlockZ,
            int radiusBlocks,
            int cityGroundY,
            CityShape shape,
            Set<CityChunk> streets,
            Set<CityChunk> footpaths,
            Set<CityChunk> parking,
            Set<CityChunk> plazas,
            Set<CityChunk> parks,
            List<CityBuildingPlacement> buildings
    ) {
        // Deriving the center chunk from the anchor with the same floorDiv guarantees that the
        // center-chunk check passes.
        this(PLANNER_REVISION, worldSeed, catalogRootSha256,
                cityPolicyRootSha256, cityId, biomeRole, sourceSize,
                anchorBlockX, anchorBlockZ, radiusBlocks, cityGroundY,
                Math.floorDiv(anchorBlockX, 16),
                Math.floorDiv(anchorBlockZ, 16), shape, streets, footpaths,
                parking, plazas, parks, buildings);
    }

    /**
     * False only for the legacy sentinel.
     */
    public boolean hasStoredCityGroundY() {
        return cityGroundY != LEGACY_POLICY_GROUND_Y;
    }

    /** Returns the stored ground Y, or the given legacy value when none was stored. */
    public int effectiveCityGroundY(int legacyPolicyGroundY) {
        // A stored value is returned as is; only the legacy fallback is range-checked here,
        // against the same bounds as the constructor.
        if (hasStoredCityGroundY()) {
            return cityGroundY;
        }
        if (legacyPolicyGroundY < -63 || legacyPolicyGroundY > 318) {
            throw new IllegalArgumentException(
                    "Legacy natural-city ground Y is out of bounds");
        }
        return legacyPolicyGroundY;
    }

    /**
     * addExact throws ArithmeticException on int overflow instead of wrapping around to a distant
     * chunk.
     */
    public int absoluteChunkX(CityChunk localChunk) {
        return Math.addExact(
                centerChunkX,
                Objects.requireNonNull(localChunk, "local chunk").x());
    }

    public int absoluteChunkZ(CityChunk localChunk) {
        return Math.addExact(
                centerChunkZ,
                Objects.requireNonNull(localChunk, "local chunk").z());
    }

    /**
     * Resolves one absolute chunk to its plan, or empty when it lies outside
     * the city shape.
     */
    public Optional<ChunkPlan> chunkPlan(int absoluteChunkX, int absoluteChunkZ) {
        // Subtracting in long avoids int overflow, for example an absolute X of Integer.MIN_VALUE
        // with a positive center; an offset beyond int range cannot be in the shape, so the method
        // returns empty.
        long localX = (long) absoluteChunkX - centerChunkX;
        long localZ = (long) absoluteChunkZ - centerChunkZ;
        if (localX < Integer.MIN_VALUE || localX > Integer.MAX_VALUE
                || localZ < Integer.MIN_VALUE || localZ > Integer.MAX_VALUE) {
            return Optional.empty();
        }
        CityChunk local = new CityChunk((int) localX, (int) localZ);
        if (!shape.chunks().contains(local)) {
            return Optional.empty();
        }
        CityLandUse landUse = landUse(local);
        // The first building whose contains accepts the local chunk supplies the asset IDs;
        // otherwise an open plan carries the land use computed above.
        return Optional.of(buildings.stream()
                .filter(building -> building.contains(local))
                .findFirst()
                .map(building -> ChunkPlan.building(
                        cityId,
                        local,
                        building,
                        building.tileBuilding(local)))
                .orElseGet(() -> ChunkPlan.open(cityId, local, landUse)));
    }

    /** Returns the non-overlapping classification of a chunk inside the shape. */
    public CityLandUse landUse(CityChunk local) {
        // Classes are tested in a fixed priority order: street, building, footpath, parking,
        // plaza, park, then EMPTY for a shape chunk that none of them claim.
        Objects.requireNonNull(local, "local chunk");
        if (!shape.chunks().contains(local)) {
            throw new IllegalArgumentException(
                    "Chunk lies outside natural-city boundary");
        }
        if (streets.contains(local)) {
            return CityLandUse.STREET;
        }
        if (buildings.stream().anyMatch(building -> building.contains(local))) {
            return CityLandUse.BUILDING;
        }
        if (footpaths.contains(local)) {
            return CityLandUse.FOOTPATH;
        }
        if (parking.contains(local)) {
            return CityLandUse.PARKING;
        }
        if (plazas.contains(local)) {
            return CityLandUse.PLAZA;
        }
        if (parks.contains(local)) {
            return CityLandUse.PARK;
        }
        return CityLandUse.EMPTY;
    }

    /** Land use of every chunk in the shape. */
    public Map<CityChunk, CityLandUse> allLandUses() {
        // Sorting relies on CityChunk's natural ordering, and the LinkedHashMap keeps that order
        // for callers that iterate the result.
        LinkedHashMap<CityChunk, CityLandUse> result = new LinkedHashMap<>();
        shape.chunks().stream()
                .sorted()
                .forEach(chunk -> result.put(chunk, landUse(chunk)));
        return Collections.unmodifiableMap(result);
    }

    /**
     * Uses the same at-least-three-neighbours rule as the constructor, which guarantees at least
     * one junction for any constructed layout; the set is recomputed on every call.
     */
    public Set<CityChunk> streetJunctions() {
        return streets.stream()
                .filter(chunk -> neighborCount(streets, chunk) >= 3)
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Resolved plan of one local chunk; only BUILDING plans carry asset IDs.
     */
    public record ChunkPlan(
            String cityId,
            CityChunk localChunk,
            CityLandUse landUse,
            Optional<String> placementId,
            Optional<String> buildingId,
            Optional<String> multibuildingId,
            Optional<String> tileBuildingId
    ) {
        /**
         * The four Optionals are either all present, for BUILDING, or all empty, for every other
         * land use; any mix throws.
         */
        public ChunkPlan {
            cityId = id(cityId, "chunk-plan city");
            Objects.requireNonNull(localChunk, "chunk-plan local chunk");
            Objects.requireNonNull(landUse, "chunk-plan land use");
            Objects.requireNonNull(placementId, "chunk-plan placement");
            Objects.requireNonNull(buildingId, "chunk-plan building");
            Objects.requireNonNull(multibuildingId, "chunk-plan multibuilding");
            Objects.requireNonNull(tileBuildingId, "chunk-plan tile building");
            boolean building = landUse == CityLandUse.BUILDING;
            if (building != placementId.isPresent()
                    || building != buildingId.isPresent()
                    || building != multibuildingId.isPresent()
                    || building != tileBuildingId.isPresent()) {
                throw new IllegalArgumentException(
                        "Only a BUILDING chunk plan may carry exact native asset IDs");
            }
        }

        /**
         * Copies the placement, building and multibuilding IDs from the placement, together with
         * the tile ID chosen for this chunk.
         */
        private static ChunkPlan building(
                String cityId,
                CityChunk localChunk,
                CityBuildingPlacement placement,
                String tileBuildingId
        ) {
            return new ChunkPlan(
                    cityId,
                    localChunk,
                    CityLandUse.BUILDING,
                    Optional.of(placement.placementId()),
                    Optional.of(placement.buildingId()),
                    Optional.of(placement.multibuildingId()),
                    Optional.of(tileBuildingId));
        }

        /**
         * Used for every non-building land use, including EMPTY, with no asset IDs.
         */
        private static ChunkPlan open(
                String cityId, CityChunk localChunk, CityLandUse landUse) {
            return new ChunkPlan(
                    cityId, localChunk, landUse,
                    Optional.empty(),
                    Optional.empty(),
                    Optional.empty(),
                    Optional.empty());
        }
    }

    /**
     * Natural settlements may use any physical size class except CAPITAL.
     */
    private static void requireNaturalPhysicalSize(CitySizeClass sizeClass) {
        if (sizeClass == CitySizeClass.CAPITAL) {
            throw new IllegalArgumentException(
                    "A natural city cannot use the CAPITAL physical size class");
        }
    }

    private static void requireInsideRadius(
            CityShape shape,
            int centerChunkX,
            int centerChunkZ,
            int anchorX,
            int anchorZ,
            int radiusBlocks
    ) {
        // Compares squared distances to avoid square roots, measuring from the center block of
        // each chunk, that is chunk times 16 plus 8. With center chunk 0, anchor 8,8 and local
        // chunk (1,0), the block is 24, delta X is 16 and the squared distance is 256, so radius
        // 16 passes and radius 15 (225) throws.
        long radiusSquared = Math.multiplyExact((long) radiusBlocks, radiusBlocks);
        for (CityChunk local : shape.chunks()) {
            long x = Math.addExact(Math.multiplyExact(
                    Math.addExact(centerChunkX, local.x()), 16L), 8L);
            long z = Math.addExact(Math.multiplyExact(
                    Math.addExact(centerChunkZ, local.z()), 16L), 8L);
            long deltaX = Math.subtractExact(x, anchorX);
            long deltaZ = Math.subtractExact(z, anchorZ);
            if (Math.addExact(Math.multiplyExact(deltaX, deltaX),
                    Math.multiplyExact(deltaZ, deltaZ)) > radiusSquared) {
                throw new IllegalArgumentException(
                        "Physical natural-city shape escapes its existing radius");
            }
        }
    }

    private static Set<CityChunk> subset(
            Set<CityChunk> chunks,
            CityShape shape,
            boolean allowEmpty,
            String label
    ) {
        Set<CityChunk> result =
                Set.copyOf(Objects.requireNonNull(chunks, label));
        // && binds tighter than ||, so this throws when the set is empty and emptiness is not
        // allowed, or when any cell lies outside the shape.
        if (!allowEmpty && result.isEmpty()
                || !shape.chunks().containsAll(result)) {
            throw new IllegalArgumentException(
                    "Natural-city " + label + " are empty or outside its shape");
        }
        return result;
    }

    /**
     * Breadth-first flood fill from an arbitrary cell over orthogonal neighbours; the set is
     * connected only if every cell is visited. An empty set counts as connected.
     */
    private static void requireConnected(Set<CityChunk> chunks, String label) {
        if (chunks.isEmpty()) {
            return;
        }
        Set<CityChunk> visited = new HashSet<>();
        ArrayDeque<CityChunk> pending = new ArrayDeque<>();
        pending.add(chunks.iterator().next());
        while (!pending.isEmpty()) {
            CityChunk next = pending.removeFirst();
            // A cell can be queued twice before it is visited, so repeat visits are skipped here.
            if (!visited.add(next)) {
                continue;
            }
            for (CityChunk neighbour : List.of(
                    next.north(), next.east(), next.south(), next.west())) {
                if (chunks.contains(neighbour) && !visited.contains(neighbour)) {
                    pending.addLast(neighbour);
                }
            }
        }
        if (visited.size() != chunks.size()) {
            throw new IllegalArgumentException(label + " is disconnected");
        }
    }

    /**
     * Counts the four orthogonal neighbours present in the set, from 0 to 4; diagonals are
     * ignored.
     */
    private static int neighborCount(Set<CityChunk> chunks, CityChunk chunk) {
        return (chunks.contains(chunk.north()) ? 1 : 0)
                + (chunks.contains(chunk.east()) ? 1 : 0)
                + (chunks.contains(chunk.south()) ? 1 : 0)
                + (chunks.contains(chunk.west()) ? 1 : 0);
    }

    private static boolean adjacentTo(Set<CityChunk> chunks, CityChunk chunk) {
        return chunks.contains(chunk.north())
                || chunks.contains(chunk.east())
                || chunks.contains(chunk.south())
                || chunks.contains(chunk.west());
    }

    /**
     * True if any left cell is orthogonally adjacent to a right cell; overlap alone is not
     * counted.
     */
    private static boolean setsTouch(Set<CityChunk> left, Set<CityChunk> right) {
        return left.stream().anyMatch(chunk -> adjacentTo(right, chunk));
    }

    /**
     * Mutates occupied by adding each cell, throwing on the first cell already present, so later
     * calls also see earlier additions.
     */
    private static void disjoint(
            Set<CityChunk> occupied,
            Set<CityChunk> additions,
            String label
    ) {
        for (CityChunk chunk : additions) {
            if (!occupied.add(chunk)) {
                throw new IllegalArgumentException(
                        "Natural-city " + label + " overlap another land use");
            }
        }
    }

    /**
     * Every cell must border a street or footpath directly; being connected to an accessible cell
     * is not enough.
     */
    private static void requireAccessible(
            Set<CityChunk> land,
            Set<CityChunk> publicAccess,
            String label
    ) {
        if (land.stream().anyMatch(chunk -> !adjacentTo(publicAccess, chunk))) {
            throw new IllegalArgumentException(
                    "Every natural-city " + label + " cell needs public access");
        }
    }

    /**
     * Residential matches any category starting with RESIDENTIAL, while the commercial and
     * industrial groups match exact names only.
     */
    private static boolean hasDistrictMix(Set<String> categories) {
        boolean residential = categories.stream()
                .anyMatch(category -> category.startsWith("RESIDENTIAL"));
        boolean commercial = categories.contains("COMMERCIAL")
                || categories.contains("MEDICAL");
        boolean industrial = categories.contains("INDUSTRIAL")
                || categories.contains("WAREHOUSE")
                || categories.contains("FARM");
        return residential && commercial && industrial;
    }

    private static String sha256(String value, String label) {
        Objects.requireNonNull(value, label);
        // Accepts exactly 64 lowercase hex characters; uppercase digests are rejected rather than
        // lowercased.
        if (!value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(
                    label + " is not a lowercase SHA-256 digest");
        }
        return value;
    }

    private static String id(String value, String label) {
        Objects.requireNonNull(value, label + " ID");
        // Requires a namespace, one colon and a path; only the path may contain slashes.
        if (!value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(
                    label + " ID is not canonical: " + value);
        }
        return value;
    }
}
