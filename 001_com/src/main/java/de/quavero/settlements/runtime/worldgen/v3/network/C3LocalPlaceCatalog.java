package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.asset.FrozenLegacyCityAssetCatalog;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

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
}
