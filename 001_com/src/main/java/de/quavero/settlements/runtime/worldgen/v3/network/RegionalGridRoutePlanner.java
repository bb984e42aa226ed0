package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Routes a regional road over a routing grid: an A* search over the four grid neighbours one
 * grid step apart, where a step exists when both cells sample and the view lets the step pass.
 * A search that exhausts the reachable cells without the target proves the pair disconnected and
 * returns the cut (the reached cells' boundary); one that runs out of budget proves nothing.
 */
public final class RegionalGridRoutePlanner {
    private static final int[][] STEPS = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};

    private RegionalGridRoutePlanner() {
    }

    /** The grid a route is searched on. */
    public interface RoutingGridView {
        int gridStepBlocks();

        /** The cell at a grid point, or null where no road may go. */
        DynamicRegionalPlanner.UsableCell sample(RegionalSettlementPlan.Point point);

        /** Counts the changes of the view's routing authority; a fixed view stays at 0. */
        default long routingAuthorityRevision() {
            return 0L;
        }

        /** The surface height at a block point, or Long.MIN_VALUE where the view has no cell. */
        default long sampleSurfaceY(int x, int z) {
            DynamicRegionalPlanner.UsableCell cell = sample(new RegionalSettlementPlan.Point(x, z));
            return cell == null ? Long.MIN_VALUE : cell.surfaceY();
        }

        /** Whether a road may take one grid step, on one axis, between two sampled points. */
        default boolean allowsStep(int fromX, int fromZ, int toX, int toZ) {
            long dx = Math.abs((long) toX - fromX);
            long dz = Math.abs((long) toZ - fromZ);
            return dx + dz == gridStepBlocks() && (dx == 0 || dz == 0)
                    && sampleSurfaceY(fromX, fromZ) != Long.MIN_VALUE && sampleSurfaceY(toX, toZ) != Long.MIN_VALUE;
        }

        default boolean allowsStep(RegionalSettlementPlan.Point from, RegionalSettlementPlan.Point to) {
            return allowsStep(from.x(), from.z(), to.x(), to.z());
        }

        /** Checks a found route against the view's current authority; a plain view accepts every route. */
        default RouteSeal seal(Route route) {
            return RouteSeal.accept(route);
        }

        /**
         * Groups the given cells into components linked by allowed routing steps whose height
         * difference stays within the limit; null where the view cannot certify components.
         */
        default CertifiedSiteComponents certifiedSiteComponents(List<DynamicRegionalPlanner.UsableCell> cells,
                                                                int heightDifferenceLimit, int connectorLimit) {
            return components(this, cells, heightDifferenceLimit);
        }
    }

    /** A view whose passable steps only ever grow and hold both ways. */
    public interface MonotoneUndirectedRoutingGridView extends RoutingGridView {
    }

    /** A monotone view that counts its changes; equal revisions answer every query equally. */
    public interface RevisionStableUndirectedRoutingGridView extends MonotoneUndirectedRoutingGridView {
    }

    public enum RouteFailureCode {
        /** An endpoint does not sample. */
        ENDPOINT_OUTSIDE_USABLE_GRID,
        /** Every reachable cell was expanded without reaching the target. */
        NO_USABLE_ROUTE,
        /** The expansion budget ran out first. */
        EXPANSION_BUDGET_EXCEEDED
    }

    /** The grid points of a route, start to end, with the cells' surface heights and the work spent. */
    public record Route(List<RegionalSettlementPlan.Point> centerLine, List<Integer> naturalFirstAirY,
                        int centerlineLengthBlocks, long weightedCost, int expansions) {
        public Route {
            centerLine = List.copyOf(centerLine);
            naturalFirstAirY = List.copyOf(naturalFirstAirY);
            if (centerLine.isEmpty() || centerLine.size() != naturalFirstAirY.size() || expansions < 0
                    || weightedCost < centerlineLengthBlocks) {
                throw new IllegalArgumentException("regional route lists differ, are empty or cost less than their length");
            }
        }
    }

    /** The outcome of sealing a route against a view's authority. */
    public record RouteSeal(boolean accepted, Route route, boolean authorityChanged, String rejectionReason) {
        public static RouteSeal accept(Route route) {
            return new RouteSeal(true, Objects.requireNonNull(route, "sealed route"), false, "");
        }

        public static RouteSeal reject(boolean authorityChanged, String reason) {
            return new RouteSeal(false, null, authorityChanged, Objects.requireNonNull(reason, "seal rejection"));
        }
    }

    /**
     * The cells a complete failed search reached from the source: no passable step leaves them,
     * so every road to the target must cross what is outside them.
     */
    public record ReachabilityCutWitness(RegionalSettlementPlan.Point source, RegionalSettlementPlan.Point target,
                                         int gridStepBlocks, long[] reachedKeys) {
        public ReachabilityCutWitness {
            reachedKeys = reachedKeys.clone();
            java.util.Arrays.sort(reachedKeys);
        }

        public static long canonicalPointKey(int x, int z) {
            return ((long) x << 32) ^ (z & 0xffffffffL);
        }

        public boolean contains(RegionalSettlementPlan.Point point) {
            return java.util.Arrays.binarySearch(reachedKeys, canonicalPointKey(point.x(), point.z())) >= 0;
        }

        public int pointCount() {
            return reachedKeys.length;
        }

        public long pointKeyAt(int index) {
            return reachedKeys[index];
        }

        public long[] canonicalPointKeys() {
            return reachedKeys.clone();
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof ReachabilityCutWitness witness && source.equals(witness.source)
                    && target.equals(witness.target) && gridStepBlocks == witness.gridStepBlocks
                    && java.util.Arrays.equals(reachedKeys, witness.reachedKeys);
        }

        @Override
        public int hashCode() {
            return Objects.hash(source, target, gridStepBlocks, java.util.Arrays.hashCode(reachedKeys));
        }
    }

    /** Component ids per point (1-based; 0 for a point in no component) and whether every cell was settled. */
    public record CertifiedSiteComponents(Map<Long, Integer> componentIds, boolean exhaustive) {
        public CertifiedSiteComponents {
            componentIds = Map.copyOf(componentIds);
        }

        public int componentId(int x, int z) {
            return componentIds.getOrDefault(ReachabilityCutWitness.canonicalPointKey(x, z), 0);
        }
    }

    public static final class RouteException extends RuntimeException {
        private final RouteFailureCode code;
        private final int expansions;
        private final ReachabilityCutWitness reachabilityCutWitness;

        RouteException(RouteFailureCode code, int expansions, ReachabilityCutWitness witness, String message) {
            super(message);
            this.code = code;
            this.expansions = expansions;
            this.reachabilityCutWitness = witness;
        }

        public RouteFailureCode code() {
            return code;
        }

        public int expansions() {
            return expansions;
        }

        /** The cut of a NO_USABLE_ROUTE failure; null for the other codes. */
        public ReachabilityCutWitness reachabilityCutWitness() {
            return reachabilityCutWitness;
        }
    }

    /** Thrown when a revision-stable view changed while a search relied on earlier observations. */
    public static final class RoutingAuthorityChangedException extends RuntimeException {
        RoutingAuthorityChangedException(String message) {
            super(message);
        }
    }

    /**
     * Remembers, for one revision of a stable view, the complete source components that failed
     * searches proved, so later pairs inside one and outside it are known disconnected.
     */
    public static final class GraphObservationWorkspace {
        private final RevisionStableUndirectedRoutingGridView view;
        private final long maximumRetainedCells;
        private final long maximumExpansions;
        private final long revision;
        private final List<Set<RegionalSettlementPlan.Point>> completeComponents = new ArrayList<>();
        private long retainedCells;
        private long spentExpansions;
        private long lookups;
        private long hits;
        private long searches;

        GraphObservationWorkspace(RevisionStableUndirectedRoutingGridView view, long maximumRetainedCells,
                                  long maximumExpansions) {
            this.view = Objects.requireNonNull(view, "observed routing view");
            this.maximumRetainedCells = maximumRetainedCells;
            this.maximumExpansions = maximumExpansions;
            this.revision = view.routingAuthorityRevision();
        }

        public RevisionStableUndirectedRoutingGridView view() {
            return view;
        }

        public int retainedReachabilityCutCount() {
            return completeComponents.size();
        }

        public long reachabilityCutLookups() {
            return lookups;
        }

        public long reachabilityCutHits() {
            return hits;
        }

        public long observedAStarSearches() {
            return searches;
        }

        private void requireRevision() {
            if (view.routingAuthorityRevision() != revision) {
                throw new RoutingAuthorityChangedException("routing view changed under its observation workspace");
            }
        }

        private void retain(Set<RegionalSettlementPlan.Point> component, int expansions) {
            spentExpansions += expansions;
            if (retainedCells + component.size() <= maximumRetainedCells && spentExpansions <= maximumExpansions) {
                completeComponents.add(Set.copyOf(component));
                retainedCells += component.size();
            }
        }
    }

    public static GraphObservationWorkspace observations(RevisionStableUndirectedRoutingGridView view,
                                                         long maximumRetainedCells, long maximumExpansions) {
        return new GraphObservationWorkspace(view, maximumRetainedCells, maximumExpansions);
    }

    /** True when an earlier complete search put exactly one of the two points in its component. */
    public static boolean knownDisconnected(GraphObservationWorkspace workspace, RegionalSettlementPlan.Point source,
                                            RegionalSettlementPlan.Point target) {
        workspace.requireRevision();
        workspace.lookups++;
        for (Set<RegionalSettlementPlan.Point> component : workspace.completeComponents) {
            if (component.contains(source) != component.contains(target)) {
                workspace.hits++;
                return true;
            }
        }
        return false;
    }

    /** As plan, and a disconnected result's complete source component is kept in the workspace. */
    public static Route planRetainingCompleteSourceComponent(GraphObservationWorkspace workspace,
                                                             RegionalSettlementPlan.Point source,
                                                             RegionalSettlementPlan.Point target, int expansionBudget) {
        workspace.requireRevision();
        workspace.searches++;
        try {
            return plan(workspace.view, source, target, expansionBudget);
        } catch (RouteException exception) {
            workspace.requireRevision();
            ReachabilityCutWitness witness = exception.reachabilityCutWitness();
            if (witness != null) {
                Set<RegionalSettlementPlan.Point> component = new HashSet<>();
                for (long key : witness.reachedKeys()) {
                    component.add(new RegionalSettlementPlan.Point((int) (key >> 32), (int) key));
                }
                workspace.retain(component, exception.expansions());
            }
            throw exception;
        }
    }

    /**
     * Finds the shortest grid route from source to target (Manhattan steps; ties broken by the
     * point order, so equal inputs give equal routes).
     */
    public static Route plan(RoutingGridView view, RegionalSettlementPlan.Point source,
                             RegionalSettlementPlan.Point target, int expansionBudget) {
        Objects.requireNonNull(view, "routing view");
        int step = view.gridStepBlocks();
        if (step <= 0 || expansionBudget < 0) {
            throw new IllegalArgumentException("routing needs a positive grid step and a budget");
        }
        DynamicRegionalPlanner.UsableCell start = view.sample(source);
        DynamicRegionalPlanner.UsableCell goal = view.sample(target);
        if (start == null || goal == null) {
            throw new RouteException(RouteFailureCode.ENDPOINT_OUTSIDE_USABLE_GRID, 0, null,
                    "route endpoint does not sample: " + (start == null ? source : target));
        }
        Map<RegionalSettlementPlan.Point, RegionalSettlementPlan.Point> parent = new HashMap<>();
        Map<RegionalSettlementPlan.Point, Long> cost = new HashMap<>();
        Set<RegionalSettlementPlan.Point> closed = new HashSet<>();
        PriorityQueue<Node> open = new PriorityQueue<>();
        cost.put(source, 0L);
        open.add(new Node(source, heuristic(source, target), 0L));
        int expansions = 0;
        while (!open.isEmpty()) {
            Node node = open.poll();
            if (!closed.add(node.point())) {
                continue;
            }
            if (node.point().equals(target)) {
                return route(view, parent, target, expansions);
            }
            if (expansions >= expansionBudget) {
                throw new RouteException(RouteFailureCode.EXPANSION_BUDGET_EXCEEDED, expansions, null,
                        "regional route search exceeded " + expansionBudget + " expansions");
            }
            expansions++;
            for (int[] direction : STEPS) {
                RegionalSettlementPlan.Point next = new RegionalSettlementPlan.Point(
                        Math.addExact(node.point().x(), direction[0] * step),
                        Math.addExact(node.point().z(), direction[1] * step));
                if (closed.contains(next)) {
                    continue;
                }
                if (!view.allowsStep(node.point(), next)) {
                    continue;
                }
                long nextCost = node.cost() + step;
                Long known = cost.get(next);
                if (known == null || nextCost < known) {
                    cost.put(next, nextCost);
                    parent.put(next, node.point());
                    open.add(new Node(next, nextCost + heuristic(next, target), nextCost));
                }
            }
        }
        long[] reached = new long[closed.size()];
        int index = 0;
        for (RegionalSettlementPlan.Point point : closed) {
            reached[index++] = ReachabilityCutWitness.canonicalPointKey(point.x(), point.z());
        }
        throw new RouteException(RouteFailureCode.NO_USABLE_ROUTE, expansions,
                new ReachabilityCutWitness(source, target, step, reached),
                "regional route target is not reachable from its source");
    }

    private static Route route(RoutingGridView view, Map<RegionalSettlementPlan.Point, RegionalSettlementPlan.Point> parent,
                               RegionalSettlementPlan.Point target, int expansions) {
        ArrayList<RegionalSettlementPlan.Point> points = new ArrayList<>();
        for (RegionalSettlementPlan.Point point = target; point != null; point = parent.get(point)) {
            points.add(point);
        }
        Collections.reverse(points);
        ArrayList<Integer> ground = new ArrayList<>(points.size());
        long length = 0;
        for (int index = 0; index < points.size(); index++) {
            ground.add(view.sample(points.get(index)).surfaceY());
            if (index > 0) {
                length += Math.abs((long) points.get(index).x() - points.get(index - 1).x())
                        + Math.abs((long) points.get(index).z() - points.get(index - 1).z());
            }
        }
        // Each step costs its length plus eight per block of height change, as the gateway stubs are charged.
        long weighted = length;
        for (int index = 1; index < ground.size(); index++) {
            weighted += 8L * Math.abs((long) ground.get(index) - ground.get(index - 1));
        }
        return new Route(points, ground, Math.toIntExact(length), weighted, expansions);
    }

    /** Connected components of the cells over passable steps, numbered from 1 in the cells' order. */
    static CertifiedSiteComponents components(RoutingGridView view, List<DynamicRegionalPlanner.UsableCell> cells,
                                              int heightDifferenceLimit) {
        Map<Long, Integer> ids = new HashMap<>();
        int step = view.gridStepBlocks();
        int next = 0;
        for (DynamicRegionalPlanner.UsableCell first : cells) {
            long firstKey = ReachabilityCutWitness.canonicalPointKey(first.point().x(), first.point().z());
            if (ids.containsKey(firstKey) || view.sample(first.point()) == null) {
                continue;
            }
            int id = ++next;
            ArrayDeque<DynamicRegionalPlanner.UsableCell> queue = new ArrayDeque<>();
            ids.put(firstKey, id);
            queue.add(first);
            while (!queue.isEmpty()) {
                DynamicRegionalPlanner.UsableCell cell = queue.poll();
                for (int[] direction : STEPS) {
                    RegionalSettlementPlan.Point point = new RegionalSettlementPlan.Point(
                            cell.point().x() + direction[0] * step, cell.point().z() + direction[1] * step);
                    DynamicRegionalPlanner.UsableCell neighbour = view.sample(point);
                    long key = ReachabilityCutWitness.canonicalPointKey(point.x(), point.z());
                    if (neighbour != null && !ids.containsKey(key) && view.allowsStep(cell.point(), point)
                            && Math.abs(neighbour.surfaceY() - cell.surfaceY()) <= heightDifferenceLimit) {
                        ids.put(key, id);
                        queue.add(neighbour);
                    }
                }
            }
        }
        return new CertifiedSiteComponents(ids, true);
    }

    private static long heuristic(RegionalSettlementPlan.Point from, RegionalSettlementPlan.Point to) {
        return Math.abs((long) to.x() - from.x()) + Math.abs((long) to.z() - from.z());
    }

    private record Node(RegionalSettlementPlan.Point point, long estimate, long cost) implements Comparable<Node> {
        @Override
        public int compareTo(Node other) {
            int order = Long.compare(estimate, other.estimate);
            if (order == 0) {
                order = Integer.compare(point.x(), other.point.x());
            }
            return order != 0 ? order : Integer.compare(point.z(), other.point.z());
        }
    }
}
