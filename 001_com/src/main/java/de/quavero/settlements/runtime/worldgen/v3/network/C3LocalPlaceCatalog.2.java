package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.planner.CardinalDirection;
import de.quavero.settlements.runtime.planner.CityDistrictLayout;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.v3.plan.WorldBlueprintV3;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public final class C3LocalPlaceCatalog {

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
}
