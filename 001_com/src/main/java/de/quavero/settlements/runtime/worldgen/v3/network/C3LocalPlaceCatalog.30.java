package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.io.Serial;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntFunction;

public final class C3LocalPlaceCatalog {
    private enum BroadStencilMode {
        ORDINARY,
        SUPPORT_REQUIRED
    }

    /**
     * Picks the workspace cell nearest the target among those that pass supports and keep a gap of
     * at least 96 from every selected envelope. It is empty when none qualifies. A null target
     * means the witness of the next unserved pocket.
     */
    static Optional<RegionalSettlementPlan.Point> findBroadAnchor(
            DynamicRegionalPlanner.ZoneGrid zoneGrid,
            BroadDistanceWorkspace workspace,
            Set<RegionalSettlementPlan.Point> complete,
            LocalPlaceEnvelope envelope,
            CoarseStencil stencil,
            RegionalSettlementPlan.Point target,
            RegionalGridRoutePlanner.RoutingGridView routingGrid
    ) {
        var pocketTarget = target != null
                ? target
                : nextUnservedPocket(zoneGrid, workspace, routingGrid).witness();
        // bestIndex < 0 below lets the first qualifying cell win even though bestDistance starts
        // at Long.MAX_VALUE.
        var bestIndex = -1;
        var bestDistance = Long.MAX_VALUE;
        for (var index = 0; index < workspace.cellCount(); index++) {
            var point = workspace.cellAt(index).point();
            if (!supports(point, stencil, complete, routingGrid)) {
                continue;
            }
            var candidate = envelope.at(point.x(), point.z());
            var accepted = true;
            for (var selectedIndex = 0; selectedIndex < workspace.selectedEnvelopeCount(); selectedIndex++) {
                if (!candidate.hasMinimumGap(workspace.selectedEnvelopeAt(selectedIndex), 96)) {
                    accepted = false;
                    break;
                }
            }
            if (!accepted) {
                continue;
            }
            // Squared distances order cells the same as true distances without a square root.
            var distance = point.squaredDistance(pocketTarget);
            if (bestIndex < 0
                    || distance < bestDistance
                    || (distance == bestDistance && betterBroadAnchorTie(workspace, index, bestIndex))
            ) {
                bestIndex = index;
                bestDistance = distance;
            }
        }
        return bestIndex < 0 ? Optional.empty() : Optional.of(workspace.cellAt(bestIndex).point());
    }

    /**
     * Same selection as findBroadAnchor, but the surface mask must also be clear for the
     * template's envelope at the cell. Only Trader templates are accepted, and this is checked
     * before any pocket search.
     */
    static Optional<RegionalSettlementPlan.Point> findBroadSurfaceClearAnchor(
            DynamicRegionalPlanner.ZoneGrid zoneGrid,
            BroadDistanceWorkspace workspace,
            Set<RegionalSettlementPlan.Point> complete,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            CoarseStencil stencil,
            RegionalSettlementPlan.Point target,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            ExactTraderSurfaceMask surface
    ) {
        var nonNullTemplate = Objects.requireNonNull(template, "C3 exact-surface broad template");
        var nonNullSurface = Objects.requireNonNull(surface, "C3 exact-surface broad mask");
        if (nonNullTemplate.identity().traderRole() == RegionalSettlementPlan.TraderRole.NONE) {
            throw new IllegalArgumentException("exact-surface broad selection requires a Trader template");
        }
        var pocketTarget = target != null
                ? target
                : nextUnservedPocket(zoneGrid, workspace, routingGrid).witness();
        var bestIndex = -1;
        var bestDistance = Long.MAX_VALUE;
        for (var index = 0; index < workspace.cellCount(); index++) {
            var point = workspace.cellAt(index).point();
            if (!supports(point, stencil, complete, routingGrid)
                    || !nonNullSurface.clear(nonNullTemplate.envelope(), point)
            ) {
                continue;
            }
            var candidate = nonNullTemplate.envelope().at(point.x(), point.z());
            var accepted = true;
            for (var selectedIndex = 0; selectedIndex < workspace.selectedEnvelopeCount(); selectedIndex++) {
                if (!candidate.hasMinimumGap(workspace.selectedEnvelopeAt(selectedIndex), 96)) {
                    accepted = false;
                    break;
                }
            }
            if (!accepted) {
                continue;
            }
            var distance = point.squaredDistance(pocketTarget);
            if (bestIndex < 0
                    || distance < bestDistance
                    || (distance == bestDistance && betterBroadAnchorTie(workspace, index, bestIndex))
            ) {
                bestIndex = index;
                bestDistance = distance;
            }
        }
        return bestIndex < 0 ? Optional.empty() : Optional.of(workspace.cellAt(bestIndex).point());
    }

