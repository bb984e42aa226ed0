package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class DynamicRegionalPlanner {
    public enum FailureCode {
        DENSITY_CAP_INSUFFICIENT,
        INSUFFICIENT_USABLE_SITE_CANDIDATES,
        TRADER_ENVELOPE_SEPARATION,
        LOCAL_ENVELOPE_CERTIFICATION,
        REGIONAL_GRAPH_DISCONNECTED,
        REGIONAL_ROUTE_BUDGET_EXCEEDED
    }

    public record UsableCell(RegionalSettlementPlan.Point point, int surfaceY, int inlandClearanceBlocks,
            int suitabilityScore) {
        public UsableCell {
            point = Objects.requireNonNull(point, "analytical cell point");
            // Both coordinates are widened to long before Math.abs, because
            // Math.abs(Integer.MIN_VALUE) stays negative as an int and would pass the ±30,000,000
            // border check.
            if (Math.abs((long) point.x()) > 30_000_000L
                    || Math.abs((long) point.z()) > 30_000_000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            // Negative clearance or score is rejected here, so later code can sum scores and
            // compare clearances without checking sign.
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    private record Coverage(int maximumDistanceBlocks,
            RegionalSettlementPlan.Point farthest) {
    }

    private record TraderCandidate(UsableCell cell, int preferencePenalty, int middlePenalty,
            long tie) {
    }

    private record TraderPair(TraderCandidate first, TraderCandidate second,
            int preferencePenalty, int middlePenalty, int suitabilityScore, long tie) {
    }

    private record TraderSites(UsableCell capital, UsableCell firstRegional,
            UsableCell secondRegional) {
    }

    private record CandidateEdge(int left, int right, int length, long key) {
    }

    private enum RequiredRouteFailureReason {
        COMPLETE_DISCONNECTED,
        WORK_LIMIT,
        ENDPOINT_AUTHORITY_CHANGED
    }

    enum RouteResolutionStatus {
        VERIFIED_ROUTE,
        COMPLETE_DISCONNECTED,
        WORK_LIMIT,
        ENDPOINT_AUTHORITY_CHANGED,
        AUTHORITY_ERROR
    }

    private record LoopEdge(CandidateEdge edge, int detourPermille) {
    }

    private record RoutedEdge(CandidateEdge edge, RegionalGridRoutePlanner.Route route,
            boolean loop, int detourPermille) {
    }

    /**
     * Orders points by x and then z. Coverage uses it so equal distances always settle on the same
     * cell.
     */
    private static final Comparator<RegionalSettlementPlan.Point> POINT_ORDER =
            Comparator.comparingInt(RegionalSettlementPlan.Point::x)
                    .thenComparingInt(RegionalSettlementPlan.Point::z);
    private static final Comparator<CandidateEdge> CANDIDATE_ORDER =
            Comparator.comparingInt(CandidateEdge::length)
                    .thenComparingInt(CandidateEdge::left)
                    .thenComparingInt(CandidateEdge::right);
    /**
     * Loops with the highest detour come first. Equal detours go to the shorter candidate, then to
     * the lower key, so the order is total.
     */
    private static final Comparator<LoopEdge> LOOP_ORDER =
            Comparator.comparingInt(LoopEdge::detourPermille)
                    .reversed()
                    .thenComparingInt(edge -> edge.edge().length())
                    .thenComparingLong(edge -> edge.edge().key());

    /**
     * Capitals are tried nearest to the preferred capital first, then by higher suitability, then
     * by the seeded tie. At most 64 are tried, and the first one with a feasible trader pair wins.
     */
    private static TraderSites chooseTraderSites(ZoneGrid grid,
            List<UsableCell> cells) {
        List<UsableCell> capitals = cells.stream()
                .filter(cell -> siteEligible(cell,
                        RegionalSettlementPlan.LocationRole.CAPITAL))
                .sorted(Comparator
                        .comparingLong((UsableCell cell) ->
                                cell.point().squaredDistance(
                                        grid.preferredCapital()))
                        .thenComparing(Comparator.comparingInt(
                                UsableCell::suitabilityScore).reversed())
                        .thenComparingLong(cell -> tie(grid,
                                cell.point(), 0)))
                .limit(64L)
                .toList();
        if (capitals.isEmpty()) {
            throw new PlanningException(
                    FailureCode.INSUFFICIENT_USABLE_SITE_CANDIDATES, -1,
                    "no capital candidate carries its local envelope and "
                            + "384-block halo");
        }

        for (UsableCell capital : capitals) {
            TraderPair pair = chooseTraderPair(grid, cells, capital);
            if (pair != null) {
                return new TraderSites(capital, pair.first().cell(),
                        pair.second().cell());
            }
        }
        throw new PlanningException(
                FailureCode.TRADER_ENVELOPE_SEPARATION, -1,
                "no feasible capital plus two regional traders was found "
                        + "within the fixed 64x512 triplet candidate budget");
    }

    /**
     * Returns null when no two eligible traders are each at least 1,000 blocks, envelope to
     * envelope, from the capital and from each other.
     */
    private static TraderPair chooseTraderPair(ZoneGrid grid,
            List<UsableCell> cells, UsableCell capital) {
        List<TraderCandidate> candidates = new ArrayList<>();
        for (UsableCell traderCell : cells) {
            if (!siteEligible(traderCell,
                    RegionalSettlementPlan.LocationRole.TRADER_TOWN)
                    || capital.point().equals(traderCell.point())) {
                continue;
            }
            int capitalGap = envelopeGap(traderCell.point(),
                    RegionalSettlementPlan.LocationRole.TRADER_TOWN,
                    capital.point(), RegionalSettlementPlan.LocationRole.CAPITAL);
            // Traders whose envelope gap to the capital is under 1,000 blocks are dropped before
            // the 512 cut, so the cut never spends slots on them.
            if (capitalGap < 1_000) {
                continue;
            }
            int firstPreference = preferencePenalty(capitalGap);
            // The middle penalty measures distance from the 2,000-block ideal gap. A gap of 1,200
            // gives 800.
            int firstMiddle = Math.abs(capitalGap - 2_000);
            candidates.add(new TraderCandidate(traderCell, firstPreference,
                    firstMiddle,
                    tie(grid, traderCell.point(), 1)));
        }
        candidates.sort(TRADER_CANDIDATE_ORDER);
        // Only the best 512 traders are kept, which caps the pair search below about 131,000 pairs
        // per capital.
        if (candidates.size() > 512) {
            candidates.subList(512, candidates.size()).clear();
        }

        TraderPair best = null;
        // Because right always starts after left, each unordered pair is scored once.
        for (int left = 0; left < candidates.size(); left++) {
            for (int right = left + 1; right < candidates.size(); right++) {
                TraderCandidate firstCandidate = candidates.get(left);
                TraderCandidate secondCandidate = candidates.get(right);
                int traderGap = envelopeGap(firstCandidate.cell().point(),
                        RegionalSettlementPlan.LocationRole.TRADER_TOWN,
                        secondCandidate.cell().point(),
                        RegionalSettlementPlan.LocationRole.TRADER_TOWN);
                if (traderGap < 1_000) {
                    continue;
                }
                // Each pair penalty adds both traders' capital terms to the trader-to-trader term.
                // Math.addExact throws ArithmeticException instead of wrapping. The second tie is
                // rotated before the XOR, so two candidates with equal ties do not cancel to zero.
                TraderPair pair = new TraderPair(firstCandidate, secondCandidate,
                        Math.addExact(Math.addExact(
                                firstCandidate.preferencePenalty(), secondCandidate.preferencePenalty()),
                                preferencePenalty(traderGap)),
                        Math.addExact(Math.addExact(
                                firstCandidate.middlePenalty(), secondCandidate.middlePenalty()),
                                Math.abs(traderGap - 2_000)),
                        Math.addExact(firstCandidate.cell().suitabilityScore(),
                                secondCandidate.cell().suitabilityScore()),
                        firstCandidate.tie() ^ Long.rotateLeft(secondCandidate.tie(), 17));
                if (best == null || TRADER_PAIR_ORDER.compare(pair, best) < 0) {
                    best = pair;
                }
            }
        }
        return best;
    }

    /**
     * There is no penalty inside the 1,500 to 2,500 band, and it grows linearly outside it. A gap
     * of 1,200 gives 300, 2,000 gives 0, and 3,100 gives 600.
     */
    private static int preferencePenalty(int gap) {
        if (gap < 1_500) {
            return 1_500 - gap;
        }
        return gap > 2_500 ? gap - 2_500 : 0;
    }

    private static UsableCell chooseFarthestSite(ZoneGrid grid,
            List<UsableCell> cells, List<RegionalSettlementPlan.Location> existing,
            RegionalSettlementPlan.LocationRole role, int salt) {
        // Picks the eligible cell farthest from every existing envelope. With no existing
        // locations, every distance is Integer.MAX_VALUE, so suitability and then the tie decide.
        return cells.stream()
                .filter(cell -> siteEligible(cell, role))
                .filter(cell -> locationSeparated(cell.point(), role, existing))
                .max(Comparator
                        .comparingInt((UsableCell cell) ->
                                distanceToNearestEnvelope(cell.point(), existing))
                        .thenComparingInt(UsableCell::suitabilityScore)
                        .thenComparingLong(cell -> tie(grid, cell.point(), salt)))
                .orElseThrow(() -> new PlanningException(
                        FailureCode.INSUFFICIENT_USABLE_SITE_CANDIDATES, -1,
                        "no additional role-eligible location candidate remains"));
    }

    private static boolean siteEligible(UsableCell cell,
            RegionalSettlementPlan.LocationRole role) {
        // A site needs its own envelope plus a 384-block halo of inland clearance.
        return cell.inlandClearanceBlocks() >= role.envelopeRadiusBlocks() + 384;
    }

    private static boolean locationSeparated(RegionalSettlementPlan.Point point,
            RegionalSettlementPlan.LocationRole role,
            List<RegionalSettlementPlan.Location> existing) {
        for (RegionalSettlementPlan.Location location : existing) {
            // Any existing location whose envelope is closer than 96 blocks to this one rules the
            // point out.
            if (envelopeGap(point, role, location.center(), location.role()) < 96) {
                return false;
            }
        }
        return true;
    }

    private static int envelopeGap(RegionalSettlementPlan.Point left,
            RegionalSettlementPlan.LocationRole leftRole,
            RegionalSettlementPlan.Point right,
            RegionalSettlementPlan.LocationRole rightRole) {
        // The gap is the center distance minus both envelope radii, floored. It is negative when
        // the envelopes overlap. For example, a distance of 2,500.7 with radii 300 and 200 gives
        // 2,000.
        return (int) Math.floor(left.distance(right)
                - leftRole.envelopeRadiusBlocks()
                - rightRole.envelopeRadiusBlocks());
    }

    private static RegionalSettlementPlan.Location location(ZoneGrid grid,
            UsableCell cell, RegionalSettlementPlan.LocationRole role,
            RegionalSettlementPlan.TraderRole traderRole, int stableOrdinal) {
        // The seed depends on the world seed, the zone's progression index, the ordinal and the
        // point. The same inputs always give the same plot count and id.
        long seed = mix64(grid.worldSeed()
                ^ grid.zone().progressionIndex() * -7046029254386353131L
                ^ stableOrdinal * -3335678366873096957L
                ^ pointSalt(cell.point()));
        // floorMod keeps the offset in 0 to (max − min) even when the high 32 bits are negative as
        // an int, so plots land in [minimumPlots, maximumPlots]. This requires maximumPlots >=
        // minimumPlots. Otherwise the modulus is zero or negative.
        int offset = Math.floorMod((int) (seed >>> 32),
                role.maximumPlots() - role.minimumPlots() + 1);
        String id = grid.zone().serializedName() + "_location_"
                + stableOrdinal + "_" + Long.toUnsignedString(seed, 36);
        return new RegionalSettlementPlan.Location(id, cell.point(),
                cell.surfaceY(), role.envelopeRadiusBlocks(),
                cell.inlandClearanceBlocks(), role, traderRole,
                role.minimumPlots() + offset);
    }

    private static Coverage coverage(List<UsableCell> cells,
            List<RegionalSettlementPlan.Location> locations) {
        int maximum = 0;
        // getFirst throws on an empty list, so coverage needs at least one cell.
        RegionalSettlementPlan.Point farthest = cells.getFirst().point();
        for (UsableCell cell : cells) {
            int distance = distanceToNearestEnvelope(cell.point(), locations);
            // On equal distances the smaller point by x, then z, is kept. Ties therefore do not
            // depend on list order.
            if (distance > maximum
                    || distance == maximum && POINT_ORDER.compare(cell.point(), farthest) < 0) {
                maximum = distance;
                farthest = cell.point();
            }
        }
        return new Coverage(maximum, farthest);
    }

    private static int distanceToNearestEnvelope(
            RegionalSettlementPlan.Point point,
            List<RegionalSettlementPlan.Location> locations) {
        int nearest = Integer.MAX_VALUE;
        for (RegionalSettlementPlan.Location location : locations) {
            // The distance is rounded up and then reduced by the radius, with points inside an
            // envelope counting as 0. For example, 510.2 blocks with radius 200 gives 311. An
            // empty location list yields Integer.MAX_VALUE.
            int distanceToEnvelope = Math.max(0, (int) Math.ceil(point.distance(location.center()))
                    - location.envelopeRadiusBlocks());
            nearest = Math.min(nearest, distanceToEnvelope);
        }
        return nearest;
    }

    private static RegionalSettlementPlan.RegionalRoadGraph roadGraph(ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            List<RegionalSettlementPlan.Location> locations) {
        RouteAttemptContext context =
                new RouteAttemptContext(locations.size());
        return roadGraph(grid, routingGrid, locations, false, context, true);
    }

    static RegionalSettlementPlan.RegionalRoadGraph requiredRoadGraphForTest(
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            List<RegionalSettlementPlan.Location> locations) {
        // A null grid is accepted because the full overload never reads it. Optional loops are
        // left out, so only the required tree is routed.
        return roadGraph(null, routingGrid, locations, false,
                new RouteAttemptContext(locations.size()), false);
    }

    private static RegionalSettlementPlan.RegionalRoadGraph roadGraph(ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            List<RegionalSettlementPlan.Location> locations, boolean includeReachabilityWitness,
            RouteAttemptContext context, boolean includeOptionalLoops) {
        int locationCount = locations.size();
        // Each location proposes up to its six nearest neighbours, and always at least one, even
        // for a single location. At least one location is needed: with none, building the tree
        // fails when its lists and arrays are created.
        int degree = Math.max(1, Math.min(6, locationCount - 1));
        Map<Long, CandidateEdge> candidates = new LinkedHashMap<>();
        for (int left = 0; left < locationCount; left++) {
            int origin = left;
            List<Integer> neighbors = new ArrayList<>(locationCount - 1);
            for (int right = 0; right < locationCount; right++) {
                if (right != left) {
                    neighbors.add(right);
                }
            }
            // Equal route lengths are ordered by location id, so the same k neighbours are chosen
            // every run.
            neighbors.sort(Comparator.comparingInt((Integer right) ->
                            length(routePoint(locations.get(origin)),
                                    routePoint(locations.get(right))))
                    .thenComparing(right -> locations.get(right).id()));
            for (int index = 0; index < Math.min(degree, neighbors.size()); index++) {
                putCandidate(candidates, locations, left, neighbors.get(index));
            }
        }

        List<CandidateEdge> sorted = new ArrayList<>(candidates.values());
        sorted.sort(CANDIDATE_ORDER);
        // Length budgets grow with the location count up to fixed caps. For 10 locations they are
        // 20,000 paved and 12,000 secondary. Paved reaches its cap at 15 locations, and secondary
        // reaches its cap at 15 as well.
        int paved = Math.min(30_000, 2_000 * locationCount);
        int secondary = Math.min(18_000, 1_200 * locationCount);
        int exactBudget = context.nominalExactBudget();
        int expansionBudget = context.expansionBudget();

        ArrayList<RoutedEdge> selected = requiredRoutedTree(routingGrid,
                locations, sorted, includeReachabilityWitness, context);
        assignRouteTypes(selected, locations, paved, secondary);
        if (includeOptionalLoops) {
            Set<Long> selectedKeys = new HashSet<>();
            for (RoutedEdge selectedEdge : selected) {
                selectedKeys.add(selectedEdge.edge().key());
            }
            // Routes found for loop candidates are reused across passes.
            Map<Long, RegionalGridRoutePlanner.Route> loopRouteCache =
                    new HashMap<>();
            // At most two optional loops are added, one per pass. Detours are recomputed each pass
            // because the previous loop may have shortened tree paths.
            for (int pass = 0; pass < 2; pass++) {
                List<LoopEdge> loops = new ArrayList<>();
                for (CandidateEdge candidate : sorted) {
                    if (selectedKeys.contains(candidate.key())) {
                        continue;
                    }
                    int treeLength = shortestRoutedPathLength(locationCount,
                            selected, candidate.left(), candidate.right());
                    if (treeLength == Integer.MAX_VALUE) {
                        continue;
                    }
                    // Detour is the current network path over the straight candidate length, in
                    // permille. A 4,000-block tree path against a 2,000-block candidate gives
                    // 2,000, which clears the 1,600 threshold.
                    int detour = (int) Math.min(Integer.MAX_VALUE,
                            treeLength * 1_000L / candidate.length());
                    if (detour > 1_600) {
                        loops.add(new LoopEdge(candidate, detour));
                    }
                }
                loops.sort(LOOP_ORDER);
                RoutedEdge accepted = null;
                for (LoopEdge loop : loops) {
                    CandidateEdge candidate = loop.edge();
                    RegionalGridRoutePlanner.Route cachedRoute =
                            loopRouteCache.get(candidate.key());
                    // Only uncached candidates spend an exact search, so the budget check guards
                    // new searches alone.
                    if (cachedRoute == null) {
                        if (context.searches() >= exactBudget) {
                            break;
                        }
                        RouteResolution loopResolution =
                                resolveRoute(routingGrid, locations, candidate, context, false);
                        // Loops are optional, so running out of route work ends this pass instead
                        // of failing the plan.
                        if (loopResolution.status() == RouteResolutionStatus.WORK_LIMIT) {
                            break;
                        }
                        // A changed endpoint authority still aborts planning, even though the loop
                        // itself is optional.
                        if (loopResolution.status() == RouteResolutionStatus.ENDPOINT_AUTHORITY_CHANGED) {
                            throw endpointAuthorityFailure(candidate, locations,
                                    loopResolution.rejectedEndpointOrdinal());
                        }
                        cachedRoute = loopResolution.route();
                        if (cachedRoute == null) {
                            // No route: this optional loop is skipped.
                            continue;
                        }
                        loopRouteCache.put(candidate.key(), cachedRoute);
                    }
                    RegionalGridRoutePlanner.Route route = cachedRoute;
                    int treeLength = shortestRoutedPathLength(locationCount,
                            selected, candidate.left(), candidate.right());
                    // Detour is measured against the routed length of the loop itself.
                    int exactDetour = (int) Math.min(Integer.MAX_VALUE,
                            treeLength * 1_000L / route.centerlineLengthBlocks());
                    if (exactDetour <= 1_600) {
                        continue;
                    }
                    RoutedEdge trial = new RoutedEdge(candidate, route, true, exactDetour);
                    // Among loops that keep both length budgets, the best by routedLoopOrder is
                    // chosen.
                    if (fitsRouteBudgetsWithOptionalLoop(selected, trial,
                            locations, paved, secondary)
                            && (accepted == null || routedLoopOrder(trial, accepted) < 0)) {
                        accepted = trial;
                    }
                }
                if (accepted == null) {
                    break;
                }
                selected.add(accepted);
                selectedKeys.add(accepted.edge().key());
            }
        }

        // Route types are assigned again so that the accepted loops are counted against the paved
        // and secondary budgets.
        Map<Long, RegionalSettlementPlan.RegionalRouteType> routeTypes =
                assignRouteTypes(selected, locations, paved, secondary);
        int pavedLength = 0;
        int secondaryLength = 0;
        List<RegionalSettlementPlan.RegionalRoadEdge> outputs =
                new ArrayList<>(selected.size());
        for (RoutedEdge routed : selected) {
            RegionalSettlementPlan.RegionalRouteType type =
                    routeTypes.get(routed.edge().key());
            if (type == RegionalSettlementPlan.RegionalRouteType.PAVED_ROAD) {
                pavedLength = Math.addExact(pavedLength,
                        routed.route().centerlineLengthBlocks());
            } else {
                secondaryLength = Math.addExact(secondaryLength,
                        routed.route().centerlineLengthBlocks());
            }
            outputs.add(toOutput(routed, locations, type));
        }
        // Edges are sorted by endpoint ids so the output order does not depend on selection order.
        outputs.sort(Comparator
                .comparing(RegionalSettlementPlan.RegionalRoadEdge::fromLocationId)
                .thenComparing(RegionalSettlementPlan.RegionalRoadEdge::toLocationId));
        int exactSearchesUsed = context.searches();
        int exactBudgetUsed = context.publishedExactBudget();
        // The budgets are checked once, after all routing. Loop gating used the nominal exact
        // budget, while this check uses the published one.
        if (exactSearchesUsed > exactBudgetUsed || context.totalExpansions() > expansionBudget) {
            throw new PlanningException(FailureCode.REGIONAL_ROUTE_BUDGET_EXCEEDED,
                    -1, "regional exact-route or A-star budget exceeded");
        }
        return new RegionalSettlementPlan.RegionalRoadGraph(degree,
                routingGrid.gridStepBlocks(), outputs,
                (int) selected.stream().filter(RoutedEdge::loop).count(), paved,
                pavedLength, secondary, secondaryLength,
                exactBudgetUsed, exactSearchesUsed,
                context.maximumExpansions(),
                expansionBudget, context.totalExpansions());
    }

    private static ArrayList<RoutedEdge> requiredRoutedTree(
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            List<RegionalSettlementPlan.Location> locations,
            List<CandidateEdge> sorted,
            boolean includeReachabilityWitness,
            RouteAttemptContext context) {
        int locationCount = locations.size();
        ArrayList<RoutedEdge> selected = new ArrayList<>(locationCount - 1);
        boolean[] connected = new boolean[locationCount];
        // The tree grows from location 0. Each round connects exactly one new location, so n
        // locations yield n − 1 edges.
        connected[0] = true;
        for (int selectedCount = 1; selectedCount < locationCount; selectedCount++) {
            RoutedEdge accepted = null;
            boolean crossingCandidateSeen = false;
            // Candidates are scanned in length order, and only edges crossing the
            // connected/unconnected cut count. The first crossing candidate decides the round:
            // every outcome either accepts it or throws, so later crossing candidates are never
            // routed.
            for (CandidateEdge candidate : sorted) {
                if (connected[candidate.left()] == connected[candidate.right()]) {
                    continue;
                }
                crossingCandidateSeen = true;
                // Required routes are never skipped. Work limits, authority changes and
                // disconnection all fail the plan.
                RouteResolution resolution =
                        resolveRoute(routingGrid, locations, candidate, context, true);
                if (resolution.status() == RouteResolutionStatus.WORK_LIMIT) {
                    throw requiredRouteFailure(candidate, locations,
                            RequiredRouteFailureReason.WORK_LIMIT, null);
                }
                if (resolution.status() == RouteResolutionStatus.ENDPOINT_AUTHORITY_CHANGED) {
                    throw endpointAuthorityFailure(candidate, locations,
                            resolution.rejectedEndpointOrdinal());
                }
                if (resolution.status() == RouteResolutionStatus.AUTHORITY_ERROR) {
                    throw new PlanningException(
                            FailureCode.REGIONAL_GRAPH_DISCONNECTED, -1,
                            "regional route authority rejected a sealed endpoint: route="
                                    + locations.get(candidate.left()).id() + "->"
                                    + locations.get(candidate.right()).id()
                                    + ";detail=" + resolution.detail());
                }
                RegionalGridRoutePlanner.Route route = resolution.route();
                if (route == null) {
                    if (includeReachabilityWitness) {
                        throw requiredRouteFailure(candidate, locations,
                                RequiredRouteFailureReason.COMPLETE_DISCONNECTED,
                                resolution.reachabilityCutWitness());
                    }
                    throw new PlanningException(
                            FailureCode.REGIONAL_GRAPH_DISCONNECTED, -1,
                            "a required endpoint pair is completely disconnected: route="
                                    + locations.get(candidate.left()).id()
                                    + "->"
                                    + locations.get(candidate.right()).id());
                }
                accepted = new RoutedEdge(candidate, route, false, 1_000);
                break;
            }
            // This is reached only when no k-nearest candidate crosses the cut, meaning the
            // candidate graph alone is disconnected.
            if (accepted == null && !crossingCandidateSeen) {
                // Only the shortest edge across the complete cut is tried.
                Iterator<CandidateEdge> crossCut =
                        completeCrossCutCandidates(locations, connected).iterator();
                if (crossCut.hasNext()) {
                    CandidateEdge candidate = crossCut.next();
                    RouteResolution resolution = resolveRoute(routingGrid,
                            locations, candidate, context, true);
                    if (resolution.status() == RouteResolutionStatus.WORK_LIMIT) {
                        throw requiredRouteFailure(candidate, locations,
                                RequiredRouteFailureReason.WORK_LIMIT, null);
                    }
                    if (resolution.status() == RouteResolutionStatus.ENDPOINT_AUTHORITY_CHANGED) {
                        throw endpointAuthorityFailure(candidate, locations,
                                resolution.rejectedEndpointOrdinal());
                    }
                    if (resolution.status() == RouteResolutionStatus.AUTHORITY_ERROR) {
                        throw new PlanningException(
                                FailureCode.REGIONAL_GRAPH_DISCONNECTED, -1,
                                "regional route authority rejected a sealed endpoint: route="
                                        + locations.get(candidate.left()).id() + "->"
                                        + locations.get(candidate.right()).id()
                                        + ";detail=" + resolution.detail());
                    }
                    RegionalGridRoutePlanner.Route route = resolution.route();
                    if (route == null) {
                        if (includeReachabilityWitness) {
                            throw requiredRouteFailure(candidate, locations,
                                    RequiredRouteFailureReason.COMPLETE_DISCONNECTED,
                                    resolution.reachabilityCutWitness());
                        }
                        throw new PlanningException(
                                FailureCode.REGIONAL_GRAPH_DISCONNECTED, -1,
                                "a required complete-cut endpoint pair is completely disconnected: route="
                                        + locations.get(candidate.left()).id()
                                        + "->"
                                        + locations.get(candidate.right()).id());
                    }
                    accepted = new RoutedEdge(candidate, route, false, 1_000);
                }
            }
            if (accepted == null) {
                throw new PlanningException(FailureCode.REGIONAL_GRAPH_DISCONNECTED,
                        -1, "the k-nearest candidate graph has no bounded routed frontier edge");
            }
            selected.add(accepted);
            CandidateEdge edge = accepted.edge();
            // The endpoint that was outside the connected set is marked, whichever side of the
            // edge it is on.
            connected[connected[edge.left()] ? edge.right() : edge.left()] = true;
        }
        return selected;
    }

    private static List<CandidateEdge> completeCrossCutCandidates(
            List<RegionalSettlementPlan.Location> locations,
            boolean[] connected) {
        List<CandidateEdge> candidates = new ArrayList<>();
        for (int left = 0; left < locations.size(); left++) {
            for (int right = left + 1; right < locations.size(); right++) {
                // Only pairs with exactly one endpoint already connected cross the cut.
                if (connected[left] == connected[right]) {
                    continue;
                }
                candidates.add(new CandidateEdge(left, right,
                        length(routePoint(locations.get(left)),
                                routePoint(locations.get(right))),
                        pairKey(left, right)));
            }
        }
        candidates.sort(CANDIDATE_ORDER);
        return List.copyOf(candidates);
    }

    private static RequiredRouteFailure requiredRouteFailure(
            CandidateEdge edge,
            List<RegionalSettlementPlan.Location> locations,
            RequiredRouteFailureReason reason,
            RegionalGridRoutePlanner.ReachabilityCutWitness witness) {
        // An ordinal of -1 means no endpoint was rejected.
        return new RequiredRouteFailure(edge.left(), edge.right(),
                locations.get(edge.left()).id(), locations.get(edge.right()).id(),
                reason,
                -1, witness);
    }

    private static RequiredRouteFailure endpointAuthorityFailure(
            CandidateEdge edge,
            List<RegionalSettlementPlan.Location> locations,
            int rejectedEndpointOrdinal) {
        return new RequiredRouteFailure(edge.left(), edge.right(),
                locations.get(edge.left()).id(), locations.get(edge.right()).id(),
                RequiredRouteFailureReason.ENDPOINT_AUTHORITY_CHANGED,
                rejectedEndpointOrdinal, null);
    }
}
