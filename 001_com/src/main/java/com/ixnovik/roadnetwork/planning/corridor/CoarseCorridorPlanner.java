/*
 * Plans a coarse road or trail corridor between two grid cells over a terrain snapshot and returns
 * either a verified corridor or a failure code with work counters. `plan` checks the inputs, works
 * out the octile base length and tries corridor variants in a fixed order. The primary surface
 * variant is a straight-line check (`validateDirect`); each other variant runs a bounded
 * multi-criteria label search (`search`). Both walk cells through `transition`, which enforces
 * terrain, bridge, tunnel and grade rules. One `MutableReceipt` is shared across all variants, so
 * the expansion, queue and neighbour budgets are spent cumulatively rather than per variant.
 */
package com.ixnovik.roadnetwork.planning.corridor;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.SegmentType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.PriorityQueue;

/** Deterministic bounded generator. Unknown terrain is an obstacle, not permission. */
public final class CoarseCorridorPlanner {
    /**
     * Upper bound on non-dominated labels kept for one search state; `addLabel` refuses a new
     * label once this many survive, counting it in `labelsRejectedAtCap`.
     */
    public static final int HARD_MAX_LABELS_PER_STATE = 16;
    /**
     * Bit flags in `SearchState.engineeringMask`; a state sets `BRIDGE_MASK` once the path has
     * entered water or a ravine and `TUNNEL_MASK` once it has entered a mountain.
     */
    private static final int BRIDGE_MASK = 0b01, TUNNEL_MASK = 0b10;
    /**
     * The four axis moves only, so every search step is axis-aligned; their order fixes neighbour
     * generation order and therefore the sequence numbers used as the final queue tie-break.
     */
    private static final int[][] DIRECTIONS = {{-1, 0}, {0, -1}, {0, 1}, {1, 0}};
    /**
     * Order in which road-class routes try variants; the first variant that yields an accepted
     * path wins, so cheaper surface options are preferred over engineered ones.
     */
    private static final List<CoarseCorridorVariant> ROAD_VARIANTS = List.of(
            CoarseCorridorVariant.PRIMARY_SURFACE, CoarseCorridorVariant.ALTERNATIVE_SURFACE,
            CoarseCorridorVariant.BRIDGE, CoarseCorridorVariant.TUNNEL,
            CoarseCorridorVariant.COMPOSITE, CoarseCorridorVariant.TRAIL);

    public CoarseCorridorResult plan(String routeId, RoadClass roadClass, CoarseCellKey start,
                                     CoarseCellKey end, CoarseTerrainSnapshot terrain,
                                     CoarseCorridorLimits limits) {
        // Malformed arguments throw, while planning problems below are reported as a rejected
        // result carrying the receipt gathered so far.
        requireRouteId(routeId); Objects.requireNonNull(roadClass, "roadClass");
        Objects.requireNonNull(start, "start"); Objects.requireNonNull(end, "end");
        Objects.requireNonNull(terrain, "terrain"); Objects.requireNonNull(limits, "limits");
        MutableReceipt receipt = new MutableReceipt();
        if (roadClass == RoadClass.NONE) return rejected(CoarseCorridorFailure.ROAD_CLASS_NONE, receipt);
        // `terrain.cell` returns an Optional; a cell absent from the snapshot is treated as a
        // missing endpoint.
        CoarseTerrainCell startCell = terrain.cell(start).orElse(null);
        CoarseTerrainCell endCell = terrain.cell(end).orElse(null);
        if (startCell == null || endCell == null) return rejected(
                CoarseCorridorFailure.ENDPOINT_MISSING, receipt);
        // Identical endpoints and endpoints that are not safe land (surface or cut/fill with
        // `surfaceSafe`) are rejected before any search work is spent.
        if (start.equals(end) || !isLand(startCell) || !isLand(endCell)) return rejected(
                CoarseCorridorFailure.ENDPOINT_UNSAFE, receipt);
        final long baseLength;
        // Overflow while computing the octile length is mapped to the length limit failure rather
        // than the generic overflow failure.
        try { baseLength = octileLength(start, end, terrain.spacingBlocks()); }
        catch (ArithmeticException tooLong) { return rejected(CoarseCorridorFailure.ROUTE_LENGTH_LIMIT, receipt); }
        // A non-positive base length (possible only from a non-positive spacing, since equal
        // endpoints are already rejected) or one above the route cap ends planning here.
        if (baseLength <= 0 || baseLength > limits.maxRouteLengthBlocks()) return rejected(
                CoarseCorridorFailure.ROUTE_LENGTH_LIMIT, receipt);
        // Trail routes try only the trail variant; every other class tries all six road variants
        // in `ROAD_VARIANTS` order.
        List<CoarseCorridorVariant> variants = roadClass == RoadClass.TRAIL
                ? List.of(CoarseCorridorVariant.TRAIL) : ROAD_VARIANTS;
        try {
            for (CoarseCorridorVariant variant : variants) {
                receipt.variantsAttempted++;
                SearchOutcome outcome = variant == CoarseCorridorVariant.PRIMARY_SURFACE
                        ? validateDirect(start, end, variant, terrain, limits, baseLength, receipt)
                        : search(start, end, variant, terrain, limits, baseLength, receipt);
                // A budget failure in any variant stops the whole plan, because the shared receipt
                // counters are already at their limits and later variants could not do any work.
                if (outcome.failure == SearchFailure.BUDGET) return rejected(
                        CoarseCorridorFailure.WORK_BUDGET_EXCEEDED, receipt);
                // Paths are re-checked by terrain kind along the cells, independent of the search
                // mask; a path that uses the wrong mix of bridges and tunnels for this variant
                // moves on to the next variant.
                if (outcome.path == null || !usesRequiredEngineering(outcome.path, variant, terrain)) continue;
                List<CoarseCorridorStep> steps = steps(outcome.path, variant, terrain);
                // The receipt is frozen once, with the final step count, and the same snapshot is
                // stored both in the corridor and in the result.
                CoarseCorridorReceipt frozen = receipt.freeze(steps.size());
                VerifiedCoarseCorridor corridor = new VerifiedCoarseCorridor(routeId,
                        terrain.dimension(), roadClass, variant, terrain.rootSha256(),
                        limits.rootSha256(), steps, outcome.lengthBlocks, outcome.cost, frozen,
                        new VerifiedIssue());
                return new CoarseCorridorResult(Optional.of(corridor), CoarseCorridorFailure.NONE, frozen);
            }
        } catch (ArithmeticException impossiblyLarge) {
            return rejected(CoarseCorridorFailure.COST_OVERFLOW, receipt);
        }
        return rejected(CoarseCorridorFailure.NO_SAFE_ROUTE, receipt);
    }