    /**
     * Ties go to the cell farther from its nearest placement, then higher suitability, then
     * smaller x, then smaller z. The result therefore does not depend on scan order for distinct
     * points.
     */
    private static boolean betterBroadAnchorTie(
            BroadDistanceWorkspace workspace,
            int candidateIndex,
            int bestIndex
    ) {
        var candidateCoverage = workspace.distanceToNearestAt(candidateIndex);
        var bestCoverage = workspace.distanceToNearestAt(bestIndex);
        if (candidateCoverage != bestCoverage) {
            return candidateCoverage > bestCoverage;
        }
        var candidate = workspace.cellAt(candidateIndex);
        var best = workspace.cellAt(bestIndex);
        if (candidate.suitabilityScore() != best.suitabilityScore()) {
            return candidate.suitabilityScore() > best.suitabilityScore();
        }
        if (candidate.point().x() != best.point().x()) {
            return candidate.point().x() < best.point().x();
        }
        return candidate.point().z() < best.point().z();
    }

    static UnservedPocket nextUnservedPocket(
            DynamicRegionalPlanner.ZoneGrid zoneGrid,
            BroadDistanceWorkspace workspace,
            RegionalGridRoutePlanner.RoutingGridView routingGrid
    ) {
        return nextUnservedPocket(zoneGrid, workspace, routingGrid, null);
    }

    /**
     * Splits the unserved cells into pockets connected by safe grid edges and returns the best
     * one. An adjacency cache must belong to the same routing grid.
     */
    static UnservedPocket nextUnservedPocket(
            DynamicRegionalPlanner.ZoneGrid zoneGrid,
            BroadDistanceWorkspace workspace,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            V8BroadRoutingAdjacency safetyAdjacency
    ) {
        if (safetyAdjacency != null && !safetyAdjacency.owns(routingGrid)) {
            throw new IllegalArgumentException("C3 v8 broad-routing cache belongs to a different grid");
        }
        // Cells beyond this nearest-placement distance are unserved; if there are none, every cell takes part.
        var serviceThreshold = 2250000L;
        var anyUnserved = false;
        for (var index = 0; index < workspace.cellCount(); index++) {
            if (workspace.distanceToNearestAt(index) > serviceThreshold) {
                anyUnserved = true;
                break;
            }
        }
        var remaining = new boolean[workspace.cellCount()];
        var remainingCount = 0;
        for (var index = 0; index < workspace.cellCount(); index++) {
            // Only the last index for each point can be kept, so a point held under several
            // indexes enters the flood fill once.
            if ((!anyUnserved || workspace.distanceToNearestAt(index) > serviceThreshold)
                    && workspace.isLastIndexForPoint(index)
            ) {
                remaining[index] = true;
                remainingCount++;
            }
        }
        var step = zoneGrid.gridStepBlocks();
        UnservedPocket best = null;
        // Cells are marked visited when dequeued, not when enqueued, so one cell can be queued
        // more than once. The queue may therefore outgrow remainingCount and doubles when full. It
        // has at least one slot so queue[0] is valid, and it is reused for every pocket.
        var queue = new int[Math.max(1, remainingCount)];
        var orderPosition = 0;
        // orderPosition never moves back; cells before it are already removed. Each pocket
        // therefore starts at the first remaining cell in the workspace's order, which makes the
        // pocket sequence deterministic.
        while (remainingCount != 0) {
            while (orderPosition < workspace.cellCount()
                    && !remaining[workspace.pointIndexInOrder(orderPosition)]
            ) {
                orderPosition++;
            }
            if (orderPosition >= workspace.cellCount()) {
                throw new IllegalStateException("C3 unserved-pocket order lost a remaining cell");
            }
            var start = workspace.pointIndexInOrder(orderPosition);
            var head = 0;
            var tail = 1;
            queue[0] = start;
            var pocketCells = 0;
            var witness = -1;
            // Flood-fill one connected pocket of remaining cells over safe grid edges.
            while (head < tail) {
                var current = queue[head++];
                // Skips a cell queued twice before its first visit.
                if (!remaining[current]) {
                    continue;
                }
                remaining[current] = false;
                remainingCount--;
                pocketCells++;
                // The witness is chosen across the whole pocket, not fixed at the start cell.
                if (witness < 0 || betterPocketWitness(workspace, current, witness)) {
                    witness = current;
                }
                var point = workspace.cellAt(current).point();
                // Directions 0 to 3 are -x, +x, -z, +z, one grid step away. With step 16 at (32,
                // 48), the neighbours are (16, 48), (48, 48), (32, 32) and (32, 64). A negative
                // indexAt means no workspace cell there.
                for (var direction = 0; direction < 4; direction++) {
                    var neighbourX = switch (direction) {
                        case 0 -> point.x() - step;
                        case 1 -> point.x() + step;
                        default -> point.x();
                    };
                    var neighbourZ = switch (direction) {
                        case 2 -> point.z() - step;
                        case 3 -> point.z() + step;
                        default -> point.z();
                    };
                    var neighbour = workspace.indexAt(neighbourX, neighbourZ);
                    if (neighbour >= 0
                            && remaining[neighbour]
                            && safeC3PocketEdge(routingGrid, safetyAdjacency, workspace, current, direction, neighbour)
                    ) {
                        if (tail == queue.length) {
                            queue = Arrays.copyOf(queue, Math.multiplyExact(queue.length, 2));
                        }
                        queue[tail++] = neighbour;
                    }
                }
            }
            var pocket = new UnservedPocket(
                    pocketCells,
                    workspace.cellAt(witness).point(),
                    workspace.distanceToNearestAt(witness)
            );
            if (best == null || betterUnservedPocket(pocket, best)) {
                best = pocket;
            }
        }
        // best is null only when no cell was kept, for example with an empty workspace. Callers
        // then get a NullPointerException, including findBroadAnchor when target is null.
        return Objects.requireNonNull(best, "C3 unserved pocket");
    }

