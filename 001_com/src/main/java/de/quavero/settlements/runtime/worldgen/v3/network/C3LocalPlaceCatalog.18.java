package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.road.profile.PrimaryTraderRoadProfilePlanner;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.v3.plan.WorldBlueprintV3;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class C3LocalPlaceCatalog {
    private final long worldSeed;
    private final MacroZone zone;
    private record PrimaryOutpostDomainEntry(
            RegionalSettlementPlan.Point anchor,
            PrimaryOutpostProposal proposal,
            boolean preferred,
            long stableTie) {
        private PrimaryOutpostDomainEntry {
            Objects.requireNonNull(anchor, "primary outpost proposal anchor");
            Objects.requireNonNull(proposal, "primary outpost proposal");
        }

        /**
         * Rank 0 when the best ranked gateway is on the city edge, 1 otherwise. Lower ranks sort
         * first.
         */
        private int tierRank(long worldSeed) {
            var best = C3PrimaryTraderGatewayPlanner.rankedCandidates(
                    worldSeed, proposal.proposal()).getFirst();
            return proposal.geometry(best).selectionTier()
                    == WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.CITY_EDGE ? 0 : 1;
        }
    }

    private record PrimaryOutpostDomain(List<PrimaryOutpostDomainEntry> entries) {
        private PrimaryOutpostDomain {
            List<PrimaryOutpostDomainEntry> copied = List.copyOf(
                    Objects.requireNonNull(entries, "primary outpost proposal domain"));
            // 256 entries is one lazy page. This matches the per-owner factor of 256 in
            // logicalCandidateCount, and childIndex addresses entries within it.
            if (copied.size() > 256) {
                throw new IllegalArgumentException(
                        "primary outpost proposal domain exceeds one lazy page");
            }
            entries = copied;
        }

        /**
         * Out-of-range child indexes yield null, which callers treat as a candidate outside the
         * owning city's domain.
         */
        private PrimaryOutpostDomainEntry entry(int childIndex) {
            return childIndex >= 0 && childIndex < entries.size() ? entries.get(childIndex) : null;
        }
    }

    private static final class PersistentLazyAuthority
            implements LazyC3CandidateSearch.Authority<
                    GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> {
        private final LazyPreparation preparation;
        private final int spatialOwnerCount;
        private final LazyCumulativeWorkBudget rankWork =
                new LazyCumulativeWorkBudget("rank-work-budget", 20_000_000L);
        private final C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate[] frozenTemplates =
                new C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate[15];
        private final HashMap<PrimaryOutpostDomainKey, PrimaryOutpostDomain> primaryOutpostDomains =
                new HashMap<>();
        private final HashMap<PrimaryOutpostSelectionKey, LazyPrimaryTraderOutpostSelection>
                acceptedPrimaryOutposts = new HashMap<>();
        private final HashMap<PrimaryOutpostExactContext, Long> primaryOutpostExactContexts =
                new HashMap<>();
        /**
         * Opaque context keys count down from -1 so that they never collide with 0, which
         * exactContextKey returns for every ordinal that is not a primary outpost.
         */
        private long nextPrimaryOutpostExactContext = -1L;
        private record PrimaryOutpostDomainKey(
                int owningCityCandidateId,
                int outpostVariant,
                long routingRevision) {}
        private record PrimaryOutpostSelectionKey(
                int owningCityCandidateId, int outpostCandidateId, long routingRevision) {}
        private record PrimaryOutpostExactContext(
                int owningCityCandidateId, long routingRevision) {}
        private long acceptedSeals;
        private long exactLocationRejects;
        private long gatewayRejects;
        private long nativeEnvelopeRejects;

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

    }

}