    /**
     * Accepts only an axis-aligned straight line, checking it one cell at a time with the same
     * `transition` rules as the search. The budget here is the base length itself, so any detour
     * is impossible by construction.
     */
    private static SearchOutcome validateDirect(CoarseCellKey start, CoarseCellKey end,
            CoarseCorridorVariant variant, CoarseTerrainSnapshot terrain,
            CoarseCorridorLimits limits, long budget, MutableReceipt receipt) {
        // Diagonal endpoint pairs cannot form a straight axis line, so the direct variant does not
        // apply to them.
        if (start.x() != end.x() && start.z() != end.z()) return SearchOutcome.noPath();
        // A null line means the straight run would exceed `maxPathCells`.
        List<CoarseCellKey> line = directLine(start, end, limits.maxPathCells());
        if (line == null) return SearchOutcome.noPath();
        SearchState state = SearchState.land(start, 0);
        // Intervention counting starts with the start cell's own interventions, matching the
        // initial node in `search`.
        long length = 0, interventions = terrain.cell(start).orElseThrow().interventionCells(), cost = 0;
        if (interventions > limits.maxInterventionCells()) return SearchOutcome.noPath();
        for (int i = 1; i < line.size(); i++) {
            CoarseCellKey previous = line.get(i - 1);
            CoarseCellKey key = line.get(i);
            int dx = Integer.compare(key.x(), previous.x());
            int dz = Integer.compare(key.z(), previous.z());
            // Each step counts as one neighbour check against the shared receipt budget, exceeding
            // it reports a budget failure and not merely no path.
            if (++receipt.neighbourChecks > limits.maxNeighbourChecks()) return SearchOutcome.budget();
            // `i > 1` says the current cell has a predecessor; at `i == 1` the current cell is the
            // start, so a tunnel cannot open directly from the route start and leave it as a
            // portal.
            Transition transition = transition(state, key, dx, dz, variant, terrain, limits, i > 1);
            if (transition == null) return SearchOutcome.noPath();
            receipt.costEvaluations++;
            length = Math.addExact(length, transition.lengthBlocks);
            interventions = Math.addExact(interventions, transition.interventionCells);
            if (length > budget || length > limits.maxRouteLengthBlocks()
                    || interventions > limits.maxInterventionCells()) return SearchOutcome.noPath();
            cost = Math.addExact(cost, transition.cost);
            state = transition.state;
        }
        // The walk must end on land at the end cell with no engineering bits set for the primary
        // variant; ending inside an obstacle run is rejected.
        return state.obstacle == Obstacle.NONE && state.key.equals(end)
                && requiredEngineeringUsed(variant, state.engineeringMask)
                ? SearchOutcome.accepted(line, length, cost) : SearchOutcome.noPath();
    }