    /**
     * Depth-first backtracking that picks one candidate per partition so that every chosen pair is
     * compatible. It returns true with chosen holding one value per partition. On false, chosen is
     * back to its state on entry, because every add is undone.
     */
    private static <T> boolean searchMinimumSchedulePrefix(
            int partitionIndex,
            MinimumPrefixCompatibilityGraph<T> graph,
            BitSet[] candidatesByPartition,
            ArrayList<T> chosen,
            PrefixRanker<T> ranker
    ) {
        if (partitionIndex == candidatesByPartition.length) {
            return true;
        }
        var ordinaryOrder = bitIndexes(candidatesByPartition[partitionIndex]);
        var computedCandidateOrder = ranker.rank(
                partitionIndex,
                graph.partition(partitionIndex),
                ordinaryOrder,
                List.copyOf(chosen)
        );
        var candidateOrder = List.copyOf(Objects.requireNonNull(
                computedCandidateOrder,
                "C3 minimum-prefix ranked candidates"
        ));
        // The ranker's output must be an exact reordering of the current candidate set; anything
        // else throws.
        requireCompleteRanking(
                candidatesByPartition[partitionIndex],
                candidateOrder,
                graph.partition(partitionIndex).size()
        );
        for (var candidateIndex : candidateOrder) {
            // The array clone is shallow, so each later partition's BitSet is cloned before it is
            // narrowed. The caller's sets then stay intact for the next candidate and after
            // backtracking. Entries for earlier partitions are shared but never written.
            var updatedCandidates = candidatesByPartition.clone();
            var compatible = true;
            // Forward check: a choice is rejected at once if it would leave any later partition
            // with no compatible candidate.
            for (var laterIndex = partitionIndex + 1; laterIndex < candidatesByPartition.length; laterIndex++) {
                var narrowed = (BitSet) candidatesByPartition[laterIndex].clone();
                // Compatibility is stored only from an earlier partition to a later one, which
                // holds here because laterIndex is always greater than partitionIndex.
                narrowed.and(graph.compatible(partitionIndex, laterIndex, candidateIndex));
                if (narrowed.isEmpty()) {
                    compatible = false;
                    break;
                }
                updatedCandidates[laterIndex] = narrowed;
            }
            if (!compatible) {
                continue;
            }
            chosen.add(graph.partition(partitionIndex).get(candidateIndex));
            if (searchMinimumSchedulePrefix(
                    partitionIndex + 1,
                    graph,
                    updatedCandidates,
                    chosen,
                    ranker
            )) {
                return true;
            }
            // Undo this choice before trying the next candidate.
            chosen.removeLast();
        }
        return false;
    }

