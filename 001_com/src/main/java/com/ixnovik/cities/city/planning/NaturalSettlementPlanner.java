/*
 * Lays out a natural settlement on a chunk grid around a city's anchor. It picks a physical size,
 * tries up to 24 shapes, grows a street tree from the center chunk, places buildings from the
 * pinned catalog and public land uses, and may then attach remote wilderness satellites on
 * straight tracks that lead away from the streets. Every choice that needs variety comes from a
 * SHA-256 rank over the seed, catalog, policy and city, so equal inputs give an equal layout. A
 * shape that fails its carve, radius or street checks passes to the next attempt. Small towns and
 * cities need one building from each category pool, while outposts and settlements may fall back
 * to their best partial placement. withoutWildernessSatellites undoes the satellite step by
 * parsing the placement ids that attachSatellite writes.
 */
package com.ixnovik.cities.city.planning;

import com.ixnovik.cities.city.gateway.NaturalSettlementGatewayTerminals;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityShape;
import com.ixnovik.cities.city.model.CitySizeClass;
import com.ixnovik.cities.city.model.NaturalSettlementLayout;
import com.ixnovik.cities.city.model.PrimaryTraderSite;
import com.ixnovik.cities.natural.model.NaturalCity;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Instances hold only the shape planner, the access mode and an immutable map of mission bands, so
 * one planner can serve many plan calls.
 */
public final class NaturalSettlementPlanner {
    public static final int REVISION = 1;
    /**
     * Each attempt passes a different derived city id (…/physical_N) to the shape planner, so each
     * attempt can yield a different shape.
     */
    private static final int MAX_SHAPE_ATTEMPTS = 24;
    /**
     * Hashed first by rank and worldRank, so these digests stay apart from hashes of the same
     * fields taken without this prefix.
     */
    private static final byte[] DOMAIN =
            "dtc-cities:natural-settlement-layout:v1\0".getBytes(StandardCharsets.UTF_8);
    /**
     * finish tops the layout up to this count only after the full pool mix was placed. CAPITAL has
     * no entry because locationRole rejects that size before any layout is finished.
     */
    private static final Map<CitySizeClass, Integer> TARGET_BUILDINGS = Map.of(
            CitySizeClass.OUTPOST, 3,
            CitySizeClass.SETTLEMENT, 4,
            CitySizeClass.SMALL_TOWN, 6,
            CitySizeClass.CITY, 9
    );

    /** Placement band of remote roadside-event buildings. */
    static final String WILDERNESS_PLACEMENT_BAND = "WILDERNESS";
    /** Marks a wilderness satellite's placement id; slot, track direction and track length follow. */
    public static final String WILDERNESS_PLACEMENT_MARK = "/building/wilderness_";
    /** Maximum number of wilderness satellite slots per size class. */
    private static final Map<CitySizeClass, Integer> WILDERNESS_SLOTS = Map.of(
            CitySizeClass.OUTPOST, 2,
            CitySizeClass.SETTLEMENT, 2,
            CitySizeClass.SMALL_TOWN, 3,
            CitySizeClass.CITY, 3);
    /** Gamble chance per slot (percent), indexed by slot number. */
    private static final int[] WILDERNESS_SLOT_PERCENT = {100, 60, 40};
    /** Minimum track length in chunks between the city street and a satellite. */
    static final int WILDERNESS_MIN_TRACK_CHUNKS = 3;
    /** Maximum track length in chunks. */
    private static final int WILDERNESS_MAX_TRACK_CHUNKS = 24;
    /** Candidates tried before giving up; an unplaceable satellite never errors. */
    private static final int WILDERNESS_MAX_ATTEMPTS = 24;
    /** Minimum free ring around every earlier satellite. */
    private static final int WILDERNESS_SATELLITE_GAP = 1;

    /** Variety grouping: upper bound of the stride width and candidates needed per stride cell. */
    private static final int WILDERNESS_VARIETY_MAX_WIDTH = 4;
    /**
     * With three per cell, the stride width only grows to q when at least q*q*3 candidates exist;
     * see wildernessGroup.
     */
    private static final int WILDERNESS_VARIETY_GROUP_SIZE = 3;

    /** Maximum number of base gateway terminals one satellite may close. */
    private static final int WILDERNESS_MAX_CLOSED_EXITS = 2;
    /** Track directions: south, east, west. */
    private static final int[] WILDERNESS_TRACK_DX = {0, 1, -1};
    /**
     * Paired with the DX array by index: 0 is south (+z), 1 east, 2 west. The same index picks the
     * letter in WILDERNESS_TRACK_CODES, so all three must keep this order.
     */
    private static final int[] WILDERNESS_TRACK_DZ = {1, 0, 0};
    /** Direction letters written into satellite placement ids (…/wilderness_0_e14). */
    private static final String WILDERNESS_TRACK_CODES = "sew";
    /**
     * Matches only at the very end of a building id: an id ending _t3 reads as tier 3, while _t7
     * or no suffix falls back to tier 1 in missionTier.
     */
    private static final Pattern MISSION_TIER_SUFFIX = Pattern.compile("_t([1-6])$");
    /**
     * Must match everything after the mark: slot digits, underscore, direction letter, reach
     * digits. For example, 0_e14 is slot 0, an east track and reach 14.
     */
    private static final Pattern WILDERNESS_PLACEMENT_SUFFIX = Pattern.compile("([0-9]+)_([sew])([0-9]+)");

    /** Minimum anchor distance from the world origin, indexed by mission tier. */
    private static final int[] WILDERNESS_TIER_MIN_DISTANCE_BLOCKS = {0, 0, 0, 500, 1_000, 2_000, 3_500};
    /** Highest offerable mission tier. */
    static final int TRADER_TIERS = 5;

    private final CityShapePlanner shapePlanner;
    /**
     * When true, shapes come from tryPlan and may be skipped, satellites need access metadata, and
     * street access is tested with BuildingRoadConnectionPlanner instead of plain adjacency.
     */
    private final boolean alignedAuthoredAccess;
    /** Mission tier band per building id. */
    private final Map<String, MissionBand> wildernessMissionBands;

    /**
     * Inclusive tier range. The compact constructor rejects bands outside 1..6 and bands whose
     * minimum exceeds the maximum, so (2,7) and (4,3) both throw.
     */
    public record MissionBand(int minimumTier, int maximumTier) {
        public MissionBand {
            if (minimumTier < 1 || maximumTier > 6 || minimumTier > maximumTier) {
                throw new IllegalArgumentException("Mission tier band must lie inside 1..6");
            }
        }

        /**
         * A band starting at tier 6 lies above TRADER_TIERS and is not offerable, so
         * wildernessMissionAllowed lets it pass without a biome check.
         */
        boolean offerable() {
            return minimumTier <= TRADER_TIERS;
        }

        boolean contains(int tier) {
            return tier >= minimumTier && tier <= maximumTier;
        }
    }

    /**
     * Defaults to no aligned access and no mission bands, so every candidate passes the mission
     * check.
     */
    public NaturalSettlementPlanner() { this(new CityShapePlanner(), false, Map.of()); }

    public NaturalSettlementPlanner(boolean alignedAuthoredAccess) {
        this(new CityShapePlanner(), alignedAuthoredAccess, Map.of());
    }

    public NaturalSettlementPlanner(boolean alignedAuthoredAccess, Map<String, MissionBand> missionBands) {
        this(new CityShapePlanner(), alignedAuthoredAccess, missionBands);
    }

    /**
     * Package-private entry that takes a supplied shape planner, with the default access mode and
     * no bands.
     */
    NaturalSettlementPlanner(CityShapePlanner shapePlanner) {
        this(shapePlanner, false, Map.of());
    }

    private NaturalSettlementPlanner(CityShapePlanner shapePlanner, boolean alignedAuthoredAccess,
                                     Map<String, MissionBand> wildernessMissionBands) {
        this.shapePlanner = Objects.requireNonNull(shapePlanner, "city shape planner");
        this.alignedAuthoredAccess = alignedAuthoredAccess;
        // Map.copyOf yields an immutable map and throws on null keys or values, so later changes
        // to the caller's map never reach the planner.
        this.wildernessMissionBands = Map.copyOf(
                Objects.requireNonNull(wildernessMissionBands, "wilderness mission bands"));
    }

    /**
     * Passes Integer.MIN_VALUE, which Inputs accepts as "no ground height", and no blocked chunks.
     * Any failure becomes an exception rather than an empty result.
     */
    public NaturalSettlementLayout plan(long worldSeed, String catalogRootSha256, NaturalCity city,
                                        CityLayoutPolicy policy,
                                        List<CityBuildingCandidate> candidates) {
        return planInternal(worldSeed, catalogRootSha256, city, Integer.MIN_VALUE, policy, candidates, Set.of(), false)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Natural-city site could not satisfy its physical layout contract"));
    }

    /**
     * Same as the other plan, but the given ground height must lie in -63..318.
     */
    public NaturalSettlementLayout plan(long worldSeed, String catalogRootSha256, NaturalCity city, int cityGroundY,
                                        CityLayoutPolicy policy,
                                        List<CityBuildingCandidate> candidates) {
        return planInternal(worldSeed, catalogRootSha256, city, cityGroundY, policy, candidates, Set.of(), false)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Natural-city site could not satisfy its physical layout contract"));
    }