    /**
     * Best-first label search ordered by cost, then length, then interventions, then state, then
     * sequence, which makes the result deterministic. Each state keeps a list of mutually
     * non-dominated labels; labels dominated later stay in the queue but are skipped when polled.
     */
    private static SearchOutcome search(CoarseCellKey start, CoarseCellKey end,
            CoarseCorridorVariant variant, CoarseTerrainSnapshot terrain,
            CoarseCorridorLimits limits, long baseLength, MutableReceipt receipt) {
        // Bridge, tunnel and composite variants may use the full route cap; alternative surface
        // and trail are held to a permille of the base length.
        long budget = maximumLength(variant, baseLength, limits);
        Comparator<SearchNode> ordering = Comparator.comparingLong((SearchNode n) -> n.cost)
                .thenComparingLong(n -> n.lengthBlocks).thenComparingLong(n -> n.interventionCells)
                .thenComparing(n -> n.state).thenComparingLong(n -> n.sequence);
        PriorityQueue<SearchNode> queue = new PriorityQueue<>(ordering);
        Map<SearchState, List<SearchNode>> labels = new HashMap<>();
        long sequence = 0;
        long startInterventions = terrain.cell(start).orElseThrow().interventionCells();
        SearchNode initial = new SearchNode(sequence++, SearchState.land(start, 0), 0, 0,
                startInterventions, 1, null);
        // A start cell that already exceeds the intervention cap can never yield a path.
        if (startInterventions > limits.maxInterventionCells()) return SearchOutcome.noPath();
        // Checked against the cumulative receipt, so an earlier variant may have consumed the
        // whole queue budget.
        if (receipt.queuedStates >= limits.maxQueuedStates()) return SearchOutcome.budget();
        addLabel(initial, labels, queue, receipt); receipt.queuedStates++;
        receipt.peakQueueSize = Math.max(receipt.peakQueueSize, queue.size());
        while (!queue.isEmpty()) {
            SearchNode node = queue.remove();
            List<SearchNode> stateLabels = labels.get(node.state);
            // `contains` uses identity because `SearchNode` does not override `equals`, so a node
            // removed from its state's label list by a dominating label is stale and skipped.
            if (stateLabels == null || !stateLabels.contains(node)) continue;
            // Only live labels count toward the expansion budget.
            if (receipt.expandedStates >= limits.maxExpandedStates()) return SearchOutcome.budget();
            receipt.expandedStates++;
            if (node.state.obstacle == Obstacle.NONE && node.state.key.equals(end)) {
                // A goal label with the wrong engineering mix is neither accepted nor expanded;
                // other labels for the same cell may still carry the right mask.
                if (!requiredEngineeringUsed(variant, node.state.engineeringMask)) continue;
                return SearchOutcome.accepted(reconstruct(node), node.lengthBlocks, node.cost);
            }
            for (int[] direction : DIRECTIONS) {
                if (receipt.neighbourChecks >= limits.maxNeighbourChecks()) return SearchOutcome.budget();
                receipt.neighbourChecks++;
                final CoarseCellKey key;
                // Coordinates that overflow, or that `CoarseCellKey` rejects with
                // `IllegalArgumentException`, are simply not neighbours.
                try { key = new CoarseCellKey(Math.addExact(node.state.key.x(), direction[0]),
                        Math.addExact(node.state.key.z(), direction[1])); }
                catch (IllegalArgumentException | ArithmeticException outside) { continue; }
                Transition transition = transition(node.state, key, direction[0], direction[1],
                        variant, terrain, limits, node.previous != null);
                if (transition == null) continue;
                receipt.costEvaluations++;
                long length = Math.addExact(node.lengthBlocks, transition.lengthBlocks);
                long interventions = Math.addExact(node.interventionCells, transition.interventionCells);
                // `pathCells` counts the cells on the path so far; a node already at
                // `maxPathCells` cannot grow, so reconstructed paths never exceed that many cells.
                if (length > budget || interventions > limits.maxInterventionCells()
                        || node.pathCells >= limits.maxPathCells()) continue;
                long cost = Math.addExact(node.cost, transition.cost);
                SearchNode next = new SearchNode(sequence++, transition.state, cost, length,
                        interventions, node.pathCells + 1, node);
                // Once the queue budget is used up, a label that existing labels dominate is
                // dropped harmlessly, but a genuinely new label that cannot be queued turns the
                // search into a budget failure rather than a silent incomplete result.
                if (receipt.queuedStates >= limits.maxQueuedStates()) {
                    if (!isDominated(next, labels.get(next.state), receipt)) return SearchOutcome.budget();
                    continue;
                }
                // `addLabel` returns false for dominated or capped candidates, which then never
                // count as queued.
                if (addLabel(next, labels, queue, receipt)) {
                    receipt.queuedStates++;
                    receipt.peakQueueSize = Math.max(receipt.peakQueueSize, queue.size());
                }
            }
        }
        return SearchOutcome.noPath();
    }

