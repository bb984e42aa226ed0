package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class DynamicRegionalPlanner {

    public record UsableCell(RegionalSettlementPlan.Point point, int surfaceY,
                             int inlandClearanceBlocks, int suitabilityScore) {
        public UsableCell(RegionalSettlementPlan.Point point, int surfaceY,
                          int inlandClearanceBlocks, int suitabilityScore) {
            // The coordinates are widened to long before Math.abs, because
            // Math.abs(Integer.MIN_VALUE) stays negative and would pass the ±30,000,000 bound
            // check. surfaceY is not range-checked and may be negative.
            point = Objects.requireNonNull(point, "analytical cell point"); if (Math.abs((long)point.x()) > 30000000L || Math.abs((long)point.z()) > 30000000L) throw new IllegalArgumentException("analytical cell lies outside the world border"); if (inlandClearanceBlocks < 0 || suitabilityScore < 0) throw new IllegalArgumentException("invalid analytical cell evidence"); this.point = point; this.surfaceY = surfaceY; this.inlandClearanceBlocks = inlandClearanceBlocks; this.suitabilityScore = suitabilityScore;
        }
    }

    private record Component(List<UsableCell> cells, long nearestAnchorSquared,
                             RegionalSettlementPlan.Point firstPoint) {}

    private record TraderCandidate(UsableCell cell, int preferencePenalty, int middlePenalty,
                                   long tie) {}

    private record TraderPair(TraderCandidate first, TraderCandidate second, int preferencePenalty,
                              int middlePenalty, int suitabilityScore, long tie) {}

    private record CandidateEdge(int left, int right, int length, long key) {}

    private static final class RequiredRouteFailure extends RuntimeException {
        private final int left;
        private final int right;
        private final String fromId;
        private final String toId;
        private final RequiredRouteFailureReason reason;
        private final int rejectedEndpointOrdinal;
        private final RegionalGridRoutePlanner.ReachabilityCutWitness reachabilityCutWitness;

        private RequiredRouteFailure(int left, int right, String fromId, String toId,
                                     RequiredRouteFailureReason reason,
                                     int rejectedEndpointOrdinal,
                                     RegionalGridRoutePlanner.ReachabilityCutWitness reachabilityCutWitness) {
            // The endpoint indexes must satisfy 0 <= left < right, and both ids must be non-blank.
            if (left < 0 || right <= left || fromId == null || fromId.isBlank() || toId == null || toId.isBlank()) {
                throw new IllegalArgumentException("invalid required-route failure");
            }
            this.left = left;
            this.right = right;
            this.fromId = fromId;
            this.toId = toId;
            this.reason = Objects.requireNonNull(reason, "required route failure reason");
            // The endpoint ordinal is non-negative exactly when the reason is
            // ENDPOINT_AUTHORITY_CHANGED. Every other reason must pass a negative value such as
            // -1.
            if ((reason == RequiredRouteFailureReason.ENDPOINT_AUTHORITY_CHANGED)
                    != (rejectedEndpointOrdinal >= 0)) {
                throw new IllegalArgumentException("only an endpoint-authority failure may identify an endpoint");
            }
            this.rejectedEndpointOrdinal = rejectedEndpointOrdinal;
            // A reachability cut is allowed only with COMPLETE_DISCONNECTED, and even there it may
            // be null.
            if (reachabilityCutWitness != null
                    && reason != RequiredRouteFailureReason.COMPLETE_DISCONNECTED) {
                throw new IllegalArgumentException("only complete disconnection may carry a reachability cut");
            }
            this.reachabilityCutWitness = reachabilityCutWitness;
        }

        private int left() { return left; }
        private int right() { return right; }
        private String fromId() { return fromId; }
        private String toId() { return toId; }
        private RequiredRouteFailureReason reason() { return reason; }
        private int rejectedEndpointOrdinal() { return rejectedEndpointOrdinal; }
        private RegionalGridRoutePlanner.ReachabilityCutWitness reachabilityCutWitness() {
            return reachabilityCutWitness;
        }
    }

    private enum RequiredRouteFailureReason {
        COMPLETE_DISCONNECTED,
        WORK_LIMIT,
        ENDPOINT_AUTHORITY_CHANGED
    }

    private record CoarseEdgeKey(RegionalSettlementPlan.Point first,
                                 RegionalSettlementPlan.Point second) {
        private CoarseEdgeKey {
            first = Objects.requireNonNull(first, "first coarse edge point");
            second = Objects.requireNonNull(second, "second coarse edge point");
            // The two points are put into POINT_ORDER so that (a, b) and (b, a) give equal keys.
            // The self-edge check runs after the swap and rejects a key whose points are equal.
            if (POINT_ORDER.compare(first, second) > 0) { var swapped = first; first = second; second = swapped; }
            if (first.equals(second)) throw new IllegalArgumentException("coarse edge needs two points");
        }
    }

    record RouteCacheKey(RegionalSettlementPlan.Point fromGateway,
                         RegionalSettlementPlan.Point fromPort,
                         RegionalSettlementPlan.Point toGateway,
                         RegionalSettlementPlan.Point toPort) {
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

    private record RouteResolution(RouteResolutionStatus status,
                                   RegionalGridRoutePlanner.Route route,
                                   String detail,
                                   int rejectedEndpointOrdinal,
                                   RegionalGridRoutePlanner.ReachabilityCutWitness reachabilityCutWitness) {
        private RouteResolution(RouteResolutionStatus status,
                                RegionalGridRoutePlanner.Route route, String detail,
                                int rejectedEndpointOrdinal,
                                RegionalGridRoutePlanner.ReachabilityCutWitness reachabilityCutWitness) {
            status = Objects.requireNonNull(status, "regional route resolution status");
            // A null detail is stored as "", so detail() never returns null.
            detail = detail == null ? "" : detail;
            // A route is present exactly when the status is VERIFIED_ROUTE. Every failure status
            // must pass null.
            if ((status == RouteResolutionStatus.VERIFIED_ROUTE) != (route != null)) {
                throw new IllegalArgumentException("only a verified regional route may carry route evidence");
            }
            if (reachabilityCutWitness != null
                    && status != RouteResolutionStatus.COMPLETE_DISCONNECTED) {
                throw new IllegalArgumentException("only complete disconnection may carry a reachability cut");
            }
            if ((status == RouteResolutionStatus.ENDPOINT_AUTHORITY_CHANGED)
                    != (rejectedEndpointOrdinal >= 0)) {
                throw new IllegalArgumentException("only an endpoint-authority result may identify an endpoint");
            }
            this.status = status;
            this.route = route;
            this.detail = detail;
            this.rejectedEndpointOrdinal = rejectedEndpointOrdinal;
            this.reachabilityCutWitness = reachabilityCutWitness;
        }

        /**
         * A verified result always carries a non-null route.
         */
        private static RouteResolution verified(RegionalGridRoutePlanner.Route route) {
            return new RouteResolution(RouteResolutionStatus.VERIFIED_ROUTE,
                    Objects.requireNonNull(route, "verified regional route"), "", -1, null);
        }

        private static RouteResolution completeDisconnected() {
            return completeDisconnected(null);
        }

        private static RouteResolution completeDisconnected(
                RegionalGridRoutePlanner.ReachabilityCutWitness witness) {
            return new RouteResolution(RouteResolutionStatus.COMPLETE_DISCONNECTED, null, "", -1, witness);
        }

        private static RouteResolution workLimit() {
            return new RouteResolution(RouteResolutionStatus.WORK_LIMIT, null, "", -1, null);
        }

        private static RouteResolution endpointAuthorityChanged(int rejectedEndpointOrdinal) {
            // The ordinal must be >= 0, or the canonical constructor throws.
            return new RouteResolution(RouteResolutionStatus.ENDPOINT_AUTHORITY_CHANGED, null,
                    "routing seal invalidated a selected gateway stub",
                    rejectedEndpointOrdinal, null);
        }

        private static RouteResolution authorityError(String detail) {
            return new RouteResolution(RouteResolutionStatus.AUTHORITY_ERROR, null, detail, -1, null);
        }
    }

    /**
     * This is a route cache bounded by a modeled byte count derived from center-line length, not
     * by measured memory.
     */
    static final class AcceptedRouteCache {
        private static final long MODELED_ENTRY_BYTES = 512L;
        private static final long MODELED_POINT_BYTES = 96L;

        private final long maximumModeledBytes;
        private final LinkedHashMap<RouteCacheKey, WeightedRoute> routes = new LinkedHashMap<>();
        private long retainedModeledBytes;

        /**
         * The budget must be at least 1.
         */
        AcceptedRouteCache(long maximumModeledBytes) {
            if (maximumModeledBytes < 1L) {
                throw new IllegalArgumentException(
                        "accepted regional route cache byte budget must be positive");
            }
            this.maximumModeledBytes = maximumModeledBytes;
        }

        /**
         * This returns null when the key is absent or was evicted.
         */
        RegionalGridRoutePlanner.Route get(RouteCacheKey key) {
            WeightedRoute route = routes.get(Objects.requireNonNull(key, "accepted regional route cache key"));
            return route == null ? null : route.route();
        }

        void putIfAbsent(RouteCacheKey key, RegionalGridRoutePlanner.Route route) {
            Objects.requireNonNull(key, "accepted regional route cache key");
            Objects.requireNonNull(route, "accepted regional route");
            // An existing key keeps its place and is not re-weighed. Neither get nor putIfAbsent
            // reorders entries, so eviction is first-in-first-out, not least-recently-used.
            if (routes.containsKey(key)) {
                return;
            }
            long modeledWeight = modeledWeight(route);
            if (modeledWeight > maximumModeledBytes) {
                // A route heavier than the whole budget is not cached.
                return;
            }
            // This loop always ends with a non-empty map when it calls next(). The weight is at
            // most the budget, so once every entry is evicted the retained total is 0 and the new
            // route fits.
            while (retainedModeledBytes + modeledWeight > maximumModeledBytes) {
                // Evict the earliest accepted route first (insertion order).
                var iterator = routes.entrySet().iterator();
                var evicted = iterator.next();
                retainedModeledBytes -= evicted.getValue().modeledBytes();
                iterator.remove();
            }
            routes.put(key, new WeightedRoute(route, modeledWeight));
            retainedModeledBytes += modeledWeight;
        }

        int size() {
            return routes.size();
        }

        long retainedModeledBytes() {
            return retainedModeledBytes;
        }

        long maximumModeledBytes() {
            return maximumModeledBytes;
        }

        /**
         * Example: a route with 10 center-line points weighs 512 + 96 × 10 = 1472 modeled bytes.
         * Overflow throws ArithmeticException instead of wrapping to a small weight.
         */
        static long modeledWeight(RegionalGridRoutePlanner.Route route) {
            return Math.addExact(MODELED_ENTRY_BYTES,
                    Math.multiplyExact(MODELED_POINT_BYTES,
                            Objects.requireNonNull(route, "accepted regional route").centerLine().size()));
        }

        private record WeightedRoute(RegionalGridRoutePlanner.Route route, long modeledBytes) {}
    }

    /**
     * This holds the search-count and expansion budgets shared by all route searches for one set
     * of 1 to 15 locations. It also holds the accepted-route cache and the rejected optional keys.
     */
    private static final class RouteAttemptContext {
        private final int nominalExactBudget;
        private final int expansionBudget;
        /**
         * 8,388,608 modeled bytes holds about 5,698 routes of 10 points each. A single route fits
         * only up to 87,376 points: (8,388,608 − 512) / 96.
         */
        private final AcceptedRouteCache accepted = new AcceptedRouteCache(8388608L);
        /**
         * Keys added here are never removed, and this set has no byte budget.
         */
        private final Set<RouteCacheKey> optionalRejected = new HashSet<>();
        private int searches;
        private int maximumExpansions;
        private int totalExpansions;

        private RouteAttemptContext(int locations) {
            // Only 1 to 15 locations are accepted.
            if (locations < 1 || locations > 15) {
                throw new IllegalArgumentException("route attempt context needs 1..15 locations");
            }
            // Example: 5 locations give 19 nominal searches and 750,000 expansions. 15 locations
            // give 49, capped to 48, and exactly 2,250,000.
            this.nominalExactBudget = Math.min(48, 3 * locations + 4);
            this.expansionBudget = Math.min(2250000, 150_000 * locations);
        }

        // Returns the expansion cap for the next search, or 0 when no search may start.
        private int beginSearch(boolean mandatory) {
            // Mandatory searches skip the search-count limit but still stop once the shared
            // expansion budget is used up. searches can therefore exceed nominalExactBudget.
            if (!mandatory && searches >= nominalExactBudget) {
                return 0;
            }
            int remainingExpansions = expansionBudget - totalExpansions;
            if (remainingExpansions <= 0) {
                return 0;
            }
            searches++;
            // Each search is capped at 65,536 expansions, or at whatever remains if less. Example:
            // 10,000 remaining gives a cap of 10,000.
            return Math.min(65536, remainingExpansions);
        }

        private void accountExpansions(int expansions) {
            maximumExpansions = Math.max(maximumExpansions, expansions);
            // totalExpansions throws on int overflow. maximumExpansions records the largest single
            // search, not a sum.
            totalExpansions = Math.addExact(totalExpansions, expansions);
        }

        private RegionalGridRoutePlanner.Route accepted(RouteCacheKey key) {
            return accepted.get(key);
        }

        private boolean optionalRejected(RouteCacheKey key) {
            return optionalRejected.contains(key);
        }

        private void accept(RouteCacheKey key, RegionalGridRoutePlanner.Route route) {
            accepted.putIfAbsent(key, route);
        }

        private void rejectOptional(RouteCacheKey key) {
            optionalRejected.add(key);
        }

        private int optionalRejectedCount() {
            return optionalRejected.size();
        }

        private int nominalExactBudget() {
            return nominalExactBudget;
        }

        /**
         * This reports the actual search count when mandatory searches went past the nominal
         * budget.
         */
        private int publishedExactBudget() {
            return Math.max(nominalExactBudget, searches);
        }

        private int expansionBudget() {
            return expansionBudget;
        }

        private int searches() {
            return searches;
        }

        private int maximumExpansions() {
            return maximumExpansions;
        }

        private int totalExpansions() {
            return totalExpansions;
        }
    }

    private record LoopEdge(CandidateEdge edge, int detourPermille) {}

    private record RoutedEdge(CandidateEdge edge, RegionalGridRoutePlanner.Route route,
                              boolean loop, int detourPermille) {}

    private record PathStep(int node, int distance) {}

    /**
     * Points are ordered by x, then by z.
     */
    private static final Comparator<RegionalSettlementPlan.Point> POINT_ORDER = Comparator
            .comparingInt(RegionalSettlementPlan.Point::x)
            .thenComparingInt(RegionalSettlementPlan.Point::z);

    private static final Comparator<UsableCell> CELL_ORDER = Comparator.comparing(UsableCell::point,
            POINT_ORDER);

    /**
     * Smaller components sort first. Among equal sizes, a larger nearestAnchorSquared sorts first,
     * then a larger firstPoint.
     */
    private static final Comparator<Component> C3_COMPONENT_SELECTION_ORDER =
            Comparator.comparingInt((Component component) -> component.cells().size())
                    .thenComparing(Comparator.comparingLong(Component::nearestAnchorSquared).reversed())
                    .thenComparing(Component::firstPoint, POINT_ORDER.reversed());

    /**
     * Candidate edges sort shortest first, and index ties give a total, repeatable order.
     */
    private static final Comparator<CandidateEdge> CANDIDATE_ORDER =
            Comparator.comparingInt(CandidateEdge::length)
                    .thenComparingInt(CandidateEdge::left)
                    .thenComparingInt(CandidateEdge::right);

    /**
     * reversed() applies only to the detour key, so larger detourPermille sorts first, then
     * shorter length, then smaller key, both ascending.
     */
    private static final Comparator<LoopEdge> LOOP_ORDER = Comparator
            .comparingInt(LoopEdge::detourPermille).reversed()
            .thenComparingInt(edge -> edge.edge().length())
            .thenComparingLong(edge -> edge.edge().key());

    /**
     * Lower penalties come first, then higher suitability, then tie, and the point comes last. Two
     * distinct cells therefore never compare equal.
     */
    private static final Comparator<TraderCandidate> TRADER_CANDIDATE_ORDER =
            Comparator.comparingInt(TraderCandidate::preferencePenalty)
                    .thenComparingInt(TraderCandidate::middlePenalty)
                    .thenComparing(Comparator.comparingInt((TraderCandidate candidate) ->
                            candidate.cell().suitabilityScore()).reversed())
                    .thenComparingLong(TraderCandidate::tie)
                    .thenComparing(candidate -> candidate.cell().point(), POINT_ORDER);

    /**
     * Pairs order the same way as single candidates. Both points come last, so distinct pairs
     * never compare equal.
     */
    private static final Comparator<TraderPair> TRADER_PAIR_ORDER =
            Comparator.comparingInt(TraderPair::preferencePenalty)
                    .thenComparingInt(TraderPair::middlePenalty)
                    .thenComparing(Comparator.comparingInt(TraderPair::suitabilityScore)
                            .reversed())
                    .thenComparingLong(TraderPair::tie)
                    .thenComparing(pair -> pair.first().cell().point(), POINT_ORDER)
                    .thenComparing(pair -> pair.second().cell().point(), POINT_ORDER);

}