    /** Plans around blocked chunks; an unplaceable site yields an empty result instead of an error. */
    public Optional<NaturalSettlementLayout> planAvoiding(long worldSeed, String catalogRootSha256,
            NaturalCity city, CityLayoutPolicy policy, List<CityBuildingCandidate> candidates,
            Set<CityChunk> blockedChunks) {
        // Set.copyOf freezes the blocked chunks for the whole run and throws on null elements.
        return planInternal(worldSeed, catalogRootSha256, city, Integer.MIN_VALUE, policy, candidates,
                Set.copyOf(Objects.requireNonNull(blockedChunks, "blocked chunks")), true);
    }

    public Optional<NaturalSettlementLayout> planAvoiding(long worldSeed, String catalogRootSha256,
            NaturalCity city, int cityGroundY, CityLayoutPolicy policy, List<CityBuildingCandidate> candidates,
            Set<CityChunk> blockedChunks) {
        return planInternal(worldSeed, catalogRootSha256, city, cityGroundY, policy, candidates,
                Set.copyOf(Objects.requireNonNull(blockedChunks, "blocked chunks")), true);
    }

    /**
     * Validates the inputs and splits the inventory into regular candidates for the size's role
     * and wilderness satellites. It then tries shape attempts in order, and the first attempt that
     * places the full pool mix wins at once. Otherwise the attempt with the most fallback
     * buildings is kept, and only outposts and settlements may use it. avoiding turns each site
     * failure after the catalog checks into an empty result.
     */
    private Optional<NaturalSettlementLayout> planInternal(long worldSeed, String catalogRootSha256,
            NaturalCity city, int cityGroundY, CityLayoutPolicy policy,
            List<CityBuildingCandidate> candidates, Set<CityChunk> blockedChunks, boolean avoiding) {
        var inputs = Inputs.validated(worldSeed, catalogRootSha256, city, cityGroundY, policy,
                alignedAuthoredAccess);
        List<CityBuildingCandidate> inventory = inventory(candidates);
        // The size comes from the shape planner, not from the city's source size. It fixes both
        // the location role and whether the pool checks apply.
        CitySizeClass physicalSize = selectPhysicalSize(inputs);
        String role = locationRole(physicalSize);
        // Traders and the one named test building never enter the regular pools. Role matching
        // uses each candidate's allowed roles.
        List<CityBuildingCandidate> compatible = inventory.stream()
                .filter(candidate -> !candidate.category().equals("TRADER"))
                .filter(candidate -> !"b7_cities:owned_test_building".equals(candidate.buildingId()))
                .filter(candidate -> candidate.allowedLocationRoles().contains(role))
                .toList();
        // Satellites are not filtered by role here; withWildernessSatellites applies the role
        // together with the tier and mission checks.
        List<CityBuildingCandidate> wildernessSatellites = inventory.stream()
                .filter(candidate -> !"b7_cities:owned_test_building".equals(candidate.buildingId()))
                .filter(NaturalSettlementPlanner::wildernessSatellite)
                .toList();
        // Wilderness satellites stay out of the regular city pools.
        List<CityBuildingCandidate> candidatesForRole = compatible.stream()
                .filter(candidate -> !wildernessSatellite(candidate)).toList();
        // These catalog checks throw even from planAvoiding, because they depend on the catalog
        // and not on the site.
        if (candidatesForRole.isEmpty()) {
            throw new IllegalArgumentException("Pinned catalog has no real building for natural-city role " + role);
        }
        // Without at least one candidate per pool, placePool could never succeed for these sizes,
        // so the catalog is rejected before any attempt.
        if (physicalSize == CitySizeClass.SMALL_TOWN || physicalSize == CitySizeClass.CITY) {
            for (CategoryPool pool : CategoryPool.values()) {
                if (candidatesForRole.stream().noneMatch(candidate -> pool.accepts(candidate.category()))) {
                    throw new IllegalArgumentException("Pinned catalog lacks required natural-city pool " + pool);
                }
            }
        }
        // The center chunk anchors both the street tree and shape carving, so a blocked center
        // ends planning before any attempt.
        if (blockedChunks.contains(new CityChunk(0, 0))) {
            return Optional.empty();
        }
        PlannedAttempt bestFallback = null;
        for (int attempt = 0; attempt < MAX_SHAPE_ATTEMPTS; attempt++) {
            // In aligned mode the shape planner may decline an attempt, which only skips that
            // attempt.
            Optional<CityShape> rawShape = alignedAuthoredAccess
                    ? shapePlanner.tryPlan(worldSeed, catalogRootSha256, attemptCityId(city.id(), attempt),
                    physicalSize, policy)
                    : Optional.of(shapePlanner.plan(worldSeed, catalogRootSha256,
                    attemptCityId(city.id(), attempt), physicalSize, policy));
            if (rawShape.isEmpty()) continue;
            // With no blocked chunks, carving returns the raw shape unchanged.
            Optional<CityShape> shapeOptional = carveShape(
                    rawShape.orElseThrow(), blockedChunks, policy.rule(physicalSize).minimumChunks());
            if (shapeOptional.isEmpty()) continue;
            CityShape shape = shapeOptional.orElseThrow();
            // A shape whose chunks reach past the city's radius is dropped whole, not trimmed.
            if (!insideExistingRadius(city, shape)) {
                continue;
            }
            Set<CityChunk> streets;
            // Only SiteRejectedException is caught here; any other IllegalArgumentException from
            // the street graph still ends planning.
            try {
                streets = streetGraph(shape);
            } catch (SiteRejectedException ignored) {
                continue;
            }
            Optional<List<PlacedBuilding>> required =
                    mixedBuildings(inputs, shape, streets, candidatesForRole, attempt);
            // The mixed set holds one building per pool; finish then tops it up to the size's
            // target count.
            if (required.isPresent()) {
                return Optional.of(withWildernessSatellites(inputs, finish(inputs, shape, streets,
                        candidatesForRole, required.orElseThrow(), true, attempt), wildernessSatellites, role,
                        blockedChunks));
            }
            // Fallback buildings are computed for every attempt, including sizes that can never
            // use them.
            List<PlacedBuilding> fallback =
                    fallbackBuildings(inputs, shape, streets, candidatesForRole, attempt);
            PlannedAttempt plannedFallback = new PlannedAttempt(shape, streets, fallback, attempt);
            // Only a strictly larger, non-empty fallback replaces the kept one, so among equal
            // counts the earliest attempt stays.
            if (!fallback.isEmpty() && (bestFallback == null
                    || fallback.size() > bestFallback.buildings().size())) {
                bestFallback = plannedFallback;
            }
        }
        // Reached only when no attempt placed the full mix.
        if (physicalSize == CitySizeClass.SMALL_TOWN || physicalSize == CitySizeClass.CITY) {
            if (avoiding) return Optional.empty();
            throw new IllegalArgumentException("Normal town/city footprint cannot place the required real catalog mix");
        }
        if (bestFallback == null) {
            if (avoiding) return Optional.empty();
            throw new IllegalArgumentException(
                    "Natural-city footprint cannot place any real catalog multibuilding");
        }
        // A fallback layout is finished without the top-up, so it holds at most the two fallback
        // buildings.
        return Optional.of(withWildernessSatellites(inputs, finish(inputs, bestFallback.shape(),
                bestFallback.streets(), candidatesForRole, bestFallback.buildings(), false,
                bestFallback.attempt()), wildernessSatellites, role, blockedChunks));
    }

    /** Wilderness-band candidates that belong to no regular category pool and are no trader. */
    static boolean wildernessSatellite(CityBuildingCandidate candidate) {
        // A candidate qualifies only with the wilderness band, a category other than TRADER, and a
        // category that no pool accepts. Any category starting with RESIDENTIAL therefore fails.
        if (!WILDERNESS_PLACEMENT_BAND.equals(candidate.placementBand())
                || candidate.category().equals("TRADER")) {
            return false;
        }
        for (CategoryPool pool : CategoryPool.values()) {
            if (pool.accepts(candidate.category())) {
                return false;
            }
        }
        return true;
    }

    /**
     * find can only succeed at the end of the id because the pattern is anchored with $; for
     * example, x_t3 gives 3.
     */
    static int missionTier(String buildingId) {
        Matcher tier = MISSION_TIER_SUFFIX.matcher(buildingId);
        return tier.find() ? Integer.parseInt(tier.group(1)) : 1;
    }

    /** A mission tier is only placed at least its minimum distance away from the world origin. */
    static boolean wildernessTierAllowed(CityBuildingCandidate candidate, NaturalCity city) {
        // missionTier returns 1..6 and the table has seven entries, so entry 0 is never read.
        // Coordinates are widened to long before squaring. Example: tier 4 needs 1000 blocks, and
        // an anchor at (600, 800) passes at exactly 1,000,000.
        long minimum = WILDERNESS_TIER_MIN_DISTANCE_BLOCKS[missionTier(candidate.buildingId())];
        long x = city.anchor().x();
        long z = city.anchor().z();
        return x * x + z * z >= minimum * minimum;
    }

    /**
     * Tiers follow the enum order of the biome role, with the first constant as tier 1.
     */
    static int biomeTier(NaturalCity city) {
        return city.biomeRole().ordinal() + 1;
    }

    /** Offerable missions with a band need the city's biome tier inside that band. */
    static boolean wildernessMissionAllowed(CityBuildingCandidate candidate, NaturalCity city,
                                            Map<String, MissionBand> wildernessMissionBands) {
        // A candidate with no band is allowed, as is one whose band is not offerable. Otherwise
        // the city's biome tier must fall inside the band.
        MissionBand band = wildernessMissionBands.get(candidate.buildingId());
        return band == null || !band.offerable() || band.contains(biomeTier(city));
    }