    /**
     * Computes the state and cost of one move, or null if the move is forbidden. From land, the
     * move may go to land, enter a bridge run, or enter a tunnel run. Inside a run, the move must
     * keep the entry direction and either extend the run or exit onto a safe land anchor within
     * the length limits. Every allowed move must also pass the grade check.
     */
    private static Transition transition(SearchState state, CoarseCellKey key, int dx, int dz,
            CoarseCorridorVariant variant, CoarseTerrainSnapshot terrain,
            CoarseCorridorLimits limits, boolean hasPredecessor) {
        CoarseTerrainCell current = terrain.cell(state.key).orElse(null);
        CoarseTerrainCell next = terrain.cell(key).orElse(null);
        // Protected and unknown cells are always impassable, and so is any cell the snapshot
        // lacks.
        if (current == null || next == null || next.kind() == CoarseTerrainKind.PROTECTED
                || next.kind() == CoarseTerrainKind.UNKNOWN) return null;
        int spacing = terrain.spacingBlocks();
        // Both search and the direct check move only along axes, so in practice this is always the
        // straight spacing.
        long step = stepLength(spacing, dx, dz);
        final SearchState resulting;
        if (state.obstacle == Obstacle.NONE) {
            // Land-to-land keeps the mask, so engineering used earlier is remembered until the
            // goal check.
            if (isLand(next)) resulting = SearchState.land(key, state.engineeringMask);
            else if (isBridge(next) && allowsBridge(variant) && current.transitionAnchorSafe()
                    && validBridgeCell(next, limits) && step <= limits.maxBridgeLengthBlocks()) {
                // The entry move starts a run of one cell and locks the run direction to this
                // move.
                resulting = new SearchState(key, obstacle(next.kind()), dx, dz, 1,
                        state.engineeringMask | BRIDGE_MASK);
            } else if (next.kind() == CoarseTerrainKind.MOUNTAIN && hasPredecessor
                    && allowsTunnel(variant) && current.transitionAnchorSafe()
                    && validTunnelCell(next, limits) && step <= limits.maxTunnelLengthBlocks()) {
                resulting = new SearchState(key, Obstacle.MOUNTAIN, dx, dz, 1,
                        state.engineeringMask | TUNNEL_MASK);
            } else return null;
        } else {
            // Runs are straight: any turn inside a bridge or tunnel is refused.
            if (dx != state.dx || dz != state.dz) return null;
            if (matchesObstacle(next.kind(), state.obstacle)) {
                int runCells = Math.addExact(state.runCells, 1);
                // Run length is cells times step length; for example four water cells at spacing
                // 16 give 64, which must not exceed `maxBridgeLengthBlocks`.
                long runLength = Math.multiplyExact(runCells, stepLength(spacing, state.dx, state.dz));
                if (state.obstacle == Obstacle.MOUNTAIN
                        ? !validTunnelCell(next, limits) || runLength > limits.maxTunnelLengthBlocks()
                        : !validBridgeCell(next, limits) || runLength > limits.maxBridgeLengthBlocks()) return null;
                resulting = new SearchState(key, state.obstacle, dx, dz, runCells, state.engineeringMask);
            } else {
                if (!isLand(next) || !next.transitionAnchorSafe()) return null;
                // The exit step is counted too, so a three-cell bridge at spacing 16 spans (3 + 1)
                // × 16 = 64 blocks between anchors.
                long runLength = Math.multiplyExact(Math.addExact(state.runCells, 1),
                        stepLength(spacing, state.dx, state.dz));
                if (state.obstacle == Obstacle.MOUNTAIN
                        ? runLength > limits.maxTunnelLengthBlocks()
                        : runLength > limits.maxBridgeLengthBlocks()) return null;
                // Walks back `runCells` steps from the last obstacle cell to the land anchor the
                // run was entered from; for a run of 3 heading +x ending at x=10, the anchor is at
                // x=7.
                CoarseCellKey start = new CoarseCellKey(Math.subtractExact(state.key.x(),
                        Math.multiplyExact(state.dx, state.runCells)), Math.subtractExact(
                        state.key.z(), Math.multiplyExact(state.dz, state.runCells)));
                CoarseTerrainCell startCell = terrain.cell(start).orElse(null);
                if (startCell == null || !isLand(startCell) || !startCell.transitionAnchorSafe()) return null;
                // Bridges also need both anchors within the bearing height limit; tunnels skip
                // this check.
                if (state.obstacle != Obstacle.MOUNTAIN && Math.abs((long) startCell.routeY()
                        - next.routeY()) > limits.maxBearingHeightDifferenceBlocks()) return null;
                resulting = SearchState.land(key, state.engineeringMask);
            }
        }
        int maxGrade = variant == CoarseCorridorVariant.TRAIL ? limits.maxTrailGradePermille()
                : limits.maxRoadGradePermille();
        // Grade applies to every move, including inside runs; for example with step 16 and 125
        // permille, a rise of 2 passes (2000 ≤ 2000) and a rise of 3 fails.
        if (!gradeWithin(current.routeY(), next.routeY(), step, maxGrade)) return null;
        long cost = transitionCost(next, step, current.routeY(), state.obstacle, resulting, limits);
        return new Transition(resulting, step, next.interventionCells(), cost);
    }