    /**
     * Indexes come out in ascending order.
     */
    private static List<Integer> bitIndexes(BitSet bits) {
        var indexes = new ArrayList<Integer>(bits.cardinality());
        for (var index = bits.nextSetBit(0); index >= 0; index = bits.nextSetBit(index + 1)) {
            indexes.add(index);
        }
        return List.copyOf(indexes);
    }

    private static void requireCompleteRanking(
            BitSet expected,
            List<Integer> ranked,
            int partitionSize
    ) {
        if (ranked.size() != expected.cardinality()) {
            throw new IllegalArgumentException(
                    "C3 minimum-prefix ranker omitted or added candidates"
            );
        }
        var missing = (BitSet) expected.clone();
        for (var value : ranked) {
            var candidateIndex = Objects.requireNonNull(
                    value,
                    "C3 minimum-prefix ranked candidate"
            );
            // !missing.get rejects both a repeated index and an index outside the expected set.
            if (candidateIndex < 0 || candidateIndex >= partitionSize || !missing.get(candidateIndex)) {
                throw new IllegalArgumentException(
                        "C3 minimum-prefix ranker duplicated or escaped candidates"
                );
            }
            missing.clear(candidateIndex);
        }
        if (!missing.isEmpty()) {
            throw new IllegalArgumentException("C3 minimum-prefix ranker omitted candidates");
        }
    }

    /**
     * Builds the distance workspace from the placements accepted so far, then ranks against it.
     */
    private static List<Integer> rankMinimumPrefixCandidates(
            int placementOrdinal,
            List<MinimumPrefixCandidate> candidates,
            List<Integer> ordinaryOrder,
            List<MinimumPrefixCandidate> accepted,
            DynamicRegionalPlanner.ZoneGrid zoneGrid,
            List<DynamicRegionalPlanner.UsableCell> usableCells,
            RegionalGridRoutePlanner.RoutingGridView routingGrid
    ) {
        return rankMinimumPrefixCandidates(
                placementOrdinal,
                candidates,
                ordinaryOrder,
                BroadDistanceWorkspace.create(
                        usableCells,
                        accepted.stream()
                                .map(placement -> new BroadPlacement(placement.template(), placement.anchor()))
                                .toList()
                ),
                zoneGrid,
                routingGrid
        );
    }

    private static List<Integer> rankMinimumPrefixCandidates(
            int placementOrdinal,
            List<MinimumPrefixCandidate> candidates,
            List<Integer> ordinaryOrder,
            BroadDistanceWorkspace distanceWorkspace,
            DynamicRegionalPlanner.ZoneGrid zoneGrid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid
    ) {
        var workspace = Objects.requireNonNull(
                distanceWorkspace,
                "C3 minimum-prefix distance workspace"
        );
        // The first placement aims at the preferred capital; later placements aim at the witness
        // of the best unserved pocket.
        var pocket = placementOrdinal == 0
                ? zoneGrid.preferredCapital()
                : nextUnservedPocket(zoneGrid, workspace, routingGrid).witness();
        var ranked = new ArrayList<RankedMinimumPrefixCandidate>(ordinaryOrder.size());
        for (var index : ordinaryOrder) {
            var candidate = candidates.get(index);
            var usableIndex = workspace.indexAt(candidate.anchor().x(), candidate.anchor().z());
            if (usableIndex < 0) {
                throw new IllegalStateException("C3 minimum-prefix candidate escaped A_usable");
            }
            ranked.add(new RankedMinimumPrefixCandidate(
                    index,
                    candidate.variantOrdinal(),
                    candidate.anchor().squaredDistance(pocket),
                    workspace.distanceToNearestAt(usableIndex),
                    candidate.suitabilityScore(),
                    candidate.anchor()
            ));
        }
        // Sort keys are variant ordinal ascending, target distance ascending, nearest distance
        // descending, suitability descending, then x and z. They must stay in step with
        // betterRankedMinimumPrefixCandidate. List.sort is stable, so full ties keep
        // ordinaryOrder, which is ascending index.
        ranked.sort(Comparator
                .comparingInt(RankedMinimumPrefixCandidate::variantOrdinal)
                .thenComparingLong(RankedMinimumPrefixCandidate::targetDistance)
                .thenComparing(Comparator.comparingLong(RankedMinimumPrefixCandidate::nearestDistance)
                        .reversed())
                .thenComparing(Comparator.comparingInt(RankedMinimumPrefixCandidate::suitabilityScore)
                        .reversed())
                .thenComparingInt(candidate -> candidate.anchor().x())
                .thenComparingInt(candidate -> candidate.anchor().z()));
        return ranked.stream()
                .map(RankedMinimumPrefixCandidate::candidateIndex)
                .toList();
    }