    /**
     * Gambles the satellite slots, then tries candidates until every won slot is filled or the
     * attempt budget runs out. Slot order is extension order, so every site sees the accepted
     * predecessors. Unplaceable satellites never error.
     */
    private NaturalSettlementLayout withWildernessSatellites(Inputs inputs, NaturalSettlementLayout base,
                                                             List<CityBuildingCandidate> wildernessSatellites,
                                                             String locationRole, Set<CityChunk> blockedChunks) {
        // With no satellite candidates the base is returned before any gamble.
        if (wildernessSatellites.isEmpty()) {
            return base;
        }
        // The slot count is at most 3, which matches the length of the percent table, so the index
        // below stays in range.
        int slots = WILDERNESS_SLOTS.getOrDefault(base.shape().sizeClass(), 0);
        int gambled = 0;
        // Slots are gambled in order with a city-specific roll from 0 to 99, stopping at the first
        // loss. Example for a CITY with three slots: slot 0 always wins, a roll of 42 wins slot 1
        // (below 60), and a roll of 75 loses slot 2 (not below 40), so up to two satellites may be
        // placed.
        while (gambled < slots && Math.floorMod(
                rank(inputs, "wilderness-slot:" + gambled, 0, 0), 100) < WILDERNESS_SLOT_PERCENT[gambled]) {
            gambled++;
        }
        if (gambled == 0) {
            return base;
        }
        // The filters run after the strided group has been taken, so a candidate that is filtered
        // out is not replaced by another one from the full list.
        List<CityBuildingCandidate> pool =
                wildernessGroup(inputs, wildernessSatellites).stream()
                        .filter(candidate -> candidate.allowedLocationRoles().contains(locationRole))
                        .filter(candidate -> wildernessTierAllowed(candidate, inputs.city()))
                        .filter(candidate -> wildernessMissionAllowed(candidate, inputs.city(),
                                wildernessMissionBands))
                        .toList();
        int frontierCount;
        // The base terminal count is the reference for how many exits all satellites together may
        // close. A base whose terminals cannot be derived gets no satellites.
        try {
            frontierCount = NaturalSettlementGatewayTerminals.derive(base).size();
        } catch (IllegalArgumentException e) {
            return base;
        }
        NaturalSettlementLayout layout = base;
        // Collects every chunk that accepted satellites add (track, row, ramp and footprint).
        // Later sites keep their free ring from these chunks.
        Set<CityChunk> added = new HashSet<>();
        int placed = 0;
        int attemptsUsed = 0;
        // Each candidate is tried once, in pool order. A candidate that fails still uses up one
        // attempt.
        for (CityBuildingCandidate candidate : pool) {
            if (placed >= gambled || attemptsUsed >= WILDERNESS_MAX_ATTEMPTS) {
                break;
            }
            attemptsUsed += 1;
            Set<NaturalSettlementGatewayTerminals.Terminal> currentTerminals;
            try {
                // Terminals are re-derived from the current layout, so each new satellite must
                // also keep the terminals that earlier satellites left open.
                currentTerminals = Set.copyOf(NaturalSettlementGatewayTerminals.derive(layout));
            } catch (IllegalArgumentException e) {
                return layout;
            }
            // placed is passed as the slot, so slot numbers in placement ids run 0, 1, 2 without
            // gaps.
            var attached = attachSatellite(inputs, base, layout, currentTerminals, frontierCount,
                    candidate, blockedChunks, added, placed);
            if (attached.isPresent()) {
                NaturalSettlementLayout next = attached.orElseThrow();
                // fresh is the set of chunks this satellite added to the shape.
                Set<CityChunk> fresh = new HashSet<>(next.shape().chunks());
                fresh.removeAll(layout.shape().chunks());
                added.addAll(fresh);
                layout = next;
                placed++;
            }
        }
        return layout;
    }

    /**
     * Picks a strided subset of the wilderness candidates, offset by the city cell, and orders it
     * largest footprint first.
     */
    private List<CityBuildingCandidate> wildernessGroup(Inputs inputs,
            List<CityBuildingCandidate> wildernessSatellites) {
        // This order depends only on bands, footprint area, a world-wide rank and the id, so every
        // city in a world shares it; only the phase below varies by city.
        List<CityBuildingCandidate> rankOrder = wildernessSatellites.stream()
                // lower mission tiers first
                .sorted(Comparator
                        .comparingInt((CityBuildingCandidate candidate) -> {
                            MissionBand band = wildernessMissionBands.get(candidate.buildingId());
                            return band == null ? 0 : band.minimumTier();
                        })
                        .thenComparingInt(candidate -> candidate.widthChunks() * candidate.depthChunks())
                        .thenComparingInt(candidate -> worldRank(inputs,
                                "wilderness-order:" + candidate.buildingId()))
                        .thenComparing(CityBuildingCandidate::buildingId))
                .toList();
        // Grows qualifying to the largest q up to 4 for which q*q*3 candidates exist. Example: 12
        // candidates give q=2 (4*3=12), since q=3 would need 27. Fewer than 12 leave q=1 and
        // stride 1, so the group holds every candidate.
        int qualifying = 1;
        while (qualifying < WILDERNESS_VARIETY_MAX_WIDTH
                && (qualifying + 1) * (qualifying + 1) * WILDERNESS_VARIETY_GROUP_SIZE <= rankOrder.size()) {
            qualifying++;
        }
        int stride = qualifying * qualifying;
        // Example: qualifying 2 and city cell (1, 3) give phase floorMod(1+6, 4)=3, which picks
        // indices 3, 7, 11. Cells one step apart in x or z differ in phase by 1 or by qualifying,
        // so with a stride above 1 they draw different subsets.
        int phase = Math.floorMod(inputs.city().cell().x() + qualifying * inputs.city().cell().z(), stride);
        List<CityBuildingCandidate> group = new ArrayList<>();
        for (int index = phase; index < rankOrder.size(); index += stride) {
            group.add(rankOrder.get(index));
        }
        // Sorts largest footprint area first by negating it, then by a city-specific rank, then by
        // id.
        group.sort(Comparator
                .comparingInt((CityBuildingCandidate candidate) ->
                        -candidate.widthChunks() * candidate.depthChunks())
                .thenComparingInt(candidate -> rank(inputs,
                        "wilderness-pick:" + candidate.buildingId(), 0, 0))
                .thenComparing(CityBuildingCandidate::buildingId));
        return List.copyOf(group);
    }

