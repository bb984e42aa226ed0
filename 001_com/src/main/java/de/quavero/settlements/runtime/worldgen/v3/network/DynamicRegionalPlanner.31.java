package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.terrain.TerrainOracle;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class DynamicRegionalPlanner {
    /**
     * Inclusive limit on the absolute value of either horizontal coordinate.
     */
    private static final long WORLD_BORDER_BLOCKS = 30_000_000L;

    /**
     * An analytical cell must lie within the world border on both axes, and clearance and score
     * must be non-negative.
     */
    public record UsableCell(RegionalSettlementPlan.Point point, int surfaceY, int inlandClearanceBlocks,
            int suitabilityScore) {
        public UsableCell {
            point = Objects.requireNonNull(point, "analytical cell point");
            // Widening to long before Math.abs is required because Math.abs(Integer.MIN_VALUE)
            // stays negative as an int and would pass the border check.
            if (Math.abs((long)point.x()) > WORLD_BORDER_BLOCKS || Math.abs((long)point.z()) > WORLD_BORDER_BLOCKS) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    private record C3Placement(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, RegionalSettlementPlan.Location location) {
    }

    private record PlacementKey(int ordinal, RegionalSettlementPlan.Point point, String templateHash) {
    }

    /** Binds a cached placement attempt to the routing authority revision it was evaluated against. */
    private record RoutingStampedPlacementAttempt(PlacementAttempt attempt, long routingAuthorityRevision) {
        private RoutingStampedPlacementAttempt {
            Objects.requireNonNull(attempt, "routing-stamped placement attempt");
            if (routingAuthorityRevision < 0) {
                throw new IllegalArgumentException("negative placement routing-authority revision");
            }
        }
    }

    /**
     * Outcome for a cached attempt whose stamp is compared with the grid's current
     * routing-authority revision.
     */
    enum RoutingAuthorityCacheDecision {
        REUSE,
        RESTAMP,
        REJECT
    }

    /** Stage at which an exact C3 placement attempt was rejected. */
    enum ExactPlacementFailureStage {
        NONE("none"),
        SPATIAL_FILTER("spatial_filter"),
        PREVIOUS_ACCEPTANCE_REJECTION("previous_acceptance_rejection"),
        EXACT_LOCATION("exact_location"),
        SURFACE_PREFLIGHT("surface_preflight"),
        GATEWAY("gateway"),
        FINAL_ENVELOPE("final_envelope"),
        FLEET_TRADER("fleet_trader"),
        WORLD_COORDINATE("world_coordinate"),
        COVERAGE("coverage"),
        UNKNOWN("unknown");

        private final String serializedName;

        ExactPlacementFailureStage(String serializedName) {
            this.serializedName = serializedName;
        }

        String serializedName() {
            return serializedName;
        }
    }

    private static final class PlacementContext {
        private final ZoneGrid input;
        private final RegionalGridRoutePlanner.RoutingGridView routingGrid;
        private final C3LocalPlaceCatalog catalog;
        private final GeneratorNativeRegionalGridFactory.BuildResult gridBuild;
        /**
         * Exact attempts stamped with the routing revision they were evaluated or last confirmed
         * at.
         */
        private final Map<PlacementKey, RoutingStampedPlacementAttempt> cache = new HashMap<>();
        private final FinePlacementCache fineCache;
        private final FineNonTraderWorkBudget fineNonTraderWorkBudget;
        private final FineRowStreamWorkspace fineNonTraderWorkspace;
        private final FinePrimaryDistanceCache finePrimaryDistanceCache;
        private final FineBranchDistanceMemo fineBranchDistanceMemo;
        private FineCspProductionSearch fineCspSearch;
        /**
         * Anchors rejected after placement. This set takes precedence over the cache.
         */
        private final Set<PlacementKey> routeRejectedAnchors = new HashSet<>();
        private int sealAttempts;
        private int targetedReplans;
        private int acceptedSeals;
        private int exactLocationRejects;
        private int gatewayRejects;
        private int nativeEnvelopeRejects;
        private long cacheHits;
        private long fineExactEvaluations;
        /**
         * Holds the failure text of the most recent attempt, cached or fresh, and reads "none"
         * before the first.
         */
        private String lastFailure = "none";

        private PlacementAttempt attemptForCombinationSearch(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                UsableCell cell,
                RequiredNonTraderFallbackWorkBudget budget) {
            int ordinal = template.identity().ordinal();
            // The template must be the same instance the catalog holds for its ordinal. An equal
            // copy is refused.
            if (catalog.template(ordinal) != template) {
                throw new IllegalArgumentException("placement template is outside its catalog");
            }
            // The template hash is part of the key, so differing template content under one
            // ordinal never shares a cached attempt.
            PlacementKey key = new PlacementKey(ordinal, cell.point(), template.evidence().templateHash());
            // Route-rejected anchors are checked before the cache, so an anchor rejected during
            // acceptance stays rejected even if the cache still holds an accepted attempt for it.
            if (routeRejectedAnchors.contains(key)) {
                if (budget != null) {
                    budget.recordExactLookup(false);
                }
                PlacementAttempt attempt = PlacementAttempt.rejected(
                        ExactPlacementFailureStage.PREVIOUS_ACCEPTANCE_REJECTION,
                        ExactPlacementFailureReason.PREVIOUS_ACCEPTANCE_REJECTION,
                        "C3_ACCEPTANCE_ANCHOR_PREVIOUSLY_REJECTED:ordinal=" + ordinal);
                lastFailure = attempt.failure();
                return attempt;
            }
            RoutingStampedPlacementAttempt stampedAttempt = cache.get(key);
            if (stampedAttempt != null) {
                if (budget != null) {
                    budget.recordExactLookup(false);
                }
                PlacementAttempt cachedAttempt = stampedAttempt.attempt();
                long routingAuthorityRevision = routingGrid.routingAuthorityRevision();
                // The supplier dereferences the cached placement, so it is valid only when the
                // first argument is true, meaning the cached attempt was accepted.
                RoutingAuthorityCacheDecision decision = routingAuthorityCacheDecision(
                        cachedAttempt.placement() != null,
                        stampedAttempt.routingAuthorityRevision(),
                        routingAuthorityRevision,
                        () -> gatewayStillAuthorized(cachedAttempt.placement().location()));
                if (decision == RoutingAuthorityCacheDecision.REJECT) {
                    gatewayRejects++;
                    PlacementAttempt rejection = gatewayAuthorityRejection(template, cell.point());
                    // The rejection is cached under the current revision, so later lookups at this
                    // revision return it without repeating the gateway check.
                    cache.put(key, new RoutingStampedPlacementAttempt(rejection, routingAuthorityRevision));
                    lastFailure = rejection.failure();
                    return rejection;
                }
                if (decision == RoutingAuthorityCacheDecision.RESTAMP) {
                    // The attempt still holds at the new revision. Restamping it keeps the next
                    // lookup at this revision from repeating the gateway check.
                    cache.put(key, new RoutingStampedPlacementAttempt(cachedAttempt, routingAuthorityRevision));
                }
                cacheHits++;
                lastFailure = cachedAttempt.failure();
                return cachedAttempt;
            }
            // Only a cache miss is recorded as a fresh lookup. Route-rejected and cached answers
            // are recorded as non-fresh.
            if (budget != null) {
                budget.recordExactLookup(true);
            }
            PlacementAttempt freshAttempt = evaluateExactPlacement(template, cell);
            cache.put(key, new RoutingStampedPlacementAttempt(
                    freshAttempt, routingGrid.routingAuthorityRevision()));
            lastFailure = freshAttempt.failure();
            return freshAttempt;
        }

        private PlacementAttempt evaluateExactPlacement(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                UsableCell cell) {
            // A fine candidate authority sends every evaluation down the unary receipt path, and
            // only the ordinary path records grid cache misses.
            if (catalog.fineCandidateAuthority() != null) {
                return evaluateFineExactPlacement(template, cell);
            }
            gridBuild.recordOrdinaryExactPlacementCacheMiss(input.zone());
            int ordinal = template.identity().ordinal();
            PlacementAttempt attempt;
            // Every ordinary evaluation counts as a seal attempt, including those rejected before
            // sealing.
            sealAttempts++;
            try {
                TerrainOracle.ColumnSample sample = gridBuild.exactLocationSample(cell.point());
                if (!suitableExactLocation(sample)) {
                    exactLocationRejects++;
                    attempt = PlacementAttempt.rejected(
                            ExactPlacementFailureStage.EXACT_LOCATION,
                            ExactPlacementFailureReason.EXACT_LOCATION_UNSUITABLE,
                            "EXACT_LOCATION_UNSUITABLE:ordinal=" + ordinal);
                } else {
                    // When the catalog turns exact surface preflight off, the preflight counts as
                    // clear and sealing is the only envelope check.
                    GeneratorNativeRegionalGridFactory.LocalSurfacePreflight preflight = catalog.exactSurfacePreflight()
                            ? gridBuild.exactLocalEnvelopeSurfacePreflight(template.envelope(), cell.point())
                            : GeneratorNativeRegionalGridFactory.LocalSurfacePreflight.CLEAR;
                    if (!preflight.clear()) {
                        nativeEnvelopeRejects++;
                        attempt = PlacementAttempt.rejected(
                                ExactPlacementFailureStage.SURFACE_PREFLIGHT,
                                ExactPlacementFailureReason.fromSealFailure(preflight.sealFailure()),
                                preflight.sealFailure().name() + ":ordinal=" + ordinal);
                    } else {
                    RegionalSettlementPlan.Point gatewayOffset = template.gateway().relativePoint();
                    RegionalSettlementPlan.Point gatewayPoint = new RegionalSettlementPlan.Point(
                            Math.addExact(cell.point().x(), gatewayOffset.x()),
                            Math.addExact(cell.point().z(), gatewayOffset.z()));
                    // A column is sampled only where the routing grid has a cell. A null sample
                    // falls through to the gateway rejection below.
                    TerrainOracle.ColumnSample gatewaySample = routingGrid.sample(gatewayPoint) != null
                            ? gridBuild.exactLocationSample(gatewayPoint)
                            : null;
                    LocalPlaceGateway.Outward outward = template.gateway().outward();
                    // The outward port lies 16 blocks per unit of outward step beyond the gateway.
                    // A gateway at (100, 200) with step (1, 0) gives (116, 200).
                    RegionalSettlementPlan.Point outwardPoint = new RegionalSettlementPlan.Point(
                            Math.addExact(gatewayPoint.x(), Math.multiplyExact(outward.stepX(), 16)),
                            Math.addExact(gatewayPoint.z(), Math.multiplyExact(outward.stepZ(), 16)));
                    TerrainOracle.ColumnSample outwardSample = routingGrid.sample(outwardPoint) != null
                            ? gridBuild.exactLocationSample(outwardPoint)
                            : null;
                    // Both the gateway and its outward port must be routable columns, and the grid
                    // must allow the single step between them.
                    if (gatewaySample == null || !routableExactLocation(gatewaySample)
                            || outwardSample == null || !routableExactLocation(outwardSample)
                            || !routingGrid.allowsStep(gatewayPoint, outwardPoint)) {
                        gatewayRejects++;
                        attempt = PlacementAttempt.rejected(
                                ExactPlacementFailureStage.GATEWAY,
                                ExactPlacementFailureReason.GATEWAY_OUTWARD_PORT_NOT_ROUTABLE,
                                "C3_GATEWAY_OUTWARD_PORT_NOT_ROUTABLE:ordinal=" + ordinal);
                    } else {
                        GeneratorNativeRegionalGridFactory.LocalEnvelopeSealResult result
                                = gridBuild.sealLocalEnvelope(
                                        input.zone(), template.evidence(), template.envelope(), cell.point());
                        if (!result.certified()) {
                            nativeEnvelopeRejects++;
                            attempt = PlacementAttempt.rejected(
                                    ExactPlacementFailureStage.FINAL_ENVELOPE,
                                    ExactPlacementFailureReason.fromSealFailure(result.failure()),
                                    result.failure().name() + ":ordinal=" + ordinal);
                        } else {
                            // The route anchor takes the gateway column's surface height, while
                            // the location below keeps the anchor cell's own surface height.
                            RegionalRouteAnchor anchor = new RegionalRouteAnchor(
                                    gatewayPoint, gatewaySample.surfaceY());
                            C3LocalPlaceTemplatePlanner.TemplateIdentity identity = template.identity();
                            // Trader separation is checked only after the envelope is sealed. Its
                            // failures are counted as exact-location rejects, since there is no
                            // separate counter.
                            if (identity.traderRole() != RegionalSettlementPlan.TraderRole.NONE
                                    && !separatedFromEarlierFleetTraders(template, cell.point())) {
                                exactLocationRejects++;
                                attempt = PlacementAttempt.rejected(
                                        ExactPlacementFailureStage.FLEET_TRADER,
                                        ExactPlacementFailureReason.FLEET_TRADER_ENVELOPE_GAP,
                                        "C3_FLEET_TRADER_ENVELOPE_GAP:ordinal=" + ordinal);
                            } else {
                                RegionalSettlementPlan.Location location = new RegionalSettlementPlan.Location(
                                        identity.locationId(), cell.point(), sample.surfaceY(),
                                        identity.role().envelopeRadiusBlocks(), cell.inlandClearanceBlocks(),
                                        identity.role(), identity.traderRole(), identity.plotCount(),
                                        template.evidence(), template.gateway(), anchor,
                                        template.envelope(), result.certificate());
                                acceptedSeals++;
                                attempt = PlacementAttempt.accepted(new C3Placement(template, location));
                            }
                        }
                    }
                    }
                }
            } catch (ArithmeticException exception) {
                gatewayRejects++;
                attempt = PlacementAttempt.rejected(
                        ExactPlacementFailureStage.WORLD_COORDINATE,
                        ExactPlacementFailureReason.WORLD_COORDINATE_OVERFLOW,
                        "C3_GATEWAY_WORLD_COORDINATE_OVERFLOW:ordinal=" + ordinal);
            }
            // Context is appended only to rejections. The proposal number is 1-based from
            // targetedReplans, and the maximum of 9 is fixed text.
            if (attempt.placement() == null) {
                attempt = attempt.withFailureContext(attempt.failure()
                        + ";zone=" + input.zone().serializedName()
                        + ";anchor=" + cell.point().x() + "," + cell.point().z()
                        + ";template_hash=" + template.evidence().templateHash()
                        + ";proposal=" + (targetedReplans + 1)
                        + ";maximum_proposals=9");
            }
            return attempt;
        }

        private PlacementAttempt evaluateFineExactPlacement(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                UsableCell cell) {
            int ordinal = template.identity().ordinal();
            sealAttempts++;
            GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult result
                    = catalog.fineWitnessUnaryReceipt(ordinal, template, cell.point());
            // A receipt precomputed by the catalog is preferred. Without one, the routing grid
            // itself must provide unary preflight authority.
            if (result == null) {
                if (!(routingGrid instanceof PrimitiveRoutingComponentAuthority authority)
                        || !authority.hasExactLocalPlacementUnaryPreflightAuthority()) {
                    throw new IllegalStateException("C3 fine placement lost exact unary authority");
                }
                result = Objects.requireNonNull(authority.exactLocalPlacementUnaryPreflight(
                                input.zone(),
                                ordinal,
                                template.evidence(),
                                template.envelope(),
                                template.gateway(),
                                cell.point()),
                        "C3 fine exact unary receipt");
            }

            // A receipt that does not match this zone, ordinal, template hash and anchor is
            // treated as a broken invariant, not as a placement rejection.
            if (!result.matches(input.zone(), ordinal, template.evidence().templateHash(), cell.point())) {
                throw new IllegalStateException("C3 fine exact unary receipt differs from its placement");
            }
            PlacementAttempt attempt;
            if (!result.accepted()) {
                // A rejected receipt may carry only these stages, and any other stage is a state
                // error. Fleet-trader separation is never part of the receipt and is checked below
                // against this context.
                switch (result.failureStage()) {
                    case EXACT_LOCATION -> exactLocationRejects++;
                    case SURFACE_PREFLIGHT, FINAL_ENVELOPE -> nativeEnvelopeRejects++;
                    case GATEWAY, WORLD_COORDINATE -> gatewayRejects++;
                    default -> throw new IllegalStateException(
                            "invalid rejected C3 fine unary stage: " + result.failureStage());
                }
                attempt = PlacementAttempt.rejected(
                        result.failureStage(), result.failureReason(), result.failure());
            } else if (result.routingAuthorityRevision() != routingGrid.routingAuthorityRevision()
                    && !result.gatewayStillAuthorized(routingGrid)) {
                gatewayRejects++;
                attempt = PlacementAttempt.rejected(
                        ExactPlacementFailureStage.GATEWAY,
                        ExactPlacementFailureReason.GATEWAY_OUTWARD_PORT_NOT_ROUTABLE,
                        "C3_GATEWAY_OUTWARD_PORT_NOT_ROUTABLE:ordinal=" + ordinal);
            } else {
                C3LocalPlaceTemplatePlanner.TemplateIdentity identity = template.identity();
                if (identity.traderRole() != RegionalSettlementPlan.TraderRole.NONE
                        && !separatedFromEarlierFleetTraders(template, cell.point())) {
                    exactLocationRejects++;
                    attempt = PlacementAttempt.rejected(
                            ExactPlacementFailureStage.FLEET_TRADER,
                            ExactPlacementFailureReason.FLEET_TRADER_ENVELOPE_GAP,
                            "C3_FLEET_TRADER_ENVELOPE_GAP:ordinal=" + ordinal);
                } else {
                    RegionalRouteAnchor anchor = new RegionalRouteAnchor(
                            result.gatewayPoint(),
                            result.gatewaySample().surfaceY());
                    RegionalSettlementPlan.Location location = new RegionalSettlementPlan.Location(
                            identity.locationId(),
                            cell.point(),
                            result.anchorSample().surfaceY(),
                            identity.role().envelopeRadiusBlocks(),
                            cell.inlandClearanceBlocks(),
                            identity.role(),
                            identity.traderRole(),
                            identity.plotCount(),
                            template.evidence(),
                            template.gateway(),
                            anchor,
                            template.envelope(),
                            result.certificate());
                    acceptedSeals++;
                    attempt = PlacementAttempt.accepted(new C3Placement(template, location));
                }
            }
            if (attempt.placement() == null) {
                attempt = attempt.withFailureContext(attempt.failure()
                        + ";zone=" + input.zone().serializedName()
                        + ";anchor=" + cell.point().x() + "," + cell.point().z()
                        + ";template_hash=" + template.evidence().templateHash()
                        + ";proposal=" + (targetedReplans + 1)
                        + ";maximum_proposals=9");
            }
            return attempt;
        }

        /**
         * Runs the surface preflight unconditionally, unlike the evaluation path, which honours
         * the catalog's exactSurfacePreflight flag.
         */
        private boolean exactLocalEnvelopeSurfacePreflightClear(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                RegionalSettlementPlan.Point point) {
            return gridBuild.exactLocalEnvelopeSurfacePreflight(template.envelope(), point).clear();
        }

        private Optional<C3Placement> placeForCombinationSearch(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                C3LocalPlaceCatalog.FineCandidateAuthority authority,
                int index) {
            int ordinal = template.identity().ordinal();
            // The authority must be the catalog's current one and the template the very instance
            // the catalog holds for its ordinal.
            if (authority != catalog.fineCandidateAuthority()
                    || catalog.template(ordinal) != template
                    || !authority.supports(ordinal, index)) {
                throw new IllegalArgumentException("C3 fine placement escaped its ordinal authority");
            }
            int x = authority.x(index);
            int z = authority.z(index);
            // A route-rejected fine anchor returns empty before any cache lookup, leaving the
            // cache and lastFailure untouched.
            if (fineRouteRejected(template, x, z)) {
                return Optional.empty();
            }
            long key = finePlacementCacheKey(ordinal, index);
            FinePlacementCache cache = Objects.requireNonNull(
                    this.fineCache, "C3 fine placement cache");
            PlacementAttempt cachedAttempt = cache.get(key);
            if (cachedAttempt != null) {
                long routingAuthorityRevision = routingGrid.routingAuthorityRevision();
                RoutingAuthorityCacheDecision decision = routingAuthorityCacheDecision(
                        cachedAttempt.placement() != null,
                        cache.routingAuthorityRevision(key),
                        routingAuthorityRevision,
                        () -> gatewayStillAuthorized(cachedAttempt.placement().location()));
                if (decision == RoutingAuthorityCacheDecision.REJECT) {
                    gatewayRejects++;
                    PlacementAttempt rejection = gatewayAuthorityRejection(
                            template, new RegionalSettlementPlan.Point(x, z));
                    cache.put(key, rejection, routingAuthorityRevision);
                    lastFailure = rejection.failure();
                    return Optional.empty();
                }
                if (decision == RoutingAuthorityCacheDecision.RESTAMP) {
                    cache.restamp(key, routingAuthorityRevision);
                }
                cacheHits++;
                lastFailure = cachedAttempt.failure();
                // A cached rejection yields empty, while its failure text is still kept in
                // lastFailure.
                return Optional.ofNullable(cachedAttempt.placement());
            }

            // The counter is advanced before evaluating, so an evaluation that throws has still
            // been counted.
            fineExactEvaluations = nextFineExactEvaluation(fineExactEvaluations, 32_768L);
            // Fine candidates carry no clearance or suitability evidence, so both are 0 and an
            // accepted location records 0 inland clearance. The UsableCell constructor still
            // rejects coordinates beyond the world border.
            PlacementAttempt freshAttempt = evaluateExactPlacement(
                    template,
                    new UsableCell(
                            new RegionalSettlementPlan.Point(x, z),
                            authority.surfaceY(index),
                            0,
                            0));
            cache.put(key, freshAttempt, routingGrid.routingAuthorityRevision());
            lastFailure = freshAttempt.failure();
            return Optional.ofNullable(freshAttempt.placement());
        }

        private boolean gatewayStillAuthorized(RegionalSettlementPlan.Location location) {
            return DynamicRegionalPlanner.gatewayStillAuthorized(
                    routingGrid, Objects.requireNonNull(location, "cached placement location"));
        }

        /**
         * Builds the same failure context as evaluateExactPlacement, for rejections produced by a
         * failed revision check.
         */
        private PlacementAttempt gatewayAuthorityRejection(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                RegionalSettlementPlan.Point point) {
            int ordinal = template.identity().ordinal();
            return PlacementAttempt.rejected(
                            ExactPlacementFailureStage.GATEWAY,
                            ExactPlacementFailureReason.GATEWAY_OUTWARD_PORT_NOT_ROUTABLE,
                            "C3_GATEWAY_OUTWARD_PORT_NOT_ROUTABLE:ordinal=" + ordinal)
                    .withFailureContext(
                            "C3_GATEWAY_OUTWARD_PORT_NOT_ROUTABLE:ordinal=" + ordinal
                                    + ";zone=" + input.zone().serializedName()
                                    + ";anchor=" + point.x() + "," + point.z()
                                    + ";template_hash=" + template.evidence().templateHash()
                                    + ";proposal=" + (targetedReplans + 1)
                                    + ";maximum_proposals=9");
        }

        private static long finePlacementCacheKey(int ordinal, int index) {
            // The ordinal fills the high 32 bits and the index the low 32 bits as unsigned, then 1
            // is added so ordinal 0 with index 0 never yields key 0. For example, ordinal 2 and
            // index 5 give (2 << 32) | 5 = 8589934597, stored as 8589934598. Math.addExact throws
            // only for ordinal Integer.MAX_VALUE with index -1.
            return Math.addExact(((long) ordinal << 32) | ((long) index & 0xffff_ffffL), 1L);
        }

        private String lastFailure() {
            return lastFailure;
        }

        private FineNonTraderWorkBudget fineNonTraderWorkBudget() {
            return Objects.requireNonNull(
                    this.fineNonTraderWorkBudget,
                    "C3 fine nontrader ranking escaped its fine placement context");
        }

        private FineCspProductionSearch fineCspSearch(
                List<UsableCell> cells,
                long evaluationLimit,
                int minTarget,
                int maxTarget) {
            if (catalog.fineCandidateAuthority() == null) {
                throw new IllegalStateException("fine CSP escaped into ordinary placement authority");
            }
            // The search is created once per context. Later calls must request the same target
            // band, and their cells and evaluation limit are ignored.
            if (fineCspSearch == null) {
                fineCspSearch = new FineCspProductionSearch(
                        input, cells, evaluationLimit, catalog, this, minTarget, maxTarget);
            } else if (!fineCspSearch.matchesBand(minTarget, maxTarget)) {
                throw new IllegalStateException(
                        "one fine placement context cannot change its CSP target band");
            }
            return fineCspSearch;
        }

        /**
         * Freezing needs a fine authority and a search already created by fineCspSearch.
         */
        private void freezeFineAcceptedTarget(int index) {
            if (catalog.fineCandidateAuthority() == null || fineCspSearch == null) {
                throw new IllegalStateException(
                        "C3 fine target freeze escaped its successful placement search");
            }
            fineCspSearch.freezeAcceptedTarget(index);
        }

        private FineRowStreamWorkspace fineNonTraderWorkspace() {
            return Objects.requireNonNull(
                    this.fineNonTraderWorkspace,
                    "C3 fine nontrader workspace escaped its fine placement context");
        }

        private FinePrimaryDistanceCache finePrimaryDistanceCache() {
            return Objects.requireNonNull(
                    this.finePrimaryDistanceCache,
                    "C3 fine primary-distance cache escaped its fine placement context");
        }

        /**
         * The memo is prepared against the catalog's current fine candidate authority. It is
         * absent in a context without fine placement, and then this throws.
         */
        private FineBranchDistanceMemo prepareFineBranchDistanceMemo(
                LocalPlaceEnvelope.PlacedEnvelope[] envelopes) {
            return Objects.requireNonNull(
                            this.fineBranchDistanceMemo,
                            "C3 fine branch-distance memo escaped its fine placement context")
                    .prepare(catalog.fineCandidateAuthority(), envelopes);
        }

        /**
         * Like prepareFineBranchDistanceMemo, but passes the stable range of envelopes through to
         * the memo.
         */
        private FineBranchDistanceMemo prepareFineBranchDistanceMemoStable(
                LocalPlaceEnvelope.PlacedEnvelope[] envelopes,
                int stableStart, int stableEnd) {
            return Objects.requireNonNull(
                            this.fineBranchDistanceMemo,
                            "C3 fine branch-distance memo escaped its fine placement context")
                    .prepareStablePrefix(catalog.fineCandidateAuthority(), envelopes,
                            stableStart, stableEnd);
        }

        private void resetFineBranchDistanceMemo() {
            Objects.requireNonNull(
                    this.fineBranchDistanceMemo,
                    "C3 fine branch-distance memo escaped its fine placement context").resetActiveBranch();
        }
    }

}