    /**
     * Returns the index the full ranking would put first, without sorting. It returns -1 when
     * remainingCandidates is empty.
     */
    private static int firstRankedMinimumPrefixCandidate(
            int placementOrdinal,
            List<MinimumPrefixCandidate> candidates,
            BitSet remainingCandidates,
            BroadDistanceWorkspace distanceWorkspace,
            DynamicRegionalPlanner.ZoneGrid zoneGrid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            V8BroadRoutingAdjacency safetyAdjacency
    ) {
        Objects.requireNonNull(candidates, "C3 first-ranked partition");
        Objects.requireNonNull(remainingCandidates, "C3 first-ranked candidates");
        var workspace = Objects.requireNonNull(
                distanceWorkspace,
                "C3 first-ranked distance workspace"
        );
        // BitSet.length() is the highest set bit plus one, so this rejects any set bit at or
        // beyond the partition size.
        if (remainingCandidates.length() > candidates.size()) {
            throw new IllegalArgumentException(
                    "C3 first-ranked candidates escaped their partition"
            );
        }
        var pocket = placementOrdinal == 0
                ? zoneGrid.preferredCapital()
                : nextUnservedPocket(zoneGrid, workspace, routingGrid, safetyAdjacency).witness();
        var bestIndex = -1;
        // These starting values are never compared, because bestIndex < 0 short-circuits the first
        // candidate.
        var bestTargetDistance = 0L;
        var bestNearestDistance = 0L;
        for (var index = remainingCandidates.nextSetBit(0);
             index >= 0;
             index = remainingCandidates.nextSetBit(index + 1)
        ) {
            var candidate = candidates.get(index);
            var usableIndex = workspace.indexAt(candidate.anchor().x(), candidate.anchor().z());
            if (usableIndex < 0) {
                throw new IllegalStateException("C3 minimum-prefix candidate escaped A_usable");
            }
            var targetDistance = candidate.anchor().squaredDistance(pocket);
            var nearestDistance = workspace.distanceToNearestAt(usableIndex);
            if (bestIndex < 0
                    || betterRankedMinimumPrefixCandidate(
                    candidate,
                    targetDistance,
                    nearestDistance,
                    candidates.get(bestIndex),
                    bestTargetDistance,
                    bestNearestDistance
            )
            ) {
                bestIndex = index;
                bestTargetDistance = targetDistance;
                bestNearestDistance = nearestDistance;
            }
        }
        return bestIndex;
    }