    /**
     * Uses each base street as a gate and tries each of the three track directions. A straight
     * track is extended until something blocks it, and from the minimum length on, a footprint is
     * hung below the track end. Only the shortest accepted layout per gate and direction is
     * scored, and the lowest score over all of them wins. Returns empty when the access does not
     * face north, the access columns fall outside the width, or no site works.
     */
    private static Optional<NaturalSettlementLayout> attachSatellite(Inputs inputs,
                                                                     NaturalSettlementLayout base,
                                                                     NaturalSettlementLayout layout,
                                                                     Set<NaturalSettlementGatewayTerminals.Terminal>
                                                                             currentTerminals,
                                                                     int baseTerminals,
                                                                     CityBuildingCandidate candidate,
                                                                     Set<CityChunk> blockedChunks,
                                                                     Set<CityChunk> earliere,
                                                                     int slot) {
        int axisX;
        int footprintMinX;
        int footprintMaxX;
        // A frontage facing north is required because the track row always lies directly above the
        // footprint's first row.
        if (candidate.accessMetadata().isPresent()) {
            var metadata = candidate.accessMetadata().orElseThrow();
            if (metadata.frontageDirection() != PrimaryTraderSite.Direction.NORTH) {
                return Optional.empty();
            }
            // The connector width in blocks is raised to the aligned road's minimum walking width
            // and centered on the frontage point, then turned into chunk columns with floorDiv by
            // 16. Example: frontage x 24 and width 5 give left 22 and blocks 22..26, so axisX,
            // footprintMinX and footprintMaxX are all 1.
            int width = Math.max(BuildingRoadConnectionPlanner.ALIGNED_ROAD.minimumPedestrianWidth(),
                    metadata.connectorWidth());
            int left = metadata.frontagePoint().x() - Math.floorDiv(width - 1, 2);
            axisX = Math.floorDiv(metadata.frontagePoint().x(), 16);
            footprintMinX = Math.floorDiv(left, 16);
            footprintMaxX = Math.floorDiv(left + width - 1, 16);
        } else {
            // Aligned mode needs authored access data, so a candidate without it is skipped.
            if (inputs.alignedAuthoredAccess()) {
                return Optional.empty();
            }
            // without access metadata the track meets the footprint's middle column
            axisX = (candidate.widthChunks() - 1) / 2;
            footprintMinX = axisX;
            footprintMaxX = axisX;
        }
        // Access columns outside the footprint, such as a negative left edge, make the candidate
        // unplaceable.
        if (footprintMinX < 0 || footprintMaxX >= candidate.widthChunks()) {
            return Optional.empty();
        }
        Set<CityChunk> layoutShape = layout.shape().chunks();
        NaturalSettlementLayout finalized = null;
        long bestScore = Long.MAX_VALUE;
        // Gates come from the base streets, not from the current layout, so no track starts from
        // an earlier satellite's track. Sorting keeps the search order fixed.
        for (CityChunk gate : base.streets().stream().sorted().toList()) {
            for (int direction = 0; direction < WILDERNESS_TRACK_DX.length; direction++) {
                int dx = WILDERNESS_TRACK_DX[direction];
                int dz = WILDERNESS_TRACK_DZ[direction];
                if (layoutShape.contains(new CityChunk(gate.x() + dx, gate.z() + dz))) {
                    continue; // already inside the shape, not free ground
                }
                List<CityChunk> track = new ArrayList<>();
                for (int reach = 1; reach <= WILDERNESS_MAX_TRACK_CHUNKS; reach++) {
                    CityChunk cell = new CityChunk(gate.x() + dx * reach, gate.z() + dz * reach);
                    // Each track cell must lie on free unblocked ground inside the radius, touch
                    // no shape cell other than its gate, and stay outside the ring around earlier
                    // satellite chunks.
                    if (!openWilderness(cell, layoutShape, blockedChunks)
                            || !insideRadius(inputs.city(), cell)
                            || touchesShapeBesides(cell, layoutShape, gate)
                            || nearSatellites(cell, earliere)) {
                        break; // the sweep stops at the first blockade
                    }
                    track.add(cell);
                    // Reaches 1 and 2 only extend the track; sites are tried from reach 3 on.
                    if (reach < WILDERNESS_MIN_TRACK_CHUNKS) {
                        continue;
                    }
                    List<CityChunk> footprint = new ArrayList<>();
                    List<CityChunk> ramp = new ArrayList<>();
                    CityChunk topLeft;
                    // South: topLeft puts footprint column axisX directly under the track end. The
                    // other access columns become extra street cells in the track-end row, and the
                    // chunks just past both row ends become ramp cells. Example: columns 0..2 with
                    // axis 1 add two row cells and two ramps, while a single column adds none.
                    if (dz != 0) {
                        // south track: the footprint hangs below the track end on the access axis
                        topLeft = new CityChunk(gate.x() - axisX, cell.z() + 1);
                        for (int x = footprintMinX; x <= footprintMaxX; x++) {
                            if (x == axisX) {
                                continue;
                            }
                            footprint.add(new CityChunk(topLeft.x() + x, cell.z()));
                        }
                        if (!footprint.isEmpty()) {
                            ramp.add(new CityChunk(topLeft.x() + footprintMinX - 1, cell.z()));
                            ramp.add(new CityChunk(topLeft.x() + footprintMaxX + 1, cell.z()));
                        }
                    } else {
                        // east/west track: the access columns must lie on the track itself
                        topLeft = new CityChunk(cell.x() - (dx > 0 ? footprintMaxX : footprintMinX),
                                cell.z() + 1);
                        // East tracks align the rightmost access column with the track end, and
                        // west tracks the leftmost. Every access column must already be a track
                        // cell, and the single ramp cell lies one step beyond the track end.
                        boolean sealed = true;
                        for (int x = footprintMinX; x <= footprintMaxX; x++) {
                            sealed &= track.contains(new CityChunk(topLeft.x() + x, cell.z()));
                        }
                        if (!sealed) {
                            continue;
                        }
                        ramp.add(new CityChunk(cell.x() + dx, cell.z()));
                    }
                    // The id records slot, direction letter and reach, which
                    // withoutWildernessSatellites parses later. Example:
                    // <cityId>/building/wilderness_1_s5.
                    Optional<NaturalSettlementLayout> accepted = satelliteLayout(inputs, base, layout,
                            candidate, track, footprint, ramp, topLeft, blockedChunks, earliere,
                            base.cityId() + WILDERNESS_PLACEMENT_MARK + slot + "_"
                                    + WILDERNESS_TRACK_CODES.charAt(direction) + reach);
                    // A footprint rejected at this reach lets the track grow and try again.
                    if (accepted.isEmpty()) {
                        continue;
                    }
                    // Every next terminal must be a current one, so the closed count in the score
                    // is never negative. The check against the base count caps all satellites
                    // together at two closed exits.
                    Set<NaturalSettlementGatewayTerminals.Terminal> nextTerminals;
                    try {
                        nextTerminals = Set.copyOf(NaturalSettlementGatewayTerminals
                                .derive(accepted.orElseThrow()));
                    } catch (IllegalArgumentException e) {
                        break;
                    }
                    // every current terminal must survive, and at most a few base terminals may close
                    if (currentTerminals.containsAll(nextTerminals)
                            && baseTerminals - nextTerminals.size() <= WILDERNESS_MAX_CLOSED_EXITS) {
                        // fewer closed terminals first, then shorter track, then rank
                        long score = (long) (currentTerminals.size() - nextTerminals.size()) << 48
                                | (long) reach << 32
                                | rank(inputs, "wilderness-site:" + candidate.buildingId(),
                                gate.x() * 4 + direction, gate.z()) & 0xFFFF_FFFFL;
                        // The score packs closed terminals from bit 48, reach from bit 32 and the
                        // rank as an unsigned low word, so one more closed terminal outweighs any
                        // reach up to 24. Example: 1 closed, reach 5 and rank r give
                        // (1<<48)|(5<<32)|(r & 0xFFFFFFFF).
                        if (score < bestScore) {
                            bestScore = score;
                            finalized = accepted.orElseThrow();
                        }
                    }
                    // Only the first accepted reach per gate and direction counts, even when it
                    // failed the terminal check.
                    break;
                }
            }
        }
        return Optional.ofNullable(finalized);
    }