    /**
     * Weighted sum of step length, height change from the current cell and the target cell's
     * interventions, plus an engineering surcharge per block. For example step 16, length weight
     * 10, rise 2 at weight 5 and one intervention at weight 20 give 160 + 10 + 20 = 190, and a
     * bridge weight of 3 adds 48 for 238.
     */
    private static long transitionCost(CoarseTerrainCell cell, long step, int referenceY,
                                       Obstacle previous, SearchState newState,
                                       CoarseCorridorLimits limits) {
        long value = Math.addExact(Math.addExact(
                Math.multiplyExact(step, limits.lengthWeight()),
                Math.multiplyExact(Math.abs((long) cell.routeY() - referenceY), limits.elevationWeight())),
                Math.multiplyExact(cell.interventionCells(), limits.interventionWeight()));
        // On entry the new obstacle is charged; on continue and exit the previous obstacle is, so
        // the exit step onto land still pays the bridge or tunnel surcharge.
        Obstacle transitionedObstacle = previous == Obstacle.NONE ? newState.obstacle : previous;
        if (transitionedObstacle == Obstacle.WATER || transitionedObstacle == Obstacle.RAVINE) {
            value = Math.addExact(value, Math.multiplyExact(step, limits.bridgeWeight()));
        } else if (transitionedObstacle == Obstacle.MOUNTAIN) {
            value = Math.addExact(value, Math.multiplyExact(step, limits.tunnelWeight()));
        }
        return value;
    }

    /**
     * A bridge cell must be water or ravine, meet the clearance minimum and have both supports and
     * pillar zones verified.
     */
    private static boolean validBridgeCell(CoarseTerrainCell cell, CoarseCorridorLimits limits) {
        return isBridge(cell) && cell.bridgeClearanceBlocks() >= limits.minimumBridgeClearanceBlocks()
                && cell.bridgeSupportsVerified() && cell.bridgePillarZonesVerified();
    }

    /**
     * A tunnel cell must be mountain with at least the minimum cover above it.
     */
    private static boolean validTunnelCell(CoarseTerrainCell cell, CoarseCorridorLimits limits) {
        return cell.kind() == CoarseTerrainKind.MOUNTAIN
                && cell.tunnelCoverBlocks() >= limits.minimumTunnelCoverBlocks();
    }

    /**
     * Ties count as domination, so a candidate equal on all three criteria to an existing label is
     * treated as redundant.
     */
    private static boolean isDominated(SearchNode node, List<SearchNode> labels, MutableReceipt receipt) {
        if (labels == null) return false;
        for (SearchNode label : labels) {
            receipt.dominanceChecks++;
            if (label.cost <= node.cost && label.lengthBlocks <= node.lengthBlocks
                    && label.interventionCells <= node.interventionCells) return true;
        }
        return false;
    }

    /**
     * Maintains the Pareto set for one state. An existing label that is no worse on every
     * criterion rejects the candidate. Labels the candidate is no worse than are dropped; their
     * queue entries become stale and are skipped on polling. The candidate is queued only when it
     * is kept.
     */
    private static boolean addLabel(SearchNode candidate, Map<SearchState, List<SearchNode>> labels,
                                    PriorityQueue<SearchNode> queue, MutableReceipt receipt) {
        // `computeIfAbsent` may leave an empty list behind when the candidate is rejected;
        // `search` handles an empty list the same as a missing one.
        List<SearchNode> existing = labels.computeIfAbsent(candidate.state, ignored -> new ArrayList<>());
        List<SearchNode> retained = new ArrayList<>(existing.size() + 1);
        for (SearchNode label : existing) {
            receipt.dominanceChecks++;
            if (label.cost <= candidate.cost && label.lengthBlocks <= candidate.lengthBlocks
                    && label.interventionCells <= candidate.interventionCells) return false;
            if (candidate.cost <= label.cost && candidate.lengthBlocks <= label.lengthBlocks
                    && candidate.interventionCells <= label.interventionCells) continue;
            retained.add(label);
        }
        // The cap is checked after pruning, so a candidate that displaces labels can still fit
        // when the state is full.
        if (retained.size() >= HARD_MAX_LABELS_PER_STATE) {
            receipt.labelsRejectedAtCap++; return false;
        }
        // The retained list replaces the old one, so labels pruned above disappear from the map.
        retained.add(candidate); labels.put(candidate.state, retained); queue.add(candidate);
        return true;
    }

    /**
     * Follows predecessor links from the goal back to the start and reverses them into
     * start-to-end order.
     */
    private static List<CoarseCellKey> reconstruct(SearchNode goal) {
        ArrayList<CoarseCellKey> reversed = new ArrayList<>(goal.pathCells);
        for (SearchNode node = goal; node != null; node = node.previous) reversed.add(node.state.key);
        Collections.reverse(reversed); return List.copyOf(reversed);
    }