    /**
     * This is a strict order over the same keys as the sort in rankMinimumPrefixCandidates. Equal
     * keys return false, so the lower index found first is kept, matching the stable sort.
     */
    private static boolean betterRankedMinimumPrefixCandidate(
            MinimumPrefixCandidate candidate,
            long targetDistance,
            long nearestDistance,
            MinimumPrefixCandidate best,
            long bestTargetDistance,
            long bestNearestDistance
    ) {
        if (candidate.variantOrdinal() != best.variantOrdinal()) {
            return candidate.variantOrdinal() < best.variantOrdinal();
        }
        if (targetDistance != bestTargetDistance) {
            return targetDistance < bestTargetDistance;
        }
        if (nearestDistance != bestNearestDistance) {
            return nearestDistance > bestNearestDistance;
        }
        if (candidate.suitabilityScore() != best.suitabilityScore()) {
            return candidate.suitabilityScore() > best.suitabilityScore();
        }
        if (candidate.anchor().x() != best.anchor().x()) {
            return candidate.anchor().x() < best.anchor().x();
        }
        return candidate.anchor().z() < best.anchor().z();
    }

    record BroadPlacement(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point anchor
    ) {
    }

    record UnservedPocket(
            int cellCount,
            RegionalSettlementPlan.Point witness,
            long witnessDistance
    ) {
    }

    private record MinimumPrefixCandidate(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point anchor,
            int variantOrdinal,
            LocalPlaceEnvelope.PlacedEnvelope placedEnvelope,
            int suitabilityScore
    ) {
        /**
         * Template, anchor and envelope are required; variant ordinal and suitability must not be
         * negative.
         */
        private MinimumPrefixCandidate {
            Objects.requireNonNull(template, "C3 minimum-prefix template");
            Objects.requireNonNull(anchor, "C3 minimum-prefix anchor");
            Objects.requireNonNull(placedEnvelope, "C3 minimum-prefix envelope");
            if (variantOrdinal < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid C3 minimum-prefix candidate evidence");
            }
        }
    }

    private record RankedMinimumPrefixCandidate(
            int candidateIndex,
            int variantOrdinal,
            long targetDistance,
            long nearestDistance,
            int suitabilityScore,
            RegionalSettlementPlan.Point anchor
    ) {
    }

    /**
     * forwardCompatibility[i][j][a], for i < j, is the set of indexes in partition j compatible
     * with candidate a of partition i. Entries with i >= j stay null.
     */
    private static final class MinimumPrefixCompatibilityGraph<T> {
        private final List<List<T>> partitions;
        private final BitSet[][][] forwardCompatibility;
        private final long possiblePairCount;
        private final long compatiblePairCount;

        private MinimumPrefixCompatibilityGraph(
                List<List<T>> partitions,
                BitSet[][][] forwardCompatibility,
                long possiblePairCount,
                long compatiblePairCount
        ) {
            this.partitions = List.copyOf(partitions);
            this.forwardCompatibility = forwardCompatibility;
            this.possiblePairCount = possiblePairCount;
            this.compatiblePairCount = compatiblePairCount;
            // Compatible pairs can neither be negative nor exceed possible pairs.
            if (possiblePairCount < compatiblePairCount || compatiblePairCount < 0L) {
                throw new IllegalArgumentException("invalid C3 minimum-prefix compatibility accounting");
            }
        }

        private static <T> MinimumPrefixCompatibilityGraph<T> create(
                List<List<T>> partitions,
                PrefixCompatibility<T> compatibility
        ) {
            Objects.requireNonNull(compatibility, "C3 minimum-prefix compatibility");
            var partitionCount = partitions.size();
            // One to fifteen partitions, none empty.
            if (partitionCount < 1 || partitionCount > 15 || partitions.stream().anyMatch(List::isEmpty)) {
                throw new IllegalArgumentException("C3 minimum-prefix graph needs one to fifteen non-empty partitions");
            }
            var graph = new BitSet[partitionCount][partitionCount][];
            var possiblePairs = 0L;
            var compatiblePairs = 0L;
            // compatibility is only asked with the earlier partition's element as left. For
            // partition sizes 3, 2 and 4, possible pairs are 3*2 + 3*4 + 2*4 = 26.
            for (var firstPartition = 0; firstPartition < partitionCount - 1; firstPartition++) {
                var first = partitions.get(firstPartition);
                for (var secondPartition = firstPartition + 1; secondPartition < partitionCount; secondPartition++) {
                    var second = partitions.get(secondPartition);
                    possiblePairs = Math.addExact(
                            possiblePairs,
                            Math.multiplyExact((long) first.size(), second.size())
                    );
                    var firstToSecond = new BitSet[first.size()];
                    for (var firstIndex = 0; firstIndex < first.size(); firstIndex++) {
                        var matches = new BitSet(second.size());
                        for (var secondIndex = 0; secondIndex < second.size(); secondIndex++) {
                            if (compatibility.compatible(first.get(firstIndex), second.get(secondIndex))) {
                                matches.set(secondIndex);
                                compatiblePairs = Math.incrementExact(compatiblePairs);
                            }
                        }
                        firstToSecond[firstIndex] = matches;
                    }
                    graph[firstPartition][secondPartition] = firstToSecond;
                }
            }
            return new MinimumPrefixCompatibilityGraph<>(
                    partitions,
                    graph,
                    possiblePairs,
                    compatiblePairs
            );
        }

