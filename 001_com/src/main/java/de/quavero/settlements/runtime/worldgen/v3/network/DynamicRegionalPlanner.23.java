package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class DynamicRegionalPlanner {
    private static final int MINIMUM_CONNECTED_CANDIDATES = 7;
    private static final int CERTIFIED_HEIGHT_DIFFERENCE_LIMIT = 10;
    private static final int CERTIFIED_CONNECTOR_LIMIT = 15;

    private static final Comparator<RegionalSettlementPlan.Point> POINT_ORDER = Comparator
            .comparingInt(RegionalSettlementPlan.Point::x)
            .thenComparingInt(RegionalSettlementPlan.Point::z);
    private static final Comparator<UsableCell> CELL_ORDER = Comparator.comparing(
            UsableCell::point,
            POINT_ORDER
    );
    // Smaller components first; among equal sizes, the one farther from the preferred capital
    // and then the one with the larger first point ranks lower.
    private static final Comparator<Component> C3_COMPONENT_SELECTION_ORDER = Comparator
            .comparingInt((Component component) -> component.cells().size())
            .thenComparing(Comparator.comparingLong(Component::nearestAnchorSquared).reversed())
            .thenComparing(Component::firstPoint, POINT_ORDER.reversed());

    public record UsableCell(
            RegionalSettlementPlan.Point point,
            int surfaceY,
            int inlandClearanceBlocks,
            int suitabilityScore
    ) {
        public UsableCell {
            point = Objects.requireNonNull(point, "analytical cell point");
            // The world border lies at 30,000,000 blocks on each axis.
            if (Math.abs((long) point.x()) > 30000000L || Math.abs((long) point.z()) > 30000000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    // Undirected edge key: the two points are stored in POINT_ORDER.
    private record CoarseEdgeKey(RegionalSettlementPlan.Point first, RegionalSettlementPlan.Point second) {
        private CoarseEdgeKey {
            Objects.requireNonNull(first, "first coarse edge point");
            Objects.requireNonNull(second, "second coarse edge point");
            if (POINT_ORDER.compare(first, second) > 0) {
                RegionalSettlementPlan.Point swapped = first;
                first = second;
                second = swapped;
            }
            // Equality is checked after the swap; a key from a point to itself is rejected.
            if (first.equals(second)) {
                throw new IllegalArgumentException("coarse edge needs two points");
            }
        }
    }

    private record Component(
            List<UsableCell> cells,
            long nearestAnchorSquared,
            RegionalSettlementPlan.Point firstPoint
    ) {}

    static int[] c3FarthestCandidateOrder(
            ZoneGrid grid,
            List<UsableCell> cells,
            LocalPlaceEnvelope.PlacedEnvelope[] envelopes,
            RegionalSettlementPlan.Point anchor,
            int ordinal
    ) {
        return c3FarthestCandidateOrder(
                grid,
                cells,
                envelopes,
                envelopes.length,
                anchor,
                ordinal
        );
    }

    private static int[] c3FarthestCandidateOrder(
            ZoneGrid grid,
            List<UsableCell> cells,
            LocalPlaceEnvelope.PlacedEnvelope[] envelopes,
            int selectedCount,
            RegionalSettlementPlan.Point anchor,
            int ordinal
    ) {
        Objects.requireNonNull(grid, "C3 farthest-site input");
        Objects.requireNonNull(cells, "C3 farthest-site candidates");
        Objects.requireNonNull(envelopes, "selected C3 envelopes");
        Objects.requireNonNull(anchor, "C3 coarse anchor");
        // At least one selected envelope is required. The private overload ranks against the first
        // selectedCount envelopes only.
        if (selectedCount < 1 || selectedCount > envelopes.length) {
            throw new IllegalArgumentException("C3 farthest-site ranking requires a selected envelope");
        }
        int candidateCount = cells.size();
        long[] anchorSquaredDistances = new long[candidateCount];
        int[] envelopeDistances = new int[candidateCount];
        int[] suitabilityScores = new int[candidateCount];
        long[] ties = new long[candidateCount];
        for (int index = 0; index < candidateCount; index++) {
            UsableCell cell = Objects.requireNonNull(cells.get(index), "C3 farthest-site candidate");
            RegionalSettlementPlan.Point point = cell.point();
            anchorSquaredDistances[index] = point.squaredDistance(anchor);
            envelopeDistances[index] = c3DistanceToNearestEnvelope(
                    point.x(),
                    point.z(),
                    envelopes,
                    selectedCount
            );
            suitabilityScores[index] = cell.suitabilityScore();
            ties[index] = tie(grid, point, ordinal);
        }
        return stableC3FarthestIndexSort(
                anchorSquaredDistances,
                envelopeDistances,
                suitabilityScores,
                ties
        );
    }

    // Bottom-up stable merge sort of candidate indices.
    private static int[] stableC3FarthestIndexSort(
            long[] anchorSquaredDistances,
            int[] envelopeDistances,
            int[] suitabilityScores,
            long[] ties
    ) {
        int count = anchorSquaredDistances.length;
        int[] source = new int[count];
        int[] target = new int[count];
        for (int index = 0; index < count; index++) {
            source[index] = index;
        }
        // Doubling stops by jumping straight to count once width passes count / 2, so width * 2
        // never overflows int. Zero or one candidate skips the loop and returns the identity
        // order.
        for (int width = 1; width < count; width = width > count / 2 ? count : width * 2) {
            // Bounds are computed in long and clamped to count, so start + 2 * width cannot wrap
            // for large arrays.
            for (int start = 0; start < count; start = (int) Math.min(count, (long) start + width * 2L)) {
                int middle = (int) Math.min(count, (long) start + width);
                int end = (int) Math.min(count, (long) middle + width);
                int left = start;
                int right = middle;
                for (int index = start; index < end; index++) {
                    // Taking the left run on a compare result of zero or less keeps the sort
                    // stable. The final index comparison already makes the order total, so no two
                    // candidates ever compare equal.
                    if (right >= end
                            || (left < middle
                            && c3FarthestIndexCompare(
                            source[left],
                            source[right],
                            anchorSquaredDistances,
                            envelopeDistances,
                            suitabilityScores,
                            ties
                    ) <= 0)
                    ) {
                        target[index] = source[left++];
                    } else {
                        target[index] = source[right++];
                    }
                }
            }
            // The buffers swap after every pass, so the finished order is always in source, never
            // in target.
            int[] swap = source;
            source = target;
            target = swap;
        }
        return source;
    }

    private static int c3FarthestIndexCompare(
            int a,
            int b,
            long[] anchorSquaredDistances,
            int[] envelopeDistances,
            int[] suitabilityScores,
            long[] ties
    ) {
        // Candidates closer to the anchor come first. Ties then go to the larger distance from any
        // selected envelope, then the higher suitability score, then the larger tie value, and
        // finally the lower list index.
        int anchorComparison = Long.compare(anchorSquaredDistances[a], anchorSquaredDistances[b]);
        if (anchorComparison != 0) {
            return anchorComparison;
        }
        int envelopeComparison = Integer.compare(envelopeDistances[b], envelopeDistances[a]);
        if (envelopeComparison != 0) {
            return envelopeComparison;
        }
        int suitabilityComparison = Integer.compare(suitabilityScores[b], suitabilityScores[a]);
        if (suitabilityComparison != 0) {
            return suitabilityComparison;
        }
        int tieComparison = Long.compare(ties[b], ties[a]);
        if (tieComparison != 0) {
            return tieComparison;
        }
        return Integer.compare(a, b);
    }

    private static C3Placement chooseC3FarthestSite(
            ZoneGrid grid,
            List<UsableCell> cells,
            List<C3Placement> selected,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            PlacementContext context,
            RequiredNonTraderFallbackWorkBudget requiredNonTraderFallbackWorkBudget
    ) {
        int ordinal = template.identity().ordinal();
        LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes = c3PlacedEnvelopes(selected);
        // A null budget means combination search. Otherwise the ranking and each candidate visit
        // are charged before work is done.
        if (requiredNonTraderFallbackWorkBudget != null) {
            requiredNonTraderFallbackWorkBudget.chargeRanking(cells.size(), selectedEnvelopes.length);
        }
        int[] candidateOrder = c3FarthestCandidateOrder(
                grid,
                cells,
                selectedEnvelopes,
                context.coarseAnchor(ordinal),
                ordinal
        );
        ExactNonTraderFailureAccumulator evidence = new ExactNonTraderFailureAccumulator(
                ordinal,
                candidateOrder.length,
                template.evidence().templateHash()
        );
        // Candidates are tried in ranked order, and the first exact placement wins. The failure
        // evidence records rank positions, not indices into cells.
        for (int index = 0; index < candidateOrder.length; index++) {
            UsableCell cell = cells.get(candidateOrder[index]);
            if (requiredNonTraderFallbackWorkBudget != null) {
                requiredNonTraderFallbackWorkBudget.chargeWork(selected.size());
            }
            if (!c3LocationSeparated(context, template, cell.point(), selected)) {
                evidence.recordSpatialConflict(index, cell.point());
                continue;
            }
            PlacementAttempt attempt = requiredNonTraderFallbackWorkBudget == null
                    ? context.attemptForCombinationSearch(template, cell)
                    : context.attemptForRequiredNonTraderFallback(
                    template,
                    cell,
                    requiredNonTraderFallbackWorkBudget
            );
            if (attempt.placement() != null) {
                return attempt.placement();
            }
            evidence.recordExactFailure(index, cell.point(), attempt);
        }
        ExactNonTraderFailureEvidence exactEvidence = evidence.freeze();
        // This is reached only when every ranked candidate failed separation or exact placement.
        throw new PlanningException(
                FailureCode.LOCAL_ENVELOPE_CERTIFICATION,
                -1,
                "no exact asset-envelope candidate survived for ordinal="
                        + template.identity().ordinal() + "; exact_nontrader_evidence="
                        + exactEvidence.detail() + "; last=" + context.lastFailure(),
                exactEvidence
        );
    }

    private static boolean c3LocationSeparated(
            PlacementContext context,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point location,
            List<C3Placement> selected
    ) {
        // The new location must be at least 96 blocks from every placement already chosen. An
        // empty selection always passes.
        for (C3Placement existing : selected) {
            if (!context.separatedAtLeast(
                    template,
                    location,
                    existing.template(),
                    existing.location().center(),
                    96
            )) {
                return false;
            }
        }
        return true;
    }

    private static C3Coverage c3Coverage(List<UsableCell> cells, List<C3Placement> selected) {
        int distance = 0;
        // cells must not be empty. With no selected placements, every distance is
        // Integer.MAX_VALUE.
        RegionalSettlementPlan.Point farthest = cells.getFirst().point();
        LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes = c3PlacedEnvelopes(selected);
        for (UsableCell cell : cells) {
            int nearest = c3DistanceToNearestEnvelope(cell.point(), selectedEnvelopes);
            // Among cells at the same maximum distance, the smallest point in POINT_ORDER is
            // reported.
            if (nearest > distance || (nearest == distance && POINT_ORDER.compare(cell.point(), farthest) < 0)) {
                distance = nearest;
                farthest = cell.point();
            }
        }
        return new C3Coverage(distance, farthest);
    }

    private static LocalPlaceEnvelope.PlacedEnvelope[] c3PlacedEnvelopes(List<C3Placement> placements) {
        LocalPlaceEnvelope.PlacedEnvelope[] envelopes =
                new LocalPlaceEnvelope.PlacedEnvelope[placements.size()];
        for (int index = 0; index < placements.size(); index++) {
            envelopes[index] = c3PlacedEnvelope(placements.get(index));
        }
        return envelopes;
    }

    private static LocalPlaceEnvelope.PlacedEnvelope c3PlacedEnvelope(C3Placement placed) {
        RegionalSettlementPlan.Point center = placed.location().center();
        return placed.template().envelope().at(center.x(), center.z());
    }

    private static int c3DistanceToNearestEnvelope(
            RegionalSettlementPlan.Point point,
            LocalPlaceEnvelope.PlacedEnvelope[] envelopes
    ) {
        return c3DistanceToNearestEnvelope(point.x(), point.z(), envelopes);
    }

    private static int c3DistanceToNearestEnvelope(
            int x,
            int z,
            LocalPlaceEnvelope.PlacedEnvelope[] envelopes
    ) {
        return c3DistanceToNearestEnvelope(x, z, envelopes, envelopes.length);
    }

    private static int c3DistanceToNearestEnvelope(
            int x,
            int z,
            LocalPlaceEnvelope.PlacedEnvelope[] envelopes,
            int selectedCount
    ) {
        return ceilDistance(c3SquaredDistanceToNearestEnvelope(x, z, envelopes, selectedCount));
    }

    private static long c3SquaredDistanceToNearestEnvelope(
            int x,
            int z,
            LocalPlaceEnvelope.PlacedEnvelope[] envelopes
    ) {
        return c3SquaredDistanceToNearestEnvelope(x, z, envelopes, envelopes.length);
    }

    private static long c3SquaredDistanceToNearestEnvelope(
            int x,
            int z,
            LocalPlaceEnvelope.PlacedEnvelope[] envelopes,
            int selectedCount
    ) {
        // With selectedCount 0 this stays Long.MAX_VALUE, which ceilDistance turns into
        // Integer.MAX_VALUE.
        long nearest = Long.MAX_VALUE;
        for (int index = 0; index < selectedCount; index++) {
            nearest = Math.min(nearest, envelopes[index].squaredDistanceTo(x, z));
        }
        return nearest;
    }

    private static int approximateEnvelopeGap(
            RegionalSettlementPlan.Point first,
            int firstRadius,
            RegionalSettlementPlan.Point second,
            int secondRadius
    ) {
        // Centre distance minus both radii, rounded down. Overlapping envelopes give a negative
        // gap.
        return (int) Math.floor(first.distance(second)
                - firstRadius
                - secondRadius);
    }

    private static int maximumTemplateRadius(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template
    ) {
        LocalPlaceEnvelope.Bounds bounds = template.envelope().bounds();
        long maximumSquared = 0L;
        // The radius is measured from the origin to the farthest bounds corner. For example, x in
        // -3..4 and z in -2..5 gives 16 + 25 = 41, so the radius is 7. Exact arithmetic throws on
        // overflow.
        for (int x : new int[] {bounds.minX(), bounds.maxX()}) {
            for (int z : new int[] {bounds.minZ(), bounds.maxZ()}) {
                maximumSquared = Math.max(maximumSquared, Math.addExact(
                        Math.multiplyExact((long) x, x),
                        Math.multiplyExact((long) z, z)
                ));
            }
        }
        return ceilDistance(maximumSquared);
    }

    // Exact integer ceiling of the square root; Long.MAX_VALUE means "no envelope".
    private static int ceilDistance(long squared) {
        if (squared == Long.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        // The double square root can be off by one for large values, so the two loops correct it
        // to the exact floor. For example, 50 gives a floor of 7; since 49 is not 50 the result is
        // 8, while 49 gives exactly 7.
        long root = (long) Math.sqrt(squared);
        while (Math.multiplyExact(root, root) > squared) {
            root--;
        }
        // The guard on Integer.MAX_VALUE keeps root + 1 squared within long range. toIntExact
        // throws if the ceiling does not fit in an int.
        while (root < Integer.MAX_VALUE && Math.multiplyExact(root + 1, root + 1) <= squared) {
            root++;
        }
        return Math.toIntExact(Math.multiplyExact(root, root) == squared ? root : root + 1);
    }

    private static RegionalGridRoutePlanner.RoutingGridView coarseRoutingView(ZoneGrid grid) {
        Objects.requireNonNull(grid, "regional zone grid");
        // toUnmodifiableMap throws if two cells share a point. sample returns null for points that
        // have no cell.
        Map<RegionalSettlementPlan.Point, UsableCell> cells = grid.cells().stream()
                .collect(Collectors.toUnmodifiableMap(UsableCell::point, Function.identity()));
        return new RegionalGridRoutePlanner.RoutingGridView() {
            @Override
            public int gridStepBlocks() {
                return grid.gridStepBlocks();
            }

            @Override
            public UsableCell sample(RegionalSettlementPlan.Point point) {
                return cells.get(point);
            }
        };
    }

    private static List<UsableCell> selectConnectedComponent(ZoneGrid grid) {
        return selectConnectedComponent(grid, null);
    }

    static List<UsableCell> selectC3ConnectedComponent(ZoneGrid grid) {
        return selectConnectedComponent(grid, null);
    }

    static List<UsableCell> selectC3ConnectedComponent(
            ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingView
    ) {
        return selectC3ConnectedComponentWithEvidence(grid, routingView).cells();
    }

    /**
     * Picks the largest component connected over safe coarse edges; if it is too small, falls
     * back to the routing view's certified site components.
     */
    static C3ConnectedComponentSelection selectC3ConnectedComponentWithEvidence(
            ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingView
    ) {
        Objects.requireNonNull(grid, "C3 connected-component grid");
        // Without a routing view, every adjacent cell connects, and the result counts as
        // exhaustive.
        if (routingView == null) {
            return new C3ConnectedComponentSelection(
                    selectConnectedComponent(grid, null),
                    false,
                    true
            );
        }
        // Walking an edge in routing steps only lands exactly on the neighbouring coarse cell when
        // the routing step divides the grid step. For example, a grid step of 32 with a routing
        // step of 8 gives four samples per edge. Without this check the walk would overshoot the
        // second point.
        if (grid.gridStepBlocks() % routingView.gridStepBlocks() != 0) {
            throw new IllegalArgumentException(
                    "C3 coarse connectivity requires a routing step that divides the grid"
            );
        }
        Component coarseComponent = largestConnectedComponent(grid, routingView);
        // The certified fallback is consulted only when the coarse component is smaller than
        // MINIMUM_CONNECTED_CANDIDATES.
        if (coarseComponent.cells().size() >= MINIMUM_CONNECTED_CANDIDATES) {
            return new C3ConnectedComponentSelection(coarseComponent.cells(), false, true);
        }
        RegionalGridRoutePlanner.CertifiedSiteComponents certified =
                routingView.certifiedSiteComponents(
                        grid.cells(),
                        CERTIFIED_HEIGHT_DIFFERENCE_LIMIT,
                        CERTIFIED_CONNECTOR_LIMIT
                );
        if (certified == null) {
            throw insufficientConnectedCandidates();
        }
        Component largest = largestCertifiedSiteComponent(grid, certified);
        if (largest == null || largest.cells().size() < MINIMUM_CONNECTED_CANDIDATES) {
            throw insufficientConnectedCandidates();
        }
        return new C3ConnectedComponentSelection(
                largest.cells(),
                true,
                certified.exhaustive()
        );
    }

    private static List<UsableCell> selectConnectedComponent(
            ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingView
    ) {
        Component selected = largestConnectedComponent(grid, routingView);
        if (selected.cells().size() < MINIMUM_CONNECTED_CANDIDATES) {
            throw insufficientConnectedCandidates();
        }
        return selected.cells();
    }

    private static Component largestConnectedComponent(
            ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingView
    ) {
        HashMap<RegionalSettlementPlan.Point, UsableCell> pending = new HashMap<>();
        for (UsableCell cell : grid.cells()) {
            pending.put(cell.point(), cell);
        }
        ArrayList<Component> components = new ArrayList<>();
        HashMap<CoarseEdgeKey, Boolean> certifiedEdges = new HashMap<>();
        while (!pending.isEmpty()) {
            // Seeding each component from the smallest pending point keeps the result independent
            // of HashMap iteration order. This scans all pending cells once per component.
            RegionalSettlementPlan.Point first = pending.keySet().stream()
                    .min(POINT_ORDER)
                    .orElseThrow();
            ArrayDeque<RegionalSettlementPlan.Point> queue = new ArrayDeque<>();
            ArrayList<UsableCell> component = new ArrayList<>();
            queue.add(first);
            while (!queue.isEmpty()) {
                RegionalSettlementPlan.Point point = queue.removeFirst();
                UsableCell cell = pending.remove(point);
                // A cell can be queued by more than one neighbour. Any copy after the first finds
                // it already removed and is skipped.
                if (cell == null) {
                    continue;
                }
                component.add(cell);
                int step = grid.gridStepBlocks();
                for (RegionalSettlementPlan.Point adjacent : List.of(
                        new RegionalSettlementPlan.Point(point.x() - step, point.z()),
                        new RegionalSettlementPlan.Point(point.x() + step, point.z()),
                        new RegionalSettlementPlan.Point(point.x(), point.z() - step),
                        new RegionalSettlementPlan.Point(point.x(), point.z() + step)
                )) {
                    // Only the four axis neighbours one grid step away are joined. Without a
                    // routing view every such neighbour joins. With a routing view, each
                    // undirected edge is certified at most once, through the cache.
                    if (pending.containsKey(adjacent)
                            && (routingView == null || certifiedEdges.computeIfAbsent(
                                    new CoarseEdgeKey(point, adjacent),
                                    edge -> safeC3CoarseEdge(routingView, point, adjacent)
                            ))
                    ) {
                        queue.add(adjacent);
                    }
                }
            }
            component.sort(CELL_ORDER);
            long nearest = component.stream()
                    .mapToLong(cell -> cell.point().squaredDistance(grid.preferredCapital()))
                    .min()
                    .orElseThrow();
            components.add(new Component(List.copyOf(component), nearest, component.getFirst().point()));
        }
        // An empty grid leaves no components, and the orElseThrow in selectLargestComponent then
        // throws.
        return selectLargestComponent(components);
    }

    private static Component largestCertifiedSiteComponent(
            ZoneGrid grid,
            RegionalGridRoutePlanner.CertifiedSiteComponents components
    ) {
        List<Component> ordered = certifiedSiteComponents(grid, components);
        return ordered.isEmpty() ? null : ordered.getFirst();
    }

    static List<List<UsableCell>> orderedC3CertifiedSiteComponents(
            ZoneGrid grid,
            RegionalGridRoutePlanner.CertifiedSiteComponents components
    ) {
        Objects.requireNonNull(components, "certified C3 site components");
        List<Component> ordered = certifiedSiteComponents(grid, components);
        // The single-component case only counts when one certified component holds every grid
        // cell.
        boolean singleCertifiedComponent = ordered.size() == 1
                && ordered.getFirst().cells().size() == grid.cells().size();
        if (!components.exhaustive() && !singleCertifiedComponent) {
            throw new IllegalArgumentException(
                    "ordered C3 component enumeration requires exhaustive or all-unified evidence"
            );
        }
        // Components below the minimum size are dropped, so the returned list can be empty.
        return ordered.stream()
                .filter(component -> component.cells().size() >= MINIMUM_CONNECTED_CANDIDATES)
                .map(Component::cells)
                .toList();
    }

    // Groups cells by certified component id (0 = unassigned) and orders them best first.
    private static List<Component> certifiedSiteComponents(
            ZoneGrid grid,
            RegionalGridRoutePlanner.CertifiedSiteComponents components
    ) {
        LinkedHashMap<Integer, ArrayList<UsableCell>> byComponent = new LinkedHashMap<>();
        for (UsableCell cell : grid.cells()) {
            int componentId = components.componentId(cell.point().x(), cell.point().z());
            if (componentId < 0) {
                throw new IllegalStateException("negative certified routing component id");
            }
            // Cells with component id 0 belong to no certified component and are left out
            // entirely.
            if (componentId == 0) {
                continue;
            }
            byComponent.computeIfAbsent(componentId, ignored -> new ArrayList<>()).add(cell);
        }
        ArrayList<Component> ordered = new ArrayList<>(byComponent.size());
        for (ArrayList<UsableCell> component : byComponent.values()) {
            component.sort(CELL_ORDER);
            long nearest = component.stream()
                    .mapToLong(cell -> cell.point().squaredDistance(grid.preferredCapital()))
                    .min()
                    .orElseThrow();
            ordered.add(new Component(
                    List.copyOf(component),
                    nearest,
                    component.getFirst().point()
            ));
        }
        // The reversed order puts the best component first. Two components can never tie
        // completely, because their first points are distinct cells.
        ordered.sort(C3_COMPONENT_SELECTION_ORDER.reversed());
        return List.copyOf(ordered);
    }

    private static Component selectLargestComponent(List<Component> components) {
        return components.stream()
                .max(C3_COMPONENT_SELECTION_ORDER)
                .orElseThrow();
    }

    /**
     * The message text says seven, which must stay in step with MINIMUM_CONNECTED_CANDIDATES.
     */
    private static PlanningException insufficientConnectedCandidates() {
        return new PlanningException(
                FailureCode.INSUFFICIENT_USABLE_SITE_CANDIDATES,
                -1,
                "the largest connected analytical land component has fewer than seven cells"
        );
    }

    // Walks an axis-aligned edge in routing steps; every sample must exist and stay within the
    // height difference limit of the previous one.
    static boolean safeC3CoarseEdge(
            RegionalGridRoutePlanner.RoutingGridView routingView,
            RegionalSettlementPlan.Point first,
            RegionalSettlementPlan.Point second
    ) {
        int directionX = Integer.compare(second.x(), first.x());
        int directionZ = Integer.compare(second.z(), first.z());
        // Only axis-aligned edges can be walked; a diagonal pair is never safe.
        if (directionX != 0 && directionZ != 0) {
            return false;
        }
        int routingStep = routingView.gridStepBlocks();
        RegionalSettlementPlan.Point previousPoint = first;
        UsableCell previous = routingView.sample(previousPoint);
        if (previous == null) {
            return false;
        }
        // Equal endpoints skip the walk and count as safe once the first sample exists. addExact
        // and multiplyExact throw rather than wrap near the int limits.
        while (!previousPoint.equals(second)) {
            previousPoint = new RegionalSettlementPlan.Point(
                    Math.addExact(previousPoint.x(), Math.multiplyExact(directionX, routingStep)),
                    Math.addExact(previousPoint.z(), Math.multiplyExact(directionZ, routingStep))
            );
            UsableCell next = routingView.sample(previousPoint);
            if (next == null) {
                return false;
            }
            // Only consecutive samples are compared, not the two ends. Four routing steps that
            // each rise 10 blocks pass, even though the total climb is 40. The difference is taken
            // in long so extreme surface heights cannot overflow.
            if (Math.abs((long) next.surfaceY() - previous.surfaceY())
                    > CERTIFIED_HEIGHT_DIFFERENCE_LIMIT) {
                return false;
            }
            previous = next;
        }
        return true;
    }

    public enum FailureCode {
        DENSITY_CAP_INSUFFICIENT,
        INSUFFICIENT_USABLE_SITE_CANDIDATES,
        TRADER_ENVELOPE_SEPARATION,
        LOCAL_ENVELOPE_CERTIFICATION,
        REGIONAL_GRAPH_DISCONNECTED,
        REGIONAL_ROUTE_BUDGET_EXCEEDED
    }

    record C3ConnectedComponentSelection(
            List<UsableCell> cells,
            boolean certifiedRoutingFallback,
            boolean exhaustive
    ) {
        C3ConnectedComponentSelection(
                List<UsableCell> cells,
                boolean certifiedRoutingFallback,
                boolean exhaustive
        ) {
            List<UsableCell> owned = cells == null ? List.of() : List.copyOf(cells);
            // A selection must hold at least seven cells. A selection that is not from the
            // certified fallback must be exhaustive. A null cell list becomes empty and is
            // rejected.
            if (owned.size() < MINIMUM_CONNECTED_CANDIDATES
                    || (!certifiedRoutingFallback && !exhaustive)) {
                throw new IllegalArgumentException(
                        "invalid C3 connected-component selection evidence"
                );
            }
            this.cells = owned;
            this.certifiedRoutingFallback = certifiedRoutingFallback;
            this.exhaustive = exhaustive;
        }
    }

    record C3Coverage(int maximumDistanceBlocks, RegionalSettlementPlan.Point farthest) {}

    private record C3Placement(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Location location
    ) {}

}