    /**
     * Maps each path cell to a segment type and then marks tunnel portals. For example [ROAD,
     * TUNNEL, TUNNEL, ROAD] becomes [PORTAL, TUNNEL, TUNNEL, PORTAL].
     */
    private static List<CoarseCorridorStep> steps(List<CoarseCellKey> path, CoarseCorridorVariant variant,
                                                  CoarseTerrainSnapshot terrain) {
        ArrayList<SegmentType> types = new ArrayList<>(path.size());
        for (CoarseCellKey key : path) {
            CoarseTerrainCell cell = terrain.cell(key).orElseThrow();
            types.add(switch (cell.kind()) {
                case SURFACE -> variant == CoarseCorridorVariant.TRAIL
                        ? SegmentType.SURFACE_TRAIL : SegmentType.SURFACE_ROAD;
                case CUT_OR_FILL -> SegmentType.CUT_OR_FILL;
                case WATER -> SegmentType.WATER_BRIDGE;
                case RAVINE -> SegmentType.RAVINE_BRIDGE;
                case MOUNTAIN -> SegmentType.TUNNEL;
                // `transition` never admits these kinds, so reaching them means the path and the
                // snapshot disagree.
                case PROTECTED, UNKNOWN -> throw new IllegalStateException("BLOCKED_PATH_CELL");
            });
        }
        for (int i = 0; i < types.size(); i++) if (types.get(i) == SegmentType.TUNNEL) {
            // A tunnel needs a land cell on each side to turn into a portal.
            if (i == 0 || i + 1 == types.size()) throw new IllegalStateException("OPEN_TUNNEL_ENDPOINT");
            if (types.get(i - 1) != SegmentType.TUNNEL) types.set(i - 1, SegmentType.TUNNEL_PORTAL);
            int end = i; while (end + 1 < types.size() && types.get(end + 1) == SegmentType.TUNNEL) end++;
            // Jumping `i` to the run end makes the loop's increment land on the exit portal, which
            // is no longer TUNNEL, so each run is handled once.
            types.set(end + 1, SegmentType.TUNNEL_PORTAL); i = end;
        }
        ArrayList<CoarseCorridorStep> result = new ArrayList<>(path.size());
        for (int i = 0; i < path.size(); i++) {
            CoarseTerrainCell cell = terrain.cell(path.get(i)).orElseThrow();
            result.add(new CoarseCorridorStep(i, path.get(i), terrain.position(cell), types.get(i)));
        }
        return List.copyOf(result);
    }

    /**
     * Classifies the path by terrain kind and requires exactly the engineering the variant stands
     * for: none for surface and trail, only bridges, only tunnels, or both for composite.
     */
    private static boolean usesRequiredEngineering(List<CoarseCellKey> path,
                                                   CoarseCorridorVariant variant,
                                                   CoarseTerrainSnapshot terrain) {
        boolean water = false, mountain = false;
        for (CoarseCellKey key : path) {
            CoarseTerrainKind kind = terrain.cell(key).orElseThrow().kind();
            water |= kind == CoarseTerrainKind.WATER || kind == CoarseTerrainKind.RAVINE;
            mountain |= kind == CoarseTerrainKind.MOUNTAIN;
        }
        return switch (variant) {
            case PRIMARY_SURFACE, ALTERNATIVE_SURFACE, TRAIL -> !water && !mountain;
            case BRIDGE -> water && !mountain; case TUNNEL -> mountain && !water;
            case COMPOSITE -> water && mountain;
        };
    }

    /**
     * Mask equality rather than a subset test, so a bridge-only route is rejected by the tunnel
     * and composite variants.
     */
    private static boolean requiredEngineeringUsed(CoarseCorridorVariant variant, int mask) {
        return switch (variant) {
            case PRIMARY_SURFACE, ALTERNATIVE_SURFACE, TRAIL -> mask == 0;
            case BRIDGE -> mask == BRIDGE_MASK;
            case TUNNEL -> mask == TUNNEL_MASK;
            case COMPOSITE -> mask == BRIDGE_MASK + TUNNEL_MASK;
        };
    }

    /**
     * Bresenham-style line walk; `validateDirect` only calls it with a shared axis, so it yields a
     * straight row. For example (0,0) to (0,3) gives 1 + 3 = 4 cells, which must not exceed
     * `maxCells`.
     */
    private static List<CoarseCellKey> directLine(CoarseCellKey start, CoarseCellKey end, int maxCells) {
        long expected = Math.addExact(1, Math.max(Math.abs((long) end.x() - start.x()),
                Math.abs((long) end.z() - start.z())));
        if (expected > maxCells) return null;
        ArrayList<CoarseCellKey> line = new ArrayList<>(Math.toIntExact(expected));
        int x = start.x(), z = start.z();
        long dx = Math.abs((long) end.x() - x), dz = Math.abs((long) end.z() - z);
        int stepX = Integer.compare(end.x(), x), stepZ = Integer.compare(end.z(), z);
        long error = dx - dz;
        while (true) {
            line.add(new CoarseCellKey(x, z));
            if (x == end.x() && z == end.z()) return List.copyOf(line);
            long doubled = Math.multiplyExact(2L, error);
            if (doubled > -dz) { error -= dz; x = Math.addExact(x, stepX); }
            if (doubled < dx) { error += dx; z = Math.addExact(z, stepZ); }
        }
    }