        private List<T> partition(int partitionIndex) {
            return partitions.get(partitionIndex);
        }

        private BitSet compatible(int firstPartition, int secondPartition, int firstIndex) {
            return forwardCompatibility[firstPartition][secondPartition][firstIndex];
        }
    }

    @FunctionalInterface
    interface PrefixResolver<T> {
        /// @return `Optional.empty()` when no valid value exists at `ordinal`.
        Optional<T> resolve(int ordinal, List<T> earlierValues);
    }

    @FunctionalInterface
    interface PrefixRanker<T> {
        /// Must contain exactly each candidate index once; it must not add or omit any.
        List<Integer> rank(
                int partitionIndex,
                List<T> partition,
                List<Integer> compatibleCandidateIndices,
                List<T> earlierPartitionChoices
        );
    }

    @FunctionalInterface
    interface PrefixCompatibility<T> {
        boolean compatible(T left, T right);
    }

    private static final class MinimumPrefixMissing extends IllegalStateException {
        @Serial
        private static final long serialVersionUID = 1L;

        private final int ordinal;

        private MinimumPrefixMissing(int ordinal, String message) {
            super(message);
            this.ordinal = ordinal;
        }

        /**
         * Ordinals outside 0 to 6 are rejected. The returned exception keeps only the message, not
         * this type or the ordinal.
         */
        private IllegalStateException externalFailure() {
            if (ordinal < 0 || ordinal >= 7) {
                throw new IllegalStateException("invalid C3 minimum-prefix failure ordinal");
            }
            return new IllegalStateException(getMessage());
        }
    }

    static <T> List<T> freezeMaximumSupportedPrefix(
            int maximum,
            PrefixResolver<T> resolver,
            IntFunction<? extends RuntimeException> missingFactory
    ) {
        // Uses a required minimum of 7, so maximum below 7 is rejected.
        return freezeMaximumSupportedPrefix(7, maximum, resolver, missingFactory);
    }

    /**
     * Resolves ordinals from 0 up to maximum - 1, each seeing the values before it. The first
     * empty result ends the list once ordinal >= requiredMinimum; earlier it throws
     * missingFactory's exception. With required 7 and maximum 10, empty at 8 returns 8 values,
     * while empty at 3 throws missingFactory(3).
     */
    static <T> List<T> freezeMaximumSupportedPrefix(
            int requiredMinimum,
            int maximum,
            PrefixResolver<T> resolver,
            IntFunction<? extends RuntimeException> missingFactory
    ) {
        if (requiredMinimum < 1 || requiredMinimum > maximum || maximum > 15) {
            throw new IllegalArgumentException("C3 prefix bounds must satisfy 1 <= required <= maximum <= 15");
        }
        Objects.requireNonNull(resolver, "C3 prefix resolver");
        Objects.requireNonNull(missingFactory, "C3 minimum-prefix failure factory");
        var values = new ArrayList<T>(maximum);
        for (var ordinal = 0; ordinal < maximum; ordinal++) {
            var resolved = Objects.requireNonNull(
                    resolver.resolve(ordinal, List.copyOf(values)),
                    "C3 prefix resolver result"
            );
            if (resolved.isEmpty()) {
                // ordinal equals the number of values resolved so far.
                if (ordinal >= requiredMinimum) {
                    break;
                }
                throw Objects.requireNonNull(missingFactory.apply(ordinal), "C3 minimum-prefix failure");
            }
            values.add(Objects.requireNonNull(resolved.orElseThrow(), "C3 resolved prefix value"));
        }
        return List.copyOf(values);
    }
}
