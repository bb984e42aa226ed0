/*
 * Holds one macro zone's settlement plan as an immutable record that can be serialized, and checks
 * every invariant inside its constructors, so any instance, whether decoded or built directly, has
 * passed all of them. CODEC decoding reaches the canonical constructor, which first normalizes the
 * lists. It then applies the count rules for the plan's version, tallies roles location by
 * location, and requires a full local seal in versions 4 and 5. After that it checks role order,
 * trader gaps and envelope gaps, and ends with the road graph's verify against the final location
 * list. The nested Location, RegionalRoadEdge, RegionalRoadGraph and PlanningDiagnostics records
 * each validate their own fields first, so the outer checks can rely on them. canonicalHash writes
 * the verified fields into a fixed pipe-separated text and returns its SHA-256 digest.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * Complete, deterministic analytical contract for one generated macro zone.
 *
 * <p>Coverage, role counts, inland buffers, native site envelopes, route grid
 * and budgets are persisted together and verified before the plan is accepted.
 * Legacy radial plans may be deserialized as explicitly unsealed; sealed plan
 * versions persist the exact native envelope, gateway and route anchor of
 * every settlement.</p>
 */
public record RegionalSettlementPlan(
        int planVersion,
        long worldSeed,
        MacroZone zone,
        int analyticalGridStepBlocks,
        long usableAreaBlocks,
        int zonalCapacity,
        List<Location> locations,
        RegionalRoadGraph regionalRoadGraph,
        int maximumUnservedDistanceBlocks,
        PlanningDiagnostics diagnostics
) {
    /** Radial plans without local seals. */
    public static final int LEGACY_UNSEALED_PLAN_VERSION = 2;
    /** Exact-envelope sealed plans using the fixed legacy 7--15 capacity behavior. */
    public static final int LEGACY_SEALED_PLAN_VERSION = 4;
    /** Exact-envelope plans carrying the authoritative persisted zonal capacity. */
    public static final int CURRENT_PLAN_VERSION = 5;
    /**
     * These bounds govern only versions 2 and 4. Version 5 uses the schedule's required minimum
     * and the persisted zonal capacity instead, and that capacity is still capped at
     * MAXIMUM_LOCATIONS.
     */
    public static final int MINIMUM_LOCATIONS = 7;
    public static final int MAXIMUM_LOCATIONS = 15;
    /**
     * Serves as the upper bound of maximumUnservedDistanceBlocks in both the CODEC intRange and
     * the constructor.
     */
    public static final int COVERAGE_RADIUS_BLOCKS = 1_500;
    /** Legacy radial halo added to the envelope radius of unsealed locations. */
    public static final int LOCAL_INLAND_HALO_BLOCKS = 384;
    /** Halo of the sealed local-envelope certificates. */
    public static final int LOCAL_WATER_SEAL_HALO_BLOCKS = 0;

    /**
     * Any version other than 2, 4 or 5 yields a DataResult error at decode time instead of an
     * exception. The constructor repeats the same test for direct construction.
     */
    private static final Codec<Integer> PLAN_VERSION_CODEC = Codec.INT.comapFlatMap(
            version -> version == LEGACY_UNSEALED_PLAN_VERSION
                    || version == LEGACY_SEALED_PLAN_VERSION
                    || version == CURRENT_PLAN_VERSION
                            ? DataResult.success(version)
                            : DataResult.error(() -> "unsupported regional settlement plan version " + version),
            version -> version
    );

    /**
     * Fields are passed to the canonical constructor by position, so the group order must match
     * its parameter order. A missing zonal_capacity decodes to -1, the sentinel legacy versions
     * require. A version 5 plan without it fails, because no location count is within a capacity
     * of -1.
     */
    public static final Codec<RegionalSettlementPlan> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            PLAN_VERSION_CODEC.fieldOf("plan_version").forGetter(RegionalSettlementPlan::planVersion),
            Codec.LONG.fieldOf("world_seed").forGetter(RegionalSettlementPlan::worldSeed),
            MacroZone.CODEC.fieldOf("zone").forGetter(RegionalSettlementPlan::zone),
            Codec.intRange(16, 512).fieldOf("analytical_grid_step_blocks")
                    .forGetter(RegionalSettlementPlan::analyticalGridStepBlocks),
            Codec.LONG.fieldOf("usable_area_blocks").forGetter(RegionalSettlementPlan::usableAreaBlocks),
            Codec.INT.optionalFieldOf("zonal_capacity", -1)
                    .forGetter(RegionalSettlementPlan::zonalCapacity),
            Location.CODEC.listOf().fieldOf("locations").forGetter(RegionalSettlementPlan::locations),
            RegionalRoadGraph.CODEC.fieldOf("regional_road_graph").forGetter(RegionalSettlementPlan::regionalRoadGraph),
            Codec.intRange(0, COVERAGE_RADIUS_BLOCKS).fieldOf("maximum_unserved_distance_blocks")
                    .forGetter(RegionalSettlementPlan::maximumUnservedDistanceBlocks),
            PlanningDiagnostics.CODEC.fieldOf("diagnostics").forGetter(RegionalSettlementPlan::diagnostics)
    ).apply(instance, RegionalSettlementPlan::new));

    /**
     * The compact constructor runs for CODEC decoding and for direct calls alike. Scalar checks
     * and list normalization come first, then a per-location pass, then checks across locations.
     * The road graph is verified last because, in sealed versions, it calls orElseThrow on route
     * anchors and gateways that requireC3Seal has already proven present.
     */
    public RegionalSettlementPlan {
        if (planVersion != LEGACY_UNSEALED_PLAN_VERSION
                && planVersion != LEGACY_SEALED_PLAN_VERSION
                && planVersion != CURRENT_PLAN_VERSION) {
            throw new IllegalArgumentException("unsupported regional settlement plan version");
        }
        zone = Objects.requireNonNull(zone, "macro zone");
        // Repeats the CODEC intRange so that direct construction enforces the same 16..512 range.
        if (analyticalGridStepBlocks < 16 || analyticalGridStepBlocks > 512) {
            throw new IllegalArgumentException("analytical grid step must be in [16,512]");
        }
        if (usableAreaBlocks <= 0L) {
            throw new IllegalArgumentException("usable analytical area must be positive");
        }
        // A null list becomes empty, and the stored list is an unmodifiable copy. An empty list
        // then fails the legacy floor of 7 locations.
        locations = locations == null ? List.of() : List.copyOf(locations);
        // C3RegionalRoleSchedule derives this from the version and the zone. Only the version 5
        // branch uses it here.
        int requiredMinimum = C3RegionalRoleSchedule.minimumTarget(planVersion, zone);
        // With a required minimum of 9 and a persisted capacity of 12, for example, location
        // counts 9 through 12 pass. A count of 13 fails even though it is under 15, because the
        // capacity and not MAXIMUM_LOCATIONS is the ceiling.
        if (planVersion == CURRENT_PLAN_VERSION) {
            if (zonalCapacity < requiredMinimum || zonalCapacity > MAXIMUM_LOCATIONS) {
                throw new IllegalArgumentException("zonal capacity must contain its required prefix and be at most 15");
            }
            if (locations.size() < requiredMinimum || locations.size() > zonalCapacity) {
                throw new IllegalArgumentException("v5 location count must be within its required persisted zonal capacity");
            }
        } else {
            // Legacy plans must carry the sentinel -1, which both the CODEC default and the
            // nine-argument constructor supply.
            if (zonalCapacity != -1) {
                throw new IllegalArgumentException("legacy regional plans may not carry zonal capacity");
            }
            if (locations.size() < MINIMUM_LOCATIONS || locations.size() > MAXIMUM_LOCATIONS) {
                throw new IllegalArgumentException("a legacy zone requires 7..15 DTC locations");
            }
        }
        regionalRoadGraph = Objects.requireNonNull(regionalRoadGraph, "regional road graph");
        diagnostics = Objects.requireNonNull(diagnostics, "regional planning diagnostics");
        // Repeats the CODEC range for direct construction. Zero is allowed, and so is exactly
        // 1500.
        if (maximumUnservedDistanceBlocks < 0 || maximumUnservedDistanceBlocks > COVERAGE_RADIUS_BLOCKS) {
            throw new IllegalArgumentException("regional location coverage exceeds 1500 blocks");
        }

        // Ids have already been trimmed by the Location constructor, so two ids that differ only
        // in surrounding whitespace collide here as duplicates.
        Set<String> identities = new HashSet<>();
        int capitals = 0;
        int regionalTownSites = 0;
        int villages = 0;
        int hamlets = 0;
        int primaryTraders = 0;
        int regionalTraders = 0;
        // One pass fills the six counters that verifyLocationRoles consumes and applies the seal
        // rule of the plan's version to every location.
        for (Location location : locations) {
            if (!identities.add(location.id())) {
                throw new IllegalArgumentException("duplicate regional location id " + location.id());
            }
            capitals += location.role() == LocationRole.CAPITAL ? 1 : 0;
            regionalTownSites += location.role() == LocationRole.TRADER_TOWN ? 1 : 0;
            villages += location.role() == LocationRole.VILLAGE ? 1 : 0;
            hamlets += location.role() == LocationRole.HAMLET ? 1 : 0;
            primaryTraders += location.traderRole() == TraderRole.PRIMARY ? 1 : 0;
            regionalTraders += location.traderRole() == TraderRole.REGIONAL ? 1 : 0;
            // A version 2 location must be fully unsealed and keep the radial halo. A village with
            // radius 112, for example, needs an inland clearance of at least 112 + 384 = 496.
            if (planVersion == LEGACY_UNSEALED_PLAN_VERSION) {
                if (location.hasLocalSealFields()) {
                    throw new IllegalArgumentException("v2 regional location must remain explicitly unsealed");
                }
                if (location.inlandClearanceBlocks() < location.envelopeRadiusBlocks() + LOCAL_INLAND_HALO_BLOCKS) {
                    throw new IllegalArgumentException("location lacks its legacy radial halo");
                }
            } else {
                // Versions 4 and 5 require every location to carry a consistent seal. The gap and
                // route checks below call orElseThrow on seal parts and depend on this having
                // passed.
                location.requireC3Seal();
            }
        }
        // Runs after the loop, because it needs the complete tallies and, outside version 2, the
        // position of each location.
        verifyLocationRoles(locations, planVersion, zone, capitals, regionalTownSites,
                villages, hamlets, primaryTraders, regionalTraders);
        verifyTraderEnvelopeGaps(locations, planVersion);
        verifyLocationEnvelopeGaps(locations, planVersion);
        // Receives the normalized list and the plan's grid step, so the routing grid and budgets
        // are judged against this exact location set.
        regionalRoadGraph.verify(locations, analyticalGridStepBlocks, planVersion);
    }

    /**
     * Convenience constructor for legacy plans that passes -1 as the zonal capacity. Called with
     * CURRENT_PLAN_VERSION, it always fails the capacity check.
     */
    public RegionalSettlementPlan(
            int planVersion,
            long worldSeed,
            MacroZone zone,
            int analyticalGridStepBlocks,
            long usableAreaBlocks,
            List<Location> locations,
            RegionalRoadGraph regionalRoadGraph,
            int maximumUnservedDistanceBlocks,
            PlanningDiagnostics diagnostics
    ) {
        this(planVersion, worldSeed, zone, analyticalGridStepBlocks, usableAreaBlocks,
                -1, locations, regionalRoadGraph, maximumUnservedDistanceBlocks, diagnostics);
    }

    /**
     * The constructor already demands a seal on every location of versions 4 and 5, so for a
     * constructed plan this reduces to the version test.
     */
    public boolean sealed() {
        return isSealedPlanVersion(planVersion) && locations.stream().allMatch(Location::sealed);
    }

    /**
     * Version 2 is checked against fixed counts and a fixed leading order. Other versions compare
     * both the totals and each position against C3RegionalRoleSchedule.
     */
    private static void verifyLocationRoles(
            List<Location> locations,
            int planVersion,
            MacroZone zone,
            int capitals,
            int regionalTownSites,
            int villages,
            int hamlets,
            int primaryTraders,
            int regionalTraders
    ) {
        // The version 2 rule is one capital, exactly two trader towns, at least one village, at
        // least two hamlets, one primary trader and two regional traders. Because Location ties
        // TRADER_TOWN to REGIONAL, the town count and the regional-trader count are always equal.
        if (planVersion == LEGACY_UNSEALED_PLAN_VERSION) {
            if (capitals != 1
                    || regionalTownSites != 2
                    || villages < 1
                    || hamlets < 2
                    || primaryTraders != 1
                    || regionalTraders != 2) {
                throw new IllegalArgumentException("legacy regional location-role contract is incomplete");
            }
            // Indexes 0 to 2 cannot fail here, since a legacy plan has at least 7 locations. The
            // capital must come first and be the primary trader, followed by the two trader towns.
            if (locations.getFirst().role() != LocationRole.CAPITAL
                    || locations.getFirst().traderRole() != TraderRole.PRIMARY
                    || locations.get(1).role() != LocationRole.TRADER_TOWN
                    || locations.get(2).role() != LocationRole.TRADER_TOWN) {
                throw new IllegalArgumentException("the three legacy trader sites must lead the stable order");
            }
            return;
        }

        // The expected trader count includes the single primary trader. If the schedule returns 3,
        // for example, the plan needs exactly one capital, one primary, two trader towns and two
        // regional traders.
        int expectedTraders = C3RegionalRoleSchedule.traderCount(planVersion, zone, locations.size());
        if (capitals != 1
                || regionalTownSites != expectedTraders - 1
                || primaryTraders != 1
                || regionalTraders != expectedTraders - 1) {
            throw new IllegalArgumentException("regional location-role counts differ from the C3 size schedule");
        }
        // Each position must match the schedule's role and trader role exactly, so location order
        // is part of the contract and must not be changed after planning.
        for (int ordinal = 0; ordinal < locations.size(); ordinal++) {
            LocationRole expectedRole = C3RegionalRoleSchedule.totalRole(planVersion, zone, ordinal);
            TraderRole expectedTrader = C3RegionalRoleSchedule.totalTraderRole(planVersion, zone, ordinal);
            Location location = locations.get(ordinal);
            if (location.role() != expectedRole || location.traderRole() != expectedTrader) {
                throw new IllegalArgumentException("regional location role differs from the C3 size schedule at ordinal " + ordinal);
            }
        }
    }

    /**
     * Compares every pair of trader-bearing locations, primary or regional. That is at most 105
     * pairs for 15 locations.
     */
    private static void verifyTraderEnvelopeGaps(List<Location> locations, int planVersion) {
        List<Location> traders = locations.stream().filter(location -> location.traderRole() != TraderRole.NONE).toList();
        for (int i = 0; i < traders.size(); i++) {
            for (int j = i + 1; j < traders.size(); j++) {
                boolean closeExactEnvelopes;
                Location left = traders.get(i);
                Location right = traders.get(j);
                // Sealed versions measure the squared minimum distance between the two exact
                // envelopes placed at their centers and compare it to 1000² = 1,000,000, which
                // avoids a square root. Legacy versions subtract both role radii from the center
                // distance, so a capital (256) and a trader town (192) need centers at least 1000
                // + 256 + 192 = 1448 apart.
                if (isSealedPlanVersion(planVersion)) {
                    long minimumClearanceSquared = 1_000L * 1_000L;
                    closeExactEnvelopes = left.localPlaceEnvelope().orElseThrow()
                            .at(left.center().x(), left.center().z())
                            .squaredMinimumDistanceTo(right.localPlaceEnvelope().orElseThrow()
                                    .at(right.center().x(), right.center().z())) < minimumClearanceSquared;
                } else {
                    closeExactEnvelopes = left.center().distance(right.center())
                            - left.envelopeRadiusBlocks()
                            - right.envelopeRadiusBlocks() < 1_000.0D;
                }
                if (closeExactEnvelopes) {
                    throw new IllegalArgumentException("trader envelopes are less than 1000 apart");
                }
            }
        }
    }

    /**
     * Applies only to sealed versions. Every pair of locations, traders or not, must satisfy
     * hasMinimumGap(…, 96) between their placed envelopes, unless the pair is the version 5
     * primary-outpost exemption.
     */
    private static void verifyLocationEnvelopeGaps(List<Location> locations, int planVersion) {
        if (!isSealedPlanVersion(planVersion)) {
            return;
        }
        for (int i = 0; i < locations.size(); i++) {
            Location left = locations.get(i);
            LocalPlaceEnvelope.PlacedEnvelope leftPlaced = left.localPlaceEnvelope().orElseThrow()
                    .at(left.center().x(), left.center().z());
            for (int j = i + 1; j < locations.size(); j++) {
                Location right = locations.get(j);
                // The placed envelope of the left location is computed once per outer iteration
                // and reused against every later location.
                if (!leftPlaced.hasMinimumGap(right.localPlaceEnvelope().orElseThrow()
                        .at(right.center().x(), right.center().z()), 96)
                        && !isPlanFivePrimaryOutpostPair(locations, planVersion, i, j)) {
                    throw new IllegalArgumentException("C3 regional locations violate the persisted "
                            + "96-block envelope gap: " + left.id() + " / " + right.id());
                }
            }
        }
    }

    /**
     * The exemption holds only for positions 0 and 1 in version 5. Position 0 must be a capital
     * with no trader role, and position 1 a hamlet carrying the primary trader whose layout
     * variant starts with the outpost prefix.
     */
    private static boolean isPlanFivePrimaryOutpostPair(
            List<Location> locations,
            int planVersion,
            int first,
            int second
    ) {
        if (planVersion != CURRENT_PLAN_VERSION || first != 0 || second != 1 || locations.size() < 2) {
            return false;
        }
        Location primary = locations.get(0);
        Location outpost = locations.get(1);
        // orElseThrow on the layout evidence cannot fail here, because requireC3Seal has already
        // confirmed that every location in version 5 is sealed.
        return primary.role() == LocationRole.CAPITAL
                && primary.traderRole() == TraderRole.NONE
                && outpost.role() == LocationRole.HAMLET
                && outpost.traderRole() == TraderRole.PRIMARY
                && outpost.localLayoutEvidence().orElseThrow().layoutVariant()
                        .startsWith("c3/primary_trader_outpost/");
    }

    private static boolean isSealedPlanVersion(int planVersion) {
        return planVersion == LEGACY_SEALED_PLAN_VERSION || planVersion == CURRENT_PLAN_VERSION;
    }

    /** SHA-256 hash of the canonical text form of the plan. */
    public String canonicalHash() {
        // The field order, the separators and the decimal formatting of the numbers all determine
        // the hash. Changing any of them changes the hash of every plan, including plans already
        // persisted.
        StringBuilder canonical = new StringBuilder(4096)
                .append(planVersion).append('|')
                .append(worldSeed).append('|')
                .append(zone.serializedName()).append('|')
                .append(analyticalGridStepBlocks).append('|')
                .append(usableAreaBlocks).append('|')
                .append(maximumUnservedDistanceBlocks);
        // Zonal capacity is appended only in version 5, so legacy hashes never include the -1
        // sentinel.
        if (planVersion == CURRENT_PLAN_VERSION) {
            canonical.append('|').append(zonalCapacity);
        }
        canonical.append('\n');
        // Each location adds one line. It ends with either "unsealed" or "sealed|" followed by the
        // seal's canonical parts.
        for (Location location : locations) {
            canonical.append(location.id()).append('|')
                    .append(location.center().x()).append('|')
                    .append(location.center().z()).append('|')
                    .append(location.surfaceY()).append('|')
                    .append(location.envelopeRadiusBlocks()).append('|')
                    .append(location.inlandClearanceBlocks()).append('|')
                    .append(location.role().serializedName()).append('|')
                    .append(location.traderRole().serializedName()).append('|')
                    .append(location.plotCount()).append('|');
            location.appendLocalSealCanonical(canonical);
            canonical.append('\n');
        }
        // Edges are written in stored list order. The edge constructor has already put each
        // endpoint pair in lexical order, so direction does not affect the text, but list order
        // still does.
        for (RegionalRoadEdge edge : regionalRoadGraph.edges()) {
            canonical.append(edge.fromLocationId()).append('|')
                    .append(edge.toLocationId()).append('|')
                    .append(edge.routeType().serializedName()).append('|')
                    .append(edge.centerlineLengthBlocks()).append('|')
                    .append(edge.loop()).append('|')
                    .append(edge.detourFactorPermille()).append('\n');
            // Control points and their first-air heights are part of the plan identity.
            for (int i = 0; i < edge.controlPoints().size(); i++) {
                // Height i belongs to control point i. The edge constructor guarantees both lists
                // have the same size, so this get cannot go out of range.
                Point point = edge.controlPoints().get(i);
                canonical.append(point.x()).append(',')
                        .append(point.z()).append(',')
                        .append(edge.naturalFirstAirY().get(i))
                        .append(';');
            }
            canonical.append('\n');
        }
        // Graph budgets and all fifteen diagnostic counters are included, so a change in any
        // recorded planning statistic also changes the plan's hash.
        canonical.append(regionalRoadGraph.candidateK()).append('|')
                .append(regionalRoadGraph.routingGridStepBlocks()).append('|')
                .append(regionalRoadGraph.pavedCenterlineBlocksBudget()).append('|')
                .append(regionalRoadGraph.pavedCenterlineBlocksUsed()).append('|')
                .append(regionalRoadGraph.exactRoutesBudget()).append('|')
                .append(regionalRoadGraph.exactRoutesUsed()).append('|')
                .append(regionalRoadGraph.maximumAStarExpansionsPerRoute()).append('|')
                .append(regionalRoadGraph.totalAStarExpansionsBudget()).append('|')
                .append(regionalRoadGraph.totalAStarExpansionsUsed()).append('|')
                .append(diagnostics.planningChunkLoads()).append('|')
                .append(diagnostics.chunkTickets()).append('|')
                .append(diagnostics.neighborChunkLoads()).append('|')
                .append(diagnostics.locateCalls()).append('|')
                .append(diagnostics.retrogenWrites()).append('|')
                .append(diagnostics.candidateCells()).append('|')
                .append(diagnostics.usableConnectedCells()).append('|')
                .append(diagnostics.exactLocalEnvelopeSealAttempts()).append('|')
                .append(diagnostics.targetedLocalReplans()).append('|')
                .append(diagnostics.exactEnvelopeDistanceChecks()).append('|')
                .append(diagnostics.localPlanProposals()).append('|')
                .append(diagnostics.acceptedLocalEnvelopeSeals()).append('|')
                .append(diagnostics.rejectedExactLocationCandidates()).append('|')
                .append(diagnostics.rejectedGatewayCandidates()).append('|')
                .append(diagnostics.rejectedNativeEnvelopeCandidates());
        // Every Java platform must provide SHA-256, so the catch branch is not expected to run.
        // The 32-byte digest becomes 64 lowercase hex characters.
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(canonical.toString().getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }

    /**
     * Trims the value and accepts 1 to 160 characters. A null value is treated as empty and
     * rejected, and the trimmed form is the one that gets stored.
     */
    private static String requireId(String value, String label) {
        String id = value == null ? "" : value.trim();
        if (id.isEmpty() || id.length() > 160) {
            throw new IllegalArgumentException(label + " is invalid");
        }
        return id;
    }

    /**
     * Rejects a null Optional and otherwise returns the same instance unchanged.
     */
    private static <T> Optional<T> optional(Optional<T> value, String label) {
        Optional<T> checked = Objects.requireNonNull(value, label + " optional");
        checked.ifPresent(evidence -> Objects.requireNonNull(evidence, label));
        return checked;
    }

    /**
     * Returns an unmodifiable reversed copy and leaves the source untouched. RegionalRoadEdge uses
     * it to keep control points and heights aligned after swapping endpoints.
     */
    private static <T> List<T> reversed(List<T> source) {
        ArrayList<T> copy = new ArrayList<>(source);
        Collections.reverse(copy);
        return List.copyOf(copy);
    }

    /**
     * The input is trimmed and lowercased with Locale.ROOT before a linear scan over the
     * constants, so " Capital " decodes to CAPITAL. The error message quotes the raw value.
     */
    private static <E> DataResult<E> decode(E[] values, String value, Function<E, String> name, String label) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        for (E entry : values) {
            if (name.apply(entry).equals(normalized)) {
                return DataResult.success(entry);
            }
        }
        return DataResult.error(() -> "unknown " + label + " " + value);
    }

    /**
     * Each role fixes an exact envelope radius and an inclusive plot range, and the Location
     * constructor enforces both.
     */
    public enum LocationRole {
        /**
         * A capital, for example, must declare radius 256 exactly and 32 to 40 plots, inclusive.
         */
        CAPITAL("capital", 256, 32, 40),
        TRADER_TOWN("trader_town", 192, 16, 30),
        SMALL_TOWN("small_town", 160, 16, 30),
        VILLAGE("village", 112, 10, 18),
        HAMLET("hamlet", 64, 4, 9);

        public static final Codec<LocationRole> CODEC = Codec.STRING.comapFlatMap(
                value -> RegionalSettlementPlan.decode(values(), value, LocationRole::serializedName, "location role"),
                LocationRole::serializedName);

        private final String serializedName;
        private final int envelopeRadiusBlocks;
        private final int minimumPlots;
        private final int maximumPlots;

        LocationRole(String serializedName, int envelopeRadiusBlocks, int minimumPlots, int maximumPlots) {
            this.serializedName = serializedName;
            this.envelopeRadiusBlocks = envelopeRadiusBlocks;
            this.minimumPlots = minimumPlots;
            this.maximumPlots = maximumPlots;
        }

        public String serializedName() {
            return serializedName;
        }

        public int envelopeRadiusBlocks() {
            return envelopeRadiusBlocks;
        }

        public int minimumPlots() {
            return minimumPlots;
        }

        public int maximumPlots() {
            return maximumPlots;
        }
    }

    /**
     * NONE marks a location with no trader. The plan constructor's pairwise trader-gap check
     * ignores such locations.
     */
    public enum TraderRole {
        PRIMARY("primary"),
        REGIONAL("regional"),
        NONE("none");

        public static final Codec<TraderRole> CODEC = Codec.STRING.comapFlatMap(
                value -> RegionalSettlementPlan.decode(values(), value, TraderRole::serializedName, "trader role"),
                TraderRole::serializedName);

        private final String serializedName;

        TraderRole(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return serializedName;
        }
    }

    /** Integer block coordinate in the selected world. */
    public record Point(int x, int z) {
        public static final Codec<Point> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("x").forGetter(Point::x),
                Codec.INT.fieldOf("z").forGetter(Point::z)
        ).apply(instance, Point::new));

        /**
         * Euclidean distance in doubles through Math.hypot, so large coordinate differences cannot
         * overflow.
         */
        public double distance(Point other) {
            Objects.requireNonNull(other, "other point");
            return Math.hypot((double) x - other.x, (double) z - other.z);
        }

        /**
         * The differences are widened to long first. If the squares or their sum exceed a long,
         * multiplyExact or addExact throws ArithmeticException instead of wrapping.
         */
        public long squaredDistance(Point other) {
            Objects.requireNonNull(other, "other point");
            long dx = (long) x - other.x;
            long dz = (long) z - other.z;
            return Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz));
        }
    }

    /**
     * A location is either entirely unsealed, with all five optional parts empty, or entirely
     * sealed. The constructor rejects any mix.
     */
    public record Location(
            String id,
            Point center,
            int surfaceY,
            int envelopeRadiusBlocks,
            int inlandClearanceBlocks,
            LocationRole role,
            TraderRole traderRole,
            int plotCount,
            Optional<LocalLayoutEvidence> localLayoutEvidence,
            Optional<LocalPlaceGateway> gateway,
            Optional<RegionalRouteAnchor> routeAnchor,
            Optional<LocalPlaceEnvelope> localPlaceEnvelope,
            Optional<LocalEnvelopeCertificate> localEnvelopeCertificate
    ) {
        /**
         * Each seal part decodes to Optional.empty when its field is absent, which is how legacy
         * locations without seals are read.
         */
        public static final Codec<Location> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("id").forGetter(Location::id),
                Point.CODEC.fieldOf("center").forGetter(Location::center),
                Codec.INT.fieldOf("surface_y").forGetter(Location::surfaceY),
                Codec.INT.fieldOf("envelope_radius_blocks").forGetter(Location::envelopeRadiusBlocks),
                Codec.INT.fieldOf("inland_clearance_blocks").forGetter(Location::inlandClearanceBlocks),
                LocationRole.CODEC.fieldOf("role").forGetter(Location::role),
                TraderRole.CODEC.fieldOf("trader_role").forGetter(Location::traderRole),
                Codec.INT.fieldOf("plot_count").forGetter(Location::plotCount),
                LocalLayoutEvidence.CODEC.optionalFieldOf("local_layout_evidence")
                        .forGetter(Location::localLayoutEvidence),
                LocalPlaceGateway.CODEC.optionalFieldOf("gateway").forGetter(Location::gateway),
                RegionalRouteAnchor.CODEC.optionalFieldOf("route_anchor")
                        .forGetter(Location::routeAnchor),
                LocalPlaceEnvelope.CODEC.optionalFieldOf("local_place_envelope")
                        .forGetter(Location::localPlaceEnvelope),
                LocalEnvelopeCertificate.CODEC.optionalFieldOf("local_envelope_certificate")
                        .forGetter(Location::localEnvelopeCertificate)
        ).apply(instance, Location::new));

        /**
         * Builds an unsealed location, suited to version 2 plans only.
         */
        public Location(
                String id,
                Point center,
                int surfaceY,
                int envelopeRadiusBlocks,
                int inlandClearanceBlocks,
                LocationRole role,
                TraderRole traderRole,
                int plotCount
        ) {
            this(id, center, surfaceY, envelopeRadiusBlocks, inlandClearanceBlocks, role, traderRole,
                    plotCount, Optional.empty(), Optional.empty(), Optional.empty(),
                    Optional.empty(), Optional.empty());
        }

        /**
         * Builds a sealed location. All five seal parts must be non-null, otherwise requireNonNull
         * throws NullPointerException.
         */
        public Location(
                String id,
                Point center,
                int surfaceY,
                int envelopeRadiusBlocks,
                int inlandClearanceBlocks,
                LocationRole role,
                TraderRole traderRole,
                int plotCount,
                LocalLayoutEvidence localLayoutEvidence,
                LocalPlaceGateway gateway,
                RegionalRouteAnchor routeAnchor,
                LocalPlaceEnvelope localPlaceEnvelope,
                LocalEnvelopeCertificate localEnvelopeCertificate
        ) {
            this(id, center, surfaceY, envelopeRadiusBlocks, inlandClearanceBlocks, role, traderRole,
                    plotCount, Optional.of(Objects.requireNonNull(localLayoutEvidence, "local layout evidence")),
                    Optional.of(Objects.requireNonNull(gateway, "local gateway")),
                    Optional.of(Objects.requireNonNull(routeAnchor, "regional route anchor")),
                    Optional.of(Objects.requireNonNull(localPlaceEnvelope, "local-place envelope")),
                    Optional.of(Objects.requireNonNull(localEnvelopeCertificate, "local-envelope certificate")));
        }

        public Location {
            // Stores the trimmed id, so equality checks and edge references elsewhere all use the
            // trimmed form.
            id = requireId(id, "location id");
            center = Objects.requireNonNull(center, "location center");
            role = Objects.requireNonNull(role, "location role");
            traderRole = Objects.requireNonNull(traderRole, "trader role");
            localLayoutEvidence = optional(localLayoutEvidence, "local layout evidence");
            gateway = optional(gateway, "local gateway");
            routeAnchor = optional(routeAnchor, "regional route anchor");
            localPlaceEnvelope = optional(localPlaceEnvelope, "local-place envelope");
            localEnvelopeCertificate = optional(localEnvelopeCertificate, "local-envelope certificate");
            // The radius is fixed by the role and cannot be tuned per location. A hamlet must say
            // 64, and any other value fails.
            if (envelopeRadiusBlocks != role.envelopeRadiusBlocks()) {
                throw new IllegalArgumentException("location envelope differs from role contract");
            }
            if (plotCount < role.minimumPlots() || plotCount > role.maximumPlots()) {
                throw new IllegalArgumentException("location plot count differs from role contract");
            }
            // A trader town must be a regional trader, and a regional trader must be a trader
            // town. PRIMARY and NONE may accompany any role other than TRADER_TOWN.
            if ((role == LocationRole.TRADER_TOWN) != (traderRole == TraderRole.REGIONAL)) {
                throw new IllegalArgumentException("location and trader role disagree");
            }
            if (inlandClearanceBlocks < 0) {
                throw new IllegalArgumentException("negative location inland-clearance diagnostic");
            }
            // Counts the seal parts present. Zero means unsealed and five means sealed; counts of
            // one to four are rejected below.
            int sealParts = (localLayoutEvidence.isPresent() ? 1 : 0)
                    + (gateway.isPresent() ? 1 : 0)
                    + (routeAnchor.isPresent() ? 1 : 0)
                    + (localPlaceEnvelope.isPresent() ? 1 : 0)
                    + (localEnvelopeCertificate.isPresent() ? 1 : 0);
            if (sealParts != 0 && sealParts != 5) {
                throw new IllegalArgumentException("partial C3 local seal is forbidden");
            }
        }

        public boolean sealed() {
            return localLayoutEvidence.isPresent()
                    && gateway.isPresent()
                    && routeAnchor.isPresent()
                    && localPlaceEnvelope.isPresent()
                    && localEnvelopeCertificate.isPresent();
        }

        /**
         * Once partial seals are impossible, any present part implies all five, so this equals
         * sealed().
         */
        private boolean hasLocalSealFields() {
            return sealed();
        }

        /**
         * Checks one chain of consistency across the five parts. The evidence must match the
         * envelope's hash. The gateway must lie in both core categories, and the anchor must equal
         * the center plus the gateway offset. The certificate must agree with the evidence, the
         * center and a halo of zero. Finally the certificate's own success state and its native
         * counters are checked.
         */
        private void requireC3Seal() {
            if (!sealed()) {
                throw new IllegalArgumentException("v3 regional location lacks its local seal");
            }
            LocalLayoutEvidence evidence = localLayoutEvidence.orElseThrow();
            LocalPlaceGateway sealedGateway = gateway.orElseThrow();
            RegionalRouteAnchor sealedAnchor = routeAnchor.orElseThrow();
            LocalPlaceEnvelope envelope = localPlaceEnvelope.orElseThrow();
            LocalEnvelopeCertificate certificate = localEnvelopeCertificate.orElseThrow();
            if (!evidence.envelopeHash().equals(envelope.canonicalHash())) {
                throw new IllegalArgumentException("local-layout envelope hash mismatch");
            }
            Point relativeGateway = sealedGateway.relativePoint();
            if (!envelope.contains(relativeGateway.x(), relativeGateway.z(), LocalPlaceEnvelope.Category.BUILT_CORE)
                    || !envelope.contains(relativeGateway.x(), relativeGateway.z(), LocalPlaceEnvelope.Category.DRY_CORE)) {
                throw new IllegalArgumentException("C3 gateway must belong to both BUILT_CORE and DRY_CORE");
            }
            // With center (1000, -200) and relative gateway (12, -40), for example, the world
            // gateway is (1012, -240), and the route anchor's world point must equal it. addExact
            // throws on int overflow.
            Point worldGateway = new Point(
                    Math.addExact(center.x(), relativeGateway.x()),
                    Math.addExact(center.z(), relativeGateway.z()));
            if (!sealedAnchor.worldPoint().equals(worldGateway)) {
                throw new IllegalArgumentException("regional route anchor differs from the exact local gateway");
            }
            // All five content hashes must match between certificate and evidence. The anchor must
            // be the location center, and the halo must be 0, the value of
            // LOCAL_WATER_SEAL_HALO_BLOCKS.
            if (!certificate.settlementPlanHash().equals(evidence.settlementPlanHash())
                    || !certificate.assetCatalogHash().equals(evidence.assetCatalogHash())
                    || !certificate.templateHash().equals(evidence.templateHash())
                    || !certificate.localRoadGraphHash().equals(evidence.localRoadGraphHash())
                    || !certificate.envelopeHash().equals(evidence.envelopeHash())
                    || !certificate.anchor().equals(center)
                    || certificate.haloBlocks() != 0) {
                throw new IllegalArgumentException("local-envelope certificate differs from the sealed layout");
            }
            certificate.requireFinalSuccess();
            requireExactCategoryCounters(envelope, certificate.generatorNativeEvidence());
            // The sums are discarded. These two calls exist only to throw ArithmeticException when
            // the evidence's world-origin offset would overflow an int coordinate.
            Math.addExact(center.x(), evidence.worldOriginOffset().x());
            Math.addExact(center.z(), evidence.worldOriginOffset().z());
        }

        /**
         * Measures the envelope again with halo 0 and requires each of the five counters reported
         * by the generator to equal the measured column count exactly.
         */
        private static void requireExactCategoryCounters(
                LocalPlaceEnvelope envelope,
                LocalEnvelopeCertificate.GeneratorNativeEvidence evidence
        ) {
            LocalEnvelopeCertificate.GeometryCounters exact =
                    LocalEnvelopeCertificate.measureGeometry(envelope, 0);
            if (evidence.envelopeColumnsChecked() != exact.envelopeColumns()
                    || evidence.dryCoreColumnsChecked() != exact.dryCoreColumns()
                    || evidence.futureReservationDryColumnsChecked()
                            != exact.futureReservationDryColumns()
                    || evidence.bridgeChannelColumnsChecked() != exact.bridgeChannelColumns()
                    || evidence.haloColumnsChecked() != exact.haloColumns()) {
                throw new IllegalArgumentException("generator-native counters differ from the exact envelope categories");
            }
        }

        /**
         * The envelope enters the canonical text through its canonicalHash rather than its full
         * content. The other four parts write their own canonical form, separated by '|'.
         */
        private void appendLocalSealCanonical(StringBuilder canonical) {
            if (!sealed()) {
                canonical.append("unsealed");
                return;
            }
            canonical.append("sealed|");
            localLayoutEvidence.orElseThrow().appendCanonical(canonical);
            canonical.append('|');
            gateway.orElseThrow().appendCanonical(canonical);
            canonical.append('|');
            routeAnchor.orElseThrow().appendCanonical(canonical);
            canonical.append('|').append(localPlaceEnvelope.orElseThrow().canonicalHash()).append('|');
            localEnvelopeCertificate.orElseThrow().appendCanonical(canonical);
        }
    }

    public enum RegionalRouteType {
        PAVED_ROAD("paved_road"),
        RURAL_TRAIL("rural_trail");

        public static final Codec<RegionalRouteType> CODEC = Codec.STRING.comapFlatMap(
                value -> RegionalSettlementPlan.decode(values(), value, RegionalRouteType::serializedName, "regional route type"),
                RegionalRouteType::serializedName);

        private final String serializedName;

        RegionalRouteType(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return serializedName;
        }
    }

    /**
     * An undirected road between two location ids. The constructor brings each pair into one
     * orientation, so A–B and B–A produce equal records.
     */
    public record RegionalRoadEdge(
            String fromLocationId,
            String toLocationId,
            RegionalRouteType routeType,
            List<Point> controlPoints,
            List<Integer> naturalFirstAirY,
            int centerlineLengthBlocks,
            boolean loop,
            int detourFactorPermille
    ) {
        public static final Codec<RegionalRoadEdge> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("from_location_id").forGetter(RegionalRoadEdge::fromLocationId),
                Codec.STRING.fieldOf("to_location_id").forGetter(RegionalRoadEdge::toLocationId),
                RegionalRouteType.CODEC.fieldOf("route_type").forGetter(RegionalRoadEdge::routeType),
                Point.CODEC.listOf().fieldOf("control_points").forGetter(RegionalRoadEdge::controlPoints),
                Codec.INT.listOf().fieldOf("natural_first_air_y").forGetter(RegionalRoadEdge::naturalFirstAirY),
                Codec.INT.fieldOf("centerline_length_blocks").forGetter(RegionalRoadEdge::centerlineLengthBlocks),
                Codec.BOOL.fieldOf("loop").forGetter(RegionalRoadEdge::loop),
                Codec.INT.fieldOf("detour_factor_permille").forGetter(RegionalRoadEdge::detourFactorPermille)
        ).apply(instance, RegionalRoadEdge::new));

        public RegionalRoadEdge {
            fromLocationId = requireId(fromLocationId, "regional edge start");
            toLocationId = requireId(toLocationId, "regional edge end");
            routeType = Objects.requireNonNull(routeType, "regional route type");
            controlPoints = controlPoints == null ? List.of() : List.copyOf(controlPoints);
            naturalFirstAirY = naturalFirstAirY == null ? List.of() : List.copyOf(naturalFirstAirY);
            // An edge from "b" to "a" with points [P, Q, R], for example, is stored from "a" to
            // "b" with [R, Q, P], and its heights are reversed the same way to stay aligned.
            if (fromLocationId.compareTo(toLocationId) > 0) {
                String oldFrom = fromLocationId;
                fromLocationId = toLocationId;
                toLocationId = oldFrom;
                controlPoints = RegionalSettlementPlan.reversed(controlPoints);
                naturalFirstAirY = RegionalSettlementPlan.reversed(naturalFirstAirY);
            }
            // These checks run after normalization. Self-edges are rejected, at least two control
            // points are required, and there must be exactly one height per point.
            if (fromLocationId.equals(toLocationId) || centerlineLengthBlocks <= 0
                    || controlPoints.size() < 2
                    || naturalFirstAirY.size() != controlPoints.size()) {
                throw new IllegalArgumentException("invalid regional road edge");
            }
            // A null height is rejected before unboxing, so a malformed list gives
            // IllegalArgumentException instead of NullPointerException.
            for (Integer y : naturalFirstAirY) {
                if (y == null || y < -2_048 || y > 2_047) {
                    throw new IllegalArgumentException("invalid regional natural height evidence");
                }
            }
            // A loop edge must record a detour factor above 1600 permille, so 1600 fails and 1601
            // passes. A tree edge must record exactly 1000.
            if (loop && detourFactorPermille <= 1_600) {
                throw new IllegalArgumentException("regional loop has no useful detour reduction");
            }
            if (!loop && detourFactorPermille != 1_000) {
                throw new IllegalArgumentException("tree edge detour marker must be 1000");
            }
        }
    }

    /**
     * Holds the routing parameters, the edges and the budget counters. The constructor checks only
     * self-contained limits, and verify checks them against the plan's locations.
     */
    public record RegionalRoadGraph(
            int candidateK,
            int routingGridStepBlocks,
            List<RegionalRoadEdge> edges,
            int loopCount,
            int pavedCenterlineBlocksBudget,
            int pavedCenterlineBlocksUsed,
            int trailCenterlineBlocksBudget,
            int trailCenterlineBlocksUsed,
            int exactRoutesBudget,
            int exactRoutesUsed,
            int maximumAStarExpansionsPerRoute,
            int totalAStarExpansionsBudget,
            int totalAStarExpansionsUsed
    ) {
        public static final Codec<RegionalRoadGraph> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.intRange(1, 6).fieldOf("candidate_k").forGetter(RegionalRoadGraph::candidateK),
                Codec.intRange(8, 512).fieldOf("routing_grid_step_blocks").forGetter(RegionalRoadGraph::routingGridStepBlocks),
                RegionalRoadEdge.CODEC.listOf().fieldOf("edges").forGetter(RegionalRoadGraph::edges),
                Codec.intRange(0, 2).fieldOf("loop_count").forGetter(RegionalRoadGraph::loopCount),
                Codec.INT.fieldOf("paved_centerline_blocks_budget")
                        .forGetter(RegionalRoadGraph::pavedCenterlineBlocksBudget),
                Codec.INT.fieldOf("paved_centerline_blocks_used")
                        .forGetter(RegionalRoadGraph::pavedCenterlineBlocksUsed),
                Codec.INT.fieldOf("trail_centerline_blocks_budget")
                        .forGetter(RegionalRoadGraph::trailCenterlineBlocksBudget),
                Codec.INT.fieldOf("trail_centerline_blocks_used")
                        .forGetter(RegionalRoadGraph::trailCenterlineBlocksUsed),
                Codec.INT.fieldOf("exact_routes_budget").forGetter(RegionalRoadGraph::exactRoutesBudget),
                Codec.INT.fieldOf("exact_routes_used").forGetter(RegionalRoadGraph::exactRoutesUsed),
                Codec.INT.fieldOf("maximum_astar_expansions_per_route")
                        .forGetter(RegionalRoadGraph::maximumAStarExpansionsPerRoute),
                Codec.INT.fieldOf("total_astar_expansions_budget")
                        .forGetter(RegionalRoadGraph::totalAStarExpansionsBudget),
                Codec.INT.fieldOf("total_astar_expansions_used")
                        .forGetter(RegionalRoadGraph::totalAStarExpansionsUsed)
        ).apply(instance, RegionalRoadGraph::new));

        public RegionalRoadGraph {
            if (candidateK < 1 || candidateK > 6) {
                throw new IllegalArgumentException("regional candidate k must be in [1,6]");
            }
            if (routingGridStepBlocks < 8 || routingGridStepBlocks > 512) {
                throw new IllegalArgumentException("regional routing grid must be in [8,512]");
            }
            edges = edges == null ? List.of() : List.copyOf(edges);
            // loopCount must be 0, 1 or 2 and must equal the number of edges flagged as loops.
            if (loopCount < 0 || loopCount > 2
                    || edges.stream().filter(RegionalRoadEdge::loop).count() != loopCount) {
                throw new IllegalArgumentException("regional loop count is invalid");
            }
            // Each used counter must lie between 0 and its budget. The per-route A* limit is
            // capped at 65,536 on its own.
            if (pavedCenterlineBlocksUsed < 0 || pavedCenterlineBlocksUsed > pavedCenterlineBlocksBudget
                    || trailCenterlineBlocksUsed < 0 || trailCenterlineBlocksUsed > trailCenterlineBlocksBudget
                    || exactRoutesUsed < 0 || exactRoutesUsed > exactRoutesBudget
                    || maximumAStarExpansionsPerRoute < 0 || maximumAStarExpansionsPerRoute > 65_536
                    || totalAStarExpansionsUsed < 0 || totalAStarExpansionsUsed > totalAStarExpansionsBudget) {
                throw new IllegalArgumentException("regional routing budget exceeded");
            }
        }

        /**
         * Called only from the plan constructor, after locations have been validated and, in
         * sealed versions, proven to carry route anchors and gateways.
         */
        private void verify(List<Location> locations, int analyticalGridStepBlocks, int planVersion) {
            int locationCount = locations.size();
            // Exact-route floor scales with the location count, capped at 48.
            int minimumExactRoutes = Math.min(48, 3 * locationCount + 4);
            // Worked values: 7 locations give a floor of 25 exact routes, an A* budget of
            // 1,050,000, a paved budget of 14,000 and a trail budget of 8,400. 15 locations give
            // 48 (capped from 49), 2,250,000, 30,000 and 18,000.
            int maximumAStarBudget = Math.min(2_250_000, 150_000 * locationCount);
            // An analytical step of 64 with a routing step of 16 passes, for example, while a
            // routing step of 24 fails.
            if (analyticalGridStepBlocks % routingGridStepBlocks != 0) {
                throw new IllegalArgumentException("routing grid must divide the analytical location grid exactly");
            }
            // The exact-route budget equals the floor, unless more routes were used, in which case
            // it equals the number used. Both budgets for the total A* count and paved length must
            // match their formulas exactly.
            if (pavedCenterlineBlocksBudget != Math.min(30_000, 2_000 * locationCount)
                    || trailCenterlineBlocksBudget != Math.min(18_000, 1_200 * locationCount)
                    || exactRoutesBudget != Math.max(minimumExactRoutes, exactRoutesUsed)
                    || exactRoutesBudget > maximumAStarBudget
                    || exactRoutesUsed > totalAStarExpansionsUsed
                    || totalAStarExpansionsBudget != maximumAStarBudget) {
                throw new IllegalArgumentException("regional budgets do not scale with N_zone");
            }
            // A connected graph on n locations with n - 1 + L distinct edges is a spanning tree
            // plus L extra edges. The connectivity check at the end supplies the connectedness.
            if (edges.size() != locationCount - 1 + loopCount) {
                throw new IllegalArgumentException("regional graph is not tree plus useful loops");
            }
            // Every location gets an empty neighbour set up front, so edges with unknown ids can
            // be detected and the traversal below never finds a missing key.
            Map<String, Set<String>> adjacency = new HashMap<>();
            Map<String, Location> byId = new HashMap<>();
            for (Location location : locations) {
                adjacency.put(location.id(), new HashSet<>());
                byId.put(location.id(), location);
            }
            Set<String> edgeKeys = new HashSet<>();
            for (RegionalRoadEdge edge : edges) {
                if (!adjacency.containsKey(edge.fromLocationId()) || !adjacency.containsKey(edge.toLocationId())) {
                    throw new IllegalArgumentException("regional edge references unknown location");
                }
                // Endpoints are already in lexical order and joined with a NUL character, so A–B
                // and B–A give the same key and are rejected as duplicates.
                if (!edgeKeys.add(edge.fromLocationId() + '\0' + edge.toLocationId())) {
                    throw new IllegalArgumentException("duplicate regional road edge");
                }
                Location from = byId.get(edge.fromLocationId());
                Location to = byId.get(edge.toLocationId());
                // Sealed versions route between gateway anchors and their recorded first-air
                // heights. Legacy versions use centers and surface heights.
                Point routeFrom = isSealedPlanVersion(planVersion)
                        ? from.routeAnchor().orElseThrow().worldPoint()
                        : from.center();
                Point routeTo = isSealedPlanVersion(planVersion)
                        ? to.routeAnchor().orElseThrow().worldPoint()
                        : to.center();
                int routeFromY = isSealedPlanVersion(planVersion)
                        ? from.routeAnchor().orElseThrow().naturalFirstAirY()
                        : from.surfaceY();
                int routeToY = isSealedPlanVersion(planVersion)
                        ? to.routeAnchor().orElseThrow().naturalFirstAirY()
                        : to.surfaceY();
                // getFirst and getLast are safe here, because the edge constructor requires at
                // least two control points.
                if (!edge.controlPoints().getFirst().equals(routeFrom)
                        || !edge.controlPoints().getLast().equals(routeTo)
                        || edge.naturalFirstAirY().getFirst() != routeFromY
                        || edge.naturalFirstAirY().getLast() != routeToY) {
                    throw new IllegalArgumentException("regional route endpoints differ from their locations");
                }
                if (isSealedPlanVersion(planVersion)) {
                    LocalPlaceGateway fromGateway = from.gateway().orElseThrow();
                    LocalPlaceGateway toGateway = to.gateway().orElseThrow();
                    // Each port is one routing step outward from the anchor. With anchor (1012,
                    // -240), outward step (1, 0) and a routing step of 16, the port is (1028,
                    // -240), which must be control point 1.
                    Point fromPort = new Point(
                            Math.addExact(routeFrom.x(), Math.multiplyExact(
                                    fromGateway.outward().stepX(), routingGridStepBlocks)),
                            Math.addExact(routeFrom.z(), Math.multiplyExact(
                                    fromGateway.outward().stepZ(), routingGridStepBlocks)));
                    Point toPort = new Point(
                            Math.addExact(routeTo.x(), Math.multiplyExact(
                                    toGateway.outward().stepX(), routingGridStepBlocks)),
                            Math.addExact(routeTo.z(), Math.multiplyExact(
                                    toGateway.outward().stepZ(), routingGridStepBlocks)));
                    // At least four points are required, so the departure port and the arrival
                    // port occupy distinct interior positions.
                    if (edge.controlPoints().size() < 4
                            || !edge.controlPoints().get(1).equals(fromPort)
                            || !edge.controlPoints().get(edge.controlPoints().size() - 2).equals(toPort)) {
                        throw new IllegalArgumentException("C3 regional route does not leave and enter through the persisted outward gateway ports");
                    }
                }
                // Every segment must move exactly one routing step along a single axis, so the
                // length is (points - 1) × step. Six points at step 16, for example, give 80.
                int length = 0;
                for (int i = 1; i < edge.controlPoints().size(); i++) {
                    Point before = edge.controlPoints().get(i - 1);
                    Point after = edge.controlPoints().get(i);
                    int dx = Math.abs(after.x() - before.x());
                    int dz = Math.abs(after.z() - before.z());
                    if ((dx + dz) != routingGridStepBlocks || (dx != 0 && dz != 0)) {
                        throw new IllegalArgumentException("regional route left its certified four-neighbour grid");
                    }
                    length = Math.addExact(length, dx + dz);
                }
                if (length != edge.centerlineLengthBlocks()) {
                    throw new IllegalArgumentException("regional route length differs from its persisted centerline");
                }
                adjacency.get(edge.fromLocationId()).add(edge.toLocationId());
                adjacency.get(edge.toLocationId()).add(edge.fromLocationId());
            }
            // The summed centerlines of each route type must equal the persisted used counters.
            // Each edge also needs at least one exact route.
            int paved = edges.stream().filter(edge -> edge.routeType() == RegionalRouteType.PAVED_ROAD)
                    .mapToInt(RegionalRoadEdge::centerlineLengthBlocks).sum();
            int trail = edges.stream().filter(edge -> edge.routeType() == RegionalRouteType.RURAL_TRAIL)
                    .mapToInt(RegionalRoadEdge::centerlineLengthBlocks).sum();
            if (paved != pavedCenterlineBlocksUsed || trail != trailCenterlineBlocksUsed
                    || exactRoutesUsed < edges.size()) {
                throw new IllegalArgumentException("regional route accounting differs from persisted centerlines");
            }
            // A breadth-first search from the first location over the symmetric adjacency. The
            // reached set absorbs repeats that loops would otherwise enqueue forever.
            Set<String> reached = new HashSet<>();
            ArrayDeque<String> pending = new ArrayDeque<>();
            pending.add(locations.getFirst().id());
            while (!pending.isEmpty()) {
                String id = pending.removeFirst();
                if (reached.add(id)) {
                    pending.addAll(adjacency.get(id));
                }
            }
            if (reached.size() != locations.size()) {
                throw new IllegalArgumentException("regional road graph is disconnected");
            }
        }
    }

    /**
     * Planning counters. The first five must be zero, and the exact-seal counters must add up
     * consistently.
     */
    public record PlanningDiagnostics(
            int planningChunkLoads,
            int chunkTickets,
            int neighborChunkLoads,
            int locateCalls,
            int retrogenWrites,
            int candidateCells,
            int usableConnectedCells,
            int exactLocalEnvelopeSealAttempts,
            int targetedLocalReplans,
            int exactEnvelopeDistanceChecks,
            int localPlanProposals,
            int acceptedLocalEnvelopeSeals,
            int rejectedExactLocationCandidates,
            int rejectedGatewayCandidates,
            int rejectedNativeEnvelopeCandidates
    ) {
        /**
         * The eight later counters default to 0 when absent, so data written without them still
         * decodes.
         */
        public static final Codec<PlanningDiagnostics> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("planning_chunk_loads").forGetter(PlanningDiagnostics::planningChunkLoads),
                Codec.INT.fieldOf("chunk_tickets").forGetter(PlanningDiagnostics::chunkTickets),
                Codec.INT.fieldOf("neighbor_chunk_loads").forGetter(PlanningDiagnostics::neighborChunkLoads),
                Codec.INT.fieldOf("locate_calls").forGetter(PlanningDiagnostics::locateCalls),
                Codec.INT.fieldOf("retrogen_writes").forGetter(PlanningDiagnostics::retrogenWrites),
                Codec.INT.fieldOf("candidate_cells").forGetter(PlanningDiagnostics::candidateCells),
                Codec.INT.fieldOf("usable_connected_cells").forGetter(PlanningDiagnostics::usableConnectedCells),
                Codec.INT.optionalFieldOf("exact_local_envelope_seal_attempts", 0)
                        .forGetter(PlanningDiagnostics::exactLocalEnvelopeSealAttempts),
                Codec.INT.optionalFieldOf("targeted_local_replans", 0)
                        .forGetter(PlanningDiagnostics::targetedLocalReplans),
                Codec.INT.optionalFieldOf("exact_envelope_distance_checks", 0)
                        .forGetter(PlanningDiagnostics::exactEnvelopeDistanceChecks),
                Codec.INT.optionalFieldOf("local_plan_proposals", 0)
                        .forGetter(PlanningDiagnostics::localPlanProposals),
                Codec.INT.optionalFieldOf("accepted_local_envelope_seals", 0)
                        .forGetter(PlanningDiagnostics::acceptedLocalEnvelopeSeals),
                Codec.INT.optionalFieldOf("rejected_exact_location_candidates", 0)
                        .forGetter(PlanningDiagnostics::rejectedExactLocationCandidates),
                Codec.INT.optionalFieldOf("rejected_gateway_candidates", 0)
                        .forGetter(PlanningDiagnostics::rejectedGatewayCandidates),
                Codec.INT.optionalFieldOf("rejected_native_envelope_candidates", 0)
                        .forGetter(PlanningDiagnostics::rejectedNativeEnvelopeCandidates)
        ).apply(instance, PlanningDiagnostics::new));

        /**
         * Fills the eight exact counters with zeros. The constructor accepts this, because its
         * equality rules apply only when the corresponding counter is nonzero.
         */
        public PlanningDiagnostics(
                int planningChunkLoads,
                int chunkTickets,
                int neighborChunkLoads,
                int locateCalls,
                int retrogenWrites,
                int candidateCells,
                int usableConnectedCells
        ) {
            this(planningChunkLoads, chunkTickets, neighborChunkLoads, locateCalls,
                    retrogenWrites, candidateCells, usableConnectedCells,
                    0, 0, 0, 0, 0, 0, 0, 0);
        }

        public PlanningDiagnostics {
            // Any nonzero chunk load, chunk ticket, neighbor load, locate call or retrogen write
            // rejects the plan.
            if (planningChunkLoads != 0 || chunkTickets != 0 || neighborChunkLoads != 0
                    || locateCalls != 0 || retrogenWrites != 0) {
                throw new IllegalArgumentException("regional planning performed forbidden I/O");
            }
            // Requires at least one candidate cell, and no more usable connected cells than
            // candidate cells.
            if (candidateCells < 1 || usableConnectedCells < 1 || usableConnectedCells > candidateCells) {
                throw new IllegalArgumentException("invalid analytical-grid diagnostics");
            }
            // Replans are limited to 8. Proposals are either 0 or replans + 1, so 2 replans mean 3
            // proposals. Nonzero attempts must equal accepted seals plus the three rejection
            // counts, for example 10 = 7 + 1 + 1 + 1, and must be at least the number of replans.
            if (exactLocalEnvelopeSealAttempts < 0
                    || targetedLocalReplans < 0 || targetedLocalReplans > 8
                    || exactEnvelopeDistanceChecks < 0
                    || exactLocalEnvelopeSealAttempts < targetedLocalReplans
                    || localPlanProposals < 0
                    || acceptedLocalEnvelopeSeals < 0
                    || rejectedExactLocationCandidates < 0
                    || rejectedGatewayCandidates < 0
                    || rejectedNativeEnvelopeCandidates < 0
                    || (localPlanProposals != 0 && localPlanProposals != targetedLocalReplans + 1)
                    || (exactLocalEnvelopeSealAttempts != 0
                            && exactLocalEnvelopeSealAttempts != acceptedLocalEnvelopeSeals
                                    + rejectedExactLocationCandidates
                                    + rejectedGatewayCandidates
                                    + rejectedNativeEnvelopeCandidates)) {
                throw new IllegalArgumentException("invalid exact C3 planning diagnostics");
            }
        }
    }
}