    /** Alternative and trail variants are limited to a permille of the direct length, capped by the route limit. */
    private static long maximumLength(CoarseCorridorVariant variant, long baseLength,
                                      CoarseCorridorLimits limits) {
        if (variant != CoarseCorridorVariant.ALTERNATIVE_SURFACE
                && variant != CoarseCorridorVariant.TRAIL) return limits.maxRouteLengthBlocks();
        // BigInteger keeps the product from overflowing; for example base 1000 at 1500 permille
        // gives 1500, then capped by the route limit.
        BigInteger scaled = BigInteger.valueOf(baseLength)
                .multiply(BigInteger.valueOf(limits.maxAlternativeLengthPermille()))
                .divide(BigInteger.valueOf(1000));
        return Math.min(limits.maxRouteLengthBlocks(), scaled.longValueExact());
    }

    /**
     * Octile distance: diagonal moves for the smaller axis difference plus straight moves for the
     * rest. For example dx 3, dz 1 at spacing 16 gives 1 × 23 + 2 × 16 = 55.
     */
    private static long octileLength(CoarseCellKey start, CoarseCellKey end, int spacingBlocks) {
        long dx = Math.abs((long) start.x() - end.x()), dz = Math.abs((long) start.z() - end.z());
        long diagonal = Math.min(dx, dz); long straight = Math.max(dx, dz) - diagonal;
        return Math.addExact(Math.multiplyExact(diagonal, stepLength(spacingBlocks, 1, 1)),
                Math.multiplyExact(straight, spacingBlocks));
    }

    /**
     * Diagonal steps take the ceiling of spacing × 1.414; spacing 16 gives (22624 + 999) / 1000 =
     * 23.
     */
    private static long stepLength(int spacingBlocks, int dx, int dz) {
        if (dx == 0 || dz == 0) return spacingBlocks;
        long scaled = Math.multiplyExact((long) spacingBlocks, 1_414L);
        return Math.floorDiv(Math.addExact(scaled, 999L), 1_000L);
    }

    /**
     * Compares rise × 1000 with length × permille in BigInteger so neither product can overflow.
     */
    private static boolean gradeWithin(int firstY, int secondY, long lengthBlocks, int maximumPermille) {
        return BigInteger.valueOf(Math.abs((long) firstY - secondY)).multiply(BigInteger.valueOf(1_000))
                .compareTo(BigInteger.valueOf(lengthBlocks)
                        .multiply(BigInteger.valueOf(maximumPermille))) <= 0;
    }

    /**
     * Land means a surface or cut/fill cell flagged `surfaceSafe`; null counts as not land.
     */
    private static boolean isLand(CoarseTerrainCell cell) {
        return cell != null && cell.surfaceSafe() && (cell.kind() == CoarseTerrainKind.SURFACE
                || cell.kind() == CoarseTerrainKind.CUT_OR_FILL);
    }

    private static boolean isBridge(CoarseTerrainCell cell) {
        return cell.kind() == CoarseTerrainKind.WATER || cell.kind() == CoarseTerrainKind.RAVINE;
    }

    /**
     * Only called for bridge kinds or mountain; any other kind is a programming error.
     */
    private static Obstacle obstacle(CoarseTerrainKind kind) {
        return switch (kind) { case WATER -> Obstacle.WATER; case RAVINE -> Obstacle.RAVINE;
            case MOUNTAIN -> Obstacle.MOUNTAIN; default -> throw new IllegalArgumentException("NOT_AN_OBSTACLE"); };
    }

    private static boolean matchesObstacle(CoarseTerrainKind kind, Obstacle obstacle) {
        return switch (obstacle) { case NONE -> false; case WATER -> kind == CoarseTerrainKind.WATER;
            case RAVINE -> kind == CoarseTerrainKind.RAVINE;
            case MOUNTAIN -> kind == CoarseTerrainKind.MOUNTAIN; };
    }

    private static boolean allowsBridge(CoarseCorridorVariant variant) {
        return variant == CoarseCorridorVariant.BRIDGE || variant == CoarseCorridorVariant.COMPOSITE;
    }

    private static boolean allowsTunnel(CoarseCorridorVariant variant) {
        return variant == CoarseCorridorVariant.TUNNEL || variant == CoarseCorridorVariant.COMPOSITE;
    }

    /**
     * Limits are checked on UTF-16 length and on code points for control characters; each failure
     * throws the same message.
     */
    private static void requireRouteId(String value) {
        if (value == null || value.isBlank() || value.length() > 512
                || value.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("INVALID_COARSE_CORRIDOR_ROUTE_ID");
        }
    }

    /**
     * Rejections carry the counters spent so far with zero final steps.
     */
    private static CoarseCorridorResult rejected(CoarseCorridorFailure failure, MutableReceipt receipt) {
        return new CoarseCorridorResult(Optional.empty(), failure, receipt.freeze(0));
    }

    private enum Obstacle { NONE, WATER, RAVINE, MOUNTAIN }
    private enum SearchFailure { NONE, NO_PATH, BUDGET }

    /**
     * Outcome of one move: the state after it, the blocks it adds, the target cell's interventions
     * and the weighted cost.
     */
    private record Transition(SearchState state, long lengthBlocks, long interventionCells, long cost) {}

