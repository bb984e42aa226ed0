package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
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

    record BroadPlacement(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                          RegionalSettlementPlan.Point anchor) {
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

    @FunctionalInterface
    private interface PrimaryRoadRouteLookup {
        RegionalGridRoutePlanner.Route route(
                RegionalGridRoutePlanner.RoutingGridView routingGrid,
                WorldBlueprintV3.EntranceSpec cityGateway,
                WorldBlueprintV3.EntranceSpec outpostEntrance,
                WorldBlueprintV3.PrimaryTraderGatewaySelectionTier tier);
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

    private record PrimaryOutpostDomain(List<PrimaryOutpostDomainEntry> entries) {
        private PrimaryOutpostDomain {
            entries = List.copyOf(Objects.requireNonNull(entries, "primary outpost proposal domain"));
            // The cap of 256 entries matches the child-index limit of V8PrimaryOutpostCandidate.
            if (entries.size() > 256) {
                throw new IllegalArgumentException("primary outpost proposal domain exceeds one lazy page");
            }
        }

        private PrimaryOutpostDomainEntry entry(int candidateIndex) {
            // Out-of-range indices, including negative ones, yield null rather than throwing.
            return candidateIndex < 0 || candidateIndex >= entries.size() ? null : entries.get(candidateIndex);
        }
    }

    private record PrimaryOutpostDomainEntry(RegionalSettlementPlan.Point anchor,
                                             PrimaryOutpostProposal proposal,
                                             boolean preferred,
                                             long stableTie) {
        private PrimaryOutpostDomainEntry {
            Objects.requireNonNull(anchor, "primary outpost proposal anchor");
            Objects.requireNonNull(proposal, "primary outpost proposal");
        }

        /**
         * Rank 0 when the top-ranked gateway candidate is CITY_EDGE, otherwise 1. getFirst throws
         * if the ranking is empty.
         */
        private int tierRank(long worldSeed) {
            List<C3PrimaryTraderGatewayPlanner.GatewayCandidate> ranked =
                    C3PrimaryTraderGatewayPlanner.rankedCandidates(worldSeed, proposal.proposal());
            return proposal.geometry(ranked.getFirst()).selectionTier()
                    == WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.CITY_EDGE ? 0 : 1;
        }
    }

    private record V8BroadPrefixAttempt(List<BroadPlacement> placements,
                                        V8PrimaryOutpostCandidate primaryOutpost,
                                        int coverageWitnessFloor) {
        private V8BroadPrefixAttempt {
            placements = List.copyOf(Objects.requireNonNull(placements, "v8 broad prefix placements"));
            Objects.requireNonNull(primaryOutpost, "v8 broad prefix primary outpost");
            // The attempt needs at least two placements, and the coverage floor must lie between 2
            // and the placement count.
            if (placements.size() < 2 || coverageWitnessFloor < 2 || coverageWitnessFloor > placements.size()) {
                throw new IllegalArgumentException("v8 broad prefix lacks a covered owner/outpost interval");
            }
        }
    }

    // Single-use permit: only the first call with phase 15 and marker -1 acquires it.
    static final class V8CoverageRepairPermit {
        private boolean available = true;

        /**
         * Any call with other arguments leaves the permit available.
         */
        boolean tryAcquire(int phase, int marker) {
            if (available && phase == 15 && marker == -1) {
                available = false;
                return true;
            }
            return false;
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

}
