package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;

public final class DynamicRegionalPlanner {
    public enum FailureCode {
        DENSITY_CAP_INSUFFICIENT,
        INSUFFICIENT_USABLE_SITE_CANDIDATES,
        TRADER_ENVELOPE_SEPARATION,
        LOCAL_ENVELOPE_CERTIFICATION,
        REGIONAL_GRAPH_DISCONNECTED,
        REGIONAL_ROUTE_BUDGET_EXCEEDED
    }

    public record UsableCell(
            RegionalSettlementPlan.Point point,
            int surfaceY,
            int inlandClearanceBlocks,
            int suitabilityScore) {
        /**
         * The point must be non-null and within ±30,000,000 on both axes. Clearance and
         * suitability must be non-negative. surfaceY is not range-checked.
         */
        public UsableCell {
            point = Objects.requireNonNull(point, "analytical cell point");
            // Widening to long before Math.abs matters because Math.abs(Integer.MIN_VALUE) stays
            // negative and would pass an int comparison.
            if (Math.abs((long) point.x()) > 30_000_000L
                    || Math.abs((long) point.z()) > 30_000_000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    private record CandidateEdge(int left, int right, int length, long key) {}

    /** Gateway and outward-port pair identifying one cached route search. */
    record RouteCacheKey(
            RegionalSettlementPlan.Point fromGateway, RegionalSettlementPlan.Point fromPort,
            RegionalSettlementPlan.Point toGateway, RegionalSettlementPlan.Point toPort) {
        /**
         * The ports are part of the key, so the same gateways with a different outward direction
         * form a separate cache entry.
         */
        RouteCacheKey {
            Objects.requireNonNull(fromGateway, "cached route start gateway");
            Objects.requireNonNull(fromPort, "cached route start port");
            Objects.requireNonNull(toGateway, "cached route end gateway");
            Objects.requireNonNull(toPort, "cached route end port");
        }
    }

    enum RouteResolutionStatus {
        VERIFIED_ROUTE,
        COMPLETE_DISCONNECTED,
        WORK_LIMIT,
        ENDPOINT_AUTHORITY_CHANGED,
        AUTHORITY_ERROR
    }

    private record LoopEdge(CandidateEdge edge, int detourPermille) {}

    private record RoutedEdge(CandidateEdge edge, RegionalGridRoutePlanner.Route route, boolean loop,
            int detourPermille) {}

    private record PathStep(int node, int distance) {}

    /**
     * Maps a regional route failure code to its resolution status. An exhausted search proves
     * disconnection; an expansion limit is only a work limit and never counts as that proof.
     */
    static RouteResolutionStatus routeFailureResolutionStatus(
            RegionalGridRoutePlanner.RouteFailureCode code) {
        return switch (Objects.requireNonNull(code, "regional route failure code")) {
            case NO_USABLE_ROUTE -> RouteResolutionStatus.COMPLETE_DISCONNECTED;
            case EXPANSION_BUDGET_EXCEEDED -> RouteResolutionStatus.WORK_LIMIT;
            case ENDPOINT_OUTSIDE_USABLE_GRID -> RouteResolutionStatus.AUTHORITY_ERROR;
        };
    }

    private static void putCandidate(Map<Long, CandidateEdge> edges,
            List<RegionalSettlementPlan.Location> points, int left, int right) {
        // Normalizes the pair so either argument order yields the same key. putIfAbsent keeps the
        // first edge added for a pair.
        int low = Math.min(left, right);
        int high = Math.max(left, right);
        long key = pairKey(low, high);
        edges.putIfAbsent(key, new CandidateEdge(low, high,
                length(routePoint(points.get(low)), routePoint(points.get(high))), key));
    }

    private static RegionalSettlementPlan.RegionalRoadEdge toOutput(
            RoutedEdge edge, List<RegionalSettlementPlan.Location> points,
            RegionalSettlementPlan.RegionalRouteType routeType) {
        CandidateEdge candidate = edge.edge();
        return new RegionalSettlementPlan.RegionalRoadEdge(
                points.get(candidate.left()).id(), points.get(candidate.right()).id(),
                routeType, edge.route().centerLine(), edge.route().naturalFirstAirY(),
                edge.route().centerlineLengthBlocks(),
                edge.loop(), edge.detourPermille());
    }

    /**
     * Resolves one candidate edge through the route cache and the routing authority. A seal
     * rejection caused by an authority change searches again unless a gateway lost its authority.
     */
    private static RouteResolution resolveRoute(
            RegionalGridRoutePlanner.RoutingGridView view,
            List<RegionalSettlementPlan.Location> points, CandidateEdge candidate,
            RouteAttemptContext context, boolean required) {
        var from = points.get(candidate.left());
        var to = points.get(candidate.right());
        RegionalSettlementPlan.Point fromPoint = routePoint(from);
        RegionalSettlementPlan.Point toPoint = routePoint(to);
        RouteCacheKey cacheKey = new RouteCacheKey(
                fromPoint, routePort(view, from), toPoint, routePort(view, to));
        // A cached accepted route wins before the negative cache is consulted.
        RegionalGridRoutePlanner.Route cached = context.accepted(cacheKey);
        if (cached != null) {
            return RouteResolution.verified(cached);
        }
        // Only optional edges read or write the rejection cache, so a required edge is always
        // searched again.
        if (!required && context.optionalRejected(cacheKey)) {
            return RouteResolution.completeDisconnected();
        }
        while (true) {
            // Each pass draws a fresh budget. A zero budget ends the loop as a work limit,
            // including after authority-change retries.
            int searchBudget = context.beginSearch(required);
            if (searchBudget == 0) {
                return RouteResolution.workLimit();
            }
            RegionalGridRoutePlanner.Route route;
            try {
                route = gatewayAwareRoute(view, from, to,
                        searchBudget);
                if (route == null) {
                    return RouteResolution.authorityError(
                            "gateway or outward port is outside the routing authority");
                }
                context.accountExpansions(route.expansions());
            } catch (RegionalGridRoutePlanner.RouteException exception) {
                // The charge is clamped to the budget granted, so a failure reporting more
                // expansions cannot overdraw the context.
                context.accountExpansions(Math.min(searchBudget, exception.expansions()));
                return switch (routeFailureResolutionStatus(exception.code())) {
                    // routeFailureResolutionStatus never yields VERIFIED_ROUTE or
                    // ENDPOINT_AUTHORITY_CHANGED, so these arms only guard the exhaustive switch.
                    case VERIFIED_ROUTE ->
                            throw new IllegalStateException("a failed route cannot classify as verified");
                    case COMPLETE_DISCONNECTED -> {
                        if (!required) {
                            context.rejectOptional(cacheKey);
                        }
                        yield RouteResolution.completeDisconnected(exception.reachabilityCutWitness());
                    }
                    case WORK_LIMIT -> RouteResolution.workLimit();
                    case ENDPOINT_AUTHORITY_CHANGED ->
                            throw new IllegalStateException("a RouteException cannot classify an endpoint mutation");
                    case AUTHORITY_ERROR -> RouteResolution.authorityError(exception.getMessage());
                };
            }
            RegionalGridRoutePlanner.RouteSeal seal = view.seal(route);
            if (seal.accepted()) {
                // The sealed route is cached and returned in place of the raw search result.
                context.accept(cacheKey, seal.route());
                return RouteResolution.verified(seal.route());
            }
            // A rejection without an authority change cannot be cured by searching again.
            if (!seal.authorityChanged()) {
                return RouteResolution.authorityError(
                        "route seal rejected without a novel routing-authority mutation: "
                                + seal.rejectionReason());
            }
            // The scan covers every location, not just this edge's two ends. It reports the lowest
            // ordinal whose gateway lost authority.
            int rejectedEndpoint = firstUnauthorizedGatewayEndpoint(view, points);
            if (rejectedEndpoint >= 0) {
                return RouteResolution.endpointAuthorityChanged(rejectedEndpoint);
            }
            // Every gateway is still authorized; search again against the current authority.
        }
    }

    /**
     * @return the first ordinal whose gateway and outward port are no longer authorized, or -1
     * when every gateway still is. Locations without a gateway are skipped.
     */
    private static int firstUnauthorizedGatewayEndpoint(
            RegionalGridRoutePlanner.RoutingGridView view,
            List<RegionalSettlementPlan.Location> points) {
        for (int index = 0; index < points.size(); index++) {
            var location = points.get(index);
            if (location.gateway().isEmpty()) {
                continue;
            }
            if (!gatewayStillAuthorized(view, location)) {
                return index;
            }
        }
        return -1;
    }

    private static boolean gatewayStillAuthorized(
            RegionalGridRoutePlanner.RoutingGridView view,
            RegionalSettlementPlan.Location location) {
        Objects.requireNonNull(view, "current gateway routing authority");
        Objects.requireNonNull(location, "current gateway location");
        RegionalSettlementPlan.Point gateway = routePoint(location);
        RegionalSettlementPlan.Point port = outwardPort(location, view.gridStepBlocks());
        // A gateway stays authorized only while both its cell and its port cell sample as usable
        // and the step between them is allowed.
        return view.sample(gateway) != null
                && view.sample(port) != null
                && view.allowsStep(gateway, port);
    }

    /** Test hook resolving one required route and returning it when it was verified. */
    static RegionalGridRoutePlanner.Route resolveRouteForTest(
            RegionalGridRoutePlanner.RoutingGridView view,
            List<RegionalSettlementPlan.Location> points, int leftId, int rightId) {
        Objects.requireNonNull(points, "test regional route locations");
        // Requires leftId < rightId, both within range, matching the order putCandidate produces.
        if (leftId < 0 || rightId <= leftId || rightId >= points.size()) {
            throw new IllegalArgumentException("invalid test regional route endpoints");
        }
        CandidateEdge candidate = new CandidateEdge(leftId, rightId,
                length(routePoint(points.get(leftId)), routePoint(points.get(rightId))),
                pairKey(leftId, rightId));
        RouteResolution resolution = resolveRoute(
                Objects.requireNonNull(view, "test regional routing grid"), points, candidate,
                new RouteAttemptContext(points.size()), true);
        if (resolution.status() != RouteResolutionStatus.VERIFIED_ROUTE) {
            // Any non-verified status is reported under this failure code, with the actual status
            // in the message.
            throw new PlanningException(FailureCode.REGIONAL_ROUTE_BUDGET_EXCEEDED, -1,
                    "TEST_ROUTE_RESOLUTION:" + resolution.status() + ";detail=" + resolution.detail());
        }
        return resolution.route();
    }

    /** Test hook returning the endpoint ordinal rejected after a seal-time authority mutation. */
    static int rejectedEndpointOrdinalAfterSealMutationForTest(
            RegionalGridRoutePlanner.RoutingGridView view,
            List<RegionalSettlementPlan.Location> points, int leftId, int rightId,
            boolean required) {
        Objects.requireNonNull(points, "test regional route locations");
        if (leftId < 0 || rightId <= leftId || rightId >= points.size()) {
            throw new IllegalArgumentException("invalid test regional route endpoints");
        }
        CandidateEdge candidate = new CandidateEdge(leftId, rightId,
                length(routePoint(points.get(leftId)), routePoint(points.get(rightId))),
                pairKey(leftId, rightId));
        RouteResolution resolution = resolveRoute(
                Objects.requireNonNull(view, "test regional routing grid"), points, candidate,
                new RouteAttemptContext(points.size()), required);
        if (resolution.status() != RouteResolutionStatus.ENDPOINT_AUTHORITY_CHANGED) {
            throw new AssertionError("test route did not expose an endpoint authority mutation: "
                    + resolution.status());
        }
        return resolution.rejectedEndpointOrdinal();
    }

    /** Test hook returning how many optional-route rejections one resolution left cached. */
    static int negativeRouteCacheEntriesForTest(
            RegionalGridRoutePlanner.RoutingGridView view,
            List<RegionalSettlementPlan.Location> points, int leftId, int rightId,
            boolean required) {
        Objects.requireNonNull(points, "test regional route locations");
        if (leftId < 0 || rightId <= leftId || rightId >= points.size()) {
            throw new IllegalArgumentException("invalid test regional route endpoints");
        }
        RouteAttemptContext context = new RouteAttemptContext(points.size());
        CandidateEdge candidate = new CandidateEdge(leftId, rightId,
                length(routePoint(points.get(leftId)), routePoint(points.get(rightId))),
                pairKey(leftId, rightId));
        resolveRoute(
                Objects.requireNonNull(view, "test regional routing grid"), points, candidate,
                context, required);
        return context.optionalRejectedCount();
    }

    /**
     * Routes between the outward ports of two gated locations and adds the gateway points at both
     * ends, paying one grid step and the grade to each port. Without both gateways the route runs
     * directly between the route points. Returns null when a gateway or port is not usable.
     */
    private static RegionalGridRoutePlanner.Route gatewayAwareRoute(
            RegionalGridRoutePlanner.RoutingGridView view,
            RegionalSettlementPlan.Location from,
            RegionalSettlementPlan.Location to,
            int expansionBudget) {
        // If either end lacks a gateway, the route runs between the raw route points and no port
        // stubs are added.
        if (from.gateway().isEmpty() || to.gateway().isEmpty()) {
            return RegionalGridRoutePlanner.plan(view, routePoint(from), routePoint(to), expansionBudget);
        }
        int outward = view.gridStepBlocks();
        RegionalSettlementPlan.Point gateway = routePoint(from);
        RegionalSettlementPlan.Point destinationGateway = routePoint(to);
        RegionalSettlementPlan.Point start = outwardPort(from, outward);
        RegionalSettlementPlan.Point end = outwardPort(to, outward);
        UsableCell gatewayCell = view.sample(gateway);
        UsableCell startCell = view.sample(start);
        UsableCell endCell = view.sample(end);
        UsableCell destinationGatewayCell = view.sample(destinationGateway);
        // These are the same sample and allowsStep checks gatewayStillAuthorized uses. A failure
        // here returns null, which resolveRoute reports as an authority error, not a
        // disconnection.
        if (gatewayCell == null || startCell == null || endCell == null
                || destinationGatewayCell == null
                || !view.allowsStep(gateway, start)
                || !view.allowsStep(end, destinationGateway)) {
            return null;
        }
        RegionalGridRoutePlanner.Route internal = RegionalGridRoutePlanner.plan(view, start, end,
                expansionBudget);
        // The centerline and naturalGround lists stay parallel, each one point longer at both ends
        // than the internal route. The gateway surfaceY stands in for the first-air height at
        // those two points.
        ArrayList<RegionalSettlementPlan.Point> center =
                new ArrayList<>(internal.centerLine().size() + 2);
        center.add(gateway);
        center.addAll(internal.centerLine());
        center.add(destinationGateway);
        ArrayList<Integer> naturalGround =
                new ArrayList<>(internal.naturalFirstAirY().size() + 2);
        naturalGround.add(gatewayCell.surfaceY());
        naturalGround.addAll(internal.naturalFirstAirY());
        naturalGround.add(destinationGatewayCell.surfaceY());
        // Each gateway-to-port stub adds one grid step of length and 8 cost per block of height
        // change. With a step of 16, gateway/port heights 64/66 at the source and 70/67 at the
        // destination give turns 32 and grade (2 + 3) * 8 = 40. That is 72 added to the internal
        // weighted cost.
        long source = Math.abs((long) gatewayCell.surfaceY() - startCell.surfaceY());
        long destination = Math.abs((long) destinationGatewayCell.surfaceY() - endCell.surfaceY());
        long turns = Math.multiplyExact(2L, outward);
        long grade = Math.multiplyExact(source + destination, 8L);
        long weighted = Math.addExact(internal.weightedCost(), Math.addExact(turns, grade));
        // Only the internal search is counted in expansions; the two stubs cost no search work.
        return new RegionalGridRoutePlanner.Route(center, naturalGround,
                Math.addExact(internal.centerlineLengthBlocks(), Math.multiplyExact(2, outward)),
                weighted, internal.expansions());
    }

    /** The point one given step outward from the location's gateway. */
    private static RegionalSettlementPlan.Point outwardPort(
            RegionalSettlementPlan.Location location, int outwardBlocks) {
        LocalPlaceGateway.Outward outward = location.gateway().orElseThrow().outward();
        RegionalSettlementPlan.Point anchor = routePoint(location);
        // Throws ArithmeticException instead of wrapping when the offset overflows int.
        // orElseThrow requires the location to have a gateway.
        return new RegionalSettlementPlan.Point(
                Math.addExact(anchor.x(), Math.multiplyExact(outward.stepX(), outwardBlocks)),
                Math.addExact(anchor.z(), Math.multiplyExact(outward.stepZ(), outwardBlocks)));
    }

    /**
     * Key of the block 16 steps outward from the template's gateway, with the template placed at
     * the planned anchor.
     */
    private static long templateOutwardPortKey(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point plannedGateway) {
        Objects.requireNonNull(template, "regional route template");
        return outwardPortKey(template.gateway(), plannedGateway);
    }

    /** Test hook exposing the outward port key encoding. */
    static long outwardPortKeyForTest(
            LocalPlaceGateway gateway, RegionalSettlementPlan.Point plannedGateway) {
        return outwardPortKey(gateway, plannedGateway);
    }

    private static long outwardPortKey(
            LocalPlaceGateway gateway, RegionalSettlementPlan.Point plannedGateway) {
        Objects.requireNonNull(gateway, "regional route template gateway");
        Objects.requireNonNull(plannedGateway, "regional route template anchor");
        return outwardPortKey(gateway, plannedGateway.x(), plannedGateway.z());
    }

    private static long outwardPortKey(
            LocalPlaceGateway gateway, int plannedX, int plannedZ) {
        Objects.requireNonNull(gateway, "regional route template gateway");
        RegionalSettlementPlan.Point relative = gateway.relativePoint();
        LocalPlaceGateway.Outward outward = gateway.outward();
        int originX = Math.addExact(plannedX, relative.x());
        int originZ = Math.addExact(plannedZ, relative.z());
        // The port key is always 16 blocks out from the gateway, whatever the grid step. With
        // planned (100, 200), relative (3, -2) and step (1, 0), the keyed block is (119, 198).
        return RegionalGridRoutePlanner.ReachabilityCutWitness.canonicalPointKey(
                Math.addExact(originX, Math.multiplyExact(outward.stepX(), 16)),
                Math.addExact(originZ, Math.multiplyExact(outward.stepZ(), 16)));
    }

    private static RegionalSettlementPlan.Point routePort(
            RegionalGridRoutePlanner.RoutingGridView view,
            RegionalSettlementPlan.Location location) {
        // Gated locations key on their outward port and ungated ones on their route point. This
        // matches the endpoints gatewayAwareRoute actually searches between.
        return location.gateway().isPresent() ? outwardPort(location, view.gridStepBlocks())
                : routePoint(location);
    }

    static void requireFailedPortsSplit(
            RegionalGridRoutePlanner.ReachabilityCutWitness witness,
            RegionalSettlementPlan.Point from, RegionalSettlementPlan.Point to) {
        Objects.requireNonNull(witness, "failed-route reachability cut");
        Objects.requireNonNull(from, "failed-route source outward port");
        Objects.requireNonNull(to, "failed-route target outward port");
        // A valid cut holds the source port and excludes the target. Anything else is treated as
        // an internal inconsistency.
        if (!witness.contains(from) || witness.contains(to)) {
            throw new IllegalStateException("exhausted reachability cut does not split its failed outward ports");
        }
    }

    private static RegionalSettlementPlan.Point routePoint(RegionalSettlementPlan.Location location) {
        // An explicit route anchor takes precedence over the location centre.
        return location.routeAnchor()
                .map(RegionalRouteAnchor::worldPoint)
                .orElse(location.center());
    }

    private static Map<Long, RegionalSettlementPlan.RegionalRouteType> assignRouteTypes(
            List<RoutedEdge> edges, List<RegionalSettlementPlan.Location> points,
            int pavedBudget, int ruralBudget) {
        // Edge order matters. Non-hamlet edges claim paved budget first, and then hamlet edges are
        // tried in list order. With a paved budget of 100, non-hamlet edges totalling 60 and
        // hamlet edges of 30 then 20, the 30 is paved (total 90) and the 20 becomes a rural trail.
        HashMap<Long, RegionalSettlementPlan.RegionalRouteType> result = new HashMap<>();
        int paved = 0;
        // City and village edges must all be paved. Any overrun fails the whole plan, with no
        // fallback to rural.
        for (RoutedEdge edge : edges) {
            if (touchesHamlet(edge.edge(), points)) {
                continue;
            }
            paved = Math.addExact(paved, edge.route().centerlineLengthBlocks());
            if (paved > pavedBudget) {
                throw new PlanningException(FailureCode.REGIONAL_ROUTE_BUDGET_EXCEEDED, -1,
                        "required paved city/village routes exceed the regional budget");
            }
            result.put(edge.edge().key(), RegionalSettlementPlan.RegionalRouteType.PAVED_ROAD);
        }

        int ruralTrail = 0;
        for (RoutedEdge edge : edges) {
            if (!touchesHamlet(edge.edge(), points)) {
                continue;
            }
            int length = edge.route().centerlineLengthBlocks();
            // A hamlet edge is paved whenever it still fits the paved budget, and is a rural trail
            // only otherwise.
            if (paved + length <= pavedBudget) {
                paved += length;
                result.put(edge.edge().key(), RegionalSettlementPlan.RegionalRouteType.PAVED_ROAD);
                continue;
            }
            if (ruralTrail + length > ruralBudget) {
                throw new PlanningException(FailureCode.REGIONAL_ROUTE_BUDGET_EXCEEDED, -1,
                        "hamlet route fits neither paved nor rural centerline budget");
            }
            ruralTrail += length;
            result.put(edge.edge().key(), RegionalSettlementPlan.RegionalRouteType.RURAL_TRAIL);
        }
        // Returns an immutable copy keyed by pair key.
        return Map.copyOf(result);
    }

    private static boolean fitsRouteBudgetsWithOptionalLoop(
            List<RoutedEdge> edges, RoutedEdge loop,
            List<RegionalSettlementPlan.Location> points, int pavedBudget, int ruralBudget) {
        ArrayList<RoutedEdge> candidate = new ArrayList<>(edges.size() + 1);
        candidate.addAll(edges);
        candidate.add(loop);
        // This is a trial assignment. Only a budget overrun means "does not fit"; any other
        // planning failure propagates.
        try {
            assignRouteTypes(candidate, points, pavedBudget, ruralBudget);
            return true;
        } catch (PlanningException exception) {
            if (exception.code() == FailureCode.REGIONAL_ROUTE_BUDGET_EXCEEDED) {
                return false;
            }
            throw exception;
        }
    }

    private static boolean touchesHamlet(
            CandidateEdge edge, List<RegionalSettlementPlan.Location> points) {
        // An edge counts as a hamlet edge if either endpoint is a hamlet.
        return points.get(edge.left()).role() == RegionalSettlementPlan.LocationRole.HAMLET
                || points.get(edge.right()).role() == RegionalSettlementPlan.LocationRole.HAMLET;
    }

    private static int routedLoopOrder(RoutedEdge left, RoutedEdge right) {
        // Larger detours sort first, then shorter centerlines, then pair key. The key makes the
        // order total and repeatable.
        int detour = Integer.compare(right.detourPermille(), left.detourPermille());
        if (detour != 0) {
            return detour;
        }
        int length = Integer.compare(left.route().centerlineLengthBlocks(),
                right.route().centerlineLengthBlocks());
        if (length != 0) {
            return length;
        }
        return Long.compare(left.edge().key(), right.edge().key());
    }

    private static int shortestRoutedPathLength(int nodes, List<RoutedEdge> mainEdges,
                                               int left, int right) {
        // The node count must exceed every endpoint index on the edges. Weights here are routed
        // centerline lengths, not straight-line lengths.
        ArrayList<List<PathStep>> adjacency = new ArrayList<>(nodes);
        for (int index = 0; index < nodes; index++) {
            adjacency.add(new ArrayList<>());
        }
        for (RoutedEdge edge : mainEdges) {
            CandidateEdge topology = edge.edge();
            int length = edge.route().centerlineLengthBlocks();
            adjacency.get(topology.left()).add(new PathStep(topology.right(), length));
            adjacency.get(topology.right()).add(new PathStep(topology.left(), length));
        }
        int[] distances = new int[nodes];
        // Integer.MAX_VALUE marks a node not yet reached. It is also what is returned when right
        // is unreachable.
        Arrays.fill(distances, Integer.MAX_VALUE);
        distances[left] = 0;
        PriorityQueue<PathStep> frontier = new PriorityQueue<>(Comparator
                .comparingInt(PathStep::distance).thenComparingInt(PathStep::node));
        frontier.add(new PathStep(left, 0));
        while (!frontier.isEmpty()) {
            PathStep current = frontier.remove();
            // Stale queue entries left by later improvements are skipped rather than removed.
            if (current.distance() != distances[current.node()]) {
                continue;
            }
            // The first time the target is popped, its distance is final.
            if (current.node() == right) {
                return current.distance();
            }
            for (PathStep next : adjacency.get(current.node())) {
                int candidate = Math.addExact(current.distance(), next.distance());
                if (candidate < distances[next.node()]) {
                    distances[next.node()] = candidate;
                    frontier.add(new PathStep(next.node(), candidate));
                }
            }
        }
        return Integer.MAX_VALUE;
    }

    private static int shortestPathLength(int nodes, List<CandidateEdge> mainEdges,
                                          List<LoopEdge> loops, int left, int right) {
        // Weights here are straight-line candidate lengths, with loop edges added to the main
        // edges.
        ArrayList<List<PathStep>> adjacency = new ArrayList<>(nodes);
        for (int index = 0; index < nodes; index++) {
            adjacency.add(new ArrayList<>());
        }
        for (CandidateEdge edge : mainEdges) {
            addPathEdge(adjacency, edge);
        }
        for (LoopEdge loop : loops) {
            addPathEdge(adjacency, loop.edge());
        }
        int[] distances = new int[nodes];
        Arrays.fill(distances, Integer.MAX_VALUE);
        distances[left] = 0;
        PriorityQueue<PathStep> frontier = new PriorityQueue<>(Comparator
                .comparingInt(PathStep::distance).thenComparingInt(PathStep::node));
        frontier.add(new PathStep(left, 0));
        while (!frontier.isEmpty()) {
            PathStep current = frontier.remove();
            if (current.distance() != distances[current.node()]) {
                continue;
            }
            if (current.node() == right) {
                return current.distance();
            }
            for (PathStep next : adjacency.get(current.node())) {
                int candidate = current.distance() + next.distance();
                if (candidate < distances[next.node()]) {
                    distances[next.node()] = candidate;
                    frontier.add(new PathStep(next.node(), candidate));
                }
            }
        }
        return Integer.MAX_VALUE;
    }

    private static void addPathEdge(List<List<PathStep>> adjacency, CandidateEdge edge) {
        adjacency.get(edge.left()).add(new PathStep(edge.right(), edge.length()));
        adjacency.get(edge.right()).add(new PathStep(edge.left(), edge.length()));
    }

    private static int length(RegionalSettlementPlan.Point left, RegionalSettlementPlan.Point right) {
        // The length is the distance rounded up and never below 1, so coincident points still give
        // a positive edge weight. A distance of 10.2 gives 11, and 0 gives 1.
        return Math.max(1, (int) Math.ceil(left.distance(right)));
    }

    private static int ceilDiv(int value, int step) {
        // Assumes a positive step and a value small enough that value + step - 1 does not
        // overflow. For example, ceilDiv(33, 16) is 3.
        return (value + step - 1) / step;
    }

    private static long pairKey(int left, int right) {
        // Packs the low index into the high 32 bits and the high index, unsigned, into the low 32
        // bits. The shifted half has zero low bits, so the XOR acts as an OR. For example,
        // pairKey(2, 5) is 0x0000_0002_0000_0005. Callers order the pair first, so (5, 2) maps to
        // the same key.
        return ((long) left << 32) ^ (right & 0xffff_ffffL);
    }

}