    /**
     * Builds the layout with one satellite, its track and ramp cells added; empty when any cell is
     * blocked or the result is not a valid layout.
     */
    private static Optional<NaturalSettlementLayout> satelliteLayout(Inputs inputs,
                                                                     NaturalSettlementLayout base,
                                                                     NaturalSettlementLayout layout,
                                                                     CityBuildingCandidate candidate,
                                                                     List<CityChunk> track,
                                                                     List<CityChunk> footprint,
                                                                     List<CityChunk> ramp,
                                                                     CityChunk footprintTopLeft,
                                                                     Set<CityChunk> blockedChunks,
                                                                     Set<CityChunk> earliere,
                                                                     String placementId) {
        Set<CityChunk> baseShape = base.shape().chunks();
        Set<CityChunk> layoutShape = layout.shape().chunks();
        List<CityChunk> baseCells = new ArrayList<>(footprint);
        baseCells.addAll(ramp);
        // Row and ramp cells may not touch the current shape at all, while a track cell may touch
        // its own gate.
        for (CityChunk cell : baseCells) {
            if (!openWilderness(cell, layoutShape, blockedChunks)
                    || !insideRadius(inputs.city(), cell)
                    || touchesShapeBesides(cell, layoutShape, null)
                    || nearSatellites(cell, earliere)) {
                return Optional.empty();
            }
        }
        List<CityChunk> footprintCells = new ArrayList<>();
        for (int localX = 0; localX < candidate.widthChunks(); localX++) {
            for (int localZ = 0; localZ < candidate.depthChunks(); localZ++) {
                CityChunk cell = new CityChunk(footprintTopLeft.x() + localX,
                        footprintTopLeft.z() + localZ);
                // Footprint cells need a Chebyshev distance of at least 4 from the base shape,
                // which leaves three free chunks between building and city. They also may not
                // reuse track, row or ramp cells.
                if (!openWilderness(cell, layoutShape, blockedChunks)
                        || !insideRadius(inputs.city(), cell)
                        || chebyshevDistance(cell, baseShape) <= 3
                        || nearSatellites(cell, earliere)
                        || track.contains(cell)
                        || baseCells.contains(cell)) {
                    return Optional.empty();
                }
                footprintCells.add(cell);
            }
        }
        // Track and row cells become streets; ramp cells join the shape only.
        Set<CityChunk> streets = new HashSet<>(layout.streets());
        streets.addAll(track);
        streets.addAll(footprint);
        // Access is tested against the enlarged street set, so the building can connect through
        // its own track.
        if (!streetAccessAllowed(inputs, streets, candidate, footprintTopLeft)) {
            return Optional.empty();
        }

        // Width and depth are recomputed from the bounding box of all chunks, because a satellite
        // can extend the shape in any direction.
        Set<CityChunk> chunks = new HashSet<>(layoutShape);
        chunks.addAll(track);
        chunks.addAll(baseCells);
        chunks.addAll(footprintCells);
        int minX = chunks.stream().mapToInt(CityChunk::x).min().orElseThrow();
        int maxX = chunks.stream().mapToInt(CityChunk::x).max().orElseThrow();
        int minZ = chunks.stream().mapToInt(CityChunk::z).min().orElseThrow();
        int maxZ = chunks.stream().mapToInt(CityChunk::z).max().orElseThrow();

        List<CityBuildingPlacement> buildings = new ArrayList<>(layout.buildings());
        buildings.add(candidate.place(placementId, footprintTopLeft));
        // The layout constructor's own checks decide the rest; its IllegalArgumentException
        // becomes an empty result.
        try {
            return Optional.of(new NaturalSettlementLayout(layout.plannerRevision(), layout.worldSeed(),
                    layout.catalogRootSha256(), layout.cityPolicyRootSha256(), layout.cityId(),
                    layout.biomeRole(), layout.sourceSize(), layout.anchorBlockX(), layout.anchorBlockZ(),
                    layout.radiusBlocks(), layout.cityGroundY(), layout.centerChunkX(), layout.centerChunkZ(),
                    new CityShape(layout.shape().sizeClass(), maxX - minX + 1, maxZ - minZ + 1, chunks),
                    streets, layout.footpaths(), layout.parking(), layout.plazas(), layout.parks(),
                    buildings));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    /** Removes every wilderness satellite together with its track and ramp cells from a layout. */
    public static NaturalSettlementLayout withoutWildernessSatellites(NaturalSettlementLayout layout) {
        // Satellites are recognized only by this id prefix, so the parse below expects ids in the
        // form attachSatellite writes for this city.
        String mark = layout.cityId() + WILDERNESS_PLACEMENT_MARK;
        List<CityBuildingPlacement> satellites = layout.buildings().stream()
                .filter(placement -> placement.placementId().startsWith(mark))
                .toList();
        if (satellites.isEmpty()) {
            return layout;
        }
        Set<CityChunk> chunks = new HashSet<>(layout.shape().chunks());
        Set<CityChunk> streets = new HashSet<>(layout.streets());
        for (CityBuildingPlacement placement : satellites) {
            // Anything after the mark that is not exactly slot_letterReach makes the whole removal
            // throw.
            Matcher suffix = WILDERNESS_PLACEMENT_SUFFIX.matcher(
                    placement.placementId().substring(mark.length()));
            if (!suffix.matches()) {
                throw new IllegalArgumentException("Wilderness satellite placement is not canonical: "
                        + placement.placementId());
            }
            char direction = suffix.group(2).charAt(0);
            int reach = Integer.parseInt(suffix.group(3));
            // South footprints sit one row below the track end, and east or west footprints sit
            // below the track row, so in both cases the row just above topLeft holds the track
            // cells.
            int z = placement.topLeft().z() - 1; // the track row lies directly above the footprint
            int minX = placement.topLeft().x();
            int maxX = placement.topLeft().x() + placement.widthChunks() - 1;
            // South: the track end is the row street with a street directly north of it, taking
            // the last one in x order if there are several. The whole row from one left of the
            // footprint to one right is cleared, which covers row cells, ramps and the track end;
            // then reach-1 cells above are cleared. Example: reach 5 clears the track end plus
            // four cells above it.
            if (direction == 's') {
                // the track cell is the ramp-row street with another street to its north
                CityChunk trackCell = null;
                for (int x = minX - 1; x <= maxX + 1; x++) {
                    CityChunk cell = new CityChunk(x, z);
                    if (streets.contains(cell) && streets.contains(cell.north())) {
                        trackCell = cell;
                    }
                }
                if (trackCell == null) {
                    throw new IllegalArgumentException(
                            "Wilderness satellite has no track: " + placement.placementId());
                }
                for (int x = minX - 1; x <= maxX + 1; x++) {
                    chunks.remove(new CityChunk(x, z));
                    streets.remove(new CityChunk(x, z));
                }
                for (int i = 1; i < reach; i++) {
                    CityChunk cell = new CityChunk(trackCell.x(), z - i);
                    chunks.remove(cell);
                    streets.remove(cell);
                }
            } else {
                // the outermost street cell above the footprint in the track direction
                int step = direction == 'e' ? 1 : -1;
                // East or west: the anchor is the outermost row street in the track direction,
                // which is the track end. The ramp one step further out leaves the shape, then
                // reach cells back toward the gate leave both the shape and the streets.
                Integer anchorX = null;
                for (int x = minX; x <= maxX; x++) {
                    if (streets.contains(new CityChunk(x, z))
                            && (anchorX == null || (step > 0 ? x > anchorX : x < anchorX))) {
                        anchorX = x;
                    }
                }
                if (anchorX == null) {
                    throw new IllegalArgumentException(
                            "Wilderness satellite has no track: " + placement.placementId());
                }
                chunks.remove(new CityChunk(anchorX + step, z));
                for (int i = 0; i < reach; i++) {
                    CityChunk cell = new CityChunk(anchorX - step * i, z);
                    chunks.remove(cell);
                    streets.remove(cell);
                }
            }
            // Footprints leave the shape last; the bounding box is then rebuilt from what remains.
            chunks.removeAll(placement.footprint());
        }
        // orElseThrow requires chunks to remain once every satellite is gone.
        int minX = chunks.stream().mapToInt(CityChunk::x).min().orElseThrow();
        int maxX = chunks.stream().mapToInt(CityChunk::x).max().orElseThrow();
        int minZ = chunks.stream().mapToInt(CityChunk::z).min().orElseThrow();
        int maxZ = chunks.stream().mapToInt(CityChunk::z).max().orElseThrow();
        return new NaturalSettlementLayout(layout.plannerRevision(), layout.worldSeed(),
                layout.catalogRootSha256(), layout.cityPolicyRootSha256(), layout.cityId(),
                layout.biomeRole(), layout.sourceSize(), layout.anchorBlockX(), layout.anchorBlockZ(),
                layout.radiusBlocks(), layout.cityGroundY(), layout.centerChunkX(), layout.centerChunkZ(),
                new CityShape(layout.shape().sizeClass(), maxX - minX + 1, maxZ - minZ + 1, chunks),
                streets, layout.footpaths(), layout.parking(), layout.plazas(), layout.parks(),
                layout.buildings().stream()
                        .filter(placement -> !placement.placementId().startsWith(mark))
                        .toList());
    }

    private static boolean openWilderness(CityChunk cell, Set<CityChunk> shape,
                                          Set<CityChunk> blockedChunks) {
        // Free here means outside the given shape and not blocked; terrain is not checked.
        return !shape.contains(cell) && !blockedChunks.contains(cell);
    }

    /**
     * except lets a track cell touch the street it starts from; null means no neighbor is excused.
     */
    private static boolean touchesShapeBesides(CityChunk cell, Set<CityChunk> shape, CityChunk except) {
        for (CityChunk neighbor : List.of(cell.north(), cell.east(), cell.south(), cell.west())) {
            if (!neighbor.equals(except) && shape.contains(neighbor)) {
                return true;
            }
        }
        return false;
    }

    /** Earlier satellite chunks keep a free ring around them. */
    private static boolean nearSatellites(CityChunk cell, Set<CityChunk> footprints) {
        // Without earlier satellite chunks nothing is near. Otherwise any cell within one chunk of
        // them, diagonals included, is rejected.
        return !footprints.isEmpty()
                && chebyshevDistance(cell, footprints) <= WILDERNESS_SATELLITE_GAP;
    }

    /**
     * An empty set gives Integer.MAX_VALUE.
     */
    private static int chebyshevDistance(CityChunk cell, Set<CityChunk> cells) {
        int best = Integer.MAX_VALUE;
        for (CityChunk other : cells) {
            best = Math.min(best, Math.max(Math.abs(other.x() - cell.x()), Math.abs(other.z() - cell.z())));
        }
        return best;
    }

    /**
     * Chunk coordinates are relative to the anchor's chunk, and the test uses the chunk's center
     * block. Example: anchor x 100 lies in chunk 6, so relative chunk 1 has center x 120, 20
     * blocks from the anchor.
     */
    private static boolean insideRadius(NaturalCity city, CityChunk chunk) {
        long centerX = (Math.floorDiv(city.anchor().x(), 16) + chunk.x()) * 16L + 8L;
        long centerZ = (Math.floorDiv(city.anchor().z(), 16) + chunk.z()) * 16L + 8L;
        long dx = centerX - city.anchor().x();
        long dz = centerZ - city.anchor().z();
        return dx * dx + dz * dz
                <= Math.multiplyExact((long) city.radiusBlocks(), city.radiusBlocks());
    }

    /**
     * Public entry for the size alone; it runs the same input validation as plan.
     */
    public CitySizeClass selectPhysicalSize(long worldSeed, String catalogRootSha256,
                                            NaturalCity city, CityLayoutPolicy policy) {
        return selectPhysicalSize(Inputs.validated(worldSeed, catalogRootSha256, city,
                Integer.MIN_VALUE, policy, alignedAuthoredAccess));
    }

    private CitySizeClass selectPhysicalSize(Inputs inputs) {
        return shapePlanner.selectNaturalSize(inputs.worldSeed(), inputs.catalogRootSha256(),
                inputs.city().id(), inputs.policy());
    }

    /**
     * Reserves the streets and the first buildings, lays public land uses on what is left, then,
     * when the full mix is required, adds unused candidates in order until the size's target
     * count. If public land uses cannot be found, the layout gets empty sets instead of failing.
     */
    private static NaturalSettlementLayout finish(Inputs inputs, CityShape shape, Set<CityChunk> streets,
                                                  List<CityBuildingCandidate> candidates, List<PlacedBuilding> firstBuildings,
                                                  boolean requireTargetComposition, int attempt) {
        List<PlacedBuilding> buildings = new ArrayList<>(firstBuildings);
        Set<CityChunk> reserved = new HashSet<>(streets);
        Set<String> usedStructures = new HashSet<>();
        Map<String, Integer> capCounts = new HashMap<>();
        for (PlacedBuilding building : buildings) {
            reserved.addAll(building.placement().footprint());
            usedStructures.add(building.candidate().buildingId());
            capCounts.merge(building.candidate().capGroup(), 1, Math::addExact);
        }
        PublicLandUses uses = publicLandUses(inputs, shape, streets, reserved, attempt)
                .orElse(PublicLandUses.EMPTY);
        // Public land uses are reserved before the extra buildings, so no extra can cover them.
        reserved.addAll(uses.all());

        if (requireTargetComposition) {
            int target = TARGET_BUILDINGS.get(shape.sizeClass());
            for (CityBuildingCandidate candidate : candidates.stream()
                    .filter(candidate -> !usedStructures.contains(candidate.buildingId()))
                    .sorted(candidateComparator(inputs, "extra:" + attempt)).toList()) {
                // Candidates over their cap, or arriving once the target is met, are skipped
                // rather than ending the loop.
                if (buildings.size() >= target || !withinCap(candidate, capCounts)) continue;
                Optional<CityChunk> topLeft = orderedTopLefts(shape, candidate, inputs,
                        "extra:" + attempt + ":" + candidate.buildingId()).stream()
                        .filter(chunk -> footprintAllowed(shape, reserved, candidate, chunk))
                        .filter(chunk -> streetAccessAllowed(inputs, streets, candidate, chunk))
                        .findFirst();
                if (topLeft.isEmpty()) continue;
                CityBuildingPlacement placement = candidate.place(
                        inputs.city().id() + "/building/lot_" + buildings.size(), topLeft.orElseThrow());
                buildings.add(new PlacedBuilding(candidate, placement));
                reserved.addAll(placement.footprint());
                usedStructures.add(candidate.buildingId());
                capCounts.merge(candidate.capGroup(), 1, Math::addExact);
            }
        }

        NaturalCity city = inputs.city();
        return new NaturalSettlementLayout(inputs.worldSeed(), inputs.catalogRootSha256(),
                inputs.policy().rootSha256(), city.id(), city.biomeRole(), city.size(),
                city.anchor().x(), city.anchor().z(), city.radiusBlocks(), inputs.cityGroundY(), shape, streets,
                uses.footpaths(), uses.parking(), uses.plazas(), uses.parks(),
                buildings.stream().map(PlacedBuilding::placement).toList());
    }

    private static Optional<List<PlacedBuilding>> mixedBuildings(Inputs inputs, CityShape shape,
                                                                 Set<CityChunk> streets,
                                                                 List<CityBuildingCandidate> candidates, int attempt) {
        List<PlacedBuilding> buildings = new ArrayList<>();
        // Starts with fresh reserved, used and cap state. On success, buildings holds the winning
        // set.
        return placePool(0, inputs, shape, streets, candidates, attempt, new HashSet<>(streets),
                new HashSet<>(), new HashMap<>(), buildings)
                ? Optional.of(List.copyOf(buildings)) : Optional.empty();
    }

    /**
     * Backtracking search that places one building per pool in enum order: residential,
     * commercial, industrial. For each candidate and top-left in rank order it places the
     * building, recurses to the next pool, and undoes the placement when the rest cannot be
     * filled. The passed-in state is shared across levels and restored on every failure.
     */
    private static boolean placePool(int poolIndex, Inputs inputs, CityShape shape, Set<CityChunk> streets,
                                     List<CityBuildingCandidate> candidates, int attempt, Set<CityChunk> reserved,
                                     Set<String> usedStructures, Map<String, Integer> capCounts,
                                     List<PlacedBuilding> buildings) {
        CategoryPool[] pools = CategoryPool.values();
        if (poolIndex == pools.length) return true;
        CategoryPool pool = pools[poolIndex];
        for (CityBuildingCandidate candidate : candidates.stream()
                .filter(candidate -> pool.accepts(candidate.category()))
                .filter(candidate -> !usedStructures.contains(candidate.buildingId()))
                .filter(candidate -> withinCap(candidate, capCounts))
                .sorted(candidateComparator(inputs,
                        "mix:" + attempt + ":" + pool.name())).toList()) {
            for (CityChunk topLeft : orderedTopLefts(shape, candidate, inputs,
                    "mix:" + attempt + ":" + pool.name() + ":" + candidate.buildingId())) {
                if (!footprintAllowed(shape, reserved, candidate, topLeft)
                        || !streetAccessAllowed(inputs, streets, candidate, topLeft)) continue;
                CityBuildingPlacement placement = candidate.place(
                        inputs.city().id() + "/building/lot_" + buildings.size(), topLeft);
                buildings.add(new PlacedBuilding(candidate, placement));
                reserved.addAll(placement.footprint());
                usedStructures.add(candidate.buildingId());
                capCounts.merge(candidate.capGroup(), 1, Math::addExact);
                if (placePool(poolIndex + 1, inputs, shape, streets, candidates, attempt, reserved,
                        usedStructures, capCounts, buildings)) return true;
                // Undo in reverse order. The cap entry is removed when it reaches zero, so the map
                // matches its state before the placement.
                buildings.removeLast();
                reserved.removeAll(placement.footprint());
                usedStructures.remove(candidate.buildingId());
                int remaining = capCounts.get(candidate.capGroup()) - 1;
                if (remaining == 0) capCounts.remove(candidate.capGroup());
                else capCounts.put(candidate.capGroup(), remaining);
            }
        }
        return false;
    }

    /**
     * Greedy and without pools: it takes candidates in order and places at most two, each at its
     * first allowed top-left. Ids are unique after inventory, so no structure repeats.
     */
    private static List<PlacedBuilding> fallbackBuildings(Inputs inputs, CityShape shape,
                                                          Set<CityChunk> streets,
                                                          List<CityBuildingCandidate> candidates, int attempt) {
        List<PlacedBuilding> buildings = new ArrayList<>();
        Set<CityChunk> reserved = new HashSet<>(streets);
        Map<String, Integer> capCounts = new HashMap<>();
        for (CityBuildingCandidate candidate : candidates.stream()
                .sorted(candidateComparator(inputs,
                        "fallback:" + attempt)).toList()) {
            if (buildings.size() >= 2 || !withinCap(candidate, capCounts)) continue;
            Optional<CityChunk> topLeft = orderedTopLefts(shape, candidate, inputs,
                    "fallback:" + attempt + ":" + candidate.buildingId()).stream()
                    .filter(chunk -> footprintAllowed(shape, reserved, candidate, chunk))
                    .filter(chunk -> streetAccessAllowed(inputs, streets, candidate, chunk))
                    .findFirst();
            if (topLeft.isPresent()) {
                CityBuildingPlacement placement = candidate.place(
                        inputs.city().id() + "/building/lot_" + buildings.size(), topLeft.orElseThrow());
                buildings.add(new PlacedBuilding(candidate, placement));
                reserved.addAll(placement.footprint());
                capCounts.merge(candidate.capGroup(), 1, Math::addExact);
            }
        }
        return List.copyOf(buildings);
    }

    /**
     * Grows the street set as a tree from the center chunk. The axis cells, and for wide shapes
     * four boulevard arms, are joined in order of Manhattan distance by shortest paths through the
     * shape.
     */
    private static Set<CityChunk> streetGraph(CityShape shape) {
        CityChunk center = new CityChunk(0, 0);
        LinkedHashSet<CityChunk> candidatePlan = new LinkedHashSet<>();
        candidatePlan.add(center);
        shape.chunks().stream()
                .filter(cell -> cell.x() == 0 || cell.z() == 0)
                .sorted(Comparator.comparingInt(
                        (CityChunk cell) -> Math.abs(cell.x()) + Math.abs(cell.z()))
                        .thenComparing(CityChunk::compareTo))
                .forEach(candidatePlan::add);
        // Boulevards appear only when both sides are at least 9 chunks, at a quarter of the
        // shorter side but never below 2. Example: a 12 by 15 shape gets offset 3, with arms on
        // z=-3 for x<=0, z=3 for x>=0, x=-3 for z>=0 and x=3 for z<=0.
        if (Math.min(shape.widthChunks(), shape.depthChunks()) >= 9) {
            int boulevardOffset = Math.max(2, Math.min(shape.widthChunks(), shape.depthChunks()) / 4);
            shape.chunks().stream()
                    .filter(cell -> (cell.z() == -boulevardOffset && cell.x() <= 0)
                            || (cell.z() == boulevardOffset && cell.x() >= 0)
                            || (cell.x() == -boulevardOffset && cell.z() >= 0)
                            || (cell.x() == boulevardOffset && cell.z() <= 0))
                    .sorted(Comparator.comparingInt(
                            (CityChunk cell) -> Math.abs(cell.x()) + Math.abs(cell.z()))
                            .thenComparing(CityChunk::compareTo))
                    .forEach(candidatePlan::add);
        }

        LinkedHashSet<CityChunk> roads = new LinkedHashSet<>();
        roads.add(center);
        for (CityChunk terminal : candidatePlan) {
            connectToGraph(shape.chunks(), roads, terminal);
        }
        // A street set where no cell has three or more street neighbors has no junction, and the
        // shape is rejected.
        if (roads.stream().noneMatch(cell -> neighborCount(roads, cell) >= 3)) {
            throw new SiteRejectedException("Conflict-free street graph has no junction");
        }
        return Set.copyOf(roads);
    }

    /**
     * Runs a breadth-first search from the target until it finds a cell next to the road set, then
     * walks predecessors back to the target, adding each cell including the target. The neighbor
     * order N, E, S, W fixes which shortest path is taken.
     */
    private static void connectToGraph(Set<CityChunk> shape, Set<CityChunk> roads, CityChunk target) {
        if (roads.contains(target)) return;
        if (!shape.contains(target)) {
            throw new SiteRejectedException("Street target lies outside the city shape");
        }
        ArrayDeque<CityChunk> queue = new ArrayDeque<>();
        Map<CityChunk, CityChunk> predecessor = new HashMap<>();
        Set<CityChunk> visited = new HashSet<>();
        queue.add(target);
        visited.add(target);
        CityChunk connected = null;
        while (!queue.isEmpty() && connected == null) {
            CityChunk cell = queue.removeFirst();
            for (CityChunk neighbor : List.of(cell.north(), cell.east(), cell.south(), cell.west())) {
                if (roads.contains(neighbor)) {
                    predecessor.put(neighbor, cell);
                    connected = neighbor;
                    break;
                }
                if (shape.contains(neighbor) && visited.add(neighbor)) {
                    predecessor.put(neighbor, cell);
                    queue.addLast(neighbor);
                }
            }
        }
        // The target's part of the shape does not reach the roads.
        if (connected == null) {
            throw new SiteRejectedException("City shape cannot route a connected street target");
        }
        CityChunk cursor = connected;
        while (!cursor.equals(target)) {
            cursor = predecessor.get(cursor);
            if (cursor == null) {
                throw new SiteRejectedException("Street route has no deterministic parent");
            }
            roads.add(cursor);
        }
    }

    private static int neighborCount(Set<CityChunk> roads, CityChunk cell) {
        return (roads.contains(cell.north()) ? 1 : 0)
                + (roads.contains(cell.east()) ? 1 : 0)
                + (roads.contains(cell.south()) ? 1 : 0)
                + (roads.contains(cell.west()) ? 1 : 0);
    }

    /**
     * Removes blocked chunks and keeps only the part that is 4-connected to the center chunk. The
     * policy's minimum is applied to both the width and the depth of the remaining bounding box.
     */
    private static Optional<CityShape> carveShape(CityShape shape, Set<CityChunk> blockedChunks, int minimumSide) {
        if (blockedChunks.isEmpty()) return Optional.of(shape);
        CityChunk center = new CityChunk(0, 0);
        if (blockedChunks.contains(center)) return Optional.empty();
        Set<CityChunk> remaining = new HashSet<>(shape.chunks());
        remaining.removeAll(blockedChunks);
        if (!remaining.contains(center)) return Optional.empty();
        Set<CityChunk> component = new HashSet<>();
        ArrayDeque<CityChunk> queue = new ArrayDeque<>();
        queue.add(center);
        while (!queue.isEmpty()) {
            CityChunk chunk = queue.removeFirst();
            if (!component.add(chunk)) continue;
            for (CityChunk neighbor : List.of(chunk.north(), chunk.east(), chunk.south(), chunk.west())) {
                if (remaining.contains(neighbor) && !component.contains(neighbor)) queue.addLast(neighbor);
            }
        }
        int minX = component.stream().mapToInt(CityChunk::x).min().orElseThrow();
        int maxX = component.stream().mapToInt(CityChunk::x).max().orElseThrow();
        int minZ = component.stream().mapToInt(CityChunk::z).min().orElseThrow();
        int maxZ = component.stream().mapToInt(CityChunk::z).max().orElseThrow();
        int width = Math.addExact(Math.subtractExact(maxX, minX), 1);
        int depth = Math.addExact(Math.subtractExact(maxZ, minZ), 1);
        // A component that is narrower or shallower than the minimum, or that fills its whole
        // bounding rectangle, ends this carve.
        if (width < minimumSide || depth < minimumSide || component.size() >= (long) width * depth) {
            return Optional.empty();
        }
        // CityShape's own checks may still reject the component, which counts as a failed carve.
        try {
            return Optional.of(new CityShape(shape.sizeClass(), width, depth, component));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Picks a straight three-chunk footpath from a street into open land, then one parking, plaza
     * and park chunk from open land next to a street or the path. Footpath candidates are tried in
     * rank order, and the first that leaves three such chunks wins; if none does, the result is
     * empty.
     */
    private static Optional<PublicLandUses> publicLandUses(Inputs inputs, CityShape shape, Set<CityChunk> streets,
                                                           Set<CityChunk> reserved, int attempt) {
        Set<CityChunk> open = shape.chunks().stream()
                .filter(chunk -> !reserved.contains(chunk)).collect(Collectors.toUnmodifiableSet());
        List<FootpathCandidate> candidates = new ArrayList<>();
        // Streets are sorted first, so the candidate list and any rank ties come out in the same
        // order each run.
        for (CityChunk street : streets.stream().sorted().toList()) {
            for (Direction direction : Direction.values()) {
                List<CityChunk> path = new ArrayList<>(3);
                for (int distance = 1; distance <= 3; distance++) {
                    path.add(new CityChunk(street.x() + direction.x * distance,
                            street.z() + direction.z * distance));
                }
                if (open.containsAll(path)) {
                    candidates.add(new FootpathCandidate(street, direction, List.copyOf(path)));
                }
            }
        }
        candidates.sort(Comparator.comparingInt((FootpathCandidate candidate) -> rank(inputs,
                        "public-path:" + attempt + ":" + candidate.direction(),
                        candidate.street().x(), candidate.street().z()))
                .thenComparing(FootpathCandidate::street)
                .thenComparing(candidate -> candidate.direction().ordinal()));
        for (FootpathCandidate candidate : candidates) {
            Set<CityChunk> footpaths = Set.copyOf(candidate.path());
            Set<CityChunk> publicAnchors = new HashSet<>(streets);
            publicAnchors.addAll(footpaths);
            // Anchors are the streets plus the chosen path, so each picked chunk borders a way in.
            List<CityChunk> anchored = open.stream()
                    .filter(chunk -> !footpaths.contains(chunk))
                    .filter(chunk -> adjacentTo(publicAnchors, chunk))
                    .sorted(Comparator.comparingInt((CityChunk c) ->
                                    rank(inputs, "public-use:" + attempt, c.x(), c.z()))
                            .thenComparing(CityChunk::compareTo))
                    .toList();
            if (anchored.size() < 3) continue;
            // The three best-ranked anchored chunks become parking, plaza and park, in that order.
            return Optional.of(new PublicLandUses(footpaths, Set.of(anchored.get(0)),
                    Set.of(anchored.get(1)), Set.of(anchored.get(2))));
        }
        return Optional.empty();
    }

    /**
     * Lists every top-left that keeps the footprint inside the shape's bounding box;
     * footprintAllowed checks the real chunks later. The order puts the band's preferred distance
     * from the center first, then rank, then chunk order.
     */
    private static List<CityChunk> orderedTopLefts(CityShape shape, CityBuildingCandidate candidate, Inputs inputs,
                                                   String phase) {
        int minX = shape.chunks().stream().mapToInt(CityChunk::x).min().orElseThrow();
        int maxX = shape.chunks().stream().mapToInt(CityChunk::x).max().orElseThrow();
        int minZ = shape.chunks().stream().mapToInt(CityChunk::z).min().orElseThrow();
        int maxZ = shape.chunks().stream().mapToInt(CityChunk::z).max().orElseThrow();
        List<CityChunk> placements = new ArrayList<>();
        // Empty when the candidate is wider or deeper than the bounding box.
        for (int z = minZ; z <= maxZ - candidate.depthChunks() + 1; z++) {
            for (int x = minX; x <= maxX - candidate.widthChunks() + 1; x++) {
                placements.add(new CityChunk(x, z));
            }
        }
        placements.sort(Comparator
                .comparingInt((CityChunk topLeft) -> bandDistance(
                        candidate.placementBand(), candidate, topLeft))
                .thenComparingInt(topLeft -> rank(inputs, phase, topLeft.x(), topLeft.z()))
                .thenComparing(CityChunk::compareTo));
        return List.copyOf(placements);
    }

    /**
     * Uses doubled coordinates so the footprint center stays an integer. Example: top-left (1,-2)
     * with size 2 by 3 gives (3,-2) and squared distance 13, four times the true 3.25. The
     * PERIMETER and WILDERNESS bands negate it so far sites sort first.
     */
    private static int bandDistance(String band, CityBuildingCandidate candidate, CityChunk topLeft) {
        int centerX = 2 * topLeft.x() + candidate.widthChunks() - 1;
        int centerZ = 2 * topLeft.z() + candidate.depthChunks() - 1;
        int distanceSq = centerX * centerX + centerZ * centerZ;
        return band.equals("PERIMETER") || band.equals(WILDERNESS_PLACEMENT_BAND)
                ? -distanceSq : distanceSq;
    }

    /**
     * B7Stadtwahl.klasse orders first, then a rank per phase and building id, then the id itself
     * to break any tie.
     */
    private static Comparator<CityBuildingCandidate> candidateComparator(Inputs inputs, String phase) {
        return Comparator.comparingInt((CityBuildingCandidate candidate) ->
                        B7Stadtwahl.klasse(candidate))
                .thenComparingInt(candidate -> rank(inputs, phase + ":" + candidate.buildingId(), 0, 0))
                .thenComparing(CityBuildingCandidate::buildingId);
    }

    private static boolean footprintAllowed(CityShape shape, Set<CityChunk> occupied,
                                            CityBuildingCandidate candidate, CityChunk topLeft) {
        for (int x = 0; x < candidate.widthChunks(); x++) {
            for (int z = 0; z < candidate.depthChunks(); z++) {
                CityChunk chunk = new CityChunk(topLeft.x() + x, topLeft.z() + z);
                if (!shape.chunks().contains(chunk) || occupied.contains(chunk)) return false;
            }
        }
        return true;
    }

    /**
     * Without aligned access, a footprint next to any street is enough. With it,
     * BuildingRoadConnectionPlanner must find a road connection from a trial placement to the
     * streets.
     */
    private static boolean streetAccessAllowed(Inputs inputs, Set<CityChunk> streets,
                                               CityBuildingCandidate candidate, CityChunk topLeft) {
        if (!inputs.alignedAuthoredAccess()) {
            return footprintAdjacentToStreet(streets, candidate, topLeft);
        }
        return BuildingRoadConnectionPlanner.plan(candidate,
                candidate.place(inputs.city().id() + "/building/access_check", topLeft),
                Math.floorDiv(inputs.city().anchor().x(), 16), Math.floorDiv(inputs.city().anchor().z(), 16),
                streets, BuildingRoadConnectionPlanner.ALIGNED_ROAD).isPresent();
    }

    private static boolean footprintAdjacentToStreet(Set<CityChunk> streets,
                                                     CityBuildingCandidate candidate, CityChunk topLeft) {
        for (int x = 0; x < candidate.widthChunks(); x++) {
            for (int z = 0; z < candidate.depthChunks(); z++) {
                if (adjacentTo(streets, new CityChunk(topLeft.x() + x, topLeft.z() + z))) return true;
            }
        }
        return false;
    }

    private static boolean adjacentTo(Set<CityChunk> streets, CityChunk chunk) {
        return streets.contains(chunk.north()) || streets.contains(chunk.east())
                || streets.contains(chunk.south()) || streets.contains(chunk.west());
    }

    /**
     * A cap limit of 0 means no cap. Otherwise a placement is allowed only while the group holds
     * fewer than its limit, so a limit of 2 admits at most two.
     */
    private static boolean withinCap(CityBuildingCandidate candidate, Map<String, Integer> capCounts) {
        int current = capCounts.getOrDefault(candidate.capGroup(), 0);
        return candidate.capLimit() == 0 || current < candidate.capLimit();
    }

    /** Every chunk center of the shape must lie inside the city's radius around its anchor. */
    private static boolean insideExistingRadius(NaturalCity city, CityShape shape) {
        int anchorChunkX = Math.floorDiv(city.anchor().x(), 16);
        int anchorChunkZ = Math.floorDiv(city.anchor().z(), 16);
        // multiplyExact makes an out-of-range radius throw instead of wrapping.
        long radiusSquared = Math.multiplyExact((long) city.radiusBlocks(), city.radiusBlocks());
        for (CityChunk chunk : shape.chunks()) {
            long centerX = (anchorChunkX + chunk.x()) * 16L + 8L;
            long centerZ = (anchorChunkZ + chunk.z()) * 16L + 8L;
            long dx = centerX - city.anchor().x();
            long dz = centerZ - city.anchor().z();
            if (dx * dx + dz * dz > radiusSquared) return false;
        }
        return true;
    }

    /**
     * Rejects a null list, null entries, duplicate ids and an empty list.
     */
    private static List<CityBuildingCandidate> inventory(List<CityBuildingCandidate> candidates) {
        Set<String> ids = new HashSet<>();
        List<CityBuildingCandidate> sorted = new ArrayList<>();
        for (CityBuildingCandidate candidate : Objects.requireNonNull(candidates, "city building candidates")) {
            Objects.requireNonNull(candidate, "city building candidate");
            if (!ids.add(candidate.buildingId())) {
                throw new IllegalArgumentException("Duplicate city building candidate ID");
            }
            sorted.add(candidate);
        }
        if (sorted.isEmpty()) throw new IllegalArgumentException("Pinned city building inventory is empty");
        // Sorting by id makes every later order independent of the caller's list order.
        sorted.sort(Comparator.comparing(CityBuildingCandidate::buildingId));
        return List.copyOf(sorted);
    }

    /**
     * Maps each physical size to the role string that candidates list as allowed; CAPITAL is
     * rejected.
     */
    private static String locationRole(CitySizeClass size) {
        return switch (size) {
            case OUTPOST -> "HAMLET";
            case SETTLEMENT -> "VILLAGE";
            case SMALL_TOWN -> "SMALL_TOWN";
            case CITY -> "TRADER_TOWN";
            case CAPITAL -> throw new IllegalArgumentException("Natural settlement planner never accepts CAPITAL");
        };
    }

    private static String attemptCityId(String cityId, int attempt) {
        return cityId + "/physical_" + attempt;
    }

    /**
     * Hashes the domain, seed, catalog root, policy root, city id, phase and the two coordinates
     * with SHA-256, then reads the first four bytes as a big-endian int, which may be negative.
     * Equal inputs always give equal ranks, so every ordering built on it repeats exactly.
     */
    private static int rank(Inputs inputs, String phase, int x, int z) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(DOMAIN);
            digest.update(ByteBuffer.allocate(Long.BYTES).putLong(inputs.worldSeed()).array());
            update(digest, inputs.catalogRootSha256());
            update(digest, inputs.policy().rootSha256());
            update(digest, inputs.city().id());
            update(digest, phase);
            digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(x).array());
            digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(z).array());
            return ByteBuffer.wrap(digest.digest()).getInt();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", e);
        }
    }

