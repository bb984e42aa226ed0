package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.asset.FrozenLegacyCityAssetCatalog;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import de.quavero.settlements.runtime.planner.CardinalDirection;
import de.quavero.settlements.runtime.planner.CityDistrictLayout;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.worldgen.v3.plan.WorldBlueprintV3;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.Map;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import it.unimi.dsi.fastutil.ints.IntArrays;
import java.nio.charset.StandardCharsets;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate;
import de.quavero.settlements.runtime.worldgen.road.profile.PrimaryTraderRoadProfilePlanner;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrays;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.Collections;
import java.util.stream.IntStream;
import java.util.function.Supplier;
import java.io.Serial;
import java.util.function.IntFunction;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.IdentityHashMap;

/**
 * Immutable catalog of C3 local-place templates for one world seed and zone. Every constructor
 * funnels into the last one, which rejects any template list that disagrees with the versioned
 * role schedule, the asset hash, or the optional coarse and fine simulation inputs.
 */
public final class C3LocalPlaceCatalog {
    private static final int V8_REGIONAL_PLAN_VERSION = 5;
    private static final int ANALYTICAL_TILE_BLOCKS = 256;
    private static final int FINE_ANCHOR_STEP_BLOCKS = 16;
    private static final int FINE_TILE_MINIMUM_OFFSET = -128;
    private static final int FINE_TILE_MAXIMUM_OFFSET = 112;
    private static final int MAXIMUM_PRODUCTION_ANALYTICAL_CELLS = 5_025;
    private static final int MAXIMUM_PRODUCTION_FINE_ANCHORS = 1_286_400;
    private static final long MAXIMUM_FINE_PREFIX_SEARCH_STATES = 2_000_000L;
    private static final long MAXIMUM_FINE_PREFIX_CONFLICT_CHECKS = 50_000_000L;
    private static final long MAXIMUM_FINE_PREFIX_RANK_WORK = 20_000_000L;
    private static final long MAXIMUM_FINE_PREFIX_SCANNED_POINTS = 50_000_000L;
    private static final long MAXIMUM_FINE_SUPPORT_WORK = 50_000_000L;
    private static final long MAXIMUM_FINE_ROUTE_COMPONENT_WORK = 50_000_000L;
    private static final int MAXIMUM_FINE_GATEWAY_PORT_SIGNATURES = 480;
    private static final int MAXIMUM_V8_GAP_CACHE_ENTRIES_PER_PARTITION = 4_096;
    private static final int MAXIMUM_V8_COVERAGE_DISTANCE_CACHE_ENTRIES = 4_096;
    private static final int MAXIMUM_V8_CANDIDATE_DISTANCE_CACHE_ENTRIES = 4_096;
    private static final int MAXIMUM_V8_PRIMARY_OUTPOST_CACHED_CANDIDATES = 256;
    private static final int MAXIMUM_V8_PRIMARY_OUTPOST_DESCRIPTORS = 192;
    private static final long MAXIMUM_V8_PRIMARY_ROAD_ROUTE_MEMO_PAYLOAD_BYTES = 8_388_608L;
    private static final long MAXIMUM_V8_PRIMARY_ROAD_GRAPH_OBSERVATION_PAYLOAD_BYTES = 8_388_608L;
    private static final long MAXIMUM_V8_PRIMARY_ROAD_REACHABILITY_CUT_PAYLOAD_BYTES = 8_388_608L;
    private static final long MAXIMUM_V8_COVERAGE_DISTANCE_CACHE_PAYLOAD_BYTES = 33_554_432L;
    private static final long MAXIMUM_V8_CANDIDATE_DISTANCE_CACHE_PAYLOAD_BYTES = 33_554_432L;
    private static final long MAXIMUM_V8_COVERAGE_MASK_PAYLOAD_BYTES = 8_388_608L;
    private static final long MAXIMUM_V8_COVERAGE_MASK_CELL_PROBES = 64_000_000L;
    private static final int MAXIMUM_V8_COVERAGE_BEAM_WIDTH = 32;
    private static final int MAXIMUM_V8_COVERAGE_BEAM_BRANCHES = 8;
    private static final long MAXIMUM_V8_COVERAGE_EXACT_WORK = 50_000_000L;
    private static final int V8_COVERAGE_EXACT_SEPARATION_CACHE_ENTRIES = 8_192;
    private static final int V8_COVERAGE_EXACT_SEPARATION_CACHE_SHAPES = 256;
    private static final long MAXIMUM_V8_COVERAGE_EXACT_SEPARATION_CACHE_MODELED_BYTES = 262_144L;
    private static final long MAXIMUM_V8_COVERAGE_EXACT_SUPPORT_MODELED_BYTES = 8_388_608L;
    private static final long MAXIMUM_V8_COVERAGE_EXACT_CONFLICT_PAYLOAD_BYTES = 8_388_608L;
    private static final int MAXIMUM_V8_COVERAGE_EXACT_CONFLICT_ENTRIES = 4_096;
    private static final int MAXIMUM_V8_COVERAGE_REPAIR_MOVES = 26;
    private static final int MAXIMUM_V8_COVERAGE_PAIR_FIRST_STEPS = 4;
    static final boolean V8_COVERAGE_EXPERIMENTS_ENABLED = false;
    private static final long MAXIMUM_EXACT_TRADER_SURFACE_PREFLIGHTS = 65_536L;
    private static final long MAXIMUM_LAZY_FINE_STATES = 30_000_000L;
    private static final long MAXIMUM_LAZY_FINE_EXACT_CALLS = 1_024L;
    private static final int LAZY_FINE_EXACT_CACHE_CAPACITY = 2_048;
    private static final int LAZY_SUPPORT_CACHE_CAPACITY = 4_096;
    private static final int PRIMARY_TRADER_ROAD_WIDTH_BLOCKS = 5;
    private static final String PRIMARY_TRADER_ROAD_MATERIAL_PROFILE = "b7_settlements:road/asphalt_damaged";
    private static final int[] PRIMARY_TRADER_OUTPOST_GAP_SCHEDULE = {64, 72, 80, 50, 56, 88, 96, 100};
    private static final int[] PRIMARY_TRADER_OUTPOST_LATERAL_SCHEDULE = {0, -16, 16};
    private static final int MAXIMUM_LAZY_EARLIER_FLEET_TRADERS = 75;
    private static final int MAXIMUM_LAZY_ROUTE_PAIR_NOGOODS = 128;
    private static final int MAXIMUM_LAZY_REACHABILITY_CUTS = 128;
    private static final long LAZY_REACHABILITY_CUT_MODELED_BASE_BYTES = 2_048L;
    private static final long LAZY_REACHABILITY_CUT_MODELED_ENTRY_BYTES = 256L;
    private static final long LAZY_REACHABILITY_CUT_MODELED_POINT_SLOT_BYTES = 24L;
    private static final long LAZY_REACHABILITY_CUT_MODELED_LABEL_BYTES = 16L;
    private final long worldSeed;
    private final MacroZone zone;
    private final String assetCatalogHash;
    private final List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates;
    private final List<RegionalSettlementPlan.Point> coarseAnchors;
    private final Set<RegionalSettlementPlan.Point> coarseUsablePoints;
    private final FineCandidateAuthority fineCandidateAuthority;
    private final List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> fineWitnessUnaryReceipts;
    private final boolean exactSurfacePreflight;
    private final DynamicRegionalPlanner.ZoneGrid sourceGrid;
    private final int roleSchedulePlanVersion;

    private C3LocalPlaceCatalog(
            long seed,
            MacroZone zone,
            String assetCatalogHash,
            List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates,
            List<RegionalSettlementPlan.Point> coarseAnchors,
            Set<RegionalSettlementPlan.Point> coarseUsablePoints
    ) {
        // Ordinary catalog: no fine authority, no unary receipts, no surface preflight and no
        // source grid. It reaches the full constructor with role-schedule plan version 4.
        this(seed, zone, assetCatalogHash, templates, coarseAnchors, coarseUsablePoints, null, List.of(), false, null);
    }

    private C3LocalPlaceCatalog(
            long seed,
            MacroZone zone,
            String assetCatalogHash,
            List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates,
            List<RegionalSettlementPlan.Point> coarseAnchors,
            Set<RegionalSettlementPlan.Point> coarseUsablePoints,
            FineCandidateAuthority fineCandidateAuthority,
            boolean exactSurfacePreflight,
            DynamicRegionalPlanner.ZoneGrid sourceGrid
    ) {
        // Defaults the role-schedule plan version to 4. Callers replaying another version must use
        // the full constructor.
        this(
                seed,
                zone,
                assetCatalogHash,
                templates,
                coarseAnchors,
                coarseUsablePoints,
                fineCandidateAuthority,
                List.of(),
                exactSurfacePreflight,
                sourceGrid,
                4
        );
    }

    private C3LocalPlaceCatalog(
            long seed,
            MacroZone zone,
            String assetCatalogHash,
            List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates,
            List<RegionalSettlementPlan.Point> coarseAnchors,
            Set<RegionalSettlementPlan.Point> coarseUsablePoints,
            FineCandidateAuthority fineCandidateAuthority,
            List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> fineWitnessUnaryReceipts,
            boolean exactSurfacePreflight,
            DynamicRegionalPlanner.ZoneGrid sourceGrid
    ) {
        // Same default of plan version 4, but keeps the caller's unary receipts.
        this(
                seed,
                zone,
                assetCatalogHash,
                templates,
                coarseAnchors,
                coarseUsablePoints,
                fineCandidateAuthority,
                fineWitnessUnaryReceipts,
                exactSurfacePreflight,
                sourceGrid,
                4
        );
    }

    private C3LocalPlaceCatalog(
            long seed,
            MacroZone zone,
            String assetCatalogHash,
            List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates,
            List<RegionalSettlementPlan.Point> coarseAnchors,
            Set<RegionalSettlementPlan.Point> coarseUsablePoints,
            FineCandidateAuthority fineCandidateAuthority,
            List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> fineWitnessUnaryReceipts,
            boolean exactSurfacePreflight,
            DynamicRegionalPlanner.ZoneGrid sourceGrid,
            int roleSchedulePlanVersion
    ) {
        this.worldSeed = seed;
        this.zone = Objects.requireNonNull(zone, "C3 local-place catalog zone");
        this.assetCatalogHash = requireHash(assetCatalogHash);
        // List.copyOf throws on a null list or a null element, so templates may not be null,
        // unlike the anchor, point and receipt inputs below.
        this.templates = List.copyOf(templates);
        this.coarseAnchors = coarseAnchors == null ? List.of() : List.copyOf(coarseAnchors);
        this.coarseUsablePoints = coarseUsablePoints == null ? Set.of() : Set.copyOf(coarseUsablePoints);
        this.fineCandidateAuthority = fineCandidateAuthority;
        this.fineWitnessUnaryReceipts = fineWitnessUnaryReceipts == null ? List.of() : List.copyOf(fineWitnessUnaryReceipts);
        this.exactSurfacePreflight = exactSurfacePreflight;
        this.sourceGrid = sourceGrid;
        this.roleSchedulePlanVersion = roleSchedulePlanVersion;
        // The expected trader count comes from the same plan version as the per-ordinal role
        // checks, so both checks agree on one schedule.
        int expectedTraderCount = C3RegionalRoleSchedule.traderCount(roleSchedulePlanVersion, zone, templates.size());
        // Templates must sit at their own ordinal. Each must carry this seed, zone, scheduled role
        // and trader role, and the catalog hash in both the template and its evidence. Reordering
        // the list fails here.
        for (int ordinal = 0; ordinal < templates.size(); ordinal++) {
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = templates.get(ordinal);
            C3LocalPlaceTemplatePlanner.TemplateIdentity identity = template.identity();
            if (identity.worldSeed() != seed
                    || identity.zone() != zone
                    || identity.ordinal() != ordinal
                    || identity.role() != C3RegionalRoleSchedule.totalRole(roleSchedulePlanVersion, zone, ordinal)
                    || identity.traderRole() != C3RegionalRoleSchedule.totalTraderRole(roleSchedulePlanVersion, zone, ordinal)
                    || !template.assetCatalogHash().equals(this.assetCatalogHash)
                    || !template.evidence().assetCatalogHash().equals(this.assetCatalogHash)) {
                throw new IllegalArgumentException("C3 local-place catalog identity drifted");
            }
        }
        // Coarse anchors are either absent or exactly one per template.
        if (!this.coarseAnchors.isEmpty() && this.coarseAnchors.size() != templates.size()) {
            throw new IllegalArgumentException("C3 coarse-pocket anchors differ from the template schedule");
        }
        // Anchors and usable points only make sense together. One present without the other is
        // rejected.
        if (this.coarseAnchors.isEmpty() != this.coarseUsablePoints.isEmpty()) {
            throw new IllegalArgumentException("C3 coarse simulation must carry both anchors and A_usable points");
        }
        // A fine authority needs coarse anchors, must cover every template ordinal, and must match
        // a non-null source grid of this catalog.
        if (fineCandidateAuthority != null && (this.coarseAnchors.isEmpty()
                || fineCandidateAuthority.supportedOrdinalCount() != templates.size()
                || sourceGrid == null
                || !fineCandidateAuthority.matchesSourceGrid(sourceGrid))) {
            throw new IllegalArgumentException("C3 fine candidate authority differs from its template schedule");
        }
        // A source grid may also arrive without a fine authority, and it is then still checked
        // against seed and zone.
        if (sourceGrid != null && (sourceGrid.worldSeed() != seed || sourceGrid.zone() != zone)) {
            throw new IllegalArgumentException("C3 local-place source grid belongs to another catalog");
        }
        if (fineCandidateAuthority != null) {
            // Each coarse anchor must resolve to an alternative index; a negative index is
            // rejected. The authority must also allow that index for the anchor's own ordinal.
            for (int ordinal = 0; ordinal < this.coarseAnchors.size(); ordinal++) {
                RegionalSettlementPlan.Point coarseAnchor = this.coarseAnchors.get(ordinal);
                int alternativeIndex = fineCandidateAuthority.indexOf(coarseAnchor.x(), coarseAnchor.z());
                if (alternativeIndex < 0 || !fineCandidateAuthority.supports(ordinal, alternativeIndex)) {
                    throw new IllegalArgumentException("C3 fine broad anchor is outside its ordinal authority");
                }
            }
        }
        // Unary witness receipts belong only to fine catalogs.
        if (fineCandidateAuthority == null) {
            if (!this.fineWitnessUnaryReceipts.isEmpty()) {
                throw new IllegalArgumentException("ordinary C3 catalog cannot retain fine unary receipts");
            }
        } else {
            // Ordinals 0 to 6 also index templates and coarse anchors. A fine catalog must
            // therefore hold at least seven templates, or the lookups fail with an index error.
            if (this.fineWitnessUnaryReceipts.size() != 7) {
                throw new IllegalArgumentException("fine C3 catalog needs seven exact unary witness receipts");
            }
            for (int ordinal = 0; ordinal < 7; ordinal++) {
                GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult receipt =
                        this.fineWitnessUnaryReceipts.get(ordinal);
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate selected = templates.get(ordinal);
                // A receipt must be accepted and must match this zone, ordinal, selected template
                // hash and coarse anchor.
                if (!receipt.accepted() || !receipt.matches(
                        zone,
                        ordinal,
                        selected.evidence().templateHash(),
                        this.coarseAnchors.get(ordinal)
                )) {
                    throw new IllegalArgumentException("fine C3 unary witness receipt drifted at ordinal " + ordinal);
                }
            }
        }
        // Counts templates whose trader role is not NONE. This total must equal the scheduled
        // trader count for this plan version.
        if (templates.stream()
                .filter(template -> template.identity().traderRole() != RegionalSettlementPlan.TraderRole.NONE)
                .count() != expectedTraderCount) {
            throw new IllegalArgumentException("C3 local-place trader count differs from its target-count schedule");
        }
    }

    /**
     * Builds templates for the first fifteen roles of the canonical C3 role schedule.
     */
    public static C3LocalPlaceCatalog create(
            long worldSeed,
            MacroZone zone,
            RuntimeAssetCatalog.Snapshot assets
    ) {
        // The first fifteen canonical roles. The constructor later checks them against the
        // plan-version-4 total schedule, so role(ordinal) and totalRole(4, zone, ordinal) must
        // agree for these ordinals.
        ArrayList<RegionalSettlementPlan.LocationRole> roles =
                new ArrayList<>(15);
        for (int ordinal = 0; ordinal < 15; ordinal++) {
            roles.add(C3RegionalRoleSchedule.role(ordinal));
        }
        return create(worldSeed, zone, roles, assets);
    }

    /**
     * Builds templates strictly from the canonical location identity order.
     */
    public static C3LocalPlaceCatalog create(
            long worldSeed,
            MacroZone zone,
            List<RegionalSettlementPlan.LocationRole> roleSchedule,
            RuntimeAssetCatalog.Snapshot assets
    ) {
        Objects.requireNonNull(zone, "C3 local-place catalog zone");
        Objects.requireNonNull(assets, "C3 local-place catalog assets");
        // Templates are planned against the legacy-adapted snapshot, not the raw one.
        RuntimeAssetCatalog.Snapshot frozenAssets = FrozenLegacyCityAssetCatalog.adaptLegacyC3(assets);
        List<RegionalSettlementPlan.LocationRole> schedule =
                roleSchedule == null ? List.of() : List.copyOf(roleSchedule);
        // The result is discarded, so this call matters only for what it checks or throws on the
        // schedule length.
        C3RegionalRoleSchedule.traderCount(schedule.size());
        for (int ordinal = 0; ordinal < schedule.size(); ordinal++) {
            // The schedule must be exactly the canonical prefix, compared by identity per ordinal.
            if (schedule.get(ordinal) != C3RegionalRoleSchedule.role(ordinal)) {
                throw new IllegalArgumentException("C3 role schedule differs from its canonical target-count prefix");
            }
        }
        ArrayList<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates =
                new ArrayList<>(schedule.size());
        for (int ordinal = 0; ordinal < schedule.size(); ordinal++) {
            templates.add(C3LocalPlaceTemplatePlanner.plan(
                    worldSeed,
                    zone,
                    ordinal,
                    schedule.get(ordinal),
                    frozenAssets
            ));
        }
        return new C3LocalPlaceCatalog(
                worldSeed,
                zone,
                templates.getFirst().assetCatalogHash(),
                templates,
                List.of(),
                Set.of()
        );
    }

    /**
     * Reconstructs exactly the persisted locations' role/trader variants from the same asset
     * snapshot.
     */
    public static C3LocalPlaceCatalog createForReplay(
            long worldSeed,
            MacroZone zone,
            List<RegionalSettlementPlan.Location> locations,
            RuntimeAssetCatalog.Snapshot assets
    ) {
        // Replay without an explicit version assumes plan version 4.
        return createForReplay(
                4,
                worldSeed,
                zone,
                locations,
                assets
        );
    }

    public static C3LocalPlaceCatalog createForReplay(
            int regionalPlanVersion,
            long worldSeed,
            MacroZone zone,
            List<RegionalSettlementPlan.Location> locations,
            RuntimeAssetCatalog.Snapshot assets
    ) {
        Objects.requireNonNull(zone, "C3 replay zone");
        Objects.requireNonNull(assets, "C3 replay assets");
        // Plan version 4 replays against the legacy-adapted asset catalog.
        RuntimeAssetCatalog.Snapshot frozenAssets = regionalPlanVersion == 4
                ? FrozenLegacyCityAssetCatalog.adaptLegacyC3(assets)
                : assets;
        List<RegionalSettlementPlan.Location> persistedLocations =
                locations == null ? List.of() : List.copyOf(locations);
        // The result is discarded. The call only checks the persisted location count for this plan
        // version and zone.
        C3RegionalRoleSchedule.traderCount(
                regionalPlanVersion,
                zone,
                persistedLocations.size()
        );
        ArrayList<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates =
                new ArrayList<>(persistedLocations.size());
        for (int ordinal = 0; ordinal < persistedLocations.size(); ordinal++) {
            RegionalSettlementPlan.Location location = persistedLocations.get(ordinal);
            RegionalSettlementPlan.LocationRole expectedRole =
                    C3RegionalRoleSchedule.totalRole(regionalPlanVersion, zone, ordinal);
            RegionalSettlementPlan.TraderRole expectedTraderRole =
                    C3RegionalRoleSchedule.totalTraderRole(regionalPlanVersion, zone, ordinal);
            // Null locations, and any role or trader role off the versioned schedule, are rejected
            // before any variants are planned.
            if (location == null
                    || location.role() != expectedRole
                    || location.traderRole() != expectedTraderRole) {
                throw new IllegalArgumentException(
                        "persisted C3 roles or traders differ from the versioned canonical target-count prefix"
                );
            }
            // Primary trader outpost ordinals draw from their own variant set. Every other ordinal
            // is planned from its expected role and trader role.
            var variants = C3RegionalRoleSchedule.isPrimaryOutpostTotalOrdinal(
                    regionalPlanVersion,
                    zone,
                    ordinal
            )
                    ? C3LocalPlaceTemplatePlanner.planPrimaryTraderOutpostVariants(
                            worldSeed,
                            zone,
                            ordinal,
                            frozenAssets
                    )
                    : C3LocalPlaceTemplatePlanner.planVariants(
                            worldSeed,
                            zone,
                            ordinal,
                            expectedRole,
                            expectedTraderRole,
                            frozenAssets
                    );
            // A variant must match the persisted id, trader role and layout template hash. A
            // location without layout evidence never matches and fails. If several variants match,
            // the first in planner order wins.
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate selected =
                    variants.stream()
                            .filter(template -> template.identity().locationId().equals(location.id())
                                    && template.identity().traderRole() == location.traderRole()
                                    && location.localLayoutEvidence().map(evidence -> evidence.templateHash()
                                            .equals(template.evidence().templateHash())).orElse(false))
                            .findFirst()
                            .orElseThrow(() -> new IllegalArgumentException(
                                    "persisted C3 layout variant is absent from its asset-bound catalog: "
                                            + location.id()
                            ));
            templates.add(selected);
        }
        // The replay version is passed through so the constructor validates roles and trader count
        // against the same schedule. An empty location list fails at getFirst.
        return new C3LocalPlaceCatalog(
                worldSeed,
                zone,
                templates.getFirst().assetCatalogHash(),
                templates,
                List.of(),
                Set.of(),
                null,
                List.of(),
                false,
                null,
                regionalPlanVersion
        );
    }

    /**
     * Overload without a routing view.
     */
    public static C3LocalPlaceCatalog create(
            long worldSeed,
            DynamicRegionalPlanner.ZoneGrid grid,
            RuntimeAssetCatalog.Snapshot assets
    ) {
        // Without a routing view, the finally block in the overload below has nothing to release.
        return create(worldSeed, grid, (RegionalGridRoutePlanner.RoutingGridView) null, assets);
    }

    /**
     * Creates the catalog for a zone grid and always releases the certified-site component
     * workspace of a primitive routing view afterwards.
     */
    public static C3LocalPlaceCatalog create(
            long worldSeed,
            DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingView,
            RuntimeAssetCatalog.Snapshot assets
    ) {
        // The release runs in finally, so the workspace is freed whether creation returns or
        // throws.
        try {
            return createWithRoutingWorkspace(worldSeed, grid, routingView, assets);
        } finally {
            // Only primitive component authorities hold this workspace. A null or other routing
            // view is left alone.
            if (routingView instanceof PrimitiveRoutingComponentAuthority primitive) {
                primitive.releaseCertifiedSiteComponentWorkspace();
            }
        }
    }

    /**
     * A null lookup means routes are computed uncached. See addPrimaryOutpostGatewayCandidate.
     */
    private @FunctionalInterface interface PrimaryRoadRouteLookup {
        RegionalGridRoutePlanner.Route route(
                RegionalGridRoutePlanner.RoutingGridView view,
                WorldBlueprintV3.EntranceSpec from,
                WorldBlueprintV3.EntranceSpec to,
                WorldBlueprintV3.PrimaryTraderGatewaySelectionTier tier
        );
    }

    private static final class MinimumPrefixMissing
            extends IllegalStateException {

        private static final long serialVersionUID = 1L;

        private final int ordinal;

        private MinimumPrefixMissing(
                int ordinal,
                String message
        ) {
            super(message);
            this.ordinal = ordinal;
        }

        private IllegalStateException externalFailure() {
            // Only ordinals 0 through 6 are accepted. Any other value throws here instead of
            // producing the external failure.
            if (ordinal < 0 || ordinal >= 7) {
                throw new IllegalStateException(
                        "invalid C3 minimum-prefix failure ordinal"
                );
            }
            // The external failure carries only the message, so callers never see this private
            // type.
            return new IllegalStateException(getMessage());
        }
    }

    /**
     * Builds lazy v8 capacity work for one zone: it validates inputs, runs the broad placement
     * search and packages the first-ready preparation with its capacity summary. Failures surface
     * as ZoneCapacityUnavailableException, PlanningUnknownException or argument errors.
     */
    static C3V7Preparation.LazyReady prepareV8(
            long worldSeed,
            DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGridView,
            RuntimeAssetCatalog.Snapshot assets
    ) {
        // The flag turns true only after the LazyReady result is fully built. Any exception before
        // then, including validation, capacity or arithmetic failures, lets the finally block
        // release the routing workspace. Once returned, the preparation that holds
        // routingComponents owns that workspace instead.
        boolean ownedByReadyWork = false;
        try {
            Objects.requireNonNull(grid, "C3 v8 cheap-capacity grid");
            Objects.requireNonNull(assets, "C3 v8 cheap-capacity assets");
            // The grid must come from the same world seed, or every derived variant and
            // fingerprint would disagree with it.
            if (grid.worldSeed() != worldSeed) {
                throw new IllegalArgumentException("C3 v8 cheap-capacity grid seed drifted");
            }
            var routingComponents = requireV8PrimitiveAuthority(grid, routingGridView);
            // The revision is captured before the search so it can be compared after it. Negative
            // values are rejected.
            long routingRevision = routingGridView.routingAuthorityRevision();
            if (routingRevision < 0L) {
                throw new IllegalArgumentException(
                        "C3 v8 cheap-capacity routing revision is negative"
                );
            }
            List<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> authoredVariants =
                    completeV8AuthoredVariants(worldSeed, grid.zone(), assets);
            // Support stencils are sampled at the routing grid step, and the same step is passed
            // for both sample-step arguments below.
            int supportSampleStep = routingGridView.gridStepBlocks();
            List<List<CoarseStencil>> supportStencils = lazySupportStencils(
                    authoredVariants,
                    supportSampleStep
            );
            boolean[] supportStatuses = new boolean[authoredVariants.size()];
            // Every variant starts with its support status set to true.
            Arrays.fill(supportStatuses, Boolean.TRUE);
            List<DynamicRegionalPlanner.UsableCell> cells = List.copyOf(grid.cells());
            List<DynamicRegionalPlanner.UsableCell> coarseCells = List.copyOf(grid.cells());
            Set<RegionalSettlementPlan.Point> occupied = cells.stream()
                    .map(DynamicRegionalPlanner.UsableCell::point)
                    .collect(Collectors.toUnmodifiableSet());
            int minimum = C3RegionalRoleSchedule.minimumTarget(
                    5,
                    grid.zone()
            );
            // With fewer owner cells than the minimum target, no prefix can reach it, so this
            // fails before any search.
            if (cells.size() < minimum) {
                throw new C3V7Preparation.ZoneCapacityUnavailableException(
                        grid.zone(),
                        minimum,
                        "owner_cells=" + cells.size()
                );
            }
            // The search works on its own mutable copies of the variants and stencils.
            var searchVariants = new ArrayList<>(authoredVariants);
            var searchStencils = new ArrayList<>(supportStencils);

            V8BroadPrefixAttempt broadPrefix;
            try {
                broadPrefix = selectBroadPlacements(
                        C3V7Preparation.Trigger.PRIMARY_COARSE_READY,
                        minimum,
                        worldSeed,
                        grid,
                        coarseCells,
                        occupied,
                        routingGridView,
                        assets,
                        searchVariants,
                        searchStencils,
                        supportStatuses,
                        supportSampleStep,
                        supportSampleStep,
                        BroadStencilMode.SUPPORT_REQUIRED
                );
            } catch (MinimumPrefixMissing missing) {
                // The routing authority revision is checked before a missed minimum prefix becomes
                // a capacity failure. If the authority changed during the search,
                // PlanningUnknownException is thrown instead of ZoneCapacityUnavailableException.
                requireUnchangedV8RoutingAuthority(routingRevision, routingGridView.routingAuthorityRevision());
                throw new C3V7Preparation.ZoneCapacityUnavailableException(
                        grid.zone(), minimum, missing.getMessage()
                );
            }
            List<BroadPlacement> broadPlacements = broadPrefix.placements();
            int canonicalPrefix = broadPlacements.size();
            int compoundFloor = broadPrefix.coverageWitnessFloor();
            // The search result must satisfy minimum <= floor <= prefix <= 15, where 15 is the
            // number of authored ordinals. Anything outside that range is reported as unavailable
            // capacity, with both counts in the detail string.
            if (canonicalPrefix < minimum
                    || canonicalPrefix > 15
                    || compoundFloor < minimum
                    || compoundFloor > canonicalPrefix) {
                throw new C3V7Preparation.ZoneCapacityUnavailableException(
                        grid.zone(),
                        minimum,
                        "canonical_prefix=" + canonicalPrefix
                                + ";coverage_witness_floor=" + compoundFloor
                );
            }
            // This second check covers the success path. Placements found under one routing
            // revision must not be packaged with a different revision in the fingerprint.
            requireUnchangedV8RoutingAuthority(routingRevision, routingGridView.routingAuthorityRevision());
            List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates =
                    broadPlacements.stream().map(BroadPlacement::template).toList();
            List<RegionalSettlementPlan.Point> anchors =
                    broadPlacements.stream().map(BroadPlacement::anchor).toList();
            int[] ownerIndices = primaryOwnerIndexes(cells, anchors);
            int[] candidateIds = primaryCandidateIds(
                    cells,
                    authoredVariants,
                    broadPlacements,
                    ownerIndices,
                    broadPrefix.primaryOutpost()
            );
            // Workspace size is coarse cells times step squared. For example, 10 cells at step 256
            // give 10 * 65536 = 655360 cells. The exact multiplications throw ArithmeticException
            // on overflow, and the finally block still releases the workspace.
            long ownerWorkspaceCells = Math.multiplyExact(
                    (long) coarseCells.size(),
                    Math.multiplyExact((long) grid.gridStepBlocks(), grid.gridStepBlocks())
            );
            String fingerprint = v8CapacityInputFingerprint(
                    worldSeed,
                    grid,
                    routingRevision,
                    authoredVariants
            );
            var preparation = new LazyPreparation(
                    C3V7Preparation.Trigger.PRIMARY_COARSE_READY,
                    5,
                    minimum,
                    compoundFloor,
                    canonicalPrefix,
                    fingerprint,
                    worldSeed,
                    grid,
                    routingGridView,
                    assets,
                    authoredVariants,
                    supportStencils,
                    supportStatuses,
                    supportSampleStep,
                    supportSampleStep,
                    routingComponents,
                    null,
                    null,
                    templates,
                    anchors,
                    cells,
                    ownerIndices,
                    candidateIds,
                    coarseCells,
                    true,
                    null
            );
            var capacity = new C3V7Preparation.ZoneCapacity(
                    2,
                    worldSeed,
                    grid.zone(),
                    fingerprint,
                    minimum,
                    compoundFloor,
                    canonicalPrefix,
                    ownerWorkspaceCells
            );
            var ready = new C3V7Preparation.LazyReady(
                    C3V7Preparation.Trigger.PRIMARY_COARSE_READY, preparation, capacity
            );
            ownedByReadyWork = true;
            return ready;
        } finally {
            // Release the routing workspace unless the prepared work took ownership of it.
            if (!ownedByReadyWork && routingGridView instanceof PrimitiveRoutingComponentAuthority routingComponents) {
                routingComponents.releaseCertifiedSiteComponentWorkspace();
            }
        }
    }

    private static PrimitiveRoutingComponentAuthority requireV8PrimitiveAuthority(
            DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGridView
    ) {
        Objects.requireNonNull(routingGridView, "C3 v8 cheap-capacity routing grid");
        // The grid step must be exactly 256 and an exact multiple of the routing step. A routing
        // step of 16 gives 16 samples per cell side, while 48 is rejected because 256 % 48 = 16.
        if (!(
                routingGridView instanceof PrimitiveRoutingComponentAuthority routingComponents
                        && routingGridView instanceof RegionalGridRoutePlanner.MonotoneUndirectedRoutingGridView
                        && grid.gridStepBlocks() == 256
                        && grid.gridStepBlocks() % routingGridView.gridStepBlocks() == 0
        )) {
            throw new IllegalArgumentException(
                    "C3 v8 cheap capacity requires the monotone primitive analytical authority"
            );
        }
        return routingComponents;
    }

    /**
     * Any revision change between the two reads makes the planning outcome unknown rather than a
     * definite capacity result.
     */
    static void requireUnchangedV8RoutingAuthority(
            long before,
            long after
    ) {
        if (after != before) {
            throw new LazyC3CandidateSearch.PlanningUnknownException(
                    "LAZY_C3_PLANNING_UNKNOWN:reason="
                            + "capacity-witness-routing-authority-changed"
            );
        }
    }

    /**
     * Produces exactly 15 variant lists, one per total ordinal, each an unmodifiable copy.
     * Primary-outpost ordinals get trader-outpost variants. Every other ordinal is mapped to its
     * normal ordinal, which picks the role and trader role.
     */
    private static List<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>>
    completeV8AuthoredVariants(
            long worldSeed,
            MacroZone zone,
            RuntimeAssetCatalog.Snapshot assets
    ) {
        var templates = new ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>>(
                15
        );
        for (int ordinal = 0;
             ordinal < 15;
             ordinal++) {
            if (C3RegionalRoleSchedule.isPrimaryOutpostTotalOrdinal(
                    5,
                    zone,
                    ordinal
            )) {
                templates.add(List.copyOf(C3LocalPlaceTemplatePlanner
                        .planPrimaryTraderOutpostVariants(worldSeed, zone, ordinal, assets)));
                continue;
            }
            int normal = C3RegionalRoleSchedule.normalOrdinal(
                    5,
                    zone,
                    ordinal
            );
            templates.add(List.copyOf(C3LocalPlaceTemplatePlanner.planVariants(
                    worldSeed,
                    zone,
                    ordinal,
                    C3RegionalRoleSchedule.role(
                            5,
                            zone,
                            normal
                    ),
                    C3RegionalRoleSchedule.traderRole(
                            5,
                            zone,
                            normal
                    ),
                    assets
            )));
        }
        // Both the outer list and each inner list are unmodifiable.
        return List.copyOf(templates);
    }

    private static PrimaryOutpostProposal primaryOutpostProposal(
            long worldSeed,
            MacroZone zone,
            RegionalGridRoutePlanner.RoutingGridView routingGridView,
            PrimaryRoadRouteLookup primaryRoadRoutes,
            int cityOrdinal,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate city,
            RegionalSettlementPlan.Point cityPoint,
            int outpostIndex,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate outpost,
            RegionalSettlementPlan.Point outpostPoint,
            WorldBlueprintV3.Direction spawnDirection,
            WorldBlueprintV3.PrimaryTraderGatewaySelectionTier requestedCityTier
    ) {
        // Only city ordinal 0 with trader role NONE, paired with a primary trader outpost, yields
        // a proposal. Any other combination returns null.
        if (city.identity().ordinal() != 0
                || city.identity().traderRole()
                != RegionalSettlementPlan.TraderRole.NONE
                || !C3LocalPlaceTemplatePlanner.isPrimaryTraderOutpost(outpost)) {
            return null;
        }
        WorldBlueprintV3.Bounds cityBounds = primaryTranslatedBounds(
                city.builtBounds(),
                cityPoint
        );
        WorldBlueprintV3.Bounds outpostBounds = primaryTranslatedBounds(
                outpost.builtBounds(),
                outpostPoint
        );
        int separation = C3PrimaryTraderGatewayPlanner.horizontalBoundsDistance(
                cityBounds,
                outpostBounds
        );
        // The bounds gap must match the horizontal distance and be a legal distance. Otherwise
        // there is no proposal.
        if (cityBounds.gap(outpostBounds) != separation
                || !C3PrimaryTraderGatewayPlanner.legalBoundsDistance(cityBounds, outpostBounds)) {
            return null;
        }
        WorldBlueprintV3.EntranceSpec authoredCityGateway =
                primaryCityTraderGateway(city, cityPoint);
        // Without exactly one large external structure socket there is no authored gateway, and so
        // no proposal.
        if (authoredCityGateway == null) {
            return null;
        }
        WorldBlueprintV3.EntranceSpec cityGateway =
                primaryTranslatedEntrance(city.materializerGateway(), cityPoint);
        WorldBlueprintV3.EntranceSpec outpostGateway = primaryTranslatedEntrance(
                outpost.materializerGateway(),
                outpostPoint
        );
        LocalPlaceEnvelope.PlacedEnvelope outpostFootprint = outpost.envelope()
                .at(outpostPoint.x(), outpostPoint.z());
        // A spawn gateway and spawn corridor are supplied only in START_FOREST. Other zones pass
        // empty optionals.
        Optional<WorldBlueprintV3.EntranceSpec> spawnGateway = zone == MacroZone.START_FOREST
                ? Optional.of(cityGateway)
                : Optional.empty();
        Optional<LocalPlaceEnvelope.PlacedEnvelope> spawnCorridor = zone == MacroZone.START_FOREST
                ? Optional.of(primarySpawnCorridor(cityGateway))
                : Optional.empty();
        var cityGatewayCandidates = new ArrayList<C3PrimaryTraderGatewayPlanner.GatewayCandidate>();
        var fallbackCandidates = new ArrayList<C3PrimaryTraderGatewayPlanner.GatewayCandidate>();
        var geometries = new HashMap<String, PrimaryOutpostGeometry>();
        var usedGateways = new HashSet<WorldBlueprintV3.EntranceSpec>();
        // The authored gateway is offered only when it differs from the materializer gateway. It
        // is still marked as used even when the tier filter skips it, so the roadside gateway
        // cannot duplicate it.
        if (!authoredCityGateway.equals(cityGateway)) {
            if (requestedCityTier == null
                    || requestedCityTier
                    == WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.CITY_EDGE) {
                addPrimaryOutpostGatewayCandidate(
                        routingGridView,
                        primaryRoadRoutes,
                        cityOrdinal,
                        outpostIndex,
                        cityBounds,
                        outpostPoint,
                        outpost,
                        outpostBounds,
                        outpostFootprint,
                        authoredCityGateway,
                        outpostGateway,
                        WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.CITY_EDGE,
                        "authored",
                        cityGatewayCandidates,
                        geometries
                );
            }
            usedGateways.add(authoredCityGateway);
        }
        WorldBlueprintV3.EntranceSpec roadsideGateway = primaryRoadsideTraderGateway(
                cityBounds,
                outpostBounds,
                spawnDirection,
                routingGridView.gridStepBlocks()
        );
        // A null tier allows both tiers. The roadside candidate is skipped when it coincides with
        // the city gateway or with the authored gateway already in the set, because add returns
        // false for a duplicate.
        if ((requestedCityTier == null
                || requestedCityTier
                == WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.ROAD_SIDE)
                && !roadsideGateway.equals(cityGateway) && usedGateways.add(roadsideGateway)) {
            addPrimaryOutpostGatewayCandidate(
                    routingGridView,
                    primaryRoadRoutes,
                    cityOrdinal,
                    outpostIndex,
                    cityBounds,
                    outpostPoint,
                    outpost,
                    outpostBounds,
                    outpostFootprint,
                    roadsideGateway,
                    outpostGateway,
                    WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.ROAD_SIDE,
                    spawnDirection.name().toLowerCase(Locale.ROOT),
                    fallbackCandidates,
                    geometries
            );
        }
        C3PrimaryTraderGatewayPlanner.CityProposal proposal =
                new C3PrimaryTraderGatewayPlanner.CityProposal(
                        Integer.toUnsignedString(cityOrdinal),
                        zone,
                        cityBounds,
                        spawnGateway,
                        spawnCorridor,
                        cityGatewayCandidates,
                        fallbackCandidates
                );
        List<C3PrimaryTraderGatewayPlanner.GatewayCandidate> ranked =
                C3PrimaryTraderGatewayPlanner.rankedCandidates(worldSeed, proposal);
        // If nothing is ranked, for example because every route was missing, there is no proposal.
        if (ranked.isEmpty()) {
            return null;
        }
        var rankedGeometries = new HashMap<String, PrimaryOutpostGeometry>();
        // Only ranked candidates keep their geometry. A ranked id that has no geometry throws
        // NullPointerException.
        for (C3PrimaryTraderGatewayPlanner.GatewayCandidate candidate : ranked) {
            rankedGeometries.put(
                    candidate.candidateId(),
                    Objects.requireNonNull(
                            geometries.get(candidate.candidateId()),
                            "primary outpost ranked geometry"
                    )
            );
        }
        return new PrimaryOutpostProposal(proposal, rankedGeometries);
    }

    private static void addPrimaryOutpostGatewayCandidate(
            RegionalGridRoutePlanner.RoutingGridView routingGridView,
            PrimaryRoadRouteLookup primaryRoadRoutes,
            int cityOrdinal,
            int outpostIndex,
            WorldBlueprintV3.Bounds cityBounds,
            RegionalSettlementPlan.Point outpostPoint,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate outpost,
            WorldBlueprintV3.Bounds outpostBounds,
            LocalPlaceEnvelope.PlacedEnvelope outpostFootprint,
            WorldBlueprintV3.EntranceSpec cityGateway,
            WorldBlueprintV3.EntranceSpec outpostGateway,
            WorldBlueprintV3.PrimaryTraderGatewaySelectionTier tier,
            String directionLabel,
            ArrayList<C3PrimaryTraderGatewayPlanner.GatewayCandidate> candidates,
            HashMap<String, PrimaryOutpostGeometry> geometries
    ) {
        // A null lookup falls back to uncachedPrimaryRoadRoute.
        RegionalGridRoutePlanner.Route route = primaryRoadRoutes == null
                ? uncachedPrimaryRoadRoute(
                routingGridView,
                cityGateway,
                outpostGateway,
                tier
        )
                : primaryRoadRoutes.route(
                routingGridView,
                cityGateway,
                outpostGateway,
                tier
        );
        // With no route, the candidate is silently omitted from the list.
        if (route == null) {
            return;
        }
        LocalPlaceEnvelope roadEnvelope = primaryRoadEnvelope(
                route.centerLine(),
                outpostPoint
        );
        // The id is the outpost id, a hyphen and the label, such as "authored" or "north".
        // Geometries are keyed by this id, so a repeated label would overwrite an earlier entry.
        String candidateId = primaryOutpostCandidateId(cityOrdinal, outpostIndex)
                + "-" + directionLabel;
        C3PrimaryTraderGatewayPlanner.GatewayCandidate candidate = new C3PrimaryTraderGatewayPlanner.GatewayCandidate(
                candidateId,
                cityGateway,
                outpostBounds,
                outpostFootprint,
                roadEnvelope.at(outpostPoint.x(), outpostPoint.z()),
                true
        );
        geometries.put(candidateId, new PrimaryOutpostGeometry(
                tier,
                cityGateway,
                outpost.gateway(),
                outpostBounds,
                outpost.envelope(),
                roadEnvelope,
                route,
                C3PrimaryTraderGatewayPlanner.horizontalBoundsDistance(cityBounds, outpostBounds)
        ));
        candidates.add(candidate);
    }

    private static WorldBlueprintV3.EntranceSpec primaryRoadsideTraderGateway(
            WorldBlueprintV3.Bounds cityBounds,
            WorldBlueprintV3.Bounds outpostBounds,
            WorldBlueprintV3.Direction spawnDirection,
            int gridStepBlocks
    ) {
        // A zero or negative step cannot define grid ports.
        if (gridStepBlocks <= 0) {
            throw new IllegalArgumentException(
                    "primary outpost roadside routing step must be positive"
            );
        }
        // The sum is computed in long so that large coordinates cannot overflow int. For example,
        // minX 10 and maxX 21 give 15, and -31 / 2 truncates to -15. toIntExact cannot fail for an
        // average of two ints.
        int centerX = Math.toIntExact(
                ((long) outpostBounds.minX() + outpostBounds.maxX()) / 2L
        );
        int centerZ = Math.toIntExact(
                ((long) outpostBounds.minZ() + outpostBounds.maxZ()) / 2L
        );
        // Clamp the outpost center onto the city edge facing the spawn direction.
        WorldBlueprintV3.Point rawAnchor = switch (spawnDirection) {
            case NORTH -> new WorldBlueprintV3.Point(
                    Math.max(cityBounds.minX(),
                            Math.min(cityBounds.maxX(), centerX)),
                    cityBounds.minZ()
            );
            case EAST -> new WorldBlueprintV3.Point(
                    cityBounds.maxX(),
                    Math.max(cityBounds.minZ(),
                            Math.min(cityBounds.maxZ(), centerZ))
            );
            case SOUTH -> new WorldBlueprintV3.Point(
                    Math.max(cityBounds.minX(),
                            Math.min(cityBounds.maxX(), centerX)),
                    cityBounds.maxZ()
            );
            case WEST -> new WorldBlueprintV3.Point(
                    cityBounds.minX(),
                    Math.max(cityBounds.minZ(),
                            Math.min(cityBounds.maxZ(), centerZ))
            );
        };
        WorldBlueprintV3.EntranceSpec rawGateway = new WorldBlueprintV3.EntranceSpec(
                rawAnchor,
                spawnDirection,
                spawnDirection.axis()
        );
        // The clamped edge point is then moved onto the routing grid port for this step.
        WorldBlueprintV3.Point port = primaryGridPort(rawGateway, gridStepBlocks);
        return new WorldBlueprintV3.EntranceSpec(
                port,
                spawnDirection,
                spawnDirection.axis()
        );
    }

    private static WorldBlueprintV3.EntranceSpec primaryCityTraderGateway(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate city,
            RegionalSettlementPlan.Point cityPoint
    ) {
        // Sockets are sorted by id so that selection is deterministic. Exactly one large external
        // socket is required, and zero or several give null.
        List<CityDistrictLayout.ExpansionSocket> sockets = city.settlementPlan()
                .cityLayout()
                .expansionSockets()
                .stream()
                .filter(socket -> socket.role()
                        == CityDistrictLayout.ExpansionRole.LARGE_EXTERNAL_STRUCTURE)
                .sorted(Comparator.comparing(CityDistrictLayout.ExpansionSocket::id))
                .toList();
        if (sockets.size() != 1) {
            return null;
        }
        CityDistrictLayout.ExpansionSocket socket = sockets.getFirst();
        int cellSize = city.settlementPlan().gridCellSize();
        GridPos road = socket.roadCell();
        // This is the center of the road cell in template coordinates. For example, origin 0, road
        // x 3 and cell size 16 give 3 * 16 + 8 = 56. The value is then clamped onto the
        // built-bounds edge that faces outward.
        int cellCenterX = Math.addExact(
                city.originX(),
                Math.addExact(Math.multiplyExact(road.x(), cellSize), cellSize / 2)
        );
        int cellCenterZ = Math.addExact(
                city.originZ(),
                Math.addExact(Math.multiplyExact(road.z(), cellSize), cellSize / 2)
        );
        WorldBlueprintV3.Bounds bounds = city.builtBounds();
        WorldBlueprintV3.Point relative = switch (socket.outward()) {
            case NORTH -> new WorldBlueprintV3.Point(
                    Math.max(bounds.minX(), Math.min(bounds.maxX(), cellCenterX)),
                    bounds.minZ()
            );
            case EAST -> new WorldBlueprintV3.Point(
                    bounds.maxX(),
                    Math.max(bounds.minZ(), Math.min(bounds.maxZ(), cellCenterZ))
            );
            case SOUTH -> new WorldBlueprintV3.Point(
                    Math.max(bounds.minX(), Math.min(bounds.maxX(), cellCenterX)),
                    bounds.maxZ()
            );
            case WEST -> new WorldBlueprintV3.Point(
                    bounds.minX(),
                    Math.max(bounds.minZ(), Math.min(bounds.maxZ(), cellCenterZ))
            );
        };
        WorldBlueprintV3.Direction outward = primaryDirection(socket.outward());
        // The edge point is template-relative, so it is translated by the city placement point.
        // addExact throws on overflow.
        return new WorldBlueprintV3.EntranceSpec(
                new WorldBlueprintV3.Point(
                        Math.addExact(cityPoint.x(), relative.x()),
                        Math.addExact(cityPoint.z(), relative.z())
                ),
                outward,
                outward.axis()
        );
    }

    private static WorldBlueprintV3.Direction primaryDirection(
            CardinalDirection direction
    ) {
        // A null direction throws NullPointerException with this label.
        return switch (Objects.requireNonNull(direction, "primary outpost direction")) {
            case NORTH -> WorldBlueprintV3.Direction.NORTH;
            case EAST -> WorldBlueprintV3.Direction.EAST;
            case SOUTH -> WorldBlueprintV3.Direction.SOUTH;
            case WEST -> WorldBlueprintV3.Direction.WEST;
        };
    }

    /**
     * Translates a template-relative entrance to world coordinates while keeping its outward
     * direction and axis. Overflow throws ArithmeticException.
     */
    private static WorldBlueprintV3.EntranceSpec primaryTranslatedEntrance(
            WorldBlueprintV3.EntranceSpec entrance,
            RegionalSettlementPlan.Point point
    ) {
        return new WorldBlueprintV3.EntranceSpec(
                new WorldBlueprintV3.Point(
                        Math.addExact(point.x(), entrance.point().x()),
                        Math.addExact(point.z(), entrance.point().z())
                ),
                entrance.outward(),
                entrance.axis()
        );
    }

    /**
     * Shifts both corners by the placement point, so width and depth stay the same. Overflow
     * throws ArithmeticException.
     */
    private static WorldBlueprintV3.Bounds primaryTranslatedBounds(
            WorldBlueprintV3.Bounds bounds,
            RegionalSettlementPlan.Point point
    ) {
        return new WorldBlueprintV3.Bounds(
                Math.addExact(point.x(), bounds.minX()),
                Math.addExact(point.z(), bounds.minZ()),
                Math.addExact(point.x(), bounds.maxX()),
                Math.addExact(point.z(), bounds.maxZ())
        );
    }

    private static RegionalGridRoutePlanner.Route uncachedPrimaryRoadRoute(
            RegionalGridRoutePlanner.RoutingGridView routingGridView,
            WorldBlueprintV3.EntranceSpec cityGateway,
            WorldBlueprintV3.EntranceSpec outpostGateway,
            WorldBlueprintV3.PrimaryTraderGatewaySelectionTier tier
    ) {
        return primaryRoadRoute(
                routingGridView,
                cityGateway,
                outpostGateway,
                tier,
                null
        );
    }

    private enum BroadStencilMode {
        ORDINARY,
        SUPPORT_REQUIRED
    }

    record BroadPlacement(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point anchor
    ) {
    }

    private record V8BroadPrefixAttempt(
            List<BroadPlacement> placements,
            V8PrimaryOutpostCandidate primaryOutpost,
            int coverageWitnessFloor
    ) {
        /**
         * A prefix needs at least two placements and a coverage floor between 2 and the placement
         * count. The placement list is stored as an unmodifiable copy.
         */
        private V8BroadPrefixAttempt {
            placements = List.copyOf(Objects.requireNonNull(placements, "v8 broad prefix placements"));
            Objects.requireNonNull(primaryOutpost, "v8 broad prefix primary outpost");
            if (placements.size() < 2
                    || coverageWitnessFloor < 2
                    || coverageWitnessFloor > placements.size()) {
                throw new IllegalArgumentException(
                        "v8 broad prefix lacks a covered owner/outpost interval"
                );
            }
        }
    }

    private static RegionalGridRoutePlanner.Route primaryRoadRoute(
            RegionalGridRoutePlanner.RoutingGridView sampler,
            WorldBlueprintV3.EntranceSpec cityPort,
            WorldBlueprintV3.EntranceSpec outpostPort,
            WorldBlueprintV3.PrimaryTraderGatewaySelectionTier tier,
            RegionalGridRoutePlanner.GraphObservationWorkspace workspace
    ) {
        int gridStep = sampler.gridStepBlocks();
        // A non-positive grid step cannot align ports, so no road exists.
        if (gridStep <= 0) return null;
        // Road-side gateways start from their exact point; all other ports
        // are snapped onto the routing grid.
        WorldBlueprintV3.Point sourcePort = tier == WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.ROAD_SIDE
                ? cityPort.point()
                : primaryGridPort(cityPort, gridStep);
        WorldBlueprintV3.Point targetPort = primaryGridPort(outpostPort, gridStep);
        RegionalGridRoutePlanner.Route surface = null;
        try {
            // When both ports snap to the same point, no search runs. The point only has to be
            // sampleable, and the road is built from the two stubs alone.
            if (!sourcePort.equals(targetPort)) {
                RegionalSettlementPlan.Point source = new RegionalSettlementPlan.Point(sourcePort.x(), sourcePort.z());
                RegionalSettlementPlan.Point target = new RegionalSettlementPlan.Point(targetPort.x(), targetPort.z());
                // A pair the workspace already knows to be disconnected is rejected without
                // spending search budget.
                if (workspace != null && RegionalGridRoutePlanner.knownDisconnected(workspace, source, target)) {
                    return null;
                }
                surface = workspace == null
                        ? RegionalGridRoutePlanner.plan(sampler, source, target, 65_536)
                        : RegionalGridRoutePlanner.planRetainingCompleteSourceComponent(
                        workspace, source, target, 65_536
                );
            } else if (sampler.sample(new RegionalSettlementPlan.Point(sourcePort.x(), sourcePort.z())) == null) {
                return null;
            }
        } catch (RegionalGridRoutePlanner.RouteException exception) {
            // Exhausting the expansion budget leaves the answer unknown; any
            // other routing failure simply means there is no road.
            if (exception.code() == RegionalGridRoutePlanner.RouteFailureCode.EXPANSION_BUDGET_EXCEEDED) {
                throw new LazyC3CandidateSearch.PlanningUnknownException(
                        "LAZY_C3_PLANNING_UNKNOWN:reason=primary-outpost-route-work"
                );
            }
            return null;
        } catch (RegionalGridRoutePlanner.RoutingAuthorityChangedException exception) {
            // A changed routing authority leaves the result unknown.
            throw new LazyC3CandidateSearch.PlanningUnknownException(
                    "LAZY_C3_PLANNING_UNKNOWN:reason=capacity-witness-routing-authority-changed"
            );
        } catch (ArithmeticException exception) {
            // Coordinates that overflow yield no road.
            return null;
        }
        ArrayList<WorldBlueprintV3.Point> points = new ArrayList<>();
        primaryAppendPoint(points, cityPort.point());
        primaryAppendGatewayStub(points, cityPort, sourcePort, true);
        if (surface != null) {
            for (RegionalSettlementPlan.Point point : surface.centerLine()) {
                primaryAppendPoint(points, new WorldBlueprintV3.Point(point.x(), point.z()));
            }
        }
        primaryAppendGatewayStub(points, outpostPort, targetPort, false);
        // Fewer than two points means the gate, the stubs and the ports all collapsed to one
        // point.
        if (points.size() < 2) return null;

        int surfaceLength = 0;
        for (int i = 1; i < points.size(); i++) {
            WorldBlueprintV3.Point before = points.get(i - 1);
            WorldBlueprintV3.Point after = points.get(i);
            // Any diagonal leg, whether from a stub or the center line, rejects the whole road.
            if (before.x() != after.x() && before.z() != after.z()) return null;
            surfaceLength = Math.addExact(
                    surfaceLength,
                    Math.toIntExact(Math.abs((long) before.x() - after.x())
                            + Math.abs((long) before.z() - after.z()))
            );
        }
        ArrayList<Integer> surfaceYs = new ArrayList<>(points.size());
        for (WorldBlueprintV3.Point point : points) {
            // Views that own gateway stub surfaces answer for them directly.
            long surfaceY = sampler instanceof GatewayStubSurfaceAuthority gateway
                    ? gateway.gatewayStubSurfaceY(point.x(), point.z())
                    : sampler.sampleSurfaceY(point.x(), point.z());
            // Long.MIN_VALUE marks a point with no surface.
            if (surfaceY == Long.MIN_VALUE) return null;
            surfaceYs.add(Math.toIntExact(surfaceY));
        }
        // Edges that are not reusable routing grid edges may not rise or fall
        // by more than ten blocks.
        for (int i = 1; i < points.size(); i++) {
            if (primaryReusableRoutingGridEdge(
                    points.get(i - 1), points.get(i), gridStep
            )) {
                continue;
            }
            if (Math.abs((long) surfaceYs.get(i) - surfaceYs.get(i - 1))
                    > 10L) {
                return null;
            }
        }
        // The weighted cost never falls below the geometric length. When no search ran, the route
        // still reports one expansion.
        return new RegionalGridRoutePlanner.Route(
                points.stream()
                        .map(point -> new RegionalSettlementPlan.Point(point.x(), point.z()))
                        .toList(),
                surfaceYs,
                surfaceLength,
                Math.max(surfaceLength, surface == null ? surfaceLength : surface.weightedCost()),
                surface == null ? 1 : surface.expansions()
        );
    }

    private static RegionalGridRoutePlanner.Route primaryRoadRoute(
            RegionalGridRoutePlanner.RoutingGridView sampler,
            WorldBlueprintV3.EntranceSpec cityPort,
            WorldBlueprintV3.EntranceSpec outpostPort,
            WorldBlueprintV3.PrimaryTraderGatewaySelectionTier tier
    ) {
        return primaryRoadRoute(sampler, cityPort, outpostPort, tier, null);
    }

    private static boolean primaryReusableRoutingGridEdge(
            WorldBlueprintV3.Point before,
            WorldBlueprintV3.Point after,
            int gridStep
    ) {
        // An edge counts as reusable only when both ends lie on grid multiples and they are
        // exactly one step apart. With step 16, (32,48) to (48,48) qualifies, but (32,48) to
        // (64,48) does not.
        return Math.floorMod(before.x(), gridStep) == 0
                && Math.floorMod(before.z(), gridStep) == 0
                && Math.floorMod(after.x(), gridStep) == 0
                && Math.floorMod(after.z(), gridStep) == 0
                && Math.abs((long) before.x() - after.x())
                + Math.abs((long) before.z() - after.z()) == gridStep;
    }

    private static void primaryAppendGatewayStub(
            ArrayList<WorldBlueprintV3.Point> points,
            WorldBlueprintV3.EntranceSpec gate,
            WorldBlueprintV3.Point planningHost,
            boolean fromCity
    ) {
        // The corner takes the host's coordinate on the outward axis and the gate's coordinate on
        // the other axis. That makes gate to corner to host two axis-aligned legs, the only shape
        // the diagonal checks accept.
        WorldBlueprintV3.Point corner = switch (gate.outward().axis()) {
            case X -> new WorldBlueprintV3.Point(planningHost.x(), gate.point().z());
            case Z -> new WorldBlueprintV3.Point(gate.point().x(), planningHost.z());
        };
        // Leaving the city, the gate point is already in the list, so only the corner and host are
        // added. Arriving at the outpost, the stub runs in reverse and ends on the gate.
        if (fromCity) {
            primaryAppendPoint(points, corner);
            primaryAppendPoint(points, planningHost);
        } else {
            primaryAppendPoint(points, planningHost);
            primaryAppendPoint(points, corner);
            primaryAppendPoint(points, gate.point());
        }
    }

    private static void primaryAppendPoint(
            ArrayList<WorldBlueprintV3.Point> points,
            WorldBlueprintV3.Point point
    ) {
        // Consecutive duplicates are collapsed so the road never holds a zero-length leg. For
        // example, a stub corner that coincides with its host is dropped.
        if (points.isEmpty() || !points.getLast().equals(point)) points.add(point);
    }

    private static WorldBlueprintV3.Point primaryGridPort(
            WorldBlueprintV3.EntranceSpec gate,
            int gridStep
    ) {
        int alignedX = primaryNearestAligned(gate.point().x(), gridStep);
        int alignedZ = primaryNearestAligned(gate.point().z(), gridStep);
        // The outward axis moves strictly past the gate to the next grid multiple: lower for NORTH
        // and WEST, higher for EAST and SOUTH. The other axis snaps to the nearest multiple. With
        // step 16, a NORTH gate at (40, 32) gives (48, 16).
        return switch (gate.outward()) {
            case NORTH -> new WorldBlueprintV3.Point(
                    alignedX, primaryAlignedBefore(gate.point().z(), gridStep));
            case EAST -> new WorldBlueprintV3.Point(
                    primaryAlignedAfter(gate.point().x(), gridStep), alignedZ);
            case SOUTH -> new WorldBlueprintV3.Point(
                    alignedX, primaryAlignedAfter(gate.point().z(), gridStep));
            case WEST -> new WorldBlueprintV3.Point(
                    primaryAlignedBefore(gate.point().x(), gridStep), alignedZ);
        };
    }

    private static int primaryNearestAligned(int coordinate, int gridStep) {
        long previous = Math.multiplyExact((long) Math.floorDiv(coordinate, gridStep), gridStep);
        long next = Math.addExact(previous, gridStep);
        // Ties go to the lower multiple. With step 16, 8 gives 0 and -8 gives -16.
        return Math.toIntExact(coordinate - previous <= next - coordinate ? previous : next);
    }

    private static int primaryAlignedBefore(int coordinate, int gridStep) {
        // Returns the largest multiple strictly below the coordinate. With step 16, 32 gives 16
        // and 33 gives 32.
        return Math.toIntExact(Math.multiplyExact(
                (long) Math.floorDiv(Math.subtractExact(coordinate, 1), gridStep),
                gridStep));
    }

    private static int primaryAlignedAfter(int coordinate, int gridStep) {
        // Returns the smallest multiple strictly above the coordinate. With step 16, 32 gives 48
        // and 31 gives 32.
        return Math.toIntExact(Math.multiplyExact(
                Math.addExact(Math.floorDiv(coordinate, gridStep), 1L),
                gridStep));
    }

    private static WorldBlueprintV3.Point primaryStep(
            WorldBlueprintV3.Point point,
            WorldBlueprintV3.Direction direction,
            int distance
    ) {
        return new WorldBlueprintV3.Point(
                Math.addExact(point.x(), Math.multiplyExact(direction.stepX(), distance)),
                Math.addExact(point.z(), Math.multiplyExact(direction.stepZ(), distance)));
    }

    private static LocalPlaceEnvelope primaryRoadEnvelope(
            List<RegionalSettlementPlan.Point> points,
            RegionalSettlementPlan.Point trader
    ) {
        ArrayList<LocalPlaceEnvelope.RowSpan> rows = new ArrayList<>();
        // The strip covers the center line plus two blocks on each side, five blocks wide. Rows
        // are stored relative to the trader point.
        int lateral = 2;
        for (int index = 1; index < points.size(); index++) {
            RegionalSettlementPlan.Point before = points.get(index - 1);
            RegionalSettlementPlan.Point after = points.get(index);
            // A segment along x yields five rows of one x span each. A segment along z yields one
            // five-block row per z. Fewer than two points yields an empty envelope.
            if (before.z() == after.z()) {
                int firstX = Math.min(before.x(), after.x());
                int lastX = Math.max(before.x(), after.x());
                int firstLine = Math.subtractExact(before.z(), lateral);
                int lastLine = Math.addExact(before.z(), lateral);
                // The loop stops on equality after adding the row, so a last line at
                // Integer.MAX_VALUE does not wrap around.
                for (int line = firstLine; ; line++) {
                    rows.add(LocalPlaceEnvelope.RowSpan.of(
                            Math.subtractExact(line, trader.z()),
                            Math.subtractExact(firstX, trader.x()),
                            Math.subtractExact(lastX, trader.x()), LocalPlaceEnvelope.Category.BUILT_CORE,
                            LocalPlaceEnvelope.Category.DRY_CORE));
                    if (line == lastLine) break;
                }
            } else if (before.x() == after.x()) {
                int firstZ = Math.min(before.z(), after.z());
                int lastZ = Math.max(before.z(), after.z());
                int firstLine = Math.subtractExact(before.x(), lateral);
                int lastLine = Math.addExact(before.x(), lateral);
                for (int lineZ = firstZ; ; lineZ++) {
                    rows.add(LocalPlaceEnvelope.RowSpan.of(
                            Math.subtractExact(lineZ, trader.z()),
                            Math.subtractExact(firstLine, trader.x()),
                            Math.subtractExact(lastLine, trader.x()), LocalPlaceEnvelope.Category.BUILT_CORE,
                            LocalPlaceEnvelope.Category.DRY_CORE));
                    if (lineZ == lastZ) break;
                }
            } else {
                throw new IllegalArgumentException(
                        "primary outpost road contains a diagonal segment"
                );
            }
        }
        return new LocalPlaceEnvelope(rows);
    }

    // Dry corridor reaching fifty blocks outward from the gateway, widened by
    // one block on every side.
    private static LocalPlaceEnvelope.PlacedEnvelope primarySpawnCorridor(
            WorldBlueprintV3.EntranceSpec gateway
    ) {
        var point = gateway.point();
        // For a direction with stepX 1 and stepZ 0 from (0,0), the corridor covers x -1..51 and z
        // -1..1, giving three rows of 53 blocks in absolute coordinates.
        var exterior = primaryStep(
                point, gateway.outward(), 50);
        ArrayList<LocalPlaceEnvelope.RowSpan> rows = new ArrayList<>();
        int minimumX = Math.subtractExact(Math.min(point.x(), exterior.x()), 1);
        int maximumX = Math.addExact(Math.max(point.x(), exterior.x()), 1);
        int minimumZ = Math.subtractExact(Math.min(point.z(), exterior.z()), 1);
        int maximumZ = Math.addExact(Math.max(point.z(), exterior.z()), 1);
        for (int z = minimumZ; ; z++) {
            rows.add(LocalPlaceEnvelope.RowSpan.of(
                    z, minimumX, maximumX, LocalPlaceEnvelope.Category.DRY_CORE));
            if (z == maximumZ) break;
        }
        return new LocalPlaceEnvelope(rows).at(0, 0);
    }

    private static String primaryOutpostCandidateId(int x, int z) {
        // Unsigned base 36 output never contains a minus sign, so the hyphen always separates x
        // from z.
        return Integer.toUnsignedString(x, 36) + "-" + Integer.toUnsignedString(z, 36);
    }

    private record PrimaryOutpostGeometry(
            WorldBlueprintV3.PrimaryTraderGatewaySelectionTier selectionTier,
            WorldBlueprintV3.EntranceSpec cityTraderGateway,
            LocalPlaceGateway outpostGateway,
            WorldBlueprintV3.Bounds outpostBounds,
            LocalPlaceEnvelope reservedOutpostEnvelope,
            LocalPlaceEnvelope gatewayRoadEnvelope,
            RegionalGridRoutePlanner.Route route,
            int shortestBoundsGapBlocks
    ) {
        private PrimaryOutpostGeometry {
            Objects.requireNonNull(selectionTier, "primary outpost selection tier");
            Objects.requireNonNull(cityTraderGateway, "primary outpost city gateway");
            Objects.requireNonNull(outpostGateway, "primary outpost gateway");
            Objects.requireNonNull(outpostBounds, "primary outpost built bounds");
            Objects.requireNonNull(reservedOutpostEnvelope, "primary outpost reservation");
            Objects.requireNonNull(gatewayRoadEnvelope, "primary outpost road envelope");
            // Every component except the gap width must be present.
            Objects.requireNonNull(route, "primary outpost exact road candidate");
        }
    }

    private record PrimaryOutpostProposal(
            C3PrimaryTraderGatewayPlanner.CityProposal proposal,
            Map<String, PrimaryOutpostGeometry> geometries
    ) {
        private PrimaryOutpostProposal(
                C3PrimaryTraderGatewayPlanner.CityProposal proposal,
                Map<String, PrimaryOutpostGeometry> geometries
        ) {
            Objects.requireNonNull(proposal, "primary outpost city proposal");
            geometries = Map.copyOf(Objects.requireNonNull(geometries, "primary outpost proposal geometries"));
            // Every ranked gateway of the proposal must keep its road geometry.
            var rankedCandidates = C3PrimaryTraderGatewayPlanner.rankedCandidates(0L, proposal);
            if (geometries.isEmpty()) {
                throw new IllegalArgumentException("primary outpost proposal lost a ranked road geometry");
            }
            for (var candidate : rankedCandidates) {
                if (!geometries.containsKey(candidate.candidateId())) {
                    throw new IllegalArgumentException("primary outpost proposal lost a ranked road geometry");
                }
            }
            this.proposal = proposal;
            this.geometries = geometries;
        }

        private PrimaryOutpostGeometry geometry(C3PrimaryTraderGatewayPlanner.GatewayCandidate candidate) {
            // Asking for a candidate without a geometry throws instead of returning null.
            return Objects.requireNonNull(
                    geometries.get(candidate.candidateId()),
                    "primary outpost selected geometry"
            );
        }
    }

    private static PrimaryOutpostProposal primaryOutpostSingletonProposal(
            PrimaryOutpostProposal complete,
            C3PrimaryTraderGatewayPlanner.GatewayCandidate candidate
    ) {
        var geometry = complete.geometry(candidate);
        var source = complete.proposal();
        // A CITY_EDGE candidate goes into the first candidate list and every other tier into the
        // second, so the singleton ranks exactly this one candidate.
        int candidateIndex = geometry.selectionTier()
                == WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.CITY_EDGE ? 1 : 0;
        var proposal = new C3PrimaryTraderGatewayPlanner.CityProposal(
                source.candidateId(),
                source.zone(),
                source.cityBuiltBounds(),
                source.startSpawnGateway(),
                source.drySpawnCorridor(),
                candidateIndex == 1 ? List.of(candidate) : List.of(),
                candidateIndex == 0 ? List.of(candidate) : List.of()
        );
        return new PrimaryOutpostProposal(proposal, Map.of(candidate.candidateId(), geometry));
    }

    // Collects one single-gateway proposal per ranked candidate for every
    // scheduled outpost anchor around the city, then orders them by tier,
    // preferred distance, stable tie and anchor position.
    private static PrimaryOutpostDomain primaryOutpostDomain(
            long worldSeed,
            MacroZone zone,
            RegionalGridRoutePlanner.RoutingGridView sampler,
            PrimaryRoadRouteMemo memo,
            int cityIndex,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate cityTemplate,
            RegionalSettlementPlan.Point cityAnchor,
            int outpostIndex,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate outpostTemplate,
            CoarseStencil stencil
    ) {
        ArrayList<PrimaryOutpostDomainEntry> entries = new ArrayList<>();
        HashSet<RegionalSettlementPlan.Point> seen = new HashSet<>();
        WorldBlueprintV3.Bounds cityBounds = primaryTranslatedBounds(cityTemplate.builtBounds(), cityAnchor);
        for (WorldBlueprintV3.Direction direction : WorldBlueprintV3.Direction.values()) {
            for (int gap : PRIMARY_TRADER_OUTPOST_GAP_SCHEDULE) {
                for (int lateral : PRIMARY_TRADER_OUTPOST_LATERAL_SCHEDULE) {
                    RegionalSettlementPlan.Point outpostAnchor = primaryScheduledOutpostAnchor(
                            cityBounds, outpostTemplate.builtBounds(), direction, gap, lateral,
                            sampler.gridStepBlocks());
                    // Different gap and lateral pairs can snap to the same grid anchor, so each
                    // anchor is evaluated only once. The first pair in schedule order wins.
                    if (!seen.add(outpostAnchor)) continue;
                    WorldBlueprintV3.Bounds outpostBounds =
                            primaryTranslatedBounds(outpostTemplate.builtBounds(), outpostAnchor);
                    // An anchor is kept only when the bounds distance is legal, the gap equals the
                    // horizontal distance, and the stencil is supported there with nothing
                    // excluded.
                    if (C3PrimaryTraderGatewayPlanner.legalBoundsDistance(cityBounds, outpostBounds)
                            && cityBounds.gap(outpostBounds)
                            == C3PrimaryTraderGatewayPlanner.horizontalBoundsDistance(cityBounds, outpostBounds)
                            && supports(outpostAnchor, stencil, Set.of(), sampler)) {
                        PrimaryOutpostProposal proposal = primaryOutpostProposal(
                                worldSeed, zone, sampler, memo, cityIndex, cityTemplate, cityAnchor,
                                primaryOutpostStableCandidateId(outpostIndex, outpostAnchor),
                                outpostTemplate, outpostAnchor, direction, null);
                        // A null proposal means this anchor yields no usable gateway, so the
                        // schedule moves on.
                        if (proposal == null) continue;
                        for (C3PrimaryTraderGatewayPlanner.GatewayCandidate candidate
                                : C3PrimaryTraderGatewayPlanner.rankedCandidates(worldSeed, proposal.proposal())) {
                            entries.add(new PrimaryOutpostDomainEntry(
                                    outpostAnchor,
                                    primaryOutpostSingletonProposal(proposal, candidate),
                                    C3PrimaryTraderGatewayPlanner.preferredBoundsDistance(cityBounds, outpostBounds),
                                    primaryOutpostDomainTie(worldSeed, outpostTemplate, outpostAnchor,
                                            candidate.candidateId())));
                            // The domain must fit in one lazy page of 256 entries, the same limit
                            // PrimaryOutpostDomain enforces. Passing it reports the planning
                            // result as unknown instead of silently dropping candidates.
                            if (entries.size() > 256) {
                                throw new LazyC3CandidateSearch.PlanningUnknownException(
                                        "LAZY_C3_PLANNING_UNKNOWN:reason=primary-outpost-domain-overflow"
                                );
                            }
                        }
                    }
                }
            }
        }
        // The order is total apart from equal anchor and tie. ArrayList sorting is stable, so any
        // remaining ties keep the order in which the schedule loops produced them, and the result
        // stays deterministic for a seed.
        entries.sort((first, second) -> {
            int compare = Integer.compare(first.tierRank(worldSeed), second.tierRank(worldSeed));
            if (compare != 0) return compare;
            // The arguments are swapped so preferred entries sort first.
            compare = Boolean.compare(second.preferred(), first.preferred());
            if (compare != 0) return compare;
            // Ties compare unsigned so the full 64-bit range orders consistently.
            compare = Long.compareUnsigned(first.stableTie(), second.stableTie());
            if (compare != 0) return compare;
            compare = Integer.compare(first.anchor().x(), second.anchor().x());
            return compare != 0 ? compare : Integer.compare(first.anchor().z(), second.anchor().z());
        });
        return new PrimaryOutpostDomain(entries);
    }

    private record PrimaryOutpostDomain(List<PrimaryOutpostDomainEntry> entries) {
        private PrimaryOutpostDomain(List<PrimaryOutpostDomainEntry> entries) {
            this.entries = List.copyOf(Objects.requireNonNull(entries, "primary outpost proposal domain"));
            if (this.entries.size() > 256) {
                throw new IllegalArgumentException("primary outpost proposal domain exceeds one lazy page");
            }
        }

        private PrimaryOutpostDomainEntry entry(int index) {
            // Out-of-range indexes, including negative ones, yield null, which callers can read as
            // the end of the page.
            if (index < 0 || index >= entries.size()) return null;
            return entries.get(index);
        }
    }

    private record PrimaryOutpostDomainEntry(
            RegionalSettlementPlan.Point anchor,
            PrimaryOutpostProposal proposal,
            boolean preferred,
            long stableTie
    ) {
        private PrimaryOutpostDomainEntry {
            Objects.requireNonNull(anchor, "primary outpost proposal anchor");
            Objects.requireNonNull(proposal, "primary outpost proposal");
        }

        private int tierRank(long worldSeed) {
            // Entries hold singleton proposals, so the first ranked candidate is the only one.
            // CITY_EDGE ranks zero and sorts first.
            var selected = C3PrimaryTraderGatewayPlanner.rankedCandidates(
                    worldSeed,
                    proposal.proposal()
            ).getFirst();
            return proposal.geometry(selected).selectionTier()
                    == WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.CITY_EDGE ? 0 : 1;
        }
    }

    private record V8PrimaryOutpostCandidate(
            int variantOrdinal,
            int childIndex,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            PrimaryOutpostDomainEntry entry) {
        /**
         * childIndex is limited to 0..255, one lazy page per variant.
         */
        private V8PrimaryOutpostCandidate {
            Objects.requireNonNull(template, "v8 primary outpost template");
            Objects.requireNonNull(entry, "v8 primary outpost domain entry");
            if (variantOrdinal < 0 || childIndex < 0 || childIndex >= 256) {
                throw new IllegalArgumentException("v8 primary outpost candidate identity is invalid");
            }
        }
    }

    private record V8PrimaryOutpostDescriptor(
            int variantOrdinal,
            int outpostCandidateId,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point anchor,
            WorldBlueprintV3.Direction roadsideDirection,
            WorldBlueprintV3.PrimaryTraderGatewaySelectionTier tier,
            boolean preferred,
            long stableTie) {
        private V8PrimaryOutpostDescriptor {
            Objects.requireNonNull(template, "v8 primary outpost descriptor template");
            Objects.requireNonNull(anchor, "v8 primary outpost descriptor anchor");
            Objects.requireNonNull(roadsideDirection, "v8 primary outpost descriptor direction");
            Objects.requireNonNull(tier, "v8 primary outpost descriptor tier");
            if (variantOrdinal < 0 || outpostCandidateId < 0) {
                throw new IllegalArgumentException("v8 primary outpost descriptor identity is invalid");
            }
        }
    }

    private static final class V8PrimaryOutpostCursor {
        private final long worldSeed;
        private final MacroZone zone;
        private final RegionalGridRoutePlanner.RoutingGridView routingGrid;
        private final PrimaryRoadRouteStage primaryRoadRouteStage;
        private final int cityCandidateId;
        private final C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate cityTemplate;
        private final RegionalSettlementPlan.Point cityAnchor;
        private final List<V8PrimaryOutpostDescriptor> descriptors;
        private final int[] nextSuccessfulChildByVariant;
        private final ArrayList<V8PrimaryOutpostCandidate> materialized = new ArrayList<>();
        private int nextDescriptor;
        private boolean exhausted;

        private V8PrimaryOutpostCursor(long worldSeed,
                MacroZone zone,
                RegionalGridRoutePlanner.RoutingGridView routingGrid,
                PrimaryRoadRouteStage primaryRoadRouteStage,
                int cityCandidateId,
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate cityTemplate,
                RegionalSettlementPlan.Point cityAnchor,
                List<V8PrimaryOutpostDescriptor> descriptors,
                int variantCount) {
            this.worldSeed = worldSeed;
            this.zone = Objects.requireNonNull(zone, "v8 primary outpost cursor zone");
            this.routingGrid = Objects.requireNonNull(routingGrid, "v8 primary outpost cursor routing grid");
            this.primaryRoadRouteStage = Objects.requireNonNull(
                    primaryRoadRouteStage, "v8 primary outpost cursor route stage");
            this.cityCandidateId = cityCandidateId;
            this.cityTemplate = Objects.requireNonNull(cityTemplate, "v8 primary outpost cursor city template");
            this.cityAnchor = Objects.requireNonNull(cityAnchor, "v8 primary outpost cursor city anchor");
            this.descriptors = List.copyOf(Objects.requireNonNull(
                    descriptors, "v8 primary outpost cursor descriptors"));
            // 192 descriptors bound the work of one cursor. At least one variant is needed to size
            // the per-variant child counters.
            if (variantCount < 1 || this.descriptors.size() > 192) {
                throw new IllegalArgumentException("v8 primary outpost cursor descriptor authority is invalid");
            }
            nextSuccessfulChildByVariant = new int[variantCount];
        }

        /**
         * Descriptors are consumed in list order and each is tried at most once. Descriptors
         * without a proposal are skipped, and the first success is returned. Returning null marks
         * the cursor exhausted, and later calls return null again.
         */
        private V8PrimaryOutpostCandidate nextOrNull() {
            while (nextDescriptor < descriptors.size()) {
                V8PrimaryOutpostDescriptor descriptor = descriptors.get(nextDescriptor++);
                PrimaryOutpostProposal whole = primaryOutpostProposal(worldSeed,
                        zone,
                        routingGrid,
                        primaryRoadRouteStage,
                        cityCandidateId,
                        cityTemplate,
                        cityAnchor,
                        descriptor.outpostCandidateId(),
                        descriptor.template(),
                        descriptor.anchor(),
                        descriptor.roadsideDirection(),
                        descriptor.tier());
                if (whole == null) {
                    continue;
                }
                List<C3PrimaryTraderGatewayPlanner.GatewayCandidate> routes =
                        C3PrimaryTraderGatewayPlanner.rankedCandidates(worldSeed, whole.proposal());
                // Each descriptor names one roadside direction and tier, so its proposal must rank
                // exactly one gateway route.
                if (routes.size() != 1) {
                    throw new IllegalStateException("v8 primary outpost descriptor lost its singleton route");
                }
                // Child indices count only successful materializations per variant, so skipped
                // descriptors leave no gaps.
                int child = nextSuccessfulChildByVariant[descriptor.variantOrdinal()];
                // At 256 the index would leave the 0..255 range accepted by
                // V8PrimaryOutpostCandidate and one domain page, so planning is reported as
                // unknown instead.
                if (child >= 256) {
                    throw new LazyC3CandidateSearch.PlanningUnknownException(
                            "LAZY_C3_PLANNING_UNKNOWN:reason=primary-outpost-domain-overflow");
                }
                nextSuccessfulChildByVariant[descriptor.variantOrdinal()] = Math.incrementExact(child);
                PrimaryOutpostDomainEntry entry = new PrimaryOutpostDomainEntry(descriptor.anchor(),
                        primaryOutpostSingletonProposal(whole, routes.getFirst()),
                        descriptor.preferred(),
                        descriptor.stableTie());
                V8PrimaryOutpostCandidate candidate = new V8PrimaryOutpostCandidate(
                        descriptor.variantOrdinal(), child, descriptor.template(), entry);
                materialized.add(candidate);
                return candidate;
            }
            exhausted = true;
            return null;
        }

        private boolean exhausted() {
            return exhausted;
        }

        /**
         * The list is complete only after nextOrNull has returned null. Earlier calls would expose
         * a partial prefix, so they throw.
         */
        private List<V8PrimaryOutpostCandidate> completedCandidates() {
            if (!exhausted) {
                throw new IllegalStateException("v8 primary outpost cursor is not exhausted");
            }
            return List.copyOf(materialized);
        }
    }

    private record V8PrimaryOutpostCandidateCache(
            long routingRevision,
            List<V8PrimaryOutpostCandidate> candidates) {
        private V8PrimaryOutpostCandidateCache {
            // The candidate list is copied, so later changes to the caller's list do not alter the
            // cache.
            candidates = List.copyOf(Objects.requireNonNull(
                    candidates, "v8 primary outpost cached candidates"));
        }
    }

    private record PrimaryRoadRouteKey(
            long routingRevision,
            int gridStep,
            WorldBlueprintV3.EntranceSpec cityGateway,
            WorldBlueprintV3.EntranceSpec outpostEntrance,
            WorldBlueprintV3.PrimaryTraderGatewaySelectionTier tier) {
        private PrimaryRoadRouteKey {
            Objects.requireNonNull(cityGateway, "primary road-route memo city gateway");
            Objects.requireNonNull(outpostEntrance, "primary road-route memo outpost entrance");
            Objects.requireNonNull(tier, "primary road-route memo gateway tier");
        }
    }

    /**
     * Shared route cache keyed by routing revision and grid step, so a route computed under an
     * older revision is never returned. Misses (null routes) are cached as Optional.empty().
     */
    private static final class PrimaryRoadRouteMemo implements PrimaryRoadRouteLookup {
        private final HashMap<PrimaryRoadRouteKey, Optional<RegionalGridRoutePlanner.Route>> routes =
                new HashMap<>();
        private final RegionalGridRoutePlanner.GraphObservationWorkspace graphObservations;
        private long payloadBytes;
        private boolean admissionOpen = true;

        private PrimaryRoadRouteMemo(RegionalGridRoutePlanner.RoutingGridView baseRoutingGrid) {
            Objects.requireNonNull(baseRoutingGrid, "primary road-route memo routing grid");
            // Graph observations are only kept for revision-stable undirected grids. Other grids
            // route with a null workspace.
            graphObservations = baseRoutingGrid
                    instanceof RegionalGridRoutePlanner.RevisionStableUndirectedRoutingGridView stable
                    ? RegionalGridRoutePlanner.observations(stable, 8_388_608L, 8_388_608L)
                    : null;
        }

        @Override
        public RegionalGridRoutePlanner.Route route(
                RegionalGridRoutePlanner.RoutingGridView routingGrid,
                WorldBlueprintV3.EntranceSpec cityGateway,
                WorldBlueprintV3.EntranceSpec outpostEntrance,
                WorldBlueprintV3.PrimaryTraderGatewaySelectionTier tier) {
            long routingRevision = routingGrid.routingAuthorityRevision();
            PrimaryRoadRouteKey key = new PrimaryRoadRouteKey(routingRevision,
                    routingGrid.gridStepBlocks(),
                    cityGateway,
                    outpostEntrance,
                    tier);
            Optional<RegionalGridRoutePlanner.Route> memoized = routes.get(key);
            if (memoized != null) {
                return memoized.orElse(null);
            }
            RegionalGridRoutePlanner.Route computed = primaryRoadRoute(
                    routingGrid, cityGateway, outpostEntrance, tier, graphObservations);
            // The revision must not move while a route is being computed, otherwise the result
            // would be stored under a stale key.
            requireUnchangedV8RoutingAuthority(routingRevision, routingGrid.routingAuthorityRevision());
            Optional<RegionalGridRoutePlanner.Route> optional = Optional.ofNullable(computed);
            // Once one route overflows the memo budget, no further routes are admitted.
            if (admissionOpen) {
                // Each entry is charged by primaryRoadRouteMemoPayloadBytes. The total is capped
                // at 8,388,608 bytes (8 MiB).
                long nextPayloadBytes = Math.addExact(payloadBytes,
                        primaryRoadRouteMemoPayloadBytes(computed));
                if (nextPayloadBytes <= 8_388_608L) {
                    routes.put(key, optional);
                    payloadBytes = nextPayloadBytes;
                } else {
                    admissionOpen = false;
                }
            }
            return optional.orElse(null);
        }
    }

    private static final class PrimaryRoadRouteStage implements PrimaryRoadRouteLookup {
        private final PrimaryRoadRouteMemo primaryRoadRouteMemo;
        private final RegionalGridRoutePlanner.RoutingGridView routingGrid;
        private final long routingRevision;
        private final int gridStep;
        private final long basePayloadBytes;
        private final boolean baseAdmissionOpen;
        private final HashMap<PrimaryRoadRouteKey, Optional<RegionalGridRoutePlanner.Route>> routes =
                new HashMap<>();
        private final ArrayList<PrimaryRoadRouteKey> encounterOrder = new ArrayList<>();
        private long payloadBytes;
        private boolean admissionOpen;
        private boolean resolved;

        /**
         * Snapshots the memo's payload and admission state. commit and discard require both to be
         * unchanged.
         */
        private PrimaryRoadRouteStage(
                PrimaryRoadRouteMemo primaryRoadRouteMemo,
                RegionalGridRoutePlanner.RoutingGridView routingGrid,
                long routingRevision) {
            this.primaryRoadRouteMemo = Objects.requireNonNull(primaryRoadRouteMemo, "primary road-route stage memo");
            this.routingGrid = Objects.requireNonNull(routingGrid, "primary road-route stage routing grid");
            requireUnchangedV8RoutingAuthority(routingRevision, routingGrid.routingAuthorityRevision());
            this.routingRevision = routingRevision;
            gridStep = routingGrid.gridStepBlocks();
            basePayloadBytes = primaryRoadRouteMemo.payloadBytes;
            baseAdmissionOpen = primaryRoadRouteMemo.admissionOpen;
            admissionOpen = baseAdmissionOpen;
        }

        @Override
        public RegionalGridRoutePlanner.Route route(
                RegionalGridRoutePlanner.RoutingGridView routingGrid,
                WorldBlueprintV3.EntranceSpec cityGateway,
                WorldBlueprintV3.EntranceSpec outpostEntrance,
                WorldBlueprintV3.PrimaryTraderGatewaySelectionTier tier) {
            requireUnresolved();
            // The grid is compared by identity, so an equal but different view is still rejected;
            // every staged key is built from the one revision and step captured at construction.
            if (routingGrid != this.routingGrid || routingGrid.gridStepBlocks() != gridStep) {
                throw new IllegalArgumentException("primary road-route stage routing authority changed");
            }
            requireCurrentRevision();
            PrimaryRoadRouteKey key = new PrimaryRoadRouteKey(routingRevision,
                    gridStep,
                    cityGateway,
                    outpostEntrance,
                    tier);
            // Committed memo entries take precedence over staged ones. A stored Optional.empty()
            // means "no route" was already computed, and only a null from get means the key is
            // absent.
            Optional<RegionalGridRoutePlanner.Route> global = primaryRoadRouteMemo.routes.get(key);
            if (global != null) {
                return global.orElse(null);
            }
            Optional<RegionalGridRoutePlanner.Route> local = routes.get(key);
            if (local != null) {
                return local.orElse(null);
            }
            RegionalGridRoutePlanner.Route computed = primaryRoadRoute(
                    routingGrid, cityGateway, outpostEntrance, tier, primaryRoadRouteMemo.graphObservations);
            requireCurrentRevision();
            Optional<RegionalGridRoutePlanner.Route> optional = Optional.ofNullable(computed);
            // Admission starts from the memo's state when the stage was opened. Once it closes
            // here, later routes in this stage are computed but not staged.
            if (admissionOpen) {
                long nextPayloadBytes = Math.addExact(payloadBytes,
                        primaryRoadRouteMemoPayloadBytes(computed));
                // The staged routes share the memo's payload budget.
                long combinedPayloadBytes = Math.addExact(primaryRoadRouteMemo.payloadBytes, nextPayloadBytes);
                if (combinedPayloadBytes <= 8_388_608L) {
                    routes.put(key, optional);
                    encounterOrder.add(key);
                    payloadBytes = nextPayloadBytes;
                } else {
                    admissionOpen = false;
                }
            }
            return optional.orElse(null);
        }

        /**
         * Merges staged routes into the shared memo. This is only valid while the memo still has
         * the payload and admission state captured when the stage was opened, so other writers
         * must not touch the memo while a stage is open.
         */
        private void commit() {
            requireUnresolved();
            requireCurrentRevision();
            requireUnchangedMemoBase();
            // The budget is rechecked against the live memo total. With an unchanged base this
            // repeats the check made during admission.
            long total = Math.addExact(primaryRoadRouteMemo.payloadBytes, payloadBytes);
            if (total > 8_388_608L) {
                throw new IllegalStateException("primary road-route stage exceeded the shared payload budget");
            }
            // Entries are copied in first-computed order rather than HashMap iteration order.
            for (PrimaryRoadRouteKey key : encounterOrder) {
                // route() consults the memo before computing, so a key already present here means
                // the memo was written behind the stage's back.
                if (primaryRoadRouteMemo.routes.containsKey(key)) {
                    throw new IllegalStateException("primary road-route stage duplicated a global memo entry");
                }
                primaryRoadRouteMemo.routes.put(key, routes.get(key));
            }
            primaryRoadRouteMemo.payloadBytes = total;
            // A stage that ran out of budget closes the memo too, so later calls never try to
            // admit into an already full memo.
            if (!admissionOpen) {
                primaryRoadRouteMemo.admissionOpen = false;
            }
            resolved = true;
        }

        /**
         * Drops staged routes without touching the memo. The stage still has to be resolved
         * exactly once, and the same base and revision checks apply.
         */
        private void discard() {
            requireUnresolved();
            requireCurrentRevision();
            requireUnchangedMemoBase();
            resolved = true;
        }

        private void requireCurrentRevision() {
            requireUnchangedV8RoutingAuthority(routingRevision, routingGrid.routingAuthorityRevision());
        }

        /**
         * Any admission into the memo adds at least 512 bytes, so an unchanged payload total means
         * no entry was added since the stage opened.
         */
        private void requireUnchangedMemoBase() {
            if (primaryRoadRouteMemo.payloadBytes != basePayloadBytes
                    || primaryRoadRouteMemo.admissionOpen != baseAdmissionOpen) {
                throw new IllegalStateException("primary road-route memo changed while a city stage was open");
            }
        }

        private void requireUnresolved() {
            if (resolved) {
                throw new IllegalStateException("primary road-route stage was already resolved");
            }
        }
    }

    // Estimated memo cost: a fixed entry overhead plus a per-point cost for the route's center line.
    private static long primaryRoadRouteMemoPayloadBytes(RegionalGridRoutePlanner.Route route) {
        // A null route costs 512 bytes. A route whose center line has 10 points costs 512 + 96*10
        // = 1,472 bytes.
        return route == null ? 512L : Math.addExact(512L, Math.multiplyExact(96L, route.centerLine().size()));
    }

    /**
     * Returns a translation for the outpost bounds that places them clearance blocks outside the
     * given side of the city, centred on the city with lateralOffset applied. The result is then
     * passed through primaryNearestAligned with gridStep.
     */
    private static RegionalSettlementPlan.Point primaryScheduledOutpostAnchor(WorldBlueprintV3.Bounds cityBounds,
                                                                             WorldBlueprintV3.Bounds outpostBounds,
                                                                             WorldBlueprintV3.Direction direction,
                                                                             int clearance,
                                                                             int lateralOffset,
                                                                             int gridStep) {
        if (gridStep <= 0) {
            throw new IllegalArgumentException("primary outpost routing step must be positive");
        }
        // Sums are taken in long so that adding two large int coordinates cannot overflow before
        // halving.
        int cityCenterX = Math.toIntExact(((long) cityBounds.minX() + cityBounds.maxX()) / 2L);
        int cityCenterZ = Math.toIntExact(((long) cityBounds.minZ() + cityBounds.maxZ()) / 2L);
        int outpostCenterX = Math.toIntExact(((long) outpostBounds.minX() + outpostBounds.maxX()) / 2L);
        int outpostCenterZ = Math.toIntExact(((long) outpostBounds.minZ() + outpostBounds.maxZ()) / 2L);
        RegionalSettlementPlan.Point unaligned = switch (direction) {
            // For NORTH, with city minZ 100, clearance 16 and outpost maxZ 20, z = 100 - 16 - 20 =
            // 64, so the shifted outpost maxZ lands at 84.
            case NORTH -> new RegionalSettlementPlan.Point(
                    Math.addExact(Math.subtractExact(cityCenterX, outpostCenterX), lateralOffset),
                    Math.subtractExact(Math.subtractExact(cityBounds.minZ(), clearance), outpostBounds.maxZ()));
            case EAST -> new RegionalSettlementPlan.Point(
                    Math.subtractExact(Math.addExact(cityBounds.maxX(), clearance), outpostBounds.minX()),
                    Math.addExact(Math.subtractExact(cityCenterZ, outpostCenterZ), lateralOffset));
            case SOUTH -> new RegionalSettlementPlan.Point(
                    Math.addExact(Math.subtractExact(cityCenterX, outpostCenterX), lateralOffset),
                    Math.subtractExact(Math.addExact(cityBounds.maxZ(), clearance), outpostBounds.minZ()));
            case WEST -> new RegionalSettlementPlan.Point(
                    Math.subtractExact(Math.subtractExact(cityBounds.minX(), clearance), outpostBounds.maxX()),
                    Math.addExact(Math.subtractExact(cityCenterZ, outpostCenterZ), lateralOffset));
        };
        return new RegionalSettlementPlan.Point(primaryNearestAligned(unaligned.x(), gridStep),
                primaryNearestAligned(unaligned.z(), gridStep));
    }

    /**
     * The tier sits above bit 48, x is sign-extended into the upper half, and z fills the low 32
     * bits unsigned. Masking to 31 bits keeps the id non-negative, as V8PrimaryOutpostDescriptor
     * requires. Distinct anchors can still share an id.
     */
    private static int primaryOutpostStableCandidateId(int tierRank, RegionalSettlementPlan.Point anchor) {
        return (int) CityWorldV3Math.mix64((((long) tierRank << 48)
                ^ ((long) anchor.x() << 32)
                ^ Integer.toUnsignedLong(anchor.z()))) & 0x7fff_ffff;
    }

    private static long primaryOutpostDomainTie(long worldSeed,
                                                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate outpost,
                                                RegionalSettlementPlan.Point anchor,
                                                String gatewayId) {
        return CityWorldV3Math.mix64(worldSeed
                ^ Long.rotateLeft(Integer.toUnsignedLong(anchor.x()), 17)
                ^ Long.rotateLeft(Integer.toUnsignedLong(anchor.z()), 41)
                ^ ((long) outpost.identity().layoutVariantOrdinal() << 7)
                ^ Integer.toUnsignedLong(Objects.requireNonNull(
                        gatewayId, "primary outpost gateway candidate id").hashCode()));
    }

    // Single-use permit: only the first call with phase 15 and marker -1 acquires it.
    static final class V8CoverageRepairPermit {
        private boolean available = true;

        /**
         * Returns true at most once per permit. A call that fails the count or floor test leaves
         * the permit available.
         */
        boolean tryAcquire(int locationCount, int coverageWitnessFloor) {
            if (!available || locationCount != 15 || coverageWitnessFloor != -1) {
                return false;
            }
            available = false;
            return true;
        }
    }

    /**
     * A negative squared distance is always rejected. Without a distance limit every start is
     * eligible. Otherwise the bound 1500*1500*4 = 9,000,000 allows distances up to 3,000.
     */
    static boolean v8CoverageRepairStartEligible(boolean distanceLimited, long distanceSquared) {
        if (distanceSquared < 0L) {
            throw new IllegalArgumentException("C3 v8 coverage-repair start distance is negative");
        }
        if (!distanceLimited) {
            return true;
        }
        long radius = 1500L;
        return distanceSquared <= Math.multiplyExact(Math.multiplyExact(radius, radius), 4L);
    }

    static V8BroadRoutingAdjacency v8BroadRoutingAdjacency(List<DynamicRegionalPlanner.UsableCell> usableCells,
                                                           RegionalGridRoutePlanner.RoutingGridView routingGrid) {
        return new V8BroadRoutingAdjacency(usableCells, routingGrid);
    }
    /**
     * Caches, per cell and per direction, whether the coarse edge between two usable cells is
     * safe. Caching happens only when the view is revision-stable and undirected; any other view
     * is asked again on every call.
     */
    static final class V8BroadRoutingAdjacency {
        /**
         * A directed state of 0 means the edge has not been checked yet, so SAFE and BLOCKED must
         * both stay non-zero.
         */
        private static final byte SAFE = 1;
        private static final byte BLOCKED = 2;

        private final RegionalGridRoutePlanner.RoutingGridView routingGrid;
        private final RegionalGridRoutePlanner.RevisionStableUndirectedRoutingGridView stableRoutingGrid;
        private final long routingRevision;
        private final long[] pointKeys;
        private final byte[] directedStates;

        private V8BroadRoutingAdjacency(
                List<DynamicRegionalPlanner.UsableCell> usableCells,
                RegionalGridRoutePlanner.RoutingGridView view
        ) {
            List<DynamicRegionalPlanner.UsableCell> copiedCells = List.copyOf(
                    Objects.requireNonNull(usableCells, "C3 v8 broad-routing usable cells"));
            routingGrid = Objects.requireNonNull(view, "C3 v8 broad-routing grid");
            // A null stable view turns caching off; directedStates is then empty and safeEdge
            // never indexes it.
            stableRoutingGrid = view instanceof RegionalGridRoutePlanner.RevisionStableUndirectedRoutingGridView stable ? stable : null;
            // The revision is captured once, and every later cached answer is tied to it.
            routingRevision = view.routingAuthorityRevision();
            pointKeys = new long[copiedCells.size()];
            for (int index = 0; index < pointKeys.length; index++) {
                RegionalSettlementPlan.Point point = Objects.requireNonNull(
                        copiedCells.get(index),
                        "C3 v8 broad-routing usable cell"
                ).point();
                pointKeys[index] = pointKey(point);
            }
            // Four slots per cell, one per direction 0..3. multiplyExact throws instead of
            // wrapping for very large cell lists.
            directedStates = stableRoutingGrid == null
                    ? new byte[0]
                    : new byte[Math.multiplyExact(pointKeys.length, 4)];
        }

        boolean safeEdge(
                BroadDistanceWorkspace workspace,
                int fromIndex,
                int direction,
                int toIndex
        ) {
            Objects.requireNonNull(workspace, "C3 v8 broad-routing workspace");
            // The workspace must describe the same cell list, by count, that this adjacency was
            // built from.
            if (fromIndex < 0 || fromIndex >= pointKeys.length
                    || toIndex < 0 || toIndex >= pointKeys.length
                    || direction < 0 || direction >= 4
                    || workspace.cellCount() != pointKeys.length) {
                throw new IllegalArgumentException(
                        "C3 v8 broad-routing edge escaped its cell authority");
            }
            RegionalSettlementPlan.Point fromPoint = workspace.cellAt(fromIndex).point();
            RegionalSettlementPlan.Point toPoint = workspace.cellAt(toIndex).point();
            // Indexes alone are not enough. The workspace points must match the keys captured at
            // construction, and toPoint must lie in the claimed direction from fromPoint.
            // Otherwise a cached slot could answer for a different edge.
            if (pointKey(fromPoint) != pointKeys[fromIndex]
                    || pointKey(toPoint) != pointKeys[toIndex]
                    || !matchesDirection(fromPoint, toPoint, direction)) {
                throw new IllegalArgumentException(
                        "C3 v8 broad-routing edge escaped its directed authority");
            }
            if (stableRoutingGrid == null) {
                return DynamicRegionalPlanner.safeC3CoarseEdge(routingGrid, fromPoint, toPoint);
            }
            // The revision is checked before reading the cache, so a stale SAFE or BLOCKED is
            // never returned after the grid changed.
            requireUnchangedV8RoutingAuthority(
                    routingRevision,
                    routingGrid.routingAuthorityRevision()
            );
            // The slot is fromIndex * 4 + direction. For example, cell 3 in direction 2 uses slot
            // 14.
            int edgeSlot = Math.addExact(Math.multiplyExact(fromIndex, 4), direction);
            byte state = directedStates[edgeSlot];
            if (state != 0) {
                return state == SAFE;
            }
            boolean safe = DynamicRegionalPlanner
                    .safeC3CoarseEdge(stableRoutingGrid, fromPoint, toPoint);
            // The revision is checked again after computing, so a result that raced with a grid
            // change is never stored.
            requireUnchangedV8RoutingAuthority(
                    routingRevision,
                    routingGrid.routingAuthorityRevision()
            );
            directedStates[edgeSlot] = safe ? SAFE : BLOCKED;
            return safe;
        }

        /**
         * This is an identity comparison: an equal but distinct view does not count as owned.
         */
        private boolean owns(RegionalGridRoutePlanner.RoutingGridView view) {
            return routingGrid == view;
        }

        /**
         * This is always 0 when caching is off, because directedStates is empty then.
         */
        int cachedDirectedEdgeCount() {
            int count = 0;
            for (byte state : directedStates) {
                if (state != 0) count++;
            }
            return count;
        }

        private static long pointKey(RegionalSettlementPlan.Point point) {
            // x fills the high 32 bits and z the low 32 bits. The mask stops a negative z from
            // sign-extending over x. For example, x = 1, z = -1 gives 0x00000001_FFFFFFFF.
            return ((long) point.x() << 32) | (point.z() & 0xffff_ffffL);
        }

        /**
         * Direction 0 is -x, 1 is +x, 2 is -z and 3 is +z. Only the sign of the offset is checked,
         * not a step length of one.
         */
        private static boolean matchesDirection(
                RegionalSettlementPlan.Point point,
                RegionalSettlementPlan.Point point1,
                int direction
        ) {
            // The subtraction is done in long so that extreme int coordinates cannot overflow.
            long dx = (long) point1.x() - point.x();
            long dz = (long) point1.z() - point.z();
            return switch (direction) {
                case 0 -> dx < 0 && dz == 0;
                case 1 -> dx > 0 && dz == 0;
                case 2 -> dx == 0 && dz < 0;
                case 3 -> dx == 0 && dz > 0;
                default -> false;
            };
        }
    }

    static V8CoverageDistanceIndex v8CoverageDistanceIndex(
            List<DynamicRegionalPlanner.UsableCell> usableCells
    ) {
        return new V8CoverageDistanceIndex(
                usableCells,
                4096
        );
    }

    static V8CoverageDistanceIndex v8CoverageDistanceIndex(
            List<DynamicRegionalPlanner.UsableCell> usableCells,
            int cacheCapacity
    ) {
        return new V8CoverageDistanceIndex(usableCells, cacheCapacity);
    }

    /**
     * Holds, per placed envelope, the squared distance from that envelope to every cell, in an LRU
     * bounded by entry count and by payload size.
     */
    static final class V8CoverageDistanceIndex {
        private final RegionalSettlementPlan.Point[] cellPoints;
        private final int maximumCacheEntries;
        private final LinkedHashMap<LocalPlaceEnvelope.PlacedEnvelope, long[]>
                distancesByEnvelope = new LinkedHashMap<>(16, 0.75F, true);
        private long cacheHits;
        private long cacheMisses;
        private long cacheEvictions;
        private long physicalDistanceChecks;

        private V8CoverageDistanceIndex(
                List<DynamicRegionalPlanner.UsableCell> usableCells,
                int cacheCapacity
        ) {
            List<DynamicRegionalPlanner.UsableCell> copiedCells = List.copyOf(
                    Objects.requireNonNull(usableCells, "C3 v8 coverage-distance cells"));
            if (copiedCells.isEmpty()) {
                throw new IllegalArgumentException(
                        "C3 v8 coverage-distance index requires cells");
            }
            if (cacheCapacity < 1) {
                throw new IllegalArgumentException(
                        "C3 v8 coverage-distance cache requires a positive capacity");
            }
            cellPoints = new RegionalSettlementPlan.Point[copiedCells.size()];
            for (int index = 0; index < copiedCells.size(); index++) {
                cellPoints[index] = Objects.requireNonNull(
                        copiedCells.get(index),
                        "C3 v8 coverage-distance cell"
                ).point();
            }
            // Entries are capped at 33554432 bytes divided by 8 bytes per cell, then at
            // cacheCapacity. With 1000 cells that is 4194 entries, so the default capacity of 4096
            // applies. Above 4194304 cells the cap drops to 0 and construction fails.
            maximumCacheEntries = Math.toIntExact(Math.min(
                    cacheCapacity,
                    33554432L
                            / Math.multiplyExact((long) cellPoints.length, Long.BYTES)
            ));
            if (maximumCacheEntries < 1) {
                throw new IllegalArgumentException(
                        "C3 v8 coverage-distance domain exceeds the bounded cache payload");
            }
        }

        Optional<RegionalSettlementPlan.Point> updateAndFindWitness(
                long[] nearestSquaredDistances,
                LocalPlaceEnvelope.PlacedEnvelope envelope
        ) {
            Objects.requireNonNull(
                    nearestSquaredDistances,
                    "C3 v8 coverage-distance nearest values"
            );
            Objects.requireNonNull(envelope, "C3 v8 coverage-distance envelope");
            if (nearestSquaredDistances.length != cellPoints.length) {
                throw new IllegalArgumentException(
                        "C3 v8 coverage-distance domain drifted");
            }
            long[] envelopeDistances = distancesByEnvelope.get(envelope);
            if (envelopeDistances == null) {
                cacheMisses = Math.incrementExact(cacheMisses);
                // On a miss with a full cache, the evicted entry's array is reused for the new
                // envelope. This is valid because the loop below overwrites every slot.
                if (distancesByEnvelope.size() == maximumCacheEntries) {
                    Iterator<Map.Entry<LocalPlaceEnvelope.PlacedEnvelope, long[]>> iterator =
                            distancesByEnvelope.entrySet().iterator();
                    if (!iterator.hasNext()) {
                        throw new IllegalStateException(
                                "C3 v8 coverage-distance LRU lost its eldest entry");
                    }
                    envelopeDistances = iterator.next().getValue();
                    iterator.remove();
                    cacheEvictions = Math.incrementExact(cacheEvictions);
                } else {
                    // A new array is allocated only while the cache is below its cap.
                    envelopeDistances = new long[cellPoints.length];
                }
                for (int index = 0; index < cellPoints.length; index++) {
                    RegionalSettlementPlan.Point point = cellPoints[index];
                    envelopeDistances[index] = envelope.squaredDistanceTo(point.x(), point.z());
                }
                // Counts every distance evaluation, including those for envelopes that were
                // evicted and are now being recomputed.
                physicalDistanceChecks = Math.addExact(
                        physicalDistanceChecks,
                        cellPoints.length
                );
                distancesByEnvelope.put(envelope, envelopeDistances);
            } else {
                cacheHits = Math.incrementExact(cacheHits);
            }
            // Only cells strictly beyond this squared distance can become a witness.
            long bestDistance = 2250000L;
            RegionalSettlementPlan.Point witness = null;
            for (int index = 0; index < cellPoints.length; index++) {
                RegionalSettlementPlan.Point point = cellPoints[index];
                long distance = envelopeDistances[index];
                // The caller's array is updated in place. Across calls it holds, for each cell,
                // the minimum squared distance to any envelope passed so far.
                long nearest = Math.min(nearestSquaredDistances[index], distance);
                nearestSquaredDistances[index] = nearest;
                // The witness is the cell whose nearest envelope is farthest away. Equal distances
                // go to whichever point pointBefore orders first, so the result does not depend on
                // iteration order. A cell exactly at the threshold never starts a witness, because
                // the first match needs a strictly greater distance.
                if (nearest > bestDistance
                        || nearest == bestDistance && witness != null
                        && pointBefore(point, witness)) {
                    bestDistance = nearest;
                    witness = point;
                }
            }
            // Empty means every cell is within the threshold of some envelope seen so far.
            return Optional.ofNullable(witness);
        }

        /**
         * Feeds the prefix envelopes in order into a fresh nearest-distance array. Returns the
         * first count, at least prefixLength, after which no witness remains, or -1 if the whole
         * prefix leaves a witness. Nearest values only shrink, so once no witness remains it stays
         * that way. For example, if coverage is reached after 2 envelopes and prefixLength is 3,
         * the result is 3.
         */
        int coverageWitnessFloor(
                List<LocalPlaceEnvelope.PlacedEnvelope> prefix,
                int prefixLength
        ) {
            List<LocalPlaceEnvelope.PlacedEnvelope> copiedPrefix = List.copyOf(
                    Objects.requireNonNull(prefix, "C3 v8 coverage-distance prefix"));
            if (prefixLength < 1 || prefixLength > copiedPrefix.size()
                    || cellPoints.length < prefixLength) {
                throw new IllegalArgumentException(
                        "C3 v8 coverage-distance floor bounds drifted");
            }
            long[] nearest = new long[cellPoints.length];
            // Long.MAX_VALUE stands for "no envelope yet", so the first envelope's distance always
            // replaces it.
            Arrays.fill(nearest, Long.MAX_VALUE);
            for (int index = 0; index < copiedPrefix.size(); index++) {
                Optional<RegionalSettlementPlan.Point> witness = updateAndFindWitness(
                        nearest,
                        copiedPrefix.get(index)
                );
                // Envelopes before prefixLength are still applied, because they contribute to the
                // nearest distances.
                if (index + 1 >= prefixLength && witness.isEmpty()) {
                    return index + 1;
                }
            }
            return -1;
        }

        int maximumCacheEntries() {
            return maximumCacheEntries;
        }

        int cachedEnvelopeCount() {
            return distancesByEnvelope.size();
        }

        long cacheHits() {
            return cacheHits;
        }

        long cacheMisses() {
            return cacheMisses;
        }

        long cacheEvictions() {
            return cacheEvictions;
        }

        long physicalDistanceChecks() {
            return physicalDistanceChecks;
        }
    }

    /**
     * Lazily computes the squared distance from each candidate envelope to one fixed witness
     * point. The computed bits separate "not computed yet" from a real distance of 0.
     */
    static final class V8CoverageCandidateDistances {
        private final V8CoverageGapIndex owner;
        private final List<LocalPlaceEnvelope.PlacedEnvelope> candidates;
        private final RegionalSettlementPlan.Point witness;
        private final long[] distances;
        private final BitSet computed;

        private V8CoverageCandidateDistances(
                V8CoverageGapIndex index,
                List<LocalPlaceEnvelope.PlacedEnvelope> candidates,
                RegionalSettlementPlan.Point witness
        ) {
            owner = Objects.requireNonNull(index, "C3 v8 candidate-distance owner");
            this.candidates = Objects.requireNonNull(
                    candidates,
                    "C3 v8 candidate-distance candidates"
            );
            this.witness = Objects.requireNonNull(
                    witness,
                    "C3 v8 candidate-distance witness"
            );
            distances = new long[candidates.size()];
            computed = new BitSet(candidates.size());
        }

        int size() {
            return candidates.size();
        }

        long distanceAt(int candidateIndex) {
            if (candidateIndex < 0 || candidateIndex >= candidates.size()) {
                throw new IllegalArgumentException(
                        "C3 v8 candidate-distance index drifted");
            }
            if (!computed.get(candidateIndex)) {
                LocalPlaceEnvelope.PlacedEnvelope envelope = candidates.get(candidateIndex);
                distances[candidateIndex] = envelope.squaredDistanceTo(
                        witness.x(),
                        witness.z()
                );
                computed.set(candidateIndex);
                // Only first-time evaluations are counted, on the owning index.
                owner.recordCandidateDistanceCheck();
            }
            return distances[candidateIndex];
        }
    }

    /**
     * Defaults: capacity 4096, a 33554432-byte candidate-distance payload budget and 4096
     * candidate-distance entries.
     */
    static V8CoverageGapIndex v8CoverageGapIndex(
            List<? extends List<LocalPlaceEnvelope.PlacedEnvelope>> partitionCandidates
    ) {
        return new V8CoverageGapIndex(
                partitionCandidates,
                4096,
                33554432L,
                4096
        );
    }

    static V8CoverageGapIndex v8CoverageGapIndex(
            List<? extends List<LocalPlaceEnvelope.PlacedEnvelope>> partitionCandidates,
            int cacheCapacity
    ) {
        return new V8CoverageGapIndex(
                partitionCandidates,
                cacheCapacity,
                33554432L,
                4096
        );
    }

    static V8CoverageGapIndex v8CoverageGapIndex(
            List<? extends List<LocalPlaceEnvelope.PlacedEnvelope>> partitionCandidates,
            int cacheCapacity,
            long payloadBudgetBytes,
            int entryLimit
    ) {
        return new V8CoverageGapIndex(
                partitionCandidates,
                cacheCapacity,
                payloadBudgetBytes,
                entryLimit
        );
    }

    /**
     * Groups candidate envelopes into partitions and caches lazy candidate-to-witness distance
     * vectors in an LRU bounded by entry count and by estimated payload bytes.
     */
    static final class V8CoverageGapIndex {
        private static final int MINIMUM_GAP_BLOCKS = 96;

        private final List<Partition> partitions;
        private final long maximumCandidateDistanceCachePayloadBytes;
        private final int maximumCandidateDistanceCacheEntries;
        private final LinkedHashMap<CandidateDistanceKey, CandidateDistanceCacheEntry>
                candidateDistancesByKey = new LinkedHashMap<>(16, 0.75F, true);
        private long candidateDistanceCachePayloadBytes;
        private long candidateDistanceCacheHits;
        private long candidateDistanceCacheMisses;
        private long candidateDistanceCacheEvictions;
        private long physicalCandidateDistanceChecks;
        private long gapConflictCacheHits;
        private long gapConflictCacheMisses;
        private long gapConflictCacheEvictions;

        private record CandidateDistanceKey(
                int partitionIndex,
                RegionalSettlementPlan.Point witness
        ) {
            private CandidateDistanceKey {
                Objects.requireNonNull(witness, "C3 v8 candidate-distance cache witness");
            }
        }

        private record CandidateDistanceCacheEntry(
                V8CoverageCandidateDistances distances,
                long payloadBytes
        ) {
            private CandidateDistanceCacheEntry {
                Objects.requireNonNull(
                        distances,
                        "C3 v8 candidate-distance cache vector"
                );
                if (payloadBytes < 0L) {
                    throw new IllegalArgumentException(
                            "C3 v8 candidate-distance cache payload drifted");
                }
            }
        }

        private V8CoverageGapIndex(
                List<? extends List<LocalPlaceEnvelope.PlacedEnvelope>>
                        partitionCandidates,
                int cacheCapacity,
                long maximumCandidateDistanceCachePayloadBytes,
                int maximumCandidateDistanceCacheEntries
        ) {
            Objects.requireNonNull(partitionCandidates, "C3 v8 coverage-gap partitions");
            if (partitionCandidates.isEmpty()) {
                throw new IllegalArgumentException(
                        "C3 v8 coverage-gap index requires partitions");
            }
            if (cacheCapacity < 1) {
                throw new IllegalArgumentException(
                        "C3 v8 coverage-gap cache requires a positive capacity");
            }
            // A budget of 0 is allowed. In that case only zero-length vectors, whose estimated
            // payload is 0, can be cached.
            if (maximumCandidateDistanceCachePayloadBytes < 0L) {
                throw new IllegalArgumentException(
                        "C3 v8 candidate-distance cache requires a non-negative payload");
            }
            if (maximumCandidateDistanceCacheEntries < 1) {
                throw new IllegalArgumentException(
                        "C3 v8 candidate-distance cache requires a positive capacity");
            }
            ArrayList<Partition> partitionList =
                    new ArrayList<>(partitionCandidates.size());
            for (List<LocalPlaceEnvelope.PlacedEnvelope> candidates : partitionCandidates) {
                // Every partition gets its own copy of its candidates and the same cacheCapacity.
                partitionList.add(new Partition(
                        List.copyOf(Objects.requireNonNull(
                                candidates,
                                "C3 v8 coverage-gap partition"
                        )),
                        cacheCapacity
                ));
            }
            partitions = List.copyOf(partitionList);
            this.maximumCandidateDistanceCachePayloadBytes =
                    maximumCandidateDistanceCachePayloadBytes;
            this.maximumCandidateDistanceCacheEntries =
                    maximumCandidateDistanceCacheEntries;
        }

        int partitionCount() {
            return partitions.size();
        }

        int partitionSize(int partitionIndex) {
            if (partitionIndex < 0 || partitionIndex >= partitions.size()) {
                throw new IllegalArgumentException(
                        "C3 v8 coverage-gap partition index drifted");
            }
            return partitions.get(partitionIndex).candidates().size();
        }

        V8CoverageCandidateDistances candidateDistances(
                int partitionIndex,
                RegionalSettlementPlan.Point witness
        ) {
            if (partitionIndex < 0 || partitionIndex >= partitions.size()) {
                throw new IllegalArgumentException(
                        "C3 v8 candidate-distance partition index drifted");
            }
            Objects.requireNonNull(witness, "C3 v8 candidate-distance witness");
            Partition partition = partitions.get(partitionIndex);
            CandidateDistanceKey key = new CandidateDistanceKey(
                    partitionIndex,
                    witness
            );
            // The key is the partition index plus the witness point. A hit returns the same
            // instance, so distances computed lazily on it are shared by every caller with that
            // key.
            CandidateDistanceCacheEntry entry = candidateDistancesByKey.get(key);
            if (entry != null) {
                candidateDistanceCacheHits = Math.incrementExact(candidateDistanceCacheHits);
                return entry.distances();
            }
            candidateDistanceCacheMisses = Math.incrementExact(candidateDistanceCacheMisses);
            V8CoverageCandidateDistances distances = new V8CoverageCandidateDistances(
                    this,
                    partition.candidates(),
                    witness
            );
            long candidateDistanceVectorPayloadBytes =
                    candidateDistanceVectorPayloadBytes(distances.size());
            // A vector larger than the entire budget is returned uncached and evicts nothing.
            // Repeated calls for it therefore recompute lazily from scratch.
            if (candidateDistanceVectorPayloadBytes
                    > maximumCandidateDistanceCachePayloadBytes) {
                return distances;
            }
            // Eviction continues until both limits leave room. The comparison subtracts from the
            // budget instead of adding to the current payload. This cannot overflow, because the
            // new payload is at most the budget here.
            while (candidateDistancesByKey.size() >= maximumCandidateDistanceCacheEntries
                    || candidateDistanceCachePayloadBytes
                    > maximumCandidateDistanceCachePayloadBytes - candidateDistanceVectorPayloadBytes) {
                Iterator<Map.Entry<CandidateDistanceKey, CandidateDistanceCacheEntry>>
                        iterator = candidateDistancesByKey.entrySet().iterator();
                if (!iterator.hasNext()) {
                    throw new IllegalStateException(
                            "C3 v8 candidate-distance LRU lost its eldest entry");
                }
                CandidateDistanceCacheEntry value = iterator.next().getValue();
                // The reduced payload is computed before the removal, so an overflow exception
                // leaves the map and the byte counter consistent.
                long reducedPayload = Math.subtractExact(
                        candidateDistanceCachePayloadBytes,
                        value.payloadBytes()
                );
                iterator.remove();
                candidateDistanceCachePayloadBytes = reducedPayload;
                candidateDistanceCacheEvictions = Math.incrementExact(
                        candidateDistanceCacheEvictions);
            }
            // The sum is computed before put, so an overflow throws before the map changes.
            long newPayload = Math.addExact(
                    candidateDistanceCachePayloadBytes,
                    candidateDistanceVectorPayloadBytes
            );
            // The key missed the get above, so finding a previous value would mean the map and the
            // counters disagree.
            if (candidateDistancesByKey.put(
                    key,
                    new CandidateDistanceCacheEntry(
                            distances,
                            candidateDistanceVectorPayloadBytes
                    )
            ) != null) {
                throw new IllegalStateException(
                        "C3 v8 candidate-distance LRU duplicated a key");
            }
            candidateDistanceCachePayloadBytes = newPayload;
            return distances;
        }

        /**
         * Estimated bytes for one vector: 8 per long distance plus 8 per 64-bit word of the
         * computed BitSet. For example, 100 candidates give 800 + 2 * 8 = 816 bytes.
         */
        private static long candidateDistanceVectorPayloadBytes(
                int candidateCount
        ) {
            if (candidateCount < 0) {
                throw new IllegalArgumentException(
                        "C3 v8 candidate-distance vector size drifted");
            }
            return Math.addExact(
                    Math.multiplyExact((long) candidateCount, Long.BYTES),
                    Math.multiplyExact(
                            (candidateCount + 64L - 1L) / 64L,
                            Long.BYTES
                    )
            );
        }

        long candidateDistanceCachePayloadBytes() {
            return candidateDistanceCachePayloadBytes;
        }

        long candidateDistanceCacheHits() {
            return candidateDistanceCacheHits;
        }

        long candidateDistanceCacheMisses() {
            return candidateDistanceCacheMisses;
        }

        long candidateDistanceCacheEvictions() {
            return candidateDistanceCacheEvictions;
        }

        int cachedCandidateDistanceEntries() {
            return candidateDistancesByKey.size();
        }

        long physicalCandidateDistanceChecks() {
            return physicalCandidateDistanceChecks;
        }

        private void recordCandidateDistanceCheck() {
            physicalCandidateDistanceChecks = Math.incrementExact(
                    physicalCandidateDistanceChecks);
        }

        /**
         * Returns the union of candidates that conflict with each prefix envelope, skipping the
         * prefix entry at replacedSlot. The candidate at candidateIndex is also marked blocked. A
         * value of -1 in either slot means nothing is skipped or pre-marked.
         */
        BitSet blockedCandidateIndexes(
                int partitionIndex,
                List<LocalPlaceEnvelope.PlacedEnvelope> prefix,
                int replacedSlot,
                int candidateIndex
        ) {
            if (partitionIndex < 0 || partitionIndex >= partitions.size()) {
                throw new IllegalArgumentException(
                        "C3 v8 coverage-gap partition index drifted");
            }
            List<LocalPlaceEnvelope.PlacedEnvelope> prefixCopy = List.copyOf(
                    Objects.requireNonNull(prefix, "C3 v8 coverage-gap prefix"));
            if (replacedSlot < -1 || replacedSlot >= prefixCopy.size()) {
                throw new IllegalArgumentException(
                        "C3 v8 coverage-gap replacement slot drifted");
            }
            Partition partition = partitions.get(partitionIndex);
            if (candidateIndex < -1 || candidateIndex >= partition.candidates().size()) {
                throw new IllegalArgumentException(
                        "C3 v8 coverage-gap candidate identity drifted");
            }
            BitSet blocked = new BitSet(partition.candidates().size());
            if (candidateIndex >= 0) blocked.set(candidateIndex);
            for (int prefixIndex = 0; prefixIndex < prefixCopy.size(); prefixIndex++) {
                if (prefixIndex == replacedSlot) continue;
                blocked.or(partition.conflictingCandidateIndexes(
                        this,
                        Objects.requireNonNull(
                                prefixCopy.get(prefixIndex),
                                "C3 v8 coverage-gap selected envelope"
                        )
                ));
            }
            return blocked;
        }

        BitSet overlappingCandidateIndexes(
                int partitionIndex,
                LocalPlaceEnvelope.PlacedEnvelope envelope
        ) {
            if (partitionIndex < 0 || partitionIndex >= partitions.size()) {
                throw new IllegalArgumentException(
                        "C3 v8 road-overlap partition index drifted");
            }
            return partitions.get(partitionIndex).overlappingCandidateIndexes(
                    Objects.requireNonNull(
                            envelope,
                            "C3 v8 road-overlap selected envelope"
                    )
            );
        }

        LocalPlaceEnvelope.PlacedEnvelope candidateEnvelope(
                int partitionIndex,
                int candidateIndex
        ) {
            if (partitionIndex < 0 || partitionIndex >= partitions.size()) {
                throw new IllegalArgumentException(
                        "C3 v8 exact-conflict partition index drifted");
            }
            List<LocalPlaceEnvelope.PlacedEnvelope> candidates =
                    partitions.get(partitionIndex).candidates();
            if (candidateIndex < 0 || candidateIndex >= candidates.size()) {
                throw new IllegalArgumentException(
                        "C3 v8 exact-conflict candidate index drifted");
            }
            return candidates.get(candidateIndex);
        }

        BitSet exactConflictingCandidateIndexes(
                int partitionIndex,
                LocalPlaceEnvelope.PlacedEnvelope envelope,
                LazyCumulativeWorkBudget budget
        ) {
            return exactConflictingCandidateIndexes(
                    partitionIndex,
                    envelope,
                    budget,
                    null
            );
        }

        /**
         * The cache may be null. The shorter overload passes null.
         */
        BitSet exactConflictingCandidateIndexes(
                int partitionIndex,
                LocalPlaceEnvelope.PlacedEnvelope envelope,
                LazyCumulativeWorkBudget budget,
                V8CoverageExactSeparationCache cache
        ) {
            if (partitionIndex < 0 || partitionIndex >= partitions.size()) {
                throw new IllegalArgumentException(
                        "C3 v8 exact-conflict partition index drifted");
            }
            return partitions.get(partitionIndex).exactConflictingCandidateIndexes(
                    Objects.requireNonNull(
                            envelope,
                            "C3 v8 exact-conflict selected envelope"
                    ),
                    Objects.requireNonNull(
                            budget,
                            "C3 v8 exact-conflict work authority"
                    ),
                    cache
            );
        }

        BitSet exactOverlappingCandidateIndexes(
                int partitionIndex,
                LocalPlaceEnvelope.PlacedEnvelope envelope,
                LazyCumulativeWorkBudget budget
        ) {
            return exactOverlappingCandidateIndexes(
                    partitionIndex,
                    envelope,
                    budget,
                    null
            );
        }

        /**
         * The cache may be null. The shorter overload passes null.
         */
        BitSet exactOverlappingCandidateIndexes(
                int partitionIndex,
                LocalPlaceEnvelope.PlacedEnvelope envelope,
                LazyCumulativeWorkBudget budget,
                V8CoverageExactSeparationCache cache
        ) {
            if (partitionIndex < 0 || partitionIndex >= partitions.size()) {
                throw new IllegalArgumentException(
                        "C3 v8 exact-overlap partition index drifted");
            }
            return partitions.get(partitionIndex)
                    .exactOverlappingCandidateIndexes(
                            Objects.requireNonNull(
                                    envelope,
                                    "C3 v8 exact-overlap selected envelope"
                            ),
                            Objects.requireNonNull(
                                    budget,
                                    "C3 v8 exact-overlap work authority"
                            ),
                            cache
                    );
        }

        long gapConflictCacheHits() {
            return gapConflictCacheHits;
        }

        long gapConflictCacheMisses() {
            return gapConflictCacheMisses;
        }

        long gapConflictCacheEvictions() {
            return gapConflictCacheEvictions;
        }

        int cachedGapConflictEntries(int partition) {
            if (partition < 0 || partition >= partitions.size()) {
                throw new IllegalArgumentException("C3 v8 coverage-gap partition index drifted");
            }
            return partitions.get(partition).gapConflictsBySelected.size();
        }

        BitSet zeroDistanceCandidateIndexes(int partition, RegionalSettlementPlan.Point center) {
            if (partition < 0 || partition >= partitions.size()) {
                throw new IllegalArgumentException("C3 v8 coverage-zero partition index drifted");
            }
            // Cloned so callers cannot change the partition's cached witness result.
            return (BitSet) partitions.get(partition)
                    .zeroDistanceCandidateIndexes(Objects.requireNonNull(center, "C3 v8 coverage-zero witness"))
                    .clone();
        }

        private static final class Partition {
            private final List<LocalPlaceEnvelope.PlacedEnvelope> candidates;
            private final int[] indexesByMinimumX;
            private final long maximumXSpan;
            private final int maximumGapConflictCacheEntries;
            // Access-ordered so the first entry is the least recently used one.
            private final LinkedHashMap<LocalPlaceEnvelope.PlacedEnvelope, BitSet> gapConflictsBySelected = new LinkedHashMap<>(16, 0.75F, true);
            private final Map<RegionalSettlementPlan.Point, BitSet> zeroDistanceCandidatesByWitness = new HashMap<>();

            private Partition(List<LocalPlaceEnvelope.PlacedEnvelope> candidates, int maximumGapConflictCacheEntries) {
                // The candidate list is copied, so sorted positions stay valid if the caller's
                // list changes.
                this.candidates = List.copyOf(candidates);
                this.maximumGapConflictCacheEntries = maximumGapConflictCacheEntries;
                Integer[] proposedIndexes = new Integer[candidates.size()];
                long largestSpan = 0L;
                for (int index = 0; index < candidates.size(); index++) {
                    LocalPlaceEnvelope.PlacedEnvelope placed = Objects.requireNonNull(candidates.get(index), "C3 v8 coverage-gap candidate envelope");
                    LocalPlaceEnvelope.Bounds bounds = placed.bounds();
                    proposedIndexes[index] = index;
                    // Widened to long so maxX - minX cannot overflow int for extreme coordinates.
                    largestSpan = Math.max(largestSpan, (long) bounds.maxX() - bounds.minX());
                }
                // Ties on minX fall back to the original index, so the scan order is deterministic
                // for equal coordinates.
                Arrays.sort(proposedIndexes, Comparator
                        .comparingInt((Integer index) -> candidates.get(index).bounds().minX())
                        .thenComparingInt(Integer::intValue));
                indexesByMinimumX = new int[proposedIndexes.length];
                for (int sortedIndex = 0; sortedIndex < proposedIndexes.length; sortedIndex++) {
                    indexesByMinimumX[sortedIndex] = proposedIndexes[sortedIndex];
                }
                maximumXSpan = largestSpan;
            }

            private List<LocalPlaceEnvelope.PlacedEnvelope> candidates() {
                return candidates;
            }

            private int[] indexesByMinimumX() {
                return indexesByMinimumX;
            }

            private long maximumXSpan() {
                return maximumXSpan;
            }

            private BitSet conflictingCandidateIndexes(
                    V8CoverageGapIndex metrics,
                    LocalPlaceEnvelope.PlacedEnvelope proposed
            ) {
                BitSet cached = gapConflictsBySelected.get(proposed);
                if (cached != null) {
                    // incrementExact makes a counter overflow throw instead of wrapping.
                    metrics.gapConflictCacheHits = Math.incrementExact(metrics.gapConflictCacheHits);
                    // The cached set is returned without a copy and is shared with the cache.
                    return cached;
                }
                metrics.gapConflictCacheMisses = Math.incrementExact(metrics.gapConflictCacheMisses);
                BitSet conflicts;
                // The cap is compared only for equality, so the map never grows past it. A cap of
                // zero reaches this branch with an empty map and throws.
                if (gapConflictsBySelected.size() == maximumGapConflictCacheEntries) {
                    // Evict the eldest entry and reuse its bit set.
                    Iterator<Map.Entry<LocalPlaceEnvelope.PlacedEnvelope, BitSet>> iterator = gapConflictsBySelected.entrySet().iterator();
                    if (!iterator.hasNext()) {
                        throw new IllegalStateException("C3 v8 coverage-gap LRU lost its eldest entry");
                    }
                    Map.Entry<LocalPlaceEnvelope.PlacedEnvelope, BitSet> rejected = iterator.next();
                    // The evicted bit set is cleared and refilled for the new key. A set returned
                    // earlier for the evicted envelope changes under its holder, so callers must
                    // not keep or mutate returned sets across later calls.
                    conflicts = rejected.getValue();
                    iterator.remove();
                    conflicts.clear();
                    metrics.gapConflictCacheEvictions =
                            Math.incrementExact(metrics.gapConflictCacheEvictions);
                } else {
                    conflicts = new BitSet(candidates.size());
                }
                LocalPlaceEnvelope.Bounds bounds = proposed.bounds();
                // A candidate conflicts only if its maxX reaches proposed.minX - 95. Since
                // candidates are sorted by minX, not maxX, the lower bound is widened by the
                // widest span seen. For example, minX 1000 and span 40 start the scan at minX 865.
                // Candidates starting past maxX + 95 are at least 96 blocks away.
                long minimumXWindow = bounds.minX() - 95L - maximumXSpan;
                long maximumXWindow = bounds.maxX() + 96L - 1L;
                int first = lowerBoundMinimumX(minimumXWindow);
                int limit = upperBoundMinimumX(maximumXWindow);
                long minimumZWindow = bounds.minZ() - 95L;
                long maximumZWindow = bounds.maxZ() + 96L - 1L;
                for (int offset = first; offset < limit; offset++) {
                    int candidateIndex = indexesByMinimumX[offset];
                    LocalPlaceEnvelope.PlacedEnvelope candidate = candidates.get(candidateIndex);
                    LocalPlaceEnvelope.Bounds candidateBounds = candidate.bounds();
                    // The widened X window admits candidates whose maxX still falls short, so the
                    // real right edge is rechecked here before the costlier gap test.
                    if (candidateBounds.maxX() < bounds.minX() - 95L
                            || candidateBounds.maxZ() < minimumZWindow
                            || candidateBounds.minZ() > maximumZWindow) {
                        continue;
                    }
                    if (!candidate.hasMinimumGap(proposed, 96)) {
                        conflicts.set(candidateIndex);
                    }
                }
                // Inserting marks this entry most recently used, so it is evicted last.
                gapConflictsBySelected.put(proposed, conflicts);
                return conflicts;
            }

            private BitSet overlappingCandidateIndexes(LocalPlaceEnvelope.PlacedEnvelope proposed) {
                BitSet overlaps = new BitSet(candidates.size());
                LocalPlaceEnvelope.Bounds bounds = proposed.bounds();
                long minimumXWindow = bounds.minX() - maximumXSpan;
                long maximumXWindow = bounds.maxX();
                int first = lowerBoundMinimumX(minimumXWindow);
                int limit = upperBoundMinimumX(maximumXWindow);
                for (int offset = first; offset < limit; offset++) {
                    int candidateIndex = indexesByMinimumX[offset];
                    LocalPlaceEnvelope.PlacedEnvelope candidate = candidates.get(candidateIndex);
                    LocalPlaceEnvelope.Bounds candidateBounds = candidate.bounds();
                    if (candidateBounds.maxX() < bounds.minX()
                            || candidateBounds.maxZ() < bounds.minZ()
                            || candidateBounds.minZ() > bounds.maxZ()) {
                        continue;
                    }
                    if (candidate.overlaps(proposed)) {
                        overlaps.set(candidateIndex);
                    }
                }
                return overlaps;
            }

            /**
             * Same window and filters as conflictingCandidateIndexes, but uncached and budgeted,
             * with each gap test routed through exactHasMinimumGap.
             */
            private BitSet exactConflictingCandidateIndexes(
                    LocalPlaceEnvelope.PlacedEnvelope proposed,
                    LazyCumulativeWorkBudget budget,
                    V8CoverageExactSeparationCache separations
            ) {
                LocalPlaceEnvelope.Bounds bounds = proposed.bounds();
                long minimumXWindow = bounds.minX() - 95L - maximumXSpan;
                long maximumXWindow = bounds.maxX() + 96L - 1L;
                // Charged once for each bound search, so the budget reflects work done even when
                // the window turns out empty.
                recordExactBinarySearchWork(budget);
                int first = lowerBoundMinimumX(minimumXWindow);
                int limit = upperBoundMinimumX(maximumXWindow);
                long minimumZWindow = bounds.minZ() - 95L;
                long maximumZWindow = bounds.maxZ() + 96L - 1L;
                // Charged once per query for the result bit set, before any candidate is visited.
                budget.record(
                        v8CoverageExactCandidateWords(candidates.size()),
                        V8CoverageExactWorkKind.GEOMETRY
                );
                BitSet conflicts = new BitSet(candidates.size());
                for (int offset = first; offset < limit; offset++) {
                    // Each candidate in the X window is charged, including those the Z and maxX
                    // checks then skip.
                    budget.record(1L, V8CoverageExactWorkKind.GEOMETRY);
                    int candidateIndex = indexesByMinimumX[offset];
                    LocalPlaceEnvelope.PlacedEnvelope candidate = candidates.get(candidateIndex);
                    LocalPlaceEnvelope.Bounds candidateBounds = candidate.bounds();
                    if (candidateBounds.maxX() < bounds.minX() - 95L
                            || candidateBounds.maxZ() < minimumZWindow
                            || candidateBounds.minZ() > maximumZWindow) {
                        continue;
                    }
                    if (!exactHasMinimumGap(
                            candidate,
                            proposed,
                            96,
                            budget,
                            separations
                    )) {
                        conflicts.set(candidateIndex);
                    }
                }
                return conflicts;
            }

            private BitSet exactOverlappingCandidateIndexes(
                    LocalPlaceEnvelope.PlacedEnvelope proposed,
                    LazyCumulativeWorkBudget budget,
                    V8CoverageExactSeparationCache separations
            ) {
                LocalPlaceEnvelope.Bounds bounds = proposed.bounds();
                long minimumXWindow = bounds.minX() - maximumXSpan;
                long maximumXWindow = bounds.maxX();
                recordExactBinarySearchWork(budget);
                int first = lowerBoundMinimumX(minimumXWindow);
                int limit = upperBoundMinimumX(maximumXWindow);
                budget.record(
                        v8CoverageExactCandidateWords(candidates.size()),
                        V8CoverageExactWorkKind.GEOMETRY
                );
                BitSet overlaps = new BitSet(candidates.size());
                for (int offset = first; offset < limit; offset++) {
                    budget.record(1L, V8CoverageExactWorkKind.GEOMETRY);
                    int candidateIndex = indexesByMinimumX[offset];
                    LocalPlaceEnvelope.PlacedEnvelope candidate = candidates.get(candidateIndex);
                    LocalPlaceEnvelope.Bounds candidateBounds = candidate.bounds();
                    if (candidateBounds.maxX() < bounds.minX()
                            || candidateBounds.maxZ() < bounds.minZ()
                            || candidateBounds.minZ() > bounds.maxZ()) {
                        continue;
                    }
                    // Failing a one-block gap counts as overlap here, where the fast path asks
                    // overlaps() instead.
                    if (!exactHasMinimumGap(candidate, proposed, 1, budget, separations)) {
                        overlaps.set(candidateIndex);
                    }
                }
                return overlaps;
            }

            // Charges two comparisons per step of a binary search over the sorted indexes.
            private void recordExactBinarySearchWork(LazyCumulativeWorkBudget budget) {
                // Counts the halvings of length + 1 down to 1, one per binary-search step. Seven
                // candidates give widths 8, 4, 2, 1, which is three steps and six charged
                // comparisons. An empty partition charges nothing for this step.
                int comparisons = 0;
                for (int width = Math.addExact(indexesByMinimumX.length, 1);
                     width > 1;
                     width = (width + 1) >>> 1) {
                    comparisons = Math.incrementExact(comparisons);
                }
                budget.record(
                        Math.multiplyExact(2L, comparisons),
                        V8CoverageExactWorkKind.GEOMETRY
                );
            }

            private static boolean exactHasMinimumGap(
                    LocalPlaceEnvelope.PlacedEnvelope first,
                    LocalPlaceEnvelope.PlacedEnvelope second,
                    int minimumSeparationBlocks,
                    LazyCumulativeWorkBudget budget,
                    V8CoverageExactSeparationCache separations
            ) {
                // A shared separation cache takes precedence when given. Without one, every word
                // the envelope reports is charged as GEOMETRY whatever kind it names.
                if (separations != null) {
                    return separations.separatedAtLeast(
                            first,
                            second,
                            minimumSeparationBlocks,
                            budget
                    );
                }
                LocalPlaceEnvelope.Translation firstTranslation = first.translation();
                LocalPlaceEnvelope.Translation secondTranslation = second.translation();
                return first.envelope().hasMinimumGapAt(
                        firstTranslation.deltaX(),
                        firstTranslation.deltaZ(),
                        second.envelope(),
                        secondTranslation.deltaX(),
                        secondTranslation.deltaZ(),
                        minimumSeparationBlocks,
                        (words, kind) -> budget.record(words, V8CoverageExactWorkKind.GEOMETRY),
                        "v8-broad-coverage-work"
                );
            }

            /**
             * Results are cached per witness point without bound for the life of the partition.
             */
            private BitSet zeroDistanceCandidateIndexes(RegionalSettlementPlan.Point point) {
                BitSet cached = zeroDistanceCandidatesByWitness.get(point);
                if (cached != null) {
                    return cached;
                }
                long minimumXWindow = point.x() - maximumXSpan;
                long maximumXWindow = point.x();
                int first = lowerBoundMinimumX(minimumXWindow);
                int limit = upperBoundMinimumX(maximumXWindow);
                BitSet found = new BitSet(candidates.size());
                for (int offset = first; offset < limit; offset++) {
                    int candidateIndex = indexesByMinimumX[offset];
                    LocalPlaceEnvelope.PlacedEnvelope candidate = candidates.get(candidateIndex);
                    LocalPlaceEnvelope.Bounds bounds = candidate.bounds();
                    // Only candidates whose bounds contain the point can be at distance zero. The
                    // squared-distance test then decides exactly.
                    if (bounds.maxX() < point.x()
                            || bounds.minZ() > point.z()
                            || bounds.maxZ() < point.z()) {
                        continue;
                    }
                    if (candidate.squaredDistanceTo(point.x(), point.z()) == 0L) {
                        found.set(candidateIndex);
                    }
                }
                // The stored copy is returned directly, so the public accessor clones it before
                // handing it out.
                BitSet copy = (BitSet) found.clone();
                zeroDistanceCandidatesByWitness.put(point, copy);
                return copy;
            }

            /**
             * Returns the first sorted position whose minX is at least the value, or the length if
             * none is.
             */
            private int lowerBoundMinimumX(long minimumXValue) {
                int low = 0;
                int high = indexesByMinimumX.length;
                while (low < high) {
                    int middle = (low + high) >>> 1;
                    if (candidates.get(indexesByMinimumX[middle]).bounds().minX() < minimumXValue) {
                        low = middle + 1;
                    } else {
                        high = middle;
                    }
                }
                return low;
            }

            /**
             * Returns the first sorted position whose minX is greater than the value. With
             * lowerBoundMinimumX this gives the half-open range of minX values inside the closed
             * window.
             */
            private int upperBoundMinimumX(long minimumXValue) {
                int low = 0;
                int high = indexesByMinimumX.length;
                while (low < high) {
                    int middle = (low + high) >>> 1;
                    if (candidates.get(indexesByMinimumX[middle]).bounds().minX() <= minimumXValue) {
                        low = middle + 1;
                    } else {
                        high = middle;
                    }
                }
                return low;
            }
        }

    }

    private enum V8CoverageExactWorkKind {
        STRUCTURE,
        WITNESS,
        UNION,
        EXPANSION,
        PROPAGATION,
        GEOMETRY,
        MEMO
    }
    /*
     * Four-way set-associative memo of exact minimum-gap results between two placed envelopes,
     * keyed by the pair of registered shapes, the required gap and their relative translation.
     */
    static final class V8CoverageExactSeparationCache {
        private static final long MODELED_BASE_BYTES = 512L;
        private static final int WAYS = 4;
        /**
         * State 0 is kept for an empty way, so a stored result is always 1 or 2 and can never look
         * like an empty entry.
         */
        private static final byte SEPARATED_FALSE = 1;
        private static final byte SEPARATED_TRUE = 2;
        private final int capacity;
        private final int setMask;
        private final int maximumShapes;
        private final int shapeSetMask;
        private final long modeledBytes;
        private final long maximumModeledBytes;
        private final long setupWork;
        private final LazyCumulativeWorkBudget workAuthority;
        private final LocalPlaceEnvelope[] shapes;
        private final int[] shapePairs;
        private final int[] minimumBlocks;
        private final long[] deltaX;
        private final long[] deltaZ;
        private final byte[] states;
        private final byte[] nextVictim;
        private long hits;
        private long misses;
        private long admissions;
        private long bypasses;
        private long evictions;
        private int occupiedEntries;
        private int registeredShapes;

        private V8CoverageExactSeparationCache(
                int capacity,
                int maximumShapes,
                long maximumModeledBytes,
                LazyCumulativeWorkBudget workAuthority
        ) {
            final int setCount = requireFourWaySets(capacity, "v8 exact-separation result capacity");
            final int shapeSetCount = requireFourWaySets(maximumShapes, "v8 exact-separation shape capacity");
            // Shape ids become the two 16-bit halves of one int key. The expression evaluates as 1
            // << 16, which is 65536.
            if (maximumShapes > 1 << Integer.SIZE / 2) {
                throw new IllegalArgumentException("v8 exact-separation shape ids exceed sixteen bits");
            }
            final long modeledBytes = modeledBytes(capacity, maximumShapes);
            if (maximumModeledBytes < modeledBytes) {
                throw new IllegalArgumentException("v8 exact-separation table exceeds its modeled byte budget");
            }
            final LazyCumulativeWorkBudget authority = Objects.requireNonNull(
                    workAuthority,
                    "v8 exact-separation work authority"
            );
            final long setupWork = setupWork(capacity, maximumShapes);
            this.capacity = capacity;
            this.setMask = setCount - 1;
            this.maximumShapes = maximumShapes;
            this.shapeSetMask = shapeSetCount - 1;
            this.modeledBytes = modeledBytes;
            this.maximumModeledBytes = maximumModeledBytes;
            this.setupWork = setupWork;
            this.workAuthority = authority;
            // Setup work is charged before any table is allocated.
            authority.record(setupWork, V8CoverageExactWorkKind.MEMO);
            this.shapes = new LocalPlaceEnvelope[maximumShapes];
            this.shapePairs = new int[capacity];
            this.minimumBlocks = new int[capacity];
            this.deltaX = new long[capacity];
            this.deltaZ = new long[capacity];
            this.states = new byte[capacity];
            this.nextVictim = new byte[setCount];
        }

        boolean separatedAtLeast(
                LocalPlaceEnvelope.PlacedEnvelope first,
                LocalPlaceEnvelope.PlacedEnvelope second,
                int minimumBlocks,
                LazyCumulativeWorkBudget workBudget
        ) {
            final LocalPlaceEnvelope.PlacedEnvelope leftPlacement = Objects.requireNonNull(
                    first,
                    "v8 exact-separation first envelope"
            );
            final LocalPlaceEnvelope.PlacedEnvelope rightPlacement = Objects.requireNonNull(
                    second,
                    "v8 exact-separation second envelope"
            );
            if (minimumBlocks < 0) {
                throw new IllegalArgumentException("v8 exact-separation minimum gap is negative");
            }
            requireWorkAuthority(workBudget);
            validatePlacedBounds(leftPlacement);
            validatePlacedBounds(rightPlacement);
            // This MEMO unit is charged on every call, hit or miss, but only after all inputs have
            // been checked.
            workBudget.record(1L, V8CoverageExactWorkKind.MEMO);

            final LocalPlaceEnvelope leftShape = leftPlacement.envelope();
            final LocalPlaceEnvelope rightShape = rightPlacement.envelope();
            int leftShapeId = findShape(leftShape);
            int rightShapeId = findShape(rightShape);
            int admittedLeftShape = -1;
            int admittedRightShape = -1;
            int requiredShapeAdmissions = 0;
            // A missing shape only reserves a slot here. If its four-way shape set is full, the
            // result is still computed, but nothing is cached or registered for this call.
            boolean admitMissingShapes = true;
            if (leftShapeId < 0) {
                leftShapeId = firstEmptyShapeSlot(leftShape, -1);
                if (leftShapeId < 0) {
                    admitMissingShapes = false;
                } else {
                    admittedLeftShape = leftShapeId;
                    requiredShapeAdmissions = 1;
                }
            }
            if (rightShapeId < 0) {
                // Equal shapes share one id and are admitted once, so only the left slot is filled
                // and requiredShapeAdmissions stays at one.
                if (leftShape.equals(rightShape)) {
                    rightShapeId = leftShapeId;
                } else if (admitMissingShapes) {
                    // The left shape's reserved slot is not written yet, so it is excluded here;
                    // otherwise two new shapes in one set could claim the same slot.
                    rightShapeId = firstEmptyShapeSlot(rightShape, admittedLeftShape);
                    if (rightShapeId < 0) {
                        admitMissingShapes = false;
                    } else {
                        admittedRightShape = rightShapeId;
                        requiredShapeAdmissions = Math.incrementExact(requiredShapeAdmissions);
                    }
                }
            }
            if (leftShapeId < 0 || rightShapeId < 0) {
                admitMissingShapes = false;
            }
            final LocalPlaceEnvelope.Translation leftTranslation = leftPlacement.translation();
            final LocalPlaceEnvelope.Translation rightTranslation = rightPlacement.translation();
            // The subtraction is done in long, so the difference of two int translations cannot
            // overflow. The key holds only this relative offset, so the same two shapes at the
            // same offset reuse one entry wherever they are placed. Left at (10, 5) and right at
            // (3, 5) give (-7, 0).
            long leftDeltaX = (long) rightTranslation.deltaX() - leftTranslation.deltaX();
            long leftDeltaZ = (long) rightTranslation.deltaZ() - leftTranslation.deltaZ();
            int firstShapeId = leftShapeId;
            int secondShapeId = rightShapeId;
            // Normalize the pair order so that (a, b) and (b, a) share one memo entry.
            if (admitMissingShapes && (firstShapeId > secondShapeId
                    || firstShapeId == secondShapeId && (leftDeltaX < 0
                    || leftDeltaX == 0 && leftDeltaZ < 0))) {
                // Negating cannot overflow, since each delta came from two ints. With equal ids, a
                // delta of (-7, 3) is stored as (7, -3), so one entry answers both argument
                // orders. Normalizing runs only when both ids are valid; with an id of -1 nothing
                // is looked up.
                final int swappedFirst = firstShapeId;
                firstShapeId = secondShapeId;
                secondShapeId = swappedFirst;
                leftDeltaX = -leftDeltaX;
                leftDeltaZ = -leftDeltaZ;
            }
            // Ids never exceed 65535 because the constructor caps maximumShapes at 65536, so both
            // ids fit in one int. Ids 3 and 5 pack to 196613.
            final int packedShapes = firstShapeId << 16 | secondShapeId & 0xFFFF;
            int searchSet = -1;
            int firstEmptyEntry = -1;
            if (admitMissingShapes) {
                final long relativeHash = relativeKeyHash(
                        packedShapes,
                        minimumBlocks,
                        leftDeltaX,
                        leftDeltaZ
                );
                // The low hash bits pick a set, and the product is that set's first entry. With
                // 8192 results there are 2048 sets, setMask is 2047, and set 10 starts at entry
                // 40.
                searchSet = ((int) relativeHash & setMask) * WAYS;
                for (int way = 0; way < WAYS; way++) {
                    final int entryId = searchSet + way;
                    final byte state = states[entryId];
                    // Entries are never cleared, so a zero state means this way was never filled.
                    // The first such way is kept in case the key is not found.
                    if (state == 0) {
                        if (firstEmptyEntry < 0) {
                            firstEmptyEntry = entryId;
                        }
                        continue;
                    }
                    if (shapePairs[entryId] == packedShapes
                            && this.minimumBlocks[entryId] == minimumBlocks
                            && deltaX[entryId] == leftDeltaX
                            && deltaZ[entryId] == leftDeltaZ) {
                        hits = incrementV8Diagnostic(hits);
                        // A hit skips the geometry test and its GEOMETRY charge; the only cost is
                        // the MEMO unit recorded on entry.
                        return state == SEPARATED_TRUE;
                    }
                }
            }

            misses = incrementV8Diagnostic(misses);
            // The test always runs on the original placements, not on the normalized key, and its
            // geometry work is charged to the same budget.
            final boolean separated = leftShape.hasMinimumGapAt(
                    leftTranslation.deltaX(),
                    leftTranslation.deltaZ(),
                    rightShape,
                    rightTranslation.deltaX(),
                    rightTranslation.deltaZ(),
                    minimumBlocks,
                    (work, consequence) -> workBudget.record(
                            work,
                            V8CoverageExactWorkKind.GEOMETRY
                    ),
                    "v8-broad-coverage-work"
            );
            if (!admitMissingShapes) {
                bypasses = incrementV8Diagnostic(bypasses);
                return separated;
            }
            // Caching costs one unit for the entry plus one for each newly registered shape. It is
            // skipped when that cost exceeds what is left of the budget, so caching never pushes
            // work past the maximum. With 99 of 100 units used and two new shapes, 3 > 1, and the
            // result is returned uncached.
            final long memoWork = Math.addExact(1L, requiredShapeAdmissions);
            final long remainingWork = workBudget.maximumWork() - workBudget.work();
            if (memoWork > remainingWork) {
                bypasses = incrementV8Diagnostic(bypasses);
                return separated;
            }
            // Shape slots reserved above are written only here, after the memo charge, so every
            // bypass leaves the shape table exactly as it was.
            workBudget.record(memoWork, V8CoverageExactWorkKind.MEMO);
            if (admittedLeftShape >= 0) {
                shapes[admittedLeftShape] = leftShape;
                registeredShapes++;
            }
            if (admittedRightShape >= 0) {
                shapes[admittedRightShape] = rightShape;
                registeredShapes++;
            }

            final int resultEntry;
            // A free way is always filled first and only a full set evicts, so occupiedEntries
            // never exceeds capacity.
            if (firstEmptyEntry >= 0) {
                resultEntry = firstEmptyEntry;
                occupiedEntries++;
            } else {
                // Round-robin eviction within the full set.
                final int setIndex = searchSet / WAYS;
                // The victim cycles 0, 1, 2, 3 and then back to 0 within this set; the mask keeps
                // a stored byte in range.
                final int victim = nextVictim[setIndex] & WAYS - 1;
                resultEntry = searchSet + victim;
                nextVictim[setIndex] = (byte) ((victim + 1) & WAYS - 1);
                evictions = incrementV8Diagnostic(evictions);
            }
            shapePairs[resultEntry] = packedShapes;
            this.minimumBlocks[resultEntry] = minimumBlocks;
            deltaX[resultEntry] = leftDeltaX;
            deltaZ[resultEntry] = leftDeltaZ;
            states[resultEntry] = separated ? SEPARATED_TRUE : SEPARATED_FALSE;
            admissions = incrementV8Diagnostic(admissions);
            return separated;
        }

        int capacity() {
            return capacity;
        }

        int maximumShapes() {
            return maximumShapes;
        }

        long modeledBytes() {
            return modeledBytes;
        }

        long maximumModeledBytes() {
            return maximumModeledBytes;
        }

        long setupWork() {
            return setupWork;
        }

        long hits() {
            return hits;
        }

        long misses() {
            return misses;
        }

        long admissions() {
            return admissions;
        }

        long bypasses() {
            return bypasses;
        }

        long evictions() {
            return evictions;
        }

        int occupiedEntries() {
            return occupiedEntries;
        }

        int registeredShapes() {
            return registeredShapes;
        }

        /**
         * This is a modeled footprint: a fixed 512 bytes, two int and two long arrays of capacity
         * entries, the state bytes, one victim byte per set, and the shapes counted at eight bytes
         * each. For 8192 results and 256 shapes it comes to 209520 bytes.
         */
        static long modeledBytes(int capacity, int maximumShapes) {
            requireFourWaySets(capacity, "v8 exact-separation result capacity");
            requireFourWaySets(maximumShapes, "v8 exact-separation shape capacity");
            long bytes = MODELED_BASE_BYTES;
            bytes = Math.addExact(bytes, Math.multiplyExact(2L, primitiveArrayBytes(capacity, Integer.BYTES)));
            bytes = Math.addExact(bytes, Math.multiplyExact(2L, primitiveArrayBytes(capacity, Long.BYTES)));
            bytes = Math.addExact(bytes, primitiveArrayBytes(capacity, Byte.BYTES));
            bytes = Math.addExact(bytes, primitiveArrayBytes(capacity / WAYS, Byte.BYTES));
            return Math.addExact(bytes, primitiveArrayBytes(maximumShapes, Long.BYTES));
        }

        /**
         * For 8192 results and 256 shapes this is 24576 + 1024 + 256 + 256 = 26112 units.
         */
        static long setupWork(int capacity, int maximumShapes) {
            final int setCount = requireFourWaySets(capacity, "v8 exact-separation result capacity");
            requireFourWaySets(maximumShapes, "v8 exact-separation shape capacity");
            long work = Math.multiplyExact(3L, capacity);
            work = Math.addExact(work, (capacity + 7L) / 8L);
            work = Math.addExact(work, (setCount + 7L) / 8L);
            return Math.addExact(work, maximumShapes);
        }

        /**
         * Equal envelopes have equal hash codes, so they map to the same set and probing that one
         * set is enough. The returned global slot serves as the shape id.
         */
        private int findShape(LocalPlaceEnvelope envelope) {
            final int searchSet = shapeSet(envelope) * WAYS;
            for (int way = 0; way < WAYS; way++) {
                final int entryId = searchSet + way;
                final LocalPlaceEnvelope registered = shapes[entryId];
                if (registered != null && registered.equals(envelope)) {
                    return entryId;
                }
            }
            return -1;
        }

        private int firstEmptyShapeSlot(LocalPlaceEnvelope envelope, int unavailableEntry) {
            final int searchSet = shapeSet(envelope) * WAYS;
            for (int way = 0; way < WAYS; way++) {
                final int entryId = searchSet + way;
                if (entryId != unavailableEntry && shapes[entryId] == null) {
                    return entryId;
                }
            }
            return -1;
        }

        // Mixes the envelope hash and selects its four-way shape set.
        private int shapeSet(LocalPlaceEnvelope envelope) {
            final long seeded = envelope.hashCode() * -7046029254386353131L;
            final long mixed = (seeded ^ seeded >>> 30) * -4658895280553007687L;
            final long finished = (mixed ^ mixed >>> 27) * -7723592293110705685L;
            return (int) (finished ^ finished >>> 31) & shapeSetMask;
        }

        /**
         * Reference equality: every charge must go to the exact budget instance this cache was
         * built with.
         */
        private void requireWorkAuthority(LazyCumulativeWorkBudget workBudget) {
            if (workBudget != workAuthority) {
                throw new IllegalArgumentException("v8 exact-separation work authority drifted");
            }
        }

        // Fails with an ArithmeticException when the translated bounds overflow an int.
        private static void validatePlacedBounds(LocalPlaceEnvelope.PlacedEnvelope placement) {
            final LocalPlaceEnvelope.Bounds bounds = placement.envelope().bounds();
            final LocalPlaceEnvelope.Translation translation = placement.translation();
            Math.addExact(bounds.minX(), translation.deltaX());
            Math.addExact(bounds.maxX(), translation.deltaX());
            Math.addExact(bounds.minZ(), translation.deltaZ());
            Math.addExact(bounds.maxZ(), translation.deltaZ());
        }

        // Returns the number of four-way sets, which must be a power of two.
        private static int requireFourWaySets(int entries, String label) {
            // For example, 8192 gives 2048 sets. 12 is rejected because 3 sets is not a power of
            // two, and anything below four is rejected outright.
            final int setCount = entries / WAYS;
            if (entries >= WAYS && entries % WAYS == 0 && Integer.bitCount(setCount) == 1) {
                return setCount;
            }
            throw new IllegalArgumentException(label + " must be four times a power of two");
        }

        // Array header plus payload, rounded up to eight bytes.
        private static long primitiveArrayBytes(int length, int elementBytes) {
            // For example, 5 ints take 16 + 20 = 36 bytes, which rounds up to 40.
            return Math.addExact(Math.addExact(16L, Math.multiplyExact((long) length, elementBytes)), 7L) & ~7L;
        }

        private static long relativeKeyHash(int packedShapes, int minimumBlocks, long deltaX, long deltaZ) {
            final long seeded = deltaX * -7046029254386353131L
                    ^ Long.rotateLeft(deltaZ * -3335678366873096957L, 27)
                    ^ packedShapes * -7723592293110705685L
                    ^ minimumBlocks * 3935559000370003845L;
            final long mixed = (seeded ^ seeded >>> 30) * -4658895280553007687L;
            final long finished = (mixed ^ mixed >>> 27) * -7723592293110705685L;
            return finished ^ finished >>> 31;
        }
    }

    static V8CoverageExactSeparationCache v8CoverageExactSeparationCache(
            int capacity,
            int maximumShapes,
            long maximumModeledBytes,
            LazyCumulativeWorkBudget workBudget
    ) {
        return new V8CoverageExactSeparationCache(capacity, maximumShapes, maximumModeledBytes, workBudget);
    }

    private static final class V8CoverageExactGeometryAuthority
            implements V8CoverageExactDomainAuthority {
        private final V8CoverageGapIndex gapIndex;
        private final V8CoverageMaskIndex maskIndex;
        private final LazyCumulativeWorkBudget workAuthority;
        private final V8CoverageExactSeparationCache separationCache;
        private final BitSet[] initialDomains;
        private final Map<V8CoverageExactConflictKey, BitSet> conflictsByKey = new HashMap<>();
        private long conflictPayloadBytes;
        private long conflictMemoLookups;
        private long conflictMemoHits;
        private long conflictMemoMisses;
        private long conflictMemoAdmissions;
        private long conflictMemoBypasses;

        private V8CoverageExactGeometryAuthority(
                V8CoverageGapIndex gapIndex,
                V8CoverageMaskIndex maskIndex,
                LocalPlaceEnvelope.PlacedEnvelope city,
                LocalPlaceEnvelope.PlacedEnvelope outpost,
                LocalPlaceEnvelope.PlacedEnvelope gateway,
                LazyCumulativeWorkBudget workAuthority
        ) {
            // The default 8192 result entries and 256 shapes model to 209520 bytes, which fits the
            // 262144-byte limit.
            this(
                    gapIndex,
                    maskIndex,
                    city,
                    outpost,
                    gateway,
                    workAuthority,
                    8192,
                    256,
                    (long) 256 * 1024
            );
        }

        private V8CoverageExactGeometryAuthority(
                V8CoverageGapIndex gapIndex,
                V8CoverageMaskIndex maskIndex,
                LocalPlaceEnvelope.PlacedEnvelope city,
                LocalPlaceEnvelope.PlacedEnvelope outpost,
                LocalPlaceEnvelope.PlacedEnvelope gateway,
                LazyCumulativeWorkBudget workAuthority,
                int separationResultCapacity,
                int separationShapeCapacity,
                long separationModeledBytes
        ) {
            this.gapIndex = Objects.requireNonNull(gapIndex, "v8 exact-coverage gap authority");
            this.maskIndex = Objects.requireNonNull(maskIndex, "v8 exact-coverage mask authority");
            this.workAuthority = Objects.requireNonNull(workAuthority, "v8 exact-coverage work authority");
            Objects.requireNonNull(city, "v8 exact-coverage city envelope");
            Objects.requireNonNull(outpost, "v8 exact-coverage outpost envelope");
            Objects.requireNonNull(gateway, "v8 exact-coverage gateway-road envelope");
            // Both indexes must agree on every partition size, because candidate indexes from the
            // gap index become bit positions in domains sized by the mask index.
            if (gapIndex.partitionCount() != maskIndex.partitionCount()) {
                throw new IllegalArgumentException("v8 exact-coverage partition authority drifted");
            }
            for (int partition = 0; partition < maskIndex.partitionCount(); partition++) {
                if (gapIndex.partitionSize(partition) != maskIndex.partitionSize(partition)) {
                    throw new IllegalArgumentException("v8 exact-coverage partition size drifted");
                }
            }
            // The cache is built before the domains, so its setup work is charged first. It is
            // then shared by every exact conflict query during and after construction.
            this.separationCache = new V8CoverageExactSeparationCache(
                    separationResultCapacity,
                    separationShapeCapacity,
                    separationModeledBytes,
                    workAuthority
            );
            this.initialDomains = new BitSet[maskIndex.partitionCount()];
            for (int partition = 0; partition < initialDomains.length; partition++) {
                final int partitionSize = maskIndex.partitionSize(partition);
                final long words = v8CoverageExactCandidateWords(partitionSize);
                // One structure unit per candidate word pays for filling the domain; three more
                // per word are charged below for the three removals.
                workAuthority.record(words, V8CoverageExactWorkKind.STRUCTURE);
                final BitSet domain = new BitSet(partitionSize);
                domain.set(0, partitionSize);
                final BitSet cityConflicts = gapIndex.exactConflictingCandidateIndexes(
                        partition,
                        city,
                        workAuthority,
                        separationCache
                );
                final BitSet outpostConflicts = gapIndex.exactConflictingCandidateIndexes(
                        partition,
                        outpost,
                        workAuthority,
                        separationCache
                );
                final BitSet gatewayOverlaps = gapIndex.exactOverlappingCandidateIndexes(
                        partition,
                        gateway,
                        workAuthority,
                        separationCache
                );
                workAuthority.record(Math.multiplyExact(3L, words), V8CoverageExactWorkKind.STRUCTURE);
                domain.andNot(cityConflicts);
                domain.andNot(outpostConflicts);
                domain.andNot(gatewayOverlaps);
                initialDomains[partition] = domain;
            }
        }

        @Override
        public BitSet initialAdmissible(
                int ordinal,
                LazyCumulativeWorkBudget workBudget
        ) {
            requireWorkAuthority(workBudget);
            // Ordinal 2 maps to partition 0, and ordinals below 2 are rejected.
            final int partition = ordinal - 2;
            if (partition < 0 || partition >= initialDomains.length) {
                throw new IllegalArgumentException("v8 exact-coverage root ordinal drifted");
            }
            workBudget.record(1L, V8CoverageExactWorkKind.MEMO);
            // The stored set itself is returned, so a caller that modifies it changes every later
            // answer for this ordinal.
            return initialDomains[partition];
        }

        @Override
        public BitSet conflictsFrom(
                int assignedOrdinal,
                int assignedIndex,
                int targetOrdinal,
                LazyCumulativeWorkBudget workBudget
        ) {
            requireWorkAuthority(workBudget);
            final int assignedPartition = assignedOrdinal - 2;
            final int targetPartition = targetOrdinal - 2;
            // Assigned and target must be different partitions, and the assigned index must exist
            // in its partition.
            if (assignedPartition < 0
                    || assignedPartition >= maskIndex.partitionCount()
                    || targetPartition < 0
                    || targetPartition >= maskIndex.partitionCount()
                    || assignedPartition == targetPartition
                    || assignedIndex < 0
                    || assignedIndex >= maskIndex.partitionSize(assignedPartition)) {
                throw new IllegalArgumentException("v8 exact-coverage pair authority drifted");
            }
            final V8CoverageExactConflictKey key = new V8CoverageExactConflictKey(
                    assignedPartition,
                    assignedIndex,
                    targetPartition
            );
            workBudget.record(1L, V8CoverageExactWorkKind.MEMO);
            conflictMemoLookups = incrementV8Diagnostic(conflictMemoLookups);
            final BitSet cached = conflictsByKey.get(key);
            if (cached != null) {
                conflictMemoHits = incrementV8Diagnostic(conflictMemoHits);
                // A cached set is shared by every caller that asks for the same key.
                return cached;
            }
            conflictMemoMisses = incrementV8Diagnostic(conflictMemoMisses);

            final BitSet conflicts = gapIndex.exactConflictingCandidateIndexes(
                    targetPartition,
                    gapIndex.candidateEnvelope(assignedPartition, assignedIndex),
                    workBudget,
                    separationCache
            );
            final long addedPayload = Math.multiplyExact(
                    v8CoverageExactCandidateWords(maskIndex.partitionSize(targetPartition)),
                    Long.BYTES
            );
            // Caching stops at 4096 keys, at 8 MiB of payload, or once the budget is spent. The
            // payload test subtracts instead of adding to avoid overflow: with 8388600 bytes held
            // and 16 more to add, 8388600 > 8388592, so the result bypasses the memo.
            if (conflictsByKey.size() >= 4096
                    || conflictPayloadBytes > 8L * 1024 * 1024 - addedPayload
                    || workBudget.work() >= workBudget.maximumWork()) {
                conflictMemoBypasses = incrementV8Diagnostic(conflictMemoBypasses);
                return conflicts;
            }
            workBudget.record(1L, V8CoverageExactWorkKind.MEMO);
            // The lookup above just missed, so a previous value here would mean one key was
            // computed twice; that is reported as a state error.
            if (conflictsByKey.put(key, conflicts) != null) {
                throw new IllegalStateException("v8 exact-coverage conflict memo duplicated a key");
            }
            conflictPayloadBytes = Math.addExact(conflictPayloadBytes, addedPayload);
            conflictMemoAdmissions = incrementV8Diagnostic(conflictMemoAdmissions);
            return conflicts;
        }

        private long conflictMemoLookups() {
            return conflictMemoLookups;
        }

        private long conflictMemoHits() {
            return conflictMemoHits;
        }

        private long conflictMemoMisses() {
            return conflictMemoMisses;
        }

        private long conflictMemoAdmissions() {
            return conflictMemoAdmissions;
        }

        private long conflictMemoBypasses() {
            return conflictMemoBypasses;
        }

        private int retainedConflictMemoEntries() {
            return conflictsByKey.size();
        }

        private long retainedConflictMemoPayloadBytes() {
            return conflictPayloadBytes;
        }

        private long separationCacheHits() {
            return separationCache.hits();
        }

        private long separationCacheMisses() {
            return separationCache.misses();
        }

        private long separationCacheAdmissions() {
            return separationCache.admissions();
        }

        private long separationCacheBypasses() {
            return separationCache.bypasses();
        }

        private long separationCacheEvictions() {
            return separationCache.evictions();
        }

        private int retainedSeparationCacheEntries() {
            return separationCache.occupiedEntries();
        }

        private int retainedSeparationCacheShapes() {
            return separationCache.registeredShapes();
        }

        private void requireWorkAuthority(LazyCumulativeWorkBudget workBudget) {
            if (workBudget != workAuthority) {
                throw new IllegalArgumentException("v8 exact-coverage work authority drifted");
            }
        }
    }

    static V8CoverageExactDomainAuthority v8CoverageExactGeometryAuthority(
            V8CoverageGapIndex gapIndex,
            V8CoverageMaskIndex maskIndex,
            LocalPlaceEnvelope.PlacedEnvelope existingCity,
            LocalPlaceEnvelope.PlacedEnvelope outpost,
            LocalPlaceEnvelope.PlacedEnvelope gateway,
            LazyCumulativeWorkBudget workAuthority
    ) {
        return new V8CoverageExactGeometryAuthority(
                gapIndex,
                maskIndex,
                existingCity,
                outpost,
                gateway,
                workAuthority
        );
    }

    static V8CoverageExactDomainAuthority v8CoverageExactGeometryAuthority(
            V8CoverageGapIndex gapIndex,
            V8CoverageMaskIndex maskIndex,
            LocalPlaceEnvelope.PlacedEnvelope existingCity,
            LocalPlaceEnvelope.PlacedEnvelope outpost,
            LocalPlaceEnvelope.PlacedEnvelope gateway,
            LazyCumulativeWorkBudget workAuthority,
            int separationResultCapacity,
            int separationShapeCapacity,
            long separationModeledBytes
    ) {
        return new V8CoverageExactGeometryAuthority(
                gapIndex,
                maskIndex,
                existingCity,
                outpost,
                gateway,
                workAuthority,
                separationResultCapacity,
                separationShapeCapacity,
                separationModeledBytes
        );
    }

    private record V8CoverageExactConflictKey(int sourcePartition, int sourceCandidate, int targetPartition) {
        private V8CoverageExactConflictKey {
            // A key always links two different partitions by non-negative indexes, the same rule
            // conflictsFrom checks before building one.
            if (sourcePartition < 0 || sourceCandidate < 0 || targetPartition < 0 || sourcePartition == targetPartition) {
                throw new IllegalArgumentException("invalid v8 exact-coverage conflict key");
            }
        }
    }

    interface V8CoverageExactDomainAuthority {
        BitSet initialAdmissible(
                int ordinal,
                LazyCumulativeWorkBudget workBudget
        );

        BitSet conflictsFrom(
                int assignedOrdinal,
                int assignedIndex,
                int targetOrdinal,
                LazyCumulativeWorkBudget workBudget
        );
    }

    @FunctionalInterface
    interface V8CoverageBeamAdmissibility {
        List<Integer> admissible(int ordinal, int[] indices);
    }

    @FunctionalInterface
    interface V8CoverageExactAdmissibility {
        BitSet admissible(int ordinal, int[] indices);
    }

/*
 * Coverage helpers over usable cells, where a cell counts as covered when some envelope lies
 * within squared distance 2250000 of it.
 */

    /** Coverage masks of one candidate partition, one row of words per candidate. */
    private record V8CoverageMaskPartition(int candidateCount, long[] masks, int[] servedCellCounts) {
        /**
         * Only the served-count length is checked against candidateCount. The mask length is taken
         * as given.
         */
        private V8CoverageMaskPartition {
            if (candidateCount < 0) {
                throw new IllegalArgumentException("negative C3 v8 coverage-mask partition size");
            }
            Objects.requireNonNull(masks, "C3 v8 coverage-mask words");
            Objects.requireNonNull(servedCellCounts, "C3 v8 coverage-mask served-cell counts");
            if (servedCellCounts.length != candidateCount) {
                throw new IllegalArgumentException("C3 v8 coverage-mask served-count domain drifted");
            }
        }
    }

    /**
     * Returns the length of the shortest prefix, at least {@code placedCount} envelopes long,
     * after which every cell lies within the coverage radius of some envelope, or -1 if no
     * prefix does.
     */
    static int coverageWitnessFloor(
            List<DynamicRegionalPlanner.UsableCell> cells,
            List<LocalPlaceEnvelope.PlacedEnvelope> exposureOrder,
            int placedCount) {
        List<DynamicRegionalPlanner.UsableCell> retained =
                List.copyOf(Objects.requireNonNull(cells, "C3 v8 coverage-witness cells"));
        List<LocalPlaceEnvelope.PlacedEnvelope> prefix =
                List.copyOf(Objects.requireNonNull(exposureOrder, "C3 v8 coverage-witness prefix"));
        // The prefix must reach placedCount entries, and there must be at least placedCount cells.
        if (placedCount < 1 || placedCount > prefix.size() || retained.size() < placedCount) {
            throw new IllegalArgumentException("invalid C3 v8 coverage-witness domain");
        }
        // 2250000 is 1500 squared, the same radius that v8UncoveredCoverageCells squares
        // explicitly.
        long maximumSquaredDistance = 2250000L;
        long[] nearest = new long[retained.size()];
        Arrays.fill(nearest, Long.MAX_VALUE);
        for (int index = 0; index < prefix.size(); index++) {
            LocalPlaceEnvelope.PlacedEnvelope current = prefix.get(index);
            // The cell loop runs for every prefix entry, even before the floor is reached, so
            // nearest holds the distances to all earlier envelopes. Breaking out early would leave
            // later prefixes with stale distances.
            boolean floorSatisfied = index + 1 >= placedCount;
            for (int cellIndex = 0; cellIndex < retained.size(); cellIndex++) {
                RegionalSettlementPlan.Point point = retained.get(cellIndex).point();
                nearest[cellIndex] = Math.min(nearest[cellIndex],
                        current.squaredDistanceTo(point.x(), point.z()));
                // The comparison is strict, so a squared distance of exactly 2250000 counts as
                // covered, matching the selector and the uncovered-cell set.
                if (nearest[cellIndex] > maximumSquaredDistance) {
                    floorSatisfied = false;
                }
            }
            if (floorSatisfied) {
                return index + 1;
            }
        }
        return -1;
    }

    /**
     * Returns the cell point farthest from every placed envelope, provided it lies beyond the
     * coverage radius. Ties go to the point that {@code pointBefore} orders first.
     */
    static Optional<RegionalSettlementPlan.Point> v8FarthestUncoveredWitness(
            List<DynamicRegionalPlanner.UsableCell> usableCells,
            List<LocalPlaceEnvelope.PlacedEnvelope> placedEnvelopes) {
        List<DynamicRegionalPlanner.UsableCell> retained =
                List.copyOf(Objects.requireNonNull(usableCells, "C3 v8 coverage-selector cells"));
        List<LocalPlaceEnvelope.PlacedEnvelope> placed =
                List.copyOf(Objects.requireNonNull(placedEnvelopes, "C3 v8 coverage-selector envelopes"));
        // An empty prefix is rejected. Empty cells are allowed and yield Optional.empty.
        if (placed.isEmpty()) {
            throw new IllegalArgumentException("C3 v8 coverage selector needs a non-empty prefix");
        }
        long[] nearest = new long[retained.size()];
        Arrays.fill(nearest, Long.MAX_VALUE);
        Optional<RegionalSettlementPlan.Point> selected = Optional.empty();
        // Each call folds one more envelope into nearest, and only the last call's result is kept.
        // That result already reflects every envelope because the distances accumulate across
        // calls.
        for (LocalPlaceEnvelope.PlacedEnvelope envelope : placed) {
            selected = updateV8CoverageDistances(retained, nearest, envelope);
        }
        return selected;
    }

    /**
     * Folds one envelope into the per-cell nearest squared distances and returns the farthest
     * cell point still beyond the coverage radius.
     */
    private static Optional<RegionalSettlementPlan.Point> updateV8CoverageDistances(
            List<DynamicRegionalPlanner.UsableCell> usableCells,
            long[] nearest,
            LocalPlaceEnvelope.PlacedEnvelope envelope) {
        List<DynamicRegionalPlanner.UsableCell> retained =
                Objects.requireNonNull(usableCells, "C3 v8 coverage-selector cells");
        long[] distances = Objects.requireNonNull(nearest, "C3 v8 coverage-selector distances");
        LocalPlaceEnvelope.PlacedEnvelope update = Objects.requireNonNull(
                envelope, "C3 v8 coverage-selector envelope");
        if (distances.length != retained.size()) {
            throw new IllegalArgumentException("C3 v8 coverage-selector distance domain drifted");
        }
        long saturation = 2250000L;
        DynamicRegionalPlanner.UsableCell selected = null;
        // Starting at the saturation value means only cells strictly beyond the radius can be
        // chosen. A cell at exactly 1500 blocks counts as covered and is never returned.
        long selectedDistance = saturation;
        for (int index = 0; index < retained.size(); index++) {
            RegionalSettlementPlan.Point point =
                    Objects.requireNonNull(retained.get(index), "C3 v8 coverage-selector cell").point();
            long updated = Math.min(distances[index],
                    update.squaredDistanceTo(point.x(), point.z()));
            distances[index] = updated;
            if (updated > selectedDistance
                    || (updated == selectedDistance
                            && selected != null
                            && pointBefore(point, selected.point()))) {
                selected = retained.get(index);
                selectedDistance = updated;
            }
        }
        // The result is empty when every cell lies within the radius or there are no cells.
        return Optional.ofNullable(selected).map(DynamicRegionalPlanner.UsableCell::point);
    }

    /**
     * This picks from distances already folded in, without adding an envelope; the tie and radius
     * rules match updateV8CoverageDistances.
     */
    private static Optional<RegionalSettlementPlan.Point> v8FarthestUncoveredWitness(
            List<DynamicRegionalPlanner.UsableCell> usableCells, long[] nearest) {
        List<DynamicRegionalPlanner.UsableCell> retained =
                Objects.requireNonNull(usableCells, "C3 v8 coverage-selector cells");
        long[] distances = Objects.requireNonNull(nearest, "C3 v8 coverage-selector distances");
        if (distances.length != retained.size()) {
            throw new IllegalArgumentException("C3 v8 coverage-selector distance domain drifted");
        }
        long saturation = 2250000L;
        DynamicRegionalPlanner.UsableCell selected = null;
        long selectedDistance = saturation;
        for (int index = 0; index < retained.size(); index++) {
            RegionalSettlementPlan.Point point =
                    Objects.requireNonNull(retained.get(index), "C3 v8 coverage-selector cell").point();
            long distance = distances[index];
            if (distance > selectedDistance
                    || (distance == selectedDistance
                            && selected != null
                            && pointBefore(point, selected.point()))) {
                selected = retained.get(index);
                selectedDistance = distance;
            }
        }
        return Optional.ofNullable(selected).map(DynamicRegionalPlanner.UsableCell::point);
    }

    /** Marks the cells whose nearest squared distance lies beyond the coverage radius. */
    private static BitSet v8UncoveredCoverageCells(long[] nearest) {
        long[] distances = Objects.requireNonNull(nearest, "C3 v8 coverage-set distances");
        long radius = 1500L;
        long maximumSquaredDistance = Math.multiplyExact(radius, radius);
        BitSet uncovered = new BitSet(distances.length);
        for (int index = 0; index < distances.length; index++) {
            if (distances[index] > maximumSquaredDistance) {
                uncovered.set(index);
            }
        }
        return uncovered;
    }

    /**
     * Builds the coverage-mask index over the given cells and candidate partitions, or returns
     * empty when the modeled payload or the number of cell-candidate checks exceeds its bound.
     */
    static Optional<V8CoverageMaskIndex> v8CoverageMaskIndex(
            List<DynamicRegionalPlanner.UsableCell> usableCells,
            List<? extends List<LocalPlaceEnvelope.PlacedEnvelope>> candidateEnvelopes) {
        List<DynamicRegionalPlanner.UsableCell> retained =
                List.copyOf(Objects.requireNonNull(usableCells, "C3 v8 coverage-mask cells"));
        List<? extends List<LocalPlaceEnvelope.PlacedEnvelope>> partitions =
                List.copyOf(Objects.requireNonNull(candidateEnvelopes, "C3 v8 coverage-mask partitions"));
        // Empty cells or no partitions are rejected here rather than yielding an empty index.
        if (retained.isEmpty() || partitions.isEmpty()) {
            throw new IllegalArgumentException("C3 v8 coverage-mask domain is empty");
        }
        long candidateCount = 0L;
        for (List<LocalPlaceEnvelope.PlacedEnvelope> partition : partitions) {
            // The total uses addExact, so a candidate count that overflows a long throws
            // ArithmeticException instead of passing the bound check.
            candidateCount = Math.addExact(candidateCount,
                    Objects.requireNonNull(partition, "C3 v8 coverage-mask partition").size());
        }
        long payloadBytes = V8CoverageMaskIndex.payloadBytes(retained.size(), candidateCount);
        long serviceChecks = Math.multiplyExact((long) retained.size(), candidateCount);
        // Both bounds are checked before any partition is copied, so an oversized index is refused
        // without allocating masks. 8388608 bytes is 8 MiB.
        if (payloadBytes > 8388608L || serviceChecks > 64000000L) {
            return Optional.empty();
        }
        ArrayList<List<LocalPlaceEnvelope.PlacedEnvelope>> copies = new ArrayList<>(partitions.size());
        long copiedCandidateCount = 0L;
        for (List<LocalPlaceEnvelope.PlacedEnvelope> partition : partitions) {
            List<LocalPlaceEnvelope.PlacedEnvelope> copy = List.copyOf(partition);
            for (LocalPlaceEnvelope.PlacedEnvelope envelope : copy) {
                Objects.requireNonNull(envelope, "C3 v8 coverage-mask candidate envelope");
            }
            copies.add(copy);
            copiedCandidateCount = Math.addExact(copiedCandidateCount, copy.size());
        }
        // The inner lists were measured before copying. This catches a partition whose size
        // changed between the two passes, which would make payloadBytes wrong.
        if (copiedCandidateCount != candidateCount) {
            throw new IllegalArgumentException("C3 v8 coverage-mask partition size drifted");
        }
        return Optional.of(new V8CoverageMaskIndex(retained, copies, payloadBytes));
    }

    /**
     * Per-partition support counts and union words of the live candidate domains, maintained
     * incrementally as candidates are removed and restored.
     */
    static final class V8CoverageExactSupportState {
        /**
         * Both sentinels are negative, so they can never collide with a partition index.
         */
        private static final int NO_SUPPORTING_PARTITION = -1;
        private static final int MULTIPLE_SUPPORTING_PARTITIONS = -2;
        private final V8CoverageMaskIndex index;
        private final long[][] unionWordsByPartition;
        private final int[][] supportCountsByPartition;
        private final long modeledBytes;

        private V8CoverageExactSupportState(
                V8CoverageMaskIndex index, BitSet[] domains, LazyCumulativeWorkBudget budget) {
            this.index = Objects.requireNonNull(index,
                    "C3 v8 exact support-state mask index");
            Objects.requireNonNull(domains, "C3 v8 exact support-state domains");
            Objects.requireNonNull(budget, "C3 v8 exact support-state work authority");
            int partitionCount = index.partitionCount();
            if (domains.length != partitionCount) {
                throw new IllegalArgumentException(
                        "C3 v8 exact support-state partition domain drifted");
            }
            try {
                modeledBytes = modeledBytes(partitionCount, index.coverageWordCount(),
                        index.cellCount());
            } catch (ArithmeticException arithmeticFailure) {
                // An overflow in the size model is reported with Long.MAX_VALUE as the byte
                // figure, since no real size can be computed.
                throw supportPayloadUnknown(Long.MAX_VALUE);
            }
            if (modeledBytes > 8388608L) {
                throw supportPayloadUnknown(modeledBytes);
            }
            // This charges one unit per union word and per support counter of every partition,
            // before the arrays are allocated.
            budget.record(Math.addExact(
                            Math.multiplyExact((long) partitionCount, index.coverageWordCount()),
                            Math.multiplyExact((long) partitionCount, index.cellCount())),
                    V8CoverageExactWorkKind.UNION);
            unionWordsByPartition = new long[partitionCount][index.coverageWordCount()];
            supportCountsByPartition = new int[partitionCount][index.cellCount()];
            for (int partition = 0; partition < partitionCount; partition++) {
                // Support counts start at zero, so the root domains are added with restore=true.
                // Passing -1 skips the expected-count check.
                adjustCandidates(partition,
                        Objects.requireNonNull(domains[partition],
                                "C3 v8 exact support-state partition domain"),
                        -1,
                        true,
                        budget,
                        V8CoverageExactWorkKind.UNION);
            }
        }

        int supportCount(int partition, int cell) {
            requirePartition(partition);
            if (cell < 0 || cell >= index.cellCount()) {
                throw new IllegalArgumentException(
                        "C3 v8 exact support-state cell drifted");
            }
            return supportCountsByPartition[partition][cell];
        }

        BitSet unionSnapshot(int partition) {
            requirePartition(partition);
            // BitSet.valueOf copies the words, so the snapshot does not follow later removals or
            // restores.
            return BitSet.valueOf(unionWordsByPartition[partition]);
        }

        long modeledBytes() {
            return modeledBytes;
        }

        void removeCandidates(int partition, BitSet domain, LazyCumulativeWorkBudget budget) {
            adjustCandidates(partition, domain, -1, false, budget,
                    V8CoverageExactWorkKind.PROPAGATION);
        }

        /**
         * Restoring adds the domain's candidates back to the support counts and unions; it is
         * charged as propagation work.
         */
        void restoreCandidates(int partition, BitSet domain,
                LazyCumulativeWorkBudget budget) {
            adjustCandidates(partition, domain, -1, true, budget,
                    V8CoverageExactWorkKind.PROPAGATION);
        }

        private void removeCandidates(
                int partition, BitSet domain, int expectedRemainingCandidates,
                LazyCumulativeWorkBudget budget) {
            adjustCandidates(partition, domain, expectedRemainingCandidates, false, budget,
                    V8CoverageExactWorkKind.PROPAGATION);
        }

        private void restoreCandidates(
                int partition, BitSet domain, int expectedRemainingCandidates,
                LazyCumulativeWorkBudget budget) {
            adjustCandidates(partition, domain, expectedRemainingCandidates, true, budget,
                    V8CoverageExactWorkKind.PROPAGATION);
        }

        /**
         * Returns the only unassigned partition whose live candidates cover the cell,
         * {@code NO_SUPPORTING_PARTITION} if none does, or
         * {@code MULTIPLE_SUPPORTING_PARTITIONS} if several do.
         */
        private int soleSupportingPartition(int cell, int[] ordinals,
                LazyCumulativeWorkBudget budget) {
            if (cell < 0 || cell >= index.cellCount()
                    || ordinals.length != index.partitionCount()) {
                throw new IllegalArgumentException(
                        "C3 v8 exact support-state witness domain drifted");
            }
            int supporter = NO_SUPPORTING_PARTITION;
            for (int partition = 0; partition < ordinals.length; partition++) {
                budget.record(1L, V8CoverageExactWorkKind.UNION);
                // A non-negative ordinal marks a partition as already assigned; only unassigned
                // partitions can still supply support.
                if (ordinals[partition] >= 0 || supportCountsByPartition[partition][cell] == 0) {
                    continue;
                }
                // The method returns as soon as a second supporter appears, so later partitions
                // are neither scanned nor charged.
                if (supporter != NO_SUPPORTING_PARTITION) {
                    return MULTIPLE_SUPPORTING_PARTITIONS;
                }
                supporter = partition;
            }
            return supporter;
        }

        private BitSet witnessSupporters(int partition, int cell, BitSet domain,
                int expectedSupport, LazyCumulativeWorkBudget budget) {
            requirePartition(partition);
            Objects.requireNonNull(domain, "C3 v8 exact support-state witness domain");
            if (cell < 0 || cell >= index.cellCount() || expectedSupport < 0) {
                throw new IllegalArgumentException(
                        "C3 v8 exact support-state witness drifted");
            }
            int candidateCount = index.partitionSize(partition);
            budget.record(Math.addExact(Math.multiplyExact(2L,
                            v8CoverageExactCandidateWords(candidateCount)), expectedSupport),
                    V8CoverageExactWorkKind.UNION);
            // The domain may not name candidates at or beyond the partition size. Its cardinality
            // must also equal the caller's expected support.
            if (domain.nextSetBit(candidateCount) >= 0
                    || domain.cardinality() != expectedSupport) {
                throw new IllegalStateException(
                        "C3 v8 exact support-state witness domain drifted");
            }
            BitSet supporters = new BitSet(candidateCount);
            int matches = 0;
            for (int local = domain.nextSetBit(0); local >= 0;
                    local = domain.nextSetBit(local + 1)) {
                if (index.coversCell(partition, local, cell)) {
                    supporters.set(local);
                    matches++;
                }
            }
            // The recount from the masks must agree with the incrementally kept count. A mismatch
            // means removes and restores have become unbalanced.
            if (matches != supportCountsByPartition[partition][cell]) {
                throw new IllegalStateException(
                        "C3 v8 exact support-state witness count drifted");
            }
            return supporters;
        }

        /**
         * Checks whether the covered words together with the live unions of every unassigned
         * partition cover all cells.
         */
        private boolean optimisticallyCovers(long[] coverage, int[] ordinals,
                LazyCumulativeWorkBudget budget) {
            if (coverage.length != index.coverageWordCount()
                    || ordinals.length != index.partitionCount()) {
                throw new IllegalArgumentException(
                        "C3 v8 exact support-state union domain drifted");
            }
            budget.record(ordinals.length, V8CoverageExactWorkKind.UNION);
            int unassigned = 0;
            for (int ordinal : ordinals) {
                if (ordinal < 0) {
                    unassigned++;
                }
            }
            for (int word = 0; word < coverage.length; word++) {
                // Each word costs one unit plus one per unassigned partition whose union is ORed
                // in.
                budget.record(Math.addExact(1L, unassigned),
                        V8CoverageExactWorkKind.UNION);
                long available = coverage[word];
                for (int partition = 0; partition < ordinals.length; partition++) {
                    if (ordinals[partition] < 0) {
                        available |= unionWordsByPartition[partition][word];
                    }
                }
                long validMask = -1L;
                // Cells past cellCount in the last word are padding and must not count as
                // uncovered. For example, 70 cells give 70 & 63 = 6, so only the low 6 bits of
                // word 1 are tested.
                if (word == coverage.length - 1 && (index.cellCount() & 63) != 0) {
                    validMask = (1L << (index.cellCount() & 63)) - 1L;
                }
                if ((validMask & ~available) != 0L) {
                    return false;
                }
            }
            return true;
        }

        private void adjustCandidates(int partition, BitSet domain, int expectedRemaining,
                boolean restore, LazyCumulativeWorkBudget budget,
                V8CoverageExactWorkKind workKind) {
            requirePartition(partition);
            Objects.requireNonNull(domain,
                    "C3 v8 exact support-state candidate adjustment");
            Objects.requireNonNull(budget,
                    "C3 v8 exact support-state adjustment work authority");
            int candidateCount = index.partitionSize(partition);
            long candidateWords = v8CoverageExactCandidateWords(candidateCount);
            budget.record(candidateWords, workKind);
            // Bits at or beyond candidateCount would index mask rows of other candidates, so they
            // are rejected.
            if (domain.nextSetBit(candidateCount) >= 0) {
                throw new IllegalArgumentException(
                        "C3 v8 exact support-state adjustment domain drifted");
            }
            int selected = domain.cardinality();
            // A negative expectedRemaining turns the cardinality check off; the package-visible
            // remove and restore always pass -1.
            if (expectedRemaining >= 0 && selected != expectedRemaining) {
                throw new IllegalStateException(
                        "C3 v8 exact support-state adjustment count drifted");
            }
            // An empty domain returns after charging only the candidate words and changes no
            // state.
            if (selected == 0) {
                return;
            }
            int words = index.coverageWordCount();
            long touchedWords = Math.multiplyExact((long) selected, words);
            budget.record(Math.addExact(candidateWords, selected), workKind);
            V8CoverageMaskPartition maskPartition = index.partition(partition);
            long affectedCells = 0L;
            for (int local = domain.nextSetBit(0); local >= 0;
                    local = domain.nextSetBit(local + 1)) {
                // The served-cell counts price the inner loop in advance, so the budget is charged
                // before any counter is touched.
                affectedCells = Math.addExact(affectedCells,
                        maskPartition.servedCellCounts()[local]);
            }
            budget.record(Math.addExact(Math.addExact(candidateWords, touchedWords),
                            affectedCells),
                    workKind);
            int[] supports = supportCountsByPartition[partition];
            long[] union = unionWordsByPartition[partition];
            for (int local = domain.nextSetBit(0); local >= 0;
                    local = domain.nextSetBit(local + 1)) {
                // Masks are stored row-major: candidate local owns words local*words through
                // local*words + words - 1.
                int maskOffset = local * words;
                for (int word = 0; word < words; word++) {
                    long decoded = maskPartition.masks()[maskOffset + word];
                    // This walks the set bits of one mask word. Clearing the lowest set bit each
                    // pass visits each covered cell once, in ascending order.
                    while (decoded != 0L) {
                        int bit = Long.numberOfTrailingZeros(decoded);
                        // The cell index is word*64 + bit, matching the word layout that
                        // BitSet.valueOf reads back in unionSnapshot.
                        int cell = word * 64 + bit;
                        int previous = supports[cell];
                        if (restore) {
                            supports[cell] = previous + 1;
                            // The union bit changes only when a cell's support count crosses zero,
                            // so a union bit is set exactly when the count is positive. Restore
                            // and remove calls must therefore stay balanced per candidate, or
                            // counts and unions drift apart.
                            if (previous == 0) {
                                union[word] |= 1L << bit;
                            }
                        } else {
                            int current = previous - 1;
                            supports[cell] = current;
                            if (current == 0) {
                                union[word] &= ~(1L << bit);
                            }
                        }
                        decoded &= decoded - 1L;
                    }
                }
            }
        }

        private void requirePartition(int partition) {
            if (partition < 0 || partition >= unionWordsByPartition.length) {
                throw new IllegalArgumentException(
                        "C3 v8 exact support-state partition drifted");
            }
        }

        private static long modeledBytes(int partitionCount, int words, int cellCount) {
            // The model counts 32 bytes for the object, two outer arrays of partitionCount 8-byte
            // references, and one union-word array plus one support-count array per partition.
            return Math.addExact(32L, Math.addExact(
                    Math.multiplyExact(2L, primitiveArrayBytes(partitionCount, 8)),
                    Math.multiplyExact(partitionCount, Math.addExact(
                            primitiveArrayBytes(words, 8), primitiveArrayBytes(cellCount, 4)))));
        }

        private static long primitiveArrayBytes(int length, int sizeBytes) {
            // Each array gets a 16-byte header and is rounded up to a multiple of 8. For example,
            // 3 ints give 16 + 12 = 28, then (28 + 7) & -8 = 32.
            return Math.addExact(Math.addExact(16L, Math.multiplyExact((long) length, sizeBytes)), 7L)
                    & -8L;
        }

        private static LazyC3CandidateSearch.PlanningUnknownException supportPayloadUnknown(
                long bytes) {
            return new LazyC3CandidateSearch.PlanningUnknownException(
                    "LAZY_C3_PLANNING_UNKNOWN:reason=v8-coverage-exact-support-payload;bytes="
                            + bytes + ";bound=8388608");
        }
    }

    static V8CoverageExactSupportState v8CoverageExactSupportState(
            V8CoverageMaskIndex index, BitSet[] domains, LazyCumulativeWorkBudget budget) {
        return new V8CoverageExactSupportState(index, domains, budget);
    }

    /**
     * Searches for one candidate per partition that together cover every cell, filtering
     * candidates through the admissibility callback.
     */
    static Optional<List<Integer>> v8CoverageExactCandidateIndexes(
            V8CoverageMaskIndex index, BitSet initialCoverage,
            LazyCumulativeWorkBudget budget, V8CoverageExactAdmissibility admissibility) {
        Objects.requireNonNull(index, "C3 v8 exact-coverage mask index");
        // The coverage is cloned so the caller's BitSet is never touched by the search.
        BitSet initialCovered = (BitSet) Objects.requireNonNull(initialCoverage,
                "C3 v8 exact-coverage initial coverage").clone();
        Objects.requireNonNull(budget, "C3 v8 exact-coverage work authority");
        Objects.requireNonNull(admissibility, "C3 v8 exact-coverage admissibility");
        // The initial coverage may only name cells below cellCount.
        if (initialCovered.nextSetBit(index.cellCount()) >= 0) {
            throw new IllegalArgumentException(
                    "invalid C3 v8 exact-coverage initial domain");
        }
        int[] selectedOrdinals = new int[index.partitionCount()];
        // -1 marks a partition as unassigned; the support state and the optimistic cover test rely
        // on this sentinel.
        Arrays.fill(selectedOrdinals, -1);
        if (!v8CoverageExactDepthFirst(index, index.words(initialCovered),
                initialCovered.cardinality(), selectedOrdinals, 0, budget,
                admissibility)) {
            return Optional.empty();
        }
        ArrayList<Integer> ordinals = new ArrayList<>(selectedOrdinals.length);
        for (int ordinal : selectedOrdinals) {
            // A reported success must have assigned every partition, so a leftover -1 is treated
            // as an internal failure.
            if (ordinal < 0) {
                throw new IllegalStateException(
                        "v8 exact-coverage success lost an ordinal assignment");
            }
            ordinals.add(ordinal);
        }
        return Optional.of(List.copyOf(ordinals));
    }

    /**
     * Searches for one candidate per partition that together cover every cell, starting from
     * the root domains of the authority and maintaining support state incrementally.
     */
    static Optional<List<Integer>> v8CoverageExactCandidateIndexes(
            V8CoverageMaskIndex index, BitSet initialCoverage,
            LazyCumulativeWorkBudget budget, V8CoverageExactDomainAuthority authority) {
        Objects.requireNonNull(index, "C3 v8 incremental exact-coverage mask index");
        Objects.requireNonNull(budget, "C3 v8 incremental exact-coverage work authority");
        BitSet coverage = Objects.requireNonNull(initialCoverage,
                "C3 v8 incremental exact-coverage initial coverage");
        budget.record(Math.multiplyExact(2L, index.coverageWordCount()),
                V8CoverageExactWorkKind.STRUCTURE);
        BitSet initialCovered = (BitSet) coverage.clone();
        Objects.requireNonNull(authority, "C3 v8 incremental exact-coverage domain authority");
        if (initialCovered.nextSetBit(index.cellCount()) >= 0) {
            throw new IllegalArgumentException(
                    "invalid C3 v8 incremental exact-coverage initial domain");
        }
        int partitionCount = index.partitionCount();
        int[] selectedOrdinals = new int[partitionCount];
        int[] remainingByPartition = new int[partitionCount];
        BitSet[] domains = new BitSet[partitionCount];
        Arrays.fill(selectedOrdinals, -1);
        for (int partition = 0; partition < partitionCount; partition++) {
            int candidateCount = index.partitionSize(partition);
            // Authority slots are offset by two from partition indexes.
            BitSet initial = Objects.requireNonNull(
                    authority.initialAdmissible(partition + 2, budget),
                    "C3 v8 incremental exact-coverage root domain");
            budget.record(Math.multiplyExact(2L,
                            v8CoverageExactCandidateWords(candidateCount)),
                    V8CoverageExactWorkKind.STRUCTURE);
            // A root domain naming candidates beyond the partition size is rejected before it is
            // stored.
            if (initial.nextSetBit(candidateCount) >= 0) {
                throw new IllegalArgumentException(
                        "C3 v8 incremental exact-coverage root domain drifted");
            }
            // Each root domain is cloned, so the search can shrink its own copy without changing
            // what the authority returned.
            domains[partition] = (BitSet) initial.clone();
            remainingByPartition[partition] = initial.cardinality();
            // An empty root domain rules out any full assignment, so the method returns before
            // building the support state.
            if (remainingByPartition[partition] == 0) {
                return Optional.empty();
            }
        }
        V8CoverageExactSupportState supportState =
                v8CoverageExactSupportState(index, domains, budget);
        budget.record(Math.multiplyExact(2L, index.coverageWordCount()),
                V8CoverageExactWorkKind.STRUCTURE);
        if (!v8CoverageExactIncrementalDepthFirst(index, index.words(initialCovered),
                initialCovered.cardinality(), selectedOrdinals, domains,
                remainingByPartition, supportState, 0, budget, authority)) {
            return Optional.empty();
        }
        ArrayList<Integer> ordinals = new ArrayList<>(selectedOrdinals.length);
        for (int ordinal : selectedOrdinals) {
            if (ordinal < 0) {
                throw new IllegalStateException(
                        "v8 incremental exact-coverage success lost an ordinal assignment");
            }
            ordinals.add(ordinal);
        }
        return Optional.of(List.copyOf(ordinals));
    }

/*
 * Candidate search over partitions of a cell grid. Partition ordinals are zero-based here, but
 * every admissibility or authority callback receives ordinal + 2.
 */

    /**
     * The arrays are stored as given, not copied. futureResidual is the sort key for pruning:
     * lower means fewer cells are expected to stay uncovered.
     */
    private record V8CoverageBeamState(int[] candidateIndexes, long[] coveredWords, int coveredCount,
                                       int futureResidual) {
        private V8CoverageBeamState(int[] candidateIndexes, long[] coveredWords, int coveredCount, int futureResidual) {
            this.candidateIndexes = Objects.requireNonNull(candidateIndexes, "C3 v8 coverage-beam prefix");
            this.coveredWords = Objects.requireNonNull(coveredWords, "C3 v8 coverage-beam covered words");
            if (coveredCount < 0 || futureResidual < 0) {
                throw new IllegalArgumentException("negative C3 v8 coverage-beam coverage");
            }
            this.coveredCount = coveredCount;
            this.futureResidual = futureResidual;
        }
    }

    private record V8CoverageBeamExpansion(int candidateIndex, int gain) {
        private V8CoverageBeamExpansion(int candidateIndex, int gain) {
            if (candidateIndex < 0 || gain < 0) {
                throw new IllegalArgumentException("invalid C3 v8 coverage-beam expansion");
            }
            this.candidateIndex = candidateIndex;
            this.gain = gain;
        }
    }

    private record V8CoverageExactExpansion(int candidateIndex, boolean coversWitness, int gain) {
        private V8CoverageExactExpansion(int candidateIndex, boolean coversWitness, int gain) {
            if (candidateIndex < 0 || gain < 0) {
                throw new IllegalArgumentException("invalid v8 exact-coverage expansion");
            }
            this.candidateIndex = candidateIndex;
            this.coversWitness = coversWitness;
            this.gain = gain;
        }
    }

    /**
     * Depth-first exact cover that keeps candidateSets and remainingCounts pruned incrementally. A
     * negative entry in candidateIndexes means unassigned. On failure, every removal made here is
     * undone. On success, candidateIndexes holds the answer and the propagated removals are left
     * in place.
     */
    private static boolean v8CoverageExactIncrementalDepthFirst(V8CoverageMaskIndex index,
                                                                long[] coveredWords,
                                                                int coveredCount,
                                                                int[] candidateIndexes,
                                                                BitSet[] candidateSets,
                                                                int[] remainingCounts,
                                                                V8CoverageExactSupportState supportState,
                                                                int assignedCount,
                                                                LazyCumulativeWorkBudget workBudget,
                                                                V8CoverageExactDomainAuthority authority) {
        workBudget.record(1L, V8CoverageExactWorkKind.STRUCTURE);
        if (assignedCount == candidateIndexes.length) {
            return coveredCount == index.cellCount();
        }
        int branchOrdinal = -1;
        int branchCount = Integer.MAX_VALUE;
        for (int ordinal = 0; ordinal < candidateIndexes.length; ordinal++) {
            if (candidateIndexes[ordinal] >= 0) continue;
            workBudget.record(1L, V8CoverageExactWorkKind.STRUCTURE);
            int remaining = remainingCounts[ordinal];
            // An unassigned ordinal with no candidates left cannot be completed, so this branch
            // fails at once.
            if (remaining == 0) return false;
            if (remaining < branchCount) {
                branchOrdinal = ordinal;
                branchCount = remaining;
            }
        }
        if (branchOrdinal < 0) {
            throw new IllegalStateException("v8 incremental exact-coverage search lost an unassigned ordinal");
        }
        int rarestUncoveredCell = index.rarestUncoveredCell(coveredWords, workBudget);
        BitSet supporters = candidateSets[branchOrdinal];
        if (rarestUncoveredCell >= 0) {
            // -1 means no partition can still cover the rarest uncovered cell. Any other negative
            // value keeps the ordinal with the fewest remaining candidates.
            int soleOrdinal = supportState.soleSupportingPartition(rarestUncoveredCell, candidateIndexes, workBudget);
            if (soleOrdinal == -1) return false;
            if (!supportState.optimisticallyCovers(coveredWords, candidateIndexes, workBudget)) return false;
            // When exactly one partition can cover the cell, branching on it first with only its
            // supporters is forced and narrows the tree.
            if (soleOrdinal >= 0) {
                branchOrdinal = soleOrdinal;
                supporters = supportState.witnessSupporters(branchOrdinal, rarestUncoveredCell,
                        candidateSets[branchOrdinal], remainingCounts[branchOrdinal], workBudget);
                branchCount = supporters.cardinality();
            }
        }
        // Work is charged before the loop: one word scan plus one unit per candidate. For example,
        // 130 candidates give 3 + 130 = 133.
        long expansionBound = Math.addExact(v8CoverageExactCandidateWords(index.partitionSize(branchOrdinal)),
                branchCount);
        workBudget.record(expansionBound, V8CoverageExactWorkKind.EXPANSION);
        List<V8CoverageExactExpansion> expansions = new ArrayList<>(branchCount);
        for (int candidateIndex = supporters.nextSetBit(0);
             candidateIndex >= 0;
             candidateIndex = supporters.nextSetBit(candidateIndex + 1)) {
            expansions.add(new V8CoverageExactExpansion(candidateIndex,
                    rarestUncoveredCell >= 0
                            && index.coversCell(branchOrdinal, candidateIndex, rarestUncoveredCell),
                    index.gain(branchOrdinal, candidateIndex, coveredWords, workBudget)));
        }
        // Order: candidates covering the witness cell first, then higher gain, then lower index.
        // This keeps the search deterministic, and it matches the comparator in
        // v8CoverageExactDepthFirst.
        expansions.sort((left, right) -> {
            workBudget.record(1L, V8CoverageExactWorkKind.EXPANSION);
            if (left.coversWitness() != right.coversWitness()) return left.coversWitness() ? -1 : 1;
            int gain = Integer.compare(right.gain(), left.gain());
            if (gain != 0) return gain;
            return Integer.compare(left.candidateIndex(), right.candidateIndex());
        });
        for (V8CoverageExactExpansion expansion : expansions) {
            workBudget.record(1L, V8CoverageExactWorkKind.EXPANSION);
            int expandedCandidate = expansion.candidateIndex();
            // Removals are kept per ordinal so that they can be reverted exactly. Ordinals skipped
            // after an early break stay null.
            BitSet[] removedCandidates = new BitSet[candidateIndexes.length];
            int[] removedCounts = new int[candidateIndexes.length];
            boolean feasible = true;
            for (int ordinal = 0; ordinal < candidateIndexes.length; ordinal++) {
                if (ordinal == branchOrdinal || candidateIndexes[ordinal] >= 0) continue;
                int cardinality = index.partitionSize(ordinal);
                long pairBound = Math.multiplyExact(4L, v8CoverageExactCandidateWords(cardinality));
                workBudget.record(pairBound, V8CoverageExactWorkKind.PROPAGATION);
                BitSet conflicts = Objects.requireNonNull(authority.conflictsFrom(branchOrdinal + 2,
                        expandedCandidate, ordinal + 2, workBudget),
                        "C3 v8 incremental exact-coverage pair conflicts");
                // Conflict bits must lie inside the target partition's domain, or the counts below
                // would drift.
                if (conflicts.nextSetBit(cardinality) >= 0) {
                    throw new IllegalArgumentException("C3 v8 incremental exact-coverage conflict domain drifted");
                }
                BitSet removed = (BitSet) candidateSets[ordinal].clone();
                removed.and(conflicts);
                int removedCount = removed.cardinality();
                removedCandidates[ordinal] = removed;
                removedCounts[ordinal] = removedCount;
                if (removedCount == 0) continue;
                int replacementRemaining = Math.subtractExact(remainingCounts[ordinal], removedCount);
                // The support state is updated before candidateSets, and is restored before it
                // too, so the two stay in step.
                supportState.removeCandidates(ordinal, removed, removedCount, workBudget);
                candidateSets[ordinal].andNot(removed);
                remainingCounts[ordinal] = replacementRemaining;
                // Removals made up to this point remain recorded, so the undo loop restores them
                // even though this expansion is abandoned.
                if (replacementRemaining == 0) {
                    feasible = false;
                    break;
                }
            }
            if (feasible) {
                long[] expandedCoveredWords = index.coveredWith(branchOrdinal, expandedCandidate,
                        coveredWords, workBudget);
                candidateIndexes[branchOrdinal] = expandedCandidate;
                if (v8CoverageExactIncrementalDepthFirst(index, expandedCoveredWords,
                        Math.addExact(coveredCount, expansion.gain()), candidateIndexes,
                        candidateSets, remainingCounts, supportState,
                        Math.addExact(assignedCount, 1), workBudget, authority)) return true;
                // Reset to unassigned so that the branch-ordinal scan sees this slot as open
                // again.
                candidateIndexes[branchOrdinal] = -1;
            }
            // Undo the propagated removals before trying the next expansion.
            for (int ordinal = candidateIndexes.length - 1; ordinal >= 0; ordinal--) {
                BitSet removed = removedCandidates[ordinal];
                if (removed == null || removedCounts[ordinal] == 0) continue;
                workBudget.record(v8CoverageExactCandidateWords(index.partitionSize(ordinal)),
                        V8CoverageExactWorkKind.PROPAGATION);
                int restoredRemaining = Math.addExact(remainingCounts[ordinal], removedCounts[ordinal]);
                supportState.restoreCandidates(ordinal, removed, removedCounts[ordinal], workBudget);
                candidateSets[ordinal].or(removed);
                remainingCounts[ordinal] = restoredRemaining;
            }
        }
        return false;
    }

    /**
     * Number of 64-bit words in a candidate bitset: ceil(cardinality / 64). For example, 0 gives
     * 0, 64 gives 1 and 65 gives 2.
     */
    private static long v8CoverageExactCandidateWords(int cardinality) {
        if (cardinality < 0) {
            throw new IllegalArgumentException("negative v8 incremental exact-coverage candidate domain");
        }
        return ((long) cardinality + 63L) / 64L;
    }

    /**
     * Saturating increment: Long.MAX_VALUE stays put instead of wrapping negative.
     */
    private static long incrementV8Diagnostic(long value) {
        return value == Long.MAX_VALUE ? value : value + 1L;
    }

    /**
     * Non-incremental variant. Admissible sets are recomputed from the callback on every call, so
     * no undo is needed beyond resetting candidateIndexes.
     */
    private static boolean v8CoverageExactDepthFirst(V8CoverageMaskIndex index,
                                                     long[] coveredWords,
                                                     int coveredCount,
                                                     int[] candidateIndexes,
                                                     int assignedCount,
                                                     LazyCumulativeWorkBudget workBudget,
                                                     V8CoverageExactAdmissibility admissibility) {
        if (assignedCount == candidateIndexes.length) {
            return coveredCount == index.cellCount();
        }

        BitSet[] remainingCandidates = new BitSet[candidateIndexes.length];
        int branchOrdinal = -1;
        int branchCardinality = Integer.MAX_VALUE;
        for (int ordinal = 0; ordinal < candidateIndexes.length; ordinal++) {
            if (candidateIndexes[ordinal] >= 0) continue;
            // The returned set is cloned because it may be replaced or narrowed below, and the
            // prefix is cloned so that the callback cannot change the assignment.
            BitSet admissible = (BitSet) Objects.requireNonNull(
                    admissibility.admissible(ordinal + 2, candidateIndexes.clone()),
                    "C3 v8 exact-coverage admissible candidates").clone();
            if (admissible.nextSetBit(index.partitionSize(ordinal)) >= 0) {
                throw new IllegalArgumentException("C3 v8 exact-coverage admissible domain drifted");
            }
            int cardinality = admissible.cardinality();
            workBudget.record(cardinality);
            if (cardinality == 0) return false;
            remainingCandidates[ordinal] = admissible;
            if (cardinality < branchCardinality) {
                branchOrdinal = ordinal;
                branchCardinality = cardinality;
            }
        }
        if (branchOrdinal < 0) {
            throw new IllegalStateException("v8 exact-coverage search lost an unassigned ordinal");
        }

        int uncoveredCell = index.rarestUncoveredCell(coveredWords);
        if (uncoveredCell >= 0) {
            int witnessedPartitions = 0;
            int soleOrdinal = -1;
            BitSet soleSupportedCandidates = null;
            // Optimistic bound: the union of everything every open partition could still cover. If
            // even that leaves a cell uncovered, no completion exists.
            long[] optimisticCovered = coveredWords.clone();
            for (int ordinal = 0; ordinal < candidateIndexes.length; ordinal++) {
                BitSet candidates = remainingCandidates[ordinal];
                if (candidates == null) continue;
                BitSet supported = new BitSet(index.partitionSize(ordinal));
                index.accumulatePotentialCoverage(ordinal, candidates, uncoveredCell,
                        optimisticCovered, supported);
                if (supported.isEmpty()) continue;
                witnessedPartitions = Math.incrementExact(witnessedPartitions);
                soleOrdinal = ordinal;
                soleSupportedCandidates = supported;
            }
            // This fails if any cell stays uncovered under the optimistic union, or if no
            // partition supports the rarest uncovered cell.
            if (index.firstUncoveredCell(optimisticCovered) >= 0 || witnessedPartitions == 0) return false;
            if (witnessedPartitions == 1) {
                branchOrdinal = soleOrdinal;
                branchCardinality = Objects.requireNonNull(soleSupportedCandidates,
                        "v8 exact-coverage sole witness supporters").cardinality();
                remainingCandidates[branchOrdinal] = soleSupportedCandidates;
            }
        }

        List<V8CoverageExactExpansion> expansions = new ArrayList<>(branchCardinality);
        BitSet branchCandidates = remainingCandidates[branchOrdinal];
        for (int candidateIndex = branchCandidates.nextSetBit(0);
             candidateIndex >= 0;
             candidateIndex = branchCandidates.nextSetBit(candidateIndex + 1)) {
            expansions.add(new V8CoverageExactExpansion(candidateIndex,
                    uncoveredCell >= 0 && index.coversCell(branchOrdinal, candidateIndex, uncoveredCell),
                    index.gain(branchOrdinal, candidateIndex, coveredWords)));
        }
        // Same order as the incremental search: witness-covering first, then higher gain, then
        // lower index.
        expansions.sort(Comparator.comparing(V8CoverageExactExpansion::coversWitness).reversed()
                .thenComparing(Comparator.comparingInt(V8CoverageExactExpansion::gain).reversed())
                .thenComparingInt(V8CoverageExactExpansion::candidateIndex));

        for (V8CoverageExactExpansion expansion : expansions) {
            long[] expandedCoveredWords = index.coveredWith(branchOrdinal, expansion.candidateIndex(), coveredWords);
            candidateIndexes[branchOrdinal] = expansion.candidateIndex();
            if (v8CoverageExactDepthFirst(index, expandedCoveredWords, Math.addExact(coveredCount, expansion.gain()),
                    candidateIndexes, Math.addExact(assignedCount, 1), workBudget, admissibility)) {
                return true;
            }
            candidateIndexes[branchOrdinal] = -1;
        }
        return false;
    }

    /**
     * Beam search, one layer per partition. It returns the first full cover among the final states
     * in beam order, or empty after logging the shortfall. With zero partitions, the result is an
     * empty list only if the initial coverage is already full.
     */
    static Optional<List<Integer>> v8CoverageBeamCandidateIndexes(V8CoverageMaskIndex index,
                                                                  BitSet initialCoverage,
                                                                  int beamWidth,
                                                                  V8CoverageBeamAdmissibility admissibility) {
        Objects.requireNonNull(index, "C3 v8 coverage-beam mask index");
        BitSet initial = (BitSet) Objects.requireNonNull(initialCoverage,
                "C3 v8 coverage-beam initial coverage").clone();
        Objects.requireNonNull(admissibility, "C3 v8 coverage-beam admissibility");
        // Width must be 1..32, and the initial coverage must not set bits past the last cell.
        if (beamWidth < 1 || beamWidth > 32 || initial.nextSetBit(index.cellCount()) >= 0) {
            throw new IllegalArgumentException("invalid C3 v8 coverage-beam bounds");
        }

        long[] initialCoveredWords = index.words(initial);
        int initialCoveredCount = initial.cardinality();
        List<V8CoverageBeamState> beam = new ArrayList<>();
        beam.add(new V8CoverageBeamState(new int[0], initialCoveredWords, initialCoveredCount,
                Math.subtractExact(index.cellCount(), initialCoveredCount)));

        for (int ordinal = 0; ordinal < index.partitionCount(); ordinal++) {
            int candidateOrdinal = ordinal + 2;
            List<V8CoverageBeamState> nextStates = new ArrayList<>();
            for (V8CoverageBeamState state : beam) {
                // List.copyOf also rejects null elements from the callback.
                List<Integer> admissibleLibraryIndexes = List.copyOf(Objects.requireNonNull(
                        admissibility.admissible(candidateOrdinal, state.candidateIndexes().clone()),
                        "C3 v8 coverage-beam admissible candidates"));
                BitSet seenCandidates = new BitSet(index.partitionSize(ordinal));
                List<V8CoverageBeamExpansion> expansions = new ArrayList<>();
                for (int libraryIndex : admissibleLibraryIndexes) {
                    // Indexes must be in range and must not repeat within one state's admissible
                    // list. Either violation throws.
                    if (libraryIndex < 0
                            || libraryIndex >= index.partitionSize(ordinal)
                            || seenCandidates.get(libraryIndex)) {
                        throw new IllegalArgumentException("invalid C3 v8 coverage-beam candidate index");
                    }
                    seenCandidates.set(libraryIndex);
                    // Candidates that fail the coverage requirement at this layer are dropped
                    // before scoring.
                    if (!index.coversRequiredNow(ordinal, libraryIndex, state.coveredWords())) continue;
                    int gain = index.gain(ordinal, libraryIndex, state.coveredWords());
                    expansions.add(new V8CoverageBeamExpansion(libraryIndex, gain));
                }
                expansions.sort(Comparator.comparingInt(V8CoverageBeamExpansion::gain).reversed()
                        .thenComparingInt(V8CoverageBeamExpansion::candidateIndex));

                List<long[]> emittedCoverage = new ArrayList<>();
                int retainedExpansions = 0;
                // At most 8 children per parent state. A child whose resulting coverage equals one
                // already emitted from the same parent is skipped and does not use a slot.
                // Duplicates across different parents are kept.
                for (int expansionOrdinal = 0;
                     expansionOrdinal < expansions.size() && retainedExpansions < 8;
                     expansionOrdinal++) {
                    V8CoverageBeamExpansion expansion = expansions.get(expansionOrdinal);
                    long[] nextCoveredWords = index.coveredWith(ordinal, expansion.candidateIndex(),
                            state.coveredWords());
                    boolean duplicate = false;
                    for (long[] emitted : emittedCoverage) {
                        if (Arrays.equals(emitted, nextCoveredWords)) {
                            duplicate = true;
                            break;
                        }
                    }
                    if (duplicate) continue;

                    emittedCoverage.add(nextCoveredWords);
                    retainedExpansions++;
                    int[] nextCandidateIndexes = Arrays.copyOf(state.candidateIndexes(), ordinal + 1);
                    nextCandidateIndexes[ordinal] = expansion.candidateIndex();
                    // The count is kept by adding gains, so gain must count only newly covered
                    // cells.
                    int nextCoveredCount = Math.addExact(state.coveredCount(), expansion.gain());
                    int nextFutureResidual = Math.subtractExact(index.cellCount(), nextCoveredCount);
                    // Near the last layers, the plain residual is replaced by a lower-bound
                    // estimate. Only the second-to-last layer also passes the next layer's
                    // admissible list.
                    if (ordinal == index.partitionCount() - 2) {
                        nextFutureResidual = index.minimumResidualAfterNext(ordinal + 1, nextCoveredWords,
                                nextCoveredCount, List.copyOf(Objects.requireNonNull(
                                        admissibility.admissible(candidateOrdinal + 1, nextCandidateIndexes.clone()),
                                        "C3 v8 coverage-beam next admissible candidates")));
                    } else if (ordinal >= index.partitionCount() - 3) {
                        nextFutureResidual = index.minimumResidualAfterNext(ordinal + 1, nextCoveredWords,
                                nextCoveredCount);
                    }
                    nextStates.add(new V8CoverageBeamState(nextCandidateIndexes, nextCoveredWords,
                            nextCoveredCount, nextFutureResidual));
                }
            }
            // The beam is never empty here, because it is replaced only by a non-empty nextStates,
            // so getFirst() is well defined.
            if (nextStates.isEmpty()) {
                System.err.println("DTC_V8_COVERAGE_BEAM dead_ordinal=" + candidateOrdinal
                        + ";remaining=" + Math.subtractExact(index.cellCount(), beam.getFirst().coveredCount()));
                return Optional.empty();
            }
            // A total order: lower residual, then more covered cells, then lexicographic prefix,
            // then shorter prefix. Ties therefore never depend on insertion order.
            nextStates.sort((left, right) -> {
                int residual = Integer.compare(left.futureResidual(), right.futureResidual());
                if (residual != 0) return residual;
                int covered = Integer.compare(right.coveredCount(), left.coveredCount());
                if (covered != 0) return covered;
                for (int ordinalPrefix = 0;
                     ordinalPrefix < Math.min(left.candidateIndexes().length,
                             right.candidateIndexes().length);
                     ordinalPrefix++) {
                    int prefix = Integer.compare(left.candidateIndexes()[ordinalPrefix],
                            right.candidateIndexes()[ordinalPrefix]);
                    if (prefix != 0) return prefix;
                }
                return Integer.compare(left.candidateIndexes().length, right.candidateIndexes().length);
            });
            beam = new ArrayList<>(nextStates.subList(0, Math.min(beamWidth, nextStates.size())));
        }

        for (V8CoverageBeamState state : beam) {
            if (state.coveredCount() == index.cellCount()) {
                List<Integer> candidateIndexes = new ArrayList<>(state.candidateIndexes().length);
                for (int candidateIndex : state.candidateIndexes()) {
                    candidateIndexes.add(candidateIndex);
                }
                return Optional.of(List.copyOf(candidateIndexes));
            }
        }
        System.err.println("DTC_V8_COVERAGE_BEAM remaining="
                + Math.subtractExact(index.cellCount(), beam.getFirst().coveredCount()));
        return Optional.empty();
    }

    /**
     * This index holds, for each envelope group in input order, a bit mask per envelope of the
     * usable cells within the tolerance. It also holds a cell order for picking rare witnesses and
     * suffix unions for checking what later groups can still reach.
     */
    static final class V8CoverageMaskIndex {
        private final int cellCount;
        private final int wordCount;
        private final List<V8CoverageMaskPartition> partitions;
        private final long[] suffixUnions;
        private final int[] rareCellOrder;
        private final long payloadBytes;

        private V8CoverageMaskIndex(List<DynamicRegionalPlanner.UsableCell> cells,
                List<? extends List<LocalPlaceEnvelope.PlacedEnvelope>> envelopeGroups, long payloadBytes) {
            cellCount = cells.size();
            // This is the ceiling division of cells into 64-bit words. For example, 130 cells need
            // 3 words and 128 cells need 2.
            wordCount = Math.toIntExact((cellCount + Long.SIZE - 1L) / Long.SIZE);
            RegionalSettlementPlan.Point[] usableCells = new RegionalSettlementPlan.Point[cellCount];
            for (int index = 0; index < cellCount; index++) {
                usableCells[index] = Objects.requireNonNull(cells.get(index), "C3 v8 coverage-mask cell").point();
            }
            // coverage reach around each envelope
            long tolerance = 1500L;
            // The square is compared against squaredDistanceTo so no square root is needed. 1500
            // squared is 2,250,000.
            long toleranceSquared = Math.multiplyExact(tolerance, tolerance);
            int[] serviceabilityCounts = new int[cellCount];
            int[] candidateCoverageCounts = new int[cellCount];
            boolean[] coveredByGroup = new boolean[cellCount];
            ArrayList<V8CoverageMaskPartition> builtPartitions = new ArrayList<>(envelopeGroups.size());
            for (List<LocalPlaceEnvelope.PlacedEnvelope> envelopeGroup : envelopeGroups) {
                // This is cleared per group so serviceabilityCounts rises at most once per group,
                // however many envelopes in the group reach the cell.
                Arrays.fill(coveredByGroup, false);
                // The masks are laid out flat, one run of wordCount words per envelope, with the
                // envelope at index i starting at i * wordCount. An oversized product throws
                // ArithmeticException instead of wrapping.
                long[] masks = new long[Math.toIntExact(Math.multiplyExact((long) envelopeGroup.size(), wordCount))];
                int[] servedCellCounts = new int[envelopeGroup.size()];
                for (int envelopeIndex = 0; envelopeIndex < envelopeGroup.size(); envelopeIndex++) {
                    LocalPlaceEnvelope.PlacedEnvelope envelope = envelopeGroup.get(envelopeIndex);
                    LocalPlaceEnvelope.Bounds bounds = envelope.bounds();
                    int maskOffset = Math.multiplyExact(envelopeIndex, wordCount);
                    for (int cellIndex = 0; cellIndex < usableCells.length; cellIndex++) {
                        RegionalSettlementPlan.Point cell = usableCells[cellIndex];
                        // The bounding box grown by the tolerance is a cheap rejection test. Only
                        // cells inside it pay for the exact squared-distance check.
                        if (cell.x() >= bounds.minX() - tolerance
                                && cell.x() <= bounds.maxX() + tolerance
                                && cell.z() >= bounds.minZ() - tolerance
                                && cell.z() <= bounds.maxZ() + tolerance
                                && envelope.squaredDistanceTo(cell.x(), cell.z()) <= toleranceSquared) {
                            // Because '-' binds tighter than '&', this is cellIndex & 63, the bit
                            // within the word. For example, cell 130 lands in word 2, bit 2. Bits
                            // at or past cellCount in the last word are never set.
                            masks[maskOffset + cellIndex / Long.SIZE] |= 1L << (cellIndex & Long.SIZE - 1);
                            candidateCoverageCounts[cellIndex] = Math.incrementExact(candidateCoverageCounts[cellIndex]);
                            coveredByGroup[cellIndex] = true;
                        }
                    }
                    // Counts the envelope's reach over the whole mask. Padding bits are never set,
                    // so the count never exceeds cellCount.
                    int servedCells = 0;
                    for (int word = 0; word < wordCount; word++) {
                        servedCells = Math.addExact(servedCells,
                                Long.bitCount(masks[maskOffset + word]));
                    }
                    servedCellCounts[envelopeIndex] = servedCells;
                }
                for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
                    if (coveredByGroup[cellIndex]) {
                        serviceabilityCounts[cellIndex] = Math.incrementExact(serviceabilityCounts[cellIndex]);
                    }
                }
                builtPartitions.add(new V8CoverageMaskPartition(
                        envelopeGroup.size(), masks, servedCellCounts));
            }
            partitions = List.copyOf(builtPartitions);
            // cells served by the fewest partitions, then the fewest candidates, come first
            Integer[] orderedCells = new Integer[cellCount];
            for (int index = 0; index < cellCount; index++) {
                orderedCells[index] = index;
            }
            // The final tie-break on the cell index makes the order total. The witness chosen by
            // rarestUncoveredCell is therefore the same from run to run.
            Arrays.sort(orderedCells, Comparator
                    .comparingInt((Integer cell) -> serviceabilityCounts[cell])
                    .thenComparingInt(cell -> candidateCoverageCounts[cell])
                    .thenComparingInt(Integer::intValue));
            rareCellOrder = new int[cellCount];
            for (int index = 0; index < cellCount; index++) {
                rareCellOrder[index] = orderedCells[index];
            }
            // suffixUnions[p] holds the union of every candidate mask in partitions p and later
            suffixUnions = new long[Math.multiplyExact(partitions.size() + 1, wordCount)];
            for (int partition = partitions.size() - 1; partition >= 0; partition--) {
                int offset = Math.multiplyExact(partition, wordCount);
                int nextOffset = Math.addExact(offset, wordCount);
                // Blocks are built from the back, each starting as a copy of the block after it.
                // That keeps suffixUnions[p] a superset of suffixUnions[p + 1] without a second
                // pass.
                System.arraycopy(suffixUnions, nextOffset, suffixUnions, offset, wordCount);
                V8CoverageMaskPartition built = partitions.get(partition);
                for (int index = 0; index < built.candidateCount(); index++) {
                    int maskOffset = Math.multiplyExact(index, wordCount);
                    for (int word = 0; word < wordCount; word++) {
                        suffixUnions[offset + word] |= built.masks()[maskOffset + word];
                    }
                }
            }
            this.payloadBytes = payloadBytes;
        }

        /**
         * This is the byte size of one mask per utility plus one int count per utility. For
         * example, 130 cells and 10 utilities give 3 * 10 * 8 + 10 * 4 = 280. The constructor
         * stores the value it is given as it stands.
         */
        static long payloadBytes(int cellCount, long utilityCount) {
            if (cellCount < 0 || utilityCount < 0L) {
                throw new IllegalArgumentException("negative C3 v8 coverage-mask payload domain");
            }
            long maskWords = Math.multiplyExact(
                    (cellCount + Long.SIZE - 1L) / Long.SIZE, utilityCount);
            return Math.addExact(Math.multiplyExact(maskWords, Long.BYTES),
                    Math.multiplyExact(utilityCount, Integer.BYTES));
        }

        long payloadBytes() {
            return payloadBytes;
        }

        int cellCount() {
            return cellCount;
        }

        int partitionCount() {
            return partitions.size();
        }

        int partitionSize(int partitionIndex) {
            return partition(partitionIndex).candidateCount();
        }

        int coverageWordCount() {
            return wordCount;
        }

        int servedCellCount(int partitionIndex, int candidateIndex) {
            V8CoverageMaskPartition built = partition(partitionIndex);
            if (candidateIndex < 0 || candidateIndex >= built.candidateCount()) {
                throw new IllegalArgumentException("C3 v8 coverage-mask served-count candidate drifted");
            }
            return built.servedCellCounts()[candidateIndex];
        }

        BitSet servedCells(int partitionIndex, int candidateIndex) {
            V8CoverageMaskPartition built = partition(partitionIndex);
            if (candidateIndex < 0 || candidateIndex >= built.candidateCount()) {
                throw new IllegalArgumentException("C3 v8 coverage-mask candidate index drifted");
            }
            long[] words = new long[wordCount];
            System.arraycopy(built.masks(), Math.multiplyExact(candidateIndex, wordCount), words, 0, wordCount);
            // The words are copied first, so changes to the returned BitSet never reach the stored
            // masks.
            return BitSet.valueOf(words);
        }

        private V8CoverageMaskPartition partition(int partitionIndex) {
            if (partitionIndex < 0 || partitionIndex >= partitions.size()) {
                throw new IllegalArgumentException("C3 v8 coverage-mask partition index drifted");
            }
            return partitions.get(partitionIndex);
        }

        /**
         * toLongArray drops trailing zero words, so the result is zero-padded back to wordCount.
         * Any words beyond it are truncated.
         */
        private long[] words(BitSet cells) {
            long[] values = cells.toLongArray();
            long[] result = new long[wordCount];
            System.arraycopy(values, 0, result, 0, Math.min(values.length, result.length));
            return result;
        }

        private int firstUncoveredCell(long[] covered) {
            if (covered.length != wordCount) {
                throw new IllegalArgumentException("C3 v8 coverage-mask word domain drifted");
            }
            for (int word = 0; word < wordCount; word++) {
                // This masks off padding bits in the last word. For example, with 130 cells the
                // last word keeps only bits 0 and 1: (1 << 2) - 1 = 0b11. When cellCount is a
                // multiple of 64, every word is fully valid. With zero cells there are no words,
                // and the result is -1.
                long validMask = word == wordCount - 1 && (cellCount & Long.SIZE - 1) != 0
                        ? (1L << (cellCount & Long.SIZE - 1)) - 1L : -1L;
                long uncovered = validMask & ~covered[word];
                if (uncovered != 0L) {
                    return Math.addExact(Math.multiplyExact(word, Long.SIZE),
                            Long.numberOfTrailingZeros(uncovered));
                }
            }
            return -1;
        }

        /**
         * The full wordCount is charged before scanning, even when the first word already holds an
         * uncovered cell.
         */
        private int firstUncoveredCell(long[] covered, LazyCumulativeWorkBudget work) {
            Objects.requireNonNull(work, "C3 v8 exact-coverage union work authority")
                    .record(wordCount, V8CoverageExactWorkKind.UNION);
            return firstUncoveredCell(covered);
        }

        private int rarestUncoveredCell(long[] covered) {
            if (covered.length != wordCount) {
                throw new IllegalArgumentException("C3 v8 coverage-mask word domain drifted");
            }
            for (int cellIndex : rareCellOrder) {
                int word = cellIndex / Long.SIZE;
                long bit = 1L << (cellIndex & Long.SIZE - 1);
                if ((covered[word] & bit) == 0L) {
                    return cellIndex;
                }
            }
            return -1;
        }

        private int rarestUncoveredCell(long[] covered, LazyCumulativeWorkBudget work) {
            if (covered.length != wordCount) {
                throw new IllegalArgumentException("C3 v8 coverage-mask word domain drifted");
            }
            Objects.requireNonNull(work, "C3 v8 exact-coverage witness work authority");
            for (int cellIndex : rareCellOrder) {
                // One unit is charged per cell inspected, so the cost grows with how far down
                // rareCellOrder the witness sits.
                work.record(1L, V8CoverageExactWorkKind.WITNESS);
                int word = cellIndex / Long.SIZE;
                long bit = 1L << (cellIndex & Long.SIZE - 1);
                if ((covered[word] & bit) == 0L) {
                    return cellIndex;
                }
            }
            return -1;
        }

        /**
         * This ORs every available candidate's mask into suppliedAtWitness and marks those
         * reaching the witness cell in supplyingCandidates. Both outputs are accumulated, never
         * cleared, so the caller owns their reset. availableCandidates must hold no index at or
         * beyond the partition size.
         */
        private void accumulatePotentialCoverage(int partitionIndex, BitSet availableCandidates,
                int witnessCell, long[] suppliedAtWitness, BitSet supplyingCandidates) {
            V8CoverageMaskPartition built = partition(partitionIndex);
            Objects.requireNonNull(availableCandidates, "C3 v8 exact-coverage available candidates");
            Objects.requireNonNull(supplyingCandidates, "C3 v8 exact-coverage witness supporters");
            if (suppliedAtWitness.length != wordCount || witnessCell < 0 || witnessCell >= cellCount
                    || availableCandidates.nextSetBit(built.candidateCount()) >= 0) {
                throw new IllegalArgumentException("C3 v8 exact-coverage potential domain drifted");
            }
            int word = witnessCell / Long.SIZE;
            long bit = 1L << (witnessCell & Long.SIZE - 1);
            for (int candidate = availableCandidates.nextSetBit(0); candidate >= 0;
                    candidate = availableCandidates.nextSetBit(candidate + 1)) {
                int offset = Math.multiplyExact(candidate, wordCount);
                if ((built.masks()[offset + word] & bit) != 0L) {
                    supplyingCandidates.set(candidate);
                }
                for (int index = 0; index < wordCount; index++) {
                    suppliedAtWitness[index] |= built.masks()[offset + index];
                }
            }
        }

        private void accumulatePotentialCoverage(int partitionIndex, BitSet availableCandidates,
                int availableCount, int witnessCell, long[] suppliedAtWitness,
                BitSet supplyingCandidates, LazyCumulativeWorkBudget work) {
            if (availableCount < 0) {
                throw new IllegalArgumentException("negative C3 v8 exact-coverage available domain");
            }
            // The charge is availableCount * (wordCount + 1), taken from the count the caller
            // passes and made before any candidate is visited.
            long units = Math.multiplyExact(availableCount,
                    Math.addExact((long) wordCount, 1L));
            Objects.requireNonNull(work, "C3 v8 exact-coverage potential work authority")
                    .record(units, V8CoverageExactWorkKind.UNION);
            accumulatePotentialCoverage(partitionIndex, availableCandidates, witnessCell,
                    suppliedAtWitness, supplyingCandidates);
        }

        private boolean coversCell(int partitionIndex, int candidateIndex, int cellIndex) {
            V8CoverageMaskPartition built = partition(partitionIndex);
            if (candidateIndex < 0 || candidateIndex >= built.candidateCount()
                    || cellIndex < 0 || cellIndex >= cellCount) {
                throw new IllegalArgumentException("C3 v8 coverage-mask cell domain drifted");
            }
            int maskOffset = Math.multiplyExact(candidateIndex, wordCount);
            int word = cellIndex / Long.SIZE;
            long bit = 1L << (cellIndex & Long.SIZE - 1);
            return (built.masks()[maskOffset + word] & bit) != 0L;
        }

        /**
         * Counts the candidate's cells not yet covered. No valid-cell mask is needed because
         * padding bits are never set in candidate masks.
         */
        private int gain(int partitionIndex, int candidateIndex, long[] covered) {
            V8CoverageMaskPartition built = partition(partitionIndex);
            if (covered.length != wordCount || candidateIndex < 0
                    || candidateIndex >= built.candidateCount()) {
                throw new IllegalArgumentException("C3 v8 coverage-mask gain domain drifted");
            }
            int result = 0;
            int maskOffset = Math.multiplyExact(candidateIndex, wordCount);
            for (int word = 0; word < wordCount; word++) {
                result = Math.addExact(result, Long.bitCount(built.masks()[maskOffset + word] & ~covered[word]));
            }
            return result;
        }

        private int gain(int partitionIndex, int candidateIndex, long[] covered,
                LazyCumulativeWorkBudget work) {
            Objects.requireNonNull(work, "C3 v8 exact-coverage gain work authority")
                    .record(wordCount, V8CoverageExactWorkKind.EXPANSION);
            return gain(partitionIndex, candidateIndex, covered);
        }

        /**
         * True when this candidate covers every cell that is still uncovered and that no later
         * partition can reach. A false result means skipping it here leaves such a cell
         * permanently uncovered. For the last partition, futureOffset points at the all-zero
         * trailing block of suffixUnions.
         */
        private boolean coversRequiredNow(int partitionIndex, int candidateIndex, long[] covered) {
            V8CoverageMaskPartition built = partition(partitionIndex);
            if (covered.length != wordCount || candidateIndex < 0 || candidateIndex >= built.candidateCount()) {
                throw new IllegalArgumentException("C3 v8 coverage-mask required domain drifted");
            }
            int maskOffset = Math.multiplyExact(candidateIndex, wordCount);
            int futureOffset = Math.multiplyExact(partitionIndex + 1, wordCount);
            for (int word = 0; word < wordCount; word++) {
                long validMask = word == wordCount - 1 && (cellCount & Long.SIZE - 1) != 0
                        ? (1L << (cellCount & Long.SIZE - 1)) - 1L : -1L;
                long required = validMask
                        & ~covered[word]
                        & ~suffixUnions[futureOffset + word]
                        & ~built.masks()[maskOffset + word];
                if (required != 0L) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Returns a fresh array and leaves covered untouched, so states holding the old array keep
         * their coverage.
         */
        private long[] coveredWith(int partitionIndex, int candidateIndex, long[] covered) {
            V8CoverageMaskPartition built = partition(partitionIndex);
            if (covered.length != wordCount || candidateIndex < 0 || candidateIndex >= built.candidateCount()) {
                throw new IllegalArgumentException("C3 v8 coverage-mask update domain drifted");
            }
            long[] next = covered.clone();
            int maskOffset = Math.multiplyExact(candidateIndex, wordCount);
            for (int word = 0; word < wordCount; word++) {
                next[word] |= built.masks()[maskOffset + word];
            }
            return next;
        }

        private long[] coveredWith(int partitionIndex, int candidateIndex, long[] covered,
                LazyCumulativeWorkBudget work) {
            Objects.requireNonNull(work, "C3 v8 exact-coverage update work authority")
                    .record(Math.multiplyExact(2L, wordCount), V8CoverageExactWorkKind.EXPANSION);
            return coveredWith(partitionIndex, candidateIndex, covered);
        }

        /**
         * This gives the fewest uncovered cells possible after taking one candidate from this
         * partition. Past the last partition, or for an empty one, it is the current residual.
         */
        private int minimumResidualAfterNext(int partitionIndex, long[] covered, int coveredCount) {
            if (covered.length != wordCount || coveredCount < 0 || coveredCount > cellCount) {
                throw new IllegalArgumentException("C3 v8 coverage-mask lookahead domain drifted");
            }
            int residual = Math.subtractExact(cellCount, coveredCount);
            if (partitionIndex >= partitions.size()) {
                return residual;
            }
            V8CoverageMaskPartition built = partition(partitionIndex);
            int maximumGain = 0;
            for (int index = 0; index < built.candidateCount(); index++) {
                maximumGain = Math.max(maximumGain, gain(partitionIndex, index, covered));
            }
            return Math.subtractExact(residual, maximumGain);
        }

        private int minimumResidualAfterNext(int partitionIndex, long[] covered, int coveredCount,
                List<Integer> admissibleCandidates) {
            Objects.requireNonNull(admissibleCandidates, "C3 v8 coverage-mask admissible lookahead");
            if (covered.length != wordCount || coveredCount < 0 || coveredCount > cellCount) {
                throw new IllegalArgumentException("C3 v8 coverage-mask lookahead domain drifted");
            }
            int residual = Math.subtractExact(cellCount, coveredCount);
            if (partitionIndex >= partitions.size()) {
                return residual;
            }
            V8CoverageMaskPartition built = partition(partitionIndex);
            BitSet seen = new BitSet(built.candidateCount());
            int maximumGain = 0;
            for (Integer candidate : admissibleCandidates) {
                int candidateIndex = Objects.requireNonNull(candidate,
                        "C3 v8 coverage-mask admissible lookahead candidate");
                // Duplicates are rejected so each admissible candidate is counted once.
                if (candidateIndex < 0 || candidateIndex >= built.candidateCount() || seen.get(candidateIndex)) {
                    throw new IllegalArgumentException("invalid C3 v8 coverage-mask lookahead candidate");
                }
                seen.set(candidateIndex);
                maximumGain = Math.max(maximumGain, gain(partitionIndex, candidateIndex, covered));
            }
            return Math.subtractExact(residual, maximumGain);
        }
    }
    /**
     * Returns the admissible candidate reaching the most unserved cells. Ties go to the envelope
     * nearer the farthest witness, then to betterV8CoverageCandidate. The result is -1 when no
     * candidate reaches any unserved cell, including when no candidates are given.
     */
    static int v8CoverageSetCandidateIndex(List<DynamicRegionalPlanner.UsableCell> cells,
                                           BitSet unservedCells,
                                           RegionalSettlementPlan.Point farthest,
                                           List<LocalPlaceEnvelope.PlacedEnvelope> candidateEnvelopes,
                                           int[] compiledVariantCountByUtility,
                                           List<RegionalSettlementPlan.Point> candidateAnchors,
                                           List<Integer> localCandidates) {
        List<DynamicRegionalPlanner.UsableCell> immutableCells =
                List.copyOf(Objects.requireNonNull(cells, "C3 v8 coverage-set cells"));
        // The set is cloned so the caller's set is never changed here.
        BitSet unserved =
                (BitSet) Objects.requireNonNull(unservedCells, "C3 v8 coverage-set unserved cells").clone();
        Objects.requireNonNull(farthest, "C3 v8 coverage-set farthest witness");
        List<LocalPlaceEnvelope.PlacedEnvelope> envelopes =
                List.copyOf(Objects.requireNonNull(candidateEnvelopes, "C3 v8 coverage-set candidate envelopes"));
        int[] variantCounts =
                Objects.requireNonNull(compiledVariantCountByUtility, "C3 v8 coverage-set variants").clone();
        List<RegionalSettlementPlan.Point> anchors =
                List.copyOf(Objects.requireNonNull(candidateAnchors, "C3 v8 coverage-set candidate anchors"));
        List<Integer> indexes =
                List.copyOf(Objects.requireNonNull(localCandidates, "C3 v8 coverage-set admissible candidates"));
        // unserved may not name a cell index at or beyond the cell count.
        if (envelopes.size() != variantCounts.length
                || envelopes.size() != anchors.size()
                || unserved.nextSetBit(immutableCells.size()) >= 0) {
            throw new IllegalArgumentException("invalid C3 v8 coverage-set candidate domain");
        }

        // coverage reach around each envelope
        long tolerance = 1500L;
        long toleranceSquared = Math.multiplyExact(tolerance, tolerance);
        BitSet seen = new BitSet(envelopes.size());
        int selectedIndex = -1;
        int selectedUnservedCoverage = 0;
        long selectedDistanceSquared = Long.MAX_VALUE;
        for (Integer candidate : indexes) {
            int candidateIndex = Objects.requireNonNull(candidate, "C3 v8 coverage-set candidate index");
            // Out-of-range, repeated or negative-variant candidates throw instead of being
            // skipped.
            if (candidateIndex < 0
                    || candidateIndex >= envelopes.size()
                    || seen.get(candidateIndex)
                    || variantCounts[candidateIndex] < 0) {
                throw new IllegalArgumentException("invalid C3 v8 coverage-set candidate index");
            }
            seen.set(candidateIndex);

            LocalPlaceEnvelope.PlacedEnvelope envelope = Objects.requireNonNull(
                    envelopes.get(candidateIndex), "C3 v8 coverage-set candidate envelope");
            LocalPlaceEnvelope.Bounds bounds = envelope.bounds();
            int unservedCoverage = 0;
            for (int cellIndex = unserved.nextSetBit(0);
                    cellIndex >= 0;
                    cellIndex = unserved.nextSetBit(cellIndex + 1)) {
                RegionalSettlementPlan.Point cell = Objects.requireNonNull(
                        immutableCells.get(cellIndex), "C3 v8 coverage-set cell").point();
                if (cell.x() < bounds.minX() - tolerance
                        || cell.x() > bounds.maxX() + tolerance
                        || cell.z() < bounds.minZ() - tolerance
                        || cell.z() > bounds.maxZ() + tolerance
                        || envelope.squaredDistanceTo(cell.x(), cell.z()) > toleranceSquared) {
                    continue;
                }
                unservedCoverage = Math.incrementExact(unservedCoverage);
            }
            // A candidate reaching no unserved cell is never chosen, however near it lies to the
            // witness.
            if (unservedCoverage == 0) {
                continue;
            }

            // Distance counts only as a tie-break after coverage, so it is computed only for
            // candidates that survive.
            long distanceSquared = envelope.squaredDistanceTo(farthest.x(), farthest.z());
            if (selectedIndex < 0
                    || unservedCoverage > selectedUnservedCoverage
                    || (unservedCoverage == selectedUnservedCoverage
                    && (distanceSquared < selectedDistanceSquared
                    || (distanceSquared == selectedDistanceSquared
                    && betterV8CoverageCandidate(candidateIndex, selectedIndex, variantCounts, anchors))))) {
                selectedIndex = candidateIndex;
                selectedUnservedCoverage = unservedCoverage;
                selectedDistanceSquared = distanceSquared;
            }
        }
        return selectedIndex;
    }

    /**
     * Picks the admissible candidate whose envelope lies nearest the witness; equal
     * distances are settled by {@code betterV8CoverageCandidate}.
     */
    static int v8CoverageCandidateIndex(RegionalSettlementPlan.Point farthest,
                                        List<LocalPlaceEnvelope.PlacedEnvelope> candidateEnvelopes,
                                        int[] compiledVariantCountByUtility,
                                        List<RegionalSettlementPlan.Point> candidateAnchors,
                                        List<Integer> localCandidates) {
        Objects.requireNonNull(farthest, "C3 v8 coverage-selector witness");
        List<LocalPlaceEnvelope.PlacedEnvelope> envelopes =
                List.copyOf(Objects.requireNonNull(candidateEnvelopes, "C3 v8 coverage-selector candidate envelopes"));
        int[] variantCounts =
                Objects.requireNonNull(compiledVariantCountByUtility, "C3 v8 coverage-selector variants").clone();
        List<RegionalSettlementPlan.Point> anchors =
                List.copyOf(Objects.requireNonNull(candidateAnchors, "C3 v8 coverage-selector anchors"));
        List<Integer> indexes =
                List.copyOf(Objects.requireNonNull(localCandidates, "C3 v8 coverage-selector admissible candidates"));
        // Requiring at least one admissible candidate means a valid call never returns -1.
        if (envelopes.size() != variantCounts.length
                || envelopes.size() != anchors.size()
                || indexes.isEmpty()) {
            throw new IllegalArgumentException("invalid C3 v8 coverage-selector candidate domain");
        }

        BitSet seen = new BitSet(envelopes.size());
        int selectedIndex = -1;
        long selectedDistanceSquared = Long.MAX_VALUE;
        for (Integer candidate : indexes) {
            int candidateIndex = Objects.requireNonNull(candidate, "C3 v8 coverage-selector candidate index");
            if (candidateIndex < 0
                    || candidateIndex >= envelopes.size()
                    || seen.get(candidateIndex)
                    || variantCounts[candidateIndex] < 0) {
                throw new IllegalArgumentException("invalid C3 v8 coverage-selector candidate index");
            }
            seen.set(candidateIndex);
            long distanceSquared = envelopes.get(candidateIndex)
                    .squaredDistanceTo(farthest.x(), farthest.z());
            if (selectedIndex < 0
                    || distanceSquared < selectedDistanceSquared
                    || (distanceSquared == selectedDistanceSquared
                    && betterV8CoverageCandidate(
                    candidateIndex, selectedIndex, variantCounts, anchors))) {
                selectedIndex = candidateIndex;
                selectedDistanceSquared = distanceSquared;
            }
        }
        return selectedIndex;
    }

    /** Unwinds ordinary preparation once it has found that lazy preparation is required. */
    private static final class LazyPreparationSignal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final C3V7Preparation.LazyRequired preparation;

        private LazyPreparationSignal(C3V7Preparation.LazyRequired required) {
            // Suppression and stack-trace capture are turned off because this exception only
            // carries a result out of ordinary preparation, so throwing it never pays for a stack
            // walk.
            super(null, null, false, false);
            preparation = Objects.requireNonNull(required, "C3 typed lazy-preparation transition");
        }

        private C3V7Preparation.LazyRequired preparation() {
            return preparation;
        }
    }

    /**
     * Returns the admissible candidate whose placed envelope is squared-nearest to the witness. It
     * is never -1, because the list is non-empty and any index that is not taken throws. A
     * repeated or out-of-range index throws.
     */
    private static int v8CoverageCandidateIndex(RegionalSettlementPlan.Point witness,
            List<MinimumPrefixCandidate> candidates, List<Integer> admissible) {
        Objects.requireNonNull(witness, "C3 v8 coverage-selector witness");
        Objects.requireNonNull(candidates, "C3 v8 coverage-selector candidates");
        Objects.requireNonNull(admissible, "C3 v8 coverage-selector admissible candidates");
        if (admissible.isEmpty()) {
            throw new IllegalArgumentException("C3 v8 coverage selector requires an admissible candidate");
        }
        int bestIndex = -1;
        long bestDistance = Long.MAX_VALUE;
        BitSet seen = new BitSet(candidates.size());
        for (Integer admissibleIndex : admissible) {
            int index = Objects.requireNonNull(admissibleIndex, "C3 v8 coverage-selector candidate index")
                    .intValue();
            if (index >= 0 && index < candidates.size() && !seen.get(index)) {
                seen.set(index);
                MinimumPrefixCandidate candidate = candidates.get(index);
                long distance = candidate.placedEnvelope().squaredDistanceTo(witness.x(), witness.z());
                // A candidate replaces the current best only when it is strictly nearer, or
                // equally near and ahead on the tie-break.
                if (bestIndex >= 0 && distance >= bestDistance
                        && (distance != bestDistance
                        || !betterV8CoverageCandidate(candidate, index, candidates.get(bestIndex), bestIndex))) {
                    continue;
                }
                bestIndex = index;
                bestDistance = distance;
                continue;
            }
            throw new IllegalArgumentException("invalid C3 v8 coverage-selector candidate index");
        }
        return bestIndex;
    }

    /** Tie-break by variant ordinal, then anchor x, anchor z and finally candidate index. */
    private static boolean betterV8CoverageCandidate(MinimumPrefixCandidate candidate, int index,
            MinimumPrefixCandidate other, int otherIndex) {
        int variantCompare = Integer.compare(candidate.variantOrdinal(), other.variantOrdinal());
        if (variantCompare != 0) {
            return variantCompare < 0;
        }
        int xCompare = Integer.compare(candidate.anchor().x(), other.anchor().x());
        if (xCompare != 0) {
            return xCompare < 0;
        }
        int zCompare = Integer.compare(candidate.anchor().z(), other.anchor().z());
        return zCompare != 0 ? zCompare < 0 : index < otherIndex;
    }

    /**
     * Picks the admissible candidate nearest the uncovered witness whose envelope, together with
     * the prefix minus ordinal, keeps every cell within the coverage limit. No witness, no
     * admissible entries or no qualifying candidate gives -1. A bad domain, duplicate,
     * out-of-range or negative-variant index throws.
     */
    static int v8CoverageRepairCandidateIndex(List<DynamicRegionalPlanner.UsableCell> cells,
            List<LocalPlaceEnvelope.PlacedEnvelope> prefix, int ordinal,
            List<LocalPlaceEnvelope.PlacedEnvelope> candidates, int[] variants,
            List<RegionalSettlementPlan.Point> anchors, List<Integer> admissible) {
        // Inputs are copied up front, so later changes by the caller cannot affect the scan.
        // List.copyOf also rejects null elements.
        List<DynamicRegionalPlanner.UsableCell> cellList =
                List.copyOf(Objects.requireNonNull(cells, "C3 v8 coverage-repair cells"));
        List<LocalPlaceEnvelope.PlacedEnvelope> prefixList =
                List.copyOf(Objects.requireNonNull(prefix, "C3 v8 coverage-repair prefix"));
        List<LocalPlaceEnvelope.PlacedEnvelope> candidateList =
                List.copyOf(Objects.requireNonNull(candidates, "C3 v8 coverage-repair candidates"));
        int[] variantOrdinals = Objects.requireNonNull(variants, "C3 v8 coverage-repair variants").clone();
        List<RegionalSettlementPlan.Point> anchorList =
                List.copyOf(Objects.requireNonNull(anchors, "C3 v8 coverage-repair anchors"));
        List<Integer> admissibleList =
                List.copyOf(Objects.requireNonNull(admissible, "C3 v8 coverage-repair admissible candidates"));
        if (ordinal >= 0 && ordinal < prefixList.size() && candidateList.size() == variantOrdinals.length
                && candidateList.size() == anchorList.size()) {
            Optional<RegionalSettlementPlan.Point> witnessOptional = v8FarthestUncoveredWitness(cellList, prefixList);
            if (!witnessOptional.isEmpty() && !admissibleList.isEmpty()) {
                RegionalSettlementPlan.Point witness = witnessOptional.orElseThrow();
                // Every cell must stay within 1500 blocks of a placed envelope.
                long coverageLimit = 2250000L;
                // Nearest distance per cell to the prefix without the replaced ordinal.
                long[] residualDistances = new long[cellList.size()];
                // If ordinal is the only prefix entry, every residual stays Long.MAX_VALUE and the
                // candidate alone has to cover every cell. The limit 2250000 is 1500 * 1500, since
                // all distances here are squared.
                for (int cellIndex = 0; cellIndex < cellList.size(); cellIndex++) {
                    RegionalSettlementPlan.Point cellPoint = cellList.get(cellIndex).point();
                    long nearest = Long.MAX_VALUE;
                    for (int prefixIndex = 0; prefixIndex < prefixList.size(); prefixIndex++) {
                        if (prefixIndex != ordinal) {
                            nearest = Math.min(nearest,
                                    prefixList.get(prefixIndex).squaredDistanceTo(cellPoint.x(), cellPoint.z()));
                        }
                    }
                    residualDistances[cellIndex] = nearest;
                }
                int bestIndex = -1;
                long bestDistance = Long.MAX_VALUE;
                BitSet seen = new BitSet(candidateList.size());
                for (Integer admissibleIndex : admissibleList) {
                    int index = Objects.requireNonNull(admissibleIndex, "C3 v8 coverage-repair candidate index")
                            .intValue();
                    if (index >= 0 && index < candidateList.size() && !seen.get(index)
                            && variantOrdinals[index] >= 0) {
                        seen.set(index);
                        LocalPlaceEnvelope.PlacedEnvelope envelope = candidateList.get(index);
                        long distance = envelope.squaredDistanceTo(witness.x(), witness.z());
                        if (distance > coverageLimit) {
                            continue;
                        }
                        boolean coversAll = true;
                        for (int cellIndex = 0; cellIndex < cellList.size(); cellIndex++) {
                            RegionalSettlementPlan.Point cellPoint = cellList.get(cellIndex).point();
                            // A cell counts as covered if either the remaining prefix or the new
                            // envelope reaches it.
                            if (Math.min(residualDistances[cellIndex],
                                    envelope.squaredDistanceTo(cellPoint.x(), cellPoint.z())) > coverageLimit) {
                                coversAll = false;
                                break;
                            }
                        }
                        if (!coversAll || bestIndex >= 0 && distance >= bestDistance
                                && (distance != bestDistance
                                || !betterV8CoverageCandidate(index, bestIndex, variantOrdinals, anchorList))) {
                            continue;
                        }
                        bestIndex = index;
                        bestDistance = distance;
                        continue;
                    }
                    throw new IllegalArgumentException("invalid C3 v8 coverage-repair candidate index");
                }
                return bestIndex;
            }
            return -1;
        }
        throw new IllegalArgumentException("invalid C3 v8 coverage-repair domain");
    }

    record V8CoverageImprovement(int candidateIndex, long maximumSquaredDistance) {
        V8CoverageImprovement {
            // Both fields are non-negative, so an index of -1 can never be wrapped as an
            // improvement.
            if (candidateIndex < 0 || maximumSquaredDistance < 0L) {
                throw new IllegalArgumentException("invalid C3 v8 coverage improvement");
            }
        }
    }

    /**
     * Returns the admissible candidate that strictly lowers the worst nearest-envelope distance
     * over all cells once it replaces the prefix entry at ordinal. No cells or no admissible
     * candidates give empty. A bad domain, duplicate, out-of-range or negative-variant index
     * throws.
     */
    static Optional<V8CoverageImprovement> v8CoverageImprovementCandidate(
            List<DynamicRegionalPlanner.UsableCell> cells, List<LocalPlaceEnvelope.PlacedEnvelope> prefix,
            int ordinal, List<LocalPlaceEnvelope.PlacedEnvelope> candidates, int[] variants,
            List<RegionalSettlementPlan.Point> anchors, List<Integer> admissible) {
        List<DynamicRegionalPlanner.UsableCell> cellList =
                List.copyOf(Objects.requireNonNull(cells, "C3 v8 coverage-improvement cells"));
        List<LocalPlaceEnvelope.PlacedEnvelope> prefixList =
                List.copyOf(Objects.requireNonNull(prefix, "C3 v8 coverage-improvement prefix"));
        List<LocalPlaceEnvelope.PlacedEnvelope> candidateList =
                List.copyOf(Objects.requireNonNull(candidates, "C3 v8 coverage-improvement candidates"));
        int[] variantOrdinals = Objects.requireNonNull(variants, "C3 v8 coverage-improvement variants").clone();
        List<RegionalSettlementPlan.Point> anchorList =
                List.copyOf(Objects.requireNonNull(anchors, "C3 v8 coverage-improvement anchors"));
        List<Integer> admissibleList = List.copyOf(
                Objects.requireNonNull(admissible, "C3 v8 coverage-improvement admissible candidates"));
        if (ordinal >= 0 && ordinal < prefixList.size() && candidateList.size() == variantOrdinals.length
                && candidateList.size() == anchorList.size()) {
            // Nearest distance per cell to the prefix without the replaced ordinal.
            long[] residualDistances = new long[cellList.size()];
            long maximumDistance = 0L;
            RegionalSettlementPlan.Point witness = null;
            for (int cellIndex = 0; cellIndex < cellList.size(); cellIndex++) {
                RegionalSettlementPlan.Point cellPoint = cellList.get(cellIndex).point();
                long nearest = Long.MAX_VALUE;
                long nearestWithoutOrdinal = Long.MAX_VALUE;
                for (int prefixIndex = 0; prefixIndex < prefixList.size(); prefixIndex++) {
                    long distance = prefixList.get(prefixIndex).squaredDistanceTo(cellPoint.x(), cellPoint.z());
                    nearest = Math.min(nearest, distance);
                    if (prefixIndex != ordinal) {
                        nearestWithoutOrdinal = Math.min(nearestWithoutOrdinal, distance);
                    }
                }
                residualDistances[cellIndex] = nearestWithoutOrdinal;
                if (witness == null || nearest > maximumDistance
                        || nearest == maximumDistance && pointBefore(cellPoint, witness)) {
                    maximumDistance = nearest;
                    witness = cellPoint;
                }
            }
            if (witness != null && !admissibleList.isEmpty()) {
                // Cells ordered by descending residual distance so the scan can stop early.
                int[] cellOrder = new int[cellList.size()];
                for (int cellIndex = 0; cellIndex < cellOrder.length; cellIndex++) {
                    cellOrder[cellIndex] = cellIndex;
                }
                // IntArrays.quickSort is not stable, so the cell index tie-break keeps the order,
                // and with it the early exits, deterministic.
                IntArrays.quickSort(cellOrder, (left, right) -> {
                    int compare = Long.compare(residualDistances[right], residualDistances[left]);
                    return compare != 0 ? compare : Integer.compare(left, right);
                });
                int bestIndex = -1;
                long bestMaximum = maximumDistance;
                long bestWitnessDistance = Long.MAX_VALUE;
                int plateauCount = 0;
                BitSet seen = new BitSet(candidateList.size());
                for (Integer admissibleIndex : admissibleList) {
                    int index = Objects.requireNonNull(admissibleIndex, "C3 v8 coverage-improvement candidate index")
                            .intValue();
                    if (index >= 0 && index < candidateList.size() && !seen.get(index)
                            && variantOrdinals[index] >= 0) {
                        seen.set(index);
                        LocalPlaceEnvelope.PlacedEnvelope envelope = candidateList.get(index);
                        long witnessDistance = envelope.squaredDistanceTo(witness.x(), witness.z());
                        // The witness cell's distance without ordinal is never below
                        // maximumDistance, so a candidate can only lower the maximum by coming
                        // strictly closer to the witness. This filter is exact, not a heuristic.
                        if (witnessDistance >= maximumDistance) {
                            continue;
                        }
                        long candidateMaximum = 0L;
                        for (int cellIndex : cellOrder) {
                            // Cells come in descending residual order, and each later cell
                            // contributes at most its residual, so none can raise
                            // candidateMaximum.
                            if (residualDistances[cellIndex] <= candidateMaximum) {
                                break;
                            }
                            RegionalSettlementPlan.Point cellPoint = cellList.get(cellIndex).point();
                            candidateMaximum = Math.max(candidateMaximum, Math.min(residualDistances[cellIndex],
                                    envelope.squaredDistanceTo(cellPoint.x(), cellPoint.z())));
                            // Past bestMaximum the value is only a lower bound, but the candidate
                            // loses anyway, so the partial value is never stored.
                            if (candidateMaximum > bestMaximum) {
                                break;
                            }
                        }
                        if (candidateMaximum == maximumDistance) {
                            plateauCount++;
                        }
                        // The candidate must strictly lower the original maximum. After that, a
                        // lower maximum wins, then a smaller witness distance, then the shared
                        // tie-break.
                        if (candidateMaximum >= maximumDistance || bestIndex >= 0 && candidateMaximum >= bestMaximum
                                && (candidateMaximum != bestMaximum || witnessDistance >= bestWitnessDistance
                                && (witnessDistance != bestWitnessDistance
                                || !betterV8CoverageCandidate(index, bestIndex, variantOrdinals, anchorList)))) {
                            continue;
                        }
                        bestIndex = index;
                        bestMaximum = candidateMaximum;
                        bestWitnessDistance = witnessDistance;
                        continue;
                    }
                    throw new IllegalArgumentException("invalid C3 v8 coverage-improvement candidate index");
                }
                // The count is only read when nothing improved. Then bestMaximum stayed at
                // maximumDistance, so the early break only cut off values strictly above it, and
                // the equal-maximum count is exact.
                if (bestIndex < 0 && plateauCount > 0) {
                    System.err.println("DTC_V8_COVERAGE_PLATEAU ordinal=" + ordinal + ";maximum_squared="
                            + maximumDistance + ";equal_candidates=" + plateauCount);
                }
                return bestIndex < 0 ? Optional.empty()
                        : Optional.of(new V8CoverageImprovement(bestIndex, bestMaximum));
            }
            return Optional.empty();
        }
        throw new IllegalArgumentException("invalid C3 v8 coverage-improvement domain");
    }

    /** Tie-break by variant ordinal, then anchor x, anchor z and finally candidate index. */
    private static boolean betterV8CoverageCandidate(int index, int otherIndex, int[] variantOrdinals,
            List<RegionalSettlementPlan.Point> anchors) {
        int variantCompare = Integer.compare(variantOrdinals[index], variantOrdinals[otherIndex]);
        if (variantCompare != 0) {
            return variantCompare < 0;
        }
        RegionalSettlementPlan.Point anchor = anchors.get(index);
        RegionalSettlementPlan.Point otherAnchor = anchors.get(otherIndex);
        if (anchor.x() != otherAnchor.x()) {
            return anchor.x() < otherAnchor.x();
        }
        if (anchor.z() != otherAnchor.z()) {
            return anchor.z() < otherAnchor.z();
        }
        return index < otherIndex;
    }

    /**
     * Each anchor is owned by the lowest-indexed cell among whose 256 fine points it appears. That
     * costs up to cells * 256 probes per anchor, and an anchor found in no cell throws.
     */
    private static int[] primaryOwnerIndexes(List<DynamicRegionalPlanner.UsableCell> cells,
            List<RegionalSettlementPlan.Point> anchors) {
        int[] owners = new int[anchors.size()];
        for (int anchorIndex = 0; anchorIndex < anchors.size(); anchorIndex++) {
            RegionalSettlementPlan.Point anchor = anchors.get(anchorIndex);
            int owner = -1;
            for (int cellIndex = 0; cellIndex < cells.size(); cellIndex++) {
                if (lazyChildIndex(cells, cellIndex, anchor) >= 0) {
                    owner = cellIndex;
                    break;
                }
            }
            if (owner < 0) {
                throw new IllegalArgumentException("C3 primary coarse owner escaped its full owner domain");
            }
            owners[anchorIndex] = owner;
        }
        return owners;
    }

    /**
     * Builds one candidate id per broad placement. Entry 0 is the capital and entry 1 the primary
     * outpost; at least two placements are required. The outpost takes the capital's owner and its
     * own child index, so ownerIndexes[1] is never read.
     */
    private static int[] primaryCandidateIds(List<DynamicRegionalPlanner.UsableCell> cells,
            List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> palettes,
            List<BroadPlacement> placements, int[] ownerIndexes, V8PrimaryOutpostCandidate outpost) {
        if (placements.size() == ownerIndexes.length && placements.size() >= 2) {
            int[] candidateIds = new int[placements.size()];
            for (int index = 0; index < placements.size(); index++) {
                BroadPlacement placement = placements.get(index);
                int authoredVariantIndex = authoredVariantIndex(palettes.get(index), placement.template());
                int owner;
                int childIndex;
                // The primary outpost sits in the capital's owner and keeps its own child identity.
                if (index == 1) {
                    // The outpost must match the recorded candidate exactly in variant, template
                    // and anchor. Otherwise its id would point at a different lazy candidate.
                    if (authoredVariantIndex != outpost.variantOrdinal()
                            || !placement.template().equals(outpost.template())
                            || !placement.anchor().equals(outpost.entry().anchor())) {
                        throw new IllegalArgumentException("C3 v8 primary outpost identity drifted from its broad prefix");
                    }
                    owner = ownerIndexes[0];
                    childIndex = outpost.childIndex();
                } else {
                    owner = ownerIndexes[index];
                    childIndex = lazyChildIndex(cells, owner, placement.anchor());
                }
                if (authoredVariantIndex < 0 || childIndex < 0) {
                    throw new IllegalArgumentException("C3 v8 primary candidate escaped its lazy authority");
                }
                // The inner value is variant * cellCount + owner, e.g. variant 2, 100 cells, owner
                // 7 gives 207. The exact arithmetic throws ArithmeticException instead of wrapping
                // on overflow.
                candidateIds[index] = LazyC3CandidateSearch.candidateId(Math.addExact(
                        Math.multiplyExact(authoredVariantIndex, cells.size()), owner), childIndex);
            }
            return candidateIds;
        }
        throw new IllegalArgumentException("C3 v8 primary candidate identity differs from its prefix");
    }

    /**
     * The range 0..255 must match the childIndex bound checked in V8PrimaryOutpostCandidate. The
     * first matching child wins, and no match gives -1.
     */
    private static int lazyChildIndex(List<DynamicRegionalPlanner.UsableCell> cells, int cellIndex,
            RegionalSettlementPlan.Point point) {
        for (int childIndex = 0; childIndex < 256; childIndex++) {
            if (lazyFinePoint(cells, cellIndex, childIndex).equals(point)) {
                return childIndex;
            }
        }
        return -1;
    }

    /**
     * Any change to seed, zone, grid step, capital, cell data or order, palette order or template
     * hashes changes the digest. The leading tag and the '|' and newline layout are part of the
     * hash input, so editing them changes every fingerprint.
     */
    private static String v8CapacityInputFingerprint(long seed, DynamicRegionalPlanner.ZoneGrid grid,
            long capacityParameter, List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> palettes) {
        StringBuilder builder = new StringBuilder(16384);
        builder.append("c3-v8-cheap-capacity-v1\n").append(seed).append('|').append(grid.zone().serializedName())
                .append('|').append(grid.gridStepBlocks()).append('|').append(grid.preferredCapital().x()).append('|')
                .append(grid.preferredCapital().z()).append('|').append(capacityParameter).append('\n');
        for (DynamicRegionalPlanner.UsableCell cell : grid.cells()) {
            builder.append(cell.point().x()).append('|').append(cell.point().z()).append('|').append(cell.surfaceY())
                    .append('|').append(cell.inlandClearanceBlocks()).append('|').append(cell.suitabilityScore())
                    .append('\n');
        }
        for (int paletteIndex = 0; paletteIndex < palettes.size(); paletteIndex++) {
            for (C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template : palettes.get(paletteIndex)) {
                builder.append(paletteIndex).append('|').append(template.identity().layoutVariantOrdinal()).append('|')
                        .append(template.identity().role().serializedName()).append('|')
                        .append(template.identity().traderRole().serializedName()).append('|')
                        .append(template.evidence().templateHash()).append('|').append(template.assetCatalogHash())
                        .append('\n');
            }
        }
        return CityWorldV3Math.sha256(builder.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The flag is set before the catch returns, so finally sees it. Ordinary success and any other
     * exception both release the workspace; only the lazy path keeps it.
     */
    static C3V7Preparation prepareV7(long seed, DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView view, RuntimeAssetCatalog.Snapshot snapshot) {
        boolean lazyRequired = false;
        try {
            C3LocalPlaceCatalog catalog = prepareOrdinaryWithRoutingWorkspace(seed, grid, view, snapshot);
            return new C3V7Preparation.OrdinaryReady(catalog);
        } catch (LazyPreparationSignal signal) {
            lazyRequired = true;
            return signal.preparation();
        } finally {
            // The routing workspace is released unless lazy preparation was signalled.
            if (!lazyRequired && view instanceof PrimitiveRoutingComponentAuthority authority) {
                authority.releaseCertifiedSiteComponentWorkspace();
            }
        }
    }

    /**
     * This path never releases the routing workspace. A lazy signal is resolved here through the
     * dense reference instead of being returned.
     */
    private static C3LocalPlaceCatalog createWithRoutingWorkspace(long seed, DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView view, RuntimeAssetCatalog.Snapshot snapshot) {
        try {
            return prepareOrdinaryWithRoutingWorkspace(seed, grid, view, snapshot);
        } catch (LazyPreparationSignal signal) {
            return resolveDenseReference(signal.preparation().preparation());
        }
    }

/*
 * Local-place catalog for one zone: a chosen template and a coarse anchor per schedule ordinal,
 * the usable points they were drawn from, and how they were prepared.
 */

    /** Successful refinement with its candidate authority and seven accepted exact unary receipts. */
    private record FineBroadResult(
            List<BroadPlacement> selected,
            FineCandidateAuthority authority,
            List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> unaryReceipts) {
        private FineBroadResult {
            // List.copyOf rejects null lists and null elements, and the copies keep later edits to
            // the caller's lists out of the record.
            var copiedSelected = List.copyOf(selected);
            Objects.requireNonNull(authority, "C3 fine candidate authority");
            var copiedUnary = List.copyOf(unaryReceipts);
            // Exactly seven receipts, each accepted; six, eight or a single rejected receipt all
            // fail, so a stored result always holds a full set of witnesses.
            if (copiedUnary.size() != 7
                    || copiedUnary.stream().anyMatch(proof -> !proof.accepted())) {
                throw new IllegalArgumentException("C3 fine broad result lacks its exact unary witnesses");
            }
            unaryReceipts = copiedUnary;
            selected = copiedSelected;
        }
    }

    /** One lazy prefix attempt ends either in an exact witness or in required successor evidence. */
    private record FineRefinementAttempt(FineBroadResult result, FineFailureEvidence failure) {
        private FineRefinementAttempt {
            // Exactly one side must be set: both null or both present is rejected.
            if ((result == null) == (failure == null)) {
                throw new IllegalArgumentException("invalid C3 fine refinement attempt");
            }
        }
    }

    /**
     * Picks templates and anchors on the coarse grid, widening the Hamlet stencils step by step,
     * and throws LazyPreparationSignal when no certified component yields a prefix.
     */
    private static C3LocalPlaceCatalog prepareOrdinaryWithRoutingWorkspace(long normalizedWorldSeed, DynamicRegionalPlanner.ZoneGrid grid, RegionalGridRoutePlanner.RoutingGridView routingGrid, RuntimeAssetCatalog.Snapshot assetCatalog) {
        Objects.requireNonNull(grid, "C3 coarse-pocket zone grid");
        Objects.requireNonNull(assetCatalog, "C3 local-place catalog assets");
        // Adapt first: every later plan, stencil and asset hash in this method reads the adapted
        // snapshot.
        assetCatalog = FrozenLegacyCityAssetCatalog.adaptLegacyC3(assetCatalog);
        if (grid.worldSeed() != normalizedWorldSeed) {
            throw new IllegalArgumentException("C3 coarse-pocket grid seed drifted");
        }
        // Each schedule ordinal starts with its single planned template; authored
        // variants are loaded only when the Hamlet search needs them.
        var templatesByIndex = new ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>>(15);
        // One flag per schedule ordinal; together with the template and stencil lists it must stay
        // 15 long and aligned, as snapshotLazyPreparation checks.
        var authoredVariantFlags = new boolean[15];
        // Both preflights need a routing grid that is a PrimitiveRoutingComponentAuthority; with a
        // null grid both are false and both masks stay null.
        var exactSurfacePreflight = routingGrid instanceof PrimitiveRoutingComponentAuthority authority
                && authority.hasExactLocalEnvelopeSurfacePreflightAuthority();
        var exactUnaryPreflight = routingGrid instanceof PrimitiveRoutingComponentAuthority unaryAuthority
            && unaryAuthority.hasExactLocalPlacementUnaryPreflightAuthority();
        var traderSurfaceMask = exactSurfacePreflight
            ? new ExactTraderSurfaceMask((PrimitiveRoutingComponentAuthority) routingGrid) : null;
        var unaryMask = exactUnaryPreflight
            ? new ExactLocalPlacementUnaryMask((PrimitiveRoutingComponentAuthority) routingGrid) : null;
        for (int i = 0; i < 15; i++) {
            var role = C3RegionalRoleSchedule.role(i);
            templatesByIndex.add(List.of(C3LocalPlaceTemplatePlanner.plan(
                    normalizedWorldSeed, grid.zone(), i, role, assetCatalog)));
        }
        var componentSelection = routingGrid == null ? null
                : DynamicRegionalPlanner.selectC3ConnectedComponentWithEvidence(grid, routingGrid);
        var sourceComponent = routingGrid == null
                ? DynamicRegionalPlanner.selectC3ConnectedComponent(grid)
                : componentSelection.cells();
        var usablePoints = new HashSet<RegionalSettlementPlan.Point>();
        for (var usableCell : sourceComponent) {
            usablePoints.add(usableCell.point());
        }
        // With a routing grid the coarse step is capped at 64 blocks, so a 128-block grid gives 64
        // while a 32-block grid keeps 32; stencils then use the routing grid's own step.
        var coarseStepBlocks = routingGrid == null
                ? grid.gridStepBlocks()
                : Math.min(64, grid.gridStepBlocks());
        var stencilStepBlocks = routingGrid == null
                ? coarseStepBlocks
                : routingGrid.gridStepBlocks();
        var stencilsByIndex = new ArrayList<List<CoarseStencil>>(templatesByIndex.size());
        for (var candidates : templatesByIndex) {
            stencilsByIndex.add(candidates.stream()
                    .map(candidate -> coarseStencil(candidate, coarseStepBlocks, stencilStepBlocks))
                    .toList());
        }
        // Schedule ordinals 4 and 5 carry the Hamlet templates.
        var copiedHamletTemplates = List.of(4, 5).stream()
                .flatMap(ordinal -> stencilsByIndex.get(ordinal).stream())
                .toList();
        var broadMode = BroadStencilMode.ORDINARY;
        // Under a certified routing fallback every grid cell is a candidate, but support is still
        // tested against the points of the source component.
        var usableCandidateCells = componentSelection != null
                && componentSelection.certifiedRoutingFallback()
            ? grid.cells() : sourceComponent;
        // Keep only cells on which at least one Hamlet stencil fits.
        final var initialHamletTemplates = copiedHamletTemplates;
        var usableCells = usableCandidateCells.stream()
                .filter(cell -> initialHamletTemplates.stream().anyMatch(
                        stencil -> supports(cell.point(), stencil, usablePoints, routingGrid)))
                .toList();
        // The authored-variant and support-stencil retries need a routing grid; without one, fewer
        // than seven cells fail straight away.
        if (usableCells.size() < 7 && routingGrid != null) {
            for (int ordinal : List.of(4, 5)) {
                loadAuthoredVariants(normalizedWorldSeed, grid.zone(), ordinal,
                        assetCatalog,
                        templatesByIndex, stencilsByIndex, authoredVariantFlags,
                        coarseStepBlocks, stencilStepBlocks, BroadStencilMode.ORDINARY);
            }
            copiedHamletTemplates = List.of(4, 5).stream()
                    .flatMap(ordinal -> stencilsByIndex.get(ordinal).stream())
                    .toList();
            final var authoredHamletTemplates = copiedHamletTemplates;
            usableCells = usableCandidateCells.stream()
                    .filter(cell -> authoredHamletTemplates.stream().anyMatch(
                            stencil -> supports(cell.point(), stencil, usablePoints, routingGrid)))
                    .toList();
        }
        // Still too few cells: switch every ordinal to support stencils built
        // from the template envelopes.
        if (usableCells.size() < 7 && routingGrid != null) {
            // This mode replaces the stencils of all 15 ordinals, including any authored Hamlet
            // variants just loaded, and builds them at the coarse step only.
            broadMode = BroadStencilMode.SUPPORT_REQUIRED;
            for (int index = 0; index < templatesByIndex.size(); index++) {
                stencilsByIndex.set(index, templatesByIndex.get(index).stream()
                        .map(candidate -> coarseSupportStencil(
                                candidate.envelope(), coarseStepBlocks))
                        .toList());
            }
            copiedHamletTemplates = List.of(4, 5).stream()
                    .flatMap(ordinal -> stencilsByIndex.get(ordinal).stream())
                    .toList();
            final var supportHamletTemplates = copiedHamletTemplates;
            usableCells = usableCandidateCells.stream()
                    .filter(cell -> supportHamletTemplates.stream().anyMatch(
                            stencil -> supports(cell.point(), stencil, usablePoints, routingGrid)))
                    .toList();
        }
        // The reported template count is the Hamlet stencil count of the last mode tried.
        if (usableCells.size() < 7) {
            throw new IllegalStateException(
                "C3_A_USABLE_HAMLET_STENCIL_INSUFFICIENT:zone="
                        + grid.zone().serializedName()
                    + ";usable=" + usableCells.size()
                    + ";hamlet_templates=" + copiedHamletTemplates.size());
        }
        // Filtering can split the component, so connectivity is selected again over the surviving
        // cells; the grid step and preferred capital stay those of the source grid.
        var supportGrid = new DynamicRegionalPlanner.ZoneGrid(
                normalizedWorldSeed, grid.zone(), grid.gridStepBlocks(), usableCells, grid.preferredCapital());
        var supportSelection = routingGrid == null ? null
                : DynamicRegionalPlanner.selectC3ConnectedComponentWithEvidence(supportGrid, routingGrid);
        var componentCells = routingGrid == null
                ? DynamicRegionalPlanner.selectC3ConnectedComponent(supportGrid) : supportSelection.cells();
        // This catches seven or more surviving cells whose selected connected part has fewer than
        // seven.
        if (componentCells.size() < 7) {
            throw new IllegalStateException(
                "C3_A_USABLE_HAMLET_STENCIL_INSUFFICIENT:zone="
                        + grid.zone().serializedName()
                    + ";usable=" + componentCells.size()
                    + ";hamlet_templates=" + copiedHamletTemplates.size());
        }
        var broadStencilMode = broadMode;
        List<DynamicRegionalPlanner.UsableCell> selectedComponentCells;
        List<BroadPlacement> broadPlacements;
        try {
            broadPlacements = selectBroadPlacements(
                    normalizedWorldSeed, grid, componentCells, usablePoints, routingGrid, assetCatalog,
                    templatesByIndex, stencilsByIndex, authoredVariantFlags, coarseStepBlocks, stencilStepBlocks,
                    broadStencilMode);
            selectedComponentCells = componentCells;
        } catch (MinimumPrefixMissing failure) {
            // Without a routing grid there are no certified site components to try, so the failure
            // leaves as a plain exception.
            if (routingGrid == null) {
                throw failure.externalFailure();
            }
            // A null result means no certified components are available; the original failure is
            // raised instead of a lazy transition.
            var certifiedSites = routingGrid.certifiedSiteComponents(
                    supportGrid.cells(), 10, supportGrid.cells().size());
            if (certifiedSites == null) {
                throw failure.externalFailure();
            }
            List<BroadPlacement> alternate = null;
            selectedComponentCells = null;
            for (var candidate : DynamicRegionalPlanner.orderedC3CertifiedSiteComponents(
                    supportGrid, certifiedSites)) {
                // The component that has just failed is not tried again.
                if (candidate.equals(componentCells)) {
                    continue;
                }
                try {
                    alternate = selectBroadPlacements(
                            normalizedWorldSeed, grid, candidate, usablePoints, routingGrid, assetCatalog,
                            templatesByIndex, stencilsByIndex, authoredVariantFlags, coarseStepBlocks,
                            stencilStepBlocks, broadStencilMode);
                    selectedComponentCells = candidate;
                    break;
                } catch (MinimumPrefixMissing nextFailure) {
                    continue;
                }
            }
            if (alternate == null) {
                // Every other certified component failed too, so the typed lazy transition carries
                // the schedule on to lazy preparation.
                throw broadPrefixLazyTransition(normalizedWorldSeed, grid, routingGrid, assetCatalog,
                        templatesByIndex, stencilsByIndex, authoredVariantFlags, coarseStepBlocks,
                        stencilStepBlocks, traderSurfaceMask, unaryMask);
            }
            broadPlacements = alternate;
        }
        // With an exact surface mask every selected trader partition needs a
        // surface survivor; otherwise other certified components are retried
        // before handing off to lazy preparation.
        var traderSurfaceRepairUsed = traderSurfaceMask != null;
        final var ordinaryTraderMask = traderSurfaceMask;
        // A non-null mask implies the routing grid is a PrimitiveRoutingComponentAuthority, so
        // routingGrid is never null inside this branch.
        if (traderSurfaceMask != null && !allSelectedTraderPartitionsHaveSurfaceSurvivor(
                broadPlacements, selectedComponentCells, templatesByIndex, stencilsByIndex,
                usablePoints, routingGrid, traderSurfaceMask)) {
            // The failing selection is captured before the retries overwrite broadPlacements and
            // selectedComponentCells, so the transition reports the first selection.
            var failingAnchors = broadPlacements.stream().map(BroadPlacement::anchor).toList();
            var failingTemplates = broadPlacements.stream()
                    .map(BroadPlacement::template).toList();
            var failingCells = List.copyOf(selectedComponentCells);
            var certifiedSites = routingGrid.certifiedSiteComponents(
                    supportGrid.cells(), 10, supportGrid.cells().size());
            // Here a missing proof is a hard failure with its own code, not a fall back to the
            // original failure.
            if (certifiedSites == null) {
                throw new IllegalStateException(
                        "C3_EXACT_TRADER_SURFACE_COMPONENT_PROOF_MISSING:zone="
                                + grid.zone().serializedName());
            }
            var orderedComponents = new ArrayList<List<DynamicRegionalPlanner.UsableCell>>();
            // The current component goes first and is retried with the trader mask applied; the
            // certified components follow in their own order, without repeating it.
            orderedComponents.add(selectedComponentCells);
            for (var candidate : DynamicRegionalPlanner.orderedC3CertifiedSiteComponents(
                    supportGrid, certifiedSites)) {
                if (!candidate.equals(selectedComponentCells)) {
                    orderedComponents.add(candidate);
                }
            }
            // Cleared so that null after the loop means every component failed.
            broadPlacements = null;
            for (var candidate : orderedComponents) {
                try {
                    broadPlacements = selectBroadPlacements(
                            normalizedWorldSeed, grid, candidate, usablePoints, routingGrid, assetCatalog,
                            templatesByIndex, stencilsByIndex, authoredVariantFlags, coarseStepBlocks,
                            stencilStepBlocks, broadStencilMode, ordinaryTraderMask);
                    selectedComponentCells = candidate;
                    break;
                } catch (MinimumPrefixMissing nextFailure) {
                    continue;
                }
            }
            if (broadPlacements == null) {
                throw traderSurfacePrefixLazyTransition(normalizedWorldSeed, grid, routingGrid,
                        assetCatalog, templatesByIndex, stencilsByIndex, authoredVariantFlags,
                        coarseStepBlocks, stencilStepBlocks, traderSurfaceMask, unaryMask,
                        failingTemplates, failingAnchors, failingCells);
            }
            traderSurfaceRepairUsed = true;
        }
        var templates = broadPlacements.stream().map(BroadPlacement::template).toList();
        var anchors = broadPlacements.stream().map(BroadPlacement::anchor).toList();
        return new C3LocalPlaceCatalog(
                normalizedWorldSeed,
                grid.zone(),
                templates.getFirst().assetCatalogHash(),
                templates,
                anchors,
                selectedComponentCells.stream()
                        .map(DynamicRegionalPlanner.UsableCell::point)
                        .collect(Collectors.toUnmodifiableSet()),
                null,
                traderSurfaceRepairUsed,
                grid);
    }

    private static C3LocalPlaceCatalog resolveDenseReference(LazyPreparation preparation) {
        Objects.requireNonNull(preparation, "C3 dense-reference preparation");
        var workspace = Objects.requireNonNull(preparation.denseReference(),
                "C3 dense-reference transition state");
        // Fresh lists give the refinement mutable lists of its own and leave the workspace
        // schedule untouched.
        var variants = new ArrayList<>(workspace.scheduledVariants());
        var stencils = new ArrayList<>(workspace.scheduledStencils());
        var prefix = refineMinimumPrefixAtSixteenBlocks(
                workspace.worldSeed(), workspace.grid(), workspace.routingGrid(),
                workspace.assets(), variants, stencils, workspace.authoredVariantsLoaded(),
                workspace.stencilStep(), workspace.routingStep(), workspace.exactSurfaceMask(),
                workspace.exactUnaryMask(), true);
        // Without an exact result this is a hard failure; no further lazy transition is raised
        // from here.
        if (prefix.result() == null) {
            throw new IllegalStateException(prefix.failure().detail(workspace.grid().zone()));
        }
        var broadSelection = prefix.result();
        var finalTemplates = broadSelection.selected().stream()
                .map(BroadPlacement::template).toList();
        var finalAnchors = broadSelection.selected().stream()
                .map(BroadPlacement::anchor).toList();
        return new C3LocalPlaceCatalog(
                workspace.worldSeed(),
                workspace.grid().zone(),
                finalTemplates.getFirst().assetCatalogHash(),
                finalTemplates,
                finalAnchors,
                broadSelection.authority().coverageCells().stream()
                        .map(DynamicRegionalPlanner.UsableCell::point)
                        .collect(Collectors.toUnmodifiableSet()),
                broadSelection.authority(),
                broadSelection.unaryReceipts(),
                true,
                workspace.grid());
    }

    private static LazyPreparationSignal broadPrefixLazyTransition(
            long worldSeed, DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid, RuntimeAssetCatalog.Snapshot assets,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> templates,
            ArrayList<List<CoarseStencil>> stencils, boolean[] authoredFlags,
            int stencilStep, int routingStep, ExactTraderSurfaceMask traderMask,
            ExactLocalPlacementUnaryMask unaryMask) {
        // A broad-prefix transition has no failing templates or anchors and treats the whole grid
        // as the failing component.
        var preparation = snapshotLazyPreparation(C3V7Preparation.Trigger.BROAD_PREFIX_EXHAUSTED, worldSeed,
                grid, routingGrid, assets, templates, stencils, authoredFlags, stencilStep,
                routingStep, traderMask, unaryMask, List.of(), List.of(), grid.cells());
        return new LazyPreparationSignal(new C3V7Preparation.LazyRequired(
                C3V7Preparation.Trigger.BROAD_PREFIX_EXHAUSTED, preparation));
    }


    private static LazyPreparationSignal traderSurfacePrefixLazyTransition(
            long worldSeed, DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid, RuntimeAssetCatalog.Snapshot assets,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> templates,
            ArrayList<List<CoarseStencil>> stencils, boolean[] authoredFlags,
            int stencilStep, int routingStep, ExactTraderSurfaceMask traderMask,
            ExactLocalPlacementUnaryMask unaryMask, List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> failingTemplates,
            List<RegionalSettlementPlan.Point> failingAnchors,
            List<DynamicRegionalPlanner.UsableCell> failingComponentCells) {
        var preparation = snapshotLazyPreparation(C3V7Preparation.Trigger.TRADER_SURFACE_PREFIX_EXHAUSTED, worldSeed,
                grid, routingGrid, assets, templates, stencils, authoredFlags, stencilStep,
                routingStep, traderMask, unaryMask, failingTemplates, failingAnchors, failingComponentCells);
        return new LazyPreparationSignal(new C3V7Preparation.LazyRequired(
                C3V7Preparation.Trigger.TRADER_SURFACE_PREFIX_EXHAUSTED, preparation));
    }

    private static LazyPreparation snapshotLazyPreparation(C3V7Preparation.Trigger trigger,
            long worldSeed, DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid, RuntimeAssetCatalog.Snapshot assets,
            List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> templates,
            List<? extends List<CoarseStencil>> stencils, boolean[] authoredFlags,
            int stencilStep, int routingStep, ExactTraderSurfaceMask traderMask,
            ExactLocalPlacementUnaryMask unaryMask, List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> failingTemplates,
            List<RegionalSettlementPlan.Point> failingAnchors,
            List<DynamicRegionalPlanner.UsableCell> failingComponentCells) {
        // All three per-ordinal structures must have 15 entries, and the stencil step may not be
        // finer than the routing step.
        if (templates.size() != 15
                || stencils.size() != templates.size()
                || authoredFlags.length != templates.size()
                || stencilStep < routingStep) {
            throw new IllegalArgumentException("C3 lazy preparation schedule is incomplete");
        }
        for (int ordinal = 0; ordinal < templates.size(); ordinal++) {
            // Each ordinal needs one stencil per template variant.
            if (templates.get(ordinal).size() != stencils.get(ordinal).size()) {
                throw new IllegalArgumentException("C3 lazy preparation variant/stencil state drifted");
            }
        }
        // Checked even when both masks were supplied: a routing grid without monotone unary and
        // surface authority is rejected here.
        var authority = exactUnaryAuthority(routingGrid);
        // The workspace keeps the schedule as reached so far, at its own stencil step, while the
        // preparation below works on the complete variant set.
        var workspace = new DenseReferencePreparation(
                worldSeed, grid, routingGrid, assets,
                copyTemplateSchedule(templates), copyStencilSchedule(stencils), authoredFlags,
                stencilStep, routingStep, traderMask, unaryMask);
        // The lazy preparation itself always uses every authored variant, support stencils at the
        // routing step, all flags set and the routing step for both steps.
        var fullTemplates = completeAuthoredVariants(worldSeed, grid.zone(), assets, templates);
        var fullStencils = lazySupportStencils(fullTemplates, routingStep);
        var fullFlags = new boolean[fullTemplates.size()];
        Arrays.fill(fullFlags, true);
        // Missing masks are built from the checked authority, so the preparation always carries
        // both.
        var finalTraderMask = traderMask == null ? new ExactTraderSurfaceMask(authority) : traderMask;
        var finalUnaryMask = unaryMask == null ? new ExactLocalPlacementUnaryMask(authority) : unaryMask;
        return new LazyPreparation(
                trigger, 4, 7, 7, 15, null, worldSeed, grid, routingGrid, assets,
                fullTemplates, fullStencils, fullFlags, routingStep, routingStep, authority,
                finalTraderMask, finalUnaryMask,
                failingTemplates, failingAnchors, grid.cells(),
                primaryOwnerIndexes(grid.cells(), failingAnchors), new int[0],
                failingComponentCells, true, workspace);
    }

    static LazyPreparation lazyPreparationAfterOrdinary(
            C3LocalPlaceCatalog ordinary, DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid, RuntimeAssetCatalog.Snapshot assets) {
        Objects.requireNonNull(ordinary, "ordinary C3 lazy source catalog");
        Objects.requireNonNull(grid, "ordinary C3 lazy source grid");
        Objects.requireNonNull(assets, "ordinary C3 lazy source assets");
        // Adapted as in the ordinary path, so the asset hash comparison below sees the same
        // catalog.
        assets = FrozenLegacyCityAssetCatalog.adaptLegacyC3(assets);
        // The catalog must come from the ordinary path for this same grid: same seed, zone and
        // source grid, no fine authority, one anchor per template, and an asset hash matching a
        // fresh plan for ordinal 0 with these assets.
        if (ordinary.worldSeed != grid.worldSeed() || ordinary.zone != grid.zone()
                || ordinary.sourceGrid == null || !ordinary.sourceGrid.equals(grid)
                || ordinary.fineCandidateAuthority != null
                || ordinary.coarseAnchors.isEmpty()
                || ordinary.coarseAnchors.size() != ordinary.templates.size()
                || !ordinary.assetCatalogHash.equals(C3LocalPlaceTemplatePlanner.planVariants(
                ordinary.worldSeed, ordinary.zone, 0,
                C3RegionalRoleSchedule.role(0), assets).getFirst().assetCatalogHash())) {
            throw new IllegalArgumentException("ordinary C3 lazy preparation differs from its catalog");
        }
        var authority = exactUnaryAuthority(routingGrid);
        // Only catalogs built with exact surface preflight can seed a lazy preparation.
        if (!ordinary.exactSurfacePreflight
                || !authority.hasExactLocalEnvelopeSurfacePreflightAuthority()) {
            throw new IllegalArgumentException(
                    "ordinary C3 lazy preparation requires exact surface authority");
        }
        var fullTemplates = new ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>>(15);
        for (int ordinal = 0; ordinal < 15; ordinal++) {
            var variants = new ArrayList<>(C3LocalPlaceTemplatePlanner.planVariants(
                    ordinary.worldSeed, ordinary.zone, ordinal,
                    C3RegionalRoleSchedule.role(ordinal), assets));
            // Ordinals the ordinary catalog used keep the exact template it chose, swapped into
            // its authored slot; an ordinal whose chosen template is absent is rejected.
            if (ordinal < ordinary.templates.size()) {
                var used = ordinary.templates.get(ordinal);
                int found = authoredVariantIndex(variants, used);
                if (found < 0) {
                    throw new IllegalArgumentException("ordinary C3 template is absent from its authored variants");
                }
                variants.set(found, used);
            }
            fullTemplates.add(List.copyOf(variants));
        }
        int routingStep = routingGrid.gridStepBlocks();
        var fullFlags = new boolean[fullTemplates.size()];
        Arrays.fill(fullFlags, true);
        var remainingCells = grid.cells().stream()
                .filter(cell -> ordinary.coarseUsablePoints.contains(cell.point()))
                .toList();
        // Sizes match only if each usable point maps to exactly one grid cell; a point outside the
        // grid or a point held by two cells fails.
        if (remainingCells.size() != ordinary.coarseUsablePoints.size()) {
            throw new IllegalArgumentException("ordinary C3 lazy coverage escaped its source grid");
        }
        // Unlike the snapshot path, no dense-reference workspace is attached here.
        return new LazyPreparation(
                C3V7Preparation.Trigger.ORDINARY_EXACT_EXHAUSTED, 4, 7, 7, 15, null,
                ordinary.worldSeed, grid, routingGrid, assets, fullTemplates,
                lazySupportStencils(fullTemplates, routingStep), fullFlags, routingStep, routingStep,
                authority, new ExactTraderSurfaceMask(authority),
                new ExactLocalPlacementUnaryMask(authority), ordinary.templates, ordinary.coarseAnchors,
                grid.cells(), primaryOwnerIndexes(grid.cells(), ordinary.coarseAnchors), new int[0],
                remainingCells, false, null);
    }

    /** Requires the complete primitive surface used by the C3 search. */
    private static PrimitiveRoutingComponentAuthority exactUnaryAuthority(
            RegionalGridRoutePlanner.RoutingGridView routingGrid) {
        Objects.requireNonNull(routingGrid, "C3 lazy preparation routing grid");
        // A null grid fails with a NullPointerException above; the grid must be a monotone
        // undirected view and a primitive authority with both exact unary and exact surface
        // preflight.
        if (!(routingGrid instanceof PrimitiveRoutingComponentAuthority authority)
                || !(routingGrid instanceof RegionalGridRoutePlanner.MonotoneUndirectedRoutingGridView)
                || !authority.hasExactLocalPlacementUnaryPreflightAuthority()
                || !authority.hasExactLocalEnvelopeSurfacePreflightAuthority()) {
            throw new IllegalArgumentException(
                    "C3 lazy preparation requires monotone primitive exact unary and surface authority");
        }
        return authority;
    }

    /**
     * Plans the full authored variant list for each of the 15 roles and puts each
     * prepared variant in the slot of its matching authored variant.
     */
    private static List<List<C3LocalPlaceTemplate>> completeAuthoredVariants(long seed, MacroZone zone,
            RuntimeAssetCatalog.Snapshot assets,
            List<? extends List<C3LocalPlaceTemplate>> preparedVariants) {
        ArrayList<List<C3LocalPlaceTemplate>> result =
                new ArrayList<>(15);
        // Reads rows 0 to 14 of preparedVariants, so a shorter list throws
        // IndexOutOfBoundsException.
        for (int role = 0; role < 15; role++) {
            List<C3LocalPlaceTemplate> prepared = List.copyOf(preparedVariants.get(role));
            List<C3LocalPlaceTemplate> complete = new ArrayList<>(
                    C3LocalPlaceTemplatePlanner.planVariants(
                            seed, zone, role, C3RegionalRoleSchedule.role(role), assets));
            for (C3LocalPlaceTemplate prepared0 : prepared) {
                // A prepared variant matches only when both identity and template hash agree, so a
                // stale prepared template with the same identity fails here rather than silently
                // replacing a re-planned one.
                int index = authoredVariantIndex(complete, prepared0);
                if (index < 0) {
                    throw new IllegalStateException(
                            "C3 prepared variant is absent from its authored schedule");
                }
                // Overwriting in place keeps each role's variants in the planner's authored order;
                // authored variants with no prepared counterpart stay as planned. Two identical
                // prepared variants resolve to the same slot, and the later one wins.
                complete.set(index, prepared0);
            }
            result.add(List.copyOf(complete));
        }
        return List.copyOf(result);
    }

    private static RuntimeAssetCatalog.Snapshot copyAssetSnapshot(
            RuntimeAssetCatalog.Snapshot assets) {
        Objects.requireNonNull(assets, "C3 lazy preparation assets");
        return new RuntimeAssetCatalog.Snapshot(assets.buildingDefinitions(),
                assets.roadDefinitions(), assets.roadProfiles(), assets.plannerBuildings(),
                assets.plannerRoads(), assets.worldgenConfiguration(), assets.generation(),
                assets.materializationReadiness());
    }

    private static List<List<CoarseStencil>> copyStencilSchedule(
            List<? extends List<CoarseStencil>> scheduledStencils) {
        return scheduledStencils.stream()
                .map(row -> row.stream()
                        .map(C3LocalPlaceCatalog::copyStencil)
                        .toList())
                .toList();
    }

    private static List<List<CoarseStencil>> lazySupportStencils(
            List<? extends List<C3LocalPlaceTemplate>> schedule, int supportTolerance) {
        // Yields one support stencil per variant, keeping the schedule's row and column positions
        // so stencils can be looked up by the same role and variant indices.
        return schedule.stream()
                .map(row -> row.stream()
                        .map(variant -> coarseSupportStencil(
                                variant.envelope(), supportTolerance))
                        .toList())
                .toList();
    }

    private static int authoredVariantIndex(List<C3LocalPlaceTemplate> variants,
            C3LocalPlaceTemplate preparedVariant) {
        // Returns the first match, or -1 when none exists; the caller treats -1 as a broken
        // schedule.
        for (int index = 0; index < variants.size(); index++) {
            C3LocalPlaceTemplate candidate = variants.get(index);
            if (candidate.identity().equals(preparedVariant.identity())
                    && candidate.evidence().templateHash()
                            .equals(preparedVariant.evidence().templateHash())) {
                return index;
            }
        }
        return -1;
    }

    private static List<List<C3LocalPlaceTemplate>> copyTemplateSchedule(
            List<? extends List<C3LocalPlaceTemplate>> scheduledVariants) {
        return scheduledVariants.stream().map(List::copyOf).toList();
    }

    private static CoarseStencil copyStencil(CoarseStencil stencil) {
        // A null stencil anywhere in the schedule fails here with a named message.
        Objects.requireNonNull(stencil, "C3 lazy preparation stencil");
        return new CoarseStencil(stencil.checks(), stencil.routingPoints(), stencil.stepBlocks(),
                stencil.routingStepBlocks(), stencil.envelope(), stencil.placementSupportSurface());
    }

    private record DenseReferencePreparation(
            long worldSeed,
            DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            RuntimeAssetCatalog.Snapshot assets,
            List<List<C3LocalPlaceTemplate>> scheduledVariants,
            List<List<CoarseStencil>> scheduledStencils,
            boolean[] authoredVariantsLoaded,
            int stencilStep,
            int routingStep,
            ExactTraderSurfaceMask exactSurfaceMask,
            ExactLocalPlacementUnaryMask exactUnaryMask) {
        private DenseReferencePreparation {
            Objects.requireNonNull(grid, "C3 dense-reference grid");
            Objects.requireNonNull(routingGrid, "C3 dense-reference routing grid");
            // Copies are taken so later changes to the caller's lists or array cannot alter this
            // preparation.
            assets = copyAssetSnapshot(assets);
            scheduledVariants = scheduledVariants.stream().map(List::copyOf).toList();
            scheduledStencils = copyStencilSchedule(scheduledStencils);
            authoredVariantsLoaded = Objects.requireNonNull(
                    authoredVariantsLoaded, "C3 dense-reference authored-variant state").clone();
        }

        public boolean[] authoredVariantsLoaded() {
            // Cloned on read as well, so callers cannot flip the loaded flags in place.
            return authoredVariantsLoaded.clone();
        }
    }

	/** Validated v7/v8 lazy preparation state that permits exactly one continuation. */
	static final class LazyPreparation implements AutoCloseable {
		private final C3V7Preparation.Trigger trigger;
		private final int roleSchedulePlanVersion;
		private final int minimumTargetCount;
		private final int minimumTargetLocations;
		private final int capacityTargetCount;
		private final String capacityInputFingerprint;
		private final long worldSeed;
		private final DynamicRegionalPlanner.ZoneGrid grid;
		private final RegionalGridRoutePlanner.RoutingGridView routingGrid;
		private final RuntimeAssetCatalog.Snapshot assets;
		private final List<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants;
		private final List<List<CoarseStencil>> scheduledStencils;
		private final boolean[] authoredVariantsLoaded;
		private final int stencilStep;
		private final int routingStep;
		private final PrimitiveRoutingComponentAuthority exactUnaryAuthority;
		private final ExactTraderSurfaceMask exactSurfaceMask;
		private final ExactLocalPlacementUnaryMask exactUnaryMask;
		private final List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> broadTemplates;
		private final List<RegionalSettlementPlan.Point> broadAnchorOrigins;
		private final List<DynamicRegionalPlanner.UsableCell> ownerCells;
		private final int[] primaryOwnerIndexes;
		private final int[] primaryCandidateIds;
		private final List<DynamicRegionalPlanner.UsableCell> coverageCells;
		private final boolean ownsRoutingWorkspace;
		private final DenseReferencePreparation denseReference;
		private boolean continuationOpened;
		private boolean continuationOwnsWorkspace;
		private boolean routingWorkspaceReleased;
		private boolean closed;
		private int boundTargetCount;

		private LazyPreparation(
				C3V7Preparation.Trigger trigger,
				int roleSchedulePlanVersion,
				int minimumTargetCount,
				int minimumTargetLocations,
				int capacityTargetCount,
				String capacityInputFingerprint,
				long worldSeed,
				DynamicRegionalPlanner.ZoneGrid grid,
				RegionalGridRoutePlanner.RoutingGridView routingGrid,
				RuntimeAssetCatalog.Snapshot assets,
				List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants,
				List<? extends List<CoarseStencil>> scheduledStencils,
				boolean[] authoredVariantsLoaded,
				int stencilStep,
				int routingStep,
				PrimitiveRoutingComponentAuthority exactUnaryAuthority,
				ExactTraderSurfaceMask exactSurfaceMask,
				ExactLocalPlacementUnaryMask exactUnaryMask,
				List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> broadTemplates,
				List<RegionalSettlementPlan.Point> broadAnchorOrigins,
				List<DynamicRegionalPlanner.UsableCell> ownerCells,
				int[] primaryOwnerIndexes,
				int[] primaryCandidateIds,
				List<DynamicRegionalPlanner.UsableCell> coverageCells,
				boolean ownsRoutingWorkspace,
				DenseReferencePreparation denseReference) {
			this.trigger = Objects.requireNonNull(trigger, "C3 lazy preparation trigger");
			this.roleSchedulePlanVersion = roleSchedulePlanVersion;
			this.minimumTargetCount = minimumTargetCount;
			this.minimumTargetLocations = minimumTargetLocations;
			this.capacityTargetCount = capacityTargetCount;
			this.capacityInputFingerprint = capacityInputFingerprint;
			this.worldSeed = worldSeed;
			var sourceGrid = Objects.requireNonNull(grid, "C3 lazy preparation grid");
			// Rebuilt from the source grid's components; the owner cells below are taken from this
			// same cell list.
			this.grid = new DynamicRegionalPlanner.ZoneGrid(
					sourceGrid.worldSeed(),
					sourceGrid.zone(),
					sourceGrid.gridStepBlocks(),
					sourceGrid.cells(),
					sourceGrid.preferredCapital());
			this.routingGrid = Objects.requireNonNull(
					routingGrid,
					"C3 lazy preparation routing grid");
			this.assets = copyAssetSnapshot(assets);
			this.scheduledVariants = scheduledVariants.stream().map(List::copyOf).toList();
			this.scheduledStencils = copyStencilSchedule(scheduledStencils);
			// Arrays are cloned in and out, so later edits by callers cannot bypass validate.
			this.authoredVariantsLoaded = Objects.requireNonNull(
					authoredVariantsLoaded,
					"C3 lazy preparation authored-variant state").clone();
			this.stencilStep = stencilStep;
			this.routingStep = routingStep;
			this.exactUnaryAuthority = Objects.requireNonNull(
					exactUnaryAuthority,
					"C3 lazy exact unary authority");
			this.exactSurfaceMask = exactSurfaceMask;
			this.exactUnaryMask = exactUnaryMask;
			this.broadTemplates = List.copyOf(Objects.requireNonNull(
					broadTemplates,
					"C3 lazy broad templates"));
			this.broadAnchorOrigins = List.copyOf(Objects.requireNonNull(
					broadAnchorOrigins,
					"C3 lazy broad anchor origins"));
			this.ownerCells = List.copyOf(sourceGrid.cells());
			// Owner cells are taken from the grid itself; the argument must list the same cells in
			// the same order or construction fails.
			if (!this.ownerCells.equals(List.copyOf(Objects.requireNonNull(
					ownerCells,
					"C3 lazy owner cells")))) {
				throw new IllegalArgumentException(
						"C3 lazy owner cells must be the complete source grid");
			}
			this.primaryOwnerIndexes = Objects.requireNonNull(
					primaryOwnerIndexes,
					"C3 lazy primary owner indexes").clone();
			this.primaryCandidateIds = Objects.requireNonNull(
					primaryCandidateIds,
					"C3 lazy primary candidate ids").clone();
			this.coverageCells = List.copyOf(Objects.requireNonNull(
					coverageCells,
					"C3 lazy coverage cells"));
			this.ownsRoutingWorkspace = ownsRoutingWorkspace;
			this.denseReference = denseReference;
			validate();
		}

		private void validate() {
			var primary = trigger == C3V7Preparation.Trigger.PRIMARY_COARSE_READY;
			// Primary (PRIMARY_COARSE_READY) requires plan version 5, an owned workspace, no dense
			// reference or exact masks, a 64-character fingerprint and exactly capacityTargetCount
			// broad templates and candidate ids. Otherwise the plan version is 4, a dense
			// reference is present exactly when the workspace is owned, both masks are set, there
			// is no fingerprint, the minimum is 7/7 and capacity is 15. routingGrid and
			// exactUnaryAuthority must be the same object.
			if (grid.worldSeed() != worldSeed
					|| routingGrid != exactUnaryAuthority
					|| grid.gridStepBlocks() != 256
					|| routingStep != routingGrid.gridStepBlocks()
					|| stencilStep != routingStep
					|| scheduledVariants.size() != 15
					|| scheduledStencils.size() != scheduledVariants.size()
					|| authoredVariantsLoaded.length != scheduledVariants.size()
					|| !allAuthoredVariantsLoaded(authoredVariantsLoaded)
					|| roleSchedulePlanVersion != (primary ? 5 : 4)
					|| minimumTargetCount < 1
					|| minimumTargetCount > minimumTargetLocations
					|| minimumTargetLocations > capacityTargetCount
					|| capacityTargetCount > 15
					|| (primary && minimumTargetCount
							!= C3RegionalRoleSchedule.minimumTarget(
									roleSchedulePlanVersion,
									grid.zone()))
					|| (primary
							&& (!ownsRoutingWorkspace
									|| denseReference != null
									|| exactSurfaceMask != null
									|| exactUnaryMask != null
									|| capacityInputFingerprint == null
									|| capacityInputFingerprint.length() != 64
									|| broadTemplates.size() != capacityTargetCount
									|| primaryCandidateIds.length
											!= capacityTargetCount))
					|| (!primary
							&& (ownsRoutingWorkspace
									!= (denseReference != null)
									|| exactSurfaceMask == null
									|| exactUnaryMask == null
									|| capacityInputFingerprint != null
									|| minimumTargetCount != 7
									|| minimumTargetLocations
											!= minimumTargetCount
									|| primaryCandidateIds.length != 0
									|| capacityTargetCount != 15))
					|| broadTemplates.size() != broadAnchorOrigins.size()
					|| primaryOwnerIndexes.length != broadAnchorOrigins.size()
					|| ownerCells.size() != grid.cells().size()
					|| coverageCells.size() < minimumTargetCount) {
				throw new IllegalArgumentException("invalid C3 lazy preparation state");
			}
			var pointSet = grid.cells().stream().map(DynamicRegionalPlanner.UsableCell::point)
					.collect(Collectors.toUnmodifiableSet());
			for (var ordinal = 0; ordinal < scheduledVariants.size(); ordinal++) {
				var variants = scheduledVariants.get(ordinal);
				var stencils = scheduledStencils.get(ordinal);
				// Each ordinal needs at least one variant, with exactly one stencil per variant.
				if (variants.isEmpty() || stencils.size() != variants.size()) {
					throw new IllegalArgumentException("C3 lazy variant/stencil schedule drifted");
				}
				for (var template : variants) {
					// Every variant must carry this seed and zone, its own ordinal, and the role
					// and trader role the schedule assigns to that ordinal.
					if (template.identity().worldSeed() != worldSeed
							|| template.identity().zone() != grid.zone()
							|| template.identity().ordinal() != ordinal
							|| template.identity().role()
									!= C3RegionalRoleSchedule.totalRole(
											roleSchedulePlanVersion,
											grid.zone(),
											ordinal)
							|| template.identity().traderRole()
									!= C3RegionalRoleSchedule.totalTraderRole(
											roleSchedulePlanVersion,
											grid.zone(),
											ordinal)) {
						throw new IllegalArgumentException("C3 lazy template schedule identity drifted");
					}
				}
				for (var stencil : stencils) {
					// Stencils must be placement-support stencils at the routing step on both
					// axes.
					if (!stencil.placementSupportSurface()
							|| stencil.stepBlocks() != stencilStep
							|| stencil.routingStepBlocks() != stencilStep) {
						throw new IllegalArgumentException("C3 lazy support stencil drifted");
					}
				}
			}
			for (var ordinal = 0; ordinal < broadAnchorOrigins.size(); ordinal++) {
				var anchor = broadAnchorOrigins.get(ordinal);
				var owner = primaryOwnerIndexes[ordinal];
				// Primary anchors must be fine points inside their owner cell. Non-primary anchors
				// must be coarse grid points themselves.
				if (primary
						? owner < 0
								|| owner >= ownerCells.size()
								|| lazyChildIndex(ownerCells, owner, anchor) < 0
						: !pointSet.contains(anchor)) {
					throw new IllegalArgumentException("C3 lazy broad anchor escaped its source grid");
				}
			}
			var remainingOwners = new BitSet(ownerCells.size());
			for (var ordinal = 0; ordinal < primaryOwnerIndexes.length; ordinal++) {
				var owner = primaryOwnerIndexes[ordinal];
				// Duplicate owners are rejected only on the non-primary path; primary ordinals may
				// share an owner cell, since their anchors are fine points inside it.
				var duplicate = !primary
						&& owner >= 0
						&& remainingOwners.get(owner);
				var pointOwner = owner >= 0
						&& owner < ownerCells.size();
				var matches = primary
						? pointOwner
								&& lazyChildIndex(ownerCells, owner, broadAnchorOrigins.get(ordinal)) >= 0
						: pointOwner && ownerCells.get(owner)
								.point()
								.equals(broadAnchorOrigins.get(ordinal));
				if (!matches || duplicate) {
					throw new IllegalArgumentException(
							"C3 lazy primary owner subset drifted from its broad anchors");
				}
				remainingOwners.set(owner);
			}
			for (var cell : coverageCells) {
				if (!pointSet.contains(cell.point())) {
					throw new IllegalArgumentException("C3 lazy coverage escaped its source grid");
				}
			}
			// Each broad template must be one of the authored variants of its ordinal.
			for (var ordinal = 0; ordinal < broadTemplates.size(); ordinal++) {
				if (authoredVariantIndex(scheduledVariants.get(ordinal),
						broadTemplates.get(ordinal)) < 0) {
					throw new IllegalArgumentException("C3 lazy broad template escaped its authored schedule");
				}
			}
			if (primary) {
				validatePrimaryCandidateIds();
			}
		}

		private void validatePrimaryCandidateIds() {
			for (var ordinal = 0; ordinal < primaryCandidateIds.length; ordinal++) {
				var candidateId = primaryCandidateIds[ordinal];
				// Negative ids are rejected before decoding.
				if (candidateId < 0) {
					throw new IllegalArgumentException("C3 lazy primary candidate identity is negative");
				}
				var owner = LazyC3CandidateSearch.ownerIndex(candidateId);
				// Owner indexes pack variant * cellCount + cell; with 40 owner cells, owner 85
				// gives cell 5, variant 2. A negative owner yields a negative variant, which never
				// equals a valid expectedVariant.
				var cell = Math.floorMod(owner, ownerCells.size());
				var variant = Math.floorDiv(owner, ownerCells.size());
				var expectedVariant = authoredVariantIndex(
						scheduledVariants.get(ordinal),
						broadTemplates.get(ordinal));
				if (expectedVariant < 0
						|| variant != expectedVariant
						|| cell < 0
						|| cell >= ownerCells.size()) {
					throw new IllegalArgumentException("C3 lazy primary candidate escaped its template/owner authority");
				}
				// Ordinal 1 is not matched to its own broad anchor; it only has to share ordinal
				// 0's owner cell. Every other ordinal must resolve through its child index to
				// exactly its broad anchor.
				if (ordinal == 1) {
					if (cell != Math.floorMod(
							LazyC3CandidateSearch.ownerIndex(primaryCandidateIds[0]),
							ownerCells.size())) {
						throw new IllegalArgumentException("C3 lazy primary outpost is not owned by its city candidate");
					}
				} else {
					var point = lazyFinePoint(
							ownerCells,
							cell,
							LazyC3CandidateSearch.childIndex(candidateId));
					if (!point.equals(broadAnchorOrigins.get(ordinal))) {
						throw new IllegalArgumentException("C3 lazy primary candidate drifted from its broad anchor");
					}
				}
			}
		}

		C3V7Preparation.Trigger trigger() {
			return trigger;
		}

		int roleSchedulePlanVersion() {
			return roleSchedulePlanVersion;
		}

		int minimumTargetCount() {
			return minimumTargetCount;
		}

		int minimumTargetLocations() {
			return minimumTargetLocations;
		}

		int capacityTargetCount() {
			return capacityTargetCount;
		}

		String capacityInputFingerprint() {
			return capacityInputFingerprint;
		}

		/**
		 * Coverage cell count times step squared, with overflow raising ArithmeticException. At
		 * step 256 each cell is 65,536 blocks, so 10 cells give 655,360.
		 */
		long usableAreaBlocks() {
			return Math.multiplyExact(
					coverageCells.size(),
					Math.multiplyExact(
							(long) grid.gridStepBlocks(),
							grid.gridStepBlocks()));
		}

		/**
		 * Synchronized with boundTargetCount() so the bound value is read consistently across
		 * threads.
		 */
		synchronized void bindTargetCount(int targetCount) {
			// Only the primary path binds a target, and it must lie within
			// [minimumTargetLocations, capacityTargetCount].
			if (trigger != C3V7Preparation.Trigger.PRIMARY_COARSE_READY
					|| targetCount < minimumTargetLocations
					|| targetCount > capacityTargetCount) {
				throw new IllegalArgumentException("C3 lazy target escaped its pre-search capacity");
			}
			// Zero means unbound. A bound value is never zero because it is at least
			// minimumTargetLocations, which validate keeps at 1 or more. Rebinding the same count
			// is accepted, and any other count is rejected.
			if (boundTargetCount != 0 && boundTargetCount != targetCount) {
				throw new IllegalStateException("C3 lazy target is already bound to another allocator decision");
			}
			boundTargetCount = targetCount;
		}

		synchronized int boundTargetCount() {
			return boundTargetCount;
		}

		private static boolean allAuthoredVariantsLoaded(boolean[] loaded) {
			for (var value : loaded) {
				if (!value) {
					return false;
				}
			}
			return true;
		}

		long worldSeed() {
			return worldSeed;
		}

		DynamicRegionalPlanner.ZoneGrid grid() {
			return grid;
		}

		RegionalGridRoutePlanner.RoutingGridView routingGrid() {
			return routingGrid;
		}

		RuntimeAssetCatalog.Snapshot assets() {
			return assets;
		}

		List<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants() {
			return scheduledVariants;
		}

		List<List<CoarseStencil>> scheduledStencils() {
			return scheduledStencils;
		}

		boolean[] authoredVariantsLoaded() {
			return authoredVariantsLoaded.clone();
		}

		int stencilStep() {
			return stencilStep;
		}

		int routingStep() {
			return routingStep;
		}

		PrimitiveRoutingComponentAuthority exactUnaryAuthority() {
			return exactUnaryAuthority;
		}

		ExactTraderSurfaceMask exactSurfaceMask() {
			return exactSurfaceMask;
		}

		ExactLocalPlacementUnaryMask exactUnaryMask() {
			return exactUnaryMask;
		}

		List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> broadTemplates() {
			return broadTemplates;
		}

		List<RegionalSettlementPlan.Point> broadAnchorOrigins() {
			return broadAnchorOrigins;
		}

		List<DynamicRegionalPlanner.UsableCell> ownerCells() {
			return ownerCells;
		}

		int[] primaryOwnerIndexes() {
			return primaryOwnerIndexes.clone();
		}

		int[] primaryCandidateIds() {
			return primaryCandidateIds.clone();
		}

		List<DynamicRegionalPlanner.UsableCell> coverageCells() {
			return coverageCells;
		}

		/**
		 * One continuation per preparation; a second call, or a call after close, fails.
		 */
		synchronized LazyContinuation openContinuation(LazySessionConstraints constraints) {
			if (closed || continuationOpened) {
				throw new IllegalStateException("C3 lazy preparation permits exactly one continuation");
			}
			// The primary path may continue only after bindTargetCount has run and the authority
			// reports preflight authority.
			if (trigger == C3V7Preparation.Trigger.PRIMARY_COARSE_READY
					&& (boundTargetCount == 0
							|| !exactUnaryAuthority
									.hasExactLocalPlacementUnaryPreflightAuthority())) {
				throw new IllegalStateException(
						"C3 v8 lazy continuation requires a bound target and terminal Exact");
			}
			// Both flags are set before construction so a failing constructor can hand the
			// workspace back through releaseFromContinuation. On success the continuation owns the
			// workspace and close() here no longer releases it.
			continuationOpened = true;
			continuationOwnsWorkspace = true;
			try {
				return new LazyContinuation(this, constraints);
			} catch (RuntimeException | Error exception) {
				releaseFromContinuation();
				throw exception;
			}
		}

		boolean ownsRoutingWorkspace() {
			return ownsRoutingWorkspace;
		}

		private DenseReferencePreparation denseReference() {
			return denseReference;
		}

		@Override
		public synchronized void close() {
			// Idempotent. The workspace is released here only if no continuation has taken it
			// over.
			if (closed) {
				return;
			}
			closed = true;
			if (!continuationOwnsWorkspace) {
				releaseOwnedRoutingWorkspace();
			}
		}

		/**
		 * A no-op unless an opened continuation still holds the workspace. It also marks this
		 * preparation closed so no second continuation can open.
		 */
		private synchronized void releaseFromContinuation() {
			if (!continuationOpened || !continuationOwnsWorkspace) {
				return;
			}
			continuationOwnsWorkspace = false;
			closed = true;
			releaseOwnedRoutingWorkspace();
		}

		/**
		 * The flag caps the release at one call no matter how close and releaseFromContinuation
		 * interleave. A preparation that never owned the workspace only records the release.
		 */
		private void releaseOwnedRoutingWorkspace() {
			if (routingWorkspaceReleased) {
				return;
			}
			routingWorkspaceReleased = true;
			if (ownsRoutingWorkspace) {
				exactUnaryAuthority.releaseCertifiedSiteComponentWorkspace();
			}
		}
	}

	/**
	 * A pair of ordinal/anchor endpoints recorded as not jointly routable.
	 */
	record LazyRoutePairNogood(
			int leftOrdinal,
			RegionalSettlementPlan.Point leftAnchor,
			int rightOrdinal,
			RegionalSettlementPlan.Point rightAnchor) {
		LazyRoutePairNogood {
			Objects.requireNonNull(leftAnchor, "C3 lazy route-pair left anchor");
			Objects.requireNonNull(rightAnchor, "C3 lazy route-pair right anchor");
			// Both ordinals must be distinct and within the 15 scheduled ordinals.
			if (leftOrdinal < 0
					|| rightOrdinal < 0
					|| leftOrdinal >= 15
					|| rightOrdinal >= 15
					|| leftOrdinal == rightOrdinal) {
				throw new IllegalArgumentException("invalid C3 lazy route-pair scope");
			}
			// Endpoints are stored in a canonical order so a nogood for (a, b) equals the one for
			// (b, a).
			if (compareLazyEndpoint(leftOrdinal, leftAnchor, rightOrdinal, rightAnchor) > 0) {
				var ordinal = leftOrdinal;
				var anchor = leftAnchor;
				leftOrdinal = rightOrdinal;
				leftAnchor = rightAnchor;
				rightOrdinal = ordinal;
				rightAnchor = anchor;
			}
		}

		private boolean blocks(
				int firstOrdinal,
				RegionalSettlementPlan.Point firstAnchor,
				int secondOrdinal,
				RegionalSettlementPlan.Point secondAnchor) {
			// The query is normalized the same way, so argument order does not affect the result.
			if (compareLazyEndpoint(firstOrdinal, firstAnchor, secondOrdinal, secondAnchor) > 0) {
				var ordinal = firstOrdinal;
				var anchor = firstAnchor;
				firstOrdinal = secondOrdinal;
				firstAnchor = secondAnchor;
				secondOrdinal = ordinal;
				secondAnchor = anchor;
			}
			return leftOrdinal == firstOrdinal
					&& rightOrdinal == secondOrdinal
					&& leftAnchor.equals(firstAnchor)
					&& rightAnchor.equals(secondAnchor);
		}
	}

    /**
     * Checked record of the primary trader outpost chosen for a city: both candidate ids, the
     * gateways on each side, the sealed route and its road envelope.
     */
    record LazyPrimaryTraderOutpostSelection(
            int owningCityCandidateId,
            int outpostCandidateId,
            String outpostId,
            String edgeId,
            int rotationQuarterTurns,
            WorldBlueprintV3.EntranceSpec cityTraderGateway,
            LocalPlaceGateway outpostGateway,
            WorldBlueprintV3.PrimaryTraderGatewaySelectionTier gatewaySelectionTier,
            RegionalGridRoutePlanner.Route route,
            LocalPlaceEnvelope gatewayRoadEnvelope,
            int widthBlocks,
            String materialProfile,
            boolean vehicleEligible,
            int shortestBoundsGapBlocks
    ) {
        LazyPrimaryTraderOutpostSelection {
            // Rotation is in quarter turns from 0 to 3. The road must be exactly 5 blocks wide and
            // vehicle-eligible, and the gap between bounds must be 50 to 100 blocks inclusive.
            if (owningCityCandidateId < 0 || outpostCandidateId < 0
                    || outpostId == null || outpostId.isBlank()
                    || edgeId == null || edgeId.isBlank()
                    || rotationQuarterTurns < 0 || rotationQuarterTurns > 3
                    || widthBlocks != 5
                    || materialProfile == null || materialProfile.isBlank()
                    || !vehicleEligible
                    || shortestBoundsGapBlocks < 50 || shortestBoundsGapBlocks > 100) {
                throw new IllegalArgumentException(
                        "invalid C3 lazy primary-trader outpost selection"
                );
            }
            cityTraderGateway = Objects.requireNonNull(
                    cityTraderGateway,
                    "primary outpost owner gateway"
            );
            outpostGateway = Objects.requireNonNull(outpostGateway, "primary outpost gateway");
            gatewaySelectionTier = Objects.requireNonNull(
                    gatewaySelectionTier,
                    "primary outpost gateway tier"
            );
            route = Objects.requireNonNull(route, "primary outpost sealed route");
            gatewayRoadEnvelope = Objects.requireNonNull(
                    gatewayRoadEnvelope,
                    "primary outpost road envelope"
            );
        }
    }

    /**
     * A complete lazy selection. Placement i must hold the catalog's template i, so placements,
     * catalog and targetCount (1 to 15) agree one for one.
     */
    record LazyResolvedSelection(
            int targetCount,
            List<LazyResolvedPlacement> placements,
            C3LocalPlaceCatalog frozenCatalog,
            Optional<LazyPrimaryTraderOutpostSelection> primaryTraderOutpostSelection
    ) {
        LazyResolvedSelection {
            // List.copyOf gives an unmodifiable copy and throws on any null element, so later
            // changes to the caller's list cannot reach this record.
            placements = List.copyOf(Objects.requireNonNull(placements, "C3 lazy resolved placements"));
            frozenCatalog = Objects.requireNonNull(frozenCatalog, "C3 lazy frozen catalog");
            primaryTraderOutpostSelection = Objects.requireNonNull(
                    primaryTraderOutpostSelection,
                    "C3 lazy primary-trader outpost selection"
            );
            if (targetCount < 1
                    || targetCount > 15
                    || placements.size() != targetCount
                    || frozenCatalog.templates().size() != targetCount) {
                throw new IllegalArgumentException("invalid C3 lazy resolved selection");
            }
            for (int ordinal = 0; ordinal < targetCount; ordinal++) {
                LazyResolvedPlacement placement = placements.get(ordinal);
                // The template check uses reference identity (!=), not equals. Each placement must
                // hold the very instance stored in the frozen catalog at its ordinal.
                if (placement.ordinal() != ordinal
                        || placement.template() != frozenCatalog.template(ordinal)) {
                    throw new IllegalArgumentException(
                            "C3 lazy frozen template identity drifted"
                    );
                }
            }
            // A primary-trader selection must exist exactly when the template at ordinal 1 is a
            // primary trader outpost. With targetCount 1 there is no ordinal 1, so the selection
            // must be empty.
            boolean savedTemplate = targetCount > 1
                    && C3LocalPlaceTemplatePlanner.isPrimaryTraderOutpost(
                    placements.get(1).template()
            );
            if (savedTemplate != primaryTraderOutpostSelection.isPresent()) {
                throw new IllegalArgumentException(
                        "C3 lazy primary-trader authority differs from its TOTAL1 template"
                );
            }
            if (primaryTraderOutpostSelection.isPresent()) {
                LazyPrimaryTraderOutpostSelection selection =
                        primaryTraderOutpostSelection.orElseThrow();
                // The owning city is the placement at ordinal 0 and the outpost the one at ordinal
                // 1. Both candidate ids must match the selection.
                if (placements.getFirst().candidateId() != selection.owningCityCandidateId()
                        || placements.get(1).candidateId() != selection.outpostCandidateId()) {
                    throw new IllegalArgumentException(
                            "C3 lazy primary-trader authority differs from its selected pair"
                    );
                }
            }
        }

        /**
         * Candidate ids in ordinal order, one per placement.
         */
        int[] candidateIds() {
            int[] out = new int[placements.size()];
            for (int index = 0; index < out.length; index++) {
                out[index] = placements.get(index).candidateId();
            }
            return out;
        }

        List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> receipts() {
            return placements.stream()
                    .map(LazyResolvedPlacement::receipt)
                    .toList();
        }
    }

    record LazyContinuationDiagnostics(
            LazyC3CandidateSearch.Diagnostics search,
            long acceptedSeals,
            long exactLocationRejects,
            long gatewayRejects,
            long nativeEnvelopeRejects,
            long coverageDistanceChecks,
            long supportWork,
            long scannedPoints,
            long conflictChecks,
            long rankWork,
            int earlierFleetTraders,
            int routePairNogoods,
            int reachabilityCuts,
            long reachabilityCutModeledBytes,
            long reachabilityCutOversizeBypasses,
            boolean selectionPresent
    ) {
        LazyContinuationDiagnostics {
            Objects.requireNonNull(search, "C3 lazy search diagnostics");
            // Beyond non-negativity, supportWork, scannedPoints and conflictChecks are capped at
            // 50,000,000 and rankWork at 20,000,000. The modeled byte total must lie between 2048
            // and 8388608.
            if (acceptedSeals < 0 || exactLocationRejects < 0 || gatewayRejects < 0
                    || nativeEnvelopeRejects < 0 || coverageDistanceChecks < 0
                    || supportWork < 0 || supportWork > 50000000L
                    || scannedPoints < 0
                    || scannedPoints > 50000000L
                    || conflictChecks < 0
                    || conflictChecks > 50000000L
                    || rankWork < 0
                    || rankWork > 20000000L
                    || earlierFleetTraders < 0
                    || routePairNogoods < 0
                    || reachabilityCuts < 0
                    || reachabilityCutModeledBytes < 2048L
                    || reachabilityCutModeledBytes
                    > 8388608L
                    || reachabilityCutOversizeBypasses < 0
            ) {
                throw new IllegalArgumentException("negative C3 lazy continuation diagnostics");
            }
            // Every exact call ends in exactly one outcome: accepted, location reject, gateway
            // reject or native-envelope reject. The four counts must therefore sum to
            // search.exactCalls(), with overflow raising ArithmeticException.
            long physicalExactRejects = acceptedSeals;
            physicalExactRejects = Math.addExact(
                    physicalExactRejects,
                    exactLocationRejects
            );
            physicalExactRejects = Math.addExact(physicalExactRejects, gatewayRejects);
            physicalExactRejects = Math.addExact(physicalExactRejects, nativeEnvelopeRejects);
            if (physicalExactRejects != search.exactCalls()) {
                throw new IllegalArgumentException(
                        "C3 lazy physical exact diagnostics drifted from search authority"
                );
            }
        }
    }

    /**
     * One placed template. Its receipt must be accepted and must match the template's zone,
     * ordinal, template hash, anchor point and surface height.
     */
    record LazyResolvedPlacement(
            int ordinal,
            int candidateId,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            DynamicRegionalPlanner.UsableCell candidate,
            GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult receipt
    ) {
        LazyResolvedPlacement {
            Objects.requireNonNull(template, "C3 lazy resolved template");
            Objects.requireNonNull(candidate, "C3 lazy resolved candidate");
            Objects.requireNonNull(receipt, "C3 lazy resolved unary receipt");
            // Ordinals run from 0 to 14, matching the 15-placement limit of LazyResolvedSelection.
            if (ordinal < 0 || ordinal >= 15
                    || !receipt.accepted()
                    || !receipt.matches(
                    template.identity().zone(),
                    ordinal,
                    template.evidence().templateHash(),
                    candidate.point()
            )
                    || candidate.surfaceY() != receipt.anchorSample().surfaceY()) {
                throw new IllegalArgumentException(
                        "C3 lazy resolved placement escaped its exact receipt"
                );
            }
        }

        RegionalSettlementPlan.Point anchor() {
            return candidate.point();
        }
    }

    interface LazyWorkRecorder {
        void record();
    }

    /**
     * Mutable per-session constraint state. Each list is immutable and replaced as a whole, and
     * revision increases whenever any retained constraint changes.
     */
    static final class LazySessionConstraints {

        private List<DynamicRegionalPlanner.FleetTraderEnvelope> earlierFleetTraders;
        private List<LazyRoutePairNogood> routePairNogoods = List.of();
        private List<LazyReachabilityCut> reachabilityCuts = List.of();
        /**
         * The byte model starts at a 2048 baseline, not zero, and may grow to 8388608 (8 MiB).
         * LazyContinuationDiagnostics enforces exactly this range.
         */
        private long reachabilityCutModeledBytes = 2048L;
        private long reachabilityCutOversizeBypasses;
        private long revision;

        LazySessionConstraints(
                List<DynamicRegionalPlanner.FleetTraderEnvelope> earlierFleetTraders
        ) {
            this.earlierFleetTraders =
                    normalizeEarlierFleetTraders(earlierFleetTraders);
        }

        private void replaceEarlierFleetTraders(
                List<DynamicRegionalPlanner.FleetTraderEnvelope> earlierFleetTraders
        ) {
            List<DynamicRegionalPlanner.FleetTraderEnvelope> normalized =
                    normalizeEarlierFleetTraders(earlierFleetTraders);
            if (this.earlierFleetTraders.equals(normalized)) {
                return;
            }
            // The new revision is computed before any field changes, so an overflow throws and
            // leaves the old list and revision in place. The revision moves only when the
            // normalized list actually differs.
            long replacement = Math.incrementExact(revision);
            this.earlierFleetTraders = normalized;
            revision = replacement;
        }

        private boolean addRoutePairNogood(LazyRoutePairNogood nogood) {
            Objects.requireNonNull(nogood, "C3 lazy route-pair nogood");
            if (routePairNogoods.contains(nogood)) {
                return false;
            }
            // Reaching the cap is reported as a planning-unknown outcome instead of silently
            // discarding the nogood. A duplicate has already returned false above, so it never
            // reaches this check.
            if (routePairNogoods.size() >= 128) {
                throw new LazyC3CandidateSearch.PlanningUnknownException(
                        "LAZY_C3_PLANNING_UNKNOWN:reason=route-pair-nogood-cap"
                );
            }
            ArrayList<LazyRoutePairNogood> replacement = new ArrayList<>(routePairNogoods.size() + 1);
            replacement.addAll(routePairNogoods);
            replacement.add(nogood);
            // Same order as above: the revision increment, which can throw, comes before the list
            // is swapped. A failure therefore leaves no half-updated state.
            long revision = Math.incrementExact(this.revision);
            routePairNogoods = List.copyOf(replacement);
            this.revision = revision;
            return true;
        }

        private boolean addReachabilityCut(LazyReachabilityCut cut) {
            Objects.requireNonNull(cut, "C3 lazy reachability cut");
            if (reachabilityCuts.contains(cut)) {
                return false;
            }
            // The budget test is written as "cut bytes > limit - used" so the sum is never formed
            // and cannot overflow. A non-retainable cut carries Long.MAX_VALUE, so it always lands
            // here. It is counted as a bypass and dropped rather than failing. This test runs
            // before the 128 cap, so an oversize cut never trips the cap.
            if (!cut.retainable()
                    || cut.modeledBytes() > 8388608L
                    - reachabilityCutModeledBytes) {
                reachabilityCutOversizeBypasses =
                        Math.incrementExact(reachabilityCutOversizeBypasses);
                return false;
            }
            if (reachabilityCuts.size() >= 128) {
                throw new LazyC3CandidateSearch.PlanningUnknownException(
                        "LAZY_C3_PLANNING_UNKNOWN:reason=reachability-cut-cap"
                );
            }
            ArrayList<LazyReachabilityCut> replacement = new ArrayList<>(reachabilityCuts.size() + 1);
            replacement.addAll(reachabilityCuts);
            replacement.add(cut);
            // Byte total and revision are both computed with exact arithmetic before the three
            // fields are assigned. If either overflows, the cut list, byte total and revision all
            // stay unchanged.
            long modeledBytes = Math.addExact(
                    reachabilityCutModeledBytes,
                    cut.modeledBytes()
            );
            long revision = Math.incrementExact(this.revision);
            reachabilityCuts = List.copyOf(replacement);
            reachabilityCutModeledBytes = modeledBytes;
            this.revision = revision;
            return true;
        }

        private void replaceRouteConstraints(
                List<LazyRoutePairNogood> pairNogoods,
                List<LazyReachabilityCut> cuts
        ) {
            List<LazyRoutePairNogood> pairs = boundedDistinctList(
                    pairNogoods,
                    128,
                    "C3 lazy route-pair constraints",
                    "route-pair-nogood-cap"
            );
            LazyCutNormalization normalizedCuts = normalizeLazyCuts(cuts);
            List<LazyReachabilityCut> normalizedCutList =
                    normalizedCuts.cuts();
            long bypasses = Math.addExact(
                    reachabilityCutOversizeBypasses,
                    normalizedCuts.oversizeBypasses()
            );
            // With identical constraints the bypasses from this call are still added to the
            // running count, but the revision stays put. Callers keyed on revision then see no
            // change.
            if (routePairNogoods.equals(pairs)
                    && reachabilityCuts.equals(normalizedCutList)) {
                reachabilityCutOversizeBypasses = bypasses;
                return;
            }
            long replacement = Math.incrementExact(revision);
            routePairNogoods = pairs;
            reachabilityCuts = normalizedCutList;
            reachabilityCutModeledBytes = normalizedCuts.modeledBytes();
            reachabilityCutOversizeBypasses = bypasses;
            revision = replacement;
        }

        private boolean routePairAllowed(
                int leftOrdinal,
                RegionalSettlementPlan.Point leftAnchor,
                int rightOrdinal,
                RegionalSettlementPlan.Point rightAnchor,
                LazyCumulativeWorkBudget workBudget
        ) {
            // Every nogood examined charges one unit to the budget, matching or not. The scan
            // stops at the first blocking nogood.
            for (LazyRoutePairNogood nogood : routePairNogoods) {
                workBudget.record();
                if (nogood.blocks(leftOrdinal, leftAnchor, rightOrdinal, rightAnchor)) {
                    return false;
                }
            }
            return true;
        }

        private boolean reachabilityAllowed(
                RegionalSettlementPlan.Point leftAnchor,
                RegionalSettlementPlan.Point rightAnchor,
                LazyCumulativeWorkBudget workBudget
        ) {
            // One budget unit per cut examined, stopping at the first cut that separates the
            // anchors.
            for (LazyReachabilityCut cut : reachabilityCuts) {
                workBudget.record();
                if (cut.separates(leftAnchor, rightAnchor)) {
                    return false;
                }
            }
            return true;
        }

        private static List<DynamicRegionalPlanner.FleetTraderEnvelope> normalizeEarlierFleetTraders(
                List<DynamicRegionalPlanner.FleetTraderEnvelope> source
        ) {
            List<DynamicRegionalPlanner.FleetTraderEnvelope> copied =
                    source == null ? List.of() : List.copyOf(source);
            // A null source means no earlier traders. More than 75 entries or any null entry is
            // rejected.
            if (copied.size() > 75
                    || copied.stream().anyMatch(Objects::isNull)) {
                throw new IllegalArgumentException("invalid C3 lazy earlier-fleet Trader scope");
            }
            return copied;
        }

        /**
         * Nulls throw, duplicates are skipped, and first-occurrence order is kept. Duplicates are
         * dropped before the cap test, so a source longer than hardCap passes if it has at most
         * hardCap distinct values.
         */
        private static <T> List<T> boundedDistinctList(
                List<T> source,
                int hardCap,
                String label,
                String exhaustionReason
        ) {
            List<T> values = source == null ? List.of() : source;
            ArrayList<T> out = new ArrayList<>(values.size());
            for (T value : values) {
                if (value == null) {
                    throw new IllegalArgumentException(label + " escaped its bound");
                }
                if (out.contains(value)) {
                    continue;
                }
                if (out.size() >= hardCap) {
                    throw new LazyC3CandidateSearch.PlanningUnknownException(
                            "LAZY_C3_PLANNING_UNKNOWN:reason=" + exhaustionReason
                    );
                }
                out.add(value);
            }
            return List.copyOf(out);
        }

        private static LazyCutNormalization normalizeLazyCuts(
                List<LazyReachabilityCut> source
        ) {
            List<LazyReachabilityCut> values =
                    source == null ? List.of() : source;
            ArrayList<LazyReachabilityCut> out =
                    new ArrayList<>(values.size());
            // Start from the same 2048 baseline as the session field, so a rebuilt byte total
            // matches one built by successive addReachabilityCut calls.
            long modeledBytes = 2048L;
            long oversizeBypasses = 0L;
            for (LazyReachabilityCut cut : values) {
                if (cut == null) {
                    throw new IllegalArgumentException(
                            "C3 lazy reachability-cut constraints escaped their bound"
                    );
                }
                if (out.contains(cut)) continue;
                // Same budget rule as addReachabilityCut, applied against the running total of
                // this rebuild, not the session's current total.
                if (!cut.retainable()
                        || cut.modeledBytes()
                        > 8388608L - modeledBytes) {
                    oversizeBypasses = Math.incrementExact(oversizeBypasses);
                    continue;
                }
                if (out.size() >= 128) {
                    throw new LazyC3CandidateSearch.PlanningUnknownException(
                            "LAZY_C3_PLANNING_UNKNOWN:reason=reachability-cut-cap"
                    );
                }
                out.add(cut);
                modeledBytes = Math.addExact(modeledBytes, cut.modeledBytes());
            }
            return new LazyCutNormalization(
                    List.copyOf(out),
                    modeledBytes,
                    oversizeBypasses
            );
        }

        private record LazyCutNormalization(
                List<LazyReachabilityCut> cuts,
                long modeledBytes,
                long oversizeBypasses
        ) {}
    }

    static final class LazyReachabilityCut {
        // Only the port keys of the components are retained, not the points.
        private final long[] firstPortKeys;
        private final long[] secondPortKeys;
        private final boolean firstComponentAgainstComplement;
        private final long modeledBytes;
        private final int hashCode;

        LazyReachabilityCut(
                List<RegionalSettlementPlan.Point> firstComponent,
                List<RegionalSettlementPlan.Point> secondComponent
        ) {
            Objects.requireNonNull(firstComponent, "C3 lazy reachability first ports");
            Objects.requireNonNull(secondComponent, "C3 lazy reachability second ports");
            if (firstComponent.isEmpty() || secondComponent.isEmpty()) {
                throw new IllegalArgumentException(
                        "C3 lazy reachability cut needs two non-empty partitions"
                );
            }
            // Size is modeled from the total point count of both components, with an exact sum
            // that throws on overflow.
            long modeledBytes = lazyReachabilityCutModeledBytes(Math.addExact(
                    firstComponent.size(),
                    secondComponent.size()
            ));
            // An oversize cut keeps no keys and records Long.MAX_VALUE, which makes retainable()
            // false. All such cuts from this constructor compare equal with hash 0.
            if (modeledBytes > 8388608L) {
                firstPortKeys = new long[0];
                secondPortKeys = new long[0];
                firstComponentAgainstComplement = false;
                this.modeledBytes = Long.MAX_VALUE;
                hashCode = 0;
                return;
            }
            firstPortKeys = canonicalLazyPortKeys(firstComponent, "first");
            secondPortKeys = canonicalLazyPortKeys(secondComponent, "second");
            // The two components must not share a port key; otherwise one port would sit on both
            // sides of the cut.
            requireDisjointLazyPortKeys(firstPortKeys, secondPortKeys);
            firstComponentAgainstComplement = false;
            this.modeledBytes = modeledBytes;
            hashCode = lazyReachabilityCutHash(
                    firstPortKeys,
                    secondPortKeys,
                    false
            );
        }

        /**
         * Complement form built from a witness: the stored keys form one component, and everything
         * else is the other side.
         */
        private LazyReachabilityCut(long[] componentKeys, long modeledBytes) {
            firstPortKeys = componentKeys;
            secondPortKeys = new long[0];
            firstComponentAgainstComplement = true;
            this.modeledBytes = modeledBytes;
            hashCode = lazyReachabilityCutHash(
                    firstPortKeys,
                    secondPortKeys,
                    true
            );
        }

        static LazyReachabilityCut fromWitness(
                RegionalGridRoutePlanner.ReachabilityCutWitness witness
        ) {
            Objects.requireNonNull(witness, "C3 lazy reachability-cut witness");
            long modeledBytes = lazyReachabilityCutModeledBytes(
                    witness.pointCount()
            );
            if (modeledBytes > 8388608L) {
                return new LazyReachabilityCut(
                        new long[0],
                        Long.MAX_VALUE
                );
            }
            return new LazyReachabilityCut(
                    witness.canonicalPointKeys(),
                    modeledBytes
            );
        }

        boolean retainable() {
            return modeledBytes <= 8388608L;
        }

        private long modeledBytes() {
            return modeledBytes;
        }

        private boolean separates(
                RegionalSettlementPlan.Point left,
                RegionalSettlementPlan.Point right
        ) {
            long leftKey = lazyReachabilityPortKey(left);
            long rightKey = lazyReachabilityPortKey(right);
            boolean leftFirst = containsLazyPortKey(firstPortKeys, leftKey);
            boolean rightFirst = containsLazyPortKey(firstPortKeys, rightKey);
            // Complement form: the pair is separated when exactly one anchor lies in the stored
            // component. Two anchors both outside it are not separated.
            if (firstComponentAgainstComplement) {
                return leftFirst != rightFirst;
            }
            // Pair form: one anchor must be in the first set and the other in the second, in
            // either order. An anchor in neither set never counts as separated.
            return leftFirst && containsLazyPortKey(secondPortKeys, rightKey)
                    || rightFirst && containsLazyPortKey(secondPortKeys, leftKey);
        }

        @Override
        public boolean equals(Object object) {
            // modeledBytes is left out of equality because it follows from the key arrays.
            // hashCode is cached at construction, which is consistent because the arrays are not
            // changed afterwards.
            return this == object || object instanceof LazyReachabilityCut cut
                    && firstComponentAgainstComplement
                    == cut.firstComponentAgainstComplement
                    && Arrays.equals(firstPortKeys, cut.firstPortKeys)
                    && Arrays.equals(secondPortKeys, cut.secondPortKeys);
        }

        @Override
        public int hashCode() {
            return hashCode;
        }
    }

    record LazySupportDiagnostics(
            long hits,
            long misses,
            long evictions,
            int entries,
            int capacity
    ) {
        /**
         * Capacity must be positive and entries may not exceed it.
         */
        LazySupportDiagnostics {
            if (hits < 0 || misses < 0 || evictions < 0
                    || entries < 0 || capacity <= 0 || entries > capacity) {
                throw new IllegalArgumentException("invalid C3 lazy support-cache diagnostics");
            }
        }
    }

    /**
     * For every cell, computes the smallest squared distance to any placed envelope. One work unit
     * is charged per cell and envelope pair before measuring, so a budget recorder can abort
     * mid-scan. With no envelopes every cell stays at Long.MAX_VALUE.
     */
    static long[] fullNearestDistances(
            List<DynamicRegionalPlanner.UsableCell> cells,
            LocalPlaceEnvelope.PlacedEnvelope[] envelopes,
            LazyWorkRecorder recorder
    ) {
        Objects.requireNonNull(cells, "C3 lazy nearest-distance cells");
        Objects.requireNonNull(envelopes, "C3 lazy nearest-distance envelopes");
        Objects.requireNonNull(recorder, "C3 lazy nearest-distance work");
        long[] nearest = new long[cells.size()];
        for (int i = 0; i < cells.size(); i++) {
            DynamicRegionalPlanner.UsableCell cell = cells.get(i);
            long best = Long.MAX_VALUE;
            for (LocalPlaceEnvelope.PlacedEnvelope envelope : envelopes) {
                recorder.record();
                best = Math.min(best, envelope.squaredDistanceTo(
                        cell.point().x(),
                        cell.point().z()
                ));
            }
            nearest[i] = best;
        }
        return nearest;
    }

    /**
     * Folds one more envelope into an existing nearest-distance array, costing one unit per cell
     * instead of one per cell and envelope. The previous array is only read; a new array is
     * returned.
     */
    static long[] extendNearestDistances(
            List<DynamicRegionalPlanner.UsableCell> cells,
            LocalPlaceEnvelope.PlacedEnvelope envelope,
            long[] previous,
            LazyWorkRecorder recorder
    ) {
        Objects.requireNonNull(cells, "C3 lazy extended-distance cells");
        Objects.requireNonNull(envelope, "C3 lazy extended-distance envelope");
        Objects.requireNonNull(previous, "C3 lazy previous nearest distances");
        Objects.requireNonNull(recorder, "C3 lazy extended-distance work");
        // The previous array must be indexed by the same cell list; a length mismatch means it
        // belongs to another coverage domain.
        if (previous.length != cells.size()) {
            throw new IllegalArgumentException(
                    "C3 lazy previous distances differ from coverage cells"
            );
        }
        long[] extended = new long[cells.size()];
        for (int i = 0; i < cells.size(); i++) {
            DynamicRegionalPlanner.UsableCell cell = cells.get(i);
            recorder.record();
            extended[i] = Math.min(previous[i], envelope.squaredDistanceTo(
                    cell.point().x(),
                    cell.point().z()
            ));
        }
        return extended;
    }

    // Owner ids are encoded as variant * ownerCount + spatialOwner.
    static int[] rankOwnerSubset(
            int ownerCount,
            int variantCount,
            BitSet activeSpatialOwners,
            long[] targetDistances,
            long[] nearestDistances,
            long[] stableTies
    ) {
        // Returns every owner id for every variant, limited to the active spatial owners when a
        // set is given, ordered best first. Only the spatial part of an id feeds the distance
        // keys, so all variants of one spatial owner tie until the final id comparison.
        Objects.requireNonNull(targetDistances, "C3 lazy owner target distances");
        Objects.requireNonNull(nearestDistances, "C3 lazy owner nearest distances");
        Objects.requireNonNull(stableTies, "C3 lazy owner stable ties");
        // BitSet.length() is the highest set bit plus one, so this rejects any active owner at or
        // above ownerCount. A null set means every spatial owner is active.
        if (ownerCount < 1
                || variantCount < 1
                || targetDistances.length != ownerCount
                || nearestDistances.length != ownerCount
                || stableTies.length != ownerCount
                || (activeSpatialOwners != null
                && activeSpatialOwners.length() > ownerCount)) {
            throw new IllegalArgumentException(
                    "invalid C3 lazy owner ranking domain"
            );
        }

        int spatialOwnerCount = activeSpatialOwners == null
                ? ownerCount
                : activeSpatialOwners.cardinality();
        // multiplyExact makes an oversized domain fail with ArithmeticException instead of
        // wrapping into a short array.
        int[] rankedDomain = new int[Math.multiplyExact(spatialOwnerCount, variantCount)];
        int cursor = 0;
        for (int variant = 0; variant < variantCount; variant++) {
            if (activeSpatialOwners == null) {
                for (int spatialOwner = 0; spatialOwner < ownerCount; spatialOwner++) {
                    // Example: ownerCount 4, variant 2 and spatial owner 3 give id 11;
                    // floorMod(11, 4) recovers 3 in the comparator below.
                    rankedDomain[cursor++] = Math.addExact(
                            Math.multiplyExact(variant, ownerCount),
                            spatialOwner
                    );
                }
                continue;
            }
            for (int spatialOwner = activeSpatialOwners.nextSetBit(0);
                 spatialOwner >= 0;
                 spatialOwner = activeSpatialOwners.nextSetBit(spatialOwner + 1)) {
                rankedDomain[cursor++] = Math.addExact(
                        Math.multiplyExact(variant, ownerCount),
                        spatialOwner
                );
            }
        }
        // Catches the active set changing between cardinality() and the walk.
        if (cursor != rankedDomain.length) {
            throw new IllegalStateException("C3 lazy owner subset size drifted");
        }
        // Order: smallest target distance first, then largest nearest distance, then largest
        // stable tie, and finally the smaller owner id. That last key makes the order total, so
        // equal keys always sort the same way.
        IntArrays.quickSort(rankedDomain, (leftOwner, rightOwner) -> {
            int leftSpatialOwner = Math.floorMod(leftOwner, ownerCount);
            int rightSpatialOwner = Math.floorMod(rightOwner, ownerCount);
            int byCoverage = Long.compare(
                    targetDistances[leftSpatialOwner],
                    targetDistances[rightSpatialOwner]
            );
            if (byCoverage != 0) {
                return byCoverage;
            }
            // Arguments are reversed here so larger nearest distances rank earlier. The stable-tie
            // key below is reversed the same way.
            int byNearest = Long.compare(
                    nearestDistances[rightSpatialOwner],
                    nearestDistances[leftSpatialOwner]
            );
            if (byNearest != 0) {
                return byNearest;
            }
            int byTie = Long.compare(
                    stableTies[rightSpatialOwner],
                    stableTies[leftSpatialOwner]
            );
            return byTie != 0 ? byTie : Integer.compare(leftOwner, rightOwner);
        });
        return rankedDomain;
    }

    static int terminalCoverageConflictDepth(
            List<DynamicRegionalPlanner.UsableCell> cells,
            LocalPlaceEnvelope.PlacedEnvelope[] envelopes,
            long[] prefixDistances,
            LazyWorkRecorder scanWork,
            LazyWorkRecorder geometryWork
    ) {
        // Finds whether some cell lies farther than 1500 from every envelope. With prefix
        // distances covering all but the last envelope, only the last envelope is measured per
        // cell; without them every envelope is scanned. Returns the last envelope index on the
        // first uncovered cell, or -1 when all cells are covered, including when there are no
        // cells.
        Objects.requireNonNull(cells, "C3 lazy terminal coverage cells");
        Objects.requireNonNull(envelopes, "C3 lazy terminal placed envelopes");
        Objects.requireNonNull(scanWork, "C3 lazy terminal scan work");
        Objects.requireNonNull(geometryWork, "C3 lazy terminal coverage work");
        if (envelopes.length < 1) {
            throw new IllegalArgumentException(
                    "C3 lazy terminal coverage requires at least one envelope"
            );
        }
        if (prefixDistances != null && prefixDistances.length != cells.size()) {
            throw new IllegalArgumentException(
                    "C3 lazy terminal prefix distances differ from coverage cells"
            );
        }
        // Compared against squared distances, so no square root is needed: 1500 * 1500 =
        // 2,250,000.
        long coverageLimit = 1500L * 1500L;
        int terminalDepth = envelopes.length - 1;
        for (int cellIndex = 0; cellIndex < cells.size(); cellIndex++) {
            DynamicRegionalPlanner.UsableCell cell = cells.get(cellIndex);
            long best = prefixDistances == null ? Long.MAX_VALUE : prefixDistances[cellIndex];
            int first = prefixDistances == null ? 0 : terminalDepth;
            for (int envelopeIndex = first; envelopeIndex < envelopes.length; envelopeIndex++) {
                // Both recorders are charged once per measurement, so either budget alone can stop
                // the scan.
                scanWork.record();
                geometryWork.record();
                best = Math.min(best, envelopes[envelopeIndex].squaredDistanceTo(
                        cell.point().x(),
                        cell.point().z()
                ));
            }
            if (best > coverageLimit) {
                return terminalDepth;
            }
        }
        return -1;
    }

    /**
     * Work only grows across calls. Going past the bound throws PlanningUnknownException instead
     * of returning a partial answer.
     */
    static final class LazyCumulativeWorkBudget implements LazyWorkRecorder {
        private final String reason;
        private final long maximumWork;
        private long work;
        private long[] categorizedWork;

        LazyCumulativeWorkBudget(String reason, long maximumWork) {
            this.reason = requireNonBlankLazyReason(reason);
            if (maximumWork < 1L) {
                throw new IllegalArgumentException(
                        "C3 lazy cumulative work bound must be positive"
                );
            }
            this.maximumWork = maximumWork;
        }

        @Override
        public void record() {
            record(1L);
        }

        void record(long amount) {
            if (amount < 0L) {
                throw new IllegalArgumentException(
                        "C3 lazy cumulative work is negative"
                );
            }
            // Written as a subtraction because work never exceeds maximumWork, so maximumWork -
            // work cannot overflow while work + amount could. A refused charge is never added,
            // leaving work unchanged. Example: bound 10, work 8, amount 3 fails and reports
            // work=11.
            if (amount > maximumWork - work) {
                // The reported attempt saturates at Long.MAX_VALUE instead of wrapping negative.
                long attempted = amount > Long.MAX_VALUE - work
                        ? Long.MAX_VALUE
                        : work + amount;
                throw new LazyC3CandidateSearch.PlanningUnknownException(
                        "LAZY_C3_PLANNING_UNKNOWN:reason=" + reason
                                + ";work=" + attempted
                                + ";bound=" + maximumWork
                );
            }
            work += amount;
        }

        void record(long amount, V8CoverageExactWorkKind kind) {
            Objects.requireNonNull(kind, "C3 v8 exact-work category");
            // The total is charged first, so a charge over budget is never counted in a category.
            // The category array is allocated only on first use.
            record(amount);
            if (categorizedWork == null) {
                categorizedWork = new long[V8CoverageExactWorkKind.values().length];
            }
            int ordinal = kind.ordinal();
            categorizedWork[ordinal] = Math.addExact(
                    categorizedWork[ordinal],
                    amount
            );
        }

        long categorizedWork(V8CoverageExactWorkKind kind) {
            Objects.requireNonNull(kind, "C3 v8 exact-work category");
            // A category never charged, or any category before the first categorized charge, reads
            // as zero.
            return categorizedWork == null ? 0L : categorizedWork[kind.ordinal()];
        }

        long work() {
            return work;
        }

        long maximumWork() {
            return maximumWork;
        }

        private static String requireNonBlankLazyReason(String reason) {
            Objects.requireNonNull(reason, "C3 lazy work reason");
            if (reason.isBlank()) {
                throw new IllegalArgumentException(
                        "C3 lazy work reason is blank"
                );
            }
            return reason;
        }
    }

    /**
     * Long-lived search session over one preparation. Each selection is stamped with the
     * constraint revision it was computed under and is dropped once that revision moves. After
     * release, every method fails except diagnostics, supportDiagnostics, close and
     * releaseRoutingWorkspace.
     */
    static final class LazyContinuation implements AutoCloseable {
        private final LazyPreparation preparation;
        private final LazySessionConstraints constraints;
        private final PersistentLazyAuthority authority;
        private final LazyC3CandidateSearch<GeneratorNativeRegionalGridFactory
                .ExactLocalPlacementUnaryResult> search;
        private LazyResolvedSelection currentSelection;
        private long currentSelectionConstraintRevision = -1L;
        private C3LocalPlaceCatalog frozenCatalog;
        private int frozenTargetCount;
        private boolean released;

        private LazyContinuation(
                LazyPreparation preparation,
                LazySessionConstraints constraints
        ) {
            this.preparation = Objects.requireNonNull(
                    preparation,
                    "C3 lazy continuation preparation"
            );
            this.constraints = Objects.requireNonNull(
                    constraints,
                    "C3 lazy continuation constraints"
            );
            this.authority = new PersistentLazyAuthority(
                    preparation,
                    constraints
            );
            // The first variant of the first schedule supplies the asset hash, and getFirst throws
            // if either list is empty. The search key joins that hash, the world seed and the zone
            // name.
            String fixture = preparation.scheduledVariants()
                    .getFirst()
                    .getFirst()
                    .assetCatalogHash();
            this.search = new LazyC3CandidateSearch<>(
                    fixture
                            + ":"
                            + preparation.worldSeed()
                            + ":"
                            + preparation.grid().zone().serializedName()
                            + ":persistent",
                    authority.ownerCount(),
                    15,
                    30000000L,
                    1024L,
                    2048,
                    authority
            );
        }

        LazyResolvedSelection searchBand(int lowerTarget, int upperTarget) {
            requireOpen();
            requireCanonicalLazyBand(lowerTarget, upperTarget);
            int boundTargetCount = preparation.boundTargetCount();
            // Under PRIMARY_COARSE_READY the band must be exactly the bound target, and the search
            // below then ignores the band.
            if (preparation.trigger()
                    == C3V7Preparation.Trigger.PRIMARY_COARSE_READY
                    && (lowerTarget != boundTargetCount
                    || upperTarget != boundTargetCount)) {
                throw new IllegalArgumentException(
                        "C3 v8 lazy search must request its one immutable bound target"
                );
            }
            // Frozen templates stay frozen, so a band whose upper end lies below the frozen count
            // is refused. The lower end is raised to that count.
            if (frozenTargetCount > upperTarget) {
                throw new IllegalArgumentException(
                        "C3 lazy target band would shrink its frozen catalog"
                );
            }
            int effectiveLowerTarget = Math.max(lowerTarget, frozenTargetCount);
            // The revision is read before searching and compared after; a change means the result
            // was built against constraints that no longer hold.
            long constraintRevision = constraints.revision;
            LazyC3CandidateSearch.SearchResult result = preparation.trigger()
                    == C3V7Preparation.Trigger.PRIMARY_COARSE_READY
                    ? search.search(boundTargetCount)
                    : search.searchBand(
                            effectiveLowerTarget,
                            upperTarget
                    );
            if (constraints.revision != constraintRevision) {
                throw new IllegalStateException(
                        "C3 lazy session constraints changed during search"
                );
            }
            int[] candidateIds = result.candidateIds();
            // Templates must be frozen before freezeCatalog, which reads them back by ordinal.
            authority.freezeTemplates(candidateIds, result.targetCount());
            C3LocalPlaceCatalog catalog = freezeCatalog(result.targetCount());
            ArrayList<LazyResolvedPlacement> placements = new ArrayList<>(
                    result.targetCount()
            );
            for (int ordinal = 0; ordinal < result.targetCount(); ordinal++) {
                int candidateId = candidateIds[ordinal];
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template =
                        authority.template(ordinal, candidateId);
                GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult receipt =
                        (GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult)
                                result.receipts().get(ordinal);
                placements.add(new LazyResolvedPlacement(
                        ordinal,
                        candidateId,
                        template,
                        authority.candidate(
                                ordinal,
                                candidateId,
                                candidateIds,
                                result.targetCount(),
                                receipt
                        ),
                        receipt
                ));
            }
            LazyResolvedSelection selection = new LazyResolvedSelection(
                    result.targetCount(),
                    placements,
                    catalog,
                    authority.primaryTraderOutpostSelection(
                            candidateIds,
                            result.targetCount()
                    )
            );
            currentSelection = selection;
            // Tagged with the revision read before the search, which currentSelection and
            // rejectSelected compare against.
            currentSelectionConstraintRevision = constraintRevision;
            return selection;
        }

        LazyResolvedSelection currentSelection() {
            requireOpen();
            // Stale selections are dropped here on read, so callers get null instead of a
            // selection built on outdated constraints.
            if (currentSelection != null
                    && currentSelectionConstraintRevision
                    != constraints.revision) {
                invalidateSelection();
            }
            return currentSelection;
        }

        void rejectSelected(
                int ordinal,
                int candidateId,
                String rawProof
        ) {
            requireOpen();
            String proof = Objects.requireNonNull(
                    rawProof,
                    "C3 lazy selected-candidate reject proof"
            );
            // The reject must name the exact ordinal and candidate of the current selection,
            // computed under the current revision, and the proof must not be blank. Once
            // forwarded, the selection is dropped because it still holds the rejected candidate.
            if (proof.isBlank()
                    || currentSelection == null
                    || currentSelectionConstraintRevision
                    != constraints.revision
                    || ordinal < 0
                    || ordinal >= currentSelection.targetCount()
                    || currentSelection.placements()
                    .get(ordinal)
                    .candidateId() != candidateId) {
                throw new IllegalArgumentException(
                        "C3 lazy reject differs from the current ordinal/candidate selection"
                );
            }
            search.rejectSelected(
                    ordinal,
                    candidateId,
                    currentSelection.candidateIds(),
                    currentSelection.targetCount(),
                    proof
            );
            invalidateSelection();
        }

        void invalidateSelection() {
            requireOpen();
            currentSelection = null;
            currentSelectionConstraintRevision = -1L;
        }

        void routingAuthorityChanged() {
            invalidateSelection();
        }

        void replaceEarlierFleetTraders(
                List<DynamicRegionalPlanner.FleetTraderEnvelope> traders
        ) {
            requireOpen();
            // The selection is dropped only when the revision moved, so a replace that leaves the
            // revision unchanged keeps it.
            long before = constraints.revision;
            constraints.replaceEarlierFleetTraders(traders);
            if (constraints.revision != before) {
                invalidateSelection();
            }
        }

        void replaceRouteConstraints(
                List<LazyRoutePairNogood> routeNogoods,
                List<LazyReachabilityCut> reachabilityCuts
        ) {
            requireOpen();
            long before = constraints.revision;
            constraints.replaceRouteConstraints(
                    routeNogoods,
                    reachabilityCuts
            );
            if (constraints.revision != before) {
                invalidateSelection();
            }
        }

        boolean addRoutePairNogood(LazyRoutePairNogood nogood) {
            requireOpen();
            boolean added = constraints.addRoutePairNogood(nogood);
            if (added) {
                invalidateSelection();
            }
            return added;
        }

        boolean addReachabilityCut(LazyReachabilityCut cut) {
            requireOpen();
            boolean added = constraints.addReachabilityCut(cut);
            if (added) {
                invalidateSelection();
            }
            return added;
        }

        RegionalSettlementPlan.Point point(int ordinal) {
            requireOpen();
            return authority.point(ordinal);
        }

        C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template(
                int ordinal,
                int candidateId
        ) {
            requireOpen();
            return authority.template(ordinal, candidateId);
        }

        int logicalCandidateCount(int ordinal) {
            requireOpen();
            return authority.logicalCandidateCount(ordinal);
        }

        LazyContinuationDiagnostics diagnostics() {
            return new LazyContinuationDiagnostics(
                    search.diagnostics(),
                    authority.acceptedSeals(),
                    authority.exactLocationRejects(),
                    authority.gatewayRejects(),
                    authority.nativeEnvelopeRejects(),
                    authority.coverageDistanceChecks(),
                    authority.supportWork.work(),
                    authority.scanWork.work(),
                    authority.conflictWork.work(),
                    authority.rankWork.work(),
                    constraints.earlierFleetTraders.size(),
                    constraints.routePairNogoods.size(),
                    constraints.reachabilityCuts.size(),
                    constraints.reachabilityCutModeledBytes,
                    constraints.reachabilityCutOversizeBypasses,
                    currentSelection != null
            );
        }

        LazySupportDiagnostics supportDiagnostics() {
            return authority.supportDiagnostics();
        }

        void releaseRoutingWorkspace() {
            close();
        }

        @Override
        public void close() {
            // Repeat calls do nothing, so the preparation is released only on the first close.
            if (released) {
                return;
            }
            released = true;
            currentSelection = null;
            currentSelectionConstraintRevision = -1L;
            preparation.releaseFromContinuation();
        }

        private C3LocalPlaceCatalog freezeCatalog(int targetCount) {
            // The catalog only grows. An equal count reuses the frozen instance; a larger count
            // rebuilds it from all frozen templates.
            if (targetCount < frozenTargetCount) {
                throw new IllegalStateException(
                        "C3 lazy frozen catalog target regressed"
                );
            }
            if (targetCount == frozenTargetCount) {
                return Objects.requireNonNull(
                        frozenCatalog,
                        "C3 lazy frozen catalog"
                );
            }
            ArrayList<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> variants =
                    new ArrayList<>(targetCount);
            for (int ordinal = 0; ordinal < targetCount; ordinal++) {
                variants.add(authority.frozenTemplate(ordinal));
            }
            String fixture = variants.getFirst().assetCatalogHash();
            frozenCatalog = new C3LocalPlaceCatalog(
                    preparation.worldSeed(),
                    preparation.grid().zone(),
                    fixture,
                    variants,
                    List.of(),
                    Set.of(),
                    null,
                    List.of(),
                    false,
                    null,
                    preparation.roleSchedulePlanVersion()
            );
            frozenTargetCount = targetCount;
            return frozenCatalog;
        }

        private void requireOpen() {
            if (released) {
                throw new IllegalStateException(
                        "C3 lazy continuation is released"
                );
            }
        }
    }

    /**
     * Search authority for the persistent session. Owner ids span the spatial owners times the
     * largest variant count across schedules. Separate budgets bound support, scan, conflict and
     * rank work.
     */
    private static final class PersistentLazyAuthority
            implements LazyC3CandidateSearch.Authority<GeneratorNativeRegionalGridFactory
            .ExactLocalPlacementUnaryResult> {
        private final LazyPreparation preparation;
        private final LazySessionConstraints constraints;
        private final int spatialOwnerCount;
        private final int maximumVariantCount;
        private final int ownerCount;
        private final boolean ownerCoverageOrderIdentical;
        private final BitSet primarySpatialOwners;
        private final LazySupportCache supportCache =
                new LazySupportCache(4096);
        private final LazyCumulativeWorkBudget supportWork =
                new LazyCumulativeWorkBudget(
                        "support-work-budget",
                        50000000L
                );
        private final LazyCumulativeWorkBudget scanWork =
                new LazyCumulativeWorkBudget(
                        "scan-work-budget",
                        50000000L
                );
        private final LazyCumulativeWorkBudget conflictWork =
                new LazyCumulativeWorkBudget(
                        "conflict-work-budget",
                        50000000L
                );
        private final LazyCumulativeWorkBudget rankWork =
                new LazyCumulativeWorkBudget(
                        "rank-work-budget",
                        20000000L
                );
        /**
         * Sized 15, the same 15 passed to LazyC3CandidateSearch; ordinals at or beyond it have no
         * slot here or in prefixRankings.
         */
        private final C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate[] frozenTemplates =
                new C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate[15];
        private final HashMap<PrimaryOutpostDomainKey, PrimaryOutpostDomain>
                primaryOutpostDomains = new HashMap<>();
        private final HashMap<
                PrimaryOutpostSelectionKey,
                LazyPrimaryTraderOutpostSelection
        > acceptedPrimaryOutposts = new HashMap<>();
        private final HashMap<PrimaryOutpostExactContext, Long>
                primaryOutpostExactContexts = new HashMap<>();
        private long nextPrimaryOutpostExactContext = -1L;
        private long acceptedSeals;
        private long exactLocationRejects;
        private long gatewayRejects;
        private long nativeEnvelopeRejects;
        private long coverageDistanceChecks;

        /**
         * Domain, selection and exact-context keys all carry the routing revision, so entries from
         * an earlier routing revision never match a later lookup.
         */
        private record PrimaryOutpostDomainKey(
                int owningCityCandidateId,
                int outpostVariant,
                long routingRevision
        ) {
        }

        private record PrimaryOutpostSelectionKey(
                int owningCityCandidateId,
                int outpostCandidateId,
                long routingRevision
        ) {
        }

        private record PrimaryOutpostExactContext(
                int owningCityCandidateId,
                long routingRevision
        ) {
        }

        private record TargetRanking(
                RegionalSettlementPlan.Point target,
                LocalPlaceEnvelope.PlacedEnvelope[] placed,
                long[] ownerNearestDistances,
                long routingRevision,
                long constraintRevision
        ) {
        }

        private record PrefixRanking(
                int[] candidateIds,
                long routingRevision,
                long constraintRevision,
                long[] nearestDistances
        ) {
            private PrefixRanking {
                Objects.requireNonNull(candidateIds, "C3 lazy prefix candidates");
                Objects.requireNonNull(nearestDistances, "C3 lazy prefix distances");
            }

            private static PrefixRanking capture(
                    int[] frozenCandidateIds,
                    int prefixSize,
                    long routingRevision,
                    long constraintRevision,
                    long[] nearestDistances
            ) {
                // Candidate ids are copied up to the prefix size. The distance array is kept as
                // given, so the caller must not change it afterwards.
                return new PrefixRanking(
                        Arrays.copyOf(frozenCandidateIds, prefixSize),
                        routingRevision,
                        constraintRevision,
                        nearestDistances
                );
            }

            private boolean matchesPrefix(
                    int[] frozenCandidateIds,
                    int prefixSize,
                    long routingRevision,
                    long constraintRevision,
                    int coverageCellCount
            ) {
                // A cached prefix applies only when its length, both revisions, the coverage cell
                // count and every candidate id agree.
                if (prefixSize != candidateIds.length
                        || frozenCandidateIds == null
                        || frozenCandidateIds.length < prefixSize
                        || this.routingRevision != routingRevision
                        || this.constraintRevision != constraintRevision
                        || nearestDistances.length != coverageCellCount) {
                    return false;
                }
                for (int ordinal = 0; ordinal < candidateIds.length; ordinal++) {
                    if (frozenCandidateIds[ordinal] != candidateIds[ordinal]) {
                        return false;
                    }
                }
                return true;
            }
        }

        private final PrefixRanking[] prefixRankings =
                new PrefixRanking[15];
        /**
         * incrementExact throws instead of wrapping if the counter would overflow.
         */
        private final LazyWorkRecorder coverageWork = () ->
                coverageDistanceChecks = Math.incrementExact(coverageDistanceChecks);

        private PersistentLazyAuthority(
                LazyPreparation preparation,
                LazySessionConstraints constraints
        ) {
            this.preparation = Objects.requireNonNull(
                    preparation,
                    "C3 persistent lazy preparation"
            );
            this.constraints = Objects.requireNonNull(
                    constraints,
                    "C3 persistent lazy constraints"
            );
            this.spatialOwnerCount = preparation.ownerCells().size();
            this.ownerCoverageOrderIdentical = preparation.ownerCells().equals(
                    preparation.coverageCells()
            );
            int maximumVariants = 0;
            for (List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> variants : preparation.scheduledVariants()) {
                maximumVariants = Math.max(maximumVariants, variants.size());
                for (C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate catalogVariant : variants) {
                    // Every scheduled envelope is measured once up front. A malformed template
                    // then fails here, tagged with its ordinal, instead of during the search.
                    try {
                        LocalEnvelopeCertificate.measureGeometry(
                                catalogVariant.envelope(),
                                0
                        );
                    } catch (IllegalArgumentException failure) {
                        throw new IllegalStateException(
                                "C3_LAZY_TEMPLATE_ENVELOPE_INVALID:ordinal="
                                        + catalogVariant.identity().ordinal(),
                                failure
                        );
                    }
                }
            }
            this.maximumVariantCount = maximumVariants;
            // Sized by the largest variant list so one stride fits every schedule; ids are variant
            // * spatialOwnerCount + spatialOwner.
            this.ownerCount = Math.multiplyExact(
                    spatialOwnerCount,
                    maximumVariantCount
            );
            this.primarySpatialOwners = new BitSet(spatialOwnerCount);
            // Primary owners are recorded only for PRIMARY_COARSE_READY; otherwise the set stays
            // empty.
            if (preparation.trigger()
                    == C3V7Preparation.Trigger.PRIMARY_COARSE_READY) {
                for (int spatialOwner : preparation.primaryOwnerIndexes()) {
                    primarySpatialOwners.set(spatialOwner);
                }
            }
            // Rejects an empty owner domain, from no owner cells or no variants, and any domain
            // above 8388608 (2^23) before any id is encoded.
            if (ownerCount < 1
                    || ownerCount > 8388608L) {
                throw new IllegalArgumentException(
                        "C3 lazy authored owner domain exceeds candidate encoding"
                );
            }
        }

        private int ownerCount() {
            return ownerCount;
        }

        private LazySupportDiagnostics supportDiagnostics() {
            return supportCache.diagnostics();
        }

        private long acceptedSeals() {
            return acceptedSeals;
        }

        private long exactLocationRejects() {
            return exactLocationRejects;
        }

        private long gatewayRejects() {
            return gatewayRejects;
        }

        private long nativeEnvelopeRejects() {
            return nativeEnvelopeRejects;
        }

        private long coverageDistanceChecks() {
            return coverageDistanceChecks;
        }

        @Override
        public int[] ownerOrder(int ordinal, int[] prefix, int prefixLength) {
            requirePrefix(ordinal, prefix, prefixLength);
            int variantCount = preparation.scheduledVariants().get(ordinal).size();
            if (isPrimaryOutpostOrdinal(ordinal)) {
                // Primary outposts stay on the spatial owner of the first candidate.
                int prefixSpatialOwner = spatialOwner(candidateOwner(prefix[0]));
                // Produces one encoded owner per scheduled variant, all sharing the first
                // candidate's spatial owner, and charges variantCount rank units.
                rankWork.record(variantCount);
                int[] owners = new int[variantCount];
                for (int variant = 0; variant < variantCount; variant++) {
                    owners[variant] = encodeOwner(variant, prefixSpatialOwner);
                }
                return owners;
            }
            return rankedOwnerOrder(ordinal, prefix, prefixLength, null);
        }

        private int[] rankedOwnerOrder(int ordinal, int[] prefix, int prefixLength, BitSet subset) {
            requirePrefix(ordinal, prefix, prefixLength);
            int variantCount = preparation.scheduledVariants().get(ordinal).size();
            // Throws ArithmeticException on overflow instead of wrapping. With a subset only its
            // owners count, e.g. 12 primary owners times 3 variants records 36 units.
            int rankedCount = Math.multiplyExact(subset == null ? spatialOwnerCount : subset.cardinality(),
                    variantCount);
            rankWork.record(rankedCount);
            TargetRanking ranking = targetRanking(prefix, prefixLength, true);
            RegionalSettlementPlan.Point target = ranking.target();
            LocalPlaceEnvelope.PlacedEnvelope[] placed = ranking.placed();
            long[] cachedNearest = ranking.ownerNearestDistances();
            long[] targetDistances = new long[spatialOwnerCount];
            long[] nearestDistances = cachedNearest;
            // Without carried distances, the nearest-envelope distance is recomputed for every
            // owner cell and charged to conflictWork.
            if (nearestDistances == null) {
                nearestDistances = C3LocalPlaceCatalog.fullNearestDistances(preparation.ownerCells(), placed,
                        conflictWork);
            }
            // Ties come from each owner cell and the ordinal, so the same owner can rank
            // differently for different ordinals.
            long[] ties = new long[spatialOwnerCount];
            for (int owner = 0; owner < spatialOwnerCount; owner++) {
                RegionalSettlementPlan.Point ownerPoint = preparation.ownerCells().get(owner).point();
                targetDistances[owner] = C3LocalPlaceCatalog.squaredDistance(ownerPoint, target);
                ties[owner] = DynamicRegionalPlanner.tie(preparation.grid(), ownerPoint.x(), ownerPoint.z(), ordinal);
            }
            int[] ranked = C3LocalPlaceCatalog.rankOwnerSubset(spatialOwnerCount, variantCount, subset,
                    targetDistances, nearestDistances, ties);
            int[] ordered = ranked;
            if (subset == null && preparation.trigger() == C3V7Preparation.Trigger.PRIMARY_COARSE_READY) {
                // Primary spatial owners first, then overflow owners, each in ranked order.
                ordered = new int[rankedCount];
                int next = 0;
                for (int tier = 0; tier < 2; tier++) {
                    boolean primaryTier = tier == 0;
                    for (int owner : ranked) {
                        if (primarySpatialOwners.get(spatialOwner(owner)) == primaryTier) {
                            ordered[next++] = owner;
                        }
                    }
                }
                // Each ranked owner falls into exactly one of the two passes, so next equals
                // rankedCount unless ranked held a different number of owners than was counted
                // above.
                if (next != ordered.length) {
                    throw new IllegalStateException("C3 lazy primary/overflow owner tiers lost candidates");
                }
            }
            // Store back only when the ranking already carried nearest distances and neither
            // revision has moved since it was taken. The entry sits at slot prefixLength, one per
            // prefix length.
            if (cachedNearest != null && prefixLength > 0 && revision() == ranking.routingRevision()
                    && constraints.revision == ranking.constraintRevision()) {
                prefixRankings[prefixLength] = PrefixRanking.capture(prefix, prefixLength,
                        ranking.routingRevision(), ranking.constraintRevision(), cachedNearest);
            }
            return ordered;
        }

        @Override
        public int[] primaryCoarseWitness(int targetCount) {
            // A witness exists only while primary coarse placement is ready and the count lies
            // within the minimum and capacity range. It is the first targetCount primary candidate
            // ids; an empty array means no witness.
            if (preparation.trigger() == C3V7Preparation.Trigger.PRIMARY_COARSE_READY
                    && targetCount >= preparation.minimumTargetLocations()
                    && targetCount <= preparation.capacityTargetCount()) {
                return Arrays.copyOf(preparation.primaryCandidateIds(), targetCount);
            }
            return new int[0];
        }

        @Override
        public int[] primaryCoarseOwnerOrder(int ordinal, int[] prefix, int prefixLength) {
            if (preparation.trigger() != C3V7Preparation.Trigger.PRIMARY_COARSE_READY) {
                return new int[0];
            }
            if (isPrimaryOutpostOrdinal(ordinal)) {
                return ownerOrder(ordinal, prefix, prefixLength);
            }
            return rankedOwnerOrder(ordinal, prefix, prefixLength, primarySpatialOwners);
        }

        @Override
        public int[] activatedOwnerOrder(int ordinal, int[] prefix, int prefixLength, int[] activated) {
            return ownerOrder(ordinal, prefix, prefixLength);
        }

        @Override
        public int[] expansionOwnerOrder(int targetCount) {
            // Schedules hold at most 15 targets, matching the 15 slots of frozenTemplates and
            // prefixRankings.
            if (targetCount >= 1 && targetCount <= 15) {
                rankWork.record(ownerCount);
                int[] spatialOrder = spatialExpansionOrder();
                int[] owners = new int[ownerCount];
                int next = 0;
                // Owners are listed spatial-major: every variant of the first spatial owner, then
                // every variant of the next. The total must equal ownerCount, that is,
                // spatialOrder length times maximumVariantCount.
                for (int spatial : spatialOrder) {
                    for (int variant = 0; variant < maximumVariantCount; variant++) {
                        owners[next++] = encodeOwner(variant, spatial);
                    }
                }
                return owners;
            }
            throw new IllegalArgumentException("C3 lazy expansion target escaped its schedule");
        }

        @Override
        public int initialOwnerPageCount(int requested) {
            // Never hands out more pages than there are owners.
            return Math.min(requested, ownerCount);
        }

        @Override
        public boolean finePagesBeforeCoarseCenters() {
            return preparation.trigger() != C3V7Preparation.Trigger.PRIMARY_COARSE_READY;
        }

        @Override
        public boolean upstreamCoarsePhaseComplete() {
            // The switch has no default, so a new trigger value fails compilation here until it is
            // classified.
            return switch (preparation.trigger()) {
                case PRIMARY_COARSE_READY -> false;
                case BROAD_PREFIX_EXHAUSTED, TRADER_SURFACE_PREFIX_EXHAUSTED, ORDINARY_EXACT_EXHAUSTED -> true;
            };
        }

        @Override
        public boolean coarseTerminalPhaseRequired() {
            return preparation.trigger() == C3V7Preparation.Trigger.PRIMARY_COARSE_READY;
        }

        @Override
        public int[] coarseChildOrder(int owner, int ordinal, int[] prefix, int prefixLength) {
            requirePrefix(ordinal, prefix, prefixLength);
            requireOwnerForOrdinal(ordinal, owner);
            // Ordinals other than primary outposts have a single coarse child, 0.
            if (!isPrimaryOutpostOrdinal(ordinal)) {
                return new int[]{0};
            }
            int prefixSpatialOwner = spatialOwner(candidateOwner(prefix[0]));
            if (spatialOwner(owner) != prefixSpatialOwner) {
                return new int[0];
            }
            // Coarse children of a primary outpost are the indices 0 to n-1 of its proposal domain
            // for this owner's variant, where n is at most 256.
            PrimaryOutpostDomain domain = primaryOutpostDomain(prefix[0], variantIndexFromOwner(owner));
            rankWork.record(domain.entries().size());
            int[] children = new int[domain.entries().size()];
            for (int child = 0; child < children.length; child++) {
                children[child] = child;
            }
            return children;
        }

        @Override
        public long coarsePhaseRevision() {
            // Rotating the constraint revision before the XOR keeps equal routing and constraint
            // revisions from cancelling to zero.
            return CityWorldV3Math.mix64(revision() ^ Long.rotateLeft(constraints.revision, 29));
        }

        @Override
        public int[] fineChildOrder(int owner, int ordinal, int[] prefix, int prefixLength) {
            requirePrefix(ordinal, prefix, prefixLength);
            requireOwnerForOrdinal(ordinal, owner);
            if (isPrimaryOutpostOrdinal(ordinal)) {
                int prefixSpatialOwner = spatialOwner(candidateOwner(prefix[0]));
                if (spatialOwner(owner) != prefixSpatialOwner) {
                    return new int[0];
                }
                // Primary outposts list children 1 to 255 unranked, and only on the spatial owner
                // of the first prefix candidate; any other owner gets no children.
                rankWork.record(255L);
                int[] children = new int[255];
                for (int index = 0; index < children.length; index++) {
                    children[index] = index + 1;
                }
                return children;
            }
            rankWork.record(255L);
            TargetRanking ranking = targetRanking(prefix, prefixLength, false);
            RegionalSettlementPlan.Point target = ranking.target();
            LocalPlaceEnvelope.PlacedEnvelope[] placed = ranking.placed();
            int[] order = new int[255];
            long[] targetDistances = new long[order.length];
            long[] nearestDistances = new long[order.length];
            long[] ties = new long[order.length];
            for (int index = 0; index < order.length; index++) {
                // Fine child indices are 1-based.
                int child = index + 1;
                order[index] = index;
                RegionalSettlementPlan.Point childPoint = point(LazyC3CandidateSearch.candidateId(owner, child));
                targetDistances[index] = C3LocalPlaceCatalog.squaredDistance(childPoint, target);
                // With no placed envelopes every child keeps Long.MAX_VALUE, so the
                // nearest-distance key ties and ordering falls to the tie value.
                long nearest = Long.MAX_VALUE;
                for (LocalPlaceEnvelope.PlacedEnvelope envelope : placed) {
                    conflictWork.record();
                    nearest = Math.min(nearest, envelope.squaredDistanceTo(childPoint.x(), childPoint.z()));
                }
                nearestDistances[index] = nearest;
                ties[index] = DynamicRegionalPlanner.tie(preparation.grid(), childPoint.x(), childPoint.z(), ordinal);
            }
            // Closest to the target first, then farthest from placed envelopes, then highest tie.
            IntArrays.quickSort(order, (left, right) -> {
                int byTarget = Long.compare(targetDistances[left], targetDistances[right]);
                if (byTarget != 0) {
                    return byTarget;
                }
                int byNearest = Long.compare(nearestDistances[right], nearestDistances[left]);
                if (byNearest != 0) {
                    return byNearest;
                }
                int byTie = Long.compare(ties[right], ties[left]);
                // The index fallback makes the order total, so the unstable quickSort gives the
                // same order on every run.
                return byTie != 0 ? byTie : Integer.compare(left, right);
            });
            int[] children = new int[order.length];
            for (int index = 0; index < order.length; index++) {
                // Converts the sorted 0-based slots back to 1-based child indices, e.g. slot 0
                // becomes child 1.
                children[index] = order[index] + 1;
            }
            return children;
        }

        @Override
        public boolean cheapSupported(int ordinal, int candidateId) {
            if (!validCandidateForOrdinal(ordinal, candidateId)) {
                return false;
            }
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = template(ordinal, candidateId);
            // Once a template is frozen for an ordinal, candidates built from any other template
            // instance are rejected by identity.
            if (frozenTemplates[ordinal] != null && frozenTemplates[ordinal] != template) {
                return false;
            }
            if (isPrimaryOutpostOrdinal(ordinal)) {
                // For primary outposts, support is only the child-index bound; the domain itself
                // holds at most 256 entries.
                return LazyC3CandidateSearch.childIndex(candidateId) < 256;
            }
            long revision = revision();
            // A negative result means a cache miss; otherwise 1 is supported and any other value
            // is unsupported. Entries are keyed by the authority revision, so a routing change
            // makes earlier answers miss.
            int cached = supportCache.lookup(ordinal, candidateId, revision, supportWork);
            if (cached >= 0) {
                return cached == 1;
            }
            RegionalSettlementPlan.Point point = point(candidateId);
            CoarseStencil stencil = preparation.scheduledStencils().get(ordinal).get(variantIndex(candidateId));
            boolean supported;
            try {
                supportWork.record();
                // Long.MIN_VALUE from sampleSurfaceY marks a position with no surface. The anchor,
                // gateway and port each need a surface, and the step from gateway to port must be
                // allowed. Each probe is charged one unit of supportWork before it runs.
                if (preparation.routingGrid().sampleSurfaceY(point.x(), point.z()) != Long.MIN_VALUE
                        && C3LocalPlaceCatalog.supports(point.x(), point.z(), stencil, Set.of(),
                        preparation.routingGrid(), supportWork)) {
                    RegionalSettlementPlan.Point gateway = C3LocalPlaceCatalog.gatewayPoint(template, point);
                    RegionalSettlementPlan.Point port = C3LocalPlaceCatalog.outwardPort(template, point);
                    supportWork.record();
                    if (preparation.routingGrid().sampleSurfaceY(gateway.x(), gateway.z()) == Long.MIN_VALUE) {
                        supported = false;
                    } else {
                        supportWork.record();
                        if (preparation.routingGrid().sampleSurfaceY(port.x(), port.z()) == Long.MIN_VALUE) {
                            supported = false;
                        } else {
                            supportWork.record();
                            supported = preparation.routingGrid().allowsStep(gateway, port);
                        }
                    }
                } else {
                    supported = false;
                }
            } catch (ArithmeticException exception) {
                supported = false;
            }
            supportCache.put(ordinal, candidateId, revision, supported, supportWork);
            return supported;
        }

        @Override
        public boolean cheapCompatible(int ordinal, int candidateId, int[] prefix, int prefixLength) {
            // The candidate must extend the prefix at exactly its own position, so prefixLength
            // must equal ordinal; anything else is incompatible.
            if (validCandidateForOrdinal(ordinal, candidateId) && prefix != null && prefixLength == ordinal) {
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = template(ordinal, candidateId);
                if (frozenTemplates[ordinal] != null && frozenTemplates[ordinal] != template) {
                    return false;
                }
                if (isPrimaryOutpostOrdinal(ordinal)) {
                    // A candidate with no entry in the domain of the first prefix candidate is
                    // rejected. Otherwise its envelope is placed at the entry's anchor, and only
                    // the 1000 gap against earlier fleet traders is checked.
                    PrimaryOutpostDomainEntry entry = primaryOutpostEntry(candidateId, prefix[0]);
                    if (entry == null) {
                        return false;
                    }
                    LocalPlaceEnvelope.PlacedEnvelope envelope = template.envelope()
                            .at(entry.anchor().x(), entry.anchor().z());
                    for (DynamicRegionalPlanner.FleetTraderEnvelope trader : constraints.earlierFleetTraders) {
                        LocalPlaceEnvelope.PlacedEnvelope traderEnvelope = trader.envelope()
                                .at(trader.anchor().x(), trader.anchor().z());
                        conflictWork.record();
                        if (!envelope.hasMinimumGap(traderEnvelope, 1000)) {
                            return false;
                        }
                    }
                    return true;
                }
                RegionalSettlementPlan.Point point = point(ordinal, candidateId, prefix, prefixLength);
                LocalPlaceEnvelope.PlacedEnvelope envelope = template.envelope().at(point.x(), point.z());
                // Only trader templates are held to the gap against earlier fleet traders.
                if (C3LocalPlaceCatalog.isTrader(template)) {
                    for (DynamicRegionalPlanner.FleetTraderEnvelope trader : constraints.earlierFleetTraders) {
                        LocalPlaceEnvelope.PlacedEnvelope traderEnvelope = trader.envelope()
                                .at(trader.anchor().x(), trader.anchor().z());
                        conflictWork.record();
                        if (!envelope.hasMinimumGap(traderEnvelope, 1000)) {
                            return false;
                        }
                    }
                }
                RegionalSettlementPlan.Point port = C3LocalPlaceCatalog.outwardPort(template, point);
                for (int earlier = 0; earlier < prefixLength; earlier++) {
                    int earlierId = prefix[earlier];
                    C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate earlierTemplate = template(earlier, earlierId);
                    RegionalSettlementPlan.Point earlierPoint = point(earlier, earlierId, prefix, prefixLength);
                    LocalPlaceEnvelope.PlacedEnvelope earlierEnvelope = earlierTemplate.envelope()
                            .at(earlierPoint.x(), earlierPoint.z());
                    // Two traders need the wide gap; every other pair the ordinary one.
                    int minimumGap = C3LocalPlaceCatalog.isTrader(template)
                            && C3LocalPlaceCatalog.isTrader(earlierTemplate) ? 1000 : 96;
                    conflictWork.record();
                    // Each earlier pick must clear the gap and allow the route pair between the
                    // two points. Reachability from the earlier outward port to this one must also
                    // be allowed.
                    if (!envelope.hasMinimumGap(earlierEnvelope, minimumGap)
                            || !constraints.routePairAllowed(earlier, earlierPoint, ordinal, point, conflictWork)
                            || !constraints.reachabilityAllowed(
                            C3LocalPlaceCatalog.outwardPort(earlierTemplate, earlierPoint), port, conflictWork)) {
                        return false;
                    }
                }
                // The primary outpost road check runs only once the prefix holds at least two
                // picks.
                if (prefixLength > 1 && !primaryOutpostRoadCompatible(prefix, prefixLength, envelope)) {
                    return false;
                }
                return true;
            }
            return false;
        }

        @Override
        public int terminalConflictDepth(int[] candidateIds, int length) {
            // Only a full proposal of 1 to 15 ids, with an array of exactly that length, is
            // scored; anything else throws.
            if (candidateIds != null && candidateIds.length == length && length >= 1 && length <= 15) {
                LocalPlaceEnvelope.PlacedEnvelope[] envelopes = new LocalPlaceEnvelope.PlacedEnvelope[length];
                for (int ordinal = 0; ordinal < length; ordinal++) {
                    C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template =
                            template(ordinal, candidateIds[ordinal]);
                    RegionalSettlementPlan.Point point = point(ordinal, candidateIds[ordinal], candidateIds, length);
                    envelopes[ordinal] = template.envelope().at(point.x(), point.z());
                }
                // Reuses nearest distances captured for the same prefix when matchesTerminalPrefix
                // finds them.
                long[] nearestDistances = matchesTerminalPrefix(candidateIds, length);
                return C3LocalPlaceCatalog.terminalCoverageConflictDepth(preparation.coverageCells(), envelopes,
                        nearestDistances, scanWork, coverageWork);
            }
            throw new IllegalArgumentException("C3 lazy coverage received an incomplete proposal");
        }

        @Override
        public long revision() {
            return preparation.exactUnaryAuthority().exactLocalPlacementUnaryAuthorityRevision();
        }

        @Override
        public LazyC3CandidateSearch.ExactDecision<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> exact(
                int ordinal,
                int candidate,
                int[] prefix,
                int prefixLength) {
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = template(ordinal, candidate);
            RegionalSettlementPlan.Point point = point(ordinal, candidate, prefix, prefixLength);
            GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult result =
                    Objects.requireNonNull(preparation.exactUnaryAuthority()
                            .exactLocalPlacementUnaryPreflight(
                                    preparation.grid().zone(),
                                    ordinal,
                                    template.evidence(),
                                    template.envelope(),
                                    template.gateway(),
                                    point), "C3 persistent lazy exact unary result");
            long revision = revision();
            // The unary result has to describe this exact zone, ordinal, template hash, point and
            // current revision. Any mismatch is an internal inconsistency, not a rejection.
            if (!result.matches(preparation.grid().zone(), ordinal, template.evidence().templateHash(), point)
                    || result.routingAuthorityRevision() != revision) {
                throw new IllegalStateException(
                        "C3 persistent lazy exact unary result escaped its request");
            }
            // Outpost ordinals are counted on their own path. A physical reject goes through
            // recordPhysicalExactDecision, while an accepted result counts once in acceptedSeals
            // after gateway selection and never through the physical recorder.
            if (isPrimaryOutpostOrdinal(ordinal)) {
                if (!result.accepted()) {
                    recordPhysicalExactDecision(result);
                    return LazyC3CandidateSearch.ExactDecision.reject(revision, result.failure());
                }
                // prefix[0] is the owning city's candidate. The entry was already resolved when
                // point() computed this candidate's anchor, so null here means the domain changed.
                PrimaryOutpostProposal proposal = Objects.requireNonNull(
                        primaryOutpostEntry(candidate, prefix[0]), "C3 exact primary-outpost domain entry")
                        .proposal();
                var routeSeals = new HashMap<String, RegionalGridRoutePlanner.RouteSeal>();
                var outcome = C3PrimaryTraderGatewayPlanner.selectCandidates(
                        preparation.worldSeed(),
                        proposal.proposal(),
                        (cityProposal, gateway) -> {
                            PrimaryOutpostGeometry gatewayGeometry = proposal.geometry(gateway);
                            // The revision is read before and after sealing. If the seal moved the
                            // routing authority, the gateway's status is UNKNOWN rather than a
                            // reject, because the answer no longer belongs to the request's
                            // revision.
                            long revisionBefore = revision();
                            var seal = Objects.requireNonNull(preparation.routingGrid()
                                    .seal(gatewayGeometry.route()), "primary outpost route seal");
                            long revisionAfter = revision();
                            if (seal.authorityChanged() || revisionBefore != revisionAfter) {
                                return C3PrimaryTraderGatewayPlanner.ExactStatus.UNKNOWN;
                            }
                            if (!seal.accepted()) {
                                return C3PrimaryTraderGatewayPlanner.ExactStatus.REJECT;
                            }
                            // An accepted seal must keep the proposed center line. The stored
                            // selection and the profile check below both use the sealed route in
                            // place of the proposal.
                            if (!seal.route().centerLine()
                                    .equals(gatewayGeometry.route().centerLine())) {
                                throw new IllegalStateException(
                                        "primary outpost seal changed its road geometry");
                            }
                            // The road profile planner signals an unbuildable profile with
                            // IllegalArgumentException. That case becomes a gateway REJECT here,
                            // not a planning failure.
                            try {
                                PrimaryTraderRoadProfilePlanner.plan(
                                        primaryTraderSegmentLengths(
                                                seal.route().centerLine()),
                                        seal.route().naturalFirstAirY());
                            } catch (IllegalArgumentException rejected) {
                                return C3PrimaryTraderGatewayPlanner.ExactStatus.REJECT;
                            }
                            // Only accepted gateways are recorded, so the selected candidate below
                            // must find its seal here.
                            routeSeals.put(gateway.candidateId(), seal);
                            return C3PrimaryTraderGatewayPlanner.ExactStatus.ACCEPT;
                        });
                if (outcome.status() == C3PrimaryTraderGatewayPlanner.ExactStatus.UNKNOWN) {
                    return LazyC3CandidateSearch.ExactDecision.unknown(
                            revision(), "primary-outpost-route-authority-unknown");
                }
                if (outcome.status() == C3PrimaryTraderGatewayPlanner.ExactStatus.REJECT) {
                    gatewayRejects = Math.incrementExact(gatewayRejects);
                    return LazyC3CandidateSearch.ExactDecision.reject(
                            revision,
                            "PRIMARY_TRADER_OUTPOST_GATEWAYS_EXACT_REJECTED");
                }
                var selected = Objects.requireNonNull(
                        outcome.selectedCandidate(),
                        "accepted primary outpost gateway candidate");
                PrimaryOutpostGeometry geometry = proposal.geometry(selected);
                RegionalGridRoutePlanner.Route route = Objects.requireNonNull(
                        routeSeals.get(selected.candidateId()),
                        "accepted primary outpost route").route();
                LazyPrimaryTraderOutpostSelection selection =
                        new LazyPrimaryTraderOutpostSelection(
                                prefix[0],
                                candidate,
                                primaryOutpostId(template, candidate),
                                primaryOutpostEdgeId(template, candidate),
                                primaryOutpostRotation(template),
                                geometry.cityTraderGateway(),
                                geometry.outpostGateway(),
                                geometry.selectionTier(),
                                route,
                                geometry.gatewayRoadEnvelope(),
                                5,
                                primaryOutpostRoadMaterialProfile(template),
                                true,
                                geometry.shortestBoundsGapBlocks());
                // The selection is keyed by revision, so primaryTraderOutpostSelection finds it
                // only while the routing revision is unchanged.
                acceptedPrimaryOutposts.put(
                        new PrimaryOutpostSelectionKey(prefix[0], candidate, revision),
                        selection);
                acceptedSeals = Math.incrementExact(acceptedSeals);
                // The search receives the physical unary result. The gateway route and geometry
                // are kept only in acceptedPrimaryOutposts.
                return LazyC3CandidateSearch.ExactDecision.accept(revision, result);
            }
            recordPhysicalExactDecision(result);
            return result.accepted()
                ? LazyC3CandidateSearch.ExactDecision.accept(revision, result)
                : LazyC3CandidateSearch.ExactDecision.reject(revision, result.failure());
        }

        /**
         * An accepted result must carry failure stage NONE. Each rejecting stage is counted in
         * exactly one bucket, and any stage outside these six is treated as invalid for a unary
         * decision.
         */
        private void recordPhysicalExactDecision(
                GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult result) {
            if (result.accepted()) {
                if (result.failureStage() != DynamicRegionalPlanner.ExactPlacementFailureStage.NONE) {
                    throw new IllegalStateException(
                            "accepted C3 lazy exact result carries a failure stage");
                }
                acceptedSeals = Math.incrementExact(acceptedSeals);
                return;
            }
            switch (result.failureStage()) {
                case EXACT_LOCATION, FLEET_TRADER ->
                    exactLocationRejects = Math.incrementExact(exactLocationRejects);
                case GATEWAY, WORLD_COORDINATE ->
                    gatewayRejects = Math.incrementExact(gatewayRejects);
                case SURFACE_PREFLIGHT, FINAL_ENVELOPE ->
                    nativeEnvelopeRejects = Math.incrementExact(nativeEnvelopeRejects);
                default -> throw new IllegalStateException(
                        "C3 lazy primitive exact result carries a non-unary failure stage: "
                                + result.failureStage());
            }
        }

        /**
         * The prefix must be exactly the selection. Once an ordinal is frozen, it must resolve to
         * the same template instance, compared by reference, on every later freeze.
         */
        private void freezeTemplates(int[] prefix, int prefixLength) {
            if (prefix == null || prefix.length != prefixLength) {
                throw new IllegalArgumentException("C3 lazy template freeze escaped its selection");
            }
            for (int ordinal = 0; ordinal < prefixLength; ordinal++) {
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate selected =
                        template(ordinal, prefix[ordinal]);
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate frozen =
                        frozenTemplates[ordinal];
                if (frozen != null && frozen != selected) {
                    throw new IllegalStateException(
                            "C3 lazy authored template changed after freeze");
                }
                frozenTemplates[ordinal] = selected;
            }
        }

        /**
         * An ordinal out of range or not yet frozen throws NullPointerException.
         */
        private C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate frozenTemplate(int ordinal) {
            return Objects.requireNonNull(
                    ordinal >= 0 && ordinal < frozenTemplates.length
                            ? frozenTemplates[ordinal]
                            : null,
                    "C3 lazy frozen template");
        }

        /**
         * The candidate must fall inside this ordinal's variant partition before its variant index
         * is used.
         */
        private C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template(int ordinal, int candidate) {
            if (!validCandidateForOrdinal(ordinal, candidate)) {
                throw new IllegalArgumentException(
                        "C3 lazy candidate escaped its authored variant partition");
            }
            return preparation.scheduledVariants().get(ordinal).get(variantIndex(candidate));
        }

        private RegionalSettlementPlan.Point point(int logicalCandidateId) {
            int owningCityCandidateId = candidateOwner(logicalCandidateId);
            return C3LocalPlaceCatalog.lazyFinePoint(
                    preparation.ownerCells(),
                    spatialOwner(owningCityCandidateId),
                    LazyC3CandidateSearch.childIndex(logicalCandidateId));
        }

        private RegionalSettlementPlan.Point point(
                int ordinal,
                int logicalCandidateId,
                int[] prefix,
                int prefixLength) {
            // Non-outpost candidates sit on the owner's fine grid. Outposts instead use the anchor
            // from the owning city's domain entry, which needs prefix[0].
            if (!isPrimaryOutpostOrdinal(ordinal)) {
                return point(logicalCandidateId);
            }
            if (prefix == null || prefixLength < 1 || prefix.length < prefixLength) {
                throw new IllegalArgumentException("C3 primary outpost point lacks its owning-city prefix");
            }
            PrimaryOutpostDomainEntry entry = primaryOutpostEntry(logicalCandidateId, prefix[0]);
            if (entry == null) {
                throw new IllegalArgumentException(
                        "C3 primary outpost candidate escaped its owning-city domain");
            }
            return entry.anchor();
        }

        /**
         * Outpost handling applies only under PRIMARY_COARSE_READY. With any other trigger, every
         * ordinal takes the plain physical path.
         */
        private boolean isPrimaryOutpostOrdinal(int ordinal) {
            return preparation.trigger() == C3V7Preparation.Trigger.PRIMARY_COARSE_READY
                    && C3RegionalRoleSchedule.isPrimaryOutpostTotalOrdinal(
                            preparation.roleSchedulePlanVersion(),
                            preparation.grid().zone(), ordinal);
        }

        private PrimaryOutpostDomain primaryOutpostDomain(int owningCityCandidateId, int outpostVariant) {
            // Ordinal 0 holds city variants and ordinal 1 holds outpost variants. Both are checked
            // before the cache key is built.
            if (!validCandidateForOrdinal(0, owningCityCandidateId)
                    || outpostVariant < 0
                    || outpostVariant >= preparation.scheduledVariants().get(1).size()) {
                throw new IllegalArgumentException(
                        "C3 primary outpost domain escaped its city/template authority");
            }
            // The revision is read before building, and the cache key holds it. A domain built
            // under an older revision is never reused.
            long routingAuthorityRevision =
                    preparation.routingGrid().routingAuthorityRevision();
            PrimaryOutpostDomainKey key = new PrimaryOutpostDomainKey(
                    owningCityCandidateId, outpostVariant, routingAuthorityRevision);
            PrimaryOutpostDomain cached = primaryOutpostDomains.get(key);
            if (cached != null) {
                return cached;
            }
            var cityTemplate = template(0, owningCityCandidateId);
            RegionalSettlementPlan.Point cityAnchor = point(owningCityCandidateId);
            var outpostTemplate = preparation.scheduledVariants().get(1).get(outpostVariant);
            PrimaryOutpostDomain domain = C3LocalPlaceCatalog.primaryOutpostDomain(
                    preparation.worldSeed(),
                    preparation.grid().zone(),
                    preparation.routingGrid(),
                    null,
                    owningCityCandidateId,
                    cityTemplate,
                    cityAnchor,
                    outpostVariant,
                    outpostTemplate,
                    preparation.scheduledStencils().get(1).get(outpostVariant));
            // If building the domain changed the routing revision, the domain is not cached and
            // planning is reported unknown.
            if (preparation.routingGrid().routingAuthorityRevision() != routingAuthorityRevision) {
                throw new LazyC3CandidateSearch.PlanningUnknownException(
                        "LAZY_C3_PLANNING_UNKNOWN:reason=primary-outpost-domain-authority-changed");
            }
            primaryOutpostDomains.put(key, domain);
            return domain;
        }

        private PrimaryOutpostDomainEntry primaryOutpostEntry(
                int outpostCandidateId,
                int owningCityCandidateId) {
            if (!validCandidateForOrdinal(1, outpostCandidateId)
                    || !validCandidateForOrdinal(0, owningCityCandidateId)) {
                return null;
            }
            // An outpost is only considered when it and its city map to the same spatial owner.
            // Otherwise it is treated as outside the domain (null).
            int outpostOwner = candidateOwner(outpostCandidateId);
            if (spatialOwner(outpostOwner)
                    != spatialOwner(candidateOwner(owningCityCandidateId))) {
                return null;
            }
            return primaryOutpostDomain(owningCityCandidateId, variantIndexFromOwner(outpostOwner))
                    .entry(LazyC3CandidateSearch.childIndex(outpostCandidateId));
        }

        private boolean primaryOutpostRoadCompatible(
                int[] logicalCandidateIds,
                int selectedCount,
                LocalPlaceEnvelope.PlacedEnvelope outpostEnvelope) {
            PrimaryOutpostDomainEntry entry = primaryOutpostEntry(
                    logicalCandidateIds[1], logicalCandidateIds[0]);
            if (entry == null) {
                return false;
            }
            // Compatible when some ranked gateway road avoids the outpost and every later selected place.
            for (var gateway : C3PrimaryTraderGatewayPlanner.rankedCandidates(
                    preparation.worldSeed(), entry.proposal().proposal())) {
                if (gateway.gatewayRoadEnvelope().overlaps(outpostEnvelope)) {
                    continue;
                }
                boolean disjoint = true;
                // Ordinals 0 and 1 are the city and the outpost. Only places selected after them
                // are tested against the gateway road.
                for (int ordinal = 2; ordinal < selectedCount; ordinal++) {
                    var template = template(
                            ordinal, logicalCandidateIds[ordinal]);
                    RegionalSettlementPlan.Point point = point(
                            ordinal,
                            logicalCandidateIds[ordinal],
                            logicalCandidateIds,
                            selectedCount);
                    if (gateway.gatewayRoadEnvelope().overlaps(
                            template.envelope().at(point.x(), point.z()))) {
                        disjoint = false;
                        break;
                    }
                }
                if (disjoint) {
                    return true;
                }
            }
            return false;
        }

        private Optional<LazyPrimaryTraderOutpostSelection> primaryTraderOutpostSelection(
                int[] bound,
                int boundCount) {
            if (preparation.trigger() != C3V7Preparation.Trigger.PRIMARY_COARSE_READY) {
                return Optional.empty();
            }
            if (bound == null || bound.length != boundCount || boundCount < 2) {
                throw new IllegalArgumentException(
                        "C3 primary outpost selection lacks its complete bound target");
            }
            // A selection must already exist for the bound city, outpost and current revision.
            // Otherwise requireNonNull throws NullPointerException, so this is only valid after
            // exact accepted that pair.
            return Optional.of(Objects.requireNonNull(acceptedPrimaryOutposts.get(
                            new PrimaryOutpostSelectionKey(bound[0], bound[1], revision())),
                    "C3 resolved primary outpost exact authority"));
        }

        /**
         * Outpost candidates that share an owning city (prefix[0]) and a routing revision share
         * one key. Any other ordinal, or a call without a prefix, gets the shared key 0.
         */
        @Override
        public long exactContextKey(
                int ordinal,
                int candidate,
                int[] prefix,
                int prefixLength,
                int bound) {
            if (!isPrimaryOutpostOrdinal(ordinal)) {
                return 0L;
            }
            if (prefix == null || prefixLength < 1) {
                return 0L;
            }
            PrimaryOutpostExactContext key = new PrimaryOutpostExactContext(
                    prefix[0], preparation.routingGrid().routingAuthorityRevision());
            Long cached = primaryOutpostExactContexts.get(key);
            if (cached != null) {
                return cached;
            }
            long opaque = nextPrimaryOutpostExactContext;
            // Long.MIN_VALUE is the last value that can be handed out. Past it the countdown would
            // wrap, so planning is reported as unknown instead.
            if (opaque == Long.MIN_VALUE) {
                throw new LazyC3CandidateSearch.PlanningUnknownException(
                        "LAZY_C3_PLANNING_UNKNOWN:reason=primary-outpost-exact-context-overflow");
            }
            nextPrimaryOutpostExactContext = Math.subtractExact(opaque, 1L);
            primaryOutpostExactContexts.put(key, opaque);
            return opaque;
        }

        /**
         * Candidates are written in unsigned base 36, so negative ids get no minus sign. For
         * example, 100 becomes "2s".
         */
        private static String primaryOutpostId(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, int candidate) {
            String code = Integer.toUnsignedString(candidate, 36);
            return template.identity().locationId() + "/outpost/" + code;
        }

        private static String primaryOutpostEdgeId(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, int candidate) {
            String code = Integer.toUnsignedString(candidate, 36);
            return template.identity().locationId() + "/trader_gateway/" + code;
        }

        /**
         * The template is still required to be non-null, even though the rotation is always 0.
         */
        private static int primaryOutpostRotation(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template) {
            Objects.requireNonNull(template, "primary outpost template");
            return 0;
        }

        /**
         * The first local road path at least three blocks wide supplies the material. Without one,
         * the damaged asphalt profile is used.
         */
        private static String primaryOutpostRoadMaterialProfile(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template) {
            return template.localRoadGraph().paths().stream()
                    .filter(path -> path.widthBlocks() >= 3)
                    .map(WorldBlueprintV3.RoadPath::materialProfile)
                    .findFirst()
                    .orElse("b7_settlements:road/asphalt_damaged");
        }

        /**
         * Segment lengths are Manhattan distances between consecutive points. For example, (0,0)
         * to (3,-4) gives 7. A route of zero or one point gives an empty list, and an overflow
         * throws ArithmeticException.
         */
        private static List<Integer> primaryTraderSegmentLengths(
                List<RegionalSettlementPlan.Point> route) {
            Objects.requireNonNull(route, "primary outpost exact route");
            var lengths = new ArrayList<Integer>(Math.max(0, route.size() - 1));
            for (int index = 1; index < route.size(); index++) {
                RegionalSettlementPlan.Point previous = route.get(index - 1);
                RegionalSettlementPlan.Point current = route.get(index);
                int length = Math.addExact(
                        Math.abs(Math.subtractExact(current.x(), previous.x())),
                        Math.abs(Math.subtractExact(current.z(), previous.z())));
                lengths.add(length);
            }
            return List.copyOf(lengths);
        }

        /**
         * The surface height comes from the accepted unary result's anchor sample. Clearance and
         * suitability come from the owning city's spatial owner cell.
         */
        private DynamicRegionalPlanner.UsableCell candidate(
                int ordinal,
                int logicalCandidateId,
                int[] prefix,
                int prefixLength,
                GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult accepted) {
            int owningCityCandidateId = candidateOwner(logicalCandidateId);
            var owner = preparation.ownerCells().get(spatialOwner(owningCityCandidateId));
            return new DynamicRegionalPlanner.UsableCell(
                    point(ordinal, logicalCandidateId, prefix, prefixLength),
                    accepted.anchorSample().surfaceY(),
                    owner.inlandClearanceBlocks(),
                    owner.suitabilityScore());
        }

        /**
         * Each ordinal's ids span variants × spatial owners × 256 children. For example, 3
         * variants and 10 owners give 7680 ids. The product is computed in long and checked
         * against the int range.
         */
        private int logicalCandidateCount(int ordinal) {
            if (ordinal < 0 || ordinal >= 15) {
                throw new IllegalArgumentException(
                        "C3 lazy logical candidate ordinal escaped its schedule");
            }
            long count = Math.multiplyExact(
                    Math.multiplyExact(
                            (long) preparation.scheduledVariants().get(ordinal).size(),
                            spatialOwnerCount),
                    256L);
            if (count > Integer.MAX_VALUE) {
                throw new IllegalStateException(
                        "C3 lazy logical candidate count exceeds its checked int API: " + count);
            }
            return (int) count;
        }

        /**
         * Primary owners come first in their given order, then every remaining owner in ascending
         * index, so each owner appears exactly once. Each step is charged to the rank work budget.
         */
        private int[] spatialExpansionOrder() {
            int[] order = new int[spatialOwnerCount];
            boolean[] selected = new boolean[spatialOwnerCount];
            int count = 0;
            for (int owner : preparation.primaryOwnerIndexes()) {
                rankWork.record();
                if (owner < 0 || owner >= spatialOwnerCount) {
                    throw new IllegalStateException(
                            "C3 lazy primary owner order escaped its full owner domain");
                }
                // A repeated primary owner is skipped only under PRIMARY_COARSE_READY. For any
                // other trigger it is an error.
                if (selected[owner]) {
                    if (preparation.trigger() != C3V7Preparation.Trigger.PRIMARY_COARSE_READY) {
                        throw new IllegalStateException(
                                "C3 lazy primary owner order duplicated a legacy owner");
                    }
                    continue;
                }
                selected[owner] = true;
                order[count++] = owner;
            }
            for (int owner = 0; owner < spatialOwnerCount; owner++) {
                rankWork.record();
                if (selected[owner]) {
                    continue;
                }
                order[count++] = owner;
            }
            // A mismatch would mean an owner was lost or counted twice.
            if (count != order.length) {
                throw new IllegalStateException("C3 lazy spatial expansion order drifted");
            }
            return order;
        }

        /**
         * One placed envelope per selected ordinal, with outposts placed at their domain anchor.
         */
        private LocalPlaceEnvelope.PlacedEnvelope[] placed(int[] logicalCandidateIds, int selectedCount) {
            LocalPlaceEnvelope.PlacedEnvelope[] result =
                    new LocalPlaceEnvelope.PlacedEnvelope[selectedCount];
            for (int ordinal = 0; ordinal < selectedCount; ordinal++) {
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template =
                        template(ordinal, logicalCandidateIds[ordinal]);
                RegionalSettlementPlan.Point point = point(
                        ordinal, logicalCandidateIds[ordinal], logicalCandidateIds, selectedCount);
                result[ordinal] = template.envelope().at(point.x(), point.z());
            }
            return result;
        }

        // Picks the coverage cell farthest from every placed envelope; ties go to the lowest point.
        private TargetRanking targetRanking(int[] priorIds, int priorCount, boolean reuseNearestDistances) {
            long routingRevision = revision();
            long constraintRevision = constraints.revision;
            // With nothing placed yet, the target is the preferred capital and no distance table
            // exists.
            if (priorCount == 0) {
                return new TargetRanking(preparation.grid().preferredCapital(),
                        new LocalPlaceEnvelope.PlacedEnvelope[0], null,
                        routingRevision, constraintRevision);
            }
            LocalPlaceEnvelope.PlacedEnvelope[] envelopes = placed(priorIds, priorCount);
            // getFirst throws when there are no coverage cells.
            RegionalSettlementPlan.Point target = preparation.coverageCells().getFirst().point();
            // Starting below zero guarantees the first cell is taken, since squared distances are
            // never negative.
            long farthest = -1L;
            // Reuse needs identical owner and coverage order. The cached table for the prefix
            // without the last place is then extended with the newest envelope alone; otherwise
            // all distances are recomputed.
            long[] nearestDistances = reuseNearestDistances && ownerCoverageOrderIdentical
                    ? matchingPrefixNearestDistances(priorIds, priorCount - 1)
                    : null;
            if (reuseNearestDistances && ownerCoverageOrderIdentical) {
                nearestDistances = nearestDistances == null
                        ? fullNearestDistances(preparation.coverageCells(), envelopes, scanWork)
                        : extendNearestDistances(preparation.coverageCells(),
                                envelopes[priorCount - 1], nearestDistances, scanWork);
            }
            for (int cellIndex = 0; cellIndex < preparation.coverageCells().size(); cellIndex++) {
                DynamicRegionalPlanner.UsableCell cell = preparation.coverageCells().get(cellIndex);
                long nearest;
                // Without a table, each cell scans every placed envelope and charges one unit of
                // scanWork per pair.
                if (nearestDistances != null) {
                    nearest = nearestDistances[cellIndex];
                } else {
                    nearest = Long.MAX_VALUE;
                    for (LocalPlaceEnvelope.PlacedEnvelope envelope : envelopes) {
                        scanWork.record();
                        nearest = Math.min(nearest,
                                envelope.squaredDistanceTo(cell.point().x(), cell.point().z()));
                    }
                }
                RegionalSettlementPlan.Point candidate = cell.point();
                if (nearest > farthest
                        || nearest == farthest && compareLazyPoints(candidate, target) < 0) {
                    target = candidate;
                    farthest = nearest;
                }
            }
            return new TargetRanking(target, envelopes, nearestDistances,
                    routingRevision, constraintRevision);
        }

        private long[] matchingPrefixNearestDistances(int[] priorIds, int prefixLength) {
            // Prefix 0 is never looked up; usable lengths are 1 to 14.
            if (ownerCoverageOrderIdentical && prefixLength >= 1
                    && prefixLength < prefixRankings.length) {
                PrefixRanking ranking = prefixRankings[prefixLength];
                return ranking != null
                        && ranking.matchesPrefix(priorIds, prefixLength, revision(),
                                constraints.revision, preparation.coverageCells().size())
                        ? ranking.nearestDistances()
                        : null;
            }
            return null;
        }

        private long[] matchesTerminalPrefix(int[] priorIds, int priorCount) {
            return matchingPrefixNearestDistances(priorIds, priorCount - 1);
        }

        /**
         * Boolean form of requireOwnerForOrdinal. It rejects out-of-range ordinals, negative or
         * foreign owners, and variants that the ordinal's schedule lacks.
         */
        private boolean validCandidateForOrdinal(int ordinal, int candidate) {
            if (ordinal < 0 || ordinal >= 15 || candidate < 0) {
                return false;
            }
            // ownerIndex runs only after the negative check, so a negative candidate never reaches
            // it.
            int owner = LazyC3CandidateSearch.ownerIndex(candidate);
            return owner >= 0 && owner < ownerCount
                    && variantIndexFromOwner(owner)
                    < preparation.scheduledVariants().get(ordinal).size();
        }

        private void requireOwnerForOrdinal(int ordinal, int ownerIndex) {
            if (ordinal < 0 || ordinal >= 15
                    || ownerIndex < 0 || ownerIndex >= ownerCount
                    || variantIndexFromOwner(ownerIndex)
                    >= preparation.scheduledVariants().get(ordinal).size()) {
                throw new IllegalArgumentException(
                        "C3 lazy owner escaped its authored ordinal partition");
            }
        }

        private void requirePrefix(int ordinal, int[] priorIds, int priorCount) {
            // The prefix must hold exactly one id per earlier ordinal.
            if (ordinal < 0 || ordinal >= 15
                    || priorIds == null || priorCount != ordinal) {
                throw new IllegalArgumentException(
                        "C3 lazy prefix escaped its ordinal authority");
            }
        }

        private int encodeOwner(int ordinal, int candidateIndex) {
            if (ordinal < 0 || ordinal >= maximumVariantCount
                    || candidateIndex < 0 || candidateIndex >= spatialOwnerCount) {
                throw new IllegalArgumentException("invalid C3 lazy authored owner");
            }
            // Owners are laid out variant-major. With spatialOwnerCount 10, ordinal 2 and
            // candidate 3 encode to 23, which variantIndexFromOwner and spatialOwner split back
            // into 2 and 3. The exact arithmetic throws on overflow.
            return Math.addExact(Math.multiplyExact(ordinal, spatialOwnerCount),
                    candidateIndex);
        }

        private int candidateOwner(int encodedOwner) {
            // Negative encodings are rejected before they are decoded into an owner.
            if (encodedOwner < 0) {
                throw new IllegalArgumentException("negative C3 lazy candidate");
            }
            int owner = LazyC3CandidateSearch.ownerIndex(encodedOwner);
            if (owner >= ownerCount) {
                throw new IllegalArgumentException(
                        "C3 lazy candidate escaped its owner authority");
            }
            return owner;
        }

        private int variantIndex(int candidate) {
            return variantIndexFromOwner(candidateOwner(candidate));
        }

        private int variantIndexFromOwner(int ownerIndex) {
            return Math.floorDiv(ownerIndex, spatialOwnerCount);
        }

        private int spatialOwner(int ownerIndex) {
            return Math.floorMod(ownerIndex, spatialOwnerCount);
        }
    }

    private static void requireCanonicalLazyBand(int minimumIndex, int maximumIndex) {
        // Both bounds are inclusive, and an empty band is rejected.
        if (minimumIndex < 1 || maximumIndex < minimumIndex
                || maximumIndex > 15) {
            throw new IllegalArgumentException("C3 lazy target band must remain inside 1..15");
        }
    }

    private static int compareLazyEndpoint(
            int leftTimedIndex,
            RegionalSettlementPlan.Point leftAnchor,
            int rightTimedIndex,
            RegionalSettlementPlan.Point rightAnchor) {
        // Ordered by timed index first, then by x, then by z.
        int rank = Integer.compare(leftTimedIndex, rightTimedIndex);
        return rank != 0 ? rank : compareLazyPoints(leftAnchor, rightAnchor);
    }

    private static int compareLazyPoints(
            RegionalSettlementPlan.Point left,
            RegionalSettlementPlan.Point right) {
        int x = Integer.compare(left.x(), right.x());
        return x != 0 ? x : Integer.compare(left.z(), right.z());
    }

    private static long[] canonicalLazyPortKeys(
            List<RegionalSettlementPlan.Point> source,
            String label) {
        Objects.requireNonNull(source, "C3 lazy reachability " + label + " ports");
        if (source.isEmpty()) {
            throw new IllegalArgumentException("C3 lazy reachability " + label
                    + " partition is empty");
        }
        long[] ordered = new long[source.size()];
        for (int index = 0; index < source.size(); index++) {
            ordered[index] = lazyReachabilityPortKey(Objects.requireNonNull(source.get(index),
                    "C3 lazy reachability " + label + " port"));
        }
        // Sorted, duplicate-free keys are required by the merge in requireDisjointLazyPortKeys and
        // by the binary search in containsLazyPortKey.
        Arrays.sort(ordered);
        for (int index = 1; index < ordered.length; index++) {
            if (ordered[index - 1] == ordered[index]) {
                throw new IllegalArgumentException(
                        "duplicate C3 lazy reachability port");
            }
        }
        return ordered;
    }

    private static void requireDisjointLazyPortKeys(long[] left, long[] right) {
        int leftIndex = 0;
        int rightIndex = 0;
        // A single merge walk over both sorted arrays. It stops at the end of the shorter one, so
        // an empty array always passes.
        while (leftIndex < left.length && rightIndex < right.length) {
            int comparison = Long.compare(left[leftIndex], right[rightIndex]);
            if (comparison == 0) {
                throw new IllegalArgumentException(
                        "C3 lazy reachability-cut partitions overlap");
            }
            if (comparison < 0) {
                leftIndex++;
            } else {
                rightIndex++;
            }
        }
    }

    private static boolean containsLazyPortKey(long[] keys, long searchedKey) {
        return Arrays.binarySearch(keys, searchedKey) >= 0;
    }

    private static long lazyReachabilityPortKey(RegionalSettlementPlan.Point point) {
        return RegionalGridRoutePlanner.ReachabilityCutWitness.canonicalPointKey(
                Objects.requireNonNull(point, "C3 lazy reachability port").x(),
                point.z());
    }

    private static long lazyReachabilityCutModeledBytes(int portCount) {
        if (portCount <= 0) {
            throw new IllegalArgumentException(
                    "C3 lazy reachability cut needs a positive point count");
        }
        int arrayLength = 4;
        // Doubles the modeled table until it is at most half full. Three ports need length 8,
        // giving 256 + 64 + 128 + 16 = 464 bytes; one port gives 368.
        while (portCount > arrayLength / 2) {
            // Saturates to Long.MAX_VALUE before the length could double past 0x40000000, so the
            // int never overflows.
            if (arrayLength > 0x20000000) {
                return Long.MAX_VALUE;
            }
            arrayLength *= 2;
        }
        long sourceArray = Math.multiplyExact(arrayLength, 8L);
        long reachableArray = Math.multiplyExact(arrayLength, 16L);
        return Math.addExact(256L,
                Math.addExact(sourceArray,
                        Math.addExact(reachableArray, 16L)));
    }

    private static int lazyReachabilityCutHash(
            long[] sourcePortKeys,
            long[] reachablePortKeys,
            boolean cutReturnsToSource) {
        // The hash is order-sensitive, so equal cuts hash alike only when both arrays are in
        // canonical sorted order.
        return 31 * (31 * Arrays.hashCode(sourcePortKeys)
                + Arrays.hashCode(reachablePortKeys))
                + Boolean.hashCode(cutReturnsToSource);
    }

    private static boolean isTrader(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template) {
        return template.identity().traderRole() != RegionalSettlementPlan.TraderRole.NONE;
    }

    private static RegionalSettlementPlan.Point gatewayPoint(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point anchor) {
        // addExact throws rather than wrapping when the gateway offset pushes a coordinate past
        // the int range.
        return new RegionalSettlementPlan.Point(
                Math.addExact(anchor.x(), template.gateway().relativePoint().x()),
                Math.addExact(anchor.z(), template.gateway().relativePoint().z()));
    }

    // The port lies 16 blocks beyond the gateway in its outward direction.
    private static RegionalSettlementPlan.Point outwardPort(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point anchor) {
        RegionalSettlementPlan.Point gateway = gatewayPoint(template, anchor);
        LocalPlaceGateway.Outward outward = template.gateway().outward();
        return new RegionalSettlementPlan.Point(
                Math.addExact(gateway.x(), Math.multiplyExact(outward.stepX(), 16)),
                Math.addExact(gateway.z(), Math.multiplyExact(outward.stepZ(), 16)));
    }

    private static long squaredDistance(
            RegionalSettlementPlan.Point left,
            RegionalSettlementPlan.Point right) {
        // Widening to long before subtracting avoids int overflow; the exact operations throw if a
        // square or sum overflows long.
        long deltaX = Math.subtractExact((long) left.x(), (long) right.x());
        long deltaZ = Math.subtractExact((long) left.z(), (long) right.z());
        return Math.addExact(Math.multiplyExact(deltaX, deltaX),
                Math.multiplyExact(deltaZ, deltaZ));
    }

    // Integer square root rounded up; upward correction stops at 5656.
    private static int persistentLazyCeilDistance(long squaredDistance) {
        if (squaredDistance < 0L) {
            throw new IllegalArgumentException("negative C3 persistent lazy squared distance");
        }
        // Math.sqrt on a large long may be off by one, so the loops correct it. For example, 10
        // gives floor 3, and since 9 != 10 the result is 4; 16 gives exactly 4.
        long root = (long) Math.sqrt(squaredDistance);
        while (Math.multiplyExact(root, root) > squaredDistance) {
            root--;
        }
        while (root < 5656L && Math.multiplyExact(root + 1L, root + 1L) <= squaredDistance) {
            root++;
        }
        return Math.toIntExact(Math.multiplyExact(root, root) == squaredDistance ? root : root + 1L);
    }

    private static final class LazySupportCache {
        private static final int EMPTY = 0;
        private static final int TOMBSTONE = -1;
        private static final byte INVALID = 0;
        private static final byte VALID = 1;

        private final int capacity;
        private final long[] keys;
        private final long[] revisions;
        private final byte[] decisions;
        private final boolean[] occupied;
        private final int[] slots;
        private int entries;
        private int nextWrite;
        private long hits;
        private long misses;
        private long evictions;

        private LazySupportCache(int capacity) {
            if (capacity <= 0 || Integer.bitCount(capacity) != 1) {
                throw new IllegalArgumentException(
                        "C3 lazy support-cache capacity must be a power of two");
            }
            this.capacity = capacity;
            keys = new long[capacity];
            revisions = new long[capacity];
            decisions = new byte[capacity];
            occupied = new boolean[capacity];
            // The index has twice as many slots as there are entries, which keeps it at most half
            // full. Both lengths are powers of two, so masking works for wrapping.
            slots = new int[Math.multiplyExact(capacity, 2)];
        }

        private int lookup(int left, int right, long revision, LazyCumulativeWorkBudget budget) {
            int entry = findEntry(key(left, right), budget);
            // An INVALID decision is returned whatever its revision. A VALID one must match the
            // current revision, or it counts as a miss.
            if (entry < 0
                    || (decisions[entry] == VALID && revisions[entry] != revision)) {
                misses++;
                return -1;
            }
            hits++;
            return decisions[entry];
        }

        private void put(
                int left,
                int right,
                long revision,
                boolean valid,
                LazyCumulativeWorkBudget budget) {
            long key = key(left, right);
            int entry = findEntry(key, budget);
            if (entry >= 0) {
                budget.record(2L);
                revisions[entry] = revision;
                decisions[entry] = valid ? VALID : INVALID;
                return;
            }
            // On a miss, the entry at nextWrite is evicted in FIFO order whether or not it is
            // still in use. Its index slot is found first so that the insertion can reuse it.
            int victim = nextWrite;
            int victimSlot = occupied[victim]
                    ? slotForEntry(keys[victim], victim, budget)
                    : -1;
            // Passing the victim's slot makes insertionSlot treat it as a tombstone, so the new
            // key may land exactly where the evicted key sat.
            int insertionSlot = insertionSlot(key, victimSlot, budget);
            budget.record(occupied[victim] ? 7L : 6L);
            // Capacity is a power of two, so masking wraps the ring: with capacity 8, position 7
            // advances to 0.
            nextWrite = (nextWrite + 1) & (capacity - 1);
            if (victimSlot >= 0) {
                // The old index slot becomes a tombstone rather than EMPTY, so probe chains that
                // run through it stay intact for findEntry.
                slots[victimSlot] = TOMBSTONE;
                evictions++;
            } else {
                occupied[victim] = true;
                entries++;
            }
            keys[victim] = key;
            revisions[victim] = revision;
            decisions[victim] = valid ? VALID : INVALID;
            // Slots store entry + 1 so that 0 can mean EMPTY and -1 can mean TOMBSTONE; entry 0 is
            // stored as 1.
            slots[insertionSlot] = victim + 1;
        }

        private LazySupportDiagnostics diagnostics() {
            return new LazySupportDiagnostics(
                    hits, misses, evictions, entries, capacity);
        }

        private int findEntry(long key, LazyCumulativeWorkBudget budget) {
            int mask = slots.length - 1;
            int slot = hashSlot(key, mask);
            for (int probe = 0; probe < slots.length; probe++) {
                budget.record();
                int encoded = slots[slot];
                // An EMPTY slot ends every probe chain; tombstones are stepped over.
                if (encoded == EMPTY) {
                    return -1;
                }
                if (encoded != TOMBSTONE) {
                    int entry = encoded - 1;
                    if (occupied[entry] && keys[entry] == key) {
                        return entry;
                    }
                }
                slot = (slot + 1) & mask;
            }
            return -1;
        }

        private int insertionSlot(
                long key,
                int ignoredSlot,
                LazyCumulativeWorkBudget budget) {
            int mask = slots.length - 1;
            int slot = hashSlot(key, mask);
            int firstFree = -1;
            for (int probe = 0; probe < slots.length; probe++) {
                budget.record();
                int encoded = slot == ignoredSlot ? TOMBSTONE : slots[slot];
                if (encoded == TOMBSTONE) {
                    if (firstFree < 0) {
                        firstFree = slot;
                    }
                } else if (encoded == EMPTY) {
                    return firstFree >= 0 ? firstFree : slot;
                }
                slot = (slot + 1) & mask;
            }
            if (firstFree >= 0) {
                return firstFree;
            }
            throw new IllegalStateException("C3 lazy support-cache index exhausted");
        }

        private int slotForEntry(long key, int targetEntry, LazyCumulativeWorkBudget budget) {
            int mask = slots.length - 1;
            int slot = hashSlot(key, mask);
            for (int probe = 0; probe < slots.length; probe++) {
                budget.record();
                int encoded = slots[slot];
                if (encoded == EMPTY) {
                    break;
                }
                // Matches by entry number, because this is the slot that put must tombstone when
                // the entry is evicted.
                if (encoded == targetEntry + 1) {
                    return slot;
                }
                slot = (slot + 1) & mask;
            }
            // Reaching here means an occupied entry has no index slot, which breaks the pairing
            // that put maintains.
            throw new IllegalStateException(
                    "C3 lazy support-cache FIFO lost its hash entry");
        }

        private static long key(int left, int right) {
            // Masking right stops its sign from filling the high half: left 1 and right -1 give
            // 0x00000001_FFFFFFFF.
            return ((long) left << 32) | (right & 0xFFFF_FFFFL);
        }

        private static int hashSlot(long raw, int mask) {
            long value = raw;
            // Spreads the high bits into the low bits kept by the mask, so keys that differ only
            // in left still reach different slots.
            value ^= value >>> 33;
            value *= 0xff51afd7ed558ccdL;
            value ^= value >>> 33;
            value *= 0xc4ceb9fe1a85ec53L;
            value ^= value >>> 33;
            return (int) value & mask;
        }
    }

/*
 * Catalog of C3 local places for one zone. The two refinement factories accept only an ordinary
 * catalog: no fine authority, non-empty anchors and usable points, exact surface preflight set,
 * and the same seed, zone and source grid. They return a catalog that carries a fine authority.
 */

    /**
     * The arrays are cloned on the way in, so later writes to the caller's arrays cannot reach the
     * domain. They must be non-empty and of equal length.
     */
    private record LazyFineDomain(long[] pointKeys, int[] surfaceYs, int[] ownerIndexes) {
        private LazyFineDomain(long[] pointKeys, int[] surfaceYs, int[] ownerIndexes) {
            var keys = pointKeys.clone();
            var ys = surfaceYs.clone();
            var owners = ownerIndexes.clone();
            if (keys.length == 0 || keys.length != ys.length || keys.length != owners.length) {
                throw new IllegalArgumentException("invalid C3 lazy compact domain");
            }
            this.pointKeys = keys;
            this.surfaceYs = ys;
            this.ownerIndexes = owners;
        }
    }

    static C3LocalPlaceCatalog refineAfterOrdinaryExactExhaustion(
            long worldSeed,
            DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView view,
            RuntimeAssetCatalog.Snapshot assets,
            C3LocalPlaceCatalog ordinary) {
        Objects.requireNonNull(grid, "C3 fine replacement source grid");
        Objects.requireNonNull(view, "C3 fine replacement routing grid");
        Objects.requireNonNull(assets, "C3 fine replacement assets");
        Objects.requireNonNull(ordinary, "ordinary C3 local-place catalog");
        if (!(view instanceof PrimitiveRoutingComponentAuthority components)) {
            throw new IllegalArgumentException("C3 fine replacement requires primitive routing component authority");
        }
        // The source must be the 256-block grid the ordinary catalog was built from, viewed
        // through the 16-block routing view.
        if (worldSeed != grid.worldSeed()
                || worldSeed != ordinary.worldSeed
                || grid.zone() != ordinary.zone
                || grid.gridStepBlocks() != 256
                || view.gridStepBlocks() != 16
                || ordinary.sourceGrid == null
                || !ordinary.sourceGrid.equals(grid)) {
            throw new IllegalArgumentException("C3 fine replacement source differs from its ordinary catalog");
        }
        if (ordinary.fineCandidateAuthority != null
                || ordinary.coarseAnchors.isEmpty()
                || ordinary.coarseUsablePoints.isEmpty()) {
            throw new IllegalArgumentException("C3 fine replacement requires an ordinary production catalog");
        }
        if (!ordinary.exactSurfacePreflight
                || !components.hasExactLocalEnvelopeSurfacePreflightAuthority()
                || !components.hasExactLocalPlacementUnaryPreflightAuthority()) {
            throw new IllegalArgumentException("C3 fine replacement requires exact local-placement unary authority");
        }
        // The finally releases the component workspace on every exit from here on, including the
        // rejections thrown inside.
        try {
            RuntimeAssetCatalog.Snapshot adapted;
            try {
                adapted = FrozenLegacyCityAssetCatalog.adaptLegacyC3(assets);
            } catch (IllegalStateException exception) {
                throw new IllegalArgumentException("C3 fine replacement assets differ from the ordinary catalog",
                        exception);
            }
            var templateChoices = new ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>>(15);
            var stencilChoices = new ArrayList<List<CoarseStencil>>(15);
            boolean[] ordinalFlags = new boolean[15];
            // Each of the 15 ordinals gets exactly one template and one stencil, so only anchors
            // vary in the search. The stencil step is min(64, 256) = 64.
            for (int ordinal = 0; ordinal < 15; ordinal++) {
                var template = C3LocalPlaceTemplatePlanner.plan(
                        worldSeed, grid.zone(), ordinal, C3RegionalRoleSchedule.role(ordinal), adapted);
                if (!template.assetCatalogHash().equals(ordinary.assetCatalogHash)) {
                    throw new IllegalArgumentException("C3 fine replacement assets differ from the ordinary catalog");
                }
                templateChoices.add(List.of(template));
                stencilChoices.add(List.of(coarseSupportStencil(
                        template.envelope(), Math.min(64, grid.gridStepBlocks()))));
            }
            var traderMask = new ExactTraderSurfaceMask(components);
            var unaryMask = new ExactLocalPlacementUnaryMask(components);
            FineRefinementAttempt attempt = refineMinimumPrefixAtSixteenBlocks(
                    worldSeed, grid, view, adapted, templateChoices, stencilChoices, ordinalFlags,
                    Math.min(64, grid.gridStepBlocks()), view.gridStepBlocks(), traderMask, unaryMask, true);
            // The attempt holds exactly one of result and failure, so failure is non-null here.
            if (attempt.result() == null) {
                throw new IllegalStateException(attempt.failure().detail(grid.zone()));
            }
            FineBroadResult result = attempt.result();
            var templates = result.selected().stream().map(BroadPlacement::template).toList();
            var anchors = result.selected().stream().map(BroadPlacement::anchor).toList();
            // Usable points come from the fine authority's coverage cells, not from the ordinary
            // catalog.
            var coverage = result.authority().coverageCells();
            return new C3LocalPlaceCatalog(
                    worldSeed,
                    grid.zone(),
                    templates.getFirst().assetCatalogHash(),
                    templates,
                    anchors,
                    coverage.stream().map(DynamicRegionalPlanner.UsableCell::point)
                            .collect(Collectors.toUnmodifiableSet()),
                    result.authority(),
                    result.unaryReceipts(),
                    true,
                    grid);
        } finally {
            components.releaseCertifiedSiteComponentWorkspace();
        }
    }

    /** Lazily repairs an ordinary C3 selection only after ordinary exact local search exhausts. */
    static C3LocalPlaceCatalog refineLazyAfterOrdinaryExactExhaustion(
            long worldSeed,
            DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView view,
            RuntimeAssetCatalog.Snapshot assets,
            C3LocalPlaceCatalog ordinary) {
        Objects.requireNonNull(grid, "C3 lazy replacement source grid");
        Objects.requireNonNull(view, "C3 lazy replacement routing grid");
        Objects.requireNonNull(assets, "C3 lazy replacement assets");
        Objects.requireNonNull(ordinary, "ordinary C3 lazy replacement catalog");
        // Here adaptation runs before the authority check, and its exceptions propagate unwrapped.
        RuntimeAssetCatalog.Snapshot adapted = FrozenLegacyCityAssetCatalog.adaptLegacyC3(assets);
        if (!(view instanceof PrimitiveRoutingComponentAuthority components)
                || !components.hasExactLocalPlacementUnaryPreflightAuthority()) {
            throw new IllegalArgumentException("C3 lazy replacement requires exact unary routing authority");
        }
        if (worldSeed != grid.worldSeed()
                || worldSeed != ordinary.worldSeed
                || grid.zone() != ordinary.zone
                || grid.gridStepBlocks() != 256
                || view.gridStepBlocks() != 16
                || ordinary.sourceGrid == null
                || !ordinary.sourceGrid.equals(grid)) {
            throw new IllegalArgumentException("C3 lazy replacement source differs from its ordinary catalog");
        }
        if (ordinary.fineCandidateAuthority != null
                || ordinary.coarseAnchors.isEmpty()
                || ordinary.coarseUsablePoints.isEmpty()) {
            throw new IllegalArgumentException("C3 lazy replacement requires an ordinary production catalog");
        }
        var templates = new ArrayList<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>(15);
        var stencils = new ArrayList<CoarseStencil>(15);
        for (int ordinal = 0; ordinal < 15; ordinal++) {
            var template = C3LocalPlaceTemplatePlanner.plan(
                    worldSeed, grid.zone(), ordinal, C3RegionalRoleSchedule.role(ordinal), adapted);
            if (!template.assetCatalogHash().equals(ordinary.assetCatalogHash)) {
                throw new IllegalArgumentException("C3 lazy replacement assets differ from the ordinary catalog");
            }
            templates.add(template);
            // These stencils use the 16-block view step, not the 64-block step of the non-lazy
            // refinement.
            stencils.add(coarseSupportStencil(template.envelope(), view.gridStepBlocks()));
        }
        var searchAuthority = new LazyFineSearchAuthority(
                grid, view, components, templates, stencils, ordinary.coarseAnchors);
        // The search key ties the search to asset hash, seed and zone name.
        var search = new LazyC3CandidateSearch<>(
                ordinary.assetCatalogHash + ":" + worldSeed + ":" + grid.zone().serializedName(),
                grid.cells().size(), 15, 30000000L, 1024L, 2048, searchAuthority);
        // Seven ordinals are searched as required. Ordinals from candidateIds.length up to 15 are
        // treated as optional below.
        var result = search.search(7);
        LazyFineDomain domain = lazyFineDomain(grid, view, search.activatedOwnerIndexes());
        // One budget is shared by every support check below and then handed to the fine authority.
        var budget = new FineSupportWorkBudget(50000000L);
        BitSet[] support = new BitSet[templates.size()];
        // Support is computed for all 15 ordinals over the whole compact domain. Any ordinal with
        // no supported point aborts the refinement.
        for (int ordinal = 0; ordinal < templates.size(); ordinal++) {
            BitSet ordinalSupport = new BitSet(domain.pointKeys().length);
            CoarseStencil stencil = stencils.get(ordinal);
            for (int index = 0; index < domain.pointKeys().length; index++) {
                long key = domain.pointKeys()[index];
                if (supports(keyX(key), keyZ(key), stencil, Set.of(), view, budget)) {
                    ordinalSupport.set(index);
                }
            }
            if (ordinalSupport.isEmpty()) {
                throw new IllegalStateException("C3_LAZY_FINE_REQUIRED_SUPPORT_EMPTY:ordinal=" + ordinal);
            }
            support[ordinal] = ordinalSupport;
        }
        int[] candidateIds = result.candidateIds();
        var anchors = new ArrayList<RegionalSettlementPlan.Point>(templates.size());
        // A required anchor must be a domain point whose support bit is set for its own ordinal.
        for (int ordinal = 0; ordinal < candidateIds.length; ordinal++) {
            RegionalSettlementPlan.Point point = searchAuthority.point(candidateIds[ordinal]);
            int index = indexOfPointKey(domain.pointKeys(), pointKey(point.x(), point.z()));
            if (index < 0 || !support[ordinal].get(index)) {
                throw new IllegalStateException("C3 lazy witness escaped its compact support authority");
            }
            anchors.add(point);
        }
        // Optional ordinals keep their ordinary anchor when it exists and is still supported, else
        // take the first supported point.
        for (int ordinal = candidateIds.length; ordinal < templates.size(); ordinal++) {
            RegionalSettlementPlan.Point point = ordinal < ordinary.coarseAnchors.size()
                    ? ordinary.coarseAnchors.get(ordinal) : null;
            int index = point == null ? -1 : indexOfPointKey(domain.pointKeys(), pointKey(point.x(), point.z()));
            if (index < 0 || !support[ordinal].get(index)) {
                int first = support[ordinal].nextSetBit(0);
                if (first < 0) {
                    throw new IllegalStateException("C3 lazy optional ordinal lost its compact support: " + ordinal);
                }
                long key = domain.pointKeys()[first];
                point = new RegionalSettlementPlan.Point(keyX(key), keyZ(key));
            }
            anchors.add(point);
        }
        var fineAuthority = new FineCandidateAuthority(
                grid, grid.cells(), domain.pointKeys(), domain.surfaceYs(), domain.ownerIndexes(), support, budget);
        // subList throws if the search returned fewer than seven receipts.
        var receipts = List.copyOf(result.receipts().subList(0, 7));
        return new C3LocalPlaceCatalog(
                worldSeed,
                grid.zone(),
                ordinary.assetCatalogHash,
                templates,
                anchors,
                grid.cells().stream().map(DynamicRegionalPlanner.UsableCell::point)
                        .collect(Collectors.toUnmodifiableSet()),
                fineAuthority,
                receipts,
                true,
                grid);
    }

    /**
     * Every grid cell contributes its own point and surface Y. Only activated owners add fine
     * points, and samples returning Long.MIN_VALUE are skipped. An owner listed twice collapses in
     * the BitSet. An owner outside the grid is rejected. An empty grid fails in the LazyFineDomain
     * constructor.
     */
    private static LazyFineDomain lazyFineDomain(
            DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView view,
            int[] activeOwners) {
        BitSet active = new BitSet(grid.cells().size());
        for (int owner : activeOwners) {
            if (owner < 0 || owner >= grid.cells().size()) {
                throw new IllegalArgumentException("C3 lazy activated owner escaped its grid");
            }
            active.set(owner);
        }
        var keys = new LongArrayList();
        var heights = new IntArrayList();
        var ownerIndexes = new IntArrayList();
        for (int index = 0; index < grid.cells().size(); index++) {
            var cell = grid.cells().get(index);
            keys.add(pointKey(cell.point().x(), cell.point().z()));
            heights.add(cell.surfaceY());
            ownerIndexes.add(index);
            if (!active.get(index)) {
                continue;
            }
            // Center 0 is the cell point already added above, so fine centers start at 1.
            for (int center = 1; center < 256; center++) {
                var point = lazyFinePoint(grid, index, center);
                long y = view.sampleSurfaceY(point.x(), point.z());
                if (y != Long.MIN_VALUE) {
                    keys.add(pointKey(point.x(), point.z()));
                    // toIntExact throws ArithmeticException if a sampled height does not fit in an
                    // int.
                    heights.add(Math.toIntExact(y));
                    ownerIndexes.add(index);
                }
            }
        }
        var order = new int[keys.size()];
        for (int index = 0; index < order.length; index++) {
            order[index] = index;
        }
        // Sorting a permutation rather than the lists keeps keys, heights and owners aligned.
        IntArrays.quickSort(order, (a, b) ->
                comparePointKeys(keys.getLong(a), keys.getLong(b)));
        long[] sortedKeys = new long[order.length];
        int[] sortedHeights = new int[order.length];
        int[] sortedOwners = new int[order.length];
        long previous = 0;
        for (int index = 0; index < order.length; index++) {
            int source = order[index];
            long key = keys.getLong(source);
            // The order must be strictly increasing, so equal keys from any owners abort the
            // build. The initial previous value is never compared.
            if (index > 0 && comparePointKeys(previous, key) >= 0) {
                throw new IllegalStateException("C3 lazy compact domain contains duplicate points");
            }
            sortedKeys[index] = key;
            sortedHeights[index] = heights.getInt(source);
            sortedOwners[index] = ownerIndexes.getInt(source);
            previous = key;
        }
        return new LazyFineDomain(sortedKeys, sortedHeights, sortedOwners);
    }

    private static RegionalSettlementPlan.Point lazyFinePoint(
            DynamicRegionalPlanner.ZoneGrid grid,
            int owner,
            int center) {
        return lazyFinePoint(grid.cells(), owner, center);
    }

    /**
     * Center 0 is the owner cell itself. Centers 1..255 map onto a 16x16 lattice at 16-block
     * spacing, with offsets from -128 to +112 on each axis and the zero offset omitted.
     */
    private static RegionalSettlementPlan.Point lazyFinePoint(
            List<DynamicRegionalPlanner.UsableCell> cells,
            int owner,
            int center) {
        Objects.requireNonNull(cells, "C3 lazy fine owner cells");
        if (owner < 0
                || owner >= cells.size()
                || center < 0
                || center >= 256) {
            throw new IllegalArgumentException("invalid C3 lazy fine candidate");
        }
        var anchor = cells.get(owner).point();
        if (center == 0) {
            return anchor;
        }
        int ring = center - 1;
        // Skip slot 136, the zero offset, which is the owner cell itself.
        if (ring >= 136) {
            ring++;
        }
        // The high nibble of ring picks the x column and the low nibble the z row. Center 1 gives
        // ring 0 and offset (-128,-128). Center 137 gives ring 137 and offset (0,+16). Center 255
        // gives ring 255 and offset (+112,+112). addExact throws ArithmeticException on int
        // overflow.
        return new RegionalSettlementPlan.Point(
                Math.addExact(anchor.x(), -128 + (ring >>> 4) * 16),
                Math.addExact(anchor.z(), -128 + (ring & 0xf) * 16));
    }
    private static final class LazyFineSearchAuthority implements LazyC3CandidateSearch.Authority<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> {
        private final DynamicRegionalPlanner.ZoneGrid grid; private final RegionalGridRoutePlanner.RoutingGridView routingGrid; private final PrimitiveRoutingComponentAuthority primitive; private final List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates; private final List<CoarseStencil> stencils; private final int[] expansionOrder; private final Long2ByteOpenHashMap[] supported;
        /**
         * Requires exactly 15 templates with one stencil each, and checks each envelope up front
         * so a bad one fails here with its ordinal. Seeds come first in expansion order, in the
         * order given; seeds not on the grid and repeated seeds are dropped. Every other cell
         * follows in grid index order.
         */
        private LazyFineSearchAuthority(DynamicRegionalPlanner.ZoneGrid grid, RegionalGridRoutePlanner.RoutingGridView routingGrid, PrimitiveRoutingComponentAuthority primitive, List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates, List<CoarseStencil> stencils, List<RegionalSettlementPlan.Point> seeds) { this.grid = Objects.requireNonNull(grid, "C3 lazy search grid"); this.routingGrid = Objects.requireNonNull(routingGrid, "C3 lazy search routing grid"); this.primitive = Objects.requireNonNull(primitive, "C3 lazy search exact authority"); this.templates = List.copyOf(templates); this.stencils = List.copyOf(stencils); if (this.templates.size() != 15 || this.stencils.size() != this.templates.size()) throw new IllegalArgumentException("C3 lazy search needs the complete role schedule"); for (var index = 0; index < this.templates.size(); index++) try { LocalEnvelopeCertificate.measureGeometry(this.templates.get(index).envelope(), 0); } catch (IllegalArgumentException exception) { throw new IllegalStateException("C3_LAZY_TEMPLATE_ENVELOPE_INVALID:ordinal="+index, exception); } this.supported = new Long2ByteOpenHashMap[this.templates.size()]; for (var index = 0; index < this.supported.length; index++) { this.supported[index] = new Long2ByteOpenHashMap(); /* -1 marks a candidate that has not been probed yet */ this.supported[index].defaultReturnValue((byte) -1); } var indexByPoint = new HashMap<RegionalSettlementPlan.Point, Integer>(); for (var index = 0; index < grid.cells().size(); index++) indexByPoint.put(grid.cells().get(index).point(), index); var ordered = new IntArrayList(grid.cells().size()); var used = new BitSet(grid.cells().size()); for (var seed : seeds) { var owner = indexByPoint.get(seed); if (owner != null && !used.get(owner)) { used.set(owner); ordered.add(owner.intValue()); } } for (var owner = 0; owner < grid.cells().size(); owner++) if (!used.get(owner)) ordered.add(owner); this.expansionOrder = ordered.toIntArray(); }
        /**
         * Ranks every grid cell, from 0 to the cell count minus one.
         */
        @Override public int[] ownerOrder(int ordinal, int[] placedOwners, int placedCount) { var owners = new int[grid.cells().size()]; for (var index = 0; index < owners.length; index++) owners[index] = index; return rankedOwners(ordinal, placedOwners, placedCount, owners); }
        @Override public int[] activatedOwnerOrder(int ordinal, int[] placedOwners, int placedCount, int[] ordered) { return rankedOwners(ordinal, placedOwners, placedCount, ordered); }
        /**
         * Ranks owners nearest to the target first, then by the largest clearance from already
         * placed envelopes, then by the higher tie value, then by the lower owner index. The
         * result is a total order, so the same inputs always give the same ranking. With nothing
         * placed, clearance is Long.MAX_VALUE for every owner and does not separate them.
         */
        private int[] rankedOwners(int ordinal, int[] placedOwners, int placedCount, int[] ordered) { if (ordinal < 0 || ordinal >= templates.size() || placedOwners == null || placedCount != ordinal || ordered == null) throw new IllegalArgumentException("C3 lazy owner order escaped its ordinal prefix"); var target = target(placedOwners, placedCount); var envelopes = placed(placedOwners, placedCount); var count = ordered.length; var activeIndexes = new int[count]; var distance = new long[count]; var clearance = new long[count]; var tie = new long[count]; for (var index = 0; index < count; index++) { var owner = ordered[index]; if (owner < 0 || owner >= grid.cells().size()) throw new IllegalArgumentException("C3 lazy owner order escaped its source grid"); activeIndexes[index] = index; var point = grid.cells().get(owner).point(); distance[index] = squaredDistance(point, target); var nearest = Long.MAX_VALUE; for (var placed : envelopes) nearest = Math.min(nearest, placed.squaredDistanceTo(point.x(), point.z())); clearance[index] = nearest; tie[index] = DynamicRegionalPlanner.tie(grid, point.x(), point.z(), ordinal); } IntArrays.quickSort(activeIndexes, (a, b) -> { var result = Long.compare(distance[a], distance[b]); if (result != 0) return result; result = Long.compare(clearance[b], clearance[a]); if (result != 0) return result; result = Long.compare(tie[b], tie[a]); return result != 0 ? result : Integer.compare(ordered[a], ordered[b]); }); var result = new int[count]; for (var index = 0; index < count; index++) result[index] = ordered[activeIndexes[index]]; return result; }
        /**
         * Accepts ordinals from 1 up to the schedule size inclusive. Returns a copy so callers
         * cannot reorder the shared array.
         */
        @Override public int[] expansionOwnerOrder(int ordinal) { if (ordinal < 1 || ordinal > templates.size()) throw new IllegalArgumentException("C3 lazy expansion target escaped its schedule"); return expansionOrder.clone(); }
        /**
         * The page count never exceeds the number of grid cells.
         */
        @Override public int initialOwnerPageCount(int ownerCount) { return Math.min(ownerCount, expansionOrder.length); }
        @Override public boolean finePagesBeforeCoarseCenters() { return true; }
        @Override public boolean upstreamCoarsePhaseComplete() { return true; }
        /**
         * Children are numbered 1 to 255, so child 0 is never offered. The order uses the same
         * keys as owner ranking, with the lower child as the final tie.
         */
        @Override public int[] fineChildOrder(int owner, int ordinal, int[] placedOwners, int placedCount) { if (owner < 0 || owner >= grid.cells().size() || ordinal < 0 || ordinal >= templates.size() || placedOwners == null || placedCount != ordinal) throw new IllegalArgumentException("C3 lazy child order escaped its prefix authority"); var target = target(placedOwners, placedCount); var envelopes = placed(placedOwners, placedCount); var active = new int[255]; var distance = new long[active.length]; var clearance = new long[active.length]; var tie = new long[active.length]; for (var index = 0; index < active.length; index++) { var child = index + 1; active[index] = index; var point = lazyFinePoint(grid, owner, child); distance[index] = squaredDistance(point, target); var nearest = Long.MAX_VALUE; for (var placed : envelopes) nearest = Math.min(nearest, placed.squaredDistanceTo(point.x(), point.z())); clearance[index] = nearest; tie[index] = DynamicRegionalPlanner.tie(grid, point.x(), point.z(), ordinal); } IntArrays.quickSort(active, (a, b) -> { var result = Long.compare(distance[a], distance[b]); if (result != 0) return result; result = Long.compare(clearance[b], clearance[a]); if (result != 0) return result; result = Long.compare(tie[b], tie[a]); return result != 0 ? result : Integer.compare(a, b); }); var result = new int[active.length]; for (var index = 0; index < active.length; index++) result[index] = active[index] + 1; return result; }
        /**
         * The cache byte is 1 for supported, 0 for unsupported and -1 for not yet probed. An
         * ordinal out of range returns false and is never cached.
         */
        @Override public boolean cheapSupported(int ordinal, int key) { if (ordinal < 0 || ordinal >= templates.size()) return false; var cache = supported[ordinal]; var cached = cache.get(key); if (cached >= 0) return cached == 1; var point = point(key); var result = supports(point.x(), point.z(), stencils.get(ordinal), Set.of(), routingGrid); cache.put(key, result ? (byte)1 : 0); return result; }
        /**
         * The candidate envelope must keep a minimum gap of 96 from every placed envelope, and
         * each placed key is paired with the template of its own position.
         */
        @Override public boolean cheapCompatible(int ordinal, int key, int[] placedOwners, int placedCount) { if (!cheapSupported(ordinal, key) || placedOwners == null || placedCount != ordinal) return false; var point = point(key); var envelope = templates.get(ordinal).envelope().at(point.x(), point.z()); for (var index = 0; index < placedCount; index++) { var placed = point(placedOwners[index]); if (!envelope.hasMinimumGap(templates.get(index).envelope().at(placed.x(), placed.z()), 96)) return false; } return true; }
        /**
         * Validates that depth lies within both the schedule and the proposal, then reports -1.
         */
        @Override public int terminalConflictDepth(int[] owners, int depth) { if (owners == null || depth < 1 || depth > templates.size() || owners.length < depth) throw new IllegalArgumentException("C3 lazy terminal escaped its complete proposal"); return -1; }
        @Override public long revision() { return primitive.exactLocalPlacementUnaryAuthorityRevision(); }
        /**
         * The revision is read after the preflight, so a revision change during the call, or a
         * result for another zone, ordinal, template or point, throws instead of yielding a
         * decision.
         */
        @Override public LazyC3CandidateSearch.ExactDecision<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> exact(int ordinal, int key, int[] placedOwners, int placedCount) { var point = point(key); var template = templates.get(ordinal); var result = Objects.requireNonNull(primitive.exactLocalPlacementUnaryPreflight(grid.zone(), ordinal, template.evidence(), template.envelope(), template.gateway(), point), "C3 lazy exact unary result"); var revision = revision(); if (!result.matches(grid.zone(), ordinal, template.evidence().templateHash(), point) || result.routingAuthorityRevision() != revision) throw new IllegalStateException("C3 lazy exact unary result escaped its request revision"); return result.accepted() ? LazyC3CandidateSearch.ExactDecision.accept(revision, result) : LazyC3CandidateSearch.ExactDecision.reject(revision, result.failure()); }
        private int owner(int key) { var owner = LazyC3CandidateSearch.ownerIndex(key); if (owner < 0 || owner >= grid.cells().size()) throw new IllegalArgumentException("C3 lazy candidate escaped its owner grid"); return owner; }
        private RegionalSettlementPlan.Point point(int key) { return lazyFinePoint(grid, owner(key), LazyC3CandidateSearch.childIndex(key)); }
        /**
         * With nothing placed, the target is the preferred capital. Otherwise it is the cell whose
         * nearest placed envelope is farthest away, with ties going to the smaller x, then the
         * smaller z. Starting at -1 makes the first cell always replace the default, which needs a
         * non-empty grid.
         */
        private RegionalSettlementPlan.Point target(int[] owners, int placedCount) { if (placedCount == 0) return grid.preferredCapital(); var envelopes = placed(owners, placedCount); var selected = grid.cells().getFirst().point(); var selectedDistance = -1L; for (var cell : grid.cells()) { var point = cell.point(); var distance = Long.MAX_VALUE; for (var envelope : envelopes) distance = Math.min(distance, envelope.squaredDistanceTo(point.x(), point.z())); if (distance > selectedDistance || distance == selectedDistance && (point.x() < selected.x() || point.x() == selected.x() && point.z() < selected.z())) { selected = point; selectedDistance = distance; } } return selected; }
        /**
         * Entries of owners are candidate keys, not owner indexes, and are decoded to points.
         * Position i uses template i, so the array must hold the placed prefix in ordinal order.
         */
        private LocalPlaceEnvelope.PlacedEnvelope[] placed(int[] owners, int placedCount) { var result = new LocalPlaceEnvelope.PlacedEnvelope[placedCount]; for (var index = 0; index < placedCount; index++) { var placed = point(owners[index]); result[index] = templates.get(index).envelope().at(placed.x(), placed.z()); } return result; }
        /**
         * Exact arithmetic throws ArithmeticException on overflow instead of wrapping. For
         * example, (3,4) to (0,0) gives 9 + 16 = 25.
         */
        private static long squaredDistance(RegionalSettlementPlan.Point first, RegionalSettlementPlan.Point second) { var dx = Math.subtractExact((long)first.x(), second.x()); var dz = Math.subtractExact((long)first.z(), second.z()); return Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz)); }
        private static int lazyCeilDistance(long distance) { if (distance < 0L) throw new IllegalArgumentException("negative C3 lazy squared distance"); var result = (long)Math.sqrt(distance); while (Math.multiplyExact(result, result) > distance) result--; while (result < 5656L && Math.multiplyExact(result + 1L, result + 1L) <= distance) result++; return Math.toIntExact(Math.multiplyExact(result, result) == distance ? result : result + 1L); }
    }

    /**
     * Only templates with a trader role are checked. Each one must be among the scheduled variants
     * of its ordinal, and its stencil is taken at the same variant index. Returns false at the
     * first trader template with no survivor, and true when none are present.
     */
    private static boolean allSelectedTraderPartitionsHaveSurfaceSurvivor(List<BroadPlacement> broad, List<DynamicRegionalPlanner.UsableCell> components, ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants, ArrayList<List<CoarseStencil>> stencils, Set<RegionalSettlementPlan.Point> dryPoints, RegionalGridRoutePlanner.RoutingGridView routingGrid, ExactTraderSurfaceMask mask) { Objects.requireNonNull(broad, "selected C3 broad placements"); Objects.requireNonNull(components, "selected C3 component candidates"); Objects.requireNonNull(scheduledVariants, "scheduled C3 variants"); Objects.requireNonNull(stencils, "scheduled C3 stencils"); Objects.requireNonNull(dryPoints, "selected C3 dry points"); Objects.requireNonNull(mask, "exact trader-surface mask"); for (var placement : broad) { var template = placement.template(); if (template.identity().traderRole() == RegionalSettlementPlan.TraderRole.NONE) continue; var ordinal = template.identity().ordinal(); var index = scheduledVariants.get(ordinal).indexOf(template); if (index < 0) throw new IllegalStateException("selected C3 trader template escaped its scheduled variants"); if (!mask.hasSurvivor(template, components, stencils.get(ordinal).get(index), dryPoints, routingGrid)) return false; } return true; }

    enum FineFailureStage {
        AUTHORITY_MISSING,
        RAW_DOMAIN_INSUFFICIENT,
        COMPONENT_PROOF_MISSING,
        COVERAGE_INSUFFICIENT,
        REQUIRED_SUPPORT_EMPTY,
        REQUIRED_TRADER_SURFACE_EMPTY,
        MINIMUM_SPATIAL_PREFIX_MISSING
    }

    private static FineRefinementAttempt refineMinimumPrefixAtSixteenBlocks(
            long userSeed,
            DynamicRegionalPlanner.ZoneGrid parentGrid,
            RegionalGridRoutePlanner.RoutingGridView localRoutingView,
            RuntimeAssetCatalog.Snapshot assets,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> familyTemplates,
            ArrayList<List<CoarseStencil>> familyBroadStencils,
            boolean[] probeAttempted,
            int coarseIndex,
            int requestedLocalRoutingStep,
            ExactTraderSurfaceMask exactTraderSurfaceMask,
            ExactLocalPlacementUnaryMask exactLocalPlacementUnaryMask,
            boolean recordWitness) {
        // A missing authority or missing unary mask is reported as a failed attempt, while a wrong
        // grid step or an oversized parent grid throws.
        if (!(localRoutingView instanceof PrimitiveRoutingComponentAuthority authority)) {
            return new FineRefinementAttempt(null, new FineFailureEvidence(
                    FineFailureStage.AUTHORITY_MISSING, -1, -1, 0, 0, -1, -1, 0L, 0L, 0L, null));
        }
        if (exactLocalPlacementUnaryMask == null
                || !authority.hasExactLocalPlacementUnaryPreflightAuthority()) {
            return new FineRefinementAttempt(null, new FineFailureEvidence(
                    FineFailureStage.AUTHORITY_MISSING, -1, -1, 0, 0, -1, -1, 0L, 0L, 0L, null));
        }
        if (parentGrid.gridStepBlocks() != 256) {
            throw new IllegalStateException(
                    "C3_FINE_ANCHOR_REFINEMENT_REQUIRES_256_GRID:step="
                            + parentGrid.gridStepBlocks());
        }
        if (parentGrid.cells().size() > 5025) {
            throw new IllegalStateException("C3_FINE_ANCHOR_PARENT_BOUND_EXCEEDED:parents="
                    + parentGrid.cells().size()
                    + ";bound=5025");
        }

        // Rebuild every family's stencils as support stencils before reloading its variants.
        for (int family = 0; family < familyTemplates.size(); family++) {
            // The family's broad stencils are replaced in place by support stencils before its
            // variants are reloaded in SUPPORT_REQUIRED mode. The probes built below read these
            // replaced lists.
            familyBroadStencils.set(family, familyTemplates.get(family).stream()
                    .map(template -> coarseSupportStencil(template.envelope(), coarseIndex))
                    .toList());
            loadAuthoredVariants(userSeed, parentGrid.zone(), family, assets,
                    familyTemplates, familyBroadStencils, probeAttempted, coarseIndex,
                    requestedLocalRoutingStep, BroadStencilMode.SUPPORT_REQUIRED);
        }

        // Gateway offsets and probes are derived from the templates as they stand after every
        // family has been reloaded.
        long[] fineGatewayPortOffsets = fineGatewayPortOffsets(familyTemplates,
                requestedLocalRoutingStep);
        List<FineHamletProbe> fineHamletProbes = fineHamletProbes(
                familyTemplates, familyBroadStencils, fineGatewayPortOffsets,
                requestedLocalRoutingStep);
        // One support budget and one route budget are shared by anchor enumeration and by every
        // component tried below. Work spent on early components reduces what later ones may use.
        FineSupportWorkBudget fineSupportWorkBudget =
                new FineSupportWorkBudget(50000000L);
        FineRouteComponentWorkBudget fineRouteWorkBudget =
                new FineRouteComponentWorkBudget(50000000L);
        FineRawDomain rawDomain = enumerateFineAnchors(parentGrid, localRoutingView,
                fineHamletProbes, fineGatewayPortOffsets.length, fineSupportWorkBudget);
        // At least 7 raw anchors are required. Each component domain below must likewise cover at
        // least 7 cells.
        if (rawDomain.pointKeys().length < 7) {
            return new FineRefinementAttempt(null, new FineFailureEvidence(
                    FineFailureStage.RAW_DOMAIN_INSUFFICIENT, -1, -1,
                    rawDomain.pointKeys().length, 0, -1, -1, 0L, 0L, 0L, null));
        }
        // The proof covers every fine anchor plus every parent cell point, without duplicates.
        long[] proofKeys = fineProofKeys(rawDomain, parentGrid.cells());
        RegionalGridRoutePlanner.CertifiedSiteComponents components =
                authority.certifiedSiteComponents(proofKeys,
                        10, proofKeys.length);
        if (components == null) {
            return new FineRefinementAttempt(null, new FineFailureEvidence(
                    FineFailureStage.COMPONENT_PROOF_MISSING, -1, -1,
                    rawDomain.pointKeys().length, 0, -1, -1, 0L, 0L, 0L, null));
        }
        // A non-exhaustive proof is accepted only if every proof key falls in one single positive
        // component. Otherwise this throws instead of returning failure evidence.
        requireCompleteFineProof(proofKeys, components);

        // The domain is replaced by its witness-bearing form before components are ordered and
        // split into per-component domains.
        rawDomain = retainFineHamletGatewayWitnesses(rawDomain, fineGatewayPortOffsets,
                components, authority, fineRouteWorkBudget);

        List<FineComponent> components16 = orderedFineComponents(
                rawDomain, parentGrid.cells(), parentGrid.preferredCapital(), components);
        FineFailureAccumulator failureAccumulator = new FineFailureAccumulator();
        // Components are tried in order and the first successful selection wins. Each failure is
        // accumulated so the primary evidence can be reported if none succeeds.
        for (int index = 0; index < components16.size(); index++) {
            FineComponent component = components16.get(index);
            FineComponentDomain domain = FineComponentDomain.create(
                    rawDomain, component.rawIndexes(), parentGrid.cells());
            if (domain.coverageCells().size() < 7) {
                failureAccumulator.record(new FineFailureEvidence(
                        FineFailureStage.COVERAGE_INSUFFICIENT, index,
                        component.componentId(), domain.pointKeys().length,
                        domain.coverageCells().size(), -1, -1, 0L, 0L, 0L, null));
                continue;
            }

            FineSelectionAttempt selection = selectFineBroadPlacements(
                    parentGrid, localRoutingView, authority, familyTemplates,
                    familyBroadStencils, index, component, domain, fineGatewayPortOffsets,
                    fineSupportWorkBudget, fineRouteWorkBudget, exactTraderSurfaceMask,
                    exactLocalPlacementUnaryMask, recordWitness);
            if (selection.result() != null) {
                return new FineRefinementAttempt(selection.result(), null);
            }
            failureAccumulator.record(selection.failure());
        }
        // An empty accumulator means no component existed at all. This case is reported as
        // insufficient coverage with index -1.
        if (!failureAccumulator.isEmpty()) {
            return new FineRefinementAttempt(null, failureAccumulator.primaryEvidence());
        }
        // No component was available to record evidence.
        return new FineRefinementAttempt(null, new FineFailureEvidence(
                FineFailureStage.COVERAGE_INSUFFICIENT, -1, -1,
                rawDomain.pointKeys().length, 0, -1, -1, 0L, 0L, 0L, null));
    }

    private record FineSelectionAttempt(
            FineBroadResult result,
            FineFailureEvidence failure) {
        private FineSelectionAttempt {
            // Exactly one of result and failure must be present.
            if ((result == null) == (failure == null)) {
                throw new IllegalArgumentException("invalid C3 fine selection attempt");
            }
        }
    }

    static FineRawDomain enumerateFineAnchors(
            DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView view,
            List<CoarseStencil> hamletStencils) {
        // Uses the same 50000000-unit support budget as the refinement path.
        return enumerateFineAnchors(grid, view, hamletStencils,
                new FineSupportWorkBudget(50000000L));
    }

    static FineRawDomain enumerateFineAnchors(
            DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView view,
            List<CoarseStencil> hamletStencils,
            FineSupportWorkBudget workBudget) {
        List<CoarseStencil> supplied = hamletStencils == null
                ? List.of()
                : List.copyOf(hamletStencils);
        List<FineHamletProbe> probes = new ArrayList<>(supplied.size());
        for (CoarseStencil stencil : supplied) {
            // Every supplied stencil is treated as gateway signature 0, so this overload
            // enumerates with a single signature.
            probes.add(new FineHamletProbe(stencil, 0));
        }
        return enumerateFineAnchors(grid, view, probes, 1, workBudget);
    }

    private static FineRawDomain enumerateFineAnchors(
            DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView view,
            List<FineHamletProbe> probes,
            int signatureCount,
            FineSupportWorkBudget workBudget) {
        Objects.requireNonNull(grid, "C3 fine parent grid");
        Objects.requireNonNull(view, "C3 fine routing grid");
        Objects.requireNonNull(workBudget, "C3 fine support work budget");
        List<FineHamletProbe> requestedProbes =
                probes == null ? List.of() : List.copyOf(probes);
        // The parent grid must use 256-block cells and the view must use 16-block cells, which
        // matches the 16 x 16 anchor window. Signature counts are limited to the same 480 as
        // FineHamletProbe and the port collection.
        if (grid.gridStepBlocks() != 256
                || view.gridStepBlocks() != 16
                || requestedProbes.isEmpty()
                || signatureCount < 1
                || signatureCount > 480) {
            throw new IllegalArgumentException("invalid C3 fine anchor source");
        }
        if (grid.cells().size() > 5025) {
            throw new IllegalStateException("C3_FINE_ANCHOR_PARENT_BOUND_EXCEEDED:parents="
                    + grid.cells().size()
                    + ";bound=5025");
        }
        requireFineParentLattice(grid.cells());
        int exactCandidateBound = Math.multiplyExact(
                grid.cells().size(), 256);
        LongOpenHashSet seenPoints =
                new LongOpenHashSet(exactCandidateBound);
        LongArrayList points = new LongArrayList();
        IntArrayList surfaceYs = new IntArrayList();
        IntArrayList parents = new IntArrayList();
        BitSet hamletSupported = new BitSet();
        BitSet[] hamletSupportedBySignature = new BitSet[signatureCount];
        for (int index = 0; index < hamletSupportedBySignature.length; index++) {
            hamletSupportedBySignature[index] = new BitSet();
        }
        // Per-parent buffers for the 16 x 16 fine anchors around one parent cell.
        long[] parentPointKeys = new long[256];
        int[] parentSurfaceYs = new int[256];
        boolean[] parentHamlet = new boolean[256];
        // Each anchor keeps its supported gateway signatures as a row of 64-bit words.
        int signatureWords = Math.floorDiv(signatureCount + 63, 64);
        long[] parentHamletSignatures = new long[Math.multiplyExact(
                256, signatureWords)];
        for (int parentIndex = 0; parentIndex < grid.cells().size(); parentIndex++) {
            DynamicRegionalPlanner.UsableCell parent = grid.cells().get(parentIndex);
            int centerX = parent.point().x();
            int centerZ = parent.point().z();
            int parentAnchorCount = 0;
            boolean parentHasHamlet = false;
            // Offsets -128..112 in steps of 16 give 16 columns and 16 rows, which is 256 anchors
            // per parent. This matches the 256-entry buffers and exactly tiles the parent's
            // 256-block cell.
            for (int dx = -128; dx <= 112; dx += 16) {
                int x = Math.addExact(centerX, dx);
                for (int dz = -128; dz <= 112; dz += 16) {
                    int z = Math.addExact(centerZ, dz);
                    long point = pointKey(x, z);
                    // A point already taken by an earlier parent is skipped before any sampling or
                    // budget charge, so each fine point belongs to the first parent that reaches
                    // it. Points with no surface are also marked seen and are never retried.
                    if (!seenPoints.add(point)) {
                        continue;
                    }
                    workBudget.record();
                    long surfaceY = view.sampleSurfaceY(x, z);
                    // Long.MIN_VALUE marks a point with no sampled surface. Such a point takes no
                    // buffer slot and is never an anchor.
                    if (surfaceY == Long.MIN_VALUE) {
                        continue;
                    }
                    boolean hamlet = false;
                    int signatureBase = Math.multiplyExact(
                            parentAnchorCount, signatureWords);
                    for (FineHamletProbe probe : requestedProbes) {
                        if (supports(x, z, probe.stencil(), Set.of(), view,
                                workBudget)) {
                            hamlet = true;
                            int signatureIndex = probe.gatewaySignatureIndex();
                            // Signature i lives in word i >>> 6, bit i & 63 of this anchor's row.
                            // For example, signature 70 sets bit 6 of word 1.
                            parentHamletSignatures[
                                    signatureBase + (signatureIndex >>> 6)]
                                    |= 1L << (signatureIndex & 63);
                        }
                    }
                    parentPointKeys[parentAnchorCount] = point;
                    // This throws if a sampled surface height does not fit in an int.
                    parentSurfaceYs[parentAnchorCount] = Math.toIntExact(surfaceY);
                    parentHamlet[parentAnchorCount] = hamlet;
                    parentAnchorCount++;
                    parentHasHamlet |= hamlet;
                }
            }
            // Only parents with at least one Hamlet-supported anchor contribute anchors.
            if (parentHasHamlet) {
                // The bound is 5025 parents times 256 anchors, which is 1286400, so it can only be
                // hit if the parent bound is raised.
                if ((long) points.size() + parentAnchorCount > 1286400L) {
                    throw new IllegalStateException("C3_FINE_ANCHOR_BOUND_EXCEEDED"
                            + ":candidates="
                            + ((long) points.size() + parentAnchorCount)
                            + ";bound=1286400");
                }
                for (int anchor = 0; anchor < parentAnchorCount; anchor++) {
                    int candidateIndex = points.size();
                    points.add(parentPointKeys[anchor]);
                    surfaceYs.add(parentSurfaceYs[anchor]);
                    parents.add(parentIndex);
                    if (parentHamlet[anchor]) {
                        hamletSupported.set(candidateIndex);
                        int signatureBase = Math.multiplyExact(anchor, signatureWords);
                        for (int word = 0; word < signatureWords; word++) {
                            long matches = parentHamletSignatures[signatureBase + word];
                            while (matches != 0L) {
                                int bit = Long.numberOfTrailingZeros(matches);
                                hamletSupportedBySignature[
                                        (word << 6) + bit].set(candidateIndex);
                                matches &= matches - 1L;
                            }
                        }
                    }
                }
                // The buffer is cleared only after a parent that kept anchors. Signature bits are
                // set only when an anchor is Hamlet-supported, which also sets parentHasHamlet, so
                // a parent with no Hamlet support leaves the buffer all zero for the next parent.
                Arrays.fill(parentHamletSignatures, 0L);
            }
        }
        int[] order = new int[points.size()];
        for (int index = 0; index < order.length; index++) {
            order[index] = index;
        }
        // Candidates are ordered by point key so the returned arrays do not depend on the parent
        // iteration order. The index permutation keeps all parallel arrays aligned.
        IntArrays.quickSort(order, (left, right) -> comparePointKeys(
                points.getLong(left), points.getLong(right)));
        long[] sortedPoints = new long[order.length];
        int[] sortedSurfaceYs = new int[order.length];
        int[] sortedParents = new int[order.length];
        BitSet sortedHamletSupported = new BitSet(order.length);
        BitSet[] sortedHamletBySignature =
                new BitSet[signatureCount];
        for (int index = 0; index < sortedHamletBySignature.length; index++) {
            sortedHamletBySignature[index] = new BitSet();
        }
        for (int index = 0; index < order.length; index++) {
            int source = order[index];
            sortedPoints[index] = points.getLong(source);
            sortedSurfaceYs[index] = surfaceYs.getInt(source);
            sortedParents[index] = parents.getInt(source);
            if (hamletSupported.get(source)) {
                sortedHamletSupported.set(index);
            }
            // Every signature set is probed for every candidate, so this costs points times
            // signatures.
            for (int signatureIndex = 0;
                    signatureIndex < sortedHamletBySignature.length;
                    signatureIndex++) {
                if (hamletSupportedBySignature[signatureIndex].get(source)) {
                    sortedHamletBySignature[signatureIndex].set(index);
                }
            }
        }
        return new FineRawDomain(sortedPoints, sortedSurfaceYs,
                sortedParents, sortedHamletSupported, sortedHamletBySignature);
    }

    private static List<FineHamletProbe> fineHamletProbes(
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> familyTemplates,
            ArrayList<List<CoarseStencil>> familyBroadStencils,
            long[] fineGatewayPortOffsets,
            int requestedLocalRoutingStep) {
        ArrayList<FineHamletProbe> probes = new ArrayList<>();
        // Only families at index 4 and 5 supply Hamlet probes, so familyTemplates must hold at
        // least six families.
        for (int family : List.of(4, 5)) {
            List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates =
                    familyTemplates.get(family);
            List<CoarseStencil> stencils = familyBroadStencils.get(family);
            for (int index = 0; index < templates.size(); index++) {
                // A probe's signature index is its port's position in the sorted offset array. A
                // port absent from that array throws.
                int gatewayIndex = indexOfPointKey(fineGatewayPortOffsets,
                        fineGatewayPortOffset(templates.get(index),
                                requestedLocalRoutingStep));
                if (gatewayIndex < 0) {
                    throw new IllegalStateException(
                            "C3 fine Hamlet gateway escaped its signature authority");
                }
                probes.add(new FineHamletProbe(stencils.get(index), gatewayIndex));
            }
        }
        return List.copyOf(probes);
    }

    static FineRawDomain retainFineHamletGatewayWitnesses(
            FineRawDomain domain,
            long[] fineGatewayPortOffsets,
            RegionalGridRoutePlanner.CertifiedSiteComponents components,
            PrimitiveRoutingComponentAuthority authority,
            FineRouteComponentWorkBudget routeWorkBudget) {
        Objects.requireNonNull(components, "C3 fine Hamlet component proof");
        BitSet hamletComponentSites = new BitSet();
        for (int index = 0; index < domain.pointKeys().length; index++) {
            long point = domain.pointKeys()[index];
            // Only a positive component id counts as membership; 0 or below means the site is
            // outside the proof.
            if (components.componentId(keyX(point), keyZ(point)) > 0) {
                hamletComponentSites.set(index);
            }
        }

        // This counts, per signature, the sites that are both Hamlet-supported for that signature
        // and inside a positive 16-block component.
        long requestedTranslations = 0L;
        for (BitSet signatureSupport : domain.hamletSupportedBySignature) {
            requestedTranslations = Math.addExact(requestedTranslations,
                    cardinalityOfIntersection(signatureSupport,
                            hamletComponentSites));
        }
        // Check the translation work against the budget before building the per-signature sets.
        routeWorkBudget.requireAdditional(
                Math.multiplyExact(requestedTranslations, 2L),
                "translations");

        BitSet[] components16BySignature =
                new BitSet[domain.hamletSupportedBySignature.length];
        for (int index = 0; index < components16BySignature.length; index++) {
            BitSet support =
                    (BitSet) domain.hamletSupportedBySignature[index].clone();
            support.and(hamletComponentSites);
            components16BySignature[index] = support;
        }
        // With nothing to translate, the domain still gets one non-null, empty witness set per
        // signature, so callers can index every signature.
        if (requestedTranslations == 0L) {
            BitSet[] emptyWitnesses =
                    new BitSet[components16BySignature.length];
            Arrays.setAll(emptyWitnesses, ignored -> new BitSet());
            return domain.withHamletGatewayWitnesses(new BitSet(), emptyWitnesses);
        }
        // The charge is only recorded once translations are known to be non-zero, so an empty
        // request costs nothing.
        routeWorkBudget.record(
                Math.multiplyExact(requestedTranslations, 2L),
                "translations");
        PrimitiveRoutingComponentAuthority.TranslatedComponentProof translated =
                certifiedFineGatewayComponents(authority, domain.pointKeys(),
                        fineGatewayPortOffsets, components16BySignature,
                        routeWorkBudget, true);
        BitSet hamletWitness = new BitSet();
        BitSet[] witnessesBySignature =
                new BitSet[components16BySignature.length];
        for (int signature = 0; signature < components16BySignature.length; signature++) {
            BitSet witnesses = new BitSet();
            for (int site = components16BySignature[signature].nextSetBit(0); site >= 0;
                    site = components16BySignature[signature].nextSetBit(site + 1)) {
                // A site stays a witness only if the translated gateway port lands in the same
                // positive component as the site itself.
                if (translated.samePositiveComponent(signature, site)) {
                    witnesses.set(site);
                    hamletWitness.set(site);
                }
            }
            witnessesBySignature[signature] = witnesses;
        }
        return domain.withHamletGatewayWitnesses(hamletWitness,
                witnessesBySignature);
    }

    private static int cardinalityOfIntersection(BitSet left, BitSet right) {
        // The set with the smaller highest bit is iterated, which is not necessarily the one with
        // fewer set bits.
        BitSet smaller = left.length() <= right.length() ? left : right;
        BitSet other = smaller == left ? right : left;
        int intersection = 0;
        for (int index = smaller.nextSetBit(0); index >= 0;
                index = smaller.nextSetBit(index + 1)) {
            if (other.get(index)) {
                intersection++;
            }
        }
        return intersection;
    }

    private record FineHamletProbe(CoarseStencil stencil, int gatewaySignatureIndex) {
        private FineHamletProbe {
            Objects.requireNonNull(stencil, "C3 fine Hamlet stencil");
            if (gatewaySignatureIndex < 0
                    || gatewaySignatureIndex >= 480) {
                throw new IllegalArgumentException(
                        "invalid C3 fine Hamlet gateway signature");
            }
        }
    }

    private static void requireFineParentLattice(
            List<DynamicRegionalPlanner.UsableCell> cells) {
        if (cells.isEmpty()) {
            throw new IllegalArgumentException(
                    "C3 fine anchor source has no parent cells");
        }
        RegionalSettlementPlan.Point first = cells.getFirst().point();
        int compatibleX = Math.floorMod(first.x(), 256);
        int compatibleZ = Math.floorMod(first.z(), 256);
        for (DynamicRegionalPlanner.UsableCell cell : cells) {
            int x = cell.point().x();
            int z = cell.point().z();
            if (Math.floorMod(x, 16) != 0
                    || Math.floorMod(z, 16) != 0) {
                throw new IllegalStateException(
                        "C3_FINE_ANCHOR_PARENT_MISALIGNED:point=" + x + "," + z);
            }
            // Every parent must share the first parent's position modulo 256, so parents sit on
            // one 256-block lattice. Their 16 x 16 anchor windows then tile without overlap.
            if (Math.floorMod(x, 256) != compatibleX
                    || Math.floorMod(z, 256) != compatibleZ) {
                throw new IllegalStateException(
                        "C3_FINE_ANCHOR_PARENT_PHASE_MISMATCH:first="
                                + first.x() + "," + first.z()
                                + ";point=" + x + "," + z);
            }
        }
    }

    private static long[] fineGatewayPortOffsets(
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> familyTemplates,
            int requestedLocalRoutingStep) {
        // A port is the gateway point moved one 16-block step outward. For example, relative point
        // (32, -48) with outward step (1, 0) gives port (48, -48).
        if (requestedLocalRoutingStep != 16) {
            throw new IllegalArgumentException(
                    "C3 fine gateway ports require the 16-block routing grid");
        }
        LongOpenHashSet ports = new LongOpenHashSet();
        for (List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates
                : familyTemplates) {
            for (C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template : templates) {
                LocalPlaceGateway gateway = template.gateway();
                LocalPlaceGateway.Outward outward = gateway.outward();
                int portX = Math.addExact(gateway.relativePoint().x(),
                        Math.multiplyExact(outward.stepX(),
                                requestedLocalRoutingStep));
                int portZ = Math.addExact(gateway.relativePoint().z(),
                        Math.multiplyExact(outward.stepZ(),
                                requestedLocalRoutingStep));
                if (Math.floorMod(portX, 16) != 0
                        || Math.floorMod(portZ, 16) != 0) {
                    throw new IllegalStateException(
                            "C3_FINE_GATEWAY_PORT_MISALIGNED:offset="
                                    + portX + "," + portZ);
                }
                ports.add(pointKey(portX, portZ));
                // Identical ports share one signature, and only more than 480 distinct ports fail.
                if (ports.size() > 480) {
                    throw new IllegalStateException(
                            "C3_FINE_ROUTE_COMPONENT_PERFORMANCE_BLOCKER"
                                    + ":phase=signatures"
                                    + ";signatures=" + ports.size()
                                    + ";bound=480");
                }
            }
        }
        long[] values = ports.toLongArray();
        // Sorting fixes each port's signature index independently of hash-set order.
        LongArrays.quickSort(values, C3LocalPlaceCatalog::comparePointKeys);
        return values;
    }

    private static long[] fineProofKeys(FineRawDomain domain,
            List<DynamicRegionalPlanner.UsableCell> cells) {
        LongOpenHashSet keys = new LongOpenHashSet(
                domain.pointKeys().length + cells.size());
        LongArrayList ordered = new LongArrayList(
                domain.pointKeys().length + cells.size());
        for (long key : domain.pointKeys()) {
            keys.add(key);
            ordered.add(key);
        }
        for (DynamicRegionalPlanner.UsableCell cell : cells) {
            long key = pointKey(cell.point().x(), cell.point().z());
            if (keys.add(key)) {
                ordered.add(key);
            }
        }
        long[] values = ordered.toLongArray();
        LongArrays.quickSort(values, C3LocalPlaceCatalog::comparePointKeys);
        return values;
    }

    private static void requireCompleteFineProof(
            long[] proofKeys,
            RegionalGridRoutePlanner.CertifiedSiteComponents components) {
        // An exhaustive proof is accepted without checking individual keys.
        if (components.exhaustive()) {
            return;
        }
        int representative = 0;
        for (long key : proofKeys) {
            int component = components.componentId(keyX(key), keyZ(key));
            if (component <= 0) {
                throw new IllegalArgumentException(
                        "non-exhaustive fine routing proof contains a missing site");
            }
            // A representative of 0 means "not yet set". This works because every accepted
            // component id is positive.
            if (representative == 0) {
                representative = component;
            } else if (representative != component) {
                throw new IllegalArgumentException(
                        "non-exhaustive fine routing proof has multiple components");
            }
        }
    }

    // Groups raw points by the certified component shared with their owner cell. Prefer the largest
    // owner coverage, then the nearest point to the preferred Capital, then stable point keys.
    static List<FineComponent> orderedFineComponents(
            FineRawDomain domain,
            List<DynamicRegionalPlanner.UsableCell> owners,
            RegionalSettlementPlan.Point preferred,
            RegionalGridRoutePlanner.CertifiedSiteComponents components
    ) {
        Objects.requireNonNull(domain, "C3 raw fine domain");
        List<DynamicRegionalPlanner.UsableCell> ownerList = List.copyOf(
                Objects.requireNonNull(owners, "C3 fine component owners"));
        Objects.requireNonNull(preferred, "C3 fine preferred Capital");
        Objects.requireNonNull(components, "C3 fine component proof");
        long[] annotated = new long[domain.pointKeys().length];
        int annotatedCount = 0;
        for (int raw = 0; raw < domain.pointKeys().length; raw++) {
            long key = domain.pointKeys()[raw];
            int component = components.componentId(keyX(key), keyZ(key));
            int parent = domain.parentIndexes()[raw];
            // Every raw point's parent must be a valid index into the owner list.
            if (parent < 0 || parent >= ownerList.size()) {
                throw new IllegalArgumentException(
                        "C3 raw fine owner escaped its 256-cell authority");
            }
            DynamicRegionalPlanner.UsableCell owner = ownerList.get(parent);
            int ownerComponent = components.componentId(owner.point().x(), owner.point().z());
            // Points in component 0 or below never enter any group. Neither do points whose
            // component differs from their owner cell's.
            if (component > 0 && component == ownerComponent) {
                // Packs the component id into the high 32 bits and the raw index into the low 32,
                // so one sort groups points by component and keeps raw order inside each group.
                // Component 3, raw 5 becomes 0x0000_0003_0000_0005. Only positive ids reach here,
                // so the signed sort follows id order.
                annotated[annotatedCount++] = ((long) component << 32)
                        | (raw & 0xFFFF_FFFFL);
            }
        }
        LongArrays.quickSort(annotated, 0, annotatedCount);
        ArrayList<FineComponent> result = new ArrayList<>();
        BitSet ownerBits = new BitSet(ownerList.size());
        // The accessor returns a copy, so it is taken once outside the group loop.
        BitSet hamletSupported = domain.hamletSupported();
        for (int start = 0; start < annotatedCount;) {
            int component = (int) (annotated[start] >>> 32);
            int end = start + 1;
            while (end < annotatedCount && (int) (annotated[end] >>> 32) == component) {
                end++;
            }
            // Fewer than seven points cannot reach seven distinct owners, so the group is skipped
            // before any owner counting.
            if (end - start < 7) {
                start = end;
                continue;
            }
            // A component needs at least seven distinct owners that carry Hamlet support.
            ownerBits.clear();
            for (int index = start; index < end; index++) {
                // Casting to int keeps the low 32 bits, which is the raw index packed above.
                int raw = (int) annotated[index];
                if (hamletSupported.get(raw)) {
                    ownerBits.set(domain.parentIndexes()[raw]);
                }
            }
            int ownerCoverage = ownerBits.cardinality();
            if (ownerCoverage < 7) {
                start = end;
                continue;
            }
            // The group keeps every point whose owner is covered, including points that carry no
            // Hamlet support themselves. The count sizes the array exactly for the second pass.
            int rawCount = 0;
            for (int index = start; index < end; index++) {
                int raw = (int) annotated[index];
                if (ownerBits.get(domain.parentIndexes()[raw])) {
                    rawCount++;
                }
            }
            int[] rawIndexes = new int[rawCount];
            for (int index = start, target = 0; index < end; index++) {
                int raw = (int) annotated[index];
                if (ownerBits.get(domain.parentIndexes()[raw])) {
                    rawIndexes[target++] = raw;
                }
            }
            // Squared distance is taken in long with exact arithmetic, so an overflow throws
            // instead of wrapping. A point at dx 3, dz 4 gives 25.
            long nearest = Long.MAX_VALUE;
            for (int raw : rawIndexes) {
                int x = keyX(domain.pointKeys()[raw]);
                int z = keyZ(domain.pointKeys()[raw]);
                long dx = (long) x - preferred.x();
                long dz = (long) z - preferred.z();
                nearest = Math.min(nearest, Math.addExact(
                        Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz)));
            }
            result.add(new FineComponent(
                    component, rawIndexes, ownerCoverage, nearest,
                    domain.pointKeys()[rawIndexes[0]]));
            start = end;
        }
        // Coverage is reversed to put the largest first. Nearest distance and first point key then
        // ascend.
        result.sort(Comparator.comparingInt(FineComponent::coverageOwnerCount)
                .reversed()
                .thenComparingLong(FineComponent::nearestPreferredSquared)
                .thenComparing((left, right) -> comparePointKeys(
                        left.firstPointKey(), right.firstPointKey())));
        return List.copyOf(result);
    }

    private static FineSelectionAttempt selectFineBroadPlacements(
            DynamicRegionalPlanner.ZoneGrid zones,
            RegionalGridRoutePlanner.RoutingGridView view,
            PrimitiveRoutingComponentAuthority primitiveAuthority,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> groups,
            ArrayList<List<CoarseStencil>> groupStencils,
            int coverageIndex,
            FineComponent component,
            FineComponentDomain domain,
            long[] signatures,
            FineSupportWorkBudget workBudget,
            FineRouteComponentWorkBudget componentWorkBudget,
            ExactTraderSurfaceMask exactSurfaceMask,
            ExactLocalPlacementUnaryMask unaryMask,
            boolean complete
    ) {
        // Indexed [ordinal][variant]; each bit is a raw index into the component domain.
        BitSet[][] supports = new BitSet[groups.size()][];
        // One request set per signature position, each bit a raw index into the component domain.
        BitSet[] componentRequests = new BitSet[signatures.length];
        for (int index = 0; index < componentRequests.length; index++) {
            componentRequests[index] = new BitSet();
        }
        int exploredOrdinalGroups = 0;
        for (int ordinalIndex = 0; ordinalIndex < groups.size(); ordinalIndex++) {
            List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> candidates =
                    groups.get(ordinalIndex);
            List<CoarseStencil> candidateStencils = groupStencils.get(ordinalIndex);
            supports[ordinalIndex] = new BitSet[candidates.size()];
            boolean hasConcreteSupport = false;
            long ordinalSupportTotal = 0L;
            int firstSupportedVariant = -1;
            try {
                for (int variant = 0; variant < candidates.size(); variant++) {
                    BitSet variantSupport = new BitSet();
                    CoarseStencil variantStencil = candidateStencils.get(variant);
                    // Stencil support is tested at every raw point of the component domain.
                    for (int raw = 0; raw < domain.pointKeys().length; raw++) {
                        long key = domain.pointKeys()[raw];
                        if (supports(
                                keyX(key),
                                keyZ(key),
                                variantStencil,
                                Set.of(),
                                view,
                                workBudget)) {
                            variantSupport.set(raw);
                        }
                    }
                    long gateway = fineGatewayPortOffset(
                            candidates.get(variant), view.gridStepBlocks());
                    // Each gateway must be among the signatures, because the passes below index
                    // requests by that position.
                    if (indexOfPointKey(signatures, gateway) < 0) {
                        throw new IllegalStateException(
                                "C3 fine gateway signature escaped its proof union");
                    }
                    int supportCardinality = variantSupport.cardinality();
                    ordinalSupportTotal = Math.addExact(
                            ordinalSupportTotal, supportCardinality);
                    if (supportCardinality > 0 && firstSupportedVariant < 0) {
                        firstSupportedVariant = variant;
                    }
                    hasConcreteSupport |= !variantSupport.isEmpty();
                    supports[ordinalIndex][variant] = variantSupport;
                }
            } catch (IllegalStateException exception) {
                // Exploration stops only when the work budget classes the failure as truncating an
                // optional ordinal. That ordinal's partial supports are left out because the
                // explored count is not advanced for it. Every other failure propagates.
                if (FineSupportWorkBudget.truncatesOptionalOrdinal(
                        ordinalIndex, exception)) {
                    break;
                }
                throw exception;
            }
            // The first seven ordinals are required. Any of them with no supported variant ends
            // the attempt.
            if (ordinalIndex < 7 && !hasConcreteSupport) {
                return new FineSelectionAttempt(null, new FineFailureEvidence(
                        FineFailureStage.REQUIRED_SUPPORT_EMPTY, coverageIndex,
                        component.componentId(), domain.pointKeys().length,
                        domain.coverageCells().size(), ordinalIndex, firstSupportedVariant,
                        ordinalSupportTotal, ordinalSupportTotal, 0L,
                        SurfacePartitionEvidence.empty()));
            }
            exploredOrdinalGroups = ordinalIndex + 1;
        }
        // Reached when there are fewer than seven groups, or when exploration stopped before the
        // seventh.
        if (exploredOrdinalGroups < 7) {
            return new FineSelectionAttempt(null, new FineFailureEvidence(
                    FineFailureStage.REQUIRED_SUPPORT_EMPTY, coverageIndex,
                    component.componentId(), domain.pointKeys().length,
                    domain.coverageCells().size(), exploredOrdinalGroups, -1,
                    0L, 0L, 0L, SurfacePartitionEvidence.empty()));
        }
        // Merge each ordinal's support into the per-signature component requests, reserving the
        // additional translation work ordinal by ordinal.
        for (int ordinalIndex = 0; ordinalIndex < exploredOrdinalGroups; ordinalIndex++) {
            // Each ordinal's union starts from a clone of the current request, so nothing is
            // committed until its extra work has been reserved.
            HashMap<Integer, BitSet> signatureSupport = new HashMap<>();
            for (int variant = 0; variant < supports[ordinalIndex].length; variant++) {
                long gateway = fineGatewayPortOffset(
                        groups.get(ordinalIndex).get(variant), view.gridStepBlocks());
                int signatureIndex = indexOfPointKey(signatures, gateway);
                signatureSupport.computeIfAbsent(
                        signatureIndex,
                        ignored -> (BitSet) componentRequests[signatureIndex].clone())
                        .or(supports[ordinalIndex][variant]);
            }
            // Only bits new to a signature's request are charged. Because the set is cloned and
            // then or-ed, each difference is non-negative.
            long additionalPairs = 0L;
            for (Map.Entry<Integer, BitSet> entry : signatureSupport.entrySet()) {
                additionalPairs = Math.addExact(additionalPairs,
                        entry.getValue().cardinality()
                                - componentRequests[entry.getKey()].cardinality());
            }
            if (!reserveFineGatewayOrdinalPairs(
                    ordinalIndex, additionalPairs, componentWorkBudget)) {
                // Optional ordinals past the work budget are dropped before they change the requests.
                exploredOrdinalGroups = ordinalIndex;
                break;
            }
            // Committed only after the reservation succeeded.
            for (Map.Entry<Integer, BitSet> entry : signatureSupport.entrySet()) {
                componentRequests[entry.getKey()] = entry.getValue();
            }
        }
        // Passes true because the loop above already recorded this work.
        PrimitiveRoutingComponentAuthority.TranslatedComponentProof componentProof =
                certifiedFineGatewayComponents(
                        primitiveAuthority, domain.pointKeys(), signatures,
                        componentRequests, componentWorkBudget, true);
        for (int ordinalIndex = 0; ordinalIndex < exploredOrdinalGroups; ordinalIndex++) {
            boolean concrete = false;
            long retainedTotal = 0L;
            for (int variant = 0; variant < supports[ordinalIndex].length; variant++) {
                int gateway = indexOfPointKey(signatures, fineGatewayPortOffset(
                        groups.get(ordinalIndex).get(variant), view.gridStepBlocks()));
                // This is the same BitSet held in supports, so filtering here also narrows what
                // the prefix search sees.
                BitSet filteredSupport = supports[ordinalIndex][variant];
                retainCertifiedFineGatewaySupport(
                        filteredSupport, gateway, componentProof);
                retainedTotal = Math.addExact(
                        retainedTotal, filteredSupport.cardinality());
                concrete |= !filteredSupport.isEmpty();
            }
            // A required ordinal whose supports all fall outside their gateway's component ends
            // the attempt.
            if (ordinalIndex < 7 && !concrete) {
                return new FineSelectionAttempt(null, new FineFailureEvidence(
                        FineFailureStage.REQUIRED_SUPPORT_EMPTY, coverageIndex,
                        component.componentId(), domain.pointKeys().length,
                        domain.coverageCells().size(), ordinalIndex, -1,
                        retainedTotal, retainedTotal, 0L, SurfacePartitionEvidence.empty()));
            }
        }
        ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> exploredGroups =
                new ArrayList<>(groups.subList(0, exploredOrdinalGroups));
        // Only the outer array is truncated; the inner support arrays are shared.
        BitSet[][] exploredSupports =
                java.util.Arrays.copyOf(supports, exploredOrdinalGroups);

        FinePrefixSearch search = new FinePrefixSearch(
                zones, exploredGroups, exploredSupports, domain, exactSurfaceMask, unaryMask);
        // When the minimum prefix is missing, a blocked trader surface is reported in preference
        // to the generic prefix failure.
        if (!search.completeMinimum()) {
            FineFailureEvidence traderFailure = requiredTraderSurfaceFailure(
                    exploredGroups, exploredSupports, domain, exactSurfaceMask,
                    coverageIndex, component);
            if (traderFailure != null) {
                return new FineSelectionAttempt(null, traderFailure);
            }
            return new FineSelectionAttempt(null, new FineFailureEvidence(
                    FineFailureStage.MINIMUM_SPATIAL_PREFIX_MISSING, coverageIndex,
                    component.componentId(), domain.pointKeys().length,
                    domain.coverageCells().size(), -1, -1, 0L, 0L,
                    search.exploredStates(), null));
        }
        if (complete) {
            search.extendMaximum();
        }
        List<BroadPlacement> broadTemplates =
                search.selectedPlacements();
        List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> unaryReceipts =
                search.selectedUnaryReceipts();
        BitSet[] selectedSupport = search.selectedSupport();
        FineCandidateAuthority authority = new FineCandidateAuthority(
                zones, domain.coverageCells(), domain.pointKeys(), domain.surfaceYs(),
                domain.ownerCoverageIndexes(), selectedSupport, workBudget);
        return new FineSelectionAttempt(
                new FineBroadResult(broadTemplates, authority, unaryReceipts), null);
    }

    // Records forward and reverse translation work for every requested pair before certifying.
    static PrimitiveRoutingComponentAuthority.TranslatedComponentProof certifiedFineGatewayComponents(
            PrimitiveRoutingComponentAuthority authority,
            long[] componentPoints,
            long[] signatures,
            BitSet[] request,
            FineRouteComponentWorkBudget workBudget
    ) {
        return certifiedFineGatewayComponents(
                authority, componentPoints, signatures, request, workBudget, false);
    }

    private static PrimitiveRoutingComponentAuthority.TranslatedComponentProof certifiedFineGatewayComponents(
            PrimitiveRoutingComponentAuthority authority,
            long[] componentPoints,
            long[] signatures,
            BitSet[] request,
            FineRouteComponentWorkBudget workBudget,
            boolean workAlreadyReserved
    ) {
        Objects.requireNonNull(authority, "C3 fine gateway component authority");
        Objects.requireNonNull(componentPoints, "C3 fine gateway anchors");
        Objects.requireNonNull(signatures, "C3 fine gateway signatures");
        Objects.requireNonNull(request, "C3 fine gateway component requests");
        Objects.requireNonNull(workBudget, "C3 fine gateway component work");
        // The bound of 1 to 480 signatures matches the one FineRawDomain enforces.
        if (signatures.length == 0
                || signatures.length > 480) {
            throw new IllegalArgumentException("invalid C3 fine gateway signature set");
        }
        // indexOfPointKey's binary search relies on keys that strictly increase.
        requireCanonicalPointKeys(componentPoints, "C3 fine gateway anchors");
        requireCanonicalPointKeys(signatures, "C3 fine gateway signatures");
        if (request.length != signatures.length) {
            throw new IllegalArgumentException(
                    "C3 fine gateway requests differ from their signatures");
        }
        long requestedPairs = 0L;
        for (int index = 0; index < signatures.length; index++) {
            // A null request entry counts as an empty set here and again when copied below.
            BitSet ordinals = request[index] == null ? new BitSet() : request[index];
            // Any requested bit at or past the anchor count is rejected.
            if (ordinals.nextSetBit(componentPoints.length) >= 0) {
                throw new IllegalArgumentException(
                        "C3 fine gateway request escaped its anchor domain");
            }
            requestedPairs = Math.addExact(requestedPairs, ordinals.cardinality());
        }
        // Work the caller already reserved is not recorded a second time.
        if (!workAlreadyReserved) {
            // Two units per pair, one for each direction; 5 pairs record 10.
            workBudget.record(Math.multiplyExact(requestedPairs, 2L), "translations");
        }
        // The authority gets copies, so later caller changes to these arrays or sets do not reach
        // the proof call.
        long[] stableAnchors = java.util.Arrays.copyOf(componentPoints, componentPoints.length);
        long[] stableSignatures = java.util.Arrays.copyOf(signatures, signatures.length);
        BitSet[] stableRequest = new BitSet[stableSignatures.length];
        for (int index = 0; index < stableRequest.length; index++) {
            BitSet ordinals = request[index];
            stableRequest[index] = ordinals == null ? new BitSet() : (BitSet) ordinals.clone();
        }
        PrimitiveRoutingComponentAuthority.TranslatedComponentProof proof;
        try {
            proof = authority.certifiedSameComponentTranslations(
                    stableAnchors, stableSignatures, stableRequest, 10);
        } catch (IllegalStateException exception) {
            // A node-bound failure is rewrapped as a performance blocker tagged phase=nodes,
            // keeping the original as its cause. Other failures pass through unchanged.
            if (exception.getMessage() != null
                    && exception.getMessage().startsWith(
                            "C3_ROUTING_COMPONENT_NODE_BOUND_EXCEEDED:")) {
                throw new IllegalStateException(
                        "C3_FINE_ROUTE_COMPONENT_PERFORMANCE_BLOCKER:phase=nodes;detail="
                                + exception.getMessage(), exception);
            }
            throw exception;
        }
        // The proof must cover exactly the anchors and signatures passed in.
        if (proof == null || proof.anchorCount() != stableAnchors.length
                || proof.signatureCount() != stableSignatures.length) {
            throw new IllegalStateException("C3_FINE_ROUTE_COMPONENT_PROOF_MISSING");
        }
        return proof;
    }

    static void retainCertifiedFineGatewaySupport(
            BitSet support,
            int signatureIndex,
            PrimitiveRoutingComponentAuthority.TranslatedComponentProof proof
    ) {
        Objects.requireNonNull(support, "C3 fine gateway support");
        Objects.requireNonNull(proof, "C3 fine gateway proof");
        // This also rejects the -1 that indexOfPointKey returns for an absent gateway.
        if (signatureIndex < 0 || signatureIndex >= proof.signatureCount()
                || support.nextSetBit(proof.anchorCount()) >= 0) {
            throw new IllegalArgumentException(
                    "C3 fine gateway support escaped its proof domain");
        }
        // Clears every anchor outside the gateway's positive component; the support may become empty.
        for (int raw = support.nextSetBit(0); raw >= 0;
            raw = support.nextSetBit(raw + 1)) {
            if (!proof.samePositiveComponent(signatureIndex, raw)) {
                support.clear(raw);
            }
        }
    }

    static boolean reserveFineGatewayOrdinalPairs(
            int ordinalIndex,
            long additionalPairs,
            FineRouteComponentWorkBudget workBudget
    ) {
        if (ordinalIndex < 0 || additionalPairs < 0L) {
            throw new IllegalArgumentException("invalid C3 fine gateway ordinal work");
        }
        Objects.requireNonNull(workBudget, "C3 fine gateway ordinal work");
        // Two units per pair, as in certification; 4 additional pairs need 8 units.
        long additionalWork = Math.multiplyExact(additionalPairs, 2L);
        if (workBudget.canRecordAdditional(additionalWork)) {
            workBudget.record(additionalWork, "translations");
            return true;
        }
        if (ordinalIndex >= 7) {
            // Ordinals past the required seven are optional; they are skipped instead of failing.
            return false;
        }
        // A required ordinal over budget throws, reporting the total the budget would have
        // reached.
        throw workBudget.blocker("translations",
                Math.addExact(workBudget.work(), additionalWork));
    }

    /**
     * The port lies one grid step beyond the gateway along its outward direction. Relative point
     * (2, 0) with outward step x 1 and a grid step of 8 gives (10, 0). Overflow throws.
     */
    private static long fineGatewayPortOffset(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate candidate,
            int gridStepBlocks
    ) {
        LocalPlaceGateway gateway = Objects.requireNonNull(
                candidate, "C3 fine gateway template").gateway();
        return pointKey(
                Math.addExact(gateway.relativePoint().x(),
                        Math.multiplyExact(
                                gateway.outward().stepX(), gridStepBlocks)),
                Math.addExact(gateway.relativePoint().z(),
                        Math.multiplyExact(
                                gateway.outward().stepZ(), gridStepBlocks)));
    }

    /**
     * Binary search over keys in comparePointKeys order, returning -1 when the key is absent. The
     * unsigned shift keeps the midpoint non-negative even when low + high overflows int.
     */
    private static int indexOfPointKey(long[] sortedPoints, long key) {
        int low = 0;
        int high = sortedPoints.length - 1;
        while (low <= high) {
            int middle = (low + high) >>> 1;
            int comparison = comparePointKeys(sortedPoints[middle], key);
            if (comparison < 0) {
                low = middle + 1;
            } else if (comparison > 0) {
                high = middle - 1;
            } else {
                return middle;
            }
        }
        return -1;
    }

    private static void requireCanonicalPointKeys(long[] points, String label) {
        for (int index = 1; index < points.length; index++) {
            if (comparePointKeys(points[index - 1], points[index]) >= 0) {
                throw new IllegalArgumentException(label + " are not canonical");
            }
        }
    }

    /**
     * Returns null when there is no surface mask, or when no required ordinal is blocked.
     */
    static FineFailureEvidence requiredTraderSurfaceFailure(
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> groups,
            BitSet[][] broadSupport,
            FineComponentDomain domain,
            ExactTraderSurfaceMask exactSurfaceMask,
            int coverageIndex,
            FineComponent component
    ) {
        if (exactSurfaceMask == null) {
            return null;
        }
        // A required ordinal fails when its trader variants have support but none of it is clear.
        int requiredOrdinals = Math.min(7, groups.size());
        for (int ordinal = 0; ordinal < requiredOrdinals; ordinal++) {
            long supportTotal = 0L;
            long clearTotal = 0L;
            int firstSupportedVariant = -1;
            SurfacePartitionEvidence firstPartition = null;
            for (int variant = 0; variant < groups.get(ordinal).size(); variant++) {
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate candidate =
                        groups.get(ordinal).get(variant);
                // Only trader variants take part in this check.
                if (candidate.identity().traderRole() == RegionalSettlementPlan.TraderRole.NONE) {
                    continue;
                }
                // Cloned because retainClear narrows the set it is given, and the broad supports
                // must stay intact.
                BitSet clear = (BitSet) broadSupport[ordinal][variant].clone();
                SurfacePartitionEvidence partition = exactSurfaceMask.retainClear(
                        candidate.envelope(), domain.pointKeys(), clear);
                supportTotal = Math.addExact(supportTotal, partition.supportCandidates());
                clearTotal = Math.addExact(clearTotal, partition.clearCandidates());
                if (partition.supportCandidates() > 0L && firstPartition == null) {
                    firstSupportedVariant = variant;
                    firstPartition = partition;
                }
            }
            // An ordinal is blocked only when its trader variants have some support and none of it
            // is clear. Having no support at all is not this failure.
            if (supportTotal <= 0L || clearTotal != 0L) {
                continue;
            }
            SurfacePartitionEvidence partition = Objects.requireNonNull(
                    firstPartition, "first supported C3 surface variant");
            // The evidence carries the first supported variant's partition counts, not the ordinal
            // totals.
            return new FineFailureEvidence(
                    FineFailureStage.REQUIRED_TRADER_SURFACE_EMPTY, coverageIndex,
                    component.componentId(), domain.pointKeys().length,
                    domain.coverageCells().size(), ordinal, firstSupportedVariant,
                    partition.supportCandidates(), partition.clearCandidates(), 0L, partition);
        }
        return null;
    }

    record FineRawDomain(
            long[] pointKeys, int[] surfaceYs, int[] parentIndexes,
            BitSet hamletSupported, BitSet[] hamletSupportedBySignature) {
        FineRawDomain {
            Objects.requireNonNull(pointKeys, "C3 raw fine points");
            Objects.requireNonNull(surfaceYs, "C3 raw fine surfaces");
            Objects.requireNonNull(parentIndexes, "C3 raw fine owners");
            Objects.requireNonNull(hamletSupported, "C3 raw fine Hamlet support");
            Objects.requireNonNull(
                    hamletSupportedBySignature, "C3 raw fine Hamlet signature support");
            // The three arrays are parallel by raw index. The domain holds at most 1286400 points
            // and between 1 and 480 signature sets.
            if (pointKeys.length != surfaceYs.length
                    || pointKeys.length != parentIndexes.length
                    || pointKeys.length > 1286400
                    || hamletSupported.nextSetBit(pointKeys.length) >= 0
                    || hamletSupportedBySignature.length < 1
                    || hamletSupportedBySignature.length > 480) {
                throw new IllegalArgumentException("invalid C3 raw fine domain");
            }
            // Copies keep later changes by the caller from altering the domain.
            pointKeys = Arrays.copyOf(pointKeys, pointKeys.length);
            surfaceYs = Arrays.copyOf(surfaceYs, surfaceYs.length);
            parentIndexes = Arrays.copyOf(parentIndexes, parentIndexes.length);
            hamletSupported = (BitSet) hamletSupported.clone();
            BitSet signatureUnion = new BitSet(pointKeys.length);
            hamletSupportedBySignature = Arrays.copyOf(
                    hamletSupportedBySignature, hamletSupportedBySignature.length);
            for (int signature = 0; signature < hamletSupportedBySignature.length; signature++) {
                BitSet bits = Objects.requireNonNull(
                        hamletSupportedBySignature[signature],
                        "C3 raw fine Hamlet signature support");
                if (bits.nextSetBit(pointKeys.length) >= 0) {
                    throw new IllegalArgumentException(
                            "C3 raw fine Hamlet signature escaped its domain");
                }
                bits = (BitSet) bits.clone();
                hamletSupportedBySignature[signature] = bits;
                signatureUnion.or(bits);
            }
            // Hamlet support must equal the exact union of the per-signature sets. A point extra
            // or missing on either side is rejected.
            if (!signatureUnion.equals(hamletSupported)) {
                throw new IllegalArgumentException(
                        "C3 raw fine Hamlet signature union drifted");
            }
        }

        /**
         * Returns copies so callers cannot mutate the record's sets.
         */
        public BitSet hamletSupported() {
            return (BitSet) hamletSupported.clone();
        }

        public BitSet[] hamletSupportedBySignature() {
            BitSet[] result = new BitSet[hamletSupportedBySignature.length];
            for (int signature = 0; signature < result.length; signature++) {
                result[signature] = (BitSet) hamletSupportedBySignature[signature].clone();
            }
            return result;
        }

        /**
         * Goes through the canonical constructor, so the replacement sets get the same checks and
         * copies.
         */
        private FineRawDomain withHamletGatewayWitnesses(
                BitSet hamletSupported, BitSet[] hamletSupportedBySignature) {
            return new FineRawDomain(
                    pointKeys, surfaceYs, parentIndexes,
                    hamletSupported, hamletSupportedBySignature);
        }
    }

    /**
     * Counts work against a fixed positive bound. Exceeding the bound throws an
     * IllegalStateException tagged C3_FINE_SUPPORT_PERFORMANCE_BLOCKER.
     */
    static final class FineSupportWorkBudget implements LazyWorkRecorder {
        private final long maximumWork;
        private long work;

        FineSupportWorkBudget(long maximumWork) {
            if (maximumWork < 1L) {
                throw new IllegalArgumentException("C3 fine support work bound must be positive");
            }
            this.maximumWork = maximumWork;
        }

        @Override
        public void record() {
            // One call through LazyWorkRecorder is one unit of work.
            record(1L);
        }

        void record(long units) {
            if (units < 0L) {
                throw new IllegalArgumentException("C3 fine support work is negative");
            }
            // Comparing against the remaining headroom keeps the check itself from overflowing,
            // because work never exceeds maximumWork. A rejected call leaves work unchanged.
            if (units > maximumWork - work) {
                throw new IllegalStateException(
                    "C3_FINE_SUPPORT_PERFORMANCE_BLOCKER:work=" + Math.addExact(work, units)
                        + ";bound=" + maximumWork
                );
            }
            work = Math.addExact(work, units);
        }

        long work() {
            return work;
        }

        /**
         * This matches on the message prefix built in record(long). Renaming that prefix silently
         * stops failures from being recognised. Route-component blockers use a different prefix
         * and never match here.
         */
        static boolean isPerformanceBlocker(IllegalStateException failure) {
            Objects.requireNonNull(failure, "C3 fine support failure");
            return failure.getMessage() != null
                && failure.getMessage().startsWith("C3_FINE_SUPPORT_PERFORMANCE_BLOCKER:");
        }

        /**
         * Ordinals 0 to 6 always return false, whatever the failure. Only a budget blocker at
         * ordinal 7 or later qualifies.
         */
        static boolean truncatesOptionalOrdinal(int ordinal, IllegalStateException failure) {
            return ordinal >= 7
                && isPerformanceBlocker(failure);
        }

    }

    /**
     * Same bound as the support budget, but each failure names a phase. Headroom can be checked
     * without recording.
     */
    static final class FineRouteComponentWorkBudget {
        private final long maximumWork;
        private long work;

        FineRouteComponentWorkBudget(long maximumWork) {
            if (maximumWork < 1L) {
                throw new IllegalArgumentException("C3 fine route-component work bound must be positive");
            }
            this.maximumWork = maximumWork;
        }

        /**
         * Checks only; work is not advanced.
         */
        void requireAdditional(long units, String phase) {
            if (units < 0L) {
                throw new IllegalArgumentException("C3 fine route-component work is negative");
            }
            if (units > maximumWork - work) {
                throw blocker(phase, Math.addExact(work, units));
            }
        }

        /**
         * A negative amount returns false here, whereas requireAdditional throws for it.
         */
        boolean canRecordAdditional(long units) {
            return units >= 0L && units <= maximumWork - work;
        }

        void record(String phase) {
            record(1L, phase);
        }

        void record(long units, String phase) {
            requireAdditional(units, phase);
            work = Math.addExact(work, units);
        }

        long work() {
            return work;
        }

        /**
         * The exception is returned, not thrown. A null or blank phase is reported as "unknown".
         */
        IllegalStateException blocker(String phase, long reachedWork) {
            return new IllegalStateException(
                "C3_FINE_ROUTE_COMPONENT_PERFORMANCE_BLOCKER:"
                    + "phase=" + (phase == null || phase.isBlank() ? "unknown" : phase)
                    + ";work=" + reachedWork + ";bound=" + maximumWork
            );
        }

    }

    record FineComponent(
        int componentId,
        int[] rawIndexes,
        int coverageOwnerCount,
        long nearestPreferredSquared,
        long firstPointKey
    ) {
        FineComponent {
            java.util.Objects.requireNonNull(rawIndexes, "C3 fine component indexes");
            // Accepted ranges are a positive id, 7 to 1286400 raw indexes, 7 to 5025 coverage
            // owners, and a non-negative squared distance.
            if (componentId <= 0 || rawIndexes.length < 7
                || rawIndexes.length > 1286400 || coverageOwnerCount < 7
                || coverageOwnerCount > 5025 || nearestPreferredSquared < 0L) {
                throw new IllegalArgumentException("invalid C3 fine component");
            }
            // Copying here means later writes to the caller's array do not reach the component.
            int[] copy = Arrays.copyOf(rawIndexes, rawIndexes.length);
            rawIndexes = copy;
        }
    }

    /**
     * Parallel arrays indexed by local point. ownerCoverageIndexes points into this domain's own
     * coverageCells, not the caller's list.
     */
    record FineComponentDomain(
        long[] pointKeys,
        int[] surfaceYs,
        int[] ownerCoverageIndexes,
        List<DynamicRegionalPlanner.UsableCell> coverageCells
    ) {
        /**
         * Re-indexes a subset of the raw domain so that points and owners are numbered densely
         * from 0. Duplicate raw indexes are copied as they stand.
         */
        private static FineComponentDomain create(
            FineRawDomain raw,
            int[] rawIndexes,
            List<DynamicRegionalPlanner.UsableCell> coverageCells
        ) {
            // Marks each coverage cell that owns at least one point of this component. Every
            // parent index must lie in [0, coverageCells.size()), or the lookups below throw.
            BitSet owners = new BitSet(coverageCells.size());
            for (int rawIndex : rawIndexes) {
                owners.set(raw.parentIndexes()[rawIndex]);
            }
            ArrayList<DynamicRegionalPlanner.UsableCell> localOwners =
                new ArrayList<>(owners.cardinality());
            int[] localIndexes = new int[coverageCells.size()];
            Arrays.fill(localIndexes, -1);
            // nextSetBit walks owners in ascending order, so local owners keep the order of
            // coverageCells. For example, parents {4, 9} among 12 cells give localIndexes[4]=0 and
            // localIndexes[9]=1. The other ten entries stay -1.
            for (int owner = owners.nextSetBit(0); owner >= 0; owner = owners.nextSetBit(owner + 1)) {
                localIndexes[owner] = localOwners.size();
                localOwners.add(coverageCells.get(owner));
            }
            long[] pointKeys = new long[rawIndexes.length];
            int[] surfaceYs = new int[rawIndexes.length];
            int[] ownerIndexes = new int[rawIndexes.length];
            for (int local = 0; local < rawIndexes.length; local++) {
                int source = rawIndexes[local];
                pointKeys[local] = raw.pointKeys()[source];
                surfaceYs[local] = raw.surfaceYs()[source];
                // This never reads a -1 entry, because every parent of a component point was set
                // in owners above.
                ownerIndexes[local] = localIndexes[raw.parentIndexes()[source]];
            }
            // The owner list is copied so the returned domain holds a list separate from the
            // working ArrayList.
            return new FineComponentDomain(pointKeys, surfaceYs, ownerIndexes, List.copyOf(localOwners));
        }

    }

    record FineFailureEvidence(
        FineFailureStage stage,
        int componentRank,
        int componentId,
        int componentCandidates,
        int coverageOwners,
        int ordinal,
        int variantOrdinal,
        long supportCandidates,
        long clearCandidates,
        long spatialStates,
        SurfacePartitionEvidence surface,
        FineFailureSummary summary
    ) {
        FineFailureEvidence(
            FineFailureStage stage,
            int componentRank,
            int componentId,
            int componentCandidates,
            int coverageOwners,
            int ordinal,
            int variantOrdinal,
            long supportCandidates,
            long clearCandidates,
            long spatialStates,
            SurfacePartitionEvidence surface
        ) {
            this(
                stage,
                componentRank,
                componentId,
                componentCandidates,
                coverageOwners,
                ordinal,
                variantOrdinal,
                supportCandidates,
                clearCandidates,
                spatialStates,
                surface,
                FineFailureSummary.empty()
            );
        }

        FineFailureEvidence {
            Objects.requireNonNull(stage, "C3 fine failure stage");
            // Null surface or summary is replaced by the shared empty values, so detail never has
            // to check them.
            surface = surface == null ? SurfacePartitionEvidence.empty() : surface;
            summary = summary == null ? FineFailureSummary.empty() : summary;
            // -1 is allowed for rank, id, ordinal and variant. Ordinal stays below 15, the
            // capacity of FinePrefixSearch.selectedCells. Clear candidates may never exceed
            // support candidates.
            if (componentRank < -1 || componentId < -1 || componentCandidates < 0
                || coverageOwners < 0 || ordinal < -1 || ordinal >= 15
                || variantOrdinal < -1 || supportCandidates < 0L || clearCandidates < 0L
                || clearCandidates > supportCandidates || spatialStates < 0L) {
                throw new IllegalArgumentException("invalid C3 fine failure evidence");
            }
        }

        String detail(MacroZone zone) {
            Objects.requireNonNull(zone, "C3 fine failure zone");
            // The switch is exhaustive. A new FineFailureStage fails to compile here and in count
            // until both are extended, and FineFailureSummary needs a matching field.
            String prefix = switch (stage) {
                case AUTHORITY_MISSING -> "C3_FINE_COMPONENT_AUTHORITY_MISSING";
                case RAW_DOMAIN_INSUFFICIENT -> "C3_FINE_RAW_DOMAIN_INSUFFICIENT";
                case COMPONENT_PROOF_MISSING -> "C3_FINE_COMPONENT_PROOF_MISSING";
                case COVERAGE_INSUFFICIENT -> "C3_FINE_COVERAGE_INSUFFICIENT";
                case REQUIRED_SUPPORT_EMPTY -> "C3_FINE_REQUIRED_SUPPORT_EMPTY";
                // This prefix says EXHAUSTED, while the stage field below still carries the enum
                // name.
                case REQUIRED_TRADER_SURFACE_EMPTY -> "C3_FINE_REQUIRED_TRADER_SURFACE_EXHAUSTED";
                case MINIMUM_SPATIAL_PREFIX_MISSING -> "C3_FINE_MINIMUM_SPATIAL_PREFIX_MISSING";
            };
            StringBuilder detail = new StringBuilder(prefix)
                .append(":zone=").append(zone.serializedName())
                .append(";stage=").append(stage.name())
                .append(";component_rank=").append(componentRank)
                .append(";component_id=").append(componentId)
                .append(";component_candidates=").append(componentCandidates)
                .append(";coverage_owners=").append(coverageOwners)
                .append(";ordinal=").append(ordinal)
                .append(";variant=").append(variantOrdinal)
                .append(";support=").append(supportCandidates)
                .append(";clear=").append(clearCandidates)
                .append(";spatial_states=").append(spatialStates)
                .append(";dry_core_water=").append(surface.dryCoreWaterCandidates())
                .append(";envelope_lava=").append(surface.envelopeLavaCandidates())
                .append(";envelope_ocean=").append(surface.envelopeOceanCandidates());
            if (surface.hasBlockedWitness()) {
                detail.append(";first_blocked=")
                    .append(C3LocalPlaceCatalog.keyX(surface.firstBlockedKey()))
                    .append(',')
                    .append(C3LocalPlaceCatalog.keyZ(surface.firstBlockedKey()));
            }
            summary.appendDetail(detail);
            return detail.toString();
        }

        private FineFailureEvidence withSummary(FineFailureSummary summary) {
            return new FineFailureEvidence(
                stage,
                componentRank,
                componentId,
                componentCandidates,
                coverageOwners,
                ordinal,
                variantOrdinal,
                supportCandidates,
                clearCandidates,
                spatialStates,
                surface,
                summary
            );
        }

    }

    record FineFailureSummary(
        int componentsAttempted,
        int authorityMissing,
        int rawDomainInsufficient,
        int componentProofMissing,
        int coverageInsufficient,
        int requiredSupportEmpty,
        int requiredTraderSurfaceEmpty,
        int minimumSpatialPrefixMissing
    ) {
        private static final FineFailureSummary EMPTY = new FineFailureSummary(
            0, 0, 0, 0, 0, 0, 0, 0
        );

        /**
         * componentsAttempted must equal the sum of the seven stage counts. For example, 3
         * attempted may be 2 coverage-insufficient plus 1 proof-missing. The sums use addExact, so
         * overflow throws instead of wrapping.
         */
        FineFailureSummary {
            if (componentsAttempted < 0 || authorityMissing < 0 || rawDomainInsufficient < 0
                || componentProofMissing < 0 || coverageInsufficient < 0
                || requiredSupportEmpty < 0 || requiredTraderSurfaceEmpty < 0
                || minimumSpatialPrefixMissing < 0
                || componentsAttempted != Math.addExact(
                    Math.addExact(
                        Math.addExact(authorityMissing, rawDomainInsufficient),
                        Math.addExact(componentProofMissing, coverageInsufficient)
                    ),
                    Math.addExact(
                        Math.addExact(requiredSupportEmpty, requiredTraderSurfaceEmpty),
                        minimumSpatialPrefixMissing
                    )
                )) {
                throw new IllegalArgumentException("invalid C3 fine failure summary");
            }
        }

        private static FineFailureSummary empty() {
            return EMPTY;
        }

        int count(FineFailureStage stage) {
            Objects.requireNonNull(stage, "C3 fine failure summary stage");
            return switch (stage) {
                case AUTHORITY_MISSING -> authorityMissing;
                case RAW_DOMAIN_INSUFFICIENT -> rawDomainInsufficient;
                case COMPONENT_PROOF_MISSING -> componentProofMissing;
                case COVERAGE_INSUFFICIENT -> coverageInsufficient;
                case REQUIRED_SUPPORT_EMPTY -> requiredSupportEmpty;
                case REQUIRED_TRADER_SURFACE_EMPTY -> requiredTraderSurfaceEmpty;
                case MINIMUM_SPATIAL_PREFIX_MISSING -> minimumSpatialPrefixMissing;
            };
        }

        private void appendDetail(StringBuilder detail) {
            // An empty summary appends nothing, so evidence built without an accumulator prints no
            // counts.
            if (componentsAttempted == 0) {
                return;
            }
            detail.append(";components_attempted=").append(componentsAttempted)
                .append(";stage_counts=");
            // Counts are printed in enum declaration order.
            FineFailureStage[] stages = FineFailureStage.values();
            for (int index = 0; index < stages.length; index++) {
                if (index != 0) {
                    detail.append(',');
                }
                FineFailureStage stage = stages[index];
                detail.append(stage.name()).append('=').append(count(stage));
            }
        }

    }

    /**
     * Collects failures from several components into one primary evidence plus per-stage counts.
     */
    static final class FineFailureAccumulator {
        private final int[] stageCounts = new int[FineFailureStage.values().length];
        private FineFailureEvidence primary;
        private int componentsAttempted;

        void record(FineFailureEvidence failure) {
            Objects.requireNonNull(failure, "C3 fine component failure");
            // Only the first failure becomes primary; later ones contribute counts only.
            if (primary == null) {
                primary = failure;
            }
            // Every record, including the first, is counted both in total and per stage. This
            // keeps the sum invariant of FineFailureSummary true by construction.
            componentsAttempted = Math.addExact(componentsAttempted, 1);
            int index = failure.stage().ordinal();
            stageCounts[index] = Math.addExact(stageCounts[index], 1);
        }

        boolean isEmpty() {
            return primary == null;
        }

        /**
         * Call isEmpty first, because this throws when nothing was recorded.
         */
        FineFailureEvidence primaryEvidence() {
            if (primary == null) {
                throw new IllegalStateException("C3 fine failure summary is empty");
            }
            // The summary is rebuilt on every call from the current counts.
            return primary.withSummary(new FineFailureSummary(
                componentsAttempted,
                stageCounts[FineFailureStage.AUTHORITY_MISSING.ordinal()],
                stageCounts[FineFailureStage.RAW_DOMAIN_INSUFFICIENT.ordinal()],
                stageCounts[FineFailureStage.COMPONENT_PROOF_MISSING.ordinal()],
                stageCounts[FineFailureStage.COVERAGE_INSUFFICIENT.ordinal()],
                stageCounts[FineFailureStage.REQUIRED_SUPPORT_EMPTY.ordinal()],
                stageCounts[FineFailureStage.REQUIRED_TRADER_SURFACE_EMPTY.ordinal()],
                stageCounts[FineFailureStage.MINIMUM_SPATIAL_PREFIX_MISSING.ordinal()]
            ));
        }

    }

    static FineFailureEvidence retainFirstFineSurfaceFailure(
        FineFailureEvidence retained,
        FineFailureEvidence candidate
    ) {
        Objects.requireNonNull(candidate, "C3 fine surface failure");
        // Both arguments must be trader-surface failures (retained may be null). The earliest one
        // is kept and the candidate is dropped.
        if (candidate.stage() != FineFailureStage.REQUIRED_TRADER_SURFACE_EMPTY
            || retained != null
            && retained.stage() != FineFailureStage.REQUIRED_TRADER_SURFACE_EMPTY) {
            throw new IllegalArgumentException("invalid C3 fine surface failure stage");
        }
        return retained == null ? candidate : retained;
    }

    /**
     * Every overload delegates to one ten-argument constructor. Unset limits default to 2000000
     * search states, 50000000 conflict checks, 20000000 rank work and 50000000 scanned points.
     * Unset masks default to null.
     */
    static final class FinePrefixSearch {
        private final DynamicRegionalPlanner.ZoneGrid grid;
        private final ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants;
        private final BitSet[][] support;
        private final FineComponentDomain domain;
        private final BitSet[][] blocked;
        private final BitSet[][] exactBlocked;
        private final int[][] availableCount;
        private final LongArrayList blockedTrail = new LongArrayList();
        private final int[] rowXs;
        private final int[] rowStarts;
        /**
         * 15 slots is the most placements one search can hold, matching the ordinal bound in
         * FineFailureEvidence.
         */
        private final int[] selectedCells = new int[15];
        private final int[] selectedVariants = new int[15];
        private final long maximumSearchStates;
        private final long maximumConflictChecks;
        private final long maximumRankWork;
        private final long maximumScannedPoints;
        private final ExactTraderSurfaceMask exactSurfaceMask;
        private final ExactLocalPlacementUnaryMask exactUnaryMask;
        private final BitSet rankedDistanceCandidates = new BitSet();
        private long[] rankedTargetDistances;
        private long[] rankedNearestDistances;
        private int selectedCount;
        private long exploredStates;
        private long conflictChecks;
        private long rankWork;
        private long scannedPoints;
        /**
         * -1 means no backjump ordinal is set.
         */
        private int exactBackjumpOrdinal = -1;

        FinePrefixSearch(
            DynamicRegionalPlanner.ZoneGrid grid,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
            BitSet[][] support,
            FineComponentDomain domain
        ) {
            this(
                grid, variants, support, domain, 2000000L,
                50000000L, 20000000L, 50000000L, null, null
            );
        }

        FinePrefixSearch(
            DynamicRegionalPlanner.ZoneGrid grid,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
            BitSet[][] support,
            FineComponentDomain domain,
            ExactTraderSurfaceMask exactSurfaceMask
        ) {
            this(
                grid, variants, support, domain, 2000000L,
                50000000L, 20000000L, 50000000L, exactSurfaceMask, null
            );
        }

        FinePrefixSearch(
            DynamicRegionalPlanner.ZoneGrid grid,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
            BitSet[][] support,
            FineComponentDomain domain,
            ExactTraderSurfaceMask exactSurfaceMask,
            ExactLocalPlacementUnaryMask exactUnaryMask
        ) {
            this(
                grid, variants, support, domain, 2000000L,
                50000000L, 20000000L, 50000000L,
                exactSurfaceMask, exactUnaryMask
            );
        }

        FinePrefixSearch(
            DynamicRegionalPlanner.ZoneGrid grid,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
            BitSet[][] support,
            FineComponentDomain domain,
            long maximumSearchStates,
            long maximumConflictChecks
        ) {
            this(
                grid, variants, support, domain, maximumSearchStates,
                maximumConflictChecks, 20000000L, 50000000L, null, null
            );
        }

        FinePrefixSearch(
            DynamicRegionalPlanner.ZoneGrid grid,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
            BitSet[][] support,
            FineComponentDomain domain,
            long maximumSearchStates,
            long maximumConflictChecks,
            long maximumRankWork
        ) {
            this(
                grid, variants, support, domain, maximumSearchStates,
                maximumConflictChecks, maximumRankWork,
                50000000L, null, null
            );
        }

        FinePrefixSearch(
            DynamicRegionalPlanner.ZoneGrid grid,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
            BitSet[][] support,
            FineComponentDomain domain,
            long maximumSearchStates,
            long maximumConflictChecks,
            long maximumRankWork,
            long maximumScannedPoints
        ) {
            this(
                grid, variants, support, domain, maximumSearchStates,
                maximumConflictChecks, maximumRankWork,
                maximumScannedPoints, null, null
            );
        }

        private FinePrefixSearch(
                DynamicRegionalPlanner.ZoneGrid grid,
                ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
                BitSet[][] support,
                FineComponentDomain domain,
                long maximumSearchStates,
                long maximumConflictChecks,
                long maximumRankWork,
                long maximumScannedPoints,
                ExactTraderSurfaceMask exactSurfaceMask,
                ExactLocalPlacementUnaryMask exactUnaryMask
        ) {
            this.grid = Objects.requireNonNull(grid, "C3 fine prefix grid");
            this.variants = Objects.requireNonNull(variants, "C3 fine prefix variants");
            this.support = Objects.requireNonNull(support, "C3 fine prefix support");
            this.domain = Objects.requireNonNull(domain, "C3 fine prefix domain");
            // Each budget must allow at least one unit of work. Exceeding any of them throws a
            // C3_FINE_PREFIX_PERFORMANCE_BLOCKER state error.
            if (maximumSearchStates < 1L || maximumConflictChecks < 1L
                    || maximumRankWork < 1L || maximumScannedPoints < 1L) {
                throw new IllegalArgumentException("C3 fine prefix work bounds must be positive");
            }
            this.maximumSearchStates = maximumSearchStates;
            this.maximumConflictChecks = maximumConflictChecks;
            this.maximumRankWork = maximumRankWork;
            this.maximumScannedPoints = maximumScannedPoints;
            this.exactSurfaceMask = exactSurfaceMask;
            this.exactUnaryMask = exactUnaryMask;
            this.blocked = new BitSet[7][];
            this.exactBlocked = new BitSet[support.length][];
            this.availableCount = new int[7][];
            for (int ordinal = 0; ordinal < support.length; ordinal++) {
                this.exactBlocked[ordinal] = new BitSet[support[ordinal].length];
                if (ordinal < this.blocked.length) {
                    this.blocked[ordinal] = new BitSet[support[ordinal].length];
                    this.availableCount[ordinal] = new int[support[ordinal].length];
                }
                for (int variant = 0; variant < support[ordinal].length; variant++) {
                    this.exactBlocked[ordinal][variant] = new BitSet(domain.pointKeys().length);
                    if (ordinal < this.blocked.length) {
                        this.blocked[ordinal][variant] = new BitSet(domain.pointKeys().length);
                        // Each mandatory ordinal starts with its full support, and the counter
                        // falls as cells are blocked.
                        this.availableCount[ordinal][variant] = support[ordinal][variant].cardinality();
                    }
                }
            }
            IntArrayList rowXs = new IntArrayList();
            IntArrayList rowStarts = new IntArrayList();
            int previousX = Integer.MIN_VALUE;
            // Rows are built by grouping consecutive keys with equal X. The range scans rely on
            // pointKeys being sorted by X and then Z, so rowXs is ascending and Z ascends within
            // each row.
            for (int index = 0; index < domain.pointKeys().length; index++) {
                int blockX = keyX(domain.pointKeys()[index]);
                if (index == 0 || blockX != previousX) {
                    rowXs.add(blockX);
                    rowStarts.add(index);
                    previousX = blockX;
                }
            }
            // A sentinel end index lets rowStarts[row + 1] bound the last row too.
            rowStarts.add(domain.pointKeys().length);
            this.rowXs = rowXs.toIntArray();
            this.rowStarts = rowStarts.toIntArray();
            Arrays.fill(selectedCells, -1);
            Arrays.fill(selectedVariants, -1);
        }

        boolean completeMinimum() {
            return completeOrdinal(0);
        }

        private boolean completeOrdinal(int ordinal) {
            if (ordinal == 7) {
                selectedCount = ordinal;
                // The unary mask is checked only once all seven mandatory places are chosen. The
                // result is the first rejected ordinal, or -1 if all pass, and drives the backjump
                // in the loop above.
                exactBackjumpOrdinal = firstRejectedExactUnaryOrdinal();
                return exactBackjumpOrdinal < 0;
            }
            for (long candidate : rankedCandidates(ordinal, true)) {
                requireFineSearchStateBudget();
                int variant = encodedVariant(candidate);
                int cell = encodedCandidate(candidate);
                if (!compatible(ordinal, variant, cell)
                        || !exactSurfaceClear(ordinal, variant, cell)) {
                    continue;
                }
                // The selection is recorded before recursing because the next level's target and
                // separation ranking read selectedCount and the chosen envelopes.
                selectedVariants[ordinal] = variant;
                selectedCells[ordinal] = cell;
                selectedCount = ordinal + 1;
                int mark = blockedTrail.size();
                // blockFutureDomains may push trail entries before it returns false. So the
                // restore below must run in both the pruned and the failed-recursion cases.
                if (blockFutureDomains(ordinal, variant, cell) && completeOrdinal(ordinal + 1)) {
                    return true;
                }
                restoreBlockedDomains(mark);
                selectedVariants[ordinal] = -1;
                selectedCells[ordinal] = -1;
                selectedCount = ordinal;
                // A rejection at the terminal unary check unwinds every deeper level with false
                // until the rejected ordinal is reached. That level clears the flag and tries its
                // next candidate, and the rejected cell is already in exactBlocked. Reaching a
                // level below the target means the unwind skipped past it, which is an error.
                if (exactBackjumpOrdinal >= 0) {
                    if (exactBackjumpOrdinal < ordinal) {
                        return false;
                    }
                    if (exactBackjumpOrdinal != ordinal) {
                        throw new IllegalStateException("C3 fine exact backjump skipped its target ordinal");
                    }
                    exactBackjumpOrdinal = -1;
                }
            }
            return false;
        }

        private int firstRejectedExactUnaryOrdinal() {
            if (exactUnaryMask == null) {
                return -1;
            }
            for (int ordinal = 0; ordinal < 7; ordinal++) {
                int variant = selectedVariants[ordinal];
                int cell = selectedCells[ordinal];
                if (variant < 0 || cell < 0) {
                    throw new IllegalStateException("C3 fine terminal unary received a partial proposal");
                }
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = variants.get(ordinal).get(variant);
                long point = domain.pointKeys()[cell];
                if (!exactUnaryMask.result(grid.zone(), template,
                                new RegionalSettlementPlan.Point(keyX(point), keyZ(point)))
                        .accepted()) {
                    recordExactBlock(ordinal, variant, cell);
                    return ordinal;
                }
            }
            return -1;
        }

        private boolean blockFutureDomains(
                int ordinal,
                int variant,
                int cell
        ) {
            long point = domain.pointKeys()[cell];
            LocalPlaceEnvelope.PlacedEnvelope selected = variants.get(ordinal).get(variant)
                    .envelope().at(keyX(point), keyZ(point));
            for (int future = ordinal + 1; future < 7; future++) {
                int available = 0;
                for (int futureVariant = 0; futureVariant < support[future].length; futureVariant++) {
                    blockLocalConflicts(selected, future, futureVariant,
                            variants.get(future).get(futureVariant));
                    available |= availableCount[future][futureVariant] > 0 ? 1 : 0;
                }
                // This is forward checking: if any later mandatory ordinal has no unblocked cell
                // in any variant, this choice cannot complete and is pruned at once.
                if (available == 0) {
                    return false;
                }
            }
            return true;
        }

        private void restoreBlockedDomains(int mark) {
            while (blockedTrail.size() > mark) {
                long key = blockedTrail.removeLong(blockedTrail.size() - 1);
                // This reverses encodeBlockedCandidate.
                int ordinal = (int) (key >>> 56);
                int variant = (int) (key >>> 32) & 0xFF_FF_FF;
                int cell = (int) key;
                // Every trail entry must still be blocked, because entries are popped exactly once
                // and in reverse order.
                if (!blocked[ordinal][variant].get(cell)) {
                    throw new IllegalStateException("C3 fine prefix trail lost a blocked point");
                }
                blocked[ordinal][variant].clear(cell);
                availableCount[ordinal][variant]++;
            }
        }

        /**
         * The greedy extension takes the first compatible candidate per ordinal in rank order and
         * never backtracks. It stops at the first ordinal with no candidate, when the rank budget
         * runs out, or when the surface mask signals a performance blocker.
         */
        void extendMaximum() {
            for (int ordinal = 7;
                    ordinal < variants.size(); ordinal++) {
                boolean selected = false;
                long[] candidates = rankedCandidates(ordinal, false);
                if (candidates == null) {
                    return;
                }
                for (long candidate : candidates) {
                    int variant = encodedVariant(candidate);
                    int cell = encodedCandidate(candidate);
                    if (compatible(ordinal, variant, cell)) {
                        try {
                            if (!exactSurfaceClear(ordinal, variant, cell)) {
                                continue;
                            }
                        } catch (IllegalStateException exception) {
                            if (exactSurfaceMask != null
                                    && ExactTraderSurfaceMask.isPerformanceBlocker(exception)) {
                                return;
                            }
                            throw exception;
                        }
                        selectedVariants[ordinal] = variant;
                        selectedCells[ordinal] = cell;
                        selectedCount = ordinal + 1;
                        selected = true;
                        break;
                    }
                }
                if (!selected) {
                    return;
                }
            }
        }

        private boolean exactSurfaceClear(int ordinal, int variant, int cell) {
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = variants.get(ordinal).get(variant);
            long key = domain.pointKeys()[cell];
            RegionalSettlementPlan.Point anchor = new RegionalSettlementPlan.Point(
                    keyX(key), keyZ(key));
            // When a unary mask is present, the first seven ordinals defer all exact checks to the
            // terminal unary pass, so the surface mask is never consulted for them.
            if (ordinal < 7 && exactUnaryMask != null) {
                return true;
            }
            if (exactSurfaceMask == null
                    || template.identity().traderRole() == RegionalSettlementPlan.TraderRole.NONE) {
                return true;
            }
            boolean accepted = exactSurfaceMask.clear(template.envelope(), anchor);
            if (!accepted) {
                recordExactBlock(ordinal, variant, cell);
            }
            return accepted;
        }

        /**
         * This is idempotent, so the available count drops only once per cell. Counts exist only
         * for the first seven ordinals.
         */
        private void recordExactBlock(int ordinal, int variant, int cell) {
            if (exactBlocked[ordinal][variant].get(cell)) {
                return;
            }
            exactBlocked[ordinal][variant].set(cell);
            if (ordinal < availableCount.length) {
                availableCount[ordinal][variant]--;
            }
        }

        int selectedCount() {
            return selectedCount;
        }

        long rankWork() {
            return rankWork;
        }

        long scannedPoints() {
            return scannedPoints;
        }

        long exploredStates() {
            return exploredStates;
        }

        private long[] rankedCandidates(int ordinal, boolean requireMinimum) {
            int total = reserveFineRankWork(ordinal, requireMinimum);
            if (total < 0) {
                return null;
            }
            LongArrayList candidates = new LongArrayList(total);
            for (int variant = 0; variant < support[ordinal].length; variant++) {
                BitSet available = support[ordinal][variant];
                for (int cell = available.nextSetBit(0); cell >= 0; cell = available.nextSetBit(cell + 1)) {
                    if ((ordinal >= blocked.length || !blocked[ordinal][variant].get(cell))
                            && !exactBlocked[ordinal][variant].get(cell)) {
                        candidates.add(encodeFineCandidate(variant, cell));
                    }
                }
            }
            RegionalSettlementPlan.Point target = fineTarget();
            LocalPlaceEnvelope.PlacedEnvelope[] placed = selectedEnvelopes();
            long[] values = candidates.toLongArray();
            // From 64 candidates up, distances are cached per cell so the comparator does not
            // recompute them on every comparison. Both branches give the same order. Ties fall
            // back to smaller variant priority, then nearer the target, then farther from the
            // placed envelopes, then point key order, so the result is deterministic.
            if (values.length >= 64) {
                prepareRankDistances(values, target, placed);
                long[] targetDistances = rankedTargetDistances;
                long[] nearestDistances = rankedNearestDistances;
                LongArrays.quickSort(values, (left, right) -> {
                    int variantCompare = compareFineVariantPriority(ordinal,
                            encodedVariant(left), encodedVariant(right));
                    if (variantCompare != 0) {
                        return variantCompare;
                    }
                    int leftCell = encodedCandidate(left);
                    int rightCell = encodedCandidate(right);
                    int target2Compare = Long.compare(targetDistances[leftCell],
                            targetDistances[rightCell]);
                    if (target2Compare != 0) {
                        return target2Compare;
                    }
                    int separationCompare = Long.compare(nearestDistances[rightCell],
                            nearestDistances[leftCell]);
                    if (separationCompare != 0) {
                        return separationCompare;
                    }
                    return comparePointKeys(domain.pointKeys()[leftCell],
                            domain.pointKeys()[rightCell]);
                });
                return values;
            }
            LongArrays.quickSort(values, (left, right) -> {
                int variantCompare = compareFineVariantPriority(ordinal,
                        encodedVariant(left), encodedVariant(right));
                if (variantCompare != 0) {
                    return variantCompare;
                }
                int leftCell = encodedCandidate(left);
                int rightCell = encodedCandidate(right);
                long leftKey = domain.pointKeys()[leftCell];
                long rightKey = domain.pointKeys()[rightCell];
                int targetCompare = Long.compare(squaredDistance(leftKey, target),
                        squaredDistance(rightKey, target));
                if (targetCompare != 0) {
                    return targetCompare;
                }
                int separationCompare = Long.compare(nearestDistance(rightKey, placed),
                        nearestDistance(leftKey, placed));
                if (separationCompare != 0) {
                    return separationCompare;
                }
                return comparePointKeys(leftKey, rightKey);
            });
            return values;
        }

        private void prepareRankDistances(
                long[] values,
                RegionalSettlementPlan.Point target,
                LocalPlaceEnvelope.PlacedEnvelope[] placed
        ) {
            int cellCount = domain.pointKeys().length;
            // The cache arrays are sized to the domain and reused across calls. Only the entries
            // for this call's candidate cells are refreshed, and only those are read by the
            // comparator.
            if (rankedTargetDistances == null) {
                rankedTargetDistances = new long[cellCount];
                rankedNearestDistances = new long[cellCount];
            }
            rankedDistanceCandidates.clear();
            for (long value : values) {
                rankedDistanceCandidates.set(encodedCandidate(value));
            }
            for (int cell = rankedDistanceCandidates.nextSetBit(0); cell >= 0;
                    cell = rankedDistanceCandidates.nextSetBit(cell + 1)) {
                long key = domain.pointKeys()[cell];
                rankedTargetDistances[cell] = squaredDistance(key, target);
                rankedNearestDistances[cell] = nearestDistance(key, placed);
            }
        }

        private int compareFineVariantPriority(int ordinal, int leftVariant, int rightVariant) {
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate left =
                    variants.get(ordinal).get(leftVariant);
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate right =
                    variants.get(ordinal).get(rightVariant);
            // Non-village ordinals keep variant index order. Village variants are tried smallest
            // first. For example, bounds minX -10, maxX 9, minZ 0, maxZ 11 give a width of 20 and
            // a depth of 12, so the extent is 20 and the area is 240.
            if (left.identity().role() != RegionalSettlementPlan.LocationRole.VILLAGE) {
                return Integer.compare(leftVariant, rightVariant);
            }
            LocalPlaceEnvelope.Bounds leftBounds = left.envelope().bounds();
            LocalPlaceEnvelope.Bounds rightBounds = right.envelope().bounds();
            long leftWidth = Math.addExact(Math.subtractExact((long) leftBounds.maxX(),
                    (long) leftBounds.minX()), 1L);
            long leftDepth = Math.addExact(Math.subtractExact((long) leftBounds.maxZ(),
                    (long) leftBounds.minZ()), 1L);
            long rightWidth = Math.addExact(Math.subtractExact((long) rightBounds.maxX(),
                    (long) rightBounds.minX()), 1L);
            long rightDepth = Math.addExact(Math.subtractExact((long) rightBounds.maxZ(),
                    (long) rightBounds.minZ()), 1L);
            int extentCompare = Long.compare(Math.max(leftWidth, leftDepth),
                    Math.max(rightWidth, rightDepth));
            if (extentCompare != 0) {
                return extentCompare;
            }
            int areaCompare = Long.compare(Math.multiplyExact(leftWidth, leftDepth),
                    Math.multiplyExact(rightWidth, rightDepth));
            return areaCompare != 0 ? areaCompare : Integer.compare(leftVariant, rightVariant);
        }

        private int reserveFineRankWork(int ordinal, boolean required) {
            int total = 0;
            for (int variant = 0; variant < support[ordinal].length; variant++) {
                // Ordinals 7 and up have no available count, so their count is support minus exact
                // rejections. Those rejections are only ever recorded on cells taken from support.
                int available = ordinal < availableCount.length ? availableCount[ordinal][variant]
                        : Math.subtractExact(support[ordinal][variant].cardinality(),
                        exactBlocked[ordinal][variant].cardinality());
                total = Math.addExact(total, available);
            }
            // This is written as a subtraction so the check cannot overflow. Mandatory ranking
            // throws when over budget, and optional ranking returns -1 so extension stops quietly.
            if (rankWork > maximumRankWork - (long) total) {
                if (!required) {
                    return -1;
                }
                throw new IllegalStateException("C3_FINE_PREFIX_PERFORMANCE_BLOCKER:rank_work="
                        + (rankWork + total) + ";bound=" + maximumRankWork);
            }
            rankWork += total;
            return total;
        }

        private void blockLocalConflicts(
                LocalPlaceEnvelope.PlacedEnvelope selected,
                int ordinal,
                int variant,
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template
        ) {
            LocalPlaceEnvelope.Bounds selectedBounds = selected.bounds();
            LocalPlaceEnvelope.Bounds candidateBounds = template.envelope().bounds();
            // Anchor range whose envelope could come closer than the minimum gap of 96 blocks.
            int minX = clampWorldCoordinate(selectedBounds.minX() - 95L
                    - candidateBounds.maxX());
            int maxX = clampWorldCoordinate(selectedBounds.maxX() + 95L
                    - candidateBounds.minX());
            int minZ = clampWorldCoordinate(selectedBounds.minZ() - 95L
                    - candidateBounds.maxZ());
            int maxZ = clampWorldCoordinate(selectedBounds.maxZ() + 95L
                    - candidateBounds.minZ());
            // A negative result is the insertion point, which is the first row whose X is at least
            // minX.
            int row = Arrays.binarySearch(rowXs, minX);
            if (row < 0) {
                row = -row - 1;
            }
            for (; row < rowXs.length && rowXs[row] <= maxX; row++) {
                int start = rowStarts[row];
                int end = rowStarts[row + 1];
                int begin = lowerBoundZ(start, end, minZ);
                for (int cell = begin; cell < end; cell++) {
                    int blockZ = keyZ(domain.pointKeys()[cell]);
                    if (blockZ > maxZ) {
                        break;
                    }
                    // The scan budget counts every point visited in the window. The conflict
                    // budget counts only the gap tests on cells that are still available.
                    requireFineScanBudget();
                    if (!support[ordinal][variant].get(cell)
                            || blocked[ordinal][variant].get(cell)
                            || exactBlocked[ordinal][variant].get(cell)) {
                        continue;
                    }
                    requireFineConflictBudget();
                    if (!selected.hasMinimumGap(
                            template.envelope().at(rowXs[row], blockZ),
                            96)) {
                        blocked[ordinal][variant].set(cell);
                        availableCount[ordinal][variant]--;
                        blockedTrail.add(encodeBlockedCandidate(ordinal, variant, cell));
                    }
                }
            }
        }

        /**
         * Returns the first index in [start, end) whose Z is at least minimumZ, or end if there is
         * none. It needs Z to be ascending within the row.
         */
        private int lowerBoundZ(int start, int end, int minimumZ) {
            int low = start;
            int high = end;
            while (low < high) {
                int middle = low + ((high - low) >>> 1);
                if (keyZ(domain.pointKeys()[middle]) < minimumZ) {
                    low = middle + 1;
                } else {
                    high = middle;
                }
            }
            return low;
        }

        // Packs ordinal (bits 56+), variant (24 bits at 32) and cell (low 32 bits).
        private static long encodeBlockedCandidate(int ordinal, int variant, int cell) {
            if (ordinal < 0 || ordinal >= 7
                    || variant < 0 || variant > 0xFF_FF_FF || cell < 0) {
                throw new IllegalArgumentException("invalid C3 fine blocked-domain key");
            }
            return ((long) ordinal << 56) | ((long) variant << 32) | (cell & 0xFF_FF_FF_FFL);
        }

        private void requireFineSearchStateBudget() {
            exploredStates++;
            if (exploredStates > maximumSearchStates) {
                throw new IllegalStateException("C3_FINE_PREFIX_PERFORMANCE_BLOCKER:states="
                        + exploredStates + ";bound=" + maximumSearchStates);
            }
        }

        private void requireFineConflictBudget() {
            conflictChecks++;
            if (conflictChecks > maximumConflictChecks) {
                throw new IllegalStateException("C3_FINE_PREFIX_PERFORMANCE_BLOCKER:conflicts="
                        + conflictChecks + ";bound=" + maximumConflictChecks);
            }
        }

        private void requireFineScanBudget() {
            scannedPoints++;
            if (scannedPoints > maximumScannedPoints) {
                throw new IllegalStateException("C3_FINE_PREFIX_PERFORMANCE_BLOCKER:scanned_points="
                        + scannedPoints + ";bound=" + maximumScannedPoints);
            }
        }

        /**
         * Saturates to the int range so windows near the world edge do not overflow when
         * converted.
         */
        private static int clampWorldCoordinate(long coordinate) {
            return Math.toIntExact(Math.max(Integer.MIN_VALUE,
                    Math.min(Integer.MAX_VALUE, coordinate)));
        }

        private static long squaredDistance(long key, RegionalSettlementPlan.Point point) {
            long dx = (long) keyX(key) - point.x();
            long dz = (long) keyZ(key) - point.z();
            // Exact arithmetic throws rather than wrapping for far-apart coordinates.
            return Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz));
        }

        private static long nearestDistance(
                long key,
                LocalPlaceEnvelope.PlacedEnvelope[] placed
        ) {
            // With nothing placed this is Long.MAX_VALUE for every key, so separation never breaks
            // ties.
            long nearest = Long.MAX_VALUE;
            for (LocalPlaceEnvelope.PlacedEnvelope envelope : placed) {
                nearest = Math.min(nearest, envelope.squaredDistanceTo(keyX(key), keyZ(key)));
            }
            return nearest;
        }

        /**
         * The first mandatory place aims at the preferred capital. Later places aim at the
         * coverage cell whose nearest placed envelope is farthest away, and ties go to smaller X,
         * then smaller Z.
         */
        private RegionalSettlementPlan.Point fineTarget() {
            if (selectedCount == 0) {
                return grid.preferredCapital();
            }
            LocalPlaceEnvelope.PlacedEnvelope[] placed = selectedEnvelopes();
            // getFirst throws on an empty list, so coverage cells must exist once anything is
            // selected.
            RegionalSettlementPlan.Point best = domain.coverageCells().getFirst().point();
            // Starting at -1 guarantees the first cell is accepted even at distance zero.
            long bestDistance = -1L;
            for (DynamicRegionalPlanner.UsableCell cell : domain.coverageCells()) {
                RegionalSettlementPlan.Point point = cell.point();
                long distance = Long.MAX_VALUE;
                for (LocalPlaceEnvelope.PlacedEnvelope envelope : placed) {
                    distance = Math.min(distance,
                            envelope.squaredDistanceTo(point.x(), point.z()));
                }
                if (distance > bestDistance || (distance == bestDistance
                        && (point.x() < best.x() || (point.x() == best.x() && point.z() < best.z())))) {
                    bestDistance = distance;
                    best = point;
                }
            }
            return best;
        }

        /**
         * A candidate fits only if its envelope keeps a gap of at least 96 from every envelope
         * already selected.
         */
        private boolean compatible(int roleOrdinal, int variantOrdinal, int componentIndex) {
            long component = domain.pointKeys()[componentIndex];
            var first = variants.get(roleOrdinal).get(variantOrdinal).envelope().at(keyX(component), keyZ(component));
            for (int selected = 0; selected < selectedCount; selected++) {
                int otherCell = selectedCells[selected];
                int otherVariant = selectedVariants[selected];
                long otherComponent = domain.pointKeys()[otherCell];
                // The role of a selected entry is its position, so the template list is looked up
                // by that index.
                var second = variants.get(selected).get(otherVariant).envelope()
                        .at(keyX(otherComponent), keyZ(otherComponent));
                if (!first.hasMinimumGap(second, 96)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * For example, variant 3 with component 5 encodes as 0x0000_0003_0000_0005. The two
         * decoders below split it back into high and low words.
         */
        private static long encodeFineCandidate(int variantOrdinal, int component) {
            // The low word is masked so a negative candidate does not
            // sign-extend over the variant bits.
            return ((long) variantOrdinal << Integer.SIZE) | (component & 0xffff_ffffL);
        }

        private static int encodedVariant(long encoded) {
            // The arithmetic shift restores the high word including its sign.
            return (int) (encoded >> Integer.SIZE);
        }

        private static int encodedCandidate(long encoded) {
            return (int) encoded;
        }

        private LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes() {
            LocalPlaceEnvelope.PlacedEnvelope[] result =
                    new LocalPlaceEnvelope.PlacedEnvelope[selectedCount];
            for (int index = 0; index < selectedCount; index++) {
                long component = domain.pointKeys()[selectedCells[index]];
                result[index] = variants.get(index).get(selectedVariants[index])
                        .envelope().at(keyX(component), keyZ(component));
            }
            return result;
        }

        List<BroadPlacement> selectedPlacements() {
            ArrayList<BroadPlacement> result = new ArrayList<>(selectedCount);
            for (int index = 0; index < selectedCount; index++) {
                long component = domain.pointKeys()[selectedCells[index]];
                result.add(new BroadPlacement(variants.get(index).get(selectedVariants[index]),
                        new RegionalSettlementPlan.Point(keyX(component), keyZ(component))));
            }
            return List.copyOf(result);
        }

        /**
         * Requires the unary mask and at least 7 selections. Only the first 7 receive receipts,
         * and any receipt no longer accepted throws.
         */
        List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> selectedUnaryReceipts() {
            if (exactUnaryMask == null || selectedCount < 7) {
                throw new IllegalStateException("C3 fine prefix lacks exact unary witness authority");
            }
            ArrayList<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> result = new ArrayList<>(7);
            for (int index = 0; index < 7; index++) {
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template =
                        variants.get(index).get(selectedVariants[index]);
                long component = domain.pointKeys()[selectedCells[index]];
                GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult receipt = exactUnaryMask.result(
                        grid.zone(), template, new RegionalSettlementPlan.Point(keyX(component), keyZ(component)));
                if (!receipt.accepted()) {
                    throw new IllegalStateException("selected C3 fine witness lost exact unary validity");
                }
                result.add(receipt);
            }
            return List.copyOf(result);
        }

        BitSet[] selectedSupport() {
            BitSet[] result = new BitSet[selectedCount];
            for (int index = 0; index < selectedCount; index++) {
                // The clone keeps andNot from altering the shared support bitsets. Each result is
                // support minus exactBlocked for the chosen variant.
                result[index] = (BitSet) support[index][selectedVariants[index]].clone();
                result[index].andNot(exactBlocked[index][selectedVariants[index]]);
            }
            return result;
        }

    }

    /**
     * Tries each ranked owner with each of its primary outposts. It returns the first attempt that
     * reaches 15 placements, otherwise the largest attempt seen, and throws if there is none.
     */
    private static V8BroadPrefixAttempt selectBroadPlacements(C3V7Preparation.Trigger trigger,
            int requiredCount, long domainSeed, DynamicRegionalPlanner.ZoneGrid grid,
            List<DynamicRegionalPlanner.UsableCell> usableCells, Set<RegionalSettlementPlan.Point> occupied,
            RegionalGridRoutePlanner.RoutingGridView routingView, RuntimeAssetCatalog.Snapshot assetSnapshot,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
            ArrayList<List<CoarseStencil>> stencils, boolean[] authoredVariantsLoaded, int authorityUpdate,
            int authorityOrdinal, BroadStencilMode stencilMode) {
        // requiredCount must both match the zone's minimum target and be exactly 2. Any other
        // trigger, mode or partly loaded variant set is rejected.
        if (trigger != C3V7Preparation.Trigger.PRIMARY_COARSE_READY
                || requiredCount != C3RegionalRoleSchedule.minimumTarget(5, grid.zone()) || requiredCount != 2
                || stencilMode != BroadStencilMode.SUPPORT_REQUIRED
                || !LazyPreparation.allAuthoredVariantsLoaded(authoredVariantsLoaded)) {
            throw new IllegalArgumentException("invalid C3 v8 owner/outpost broad-prefix authority");
        }
        List<MinimumPrefixCandidate> ordinaryPartition =
                v8BroadPartition(0, usableCells, occupied, routingView, variants, stencils);
        if (ordinaryPartition.isEmpty()) {
            throw minimumPrefixMissing(grid.zone(), 0);
        }
        List<Integer> ordinaryOrder = rankMinimumPrefixCandidates(
                0, ordinaryPartition, IntStream.range(0, ordinaryPartition.size()).boxed().toList(),
                List.of(), grid, usableCells, routingView);
        // The coverage partitions and the indexes built from them are computed once and shared by
        // every owner and pass.
        List<List<MinimumPrefixCandidate>> coveragePartitions =
                prebuildV8BroadPartitions(usableCells, occupied, routingView, variants, stencils);
        List<List<LocalPlaceEnvelope.PlacedEnvelope>> coveragePartitionEnvelopes = coveragePartitions.stream()
                .map(partition -> partition.stream().map(MinimumPrefixCandidate::placedEnvelope).toList())
                .toList();
        V8CoverageGapIndex gapIndex = v8CoverageGapIndex(coveragePartitionEnvelopes);
        V8CoverageDistanceIndex distanceIndex = v8CoverageDistanceIndex(usableCells);
        V8BroadRoutingAdjacency adjacency = v8BroadRoutingAdjacency(usableCells, routingView);
        // One slot per ordinary owner candidate. A null slot means that owner's outpost catalog
        // has to be (re)built.
        ArrayList<V8PrimaryOutpostCandidateCache> primaryOutpostCatalogs =
                new ArrayList<>(Collections.nCopies(ordinaryPartition.size(), null));
        PrimaryRoadRouteMemo routeMemo = new PrimaryRoadRouteMemo(routingView);
        int primaryOutpostFrontier = 0;
        V8BroadPrefixAttempt bestAttempt = null;
        boolean attemptedCandidate = false;
        int attemptCount = 1;
        boolean coverageAcceleratorPending = false;
        long bestV8Accepted7 = -1L;
        Optional<Object> bestV8Accepted7Sample = Optional.empty();
        // One permit per pass, so each pass can grant at most one coverage repair.
        V8CoverageRepairPermit[] coverageRepairPermits = {
                new V8CoverageRepairPermit(), new V8CoverageRepairPermit()};
        // The first pass requires exact acceptance and the second does not. A full result in pass
        // 0 returns before pass 1 runs.
        for (int coverageRepairPass = 0; coverageRepairPass < 2; coverageRepairPass++) {
            boolean followsExactAcceptance = coverageRepairPass == 0;
        for (int ownerCandidateIndex : ordinaryOrder) {
            MinimumPrefixCandidate ownerCandidate = ordinaryPartition.get(ownerCandidateIndex);
            int ownerIndex = v8OwnerIndex(usableCells, ownerCandidate.anchor());
            // Dense owner id variantOrdinal * cellCount + cellIndex. For example variant 2, 100
            // cells, cell 7 gives 207. The exact math throws on int overflow rather than wrapping.
            int ownerCandidateId = LazyC3CandidateSearch.candidateId(Math.addExact(
                    Math.multiplyExact(ownerCandidate.variantOrdinal(), usableCells.size()), ownerIndex), 0);
            long routingRevision = routingView.routingAuthorityRevision();
            V8PrimaryOutpostCandidateCache primaryOutpostCatalog = primaryOutpostCatalogs.get(ownerCandidateIndex);
            int previousPrimaryOutposts = primaryOutpostCatalog == null ? 0 : primaryOutpostCatalog.candidates().size();
            V8PrimaryOutpostCursor primaryOutpostCursor = null;
            PrimaryRoadRouteStage primaryOutpostStage = null;
            List<V8PrimaryOutpostCandidate> orderedPrimaryOutposts = List.of();
            int primaryOutpostCursorIndex = 0;
            // Build lazily through a cursor and a fresh route stage when nothing is cached or
            // routing changed. Otherwise replay the cached list without routing.
            if (primaryOutpostCatalog == null || primaryOutpostCatalog.routingRevision() != routingRevision) {
                primaryOutpostStage = new PrimaryRoadRouteStage(routeMemo, routingView, routingRevision);
                List<V8PrimaryOutpostDescriptor> descriptors = v8PrimaryOutpostDescriptors(
                        domainSeed, routingView, usableCells, ownerCandidateId, ownerCandidate, variants, stencils);
                primaryOutpostCursor = new V8PrimaryOutpostCursor(
                        domainSeed, grid.zone(), routingView, primaryOutpostStage,
                        ownerCandidateId, ownerCandidate.template(), ownerCandidate.anchor(), descriptors, variants.get(1).size());
            } else {
                orderedPrimaryOutposts = primaryOutpostCatalog.candidates();
            }
            while (true) {
                V8PrimaryOutpostCandidate primaryOutpost = primaryOutpostCursor != null
                        ? primaryOutpostCursor.nextOrNull()
                        : primaryOutpostCursorIndex < orderedPrimaryOutposts.size()
                        ? orderedPrimaryOutposts.get(primaryOutpostCursorIndex++) : null;
                if (primaryOutpost == null) {
                    break;
                }
                attemptedCandidate = true;
                if (coverageAcceleratorPending) {
                    coverageAcceleratorPending = false;
                    V8BroadPrefixAttempt sampleConsumer = v8CoverageSetAcceleratorAttempt(
                            domainSeed, grid, usableCells, routingView, variants, coveragePartitions,
                            ownerCandidate, primaryOutpost, gapIndex, distanceIndex,
                            v8CoverageMaskIndex(usableCells, coveragePartitionEnvelopes));
                    if (sampleConsumer != null) {
                        if (primaryOutpostCursor != null) {
                            System.err.println("DTC_V8_OUTPOST_LAZY demanded="
                                    + primaryOutpostCursor.nextDescriptor + ";total="
                                    + primaryOutpostCursor.descriptors.size() + ";successful="
                                    + primaryOutpostCursor.materialized.size());
                        }
                        logV8RouteCutDiagnostics(grid.zone(), routeMemo);
                        return sampleConsumer;
                    }
                }
                V8BroadPrefixAttempt candidate = v8ExtendBroadPrefix(
                        domainSeed, grid, usableCells, occupied, routingView, variants, stencils,
                        coveragePartitions, ownerCandidate, primaryOutpost, gapIndex, distanceIndex, adjacency,
                        coverageRepairPermits[coverageRepairPass], followsExactAcceptance);
                // This outpost produced no prefix, so move on to the owner's next outpost.
                if (candidate == null) {
                    continue;
                }
                // Only a strictly larger prefix replaces the best, so among equal sizes the
                // earliest one is kept.
                if (bestAttempt == null || candidate.placements().size() > bestAttempt.placements().size()) {
                    bestAttempt = candidate;
                }
                // 15 placements is a complete prefix. It returns at once, skipping the remaining
                // outposts, owners and passes.
                if (candidate.placements().size() == 15) {
                    if (primaryOutpostCursor != null) {
                        System.err.println("DTC_V8_OUTPOST_LAZY demanded="
                                + primaryOutpostCursor.nextDescriptor + ";total="
                                + primaryOutpostCursor.descriptors.size() + ";successful="
                                + primaryOutpostCursor.materialized.size());
                    }
                    logV8RouteCutDiagnostics(grid.zone(), routeMemo);
                    return candidate;
                }
            }
            if (primaryOutpostCursor != null) {
                // The loop above only ends when nextOrNull returns null, so the cursor must report
                // exhaustion here.
                if (!primaryOutpostCursor.exhausted()) {
                    throw new IllegalStateException("v8 primary outpost cursor stopped before exhaustion");
                }
                List<V8PrimaryOutpostCandidate> completedCatalog = primaryOutpostCursor.completedCandidates();
                V8PrimaryOutpostCandidateCache completedEntry = new V8PrimaryOutpostCandidateCache(
                        routingRevision, completedCatalog);
                // primaryOutpostFrontier counts cached outposts across all owners, capped at 256.
                // This owner's previous share is removed first. For example, frontier 250 with 10
                // previous gives 240, leaving room for 16.
                int committedWithoutCatalog = Math.subtractExact(primaryOutpostFrontier, previousPrimaryOutposts);
                // If the new catalog does not fit, the route stage is committed instead and the
                // slot is cleared. A later visit to this owner then goes through the cursor again.
                if (completedCatalog.size() > 256 - committedWithoutCatalog) {
                    primaryOutpostStage.commit();
                    primaryOutpostCatalogs.set(ownerCandidateIndex, null);
                    primaryOutpostFrontier = committedWithoutCatalog;
                } else {
                    // If it fits, the staged routes are discarded, the catalog is cached, and its
                    // size is added to the frontier.
                    primaryOutpostStage.discard();
                    primaryOutpostCatalogs.set(ownerCandidateIndex, completedEntry);
                    primaryOutpostFrontier = Math.addExact(committedWithoutCatalog, completedCatalog.size());
                }
            }
        }
        }
        if (bestAttempt != null) {
            logV8RouteCutDiagnostics(grid.zone(), routeMemo);
            return bestAttempt;
        }
        logV8RouteCutDiagnostics(grid.zone(), routeMemo);
        // witnessEpoch 0 is below the 2 required roles, so this call always throws. It reports
        // planning-unknown if any outpost was tried, otherwise a missing minimum prefix.
        requireV8BroadPrefixOutcome(grid.zone(), requiredCount, attemptedCandidate, 0);
        return Objects.requireNonNull(bestAttempt, "validated v8 broad-prefix result");
    }

    /**
     * Returns normally only when witnessEpoch reaches requiredRoles. Otherwise it throws
     * planning-unknown after an attempted candidate, or a missing-prefix error.
     */
    static void requireV8BroadPrefixOutcome(MacroZone zone, int requiredRoles, boolean attemptedCandidate,
            int witnessEpoch) {
        Objects.requireNonNull(zone, "v8 broad-prefix outcome zone");
        if (requiredRoles != 2 || witnessEpoch < 0 || witnessEpoch > 15) {
            throw new IllegalArgumentException("invalid v8 broad-prefix outcome domain");
        }
        if (witnessEpoch >= requiredRoles) {
            return;
        }
        if (attemptedCandidate) {
            throw new LazyC3CandidateSearch.PlanningUnknownException("LAZY_C3_PLANNING_UNKNOWN:reason=v8-broad-coverage-search-incomplete");
        }
        throw minimumPrefixMissing(zone, 1);
    }

    private static void logV8RouteCutDiagnostics(MacroZone zone, PrimaryRoadRouteMemo routeMemo) {
        RegionalGridRoutePlanner.GraphObservationWorkspace graphObservations = routeMemo.graphObservations;
        // Nothing is logged when the memo never recorded graph observations.
        if (graphObservations == null) {
            return;
        }
        System.err.println("DTC_V8_ROUTE_CUT zone=" + zone.serializedName()
                + ";lookups=" + graphObservations.reachabilityCutLookups()
                + ";hits=" + graphObservations.reachabilityCutHits()
                + ";astar=" + graphObservations.observedAStarSearches()
                + ";retained=" + graphObservations.retainedReachabilityCutCount());
    }

    /**
     * Builds partitions for variant slots 2 through 14, so list index i holds slot i + 2 (13
     * entries in all).
     */
    private static List<List<MinimumPrefixCandidate>> prebuildV8BroadPartitions(List<DynamicRegionalPlanner.UsableCell> usableCells,
            Set<RegionalSettlementPlan.Point> occupied, RegionalGridRoutePlanner.RoutingGridView routingView,
            List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
            List<? extends List<CoarseStencil>> supportStencils) {
        ArrayList<List<MinimumPrefixCandidate>> partitions = new ArrayList<>(13);
        for (int variantCount = 2; variantCount < 15; variantCount++) {
            partitions.add(v8BroadPartition(
                    variantCount, usableCells, occupied, routingView, variants, supportStencils));
        }
        return List.copyOf(partitions);
    }

    /**
     * One candidate per template and usable cell whose stencil is supported. The result may be
     * empty.
     */
    private static List<MinimumPrefixCandidate> v8BroadPartition(int variantCount,
            List<DynamicRegionalPlanner.UsableCell> usableCells, Set<RegionalSettlementPlan.Point> occupied,
            RegionalGridRoutePlanner.RoutingGridView routingView,
            List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
            List<? extends List<CoarseStencil>> supportStencils) {
        ArrayList<MinimumPrefixCandidate> partition = new ArrayList<>();
        List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> variantTemplates = variants.get(variantCount);
        List<CoarseStencil> stencils = supportStencils.get(variantCount);
        for (int variantIndex = 0; variantIndex < variantTemplates.size(); variantIndex++) {
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = variantTemplates.get(variantIndex);
            CoarseStencil stencil = stencils.get(variantIndex);
            for (DynamicRegionalPlanner.UsableCell cell : usableCells) {
                RegionalSettlementPlan.Point anchor = cell.point();
                if (!supports(anchor, stencil, occupied, routingView)) {
                    continue;
                }
                partition.add(new MinimumPrefixCandidate(template, anchor, variantIndex,
                        template.envelope().at(anchor.x(), anchor.z()), cell.suitabilityScore()));
            }
        }
        // Sorting by variant, then x, then z makes the order independent of the order in which
        // cells were listed.
        partition.sort(Comparator.comparingInt(MinimumPrefixCandidate::variantOrdinal)
                .thenComparingInt(candidate -> candidate.anchor().x())
                .thenComparingInt(candidate -> candidate.anchor().z()));
        return List.copyOf(partition);
    }

    /**
     * Outposts are taken from variant slot 1, which must contain exactly one template and one
     * stencil.
     */
    private static List<V8PrimaryOutpostDescriptor> v8PrimaryOutpostDescriptors(long domainSeed,
            RegionalGridRoutePlanner.RoutingGridView routingView, List<DynamicRegionalPlanner.UsableCell> usableCells,
            int ownerCandidateId, MinimumPrefixCandidate owner,
            List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
            List<? extends List<CoarseStencil>> supportStencils) {
        List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> rosters = variants.get(1);
        List<CoarseStencil> rosterStencils = supportStencils.get(1);
        if (rosters.size() != 1 || rosterStencils.size() != 1) {
            throw new IllegalStateException("current v8 primary outpost must have exactly one authored variant");
        }
        ArrayList<V8PrimaryOutpostDescriptor> descriptors = new ArrayList<>(192);
        WorldBlueprintV3.Bounds ownerBounds = primaryTranslatedBounds(
                owner.template().builtBounds(), owner.anchor());
        for (int roster = 0; roster < rosters.size(); roster++) {
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = rosters.get(roster);
            CoarseStencil supportStencil = rosterStencils.get(roster);
            // Different gap and lateral pairs can produce the same anchor. Only the first one in
            // schedule order is kept.
            HashSet<RegionalSettlementPlan.Point> seenCandidateAnchors = new HashSet<>();
            for (WorldBlueprintV3.Direction direction : WorldBlueprintV3.Direction.values()) {
                for (int gap : PRIMARY_TRADER_OUTPOST_GAP_SCHEDULE) {
                    for (int lateral : PRIMARY_TRADER_OUTPOST_LATERAL_SCHEDULE) {
                        RegionalSettlementPlan.Point anchor = primaryScheduledOutpostAnchor(
                                ownerBounds, template.builtBounds(), direction, gap, lateral, routingView.gridStepBlocks());
                        if (!seenCandidateAnchors.add(anchor)) {
                            continue;
                        }
                        WorldBlueprintV3.Bounds bounds = primaryTranslatedBounds(
                                template.builtBounds(), anchor);
                        // Occupied points are ignored here (empty set). Only distance legality, a
                        // gap equal to the horizontal distance, and stencil support filter the
                        // anchors.
                        if (!C3PrimaryTraderGatewayPlanner.legalBoundsDistance(ownerBounds, bounds)
                                || ownerBounds.gap(bounds) != C3PrimaryTraderGatewayPlanner.horizontalBoundsDistance(
                                ownerBounds, bounds)
                                || !supports(anchor, supportStencil, Set.of(), routingView)) {
                            continue;
                        }
                        int candidateId = primaryOutpostStableCandidateId(roster, anchor);
                        boolean preferred = C3PrimaryTraderGatewayPlanner.preferredBoundsDistance(ownerBounds, bounds);
                        // Each anchor yields one descriptor per tier. The label feeds the tie
                        // hash, so tiers at the same anchor get different ties.
                        for (WorldBlueprintV3.PrimaryTraderGatewaySelectionTier tier :
                                WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.values()) {
                            String label = tier == WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.CITY_EDGE
                                    ? "authored" : direction.name().toLowerCase(Locale.ROOT);
                            descriptors.add(new V8PrimaryOutpostDescriptor(roster, candidateId, template, anchor, direction, tier,
                                    preferred, primaryOutpostDomainTie(domainSeed, template, anchor,
                                    primaryOutpostCandidateId(ownerCandidateId, candidateId) + "-" + label)));
                        }
                    }
                }
            }
        }
        // The schedule must never produce more than 192 descriptors. Exceeding that is treated as
        // a schedule error.
        if (descriptors.size() > 192) {
            throw new IllegalStateException("current v8 primary outpost descriptor schedule overflowed");
        }
        // Order: CITY_EDGE tier first, preferred distances before others, then the seeded tie,
        // then variant, x and z for a total order.
        descriptors.sort((first, second) -> {
            int cityEdge = Integer.compare(
                    first.tier() == WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.CITY_EDGE ? 0 : 1,
                    second.tier() == WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.CITY_EDGE ? 0 : 1);
            if (cityEdge != 0) {
                return cityEdge;
            }
            int preferred = Boolean.compare(second.preferred(), first.preferred());
            if (preferred != 0) {
                return preferred;
            }
            // The comparison is unsigned, so ties with the high bit set sort last instead of
            // first.
            int tie = Long.compareUnsigned(first.stableTie(), second.stableTie());
            if (tie != 0) {
                return tie;
            }
            int variant = Integer.compare(first.variantOrdinal(), second.variantOrdinal());
            if (variant != 0) {
                return variant;
            }
            int x = Integer.compare(first.anchor().x(), second.anchor().x());
            return x != 0 ? x : Integer.compare(first.anchor().z(), second.anchor().z());
        });
        return List.copyOf(descriptors);
    }

/*
 * Builds broad prefixes of fifteen locations. Index 0 is the owner seed, index 1 the primary
 * outpost, and indexes 2 to 14 take one child from each depth's candidate list.
 */

    /**
     * Fills depths 2 to 14 to cover the usable cells. A beam search through the mask index is
     * tried first; otherwise a greedy pass aims at uncovered cells. Returns null when some depth
     * has no admissible child or coverage cannot be reached.
     */
    private static V8BroadPrefixAttempt v8CoverageSetAcceleratorAttempt(long seed,
            DynamicRegionalPlanner.ZoneGrid zones, List<DynamicRegionalPlanner.UsableCell> usableCells,
            RegionalGridRoutePlanner.RoutingGridView routingData,
            List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variantsByTemplate,
            List<? extends List<MinimumPrefixCandidate>> workingCandidatesByDepth,
            MinimumPrefixCandidate broadSeed, V8PrimaryOutpostCandidate primaryOutpost,
            V8CoverageGapIndex overlapIndex, V8CoverageDistanceIndex coverageIndex,
            Optional<V8CoverageMaskIndex> coverageMaskIndex) {
        ArrayList<BroadPlacement> placements = new ArrayList<>(15);
        placements.add(new BroadPlacement(broadSeed.template(), broadSeed.anchor()));
        placements.add(new BroadPlacement(primaryOutpost.template(), primaryOutpost.entry().anchor()));
        long[] minimumCoverage = new long[usableCells.size()];
        // Long.MAX_VALUE marks a cell that no placement has reached yet. Each update lowers the
        // stored squared distances.
        Arrays.fill(minimumCoverage, Long.MAX_VALUE);
        Optional<RegionalSettlementPlan.Point> clearanceWitness = Optional.empty();
        for (BroadPlacement placement : placements) {
            // The coverage array accumulates across calls, so only the witness from the last call
            // is kept.
            clearanceWitness = coverageIndex.updateAndFindWitness(minimumCoverage,
                    placement.template().envelope().at(placement.anchor().x(), placement.anchor().z()));
        }
        BitSet uncovered = v8UncoveredCoverageCells(minimumCoverage);
        long maximumDistance = 1500L;
        // 1500 * 1500 = 2,250,000. multiplyExact throws instead of wrapping if this ever
        // overflows.
        long maximumSquared = Math.multiplyExact(maximumDistance, maximumDistance);
        BitSet reachable = new BitSet(usableCells.size());
        for (int cell = 0; cell < minimumCoverage.length; cell++) {
            // Only cells already within that squared distance of the owner or outpost are handed
            // to the beam as reachable.
            if (minimumCoverage[cell] <= maximumSquared) {
                reachable.set(cell);
            }
        }
        List<C3PrimaryTraderGatewayPlanner.GatewayCandidate> roadCandidates
                = C3PrimaryTraderGatewayPlanner.rankedCandidates(seed,
                primaryOutpost.entry().proposal().proposal());
        // Exactly one gateway candidate is required. Its road envelope excludes children at every
        // depth.
        if (roadCandidates.size() != 1) {
            throw new IllegalStateException("v8 coverage-set accelerator lost its singleton road reservation");
        }
        C3PrimaryTraderGatewayPlanner.GatewayCandidate road = roadCandidates.getFirst();
        // The Optional itself must not be null; an empty one skips the beam and goes straight to
        // the greedy pass.
        Objects.requireNonNull(coverageMaskIndex, "v8 coverage-set mask authority");
        if (coverageMaskIndex.isPresent()) {
            Optional<List<Integer>> beamChoices = v8CoverageBeamCandidateIndexes(
                    coverageMaskIndex.orElseThrow(), reachable, 32,
                    (depth, choices) -> {
                        // The callback receives one chosen index for each of depths 2 to depth-1.
                        // choices[i] indexes workingCandidatesByDepth.get(i), so the array length
                        // must be exactly depth - 2.
                        if (choices.length != depth - 2) {
                            throw new IllegalStateException("v8 coverage-beam prefix depth drifted");
                        }
                        List<BroadPlacement> prefix = new ArrayList<>();
                        prefix.add(new BroadPlacement(broadSeed.template(), broadSeed.anchor()));
                        prefix.add(new BroadPlacement(primaryOutpost.template(),
                                primaryOutpost.entry().anchor()));
                        for (int index = 0; index < choices.length; index++) {
                            MinimumPrefixCandidate expectedParent
                                    = workingCandidatesByDepth.get(index).get(choices[index]);
                            prefix.add(new BroadPlacement(expectedParent.template(),
                                    expectedParent.anchor()));
                        }
                        List<LocalPlaceEnvelope.PlacedEnvelope> parentEnvelopes = prefix.stream()
                                .map(placement -> placement.template().envelope()
                                        .at(placement.anchor().x(), placement.anchor().z()))
                                .toList();
                        List<MinimumPrefixCandidate> childCandidates
                                = workingCandidatesByDepth.get(depth - 2);
                        BitSet parentBlocked = overlapIndex.blockedCandidateIndexes(depth - 2,
                                parentEnvelopes, -1, -1);
                        List<Integer> accepted = new ArrayList<>();
                        for (int index = 0; index < childCandidates.size(); index++) {
                            MinimumPrefixCandidate child = childCandidates.get(index);
                            if (!parentBlocked.get(index)
                                    && !road.gatewayRoadEnvelope().overlaps(child.placedEnvelope())) {
                                accepted.add(index);
                            }
                        }
                        return List.copyOf(accepted);
                    });
            if (beamChoices.isPresent()) {
                List<BroadPlacement> completeChoice = new ArrayList<>(placements);
                List<Integer> chosenIndexes = beamChoices.orElseThrow();
                // The beam must return one index per depth list. With thirteen lists this gives
                // fifteen placements.
                if (chosenIndexes.size() != workingCandidatesByDepth.size()) {
                    throw new IllegalStateException("v8 coverage-beam result depth drifted");
                }
                for (int zeroIndex = 0; zeroIndex < chosenIndexes.size(); zeroIndex++) {
                    MinimumPrefixCandidate chosen = workingCandidatesByDepth.get(zeroIndex)
                            .get(chosenIndexes.get(zeroIndex));
                    completeChoice.add(new BroadPlacement(chosen.template(), chosen.anchor()));
                }
                int witness = coverageIndex.coverageWitnessFloor(completeChoice.stream()
                        .map(placement -> placement.template().envelope()
                                .at(placement.anchor().x(), placement.anchor().z()))
                        .toList(), 2);
                // A beam result must also pass the exact coverage check. Failure throws rather
                // than falling back to the greedy pass.
                if (witness < 0) {
                    throw new IllegalStateException(
                            "v8 coverage-beam mask acceptance lost exact coverage");
                }
                return new V8BroadPrefixAttempt(completeChoice, primaryOutpost, witness);
            }
        }
        // Greedy fallback: each depth adds one child, thirteen in all.
        for (int depth = 2; depth < 15; depth++) {
            List<MinimumPrefixCandidate> candidates = workingCandidatesByDepth.get(depth - 2);
            BitSet blocked = overlapIndex.blockedCandidateIndexes(depth - 2,
                    placements.stream()
                            .map(placement -> placement.template().envelope()
                                    .at(placement.anchor().x(), placement.anchor().z())).toList(),
                    -1, -1);
            BitSet admissible = new BitSet(candidates.size());
            List<LocalPlaceEnvelope.PlacedEnvelope> childEnvelopes
                    = new ArrayList<>(candidates.size());
            List<RegionalSettlementPlan.Point> childAnchors = new ArrayList<>(candidates.size());
            int[] childVariants = new int[candidates.size()];
            List<Integer> candidateIndexes = new ArrayList<>();
            for (int index = 0; index < candidates.size(); index++) {
                MinimumPrefixCandidate child = candidates.get(index);
                childEnvelopes.add(child.placedEnvelope());
                childAnchors.add(child.anchor());
                childVariants[index] = child.variantOrdinal();
                if (!blocked.get(index)
                        && !road.gatewayRoadEnvelope().overlaps(child.placedEnvelope())) {
                    admissible.set(index);
                    candidateIndexes.add(index);
                }
            }
            if (candidateIndexes.isEmpty()) {
                return null;
            }
            int chosenIndex;
            // Once every cell is covered, the general ranking decides. Until then, the choice
            // targets the uncovered cells.
            if (uncovered.isEmpty()) {
                // Current placements are rewrapped as candidates so the ranker sees the fixed
                // prefix.
                List<MinimumPrefixCandidate> fixedPrefix = placements.stream()
                        .map(placement -> new MinimumPrefixCandidate(placement.template(),
                                placement.anchor(),
                                authoredVariantIndex(variantsByTemplate.get(
                                        placement.template().identity().ordinal()), placement.template()),
                                placement.template().envelope().at(
                                        placement.anchor().x(), placement.anchor().z()), 0))
                        .toList();
                // All candidates are ranked, including blocked ones. The first admissible one in
                // rank order is taken.
                List<Integer> coverageRanked = rankMinimumPrefixCandidates(depth, candidates,
                        IntStream.range(0, candidates.size()).boxed().toList(),
                        fixedPrefix, zones, usableCells, routingData);
                chosenIndex = -1;
                for (int ranked : coverageRanked) {
                    if (admissible.get(ranked)) {
                        chosenIndex = ranked;
                        break;
                    }
                }
                if (chosenIndex < 0) {
                    return null;
                }
            } else {
                // If cells are still uncovered, the last update is expected to have left a
                // witness; orElseThrow depends on that.
                chosenIndex = v8CoverageSetCandidateIndex(usableCells, uncovered,
                        clearanceWitness.orElseThrow(), childEnvelopes, childVariants, childAnchors,
                        candidateIndexes);
                if (chosenIndex < 0) {
                    return null;
                }
            }
            MinimumPrefixCandidate chosen = candidates.get(chosenIndex);
            placements.add(new BroadPlacement(chosen.template(), chosen.anchor()));
            clearanceWitness = coverageIndex.updateAndFindWitness(
                    minimumCoverage, chosen.placedEnvelope());
            // Recomputed after every placement so the next depth targets what is still uncovered.
            uncovered = v8UncoveredCoverageCells(minimumCoverage);
        }
        int witness = coverageIndex.coverageWitnessFloor(placements.stream()
                .map(placement -> placement.template().envelope()
                        .at(placement.anchor().x(), placement.anchor().z()))
                .toList(), 2);
        if (witness < 0) {
            // Stays Long.MAX_VALUE if any cell was never reached.
            long maximumRawDistance = 0L;
            for (long distance : minimumCoverage) {
                maximumRawDistance = Math.max(maximumRawDistance, distance);
            }
            if (v8CoverageRepairStartEligible(true, maximumRawDistance)) {
                witness = v8RepairBroadPrefixCoverage(usableCells, workingCandidatesByDepth,
                        overlapIndex, coverageIndex, roadCandidates, placements);
            }
            if (witness < 0) {
                // The count is the greedy pass's last uncovered set, taken before any repair.
                System.err.println("DTC_V8_COVERAGE_SET unserved=" + uncovered.cardinality()
                        + ";maximum_squared=" + maximumRawDistance);
                return null;
            }
            return new V8BroadPrefixAttempt(placements, primaryOutpost, witness);
        }
        return new V8BroadPrefixAttempt(placements, primaryOutpost, witness);
    }

    /**
     * Validates a finished result. It needs fifteen placements, a 96-block gap between every pair
     * except owner and outpost, no child on the gateway road, and a floor from 2 to 15. Throws on
     * any breach, otherwise returns the floor.
     */
    private static int requireV8ExactCoverageAttempt(List<BroadPlacement> placements,
            V8CoverageDistanceIndex coverageIndex, C3PrimaryTraderGatewayPlanner.GatewayCandidate road) {
        if (placements.size() != 15) {
            throw new IllegalStateException("v8 exact-coverage result lost the fixed fifteen locations");
        }
        List<LocalPlaceEnvelope.PlacedEnvelope> envelopes = placements.stream()
                .map(placement -> placement.template().envelope()
                        .at(placement.anchor().x(), placement.anchor().z()))
                .toList();
        for (int first = 0; first < envelopes.size(); first++) {
            for (int second = first + 1; second < envelopes.size(); second++) {
                // The owner and its primary outpost (indexes 0 and 1) are exempt from the gap rule.
                if ((first != 0 || second != 1)
                        && !envelopes.get(first).hasMinimumGap(envelopes.get(second), 96)) {
                    throw new IllegalStateException("v8 exact-coverage result lost the 96-block gap");
                }
            }
        }
        // Starts at 2, so the owner and outpost are not tested against the road.
        for (int index = 2; index < envelopes.size(); index++) {
            if (road.gatewayRoadEnvelope().overlaps(envelopes.get(index))) {
                throw new IllegalStateException("v8 exact-coverage result overlaps the primary gateway road");
            }
        }
        int witness = coverageIndex.coverageWitnessFloor(envelopes, 2);
        if (witness >= 2 && witness <= placements.size()) {
            return witness;
        }
        throw new IllegalStateException("v8 exact-coverage result lost terminal coverage");
    }

    /**
     * With exactCoverage, tracks per-cell minimum distances and steers each depth toward the
     * uncovered witness. Otherwise it ranks through an incremental distance workspace. Returns
     * null when no coverage floor results.
     */
    private static V8BroadPrefixAttempt v8ExtendBroadPrefix(long seed,
            DynamicRegionalPlanner.ZoneGrid zones, List<DynamicRegionalPlanner.UsableCell> usableCells,
            Set<RegionalSettlementPlan.Point> reservedCells,
            RegionalGridRoutePlanner.RoutingGridView routingData,
            List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variantsByTemplate,
            List<? extends List<CoarseStencil>> stencilsByDepth,
            List<? extends List<MinimumPrefixCandidate>> workingCandidatesByDepth,
            MinimumPrefixCandidate broadSeed, V8PrimaryOutpostCandidate primaryOutpost,
            V8CoverageGapIndex overlapIndex, V8CoverageDistanceIndex coverageIndex,
            V8BroadRoutingAdjacency routingAdjacency, V8CoverageRepairPermit repairPermit,
            boolean exactCoverage) {
        ArrayList<BroadPlacement> placements = new ArrayList<>(15);
        placements.add(new BroadPlacement(broadSeed.template(), broadSeed.anchor()));
        placements.add(new BroadPlacement(primaryOutpost.template(), primaryOutpost.entry().anchor()));
        long[] minimumCoverage = null;
        BroadDistanceWorkspace workspace = null;
        // Prefix size at which every usable cell was first covered, or -1 while cells remain uncovered.
        int firstCoveredSize = -1;
        Optional<RegionalSettlementPlan.Point> clearanceWitness = Optional.empty();
        if (exactCoverage) {
            minimumCoverage = new long[usableCells.size()];
            Arrays.fill(minimumCoverage, Long.MAX_VALUE);
            for (BroadPlacement placement : placements) {
                clearanceWitness = coverageIndex.updateAndFindWitness(minimumCoverage,
                        placement.template().envelope().at(placement.anchor().x(), placement.anchor().z()));
            }
            // The owner and outpost may already cover every cell; in that case the floor is 2.
            if (clearanceWitness.isEmpty()) {
                firstCoveredSize = placements.size();
            }
        } else {
            workspace = BroadDistanceWorkspace.incremental(usableCells, 15);
            for (BroadPlacement placement : placements) {
                workspace.appendPlacedEnvelope(placement.template().envelope()
                        .at(placement.anchor().x(), placement.anchor().z()), coverageIndex);
            }
        }
        List<C3PrimaryTraderGatewayPlanner.GatewayCandidate> roadCandidates
                = C3PrimaryTraderGatewayPlanner.rankedCandidates(seed,
                primaryOutpost.entry().proposal().proposal());
        if (roadCandidates.size() != 1) {
            throw new IllegalStateException("v8 primary outpost broad prefix lost its singleton road reservation");
        }
        C3PrimaryTraderGatewayPlanner.GatewayCandidate road = roadCandidates.getFirst();
        for (int depth = 2; depth < 15; depth++) {
            List<MinimumPrefixCandidate> candidates = workingCandidatesByDepth.get(depth - 2);
            // The road mask depends only on the depth, not on the prefix.
            BitSet roadBlocked = overlapIndex.overlappingCandidateIndexes(depth - 2,
                    road.gatewayRoadEnvelope());
            List<LocalPlaceEnvelope.PlacedEnvelope> prefixEnvelopes = placements.stream()
                    .map(placement -> placement.template().envelope()
                            .at(placement.anchor().x(), placement.anchor().z()))
                    .toList();
            // Outside exact mode no witness is used, so ranking always goes through the workspace.
            Optional<RegionalSettlementPlan.Point> activeWitness
                    = exactCoverage ? clearanceWitness : Optional.empty();
            int bestIndex = -1;
            long bestDistance = Long.MAX_VALUE;
            if (activeWitness.isPresent()) {
                // A candidate that covers the uncovered witness exactly is taken without ranking.
                BitSet zeroDistance = overlapIndex.zeroDistanceCandidateIndexes(depth - 2,
                        activeWitness.orElseThrow());
                int zeroIndex = -1;
                for (int index = zeroDistance.nextSetBit(0); index >= 0;
                        index = zeroDistance.nextSetBit(index + 1)) {
                    if (v8PrefixGapClear(candidates.get(index).placedEnvelope(), prefixEnvelopes)
                            && !roadBlocked.get(index)) {
                        zeroIndex = index;
                        break;
                    }
                }
                if (zeroIndex >= 0) {
                    MinimumPrefixCandidate chosen = candidates.get(zeroIndex);
                    placements.add(new BroadPlacement(chosen.template(), chosen.anchor()));
                    clearanceWitness = coverageIndex.updateAndFindWitness(minimumCoverage,
                            chosen.placedEnvelope());
                    if (firstCoveredSize < 0 && clearanceWitness.isEmpty()) {
                        firstCoveredSize = placements.size();
                    }
                    // This shortcut relies on v8PrefixGapClear and the road mask. The blocked-set
                    // and distance ranking below are not consulted.
                    continue;
                }
            }
            BitSet blocked = overlapIndex.blockedCandidateIndexes(depth - 2, prefixEnvelopes, -1, -1);
            BitSet admissible = new BitSet(candidates.size());
            admissible.set(0, candidates.size());
            admissible.andNot(blocked);
            admissible.andNot(roadBlocked);
            // An empty admissible set ends the loop early, leaving fewer than fifteen placements.
            // An exact-mode floor recorded earlier still stands.
            if (admissible.isEmpty()) {
                break;
            }
            if (activeWitness.isPresent()) {
                V8CoverageCandidateDistances witnessDistances = overlapIndex.candidateDistances(depth - 2,
                        activeWitness.orElseThrow());
                for (int index = admissible.nextSetBit(0); index >= 0;
                        index = admissible.nextSetBit(index + 1)) {
                    MinimumPrefixCandidate child = candidates.get(index);
                    long distance = witnessDistances.distanceAt(index);
                    // Ties on distance go to betterV8CoverageCandidate. The first admissible
                    // zero-distance candidate ends the scan, so later zero ties are never
                    // compared.
                    if (bestIndex < 0 || distance < bestDistance || distance == bestDistance
                            && betterV8CoverageCandidate(child, index, candidates.get(bestIndex), bestIndex)) {
                        bestIndex = index;
                        bestDistance = distance;
                    }
                    if (distance == 0L) {
                        break;
                    }
                }
            }
            int chosenIndex;
            if (activeWitness.isPresent()) {
                chosenIndex = bestIndex;
            } else {
                // The workspace is built lazily once no witness is active, replaying every
                // placement chosen so far.
                if (workspace == null) {
                    workspace = BroadDistanceWorkspace.incremental(usableCells, 15);
                    for (BroadPlacement placement : placements) {
                        workspace.appendPlacedEnvelope(placement.template().envelope()
                                .at(placement.anchor().x(), placement.anchor().z()), coverageIndex);
                    }
                }
                chosenIndex = firstRankedMinimumPrefixCandidate(depth, candidates, admissible,
                        Objects.requireNonNull(workspace, "v8 canonical broad-distance workspace"), zones,
                        routingData, routingAdjacency);
            }
            // A non-empty admissible set must yield a choice; -1 here is treated as an internal
            // error.
            if (chosenIndex < 0) {
                throw new IllegalStateException("v8 broad prefix lost an admissible ranked candidate");
            }
            MinimumPrefixCandidate chosen = candidates.get(chosenIndex);
            placements.add(new BroadPlacement(chosen.template(), chosen.anchor()));
            if (exactCoverage) {
                clearanceWitness = coverageIndex.updateAndFindWitness(minimumCoverage, chosen.placedEnvelope());
                if (firstCoveredSize < 0 && clearanceWitness.isEmpty()) {
                    firstCoveredSize = placements.size();
                }
            }
            if (workspace != null) {
                workspace.appendPlacedEnvelope(chosen.placedEnvelope(), coverageIndex);
            }
        }
        // In exact mode the floor is the prefix size at which coverage first became complete, not
        // a recount. It stays -1 if that never happened.
        int witness = exactCoverage ? firstCoveredSize
                : coverageIndex.coverageWitnessFloor(placements.stream()
                        .map(placement -> placement.template().envelope()
                                .at(placement.anchor().x(), placement.anchor().z()))
                        .toList(), 2);
        // In exact mode this is Long.MAX_VALUE if a cell stays unreached; outside exact mode it
        // stays 0.
        long maximumRawDistance = 0L;
        if (exactCoverage) {
            for (long distance : minimumCoverage) {
                maximumRawDistance = Math.max(maximumRawDistance, distance);
            }
        }
        // Consumes the one-shot repair permit; the repair branch below stays disabled.
        boolean repairPermitted = v8CoverageRepairStartEligible(exactCoverage, maximumRawDistance)
                && repairPermit.tryAcquire(placements.size(), witness);
        if (witness == -1 && false && repairPermitted && placements.size() == 15) {
            witness = v8RepairBroadPrefixCoverage(usableCells, workingCandidatesByDepth, overlapIndex,
                    coverageIndex, roadCandidates, placements);
        }
        // A negative floor means the attempt failed and is reported as null.
        return witness < 0 ? null : new V8BroadPrefixAttempt(placements, primaryOutpost, witness);
    }
    /**
     * Sentinel for cells that no envelope has witnessed yet. It can never pass the 1,500-block
     * squared radius test below, so such cells stay out of the available coverage.
     */
    private static final long UNWITNESSED_COVERAGE_DISTANCE_SQUARED = Long.MAX_VALUE;

    private static final int V8_BROAD_PREFIX_COVERAGE_REPAIR_LIMIT = 26;
    private static final long V8_BROAD_PREFIX_COVERAGE_WORK_LIMIT = 50_000_000L;

    /**
     * Returns null when no mask authority is given or the exact search finds no selection.
     * Otherwise it builds the owner, outpost and selected candidates into an attempt, and that
     * attempt must pass the exact-coverage check.
     */
    private static V8BroadPrefixAttempt v8CoverageExactFallbackAttempt(long observedWorldSalt,
            List<DynamicRegionalPlanner.UsableCell> usableCells,
            List<? extends List<MinimumPrefixCandidate>> candidateLists,
            MinimumPrefixCandidate n1, V8PrimaryOutpostCandidate primaryOutpost,
            V8CoverageGapIndex gapIndex, V8CoverageDistanceIndex distanceIndex,
            Optional<V8CoverageMaskIndex> coverageMaskAuthority) {
        Objects.requireNonNull(coverageMaskAuthority, "v8 exact-coverage mask authority");
        if (coverageMaskAuthority.isEmpty()) {
            return null;
        }
        // Only the owner and outpost envelopes seed the distances. A cell within 1,500 blocks of
        // either is marked as coverage that is already available.
        long[] distances = new long[usableCells.size()];
        Arrays.fill(distances, UNWITNESSED_COVERAGE_DISTANCE_SQUARED);
        distanceIndex.updateAndFindWitness(distances, n1.placedEnvelope());
        LocalPlaceEnvelope.PlacedEnvelope outpostEnvelope = primaryOutpost.template()
                .envelope().at(primaryOutpost.entry().anchor().x(),
                        primaryOutpost.entry().anchor().z());
        distanceIndex.updateAndFindWitness(distances, outpostEnvelope);
        // 1,500 squared is 2,250,000. The same bound appears as witnessLimit in the repair step,
        // so both paths use one coverage radius.
        long radiusSquared = Math.multiplyExact(1_500L, 1_500L);
        BitSet availableCoverage = new BitSet(usableCells.size());
        for (int index = 0; index < distances.length; index++) {
            if (distances[index] <= radiusSquared) {
                availableCoverage.set(index);
            }
        }
        List<C3PrimaryTraderGatewayPlanner.GatewayCandidate> roadCandidates =
                C3PrimaryTraderGatewayPlanner.rankedCandidates(observedWorldSalt,
                        primaryOutpost.entry().proposal().proposal());
        // The exact search reserves exactly one gateway road. Any other number of ranked
        // candidates is a broken invariant, not an exhausted search.
        if (roadCandidates.size() != 1) {
            throw new IllegalStateException("v8 exact-coverage fallback lost its singleton road reservation");
        }
        C3PrimaryTraderGatewayPlanner.GatewayCandidate roadCandidate = roadCandidates.getFirst();
        V8CoverageMaskIndex maskAuthority = coverageMaskAuthority.orElseThrow();
        LazyCumulativeWorkBudget exactWork =
                new LazyCumulativeWorkBudget("v8-broad-coverage-work",
                V8_BROAD_PREFIX_COVERAGE_WORK_LIMIT);
        // Both stay -1 until the geometry authority has been built, so a PlanningUnknownException
        // with rootWork still negative is logged as the "root" phase and anything later as
        // "search". The exception is always rethrown after logging.
        long rootWork = -1L;
        long rootGeometry = -1L;
        Optional<List<Integer>> exact;
        V8CoverageExactGeometryAuthority geometryAuthority = null;
        try {
            geometryAuthority = new V8CoverageExactGeometryAuthority(gapIndex,
                    maskAuthority, n1.placedEnvelope(), outpostEnvelope,
                    roadCandidate.gatewayRoadEnvelope(), exactWork);
            rootWork = exactWork.work();
            rootGeometry = exactWork.categorizedWork(V8CoverageExactWorkKind.GEOMETRY);
            exact = v8CoverageExactCandidateIndexes(maskAuthority, availableCoverage, exactWork,
                    geometryAuthority);
        } catch (LazyC3CandidateSearch.PlanningUnknownException exception) {
            logV8CoverageExactDiagnostics("unknown", rootWork < 0L ? "root" : "search", rootWork,
                    rootGeometry, exactWork, geometryAuthority);
            throw exception;
        }
        logV8CoverageExactDiagnostics(exact.isPresent() ? "success" : "exhausted", "search",
                rootWork, rootGeometry, exactWork, geometryAuthority);
        if (exact.isEmpty()) {
            return null;
        }
        // Placement order is fixed: the owner (n1) at position 0, the primary outpost at 1, then
        // one chosen candidate per list. Everywhere else, position p maps to candidateLists.get(p
        // - 2).
        ArrayList<BroadPlacement> attempt = new ArrayList<>(2 + candidateLists.size());
        attempt.add(new BroadPlacement(n1.template(), n1.anchor()));
        attempt.add(new BroadPlacement(primaryOutpost.template(),
                primaryOutpost.entry().anchor()));
        List<Integer> selected = exact.orElseThrow();
        // The selection holds one candidate index per position, starting with
        // candidateLists.get(0).
        for (int ordinal = 0; ordinal < selected.size(); ordinal++) {
            MinimumPrefixCandidate candidate = candidateLists.get(ordinal).get(selected.get(ordinal));
            attempt.add(new BroadPlacement(candidate.template(), candidate.anchor()));
        }
        // The floor returned here becomes the attempt's floor, and the record only accepts values
        // from 2 to the number of placements.
        int floor = requireV8ExactCoverageAttempt(attempt, distanceIndex, roadCandidate);
        return new V8BroadPrefixAttempt(attempt, primaryOutpost, floor);
    }

    /**
     * Prints one semicolon-separated line to stderr. When the geometry authority was never built,
     * its memo and cache counters print as 0.
     */
    private static void logV8CoverageExactDiagnostics(String result, String phase,
            long rootWork, long rootGeometry, LazyCumulativeWorkBudget exactWork,
            V8CoverageExactGeometryAuthority geometryAuthority) {
        System.err.println("DTC_V8_COVERAGE_EXACT result=" + result + ";phase=" + phase
                + ";root_work=" + rootWork
                + ";root_geometry=" + rootGeometry
                + ";work=" + exactWork.work()
                + ";structure=" + exactWork.categorizedWork(V8CoverageExactWorkKind.STRUCTURE)
                + ";witness=" + exactWork.categorizedWork(V8CoverageExactWorkKind.WITNESS)
                + ";union=" + exactWork.categorizedWork(V8CoverageExactWorkKind.UNION)
                + ";expansion=" + exactWork.categorizedWork(V8CoverageExactWorkKind.EXPANSION)
                + ";propagation=" + exactWork.categorizedWork(V8CoverageExactWorkKind.PROPAGATION)
                + ";geometry=" + exactWork.categorizedWork(V8CoverageExactWorkKind.GEOMETRY)
                + ";memo=" + exactWork.categorizedWork(V8CoverageExactWorkKind.MEMO)
                + ";conflict_memo_lookups=" + (geometryAuthority == null ? 0L
                        : geometryAuthority.conflictMemoLookups())
                + ";conflict_memo_hits=" + (geometryAuthority == null ? 0L
                        : geometryAuthority.conflictMemoHits())
                + ";conflict_memo_misses=" + (geometryAuthority == null ? 0L
                        : geometryAuthority.conflictMemoMisses())
                + ";conflict_memo_admissions=" + (geometryAuthority == null ? 0L
                        : geometryAuthority.conflictMemoAdmissions())
                + ";conflict_memo_bypasses=" + (geometryAuthority == null ? 0L
                        : geometryAuthority.conflictMemoBypasses())
                + ";conflict_memo_entries=" + (geometryAuthority == null ? 0
                        : geometryAuthority.retainedConflictMemoEntries())
                + ";conflict_memo_payload=" + (geometryAuthority == null ? 0L
                        : geometryAuthority.retainedConflictMemoPayloadBytes())
                + ";separation_cache_hits=" + (geometryAuthority == null ? 0L
                        : geometryAuthority.separationCacheHits())
                + ";separation_cache_misses=" + (geometryAuthority == null ? 0L
                        : geometryAuthority.separationCacheMisses())
                + ";separation_cache_admissions=" + (geometryAuthority == null ? 0L
                        : geometryAuthority.separationCacheAdmissions())
                + ";separation_cache_bypasses=" + (geometryAuthority == null ? 0L
                        : geometryAuthority.separationCacheBypasses())
                + ";separation_cache_evictions=" + (geometryAuthority == null ? 0L
                        : geometryAuthority.separationCacheEvictions())
                + ";separation_cache_entries=" + (geometryAuthority == null ? 0
                        : geometryAuthority.retainedSeparationCacheEntries())
                + ";separation_cache_shapes=" + (geometryAuthority == null ? 0
                        : geometryAuthority.retainedSeparationCacheShapes()));
    }

    /**
     * Returns the coverage witness floor once the 15-placement prefix reaches exact coverage, or
     * -1 when the move budget runs out or no strictly better move exists. It edits attempt in
     * place.
     */
    private static int v8RepairBroadPrefixCoverage(List<DynamicRegionalPlanner.UsableCell> usableCells,
            List<? extends List<MinimumPrefixCandidate>> candidateLists,
            V8CoverageGapIndex gapIndex, V8CoverageDistanceIndex distanceIndex,
            List<C3PrimaryTraderGatewayPlanner.GatewayCandidate> roadCandidates,
            ArrayList<BroadPlacement> attempt) {
        // 15 means the owner, the outpost and 13 repairable positions, so candidateLists needs at
        // least 13 lists.
        if (attempt.size() != 15) {
            throw new IllegalArgumentException("v8 broad-prefix repair requires the complete prefix");
        }
        if (v8CoverageRepairCandidateIndex(usableCells, candidateLists, gapIndex,
                roadCandidates, attempt)) {
            int coverageWitnessFloor = distanceIndex.coverageWitnessFloor(attempt.stream()
                    .map(placed -> placed.template().envelope()
                            .at(placed.anchor().x(), placed.anchor().z()))
                    .toList(), 2);
            if (coverageWitnessFloor == -1) {
                throw new IllegalStateException("v8 broad-prefix repair failed to publish exact coverage");
            }
            return coverageWitnessFloor;
        }
        // Starting at Long.MAX_VALUE lets the first move of either kind pass the strictness check.
        // Every later move must lower the maximum squared distance, or the loop throws.
        long currentMaximum = Long.MAX_VALUE;
        int coverageWitnessFloor = -1;
        int singleMoves = 0;
        // Greedy single moves first; a two-step move is tried only when no single move improves coverage.
        while (singleMoves < V8_BROAD_PREFIX_COVERAGE_REPAIR_LIMIT) {
            Optional<V8AppliedCoverageImprovement> improvement =
                    v8CoverageImprovementCandidate(usableCells, candidateLists, gapIndex,
                    roadCandidates, attempt);
            if (improvement.isEmpty()) {
                // A pair counts as two moves against the limit of 26. With only one move left, the
                // loop stops and returns the last floor instead of overshooting.
                if (singleMoves + 2 <= V8_BROAD_PREFIX_COVERAGE_REPAIR_LIMIT) {
                    Optional<V8AppliedCoveragePair> pair = v8CoverageTwoStepImprovementCandidate(
                            usableCells, candidateLists, gapIndex, roadCandidates, attempt);
                    if (pair.isEmpty()) {
                        return coverageWitnessFloor;
                    }
                    V8AppliedCoveragePair move = pair.orElseThrow();
                    if (move.maximumSquaredDistance() >= currentMaximum) {
                        throw new IllegalStateException("v8 broad-prefix two-step improvement is not strict");
                    }
                    // Subtracting 2 skips the fixed owner and outpost positions.
                    MinimumPrefixCandidate first = candidateLists.get(move.firstOrdinal() - 2)
                            .get(move.firstCandidateIndex());
                    MinimumPrefixCandidate second = candidateLists.get(move.secondOrdinal() - 2)
                            .get(move.secondCandidateIndex());
                    attempt.set(move.firstOrdinal(), new BroadPlacement(
                            first.template(), first.anchor()));
                    attempt.set(move.secondOrdinal(), new BroadPlacement(
                            second.template(), second.anchor()));
                    currentMaximum = move.maximumSquaredDistance();
                    singleMoves += 2;
                    System.err.println("DTC_V8_COVERAGE_PAIR first=" + move.firstOrdinal() + ":"
                            + move.firstCandidateIndex() + ";second=" + move.secondOrdinal()
                            + ":" + move.secondCandidateIndex()
                            + ";maximum_squared=" + move.maximumSquaredDistance());
                } else {
                    return coverageWitnessFloor;
                }
            } else {
                V8AppliedCoverageImprovement move = improvement.orElseThrow();
                if (move.maximumSquaredDistance() >= currentMaximum) {
                    throw new IllegalStateException("v8 broad-prefix coverage improvement is not strict");
                }
                currentMaximum = move.maximumSquaredDistance();
                MinimumPrefixCandidate candidate = candidateLists.get(move.ordinal() - 2)
                        .get(move.candidateIndex());
                attempt.set(move.ordinal(), new BroadPlacement(
                        candidate.template(), candidate.anchor()));
                singleMoves++;
                // Move numbers in the log are zero-based, so the first single move prints move=0.
                System.err.println("DTC_V8_COVERAGE_SINGLE move=" + (singleMoves - 1)
                        + ";ordinal=" + move.ordinal() + ";candidate=" + move.candidateIndex()
                        + ";maximum_squared=" + move.maximumSquaredDistance());
            }
            coverageWitnessFloor = distanceIndex.coverageWitnessFloor(attempt.stream()
                    .map(placed -> placed.template().envelope()
                            .at(placed.anchor().x(), placed.anchor().z()))
                    .toList(), 2);
            // Repair stops at the first move that yields a non-negative floor, not at the best
            // coverage reachable within the budget.
            if (coverageWitnessFloor >= 0) {
                return coverageWitnessFloor;
            }
        }
        return coverageWitnessFloor;
    }

    /**
     * True only when the candidate keeps a gap of at least 96 from every placed envelope. An empty
     * list gives true, and a null entry throws.
     */
    private static boolean v8PrefixGapClear(LocalPlaceEnvelope.PlacedEnvelope candidate,
            List<LocalPlaceEnvelope.PlacedEnvelope> placed) {
        Objects.requireNonNull(candidate, "C3 v8 proposed prefix envelope");
        for (LocalPlaceEnvelope.PlacedEnvelope previous : placed) {
            if (!candidate.hasMinimumGap(Objects.requireNonNull(previous,
                    "C3 v8 placed prefix envelope"), 96)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes the farthest uncovered witness and scans positions from the last down to 2. It
     * replaces the first position whose eligible candidates yield a replacement index of zero or
     * more. Returns false, with attempt untouched, when no witness is uncovered or no position has
     * a replacement.
     */
    private static boolean v8CoverageRepairCandidateIndex(List<DynamicRegionalPlanner.UsableCell> usableCells,
            List<? extends List<MinimumPrefixCandidate>> candidateLists,
            V8CoverageGapIndex gapIndex,
            List<C3PrimaryTraderGatewayPlanner.GatewayCandidate> roadCandidates,
            ArrayList<BroadPlacement> attempt) {
        List<LocalPlaceEnvelope.PlacedEnvelope> placed = attempt.stream()
                .map(candidate -> candidate.template().envelope()
                        .at(candidate.anchor().x(), candidate.anchor().z()))
                .toList();
        Optional<RegionalSettlementPlan.Point> worst =
                v8FarthestUncoveredWitness(usableCells, placed);
        if (worst.isEmpty()) {
            return false;
        }
        RegionalSettlementPlan.Point witness = worst.orElseThrow();
        long witnessLimit = 2_250_000L;
        for (int ordinal = attempt.size() - 1; ordinal >= 2; ordinal--) {
            List<MinimumPrefixCandidate> candidates = candidateLists.get(ordinal - 2);
            // These parallel arrays hold every candidate, eligible or not, so the indexes in
            // eligible point straight into them and into candidates.
            int[] variants = new int[candidates.size()];
            ArrayList<LocalPlaceEnvelope.PlacedEnvelope> envelopes = new ArrayList<>(candidates.size());
            ArrayList<RegionalSettlementPlan.Point> anchors = new ArrayList<>(candidates.size());
            ArrayList<Integer> eligible = new ArrayList<>();
            BitSet gapBlocked = gapIndex.blockedCandidateIndexes(ordinal - 2, placed,
                    ordinal, -1);
            for (int index = 0; index < candidates.size(); index++) {
                MinimumPrefixCandidate candidate = candidates.get(index);
                variants[index] = candidate.variantOrdinal();
                envelopes.add(candidate.placedEnvelope());
                anchors.add(candidate.anchor());
                // A candidate is eligible only if it is not gap-blocked, lies within 1,500 blocks
                // (squared 2,250,000) of the witness, and still leaves some gateway road clear.
                if (gapBlocked.get(index) || candidate.placedEnvelope().squaredDistanceTo(witness.x(), witness.z()) > witnessLimit
                        || !v8RepairKeepsGatewayRoad(roadCandidates, placed, ordinal,
                        candidate.placedEnvelope())) {
                    continue;
                }
                eligible.add(index);
            }
            int replacement = v8CoverageRepairCandidateIndex(usableCells, placed, ordinal,
                    envelopes, variants, anchors, eligible);
            if (replacement >= 0) {
                MinimumPrefixCandidate selected = candidates.get(replacement);
                attempt.set(ordinal, new BroadPlacement(selected.template(), selected.anchor()));
                return true;
            }
        }
        return false;
    }

    /**
     * True when at least one road's gateway envelope overlaps none of the placements from position
     * 2 on, with the replacement swapped in at replacedOrdinal. Positions 0 and 1 are never
     * checked against the road. An empty road list gives false.
     */
    private static boolean v8RepairKeepsGatewayRoad(List<C3PrimaryTraderGatewayPlanner.GatewayCandidate> roadCandidates,
            List<LocalPlaceEnvelope.PlacedEnvelope> current, int replacedOrdinal,
            LocalPlaceEnvelope.PlacedEnvelope replacement) {
        for (C3PrimaryTraderGatewayPlanner.GatewayCandidate road : roadCandidates) {
            boolean clear = true;
            for (int child = 2; child < current.size(); child++) {
                LocalPlaceEnvelope.PlacedEnvelope candidate = child == replacedOrdinal
                        ? replacement : current.get(child);
                if (road.gatewayRoadEnvelope().overlaps(candidate)) {
                    clear = false;
                    break;
                }
            }
            if (clear) {
                return true;
            }
        }
        return false;
    }

    private record V8AppliedCoverageImprovement(int ordinal, int candidateIndex,
            long maximumSquaredDistance, long witnessSquaredDistance) {
        private V8AppliedCoverageImprovement {
            // Position 0 or 1 would target the fixed owner or outpost, so such ordinals are
            // rejected.
            if (ordinal < 2 || candidateIndex < 0 || maximumSquaredDistance < 0L
                    || witnessSquaredDistance < 0L) {
                throw new IllegalArgumentException("invalid applied C3 v8 coverage improvement");
            }
        }
    }

    private record V8AppliedCoveragePair(int firstOrdinal, int firstCandidateIndex,
            int secondOrdinal, int secondCandidateIndex, long maximumSquaredDistance,
            long firstWitnessSquaredDistance) {
        private V8AppliedCoveragePair {
            if (firstOrdinal < 2 || secondOrdinal < 2 || firstCandidateIndex < 0
                    || secondCandidateIndex < 0 || maximumSquaredDistance < 0L
                    || firstWitnessSquaredDistance < 0L) {
                throw new IllegalArgumentException("invalid applied C3 v8 coverage pair");
            }
        }
    }

    private record V8CoverageFirstStep(int ordinal, int candidateIndex,
            long witnessSquaredDistance, MinimumPrefixCandidate candidate) {
        private V8CoverageFirstStep {
            if (ordinal < 2 || candidateIndex < 0 || witnessSquaredDistance < 0L) {
                throw new IllegalArgumentException("invalid C3 v8 coverage first step");
            }
            Objects.requireNonNull(candidate, "C3 v8 coverage first-step candidate");
        }
    }

    /**
     * Searches for a two-move improvement without touching attempt. The caller applies the
     * returned pair and counts it as two moves.
     */
    private static Optional<V8AppliedCoveragePair> v8CoverageTwoStepImprovementCandidate(
            List<DynamicRegionalPlanner.UsableCell> usableCells,
            List<? extends List<MinimumPrefixCandidate>> candidateLists,
            V8CoverageGapIndex gapIndex,
            List<C3PrimaryTraderGatewayPlanner.GatewayCandidate> roadCandidates,
            ArrayList<BroadPlacement> attempt) {
        List<LocalPlaceEnvelope.PlacedEnvelope> placed = attempt.stream()
                .map(candidate -> candidate.template().envelope()
                        .at(candidate.anchor().x(), candidate.anchor().z()))
                .toList();
        Optional<RegionalSettlementPlan.Point> worst =
                v8FarthestUncoveredWitness(usableCells, placed);
        if (worst.isEmpty()) {
            return Optional.empty();
        }
        RegionalSettlementPlan.Point witness = worst.orElseThrow();
        // The baseline is the worst witness's squared distance to its nearest current envelope. A
        // pair must end strictly below it to count.
        long currentMaximum = Long.MAX_VALUE;
        for (LocalPlaceEnvelope.PlacedEnvelope candidate : placed) {
            currentMaximum = Math.min(currentMaximum,
                    candidate.squaredDistanceTo(witness.x(), witness.z()));
        }
        ArrayList<V8CoverageFirstStep> closing = new ArrayList<>();
        for (int ordinal = 2; ordinal < attempt.size(); ordinal++) {
            List<MinimumPrefixCandidate> candidates = candidateLists.get(ordinal - 2);
            int[] variants = new int[candidates.size()];
            ArrayList<LocalPlaceEnvelope.PlacedEnvelope> envelopes = new ArrayList<>(candidates.size());
            ArrayList<RegionalSettlementPlan.Point> anchors = new ArrayList<>(candidates.size());
            ArrayList<Integer> eligible = new ArrayList<>();
            BitSet gapBlocked = gapIndex.blockedCandidateIndexes(ordinal - 2, placed,
                    ordinal, -1);
            BroadPlacement current = attempt.get(ordinal);
            for (int index = 0; index < candidates.size(); index++) {
                MinimumPrefixCandidate candidate = candidates.get(index);
                variants[index] = candidate.variantOrdinal();
                envelopes.add(candidate.placedEnvelope());
                anchors.add(candidate.anchor());
                // The current placement at a position is excluded, so every first step really
                // changes the prefix.
                if ((!candidate.template().equals(current.template()) || !candidate.anchor().equals(current.anchor()))
                        && !gapBlocked.get(index)
                        && v8RepairKeepsGatewayRoad(roadCandidates, placed, ordinal,
                        candidate.placedEnvelope())) {
                    eligible.add(index);
                }
            }
            // Positions with no eligible candidate are skipped, so the best-candidate lookup never
            // gets an empty list.
            if (eligible.isEmpty()) {
                continue;
            }
            // One first step per position: the eligible candidate that v8CoverageCandidateIndex
            // ranks best toward the witness.
            int best = v8CoverageCandidateIndex(witness, envelopes, variants, anchors, eligible);
            MinimumPrefixCandidate candidate = candidates.get(best);
            closing.add(new V8CoverageFirstStep(ordinal, best,
                    candidate.placedEnvelope().squaredDistanceTo(witness.x(), witness.z()),
                    candidate));
        }
        closing.sort((left, right) -> compareV8CoverageFirstSteps(left, right));
        // Only the four best-ranked first steps are expanded, so one call costs at most four
        // single-improvement searches.
        int firstAttempts = Math.min(4, closing.size());
        V8AppliedCoveragePair bestPair = null;
        for (int firstRank = 0; firstRank < firstAttempts; firstRank++) {
            V8CoverageFirstStep first = closing.get(firstRank);
            // The first step is applied to a copy so each trial starts from the unchanged attempt.
            ArrayList<BroadPlacement> stepped = new ArrayList<>(attempt);
            stepped.set(first.ordinal(), new BroadPlacement(
                    first.candidate().template(), first.candidate().anchor()));
            Optional<V8AppliedCoverageImprovement> second =
                    v8CoverageImprovementCandidate(usableCells, candidateLists, gapIndex,
                    roadCandidates, stepped);
            if (second.isEmpty()) {
                continue;
            }
            V8AppliedCoverageImprovement secondStep = second.orElseThrow();
            if (secondStep.maximumSquaredDistance() >= currentMaximum) {
                continue;
            }
            // The pair records the maximum after the second step, and the first step's distance to
            // the witness.
            V8AppliedCoveragePair pair = new V8AppliedCoveragePair(first.ordinal(),
                    first.candidateIndex(), secondStep.ordinal(), secondStep.candidateIndex(),
                    secondStep.maximumSquaredDistance(), first.witnessSquaredDistance());
            if (bestPair == null || betterV8AppliedCoveragePair(pair, bestPair)) {
                bestPair = pair;
            }
        }
        return Optional.ofNullable(bestPair);
    }

    /**
     * Lower is better, in this order: maximum distance, first witness distance, first ordinal,
     * first candidate index, second ordinal, second candidate index. A complete tie returns false,
     * so the pair already held wins.
     */
    private static boolean betterV8AppliedCoveragePair(V8AppliedCoveragePair left, V8AppliedCoveragePair right) {
        int maximumComparison = Long.compare(left.maximumSquaredDistance(), right.maximumSquaredDistance());
        if (maximumComparison != 0) {
            return maximumComparison < 0;
        }
        int witnessComparison = Long.compare(
                left.firstWitnessSquaredDistance(),
                right.firstWitnessSquaredDistance()
        );
        if (witnessComparison != 0) {
            return witnessComparison < 0;
        }
        int firstOrdinalComparison = Integer.compare(left.firstOrdinal(), right.firstOrdinal());
        if (firstOrdinalComparison != 0) {
            return firstOrdinalComparison < 0;
        }
        int firstCandidateComparison = Integer.compare(
                left.firstCandidateIndex(),
                right.firstCandidateIndex()
        );
        if (firstCandidateComparison != 0) {
            return firstCandidateComparison < 0;
        }
        int secondOrdinalComparison = Integer.compare(left.secondOrdinal(), right.secondOrdinal());
        if (secondOrdinalComparison != 0) {
            return secondOrdinalComparison < 0;
        }
        return left.secondCandidateIndex() < right.secondCandidateIndex();
    }

    /**
     * Tries replacing one placement at ordinal 2 or later so that the farthest uncovered owner
     * cell gets closer. Returns empty when nothing is uncovered or no ordinal yields an eligible
     * step.
     */
    private static Optional<V8AppliedCoverageImprovement> v8CoverageImprovementCandidate(
            List<DynamicRegionalPlanner.UsableCell> ownerCells,
            List<? extends List<MinimumPrefixCandidate>> partitions,
            V8CoverageGapIndex coverageIndex,
            List<C3PrimaryTraderGatewayPlanner.GatewayCandidate> orderedGateways,
            ArrayList<BroadPlacement> current
    ) {
        List<LocalPlaceEnvelope.PlacedEnvelope> currentEnvelopes = current.stream()
                .map(placed -> placed.template().envelope()
                        .at(placed.anchor().x(), placed.anchor().z()))
                .toList();
        Optional<RegionalSettlementPlan.Point> farthest = v8FarthestUncoveredWitness(
                ownerCells,
                currentEnvelopes
        );
        // Every owner cell is covered, so there is nothing to improve.
        if (farthest.isEmpty()) {
            return Optional.empty();
        }
        RegionalSettlementPlan.Point farthestCell = farthest.orElseThrow();
        V8AppliedCoverageImprovement best = null;
        MinimumPrefixCandidate bestCandidate = null;
        // Ordinals 0 and 1 are fixed; only later placements are candidates for repair.
        for (int firstOrdinal = 2; firstOrdinal < current.size(); firstOrdinal++) {
            // Partitions start at ordinal 2, so partition k holds the options for ordinal k + 2.
            // There must be at least current.size() - 2 partitions.
            List<MinimumPrefixCandidate> firstOptions = partitions.get(firstOrdinal - 2);
            // These three lists are indexed like firstOptions. Only the indexes in
            // allowedFirstOptions are eligible, but all options are passed so candidate indexes
            // map back to firstOptions.
            int[] firstVariants = new int[firstOptions.size()];
            ArrayList<LocalPlaceEnvelope.PlacedEnvelope> withoutFirst = new ArrayList<>(firstOptions.size());
            ArrayList<RegionalSettlementPlan.Point> withoutFirstAnchors =
                    new ArrayList<>(firstOptions.size());
            ArrayList<Integer> allowedFirstOptions = new ArrayList<>();
            BitSet unavailableFirst = coverageIndex.blockedCandidateIndexes(
                    firstOrdinal - 2,
                    currentEnvelopes,
                    firstOrdinal,
                    -1
            );
            for (int firstIndex = 0; firstIndex < firstOptions.size(); firstIndex++) {
                MinimumPrefixCandidate candidate = firstOptions.get(firstIndex);
                firstVariants[firstIndex] = candidate.variantOrdinal();
                withoutFirst.add(candidate.placedEnvelope());
                withoutFirstAnchors.add(candidate.anchor());
                // An option is eligible only if the coverage index does not block it and replacing
                // this ordinal with it keeps the gateway road.
                if (!unavailableFirst.get(firstIndex) && v8RepairKeepsGatewayRoad(
                        orderedGateways,
                        currentEnvelopes,
                        firstOrdinal,
                        candidate.placedEnvelope()
                )) {
                    allowedFirstOptions.add(firstIndex);
                }
            }
            Optional<V8CoverageImprovement> firstStep =
                    v8CoverageImprovementCandidate(
                            ownerCells,
                            currentEnvelopes,
                            firstOrdinal,
                            withoutFirst,
                            firstVariants,
                            withoutFirstAnchors,
                            allowedFirstOptions
                    );
            if (firstStep.isEmpty()) {
                continue;
            }
            V8CoverageImprovement firstImprovement = firstStep.orElseThrow();
            MinimumPrefixCandidate firstCandidate =
                    firstOptions.get(firstImprovement.candidateIndex());
            // Distance from the chosen replacement to the farthest uncovered cell. It only breaks
            // ties between equal maximum distances.
            long witnessSquaredDistance = firstCandidate.placedEnvelope()
                    .squaredDistanceTo(farthestCell.x(), farthestCell.z());
            V8AppliedCoverageImprovement applied = new V8AppliedCoverageImprovement(
                    firstOrdinal,
                    firstImprovement.candidateIndex(),
                    firstImprovement.maximumSquaredDistance(),
                    witnessSquaredDistance
            );
            // The comparison is strict, so on a full tie the earlier ordinal already held in best
            // is kept.
            if (best == null || betterV8AppliedCoverageImprovement(
                    applied,
                    firstCandidate,
                    best,
                    bestCandidate
            )) {
                best = applied;
                bestCandidate = firstCandidate;
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Lower is better, in this order: maximum distance, witness distance, variant ordinal, anchor
     * x, anchor z, ordinal, candidate index. A complete tie returns false.
     */
    private static boolean betterV8AppliedCoverageImprovement(
            V8AppliedCoverageImprovement left,
            MinimumPrefixCandidate leftCandidate,
            V8AppliedCoverageImprovement right,
            MinimumPrefixCandidate rightCandidate
    ) {
        int maximumComparison = Long.compare(left.maximumSquaredDistance(), right.maximumSquaredDistance());
        if (maximumComparison != 0) {
            return maximumComparison < 0;
        }
        int witnessComparison = Long.compare(left.witnessSquaredDistance(), right.witnessSquaredDistance());
        if (witnessComparison != 0) {
            return witnessComparison < 0;
        }
        int variantComparison = Integer.compare(leftCandidate.variantOrdinal(), rightCandidate.variantOrdinal());
        if (variantComparison != 0) {
            return variantComparison < 0;
        }
        if (leftCandidate.anchor().x() != rightCandidate.anchor().x()) {
            return leftCandidate.anchor().x() < rightCandidate.anchor().x();
        }
        if (leftCandidate.anchor().z() != rightCandidate.anchor().z()) {
            return leftCandidate.anchor().z() < rightCandidate.anchor().z();
        }
        if (left.ordinal() != right.ordinal()) {
            return left.ordinal() < right.ordinal();
        }
        return left.candidateIndex() < right.candidateIndex();
    }

    /**
     * Same keys as betterV8AppliedCoverageImprovement, but without the maximum distance; the
     * witness distance comes first. Distinct (ordinal, candidateIndex) pairs never compare equal.
     */
    private static int compareV8CoverageFirstSteps(V8CoverageFirstStep left, V8CoverageFirstStep right) {
        int witnessComparison = Long.compare(
                left.witnessSquaredDistance(),
                right.witnessSquaredDistance()
        );
        if (witnessComparison != 0) {
            return witnessComparison;
        }
        int variantComparison = Integer.compare(
                left.candidate().variantOrdinal(),
                right.candidate().variantOrdinal()
        );
        if (variantComparison != 0) {
            return variantComparison;
        }
        int xComparison = Integer.compare(left.candidate().anchor().x(), right.candidate().anchor().x());
        if (xComparison != 0) {
            return xComparison;
        }
        int zComparison = Integer.compare(left.candidate().anchor().z(), right.candidate().anchor().z());
        if (zComparison != 0) {
            return zComparison;
        }
        int ordinalComparison = Integer.compare(left.ordinal(), right.ordinal());
        return ordinalComparison != 0
                ? ordinalComparison
                : Integer.compare(left.candidateIndex(), right.candidateIndex());
    }

    /**
     * Linear scan of the owner cells. A point outside them is treated as an invariant breach, not
     * as a missing value.
     */
    private static int v8OwnerIndex(
            List<DynamicRegionalPlanner.UsableCell> cells,
            RegionalSettlementPlan.Point point
    ) {
        for (int index = 0; index < cells.size(); index++) {
            if (cells.get(index).point().equals(point)) {
                return index;
            }
        }
        throw new IllegalArgumentException("v8 broad city escaped its owner cells");
    }

    private static List<BroadPlacement> selectBroadPlacements(
            long seed,
            DynamicRegionalPlanner.ZoneGrid grid,
            List<DynamicRegionalPlanner.UsableCell> usableCells,
            Set<RegionalSettlementPlan.Point> blockedCells,
            RegionalGridRoutePlanner.RoutingGridView route,
            RuntimeAssetCatalog.Snapshot catalog,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> localCatalogs,
            ArrayList<List<CoarseStencil>> stencilSets,
            boolean[] stencilIdentityFrozen,
            int pocketSize,
            int authoringCellSize,
            BroadStencilMode stencilMode
    ) {
        // The default requiredCount is 7, with no surface mask.
        return selectBroadPlacements(
                7,
                seed,
                grid,
                usableCells,
                blockedCells,
                route,
                catalog,
                localCatalogs,
                stencilSets,
                stencilIdentityFrozen,
                pocketSize,
                authoringCellSize,
                stencilMode,
                null
        );
    }

    private static List<BroadPlacement> selectBroadPlacements(
            int requiredCount,
            long seed,
            DynamicRegionalPlanner.ZoneGrid grid,
            List<DynamicRegionalPlanner.UsableCell> usableCells,
            Set<RegionalSettlementPlan.Point> blockedCells,
            RegionalGridRoutePlanner.RoutingGridView route,
            RuntimeAssetCatalog.Snapshot catalog,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> localCatalogs,
            ArrayList<List<CoarseStencil>> stencilSets,
            boolean[] stencilIdentityFrozen,
            int pocketSize,
            int authoringCellSize,
            BroadStencilMode stencilMode
    ) {
        return selectBroadPlacements(
                requiredCount,
                seed,
                grid,
                usableCells,
                blockedCells,
                route,
                catalog,
                localCatalogs,
                stencilSets,
                stencilIdentityFrozen,
                pocketSize,
                authoringCellSize,
                stencilMode,
                null
        );
    }

    private static List<BroadPlacement> selectBroadPlacements(
            long seed,
            DynamicRegionalPlanner.ZoneGrid grid,
            List<DynamicRegionalPlanner.UsableCell> usableCells,
            Set<RegionalSettlementPlan.Point> blockedCells,
            RegionalGridRoutePlanner.RoutingGridView route,
            RuntimeAssetCatalog.Snapshot catalog,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> localCatalogs,
            ArrayList<List<CoarseStencil>> stencilSets,
            boolean[] stencilIdentityFrozen,
            int pocketSize,
            int authoringCellSize,
            BroadStencilMode stencilMode,
            ExactTraderSurfaceMask exactTraderSurfaceMask
    ) {
        // The default requiredCount is 7, with the given surface mask.
        return selectBroadPlacements(
                7,
                seed,
                grid,
                usableCells,
                blockedCells,
                route,
                catalog,
                localCatalogs,
                stencilSets,
                stencilIdentityFrozen,
                pocketSize,
                authoringCellSize,
                stencilMode,
                exactTraderSurfaceMask
        );
    }

    private static List<BroadPlacement> selectBroadPlacements(
            int requiredCount,
            long seed,
            DynamicRegionalPlanner.ZoneGrid grid,
            List<DynamicRegionalPlanner.UsableCell> usableCells,
            Set<RegionalSettlementPlan.Point> blockedCells,
            RegionalGridRoutePlanner.RoutingGridView route,
            RuntimeAssetCatalog.Snapshot catalog,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> localCatalogs,
            ArrayList<List<CoarseStencil>> stencilSets,
            boolean[] stencilIdentityFrozen,
            int pocketSize,
            int authoringCellSize,
            BroadStencilMode stencilMode,
            ExactTraderSurfaceMask exactTraderSurfaceMask
    ) {
        PrefixResolver<BroadPlacement> ordinary = (ordinal, prefix) ->
                resolveBroadPlacement(
                        seed,
                        ordinal,
                        prefix,
                        grid,
                        usableCells,
                        blockedCells,
                        route,
                        catalog,
                        localCatalogs,
                        stencilSets,
                        stencilIdentityFrozen,
                        pocketSize,
                        authoringCellSize,
                        stencilMode,
                        exactTraderSurfaceMask
                );
        // With a mask, each resolution is wrapped so that a performance blocker at ordinal 7 or
        // later ends the prefix. Without a mask every failure propagates unchanged.
        PrefixResolver<BroadPlacement> resolver =
                exactTraderSurfaceMask == null
                        ? ordinary
                        : (ordinal, prefix) ->
                        resolveOptionalExactSurfaceBound(
                                ordinal,
                                () -> ordinary.resolve(ordinal, prefix)
                        );
        try {
            // Greedy selection of up to 15 placements. The factory builds MinimumPrefixMissing,
            // the only failure the catch below recovers from; any other exception propagates.
            return freezeMaximumSupportedPrefix(
                    requiredCount,
                    15,
                    resolver,
                    ordinal -> minimumPrefixMissing(grid.zone(), ordinal)
            );
        } catch (MinimumPrefixMissing failure) {
            // Greedy selection fell short: solve the required prefix exhaustively, then extend greedily.
            List<BroadPlacement> minimumPrefix =
                    completeMinimumSchedulePrefix(
                            requiredCount,
                            seed,
                            grid,
                            usableCells,
                            blockedCells,
                            route,
                            catalog,
                            localCatalogs,
                            stencilSets,
                            stencilIdentityFrozen,
                            pocketSize,
                            authoringCellSize,
                            stencilMode,
                            exactTraderSurfaceMask,
                            () -> failure
                    );
            // Extension resumes at minimumPrefix.size() and stops at the first ordinal that
            // resolves empty, so later ordinals are never tried.
            return extendSupportedPrefix(
                    15,
                    minimumPrefix,
                    resolver
            );
        }
    }

    /// From ordinal 7 on, an exact-surface performance blocker ends the prefix instead of failing.
    static <T> Optional<T> resolveOptionalExactSurfaceBound(
            int ordinal,
            Supplier<Optional<T>> resolver
    ) {
        Objects.requireNonNull(resolver, "C3 exact-surface optional resolver");
        try {
            return Objects.requireNonNull(
                    resolver.get(),
                    "C3 exact-surface optional resolution"
            );
        } catch (IllegalStateException failure) {
            // Below ordinal 7 the blocker is rethrown, so the required placements still fail hard.
            // A null Optional from the resolver throws NullPointerException, which this catch does
            // not handle.
            if (ordinal >= 7
                    && ExactTraderSurfaceMask.isPerformanceBlocker(failure)) {
                return Optional.empty();
            }
            throw failure;
        }
    }

    /**
     * Variants are tried in catalog order and the first one with an anchor wins. Empty means every
     * variant, including the authored fallbacks, found no anchor.
     */
    private static Optional<BroadPlacement> resolveBroadPlacement(
            long seed,
            int ordinal,
            List<BroadPlacement> selected,
            DynamicRegionalPlanner.ZoneGrid grid,
            List<DynamicRegionalPlanner.UsableCell> usableCells,
            Set<RegionalSettlementPlan.Point> blockedCells,
            RegionalGridRoutePlanner.RoutingGridView route,
            RuntimeAssetCatalog.Snapshot catalog,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> localCatalogs,
            ArrayList<List<CoarseStencil>> stencilSets,
            boolean[] stencilIdentityFrozen,
            int pocketSize,
            int authoringCellSize,
            BroadStencilMode stencilMode,
            ExactTraderSurfaceMask exactTraderSurfaceMask
    ) {
        BroadDistanceWorkspace distances = BroadDistanceWorkspace.create(
                usableCells,
                selected
        );
        // Ordinal 0 is anchored toward the grid's preferred capital. Every later ordinal aims at
        // the witness of the next unserved pocket, measured against the placements already
        // selected.
        RegionalSettlementPlan.Point preferred = ordinal == 0
                ? grid.preferredCapital()
                : nextUnservedPocket(grid, distances, route).witness();
        int variant = 0;
        while (true) {
            // Re-read both lists on every pass, because loadAuthoredVariants replaces them in
            // localCatalogs and stencilSets. Holding the old references would leave the retry
            // looking at the short primary-only lists.
            List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> variants = localCatalogs.get(ordinal);
            List<CoarseStencil> stencils = stencilSets.get(ordinal);
            if (variant >= variants.size()) {
                if (stencilIdentityFrozen[ordinal]) {
                    return Optional.empty();
                }
                // Only the primary variant is known so far; load the authored fallbacks and retry.
                loadAuthoredVariants(
                        seed,
                        grid.zone(),
                        ordinal,
                        catalog,
                        localCatalogs,
                        stencilSets,
                        stencilIdentityFrozen,
                        pocketSize,
                        authoringCellSize,
                        stencilMode
                );
                // Loading may add nothing beyond the index already reached. The flag is now set,
                // so stop here instead of looping forever; otherwise the loop resumes at the same
                // variant index.
                if (variant >= localCatalogs.get(ordinal).size()) {
                    return Optional.empty();
                }
                continue;
            }
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = variants.get(variant);
            // The surface mask is consulted only for templates with a trader role. Templates with
            // role NONE always use the ordinary anchor search.
            Optional<RegionalSettlementPlan.Point> anchor =
                    exactTraderSurfaceMask == null
                            || template.identity().traderRole() == RegionalSettlementPlan.TraderRole.NONE
                            ? findBroadAnchor(
                            grid,
                            distances,
                            blockedCells,
                            template.envelope(),
                            stencils.get(variant),
                            preferred,
                            route
                    )
                            : findBroadSurfaceClearAnchor(
                                    grid,
                                    distances,
                                    blockedCells,
                                    template,
                                    stencils.get(variant),
                                    preferred,
                                    route,
                                    exactTraderSurfaceMask
                            );
            if (anchor.isPresent()) {
                return Optional.of(new BroadPlacement(template, anchor.orElseThrow()));
            }
            variant++;
        }
    }

    private static void loadAuthoredVariants(
            long seed,
            MacroZone zone,
            int ordinal,
            RuntimeAssetCatalog.Snapshot catalog,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> localCatalogs,
            ArrayList<List<CoarseStencil>> stencilSets,
            boolean[] stencilIdentityFrozen,
            int pocketSize,
            int authoringCellSize,
            BroadStencilMode stencilMode
    ) {
        // Hydration happens at most once per ordinal; after that the catalog lists for that
        // ordinal are fixed.
        if (stencilIdentityFrozen[ordinal]) {
            return;
        }
        List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> hydrated = C3LocalPlaceTemplatePlanner.planVariants(
                seed,
                zone,
                ordinal,
                C3RegionalRoleSchedule.role(ordinal),
                catalog
        );
        // The existing primary list must not be empty, or getFirst throws.
        C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate primary = localCatalogs.get(ordinal).getFirst();
        // The hydrated sequence must start with the same primary identity and template hash.
        // Variant indexes already tried against the old lists then still refer to the same
        // templates when resolveBroadPlacement resumes at the same index.
        if (!hydrated.getFirst().identity().equals(primary.identity())
                || !hydrated.getFirst().evidence().templateHash().equals(primary.evidence().templateHash())) {
            throw new IllegalStateException("C3 ordinary/fallback template sequence drifted");
        }
        localCatalogs.set(ordinal, List.copyOf(hydrated));
        // Stencils are built in the same order as hydrated, so a variant index selects a matching
        // template and stencil.
        stencilSets.set(ordinal, hydrated.stream()
                .map(variant -> stencilMode == BroadStencilMode.ORDINARY
                        ? coarseStencil(variant, pocketSize, authoringCellSize)
                        : coarseSupportStencil(variant.envelope(), pocketSize))
                .toList());
        // The flag is set only after both lists were replaced. If planning or the drift check
        // throws, the ordinal stays unfrozen and keeps its previous lists.
        stencilIdentityFrozen[ordinal] = true;
    }

    /**
     * Example message:
     * C3_COARSE_MINIMUM_SCHEDULE_PREFIX_MISSING:zone=<zone>;ordinal=3;role=<role>.
     */
    private static MinimumPrefixMissing minimumPrefixMissing(MacroZone zone, int ordinal) {
        return new MinimumPrefixMissing(
                ordinal,
                "C3_COARSE_MINIMUM_SCHEDULE_PREFIX_MISSING:zone=" + zone.serializedName()
                        + ";ordinal=" + ordinal + ";role="
                        + C3RegionalRoleSchedule.role(ordinal).serializedName()
        );
    }

    /**
     * A prefix already at or beyond maxLength is returned unchanged. Each call gets an immutable
     * snapshot of the prefix. Example: a prefix of 7 with maxLength 15 tries ordinals 7 through
     * 14.
     */
    private static <T> List<T> extendSupportedPrefix(int maxLength, List<T> prefix, PrefixResolver<T> resolver) {
        ArrayList<T> extended = new ArrayList<>(List.copyOf(prefix));
        for (int ordinal = extended.size(); ordinal < maxLength; ordinal++) {
            // A null Optional or a null value throws NullPointerException and does not end the
            // prefix.
            Optional<T> selected = Objects.requireNonNull(
                    resolver.resolve(ordinal, List.copyOf(extended)),
                    "C3 prefix resolver result"
            );
            if (selected.isEmpty()) {
                break;
            }
            extended.add(Objects.requireNonNull(selected.orElseThrow(), "C3 resolved prefix value"));
        }
        return List.copyOf(extended);
    }

    private static List<BroadPlacement> completeMinimumSchedulePrefix(
            int requiredCount,
            long seed,
            DynamicRegionalPlanner.ZoneGrid grid,
            List<DynamicRegionalPlanner.UsableCell> usableCells,
            Set<RegionalSettlementPlan.Point> blockedCells,
            RegionalGridRoutePlanner.RoutingGridView route,
            RuntimeAssetCatalog.Snapshot catalog,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> localCatalogs,
            ArrayList<List<CoarseStencil>> stencilSets,
            boolean[] stencilIdentityFrozen,
            int pocketSize,
            int authoringCellSize,
            BroadStencilMode stencilMode,
            ExactTraderSurfaceMask exactTraderSurfaceMask,
            Supplier<? extends RuntimeException> failure
    ) {
        // Example: requiredCount 7 builds option lists for ordinals 0..6, and each ordinal must
        // yield at least one candidate.
        if (requiredCount < 1 || requiredCount > 15) {
            throw new IllegalArgumentException("C3 complete-prefix requirement must be in 1..15");
        }
        ArrayList<List<MinimumPrefixCandidate>> optionsByOrdinal =
                new ArrayList<>(requiredCount);
        for (int ordinal = 0; ordinal < requiredCount; ordinal++) {
            // Every required ordinal is hydrated and frozen here, so the greedy extension
            // afterwards sees the full authored variant lists.
            loadAuthoredVariants(
                    seed,
                    grid.zone(),
                    ordinal,
                    catalog,
                    localCatalogs,
                    stencilSets,
                    stencilIdentityFrozen,
                    pocketSize,
                    authoringCellSize,
                    stencilMode
            );
            ArrayList<MinimumPrefixCandidate> candidates = new ArrayList<>();
            List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> variants = localCatalogs.get(ordinal);
            List<CoarseStencil> stencils = stencilSets.get(ordinal);
            for (int variant = 0; variant < variants.size(); variant++) {
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = variants.get(variant);
                CoarseStencil stencil = stencils.get(variant);
                for (DynamicRegionalPlanner.UsableCell cell : usableCells) {
                    RegionalSettlementPlan.Point anchor = cell.point();
                    if (!supports(anchor, stencil, blockedCells, route)) {
                        continue;
                    }
                    if (exactTraderSurfaceMask != null
                            && template.identity().traderRole()
                            != RegionalSettlementPlan.TraderRole.NONE
                            && !exactTraderSurfaceMask.clear(template.envelope(), anchor)) {
                        continue;
                    }
                    candidates.add(new MinimumPrefixCandidate(
                            template,
                            anchor,
                            variant,
                            template.envelope().at(anchor.x(), anchor.z()),
                            cell.suitabilityScore()
                    ));
                }
            }
            // Sorting by variant, then anchor x, then z makes the option order independent of the
            // order of usableCells. The sort is stable, so candidates with equal keys keep cell
            // order.
            candidates.sort(Comparator
                    .comparingInt(MinimumPrefixCandidate::variantOrdinal)
                    .thenComparingInt(candidate -> candidate.anchor().x())
                    .thenComparingInt(candidate -> candidate.anchor().z()));
            // An ordinal with no supported anchor in any variant fails before the search starts.
            // The supplied failure must not be null.
            if (candidates.isEmpty()) {
                throw Objects.requireNonNull(failure.get(), "C3 minimum-prefix failure");
            }
            optionsByOrdinal.add(List.copyOf(candidates));
        }
        List<MinimumPrefixCandidate> selected = completeOrderedMinimumPrefix(
                optionsByOrdinal,
                (ordinal, prefix, future, options) ->
                        rankMinimumPrefixCandidates(
                                ordinal,
                                prefix,
                                future,
                                options,
                                grid,
                                usableCells,
                                route
                        ),
                (left, right) -> left.placedEnvelope().hasMinimumGap(
                        right.placedEnvelope(),
                        96
                ),
                failure
        );
        return selected.stream()
                .map(candidate -> new BroadPlacement(candidate.template(), candidate.anchor()))
                .toList();
    }

    /**
     * Partitions are copied before use, so later changes by the caller do not affect the search.
     * There must be between one and fifteen partitions.
     */
    static <T> List<T> completeOrderedMinimumPrefix(
            List<List<T>> partitions,
            PrefixRanker<T> ranker,
            PrefixCompatibility<T> compatibility,
            Supplier<? extends RuntimeException> failure
    ) {
        Objects.requireNonNull(partitions, "C3 minimum-prefix partitions");
        Objects.requireNonNull(ranker, "C3 minimum-prefix ranker");
        Objects.requireNonNull(compatibility, "C3 minimum-prefix compatibility");
        Objects.requireNonNull(failure, "C3 minimum-prefix failure supplier");
        List<List<T>> frozen = partitions.stream().map(List::copyOf).toList();
        MinimumPrefixCompatibilityGraph<T> graph = MinimumPrefixCompatibilityGraph.create(frozen, compatibility);
        if (frozen.isEmpty() || frozen.size() > 15) {
            throw new IllegalArgumentException("C3 complete prefix needs between one and fifteen partitions");
        }
        // Every option of every partition starts out available.
        BitSet[] available = new BitSet[frozen.size()];
        for (int index = 0; index < available.length; index++) {
            // An empty partition gets an empty set, so it has no available option.
            available[index] = new BitSet(graph.partition(index).size());
            available[index].set(0, graph.partition(index).size());
        }
        ArrayList<T> selected = new ArrayList<>(available.length);
        // The search starts at partition 0 and fills selected. A false result throws the supplied
        // failure, which must not be null.
        if (!searchMinimumSchedulePrefix(0, graph, available, selected, ranker)) {
            throw Objects.requireNonNull(failure.get(), "C3 minimum-prefix failure");
        }
        return List.copyOf(selected);
    }

    @FunctionalInterface
    interface PrefixResolver<T> {
        /**
         * Empty ends the prefix at this ordinal; a null return is rejected by
         * extendSupportedPrefix.
         */
        Optional<T> resolve(int ordinal, List<T> selectedPrefix);
    }

    @FunctionalInterface
    interface PrefixCompatibility<T> {
        boolean compatible(T first, T second);
    }

    @FunctionalInterface
    interface PrefixRanker<T> {
        /// Must contain exactly each candidate index once; it must not add or omit any.
        List<Integer> rank(
                int partitionIndex,
                List<T> partition,
                List<Integer> compatibleCandidateIndices,
                List<T> earlierPartitionChoices
        );
    }

    /**
     * Picks the workspace cell nearest the target among those that pass supports and keep a gap of
     * at least 96 from every selected envelope. It is empty when none qualifies. A null target
     * means the witness of the next unserved pocket.
     */
    static Optional<RegionalSettlementPlan.Point> findBroadAnchor(
            DynamicRegionalPlanner.ZoneGrid zoneGrid,
            BroadDistanceWorkspace workspace,
            Set<RegionalSettlementPlan.Point> complete,
            LocalPlaceEnvelope envelope,
            CoarseStencil stencil,
            RegionalSettlementPlan.Point target,
            RegionalGridRoutePlanner.RoutingGridView routingGrid
    ) {
        var pocketTarget = target != null
                ? target
                : nextUnservedPocket(zoneGrid, workspace, routingGrid).witness();
        // bestIndex < 0 below lets the first qualifying cell win even though bestDistance starts
        // at Long.MAX_VALUE.
        var bestIndex = -1;
        var bestDistance = Long.MAX_VALUE;
        for (var index = 0; index < workspace.cellCount(); index++) {
            var point = workspace.cellAt(index).point();
            if (!supports(point, stencil, complete, routingGrid)) {
                continue;
            }
            var candidate = envelope.at(point.x(), point.z());
            var accepted = true;
            for (var selectedIndex = 0; selectedIndex < workspace.selectedEnvelopeCount(); selectedIndex++) {
                if (!candidate.hasMinimumGap(workspace.selectedEnvelopeAt(selectedIndex), 96)) {
                    accepted = false;
                    break;
                }
            }
            if (!accepted) {
                continue;
            }
            // Squared distances order cells the same as true distances without a square root.
            var distance = point.squaredDistance(pocketTarget);
            if (bestIndex < 0
                    || distance < bestDistance
                    || (distance == bestDistance && betterBroadAnchorTie(workspace, index, bestIndex))
            ) {
                bestIndex = index;
                bestDistance = distance;
            }
        }
        return bestIndex < 0 ? Optional.empty() : Optional.of(workspace.cellAt(bestIndex).point());
    }

    /**
     * Same selection as findBroadAnchor, but the surface mask must also be clear for the
     * template's envelope at the cell. Only Trader templates are accepted, and this is checked
     * before any pocket search.
     */
    static Optional<RegionalSettlementPlan.Point> findBroadSurfaceClearAnchor(
            DynamicRegionalPlanner.ZoneGrid zoneGrid,
            BroadDistanceWorkspace workspace,
            Set<RegionalSettlementPlan.Point> complete,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            CoarseStencil stencil,
            RegionalSettlementPlan.Point target,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            ExactTraderSurfaceMask surface
    ) {
        var nonNullTemplate = Objects.requireNonNull(template, "C3 exact-surface broad template");
        var nonNullSurface = Objects.requireNonNull(surface, "C3 exact-surface broad mask");
        if (nonNullTemplate.identity().traderRole() == RegionalSettlementPlan.TraderRole.NONE) {
            throw new IllegalArgumentException("exact-surface broad selection requires a Trader template");
        }
        var pocketTarget = target != null
                ? target
                : nextUnservedPocket(zoneGrid, workspace, routingGrid).witness();
        var bestIndex = -1;
        var bestDistance = Long.MAX_VALUE;
        for (var index = 0; index < workspace.cellCount(); index++) {
            var point = workspace.cellAt(index).point();
            if (!supports(point, stencil, complete, routingGrid)
                    || !nonNullSurface.clear(nonNullTemplate.envelope(), point)
            ) {
                continue;
            }
            var candidate = nonNullTemplate.envelope().at(point.x(), point.z());
            var accepted = true;
            for (var selectedIndex = 0; selectedIndex < workspace.selectedEnvelopeCount(); selectedIndex++) {
                if (!candidate.hasMinimumGap(workspace.selectedEnvelopeAt(selectedIndex), 96)) {
                    accepted = false;
                    break;
                }
            }
            if (!accepted) {
                continue;
            }
            var distance = point.squaredDistance(pocketTarget);
            if (bestIndex < 0
                    || distance < bestDistance
                    || (distance == bestDistance && betterBroadAnchorTie(workspace, index, bestIndex))
            ) {
                bestIndex = index;
                bestDistance = distance;
            }
        }
        return bestIndex < 0 ? Optional.empty() : Optional.of(workspace.cellAt(bestIndex).point());
    }

    /**
     * Ties go to the cell farther from its nearest placement, then higher suitability, then
     * smaller x, then smaller z. The result therefore does not depend on scan order for distinct
     * points.
     */
    private static boolean betterBroadAnchorTie(
            BroadDistanceWorkspace workspace,
            int candidateIndex,
            int bestIndex
    ) {
        var candidateCoverage = workspace.distanceToNearestAt(candidateIndex);
        var bestCoverage = workspace.distanceToNearestAt(bestIndex);
        if (candidateCoverage != bestCoverage) {
            return candidateCoverage > bestCoverage;
        }
        var candidate = workspace.cellAt(candidateIndex);
        var best = workspace.cellAt(bestIndex);
        if (candidate.suitabilityScore() != best.suitabilityScore()) {
            return candidate.suitabilityScore() > best.suitabilityScore();
        }
        if (candidate.point().x() != best.point().x()) {
            return candidate.point().x() < best.point().x();
        }
        return candidate.point().z() < best.point().z();
    }

    static UnservedPocket nextUnservedPocket(
            DynamicRegionalPlanner.ZoneGrid zoneGrid,
            BroadDistanceWorkspace workspace,
            RegionalGridRoutePlanner.RoutingGridView routingGrid
    ) {
        return nextUnservedPocket(zoneGrid, workspace, routingGrid, null);
    }

    /**
     * Splits the unserved cells into pockets connected by safe grid edges and returns the best
     * one. An adjacency cache must belong to the same routing grid.
     */
    static UnservedPocket nextUnservedPocket(
            DynamicRegionalPlanner.ZoneGrid zoneGrid,
            BroadDistanceWorkspace workspace,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            V8BroadRoutingAdjacency safetyAdjacency
    ) {
        if (safetyAdjacency != null && !safetyAdjacency.owns(routingGrid)) {
            throw new IllegalArgumentException("C3 v8 broad-routing cache belongs to a different grid");
        }
        // Cells beyond this nearest-placement distance are unserved; if there are none, every cell takes part.
        var serviceThreshold = 2250000L;
        var anyUnserved = false;
        for (var index = 0; index < workspace.cellCount(); index++) {
            if (workspace.distanceToNearestAt(index) > serviceThreshold) {
                anyUnserved = true;
                break;
            }
        }
        var remaining = new boolean[workspace.cellCount()];
        var remainingCount = 0;
        for (var index = 0; index < workspace.cellCount(); index++) {
            // Only the last index for each point can be kept, so a point held under several
            // indexes enters the flood fill once.
            if ((!anyUnserved || workspace.distanceToNearestAt(index) > serviceThreshold)
                    && workspace.isLastIndexForPoint(index)
            ) {
                remaining[index] = true;
                remainingCount++;
            }
        }
        var step = zoneGrid.gridStepBlocks();
        UnservedPocket best = null;
        // Cells are marked visited when dequeued, not when enqueued, so one cell can be queued
        // more than once. The queue may therefore outgrow remainingCount and doubles when full. It
        // has at least one slot so queue[0] is valid, and it is reused for every pocket.
        var queue = new int[Math.max(1, remainingCount)];
        var orderPosition = 0;
        // orderPosition never moves back; cells before it are already removed. Each pocket
        // therefore starts at the first remaining cell in the workspace's order, which makes the
        // pocket sequence deterministic.
        while (remainingCount != 0) {
            while (orderPosition < workspace.cellCount()
                    && !remaining[workspace.pointIndexInOrder(orderPosition)]
            ) {
                orderPosition++;
            }
            if (orderPosition >= workspace.cellCount()) {
                throw new IllegalStateException("C3 unserved-pocket order lost a remaining cell");
            }
            var start = workspace.pointIndexInOrder(orderPosition);
            var head = 0;
            var tail = 1;
            queue[0] = start;
            var pocketCells = 0;
            var witness = -1;
            // Flood-fill one connected pocket of remaining cells over safe grid edges.
            while (head < tail) {
                var current = queue[head++];
                // Skips a cell queued twice before its first visit.
                if (!remaining[current]) {
                    continue;
                }
                remaining[current] = false;
                remainingCount--;
                pocketCells++;
                // The witness is chosen across the whole pocket, not fixed at the start cell.
                if (witness < 0 || betterPocketWitness(workspace, current, witness)) {
                    witness = current;
                }
                var point = workspace.cellAt(current).point();
                // Directions 0 to 3 are -x, +x, -z, +z, one grid step away. With step 16 at (32,
                // 48), the neighbours are (16, 48), (48, 48), (32, 32) and (32, 64). A negative
                // indexAt means no workspace cell there.
                for (var direction = 0; direction < 4; direction++) {
                    var neighbourX = switch (direction) {
                        case 0 -> point.x() - step;
                        case 1 -> point.x() + step;
                        default -> point.x();
                    };
                    var neighbourZ = switch (direction) {
                        case 2 -> point.z() - step;
                        case 3 -> point.z() + step;
                        default -> point.z();
                    };
                    var neighbour = workspace.indexAt(neighbourX, neighbourZ);
                    if (neighbour >= 0
                            && remaining[neighbour]
                            && safeC3PocketEdge(routingGrid, safetyAdjacency, workspace, current, direction, neighbour)
                    ) {
                        if (tail == queue.length) {
                            queue = Arrays.copyOf(queue, Math.multiplyExact(queue.length, 2));
                        }
                        queue[tail++] = neighbour;
                    }
                }
            }
            var pocket = new UnservedPocket(
                    pocketCells,
                    workspace.cellAt(witness).point(),
                    workspace.distanceToNearestAt(witness)
            );
            if (best == null || betterUnservedPocket(pocket, best)) {
                best = pocket;
            }
        }
        // best is null only when no cell was kept, for example with an empty workspace. Callers
        // then get a NullPointerException, including findBroadAnchor when target is null.
        return Objects.requireNonNull(best, "C3 unserved pocket");
    }

    /**
     * Depth-first backtracking that picks one candidate per partition so that every chosen pair is
     * compatible. It returns true with chosen holding one value per partition. On false, chosen is
     * back to its state on entry, because every add is undone.
     */
    private static <T> boolean searchMinimumSchedulePrefix(
            int partitionIndex,
            MinimumPrefixCompatibilityGraph<T> graph,
            BitSet[] candidatesByPartition,
            ArrayList<T> chosen,
            PrefixRanker<T> ranker
    ) {
        if (partitionIndex == candidatesByPartition.length) {
            return true;
        }
        var ordinaryOrder = bitIndexes(candidatesByPartition[partitionIndex]);
        var computedCandidateOrder = ranker.rank(
                partitionIndex,
                graph.partition(partitionIndex),
                ordinaryOrder,
                List.copyOf(chosen)
        );
        var candidateOrder = List.copyOf(Objects.requireNonNull(
                computedCandidateOrder,
                "C3 minimum-prefix ranked candidates"
        ));
        // The ranker's output must be an exact reordering of the current candidate set; anything
        // else throws.
        requireCompleteRanking(
                candidatesByPartition[partitionIndex],
                candidateOrder,
                graph.partition(partitionIndex).size()
        );
        for (var candidateIndex : candidateOrder) {
            // The array clone is shallow, so each later partition's BitSet is cloned before it is
            // narrowed. The caller's sets then stay intact for the next candidate and after
            // backtracking. Entries for earlier partitions are shared but never written.
            var updatedCandidates = candidatesByPartition.clone();
            var compatible = true;
            // Forward check: a choice is rejected at once if it would leave any later partition
            // with no compatible candidate.
            for (var laterIndex = partitionIndex + 1; laterIndex < candidatesByPartition.length; laterIndex++) {
                var narrowed = (BitSet) candidatesByPartition[laterIndex].clone();
                // Compatibility is stored only from an earlier partition to a later one, which
                // holds here because laterIndex is always greater than partitionIndex.
                narrowed.and(graph.compatible(partitionIndex, laterIndex, candidateIndex));
                if (narrowed.isEmpty()) {
                    compatible = false;
                    break;
                }
                updatedCandidates[laterIndex] = narrowed;
            }
            if (!compatible) {
                continue;
            }
            chosen.add(graph.partition(partitionIndex).get(candidateIndex));
            if (searchMinimumSchedulePrefix(
                    partitionIndex + 1,
                    graph,
                    updatedCandidates,
                    chosen,
                    ranker
            )) {
                return true;
            }
            // Undo this choice before trying the next candidate.
            chosen.removeLast();
        }
        return false;
    }

    /**
     * Indexes come out in ascending order.
     */
    private static List<Integer> bitIndexes(BitSet bits) {
        var indexes = new ArrayList<Integer>(bits.cardinality());
        for (var index = bits.nextSetBit(0); index >= 0; index = bits.nextSetBit(index + 1)) {
            indexes.add(index);
        }
        return List.copyOf(indexes);
    }

    private static void requireCompleteRanking(
            BitSet expected,
            List<Integer> ranked,
            int partitionSize
    ) {
        if (ranked.size() != expected.cardinality()) {
            throw new IllegalArgumentException(
                    "C3 minimum-prefix ranker omitted or added candidates"
            );
        }
        var missing = (BitSet) expected.clone();
        for (var value : ranked) {
            var candidateIndex = Objects.requireNonNull(
                    value,
                    "C3 minimum-prefix ranked candidate"
            );
            // !missing.get rejects both a repeated index and an index outside the expected set.
            if (candidateIndex < 0 || candidateIndex >= partitionSize || !missing.get(candidateIndex)) {
                throw new IllegalArgumentException(
                        "C3 minimum-prefix ranker duplicated or escaped candidates"
                );
            }
            missing.clear(candidateIndex);
        }
        if (!missing.isEmpty()) {
            throw new IllegalArgumentException("C3 minimum-prefix ranker omitted candidates");
        }
    }

    /**
     * Builds the distance workspace from the placements accepted so far, then ranks against it.
     */
    private static List<Integer> rankMinimumPrefixCandidates(
            int placementOrdinal,
            List<MinimumPrefixCandidate> candidates,
            List<Integer> ordinaryOrder,
            List<MinimumPrefixCandidate> accepted,
            DynamicRegionalPlanner.ZoneGrid zoneGrid,
            List<DynamicRegionalPlanner.UsableCell> usableCells,
            RegionalGridRoutePlanner.RoutingGridView routingGrid
    ) {
        return rankMinimumPrefixCandidates(
                placementOrdinal,
                candidates,
                ordinaryOrder,
                BroadDistanceWorkspace.create(
                        usableCells,
                        accepted.stream()
                                .map(placement -> new BroadPlacement(placement.template(), placement.anchor()))
                                .toList()
                ),
                zoneGrid,
                routingGrid
        );
    }

    private static List<Integer> rankMinimumPrefixCandidates(
            int placementOrdinal,
            List<MinimumPrefixCandidate> candidates,
            List<Integer> ordinaryOrder,
            BroadDistanceWorkspace distanceWorkspace,
            DynamicRegionalPlanner.ZoneGrid zoneGrid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid
    ) {
        var workspace = Objects.requireNonNull(
                distanceWorkspace,
                "C3 minimum-prefix distance workspace"
        );
        // The first placement aims at the preferred capital; later placements aim at the witness
        // of the best unserved pocket.
        var pocket = placementOrdinal == 0
                ? zoneGrid.preferredCapital()
                : nextUnservedPocket(zoneGrid, workspace, routingGrid).witness();
        var ranked = new ArrayList<RankedMinimumPrefixCandidate>(ordinaryOrder.size());
        for (var index : ordinaryOrder) {
            var candidate = candidates.get(index);
            var usableIndex = workspace.indexAt(candidate.anchor().x(), candidate.anchor().z());
            if (usableIndex < 0) {
                throw new IllegalStateException("C3 minimum-prefix candidate escaped A_usable");
            }
            ranked.add(new RankedMinimumPrefixCandidate(
                    index,
                    candidate.variantOrdinal(),
                    candidate.anchor().squaredDistance(pocket),
                    workspace.distanceToNearestAt(usableIndex),
                    candidate.suitabilityScore(),
                    candidate.anchor()
            ));
        }
        // Sort keys are variant ordinal ascending, target distance ascending, nearest distance
        // descending, suitability descending, then x and z. They must stay in step with
        // betterRankedMinimumPrefixCandidate. List.sort is stable, so full ties keep
        // ordinaryOrder, which is ascending index.
        ranked.sort(Comparator
                .comparingInt(RankedMinimumPrefixCandidate::variantOrdinal)
                .thenComparingLong(RankedMinimumPrefixCandidate::targetDistance)
                .thenComparing(Comparator.comparingLong(RankedMinimumPrefixCandidate::nearestDistance)
                        .reversed())
                .thenComparing(Comparator.comparingInt(RankedMinimumPrefixCandidate::suitabilityScore)
                        .reversed())
                .thenComparingInt(candidate -> candidate.anchor().x())
                .thenComparingInt(candidate -> candidate.anchor().z()));
        return ranked.stream()
                .map(RankedMinimumPrefixCandidate::candidateIndex)
                .toList();
    }

    /**
     * Returns the index the full ranking would put first, without sorting. It returns -1 when
     * remainingCandidates is empty.
     */
    private static int firstRankedMinimumPrefixCandidate(
            int placementOrdinal,
            List<MinimumPrefixCandidate> candidates,
            BitSet remainingCandidates,
            BroadDistanceWorkspace distanceWorkspace,
            DynamicRegionalPlanner.ZoneGrid zoneGrid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            V8BroadRoutingAdjacency safetyAdjacency
    ) {
        Objects.requireNonNull(candidates, "C3 first-ranked partition");
        Objects.requireNonNull(remainingCandidates, "C3 first-ranked candidates");
        var workspace = Objects.requireNonNull(
                distanceWorkspace,
                "C3 first-ranked distance workspace"
        );
        // BitSet.length() is the highest set bit plus one, so this rejects any set bit at or
        // beyond the partition size.
        if (remainingCandidates.length() > candidates.size()) {
            throw new IllegalArgumentException(
                    "C3 first-ranked candidates escaped their partition"
            );
        }
        var pocket = placementOrdinal == 0
                ? zoneGrid.preferredCapital()
                : nextUnservedPocket(zoneGrid, workspace, routingGrid, safetyAdjacency).witness();
        var bestIndex = -1;
        // These starting values are never compared, because bestIndex < 0 short-circuits the first
        // candidate.
        var bestTargetDistance = 0L;
        var bestNearestDistance = 0L;
        for (var index = remainingCandidates.nextSetBit(0);
             index >= 0;
             index = remainingCandidates.nextSetBit(index + 1)
        ) {
            var candidate = candidates.get(index);
            var usableIndex = workspace.indexAt(candidate.anchor().x(), candidate.anchor().z());
            if (usableIndex < 0) {
                throw new IllegalStateException("C3 minimum-prefix candidate escaped A_usable");
            }
            var targetDistance = candidate.anchor().squaredDistance(pocket);
            var nearestDistance = workspace.distanceToNearestAt(usableIndex);
            if (bestIndex < 0
                    || betterRankedMinimumPrefixCandidate(
                    candidate,
                    targetDistance,
                    nearestDistance,
                    candidates.get(bestIndex),
                    bestTargetDistance,
                    bestNearestDistance
            )
            ) {
                bestIndex = index;
                bestTargetDistance = targetDistance;
                bestNearestDistance = nearestDistance;
            }
        }
        return bestIndex;
    }

    /**
     * This is a strict order over the same keys as the sort in rankMinimumPrefixCandidates. Equal
     * keys return false, so the lower index found first is kept, matching the stable sort.
     */
    private static boolean betterRankedMinimumPrefixCandidate(
            MinimumPrefixCandidate candidate,
            long targetDistance,
            long nearestDistance,
            MinimumPrefixCandidate best,
            long bestTargetDistance,
            long bestNearestDistance
    ) {
        if (candidate.variantOrdinal() != best.variantOrdinal()) {
            return candidate.variantOrdinal() < best.variantOrdinal();
        }
        if (targetDistance != bestTargetDistance) {
            return targetDistance < bestTargetDistance;
        }
        if (nearestDistance != bestNearestDistance) {
            return nearestDistance > bestNearestDistance;
        }
        if (candidate.suitabilityScore() != best.suitabilityScore()) {
            return candidate.suitabilityScore() > best.suitabilityScore();
        }
        if (candidate.anchor().x() != best.anchor().x()) {
            return candidate.anchor().x() < best.anchor().x();
        }
        return candidate.anchor().z() < best.anchor().z();
    }

    record UnservedPocket(
            int cellCount,
            RegionalSettlementPlan.Point witness,
            long witnessDistance
    ) {
    }

    private record MinimumPrefixCandidate(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point anchor,
            int variantOrdinal,
            LocalPlaceEnvelope.PlacedEnvelope placedEnvelope,
            int suitabilityScore
    ) {
        /**
         * Template, anchor and envelope are required; variant ordinal and suitability must not be
         * negative.
         */
        private MinimumPrefixCandidate {
            Objects.requireNonNull(template, "C3 minimum-prefix template");
            Objects.requireNonNull(anchor, "C3 minimum-prefix anchor");
            Objects.requireNonNull(placedEnvelope, "C3 minimum-prefix envelope");
            if (variantOrdinal < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid C3 minimum-prefix candidate evidence");
            }
        }
    }

    private record RankedMinimumPrefixCandidate(
            int candidateIndex,
            int variantOrdinal,
            long targetDistance,
            long nearestDistance,
            int suitabilityScore,
            RegionalSettlementPlan.Point anchor
    ) {
    }

    /**
     * forwardCompatibility[i][j][a], for i < j, is the set of indexes in partition j compatible
     * with candidate a of partition i. Entries with i >= j stay null.
     */
    private static final class MinimumPrefixCompatibilityGraph<T> {
        private final List<List<T>> partitions;
        private final BitSet[][][] forwardCompatibility;
        private final long possiblePairCount;
        private final long compatiblePairCount;

        private MinimumPrefixCompatibilityGraph(
                List<List<T>> partitions,
                BitSet[][][] forwardCompatibility,
                long possiblePairCount,
                long compatiblePairCount
        ) {
            this.partitions = List.copyOf(partitions);
            this.forwardCompatibility = forwardCompatibility;
            this.possiblePairCount = possiblePairCount;
            this.compatiblePairCount = compatiblePairCount;
            // Compatible pairs can neither be negative nor exceed possible pairs.
            if (possiblePairCount < compatiblePairCount || compatiblePairCount < 0L) {
                throw new IllegalArgumentException("invalid C3 minimum-prefix compatibility accounting");
            }
        }

        private static <T> MinimumPrefixCompatibilityGraph<T> create(
                List<List<T>> partitions,
                PrefixCompatibility<T> compatibility
        ) {
            Objects.requireNonNull(compatibility, "C3 minimum-prefix compatibility");
            var partitionCount = partitions.size();
            // One to fifteen partitions, none empty.
            if (partitionCount < 1 || partitionCount > 15 || partitions.stream().anyMatch(List::isEmpty)) {
                throw new IllegalArgumentException("C3 minimum-prefix graph needs one to fifteen non-empty partitions");
            }
            var graph = new BitSet[partitionCount][partitionCount][];
            var possiblePairs = 0L;
            var compatiblePairs = 0L;
            // compatibility is only asked with the earlier partition's element as left. For
            // partition sizes 3, 2 and 4, possible pairs are 3*2 + 3*4 + 2*4 = 26.
            for (var firstPartition = 0; firstPartition < partitionCount - 1; firstPartition++) {
                var first = partitions.get(firstPartition);
                for (var secondPartition = firstPartition + 1; secondPartition < partitionCount; secondPartition++) {
                    var second = partitions.get(secondPartition);
                    possiblePairs = Math.addExact(
                            possiblePairs,
                            Math.multiplyExact((long) first.size(), second.size())
                    );
                    var firstToSecond = new BitSet[first.size()];
                    for (var firstIndex = 0; firstIndex < first.size(); firstIndex++) {
                        var matches = new BitSet(second.size());
                        for (var secondIndex = 0; secondIndex < second.size(); secondIndex++) {
                            if (compatibility.compatible(first.get(firstIndex), second.get(secondIndex))) {
                                matches.set(secondIndex);
                                compatiblePairs = Math.incrementExact(compatiblePairs);
                            }
                        }
                        firstToSecond[firstIndex] = matches;
                    }
                    graph[firstPartition][secondPartition] = firstToSecond;
                }
            }
            return new MinimumPrefixCompatibilityGraph<>(
                    partitions,
                    graph,
                    possiblePairs,
                    compatiblePairs
            );
        }

        private List<T> partition(int partitionIndex) {
            return partitions.get(partitionIndex);
        }

        private BitSet compatible(int firstPartition, int secondPartition, int firstIndex) {
            return forwardCompatibility[firstPartition][secondPartition][firstIndex];
        }
    }

    static <T> List<T> freezeMaximumSupportedPrefix(
            int maximum,
            PrefixResolver<T> resolver,
            IntFunction<? extends RuntimeException> missingFactory
    ) {
        // Uses a required minimum of 7, so maximum below 7 is rejected.
        return freezeMaximumSupportedPrefix(7, maximum, resolver, missingFactory);
    }

    /**
     * Resolves ordinals from 0 up to maximum - 1, each seeing the values before it. The first
     * empty result ends the list once ordinal >= requiredMinimum; earlier it throws
     * missingFactory's exception. With required 7 and maximum 10, empty at 8 returns 8 values,
     * while empty at 3 throws missingFactory(3).
     */
    static <T> List<T> freezeMaximumSupportedPrefix(
            int requiredMinimum,
            int maximum,
            PrefixResolver<T> resolver,
            IntFunction<? extends RuntimeException> missingFactory
    ) {
        if (requiredMinimum < 1 || requiredMinimum > maximum || maximum > 15) {
            throw new IllegalArgumentException("C3 prefix bounds must satisfy 1 <= required <= maximum <= 15");
        }
        Objects.requireNonNull(resolver, "C3 prefix resolver");
        Objects.requireNonNull(missingFactory, "C3 minimum-prefix failure factory");
        var values = new ArrayList<T>(maximum);
        for (var ordinal = 0; ordinal < maximum; ordinal++) {
            var resolved = Objects.requireNonNull(
                    resolver.resolve(ordinal, List.copyOf(values)),
                    "C3 prefix resolver result"
            );
            if (resolved.isEmpty()) {
                // ordinal equals the number of values resolved so far.
                if (ordinal >= requiredMinimum) {
                    break;
                }
                throw Objects.requireNonNull(missingFactory.apply(ordinal), "C3 minimum-prefix failure");
            }
            values.add(Objects.requireNonNull(resolved.orElseThrow(), "C3 resolved prefix value"));
        }
        return List.copyOf(values);
    }

    /// One fixed relative stencil offset and its already-compressed, placement-local candidate edges.
    record CoarseOffsetCheck(
            RegionalSettlementPlan.Point offset,
            int offsetIndex,
            List<StencilEdge> edges
    ) {
        CoarseOffsetCheck {
            Objects.requireNonNull(offset, "C3 coarse stencil offset");
            if (offsetIndex < 0) {
                throw new IllegalArgumentException("C3 coarse stencil offset index is negative");
            }
            // The edge list is copied, so later changes to the caller's list do not reach the
            // check. List.copyOf also rejects null elements.
            edges = List.copyOf(edges);
        }
    }

    private static boolean safeC3PocketEdge(RegionalGridRoutePlanner.RoutingGridView rawGrid,
                                           V8BroadRoutingAdjacency adjacency,
                                           BroadDistanceWorkspace workspace,
                                           int fromIndex,
                                           int pairIndex,
                                           int toIndex) {
        // With no raw grid there is nothing to sample, so every pocket edge counts as safe.
        if (rawGrid == null) {
            return true;
        }
        // When there is no adjacency, the check falls back to testing the two cell points
        // directly.
        return adjacency == null
                ? DynamicRegionalPlanner.safeC3CoarseEdge(rawGrid, workspace.cellAt(fromIndex).point(), workspace.cellAt(toIndex).point())
                : adjacency.safeEdge(workspace, fromIndex, pairIndex, toIndex);
    }

    private static boolean pointBefore(RegionalSettlementPlan.Point first,
                                       RegionalSettlementPlan.Point second) {
        return first.x() < second.x()
                || first.x() == second.x()
                && first.z() < second.z();
    }

    /**
     * The cell farther from its nearest point wins. Ties go to the smaller x, then the smaller z,
     * so the choice is deterministic.
     */
    private static boolean betterPocketWitness(BroadDistanceWorkspace distances,
                                               int firstIndex,
                                               int secondIndex) {
        long firstDistance = distances.distanceToNearestAt(firstIndex);
        long secondDistance = distances.distanceToNearestAt(secondIndex);
        if (firstDistance != secondDistance) {
            return firstDistance > secondDistance;
        }
        return pointBefore(distances.cellAt(firstIndex).point(), distances.cellAt(secondIndex).point());
    }

    /**
     * More cells win first, then the farther witness, then the smaller witness x and z.
     */
    private static boolean betterUnservedPocket(UnservedPocket first,
                                                UnservedPocket second) {
        if (first.cellCount() != second.cellCount()) {
            return first.cellCount() > second.cellCount();
        }
        if (first.witnessDistance() != second.witnessDistance()) {
            return first.witnessDistance() > second.witnessDistance();
        }
        if (first.witness().x() != second.witness().x()) {
            return first.witness().x() < second.witness().x();
        }
        return first.witness().z() < second.witness().z();
    }

    private static CoarseStencil coarseStencil(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                                               int step,
                                               int tileSize) {
        return coarseStencil(template.envelope(), step, tileSize);
    }

    static CoarseStencil coarseStencil(LocalPlaceEnvelope envelope,
                                       int step,
                                       int tileSize) {
        Objects.requireNonNull(envelope, "C3 coarse stencil envelope");
        int dilation = 384;
        // Bounds are widened by the dilation and aligned outward to the step so the lattice covers
        // every dilated point. For minX -100 and step 64, -484 aligns down to -512.
        int minZ = alignDown(Math.subtractExact(envelope.bounds().minZ(), dilation), step);
        int maxZ = alignUp(Math.addExact(envelope.bounds().maxZ(), dilation), step);
        int minX = alignDown(Math.subtractExact(envelope.bounds().minX(), dilation), step);
        int maxX = alignUp(Math.addExact(envelope.bounds().maxX(), dilation), step);

        HashSet<RegionalSettlementPlan.Point> points = new HashSet<>();
        for (int z = minZ; z <= maxZ; z = Math.addExact(z, step)) {
            for (int x = minX; x <= maxX; x = Math.addExact(x, step)) {
                if (envelope.containsWithinDilation(x, z, dilation)) {
                    points.add(new RegionalSettlementPlan.Point(x, z));
                }
            }
        }
        // The anchor itself is always checked, even when it lies outside the dilated envelope.
        points.add(new RegionalSettlementPlan.Point(0, 0));

        // Sorting by x, then z, gives the checks an order that does not depend on HashSet
        // iteration.
        List<RegionalSettlementPlan.Point> pointList = points.stream()
                .sorted(Comparator.comparingInt(RegionalSettlementPlan.Point::x)
                        .thenComparingInt(RegionalSettlementPlan.Point::z))
                .toList();
        HashMap<RegionalSettlementPlan.Point, Integer> pointIndexes = new HashMap<>();
        ArrayList<RegionalSettlementPlan.Point> compressedPoints = new ArrayList<>();
        ArrayList<CoarseOffsetCheck> checks = new ArrayList<>(pointList.size());
        for (RegionalSettlementPlan.Point point : pointList) {
            // Offsets and edge samples share one index space in first-seen order, so an offset
            // index is not its position in the check list. Edge samples that land on a lattice
            // point reuse that point's index.
            int pointIndex = routingPointIndex(point, pointIndexes, compressedPoints);
            ArrayList<StencilEdge> edges = new ArrayList<>(2);
            // Only the +x and +z neighbours are linked, so each lattice edge between two stencil
            // points is built exactly once.
            for (RegionalSettlementPlan.Point neighbor : List.of(
                    new RegionalSettlementPlan.Point(point.x() + step, point.z()),
                    new RegionalSettlementPlan.Point(point.x(), point.z() + step))) {
                if (points.contains(neighbor)) {
                    edges.add(stencilEdge(envelope, point, neighbor, tileSize, pointIndexes, compressedPoints));
                }
            }
            checks.add(new CoarseOffsetCheck(point, pointIndex, edges));
        }
        return new CoarseStencil(
                checks,
                compressedPoints,
                step,
                tileSize,
                envelope,
                false
        );
    }

    /// Builds the placement-support stencil from the dry-core and abutment samples of the envelope.
    static CoarseStencil coarseSupportStencil(LocalPlaceEnvelope envelope,
                                              int probeStep) {
        Objects.requireNonNull(envelope, "C3 support stencil envelope");
        LocalPlaceEnvelope.Bounds bounds = envelope.bounds();
        int minZ = alignDown(bounds.minZ(), probeStep);
        int maxZ = alignUp(bounds.maxZ(), probeStep);
        int minX = alignDown(bounds.minX(), probeStep);
        int maxX = alignUp(bounds.maxX(), probeStep);
        HashSet<RegionalSettlementPlan.Point> points = new HashSet<>();
        for (int z = minZ; z <= maxZ; z = Math.addExact(z, probeStep)) {
            for (int x = minX; x <= maxX; x = Math.addExact(x, probeStep)) {
                if (envelope.contains(
                        x,
                        z,
                        LocalPlaceEnvelope.Category.DRY_CORE,
                        LocalPlaceEnvelope.Category.ABUTMENT)) {
                    points.add(new RegionalSettlementPlan.Point(x, z));
                }
            }
        }
        // This handles envelopes too thin to hold any probe-lattice point. Only the first
        // qualifying row in rowSpans order contributes, and only its first 16-aligned x.
        if (points.isEmpty()) {
            // Fall back to the first 16-aligned dry/abutment sample along the row spans.
            for (LocalPlaceEnvelope.RowSpan row : envelope.rowSpans()) {
                if ((!row.hasCategory(LocalPlaceEnvelope.Category.DRY_CORE)
                        && !row.hasCategory(LocalPlaceEnvelope.Category.ABUTMENT))
                        || Math.floorMod(row.z(), 16) != 0) {
                    continue;
                }
                int x = alignUp(row.minX(), 16);
                if (x <= row.maxX()) {
                    points.add(new RegionalSettlementPlan.Point(x, row.z()));
                    break;
                }
            }
        }
        // Every support stencil therefore has at least one offset.
        if (points.isEmpty()) {
            throw new IllegalArgumentException("C3 support geometry has no 16-aligned dry/abutment sample");
        }
        List<RegionalSettlementPlan.Point> pointList = points.stream()
                .sorted(Comparator.comparingInt(RegionalSettlementPlan.Point::x)
                        .thenComparingInt(RegionalSettlementPlan.Point::z))
                .toList();
        // Support checks carry no edges, and their offset index equals their position in the
        // sorted list, which is also the point list passed on.
        ArrayList<CoarseOffsetCheck> checks = new ArrayList<>(pointList.size());
        for (int i = 0; i < pointList.size(); i++) {
            checks.add(new CoarseOffsetCheck(pointList.get(i), i, List.of()));
        }
        return new CoarseStencil(
                checks,
                pointList,
                probeStep,
                Math.min(16, probeStep),
                envelope,
                true
        );
    }

    private static StencilEdge stencilEdge(LocalPlaceEnvelope envelope,
                                           RegionalSettlementPlan.Point from,
                                           RegionalSettlementPlan.Point to,
                                           int routingTileStep,
                                           HashMap<RegionalSettlementPlan.Point, Integer> pointIndexes,
                                           ArrayList<RegionalSettlementPlan.Point> compressedPoints) {
        int dx = Integer.compare(to.x(), from.x());
        int dz = Integer.compare(to.z(), from.z());
        int samples = Math.toIntExact(Math.max(
                Math.abs((long) to.x() - from.x()),
                Math.abs((long) to.z() - from.z())));
        if (routingTileStep < 1) {
            throw new IllegalArgumentException("C3 stencil routing step must be positive");
        }
        long encodedCount = (long) samples / routingTileStep + 1L;
        if (encodedCount > Integer.MAX_VALUE) {
            throw new ArithmeticException("C3 coarse stencil edge is too large");
        }
        int[] encoded = new int[Math.toIntExact(encodedCount)];
        int encodedCountUsed = 0;
        boolean previousInside = false;
        // Samples run from the start point in steps of routingTileStep, and the loop ends after
        // the largest multiple of the step that does not pass samples. For samples 64 and step 16
        // the indices are 0, 16, 32, 48, 64, which is five entries, matching samples / step + 1.
        for (int index = 0; ; index += routingTileStep) {
            int x = Math.addExact(from.x(), Math.multiplyExact(dx, index));
            int z = Math.addExact(from.z(), Math.multiplyExact(dz, index));
            boolean inside = envelope.containsWithinDilation(x, z, 384);
            // Samples outside the dilated envelope are dropped. The next sample inside is flagged
            // as a segment start, so height and step checks never bridge the gap. The first kept
            // sample is always flagged because previousInside starts false.
            if (inside) {
                RegionalSettlementPlan.Point point = new RegionalSettlementPlan.Point(x, z);
                encoded[encodedCountUsed++] = StencilEdge.encode(
                        routingPointIndex(point, pointIndexes, compressedPoints),
                        !previousInside);
            }
            previousInside = inside;
            if (index > samples - routingTileStep) {
                // The array is trimmed only when some samples fell outside the envelope; otherwise
                // it is used as allocated.
                return new StencilEdge(encodedCountUsed == encoded.length
                        ? encoded
                        : Arrays.copyOf(encoded, encodedCountUsed));
            }
        }
    }

    private static int routingPointIndex(RegionalSettlementPlan.Point point,
                                         HashMap<RegionalSettlementPlan.Point, Integer> pointIndexes,
                                         ArrayList<RegionalSettlementPlan.Point> compressedPoints) {
        Integer existing = pointIndexes.get(point);
        if (existing != null) {
            return existing;
        }
        int index = compressedPoints.size();
        // Indices are capped at 1073741823 so they stay within the range the packed stencil sample
        // encoding accepts.
        if (index > 1073741823) {
            throw new ArithmeticException("C3 routing point index exceeds its primitive encoding");
        }
        compressedPoints.add(point);
        pointIndexes.put(point, index);
        return index;
    }

    /// Applies the stencil at the anchor: without a routing view against the active regional points,
    /// otherwise by sampling the surface and checking each stencil edge.
    static boolean supports(RegionalSettlementPlan.Point anchor,
                            CoarseStencil stencil,
                            Set<RegionalSettlementPlan.Point> activeRegionalPoints,
                            RegionalGridRoutePlanner.RoutingGridView rawGrid) {
        Objects.requireNonNull(anchor, "C3 coarse stencil anchor");
        return supports(anchor.x(), anchor.z(), stencil, activeRegionalPoints, rawGrid);
    }

    private static boolean supports(int anchorX,
                                    int anchorZ,
                                    CoarseStencil stencil,
                                    Set<RegionalSettlementPlan.Point> activeRegionalPoints,
                                    RegionalGridRoutePlanner.RoutingGridView rawGrid) {
        return supports(anchorX, anchorZ, stencil, activeRegionalPoints, rawGrid, null);
    }

    private static boolean supports(int anchorX,
                                    int anchorZ,
                                    CoarseStencil stencil,
                                    Set<RegionalSettlementPlan.Point> activeRegionalPoints,
                                    RegionalGridRoutePlanner.RoutingGridView rawGrid,
                                    LazyWorkRecorder lazyWorkRecorder) {
        // The workspace is reset at this anchor only when surface sampling will happen.
        RoutingSampleWorkspace routingWorkspace = rawGrid == null ? null : stencil.resetWorkspace(anchorX, anchorZ);
        for (CoarseOffsetCheck check : stencil.checks()) {
            RegionalSettlementPlan.Point offset = check.offset();
            // Without a raw grid, each anchor-plus-offset point must already be an active regional
            // point. The first miss rejects the anchor.
            if (rawGrid == null) {
                if (!activeRegionalPoints.contains(new RegionalSettlementPlan.Point(
                        Math.addExact(anchorX, offset.x()),
                        Math.addExact(anchorZ, offset.z())))) {
                    return false;
                }
                continue;
            }
            // The recorder is called once before each surface sample and once before each step
            // query, so it counts those units of work.
            if (lazyWorkRecorder != null) {
                lazyWorkRecorder.record();
            }
            // Long.MIN_VALUE marks a position with no usable surface, and it rejects the anchor.
            if (routingWorkspace.sampleSurfaceY(
                    rawGrid,
                    check.offsetIndex(),
                    stencil.placementSupportSurface()) == Long.MIN_VALUE) {
                return false;
            }
            for (StencilEdge edge : check.edges()) {
                if (!safeStencilEdge(rawGrid, routingWorkspace, edge, lazyWorkRecorder)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean safeStencilEdge(RegionalGridRoutePlanner.RoutingGridView rawGrid,
                                           RoutingSampleWorkspace routingWorkspace,
                                           StencilEdge edge,
                                           LazyWorkRecorder lazyWorkRecorder) {
        boolean hasPrevious = false;
        int previousX = 0;
        int previousZ = 0;
        int previousY = 0;
        for (int i = 0; i < edge.sampleCount(); i++) {
            int encoded = edge.encodedSampleAt(i);
            // A segment start clears the previous sample, so the first sample after an envelope
            // gap is not compared with the one before it.
            if (StencilEdge.startsSegment(encoded)) {
                hasPrevious = false;
            }
            int pointIndex = StencilEdge.relativePointIndex(encoded);
            int x = routingWorkspace.worldX(pointIndex);
            int z = routingWorkspace.worldZ(pointIndex);
            if (lazyWorkRecorder != null) {
                lazyWorkRecorder.record();
            }
            long sampledY = routingWorkspace.sampleSurfaceY(rawGrid, pointIndex, false);
            if (sampledY == Long.MIN_VALUE) {
                return false;
            }
            int y = Math.toIntExact(sampledY);
            if (hasPrevious) {
                // Consecutive samples in one segment may differ in height by at most 10. For
                // example, 64 then 75 fails.
                if (Math.abs((long) y - previousY) > 10L) {
                    return false;
                }
                if (lazyWorkRecorder != null) {
                    lazyWorkRecorder.record();
                }
                // Step permission is only asked for between consecutive samples of the same
                // segment.
                if (!rawGrid.allowsStep(previousX, previousZ, x, z)) {
                    return false;
                }
            }
            hasPrevious = true;
            previousX = x;
            previousZ = z;
            previousY = y;
        }
        return true;
    }

    private static int alignDown(int value,
                                 int step) {
        // floorDiv rounds toward negative infinity, so negative values align downward:
        // alignDown(-5, 16) is -16 and alignUp(-5, 16) is 0. The step must be positive.
        return Math.floorDiv(value, step) * step;
    }

    private static int alignUp(int value,
                               int step) {
        int lower = alignDown(value, step);
        return lower == value ? value : Math.addExact(lower, step);
    }

    private static long pointKey(int x,
                                 int z) {
        // The mask keeps a negative z from sign-extending into the x half. For example, (-1, -2)
        // packs to 0xFFFFFFFF_FFFFFFFE, and keyX and keyZ recover -1 and -2.
        return ((long) x << 32) | ((long) z & 0xffff_ffffL);
    }

    private static int keyX(long key) {
        // The arithmetic shift restores the sign of x.
        return (int) (key >> 32);
    }

    private static int keyZ(long key) {
        return (int) key;
    }

    /**
     * Halves are compared as signed ints. Comparing the raw longs would sort the low half as
     * unsigned and put z = -1 after z = 1.
     */
    private static int comparePointKeys(long first,
                                        long second) {
        int byX = Integer.compare(keyX(first), keyX(second));
        return byX != 0 ? byX : Integer.compare(keyZ(first), keyZ(second));
    }

    record SurfacePartitionEvidence(long supportCandidates,
                            long clearCandidates,
                            long dryCoreWaterCandidates,
                            long envelopeLavaCandidates,
                            long envelopeOceanCandidates,
                            boolean hasBlockedWitness,
                            long firstBlockedKey) {
        SurfacePartitionEvidence {
            // The four outcome counts must add up to supportCandidates, and a blocked witness
            // exists exactly when some support candidate is not clear.
            if (supportCandidates < 0L
                    || clearCandidates < 0L
                    || dryCoreWaterCandidates < 0L
                    || envelopeLavaCandidates < 0L
                    || envelopeOceanCandidates < 0L
                    || clearCandidates + dryCoreWaterCandidates + envelopeLavaCandidates
                    + envelopeOceanCandidates != supportCandidates
                    || hasBlockedWitness != supportCandidates > clearCandidates) {
                throw new IllegalArgumentException("invalid C3 surface-partition evidence");
            }
        }

        static SurfacePartitionEvidence empty() {
            return new SurfacePartitionEvidence(0L, 0L, 0L, 0L, 0L, false, 0L);
        }

        SurfacePartitionEvidence plus(SurfacePartitionEvidence other) {
            Objects.requireNonNull(other, "C3 surface-partition evidence");
            // Sums use addExact, so an overflowing total throws instead of wrapping.
            return new SurfacePartitionEvidence(
                    Math.addExact(supportCandidates, other.supportCandidates),
                    Math.addExact(clearCandidates, other.clearCandidates),
                    Math.addExact(dryCoreWaterCandidates, other.dryCoreWaterCandidates),
                    Math.addExact(envelopeLavaCandidates, other.envelopeLavaCandidates),
                    Math.addExact(envelopeOceanCandidates, other.envelopeOceanCandidates),
                    hasBlockedWitness || other.hasBlockedWitness,
                    hasBlockedWitness ? firstBlockedKey : other.firstBlockedKey
            );
        }
    }

    /// Bounded cache of exact local-placement unary results per template and anchor.
    static final class ExactLocalPlacementUnaryMask {
        private final PrimitiveRoutingComponentAuthority authority;
        private final long maximumProbes;
        /**
         * Templates are keyed by identity, so equal but distinct template instances get separate
         * caches. Within a template, anchors are keyed by their packed coordinates.
         */
        private final IdentityHashMap<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate,
                Long2ObjectOpenHashMap<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult>> results =
                new IdentityHashMap<>();
        private long probes;

        ExactLocalPlacementUnaryMask(PrimitiveRoutingComponentAuthority authority) {
            this(authority, 65_536L);
        }

        ExactLocalPlacementUnaryMask(PrimitiveRoutingComponentAuthority authority,
                                     long maximumProbes) {
            this.authority = Objects.requireNonNull(authority, "exact local-placement unary authority");
            if (maximumProbes < 1L) {
                throw new IllegalArgumentException("exact local-placement unary probe bound must be positive");
            }
            // The mask is only built over an authority that can answer exact unary preflights.
            if (!authority.hasExactLocalPlacementUnaryPreflightAuthority()) {
                throw new IllegalArgumentException("routing view lacks exact local-placement unary authority");
            }
            this.maximumProbes = maximumProbes;
        }

        GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult result(
                MacroZone zone,
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                RegionalSettlementPlan.Point anchor) {
            Objects.requireNonNull(zone, "exact unary macro zone");
            Objects.requireNonNull(template, "exact unary C3 template");
            Objects.requireNonNull(anchor, "exact unary C3 anchor");
            if (template.identity().zone() != zone) {
                throw new IllegalArgumentException("exact unary C3 template belongs to another macro zone");
            }
            Long2ObjectOpenHashMap<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> templateResults =
                    results.get(template);
            long rawKey = pointKey(anchor.x(), anchor.z());
            GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult cached = templateResults == null
                    ? null
                    : templateResults.get(rawKey);
            long routingAuthorityRevision = authority.exactLocalPlacementUnaryAuthorityRevision();
            // Rejected results are reused at any revision. Accepted results are reused only while
            // the authority revision is unchanged.
            if (cached != null && (!cached.accepted()
                    || cached.routingAuthorityRevision() == routingAuthorityRevision)) {
                return cached;
            }
            // A stale accepted result is re-requested in place and does not count against the
            // probe bound.
            if (cached != null) {
                GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult replacement =
                        request(zone, template, anchor);
                templateResults.put(rawKey, replacement);
                return replacement;
            }
            // Only first-time probes are counted, and the counter rises before the request, so the
            // call that crosses the bound is the one that throws.
            probes++;
            if (probes > maximumProbes) {
                throw new IllegalStateException("C3_EXACT_LOCAL_PLACEMENT_UNARY_PERFORMANCE_BLOCKER:probes="
                        + probes + ";bound=" + maximumProbes);
            }
            GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult probed =
                    request(zone, template, anchor);
            if (templateResults == null) {
                templateResults = new Long2ObjectOpenHashMap<>();
                results.put(template, templateResults);
            }
            templateResults.put(rawKey, probed);
            return probed;
        }

        private GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult request(
                MacroZone zone,
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                RegionalSettlementPlan.Point anchor) {
            C3LocalPlaceTemplatePlanner.TemplateIdentity identity = template.identity();
            GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult result =
                    Objects.requireNonNull(authority.exactLocalPlacementUnaryPreflight(
                                    zone,
                                    identity.ordinal(),
                                    template.evidence(),
                                    template.envelope(),
                                    template.gateway(),
                                    anchor),
                            "exact local-placement unary result");
            // The answer must match the zone, ordinal, template hash and anchor that were asked
            // for before it can be cached.
            if (!result.matches(zone, identity.ordinal(), template.evidence().templateHash(), anchor)) {
                throw new IllegalStateException("exact local-placement unary result escaped its request");
            }
            return result;
        }

        long probes() {
            return probes;
        }
    }
    static final class ExactTraderSurfaceMask {
        private final PrimitiveRoutingComponentAuthority authority;
        private final long maximumProbes;
        private final IdentityHashMap<LocalPlaceEnvelope, Long2ByteOpenHashMap> states =
                new IdentityHashMap<>();
        private long probes;

        ExactTraderSurfaceMask(PrimitiveRoutingComponentAuthority authority) {
            this(authority, 65_536L);
        }

        ExactTraderSurfaceMask(PrimitiveRoutingComponentAuthority authority,
                               long maximumProbes) {
            this.authority = Objects.requireNonNull(authority, "exact trader-surface authority");
            // The bound is validated before the capability check, so a non-positive bound is
            // reported even when the authority also lacks the capability.
            if (maximumProbes < 1L) {
                throw new IllegalArgumentException(
                        "exact trader-surface probe bound must be positive");
            }
            this.maximumProbes = maximumProbes;
            if (!authority.hasExactLocalEnvelopeSurfacePreflightAuthority()) {
                throw new IllegalArgumentException(
                        "routing view lacks exact local-envelope surface authority");
            }
        }

        boolean hasSurvivor(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                List<DynamicRegionalPlanner.UsableCell> orderedStructuralCells,
                CoarseStencil stencil,
                Set<RegionalSettlementPlan.Point> coarseDryPoints,
                RegionalGridRoutePlanner.RoutingGridView routingView) {
            Objects.requireNonNull(template, "exact trader-surface template");
            Objects.requireNonNull(orderedStructuralCells, "exact trader-surface candidates");
            Objects.requireNonNull(stencil, "exact trader-surface stencil");
            Objects.requireNonNull(coarseDryPoints, "exact trader-surface dry points");
            // Templates with no trader role always report a survivor without spending any surface
            // probes.
            if (template.identity().traderRole()
                    == RegionalSettlementPlan.TraderRole.NONE) {
                return true;
            }
            for (DynamicRegionalPlanner.UsableCell cell : orderedStructuralCells) {
                RegionalSettlementPlan.Point anchor = cell.point();
                // supports is checked first, so the counted surface probe only runs for anchors
                // that already pass it. The first such clear anchor in list order ends the search.
                if (!supports(anchor, stencil, coarseDryPoints, routingView)) continue;
                if (clear(template.envelope(), anchor)) return true;
            }
            return false;
        }

        SurfacePartitionEvidence retainClear(LocalPlaceEnvelope envelope,
                                             long[] sortedKeys,
                                             BitSet support) {
            Objects.requireNonNull(envelope, "exact trader-surface envelope");
            Objects.requireNonNull(sortedKeys, "exact trader-surface points");
            Objects.requireNonNull(support, "exact trader-surface support");
            // Every set bit must index into sortedKeys. This is checked up front so a bad bit
            // fails before any probe is spent or any bit is cleared.
            if (support.nextSetBit(sortedKeys.length) >= 0) {
                throw new IllegalArgumentException(
                        "exact trader-surface support escaped its point authority");
            }
            // Counted before the loop, so the total reflects the support as passed in, not the
            // support left after blocked points are cleared.
            long supportCandidates = support.cardinality();
            long clearCandidates = 0L;
            long dryCoreWaterCandidates = 0L;
            long envelopeLavaCandidates = 0L;
            long envelopeOceanCandidates = 0L;
            boolean hasBlockedWitness = false;
            long firstBlockedKey = 0L;
            for (int index = support.nextSetBit(0);
                 index >= 0;
                 index = support.nextSetBit(index + 1)) {
                long key = sortedKeys[index];
                GeneratorNativeRegionalGridFactory.LocalSurfacePreflight preflight = preflight(
                        envelope,
                        C3LocalPlaceCatalog.keyX(key),
                        C3LocalPlaceCatalog.keyZ(key));
                switch (preflight) {
                    case CLEAR -> clearCandidates++;
                    case DRY_CORE_SURFACE_WATER -> dryCoreWaterCandidates++;
                    case ENVELOPE_SURFACE_LAVA -> envelopeLavaCandidates++;
                    case ENVELOPE_OCEAN_BIOME -> envelopeOceanCandidates++;
                    default -> {
                    }
                }
                // Any non-clear outcome removes the point from support, including outcomes with no
                // counter of their own. The witness is the blocked point with the lowest support
                // index.
                if (!preflight.clear()) {
                    if (!hasBlockedWitness) {
                        hasBlockedWitness = true;
                        firstBlockedKey = key;
                    }
                    // Clearing the current bit is safe while iterating, because nextSetBit always
                    // looks beyond the current index.
                    support.clear(index);
                }
            }
            return new SurfacePartitionEvidence(
                    supportCandidates,
                    clearCandidates,
                    dryCoreWaterCandidates,
                    envelopeLavaCandidates,
                    envelopeOceanCandidates,
                    hasBlockedWitness,
                    firstBlockedKey);
        }

        boolean clear(LocalPlaceEnvelope envelope,
                     RegionalSettlementPlan.Point anchor) {
            Objects.requireNonNull(envelope, "exact trader-surface envelope");
            Objects.requireNonNull(anchor, "exact trader-surface anchor");
            return preflight(envelope, anchor.x(), anchor.z()).clear();
        }

        private GeneratorNativeRegionalGridFactory.LocalSurfacePreflight preflight(
                LocalPlaceEnvelope envelope,
                int anchorX,
                int anchorZ) {
            // The cache is keyed by envelope identity, so two equal but distinct envelope objects
            // each get their own cache and each spend their own probes.
            Long2ByteOpenHashMap perEnvelope = states.get(envelope);
            long pointKey = C3LocalPlaceCatalog.pointKey(anchorX, anchorZ);
            // A zero byte means not cached, because stored values are always ordinal + 1 and the
            // map's default return value is 0.
            byte encoded = perEnvelope == null ? 0 : perEnvelope.get(pointKey);
            if (encoded != 0) return decodePreflight(encoded);
            probes++;
            // The probe budget counts only cache misses, and the counter rises before the
            // authority call, so a call that throws still uses up budget. Re-reading a cached
            // point never fails on the bound.
            if (probes > maximumProbes) {
                // The message prefix must stay identical to the one matched in
                // isPerformanceBlocker, or callers can no longer tell a budget stop apart from
                // other state failures.
                throw new IllegalStateException(
                        "C3_EXACT_TRADER_SURFACE_PERFORMANCE_BLOCKER:probes="
                                + probes + ";bound=" + maximumProbes);
            }
            GeneratorNativeRegionalGridFactory.LocalSurfacePreflight preflight =
                    Objects.requireNonNull(
                            authority.exactLocalEnvelopeSurfacePreflight(
                                    envelope, anchorX, anchorZ),
                            "exact local-envelope surface preflight");
            if (perEnvelope == null) {
                perEnvelope = new Long2ByteOpenHashMap();
                perEnvelope.defaultReturnValue((byte) 0);
                states.put(envelope, perEnvelope);
            }
            perEnvelope.put(pointKey, encodePreflight(preflight));
            return preflight;
        }

        static boolean isPerformanceBlocker(IllegalStateException exception) {
            Objects.requireNonNull(exception, "exact trader-surface failure");
            // A null message is treated as not a budget stop rather than failing.
            return exception.getMessage() != null
                    && exception.getMessage().startsWith(
                            "C3_EXACT_TRADER_SURFACE_PERFORMANCE_BLOCKER:");
        }

        // Cached values are stored as ordinal + 1 so that 0 means "not cached".
        private static byte encodePreflight(
                GeneratorNativeRegionalGridFactory.LocalSurfacePreflight preflight) {
            return (byte) Math.addExact(preflight.ordinal(), 1);
        }

        private static final GeneratorNativeRegionalGridFactory.LocalSurfacePreflight[] PREFLIGHT_VALUES =
                GeneratorNativeRegionalGridFactory.LocalSurfacePreflight.values();

        private static GeneratorNativeRegionalGridFactory.LocalSurfacePreflight decodePreflight(
                byte encoded) {
            // The byte is read unsigned, so ordinals 0 to 254 round-trip. Any other byte,
            // including one not written by encodePreflight, is rejected rather than mapped to a
            // wrong outcome.
            int index = Byte.toUnsignedInt(encoded) - 1;
            if (index < 0 || index >= PREFLIGHT_VALUES.length) {
                throw new IllegalStateException("invalid cached C3 surface preflight");
            }
            return PREFLIGHT_VALUES[index];
        }
    }
    static final class BroadDistanceWorkspace {
        private final DynamicRegionalPlanner.UsableCell[] cells;
        private final long[] distancesToNearest;
        private final LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes;
        private final long[] coordinateKeys;
        private final int[] coordinateIndexes;
        private final int[] pointOrder;

        private BroadDistanceWorkspace(
                DynamicRegionalPlanner.UsableCell[] cells,
                long[] distancesToNearest,
                LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes) {
            this.cells = Objects.requireNonNull(cells, "C3 broad-distance cells");
            this.distancesToNearest = Objects.requireNonNull(
                    distancesToNearest, "C3 broad-distance values");
            this.selectedEnvelopes = Objects.requireNonNull(
                    selectedEnvelopes, "C3 broad-distance selected envelopes");
            if (cells.length != distancesToNearest.length) {
                throw new IllegalArgumentException(
                        "C3 broad-distance cell/value counts differ");
            }
            int capacity = coordinateCapacity(cells.length);
            coordinateKeys = new long[capacity];
            coordinateIndexes = new int[capacity];
            pointOrder = new int[cells.length];
            for (int index = 0; index < cells.length; index++) {
                putCoordinate(cells[index].point(), index);
                pointOrder[index] = index;
            }
            // Cell indices ordered by x, then z, then original index.
            IntArrays.quickSort(pointOrder, (left, right) -> {
                RegionalSettlementPlan.Point leftPoint = cells[left].point();
                RegionalSettlementPlan.Point rightPoint = cells[right].point();
                int byX = Integer.compare(leftPoint.x(), rightPoint.x());
                if (byX != 0) {
                    return byX;
                }
                int byZ = Integer.compare(leftPoint.z(), rightPoint.z());
                // The final tie-break on original index makes the order total, so the unstable
                // quickSort still yields the same order for duplicate points.
                return byZ != 0 ? byZ : Integer.compare(left, right);
            });
        }

        private static BroadDistanceWorkspace create(
                List<DynamicRegionalPlanner.UsableCell> cells,
                List<BroadPlacement> selectedPlacements) {
            Objects.requireNonNull(
                    selectedPlacements, "C3 broad-distance selected placements");
            LocalPlaceEnvelope.PlacedEnvelope[] selected =
                    new LocalPlaceEnvelope.PlacedEnvelope[
                            selectedPlacements.size()];
            for (int index = 0; index < selectedPlacements.size(); index++) {
                BroadPlacement placement = Objects.requireNonNull(
                        selectedPlacements.get(index),
                        "C3 broad-distance selected placement");
                // Each placement is resolved to its placed envelope now, so the distances reflect
                // the anchors as they are at creation.
                selected[index] = placement.template().envelope().at(
                        placement.anchor().x(), placement.anchor().z());
            }
            return fromOwnedPlacedEnvelopes(cells, selected);
        }

        static BroadDistanceWorkspace fromPlacedEnvelopes(
                List<DynamicRegionalPlanner.UsableCell> cells,
                List<LocalPlaceEnvelope.PlacedEnvelope> selectedEnvelopes) {
            Objects.requireNonNull(
                    selectedEnvelopes, "C3 broad-distance selected envelopes");
            LocalPlaceEnvelope.PlacedEnvelope[] envelopes =
                    new LocalPlaceEnvelope.PlacedEnvelope[
                            selectedEnvelopes.size()];
            for (int index = 0; index < envelopes.length; index++) {
                envelopes[index] = Objects.requireNonNull(
                        selectedEnvelopes.get(index),
                        "C3 broad-distance selected envelope");
            }
            return fromOwnedPlacedEnvelopes(cells, envelopes);
        }

        static BroadDistanceWorkspace incremental(
                List<DynamicRegionalPlanner.UsableCell> cells,
                int maximumSelectedEnvelopes) {
            Objects.requireNonNull(cells, "C3 incremental broad-distance usable cells");
            if (maximumSelectedEnvelopes < 1) {
                throw new IllegalArgumentException(
                        "C3 incremental broad-distance capacity must be positive");
            }
            DynamicRegionalPlanner.UsableCell[] ownedCells =
                    new DynamicRegionalPlanner.UsableCell[cells.size()];
            for (int index = 0; index < ownedCells.length; index++) {
                ownedCells[index] = Objects.requireNonNull(
                        cells.get(index),
                        "C3 incremental broad-distance usable cell");
            }
            long[] distances = new long[ownedCells.length];
            // Long.MAX_VALUE marks a cell that no selected envelope has reached yet. This is the
            // same value the batch path produces when it has no envelopes.
            Arrays.fill(distances, Long.MAX_VALUE);
            return new BroadDistanceWorkspace(
                    ownedCells,
                    distances,
                    new LocalPlaceEnvelope.PlacedEnvelope[maximumSelectedEnvelopes]);
        }

        private static BroadDistanceWorkspace fromOwnedPlacedEnvelopes(
                List<DynamicRegionalPlanner.UsableCell> cells,
                LocalPlaceEnvelope.PlacedEnvelope[] placedEnvelopes) {
            Objects.requireNonNull(cells, "C3 broad-distance usable cells");
            DynamicRegionalPlanner.UsableCell[] ownedCells =
                    new DynamicRegionalPlanner.UsableCell[cells.size()];
            long[] distancesToNearest = new long[ownedCells.length];
            for (int index = 0; index < ownedCells.length; index++) {
                DynamicRegionalPlanner.UsableCell cell =
                        Objects.requireNonNull(
                                cells.get(index),
                                "C3 broad-distance usable cell");
                ownedCells[index] = cell;
                long best = Long.MAX_VALUE;
                RegionalSettlementPlan.Point point = cell.point();
                for (LocalPlaceEnvelope.PlacedEnvelope envelope : placedEnvelopes) {
                    best = Math.min(best, envelope.squaredDistanceTo(
                            point.x(), point.z()));
                }
                distancesToNearest[index] = best;
            }
            // Here the envelope array is full, so selectedEnvelopeCount equals its length and any
            // later appendPlacedEnvelope call throws.
            return new BroadDistanceWorkspace(
                    ownedCells, distancesToNearest, placedEnvelopes);
        }

        private int cellCount() { return cells.length; }

        private DynamicRegionalPlanner.UsableCell cellAt(int index) {
            return cells[index];
        }

        private long distanceToNearestAt(int index) {
            return distancesToNearest[index];
        }

        private int selectedEnvelopeCount() {
            int count = 0;
            while (count < selectedEnvelopes.length
                    && selectedEnvelopes[count] != null) {
                count++;
            }
            return count;
        }

        private LocalPlaceEnvelope.PlacedEnvelope selectedEnvelopeAt(int index) {
            // Slots past the filled prefix are null and are rejected. An index at or past the
            // array length throws ArrayIndexOutOfBoundsException instead.
            LocalPlaceEnvelope.PlacedEnvelope envelope = selectedEnvelopes[index];
            if (envelope == null) {
                throw new IndexOutOfBoundsException(
                        "C3 broad-distance selected envelope index escaped prefix");
            }
            return envelope;
        }

        void appendPlacedEnvelope(
                LocalPlaceEnvelope.PlacedEnvelope envelope,
                V8CoverageDistanceIndex exactCoverageIndex) {
            Objects.requireNonNull(
                    envelope, "C3 appended broad-distance envelope");
            Objects.requireNonNull(
                    exactCoverageIndex, "C3 appended broad-distance index");
            int selectedCount = selectedEnvelopeCount();
            // Capacity is checked before the distances are touched, so an overflowing append
            // leaves the workspace unchanged.
            if (selectedCount >= selectedEnvelopes.length) {
                throw new IllegalStateException(
                        "C3 incremental broad-distance prefix exceeded its capacity");
            }
            // Distances are updated before the envelope is recorded. If the update throws, the
            // envelope is not counted as selected.
            exactCoverageIndex.updateAndFindWitness(distancesToNearest, envelope);
            selectedEnvelopes[selectedCount] = envelope;
        }

        private boolean isLastIndexForPoint(int index) {
            RegionalSettlementPlan.Point point = cells[index].point();
            // True only for the last occurrence of a coordinate among duplicate cells, because
            // putCoordinate keeps the highest index.
            return indexAt(point.x(), point.z()) == index;
        }

        // Open-addressing lookup; slots store index + 1 so that 0 marks an empty slot.
        private int indexAt(int x, int z) {
            long key = coordinateKey(x, z);
            int mask = coordinateIndexes.length - 1;
            for (int slot = coordinateSlot(key, mask);
                 coordinateIndexes[slot] != 0;
                 slot = (slot + 1) & mask) {
                if (coordinateKeys[slot] == key) {
                    return coordinateIndexes[slot] - 1;
                }
            }
            return -1;
        }

        private int pointIndexInOrder(int position) {
            return pointOrder[position];
        }

        private void putCoordinate(RegionalSettlementPlan.Point point, int index) {
            long key = coordinateKey(point.x(), point.z());
            int mask = coordinateIndexes.length - 1;
            int slot = coordinateSlot(key, mask);
            while (coordinateIndexes[slot] != 0
                    && coordinateKeys[slot] != key) {
                slot = (slot + 1) & mask;
            }
            // A repeated point overwrites its slot with the later index, so lookups return the
            // last cell at that coordinate.
            coordinateKeys[slot] = key;
            coordinateIndexes[slot] = Math.addExact(index, 1);
        }

        private static int coordinateCapacity(int cellCount) {
            // A power-of-two table of at least twice the cell count keeps the load at or below one
            // half. An empty slot then always exists, and the probe loops end. Example: 3 cells
            // need 6, giving 8 slots; 0 cells give 1 slot.
            long required = Math.max(1L, cellCount * 2L);
            if (required > 1L << 30) {
                throw new ArithmeticException(
                        "C3 broad-distance coordinate index is too large");
            }
            int capacity = 1;
            while (capacity < required) {
                capacity <<= 1;
            }
            return capacity;
        }

        private static long coordinateKey(int x, int z) {
            // z is masked so that sign extension of a negative z cannot overwrite x's high bits.
            // Example: x = 1, z = -1 gives 0x00000001FFFFFFFF.
            return ((long) x << 32) | ((long) z & 0xFFFFFFFFL);
        }

        private static int coordinateSlot(long key, int mask) {
            // Bits are mixed before masking, because the mask keeps only low bits, which would
            // otherwise depend almost only on z.
            long mixed = key;
            mixed ^= mixed >>> 33;
            mixed *= 0xff51afd7ed558ccdL;
            mixed ^= mixed >>> 33;
            mixed *= 0xc4ceb9fe1a85ec53L;
            mixed ^= mixed >>> 33;
            return (int) mixed & mask;
        }
    }
    static final class StencilEdge {
        private static final int STARTS_SEGMENT_BIT = 1;
        /**
         * Capping at MAX_VALUE >>> 1 keeps the left shift from overflowing into the sign bit, so
         * encoded samples stay non-negative.
         */
        private static final int MAXIMUM_RELATIVE_POINT_INDEX =
                Integer.MAX_VALUE >>> 1;

        private final int[] encodedSamples;

        private StencilEdge(int[] encodedSamples) {
            this.encodedSamples = Objects.requireNonNull(
                    encodedSamples, "C3 coarse stencil edge samples");
            // An edge always has at least one sample, so position 0 is always readable.
            if (encodedSamples.length == 0) {
                throw new IllegalArgumentException("C3 coarse stencil edge is empty");
            }
        }

        private static int encode(int relativeIndex, boolean startsSegment) {
            if (relativeIndex < 0 || relativeIndex > MAXIMUM_RELATIVE_POINT_INDEX) {
                throw new IllegalArgumentException(
                        "C3 routing sample index exceeds its primitive encoding");
            }
            // The index is shifted left one bit and the low bit flags a segment start. Example:
            // index 5 starting a segment encodes to 11.
            return (relativeIndex << 1) | (startsSegment ? STARTS_SEGMENT_BIT : 0);
        }

        private static int relativePointIndex(int sample) { return sample >>> 1; }

        private static boolean startsSegment(int sample) {
            return (sample & STARTS_SEGMENT_BIT) != 0;
        }

        int sampleCount() { return encodedSamples.length; }

        int relativePointIndexAt(int position) {
            return relativePointIndex(encodedSampleAt(position));
        }

        boolean startsSegmentAt(int position) {
            return startsSegment(encodedSampleAt(position));
        }

        private int encodedSampleAt(int position) {
            return encodedSamples[position];
        }
    }
    static final class CoarseStencil {
        private final List<CoarseOffsetCheck> checks;
        private final List<RegionalSettlementPlan.Point> routingPoints;
        private final int stepBlocks;
        private final int routingStepBlocks;
        private final LocalPlaceEnvelope envelope;
        private final boolean placementSupportSurface;
        private final RoutingSampleWorkspace workspace;

        private CoarseStencil(
                List<CoarseOffsetCheck> checks,
                List<RegionalSettlementPlan.Point> routingPoints,
                int stepBlocks,
                int routingStepBlocks,
                LocalPlaceEnvelope envelope,
                boolean placementSupportSurface) {
            this.checks = List.copyOf(checks);
            this.routingPoints = List.copyOf(routingPoints);
            this.stepBlocks = stepBlocks;
            this.routingStepBlocks = routingStepBlocks;
            this.envelope = Objects.requireNonNull(envelope, "C3 coarse stencil envelope");
            this.placementSupportSurface = placementSupportSurface;
            // && binds tighter than ||, so the last clause rejects only placement-support stencils
            // that carry edges.
            if (this.checks.isEmpty()
                    || this.routingPoints.isEmpty()
                    || stepBlocks < 16
                    || stepBlocks > 256
                    || routingStepBlocks < 1
                    || routingStepBlocks > stepBlocks
                    || placementSupportSurface
                    && this.checks.stream().anyMatch(check -> !check.edges().isEmpty())) {
                throw new IllegalArgumentException("invalid C3 coarse template stencil");
            }
            // The workspace is shared by every use of this stencil and holds one anchor at a time.
            this.workspace = new RoutingSampleWorkspace(this.routingPoints);
        }

        List<CoarseOffsetCheck> checks() { return checks; }

        List<RegionalSettlementPlan.Point> routingPoints() { return routingPoints; }

        int stepBlocks() { return stepBlocks; }

        int routingStepBlocks() { return routingStepBlocks; }

        LocalPlaceEnvelope envelope() { return envelope; }

        boolean placementSupportSurface() { return placementSupportSurface; }

        /**
         * Returns the preallocated coordinate workspace reset to one anchor.
         * The returned object is valid only until the next reset.
         */
        private RoutingSampleWorkspace resetWorkspace(RegionalSettlementPlan.Point anchor) {
            workspace.reset(anchor);
            return workspace;
        }

        private RoutingSampleWorkspace resetWorkspace(int anchorX, int anchorZ) {
            workspace.reset(anchorX, anchorZ);
            return workspace;
        }
    }
    private static final class RoutingSampleWorkspace {
        private final List<RegionalSettlementPlan.Point> relativePoints;
        private final int[] worldXs;
        private final int[] worldZs;
        private final int[] surfaceYs;
        // Per point: generationStamp = coordinates ready, +1 = surface sampled, +2 = no surface.
        private final int[] stamps;
        private int anchorX;
        private int anchorZ;
        private int generationStamp;

        private RoutingSampleWorkspace(
                List<RegionalSettlementPlan.Point> relativePoints) {
            this.relativePoints = Objects.requireNonNull(
                    relativePoints, "C3 stencil routing points");
            worldXs = new int[relativePoints.size()];
            worldZs = new int[relativePoints.size()];
            surfaceYs = new int[relativePoints.size()];
            stamps = new int[relativePoints.size()];
        }

        /**
         * Prepares the per-anchor coordinate workspace without sampling
         * terrain.
         */
        private void reset(RegionalSettlementPlan.Point anchor) {
            Objects.requireNonNull(anchor, "C3 stencil anchor");
            reset(anchor.x(), anchor.z());
        }

        private void reset(int anchorX, int anchorZ) {
            this.anchorX = anchorX;
            this.anchorZ = anchorZ;
            // Each anchor uses three stamp values (generationStamp, +1, +2). Stopping at MAX - 5
            // keeps generationStamp + 2 from overflowing after the next += 3. On wrap, the stamps
            // are zeroed and the generation restarts at 3, so no stale stamp can match.
            if (generationStamp >= Integer.MAX_VALUE - 5) {
                Arrays.fill(stamps, 0);
                generationStamp = 3;
                return;
            }
            // Advancing by 3 puts all three of the previous anchor's stamp states out of range, so
            // cached coordinates and surfaces are recomputed for the new anchor.
            generationStamp += 3;
        }

        /**
         * Before the first reset both generationStamp and every stamp are 0, so the zero stored
         * coordinates would be taken as ready. A reset must therefore come first.
         */
        private void ensureWorldPoint(int index) {
            int stamp = stamps[index];
            if (stamp == generationStamp
                    || stamp == generationStamp + 1
                    || stamp == generationStamp + 2) return;
            RegionalSettlementPlan.Point relative = relativePoints.get(index);
            // addExact makes an anchor plus offset that leaves the int range throw instead of
            // wrapping to a distant point.
            int worldX = Math.addExact(anchorX, relative.x());
            int worldZ = Math.addExact(anchorZ, relative.z());
            worldXs[index] = worldX;
            worldZs[index] = worldZ;
            stamps[index] = generationStamp;
        }

        private int worldX(int index) {
            ensureWorldPoint(index);
            return worldXs[index];
        }

        private int worldZ(int index) {
            ensureWorldPoint(index);
            return worldZs[index];
        }

        private long sampleSurfaceY(
                RegionalGridRoutePlanner.RoutingGridView routingView,
                int index,
                boolean placementSupportSurface) {
            ensureWorldPoint(index);
            if (stamps[index] == generationStamp) {
                // The placement-support probe is used only when the flag is set and the view
                // implements PlacementSupportSurfaceAuthority. Otherwise the ordinary surface
                // sample is used.
                long surfaceY = placementSupportSurface
                        && routingView instanceof PlacementSupportSurfaceAuthority support
                        ? support.placementSupportProbe(
                                worldXs[index], worldZs[index])
                        : routingView.sampleSurfaceY(worldXs[index], worldZs[index]);
                // Long.MIN_VALUE is the no-surface result. It is cached as +2, so a missing
                // surface is not sampled again for the same anchor.
                if (surfaceY == Long.MIN_VALUE) {
                    stamps[index] = generationStamp + 2;
                    return surfaceY;
                }
                // Any real surface height must fit in an int; otherwise toIntExact throws and the
                // point stays unsampled.
                surfaceYs[index] = Math.toIntExact(surfaceY);
                stamps[index] = generationStamp + 1;
            }
            return stamps[index] == generationStamp + 2
                    ? Long.MIN_VALUE : surfaceYs[index];
        }
    }

    /**
     * Frozen, validated index of the fine 16-block candidates under a 256-block source grid.
     * Candidates are ordered by x then z and grouped into rows of equal x, with a support bitset
     * per ordinal.
     */
    static final class FineCandidateAuthority {
        private final int sourceGridStepBlocks;
        private final List<DynamicRegionalPlanner.UsableCell> sourceGridCells;
        private final RegionalSettlementPlan.Point sourcePreferredCapital;
        private final List<DynamicRegionalPlanner.UsableCell> coverageCells;
        private final long[] pointKeys;
        private final int[] surfaceYs;
        private final int[] ownerCoverageIndexes;
        /**
         * Per-ordinal support as trimmed long words, so an array may be shorter than the candidate
         * count needs. Missing trailing words read as zero.
         */
        private final long[][] supportedWordsByOrdinal;
        private final int[] supportedCandidateCounts;
        private final int[] rowStarts;
        private final BitSet[] supportedRowsByOrdinal;

        FineCandidateAuthority(
                DynamicRegionalPlanner.ZoneGrid sourceGrid,
                List<DynamicRegionalPlanner.UsableCell> coverageCells,
                long[] pointKeys,
                int[] surfaceYs,
                int[] ownerCoverageIndexes,
                BitSet[] supportedCandidatesByOrdinal) {
            this(sourceGrid, coverageCells, pointKeys, surfaceYs, ownerCoverageIndexes,
                    supportedCandidatesByOrdinal, null);
        }

        FineCandidateAuthority(
                DynamicRegionalPlanner.ZoneGrid sourceGrid,
                List<DynamicRegionalPlanner.UsableCell> coverageCells,
                long[] pointKeys,
                int[] surfaceYs,
                int[] ownerCoverageIndexes,
                BitSet[] supportedCandidatesByOrdinal,
                FineSupportWorkBudget workBudget) {
            Objects.requireNonNull(sourceGrid, "C3 fine source grid");
            final int coverageSize = coverageCells == null ? 0 : coverageCells.size();
            final int candidateCount = pointKeys == null ? 0 : pointKeys.length;
            final int surfaceCount = surfaceYs == null ? 0 : surfaceYs.length;
            final int ownerCount = ownerCoverageIndexes == null ? 0 : ownerCoverageIndexes.length;
            final int supportedCount = supportedCandidatesByOrdinal == null
                    ? 0
                    : supportedCandidatesByOrdinal.length;
            // Production limits: 256-block source cells, at most 25 * 201 cells of coverage, at
            // most 256 candidates per cell, and at most 15 ordinals. The surface and owner arrays
            // must run parallel to the keys.
            if (sourceGrid.gridStepBlocks() != 256
                    || sourceGrid.cells().size() > 25 * 201
                    || coverageSize > 25 * 201
                    || candidateCount > 25 * 201 * 256
                    || candidateCount != surfaceCount
                    || candidateCount != ownerCount
                    || supportedCount > 15) {
                throw new IllegalArgumentException(
                        "C3 fine candidate authority exceeds its production bounds");
            }
            requireFineParentLattice(sourceGrid.cells());
            this.sourceGridStepBlocks = sourceGrid.gridStepBlocks();
            this.sourceGridCells = List.copyOf(sourceGrid.cells());
            this.sourcePreferredCapital = sourceGrid.preferredCapital();
            this.coverageCells = coverageCells == null ? List.of() : List.copyOf(coverageCells);
            this.pointKeys = pointKeys == null ? new long[0] : Arrays.copyOf(pointKeys, candidateCount);
            this.surfaceYs = surfaceYs == null ? new int[0] : Arrays.copyOf(surfaceYs, surfaceCount);
            this.ownerCoverageIndexes = ownerCoverageIndexes == null
                    ? new int[0]
                    : Arrays.copyOf(ownerCoverageIndexes, ownerCount);
            if (supportedCandidatesByOrdinal == null) {
                this.supportedWordsByOrdinal = new long[0][];
                this.supportedCandidateCounts = new int[0];
            } else {
                this.supportedWordsByOrdinal = new long[supportedCandidatesByOrdinal.length][];
                // The recorded work is ordinalCount + per ordinal (1 + words + 1), which equals
                // supportedCandidateCountBuildWork: 3 * ordinals + the sum of word counts. Keep
                // the two in step. A null budget is unbounded.
                final FineSupportWorkBudget frozenWork =
                        workBudget == null ? new FineSupportWorkBudget(Long.MAX_VALUE) : workBudget;
                frozenWork.record(supportedCandidatesByOrdinal.length);
                this.supportedCandidateCounts =
                        new int[supportedCandidatesByOrdinal.length];
                for (int ordinal = 0; ordinal < supportedCandidatesByOrdinal.length; ordinal++) {
                    final long[] words =
                            Objects.requireNonNull(
                                            supportedCandidatesByOrdinal[ordinal],
                                            "C3 fine ordinal support")
                                    .toLongArray();
                    this.supportedWordsByOrdinal[ordinal] = words;
                    frozenWork.record();
                    frozenWork.record(words.length);
                    int count = 0;
                    for (long word : words) {
                        count = Math.addExact(count, Long.bitCount(word));
                    }
                    frozenWork.record();
                    supportedCandidateCounts[ordinal] = count;
                }
            }
            // Coverage, candidates and ordinals each need at least seven entries. This also
            // guarantees a non-empty key array for the row build below.
            if (this.coverageCells.size() < 7
                    || this.pointKeys.length < 7
                    || this.supportedWordsByOrdinal.length < 7) {
                throw new IllegalArgumentException("invalid C3 fine candidate authority");
            }
            final HashSet<RegionalSettlementPlan.Point> seenCoverage = new HashSet<>();
            RegionalSettlementPlan.Point previousCoverage = null;
            int sourceCursor = 0;
            for (final DynamicRegionalPlanner.UsableCell cell : this.coverageCells) {
                final RegionalSettlementPlan.Point point = cell.point();
                if (!seenCoverage.add(point)
                        || (previousCoverage != null && comparePoints(previousCoverage, point) >= 0)) {
                    throw new IllegalArgumentException("C3 fine coverage authority is not canonical");
                }
                // The cursor only moves forward, so this is a linear merge. It relies on the
                // source grid cells being in the same x-then-z order. Each coverage cell must
                // equal a source cell exactly, not just share its point.
                while (sourceCursor < sourceGridCells.size()
                        && comparePoints(sourceGridCells.get(sourceCursor).point(), point) < 0) {
                    sourceCursor++;
                }
                if (sourceCursor >= sourceGridCells.size()
                        || !sourceGridCells.get(sourceCursor).equals(cell)) {
                    throw new IllegalArgumentException(
                            "C3 fine coverage escaped its source-grid evidence");
                }
                previousCoverage = point;
            }
            final BitSet ownedCoverage = new BitSet(this.coverageCells.size());
            for (int index = 0; index < this.pointKeys.length; index++) {
                final long key = this.pointKeys[index];
                final int owner = this.ownerCoverageIndexes[index];
                // The owner index is clamped only so this lookup cannot throw before the range
                // check below reports an out-of-range owner as IllegalArgumentException.
                final RegionalSettlementPlan.Point ownerCenter =
                        this.coverageCells.get(Math.max(0, Math.min(owner, this.coverageCells.size() - 1)))
                                .point();
                // Each candidate must sit on a 16-block lattice within 30,000,000 blocks of the
                // origin, and within its owner's cell from center-128 to center+112 on each axis.
                // That gives 16 positions per axis and at most 256 per owner, which is where the
                // 25 * 201 * 256 candidate bound comes from. Keys must also be strictly ascending,
                // so duplicates are rejected.
                if (Math.floorMod(keyX(key), 16) != 0
                        || Math.floorMod(keyZ(key), 16) != 0
                        || Math.abs((long) keyX(key)) > 30000000L
                        || Math.abs((long) keyZ(key)) > 30000000L
                        || owner < 0
                        || owner >= this.coverageCells.size()
                        || keyX(key) < ownerCenter.x() - 128L
                        || keyX(key) > ownerCenter.x() + 112L
                        || keyZ(key) < ownerCenter.z() - 128L
                        || keyZ(key) > ownerCenter.z() + 112L
                        || index > 0
                        && comparePointKeys(this.pointKeys[index - 1], key) >= 0) {
                    throw new IllegalArgumentException(
                            "C3 fine candidates are not canonical 16-block points");
                }
                ownedCoverage.set(owner);
            }
            // Every coverage cell must own at least one candidate.
            if (ownedCoverage.cardinality() != this.coverageCells.size()) {
                throw new IllegalArgumentException(
                        "C3 fine candidate authority has an unrepresented 256-block owner");
            }
            for (final long[] words : this.supportedWordsByOrdinal) {
                // An empty word array means the ordinal supports no candidate, because toLongArray
                // trims zero words. A set bit at or past the candidate count would name a
                // candidate that does not exist.
                if (words.length == 0
                        || nextSetBit(words, this.pointKeys.length) >= 0) {
                    throw new IllegalArgumentException(
                            "C3 fine ordinal support escaped its point authority");
                }
            }
            // Candidates are sorted by x then z, so each distinct x forms one row.
            int rowCountValue = 1;
            // Counting starts at 1 because at least seven candidates are guaranteed, so there is
            // always a first row.
            for (int index = 1; index < this.pointKeys.length; index++) {
                if (keyX(this.pointKeys[index - 1]) != keyX(this.pointKeys[index])) {
                    rowCountValue++;
                }
            }
            // rowStarts holds one start per row plus a sentinel equal to the candidate count. For
            // example, x values 0,0,16,16,16,32 give [0, 2, 5, 6].
            this.rowStarts = new int[rowCountValue + 1];
            int row = 0;
            this.rowStarts[0] = 0;
            for (int index = 1; index < this.pointKeys.length; index++) {
                if (keyX(this.pointKeys[index - 1]) != keyX(this.pointKeys[index])) {
                    this.rowStarts[++row] = index;
                }
            }
            this.rowStarts[rowCountValue] = this.pointKeys.length;
            this.supportedRowsByOrdinal = new BitSet[this.supportedWordsByOrdinal.length];
            for (int ordinal = 0; ordinal < this.supportedWordsByOrdinal.length; ordinal++) {
                final BitSet represented = new BitSet(rowCountValue);
                final long[] words = this.supportedWordsByOrdinal[ordinal];
                // Once a candidate marks its row, the search resumes at the next row's start, so
                // the rest of that row is skipped. The cost follows the number of supported rows,
                // not the number of supported candidates.
                for (int candidate = nextSetBit(words, 0), representedRow = 0;
                        candidate >= 0;
                        candidate = nextSetBit(words, this.rowStarts[representedRow + 1])) {
                    while (candidate >= this.rowStarts[representedRow + 1]) {
                        representedRow++;
                    }
                    represented.set(representedRow);
                }
                this.supportedRowsByOrdinal[ordinal] = represented;
            }
        }

        List<DynamicRegionalPlanner.UsableCell> coverageCells() {
            return coverageCells;
        }

        int candidateCount() {
            return pointKeys.length;
        }

        int supportedOrdinalCount() {
            return supportedWordsByOrdinal.length;
        }

        boolean supports(int ordinal, int candidateIndex) {
            requireOrdinalAndCandidate(ordinal, candidateIndex);
            final long[] words = supportedWordsByOrdinal[ordinal];
            // Support arrays are trimmed, so an index past the last stored word is unsupported
            // rather than out of bounds. The shift uses only the low six bits of the index.
            return candidateIndex >>> 6 < words.length
                    && (words[candidateIndex >>> 6] & (1L << candidateIndex)) != 0L;
        }

        BitSet supportedCandidates(int ordinal) {
            requireOrdinal(ordinal);
            // A new BitSet is built on each call from the stored words.
            return BitSet.valueOf(supportedWordsByOrdinal[ordinal]);
        }

        long supportedCandidateWord(int ordinal, int wordIndex) {
            requireOrdinal(ordinal);
            final int wordCount =
                    Math.toIntExact(Math.floorDiv(Math.addExact(pointKeys.length, 63L), 64L));
            // Valid word indexes follow the candidate count, not the trimmed array. For example,
            // 70 candidates allow words 0 and 1, and a trimmed word reads as 0.
            if (wordIndex < 0 || wordIndex >= wordCount) {
                throw new IllegalArgumentException(
                        "C3 fine support word escaped its authority");
            }
            final long[] words = supportedWordsByOrdinal[ordinal];
            return wordIndex < words.length ? words[wordIndex] : 0L;
        }

        int supportedCandidateCount(int ordinal) {
            requireOrdinal(ordinal);
            return supportedCandidateCounts[ordinal];
        }

        static long supportedCandidateCountModeledBytes(int ordinalCount) {
            if (ordinalCount < 0 || ordinalCount > 15) {
                throw new IllegalArgumentException(
                        "invalid C3 fine supported-count memory authority");
            }
            return FineForbiddenDeltaTable.primitiveArrayBytes(ordinalCount, Integer.BYTES);
        }

        static long supportedCandidateCountBuildWork(BitSet[] supportedCandidates) {
            Objects.requireNonNull(supportedCandidates, "C3 fine supported-count work authority");
            if (supportedCandidates.length > 15) {
                throw new IllegalArgumentException(
                        "invalid C3 fine supported-count work authority");
            }
            // This must match what the constructor records: one unit per ordinal up front, then
            // two per ordinal plus one per support word. For example, 7 ordinals with 20 words
            // each cost 21 + 140 = 161.
            long work = Math.multiplyExact(3L, (long) supportedCandidates.length);
            for (final BitSet supported : supportedCandidates) {
                work = Math.addExact(
                        work,
                        supportedCandidateCountWordCount(
                                Objects.requireNonNull(supported, "C3 fine supported-count partition")));
            }
            return work;
        }

        private static int supportedCandidateCountWordCount(BitSet supported) {
            // Ceiling division of the highest set bit + 1 by 64. This equals the length of
            // toLongArray, which drops trailing zero words. For example, highest bit 69 gives
            // length 70 and two words.
            return Math.toIntExact(Math.floorDiv(Math.addExact(supported.length(), 63L), 64L));
        }

        int rowCount() {
            return rowStarts.length - 1;
        }

        int supportedRowCount(int ordinal) {
            requireOrdinal(ordinal);
            return supportedRowsByOrdinal[ordinal].cardinality();
        }

        int nextSupportedRow(int ordinal, int fromRow) {
            requireOrdinal(ordinal);
            // fromRow may equal rowCount, in which case the result is -1.
            if (fromRow < 0 || fromRow > rowCount()) {
                throw new IllegalArgumentException(
                        "C3 fine support-row iteration escaped its authority");
            }
            return supportedRowsByOrdinal[ordinal].nextSetBit(fromRow);
        }

        int rowStartCandidate(int row) {
            requireRow(row);
            return rowStarts[row];
        }

        int rowEndCandidate(int row) {
            requireRow(row);
            return rowStarts[row + 1];
        }

        /**
         * Lower-bound binary search within one row. It returns the row's end index when every z in
         * the row is below the target. The probe runs once per halving step so callers can count
         * the work.
         */
        int firstCandidateAtOrAfterZ(
                int row,
                int z,
                Runnable searchProbe) {
            requireRow(row);
            Objects.requireNonNull(searchProbe, "C3 fine row split probe");
            int low = rowStarts[row];
            int high = rowStarts[row + 1];
            while (low < high) {
                searchProbe.run();
                final int middle = low + (high - low >>> 1);
                if (keyZ(pointKeys[middle]) < z) {
                    low = middle + 1;
                } else {
                    high = middle;
                }
            }
            return low;
        }

        int nextSupportedCandidateInRow(int ordinal, int row, int fromCandidate) {
            requireOrdinal(ordinal);
            requireRow(row);
            // A starting point before the row is clamped to the row start. A start at or after the
            // row end yields -1.
            final int start = Math.max(rowStarts[row], fromCandidate);
            if (start >= rowStarts[row + 1]) {
                return -1;
            }
            final int candidate = nextSetBit(supportedWordsByOrdinal[ordinal], start);
            return candidate >= 0 && candidate < rowStarts[row + 1] ? candidate : -1;
        }

        int previousSupportedCandidateInRow(int ordinal, int row, int fromCandidate) {
            requireOrdinal(ordinal);
            requireRow(row);
            // A starting point past the row is clamped to its last candidate. A result before the
            // row start yields -1.
            final int end = Math.min(rowStarts[row + 1] - 1, fromCandidate);
            if (end < rowStarts[row]) {
                return -1;
            }
            final int candidate = previousSetBit(supportedWordsByOrdinal[ordinal], end);
            return candidate >= rowStarts[row] ? candidate : -1;
        }

        int nextSupportedCandidate(int ordinal, int fromCandidate) {
            if (ordinal < 0 || ordinal >= supportedWordsByOrdinal.length
                    || fromCandidate < 0 || fromCandidate > pointKeys.length) {
                throw new IllegalArgumentException(
                        "C3 fine support iteration escaped its authority");
            }
            return nextSetBit(supportedWordsByOrdinal[ordinal], fromCandidate);
        }

        int x(int candidateIndex) {
            requireCandidate(candidateIndex);
            return keyX(pointKeys[candidateIndex]);
        }

        int z(int candidateIndex) {
            requireCandidate(candidateIndex);
            return keyZ(pointKeys[candidateIndex]);
        }

        int surfaceY(int candidateIndex) {
            requireCandidate(candidateIndex);
            return surfaceYs[candidateIndex];
        }

        int ownerCoverageIndex(int candidateIndex) {
            requireCandidate(candidateIndex);
            return ownerCoverageIndexes[candidateIndex];
        }

        int indexOf(int x, int z) {
            return indexOf(x, z, () -> {});
        }

        /**
         * Binary search over the sorted keys. It returns -1 for a point that is not a candidate,
         * and the probe runs once per step.
         */
        int indexOf(int x, int z, Runnable searchProbe) {
            Objects.requireNonNull(searchProbe, "C3 fine candidate index probe");
            final long key = pointKey(x, z);
            int low = 0;
            int high = pointKeys.length - 1;
            while (low <= high) {
                searchProbe.run();
                final int middle = low + (high - low >>> 1);
                final int comparison = comparePointKeys(pointKeys[middle], key);
                if (comparison < 0) {
                    low = middle + 1;
                } else if (comparison > 0) {
                    high = middle - 1;
                } else {
                    return middle;
                }
            }
            return -1;
        }

        /**
         * Compares against the snapshot taken at construction: step, preferred capital and the
         * exact cell list.
         */
        boolean matchesSourceGrid(DynamicRegionalPlanner.ZoneGrid sourceGrid) {
            return sourceGrid != null
                    && sourceGrid.gridStepBlocks() == sourceGridStepBlocks
                    && sourceGrid.preferredCapital().equals(sourcePreferredCapital)
                    && sourceGrid.cells().equals(sourceGridCells);
        }

        private void requireOrdinalAndCandidate(int ordinal, int candidateIndex) {
            if (ordinal < 0 || ordinal >= supportedWordsByOrdinal.length) {
                throw new IllegalArgumentException("C3 fine ordinal is outside its authority");
            }
            requireCandidate(candidateIndex);
        }

        private void requireCandidate(int candidateIndex) {
            if (candidateIndex < 0 || candidateIndex >= pointKeys.length) {
                throw new IllegalArgumentException("C3 fine candidate is outside its authority");
            }
        }

        private void requireOrdinal(int ordinal) {
            if (ordinal < 0 || ordinal >= supportedWordsByOrdinal.length) {
                throw new IllegalArgumentException("C3 fine ordinal is outside its authority");
            }
        }

        /**
         * Word-array form of BitSet.nextSetBit. The mask -1L << fromIndex shifts by fromIndex mod
         * 64, which clears the bits below the start within its word.
         */
        private static int nextSetBit(long[] words, int fromIndex) {
            if (fromIndex < 0) {
                throw new IndexOutOfBoundsException("fromIndex < 0: " + fromIndex);
            }
            int wordIndex = fromIndex >>> 6;
            if (wordIndex >= words.length) {
                return -1;
            }
            long word = words[wordIndex] & (-1L << fromIndex);
            while (true) {
                if (word != 0) {
                    return Math.addExact(
                            Math.multiplyExact(wordIndex, 64), Long.numberOfTrailingZeros(word));
                }
                if (++wordIndex == words.length) {
                    return -1;
                }
                word = words[wordIndex];
            }
        }

        /**
         * Word-array form of BitSet.previousSetBit, so -1 is accepted and returns -1. A start past
         * the last stored word begins at the top bit of that word.
         */
        private static int previousSetBit(long[] words, int fromIndex) {
            if (fromIndex < 0) {
                if (fromIndex == -1) {
                    return -1;
                }
                throw new IndexOutOfBoundsException("fromIndex < -1: " + fromIndex);
            }
            if (words.length == 0) {
                return -1;
            }
            final int wordIndexInitial = fromIndex >>> 6;
            int wordIndex = Math.min(wordIndexInitial, words.length - 1);
            final int bitIndex = wordIndexInitial >= words.length ? 63 : fromIndex & 63;
            long word = words[wordIndex] & (bitIndex == 63 ? -1L : (1L << (bitIndex + 1)) - 1L);
            while (true) {
                if (word != 0) {
                    return Math.addExact(
                            Math.multiplyExact(wordIndex, 64), 63 - Long.numberOfLeadingZeros(word));
                }
                if (--wordIndex < 0) {
                    return -1;
                }
                word = words[wordIndex];
            }
        }

        private void requireRow(int row) {
            if (row < 0 || row >= rowCount()) {
                throw new IllegalArgumentException("C3 fine row is outside its authority");
            }
        }

        private static int comparePoints(
                RegionalSettlementPlan.Point left, RegionalSettlementPlan.Point right) {
            final int byX = Integer.compare(left.x(), right.x());
            return byX != 0 ? byX : Integer.compare(left.z(), right.z());
        }

    }

    public long worldSeed() {
        return worldSeed;
    }

    FineCandidateAuthority fineCandidateAuthority() {
        return fineCandidateAuthority;
    }

    boolean exactSurfacePreflight() {
        return exactSurfacePreflight;
    }

    /**
     * This is false when there is no fine authority or the point is not a candidate. An
     * out-of-range ordinal still throws.
     */
    boolean fineSupports(int ordinal, RegionalSettlementPlan.Point point) {
        Objects.requireNonNull(point, "C3 fine support point");
        if (fineCandidateAuthority == null) {
            return false;
        }
        final int index = fineCandidateAuthority.indexOf(point.x(), point.z());
        return index >= 0 && fineCandidateAuthority.supports(ordinal, index);
    }

    GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult fineWitnessUnaryReceipt(
            int ordinal, C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point point) {
        Objects.requireNonNull(template, "C3 fine unary witness template");
        Objects.requireNonNull(point, "C3 fine unary witness anchor");
        // A receipt exists only for the first seven ordinals, for the very template instance held
        // here, and at that ordinal's coarse anchor. Anything else yields null.
        if (fineCandidateAuthority == null
                || ordinal < 0
                || ordinal >= 7
                || template != templates.get(ordinal)
                || !point.equals(coarseAnchors.get(ordinal))) {
            return null;
        }
        final GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult receipt =
                fineWitnessUnaryReceipts.get(ordinal);
        // The stored receipt must still match this zone, ordinal, template hash and anchor, and
        // must still be accepted. A mismatch throws instead of returning null.
        if (!receipt.matches(
                        zone,
                        ordinal,
                        template.evidence().templateHash(),
                        point)
                || !receipt.accepted()) {
            throw new IllegalStateException(
                    "C3 fine unary witness receipt drifted after publication");
        }
        return receipt;
    }

    public MacroZone zone() {
        return zone;
    }

    public String assetCatalogHash() {
        return assetCatalogHash;
    }

    public List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates() {
        return templates;
    }

    public int maximumSupportedTargetCount() {
        return templates.size();
    }

    public boolean hasCoarseSimulation() {
        return !coarseAnchors.isEmpty();
    }

    /**
     * This throws for a catalog without coarse anchors, not only for an ordinal out of range.
     */
    public RegionalSettlementPlan.Point coarseAnchor(int ordinal) {
        if (!hasCoarseSimulation()
                || ordinal < 0
                || ordinal >= coarseAnchors.size()) {
            throw new IllegalArgumentException(
                    "C3 catalog has no coarse anchor for ordinal");
        }
        return coarseAnchors.get(ordinal);
    }

    public boolean coarseUsable(RegionalSettlementPlan.Point point) {
        Objects.requireNonNull(point, "C3 coarse A_usable point");
        // Replay-only catalogs have no coarse anchors, so membership cannot be answered and the
        // call throws.
        if (!hasCoarseSimulation()) {
            throw new IllegalStateException(
                    "replay-only C3 catalog has no coarse simulation");
        }
        return coarseUsablePoints.contains(point);
    }

    public int coarseUsablePointCount() {
        return coarseUsablePoints.size();
    }

    public C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template(int ordinal) {
        if (ordinal < 0 || ordinal >= templates.size()) {
            throw new IllegalArgumentException(
                    "C3 local-place ordinal is outside its schedule");
        }
        return templates.get(ordinal);
    }

    /**
     * Re-establishes the exact frozen template behind a persisted Location.
     */
    public C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate replay(int ordinal,
            RegionalSettlementPlan.Location location) {
        Objects.requireNonNull(location, "persisted C3 location");
        final C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate frozen = template(ordinal);
        final C3LocalPlaceTemplatePlanner.TemplateIdentity identity = frozen.identity();
        // Every identity field must match, and the layout evidence, gateway and envelope must all
        // be present and equal to the frozen template's. A location missing any of them is
        // rejected.
        if (!location.id().equals(identity.locationId())
                || location.role() != identity.role()
                || location.traderRole() != identity.traderRole()
                || location.plotCount() != identity.plotCount()
                || location.localLayoutEvidence().isEmpty()
                || !location.localLayoutEvidence().orElseThrow().equals(frozen.evidence())
                || location.gateway().isEmpty()
                || !location.gateway().orElseThrow().equals(frozen.gateway())
                || location.localPlaceEnvelope().isEmpty()
                || !location.localPlaceEnvelope().orElseThrow().equals(frozen.envelope())) {
            throw new IllegalArgumentException(
                    "persisted C3 location differs from its template");
        }
        return frozen;
    }

    public static RegionalSettlementPlan.LocationRole role(int ordinal) {
        return C3RegionalRoleSchedule.role(ordinal);
    }

    public static long squaredMinimumDistance(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate first,
            RegionalSettlementPlan.Point firstAnchor,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate second,
            RegionalSettlementPlan.Point secondAnchor) {
        Objects.requireNonNull(first, "first C3 local-place template");
        Objects.requireNonNull(firstAnchor, "first C3 local-place anchor");
        Objects.requireNonNull(second, "second C3 local-place template");
        Objects.requireNonNull(secondAnchor, "second C3 local-place anchor");
        // Both envelopes are placed at their anchors before the squared distance is measured.
        return first.envelope().at(firstAnchor.x(), firstAnchor.z())
                .squaredMinimumDistanceTo(second.envelope()
                        .at(secondAnchor.x(), secondAnchor.z()));
    }

    private static String requireHash(String hash) {
        // Exactly 64 lowercase hex characters. Uppercase is rejected.
        if (hash == null || !hash.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("C3 local-place asset hash is invalid");
        }
        return hash;
    }
}
