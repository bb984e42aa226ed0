/*
 * Plans terrain-guided detours on a sparse coordinate lattice: each axis gets a sorted list of
 * positions built from 32-block grid lines, offsets around the midpoint and offsets along the
 * endpoint tangents, and every lattice edge is an axis-aligned run of at most 256 blocks. An edge
 * is scored by sampling planned surfaces every 32 blocks and at its end, adding a per-sample cost
 * and carrying a DetourConstructionState from sample to sample. That state keeps a water
 * crossing's deck window and entry point until dry ground closes it. Search labels for each
 * lattice key are kept as a Pareto frontier. Provider queries are counted per edge against a
 * reserve, and can be prefetched for the best few queued nodes.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePolicy;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.TreeSet;

public final class ProductionCurrentRoadPlanRevisionAssembler implements CurrentRoadPlanRevisionAssembler {
    /**
     * Offsets sampled around the route midpoint and along endpoint tangents.
     */
    private static final int[] BOUNDED_OFFSET_PROFILE_BLOCKS = {
        64,
        128,
        192,
        256
    };

    /**
     * Index steps to the four lattice neighbours: one step along the x index or the z index. The
     * fixed order keeps neighbour expansion and prefetch order the same from run to run.
     */
    private static final int[][] DETOUR_DIRECTIONS = {
        {-1, 0},
        {0, -1},
        {0, 1},
        {1, 0}
    };

    /**
     * Construction modes as advanceDetourConstruction moves between them. ORDINARY is dry ground.
     * Entering water gives OPEN_WATER, which records the entry column. Dry ground after water
     * gives the closedWater state. UNRESOLVED_ENGINEERING never returns to any other mode inside
     * that method.
     */
    enum DetourConstructionMode {
        ORDINARY,
        OPEN_WATER,
        CLOSED_WATER_UNPROVEN,
        UNRESOLVED_ENGINEERING,
    }

    /**
     * The lowest deck height over water is the water sample's ground height plus the policy flow
     * depth plus one; addExact throws on overflow.
     */
    private static final int BRIDGE_FLOW_MINIMUM_DECK_RISE_BLOCKS =
            Math.addExact(PhysicalEvidencePolicy.defaults().bridgeFlowDepthBlocks(), 1);

    /**
     * The result of scoring one edge: its accumulated cost and the construction state at the
     * edge's end column. A null state or a negative cost is rejected here, so callers only ever
     * see a usable transition.
     */
    private record DetourConstructionTransition(long cost, DetourConstructionState construction) {

        private DetourConstructionTransition {
            Objects.requireNonNull(construction, "construction");
            if (cost < 0L) {
                throw new IllegalArgumentException("INVALID_DETOUR_COST");
            }
        }
    }

    /**
     * Bound the combined query demand of one edge and keep a provider reserve in the remaining budget;
     * an edge with no provider queries is always allowed within the demand bound.
     */
    static boolean detourEdgeQueryAllowed(
            int logicalQueries, int providerQueries, int remainingBudget) {
        // Negative counts or a negative budget mean the accounting went wrong, so this throws
        // instead of returning false.
        if (logicalQueries < 0 || providerQueries < 0 || remainingBudget < 0) {
            throw new IllegalArgumentException("INVALID_DETOUR_QUERY_ACCOUNTING");
        }
        // Example: 10 logical and 5 provider queries give a demand of 15, which passes this bound.
        // With a remaining budget of 3100 the reserve check leaves 3095, which is at least 3072,
        // so the edge is allowed. With a budget of 3076 it leaves 3071 and the edge is refused.
        if (Math.addExact(logicalQueries, providerQueries) > 2048) {
            return false;
        }
        return providerQueries == 0
                || remainingBudget - providerQueries >= 3072;
    }

    /**
     * Tracks the length of the current straight run, capped at 4096 blocks. A reset starts the run
     * over at this edge's length, and otherwise the edge adds to it. Example: run 4090 plus an
     * edge of 20 gives 4110, which is stored as 4096, while a reset gives 20. Each edge must be 1
     * to 256 blocks long, the same limit edge scoring uses.
     */
    static int engineeringStraightRunAfterEdge(
            int currentRun, boolean reset, long edgeDisplacementBlocks) {
        if (currentRun < 0
                || currentRun > 4096
                || edgeDisplacementBlocks <= 0L
                || edgeDisplacementBlocks > 256L) {
            throw new IllegalArgumentException("INVALID_ENGINEERING_STRAIGHT_RUN");
        }
        long next =
                reset ? edgeDisplacementBlocks : Math.addExact(currentRun, edgeDisplacementBlocks);
        return Math.toIntExact(
                Math.min(4096L, next));
    }

    /**
     * Keeps a Pareto set of labels per key and returns whether the new label was admitted. A
     * longer straight run counts as better. Fewer failed prefixes, blocks travelled, compacted
     * stations and steps count as better. For cost, lower is better, or equal cost with no more
     * turns.
     */
    static boolean admitDetourLabel(
            Map<DetourKey, List<DetourLabel>> frontier,
            DetourKey key,
            int engineeringStraightRunBlocks,
            long traveledBlocks,
            long pathCost,
            int compactedStations,
            int steps,
            int turns,
            int failedPrefixCount,
            long sequence) {
        List<DetourLabel> existing = frontier.getOrDefault(key, List.of());
        for (DetourLabel label : existing) {
            // An existing label at least as good on every criterion rejects the new one. A label
            // identical in every measured field also rejects it, because the final turn check uses
            // <=.
            if (label.engineeringStraightRunBlocks() >= engineeringStraightRunBlocks
                    && label.failedPrefixCount() <= failedPrefixCount
                    && label.traveledBlocks() <= traveledBlocks
                    && label.compactedStations() <= compactedStations
                    && label.steps() <= steps
                    && (label.pathCost() < pathCost
                            || label.pathCost() == pathCost && label.turns() <= turns)) {
                return false;
            }
        }
        // A new label that gets past the rejection loop removes every existing label it dominates
        // under the same test, so no key holds two labels where one dominates the other.
        ArrayList<DetourLabel> updated = new ArrayList<>(existing.size() + 1);
        for (DetourLabel label : existing) {
            if (engineeringStraightRunBlocks >= label.engineeringStraightRunBlocks()
                    && failedPrefixCount <= label.failedPrefixCount()
                    && traveledBlocks <= label.traveledBlocks()
                    && compactedStations <= label.compactedStations()
                    && steps <= label.steps()
                    && (pathCost < label.pathCost()
                            || pathCost == label.pathCost() && turns <= label.turns())) {
                continue;
            }
            updated.add(label);
        }
        updated.add(
                new DetourLabel(
                        traveledBlocks,
                        pathCost,
                        compactedStations,
                        steps,
                        turns,
                        engineeringStraightRunBlocks,
                        failedPrefixCount,
                        sequence));
        // The sort gives each key's list a deterministic order; sequence breaks the last ties
        // because it is the only field the dominance test does not compare.
        updated.sort(
                Comparator.comparingInt(DetourLabel::failedPrefixCount)
                        .thenComparingLong(DetourLabel::traveledBlocks)
                        .thenComparingLong(DetourLabel::pathCost)
                        .thenComparingInt(DetourLabel::compactedStations)
                        .thenComparingInt(DetourLabel::steps)
                        .thenComparingInt(DetourLabel::turns)
                        .thenComparingLong(DetourLabel::sequence));
        // The frontier map must accept put; the stored list is an immutable copy, so the next
        // admission always builds a fresh list.
        frontier.put(key, List.copyOf(updated));
        return true;
    }

    /**
     * Tells whether the node's label, matched by sequence, is still in its key's list. The answer
     * is false when a later admission pruned it or when the key has no list.
     */
    private static boolean containsDetourLabel(List<DetourLabel> labels, DetourSearchNode node) {
        return labels != null
                && labels.stream().anyMatch(label -> label.sequence() == node.sequence());
    }

    /**
     * Logical counts the edge's sample columns that are not cached. Provider counts those that are
     * also not retained by the provider.
     */
    private record DetourEdgeQueryDemand(int logical, int provider) {}

    /**
     * Fixes the weight handed to detourWeightedPriority at 4 for feasibility ordering.
     */
    private static long detourFeasibilityPriority(DetourSearchNode node) {
        return detourWeightedPriority(node, 4);
    }

    /**
     * Returns true when the route is shorter than 8192 times the smallest gap between adjacent
     * positions on either axis. Example: a smallest gap of 6 and a route of 40000 blocks give
     * 40000 < 49152, so true. When both axes have fewer than two positions the gap is
     * Long.MAX_VALUE and the result is false. The && skips the multiplication in that case, so it
     * cannot overflow.
     */
    static boolean detourRawPathBudgetCannotBind(
            long routeLengthBlocks, List<Integer> firstAxis, List<Integer> secondAxis) {
        if (routeLengthBlocks < 0L) {
            throw new IllegalArgumentException("NEGATIVE_DETOUR_ROUTE_LENGTH");
        }
        long minimumStep =
                Math.min(
                        minimumAdjacentDetourAxisStep(firstAxis),
                        minimumAdjacentDetourAxisStep(secondAxis));
        return minimumStep != Long.MAX_VALUE
                && routeLengthBlocks
                        < Math.multiplyExact(
                                minimumStep, 8192L);
    }

    /**
     * Positions must be strictly ascending, and duplicates throw too. An empty or single-element
     * list yields Long.MAX_VALUE.
     */
    private static long minimumAdjacentDetourAxisStep(List<Integer> positions) {
        Objects.requireNonNull(positions, "positions");
        long minimum = Long.MAX_VALUE;
        for (int index = 1; index < positions.size(); index++) {
            long step = (long) positions.get(index) - positions.get(index - 1);
            if (step <= 0L) {
                throw new IllegalArgumentException("UNSORTED_DETOUR_AXIS");
            }
            minimum = Math.min(minimum, step);
        }
        return minimum;
    }

    /**
     * Construct the detour coordinate lattice along one axis in one linear pass.
     */
    private static List<Integer> detourLayerAxisPositions(int start, int end) {
        // Widening to long keeps the later grid arithmetic and the distance checks from
        // overflowing near the int limits.
        long low = Math.min((long) start, end);
        long high = Math.max((long) start, end);
        // floorDiv rounds toward negative infinity, so the first grid line is at or below the
        // lower endpoint even for negative coordinates. For example, -5 gives a first line at -32.
        long firstGridLine =
                Math.multiplyExact(
                        Math.floorDiv(low, 32),
                        32L);
        TreeSet<Integer> positions = new TreeSet<>();
        positions.add(start);
        positions.add(end);
        for (long coordinate = firstGridLine; coordinate <= high; coordinate = Math.addExact(coordinate, 32L)) {
            positions.add(Math.toIntExact(coordinate));
        }
        // Drop grid lines that crowd either endpoint.
        positions.removeIf(
                candidate ->
                candidate != start
                        && candidate != end
                        && (Math.abs((long) candidate - start) < 6L
                                || Math.abs((long) candidate - end)
                                        < 6L));
        return List.copyOf(positions);
    }

    /**
     * Builds the coarse positions across the route: both endpoints, the midpoint, and the midpoint
     * moved by each bounded offset. An offset is skipped when offsetCoordinate returns null for
     * it.
     */
    private static List<Integer> detourCrossAxisPositions(int start, int end) {
        int midpoint = midpointCoordinate(start, end);
        TreeSet<Integer> positions = new TreeSet<>();
        positions.add(start);
        positions.add(end);
        positions.add(midpoint);
        for (int offset : BOUNDED_OFFSET_PROFILE_BLOCKS) {
            Integer below = offsetCoordinate(midpoint, -offset);
            Integer above = offsetCoordinate(midpoint, offset);
            if (below != null) {
                positions.add(below);
            }
            if (above != null) {
                positions.add(above);
            }
        }
        // Fills each coarse gap with points 256 blocks apart, starting 256 after the lower
        // position and stopping before the upper one. This keeps adjacent positions within the
        // 256-block edge limit used in edge scoring. Example: a gap from 0 to 700 gains 256 and
        // 512.
        List<Integer> coarse = new ArrayList<>(positions);
        for (int index = 1; index < coarse.size(); index++) {
            long lower = Math.addExact(coarse.get(index - 1).longValue(), 256L);
            long upper = coarse.get(index);
            for (long coordinate = lower;
                    coordinate < upper;
                    coordinate = Math.addExact(coordinate, 256L)) {
                positions.add(Math.toIntExact(coordinate));
            }
        }
        // Uses the same 6-block crowding rule as the layer axis, so no position sits closer than 6
        // blocks to an endpoint unless it is that endpoint.
        positions.removeIf(
                candidate ->
                candidate != start
                        && candidate != end
                        && (Math.abs((long) candidate - start) < 6L
                                || Math.abs((long) candidate - end)
                                        < 6L));
        return List.copyOf(positions);
    }

    /**
     * Adds tangent offsets to the base positions. The start is offset along its tangent sign, and
     * the end against its own sign, so the points lie on the approach side of the end. Example:
     * start 100 with sign +1 adds 106, 132, 164, 228, 292 and 356. End 500 with sign +1 adds 494,
     * 468, 436, 372, 308 and 244.
     */
    private static List<Integer> detourEndpointTangentAxisPositions(
            List<Integer> base,
            int startCoordinate,
            int endCoordinate,
            int startTangentSign,
            int endTangentSign) {
        TreeSet<Integer> positions =
                new TreeSet<>(
                        Objects.requireNonNull(
                                base, "base"));
        addDetourEndpointTangentOffsets(positions, startCoordinate, startTangentSign);
        addDetourEndpointTangentOffsets(positions, endCoordinate, -endTangentSign);
        return List.copyOf(positions);
    }

    private static void addDetourEndpointTangentOffsets(
            TreeSet<Integer> positions, int endpointCoordinate, int commandSign) {
        // A zero sign means the endpoint has no tangent, so it adds nothing; any sign other than
        // -1, 0 or 1 throws.
        if (commandSign == 0) {
            return;
        }
        if (Math.abs(commandSign) != 1) {
            throw new IllegalArgumentException("INVALID_DETOUR_ENDPOINT_STEP");
        }
        // The offsets run 6 and 32 first, then the four bounded profile offsets, so the nearest
        // tangent points sit at the crowding distance and at one grid spacing.
        int[] offsets = {
            6,
            32,
            BOUNDED_OFFSET_PROFILE_BLOCKS[0],
            BOUNDED_OFFSET_PROFILE_BLOCKS[1],
            BOUNDED_OFFSET_PROFILE_BLOCKS[2],
            BOUNDED_OFFSET_PROFILE_BLOCKS[3]
        };
        for (int magnitude : offsets) {
            Integer coordinate =
                    offsetCoordinate(
                            endpointCoordinate,
                            Math.multiplyExact(commandSign, magnitude));
            if (coordinate != null) {
                positions.add(coordinate);
            }
        }
    }

    /**
     * Scores one axis-aligned lattice edge. It returns null instead of throwing when the edge is
     * diagonal, has zero length, is longer than 256, crosses a column that cannot be routed, or
     * reaches a surface with no construction state.
     */
    private static DetourConstructionTransition terrainGuidedEdgeCost(
            ProfileQueryContext context,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> registeredTargets,
            DetourConstructionState prior,
            int fromX,
            int fromZ,
            int toX,
            int toZ,
            RoadClass activeRoadClass) {
        int dx = toX - fromX;
        int dz = toZ - fromZ;
        // This reads as (dx == 0) == (dz == 0). It is true when both deltas are zero or both are
        // non-zero, so only edges along a single axis go on.
        if (dx == 0 == (dz == 0)) {
            return null;
        }
        int totalDistance = Math.addExact(Math.abs(dx), Math.abs(dz));
        if (totalDistance <= 0 || totalDistance > 256) {
            return null;
        }
        int xStep = Integer.compare(dx, 0);
        int zStep = Integer.compare(dz, 0);
        int previousX = fromX;
        int previousZ = fromZ;
        // The start column is not checked for routability or construction. It only serves as the
        // previous surface for the first sample, because the prior state already covers it.
        DtcV4TerrainView.PlannedSurface previousSurface = context.surface(fromX, fromZ);
        long edgeCost = 0L;
        DetourConstructionState construction = prior;
        // Samples fall every 32 blocks, with the last one clamped to the end column. Example: an
        // 80-block edge samples at 32, 64 and 80, with runs of 32, 32 and 16. Each run length goes
        // to both the cost and the construction step.
        int traveled = Math.min(32, totalDistance);
        while (true) {
            int sampleX = Math.addExact(fromX, Math.multiplyExact(xStep, traveled));
            int sampleZ = Math.addExact(fromZ, Math.multiplyExact(zStep, traveled));
            if (!terrainGuidedColumnRoutable(
                    context,
                    registeredTargets,
                    sampleX,
                    sampleZ,
                    false)) {
                return null;
            }
            DtcV4TerrainView.PlannedSurface surface = context.surface(sampleX, sampleZ);
            int sampleDistance =
                    Math.addExact(
                            Math.abs(sampleX - previousX),
                            Math.abs(sampleZ - previousZ));
            edgeCost =
                    Math.addExact(
                            edgeCost,
                            terrainGuidedSampleCost(
                                    previousSurface,
                                    surface,
                                    sampleDistance,
                                    activeRoadClass));
            construction =
                    advanceDetourConstruction(
                            construction,
                            surface,
                            sampleDistance,
                            sampleX,
                            sampleZ,
                            activeRoadClass);
            if (construction == null) {
                return null;
            }
            // The loop stops only after the end column itself has been sampled, costed and
            // advanced, so the returned state describes the edge's end.
            if (traveled == totalDistance) {
                break;
            }
            previousX = sampleX;
            previousZ = sampleZ;
            previousSurface = surface;
            traveled = Math.min(totalDistance, Math.addExact(traveled, 32));
        }
        return new DetourConstructionTransition(edgeCost, construction);
    }

    /**
     * Transfer the construction state across one sampled run of the edge.
     */
    static DetourConstructionState advanceDetourConstruction(
            DetourConstructionState prior,
            DtcV4TerrainView.PlannedSurface sample,
            int sampleDistance,
            int sampleX,
            int sampleZ,
            RoadClass activeRoadClass) {
        Objects.requireNonNull(prior, "prior");
        Objects.requireNonNull(sample, "sample");
        if (sampleDistance <= 0
                || sampleDistance > 256) {
            throw new IllegalArgumentException("INVALID_CONSTRUCTION_RUN");
        }
        int edgeRise = maximumProfileRise(sampleDistance, activeRoadClass);
        int minimumDeckY = -4096;
        int maximumDeckY = 4095;
        if (sample.kind() == DtcV4TerrainView.SurfaceKind.SURFACE_WATER) {
            int lowerY = prior.bridgeMinimumY();
            int upperY = prior.bridgeMaximumY();
            int waterLower =
                    Math.max(
                            minimumDeckY,
                            Math.max(
                                    lowerY - edgeRise,
                                    Math.addExact(
                                            sample.groundY(), BRIDGE_FLOW_MINIMUM_DECK_RISE_BLOCKS)));
            int waterUpper =
                    Math.min(
                            maximumDeckY,
                            upperY + edgeRise);
            if ((prior.mode() == DetourConstructionMode.UNRESOLVED_ENGINEERING
                            || prior.mode() == DetourConstructionMode.CLOSED_WATER_UNPROVEN)
                    || waterLower > waterUpper) {
                return DetourConstructionState.unresolved(minimumDeckY, maximumDeckY);
            }
            // A crossing that is already open keeps its original entry column. A first water
            // sample records the current column as the entry.
            return prior.mode() == DetourConstructionMode.OPEN_WATER
                    ? DetourConstructionState.openWater(
                            minimumDeckY,
                            maximumDeckY,
                            waterLower,
                            waterUpper,
                            prior.waterEntryX(),
                            prior.waterEntryZ())
                    : DetourConstructionState.openWater(
                            minimumDeckY,
                            maximumDeckY,
                            waterLower,
                            waterUpper,
                            sampleX,
                            sampleZ);
        }
        // A surface that is neither water nor dry and passable cannot be built on, so the caller
        // drops the edge.
        if (sample.kind() != DtcV4TerrainView.SurfaceKind.DRY_PASSABLE) {
            return null;
        }
        // On dry ground the deck may sit within 4 blocks of the ground. For example, ground 70
        // gives [66, 74], which is also clamped to the deck limits.
        int lower = Math.max(minimumDeckY, Math.max(-4096, sample.groundY() - 4));
        int upper = Math.min(maximumDeckY, Math.min(4095, sample.groundY() + 4));
        // Dry ground after water narrows the dry window to the widened bridge window. A non-empty
        // overlap gives the closedWater state and keeps the entry column.
        if (prior.mode() == DetourConstructionMode.OPEN_WATER) {
            lower = Math.max(lower, prior.bridgeMinimumY() - edgeRise);
            upper = Math.min(upper, prior.bridgeMaximumY() + edgeRise);
            return lower <= upper
                    ? DetourConstructionState.closedWater(
                            minimumDeckY,
                            maximumDeckY,
                            lower,
                            upper,
                            prior.waterEntryX(),
                            prior.waterEntryZ())
                    : DetourConstructionState.unresolved(minimumDeckY, maximumDeckY);
        }
        if (prior.mode() == DetourConstructionMode.CLOSED_WATER_UNPROVEN) {
            lower = Math.max(lower, prior.bridgeMinimumY() - edgeRise);
            upper = Math.min(upper, prior.bridgeMaximumY() + edgeRise);
            return lower <= upper
                    ? DetourConstructionState.closedWater(
                            minimumDeckY,
                            maximumDeckY,
                            lower,
                            upper,
                            prior.waterEntryX(),
                            prior.waterEntryZ())
                    : DetourConstructionState.unresolved(minimumDeckY, maximumDeckY);
        }
        // Ordinary ground only checks that the widened prior window overlaps the new one. The
        // stored window is the new dry window itself, not their intersection.
        if (prior.mode() == DetourConstructionMode.ORDINARY
                && Math.max(lower, prior.bridgeMinimumY() - edgeRise)
                        <= Math.min(upper, prior.bridgeMaximumY() + edgeRise)) {
            return DetourConstructionState.ordinary(minimumDeckY, maximumDeckY, lower, upper);
        }
        // Any other prior mode on dry ground, including unresolved, stays unresolved.
        return DetourConstructionState.unresolved(minimumDeckY, maximumDeckY);
    }

    /**
     * Check the arrival state against the turn stencil around the turn column.
     */
    private static DetourConstructionState detourTurnConstruction(
            ProfileQueryContext context,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> registeredTargets,
            DetourConstructionState prior,
            DetourConstructionState arrival,
            int turnX,
            int turnZ,
            int previousDirectionX,
            int previousDirectionZ,
            int nextDirectionX,
            int nextDirectionZ) {
        int before = 6;
        int beforeX = Math.subtractExact(turnX, Math.multiplyExact(previousDirectionX, before));
        int beforeZ = Math.subtractExact(turnZ, Math.multiplyExact(previousDirectionZ, before));
        int after = 6;
        int afterX = Math.addExact(turnX, Math.multiplyExact(nextDirectionX, after));
        int afterZ = Math.addExact(turnZ, Math.multiplyExact(nextDirectionZ, after));
        if (prior.mode() != DetourConstructionMode.ORDINARY
                || arrival.mode() != DetourConstructionMode.ORDINARY) {
            return arrival;
        }
        // The stencil is judged only from surfaces already cached. If either stencil column is not
        // cached, the turn becomes unresolved instead of triggering a query.
        if (context.surfaceCached(beforeX, beforeZ)
                && context.surfaceCached(afterX, afterZ)) {
            if (!terrainGuidedColumnRoutable(
                            context,
                            registeredTargets,
                            beforeX,
                            beforeZ,
                            false)
                    || !terrainGuidedColumnRoutable(
                            context,
                            registeredTargets,
                            afterX,
                            afterZ,
                            false)) {
                return null;
            }
            DtcV4TerrainView.PlannedSurface beforeSurface = context.surface(beforeX, beforeZ);
            DtcV4TerrainView.PlannedSurface turnSurface = context.surface(turnX, turnZ);
            DtcV4TerrainView.PlannedSurface afterSurface = context.surface(afterX, afterZ);
            // Any stencil or turn column that is not dry and passable leaves no ordinary deck for
            // the turn, so it downgrades to unresolved and is not rejected.
            if (beforeSurface.kind() != DtcV4TerrainView.SurfaceKind.DRY_PASSABLE
                    || turnSurface.kind() != DtcV4TerrainView.SurfaceKind.DRY_PASSABLE
                    || afterSurface.kind() != DtcV4TerrainView.SurfaceKind.DRY_PASSABLE) {
                return DetourConstructionState.unresolved(arrival.minimumY(), arrival.maximumY());
            }
            boolean windowsOperable =
                    ordinaryTurnWindowOverlap(
                                    beforeSurface.groundY(),
                                    turnSurface.groundY(),
                                    afterSurface.groundY(),
                                    prior.bridgeMinimumY(),
                                    prior.bridgeMaximumY())
                            != null;
            return windowsOperable
                    ? arrival
                    : DetourConstructionState.unresolved(arrival.minimumY(), arrival.maximumY());
        }
        return DetourConstructionState.unresolved(arrival.minimumY(), arrival.maximumY());
    }

    /**
     * Return the common deck window when every stencil surface fits within it, or null.
     */
    static int[] ordinaryTurnWindowOverlap(
            int beforeY,
            int turnY,
            int afterY,
            int priorLowerY,
            int priorUpperY) {
        int allowedShift = 4;
        int lower = Math.max(priorLowerY, Math.max(Math.max(beforeY, turnY), afterY) - allowedShift);
        int upper = Math.min(priorUpperY, Math.min(Math.min(beforeY, turnY), afterY) + allowedShift);
        return lower <= upper ? new int[] {lower, upper} : null;
    }

    /**
     * Warm the provider for the edges of the exposed frontier before they are sampled.
     */
    private static void prefetchFrontierEdges(
            PriorityQueue<DetourSearchNode> frontier,
            ProfileQueryContext context,
            List<Integer> xPositions,
            List<Integer> zPositions) {
        // Taking nodes off the queue is the only way to reach its best entries in order, since
        // PriorityQueue iteration is unordered. The same nodes are put back right after, so the
        // queue's contents do not change.
        if (frontier.isEmpty()) {
            return;
        }
        ArrayList<DetourSearchNode> exposed =
                new ArrayList<>(6);
        while (exposed.size() < 6 && !frontier.isEmpty()) {
            exposed.add(frontier.remove());
        }
        frontier.addAll(exposed);
        for (DetourSearchNode node : exposed) {
            int fromX = xPositions.get(node.key().xIndex());
            int fromZ = zPositions.get(node.key().zIndex());
            // Warms every in-range neighbour edge of each exposed node, whether or not the search
            // later expands it.
            for (int[] direction : DETOUR_DIRECTIONS) {
                int nextX = node.key().xIndex() + direction[0];
                int nextZ = node.key().zIndex() + direction[1];
                if (nextX >= 0
                        && nextX < xPositions.size()
                        && nextZ >= 0
                        && nextZ < zPositions.size()) {
                    prefetchEdgeSamples(
                            context,
                            fromX,
                            fromZ,
                            xPositions.get(nextX),
                            zPositions.get(nextZ));
                }
            }
        }
    }

    /**
     * Prefetch the sample columns that edge scoring visits.
     */
    private static void prefetchEdgeSamples(
            ProfileQueryContext context, int fromX, int fromZ, int toX, int toZ) {
        // Visits the same sample columns as terrainGuidedEdgeCost. It skips columns already cached
        // or retained and silently ignores edges that edge scoring would reject.
        int dx = Math.subtractExact(toX, fromX);
        int dz = Math.subtractExact(toZ, fromZ);
        if (dx == 0 == (dz == 0)) {
            return;
        }
        int totalDistance = Math.addExact(Math.abs(dx), Math.abs(dz));
        if (totalDistance <= 0 || totalDistance > 256) {
            return;
        }
        int xStep = Integer.compare(dx, 0);
        int zStep = Integer.compare(dz, 0);
        int traveled = Math.min(32, totalDistance);
        while (true) {
            int sampleX = Math.addExact(fromX, Math.multiplyExact(xStep, traveled));
            int sampleZ = Math.addExact(fromZ, Math.multiplyExact(zStep, traveled));
            if (!context.surfaceCached(sampleX, sampleZ)
                    && !context.surfaceProviderRetained(sampleX, sampleZ)) {
                context.prefetchSurface(sampleX, sampleZ);
            }
            if (traveled == totalDistance) {
                return;
            }
            traveled = Math.min(totalDistance, Math.addExact(traveled, 32));
        }
    }

    /**
     * Counts a sample as logical when it is not cached, and as provider when it is also not
     * retained. A provider sample is prefetched as it is counted, so measuring demand also starts
     * the queries. A rejected edge reports Integer.MAX_VALUE for both counts.
     */
    private static DetourEdgeQueryDemand terrainGuidedEdgeQueryDemand(
            ProfileQueryContext context, int fromX, int fromZ, int toX, int toZ) {
        int dx = Math.subtractExact(toX, fromX);
        int dz = Math.subtractExact(toZ, fromZ);
        if (dx == 0 == (dz == 0)) {
            return new DetourEdgeQueryDemand(Integer.MAX_VALUE, Integer.MAX_VALUE);
        }
        int totalDistance = Math.addExact(Math.abs(dx), Math.abs(dz));
        if (totalDistance <= 0 || totalDistance > 256) {
            return new DetourEdgeQueryDemand(Integer.MAX_VALUE, Integer.MAX_VALUE);
        }
        int xStep = Integer.compare(dx, 0);
        int zStep = Integer.compare(dz, 0);
        int logical = 0;
        int provider = 0;
        int traveled = Math.min(32, totalDistance);
        while (true) {
            int sampleX = Math.addExact(fromX, Math.multiplyExact(xStep, traveled));
            int sampleZ = Math.addExact(fromZ, Math.multiplyExact(zStep, traveled));
            if (!context.surfaceCached(sampleX, sampleZ)) {
                logical++;
                if (!context.surfaceProviderRetained(sampleX, sampleZ)) {
                    provider++;
                    context.prefetchSurface(sampleX, sampleZ);
                }
            }
            if (traveled == totalDistance) {
                return new DetourEdgeQueryDemand(logical, provider);
            }
            traveled = Math.min(totalDistance, Math.addExact(traveled, 32));
        }
    }

    /**
     * The cost starts at 1000 per block, plus 4000 per block over water, 8000 for a change of
     * surface kind, and 750 per block of ground height change. Example: a 32-block dry run from
     * ground 64 to 67 costs 32000 + 2250 = 34250 when the height step is allowed.
     */
    private static long terrainGuidedSampleCost(
            DtcV4TerrainView.PlannedSurface previous,
            DtcV4TerrainView.PlannedSurface current,
            int sampleDistance,
            RoadClass activeRoadClass) {
        long cost = Math.multiplyExact((long) sampleDistance, 1_000L);
        if (current.kind() == DtcV4TerrainView.SurfaceKind.SURFACE_WATER) {
            cost = Math.addExact(cost, Math.multiplyExact((long) sampleDistance, 4_000L));
        }
        if (previous.kind() != current.kind()) {
            cost = Math.addExact(cost, 8_000L);
        }
        boolean invalidTransition = false;
        if (previous.kind() == DtcV4TerrainView.SurfaceKind.DRY_PASSABLE
                && current.kind() == DtcV4TerrainView.SurfaceKind.DRY_PASSABLE) {
            // On a dry-to-dry step the ground may move by 8 plus the profile rise. For example, a
            // rise of 2 allows 10, and a larger step adds the 512000 penalty without rejecting the
            // sample.
            int allowedTransition =
                    Math.addExact(
                            Math.multiplyExact(2, 4),
                            maximumProfileRise(sampleDistance, activeRoadClass));
            invalidTransition =
                    Math.abs((long) current.groundY() - previous.groundY())
                            > allowedTransition;
        } else if (previous.kind() != current.kind()
                && (previous.kind() == DtcV4TerrainView.SurfaceKind.SURFACE_WATER
                        || current.kind() == DtcV4TerrainView.SurfaceKind.SURFACE_WATER)) {
            DtcV4TerrainView.PlannedSurface water =
                    previous.kind() == DtcV4TerrainView.SurfaceKind.SURFACE_WATER
                            ? previous
                            : current;
            DtcV4TerrainView.PlannedSurface groundSide = water == previous ? current : previous;
            // At a water and dry boundary, the deck at the flow minimum over the water must land
            // between the dry ground and 2 blocks above it. Otherwise the sample takes the same
            // penalty.
            int flowingDeckY =
                    Math.addExact(
                            water.groundY(), BRIDGE_FLOW_MINIMUM_DECK_RISE_BLOCKS);
            invalidTransition =
                    flowingDeckY < groundSide.groundY()
                            || flowingDeckY
                                    > Math.addExact(
                                            groundSide.groundY(), 2);
        }
        if (invalidTransition) {
            cost = Math.addExact(cost, 512_000L);
        }
        return Math.addExact(
                cost,
                Math.multiplyExact(
                        Math.abs((long) current.groundY() - previous.groundY()),
                        750L));
    }

    /**
     * A column is routable when no protected footprint covers it and its surface is dry, or water
     * when suspended is false. Footprints are checked first, so a protected column is refused
     * without a surface query.
     */
    private static boolean terrainGuidedColumnRoutable(
            ProfileQueryContext context,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> registeredTargets,
            int x,
            int z,
            boolean suspended) {
        if (protectedFootprintAt(x, z, registeredTargets)) {
            return false;
        }
        DtcV4TerrainView.PlannedSurface surface = context.surface(x, z);
        return surface.kind() == DtcV4TerrainView.SurfaceKind.DRY_PASSABLE
                || (!suspended && surface.kind() == DtcV4TerrainView.SurfaceKind.SURFACE_WATER);
    }

    /**
     * Manhattan distance times 1000 matches the lowest per-block sample cost. Every other sample
     * charge is non-negative, so this estimate never exceeds the cost edge scoring would add over
     * the same distance.
     */
    private static long detourHeuristic(int x, int z, int endX, int endZ) {
        return Math.multiplyExact(
                Math.addExact(Math.abs((long) endX - x), Math.abs((long) endZ - z)),
                1_000L);
    }

}