    /** Rank that does not depend on the city, only on the world and the catalog. */
    private static int worldRank(Inputs inputs, String phase) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(DOMAIN);
            digest.update(ByteBuffer.allocate(Long.BYTES).putLong(inputs.worldSeed()).array());
            update(digest, inputs.catalogRootSha256());
            update(digest, inputs.policy().rootSha256());
            // A fixed label takes the place of the city id and the coordinates, so every city in
            // the world gets the same value for a phase.
            update(digest, "wilderness-world");
            update(digest, phase);
            return ByteBuffer.wrap(digest.digest()).getInt();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", e);
        }
    }

    private static void update(MessageDigest digest, String value) {
        digest.update(value.getBytes(StandardCharsets.UTF_8));
        // The zero byte ends each string so that adjacent fields cannot run together: ab then c
        // hashes differently from a then bc.
        digest.update((byte) 0);
    }

    /**
     * The three pools that placePool fills in order, and that SMALL_TOWN and CITY catalogs must
     * each provide.
     */
    private enum CategoryPool {
        RESIDENTIAL {
            @Override boolean accepts(String category) {
                return category.startsWith("RESIDENTIAL");
            }
        },
        COMMERCIAL {
            @Override boolean accepts(String category) {
                return category.equals("COMMERCIAL") || category.equals("MEDICAL");
            }
        },
        INDUSTRIAL {
            @Override boolean accepts(String category) {
                return category.equals("INDUSTRIAL") || category.equals("WAREHOUSE")
                        || category.equals("FARM");
            }
        };

        abstract boolean accepts(String category);
    }

    /**
     * Unit steps used for footpaths; north is negative z, matching the south track's +z.
     */
    private enum Direction {
        NORTH(0, -1),
        EAST(1, 0),
        SOUTH(0, 1),
        WEST(-1, 0);

        private final int x;
        private final int z;

        Direction(int x, int z) {
            this.x = x;
            this.z = z;
        }
    }

    private record Inputs(long worldSeed, String catalogRootSha256, NaturalCity city, int cityGroundY,
                          CityLayoutPolicy policy, boolean alignedAuthoredAccess) {
        /**
         * Requires the catalog root to be exactly 64 lowercase hex characters, and requires city
         * and policy to be present.
         */
        private static Inputs validated(long worldSeed, String catalogRootSha256, NaturalCity city,
                                        int cityGroundY, CityLayoutPolicy policy,
                                        boolean alignedAuthoredAccess) {
            Objects.requireNonNull(catalogRootSha256, "catalog root");
            if (!catalogRootSha256.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("Catalog root is not a lowercase SHA-256 digest");
            }
            return new Inputs(worldSeed, catalogRootSha256, Objects.requireNonNull(city, "natural city"),
                    requireCityGroundY(cityGroundY),
                    Objects.requireNonNull(policy, "city layout policy"), alignedAuthoredAccess);
        }

        /**
         * Integer.MIN_VALUE stands for no ground height and passes unchanged; any other value must
         * lie in -63..318.
         */
        private static int requireCityGroundY(int cityGroundY) {
            if (cityGroundY != Integer.MIN_VALUE
                    && (cityGroundY < -63 || cityGroundY > 318)) {
                throw new IllegalArgumentException("Natural-city ground Y is outside Overworld bounds");
            }
            return cityGroundY;
        }
    }

    private record PlacedBuilding(CityBuildingCandidate candidate, CityBuildingPlacement placement) {}

    /**
     * Keeps the shape, streets and fallback buildings of the best attempt so far, with its attempt
     * number, which finish reuses in its rank phases.
     */
    private record PlannedAttempt(CityShape shape, Set<CityChunk> streets,
                                  List<PlacedBuilding> buildings, int attempt) {}

    private record FootpathCandidate(CityChunk street, Direction direction, List<CityChunk> path) {}

    private record PublicLandUses(Set<CityChunk> footpaths, Set<CityChunk> parking,
                                  Set<CityChunk> plazas, Set<CityChunk> parks) {
        /**
         * Used when no footpath site works, which leaves the layout without public land uses.
         */
        private static final PublicLandUses EMPTY =
                new PublicLandUses(Set.of(), Set.of(), Set.of(), Set.of());

        private Set<CityChunk> all() {
            Set<CityChunk> all = new HashSet<>(footpaths);
            all.addAll(parking);
            all.addAll(plazas);
            all.addAll(parks);
            return Set.copyOf(all);
        }
    }

    /** Rejects one shape attempt; the shape search catches it and tries the next attempt. */
    private static final class SiteRejectedException extends IllegalArgumentException {
        private SiteRejectedException(String message) {
            super(message);
        }
    }
}