    /**
     * Identity of a search label: the cell plus, while inside a bridge or tunnel run, its
     * obstacle, fixed direction and run length. The engineering mask is part of the state so paths
     * with different bridge and tunnel histories are never merged.
     */
    private record SearchState(CoarseCellKey key, Obstacle obstacle, int dx, int dz,
                               int runCells, int engineeringMask) implements Comparable<SearchState> {
        SearchState {
            Objects.requireNonNull(key, "key"); Objects.requireNonNull(obstacle, "obstacle");
            // The mask must be within both bits, and a state inside an obstacle must already carry
            // that obstacle's bit.
            if (engineeringMask < 0 || engineeringMask > (BRIDGE_MASK | TUNNEL_MASK)
                    || obstacle == Obstacle.MOUNTAIN && (engineeringMask & TUNNEL_MASK) == 0
                    || (obstacle == Obstacle.WATER || obstacle == Obstacle.RAVINE)
                    && (engineeringMask & BRIDGE_MASK) == 0)
                throw new IllegalArgumentException("INVALID_ENGINEERING_SEARCH_MASK");
            // Land states carry no direction or run; obstacle states need a unit, non-zero
            // direction and a positive run.
            if (obstacle == Obstacle.NONE) {
                if (dx != 0 || dz != 0 || runCells != 0) throw new IllegalArgumentException("INVALID_LAND_SEARCH_STATE");
            } else if ((dx == 0 && dz == 0) || Math.abs(dx) > 1 || Math.abs(dz) > 1 || runCells <= 0) {
                throw new IllegalArgumentException("INVALID_OBSTACLE_SEARCH_STATE");
            }
        }
        static SearchState land(CoarseCellKey key, int engineeringMask) {
            return new SearchState(key, Obstacle.NONE, 0, 0, 0, engineeringMask);
        }
        /**
         * Orders states field by field, giving the queue a deterministic tie-break when cost,
         * length and interventions are equal.
         */
        @Override public int compareTo(SearchState other) {
            int result = key.compareTo(other.key);
            if (result == 0) result = obstacle.compareTo(other.obstacle);
            if (result == 0) result = Integer.compare(dx, other.dx);
            if (result == 0) result = Integer.compare(dz, other.dz);
            if (result == 0) result = Integer.compare(runCells, other.runCells);
            if (result == 0) result = Integer.compare(engineeringMask, other.engineeringMask);
            return result;
        }
    }

    /**
     * One label: the running totals, the cell count so far and a predecessor link for path
     * reconstruction; `sequence` is the last tie-break in the queue.
     */
    private static final class SearchNode {
        final long sequence, cost, lengthBlocks, interventionCells;
        final SearchState state; final int pathCells; final SearchNode previous;
        SearchNode(long sequence, SearchState state, long cost, long lengthBlocks,
                   long interventionCells, int pathCells, SearchNode previous) {
            this.sequence = sequence; this.state = state; this.cost = cost;
            this.lengthBlocks = lengthBlocks; this.interventionCells = interventionCells;
            this.pathCells = pathCells; this.previous = previous;
        }
    }

    /**
     * Result of one variant attempt: an immutable path with its length and cost when accepted,
     * otherwise null with the failure kind.
     */
    private static final class SearchOutcome {
        final List<CoarseCellKey> path; final long lengthBlocks, cost; final SearchFailure failure;
        private SearchOutcome(List<CoarseCellKey> path, long lengthBlocks, long cost, SearchFailure failure) {
            this.path = path; this.lengthBlocks = lengthBlocks; this.cost = cost; this.failure = failure;
        }
        static SearchOutcome accepted(List<CoarseCellKey> path, long lengthBlocks, long cost) {
            return new SearchOutcome(List.copyOf(path), lengthBlocks, cost, SearchFailure.NONE);
        }
        static SearchOutcome noPath() { return new SearchOutcome(null, 0, 0, SearchFailure.NO_PATH); }
        static SearchOutcome budget() { return new SearchOutcome(null, 0, 0, SearchFailure.BUDGET); }
    }

    /**
     * Counters shared by every variant of one `plan` call; search budgets are compared against
     * these running totals.
     */
    private static final class MutableReceipt {
        int variantsAttempted, expandedStates, neighbourChecks, queuedStates;
        int peakQueueSize, costEvaluations, labelsRejectedAtCap;
        long dominanceChecks;
        CoarseCorridorReceipt freeze(int finalSteps) {
            return new CoarseCorridorReceipt(variantsAttempted, expandedStates, neighbourChecks,
                    queuedStates, peakQueueSize, finalSteps, costEvaluations,
                    dominanceChecks, labelsRejectedAtCap, 0, 0, 0);
        }
    }

    /**
     * The constructor is private, so only this planner creates instances; one is passed into each
     * `VerifiedCoarseCorridor` it builds.
     */
    static final class VerifiedIssue implements VerifiedCoarseCorridor.IssueProof { private VerifiedIssue() {} }
}
